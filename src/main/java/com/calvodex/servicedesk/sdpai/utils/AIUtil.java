package com.calvodex.servicedesk.sdpai.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ZIAApprovalPrediction;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.sdpod.v3api.bean.ZIAReopenPrediction;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIUtil {

    private static Logger logger = Logger.getLogger(AIUtil.class.getName());



    /**
     * Runs once over every module with ACTION_ENABLED set, across all portals. Modules of retired
     * or license-expired portals are only logged and get no accuracy row.
     */
    public static void handleDailyAccuracy() throws Exception{
        logger.log(Level.INFO,"inside handledailyaccuracy::");
        SelectQuery query = new SelectQueryImpl(Table.getTable("AI_Module"));
        Criteria crit = new Criteria(Column.getColumn("AI_Module","ACTION_ENABLED"), true, 0);
        query.setCriteria(crit);
        query.addSelectColumn(Column.getColumn("AI_Module", "*"));
        DataObject moduleDO = DataAccessUtil.getInstance().get(query);
        if (!moduleDO.isEmpty()) {
            Iterator moduleItr = moduleDO.getRows("AI_Module");
            while (moduleItr.hasNext()) {
                Row modRow = (Row) moduleItr.next();
                Long moduleId = (Long) modRow.get("MODULEID");
                String action = (String) modRow.get("ACTIONNAME");
                Long currentPortal = (Long) modRow.get("HELPDESKID");
                if( !MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(currentPortal)) {
                    // The helpdesk context must be loaded before the DAO calls below, because each
                    // module row may belong to a different portal.
                    MDHThreadLocal.loadHelpdeskDetails(currentPortal);
                    // The job id is used only in the completion log line.
                    Long jobId = getTrainingJobID(moduleId);
                    // Approval and reopen prediction are scored from technician-verified rows.
                    // Every other action is scored against its active model. If there is no active
                    // model, nothing is written, but the completion line is still logged.
                    if( (action.equalsIgnoreCase("approvalprediction")) || (action.equalsIgnoreCase("reopenprediction")) ) {
                        updateAccuracy(moduleId);
                    }
                    else {
                        ZIAModel ziaModel = ZIAModelDAO.getInstance().getActiveModel(moduleId);
                        if(ziaModel != null) {
                            updateAccuracy(moduleId, ziaModel.getModelId());
                        }
                    }
                    logger.log(Level.INFO, "accuracy calculation for " + jobId + " completed successfully");
                }else{
                    logger.log(Level.INFO,"Accuracy is not calculated for the retired/license expired portal::{0}",currentPortal);
                }
            }
            // The helpdesk context is cleared once, after the whole loop, not per module. It stays
            // loaded from the last module processed until this point.
            MDHThreadLocal.removeHelpdesk();
        }
    }

    /**
     * Writes a cumulative accuracy row for approval or reopen prediction. Accuracy is the share of
     * verified rows whose ISVALID matches true, as a truncated integer percentage. For example, 7
     * valid out of 9 gives 700/9 = 77.
     */
    public static void updateAccuracy(Long moduleId) throws Exception{
        AIModule aiModule = AIModuleDAO.getInstance().getModule(moduleId);
        DataObject verifiedDO=getTechVerifiedDataForAccuracy(aiModule.getPortalId(),aiModule.getAction());
        String tableName="ZIA_ApprovalPrediction";
        String columnName="ISVALID";
        // Both tables use the same ISVALID column, so only the table name changes.
        if( aiModule.getAction().equalsIgnoreCase("reopenprediction") ){
            tableName="ZIA_ReopenPrediction";
            columnName="ISVALID";
        }
        int totalRecords=verifiedDO.size(tableName);
        Criteria criteria = new Criteria(Column.getColumn(tableName,columnName), true, 0);
        DataObject dobj=verifiedDO.getDataObject(tableName,criteria);
        int validRecords = 0;
        if(dobj.size(tableName) > 0){
            validRecords = dobj.size(tableName);
        }
        logger.log(Level.INFO,"totalrecords::"+totalRecords+"::validrecords::"+validRecords);
        // No row is written when there is no verified data, which also keeps the division away
        // from zero.
        if(totalRecords > 0){
            int newAccuracy = 0;
            if(validRecords > 0) {
                newAccuracy = (validRecords*100)/totalRecords;
            }
            updateAccuracyInfo(newAccuracy,moduleId);
        }
    }

    /**
     * Scores yesterday's AI suggestions for one model. A record is valid when the request's
     * current category or template equals the suggested one. For example, 45 matches out of 60
     * suggestions gives 75.
     */
    public static void updateAccuracy(Long moduleId,String modelId) throws Exception{
        AIModule aiModule=AIModuleDAO.getInstance().getModule(moduleId);
        String action=aiModule.getAction();
        DataObject dob=getAISuggestedData(action);
        // The total counts suggestion rows, but the loops below walk the request rows. For any
        // action other than category or template prediction, validRecords stays 0, so the accuracy
        // recorded is 0.
        int totalRecords = dob.size("AI_WOSuggestion");
        int validRecords=0;
        if(totalRecords > 0){
            if("categoryprediction".equalsIgnoreCase(action)){
                Iterator iterator=dob.getRows("WorkOrderStates");
                while(iterator.hasNext()){
                    Row row=(Row)iterator.next();
                    Long workorderId=row.getLong("WORKORDERID");
                    Long categoryId=row.getLong("CATEGORYID");
                    Criteria criteria=new Criteria(Column.getColumn("AI_WOSuggestion","WORKORDERID"),workorderId,0);
                    criteria=criteria.and(new Criteria(Column.getColumn("AI_WOSuggestion","CATEGORYID"),categoryId,0));
                    if(dob.getRow("AI_WOSuggestion",criteria) !=null){
                        validRecords++;
                    }
                }
            }
            else if("templateprediction".equalsIgnoreCase(action)){
                Iterator iterator=dob.getRows("WorkOrder");
                while(iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long workorderId = row.getLong("WORKORDERID");
                    Long templateId = row.getLong("TEMPLATEID");
                    Criteria criteria = new Criteria(Column.getColumn("AI_WOSuggestion", "WORKORDERID"), workorderId, 0);
                    criteria = criteria.and(new Criteria(Column.getColumn("AI_WOSuggestion", "TEMPLATEID"), templateId, 0));
                    if (dob.getRow("AI_WOSuggestion", criteria) != null) {
                        validRecords++;
                    }
                }
            }
            int accuracy=(validRecords*100)/totalRecords;
            // Integer.parseInt throws here if low_accuracy_rate is not a whole number. The
            // exception leaves this method before any accuracy row is written.
            int lowestAccuracyRate=Integer.parseInt(getAIProperty("low_accuracy_rate"));
            logger.log(Level.INFO,"totalrecords : "+totalRecords+" :: validrecords : "+validRecords);
            // A low score flags the action in the technician space, but the accuracy is still
            // recorded below.
            if(accuracy < lowestAccuracyRate){
                updateStatusInTechSpace("accuracy",action);
            }
            updateAccuracyInfo(accuracy,moduleId,modelId);
        }
    }

    /**
     * Loads requests created in the window that begins yesterday at the preferred schedule time,
     * joined to their AI suggestions. For category and template prediction, it adds the category
     * or template columns and filters on them on both sides.
     */
    private static DataObject getAISuggestedData(String action)throws Exception{
        SelectQuery query=null;
        List<Column> columns=new ArrayList<Column>();
        columns.add(Column.getColumn("WorkOrder","WORKORDERID"));
        columns.add(Column.getColumn("AI_WOSuggestion","SUGGESTIONID"));
        columns.add(Column.getColumn("AI_WOSuggestion","WORKORDERID"));
        query=new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join join=new Join("WorkOrder","AI_WOSuggestion",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},2);
        query.addJoin(join);
        SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat formatter1=new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        Calendar cal=Calendar.getInstance(Locale.US);
        // Adding to DAY_OF_WEEK shifts the date back by one whole day, just as DAY_OF_MONTH would.
        cal.add(Calendar.DAY_OF_WEEK,-1);
        // This returns null when preferred_schedule_time cannot be read or split, and the getInt
        // call below then throws a NullPointerException.
        JSONObject schDate = getPreferredAIScheduleTime();
        int hours = schDate.getInt("hours");
        int minutes = schDate.getInt("minutes");
        // Rebuilds yesterday's date at the configured hour and minute in the default time zone.
        // For example, a property of "21:30" gives yesterday at 21:30. getInt accepts the numeric
        // strings stored by getPreferredAIScheduleTime.
        Long time=formatter1.parse(formatter.format(cal.getTime())+" "+hours+":"+minutes).getTime();
        Criteria criteria=new Criteria(Column.getColumn("WorkOrder","CREATEDTIME"),time,5);
        if("categoryprediction".equalsIgnoreCase(action)) {
            columns.add(Column.getColumn("WorkOrderStates","WORKORDERID"));
            columns.add(Column.getColumn("WorkOrderStates","CATEGORYID"));
            columns.add(Column.getColumn("AI_WOSuggestion","CATEGORYID"));
            join=new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
            query.addJoin(join);
            criteria=criteria.and(new Criteria(Column.getColumn("WorkOrderStates","CATEGORYID"),null,1));
            criteria=criteria.and(new Criteria(Column.getColumn("AI_WOSuggestion","CATEGORYID"),null,1));
        }
        else if("templateprediction".equalsIgnoreCase(action)){
            columns.add(Column.getColumn("AI_WOSuggestion","TEMPLATEID"));
            columns.add(Column.getColumn("WorkOrder","TEMPLATEID"));
            criteria=criteria.and(new Criteria(Column.getColumn("WorkOrder","TEMPLATEID"),null,1));
            criteria=criteria.and(new Criteria(Column.getColumn("AI_WOSuggestion","TEMPLATEID"),null,1));
        }
        query.addSelectColumns(columns);
        query.setCriteria(criteria);
        DataObject dob=ResourcesUtil.getInstance().get(query);
        return dob;
    }

    /**
     * Expects preferred_schedule_time as "hours:minutes". Both parts are stored as strings, not
     * numbers. Any failure, such as a value without a colon, is swallowed and null is returned.
     */
    public static JSONObject getPreferredAIScheduleTime(){
        try{
            String schTime = getAIProperty("preferred_schedule_time");
            String[] timeArr = schTime.split(":");
            JSONObject timeObject = new JSONObject();
            timeObject.put("hours",timeArr[0]);
            timeObject.put("minutes",timeArr[1]);
            logger.log(Level.INFO,"AI preferred time object::"+timeObject);
            return timeObject;
        }catch(Exception e){
        }
        return null;
    }

    /**
     * Returns {start, end} in epoch milliseconds. Start is midnight, cumulative_accuracy_duration
     * days ago. End is 23:59:59 yesterday. For example, a duration of 7 covers the seven whole
     * days before today. Any parse or property failure returns null.
     */
    public static Long[] getAccuracyDateCriteria(){
        try{
            SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat formatter1=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Calendar cal2=Calendar.getInstance(Locale.US);
            Calendar cal1=Calendar.getInstance(Locale.US);
            cal1.add(Calendar.DAY_OF_WEEK,-1);
            Long date2_inLong = formatter1.parse(formatter.format(cal1.getTime())+" 23:59:59").getTime();

            cal2.add(Calendar.DAY_OF_WEEK, -Integer.valueOf(getAIProperty("cumulative_accuracy_duration")));
            Long date1_inLong = formatter1.parse(formatter.format(cal2.getTime())+" 00:00:00").getTime();
            logger.log(Level.INFO,"date1::"+date1_inLong+"::date2::"+date2_inLong);
            return new Long[]{date1_inLong,date2_inLong};
        }catch(Exception e){
        }
        return null;
    }

    /**
     * Each call adds a new ZIA_CumulativeAccuracy row, so history is kept rather than overwritten.
     * Failures are printed and swallowed, so callers are never told that the insert failed.
     */
    public static void updateAccuracyInfo(int accuracy,Long moduleId) throws Exception {
        try {
            DataObject accuracyDO = ResourcesUtil.getInstance().constructDataObject();
            Row accuracyRow = new Row("ZIA_CumulativeAccuracy");
            accuracyRow.set("MODULEID",moduleId);
            accuracyRow.set("ACCURACY_ON",System.currentTimeMillis());
            accuracyRow.set("ACCURACY",accuracy);
            accuracyDO.addRow(accuracyRow);
            logger.log(Level.FINE,"accuracyrow::"+accuracyRow);
            ResourcesUtil.getInstance().add(accuracyDO);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same as above, but for AI_AccuracyDetails, tagged with the model id. Failures here propagate
     * to the caller.
     */
    public static void updateAccuracyInfo(int accuracy,Long moduleId,String modelId) throws Exception {
        DataObject accuracyDO = ResourcesUtil.getInstance().constructDataObject();
        Row accuracyRow = new Row("AI_AccuracyDetails");
        accuracyRow.set("MODULEID",moduleId);
        accuracyRow.set("ACCURACY_ON",System.currentTimeMillis());
        accuracyRow.set("ACCURACY",accuracy);
        accuracyRow.set("MODELID",modelId);
        accuracyDO.addRow(accuracyRow);
        ResourcesUtil.getInstance().add(accuracyDO);
    }

    /**
     * The schedule name decides the work. AIUpdateSchedule processes verified approval and reopen
     * data. AIDailyUpdateSchedule retrains category and template models. Any other name does
     * nothing for any module.
     */
    public static void handleDailyUpdate(Long scheduleID) throws Exception{
        logger.log(Level.INFO,"Inside handledaily update");
        DataObject scheduleDO = DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"),scheduleID,0));
        String scheduleName = (String) scheduleDO.getFirstValue("Schedule","SCHEDULE_NAME");
        SelectQuery query = new SelectQueryImpl(Table.getTable("AI_Module"));
        Criteria crit = new Criteria(Column.getColumn("AI_Module","ACTION_ENABLED"), true, 0);
        query.setCriteria(crit);
        query.addSelectColumn(Column.getColumn("AI_Module", "*"));
        DataObject moduleDO = DataAccessUtil.getInstance().get(query);
        if (!moduleDO.isEmpty()) {
            Iterator moduleItr = moduleDO.getRows("AI_Module");
            while (moduleItr.hasNext()) {
                Row modRow = (Row) moduleItr.next();
                logger.log(Level.FINE,"module row in update::"+modRow);
                Long moduleId = (Long) modRow.get("MODULEID");
                String action = (String) modRow.get("ACTIONNAME");
                Long portalID = (Long) modRow.get("HELPDESKID");
                if( !MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalID) ) {
                    MDHThreadLocal.loadHelpdeskDetails(portalID);
                    if (scheduleName.equals("AIUpdateSchedule")) {
                        if (action.equalsIgnoreCase("approvalprediction")) {
                            logger.log(Level.INFO, "ProcessApprovalVerifiedData called for portal::" + portalID);
                            processApprovalVerifiedData(portalID);
                        } else if (action.equalsIgnoreCase("reopenprediction")) {
                            logger.log(Level.INFO, "ProcessReopenVerifiedData called for portal::" + portalID);
                            processReopenVerifiedData(portalID);
                        }
                    } else if (scheduleName.equals("AIDailyUpdateSchedule")) {
                        if (action.equalsIgnoreCase("categoryprediction") || action.equalsIgnoreCase("templateprediction")) {
                            logger.log(Level.INFO, "Create/Update training of " + action + " via Daily Update Schedule for portal::" + portalID);
                            processCategoryTemplateData(moduleId);
                        }
                    }
                }else{
                    logger.log(Level.INFO,"Training is not updated for the retired/license expired portal::{0}",portalID);
                }
            }
            // As in handleDailyAccuracy, the helpdesk context is cleared only after all modules
            // are processed.
            MDHThreadLocal.removeHelpdesk();
        }
    }

    /**
     * Creates a model when the action has no default model yet, and otherwise updates the default
     * one. Training happens only when the dataset step reports success.
     */
    public static void processCategoryTemplateData(Long moduleId) throws Exception {
        AIModule aiModule = AIModuleDAO.getInstance().getModule(moduleId);
        String action = aiModule.getAction();
        String defaultModel = ZIAModelDAO.getInstance().getDefaultModelID(action,moduleId);
        TrainingParameter trParams = new TrainingParameter();
        trParams.setAimodule(aiModule).setActionName(action).setUserID(HdServiceDeskUtil.getInstance().getSystemUser());
        if (defaultModel == null) {
            trParams.setOperation("create");
        } else {
            trParams.setOperation("update").setModelID(defaultModel);
        }
        // The algorithm depends on the operation, so the operation must be set first.
        trParams.setAlgorithm(getAlgorithm(trParams.getOperation(), action));
        JSONObject result = getTrainingDataset(trParams, true);
        if(result.getString("status").equals("success")){
            ZiaOperationHandler.getInstance().trainData(trParams);
            // The technician space status changes only when a model is first created, not on later
            // updates.
            if (trParams.getOperation().equals("create")) {
                updateStatusInTechSpace("training", action);
            }
        }else{
            logger.log(Level.INFO,"Training is not done for "+action+" because of insufficient dataset. Operation::"+trParams.getOperation());
        }
    }

    /**
     * Upserts one prediction per approval id and module pair. Any module name other than Request,
     * Change, Release or PurchaseOrder is stored as a purchase request. The casts above run
     * outside the try block, so a wrong property type propagates to the caller.
     */
    public static void setApprovalPrediction(Properties appProperties) throws Exception{
        logger.log(Level.INFO,"inside setapprovalprediction");
        ZIAApprovalPrediction appPrediction = (ZIAApprovalPrediction) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_approval_prediction"));
        Long approvalId = (Long) appProperties.get("approvalId");
        String module = (String) appProperties.get("module");
        appPrediction.setModule(module);
        if(module.equalsIgnoreCase("Request")){
            appPrediction.setApprovalId(approvalId);
            appPrediction.setRequest( (Long)appProperties.get("entityId"));
        }else if(module.equalsIgnoreCase("Change")){
            appPrediction.setApprovalId(approvalId);
            appPrediction.setChange((Long)appProperties.get("entityId"));
        }else if(module.equalsIgnoreCase("Release")){
            appPrediction.setApprovalId(approvalId);
            appPrediction.setRelease((Long)appProperties.get("entityId"));
        }else if( module.equalsIgnoreCase("PurchaseOrder")){
            appPrediction.setPurchaseorder((Long)appProperties.get("entityId"));
            appPrediction.setApprovalId(approvalId);
        }else{
            appPrediction.setPurchaserequest((Long)appProperties.get("entityId"));
            appPrediction.setApprovalId(approvalId);
        }
        appPrediction.setMailContent((String) appProperties.get("content"));
        appPrediction.setPrediction((String) appProperties.get("prediction"));
        appPrediction.setActionDate(System.currentTimeMillis());
        logger.log(Level.INFO,"appprediction in saving::"+appPrediction);

        try {
            JSONObject search_cri = new JSONObject();
            search_cri.put("field", "approval_id").put("condition", "=").put("value", approvalId);
            JSONArray child_cri = new JSONArray();
            child_cri.put(new JSONObject().put("field", "module").put("condition", "=").put("value", module).put("logical_operator", "AND"));
            search_cri.put("children", child_cri);
            logger.log(Level.FINE, "searchcri::" + search_cri);
            JSONObject listInfo = new JSONObject().put("search_criteria", search_cri);
            APIRequest newRequest = SDPAPIUtil.invokeListAPICall("zia_approval_prediction", listInfo, null, null, true, false);
            JSONObject resultObj = newRequest.er.getResultJSON(EntityOperation.GET);
            logger.log(Level.FINE, "resultObj::" + resultObj);
            JSONArray predictionArray = (JSONArray) resultObj.get("zia_approval_predictions");
            // When several rows match, only the first one is updated.
            if (predictionArray.length() > 0) {
                JSONObject obj = (JSONObject) predictionArray.get(0);
                Long primaryId = obj.getLong("id");
                newRequest = SDPAPIUtil.invokeAPICall("zia_approval_prediction", primaryId, EntityOperation.UPDATE, appPrediction, null, false, null);
                appPrediction = (ZIAApprovalPrediction)newRequest.er.getData();
                logger.log(Level.FINE, "resultjson::" + appPrediction);
            }else{
                logger.log(Level.FINE,"appprediction::"+appPrediction);
                newRequest = SDPAPIUtil.invokeAPICall("zia_approval_prediction", null, EntityOperation.ADD, appPrediction, null, false, null);
                appPrediction = (ZIAApprovalPrediction)newRequest.er.getData();
                logger.log(Level.FINE, "resultjson::" + appPrediction);
            }
        }catch(Exception e){
            e.printStackTrace();
            logger.log(Level.SEVERE,e.getMessage());
        }
    }

    /**
     * Unlike approval prediction, this always adds a new row without looking for an existing one.
     * API failures are logged, not propagated.
     */
    public static void setReopenPrediction(Properties props) throws Exception{
        ZIAReopenPrediction reopenPrediction = (ZIAReopenPrediction) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_reopen_prediction"));
        reopenPrediction.setRequest((Long) props.get("workorderId"));
        reopenPrediction.setMailContent((String) props.get("content"));
        reopenPrediction.setPrediction((String) props.get("prediction"));
        reopenPrediction.setPerformedBy((Long) props.get("sender"));
        reopenPrediction.setActionDate(System.currentTimeMillis());

        try {
            APIRequest newRequest = SDPAPIUtil.invokeAPICall("zia_reopen_prediction", null, EntityOperation.ADD, reopenPrediction, null, false, null);
            reopenPrediction = (ZIAReopenPrediction) newRequest.er.getData();
            logger.log(Level.FINE, "resultjson::" + reopenPrediction);
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE,e.getMessage());
        }
    }

    /**
     * Loads every AI_Properties row once and caches it under AI_PROPERTIES, registered against the
     * AI_Properties table. Later calls return the cached object until that cache entry is gone.
     */
    public static DataObject getAIPropertiesDO() throws Exception {
        List tableNames=new ArrayList();
        tableNames.add("AI_Properties");
        DataObject propDO=(DataObject) CacheUtil.getFromCache("AI_PROPERTIES");
        if(propDO==null) {
            propDO = DataAccessUtil.getInstance().get("AI_Properties", (Criteria) null);
            CacheUtil.addToCache("AI_PROPERTIES",propDO,tableNames);
        }
        return propDO;
    }





}
