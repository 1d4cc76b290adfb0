/*
 * Reads a notification type's stored template through NotificationFactory and copies its
 * NotificationContent columns into a NotificationContentForm. A single lazily created instance,
 * handed out by a synchronized getInstance, serves callers. A form is always returned; when no
 * template is stored its fields keep whatever the form's own defaults are.
 */
package com.adventnet.servicedesk.notification.util;

import com.calvodex.servicedesk.notification.form.NotificationContentForm;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import java.util.logging.Logger;

public class NotifyUtil {

    private static Logger logger = Logger.getLogger(NotifyUtil.class.getName());


    private static NotifyUtil instance = null;

    /**
     * Synchronized so that concurrent first calls still create just one instance.
     */
    public static synchronized NotifyUtil getInstance() {
        if (instance == null) {
            instance = new NotifyUtil();
        }
        return instance;
    }

    // The template of the notification type as a form: subject, content, enabled, how it is sent
    // (NOTIFYMODE: E-Mail or SMS) and to whom (EMAILPROPERTY: the record's user property, e.g. OwnerID).
    public NotificationContentForm getNotificationDetailsForm(String notificationType) throws Exception {
        NotificationContentForm form = new NotificationContentForm();
        DataObject contentDO = NotificationFactory.getInstance().getNotificationDetails(notificationType);
        // A type with no stored template gives an untouched form rather than null, so callers
        // never have to check for null.
        if (!contentDO.isEmpty()) {
            form.setSubject((String) contentDO.getFirstValue("NotificationContent", "SUBJECT"));
            form.setContent((String) contentDO.getFirstValue("NotificationContent", "CONTENT"));
            form.setModule((String) contentDO.getFirstValue("NotificationContent", "MODULE"));
            // Only an explicit Boolean.FALSE disables the notification: a null ISENABLED counts as
            // enabled.
            form.setIsenabled(!Boolean.FALSE.equals(contentDO.getFirstValue("NotificationContent", "ISENABLED")));
            form.setNotifyMode((String) contentDO.getFirstValue("NotificationContent", "NOTIFYMODE"));
            form.setFormEmailProperty((String) contentDO.getFirstValue("NotificationContent", "EMAILPROPERTY"));
        }
        return form;
    }
}
