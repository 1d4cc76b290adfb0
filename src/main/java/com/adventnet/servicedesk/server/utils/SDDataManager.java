package com.adventnet.servicedesk.server.utils;

import java.io.File;
import java.util.logging.Logger;

/**
 * Facts of the installation: its root directory, product name and build.
 */
public class SDDataManager {

    private static Logger logger = Logger.getLogger(SDDataManager.class.getName());

    private static SDDataManager instance = null;

    public static synchronized SDDataManager getInstance() {
        if (instance == null) {
            instance = new SDDataManager();
        }
        return instance;
    }

    // The server's home directory (setting server.home, else the parent of the working directory,
    // the server's bin, as the "../custom" ... paths of the callers take it), ending in a separator:
    // callers append "conf", "custom" ... to it.
    public String getRootDir() {
        return new File(System.getProperty("server.home", new File(System.getProperty("user.dir")).getAbsoluteFile().getParent())).getAbsolutePath() + File.separator;
    }

    // The product's name, as the setting sdp.product.name gives it.
    public String getProductName() {
        return System.getProperty("sdp.product.name", "ServiceDesk");
    }

    // The product is rebranded when a product name of its own is set.
    public boolean isRebranded() {
        return System.getProperty("sdp.product.name") != null;
    }

    // The architecture of the Java runtime the server runs on ("64" or "32").
    public String getBuildArchitecture() {
        String model = System.getProperty("sun.arch.data.model");
        return model != null ? model : (System.getProperty("os.arch").contains("64") ? "64" : "32");
    }
}
