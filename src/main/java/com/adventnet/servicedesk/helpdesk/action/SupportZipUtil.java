/*
 * Lists the .zip files in the "support" folder under the server's root directory, through one
 * lazily created shared instance.
 */
package com.adventnet.servicedesk.helpdesk.action;

import java.io.File;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import java.util.logging.Logger;

public class SupportZipUtil {

    private static Logger logger = Logger.getLogger(SupportZipUtil.class.getName());


    private static SupportZipUtil instance = null;

    public static synchronized SupportZipUtil getInstance() {
        if (instance == null) {
            instance = new SupportZipUtil();
        }
        return instance;
    }

    // The support files of the server's "support" folder (zips of its logs).
    public File[] getSupportZipFiles() {
        // Only names ending in lowercase ".zip" pass; listFiles returns null when the folder is
        // missing or can't be read.
        File[] files = new File(SDDataManager.getInstance().getRootDir(), "support").listFiles((dir, name) -> name.endsWith(".zip"));
        // That null becomes an empty array for callers.
        return files == null ? new File[0] : files;
    }
}
