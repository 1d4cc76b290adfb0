/*
 * Wraps one ResourceBundle that is picked when the object is built and kept for its whole life.
 * ResourcesUtil looks the bundle up from a user id, a servlet request or a locale. getString
 * returns the key text itself when the key is missing, and the argument forms pass that text
 * through MessageFormat. The static getI18nMsg builds a new wrapper on every call and prefers the
 * thread's MDH locale to the signed-in user's preference.
 */
package com.adventnet.servicedesk.utils;

import com.calvodex.mdh.MDHThreadLocal;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

/**
 * The resource bundle of one user's (or one request's) language; a key the resources lack reads
 * as the key itself.
 */
public class SDResourceBundle {

    private static Logger logger = Logger.getLogger(SDResourceBundle.class.getName());

    private ResourceBundle bundle = null;

    public SDResourceBundle() throws Exception {
        // The user is read when the object is built. A null id still gives a bundle, because
        // getLocale(null) falls through to the server's default locale.
        this(ServiceDeskUtil.getInstance().getUserId());
    }

    public SDResourceBundle(Long userId) throws Exception {
        bundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
    }

    public SDResourceBundle(long userId) throws Exception {
        this(Long.valueOf(userId));
    }

    public SDResourceBundle(HttpServletRequest request) throws Exception {
        bundle = ResourcesUtil.getInstance().getResourceBundle(request);
    }

    public SDResourceBundle(Locale locale) throws Exception {
        bundle = ResourcesUtil.getInstance().getResourceBundle(locale);
    }

    // The bundle of the server's default language.
    public static SDResourceBundle getDefaultLocaleResourceBundle() throws Exception {
        return new SDResourceBundle(Locale.getDefault());
    }

    // The text of the key in the current user's language.
    public static String getI18nMsg(String key) throws Exception {
        Locale locale = MDHThreadLocal.getLocale();
        // A locale already set on the thread wins over the user's stored LOCALE preference, so one
        // request can show a language other than the saved one.
        SDResourceBundle rb = locale != null ? new SDResourceBundle(locale) : new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        return rb.getString(key);
    }

    public static String getI18nMsg(String key, Object[] args) throws Exception {
        return MessageFormat.format(getI18nMsg(key), args);
    }

    public String getString(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException mre) {
            logger.log(Level.FINE, "No resource for the key {0}", key);
            // Falling back to the key keeps pages readable instead of failing. The miss is logged
            // only at FINE level.
            return key;
        }
    }

    public String getString(String key, Object[] args) {
        // A missing key is formatted as the key itself. MessageFormat treats single quotes in the
        // text as quoting, so resource texts need doubled apostrophes.
        return MessageFormat.format(getString(key), args);
    }

    public Locale getLocale() {
        return bundle.getLocale();
    }
}
