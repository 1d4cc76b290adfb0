/*
 * Packs one file into a zip archive using zip4j, applying ZIP standard encryption when a non-empty
 * password is given. A single lazily created instance comes from a synchronized getInstance.
 */
package com.adventnet.servicedesk.reports.utils;

import java.io.File;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import java.util.logging.Logger;

public class ReportUtil {

    private static Logger logger = Logger.getLogger(ReportUtil.class.getName());


    private static ReportUtil instance = null;

    public static synchronized ReportUtil getInstance() {
        if (instance == null) {
            instance = new ReportUtil();
        }
        return instance;
    }

    // Zips the file, encrypted with the password when one is given.
    public void zipTheFile(String fileName, String zipFileName, String password) throws Exception {
        ZipParameters parameters = new ZipParameters();
        // A null or empty password gives an unencrypted archive; otherwise both the archive's
        // password and the encryption settings below must be set for the entry to be encrypted.
        ZipFile zip = password == null || password.length() == 0 ? new ZipFile(zipFileName) : new ZipFile(zipFileName, password.toCharArray());
        if (password != null && password.length() > 0) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        }
        zip.addFile(new File(fileName), parameters);
        // Closing after the add releases the resources the archive holds.
        zip.close();
    }
}
