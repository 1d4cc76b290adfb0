/*
 * Holds request (work order) operations used by spreadsheet import, task notifications, purchase
 * and problem detaching, and service-to-incident checks. All of them read and write through the
 * persistence layer's DataObject, Row and Criteria types. Import is the longest path.
 * addRequestFromXls turns each sheet row into Properties. setPropertyDetailsToWOBean builds a
 * WorkOrder bean from them and trims it to the template, using handleWOBeanAllowedValues to drop
 * values that are not allowed. invokeAddRequestAPICall then adds the bean through the internal add
 * API. Before import, getExtraFieldsImportReq and getExtrafieldsImportString report sheet values
 * that match no known name. The conversion check chains isUnapprovedPendingServiceRequest,
 * getSRToPOAndPRAssociation and hasRestrictionForSRToIncidentConvert.
 */
package com.adventnet.servicedesk.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.servlet.util.APIUtil;
import com.adventnet.servicedesk.servlet.util.RequestOperationUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.mailutils.RequestMailUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.util.XLSParser;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Callers obtain an instance through getInstance rather than the protected constructor, so an
 * implementation registered under the util key can stand in for this class.
 */
public class WorkOrderOperationUtil
{
    private WorkOrderUtil woUtil=null;
    private static Logger logger = Logger.getLogger(WorkOrderOperationUtil.class.getName());
           /**
            * Shared instance returned by getInstance; it stays null until the first call fills it,
            * and later calls return it without a new lookup.
            */
           public static WorkOrderOperationUtil wou = null;
           
           public static final String STRING_ZERO = "0";
           public static final String STRING_EMPTY = "";
           /**
            * Compared case-insensitively in handleWOBeanAllowedValues, so a field whose text is
            * the word null is treated as having no value.
            */
           public static final String STRING_NULL  = "null";
           protected WorkOrderOperationUtil(){}
           /**
            * On the first call it asks ServiceDeskUtil for the class registered under
            * WORKORDEROPERATIONAL_UTIL and caches the result. If that lookup yields null or
            * throws, a plain instance of this class is cached instead. Every exception is caught
            * here, so the method never returns null despite its throws clause.
            */
           public static WorkOrderOperationUtil getInstance()throws Exception
           {
             try{
                if(wou==null)                                            
                 {
                    wou = (WorkOrderOperationUtil)ServiceDeskUtil.getInstance().getUtilClassInstance("WORKORDEROPERATIONAL_UTIL",null);
                    if(wou==null){
                       wou = new WorkOrderOperationUtil();
                    }
                 }
               }catch(Exception e){
                  // Any failure in the lookup, including in ServiceDeskUtil.getInstance itself,
                  // falls back to this class, so callers still get a working instance.
                  wou = new WorkOrderOperationUtil();
               }
               return wou;
           }
    
    
    
    /**
     * Emails the owner of the request linked to an external task when that task is updated. It
     * loads the task's name/value rows and the link to the request. Subject and body come from the
     * DCTaskUpdate templates, filled from the request's notification data, and every task property
     * is added to the body before one system mail is sent. No mail is sent when the task has no
     * linked request, the request has no owner, or the owner has no e-mail address.
     */
    public void sendDCUpdateNotification(Long dcTaskId) throws Exception
    {
        Criteria crit = new Criteria( Column.getColumn("ExternalTaskDetails", "TASKID"), dcTaskId, 0 );
        // Task property rows are loaded up front; they are only read later, when the body is
        // built, after the owner and address checks pass.
        DataObject taskDO = DataAccessUtil.getInstance().get( "ExternalTaskDetails", crit );
        Criteria woCrit = new Criteria( Column.getColumn("WorkOrderToExternalTasks", "TASKID"), dcTaskId, 0 );
        DataObject woTaskDO = DataAccessUtil.getInstance().get( "WorkOrderToExternalTasks", woCrit );
         // Without a link row there is no request to report on, so the method ends silently.
         if( woTaskDO.containsTable("WorkOrderToExternalTasks") )
         {
             // If several requests link to the same task, getFirstValue picks only one of them,
             // and only that request's owner is notified.
             Long workOrderId = (Long)woTaskDO.getFirstValue( "WorkOrderToExternalTasks", "WORKORDERID");
             DataObject dObject=WorkOrderUtil.getInstance().getRequestNotificationDO(workOrderId,null,null);
             // The subject and body templates are looked up by the same DCTaskUpdate key and both
             // expanded against the same notification DataObject.
             String title = NotificationStringParser.getInstance().getSubjectConfiguration("DCTaskUpdate");
             title=NotificationStringParser.getInstance().getNotificationString(dObject,title);
             title = title.trim();
             // Expanded placeholders may carry HTML. Parsing the subject with Jsoup and keeping
             // only its text strips tags, so the mail title stays plain text while the body keeps
             // its markup.
             Document htmlDoc = Jsoup.parse(title);
             title=htmlDoc.text();
             String content = NotificationStringParser.getInstance().getContentConfiguration("DCTaskUpdate");
             content=NotificationStringParser.getInstance().getNotificationString(dObject,content);
             // OWNERID is taken from WorkOrderStates in the notification DataObject, so
             // getRequestNotificationDO must include that table for the owner to be found.
             Long ownerId = (Long)dObject.getFirstValue("WorkOrderStates", "OWNERID");
            if (ownerId != null )
            {
                String email = NotificationFactory.getInstance().getNotifyToAddress(ownerId,"E-Mail");
                if( email !=null )
                {
                    Iterator taskIter = taskDO.getRows( "ExternalTaskDetails" );
                    // Each property row becomes NAME:VALUE followed by a br tag. For example, rows
                    // (Host, pc1) and (State, done) give "Host:pc1<br/>State:done<br/>", in the
                    // order the rows come back.
                    StringBuffer props = new StringBuffer();
                    while( taskIter.hasNext() )
                    {
                        Row propRow = ( Row ) taskIter.next();
                        String paramName = ( String ) propRow.get( "PARAMNAME" );
                        String paramValue = ( String ) propRow.get( "PARAMVALUE" );
                        props.append( paramName );
                        props.append( ":" );
                        props.append( paramValue );
                        props.append( "<br/>" );
                    }
                    // replaceAll takes a regular expression, so the dollar sign of the
                    // $DCProperties placeholder is escaped. Every occurrence in the body is
                    // replaced.
                    content = content.replaceAll( "\\$DCProperties", props.toString() );
                    OutgoingMailBuilder mailBuilder = new OutgoingMailBuilder().setToAddress( email ).setTitle( title ).setDescription( content ).setSystemNotification( true );
                    // The HTML content type is set only when the global notification setting
                    // allows it; otherwise the builder's default content type applies, even though
                    // the body still holds br tags.
                    if( ServiceDeskUtil.getInstance().isHtmlEnabledForNotification() )
                    {
                        mailBuilder.setContentType( "text/html" );
                    }
                    OutgoingMail mail = mailBuilder.build();
                    NotificationFactory.getInstance().sendMail( mail );
                }
            }
         }
    }
    
    /**
     * Returns one Hashtable per external task linked to the request. Each holds every
     * PARAMNAME/PARAMVALUE pair of the task plus CREATED_TIME, CREATED_BY and TASKID. One joined
     * query fetches the link, detail and task tables, and the rows are then split back per task in
     * memory. A request with no linked tasks gives an empty list.
     */
    public ArrayList getExternalTasksForWO( Long workOrderID) throws Exception
    {
        ArrayList list = new ArrayList();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderToExternalTasks"));
        sql.addSelectColumn( Column.getColumn( "WorkOrderToExternalTasks", "*") );
        sql.addSelectColumn( Column.getColumn( "ExternalTaskDetails","*" ) );
        sql.addSelectColumn( Column.getColumn( "ExternalTask", "*") );
        // Both joins start from the link table on TASKID, so detail and task rows arrive in the
        // same DataObject as the links that select them.
        sql.addJoin(new Join("WorkOrderToExternalTasks", "ExternalTaskDetails",
                new String[] {"TASKID"}, new String[] {"TASKID"},
                2));
        sql.addJoin(new Join("WorkOrderToExternalTasks", "ExternalTask",
                new String[] {"TASKID"}, new String[] {"TASKID"},
                2));
        Criteria crit = new Criteria( Column.getColumn( "WorkOrderToExternalTasks", "WORKORDERID"), workOrderID, 0 );
        sql.setCriteria( crit );
        DataObject taskDO = DataAccessUtil.getInstance().get( sql );
        Iterator iter = taskDO.getRows( "WorkOrderToExternalTasks" );
        // The whole technician table is fetched once before the loop, so each task's creator name
        // is a map lookup rather than a query.
        Hashtable techs = ServiceDeskUtil.getInstance().getAllTechnician();
        while( iter.hasNext() )
        {
            Row row = ( Row ) iter.next();
            // These criteria filter the DataObject already in memory; no extra database query runs
            // per task.
            Criteria crit1 = new Criteria( Column.getColumn( "ExternalTaskDetails", "TASKID"), row.get( "TASKID" ), 0 );
            Criteria crit2 = new Criteria( Column.getColumn( "ExternalTask", "TASKID"), row.get( "TASKID" ), 0 );
            Row taskRow = taskDO.getRow("ExternalTask", crit2);
            Iterator iter1 = taskDO.getRows( "ExternalTaskDetails", crit1 );
            Hashtable table = new Hashtable( );
            while( iter1.hasNext() )
            {
                Row row1 = ( Row ) iter1.next();
                // A later detail row with the same PARAMNAME overwrites an earlier one, so each
                // key holds a single value.
                table.put( row1.get( "PARAMNAME" ), row1.get( "PARAMVALUE" ) );
            }
            // The fixed keys are put after the detail pairs, so they replace any detail parameter
            // that happens to use the same name.
            table.put( "CREATED_TIME", taskRow.get( "CREATEDTIME" ) );
            // CREATEDBY is used as the key into the technician table, so the stored value is
            // whatever that table maps the creator id to.
            table.put( "CREATED_BY", techs.get( taskRow.get( "CREATEDBY" ) ));
            table.put( "TASKID", row.getLong( "TASKID" ) );
            list.add( table );
        }
        return list;
    }
    /**
     * Builds the same list shape as getExternalTasksForWO, but reads the Arc_ link, detail and
     * task tables. The one difference is that TASKID is stored with get instead of getLong.
     */
    public ArrayList getArcExternalTasksForWO( Long workOrderID) throws Exception
    {
        ArrayList list = new ArrayList();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Arc_WOToExternalTasks"));
        sql.addSelectColumn( Column.getColumn( "Arc_WOToExternalTasks", "*") );
        sql.addSelectColumn( Column.getColumn( "Arc_ExternalTaskDetails","*" ) );
        sql.addSelectColumn( Column.getColumn( "Arc_ExternalTask", "*") );
        sql.addJoin(new Join("Arc_WOToExternalTasks", "Arc_ExternalTaskDetails",
                new String[] {"TASKID"}, new String[] {"TASKID"},
                2));
        sql.addJoin(new Join("Arc_WOToExternalTasks", "Arc_ExternalTask",
                new String[] {"TASKID"}, new String[] {"TASKID"},
                2));
        Criteria crit = new Criteria( Column.getColumn( "Arc_WOToExternalTasks", "WORKORDERID"), workOrderID, 0 );
        sql.setCriteria( crit );
        DataObject taskDO = DataAccessUtil.getInstance().get( sql );
        Iterator iter = taskDO.getRows( "Arc_WOToExternalTasks" );
        Hashtable techs = ServiceDeskUtil.getInstance().getAllTechnician();
        while( iter.hasNext() )
        {
            Row row = ( Row ) iter.next();
            Criteria crit1 = new Criteria( Column.getColumn( "Arc_ExternalTaskDetails", "TASKID"), row.get( "TASKID" ), 0 );
            Criteria crit2 = new Criteria( Column.getColumn( "Arc_ExternalTask", "TASKID"), row.get( "TASKID" ), 0 );
            Row taskRow = taskDO.getRow("Arc_ExternalTask", crit2);
            Iterator iter1 = taskDO.getRows( "Arc_ExternalTaskDetails", crit1 );
            Hashtable table = new Hashtable( );
            while( iter1.hasNext() )
            {
                Row row1 = ( Row ) iter1.next();
                table.put( row1.get( "PARAMNAME" ), row1.get( "PARAMVALUE" ) );
            }
            table.put( "CREATED_TIME", taskRow.get( "CREATEDTIME" ) );
            table.put( "CREATED_BY", techs.get( taskRow.get( "CREATEDBY" ) ));
            table.put( "TASKID", row.get( "TASKID" ) );
            list.add( table );
        }
        return list;
    }
    
    /**
     * Checks spreadsheet columns chosen in prop against the values the system knows, and returns
     * HTML table rows listing unknown values per field. For each field whose mapped column is not
     * "-1", it takes the field label from the resource bundle, the column header from prop, and
     * the id-to-name map of valid entries. It then hands all three to getExtrafieldsImportString,
     * which appends to the shared buffer.
     */
    public StringBuffer getExtraFieldsImportReq(HttpServletRequest request,Properties prop,Sheet xlsSheet,ArrayList headers) throws Exception {
      StringBuffer missedReqfield = new StringBuffer();
      Hashtable field=new Hashtable();
          SDResourceBundle bnd = new SDResourceBundle(request);
          String[] requestFields= new String[]{"Account","Site","Group","Technician","Status","Priority",
                "Level","Mode","Urgency","Impact","RequestType","Category","SubCategory","Item"};
           for(int i=0;i<requestFields.length-1;i++) {
             String fieldHeaders = requestFields[i];
             String xlsHeaders = "";
             String propString = "";

             // A property value of "-1" marks a field with no column chosen, so its branch is
             // skipped. A key missing from prop gives null, which is not "-1", so the branch is
             // still taken with a null header; the helper then matches no column and appends
             // nothing.
             if("status".equalsIgnoreCase(fieldHeaders) && !"-1".equalsIgnoreCase(prop.getProperty("status"))) {
               propString = bnd.getString("sdp.requests.common.status");
               xlsHeaders = prop.getProperty("status");
               field.putAll(SDUtil.getInstance().getAllStatusName());
             }
             else if("urgency".equalsIgnoreCase(fieldHeaders) && !"-1".equalsIgnoreCase(prop.getProperty("urgency"))) {
              propString = bnd.getString("sdp.itil.common.urgency");
              xlsHeaders = prop.getProperty("urgency");
              field.putAll(SDUtil.getInstance().urgencyDefinition());
           }
             else if("impact".equalsIgnoreCase(fieldHeaders) && !"-1".equalsIgnoreCase(prop.getProperty("impact"))) {
              propString = bnd.getString("ae.cmdb.source.impact");
              xlsHeaders = prop.getProperty("impact");
              field.putAll(SDUtil.getInstance().getImpactMap());
           }
           else if("requesttype".equalsIgnoreCase(fieldHeaders) && !"-1".equalsIgnoreCase(prop.getProperty("requesttype"))) {
              propString = bnd.getString("sdp.requests.common.requesttype");
              xlsHeaders = prop.getProperty("requesttype");
              field.putAll(SDUtil.getInstance().requestTypeDefinition());
           }
           else if("priority".equalsIgnoreCase(fieldHeaders) && !"-1".equalsIgnoreCase(prop.getProperty("priority"))) {
              propString = bnd.getString("sdp.requests.common.priority");
              xlsHeaders = prop.getProperty("priority");
              field.putAll(WorkOrderUtil.getInstance().priorityDefinition());
           }
           else if("level".equalsIgnoreCase(fieldHeaders) && !"-1".equalsIgnoreCase(prop.getProperty("level"))) {
              propString = bnd.getString("sdp.requests.common.level");
              xlsHeaders = prop.getProperty("level");
              field.putAll(WorkOrderUtil.getInstance().levelDefinition());
           }
           else if("mode".equalsIgnoreCase(fieldHeaders) && !"-1".equalsIgnoreCase(prop.getProperty("mode"))) {
              propString = bnd.getString("sdp.requests.common.mode");
              xlsHeaders = prop.getProperty("mode");
              field.putAll(WorkOrderUtil.getInstance().modeDefinition());
           }
           else if("category".equalsIgnoreCase(fieldHeaders) && !"-1".equalsIgnoreCase(prop.getProperty("category"))) {
              propString = bnd.getString("sdp.requests.common.category");
              xlsHeaders = prop.getProperty("category");
              field.putAll(WorkOrderUtil.getInstance().categoryDefinition());
           }
           else if("subcategory".equalsIgnoreCase(fieldHeaders) && !"-1".equalsIgnoreCase(prop.getProperty("subcategory"))) {
              propString = bnd.getString("sdp.common.subcategory");
              xlsHeaders = prop.getProperty("subcategory");
              field.putAll(WorkOrderUtil.getInstance().subCategoryDefinition());
           }
           else if("item".equalsIgnoreCase(fieldHeaders) && !"-1".equalsIgnoreCase(prop.getProperty("item"))) {
              propString = bnd.getString("sdp.common.item");
              xlsHeaders = prop.getProperty("item");
              field.putAll(WorkOrderUtil.getInstance().itemDefinition());
            }
            else if("technician".equalsIgnoreCase(fieldHeaders) && !"-1".equalsIgnoreCase(prop.getProperty("technician"))) {
              propString = bnd.getString("sdp.requests.common.technician");
              xlsHeaders = prop.getProperty("technician");
              field.putAll(ServiceDeskUtil.getInstance().getAllTechnician());
            }
            else if(ServiceDeskUtil.getInstance().isMSPLicense() && "account".equalsIgnoreCase(fieldHeaders) && !"-1".equalsIgnoreCase(prop.getProperty("account"))) {
              // The account branch runs only under an MSP licence; without it the field falls
              // through every later branch, none of which matches "account".
              propString = bnd.getString("sdp.msp.common.account");
              xlsHeaders = prop.getProperty("account");
              field.putAll(MSPFactory.getAccountUtil().getAllAccounts());
              
            }
            else if("site".equalsIgnoreCase(fieldHeaders) && !"-1".equalsIgnoreCase(prop.getProperty("site"))) {
              propString = bnd.getString("sdp.requests.common.site");
              xlsHeaders = prop.getProperty("site");
              field.putAll(ServiceDeskUtil.getInstance().getAllSite(true));
              
            }
            else if("group".equalsIgnoreCase(fieldHeaders) && !"-1".equalsIgnoreCase(prop.getProperty("group"))) {
              propString = bnd.getString("sdp.requests.viewrequest.listview.queue");
              xlsHeaders = prop.getProperty("group");
              field.putAll(QueueUtil.getInstance().getAllQueues());
            }
            // Called on every pass, whether or not a branch matched, with the same missedReqfield
            // buffer, so all fields append to one result.
            getExtrafieldsImportString(propString,xlsHeaders,xlsSheet,field,missedReqfield);
            // The map is reused across passes; clearing it keeps one field's valid names from
            // accepting values of the next field.
            field.clear();
        } 
           return missedReqfield;
       }
    
    /**
     * Reads the column whose header equals fieldXLS and collects its non-empty cell values in
     * lowercase. It removes every value that matches a valid name from field after lowercasing and
     * trimming. If anything is left, it appends one HTML row with the label and those values. The
     * buffer it was given is returned, so calls can be chained. Example: cells "Open", "Foo" with
     * valid names {Open} leave only "foo", appended as "foo." in the row.
     */
    public StringBuffer getExtrafieldsImportString(String requestFields,String fieldXLS,Sheet xlsSheet,Hashtable field,StringBuffer missedReqfield)throws Exception {
        XLSParser xlsParser = new XLSParser();
      // Headers are read again from the sheet itself, so the comparison below depends on the
      // sheet's first row, not on a list supplied by the caller.
      ArrayList headers = new ArrayList(xlsParser.getHeaders( xlsSheet ));
        int rowCount = xlsParser.getCurrentSheetRowCount( xlsSheet );
    // Indexed by sheet row. Slot 0 stays null because the copy below starts at row 1, skipping the
    // header row.
    String[] xlsFieldArray = new String[rowCount];
    java.util.List<String> xlsField =new java.util.ArrayList<String>();
    for (int i=0;i<headers.size();i++) {
        // When several headers equal fieldXLS, a later column overwrites values at the same row
        // index.
        if (headers.get(i).equals(fieldXLS)) {
            Cell[] columnEntry = xlsSheet.getColumn(i);
            for (int k=1;k<columnEntry.length;k++) {
                if (columnEntry[k]!=null)
                    xlsFieldArray[k] = columnEntry[k].getContents();
            }
        }
    }
    for (String s : xlsFieldArray)
    {
       // A value is skipped when its lowercase form is already listed. The check uses the
       // untrimmed text while the stored entry is trimmed, so "open " and "open" can both add
       // "open".
       if (s != null && s.length()>0)
       {  if(!xlsField.contains(s.toLowerCase())) {
                // These two labels allow several comma-separated names in one cell. User Groups
                // parts are kept untrimmed, while Solution Owner parts are trimmed.
                if("User Groups".equals(requestFields)){
                    String[] usergroupsid = s.toLowerCase().split(",");
                    for(int k=0;k<usergroupsid.length;k++){
                         xlsField.add(usergroupsid[k].toLowerCase());
                     }
                }
                else if("Solution Owner".equals(requestFields)){
                    String[] ownerNames = s.toLowerCase().split(",");
                    for(int k=0;k<ownerNames.length;k++){
                        xlsField.add(ownerNames[k].toLowerCase().trim());
                     }
                }
                else{
                    xlsField.add(s.toLowerCase().trim());
            }
        }
       }
    }
    // Valid names are the map's values, not its keys, lowercased and trimmed the same way as the
    // sheet values.
    List<String> DBField = new ArrayList<String>(field.values());
    List<String> DBFieldCase = new ArrayList<String>();
    for (int i=0;i<DBField.size();i++) {
       DBFieldCase.add(DBField.get(i).toString().toLowerCase().trim());
    }
    // removeAll drops every occurrence, so repeated entries of a valid name all disappear.
    xlsField.removeAll(DBFieldCase);
    if (xlsField != null && !xlsField.isEmpty())
    {
       // Output is one table row: the label in a cell styled impfieldname, then the unknown values
       // in a second cell.
       missedReqfield.append("<tr><td class='impfieldname'>");
        missedReqfield.append(requestFields);
        missedReqfield.append("</td><td>");
        for(String s : xlsField)
        {
           // Values come from the uploaded sheet and are HTML-encoded before being placed in the
           // markup.
           missedReqfield.append(XSSEncoder.getInstance().encodeHTML(s));
           missedReqfield.append(", ");
        }
        // Turns the comma of the final ", " into a period. For example, "foo, bar, " becomes "foo,
        // bar. ". This runs only when at least one value was appended.
        missedReqfield.setCharAt(missedReqfield.length()-2, '.');
        missedReqfield.append("</td></tr>");
    }
    return missedReqfield;
    }
    
    /**
     * Imports each data row of the sheet as a new request and returns the view name to forward to.
     * Header labels are first written to a fresh failedRequestsList.xls. Each non-empty row is
     * mapped to Properties through importProp, which maps a field name to a column header. The row
     * is then converted with setPropertyDetailsToWOBean and added with invokeAddRequestAPICall. A
     * row that throws is copied to the failed workbook and, with its error, to
     * failedRequestsListWithErrors.csv. Totals go to request attributes.
     */
    public String addRequestFromXls(HttpServletRequest req,String xlsfile,int sheetNo,Sheet xlsSheet,ArrayList headers,Properties importProp)throws Exception
    {
      
     SDResourceBundle bnd = new SDResourceBundle(req);
              String column = null;
              String value = null;
              String forward = "parseXLSFile";
              XLSParser xlsParser = new XLSParser();
              // The path only has to exist; the rows are read from the already parsed xlsSheet.
              if (new File(xlsfile).exists()){
                 BufferedWriter failedRecordsWithError = null;
                    
                  try{
                       // Both output files live in ../importxls relative to the working directory,
                       // and each import overwrites the lists from the previous one.
                       File failedRecords = new File(new StringBuffer().append("..").append(File.separator).
                       append("importxls").append(File.separator).append("failedRequestsList.xls").toString());
                      WritableWorkbook workbook = Workbook.createWorkbook(failedRecords);
                      workbook.createSheet("Failed List", 0);
                      WritableSheet excelSheet = workbook.getSheet(0);

                      failedRecordsWithError = new BufferedWriter(new OutputStreamWriter(
                      new FileOutputStream(new File(new StringBuffer()
                      .append("..").append(File.separator).append("importxls").append(File.separator)
                      .append("failedRequestsListWithErrors.csv").toString())),"UTF8"));
                      String row = null;
                      for(int i=0;i<headers.size();i++)
                      {
                          Label label = new Label(i,0,headers.get(i).toString());
                          excelSheet.addCell(label);
                      }
                      // The header-only workbook is written and closed here, then reopened below
                      // as a writable copy so failed rows can be added under the headers.
                      workbook.write();
                      workbook.close();
                      long rowCount =0;
                      long failedRecord = 0 ;
                      int iterate = 0;
                      // For sheet 0, row 0 is taken as headers and import starts at row 1. For any
                      // later sheet, reading starts at row 0.
                      if(sheetNo>0)
                      {iterate=0;}
                      else
                      {iterate=1;}
                      // rowCount is the last row index, one less than the sheet's row count, which
                      // is why the loop bound below uses <=.
                      rowCount =xlsParser.getCurrentSheetRowCount(xlsSheet)-1;
                      ArrayList localRow = new ArrayList();
                      File xls =new File(new StringBuffer().append("..").append(File.separator).
                              append("importxls").append(File.separator).append("failedRequestsList.xls").toString());
                      Workbook wb = Workbook.getWorkbook(xls);
                      WritableWorkbook failedWorkbook = Workbook.createWorkbook(xls,wb);
                      WritableSheet failedSheet = failedWorkbook.getSheet(0);
                      // The header-only sheet has one row, so this starts at 0. It is raised
                      // before each write, so the first failed row lands at row 1.
                      int failedRows=failedSheet.getRows()-1;
                      // Starts at rowCount and drops by one for each row with any non-empty cell;
                      // blank rows are never counted as failures.
                      long emptyRowsCount = rowCount;
                      long overStartTime = System.currentTimeMillis();
                      for(int j=iterate;j<=rowCount;j++)
                      {
                          long reqStartTime = System.currentTimeMillis();
                           try {
                               localRow = xlsParser.getRowFromSheet(xlsSheet, j);
                                    boolean canAdd=false;
                                    for(int k=0;k<localRow.size();k++)
                                    {
                                        // A row counts as data once any cell differs from the
                                        // empty string. The break makes each row lower
                                        // emptyRowsCount at most once.
                                        if(!"".equals(localRow.get(k)))
                                        {
                                            canAdd=true;
                                            emptyRowsCount-=1;
                                            break;
                                        }
                                    }
                                    if(canAdd)
                                    {
                                        // Every configured field is copied. A header that
                                        // importProp names but the sheet lacks gives that field an
                                        // empty value, which setPropertyDetailsToWOBean then
                                        // ignores.
                                        Enumeration e = importProp.propertyNames();
                                        WorkOrder woBean= (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                                        Properties prop = new Properties();
                                        while (e.hasMoreElements()) {
                                              column = (String) e.nextElement();
                                              value = (String) importProp.get(column);
                                              String reqValue="";
                                              if(headers.indexOf(value) != -1)
                                              {
                                                  // Assumes the cells in localRow line up with headers
                                                  // by position.
                                                  reqValue = (String)localRow.get(headers.indexOf(value));
                                              }
                                              prop.put(column, reqValue.trim());  
                                         }
                                        // When this option is posted under an SCP licence,
                                        // producttype is taken from the import settings, not from
                                        // a column.
                                        if(ServiceDeskUtil.isSCPLicense() && "1".equals(req.getParameter("productTypeConf")))
                                        {
                                            prop.setProperty("producttype",(String) importProp.get("producttype"));
                                         }
                                        // For MSP or SCP licences the row's properties pass
                                        // through handleConfigurationImport before the bean is
                                        // built from them.
                                        if(ServiceDeskUtil.isMSPOrSCP())
                                        {
                                            MSPFactory.getMSPDeskUtil().handleConfigurationImport(prop);    
                                        }
                                            woBean = this.setPropertyDetailsToWOBean(prop);
                                          // A row without a subject fails here, before any API
                                          // call, and is recorded like any other failed row.
                                          if(woBean.getSubject()==null ||"".equals(woBean.getSubject())){
                                              throw new Exception("Subject cannot be empty");
                                          }
                                         // Passing true makes any API failure throw, so the catch
                                         // below records the row as failed.
                                         this.invokeAddRequestAPICall(woBean,true);
                                    }
                              } catch (Exception ex)
                              {
                                failedRows=failedRows+1;
                                failedRecord=failedRecord+1;
                                ex.printStackTrace();
                                // The row is read again instead of using localRow, which still
                                // holds the previous row if reading this one threw.
                                ArrayList failedRow=xlsParser.getRowFromSheet(xlsSheet, j);
                                for(int i=0;i<failedRow.size();i++)
                                {
                                    // Each failed row takes the next free row of the failed sheet,
                                    // with cells in their original column order.
                                    Label label = new Label(i,failedRows,failedRow.get(i).toString());
                                    failedSheet.addCell(label);
                                    if(row != null){
                                        // The CSV line is the row's cells joined with commas,
                                        // without quoting. For example, cells "Printer" and "High"
                                        // give "Printer,High".
                                        row =row + ","+failedRow.get(i).toString();}
                                    else{
                                        row = failedRow.get(i).toString();}
                                }
                                if(row!=null){
                                   // Entries are numbered by failure count, such as "2) Subject
                                   // cannot be empty" with the row on the next line. A row with no
                                   // cells writes nothing.
                                   failedRecordsWithError.write(failedRecord+") "+ex.getMessage()+"\n"+row+"\n");}
                                // Cleared so the next failed row starts a new line instead of
                                // extending this one.
                                row = null;
                                      
                              }
                          long reqEndTime = System.currentTimeMillis();
                          // The time for each row is logged whether the row succeeded, failed or
                          // was blank.
                          logger.log(Level.INFO,"timeperreq : "+(reqEndTime-reqStartTime));
                        }
                          long overEndTIme = System.currentTimeMillis();
                          logger.log(Level.INFO,"timereqover : "+(overEndTIme-overStartTime));
                        localRow = null;
                        // The failed workbook is written only after every row has been processed;
                        // until then failed rows exist only in memory.
                        failedRecordsWithError.flush();
                        failedWorkbook.write();
                        failedWorkbook.close();
                        // On a later sheet row 0 was imported too, so one is added to make
                        // rowCount the number of rows read.
                        if(sheetNo>0){
                        rowCount+=1;}
                        // For sheet 0 with 11 rows (a header plus 10), rowCount is 10. If 2 rows
                        // are blank and 3 fail, totalRecords is 8 and successRecords is 5.
                        req.setAttribute("totalRecords", new Long(rowCount-emptyRowsCount));
                        req.setAttribute("successRecords", new Long(rowCount - failedRecord-emptyRowsCount));
                        req.setAttribute("failedRecords", new Long(failedRecord));
                }catch (Exception e)
                {
                   
                    // Reached when creating or writing the output files fails. The error is logged
                    // and exposed through operation_failed, and forward still becomes result.
                    String str = bnd.getString("sdp.inventory.importAssetAction.parseFailure");
                    if(e != null){
                        str = e.toString();
                    }
                    logger.log(Level.SEVERE, str, e);
                    req.setAttribute("operation_failed", e);
                }finally{
                        // The CSV writer is closed in every case. The failed workbook is closed
                        // only on the normal path.
                        if(failedRecordsWithError != null)
                        {
                            failedRecordsWithError.close();
                        }
                    }
                forward = "result";
             
              } else {
                  // The file-not-found path keeps the parse view and passes a posted forwardTo on
                  // as the attribute "true".
                  req.setAttribute("operation_failed", "File not found error");
                  forward = "parseXLSFile";
                  if(req.getParameter("forwardTo") != null)
                      req.setAttribute("forwardTo", "true");
              }
              return forward;
    }
    /**
     * Collects each request parameter whose name contains UDF_ into a map of field name to trimmed
     * value. Multi-field and radio parameters are taken only from their _Value variant and renamed
     * to the base field name. A null request gives an empty map.
     */
    public HashMap getWOAttributeValuesAsHashMap(HttpServletRequest request)throws Exception
    {
        HashMap returnMap = new HashMap();
        logger.log(Level.INFO,"Inside getWOAttributeValuesAsHashMap()....");
        if (request != null) {
            Enumeration params = request.getParameterNames();
            while(params.hasMoreElements()) {
                String formElementName = params.nextElement().toString();
                if (formElementName.indexOf("UDF_")!=-1) {
                     String elemValue = request.getParameter(formElementName);
                    // The multi-field table name comes from MDHSettings, so which parameters take
                    // this branch depends on that setting.
                    if(formElementName.indexOf(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"))>=0){
                        if(formElementName.indexOf("_Value")<0){
                            // Parameters of these fields without _Value are skipped, so only the
                            // value parameter reaches the map.
                            continue;
                        }
                        
                        elemValue = request.getParameter(formElementName);
                        // Checkbox in the name is swapped for Multi, so checkbox and multi-select
                        // parameters are stored under the same kind of key.
                        if(formElementName.indexOf("Checkbox")>=0){
                            formElementName = formElementName.replace("Checkbox", "Multi");
                        }
                        // The name is cut at the first _Value, so anything after it is dropped.
                        formElementName = formElementName.substring(0,formElementName.indexOf("_Value"));
                    } else if(formElementName.indexOf("WorkOrder_Radio_Fields")>=0){
                        if(formElementName.indexOf("_Value")<0){
                            continue;
                        }
                        
                        elemValue = request.getParameter(formElementName);
                        // For example, WorkOrder_Radio_Fields_UDF_CHAR1_Value becomes
                        // WorkOrder_Fields_UDF_CHAR1_Value here and WorkOrder_Fields_UDF_CHAR1 on
                        // the next line.
                        formElementName = formElementName.replace("Radio_","");
                        formElementName = formElementName.substring(0,formElementName.indexOf("_Value"));
                    }
                   
                    // When two parameters reduce to the same name, the one enumerated later
                    // overwrites the earlier value.
                    if (elemValue != null) {
                        returnMap.put(formElementName, elemValue.trim());
                    } else {
                        returnMap.put(formElementName, null);
                    }

                }
            }
        }

        return returnMap;
    }
    
     /**
      * Returns the FIELD_NAME of each Form_Customizer row marked mandatory for the CloseRequest
      * form. The list is cached under WOCLOSE_MANDATORYFIELDS and registered against the
      * Form_Customizer table. On an error it logs and returns what was gathered: null if the query
      * itself failed, and nothing is cached, so the next call queries again.
      */
     public ArrayList getWOCloseMandatoryFields(){
        List tableNames = new ArrayList();
        tableNames.add("Form_Customizer");
        // A cache hit skips the query entirely, and the cached list object itself is returned.
        ArrayList mcFields = (ArrayList) CacheManager.getCacheRepository().getFromCache( "WOCLOSE_MANDATORYFIELDS" );
        try{
            if( mcFields == null ){
                Criteria closeReqCrit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"),"CloseRequest" , 0);
                closeReqCrit = closeReqCrit.and(new Criteria(Column.getColumn("Form_Customizer", "MANDATORY"), true, 0));
                DataObject crDO = DataAccessUtil.getInstance().get("Form_Customizer", closeReqCrit);
                Iterator fcIter = crDO.getRows("Form_Customizer");
                String fldName = "";
                mcFields = new ArrayList();
                while (fcIter.hasNext()) {
                    fldName = (String)((Row)fcIter.next()).get("FIELD_NAME");
                    mcFields.add(fldName);
                }
                // Caching happens only after all rows were read, so a failure inside the loop
                // never stores a partial list.
                CacheManager.getCacheRepository().addToCache( "WOCLOSE_MANDATORYFIELDS", mcFields,tableNames );
                logger.log(Level.FINE," WOCLOSE_MANDATORYFIELDS : "+mcFields);
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE," error while getting WOCLOSE_MANDATORYFIELDS : "+ex);
        }
        return mcFields;
    }
     /**
      * In Add mode, it appends a WO_MarkTechnician row for the request to the given DataObject
      * without saving it, leaving the caller to persist woDO. In any other mode it reads the saved
      * marking and either updates TECHID on its first row or inserts a new row, saving at once. A
      * null technician, or a woDO without WorkOrder, changes nothing. Errors are logged and
      * swallowed, and the given woDO is returned in every case.
      */
     public DataObject markTechnician(Long technicianID, DataObject woDO, String mode){
        try{
             if(technicianID != null && woDO.containsTable("WorkOrder")){
                 // Mode is compared ignoring case, so "add" and "ADD" both take this branch.
                 if(mode.equalsIgnoreCase("Add")){
                     Row markTechRow = new Row("WO_MarkTechnician");
                     Row wo          = woDO.getRow("WorkOrder");
                     markTechRow.set("TECHID",technicianID );
                     markTechRow.set("WORKORDERID",wo.get("WORKORDERID"));
                     woDO.addRow(markTechRow);
                 }else{
                     // Outside Add mode the request id comes from woDO, but woDO itself is left
                     // unchanged; the marking is stored separately.
                     Long woID = (Long)woDO.getFirstValue("WorkOrder","WORKORDERID");
                     SelectQuery sql = new SelectQueryImpl(Table.getTable("WO_MarkTechnician"));
                     sql.addSelectColumn(Column.getColumn("WO_MarkTechnician", "*"));
                     sql.setCriteria(new Criteria(Column.getColumn("WO_MarkTechnician", "WORKORDERID"), woID, 0));
                     DataObject markDO = DataAccessUtil.getInstance().get(sql);
                     if(markDO != null && markDO.containsTable("WO_MarkTechnician")){
                       // Only the first existing marking is updated; any further rows for the same
                       // request keep their old technician.
                       Row markTechRow = markDO.getFirstRow("WO_MarkTechnician");
                       markTechRow.set("TECHID", technicianID);
                       markDO.updateRow(markTechRow);
                       ResourcesUtil.getInstance().update(markDO);
                     }else{
                       // No marking yet, so a new DataObject holding one row is built and added on
                       // its own.
                       markDO = DataAccessUtil.getInstance().constructDataObject();
                       Row markTechRow = new Row("WO_MarkTechnician");
                       markTechRow.set("WORKORDERID",woID);
                       markTechRow.set("TECHID",technicianID);
                       markDO.addRow(markTechRow);
                       ResourcesUtil.getInstance().add(markDO);
                     }
                 }
             }
         }catch(Exception ex){
             logger.log(Level.INFO,"Exception while marking the technician for the requestid..");
             ex.printStackTrace();
         }
         return woDO;
    }
    /**
     * Deletes all WO_MarkTechnician rows of the request. A failure is logged and not rethrown, so
     * callers cannot tell whether the delete happened.
     */
    public void deleteMarkedTechnicianForRequest(Long woID){
        try{
               Criteria woCR = new Criteria(Column.getColumn("WO_MarkTechnician", "WORKORDERID"),woID,0);
               ResourcesUtil.getInstance().delete(woCR);
        }catch(Exception ex){
            logger.log(Level.INFO,"Exception while deleting the marked technician for the requestid..",woID);
            ex.printStackTrace();
        }
    }
    /**
     * Reverse lookup: getKeyForValue searches the id-to-name map returned by requestTypeDefinition
     * for name, and its key is returned cast to Long.
     */
    public Long getRequestTypeId(String name, Long currentReqTypeId) throws Exception{
         return (Long) SDUtil.getInstance().getKeyForValue(SDUtil.getInstance().requestTypeDefinition(currentReqTypeId, false), name);
    }
    /**
     * Returns an object holding the id as a string and the type name when the id is in the request
     * type map; otherwise, or for a null id, it returns null. For example, id 3 named Incident
     * gives {"id":"3","name":"Incident"}.
     */
    public JSONObject getRequestTypeAsJSON( Long requestTypeid, Boolean selectAll) throws Exception{
        JSONObject requestType=null;
        if (requestTypeid != null) {
            Hashtable requestTypeMap = SDUtil.getInstance().requestTypeDefinition(null, selectAll);
            if(requestTypeMap.containsKey(requestTypeid)){
                requestType   = new JSONObject().put("id", requestTypeid.toString())
                                .put("name", requestTypeMap.get(requestTypeid));
            }
        }
        return requestType;
    }
    /**
     * Same reverse lookup as getRequestTypeId, over the closure code map built for
     * currentClosureId.
     */
    public Long getRequestClosureCodeID(String name, Long currentClosureId)throws Exception{
        return (Long) SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().requestClosureCodeHash(currentClosureId, false), name);
     }
    
    /**
     * Mirrors getRequestTypeAsJSON for closure codes: an id found in the map gives an id/name
     * object, anything else gives null.
     */
    public JSONObject getRequestClosureCodeAsJSON(Long ccID, Boolean selectAll) throws Exception{
        JSONObject closureCodeObj = null;
         if(ccID != null) {
            Hashtable closureCodeHash   = WorkOrderUtil.getInstance().requestClosureCodeHash(null, selectAll);
            if(closureCodeHash.containsKey(ccID)){
                closureCodeObj = new JSONObject().put("id", ccID.toString())
                                                 .put("name", closureCodeHash.get(ccID));
            }
        }
         return closureCodeObj;
    }
    
    /**
     * Removes every link between the request and purchase orders, then records a DETACH_WO event
     * in the history of each order that was linked.
     */
    public void dissociatePurchaseOrder(Long woID) throws Exception {
        logger.log(Level.FINE,"GOING TO DELETE PO ENTRY FOR WOID {0}", woID);
        Criteria woCrit = new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "WORKORDERID"), woID, 0);
        // The order ids are read before the delete, because the link rows are where they come
        // from.
        Vector poVec = DBUtilities.getInstance().getResultVector("WorkOrderToPurchaseOrder", woCrit, "PURCHASEORDERID");
        Long[] poIDs = (Long[]) poVec.toArray(new Long[poVec.size()]);
        ResourcesUtil.getInstance().delete(woCrit);
        PurchaseFactory factory = new PurchaseFactory("PurchaseOrder");
        for (Long poID : poIDs) {
            factory.addEventToPOHistory(poID, null, null, null, null, "WOID", woID, null, "DETACH_WO");
        }
        logger.log(Level.FINE,"DELETED THE PO ENTRY");
    }
    
    /**
     * Removes every link between the request and purchase requests, then adds a DETACH event to
     * each former request's history.
     */
    public void dissociatePurchaseRequest(Long woID) throws Exception {
        logger.log(Level.FINE,"GOING TO DELETE PR ENTRY FOR WOID {0}", woID);
        // Ids are fetched before the links are deleted, for the same reason as in
        // dissociatePurchaseOrder.
        Long[] prIDs = new PurchaseRequestRepository().getAssociatedPurchaseRequests(woID);
        Criteria woCrit = new Criteria(Column.getColumn("WOToPurchaseRequests", "WORKORDERID"), woID, 0);
        ResourcesUtil.getInstance().delete(woCrit);
        for (Long prID : prIDs) {
            WOToPOCommonUtil.getInstance().addEventToPRHistory(prID, "DETACH", "SERVICEREQUESTID", woID);
        }
        logger.log(Level.FINE,"DELETED THE PR ENTRY");
    }
    
    /**
     * Reads one PROBLEMID mapped to the request and asks ProblemManagementUtil to detach this
     * single incident from it, acting as the current user.
     */
    public void problemDissociation(Long woID) throws Exception {
        Criteria c = new Criteria(Column.getColumn("ProblemToIncidentMapping", "WORKORDERID"), woID, 0);
        Long problemID = (Long) DBUtilities.getInstance().getResultObject("ProblemToIncidentMapping", c, "PROBLEMID");
        logger.log(Level.FINE,"problemDissociation - problemID:: {0}", problemID);
        ProblemManagementUtil.getInstance().dissociateIncidentsFromProblem(problemID.toString(), new String[]{woID.toString()}, ServiceDeskUtil.getInstance().getUserId());
    }
    
    public boolean isSRAllowedToConvertAsIncident(Long woID, DataObject personalityDO) {
        // Passing null makes the permission checks use the current user.
        return isSRAllowedToConvertAsIncident(woID, personalityDO, null);
    }

    /**
     * Can a service request be converted as an incident?
     */
    public boolean isSRAllowedToConvertAsIncident(Long woID, DataObject personalityDO, Long userId) {
        boolean convertableRequest = false;
        try {
            // A null personalityDO is replaced by getWorkOrderBaseDO, so callers that already hold
            // WorkOrder and WorkOrderStates can skip that query.
            if (personalityDO == null) {
                personalityDO = getWorkOrderBaseDO(woID);
            }
            // Both tables must be present; otherwise the answer stays false without any further
            // checks.
            if (personalityDO.containsTable("WorkOrder") && personalityDO.containsTable("WorkOrderStates")) {
                boolean isPendingServiceUnApprovedRequest = isUnapprovedPendingServiceRequest(personalityDO);
                Row woRow = personalityDO.getFirstRow("WorkOrder");
                // HASPO and HASPR are unboxed when passed on as boolean, so a null flag throws.
                // The exception is caught below and the result stays false.
                Boolean hasPO = (Boolean) woRow.get("HASPO");
                Boolean hasPR = (Boolean) woRow.get("HASPR");
                // Conversion needs both parts: the request is pending and not approved, and the
                // purchase checks allow it.
                if (isPendingServiceUnApprovedRequest && hasRestrictionForSRToIncidentConvert(woID, hasPO, hasPR, userId)) {
                    convertableRequest = true;
                }
            }
            logger.log(Level.FINE,"Can Convert Ticket from Service To Incident {0}", convertableRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertableRequest;
    }

    /**
     * Checks for unapproved pending service request.
     *
     * @param personalityDO
     * @return - true - if service request is in pending and unapproved state
     *
     * @throws java.lang.Exception
     */
    private boolean isUnapprovedPendingServiceRequest(DataObject personalityDO) throws Exception {
        // Returns false when WorkOrder has no row, and true only for a pending status whose
        // approval state is not Approved.
        boolean isUnapprovedPendingSR = false;
        Row woRow = personalityDO.getFirstRow("WorkOrder");
        if (woRow != null) {
            Row wosRow = personalityDO.getFirstRow("WorkOrderStates");
            Long statusID = (Long) wosRow.get("STATUSID");
            Boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusID);
            // A status that is not pending is never reported, whatever its approval state.
            if (isPending) {
                Long apprStatusID = (Long) wosRow.get("APPR_STATUSID");
                // An approval status other than Approved counts as unapproved. A missing approval
                // status also counts, so a pending request that never entered approval gives true.
                if (apprStatusID != null) {
                    String apprStatusName = ApprovalUtil.getApprStatusName(apprStatusID, "None");
                    isUnapprovedPendingSR = !"Approved".equals(apprStatusName);
                } else {
                    isUnapprovedPendingSR = true;
                }
            }
        }
        return isUnapprovedPendingSR;
    }

    /**
     * Builds flags for linked purchase documents: haspo and hascancelledpo when order statuses
     * were found, haspr and hasclosedpr for purchase requests. With neither flag set it returns an
     * empty object without querying. For example, order statuses [Open, Canceled] give haspo true
     * and hascancelledpo true.
     */
    private JSONObject getSRToPOAndPRAssociation(Long woId, boolean hasPO, boolean hasPR) throws Exception {
        JSONObject srToPOAndPRAssociation = new JSONObject();
        if (!hasPO && !hasPR) {
            return srToPOAndPRAssociation;
        }
        Map srToPrAndPoStatus = getAssociatedPRAndPOStatus(woId, hasPO, hasPR);
        if (srToPrAndPoStatus.containsKey("PO")) {
            srToPOAndPRAssociation.put("haspo", true);
            // Order status text is matched exactly as Canceled, while the request check below
            // looks for Closed.
            srToPOAndPRAssociation.put("hascancelledpo", ((ArrayList) srToPrAndPoStatus.get("PO")).contains("Canceled"));
        }
        if (srToPrAndPoStatus.containsKey("PR")) {
            srToPOAndPRAssociation.put("haspr", true);
            srToPOAndPRAssociation.put("hasclosedpr", ((ArrayList) srToPrAndPoStatus.get("PR")).contains("Closed"));
        }
        logger.log(Level.FINE,"Service Request to PO and PR association details {0}", srToPOAndPRAssociation);
        return srToPOAndPRAssociation;
    }

    /**
     * Returns true when conversion may be offered. With no linked purchase documents it is true at
     * once. Otherwise, since && binds tighter than ||, the first test fails when a caller that is
     * not the API system user lacks ModifyPurchaseOrder, or when a linked order is canceled. The
     * second test does the same for ModifyPR and a closed purchase request.
     */
    private boolean hasRestrictionForSRToIncidentConvert(Long woId, boolean hasPO, boolean hasPR, Long userId) throws Exception {
        boolean showLink = true;
        JSONObject srTOPOAndPRAssociation = getSRToPOAndPRAssociation(woId, hasPO, hasPR);
        if (srTOPOAndPRAssociation.length() > 0) {
            // The user is resolved only when purchase links exist, so callers without links never
            // trigger the lookup.
            if (userId == null) {
                userId = ServiceDeskUtil.getInstance().getUserId();
            }
            if (!ServiceDeskUtil.getInstance().isSystemUserInAPI() && 
                    !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPurchaseOrder", userId) ||
                    (srTOPOAndPRAssociation.has("haspo") && (Boolean) srTOPOAndPRAssociation.get("hascancelledpo"))) {//associated PO is cancelled
                showLink = false;
            } else if (!ServiceDeskUtil.getInstance().isSystemUserInAPI() && 
                    !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR", userId)||
                    (srTOPOAndPRAssociation.has("haspr") && (Boolean) srTOPOAndPRAssociation.get("hasclosedpr"))) {//associated PR is closed
                showLink = false;
            }
            }
        logger.log(Level.FINE,"Show link  for Convert Request from Service To Incident {0}", showLink);
             return showLink;
    }
    
    /**
     * Queries the serviceRequest model for purchase request and/or order status names of the
     * request and groups them by kind: PR and PO each map to a list of STATUSNAME values. Fields
     * are packed from index 0. For example, order-only gives [po_statusName, null] and both kinds
     * give [prStatusName, po_statusName].
     */
    private Map getAssociatedPRAndPOStatus(Long servicerequestid, boolean hasPO, boolean hasPR) throws Exception {
        String[] fields = new String[2];
        if (hasPR) {
        fields[0] = "prStatusName";
            if (hasPO) {
                fields[1] = "po_statusName";
            }
        } else if (hasPO) {
            fields[0] = "po_statusName";
        }
        QueryGenerator queryObj = new QueryGenerator("serviceRequest");
        queryObj.addFields(fields);
        queryObj.addCriteria(new Compare("service_request_id", servicerequestid, 0));
        DataObject dObj = new DOManager().getDataObject(queryObj);
        Row rowObj = null;
        Map srToPOAndPRStatusMap = new HashMap();

        // A kind whose table is missing from the result gets no key rather than an empty list,
        // which is why callers test containsKey.
        if (dObj.containsTable("purchaseRequestStatus")) {
            rowObj = null;
            ArrayList prAL = new ArrayList();
            Iterator it = dObj.getRows("purchaseRequestStatus");
            while (it.hasNext()) {
                rowObj = (Row) it.next();
                prAL.add((String) rowObj.get("STATUSNAME"));
            }
            srToPOAndPRStatusMap.put("PR", prAL);
        }
        if (dObj.containsTable("purchaseOrderStatus")) {
            rowObj = null;
            ArrayList poAL = new ArrayList();
            Iterator it = dObj.getRows("purchaseOrderStatus");
            while (it.hasNext()) {
                rowObj = (Row) it.next();
                poAL.add((String) rowObj.get("STATUSNAME"));
            }
            srToPOAndPRStatusMap.put("PO", poAL);
            
        }
        logger.log(Level.FINE,"Associated PO and PR status {0}", srToPOAndPRStatusMap);
        return srToPOAndPRStatusMap;
    }

    /**
     * Turns one imported row, keyed by field name, into a WorkOrder bean for the add API. It picks
     * the template, maps known fields to setters or name objects, and gathers requester,
     * technician and unknown fields. It then aligns resolved and completed times with the created
     * time. Fields the template lacks and values that are not allowed are dropped before the site,
     * group and technician checks. Mandatory fields still empty go to the system log rather than
     * failing.
     */
    public WorkOrder setPropertyDetailsToWOBean(Properties requestProp) throws Exception
    {
        WorkOrder woBean = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
        JSONObject requester = null;
        JSONObject technician = null;
        JSONObject additionalFields = null;
        if(ServiceDeskUtil.isMSPOrSCP())
        {
            // For MSP or SCP licences the technician starts as a bean object, so the licence
            // handler below can add to it before a name is seen.
            technician = EntityBeanObject.getNewBeanObject(Entity.getByName("technician"));
        }
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        String userType = ServiceDeskUtil.getInstance().getUserType(userID);
        boolean isCatalogTemplate = false;
        // reqtemplate wins over requesttemplate when both are present.
        String reqtemplate = requestProp.getProperty("reqtemplate")!=null?requestProp.getProperty("reqtemplate"):requestProp.getProperty("requesttemplate");
        Long templateID = null;
        if ( reqtemplate!= null && !"".equals(reqtemplate)) {
            templateID = WOTemplateUtil.getInstance().getTemplateId(reqtemplate);
            // An unknown template name falls back to the default template, and only a template
            // found by name can be a catalog template.
            if (templateID == null) {
                templateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
            } else {
                isCatalogTemplate = WOTemplateUtil.getInstance().isCatalogTemplate(templateID);
            }
        }
        else {
            templateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
        }
        woBean.setTemplateID(templateID);
        ArrayList tofill = new ArrayList();
        Enumeration e=requestProp.keys();
        while(e.hasMoreElements())
        {
            String field = (String)e.nextElement();
            String value = requestProp.getProperty(field);
            // Empty values are skipped, so such a field stays unset on the bean.
            if (value != null && !"".equals(value))
            {
                // Field names are matched ignoring case, except editor below, which must be
                // lowercase.
                if (field.equalsIgnoreCase("subject") || field.equalsIgnoreCase("title"))
                {
                    woBean.setSubject(value);
                }
                else if(field.equalsIgnoreCase("description"))
                {
                    // Line breaks become br tags and carriage returns become spaces before
                    // cleaning. For example, "a\r\nb" becomes "a <br>b".
                    value = value.replaceAll("\n", "<br>");
                    value = value.replaceAll("\r"," "); // NO I18N
                    value = StringUtil.getInstance().getCleanHTML(value);
                    woBean.setDescription(value);
                }
                else if (field.equalsIgnoreCase("resolution"))
                {
                    value = value.replaceAll("\n", "<br>");
                    value = value.replaceAll("\r"," "); // NO I18N
                    value = StringUtil.getInstance().getCleanHTML(value);
                    woBean.setResolutionContent(value);
                }
                else if(field.equalsIgnoreCase("priority"))
                {
                    // Lookup fields carry only a name here; handleWOBeanAllowedValues later checks
                    // that name against the template's allowed values.
                    JSONObject priority = new JSONObject();
                    priority.put("name",value);
                    woBean.put("priority",priority);
                }
                else if(field.equalsIgnoreCase("level"))
                {
                    JSONObject level = new JSONObject();
                    level.put("name",value);
                    woBean.put("level",level);
                }
                else if(field.equalsIgnoreCase("status"))
                {
                    // Setting a status depends on the current user's roles. Closing needs
                    // ClosingRequest, resolving needs ResolvingRequest, and putting on hold needs
                    // DisablingStopTimer; without the role the status is discarded and no status
                    // id is set.
                    Boolean onholdRoleCheck = ServiceDeskUtil.getInstance().isUserContainsRole("DisablingStopTimer");
                    Boolean closingRole = ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest");
                    Boolean resolvingRole = ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest");
                    // statusID is null when the name is not a known status, and then none of the
                    // branches below apply.
                    Object statusID = SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().statusDefinition(),value);
                    // For Closed with a resolved date and the resolving role, both dates are
                    // parsed as given. Otherwise the completed date becomes the completed time
                    // and, with the resolving role, also the resolved time.
                    if((statusID != null) && (value.equalsIgnoreCase("Closed"))) {
                        String resolvedDate = requestProp.getProperty("resolveddate");
                        String completedDate = requestProp.getProperty("completeddate");
                        if(!closingRole)
                        {
                            statusID=null;
                        }
                        else if(resolvingRole && (resolvedDate!=null && !"".equals(resolvedDate)))
                        {
                           woBean.setResolvedTime(Long.valueOf(APIUtil.getInstance().parseXLSDateValue(resolvedDate)));
                           if(completedDate!=null && !"".equals(completedDate)){
                           woBean.setCompletedTime(Long.valueOf(APIUtil.getInstance().parseXLSDateValue(completedDate))); 
                          }
                        }
                        else   
                        {
                           if(resolvingRole)
                           {
                               woBean.setResolvedTime(Long.valueOf(APIUtil.getInstance().parseXLSDateValue(completedDate)));
                           }
                           woBean.setCompletedTime(Long.valueOf(APIUtil.getInstance().parseXLSDateValue(completedDate))); 
                        }
                    }
                    else if((statusID != null) && (value.equalsIgnoreCase("Resolved")))
                    {
                        String resolvedDate = requestProp.getProperty("resolveddate");
                        // Resolved without the resolving role sets no status and no resolved time.
                        if(!resolvingRole)
                        {
                            statusID=null;
                        }
                        else
                        {
                            woBean.setResolvedTime(Long.valueOf(APIUtil.getInstance().parseXLSDateValue(resolvedDate)));
                        }
                    }
                    else if((statusID != null) && (value.equalsIgnoreCase("Onhold")))
                    {
                        if(!onholdRoleCheck)
                        {
                            statusID=null;
                        }
                    }
                    else if((statusID != null) && (value.equalsIgnoreCase("Cancelled")))
                    {
                        // A Cancelled status is imported as Open.
                        statusID = HdServiceDeskUtil.getInstance().getStatusID("Open");
                    }
                    else if((statusID != null) && (!HdServiceDeskUtil.getInstance().getIsPending((Long)statusID))) {
                        String completedTime = requestProp.getProperty("completeddate");
                        woBean.setCompletedTime(Long.valueOf(APIUtil.getInstance().parseXLSDateValue(completedTime)));
                    }
                    if(statusID != null){
                        woBean.setStatusID((Long)statusID);
                    }
                }
                else if(field.equalsIgnoreCase("mode"))
                {
                    JSONObject modeJson = new JSONObject();
                    modeJson.put("name",value);
                    woBean.put("mode",modeJson);
                }
                else if(field.equalsIgnoreCase("urgency"))
                {
                    JSONObject urgency = new JSONObject();
                    urgency.put("name",value);
                    woBean.put("urgency",urgency);
                }
                else if(field.equalsIgnoreCase("impact"))
                {
                    JSONObject impact = new JSONObject();
                    impact.put("name",value);
                    woBean.put("impact",impact);
                }
                else if(field.equalsIgnoreCase("impact_details"))
                {
                    woBean.put("impact_details",value);
                }
                else if(field.equalsIgnoreCase("requesttype"))
                {
                    JSONObject requesttype = new JSONObject();
                    requesttype.put("name",value);
                    woBean.put("request_type",requesttype);
                }
                else if(field.equalsIgnoreCase("site"))
                {
                    JSONObject site = new JSONObject();
                    site.put("name",value);
                    logger.log(Level.INFO,"Request Site Details given in Xls: {0}",site);
                    woBean.put("site",site);
                }
                else if(field.equalsIgnoreCase("category"))
                {
                    JSONObject category = new JSONObject();
                    category.put("name",value);
                    woBean.put("category",category);
                }
                else if(field.equalsIgnoreCase("subcategory"))
                {
                    JSONObject subcategory = new JSONObject();
                    subcategory.put("name",value);
                    woBean.put("subcategory",subcategory);
                }
                else if(field.equalsIgnoreCase("item"))
                {
                    JSONObject item = new JSONObject();
                    item.put("name",value);
                    woBean.put("item",item);
                }
                else if (field.equalsIgnoreCase("group"))
                {
                    JSONObject group = new JSONObject();
                    group.put("name", value);
                    logger.log(Level.INFO,"Request Group Details given in Xls: {0}",group);
                    woBean.put("group", group);
                }
                else if (field.equalsIgnoreCase("technician"))
                {
                    // The technician object may already exist from the licence setup; only its
                    // name is set here.
                    if(technician == null)
                    {
                        technician = new JSONObject();
                    }
                    technician.put("name", value);
                }
                else if(field.equalsIgnoreCase("requester"))
                {
                    if(requester == null)
                    {
                        requester = new JSONObject();
                    }
                    requester.put("name", value);
                }
                else if (field.equalsIgnoreCase("createddate") || field.equalsIgnoreCase("created date"))
                {
                    // Both createddate and "created date" reach here. The parsed date text goes
                    // through Long.valueOf, so text that is not a number throws and the row fails.
                    String createdTime = "";
                    createdTime = APIUtil.getInstance().parseXLSDateValue(value);
                    woBean.setCreatedTime(Long.valueOf(createdTime));
                }
                else if(field.equalsIgnoreCase("Account"))
                {
                    JSONObject account = new JSONObject();
                    account.put("name",value);
                    woBean.put("account",account);
                }
                else if(field.equals("editor") && isCatalogTemplate)
                {
                    // Editor is kept only for catalog templates. For other templates, editor and
                    // reqtemplate fall through to the branches below and become additional fields,
                    // which template filtering later drops unless the template has them.
                    JSONObject editor = new JSONObject();
                    editor.put("name", value);
                    woBean.put("editor",editor);
                }
                else if(field.equalsIgnoreCase("reqtemplate") && isCatalogTemplate)
                {
                   //do nothing template name is already handled  
                }
                else if (ServiceDeskUtil.isMSPOrSCP() && RequestMailUtil.getInstance().handleForOtherFields(field, value, woBean, technician, requester))
                {
                    //do nothing already handled additional Fields only remaining
                }
                else
                {
                   // A field that no branch claims, including one the MSP/SCP handler declines,
                   // becomes an additional field keyed by its name as given.
                   if(additionalFields== null)
                   {
                        additionalFields = new JSONObject();
                   }
                    additionalFields.put(field, value);  //adding to additional fields
                }
            }
        }
        // Without a requester value, the importing user becomes the requester and requester is
        // noted as a field still to fill.
        if(requester != null && requester.length() > 0)
        {
            woBean.put("requester", requester);
            logger.log(Level.INFO,"Requester Details given in Xls: {0}",requester);
                     
        }
        else
        {
            woBean.setRequesterID(userID);
            tofill.add("requester");
        }
        // Technician is put only if something set a name or other key; an empty object is left off
        // the bean.
        if(technician != null && technician.length() > 0)
        {
            logger.log(Level.INFO,"Technician Details given in Xls: {0}",technician);
            woBean.put("technician",  technician);
        }
        if(additionalFields != null && additionalFields.length() > 0)
        {
            woBean.put("udf_fields", additionalFields);
        }
        Long createdDate = woBean.getCreatedTime();
        Long resolvedDate = woBean.getResolvedTime(); 
        Long completedDate = woBean.getCompletedTime();
        // Times are made consistent. Completed is raised to created if earlier; then resolved is
        // lowered to completed if later, or else raised to created if earlier. For example,
        // created 100, resolved 300 and completed 200 give resolved 200, and created 100 with
        // resolved 50 and no completed give resolved 100.
        if(createdDate != null && completedDate != null && (createdDate > woBean.getCompletedTime()))
        {
            woBean.setCompletedTime(createdDate);
        }
        if(createdDate != null && resolvedDate != null)
        {
            if(woBean.getCompletedTime() != null && resolvedDate > woBean.getCompletedTime())
            {
                woBean.setResolvedTime(woBean.getCompletedTime());
            }
            else if(createdDate > resolvedDate)
            {
                woBean.setResolvedTime(createdDate);
            }
        }
        // Only fields on the template's ADD_REQUEST layout for this user type are kept. Requester
        // and udf_fields are exempt here and handled separately.
        JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateID,"ADD_REQUEST",userType);
        if(templateFields != null)
        {
            List<String> extraFields = new ArrayList<>();
            HashSet<String> skipFields = new HashSet<>();
            skipFields.add("requester");
            skipFields.add("udf_fields");
            if(ServiceDeskUtil.isMSPOrSCP())
            {
                RequestMailUtil.getInstance().modifySkipFields(skipFields);
            }
            // Keys to drop are gathered first and removed in a second pass, so the bean is not
            // changed while its key iterator is in use.
            Iterator<String> it = woBean.keys();
            while (it.hasNext()) {
                String field = it.next();
                if (!skipFields.contains(field.toLowerCase()) && !templateFields.has(field)) {
                    extraFields.add(field);
                }
            }
            it = extraFields.iterator();
            while (it.hasNext()) {
                String field = it.next();
                woBean.remove(field);
            }

        }
        // Runs before the udf filter below, and may replace or remove udf_fields, so that object
        // is read again afterwards.
        this.handleWOBeanAllowedValues(woBean, templateFields, templateID, tofill);
        List<String> extraUDFFields = new ArrayList<>();
        Iterator<String> it = woBean.keys();

// Any additional field the template does not list is removed, with the same two-pass pattern as
// above.
if(woBean.has("udf_fields")){
             JSONObject udfFields = (JSONObject) woBean.get("udf_fields");
        it  = udfFields.keys();
        while (it.hasNext()) {
            String udfField = it.next();
            if (!templateFields.has(udfField)) {
                extraUDFFields.add(udfField);
            }
        }
         it = extraUDFFields.iterator();
        while (it.hasNext()) {
            udfFields.remove(it.next());
        }
        woBean.put("udf_fields", udfFields);
       }
       
        WorkOrderAPIUtil.getInstance().validateSGT(woBean);

        // Logs site, group and technician as they stand after validateSGT, so changes made there
        // can be seen next to the values given in the sheet.
        logger.log(Level.INFO,"SGT after validation. Site: {0}, Group: {1}, Technician: {2}", new Object[]{woBean.optJSONObject("site"), woBean.optJSONObject("group"), woBean.optJSONObject("technician")});

        // validateCSI receives tofill and the template fields along with the bean, after the site,
        // group and technician checks.
        WorkOrderAPIUtil.getInstance().validateCSI(woBean, tofill, templateFields);

        // Names are prepended, so the message lists them in reverse order. For example,
        // [requester, site, group] gives "group , site , requester". The bean is still returned,
        // so the import goes on.
        if (tofill.size() > 0)
        {
            String msg = "";
            for (int i = 0; i < tofill.size(); i++)
            {
                if (i == 0)
                {
                    msg = (String) tofill.get(i);
                }
                else
                {
                    msg = (String) tofill.get(i) + " , " + msg;
                }
            }
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request", "Mandatory Fields not filled during Add Request is  :" + msg, "", 3, 1);
        }
        return woBean;
    }
    
    /**
     * Checks the bean against the template's allowed values. For each template field, additional
     * fields (keys with UDF_ or udf_) are validated by display type and by the type hint in the
     * key, and copied into a new udf object. A standard field whose name is not allowed, or an
     * inactive site, is removed. Fields missing from the bean go to includeMandatoryFieldsInList.
     * Errors are logged, and the bean keeps whatever changes were made so far.
     */
    public void handleWOBeanAllowedValues(WorkOrder woBean, JSONObject templateFields, Long templateId, ArrayList toFill) throws Exception {
        try {
            ArrayList<Long> tempIdList = new ArrayList<>();
            tempIdList.add(templateId);
            JSONObject allValues = WorkOrderAPIUtil.getInstance().getAllAllowedValues(tempIdList, false, null);
            JSONObject allAllowedValues = allValues.getJSONObject("allowed_values");
            // Limits on how many options a multi-select or checkbox field keeps. A non-numeric
            // setting throws here, before the bean is touched.
            int maxOptions4MultiSelect = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_SELECTED", "Multi_Select_Additional_Field"));
            int maxOptions4CheckBox = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_SELECTED", "CheckBox_Additional_Field"));
            JSONObject udfFieldsJSON = null;
            JSONObject updatedUDFJson = new JSONObject();
            if (woBean.has("udf_fields")) {
                udfFieldsJSON = woBean.getJSONObject("udf_fields");
            }
            Iterator it = templateFields.keys();
            while (it.hasNext()) {
                String key = it.next().toString();
                // Additional fields are handled only when the bean has udf_fields; otherwise such
                // keys fall to the final else, like fields the bean lacks.
                if ((key.indexOf("UDF_") >= 0 || key.indexOf("udf_") >= 0) && (udfFieldsJSON != null)) { //Handle UDF fields
                    JSONObject fieldJson = templateFields.getJSONObject(key);
                    String udfValue = null;
                    if(udfFieldsJSON.has(key)){
                    // opt(key).toString() turns a JSON null into the text null, which the next
                    // check treats as no value.
                    udfValue = udfFieldsJSON.opt(key).toString();
                    }
                    if (udfValue != null && !STRING_NULL.equalsIgnoreCase(udfValue)) {

                        if (fieldJson.getString("display_type").equalsIgnoreCase("multi_select") || fieldJson.getString("display_type").equalsIgnoreCase("check_box")) //MULTI SELECT OR CHECK BOX
                        {
                            int maxOptions = fieldJson.getString("display_type").equalsIgnoreCase("multi_select") ? maxOptions4MultiSelect : maxOptions4CheckBox;
                            JSONArray allowedValues = allAllowedValues.getJSONArray(key);

                            if (udfValue != null && (!udfValue.equals("") || udfValue.equals("null"))) {
                                JSONArray values = null;
                                // The value is read as a JSON array first, else split on commas.
                                // For example, with "A,B,Z", a limit of 2 and A and B allowed, the
                                // result is [A, B]. If no option is allowed, valueBuffer stays
                                // null, and org.json's put with null leaves the key out.
                                try {
                                    values = new JSONArray(udfValue);
                                } catch (Exception e) {
                                    values = new JSONArray(udfValue.split(","));
                                }
                                JSONArray valueBuffer = null;
                                int validOptionCount = 0;
                                for (int i = 0; i < values.length() && validOptionCount < maxOptions; i++) {
                                    if (RequestMailUtil.getInstance().checkAllowedValueInJSONArray(key, allowedValues, values.getString(i), "name")) {
                                        if (valueBuffer == null) {
                                            valueBuffer = new JSONArray();
                                        }
                                        valueBuffer.put(values.getString(i));
                                        validOptionCount++;
                                    }
                                }
                                updatedUDFJson.put(key, valueBuffer);
                            }
                        } else {
                            if (fieldJson.getString("display_type").equalsIgnoreCase("pick_list") || fieldJson.getString("display_type").equalsIgnoreCase("radio")) {
                                JSONArray allowedValues = allAllowedValues.getJSONArray(key);
                                // A pick-list or radio value that is not in the allowed list is
                                // dropped silently, not reported.
                                if (!RequestMailUtil.getInstance().checkAllowedValueInJSONArray(key, allowedValues, udfValue, "name")) {
                                    udfValue = null;
                                }
                            }
                            if (udfValue != null && (!udfValue.equals("") || udfValue.equals("null"))) {
                                // The key decides the conversion. UDF_DATE values go through
                                // convertDateToLong, UDF_LONG values must parse as a long, and
                                // UDF_DECIMAL values go through validateDecimalValue. Any failure
                                // blanks the value so it is not copied.
                                if ((key.indexOf("UDF_DATE") >= 0 || key.indexOf("udf_date") >= 0))  //DATE TYPE
                                {
                                    try {
                                        udfValue = APIUtil.getInstance().convertDateToLong(udfValue);
                                    } catch (Exception ex) {
                                        logger.log(Level.SEVERE, "Exception while setting {0}. ", key);
                                        udfValue = "";
                                    }
                                } else if ((key.indexOf("UDF_LONG") >= 0 || key.indexOf("udf_long") >= 0)) {     //LONG TYPE
                                    try {
                                        Long.parseLong(udfValue);
                                    } catch (Exception ex) {
                                        udfValue = "";
                                    }
                                } else {     // DECIMAL TYPE
                                    if ((key.indexOf("UDF_DECIMAL") >= 0 || key.indexOf("udf_decimal") >= 0)) {
                                        try {
                                            udfValue = RequestOperationUtil.getInstance().validateDecimalValue(udfValue.toString());
                                        } catch (Exception ex) {
                                            udfValue = "";
                                        }
                                    }
                                }
                                if (udfValue.equals("null")) {
                                    udfValue = "";
                                }
                            }
                            // Only non-empty results are copied, so invalid additional values
                            // simply vanish from udf_fields.
                            if (udfValue != null && !"".equals(udfValue)) {
                                updatedUDFJson.put(key, udfValue);
                            }
                        }
                    }
                } else if (woBean.has(key) && allAllowedValues.has(key)) {
                    // Standard fields are checked only when both the bean and the allowed-values
                    // set contain them.
                    JSONArray allowedValues = allAllowedValues.getJSONArray(key);
                    JSONObject field = woBean.getJSONObject(key);
                    // A site is removed when the named site is not active, even if it appears
                    // among the allowed values.
                    if ("site".equalsIgnoreCase(key) && !ServiceDeskUtil.getInstance().isActiveSite(ServiceDeskUtil.getInstance().getSiteId(field.optString("name")))) {
                        woBean.remove(key);
                        RequestMailUtil.getInstance().includeMandatoryFieldsInList(key, toFill, templateFields);
                    } else if (!RequestMailUtil.getInstance().checkAllowedValueInJSONArray(key, allowedValues, field.getString("name"), "name")) {
                        woBean.remove(key);
                        // After removing a disallowed value, the field is passed with toFill and
                        // the template fields to includeMandatoryFieldsInList.
                        if (field.get("name") != null) {
                            RequestMailUtil.getInstance().includeMandatoryFieldsInList(key, toFill, templateFields);
                        }
                    }
                } else {
                    // Template fields the bean lacks go the same way, so required fields absent
                    // from the sheet can end up in toFill.
                    RequestMailUtil.getInstance().includeMandatoryFieldsInList(key, toFill, templateFields);
                }
            }
            // The rebuilt object replaces the original udf_fields; with no valid values left, the
            // key is removed altogether.
            if (updatedUDFJson.length() > 0) {
                woBean.putOpt("udf_fields", updatedUDFJson);
            } else if (woBean.has("udf_fields")) {
                woBean.remove("udf_fields");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error while checking allowed values for fields given in Xls");
            ex.printStackTrace();
        }
    }
    
    /**
     * Adds the bean as a new request through the internal add API. The template's tasks and the
     * import options travel in a WorkOrderTransientObject: life cycle, simple timer and template
     * mandatory checks are skipped, and the call is flagged as an import. Returns true on success.
     * On failure it logs the API message, then either throws or returns false when throwException
     * is false.
     */
    public boolean invokeAddRequestAPICall(WorkOrder woBean, boolean throwException) throws Exception {

        logger.log(Level.FINE,"<br> Time before {0}"); // NO I18N
        // getTemplateID().toString() needs the bean to carry a template id.
        String[] templateTasks = TemplateTaskReqUtils.getInstance().getTemplateTasksAsString(woBean.getTemplateID().toString());
        ArrayList reqTemplateTasks = new ArrayList();
        reqTemplateTasks.addAll(Arrays.asList(templateTasks));
        WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
        woTransObj.setSkipRequestLifeCycle(true);
        woTransObj.setSkipRequestSimpleTimer(true);
        woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
        woTransObj.setTemplateTaskList(reqTemplateTasks);
        woTransObj.setIsFromImportRequest(true); 
        HashMap transientObj = new HashMap();
        // The transient object is passed under WORKORDER_TRANSIENT_OBJECT in the map given to the
        // API call builder.
        transientObj.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
        InternalAPICallDetail.InternalAPICallResult internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("request"), woBean)
                .setTransientObj(transientObj)
                .setSkipBasicValidation(true)
                .setTrackKeys(true)
                .buildAndInvoke();
        Long workorderID = null;
        if (internalAPICallResult.isAPICallSuccessfull()) {
            JSONObject resultJson = internalAPICallResult.getResultJSON();
            // A successful call is reported as success even when its result has no id.
            if (resultJson != null && resultJson.has("id")) {
                workorderID = resultJson.getLong("id");
                if (workorderID != null) {
                    logger.log(Level.INFO,"Operation : {0} performed successfully for WorkOrderId : {1} ", new Object[]{EntityOperation.ADD, workorderID}); // NO I18N
                }
            }
            logger.log(Level.FINE,"<br> WorkOrder Added Successfully with ID {0}", workorderID); // NO I18N
        } else {
            JSONObject errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(internalAPICallResult.getApiRequest());
            String failureMessage = errMsg.optString("message");
            int errorCode = errMsg.getInt("status_code");
            logger.log(Level.SEVERE,"Error while adding request details. {0}", failureMessage);
            // For these two codes the exception carries the API message alone; any other failure
            // gets the "Error when adding request details" prefix.
            if (errorCode == 4510 || errorCode == APICodes.CodeEnum.LIFE_CYCLE_NEGATE.getCode()) {
                if (throwException) {
                    throw new Exception(failureMessage);
                }
            } else {
                if (throwException) {
                    throw new Exception("Error when adding request details - " + failureMessage); //NO i18N
                }
            }
            return false;
        }

        return true;
    }
    
    /**
     * Loads the WorkOrder row and its WorkOrderStates row for one id in a single joined query;
     * isSRAllowedToConvertAsIncident uses it when no DataObject is passed in.
     */
    public DataObject getWorkOrderBaseDO(Long woId) throws Exception {
        SelectQuery sqlImpl = new SelectQueryImpl(Table.getTable("WorkOrder")); 
        Join j1 = new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 2);
        sqlImpl.addJoin(j1);
        Criteria c = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),woId,0);
        sqlImpl.setCriteria(c);
        sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        return DataAccessUtil.getInstance().get(sqlImpl);
    }
}
