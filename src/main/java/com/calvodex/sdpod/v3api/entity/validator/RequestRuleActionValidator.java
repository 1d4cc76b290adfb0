/*
 * Adds request-specific rules to the validation of workflow rule actions. Field names under
 * "resources." are checked against service catalog questions and their options instead of normal
 * entity fields. validateFieldUpdateActions records the site chosen by a rule's field-update
 * actions on the WFActionTransientObject of the request. validateFieldValue then reads that site,
 * or a lifecycle field-update site, to narrow the technician and group lookup href. The rule type
 * is taken from the parent request's current WFRuleBean when the call is a sub-request. Copy-site
 * custom functions skip preprocessing, business-rule notification actions that are inactive skip
 * validation, and business-rule notification templates use a separate check.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WFActionTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class RequestRuleActionValidator extends RuleActionValidator {

    public  RequestRuleActionValidator(Entity entity){
        super(entity);
    }

    /**
     * For "resources.<key>" names, only keys starting with "qstn" are accepted, and the question
     * id is the text after the last underscore. For example, "resources.qstn_a_42" gives the id
     * 42. A non-numeric suffix throws NumberFormatException, because Long.valueOf runs outside the
     * try block. A valid question resolves to the generic resources field and its meta. An unknown
     * question, a lookup error or a non-qstn key returns null.
     */
    @Override
    public Pair<Field, JSONObject> isValidField(String currentName, String fieldName, Entity fieldEntity, JSONObject fieldMeta, Map<String, Object> validatedFieldMap) {
        if(currentName.startsWith("resources.")){
            String[] tokens = currentName.split("\\.");
            String qsnKey = tokens[1];
            if(qsnKey.startsWith("qstn")){
                String qsnIdStr = qsnKey.substring(qsnKey.lastIndexOf("_")+1);
                Long qsnId = Long.valueOf(qsnIdStr);
                try {
                    if(ServiceCatalogUtil.getInstance().isValidQuestion(qsnId)) {
                        Field field = EntityFields.getFieldByName(fieldEntity, "resources");
                        JSONObject metaObject = fieldMeta.getJSONObject("resources");
                        return Pair.of(field, metaObject);
                    } else return null;
                }catch (Exception e){
                    e.printStackTrace();
                    return null;
                }
            }
            return null;
        }
        return super.isValidField(currentName, fieldName, fieldEntity, fieldMeta, validatedFieldMap);
    }

    /**
     * A resources name with three dot parts has its question key in the third part. For example,
     * "resources.s.qstn_radio_42" splits into qstn, radio and 42. For any question type other than
     * text, the value must be a String holding an option id, and a failed option lookup is
     * reported as error 4001 on field_update.value. Text answers are not checked here.
     */
    @Override
    public void validateFieldValue(String fieldName, Entity moduleEntity, Object fieldValue, Field f, JSONObject metaObject, Map<String, Object> validatedFieldMap) throws Exception {
        if(fieldName.startsWith("resources.")){
            String[] tokens = fieldName.split("\\.");
            if (tokens.length == 3) {
                String[] qsnKeys = tokens[2].split("_");
                if(!"text".equals(qsnKeys[1])){
                    String qsnIdStr = qsnKeys[2];
                    Long qsnId = Long.valueOf(qsnIdStr);
                    Long optionId = Long.valueOf((String) fieldValue);
                    try {
                        ServiceCatalogUtil.getInstance().getQuestionOptionData(qsnId,optionId);
                    }catch (Exception ex){
                        throw new SDPAPIException(4001,"field_update.value");
                    }
                }
            }
        }else if("technician".equals(fieldName) || "group".equals(fieldName)){
            WFActionTransientObject transObj = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(APIContext.getAPIRequest());
            LifeCycleTransientObject lcTransObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
            // The rule type comes from the bean of the parent request, because rule actions are
            // validated as sub-requests of the rule.
            APIRequest parentRequest = APIContext.getAPIRequest() != null && APIContext.getAPIRequest().isSubRequest() ? ((APIRequest.SubApiRequest) APIContext.getAPIRequest()).getParentRequest() : null;
            WFRuleBean currentRuleBean = parentRequest != null && parentRequest.inputData  != null ? (WFRuleBean) parentRequest.inputData.getCurrentBeanObject() : null;
            String ruleType = currentRuleBean != null ? currentRuleBean.getRuleType() : null;
            // The technician or group lookup is narrowed by site in three cases: when the rule's
            // field-update actions set a site, when the rule is a business rule, or when a
            // lifecycle field update carries a site.
            if(transObj != null && (transObj.isSiteInFieldUpdateAction() || "business_rules".equals(ruleType)) || (lcTransObj != null && lcTransObj.getReqFieldUpdateSite().isPresent())){
                // The site recorded by validateFieldUpdateActions takes priority, and the
                // lifecycle site is used only when no WF transient object exists.
                Object actionSiteId = transObj != null ? transObj.getRuleActionSiteId() : lcTransObj.getReqFieldUpdateSite().get();
                String href = (String) metaObject.optString("href");
                if(href != null && !"".equals(href)){
                    JSONObject searchField = new JSONObject();
                    searchField.put("field",  "site");
                    // A technician with no site is filtered by the value -1, while a group with no
                    // site is filtered by JSON null.
                    if((JSONObject.NULL.equals(actionSiteId) || actionSiteId == null) && "technician".equals(fieldName)) {
                        searchField.put("value", -1l);
                    }else {
                        searchField.put("value", actionSiteId == null ? JSONObject.NULL : actionSiteId);
                    }
                    searchField.put("condition", "is");
                    searchField.put("logical_operator","and");

                    if("technician".equals(fieldName)){
                        searchField.put("field", "associated_sites"); // technicians are filtered by their associated sites
                    }
                    JSONObject listInfo = new JSONObject();
                    listInfo.put("list_info", new JSONObject().put("search_criteria", searchField));
                    // metaObject is changed in place, so the parent validation below resolves the
                    // value through the filtered href. For a group with site 7, roughly
                    // ?input_data={"list_info":{"search_criteria":{"field":"site","value":7,"condition":"is","logical_operator":"and"}}}
                    // is appended.
                    href = href + "?input_data=" + listInfo;
                    metaObject.put("href", href);
                }
            }
        }
        super.validateFieldValue(fieldName, moduleEntity, fieldValue, f, metaObject, validatedFieldMap);
    }

    /**
     * The site is worked out only for sub-requests whose parent rule has a type other than
     * life_cycle. The parent validation still runs in every case.
     */
    @Override
    public void validateFieldUpdateActions(WFActionBean actionBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
        if(apiRequest.isSubRequest()){
            APIRequest parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
            WFRuleBean currentRuleBean = parentRequest != null && parentRequest.inputData  != null ? (WFRuleBean) parentRequest.inputData.getCurrentBeanObject() : null;
            if(currentRuleBean != null){
                String ruleType = currentRuleBean.getRuleType();
                if(ruleType != null && !"life_cycle".equals(ruleType)){
                    if(actionBean.getFieldUpdateActions() != null){
                        Object actionSiteId =  null;
                        if(actionBean.getFieldUpdateActions() != null){
                            Boolean isSiteAvailable = false;
                            JSONArray fieldActionsArr = actionBean.getFieldUpdateActions();
                            // Stops at the first site action with a concrete value. Null values
                            // and "$(...)" placeholders are skipped, but they still count as a
                            // site being present. The value "-1" means no site. For example, a
                            // site action with "$(x)" followed by one with 5 yields the site 5.
                            for(int j = 0; j < fieldActionsArr.length(); j++){
                                EntityBeanObject fieldActionBean = (EntityBeanObject) fieldActionsArr.getJSONObject(j);
                                String fieldName = fieldActionBean.getString("name");
                                if(fieldName.equals("site")){
                                    isSiteAvailable = true;
                                    Object fieldValue = fieldActionBean.opt("value");
                                    // skip empty values and placeholder expressions like $(...)
                                    if (fieldValue == null || (String.valueOf(fieldValue).startsWith("$(") && String.valueOf(fieldValue).endsWith(")"))) {
                                        continue;
                                    }
                                    actionSiteId = fieldValue;
                                    if(String.valueOf(fieldValue).equals("-1")) {
                                        actionSiteId = null;
                                    }
                                    break;
                                }
                            }
                            // For business rules with no site action, the fallback is the id of
                            // the rule's own group site, or null. A missing group leaves the site
                            // null, because JSONObject.NULL.equals(null) is true.
                            if(!isSiteAvailable && "business_rules".equals(ruleType)){
                                JSONObject groupObject = currentRuleBean.optJSONObject("group");
                                if(!JSONObject.NULL.equals(groupObject)){
                                    JSONObject siteObj = groupObject.optJSONObject("site");
                                    if(!JSONObject.NULL.equals(siteObj) && siteObj.has("id") && siteObj.opt("id") != null)
                                        actionSiteId = siteObj.opt("id");
                                    else
                                        actionSiteId = null;
                                }
                            }
                            // Records the site and the site-present flag for validateFieldValue to
                            // read when it builds the technician or group lookup filter.
                            WFActionTransientObject transObj = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(apiRequest);
                            transObj.setRuleActionSiteId(actionSiteId);
                            transObj.setIsSiteInFieldUpdateAction(isSiteAvailable);
                        }
                    }
                }
            }
        }
        super.validateFieldUpdateActions(actionBean, diff, apiRequest);
    }

    /**
     * When the parent rule is being copied to a site, an action carrying a custom function returns
     * early and skips the parent's validation and preprocessing.
     */
    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest != null && apiRequest.isSubRequest()){
            APIRequest parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
            if(parentRequest != null) {
                WFRuleTransientObject wfruleTransObj = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(parentRequest);
                if (wfruleTransObj != null && wfruleTransObj.getIsFromCopySite()) {
                    WFActionBean actionBean = (WFActionBean) newBean;
                    if(actionBean != null){
                        if(actionBean.getCustomFunctionAction() != null){
                            return;
                       }
                    }
                }
            }
        }
        super.validateAndPreProcess(oldBean, newBean);
    }

    /**
     * Only actions that include is_active can skip validation. An inactive notification action on
     * a business rule returns before the parent validation runs.
     */
    @Override
    public void validateNotificationAction(WFActionBean actionBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception{
        if(actionBean != null && actionBean.has("is_active")) {
            WFNotificationBean notificationAction = actionBean.getNotificationAction();
            if (notificationAction != null  && apiRequest != null && apiRequest.isSubRequest()) {
                APIRequest parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
                WFRuleBean currentRuleBean = parentRequest != null && parentRequest.inputData  != null ? (WFRuleBean) parentRequest.inputData.getCurrentBeanObject() : null;
                if(currentRuleBean != null){
                    String ruleType = currentRuleBean.getRuleType();
                    if(ruleType != null && "business_rules".equals(ruleType)) {
                       if(!actionBean.getIsActive()){
                           return;
                       }
                    }
                }
            }
        }
        super.validateNotificationAction(actionBean, diff, apiRequest);
    }

    @Override
    protected void validateNotificationTemplate(Map<String, FieldDiff> diff, APIRequest apiRequest, WFNotificationBean notificationAction, String module) throws Exception {
        Boolean isBusinessRule  = false;
        if(apiRequest != null && apiRequest.isSubRequest()){
            APIRequest parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
            WFRuleBean currentRuleBean = parentRequest != null && parentRequest.inputData  != null ? (WFRuleBean) parentRequest.inputData.getCurrentBeanObject() : null;
            if(currentRuleBean != null){
                String ruleType = currentRuleBean.getRuleType();
                if(ruleType != null && "business_rules".equals(ruleType) && notificationAction != null) {
                    isBusinessRule = true;
                }
            }
        }
        // isBusinessRule is true only when notificationAction is non-null. A business-rule
        // template with an id is checked by the request-specific business-rule check, and every
        // other case goes to the parent's check.
        if(isBusinessRule && notificationAction.getNotificationTemplate() != null && notificationAction.getNotificationTemplate().has("id")){
            RequestWorkFlowRuleUtil.getInstance().validateRequestBRNotificationTemplate(notificationAction.getNotificationTemplate().getLong("id"));
        }else{
            super.validateNotificationTemplate(diff, apiRequest, notificationAction, module);
        }
    }
}
