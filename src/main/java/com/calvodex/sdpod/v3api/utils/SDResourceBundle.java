package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.APIContext;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Texts of the API in the caller's language, read through the product's resource bundle; a key
 * with no text comes back as the key itself.
 */
public class SDResourceBundle {

    private static Logger logger = Logger.getLogger(SDResourceBundle.class.getName());

    public static String getI18nMsg(String key) {
        return getI18nMsg(key, null);
    }

    public static String getI18nMsg(String key, Object[] args) {
        if (key == null) {
            return null;
        }
        String text = null;
        try {
            com.adventnet.servicedesk.utils.SDResourceBundle bundle = new com.adventnet.servicedesk.utils.SDResourceBundle(APIContext.getLoggedInUserId());
            text = args == null ? bundle.getString(key) : bundle.getString(key, args);
        } catch (Exception e) {
            logger.log(Level.FINE, "No text for " + key, e);
        }
        if (text == null) {
            text = key;
        }
        return text;
    }
}
