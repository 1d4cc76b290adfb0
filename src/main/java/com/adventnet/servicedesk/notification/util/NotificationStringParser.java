/*
 * Fills notification templates by replacing $Name placeholders with values taken from a request's
 * DataObject, and reads those templates, their subjects and the on/off switches from stored
 * configuration. getValues gathers the values, fill swaps each placeholder through the PLACEHOLDER
 * pattern, and the getNotificationString overloads join the two, one also taking updated
 * properties from JSON and stripping tags for subjects. The one shared instance is created lazily,
 * and NOTIFICATION_URLS is a static set that callers add to. notifyRequesterAccountAutoAssociation
 * builds its own values and sends the result through NotificationFactory.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.persistence.DataObject;
import java.util.HashMap;
import java.util.HashSet;
import org.json.JSONObject;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import java.util.logging.Logger;

public class NotificationStringParser {

    private static Logger logger = Logger.getLogger(NotificationStringParser.class.getName());


    private static NotificationStringParser instance = null;

    /**
     * Synchronized, so threads calling at the same time still get one shared instance.
     */
    public static synchronized NotificationStringParser getInstance() {
        if (instance == null) {
            instance = new NotificationStringParser();
        }
        return instance;
    }

    // The placeholders that stand for links, which are filled in as they are.
    private static final HashSet NOTIFICATION_URLS = new HashSet();

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_]*)");

    /**
     * Locks the set because HashSet is not thread-safe; URLs already present are not added twice.
     */
    public static void addNotificationURLs(HashSet urls) {
        synchronized (NOTIFICATION_URLS) {
            NOTIFICATION_URLS.addAll(urls);
        }
    }

    /**
     * Reads the matching NotificationContent rows and returns the first, or null when none match;
     * the four getters below differ only in looking up by NAME or by NOTIFICATIONCONTENTID and in
     * reading SUBJECT or CONTENT.
     */
    private Row template(Criteria criteria) throws Exception {
        return DataAccess.get("NotificationContent", criteria).getFirstRow("NotificationContent");
    }

    public String getSubjectConfiguration(String name) throws Exception {
        Row row = template(new Criteria(Column.getColumn("NotificationContent", "NAME"), name, QueryConstants.EQUAL));
        return row == null ? null : (String) row.get("SUBJECT");
    }

    public String getSubjectConfiguration(Long templateId) throws Exception {
        Row row = template(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), templateId, QueryConstants.EQUAL));
        return row == null ? null : (String) row.get("SUBJECT");
    }

    public String getContentConfiguration(String name) throws Exception {
        Row row = template(new Criteria(Column.getColumn("NotificationContent", "NAME"), name, QueryConstants.EQUAL));
        return row == null ? null : (String) row.get("CONTENT");
    }

    public String getContentConfiguration(Long templateId) throws Exception {
        Row row = template(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), templateId, QueryConstants.EQUAL));
        return row == null ? null : (String) row.get("CONTENT");
    }

    // The group mails' switches (EMail_Tech_On_ReqAddToQ and its kin) are the "EMailNotification"
    // settings that the notification rules page saves: "true" sends.
    public boolean isNotificationEnabled(String name) throws Exception {
        return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("EMailNotification", name);
    }

    /**
     * Null when the data object, the table, its first row or the column is missing, so callers
     * never have to check each step.
     */
    private static Object first(DataObject dataObject, String table, String column) throws Exception {
        if (dataObject == null || !dataObject.containsTable(table)) {
            return null;
        }
        Row row = dataObject.getFirstRow(table);
        return row == null || !row.hasColumn(column) ? null : row.get(column);
    }

    /**
     * The WorkOrderStates table is read before WorkOrder, so a state id there wins; any value that
     * is not a Long counts as missing.
     */
    private static Long id(DataObject dataObject, String column) throws Exception {
        Object value = first(dataObject, "WorkOrderStates", column);
        if (value == null) {
            value = first(dataObject, "WorkOrder", column);
        }
        return value instanceof Long ? (Long) value : null;
    }

    // The values of the request's placeholders ($RequestId, $Title, $Status ...), with every
    // column of the data object's first rows as $COLUMNNAME.
    private Map getValues(DataObject dataObject) throws Exception {
        LinkedHashMap values = new LinkedHashMap();
        if (dataObject == null) {
            return values;
        }
        // Collects every non-null column of each table's first row under its column name; when two
        // tables share a column, the table met first keeps it.
        for (Object table : dataObject.getTableNames()) {
            Row row = dataObject.getFirstRow((String) table);
            if (row == null) {
                continue;
            }
            for (Object column : row.getColumns()) {
                if (row.get((String) column) != null && !values.containsKey(column)) {
                    values.put(column, row.get((String) column));
                }
            }
        }
        // The named keys below are put after the columns, so they replace any column entry with
        // the same name.
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Object woId = first(dataObject, "WorkOrder", "WORKORDERID");
        values.put("RequestId", woId);
        values.put("WorkOrderID", woId);
        values.put("RequestID", woId);
        values.put("Title", first(dataObject, "WorkOrder", "TITLE"));
        values.put("Subject", first(dataObject, "WorkOrder", "TITLE"));
        // Looks for the description in ConversationDescription, then NotificationToDesc, then
        // WorkOrderToDescription, then WorkOrder, and keeps the first one found.
        Object description = first(dataObject, "ConversationDescription", "DESCRIPTION");
        description = description != null ? description : first(dataObject, "NotificationToDesc", "DESCRIPTION");
        description = description != null ? description : first(dataObject, "WorkOrderToDescription", "FULLDESCRIPTION");
        values.put("Description", description != null ? description : first(dataObject, "WorkOrder", "DESCRIPTION"));
        values.put("Status", SDUtil.getStatusName(id(dataObject, "STATUSID"), ""));
        values.put("Priority", SDUtil.getPriorityName(id(dataObject, "PRIORITYID"), ""));
        values.put("Category", SDUtil.getCategoryName(id(dataObject, "CATEGORYID"), ""));
        values.put("SubCategory", SDUtil.getSubCategoryName(id(dataObject, "SUBCATEGORYID"), ""));
        values.put("Item", SDUtil.getItemName(id(dataObject, "ITEMID"), ""));
        values.put("Urgency", SDUtil.getUrgencyName(id(dataObject, "URGENCYID"), ""));
        values.put("Impact", SDUtil.getImpactName(id(dataObject, "IMPACTID"), ""));
        values.put("Level", SDUtil.getLevelName(id(dataObject, "LEVELID"), ""));
        values.put("Mode", SDUtil.getModeName(id(dataObject, "MODEID"), ""));
        values.put("Site", SDUtil.getSiteName(id(dataObject, "SITEID"), ""));
        values.put("Technician", SDUtil.getUserName(id(dataObject, "OWNERID"), ""));
        values.put("RequesterName", SDUtil.getUserName(id(dataObject, "REQUESTERID"), ""));
        values.put("Requester", values.get("RequesterName"));
        // Reads the email address only when there is a requester id; otherwise the value is an
        // empty string.
        values.put("RequesterEmail", id(dataObject, "REQUESTERID") == null ? "" : sdUtil.getUserEMailID(id(dataObject, "REQUESTERID")));
        values.put("CreatedBy", SDUtil.getUserName(id(dataObject, "CREATEDBYID"), ""));
        Object queueName = first(dataObject, "QueueDefinition", "QUEUENAME");
        values.put("Group", queueName == null ? "" : queueName);
        // Dates are formatted for the current user, so the same request can read differently
        // depending on who triggers the mail.
        Long userId = sdUtil.getUserId();
        values.put("CreatedDate", ServiceDeskUtil.getTimeAsString(userId, (Long) first(dataObject, "WorkOrder", "CREATEDTIME"), ""));
        values.put("CreatedTime", values.get("CreatedDate"));
        values.put("DueByDate", ServiceDeskUtil.getTimeAsString(userId, (Long) first(dataObject, "WorkOrder", "DUEBYTIME"), ""));
        values.put("ResolvedDate", ServiceDeskUtil.getTimeAsString(userId, (Long) first(dataObject, "WorkOrder", "RESOLVEDTIME"), ""));
        return values;
    }

    // The template with the request's placeholders filled in; placeholders with no value stay.
    private String fill(String template, Map values) {
        if (template == null) {
            return null;
        }
        // The pattern takes a letter or underscore followed by letters, digits or underscores, so
        // "$Title." stops before the dot and "$5" is not a placeholder.
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            // The name is first tried as written and then upper-cased to reach column keys; for
            // example, "$statusid" finds the STATUSID column value, while "$Status" finds the
            // status name.
            Object value = values.containsKey(name) ? values.get(name) : values.get(name.toUpperCase());
            // quoteReplacement keeps a "$" or "\" inside a value from being read as a group
            // reference; with no value the match itself is written back, so "Hi $Foo" stays
            // unchanged.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group(0) : value.toString()));
        }
        // Copies the text after the last placeholder; without it the end of the template would be
        // lost.
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * For example, "Request $RequestId: $Title" with WORKORDERID 42 and TITLE "Printer down"
     * becomes "Request 42: Printer down".
     */
    public String getNotificationString(DataObject dataObject, String template) throws Exception {
        return fill(template, getValues(dataObject));
    }

    // A conversation's text is filled in as the request's is, with its tags.
    public String getNotificationString(DataObject dataObject, String template, boolean isConversation) throws Exception {
        return getNotificationString(dataObject, template);
    }

    // The request's properties updated by the operation are filled in too ($UpdatedFields ...).
    public String getNotificationString(DataObject dataObject, String template, boolean forSubject, Object unused1, Object unused2, JSONObject updatedProperties) throws Exception {
        // Updated properties are put after the request's values, so a key such as "Status" from
        // the JSON replaces the looked-up status name.
        Map values = getValues(dataObject);
        if (updatedProperties != null) {
            for (Iterator keys = updatedProperties.keys(); keys.hasNext();) {
                String key = (String) keys.next();
                values.put(key, updatedProperties.opt(key));
            }
        }
        String text = fill(template, values);
        // Tags are stripped after filling, so tags inside values go too; for example, "<b>New</b>
        // $Title" becomes "New Printer down".
        return forSubject && text != null ? text.replaceAll("<[^>]*>", "") : text;
    }

    public String getNotificationString(DataObject dataObject, String template, boolean forSubject, Object unused, String notifyTo) throws Exception {
        // Only logs the recipient at FINE level, then fills the template through the
        // three-argument overload.
        logger.log(Level.FINE, "Notification for {0}", notifyTo);
        return getNotificationString(dataObject, template, forSubject);
    }

    // The rejection notice with the user's details ($name ...) filled in.
    public String getRejectNotificationString(String template, HashMap userInfo) {
        // A null map is swapped for an empty one, so every placeholder is left as written.
        return fill(template, userInfo == null ? new HashMap() : userInfo);
    }

    // A requester added from a mail was associated with an account (details: name, email_id and
    // account / subaccount {"id"}): they are told so by mail, with the text of the notification
    // "RequesterAccountAutoAssociation" when one is configured ($RequesterName, $AccountName).
    public void notifyRequesterAccountAutoAssociation(JSONObject details) throws Exception {
        // A missing or blank address ends the call without sending anything.
        String email = details.optString("email_id", null);
        if (email == null || email.trim().length() == 0) {
            return;
        }
        // An "account" object is used before a "subaccount" one.
        JSONObject account = details.optJSONObject("account");
        if (account == null) {
            account = details.optJSONObject("subaccount");
        }
        String accountName = null;
        if (account != null && account.has("id")) {
            try {
                // A failed lookup is only logged; the mail still goes out without the account
                // name.
                accountName = MSPFactory.getAccountUtil().getAccountName(Long.valueOf(account.optLong("id")));
            } catch (Exception e) {
                logger.log(Level.FINE, "Account name not read", e);
            }
        }
        // Without a "name" entry, the email address is used for the greeting.
        String name = details.optString("name", email);
        HashMap values = new HashMap();
        values.put("RequesterName", name);
        values.put("AccountName", accountName == null ? "" : accountName);
        // The first element is used as the subject and the second as the content; either one falls
        // back to the built-in text below when it is null.
        String[] text = NotificationFactory.getInstance().getNotificationContent("RequesterAccountAutoAssociation", values);
        // For example, an account named Sales gives "Your account has been associated with Sales",
        // and no name gives the sentence without the "with" part.
        String subject = text[0] != null ? text[0] : "Your account has been associated" + (accountName == null ? "" : " with " + accountName);
        String content = text[1] != null ? text[1] : "Dear " + name + ",\n\nYour user account has been associated"
                + (accountName == null ? "" : " with the account " + accountName) + ". You can now raise and follow requests of this account.\n";
        NotificationFactory.getInstance().sendMailNotification(email, subject, content, null);
    }
}
