package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.HashMap;
import java.util.logging.Logger;

/**
 * The SMS gateway: notifications sent as SMS go by mail to the gateway's address (SMSGateway
 * global configuration: MAIL_SUFFIX, the domain appended to the phone number).
 */
public class SmsConfigUtil {

    private static Logger logger = Logger.getLogger(SmsConfigUtil.class.getName());

    private static SmsConfigUtil instance = null;

    public static synchronized SmsConfigUtil getInstance() {
        if (instance == null) {
            instance = new SmsConfigUtil();
        }
        return instance;
    }

    /** The gateway's settings: "configured" (true / false), "mailSuffix", and "smsMail" (true when SMS go by mail, as a configured gateway's do). */
    public HashMap checkSmsConfigDetails() throws Exception {
        HashMap details = new HashMap();
        String suffix = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAIL_SUFFIX", "SMSGateway");
        boolean configured = suffix != null && !suffix.trim().isEmpty();
        details.put("configured", String.valueOf(configured));
        details.put("mailSuffix", configured ? suffix.trim() : "");
        details.put("smsMail", String.valueOf(configured));
        return details;
    }

    public boolean isSMSGatewayConfigured() throws Exception {
        return "true".equals(checkSmsConfigDetails().get("configured"));
    }
}
