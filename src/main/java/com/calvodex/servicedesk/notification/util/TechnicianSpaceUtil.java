/*
 * Tracks technicians' notifications about records. Adding one writes a single DynamicNotifications
 * row plus a UserNotifications row for each recipient, and reading deletes that recipient's
 * UserNotifications rows. Each write is followed by the matching change to the cached unread
 * counts in NotificationOperationHandler: added rows raise a user's count, and the number of
 * deleted rows lowers it. A global setting can switch the feature off, which stops new
 * notifications from being added. The class also builds the JSON summary of a changed record that
 * is pushed to pages.
 */
package com.calvodex.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The technician space: each technician's notifications (DynamicNotifications, one
 * UserNotifications row per recipient while it is unread).
 */
public class TechnicianSpaceUtil {

    private static Logger logger = Logger.getLogger(TechnicianSpaceUtil.class.getName());

    private static TechnicianSpaceUtil instance = null;

    /**
     * Creates the single instance lazily under the class lock.
     */
    public static synchronized TechnicianSpaceUtil getInstance() {
        if (instance == null) {
            instance = new TechnicianSpaceUtil();
        }
        return instance;
    }

    public boolean isTSEnabled() {
        try {
            String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLED", "TechnicianSpace");
            // An unset setting counts as enabled. Otherwise only "true" in any case (spaces
            // trimmed) enables it, so a value such as "yes" or "false" disables it.
            return value == null || Boolean.parseBoolean(value.trim());
        } catch (Exception e) {
            logger.log(Level.FINE, "Technician space setting not readable", e);
            // If the setting cannot be read, the feature is treated as on.
            return true;
        }
    }

    /** The current user's unread notifications of the record are read; how many. */
    public int markAllModeuleIdRead(Long moduleId, String module) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        DataObject notifications = DataAccess.get("DynamicNotifications", new Criteria(Column.getColumn("DynamicNotifications", "MODULEID"), moduleId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("DynamicNotifications", "MODULE"), module, QueryConstants.EQUAL, false)));
        List<Object> ids = new ArrayList<Object>();
        Iterator it = notifications.getRows("DynamicNotifications");
        while (it.hasNext()) {
            ids.add(((Row) it.next()).get("DYNAMICNOTIFICATIONID"));
        }
        // When the record has no notifications, the method returns 0 without running a delete or
        // touching the cache.
        if (ids.isEmpty()) {
            return 0;
        }
        // Only the current user's rows are deleted, so other recipients keep theirs unread. The
        // deleted-row count is also the amount the cache is lowered by: with 3 notifications on
        // the record of which the user had 2 unread, read is 2.
        int read = DataAccess.delete(new Criteria(Column.getColumn("UserNotifications", "USERID"), userId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID"), ids.toArray(), QueryConstants.IN)));
        NotificationOperationHandler.getInstance().decrementUserNotificationCount(userId, read);
        return read;
    }

    public void markNotificationAsRead(Long notificationId, Long userId) throws Exception {
        // If the row is already gone, the delete counts 0 and the cached count stays the same.
        int read = DataAccess.delete(new Criteria(Column.getColumn("UserNotifications", "USERID"), userId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID"), notificationId, QueryConstants.EQUAL)));
        NotificationOperationHandler.getInstance().decrementUserNotificationCount(userId, read);
    }

    /** The record as pushed to pages: its id, title and kind, with who changed it. */
    public JSONObject getEntityJSONforWebsocket(EntityBeanObject record, String module) throws Exception {
        JSONObject json = new JSONObject();
        json.put("module", module);
        json.put("id", record.opt("id"));
        // Records with no title fall back to their subject.
        json.put("title", record.opt("title") != null ? record.opt("title") : record.opt("subject"));
        // created_by is the name of the user making the current call, not the record's creator.
        json.put("created_by", ServiceDeskUtil.getInstance().getUserName(ServiceDeskUtil.getInstance().getUserId()));
        // The time is when this JSON was built, in milliseconds.
        json.put("time", System.currentTimeMillis());
        return json;
    }

    /**
     * A notification of the record for each technician given (the one acting left out), counted
     * unread for each.
     */
    public static void addDynamicNotifEntries(ArrayList technicians, ArrayList loggedInTechnicians, EntityBeanObject record, Long userId, String type, String module) throws Exception {
        // Nothing is written when there are no technicians or the feature is off.
        if (technicians == null || technicians.isEmpty() || !getInstance().isTSEnabled()) {
            return;
        }
        DataObject dobj = DataAccess.constructDataObject();
        Row notification = new Row("DynamicNotifications");
        notification.set("MODULE", module);
        notification.set("MODULEID", record.getId());
        notification.set("NOTIFY_TYPE", type);
        notification.set("NOTIFY_TIME", System.currentTimeMillis());
        notification.set("OWNERID", userId);
        // The notification row and all recipient rows share one DataObject, so a single
        // DataAccess.add below writes them together.
        dobj.addRow(notification);
        for (Object tech : technicians) {
            // Ids may be any objects whose text is a number, such as "42" or 42L; a non-numeric
            // one throws before anything is written.
            Long techId = Long.valueOf(tech.toString());
            // The acting user gets no row and no unread count. If that user is the only
            // technician, the notification row is still added with no recipients.
            if (techId.equals(userId)) {
                continue;
            }
            Row userRow = new Row("UserNotifications");
            userRow.set("USERID", techId);
            userRow.set("DYNAMICNOTIFICATIONID", notification.get("DYNAMICNOTIFICATIONID"));
            dobj.addRow(userRow);
        }
        dobj = DataAccess.add(dobj);
        // The cache is raised from the rows the add returns, so an add that throws leaves the
        // counts unchanged; a technician listed twice gets two rows and is counted up by 2.
        NotificationOperationHandler.getInstance().updateUserNotificationsCache(dobj);
    }
}
