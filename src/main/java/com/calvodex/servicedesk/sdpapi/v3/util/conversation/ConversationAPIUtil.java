/*
 * Backs the conversation list and details calls of a request. getInputJSON normalizes paging and
 * sort input in place. getDetaisAsJson turns DataSet rows into JSON, reads row_count from that
 * normalized input and writes has_more_rows back into it. getDetails builds one conversation from
 * its Conversation, ConversationDescription and ConversationRecipients rows, but only after
 * checkUserPermission passes.
 */
package com.calvodex.servicedesk.sdpapi.v3.util.conversation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The conversations (mails, notifications, notes) of a record, as the conversation list and
 * details calls give them.
 */
public class ConversationAPIUtil {

    private static Logger logger = Logger.getLogger(ConversationAPIUtil.class.getName());

    private static ConversationAPIUtil instance = null;

    public static synchronized ConversationAPIUtil getInstance() {
        if (instance == null) {
            instance = new ConversationAPIUtil();
        }
        return instance;
    }

    public boolean checkUserPermission(Long woId) throws Exception {
        // Passes when the work order authorization check returns a data object for this request; a
        // null result denies.
        return WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woId, false) != null;
    }

    /**
     * The list input with its defaults: start_index 1, row_count 10 (at most 100), sort_order
     * true for ascending ("asc"/"desc" accepted), notes true.
     */
    public JSONObject getInputJSON(JSONObject inputData) {
        // The given object is changed and returned, not copied; only a null input gets a fresh
        // object.
        JSONObject input = inputData == null ? new JSONObject() : inputData;
        JSONObject listInfo = input.optJSONObject("list_info");
        // Values are read from list_info when it is present, but the normalized ones are always
        // written at the top level of the input.
        JSONObject source = listInfo != null ? listInfo : input;
        int startIndex = Math.max(1, source.optInt("start_index", 1));
        // Clamped to 1..100: a row_count of 500 gives 100, 0 gives 1, and an absent value gives
        // 10.
        int rowCount = Math.min(100, Math.max(1, source.optInt("row_count", 10)));
        Object order = source.opt("sort_order");
        // A Boolean is used as it is; any other value means ascending unless it reads "desc" in
        // any case, so "DESC" gives false and "asc" or "up" give true.
        boolean ascending = order == null || (order instanceof Boolean ? (Boolean) order : !"desc".equalsIgnoreCase(order.toString()));
        input.put("start_index", startIndex);
        input.put("row_count", rowCount);
        input.put("sort_order", ascending);
        input.put("notes", input.optBoolean("notes", true));
        return input;
    }

    /**
     * The rows as JSON objects (column names in lower case). The query asks for one row more than
     * row_count: when it comes, has_more_rows is set and the row left out.
     */
    public JSONArray getDetaisAsJson(DataSet ds, JSONObject inputData, String module) throws Exception {
        JSONArray rows = new JSONArray();
        // Without a row_count, every row is taken.
        int rowCount = inputData.optInt("row_count", Integer.MAX_VALUE);
        while (ds.next()) {
            // The check comes after next(), so the extra row is read but not added: with row_count
            // 10 and 11 rows, 10 are returned and has_more_rows is set on the input.
            if (rows.length() >= rowCount) {
                inputData.put("has_more_rows", true);
                break;
            }
            JSONObject row = new JSONObject();
            for (int i = 1; i <= ds.getColumnCount(); i++) {
                Object value = ds.getValue(i);
                // DataSet columns count from 1; a null becomes JSONObject.NULL because putting
                // null would drop the key from the row.
                row.put(ds.getColumnName(i).toLowerCase(), value == null ? JSONObject.NULL : value);
            }
            row.put("module", module);
            rows.put(row);
        }
        return rows;
    }

    /** One conversation of the request ("conversation") with its description and recipients. */
    public JSONObject getDetails(Long woId, Long id, SDPAPIForm apiForm, String type) throws Exception {
        JSONObject details = new JSONObject();
        // A denied caller gets an object holding only an error key, not an exception.
        if (!checkUserPermission(woId)) {
            return details.put("error", "sdp.common.header.autherror");
        }
        // Matching on the request id as well means that a conversation id from another request
        // finds nothing and gives an empty object.
        DataObject dobj = DataAccess.get("Conversation", new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), id, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Conversation", "WORKORDERID"), woId, QueryConstants.EQUAL)));
        if (dobj.isEmpty()) {
            return details;
        }
        Row row = dobj.getFirstRow("Conversation");
        details.put("id", id);
        details.put("type", type);
        details.put("title", row.get("TITLE"));
        details.put("created_time", row.get("CREATEDTIME"));
        details.put("from", row.get("REQUESTERID"));
        DataObject descDO = DataAccess.get("ConversationDescription", new Criteria(Column.getColumn("ConversationDescription", "CONVERSATIONID"), id, QueryConstants.EQUAL));
        // JSONObject.NULL keeps the description key present when no description row exists.
        details.put("description", descDO.isEmpty() ? JSONObject.NULL : descDO.getFirstValue("ConversationDescription", "DESCRIPTION"));
        JSONArray recipients = new JSONArray();
        java.util.Iterator it = DataAccess.get("ConversationRecipients", new Criteria(Column.getColumn("ConversationRecipients", "CONVERSATIONID"), id, QueryConstants.EQUAL)).getRows("ConversationRecipients");
        while (it.hasNext()) {
            recipients.put(((Row) it.next()).get("RECIPIENT_EMAIL"));
        }
        details.put("to", recipients);
        return details;
    }
}
