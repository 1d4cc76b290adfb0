/*
 * Handles the change entity and its sub-entities on top of the default entity handler, passing
 * most change-specific work to per-stage handlers kept in a map keyed by stage internal name, such
 * as "common", "Submission", "Planning", "Implementation" and "Close". handleOperation takes stage
 * convenience operations and the list-view filter preference itself and sends everything else to
 * the inherited handling. isAuthorized builds a merged bean, a field diff and a set of user-given
 * fields, then calls performStageWiseAuthorisation, which stores the stages it checked as the
 * USER_GIVEN_STAGES transient value. convertToDO and updateDOForEdit let stage listeners fill the
 * change DataObject and store it, plus the pre-edit copy, as transient values. The history and
 * trash hooks reshape diffs through stage handlers and stamp or clear DELETEDTIME.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.handler.CMBaseHandler;
import com.calvodex.servicedesk.changes.handler.CMCloseHandler;
import com.calvodex.servicedesk.changes.listener.CMBaseListener;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.changes.validator.CMBaseValidator;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler Implementation for change entity
 */
public class ChangeHandler extends DefaultEntityHandler {

    /**
    * Logger to log the details
    */
    private static final Logger LOGGER = Logger.getLogger(ChangeHandler.class.getName());
    
    /*Different utils used for change module*/
    private static AccessTheChange acChange;
    /**
     * These utility singletons are shared by every handler instance and are assigned once, by the
     * static block below.
     */
    private static ServiceDeskUtil sdUtil;
    private static ChangeODAPIUtil chgODUtil;
    private static ChangeTemplateODAPIUtil chgTpltUtil;
    private static ChangeAdminODAPIUtil chgAdminODUtil;

    /**
     * Stage handlers keyed by stage internal name. Each instance takes the map from chgODUtil in
     * its constructor. Lookups here use fixed keys and also stage names read from status JSON or
     * template definitions.
     */
    private final HashMap<String, CMBaseHandler> stageHandlerMap;
    
    static {
        // Runs once, when the class loads. chgODUtil must be set here before any constructor runs,
        // because the constructor reads the stage handler map from it.
        try {
            acChange = AccessTheChange.getInstance();
            sdUtil = ServiceDeskUtil.getInstance();
            chgODUtil = ChangeODAPIUtil.getInstance();
            chgAdminODUtil = ChangeAdminODAPIUtil.getInstance();
            chgTpltUtil = ChangeTemplateODAPIUtil.getInstance();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error getting instance of utils" + ex.getMessage());
        }
    }
    
    public ChangeHandler(Entity entity) throws Exception {
        super(entity);
        // Depends on the static block having set chgODUtil.
        this.stageHandlerMap = chgODUtil.getStageHandlers();
    }

    /**
     * Checks run in a fixed order. Stage-specific convenience operations come first, then
     * get_filter and set_filter. These three paths return without calling the inherited
     * handleOperation. Every other request goes to super, and a _links request with an entity id
     * also gets a permissions object added to its result.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        String convenienceOperation = apiRequest.convenienceOperationName;
        HashMap<String, String> convOpToHandlerMap = ChangeODAPIUtil.getStageSpecificConvOps();
        
        // The convenience operation name maps to a stage handler key, and that key picks the
        // handler from stageHandlerMap.
        if(convenienceOperation!=null && convOpToHandlerMap.containsKey(convenienceOperation)) {
        	LOGGER.log(Level.INFO, "Handling Convenience Operation: "+convenienceOperation);
        	String convOpStageHandler = convOpToHandlerMap.get(convenienceOperation);
        	// The stage handler's result is returned as is, so no default processing runs for
        	// these operations.
        	return stageHandlerMap.get(convOpStageHandler).handleconvenienceOperation(apiRequest, convenienceOperation);
        }
        else if("get_filter".equals(convenienceOperation)) {
	        Long accountId =  sdUtil.getAccountId();
	        // The saved CHANGE_VIEW preference is kept only if it is still a key of the change
	        // filter map. A deleted or unknown filter id is reset to null, so the fallback below
	        // runs.
	        String filterId = sdUtil.getUserPreference(accountId, "CHANGE_VIEW");
	        Map statusMap = CustomFilterUtil.getInstance().getFilterAsMap("change");
	        if (!statusMap.containsKey(filterId)) {
	        	filterId = null;
	        }
	        if (filterId == null) {
	            // The fallback depends on access. Users allowed common operations get the
	            // "all_changes" filter, and all others get "all_my_changes".
	            boolean isOperationPermitted = acChange.isCommonOperationsAllowed();
	            filterId = isOperationPermitted ? CustomFilterUtil.getInstance().getFilterIDFromName("change", "all_changes") : CustomFilterUtil.getInstance().getFilterIDFromName("change", "all_my_changes"); 
	        }
	        // filterId is a String here and is parsed to Long. The response wraps the filter's
	        // partial data under the list_view_filter entity.
	        JSONObject filterDetails = (JSONObject)SDPAPIUtil.getRefEntityPartialData(Entity.getByName("list_view_filter"), Long.valueOf(filterId));              
	        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("list_view_filter");
	        response.setData(filterDetails);
	        APIResult apiResult = new APIResult(response);
	        return apiResult;
        }
        else if("set_filter".equals(convenienceOperation)) {
        	// The id parameter is read as a String array, and only its first element is used. A
        	// non-numeric value makes Long.valueOf throw NumberFormatException before the
        	// preference is saved.
        	String[] params = (String[]) apiRequest.inputData.getParams().get("id");
            Long filterId = Long.valueOf(params[0]);
            sdUtil.setUserPreference(sdUtil.getAccountId(), "CHANGE_VIEW",filterId);
            EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("list_view_filter");
            // The set_filter response carries only an empty message object and no data.
            EntityMessages message = new EntityMessages();
            response.addMessages(message);
            APIResult apiResult = new APIResult(response);
            return apiResult;
        }
        // Every operation not matched above goes through the inherited handling.
        APIResult apiResult = super.handleOperation(apiRequest);
        
        // Runs only after super has built the result. The permissions for all stages of this
        // change and the requesting user are put under "permissions" in the result's JSON data.
        if("_links".equals(convenienceOperation) && apiRequest.entityId!=null) {
            Long changeId = apiRequest.entityId;
            Long userId = apiRequest.userId;
            JSONObject permResult = chgODUtil.getUIPermissionsForAllStages(changeId, userId);
	        JSONObject resultJSON = (JSONObject) apiResult.er.getData();
            resultJSON.put("permissions", permResult);
        }
        return apiResult;
    }
    
    @Override
    protected AllowedValues fillAllowedValueForField(InputData inputData, Long id, Entity entity, Field field, EntityOrRelationshipResponse er, EntityBeanObject thisEntityJSON) throws SDPAPIException {
        // Forwards every argument unchanged and adds nothing to the inherited allowed-value
        // handling.
        return super.fillAllowedValueForField(inputData, id, entity, field, er, thisEntityJSON);
    }
    
    /**
     * Decides access for change and change sub-entity requests. Requests that meet the outer
     * condition get the inherited check, the change access check and then stage-level checks. All
     * other requests are allowed outright at the final return.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {

        String entityName = apiRequest.entity.getName();
        LOGGER.log(Level.INFO,"Change Handler Is Authorized called >>> Entity Name: "+entityName);
        // Full checks run only when three conditions hold. Authorization and basic validation must
        // not be skipped and the request must not be an import. The request must not be a
        // sub-request. Also, either the convenience operation is not one of the four metadata
        // operations, or the user cannot access the change module. So metadata operations from
        // users with module access skip the checks.
        if ( (!apiRequest.requestPolicy.skipAuthorization && !apiRequest.requestPolicy.skipBasicValidation && !apiRequest.requestPolicy.isImport) && 
        (!"metainfo".equals(apiRequest.convenienceOperationName) && !"allowed_values".equals(apiRequest.convenienceOperationName) && !"allowed_values_for_fields".equals(apiRequest.convenienceOperationName) && !"udf_allowed_values".equals(apiRequest.convenienceOperationName) || !acChange.toAccessChangeModule())
            && !apiRequest.isSubRequest()) {
            
                // The inherited result is computed first. For links requests it is handed to
                // chgODUtil.handleLinks, which gives the final answer.
                boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
                if(info.isFromLinks()) {
                    return chgODUtil.handleLinks(info, eob, apiRequest, isAuthorized);
                } else {
                    // The &= keeps a denial from either the inherited check or the change access
                    // check.
                    isAuthorized &= acChange.isAuthorizedForAPIOperation(info, eob, apiRequest);
                    // _links and history requests skip the stage-level checks and return the
                    // combined result.
                    if(isAuthorized && !"_links".equals(apiRequest.convenienceOperationName) && !"history".equals(apiRequest.convenienceOperationName)) {
                        
                        EntityOperation operation = apiRequest.operation;
                        // oldBean is null when the request has no authInfo.
                        EntityBeanObject oldBean =  apiRequest.authInfo != null ? apiRequest.authInfo.oldBean : null;
                        EntityBeanObject mergedChangeBean = null;
                        Set<String> userGivenFields = new HashSet<>();
                        Map<String, FieldDiff> diffObject = null;
                        
                        Long templateId;
                        
                        // The change entity itself is handled in this branch. Sub-entities such as
                        // roles, notes and associations are handled in the else branch, which uses
                        // the parent change.
                        if (entityName.equals("change")) {
                            
                            // A DELETE that is not move_to_trash is a permanent delete. It is
                            // rejected with error 4017 unless the change already has a
                            // deleted_time, so only trashed changes can be deleted permanently.
                            if (operation.equals(EntityOperation.DELETE) && !"move_to_trash".equals(apiRequest.convenienceOperationName) && eob.isNull("deleted_time")) {
                                throw new SDPAPIException(4017);
                            }
                            // A trashed change is hidden from GET unless the user has the
                            // ViewChanges role.
                            if(operation.equals(EntityOperation.GET) && eob != null && !eob.isNull("deleted_time") && !apiRequest.isUserInRole("ViewChanges")) {
                                return false;
                            }
                            // GET, DELETE and restore-from-trash need no stage checks once they
                            // pass the checks above.
                            if (operation.equals(EntityOperation.GET) || operation.equals(EntityOperation.DELETE) || PreDefaultEntityHandler.DefaultOperations.RESTORE_FROM_TRASH.equals(PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName))) {
                                return true;
                            }
                            // For requests other than upload and images, only UPDATE builds a
                            // merged bean: a writable clone of oldBean with the incoming bean
                            // merged in. The keys of its diff against oldBean become
                            // userGivenFields. On ADD, mergedChangeBean and diffObject stay null
                            // and userGivenFields stays empty.
                            if (!"upload".equals(apiRequest.convenienceOperationName) && !"images".equals(apiRequest.convenienceOperationName)) {
                                if (operation.equals(EntityOperation.UPDATE)) {
                                    mergedChangeBean = (EntityBeanObject) oldBean.clone();
                                    mergedChangeBean.markreadonly(false);
                                    mergedChangeBean.merge(eob);
                                    diffObject = EntityBeanUtil.getDiff(oldBean, mergedChangeBean);
                                    userGivenFields = new HashSet<>(diffObject.keySet());
                                }
                            }
                            else {
                                // An upload or images request on ADD is allowed outright. For
                                // other operations the incoming bean acts as the merged bean,
                                // "attachments" is the only user-given field, and the diff is
                                // empty.
                                if (operation.equals(EntityOperation.ADD)) {
                                    return true;
                                }
                                mergedChangeBean = eob;
                                userGivenFields.add("attachments");
                                diffObject = new HashMap<>();
                            }
                            // The template id is worked out from the new and old beans. It selects
                            // the template properties that performStageWiseAuthorisation reads.
                            templateId = chgODUtil.setTransientValueTemplate(eob, oldBean, apiRequest);
                            // When the status in play has a stage, that stage's handler checks
                            // whether the status action is allowed. Stage names missing from the
                            // map fall back to the "common" handler, and a refusal denies the
                            // request.
                            JSONObject statusJSON = chgODUtil.fetchStatusJSONForAuth(eob, diffObject, apiRequest);
                            JSONObject stageJSON = statusJSON != null ? statusJSON.optJSONObject("stage") : null;
                            
                            if(stageJSON != null) {
                                String stageName = stageJSON.getString("internal_name");
                                CMBaseHandler stageInstance = stageHandlerMap.containsKey(stageName) ? stageHandlerMap.get(stageName) : stageHandlerMap.get("common");
                                if (!stageInstance.isStatusActionAuthorized(eob, statusJSON)) {
                                    return false;
                                }
                            }
                            
                            // ADD skips the stage-wise field checks and records all six stage
                            // names as user-given.
                            if (operation.equals(EntityOperation.ADD)) {
                                ArrayList<String> userGivenStages = new ArrayList<>(Arrays.asList("Submission", "common", "Planning", "Implementation", "Review", "Close"));
                                apiRequest.setTransientValue("USER_GIVEN_STAGES", userGivenStages);
                                return true;
                            }
                        }
                        else {
                        	// For a sub-entity the parent change stands in for the merged bean and
                        	// supplies the template, if it has one. The only user-given field is the
                        	// parent field this sub-entity maps to.
                        	mergedChangeBean = (EntityBeanObject) chgODUtil.getParentChangeJSON(apiRequest);
                            // The template id is null when the parent change has no template
                            // object.
                            templateId = mergedChangeBean.optJSONObject("template") == null ? null : mergedChangeBean.getJSONObject("template").getLong("id");
                            
                            // For sub-entities the diff compares the old bean with the current
                            // bean from the input, not with a merged bean.
                            diffObject = EntityBeanUtil.getDiff(oldBean, apiRequest.inputData.getCurrentBeanObject());
                            Map<String, String> entityToFieldMap = ChangeODAPIUtil.getEntityToFieldMap();
                            // Exactly one entry is added: the parent field mapped to this
                            // sub-entity. If the map has no entry for the name, null is added.
                            userGivenFields.add(entityToFieldMap.get(entityName));
                            
                            // Deleting a role is checked by the common validator against all roles
                            // of the parent change and its template properties. Processing then
                            // goes on to the stage-wise check.
                            if(entityName.equals("change_to_change_role") && operation.equals(EntityOperation.DELETE)) {
                                JSONArray changeRoles = chgODUtil.getAllRolesOfAChange(mergedChangeBean.getLong("id"));
                                HashMap templateProperties = chgTpltUtil.getTemplateProperties(templateId);
                                ((CMBaseValidator) chgODUtil.getStageValidators().get("common")).validateSubEntityDeletion("roles", changeRoles, apiRequest.entityId, templateProperties);
                            }
                            else if(entityName.equals("change_note") && (operation.equals(EntityOperation.UPDATE) || operation.equals(EntityOperation.DELETE))) {
                                // Notes can be edited or deleted only by the user recorded in
                                // performed_by. The Long userId is unboxed for the comparison.
                                long createdBy = oldBean.getJSONObject("performed_by").getLong("id");
                                long currentUser = apiRequest.userId;
                                if(createdBy != currentUser) {
                                	return false;
                                }
                            }
                            else if(Arrays.asList("request_caused_by_change", "request_initiated_change", "change_problem_association").contains(entityName)) {
                                JSONObject planStage = chgAdminODUtil.getChangeStagesFromInternalNames("Planning").getJSONObject(0);
                                return stageHandlerMap.get("Planning").isAuthorized(planStage, diffObject, mergedChangeBean, apiRequest);
                            }
                            else if(entityName.equals("change_project_association")) {
                                // Project associations are decided by the Implementation handler,
                                // using the first stage JSON returned for "Implementation".
                                JSONObject planStage = chgAdminODUtil.getChangeStagesFromInternalNames("Implementation").getJSONObject(0);
                                return stageHandlerMap.get("Implementation").isAuthorized(planStage, diffObject, mergedChangeBean, apiRequest);
                            }
                            else if(entityName.equals("release_change_association")) {
                                // Release associations use the same Implementation handler and
                                // stage as project associations.
                                JSONObject planStage = chgAdminODUtil.getChangeStagesFromInternalNames("Implementation").getJSONObject(0);
                                return stageHandlerMap.get("Implementation").isAuthorized(planStage, diffObject, mergedChangeBean, apiRequest);
                            }
                        }
                        // This call's result replaces isAuthorized. Every earlier check passed if
                        // execution gets here.
                        isAuthorized = performStageWiseAuthorisation(templateId, eob, diffObject, mergedChangeBean, userGivenFields, apiRequest);
                    }
                    return isAuthorized;
                }
        }
        return true;
    }
    
    /**
     * Walks the stages in the template's STAGE_DEFINITION map and lets each relevant stage handler
     * authorize the change. The order is that of HashMap iteration, so it is not fixed. On success
     * it stores USER_GIVEN_STAGES. On the first refusal it returns false and leaves that value
     * unset. Example: userGivenFields {"title"}, with "title" listed only under Planning in
     * STAGE_WISE_FIELDS, gives one call, to the Planning handler. If that call passes,
     * USER_GIVEN_STAGES becomes ["Planning"].
     */
    private boolean performStageWiseAuthorisation(
        Long templateId, EntityBeanObject eob, 
        Map<String, FieldDiff> diffObject, 
        EntityBeanObject mergedChangeBean, 
        Set<String> userGivenFields,
        APIRequest apiRequest
    ) throws Exception {
        ArrayList<String> userGivenStages = new ArrayList<>();
        HashMap templateProperties = chgTpltUtil.getTemplateProperties(templateId);
        HashMap stageWiseList = (HashMap) templateProperties.get("STAGE_WISE_FIELDS");
        HashMap stageMap = (HashMap) templateProperties.get("STAGE_DEFINITION");
        for (Object key : stageMap.keySet()) {
            String stageName = (String)key;
            JSONObject stage = (JSONObject) stageMap.get(stageName);
            CMBaseHandler stageInstance = stageHandlerMap.get(stageName);
            // The "common" stage is checked only for role sub-entity requests, or when the
            // incoming bean carries roles, site or group. Otherwise it is skipped.
            if (stageName.equals("common")) {
                if(apiRequest.entity.getName().equals("change_to_change_role") || (eob != null && (eob.has("roles") || eob.has("site") || eob.has("group")))) {
                    //Do nothing
                }
                else {
                    continue;
                }
            }
            else {
                ArrayList arrayList = (ArrayList) stageWiseList.get(stageName);
                // Other stages are checked only when at least one user-given field appears in that
                // stage's field list.
                if (userGivenFields == null || userGivenFields.size() <= 0 || Collections.disjoint(arrayList, userGivenFields)) {
                    continue;
                }
            }
            Boolean permission = stageInstance.isAuthorized(stage, diffObject, mergedChangeBean, apiRequest);
            // A stage handler can report, through the AUTH_SKIPPED_FIELD transient value, a field
            // it did not authorize. That field is added to userGivenFields, so stages visited
            // later in the loop may now match it. The value is cleared, and the stage is not
            // recorded as user-given.
            String skippedField = (String) apiRequest.getTransientValue("AUTH_SKIPPED_FIELD");
            if (skippedField != null) {
                userGivenFields.add(skippedField); 
                apiRequest.setTransientValue("AUTH_SKIPPED_FIELD", null);
            }
            else{
                userGivenStages.add(stageName);
            }
            // The stage is recorded before its permission is tested, but on refusal the list is
            // never stored.
            if (!permission) {
                return false;
            }
        }
        apiRequest.setTransientValue("USER_GIVEN_STAGES", userGivenStages); 
        return true;   
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        
        // The inherited diff is passed through the common stage handler, which gets both
        // DataObjects, before it is used for history.
        List<FieldDiff> diffForHistory = super.getDiff(olddo, newdo);
        diffForHistory = stageHandlerMap.get("common").getDiffForAddingHistory(diffForHistory, olddo, newdo);
        return diffForHistory;
    }
    
    @Override
    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
        // The inherited fill runs first. After it, the Close handler is given only newDO, not the
        // history row.
        super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
        String entityName = entityObj.getName();
        if (!entityName.equals("worklog") && !entityName.equals("change_task")) { // For worklog and child of task, history diff is modified separately, skip modifying these entities
            ((CMCloseHandler) stageHandlerMap.get("Close")).modifyFilledHistoryDiffRow(newDO);
        }
    }
    
    @Override
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        // change_task and worklog children keep the inherited history handling. All other children
        // are recorded as rows in the change history through addHistoryForChangeSubEntities.
        String childEntityName = childEntity.getName();
        if (!childEntityName.equals("change_task") && !childEntityName.equals("worklog")) {
            // For attachments this returns null, so the sub-entity history handler receives null
            // diffs.
            List<FieldDiff> differingValues = getHistoryDiffValuesForChildOperation(childEntity, childObj, childDO);
            LOGGER.log(Level.INFO, "Adding History for Child Entity: "+ childEntity.getName());
            addHistoryForChangeSubEntities(operation, childEntity.getName(), differingValues, childDO, entityIDMap);
        }
        else {
            super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
        }
    }
    
    @Override
    protected void addHistoryForChildUpdate(Long id, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        if (childEntity.getName().equals("worklog")) {
            // Worklog updates keep the inherited history handling.
            super.addHistoryForChildUpdate(id, childEntity, operationName, desc, differingValues, newdo, entityIDMap, additionalInfo);
        }
        else {
            // Non-worklog children are recorded only when some value actually differs; the edit's
            // stamps are left out, as from the change's own history.
            if (differingValues != null) {
                // The common handler filters the diffs with no old DataObject and the new one.
                differingValues = stageHandlerMap.get("common").getDiffForAddingHistory(differingValues, null, newdo);
            }
            // If filtering leaves no diffs, no history row is written.
            if (differingValues != null && !differingValues.isEmpty()) {
                addHistoryForChangeSubEntities(operationName, childEntity.getName(), differingValues, newdo, entityIDMap);
            }
        }
    }
    
    /**
     * Picks a stage handler and a history operation name from the child entity name. It then fills
     * one row of the change entity's history table and hands it, with the diffs, to that handler.
     * Children not listed here, and descriptive-field adds, return without writing anything.
     */
    private void addHistoryForChangeSubEntities(String operationName, String entityName, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap) throws Exception {
        
        LOGGER.log(Level.INFO, "Handling History for Child Entity: "+entityName);
        
        String operationNameForHistory = null;
        CMBaseHandler stageHandler = null;
        
        if (entityName.equals("change_to_change_role")) {
            // Every role operation, including add and delete, is recorded as UPDATE.
            operationNameForHistory = "UPDATE";
            stageHandler = stageHandlerMap.get("common");   
        }
        else if(entityName.equals("change_project_association")){
            stageHandler = stageHandlerMap.get("Implementation");
            // Example: an operationName ending in "add", with INITIATED_BY equal to "change",
            // gives "ADD_parentChangeAssociation". Any other ending gives a name starting with
            // REMOVE_.
            operationNameForHistory = operationName.endsWith("add") ? "ADD_" : "REMOVE_";
            // INITIATED_BY is read from the first ChangeToProjects row of the new DataObject.
            String initiatedBy = (String) newdo.getFirstValue("ChangeToProjects", "INITIATED_BY");
            operationNameForHistory += (initiatedBy.equals("change") ? "parentChangeAssociation" : "parentProjectAssociation");
        }
        else {
            if (entityName.equals("downtime")) {
                stageHandler = stageHandlerMap.get("Planning");
            }
            else if (entityName.equals("change_descriptive_field")) {
                if(operationName.contains("add")){
                    /* No separate history entry is added when a descriptive field is added */
                    return;
                }
                stageHandler = stageHandlerMap.get("common");
            }
            else if (entityName.equals("change_note")) {
                stageHandler = stageHandlerMap.get("Submission");
            }
            else if (entityName.equals("attachment")) {
                stageHandler = stageHandlerMap.get("common");
            }
            else {
                return;
            }
            
            // The checks run in order, edit then delete then add. A name containing none of them
            // leaves the history operation name null.
            if(operationName.contains("edit")) {
                operationNameForHistory = "UPDATE";
            }
            else if(operationName.contains("delete")) {
                operationNameForHistory = "DELETE";
            }
            else if(operationName.contains("add")) {
                operationNameForHistory = "ADD";
            }
        }
        // The history row goes to the parent change's history table, not to a table of the child.
        String historyTable = Entity.getByName("change").getHistoryTable();
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        Long userId = APIContext.getLoggedInUserId();
         
        Row r = new Row(historyTable);
        // The description is an empty string. The foreign-key mappings for the child come from
        // fillFKMappingsForChildHistory, using the operation name and the entity id map.
        fillHistoryRow(r, operationNameForHistory, userId, "", newdo, null, entityIDMap, fillFKMappingsForChildHistory(operationName, entityName, entityIDMap));
        historyDO.addRow(r);
        // The history DataObject holds only the row filled above when it reaches the stage
        // handler.
        stageHandler.addHistoryForChangeSubEntities(entityName, operationName, operationNameForHistory, historyDO, newdo, differingValues);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        String entityName = apiRequest.entity.getName();
        // The inherited conversion runs first. For the change entity, stage listeners then add
        // details, and the result is stored as CHANGE_DO for later use in the same request.
        DataObject changeDO = super.convertToDO(apiRequest);
        if (entityName.equals("change")) {
            addDODetails(changeDO, apiRequest);
            apiRequest.setTransientValue("CHANGE_DO",changeDO);
        }
        return changeDO;
    }

    @Override
    public void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        String entityName = apiRequest.entity.getName();
        if(entityName.equals("change")) {
            // The clone is taken before super applies the edit, so OLD_CHANGE_DO keeps the
            // pre-edit state. Cloning after the super call would make both copies the same.
            DataObject oldDO = (DataObject) dobj.clone();
            apiRequest.setTransientValue("OLD_CHANGE_DO",oldDO);
            super.updateDOForEdit(apiRequest, dobj);
            addDODetails(dobj, apiRequest);
            // CHANGE_DO is the edited DataObject, after the listeners have added their details.
            apiRequest.setTransientValue("CHANGE_DO",dobj);
        }
        else{
            super.updateDOForEdit(apiRequest, dobj);
        }
    }
    
    private void addDODetails(DataObject dobj, APIRequest apiRequest) throws Exception {
        
        ((CMBaseListener) chgODUtil.getStageListeners().get("Submission")).addDetailsInDO(dobj, apiRequest);
        
        // Status-specific details are added only when USER_GIVEN_STATUSINFO is set and has a
        // stage. A stage name with no listener falls back to the "common" listener.
        JSONObject statusJSON = (JSONObject) apiRequest.getTransientValue("USER_GIVEN_STATUSINFO");
        JSONObject stageInfo = (statusJSON != null && !statusJSON.isNull("stage")) ? statusJSON.optJSONObject("stage") : null;
        if (stageInfo != null) {
            CMBaseListener stageInstance = (CMBaseListener) chgODUtil.getStageListeners().get(stageInfo.optString("internal_name"));
            if (stageInstance == null) {
                stageInstance = (CMBaseListener) chgODUtil.getStageListeners().get("common");
            }
            stageInstance.addStatusSpecificDetailsinDO(dobj, apiRequest);
        }
    }
    
    @Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        LOGGER.log(Level.INFO, "Applying scoping Rules for GET ALL");
        String entityName = apiRequest.entity.getName();
        // The site and group restriction applies only to change lists when authorization is not
        // skipped. A null criteria from the utility leaves the query untouched.
        if (entityName.equals("change") && !apiRequest.requestPolicy.skipAuthorization) {
            Criteria changeCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2");
        	if(changeCrit != null) {
                query.setCriteria(changeCrit);
        	}
        }
	}

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject metainfo = super.getMetaInfoFor(apiRequest);
        // The common handler adds its data to the inherited metainfo object in place, before it is
        // returned.
        stageHandlerMap.get("common").addAdditionalDataInMetaInfo(apiRequest, metainfo);
        return metainfo;
    }

    @Override
    protected List<String> getTableListForMetaInfoCache(String module) {
    	// The inherited list is copied into a new list before ChangeRoles is appended, so the list
    	// from super is not modified.
    	List metainfo_tables = super.getTableListForMetaInfoCache(module);
    	List all_tables = new ArrayList<String>();
    	all_tables.addAll(metainfo_tables);
    	all_tables.add("ChangeRoles");
    	return all_tables;
    }
    
    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        // A field starts as included if the inherited rule allows it or if it is standalone CRUD.
        // The context-specific rules below can only narrow that.
        boolean toInclude = super.includeFieldInMetainfo(field, inputData, parentInfo) || field.isStandaloneCRUD();
        JSONObject inputJSON = inputData.getInputJSON();

        // The list view keeps only single-valued fields that have a column or hold UDFs, minus
        // standalone CRUD fields and description. So the standalone CRUD allowance above does not
        // apply here.
        if("list_view".equals(inputData.getContextParam())) {
            toInclude = toInclude && !field.isCollection() && !field.isStandaloneCRUD() && (field.getColumnName()!=null || field.isUDFFieldHolder()) && !field.getName().equals("description");
        }

        else if(inputJSON!=null && "list_view_filter".equals(inputJSON.optString("for"))){
            toInclude = toInclude && !"downtimes".equals(field.getName()) && !"next_review_on".equals(field.getName()) && !"roles".equals(field.getName()) && !"sla".equals(field.getName()) && !"notes".equals(field.getName()) && !"attachment".equals(field.getRefEntityName()) && !"change_descriptive_field".equals(field.getRefEntityName()) && !"assets".equals(field.getName()) && !"deleted_time".equals(field.getName())  && !"description".equals(field.getName());
        }
        else if("workflow".equals(inputData.getContextParam())){
            // In the workflow context these plan, detail, checklist and UDF fields keep their
            // starting inclusion. Other fields must also have a display value and must not be
            // standalone CRUD or one of the listed names.
            boolean isDefaultPlanOrUdf = field.getName().equals("udf_fields") || field.getName().equals("checklist") || field.getName().equals("close_details") || field.getName().equals("review_details") || field.getName().equals("back_out_plan") || field.getName().equals("roll_out_plan") || field.getName().equals("impact_details");
            if(isDefaultPlanOrUdf){
                return toInclude;
            }
            toInclude = toInclude && !field.isStandaloneCRUD() && field.getDisplayValue()!=null && !field.getName().equals("sla") && !field.getName().equals("workflow") && !field.getName().equals("completed_time") && !field.getName().equals("next_review_on") && !field.getName().equals("sla_violation");
        }
        return toInclude;
    }
    
    protected JSONObject getCustomAttibutesForField(Field field, boolean includeSubFields, APIRequest apiRequest) {
        // Custom metainfo attributes for a field come from the Submission stage handler.
        return stageHandlerMap.get("Submission").getCustomAttrInMetaInfoFields(field, includeSubFields, apiRequest);
    }

    @Override
    public void scopeEntityData(APIRequest apiRequest, EntityBeanObject obj) {
        // Only the change entity itself gets stage-wise scoping. Sub-entity data is left
        // unchanged.
        if(apiRequest.entity.getName().equals("change")){
            scopeStageWiseData(apiRequest, obj);
        }
    }

    /**
     * Each stage from the admin list that has a handler may scope the bean in place, in the order
     * the list gives. Nothing runs when the bean has no id. Exceptions are printed and swallowed,
     * so stages before a failure may already have changed the bean.
     */
    private void scopeStageWiseData(APIRequest apiRequest, EntityBeanObject obj) {
        LOGGER.log(Level.FINER, "Applying field-wise scoping for Change GET");
        try {
            JSONArray stages = chgAdminODUtil.getAllStages();
            Long changeId = obj.getId();
            if(changeId != null) {
                for(int k=0; k<stages.length(); k++){
                    JSONObject stageJSON = stages.optJSONObject(k);
                    // The internal_name value is used directly as the map key. Stages without a
                    // handler are skipped.
                    CMBaseHandler instance = stageHandlerMap.get(stageJSON.get("internal_name"));
                    if(instance != null) {
                        instance.scopeEntityData(stageJSON, apiRequest, changeId, obj);
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Worklog names are transformed by TaskUtil and get "worklog" appended. Otherwise, ADD becomes
     * COPY when the current request names a change to copy and CREATE when it does not, and edit
     * becomes UPDATE. Any other operation passes through unchanged, and the comparisons ignore
     * case.
     */
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        String operationNameForHistory = operation;
        String entityName = entityObj.getName();
        if("worklog".equals(entityName)) {
            operationNameForHistory = TaskUtil.getInstance().transformOperationNameForHistory(operation, entityIDMap);
            return operationNameForHistory+"worklog";
        }
        if(operation.equalsIgnoreCase("ADD")) {
            operationNameForHistory = chgODUtil.getCopyChangeID(APIContext.getAPIRequest()) != null ? "COPY" : "CREATE";
        }
        else if(operation.equalsIgnoreCase("edit")) {
            operationNameForHistory = "UPDATE";
        }
        return operationNameForHistory;
    }
    
    @Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {

        /*
         * Closure code is matched through a subquery on its relationship table.
        */
        if (APIContext.getAPIRequest() == null && "closure_code".equals(field.getName())) {
            // The subquery selects the referring column from the closure code's relationship
            // table. The outer criteria compares the change's identifier column with that set.
            // This path is used only when no API request is in context.
            String relationshipTable = field.getTableName();
            Field idField = EntityFields.getIdentifierField(entity);
            String refColumn = getReferringColumnName(field);
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable(relationshipTable));
            subQuery.addSelectColumn(Column.getColumn(relationshipTable, refColumn));
            int mainQueryComparator = 8;
            // With a null value the subquery has no filter, and only the outer comparator changes.
            // Example: comparator 0 or 8 gives an outer comparator of 9, and any other comparator
            // gives 8. With a value, the subquery filters on the field's column with the caller's
            // comparator, and the outer comparator stays 8.
            if(val == null) {
                mainQueryComparator = (comparator==0 || (comparator==8)) ? 9 : 8;
            }
            else {
                subQuery.setCriteria(new Criteria(Column.getColumn(relationshipTable, field.getColumnName()), val, comparator));
            }
            DerivedColumn dc = new DerivedColumn(idField.getColumnName(), subQuery);
            return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), dc, mainQueryComparator);
        }
        return super.getCriteriaForField(field, val, comparator);
    }
    
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // The Submission handler adds its criteria first, and the inherited method then works on
        // that result.
        baseCrit = stageHandlerMap.get("Submission").addCriteriaForAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
    }
    
    @Override
    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        // Only DELETE operations reach the inherited system log. All other operations return
        // without logging.
        if(!operation.equals(EntityOperation.DELETE)) {
            return;
        }

        
        LOGGER.log(Level.INFO, "System Log populated for Change "+operation.name());
        super.populateSystemLog(resultJSON, operation, fieldDiff);
    }
    
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
    	// The value is returned unchanged, with no lookup of the referred entity's name.
    	return value;
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRow) throws Exception {
        
        // The diff array is changed in place, first by the common handler and then by the Close
        // handler, so Close sees common's output. The inherited transform runs last. A history
        // JSON without a "diff" array makes getJSONArray throw JSONException.
        JSONArray diffArray = historyJson.getJSONArray("diff");
        stageHandlerMap.get("common").transformHistoryDiff(diffArray, historyRow);
        stageHandlerMap.get("Close").transformHistoryDiff(diffArray, historyRow);
        return super.transformHistoryJson(historyJson, historyRow);
    }
    
    @Override
    public void edit(APIRequest apiRequest) {
        super.edit(apiRequest);
        // For top-level edits flagged updatedViaWorkflow, the saved change is fetched again and
        // merged into the response bean. The response then shows values the workflow changed. A
        // failure is printed, and the unmerged response is kept.
        if(!apiRequest.isSubRequest() && apiRequest.getTransientValue("updatedViaWorkflow")!=null && apiRequest.er.getData()!=null && apiRequest.er.getData() instanceof EntityBeanObject){
            try {
                EntityBeanObject resultJSON = get(apiRequest.entityId);
                ((EntityBeanObject) apiRequest.er.getData()).merge(resultJSON);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
	public String getColumnNameForHistoryDiff(Field field) {
        String columnName = field.getColumnName();
        String entityName = field.getEntity().getName();
        // Any entity whose name contains "task" takes its history key from TaskUtil, before the
        // worklog and field-name rules are checked.
        if(entityName.contains("task"))     /*No I18N*/
        {
            return TaskUtil.getInstance().getTaskAttributeToKey(columnName);
        }
        if("worklog".equals(entityName))
        {
            // Example: the worklog column "TIMESPENT" becomes "Timespent".
            return columnName.substring(0,1).toUpperCase() + columnName.substring(1).toLowerCase();
        }
        // This flag is read from the handler's own entity, while the checks above use the field's
        // entity.
        if(entity.isFieldNameInHistoryDiff()) {
            return field.getName();
        }
        return columnName;
    }
    
    @Override
    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws JSONException, Exception {
        if ("worklog".equals(entityObj.getName())) {
            // For worklogs the id is removed, and the numeric time_spent is replaced with its
            // display string before the inherited diff is built.
            partialObj.remove("id");
            Long timeSpentValue = (Long) partialObj.opt("time_spent");
            partialObj.putOpt("time_spent", WorklogUtil.getInstance().getTimeSpentDisplayString(timeSpentValue,
                        entityObj.getFieldByName("time_spent")));
        }
        else if ("attachment".equals(entityObj.getName())) {
            // Attachments produce no history diff values.
            return null;
        }
        return super.getHistoryDiffValuesForChildOperation(entityObj, partialObj, childDO);
    }

    @Override
    protected String[] getFieldsForAllowedValues() {
        // Allowed-value lists for changes show only each change's id and title.
        return new String[]{"id", "title"};
    }

    @Override
    protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        Criteria criteria = super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, apiRequest);
        
        // Applies only when a relation entity's "change" field is offered under
        // release_change_association. There, changes in closing statuses and changes already
        // linked to a release are removed from the choices.
        if(referringEntity.isRelationEntity() && referringField.getName().equals("change") && apiRequest.navigationInfo.getParentEntity().getName().equals("release_change_association")) {
            JSONArray closedStatuses = ChangeAdminODAPIUtil.getInstance().getCloseProminentStatusIDS();
            Long[] closedStatusIds = new Long[closedStatuses.length()];
            // Example: closing statuses [{"id":5},{"id":7}] give closedStatusIds {5, 7}, which are
            // matched against ChangeDetails.WFSTATUSID.
            for (int i = 0, length = closedStatuses.length(); i < length; i++) {
                JSONObject statusIdObj = closedStatuses.getJSONObject(i);
                closedStatusIds[i] =  statusIdObj.getLong("id");
            }
            Criteria notClosed = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closedStatusIds,  9);

            /* Excludes changes that are already associated with a release that is not in trash */
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable(referringField.getTableName()));
            subQuery.addJoin(new Join(referringField.getTableName(),"ReleaseDetails", new String[]{"RELEASEID"}, new String[]{"RELEASEID"}, 2));
            Criteria trashCrit = new Criteria(Column.getColumn("ReleaseDetails", "DELETEDTIME"), null,0);
            subQuery.setCriteria(trashCrit);
            subQuery.addSelectColumn(Column.getColumn(referringField.getTableName(), referringField.getColumnName()),0);
            DerivedColumn column = new DerivedColumn(referringField.getColumnName(),subQuery);
            Criteria noReleaseAssociated = new Criteria(Column.getColumn("ChangeDetails", referringField.getColumnName()), column, 9);

            Criteria associationCriteria = notClosed.and(noReleaseAssociated);
            // The new criteria is ANDed onto the inherited criteria, or used alone when the
            // inherited one is null.
            criteria = criteria!=null ? criteria.and(associationCriteria) : associationCriteria;
            // Users with a site restriction also get the change site and group restriction ANDed
            // in front.
            if(ServiceDeskUtil.getInstance().doesUserHaveSiteRestriction()){
                criteria = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2").and(criteria);
            }
        }
        return criteria;
    }

    protected boolean isTrashedInstance(EntityBeanObject ebo){
		// A null bean counts as not trashed. Any non-null deleted_time counts as trashed.
		if(ebo==null)
		{
			return false;
		}
        if(!ebo.isNull("deleted_time")){
            return true;
        }
        return false;
    }

    @Override
    protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entitymesages, APIRequest request, boolean moveToTrash) throws Exception {
        
        // One timestamp is shared by the whole batch when moving to trash. When restoring, the
        // value stays null, so DELETEDTIME is cleared.
        Long deletedTime = null;
        if(moveToTrash) {
            deletedTime = System.currentTimeMillis();
        }
        JSONObject userInput = request.inputData.getInputJSON();

        for (Long changeId : entityData.keySet()) {
            Pair<EntityBeanObject, DataObject> data = entityData.get(changeId);
            DataObject changeDO = data.getValue();

            // The clone is changed, not the original, so changeDO still holds the previous state
            // for the history diff.
            DataObject newDO = (DataObject) changeDO.clone();
            Row changeRow = newDO.getRow("ChangeDetails");
            changeRow.set("DELETEDTIME", deletedTime);
            newDO.updateRow(changeRow);
            // History is written before the common handler's trash or restore step and before the
            // update is saved, once for each change in the batch.
            addHistoryForOperation(changeId, request.convenienceOperationName, null, newDO, changeDO, request.navigationInfo, null, null);
            stageHandlerMap.get("common").handleChangeTrashRestore(changeId, request, userInput, moveToTrash, (String)changeRow.get("TITLE"));
            DataAccessUtil.getInstance().update(newDO);
        }
        // The inherited trash handling runs only after every change in the batch has been updated.
        super.handleTrash(entityData, entitymesages, request, moveToTrash);
    }

    /**
     * Both criteria test ChangeDetails.DELETEDTIME, the column handleTrash sets, against null. The
     * flag chooses comparator 0 or 1.
     */
    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {

        if(excludeTrashCriteria) {
            return new Criteria(Column.getColumn("ChangeDetails", "DELETEDTIME"), null,0);
        }
        return new Criteria(Column.getColumn("ChangeDetails", "DELETEDTIME"), null, 1);
    }

    /**
     * Change records take part in trash handling, with the trash state kept in DELETEDTIME.
     */
    protected boolean isTrashable(){
        return true;
    }

    /**
     * This name labels the trash filter for changes.
     */
    public String getTrashFilterName(){
        return "trashed_changes";
    }

}
