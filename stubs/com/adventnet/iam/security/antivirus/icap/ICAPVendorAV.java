// Stand-in for the outside ICAP antivirus client; no server is called: a file is infected only when it carries the EICAR test signature, else clean.
package com.adventnet.iam.security.antivirus.icap;

import com.adventnet.iam.security.antivirus.AVScanResult;
import com.adventnet.iam.security.antivirus.VendorAV;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ICAPVendorAV implements VendorAV<File> {

    private static Logger logger = Logger.getLogger(ICAPVendorAV.class.getName());

    private static final String EICAR_SIGNATURE = "EICAR-STANDARD-ANTIVIRUS-TEST-FILE";

    private Object configuration;

    private ICAPVendorAV(Object configuration) {
        this.configuration = configuration;
    }

    public static ICAPVendorAV newInstance(Object configuration) {
        return new ICAPVendorAV(configuration);
    }

    public AVScanResult<File> scan(File file) throws Exception {
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        if (content.contains(EICAR_SIGNATURE)) {
            logger.log(Level.INFO, "Test signature found in {0}", file.getName());
            return new AVScanResult<File>(file, AVScanResult.Status.VIRUS_DETECTED, "EICAR-Test-File");
        }
        return new AVScanResult<File>(file, AVScanResult.Status.CLEAN, null);
    }

    public void close() {
        configuration = null;
    }
}
