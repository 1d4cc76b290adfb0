// Stand-in for the outside multi-helpdesk licence: holds no licence and refuses every time; no key, setting or date passes it.
package com.calvodex.mdh;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MDHLicense {

    private static Logger logger = Logger.getLogger(MDHLicense.class.getName());

    private static MDHLicense license = new MDHLicense();

    private Properties licenseProps = new Properties();

    public static MDHLicense getInstance() {
        return license;
    }

    // The properties of the installed licence: none is installed, so a copy of the empty ones.
    public Properties getLicenseProps() {
        return (Properties) licenseProps.clone();
    }

    // No licence file is read: the properties stay empty.
    public void initLicenseProps() {
        licenseProps.clear();
        logger.log(Level.INFO, "No multi-helpdesk licence installed");
    }
}
