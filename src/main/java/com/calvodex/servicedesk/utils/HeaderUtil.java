package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The page header: the logo and the change-password link.
 */
public class HeaderUtil {

    private static Logger logger = Logger.getLogger(HeaderUtil.class.getName());

    private static HeaderUtil instance = null;

    public static synchronized HeaderUtil getInstance() {
        if (instance == null) {
            instance = new HeaderUtil();
        }
        return instance;
    }

    /** The custom logo (Personalize LOGO_URL) or the product's own, under the application's path. */
    public String getLogoURL(HttpServletRequest request) throws Exception {
        String logo = GlobalConfigUtil.getInstance().getGlobalConfigValue("LOGO_URL", "Personalize");
        if (logo == null || logo.trim().isEmpty()) {
            logo = "/images/logo.png";
        }
        return logo.startsWith("http") ? logo : request.getContextPath() + logo;
    }

    /** Users signed in with the local password may change it; those signed in from outside may not. */
    public Boolean showChangePW(HttpServletRequest request) throws Exception {
        return request.getUserPrincipal() != null && !"true".equals(String.valueOf(request.getSession().getAttribute("isExternalLogin")))
                && ServiceDeskUtil.getInstance().getUserId() != null;
    }
}
