/*
 * Adapts the generic field-update workflow action to work orders by overriding the superclass's
 * processing steps. processCompleteJSONToUpdate cleans the whole update JSON, and
 * validateAndPreProcessCompleteJSONToUpdate revalidates it when the template changes. Per-field
 * steps rewrite resource question names and option values, may drop a cancel-status update,
 * reconcile group against technician and hold back template changes. modifyFinalJSON marks the
 * request's WorkOrderTransientObject and, for business rules, sets the two instance flags that
 * fireAction turns into WorkFlowExceptions after the superclass run. Several steps read or change
 * state on the transient object of the current API request.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.Optional;
import java.util.Stack;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles execution of the workflow action - "Field Update" for WorkOrder module.
 */
public class RequestFieldUpdateActionDispatcher extends FieldUpdateActionDispatcher {

	//set when the site is changed by a business rule; fireAction then raises a WorkFlowException
	private boolean isSiteChangedInBR = false;

	//if template type is changed in BR,set it to true
	private boolean isTemplateTypeChangedInBR = false;

	/**
	 * Both constructors only pass their arguments on to the superclass.
	 */
	public RequestFieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail){
		super(workFlowExecutionIO, actionDetail);
	}

	public RequestFieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject inputJSONFromScript) throws JSONException{
		super(workFlowExecutionIO, module, inputJSONFromScript);
	}

	/**
	 * This method is meant for the subclasses to modify the <code>finalJSON</code> to be updated.
	 * this implementation handles specific criteria of Ticket such as resources and site entity
	 * @param entity
	 * @param currentEntityBean - current bean
	 * @param finalJSON - entity json object holding user given and action settings
	 * @throws Exception
	 */
	protected void modifyFinalJSON(Entity entity, EntityBeanObject currentEntityBean,  EntityBeanObject finalJSON) throws Exception{
		// Defaults to true, so when no execution IO is present the whole method does nothing.
		boolean isPostDBAction = true;
		if(workFlowExecutionIO.isPresent()) {
			isPostDBAction = ((WorkFlowExecutionIO)workFlowExecutionIO.get()).invocationType == WorkFlowConfig.WorkFlowInvocationType.POST_DB;
		}
		if(!isPostDBAction) {
			// Before the DB write, the request's transient object is told that the template task
			// list or the resources are part of this update.
			if(finalJSON.has("request_template_task_ids")) {
				WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest()).setIsTemplateTaskListModified(true);
			}
			if(finalJSON.has("resources")) {
				WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest()).setIsResourcesChanged(true);
			}
			if(workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES) {
				if(finalJSON.has("site")){
					Long currentSiteID = ((WorkOrder)currentEntityBean).getSiteID();
					// Both site IDs are resolved through getReferedSiteID before comparing.
					// String.valueOf makes a null on either side compare as "null", so two null
					// sites count as unchanged.
					Long referedCurrentSiteID = AdminOperationalUtil.getInstance().getReferedSiteID(currentSiteID, 5);
					Long newSiteID = ((WorkOrder)finalJSON).getSiteID();
					Long referedNewSiteID = AdminOperationalUtil.getInstance().getReferedSiteID(newSiteID, 5);
					isSiteChangedInBR = !String.valueOf(referedCurrentSiteID).equals(String.valueOf(referedNewSiteID));
				}
				// When the status stays the same, a differing comment is replaced by the current
				// one. For example, status 3 in both beans with old comment "a" and new "b" leaves
				// "a", so a rule can only change the comment together with the status.
				if(finalJSON.has("status_change_comments")) {
					WorkOrder currentBean=(WorkOrder)currentEntityBean, updateBean=(WorkOrder)finalJSON;
					Long currentStatusID = currentBean.getStatusID();
					Long newStatusID = updateBean.getStatusID();
					if(currentStatusID.equals(newStatusID)){
						String oldStatusComments = currentBean.getStatusChangeComments();
						String newStatusComments = updateBean.getStatusChangeComments();
						if(!String.valueOf(oldStatusComments).equals(String.valueOf(newStatusComments))){
							updateBean.setStatusChangeComments(oldStatusComments);
						}
					}
				}
				//If the template type between current and new template is changed for BR say from service template to normal template
				if(finalJSON.has("template")) {
					Long oldTemplateId = ((WorkOrder)currentEntityBean).getTemplateID();
					Long newTemplateId = ((WorkOrder)finalJSON).getTemplateID();
					// Only a move between catalog and non-catalog templates sets the flag.
					// Resources are dropped from the current bean on any change of template id,
					// even when the type stays the same.
					if(!oldTemplateId.equals(newTemplateId)){
						isTemplateTypeChangedInBR = ServiceTemplateUtil.getInstance().isCatalogTemplate(oldTemplateId) != ServiceTemplateUtil.getInstance().isCatalogTemplate(newTemplateId);

						if(currentEntityBean.has("resources")){
							currentEntityBean.remove("resources");
						}
					}
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void fireAction(EntityDOHolder bindings) throws Exception {
		// The superclass action runs first and the flags are checked afterwards. The template
		// check comes before the site check, so if both are set, only the template exception is
		// thrown.
		super.fireAction(bindings);
		if(workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES){
			if(isTemplateTypeChangedInBR) {
				throw new WorkFlowException(new WorkFlowException("template_changed_in_br"), Boolean.valueOf(true),"template_changed_in_br");
			}
			if(this.isSiteChangedInBR){
				throw new WorkFlowException(new WorkFlowException("site_changed_in_br"), Boolean.valueOf(true),"site_changed_in_br");
			}
		}
	}

	/** {@inheritDoc} */
	protected boolean considerOverrideForField(Entity entity, String fieldName) throws Exception {
		// Template and status, in plain or ".id" form, are never overridden; every other field is.
		if(fieldName.equals("template") || fieldName.equals("status") || fieldName.equals("template.id") || fieldName.equals("status.id")) {
			return false;
		}
		return true;
	}

	/**
	 * Validates the JSON of a single field. Template mandatory field checks are skipped while doing so;
	 * group and technician values are resolved together, honouring the override setting of the action.
	 */
	@Override
	protected EntityBeanObject validateAndPreProcessJSONForField(EntityDOHolder entityDOHolder, Entity entityOfUpdateField, Field field, EntityBeanObject updateJSONForField,EntityBeanObject finalEntityJSONToUpdate, EntityBeanObject existingEntityBeanObjectClone) throws Exception{
		// Keeps the caller's skip-mandatory-check value so the finally block can restore it after
		// it is forced to true for the whole method.
		APIRequest apiRequest = APIContext.getAPIRequest();
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
		Boolean skipTemplateFieldsCheck = woTransObj.getSkipTemplateMandatoryFieldsCheck();
		try {
			woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
			if(field != null && "template".equals(field.getName())) {
	
				/* skip checking of mandatory fields for template */
	
				if(woTransObj == null) {
					woTransObj = new WorkOrderTransientObject();
				}
				woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
				// The template already gathered in the final JSON wins; when that JSON is empty,
				// the holder's new entity object supplies the template.
				EntityBeanObject oldBean = finalEntityJSONToUpdate.length() > 0 ? finalEntityJSONToUpdate : (EntityBeanObject)entityDOHolder.getNewEntityObject();
				Long oldTemplateId = ((WorkOrder)oldBean).getTemplateID();
	
				// Acts only when a current template is known and the update carries a non-null
				// template object with an id.
				if(oldTemplateId != null && updateJSONForField.has(field) && !JSONObject.NULL.equals(updateJSONForField.getEntityBeanObject(field))
						&& updateJSONForField.getEntityBeanObject(field).has("id")){
	
					String newTemplateId = updateJSONForField.getEntityBeanObject(field).optString("id");
					boolean isDefaultTemplateId = WOTemplateUtil.getInstance().getDefaultTemplateID().toString().equals(oldTemplateId.toString());
					if(newTemplateId != null && !newTemplateId.equals("")){
						// Under business rules, a current template that is neither the default nor
						// a catalog template is kept: the id is reset to the old one and the name
						// dropped. Otherwise a different id removes the old template's fields from
						// the existing bean clone.
						if(!isDefaultTemplateId && !(ServiceTemplateUtil.getInstance().isCatalogTemplate(oldTemplateId)) && (workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES)){//template is neither default nor a service template
							updateJSONForField.getJSONObject(field).put("id",oldTemplateId);
							updateJSONForField.getJSONObject(field).remove("name");
						} else if(!oldTemplateId.equals(Long.valueOf(newTemplateId))) {//id has changed
							//remove the fields of the old template from the existing bean
							WorkOrderUpdateAPIUtil.getInstance().removeOldTemplateFields(oldTemplateId, Long.valueOf(newTemplateId), (WorkOrder)existingEntityBeanObjectClone, "add",true);
						}
					}
				}
				// The is_service_template key is never passed on to the superclass validation.
				updateJSONForField.getJSONObject(field).remove("is_service_template");
			}
			else if(field != null && ("group".equals(field.getName()) || "technician".equals(field.getName())) ){
	
				// Group and technician are decided together. The partner value comes from the
				// action's configured field list, and the current values come from the existing
				// bean clone.
				Long siteID = ((WorkOrder)existingEntityBeanObjectClone).getSiteID();
				boolean setQueue=false, setTech = false, setEmptyQueue=false, setEmptyTech=false;
				Long oldTechId = ((WorkOrder)existingEntityBeanObjectClone).getTechnicianID();
				Long oldQueueId =((WorkOrder)existingEntityBeanObjectClone).getGroupID();
				Long techID = null, queueID = null;
	
				if ("technician".equals(field.getName())){
					techID = ((WorkOrder)updateJSONForField).getTechnicianID();
					if(techID == null){
						setEmptyTech = true;
					}
					// Any configured key starting with "group" counts. A numeric value becomes
					// queueID and null clears the group. A non-numeric value such as "Network" is
					// looked up by name in the current site: a result of "12" gives queueID 12,
					// while "null" or "-1" leaves it null.
					Optional<Pair<String,Object>> groupOpt = fieldUpdateActionDetail.getFieldValueList().stream().filter(pair -> pair.getKey().startsWith("group")).findAny();
					if(groupOpt.isPresent()){
						Object queue = groupOpt.get().getRight();
						try
						{
							if(queue != null && !JSONObject.NULL.equals(queue)){
								queueID = new Long(queue.toString());
							}
							else{
								setEmptyQueue = true;
							}
						}
						catch (NumberFormatException n){
							String queueStr = QueueUtil.getInstance().getQueueID(queue.toString(), siteID);
							if(queueStr != null && !queueStr.equals("null") && !queueStr.equals("-1")) {
								queueID = new Long(queueStr);
							}
							else {
								queueID = null;
							}
						}
					}
				}
	
				if ("group".equals(field.getName())){
					queueID = ((WorkOrder)updateJSONForField).getGroupID();
					if(queueID == null){
						setEmptyQueue = true;
					}
					// A group given only by name is looked up in the site. setEmptyQueue goes back
					// to false because a name was supplied, even if it resolved to nothing.
					if(queueID == null && (!updateJSONForField.isNull("group"))) {
							JSONObject groupJSON = updateJSONForField.getJSONObject("group");
							if(!groupJSON.isNull("name")) {
								String queueStr = QueueUtil.getInstance().getQueueID(groupJSON.getString("name"), siteID);
								if(queueStr != null && !queueStr.equals("null") && !queueStr.equals("-1")) {
									queueID = new Long(queueStr);
								}
								else {
									queueID = null;
								}
								setEmptyQueue = false;
							}
					}
					// Here the key must equal "technician" exactly. A non-numeric value leaves
					// techID null without marking the technician as cleared.
					Optional<Pair<String,Object>> techOpt = fieldUpdateActionDetail.getFieldValueList().stream().filter(pair -> "technician".equals(pair.getKey())).findAny();
					if(techOpt.isPresent()){
						Object tech = techOpt.get().getRight();
						try
						{
							if(tech != null  && !JSONObject.NULL.equals(tech)){
								techID = new Long(tech.toString());
							}
							else{
								setEmptyTech = true;
							}
						}
						catch (NumberFormatException n){
							//technician value is not a numeric id; leave techID unset
						}
					}
				}
	
				/*Handle Queue and tech*/
				if(fieldUpdateActionDetail.isOverride){
					// With override and an existing technician that is not being cleared, a new
					// technician is always taken. A new group is taken only if checkQueueTech
					// accepts it with the new technician, or with the old one when no new
					// technician is given. Explicit clears then force the matching field to be
					// set.
					if(oldTechId != null && !setEmptyTech){
						if(queueID != null && techID != null ){
							setQueue = WorkOrderUtil.getInstance().checkQueueTech(queueID, techID);
							setTech = true;
						}
						else if(queueID != null && techID == null ){
							setQueue = WorkOrderUtil.getInstance().checkQueueTech(queueID, oldTechId);
						}
						else if(queueID == null  && techID != null ){
							setTech = true;
						}
					}else {
						if(queueID != null && techID == null){
							setQueue = true;
						}
						else if(queueID == null && techID != null ){
							setTech = true;
						}else if(queueID != null && techID != null ){
							setQueue = WorkOrderUtil.getInstance().checkQueueTech(queueID, techID);
							setTech = true;
						}
					}
					if(setEmptyQueue){
						setQueue = true;
					}
					if(setEmptyTech){
						setTech = true;
					}
				}else{
					// Without override, values already on the ticket are kept. With both a group
					// and a technician present, nothing is set and the exception below is thrown.
					// For example, old group 4 and old technician 9 fail validation. With only a
					// group present, the new technician is taken if it fits that group.
					if(oldQueueId != null && oldTechId != null) {
						setTech = false;
						setQueue = false;
					}
					else if(oldQueueId != null && oldTechId==null && !setEmptyTech){
						setTech = WorkOrderUtil.getInstance().checkQueueTech(oldQueueId, techID);
					}
					else if(oldQueueId==null && oldTechId != null && !setEmptyQueue){
						// With only a technician present, the new group is taken if checkQueueTech
						// accepts it with that technician.
						setQueue = WorkOrderUtil.getInstance().checkQueueTech(queueID, oldTechId);
					}
					else if(queueID != null && techID == null){
						setQueue = true;
					}
					else if(queueID == null && techID != null){
						setTech = true;
					}
					else if(queueID != null && techID != null ){
						setQueue = WorkOrderUtil.getInstance().checkQueueTech(queueID, techID);
						setTech = true;
					}
					// Without override, a clear request never removes a value that is already set.
					if(oldQueueId != null && setEmptyQueue){
						setQueue = false;
					}
					if(oldTechId != null && setEmptyTech){
						setTech = false;
					}
				}
				// Whatever is not taken is written back as the old value, so the update always
				// carries both group and technician.
				if(setQueue){
					((WorkOrder)updateJSONForField).setGroupID(queueID);
				}
				else{
					((WorkOrder)updateJSONForField).setGroupID(oldQueueId);//old value of group
				}
	
				if(setTech){
					((WorkOrder)updateJSONForField).setTechnicianID(techID);
				}
				else{
					((WorkOrder)updateJSONForField).setTechnicianID(oldTechId);//old value of tech
				}
	
				// Neither group nor technician could be applied, so the update is rejected with
				// SGT_VALIDATION_FAILED.
				if(!setQueue && !setTech){
					throw new SDPAPIException(APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode());
				}
			}
	
			// A resources update with no field is bound to the entity's resources field before it
			// is handed to the superclass.
			if(updateJSONForField.has("resources") && field ==null){
				field = EntityFields.getFieldByName(entityOfUpdateField, "resources");
			}
			return super.validateAndPreProcessJSONForField(entityDOHolder, entityOfUpdateField, field, updateJSONForField, finalEntityJSONToUpdate, existingEntityBeanObjectClone);
		} finally {
			// Runs even when validation throws, so the forced skip flag never outlives this call.
			woTransObj.setSkipTemplateMandatoryFieldsCheck(skipTemplateFieldsCheck);
		}
	}

	/** {@inheritDoc} */
	@Override
	/**
	 * This method is overridden to construct fqn for RLC to update resources in custom form.
	 */
	protected void constructAndUpdateJSONForField(EntityDOHolder entityDOHolder, FieldUpdateDetail fieldUpdateActionDetail, Entity entityOfUpdateField, EntityBeanObject finalEntityJSONToUpdate, String fieldName, Object valueToUpdate) throws Exception{
		// The second dotted token is split on "_": index 1 gives the question type and index 2 the
		// question id. For example, "resources.x_text_42" on a template whose resource for
		// question 42 is 7 becomes "resources.res_7.x_text_42", with the value wrapped as
		// {"value": ...}.
		if(fieldName.startsWith("resources.")){
			String[] tokens = fieldName.split("\\.");
			String[] question = tokens[1].split("_");
			WorkOrder wobean = (WorkOrder)entityDOHolder.getNewEntityObject();
			Long templateId = wobean.getTemplateID();
			Long questionId = Long.valueOf(question[2]);
			Long resourceId = ServiceCatalogUtil.getInstance().getResourceId(templateId,questionId);
			fieldName = "resources.res_"+resourceId+"."+tokens[1];
			// For non-text questions, the string value is parsed as an option id and matched
			// against the question's options. A match is sent on as {id, name}. With no match, the
			// call falls through with the renamed field and the raw string value.
			if(!question[1].equals("text")){
				JSONObject questionDetails = ServiceCatalogUtil.getInstance().getQuestionDetails(questionId);
				JSONArray optionsArray = questionDetails.getJSONArray("options");
				Long optionIdToSet = Long.valueOf((String)valueToUpdate);
				for (int i=0;i<optionsArray.length();i++){
					JSONObject option = optionsArray.getJSONObject(i);
					Long optionId = (Long)option.getLong("id");
					if(optionIdToSet.equals(optionId)){
						JSONObject optionData = new JSONObject();
						optionData.put("id",optionId);
						optionData.put("name",option.getString("name"));
						valueToUpdate = optionData;
						super.constructAndUpdateJSONForField(entityDOHolder, fieldUpdateActionDetail, entityOfUpdateField, finalEntityJSONToUpdate, fieldName, valueToUpdate);
						return;
					}
				}
			}
			else{
				JSONObject optionData = new JSONObject();
				optionData.put("value",(String)valueToUpdate);
				valueToUpdate = optionData;
			}
		}
		else if("status".equals(fieldName)){

			// A move to the status whose id matches "Cancelled" is silently skipped unless the
			// current status is pending or is already that status.
			Long statusId = Long.parseLong((String)valueToUpdate);
			if(statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))){
				Object currentValue = entityDOHolder.getValue(new Variable(fieldName));
				currentValue = ((BaseType)currentValue).getValue();
				Long id = ((JSONObject)currentValue).getLong("id");
				if(!(HdServiceDeskUtil.getInstance().getIsPending(id)) && !statusId.equals(id)){
					return;
				}
			}
		}
		super.constructAndUpdateJSONForField(entityDOHolder, fieldUpdateActionDetail, entityOfUpdateField, finalEntityJSONToUpdate, fieldName, valueToUpdate);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean processCompleteJSONToUpdate(EntityDOHolder entityDOHolder,
			FieldUpdateDetail fieldUpdateActionDetail, Entity entityOfUpdateField, 
			EntityBeanObject finalEntityJSONToUpdate) throws Exception {
		// For lifecycle actions before the DB write, template and status are removed from the
		// complete JSON, with a warning logged when either was present.
		if(this.workFlowType == WorkFlowConfig.WorkFlowType.LIFE_CYCLE && this.workFlowExecutionIO.get().invocationType == WorkFlowConfig.WorkFlowInvocationType.PRE_DB) {
			if(fieldUpdateActionDetail.completeJSONToUpdate.get().has("template") || fieldUpdateActionDetail.completeJSONToUpdate.get().has("status")) {
				WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Template and Status values cannot be processed from provided update JSON for RLC DURING external action.");
			}
			fieldUpdateActionDetail.completeJSONToUpdate.get().remove("template");
			fieldUpdateActionDetail.completeJSONToUpdate.get().remove("status");
		}
		//clean the HTML of description and resolution content
		JSONObject entityJSONToUpdate = fieldUpdateActionDetail.completeJSONToUpdate.get();
		// Description and resolution content are passed through getCleanHTML; absent or null
		// values are left alone.
		if(!entityJSONToUpdate.isNull("description")){
			entityJSONToUpdate.put("description",StringUtil.getInstance().getCleanHTML(entityJSONToUpdate.getString("description")));
		}
		if(!entityJSONToUpdate.isNull("resolution") && !entityJSONToUpdate.getJSONObject("resolution").isNull("content")){
			JSONObject resolution = entityJSONToUpdate.getJSONObject("resolution");
			resolution.put("content", StringUtil.getInstance().getCleanHTML(resolution.getString("content")));
		}
		// Before the DB write, the transient object records whether the update lists template task
		// ids.
		if(fieldUpdateActionDetail.isPreDBAction()){
			WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest()).setRequestTemplateTaskListPresent(fieldUpdateActionDetail.completeJSONToUpdate.get().has("request_template_task_ids"));
		}
		return super.processCompleteJSONToUpdate(entityDOHolder, fieldUpdateActionDetail, entityOfUpdateField, finalEntityJSONToUpdate);
	}

	/** {@inheritDoc} */
	@Override
	protected EntityBeanObject validateAndPreProcessCompleteJSONToUpdate(EntityDOHolder entityDOHolder, FieldUpdateDetail fieldUpdateActionDetail, Entity entityOfUpdateField, EntityBeanObject currentEntityBean, EntityBeanObject newBeanForValidation) throws Exception{
		// Runs only before the DB write when the new bean has a template. A change is detected by
		// a differing id, compared as strings, or a differing name.
		if(this.workFlowExecutionIO.isPresent() && this.workFlowExecutionIO.get().invocationType == WorkFlowConfig.WorkFlowInvocationType.PRE_DB && !newBeanForValidation.isNull("template")) {
			JSONObject newBeanTemplateJSON = newBeanForValidation.getJSONObject("template");
			JSONObject currentBeanTemplateJSON = currentEntityBean.getJSONObject("template");
			if((!newBeanTemplateJSON.isNull("id") && !(currentBeanTemplateJSON.get("id").toString().equals(newBeanTemplateJSON.get("id").toString())))
					|| ((!newBeanTemplateJSON.isNull("name")) && (!currentBeanTemplateJSON.get("name").equals(newBeanTemplateJSON.get("name"))))) {//if template is changed
				// Validation runs on a clone of the current bean carrying the new template. The
				// API request's input data is replaced with that clone so the update utilities
				// work on it.
				EntityBeanObject tempBeanWithTemplate = (EntityBeanObject)currentEntityBean.clone();
				tempBeanWithTemplate.put("template", newBeanTemplateJSON);
				APIRequest apiRequest = APIContext.getAPIRequest();

				//skip template mandatory field checks while validating the bean with the new template
				WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
				boolean skipTemplateMandPrevVal = woTransObj.getSkipTemplateMandatoryFieldsCheck();
				woTransObj.setSkipTemplateMandatoryFieldsCheck(true);

				//changing inputdata in API in order to call WorkOrderUpdateAPIUtil methods
				apiRequest.inputData = new InputData(tempBeanWithTemplate, entityDOHolder.getEntity(), this.entityID, false);

				try {
					// Each template id comes from the JSON id when present, otherwise from a
					// lookup by template name.
					Long currentTemplateId = !currentBeanTemplateJSON.isNull("id") ? currentBeanTemplateJSON.getLong("id"): WOTemplateUtil.getInstance().getTemplateId(currentBeanTemplateJSON.getString("name")).longValue(); 
					Long newTemplateId = !newBeanTemplateJSON.isNull("id") ? newBeanTemplateJSON.getLong("id"): WOTemplateUtil.getInstance().getTemplateId(newBeanTemplateJSON.getString("name")).longValue();
					if(!currentTemplateId.equals(newTemplateId)) {
						WorkOrderUpdateAPIUtil.getInstance().removeOldTemplateFields(currentTemplateId, newTemplateId, (WorkOrder)tempBeanWithTemplate, "add",true);
					}
					EntityValidatorUtil.getEntityValidatorInstance(entityOfUpdateField).validateAndPreProcess(currentEntityBean, tempBeanWithTemplate);
				} finally {
					woTransObj.setSkipTemplateMandatoryFieldsCheck(skipTemplateMandPrevVal);
				}

				// The merge goes into a fresh clone, so the caller's current bean is not changed.
				currentEntityBean = (EntityBeanObject)currentEntityBean.clone();
				currentEntityBean.merge(tempBeanWithTemplate);
				// The action's complete JSON is merged while user-given tracking is on, so its
				// keys are marked as user given. Tracking is then switched off, and the merged
				// bean becomes the one validated.
				tempBeanWithTemplate.trackUserGivenJSONKeys(true);
				tempBeanWithTemplate.merge(fieldUpdateActionDetail.completeJSONToUpdate.get());
				/* mark as no more user-given bean */
				tempBeanWithTemplate.trackUserGivenJSONKeys(false);
				newBeanForValidation = tempBeanWithTemplate;
			}
		}
		// When the template is unchanged or absent, the original beans reach the superclass
		// untouched.
		return super.validateAndPreProcessCompleteJSONToUpdate(entityDOHolder, fieldUpdateActionDetail, entityOfUpdateField, currentEntityBean, newBeanForValidation);
	}

	/**
	 * Returns EXTERNAL_ACTION when the first-pushed entry (index 0) of the ongoing operation stack
	 * is a custom trigger. It returns null otherwise, including when no operation info is present.
	 */
	protected EntityInternalEvent getEntityInternalEventForInternalUpdate() {

		if(this.workFlowOperationInfo.isPresent()) {
			WorkFlowOperationInfo.OperationDetail infoObj=null;
			Stack<WorkFlowOperationInfo.OperationDetail> onGoingStack=((WorkFlowOperationInfo) this.workFlowOperationInfo.get()).getOnGoingWorkFlowOperationStack();

			infoObj=onGoingStack.get(0);
			if(infoObj.getWorkFlowType() == WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER){
				return WorkOrderAPIUtil.INTERNAL_OPERATIONS.EXTERNAL_ACTION;
			}
		}
		return null;		
	}
}
