package com.calvodex.servicedesk.sdpai.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for the Zia prediction features: data-balance checks, model and dataset file lookups,
 * stored AI properties, history rows and notifications to logged-in technicians.
 */
public class AIUtil {
	private static Logger logger = Logger.getLogger(AIUtil.class.getName());
	
	
	/**
	 * Returns true only when the smaller class holds at least 40% of all samples, with the
	 * wizard's custom positive and negative entries counted too. For example, 30 approved and 70
	 * rejected gives 30*100/100 = 30, so false; 40 and 60 gives true.
	 */
	public static Boolean isBalancedData(JSONArray appJSON, JSONArray rejJSON, String action) throws Exception {
		logger.log(Level.FINE, "inside arr balanced data::app::" + appJSON + "::rej::" + rejJSON);
		JSONObject dataObj = getWizardContent(action);
		JSONArray customPositive = new JSONArray();
		JSONArray customNegative = new JSONArray();
		if(dataObj.has("positiveArray")) {
			customPositive = dataObj.getJSONArray("positiveArray");
		}
		
		if(dataObj.has("negativeArray")) {
			customNegative = dataObj.getJSONArray("negativeArray");
		}
		logger.log(Level.FINE, "customPositive::" + customPositive + "::customNegative::" + customNegative);
		int appCount = appJSON.length() + customPositive.length();
		int rejCount = rejJSON.length() + customNegative.length();
		logger.log(Level.INFO, "appcount::" + appCount + "::rejcount::" + rejCount);
		int minCount = appCount;
		int totalData = appCount + rejCount;
		if(rejCount < appCount) {
			minCount = rejCount;
		}
		logger.log(Level.INFO, "mincount::" + minCount);
		// Integer division truncates, so a 39.9% share counts as 39 and fails. When both counts
		// are zero this throws ArithmeticException.
		int minPercentage= (minCount * 100)/totalData;
		logger.log(Level.INFO, "minper::" + minPercentage);
		if(minPercentage < 40) {
			return false;
		}
		return true;
	}
	
	/**
	 * Same 40% rule, but it counts the keys of each JSONObject rather than array entries, and
	 * ignores any wizard content.
	 */
	public static Boolean isBalancedData(JSONObject appJSON, JSONObject rejJSON) throws Exception {
		logger.log(Level.INFO, "inside balanced data::");
		int minCount = appJSON.length();
		int totalData = appJSON.length() + rejJSON.length();
		if(rejJSON.length() < appJSON.length()) {
			minCount = rejJSON.length();
		}
		logger.log(Level.INFO, "mincount::" + minCount);
		int minPercentage= (minCount * 100)/totalData;
		logger.log(Level.INFO, "minper::" + minPercentage);
		if(minPercentage < 40) {
			return false;
		}
		return true;
	}
	
	/**
	 * True only when an active model exists for the module and its file is present under
	 * <root>/ZIA/output/<modelId>.
	 */
	public static boolean modelAvailable(String action, Long moduleId) throws Exception
	{
		boolean modelAvailable=false;
		String model=null;
		ZIAModel ziaModel= ZIAModelDAO.getInstance().getActiveModel(moduleId);
		if(ziaModel != null) {
			model = ziaModel.getModelId();
		}
		
		if(model!=null) {
			String modelPath=SDDataManager.getInstance().getRootDir() + File.separator + "ZIA" + File.separator + "output" +File.separator+model;
			logger.log(Level.INFO, "modelpath::"+modelPath);
			File mfile=new File(modelPath);
			logger.log(Level.INFO, "file exists::"+mfile);
			if(mfile.exists()) {
				modelAvailable=true;
				
			}
		}
		return modelAvailable;
	}
	
	/**
	 * Approval prediction belongs to the "general" module and every other prediction to "request".
	 * Returns true only when the action is disabled and no default model ID is stored.
	 */
	public static Boolean isZiaActionNotYetEnabled(String prediction) throws Exception{
		String moduleName="general";
		if(!prediction.equalsIgnoreCase("approvalprediction")) {
			moduleName="request";
		}
		AIModule aiModule= AIModuleDAO.getInstance().getModule(moduleName,prediction);
		Boolean isActionEnabled=aiModule.getActionEnabled();
		String defaultModel= ZIAModelDAO.getInstance().getDefaultModelID(prediction,aiModule.getId());
		logger.log(Level.INFO, "action enabled:::"+isActionEnabled+"::def model::"+defaultModel);
		if(!isActionEnabled && defaultModel==null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Like isZiaActionNotYetEnabled, but it checks for the active model file on disk instead of a
	 * default model ID.
	 */
	public static Boolean isBackupModelNotAvailable(String prediction) throws Exception{
		String moduleName="general";
		if(!prediction.equalsIgnoreCase("approvalprediction")) {
			moduleName="request";
		}
		AIModule aiModule= AIModuleDAO.getInstance().getModule(moduleName,prediction);
		Boolean isActionEnabled=aiModule.getActionEnabled();
		Boolean modelAvailable= modelAvailable(aiModule.getAction(),aiModule.getId());
		logger.log(Level.INFO, "action enabled:::{0}::model available::{1}", new Object[]{isActionEnabled, modelAvailable});
		if(!isActionEnabled && !modelAvailable) {
			return true;
		}
		return false;
		
	}
	
	/**
	 * For "default" datasets, only approval and reopen have names, so any other action gets null.
	 * For customized datasets, any action other than approval gets the reopen name. A non-default
	 * helpdesk adds its portal ID, e.g. portal 5 gives "customized-emailapproval-5.csv".
	 */
	public static String getDatasetFileName (String action, String datasetType) {
		String fileName = null;
		// datasetType is matched case-sensitively, while action is matched ignoring case.
		if(datasetType.equals("default")) {
			if(action.equalsIgnoreCase("approvalprediction")) {
				fileName = "default-emailapproval.csv";
			}else if(action.equalsIgnoreCase("reopenprediction")) {
				fileName = "default-reopen.csv";
			}
		}
		else {
			Long currentPortal = MDHThreadLocal.getHelpdesk();
			if(action.equalsIgnoreCase("approvalprediction")) {
				fileName = "customized-emailapproval.csv";
				if(!MDHSettings.getInstance().isDefaultHelpdesk(currentPortal)) {
					fileName = "customized-emailapproval-"+currentPortal+".csv";
				}
			}
			else {
				fileName = "customized-reopen.csv";
				if(!MDHSettings.getInstance().isDefaultHelpdesk(currentPortal)) {
					fileName = "customized-reopen-"+currentPortal+".csv";
				}
			}
		}
		return fileName;
	}
	
	public static boolean isDatasetFileAvailable (String action, String datasetType) throws Exception {
		String filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator + "dataset" +File.separator;
		String fileName = getDatasetFileName(action, datasetType);
		filePath += fileName;
		if(new File(filePath).exists()) {
			return true;
		}
		else {
			logger.log(Level.INFO, "Dataset file - "+fileName+" is not available");
		}
		return false;
	}
	
	/**
	 * Any action other than reopen prediction is stored under BALANCED_APPROVAL. The value
	 * "delete" removes the property, and technicians are notified only if the property existed.
	 * Any other value is inserted or updated, then broadcast.
	 */
	public static void setDataBalancedStatus(String propValue, String action) throws Exception {
		String propName = "BALANCED_APPROVAL";
		if("reopenprediction".equalsIgnoreCase(action))
		{
			propName = "BALANCED_REOPEN";
		}
		if("delete".equalsIgnoreCase(propValue)) {
			if(getAIProperty(propName)!=null) {
				Criteria crit = new Criteria(Column.getColumn("AI_Properties", "PROPNAME"), propName, 0);
				ResourcesUtil.getInstance().delete(crit);
				updateStatusInTechSpace(propValue, action);
			}
		}
		else {
			Criteria crit = new Criteria(Column.getColumn("AI_Properties", "PROPNAME"), propName, 0);
			DataObject dobj = ResourcesUtil.getInstance().get("AI_Properties", crit);
			if(!dobj.isEmpty()) {
				Row row = dobj.getRow("AI_Properties");
				row.set("PROPVALUE", propValue);
				dobj.updateRow(row);
				ResourcesUtil.getInstance().update(dobj);
			}
			else {
				DataObject aiDO = ResourcesUtil.getInstance().constructDataObject();
				Row aiRow = new Row("AI_Properties");
				aiRow.set("PROPNAME", propName);
				aiRow.set("PROPVALUE", propValue);
				aiDO.addRow(aiRow);
				ResourcesUtil.getInstance().add(aiDO);
			}
			updateStatusInTechSpace(propValue, action);
			// Stores the value in the thread-local map so code later in the same thread can read
			// it. A map is created when none is set, so the put cannot hit null.
			HashMap threadLocalMap = SDPThreadLocal.get();
			if(threadLocalMap==null) {
				threadLocalMap = new HashMap();
			}
			threadLocalMap.put("zia_balanced_data", propValue);
			SDPThreadLocal.set(threadLocalMap);
		}
		
	}
	
	/**
	 * Any value other than "false", including "delete", maps to the balanced type. Actions other
	 * than approval, reopen and category fall to the "zia-template-" prefix, e.g.
	 * "zia-category-true". Exceptions are printed and swallowed, so callers go on after their
	 * property write.
	 */
	public static void updateStatusInTechSpace(String propValue, String action) {
		try {
			String notify_type;
			AIModule aiModule;
			if(action.equalsIgnoreCase("approvalprediction")) {
				notify_type = "zia-app-balanced";
				if(propValue.equalsIgnoreCase("false")){
					notify_type = "zia-app-imbalanced";
				}
				aiModule= AIModuleDAO.getInstance().getModule("general", "approvalprediction");
			}
			else if (action.equalsIgnoreCase("reopenprediction"))
			{
				notify_type = "zia-reopen-balanced";
				if(propValue.equalsIgnoreCase("false")){
					notify_type = "zia-reopen-imbalanced";
				}
				aiModule= AIModuleDAO.getInstance().getModule("request", "reopenprediction");
			}
			else {
				notify_type = action.equalsIgnoreCase("categoryprediction") ? "zia-category-"+propValue : "zia-template-"+propValue;
				aiModule= AIModuleDAO.getInstance().getModule("request", action);
			}
			DataObject dObject = DataAccessUtil.getInstance().constructDataObject();
			Row rowObj = new Row("DynamicNotifications");
			rowObj.set("MODULE", "Zia");
			rowObj.set("MODULEID", aiModule.getId());
			rowObj.set("NOTIFY_TYPE", notify_type);
			rowObj.set("NOTIFY_TIME", Long.valueOf(System.currentTimeMillis()));
			Long ownerID = HdServiceDeskUtil.getInstance().getUserId();
			// Without a user on the current thread, the system user owns the notification.
			if(ownerID == null) {
				ownerID = HdServiceDeskUtil.getInstance().getSystemUser();
			}
			rowObj.set("OWNERID" , ownerID);
			dObject.addRow(rowObj);
			ArrayList<String> intimate_tech_list =NotificationUtil.getInstance().getLoggedInTechinicans(); 
			// Only logged-in technicians holding the SDAdmin role get a UserNotifications row.
			// Each row links to the DynamicNotifications row built above, and all rows are written
			// in one add.
			for (String tech : intimate_tech_list) {
				if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",new Long(tech))){
					rowObj = new Row("UserNotifications");
					 rowObj.set("DYNAMICNOTIFICATIONID", dObject.getFirstRow("DynamicNotifications").get("DYNAMICNOTIFICATIONID"));
					 rowObj.set("USERID", Long.valueOf(tech));
					 dObject.addRow(rowObj);
				}
			}
			DataObject addedDO = DataAccessUtil.getInstance().add(dObject) ;
			// The user-notification cache is refreshed only when the add returned the
			// DynamicNotifications table.
			if(addedDO.containsTable("DynamicNotifications")){
				NotificationOperationHandler.getInstance().updateUserNotificationsCache(addedDO);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static Row createZiaHistory(Long id, Long userId, String operation, String description) throws Exception {
		logger.log(Level.INFO, "inside create zia history::");
		DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
		Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(id, userId, operation, description);
		logger.log(Level.FINE, "historyrow::"+hisRow);
		historyDO.addRow(hisRow);
		ResourcesUtil.getInstance().add(historyDO);
		return hisRow;
	}
	
	/**
	 * Uses the fixed description "Predicted by Zia".
	 */
	public static Row createZiaHistory(Long id, Long userId, String operation) throws Exception {
		return createZiaHistory(id,userId,operation,"Predicted by Zia");
	}
	
	/**
	 * Fetches every AI_TrainingJob row on a cache miss. The result is cached under
	 * ZIA_TRAINING_JOB and registered against that table.
	 */
	public static DataObject getTrainingJobDO() throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("AI_TrainingJob");
		DataObject trainingjobDO = (DataObject) CacheUtil.getFromCache("ZIA_TRAINING_JOB");
		if (trainingjobDO == null)
	    {
	      trainingjobDO = DataAccessUtil.getInstance().get("AI_TrainingJob", (Criteria) null);
	      CacheUtil.addToCache("ZIA_TRAINING_JOB", trainingjobDO, tableNames);
	    }
		return trainingjobDO;
	}
	
	/**
	 * send notification to the logged-in technicians who has action permission for ZIA Actions
	 */
	public static void sendNotificationToLoggedInTech(JSONObject messageJson, String notificationType)
	{
		try
		{
			ArrayList<String> intimate_tech_list =NotificationUtil.getInstance().getLoggedInTechinicans();
			sendNotificationToLoggedInTech(messageJson, notificationType, intimate_tech_list);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while getting Logged in Technicians",e);
		}
	}
	
	public static void sendNotificationToLoggedInTech(JSONObject messageJson, String notificationType, ArrayList<String> intimate_tech_list)
	{
		try
		{
			// Notifications go out only when the show_unverified_notifications property is "true"
			// in any case. A missing property reads as false.
			Boolean canShowZiaIcon= Boolean.valueOf(getAIProperty("show_unverified_notifications"));
			if(canShowZiaIcon)
			{
				// Keys are case-sensitive module names taken from the message. The "module" field
				// must match one of them exactly for the role lookup.
				HashMap<String, String> roleMap = new HashMap<>(4);
				roleMap.put("Request","ModifyRequests");
				roleMap.put("Change","ModifyChanges");
				roleMap.put("Release","ModifyReleases");
				roleMap.put("PurchaseOrder","ModifyPurchaseOrder");
				roleMap.put("PurchaseRequest","ModifyPR");
				SDResourceBundle bnd=SDResourceBundle.getDefaultLocaleResourceBundle();
				String userID = null;
				// Only reopen prediction gets its own label. Every other action is worded as
				// approval.
				String ziaAction = "zia.approval.label";
				if("reopenprediction".equalsIgnoreCase(messageJson.optString("action")))
				{
					ziaAction="zia.reopen.label"; 
				}
				ziaAction= bnd.getString(ziaAction);
				if(notificationType.equals("zia_action_performed"))
				{
					messageJson.put("message",bnd.getString("zia.collaboration.actiontaken.msg", new String[]{ ziaAction}));
				}
				else if(notificationType.equals("zia_action_verify"))
				{
					messageJson.put("message",bnd.getString("zia.collaboration.verify.msg", new String[]{ ziaAction}));
					JSONObject verified_by = new JSONObject();
					// Only the verify notification carries a sender. For other types userID stays
					// null.
					Long userId = HdServiceDeskUtil.getInstance().getUserId();
					userID = userId.toString();
					verified_by.put("id", userId);
					verified_by.put("name", ServiceDeskUtil.getInstance().getUserName(userId));
					messageJson.put("verified_by", verified_by);
					
				}
				messageJson.put("portal_id", MDHThreadLocal.getHelpdesk());
				String module = messageJson.getString("module");
				Long entityID= messageJson.getLong("entityid");
				logger.log(Level.INFO, "intimate_tech_list::"+intimate_tech_list);
				ArrayList<String> sent_tech_list = new ArrayList<String>();
				// messageJson is shared across the loop. Its count fields are overwritten for each
				// technician before it is serialized, so each message carries that technician's
				// own counts.
				for(String techID : intimate_tech_list)
				{
					ArrayList tech = new ArrayList();
					int unverified_global = 0;
					int unverified_entity = 0;
					tech.add(techID);
					Long techIdL= Long.valueOf(techID);
					if(!HdServiceDeskUtil.getInstance().isUserContainsRole(roleMap.get(module),techIdL))
					{
						continue;
					}
					else
					{
						// For requests, changes and releases, a technician who cannot see the
						// entity under their scoping rules is skipped. Purchase modules are
						// filtered by role only.
						if(module.equalsIgnoreCase("request"))
						{
							SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
							query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
							query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entityID, 0));
							WorkOrderUtil.getInstance().applyRequestScoping(query,techIdL);
							DataObject dataObject = ResourcesUtil.getInstance().get(query);
							if (dataObject.isEmpty())
							{
								continue;
							}	
						}
						else if (module.equalsIgnoreCase("change"))
						{
	        		    	SelectQuery query = new SelectQueryImpl(Table.getTable("ChangeDetails"));
	        		    	query.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
	        		    	Criteria siteAndGroupCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2", null, Boolean.valueOf(true), techIdL);
	        		    	query.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), entityID, 0).and(siteAndGroupCrit));
	        		    	DataObject dataObject = ResourcesUtil.getInstance().get(query);
	        		    	if (dataObject.isEmpty())
							{
								continue;
							}	
	            		}
						else if (module.equalsIgnoreCase("release"))
						{
							SelectQuery query = new SelectQueryImpl(Table.getTable("ReleaseDetails"));
							query.addSelectColumn(Column.getColumn("ReleaseDetails", "RELEASEID"));
							query.setCriteria(new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), entityID, 0));
							ReleaseAuthUtil.getInstance().applyScopingRulesForSelectQuery(query, techIdL);
							DataObject dataObject = ResourcesUtil.getInstance().get(query);
							if (dataObject.isEmpty())
							{
								continue;
							}	
						}
					}
					JSONObject appCountObj= getNotificationsCount(module,entityID,"approvalprediction",Long.valueOf(techID));
					unverified_entity=appCountObj.getInt("entity_count");
					unverified_global=appCountObj.getInt("global_count");
					// For requests, the reopen counts for the entity and globally are added. For
					// other modules only the global reopen count is added, since reopen applies
					// only to requests.
					if(module.equalsIgnoreCase("request")) {
						JSONObject reopenCountObj= getNotificationsCount(module,entityID,"reopenprediction",Long.valueOf(techID));
						unverified_entity+=reopenCountObj.getInt("entity_count");
						unverified_global+=reopenCountObj.getInt("global_count");
						messageJson.put("unverified_global_reopen", reopenCountObj.getInt("global_count"));
						messageJson.put("unverified_entity_reopen", reopenCountObj.getInt("entity_count"));
					}
					else {
						int global_reopen = getNotificationsCount(null,null,"reopenprediction",Long.valueOf(techID)).getInt("global_count");
						messageJson.put("unverified_global_reopen",global_reopen);
						unverified_global+=global_reopen;
					}
					messageJson.put("unverified_global",unverified_global);
					messageJson.put("unverified_entity",unverified_entity);
					Message mesg=new Message(messageJson.toString(),Long.valueOf(0),null,"GeneralNotifications", notificationType, entityID.toString());
					// Each message is sent to a one-element list holding just this technician.
					NotificationServlet.sendUserMessage(tech, mesg, userID);
					sent_tech_list.add(techID);
				}
				logger.log(Level.INFO, "Zia Notification Sent Tech List: "+sent_tech_list);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while sending notifications to the logged-in Technicians for Zia Action",e);
		}
	}

	
}
