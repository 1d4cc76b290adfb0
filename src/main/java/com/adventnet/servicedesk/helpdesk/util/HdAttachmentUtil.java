/*
 * Keeps request-side attachment data in step with storage. One method reads a history value that
 * was written to a text file, and three methods set WorkOrderStates.HASATTACHMENT for a request.
 * Only the request recount can clear the flag, since it reflects whether any WorkOrderAttachment
 * row exists. The conversation and resolution variants only ever set the flag to true, and the
 * resolution variant falls back to the recount. Instances come from a lazily created, synchronized
 * singleton that holds no state.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import java.util.logging.Logger;

public class HdAttachmentUtil {

    private static Logger logger = Logger.getLogger(HdAttachmentUtil.class.getName());


    private static HdAttachmentUtil instance = null;

    /**
     * Synchronized so two first callers cannot both create an instance.
     */
    public static synchronized HdAttachmentUtil getInstance() {
        if (instance == null) {
            instance = new HdAttachmentUtil();
        }
        return instance;
    }

    // The request's history value kept in a file (too long for the history row): PREV or CURRENT
    // value of the column in the change.
    public String readHistoryFiles(Long diffId, String valueType, Long woId, String columnName) throws Exception {
        // The file sits under the portal's fileAttachments folder as
        // History/Request/<woId>/<diffId>_<valueType>_<columnName>.txt; for example woId 12,
        // diffId 7, valueType PREV and column DESCRIPTION read
        // History/Request/12/7_PREV_DESCRIPTION.txt.
        File file = new File(ServiceDeskUtil.getAttachmentPath() + File.separator + "fileAttachments" + ServiceDeskUtil.getPortalBasedPath(), "History" + File.separator + "Request" + File.separator + woId + File.separator + diffId + "_" + valueType + "_" + columnName + ".txt");
        // A missing file yields an empty string rather than null; content is decoded as UTF-8.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    // The request's "has attachment" flag follows its attachments.
    public void updateWOAttachments(Long woId) throws Exception {
        // Counts only WorkOrderAttachment rows, so the flag becomes false when the last request
        // attachment is gone, even if conversation or resolution attachments exist.
        boolean has = !DataAccess.get("WorkOrderAttachment", new Criteria(Column.getColumn("WorkOrderAttachment", "WORKORDERID"), woId, QueryConstants.EQUAL)).isEmpty();
        UpdateQueryImpl query = new UpdateQueryImpl("WorkOrderStates");
        query.setUpdateColumn("HASATTACHMENT", Boolean.valueOf(has));
        query.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL));
        // Updates every WorkOrderStates row of that request; with no such row nothing changes.
        DataAccess.update(query);
    }

    // The request of the conversation has an attachment once the conversation has one.
    public void updateConversationAttachments(Long conversationId) throws Exception {
        Object woId = com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().getRequestValue("Conversation", "WORKORDERID", conversationId, "CONVERSATIONID");
        // Nothing is written when the conversation's request is not found or the conversation has
        // no attachment; this path never clears the flag.
        if (woId != null && !DataAccess.get("ConversationAttachment", new Criteria(Column.getColumn("ConversationAttachment", "CONVERSATIONID"), conversationId, QueryConstants.EQUAL)).isEmpty()) {
            UpdateQueryImpl query = new UpdateQueryImpl("WorkOrderStates");
            query.setUpdateColumn("HASATTACHMENT", Boolean.TRUE);
            query.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL));
            DataAccess.update(query);
        }
    }

    // The resolution's attachments count as the request's when asked.
    public void updateWOResolutionAttachments(Long woId, boolean needToQuery) throws Exception {
        // With needToQuery false, or with no resolution attachment found, the flag is recomputed
        // from the request's own attachments instead.
        if (needToQuery && !DataAccess.get("WoResolutionAttachment", new Criteria(Column.getColumn("WoResolutionAttachment", "WORKORDERID"), woId, QueryConstants.EQUAL)).isEmpty()) {
            UpdateQueryImpl query = new UpdateQueryImpl("WorkOrderStates");
            query.setUpdateColumn("HASATTACHMENT", Boolean.TRUE);
            query.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL));
            DataAccess.update(query);
        } else {
            updateWOAttachments(woId);
        }
    }
}
