package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.RequestTemplateQueryUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIUtil {


    private static Logger logger = Logger.getLogger(AIUtil.class.getName());


    /**
     * True as soon as any CATEGORYID field has a position above zero and no default value. Every
     * field is still scanned so each one gets logged, and later fields never reset the flag.
     */
    public static boolean canDoCategoryPrediction(Long templateId) throws Exception {
        boolean canDoCategoryPrediction = false;
        String userType = ServiceDeskUtil.getInstance().getUserType();
        ArrayList templateArray = ServiceTemplateUtil.getInstance().getTemplateFieldDetails(templateId, userType);
        Iterator<FieldDetail> fdIter = templateArray.iterator();
        while (fdIter.hasNext()) {
            FieldDetail fd = fdIter.next();
            logger.log(Level.FINE, "field name::" + fd.getName() + "::default::" + fd.getDefaultValue() + "::enabled::" + fd.getEnabled() + "::view::" + fd.getViewable() + "::pos::" + fd.getPosition());
            if (fd.getName().equals("CATEGORYID") && fd.getPosition() > 0 && fd.getDefaultValue() == null) {
                canDoCategoryPrediction = true;
            }
        }
        logger.log(Level.INFO, "canDoCategoryPrediction:::" + canDoCategoryPrediction);
        return canDoCategoryPrediction;
    }

    /**
     * Returns true only when the template is visible to the current user under the user template
     * criteria. A catalog template also needs the ServiceCatalog module to be enabled. If no row
     * matches, the user has no scope and the result is false.
     */
    public static boolean getTemplateScope(Long templateId) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
        Criteria tempCri = RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(userId);
        tempCri = tempCri.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0));
        Row tempRow = allTemplDO.getRow("RequestTemplate_List", tempCri);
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
     * The applied, discard and ZIA-applied lists must not be null, because length() is called on
     * each of them. When prediction is null, actionVsID stays empty, so no applied entry can match
     * and discard history gets a null value.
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

        if (prediction != null) {
            // Each prediction key is an action name mapped to an object with an "id". Only
            // "template" and "category" fill columns of the suggestion row, but every id is kept
            // in actionVsID for the steps below.
            Iterator ziaItr = prediction.keySet().iterator();
            DataObject suggestionDO = ResourcesUtil.getInstance().constructDataObject();
            Row suggestionRow = new Row("AI_WOSuggestion");
            suggestionRow.set("WORKORDERID", workorderId);
            while (ziaItr.hasNext()) {
                String action = (String) ziaItr.next();
                JSONObject propsObject = prediction.getJSONObject(action);
                Long id = propsObject.getLong("id");
                actionVsID.put(action, id);
                if (action.equals("template")) {
                    suggestionRow.set("TEMPLATEID", id);
                }if (action.equals("category")) {
                    suggestionRow.set("CATEGORYID", id);
                }
            }
            suggestionDO.addRow(suggestionRow);
            ResourcesUtil.getInstance().add(suggestionDO);
        }
        if (appliedlist.length() > 0) {
            for (int i = 0; i < appliedlist.length(); i++) {
                String action = (String) appliedlist.get(i);
                Long actionID = actionVsID.get(action);
                boolean isActionApplied = false;
                // An applied action is recorded only when the request's current value still equals
                // the predicted id. For example, a predicted category of 7 counts only if
                // categoryId is 7.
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
                Long userId = HdServiceDeskUtil.getInstance().getUserId();
                DataObject discardDO = ResourcesUtil.getInstance().constructDataObject();
                Row discardRow = new Row("AI_WODiscardDetails");
                discardRow.set("WORKORDERID", workorderId);
                discardRow.set("ACTION", action);
                // The requester check runs first, so a user who is both requester and technician
                // is flagged only as a user discard.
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
     * The cache maps a workorder id to the ids of the users who discarded its template. There is
     * no duplicate check, so the same user can be listed more than once. The whole map is written
     * back under ZIA_DISCARD_MAP on each call.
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
     * Read-only lookup. Returns false when the cache entry is missing or empty.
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
     * Same layout as the discard cache, stored under ZIA_REMAIN_LATER_MAP. Repeated calls for one
     * user add repeated entries.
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

    public static void removeRemindLaterCache(Long workorderID, Long userID) throws Exception {
        logger.log(Level.INFO,"inside removeRemindLaterCache");
        HashMap<Long, ArrayList> remainLaterMap = (HashMap) CacheUtil.getFromCache("ZIA_REMAIN_LATER_MAP");
        if (remainLaterMap != null && !remainLaterMap.isEmpty()) {
            if (remainLaterMap.containsKey(workorderID)) {
                ArrayList userArray = remainLaterMap.get(workorderID);
                if (userArray.contains(userID)) {
                    // userID is a Long, so this resolves to remove(Object), not remove(int). Only
                    // one occurrence is removed, so a user added twice still counts as set.
                    userArray.remove(userID);
                }
                // An emptied list stays in the map under its workorder key.
                remainLaterMap.put(workorderID, userArray);
            }
            logger.log(Level.FINE, "remind later cache detail::" + remainLaterMap);
            CacheUtil.addToCache("ZIA_REMAIN_LATER_MAP", remainLaterMap, null);
        }
    }

    /**
     * The diff row is attached to whichever WorkOrderHistory row getRow returns for the workorder.
     * At least one history row must exist.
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

    public static Boolean isZiaApprovalEnabled() throws Exception {

        Boolean isActionEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("general", "approvalprediction");
        return isActionEnabled;
    }

    /**
     * The file name is built from the action and the portal. For example, "reopenprediction" on
     * non-default portal 5 reads customized-reopen-5.csv, and any other action reads the
     * emailapproval file. A missing file yields an empty object, which processDataFromWizard
     * treats as having no earlier data.
     */
    public static JSONObject getWizardContent(String action) throws Exception {
        Long currentPortal = MDHThreadLocal.getHelpdesk();
        String subFileName = "emailapproval";
        if(action.equalsIgnoreCase("reopenprediction")){
            subFileName = "reopen";
        }
        String fileName = "customized-" + subFileName + ".csv";
        if (!MDHSettings.getInstance().isDefaultHelpdesk(currentPortal)) {
            fileName = "customized-" + subFileName + "-" + currentPortal + ".csv";
        }

        JSONObject dataSet = new JSONObject();
        String filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator + "dataset" + File.separator + fileName;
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
                    // Each line is "value;key". The key is trimmed but the value is not, so only
                    // an exact "1" counts as positive. A line without ';' throws, the catch skips
                    // the puts below, and the result stays empty.
                    String key = line.split(";")[1].trim();
                    String value = line.split(";")[0];
                    if (value.equals("1")) {
                        // A repeated key overwrites its entry in the object but is appended to the
                        // array again.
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
     * For example, old {a,b} and new {b,c} give added [c], deleted [a] and datamodified "true".
     * With no change, the "datamodified" key is absent rather than "false". The values in oldJSON
     * are replaced with appType in place.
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
            // Only keys that are already present are overwritten here, so the key set being
            // iterated stays the same.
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
     * newData must carry "action", "positive" and "negative". The action chooses which file is
     * compared, through getWizardContent.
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

        // With no earlier file, every new key counts as added and nothing counts as deleted.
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
            // "1;" and "0;" follow the "value;key" line format of the file, marking positive and
            // negative entries.
            positiveDiffData = getDiffData(positiveOldJSON, positiveNewJSON, "1;");
            negativeDiffData = getDiffData(negativeOldJSON, negativeNewJSON, "0;");
        }
        TrainingParameter trParams = new TrainingParameter();
        trParams.setNegativeJSON(negativeDiffData).setPositiveJSON(positiveDiffData)
                .setActionName(action);
        return traincustomizedData(trParams, true);
    }

    public static DataObject getTechVerifiedDataForAccuracy(Long portalId, String action) throws Exception {
        // Index 0 is the start and index 1 is the end of the accuracy window.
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
        // The full table is read before the delete below, so the in-memory filter works on the
        // rows fetched here.
        DataObject dobj = ResourcesUtil.getInstance().get(tableName, (Criteria) null);
        // delete old predictions from the prediction table
        Criteria delcri = new Criteria(Column.getColumn(tableName, columnName1), fromTime, 6);
        logger.log(Level.FINE, "delcri::" + delcri);
        ResourcesUtil.getInstance().delete(delcri);

        Criteria cri = new Criteria(Column.getColumn(tableName, columnName1), fromTime, 5);
        cri = cri.and(new Criteria(Column.getColumn(tableName, columnName1), toTime, 6));
        cri = cri.and(new Criteria(Column.getColumn(tableName, columnName2), "Unable to predict", 1));
        DataObject returnObj = dobj.getDataObject(tableName, cri);
        return returnObj;
    }

    public static DataObject getTechVerifiedDataForUpdate(Long portalId, String action) throws Exception {
        // Without an AIUpdateSchedule task row, the window starts at 0, so every row verified up
        // to now is returned.
        Long fromTime = 0L;
        Long toTime = System.currentTimeMillis();

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Task_Input"));
        sql.addSelectColumn(Column.getColumn("Task_Input", "*"));

        String[] base = {"SCHEDULE_ID"};
        Join j0 = new Join("Task_Input", "Schedule", base, base, 2);
        sql.addJoin(j0);
        Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "AIUpdateSchedule", 0);

        sql.setCriteria(c);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);

        if (dObject.containsTable("Task_Input")) {

            // A single row is taken even if the join matches several. EXECUTION_START_TIME must be
            // set here.
            Row row = dObject.getRow("Task_Input");

            Timestamp startTimeStamp = (Timestamp) row.get("EXECUTION_START_TIME");
            Long schStartTime = startTimeStamp.getTime();

            // The window opens at the start time of the schedule's execution and closes at the
            // current time.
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
}
