/*
 * Stores webhook definitions in the WebHookDetails table and runs them. Single reads, listings and
 * saves all pass their rows through toJSON, so they return one JSON shape. executeWebHookAction
 * takes an inline or stored webhook and fills the $(path) placeholders in its URL, payload and
 * header values from the record JSON through fill. It then hands the url, method, body and headers
 * as a map to CommonUtil's getResponseObject and logs the response. getAutoCompleteOptions lists
 * the placeholder names a payload may use, filtered by an optional search string.
 */
package com.calvodex.servicedesk.webhook;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Webhooks: calls to an address the administrator gives (WebHookDetails: WEBHOOKID, NAME, URL,
 * METHOD, HEADERS JSON, PAYLOAD with $(field) placeholders, MODULE), made when a rule runs.
 */
public class WebHookUtil {

    private static Logger logger = Logger.getLogger(WebHookUtil.class.getName());

    /**
     * Created lazily, under the lock of getInstance.
     */
    private static WebHookUtil instance = null;

    /**
     * Group 1 is the dotted path, limited to letters, digits, underscores and dots, so
     * "$(requester.email_id)" matches while "$(a b)" stays as plain text.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\(([a-zA-Z0-9_.]+)\\)");

    // The fields a payload may name, per module.
    private static final String[] REQUEST_FIELDS = {"id", "subject", "description", "status.name", "priority.name", "requester.name", "requester.email_id",
        "technician.name", "group.name", "site.name", "category.name", "created_time.display_value", "due_by_time.display_value"};

    public static synchronized WebHookUtil getInstance() {
        if (instance == null) {
            instance = new WebHookUtil();
        }
        return instance;
    }

    /**
     * Missing columns get defaults: METHOD becomes POST, HEADERS an empty object, PAYLOAD an empty
     * string, MODULE JSON null. A HEADERS value that is not JSON object text throws here.
     */
    private JSONObject toJSON(Row row) {
        JSONObject webhook = new JSONObject();
        webhook.put("id", row.get("WEBHOOKID"));
        webhook.put("name", row.get("NAME"));
        webhook.put("url", row.get("URL"));
        webhook.put("method", row.get("METHOD") == null ? "POST" : row.get("METHOD"));
        webhook.put("headers", row.get("HEADERS") == null ? new JSONObject() : new JSONObject(row.get("HEADERS").toString()));
        webhook.put("payload", row.get("PAYLOAD") == null ? "" : row.get("PAYLOAD"));
        webhook.put("module", row.get("MODULE") == null ? JSONObject.NULL : row.get("MODULE"));
        return webhook;
    }

    public JSONObject getWebHookJSON(Long webHookId, HttpServletRequest request) throws Exception {
        DataObject dobj = DataAccess.get("WebHookDetails", new Criteria(Column.getColumn("WebHookDetails", "WEBHOOKID"), webHookId, QueryConstants.EQUAL));
        // Null when no row has that id.
        return dobj.isEmpty() ? null : toJSON(dobj.getFirstRow("WebHookDetails"));
    }

    public JSONArray getWebHookJSONArray() throws Exception {
        JSONArray webhooks = new JSONArray();
        // A null criteria reads every row of the table.
        Iterator it = DataAccess.get("WebHookDetails", (Criteria) null).getRows("WebHookDetails");
        while (it.hasNext()) {
            webhooks.put(toJSON((Row) it.next()));
        }
        return webhooks;
    }

    /** Saves the webhook given as JSON text (a new one without "id"); the saved webhook. */
    public JSONObject saveWebHookJSON(String webHookStr) throws Exception {
        JSONObject input = new JSONObject(webHookStr);
        // A missing or blank url is refused before anything is read or written.
        if (!input.has("url") || input.optString("url").trim().isEmpty()) {
            throw new Exception("A webhook needs a url");
        }
        // When the given id matches no row, dobj is empty and the input is saved as a new row
        // below.
        DataObject dobj = input.has("id") ? DataAccess.get("WebHookDetails", new Criteria(Column.getColumn("WebHookDetails", "WEBHOOKID"), input.getLong("id"), QueryConstants.EQUAL)) : DataAccess.constructDataObject();
        Row row = dobj.isEmpty() ? new Row("WebHookDetails") : dobj.getFirstRow("WebHookDetails");
        row.set("NAME", input.optString("name", null));
        row.set("URL", input.getString("url").trim());
        // The method is upper-cased, so "post" is stored as "POST".
        row.set("METHOD", input.optString("method", "POST").toUpperCase());
        // Headers are stored only when given as a JSON object; any other value is stored as null.
        row.set("HEADERS", input.optJSONObject("headers") == null ? null : input.getJSONObject("headers").toString());
        row.set("PAYLOAD", input.optString("payload", null));
        row.set("MODULE", input.optString("module", null));
        // Whether dobj is empty decides between insert and update.
        if (dobj.isEmpty()) {
            dobj.addRow(row);
            // The DataObject returned by add is kept, so toJSON reads the row as it was saved.
            dobj = DataAccess.add(dobj);
        } else {
            dobj.updateRow(row);
            dobj = DataAccess.update(dobj);
        }
        return toJSON(dobj.getFirstRow("WebHookDetails"));
    }

    /** The placeholders a payload may use for the module, as {"name", "value": "$(field)"}. */
    public JSONArray getAutoCompleteOptions(HttpServletRequest request, String module) throws Exception {
        JSONArray options = new JSONArray();
        // Without a request or a searchString, every field is offered; "name" matches status.name,
        // priority.name, requester.name and the other .name fields.
        String search = request == null ? null : request.getParameter("searchString");
        for (String field : REQUEST_FIELDS) {
            if (search == null || field.contains(search.toLowerCase())) {
                options.put(new JSONObject().put("name", field).put("value", "$(" + field + ")"));
            }
        }
        return options;
    }

    /**
     * Calls the webhook of the action: metaInfo holds "webhook_id" (or "webhook") and the record
     * ("entity_data") whose fields fill the payload's placeholders.
     */
    public void executeWebHookAction(JSONObject metaInfo) throws Exception {
        // An inline webhook object takes precedence over webhook_id.
        JSONObject webhook = metaInfo.optJSONObject("webhook");
        if (webhook == null && metaInfo.has("webhook_id")) {
            webhook = getWebHookJSON(metaInfo.getLong("webhook_id"), null);
        }
        if (webhook == null) {
            throw new Exception("No webhook to run in " + metaInfo.keySet());
        }
        // When entity_data is absent, fill returns each text unchanged, so the placeholders are
        // sent as they are.
        JSONObject data = metaInfo.optJSONObject("entity_data");
        HashMap<String, Object> details = new HashMap<String, Object>();
        details.put("url", fill(webhook.getString("url"), data));
        details.put("requestType", webhook.optString("method", "POST"));
        details.put("content", fill(webhook.optString("payload", ""), data));
        // The JSON content type is set whatever headers the webhook holds.
        details.put("Content-Type", "application/json");
        JSONObject headers = webhook.optJSONObject("headers");
        if (headers != null) {
            HashMap<String, String> headerMap = new HashMap<String, String>();
            for (String key : headers.keySet()) {
                // Header values are filled as well; a header value that is not a string makes
                // getString throw.
                headerMap.put(key, fill(headers.getString(key), data));
            }
            details.put("headers", headerMap);
        }
        String response = (String) CommonUtil.getInstance().getResponseObject(details);
        logger.log(Level.INFO, "Webhook {0} called: {1}", new Object[]{webhook.opt("name"), response});
    }

    // The text with each $(a.b) replaced by that value of the record (empty when it has none).
    private String fill(String text, JSONObject data) {
        // Null text or null data is returned as it is, with no replacement.
        if (text == null || data == null) {
            return text;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            Object value = data;
            // Walks the path one key at a time: with data {"requester":{"email_id":"x"}},
            // "$(requester.email_id)" gives "x". A step through anything that is not an object
            // yields null.
            for (String part : matcher.group(1).split("\\.")) {
                value = value instanceof JSONObject ? ((JSONObject) value).opt(part) : null;
            }
            // Null and JSON null become an empty string; quoteReplacement keeps any $ or \ in a
            // value literal.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null || JSONObject.NULL.equals(value) ? "" : value.toString()));
        }
        // Copies the text after the last placeholder.
        matcher.appendTail(sb);
        return sb.toString();
    }
}
