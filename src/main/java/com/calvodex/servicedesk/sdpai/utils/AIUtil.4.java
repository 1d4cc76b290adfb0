package com.calvodex.servicedesk.sdpai.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TrainingDetail;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpai.builder.TrainingHistoryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for training AI models from verified predictions and for counting and showing prediction
 * notifications.
 */
public class AIUtil {

	private static Logger logger = Logger.getLogger(AIUtil.class.getName());
	
	public static void processApprovalVerifiedData(Long portalID) throws Exception {
		logger.log(Level.INFO,"inside processApprovalverification");
		JSONObject appDiffData = new JSONObject();
		JSONObject rejDiffData = new JSONObject();
		// Both "deleted" keys must exist even though they stay empty here.
		// getCustomizedEntriesCount reads them with JSONObject.get, which throws when a key is
		// missing.
		appDiffData.put("deleted", new JSONArray());
		rejDiffData.put("deleted", new JSONArray());
		JSONArray  appArray = new JSONArray();
		JSONArray  rejArray = new JSONArray();
		DataObject verifiedDO  = getTechVerifiedDataForUpdate(portalID,"approvalprediction");
		Iterator itr = verifiedDO.getRows("ZIA_ApprovalPrediction");
		ArrayList AList = new ArrayList<>();
		ArrayList RList = new ArrayList<>();
		while(itr.hasNext()) {
			Row row = (Row) itr.next();
			String prediction = (String) row.get("PREDICTION");
			String mailContent = (String) row.get("MAILCONTENT");
			// PREDICTION, MAILCONTENT and ISVALID must be non-null. Each is dereferenced or
			// unboxed below, so a null value throws and stops the whole batch.
			Boolean isValid = (Boolean) row.get("ISVALID");
			// Line breaks are turned into spaces so each mail content becomes a single line of
			// text before the duplicate check and before it enters the training arrays.
			mailContent = mailContent.replaceAll("\n", " ");
			mailContent = mailContent.replaceAll("\r", " ");
			if(prediction.equalsIgnoreCase("Unable to predict")) {
					if(isValid){
						if(!AList.contains(mailContent)) {
							appArray.put(mailContent);
							AList.add(mailContent);
						}
					}
					else{
						if(!RList.contains(mailContent)){
							rejArray.put(mailContent);	
							RList.add(mailContent);
						}
					}
						
			}
			else if (!isValid && prediction.equalsIgnoreCase("Approve")){//approve
				if(!AList.contains(mailContent)) {
					rejArray.put(mailContent);
					AList.add(mailContent);
				}
			}
			else if (!isValid && prediction.equalsIgnoreCase("Reject")){
				if(!RList.contains(mailContent)){
					appArray.put(mailContent);
					RList.add(mailContent);
				}
			}
		}
		
		appDiffData.put("added",appArray);
		rejDiffData.put("added",rejArray);
		
		// Nothing is trained or marked when no mail was collected on either side.
		if((appArray.length()>0) || (rejArray.length()>0)){
			// dataset balance check: a balanced dataset is marked for deletion
			Boolean isBalancedData = isBalancedData(appArray,rejArray,"approvalprediction");
			logger.log(Level.INFO, "isBalancedData in tech verification::"+isBalancedData);
			// A balanced dataset is marked "delete"; an unbalanced one is stored as "false".
			if(isBalancedData)
				setDataBalancedStatus("delete", "approvalprediction");
			else
				setDataBalancedStatus(isBalancedData.toString(),"approvalprediction");
			TrainingParameter trParams = new TrainingParameter();
			trParams.setNegativeJSON(rejDiffData).setPositiveJSON(appDiffData).setActionName("approvalprediction");
			AIUtil.traincustomizedData(trParams, false);
			logger.log(Level.INFO, "Approval data customized successfully");
		}
	}
	
	public static void processReopenVerifiedData(Long portalID) throws Exception {
		logger.log(Level.INFO,"inside processreopenverification");
		JSONObject appDiffData = new JSONObject();
		JSONObject rejDiffData = new JSONObject();
		appDiffData.put("deleted", new JSONArray());
		rejDiffData.put("deleted", new JSONArray());
		JSONArray  appArray = new JSONArray();
		JSONArray  rejArray = new JSONArray();
		
		DataObject verifiedDO  = getTechVerifiedDataForUpdate(portalID, "reopenprediction");
		Iterator itr = verifiedDO.getRows("ZIA_ReopenPrediction");
		ArrayList AList = new ArrayList<>();
		ArrayList RList = new ArrayList<>();
		while(itr.hasNext()) {
			Row row = (Row) itr.next();
			String prediction = (String) row.get("PREDICTION");
			String mailContent = (String) row.get("MAILCONTENT");
			Boolean isValid = (Boolean) row.get("ISVALID");
			mailContent = mailContent.replaceAll("\n", " ");
			mailContent = mailContent.replaceAll("\r", " ");
			if(prediction.equalsIgnoreCase("Unable to predict")) {
				
					if(isValid){
						if(!AList.contains(mailContent)) {
							appArray.put(mailContent);
							AList.add(mailContent);
						}
					}
					else{
						if(!RList.contains(mailContent)){
							rejArray.put(mailContent);	
							RList.add(mailContent);
						}
					}
						
			}
			else if (!isValid && prediction.equalsIgnoreCase("Reopen")){
				if(!AList.contains(mailContent)) {
					rejArray.put(mailContent);
					AList.add(mailContent);
				}
			}
			else if (!isValid && prediction.equalsIgnoreCase("Retain Closure")){
				if(!RList.contains(mailContent)){
					appArray.put(mailContent);
					RList.add(mailContent);
				}
			}
		}
		
		appDiffData.put("added",appArray);
		rejDiffData.put("added",rejArray);
		
		if((appArray.length()>0) || (rejArray.length()>0)){
			// dataset balance check: a balanced dataset is marked for deletion
			Boolean isBalancedData = isBalancedData(appArray,rejArray,"reopenprediction");
			logger.log(Level.INFO, "isBalancedData in tech verification::"+isBalancedData);
			if(isBalancedData)
				setDataBalancedStatus("delete", "reopenprediction");
			else
				setDataBalancedStatus(isBalancedData.toString(),"reopenprediction");
			TrainingParameter trParams = new TrainingParameter();
			trParams.setNegativeJSON(rejDiffData).setPositiveJSON(appDiffData).setActionName("reopenprediction");
			AIUtil.traincustomizedData(trParams, false);
			logger.log(Level.INFO, "Reopen data customized successfully");
		}
	}
	
	public static TrainingDetail createHistory (TrainingHistoryParameter historyParams) throws Exception{
		TrainingDetail history  = (TrainingDetail)EntityBeanObject.getNewBeanObject(Entity.getByName("zia_training_detail"));
		history.setModuleId(historyParams.getModuleId());
		history.setJob(historyParams.getJobId());
		history.setFirstRecord(historyParams.getFirstRecord());
		history.setLastRecord(historyParams.getLastRecord());
		history.setRecordCount(historyParams.getRecordCount());
		history.setOperation(historyParams.getOperation());
		// Every new history entry starts as INPROGRESS. The method returns the bean from the API
		// response, not the one built here.
		history.setStatus("INPROGRESS");		
	
		APIRequest newRequest = SDPAPIUtil.invokeAPICall("zia_training_detail", null, EntityOperation.ADD, history, null, null, true, historyParams.getUserId(), false, null);
		history =(TrainingDetail)newRequest.er.getData();
		
		return history;
	}
	
	public static Long getTrainingJobID(Long moduleID ,Long rowcount) throws Exception{
		Criteria crit = new Criteria(Column.getColumn("AI_TrainingJob", "MODULEID"),moduleID,QueryConstants.EQUAL);
		DataObject trainingJob = AIUtil.getTrainingJobDO().getDataObject("AI_TrainingJob",crit);
		Long jobId = null;
		// Each module has one training job. An existing job is reused, and a new job is only
		// created when none matches MODULEID.
		if(!trainingJob.isEmpty()){
			Row jobRow = trainingJob.getRow("AI_TrainingJob");
			jobId = (Long)jobRow.getLong("JOBID");
			logger.log(Level.INFO,"job available::"+jobId);
		}
		else{
			trainingJob = ResourcesUtil.getInstance().constructDataObject();
			Row jobRow = new Row("AI_TrainingJob");
			jobRow.set("NAME", "default training");
			jobRow.set("MODULEID",moduleID);
			String action =  AIModuleDAO.getInstance().getModule(moduleID).getAction();
			Long rowCount;
			// For approval and reopen, the job's ROWS come from the default dataset file. Other
			// actions use the caller's count, or 0 when it is null.
			if(action.equals("approvalprediction") || action.equals("reopenprediction"))
				rowCount = getTrainingRecordCount(action, "default");
			else{
				rowCount = (rowcount != null)?rowcount:0 ;
			}
			jobRow.set("ROWS",rowCount);
			trainingJob.addRow(jobRow);
			ResourcesUtil.getInstance().add(trainingJob);
			jobId = (Long)jobRow.getLong("JOBID");
			logger.log(Level.INFO,"job created ::jobid::"+jobId);
		}
		return jobId;
	}
	
	public static Long getTrainingJobID(Long moduleID ) throws Exception{
		return AIUtil.getTrainingJobID(moduleID, null);
	}

	public static Long getTrainingJobID(TrainingParameter trParams) throws Exception{
		return AIUtil.getTrainingJobID(trParams.getAimodule().getId(),Long.valueOf(trParams.getRowCount()));
	}
	public static Long getTrainingRecordCount(String action,String datasetType) throws Exception{
		String filePath = ServiceDeskUtil.getInstance().getServerHomeDir()+File.separator+"ZIA"+File.separator+"dataset"+File.separator;
		String fileName = getDatasetFileName(action,datasetType);
		int rowCount = 0;
		if(fileName != null){
			filePath = filePath+fileName;
			FileReader fr = null;
			BufferedReader br = null;
			String line;
			try{
				fr = new FileReader(filePath);
				br = new BufferedReader(fr);
				line = br.readLine();
				while(line != null){
					// Blank or whitespace-only lines are not counted. For example, a file with
					// lines "a", "", "b" gives 2. A null file name gives 0 without touching the
					// disk.
					if(!line.trim().equals(""))
					rowCount++;
					line = br.readLine();
				}
			}
			finally {
				// Closing the BufferedReader also closes the FileReader, and closing it twice has
				// no further effect.
				if(fr != null)
					fr.close();
				if(br != null)
					br.close();
			}
			
		}
		return (long) rowCount;
	}
	
	public static JSONObject getTrainingDataset(TrainingParameter trParams , boolean isDatasetRequired) throws Exception{
		JSONObject resultObject = new JSONObject();
		AIWorkOrderUtil woUtil = AIWorkOrderUtil.getInstance();
		AIModule aimodule = trParams.getAimodule();
		Long recordCount = 0L,firstRecord =0L,lastRecord =0L;
		String moduleName = aimodule.getName();
		// Only the "request" module builds a dataset. Any other module returns "success" without
		// setting a row count, corpus path or record range.
		if("request".equalsIgnoreCase(moduleName)){
			try{
				String minimumLimitProperty = trParams.getOperation().equals("create") ? "min_limit_create" :"min_limit_update";
				// If the property is missing or not numeric, Integer.valueOf throws and the
				// exception is rethrown after printing.
				Integer minimumLimit = Integer.valueOf(AIUtil.getAIProperty(minimumLimitProperty));
				List woList = woUtil.getWOList(null,trParams.getAimodule(),trParams.getOperation(),isDatasetRequired,minimumLimit);
				if(woList.size() > 0){
					// When the dataset is required, the list holds AIWorkOrder records and its
					// size is the count. When it is not required, the first element is read as an
					// Integer count.
					recordCount = (isDatasetRequired)?(long)woList.size():(long)(int)woList.get(0) ;
				}
				trParams.setRowCount(recordCount);
				// The row count is stored on trParams before this check, so callers see it even on
				// failure. An empty list gives 0 and fails whenever the limit is above 0.
				if(recordCount < minimumLimit){
					return resultObject.put("status", "failure").put("recordCount",recordCount).put("minLimit", minimumLimit);
				}
				if(isDatasetRequired){
					trParams.setDataList(woList);
					File file=AIFileUtil.writeDataIntoFile(trParams);
					// The first record is taken from the list's last element and the last record
					// from its first element.
					firstRecord = ((AIWorkOrder)woList.get((int)(recordCount-1))).getWorkOrderId();
					lastRecord =(((AIWorkOrder)woList.get(0)).getWorkOrderId());
					trParams.setCorpusPath(file.getPath()).setFirstRecord(firstRecord).setLastRecord(lastRecord);
				}
			}catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
		return resultObject.put("status", "success");
	}

	public static boolean traincustomizedData(TrainingParameter trParams,Boolean fromWizard) throws Exception{
		JSONObject appDiffData = trParams.getPositiveJSON();
		JSONObject rejDiffData = trParams.getNegativeJSON();
		Long modifiedCount = getCustomizedEntriesCount(appDiffData,rejDiffData);
		// Returns true only when there is at least one added or deleted entry and training was
		// started. The operation is always "update".
		if(modifiedCount > 0){
			String action = trParams.getActionName();
			String module = "general";
			// Only reopen prediction is looked up under the "request" module. Every other action
			// uses "general".
			if(action.equalsIgnoreCase("reopenprediction"))
				module = "request";
			logger.log(Level.FINE,"inside traincustomizedData::fromwiz"+fromWizard+"::approve::"+appDiffData+"::reject::"+rejDiffData);
			AIModule aimodule =	AIModuleDAO.getInstance().getModule(module,action);
			Long jobId =  AIUtil.getTrainingJobID(aimodule.getId());
			Long userId;
			userId =HdServiceDeskUtil.getInstance().getSystemUser();
			// The wizard trains as the current user, and other callers train as the system user. A
			// null fromWizard throws on unboxing.
			if(fromWizard)
				userId =HdServiceDeskUtil.getInstance().getUserId();
			TrainingJob jobinfo = new TrainingJob();
			jobinfo.setId(jobId);
			jobinfo.setRows(modifiedCount);
			trParams.setJob(jobinfo).setUserID(userId).setPositiveJSON(appDiffData)
			.setNegativeJSON(rejDiffData).setAimodule(aimodule).setOperation("update");
			String modelID = ZiaOperationHandler.getInstance().trainData(trParams);
			logger.log(Level.INFO, "Modelid after customization::"+modelID);
			return true;
		}
		return false;
	}
	
	public static Long getCustomizedEntriesCount(JSONObject appData , JSONObject rejData) throws Exception{
		int appCount = 0;
		 // The count covers added plus deleted entries on both sides. For example, 2 added and 0
		 // deleted on approve plus 1 added and 1 deleted on reject gives 4. All four keys must be
		 // present.
		 JSONArray appAdded = (JSONArray)appData.get("added");
		 JSONArray appDeleted = (JSONArray)appData.get("deleted");
		 appCount = appAdded.length() + appDeleted.length();
		 
		 int rejCount = 0; 
		 JSONArray rejAdded = (JSONArray)rejData.get("added");
		 JSONArray rejDeleted = (JSONArray)rejData.get("deleted");
		 rejCount = rejAdded.length() + rejDeleted.length();
		 
		 Long total = new Long(appCount+rejCount);
		return total;		
	}
	
	public static Criteria getApprovalNotificationCriteria(String module,Long entityId) throws Exception{
		Criteria crit = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "MODULE"), module,QueryConstants.EQUAL);
		// An unrecognised module adds no entity condition, so the criteria match every row of that
		// module.
		if(module.equalsIgnoreCase("request"))
			crit = crit.and(new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "WORKORDERID"), entityId, QueryConstants.EQUAL));
		else if(module.equalsIgnoreCase("change"))
			crit = crit.and(new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "CHANGEID"), entityId, QueryConstants.EQUAL));
		else if(module.equalsIgnoreCase("release"))
			crit = crit.and(new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "RELEASEID"), entityId, QueryConstants.EQUAL));
		else if(module.equalsIgnoreCase("purchaseorder"))
			crit = crit.and(new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEORDERID"), entityId, QueryConstants.EQUAL));
		else if(module.equalsIgnoreCase("purchaserequest"))
			crit = crit.and(new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEREQUESTID"), entityId, QueryConstants.EQUAL));
		return crit;
			
	}
	
	public static JSONObject getNotificationsCount(String module,Long entityId,String action,Long userId) throws Exception{
		JSONObject countObj = new JSONObject();
		if("approvalprediction".equalsIgnoreCase(action)){
			JSONObject ziaJSON =getZia_Global_Approval_Notifications(userId);
			JSONArray ziaList = (JSONArray)ziaJSON.get("id_list");
			countObj.put("global_count", ziaList.length());
				// global_count is always set. entity_count is only set when both module and
				// entityId are given, and it is 0 when the global list is empty. An unknown action
				// returns an empty object.
				if(module != null && entityId != null){
					int entityCount = 0;
					if(ziaList.length() > 0){
						Long[] ziaid = new Long[ziaList.length()];
						for(int i=0;i<ziaList.length();i++){
							// The id_list entries must be Long values, or the cast throws.
							ziaid[i] = (Long)ziaList.get(i);
						}
						Criteria crit = new  Criteria(Column.getColumn("ZIA_ApprovalPrediction","ID"),ziaid,QueryConstants.IN);
						crit = crit.and(getApprovalNotificationCriteria(module, entityId));
						DataObject ziaObj = AIUtil.getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction",crit);
						if(!ziaObj.isEmpty())
							entityCount = ziaObj.size("ZIA_ApprovalPrediction");
					}
					countObj.put("entity_count", entityCount);
				}
		}
		else if("reopenprediction".equalsIgnoreCase(action)){
			JSONObject ziaJSON =getZia_Global_Reopen_Notifications(userId);
			JSONArray ziaList = (JSONArray)ziaJSON.get("id_list");
			countObj.put("global_count", ziaList.length());
				if(module != null && entityId != null){
					int entityCount = 0;
					if(ziaList.length() > 0){
						Long[] ziaid = new Long[ziaList.length()];
						for(int i=0;i<ziaList.length();i++){
							ziaid[i] = (Long)ziaList.get(i);
						}
						Criteria crit = new  Criteria(Column.getColumn("ZIA_ReopenPrediction","ID"),ziaid,QueryConstants.IN);
							// Reopen counts filter by WORKORDERID only. The module value is just
							// checked for null.
							crit = crit.and(new Criteria(Column.getColumn("ZIA_ReopenPrediction", "WORKORDERID"), entityId, QueryConstants.EQUAL));
						DataObject ziaObj = AIUtil.getUnverifiedReopenDO().getDataObject("ZIA_ReopenPrediction",crit);
						if(!ziaObj.isEmpty())
							entityCount = ziaObj.size("ZIA_ReopenPrediction");
					}
					countObj.put("entity_count", entityCount);
				}
		}
		logger.log(Level.INFO, "notification countobj::"+countObj);
		return countObj;
	}
	public static JSONObject getNotificationsCount(String module,Long entityId,String action) throws Exception{
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		return getNotificationsCount(module, entityId, action, userId);
	}
	
	public static String getTimeToDisplay(Long actionDate) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		Long currDate = System.currentTimeMillis(); 
		Long diff = currDate - actionDate;
		// Integer division truncates. A 23h59m difference gives 23 hours and shows clock time,
		// while 50 hours gives 2 days for "common.d.ago". A future actionDate gives a negative
		// difference and also shows clock time.
		Long hrs = ((diff/(1000*60))/60);
		String time = "";
		if(hrs >= 24){
			Long days = hrs/24;
			time = bnd.getString("common.d.ago",new Object[] {days});
		}
		else{
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(actionDate);
			String minitues = String.valueOf(cal.get(Calendar.MINUTE));
			if(cal.get(Calendar.MINUTE) < 10)
			    minitues = "0"+minitues;
			// This is a 12-hour clock. Hour 0 is shown as 12, and minutes below 10 are
			// zero-padded, so 00:05 shows as "12:05" with "common.am".
			if(cal.get(Calendar.HOUR) == 0)
			    time = "12"+":"+minitues;
			else 
				time = cal.get(Calendar.HOUR)+":"+minitues;
			// Calendar.AM is 0.
			if(cal.get(Calendar.AM_PM) == 0)
				time = time+" "+bnd.getString("common.am");
			else
				time = time+" "+bnd.getString("common.pm");
		}
		
		return time;
	}
	
	public static DataObject getUnverifiedApprovalDO() throws Exception{
		List tableNames = new ArrayList();
		tableNames.add("ZIA_ApprovalPrediction");
		// Unverified rows are those with a null VERIFIEDBY. They are loaded from the database only
		// on a cache miss and are then filtered in memory by callers.
		DataObject approvalDO=(DataObject)CacheUtil.getFromCache("ZIA_UNVERIFIED_APPROVAL_DO",tableNames,false);
		if(approvalDO == null){
			Criteria ziaCri = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "VERIFIEDBY"), null,QueryConstants.EQUAL);
			approvalDO =ResourcesUtil.getInstance().get("ZIA_ApprovalPrediction", ziaCri);			
	    	CacheUtil.addToCache("ZIA_UNVERIFIED_APPROVAL_DO", approvalDO, tableNames);
		}
		return approvalDO;
	}
	
	public static DataObject getUnverifiedReopenDO() throws Exception{
		List tableNames = new ArrayList();
		tableNames.add("ZIA_ReopenPrediction");
		DataObject reopenDO=(DataObject)CacheUtil.getFromCache("ZIA_UNVERIFIED_REOPEN_DO",tableNames,false);
		if(reopenDO == null){
			Criteria ziaCri = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "VERIFIEDBY"), null,QueryConstants.EQUAL);
			reopenDO =ResourcesUtil.getInstance().get("ZIA_ReopenPrediction", ziaCri);			
	    	CacheUtil.addToCache("ZIA_UNVERIFIED_REOPEN_DO", reopenDO, tableNames);
		}
		return reopenDO;
	}
	
	
}
