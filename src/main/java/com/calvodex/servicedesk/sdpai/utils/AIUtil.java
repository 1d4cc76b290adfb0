/*
 * Runs the Zia AI features of the service desk. Scheduled entry points walk every action-enabled
 * AI_Module row portal by portal: they score prediction accuracy, or retrain models from
 * technician-verified predictions and ticket data. Request-time helpers decide whether a category
 * or template suggestion may be shown, and record whether users applied, discarded, recommended or
 * deferred it. Other helpers build the unverified approval and reopen notification lists, scoped
 * to each technician's roles. State is kept in database tables, in CacheUtil entries such as
 * ZIA_MODULE_JSON, ZIA_DISCARD_MAP and ZIA_REMAIN_LATER_MAP, and in per-portal CSV dataset files
 * under the server home ZIA/dataset folder. Scheduled methods load each module's portal into
 * MDHThreadLocal before working on it, and training requests are carried to ZiaOperationHandler in
 * TrainingParameter objects.
 */
package com.calvodex.servicedesk.sdpai.utils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.SDPAIEntity;
import com.calvodex.sdpod.v3api.bean.TrainingDetail;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.bean.ZIAApprovalPrediction;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.sdpod.v3api.bean.ZIAReopenPrediction;
import com.calvodex.sdpod.v3api.bean.ZIAWOSuggestion;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.sdpai.builder.TrainingHistoryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.RequestTemplateQueryUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A holder of static helpers whose only field is the logger, so all shared state lives in the
 * database, the cache, dataset files and thread locals rather than in this class.
 */
public class AIUtil {

    private static Logger logger = Logger.getLogger(AIUtil.class.getName());



    /**
     * Daily accuracy job. It iterates the enabled modules of every portal, switches the thread's
     * helpdesk to each module's portal, and picks one of the two updateAccuracy overloads by the
     * module's action name.
     */
    public static void handleDailyAccuracy() throws Exception{
        logger.log(Level.INFO,"inside handledailyaccuracy::");
        SelectQuery query = new SelectQueryImpl(Table.getTable("AI_Module"));
        // Only modules whose ACTION_ENABLED is true are scored; disabled actions get no accuracy
        // row for the day.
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
                // Retired or license-expired portals are skipped entirely, so neither the
                // thread-local portal switch nor the accuracy write happens for them.
                if( !MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(currentPortal)) {
                    // Loads this module's portal into MDHThreadLocal, so the DAO and ResourcesUtil
                    // calls below run in that portal's context; each iteration overwrites the
                    // previous portal.
                    MDHThreadLocal.loadHelpdeskDetails(currentPortal);
                    // getTrainingJobID creates an AI_TrainingJob row when the module has none, so
                    // this call can write even though its result is only logged.
                    Long jobId = getTrainingJobID(moduleId);
                    // Approval and reopen predictions are scored against technician verifications.
                    // Category and template predictions are scored against the ticket's final
                    // values, and only when an active model exists.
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
            // Cleared once after the loop rather than per module; inside the loop each portal
            // simply replaces the last one.
            MDHThreadLocal.removeHelpdesk();
        }
    }

    /**
     * Cumulative accuracy for approval or reopen prediction. It is the share of predictions in the
     * accuracy window that a technician marked valid, stored as an integer percentage in
     * ZIA_CumulativeAccuracy.
     */
    public static void updateAccuracy(Long moduleId) throws Exception{
        AIModule aiModule = AIModuleDAO.getInstance().getModule(moduleId);
        DataObject verifiedDO=getTechVerifiedDataForAccuracy(aiModule.getPortalId(),aiModule.getAction());
        String tableName="ZIA_ApprovalPrediction";
        String columnName="ISVALID";
        // Reopen predictions live in their own table. The column name stays ISVALID, so only the
        // table changes.
        if( aiModule.getAction().equalsIgnoreCase("reopenprediction") ){
            tableName="ZIA_ReopenPrediction";
            columnName="ISVALID";
        }
        // The denominator counts every row returned by getTechVerifiedDataForAccuracy, which
        // already covers only the window and prediction filter applied there.
        int totalRecords=verifiedDO.size(tableName);
        // Selects the valid rows from the in-memory DataObject rather than issuing a second query.
        Criteria criteria = new Criteria(Column.getColumn(tableName,columnName), true, 0);
        DataObject dobj=verifiedDO.getDataObject(tableName,criteria);
        int validRecords = 0;
        if(dobj.size(tableName) > 0){
            validRecords = dobj.size(tableName);
        }
        logger.log(Level.INFO,"totalrecords::"+totalRecords+"::validrecords::"+validRecords);
        // With no rows in the window nothing is written, which also avoids dividing by zero.
        // Example: 20 rows with 15 valid gives 1500/20 = 75; 2 valid of 3 gives 200/3 = 66,
        // because integer division truncates.
        if(totalRecords > 0){
            int newAccuracy = 0;
            if(validRecords > 0) {
                newAccuracy = (validRecords*100)/totalRecords;
            }
            updateAccuracyInfo(newAccuracy,moduleId);
        }
    }

    /**
     * Model accuracy for category or template prediction. It compares each stored suggestion for
     * yesterday's tickets with the category or template the ticket actually has, then writes the
     * percentage to AI_AccuracyDetails together with the active model id.
     */
    public static void updateAccuracy(Long moduleId,String modelId) throws Exception{
        AIModule aiModule=AIModuleDAO.getInstance().getModule(moduleId);
        String action=aiModule.getAction();
        DataObject dob=getAISuggestedData(action);
        // The denominator is the number of AI_WOSuggestion rows fetched, not the number of
        // tickets.
        int totalRecords = dob.size("AI_WOSuggestion");
        int validRecords=0;
        if(totalRecords > 0){
            // For category prediction each WorkOrderStates row counts as a hit when a suggestion
            // row for the same ticket carries the same CATEGORYID.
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
                // For template prediction the same check runs against WorkOrder.TEMPLATEID instead
                // of the category.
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
            // Example: 40 suggestion rows with 30 matches gives 3000/40 = 75. An action other than
            // the two above leaves validRecords at 0, so its accuracy is 0.
            int accuracy=(validRecords*100)/totalRecords;
            // Integer.parseInt throws when low_accuracy_rate is missing or not numeric; the
            // exception leaves this method before the accuracy row is saved.
            int lowestAccuracyRate=Integer.parseInt(getAIProperty("low_accuracy_rate"));
            logger.log(Level.INFO,"totalrecords : "+totalRecords+" :: validrecords : "+validRecords);
            // When accuracy falls below the configured floor, a dynamic notification of type
            // zia-category-accuracy or zia-template-accuracy is raised before the figure is
            // stored.
            if(accuracy < lowestAccuracyRate){
                updateStatusInTechSpace("accuracy",action);
            }
            updateAccuracyInfo(accuracy,moduleId,modelId);
        }
    }

    /**
     * Builds the joined WorkOrder/AI_WOSuggestion data that updateAccuracy(Long, String) matches
     * in memory: the tickets created relative to yesterday's preferred schedule time, together
     * with their stored suggestions and actual values.
     */
    private static DataObject getAISuggestedData(String action)throws Exception{
        SelectQuery query=null;
        List<Column> columns=new ArrayList<Column>();
        columns.add(Column.getColumn("WorkOrder","WORKORDERID"));
        columns.add(Column.getColumn("AI_WOSuggestion","SUGGESTIONID"));
        columns.add(Column.getColumn("AI_WOSuggestion","WORKORDERID"));
        query=new SelectQueryImpl(Table.getTable("WorkOrder"));
        // Joins suggestions to tickets on WORKORDERID, so every suggestion row comes back with its
        // ticket's id.
        Join join=new Join("WorkOrder","AI_WOSuggestion",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},2);
        query.addJoin(join);
        SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat formatter1=new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        Calendar cal=Calendar.getInstance(Locale.US);
        // Adding -1 to DAY_OF_WEEK moves the calendar back one whole day, crossing month and year
        // boundaries as Calendar.add does.
        cal.add(Calendar.DAY_OF_WEEK,-1);
        JSONObject schDate = getPreferredAIScheduleTime();
        int hours = schDate.getInt("hours");
        int minutes = schDate.getInt("minutes");
        // Joins yesterday's date with the preferred hour and minute and parses it at minute
        // precision. For example, a preferred time of 2:30 yields yesterday at 02:30 local time. A
        // null from getPreferredAIScheduleTime makes schDate.getInt above throw.
        Long time=formatter1.parse(formatter.format(cal.getTime())+" "+hours+":"+minutes).getTime();
        // The CREATEDTIME criterion ties the data set to that instant, so each daily run looks at
        // tickets relative to the previous day's run time.
        Criteria criteria=new Criteria(Column.getColumn("WorkOrder","CREATEDTIME"),time,5);
        // Category prediction also needs the ticket's current category, so WorkOrderStates is
        // joined and both CATEGORYID columns are fetched and filtered against null.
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
        // The returned DataObject holds WorkOrder and AI_WOSuggestion rows, plus WorkOrderStates
        // rows for category prediction; updateAccuracy iterates them by table name.
        DataObject dob=ResourcesUtil.getInstance().get(query);
        return dob;
    }

    /**
     * Splits the preferred_schedule_time property on its colon. For example, 23:15 becomes
     * {"hours":"23","minutes":"15"}; the values stay strings, and JSONObject.getInt later converts
     * them. A missing property or a value without a colon throws inside the try, and null is
     * returned.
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
     * Returns the accuracy window as {from, to} in epoch milliseconds, running from the start of
     * the day cumulative_accuracy_duration days ago to the last second of yesterday.
     */
    public static Long[] getAccuracyDateCriteria(){
        try{
            SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat formatter1=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Calendar cal2=Calendar.getInstance(Locale.US);
            Calendar cal1=Calendar.getInstance(Locale.US);
            cal1.add(Calendar.DAY_OF_WEEK,-1);
            // The end of the window is yesterday at 23:59:59, so today's predictions are never
            // scored.
            Long date2_inLong = formatter1.parse(formatter.format(cal1.getTime())+" 23:59:59").getTime();

            // Example: with a duration of 7, cal2 moves back seven days and the window starts at
            // 00:00:00 on that day, which gives seven full days ending yesterday. A missing
            // property makes Integer.valueOf throw; the catch then returns null, and callers index
            // the array directly.
            cal2.add(Calendar.DAY_OF_WEEK, -Integer.valueOf(getAIProperty("cumulative_accuracy_duration")));
            Long date1_inLong = formatter1.parse(formatter.format(cal2.getTime())+" 00:00:00").getTime();
            logger.log(Level.INFO,"date1::"+date1_inLong+"::date2::"+date2_inLong);
            return new Long[]{date1_inLong,date2_inLong};
        }catch(Exception e){
        }
        return null;
    }

    /**
     * Writes one ZIA_CumulativeAccuracy row stamped with the current time for approval or reopen
     * modules. Failures are printed and swallowed, so the daily job continues with the next
     * module.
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
     * Writes one AI_AccuracyDetails row that also records which model produced the suggestions.
     * Unlike the two-argument overload it lets persistence exceptions propagate to the scheduler.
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
     * Shared handler for two schedules. The Schedule row's name decides the work: AIUpdateSchedule
     * retrains approval and reopen models from verifications, and AIDailyUpdateSchedule retrains
     * category and template models from ticket data.
     */
    public static void handleDailyUpdate(Long scheduleID) throws Exception{
        logger.log(Level.INFO,"Inside handledaily update");
        // The schedule row is read by id only to obtain its name. An unknown name leaves every
        // module untouched, although the module query below still runs.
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
                // The same retired-portal guard as the accuracy job, so those portals are never
                // trained.
                if( !MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalID) ) {
                    MDHThreadLocal.loadHelpdeskDetails(portalID);
                    // Each schedule handles only its own pair of action names; modules with other
                    // actions fall through without work.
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
            MDHThreadLocal.removeHelpdesk();
        }
    }

    /**
     * Trains or retrains a category or template model. With no default model yet the operation is
     * create; otherwise it is update against that model. Training runs only when
     * getTrainingDataset reports enough records.
     */
    public static void processCategoryTemplateData(Long moduleId) throws Exception {
        AIModule aiModule = AIModuleDAO.getInstance().getModule(moduleId);
        String action = aiModule.getAction();
        // The default model id, or its absence, is what switches between first-time creation and
        // incremental update.
        String defaultModel = ZIAModelDAO.getInstance().getDefaultModelID(action,moduleId);
        TrainingParameter trParams = new TrainingParameter();
        // Scheduled training runs as the system user, so the resulting model metadata shows that
        // user as last updater.
        trParams.setAimodule(aiModule).setActionName(action).setUserID(HdServiceDeskUtil.getInstance().getSystemUser());
        if (defaultModel == null) {
            trParams.setOperation("create");
        } else {
            trParams.setOperation("update").setModelID(defaultModel);
        }
        // The algorithm depends on the operation: create picks by platform and update reads a
        // stored property; see getAlgorithm.
        trParams.setAlgorithm(getAlgorithm(trParams.getOperation(), action));
        // With isDatasetRequired true, getTrainingDataset writes the corpus file and fills in the
        // corpus path, first record and last record on trParams, which trainData then uses.
        JSONObject result = getTrainingDataset(trParams, true);
        // Failure means fewer tickets than the min_limit_create or min_limit_update property;
        // nothing is trained and only a log line records it.
        if(result.getString("status").equals("success")){
            ZiaOperationHandler.getInstance().trainData(trParams);
            // Only a first-time model announces itself to technicians through a training
            // notification; updates are silent.
            if (trParams.getOperation().equals("create")) {
                updateStatusInTechSpace("training", action);
            }
        }else{
            logger.log(Level.INFO,"Training is not done for "+action+" because of insufficient dataset. Operation::"+trParams.getOperation());
        }
    }

    /**
     * Stores or refreshes one approval prediction. appProperties must carry approvalId, module,
     * entityId, content and prediction. An existing record for the same approval id and module is
     * updated; otherwise a new one is added.
     */
    public static void setApprovalPrediction(Properties appProperties) throws Exception{
        logger.log(Level.INFO,"inside setapprovalprediction");
        ZIAApprovalPrediction appPrediction = (ZIAApprovalPrediction) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_approval_prediction"));
        Long approvalId = (Long) appProperties.get("approvalId");
        String module = (String) appProperties.get("module");
        appPrediction.setModule(module);
        // Module names match case-insensitively. The entity id goes into the field for that
        // module, and any name not matched here, including PurchaseRequest, lands in the purchase
        // request field.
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
        // The action date is the save time, which the accuracy window and notification sort order
        // later read.
        appPrediction.setActionDate(System.currentTimeMillis());
        logger.log(Level.INFO,"appprediction in saving::"+appPrediction);

        try {
            // The list API search is approval_id equal to the id AND module equal to the module,
            // so the same approval id may exist once per module.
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
            // When several records match, only the first returned is updated.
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
     * Saves a reopen prediction from props keys workorderId, content, prediction and sender. It
     * always adds a new record; unlike setApprovalPrediction there is no lookup for an existing
     * one.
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
     * Returns every AI_Properties row, cached under AI_PROPERTIES with the table name passed to
     * the cache. The first call after the entry is gone reloads the whole table.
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

	/**
	 * Flattens the property rows into a name-to-value JSON object; when two rows share a PROPNAME,
	 * the one iterated last wins.
	 */
	public static JSONObject getAIProperties() throws Exception {
		JSONObject aiJSON = new JSONObject();
		DataObject propDO = getAIPropertiesDO();
		Iterator itr = propDO.getRows("AI_Properties");
		while (itr.hasNext()) {
			Row aiRow = (Row) itr.next();
			aiJSON.put((String) aiRow.get("PROPNAME"), (String) aiRow.get("PROPVALUE"));
		}
		return aiJSON;
	}

	/**
	 * Builds the full property JSON on every call and returns null for an absent key. Callers that
	 * parse the value, such as Integer.parseInt or Integer.valueOf, then throw.
	 */
	public static String getAIProperty(final String key) throws Exception {
		JSONObject aiJSON = getAIProperties();
		if (aiJSON.has(key)) {
			return (String) aiJSON.get(key);
		}
		return null;
	}

	/**
	 * Returns requester when the logged-in user raised the ticket, owner when that user is its
	 * technician, and null otherwise. The requester check runs first, so a user who is both gets
	 * requester.
	 */
	public static String getAssociatedUserRole(final Long woId) throws Exception {
		Long requesterId = null, ownerId = null;
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		Join join1 = new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" },
				new String[] { "WORKORDERID" }, 1);
		query.addJoin(join1);
		query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		query.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
		query.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
		query.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
		Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0);
		query.setCriteria(criteria);
		DataObject dobj = ResourcesUtil.getInstance().get(query);
		if (dobj.containsTable("WorkOrder")) {
			Row woRow = dobj.getRow("WorkOrder");
			requesterId = (Long) woRow.get("REQUESTERID");
		}
		if (dobj.containsTable("WorkOrderStates")) {
			Row wosRow = dobj.getRow("WorkOrderStates");
			ownerId = (Long) wosRow.get("OWNERID");
		}
		// With no logged-in user in context, both comparisons are skipped and null is returned.
		Long login_userID = HdServiceDeskUtil.getInstance().getUserId();
		if ((login_userID != null) && (requesterId != null) && (login_userID.compareTo(requesterId) == 0)) {
			return "requester";
		} else if ((login_userID != null) && (ownerId != null) && (login_userID.compareTo(ownerId) == 0)) {
			return "owner";
		}
		return null;
	}

	/**
	 * This method to discard the AI Suggestion
	 * 
	 * @param woId, the workorder ID
	 * @param action, the suggestion action (categoryprediction or templateprediction)
	 * @param tempId, description recorded in the ZIA history when a technician discards
	 * @throws Exception
	 */
	public static void discardAISuggestion(final Long woId, String action, String tempId) throws Exception {
		// Flow: decide the caller's role, map the action to the short name stored in
		// AI_WODiscardDetails, then record a requester discard, a technician discard, or a
		// session-only template discard for anyone else.
		String userRole = getAssociatedUserRole(woId);
		logger.log(Level.INFO, "userrole::" + userRole);
		// Any action other than categoryprediction becomes template, matching the values
		// canProceedAISuggestion searches for.
		if (action.equalsIgnoreCase("categoryprediction")) {
			action = "category";
		} else {
			action = "template";
		}
		// Requester discard: the row for this ticket and action is created when missing, or has
		// ISUSER_DISCARDED set when present, so repeated discards never duplicate rows.
		if ((userRole != null) && (userRole.equals("requester"))) {
			Criteria discCri = new Criteria(Column.getColumn("AI_WODiscardDetails", "WORKORDERID"), woId, 0);
			discCri = discCri.and(new Criteria(Column.getColumn("AI_WODiscardDetails", "ACTION"), action, 0));
			DataObject discardDO = ResourcesUtil.getInstance().get("AI_WODiscardDetails", discCri);
			if (discardDO.isEmpty()) {
				discardDO = ResourcesUtil.getInstance().constructDataObject();
				Row row = new Row("AI_WODiscardDetails");
				row.set("WORKORDERID", woId);
				row.set("ACTION", action);
				row.set("ISUSER_DISCARDED", true);
				discardDO.addRow(row);
				ResourcesUtil.getInstance().add(discardDO);
			} else {
				Row row = discardDO.getRow("AI_WODiscardDetails");
				row.set("ISUSER_DISCARDED", true);
				discardDO.updateRow(row);
				ResourcesUtil.getInstance().update(discardDO);
			}
		} else if ((userRole != null) && (userRole.equals("owner"))) {
			Criteria discCri = new Criteria(Column.getColumn("AI_WODiscardDetails", "WORKORDERID"), woId, 0);
			discCri = discCri.and(new Criteria(Column.getColumn("AI_WODiscardDetails", "ACTION"), action, 0));
			DataObject discardDO = ResourcesUtil.getInstance().get("AI_WODiscardDetails", discCri);
			if (discardDO.isEmpty()) {
				discardDO = ResourcesUtil.getInstance().constructDataObject();
				Row row = new Row("AI_WODiscardDetails");
				row.set("WORKORDERID", woId);
				row.set("ACTION", action);
				row.set("ISTECH_DISCARDED", true);
				discardDO.addRow(row);
				ResourcesUtil.getInstance().add(discardDO);
			} else {
				Row row = discardDO.getRow("AI_WODiscardDetails");
				row.set("ISTECH_DISCARDED", true);
				discardDO.updateRow(row);
				ResourcesUtil.getInstance().update(discardDO);
			}
			// Only technician discards leave a ticket history entry, with tempId as its
			// description.
			createZiaHistory(woId, HdServiceDeskUtil.getInstance().getUserId(), "ZIA_SUGGESTION_REJECTED", tempId);
		} else {
			// Other users leave no database trace. A template discard is remembered per user in
			// the ZIA_DISCARD_MAP cache, and a category discard is not remembered at all.
			if (action.equals("template")) {
				updateDiscardCache(woId, HdServiceDeskUtil.getInstance().getUserId());
			}
		}
		// Any discard ends a pending remind-later for this user on this ticket.
		removeRemindLaterCache(woId, HdServiceDeskUtil.getInstance().getUserId());
	}

	/**
	 * Marks a suggestion as applied so it is not offered again, writes an applied history entry,
	 * and clears the user's remind-later entry.
	 */
	public static void applyAISuggestion(final Long woId, String action) throws Exception {
		// This mapping runs the other way from discardAISuggestion: anything that is not
		// templateprediction counts as category.
		if (action.equalsIgnoreCase("templateprediction")) {
			action = "template";
		} else {
			action = "category";
		}
		Criteria criteria = new Criteria(Column.getColumn("AI_WODiscardDetails", "WORKORDERID"), woId, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("AI_WODiscardDetails", "ACTION"), action, 0));
		DataObject discardDO = ResourcesUtil.getInstance().get("AI_WODiscardDetails", criteria);
		// The empty DataObject returned by the lookup is reused to carry the new row.
		if (discardDO.isEmpty()) {
			Row row = new Row("AI_WODiscardDetails");
			row.set("WORKORDERID", woId);
			row.set("ACTION", action);
			row.set("IS_APPLIED", true);
			discardDO.addRow(row);
			ResourcesUtil.getInstance().add(discardDO);
		} else {
			Row row = discardDO.getRow("AI_WODiscardDetails", criteria);
			row.set("IS_APPLIED", true);
			discardDO.updateRow(row);
			ResourcesUtil.getInstance().update(discardDO);
		}
		// The three-argument overload records the history entry with the description Predicted by
		// Zia.
		createZiaHistory(woId, HdServiceDeskUtil.getInstance().getUserId(), "ZIA_SUGGESTION_APPLIED");
		removeRemindLaterCache(woId, HdServiceDeskUtil.getInstance().getUserId());
	}

	/**
	 * Marks a suggestion as recommended and attaches a ZIA_RECOMMENDED diff to an existing history
	 * entry. The action is stored exactly as passed, so callers must use the short names category
	 * or template that canProceedAISuggestion searches for.
	 */
	public static void recommendAISuggestion(final Long woId, final Long templateId, String action, Long historyID)
			throws Exception {
		logger.log(Level.INFO, "inside recommend woid::" + woId + "::tempid::" + templateId);
		Criteria criteria = new Criteria(Column.getColumn("AI_WODiscardDetails", "WORKORDERID"), woId, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("AI_WODiscardDetails", "ACTION"), action, 0));
		DataObject discardDO = ResourcesUtil.getInstance().get("AI_WODiscardDetails", criteria);
		if (discardDO.isEmpty()) {
			Row row = new Row("AI_WODiscardDetails");
			row.set("WORKORDERID", woId);
			row.set("ACTION", action);
			row.set("IS_RECOMMENDED", true);
			discardDO.addRow(row);
			ResourcesUtil.getInstance().add(discardDO);
		} else {
			Row row = discardDO.getRow("AI_WODiscardDetails", criteria);
			row.set("IS_RECOMMENDED", true);
			discardDO.updateRow(row);
			ResourcesUtil.getInstance().update(discardDO);
		}
		// The diff row carries only the column name and history id, with no value; the marker
		// alone records the recommendation.
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
		woHistoryDiffRow.set("COLUMNNAME", "ZIA_RECOMMENDED");
		woHistoryDiffRow.set("HISTORYID", historyID);
		historyDO.addRow(woHistoryDiffRow);
		ResourcesUtil.getInstance().add(historyDO);
	}

	/**
	 * Decides from ticket state and user rights whether suggestions may be shown. The ticket must
	 * be a parent ticket (ISPARENT false is treated as trash), not reopened, not in a completed
	 * status, and without an approval status.
	 */
	public static boolean getStatusRoleCheckForZia(long woId, boolean isInternalCall, Long loggedInUser)
			throws Exception {
		boolean showSuggestion = true;
		ArrayList completedStatusIds = StatusUtil.getInstance().getCompletedStatusIDs();
		DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woId);
		Row wosRow = woDO.getRow("WorkOrderStates");
		Long currentStatus = wosRow.getLong("STATUSID");
		boolean isReOpened = wosRow.getBoolean("REOPENED");
		boolean isTrash = !woDO.getRow("WorkOrder").getBoolean("ISPARENT");

		Long currentApprStatus = wosRow.getLong("APPR_STATUSID");
		if (!isTrash && !isReOpened && !completedStatusIds.contains(currentStatus) && (currentApprStatus == null)) {

			// isInternalCall skips the per-ticket access check, but the role checks below still
			// apply.
			if (isInternalCall || WorkOrderUtil.getInstance().checkUserAccessPersmission(woId, woDO)) {

				// Technicians must pass isUserContainsRole for CreateRequests and ModifyRequests.
				// Other users need allowedToModifyRequest to return exactly 1.
				if (MDHUsers.getInstance().isPortalTechnician(loggedInUser)) {
					String[] rolesToHave = { "CreateRequests", "ModifyRequests" };
					if (!HdServiceDeskUtil.getInstance().isUserContainsRole(rolesToHave, loggedInUser, true)) {
						showSuggestion = false;
					}
				} else if (!HdServiceDeskUtil.getInstance()
						.allowedToModifyRequest(woId, "Requester", woDO, false).equals(1L)) {
					showSuggestion = false;
				}
			} else {
				showSuggestion = false;
			}
		} else {
			showSuggestion = false;
		}
		return showSuggestion;
	}

	/**
	 * 
	 * @param woId
	 * @param action
	 *            Suggestion action for which zia suggestion has to be fetched
	 * @param isInternalCall
	 *            skips the user access permission check when true
	 * @param loggedInUser
	 * @return
	 * @throws Exception
	 */
	public static boolean canProceedAISuggestion(final long woId, String action, boolean isInternalCall,
			Long loggedInUser) throws Exception {
		// Combines the status and role check with the stored discard, apply and recommend flags
		// for this ticket and action, returning false as soon as any rule blocks the suggestion.
		boolean canProceed = true;

		boolean isUserDiscarded = false, isTechDiscarded = false, isRecommended = false, isApplied = false;
		boolean statusRoleCheckForSuggestion = getStatusRoleCheckForZia(woId, isInternalCall, loggedInUser);
		
		if (statusRoleCheckForSuggestion) {

			String associatedRole = getAssociatedUserRole(woId);

			if (action.equalsIgnoreCase("categoryprediction")) {
				action = "category";
			} else {
				action = "template";
			}
			JSONArray children = new JSONArray().put(new JSONObject().put("field", "action").put("condition", "=")
					.put("value", action).put("logical_operator", "AND"));
			JSONObject search_cri = new JSONObject().put("field", "workorder").put("condition", "=").put("value", woId);
			search_cri.put("children", children);
			JSONObject list_info = new JSONObject();
			list_info.put("search_criteria", search_cri);

			// Reads the discard details through the list API, filtered on workorder and on the
			// short action name.
			JSONArray result = SDPAPIUtil.getJSONArrayForEntity("zia_wo_discarddetail", list_info, null, true, false);

			// Flags are read only when exactly one row matches; with zero or several rows all four
			// stay false and the suggestion may proceed.
			if (result.length() == 1) {
				final JSONObject discardDetails = result.optJSONObject(0);
				logger.log(Level.INFO, "discard details::" + discardDetails);
				isUserDiscarded = (boolean) discardDetails.get("is_user_discarded");
				isTechDiscarded = (boolean) discardDetails.get("is_tech_discarded");
				isRecommended = (boolean) discardDetails.get("is_recommended");
				isApplied = (boolean) discardDetails.get("is_applied");
			}

			// Applied or recommended blocks everyone. A requester discard blocks only the
			// requester, while a technician discard blocks every user. Example: with only
			// is_user_discarded set, the owner may still see the suggestion.
			if (isApplied || isRecommended) {
				canProceed = false;
			} else {
				if (("requester").equals(associatedRole) && isUserDiscarded) {
					canProceed = false;
				} else if (isTechDiscarded) {
					canProceed = false;
				}
			}
		} else {
			logger.log(Level.INFO, "Zia prediction is stopped based on its current status / approval status / Role");
			canProceed = false;
		}
		return canProceed;
	}

	/**
	 * return module dataobject
	 * 
	 * @return AI Module DO
	 * @throws Exception
	 */
	public static DataObject getZIAModuleDO() throws Exception {

		// Returns all AI_Module rows for the context, cached under ZIA_MODULE_DO with the table
		// name passed to the cache.
		List tableNames = new ArrayList();
		tableNames.add("AI_Module");

		DataObject moduleDO = (DataObject) CacheUtil.getFromCache("ZIA_MODULE_DO");
		if (moduleDO == null) {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("AI_Module"));
			sql.addSelectColumn(Column.getColumn("AI_Module", "*"));
			moduleDO = ResourcesUtil.getInstance().get(sql);
			CacheUtil.addToCache("ZIA_MODULE_DO", moduleDO, tableNames);
		}
		return moduleDO;
	}

	/**
	 * get available ZIA action list with trained date and trained by name details
	 * 
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getZIAActionList() throws Exception {

		// Every table that feeds the JSON is passed with the cache entry, including both accuracy
		// tables, which are queried inside the loop.
		List tableNames = new ArrayList();
		tableNames.add("AI_Module");
		tableNames.add("AI_TrainingDetail");
		tableNames.add("AI_TrainingJob");
		tableNames.add("AI_ZIAModel");
		tableNames.add("ZIA_CumulativeAccuracy");
		tableNames.add("AI_AccuracyDetails");

		// On a cache hit none of the queries below run, so training status and accuracy reflect
		// the last build of this entry.
		JSONObject moduleObj = (JSONObject) CacheUtil.getFromCache("ZIA_MODULE_JSON");
		if (moduleObj == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AI_Module"));
			sql.addSelectColumn(Column.getColumn("AI_Module", "*"));
			sql.addSelectColumn(Column.getColumn("AI_TrainingJob", "*"));
			sql.addSelectColumn(Column.getColumn("AI_TrainingDetail", "*"));
			sql.addSelectColumn(Column.getColumn("AI_ZIAModel", "*"));
			// Sorting by MODULEID makes the per-module arrays list actions in module id order.
			SortColumn sc = new SortColumn(Column.getColumn("AI_Module", "MODULEID"), true);
			sql.addSortColumn(sc);

			// The training job and training detail joins, and the model join, bring every module's
			// related rows into one DataObject; the lookups below pick the right rows from it in
			// memory.
			Join join1 = new Join("AI_Module", "AI_TrainingJob", new String[] { "MODULEID" }, new String[] { "MODULEID" },
					1);
			sql.addJoin(join1);

			Join join2 = new Join("AI_TrainingJob", "AI_TrainingDetail", new String[] { "JOBID" },
					new String[] { "JOBID" }, 1);
			sql.addJoin(join2);

			Join join3 = new Join("AI_Module", "AI_ZIAModel", new String[] { "MODULEID" },
					new String[] { "MODULEID" }, 1);
			sql.addJoin(join3);

			DataObject moduleDO = ResourcesUtil.getInstance().get(sql);

			moduleObj = new JSONObject();

			JSONObject propObject, propertyObj = null;
			String actionname, moduleName = null;
			Long moduleId;
			JSONArray proparray = null;

			if (!moduleDO.isEmpty() && moduleDO.containsTable("AI_Module")) {
				Iterator moduleItr = moduleDO.getRows("AI_Module");
				while (moduleItr.hasNext()) {
					propObject = new JSONObject();
					actionname = null;
					Row modRow = (Row) moduleItr.next();
					moduleId = (Long) modRow.get("MODULEID");
					moduleName = (String) modRow.get("MODULENAME");
					propertyObj = new JSONObject();
					// Modules are grouped by MODULENAME. Each name maps to an array with one
					// single-key object per action, for example
					// {"request":[{"categoryprediction":{...}},{"templateprediction":{...}}]}.
					if (moduleObj.has(moduleName)) {
						proparray = moduleObj.getJSONArray(moduleName);
					} else {
						proparray = new JSONArray();
					}
					actionname = (String) modRow.get("ACTIONNAME");

					propertyObj.put("actionname", (String) modRow.get("ACTIONNAME"));
					propertyObj.put("displayname", (String) modRow.get("DISPLAYNAME"));
					propertyObj.put("is_training_enabled", (Boolean) modRow.get("TRAINING_ENABLED"));
					propertyObj.put("is_action_enabled", (Boolean) modRow.get("ACTION_ENABLED"));
					propertyObj.put("is_default_training", (Boolean) modRow.get("IS_DEFAULT_TRAINING"));

					Long trainingId = null;

					// Only the enabled model of this module supplies the training id and the
					// trainedon and trainedby fields.
					if (moduleDO.containsTable("AI_ZIAModel")) {
						Criteria modelCri = new Criteria(Column.getColumn("AI_ZIAModel", "ENABLED"), true, 0);
						modelCri = modelCri.and(new Criteria(Column.getColumn("AI_ZIAModel", "MODULEID"), moduleId, 0));
						Row modelRow = moduleDO.getRow("AI_ZIAModel", modelCri);
						if (modelRow != null) {
							trainingId = (Long) modelRow.get("TRAININGID");

							/* Get Training Details */
							Long lastupdatetime = (Long) modelRow.get("LASTUPDATETIME");
							Long lastupdatedby = (Long) modelRow.get("LASTUPDATEDBY");

							String userName = HdServiceDeskUtil.getInstance().getUserName(new Long(lastupdatedby));
							String timeToDisplay = DateTime.longdateToString(lastupdatetime, "yyyy-MM-dd HH:mm:ss");
							propertyObj.put("trainedon", timeToDisplay);
							propertyObj.put("trainedby", userName);
						}
					}

					/* Get training status */
					if (moduleDO.containsTable("AI_TrainingDetail")) {
						// Without an enabled model trainingId stays null, so the lookup runs with
						// a null criterion value.
						Criteria trCri = new Criteria(Column.getColumn("AI_TrainingDetail", "TRAININGID"), trainingId,
								0);
						Row trRow = moduleDO.getRow("AI_TrainingDetail", trCri);
						if (trRow != null) {
							String status = (String) trRow.get("STATUS");
							propertyObj.put("trainingstatus", status);
						}
					}

					/* By Default cumulative accuracy queries are taken from ZIA_CumulativeAccuracy table */
					String accuracyTable = "ZIA_CumulativeAccuracy";
					String moduleIdColumn = "MODULEID";
					String accuracyOnColumn = "ACCURACY_ON";
					String accuracyColumn = "ACCURACY";

					// Category and template accuracy comes from AI_AccuracyDetails; the column
					// names are the same in both tables, so only the table differs.
					if (actionname.equalsIgnoreCase("categoryprediction")
							|| actionname.equalsIgnoreCase("templateprediction")) {
						accuracyTable = "AI_AccuracyDetails";
						moduleIdColumn = "MODULEID";
						accuracyOnColumn = "ACCURACY_ON";
						accuracyColumn = "ACCURACY";

					}

					/* Query to get the Accuracy of the ZIA */
					SelectQueryImpl accsql = new SelectQueryImpl(Table.getTable(accuracyTable));
					accsql.addSelectColumn(Column.getColumn(accuracyTable, "*"));
					Criteria accuracyCri = new Criteria(Column.getColumn(accuracyTable, moduleIdColumn), moduleId, 0);
					accsql.setCriteria(accuracyCri);
					// Sorting ACCURACY_ON descending makes the first row the most recent accuracy
					// figure.
					SortColumn accsc = new SortColumn(Column.getColumn(accuracyTable, accuracyOnColumn), false);
					accsql.addSortColumn(accsc);
					DataObject accDO = ResourcesUtil.getInstance().get(accsql);

					Integer accuracy = 0;
					// The accuracy key is set only when the module has at least one accuracy row,
					// so clients must treat it as optional.
					if (!accDO.isEmpty()) {
						Row accuracyRow = accDO.getFirstRow(accuracyTable);
						if (accuracyRow != null) {
							accuracy = (Integer) accuracyRow.get(accuracyColumn);
						}
						propertyObj.put("accuracy", accuracy);
					}

					propObject.put(actionname, propertyObj);
					proparray.put(propObject);

					moduleObj.put(moduleName, proparray);
				}
			}

			CacheUtil.addToCache("ZIA_MODULE_JSON", moduleObj, tableNames);
		}
		return moduleObj;
	}

	// to get the enabled suggestion actions
	public static ArrayList getZiaSuggestionList() throws Exception {
		// Returns the action names of enabled modules that are not flagged IS_DEFAULT_TRAINING and
		// already have a default model. It queries on every call, and so do canZiaSuggests and
		// isZiaSuggestionEnabled.
		ArrayList ziaAllowedList = new ArrayList();
		Criteria cri = new Criteria(Column.getColumn("AI_Module", "IS_DEFAULT_TRAINING"), false, 0);
		cri = cri.and(new Criteria(Column.getColumn("AI_Module", "ACTION_ENABLED"), true, 0));
		DataObject moduleDO = ResourcesUtil.getInstance().get("AI_Module", cri);
		if (!moduleDO.isEmpty()) {
			Iterator itr = moduleDO.getRows("AI_Module");
			while (itr.hasNext()) {
				Row modRow = (Row) itr.next();
				String actionName = modRow.getString("ACTIONNAME");
				Long moduleId = modRow.getLong("MODULEID");
				String defaultModel = ZIAModelDAO.getInstance().getDefaultModelID(actionName, moduleId);
				if (defaultModel != null) {
					ziaAllowedList.add(actionName);
				}
			}
		}
		return ziaAllowedList;
	}

	/*
	 * Returns true, if there is atleast one action enabled module that has a
	 * default model
	 */
	public static Boolean canZiaSuggests() throws Exception {
		return getZiaSuggestionList().size() > 0;
	}

	public static boolean isZiaSuggestionEnabled(String action) throws Exception {
		return getZiaSuggestionList().contains(action);
	}

    /**
     * True when the template shows the CATEGORYID field (position above 0) without a default
     * value, so a predicted category would fill an otherwise empty field.
     */
    public static boolean canDoCategoryPrediction(Long templateId) throws Exception {
        boolean canDoCategoryPrediction = false;
        String userType = ServiceDeskUtil.getInstance().getUserType();
        ArrayList templateArray = ServiceTemplateUtil.getInstance().getTemplateFieldDetails(templateId, userType);
        Iterator<FieldDetail> fdIter = templateArray.iterator();
        while (fdIter.hasNext()) {
            FieldDetail fd = fdIter.next();
            logger.log(Level.FINE, "field name::" + fd.getName() + "::default::" + fd.getDefaultValue() + "::enabled::" + fd.getEnabled() + "::view::" + fd.getViewable() + "::pos::" + fd.getPosition());
            // No break follows, so the whole field list is scanned and logged even after a match.
            if (fd.getName().equals("CATEGORYID") && fd.getPosition() > 0 && fd.getDefaultValue() == null) {
                canDoCategoryPrediction = true;
            }
        }
        logger.log(Level.INFO, "canDoCategoryPrediction:::" + canDoCategoryPrediction);
        return canDoCategoryPrediction;
    }

    /**
     * Checks that the current user may use the template. The user criteria and the template id are
     * applied to the cached all-templates DataObject instead of querying the database.
     */
    public static boolean getTemplateScope(Long templateId) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
        Criteria tempCri = RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(userId);
        tempCri = tempCri.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0));
        Row tempRow = allTemplDO.getRow("RequestTemplate_List", tempCri);
        // A catalog template is rejected when the ServiceCatalog module is not enabled, even
        // though the user has scope.
        if(tempRow != null){
            /*
            * To check if the data set contains any catalog template and if
            * the service catalog module is available in the current license
            **/

            if(tempRow.getBoolean("IS_CATALOG_TEMPLATE") && !ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
                logger.log(Level.INFO, "Zia predicted template cannot be shown because service catalog module is not available for the current license");
                return false;
            }
        } else {
            logger.log(Level.INFO, "Zia predicted template does not have scope to the user (ID) : " + userId);
            return false;
        }
        return true;
    }

    /**
     * Persists the outcome of a ticket save that carried Zia data: one AI_WOSuggestion row with
     * the predicted ids, applied and discarded rows in AI_WODiscardDetails, and
     * WorkOrderHistoryDiff entries for each outcome.
     */
    public static void recordZiaSuggestion(ZIASuggestion ziaSuggestion) throws Exception {

        HashMap<String, Long> actionVsID = new HashMap<String, Long>();

        Long workorderId = ziaSuggestion.getWorkOrderId();
        Long requesterId = ziaSuggestion.getRequesterId();
        Long technicianId = ziaSuggestion.getTechnicianId();
        Long categoryId = ziaSuggestion.getCategoryId();
        Long templateId = ziaSuggestion.getTemplateId();

        JSONObject prediction = ziaSuggestion.getPrediction();
        JSONArray discardlist = ziaSuggestion.getUserDiscardList();
        JSONArray appliedlist = ziaSuggestion.getUserAppliedList();
        JSONArray ziaAppliedList = ziaSuggestion.getZiaAppliedList();

        logger.log(Level.INFO, "prediction::" + prediction + "::discard::" + discardlist + "::applied::" + appliedlist);

        // Every predicted action shares one suggestion row, so a prediction of both category and
        // template writes a single row carrying both ids.
        if (prediction != null) {
            Iterator ziaItr = prediction.keySet().iterator();
            DataObject suggestionDO = ResourcesUtil.getInstance().constructDataObject();
            Row suggestionRow = new Row("AI_WOSuggestion");
            suggestionRow.set("WORKORDERID", workorderId);
            while (ziaItr.hasNext()) {
                String action = (String) ziaItr.next();
                JSONObject propsObject = prediction.getJSONObject(action);
                Long id = propsObject.getLong("id");
                actionVsID.put(action, id);
                // Prediction keys must be the short names template or category; other keys are
                // remembered in actionVsID but set no column.
                if (action.equals("template")) {
                    suggestionRow.set("TEMPLATEID", id);
                }if (action.equals("category")) {
                    suggestionRow.set("CATEGORYID", id);
                }
            }
            suggestionDO.addRow(suggestionRow);
            ResourcesUtil.getInstance().add(suggestionDO);
        }
        // An applied entry counts only when the saved value equals the predicted id. Example:
        // predicted category 12 and saved with 12 adds an IS_APPLIED row and a
        // USER_APPLIED_ZIA_CATEGORY diff; saved with 15 adds neither. Without a prediction
        // actionVsID is empty, so nothing counts as applied.
        if (appliedlist.length() > 0) {
            for (int i = 0; i < appliedlist.length(); i++) {
                String action = (String) appliedlist.get(i);
                Long actionID = actionVsID.get(action);
                boolean isActionApplied = false;
                if (action.equals("category")) {
                    if (categoryId!= null && categoryId.equals(actionID)) {
                        isActionApplied = true;
                    }
                }else if (action.equals("template")){
                    if (templateId!= null && templateId.equals(actionID)) {
                        isActionApplied = true;
                    }
                }

                if(isActionApplied){
                    DataObject appliedDO = ResourcesUtil.getInstance().constructDataObject();
                    Row appliedRow = new Row("AI_WODiscardDetails");
                    appliedRow.set("WORKORDERID", workorderId);
                    appliedRow.set("ACTION", action);
                    appliedRow.set("IS_APPLIED", true);
                    appliedDO.addRow(appliedRow);
                    ResourcesUtil.getInstance().add(appliedDO);

                    // history entry for ZIA applied category,template
                    addZiaActionHistoryDiff(workorderId, "USER_APPLIED_ZIA_" + action.toUpperCase(), actionID);
                }
            }
        }
        if (discardlist.length() > 0) {
            for (int i = 0; i < discardlist.length(); i++) {
                String action = (String) discardlist.get(i);
                // The discarder's role is decided by comparing the logged-in user with the
                // requester first and then the technician.
                Long userId = HdServiceDeskUtil.getInstance().getUserId();
                DataObject discardDO = ResourcesUtil.getInstance().constructDataObject();
                Row discardRow = new Row("AI_WODiscardDetails");
                discardRow.set("WORKORDERID", workorderId);
                discardRow.set("ACTION", action);
                if (requesterId != null && userId.compareTo(requesterId) == 0) {
                    discardRow.set("ISUSER_DISCARDED", true);
                }else if(technicianId != null && userId.compareTo(technicianId) == 0) {
                    discardRow.set("ISTECH_DISCARDED", true);
                }
                else if (action.equals("template")) {
                    updateDiscardCache(workorderId,userId);
                }
                discardDO.addRow(discardRow);
                ResourcesUtil.getInstance().add(discardDO);

                // history entry for ZIA user discarded category,template
                addZiaActionHistoryDiff(workorderId, "USER_DISCARDED_ZIA_" + action.toUpperCase(), actionVsID.get(action));
            }
        }

        // Entries have the shape {"category": id} that handleZiaCategoryPrediction writes. An
        // AI_CATEGORYID diff is added only when the ticket kept that category.
        if(ziaAppliedList.length() > 0){
            for(int i=0; i<ziaAppliedList.length(); i++){
                JSONObject ziaAppliedObj = ziaAppliedList.getJSONObject(i);
                if (ziaAppliedObj.has("category")) {
                    Long categoryID = ziaAppliedObj.getLong("category");
                    if (categoryId!= null && categoryId.equals(categoryID)) {
                        // history entry for ZIA applied category
                        addZiaActionHistoryDiff(workorderId, "AI_CATEGORYID", categoryID);
                    }
                }
            }
        }
    }

    /**
     * Records in the ZIA_DISCARD_MAP cache that a user discarded a ticket's template suggestion.
     * The map goes from ticket id to a list of user ids, repeats are appended, and the whole map
     * is written back with no table list.
     */
    public static void updateDiscardCache(Long workorderID, Long userID) throws Exception {
        HashMap<Long, ArrayList> discardMap = new HashMap<Long, ArrayList>();
        discardMap = (HashMap) CacheUtil.getFromCache("ZIA_DISCARD_MAP");
        if (discardMap == null) {
            discardMap = new HashMap<Long, ArrayList>();
        }
        if (!discardMap.containsKey(workorderID)) {
            ArrayList userArray = new ArrayList();
            userArray.add(userID);
            discardMap.put(workorderID, userArray);
        } else {
            ArrayList userArray = discardMap.get(workorderID);
            userArray.add(userID);
            discardMap.put(workorderID, userArray);
        }
        logger.log(Level.FINE, "discard cache detail::" + discardMap);
        CacheUtil.addToCache("ZIA_DISCARD_MAP", discardMap, null);
    }

    /**
     * Reads the same cache map; a missing map, ticket or user all mean not discarded.
     */
    public static boolean isUserDiscarded(Long workorderID, Long userID) {
        HashMap<Long, ArrayList> discardMap = (HashMap) CacheUtil.getFromCache("ZIA_DISCARD_MAP");
        boolean isDiscarded = false;
        if (discardMap != null && !discardMap.isEmpty()) {
            if (discardMap.containsKey(workorderID)) {
                ArrayList userArray = discardMap.get(workorderID);
                if (userArray.contains(userID)) {
                    isDiscarded = true;
                }
            }
        }
        logger.log(Level.FINE, "isdiscarded::" + isDiscarded);
        return isDiscarded;
    }

    /**
     * Same bookkeeping as updateDiscardCache, but for remind-later under ZIA_REMAIN_LATER_MAP;
     * getZiaRecommendation consults it through the suggestion scope.
     */
    public static void updateRemaindLaterCache(Long workorderID, Long userID) throws Exception {
        HashMap<Long, ArrayList> remainLaterMap = new HashMap<Long, ArrayList>();
        remainLaterMap = (HashMap) CacheUtil.getFromCache("ZIA_REMAIN_LATER_MAP");
        if (remainLaterMap == null) {
            remainLaterMap = new HashMap<Long, ArrayList>();
        }
        if (!remainLaterMap.containsKey(workorderID)) {
            ArrayList userArray = new ArrayList();
            userArray.add(userID);
            remainLaterMap.put(workorderID, userArray);
        } else {
            ArrayList userArray = remainLaterMap.get(workorderID);
            userArray.add(userID);
            remainLaterMap.put(workorderID, userArray);
        }
        logger.log(Level.FINE, "remindLater cache detail::" + remainLaterMap);
        CacheUtil.addToCache("ZIA_REMAIN_LATER_MAP", remainLaterMap, null);
    }

    /**
     * True only when the cache map exists, contains the ticket and lists the user.
     */
    public static boolean isUserSetRemindLater(Long workorderID, Long userID) {
        HashMap<Long, ArrayList> remainLaterMap = (HashMap) CacheUtil.getFromCache("ZIA_REMAIN_LATER_MAP");
        boolean isSetRemindLater = false;
        if (remainLaterMap != null && !remainLaterMap.isEmpty()) {
            if (remainLaterMap.containsKey(workorderID)) {
                ArrayList userArray = remainLaterMap.get(workorderID);
                if (userArray.contains(userID)) {
                    isSetRemindLater = true;
                }
            }
        }
        logger.log(Level.FINE, "isSetRemindLater::" + isSetRemindLater);
        return isSetRemindLater;
    }

    /**
     * Removes one user from a ticket's remind-later list. The map is written back only when it
     * already existed and was non-empty.
     */
    public static void removeRemindLaterCache(Long workorderID, Long userID) throws Exception {
        logger.log(Level.INFO,"inside removeRemindLaterCache");
        HashMap<Long, ArrayList> remainLaterMap = (HashMap) CacheUtil.getFromCache("ZIA_REMAIN_LATER_MAP");
        if (remainLaterMap != null && !remainLaterMap.isEmpty()) {
            if (remainLaterMap.containsKey(workorderID)) {
                ArrayList userArray = remainLaterMap.get(workorderID);
                if (userArray.contains(userID)) {
                    // userID is a Long, so ArrayList.remove(Object) is chosen over remove(int) and
                    // the first equal id is removed, not an index.
                    userArray.remove(userID);
                }
                remainLaterMap.put(workorderID, userArray);
            }
            logger.log(Level.FINE, "remind later cache detail::" + remainLaterMap);
            CacheUtil.addToCache("ZIA_REMAIN_LATER_MAP", remainLaterMap, null);
        }
    }

    /**
     * Attaches a diff row with the column name and value to a history entry of the ticket. The
     * entry used is the row getRow returns for the ticket's criterion.
     */
    public static void addZiaActionHistoryDiff(Long workorderId,String columnName,Long columnValue) throws Exception{

        Criteria hisCri = new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), workorderId, 0);
        DataObject historyDO = ResourcesUtil.getInstance().get("WorkOrderHistory", hisCri);
        Long historyId = (Long) historyDO.getRow("WorkOrderHistory", hisCri).get("HISTORYID");

        DataObject historyDiffDO = DataAccessUtil.getInstance().constructDataObject();
        Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
        woHistoryDiffRow.set("HISTORYID", historyId);
        woHistoryDiffRow.set("COLUMNNAME", columnName);
        woHistoryDiffRow.set("CURRENT_VALUE", columnValue);
        historyDiffDO.addRow(woHistoryDiffRow);

        ResourcesUtil.getInstance().add(historyDiffDO);
    }

    /**
     * Approval prediction is registered under the general module, unlike the request-level
     * actions.
     */
    public static Boolean isZiaApprovalEnabled() throws Exception {

        Boolean isActionEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("general", "approvalprediction");
        return isActionEnabled;
    }

    /**
     * Loads the customized dataset file for approval or reopen prediction into JSON. It holds
     * positive and negative objects keyed by sample text, and positiveArray and negativeArray
     * lists in file order.
     */
    public static JSONObject getWizardContent(String action) throws Exception {
        Long currentPortal = MDHThreadLocal.getHelpdesk();
        String subFileName = "emailapproval";
        if(action.equalsIgnoreCase("reopenprediction")){
            subFileName = "reopen";
        }
        String fileName = "customized-" + subFileName + ".csv";
        // Only the default portal uses the bare name; other portals append their id, for example
        // customized-reopen-3.csv for portal 3.
        if (!MDHSettings.getInstance().isDefaultHelpdesk(currentPortal)) {
            fileName = "customized-" + subFileName + "-" + currentPortal + ".csv";
        }

        JSONObject dataSet = new JSONObject();
        String filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator + "dataset" + File.separator + fileName;
        // A missing file yields an empty object, which processDataFromWizard reads as having no
        // previous data.
        if (new File(filePath).exists()) {
            FileReader is1 = new FileReader(filePath);
            BufferedReader bis = new BufferedReader(is1);
            String line;
            JSONObject positiveJSON = new JSONObject();
            JSONObject negativeJSON = new JSONObject();
            JSONArray positiveArray = new JSONArray();
            JSONArray negativeArray = new JSONArray();
            try {
                while ((line = bis.readLine()) != null) {
                    logger.log(Level.FINE, "line::" + line);
                    if (line.trim().equals("")) {
                        continue;
                    }
                    // Each line is label;text. The text is trimmed and becomes the key, while the
                    // label is kept as read. A line without a semicolon throws inside the try,
                    // which skips the puts below and returns the object empty.
                    String key = line.split(";")[1].trim();
                    String value = line.split(";")[0];
                    // Only label 1 is positive; every other label is negative. The JSON objects
                    // collapse repeated texts, while the arrays keep every occurrence.
                    if (value.equals("1")) {
                        positiveJSON.put(key, value);
                        positiveArray.put(key);
                    } else {
                        negativeJSON.put(key, value);
                        negativeArray.put(key);
                    }
                }
                dataSet.put("positive", positiveJSON);
                dataSet.put("negative", negativeJSON);
                dataSet.put("positiveArray", positiveArray);
                dataSet.put("negativeArray", negativeArray);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                is1.close();
                bis.close();

            }
            return dataSet;
        }
        return dataSet;
    }

    /**
     * Compares the key sets of two sample objects. For example, old {a,b} and new {b,c} give
     * deleted [a], added [c] and datamodified "true"; equal key sets give empty lists and no
     * datamodified key.
     */
    public static JSONObject getDiffData(JSONObject oldJSON, JSONObject newJSON, String appType)throws Exception {
        logger.log(Level.FINE, "old::" + oldJSON + "::new::" + newJSON);
        JSONArray deletedList = new JSONArray();
        JSONArray addedList = new JSONArray();
        Iterator itr = oldJSON.keys();
        while (itr.hasNext()) {
            String val = (String) itr.next();
            if (!newJSON.has(val)) {
                deletedList.put(val);
            }
            // Overwrites each old value with appType (1; or 0;) in the caller's object. The keys
            // are kept, so the membership test in the second loop is unaffected.
            oldJSON.put(val,appType);
        }
        itr = newJSON.keys();
        while (itr.hasNext()) {
            String val = (String) itr.next();
            if (!oldJSON.has(val)) {
                addedList.put(val);
            }
        }
        JSONObject diffJSON = new JSONObject();
        diffJSON.put("added", addedList);
        diffJSON.put("deleted", deletedList);
        if (addedList.length() > 0 || deletedList.length() > 0) {
            diffJSON.put("datamodified", "true");
        }
        return diffJSON;
    }

    /**
     * Turns the wizard's edited sample sets into added and deleted lists and retrains from them.
     * newData must carry action, positive and negative, where the last two are objects keyed by
     * sample text. Returns whether anything changed.
     */
    public static boolean processDataFromWizard(JSONObject newData) throws Exception {

        logger.log(Level.FINE, "newdata::" + newData);

        String action = newData.getString("action");
        JSONObject positiveNewJSON = newData.getJSONObject("positive");
        JSONObject negativeNewJSON = newData.getJSONObject("negative");

        JSONObject oldData = getWizardContent(action);
        logger.log(Level.FINE, "olddata::" + oldData);
        JSONObject positiveDiffData = new JSONObject();
        JSONObject negativeDiffData = new JSONObject();

        // With no existing customized file every submitted sample counts as added and nothing as
        // deleted.
        if (oldData.length() == 0) {
            JSONArray addedList = new JSONArray();
            JSONArray deletedList = new JSONArray();
            Iterator itr = positiveNewJSON.keys();
            while (itr.hasNext()) {
                String val = (String) itr.next();
                addedList.put(val);
            }
            positiveDiffData.put("added", addedList);
            positiveDiffData.put("deleted", deletedList);

            addedList = new JSONArray();
            deletedList = new JSONArray();
            itr = negativeNewJSON.keys();
            while (itr.hasNext()) {
                String val = (String) itr.next();
                addedList.put(val);
            }
            negativeDiffData.put("added", addedList);
            negativeDiffData.put("deleted", deletedList);
        } else {
            JSONObject positiveOldJSON = oldData.getJSONObject("positive");
            JSONObject negativeOldJSON = oldData.getJSONObject("negative");
            positiveDiffData = getDiffData(positiveOldJSON, positiveNewJSON, "1;");
            negativeDiffData = getDiffData(negativeOldJSON, negativeNewJSON, "0;");
        }
        TrainingParameter trParams = new TrainingParameter();
        trParams.setNegativeJSON(negativeDiffData).setPositiveJSON(positiveDiffData)
                .setActionName(action);
        // fromWizard true makes the training run under the logged-in user instead of the system
        // user.
        return traincustomizedData(trParams, true);
    }

    /**
     * Returns the approval or reopen predictions whose ACTION_DATE lies in the accuracy window and
     * whose PREDICTION passes the Unable to predict filter, after purging older rows from the
     * table by ACTION_DATE.
     */
    public static DataObject getTechVerifiedDataForAccuracy(Long portalId, String action) throws Exception {
        // A null window from getAccuracyDateCriteria makes this indexing throw, so the daily
        // accuracy job fails for the module.
        Long[] timePeriod = getAccuracyDateCriteria();
        Long fromTime = timePeriod[0];
        Long toTime = timePeriod[1];
        logger.log(Level.INFO, "for accuracy::from::" + fromTime + "::to::" + toTime);
        String tableName = "ZIA_ApprovalPrediction";
        String columnName1 = "ACTION_DATE";
        String columnName2 = "PREDICTION";
        if("reopenprediction".equalsIgnoreCase(action)){
            tableName = "ZIA_ReopenPrediction";
            columnName1 = "ACTION_DATE";
            columnName2 =  "PREDICTION";
        }
        // The whole table is read before the delete, so the subset returned below is cut from that
        // earlier snapshot.
        DataObject dobj = ResourcesUtil.getInstance().get(tableName, (Criteria) null);
        // delete old predictions from the prediction table
        Criteria delcri = new Criteria(Column.getColumn(tableName, columnName1), fromTime, 6);
        logger.log(Level.FINE, "delcri::" + delcri);
        ResourcesUtil.getInstance().delete(delcri);

        // Both bounds apply to ACTION_DATE, so the rows scored are those predicted in the window,
        // not those verified in it.
        Criteria cri = new Criteria(Column.getColumn(tableName, columnName1), fromTime, 5);
        cri = cri.and(new Criteria(Column.getColumn(tableName, columnName1), toTime, 6));
        cri = cri.and(new Criteria(Column.getColumn(tableName, columnName2), "Unable to predict", 1));
        DataObject returnObj = dobj.getDataObject(tableName, cri);
        return returnObj;
    }

    /**
     * Returns the predictions verified between the last start of the AIUpdateSchedule task and
     * now, which is the input to the verification-driven retraining.
     */
    public static DataObject getTechVerifiedDataForUpdate(Long portalId, String action) throws Exception {
        Long fromTime = 0L;
        Long toTime = System.currentTimeMillis();

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Task_Input"));
        sql.addSelectColumn(Column.getColumn("Task_Input", "*"));

        // Joins Task_Input to Schedule on SCHEDULE_ID, so the schedule name selects the right task
        // row.
        String[] base = {"SCHEDULE_ID"};
        Join j0 = new Join("Task_Input", "Schedule", base, base, 2);
        sql.addJoin(j0);
        Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "AIUpdateSchedule", 0);

        sql.setCriteria(c);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);

        // Without a task row fromTime stays 0, so every verification on record is used.
        if (dObject.containsTable("Task_Input")) {

            Row row = dObject.getRow("Task_Input");

            Timestamp startTimeStamp = (Timestamp) row.get("EXECUTION_START_TIME");
            Long schStartTime = startTimeStamp.getTime();

            fromTime = schStartTime;
        }

        logger.log(Level.INFO, "For update::from::" + fromTime + "::to::" + toTime);
        String tableName = "ZIA_ApprovalPrediction";
        String columnName = "VERIFIEDON";
        if("reopenprediction".equalsIgnoreCase(action)){
            tableName = "ZIA_ReopenPrediction";
            columnName = "VERIFIEDON";
        }
        Criteria cri = new Criteria(Column.getColumn(tableName, columnName), fromTime, 5);
        cri = cri.and(new Criteria(Column.getColumn(tableName, columnName), toTime, 6));
        DataObject dobj = ResourcesUtil.getInstance().get(tableName, cri);
        logger.log(Level.FINE, "dobj in update training::" + dobj);
        return dobj;
    }


	/**
	 * Converts verified approval predictions into new positive (approve) and negative (reject)
	 * samples, checks the balance of the combined data, records that status, and retrains the
	 * approval model.
	 */
	public static void processApprovalVerifiedData(Long portalID) throws Exception {
		logger.log(Level.INFO,"inside processApprovalverification");
		JSONObject appDiffData = new JSONObject();
		JSONObject rejDiffData = new JSONObject();
		// Verification only ever adds samples, so both deleted lists stay empty.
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
			Boolean isValid = (Boolean) row.get("ISVALID");
			// Line breaks are flattened to spaces, so each mail text stays one sample line in the
			// line-based dataset files that getWizardContent reads.
			mailContent = mailContent.replaceAll("\n", " ");
			mailContent = mailContent.replaceAll("\r", " ");
			// For Unable to predict rows the technician's ISVALID answer decides the side: valid
			// goes to approve samples and invalid goes to reject samples.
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
		
		// With no new samples neither the balance status nor the model changes.
		if((appArray.length()>0) || (rejArray.length()>0)){
			// dataset balance check: a balanced dataset is marked for deletion
			Boolean isBalancedData = isBalancedData(appArray,rejArray,"approvalprediction");
			logger.log(Level.INFO, "isBalancedData in tech verification::"+isBalancedData);
			// When the data is unbalanced, the string false is stored and announced through
			// setDataBalancedStatus.
			if(isBalancedData)
				setDataBalancedStatus("delete", "approvalprediction");
			else
				setDataBalancedStatus(isBalancedData.toString(),"approvalprediction");
			// fromWizard false makes traincustomizedData run as the system user. It still skips
			// training when the counts total zero.
			TrainingParameter trParams = new TrainingParameter();
			trParams.setNegativeJSON(rejDiffData).setPositiveJSON(appDiffData).setActionName("approvalprediction");
			AIUtil.traincustomizedData(trParams, false);
			logger.log(Level.INFO, "Approval data customized successfully");
		}
	}
	
	/**
	 * Reopen counterpart of processApprovalVerifiedData: positive samples are mails that should
	 * reopen and negative samples are mails that should keep the ticket closed.
	 */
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
	
	/**
	 * Adds a zia_training_detail record with status INPROGRESS on behalf of the user in
	 * historyParams, and returns the bean as saved by the API.
	 */
	public static TrainingDetail createHistory (TrainingHistoryParameter historyParams) throws Exception{
		TrainingDetail history  = (TrainingDetail)EntityBeanObject.getNewBeanObject(Entity.getByName("zia_training_detail"));
		history.setModuleId(historyParams.getModuleId());
		history.setJob(historyParams.getJobId());
		history.setFirstRecord(historyParams.getFirstRecord());
		history.setLastRecord(historyParams.getLastRecord());
		history.setRecordCount(historyParams.getRecordCount());
		history.setOperation(historyParams.getOperation());
		history.setStatus("INPROGRESS");		
	
		APIRequest newRequest = SDPAPIUtil.invokeAPICall("zia_training_detail", null, EntityOperation.ADD, history, null, null, true, historyParams.getUserId(), false, null);
		history =(TrainingDetail)newRequest.er.getData();
		
		return history;
	}
	
	/**
	 * Returns the module's training job id, creating the job when the cached AI_TrainingJob data
	 * has none for the module. A new job's ROWS is the default dataset line count for approval or
	 * reopen, or the passed count (0 when null) for other actions.
	 */
	public static Long getTrainingJobID(Long moduleID ,Long rowcount) throws Exception{
		Criteria crit = new Criteria(Column.getColumn("AI_TrainingJob", "MODULEID"),moduleID,QueryConstants.EQUAL);
		// The lookup filters the cached full-table DataObject from getTrainingJobDO in memory,
		// taking the first row found for the module.
		DataObject trainingJob = AIUtil.getTrainingJobDO().getDataObject("AI_TrainingJob",crit);
		Long jobId = null;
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
			if(action.equals("approvalprediction") || action.equals("reopenprediction"))
				rowCount = getTrainingRecordCount(action, "default");
			else{
				rowCount = (rowcount != null)?rowcount:0 ;
			}
			jobRow.set("ROWS",rowCount);
			trainingJob.addRow(jobRow);
			ResourcesUtil.getInstance().add(trainingJob);
			// JOBID is read back from the row after the add has gone through ResourcesUtil.
			jobId = (Long)jobRow.getLong("JOBID");
			logger.log(Level.INFO,"job created ::jobid::"+jobId);
		}
		return jobId;
	}
	
	public static Long getTrainingJobID(Long moduleID ) throws Exception{
		return AIUtil.getTrainingJobID(moduleID, null);
	}

	/**
	 * Row count comes from trParams, which getTrainingDataset sets before training.
	 */
	public static Long getTrainingJobID(TrainingParameter trParams) throws Exception{
		return AIUtil.getTrainingJobID(trParams.getAimodule().getId(),Long.valueOf(trParams.getRowCount()));
	}
	/**
	 * Counts the non-blank lines of a dataset file. For example, three lines with one blank give
	 * 2. A null file name gives 0, while a named file that is missing makes FileReader throw.
	 */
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
					if(!line.trim().equals(""))
					rowCount++;
					line = br.readLine();
				}
			}
			finally {
				if(fr != null)
					fr.close();
				if(br != null)
					br.close();
			}
			
		}
		return (long) rowCount;
	}
	
	/**
	 * Gathers request tickets for category or template training and decides whether there are
	 * enough. With isDatasetRequired it also writes the corpus file and records the corpus path
	 * and the first and last ticket ids on trParams.
	 */
	public static JSONObject getTrainingDataset(TrainingParameter trParams , boolean isDatasetRequired) throws Exception{
		JSONObject resultObject = new JSONObject();
		AIWorkOrderUtil woUtil = AIWorkOrderUtil.getInstance();
		AIModule aimodule = trParams.getAimodule();
		Long recordCount = 0L,firstRecord =0L,lastRecord =0L;
		String moduleName = aimodule.getName();
		if("request".equalsIgnoreCase(moduleName)){
			try{
				// The minimum depends on the operation: min_limit_create for a new model,
				// min_limit_update for retraining. A missing property makes Integer.valueOf throw,
				// and the exception is rethrown below.
				String minimumLimitProperty = trParams.getOperation().equals("create") ? "min_limit_create" :"min_limit_update";
				Integer minimumLimit = Integer.valueOf(AIUtil.getAIProperty(minimumLimitProperty));
				List woList = woUtil.getWOList(null,trParams.getAimodule(),trParams.getOperation(),isDatasetRequired,minimumLimit);
				if(woList.size() > 0){
					// With the dataset the list holds AIWorkOrder beans and its size is the count;
					// without it the first element is the count itself. An empty list leaves the
					// count at 0.
					recordCount = (isDatasetRequired)?(long)woList.size():(long)(int)woList.get(0) ;
				}
				trParams.setRowCount(recordCount);
				// Example: min_limit_create 50 with 30 tickets returns
				// {"status":"failure","recordCount":30,"minLimit":50}.
				if(recordCount < minimumLimit){
					return resultObject.put("status", "failure").put("recordCount",recordCount).put("minLimit", minimumLimit);
				}
				if(isDatasetRequired){
					trParams.setDataList(woList);
					File file=AIFileUtil.writeDataIntoFile(trParams);
					// The first record comes from the last list element and the last record from
					// the first element, which follows the order getWOList returns.
					firstRecord = ((AIWorkOrder)woList.get((int)(recordCount-1))).getWorkOrderId();
					lastRecord =(((AIWorkOrder)woList.get(0)).getWorkOrderId());
					trParams.setCorpusPath(file.getPath()).setFirstRecord(firstRecord).setLastRecord(lastRecord);
				}
			}catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
		// Modules other than request skip every check and report success.
		return resultObject.put("status", "success");
	}

	/**
	 * Retrains an approval or reopen model from added and deleted sample lists. Returns false
	 * without training when the four lists are all empty.
	 */
	public static boolean traincustomizedData(TrainingParameter trParams,Boolean fromWizard) throws Exception{
		JSONObject appDiffData = trParams.getPositiveJSON();
		JSONObject rejDiffData = trParams.getNegativeJSON();
		Long modifiedCount = getCustomizedEntriesCount(appDiffData,rejDiffData);
		if(modifiedCount > 0){
			String action = trParams.getActionName();
			String module = "general";
			// Approval prediction is registered under the general module and reopen prediction
			// under request.
			if(action.equalsIgnoreCase("reopenprediction"))
				module = "request";
			logger.log(Level.FINE,"inside traincustomizedData::fromwiz"+fromWizard+"::approve::"+appDiffData+"::reject::"+rejDiffData);
			AIModule aimodule =	AIModuleDAO.getInstance().getModule(module,action);
			Long jobId =  AIUtil.getTrainingJobID(aimodule.getId());
			Long userId;
			userId =HdServiceDeskUtil.getInstance().getSystemUser();
			if(fromWizard)
				userId =HdServiceDeskUtil.getInstance().getUserId();
			// The job passed to trainData carries the number of changed samples as its row count,
			// not the size of the full dataset.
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
	
	/**
	 * Sums the added and deleted entries of both sides. For example, approve with 3 added and 1
	 * deleted plus reject with 2 added gives 6. Both objects must carry both arrays, or get
	 * throws.
	 */
	public static Long getCustomizedEntriesCount(JSONObject appData , JSONObject rejData) throws Exception{
		int appCount = 0;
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
	
	/**
	 * Builds a ZIA_ApprovalPrediction filter for one entity: the module plus that module's entity
	 * column, matched case-insensitively. An unknown module gets only the module criterion.
	 */
	public static Criteria getApprovalNotificationCriteria(String module,Long entityId) throws Exception{
		Criteria crit = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "MODULE"), module,QueryConstants.EQUAL);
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
	
	/**
	 * Counts the unverified predictions a user may see. global_count is the size of the user's
	 * permitted id list, and entity_count, present only when module and entity are both given, is
	 * how many of those belong to that entity. Example: {"global_count":5,"entity_count":2}.
	 */
	public static JSONObject getNotificationsCount(String module,Long entityId,String action,Long userId) throws Exception{
		JSONObject countObj = new JSONObject();
		if("approvalprediction".equalsIgnoreCase(action)){
			JSONObject ziaJSON =getZia_Global_Approval_Notifications(userId);
			JSONArray ziaList = (JSONArray)ziaJSON.get("id_list");
			countObj.put("global_count", ziaList.length());
				if(module != null && entityId != null){
					int entityCount = 0;
					if(ziaList.length() > 0){
						Long[] ziaid = new Long[ziaList.length()];
						for(int i=0;i<ziaList.length();i++){
							ziaid[i] = (Long)ziaList.get(i);
						}
						// Limits the entity count to ids the user is allowed to see before
						// filtering the cached unverified predictions in memory.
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
	
	/**
	 * Formats a timestamp for notification lists. At 24 hours or more it gives a days-ago text;
	 * for example, 50 hours gives 50/24 = 2 days. Under 24 hours it gives a 12-hour clock time
	 * with AM or PM text from the user's resource bundle.
	 */
	public static String getTimeToDisplay(Long actionDate) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		Long currDate = System.currentTimeMillis(); 
		Long diff = currDate - actionDate;
		// Milliseconds are truncated to whole hours, so 23 h 59 m still counts as less than a day.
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
			// Minutes under 10 get a leading zero, so 3:05 is not shown as 3:5.
			if(cal.get(Calendar.MINUTE) < 10)
			    minitues = "0"+minitues;
			// Calendar.HOUR is 0 at noon and midnight, which is shown as 12.
			if(cal.get(Calendar.HOUR) == 0)
			    time = "12"+":"+minitues;
			else 
				time = cal.get(Calendar.HOUR)+":"+minitues;
			if(cal.get(Calendar.AM_PM) == 0)
				time = time+" "+bnd.getString("common.am");
			else
				time = time+" "+bnd.getString("common.pm");
		}
		
		return time;
	}
	
	/**
	 * Returns the approval predictions that nobody has verified, cached under
	 * ZIA_UNVERIFIED_APPROVAL_DO; the notification counts and deletions filter this object in
	 * memory.
	 */
	public static DataObject getUnverifiedApprovalDO() throws Exception{
		List tableNames = new ArrayList();
		tableNames.add("ZIA_ApprovalPrediction");
		DataObject approvalDO=(DataObject)CacheUtil.getFromCache("ZIA_UNVERIFIED_APPROVAL_DO",tableNames,false);
		if(approvalDO == null){
			Criteria ziaCri = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "VERIFIEDBY"), null,QueryConstants.EQUAL);
			approvalDO =ResourcesUtil.getInstance().get("ZIA_ApprovalPrediction", ziaCri);			
	    	CacheUtil.addToCache("ZIA_UNVERIFIED_APPROVAL_DO", approvalDO, tableNames);
		}
		return approvalDO;
	}
	
	/**
	 * Reopen counterpart of getUnverifiedApprovalDO, cached under ZIA_UNVERIFIED_REOPEN_DO.
	 */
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

	/**
	 * Builds, and caches per user, the ids of unverified approval predictions that the user may
	 * act on. Each Modify role the user holds adds an OR branch for its module. The branches are
	 * then ANDed with the VERIFIEDBY criterion.
	 */
	public static JSONObject getZia_Global_Approval_Notifications(Long userId) throws Exception
	{
		logger.log(Level.INFO,"inside getzia_global");
		JSONObject returnJSON = new JSONObject();
		// With the action disabled an empty list is returned without caching, so enabling the
		// action takes effect at once.
		if(!AIModuleDAO.getInstance().isZiaActionEnabled("general","approvalprediction")){
			return returnJSON.put("id_list",new JSONArray());
		}
		List tableNames = new ArrayList();
		tableNames.add("ZIA_ApprovalPrediction");
		tableNames.add("SDAuthorizedRole");
		tableNames.add("AaaImpliedRole");
		Criteria existingCriteria=null;
		returnJSON =(JSONObject) CacheUtil.getFromCache("ZIA_APPROVAL_NOTIFICATIONS",userId,tableNames, false);
		if(returnJSON==null){
			try{
				returnJSON = new JSONObject();
				SelectQuery query = new SelectQueryImpl(Table.getTable("ZIA_ApprovalPrediction"));
				query.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction","ID"));

				// The request branch is set first as the query's criteria, and request scoping is
				// applied to the query as well.
				if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests",userId)){
					query.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction","WORKORDERID"));
					query.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
					query.addJoin(new Join("ZIA_ApprovalPrediction", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
					query.setCriteria(new Criteria(Column.getColumn("ZIA_ApprovalPrediction","WORKORDERID"),null,1));
					query = WorkOrderUtil.getInstance().applyRequestScoping(query,userId);
				}
				if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyChanges",userId)){
					query.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction","CHANGEID"));
					query.addSelectColumn(Column.getColumn("ChangeDetails","CHANGEID"));
					query.addJoin(new Join("ZIA_ApprovalPrediction", "ChangeDetails", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, 1));
					// The change branch ANDs the change id criterion with the site and group
					// restriction, then ORs the pair onto whatever criteria already exist.
					Criteria siteAndGroupCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2",null,true,userId);
					Criteria chCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction","CHANGEID"),null,1);
					chCriteria = chCriteria.and(siteAndGroupCrit);
					existingCriteria = query.getCriteria();
					existingCriteria = existingCriteria!=null ? existingCriteria.or(chCriteria) : chCriteria ;
					query.setCriteria(existingCriteria);
				}
				if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyReleases",userId)){
					query.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction","RELEASEID"));
					query.addSelectColumn(Column.getColumn("ReleaseDetails","RELEASEID"));
					query.addJoin(new Join("ZIA_ApprovalPrediction", "ReleaseDetails", new String[]{"RELEASEID"}, new String[]{"RELEASEID"}, 1));
					Criteria relCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction","RELEASEID"),null,1);
					// Release scoping is applied directly to the query before the release branch
					// is ORed in.
					ReleaseAuthUtil.getInstance().applyScopingRulesForSelectQuery(query, userId);
					existingCriteria = query.getCriteria();
					existingCriteria = existingCriteria!=null ? existingCriteria.or(relCriteria) : relCriteria ;
					query.setCriteria(existingCriteria);
				}
				// Purchase orders and purchase requests are limited by role only; no per-record
				// scoping is applied.
				if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPurchaseOrder",userId)){
					query.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction","PURCHASEORDERID"));
					Criteria poCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction","PURCHASEORDERID"),null,1);
					existingCriteria = query.getCriteria();
					existingCriteria = existingCriteria!=null ? existingCriteria.or(poCriteria) : poCriteria ;
					query.setCriteria(existingCriteria);
				}
				if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR",userId)){
					query.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction","PURCHASEREQUESTID"));
					Criteria prCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction","PURCHASEREQUESTID"),null,1);
					existingCriteria = query.getCriteria();
					existingCriteria = existingCriteria!=null ? existingCriteria.or(prCriteria) : prCriteria ;
					query.setCriteria(existingCriteria);
				}
				existingCriteria = query.getCriteria();
				JSONArray permittedIDs = new JSONArray();
				// A user with none of the roles has no criteria, and gets an empty list that is
				// still cached.
				if(existingCriteria != null){
					Criteria ziaCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction","VERIFIEDBY"), null, 0);
					existingCriteria = existingCriteria.and(ziaCriteria);
					query.setCriteria(existingCriteria);
					logger.log(Level.FINE,"final query::"+RelationalAPI.getInstance().getSelectSQL(query));
					DataObject dataObject = ResourcesUtil.getInstance().get(query);
					logger.log(Level.FINE,"dob::"+dataObject);
					Iterator itr=dataObject.getRows("ZIA_ApprovalPrediction");
					while(itr.hasNext()){
						Row row = (Row)itr.next();
						// Only the prediction ids are kept; the notification list query re-reads
						// the details with these ids.
						permittedIDs.put(row.get("ID"));
						logger.log(Level.FINE,"row::"+row);
					}
				}
				returnJSON.put("id_list",permittedIDs);
				CacheUtil.addToCache("ZIA_APPROVAL_NOTIFICATIONS",userId,returnJSON,tableNames);
			}
			catch(Exception e){
				e.printStackTrace();
				throw e;
			}
		}
		logger.log(Level.FINE,"return obj::"+returnJSON);
		return returnJSON;
	}

	/**
	 * Reopen counterpart: only ModifyRequests grants access, with request scoping and the
	 * VERIFIEDBY criterion. Users without the role get an empty cached list.
	 */
	public static JSONObject getZia_Global_Reopen_Notifications(Long userId) throws Exception
	{
		logger.log(Level.INFO,"inside getzia_global_reopen");
		JSONObject returnJSON = new JSONObject();
		if(!AIModuleDAO.getInstance().isZiaActionEnabled("request","reopenprediction")){
			return returnJSON.put("id_list",new JSONArray());
		}
		List tableNames = new ArrayList();
		tableNames.add("ZIA_ReopenPrediction");
		tableNames.add("SDAuthorizedRole");
		tableNames.add("AaaImpliedRole");

		returnJSON =(JSONObject) CacheUtil.getFromCache("ZIA_REOPEN_NOTIFICATIONS",userId,tableNames, false);
		if(returnJSON==null){
			try{
				returnJSON = new JSONObject();
				JSONArray permittedIDs = new JSONArray();
				if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests",userId)){
					SelectQuery query = new SelectQueryImpl(Table.getTable("ZIA_ReopenPrediction"));
					query.addJoin(new Join("ZIA_ReopenPrediction", "WorkOrder", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 1));

					query.addSelectColumn(Column.getColumn("ZIA_ReopenPrediction","ID"));
					query.addSelectColumn(Column.getColumn("ZIA_ReopenPrediction","WORKORDERID"));
					query.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));

					query = WorkOrderUtil.getInstance().applyRequestScoping(query, userId);
					Criteria existingCriteria = query.getCriteria();
					Criteria ziaCriteria = new Criteria(Column.getColumn("ZIA_ReopenPrediction","VERIFIEDBY"), null, 0);
					existingCriteria = existingCriteria!=null ? existingCriteria.and(ziaCriteria) : ziaCriteria;
					query.setCriteria(existingCriteria);

					logger.log(Level.FINE,"final query::"+RelationalAPI.getInstance().getSelectSQL(query));
					DataObject dataObject = ResourcesUtil.getInstance().get(query);
					logger.log(Level.FINE,"dob::"+dataObject);
					Iterator itr=dataObject.getRows("ZIA_ReopenPrediction");
					while(itr.hasNext()){
						Row row = (Row)itr.next();
						permittedIDs.put(row.get("ID"));
						logger.log(Level.FINE,"row::"+row);
					}
				}
				returnJSON.put("id_list",permittedIDs);
				CacheUtil.addToCache("ZIA_REOPEN_NOTIFICATIONS",userId,returnJSON,tableNames);
			}
			catch(Exception e){
				e.printStackTrace();
				throw e;
			}
		}
		logger.log(Level.FINE,"return obj::"+returnJSON);
		return returnJSON;
	}

	/**
	 * Serves a page of approval notifications. It starts from the user's permitted ids, optionally
	 * narrows to one entity through search_fields, sorts newest first, and enriches each row with
	 * subject, approver mail and link. The paging flags come from start_index and row_count.
	 */
	public static JSONObject getZiaApprovalNotifications(APIRequest apiRequest) throws Exception {
		ListInfo listInfo= apiRequest.inputData.listInfoObj;
		JSONArray arr =new JSONArray();
		Long userId=ServiceDeskUtil.getInstance().getUserId();
		JSONObject returnJSON=new JSONObject();
		
		JSONObject listinfo=new JSONObject();
		 if(listInfo!=null)
		 {
		 	listinfo=listInfo.getListInfo();
		 }
		 JSONObject searchCriteria = new JSONObject();
		 // The defaults (start 1, 5 rows) apply only when list info is present, because the
		 // criteria, sort and range are all set inside that block; a request without list info
		 // runs the query with none of them.
		 int startindex=1;
		 int rowcount = 5;
		 JSONObject ziaJSON = AIUtil.getZia_Global_Approval_Notifications(userId);
		 JSONArray ziaList = (JSONArray) ziaJSON.get("id_list");
		 int totalPrediction =  ziaList.length();
		 boolean hasMoreRows = true;

		if(totalPrediction>0)
		{	
			Long ziaid[] =new Long[totalPrediction];
			for(int i=0; i<ziaList.length(); i++)
			{
				ziaid[i]=(Long)ziaList.get(i);
			}
			SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("ZIA_ApprovalPrediction"));
			sql.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction","*"));
			Join join = new Join("ZIA_ApprovalPrediction", "ApprovalDetails", new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, 1);
			sql.addJoin(join);
			sql.addSelectColumn(Column.getColumn("ApprovalDetails","APPROVALID"));
			sql.addSelectColumn(Column.getColumn("ApprovalDetails","EMAIL"));
			sql.addSelectColumn(Column.getColumn("ApprovalDetails","APPROVAL_STAGEID"));
			if(listinfo.length()>0)
			{
				if(listinfo.has("search_fields"))
		 		{
		 			searchCriteria=listinfo.getJSONObject("search_fields");
		 			// search_fields must carry module and entityid, which
		 			// getApprovalNotificationCriteria turns into the entity filter.
		 			Criteria crit=new Criteria(Column.getColumn("ZIA_ApprovalPrediction","ID"),ziaid,8);
		 			crit = crit.and(AIUtil.getApprovalNotificationCriteria(searchCriteria.getString("module"),Long.valueOf(searchCriteria.getLong("entityid"))));
		 			sql.setCriteria(crit);
		 		}
		 		else{
		 			Criteria crit=new Criteria(Column.getColumn("ZIA_ApprovalPrediction","ID"),ziaid,8);
		 			sql.setCriteria(crit);
		 		}
		 		if(listinfo.has("start_index"))
				{
					startindex=listinfo.getInt("start_index");
					
				}
				if(listinfo.has("row_count"))
				{
					rowcount=listinfo.getInt("row_count");
				}	

				SortColumn sc = new SortColumn(Column.getColumn("ZIA_ApprovalPrediction","ACTION_DATE"),false);
				Criteria existingCriteria = sql.getCriteria();
				Criteria ziaCri=new Criteria(Column.getColumn("ZIA_ApprovalPrediction","VERIFIEDBY"), null, 0);
				existingCriteria=existingCriteria!=null ? existingCriteria.and(ziaCri) : ziaCri;
				sql.setCriteria(existingCriteria);
				sql.addSortColumn(sc);
				
		 		// With a search the total is recounted from the cached unverified predictions, so
		 		// has_more_rows and total_count refer to that entity only.
		 		if(listinfo.has("search_fields")){
		 			DataObject totalDO = AIUtil.getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction",sql.getCriteria());
					
					if(!totalDO.isEmpty())
					{
						totalPrediction = totalDO.size("ZIA_ApprovalPrediction");
					}
		 		}
		 		// A start_index of 0 or below sets no range, so every matching row is returned.
		 		if(startindex > 0){
					Range notifLimit = new Range(new Integer(startindex), rowcount);
					sql.setRange(notifLimit);
				}
				logger.log(Level.INFO,"rowcount after::"+rowcount);
			}
			logger.log(Level.FINE,"sql::"+RelationalAPI.getInstance().getSelectSQL(sql));
			DataObject ziaNotificationDO = DataAccessUtil.getInstance().get(sql);
			HdServiceDeskUtil.getInstance().getScheme();
			HdServiceDeskUtil.getInstance().getSDWebUrl();
			String subject = "";
			String mailId = "";
			String url = "";
			Iterator itr = ziaNotificationDO.getRows("ZIA_ApprovalPrediction");
			while(itr.hasNext()){
				JSONObject propsJSON = new JSONObject();
				
				Row ziaRow = (Row)itr.next();
				Long ziaId = (Long)ziaRow.get("ID");
				String moduleName = (String)ziaRow.get("MODULE");
				Long entity = null;
				Long approvalId = (Long)ziaRow.get("APPROVALID");
				Long actionDate = (Long)ziaRow.get("ACTION_DATE");
				String timeToDisplay = AIUtil.getTimeToDisplay(actionDate);
				// Each module takes its subject from a different table and column, and builds its
				// own view link.
				if(moduleName.equalsIgnoreCase("Request"))
				{

					entity = (Long)ziaRow.get("WORKORDERID");
					Criteria reqCri = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entity, 0);
					subject = (String) DBUtilities.getInstance().getResultObject("WorkOrder", reqCri, "TITLE");
					Row appRow = ziaNotificationDO.getRow("ApprovalDetails",new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId ,0));
					mailId = (String) appRow.get("EMAIL");
					url = "/WorkOrder.do?woMode=viewWO&woID="+entity;
				}
				else if(moduleName.equalsIgnoreCase("Change"))
				{
					entity = (Long)ziaRow.get("CHANGEID");
					Criteria chCri = new Criteria(Column.getColumn("ChangeDetails","CHANGEID"), entity, 0);
					subject = (String) DBUtilities.getInstance().getResultObject("ChangeDetails", chCri, "TITLE");
					Row appRow = ziaNotificationDO.getRow("ApprovalDetails",new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId ,0));
					mailId = (String) appRow.get("EMAIL");
					url = "/ChangeDetails.do?CHANGEID="+entity;
				}
				else if(moduleName.equalsIgnoreCase("Release"))
				{
					entity = (Long)ziaRow.get("RELEASEID");
					Criteria relCri = new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), entity, 0);
					subject = (String) DBUtilities.getInstance().getResultObject("ReleaseDetails", relCri, "TITLE");
					Row appRow = ziaNotificationDO.getRow("ApprovalDetails",new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId ,0));
					mailId = (String) appRow.get("EMAIL");
					url = "/ui/releases?entity_id="+entity+"&mode=detail";
				}
				else if(moduleName.equalsIgnoreCase("PurchaseOrder"))
				{
					entity = (Long)ziaRow.get("PURCHASEORDERID");
					Criteria poCri = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), entity, 0);
					DataObject innerDO = ResourcesUtil.getInstance().get("PurchaseOrder", poCri);
					Row PORow = innerDO.getRow("PurchaseOrder");
					Row appRow = ziaNotificationDO.getRow("ApprovalDetails",new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId ,0));
					subject = (String)PORow.get("PONAME");
					mailId = (String) appRow.get("EMAIL");
					url = "/PurchaseOrder.do?module=view&poID="+entity;
					// Purchase orders report their custom number as entity_id, while the link is
					// built from the internal id.
					entity = new Long((String)PORow.get("POCUSTOMID"));
				}
				else if(moduleName.equalsIgnoreCase("PurchaseRequest"))
				{
					entity = (Long)ziaRow.get("PURCHASEREQUESTID");
					Criteria titleCri = new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"), entity, 0);
					subject = (String) DBUtilities.getInstance().getResultObject("PurchaseRequest", titleCri, "SUBJECT");
					Row appRow = ziaNotificationDO.getRow("ApprovalDetails",new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId ,0));
					mailId = (String) appRow.get("EMAIL");
					url = "/PurchaseRequest.do?task=viewPR&requestId="+entity+"&sectionLoad=false";
				}
				propsJSON.put("id",ziaId);
				propsJSON.put("module",moduleName);
				propsJSON.put("entity_id",entity);
				propsJSON.put("subject",subject);
				propsJSON.put("acted_on",timeToDisplay);
				propsJSON.put("mail_id",mailId);
				propsJSON.put("mail_content",ziaRow.get("MAILCONTENT").toString());
				propsJSON.put("predicted_action",ziaRow.get("PREDICTION"));
				propsJSON.put("helpdesk_Url",url);
				arr.put(propsJSON);
				// startindex advances once per row returned, so after the loop it points one past
				// the last row sent.
				startindex++;
				logger.log(Level.FINE,"startindex after::"+startindex);	
			}
			if(ziaNotificationDO.isEmpty()){
		 		totalPrediction = 0;
				hasMoreRows = false;
		 	}
		} 
		// Example: start 1, 5 rows of 12 gives startindex 6 and 5 < 12, so more rows follow. Start
		// 11 returns 2 rows, giving 13 - 1 = 12 >= 12, so none follow.
		if(((startindex-1)) >= totalPrediction){
			hasMoreRows = false;
		}
		returnJSON.put("zia_notifications",arr);
		// total_count is included only when the client asks for it with get_total_count.
		if(listinfo.has("get_total_count"))
		{
			returnJSON.put("total_count",totalPrediction);
		}
		returnJSON.put("has_more_rows",hasMoreRows);
		returnJSON.put("no_of_objects",arr.length());
		logger.log(Level.FINE,"return json approval::"+returnJSON);
		return returnJSON;
	}

    // Reopen notifications, sample datasets for display, the approval prediction switch and
    // verification history.

    public static JSONObject getZiaReopenNotifications(APIRequest apiRequest) throws Exception{
        // Reopen counterpart of getZiaApprovalNotifications. The subject comes from the joined
        // WorkOrder title and the mail address is looked up from the prediction's sender.
        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        JSONArray arr = new JSONArray();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        JSONObject returnJSON = new JSONObject();
        JSONObject listinfo = new JSONObject();
        if(listInfo!=null){
        	listinfo=listInfo.getListInfo();
        }
        JSONObject searchCriteria = new JSONObject();
        int startindex=1;
        int rowcount=5;
        JSONObject ziaJSON = getZia_Global_Reopen_Notifications(userId);
        JSONArray ziaList = (JSONArray)ziaJSON.get("id_list");
        int totalPrediction = ziaList.length();
        boolean hasMoreRows = true;
        if(totalPrediction>0){
            Long[] ziaid = new Long[totalPrediction];
            for(int i=0;i<(ziaList.length());i++){
                ziaid[i]=(Long)ziaList.get(i);
            }

            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZIA_ReopenPrediction"));
            sql.addSelectColumn(Column.getColumn("ZIA_ReopenPrediction", "*"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
            Join join = new Join("ZIA_ReopenPrediction","WorkOrder",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
            sql.addJoin(join);
            if(listinfo.length() >0 ){
	            if(listinfo.has("search_fields")){
	            	searchCriteria = listinfo.getJSONObject("search_fields");
	                Criteria crit = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "ID"), ziaid , 8);
	                // Here entityid in search_fields is always a request id, matched against
	                // WORKORDERID.
	                crit = crit.and(new Criteria(Column.getColumn("ZIA_ReopenPrediction", "WORKORDERID"), searchCriteria.getLong("entityid"), 0));
	                sql.setCriteria(crit);
	            }
	            else{
	            	Criteria crit = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "ID"), ziaid , 8);
	                sql.setCriteria(crit);
	            }
	            if(listinfo.has("start_index")){
	            	startindex = listinfo.getInt("start_index");
	            }
	            if(listinfo.has("row_count")){
	            	rowcount = listinfo.getInt("row_count");
	            }
	            SortColumn sc  = new SortColumn(Column.getColumn("ZIA_ReopenPrediction", "ACTION_DATE"), false);
	            sql.addSortColumn(sc);
	            if(listinfo.has("search_fields")){
		        	DataObject totalDO = getUnverifiedReopenDO().getDataObject("ZIA_ReopenPrediction", sql.getCriteria());
		        	if(!totalDO.isEmpty()) {
		        	  totalPrediction = totalDO.size("ZIA_ReopenPrediction");
		        	}
	            }
	        // As in the approval list, a start index of 0 or below returns every matching row.
	        if(startindex>0) {
	        	Range notifLimit = new Range(new Integer(startindex), rowcount);
	        	sql.setRange(notifLimit);
	        }
	        logger.log(Level.FINE, "rowcount after::"+rowcount);
            }
            logger.log(Level.FINE, "sql::"+RelationalAPI.getInstance().getSelectSQL(sql));
            DataObject ziaNotificationDO = DataAccessUtil.getInstance().get(sql);
            HdServiceDeskUtil.getInstance().getScheme();
            HdServiceDeskUtil.getInstance().getSDWebUrl();
            String subject="";
    		String mailId = "";
    		String url = "";
    		Iterator itr=ziaNotificationDO.getRows("ZIA_ReopenPrediction");
        	while(itr.hasNext()){
        		JSONObject propsJSON = new JSONObject();
        		Row ziaRow=(Row)itr.next();
        		Long ziaId = (Long)ziaRow.get("ID");
        		Long entity = (Long)ziaRow.get("WORKORDERID");
        		Long actionDate = (Long)ziaRow.get("ACTION_DATE");
        		Long sender = (Long)ziaRow.get("SENDERID");
        		mailId = ServiceDeskUtil.getInstance().getUserEMailID(sender);
        		String timeToDisplay = getTimeToDisplay(actionDate);
        		Criteria reqCri = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entity, 0);
                // The title comes from the WorkOrder row joined into the same DataObject, so no
                // extra query runs per notification.
                Row woRow = ziaNotificationDO.getRow("WorkOrder",reqCri);
                subject = (String)woRow.getString("TITLE");
                url = "/WorkOrder.do?woMode=viewWO&woID="+entity;
                propsJSON.put("id", ziaId);
                propsJSON.put("entity_id", entity);
 				propsJSON.put("subject",subject);
 				propsJSON.put("acted_on", timeToDisplay);
                propsJSON.put("mail_id",mailId);
                propsJSON.put("mail_content",ziaRow.get("MAILCONTENT").toString());
                propsJSON.put("predicted_action", ziaRow.get("PREDICTION"));
 				propsJSON.put("helpdesk_Url",url);
 				arr.put(propsJSON);
 				startindex++;
 				logger.log(Level.FINE, "startindex after::"+startindex);
 			}
        	if(ziaNotificationDO.isEmpty()){
        		hasMoreRows=false;
        		totalPrediction=0;
        	}
        }
       	if(startindex-1>=totalPrediction) {
    		hasMoreRows=false;
    	}
       	returnJSON.put("zia_notifications",arr);
    	if(listinfo.has("get_total_count")){
    		returnJSON.put("total_count",totalPrediction);
    	}
        returnJSON.put("has_more_rows",hasMoreRows);
    	returnJSON.put("no_of_objects", arr.length());
    	logger.log(Level.FINE, "return json in reopen::"+returnJSON);
    	return returnJSON;
    }
    
    /**
     * Reads a dataset file for display and returns, for each side, the distinct samples sorted
     * case-insensitively. They are joined with newlines and URL-encoded with spaces as %20,
     * alongside a count. A missing file returns an empty object.
     */
    public static JSONObject getDisplayData(String dataFor, String prediction) throws Exception {
 	   JSONObject defaultData = new JSONObject();
 	   List<String> positiveDistinct = new ArrayList<String>();
 	   List<String> negativeDistinct = new ArrayList<String>();
 	   ArrayList<String> positivelist = new ArrayList<>();
 	   ArrayList<String> negativelist = new ArrayList<>();
 	   String positiveCollect = "";
 	   String negativeCollect = "";
 	   String filePath = ServiceDeskUtil.getInstance().getServerHomeDir()+File.separator+"ZIA"+File.separator+"dataset"+File.separator;
 	  // Default data for reopen comes from the portal's customized reopen file; default data for
 	  // approval comes from display-emailapproval.csv. Custom data always comes from the portal's
 	  // customized approval file.
 	  if(dataFor.equalsIgnoreCase("default")){
		    if(prediction.equalsIgnoreCase("reopenprediction")) {
		    	Long currentPortal = MDHThreadLocal.getHelpdesk();
			    String fileName = "customized-reopen.csv";
			    if(!MDHSettings.getInstance().isDefaultHelpdesk(currentPortal))
			  		fileName = "customized-reopen-"+currentPortal+".csv";
			    filePath = filePath + fileName;
		    }
		    else {
		    	filePath = filePath +"display-emailapproval.csv";
		    }
		}
		else{
			Long currentPortal = MDHThreadLocal.getHelpdesk();
		    String fileName = "customized-emailapproval.csv";
		    if(!MDHSettings.getInstance().isDefaultHelpdesk(currentPortal))
		  		fileName = "customized-emailapproval-"+currentPortal+".csv";
 		    filePath = filePath + fileName;
	  }
	 	if(new File(filePath).exists()){  
	       FileReader is1 = new FileReader(filePath);
	       BufferedReader bis = new BufferedReader(is1);
	    try {
	        // each line is "<label>;<text>", label 1 marks a positive sample
	        String line;
	        // A line without a semicolon throws; the catch keeps what was read so far, unsorted,
	        // and the encoding below still runs.
	        while ((line = bis.readLine()) != null) {
	           if(line.trim().equals(""))continue;
	           String key = line.split(";")[1].trim();
 	           String value = line.split(";")[0];
 	           if(value.equals("1")){
 	        	  positivelist.add(key);
 	           }
 	           else {
 	        	  negativelist.add(key);
 	           }
	        }
	        Collections.sort(positivelist,String.CASE_INSENSITIVE_ORDER);
	        Collections.sort(negativelist,String.CASE_INSENSITIVE_ORDER);
	        
	       } catch (Exception e) {
	        e.printStackTrace();
	       }
	    	finally {
	    		is1.close();
	    		bis.close();
	    	}
	         // Duplicates are removed after sorting, keeping first occurrences. For example, the
	         // samples b, a and b become a and b, encoded as a%0Ab%0A with size 2.
	         positiveDistinct = positivelist.stream().distinct().collect(Collectors.toList());
	         positiveCollect = positiveDistinct.stream().collect(Collectors.joining("\n"));
	         positiveCollect = positiveCollect.concat("\n");
	         positiveCollect = URLEncoder.encode(positiveCollect, "UTF-8");
	         // URLEncoder turns spaces into plus signs, so they are replaced with %20 for a client
	         // that decodes percent escapes.
	         positiveCollect = StringUtil.getInstance().replaceSomeString(positiveCollect,"+", "%20");
	         JSONObject dataSet = new JSONObject();
	         dataSet.put("data", positiveCollect);
	         dataSet.put("size", positiveDistinct.size());
	         defaultData.put("positive", dataSet);
	         negativeDistinct = negativelist.stream().distinct().collect(Collectors.toList());
	         negativeCollect = negativeDistinct.stream().collect(Collectors.joining("\n"));
	         negativeCollect = negativeCollect.concat("\n");
	         negativeCollect = URLEncoder.encode(negativeCollect, "UTF-8");
	         negativeCollect = StringUtil.getInstance().replaceSomeString(negativeCollect,"+", "%20");
	         JSONObject dataSet1 = new JSONObject();
	         dataSet1.put("data", negativeCollect);
	         dataSet1.put("size", negativeDistinct.size());
	         defaultData.put("negative", dataSet1);
	         
	    }
    	return defaultData;
    }
    
    /**
     * Bundles the display data; only approval prediction also returns the portal's custom samples
     * next to the defaults.
     */
    public static JSONObject getDataToDisplay(String prediction) throws Exception{
 	   JSONObject resultObj = new JSONObject();
 	   JSONObject defaultData = getDisplayData("default", prediction);
 	   resultObj.put("defaultdata", defaultData);
 	   if(prediction.equalsIgnoreCase("approvalprediction")) {
 		   JSONObject customData = getDisplayData("custom", prediction);
 		   resultObj.put("customdata", customData);
 	   }
    	return resultObj;
    }
    
    /**
     * Sets ACTION_ENABLED on the approvalprediction module row to the given value; when no such
     * row exists nothing happens.
     */
    public static void updateApprovalPrediction(String option) throws Exception{
    	Criteria aiCri = new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), "approvalprediction", 0);
    	DataObject moduleDO = ResourcesUtil.getInstance().get("AI_Module", aiCri);
    	if(!moduleDO.isEmpty()){
    		Row modRow = moduleDO.getRow("AI_Module", aiCri);
    		modRow.set("ACTION_ENABLED", option);
    		moduleDO.updateRow(modRow);
    		ResourcesUtil.getInstance().update(moduleDO);
    		logger.log(Level.INFO,"prediction updated successfully");
    	}
    }

    /**
     * Turns off approval acknowledgement mails only when the setting currently reads true; any
     * other value is left as it is.
     */
    public static void disableApprovalAcknowledgementNotification() throws Exception{
    	String enableAcknowledgeNotification = GlobalConfigUtil.getInstance().getGlobalConfigValue("EnableAcknowledgeMentNotification", "ApprovalEmailReplyAction");
    	if("true".equals(enableAcknowledgeNotification)){
    		GlobalConfigUtil.getInstance().updateGlobalConfigValue("EnableAcknowledgeMentNotification", "ApprovalEmailReplyAction", "false");
        }
    }

    /**
     * Returns the enabled state of the general approvalprediction module as the string true or
     * false.
     */
    public static String getApprovalPrediction() throws Exception{
        Boolean isEnabled=AIModuleDAO.getInstance().isZiaActionEnabled("general", "approvalprediction");
        if(isEnabled)
        {
            return "true";
        }
        return "false";
    }
    
    /**
     * Records a prediction verification in the entity's own history. verifyJSON needs module and
     * entityid, and may carry operation, mailcontent, prediction and verifiedas. A module not
     * listed here writes nothing.
     */
    public static void updateVerificationHistory(JSONObject verifyJSON) throws Exception {
    	Long loggedInUser = ServiceDeskUtil.getInstance().getUserId();
    	String module = verifyJSON.getString("module");
    	Long entityId = verifyJSON.getLong("entityid");
    	String operation=verifyJSON.optString("operation");
    	String content = verifyJSON.optString("mailcontent");
    	String prediction = verifyJSON.optString("prediction");
    	String verifiedas = verifyJSON.optString("verifiedas");
    	 if (module != null && module.equalsIgnoreCase("request"))
         {
      	   DataObject hisdaob = ResourcesUtil.getInstance().constructDataObject();
      	   // Request history goes through WorkOrderUtil.createHistoryRow, whose HISTORYID the
      	   // three diff rows below reuse once the row has been added.
      	   Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(entityId , loggedInUser , operation);
             hisdaob.addRow(hisRow);
             ResourcesUtil.getInstance().add(hisdaob);

            DataObject hisdiff = ResourcesUtil.getInstance().constructDataObject();
            Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
            woHistoryDiffRow.set("COLUMNNAME","APPROVAL_MAIL_CONTENT");
      		woHistoryDiffRow.set("CURRENT_VALUE",content);
            // The three diffs store the mail text, Zia's prediction and the user's verdict under
            // fixed column names, so they can be read back as one verification entry.
            woHistoryDiffRow.set("HISTORYID",hisRow.get("HISTORYID"));
            hisdiff.addRow(woHistoryDiffRow);
            Row woHistoryDiffRow1 = new Row("WorkOrderHistoryDiff");
            woHistoryDiffRow1.set("COLUMNNAME","ZIA_PREDICTED_AS");
            woHistoryDiffRow1.set("CURRENT_VALUE", prediction);
            woHistoryDiffRow1.set("HISTORYID",hisRow.get("HISTORYID"));
            hisdiff.addRow(woHistoryDiffRow1);
            Row woHistoryDiffRow2 = new Row("WorkOrderHistoryDiff");
            woHistoryDiffRow2.set("COLUMNNAME","USER_VERIFIED_AS");
            woHistoryDiffRow2.set("CURRENT_VALUE", verifiedas);
            woHistoryDiffRow2.set("HISTORYID",hisRow.get("HISTORYID"));
            hisdiff.addRow(woHistoryDiffRow2);
            ResourcesUtil.getInstance().add(hisdiff);
         }
         else if (module != null && module.equalsIgnoreCase("change"))
         {
             DataObject mappingDO = ResourcesUtil.getInstance().constructDataObject();
             Row historyRow = new Row("ChangeHistory");
             historyRow.set("CHANGEID", entityId);
             historyRow.set("OPERATIONOWNERID", loggedInUser);
             historyRow.set("OPERATIONTIME", System.currentTimeMillis());
             historyRow.set("OPERATION", operation);
             mappingDO.addRow(historyRow);
             ResourcesUtil.getInstance().add(mappingDO);
             
             DataObject hisdiff = ResourcesUtil.getInstance().constructDataObject();
             Row hisdiffRow = new Row("ChangeHistoryDiff");
             hisdiffRow.set("COLUMNNAME","APPROVAL_MAIL_CONTENT");
             hisdiffRow.set("CURRENT_VALUE",content);
             hisdiffRow.set("HISTORYID",historyRow.get("HISTORYID"));
             hisdiff.addRow(hisdiffRow);
             Row woHistoryDiffRow1 = new Row("ChangeHistoryDiff");
             woHistoryDiffRow1.set("COLUMNNAME","ZIA_PREDICTED_AS");
             woHistoryDiffRow1.set("CURRENT_VALUE", prediction);
             woHistoryDiffRow1.set("HISTORYID",historyRow.get("HISTORYID"));
             hisdiff.addRow(woHistoryDiffRow1);
             Row woHistoryDiffRow2 = new Row("ChangeHistoryDiff");
             woHistoryDiffRow2.set("COLUMNNAME","USER_VERIFIED_AS");
             woHistoryDiffRow2.set("CURRENT_VALUE", verifiedas);
             woHistoryDiffRow2.set("HISTORYID",historyRow.get("HISTORYID"));
             hisdiff.addRow(woHistoryDiffRow2);
             ResourcesUtil.getInstance().add(hisdiff);
         }
         else if (module != null && module.equalsIgnoreCase("release"))
         {
             DataObject mappingDO = ResourcesUtil.getInstance().constructDataObject();
             Row historyRow = new Row("ReleaseHistory");
             historyRow.set("RELEASEID", entityId);
             historyRow.set("OPERATIONOWNERID", loggedInUser);
             historyRow.set("OPERATIONTIME", System.currentTimeMillis());
             historyRow.set("OPERATION", operation);
             mappingDO.addRow(historyRow);
             ResourcesUtil.getInstance().add(mappingDO);
             
             DataObject hisdiff = ResourcesUtil.getInstance().constructDataObject();
             Row hisdiffRow = new Row("ReleaseHistoryDiff");
             hisdiffRow.set("COLUMNNAME","APPROVAL_MAIL_CONTENT");
             hisdiffRow.set("CURRENT_VALUE",content);
             hisdiffRow.set("HISTORYID",historyRow.get("HISTORYID"));
             hisdiff.addRow(hisdiffRow);
             Row woHistoryDiffRow1 = new Row("ReleaseHistoryDiff");
             woHistoryDiffRow1.set("COLUMNNAME","ZIA_PREDICTED_AS");
             woHistoryDiffRow1.set("CURRENT_VALUE", prediction);
             woHistoryDiffRow1.set("HISTORYID",historyRow.get("HISTORYID"));
             hisdiff.addRow(woHistoryDiffRow1);
             Row woHistoryDiffRow2 = new Row("ReleaseHistoryDiff");
             woHistoryDiffRow2.set("COLUMNNAME","USER_VERIFIED_AS");
             woHistoryDiffRow2.set("CURRENT_VALUE", verifiedas);
             woHistoryDiffRow2.set("HISTORYID",historyRow.get("HISTORYID"));
             hisdiff.addRow(woHistoryDiffRow2);
             ResourcesUtil.getInstance().add(hisdiff);
         }
         else if (module != null && module.equalsIgnoreCase("purchaseorder"))
         {
             // For purchase orders and purchase requests the operation goes on each diff row, not
             // on the history row.
             DataObject mappingDO = ResourcesUtil.getInstance().constructDataObject();
             Row historyRow = new Row("POHistory");
             historyRow.set("PURCHASEORDERID", entityId);
             historyRow.set("OPERATIONOWNERID", loggedInUser);
             historyRow.set("OPERATIONTIME", System.currentTimeMillis());
             mappingDO.addRow(historyRow);
             ResourcesUtil.getInstance().add(mappingDO);
             
             DataObject hisdiff = ResourcesUtil.getInstance().constructDataObject();
             Row hisdiffRow = new Row("POHistoryDiff");
             hisdiffRow.set("OPERATION",operation);
             hisdiffRow.set("COLUMNNAME","APPROVAL_MAIL_CONTENT");
             hisdiffRow.set("CURRENT_VALUE",content);
             hisdiffRow.set("HISTORYID",historyRow.get("HISTORYID"));
             hisdiff.addRow(hisdiffRow);
             Row woHistoryDiffRow1 = new Row("POHistoryDiff");
             woHistoryDiffRow1.set("OPERATION",operation);
             woHistoryDiffRow1.set("COLUMNNAME","ZIA_PREDICTED_AS");
             woHistoryDiffRow1.set("CURRENT_VALUE", prediction);
             woHistoryDiffRow1.set("HISTORYID",historyRow.get("HISTORYID"));
             hisdiff.addRow(woHistoryDiffRow1);
             Row woHistoryDiffRow2 = new Row("POHistoryDiff");
             woHistoryDiffRow2.set("OPERATION",operation);
             woHistoryDiffRow2.set("COLUMNNAME","USER_VERIFIED_AS");
             woHistoryDiffRow2.set("CURRENT_VALUE", verifiedas);
             woHistoryDiffRow2.set("HISTORYID",historyRow.get("HISTORYID"));
             hisdiff.addRow(woHistoryDiffRow2);
             ResourcesUtil.getInstance().add(hisdiff);
         }
         else if (module != null && module.equalsIgnoreCase("purchaserequest"))
         {
             DataObject mappingDO = ResourcesUtil.getInstance().constructDataObject();
             Row historyRow = new Row("PRHistory");
             historyRow.set("REQUESTID", entityId);
             historyRow.set("OPERATIONOWNERID", loggedInUser);
             historyRow.set("OPERATIONTIME", System.currentTimeMillis());
             mappingDO.addRow(historyRow);
             ResourcesUtil.getInstance().add(mappingDO);
             
             DataObject hisdiff = ResourcesUtil.getInstance().constructDataObject();
             Row hisdiffRow = new Row("PRHistoryDiff");
             hisdiffRow.set("OPERATION",operation);
             hisdiffRow.set("COLUMNNAME","APPROVAL_MAIL_CONTENT");
             hisdiffRow.set("CURRENT_VALUE",content);
             hisdiffRow.set("HISTORYID",historyRow.get("HISTORYID"));
             hisdiff.addRow(hisdiffRow);
             Row woHistoryDiffRow1 = new Row("PRHistoryDiff");
             woHistoryDiffRow1.set("OPERATION",operation);
             woHistoryDiffRow1.set("COLUMNNAME","ZIA_PREDICTED_AS");
             woHistoryDiffRow1.set("CURRENT_VALUE", prediction);
             woHistoryDiffRow1.set("HISTORYID",historyRow.get("HISTORYID"));
             hisdiff.addRow(woHistoryDiffRow1);
             Row woHistoryDiffRow2 = new Row("PRHistoryDiff");
             woHistoryDiffRow2.set("OPERATION",operation);
             woHistoryDiffRow2.set("COLUMNNAME","USER_VERIFIED_AS");
             woHistoryDiffRow2.set("CURRENT_VALUE", verifiedas);
             woHistoryDiffRow2.set("HISTORYID",historyRow.get("HISTORYID"));
             hisdiff.addRow(woHistoryDiffRow2);
             ResourcesUtil.getInstance().add(hisdiff);
         }
    }

	// Data-balance checks, model and dataset file lookups, stored AI properties, history rows and
	// notifications to logged-in technicians.

	public static Boolean isBalancedData(JSONArray appJSON, JSONArray rejJSON, String action) throws Exception {
		// Decides whether approve/reject (or reopen/retain) samples stay balanced after adding new
		// ones. The existing customized file samples are counted too, and the smaller side must
		// reach at least 40 percent of the total.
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
		// Example: 2 new approve samples plus 4 existing gives 6, and 1 new reject plus 3 existing
		// gives 4. The minimum is 4 of 10 = 40 percent, which is balanced; 7 against 3 gives 30
		// percent, which is not.
		int appCount = appJSON.length() + customPositive.length();
		int rejCount = rejJSON.length() + customNegative.length();
		logger.log(Level.INFO, "appcount::" + appCount + "::rejcount::" + rejCount);
		int minCount = appCount;
		int totalData = appCount + rejCount;
		if(rejCount < appCount) {
			minCount = rejCount;
		}
		logger.log(Level.INFO, "mincount::" + minCount);
		// The callers shown pass at least one new sample, so totalData is positive here.
		int minPercentage= (minCount * 100)/totalData;
		logger.log(Level.INFO, "minper::" + minPercentage);
		if(minPercentage < 40) {
			return false;
		}
		return true;
	}
	
	public static Boolean isBalancedData(JSONObject appJSON, JSONObject rejJSON) throws Exception {
		// Balance check on sample objects keyed by text: repeated texts count once, and there are
		// no file samples. Two empty objects make the integer division throw ArithmeticException.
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
	
	public static boolean modelAvailable(String action, Long moduleId) throws Exception
	{
		// True when the module's active model has an output file under SDDataManager's root dir at
		// ZIA/output/<model id>, a different base from the dataset files under the server home.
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
	
	public static Boolean isZiaActionNotYetEnabled(String prediction) throws Exception{
		// True when the action is disabled and has no default model. Every prediction other than
		// approvalprediction is looked up under the request module.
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
	
	public static Boolean isBackupModelNotAvailable(String prediction) throws Exception{
		// True when the action is disabled and its active model file is missing on disk, per
		// modelAvailable.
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
	
	public static String getDatasetFileName (String action, String datasetType) {
		// Maps an action and dataset type to a file name. The default type knows only approval and
		// reopen and returns null otherwise. Any other type gives the customized file, with the
		// portal id appended outside the default portal, and treats every non-approval action as
		// reopen.
		String fileName = null;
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
	
	/**
	 * Checks that the named dataset file exists under the server home ZIA/dataset folder, logging
	 * the name when it is missing.
	 */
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
	 * Stores the balance status as BALANCED_APPROVAL or BALANCED_REOPEN in AI_Properties,
	 * announces it to admins, and, unless the value is delete, exposes it to the rest of the
	 * request through SDPThreadLocal under zia_balanced_data.
	 */
	public static void setDataBalancedStatus(String propValue, String action) throws Exception {
		String propName = "BALANCED_APPROVAL";
		if("reopenprediction".equalsIgnoreCase(action))
		{
			propName = "BALANCED_REOPEN";
		}
		// delete removes the property only when it exists. The announcement then goes out with the
		// value delete, which is not false, so it has type zia-app-balanced or
		// zia-reopen-balanced.
		if("delete".equalsIgnoreCase(propValue)) {
			if(getAIProperty(propName)!=null) {
				Criteria crit = new Criteria(Column.getColumn("AI_Properties", "PROPNAME"), propName, 0);
				ResourcesUtil.getInstance().delete(crit);
				updateStatusInTechSpace(propValue, action);
			}
		}
		else {
			// Other values update the existing row or insert one, then announce. For example,
			// false gives zia-app-imbalanced.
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
			HashMap threadLocalMap = SDPThreadLocal.get();
			if(threadLocalMap==null) {
				threadLocalMap = new HashMap();
			}
			threadLocalMap.put("zia_balanced_data", propValue);
			SDPThreadLocal.set(threadLocalMap);
		}
		
	}
	
	/**
	 * Raises a Zia dynamic notification and delivers it to logged-in technicians who hold SDAdmin.
	 * The type is derived from the action and value; exceptions are printed and swallowed, so
	 * callers never fail on it.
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
				// For category and template the value is appended as is. For example, accuracy
				// with categoryprediction gives zia-category-accuracy, and training with
				// templateprediction gives zia-template-training.
				notify_type = action.equalsIgnoreCase("categoryprediction") ? "zia-category-"+propValue : "zia-template-"+propValue;
				aiModule= AIModuleDAO.getInstance().getModule("request", action);
			}
			DataObject dObject = DataAccessUtil.getInstance().constructDataObject();
			Row rowObj = new Row("DynamicNotifications");
			rowObj.set("MODULE", "Zia");
			rowObj.set("MODULEID", aiModule.getId());
			rowObj.set("NOTIFY_TYPE", notify_type);
			rowObj.set("NOTIFY_TIME", Long.valueOf(System.currentTimeMillis()));
			// Scheduled runs have no logged-in user, so the system user becomes the owner.
			Long ownerID = HdServiceDeskUtil.getInstance().getUserId();
			if(ownerID == null) {
				ownerID = HdServiceDeskUtil.getInstance().getSystemUser();
			}
			rowObj.set("OWNERID" , ownerID);
			dObject.addRow(rowObj);
			ArrayList<String> intimate_tech_list =NotificationUtil.getInstance().getLoggedInTechinicans(); 
			for (String tech : intimate_tech_list) {
				if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",new Long(tech))){
					rowObj = new Row("UserNotifications");
					 // User rows take the DYNAMICNOTIFICATIONID of the notification row in the
					 // same DataObject, and all rows are added together in one call.
					 rowObj.set("DYNAMICNOTIFICATIONID", dObject.getFirstRow("DynamicNotifications").get("DYNAMICNOTIFICATIONID"));
					 rowObj.set("USERID", Long.valueOf(tech));
					 dObject.addRow(rowObj);
				}
			}
			DataObject addedDO = DataAccessUtil.getInstance().add(dObject) ;
			// The user notification cache is refreshed only when the add returned the notification
			// row.
			if(addedDO.containsTable("DynamicNotifications")){
				NotificationOperationHandler.getInstance().updateUserNotificationsCache(addedDO);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates and saves a ticket history row through WorkOrderUtil.createHistoryRow and returns
	 * it, so callers can attach diff rows to its id.
	 */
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
	 * Uses the default description Predicted by Zia.
	 */
	public static Row createZiaHistory(Long id, Long userId, String operation) throws Exception {
		return createZiaHistory(id,userId,operation,"Predicted by Zia");
	}
	
	/**
	 * Returns the whole AI_TrainingJob table, cached under ZIA_TRAINING_JOB, which
	 * getTrainingJobID filters by module in memory.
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
		// Sends to every logged-in technician; the overload below applies the role and scoping
		// checks for each one. A failure to fetch the list is only logged.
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
			// The whole send is gated on show_unverified_notifications; a missing property reads
			// as false and nothing is sent.
			Boolean canShowZiaIcon= Boolean.valueOf(getAIProperty("show_unverified_notifications"));
			if(canShowZiaIcon)
			{
				// Maps each module name, as written, to the Modify role a technician needs in
				// order to receive notifications about it.
				HashMap<String, String> roleMap = new HashMap<>(4);
				roleMap.put("Request","ModifyRequests");
				roleMap.put("Change","ModifyChanges");
				roleMap.put("Release","ModifyReleases");
				roleMap.put("PurchaseOrder","ModifyPurchaseOrder");
				roleMap.put("PurchaseRequest","ModifyPR");
				SDResourceBundle bnd=SDResourceBundle.getDefaultLocaleResourceBundle();
				String userID = null;
				String ziaAction = "zia.approval.label";
				if("reopenprediction".equalsIgnoreCase(messageJson.optString("action")))
				{
					ziaAction="zia.reopen.label"; 
				}
				ziaAction= bnd.getString(ziaAction);
				// zia_action_performed and zia_action_verify get localized message texts. The
				// verify type also adds verified_by and passes the verifier's id as the sender;
				// other types send without one.
				if(notificationType.equals("zia_action_performed"))
				{
					messageJson.put("message",bnd.getString("zia.collaboration.actiontaken.msg", new String[]{ ziaAction}));
				}
				else if(notificationType.equals("zia_action_verify"))
				{
					messageJson.put("message",bnd.getString("zia.collaboration.verify.msg", new String[]{ ziaAction}));
					JSONObject verified_by = new JSONObject();
					Long userId = HdServiceDeskUtil.getInstance().getUserId();
					userID = userId.toString();
					verified_by.put("id", userId);
					verified_by.put("name", ServiceDeskUtil.getInstance().getUserName(userId));
					messageJson.put("verified_by", verified_by);
					
				}
				messageJson.put("portal_id", MDHThreadLocal.getHelpdesk());
				// messageJson must carry module and entityid; getString and getLong throw without
				// them, and the catch logs and drops the send.
				String module = messageJson.getString("module");
				Long entityID= messageJson.getLong("entityid");
				logger.log(Level.INFO, "intimate_tech_list::"+intimate_tech_list);
				ArrayList<String> sent_tech_list = new ArrayList<String>();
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
						// Requests, changes and releases are also checked against the technician's
						// scoping for the specific entity; purchase orders and requests rely on
						// the role alone.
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
					// Each technician gets personal counts. For requests the reopen counts are
					// added to both totals; for other modules only the global reopen count is.
					// Example: approval global 3 and entity 1 plus reopen global 2 gives
					// unverified_global 5.
					JSONObject appCountObj= getNotificationsCount(module,entityID,"approvalprediction",Long.valueOf(techID));
					unverified_entity=appCountObj.getInt("entity_count");
					unverified_global=appCountObj.getInt("global_count");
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
					// The same messageJson is reused for every technician, and each pass
					// overwrites its count fields before the message is built.
					Message mesg=new Message(messageJson.toString(),Long.valueOf(0),null,"GeneralNotifications", notificationType, entityID.toString());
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


    /**
     * Reacts to saved entity updates. When a ticket, change, release, purchase order or purchase
     * request reaches a final state, its unverified Zia predictions are deleted and the current
     * user is told the notifications went away.
     */
    public static void deleteZiaNotification(DataObject dataObject) {
        try {
            Iterator itr = dataObject.getOperations().iterator();
            while (itr.hasNext()) {
                ActionInfo actinfo = (ActionInfo) itr.next();
                Row involvedRow = actinfo.getValue();
                // only updated rows are considered
                if (involvedRow.getOperationIndex() == 2) {
                    String involvedTableName = involvedRow.getOriginalTableName();
                    Long entityID = null;
                    String module = null;
                    boolean isZiaNotifPresent = false;
                    Criteria criteria = null;
                    ArrayList<Criteria> criteriaList = new ArrayList<Criteria>();
                    if (involvedTableName.equals("WorkOrder")) {
                        entityID = involvedRow.getLong("WORKORDERID");
                        module = "Request";
                        Boolean isParent = (Boolean) involvedRow.getBoolean("ISPARENT");
                        // A ticket whose ISPARENT is false loses both its approval and its reopen
                        // predictions.
                        if (!isParent) {
                            criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "WORKORDERID"), entityID, 0);
                            isZiaNotifPresent = !(AIUtil.getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", criteria).isEmpty());
                            if (isZiaNotifPresent) {
                                criteriaList.add(criteria);
                            }
                            criteria = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "WORKORDERID"), entityID, 0);
                            isZiaNotifPresent = !(AIUtil.getUnverifiedReopenDO().getDataObject("ZIA_ReopenPrediction", criteria).isEmpty());
                            if (isZiaNotifPresent) {
                                criteriaList.add(criteria);
                            }
                        }
                    } else if (involvedTableName.equals("WorkOrderStates")) {
                        entityID = involvedRow.getLong("WORKORDERID");
                        module = "Request";
                        criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "WORKORDERID"), entityID, 0);
                        isZiaNotifPresent = !(AIUtil.getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", criteria).isEmpty());
                        Long statusID = (Long) involvedRow.getLong("STATUSID");
                        // A status change on WorkOrderStates clears only approval predictions, and
                        // only when the new status is not a pending status.
                        if (isZiaNotifPresent && !HdServiceDeskUtil.getInstance().getIsPending(statusID)) {
                            criteriaList.add(criteria);
                        }
                    } else if (involvedTableName.equals("ChangeDetails")) {
                        entityID = involvedRow.getLong("CHANGEID");
                        module = "Change";
                        criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "CHANGEID"), entityID, 0);
                        isZiaNotifPresent = !(AIUtil.getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", criteria).isEmpty());
                        if (isZiaNotifPresent) {
                            Long statusID = (Long) involvedRow.getLong("WFSTATUSID");
                            Long closeCompleted = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
                            Long closeCancelled = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
                            // Changes clear their predictions only on the Close stage statuses
                            // Completed or Canceled, compared through WFSTATUSID.
                            if (statusID.equals(closeCompleted) || statusID.equals(closeCancelled)) {
                                criteriaList.add(criteria);
                            }
                        }
                    } else if (involvedTableName.equals("ReleaseDetails")) {
                        entityID = involvedRow.getLong("RELEASEID");
                        module = "Release";
                        criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "RELEASEID"), entityID, 0);
                        isZiaNotifPresent = !(AIUtil.getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", criteria).isEmpty());
                        if (isZiaNotifPresent) {
                            Long statusID = (Long) involvedRow.getLong("STATUSID");
                            Long closeCompleted = ReleaseAdminUtil.getInstance().getStatusDetails(ReleaseAdminUtil.getInstance().getStageId("close"), "completed", true).getId();
                            Long closeCancelled = ReleaseAdminUtil.getInstance().getStatusDetails(ReleaseAdminUtil.getInstance().getStageId("close"), "cancelled", true).getId();
                            // Releases clear their predictions on the close stage statuses
                            // completed or cancelled.
                            if (statusID.equals(closeCompleted) || statusID.equals(closeCancelled)) {
                                criteriaList.add(criteria);
                            }
                        }
                    } else if (involvedTableName.equals("PurchaseOrder")) {
                        entityID = involvedRow.getLong("PURCHASEORDERID");
                        module = "PurchaseOrder";
                        criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEORDERID"), entityID, 0);
                        isZiaNotifPresent = !(AIUtil.getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", criteria).isEmpty());
                        if (isZiaNotifPresent){
                            // Purchase orders clear their predictions when closed or canceled.
                            Long closedId = POUtil.getInstance().getPOStatusId("closed");
                            Long canceledId = POUtil.getInstance().getPOStatusId("canceled");
                            Long statusID = involvedRow.getLong("STATUSID");
                            if (statusID.equals(closedId) || statusID.equals(canceledId)) {
                                criteriaList.add(criteria);
                            }
                        }
                    } else if (involvedTableName.equals("PurchaseRequest")) {
                        entityID = involvedRow.getLong("REQUESTID");
                        module = "PurchaseRequest";
                        criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEREQUESTID"), entityID, 0);
                        isZiaNotifPresent = !(AIUtil.getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", criteria).isEmpty());
                        if (isZiaNotifPresent){
                            // Purchase requests are checked against the purchase order status ids
                            // for closed and canceled.
                            Long closedId = POUtil.getInstance().getPOStatusId("closed");
                            Long canceledId = POUtil.getInstance().getPOStatusId("canceled");
                            Long statusID = involvedRow.getLong("STATUSID");
                            if (statusID.equals(closedId) || statusID.equals(canceledId)) {
                                criteriaList.add(criteria);
                            }
                        }
                    }
                    // Only the first operation that produced deletions is handled; the method
                    // returns after notifying, even when the DataObject holds further operations.
                    if (criteriaList.size() > 0) {
                        for (Criteria crit : criteriaList) {
                            ResourcesUtil.getInstance().delete(crit);
                        }
                        JSONObject messageJson = new JSONObject();
                        messageJson.put("entityid", entityID);
                        messageJson.put("module", module);
                        ArrayList<String> tech_list = new ArrayList<>();
                        tech_list.add(HdServiceDeskUtil.getInstance().getUserId().toString());
                        sendNotificationToLoggedInTech(messageJson, "zia_notifications_deleted", tech_list);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while deleting zia approval notifications when entity status is changed, dobj::" + dataObject, e);
        }
    }

    /**
     * Returns the template recommendation data for a ticket. When the suggestion scope allows, the
     * template prediction runs and is recorded. Keys AISuggestedTemplate, canRecommendTemplate and
     * isSetRemindLater are filled only when the ticket still has the default template and no
     * recommended template. Any failure returns an empty object.
     */
    public static JSONObject getZiaRecommendation(Long woID) {
        JSONObject ziaRecommendationObj = new JSONObject();
        try {
            SDPAIEntity entity = (SDPAIEntity) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_action"));
            entity.setWorkOrder(woID);
            entity.setActionName("templateprediction");
            // The scope check decides canDoSuggestion and isSetRemindLater before anything is
            // predicted.
            entity = ZIAAPIUtil.getZiaSuggestionScope(entity, true);
            JSONObject ziaObj = entity.getZiaScope();
            logger.log(Level.INFO, "ziaobj::" + ziaObj);
            Boolean canDoSuggestion = ziaObj.getBoolean("canDoSuggestion");
            Long ZiaSuggestedTemplate = null;
            if (canDoSuggestion) {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "RECOMMEND_TEMPLATEID"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "OBOID"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
                sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "WORKORDERID"));
                sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "FULLDESCRIPTION"));
                sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
                sql.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
                // Both joins are required, so a ticket without a description row or states row
                // gives an empty DataObject, and the getRow calls below then throw into the catch.
                sql.addJoin(new Join("WorkOrder", "WorkOrderToDescription", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2));
                sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2));
                sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0));
                DataObject woDO = ResourcesUtil.getInstance().get(sql);
                String subject = woDO.getRow("WorkOrder").getString("TITLE");
                String desc = woDO.getRow("WorkOrderToDescription").getString("FULLDESCRIPTION");
                Long oldTempId = woDO.getRow("WorkOrder").getLong("TEMPLATEID");
                Long recommendedTemplateId = woDO.getRow("WorkOrder").getLong("RECOMMEND_TEMPLATEID");
                Long defaultTemplate = WOTemplateUtil.getInstance().getDefaultTemplateID();
                entity.setSubject(subject);
                entity.setContent(desc);
                boolean isSetRemindLater = ziaObj.getBoolean("isSetRemindLater");
                Long templateID = null;
                if (isSetRemindLater) {
                    JSONObject search_cri = new JSONObject();
                    search_cri.put("field", "workorder");
                    search_cri.put("condition", "=");
                    search_cri.put("value", woID);
                    // the request's template suggestion: a category Zia set has a suggestion row of its own
                    search_cri.put("children", new JSONArray().put(new JSONObject().put("field", "template").put("condition", "is not").put("value", JSONObject.NULL).put("logical_operator", "AND")));
                    JSONObject list_info = new JSONObject().put("search_criteria", search_cri);
                    APIRequest newRequest = SDPAPIUtil.invokeListAPICall("zia_wo_suggestion", list_info, null, null, true, false);
                    JSONObject resultObj = newRequest.er.getResultJSON(EntityOperation.GET);
                    JSONArray suggestArray = (JSONArray) resultObj.get("zia_wo_suggestions");
                    // Only the first stored template suggestion is used. An empty array throws, and the
                    // catch below returns the empty result.
                    JSONObject jsonobj = suggestArray.getJSONObject(0);
                    templateID = Long.valueOf(jsonobj.getLong("template"));
                }
                // Runs the templateprediction convenience operation on the ticket's subject and
                // description.
                APIRequest newRequest = SDPAPIUtil.invokeConvenienceOperation("zia_action", null, null, EntityOperation.ADD, entity, null, "templateprediction", null, false, false, false, false, null, Boolean.FALSE);
                entity = (SDPAIEntity) newRequest.result.getResultJSON(EntityOperation.ADD).getJSONObject("ziaaction");
                // A returned template is recorded as the ticket's suggestion before the checks
                // below decide whether it is shown.
                if (entity.getTemplate() != null) {
                    ZIAWOSuggestion suggestion = (ZIAWOSuggestion) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_wo_suggestion"));
                    suggestion.setTemplate(entity.getTemplate());
                    suggestion.setWorkorder(entity.getWorkOrder());
                    ZIAAPIUtil.recordZiaSuggestion(suggestion);
                    ZiaSuggestedTemplate = entity.getTemplate();
                    logger.log(Level.INFO, "template prediction completed::" + ZiaSuggestedTemplate);
                }
                Hashtable temptable = WOTemplateUtil.getInstance().getTemplatesHash(null, false);
                // The suggestion is offered only when it is a known template, differs from the
                // current one, the ticket still has the default template, and no template has been
                // recommended yet.
                if (ZiaSuggestedTemplate != null && temptable.containsKey(ZiaSuggestedTemplate) && oldTempId.compareTo(defaultTemplate) == 0 && oldTempId.compareTo(ZiaSuggestedTemplate) != 0 && recommendedTemplateId == null) {
                    Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
                    if (isSetRemindLater) {
                        // If the new prediction equals the deferred one the reminder stays;
                        // otherwise the deferral is cleared and the new template is treated as
                        // fresh.
                        if (ZiaSuggestedTemplate.equals(templateID)) {
                            ziaRecommendationObj.put("isSetRemindLater", true);
                        } else {
                            isSetRemindLater = false;
                            AIUtil.removeRemindLaterCache(woID, loggedInUserID);
                        }
                    }
                    if (!isSetRemindLater) {
                        boolean canRecommendTemplate = false;
                        Long requesterID = woDO.getRow("WorkOrder").getLong("REQUESTERID");
                        // The rights checked are the requester's. A requester viewing their own
                        // ticket gets false, a technician requester needs the two request roles,
                        // and any other requester needs allowedToModifyRequest to return 1.
                        if (loggedInUserID.equals(requesterID)){
                            canRecommendTemplate = false;
                        } else if (MDHUsers.getInstance().isPortalTechnician(requesterID)){
                            String[] rolesToHave = new String[]{"CreateRequests", "ModifyRequests"};
                            canRecommendTemplate = HdServiceDeskUtil.getInstance().isUserContainsRole(rolesToHave, requesterID, true);
                        } else {
                            canRecommendTemplate = HdServiceDeskUtil.getInstance().allowedToModifyRequest(woID, "Requester", woDO, false).equals(1L);
                        }
                        ziaRecommendationObj.put("canRecommendTemplate", canRecommendTemplate);
                    }
                    ziaRecommendationObj.put("AISuggestedTemplate", ZiaSuggestedTemplate);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ziaRecommendationObj;
    }

    public static void handleZiaCategoryPrediction(WorkOrder woBean){
        try {
            // Prediction is skipped for native mobile requests, when the thread marks it
            // restricted, when category prediction is off, or when the bean already carries
            // zia_properties, which prevents running twice on one save.
            if (!MDHThreadLocal.isRequestFromSDPMobileNative() && MDHThreadLocal.getAdditionalInfo("isCategoryPredictionRestricted") == null && isZiaSuggestionEnabled("categoryprediction") && !woBean.has("zia_properties")){
                SDPAIEntity entity = (SDPAIEntity) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_action"));
                entity.setSubject(woBean.getSubject());
                entity.setContent(woBean.getDescription());
                APIRequest newRequest = SDPAPIUtil.invokeConvenienceOperation("zia_action", null, null, EntityOperation.ADD, entity, null, "categoryprediction", null, false, false, false, false, null, Boolean.FALSE);
                APIResult result = newRequest.result;
                entity = (SDPAIEntity) result.getResultJSON(EntityOperation.ADD).getJSONObject("ziaaction");
                if (entity.getCategory() != null){
                    Long categoryID = entity.getCategory();
                    JSONObject ziaPropObj = new JSONObject();
                    JSONObject predictionObj = new JSONObject();
                    JSONObject catObj = new JSONObject();
                    catObj.put("id", categoryID);
                    catObj.put("name", WorkOrderUtil.getInstance().categoryDefinition().get(categoryID));
                    predictionObj.put("category", catObj);
                    ziaPropObj.put("prediction", predictionObj);
                    // A category is set only when the ticket has none. The ziaAppliedList entry
                    // records that Zia filled it, and recordZiaSuggestion later uses it for the
                    // AI_CATEGORYID history diff.
                    if (woBean.getCategoryID() == null){
                        woBean.setCategoryID(categoryID);
                        JSONArray ziaAppliedList = new JSONArray();
                        ziaAppliedList.put(new JSONObject().put("category", categoryID));
                        ziaPropObj.put("ziaAppliedList", ziaAppliedList);
                    }
                    // The prediction is attached even when the ticket already had a category, so
                    // the suggestion can still be recorded.
                    woBean.put("zia_properties", ziaPropObj);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the training algorithm. Create uses FASTTEXT on 64-bit builds unless the OS name
     * contains windows server 2012, and WVCS otherwise. Update uses the stored category_algorithm
     * or template_algorithm property.
     */
    public static String getAlgorithm(String operation, String action) throws Exception {
        if (operation.equalsIgnoreCase("create")){
            String algorithm = "WVCS";
            if (SDDataManager.getInstance().getBuildArchitecture().equals("64") && !System.getProperty("os.name").toLowerCase().contains("windows server 2012")) {
                algorithm = "FASTTEXT";
            }
            return algorithm;
        }
        if (action.equalsIgnoreCase("categoryprediction")){
            return (String) AIUtil.getAIProperty("category_algorithm");
        }
        return (String) AIUtil.getAIProperty("template_algorithm");
    }

    /**
     * Checks that a client's template action still refers to the template Zia predicted for the
     * ticket, then defers to the suggestion scope. With no stored template prediction the answer
     * is false.
     */
    public static boolean canPerformZiaSuggestion(JSONObject inputObject) throws Exception {
        Long woID = inputObject.getLong("woID");
        String action = inputObject.getString("action");
        boolean internalCall = false;
        Criteria cri = new Criteria(Column.getColumn("AI_WOSuggestion", "WORKORDERID"), woID, 0);
        cri = cri.and(new Criteria(Column.getColumn("AI_WOSuggestion", "TEMPLATEID"), null, 1));
        // The stored suggestion row supplies the predicted template id, read through DBUtilities.
        Long templateID = (Long) DBUtilities.getInstance().getResultObject("AI_WOSuggestion", cri, "TEMPLATEID");
        if (templateID != null) {
            // A rejection must name the predicted template; a different id means the client is
            // acting on a stale suggestion.
            if (inputObject.has("rejectedTempID")) {
                Long rejectedTemplate = inputObject.getLong("rejectedTempID");
                if (!templateID.equals(rejectedTemplate)) {
                    logger.log(Level.INFO, "The rejected template (" + rejectedTemplate + ")is different from the Zia predicted template (" + templateID + ")");
                    return false;
                }
            } else if (inputObject.has("ziaSuggestedTemplateId")) {
                Long ziaSuggestedTemplate = inputObject.getLong("ziaSuggestedTemplateId");
                if (!templateID.equals(ziaSuggestedTemplate)) {
                    logger.log(Level.INFO, "The request's template (" + ziaSuggestedTemplate + ") is different from the Zia predicted template ID (" + templateID + ")");
                    return false;
                }
                internalCall = true;
            }
            SDPAIEntity entity = (SDPAIEntity) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_action"));
            entity.setActionName(action);
            entity.setWorkOrder(woID);
            JSONObject ziaObj = ZIAAPIUtil.getZiaSuggestionScope(entity, internalCall).getZiaScope();
            return ziaObj.getBoolean("canDoSuggestion");
        }
        logger.log(Level.INFO, "Zia has no template prediction for the request: " + woID);
        return false;
    }
}
