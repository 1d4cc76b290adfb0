package com.calvodex.servicedesk.event.util;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Details sent with event notifications to the product's own services.
 */
public class EventNotificationUtil
{
    private static Logger logger = Logger.getLogger(EventNotificationUtil.class.getName());
    private static EventNotificationUtil instance = null;

    private EventNotificationUtil()
    {
    }

    public static synchronized EventNotificationUtil getInstance()
    {
        if (instance == null) {
            instance = new EventNotificationUtil();
        }
        return instance;
    }

    // The licence type's name in English (its code when the English text is missing).
    public String getLicenseTypeInEnglish() throws Exception
    {
        String licenseType = ServiceDeskUtil.getInstance().getLicenseType();
        ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(Locale.ENGLISH);
        String key = "sdp.license.type." + String.valueOf(licenseType).toLowerCase();
        return bundle != null && bundle.containsKey(key) ? bundle.getString(key) : licenseType;
    }
}
