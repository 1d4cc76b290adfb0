/*
 * Builds the history feed of one request as JSON. It queries that request's WorkOrderHistory rows,
 * sorted by OPERATIONTIME in the direction set by the request's list_info, and loads every
 * matching WorkOrderHistoryDiff row in one IN query. Each history row becomes a JSON entry with a
 * localized operation name, an icon CSS class, a description, formatted times and an array of
 * field diffs. Visibility checks in isTechnician, getHistoryDiff and createDiffObject drop entries
 * or fields the current user type may not see. The result is not returned: it is written back onto
 * the request wrapper as HistoryDetails and an updated list_info.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.util.ProjectHistoryUtils;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * This class is used to get 
 *          The history map of request
 *          Operation Name for the corresponding keys
 *          Class name of the corresponding history operations.
 *          Field name of the column Name.
 */

public class RequestHistoryUtils {

    /**
     * Shared by every instance; logs at INFO or FINE for recoverable lookups and at SEVERE for
     * workflow-history failures.
     */
    private static Logger logger = Logger.getLogger(RequestHistoryUtils.class.getName());
    /**
     * Lazily created singleton. getInstance fills it once and never replaces it afterwards, so a
     * class registered under REQUESTHISTORYUTIL is used for the life of the process.
     */
    private static RequestHistoryUtils requestUtil = null;
    /**
     * Set only inside getInstance. viewRequestHistory and getEntityHistoryMap use it through the
     * static field, so getInstance must have run before either of them touches messageUtil.
     */
    private static MessageUtil messageUtil = null;
    /**
     * Key inside the Added or Removed objects of ShareRequest history JSON. Its array holds
     * "technician" and/or "requester", meaning shared with all technicians or with all requesters,
     * rather than with named people.
     */
    public static final String USER_SCOPE = "user_scope";
    /**
     * Key of the old and new technician comments block in ShareRequest history JSON. It is also
     * passed to resolveColumnName to get the label of that diff entry.
     */
    public static final String TECH_COMMENTS = "technician_comments";
    /**
     * Key of the old and new requester comments block in ShareRequest history JSON. It is resolved
     * to a label in the same way as TECH_COMMENTS.
     */
    public static final String USER_COMMENTS = "user_comments";
    /**
     * Key of the explicit technician list in ShareRequest history. When user_scope also holds
     * "technician", the all-technicians label is merged into this list's entry.
     */
    public static final String TECHNICIAN = "technicians";
    /**
     * Key of the explicit requester list in ShareRequest history. When user_scope also holds
     * "requester", the all-requesters label is merged into this list's entry.
     */
    public static final String USER = "users";
    /**
     * Compared with the OPERATION_INVOKE value of SCRIPT and custom_function history JSON to tell
     * that a business rule started the run.
     */
    public static final String BUSINESS_RULE_WORKFLOW = "BUSINESS_RULE_WORKFLOW";
    public static final String CUSTOM_TRIGGER_WORKFLOW = "CUSTOM_TRIGGER_WORKFLOW";
    
    /**
     * Synchronized, so concurrent first calls create at most one instance. A class registered with
     * ServiceDeskUtil under REQUESTHISTORYUTIL takes priority, and the plain class is the
     * fallback. Any exception during the lookup also falls back, so the method never returns null.
     */
    public static synchronized RequestHistoryUtils getInstance() {
        try {
            if( requestUtil == null ) {
                // Called before the registry lookup and its result is discarded; only the call
                // itself matters here.
                ServiceDeskUtil.getInstance();
                requestUtil = (RequestHistoryUtils)ServiceDeskUtil.getUtilClassInstance("REQUESTHISTORYUTIL",null);
                if( requestUtil == null ){
                    requestUtil = new RequestHistoryUtils();
                }
                // MessageUtil is created together with the singleton, so the two static fields are
                // filled as a pair on the first call.
                messageUtil = new MessageUtil();
            }
        }
        catch (Exception e) {
            // The fallback resets both fields, so later calls find a usable instance and a
            // non-null messageUtil even when the registry lookup threw.
            requestUtil = new RequestHistoryUtils();
            messageUtil = new MessageUtil();
        }
        return requestUtil;
    }
    
    /**
     * Entry point for the history view. It always returns the view name "RequestHistory"; the data
     * itself travels on request attributes set further down. A missing or non-numeric requestid
     * parameter makes new Long throw NumberFormatException before any query runs.
     */
    public String viewRequestHistory(SDRequestWrapper request) throws Exception{        
        String requestId = request.getParameter("requestid");
        Boolean isPermitted = true;
        if(!isPermitted) {
            throw messageUtil.constructSDException("sdp.common.operation.autherror");
        }
        
        // Goes through getInstance, so protected methods such as getHistoryDiff dispatch to a
        // registered subclass, if one exists, instead of always using this class.
        HashMap historyMap = RequestHistoryUtils.getInstance().getRequestHistoryMap(new Long(requestId),request);
        // The map is non-null only on the JSON path with at least one history row, so the "not
        // found" case and the non-JSON case get no success message.
        if(historyMap != null){
            messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success", "sdp.api.operation.success"));
        }
        return "RequestHistory";
    }

    /**
     * Get the HashMap for request history
     * Calls getEntityHistoryMap() with the request history query.
     * @param requestId
     * @return
     * @throws Exception
     */
    private HashMap getRequestHistoryMap(Long requestId, SDRequestWrapper request) throws Exception {
        // The sort direction depends on list_info, so that attribute must already be on the
        // request.
        SelectQueryImpl sql = getRequestHistorySQL(requestId,request);
        Criteria crit = sql.getCriteria();        
        sql.setCriteria(crit);
        // Returns null when there are no history rows or when JSON output was not requested, and
        // an empty map otherwise.
        return getEntityHistoryMap(sql, request, "request");        
    }

    /**
     * Prefetches the diffs of every history row in a single query. The per-row loop then filters
     * this DataObject in memory instead of running one query per history entry.
     */
    private DataObject getHistoryDiffDO(DataObject historyDO) throws Exception {
        ArrayList historyids = new ArrayList();        
        // Collects HISTORYID from every fetched WorkOrderHistory row; the ids feed the IN criteria
        // below.
        for(Iterator itr=historyDO.get("WorkOrderHistory", "HISTORYID"); itr.hasNext();) {
            historyids.add(itr.next());
        }
        SelectQueryImpl historyDiffSQL = new SelectQueryImpl(new Table("WorkOrderHistoryDiff"));
        historyDiffSQL.addSelectColumn(Column.getColumn("WorkOrderHistoryDiff", "*"));
        // 8 : IN comparator
        historyDiffSQL.setCriteria(new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"),historyids.toArray(), 8));
        // The result holds only WorkOrderHistoryDiff rows; callers pick out one history entry's
        // diffs with a HISTORYID criteria.
        return DataAccessUtil.getInstance().get(historyDiffSQL);
    }
    
    /**
     * Form the SelectQueryImpl for WorkORder History.
     * @param requestId
     * @return
     * @throws JSONException 
     */
    private SelectQueryImpl getRequestHistorySQL(Long requestId, SDRequestWrapper request) throws JSONException {
       
       // Reads sort_order from the list_info JSON. A null list_info attribute throws
       // NullPointerException, and a missing sort_order key throws JSONException. Only the exact
       // value "A" gives ascending order; for example "D", or a lower-case "a", gives newest
       // first.
       boolean isAscending;
        if (((JSONObject)request.getAttribute("list_info")).get("sort_order").equals("A")) {
            isAscending = true;
        } else {
            isAscending = false;
        }
       
       SelectQueryImpl sql  = new SelectQueryImpl( new Table("WorkOrderHistory") );
       sql.addSelectColumn( Column.getColumn("WorkOrderHistory", "*") );
       // Sorting on OPERATIONTIME sets the order of the HistoryDetails array, because
       // iterateHistoryRowsForJson keeps the row order of the DataObject.
       sql.addSortColumn(new SortColumn(Column.getColumn("WorkOrderHistory", "OPERATIONTIME"), isAscending));
       // 0 : EQUAL comparator
       Criteria crit = new Criteria( Column.getColumn("WorkOrderHistory", "WORKORDERID"), requestId, 0 );
       sql.setCriteria(crit);
       return sql;
    }
    
    /**
     * The resource bundle is built once for the current user and passed down, so every label in
     * one response uses the same locale.
     */
    private HashMap getEntityHistoryMap(SelectQueryImpl sql, SDRequestWrapper req, String entity) throws Exception {
       SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()); 
       DataObject dob = DataAccessUtil.getInstance().get(sql);
        // An empty result has no WorkOrderHistory table at all. A "not found" message form is then
        // appended with type "success", and null is returned so the caller adds no second message.
        if(!dob.containsTable("WorkOrderHistory")){
            messageUtil.appendMessageForm(req,messageUtil.constructMSGForm("success", "sdp.api.history.notfoundmessage"));
            return null;
        }
        // JSON is built only when the getAsJson attribute is the exact string "true"; any other
        // value, or none, returns null without touching the request.
        String jsonfor =(String) req.getAttribute("getAsJson");
        if("true".equals(jsonfor)) {
            return iterateHistoryRowsForJson(sql, dob, req, bnd);
        }
        return null;    
    }
    
    /**
     * The returned map stays empty. The real output is the HistoryDetails and list_info attributes
     * set on the request. row_count counts entries that survived filtering, not rows fetched.
     */
    private HashMap iterateHistoryRowsForJson(SelectQueryImpl historyQuery,DataObject dob, SDRequestWrapper request, SDResourceBundle bnd) throws Exception {
        Long row_count = 0L;
        boolean his_sort = true;
        HashMap historyMap = new HashMap();
        JSONArray historyArray = new JSONArray();
        // Diffs are loaded before the loop because getHistoryDiff, and through it
        // createDiffObject, need them per row.
        DataObject historyDiffDO = getHistoryDiffDO(dob);
        Iterator itr = dob.getRows("WorkOrderHistory");   
        JSONObject listinfo = (JSONObject)request.getAttribute("list_info");
        // The form is seeded with the incoming list_info so that updateListInfo changes only the
        // paging values and keeps the rest.
        SDPBaseForm form = new SDPBaseForm();
        if(listinfo!=null){
            form.setListInfoJson(listinfo);
        }
    while(itr.hasNext())
    {         
        Row row = (Row)itr.next();
        // Selects from the prefetched DataObject only the diff rows of this history entry.
        Criteria crit = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), row.get("HISTORYID"), 0 );
        Iterator itr1 = historyDiffDO.getRows("WorkOrderHistoryDiff",crit);        
        // Must run before createHistoryObject. createDiffObject can rename the row's OPERATION
        // (for example NOTE diffs become NOTESCREATED, or a CREATE with an ATTACHMENT diff becomes
        // ATT_ADD), and the display name and icon are then computed from the new value.
        JSONArray diffArray = getHistoryDiff(itr1, row, bnd, request);
        
         // A null diff array occurs only for an UPDATE with no visible diffs, and such rows are
         // skipped entirely.
         if(diffArray!=null){
            JSONObject historyObject = createHistoryObject(row, diffArray, bnd);
            if(historyObject != null){
                    // The value returned by SDPAPIV2Util's validation is what gets stored, not the
                    // raw historyObject.
                    Object DetailsObject = SDPAPIV2Util.getInstance().validateJsonAttributeValue(historyObject);
                    historyArray.put(DetailsObject);
                    // Counted only after both filters, so hidden entries do not inflate the totals
                    // reported in list_info.
                    row_count++;      
            }         
         }
    }
        // Repeats the sort rule of getRequestHistorySQL so that list_info reports the same
        // direction used in the query.
        if( ((JSONObject)request.getAttribute("list_info")).get("sort_order").equals("A") ){
            his_sort = true;       
        } else{
            his_sort = false;
        }
        // Passes a start of 1 and the surviving count for both count arguments, so paging reflects
        // the visible entries. For example, 12 rows fetched with 3 hidden passes 9.
        form.updateListInfo(1L ,row_count, row_count, null, null, null, his_sort, null);
        if(form.getListInfoJson()!=null){
            request.setAttribute("list_info", (JSONObject)form.getListInfoJson());
        }
    // The whole array goes through the same validation as each entry before it is stored under
    // HistoryDetails.
    request.setAttribute("HistoryDetails", SDPAPIV2Util.getInstance().validateJsonAttributeValue(historyArray));
    return historyMap;
}
    
    /**
     * Returns null to hide a row. For TECHNICIANMARKING rows, the DESCRIPTION holds HTML-escaped
     * JSON, and only the work-timer started or stopped messages are shown, compared without regard
     * to case. All other rows then pass through the isTechnician visibility check.
     */
    public JSONObject createHistoryObject(Row row,JSONArray diffArray, SDResourceBundle bnd) throws Exception{
    if(row.get("OPERATION").toString().equals("TECHNICIANMARKING")){

        // &quot; is turned back into a real quote so the stored text parses as JSON. A missing
        // "message" key throws JSONException.
        JSONObject jsonObject = new JSONObject(row.get("DESCRIPTION").toString().replaceAll("&quot;","\""));
        // The empty branch only lets timer rows fall through to the normal path; every other
        // marking message returns null.
        if(jsonObject.get("message").toString().equalsIgnoreCase("REQ_WORKTIMER_STARTED") || jsonObject.get("message").toString().equalsIgnoreCase("REQ_WORKTIMER_STOPPED")){
        }else{
            return null;
        }
    }
    if(isTechnician(bnd, row)){
            
    JSONObject historyObject = new JSONObject();
    // The viewer's user id drives the date and time formats written to client_time below.
    Long userId = HdServiceDeskUtil.getInstance().getUserId();        
    String operationTime = row.get("OPERATIONTIME").toString();
    historyObject.put("id", row.get("HISTORYID"));
    historyObject.put("requests",(Long)row.get("WORKORDERID"));
    historyObject.put("by",row.get("OPERATIONOWNERID"));
    historyObject.put("operation",row.get("OPERATION")); 
    historyObject.put("className", getClassName(row));
    historyObject.put("operation_name",getOperationName(row));
    historyObject.put("diff",diffArray );
    String operation = (String)row.get("OPERATION");
    // Rows with a null DESCRIPTION show the literal text "null". Chat operations are the
    // exception: getHistoryDescription returns a bundle text for them without reading DESCRIPTION.
    if ( (row.get("DESCRIPTION")==null) && ( !operation.equals("CHAT_CREATE") && !operation.equals("CHAT_CONVERSATION") ) ) 
    {
        historyObject.put("description",  "null");
    }
    else{
        historyObject.put("description", getHistoryDescription(row,bnd));
    }     
    // OPERATIONTIME is re-parsed from its string form, so "time" holds epoch milliseconds as a
    // Long.
    historyObject.put("time", new Long(operationTime));
    // The date and time are formatted separately for the viewer, each falling back to "N/A".
    String date = ServiceDeskUtil.getDateAsString(userId, new Long(operationTime) , "N/A", Boolean.valueOf(true));
    String time =  ServiceDeskUtil.getTimeOnlyAsString(userId, new Long(operationTime), "N/A");
    JSONObject client_time_Object = new JSONObject();
    client_time_Object.put("date", date);
    client_time_Object.put("time", time);
    historyObject.put("client_time",client_time_Object);
    return historyObject;    
    }
    return null;
    }
    
    /**
     * Despite the name, decides whether the current user may see this history row. The first
     * matching branch decides; true means visible. Every branch requires a user type other than
     * "Technician", so technicians see all rows.
     */
    public boolean isTechnician(SDResourceBundle bnd, Row row) throws Exception{
        
    // The user type is read again on every call, so the result always follows the current
    // session's user.
    String sdUserType =ServiceDeskUtil.getInstance().getUserType();
    String operation  = (String) row.get("OPERATION");
    
    // These JSONObjects act as lookup sets through has(); the "1" values are never read. They are
    // rebuilt on every call, that is once per history row.
    JSONObject operations=new JSONObject();
    operations.put("EDITORCHANGED","1");
    operations.put("SLA","1");
    operations.put("SOLUTIONASSOCIATION","1");
    operations.put("SOLUTIONDISSOCIATION","1");
    operations.put("UPDATE_SOLUTIONASSOCIATION","1");
    operations.put("NOTESDELETED","1");
    operations.put("NOTESUPDATE","1");
    operations.put("NOTESCREATED","1");
    operations.put("NOTES_ATT_ADD","1");
    operations.put("NOTES_ATT_DELETE","1");
    operations.put("UPDATE_CONVTYPE","1");
    operations.put("UPDATE_NOTIFYTYPE","1");
    operations.put("ACTION","1");
    operations.put("ACTION RESULT","1");
    operations.put("APPLIED_BUSINESS_RULE","1");
    operations.put("custom_function","1");
    operations.put("FCR","1");
    operations.put("STOPTIMER","1");
    operations.put("STARTTIMER","1");
    operations.put("MERGEWITH","1");
    operations.put("LINKREQUEST","1");
    operations.put("LINKREQUESTTO","1");
    operations.put("LINKREQUESTFROM","1");
    operations.put("DELINKREQUESTTO","1");
    operations.put("DELINKREQUESTFROM","1");
    operations.put("DELINKREQUEST","1");
    operations.put("ADDREQUESTDEPENDENCY","1");
    operations.put("DELETEREQUESTDEPENDENCY","1");
    operations.put("UPDATE_requestworklog","1");
    operations.put("DELETE_requestworklog","1");
    operations.put("DELETE_checklist","1");
    operations.put("ADD_checklist","1");
    operations.put("UPDATE_checklist","1");
    operations.put("DELETE_checklist_item","1");
    operations.put("UPDATE_checklist_item","1");
    operations.put("ADD_requestworklog","1");
    operations.put("ADD_requestResponse","1");
    operations.put("FR_SLA","1");
    operations.put("ShareRequest","1");
    operations.put("SCRIPT","1");
    operations.put("life_cycle","1");
    operations.put("LIFE_CYCLE_FAILURE","1");
    operations.put("TAG_ADDED","1");
    operations.put("TAG_REMOVED","1");
    operations.put("OLA_VIOLATION","1");
    operations.put("SMS_NOTIFICATION_RESULT","1");
    operations.put("EMAIL_NOTIFICATION_RESULT","1");
    operations.put("NOTIFICATION_ACTION_RESULT","1");
    
    JSONObject ApprovalOperations=new JSONObject();
    ApprovalOperations.put("ADDREQAPPROVAL","1");
    ApprovalOperations.put("REQAPPROVAL","1");
    ApprovalOperations.put("REQAPPROVALERROR","1");
    ApprovalOperations.put("ApprovalReminder","1");
    ApprovalOperations.put("Approve","1");
    ApprovalOperations.put("Reject","1");
    ApprovalOperations.put("RESENDAPPROVAL","1");
    ApprovalOperations.put("DELETEAPPROVAL","1");
    
    // Clarification operations are checked for the Requester user type only, and only together
    // with the request-ownership and global-setting test below.
    ArrayList<String> approvalClarifOperations = new ArrayList<>();
    approvalClarifOperations.add("ADD_CLARIFICATION");
    approvalClarifOperations.add("UPDATE_CLARIFICATION");
    approvalClarifOperations.add("ADD_REPLY");
    approvalClarifOperations.add("UPDATE_REPLY");
    approvalClarifOperations.add("MARK_AS_RESOLVED");
    approvalClarifOperations.add("MARK_AS_PENDING");
    
    // These keys are localized labels, not operation codes, so an OPERATION value matches only if
    // it equals the label in the current user's language.
    JSONObject fields=new JSONObject();
    fields.put(bnd.getString("sdp.request.closurecode"),"1");
    fields.put(bnd.getString("sdp.request.closurecomments"),"1");
    fields.put(bnd.getString("request.fcr"),"1");
    fields.put(bnd.getString("sdp.inventory.workstation.scan.note"),"1");
    
    JSONObject taskOperations=new JSONObject();
    taskOperations.put("ADD_requesttask","1");
    taskOperations.put("DELETE_requesttask","1");
    
                // Non-technicians never see internal operations, the localized closure or FCR
                // labels, or any WORKFLOW_ entry. For example, a requester viewing an "SLA" row
                // gets false.
                if ( !sdUserType.equals("Technician") && ( operations.has(operation) || fields.has(operation) || operation.startsWith("WORKFLOW_"))){
                            return false;
                }else if ( ApprovalOperations.has(operation) && !sdUserType.equals("Technician") && !"true".equalsIgnoreCase(ServiceDeskUtil.getInstance().getShowApprovalTab())){
                            return false;
                }else if (approvalClarifOperations.contains(operation) && "Requester".equals(sdUserType) && 
                      !ServiceDeskUtil.getInstance().getUserIdFromAPIContext().equals(WorkOrderUtil.getInstance().getWorkOrderRequesterID(row.getLong("WORKORDERID")))
                      && !ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequestFeatures","ShowApprovalTab")){
                            return false;
                }else if(operation.equals("REQ_CONVER")|| operation.startsWith("ZIA_REOPEN")){
                    boolean isPublic = false;
                    // If the description is not numeric or the conversation no longer exists, the
                    // failure is logged and isPublic stays false, which hides the row from
                    // non-technicians.
                    try{
                        isPublic = ConversationUtil.getInstance().getConversationType(new Long(row.get("DESCRIPTION").toString()));
                    }catch(Exception e){
                        logger.log(Level.INFO, "Conversation ID not found. Reason may be Conversation is splitted ");
                    }
                     if ( !sdUserType.equals("Technician") && !isPublic) {
                                 return false;
                    }
                }else if (taskOperations.has(operation) && !sdUserType.equals("Technician")){
                           // For task add or delete rows, the answer comes entirely from whether
                           // requesters may view tasks on this work order.
                           return TaskScopeUtils.getInstance().canRequesterViewTasks((Long)row.get("WORKORDERID"));
                 } 
    return true;
    }
    
    
    /**
     * Returns the literal "null" unless a branch matches. Chat operations return before
     * DESCRIPTION is read, so they are the only operations safe with a null DESCRIPTION, which
     * matches the guard in createHistoryObject.
     */
    private String getHistoryDescription(Row historyRow,SDResourceBundle bnd) throws JSONException {
           String desc = "null";
           String operation = historyRow.get("OPERATION").toString();
           if ( operation.equals("CHAT_CONVERSATION") ) 
           {
            desc = bnd.getString("chat.history.conv_create");
            return desc;
           }
           if ( operation.equals("CHAT_CREATE") ) 
           {
            desc = bnd.getString("chat.history.req_create");
            return desc;
           }
           String description = historyRow.get("DESCRIPTION").toString();
           // Link and delink rows show only the comment part of the description.
           if((operation.equals("LINKREQUESTFROM") || operation.equals("LINKREQUESTTO") || operation.equals("DELINKREQUESTTO") || operation.equals("DELINKREQUESTFROM")) && description.contains("COMMENTS")){
                // Takes the text after the first "COMMENTS :"; the limit of 2 keeps any later
                // occurrences in the comment. For example, "Linked to 15 COMMENTS : urgent" gives
                // " urgent", with the leading space kept.
                String comment = historyRow.get("DESCRIPTION").toString().split("COMMENTS :", 2)[1];
                desc = comment;
           }
           else if(operation.equals("REQHOLD") || operation.equals("REQUNHOLD") ||  "CANCELLED".equals(operation)){
              desc = description;
           }
           else if(operation.equals("TECHNICIANMARKING")){
              // Timer markings use the optional "content" field of the unescaped JSON; without it
              // the description stays "null".
              JSONObject jsonObject = new JSONObject(description.replaceAll("&quot;","\""));
              if (jsonObject.has("content")){
                              desc = jsonObject.get("content").toString();
                  }
           }
           else if(operation.equals("SERVICE_TO_INCIDENT")){
             desc = description;
           }
           else if(operation.equals("REOPEN") || operation.equals("COMPLETED") || operation.equals("RESOLVED")){
                if( description!=null && !description.equals("") ){
                    // A RESOLVED description may store the resource key itself, which is
                    // translated here; any other text is shown unchanged.
                    if(operation.equals("RESOLVED") && description.trim().equals("sdp.tasks.parentrequest.closedescription")){                                 
                        description = bnd.getString("sdp.tasks.parentrequest.closedescription");
                    }
                    desc = description;
                }
            }
           else if(operation.equals("ONHOLDSCHEDULE")){
               // On-hold schedule rows show only REASON; a missing or null REASON leaves "null".
               JSONObject jsonObject = new JSONObject(historyRow.get("DESCRIPTION").toString().replaceAll("&quot;","\""));
               if(!jsonObject.isNull("REASON")){
                           desc = (String)jsonObject.get("REASON");
               }
           }
           else if(operation.equals("CLOSE")){
               // A CLOSE with a blank description, or one equal to the stored resource key, shows
               // the localized close text; otherwise the stored text is shown.
               if((description != null && !"".equals(description.trim())) && !(description.trim().equals("sdp.tasks.parentrequest.closedescription")) ) {
                   desc = description;
               }
               else {
                   desc = bnd.getString("sdp.tasks.parentrequest.closedescription");
               }
           }
           else if(operation.equals("UPDATE_CONVTYPE") ||  operation.equals("UPDATE_NOTIFYTYPE")){
               desc = description;
           }
           else if(operation.equals("UPDATE")  && description != null){
               desc = description;
           }
           else if(operation.equals("SCRIPT") && description != null){
              // MESSAGE may be either a resource key or plain text. It is first tried as a key,
              // and on MissingResourceException the raw message is kept.
              JSONObject scriptHistoryJSON = new JSONObject((String)historyRow.get("DESCRIPTION"));
              desc = scriptHistoryJSON.optString("MESSAGE");
              try{
                desc = bnd.getString(desc);
              } catch(MissingResourceException e){
                  logger.log(Level.FINE, "Given description is not a resource property key");
              }
           }else if(operation.equals("ATT_DELETE") && description != null){
               desc = description;
           }else if(operation.equals("ATT_ADD") && description != null){
               desc = description;
           }else if("RECOMMEND_TEMPLATE".equals(operation)){
               // Recommended-template rows get an empty description; getHistoryDiff supplies the
               // template name as a diff entry instead.
               desc = "";
           }
           return desc;
    }
    
    /**
     * Get the Request History Display Name.
     */
    public String getOperationName(Row row) throws Exception{

       // Builds a new bundle for the current user on every call instead of reusing the caller's
       // bundle.
       SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()); 
       String operation = (String)row.get("OPERATION");
       String dispOpn="";
       if(operation.equals("CREATE")) {
           dispOpn = "sdp.requests.history.created";
       }
       else if( operation.equals("CHAT_CONVERSATION") || operation.equals("CHAT_CREATE") ) {
           dispOpn = "sdp.dc.dcmenu.tools.chat";
       }
       else if(operation.equals("NOTESCREATED")){
           dispOpn = "common.notescreated";
       }
       else if(operation.equals("NOTESDELETED")){
           dispOpn = "common.notesdeleted";
       }
       else if(operation.equals("NOTESUPDATE")){
           dispOpn = "common.notesupdate";
       }
       else if(operation.equals("DELETE")) {
           dispOpn = "sdp.itil.propview.deleted";
       }
       else if(operation.equals("REOPEN") || operation.equals("ZIA_REOPEN_VALID")){
           dispOpn = "sdp.reports.request.reopenstatus";
       }
       else if(operation.equals("ZIA_REOPEN_NOISE") || operation.equals("ZIA_REOPEN_UNKNOWN") || operation.equals("ZIA_REOPEN_NONEWTICKET")){
           dispOpn = "zia.reopen.history";
       }
       else if(operation.equals("UPDATE") || operation.equals("SERVICE_TO_INCIDENT") || operation.equals("ASSIGN")  || operation.equals("DISSOCIATED") || operation.equals("EDITORCHANGED") || operation.startsWith("ZIA_SUGGESTION") ) {
           dispOpn = "sdp.requests.history.updated";
       }
       else if(operation.equals("UPDATE_CONVTYPE") || operation.equals("UPDATE_NOTIFYTYPE") ){
           dispOpn = "request.conversationtypechanged";
       }
       
       else if(operation.equals("INTERMEDIATE_UPDATE")) {
           dispOpn = "sdp.requests.history.updated.intermediate";
       }
       else if(operation.equals("CLOSE")){
           dispOpn = "sdp.requests.history.closed";
       }
       else if(operation.equals("CANCELLED")){
           dispOpn = "sdp.status.cancelled";
       }
       else if(operation.equals("REQUESTING_CANCEL")){
           dispOpn = "sdp.requesting.cancel";
       }       
       else if(operation.equals("REQUESTING_REVOKE_CANCEL")){
           dispOpn = "sdp.revoke.cancel";
       }
       else if(operation.equals("RESOLVED")){
           dispOpn = "sdp.requests.common.resolved";
       }
       else if(operation.equals("COMPLETED")) {
           dispOpn = "sdp.requests.history.completed";
       }
       else if(operation.equals("COPY")) {
           dispOpn = "sdp.requests.history.copied";
       }else if(operation.equals("ACTION")) {
           dispOpn = "common.action";
       }
       else if(operation.equals("ACTION RESULT")) {
           dispOpn = "request.action_result";
       }
       else if(operation.equals("FCR")) {
           dispOpn = "request.fcr";
       }
       else if(operation.equals("RESOLUTION ADD")){
           dispOpn = "sdp.requests.history.resolutionadded";
       }
       else if(operation.equals("RESOLUTION UPDATE")) {
           dispOpn = "sdp.requests.history.resolutionupdated";
       }
       else if(operation.equals("REPLY")) {
           dispOpn = "sdp.requests.common.reply";
       }
       else if(operation.equals("RESEND")) {
           dispOpn = "sdp.requests.resend";
       }
       else if(operation.equals("FORWARD")) {
           dispOpn = "sdp.common.navigation.forward";
       }
       else if (operation.equals("REQAPPROVALERROR")) {
           dispOpn = "sdp.request.approval.submission";
       }
       else if (operation.equals("REQAPPROVAL")) {
           dispOpn = "sdp.approvals.initiated";
       }
       else if (operation.equals("ADDREQAPPROVAL")) {
           dispOpn = "sdp.approvals.added";
       }
       else if (operation.equals("ApprovalReminder")) {
           dispOpn = "sdp.approval.reminder.request.history";
       }
       else if (operation.equals("Approve")) {
           dispOpn = "sdp.purchase.status.approved";
       }
       else if (operation.equals("Reject")) {
           dispOpn = "common.approvalreject";
       }
       else if (operation.equals("RESENDAPPROVAL")) {
           dispOpn = "sdp.approvals.reinitiated";
       }
       else if (operation.equals("DELETEAPPROVAL")) {
           dispOpn = "sdp.request.approval.deleteapproval";
       }
       
       else if (operation.equals("SKIP_APPROVAL_STAGE") || operation.equals("SKIP_APPROVAL_LEVEL")) {
           dispOpn = "approval.stage.skip";
       }
       
       else if (operation.equals("STOPTIMER")) {
           dispOpn = "sdp.request.approval.stoptimer";
       }
       else if (operation.equals("STARTTIMER")) {
           dispOpn = "sdp.request.approval.starttimer";
       }
        else if(operation.equals("REQHOLD")){
            dispOpn = "sdp.requests.common.timerstopped";
        }
        else if(operation.equals("REQUNHOLD")){
            dispOpn = "sdp.requests.common.timerstarted";
        }
       else if(operation.equals("SPLIT"))  {
           dispOpn = "sdp.requests.history.split";
           }
        else if(operation.equals("SPLITTEDFROM"))  {
           dispOpn = "sdp.requests.history.split";
           }
       else if (operation.equals("MERGEWITH") || operation.equals("MERGE")) {
           dispOpn = "sdp.requests.history.merged";
       } 
       else if(operation.equals("RESTORE")) {
           dispOpn = "sdp.requests.history.restored";
       }
       else if(operation.equals("ONHOLDSCHEDULE"))
           {
           dispOpn = "common.statusupdated";
           }
       else if(operation.equalsIgnoreCase("LINKREQUEST") || operation.equalsIgnoreCase("LINKREQUESTTO") || operation.equalsIgnoreCase("LINKREQUESTFROM"))
           {
           dispOpn = "sdp.requests.view.linked.history";
           }
       else if(operation.equalsIgnoreCase("DELINKREQUEST") || operation.equalsIgnoreCase("DELINKREQUESTFROM") || operation.equalsIgnoreCase("DELINKREQUESTTO"))
           {
           dispOpn = "sdp.requests.view.delinked.history";
           }
       
       else if(operation.equals("ADD RESOURCES"))
       {
           dispOpn = "common.add_resources";
       }
       else if(operation.equals("UPDATE RESOURCES"))
       {
           dispOpn = "common.update_resources";
       }
       else if(operation.equals("RESOURCES PII DELETED"))
       {
           dispOpn = "common.resource.pii.deleted";
       }
       else if(operation.equals("REQUEST PII DELETED"))
       {
           dispOpn = "common.request.pii.deleted";
       }
       else if(operation.equals("ONBEHALFOF")) {
           dispOpn = "sdp.requests.history.createdonbehalfof";
       }
       else if(operation.equals("SIGNOFF")) {
           dispOpn = "sdp.requests.history.signoff";
       }
       
       else if(operation.equals("ADDREQUESTDEPENDENCY")) {
           dispOpn = "sdp.requests.history.adddependency";
       }
       else if(operation.equals("DELETEREQUESTDEPENDENCY")) {
           dispOpn = "sdp.requests.history.removedependency";
       }
       
       else if(operation.contains("requestworklog") || operation.contains("requesttask")) {
           if(operation.contains("DELETE")){
               if(operation.contains("worklog")){
                   dispOpn = "sdp.project.history.taskworklogdelete";
               }
               else {
                   dispOpn = "sdp.project.history.taskdelete";
               }
           }
           else if("UPDATE_requestworklog".equals(operation)){
               dispOpn = "sdp.project.history.taskworklogupdated";
           }
           else if (operation.contains("ADD")){
               if(operation.contains("worklog")){
                   dispOpn = "common.worklogadded";
               }
               else {
                   dispOpn = "common.taskadded";
               }
           }
           else {
               dispOpn = operation;
           }
       }
       
       
       else if(operation.equals("ADD_requestResponse")) {
           dispOpn = "request.respondeddatemarked";
       }
       else if(operation.equals("FR_SLA")){
           dispOpn = "sdp.request.firstresponseEscation";
       }
       else if(operation.equals("SLA")){
           dispOpn = "sdp.request.resolutionEscation";
       }
       else if(operation.equals("ATT_DELETE")){
           dispOpn = "sdp.solutions.attachments.deletedby";
       }
       else if(operation.equals("ATT_ADD")){
           dispOpn = "sdp.solutions.attachments.addedby";
       }
       else if(operation.equals("NOTES_ATT_DELETE")){
           dispOpn = "notes.attachment.deleted";
       }
       else if(operation.equals("NOTES_ATT_ADD")){
           dispOpn = "notes.attachment.added";
       }
       else if(operation.equals("ASSOCIATE_PO")) {
           dispOpn ="common.poassociated";
       }
       else if(operation.equals("DETACH_PO")) {
           dispOpn ="common.podetached";
       }
       else if(operation.equals("ASSOCIATED_TO_PO")) {
           dispOpn ="common.reqassociated";
       }
       else if(operation.equals("DETACHED_FROM_PO")) {
           dispOpn ="common.reqdetached";
       }
        else if(operation.equals("DELETE_PO")) {
           dispOpn ="common.podelete";
        }
       
       else if(operation.equals("SLA_VIOLATION")) {
           dispOpn = "request.resolutionslaviolated";
       }
       else if(operation.equals("FR_SLA_VIOLATION")) {
           dispOpn = "request.firstresponseslaviolated";
       }
       else if(operation.equals("ASSOCIATE_PR")) {
           dispOpn = "common.prassociated";
       }
       else if(operation.equals("ASSOCIATE_SR")) {
           dispOpn = "common.srassociated";
       }
       else if(operation.equals("DETACH_PR")) {
           dispOpn = "common.prdetached";
       }
       else if(operation.equals("DELETE_PR")) {
           dispOpn = "common.prdelete";
       }
       else if(operation.equals("ASSET_ASSOCIATED") || operation.equals("CI_ASSOCIATED")) {
           dispOpn = "common.assetassociated";
       }
       else if(operation.equals("ASSET_DETACHED") || operation.equals("CI_DETACHED")) {
           dispOpn = "common.assetdetached";
       }
       else if(operation.equals("ASSET_SET_TO_NULL") || operation.equals("CI_SET_TO_NULL")){
           dispOpn = "common.assetdelete";
       }
       else if(operation.equals("SPACE_ASSOCIATED")) {
           dispOpn = "common.spaceassociated";
       }
       else if(operation.equals("SPACE_DETACHED")) {
           dispOpn = "common.spacedetached";
       }
       else if(operation.equals("SPACE_SET_TO_NULL")){
           dispOpn = "common.spacedelete";
       }
       else if(operation.equals("REQ_CONVER")){
           dispOpn = "sdp.request.history.conversation";
       }
       else if(operation.equals("ShareRequest")){
           dispOpn = "request.sharerequest";
       }
       else if(operation.equals("TECHNICIANMARKING")){
           // Same unescaped-JSON parse as createHistoryObject; only the two work-timer messages
           // get a key here.
           JSONObject jsonObject = new JSONObject(row.get("DESCRIPTION").toString().replaceAll("&quot;","\""));
           if(jsonObject.get("message").toString().equalsIgnoreCase("REQ_WORKTIMER_STARTED")){
                                    dispOpn = "common.worktimerstarted" ;
                     }else if(jsonObject.get("message").toString().equalsIgnoreCase("REQ_WORKTIMER_STOPPED")){
                                    dispOpn = "common.worktimerstopped" ;
                     }
           }
       else if(operation.equals("SOLUTIONASSOCIATION") || operation.equals("SOLUTIONDISSOCIATION") || operation.equals("UPDATE_SOLUTIONASSOCIATION")) {
           JSONObject solutionAssocJson = new JSONObject( (String)row.get("DESCRIPTION") );
           // The cast requires solutionID to parse as an Integer. A long-sized or quoted id throws
           // ClassCastException before the message check.
           Long solutionId = new Long(((Integer)solutionAssocJson.get("solutionID")).intValue());
           String solutionAssocMsg = (String)solutionAssocJson.get("message");
           if(solutionAssocMsg.equals("SOLUTIONTRIED") || solutionAssocMsg.equals("SOLUTIONAPPLIED") || solutionAssocMsg.equals("SOLUTIONTRIED_AND_COMMENTSADDED")) {
               dispOpn = "sdp.request.history.solutionassociated";
           }
           else if(solutionAssocMsg.equals("REMOVEAPPLIEDSOLUTION") || solutionAssocMsg.equals("REMOVETRIEDSOLUTION")) {
               dispOpn = "sdp.request.history.solutiondissociated";
           }
           else if(solutionAssocMsg.equals("UPDATECOMMENTS")) {
               dispOpn = "sdp.request.history.updatecomments";
           }
       }
       else if(operation.equals("SCRIPT")){
           dispOpn = "sdp.admin.scriptaction";
       }
       else if(operation.startsWith("WORKFLOW_")){
           // WORKFLOW_ operations share one key table with the archive view through
           // getWorkFlowOperationDisplayName.
           dispOpn = getWorkFlowOperationDisplayName(operation);
       }
       else if(operation.equals("TAG_ADDED")) {
           dispOpn = "sdp.tag.added";
       }
       else if(operation.equals("TAG_REMOVED")) {
           dispOpn = "sdp.tag.removed";
       }
       else if(operation.equals("LIFE_CYCLE_FAILURE")) {			
           dispOpn  = "request.history.operationdenied";
       }
       else if(operation.contains("TRIGGER_taskcustomaction")) {
           dispOpn = "sdp.task.history.customtrigger0";
       }
       else if(operation.contains("RESULT_taskcustomaction")) {
           dispOpn = "sdp.task.history.customtrigger.result0";
       }else if(operation.equals("NOTIFICATION_ACTION_RESULT")){
           dispOpn = "notification.action";
       }else if(operation.equals("SMS_NOTIFICATION_RESULT")){
           dispOpn = "notification.sms.action";
        }else if(operation.equals("EMAIL_NOTIFICATION_RESULT")){
           dispOpn = "sdp.admin.security.settings.email.notification";
       }
        else if(operation.equals("OLA_VIOLATION")) {
           dispOpn = "request.olaviolated";
       }
        else if(operation.equals("APPLIED_BUSINESS_RULE")) {
           dispOpn = "sdp.requests.history.rule.applied";
       }
        else if(operation.equals("MOVED")) {
            dispOpn = "request.moved.history";
        }
        else if(operation.equals("custom_function")) {
           dispOpn = "dre.custom.function";
       }
        else if(operation.equals("APPROVAL_VERIFIED")) {
           dispOpn = "zia.approval.verifiedby";
       }
        else if(operation.equals("DELETE_checklist")) {
           dispOpn = "sdp.checklist.delete";
       }
        else if(operation.equals("ADD_checklist")) {
           dispOpn = "sdp.checklist.add";
       }
        else if(operation.equals("UPDATE_checklist")) {
           dispOpn = "sdp.checklist.update";
       }
        else if(operation.equals("DELETE_checklist_item")) {
           dispOpn = "sdp.checklist_item.delete";
        }
        else if(operation.equals("UPDATE_checklist_item")) {
           dispOpn = "sdp.checklist_item.update";
        }
        else if ("RECOMMEND_TEMPLATE".equals(operation)) {
                dispOpn = "sdp.request.recommended.template";
        }
        else if(operation.equals("READ")) {
           dispOpn = "sdp.request.history.read";
       }
        else if ("mark_as_resolved".equals(operation)) {
                dispOpn = "api.approval.clarification.operation.resolve";
        }
        else if ("mark_as_pending".equals(operation)) {
                dispOpn = "api.approval.clarification.operation.pending";
        }else if ("ADD_CLARIFICATION".equals(operation)) {
                dispOpn = "api.approval.clarification.operation.add";
        }
        else if ("UPDATE_CLARIFICATION".equals(operation)) {
                dispOpn = "api.approval.clarification.operation.update";
        }
        else if ("ADD_REPLY".equals(operation)) {
                dispOpn = "api.approval.clarification.reply.add";
        }
        else if ("UPDATE_REPLY".equals(operation)) {
                dispOpn = "api.approval.clarification.reply.update";
        }else {
           dispOpn = operation;
       }  
       return bnd.getString( dispOpn );
    }
    
    /**
     * Get the Request History ClassName.
     * @param row
     * @return
     * @throws Exception
     */
    public String getClassName(Row row) throws Exception{
       
       
       String operationName = (row.get("OPERATION")).toString();
       String className = "sdp-glyph sdp-glyph-edit2";
       if(operationName.equals("CREATE")) {
		   // Each CREATE row costs one query, for IS_CATALOG_TEMPLATE of its work order. The value
		   // is unboxed, so a null result throws NullPointerException.
		   Criteria c = new Criteria( Column.getColumn("WorkOrder", "WORKORDERID"), new Long(((Long)row.get("WORKORDERID")).longValue()), 0 ); 
		   Boolean IS_CATALOG_TEMPLATE = (Boolean)DBUtilities.getInstance().getResultObject("WorkOrder", c, "IS_CATALOG_TEMPLATE");
		   // Service-catalog requests get the service-request sprite; other requests get the notes
		   // icon.
		   if( IS_CATALOG_TEMPLATE ) {
			   className = "req-sprite service-req-icon";
		   }
		   else {
			   className = "list-sprite icon-sm notes-icon2"; 
              }
       }       
       else if(operationName.equals("NOTESCREATED")) {
           className = "list-sprite icon-sm notes-icon2";
       }
       else if(operationName.equals("LINKREQUESTFROM") || operationName.equals("LINKREQUESTTO") || operationName.equals("DELINKREQUESTFROM") || operationName.equals("DELINKREQUESTTO")) {
           className = "sdp-glyph sdp-glyph-link";
       }
       else if(operationName.equals("ADDREQUESTDEPENDENCY") || operationName.equals("DELETEREQUESTDEPENDENCY")){
           className = "sdp-glyph sdp-glyph-relationship";
       }
       else if(operationName.equals("SLA_VIOLATION") || operationName.equals("FR_SLA_VIOLATION")) {
           className = "list-sprite icon-sm flag-warning-icon";
       }
       else if(operationName.equals("REQ_CONVER") ||  operationName.equals("REQAPPROVAL") || operationName.equals("RESENDAPPROVAL")) {
                      className = "list-sprite icon-sm outgoing-conv-icon-off";
       }
       else if(operationName.equals("ShareRequest")) {
           className = "sdp-glyph sdp-glyph-share";
       }
       else if(operationName.equals("TECHNICIANMARKING")) {
              // Work-timer rows pick a start or stop icon from the unescaped JSON message; any
              // other marking keeps the default edit glyph.
              JSONObject jsonObject = new JSONObject(row.get("DESCRIPTION").toString().replaceAll("&quot;","\""));
              if(jsonObject.get("message").toString().equalsIgnoreCase("REQ_WORKTIMER_STARTED")){
                     className = "list-sprite icon-sm wlt-start-icon";
              }
              else if(jsonObject.get("message").toString().equalsIgnoreCase("REQ_WORKTIMER_STOPPED")){
                     className = "list-sprite icon-sm wlt-stop-icon";
              }
       }
       else if(operationName.equals("ADD_requesttask")  || operationName.equals("RESULT_taskcustomaction")  || operationName.equals("TRIGGER_taskcustomaction")) {
           className = "list-sprite icon-sm task-icon";
       }
       else if(operationName.equals("DELETE_checklist")) {
           className = "list-sprite icon-sm task-icon";
       }
       else if(operationName.equals("ADD_checklist")) {
           className = "list-sprite icon-sm task-icon";
       }
        else if(operationName.equals("UPDATE_checklist")) {
           className = "sdp-glyph sdp-glyph-edit2";
       }
       else if(operationName.equals("DELETE_checklist_item")) {
           className = "list-sprite icon-sm task-icon";
       }
       else if(operationName.equals("UPDATE_checklist_item")) {
           className = "sdp-glyph sdp-glyph-edit2";
       }
       else if(operationName.equals("DELETE_requesttask")) {
           className = "list-sprite icon-sm task-icon";
       }
       else if(operationName.equals("Approve")){
           className = "sdp-glyph sdp-glyph-ok text-success";
       }
       else if (operationName.equals("ATT_DELETE") || operationName.equals("ATT_ADD")){
           className = "sdp-glyph sdp-glyph-paperclip";
       }
       else if (operationName.equals("NOTES_ATT_ADD") || operationName.equals("NOTES_ATT_DELETE")){
           className = "sdp-glyph sdp-glyph-paperclip";
       }
       else if(operationName.equals("CLOSE")){
           className = "sdp-glyph sdp-glyph-ok text-success";
       }
       else if(operationName.equals("Reject")){
           className = "sdp-glyph sdp-glyph-close text-danger";
       }
       else if(operationName.equals("FCR")) {
           className = "list-sprite icon-sm first-response-icon2";
       }else if(operationName.equals("CHAT_CREATE") || operationName.equals("CHAT_CONVERSATION")) {
           className = "sdp-glyph sdp-glyph-wechat icon-sm";
       }
       else if (operationName.equals("TAG_ADDED") || operationName.equals("TAG_REMOVED")){
           className = "cspr icon-sm tag-icon1";
       }
       else if (operationName.equals("MOVED")){
           className = "cspr move-req icon-sm opac5 top3";
       }
       else if (operationName.equals("WORKFLOW_SMS_NOTIFICATION") || operationName.equals("WORKFLOW_E_MAIL_NOTIFICATION")){
           className = "cspr icon-md mail-icon";
       }
       else if (operationName.equals("WORKFLOW_TIMER_ACTION")){
           className = "cspr icon-sm timer1 top0";
       }
       return className;
   
    }
    
    /**
     * This method is to get the Field name for particular column.
     * @param bundle
     * @param columnName
     * @return
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public String getFieldName(SDResourceBundle bundle,String columnName, Long serviceTemplateId) throws Exception{
        // A null name returns null, which separates it from names that simply have no label.
        if(columnName == null)
        {
            return null;
        }
        String resultStr = "";
        if(columnName.equals("OWNERID")){
            resultStr = bundle.getString("sdp.common.technician");
        }
        else if(columnName.equals("APPLIED_BUSINESS_RULE")){
            resultStr = bundle.getString("sdp.requests.fieldFormRules.listview.rules");
        }
        else if(columnName.equals("custom_function")){
            resultStr = bundle.getString("sdp.requests.runscript.name");
        }
        else if(columnName.equals("UPDATE")){
            resultStr = bundle.getString("sdp.common.update");
        }
        else if(columnName.equals("DEPTID")){
            resultStr = bundle.getString("sdp.common.dept.is");
        }
        else if(columnName.equals("CATEGORYID")){
            resultStr = bundle.getString("sdp.requests.common.category");
        }
        else if(columnName.equals("SUBCATEGORYID")){
            resultStr = bundle.getString("sdp.common.subcategory");
        }
        
        else if(columnName.equals("ITEMID")){
            resultStr = bundle.getString("sdp.common.item");
        }
        else if(columnName.equals("LEVELID")){
            resultStr = bundle.getString("sdp.requests.common.level");
        }
        else if(columnName.equals("STATUSID")){
            resultStr = bundle.getString("sdp.requests.common.status");
        }
        else if(columnName.equals("PRIORITYID")){
            resultStr = bundle.getString("sdp.requests.common.priority");
        }
        else if(columnName.equals("URGENCYID")){
            resultStr = bundle.getString("sdp.itil.common.urgency");
        }
        else if(columnName.equals("REQUESTTYPEID")){
            resultStr = bundle.getString("sdp.requests.common.requesttype");
        }
        else if(columnName.equals("CLOSURECODEID")){
            resultStr = bundle.getString("sdp.request.closurecode");
        }
        else if(columnName.equals("CLOSURECOMMENTS")){
            resultStr = bundle.getString("sdp.request.closurecomments");
        }
        else if(columnName.equals("IMPACTID")){
            resultStr = bundle.getString("sdp.problem.impact");
        }
        else if(columnName.equals("IMPACTDETAILS")){
            resultStr = bundle.getString("sdp.problem.impactdetails");
        }
        else if(columnName.equals("QUEUEID")){
            resultStr = bundle.getString("sdp.requests.common.queue");
        }
        else if(columnName.equals("ASSETID") || columnName.equals("CIID")){
            resultStr = bundle.getString("sdp.admin.sla.addsla.criteria.ciname");
        }
        else if(columnName.equals("MODEID")){
            resultStr = bundle.getString("sdp.requests.common.mode");
        }
        else if(columnName.equals("OBOID")){
            resultStr = bundle.getString("sdp.common.obouser");
        }
        else if(columnName.equals("EDITORID")){
            resultStr = bundle.getString("sdp.common.editor");
        }
        else if(columnName.equals("SITEID")){
            resultStr = bundle.getString("sdp.requests.common.site");
        }
        else if (columnName.equals("DUEBYTIME")) {
            resultStr  = bundle.getString("sdp.requests.newrequest.duebydate");
        }
        else if (columnName.equals("LAST_TECH_UPDATE")) {
            resultStr  = bundle.getString("sdp.requests.common.lastUpdateTime");
        }
        else if (columnName.equals("FR_DUETIME") ) {
            resultStr  = bundle.getString("sdp.request.details.responsetime");
        }
        else if(columnName.equals("OPERATIONOWNERID")){
            resultStr  =bundle.getString("sdp.requests.history.performedby");
        }
        else if(columnName.equals("OPERATIONTIME")){
            resultStr  =bundle.getString("sdp.requests.history.performedat");
        }
        else if(columnName.equals("DESCRIPTION") || columnName.equals("FULLDESCRIPTION")){
            resultStr =  bundle.getString("sdp.common.desc");
        }
        else if (columnName.equals("TaskID")){
            resultStr = bundle.getString("sdp.task.taskid");
        }
        else if (columnName.equals("Checklist")){
            resultStr = bundle.getString("sdp.header.checklist");
        }
        else if (columnName.equals("Checklistitem")){
            resultStr = bundle.getString("sdp.header.checklist_item");
        }
        else if (columnName.equals("ChecklistItemValue")){
            resultStr = bundle.getString("sdp.report.common.value.message");
        }
        else if (columnName.equals("ChecklistStatus")){
            resultStr = bundle.getString("sdp.itil.common.service.item.status");
        }
        else if(columnName.equals("TITLE")){
            resultStr =  bundle.getString("sdp.common.title");
        }
        else if(columnName.equals("ASSIGNEDTIME")){
            resultStr =  bundle.getString("sdp.requests.history.assigntechtime");
        }
        else if(columnName.equals("WORKORDERID")){
            resultStr =  bundle.getString("sdp.requests.common.requestid");
        }
        else if(columnName.equals("STARTTIME")){
            resultStr =  bundle.getString("sdp.requests.history.stoptime");
        }
        else if(columnName.equals("TEMPLATEID")){
           resultStr = bundle.getString("sdp.admin.requesttemplate.template");
         }
        else if(columnName.equals("APPROVED_BY_EMAIL")){
           resultStr = bundle.getString("approvalemail.action.byemail");
        }
        else if (columnName.equals("COMPLETEDTIME")) {
              resultStr  = bundle.getString("sdp.change.completedtime");
        }
        else if(columnName.equals("RESOLVEDTIME")){
            resultStr = bundle.getString("sdp.requests.viewrequest.resolvedtime");
        }
        else if(columnName.equals("TIMESPENTONREQ")){
            resultStr = bundle.getString("sdp.requests.viewrequest.timespent");
        }
        else if(columnName.equals("SLAID")){
            resultStr = bundle.getString("sdp.admin.sla.title");
        }
        else if(columnName.equals("IS_FR_OVERDUE")){
            resultStr = bundle.getString("sdp.reportcols.mod1.froverduestatus");
        }
        else if(columnName.equals("SERVICEID")){
                resultStr = bundle.getString("sdp.request.serviceaffected");
        }
        else if(columnName.equals("IPADDRESS")){
                resultStr = bundle.getString("sdp.request.history.ipaddress");
        }else if(columnName.equals("ATTACHMENT") || columnName.equals("NOTES_ATTACHMENT") ){
                resultStr = bundle.getString("sdp.common.attachments");
        }
        else if(columnName.equals("REQUESTERID")){
                resultStr = bundle.getString("common.newrequester");
        }
        else if(columnName.equals("Chargeid")){
                resultStr = bundle.getString("sdp.requests.respondedtime.worklog.worklogid");
        }
        else if(columnName.equals("RequestRespondedTime")){
                resultStr = bundle.getString("sdp.requests.newrequest.respondeddate");
        }
        else if(columnName.equals("ISFCR")){
                resultStr = bundle.getString("request.fcr");
        }
        else if(columnName.equals("POID")){
                resultStr = bundle.getString("sdp.header.newpo");
        }
        else if(columnName.equals("PRID")){
                resultStr = bundle.getString("common.purchase.request");
        }
        else if(columnName.equals("REOPENED")){
                resultStr = bundle.getString("sdp.reports.request.reopenstatus");
        }
        
        else if( columnName.equals("IS_CATALOG_TEMPLATE"))  {
            resultStr = bundle.getString( "sdp.requests.view.templatetype" );
        }
        else if(columnName.equals("NOTE")){
            resultStr = bundle.getString("sdp.common.note");
        }
        else if(columnName.equals("ISOVERDUE")){
            resultStr = bundle.getString("it360.troubleshoot.hdtickets.overdue.txt");
        }
        else if(columnName.equals("TECHAUTOASSIGN")){
            resultStr = bundle.getString("sdp.admin.techautoassign");
        }
        else if(columnName.equals("RESPONDEDTIME")){
            resultStr = bundle.getString("common.respondedtime");
        }
        else if(columnName.equals("NOTE_TYPE")){
            resultStr = bundle.getString("note.type");
        }
        else if(columnName.equals("RESOLUTION")){
            resultStr = bundle.getString("common.resolution");
        }
        else if(columnName.equals("WORESOLUTIONATTACHMENT")){
            resultStr = bundle.getString("sdp.requests.history.woresolution");
        }
        else if(columnName.equals("CREATEDTIME")){
            resultStr = bundle.getString("sdp.change.createdtime");
        }
        else if(columnName.equals("EMAIL_CC")){
            resultStr = bundle.getString("ae.contract.multiNotification.mailsToNotify");
        }
        else if(columnName.equals("SCRIPT")){
            resultStr = bundle.getString("sdp.admin.scriptaction");
        }
        else if(columnName.equals("LIFECYCLEID")) {
            resultStr = bundle.getString("admin.rlc");
        }
        else if(columnName.equals("INTERMEDIATE_UPDATE")) {
            resultStr = bundle.getString("sdp.request.edit.reason");
        }
        else if(columnName.equals("APPR_STAGE")||columnName.equals("APPR_LEVEL")) {               
            resultStr = bundle.getString("request.approve.level");
        }
        else if("comment".equals(columnName)){
            resultStr = bundle.getString("sdp.common.comment");
        }
        else if(columnName.equals("APPR_TO")) {               
            resultStr = bundle.getString("sdp.purchase.defconfig.poapp");
        }
        else if(columnName.equals("APPR_MAILFAILEDTO")) {               
            resultStr = bundle.getString("sdp.common.failed.notification");
        }
        else if(columnName.equals("Action")) {               
            resultStr = bundle.getString("common.action");
        }
        else if(columnName.equals("Result")) {               
            resultStr = bundle.getString("common.result");
        } else if(columnName.equals("Return operations result")) {               
            resultStr = bundle.getString("sdp.task.history.trigger.returnoperation.status");
        } else if(columnName.equals("APPR_STATUSID")) {      
            resultStr = bundle.getString("sdp.approve.apprstatus");
        } else if(columnName.equals("Tags")) {      
            resultStr = bundle.getString("sdp.header.tags");                
        } else if(columnName.equals("COPY")) {      
            resultStr = bundle.getString("request.copied");                
        } else if(columnName.equals("PM_CREATE")) {      
            resultStr = bundle.getString("request.created.from.maintenance");                
        } else if(columnName.equals("sla_update_comments")) {      
            resultStr = bundle.getString("srequest.sla.update.comments");                
        } else if(columnName.equals("MOVED")) {
           resultStr = bundle.getString("request.move.moved");           
        } else if(columnName.equals("OLA_DUETIME")) {
           resultStr = bundle.getString("ola.duetime");           
        } else if(columnName.equals("OLA_STATUS")) {
           resultStr = bundle.getString("ola.status");           
        } else if(columnName.equals("SCHEDULEDSTARTTIME")) {
           resultStr = bundle.getString("sdp.common.scheduledstarttime");           
        } else if(columnName.equals("SCHEDULEDENDTIME")) {
           resultStr = bundle.getString("sdp.change.scheduledendtime");           
        } else if(columnName.equals("AI_CATEGORYID")) {               
            resultStr = bundle.getString("zia.updated.category");
        }else if(columnName.equals("USER_APPLIED_ZIA_CATEGORY")) {               
            resultStr = bundle.getString("zia.userapplied.category");
        }else if(columnName.equals("USER_APPLIED_ZIA_TEMPLATE")) {               
            resultStr = bundle.getString("zia.userapplied.template");
        }else if(columnName.equals("USER_DISCARDED_ZIA_CATEGORY")) {               
            resultStr = bundle.getString("zia.userrejected.category");
        }else if(columnName.equals("USER_DISCARDED_ZIA_TEMPLATE")) {               
            resultStr = bundle.getString("zia.userrejected.template");
        }else if(columnName.equals("SERVICE_COST")) {               
            resultStr = bundle.getString("sdp.scatalog.servicecost");
        }else if(columnName.equals("TOTAL_COST")) {               
            resultStr = bundle.getString("sdp.common.totalcost");
        }else if(columnName.equals("SPACEID")) {               
            resultStr = bundle.getString("space.name");
        }
        else{
        	// Service-template aliases are used only when a template id is given; createDiffObject
        	// and getHistoryDiff always pass null and so take the global branch.
        	if(serviceTemplateId != null){
        		HashMap sudfmap = WorkOrderUtil.getInstance().getServiceUDFAliasesMap(serviceTemplateId);
        		if(sudfmap != null){
        			// A column without an alias shows under its internal name. For example, an
        			// unaliased UDF column name comes back unchanged.
        			String saliasName = (String)sudfmap.get(columnName);    			
	                if(saliasName !=  null){
	                    resultStr = saliasName;
	                }
	                else {
	                    resultStr = columnName;
	                }
        		}
        		else{
        			resultStr = columnName;
        		}
        	}else{
        		// The false argument is passed as is to getUDFAliasesMap; a null map is treated
        		// the same as a missing alias.
        		HashMap udfmap = WorkOrderUtil.getInstance().getUDFAliasesMap(false);
                if(udfmap != null){
                    String aliasName = (String)udfmap.get(columnName);    
                    if(aliasName !=  null){
                        resultStr = aliasName;
                    }
                    else
                    {
                        resultStr = columnName;
                    }
                }
                else
                {
                    resultStr = columnName;
                }
        	}
        }
        return resultStr;
    }
    /**
     * This method is used to check whether the permission for MSP.
     * @param columnName
     * @return
     * @throws Exception 
     */
    public Boolean checkMSPBillingContractViewPermission(String columnName) throws Exception{
       return true;
    }

    /**
     * This method is to get the request history meta information
     * @param itr1
     * @param historyRow
     * @param bnd
     * @param request
     * @return
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    protected JSONArray getHistoryDiff(Iterator itr1, Row historyRow, SDResourceBundle bnd, SDRequestWrapper request) throws Exception {            
        String operation = (String)historyRow.get("OPERATION");
        String sdUserType = ServiceDeskUtil.getInstance().getUserType();
        JSONArray diffArray = new JSONArray(); 
        JSONObject diffObject;
        
        // Maps template field names to database column names. It is used below to test a diff
        // field against the request template's field set.
        HashMap tempNameToDBName = WorkOrderUtil.getInstance().getTempNameToDBName();
        Row row;
        while( itr1.hasNext() ) 
        {  
            row = (Row)itr1.next();
            // Diff rows without a column name add nothing in the first phase.
            if ((row.get("COLUMNNAME")) != null) {
                String columnName = (String)row.get("COLUMNNAME");
                if (!columnName.equals("LASTUPDATEDTIME")) {
                    // Editing status, ISAFTEROVERDUE and LASTUPDATEDTIME are never shown.
                    // ONHOLDSCHEDULE and REQUESTING_REVOKE_CANCEL skip column diffs entirely,
                    // because their details come from DESCRIPTION in the second phase.
                    if(!columnName.equals("EDITING_STATUS") && !columnName.equals("ISAFTEROVERDUE") && !operation.equals("ONHOLDSCHEDULE") && checkMSPBillingContractViewPermission(columnName) && !("REQUESTING_REVOKE_CANCEL".equals(operation)) ) 
                    {
                        // May return null to hide the field, and may rename historyRow's
                        // OPERATION. The local operation variable keeps the original name for the
                        // rest of this method.
                        diffObject = createDiffObject(bnd, row, historyRow);
                        if( !sdUserType.equals("Technician") ) {
                            // Closure code, closure comments, notes and FCR fields are
                            // technician-only.
                            if(columnName.equals("CLOSURECODEID") || columnName.equals("CLOSURECOMMENTS") || columnName.equals("NOTE") || columnName.equals("FCR") || columnName.equals("ISFCR")){
                                diffObject=null;
                            }
                            
                            else if(WorkOrderUtil.getInstance().getTempNameToDBName().containsKey(row.get("COLUMNNAME"))){
                            	String toBeChecked = columnName;
                            	String udfName="";
                                String templateName ="";
                                Long serviceTempId=null;
                                Long requestTempId=null;
                                Long reqTmplId = 0L;
                                Boolean  reqCat = false;
                            	// Reads requestid from the HTTP request again, so this check
                            	// depends on that parameter being present. It also fetches the
                            	// work order personality once per matching diff row.
                            	String reqId = request.getParameter("requestid");
                            	DataObject personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(reqId));
                            	if( null !=personalityDO  && !personalityDO.isEmpty())
                            	{
                            		 // The template id is stored in the service slot or the
                            		 // request slot, depending on IS_CATALOG_TEMPLATE.
                            		 reqTmplId = (Long)personalityDO.getFirstValue("WorkOrder","TEMPLATEID");
                            		 reqCat  = (Boolean)personalityDO.getFirstValue("WorkOrder","IS_CATALOG_TEMPLATE");
                            		
                            	if(reqCat){
                                    serviceTempId=reqTmplId;
                                }
                                else{
                                    requestTempId=reqTmplId;
                                }
                                
                                if (tempNameToDBName.containsKey(columnName)){                                    
                                    toBeChecked = (String)tempNameToDBName.get(columnName);
                                }
                                // The UDF internal name is resolved with the service template id
                                // only; for a request template serviceTempId is null.
                                udfName = WorkOrderUtil.getInstance().getUDFInternalName(columnName, serviceTempId);
                                // Whichever slot holds the id is used. A request template wins,
                                // but both slots are never filled at once.
                                Long templateID=(requestTempId!=null?requestTempId:serviceTempId);
                                templateName = WOTemplateUtil.getInstance().getTemplateName(new Long(templateID));
    
                                Set templateFieldSet = WOTemplateUtil.getInstance().getTemplateFieldSet(templateName,sdUserType);
                            
                                // Hides a system default field or a UDF that is not on the
                                // template's field set for this user type. Other fields missing
                                // from the set stay visible.
                                if (!templateFieldSet.contains(toBeChecked) && (ServiceCatalogUtil.getInstance().checkSystemDefaultFieldNames(toBeChecked) || udfName.indexOf("UDF") >= 0 )) {
                                    diffObject = null;
                                }
                            	}
                            }
                        }
                        if(diffObject!=null) {
                               diffArray.put(diffObject);
                        }
                    }
                }
            }
        }
        
        // A fresh object for the second phase. fieldName, prev_value, curr_value and filter_entity
        // start as the literal text "null", which is what the client sees for any of them that a
        // branch does not set.
        diffObject= new JSONObject();
        
        
        
        String fieldName = "null";
        String prev_value = "null";
        String curr_value = "null";
        String filter_entity = "null";
        
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        
        // Solution association rows get a synthetic entry only when no column diff was produced.
        // The message picks the field label, and the solution id is the current value.
        if( diffArray.length() <= 0 && historyRow.get("DESCRIPTION") != null && ( ((String)historyRow.get("OPERATION")).equals("SOLUTIONASSOCIATION") || operation.equals("SOLUTIONDISSOCIATION") || operation.equals("UPDATE_SOLUTIONASSOCIATION") ) ) { 
            JSONObject solutionAssocJson = new JSONObject( (String)historyRow.get("DESCRIPTION") );
            String solutionAssocMsg = (String)solutionAssocJson.get("message");
            if( "SOLUTIONTRIED_AND_COMMENTSADDED".equals(solutionAssocMsg) ) {
                fieldName = bnd.getString("sdp.requests.history.association.commentsadded");
            }
            else if( "SOLUTIONTRIED".equals(solutionAssocMsg) ) {
                fieldName = bnd.getString("common.triedsolution");
            }
            else if( "SOLUTIONAPPLIED".equals(solutionAssocMsg) ) {
                fieldName = bnd.getString("common.solutionapplied");
            }
            else if( "REMOVEAPPLIEDSOLUTION".equals(solutionAssocMsg) ) {
                fieldName = bnd.getString("common.removesolutionapplied");
            }
            else if( "REMOVETRIEDSOLUTION".equals(solutionAssocMsg) ) {
                fieldName = bnd.getString("common.removetriedsolution");
            }
            else if( "UPDATECOMMENTS".equals(solutionAssocMsg)) {
                fieldName = bnd.getString("common.commentsupdated");
            }
            diffObject.put("field", fieldName);
            diffObject.put("current_value", (solutionAssocJson.get("solutionID")).toString());
            diffObject.put("previous_value", prev_value);
            diffObject.put("filter_entity", bnd.getString("sdp.header.newsolution"));
            diffArray.put(diffObject);
            
        }else if(operation.equals("ONHOLDSCHEDULE")){
            // On-hold schedule details come from unescaped JSON in DESCRIPTION. SCHEDULECANCEL is
            // shown localized when it is a resource key, and as raw text otherwise.
            JSONObject jsonObject = new JSONObject(historyRow.get("DESCRIPTION").toString().replaceAll("&quot;","\""));
            if(!jsonObject.isNull("SCHEDULECANCEL")){
                try{
                    curr_value = bnd.getString((String)jsonObject.get("SCHEDULECANCEL"));
                }catch(Exception ex){
                    curr_value = (String)jsonObject.get("SCHEDULECANCEL");
                }
            }
            
            // Without NOSCHEDULE, a status-and-time message is built only when STATUS, USER and
            // SCHEDULEDTIME are all present; it replaces any SCHEDULECANCEL text. With NOSCHEDULE,
            // that value's text is used instead.
            if(jsonObject.isNull("NOSCHEDULE")){
                if(!jsonObject.isNull("STATUS") && !jsonObject.isNull("USER") && !jsonObject.isNull("SCHEDULEDTIME")){
                    String statusName = (String) jsonObject.get("STATUS");
                    String scheduledTime = SDUtil.getTimeAsString(userId, (Long) jsonObject.get("SCHEDULEDTIME"), "N/A");
                    curr_value=bnd.getString("request.onholdschedulemessage", new Object[]{statusName, scheduledTime});
                }
            }else{
                curr_value=jsonObject.get("NOSCHEDULE").toString();
            }
            
            diffObject.put("field", fieldName);
            diffObject.put("current_value", curr_value);
            diffObject.put("previous_value", prev_value);
            diffObject.put("filter_entity", filter_entity);
            diffArray.put(diffObject);
        }
        else if(operation.startsWith("WORKFLOW_")){
            
            // Workflow entries are appended by populateWorkFlowHistory, which the archive view
            // also uses, so both render workflow details the same way.
            populateWorkFlowHistory(operation, historyRow.get("DESCRIPTION"), bnd, diffArray);
        }
        else if(operation.equals("ACTION") || operation.equals("ACTION RESULT")){
            // Action rows with JSON use OPERATION_INVOKE as the field and NAME as the value. If
            // ACTION_INFO_JSON names a life_cycle run, the value becomes the formatted life cycle,
            // transition and rule text. Non-JSON descriptions are shown raw under the asset filter
            // label.
            if(isJSONValid(historyRow.get("DESCRIPTION").toString())){
                    JSONObject action_json = new JSONObject(historyRow.get("DESCRIPTION").toString());
                    diffObject.put("field", (Object)action_json.get("OPERATION_INVOKE"));
                    String currentValue = (String)action_json.get("NAME");
                    if(action_json.has("ACTION_INFO_JSON")){
                                    JSONObject actionInfo = action_json.getJSONObject("ACTION_INFO_JSON");
                                    if("life_cycle".equals(actionInfo.get("OPERATION_INVOKE"))){
                                                   String lifeCycleName = actionInfo.optString("actionName");
                                                   String transitionName = actionInfo.optString("EXECUTED_TRANSITION_NAME");
                                                   String ruleName = actionInfo.optString("subActionName");
                                                   currentValue = bnd.getString("request.history.executedfrom.rule",new Object[] {lifeCycleName,transitionName,ruleName});
                                    }
                    }
                    diffObject.put("current_value", currentValue);
                    diffObject.put("previous_value", prev_value);
                    diffObject.put("filter_entity", filter_entity);
                    diffArray.put(diffObject);
                    // The optional MESSAGE becomes a second entry, localized when it is a resource
                    // key.
                    if(action_json.has("MESSAGE")){
                        JSONObject msg_json = new JSONObject();
                        msg_json.put("field", bnd.getString("common.message"));
                        String msg = (String)action_json.get("MESSAGE");
                        try{

                            msg = bnd.getString(msg);

                        } catch(MissingResourceException e){
                            logger.log(Level.FINE, "Given description is not a resource property key");
                        }

                        msg_json.put("current_value", msg);
                        msg_json.put("previous_value", prev_value);
                        msg_json.put("filter_entity", filter_entity);
                        diffArray.put(msg_json);
                    }
            }else{
                    curr_value = historyRow.get("DESCRIPTION").toString();
                    diffObject.put("field", fieldName);
                    diffObject.put("current_value", curr_value);
                    diffObject.put("previous_value", prev_value);
                    diffObject.put("filter_entity", bnd.getString("sdp.header.newasset"));
                    diffArray.put(diffObject);
            }
        }
        else if("SMS_NOTIFICATION_RESULT".equals(operation) || "EMAIL_NOTIFICATION_RESULT".equals(operation) || "NOTIFICATION_ACTION_RESULT".equals(operation) ){
            // Notification result rows are shown only when DESCRIPTION is a JSON object. The
            // filter label starts as the generic notification action and is narrowed for SMS and
            // email.
            if(isJSONValid(historyRow.get("DESCRIPTION").toString())){
                filter_entity = bnd.getString("notification.action");
                if("SMS_NOTIFICATION_RESULT".equals(operation)){
                filter_entity = bnd.getString("notification.sms.action");
                }
                else if("EMAIL_NOTIFICATION_RESULT".equals(operation)){
                   filter_entity = bnd.getString("sdp.admin.security.settings.email.notification");
                }
                JSONObject action_json = new JSONObject(historyRow.get("DESCRIPTION").toString());
                diffObject.put("field",  bnd.getString("sdp.request.externalaction.autoaction.actionname"));
                        String currentValue = (String)action_json.get("action_name");

                     if(action_json.has("ACTION_INFO_JSON")){
                                    JSONObject actionInfo = action_json.getJSONObject("ACTION_INFO_JSON");
                                    if("life_cycle".equals(actionInfo.optString("OPERATION_INVOKE"))){
                                                   String lifeCycleName = actionInfo.optString("actionName");
                                                   String transitionName = actionInfo.optString("EXECUTED_TRANSITION_NAME");
                                                   String ruleName = actionInfo.optString("subActionName");
                                                   currentValue = bnd.getString("request.history.executedfrom.rule",new Object[] {lifeCycleName,transitionName,ruleName});
                                    }
                        }
                        diffObject.put("current_value", currentValue);
                        diffObject.put("previous_value", prev_value);
                        diffObject.put("filter_entity", filter_entity);
                        diffArray.put(diffObject);
                        // A non-empty message adds a status entry. "Success" in any case and text
                        // starting with "Failure" get templated texts. Any other message keeps
                        // curr_value at the literal "null".
                        String message =  action_json.optString("message");
                        if(!"".equals(message)){
                           JSONObject messageJson = new JSONObject();
                           messageJson.put("field", bnd.getString("common.message"));
                           String notification_template = action_json.optString("notification_template");
                           String toAddress = action_json.optString("to_address");
                           if(message.equalsIgnoreCase("Success")){
                               curr_value = bnd.getString("notification.template.mail.success",new Object[] {notification_template, toAddress});                               
                            }else if(message.startsWith("Failure")){

                                // The failure text depends on which details are recorded: template
                                // and address, template only, or a generic send-failure message
                                // when no template is named.
                                if(!"".equals(notification_template)){
                                    if(!"".equals(toAddress)){

                                        curr_value = bnd.getString("notification.template.mail.failure",new Object[] {notification_template, toAddress});
                                    }else{
                                         curr_value = bnd.getString("notification.template.mail.failure.no.address",new Object[] {notification_template});
                                    }
                                }else{
                                curr_value = bnd.getString("sdp.common.sendemail.failuremsg");
                                }
                           }
                            messageJson.put("current_value", curr_value);
                            messageJson.put("previous_value", prev_value);
                            messageJson.put("filter_entity", filter_entity);
                            diffArray.put(messageJson);
                        }
            }
        }
        else if(operation.equals("ShareRequest")){
            // Share history has optional Added and Removed sections, each giving one entry per
            // recipient key, plus optional technician and requester comment changes.
            StringBuffer curr_value_strBuffer = new StringBuffer();
            JSONObject shareHistoryJson = new JSONObject((String)historyRow.get("DESCRIPTION").toString());
            if(shareHistoryJson.optJSONObject("Added") != null){
                JSONObject addedJson = shareHistoryJson.getJSONObject("Added");
                boolean allTech = false;
                boolean allUser = false;
                // The user_scope values only set flags here; the scope itself is merged into the
                // technicians or users entry, or shown alone further down.
                if(addedJson.has(USER_SCOPE)){
                           JSONArray user_scope = addedJson.optJSONArray(USER_SCOPE);
                           for(int i=0;i<user_scope.length();i++){
                            if(user_scope.get(i).equals("technician")){
                                allTech = true;
                            }else if(user_scope.get(i).equals("requester")){
                                allUser = true;
                            }
                        }
                 }
                 Iterator addKeys = addedJson.keys();
                 while(addKeys.hasNext()){
                     String key = (String)addKeys.next();
                     // Each recipient list becomes one entry. The list's JSON text is shown with
                     // the surrounding brackets stripped, so the names keep their quotes.
                     if(!key.equals(USER_SCOPE)){
                        JSONObject tempDiff = new JSONObject();
                         if(key.equals(TECHNICIAN) && allTech){
                    allTech = false;
                    JSONArray techArray = addedJson.optJSONArray(TECHNICIAN);
                    // Appends to the parsed array in place. For example, technicians ["A"] with
                    // scope "technician" shows "A","$" followed by the all-technicians label. The
                    // flag is cleared so no separate scope entry is added later.
                    techArray.put("$"+bnd.getString("sdp.request.share.alltechs"));
                    String value = techArray.toString();
                    fieldName = bnd.getString("request.requestsharewith", new Object[] {WorkOrderUtil.getInstance().resolveColumnName(bnd,key,null)});
                    curr_value = value.substring(1,value.length()-1);
                }else if(key.equals(USER) && allUser){
                        allUser=false;
                        JSONArray userArray = addedJson.optJSONArray(USER);
                        userArray.put("$"+bnd.getString("sdp.request.share.allrequester"));
                        String value = userArray.toString();
                        fieldName = bnd.getString("request.requestsharewith", new Object[] {WorkOrderUtil.getInstance().resolveColumnName(bnd,key,null)});
                        curr_value = value.substring(1,value.length()-1);
                    }
                else{
                   String value = addedJson.optJSONArray(key).toString();
                   fieldName = bnd.getString("request.requestsharewith", new Object[] {WorkOrderUtil.getInstance().resolveColumnName(bnd,key,null)});
                   curr_value = value.substring(1,value.length()-1);
                }
                tempDiff.put("field", fieldName);
                tempDiff.put("current_value", curr_value );
                tempDiff.put("previous_value", prev_value);
                tempDiff.put("filter_entity",bnd.getString("sdp.request.share.title"));
                diffArray.put(tempDiff);
                     }
                 }
                 // A flag still set here means the section had no technicians key, so the
                 // all-technicians label gets an entry of its own, quoted the same way.
                 if(allTech){
                      fieldName = "null";
                      prev_value = "null";
                      curr_value = "null";
                      JSONObject tempDiff = new JSONObject();
                      String value = "\"$"+bnd.getString("sdp.request.share.alltechs")+"\"";
                      fieldName = bnd.getString("request.requestsharewith", new Object[] {WorkOrderUtil.getInstance().resolveColumnName(bnd,TECHNICIAN,null)});
                      curr_value = value;
                      tempDiff.put("field", fieldName);
                      tempDiff.put("current_value", curr_value );
                      tempDiff.put("previous_value", prev_value);
                      tempDiff.put("filter_entity",bnd.getString("sdp.request.share.title"));
                      diffArray.put(tempDiff);
                 }
                 if(allUser){
                      fieldName = "null";
                      prev_value = "null";
                      curr_value = "null";
                      JSONObject tempDiff = new JSONObject();
                      String value = "\"$"+bnd.getString("sdp.request.share.allrequester")+"\"";
                      fieldName = bnd.getString("request.requestsharewith", new Object[] {WorkOrderUtil.getInstance().resolveColumnName(bnd,USER,null)});
                      curr_value = value;
                      tempDiff.put("field", fieldName);
                      tempDiff.put("current_value", curr_value );
                      tempDiff.put("previous_value", prev_value);
                      tempDiff.put("filter_entity",bnd.getString("sdp.request.share.title"));
                      diffArray.put(tempDiff);
                 }
            }
            // Mirrors the Added handling, using the share-remove label for each field.
            if(shareHistoryJson.optJSONObject("Removed") != null){
                JSONObject removedJson = shareHistoryJson.getJSONObject("Removed");
                boolean allTech = false;
                boolean allUser = false;
                if(removedJson.has(USER_SCOPE)){
                           JSONArray user_scope = removedJson.optJSONArray(USER_SCOPE);
                           for(int i=0;i<user_scope.length();i++){
                            if(user_scope.get(i).equals("technician")){
                                allTech = true;
                            }else if(user_scope.get(i).equals("requester")){
                                allUser = true;
                            }
                        }
                 }
                 Iterator removeKeys = removedJson.keys();
                 while(removeKeys.hasNext()){
                     String key = (String)removeKeys.next();
                     if(!key.equals(USER_SCOPE)){
                     JSONObject tempDiff = new JSONObject();
                     // Resets these values per key, so the previous entry's text cannot carry into
                     // this one.
                     fieldName = "null";
                     prev_value = "null";
                     curr_value = "null";
                     
                     if(key.equals(TECHNICIAN) && allTech){
                     allTech = false;
                 JSONArray techArray = removedJson.optJSONArray(TECHNICIAN);
                     techArray.put("$"+bnd.getString("sdp.request.share.alltechs"));
                 String value = techArray.toString();
                 fieldName = bnd.getString("request.requestshareremove", new Object[] {WorkOrderUtil.getInstance().resolveColumnName(bnd,key,null)});
                 curr_value = value.substring(1,value.length()-1);
                 }else if(key.equals(USER) && allUser){
                    allUser=false;
                    JSONArray userArray = removedJson.optJSONArray(USER);
                    userArray.put("$"+bnd.getString("sdp.request.share.allrequester"));
                    String value = userArray.toString();
                    fieldName = bnd.getString("request.requestshareremove", new Object[] {WorkOrderUtil.getInstance().resolveColumnName(bnd,key,null)});
                    curr_value = value.substring(1,value.length()-1);
                }else {
                           String value = removedJson.optJSONArray(key).toString();
                           fieldName = bnd.getString("request.requestshareremove", new Object[] {WorkOrderUtil.getInstance().resolveColumnName(bnd,key,null)});
                           curr_value = value.substring(1,value.length()-1);                        
                        }
                     tempDiff.put("field", fieldName);
                     tempDiff.put("current_value", curr_value );
                     tempDiff.put("previous_value", prev_value);
                     tempDiff.put("filter_entity",bnd.getString("sdp.request.share.title"));
                     diffArray.put(tempDiff);
                 }
                 }
                 if(allTech){
                          fieldName = "null";
                          prev_value = "null";
                          curr_value = "null";
                          JSONObject tempDiff = new JSONObject();
                          String value = "\"$"+bnd.getString("sdp.request.share.alltechs")+"\"";
                          fieldName = bnd.getString("request.requestshareremove", new Object[] {WorkOrderUtil.getInstance().resolveColumnName(bnd,TECHNICIAN,null)});
                          curr_value = value;
                          tempDiff.put("field", fieldName);
                          tempDiff.put("current_value", curr_value );
                          tempDiff.put("previous_value", prev_value);
                          tempDiff.put("filter_entity",bnd.getString("sdp.request.share.title"));
                          diffArray.put(tempDiff);
                 }
                 if(allUser){
                    fieldName = "null";
                    prev_value = "null";
                    curr_value = "null";
                    JSONObject tempDiff = new JSONObject();
                    String value = "\"$"+bnd.getString("sdp.request.share.allrequester")+"\"";
                    fieldName = bnd.getString("request.requestshareremove", new Object[] {WorkOrderUtil.getInstance().resolveColumnName(bnd,USER,null)});
                    curr_value = value;
                    tempDiff.put("field", fieldName);
                    tempDiff.put("current_value", curr_value );
                    tempDiff.put("previous_value", prev_value);
                    tempDiff.put("filter_entity",bnd.getString("sdp.request.share.title"));
                    diffArray.put(tempDiff);
                           }
            }
            // Comment changes show old and new text. A value that StringUtil's EqualsNULL treats
            // as null is replaced by the localized "none" label.
            if(shareHistoryJson.has(TECH_COMMENTS)){
                 fieldName = "null";
                 prev_value = "null";
                 curr_value = "null";
                 JSONObject tempDiff = new JSONObject();
                 JSONObject  tech_comments = shareHistoryJson.getJSONObject(TECH_COMMENTS);
        String oldComment = tech_comments.get("oldComment").toString();
        String newComment = tech_comments.get("newComment").toString();
        if(StringUtil.getInstance().EqualsNULL(oldComment)){
            oldComment = bnd.getString("sdp.admin.requesterDef.none") ;
        }
        if(StringUtil.getInstance().EqualsNULL(newComment)){
                    newComment = bnd.getString("sdp.admin.requesterDef.none") ;
        }
          fieldName = WorkOrderUtil.getInstance().resolveColumnName(bnd,TECH_COMMENTS,null);
          curr_value = newComment;
          prev_value = oldComment;
          tempDiff.put("field", fieldName);
          tempDiff.put("current_value", curr_value );
          tempDiff.put("previous_value", prev_value);
          tempDiff.put("filter_entity",bnd.getString("sdp.request.share.title"));
              diffArray.put(tempDiff);
            }
            if(shareHistoryJson.has(USER_COMMENTS)){
                 fieldName = "null";
                 prev_value = "null";
                 curr_value = "null";
                 JSONObject tempDiff = new JSONObject();
                 JSONObject  user_comments = shareHistoryJson.getJSONObject(USER_COMMENTS);
        String oldComment = user_comments.get("oldComment").toString();
        String newComment = user_comments.get("newComment").toString();
        if(StringUtil.getInstance().EqualsNULL(oldComment)){
            oldComment = bnd.getString("sdp.admin.requesterDef.none") ;
        }
        if(StringUtil.getInstance().EqualsNULL(newComment)){
                    newComment = bnd.getString("sdp.admin.requesterDef.none") ;
        }
                 fieldName = WorkOrderUtil.getInstance().resolveColumnName(bnd,USER_COMMENTS,null);
                 curr_value = newComment;
                 prev_value = oldComment;
                 tempDiff.put("field", fieldName);
                 tempDiff.put("current_value", curr_value );
                 tempDiff.put("previous_value", prev_value);
                 tempDiff.put("filter_entity",bnd.getString("sdp.request.share.title"));
               diffArray.put(tempDiff);
            }
            diffArray.put(diffObject);
}
        else if(operation.equals("SCRIPT") || operation.equals("custom_function")){
               // Only JSON descriptions produce an entry. RESULT is localized when it equals
               // success or failure in any letter case, and otherwise stays as stored.
               if(isJSONValid((String)historyRow.get("DESCRIPTION"))){
                          JSONObject scriptHistoryJSON = new JSONObject((String)historyRow.get("DESCRIPTION"));
                          String result = scriptHistoryJSON.optString("RESULT");                          
                          if(result.toLowerCase().equals("success")){
                         result = bnd.getString("sdp.admin.scriptaction.success");
                          }else if(result.toLowerCase().equals("failure")){
                         result = bnd.getString("sdp.admin.scriptaction.failure");
                }
                           String executionDetails = result;
                           String customFunctionName = "";
                           // The function name prefix is added only when the run came from a
                           // business rule or a life cycle. Otherwise the details are just the
                           // result text.
                           if(operation.equals("custom_function")){
                                customFunctionName = scriptHistoryJSON.optString("NAME")+" - ";
                           }
                          if(BUSINESS_RULE_WORKFLOW.equals(scriptHistoryJSON.optString("OPERATION_INVOKE"))){
                                  // For example, a custom_function named f with ACTION_ID 7 from a
                                  // business rule gives "f - " plus the executed-rule text, then
                                  // the localized result label, " : " and the result.
                                  executionDetails = customFunctionName + bnd.getString("sdp.admin.scriptaction.executed.businessruleid", new Object[] { scriptHistoryJSON.optString("ACTION_ID")}) + " "+ bnd.getString("common.result")+" : " +result;
                               }else if("life_cycle".equals(scriptHistoryJSON.optString("OPERATION_INVOKE"))){
                                                  String lifeCycleName = scriptHistoryJSON.optString("actionName");
                                                  String transitionName = scriptHistoryJSON.optString("EXECUTED_TRANSITION_NAME");
                                                  String ruleName = scriptHistoryJSON.optString("subActionName");
                                                 executionDetails = customFunctionName+bnd.getString("request.history.executedfrom.rule",new Object[] {lifeCycleName,transitionName,ruleName})+" "+ bnd.getString("common.result")+" : "+result;
                                }
                         // Custom functions append MESSAGE when present and leave filter_entity
                         // unset. Script actions use the script label as both the field and the
                         // filter.
                         if(operation.equals("custom_function")) {
                                diffObject.put("field", bnd.getString("sdp.requests.runscript.name"));
                                if(!scriptHistoryJSON.isNull("MESSAGE")){
                                                executionDetails = executionDetails + " "+ bnd.getString("common.message")+" : "+ scriptHistoryJSON.optString("MESSAGE");
                                                           
                                }
                         }else{
                                diffObject.put("field", bnd.getString("sdp.admin.scriptaction"));
                                diffObject.put("filter_entity", bnd.getString("sdp.admin.scriptaction"));
                         }
                                diffObject.put("current_value", executionDetails);
                                diffObject.put("previous_value", "");
                                diffArray.put(diffObject);
                        }
        }else if(operation.equals("LIFE_CYCLE_FAILURE")){
                          // Life cycle failures may add up to three entries: the failure source, a
                          // transition or status-change message, and the failure reason.
                          if(isJSONValid(historyRow.get("DESCRIPTION").toString())){
                                 JSONObject lifeCycleFailurejson = new JSONObject(historyRow.get("DESCRIPTION").toString());
                                 diffObject.put("field", bnd.getString("sdp.requests.history.operation")); 
                                 filter_entity = bnd.getString("request.history.operationdenied");
                                 // Stays "-" unless LIFE_CYCLE_FAILURE_SOURCE is present and
                                 // resolves to a resource key.
                                 String currentValue = "-";
                                 if(lifeCycleFailurejson.has("LIFE_CYCLE_FAILURE_SOURCE")){
                                                JSONObject sourceJson = new JSONObject();
                                                sourceJson.put("field", bnd.getString("sdp.requests.history.operation")); 
                                                String sourceOfFailure = lifeCycleFailurejson.getString("LIFE_CYCLE_FAILURE_SOURCE");
                                                try{
                                                               currentValue = bnd.getString(sourceOfFailure);
                                                }catch(MissingResourceException e) {
                                                               logger.log(Level.FINE, "Given key is not a resource property key");
                                                }
                                 }
                                 diffObject.put("current_value", currentValue);
                                 diffObject.put("previous_value", "");
                                 diffObject.put("filter_entity", filter_entity);
                                 diffArray.put(diffObject);
                               if(lifeCycleFailurejson.has("ACTION_INFO_JSON")){
                                                JSONObject messageJSON = new JSONObject();
                                                messageJSON.put("field", bnd.getString("common.message"));
                                                JSONObject actionInfo = lifeCycleFailurejson.getJSONObject("ACTION_INFO_JSON");
                                                String sourceStatusName = actionInfo.optString("source_node");
                                                String targetStatusName = actionInfo.optString("target_node");
                                                String message = null;
                                                // A named transition gives the transition-failed
                                                // text; otherwise the status-change text is used
                                                // when source and target differ. If neither applies,
                                                // the entry keeps only its field label.
                                                if(actionInfo.has("EXECUTED_TRANSITION_NAME") && !actionInfo.isNull("EXECUTED_TRANSITION_NAME")){
                                                               message = bnd.getString("request.history.transition.failed",new Object[] {sourceStatusName,targetStatusName});
                                                }else if(sourceStatusName != null && !sourceStatusName.equals(targetStatusName)){
                                                               message = bnd.getString("request.history.status.change.failed",new Object[] {sourceStatusName,targetStatusName});
                                                }
                                                if(message != null){
                                                               messageJSON.put("current_value", message);
                                                               messageJSON.put("previous_value", "");
                                                               messageJSON.put("filter_entity", filter_entity);
                                                }
                                                diffArray.put(messageJSON);
                               }
                               if(lifeCycleFailurejson.has("LIFE_CYCLE_FAILURE_REASON")){
                                                JSONObject reasonJson = new JSONObject();
                                                reasonJson.put("field", bnd.getString("sdp.admin.rule.addrule.action.negate.message"));
                                                String reasonForFailure=lifeCycleFailurejson.get("LIFE_CYCLE_FAILURE_REASON").toString();
                                                String[] reasonParams=null;
                                                // Optional reason parameters are converted to
                                                // strings and used as the message arguments.
                                                if(lifeCycleFailurejson.has("LIFE_CYCLE_FAILURE_REASON_PARAMS")){
                                                               JSONArray reasonParamsJSONArr = lifeCycleFailurejson.getJSONArray("LIFE_CYCLE_FAILURE_REASON_PARAMS");
                                                               reasonParams = new String[reasonParamsJSONArr.length()];
                                                               for(int i=0;i<reasonParamsJSONArr.length();i++){
                                                                        reasonParams[i] = reasonParamsJSONArr.get(i).toString();
                                                }
                                                }
                                                try{
                                                               reasonForFailure = bnd.getString(reasonForFailure, reasonParams);
                                                }catch(MissingResourceException e) {
                                                               logger.log(Level.FINE, "Given key is not a resource property key");
                                                }
                                                reasonJson.put("current_value", reasonForFailure);
                                                reasonJson.put("previous_value", "");
                                                reasonJson.put("filter_entity", filter_entity);
                                                diffArray.put(reasonJson);
                               }
                           }
        }else if("RECOMMEND_TEMPLATE".equals(operation)){
            fieldName = bnd.getString( "sdp.admin.requesttemplate.name" );
            try{
                // DESCRIPTION holds a template id. A non-numeric id or a failed lookup gives an
                // empty name instead of an error.
                curr_value = WOTemplateUtil.getInstance().getTemplateName( Long.parseLong((String)historyRow.get("DESCRIPTION"))) ;
            }catch ( Exception ex ){
                curr_value = "";
            }
            diffObject.put("field", fieldName);
            diffObject.put("current_value", curr_value );
            diffObject.put("previous_value", prev_value);
            diffObject.put("filter_entity", filter_entity );
                         // Puts the template entry first: element 0 is copied to the end, then
                         // overwritten. For example, [a, b] becomes [a, b, a] and then [t, b, a].
                         if( diffArray.length()>0 ){
                                 diffArray.put((Object)diffArray.get(0) );
                         }
                diffArray.put(0,diffObject);
        }
        else if( diffArray.length() <= 0 && historyRow.get("DESCRIPTION") != null && !operation.equals("TECHNICIANMARKING")
               && !operation.equals("REPLY") && !operation.equals("RESEND") 
               && !operation.equals("FORWARD") && !operation.equals("CHAT_CONVERSATION") 
               && !operation.equals("CHAT_CREATE") && !operation.equals("CREATE")) {
            String desc = (String)historyRow.get("DESCRIPTION");
            if(operation.equals("FCR")){
                // Matches only when the stored text equals the current user's localized "marked"
                // text; anything else shows as unmarked.
                if(desc.equals(bnd.getString("sdp.requests.viewrequest.fcrmarked"))) {
                    curr_value = bnd.getString("sdp.requests.viewrequest.fcrmarksuccessmsg");  
                }                            
                else {
                    curr_value = bnd.getString("sdp.requests.viewrequest.fcrunmarksuccessmsg");              

                }
            }
            else if(operation.equals("REQAPPROVAL")){

                    fieldName = bnd.getString("sdp.purchase.defconfig.poapp");
                    curr_value = desc;
                    filter_entity = bnd.getString("sdp.change.changedetails.approval");
            }            
            else if(operation.equals("REQAPPROVALERROR")){

                    fieldName = bnd.getString("sdp.approvalRestriction.invalidEmail");
                    curr_value = desc;
                    filter_entity = bnd.getString("sdp.change.changedetails.approval");
            }
            else if(operation.equals("ApprovalReminder")){

                    fieldName = bnd.getString("sdp.approval.reminder.request.history.sent");
                    curr_value = desc;
                    filter_entity = bnd.getString("sdp.change.changedetails.approval");
            }
            else if(operation.equals("Approve")){

                    fieldName = bnd.getString("sdp.purchase.printpreview.approvedby");
                    curr_value = desc;
                    filter_entity = bnd.getString("sdp.change.changedetails.approval");
            }
            else if(operation.equals("Reject")){

                    fieldName = bnd.getString("sdp.puchase.POStatusChange.title6");
                    curr_value = desc;
                    filter_entity = bnd.getString("sdp.change.changedetails.approval");
            }
            else if(operation.equals("RESENDAPPROVAL")){

                    fieldName = bnd.getString("sdp.purchase.defconfig.poapp");
                    curr_value = desc;
                    filter_entity = bnd.getString("sdp.change.changedetails.approval");
            }else if(operation.equals("DELETEAPPROVAL")){

                    fieldName = bnd.getString("sdp.request.approval.submission")+" "+bnd.getString("sdp.project.history.to");
                    // Approval deletion text is stored HTML-encoded and decoded here for display.
                    curr_value = XSSEncoder.getInstance().decodeHTML(desc);
                    filter_entity = bnd.getString("sdp.change.changedetails.approval");
            }else if(operation.equals("SKIP_APPROVAL_STAGE")){
                    fieldName = bnd.getString("request.approve.level");
                    // DESCRIPTION must hold a numeric approval stage id; it is resolved to the
                    // stage name.
                    curr_value = ApprovalUtil.getInstance().getStageName(Long.valueOf(desc));
                    filter_entity = bnd.getString("sdp.change.changedetails.approval");
            }else if(operation.equals("SKIP_APPROVAL_LEVEL")){
                    fieldName = bnd.getString("request.approve.level");
                    curr_value = desc;
                    filter_entity = bnd.getString("sdp.change.changedetails.approval");
            }
            else if(operation.equals("REQ_CONVER")){
                // The conversation message is placed inside the field label, and the current value
                // is the requestid parameter.
                fieldName = bnd.getString("sdp.request.conversation.history.message", new Object[] {desc});
                curr_value = request.getParameter("requestid");
            }
            else if(operation.startsWith("ZIA_REOPEN")){
                // Reopen classifications set only the field label, so the current value stays
                // "null".
                if(operation.equals("ZIA_REOPEN_VALID")){
                                    fieldName = bnd.getString("zia.reopen.valid.mail.message");
                    }
                    else if(operation.equals("ZIA_REOPEN_NOISE")){
                                    fieldName = bnd.getString("zia.reopen.noise.mail.message");
                    }
                    else if(operation.equals("ZIA_REOPEN_UNKNOWN")){
                                    fieldName = bnd.getString("zia.reopen.unknown.mail.message");
                    }
                    else if(operation.equals("ZIA_REOPEN_NONEWTICKET")){
                                    fieldName = bnd.getString("zia.reopen.nonewticket.mail.message");
                    }
            }
            else if(operation.equals("ZIA_SUGGESTION_APPLIED")){
                fieldName = bnd.getString("ziasuggested.template.applied");
            }
            else if(operation.equals("ZIA_SUGGESTION_REJECTED")){
                                    fieldName = bnd.getString("ziasuggested.template.rejected");
                                    curr_value = WorkOrderUtil.getInstance().resolveColumnValue(bnd,"TEMPLATEID",desc,null);
            }
            else if(operation.equals("MERGEWITH") || operation.equals("DELETEREQUESTDEPENDENCY") || operation.equals("ADDREQUESTDEPENDENCY") || operation.equals("EDITORCHANGED"))
            {
                curr_value = desc;
            }
            else if(operation.equals("SPLIT") || operation.equals("SPLITTEDFROM") ) {
                    // Shows the last space-separated word of the description. For example, "split
                    // into 42" gives "42".
                    String[] val = StringUtil.getInstance().makeStringArray(StringUtil.getInstance().makeVector(desc, " "));
                    curr_value =  val[val.length - 1];
            }
            else if(operation.equals("STOPTIMER")) {
                    // The comma-separated description values become the arguments of the
                    // timer-stop message. For example, "a,b" fills its first two placeholders.
                    String[] values =  StringUtil.getInstance().makeStringArray(StringUtil.getInstance().makeVector(desc, ","));
                    curr_value =  bnd.getString("sdp.request.approval.timer.stop",values);
            }
            else if(operation.equals("STARTTIMER")) {
                    String[] values =  StringUtil.getInstance().makeStringArray(StringUtil.getInstance().makeVector(desc, ","));
                    curr_value = bnd.getString("sdp.request.approval.timer.start",values);
                                    
            }  
            else if("ONBEHALFOF".equals(operation)) {
               fieldName = bnd.getString("sdp.requests.history.reqcreatedonbehalfof");
               // The current value is the resolved name of the operation owner, not the
               // description text.
               curr_value = (String)WorkOrderUtil.getInstance().resolveColumnValue(bnd,"OPERATIONOWNERID",historyRow.get("OPERATIONOWNERID").toString(),null);
            }  
            else if("FR_SLA".equals(operation)) {
               // Escalation details come from unescaped JSON. The level and the mail recipient are
               // joined with an HTML double line break.
               JSONObject frSLAJSON = new JSONObject(desc.replaceAll("&quot;","\"")); 
               curr_value= bnd.getString("sdp.request.firstresponseElapsed",new Object[]{frSLAJSON.get("LEVEL").toString()});
               curr_value+= "<br><br>";
               curr_value += bnd.getString("sdp.request.escation.mailsentto", new Object[]{frSLAJSON.getString("MAILUSER")});
            }
            else if("SLA".equals(operation)) {
               JSONObject frSLAJSON = new JSONObject(desc.replaceAll("&quot;","\"")); 
               curr_value= bnd.getString("sdp.request.resolutionElapsed",new Object[]{frSLAJSON.get("LEVEL").toString()});
               curr_value+= "<br><br>";
               curr_value += bnd.getString("sdp.request.escation.mailsentto", new Object[]{frSLAJSON.getString("MAILUSER")});
            }
            else if( "REQUESTING_REVOKE_CANCEL".equals(operation) ) {
               fieldName = bnd.getString("sdp.viewrequest.onhold.statuscomments");
               curr_value = desc;  
               filter_entity = bnd.getString("sdp.revoke.cancel");
            }    
            else if( "UPDATE".equals(operation) ) {
                // Checks this update's diffs again. If any is ASSIGNEDTIME, which createDiffObject
                // drops when either side is missing or zero, no placeholder is added, and the
                // final UPDATE check then returns null so the row is hidden.
                Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), new Long(((Long)historyRow.get("HISTORYID")).longValue()), 0);                
                DataObject dob = DBUtilities.getInstance().getRows("WorkOrderHistoryDiff", c);
                Iterator itr = dob.getRows("WorkOrderHistoryDiff",c);
                while(itr.hasNext()){
                    Row diffRow = (Row)itr.next();
                    if(diffRow.get("COLUMNNAME").equals("ASSIGNEDTIME")){
                        diffObject=null;
                    }
                }
            } 
            else {
                // Any other operation uses its own name as a column name for the label, with the
                // description as the value.
                fieldName = getFieldName( bnd, operation, null );
                curr_value = desc;
            }
            if(diffObject != null){
                diffObject.put("field", fieldName);
                diffObject.put("current_value", curr_value);
                diffObject.put("previous_value", prev_value);
                diffObject.put("filter_entity",filter_entity);
                diffArray.put(diffObject);
            }
        }
        else if( operation.equals("Approve") && historyRow.get("DESCRIPTION") != null ) {
                    String desc = (String)historyRow.get("DESCRIPTION");
                    fieldName = bnd.getString("sdp.purchase.printpreview.approvedby");
                    curr_value = desc;
                    filter_entity = bnd.getString("sdp.change.changedetails.approval");
                    diffObject.put("field", fieldName);
                    diffObject.put("current_value", curr_value);
                    diffObject.put("previous_value", prev_value);
                    diffObject.put("filter_entity",filter_entity);
               if(diffObject != null){
                
                diffArray.put(diffObject);
            }
            }
            else if( operation.equals("Reject") && historyRow.get("DESCRIPTION") != null ) {
                    String desc = (String)historyRow.get("DESCRIPTION");
                    fieldName = bnd.getString("sdp.puchase.POStatusChange.title6");
                    curr_value = desc;
                    filter_entity = bnd.getString("sdp.change.changedetails.approval");
                    diffObject.put("field", fieldName);
                    diffObject.put("current_value", curr_value);
                    diffObject.put("previous_value", prev_value);
                    diffObject.put("filter_entity",filter_entity);
               if(diffObject != null){
                
                diffArray.put(diffObject);
            }
            }
        else if( operation.equals("ASSET_SET_TO_NULL") || operation.equals("CI_SET_TO_NULL") ) {            
            diffObject.put("field", fieldName);
            diffObject.put("current_value", curr_value);
            diffObject.put("previous_value", prev_value);
            diffObject.put("filter_entity", bnd.getString("sdp.header.newasset"));
            diffArray.put(diffObject);
        }
        else if( operation.equals("SPACE_SET_TO_NULL") ) {            
            diffObject.put("field", fieldName);
            diffObject.put("current_value", curr_value);
            diffObject.put("previous_value", prev_value);
            diffObject.put("filter_entity", bnd.getString("space.field"));
            diffArray.put(diffObject);
        }
        else if(operation.equals("NOTES_ATT_ADD") || operation.equals("NOTES_ATT_DELETE")){
            fieldName = bnd.getString("notes.id");
            // DESCRIPTION must be non-null here; it holds the id of the note whose attachment
            // changed.
            curr_value = historyRow.get("DESCRIPTION").toString();
            diffObject.put("field", fieldName);
            diffObject.put("current_value", curr_value);
            diffObject.put("previous_value", "null");
            diffObject.put("filter_entity", bnd.getString("sdp.common.note"));
            diffArray.put(diffObject);
        }
        // Tells iterateHistoryRowsForJson to drop an update that shows nothing.
        if(diffArray.length() <= 0 && operation.equals("UPDATE")){
            return null;
        }
        return diffArray;
    }

    /**
     * This method is used to create the non editable diff for History table in 
     * Request.
     * @param bnd
     * @param row
     * @param historyRow
     * @return
     * @throws Exception
     */
     private JSONObject createDiffObject(SDResourceBundle bnd, Row row, Row historyRow) throws Exception {
        JSONObject diffObject= new JSONObject();
        String operation = (String)historyRow.get("OPERATION");
        // A missing column name becomes the literal text "null", so the string comparisons below
        // never see null.
        String columnName = ((row.get("COLUMNNAME")) != null) ? (String) row.get("COLUMNNAME") : "null";
        String fieldName = columnName;
        Long workOrderId = (Long) historyRow.get("WORKORDERID");
        String curr_value = "";
        String prev_value = "";
        String filter_entity ="null";
        
        Long userId = HdServiceDeskUtil.getInstance().getUserId(); 
        String sdUserType = ServiceDeskUtil.getInstance().getUserType();

        // Columns in this list hold epoch milliseconds and are formatted in the viewer's time
        // format.
        List time_operations = Arrays.asList("Ts_starttime", "Ts_endtime","COMPLETEDTIME","LAST_TECH_UPDATE",
        		"UDF_DATE", "GUDF_DATE","RESPONDEDTIME", "RESOLVEDTIME", "DUEBYTIME","FR_DUETIME",
        		"OPERATIONTIME", "ASSIGNEDTIME", "CREATEDTIME", "STARTTIME", "RequestRespondedTime","OLA_DUETIME","SCHEDULEDSTARTTIME", "SCHEDULEDENDTIME");
        // For long text columns, the diff row's id is sent instead of the text.
        if(columnName.equals("RESOLUTION") || columnName.equals("FULLDESCRIPTION") || columnName.equals("Description")) {
            curr_value = ((row.get("HISTORYDIFFID")).toString());
            if(columnName.equals("RESOLUTION"))
            {
                filter_entity = bnd.getString("common.resolution");
            }
        }
        else if (columnName.equals("APPROVAL_MAIL_CONTENT")){
            fieldName = bnd.getString("zia.approval.mailcontent");	    
            // Approval mail content is stored HTML-encoded and decoded for display.
            curr_value = XSSEncoder.getInstance().decodeHTML(row.getString("CURRENT_VALUE"));
         }
        else if (columnName.equals("ZIA_PREDICTED_AS")){
            fieldName = bnd.getString("zia.approval.predictedas");	    
            curr_value = (String)row.get("CURRENT_VALUE");
         }
        else if (columnName.equals("USER_VERIFIED_AS")){
            fieldName = bnd.getString("zia.approval.verifiedas");	    
            curr_value = (String)row.get("CURRENT_VALUE");
         }

        else if( columnName.equals("NOTE") ) {
           curr_value = ((row.get("HISTORYDIFFID")).toString());
           // Note changes rename the history operation so that the display name and icon read as
           // note events.
           if(operation.equals("CREATE"))
           {
               historyRow.set("OPERATION", "NOTESCREATED");
           }
            else if(operation.equals("DELETE"))
            {
                historyRow.set("OPERATION", "NOTESDELETED");
            }
            else if(operation.equals("UPDATE"))
            {
                historyRow.set("OPERATION", "NOTESUPDATE");
            }
           filter_entity = bnd.getString("sdp.common.note");
        }
        else{
            // The cancel-request flag never shows as a field; only the cancellation reason is
            // shown.
            if("IS_CANCEL_REQUESTED".equals(columnName)) {
                    return null;
            }
            if( "CANCEL_REQUESTED_REASON".equals( columnName) ) {
                // The cancellation reason is shown only on REQUESTING_CANCEL rows; any other
                // operation hides it.
                if("REQUESTING_CANCEL".equals(operation)) {
                fieldName = bnd.getString("sdp.viewrequest.onhold.statuscomments");
                if(row.get("CURRENT_VALUE")!=null ) {
                    curr_value = (String) row.get("CURRENT_VALUE");  
                }
                filter_entity = bnd.getString("sdp.requesting.cancel");
            }
            else {
                return null;
            }
            }
            else if(operation.equals("LINKREQUESTFROM") || operation.equals("LINKREQUESTTO") || operation.equals("DELINKREQUESTTO") || operation.equals("DELINKREQUESTFROM")){
                fieldName = "null";
                if (row.get("PREV_VALUE") != null) {
                    prev_value = (String) row.get("PREV_VALUE");
                }
                if (row.get("CURRENT_VALUE") != null) {
                    curr_value = (String) row.get("CURRENT_VALUE");
                }
            }
            else if(operation.equals("UPDATE_CONVTYPE") || operation.equals("UPDATE_NOTIFYTYPE")){
                                   // Conversation and notification visibility changes are
                                   // technician-only. A previous value of "0" reads as private to
                                   // public, and any other value as public to private. PREV_VALUE
                                   // must be non-null.
                                   if(!sdUserType.equals("Technician")){
                                                  return null;
                                   }
                fieldName ="";
                if(operation.equals("UPDATE_CONVTYPE")){
                    fieldName = bnd.getString("request.conversationid");
                }else{
                    fieldName = bnd.getString("request.notificationid");
                }
                Long historyId = (Long)row.get("HISTORYID");
                String isPublic  = row.get("PREV_VALUE").toString();
                if(isPublic.equals("0")){
                    prev_value =  bnd.getString( "sdp.dashboard.common.private" );
                     curr_value =  bnd.getString( "sdp.dashboard.common.public" );   
                }else{
                     prev_value =  bnd.getString( "sdp.dashboard.common.public" );
                     curr_value =  bnd.getString( "sdp.dashboard.common.private" );     
                }
      
            }
            else if(operation.equals("ASSIGN")){
                fieldName = "null";
                // Assignment diffs resolve both sides to display names, keyed by the column name.
                curr_value = (String)WorkOrderUtil.getInstance().resolveColumnValue(bnd,columnName,row.get("CURRENT_VALUE"),null);
                prev_value =  (String)WorkOrderUtil.getInstance().resolveColumnValue(bnd,columnName,row.get("PREV_VALUE"),null);
            } else if(columnName.equals("TIMESPENTONREQ")){
                if (row.get("PREV_VALUE") != null) { 
                    prev_value = WorkOrderUtil.getInstance().getDisplayTime(new Long(row.get("PREV_VALUE").toString()));
                }
                if (row.get("CURRENT_VALUE") != null) {
                    curr_value = WorkOrderUtil.getInstance().getDisplayTime(new Long(row.get("CURRENT_VALUE").toString()));
                }
            } else if (columnName.equals("ASSIGNEDTIME") && (row.get("PREV_VALUE") == null || Long.parseLong(row.get("PREV_VALUE").toString()) == 0 || row.get("CURRENT_VALUE") == null || Long.parseLong(row.get("CURRENT_VALUE").toString()) == 0)) {
            	 return null;
            } else if (time_operations.contains(columnName)) {
                 // Requesters never see OLA due times or scheduled start and end times.
                 if("Requester".equalsIgnoreCase(sdUserType) && ("OLA_DUETIME".equalsIgnoreCase(columnName) || "SCHEDULEDSTARTTIME".equalsIgnoreCase(columnName) || "SCHEDULEDENDTIME".equalsIgnoreCase(columnName))){     
                            return null;
                 }
                // Hold rows drop the start time label and leave both values empty.
                if (operation.equals("REQHOLD") && columnName.equals("STARTTIME")) {
                    fieldName = "null";
                } else {
                    // The markers "null", "-" and blank are treated as no time, leaving that side
                    // empty instead of failing to parse.
                    if (row.get("PREV_VALUE") != null && !row.get("PREV_VALUE").toString().equals("null") && !row.get("PREV_VALUE").toString().equals("-")  && !row.get("PREV_VALUE").toString().isEmpty()) {
                        prev_value = ServiceDeskUtil.getInstance().getTimeAsString(userId, Long.valueOf(Long.parseLong(row.get("PREV_VALUE").toString())), "") ;
                    }
                    if (row.get("CURRENT_VALUE") != null && !row.get("CURRENT_VALUE").toString().equals("null") && !row.get("CURRENT_VALUE").toString().equals("-")  && !row.get("CURRENT_VALUE").toString().isEmpty()) {
                        curr_value = ServiceDeskUtil.getInstance().getTimeAsString(userId, Long.valueOf(Long.parseLong(row.get("CURRENT_VALUE").toString())), "");
                    }
                }
            } else if(operation.equals("TECHNICIANMARKING")){
                  fieldName = "null";
                           try{
                                         // Marking details come from "data", either an object or
                                         // the first element of an array. Its USER is used as the
                                         // label and FROM and TO as formatted times. Any failure
                                         // is logged and leaves the "null" label and empty values.
                                         JSONObject jsonObject = new JSONObject(historyRow.get("DESCRIPTION").toString().replaceAll("&quot;","\""));
                                         if(jsonObject.has("data") && jsonObject.get("data")!= null){
                                                        JSONObject json = new JSONObject();
                                                        if(jsonObject.optJSONObject("data") != null){
                                                                      json = new JSONObject(jsonObject.get("data").toString());
                                                        }else if(jsonObject.optJSONArray("data") != null){
                                                                      json = ((JSONArray)jsonObject.get("data")).getJSONObject(0);
                                                        }
                                                        fieldName = String.valueOf(json.get("USER"));
                                         prev_value = SDUtil.getTimeAsString(userId, (Long)json.get("FROM"), "N/A");
                                         curr_value = SDUtil.getTimeAsString(userId, (Long)json.get("TO"), "N/A");
                                         }
                           } catch(Exception e) {
                                         logger.log(Level.INFO,"Exception while getting Technician marking details{0}",e);
                           }
                }else if(columnName.equals("ZIA_RECOMMENDED")){
                    fieldName = bnd.getString("sdp.common.comments");
                    curr_value = bnd.getString("zia.prediction.comments");
            } else if (columnName.contains("ID") || columnName.contains("ZIA")) {
                if (row.get("CURRENT_VALUE") != null) {
                            curr_value =  (String) WorkOrderUtil.getInstance().resolveColumnValue(bnd,fieldName,row.get("CURRENT_VALUE"),null);  
                    }
                if (row.get("PREV_VALUE") != null) {
                            prev_value =  (String) WorkOrderUtil.getInstance().resolveColumnValue(bnd,fieldName,row.get("PREV_VALUE"),null);  
                }
            }
            else if ("TOTAL_COST".equals(columnName) || "SERVICE_COST".equals(columnName)) {
            	// Cost changes are hidden from users not allowed to view cost on this work order.
            	// Values are shown with the base currency symbol and the global number format.
            	if( !ServiceTemplateUtil.getInstance().isUserAllowedToViewCost(workOrderId) ) {
           		 return null;
            	}
                String currencySymbol = new CurrencyUtil().getBaseCurrencySymbol();
                if ( row.get("CURRENT_VALUE") != null ) {
                    curr_value =  currencySymbol + " " + CommonUtil.getDoubleAsStringBasedOnGlobalConfig(Double.parseDouble((String) row.get("CURRENT_VALUE")));
                }
                if ( row.get("PREV_VALUE") != null ) {
                    prev_value =  currencySymbol + " " + CommonUtil.getDoubleAsStringBasedOnGlobalConfig(Double.parseDouble((String) row.get("PREV_VALUE")));                                        
                }
                fieldName = ("TOTAL_COST".equals(columnName) ? bnd.getString("sdp.common.totalcost") : bnd.getString("sdp.scatalog.servicecost"));
            }
            else if ("OLA_STATUS".equals(columnName)) {            	 
            	// OLA status is technician-only; both values must be non-null to be resolved.
            	if (!"Technician".equals(sdUserType)) {
                     return null;
                  }	 
                curr_value = row.get("CURRENT_VALUE").toString();
            	prev_value = row.get("PREV_VALUE").toString();
            	if ("OLA_STATUS".equals(columnName)) {            		
            		curr_value =  (String) WorkOrderUtil.getInstance().resolveColumnValue(bnd,fieldName,curr_value,null);  
            		prev_value =  (String) WorkOrderUtil.getInstance().resolveColumnValue(bnd,fieldName,prev_value,null);  
            	}
            }
            else if( operation.contains("worklog")) {
                fieldName = ProjectHistoryUtils.getInstance().getHistoryAttributeI18N(operation, fieldName, null, bnd);  
                filter_entity = bnd.getString("sdp.requests.common.worklog");
                // Worklog UDF metadata gives data types at index 0 and column names at index 1,
                // aligned by position. The data type picks the display format.
                Vector worklogUDF = ServiceDeskUtil.getInstance().getUserDefinedFields(MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields"));   
                String worklogDataType=null;
                if(!worklogUDF.isEmpty()){
                        Vector columnNameVector =(Vector) worklogUDF.get(1);
                        Vector dataTypevector =(Vector) worklogUDF.get(0);                        
                        int index = columnNameVector.indexOf(columnName);
                        if(index >= 0 ){
                                  worklogDataType =  dataTypevector.get(index).toString();
                        }
                }
                // Missing worklog values show "-". Decimal UDFs, date-time attributes, numeric
                // technician ids and, in MSP or SCP mode, numeric contract ids are converted to
                // display text.
                prev_value = (String) row.get("PREV_VALUE");
                if (prev_value != null) {
                         if(worklogDataType!=null && worklogDataType.contains("Decimal")){
                                        prev_value=CommonUtil.getDoubleAsString(Double.parseDouble(prev_value));
                         }else{
                                    if(WorkLogUtil.getInstance().getDateTimeAttributes().contains(columnName)) {
                                                  prev_value = com.calvodex.servicedesk.common.util.CommonUtil.getInstance().getDispTimeFromLong(new Long(prev_value));
                                     }else if(columnName.equals("Technicianid") && NumberUtils.isNumber(prev_value)){
                                                  prev_value = com.calvodex.servicedesk.common.util.CommonUtil.getInstance().getDispUserName(Long.valueOf(prev_value));
                                     }
                                     else if( ServiceDeskUtil.isMSPOrSCP() && columnName.equals("Contractid") && NumberUtils.isNumber(prev_value)) {
                                                    prev_value= MSPFactory.getMSPBillingUtil().getContractNameFromContractId(Long.valueOf(prev_value));
                                     }
                         }
                 } else {
                            prev_value="-";
                 }
                curr_value = (String) row.get("CURRENT_VALUE");
                 if (curr_value != null) {
                            if(worklogDataType!=null && worklogDataType.contains("Decimal")){
                                  curr_value=CommonUtil.getDoubleAsString(Double.parseDouble(curr_value));
                                }else{
                                                        if(WorkLogUtil.getInstance().getDateTimeAttributes().contains(columnName)) {
                                                                          curr_value = com.calvodex.servicedesk.common.util.CommonUtil.getInstance().getDispTimeFromLong(new Long(curr_value));
                                                           }else if(columnName.equals("Technicianid") && NumberUtils.isNumber(curr_value)){
                                                                          curr_value = com.calvodex.servicedesk.common.util.CommonUtil.getInstance().getDispUserName(Long.valueOf(curr_value));
                                                              } else if( ServiceDeskUtil.isMSPOrSCP() && columnName.equals("Contractid") && NumberUtils.isNumber(curr_value)) {
                                                                        curr_value = MSPFactory.getMSPBillingUtil().getContractNameFromContractId(Long.valueOf(curr_value));
                                                          }
                                 }
                 } else {
                                  curr_value="-";
                 }
            }
            else {
                // When the plain value columns are null, the encrypted value columns are shown
                // instead.
                if (row.get("CURRENT_VALUE") != null) {
                    curr_value = row.get("CURRENT_VALUE").toString();
                } else if (row.get("CURRENT_ENCRYPTED_VALUE") != null) { 
                    curr_value = row.get("CURRENT_ENCRYPTED_VALUE").toString();
                        }
                if (row.get("PREV_VALUE") != null) {
                    prev_value = row.get("PREV_VALUE").toString();
                } else if (row.get("PREV_ENCRYPTED_VALUE") != null) { 
                                  prev_value = row.get("PREV_ENCRYPTED_VALUE").toString();
                                  }
            }
        }
        // Post-processing by operation, applied whichever branch produced the values, to adjust
        // the field label or choose the filter label.
        if(operation.equals("ASSOCIATE_SR")){
             fieldName = bnd.getString("common.purchase.request");
        }
        else if(operation.contains("worklog")){
                fieldName = ProjectHistoryUtils.getInstance().getHistoryAttributeI18N(operation, fieldName, null, bnd);  
                filter_entity = bnd.getString("sdp.requests.common.worklog");
        }
        else if(operation.contains("task")){
                filter_entity = bnd.getString("sdp.header.newtask");
        } else if(operation.contains("checklist")){
                filter_entity = bnd.getString("sdp.header.checklist");
        } else if(operation.equals("CI_ASSOCIATED") || operation.equals("CI_DETACHED") || operation.equals("CI_SET_TO_NULL") || operation.equals("ASSET_ASSOCIATED") || operation.equals("ASSET_DETACHED") || operation.equals("ASSET_SET_TO_NULL"))
        {
            filter_entity = bnd.getString("sdp.header.newasset");
        } else if(operation.equals("SPACE_ASSOCIATED") || operation.equals("SPACE_DETACHED") || operation.equals("SPACE_SET_TO_NULL"))
        {
            filter_entity = bnd.getString("space.field");
        } else if(operation.equals("REQAPPROVAL") || operation.equals("RESENDAPPROVAL") || operation.equals("ADDREQAPPROVAL") 
        		|| "ADD_CLARIFICATION".equals(operation) || "UPDATE_CLARIFICATION".equals(operation) 
        		|| "ADD_REPLY".equals(operation) || "UPDATE_REPLY".equals(operation)
        		|| "mark_as_pending".equals(operation) || "mark_as_resolved".equals(operation)){
            filter_entity = bnd.getString("sdp.change.changedetails.approval");
        }else if(operation.equals("NOTES_ATT_ADD") || operation.equals("NOTES_ATT_DELETE")){
                filter_entity = bnd.getString("sdp.common.note");
            }
        // The previous side is derived, not read: a change to true reads as incident to service
        // request, and any other value as the reverse.
        if("IS_CATALOG_TEMPLATE".equals(columnName))  {
                curr_value = (String) row.get("CURRENT_VALUE");
                if( "true".equalsIgnoreCase(curr_value) ) {
                    curr_value = bnd.getString( "sdp.home.ssp.templates.tooltip.servicerequest");
                    prev_value = bnd.getString( "sdp.requests.view.incidentrequest");
                }
                else {
                    curr_value = bnd.getString( "sdp.requests.view.incidentrequest" );
                    prev_value = bnd.getString( "sdp.home.ssp.templates.tooltip.servicerequest" );
                }
            }
        // A CREATE carrying an attachment diff is renamed so that it displays as an attachment
        // addition.
        if(operation.equals("CREATE") && columnName.equals("ATTACHMENT")){
            historyRow.set("OPERATION", "ATT_ADD");
        }
        
        // For these approval and cancellation columns, the values are HTML-decoded only for the
        // listed operations.
        if( (operation.equals("REQUESTING_CANCEL") || "ADDREQAPPROVAL".equals(operation) || "REQAPPROVAL".equals(operation)|| "RESENDAPPROVAL".equals(operation) )
            && ( "APPR_TO".equals(columnName) || "APPR_MAILFAILEDTO".equals(columnName) || "CANCEL_REQUESTED_REASON".equals(columnName) || "APPR_LEVEL".equals(columnName) ) && curr_value!=null ) {
            curr_value = XSSEncoder.getInstance().decodeHTML(curr_value);
        }
        
        if (columnName.equals("MOVED")) {
            // The move details in the previous value are parsed as JSON after &quot; becomes a
            // single quote. created_time is reformatted for the viewer, falling back to "-".
            String temp = prev_value.replaceAll("&quot;","'");
            JSONObject moveHistory = new JSONObject(temp);
            if(moveHistory.has("created_time"))
            {
                Long time = moveHistory.getLong("created_time");
                String displayValue = ServiceDeskUtil.getInstance().getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), time, "-");
                moveHistory.put("created_time", displayValue);
            }
            prev_value =  moveHistory.toString();
        }
        if (getFieldName(bnd,fieldName,null) == "null" && curr_value.isEmpty() && prev_value.isEmpty()) {
        	return null;
        }
        // A null value left by any branch shows as the localized removed label.
        if (curr_value == null) {
			curr_value = bnd.getString("sdp.history.removed");
		}
		if (prev_value == null) {
			prev_value = bnd.getString("sdp.history.removed");
		}
        // The label goes through getFieldName, and empty values are sent as the literal text
        // "null".
        diffObject.put("field", getFieldName(bnd, fieldName,null));
        diffObject.put("current_value", ( !curr_value.isEmpty() ? curr_value : "null" ) );
        diffObject.put("previous_value", (!prev_value.isEmpty() ? prev_value : "null"));
        diffObject.put("filter_entity", filter_entity);
        return diffObject;
    }
    
     /**
      * True only for text that parses as a JSON object; JSON arrays and plain text return false.
      */
     public boolean isJSONValid(String test) {
            try {
                    new JSONObject(test);
            } catch (JSONException ex) {
                    return false;
            }
                  return true;
     }
     
     /**
      * Returns an unlocalized resource key. getOperationName localizes it, while the archive view
      * stores it as is. An unlisted operation is returned unchanged.
      */
     private String getWorkFlowOperationDisplayName(String operation) {
                String filter_entity;
                switch(operation){
                      case "WORKFLOW_CUSTOM_MENU":
                          filter_entity = "common.custom.menu";
                          break;
                      case "WORKFLOW_NEGATE":
                          filter_entity = "request.history.operationdenied";
                          break;
                      case "WORKFLOW_EXTERNAL_ACTION":
                          filter_entity = "external.action";
                          break;
                      case "WORKFLOW_E_MAIL_NOTIFICATION":
                          filter_entity = "sdp.admin.security.settings.email.notification";
                          break;
                      case "WORKFLOW_SMS_NOTIFICATION":
                          filter_entity = "notification.sms.action";
                          break;
                      case "WORKFLOW_TIMER_ACTION":
                          filter_entity = "timer.action";
                          break;
                      case "WORKFLOW_APPLIED_BUSINESS_RULE":
                          filter_entity = "sdp.requests.history.rule.applied";
                          break;
                      case "WORKFLOW_APPLIED_CUSTOM_TRIGGER":
                          filter_entity = "request.applied.ct";
                          break;
                      case "WORKFLOW_WEBHOOK":
                          filter_entity = "common.webhook";
                          break;
                      default:
                          filter_entity = operation;
                          break;
                }
         return filter_entity;
        }
     
      /**
       * Flattens workflow details into HTML for the archive page. Each entry becomes an encoded
       * "field : value" pair, and the pairs are joined with <br>.
       */
      public JSONObject constructArchiveWorkFlowHistory(String operation,Object historyDescription,SDResourceBundle bnd){
        JSONArray diffArray= new JSONArray();
        
        populateWorkFlowHistory(operation, historyDescription, bnd, diffArray);
        JSONObject arcHistoryDetails = new JSONObject();
        arcHistoryDetails.put("OPERATION", getWorkFlowOperationDisplayName(operation));
        StringBuilder comments = new StringBuilder();
        for(int i=0;i<diffArray.length();i++)
        {
            // An entry that lacks field or current_value is logged and skipped; the remaining
            // entries are still appended.
            try {
                JSONObject detail = diffArray.getJSONObject(i);
                if(i>0){
                    comments.append("<br>");
                }
                comments.append(XSSEncoder.getInstance().encodeHTML(detail.getString("field"))).append(" : ").append(XSSEncoder.getInstance().encodeHTML(detail.getString("current_value")));
            }
            catch (Exception e) {
                 logger.log(Level.SEVERE, "Exception while constructing workflow history for request archive history details page.");
                                   e.printStackTrace();
            }
        }
        // COMMENTS is set only when at least one pair was built, so callers must allow for its
        // absence.
        if(comments.length() > 0){
            arcHistoryDetails.put("COMMENTS", comments.toString());
        }
        return arcHistoryDetails;
     }
      
      /**
       * Resolves a workflow detail's value. value_key with value_params gives a formatted message;
       * value_key alone gives localized text; value_params alone gives a list; neither gives "".
       * If a key is missing, the raw key or params are used.
       */
      public String getDisplayValueFromHistoryJSON(JSONObject detailJSON,SDResourceBundle bnd){
          
          String currentValue = "";
                 if(detailJSON.has("value_key")){
                     if(detailJSON.has("value_params")){
                          try{
                              currentValue = bnd.getString(detailJSON.getString("value_key"),detailJSON.getJSONArray("value_params").toList().toArray());
                          }catch(MissingResourceException e){
                              // If the key is missing, the parameter array's JSON text is shown in
                              // place of the formatted message.
                              currentValue = detailJSON.getJSONArray("value_params").toString();
                          }
                     }else{
                          try{
                          currentValue = bnd.getString(detailJSON.getString("value_key"));
                          }catch(MissingResourceException e){
                              currentValue = detailJSON.getString("value_key");
                          }
                     }
                }else if(detailJSON.has("value_params")){
                     Object params = detailJSON.get("value_params");
                     if(params instanceof JSONArray){
                          JSONArray values = (JSONArray)params;
                          // Each parameter is localized when it is a resource key. The results are
                          // joined with ", ", so ["a","b"] with no matching keys gives "a, b".
                          for(Object val:values){
                              if(!currentValue.isEmpty()){
                               currentValue += ", ";
                              }
                              try{
                          currentValue += bnd.getString(val.toString());
                          }catch(MissingResourceException e){
                              currentValue += val.toString();
                          }
                         }
                     }else{
                              currentValue = params.toString();
                     }
                }
          return currentValue;
      }
      /**
       * DESCRIPTION must be non-null and a JSON object with a "details" array; anything else adds
       * nothing. The loop is inside the try, so an exception on one detail stops all remaining
       * details.
       */
      public void populateWorkFlowHistory(String operation,Object historyDescription,SDResourceBundle bnd,JSONArray diffArray){
                     if(isJSONValid(historyDescription.toString())){
                        try{
                                      JSONObject historyJSON = new JSONObject(historyDescription.toString());
                                    if(historyJSON.has("details")){
                                        JSONArray detailsArr = historyJSON.getJSONArray("details");
                                        for(Object detail : detailsArr){
                                                   JSONObject diffObject = new JSONObject();
                                                   JSONObject detailJSON = (JSONObject) detail;
                                                   JSONObject displayObj = new JSONObject();
                                                   // Each detail's "field" is a resource key and is
                                                   // localized for the label.
                                                   displayObj.put("field", bnd.getString(detailJSON.getString("field")));
                                                   String currentValue = getDisplayValueFromHistoryJSON(detailJSON,bnd);
                                                   displayObj.put("current_value",currentValue);
                                                   if(detailJSON.has("filter_entity")){
                                                                       diffObject.put("filter_entity",bnd.getString(detailJSON.getString("filter_entity")));
                                                    }else{
                                                                       String filterEntityStr = "";
                                                                       // When a detail names no filter entity, the
                                                                       // operation picks one. Operations not listed, such
                                                                       // as WORKFLOW_APPLIED_BUSINESS_RULE, get an empty
                                                                       // label.
                                                                       switch(operation){
                                                                             case "WORKFLOW_CUSTOM_MENU":
                                                                                    filterEntityStr = bnd.getString("common.custom.menu");
                                                                              break;
                                                                             case "WORKFLOW_NEGATE":
                                                                                    filterEntityStr = bnd.getString("request.history.operationdenied");
                                                                              break;
                                                                             case "WORKFLOW_EXTERNAL_ACTION":
                                                                                    filterEntityStr = bnd.getString("external.action");
                                                                              break;
                                                                             case "WORKFLOW_E_MAIL_NOTIFICATION":
                                                                                    filterEntityStr = bnd.getString("sdp.admin.security.settings.email.notification");
                                                                              break;
                                                                             case "WORKFLOW_SMS_NOTIFICATION":
                                                                                    filterEntityStr = bnd.getString("notification.sms.action");
                                                                              break;
                                                                             case "WORKFLOW_WEBHOOK":
                                                                                    filterEntityStr = bnd.getString("common.webhook");
                                                                              break;
                                                                             case "WORKFLOW_TIMER_ACTION":
                                                                                    filterEntityStr = bnd.getString("timer.action");
                                                                              break;
                                                                             default:break;
                                                                       }
                                                                                  displayObj.put("filter_entity",filterEntityStr);
                                                    }
                                                                       diffArray.put(displayObj);
                                             }
                                   }
                    }
                    catch (Exception e) {
                                 logger.log(Level.SEVERE, "Exception while constructing workflow history for request history details page.");
                                               e.printStackTrace();
                   }
  }
      }
}
