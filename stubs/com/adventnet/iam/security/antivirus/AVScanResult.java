// Stand-in for the outside security framework's antivirus scan result.
package com.adventnet.iam.security.antivirus;

public class AVScanResult<T> {

    public enum Status {
        CLEAN, VIRUS_DETECTED
    }

    private T scanned;
    private Status status;
    private String detail;

    public AVScanResult(T scanned, Status status, String detail) {
        this.scanned = scanned;
        this.status = status;
        this.detail = detail;
    }

    public T scanned() {
        return scanned;
    }

    public Status status() {
        return status;
    }

    public String detail() {
        return detail;
    }
}
