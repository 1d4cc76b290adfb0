// Stand-in for the outside multi-helpdesk framework's thread context: the current portal (helpdesk), user, account, locale and request flags.
package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MDHThreadLocal {

    private static class Context {
        Long helpdeskId;
        String helpdeskName;
        Long userId;
        Long accountId;
        Locale locale;
        boolean esmDirectory;
        boolean requestFromSDPMobileNative;
        boolean userSkipValidation;
        Map<String, Object> additionalInfo = new HashMap<String, Object>();
    }

    private static ThreadLocal<Context> context = ThreadLocal.withInitial(Context::new);

    public static Long getHelpdesk() {
        return context.get().helpdeskId;
    }

    public static void setHelpdeskId(Long helpdeskId) {
        Context current = context.get();
        current.helpdeskId = helpdeskId;
        current.helpdeskName = null;
    }

    public static void removeHelpdesk() {
        setHelpdeskId(null);
    }

    // Makes the portal current and loads its name.
    public static void loadHelpdeskDetails(Long helpdeskId) {
        setHelpdeskId(helpdeskId);
        if (helpdeskId != null) {
            context.get().helpdeskName = MDHSettings.getInstance().getHelpdeskName(helpdeskId);
        }
    }

    public static String getHelpdeskName() {
        return context.get().helpdeskName;
    }

    public static Long getUserId() {
        return context.get().userId;
    }

    public static void setUserId(Long userId) {
        context.get().userId = userId;
    }

    public static Long getAccountId() {
        return context.get().accountId;
    }

    public static void setAccountId(Long accountId) {
        context.get().accountId = accountId;
    }

    public static Locale getLocale() {
        return context.get().locale;
    }

    public static void setLocale(Locale locale) {
        context.get().locale = locale;
    }

    public static boolean isESMDirectory() {
        return context.get().esmDirectory;
    }

    public static void setESMDirectory(boolean esmDirectory) {
        context.get().esmDirectory = esmDirectory;
    }

    public static boolean isRequestFromSDPMobileNative() {
        return context.get().requestFromSDPMobileNative;
    }

    public static void setRequestFromSDPMobileNative(boolean fromMobileNative) {
        context.get().requestFromSDPMobileNative = fromMobileNative;
    }

    public static boolean isUserSkipValidation() {
        return context.get().userSkipValidation;
    }

    public static void setUserSkipValidation(boolean skip) {
        context.get().userSkipValidation = skip;
    }

    public static Object getAdditionalInfo(String key) {
        return context.get().additionalInfo.get(key);
    }

    public static void setAdditionalInfo(String key, Object value) {
        context.get().additionalInfo.put(key, value);
    }

    public static void removeAdditionalInfo(String key) {
        context.get().additionalInfo.remove(key);
    }

    // Clears everything held for this thread.
    public static void remove() {
        context.remove();
    }
}
