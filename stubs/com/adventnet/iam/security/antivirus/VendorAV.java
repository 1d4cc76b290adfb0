// Stand-in for the outside security framework's antivirus vendor connection.
package com.adventnet.iam.security.antivirus;

public interface VendorAV<T> extends AutoCloseable {

    AVScanResult<T> scan(T target) throws Exception;

    void close() throws Exception;
}
