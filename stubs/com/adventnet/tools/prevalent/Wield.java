// Stand-in for the outside licence library: holds no licence, so it names no licence mode; no key, setting or date changes that.
package com.adventnet.tools.prevalent;

public class Wield {

    private static Wield wield = new Wield();

    public static Wield getInstance() {
        return wield;
    }

    // The mode of the installed licence (trial, registered, ...); none is installed.
    public String getUserType() {
        return null;
    }
}
