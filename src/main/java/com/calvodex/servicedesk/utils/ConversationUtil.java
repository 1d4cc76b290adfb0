package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

/**
 * The conversations of a request (Conversation: mails and replies; a reply that was raised as a
 * request of its own keeps it in CHILD_WOID), their recipients and who may see them (ISPUBLIC).
 */
public class ConversationUtil {

    private static Logger logger = Logger.getLogger(ConversationUtil.class.getName());

    private static ConversationUtil instance = null;

    public static synchronized ConversationUtil getInstance() {
        if (instance == null) {
            instance = new ConversationUtil();
        }
        return instance;
    }

    /** The request a child request's conversation belongs to; null when it belongs to none. */
    public Long getParentWoId(Long childWoId) throws Exception {
        DataObject dobj = DataAccess.get("Conversation", new Criteria(Column.getColumn("Conversation", "CHILD_WOID"), childWoId, QueryConstants.EQUAL));
        return dobj.isEmpty() ? null : (Long) dobj.getFirstValue("Conversation", "WORKORDERID");
    }

    /** The To and Cc addresses of a conversation ("TOADDRESS", "CCADDRESS"). */
    public HashMap<String, JSONArray> getConversationRecipients(Long conversationId) throws Exception {
        HashMap<String, JSONArray> recipients = new HashMap<String, JSONArray>();
        JSONArray to = new JSONArray();
        JSONArray cc = new JSONArray();
        Iterator it = DataAccess.get("ConversationRecipients", new Criteria(Column.getColumn("ConversationRecipients", "CONVERSATIONID"), conversationId, QueryConstants.EQUAL)).getRows("ConversationRecipients");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            if ("CC".equalsIgnoreCase((String) row.get("RECIPIENT_TYPE"))) {
                cc.put(row.get("RECIPIENT_EMAIL"));
            } else {
                to.put(row.get("RECIPIENT_EMAIL"));
            }
        }
        recipients.put("TOADDRESS", to);
        recipients.put("CCADDRESS", cc);
        return recipients;
    }

    /** Whether the conversation is shown to the requester. */
    public boolean getConversationType(Long conversationId) throws Exception {
        DataObject dobj = DataAccess.get("Conversation", new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), conversationId, QueryConstants.EQUAL));
        return !dobj.isEmpty() && !Boolean.FALSE.equals(dobj.getFirstValue("Conversation", "ISPUBLIC"));
    }

    /** The conversations have been moved to their own tables (CONVERSATION_MIGRATED setting, on unless set off). */
    public boolean isConversationMigrationCompleted() {
        try {
            String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("CONVERSATION_MIGRATED", "Conversation");
            return value == null || Boolean.parseBoolean(value.trim());
        } catch (Exception e) {
            logger.log(Level.FINE, "Conversation migration setting not readable", e);
            return true;
        }
    }

    /** Shows (isPublic "true") or hides a conversation or notification: sets ISPUBLIC of the row. */
    public void updateSwapConverse(String tableName, String isPublic, String idColumn, String id) throws Exception {
        UpdateQuery query = new UpdateQueryImpl(tableName);
        query.setUpdateColumn("ISPUBLIC", Boolean.valueOf(isPublic));
        query.setCriteria(new Criteria(Column.getColumn(tableName, idColumn), Long.valueOf(id), QueryConstants.EQUAL));
        DataAccess.update(query);
    }

    /**
     * A history entry on the request for the change of a conversation's or notification's visibility, as the
     * history page reads it (UPDATE_CONVTYPE / UPDATE_NOTIFYTYPE, previous value "0" when it was private); a
     * note's change is in the history through the note's own edit (NOTE_TYPE).
     */
    public void createHistoryForConv(String tableName, boolean isPublic, Long id, String woId) throws Exception {
        if (woId == null || woId.trim().isEmpty() || "Notes".equalsIgnoreCase(tableName)) {
            return;
        }
        DataObject historyDO = DataAccess.constructDataObject();
        Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(Long.valueOf(woId.trim()), ServiceDeskUtil.getInstance().getUserId(), "Notification".equalsIgnoreCase(tableName) ? "UPDATE_NOTIFYTYPE" : "UPDATE_CONVTYPE");
        historyDO.addRow(historyRow);
        historyDO.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), tableName.toUpperCase(), isPublic ? "0" : "1", isPublic ? "1" : "0"));
        DataAccess.add(historyDO);
        logger.log(Level.FINE, "{0} {1} made {2}", new Object[]{tableName, id, isPublic ? "public" : "private"});
    }

    /**
     * After a requester's reply to a request: the request (or the one its conversation belongs to)
     * is marked unread with one more unreplied mail (REQ_REPLY), reopened when the requester asked
     * to ("Reopen"), and the page learns which request it was.
     */
    public void setParentRequestProperties(Long woId, String reopenAction, HttpServletRequest request, String content) throws Exception {
        Long parent = getParentWoId(woId);
        Long target = parent != null ? parent : woId;
        DataObject dobj = DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), target, QueryConstants.EQUAL));
        if (!dobj.isEmpty()) {
            Row row = dobj.getFirstRow("WorkOrderStates");
            Integer unreplied = (Integer) row.get("UNREPLIEDCOUNT");
            row.set("UNREPLIEDCOUNT", (unreplied == null ? 0 : unreplied) + 1);
            row.set("ISREAD", Boolean.FALSE);
            row.set("NOTIFICATIONSTATUS", "REQ_REPLY");
            dobj.updateRow(row);
            DataAccess.update(dobj);
            WorkOrderUtil.getInstance().updateWorkorderStatus(target, ServiceDeskUtil.getInstance().getUserId(), "Reopen".equalsIgnoreCase(reopenAction), WorkOrderAPIUtil.INTERNAL_OPERATIONS.REPLY_TO_REQUEST);
        }
        if (request != null) {
            request.setAttribute("parentWoID", target);
            request.setAttribute("reopenAction", reopenAction);
        }
    }
}
