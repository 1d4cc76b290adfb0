/*
 * Reads each reminder kind's settings as the GlobalConfig rows of one category and, from that
 * kind's Enabled rows, collects the portals it is switched on for. The enabled checks then compare
 * the current thread's portal against that list. Each check queries the database again; nothing
 * here is cached. The abstract methods, covering notification texts, remind-time arithmetic,
 * mailing and removal, belong to the instance that getInstance obtains from ApprovalReminderUtil.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Reminders to approvers of pending approvals (and of pending clarifications): their settings
 * (GlobalConfig categories "ApprovalReminder" and "ApprovalClarificationReminder", per portal:
 * Enabled, NotificationLimitEnabled, NotificationLimit ...). ApprovalReminderUtil sends them.
 */
public abstract class AEApprovalReminderUtil {

    private static Logger logger = Logger.getLogger(AEApprovalReminderUtil.class.getName());

    /**
     * Every caller shares whatever instance ApprovalReminderUtil hands out; this abstract class is
     * never created directly.
     */
    public static AEApprovalReminderUtil getInstance() throws Exception {
        return ApprovalReminderUtil.getInstance();
    }

    /**
     * Returns the category's parameter rows for every portal at once; the callers below filter
     * them by PARAMETER.
     */
    private DataObject getConfig(String category) throws Exception {
        return DataAccess.get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL));
    }

    public DataObject getApprovalReminderConfig() throws Exception {
        return getConfig("ApprovalReminder");
    }

    public DataObject getApprovalClarificationReminderConfig() throws Exception {
        return getConfig("ApprovalClarificationReminder");
    }

    // The portals whose reminders of the kind are enabled.
    private ArrayList getEnabledHelpDesks(DataObject config) throws Exception {
        ArrayList helpDesks = new ArrayList();
        // Only Enabled rows count here. Other parameters, such as NotificationLimit, sit in the
        // same data object but are ignored.
        Iterator rows = config.getRows("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Enabled", QueryConstants.EQUAL));
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // PARAMVALUE is compared with "true" ignoring case, so a null value counts as off. A
            // portal is listed once even when it has several Enabled rows, provided one of them
            // says true.
            if ("true".equalsIgnoreCase((String) row.get("PARAMVALUE")) && !helpDesks.contains(row.get("HELPDESKID"))) {
                helpDesks.add(row.get("HELPDESKID"));
            }
        }
        return helpDesks;
    }

    public ArrayList getApprovalRemEnabledHelpDesks() throws Exception {
        return getEnabledHelpDesks(getApprovalReminderConfig());
    }

    public ArrayList getApprovalClarificationRemEnabledHelpDesks() throws Exception {
        return getEnabledHelpDesks(getApprovalClarificationReminderConfig());
    }

    // Enabled for the current portal (or, with no portal, for any).
    public boolean isApprovalReminderEnabled() throws Exception {
        ArrayList helpDesks = getApprovalRemEnabledHelpDesks();
        // With no portal on the thread, the reminder counts as enabled if any portal has it on.
        // For example, rows for portal 3 (true) and portal 4 (false) give [3], so portal 3 answers
        // true, portal 4 false, and no portal true.
        return MDHThreadLocal.getHelpdesk() == null ? !helpDesks.isEmpty() : helpDesks.contains(MDHThreadLocal.getHelpdesk());
    }

    public boolean isApprovalClarificationReminderEnabled() throws Exception {
        ArrayList helpDesks = getApprovalClarificationRemEnabledHelpDesks();
        // Follows the same rule as approval reminders, applied to the clarification category.
        return MDHThreadLocal.getHelpdesk() == null ? !helpDesks.isEmpty() : helpDesks.contains(MDHThreadLocal.getHelpdesk());
    }

    public abstract String[] getApprovalReminderNotification() throws Exception;

    public abstract String[] getApprovalClarificationReminderNotification() throws Exception;

    public abstract boolean sendReminderMail(ArrayList contactList) throws Exception;

    public abstract Long getApprovalRemindTime(Long apprSentTime, Long siteId) throws Exception;

    public abstract Long getApprovalClarificationRemindTime(Long apprSentTime, Long siteId) throws Exception;

    public abstract void removeApprovalReminder(Long approvalId) throws Exception;
}
