package com.calvodex.servicedesk.authentication.saml.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SAML sign-in on the login page.
 */
public class SDPSamlUtil
{
    private static Logger logger = Logger.getLogger(SDPSamlUtil.class.getName());
    private static SDPSamlUtil instance = null;

    private SDPSamlUtil()
    {
    }

    public static synchronized SDPSamlUtil getInstance()
    {
        if (instance == null) {
            instance = new SDPSamlUtil();
        }
        return instance;
    }

    /**
     * After the login page was customised: notes whether the page still loads the SAML styles
     * (SAML_CSS_IN_LOGIN_PAGE), so the SAML button is shown only when they are there.
     */
    public void checkSamlCssInCustomizedLoginPage()
    {
        try {
            File loginPage = new File(".." + File.separator + "custom" + File.separator + "login" + File.separator + "Login.html");
            boolean hasSamlCss = loginPage.exists() && new String(Files.readAllBytes(loginPage.toPath()), StandardCharsets.UTF_8).contains("saml");
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SAML_CSS_IN_LOGIN_PAGE", "SAML", String.valueOf(hasSamlCss));
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to check the customised login page", ex);
        }
    }
}
