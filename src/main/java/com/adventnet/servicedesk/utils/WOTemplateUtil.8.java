package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WOTemplateUtil {

    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

    /*
     * Accepts either a template ID or a template name.
     */
    public boolean isCatalogTemplate(Object templateNameOrID) throws Exception {
        if (templateNameOrID == null || "".equals(templateNameOrID.toString())) {
            throw new Exception("Invalid template ID or Name - " + templateNameOrID);
        }

        Boolean isCatalogTemplate = null;
        String templateName = null;
        Long templateID = null;

        Criteria templateCrit = null;
        try {
            // Any text that Long.parseLong accepts is looked up as a TEMPLATEID. Only non-numeric
            // text falls back to a TEMPLATENAME match, so a template whose name is all digits is
            // searched by ID.
            templateID = new Long(Long.parseLong(templateNameOrID.toString()));
            templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateID, 0);
        } catch (NumberFormatException nfe) {
            templateName = templateNameOrID.toString();
            templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), templateName, 0);
        }

        DataObject stdo = this.getRequestTemplateListDO();
        if (stdo.containsTable("RequestTemplate_List")) {
            Row r = stdo.getRow("RequestTemplate_List", templateCrit);

            Long serviceID = (Long) r.get("PARENT_SERVICE");
            String serviceName = (String) r.get("TEMPLATENAME");
            isCatalogTemplate = (Boolean) r.get("IS_CATALOG_TEMPLATE");
            // A catalog template must have a parent service. templateID is null in this message
            // when the lookup was by name.
            if (isCatalogTemplate == true && serviceID == null) {
                throw new Exception("No Parent service for this template  " + serviceName + ":" + templateID);
            }
        } else {
            throw new Exception("No Template Entry found for this ID/Name: " + templateNameOrID);
        }

        return isCatalogTemplate;
    }

    public boolean isFieldPresent(final List<FieldDetail> fieldList, String fieldToCheck) {
        final FieldDetail fd = getFieldDetailObject(fieldList, fieldToCheck);
        return (fd != null);
    }

    /**
     * Returns -1 when the field is absent.
     */
    public int getFieldPosition(final List<FieldDetail> fieldList, String fieldToCheck) {
        final FieldDetail fd = getFieldDetailObject(fieldList, fieldToCheck);
        if(fd != null) return fd.getPosition();
        else return -1;
    }

    /**
     * Returns null both when the field is absent and when its value is null.
     */
    public String getFieldValue(final List<FieldDetail> fieldList, String fieldName) {
        FieldDetail fd = getFieldDetailObject(fieldList, fieldName);
        if (fd != null) {
            if (fd.getValue() != null) {
                return fd.getValue().toString();
            }
        }
        return null;
    }

    /**
     * Linear scan where the first field whose name matches wins. fieldToCheck must not be null.
     * Returns null when no field matches.
     */
    protected FieldDetail getFieldDetailObject(final List<FieldDetail> fieldList, String fieldToCheck) {
        Iterator<FieldDetail> fIter = fieldList.iterator();
        while (fIter.hasNext()) {
            FieldDetail fd = fIter.next();
            if (fieldToCheck.equals(fd.getName())) {
                return fd;
            }
        }
        return null;
    }

    protected ArrayList getCreateOnlyFields(Long templateId, DataObject woDO) {
        return null;
    }

    protected ArrayList removeFields(ArrayList fields, ArrayList fieldsToRemove) {
        // Iteration runs over the original list while removals go to a shallow copy, so the loop
        // never modifies the list it is walking. The caller's list is left as it was.
        // fieldsToRemove holds field names, not FieldDetail objects.
        ArrayList posFields = (ArrayList) fields.clone();
        Iterator fdIter = fields.iterator();
        while (fdIter.hasNext()) {
            FieldDetail fd = (FieldDetail) fdIter.next();
            String fieldName = fd.getName();
            if (fieldsToRemove.contains(fieldName)) {
                posFields.remove(fd);
            }
        }
        return posFields;
    }

    /**
     * Only SITEID, TECHNICIANID and GROUPID receive allowed values. Any other field, and a null
     * fd, is left unchanged.
     */
    private void addSGTAllowedValuesForFeildDetails(FieldDetail fd) throws Exception {
        if (fd == null) {
            return;
        }
        String fieldName = fd.getName();
        if ("SITEID".equals(fieldName)) {
            Map sites = HdServiceDeskUtil.getInstance().getAllSite();
            fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(sites));
        } else if ("TECHNICIANID".equals(fieldName)) {
            TreeMap techHash = HdServiceDeskUtil.getInstance().getAllTechnicianAsTree();
            fd.setAllowedValues(HdServiceDeskUtil.getAsArrayListTM(techHash));
        } else if ("GROUPID".equals(fieldName)) {
            Map groupHash = QueueUtil.getInstance().getAllQueues();
            fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(groupHash));
        }

    }

    /*to check deleted template*/
    public Boolean isTemplateDeleted(Long templateId) throws Exception{
        // Returns false when no row matches or when ISDELETED is null.
        Boolean isDeleted = false;
        SelectQuery sqlimpl = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
        sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
        sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "ISDELETED"));
        sqlimpl.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),templateId, 0));
        DataObject stdo = DataAccessUtil.getInstance().get(sqlimpl);
        if(stdo != null && stdo.containsTable("RequestTemplate_List")){
            isDeleted = (Boolean) stdo.getFirstValue("RequestTemplate_List", "ISDELETED");
            isDeleted = isDeleted == null ? false : isDeleted;
        }
        return isDeleted;
    }

    /**
     * Check whether the template is disabled or not based on status
     *
     * @param  templateId
     * @throws Exception
     */
    public Boolean isTemplateDisabled(Long templateId) throws Exception{
        // Returns false when no row matches or when STATUS is null. Any status other than exactly
        // "ACTIVE" counts as disabled, so the comparison is case-sensitive.
        Boolean isDisabled = false;
        String status;
        SelectQuery sqlimpl = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
        sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
        sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "STATUS"));
        sqlimpl.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),templateId, 0));
        DataObject stdo = DataAccessUtil.getInstance().get(sqlimpl);
        if(stdo != null && stdo.containsTable("RequestTemplate_List")){
            status = (String) stdo.getFirstValue("RequestTemplate_List", "STATUS");
            if( status != null){
                if(status.equals("ACTIVE") ){
                    isDisabled = false;
                }
                else{
                    isDisabled = true;
                }
            }
        }
        return isDisabled;
    }

    /**
     * Builds a multi-line, human-readable summary of a field and form rule and writes it to the
     * system log. Any exception is logged and swallowed, so a logging failure never reaches the
     * caller.
     */
    public void populateFieldFormRuleSystemLog(String module, Long templateId, String message, int type, int action, String cause, String ruleName, JSONObject ruleObject) {
        try {
            final Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle resourceBundle = new SDResourceBundle(userId);
            // Maps field ids to labels in the current user's language. Ids without an entry appear
            // in the log as the raw id.
            JSONObject fieldNames = new JSONObject();
            fieldNames.put("ROLES", resourceBundle.getString("fafrsyslog.loginuserroles"));
            fieldNames.put("USERNAME", resourceBundle.getString("fafrsyslog.loginusername"));

            fieldNames.put("REQUESTER.JOBTITLE", resourceBundle.getString("fafrsyslog.requesterjobtitle"));
            fieldNames.put("REQUESTER.EMAILID", resourceBundle.getString("fafrsyslog.requesteremailaddress"));

            fieldNames.put("EMAILCC", resourceBundle.getString("ae.contract.multiNotification.mailsToNotify"));
            fieldNames.put("TECHNICIAN", resourceBundle.getString("sdp.common.technician"));
            fieldNames.put("APPROVALSTATUS", resourceBundle.getString("sdp.approve.apprstatus"));
            fieldNames.put("CREATEDDATE", resourceBundle.getString("sdp.leave.apply.createddate"));
            fieldNames.put("DUEBYDATE", resourceBundle.getString("sdp.change.details.duebydate"));
            fieldNames.put("GROUP", resourceBundle.getString("sdp.inventory.creategroups.group"));
            fieldNames.put("IMPACTDETAILS", resourceBundle.getString("sdp.problem.impactdetails"));
            fieldNames.put("LOGINNAME", resourceBundle.getString("sdp.admin.network.listview.loginname"));
            fieldNames.put("LOGGEDIN_USERID", resourceBundle.getString("sdp.requests.fieldFormRules.actions.userId"));
            fieldNames.put("REQUESTER.DEPARTMENT", resourceBundle.getString("sdp.admin.notificationrules.customize.notify.template.department"));
            fieldNames.put("REQUESTER", resourceBundle.getString("sdp.requests.MergeReq.requester"));
            fieldNames.put("IMPACT", resourceBundle.getString("sdp.problem.impact"));
            fieldNames.put("CATEGORY", resourceBundle.getString("sdp.admin.leftpanel.helpdesk.category"));
            fieldNames.put("ITEM", resourceBundle.getString("sdp.common.item"));
            fieldNames.put("LEVEL", resourceBundle.getString("sdp.admin.leftpanel.helpdesk.level"));
            fieldNames.put("MODE", resourceBundle.getString("sdp.requests.common.mode"));
            fieldNames.put("PRIORITY", resourceBundle.getString("sdp.reports.priority"));
            fieldNames.put("REASON", resourceBundle.getString("sdp.request.edit.reason"));
            fieldNames.put("REQUESTTYPE", resourceBundle.getString("sdp.requests.common.requesttype"));
            fieldNames.put("SERVICECATEGORY", resourceBundle.getString("sdp.itil.common.service.category"));
            fieldNames.put("STATUS", resourceBundle.getString("sdp.itil.common.service.item.status"));
            fieldNames.put("SUBCATEGORY", resourceBundle.getString("sdp.common.subcategory"));
            fieldNames.put("SUBJECT", resourceBundle.getString("sdp.puchase.POStatusChange.subject"));
            fieldNames.put("URGENCY", resourceBundle.getString("sdp.admin.leftpanel.helpdesk.urgency"));

            String moduleName;
            String msg;
            // The literal is a long, so this compares Long to Long. An int literal would box to
            // Integer, and equals would then always be false. templateId must not be null. The
            // value -1 marks a global rule that has no template.
            if (templateId.equals(-1l)) {
                msg = "Global FAFR \n";
                // Page scripts get their own header in place of the global one.
                if("PAGESCRIPT".equals(module)) msg = "PAGE SCRIPT \n";
                moduleName = module + " - FAFR";
            } else {
                JSONObject templateDetails = getSubModuleDetails(module, templateId);
                moduleName = templateDetails.get("module").toString() + " - FAFR";
                String templateName = templateDetails.get("templateName").toString();
                String templateComment = templateDetails.get("templateComment").toString();
                msg = "Template Name: " + templateName + "\nComment: " + templateComment + "\n";
            }
            if (ruleName != null) {
                msg = msg + "Rule Name: " + ruleName + "\n";
            }
            // A script-update rule logs only its script, with newlines removed. Its other keys are
            // not reported.
            if (ruleObject != null && ruleObject.has("type") && ruleObject.get("type").toString().equals("SCRIPT_UPDATE")) {
                msg = msg + "Script: "+ruleObject.get("jsCode").toString().replaceAll("\n", "")+"\n";
            } else if(ruleObject != null) {
                if(ruleObject.has("USERTYPE")) msg = msg + MessageFormat.format("Applies to: {0}", ruleObject.get("USERTYPE").toString().replace("_", " ")) + "\n";
                if (ruleObject.has("OPERATIONTYPE")) msg = msg + MessageFormat.format("Rule Execution: {0}", ruleObject.get("OPERATIONTYPE").toString().replace("_", " ").toUpperCase()) + "\n";
                if (ruleObject.has("RuleEvent")) {
                    if (ruleObject.has("FIELDID")) {
                        msg = msg + MessageFormat.format("Event: {0}, {1}", ruleObject.get("RuleEvent").toString().replace("_", " "), ruleObject.get("FIELDID").toString()) + "\n\n";
                    } else {
                        msg = msg + MessageFormat.format("Event: {0}", ruleObject.get("RuleEvent").toString().replace("_", " ")) + "\n\n";
                    }
                }
                if (ruleObject.has("CRITERIAS")) {
                    // CRITERIAS is reparsed from its text form, so this works whether the rule
                    // holds it as a JSONArray or as a JSON string.
                    JSONArray criteria = new JSONArray(ruleObject.get("CRITERIAS").toString());
                    String criteriaMsg = "";
                    for (int c = 0; c < criteria.length(); c++) {
                        JSONObject node = criteria.getJSONObject(c);
                        String fieldName = node.get("FIELDID").toString();
                        // A criteria node missing any of these four keys is skipped without a
                        // message.
                        if (node.has("FIELDID") && node.has("CONDITION") && node.has("OPERATOR") && node.has("VALUES")) {
                            JSONArray values = node.getJSONArray("VALUES");
                            // Value names are resolved with the raw field id before it is swapped
                            // for its label, because getValueNames switches on ids such as "MODE"
                            // or "ITEM".
                            String valueNames = getValueNames(fieldName, values);
                            if (fieldNames.has(fieldName)) {
                                fieldName = fieldNames.get(fieldName).toString();
                            }
                            criteriaMsg = criteriaMsg + MessageFormat.format("{0} {1} {2} {3} ", node.get("OPERATOR").toString(), fieldName, node.get("CONDITION").toString(), valueNames) + "\n";
                        }
                    }
                    msg = msg + MessageFormat.format("Conditions: {0}", criteriaMsg) + "\n";
                }
                if (ruleObject.has("ACTIONS")) {
                    JSONArray actions = new JSONArray(ruleObject.get("ACTIONS").toString());
                    String actionMsg = "";
                    for (int a = 0; a < actions.length(); a++) {
                        JSONObject node = actions.getJSONObject(a);
                        if (node.has("ACTIONTYPE") && node.has("FIELDS")) {
                            // For example, "execute_script_action" becomes "execute script ".
                            actionMsg = actionMsg + node.get("ACTIONTYPE").toString().replaceAll("_", " ").replace("action", "");
                            JSONArray fields = node.getJSONArray("FIELDS");
                            for (int f = 0; f < fields.length(); f++) {
                                JSONObject fieldNode = fields.getJSONObject(f);
                                String fieldName = fieldNode.get("FIELDID").toString();
                                if (fieldNode.has("VALUES")) {
                                    String valueNames = getValueNames(fieldName, fieldNode.getJSONArray("VALUES"));
                                    if (fieldNames.has(fieldName)) {
                                        fieldName = fieldNames.get(fieldName).toString();
                                    }
                                    actionMsg = actionMsg + MessageFormat.format(" {0} = {1}", fieldName, valueNames);
                                    // Separators go only between fields, never after the last one.
                                    // Fields with values are joined by " and ", and bare fields by
                                    // ",".
                                    if (f < fields.length() - 1) {
                                        actionMsg = actionMsg + " and ";
                                    }
                                } else {
                                    if (fieldNames.has(fieldName)) {
                                        fieldName = fieldNames.get(fieldName).toString();
                                    }
                                    actionMsg = actionMsg + " " + fieldName;
                                    if (f < fields.length() - 1) {
                                        actionMsg = actionMsg + ",";
                                    }
                                }
                            }
                            // A script action appends the rule-level jsCode, with newlines turned
                            // into spaces.
                            if (node.get("ACTIONTYPE").toString().equals("execute_script_action")) {
                                actionMsg = actionMsg + ": " + ruleObject.get("jsCode").toString().replaceAll("\n", " ");
                            }
                            // Consecutive actions are joined by a new line starting with "and".
                            if (a < actions.length() - 1) {
                                actionMsg = actionMsg + "\nand ";
                            }
                        }
                    }
                    msg = msg + MessageFormat.format("Actions: {0}", actionMsg) + "\n\n";
                }
            }
            if (message != null) {
                msg = msg + MessageFormat.format("Result: {0}", message);
            }
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, msg, cause, type, action);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in adding system error log of Field & Form Rules for template Id ::{0} of module :: {1}",new Object[]{templateId, module});
            e.printStackTrace();
        }
    }

    /**
     * Turns stored value ids into display names for the given field. If a value fails to parse or
     * a lookup throws, the raw JSON text of the values is returned. The same happens when the
     * field has no branch here, because then no names are collected.
     */
    private String getValueNames(String fieldName, JSONArray values) {
        final String NOT_SPECIFIED = "Not Specified";
        String finalValues = values.toString();
        try {
            JSONArray valueNames = new JSONArray();
            for(int v = 0; v < values.length(); v++) {
                // Quotes are stripped so that quoted ids still parse as numbers.
                String value = values.get(v).toString().replaceAll("\"", "");
                if (fieldName.equals("MODE")) {
                    Long.parseLong(value);
                    String modeName = SDUtil.getModeName(Long.parseLong(value), NOT_SPECIFIED);
                    valueNames.put(modeName);
                } else if (!"".equals(value) && (fieldName.equals("DUEBYDATE") || fieldName.equals("CREATEDDATE"))) {
                    Date date = new Date(Long.parseLong(value));
                    valueNames.put(date.toString());
                } else if (fieldName.equals("CATEGORY")) {
                    String categoryName = SDUtil.getCategoryName(Long.parseLong(value), NOT_SPECIFIED);
                    valueNames.put(categoryName);
                } else if (fieldName.equals("IMPACT")) {
                    long impactId = Long.parseLong(value);
                    // An id of 0 is shown as Not Specified without a lookup. The ITEM,
                    // SERVICECATEGORY and SUBCATEGORY branches do the same.
                    if(impactId == 0){
                        valueNames.put(NOT_SPECIFIED);
                    } else{
                        String impactName = (String) SDUtil.impactDefinition(impactId).get(impactId);
                        valueNames.put(impactName);
                    }
                } else if (fieldName.equals("ITEM")) {
                    long itemId = Long.parseLong(value);
                    if(itemId == 0){
                        valueNames.put(NOT_SPECIFIED);
                    } else {
                        String itemName = SDUtil.getItemName(itemId, value);
                        Long subCategoryId = SDUtil.getSubCategoryId(itemId);
                        String subCategoryName = SDUtil.getSubCategoryName(subCategoryId, "");
                        Long categoryId = SDUtil.getCategoryId(subCategoryId);
                        String categoryName = SDUtil.getCategoryName(categoryId, "");
                        // Shown as item>>subcategory>>category. Missing subcategory or category
                        // names fall back to an empty string.
                        valueNames.put(MessageFormat.format("{0}>>{1}>>{2}", itemName, subCategoryName, categoryName));
                    }
                } else if (fieldName.equals("LEVEL")) {
                    String levelName = SDUtil.getLevelName(Long.parseLong(value), NOT_SPECIFIED);
                    valueNames.put(levelName);
                } else if (fieldName.equals("PRIORITY")) {
                    String priorityName = SDUtil.getPriorityName(Long.parseLong(value), NOT_SPECIFIED);
                    valueNames.put(priorityName);
                } else if (fieldName.equals("REQUESTTYPE")) {
                    String requestTypeName = SDUtil.getRequestTypeName(Long.parseLong(value), NOT_SPECIFIED);
                    valueNames.put(requestTypeName);
                } else if (fieldName.equals("SERVICECATEGORY")) {
                    long sericeId = Long.parseLong(value);
                    if(sericeId == 0){
                        valueNames.put(NOT_SPECIFIED);
                    } else{
                        String sericeName = (String) SDUtil.serviceDefinition(sericeId).get(sericeId);
                        valueNames.put(sericeName);
                    }
                } else if (fieldName.equals("STATUS")) {
                    // An unknown status falls back to the raw id. Approval status below falls back
                    // to "-". Most other lookups fall back to Not Specified.
                    String statusName = SDUtil.getStatusName(Long.parseLong(value), value);
                    valueNames.put(statusName);
                } else if (fieldName.equals("SUBCATEGORY")) {
                    Long subCategoryId = Long.parseLong(value);
                    if(subCategoryId == 0){
                        valueNames.put(NOT_SPECIFIED);
                    } else{
                        String subCategoryName = SDUtil.getSubCategoryName(subCategoryId, "");
                        Long categoryId = SDUtil.getCategoryId(subCategoryId);
                        String categoryName = SDUtil.getCategoryName(categoryId, "");
                        valueNames.put(MessageFormat.format("{0}>>{1}",  subCategoryName, categoryName));
                    }
                } else if (fieldName.equals("TECHNICIAN")) {
                    String techName = SDUtil.getTechName(Long.parseLong(value), NOT_SPECIFIED);
                    valueNames.put(techName);
                } else if (fieldName.equals("URGENCY")) {
                    String urgencyName = SDUtil.getUrgencyName(Long.parseLong(value), NOT_SPECIFIED);
                    valueNames.put(urgencyName);
                } else if (fieldName.equals("APPROVALSTATUS")) {
                    String approvalStatus = ApprovalUtil.getInstance().getApprStatusName(Long.parseLong(value), "-");
                    valueNames.put(approvalStatus);
                }
            }
            if(valueNames.length() > 0) {
                // JSONArray text is flattened for display. For example, ["High","Low"] becomes
                // [High, Low]; the brackets stay and only the quotes and separators change.
                finalValues = valueNames.toString().replaceAll("\",\"", ", ").replaceAll("\"", "");
            }
        }catch (Exception e){
            logger.log(Level.INFO, "Exception in getNames & adding system error log of Field & Form Rules for template Id ::{0} of module :: {1}", new Object[]{values});
            e.printStackTrace();
        }
        return finalValues;
    }
}
