/*
 * Handles individual request business rules, which belong to rule groups. It adds a GET
 * "dollar_variables" convenience operation, and its authorization checks match those of the group
 * handler. Meta info is built only for a supported module_type given in the input, and list
 * searches must filter on a field whose name contains "group". New rules are numbered after the
 * highest order in their group, except sub-rules, which take their order from the request's
 * transient rule object. Other overrides set up service UDF loading before JSON conversion, clean
 * up notification templates after delete, hide service_request rules, and build the criteria
 * validator used for rule conditions.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.validator.RequestWorkFlowCriteriaValidator;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestBusinessRuleHandler extends WFRuleHandler {

    public RequestBusinessRuleHandler(Entity entity) {
        super(entity);
    }

    /**
     * GET dollar_variables: the variables a rule's notification may use, listed by the request
     * workflow util for those who may configure notifications.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        // The operation name is compared ignoring case, and only GET takes this path; any other
        // method with this name goes to the parent.
        if ("dollar_variables".equalsIgnoreCase(apiRequest.convenienceOperationName) && apiRequest.operation == EntityOperation.GET) {
            RequestWorkFlowRuleUtil ruleUtil = RequestWorkFlowRuleUtil.getInstance();
            // Skip-authorization requests bypass the notification permission check; everyone else
            // needs it or gets 4002.
            if (!apiRequest.requestPolicy.skipAuthorization && !ruleUtil.isNotificationDollarVariableOperationAuthorized()) {
                throw new SDPAPIException(4002);
            }
            // A request without input data passes a null input JSON on to the util.
            JSONObject inputJson = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON();
            return ruleUtil.handleDollarVariableOperation(apiRequest, apiRequest.convenienceOperationName, inputJson);
        }
        return super.handleOperation(apiRequest);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob,APIRequest apiRequest) throws Exception {
        // The parent result is kept until the end, but the bypass and role checks below can
        // override it.
        Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob,apiRequest);
        if(apiRequest.requestPolicy.skipAuthorization || HdServiceDeskUtil.getInstance().isSystemUserInAPI()){
            return true;
        }
        // Holding SDSiteAdmin without HelpdeskConfig is refused even if the parent allowed it.
        if(ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDSiteAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig")){
            return false;
        }
        // Meta information and allowed values require business rule configuration roles
        ArrayList defaultConvenienceOp = new ArrayList();
        defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES);
        defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS);
        defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.METAINFO);
        // The listed-role check applies only to the allowed-values and metainfo convenience
        // operations, and only when the parent already allowed access.
        if(isAuthorized && apiRequest.convenienceOperationName != null && defaultConvenienceOp.contains(PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName))){
            if(!HdServiceDeskUtil.getInstance().isUserContainsRole(new String[]{"IncidentBusinessRuleConfig","ServiceRequestConfig"}, apiRequest.userId, false)){
                return false;
            }
        }
        return isAuthorized;
    }

    @Override
    public JSONObject getInputDataForEntityMeta(APIRequest apiRequest,Field field,String forMeta,WorkFlowConfig.ActionType type) throws Exception{
        JSONObject metaInfoInput = null;
        // Without workflow meta details on the request, or without a module type, the method
        // returns null.
        WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
        if(metaDetails != null){
            String moduleType = metaDetails.getModuleType();
            if(moduleType != null && !moduleType.equals("")){
                if(RequestWorkFlowRuleUtil.getInstance().supportedModuleTypes().contains(moduleType)){
                    // Only the text before the first underscore is kept: a module type
                    // service_request would become service, giving "service_" plus the entity name
                    // plus ".criteria" for criteria meta.
                    moduleType = moduleType.split("_")[0];
                    if("criteria".equals(forMeta) || "field_update".equals(forMeta)){
                        metaInfoInput = new JSONObject();
                        metaInfoInput.put("for", moduleType+"_"+entity.getName()+"."+forMeta);
                    }
                    else if("custom_function".equals(forMeta)){
                        // Custom-function meta comes from the parent; any other forMeta value
                        // leaves the result null.
                        return super.getInputDataForEntityMeta(apiRequest, field, forMeta, type);
                    }
                }
            }
        }
        return metaInfoInput;
    }

    @Override
    protected boolean includeFieldInMetainfo(Field field,InputData inputData ,NavigationInfo parentInfo) {
        // module_type is never listed among the metainfo fields, whatever the parent would decide.
        if("module_type".equals(field.getName())){
            return false;
        }
        return super.includeFieldInMetainfo(field, inputData, parentInfo);
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception{
        // Meta info needs input JSON holding a module_type found in the supported list; a missing
        // or unsupported one is rejected with 4001 naming module_type.
        if((apiRequest.inputData != null && apiRequest.inputData.getInputJSON()!= null && apiRequest.inputData.getInputJSON().has("module_type") && RequestWorkFlowRuleUtil.getInstance().supportedModuleTypes().contains(apiRequest.inputData.getInputJSON().optString("module_type")))){
            return super.getMetaInfoFor(apiRequest);
        }else{
            throw new SDPAPIException(4001, "module_type");
        }
    }


    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception{
        // A search rule is required, as in the group handler, so rules are never listed
        // unfiltered.
        if(apiRequest.inputData.getListInfo().getSearchRule() == null){
            throw new SDPAPIException(4012,"search_criteria");
        }
        JSONObject listInfo = apiRequest.inputData.getListInfo().getListInfo();

        Object searchObj = listInfo.get("search_criteria");

        String fieldName = null;
        Boolean isGroupPresent = false;
        if (searchObj instanceof JSONArray){
            for(int i=0; i<((JSONArray)searchObj).length();i++){
                JSONObject search = ((JSONArray)searchObj).optJSONObject(i);
                fieldName = search.optString("field");

                // Any field name containing "group" counts, not just an exact match, and the scan
                // stops at the first match.
                if(fieldName!= null && fieldName.contains("group")) {
                    isGroupPresent = true;
                    break;
                }
            }

            if(!isGroupPresent){
                throw new SDPAPIException(4012,"group");
            }
        }else{
            // Any non-array search_criteria is cast to a single JSONObject and must also name a
            // group field.
            fieldName = ((JSONObject)searchObj).optString("field");
            if(fieldName == null || !fieldName.contains("group")){
                throw new SDPAPIException(4012,"group");
            }
        }
        // Parent scoping runs only once a group filter is confirmed.
        super.applyScopingRulesForSelectQuery(query, apiRequest);
    }

    public Long getNextRuleOrderID(WFRuleBean inputBean) throws Exception{

        Long orderId = null;
        // A null bean gives a null order.
        if(inputBean != null) {
            // Sub-rules take their order from the request's transient rule object, with no
            // database query.
            if(inputBean.isSubRule()){
                WFRuleTransientObject wfRuleTransientObject = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(APIContext.getAPIRequest());
                return wfRuleTransientObject.getSubRuleOrderID();
            }
            Long groupId = null;
            // A missing or JSON-null rule group leaves groupId null, and that null is still used
            // in the group criterion.
            if (inputBean.getRuleGroup() != null && !JSONObject.NULL.equals(inputBean.getRuleGroup())) {
                groupId = inputBean.getRuleGroup().getLong("id");
            }

            Field orderField = EntityFields.getFieldByName(entity, "order");
            Field groupField = EntityFields.getFieldByName(entity, "group");
            SelectQueryImpl sqi = new SelectQueryImpl(new Table(entity.getIdentifierField().getTableName()));
            // Only the maximum order is selected, with no grouping, so row 0 holds one aggregate
            // for the whole group.
            sqi.addSelectColumn(Column.getColumn(orderField.getTableName(), orderField.getColumnName()).maximum());

            Criteria groupCriteria = new Criteria(Column.getColumn(groupField.getTableName(), groupField.getColumnName()), groupId, 0);
            sqi.setCriteria(groupCriteria);
            CVTableModelImpl sqlImpl = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sqi);
            // Example: a group whose highest order is 3 gives 4; an empty group gives a null
            // maximum and starts at 1.
            if (sqlImpl.getValueAt(0, 0) != null) {
                orderId = Long.parseLong(sqlImpl.getValueAt(0, 0).toString()) + 1;
            } else {
                orderId = new Long(1);
            }
        }

        return orderId;


    }

    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        if (entity.isSysLogEnabled()) {
            try {
                // Logging errors are printed and swallowed, so the operation that triggered the
                // log still completes.
                RequestWorkFlowRuleUtil.getInstance().populateSystemLogForWFRule(resultJSON, operation, fieldDiff, "Business Rule");

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        // The module type is read from the first WFRule row of the loaded data.
        Row wfRuleRow = dobj.getFirstRow("WFRule");
        String moduleType = (String) wfRuleRow.get("MODULE_TYPE");
        if("service_request".equals(moduleType)) {
            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
            // The service UDF setting must be applied before the parent conversion runs, which is
            // why it comes first.
            woTransObj.setLoadUdfFor("service");
        }
        return super.convertToJSON(apiRequest,dobj);
    }

    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {

        // Unlike single-record conversion, lists always load service UDFs, whatever module types
        // the listed rules have.
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        woTransObj.setLoadUdfFor("service");

        return super.converToJSONArray(apiRequest, query, listInfo);
    }


    @Override
    protected void handleDelete(DataObject entityDO,APIRequest apiRequest,EntityBeanObject entityJSON) throws  DataAccessException,Exception {
        // The parent delete runs first; template cleanup then works from the entity JSON passed
        // in, not from the database.
        super.handleDelete(entityDO,apiRequest,entityJSON);
        try {
            JSONArray actionsArr = entityJSON.optJSONArray("actions");
            if (actionsArr != null) {
                for (int i = 0; i < actionsArr.length(); i++) {
                    if (actionsArr.getJSONObject(i) != null && !JSONObject.NULL.equals(actionsArr.getJSONObject(i))) {
                        // Each non-null action entry is cast to WFActionBean and its business-rule
                        // notification templates are deleted one by one.
                        WFActionBean action = (WFActionBean) actionsArr.getJSONObject(i);
                        RequestWorkFlowRuleUtil.getInstance().deleteBRNotificationTemplates(action);
                    }
                }
            }
        }catch (Exception e){
            // Cleanup failures are printed and not rethrown, so they do not fail the delete
            // request.
            e.printStackTrace();
        }
    }

    @Override
    public void applyEntityScope(SelectQuery query) {
        // Parent scope comes first; the service_request exclusion is then ANDed on for users
        // failing the access check.
        super.applyEntityScope(query);

        try {

            // Hide service request rules from users without service business rule access
            if (!ServiceCatalogUtil.getInstance().isUserHasAccessForServiceBR()) {
                Field moduleTypeField = EntityFields.getFieldByName(entity, "module_type");

                if (moduleTypeField != null && query != null) {
                    // This comparator differs from the equality comparator used for group and
                    // order lookups, so service_request rules are removed from the results.
                    Criteria crit = new Criteria(Column.getColumn(moduleTypeField.getTableName(), moduleTypeField.getColumnName()), "service_request", 1, false);
                    Criteria oldCriteria = query.getCriteria();
                    if (oldCriteria != null) {
                        query.setCriteria(oldCriteria.and(crit));
                    } else {
                        query.setCriteria(crit);
                    }
                }
            }
        }catch (Exception e){
            // Exceptions are printed, leaving only the parent scope on the query.
            e.printStackTrace();
        }
    }

    public RuleValidator getRuleValidatorInstance(Entity entityForRule, EntityBeanObject currentBean) throws SDPAPIException {
        // The rule entity's handler is cast to PreDefaultEntityHandler to find the entity the
        // current bean refers to.
        EntityHandler handler = (EntityHandler) entityForRule.getHandlerInstance();
        if(APIContext.getAPIRequest() != null) {
            WorkFlowMetaDetails details = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(APIContext.getAPIRequest());
            // When the current API request carries workflow meta details, they are passed to the
            // validator; otherwise it is built without them.
            if (details != null) {
                return new RequestWorkFlowCriteriaValidator(((PreDefaultEntityHandler)handler).getRefferedEntity(currentBean),currentBean,details);
            }
        }
        return new RequestWorkFlowCriteriaValidator(((PreDefaultEntityHandler)handler).getRefferedEntity(currentBean),currentBean);
    }
}
