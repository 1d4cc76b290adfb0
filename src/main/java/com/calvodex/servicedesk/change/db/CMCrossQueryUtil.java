/*
 * Keeps the link rows between a change and the requests, problems, attachments and approvals tied
 * to it. Associate and dissociate calls pass through link, which checks each id against the stored
 * rows, queues new rows in one DataObject and writes them after the loop, but deletes unwanted
 * rows at once. For requests, linkIncidents then updates a flag on each request. getIncidentTable
 * picks one of four request mapping tables, and the link, count and lookup methods all use it. The
 * reader methods turn attachment and approval rows into maps, and the only shared state is the
 * lazily created singleton and the logger.
 */
package com.calvodex.servicedesk.change.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Links between changes and other modules: requests that initiated a change
 * (IncidentToChangeMapping) or were caused by it (IncidentCausedByChange), their archived
 * copies, problems (ProblemToChangeMapping), and the change's attachments and approvals sent.
 */
public class CMCrossQueryUtil
{
    private static Logger logger = Logger.getLogger(CMCrossQueryUtil.class.getName());
    private static CMCrossQueryUtil instance = null;

    private CMCrossQueryUtil()
    {
    }

    /**
     * Synchronized, so two threads calling at the same moment still create only one instance.
     */
    public static synchronized CMCrossQueryUtil getInstance()
    {
        if (instance == null) {
            instance = new CMCrossQueryUtil();
        }
        return instance;
    }

    private static Criteria eq(String table, String column, Object value)
    {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    // "causedbychange" links are requests caused by the change; the rest requests that started it.
    private String getIncidentTable(String module, boolean archived)
    {
        // The match ignores case, and a null module is false here. Any other module, including
        // null, selects the tables of requests that started the change.
        boolean caused = "causedbychange".equalsIgnoreCase(module) || "arccausedbychange".equalsIgnoreCase(module);
        if (archived) {
            return caused ? "Arc_InciCausedByChange" : "Arc_InciToChangeMapping";
        }
        return caused ? "IncidentCausedByChange" : "IncidentToChangeMapping";
    }

    /**
     * Returns only the ids whose link actually changed, joined by ", ". For example, adding
     * {"5","7"} when 5 is already linked returns "7". Long.valueOf throws on a non-numeric id:
     * rows queued for adding up to that point are never written, while deletes already done stay
     * done.
     */
    private String link(String table, String idColumn, String changeId, String[] ids, boolean add) throws Exception
    {
        StringBuilder idString = new StringBuilder();
        DataObject linkDO = DataAccessUtil.getInstance().constructDataObject();
        for (String id : ids) {
            Criteria criteria = eq(table, "CHANGEID", Long.valueOf(changeId)).and(eq(table, idColumn, Long.valueOf(id)));
            // The lookup sees only stored rows, because rows queued in this loop are written after
            // it.
            boolean exists = !DataAccessUtil.getInstance().get(table, criteria).isEmpty();
            if (add && !exists) {
                Row row = new Row(table);
                row.set("CHANGEID", Long.valueOf(changeId));
                row.set(idColumn, Long.valueOf(id));
                linkDO.addRow(row);
            } else if (!add && exists) {
                DataAccessUtil.getInstance().delete(criteria);
            } else {
                continue;
            }
            idString.append(idString.length() > 0 ? ", " : "").append(id);
        }
        // Skips the write when nothing was queued.
        if (!linkDO.isEmpty()) {
            DataAccessUtil.getInstance().add(linkDO);
        }
        return idString.toString();
    }

    // The request's flag follows the link (HASCAUSEDBYCHANGE or HASCHANGE), as HASPROBLEM on the problem side.
    private String linkIncidents(String changeId, String[] incidents, String module, boolean add) throws Exception
    {
        String idString = link(getIncidentTable(module, false), "WORKORDERID", changeId, incidents, add);
        for (String id : incidents) {
            // This runs for every id passed in, including the ones link skipped because they were
            // already in the wanted state.
            WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("causedbychange".equalsIgnoreCase(module) ? "HASCAUSEDBYCHANGE" : "HASCHANGE", add, Long.valueOf(id));
        }
        return idString;
    }

    // Links the requests to the change; the ids newly linked, comma separated.
    public String associateIncidentsToChange(String changeId, String[] incidents, Object userId, String module) throws Exception
    {
        return linkIncidents(changeId, incidents, module, true);
    }

    public String dissociateIncidentsFromChange(String changeId, String[] incidents, Object userId, String module) throws Exception
    {
        // Returns the ids actually unlinked, so an id that was never linked is left out of the
        // string.
        return linkIncidents(changeId, incidents, module, false);
    }

    public String associateProblemsToChange(String changeId, String[] problems, Object userId) throws Exception
    {
        // Unlike requests, problems get no flag update from this class.
        return link("ProblemToChangeMapping", "PROBLEMID", changeId, problems, true);
    }

    public String dissociateProblemsFromChange(String changeId, String[] problems, Object userId) throws Exception
    {
        return link("ProblemToChangeMapping", "PROBLEMID", changeId, problems, false);
    }

    private long count(String table, Long changeId) throws Exception
    {
        // Loads every link row of the change just to count them. An empty result counts as 0.
        DataObject linkDO = DataAccessUtil.getInstance().get(table, eq(table, "CHANGEID", changeId));
        return linkDO.isEmpty() ? 0 : linkDO.size(table);
    }

    public Long getIncidentsCount(Long changeId, String module) throws Exception
    {
        return count(getIncidentTable(module, false), changeId);
    }

    public Long getArcIncidentsCount(Long changeId, String module) throws Exception
    {
        return count(getIncidentTable(module, true), changeId);
    }

    public Integer getProblemsCount(Long changeId) throws Exception
    {
        // The count is narrowed to int.
        return (int) count("ProblemToChangeMapping", changeId);
    }

    // The change the request is linked to in that way (with its link row).
    public DataObject getChangeDOforWOID(String workOrderId, String module) throws Exception
    {
        // A module starting with "arc" reads the archived table. The check is case-sensitive, so
        // "ARC..." reads the live table.
        String table = getIncidentTable(module, module != null && module.startsWith("arc"));
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
        sq.addSelectColumn(Column.getColumn(table, "*"));
        sq.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
        // The inner join drops link rows whose change has no ChangeDetails row, and then the
        // result holds no rows.
        sq.addJoin(new Join(table, "ChangeDetails", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, Join.INNER_JOIN));
        sq.setCriteria(eq(table, "WORKORDERID", Long.valueOf(workOrderId)));
        return DataAccessUtil.getInstance().get(sq);
    }

    // ---- attachments

    public void deleteChangeAttachment(Long attachmentId) throws Exception
    {
        // Deletes by attachment id alone, whatever change the attachment belongs to.
        DataAccessUtil.getInstance().delete(eq("ChangeAttachmentDetails", "ATTACHMENTID", attachmentId));
    }

    // Each attachment row as {"ATTACHMENTID","ATTACHMENTNAME","ATTACHMENTPATH","ATTACHMENTSIZE","WFSTAGEID",...}.
    public ArrayList getAttachments(DataObject changeDO) throws Exception
    {
        ArrayList attachments = new ArrayList();
        // A null DataObject, or one without attachment rows, gives an empty list rather than an
        // error.
        if (changeDO == null || !changeDO.containsTable("ChangeAttachmentDetails")) {
            return attachments;
        }
        Iterator rows = changeDO.getRows("ChangeAttachmentDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            HashMap attachment = new HashMap();
            for (Object column : row.getColumns()) {
                // Null columns are left out, so callers see a missing key instead of a null value.
                if (row.get((String) column) != null) {
                    attachment.put(column, row.get((String) column));
                }
            }
            attachments.add(attachment);
        }
        return attachments;
    }

    // Stage id to the attachments added in that stage; empty when they cannot be read.
    public TreeMap getAllAttachments(Long changeId)
    {
        TreeMap stageAttachments = new TreeMap();
        try {
            DataObject attachDO = DataAccessUtil.getInstance().get("ChangeAttachmentDetails", eq("ChangeAttachmentDetails", "CHANGEID", changeId));
            for (Object value : getAttachments(attachDO)) {
                HashMap attachment = (HashMap) value;
                // Attachments with no stage are grouped under 0L. The TreeMap orders stages by
                // ascending id, so with Long stage ids 0L comes first.
                Object stageId = attachment.get("WFSTAGEID") == null ? Long.valueOf(0) : attachment.get("WFSTAGEID");
                if (!stageAttachments.containsKey(stageId)) {
                    stageAttachments.put(stageId, new ArrayList());
                }
                ((ArrayList) stageAttachments.get(stageId)).add(attachment);
            }
        } catch (Exception ex) {
            // Whatever was grouped before the failure is still returned.
            logger.log(Level.SEVERE, "Unable to read the attachments of change " + changeId, ex);
        }
        return stageAttachments;
    }

    // ---- approvals and roles

    /**
     * The approvals sent for the change (or the one given): approver id (text) to
     * {"approvalid","sentDateMillis","actionDateMillis","comments","decisionInEng"}.
     */
    public HashMap getApprovalSentDetails(Long changeId, ArrayList list, Long userId, SDResourceBundle bundle, Long approvalId) throws Exception
    {
        // Starts from the level table and joins ApprovalDetails on LevelID = approval_level_id.
        // Only ApprovalDetails columns are selected, and those rows are read below.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Change_ApprovalLevel"));
        sq.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        sq.addJoin(new Join("Change_ApprovalLevel", "ApprovalDetails", new Criteria(Column.getColumn("Change_ApprovalLevel", "LevelID"), Column.getColumn("ApprovalDetails", "approval_level_id"), QueryConstants.EQUAL), Join.INNER_JOIN));
        // Deleted approvals are excluded. A non-null approvalId narrows the result to that one
        // approval.
        Criteria criteria = eq("Change_ApprovalLevel", "EntityID", changeId).and(eq("ApprovalDetails", "ISDELETED", Boolean.FALSE));
        if (approvalId != null) {
            criteria = criteria.and(eq("ApprovalDetails", "APPROVALID", approvalId));
        }
        sq.setCriteria(criteria);
        // Maps each status id to the name stored under decisionInEng.
        HashMap statusNames = MultiLevelApprovalUtil.getApprStatusMap();
        HashMap details = new HashMap();
        Iterator rows = DataAccessUtil.getInstance().get(sq).getRows("ApprovalDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            HashMap approval = new HashMap();
            approval.put("approvalid", row.get("APPROVALID"));
            approval.put("sentDateMillis", row.get("SENT_TIME"));
            approval.put("actionDateMillis", row.get("ACTION_DATE"));
            approval.put("comments", row.get("COMMENTS"));
            approval.put("decisionInEng", statusNames.get(row.get("STATUSID")));
            // Falls back to the EMAIL column when there is no approver id. Because the key is
            // String.valueOf, two approvals for the same approver share a key and the later row
            // overwrites the earlier one, while list still gets one entry per row.
            Object approver = row.get("APPROVERID") == null ? row.get("EMAIL") : row.get("APPROVERID");
            details.put(String.valueOf(approver), approval);
            if (list != null) {
                list.add(approver);
            }
        }
        return details;
    }

    // The id of the change manager role of the application (SDChangeManager).
    public Long getSDCMRoleID() throws Exception
    {
        // Returns null when no role has that name, if getResultObject gives null for no match.
        return (Long) DBUtilities.getInstance().getResultObject("AaaRole", eq("AaaRole", "NAME", "SDChangeManager"), "ROLE_ID");
    }

    // Whether the user can log in (has a login name).
    public static boolean isLoginUser(String userId) throws Exception
    {
        // Throws NumberFormatException on a non-numeric id. A user with no AaaLogin row gets a
        // null LOGIN_ID and so counts as unable to log in.
        Object loginId = DBUtilities.getInstance().getResultObject("AaaLogin", eq("AaaLogin", "USER_ID", Long.valueOf(userId)), "LOGIN_ID");
        return loginId != null;
    }
}
