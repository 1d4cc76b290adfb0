// Stand-in for the outside persistence framework: gives the process-wide cache.
package com.adventnet.persistence.cache;

public class CacheManager {

    private static CacheRepository repository = new CacheRepository();

    public static CacheRepository getCacheRepository() {
        return repository;
    }
}
