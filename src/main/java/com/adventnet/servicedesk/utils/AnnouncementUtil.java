package com.adventnet.servicedesk.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import org.json.JSONArray;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AnnouncementUtil {

    private static Logger logger = Logger.getLogger(AnnouncementUtil.class.getName());


    private static AnnouncementUtil instance = null;

    public static synchronized AnnouncementUtil getInstance() {
        if (instance == null) {
            instance = new AnnouncementUtil();
        }
        return instance;
    }

    // Mails the announcement (its title and content) to each address.
    public void mailUser(JSONArray emailIds, EntityBeanObject announcement) throws Exception {
        if (emailIds == null) {
            return;
        }
        String title = announcement.optString("title");
        String content = announcement.optString("content");
        for (int i = 0; i < emailIds.length(); i++) {
            try {
                NotificationFactory.getInstance().sendMailNotificationAsHtml(emailIds.getString(i), title, content, null, null);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Announcement not mailed to " + emailIds.optString(i), e);
            }
        }
    }
}
