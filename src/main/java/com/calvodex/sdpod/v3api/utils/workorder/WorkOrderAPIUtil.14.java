package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.lifecycle.LifeCycleInstanceData;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {

	private HdServiceDeskUtil hdSdUtil = null;
	
	
	public JSONObject getAllAllowedValues(ArrayList<Long> tempIDList,Boolean isResourcesRequired,String from) throws Exception {
		
		JSONObject allAllowedValues = new JSONObject();
		JSONObject allowedValues = new JSONObject();
		ArrayList fieldDetails = null;
		
		// Catalog (service) templates read their field details from the service template store.
		// All other templates use the request template store.
		for(Long temp_ID :tempIDList){
			
			boolean isService = WOTemplateUtil.getInstance().isCatalogTemplate(temp_ID);
			
			if(!isService) {
			fieldDetails = WOTemplateUtil.getInstance().getTemplateFieldDetails(null, temp_ID, "Technician", from);
			} else {
				fieldDetails=ServiceTemplateUtil.getInstance().getTemplateFieldDetails(null, temp_ID, "Technician", from);
			}
			
			Iterator fdIter = fieldDetails.iterator();
			while(fdIter.hasNext())
			{
				FieldDetail fd = (FieldDetail)fdIter.next();
				// Fields at position -1 are not part of the layout and get no allowed values.
				if (fd.getPosition() == -1) {      
	               
	                continue;
	            }
				
				// Requesters only get values for fields they can edit.
				if(ServiceDeskUtil.getInstance().getUserTypeFromAPIContext().equals("Requester") && !fd.getEditable()) {		//skip non-editable fields for requesters
					continue;
				}
				
				if(fd.getName().equals("SUBCATEGORYID"))
				{
					// Subcategory and item get the full definition lists here, not whatever the
					// template field held.
					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().subCategoryDefinition()));
				}
				else if(fd.getName().equals("ITEMID"))
				{
					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().itemDefinition()));
				}
				
				JSONArray valueArr = new JSONArray();
				String fieldType = fd.getMajorType();
				
				String apiKey = null;
				
				Boolean isUDF = fd.getIsUDF();
				if( isUDF )
				{
					// UDFs use the concrete type, not the major type, because it is part of the
					// dynamic field name that forms the API key.
					fieldType = fd.getType();
					apiKey = WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, fd.getColumnAliasId());
				}
				else
				{
					// Reversing the api-key-to-column map gives column-to-api-key, so
					// "SUBCATEGORYID" becomes "subcategory". Columns outside the map get no key
					// and are skipped.
					Map systemFieldsMap = ServiceDeskUtil.getInstance().reverseMap(getApiKeyForFieldDetail());
					apiKey=(String)systemFieldsMap.get(fd.getName());
				}
				
				// The first template that yields values for an API key wins; later templates in
				// tempIDList never replace them. With no template IDs the result is
				// {"allowed_values":{}}.
				if(fd.getAllowedValues()!= null && fd.getAllowedValues().size()>0 && apiKey != null && !allowedValues.has(apiKey))
				{
					Iterator iter = fd.getAllowedValues().iterator();
					while(iter.hasNext())
					{
						String val,key;

						if(isUDF)
						{ 
							// UDF allowed values are plain values, so id and name are the same
							// string.
							val = iter.next().toString();
							key = val;
						}
						else
						{
							CommonListForm f = (CommonListForm) iter.next();
							key = f.getId();
							val = f.getName();
						}
						JSONObject valueJSON = new JSONObject();
                        valueJSON.put("id", key);
                        valueJSON.put("name", val);
                        valueArr.put(valueJSON);
					 }
				}
				
				if(valueArr.length() > 0) { 
					allowedValues.put(apiKey,valueArr);
				}
			}
			
			if(isService) {
				HashMap serviceAllowedVal = (HashMap) ServiceCatalogUtil.getInstance().getActiveServiceMap();
				JSONArray valueArray = new JSONArray();
				Iterator itr =serviceAllowedVal.keySet().iterator();
				while(itr.hasNext()) {
					Long id = (Long) itr.next();
					JSONObject val = new JSONObject();
					val.put("id", id);
					val.put("name", serviceAllowedVal.get(id));
					valueArray.put(val);
				}
				 // Put for every catalog template, so the last one processed sets this list.
				 allowedValues.put("service_category",valueArray);
			}
			
			// Resource question options are added only for catalog templates, and only when the
			// caller asks for them.
			if(isService && isResourcesRequired){
				JSONObject resourceJSON = ServiceCatalogUtil.getInstance().getServiceResources(temp_ID);
				JSONArray resourcesList = resourceJSON.getJSONArray("resources");
				
				for(int len = resourcesList.length(), i = 0; i < len; i++) {
					JSONObject resourceObj = resourcesList.getJSONObject(i);
					JSONArray questionsList = resourceObj.getJSONArray("questions");
					
					for(int length = questionsList.length(), index = 0; index < length; index++) {
						JSONObject questionObj = questionsList.getJSONObject(index);

						
						String answerType = questionObj.get("answerType").toString();
						
						Long qId= questionObj.getLong("qid");
						
						String questionDynamicKey = WOTemplateUtil.getInstance().getResourceQuestionKey(answerType,  qId);
						
						JSONArray options = questionObj.getJSONArray("options");
						if(options.length() > 0) {
							// Resource question keys are also overwritten by later templates.
							// Questions with no options are left out.
							allowedValues.put(questionDynamicKey,options);
						}
					}
				}
			}
			
			
			
		}
		allAllowedValues.put("allowed_values", allowedValues);
		return allAllowedValues;
	}

	
	protected static HashMap<String, String> systemFieldsTableMap = new HashMap();
	/**
	 * Maps API key to column name. It is filled on first use and then the same shared map is
	 * returned, so any change a caller makes is seen by later callers.
	 */
	public static Map<String, String> getApiKeyForFieldDetail() {
	        if(systemFieldsTableMap.isEmpty()) {
	        	systemFieldsTableMap.put("category","CATEGORYID");
	        	systemFieldsTableMap.put("subcategory","SUBCATEGORYID");
	        	systemFieldsTableMap.put("item","ITEMID");
	        	systemFieldsTableMap.put("status","STATUSID");
	        	systemFieldsTableMap.put("mode","MODEID");
	        	systemFieldsTableMap.put("priority","PRIORITYID");
	        	systemFieldsTableMap.put("site","SITEID");
	        	systemFieldsTableMap.put("group","GROUPID");
	        	systemFieldsTableMap.put("level","LEVELID");
	        	systemFieldsTableMap.put("technician","TECHNICIANID");
	        	systemFieldsTableMap.put("request_type","REQUESTTYPEID");
	        	systemFieldsTableMap.put("impact","IMPACTID");
	        	systemFieldsTableMap.put("impact_details","IMPACTDETAILS");
	        	systemFieldsTableMap.put("urgency","URGENCYID");
	        	systemFieldsTableMap.put("resolution","RESOLUTION");
	        	systemFieldsTableMap.put("subject","TITLE");
	        	systemFieldsTableMap.put("description","DESCRIPTION");
	        	systemFieldsTableMap.put("asset","ASSET");
	        	systemFieldsTableMap.put("service_category","SERVICE");
	        }
	        return systemFieldsTableMap;
	}
	
	
	public JSONObject getStatusMandatoryFieldsJSON(Long woID,Long templateID) {
		JSONObject retJSON = new JSONObject();
		JSONObject allStatusMandatoryJSON = new JSONObject();
		// The status key is always present, even when the template is unavailable, has no fields,
		// or an exception cuts processing short.
		retJSON.put(WOConvenienceOperations.STATUS_MANDATORY_FIELDS.getJSONKeyString(),allStatusMandatoryJSON);
		
		try {
			if(templateID != null) {
				// Returns the result with an empty status map when the current user cannot use
				// this template.
				if(!ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateID))
				{
					return retJSON;   // Adding these status mandatory fields only when Template is available.
				}
				
				JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateID, "edit", hdSdUtil.getUserTypeFromAPIContext());
				if(templateFields != null) {
					LifeCycleInstanceData rlcData = null;
					Long currentStatusID = null;
					// Keyed by status ID. The current status maps to the transition the request is
					// currently in, and each reachable status maps to the transition that leads to
					// it.
					HashMap<Long, TransitionBean> transitionMap = new HashMap();
					WorkOrder woBean = null;
				
					// Without a request ID, this is a new request, so requirements come from the
					// template's life cycle starting at its start node.
					if(woID != null) {
						woBean = getWorkOrderBean(woID);
						
						if(woBean != null) {
							Long woTempalteID = woBean.getTemplateID();
							rlcData = RequestLifeCycleUtil.getInstance().getLifeCycleInstanceData(woBean);
							
							if(woTempalteID.equals(templateID))   //Template is not changed
							{
								if(rlcData != null)
								{
								currentStatusID = woBean.getStatusID();
								Long currentTransitionID = woBean.getCurrentTransitionID();
								if(currentTransitionID != null) {
									transitionMap.put(currentStatusID, rlcData.getTransitionBeanFromMap(currentTransitionID));
								}
								}
							}
							
							else								//Template is changed , check if new template and existing template has equal life cycle
							{
								LifeCycleInstanceData newRlcData = RequestLifeCycleUtil.getInstance().getLifeCycleInstanceDataForTemplate(templateID);
								
								if(newRlcData != null)
								{
								// The request keeps its current status and transition only if the
								// new template uses the same life cycle. Otherwise status
								// requirements are computed from the life cycle's start node.
								if( (rlcData !=null ) && (rlcData.getLifeCycleBean().getLifeCycleID().equals(newRlcData.getLifeCycleBean().getLifeCycleID())) )
								{
									currentStatusID = woBean.getStatusID();
									Long currentTransitionID = woBean.getCurrentTransitionID();
									
									if(currentTransitionID != null) {
										transitionMap.put(currentStatusID, rlcData.getTransitionBeanFromMap(currentTransitionID));
									}
								}
								else
								{
									currentStatusID = LifeCycleUtil.getStartNode().getLong("entity_id");
								}
								}
								// From here on only the new template's life cycle is used. If it
								// has none, rlcData becomes null and no status entries are
								// produced.
								rlcData=newRlcData;
							}
						}
					}
					
					else
					{
						rlcData = RequestLifeCycleUtil.getInstance().getLifeCycleInstanceDataForTemplate(templateID);
						currentStatusID = LifeCycleUtil.getStartNode().getLong("entity_id");
					}
					
						if(rlcData !=null) {
							ArrayList<TransitionBean> trans = rlcData.getOutgoingTransitions(currentStatusID);
							for( TransitionBean transitionBean : trans) {
								// Runs after the current-transition entry, so if an outgoing
								// transition targets the current status, it replaces that entry.
								transitionMap.put(transitionBean.getTargetNodeEntityID(), transitionBean);
							}
							
							if(transitionMap.size() > 0)
							{
								// These are filled lazily and reused for every transition in the
								// loop. Each check (tasks, checklists, dependencies, work log)
								// hits storage at most once per call, however many transitions
								// list it.
								Boolean isWorkLogAdded = null ;
								Boolean isTaskCompleted = null ;
								Boolean isDependencyReqClosed = null ;
								Boolean isChecklistsCompleted = null ;
								JSONArray depends_on_requests = new JSONArray();
								ArrayList openTasksList = new ArrayList();
								ArrayList openChecklistsList = new ArrayList();
								
								
								for(Iterator<Long> transitionsKeyIter = transitionMap.keySet().iterator(); transitionsKeyIter.hasNext();) {
									
									Long statusIDforJsonKey = transitionsKeyIter.next();
									TransitionBean transitionBean = transitionMap.get(statusIDforJsonKey);
									
									JSONArray duringMandatoryFields = transitionBean.getDuringMandatoryFields();
									JSONObject statusMandatoryJSON = new JSONObject();
									
									if(duringMandatoryFields != null && duringMandatoryFields.length() > 0) {
										Map<String, Field> fieldMap = EntityFields.getFieldMap(Entity.getByName("request"));
							    		for(int i = 0 ; i < (duringMandatoryFields.length()); i++){
							    			
							    			String mandatoryField = duringMandatoryFields.get(i).toString();
							    			
							    			if( ("service_category".equals(mandatoryField)) && (ServiceCatalogUtil.getInstance().isCatalogTemplate(templateID)) ) //Service category is not added for catalog templates
						    				{
							    				continue;
						    				}
							    			else if("tasks".equals(mandatoryField)) {
							    				
							    				// Tasks, checklists, dependencies and work logs
							    				// exist only for a saved request, so they are
							    				// skipped when no request was found.
							    				if(woBean != null){
							    				if(isTaskCompleted == null) {
							    					isTaskCompleted = WorkOrderUtil.getInstance().checkClosureForAssociatedTasks(woID.toString(), openTasksList);
							    				}
							    				
							    				if(!isTaskCompleted) {								//Check if Tasks are completed
							    					statusMandatoryJSON.put(mandatoryField, new JSONArray(openTasksList));
							    				}
							    				}
					    					}
					    			    	else if("checklists".equals(mandatoryField)) {
									    				if(woBean != null){
									    				if(isChecklistsCompleted == null) {
									    					isChecklistsCompleted = WorkOrderUtil.getInstance().checkClosureForAssociatedChecklists(woID.toString(), openChecklistsList);
									    				}
									    				if(!isChecklistsCompleted) {								//Check if Checklists are completed
									    					statusMandatoryJSON.put(mandatoryField, new JSONArray(openChecklistsList));
									    				}
									    				}
							    					}
									    	else if("depends_on_requests".equals(mandatoryField)) {
							    				if(woBean != null){
							    				if(isDependencyReqClosed == null) {
							    					
							    					if(woBean.getHasDependency())										//Check if Has Dependency is true
										    		{
										    			ArrayList<Long> dependsOnRequests= RequestDependencyUtil.getInstance().getDependsOnRequestIds(woID);

										    			// Fills depends_on_requests with the dependencies
										    			// that block the transition, and returns whether
										    			// they are all closed.
										    			isDependencyReqClosed = getInstance().checkDependencyRequestStatus(dependsOnRequests,depends_on_requests);	
										    		}
									    			else {
									    				// A request without dependencies satisfies this
									    				// requirement.
									    				isDependencyReqClosed = true;
									    			}
							    				}
							    				if(!isDependencyReqClosed) {								//Check if dependency requests status is closed
							    					statusMandatoryJSON.put(mandatoryField, depends_on_requests);
							    				}
							    				}
					    					}
							    			else if("worklog".equals(mandatoryField)) {	//Check if work log is added
							    				if(woBean != null){
							    				if(isWorkLogAdded == null) {
								    				DataObject reqChargeDO = DataAccessUtil.getInstance().get("WorkOrderToCharge", new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), woID, 0));
								    				// Any charge row for this request counts as a logged
								    				// work entry.
								    				if((reqChargeDO != null) && (!reqChargeDO.isEmpty()) && (reqChargeDO.containsTable("WorkOrderToCharge"))){
								    					isWorkLogAdded = true;
								    				}
								    				else{
								    					isWorkLogAdded = false;
								    				}
							    				}
									    		
							    				if(!isWorkLogAdded) {
						    						
						    						// FALSE marks a required work log as missing. When a
						    						// work log exists, nothing is added.
						    						statusMandatoryJSON.put(mandatoryField, Boolean.FALSE);
						    					}
							    				}
							    			}
							    			else if("resolution".equals(mandatoryField)) {
							    				// Resolution always gets a fixed descriptor, whether
							    				// or not the template has the field.
							    				JSONObject fieldDetail = new JSONObject();
						    					fieldDetail.put("fafr_key","resolution");
						    					fieldDetail.put("form_name","resolution");
						    					fieldDetail.put("label","sdp.requests.resolution.emptyResolution");
						    					fieldDetail.put("display_type","multi_line");
						    					statusMandatoryJSON.put(mandatoryField, fieldDetail);
							    			}
							    			else if(templateFields.has(mandatoryField)) {				//Check if field is in the template
						    					
							    				JSONObject fieldInTemplate = templateFields.getJSONObject(mandatoryField);
							    				
							    				JSONObject fieldDetail = new JSONObject();
							    				fieldDetail.put("fafr_key",fieldInTemplate.get("fafr_key").toString());
							    				fieldDetail.put("form_name",fieldInTemplate.get("form_name").toString());
							    				fieldDetail.put("label",fieldInTemplate.get("label").toString());
							    				fieldDetail.put("display_type",fieldInTemplate.get("display_type").toString());
						    					
						    					statusMandatoryJSON.put(mandatoryField, fieldDetail);
						    				}
											else {
												
												Field field = null;
												// A dotted name has a holder field first and the
												// real field second. For example, "a.b" looks up "a"
												// and, if it is a group or UDF holder, resolves "b"
												// through it. Names with more than two parts keep
												// the holder field.
												String[] fNames = mandatoryField.split("\\.");
												String colName = fNames[0];
												field = fieldMap.get(colName);
												
													if(field != null) {
														
															if((field.isUDFFieldHolder() || field.isGroupHolder()) && fNames.length == 2)						// If the field is dynamic holder, determine the actual field.
									    					 {
									    						if(field.isGroupHolder()) {
									    						    field = fieldMap.get(fNames[1]);
									    						}
									    						else if(field.isUDFFieldHolder()) {
									    							field = UDFValueHandler.getDynamicField(field,fNames[1]);
									    						}
									    					 }
									    					
														
									    					if(templateFields.has(field.getName())) {				//Check if resolved field is in the template
								    							
											    				JSONObject fieldInTemplate = templateFields.getJSONObject(field.getName());
											    				
											    				JSONObject fieldDetail = new JSONObject();
											    				fieldDetail.put("fafr_key",fieldInTemplate.get("fafr_key").toString());
											    				fieldDetail.put("form_name",fieldInTemplate.get("form_name").toString());
											    				fieldDetail.put("label",fieldInTemplate.get("label").toString());
											    				fieldDetail.put("display_type",fieldInTemplate.get("display_type").toString());
											    				
									    						// Keyed by the name as written in the transition
									    						// (for example "a.b"), not the resolved field name.
									    						// Fields not in the template are left out.
									    						statusMandatoryJSON.put(mandatoryField, fieldDetail);
											    			}
														
														
													}
											}
							    		}
									}
									
									// Added even when empty, so every reachable status appears
									// under its ID string.
									allStatusMandatoryJSON.put(statusIDforJsonKey.toString(), statusMandatoryJSON);
									
								}
								
								
							
								//Check if the field is mandatory in Template
								JSONArray templateMandFields = new JSONArray();
								for(Iterator<String> templateFieldsIter = templateFields.keySet().iterator(); templateFieldsIter.hasNext();) {
									String templateFieldName = templateFieldsIter.next();
									JSONObject fieldJSON = templateFields.getJSONObject(templateFieldName);
									
									if(fieldJSON.has("is_mandatory") && fieldJSON.getBoolean("is_mandatory"))
									{
										templateMandFields.put(templateFieldName);
										
									}
								}
								
								// Listed only when at least one transition was found. It covers
								// every template field flagged is_mandatory.
								retJSON.put("template_mandatory_fields", templateMandFields);
							}
						}
				}
			}
			
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while fetching status mandatory fields");
			e.printStackTrace();
		}
		logger.log(Level.INFO, "Status Mandatory Fields: {0}", retJSON);
		return retJSON;
	}
	
	private JSONObject getDetailJSON(String urlName ,String entity ,Long entityId ,Long userId) throws Exception {
			JSONObject reqAssoJson = new JSONObject();
			try {
			// The path uses the URL segment as given, before the renaming below, so only the
			// entity lookup sees the internal name.
			NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/"+entity+"/"+entityId+"/"+urlName);
			
			// These URL segments differ from the entity names their handlers are registered under.
			if("summary".equals(urlName)) {
				urlName = "request_summary";
			}
			else if("worklog_timers".equals(urlName)) {
				urlName = "worklog_timer";
			}
			Entity eref = Entity.getByName(urlName);
			APIHandler handler = EntityLocator.getEntityHandler(eref);
			InputData data = new InputData(eref,(JSONObject)null);
			APIRequest apiRequest = APIRequest.getInstance(data, navInfo, true, EntityOperation.GET);
			// This is an internal read on behalf of the request view, so the handler's own
			// authorization check is bypassed.
			apiRequest.requestPolicy.skipAuthorization=Boolean.TRUE;
			handler.handleAPICall(apiRequest);
			reqAssoJson = apiRequest.result.getResultJSON(EntityOperation.GET);
			}
			catch (Exception e) {
				logger.log(Level.INFO, "Error occurred while fetching "+urlName+" details");
				e.printStackTrace();
			}
			return reqAssoJson;
	}
	
	protected static ConcurrentHashMap fafrKeys = new ConcurrentHashMap();
	/**
	 * Maps API key to the FAFR key. It is filled on first use if empty and shared by all callers.
	 */
	public static ConcurrentHashMap getFAFRKeys() {
		
		if(fafrKeys.isEmpty()) {
        	fafrKeys.put("sla","SLA");
        	fafrKeys.put("service_category","SERVICECATEGORY");
        	fafrKeys.put("template","TEMPLATE");
        	fafrKeys.put("created_time","CREATEDDATE");
        	fafrKeys.put("due_by_time","DUEBYDATE");
        	fafrKeys.put("status","STATUS");
        	fafrKeys.put("mode","MODE");
        	fafrKeys.put("level","LEVEL");
        	fafrKeys.put("priority","PRIORITY");
        	fafrKeys.put("technician","TECHNICIAN");
        	fafrKeys.put("group","GROUP");
        	fafrKeys.put("category","CATEGORY");
        	fafrKeys.put("subcategory","SUBCATEGORY");
        	fafrKeys.put("item","ITEM");
        	fafrKeys.put("site","SITE");
        	fafrKeys.put("description","DESCRIPTION");
        	fafrKeys.put("subject","SUBJECT");
        	fafrKeys.put("email_ids_to_notify","EMAILCC");
        	fafrKeys.put("request_type","REQUESTTYPE");
        	fafrKeys.put("impact","IMPACT");
        	fafrKeys.put("impact_details","IMPACTDETAILS");
        	fafrKeys.put("urgency","URGENCY");
        	fafrKeys.put("editor","EDITOR");
        	fafrKeys.put("service_approvers","APPROVERS");
        	fafrKeys.put("approval_status","APPROVALSTATUS");
        	fafrKeys.put("assets","ASSET");
        	fafrKeys.put("requester","REQUESTER");
        	fafrKeys.put("scheduled_start_time","SCHEDULEDSTARTTIME");
        	fafrKeys.put("scheduled_end_time","SCHEDULEDENDTIME");
        	fafrKeys.put("space","SPACE");
        }
        return fafrKeys;
	}
	
	private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());

}
