package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {

    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());

    private static WorkOrderUtil woUtil = null;
    private HdServiceDeskUtil hdSdUtil = null;

    public Map getTemplateSiteGroupTech(Long templateId) throws Exception{
        // Keys are present only when a template row exists; otherwise the map is empty. Values may
        // still be null when the row's columns are unset.
        Map<String, Long> templateSGMap = new HashMap<String, Long>();
        SelectQuery rtSQL = new SelectQueryImpl(Table.getTable("RequestTemplate_Fields"));
        rtSQL.addSelectColumn(Column.getColumn("RequestTemplate_Fields","TEMPLATEID"));
        rtSQL.addSelectColumn(Column.getColumn("RequestTemplate_Fields","SITEID"));
        rtSQL.addSelectColumn(Column.getColumn("RequestTemplate_Fields","GROUPID"));
        rtSQL.addSelectColumn(Column.getColumn("RequestTemplate_Fields","TECHNICIANID"));
        rtSQL.setCriteria(new Criteria(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"), templateId, 0));
        DataObject rtDO = DataAccessUtil.getInstance().get(rtSQL);
        if(rtDO.containsTable("RequestTemplate_Fields")){
            Row rtfRow = rtDO.getRow("RequestTemplate_Fields");
            templateSGMap.put("site", (Long) rtfRow.get("SITEID"));
            templateSGMap.put("group", (Long) rtfRow.get("GROUPID"));
            templateSGMap.put("technician", (Long) rtfRow.get("TECHNICIANID"));
        }
        return templateSGMap;
    }

    private JSONObject getResourceQuestions(Long resid, DataObject personalityDO, Hashtable selectedResources, boolean isScheduleRequest) throws Exception{
        DataObject qDO = ServiceCatalogUtil.getInstance().getResourceQuestionsDO(resid);
        Iterator qiter = qDO.getRows("Resource_Question");
        JSONObject resourceQuestionJSON = new JSONObject();
        // With no questions, the loop below never runs and an empty object is returned.
        if(!qiter.hasNext()){
            logger.log(Level.INFO,"Questions is Empty for Resource");
        }
        boolean requestCostEnabled;
        // Cost shows only when the request has a service cost and the user may view cost. Schedule
        // requests check the template's cost details, and check the permission without a request
        // id.
        if(!isScheduleRequest){
            requestCostEnabled= ( personalityDO.getFirstValue("WorkOrder", "SERVICE_COST") !=null && ServiceTemplateUtil.getInstance().isUserAllowedToViewCost((Long) personalityDO.getFirstValue("WorkOrder","WORKORDERID")));
        }else{
            requestCostEnabled= (!(ServiceTemplateUtil.getInstance().getTemplateCostDetails((Long) personalityDO.getFirstValue("SWorkOrder","TEMPLATEID")).isEmpty()) && ServiceTemplateUtil.getInstance().isUserAllowedToViewCost(null));
        }
        while(qiter.hasNext()){
            Row quesRow = (Row)qiter.next();
            Long qid = (Long)quesRow.get("QUESTIONID");
            JSONObject questionDetails = ServiceCatalogUtil.getInstance().getQuestionDetails(qid);
            String answerType = questionDetails.get("answerType").toString();
            String referenceBy = questionDetails.get("referenceBy").toString();
            boolean isCostEnabled = requestCostEnabled && questionDetails.getBoolean("isCostEnabled");
            String questionKey = WOTemplateUtil.getInstance().getResourceQuestionKey(answerType, qid);
            // The value held for this resource in selectedResources is what filters the MAPPINGID
            // column of the answer rows.
            JSONArray selectedOptions = getSelectedOptionsForResourceQuestion(personalityDO, selectedResources.get(resid), qid, isScheduleRequest);
            if("text".equals(answerType)){
                String selValue = null;
                if(selectedOptions.length() != 0){
                    selValue = selectedOptions.getJSONObject(0).get("name").toString();
                }
                // An empty text answer is reported as JSON null, the same as a missing one.
                JSONObject answer = new JSONObject().put("value", selValue != null && !"".equals(selValue) ? selValue : JSONObject.NULL);
                resourceQuestionJSON.put(questionKey, answer);
            } else { //drop_down, radio_button, checkbox
                JSONArray answers = new JSONArray();
                JSONArray options = (JSONArray)questionDetails.get("options");
                boolean multiValued = "checkbox".equals(answerType);
                for(int i=0;i<selectedOptions.length();i++) {
                    JSONObject selOption = selectedOptions.getJSONObject(i);
                    String selValue = selOption.get("name").toString();
                    // A stored single-valued answer of "null", empty or "0" counts as no choice
                    // when answers are stored by name. A JSON null is queued, so the question's
                    // value ends up null.
                    if("0".equals(referenceBy) && !multiValued && ("null".equals(selValue) || "".equals(selValue) || "0".equals(selValue))){
                        answers.put(JSONObject.NULL);
                    } else {
                        // Cost handling: with cost hidden, the cost is dropped. For regular
                        // requests, the stored ANSWERCOST is formatted here. Schedule requests
                        // carry no stored cost, so theirs is taken from the matched option below.
                        if(!isCostEnabled) {
                            selOption.remove("cost");
                        } else if(!isScheduleRequest){
                            Double cost = selOption.getDouble("cost");
                            selOption.put("cost" , CommonUtil.getDoubleAsStringBasedOnGlobalConfig(cost));
                        }
                        // A referenceBy of "0" means the stored answer is an option name;
                        // otherwise it is an option id.
                        String compareKey = "0".equals(referenceBy) ? "name": "id";
                        JSONObject matchedOption = findJSONObject(options, compareKey, selValue);
                        if(matchedOption != null) {
                            selOption.put("id", matchedOption.get("id"));
                            selOption.put("name", matchedOption.get("name"));
                            if(isCostEnabled && isScheduleRequest)
                            selOption.put("cost" , CommonUtil.getDoubleAsStringBasedOnGlobalConfig(matchedOption.getDouble("cost")));
                        }
                        // Answers stored by name are kept even when no option matches. Answers
                        // stored by id are kept only when their option still exists.
                        if("0".equals(referenceBy) || (!"0".equals(referenceBy) && matchedOption !=null)) { // matchedOption will be null for deleted choice in the form
                            answers.put(selOption);
                        }
                    }
                }
                if(multiValued) { //checkbox
                    resourceQuestionJSON.put(questionKey, answers);
                } else {
                    // Single-valued questions take the first collected answer, or null when none
                    // was collected. Any further answers are ignored.
                    resourceQuestionJSON.put(questionKey, answers.length() == 0? JSONObject.NULL : answers.get(0));
                }
            }
        }
        return resourceQuestionJSON;
    }

    private JSONObject findJSONObject(JSONArray data, String key, Object value) throws  Exception{
        for(int i=0; i<data.length(); i++){
            JSONObject obj = data.getJSONObject(i);
            Object compareValue = obj.get(key);
            if(value.equals(compareValue)){
                return obj;
            }
        }
        // Null means no element's key value equals the given value under equals().
        return null;
    }

    /**
     * Regular requests read ResourcesQAMapping and carry ANSWERCOST. Schedule requests read
     * SResourcesQAMapping and carry only the answer name. A missing table yields an empty array.
     */
    private JSONArray getSelectedOptionsForResourceQuestion( DataObject personalityDO, Object resourceID, Long questionID, boolean isScheduleRequest) throws Exception{
        JSONArray selectedOptions = new JSONArray();
        if(!isScheduleRequest){
            if(personalityDO.containsTable("ResourcesQAMapping")){
                Criteria mappingCr = new Criteria(Column.getColumn("ResourcesQAMapping", "MAPPINGID"),resourceID,0);
                mappingCr = mappingCr.and(new Criteria(Column.getColumn("ResourcesQAMapping", "QUESTIONID"),questionID,0));
                Iterator qIt = personalityDO.getRows("ResourcesQAMapping", mappingCr);
                while(qIt.hasNext()){
                    Row qR = (Row)qIt.next();
                    JSONObject selectedOption = new JSONObject();
                    selectedOption.put("name" , qR.get("ANSWER"));
                    selectedOption.put("cost", (Double)qR.get("ANSWERCOST"));
                    selectedOptions.put(selectedOption);
                }
            }
        }else{
            if(personalityDO.containsTable("SResourcesQAMapping")){
                Criteria mappingCr = new Criteria(Column.getColumn("SResourcesQAMapping", "MAPPINGID"),resourceID,0);
                mappingCr = mappingCr.and(new Criteria(Column.getColumn("SResourcesQAMapping", "QUESTIONID"),questionID,0));
                Iterator qIt = personalityDO.getRows("SResourcesQAMapping",mappingCr);
                while(qIt.hasNext()){
                    Row qR = (Row)qIt.next();
                    JSONObject selectedOption = new JSONObject();
                    selectedOption.put("name" , qR.get("ANSWER"));
                    selectedOptions.put(selectedOption);
                }
            }
        }
        return selectedOptions;
    }

    public HashMap<String,JSONArray> getRecipientDetails(Long woID) throws Exception{
        DataObject recipientDo = woUtil.getRecipientDetailsDO(woID);
        return getRecipientDetails(recipientDo);
    }



    /**
     * Only TO and CC recipients are collected; BCC and rows with a null type are skipped. Both
     * keys are always present, even when their arrays are empty.
     */
    public HashMap<String,JSONArray> getRecipientDetails(DataObject recipientDo) throws Exception{
        HashMap<String,JSONArray> recipientMap = new HashMap<String,JSONArray>();
        JSONArray ccAddress = new JSONArray();
        JSONArray toAddress = new JSONArray();
        if (recipientDo.containsTable("WorkOrder_Recipients")) {
            Iterator recipIterator = recipientDo.getRows("WorkOrder_Recipients");
            while (recipIterator.hasNext()) {
                Row recipientRow = (Row) recipIterator.next();
                String recipientType = (String) recipientRow.get("TO_CC_BCC");
                String recipientmailID = (String) recipientRow.get("RECIPIENT_EMAIL");
                if (recipientType != null && recipientType.equals("TO")) {
                    toAddress.put(recipientmailID);
                } else if (recipientType != null && recipientType.equals("CC")) {
                    ccAddress.put(recipientmailID);
                }
            }
        }
        recipientMap.put("CCADDRESS", ccAddress);
        recipientMap.put("TOADDRESS", toAddress);
        return recipientMap;
    }

    /**
     * Rewrites alias-qualified column references in the criteria string to real table names and
     * keeps the original case sensitivity. Returns null when the query has no criteria.
     */
    public Criteria reConstructCriteriaForList(SelectQuery sql) {
        Criteria crit = sql.getCriteria();
        HashMap<String, String> tableAliasMap = getTableNameAliasMap(sql);
        if (crit != null) {
            String criteriaString = crit.toString();
            for (String alias : tableAliasMap.keySet()) {
                criteriaString = criteriaString.replaceAll(alias + ".", tableAliasMap.get(alias) + ".");
            }
            return new Criteria(criteriaString, crit.isCaseSensitive());
        }
        return null;
    }

    /**
     * Tables without an alias are left out. If two tables share an alias, the later one wins.
     */
    public HashMap<String, String> getTableNameAliasMap(SelectQuery sql) {
        HashMap<String, String> tableAliasMap = new HashMap<>();
        List<Table> tables = sql.getTableList();
        for (int i = 0; i < tables.size(); i++) {
            String tableName = tables.get(i).getTableName();
            String tableAlias = tables.get(i).getTableAlias();
            if (tableAlias != null && tableName != null) {
                tableAliasMap.put(tableAlias, tableName);
            }
        }
        return tableAliasMap;
    }

    /**
     * Returns null when there is no deletion history row or when any exception occurs. Callers
     * cannot tell these cases apart.
     */
    public HashMap<String, Long> getRequestTrashDetailsMap(Long woId){
        try {
            DataObject delObject = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY", new Criteria(Column.getColumn("WORKORDERDELETEHISTORY","WORKORDERID"),  String.valueOf(woId), 0));
            if (delObject == null) {
                return null;
            } else {
                Row row = delObject.getRow("WORKORDERDELETEHISTORY");
                if (row == null) {
                    return null;
                }
                HashMap<String, Long> deletionDetails = new HashMap<>();
                Long deletedDate = (Long) row.get("DELETEDDATE");
                // DELETEDBY goes through a string before Long.valueOf. A null value becomes
                // "null", makes the parse throw, and the method returns null.
                String deletedBy = String.valueOf(row.get("DELETEDBY"));
                deletionDetails.put("deleted_on", deletedDate);
                deletionDetails.put("deleted_by", Long.valueOf(deletedBy));
                return deletionDetails;

            }
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception while fetching trashed requests details");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Despite the name, this persists the history. The row is added first, and the description
     * diff is then keyed by that row's HISTORYID.
     */
    public void getHistoryForDeleteWorkLog(JSONObject worklogJson,Long userId) throws Exception {
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        JSONObject historyJSON = new JSONObject();
        historyJSON.put("message","REQ_WORKTIMER_STOPPED");
        JSONObject dataJSON = new JSONObject();
        dataJSON.put("USER",hdSdUtil.getUserName(userId));
        // FROM is the worklog's start time and TO is the current time, so the entry spans the
        // timer run.
        dataJSON.put("FROM",worklogJson.getJSONObject("start_time").getLong("value"));
        dataJSON.put("TO",System.currentTimeMillis());
        historyJSON.put("data",dataJSON);
        Long woID = worklogJson.getJSONObject("request").getLong("id");
        Row historyRow = createWOHistoryRow(woID,userId,"TECHNICIANMARKING", System.currentTimeMillis(), historyJSON.toString());
        historyDO.addRow(historyRow);
        ResourcesUtil.getInstance().add(historyDO);
        WorkOrderUtil.getInstance().addWOHistoryDiff((Long)historyRow.get("HISTORYID"),"DESCRIPTION", historyJSON.toString());
    }

    /**
     * Unlike the delete variant, this only builds the history DataObject; nothing is persisted
     * here.
     */
    public DataObject getHistoryForAddWorkLog(DataObject worklogDO,Long userId) throws Exception{
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        JSONObject historyJSON = new JSONObject();
        historyJSON.put("message","REQ_WORKTIMER_STARTED");
        String comment = (String)worklogDO.getFirstValue("TECHNICIANMARKING","COMMENT");
        historyJSON.put("content",comment);
        Long woID = (Long)worklogDO.getFirstValue("TECHNICIANMARKING","WORKORDERID");
        Row historyRow = createWOHistoryRow(woID,userId,"TECHNICIANMARKING", System.currentTimeMillis(), historyJSON.toString());
        historyDO.addRow(historyRow);
        return historyDO;
    }

    /**
     * Values are compared as strings, so null and "null" count as equal, as do 5L and "5". A table
     * present in only one DO counts as changed; a table absent from both counts as unchanged.
     */
    protected Boolean compareValuesInDO(DataObject oldDO, DataObject newDO, String tableName, String columnName) throws Exception{
        Boolean isValueChanged = false;
        if(oldDO.containsTable(tableName) && newDO.containsTable(tableName)){
            Object oldValue = oldDO.getFirstValue(tableName, columnName);
            Object newValue = newDO.getFirstValue(tableName, columnName);
            isValueChanged = !String.valueOf(oldValue).equals(String.valueOf(newValue));
        }else if(oldDO.containsTable(tableName) || newDO.containsTable(tableName)){
            isValueChanged = true;
        }
        return isValueChanged;
    }

    /**
     * Only for Closed requests, CLOSEACCEPTED is normalized to YES or NO. Null, "null", blank,
     * "false" and "no" (any case) become NO; anything else, such as "true", becomes YES.
     */
    protected void updateCloseAccepted(DataObject woDO) throws Exception{
        Long statusId = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
        if(hdSdUtil.getStatusID("Closed").equals(statusId)){
            String isRequesterAckResolution = String.valueOf(woDO.getFirstValue("WorkOrderStates", "CLOSEACCEPTED"));
            if(this.isNullOrEmpty(isRequesterAckResolution) || isRequesterAckResolution.equalsIgnoreCase("false") || isRequesterAckResolution.equalsIgnoreCase("NO")){
                woDO.set("WorkOrderStates", "CLOSEACCEPTED","NO");
            }else{
                woDO.set("WorkOrderStates", "CLOSEACCEPTED","YES");
            }
        }
    }

    private boolean isNullOrEmpty(String value){
        // "null" is matched because callers pass String.valueOf of a possibly null value.
        if(value == null || "null".equals(value) || "".equals(value.trim())){
            return true;
        }
        return false;
    }

    /**
     * Ensures each dynamic field table has a row keyed by WORKORDERID before values are set on it.
     * The service catalog and per-service tables are handled only for service requests.
     */
    protected void addUDFRowIfNotAvail(WorkOrder woBean, DataObject woDO) throws Exception {
        Object woID = woDO.getFirstValue("WorkOrder", "WORKORDERID");
        if (!woDO.containsTable(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"))) {
            addRowInDO(woDO, woID, MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
        }
        if (!woDO.containsTable(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"))) {
            addRowInDO(woDO, woID, MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
        }
        if (woBean.getIsServiceRequest()) {
            if (!woDO.containsTable(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"))) {
                addRowInDO(woDO, woID, MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
            }
            String serviceTableName = ServiceCatalogUtil.getInstance().getServiceTable(woBean.getServiceCategoryID());
            if(!woDO.containsTable(serviceTableName)) {
                addRowInDO(woDO, woID, serviceTableName);
            }
        }

    }

    private void addRowInDO(DataObject woDO, Object woID, String tableName) throws Exception {
        DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
        // A row is added only when the table's field definition contains ColumnAliases.
        if (udfDO.containsTable("ColumnAliases")) {
            Row newRow = new Row(tableName);
            newRow.set("WORKORDERID", woID);
            woDO.addRow(newRow);
        }
    }

    protected void setDescriptionValue(WorkOrder woBean) throws Exception{
        // A null description becomes empty, and so does the short description.
        if (woBean.getDescription() == null) {
            woBean.setDescription("");
            woBean.setShortDescription("");
        } else {
            String description = woBean.getDescription();
            description = StringUtil.getInstance().removeMSHtmlComment(description);
            description = ProblemAndChangeUtil.getInstance().getModifiedDescription(description);
            woBean.setDescription(description);
            // The short description is the cleaned description with HTML stripped, trimmed to 500
            // characters.
            String short_description = StringUtil.getInstance().getUnHTMLTrimmedString(description, 500);
            woBean.setValue("short_description", short_description);
        }
    }

    public void invokePreDBHandlingsInBean(EntityEvent event) throws Exception{
        logger.log(Level.INFO, "Inside invokePreDBHandlingsInBean method");
        WorkOrder woNewBean = (WorkOrder)event.new_beanobj;
        WorkOrder woOldBean = (WorkOrder)event.old_ro_beanobj;

        // Runs for both ADD and UPDATE, before the event-specific handling.
        setDescriptionValue(woNewBean);

        if(EventType.UPDATE.equals(event.getType())){
            WorkOrderTransientObject woTransObj = getWOTransientObjFromEntityEvent(event);
            // This first pass detects a template change. The second pass below runs after the
            // resets and null handling, so the transient object reflects the final bean.
            woTransObj.populateChangesFromBean(woOldBean, woNewBean);

            if(woTransObj.getIsTemplateChanged()){
                WorkOrderUpdateAPIUtil.getInstance().resetTemplateFieldsForUpdate(woOldBean,woNewBean);
            }
            WorkOrderUpdateAPIUtil.getInstance().handleDateTimeFieldsUpdateOnBean(woOldBean, woNewBean, woTransObj);
            WorkOrderUpdateAPIUtil.getInstance().handleNullValuesInBean(woNewBean, woOldBean);

            woTransObj.populateChangesFromBean(woOldBean, woNewBean);

            if(woNewBean.getAddToLinkedRequest() != null && woNewBean.getAddToLinkedRequest()){
                woTransObj.setAddResolutionToLinkedRequests(Boolean.TRUE);
            }
        }else if(EventType.ADD.equals(event.getType())){
            // New requests store 0 rather than null for unset completed, resolved and responded
            // times.
            if(woNewBean.getCompletedTime() == null){
                woNewBean.setCompletedTime(new Long(0));
            }
            if(woNewBean.getResolvedTime() == null){
                woNewBean.setResolvedTime(new Long(0));
            }
            if(woNewBean.getRespondedTime() == null){
                woNewBean.setRespondedTime(new Long(0));
            }
            logger.log(Level.INFO, "ZIA category prediction process");
            // Category prediction runs only on ADD, after the time defaults are set.
            AIUtil.handleZiaCategoryPrediction(woNewBean);
        }

        // Note comments are forwarded for both event types whenever the bean carries them.
        if(woNewBean.has("note_comments")) {
            getInstance().getWOTransientObjFromEntityEvent(event).setNoteComments(woNewBean.getNoteComments());
        }
    }

}
