/*
 * Runs a workflow notification action for one record: recipient addresses from user IDs,
 * placeholders and organisation roles are appended into the action detail's To and Cc strings, a
 * stored template fills any missing subject or content, ${...} variables are filled from the
 * record, and the message goes out by mail or SMS and is stored as a Notification row. fireAction
 * picks the path: a record with no ID yet, in a pre-DB run inside an API request, is parked as a
 * pending post-DB action, otherwise sendNotification runs at once. sendNotification may instead
 * serialize the detail with toJSON into a one-time job, and fromJSON rebuilds it from that JSON.
 * The NotificationActionDetail is shared mutable state written in turn by the address collectors,
 * loadTemplate and the variable replacement, so their order matters. Subclasses supply placeholder
 * and role lookups, the module name and the link from the stored notification to the record.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles execution of the workflow action "Notification": resolves the recipients (users,
 * placeholders such as the technician, organisation roles, plain addresses), fills the template's
 * ${field} variables from the record, sends the mail or SMS and records it as a notification of
 * the record. The result JSON names the template and the addresses it went to; a failure carries
 * NOTIFICATION_ERROR_CODE (18013 send failure, 18016 record failure, 18020 no address).
 */
public abstract class WorkFlowNotificationActionDispatcher extends ActionDispatcher {

    private static Logger logger = Logger.getLogger(WorkFlowNotificationActionDispatcher.class.getName());

    /**
     * Group 1 is the path without the braces, so "${status.name}" yields "status.name"; a token
     * with other characters, such as "${a-b}", does not match and stays in the text as written.
     */
    private static final Pattern DOLLAR_VARIABLE = Pattern.compile("\\$\\{([A-Za-z0-9_.]+)\\}");

    /**
     * Executor kind handed to JobQueue by addToJobScheduler; subclasses can set another value to
     * route the queued job elsewhere.
     */
    protected JobExecutorEnum jobExecutorEnum = JobExecutorEnum.EXTERNAL_ACTION_JOB;

    /**
     * The same object as actionDetail, typed as the notification detail; both constructors set it.
     */
    protected NotificationActionDetail notificationActionDetail;

    /**
     * Replaces a rule-name variable (e.g. "$BusinessRuleName") in the subject and content with the
     * name of the rule being run.
     */
    public interface DollarReplacementFunction {
        /**
         * Implementations change the detail's subject and content in place; dollarVariable is the
         * literal token to replace, not a pattern.
         */
        void replaceAll(Optional<WorkFlowExecutionIO> workFlowExecutionIO, NotificationActionDetail detail, String dollarVariable);
    }

    /**
     * The whole ongoing operation stack is walked and ruleName is overwritten each time, so the
     * last named RULE entry wins; with no such entry the token is replaced by an empty string,
     * which removes it.
     */
    protected static final DollarReplacementFunction RULE_NAME_DOLLAR_REPLACEMENT_FUNCTION = (io, detail, dollarVariable) -> {
        String ruleName = "";
        if (io.isPresent() && io.get().getWorkFlowOperationInfo().isPresent()) {
            for (WorkFlowOperationInfo.OperationDetail op : io.get().getWorkFlowOperationInfo().get().getOnGoingWorkFlowOperationStack()) {
                if (WorkFlowConfig.ActionType.RULE.name().equals(op.getOperationType()) && op.getOperationName() != null) {
                    ruleName = op.getOperationName();
                }
            }
        }
        // Subject and content are checked separately because a detail may carry only one of them.
        if (detail.subject != null) {
            detail.subject = detail.subject.replace(dollarVariable, ruleName);
        }
        if (detail.content != null) {
            detail.content = detail.content.replace(dollarVariable, ruleName);
        }
    };

    /**
     * One notification action: template or subject/content, mode and recipients.
     */
    public static class NotificationActionDetail extends ActionDetail {

        /**
         * Stored as the notification type of the record; when null, sendMailOrSMS falls back to
         * its notificationContentType argument.
         */
        public String notificationDisplayType = null;
        /**
         * Stays E_MAIL unless setNotificationDetails is given a non-null mode.
         */
        private WorkFlowConfig.NotificationModeType notificationMode = WorkFlowConfig.NotificationModeType.E_MAIL;
        private Long notificationTemplateID = null;
        private String toAddress = null;
        private String ccAddress = null;
        /**
         * Package-private so the rule-name replacement function and
         * replaceDollarVariablesInNotificationString can write the text directly.
         */
        String subject = null;
        String content = null;
        /**
         * Raw lists of user IDs; after fromJSON the entries are Long, String or JSON null, and
         * getAddressForUsers reads each through toString.
         */
        private List toUserList = null;
        private List ccUserList = null;
        /**
         * Handed unchanged to the subclass's getPlaceHoldersAddresses; this class never inspects
         * the entries.
         */
        private List toPlaceHolderList = null;
        private List ccPlaceHolderList = null;
        private List toOrgRolesList = null;
        private List ccOrgRolesList = null;

        public NotificationActionDetail(String baseEntityName, Class actionDispatcherClass) {
            super(baseEntityName, WorkFlowConfig.ActionType.NOTIFICATION, actionDispatcherClass);
        }

        /**
         * Resets the action info and template ID together; a null mode maps to E_MAIL so later
         * mode checks never see null.
         */
        public NotificationActionDetail setNotificationDetails(Long actionID, String actionName, String actionSource, WorkFlowConfig.NotificationModeType mode, Long notificationTemplateID) {
            setActionInfo(actionID, actionName, actionSource);
            this.notificationMode = mode == null ? WorkFlowConfig.NotificationModeType.E_MAIL : mode;
            this.notificationTemplateID = notificationTemplateID;
            return this;
        }

        public NotificationActionDetail setNotificationDisplayType(String notificationDisplayType) {
            this.notificationDisplayType = notificationDisplayType;
            return this;
        }

        public WorkFlowConfig.NotificationModeType getNotificationMode() {
            return notificationMode;
        }

        public Long getNotificationTemplateID() {
            return notificationTemplateID;
        }

        public String getToAddress() {
            return toAddress;
        }

        public NotificationActionDetail setToAddress(String toAddress) {
            this.toAddress = toAddress;
            return this;
        }

        public String getCcAddress() {
            return ccAddress;
        }

        public NotificationActionDetail setCCAddress(String ccAddress) {
            this.ccAddress = ccAddress;
            return this;
        }

        public String getSubject() {
            return subject;
        }

        public NotificationActionDetail setSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public String getContent() {
            return content;
        }

        public NotificationActionDetail setContent(String content) {
            this.content = content;
            return this;
        }

        /**
         * To and Cc lists are set together, so passing null for one side clears that side.
         */
        public NotificationActionDetail setUserList(List toUsers, List ccUsers) {
            this.toUserList = toUsers;
            this.ccUserList = ccUsers;
            return this;
        }

        public NotificationActionDetail setPlaceHolderList(List toPlaceHolders, List ccPlaceHolders) {
            this.toPlaceHolderList = toPlaceHolders;
            this.ccPlaceHolderList = ccPlaceHolders;
            return this;
        }

        public NotificationActionDetail setOrgRolesList(List toOrgRoles, List ccOrgRoles) {
            this.toOrgRolesList = toOrgRoles;
            this.ccOrgRolesList = ccOrgRoles;
            return this;
        }

        public List getToUserList() {
            return toUserList;
        }

        public List getCcUserList() {
            return ccUserList;
        }

        public List getToPlaceHolderList() {
            return toPlaceHolderList;
        }

        public List getCcPlaceHolderList() {
            return ccPlaceHolderList;
        }

        public List getToOrgRolesList() {
            return toOrgRolesList;
        }

        public List getCcOrgRolesList() {
            return ccOrgRolesList;
        }

        /**
         * The action as JSON, to be run later from a job.
         */
        public JSONObject toJSON() {
            // With org.json, putting a null value leaves the key out, so unset fields are absent
            // from the JSON and fromJSON reads them back through isNull and opt defaults.
            JSONObject json = new JSONObject();
            json.put("ACTION_TYPE", getActionType().name());
            json.put("ACTION_ID", getActionID());
            json.put("ACTION_NAME", getActionName());
            json.put("ACTION_SOURCE", getActionSource());
            json.put("DISPATCHER_CLASS", getActionDispatcherClass().getName());
            json.put("NOTIFY_MODE", notificationMode.name());
            json.put("NOTIFICATION_TEMPLATE_ID", notificationTemplateID);
            json.put("NOTIFY_DISPLAY_TYPE", notificationDisplayType);
            json.put("TO_ADDRESS", toAddress);
            json.put("CC_ADDRESS", ccAddress);
            json.put("SUBJECT", subject);
            json.put("CONTENT", content);
            // Lists are wrapped as JSONArray so they survive the round trip; toList turns numeric
            // entries back into Long.
            json.put("TO_USER_LIST", toUserList == null ? null : new JSONArray(toUserList));
            json.put("CC_USER_LIST", ccUserList == null ? null : new JSONArray(ccUserList));
            json.put("TO_PLACEHOLDER_LIST", toPlaceHolderList == null ? null : new JSONArray(toPlaceHolderList));
            json.put("CC_PLACEHOLDER_LIST", ccPlaceHolderList == null ? null : new JSONArray(ccPlaceHolderList));
            json.put("TO_ORGROLES_LIST", toOrgRolesList == null ? null : new JSONArray(toOrgRolesList));
            json.put("CC_ORGROLES_LIST", ccOrgRolesList == null ? null : new JSONArray(ccOrgRolesList));
            return json;
        }

        /**
         * Reverses toJSON; the module argument becomes the base entity name rather than a field of
         * the JSON, and a missing or unknown DISPATCHER_CLASS makes getString or Class.forName
         * throw.
         */
        public static NotificationActionDetail fromJSON(String module, JSONObject json) throws Exception {
            NotificationActionDetail detail = new NotificationActionDetail(module, Class.forName(json.getString("DISPATCHER_CLASS")));
            // isNull is checked first because getLong throws on a missing key, while isNull is
            // true for both a missing key and an explicit JSON null.
            detail.setNotificationDetails(json.isNull("ACTION_ID") ? null : json.getLong("ACTION_ID"), json.optString("ACTION_NAME", null), json.optString("ACTION_SOURCE", null),
                    WorkFlowConfig.NotificationModeType.getValueForString(json.optString("NOTIFY_MODE")), json.isNull("NOTIFICATION_TEMPLATE_ID") ? null : json.getLong("NOTIFICATION_TEMPLATE_ID"));
            detail.notificationDisplayType = json.optString("NOTIFY_DISPLAY_TYPE", null);
            detail.toAddress = json.optString("TO_ADDRESS", null);
            detail.ccAddress = json.optString("CC_ADDRESS", null);
            detail.subject = json.optString("SUBJECT", null);
            detail.content = json.optString("CONTENT", null);
            detail.toUserList = toList(json.optJSONArray("TO_USER_LIST"));
            detail.ccUserList = toList(json.optJSONArray("CC_USER_LIST"));
            detail.toPlaceHolderList = toList(json.optJSONArray("TO_PLACEHOLDER_LIST"));
            detail.ccPlaceHolderList = toList(json.optJSONArray("CC_PLACEHOLDER_LIST"));
            detail.toOrgRolesList = toList(json.optJSONArray("TO_ORGROLES_LIST"));
            detail.ccOrgRolesList = toList(json.optJSONArray("CC_ORGROLES_LIST"));
            return detail;
        }

        /**
         * Numbers are normalized to Long, so an ID stored as Integer 5 comes back as 5L and
         * compares equal to a Long; strings and JSON null are kept as they are; a null array gives
         * null, not an empty list.
         */
        private static List toList(JSONArray arr) {
            if (arr == null) {
                return null;
            }
            List list = new ArrayList();
            for (int i = 0; i < arr.length(); i++) {
                Object value = arr.get(i);
                list.add(value instanceof Number ? ((Number) value).longValue() : value);
            }
            return list;
        }
    }

    /**
     * The detail must be a NotificationActionDetail, otherwise the cast throws ClassCastException.
     */
    public WorkFlowNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        super(workFlowExecutionIO, actionDetail);
        this.notificationActionDetail = (NotificationActionDetail) actionDetail;
    }

    /**
     * For an external action's return operation: {"to": "a@x.com, b@x.com", "cc": ..., "subject":
     * ..., "description"/"content": ..., "mode": "SMS"}.
     */
    public WorkFlowNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject jsonFromExternalScript) throws JSONException {
        // The superclass gets no detail here; the detail is built below and assigned to both
        // fields afterwards.
        super(workFlowExecutionIO, null);
        NotificationActionDetail detail = new NotificationActionDetail(module, getClass());
        // A null script result is read as an empty object, so each opt call below returns its
        // default and the action has no addresses.
        JSONObject input = jsonFromExternalScript == null ? new JSONObject() : jsonFromExternalScript;
        // A template ID is used only when the key is present; otherwise the template ID is null
        // and loadTemplate does nothing.
        detail.setNotificationDetails(null, "return operation", "external_action", WorkFlowConfig.NotificationModeType.getValueForString(input.optString("mode")), input.has("template_id") ? input.optLong("template_id") : null);
        // "to" and "cc" may be a single string or a JSON array; joinAddresses turns either into
        // one comma-joined string.
        detail.setToAddress(joinAddresses(input.opt("to")));
        detail.setCCAddress(joinAddresses(input.opt("cc")));
        detail.setSubject(input.optString("subject", null));
        // "description" takes precedence over "content" when both are sent.
        detail.setContent(input.has("description") ? input.optString("description") : input.optString("content", null));
        this.actionDetail = detail;
        this.notificationActionDetail = detail;
        // Only fills the module when the superclass left baseEntityName null.
        if (baseEntityName == null) {
            baseEntityName = module;
        }
    }

    private static String joinAddresses(Object addresses) {
        if (addresses == null || JSONObject.NULL.equals(addresses)) {
            return null;
        }
        if (addresses instanceof JSONArray) {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) addresses).length(); i++) {
                list.add(((JSONArray) addresses).get(i).toString());
            }
            return String.join(",", list);
        }
        return addresses.toString();
    }

    @Override
    protected void fireAction(EntityDOHolder bindings) throws Exception {
        // A record created in this operation may have no ID yet; it is taken from the new entity
        // object when one exists.
        if (entityID == null && bindings.getNewEntityObject() != null) {
            entityID = bindings.getNewEntityObject().getId();
        }
        // Deferral needs all three: no ID, a pre-DB invocation and an active API request whose
        // transient object can hold the pending action.
        if (entityID == null && workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().invocationType == WorkFlowConfig.WorkFlowInvocationType.PRE_DB && APIContext.getAPIRequest() != null) {
            // the record is not written yet: the notification goes out once it is, with the name of
            // the rule that sent it filled in now, while the rule is known
            loadTemplate(notificationActionDetail);
            // Only business-rule workflows replace the rule-name token; other workflow types keep
            // it in the text.
            if (workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES) {
                RULE_NAME_DOLLAR_REPLACEMENT_FUNCTION.replaceAll(workFlowExecutionIO, notificationActionDetail, "$BusinessRuleName");
            }
            // The detail and the execution IO are stored for the post-DB phase and
            // sendNotification is not called, so actionResult is left untouched here.
            WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).addPendingPostDBAction(notificationActionDetail, workFlowExecutionIO.get());
            return;
        }
        sendNotification(notificationActionDetail);
    }

    /**
     * Resolves the recipients and the text, then sends at once or queues the sending as a job.
     */
    protected void sendNotification(NotificationActionDetail detail) throws Exception {
        // The result JSON is attached to actionResult before any step, because sendMailOrSMS
        // writes its error codes into actionResult.actionResultJSON.
        JSONObject resultJSON = new JSONObject();
        actionResult.actionResultJSON = resultJSON;
        WorkFlowConfig.NotificationModeType mode = detail.getNotificationMode();

        // Each collector appends to the To or Cc string already on the detail, so addresses set
        // directly (or by the external-script constructor) are kept and the resolved ones follow.
        getAddressForUsers(detail.getToUserList(), mode, detail, NotificationAddressType.TO);
        getAddressForUsers(detail.getCcUserList(), mode, detail, NotificationAddressType.CC);
        getPlaceHoldersAddresses(detail.getToPlaceHolderList(), mode, detail, NotificationAddressType.TO);
        getPlaceHoldersAddresses(detail.getCcPlaceHolderList(), mode, detail, NotificationAddressType.CC);
        getAddressesForOrgRoles(detail.getToOrgRolesList(), mode, detail, NotificationAddressType.TO);
        getAddressesForOrgRoles(detail.getCcOrgRolesList(), mode, detail, NotificationAddressType.CC);

        // Run after the collectors; it may replace actionName with the template's name, which the
        // next line reports.
        loadTemplate(detail);
        // The template or action name when known, otherwise the subject as it is before variable
        // replacement.
        resultJSON.put("notification_template", detail.getActionName() != null ? detail.getActionName() : detail.getSubject());

        // Duplicates and blanks are dropped and first-seen order kept, e.g. "a@x, b@x,a@x,"
        // becomes "a@x,b@x".
        String toAddress = removeDuplicates(detail.getToAddress());
        String ccAddress = removeDuplicates(detail.getCcAddress());
        // With only Cc addresses, the Cc list is promoted to To and Cc cleared, so the message
        // always has a To recipient; with neither, the action fails with the no-address code and
        // nothing is sent.
        if (toAddress == null || toAddress.isEmpty()) {
            if (ccAddress == null || ccAddress.isEmpty()) {
                resultJSON.put("NOTIFICATION_ERROR_CODE", 18020);
                actionResult.isActionFailed = true;
                actionResult.actionResultMessage = "No address to notify";
                return;
            }
            toAddress = ccAddress;
            ccAddress = null;
        }
        // Variables are filled before the scheduling check, so a queued job carries the finished
        // subject and content.
        replaceDollarVariablesInNotificationString(detail);

        // Queued only when the detail asks for scheduling, the IO does not force running all jobs
        // in the same thread, and the scheduler is running; in any other case the message is sent
        // inline.
        if (detail.isExecuteInSchedule() && !(workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().executeAllJobsInSameThread) && JobScheduler.isJobSchedulerRunning()) {
            // The cleaned addresses are written back so the serialized detail carries the final To
            // and Cc.
            detail.setToAddress(toAddress).setCCAddress(ccAddress);
            JSONObject jobJSON = new JSONObject();
            jobJSON.put("EXECUTE_USING_ACTION_DISPATCHER", true);
            jobJSON.put("EXECUTOR_MODULE", baseEntityName);
            jobJSON.put("ENTITY_ID", entityID);
            jobJSON.put("WORKFLOW_TYPE", workFlowType == null ? null : workFlowType.name());
            jobJSON.put("ACTION_DETAIL", detail.toJSON());
            addToJobScheduler(new JobInput(jobJSON), new JobInputObjectStore());
            // Nothing was sent yet, so the template name is removed and the action is not marked
            // failed.
            resultJSON.remove("notification_template");
            return;
        }

        // HTML content type only when HTML notifications are enabled; otherwise null is passed.
        String contentType = HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification() ? "text/html" : null;
        // No attachments are sent from this path; the display type is passed both on the detail
        // and as the fallback argument.
        boolean sent = sendMailOrSMS(entityID, detail, toAddress, ccAddress, new ArrayList<>(), new ArrayList<>(), contentType, detail.notificationDisplayType, mode);
        if (sent) {
            resultJSON.put("NOTIFICATION_SENT_TO", toAddress);
            if (ccAddress != null) {
                resultJSON.put("NOTIFICATION_SENT_CC", ccAddress);
            }
        } else {
            // The error code and message were already set by sendMailOrSMS.
            actionResult.isActionFailed = true;
        }
    }

    /**
     * Subject and content from the notification template (NotificationContent) when the action
     * does not carry its own; the action takes the template's name, which its history names.
     */
    private void loadTemplate(NotificationActionDetail detail) throws Exception {
        // Skipped when the action carries both subject and content or has no template; otherwise
        // the template fills only the missing parts.
        if ((detail.getSubject() != null && detail.getContent() != null) || detail.getNotificationTemplateID() == null) {
            return;
        }
        // Reads the NotificationContent rows whose ID matches the action's template ID.
        DataObject templateDO = DataAccessUtil.getInstance().get("NotificationContent", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), detail.getNotificationTemplateID(), 0));
        // With no matching row the detail is left as it is, and sendMailOrSMS later sends empty
        // strings for missing text.
        if (templateDO != null && templateDO.containsTable("NotificationContent")) {
            Row row = templateDO.getFirstRow("NotificationContent");
            if (detail.getSubject() == null) {
                detail.setSubject((String) row.get("SUBJECT"));
            }
            if (detail.getContent() == null) {
                detail.setContent((String) row.get("CONTENT"));
            }
            // The template's name overwrites any action name already on the detail.
            if (row.hasColumn("NAME")) {
                detail.actionName = (String) row.get("NAME");
            }
        }
    }

    /**
     * Splits on commas, trims each part and keeps the first of each exact match; the match is
     * case-sensitive, so "A@x" and "a@x" both stay, and an input of only blanks gives "".
     */
    private static String removeDuplicates(String addresses) {
        if (addresses == null) {
            return null;
        }
        Set<String> unique = new LinkedHashSet<>();
        for (String address : addresses.split(",")) {
            if (!address.trim().isEmpty()) {
                unique.add(address.trim());
            }
        }
        return String.join(",", unique);
    }

    /**
     * Sends the mail (or SMS) and records it as a notification of the record.
     */
    protected boolean sendMailOrSMS(Long entityID, NotificationActionDetail notificationActionDetail, String toAddress, String ccAddress, List<String> fileAttachmentPathList, List<Long> fileAttachmentSizeList, String contentType, String notificationContentType, WorkFlowConfig.NotificationModeType notificationMode) throws ServiceDeskException, Exception {
        // Missing subject or content is sent as an empty string rather than null.
        String subject = notificationActionDetail.getSubject() == null ? "" : notificationActionDetail.getSubject();
        String content = notificationActionDetail.getContent() == null ? "" : notificationActionDetail.getContent();
        String messageID;
        try {
            // SMS goes through the module name, record ID and sender; the mail path uses neither
            // the record ID nor the module.
            if (notificationMode == WorkFlowConfig.NotificationModeType.SMS) {
                messageID = NotificationFactory.getInstance().sendSMSNotification(getNotificationModuleName(), entityID, toAddress, subject, content, getSenderID());
            } else {
                // A null attachment list becomes an empty array.
                String[] attachments = fileAttachmentPathList == null ? new String[0] : fileAttachmentPathList.toArray(new String[0]);
                messageID = NotificationFactory.getInstance().sendMailNotification(toAddress, subject, content, ccAddress, contentType, attachments, (String) null);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Workflow notification could not be sent", e);
            actionResult.actionResultJSON.put("NOTIFICATION_ERROR_CODE", 18013);
            actionResult.actionResultMessage = e.getMessage();
            return false;
        }
        // The message is already out at this point, so a failure here still returns false and the
        // caller marks the action failed.
        try {
            // the module sets the display type (e.g. REQTECH) on the detail before it gets here
            String displayType = notificationActionDetail.notificationDisplayType != null ? notificationActionDetail.notificationDisplayType : notificationContentType;
            Long notificationID = addNotificationRecord(toAddress, ccAddress, subject, content, messageID, displayType);
            // The record link is written only when a record ID exists; the Notification row is
            // stored either way.
            if (entityID != null) {
                populateNotificationIDToEntityTable(entityID, notificationActionDetail, notificationID, displayType);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Workflow notification sent but not recorded", e);
            actionResult.actionResultJSON.put("NOTIFICATION_ERROR_CODE", 18016);
            return false;
        }
        return true;
    }

    /**
     * The user who invoked the workflow is the sender; otherwise the system user, and a failing
     * lookup gives null instead of an exception.
     */
    private Long getSenderID() {
        if (workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().workFlowInvokerUserID != null) {
            return workFlowExecutionIO.get().workFlowInvokerUserID;
        }
        try {
            return ServiceDeskUtil.getInstance().getSystemUser();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds one DataObject with the notification row, its description row, a To recipient row and
     * an optional Cc row, then adds them in one call; the child rows copy NOTIFICATIONID from the
     * notification row before the add, and the ID returned is read from the DataObject that add
     * returns.
     */
    private Long addNotificationRecord(String toAddress, String ccAddress, String subject, String content, String messageID, String notificationType) throws Exception {
        DataObject notifyDO = DataAccessUtil.getInstance().constructDataObject();
        Row notifyRow = new Row("Notification");
        notifyRow.set("NOTIFICATIONTITLE", subject);
        // getSenderID is evaluated again here, independently of the call made for SMS sending.
        notifyRow.set("SENDERID", getSenderID());
        notifyRow.set("NOTIFICATIONTYPE", notificationType);
        notifyRow.set("MESSAGEID", messageID);
        // Stored as epoch milliseconds at the moment of recording, not of sending.
        notifyRow.set("NOTIFICATIONDATE", System.currentTimeMillis());
        notifyDO.addRow(notifyRow);
        Row descRow = new Row("NotificationToDesc");
        descRow.set("NOTIFICATIONID", notifyRow.get("NOTIFICATIONID"));
        descRow.set("DESCRIPTION", content);
        notifyDO.addRow(descRow);
        Row toRow = new Row("Notification_Recipients");
        toRow.set("NOTIFICATIONID", notifyRow.get("NOTIFICATIONID"));
        // The whole comma-joined To string goes into a single recipient row, not one row per
        // address.
        toRow.set("RECIPIENT_EMAIL", toAddress);
        toRow.set("TO_CC_BCC", "TO");
        notifyDO.addRow(toRow);
        // The Cc row is skipped when Cc is blank or identical to To.
        if (ccAddress != null && !ccAddress.isEmpty() && !ccAddress.equals(toAddress)) {
            Row ccRow = new Row("Notification_Recipients");
            ccRow.set("NOTIFICATIONID", notifyRow.get("NOTIFICATIONID"));
            ccRow.set("RECIPIENT_EMAIL", ccAddress);
            ccRow.set("TO_CC_BCC", "CC");
            notifyDO.addRow(ccRow);
        }
        notifyDO = DataAccessUtil.getInstance().add(notifyDO);
        return (Long) notifyDO.getFirstValue("Notification", "NOTIFICATIONID");
    }

    /**
     * Links the stored notification to the record; called only when entityID is non-null.
     */
    protected abstract void populateNotificationIDToEntityTable(Long entityID, NotificationActionDetail notificationJson, Long notificationID, String notificationContentType) throws Exception;

    /**
     * Expected to resolve placeholders to addresses and append them to the detail's To or Cc
     * string, for example through appendUserAddress.
     */
    public abstract void getPlaceHoldersAddresses(List placeHolders, WorkFlowConfig.NotificationModeType mode, NotificationActionDetail notificationDetails, NotificationAddressType addressType) throws Exception;

    public abstract void getAddressesForOrgRoles(List orgRoleIds, WorkFlowConfig.NotificationModeType mode, NotificationActionDetail notificationDetails, NotificationAddressType addressType) throws Exception;

    /**
     * Module name passed to SMS sending.
     */
    protected abstract String getNotificationModuleName();

    /**
     * Adds the user's address for the mode (the mail address, or for SMS the user's SMS mail
     * address, which goes out through the mail gateway) to the To or Cc list.
     */
    protected void appendUserAddress(Long userId, WorkFlowConfig.NotificationModeType mode, NotificationActionDetail notificationDetails, NotificationAddressType addressType) throws Exception {
        // A null user, or a user with no address for the mode, is skipped without error.
        if (userId == null) {
            return;
        }
        String userAddress = NotificationFactory.getInstance().getNotifyToAddress(userId, mode == WorkFlowConfig.NotificationModeType.SMS ? "SMS" : "E-Mail");
        if (userAddress == null || userAddress.trim().isEmpty()) {
            return;
        }
        switch (addressType) {
            case TO:
                notificationDetails.setToAddress(append(notificationDetails.getToAddress(), userAddress));
                break;
            case CC:
                notificationDetails.setCCAddress(append(notificationDetails.getCcAddress(), userAddress));
                break;
        }
    }

    /**
     * A null or empty list becomes the address alone; "a" plus "b" gives "a,b".
     */
    private static String append(String addresses, String address) {
        return addresses == null || addresses.isEmpty() ? address : addresses + "," + address;
    }

    /**
     * Entries may be Long, String or JSON null; null entries are skipped, each other one is read
     * by toString and Long.valueOf, so "12" gives 12 and a non-numeric string throws
     * NumberFormatException.
     */
    protected void getAddressForUsers(List userIds, WorkFlowConfig.NotificationModeType mode, NotificationActionDetail notificationDetails, NotificationAddressType addressType) throws Exception {
        if (userIds == null) {
            return;
        }
        for (Object userId : userIds) {
            if (userId != null && !JSONObject.NULL.equals(userId)) {
                appendUserAddress(Long.valueOf(userId.toString()), mode, notificationDetails, addressType);
            }
        }
    }

    /**
     * Fills ${field.path} variables from the record (e.g. ${subject}, ${status.name}, ${id});
     * ${updated_fields} lists the fields the operation changed.
     */
    public void replaceDollarVariablesInNotificationString(NotificationActionDetail notificationActionDetail) throws Exception {
        // The subject is always formatted as plain text; only the content follows the HTML
        // setting.
        notificationActionDetail.subject = replaceVariables(notificationActionDetail.subject, notificationActionDetail, false);
        notificationActionDetail.content = replaceVariables(notificationActionDetail.content, notificationActionDetail, HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification());
    }

    private String replaceVariables(String text, NotificationActionDetail detail, boolean isHTMLEnabled) throws Exception {
        // Without a record holder the text is returned with its tokens still in place.
        if (text == null || entityDOHolder == null) {
            return text;
        }
        Entity entity = entityDOHolder.getEntity();
        // The resource bundle is built for the sender ID; it translates labels in updated-field
        // lists.
        SDResourceBundle bnd = new SDResourceBundle(getSenderID());
        Matcher m = DOLLAR_VARIABLE.matcher(text);
        // StringBuffer because Matcher.appendReplacement takes one in this form.
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String variable = m.group(1);
            String replacement;
            // The special token lists changed fields instead of reading a single value.
            if ("updated_fields".equals(variable)) {
                replacement = getUpdatedProperties(entity, detail, bnd, isHTMLEnabled);
            } else {
                BaseType value = entityDOHolder.getValue(new Variable(variable));
                // The field comes from the value when it carries one, otherwise it is resolved
                // from the variable path; it decides date formatting below.
                Field field = value.getField() != null ? value.getField() : APIFrameworkUtil.getFieldForXPath(entity, variable);
                replacement = getTransformedValueForMail(entity, field, value.getValue(), bnd, isHTMLEnabled);
            }
            // quoteReplacement makes '$' and '\' in values literal; without it a value like "$5"
            // would be read as a group reference and throw.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Needs both old and new objects and returns "" otherwise; only keys of the new object are
     * checked, and values with equal string forms count as unchanged, so 5 and "5" are not listed.
     */
    private String getUpdatedProperties(Entity entity, NotificationActionDetail detail, SDResourceBundle bnd, boolean isHTMLEnabled) throws Exception {
        EntityBeanObject oldBean = entityDOHolder.getOldEntityObject();
        EntityBeanObject newBean = entityDOHolder.getNewEntityObject();
        StringBuilder updatedProperties = new StringBuilder();
        if (oldBean == null || newBean == null) {
            return "";
        }
        for (String key : newBean.keySet()) {
            Object oldValue = oldBean.opt(key);
            Object newValue = newBean.opt(key);
            if (String.valueOf(oldValue).equals(String.valueOf(newValue))) {
                continue;
            }
            FieldDiff fieldDiff = new FieldDiff(key, oldValue, newValue);
            // Both filter hooks also receive the builder, so a subclass can append its own text
            // for a field it rejects.
            if (!isFieldValidToUpdatedProperties(entity, workFlowExecutionIO, detail, updatedProperties, fieldDiff, bnd, isHTMLEnabled)) {
                continue;
            }
            // A key with no field still passes, using the raw key as label and no field
            // formatting.
            Field field = APIFrameworkUtil.getFieldForXPath(entity, key);
            if (field != null && !validateUpdatedField(entity, workFlowExecutionIO, detail, updatedProperties, fieldDiff, field, bnd, isHTMLEnabled)) {
                continue;
            }
            // Label is the field's display value, or the key; it is then looked up in the bundle,
            // and a failed lookup keeps the label as it was.
            String label = field != null && field.getDisplayValue() != null ? field.getDisplayValue() : key;
            try {
                label = bnd.getString(label);
            } catch (Exception e) {
                // the display key has no text in the bundle: shown as it is
            }
            // Separator only between entries, "<br>" in HTML mode and a newline otherwise.
            if (updatedProperties.length() > 0) {
                updatedProperties.append(isHTMLEnabled ? "<br>" : "\n");
            }
            // Each entry reads like "Status : Open -> Closed", with "-" for an empty side.
            updatedProperties.append(label).append(" : ").append(getTransformedValueForMail(entity, field, oldValue, bnd, isHTMLEnabled))
                    .append(" -> ").append(getTransformedValueForMail(entity, field, newValue, bnd, isHTMLEnabled));
        }
        return updatedProperties.toString();
    }

    /**
     * Default filter: keys with no field are kept and internal fields are left out.
     */
    protected boolean isFieldValidToUpdatedProperties(Entity entity, Optional<WorkFlowExecutionIO> workFlowExecutionIOOptional, NotificationActionDetail notificationDetail, StringBuilder updatedProperties, FieldDiff fieldDiff, SDResourceBundle bnd, boolean isHTMLEnabled) {
        Field field = APIFrameworkUtil.getFieldForXPath(entity, fieldDiff.getFieldOrColName());
        return field == null || !field.isInternal();
    }

    /**
     * Default hook accepts every field.
     */
    protected boolean validateUpdatedField(Entity entity, Optional<WorkFlowExecutionIO> workFlowExecutionIOOptional, NotificationActionDetail notificationDetail, StringBuilder updatedProperties, FieldDiff fieldDiff, Field field, SDResourceBundle bnd, boolean isHTMLEnabled) throws Exception {
        return true;
    }

    /**
     * The value as text for a mail: a reference's name, a date formatted, a list joined, "-" for
     * no value.
     */
    protected String getTransformedValueForMail(Entity entity, Field field, Object value, SDResourceBundle bnd, boolean isHTMLEnabled) {
        // Null, JSON null and an empty string all show as "-".
        if (value == null || JSONObject.NULL.equals(value) || "".equals(value.toString())) {
            return "-";
        }
        // Array elements are formatted one by one and joined, e.g. [{"name":"A"},null] gives "A,
        // -".
        if (value instanceof JSONArray) {
            List<String> parts = new ArrayList<>();
            JSONArray arr = (JSONArray) value;
            for (int i = 0; i < arr.length(); i++) {
                parts.add(getTransformedValueForMail(entity, field, arr.opt(i), bnd, isHTMLEnabled));
            }
            return String.join(", ", parts);
        }
        // Precedence is display_value, then name, then value, whose inner value continues through
        // the date check below, then content, else the raw JSON text.
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            if (obj.has("display_value") && !obj.isNull("display_value")) {
                return obj.get("display_value").toString();
            }
            if (obj.has("name") && !obj.isNull("name")) {
                return obj.get("name").toString();
            }
            if (obj.has("value") && !obj.isNull("value")) {
                value = obj.get("value");
            } else if (obj.has("content") && !obj.isNull("content")) {
                return obj.get("content").toString();
            } else {
                return obj.toString();
            }
        }
        // Only an all-digit value (optionally negative) of a DATE or DATETIME field is read as
        // epoch milliseconds; zero or a negative value shows as "-".
        if (field != null && (field.getFieldType() == FieldType.DATE || field.getFieldType() == FieldType.DATETIME) && value.toString().matches("-?\\d+")) {
            long millis = Long.parseLong(value.toString());
            if (millis <= 0) {
                return "-";
            }
            String pattern = field.getFieldType() == FieldType.DATE ? "MMM d, yyyy" : "MMM d, yyyy hh:mm a";
            // Formatted in the JVM's default time zone and locale.
            return new SimpleDateFormat(pattern).format(new Date(millis));
        }
        return value.toString();
    }

    /**
     * Protected so subclasses can change how the one-time job is queued.
     */
    protected void addToJobScheduler(JobInput jobInput, JobInputObjectStore jobInputObjectStore) throws Exception {
        JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, jobExecutorEnum);
    }

    /**
     * Directories under which inline images of a notification may be read.
     */
    protected List<String> getAllowedInlineImagesDirNames() {
        // A new mutable list each call, so a subclass can add directory names to it.
        return new ArrayList<>(Arrays.asList("inlineimages", "NotificationTemplates"));
    }
}
