package com.calvodex.sdpod.v3api.utils.workorder;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.servicedesk.sdpapi.v3.util.admin.ConfigurationsUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {

    /**
     * Request date fields that rule criteria show as date when their field type is datetime.
     * Arrays.asList gives a fixed-size list.
     */
    public static final List<String> DATE_FIELDS = Arrays.asList("created_time", "completed_time", "resolved_time", "due_by_time", "first_response_due_by_time", "last_updated_time", "responded_time");

    public void modifyUdfFieldsBasedOnTypeForWFRulesMetaInfo(String forStr, JSONObject metaInfoObj) throws Exception {
        Boolean isIncident = false;
        if(forStr.equals("incident_request_business_rule.criteria") || forStr.equals("incident_request_business_rule.field_update")) {
            isIncident = true;
        }
        Boolean forFieldUpdate = false;
        if(forStr.equals("incident_request_business_rule.field_update") || forStr.equals("service_request_business_rule.field_update") ||  forStr.equals("request_pre_rule.field_update")) {
            forFieldUpdate = true;
        }
        Boolean forCustomTriggerOrTimer = false;
        if(forStr.equals("request_custom_trigger.criteria") || forStr.equals("request_timer.criteria") || forStr.equals("request_pre_rule.criteria")|| forStr.equals("request_post_rule.criteria")  ||  forStr.equals("request_pre_rule.field_update")) {
            forCustomTriggerOrTimer = true;
            // In trigger, timer and pre/post rule contexts, isIncident no longer comes from
            // forStr. It is true exactly when the service catalog module is disabled.
            isIncident = !ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled();
        }
        if(metaInfoObj.has("udf_fields") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("udf_fields"))) {
            JSONObject udfObj = metaInfoObj.optJSONObject("udf_fields");
            Long userId = APIContext.getLoggedInUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);
            // The display name is set even when udf_fields has no fields object.
            udfObj.put("display_name", bnd.getString("sdp.admin.leftpanel.customfields.home"));
            if(udfObj.has("fields") && !JSONObject.NULL.equals(udfObj.optJSONObject("fields"))) {
                JSONObject udfFieldsObj = udfObj.getJSONObject("fields");
                JSONObject newUdfJson = new JSONObject();
                // Iterates over a copy of the key set, so key order is unspecified. The result is
                // keyed by name, so order does not affect it.
                Iterator udfItr = new HashSet(udfFieldsObj.keySet()).iterator();
                while(udfItr.hasNext()) {
                    String udf_key = (udfItr.next()).toString();
                    Long columnALiasesId = getColumnAliasIdFromFieldName(udf_key);
                    // request_pre_rule.field_update sets both forFieldUpdate and
                    // forCustomTriggerOrTimer. This branch runs first, so date and multi-select
                    // UDFs are still dropped there.
                    if (forFieldUpdate && (udf_key.startsWith("udf_date_") || udf_key.startsWith("udf_multiselect_"))) {
                        continue;
                    } else if (!forCustomTriggerOrTimer && udf_key.startsWith("udf_date_")) {
                        continue;
                    } else if (udf_key.startsWith("udf_long_")) {
                        JSONObject numericObj = udfFieldsObj.optJSONObject(udf_key);
                        if(!JSONObject.NULL.equals(numericObj)) {
                            JSONObject constraintsObj = new JSONObject();
                            if(numericObj.has("constraints") && !JSONObject.NULL.equals(numericObj.optJSONObject("constraints"))) {
                                constraintsObj = numericObj.optJSONObject("constraints");
                                if (!constraintsObj.has("exact_length")) {
                                    // Any existing max_length is overwritten unless exact_length
                                    // is set. 19 is the digit count of Long.MAX_VALUE,
                                    // 9223372036854775807.
                                    constraintsObj.put("max_length", 19);
                                }
                            } else {
                                constraintsObj.put("max_length", 19);
                            }
                            numericObj.put("constraints", constraintsObj);
                        }
                    }
                    // With the service catalog enabled, these contexts keep every UDF that passed
                    // the filters above, without the type checks below.
                    if (forCustomTriggerOrTimer && ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
                        newUdfJson.put(udf_key, udfFieldsObj.getJSONObject(udf_key));
                    } else if (!isUDFAllowedBasedOnType("WorkOrder_Fields", columnALiasesId, false) && !isUDFAllowedBasedOnType("WorkOrder_Multi_Fields", columnALiasesId, false)) {
                        if (!isIncident) {
                            newUdfJson.put(udf_key, udfFieldsObj.getJSONObject(udf_key));
                        }
                    } else if(isIncident){
                        newUdfJson.put(udf_key, udfFieldsObj.getJSONObject(udf_key));
                    } else if(isUDFAllowedBasedOnType("WorkOrder_Fields", columnALiasesId, true) || isUDFAllowedBasedOnType("WorkOrder_Multi_Fields", columnALiasesId, true)) {
                        newUdfJson.put(udf_key, udfFieldsObj.getJSONObject(udf_key));
                    }
                    // dateObj is the same object put into newUdfJson above, so retyping it here
                    // changes the output. Keys skipped by continue never reach this point.
                    if (forCustomTriggerOrTimer && !forFieldUpdate && udf_key.startsWith("udf_date_")) { // Date UDFs are shown as plain dates in trigger/timer criteria
                        JSONObject dateObj = udfFieldsObj.optJSONObject(udf_key);
                        dateObj.putOpt("display_type", FieldType.DATE.getTypeAsStr());
                        dateObj.putOpt("type", FieldType.DATE.getTypeAsStr());
                    }
                }
                // Replaces the fields object, so every UDF not put into newUdfJson is removed from
                // metaInfoObj.
                udfObj.put("fields", newUdfJson);
            }
        }
    }

    public JSONObject getLCMetaInfo(JSONObject metaInfo, HashSet allowedTemplateFields) throws Exception {
        JSONObject lcMetaInfo = new JSONObject();
        ArrayList criteriaFields = getAllowedFields("lc_criteria");
        JSONObject ruleJson = getModifiedJsonForLC(metaInfo, criteriaFields, true);

        // Field Update Actions(during)
        ArrayList fieldUpdateFields = getAllowedFields("lc_field_update_action");
        JSONObject fieldUpdateActioJson=getModifiedJsonForLC(metaInfo, fieldUpdateFields, false);

        // Only display_name, type and fields are kept in the criteria group entry. Other keys are
        // removed before appendExtraFields runs.
        if(ruleJson.has("group") && !JSONObject.NULL.equals(ruleJson.getJSONObject("group"))) {
            JSONObject groupMeta = ruleJson.getJSONObject("group");
            JSONArray keys = groupMeta.names();
            for(int i=0; i<keys.length(); i++) {
                if(!"display_name".equals(keys.get(i))  &&  !"type".equals(keys.get(i)) &&  !"fields".equals(keys.get(i)))
                    groupMeta.remove(String.valueOf(keys.get(i)));
            }
        }
        appendExtraFields(ruleJson, "lc_criteria");

        if(fieldUpdateActioJson.has("group") && !JSONObject.NULL.equals(fieldUpdateActioJson.getJSONObject("group"))) {
            JSONObject groupMeta = fieldUpdateActioJson.getJSONObject("group");
            // Only href is dropped from the field update group, so its other attributes stay.
            groupMeta.remove("href");
        }

        // Before
        JSONArray allowedValues = new JSONArray();
        allowedValues.put("ticket_owner");
        allowedValues.put("group_members");
        JSONArray fieldsRequired = new JSONArray();
        fieldsRequired.put("id");
        fieldsRequired.put("display_name");
        JSONObject beforeJson = new JSONObject();
        // The before criteria are built from ruleJson before the copies below are made.
        beforeJson.put("rule_criteria", modifyRLCCriteriaAllowedFields(ruleJson, "before"));
        beforeJson.put("placeholders", getPlaceHolders(allowedValues, fieldsRequired));
        lcMetaInfo.put("before", beforeJson);

        // During
        JSONObject duringJson = new JSONObject();
        duringJson.put("mandatory_fields", getMandatoryFields(metaInfo, true));
        duringJson.put("optional_fields", getOptionalFields(metaInfo));
        // The string round trip makes a deep copy, so removing sla and adding special criteria
        // here leave ruleJson unchanged for the after section.
        JSONObject duringRuleJson=new JSONObject(String.valueOf(ruleJson));
        if(!JSONObject.NULL.equals(duringRuleJson) && duringRuleJson.has("sla")){
            duringRuleJson.remove("sla");
        }
        appendSpecialCriteriaInRLC(duringRuleJson, null, Entity.getByName("request"), "service_request_business_rule.criteria");
        duringJson.put("rule_criteria",modifyRLCCriteriaAllowedFields(duringRuleJson, "during"));

        //actions
        JSONObject actionJson = getActionJson("during");
        actionJson.put("field_update", fieldUpdateActioJson);
        duringJson.put("rule_action", actionJson);
        lcMetaInfo.put("during", duringJson);

        // After
        JSONObject afterJson = new JSONObject();
        // This is a separate copy, so the after criteria keep sla and get only the custom trigger
        // criteria, not those added to the during copy.
        JSONObject afterRuleJson = new JSONObject(String.valueOf(ruleJson));
        appendSpecialCriteriaInRLC(afterRuleJson, null, Entity.getByName("request"), "request_custom_trigger.criteria");
        afterJson.put("rule_criteria",  afterRuleJson);
        actionJson = getActionJson("after");
        afterJson.put("rule_action", actionJson);
        lcMetaInfo.put("after", afterJson);
        return lcMetaInfo;
    }

    public JSONObject getActionJson(String forStr) throws Exception {
        Long userId = APIContext.getLoggedInUserId();
        SDResourceBundle bnd = new SDResourceBundle(userId);
        JSONObject actionJson = new JSONObject();
        // Script is always offered. Custom function is added only when the Deluge feature flag is
        // on.
        actionJson.put("script", new JSONObject().put("display_name", bnd.getString("sdp.request.externalaction.executor.script")));
        if(FeatureConfigurator.IS_DELUGE_SCRIPT_ENABLED){
            JSONObject cfMetaInfo=new JSONObject();
            cfMetaInfo.put("display_name",bnd.getString("dre.execute.function"));
            cfMetaInfo.put("href","/custom_functions");
            cfMetaInfo.put("type","lookup");
            actionJson.put("custom_function",cfMetaInfo);
        }
        // A null or unrecognised forStr yields only the common actions.
        if(forStr != null) {
            if(forStr.equals("during")){
                actionJson.put("negate", new JSONObject().put("display_name", bnd.getString("sdp.admin.rule.ruleaction.negate")));
            } else if(forStr.equals("after")) {
                actionJson.put("notification", new JSONObject().put("display_name", bnd.getString("sdp.admin.leftpanel.helpdesk.notificationrules.home1")));
                actionJson.put("webhook", new JSONObject().put("display_name", bnd.getString("common.webhook")));
            }
        }
        return actionJson;
    }

    public JSONObject getModifiedJsonForLC(JSONObject metaInfo, ArrayList allowedFields, boolean forCriteria) throws Exception {
        // With no allowed-field list, the input object itself is returned unfiltered, not a copy.
        if(allowedFields == null){
            return metaInfo;
        }
        JSONObject modifiedJson = new JSONObject();
        Long userId = APIContext.getLoggedInUserId();
        SDResourceBundle bnd = new SDResourceBundle(userId);
        JSONObject metaInfoObj = metaInfo.getJSONObject("fields");
        Iterator metaItr = new HashSet(metaInfoObj.keySet()).iterator();
        while(metaItr.hasNext()) {
            String fieldKey = (metaItr.next()).toString();
            Field field = EntityFields.getFieldByName(Entity.getByName("request"), fieldKey);
            if("udf_fields".equals(fieldKey)) {
                JSONObject udfFieldsObj = ((metaInfoObj.getJSONObject("udf_fields")).getJSONObject("fields"));
                Iterator udfItr = new HashSet(udfFieldsObj.keySet()).iterator();
                JSONObject udfJson = new JSONObject();
                getWOTransientObjFromAPIRequest(APIContext.getAPIRequest()).getTemplateFields();
                while(udfItr.hasNext()) {
                    String udf_key = (udfItr.next()).toString();
                    // A copy is made so the date retyping for criteria does not change the source
                    // metadata. The field update branch below puts the original object.
                    JSONObject udfObj = new JSONObject(String.valueOf(udfFieldsObj.getJSONObject(udf_key)));
                    if(forCriteria) {
                        if(udf_key.startsWith("udf_date_")) {
                            udfObj.putOpt("display_type", FieldType.DATE.getTypeAsStr());
                            udfObj.putOpt("type", FieldType.DATE.getTypeAsStr());
                        }
                        udfJson.put(udf_key, udfObj);
                    }else {
                        // Field update output leaves out multi-select and date UDFs. Criteria
                        // output keeps them all.
                        if((!udf_key.startsWith("udf_multiselect_") && !udf_key.startsWith("udf_date_"))) { // Multi-select and date UDFs are not offered for field update
                            udfJson.put(udf_key, (udfFieldsObj.getJSONObject(udf_key)));
                        }
                    }
                }
                JSONObject updatedUdfFields = new JSONObject();
                updatedUdfFields.put("fields", udfJson);
                updatedUdfFields.put("type", "udf");
                updatedUdfFields.put("display_name", bnd.getString("sdp.admin.leftpanel.customfields.home"));
                modifiedJson.put("udf_fields", updatedUdfFields);
            } else if("resources".equals(fieldKey)) {
                JSONObject resources = metaInfoObj.getJSONObject("resources");
                JSONObject resourceFields = new JSONObject();
                WorkOrderTransientObject transientObject = getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
                HashSet templateFields = transientObject.getTemplateFields();
                ArrayList<Long> resourceIds = null;
                if(templateFields != null) {
                    resourceIds = new ArrayList<>();
                    for (Iterator tempalteFieldsIter = templateFields.iterator(); tempalteFieldsIter.hasNext();) {
                        String templateField = (String) tempalteFieldsIter.next();
                        if(templateField.startsWith("res_")) {
                            // Template keys are expected as res_<id>..., with the part after the
                            // first underscore parsed as a Long. A non-numeric part throws
                            // NumberFormatException.
                            String[] resQuesKeyStr = templateField.split("_");
                            resourceIds.add(Long.valueOf(resQuesKeyStr[1]));
                        }
                    }
                }
                // With null template fields, resourceIds stays null and is passed on unchanged. A
                // template with no res_ keys leaves the resource fields empty.
                if(resourceIds == null || !resourceIds.isEmpty()) {
                    resourceFields = ServiceCatalogUtil.getInstance().getResourceQuestionsMetaData(resourceIds);
                }
                // The resources object of the input metadata is modified in place, not copied.
                resources.put("fields", resourceFields);
                resources.put("display_name", bnd.getString("sdp.admin.service.resourcequestions"));
                modifiedJson.put("resources", resources);
            } else if(field != null && field.isGroupHolder() && metaInfoObj.optJSONObject(fieldKey) != null)  {
                JSONObject subJSON = new JSONObject(String.valueOf(metaInfoObj.getJSONObject(fieldKey)));//If it is resolution or closure info, change the display name
                if("resolution".equals(fieldKey)){
                    subJSON.put("display_name", bnd.getString("sdp.requests.viewrequest.resolution"));
                } else if("closure_info".equals(fieldKey)){
                    subJSON.put("display_name", bnd.getString("sdp.request.closure.info"));
                }
                if(subJSON.optJSONObject("fields") != null) {
                    // Group holders are filtered by the same rules one level down. The group is
                    // kept only if at least one sub-field remains.
                    JSONObject subFieldsJSON = getModifiedJsonForLC(subJSON, allowedFields, forCriteria);
                    if (subFieldsJSON != null && !subFieldsJSON.toString().equals("{}")) {
                        subJSON.put("fields", subFieldsJSON);
                        modifiedJson.put(fieldKey, subJSON);
                    }
                }
            } else if("current_user".equals(fieldKey)) {  //Remove the lookup related attributes
                // current_user is kept whatever allowedFields holds. Its lookup attributes are
                // removed from the input object in place.
                JSONObject currentUserObj = (metaInfoObj.optJSONObject("current_user"));
                currentUserObj.remove("href");
                currentUserObj.remove("default_value");
                currentUserObj.remove("form_field");
                currentUserObj.remove("lookup_field");
                currentUserObj.remove("lookup_entity");
                currentUserObj.remove("sortable");
                currentUserObj.remove("partial_field");
                currentUserObj.remove("searchable");
                modifiedJson.put(fieldKey, currentUserObj);
            } else if( (allowedFields == null || allowedFields.contains(fieldKey)) && metaInfoObj.optJSONObject(fieldKey) != null) {
                JSONObject metaInfoField = new JSONObject(String.valueOf(metaInfoObj.getJSONObject(fieldKey)));
                if("impact_details".equals(fieldKey)){
                    metaInfoField.put("display_type", "Multi Line");
                }
                if(!forCriteria) {
                    // For field updates, the category, subcategory and item dependency chain is
                    // declared explicitly.
                    if ("subcategory".equals(fieldKey)) {
                        metaInfoField.put("depends_on", "category");
                    } else if ("item".equals(fieldKey)) {
                        metaInfoField.put("depends_on", "subcategory");
                    }
                    if (field != null && ("user".equals(field.getRefEntityName()) || "technician".equals(field.getRefEntityName()))) {
                        // For field updates, user and technician references lose their nested
                        // fields list.
                        metaInfoField.remove("fields");
                    }
                }
                modifiedJson.put(fieldKey, metaInfoField);
            }
            // Runs for every key, including those handled above and keys not in allowedFields. It
            // replaces any entry built earlier with a fresh copy of the source whose type is date.
            if (forCriteria) {//As we need to display it as date for rule criteria alone and client has DateTime, we need to special handle it.
                if(DATE_FIELDS.contains(fieldKey) && FieldType.DATETIME == field.getFieldType()){
                    JSONObject metaInfoField = new JSONObject(String.valueOf(metaInfoObj.getJSONObject(fieldKey)));
                    metaInfoField.putOpt("type", FieldType.DATE.getTypeAsStr());
                    modifiedJson.put(fieldKey, metaInfoField);
                }
            }
        }
        modifyAllowedValuesHREFInMetaInfoForRules(modifiedJson, "rlc");
        if (forCriteria) {
            // Constraints are stripped only for criteria. Field update metadata keeps them.
            removeConstraintsInMetaInfo(modifiedJson);
        }
        return modifiedJson;
    }

    public JSONArray getPlaceHolders(JSONArray allowedValues, JSONArray fieldsRequired) throws Exception {
        JSONArray placeHolders = new JSONArray();
        // Build Criteria
        JSONArray searchRule = new JSONArray();
        // With null allowedValues, the search criteria stay empty, so the list call is not
        // filtered by name or module.
        if(allowedValues != null) {
            JSONObject searchCrit = new JSONObject();
            searchCrit.put("field", "name");
            searchCrit.put("values", allowedValues);
            searchCrit.put("condition", "eq");
            searchCrit.put("logical_operator", "and");
            searchRule.put(searchCrit);

            searchCrit = new JSONObject();
            searchCrit.put("field", "module");
            searchCrit.put("value", "request");
            searchCrit.put("condition", "eq");
            searchCrit.put("logical_operator", "and");
            searchRule.put(searchCrit);
        }
        JSONObject listInfo = new JSONObject();
        listInfo.put("search_criteria", searchRule);
        listInfo.put("fields_required", fieldsRequired);

        APIRequest placeHolderReq = SDPAPIUtil.invokeListAPICall("placeholder", listInfo, null, null, true, true);
        // A null data result is treated as no placeholders.
        JSONObject[] result = (placeHolderReq.er.getData() != null ? (JSONObject[])placeHolderReq.er.getData(): new JSONObject[0]);
        Long[] entityIDs = new Long[result.length];
        for (int i = 0; i < result.length; i++) {
            // Each result is expected to be an EntityBeanObject, and the cast throws otherwise.
            EntityBeanObject bean = (EntityBeanObject)result[i];
            placeHolders.put(bean);
        }
        return placeHolders;
    }

    public ArrayList getClosingRuleFieldsBasedOnTemplate(Long templateID) throws Exception {
        // A null or empty list is returned as it is.
        ArrayList closingRulesMandFields = ConfigurationsUtil.getInstance().getMandatoryUdfFields();
        if(closingRulesMandFields != null && closingRulesMandFields.size()>0) {
            JSONObject templateFieldsJSON = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateID, HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "view");
            Iterator closingRulesIter = closingRulesMandFields.iterator();
            ArrayList fieldsToRemove = new ArrayList();
            while(closingRulesIter.hasNext()){
                String closingRuleField = (String)closingRulesIter.next();
                // Mandatory fields missing from the template are removed, except tasks and
                // worklog, which are always kept.
                if(!templateFieldsJSON.has(closingRuleField) && !closingRuleField.equals("tasks") && !closingRuleField.equals("worklog")){
                    fieldsToRemove.add(closingRuleField);
                }
            }
            // Removes from the list ConfigurationsUtil returned and returns that same list.
            closingRulesMandFields.removeAll(fieldsToRemove);
        }
        return closingRulesMandFields;
    }
}
