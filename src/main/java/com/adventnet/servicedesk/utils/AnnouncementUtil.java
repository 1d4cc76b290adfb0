/*
 * Builds the query criteria that pick the announcements a requester may see, and mails one
 * announcement to a list of addresses. getRequesterCriteria joins a public flag with a group
 * clause, and it adds a subquery over AnnouncementToUserGroup only when the requester belongs to a
 * group. mailUser sends to each address on its own, so one failed send is logged and the rest
 * still go out.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import java.util.ArrayList;
import org.json.JSONArray;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AnnouncementUtil {

    private static Logger logger = Logger.getLogger(AnnouncementUtil.class.getName());


    private static AnnouncementUtil instance = null;

    /**
     * Creates the single shared instance on the first call; synchronized so that two threads
     * making the first call at once still get the same instance.
     */
    public static synchronized AnnouncementUtil getInstance() {
        if (instance == null) {
            instance = new AnnouncementUtil();
        }
        return instance;
    }

    // The announcements a requester sees, as AnnouncementListener reaches requesters: the public ones, of no user
    // group or of one of the requester's groups.
    public Criteria getRequesterCriteria(Long userId) throws Exception {
        // Starts from the announcements tied to no group. A requester with no groups gets only
        // these, and no IN is ever built over an empty array.
        Criteria groups = new Criteria(Column.getColumn("Announcement", "HASUSERGROUP"), Boolean.FALSE, QueryConstants.EQUAL);
        ArrayList<Long> userGroups = UserGroupUtil.getInstance().getUserGroupsForUser(userId);
        if (!userGroups.isEmpty()) {
            SelectQuery groupAnnouncements = new SelectQueryImpl(Table.getTable("AnnouncementToUserGroup"));
            groupAnnouncements.addSelectColumn(Column.getColumn("AnnouncementToUserGroup", "ANNOUNCEID"));
            // Subquery of the announcement ids linked to any of the requester's groups; for groups
            // [5, 7] it yields the ids mapped to group 5 or to group 7.
            groupAnnouncements.setCriteria(new Criteria(Column.getColumn("AnnouncementToUserGroup", "GROUPID"), userGroups.toArray(), QueryConstants.IN));
            groups = groups.or(new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), new DerivedColumn("ANNOUNCEID", groupAnnouncements), QueryConstants.IN));
        }
        // The public flag binds both branches, so the result is ISPUBLIC = true AND (HASUSERGROUP
        // = false OR ANNOUNCEID IN the group subquery).
        return new Criteria(Column.getColumn("Announcement", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL).and(groups);
    }

    // Mails the announcement (its title and content) to each address.
    public void mailUser(JSONArray emailIds, EntityBeanObject announcement) throws Exception {
        // A null list sends nothing; an empty list also sends nothing, because the loop never
        // runs.
        if (emailIds == null) {
            return;
        }
        // Title and content are read once and reused for every recipient.
        String title = announcement.optString("title");
        String content = announcement.optString("content");
        for (int i = 0; i < emailIds.length(); i++) {
            // Reading the address and sending are both inside the try, so a bad entry or a failed
            // send ends only that recipient's turn.
            try {
                NotificationFactory.getInstance().sendMailNotificationAsHtml(emailIds.getString(i), title, content, null, null);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Announcement not mailed to " + emailIds.optString(i), e);
            }
        }
    }
}
