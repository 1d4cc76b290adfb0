/*
 * Shared helpers for problem and change records. They build select queries with user, attachment,
 * history and note joins, and they write notes and audit history. They also send and record
 * notifications, render history diffs for display, check mandatory close fields, derive site and
 * queue restriction criteria, and apply single-field inline edits. Many methods choose their table
 * and key column from a module string, defaulting to problem tables and switching to change tables
 * for Change. Write paths usually gather the main row, a history row from createHistoryRow and
 * diff rows from createHistoryDiffRow keyed by that row's HISTORYID in one DataObject, then save
 * it in one add or update call. One shared instance comes from getInstance, and rUtil and dataAcc
 * hold the helper singletons set by the constructor.
 */
package com.adventnet.servicedesk.common;
import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.Problem;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.change.CMApproval;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.change.admin.ChangeWFConfigUtil;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.SmsConfigUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.Status;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProblemAndChangeUtil
{
    /**
     * Shared instance returned by getInstance; it stays null until the first getInstance call.
     * inlineUpdateOnBasicFields reads this field directly, which works because that method calls
     * getInstance earlier in its own body, so the field is already set when it is used there.
     */
    private static ProblemAndChangeUtil pcUtil = null;
    
    private static Logger logger = Logger.getLogger(ProblemAndChangeUtil.class.getName());
   
    /**
     * Resource helper set by the constructor. It is used here to build empty DataObjects for
     * notifications and to reach the user transaction that inline service and asset edits on
     * changes run in.
     */
    private ResourcesUtil rUtil = null;
    /**
     * Data access helper set by the constructor. getHistoryByProp and checkSiteRestriction read
     * through it, while most other methods call DataAccessUtil.getInstance() directly, so both
     * paths must reach the same data source.
     */
    private DataAccessUtil dataAcc = null;
    
    
    
    /**
     * Only caches the two helper singletons and propagates whatever their getInstance calls throw.
     * getInstance reaches this constructor only when no registered replacement class is found.
     */
    public ProblemAndChangeUtil() throws Exception {
        rUtil = ResourcesUtil.getInstance();
        dataAcc = DataAccessUtil.getInstance();
    }

    /**
     * Sets pcUtil lazily. It first asks ServiceDeskUtil for an instance registered under the key
     * PROBLEMANDCHANGE_UTIL; because the result is cast to this class, a subclass can be
     * registered there. Only when that lookup yields null is this class constructed directly.
     * Later calls return the cached instance and skip the lookup entirely.
     */
    public static ProblemAndChangeUtil getInstance() throws Exception {
        if (pcUtil == null) {
            ServiceDeskUtil.getInstance();
            pcUtil = (ProblemAndChangeUtil) ServiceDeskUtil.getUtilClassInstance("PROBLEMANDCHANGE_UTIL", null);
            if (pcUtil == null) {
                pcUtil = new ProblemAndChangeUtil();
            }
        }
        return pcUtil;
    }
    
    /**
     * Links uploaded attachments to a problem. Every attId request parameter is parsed as a Long,
     * so a non-numeric id throws NumberFormatException before anything is associated. The ids go
     * to AttachmentUtil with a path built from the problem id: problem 42 with attId 7 and 9
     * yields problems/42/attachments and [7, 9]. With no attId parameter an empty list is still
     * passed on.
     */
    public void associateAttachmentToProblemId(HttpServletRequest request,Long problemId)throws Exception
    {
        String[] attIds = request.getParameterValues("attId");
        java.util.List  ids = new java.util.ArrayList();
        if(attIds!=null)
        {
            for(String id:attIds)
            {
                ids.add(Long.parseLong(id));
            }
        }
        AttachmentUtil.getInstance().associateAttachments("problems/"+problemId+"/attachments",ids);
    }

    /**
     * Adds AaaUser under referenceTableAlias, joined on mainTableName.userColumn = USER_ID, and
     * selects USER_ID and FIRST_NAME. FIRST_NAME gets the column alias <alias>_FIRST_NAME, so
     * alias NotesOwner yields NotesOwner_FIRST_NAME. The alias lets one query join AaaUser several
     * times for different user columns. Callers read the joined rows back using the alias as the
     * table name, as getNotesFor does with NotesOwner.
     */
    public void addAaaUserToSQL(SelectQuery sql, String userColumn, String mainTableName, String referenceTableAlias) {
        sql.addSelectColumn(Column.getColumn(referenceTableAlias, "USER_ID"));
        sql.addSelectColumn(Column.getColumn(referenceTableAlias, "FIRST_NAME", referenceTableAlias + "_FIRST_NAME"));
        sql.addJoin(new Join(mainTableName, "AaaUser", new String[]{userColumn}, new String[]{"USER_ID"}, mainTableName, referenceTableAlias, 1));
    }

    /**
     * Adds attachment details in two joins: mainTable.colName to mappingTable.mappingColName, then
     * mappingTable.ATTACHMENTID to SDeskAttachment. Every mapping column and six attachment
     * columns are selected, so one query returns both the link rows and the file metadata.
     * mappingTable must have an ATTACHMENTID column for the second join.
     */
    public void addSDeskAttachmentToSQL(SelectQuery sql, String mainTable, String mappingTable, String colName, String mappingColName) {
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTPATH"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTSIZE"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTKEY"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "DESCRIPTION"));
        sql.addSelectColumn(Column.getColumn(mappingTable, "*"));
        Join attachJoin = new Join(mainTable, mappingTable, new String[]{colName} , new String[]{mappingColName}, 1);
        Join attachFileJoin = new Join(mappingTable, "SDeskAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, 1);
        sql.addJoin(attachJoin);
        sql.addJoin(attachFileJoin);
    }

    /**
     * Selects the audit columns of hisTable and joins it to mainTable on the same column name in
     * both tables, for example PROBLEMID. getHistory calls this first, then addHistoryDiffToSQL
     * chains the diff table onto this history table.
     */
    public void addHistoryToSQL(SelectQuery sql, String mainTable, String hisTable, String colName) {
        sql.addSelectColumn(Column.getColumn(hisTable, "HISTORYID"));
        sql.addSelectColumn(Column.getColumn(hisTable, "OPERATIONOWNERID"));
        sql.addSelectColumn(Column.getColumn(hisTable, "OPERATIONTIME"));
        sql.addSelectColumn(Column.getColumn(hisTable, "OPERATION"));
        sql.addSelectColumn(Column.getColumn(hisTable, "DESCRIPTION"));
        Join historyJoin = new Join(mainTable, hisTable, new String[]{colName} , new String[]{colName} , 1);
        sql.addJoin(historyJoin);
    }
    /**
     * Selects the per-column diff fields of diffTable and joins on colName in both tables.
     * getHistory passes the history table as mainTable and HISTORYID as colName, so each diff row
     * attaches to its history row rather than to the record itself. Being static, it can be used
     * without an instance.
     */
    public static void addHistoryDiffToSQL(SelectQuery sql, String mainTable, String diffTable, String colName) {
        sql.addSelectColumn(Column.getColumn(diffTable, "HISTORYID"));
        sql.addSelectColumn(Column.getColumn(diffTable, "HISTORYDIFFID"));
        sql.addSelectColumn(Column.getColumn(diffTable, "COLUMNNAME"));
        sql.addSelectColumn(Column.getColumn(diffTable, "PREV_VALUE"));
        sql.addSelectColumn(Column.getColumn(diffTable, "CURRENT_VALUE"));
        Join historyDiffJoin = new Join(mainTable, diffTable,new String[]{colName} , new String[]{colName} , 1);
        sql.addJoin(historyDiffJoin);
    }
    
    /**
     * Request form of addUDFFields. It flattens the request parameters through populateToHashMap
     * and delegates, so a UDF column name must be sent as a request parameter name to receive a
     * value.
     */
    public void addUDFFields(String tableName, String pkColumn, Object pkValue, HttpServletRequest request, DataObject srcObject) throws Exception {
        // Get a HashMap from the parameters in the request
        HashMap keyVals = populateToHashMap(request);
        addUDFFields(tableName, pkColumn, pkValue, keyVals, srcObject);
    }

    /**
     * Builds one row for the UDF table tableName with pkColumn = pkValue plus every UDF column
     * that ColumnAliases lists for that table, and adds it to srcObject; nothing is written to the
     * database here. Values are looked up in keyVals by column name, so a UDF with no matching key
     * is set to null explicitly. If the alias data has no ColumnAliases table, the row carries
     * only the key.
     */
    public void addUDFFields(String tableName, String pkColumn, Object pkValue, HashMap keyVals, DataObject srcObject) throws Exception {
        DataObject obj = getColumnAliases(tableName);
        // Create a new row with the table name
        Row udfRow = new Row(tableName);
        // Add the given PK field and value
        udfRow.set(pkColumn, pkValue);

        // If there are any udf fields
        if(obj.containsTable("ColumnAliases")){
            // Get all these fields from the DataObject
            Iterator udfFields = obj.getRows("ColumnAliases");
            // For each udf field row
            while(udfFields.hasNext()){
                // Get the row
                Row field = (Row) udfFields.next();
                // Get the column name for that row
                String fieldName = (String) field.get("COLUMNNAME");
                // Get the field type for that column name
                String fieldType = (String) field.get("FIELD_TYPE");
                // Get the value for that column name from the keyvals object
                Object fieldValue = keyVals.get(fieldName);

                // At this point, we HAVE to find the values for a Date UDF Field in a Long format to store in the database
                // If it is a Date UDF Field with a valid value
                if((fieldName.indexOf("UDF_DATE")) >= 0 && fieldValue != null && !fieldValue.equals("") && !fieldValue.equals("-1")){
                    // Get the long value
                    long crTime = (DateTime.dateInLong((String) fieldValue));
                    // Wrap it into a Long object
                    fieldValue = new Long(crTime);
                }
                // If the field is a Long field and the parameter has a value
                else if(fieldName.indexOf("UDF_LONG") >= 0 && fieldValue != null && !fieldValue.equals("")){
                    // Wrap the parameter in a new Long object
                    fieldValue = new Long((String)fieldValue);
                }
                // If it is a Pick List field
                if(fieldType.equals("Pick List")){
                    // If that particular selected value has no selection
                    if(("-1").equals(fieldValue) || ("0").equals(fieldValue)){
                        // The field value should go as null
                        fieldValue = null;
                    }
                }
                // The type conversions above have already run, so an empty string can remain only
                // where they were skipped. Examples are a UDF_LONG or UDF_DATE column submitted as
                // "" and a text column left blank. Each such value is stored as null rather than
                // as an empty string.
                if(fieldValue != null && "".equals(fieldValue)){//To throw foreign key exception for empty values
                    fieldValue = null;
                }

                // Set the value of that field to the row
                udfRow.set(fieldName, fieldValue);
            }
        }
        // Add the row into the given DataObject
        srcObject.addRow(udfRow);
    }

    /**
     * Request form of setValueToRow. It copies just the one parameter colName into a one-entry
     * map, so a missing parameter reaches the shared logic as a null value.
     */
    public void setValueToRow(Row row,HttpServletRequest req,String colName,String comp,String type) throws Exception{
    	HashMap<String,String>keyVals = new HashMap<String,String>(1) ;
    	keyVals.put(colName,req.getParameter(colName));
    	setValueToRow(row,keyVals,colName,comp,type);
    }

    /**
     * Writes keyVals[colName] into row only when it is non-null, differs from comp and is not "0";
     * otherwise the row keeps its current value. Type Integer converts the text with new Integer,
     * so non-numeric text throws NumberFormatException. For type Boolean the presence test below
     * runs afterwards and overwrites anything set here: value "on" with comp "" first stores "on"
     * and then TRUE.
     */
    public void setValueToRow(Row row,HashMap<String,String>keyVals,String colName,String comp,String type) throws Exception{
    	final String STRING_ZERO = "0" ;
    	String value = keyVals.get(colName);
    
    	// comp is the caller's no-selection marker: with comp "-1" and value "-1" nothing is
    	// written. The "0" test applies to every type, so a zero can never be stored through this
    	// path.
    	if((value != null && !value.equals(comp)) && !(value.equals("0")) ){
    		Object val = value;
    		if (type.equals("Integer"))
    			val = new Integer(value);
    		else if(type.equals("Long")){
    			if(value !=null && !value.equals(STRING_ZERO) && !value.equals("-1")){
    				val = new Long(value);
    			}
    		}
    		row.set(colName,val);
    	}
    	// Boolean fields follow checkbox rules. Any non-null value, even the text false, stores
    	// TRUE, and only an absent value stores FALSE.
    	if(type.equals("Boolean")){
    		if(value == null)
    			row.set(colName, Boolean.FALSE);
    		else
    			row.set(colName, Boolean.TRUE);
    	}
    }

   

    /**
     * Selects every column of the notes table mainTable, plus NOTESID and the owning record column
     * of mappingTable, joining mappingTable to mainTable on NOTESID. ProblemNotes rows sort on
     * UPDATEDTIME and SDPNotes rows on RECORDEDDATE, with the same direction flag for both. The
     * criterion that limits the notes to one record is set afterwards by the caller, as
     * getNotesFor does.
     */
    public void addNotesToSQL(SelectQuery sql, Long id, String mappingTable, String columnName, String mainTable) {
        sql.addSelectColumn(Column.getColumn(mainTable, "*"));
        sql.addSelectColumn(Column.getColumn(mappingTable, "NOTESID"));
        sql.addSelectColumn(Column.getColumn(mappingTable, columnName));
        Join notesJoin1 = new Join(mappingTable, mainTable, new String[]{"NOTESID"} , new String[]{"NOTESID"} , 1);
        sql.addJoin(notesJoin1);
        if(mainTable.equals("ProblemNotes")){
            sql.addSortColumn(new SortColumn(Column.getColumn(mainTable, "UPDATEDTIME"), false));
        }else{
            sql.addSortColumn(new SortColumn(Column.getColumn(mainTable, "RECORDEDDATE"), false));
        }
    }

   
    /**
     * Formats an epoch-millisecond time for the current session user. A null or 0 time returns
     * defaultValue without calling the formatter, so getTimeAsString(0L, "-") gives "-". Any other
     * value goes to SDUtil together with defaultValue.
     */
    public String getTimeAsString(Long time, String defaultValue) throws Exception {
        if (time == null || time == 0L) {
            return defaultValue;
        }
        return SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), time, defaultValue);
    }

    
    /**
     * When dataObject has tableName, stores the first value of its columnName under key and also
     * records mainColumnName -> mainColumnValue. When the table is missing, only key ->
     * defaultValue is stored. If mainColumnName was not in details before the call, its presence
     * afterwards therefore shows that the value came from the table.
     */
    public void checkAndAddDetail(DataObject dataObject, HashMap details, String tableName, String mainColumnName, Object mainColumnValue, String columnName, String key, String defaultValue) throws Exception {
        if (dataObject.containsTable(tableName)) {
            details.put(mainColumnName, mainColumnValue);
            details.put(key, dataObject.getFirstValue(tableName, columnName));
        } else {
            details.put(key, defaultValue);
        }
    }

    
    /**
     * Same rule as checkAndAddDetail except for the type of the fallback: a missing table stores
     * the given Boolean default under key and adds no mainColumnName entry.
     */
    public void checkAndAddBooleanDetail(DataObject dataObject, HashMap details, String tableName, String mainColumnName, Object mainColumnValue, String columnName, String key, Boolean defaultValue) throws Exception {
        if (dataObject.containsTable(tableName)) {
            details.put(mainColumnName, mainColumnValue);
            details.put(key, dataObject.getFirstValue(tableName, columnName));
        } else {
            details.put(key, defaultValue);
        }
    }

    
    /**
     * Loads the SDPNotes rows whose NOTESID equals notesId. updateNote and deleteNote edit and
     * save the DataObject returned here, so its SDPNotes row has to be present for them to work.
     */
    public DataObject getNote(Long notesId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("SDPNotes", "NOTESID"), notesId, 0);
        return DataAccessUtil.getInstance().get("SDPNotes", crit);
    }
    
    /**
     * Returns a two-element list: the note's DESCRIPTION at index 0 and its ISPUBLIC flag at index
     * 1, both read from the single SDPNotes row that getNote loads.
     */
    public ArrayList getNoteData(Long notesId) throws Exception {
        ArrayList noteData = new ArrayList(2);
        DataObject noteDO = getNote(notesId);
        Row noteRow = noteDO.getRow("SDPNotes");
        noteData.add(noteRow.get("DESCRIPTION"));
        noteData.add(noteRow.get("ISPUBLIC"));
        return noteData;
    }

    
    /**
     * Two-argument form. The null userID it passes reaches ChangeManagementUtil when change note
     * dates are formatted.
     */
    public List getNotesFor(Long id, String module) throws Exception {
        return getNotesFor(id, module, null);
    }

    
    /**
     * Builds display maps for the notes of one problem, change or archived request. ArcRequest is
     * handed to getNotesForArcWorkorder. Otherwise the mapping table is ChangeToNotes when module
     * equals Change in any case, while the notes table is ProblemNotes only for exactly Problem
     * and SDPNotes for everything else. Each note yields USERID, USERNAME, RECORDEDDATE as text,
     * DESCRIPTION HTML-encoded with line breaks as <br>, NOTESID, and SCOPE Public or Private.
     */
    public List getNotesFor(Long id, String module, Long userID) throws Exception {
        ArrayList list = new ArrayList();
    	logger.log(Level.FINE, "module is {0}  Id is {1}", new Object[]{module, id});
        //for getting notes for arc pseudo request
        if(module.equalsIgnoreCase("ArcRequest")){
            list = (ArrayList) getNotesForArcWorkorder(id);
            return list;
        }

        String mappingTable = "ProblemToNotes";
        String colName = "PROBLEMID";
        if ("Change".equalsIgnoreCase(module)) {
            mappingTable = "ChangeToNotes";
            colName = "CHANGEID";
        }

        // Create a new SelectQueryImpl with the mapping table.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(mappingTable));
        // Add the various columns and joins to the SQL query
        String mainTable = module.equals("Problem") ? "ProblemNotes" : "SDPNotes";
        // The owner join must use the alias NotesOwner, because the loop below reads the owner
        // rows from the DataObject under that table name.
        addNotesToSQL(sql, id, mappingTable, colName, mainTable);
        addAaaUserToSQL(sql, "USERID", mainTable, "NotesOwner");

        // The criterion compares a fresh Long built from id, so a null id throws before the query
        // runs.
        sql.setCriteria(new Criteria(Column.getColumn(mappingTable, colName), new Long(id.longValue()), 0));
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);

        // With no notes the DataObject lacks mainTable, and the method returns the empty list.
        if(dataObject.containsTable(mainTable)){
            Iterator hist = dataObject.getRows(mainTable);

            // For each note row, add the details
            while (hist.hasNext()) {
                // Get each of the notes
                Row curRow = (Row) hist.next();
                // Create an Array List to hold these details
                ArrayList mainList = new ArrayList();
                // Add this row to the details
                mainList.add(curRow);
                // Parse and encode the description for display.
                String desc = (String) curRow.get("DESCRIPTION");
                // Only problem notes get mention parsing, and they are HTML-decoded before the
                // shared encode below. Text that was stored already encoded therefore comes out
                // encoded once, not twice.
                if(module.equals("Problem")){
                    desc = NotesAPIUtil.getInstance(module).parseAndValidateUserMentions(desc);
                    desc = XSSEncoder.getInstance().decodeHTML(desc);
                }
                desc = XSSEncoder.getInstance().encodeHTML(desc);
                // Carriage-return plus line-feed pairs are replaced before lone line feeds. A
                // Windows line break therefore becomes one <br> instead of a stray carriage return
                // followed by <br>.
                desc = desc.replace("\r\n", "<br>");
                if (desc != null) {
                    desc = desc.replaceAll("\r\n", "<br>");
                    desc = desc.replaceAll("\n", "<br>");
                }
                // Get the owner of that note
                Criteria crit1 = new Criteria(Column.getColumn("NotesOwner", "USER_ID"), curRow.get("USERID"), 0);
                Row userRow = dataObject.getRow("NotesOwner", crit1);


                HashMap map = new HashMap();
                map.put("USERID", curRow.get("USERID"));
                map.put("USERNAME", userRow.get("FIRST_NAME"));
                // Change note dates go through ChangeManagementUtil with the caller's userID.
                // Problem and other notes are formatted for the current session user.
                if ("Change".equalsIgnoreCase(module)) {
                    map.put("RECORDEDDATE", ChangeManagementUtil.getInstance().getTimeAsString(userID, (Long) curRow.get("RECORDEDDATE")));
                }else{
                    // Non-change notes show their last update time and fall back to RECORDEDDATE
                    // for notes never updated. N/A is passed as the formatter's default text.
                    Long updatedTime = curRow.getLong("UPDATEDTIME");
                    if(updatedTime == null) {
                        updatedTime = curRow.getLong("RECORDEDDATE");
                    }
                    map.put("RECORDEDDATE", SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(),updatedTime, "N/A"));
                }
                map.put("DESCRIPTION", desc);
                map.put("NOTESID", curRow.get("NOTESID"));
                // ISPUBLIC is unboxed here, so every note row must carry a value for it. true
                // gives SCOPE Public and false gives Private.
                boolean isPublic = (Boolean) curRow.get("ISPUBLIC");
                if(isPublic){
                    map.put("SCOPE", "Public");
                }else{
                    map.put("SCOPE", "Private");
                }
                list.add(map);
            }
        }
        return list;
    }

    /**
     * Reads the notes of an archived request straight from Arc_WorkOrder_Notes, without joins. The
     * author is UPDATEDBY, or CREATEDBY for a note never updated, and the time falls back from
     * UPDATEDTIME to CREATEDTIME in the same way. Any exception is logged at SEVERE and swallowed,
     * so the caller receives the maps built before the failure instead of an error. The maps use
     * getNotesFor's keys apart from USERID.
     */
    public List getNotesForArcWorkorder(Long woid) {
        ArrayList list = new ArrayList();
        try {
            Criteria notesForArcWO = new Criteria(Column.getColumn("Arc_WorkOrder_Notes", "WORKORDERID"), woid, 0);
            DataObject dataObject = DataAccessUtil.getInstance().get("Arc_WorkOrder_Notes", notesForArcWO);
            if(dataObject.containsTable("Arc_WorkOrder_Notes")) {
                list = new ArrayList();
                Iterator hist = dataObject.getRows("Arc_WorkOrder_Notes");
                logger.log(Level.FINE,"Notes for arc workorder : "+hist);
                while (hist.hasNext()) {
                    Row curRow = (Row) hist.next();
                    HashMap map = new HashMap();
                    Long updatedBy = (Long) curRow.get("UPDATEDBY");
                    if(updatedBy == null) {
                        updatedBy = (Long) curRow.get("CREATEDBY");
                    }
                    map.put("USERNAME", HdServiceDeskUtil.getInstance().getUserName(updatedBy));
                    Long updatedTime = (Long) curRow.get("UPDATEDTIME");
                    if(updatedTime == null) {
                        updatedTime = (Long) curRow.get("CREATEDTIME");
                    }
                    map.put("RECORDEDDATE",SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), updatedTime, "N/A"));
                    String noteDescription = (String)curRow.get("NOTESTEXT");
                    // Empty or null text skips mention parsing and encoding and is stored as it
                    // is. Non-empty text is decoded before it is encoded, so it ends up encoded
                    // exactly once. Unlike getNotesFor, line breaks are not turned into <br> here.
                    if(noteDescription!=null && !"".equals(noteDescription)){
                    noteDescription = RequestNotesAPIUtil.getInstance().parseAndValidateUserMentions(noteDescription );
                    noteDescription = XSSEncoder.getInstance().decodeHTML(noteDescription);
                    noteDescription = XSSEncoder.getInstance().encodeHTML(noteDescription);
                }
                    map.put("DESCRIPTION", noteDescription);
                    map.put("NOTESID", curRow.get("NOTESID"));
                    logger.log(Level.FINE, "getting note " + curRow.get("NOTESID"));
                    boolean isPublic = (Boolean) curRow.get("ISPUBLIC");
                    if(isPublic){
                        map.put("SCOPE", "Public");
                    }else{
                        map.put("SCOPE", "Private");
                    }
                    list.add(map);
                }
            }
            logger.log(Level.FINE,"returning list {0}",list);
        }catch (Exception gnfw) {
            logger.log(Level.SEVERE, "Exception occured while getting notes for Arc workorder " + woid, gnfw);
        }
        return list;
    }


    /**
     * Three-argument form that makes the current session user the note's owner.
     */
    public Long addNote(Long value, HttpServletRequest request, String module) throws Exception {
        return addNote(value, request, module, null);
    }

    /**
     * Adds a public note to a problem, or to a change for module Change in any case, and returns
     * the generated NOTESID. NOTESPRESENT on the parent row is set first through its own update
     * query. An SDPNotes row, the mapping row, an ADD history row and a Note diff from empty to
     * the new text are then built in one WritableDataObject and added in a single call. The note
     * text comes from the notesText request parameter.
     */
    public Long addNote(Long value, HttpServletRequest request, String module, Long userID) throws Exception{
        boolean t = true;
        if(userID == null) {
            userID = HdServiceDeskUtil.getInstance().getUserId();
        }
        // Tables default to Problem; Change uses its own tables
        String mainTable = "Problem";
        String mappingTable = "ProblemToNotes";
        String columnName = "PROBLEMID";
        if ("Change".equalsIgnoreCase(module)) {
            mainTable = "ChangeDetails";
            mappingTable = "ChangeToNotes";
            columnName = "CHANGEID";
        }
        // This update runs as a separate statement before the note rows are built and added, so it
        // is not part of the single add call below.
        UpdateQueryImpl uql = new UpdateQueryImpl(mainTable);
        Criteria crit = new Criteria(Column.getColumn(mainTable, columnName), value, 0);
        uql.setCriteria(crit);
        uql.setUpdateColumn("NOTESPRESENT", new Boolean(true));
        ResourcesUtil.getInstance().update(uql);

        // Create a new WritableDataObject to hold the data
        WritableDataObject dataObject = new WritableDataObject();
        // Create a new SDPNote row table
        Row notesRow = new Row("SDPNotes");
        // Set the DESC of the note into the Row
        notesRow.set("DESCRIPTION", request.getParameter("notesText"));
        // Set the time recorded
        notesRow.set("RECORDEDDATE", Long.valueOf(System.currentTimeMillis()));
        // Set the user id to the current user
        notesRow.set("USERID", userID);

        // New notes are always public
        notesRow.set("ISPUBLIC", new Boolean(true));
        // Create a new Row for the mapping of the module record and notes
        Row mappingRow = new Row(mappingTable);
        // Set the id of the module record
        mappingRow.set(columnName, value);
        // Now we should set the Note id to this mapping, to map these two.
        mappingRow.set("NOTESID", notesRow.get("NOTESID"));
        // Add both the rows into the WDO
        dataObject.addRow(notesRow);
        // The mapping row takes NOTESID from the unsaved note row, and the diff row below takes
        // HISTORYID from the unsaved history row. All four rows therefore share ids read from
        // those rows before the add.
        dataObject.addRow(mappingRow);
        // Set History
        Row historyRow = createHistoryRow(value, userID, "ADD", module);
        // Add this history to the WDO
        dataObject.addRow(historyRow);
        // Add a row to add the note details
        dataObject.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"),"Note","",request.getParameter("notesText"),module));
        // One add call writes all four rows. The NOTESID returned is then read from dataObject
        // itself.
        ResourcesUtil.getInstance().add(dataObject);
        // Return the generated Note id
        return (Long) dataObject.getFirstValue("SDPNotes", "NOTESID");
        
    }

   
    /**
     * Builds a history row for a problem, or a change for module Change in any case, but does not
     * save it. id goes into PROBLEMID or CHANGEID, and the row records the acting user, the
     * current time and updateType such as ADD, UPDATE, DELETE or edit. Callers read its HISTORYID
     * to key the rows from createHistoryDiffRow and add both to the same DataObject before saving.
     */
    public Row createHistoryRow(Object id, Long userId, String updateType, String module) throws Exception {
        String historyTable = "ProblemHistory";
        String colName = "PROBLEMID";
        if ("Change".equalsIgnoreCase(module)) {
            historyTable = "ChangeHistory";
            colName = "CHANGEID";
        }
        Row historyRow = new Row(historyTable);
        historyRow.set(colName, id);
        historyRow.set("OPERATIONOWNERID", userId);
        historyRow.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
        historyRow.set("OPERATION", updateType);
        return historyRow;
    }

    
    /**
     * Builds an unsaved diff row saying that columnName changed from prevValue to currentValue
     * under history row historyId. It goes to ChangeHistoryDiff for Change in any case and to
     * ProblemHistoryDiff otherwise. getHistory and getHistoryByProp read these rows back by
     * COLUMNNAME, so names used here, such as Note, OWNERID or SITEID, decide how the change is
     * displayed.
     */
    public Row createHistoryDiffRow(Object historyId, String columnName, String prevValue, String currentValue, String module){
        String diffTable = "ProblemHistoryDiff";
        if ("Change".equalsIgnoreCase(module)) {
            diffTable = "ChangeHistoryDiff";
        }
        Row updatedRow = new Row(diffTable);
        updatedRow.set("HISTORYID", historyId);
        updatedRow.set("COLUMNNAME", columnName);
        updatedRow.set("PREV_VALUE", prevValue);
        updatedRow.set("CURRENT_VALUE", currentValue);

        return updatedRow;
    }

    /**
     * Four-argument form for the current session user.
     */
    public void updateNote(Long notesId, HttpServletRequest request, String module, Long id) throws Exception{
        updateNote(notesId, request, module, id, null);
    }

    /**
     * Replaces a note's text with the notesText parameter, sets RECORDEDDATE to now and sets
     * ISPUBLIC from whether an isPublic parameter is present. It saves the note with an UPDATE
     * history row and a Note diff from the old text to the new. Only the author may edit: when
     * userID differs from the note's USERID, an ECODE-006 exception is thrown. The fields were
     * changed only in memory, so nothing is saved in that case.
     */
    public void updateNote(Long notesId, HttpServletRequest request, String module, Long id, Long userID) throws Exception{
        if(userID == null){
         userID=   HdServiceDeskUtil.getInstance().getUserId();
        }        
        DataObject dataObject = getNote(notesId);
        Row notesRow = dataObject.getRow("SDPNotes");
        // Get the PrevValue;
        String prevValue = (String)notesRow.get("DESCRIPTION");
        notesRow.set("DESCRIPTION", request.getParameter("notesText"));
        notesRow.set("RECORDEDDATE", Long.valueOf(System.currentTimeMillis()));
        
        if(!(userID.equals(notesRow.get("USERID")))){
                logger.log(Level.SEVERE, "ECODE-006: Update Note :User does not have permission to edit others' notes" + notesId);
                throw new Exception("ECODE-006: Update Note :User does not have permission to edit others' notes")  ;
        }else{
            notesRow.set("USERID", userID);
        }
        
        // Presence alone decides: any isPublic value, even an empty one, makes the note public,
        // and only a missing parameter makes it private.
        if(request.getParameter("isPublic") != null){
            notesRow.set("ISPUBLIC", new Boolean(true));
        }else{
            notesRow.set("ISPUBLIC", new Boolean(false));
        }
        Row historyRow = createHistoryRow(id, userID, "UPDATE", module);
        dataObject.addRow(historyRow);
        dataObject.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"),"Note",prevValue, request.getParameter("notesText"),module));
        // The note row is marked updated and the history rows were added to the same DataObject,
        // so one update call writes the edit together with its audit trail.
        dataObject.updateRow(notesRow);
        ResourcesUtil.getInstance().update(dataObject);
    }


	/**
	 * Four-argument form for the current session user.
	 */
	public void deleteNote(Long notesId, Long id, HttpServletRequest request, String module) throws Exception
	{
		deleteNote(notesId, id, request, module, null);
	}

	/**
	 * Deletes a note after checking that userID wrote it, throwing ECODE-007 otherwise. A DELETE
	 * history row and a Note diff from the old text to empty are saved first, through an update of
	 * the loaded note DataObject. The SDPNotes row is then deleted by NOTESID in a separate call.
	 * Finally the remaining notes are counted with getNotesFor, and if none are left, NOTESPRESENT
	 * on the parent problem or change is set to false.
	 */
	public void deleteNote(Long notesId, Long id, HttpServletRequest request, String module, Long userID) throws Exception
	{
		if(userID == null) {
			userID = HdServiceDeskUtil.getInstance().getUserId();
		}
		DataObject noteDO = getNote(notesId);
		Row notesRow = noteDO.getRow("SDPNotes");
		if(!userID.equals(notesRow.get("USERID"))){
			logger.log(Level.SEVERE, "ECODE-007: Delete Note :User does not have permission to delete others' notes"+notesId);
			throw new Exception("ECODE-007: Delete Note :User does not have permission to delete others' notes");
		}
		// The text for the diff is read before the delete, since the row no longer exists
		// afterwards.
		String prevValue=(String)noteDO.getFirstValue("SDPNotes", "DESCRIPTION");
		Row historyRow = createHistoryRow(id, userID, "DELETE", module);

		noteDO.addRow(historyRow);
		noteDO.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"),"Note",prevValue,"",module));

		// Only the added history rows change in this DataObject, so this update writes just the
		// audit entry. The note itself is removed by the delete call that follows.
		ResourcesUtil.getInstance().update(noteDO);
		Criteria c=new Criteria(Column.getColumn("SDPNotes","NOTESID"),notesId,QueryConstants.EQUAL);
		ResourcesUtil.getInstance().delete(c);

		String tableName = "Problem";
		String mappingTable = "ProblemToNotes";
		String columnName = "PROBLEMID";
		if("Change".equalsIgnoreCase(module))
		{
			tableName = "ChangeDetails";
			mappingTable = "ChangeToNotes";
			columnName = "CHANGEID";
		}
		// Setting "NOTESPRESENT" value of the problem or change.
		List list = getNotesFor(id, module);
		// getNotesFor re-reads the notes joined through the mapping table, so the flag is cleared
		// only when no note row is still linked to the record.
		if(list.size() == 0)
		{
			UpdateQueryImpl uql = new UpdateQueryImpl(tableName);
			Criteria ucrit = new Criteria(Column.getColumn(tableName, columnName), id, QueryConstants.EQUAL);
			uql.setCriteria(ucrit);
			uql.setUpdateColumn("NOTESPRESENT", new Boolean(false));
			ResourcesUtil.getInstance().update(uql);
		}
	}

	/**
	 * Three-argument form. The null userID it passes reaches ChangeManagementUtil when change
	 * notification dates are formatted.
	 */
	public List getNotificationDetails(Long problemId, String moduleName) throws Exception
	{
		return getNotificationDetails(problemId, moduleName, null);
	}

	/**
	 * Lists the notifications sent for one problem or change, sorted on NOTIFICATIONDATE. The
	 * reference table Notify_Problem or Notify_Change limits the list to the record, and for
	 * exactly Problem the Problem_Notes_Mention type is left out. Each map carries NOTID,
	 * SENDERID, NOTIFICATIONTITLE, NOTIFICATIONDESCRIPTION, NOTIFICATIONDATE as text and
	 * SENDERNAME. It also has one key per TO_CC_BCC value found, such as TO or CC, holding the
	 * recipient address.
	 */
	public List getNotificationDetails(Long problemId, String moduleName, Long userID) throws Exception
	{
		String notifRefTableName = "Notify_Problem";
		String joinCol = "PROBLEMID";
		if("Change".equalsIgnoreCase(moduleName))
		{
			notifRefTableName = "Notify_Change";
			joinCol = "CHANGEID";
		}
		SelectQueryImpl sql= new SelectQueryImpl(Table.getTable("Notification"));
		sql.addSelectColumn(Column.getColumn("Notification","*"));
		sql.addSelectColumn(Column.getColumn("NotificationToDesc","*"));
		sql.addSelectColumn(Column.getColumn(notifRefTableName,"*"));
		sql.addSelectColumn(Column.getColumn("Notification_Recipients","*"));
		sql.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));

		Join prJoin=new Join("Notification",notifRefTableName,new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},Join.INNER_JOIN);
		sql.addJoin(prJoin);

		Join reJoin=new Join("Notification","Notification_Recipients",new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},Join.LEFT_JOIN);
		sql.addJoin(reJoin);


		Join userJoin =new Join("Notification","AaaUser",new String[]{"SENDERID"},new String[]{"USER_ID"},Join.LEFT_JOIN);
		sql.addJoin(userJoin);

		Join descJoin=new Join("Notification","NotificationToDesc",new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},Join.LEFT_JOIN);
		sql.addJoin(descJoin);

		sql.addSortColumn(new SortColumn(Column.getColumn("Notification","NOTIFICATIONDATE"),true));
		sql.setCriteria(new Criteria(Column.getColumn(notifRefTableName,joinCol),problemId,QueryConstants.EQUAL));
		// setCriteria replaces the criteria, so the mention filter is ANDed onto the record
		// criterion that is already set rather than set on its own.
		if(moduleName.equals("Problem")) {
			sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("Notification","NOTIFICATIONTYPE"),"Problem_Notes_Mention",QueryConstants.NOT_EQUAL)));
		}

		DataObject dataObject=DataAccessUtil.getInstance().get(sql);

		ArrayList notList=new ArrayList();

		Iterator iter=dataObject.getRows("Notification");
		while(iter.hasNext())
		{
			Row currentRow= (Row) iter.next();
			Long notId=(Long)currentRow.get("NOTIFICATIONID");


			// Descriptions and recipients are found among the rows already loaded by
			// NOTIFICATIONID, so no query runs per notification.
			Criteria crit=new Criteria(Column.getColumn("Notification_Recipients","NOTIFICATIONID"),notId,QueryConstants.EQUAL);
			Criteria crit2=new Criteria(Column.getColumn("NotificationToDesc","NOTIFICATIONID"),notId,QueryConstants.EQUAL);
			Row descRow= dataObject.getRow("NotificationToDesc",crit2);

			HashMap notDetails= new HashMap();
			notDetails.put("NOTID", notId);
			notDetails.put("SENDERID",currentRow.get("SENDERID"));
			notDetails.put("NOTIFICATIONTITLE",currentRow.get("NOTIFICATIONTITLE"));
			String desc=descRow.get("DESCRIPTION")+"";
			notDetails.put("NOTIFICATIONDESCRIPTION",desc);
			if("Change".equalsIgnoreCase(moduleName))
			{
				notDetails.put("NOTIFICATIONDATE",ChangeManagementUtil.getInstance().getTimeAsString(userID,(Long)currentRow.get("NOTIFICATIONDATE")));
			}
			else
			{
				notDetails.put("NOTIFICATIONDATE",SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(),(Long)currentRow.get("NOTIFICATIONDATE")," "));
			}
			Iterator reRows=dataObject.getRows("Notification_Recipients",crit);
			while(reRows.hasNext())
			{
				Row curRow=(Row) reRows.next();
				String type=(String) curRow.get("TO_CC_BCC");

				// Recipients of the same type are joined with commas only on changes. Two CC rows
				// a and b give "a,b" for a change, while for a problem the later row replaces the
				// earlier one and only b remains.
				if(notDetails.containsKey(type) && "Change".equalsIgnoreCase(moduleName))
				{
					notDetails.put(type,notDetails.get(type)+","+curRow.get("RECIPIENT_EMAIL"));
				}
				else
					notDetails.put(type,curRow.get("RECIPIENT_EMAIL"));
			}

			// The sender name comes from the AaaUser rows joined on SENDERID.
			Criteria crit1=new Criteria(Column.getColumn("AaaUser","USER_ID"),currentRow.get("SENDERID"),QueryConstants.EQUAL);
			Row userRow=dataObject.getRow("AaaUser",crit1);
			notDetails.put("SENDERNAME",userRow.get("FIRST_NAME"));
			notList.add(notDetails);
			
		}

		return notList;
	}

	/**
	 * Uses E-Mail as the channel and queues the send when a job scheduler is running.
	 */
	public Long sendNotification(Long problemID, String toAddress, String title, String notDescr, Long sender, String ccAddress, String notType, String module) throws Exception {
		return sendNotification(problemID, toAddress, title, notDescr, sender, ccAddress, notType, module, "E-Mail");
	}
	/**
	 * E-Mail form in which the caller chooses between queuing and sending at once.
	 */
	public Long sendNotification(Long problemID, String toAddress, String title, String notDescr, Long sender, String ccAddress, String notType, String module, boolean sync) throws Exception {
		return sendNotification(problemID, toAddress, title, notDescr, sender, ccAddress, notType, module, "E-Mail", Boolean.valueOf(sync));
	}
	/**
	 * Lets the caller choose the channel, E-Mail or SMS, and queues the send whenever possible.
	 */
	public Long sendNotification(Long problemID, String toAddress, String title, String notDescr, Long sender, String ccAddress, String notType, String module, String notifyType) throws Exception {
		return sendNotification(problemID, toAddress, title, notDescr, sender, ccAddress, notType, module, notifyType, Boolean.valueOf(false));
	}
	/**
	 * Builds the rows recording a notification: Notification with title, sender and type,
	 * NotificationToDesc with the body, Notify_Problem or Notify_Change linking it to the record,
	 * and Notification_Recipients rows. These go to the private sendNotification together with the
	 * unmasked title and body, and that method sends or queues. Module tests here are case
	 * sensitive except the sendpartial choice. Any exception is logged and null returned, so null
	 * can mean failure, queuing or a suppressed address.
	 */
	public Long sendNotification(Long problemID, String toAddress, String title, String notDescr, Long sender, String ccAddress, String notType, String module, String notifyType, Boolean sync) throws Exception
	{
		try{
			String topicName = "Notification";
			String colName = "NOTIFICATIONID";
			DataObject notifyDO=rUtil.constructDataObject();
			Row notifyRow = new Row(topicName);
			// Only the stored title is masked; the title actually sent is the original. The 41
			// characters starting at the first KEY= are taken as the key. A title with fewer than
			// 41 characters from KEY= to its end makes substring throw, and the outer catch then
			// returns null.
			if(module.equals("Change")) {
				// Replace the access key in the link with a placeholder before storing it
				String titleLnk = new String(title);
				int ix = titleLnk.indexOf("KEY=");
				if(ix != -1) {
					String key = titleLnk.substring(ix,ix+41);
					// Pattern.quote makes the key text match literally, and the escaped dollar in
					// the replacement leaves a literal $ placeholder in the stored title.
					titleLnk = titleLnk.replaceAll(Pattern.quote(key),"&KEY=\\$");
				}
				notifyRow.set("NOTIFICATIONTITLE",titleLnk);
			} else {
				notifyRow.set("NOTIFICATIONTITLE",title);
			}
			notifyRow.set("SENDERID",sender);
			notifyRow.set("NOTIFICATIONTYPE",notType);
			notifyDO.addRow(notifyRow);
			Row notifyRow1 = new Row("NotificationToDesc");

			notifyRow1.set(colName, notifyRow.get(colName));
			if (module.equals("Change"))
			{
				// The body is masked too, but its key length is detected first: the 36 characters
				// after KEY= are searched for a hyphen. With a hyphen the key is 40 characters
				// from KEY=. Without one, or when the body is too short for that check, only 19
				// characters are taken. A body ending in KEY= plus 15 digits has no room for the
				// check, so its 19-character key becomes KEY=$.
				String subLnk = new String(notDescr);
				int ix = subLnk.indexOf("KEY=");
				if(ix != -1) {
					String key = null;
					String check = null;
					try{
						check = subLnk.substring(ix+4,ix+40);//older keys have only 19 characters
					}catch(Exception e){
						logger.log(Level.WARNING,"Its old Key and its current time millis!!"+e.getMessage());
					}
					if(check != null && check.indexOf("-") != -1) {
						key = subLnk.substring(ix,ix+40);
					} else {
						key = subLnk.substring(ix,ix+19);
					}
					subLnk = subLnk.replaceAll(Pattern.quote(key),"KEY=\\$");
				}
				notifyRow1.set("DESCRIPTION",subLnk);
			}
			else
			{
				notifyRow1.set("DESCRIPTION",notDescr);
			}
			notifyDO.addRow(notifyRow1);
			topicName = "Notify_Problem";
			colName = "PROBLEMID";
			if("Change".equals(module)) {
				topicName = "Notify_Change";
				colName = "CHANGEID";
			}
			Row mapingRow = new Row(topicName);
			mapingRow.set(colName, problemID);
			mapingRow.set("NOTIFICATIONID", notifyRow.get("NOTIFICATIONID"));
			notifyDO.addRow(mapingRow);

			// The intelligent notification rules may rewrite the address for notType and channel.
			// A null result ends the method with null before any row is saved or any message is
			// sent.
			toAddress = HdServiceDeskUtil.getInstance().checkForIntelligentNotification(toAddress, notType, notifyType);
			if (toAddress == null) {
				return null;
			}
			Row toRow = new Row("Notification_Recipients");
			toRow.set("NOTIFICATIONID", notifyRow.get("NOTIFICATIONID"));
			toRow.set("RECIPIENT_EMAIL", toAddress);
			toRow.set("TO_CC_BCC", "TO");
			notifyDO.addRow(toRow);
			// A CC row is stored only when ccAddress is present and differs from the final TO
			// address. The mail call below still receives ccAddress as given.
			if(ccAddress != null && !ccAddress.equals(toAddress))
			{
				Row ccRow = new Row("Notification_Recipients");
				ccRow.set("NOTIFICATIONID", notifyRow.get("NOTIFICATIONID"));
				ccRow.set("RECIPIENT_EMAIL", ccAddress);
				ccRow.set("TO_CC_BCC", "CC");
				notifyDO.addRow(ccRow);
			}
			// Every channel other than SMS takes the mail path. Changes send with sendpartial
			// true. The content type is text/html only when HTML notifications are enabled, and
			// null otherwise.
			if (!notifyType.equals("SMS")) {
				Boolean sendpartial = false;
				if ("Change".equalsIgnoreCase(module)) {
					sendpartial = true;
				}
				if(HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
					return sendNotification("mail", module, problemID, toAddress, title, notDescr, ccAddress, "text/html",sendpartial,null,sync,notifyRow,notifyDO);
				} else {
					return sendNotification("mail", module, problemID, toAddress, title, notDescr, ccAddress, null,sendpartial,null,sync,notifyRow,notifyDO);
				}
			} else {
				// SMS sends are attributed to the current session user and carry no CC or content
				// type.
				Long userID = HdServiceDeskUtil.getInstance().getUserId();
				return sendNotification("sms", module, problemID, toAddress, title, notDescr, null, null,null,userID,sync,notifyRow,notifyDO);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Delivers a prepared notification and stores its rows. In the queued case notifyDO is not
	 * saved here but passed to the job in its data map, and the caller gets null without an id.
	 * When sending at once, a missing message id also returns null with nothing saved. A real id
	 * is written to the Notification row with the send time before notifyDO is added and the id is
	 * cached.
	 */
	private Long sendNotification(String notifyType,String module,Long problemID, String toAddress, String title, String notDescr, String ccAddress, String contentType, Boolean sendpartial,Long userID,Boolean sync,Row notifyRow,DataObject notifyDO) throws Exception {
		String messageId = null;
		try{
			// Unless a synchronous send is requested, queue the notification as a job
			if(!sync && JobScheduler.isJobSchedulerRunning()) {
				// ENTITY_NAME is Change for both modules; the actual module travels in the data
				// map under the key module.
				JSONObject jobInputJson = new JSONObject();
				jobInputJson.put("ENTITY_NAME", "Change");
				jobInputJson.put("NOTIFY_FROM", "ProblemAndChangeUtil");

				JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
				HashMap data = new HashMap();
				data.put("module",module);
				data.put("entityID", problemID);
				data.put("toAddress",toAddress);
				data.put("title", title);
				data.put("subject", notDescr);
				data.put("notifyRow", notifyRow);
				data.put("notifyDO", notifyDO);

				// Mail jobs carry the CC address, content type and partial flag, while SMS jobs
				// carry the sending user instead.
				if("mail".equals(notifyType)) {
					jobInputJson.put("NOTIFY_TYPE", notifyType);
					data.put("ccAddress", ccAddress);
					data.put("contentType", contentType);
					data.put("sendPartial", sendpartial);
				} else {
					jobInputJson.put("NOTIFY_TYPE", notifyType);
					data.put("userID", userID);
				}
				JobInput jobInput = new JobInput(jobInputJson);
				jobInputObjectStore.addObject("Data", data);
				JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.CHANGE_NOTIFICATION_JOB);				
				
				return null;
			}

			if("mail".equals(notifyType)) {
				messageId = NotificationFactory.getInstance().sendMailNotification(null, toAddress, title, notDescr, ccAddress, contentType, null,null,null,null, null, module, problemID, sendpartial.booleanValue());
			} else {
				messageId = NotificationFactory.getInstance().sendSMSNotification(module, problemID, toAddress, title, notDescr,userID);
			}
			// With no message id nothing is stored and null is returned.
			if(messageId == null) {
				return null;
			}
			notifyRow.set("MESSAGEID", messageId);
			long currentTime = System.currentTimeMillis();
			// The same currentTime is stored as NOTIFICATIONDATE and cached with the message id,
			// so the two always agree.
			notifyRow.set("NOTIFICATIONDATE", new Long(currentTime));
			notifyDO.updateRow(notifyRow);
			notifyDO = ResourcesUtil.getInstance().add(notifyDO);
			MailUtilities.getInstance().addToMessageIdCache(messageId,new Long(currentTime));
			// The id is read from the DataObject returned by add, which holds the saved
			// NOTIFICATIONID.
			return (Long) notifyDO.getFirstValue("Notification","NOTIFICATIONID");
		}catch(Exception e) {
			logger.log(Level.SEVERE,"Exception occured while sending notification");
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Three-argument form. The null userID it passes reaches ChangeManagementUtil when change
	 * dates are formatted.
	 */
	public ArrayList getHistory(String problemID, String module, HttpServletRequest request) throws Exception {		
		return getHistory(problemID, module, request, null);
	}


  /**
   * Produces the display history of one problem, or one change for exactly Change. Each result
   * item is a two-item list: a map with USER_NAME, USER_ID, DATE, OPERATION and DESCRIPTION for
   * the history row, then a list of diff entries. An entry is usually [label, previous display,
   * current display, column name], with ids resolved through lookup tables loaded once per call.
   * Several branches use other layouts. Change histories end with CAB records from
   * addChangeCABHistory.
   */
  public ArrayList getHistory(String problemID, String module, HttpServletRequest request, Long userID)
      throws Exception {
    String tableName = "Problem";
    String historyTable = "ProblemHistory";
    String diffTable = "ProblemHistoryDiff";
    String colName = "PROBLEMID";
    if ("Change".equals(module)) {
      tableName = "ChangeDetails";
      historyTable = "ChangeHistory";
      diffTable = "ChangeHistoryDiff";
      colName = "CHANGEID";
    }
    SDResourceBundle bnd = new SDResourceBundle(request);
    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
    sql.addSelectColumn(Column.getColumn(tableName, "*"));
    addHistoryToSQL(sql, tableName, historyTable, colName);
    addHistoryDiffToSQL(sql, historyTable, diffTable, "HISTORYID");
    // problemID is an id passed as text, so a non-numeric value throws NumberFormatException here.
    sql.setCriteria(new Criteria(Column.getColumn(tableName, colName), new Long(problemID), 0));
    // Change history sorts on OPERATIONTIME and problem history on HISTORYID; any other module
    // gets no sort column.
    if ("Change".equals(module)) {
      SortColumn sc = new SortColumn(Column.getColumn("ChangeHistory", "OPERATIONTIME"), true);
      sql.addSortColumn(sc);
    }
    else if ("Problem".equals(module)) {
      SortColumn sc = new SortColumn(Column.getColumn("ProblemHistory", "HISTORYID"), true);
      sql.addSortColumn(sc);
    }
    DataObject dataObject = DataAccessUtil.getInstance().get(sql);
    // Every lookup is loaded once before the loop, so each diff row resolves ids from memory. The
    // tables are keyed by Long id, so a stored id that is missing from its table shows as null.
    HashMap udfValues = getUDFFieldNames(module);
    Hashtable priorities = WorkOrderUtil.getInstance().priorityDefinition(null, true);
    Hashtable stages = SDUtil.stageDefinition(null, true);
    Hashtable status = WorkOrderUtil.getInstance().statusDefinition(null, true);
    Hashtable newStages = new Hashtable();
    Map cmcocrMap = new HashMap();
    // Changes replace the request stage and status definitions loaded above with their own.
    // cmcocrMap supplies display names keyed INITIATOR, CHANGEMANAGER and TECHNICIAN, and the user
    // branch falls back to resource labels when the map is empty.
    if("Change".equals(module)) {
    	newStages = new Hashtable<>(ChangeAdminUtil.getInstance().getAllStageDefinition());
    	status = new Hashtable<>(ChangeAdminUtil.getInstance().getAllStatusDefinition());
    	cmcocrMap = ChangeManagementUtil.getInstance().getCMCOCRDisplayNames();
    }
    Hashtable urgencies = SDUtil.urgencyDefinition(null, true);
    HdServiceDeskUtil.getInstance().getAllUser();
    Hashtable categories = WorkOrderUtil.getInstance().categoryDefinition(null, true);
    Hashtable subcategories = WorkOrderUtil.getInstance().subCategoryDefinition(null, true);
    Hashtable items = WorkOrderUtil.getInstance().itemDefinition(null, true);
    ReadOnlyMap changeTypes = ChangeAdminUtil.getInstance().getAllChangeTypeDefinition();
    Hashtable techNames = HdServiceDeskUtil.getInstance().getAllUser(true);
  
    Hashtable impacts = SDUtil.impactDefinition(null, true);
    Hashtable services = SDUtil.serviceDefinition(null, true);
    
    Hashtable queue = QueueUtil.getInstance().getAllQueues();
    HashMap sites = (HashMap)ServiceDeskUtil.getInstance().getAllSite();
    ReadOnlyMap risks = ChangeAdminUtil.getInstance().getAllRiskDetails();
    
    HashMap roleids=ChangeAdminUtil.getInstance().getAllChangeRoles(true);
        ReadOnlyMap<Long, String> reasons = ChangeAdminUtil.getInstance().getAllReasonForChangeDetails();
        
    ArrayList list = new ArrayList();    
    // Without history rows the list stays empty, apart from the CAB records added for changes.
    if (dataObject.containsTable(historyTable)) {
      Iterator hist = dataObject.getRows(historyTable);
      while (hist.hasNext()) {
        ArrayList mainList = new ArrayList();
        HashMap histDetails = new HashMap();
        Row curRow = (Row) hist.next();
        histDetails.put("USER_NAME", SDUtil.getUserName((Long) curRow.get("OPERATIONOWNERID"), " "));
        histDetails.put("USER_ID", curRow.get("OPERATIONOWNERID"));
        histDetails.put("DATE", (Long)curRow.get("OPERATIONTIME"));
        new Date(((Long)curRow.get("OPERATIONTIME")).longValue());
        histDetails.put("OPERATION", curRow.get("OPERATION"));
        // Workflow operations store DESCRIPTION as JSON text, which is parsed so the caller
        // receives a JSONObject. Malformed text throws JSONException out of getHistory.
        if("WORKFLOW_APPLIED_CUSTOM_TRIGGER".equalsIgnoreCase(curRow.getString("OPERATION"))||"WORKFLOW_E_MAIL_NOTIFICATION".equalsIgnoreCase(curRow.getString("OPERATION"))||"WORKFLOW_EXTERNAL_ACTION".equalsIgnoreCase(curRow.getString("OPERATION"))||"WORKFLOW_SMS_NOTIFICATION".equalsIgnoreCase(curRow.getString("OPERATION")))
        {
        JSONObject operation_description = new JSONObject(curRow.getString("DESCRIPTION"));
         histDetails.put("DESCRIPTION", operation_description);
       }
        else{
        histDetails.put("DESCRIPTION", curRow.get("DESCRIPTION"));
        }
        String operation = (String) curRow.get("OPERATION");
        ArrayList histDiffDetails = new ArrayList();
        // The diff rows of this history row are filtered from the loaded DataObject by HISTORYID,
        // so no further query runs. crit is also reused below to pick sibling rows of the same
        // history row by COLUMNNAME.
        Criteria crit = new Criteria(Column.getColumn(diffTable, "HISTORYID"), curRow.get("HISTORYID"), 0);
        Iterator diff = dataObject.getRows(diffTable, crit);
        // Map from API-style udf names to database aliases. It is fetched for each history row and
        // used only for columns whose names start with udf.
        Map<String, String> udfAPIToDBMap = ChangeTemplateODAPIUtil.getInstance().getCTUDFAPIToAliasMap("ApiToDb",false);
        while (diff.hasNext()) {
          Row diffRow = (Row) diff.next();
          ArrayList diffDetails = new ArrayList();
          // Operations containing approval_level begin every entry with the level name, which is
          // the CURRENT_VALUE of the sibling diff row named name.
          if (operation.contains("approval_level")) {
            diffDetails.add(dataObject.getRow(diffTable, crit.and(new Criteria(Column.getColumn(diffTable, "COLUMNNAME"), "name", 0))).get("CURRENT_VALUE"));
          }
          
          String columnName = (String) diffRow.get("COLUMNNAME");
          
          // An udf name that is not in the map is left unchanged.
          if(columnName.startsWith("udf")) {
        	  columnName = udfAPIToDBMap.get(columnName)==null ? columnName : udfAPIToDBMap.get(columnName);
          }
          
          // Stored NULL text and real nulls both become empty strings, so the branches below only
          // need to test for empty.
          String prev=(String)diffRow.get("PREV_VALUE");
          if("NULL".equals(prev) || prev==null){
           prev="";
                  }
          String curr=(String)diffRow.get("CURRENT_VALUE");
          if("NULL".equals(curr) || curr==null){
            curr="";
                   }
          
          // The checks from CATEGORYID to CHANGETYPEID are separate if statements, not part of the
          // else-if chain that starts at IMPACTID. After one of them adds its three entries the
          // chain still runs and matches none of its named cases for that column. Unless the
          // operation picks a special branch, its final else then also appends the column name and
          // the raw stored values.
          if("CATEGORYID".equals(columnName)){
            diffDetails.add(bnd.getString("sdp.requests.common.category"));
            if(prev.equals("")){
              diffDetails.add(bnd.getString("sdp.common.none"));
            }else{
            // An empty id shows the none label; other ids are looked up by number. prev "" and
            // curr "12" give [Category label, none label, name of category 12].
            diffDetails.add((String)categories.get(new Long(prev)));
            }
            if(curr.equals("")){
              diffDetails.add(bnd.getString("sdp.common.none"));
            }else{
            diffDetails.add((String)categories.get(new Long(curr)));
            }
          }
          // Problem stages use the same label key as STATUSID.
          if ("STAGEID".equals(columnName)) {
            diffDetails.add(bnd.getString("sdp.problem.status"));
            if(prev.equals("")){
              diffDetails.add(bnd.getString("sdp.common.none"));
            }else{
            diffDetails.add((String)stages.get(new Long(prev)));
            }
            if(curr.equals("")){
                diffDetails.add(bnd.getString("sdp.common.none")); 
            }else{
          diffDetails.add((String)stages.get(new Long(curr)));
            }
          }
          // STATUSID resolves through the status table, which for changes was replaced with change
          // statuses above.
          if ("STATUSID".equals(columnName)) {
            diffDetails.add(bnd.getString("sdp.problem.status"));
            if(prev.equals("")){
              diffDetails.add(bnd.getString("sdp.common.none"));
            }else{
            diffDetails.add((String)status.get(new Long(prev)));
            }
            if(curr.equals("")){
                diffDetails.add(bnd.getString("sdp.common.none")); 
            }else {
              diffDetails.add((String)status.get(new Long(curr)));
            }
          }
          // WFSTAGEID resolves through the change stage definitions, which stay empty for
          // problems, so a problem row with this column would show null names.
          if ("WFSTAGEID".equals(columnName)) {
            diffDetails.add(bnd.getString("sdp.admin.change.stage"));
            if(prev.equals("")){
              diffDetails.add(bnd.getString("sdp.common.none"));
            }else{
            diffDetails.add((String)newStages.get(new Long(prev)));
            }
            if(curr.equals("")){
                diffDetails.add(bnd.getString("sdp.common.none")); 
            }else {
              diffDetails.add((String)newStages.get(new Long(curr)));
            }
          }
          // Unlike the other lookups, an empty service id shows an empty string instead of the
          // none label.
          if ("SERVICEID".equals(columnName)) {
            diffDetails.add(bnd.getString("sdp.itil.common.serviceaffected"));
            if(prev.equals("")){
              diffDetails.add("");
            }else{
            diffDetails.add((String)services.get(new Long(prev)));
            }
            if(curr.equals("")){
                diffDetails.add(""); 
            }else {
              diffDetails.add((String)services.get(new Long(curr)));
            }
          }
          // Asset ids are resolved one at a time through AssetUtil rather than from a preloaded
          // table. A stored NULL was already turned into empty above.
          if ("ASSETID".equals(columnName)) {
            diffDetails.add(bnd.getString("sdp.header.asset")); 
            if(prev.equals("") || prev.equals("NULL")){
                 diffDetails.add(""); 
             }else{
                 diffDetails.add(AssetUtil.getInstance().getAssetName(new Long(prev)));
                 prev = AssetUtil.getInstance().getAssetName(new Long(prev));
             }
             if(curr.equals("") || curr.equals("NULL")){
                 diffDetails.add(""); 
             }else {
                 diffDetails.add(AssetUtil.getInstance().getAssetName(new Long(curr)));
                 curr = AssetUtil.getInstance().getAssetName(new Long(curr));
             }
           }
          
          // Configuration item ids are resolved through CMDBUtil. Empty or NONE shows the literal
          // text NONE.
          if ("CIID".equals(columnName)) {
              diffDetails.add(bnd.getString("sdp.header.asset")); 
              if (prev.equals("NONE") || prev.equals("") ) {
                  diffDetails.add("NONE"); 
              } else {
                diffDetails.add(CMDBUtil.getInstance().getCINameToDisplay(Long.valueOf(Long.parseLong(prev))));
                prev = CMDBUtil.getInstance().getCINameToDisplay(Long.parseLong(prev));
              }
              if (curr.equals("NONE") || curr.equals("")) {
                  diffDetails.add("NONE");
              } else {
                  diffDetails.add(CMDBUtil.getInstance().getCINameToDisplay(Long.valueOf(Long.parseLong(curr))));
                  curr = CMDBUtil.getInstance().getCINameToDisplay(Long.parseLong(curr));
              }
            }

           
          // Change types resolve through the read-only change type map loaded once above.
          if ("CHANGETYPEID".equals(columnName)) {
            diffDetails.add(bnd.getString("sdp.itil.common.changetype"));
           if(prev.equals("")){
              diffDetails.add(bnd.getString("sdp.common.none"));
            }else{
          diffDetails.add((String)changeTypes.get(new Long(prev)));
            }
           if(curr.equals("")){
                diffDetails.add(bnd.getString("sdp.common.none")); 
            }else{
              diffDetails.add((String)changeTypes.get(new Long(curr)));
            }
         }
         // From here the checks form a single else-if chain, so exactly one of its branches runs
         // for each diff row.
         if ("IMPACTID".equals(columnName)) {
            diffDetails.add(bnd.getString("sdp.problem.impact"));
            if(prev.equals("")){
                diffDetails.add(bnd.getString("sdp.common.none")); 
              }else{
              diffDetails.add(impacts.get(new Long(prev)));
              }
            if(curr.equals("")){
                diffDetails.add(bnd.getString("sdp.common.none")); 
              }else{
            diffDetails.add(impacts.get(new Long(curr)));
              }
          }
          else if ("SUBCATEGORYID".equals(columnName)) {
          diffDetails.add(bnd.getString("sdp.common.subcategory"));
            if(prev.equals("")){
              diffDetails.add(bnd.getString("sdp.common.none"));
            }else{
            diffDetails.add(subcategories.get(new Long(prev)));
            }
            if(curr.equals("")){
                diffDetails.add(bnd.getString("sdp.common.none")); 
            }else{
              diffDetails.add(subcategories.get(new Long(curr)));
            }
          }
          else if ("ITEMID".equals(columnName)) {
            diffDetails.add(bnd.getString("sdp.common.item"));
            if(prev.equals("")){
              diffDetails.add(bnd.getString("sdp.common.none"));
            }else{
            diffDetails.add(items.get(new Long(prev)));
            }
            if(curr.equals("")){
                diffDetails.add(bnd.getString("sdp.common.none")); 
            }else{
            diffDetails.add(items.get(new Long(curr)));
            }
          }
          else if ("WFSTATUSID".equals(columnName)) {
            // WFSTATUSID also uses the status table, labelled as the ITIL status.
            diffDetails.add(bnd.getString("sdp.itil.common.status"));
            if(prev.equals("")){
              diffDetails.add(bnd.getString("sdp.common.none"));
            }else{
            diffDetails.add(status.get(new Long(prev)));
            }
            if(curr.equals("")){
                diffDetails.add(bnd.getString("sdp.common.none")); 
            }else{
            diffDetails.add(status.get(new Long(curr)));
            }
          }
          else if ("PRIORITYID".equals(columnName)) {
            diffDetails.add(bnd.getString("sdp.requests.common.priority"));
            if(prev.equals("")){
              diffDetails.add(bnd.getString("sdp.common.none"));
            }else{
            diffDetails.add(priorities.get(new Long(prev)));
            }
            if(curr.equals("")){
                diffDetails.add(bnd.getString("sdp.common.none")); 
            }else{            
            diffDetails.add(priorities.get(new Long(curr)));
            }
          }
          else if ("URGENCYID".equals(columnName)) {
            diffDetails.add(bnd.getString("sdp.itil.common.urgency"));
            if(prev.equals("")){
              diffDetails.add(bnd.getString("sdp.common.none"));
            }else{
            diffDetails.add(urgencies.get(new Long(prev)));
            }
            if(curr.equals("")){
                diffDetails.add(bnd.getString("sdp.common.none")); 
            }else{
            diffDetails.add(urgencies.get(new Long(curr)));
            }
          }
          else if ("Technician".equals(columnName) || "OWNERID".equals(columnName) || ("TECHNICIANID".equals(columnName)) || ("INITIATORID".equals(columnName)) || ("ORIGINATORID".equals(columnName)) || ("CHANGEMANAGERID".equals(columnName))) {
        	// User columns share one branch. The label depends on the column and, for changes, on
        	// cmcocrMap, which falls back to resource labels when empty. Values are user ids
        	// resolved through techNames, and empty or None shows the unassigned label, so OWNERID
        	// from "" to "8" gives [Technician label, unassigned label, name of user 8].
        	// INITIATORID is the change requester on a change and "requested by" on a problem.
        	if("INITIATORID".equals(columnName)){
        		if(module.equals("Change")){
        			
        			if(cmcocrMap.isEmpty()){
        				diffDetails.add(bnd.getString("sdp.change.rfc.changerequester"));
        			}
        			else{
        				diffDetails.add(cmcocrMap.get("INITIATOR"));
        			}
            	
              }else{
            diffDetails.add(bnd.getString("sdp.change.details.requestedby"));
              }
        	}else if("ORIGINATORID".equals(columnName)){
        		diffDetails.add(bnd.getString("sdp.itil.common.reportedby"));
        	}else if("CHANGEMANAGERID".equals(columnName)){
        		if(cmcocrMap.isEmpty()){
                	 diffDetails.add(bnd.getString("sdp.admin.changemanager"));
        		}
        		else{
        			diffDetails.add(cmcocrMap.get("CHANGEMANAGER"));
        		}
          	}
            else if(module.equals("Change") && ("TECHNICIANID".equals(columnName))){
                if(cmcocrMap.isEmpty()){
                	diffDetails.add(bnd.getString("sdp.change.rfc.changeowner"));
                }
                else{
                diffDetails.add(cmcocrMap.get("TECHNICIAN"));
                }
            }
            else{
             diffDetails.add(bnd.getString("sdp.requests.common.technician"));
        	}
            // assignOwner writes None when an owner is cleared, so None shows the unassigned label
            // just like an empty value.
            if(!prev.equals("") && !prev.equals("None")){
            diffDetails.add(techNames.get(new Long(prev)));
            }else{
                diffDetails.add(bnd.getString("sdp.common.unAssign"));
                }
            if(!curr.equals("") && !curr.equals("None")){
            diffDetails.add(techNames.get(new Long(curr)));
            }else{
                diffDetails.add(bnd.getString("sdp.common.unAssign"));
                }
          }
          else if(columnName.indexOf("ROLEID") !=-1){
                  
                  // Role columns end in _<roleId>: ROLEID_GRP_12 gives role 12, with members named
                  // from the queue table instead of techNames. Values are comma-separated ids, and
                  // every name is followed by a comma. A removal gives [role, names, ""] and an
                  // addition gives [role, "", names]. A row with both values set adds nothing
                  // except the trailing column name.
                  int ix = columnName.lastIndexOf("_");
                  Long id = new Long(columnName.substring(ix+1));
                  Boolean isSupportGroup = columnName.contains("ROLEID_GRP");
                  if(!prev.equals("") && !prev.equals("None")){
                    if(curr.equals("") || curr.equals("None")){
                      diffDetails.add(roleids.get(id));
                        StringBuilder usersList= new StringBuilder();
                        StringTokenizer strTz = new StringTokenizer(prev, ",");
                            while(strTz.hasMoreTokens()){
                                String userId = strTz.nextToken();
                                if(userId!=null && !userId.trim().equals("")){
                                    Long userIDL = new Long(userId);
                                    if (userIDL.equals(UserAdminUtil.ALL_TECH_ID))
                                    	usersList.append("$" + bnd.getString("sdp.request.share.alltechs") + ",");
                                    else if (isSupportGroup)
                                    	usersList.append(queue.get(userIDL) +",");
                                    else
                                      usersList.append(techNames.get(userIDL) +",");
                                }
                              }
                    diffDetails.add(usersList.toString());
                    diffDetails.add("");
                    }
                }
                else {
                    diffDetails.add(roleids.get(id));
                    StringBuilder usersList= new StringBuilder();
                    StringTokenizer strTz = new StringTokenizer(curr, ",");
                        while(strTz.hasMoreTokens()){
                            String userId = strTz.nextToken();
                            if(userId!=null && !userId.trim().equals("")){
                            Long userIDL = new Long(userId);
                            if (userIDL.equals(UserAdminUtil.ALL_TECH_ID))
                            	usersList.append("$" + bnd.getString("sdp.request.share.alltechs") + ",");
                            else if (isSupportGroup)
                            	usersList.append(queue.get(userIDL) +",");
                            else
                              usersList.append(techNames.get(userIDL) +",");

                            }
                          }
                    diffDetails.add("");
                    diffDetails.add(usersList.toString());
                }
                  
            }else if("CAB_MEMBER".equals(columnName)){
            	// CAB entries hold [previous member name or a blank, current member name, action
            	// text]. For APPROVAL_REMINDER the current name is not added; the raw current
            	// value and the reminder text follow instead. ADD reads as added to CAB, UPDATE as
            	// sent for approval, and any other operation as removed from CAB.
            	if(prev!=null && !"".equals(prev.trim())) {
            		diffDetails.add(techNames.get(Long.valueOf(prev)));
            	}
            	else {
            		diffDetails.add(" ");
            	}
                if(!"APPROVAL_REMINDER".equals(operation)){
            	// Outside reminders curr must be a numeric user id, since it is parsed here.
            	diffDetails.add(techNames.get(new Long(curr)));
                }
            if("ADD".equals(operation)){
            		
            	diffDetails.add(bnd.getString("sdp.itil.propview.addedtoCAB"));			
            }else if("UPDATE".equals(operation)){
            	diffDetails.add(bnd.getString("sdp.change.history.send.for.approval"));
            }else if("APPROVAL_REMINDER".equals(operation)){
            	try {
            		diffDetails.add(curr);
            		diffDetails.add(bnd.getString("sdp.change.approval.reminder.history"));
            	}catch(Exception e) {
            		logger.log(java.util.logging.Level.INFO, "Exception occured while showing approval reminder history {0}", e);
            	}
            }
            else{
            	diffDetails.add(bnd.getString("sdp.itil.propview.removedCAB"));
            }
          }
          else if(("REPORTEDTIME".equals(columnName)) || ("DUEBYTIME").equals(columnName) || ("SCHEDULEDSTARTTIME").equals(columnName) || ("SCHEDULEDENDTIME").equals(columnName) || ("CLOSEDTIME").equals(columnName)  || ("COMPLETEDTIME").equals(columnName) || ("CREATEDTIME").equals(columnName) || columnName.indexOf("UDF_DATE") >= 0 || ("DT_STARTTIME").equals(columnName) || ("DT_ENDTIME").equals(columnName) || ("CHANGE_REVIEW_DATE").equals(columnName) || columnName.equals("NEXT_REVIEW_ON")){
            // Date columns get a label, then both values formatted as times. Downtime start and
            // end labels quote the history row's DESCRIPTION when it has one, and UDF_DATE columns
            // use their configured alias as the label.
            if("REPORTEDTIME".equals(columnName)) {
            	diffDetails.add(bnd.getString("sdp.change.details.reporteddate"));
            }
            else if("DUEBYTIME".equals(columnName)) {
            	diffDetails.add(bnd.getString("sdp.change.details.duebydate"));
            }
            else if("SCHEDULEDSTARTTIME".equals(columnName)) {
            	diffDetails.add(bnd.getString("sdp.common.scheduledstarttime"));
            }
           else if("SCHEDULEDENDTIME".equals(columnName)) {
        	   diffDetails.add(bnd.getString("sdp.change.scheduledendtime"));
            }
            else if("CLOSEDTIME".equals(columnName)) {
            	diffDetails.add(bnd.getString("sdp.problem.details.closeddate"));
            }
            else if("COMPLETEDTIME".equals(columnName)) {
            	diffDetails.add(bnd.getString("sdp.change.completedtime"));
            }
            else if("CREATEDTIME".equals(columnName)) {
            	diffDetails.add(bnd.getString("sdp.change.createdtime"));
            } else if(columnName.equals("CHANGE_REVIEW_DATE") || columnName.equals("NEXT_REVIEW_ON")) {
            	diffDetails.add(bnd.getString("sdp.change.review.edit.nextschedule.forhistory"));
            }else if("DT_STARTTIME".equals(columnName)) {
            	if(curRow.get("DESCRIPTION")!= null && !"".equals(curRow.get("DESCRIPTION"))){
            		diffDetails.add(bnd.getString("sdp.changedetails.history.starttime.dt")+" \""+curRow.get("DESCRIPTION").toString() + "\" ");
            	}else{
            		diffDetails.add(bnd.getString("sdp.admin.operatinghours.workingtime.starttime"));
            	}
            }else if("DT_ENDTIME".equals(columnName)) {
            	if(curRow.get("DESCRIPTION")!= null && !"".equals(curRow.get("DESCRIPTION"))){
            		diffDetails.add(bnd.getString("sdp.changedetails.history.endtime.dt")+" \""+curRow.get("DESCRIPTION").toString() + "\" ");
            	}else{
            		diffDetails.add(bnd.getString("sdp.admin.operatinghours.workingtime.endtime"));
            	}
            }else if(columnName.indexOf("UDF_DATE") >=0){
                diffDetails.add(udfValues.get(columnName));
                }
            else{diffDetails.add(columnName);}
            if(prev==null || prev.equals("")){
            prev="0";
            }
            if(curr==null ||curr.equals("")){
            curr="0";
            }
            // Empty values became "0" just above and are formatted like any other time. Changes
            // format with the caller's userID through ChangeManagementUtil; problems format for
            // the session user with N/A as default text.
            if ("Change".equalsIgnoreCase(module)) {
        	diffDetails.add(ChangeManagementUtil.getInstance().getTimeAsString(userID, new Long(prev)));
            diffDetails.add(ChangeManagementUtil.getInstance().getTimeAsString(userID, new Long(curr)));
            }else{
                diffDetails.add(SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), new Long(prev), "N/A"));
                diffDetails.add(SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(),new Long(curr), "N/A"));
            }
          }else if(columnName.indexOf("UDF_")>=0){
                // A UDF without a configured alias makes continue skip even the trailing column
                // name, so no partial entry is left in the list.
                if( udfValues.get(columnName) == null) {
                	// UDFs without a known field name are left out of the history
                	continue;
                }
                diffDetails.add(udfValues.get(columnName));
                // UDF values are shown raw from the diff row, with the none label for empty ones.
                String value =(String)diffRow.get("PREV_VALUE");
                if(value!=null && !value.equals("")){
                    diffDetails.add(value);
                }else{
                    diffDetails.add(bnd.getString("sdp.common.none"));
                }
                value =(String)diffRow.get("CURRENT_VALUE");
                if(value!=null && !value.equals("")){
                    diffDetails.add(diffRow.get("CURRENT_VALUE"));
                }else {
                    diffDetails.add(bnd.getString("sdp.common.none"));
                }
           }else if("SITEID".equals(columnName)){
              diffDetails.add(bnd.getString("sdp.requests.common.site"));
              // Here a site id of 0 also counts as no site, in addition to an empty value.
              if(prev!=null && !prev.equals("") && !prev.equals("0")){
                  diffDetails.add((String)sites.get(new Long(prev)));
              }else {
                  diffDetails.add(bnd.getString("sdp.common.none"));
              }
              if(curr!=null && !curr.equals("") && !curr.equals("0")){
                  diffDetails.add((String)sites.get(new Long(curr)));
            }else {
                diffDetails.add(bnd.getString("sdp.common.none"));
            }
          }else if("GROUPID".equals(columnName) || ("QUEUEID".equals(columnName.trim()))){
            // Problems record their queue as QUEUEID and changes as GROUPID, as
            // inlineUpdateOnBasicFields writes them; both resolve through the same queue table.
            diffDetails.add(bnd.getString("sdp.common.queue"));
            if(prev!=null && !prev.equals("")){
                  diffDetails.add((String)queue.get(new Long(prev)));
              }else{
                  diffDetails.add(bnd.getString("sdp.common.none"));
              }
              if(curr!=null && !curr.equals("")){
                  diffDetails.add((String)queue.get(new Long(curr)));
              }else{
                  diffDetails.add(bnd.getString("sdp.common.none"));
              }
          }else if("RISKID".equals(columnName)) {
          // Risks and reasons for change resolve through read-only maps loaded once above.
          diffDetails.add(bnd.getString("sdp.admin.change.risk"));
          if(prev.equals("")){
        diffDetails.add(bnd.getString("sdp.common.none"));
              }else {
        diffDetails.add((String)risks.get(new Long(prev)));
              }
          if(curr.equals("")){
        diffDetails.add(bnd.getString("sdp.common.none"));
            }else {
        diffDetails.add((String)risks.get(new Long(curr)));
        }
        }else if("REASONFORCHANGEID".equals(columnName)) {
          diffDetails.add(bnd.getString("sdp.change.changedetails.reasonforchange"));
          if(prev.equals("")){
        diffDetails.add(bnd.getString("sdp.common.none"));
            }else {
        diffDetails.add((String)reasons.get(new Long(prev)));
            }
          if(curr.equals("")){
        diffDetails.add(bnd.getString("sdp.common.none"));
            }else {
        diffDetails.add((String)reasons.get(new Long(curr)));
            }
        } else if ("ISEMERGENCY".equals(columnName)) {
              // Flag columns show the stored text unchanged, such as true or false, or the none
              // label when empty.
              diffDetails.add(bnd.getString("sdp.change.rfc.emergency"));
              if(prev.equals("")){
                  diffDetails.add(bnd.getString("sdp.common.none"));
                  }else {
              diffDetails.add(prev);
                  }
              if(curr.equals("")){
                  diffDetails.add(bnd.getString("sdp.common.none"));
                  }else {
            diffDetails.add(curr);
                }
        } else if ("ISRETROSPECTIVE".equals(columnName)) {
              diffDetails.add(bnd.getString("sdp.change.rfc.retrospective"));
              if(prev.equals("")){
                  diffDetails.add(bnd.getString("sdp.common.none"));
                  }else {
              diffDetails.add(prev);
                  }
              if(curr.equals("")){
                  diffDetails.add(bnd.getString("sdp.common.none"));
                  }else {
            diffDetails.add(curr);
                }
        } else if ("WFID".equals(columnName)) {
              // Workflow names are looked up from the id text without parsing it as a number.
              ChangeWFConfigUtil cwfUtil = ChangeWFConfigUtil.getInstance();
              diffDetails.add(bnd.getString("sdp.changeform.choose.workflow"));
              if(prev.equals("")){
                  diffDetails.add(bnd.getString("sdp.common.none"));
                  }else {
                      diffDetails.add(cwfUtil.getWorkflowName(prev));
                  }
              if(curr.equals("")){
                  diffDetails.add(bnd.getString("sdp.common.none"));
                  }else {
                      diffDetails.add(cwfUtil.getWorkflowName(curr));
                }
        } else if ("TEMPLATEID".equals(columnName)) {
              // Template names are looked up one id at a time through ChangeTemplateUtil.
              diffDetails.add(bnd.getString("sdp.changeform.choose.template"));
              if(prev.equals("")){
                  diffDetails.add(bnd.getString("sdp.common.none"));
                  }else {
                      diffDetails.add(ChangeTemplateUtil.getInstance().getTemplateName(new Long(prev)));
                  }
              if(curr.equals("")){
                  diffDetails.add(bnd.getString("sdp.common.none"));
                  }else {
                      diffDetails.add(ChangeTemplateUtil.getInstance().getTemplateName(new Long(curr)));
                }
        } else if ("PROJECTID".equals(columnName)){
              // A set project gives [null, null, project id] and a removed one gives [null,
              // previous id, null]. A non-numeric id is logged at FINE and leaves a partly filled
              // entry.
              Long prevL;
              Long currL;
              diffDetails.add(null);
              if(!curr.equals("")){
                  try {
                      diffDetails.add(null);
                currL = new Long(curr);
                diffDetails.add(currL);
                  }catch (Exception e) {
                      logger.log(Level.FINE," : Exception in converting long value of the string PROJECTID: "+curr);  
                }
              }
              else if(!prev.equals("")){
                  try{
                prevL = new Long(prev);
                diffDetails.add(prevL);
                diffDetails.add(null);
                  }
                  catch (Exception e) {
                logger.log(Level.FINE," : Exception in converting long value of the string PROJECTID: "+prev); 
                }
              }
          }else if (columnName.startsWith("ATT_Change_")) {
              // The third underscore-separated part names the attachment area:
              // ATT_Change_ROLLOUTPLAN gives ROLLOUTPLAN and the rollout label, and unknown parts
              // get the generic change label. The entry is [label, none label, current value].
              String subModule = columnName.split("_")[2];
              if(subModule.equals("IMPACTDESC")) {
                  diffDetails.add(bnd.getString("sdp.problem.impactanalysis"));
              } else if (subModule.equals("ROLLOUTPLAN") || subModule.equals("sdp.change.rollout")) {
                  diffDetails.add(bnd.getString("sdp.change.rollout"));
              } else if (subModule.equals("BACKOUTPLAN") || subModule.equals("sdp.change.backout")) {
                  diffDetails.add(bnd.getString("sdp.change.backout"));
              } else if (subModule.equals("CHECKLIST") || subModule.equals("sdp.change.checklist")) {
                  diffDetails.add(bnd.getString("sdp.change.checklist"));
              } else if (subModule.equals("REVIEW") || subModule.equals("sdp.change.review")) {
                  diffDetails.add(bnd.getString("sdp.change.review"));
              } else {
                  diffDetails.add(bnd.getString("sdp.home.dashboard.change"));
              }
              diffDetails.add(bnd.getString("sdp.common.none"));
              diffDetails.add(curr);
          } else if (columnName != null && columnName.startsWith("SLA_ESC_NOTIF_")) {
              // SLA escalation notices carry only the notified user, giving [blank, blank, user
              // name], with curr parsed as a user id.
              diffDetails.add(" ");
              diffDetails.add(" ");
              diffDetails.add(techNames.get(new Long(curr)));
          } else if (operation.contains("worklog")) {
		  // Work log edits are recognised by operation, not by column. The work log UDF definition
		  // holds data types at index 0 and column names at index 1. Decimal UDFs are reformatted
		  // as numbers, date-time attributes become display times, and a numeric Technicianid
		  // becomes a user name. Empty values show a dash.
		  Vector worklogUDF = ServiceDeskUtil.getInstance().getUserDefinedFields(MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields"));
		  String worklogDataType = null;
		  if(!worklogUDF.isEmpty()) {
			  Vector columnNameVector = (Vector) worklogUDF.get(1);
			  Vector dataTypevector = (Vector) worklogUDF.get(0);
				  int index = columnNameVector.indexOf(columnName);
				  if (index >= 0) {
					  worklogDataType = dataTypevector.get(index).toString();
				  }
			}
		  if(prev!=null && worklogDataType!=null && worklogDataType.contains("Decimal")){
			  prev = CommonUtil.getDoubleAsString(Double.parseDouble(prev));
		  } else if (prev != null && WorkLogUtil.getInstance().getDateTimeAttributes().contains(columnName)) {
			  prev = com.calvodex.servicedesk.common.util.CommonUtil.getInstance().getDispTimeFromLong(new Long(prev.toString()));			  
		  }
		  else if(columnName.equals("Technicianid") && NumberUtils.isNumber(prev)){
			  prev = com.calvodex.servicedesk.common.util.CommonUtil.getInstance().getDispUserName(Long.valueOf(prev));
		  }
		  if(curr!=null && worklogDataType!=null && worklogDataType.contains("Decimal")){
			  curr = CommonUtil.getDoubleAsString(Double.parseDouble(curr));
		  } else if (curr != null && WorkLogUtil.getInstance().getDateTimeAttributes().contains(columnName)) {
			  curr = com.calvodex.servicedesk.common.util.CommonUtil.getInstance().getDispTimeFromLong(new Long(curr.toString()));			  
		  }
		  else if(columnName.equals("Technicianid") && NumberUtils.isNumber(curr)){
			  curr = com.calvodex.servicedesk.common.util.CommonUtil.getInstance().getDispUserName(Long.valueOf(curr));
		  }
          diffDetails.add(columnName);
          if(prev!=null && !prev.equals("")) {
        	  diffDetails.add(prev);
          } else{
        	  diffDetails.add("-");
          }
          if(curr!=null && !curr.equals("")) {
        	  diffDetails.add(curr);
          } else {
        	  diffDetails.add("-");
          }
      } else if (operation.equalsIgnoreCase("change_approval_level_add")) {
    	  // A level addition is summarised from its sibling StageID and level rows, after the
    	  // level name added above, as [name, level, stage name, blank]. The loop that follows
    	  // empties the iterator, so no other entry comes from this history row.
    	  Long StageId = Long.parseLong((String) dataObject.getRow(diffTable, crit.and(new Criteria(Column.getColumn(diffTable, "COLUMNNAME"), "StageID", 0))).get("CURRENT_VALUE"));
          diffDetails.add(dataObject.getRow(diffTable, crit.and(new Criteria(Column.getColumn(diffTable, "COLUMNNAME"), "level", 0))).get("CURRENT_VALUE"));
          diffDetails.add(newStages.get(StageId));
          // the remaining rows of this history entry are skipped
          while(diff.hasNext()) {
        	  diff.next();
          }
          diffDetails.add(" ");
      } else if (operation.equalsIgnoreCase("change_approval_level_edit")) {
    	  // Level edits skip the id column and any row without a previous value, so only real
    	  // edits appear, as [name, previous, current].
    	  if(columnName.equalsIgnoreCase("id")) {
    		  continue;
    	  }
    	  if(prev==null) {
    		  continue;
    	  }
    	  diffDetails.add(prev);
          diffDetails.add(curr);
      } else if (operation.equalsIgnoreCase("change_approval_level_delete")) {
    	  
          // A level deletion yields one entry, from its StageID row, holding the stage name; its
          // other rows are skipped.
          if(columnName.equalsIgnoreCase("StageID")) {
        	  diffDetails.add(newStages.get(Long.valueOf(Long.parseLong(curr))));
        	  diffDetails.add(" ");
          }
          else {
        	  continue;
          }
      } else if (operation.equalsIgnoreCase("approval_add") ||
                 operation.equalsIgnoreCase("approval_delete")) {
          // Approver additions and removals are summarised from the sibling approver, StageID and
          // level_name rows as [blank, approver name, level name, stage name]. These operations do
          // not contain approval_level, so no level name is put in front.
          diffDetails.add(" ");
          Long approver = Long.parseLong((String) dataObject.getRow(diffTable, crit.and(new Criteria(Column.getColumn(diffTable, "COLUMNNAME"), "approver", 0))).get("CURRENT_VALUE"));
          Long StageId = Long.parseLong((String) dataObject.getRow(diffTable, crit.and(new Criteria(Column.getColumn(diffTable, "COLUMNNAME"), "StageID", 0))).get("CURRENT_VALUE"));
          diffDetails.add(techNames.get(approver));
          diffDetails.add(dataObject.getRow(diffTable, crit.and(new Criteria(Column.getColumn(diffTable, "COLUMNNAME"), "level_name", 0))).get("CURRENT_VALUE"));
		  diffDetails.add(newStages.get(StageId));
		  // the remaining rows of this history entry are skipped
		  while(diff.hasNext()) {
	    	  diff.next();
	     }
      } else {
          // Remaining columns get a label from a fixed list of text fields, or the raw column
          // name, followed by the raw stored values. Empty values show the none label, except for
          // DELETEDTIME, which keeps its empty or null value.
          if(columnName.equals("TITLE")) {
              diffDetails.add(bnd.getString("sdp.common.title"));
          } else if(columnName.equals("DESCRIPTION") || columnName.equals("FULL_DESCRIPTION")) {
              diffDetails.add(bnd.getString("sdp.common.description"));
          } else if(columnName.equals("RESOLUTION")) {
              diffDetails.add(bnd.getString("sdp.change.resolutiontab"));
          } else if(columnName.equals("IMPACT") || columnName.equals("impact_details")) {
              diffDetails.add(bnd.getString("sdp.problem.impactanalysis"));
          } else if(columnName.equals("ROOTCAUSE") || columnName.equals("root_cause")) {
              diffDetails.add(bnd.getString("sdp.problem.rootcause"));
          } else if(columnName.equals("SYMPTOM") || columnName.equals("symptoms")) {
              diffDetails.add(bnd.getString("sdp.problem.symptoms"));
          } else if(columnName.equals("WORKAROUND")) {
              diffDetails.add(bnd.getString("sdp.problem.workaround"));
          } else if(columnName.equalsIgnoreCase("ROLLOUTPLAN") || columnName.equals("sdp.change.rollout")) {
              diffDetails.add(bnd.getString("sdp.change.rollout"));
          } else if(columnName.equalsIgnoreCase("BACKOUTPLAN") || columnName.equals("sdp.change.backout")) {
              diffDetails.add(bnd.getString("sdp.change.backout"));
          } else if(columnName.equalsIgnoreCase("CHECKLIST") || columnName.equals("sdp.change.checklist")) {
              diffDetails.add(bnd.getString("sdp.change.checklist"));
          } else if(columnName.equalsIgnoreCase("REVIEW") || columnName.equals("sdp.change.review")) {
              diffDetails.add(bnd.getString("sdp.change.review"));
          } else if (columnName.equals("Note")) {
        	  diffDetails.add(bnd.getString("sdp.common.note"));
          } else if ("DT_DESC_DEL".equals(columnName)) {
              // DT_DESC_DEL adds a label only for DELETE operations, so with any other operation
              // the entry has no label before its values.
              if("DELETE".equals(operation)){
                  diffDetails.add(bnd.getString("sdp.changedetails.history.removed.dt"));
              }
          } else if (columnName.equals("DT_DESC")) {
              if(curRow.get("DESCRIPTION")!= null && !"".equals(curRow.get("DESCRIPTION"))){
                  diffDetails.add(bnd.getString("sdp.change.downtime")+' '+"\""+curRow.get("DESCRIPTION").toString() + "\" ");
              }else{
                  diffDetails.add(bnd.getString("sdp.change.downtime"));
              }
          } else if ("SLAID".equals(columnName)) {
            diffDetails.add(bnd.getString("sdp.change.sla.title"));
            if(prev.equals("")){
              diffDetails.add(bnd.getString("sdp.common.none"));
            }else {
        diffDetails.add(ChangeSLAUtil.getInstance().getName(new Long(prev)));
            }
            if(curr.equals("")){
                diffDetails.add(bnd.getString("sdp.common.none"));
            }else {
          diffDetails.add(ChangeSLAUtil.getInstance().getName(new Long(curr)));
            }
          } else if ("ISOVERDUE".equals(columnName)) {
              diffDetails.add(bnd.getString("sdp.change.listview.slaoverdue"));

              if(prev!=null && !prev.equals("")) {
                  diffDetails.add(prev);
              }else{
                  diffDetails.add(bnd.getString("sdp.common.none"));
              }
              if(curr!=null && !curr.equals("")){
                  diffDetails.add(curr);
              }else {
                  diffDetails.add(bnd.getString("sdp.common.none"));
              }
          } else if ("Action".equals(columnName)) {
              diffDetails.add(bnd.getString("common.action"));
          } else if ("Result".equals(columnName)) {
              diffDetails.add(bnd.getString("common.result"));
          } else if ("Return operations result".equals(columnName)) {
              diffDetails.add(bnd.getString("sdp.task.history.trigger.returnoperation.status"));
          } else {
              diffDetails.add(columnName);
          }
          String value =(String)diffRow.get("PREV_VALUE");
          if((value==null || value.equals("")) && !"DELETEDTIME".equals(columnName)){
              value = bnd.getString("sdp.common.none");
          }
          diffDetails.add(value);
          value = (String)diffRow.get("CURRENT_VALUE");
          if((value==null || value.equals("")) && !"DELETEDTIME".equals(columnName)){
        	  value = bnd.getString("sdp.common.none");
          }
          diffDetails.add(value);
        }
      // Every entry that was not skipped ends with the column name, after any udf translation, so
      // callers can tell which field it describes.
      diffDetails.add(columnName);
      histDiffDetails.add(diffDetails);
    }
        mainList.add(histDetails);
        mainList.add(histDiffDetails);
        list.add(mainList);
  }
}
      // CAB records come from a separate source and are appended after all stored history, not
      // merged into its order.
      if(module.equals("Change")) {
    	  addChangeCABHistory(list, problemID);
      }
    return list;
  }

	/**
	 * Turns the change's CAB recommendation records into entries shaped like getHistory's.
	 * Consecutive records with the same action_date share one entry, whose header comes from the
	 * first record: dates 100, 100, 200 give two entries, the first holding two diffs. Each diff
	 * is [operation, level name, stage display name, stage name, operation-specific values, action
	 * mode]. The texts are resource keys left for the caller to resolve.
	 */
	private void addChangeCABHistory(ArrayList list, String changeId) throws Exception {
		Long changeIdL = new Long(changeId);
		ArrayList cabHis = CMApproval.getInstance().getCABRecommendationHistory(changeIdL);
		Iterator<HashMap> itr = cabHis.iterator();
		// date starts at 0, so the first record opens a group unless its own action_date is 0.
		Long date = 0L;
		ArrayList histDiffDetails = new ArrayList();
		ArrayList mainList = new ArrayList();
		Hashtable newStages = new Hashtable(ChangeAdminUtil.getInstance().getAllStageDefinition());
		while (itr.hasNext()) {
			HashMap data = itr.next();
			HashMap statusMap = MultiLevelApprovalUtil.getApprStatusMap();
			// stageName is the internal name used to tell the Approval stage, which gets the cab
			// texts, from other stages; stageDisplayName is the name shown to users.
			String stageName = newStages.get(Long.parseLong(data.get("stage_id").toString())).toString();
			String stageDisplayName = ChangeAdminUtil.getInstance().getStageDisplayName(Long.parseLong(data.get("stage_id").toString()));
			String operation = data.get("operation").toString();
			HashMap histDetails = new HashMap();
			histDetails.put("USER_NAME", SDUtil.getUserName((Long) data.get("actionBy"), " "));
			histDetails.put("USER_ID", data.get("actionBy"));
			histDetails.put("DATE", data.get("action_date"));
			histDetails.put("OPERATION", "approval_status_action");
			new Date((Long) data.get("action_date"));
			// a new group of diff entries starts whenever the action date changes
			if (!date.equals((Long) data.get("action_date"))) {
				histDiffDetails = new ArrayList();
			}
			ArrayList diffDetails = new ArrayList();
			diffDetails.add(operation);
			diffDetails.add(data.get("level_name"));
			diffDetails.add(stageDisplayName);
			diffDetails.add(stageName);
			// Mail-sent entries add the approver's name and a key that differs for the Approval
			// stage.
			if (operation.equals("approval_mail_sent")) {
				String navBuild = SDUtil.getUserName((Long) data.get("approver_id"), " ");
				diffDetails.add(navBuild);
				if ("Approval".equalsIgnoreCase(stageName)) {
					diffDetails.add("change.mla.history.cab.mail.sent");
				} else {
					diffDetails.add("change.mla.history.approval.mail.sent");
				}
			} else if (operation.equals("approval_status_reset")) {
				// Resets add the approver's name, the status name from the approval status map and
				// the reset key.
				String navBuild = SDUtil.getUserName((Long) data.get("approver_id"), " ");
				diffDetails.add(navBuild);
				diffDetails.add(statusMap.get((Long) data.get("status_id")));
				diffDetails.add("change.mla.history.approval.reset");
			} else if (operation.equals("approval_level_status_change")) {
				// Level status changes add the level's status name and their key, without a user
				// name.
				diffDetails.add(statusMap.get((Long) data.get("status_id")));
				diffDetails.add("change.mla.history.approval.level.mail.sent");
			} else if (operation.equals("approval_action_taken")) {
				// Actions taken add the actor's name and comments. The key is a recommended key
				// when the status is Approved and a rejected key otherwise, with cab variants for
				// the Approval stage.
				String navBuild = SDUtil.getUserName((Long) data.get("actionBy"), " ");
				diffDetails.add(navBuild);
				diffDetails.add((String) data.get("comments"));
				Long statusId = (Long) data.get("status_id");
				if (MultiLevelApprovalUtil.getApprStatusId("Approved").equals(statusId)) {
					if ("Approval".equalsIgnoreCase(stageName)) {
						diffDetails.add("change.mla.history.cab.action.recommended");
					} else {
						diffDetails.add("change.mla.history.approval.action.recommended");
					}
				} else {
					if ("Approval".equalsIgnoreCase(stageName)) {
						diffDetails.add("change.mla.history.cab.action.rejected");
					} else {
						diffDetails.add("change.mla.history.approval.action.rejected");
					}
				}
			} else if (operation.equals("approval_level_action_taken")) {
				// Level actions add the actor's name, the comments and an approved or rejected
				// key, with no Approval-stage variant.
				String navBuild = SDUtil.getUserName((Long) data.get("actionBy"), " ");
				diffDetails.add(navBuild);
				diffDetails.add((String) data.get("comments"));
				Long statusId = (Long) data.get("status_id");
				if (MultiLevelApprovalUtil.getApprStatusId("Approved").equals(statusId)) {
					diffDetails.add("change.mla.history.approval.level.action.approved");
				} else {
					diffDetails.add("change.mla.history.approval.level.action.rejected");
				}
			}
			diffDetails.add(data.get("action_mode"));

			histDiffDetails.add(diffDetails);
			// A new entry is appended only when the date changed. A diff with a repeated date is
			// already visible through the shared histDiffDetails list of the previous entry.
			if (!date.equals((Long) data.get("action_date"))) {
				mainList = new ArrayList();
				mainList.add(histDetails);
				mainList.add(histDiffDetails);
				list.add(mainList);
			}
			date = (Long) data.get("action_date");
		}
	}

	/**
	 * Builds the property-view history: a map from column name to a list of change maps with
	 * OPERATIONOWNERID, OPERATIONTIME, OPERATION, PREV_VALUE and CURRENT_VALUE. Approval
	 * operations are gathered under APPROVALS and CAB records under APPROVALS_ACTION. Tables
	 * default to change history; only exactly Problem switches to problem history. Rows are read
	 * in HISTORYID order from a DataSet, and a second copy of the query in a DataObject serves
	 * lookups by criteria.
	 */
	public HashMap getHistoryByProp(String module, Long itemId) throws Exception {
		String hisTable = "ChangeHistory";
		String hisDiffTable = "ChangeHistoryDiff";
		String pkColumn = "CHANGEID";
		if (module != null && "Problem".equals(module)) {
			module = "Problem";
			hisTable = "ProblemHistory";
			hisDiffTable = "ProblemHistoryDiff";
			pkColumn = "PROBLEMID";
		}
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(hisTable));
		sql.addSelectColumn(Column.getColumn(hisTable, "HISTORYID"));
		sql.addSelectColumn(Column.getColumn(hisTable, "OPERATIONOWNERID"));
		sql.addSelectColumn(Column.getColumn(hisTable, "OPERATIONTIME"));
		sql.addSelectColumn(Column.getColumn(hisTable, "OPERATION"));

		sql.addSelectColumn(Column.getColumn(hisDiffTable, "HISTORYDIFFID"));
		sql.addSelectColumn(Column.getColumn(hisDiffTable, "COLUMNNAME"));
		sql.addSelectColumn(Column.getColumn(hisDiffTable, "PREV_VALUE"));
		sql.addSelectColumn(Column.getColumn(hisDiffTable, "CURRENT_VALUE"));
		sql.addSelectColumn(Column.getColumn(hisDiffTable, "HISTORYID"));
		sql.addJoin(new Join(hisTable, hisDiffTable, new String[]{"HISTORYID"}, new String[]{"HISTORYID"}, 2));
		sql.addSortColumn(new SortColumn(Column.getColumn(hisTable, "HISTORYID"), true));
		sql.setCriteria(new Criteria(Column.getColumn(hisTable, pkColumn), new Long(itemId.longValue()), 0));
		HashMap propsMap = new HashMap();
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet dHis = null;
		try {
			conn = relapi.getConnection();
			// MDHSettings adjusts sql before both executions, so the DataSet and the DataObject
			// are read with the same query.
			MDHSettings.getInstance().updateHelpdeskCriteria(sql);
			dHis = relapi.executeQuery(sql, conn);
			DataObject dObj = dataAcc.get(sql);// below while loop to iterate all the history related to the id
			// DataSet positions follow the select order starting at 1: HISTORYID,
			// OPERATIONOWNERID, OPERATIONTIME, OPERATION, HISTORYDIFFID, COLUMNNAME, PREV_VALUE,
			// CURRENT_VALUE and the diff's HISTORYID. Adding or reordering select columns above
			// shifts every index read below.
			while (dHis.next()) {
				Long ownerId, time;
				String oper;

				ownerId = (Long) dHis.getValue(2);
				time = (Long) dHis.getValue(3);
				oper = (String) dHis.getValue(4);

				String columnName = (String) dHis.getValue(6);
				String prev = (String) dHis.getValue(7);
				String curr = (String) dHis.getValue(8);
				// origColumnName keeps the stored name, so the support-group flag can still be set
				// after the ROLEID_GRP rename below.
				String origColumnName = columnName;
				// Configuration item ids become display names, and empty, NULL or NONE is shown as
				// NONE.
				if ("CIID".equals(columnName)) {
					if (prev.equals("") || prev.equals("NULL") || prev.equals("NONE")) {
						prev = "NONE";
					} else {
						prev = CMDBUtil.getInstance().getCINameToDisplay(Long.parseLong(prev));
					}
					if (curr.equals("") || curr.equals("NULL") || curr.equals("NONE")) {
						curr = "NONE";
					} else {
						curr = CMDBUtil.getInstance().getCINameToDisplay(Long.parseLong(curr));
					}
				} else if (columnName.contains("ROLEID_GRP")) {
					// Group role columns are filed under the plain role key: ROLEID_GRP_4 goes
					// into the list for ROLEID_4, and its entries carry isSupGrp true.
					columnName = columnName.replace("ROLEID_GRP", "ROLEID");
				}
				// Stored NULL text becomes empty.
				if ("NULL".equals(prev)) {
					prev = "";
				}
				if ("NULL".equals(curr)) {
					curr = "";
				}

				// A level addition is read as five consecutive diff rows. After the current row
				// the loop advances the DataSet four more times and copies level, name and StageID
				// into one APPROVALS entry, so the reading depends on that row count and order.
				// Stage is a display name when taken from the first row but the raw id when taken
				// from a later row.
				if (oper.contains("approval_level_add")) {
					String approvalColumnName = "APPROVALS";
					ArrayList colList = (ArrayList) propsMap.get(approvalColumnName);
					if (colList == null) {
						colList = new ArrayList();
						propsMap.put(approvalColumnName, colList);
					}
					HashMap hisData = new HashMap();
					hisData.put("OPERATIONOWNERID", ownerId);
					hisData.put("OPERATIONTIME", time);
					hisData.put("OPERATION", oper);
					if (columnName.equalsIgnoreCase("level")) {
						hisData.put("level", curr);
					}
					if (columnName.equalsIgnoreCase("StageID")) {
						String stageDisplayName = ChangeAdminUtil.getInstance().getStageDisplayName(Long.parseLong((String)dHis.getValue(8)));
						hisData.put("stage", stageDisplayName);
					}
					for (int i = 0; i <= 3; i++) {
						dHis.next();
						String columnName1 = (String) dHis.getValue(6);
						if (columnName1.equalsIgnoreCase("level")) {
							hisData.put("level", (String) dHis.getValue(8));
						}
						if (columnName1.equalsIgnoreCase("name")) {
							hisData.put("name", (String) dHis.getValue(8));
						}
						if (columnName1.equalsIgnoreCase("StageID")) {
							hisData.put("stage", (String) dHis.getValue(8));
						}
					}
					colList.add(hisData);
				} else if (oper.contains("approval_level_edit")) {
					// Level edits look up the name and rule rows of the same history row in the
					// DataObject, by ChangeHistoryDiff. They add one entry per row that has a
					// previous value, with column, prev and current. The DataSet is advanced once
					// for each row found so those rows are not read again.
					Criteria baseCriteria = new Criteria(Column.getColumn("ChangeHistoryDiff", "HISTORYID"), dHis.getValue(1), 0);
					Criteria nameCriteria = baseCriteria.and(new Criteria(Column.getColumn("ChangeHistoryDiff", "COLUMNNAME"), "name", 0));
					Criteria ruleCriteria = baseCriteria.and(new Criteria(Column.getColumn("ChangeHistoryDiff", "COLUMNNAME"), "rule", 0));
					Row nameRow = dObj.getRow("ChangeHistoryDiff", nameCriteria);
					Row ruleRow = dObj.getRow("ChangeHistoryDiff", ruleCriteria);

					String approvalColumnName = "APPROVALS";
					ArrayList colList = (ArrayList) propsMap.get(approvalColumnName);
					if (colList == null) {
						colList = new ArrayList();
						propsMap.put(approvalColumnName, colList);
					}
					HashMap hisData = new HashMap();
					hisData.put("OPERATIONOWNERID", ownerId);
					hisData.put("OPERATIONTIME", time);
					hisData.put("OPERATION", oper);

					HashMap hisData1 = new HashMap();
					hisData1.put("OPERATIONOWNERID", ownerId);
					hisData1.put("OPERATIONTIME", time);
					hisData1.put("OPERATION", oper);
					if (nameRow != null) {
						String curValue = (String) nameRow.getString("CURRENT_VALUE");
						String prevValue = (String) nameRow.getString("PREV_VALUE");
						String colName = (String) nameRow.getString("COLUMNNAME");
						hisData.put("name", curValue);
						hisData1.put("name", curValue);
						if (prevValue != null) {
							hisData.put("name", prevValue);
							hisData1.put("name", prevValue);
							hisData.put("column", colName);
							hisData.put("current", curValue);
							hisData.put("prev", prevValue);
							colList.add(hisData);
						}
						dHis.next();
					}
					if (ruleRow != null) {
						String curValue = (String) ruleRow.getString("CURRENT_VALUE");
						String prevValue = (String) ruleRow.getString("PREV_VALUE");
						String colName = (String) ruleRow.getString("COLUMNNAME");
						if (prevValue != null) {
							hisData1.put("column", colName);
							hisData1.put("current", curValue);
							hisData1.put("prev", prevValue);
							colList.add(hisData1);
						}
						dHis.next();
					}
				} else if (oper.contains("approval_level_delete")) {

					// A level deletion adds one entry, with the level name and the stage display
					// name taken from the name and StageID rows. It does so only while the current
					// DataSet row is the name row, so each deletion is recorded once.
					String approvalColumnName = "APPROVALS";
					ArrayList colList = (ArrayList) propsMap.get(approvalColumnName);
					if (colList == null) {
						colList = new ArrayList();
						propsMap.put(approvalColumnName, colList);
					}
					HashMap hisData = new HashMap();
					hisData.put("OPERATIONOWNERID", ownerId);
					hisData.put("OPERATIONTIME", time);
					hisData.put("OPERATION", oper);

					Criteria criteria = new Criteria(Column.getColumn("ChangeHistoryDiff", "HISTORYID"), dHis.getValue(1), 0);
					Criteria nameCriteria = criteria.and(new Criteria(Column.getColumn("ChangeHistoryDiff", "COLUMNNAME"), "name", 0));
					Row row = dObj.getRow("ChangeHistoryDiff", nameCriteria);
					String colName = (String) row.getString("COLUMNNAME");
					if (colName.equals(columnName)) {
						String levelName = (String) row.getString("CURRENT_VALUE");
						hisData.put("level_name", levelName);

						Criteria stageCriteria = criteria.and(new Criteria(Column.getColumn("ChangeHistoryDiff", "COLUMNNAME"), "StageID", 0));
						Row stageRow = dObj.getRow("ChangeHistoryDiff", stageCriteria);
						String stageDisplayName = ChangeAdminUtil.getInstance().getStageDisplayName(Long.parseLong((String)stageRow.getString("CURRENT_VALUE")));
						hisData.put("stage", stageDisplayName);
						colList.add(hisData);
					}
				}
				else if(oper.equals("approval_add") || oper.equals("approval_delete")){
					// Approver additions and removals are read as four consecutive rows, the
					// current one and three more, giving approver, level_name and the stage
					// display name.
					String approvalColumnName = "APPROVALS";
					ArrayList colList = (ArrayList) propsMap.get(approvalColumnName);
					if (colList == null) {
						colList = new ArrayList();
						propsMap.put(approvalColumnName, colList);
					}
					HashMap hisData = new HashMap();
					hisData.put("OPERATIONOWNERID", ownerId);
					hisData.put("OPERATIONTIME", time);
					hisData.put("OPERATION", oper);
					if (columnName.equalsIgnoreCase("approver") || columnName.equalsIgnoreCase("level_name")) {
						hisData.put(columnName, curr);
					}
					for (int i = 0; i <= 2; i++) {
						dHis.next();
						String columnName1 = (String) dHis.getValue(6);
						if (columnName1.equalsIgnoreCase("approver")) {
							hisData.put("approver", (String) dHis.getValue(8));
						}
						if (columnName1.equalsIgnoreCase("level_name")) {
							hisData.put("level_name", (String) dHis.getValue(8));
						}
						if (columnName1.equalsIgnoreCase("StageID")) {
							String stageDisplayName = ChangeAdminUtil.getInstance().getStageDisplayName(Long.parseLong((String)dHis.getValue(8)));
							hisData.put("stage", stageDisplayName);
						}
					}
					colList.add(hisData);
				}else {
					// Every other column gets one entry per change, in HISTORYID order, under its
					// own column name.
					ArrayList colList = (ArrayList) propsMap.get(columnName);
					if (colList == null) {
						colList = new ArrayList();
						propsMap.put(columnName, colList);
					}
					HashMap hisData = new HashMap();
					hisData.put("OPERATIONOWNERID", ownerId);
					hisData.put("OPERATIONTIME", time);
					hisData.put("OPERATION", oper);
					hisData.put("PREV_VALUE", prev);
					hisData.put("CURRENT_VALUE", curr);
					// Role entries carry isSupGrp so the view can tell group members from
					// technicians after the rename.
					if(columnName.contains("ROLEID_")) {
						hisData.put("isSupGrp", origColumnName.contains("ROLEID_GRP"));
					}
					colList.add(hisData);
				}

			} // end of while loop over all history diff rows

		} catch (Exception hisEx) {
			logger.log(Level.SEVERE, "Exception occured while getting History for " + module + "ID " + itemId,hisEx);
			throw hisEx;
		} finally {
			// The DataSet and the connection are closed whether or not reading failed; a failure
			// has already been logged and is rethrown.
			DBUtilities.closeQuietly(dHis);
			DBUtilities.closeQuietly(conn);
		}

		// CAB records are added for itemId whatever the module.
		addChangeCABHistoryPropView(propsMap, itemId);
		return propsMap;
	}

	/**
	 * Adds the CAB recommendation records of a change under APPROVALS_ACTION, one map per record
	 * with owner, time and operation. Operation-specific fields follow, such as level_name,
	 * approver, status, comments, the stage display name and a text resource key. With no records
	 * nothing is added, so the key is then absent from propsMap.
	 */
	private void addChangeCABHistoryPropView(HashMap propsMap, Long changeId) throws Exception {
		ArrayList cabHis = new ArrayList();
		ArrayList allHis = CMApproval.getInstance().getCABRecommendationHistory(changeId);
		HashMap statusMap = MultiLevelApprovalUtil.getApprStatusMap();
		Hashtable newStages = new Hashtable(ChangeAdminUtil.getInstance().getAllStageDefinition());
		Iterator<HashMap> itr = allHis.iterator();
		while (itr.hasNext()) {
			HashMap data = itr.next();
			String stageName = newStages.get(Long.parseLong(data.get("stage_id").toString())).toString();
			String stageDisplayName = ChangeAdminUtil.getInstance().getStageDisplayName(Long.parseLong(data.get("stage_id").toString()));
			String operation = (String) data.get("operation");

			HashMap histDetails = new HashMap();
			histDetails.put("OPERATIONOWNERID", data.get("actionBy"));
			histDetails.put("OPERATIONTIME", data.get("action_date"));
			histDetails.put("OPERATION", operation);
			if (operation.equals("approval_mail_sent") || operation.equals("approval_status_reset")) {
				histDetails.put("level_name", data.get("level_name"));
				histDetails.put("approver", data.get("approver_id"));
				histDetails.put("stage", stageDisplayName);
				histDetails.put("status", statusMap.get((Long) data.get("status_id")));
			} else if (operation.equals("approval_level_status_change")) {
				histDetails.put("level_name", data.get("level_name"));
				histDetails.put("status", statusMap.get((Long) data.get("status_id")));
				histDetails.put("stage", stageDisplayName);
			} else if (operation.equals("approval_action_taken")) {
				histDetails.put("approver", data.get("approver_id"));
				histDetails.put("level_name", data.get("level_name"));
				histDetails.put("comments", data.get("comments"));
				histDetails.put("stage", stageDisplayName);
				Long statusId = (Long) data.get("status_id");
				// An Approved status gives a recommended key and any other status a rejected key,
				// with cab variants for the Approval stage.
				if (MultiLevelApprovalUtil.getApprStatusId("Approved").equals(statusId)) {
					if (stageName.equalsIgnoreCase("Approval")) {
						histDetails.put("text", "change.mla.history.cab.action.recommended");
					} else {
						histDetails.put("text", "change.mla.history.approval.action.recommended");
					}
				} else {
					if (stageName.equalsIgnoreCase("Approval")) {
						histDetails.put("text", "change.mla.history.cab.action.rejected");
					} else {
						histDetails.put("text", "change.mla.history.approval.action.rejected");
					}
				}
			} else if (operation.equals("approval_level_action_taken")) {
				histDetails.put("approver", data.get("actionBy"));
				histDetails.put("level_name", data.get("level_name"));
				histDetails.put("comments", data.get("comments"));
				histDetails.put("stage", stageDisplayName);
				Long statusId = (Long) data.get("status_id");
				if (MultiLevelApprovalUtil.getApprStatusId("Approved").equals(statusId)) {
					histDetails.put("text", "change.mla.history.approval.level.action.approved");
				} else {
					histDetails.put("text", "change.mla.history.approval.level.action.rejected");
				}
			}
			cabHis.add(histDetails);
		}
		if(!cabHis.isEmpty()){
			propsMap.put("APPROVALS_ACTION",cabHis);
		}
	}
	/**
	 * Maps each UDF column of Problem_Fields, or of Change_Fields for exactly Change, to its
	 * display alias. It reads the cached alias data from getColumnAliases, so repeated calls do
	 * not query the database.
	 */
	public HashMap getUDFFieldNames(String module) throws Exception{
		String tableName = "Problem_Fields";
		if(module.equals("Change")) {
			tableName = "Change_Fields";
		}
		DataObject obj = getColumnAliases(tableName);
		Iterator iter = obj.getRows("ColumnAliases");
		HashMap<String,String> udfFields  = new HashMap();
		while(iter.hasNext()){
			Row current = (Row)iter.next();
			udfFields.put((String)current.get("COLUMNNAME"), (String)current.get("ALIASNAME"));
		}
		return udfFields;
	}

	// Owner assignment with its history and notifications, field pick lists, and the field list for
	// close rules.

	public boolean assignOwner(Long problemId, Long ownerId, String module, DataObject dataObject) throws Exception {
		// Assigns ownerId to the problem or change held in dataObject, records it in history and
		// saves it. It returns true when the owner is unchanged or the assignment succeeds. It
		// returns false when a change's group lacks the new owner or, with sites enabled, the
		// owner is not mapped to the record's site. Module change in any case requires the change
		// module, otherwise it throws. After saving, changes notify added and removed owners and
		// run the workflow.
		NotificationUtil.getInstance(); //NO I18N
		ChangeManagementUtil cmUtil = ChangeManagementUtil.getInstance();
		ChangeAdminUtil cmAdminUtil = ChangeAdminUtil.getInstance();
		DataObject dob=DataAccessUtil.getInstance().get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping",
                "USERID"), ownerId, 0));
		// The new owner's sites. A null mapping is stored as 0 so it matches a record whose SITEID
		// is null, which is also treated as 0 below. Mappings null and 3 give [0, 3], accepting
		// records in site 3 or in no site.
		Iterator itr=dob.get("UserSiteMapping", "SITEID");
		ArrayList assocSites= new ArrayList();
		while(itr.hasNext()){
        	Object siteIdObj = itr.next();
        	if (siteIdObj == null) {
        		siteIdObj = 0L;
        	}
        	assocSites.add(siteIdObj); //NO I18N
        }
		Hashtable assocGroup = new Hashtable();
		// Queues the new owner belongs to, keyed by queue id, used by the group test below.
		assocGroup=QueueUtil.getInstance().getQueuesOfTech(ownerId);

	    boolean dissociateGroup=false;
		
		String mainTable = "Problem"; //NO I18N
		String columnName = "PROBLEMID"; //NO I18N
		if("change".equalsIgnoreCase(module) && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
			mainTable = "ChangeDetails"; //NO I18N
			columnName = "CHANGEID"; //NO I18N
		}else if("change".equalsIgnoreCase(module)){ //NO I18N
			throw new Exception("License Error : change module is not enabled"); //NO I18N
		}

		Row probRow = dataObject.getRow(mainTable);
		
		Long prevId=null;
		Long siteId=null;
		Long groupId=null;
		
		// The previous owner is TECHNICIANID for exactly Change and OWNERID otherwise. The
		// problem's group comes from its ProblemToQueue row, which may be missing.
		if (module.equals("Change")) {
			prevId = (Long) probRow.get("TECHNICIANID");
			groupId = (Long) probRow.get("GROUPID");
		}
		else {
			if (dataObject.containsTable("ProblemToQueue")) {
				Row probQu = dataObject.getRow("ProblemToQueue");
				groupId = (Long)probQu.get("QUEUEID");
			}
			prevId = (Long) probRow.get("OWNERID");
		}
		siteId=(Long)probRow.get("SITEID");
		if(siteId==null){
			siteId=0L;
		}
		// Assigning the same owner again saves nothing and returns true. A null ownerId never
		// takes this shortcut.
		if (ownerId != null && prevId != null && prevId.equals(ownerId)) {
			return true;
		}

		// A group that the owner is not part of blocks a change assignment, but for a problem it
		// only marks the problem for leaving that queue. A group id of null or 0 counts as no
		// group.
		if (module.equals("Change") || module.equals("Problem")) {
		    if (((groupId != null) && (groupId != 0) && !assocGroup.keySet().contains(groupId))) {
		        if ("Change".equals(module)) {
		            return false;
		        } else {
		            logger.log(Level.INFO, "dissociateGroup is true "+module);
		        	dissociateGroup=true;
		        }
		    } else {
				logger.log(Level.INFO, "dissociateGroup is alse "+module);
		        dissociateGroup=false;
		    }
		    // With sites enabled the owner must be mapped to the record's site, or nothing changes
		    // and false is returned. This test runs after the group test, so a change outside the
		    // group has already returned false.
		    if (ServiceDeskUtil.getInstance().isSiteEnabled() && !assocSites.contains(siteId)){
		    	return false;
		    }
		}
		
		if (module.equals("Change")) {
			probRow.set("TECHNICIANID", ownerId);
		}
		else {
			probRow.set("OWNERID", ownerId);
			probRow.set("UPDATEDTIME", System.currentTimeMillis());
			// Leaving the queue deletes the problem's ProblemToQueue row in the same DataObject,
			// so the update below removes it.
			if(dissociateGroup){
				logger.log(Level.INFO, "dissociateGroup is true and updating. ");
				if (dataObject.containsTable("ProblemToQueue")) {
			    	Row probQueueRow = dataObject.getRow("ProblemToQueue");
			    	dataObject.deleteRow(probQueueRow);
			    }
		    }
		}
		dataObject.updateRow(probRow);
		
		String prevIdStr = "";
		if (prevId != null) {
			prevIdStr = prevId.toString();
		}
		// The history entry always uses column OWNERID, even for a change whose field is
		// TECHNICIANID, and the text None marks a cleared owner.
		Row historyRow = createHistoryRow(problemId,  HdServiceDeskUtil.getInstance().getUserId(), "edit", module);
		dataObject.addRow(historyRow);

		if(ownerId == null){
			dataObject.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"), "OWNERID", prevIdStr ,"None", module)); //NO I18N
		}else{
			dataObject.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"), "OWNERID", prevIdStr ,ownerId.toString(), module)); //NO I18N
		}
		
		// One update writes the new owner, any queue removal and the history rows together.
		dataObject = ResourcesUtil.getInstance().update(dataObject);
		
		// For changes the cached change details in the thread are reset after the save and before
		// notifying. Added and removed users are keyed by the ChangeOwner role id, and a removed
		// owner also loses its non-login keys.
		if (module.equals("Change")) {
			cmUtil.resetChangeDetailsInThreadLocal();
			HashMap<Long,ArrayList> addedUsers = new HashMap<Long, ArrayList>();
			HashMap<Long,ArrayList> delUsers = new HashMap<Long, ArrayList>();
			ArrayList<Long> removedUsers = new ArrayList<Long> ();
			ArrayList user = new ArrayList ();
			user.add(ownerId);
			Long coID = cmAdminUtil.getRoleID("ChangeOwner"); //NO I18n
			if (prevId != null) {
				removedUsers.add(prevId);
				delUsers.put(coID, removedUsers);
			}
			addedUsers.put(coID, user);
			cmUtil.notifyRoles(addedUsers, problemId);
			if (!removedUsers.isEmpty()) {
				cmUtil.deleteNonLoginKeys(problemId, removedUsers);
				cmUtil.notifyRemovedUsers(delUsers, problemId);
			}
			// The workflow is run as neither a stage update nor a status update.
			boolean isStageUpdate = false;
		    boolean isStatusUpdate = false;
		    ChangeOldUIUtil.getInstance().executeWorkflowFromUI(problemId, null, isStatusUpdate, isStageUpdate, null);
			return true;
		}
		
		// Problem notifications go out only when an owner was set, not when it was cleared.
		if (ownerId != null) {
			assignOwnerNotification(problemId, ownerId, module, dataObject);
		}
		return true;
	}


	/**
	 * Form that accepts the request and delegates without it.
	 */
	public void assignOwnerNotification(Long problemId, Long ownerId, HttpServletRequest request, String module, DataObject dataObject) throws Exception {
			assignOwnerNotification(problemId, ownerId, module, dataObject);
	}
		
	/**
	 * Notifies a newly assigned owner by mail and SMS from the configured templates:
	 * ProblemAssigned types, or ChangeAssigned types for exactly Change. Each enabled type is sent
	 * when the owner has an address for its channel. If outgoing mail is not configured, the
	 * method returns at the first email, or SMS sent through mail, without trying any later type.
	 * Templates are filled from dataObject and record links, then sent as the notInd type through
	 * sendNotification.
	 */
	public void assignOwnerNotification(Long problemId, Long ownerId, String module, DataObject dataObject) throws Exception {
		
		NotificationUtil nUtil= NotificationUtil.getInstance(); //NO I18N
		ArrayList notTypes = new ArrayList();
		notTypes.add("ProblemAssigned"); //NO I18N
		notTypes.add("ProblemAssigned_SMS"); //NO I18N
		String notInd="PR_NOT_TECH"; //NO I18N
		ArrayList replaceList = nUtil.getReplaceListForProblem();
		
		if (module.equals("Change")) {
			notTypes = new ArrayList();
			notTypes.add("ChangeAssigned"); //NO I18N
			notTypes.add("ChangeAssigned_SMS"); //NO I18N
			notInd="CH_NOT_TECH"; //NO I18N
			replaceList = nUtil.getReplaceListForChange();
		}
		// The save happens before any type is checked, so dataObject is written even when no
		// notification is enabled.
		ResourcesUtil.getInstance().update(dataObject);
	
		
		for (int count=0; count< notTypes.size(); count++) {
			String notType = (String) notTypes.get(count);
			if (nUtil.isNotificationEnabled(notType)) {
				DataObject notDO = nUtil.getNotificationDetails(notType);
				Row notRow = notDO.getRow("NotificationContent"); //NO I18N
				
				String toId = null;
				String type = "E-Mail"; //NO I18N
				
				// Types ending in _SMS use the owner's SMS address; the others use the email
				// address.
				if (notType.indexOf("_SMS")>0) { //NO I18N
					toId = NotificationFactory.getInstance().getNotifyToAddress(ownerId,"SMS"); //NO I18N
					type = "SMS"; //NO I18N
				}
				else {
					toId = NotificationFactory.getInstance().getNotifyToAddress(ownerId,"E-Mail"); //NO I18N
				}

				//sending notification to owner on problem assigned					
					logger.log(Level.INFO, "In problem sent notifictaion and notType is {0}", notType);
					
					if (toId != null && !toId.equals("")) {
						
						String title = (String)notRow.get("SUBJECT");
						String subject = (String)notRow.get("CONTENT");
									
						title = nUtil.getReplacedString(title,dataObject,replaceList);
						title = replaceLink(title, problemId, module);
						subject = nUtil.getReplacedString(subject,dataObject,replaceList);
						subject = replaceLink(subject, problemId, module);
						
						// When smsMail is true in the SMS settings, an SMS is also stopped by
						// missing outgoing mail.
						HashMap hmp = SmsConfigUtil.getInstance().checkSmsConfigDetails();
								
						if(!HdServiceDeskUtil.getInstance().isOutgoingMailConfigured() && (type.equals("E-Mail") || (type.equals("SMS") && hmp.get("smsMail").toString().equals("true")))){
							logger.log(Level.WARNING, "Oops!!! Outgoing mail server is not configured. Not sending mail.");
							return;
						}
						sendNotification(problemId,toId,title,subject,new Long(1),null,notInd, module, type);
					}
			}
		}
		return;
	}

	/**
	 * Replaces $ProblemLink, or $ChangeLink for exactly Change, with an absolute link built from
	 * the configured scheme and web URL, the item id and the current helpdesk as PORTALID. For
	 * change 15 the marker becomes
	 * <scheme>://<host>/ChangeDetails.do?CHANGEID=15&PORTALID=<helpdesk>. The dollar is escaped in
	 * the pattern, so only the literal marker matches.
	 */
	public String replaceLink(String text, Long itemId, String module) throws Exception{
		
		logger.log(Level.INFO, "URL is===="+HdServiceDeskUtil.getInstance().getScheme());
		
		String url =  HdServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl()+"/ProblemDetails.cc?PROBLEMID=";
		String toReplace = "ProblemLink";
		
		if ("Change".equals(module)) {
			url = HdServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl()+"/ChangeDetails.do?CHANGEID=";
			toReplace = "ChangeLink";
		} 
		
		url = url+itemId+"&PORTALID="+MDHThreadLocal.getHelpdesk();
		text = text.replaceAll("\\$"+toReplace, url);
		
		return text;
		
	}
	
	/**
	 * Fills the request attribute list with the choices for one field and returns that attribute.
	 * When given, value is parsed as a Long and passed to the definition lookup, except for
	 * UDF_CHAR fields and the values empty or "-". UDF_CHAR fields use the configured pick list
	 * values of <module>_Fields, each value serving as both name and id.
	 */
	public ArrayList getDropDownFor(String fieldName, String module, HttpServletRequest request, String value) throws Exception{
		ArrayList fields = new ArrayList();
		
		Long valAsLong = null;

		// A non-numeric value for any field other than UDF_CHAR throws NumberFormatException.
		if (value != null && !value.equals("") && !value.equals("-") && fieldName.indexOf("UDF_CHAR")<0) {
			valAsLong = new Long(value);
		}
		
		if (fieldName.equals("STATUSID")) {
			HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinition(valAsLong), request,"list");
		}
		else if (fieldName.equals("STAGEID")) {
			HdServiceDeskUtil.getAsArrayList(SDUtil.stageDefinition(valAsLong), request,"list");
		}
		else if (fieldName.equals("IMPACTID")) {
			HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition(valAsLong), request,"list");
		}
		else if (fieldName.equals("PRIORITYID")) {
			HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition(valAsLong), request,"list");
		}
		else if (fieldName.equals("CATEGORYID")) {
			HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition(valAsLong), request,"list");
		}
		else if (fieldName.equals("SUBCATEGORYID")) {
			HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().subCategoryDefinition(valAsLong), request,"list");
		}
		else if (fieldName.equals("ITEMID")) {
			HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().itemDefinition(valAsLong), request,"list");
		}
		else if (fieldName.equals("LEVELID")) {
			HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().levelDefinition(valAsLong), request,"list");
		}
		else if (fieldName.equals("MODEID")) {
			HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().modeDefinition(valAsLong), request,"list");
		}
		else if (fieldName.equals("SERVICEID")) {
			HdServiceDeskUtil.getAsArrayList(SDUtil.serviceDefinition(null, Boolean.TRUE.booleanValue()), request,"list");
		}
		else if (fieldName.equals("OWNERID") || fieldName.equals("TECHNICIANID")) {
			HdServiceDeskUtil.getAsArrayList(HdServiceDeskUtil.getInstance().getAllTechnician(), request,"list");
		}
		else if (fieldName.equals("URGENCYID")) {
			HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition(), request,"list");
		}else if(fieldName.equals("CHANGETYPEID")){
			ChangeAdminUtil.getInstance();
			HdServiceDeskUtil.getAsArrayList(ChangeAdminUtil.getAllChangeTypeDefinition(), request,"list");
		}
		else if (fieldName.indexOf("UDF_CHAR")>=0) {
			DataObject obj = getColumnAliases(module+"_Fields");
			Criteria crit = new Criteria(Column.getColumn("UDF_PickListValues","COLUMNNAME"),fieldName,0);
			Iterator vals = obj.getRows("UDF_PickListValues", crit);
			while (vals.hasNext()) {
				Row vl = (Row)vals.next();
				CommonListForm listForm = new CommonListForm();
				listForm.setName((String)vl.get("VALUE"));
				listForm.setId((String)vl.get("VALUE"));
				fields.add(listForm);
			}
			request.setAttribute("list",fields);
		}
		
		// The result is read back from the request, so an unknown field name returns whatever list
		// attribute the request already held, or null.
		fields = (ArrayList)request.getAttribute("list");
		return fields;
	}
	
	
	/**
	 * Returns the fields that close rules can require, in display order, each mapped to [table,
	 * label, script call]. Problem keys are lower case and change keys upper case, matching the
	 * FIELD_NAME values that checkManFields compares. The script call lists dependent fields, such
	 * as category, subcategory and item. Asset fields need the Assets module; task and work log
	 * checks appear only when from is Close. UDF aliases come last, in no defined order because
	 * they come from a HashMap.
	 */
	public LinkedHashMap getFieldsForCloseSetUp(String module, String from, HttpServletRequest request) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(request);
		LinkedHashMap fields = new LinkedHashMap();	
		
		String tableName = "Problem";
		String assMapTable = "ProblemToAsset";
		String servMapTable = "ProblemToService";
		
		if ("Change".equals(module)) {
			tableName = "ChangeDetails";
			assMapTable = "ChangeToCI";
			servMapTable = "ChangeToService";
		} 
		
		if("Problem".equals(module)) {			
			fields.put("resolution",new String[] {"ProblemResolution",bnd.getString("sdp.problem.resolutiontab"),"changeCheckboxSelection('resolution')"});
			fields.put("root_cause",new String[] {"RootCause",bnd.getString("sdp.problem.rootcause"),"changeCheckboxSelection('root_cause')"});
			fields.put("category",new String[] {tableName,bnd.getString("sdp.requests.common.category"),"changeCheckboxSelection('category', null, new Array('item', 'subcategory'))"});
			fields.put("subcategory",new String[] {tableName,bnd.getString("sdp.common.subcategory"),"changeCheckboxSelection('subcategory', new Array('category'), new Array('item'))"});
			fields.put("item",new String[] {tableName,bnd.getString("sdp.common.item"),"changeCheckboxSelection('item', new Array('category', 'subcategory'))"});
			fields.put("urgency",new String[] {tableName,bnd.getString("sdp.itil.common.urgency"),"changeCheckboxSelection('urgency')"});
			fields.put("priority",new String[] {tableName,bnd.getString("sdp.requests.common.priority"),"changeCheckboxSelection('priority')"});//priority
			fields.put("impact",new String[] {tableName,bnd.getString("sdp.problem.impact"),"changeCheckboxSelection('impact')"});//impact
			fields.put("affected_service", new String[] {servMapTable,bnd.getString("sdp.itil.common.serviceaffected"),"changeCheckboxSelection('affected_service')"});
			if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
				fields.put("associated_asset", new String[] {assMapTable,bnd.getString("sdp.header.asset"),"changeCheckboxSelection('associated_asset')"});
			}
			if ("Close".equals(from)) {
				fields.put("tasks", new String[] {"TaskDetails",bnd.getString("sdp.admin.common.close.rule.completetasks"),"changeCheckboxSelection('tasks')"});
				fields.put("worklog", new String[] {"ChargesTable",bnd.getString("sdp.admin.common.close.rule.worklognotadded"),"changeCheckboxSelection('worklog')"});
			}
		}
		
		if("Change".equals(module)) {			
			fields.put("REVIEW",new String[] {"ChangeResolution",bnd.getString("sdp.change.review"),"changeCheckboxSelection('REVIEW')"});
			fields.put("ROLLOUTPLAN",new String[] {"ChangeResolution",bnd.getString("sdp.change.rollout"),"changeCheckboxSelection('ROLLOUTPLAN')"});
			fields.put("BACKOUTPLAN",new String[] {"ChangeResolution",bnd.getString("sdp.change.backout"),"changeCheckboxSelection('BACKOUTPLAN')"});
			fields.put("CHANGETYPEID",new String[] {tableName,bnd.getString("sdp.home.globalview.changetype"),"changeCheckboxSelection('CHANGETYPEID')"});
			fields.put("CATEGORYID",new String[] {tableName,bnd.getString("sdp.requests.common.category"),"changeCheckboxSelection('CATEGORYID', null, new Array('ITEMID', 'SUBCATEGORYID'))"});
			fields.put("SUBCATEGORYID",new String[] {tableName,bnd.getString("sdp.common.subcategory"),"changeCheckboxSelection('SUBCATEGORYID', new Array('CATEGORYID'), new Array('ITEMID'))"});
			fields.put("ITEMID",new String[] {tableName,bnd.getString("sdp.common.item"),"changeCheckboxSelection('ITEMID', new Array('CATEGORYID', 'SUBCATEGORYID'))"});
			fields.put("URGENCYID",new String[] {tableName,bnd.getString("sdp.itil.common.urgency"),"changeCheckboxSelection('URGENCYID')"});
			fields.put("PRIORITYID",new String[] {tableName,bnd.getString("sdp.requests.common.priority"),"changeCheckboxSelection('PRIORITYID')"});//priority
			fields.put("IMPACTID",new String[] {tableName,bnd.getString("sdp.problem.impact"),"changeCheckboxSelection('IMPACTID')"});//impact
			fields.put("SERVICEID",new String[] {servMapTable,bnd.getString("sdp.itil.common.serviceaffected"),"changeCheckboxSelection('SERVICEID')"});
			if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
				fields.put("ASSETID",new String[] {assMapTable,bnd.getString("sdp.header.asset"),"changeCheckboxSelection('ASSETID')"});
			}
			if ("Close".equals(from)) {
				fields.put("TASKS",new String[] {"TaskDetails",bnd.getString("sdp.admin.common.close.rule.completetasks"),"changeCheckboxSelection('TASKS')"});
				fields.put("WORKLOG",new String[] {"ChargesTable",bnd.getString("sdp.admin.common.close.rule.worklognotadded"),"changeCheckboxSelection('WORKLOG')"});
			}
		}

		HashMap map =getInstance().getUDFFieldNames(module);
		Iterator keys = map.keySet().iterator();
		
		while (keys.hasNext()) {
			String key = (String)keys.next();
			fields.put(key,new String[] {module+"_Fields",(String)map.get(key),"changeCheckboxSelection('"+key+"')"});
		}
		return fields;
	}
	
	/**
	 * Request form that builds the resource bundle used for the labels of missing fields.
	 */
	public ArrayList checkManFields(String module, DataObject doab, HttpServletRequest request) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(request);
		 return checkManFields(module,doab,bnd);
	}

// Checks which mandatory close fields are still empty, reads the selected close options and builds
// the list of user-defined field values.

//This method is used for checking whether all the mandatory fields in a problem/change are entered.
//It returns the names of all the mandatory fields which are not entered.

    public ArrayList checkManFields(String module, DataObject doab, SDResourceBundle bnd) throws Exception {

        // Reads the rules of CloseProblem_Man, or CloseChange_Man for exactly Change, and checks
        // them against doab; an empty result lets the record close. doab must contain the main
        // table row, whose id drives the task and work log checks. FIELD_NAME spellings follow
        // getFieldsForCloseSetUp: lower case for problems, upper case for changes. UDF rules are
        // checked for both modules after the module's own fields. Some missing-field names are
        // fixed English text rather than resource labels.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Form_Customizer"));
        sql.addSelectColumn(Column.getColumn("Form_Customizer", "*"));

        String tableName = "Problem";
        String assMapTable = "ProblemToAsset";
        String servMapTable = "ProblemToService";
        String formNameMan = "CloseProblem_Man";
        String pkColName = "PROBLEMID";
        String udfName = "Problem";

        String udfTable = "Problem_Fields";
        if ("Change".equals(module)) {
            tableName = "ChangeDetails";
            assMapTable = "ChangeToCI";
            servMapTable = "ChangeToService";
            formNameMan = "CloseChange_Man";
            pkColName = "CHANGEID";
            udfName = "Change";
            udfTable = "Change_Fields";
        }

        Criteria crit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), formNameMan, 0);
        sql.setCriteria(crit);
        DataObject manDo = DataAccessUtil.getInstance().get(sql);
        Row idRow = doab.getRow(tableName);
        Long Id = (Long) idRow.get(pkColName);
        Iterator iter = manDo.getRows("Form_Customizer");
        ArrayList<String> list = new ArrayList<>();
        HashMap<String, String> udfFields = getInstance().getUDFFieldNames(udfName);
        while (iter.hasNext()) {
            Row curRow = (Row) iter.next();
            String fieldName = (String) curRow.get("FIELD_NAME");
            // MANDATORY is unboxed, so every rule row must have it set, and only rules marked true
            // are checked.
            boolean selected = (Boolean) curRow.get("MANDATORY");
            if (selected) {
                if ("Problem".equals(module)) {
                    if (fieldName.equals("resolution")) {
                        // The problem's resolution is read through ProblemManagementUtil, and a
                        // missing resolution record counts as missing just like an empty
                        // description.
                        HashMap resolMap = ProblemManagementUtil.getInstance().getSolDetails("Solution", Id);
                        if (resolMap != null) {
                            String res = (String) resolMap.get("DESCRIPTION");
                            if (res == null || res.equals("")) {
                                list.add(bnd.getString("sdp.problem.resolutiontab"));
                            }
                        } else {
                            list.add(bnd.getString("sdp.problem.resolutiontab"));
                        }
                    } else if (fieldName.equals("root_cause")) {
                        if (doab.containsTable("RootCause")) {
                            String res = (String) doab.getFirstValue("RootCause", "ROOTCAUSE");
                            if (res == null || res.equals("")) {
                                list.add(bnd.getString("sdp.problem.rootcause"));
                            }
                        } else {
                            list.add(bnd.getString("sdp.problem.rootcause"));
                        }
                    } else if (fieldName.equals("impact")) {
                        // Problem impact is checked on the ProblemResolution row, where inline
                        // impact edits also store it.
                        if (doab.containsTable("ProblemResolution")) {
                            if (doab.getFirstValue("ProblemResolution", "IMPACTID") == null) {
                                list.add(bnd.getString("sdp.change.impact"));
                            }
                        } else {
                            list.add(bnd.getString("sdp.change.impact"));
                        }
                    } else if (fieldName.equals("category")) {
                        if (doab.getFirstValue(tableName, "CATEGORYID") == null) {
                            list.add(bnd.getString("sdp.reportcols.mod1.categoryname"));
                        }
                    } else if (fieldName.equals("subcategory")) {
                        if (doab.getFirstValue(tableName, "SUBCATEGORYID") == null) {
                            list.add(bnd.getString("sdp.common.subcategory"));
                        }
                    } else if (fieldName.equals("item")) {
                        if (doab.getFirstValue(tableName, "ITEMID") == null) {
                            list.add(bnd.getString("sdp.common.item"));
                        }
                    } else if (fieldName.equals("priority")) {
                        if (doab.getFirstValue(tableName, "PRIORITYID") == null) {
                            list.add(bnd.getString("sdp.reports.priority"));
                        }
                    } else if (fieldName.equals("urgency")) {
                        if (doab.getFirstValue(tableName, "URGENCYID") == null) {
                            list.add(bnd.getString("sdp.itil.common.urgency"));
                        }
                    }
                    if (fieldName.equals("associated_asset")) {
                        if (!doab.containsTable(assMapTable)) {
                            list.add(bnd.getString("sdp.header.newasset"));
                        }
                    }
                    if (fieldName.equals("affected_service")) {
                        if (!doab.containsTable(servMapTable)) {
                            list.add(bnd.getString("sdp.change.close.serviceaffected"));
                        }
                    } else if (fieldName.equals("tasks")) {
                        // Open tasks block closing. If any task linked through
                        // ProblemToTaskDetails matches the pending-task criterion from
                        // TaskSummaryUtils, Tasks is added.
                        String taskTableName = "ProblemToTaskDetails";
                        SelectQueryImpl tsql = new SelectQueryImpl(Table.getTable("TaskDetails"));
                        tsql.addSelectColumn(Column.getColumn("TaskDetails", "*"));
                        tsql.addSelectColumn(Column.getColumn(taskTableName, "*"));
                        Join jn = new Join("TaskDetails", taskTableName, new String[]{"TASKID"}, new String[]{"TASKID"}, 2);
                        tsql.addJoin(jn);
                        Criteria crit1 = new Criteria(Column.getColumn(taskTableName, pkColName), Id, 0);
                        Criteria crit2 = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, true);
                        tsql.setCriteria(crit1.and(crit2));
                        DataObject tasksDO = DataAccessUtil.getInstance().get(tsql);
                        if (tasksDO.containsTable("TaskDetails")) {
                            list.add("Tasks");
                        }
                    } else if (fieldName.equals("worklog")) {
                        boolean isWorkLogAdded = WorkLogUtil.getInstance().isWorklogAddedForEntity(module, Id);
                        if (!isWorkLogAdded) {
                            list.add("WORKLOG");
                        }
                    }
                } else {

                    // Change time fields count as missing when null or not greater than 0, so a
                    // stored 0 is treated as empty.
                    if (fieldName.equals("IMPACTID")) {
                        if (doab.getFirstValue(tableName, "IMPACTID") == null) {
                            list.add(bnd.getString("sdp.problem.impact"));
                        }
                    }
                    if (fieldName.equals("CATEGORYID")) {
                        if (doab.getFirstValue(tableName, "CATEGORYID") == null) {
                            list.add(bnd.getString("sdp.reportcols.mod1.categoryname"));
                        }
                    } else if (fieldName.equals("SUBCATEGORYID")) {
                        if (doab.getFirstValue(tableName, "SUBCATEGORYID") == null) {
                            list.add(bnd.getString("sdp.common.subcategory"));
                        }
                    } else if (fieldName.equals("ITEMID")) {
                        if (doab.getFirstValue(tableName, "ITEMID") == null) {
                            list.add(bnd.getString("sdp.common.item"));
                        }
                    } else if (fieldName.equals("STATUSID")) {
                        if (doab.getFirstValue(tableName, "STATUSID") == null) {
                            list.add(bnd.getString("sdp.itil.common.status"));
                        }
                    } else if (fieldName.equals("PRIORITYID")) {
                        if (doab.getFirstValue(tableName, "PRIORITYID") == null) {
                            list.add(bnd.getString("sdp.reports.priority"));
                        }
                    } else if (fieldName.equals("URGENCYID")) {
                        if (doab.getFirstValue(tableName, "URGENCYID") == null) {
                            list.add(bnd.getString("sdp.itil.common.urgency"));
                        }
                    } else if (fieldName.equals("STAGEID")) {
                        if (doab.getFirstValue(tableName, "STAGEID") == null) {
                            list.add("Stage");
                        }
                    } else if (fieldName.equals("CHANGETYPEID")) {
                        if (doab.getFirstValue(tableName, "CHANGETYPEID") == null) {
                            list.add(bnd.getString("sdp.itil.common.changetype"));
                        }
                    } else if (fieldName.equals("DUEBYTIME")) {
                        if (doab.getFirstValue(tableName, "DUEBYTIME") == null || (long) doab.getFirstValue(tableName, "DUEBYTIME") <= 0l) {
                            list.add("Due by Time");
                        }
                    } else if (fieldName.equals("CLOSEDTIME")) {
                        if (doab.getFirstValue(tableName, "DUEBYTIME") == null || (long) doab.getFirstValue(tableName, "DUEBYTIME") <= 0l) {
                            list.add("Due by Time");
                        }
                    } else if (fieldName.equals("SCHEDULEDSTARTTIME")) {
                        if (doab.getFirstValue(tableName, "SCHEDULEDSTARTTIME") == null || (long) doab.getFirstValue(tableName, "SCHEDULEDSTARTTIME") <= 0l) {
                            list.add("ScheduledStartTime");
                        }
                    } else if (fieldName.equals("SCHEDULEDENDTIME")) {
                        if (doab.getFirstValue(tableName, "SCHEDULEDENDTIME") == null || (long) doab.getFirstValue(tableName, "SCHEDULEDENDTIME") <= 0l) {
                            list.add("ScheduledEndTime");
                        }
                    } else if (fieldName.equals("COMPLETEDTIME")) {
                        if (doab.getFirstValue(tableName, "COMPLETEDTIME") == null || (long) doab.getFirstValue(tableName, "COMPLETEDTIME") <= 0l) {
                            list.add("Completed Time");
                        }
                    }
                    if (fieldName.equals("ASSETID")) {
                        if (!doab.containsTable(assMapTable)) {
                            list.add(bnd.getString("sdp.header.newasset"));
                        }
                    }
                    if (fieldName.equals("SERVICEID")) {
                        if (!doab.containsTable(servMapTable)) {
                            list.add(bnd.getString("sdp.change.close.serviceaffected"));
                        }
                    } else if (fieldName.equals("TASKS")) {
                        // Change tasks are linked through ChangeToTaskDetails rather than the
                        // problem link table.
                        String taskTableName = "ProblemToTaskDetails";
                        if ("Change".equals(module)) {
                            taskTableName = "ChangeToTaskDetails";
                        }
                        SelectQueryImpl tsql = new SelectQueryImpl(Table.getTable("TaskDetails"));
                        tsql.addSelectColumn(Column.getColumn("TaskDetails", "*"));
                        tsql.addSelectColumn(Column.getColumn(taskTableName, "*"));
                        Join jn = new Join("TaskDetails", taskTableName, new String[]{"TASKID"}, new String[]{"TASKID"}, 2);
                        tsql.addJoin(jn);
                        Criteria crit1 = new Criteria(Column.getColumn(taskTableName, pkColName), Id, 0);
                        Criteria crit2 = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, true);
                        tsql.setCriteria(crit1.and(crit2));
                        DataObject tasksDO = DataAccessUtil.getInstance().get(tsql);
                        if (tasksDO.containsTable("TaskDetails")) {
                            list.add("Tasks");
                        }
                    } else if (fieldName.equals("WORKLOG")) {
                        boolean isWorkLogAdded = WorkLogUtil.getInstance().isWorklogAddedForEntity(module, Id);
                        if (!isWorkLogAdded) {
                            list.add("WORKLOG");
                        }
                    }
                }

                // A UDF_CHAR value must be non-empty, a UDF_DATE value above 0 and a UDF_LONG
                // value non-null. A missing UDF row marks a UDF_CHAR field as missing. The name
                // added is the field's alias, or null when the alias is unknown.
                if (fieldName.indexOf("UDF_CHAR") >= 0) {
                    if (doab.containsTable(udfTable)) {
                        String val = (String) doab.getFirstValue(udfTable, fieldName);
                        if (val == null || val.equals("")) {
                            list.add(udfFields.get(fieldName));
                        }
                    } else {
                        list.add(udfFields.get(fieldName));
                    }
                } else if (fieldName.indexOf("UDF_DATE") >= 0) {
                    if (doab.getFirstValue(udfTable, fieldName) == null || (long) doab.getFirstValue(udfTable, fieldName) <= 0) {
                        list.add(udfFields.get(fieldName));
                    }
                } else if (fieldName.indexOf("UDF_LONG") >= 0) {
                    if (doab.getFirstValue(udfTable, fieldName) == null) {
                        list.add(udfFields.get(fieldName));
                    }
                }
            }
        }
        return list;
    }
    // Returns the optional close actions selected for a problem, keyed by field name, with their descriptions.

    public HashMap checkOptFields(String module, DataObject doab) throws Exception {
        // The CloseProblem_Opt rows are read whatever the module, and here MANDATORY marks an
        // option as selected. Only the four known names are returned, each with a fixed English
        // text; any other name is ignored.
        String formNameOpt = "CloseProblem_Opt";

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Form_Customizer"));
        sql.addSelectColumn(Column.getColumn("Form_Customizer", "*"));
        Criteria crit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), formNameOpt, 0);
        sql.setCriteria(crit);
        DataObject optDO = DataAccessUtil.getInstance().get(sql);

        Iterator opts = optDO.getRows("Form_Customizer");
        HashMap optList = new HashMap();
        while (opts.hasNext()) {
            Row curRow = (Row) opts.next();
            String fieldName = (String) curRow.get("FIELD_NAME");
            boolean selected = (Boolean) curRow.get("MANDATORY");
            if (selected) {
                if (fieldName.equals("PR_NOT_TECH")) {
                    optList.put("PR_NOT_TECH", "Email technicians working on incidents associated with this problem.");
                } else if (fieldName.equals("PR_NOT_REQ")) {
                    optList.put("PR_NOT_REQ", "Email all requesters affected by this problem.");
                } else if (fieldName.equals("CopyResolution")) {
                    optList.put("CopyResolution", "Copy problem resolution to all associated incidents");
                } else if (fieldName.equals("CloseIncidents")) {
                    optList.put("CloseIncidents", "Close all associated Incidents.");
                }
            }
        }
        return optList;
    }

    // Builds, for each user-defined field, a list of alias, value, column name, type and (for pick lists) the choices.
    public ArrayList getUDFValues(String module, DataObject dataObject, HttpServletRequest request) throws Exception {
        // UDFs come from Problem_Fields, or Change_Fields for exactly Change. When dataObject
        // holds a UDF row its stored value is used, and an unset column becomes null.
        // DEFAULT_VALUE applies only when there is no row, as on a new record. A null then becomes
        // 0 for Date/Time fields and "-" for every other type; getFieldDetails relies on this when
        // it casts Date/Time values to Long.
        String mappingTable = "Problem_Fields";
        if (module.equals("Change")) {
            mappingTable = "Change_Fields";
        }
        DataObject obj = getColumnAliases(mappingTable);
        Row udfRow = null;

        if (dataObject != null) {
            udfRow = dataObject.getRow(mappingTable);
        }

        Iterator iter = obj.getRows("ColumnAliases");
        ArrayList udfFields = new ArrayList();
        while (iter.hasNext()) {
            Row current = (Row) iter.next();
            ArrayList dets = new ArrayList();
            String columnName = (String) current.get("COLUMNNAME");
            String type = (String) current.get("FIELD_TYPE");
            Object val = current.get("DEFAULT_VALUE");

            if (udfRow != null) {
                if (udfRow.get(columnName) != null) {
                    val = udfRow.get(columnName);
                } else {
                    val = null;
                }
            }

            if (val == null) {
                if (type.equals("Date/Time Field")) {
                    val = new Long(0);
                } else if (type.equals("Numeric Field")) {
                    val = "-";
                } else {
                    val = "-";
                }
            }

            dets.add(current.get("ALIASNAME"));
            dets.add(val);
            dets.add(columnName);
            dets.add(type);
            if (type.equals("Pick List")) {
                Criteria crit = new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), columnName, 0);
                Iterator vals = obj.getRows("UDF_PickListValues", crit);
                ArrayList list = new ArrayList();
                while (vals.hasNext()) {
                    Row vl = (Row) vals.next();
                    CommonListForm listForm = new CommonListForm();
                    listForm.setName((String) vl.get("VALUE"));
                    listForm.setId((String) vl.get("VALUE"));
                    list.add(listForm);
                }
                dets.add(list);
            }
            udfFields.add(dets);
        }

        return udfFields;
    }


    /**
     * Builds the read-only field list: fixed FieldDetail entries for changes or problems, taken
     * from detailsRow with id key, label, value and display text, then one entry per UDF. Site
     * appears only when sites are enabled. The UDF layout is positional: index 2 column, 0 alias,
     * 1 value, 3 type, 4 choices. A change to getUDFValues' layout must therefore be matched here.
     */
    public ArrayList getFieldDetails(HashMap detailsRow, ArrayList udfFields, HttpServletRequest request, String module) throws Exception {		//This will give the normal field details
        
        ArrayList fields=new ArrayList();
        SDResourceBundle bnd = new SDResourceBundle(request);
        if(module.equals("Change")){
            fields.add(new FieldDetail("CATEGORYID",bnd.getString("sdp.requests.common.category"),detailsRow.get("CATEGORYID"),(String)detailsRow.get("CATEGORY"),true));
            fields.add(new FieldDetail("PRIORITYID",bnd.getString("sdp.requests.common.priority"),detailsRow.get("PRIORITYID"),(String)detailsRow.get("PRIORITY"),true));
            fields.add(new FieldDetail("SUBCATEGORYID",bnd.getString("sdp.common.subcategory"),detailsRow.get("SUBCATEGORYID"),(String)detailsRow.get("SUBCATEGORY"),true));
            fields.add(new FieldDetail("URGENCYID",bnd.getString("sdp.itil.common.urgency"),detailsRow.get("URGENCYID"),(String)detailsRow.get("URGENCY"),true));
            fields.add(new FieldDetail("ITEMID",bnd.getString("sdp.common.item"),detailsRow.get("ITEMID"),(String)detailsRow.get("ITEM"),true));
            fields.add(new FieldDetail("CHANGETYPEID",bnd.getString("sdp.home.globalview.changetype"),detailsRow.get("CHANGETYPEID"),(String)detailsRow.get("CHANGETYPE"),true));
            fields.add(new FieldDetail("STAGEID",bnd.getString("sdp.requests.common.status"),detailsRow.get("STAGEID"),(String)detailsRow.get("STAGE"),true));
            fields.add(new FieldDetail("IMPACTID",bnd.getString("sdp.problem.impact"),detailsRow.get("IMPACTID"),(String)detailsRow.get("IMPACT"),true));
            if(ServiceDeskUtil.getInstance().isSiteEnabled()){
                fields.add(new FieldDetail("SITEID",bnd.getString("sdp.requests.common.site"),detailsRow.get("SITEID"),(String)detailsRow.get("SITE"),true));
            }
            fields.add(new FieldDetail("TECHNICIANID",bnd.getString("sdp.requests.common.technician"),detailsRow.get("TECHNICIANID"),(String)detailsRow.get("TECHNICIAN"),true));
            fields.add(new FieldDetail("INITIATORID",bnd.getString("sdp.change.details.requestedby"),detailsRow.get("INITIATORID"),(String)detailsRow.get("INITIATOR"),true));
            fields.add(new FieldDetail("CREATEDTIME",bnd.getString("sdp.change.createdtime"),detailsRow.get("CREATEDTIME")," ",true));
            fields.add(new FieldDetail("SCHEDULEDSTARTTIME",bnd.getString("sdp.common.scheduledstarttime"),detailsRow.get("SCHEDULEDSTARTTIME")," ",true));
            fields.add(new FieldDetail("COMPLETEDTIME",bnd.getString("sdp.change.completedtime"),detailsRow.get("COMPLETEDTIME")," ",true,"Date/Time Field",null));
            fields.add(new FieldDetail("SCHEDULEDENDTIME",bnd.getString("sdp.change.scheduledendtime"),detailsRow.get("SCHEDULEDENDTIME")," ",true));
            fields.add(new FieldDetail("SERVICEID",bnd.getString("sdp.itil.common.serviceaffected"),detailsRow.get("SERVICEID")," ",true));
            fields.add(new FieldDetail("ASSETID",bnd.getString("sdp.itil.common.asset"),detailsRow.get("ASSETID")," ",true));
            fields.add(new FieldDetail("APPRSTATUS",bnd.getString("sdp.approve.apprstatus"),detailsRow.get("APPR_STATUSID"),(String)detailsRow.get("APPRSTATUS"),true));//NO I18N
        } else {
            fields.add(new FieldDetail("CATEGORYID",bnd.getString("sdp.requests.common.category"),detailsRow.get("CATEGORYID"),(String)detailsRow.get("CATEGORY"),true));
            fields.add(new FieldDetail("STATUSID",bnd.getString("sdp.requests.common.status"),detailsRow.get("STATUSID"),(String)detailsRow.get("STATUS"),true));
            fields.add(new FieldDetail("SUBCATEGORYID",bnd.getString("sdp.common.subcategory"),detailsRow.get("SUBCATEGORYID"),(String)detailsRow.get("SUBCATEGORY"),true));
            fields.add(new FieldDetail("URGENCYID",bnd.getString("sdp.itil.common.urgency"),detailsRow.get("URGENCYID"),(String)detailsRow.get("URGENCY"),true));
            fields.add(new FieldDetail("ITEMID",bnd.getString("sdp.common.item"),detailsRow.get("ITEMID"),(String)detailsRow.get("ITEM"),true));
            fields.add(new FieldDetail("PRIORITYID",bnd.getString("sdp.requests.common.priority"),detailsRow.get("PRIORITYID"),(String)detailsRow.get("PRIORITY"),true));
            if(ServiceDeskUtil.getInstance().isSiteEnabled()){
                fields.add(new FieldDetail("SITEID",bnd.getString("sdp.requests.common.site"),detailsRow.get("SITEID"),(String)detailsRow.get("SITE"),true));
            }
            // The queue entry takes both its value and its display text from the GROUP key of
            // detailsRow.
            fields.add(new FieldDetail("QUEUEID",bnd.getString("sdp.common.queue"),detailsRow.get("GROUP"),(String)detailsRow.get("GROUP"),true));
            fields.add(new FieldDetail("OWNERID",bnd.getString("sdp.requests.common.technician"),detailsRow.get("OWNERID"),(String)detailsRow.get("TECHNICIAN"),true));
            fields.add(new FieldDetail("ORIGINATORID",bnd.getString("sdp.itil.common.reportedby"),detailsRow.get("ORIGINATORID"),(String)detailsRow.get("ORIGINATORNAME"),true));
            fields.add(new FieldDetail("REPORTEDTIME",bnd.getString("sdp.problem.details.reporteddate"),detailsRow.get("REPORTEDTIME")," ",true));
            fields.add(new FieldDetail("DUEBYTIME",bnd.getString("sdp.problem.details.duebydate"),detailsRow.get("DUEBYTIME")," ",true));
            fields.add(new FieldDetail("CLOSEDTIME",bnd.getString("sdp.problem.details.closeddate"),detailsRow.get("CLOSEDTIME")," ",true));
            fields.add(new FieldDetail("IMPACTID",bnd.getString("sdp.problem.impact"),detailsRow.get("IMPACTID"),(String)detailsRow.get("IMPACT"),true));
            fields.add(new FieldDetail("SERVICEID",bnd.getString("sdp.itil.common.serviceaffected"),detailsRow.get("SERVICEID")," ",true));
            fields.add(new FieldDetail("ASSETID",bnd.getString("sdp.itil.common.asset"),detailsRow.get("ASSETID")," ",true));
            fields.add(new FieldDetail("KNOWNERROR",bnd.getString("sdp.problem.knownerror"),detailsRow.get("KNOWNERROR"),(String)detailsRow.get("KNOWNERROR"),true));
        }
        
        //Now add all the UDF details
        if(udfFields!=null){
            for(int cnt=0;cnt<udfFields.size();cnt++){
                ArrayList dets=(ArrayList)udfFields.get(cnt);
                
                if(dets.get(3).toString().equals("Pick List")){
                    fields.add(new FieldDetail((String)dets.get(2),(String)dets.get(0),(String)dets.get(1).toString(),(String)dets.get(1).toString(),true,(String)dets.get(3).toString(),(ArrayList)dets.get(4)));
                }
                else if(dets.get(3).toString().equals("Date/Time Field")){
                    // Date/Time UDF values are cast to Long, which holds because getUDFValues
                    // turns a missing date into 0.
                    fields.add(new FieldDetail((String)dets.get(2),(String)dets.get(0),(Long)dets.get(1),(String)dets.get(1).toString(),true,(String)dets.get(3).toString(),null));
                }
                else{
                    fields.add(new FieldDetail((String)dets.get(2),(String)dets.get(0),(String)dets.get(1).toString(),(String)dets.get(1).toString(),true,(String)dets.get(3).toString(),null));
                }
            }
        }
        return fields;
    }
    
    /**
     * Builds the editable field list in the same order as getFieldDetails, with pick list choices
     * added. Each choice list is written by getAsArrayList into the request attribute ListValues,
     * and the next FieldDetail reads it at once. Every call overwrites the attribute, so each list
     * must be read before the next field's list is built. Subcategory and item get no list here.
     */
    public ArrayList getFieldDetailsForEdit(HashMap dets, ArrayList udfFields, HttpServletRequest req,String module) throws Exception {	//This will give the normal field details
        
        ArrayList fields=new ArrayList();
        SDResourceBundle bnd = new SDResourceBundle(req);
        WorkOrderUtil wUtil=WorkOrderUtil.getInstance();
        Long loggedUser = HdServiceDeskUtil.getInstance().getUserId();
        if(module.equals("Change")){            
            HdServiceDeskUtil.getAsArrayList(wUtil.categoryDefinition((Long)dets.get("CATEGORYID")), req, "ListValues");
            fields.add(new FieldDetail("CATEGORYID",bnd.getString("sdp.requests.common.category"),dets.get("CATEGORYID"),(String)dets.get("CATEGORY"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            HdServiceDeskUtil.getAsArrayList(wUtil.priorityDefinition((Long)dets.get("PRIORITYID")), req, "ListValues");
            fields.add(new FieldDetail("PRIORITYID",bnd.getString("sdp.requests.common.priority"),dets.get("PRIORITYID"),(String)dets.get("PRIORITY"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            fields.add(new FieldDetail("SUBCATEGORYID",bnd.getString("sdp.common.subcategory"),dets.get("SUBCATEGORYID"),(String)dets.get("SUBCATEGORY"),true,"Pick List",(ArrayList)null));
            HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition((Long)dets.get("URGENCYID")), req, "ListValues");
            fields.add(new FieldDetail("URGENCYID",bnd.getString("sdp.itil.common.urgency"),dets.get("URGENCYID"),(String)dets.get("URGENCY"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            fields.add(new FieldDetail("ITEMID",bnd.getString("sdp.common.item"),dets.get("ITEMID"),(String)dets.get("ITEM"),true,"Pick List",(ArrayList)null));
            ChangeAdminUtil cUtil=ChangeAdminUtil.getInstance();
            HdServiceDeskUtil.getAsArrayList(cUtil.getActiveChangeTypeDefinition((Long)dets.get("CHANGETYPEID")), req, "ListValues");
            fields.add(new FieldDetail("CHANGETYPEID",bnd.getString("sdp.home.globalview.changetype"),dets.get("CHANGETYPEID"),(String)dets.get("CHANGETYPE"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            HdServiceDeskUtil.getAsArrayList(SDUtil.stageDefinition((Long)dets.get("STAGEID")), req, "ListValues");
            fields.add(new FieldDetail("STAGEID",bnd.getString("sdp.requests.common.status"),dets.get("STAGEID"),(String)dets.get("STAGE"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition((Long)dets.get("IMPACTID")), req, "ListValues");
            fields.add(new FieldDetail("IMPACTID",bnd.getString("sdp.problem.impact"),dets.get("IMPACTID"),(String)dets.get("IMPACT"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            if(ServiceDeskUtil.getInstance().isSiteEnabled()){
                HashMap siteMap=null;
                // Site choices are the logged-in user's sites, taken from the account helper under
                // an MSP license and built with a default of 0.
                if(ServiceDeskUtil.getInstance().isMSPLicense())
                    siteMap=(HashMap)MSPFactory.getMSPDeskUtil().getUserSites(loggedUser);
                else
                    siteMap=(HashMap)HdServiceDeskUtil.getInstance().getUserSites(loggedUser);
                HdServiceDeskUtil.getAsArrayListWithDefault(siteMap, req, "ListValues", 0L);
                fields.add(new FieldDetail("SITEID",bnd.getString("sdp.requests.common.site"),dets.get("SITEID"),(String)dets.get("SITE"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            }
            HdServiceDeskUtil.getAsArrayList(HdServiceDeskUtil.getInstance().getAllTechnician(), req, "ListValues");
            fields.add(new FieldDetail("TECHNICIANID",bnd.getString("sdp.requests.common.technician"),dets.get("TECHNICIANID"),(String)dets.get("TECHNICIAN"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            if(dets.get("INITIATORID")!=null)
                fields.add(new FieldDetail("INITIATORID",bnd.getString("sdp.change.details.requestedby"),dets.get("INITIATORID"),(String)dets.get("INITIATOR"),true));
            else
                fields.add(new FieldDetail("INITIATORID",bnd.getString("sdp.change.details.requestedby"),null,"",true));
            fields.add(new FieldDetail("CREATEDTIME",bnd.getString("sdp.change.createdtime"),dets.get("CREATEDTIME")," ",true));
            fields.add(new FieldDetail("SCHEDULEDSTARTTIME",bnd.getString("sdp.common.scheduledstarttime"),dets.get("SCHEDULEDSTARTTIME")," ",true));
            fields.add(new FieldDetail("COMPLETEDTIME",bnd.getString("sdp.change.completedtime"),dets.get("COMPLETEDTIME")," ",true,"Date/Time Field",null));
            fields.add(new FieldDetail("SCHEDULEDENDTIME",bnd.getString("sdp.change.scheduledendtime"),dets.get("SCHEDULEDENDTIME")," ",true));
            fields.add(new FieldDetail("SERVICEID",bnd.getString("sdp.itil.common.serviceaffected"),dets.get("SERVICEID")," ",true));
            fields.add(new FieldDetail("ASSETID",bnd.getString("sdp.itil.common.asset"),dets.get("ASSETID")," ",true));
            fields.add(new FieldDetail("APPRSTATUS",bnd.getString("sdp.approve.apprstatus"),dets.get("APPR_STATUSID"),(String)dets.get("APPRSTATUS"),true));//NO I18N
        } else {
            HdServiceDeskUtil.getAsArrayList(wUtil.categoryDefinition((Long)dets.get("CATEGORYID")), req, "ListValues");
            fields.add(new FieldDetail("CATEGORYID",bnd.getString("sdp.requests.common.category"),dets.get("CATEGORYID"),(String)dets.get("CATEGORY"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            HdServiceDeskUtil.getAsArrayList(wUtil.statusDefinition((Long)dets.get("STATUSID")), req, "ListValues");
            fields.add(new FieldDetail("STATUSID",bnd.getString("sdp.requests.common.status"),dets.get("STATUSID"),(String)dets.get("STATUS"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            fields.add(new FieldDetail("SUBCATEGORYID",bnd.getString("sdp.common.subcategory"),dets.get("SUBCATEGORYID"),(String)dets.get("SUBCATEGORY"),true,"Pick List",(ArrayList)null));
            HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition((Long)dets.get("URGENCYID")), req, "ListValues");
            fields.add(new FieldDetail("URGENCYID",bnd.getString("sdp.itil.common.urgency"),dets.get("URGENCYID"),(String)dets.get("URGENCY"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            fields.add(new FieldDetail("ITEMID",bnd.getString("sdp.common.item"),dets.get("ITEMID"),(String)dets.get("ITEM"),true,"Pick List",(ArrayList)null));
            HdServiceDeskUtil.getAsArrayList(wUtil.priorityDefinition((Long)dets.get("PRIORITYID")), req, "ListValues");
            fields.add(new FieldDetail("PRIORITYID",bnd.getString("sdp.requests.common.priority"),dets.get("PRIORITYID"),(String)dets.get("PRIORITY"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            if(ServiceDeskUtil.getInstance().isSiteEnabled()){
                HashMap siteMap=null;
                if(ServiceDeskUtil.getInstance().isMSPLicense())
                    siteMap=(HashMap)MSPFactory.getMSPDeskUtil().getUserSites(loggedUser);
                else
                    siteMap=(HashMap)HdServiceDeskUtil.getInstance().getUserSites(loggedUser);
                // Keep the problem's current site selectable even if the user is not associated with it
                if(siteMap!=null && !siteMap.containsKey(dets.get("SITEID")) && dets.get("SITEID")!=null && !"-1".equals(dets.get("SITEID").toString()) && dets.get("SITE")!=null ){
                    siteMap.put(dets.get("SITEID"), dets.get("SITE"));
                }
                HdServiceDeskUtil.getAsArrayListWithDefault(siteMap, req, "ListValues", 0L);
                fields.add(new FieldDetail("SITEID",bnd.getString("sdp.requests.common.site"),dets.get("SITEID"),(String)dets.get("SITE"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            }
            // The queue list comes from getAllGroupsToSelect and is built with getAsArrayList's
            // extra true flag.
            LinkedHashMap groupLHM = HdServiceDeskUtil.getInstance().getAllGroupsToSelect(null, null,null,null, null,true,null);
            HdServiceDeskUtil.getAsArrayList(groupLHM, req, "ListValues", true);
            fields.add(new FieldDetail("QUEUEID",bnd.getString("sdp.requests.viewrequest.listview.queue"),dets.get("QUEUEID"),(String)dets.get("TECHNICIAN"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            HdServiceDeskUtil.getAsArrayList(HdServiceDeskUtil.getInstance().getAllTechnician(), req, "ListValues");
            fields.add(new FieldDetail("OWNERID",bnd.getString("sdp.requests.common.technician"),dets.get("OWNERID"),(String)dets.get("TECHNICIAN"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            // A missing reporter still gets an entry, with empty display text.
            if(dets.get("ORIGINATORID")!=null)
                fields.add(new FieldDetail("ORIGINATORID",bnd.getString("sdp.itil.common.reportedby"),dets.get("ORIGINATORID"),(String)dets.get("ORIGINATORNAME"),true));
            else
                fields.add(new FieldDetail("ORIGINATORID",bnd.getString("sdp.itil.common.reportedby"),dets.get("ORIGINATORID"),"",true));
            fields.add(new FieldDetail("REPORTEDTIME",bnd.getString("sdp.problem.details.reporteddate"),dets.get("REPORTEDTIME")," ",true));
            fields.add(new FieldDetail("DUEBYTIME",bnd.getString("sdp.problem.details.duebydate"),dets.get("DUEBYTIME")," ",true));
            fields.add(new FieldDetail("CLOSEDTIME",bnd.getString("sdp.problem.details.closeddate"),dets.get("CLOSEDTIME")," ",true));
            HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition(), req, "ListValues");
            fields.add(new FieldDetail("IMPACTID",bnd.getString("sdp.problem.impact"),dets.get("IMPACTID"),(String)dets.get("IMPACT"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            fields.add(new FieldDetail("SERVICEID",bnd.getString("sdp.itil.common.serviceaffected"),dets.get("SERVICEID")," ",true));
            fields.add(new FieldDetail("ASSETID",bnd.getString("sdp.itil.common.asset"),dets.get("ASSETID")," ",true));
        }
        
        //Now add all the UDF details
        if(udfFields!=null){
            for(int cnt=0;cnt<udfFields.size();cnt++){
                ArrayList details=(ArrayList)udfFields.get(cnt);
                if(details.get(3).toString().equals("Pick List")){
                    fields.add(new FieldDetail((String)details.get(2),(String)details.get(0),(String)details.get(1).toString(),(String)details.get(1).toString(),true,(String)details.get(3).toString(),(ArrayList)details.get(4)));
                }
                else if(details.get(3).toString().equals("Date/Time Field")){
                    fields.add(new FieldDetail((String)details.get(2),(String)details.get(0),(Long)details.get(1),(String)details.get(1).toString(),true,(String)details.get(3).toString(),null));
                }  else{
                    fields.add(new FieldDetail((String)details.get(2),(String)details.get(0),(String)details.get(1).toString(),(String)details.get(1).toString(),true,(String)details.get(3).toString(),null));
                }
            }
        }
        
        return fields;
    }

    /**
     * ORs criteria over the text fields of problems or changes. The text is wrapped as *text*, so
     * abc matches any value that contains abc. If searchStr parses as a Long, an id criterion is
     * ORed in as well, so 123 matches record 123 as well as text containing 123. Changes add their
     * lookup, plan and workflow fields and are ANDed with a DELETEDTIME criterion. Column aliases
     * differ by module, such as IMPACTNAME for problems and IMPACT for changes.
     */
    public Criteria getSearchCriteria(String module, String searchStr) {
        Criteria idCrit = null;
        Criteria categoryCrit = null;
        Criteria priorityCrit = null;
        Criteria originatorCrit = null;
        Criteria ownerCrit = null;
        Criteria statusCrit = null;
        Criteria typeOrWorkaroundCrit = null;
        Criteria extraCrit = null;
        Criteria impactCrit = null;
        Criteria itemCrit = null;
        Criteria titleCrit = null;
        Criteria descriptionCrit = null;
        Criteria subCategoryCrit = null;
        Criteria urgencyCrit = null;
        Criteria udfCrit1 = null;
        Criteria udfCrit2 = null;
        Criteria udfCrit3 = null;
        Criteria udfCrit4 = null;
        Criteria udfCrit5 = null;
        Criteria udfCrit6 = null;
        Criteria udfCrit7 = null;
        Criteria udfCrit8 = null;
        Criteria udfCrit9 = null;
        Criteria udfCrit10 = null;
        Criteria udfCrit11 = null;
        Criteria udfCrit12 = null;
        Criteria changeTypeCrit = null;
        Criteria changeImpactCrit = null;
        Criteria stageCrit = null;
        Criteria rolloutCrit = null;
        Criteria backoutCrit = null;
        Criteria checklistCrit = null;
        Criteria reviewCrit = null;
        Criteria impactDescCrit = null;
        Criteria templateCrit = null;
        Criteria workflowCrit = null;
        Criteria orgCrit = null;
        Criteria changeStageCrit = null;
        Criteria changeStatusCrit = null;
        Criteria riskCrit = null;
        Criteria managerCrit = null;
        Criteria queueCrit = null;

        String mainTable = "Problem";
        String mainColumn = "PROBLEMID";
        String udfTable = "Problem_Fields";
        String impactAlias = "IMPACTNAME";
        String itemAlias = "ITEMNAME";
        String subCatAlias = "SUBCATEGORYNAME";
        String resolutionTable = "ProblemResolution";

        if (module.equals("Change")) {
            mainTable = "ChangeDetails";
            mainColumn = "CHANGEID";
            udfTable = "Change_Fields";
            impactAlias = "IMPACT";
            itemAlias = "ITEM";
            subCatAlias = "SUBCATEGORY";
        }
        try {
            // A non-numeric search is logged at INFO and leaves idCrit null, so no id criterion is
            // added.
            Long problemId = new Long(searchStr);
            idCrit = new Criteria(Column.getColumn(mainTable, mainColumn), problemId, 0);
        } catch (Exception numberError) {
            logger.log(Level.INFO, "Search is not numeric. {0}", searchStr);
        }
        // The text is wrapped only after the id parse, which needs the raw value.
        searchStr = "*" + searchStr + "*";
        if (module.equals("Problem")) {
            categoryCrit = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), searchStr, 2, false);
            priorityCrit = new Criteria(Column.getColumn("PriorityDefinition", "PRIORITYNAME"), searchStr, 2, false);
            originatorCrit = new Criteria(Column.getColumn("ProblemOriginator", "FIRST_NAME", "ORIGINATORNAME"), searchStr, 2, false);
            ownerCrit = new Criteria(Column.getColumn("ProblemOwner", "FIRST_NAME", "OWNERNAME"), searchStr, 2, false);
            statusCrit = new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), searchStr, 2, false);
            // The sixth criterion searches the workaround for problems and the change type name
            // for changes.
            typeOrWorkaroundCrit = new Criteria(Column.getColumn("ProblemResolution", "WORKAROUND"), searchStr, 2, false);
        } else {
            categoryCrit = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYNAME", "CATEGORY"), searchStr, 2, false);
            priorityCrit = new Criteria(Column.getColumn("PriorityDefinition", "PRIORITYNAME", "PRIORITY"), searchStr, 2, false);
            originatorCrit = new Criteria(Column.getColumn("ChangeOriginator", "FIRST_NAME", "INITIATOR"), searchStr, 2, false);
            ownerCrit = new Criteria(Column.getColumn("ChangeOwner", "FIRST_NAME", "TECHNICIAN"), searchStr, 2, false);
            statusCrit = new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME", "APPR_STATUS"), searchStr, 2, false);

            typeOrWorkaroundCrit = new Criteria(Column.getColumn("ChangeTypeDefinition", "NAME", "CHANGETYPE"), searchStr, 2, false);

            changeTypeCrit = new Criteria(Column.getColumn("ChangeTypeDefinition", "NAME", "CHANGETYPE"), searchStr, 2, false);
            changeImpactCrit = new Criteria(Column.getColumn("ImpactDefinition", "NAME", "IMPACT"), searchStr, 2, false);
            stageCrit = new Criteria(Column.getColumn("StageDefinition", "NAME", "STAGE"), searchStr, 2, false);
            rolloutCrit = new Criteria(Column.getColumn("chgdesc_rollout", "CONTENT"), searchStr, 2, false);
            backoutCrit = new Criteria(Column.getColumn("chgdesc_backout", "CONTENT"), searchStr, 2, false);
            checklistCrit = new Criteria(Column.getColumn("chgdesc_checklist", "CONTENT"), searchStr, 2, false);
            reviewCrit = new Criteria(Column.getColumn("chgdesc_review", "CONTENT"), searchStr, 2, false);
            impactDescCrit = new Criteria(Column.getColumn("chgdesc_impact", "CONTENT"), searchStr, 2, false);
            templateCrit = new Criteria(Column.getColumn("ChangeTemplate", "NAME"), searchStr, 2, false);
            workflowCrit = new Criteria(Column.getColumn("Workflow", "WORKFLOWNAME"), searchStr, 2, false);
            orgCrit = new Criteria(Column.getColumn("AaaOrg", "NAME"), searchStr, 2, false);
            changeStageCrit = new Criteria(Column.getColumn("Change_StageDefinition", "DISPLAYNAME"), searchStr, 2, false);
            changeStatusCrit = new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSDISPLAYNAME"), searchStr, 2, false);
            riskCrit = new Criteria(Column.getColumn("RiskDefinition", "NAME"), searchStr, 2, false);
            managerCrit = new Criteria(Column.getColumn("ChangeManager", "FIRST_NAME"), searchStr, 2, false);
            queueCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), searchStr, 2, false);

        }

        impactCrit = new Criteria(Column.getColumn("ImpactDefinition", "NAME", impactAlias), searchStr, 2, false);
        itemCrit = new Criteria(Column.getColumn("ItemDefinition", "NAME", itemAlias), searchStr, 2, false);
        titleCrit = new Criteria(Column.getColumn(mainTable, "TITLE"), searchStr, 2, false);
        descriptionCrit = new Criteria(Column.getColumn(mainTable, "DESCRIPTION"), searchStr, 2, false);
        subCategoryCrit = new Criteria(Column.getColumn("SubCategoryDefinition", "NAME", subCatAlias), searchStr, 2, false);
        urgencyCrit = new Criteria(Column.getColumn("UrgencyDefinition", "NAME", "URGENCY"), searchStr, 2, false);
        // Only the first twelve UDF_CHAR columns are searched.
        udfCrit1 = new Criteria(Column.getColumn(udfTable, "UDF_CHAR1"), searchStr, 2, false);
        udfCrit2 = new Criteria(Column.getColumn(udfTable, "UDF_CHAR2"), searchStr, 2, false);
        udfCrit3 = new Criteria(Column.getColumn(udfTable, "UDF_CHAR3"), searchStr, 2, false);
        udfCrit4 = new Criteria(Column.getColumn(udfTable, "UDF_CHAR4"), searchStr, 2, false);
        udfCrit5 = new Criteria(Column.getColumn(udfTable, "UDF_CHAR5"), searchStr, 2, false);
        udfCrit6 = new Criteria(Column.getColumn(udfTable, "UDF_CHAR6"), searchStr, 2, false);
        udfCrit7 = new Criteria(Column.getColumn(udfTable, "UDF_CHAR7"), searchStr, 2, false);
        udfCrit8 = new Criteria(Column.getColumn(udfTable, "UDF_CHAR8"), searchStr, 2, false);
        udfCrit9 = new Criteria(Column.getColumn(udfTable, "UDF_CHAR9"), searchStr, 2, false);
        udfCrit10 = new Criteria(Column.getColumn(udfTable, "UDF_CHAR10"), searchStr, 2, false);
        udfCrit11 = new Criteria(Column.getColumn(udfTable, "UDF_CHAR11"), searchStr, 2, false);
        udfCrit12 = new Criteria(Column.getColumn(udfTable, "UDF_CHAR12"), searchStr, 2, false);
        Criteria theCrit = categoryCrit;
        theCrit = theCrit.or(priorityCrit);
        theCrit = theCrit.or(originatorCrit);
        theCrit = theCrit.or(ownerCrit);
        theCrit = theCrit.or(statusCrit);
        theCrit = theCrit.or(typeOrWorkaroundCrit);
        theCrit = theCrit.or(extraCrit);
        theCrit = theCrit.or(impactCrit);
        theCrit = theCrit.or(itemCrit);
        theCrit = theCrit.or(titleCrit);
        theCrit = theCrit.or(descriptionCrit);
        theCrit = theCrit.or(subCategoryCrit);
        theCrit = theCrit.or(urgencyCrit);
        theCrit = theCrit.or(udfCrit1);
        theCrit = theCrit.or(udfCrit2);
        theCrit = theCrit.or(udfCrit3);
        theCrit = theCrit.or(udfCrit4);
        theCrit = theCrit.or(udfCrit5);
        theCrit = theCrit.or(udfCrit6);
        theCrit = theCrit.or(udfCrit7);
        theCrit = theCrit.or(udfCrit8);
        theCrit = theCrit.or(udfCrit9);
        theCrit = theCrit.or(udfCrit10);
        theCrit = theCrit.or(udfCrit11);
        theCrit = theCrit.or(udfCrit12);
        if (module.equals("Change")) {
            theCrit = theCrit.or(changeTypeCrit);
            theCrit = theCrit.or(changeImpactCrit);
            theCrit = theCrit.or(stageCrit);
            theCrit = theCrit.or(rolloutCrit);
            theCrit = theCrit.or(backoutCrit);
            theCrit = theCrit.or(checklistCrit);
            theCrit = theCrit.or(reviewCrit);
            theCrit = theCrit.or(impactDescCrit);
            theCrit = theCrit.or(templateCrit);
            theCrit = theCrit.or(workflowCrit);
            theCrit = theCrit.or(orgCrit);
            theCrit = theCrit.or(changeStageCrit);
            theCrit = theCrit.or(changeStatusCrit);
            theCrit = theCrit.or(riskCrit);
            theCrit = theCrit.or(managerCrit);
            theCrit = theCrit.or(queueCrit);
        }

        if (idCrit != null) {
            theCrit = theCrit.or(idCrit);
        }
        if (module.equals("Change")) {
            theCrit = theCrit.and(new Criteria(Column.getColumn(mainTable, "DELETEDTIME"), null, 0));
        }
        return theCrit;
    }

    /**
     * Copies the text one char at a time, unchanged except for code 160, so "a" + (char) 160 + "b"
     * becomes a&nbsp;b. A null desc throws NullPointerException.
     */
    public String getModifiedDescription(String desc) throws Exception {
        int length = desc.length();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < length; i++) {
            char ch = desc.charAt(i);
            int num = ch;
            // non-breaking space becomes its HTML entity
            if (num == 160) {
                buffer.append("&nbsp;");
            } else {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    /*
     * Returns the site restriction criteria for the given user on the given table alias.
     */
    public Criteria getSiteRestrictionCritWithOper(Long userID, String tableAlias, String oper) throws Exception {
        // Defaults fromAPI to false, so the extra role checks on userID are skipped and only the
        // roles read for the user count.
        return getSiteRestrictionCritWithOper(userID, tableAlias, oper, false);
    }

    /**
     * Returns null for no restriction when the user has no login, is SDAdmin, has neither sites
     * enabled nor a queue role, or lacks Restrict site access, unless an MSP license and
     * SDAccountManager apply. Otherwise it builds a SITEID criterion from the user's sites for
     * oper IN or NOT_IN, which ViewRequestsNotInAnySite can extend. For Problem, wo or WorkOrder,
     * a queue role replaces it with an owner or queue criterion.
     */
    public Criteria getSiteRestrictionCritWithOper(Long userID, String tableAlias, String oper, boolean fromAPI) throws Exception {
        boolean isUserLoginEnabled = ServiceDeskUtil.getInstance().getLoginNameFor(userID) != null;
        List roles = null;
        boolean groupRes = false;
        if (isUserLoginEnabled) {
            roles = ServiceDeskUtil.getInstance().getRolesForUser(userID);
            // groupRes marks queue-scoped users, whose restriction comes from queues even when
            // sites are disabled.
            groupRes = (roles.contains("ViewQueueReq") || roles.contains("ViewScopedReq"));
        }
        if ((!isUserLoginEnabled) || (isUserLoginEnabled && (roles.contains("SDAdmin") || (!(ServiceDeskUtil.getInstance().isSiteEnabled() || groupRes)) || !roles.contains("Restrict site access")))) {
            if (!ServiceDeskUtil.getInstance().isMSPLicense() || !ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
                return (Criteria) null;
            }
        }
        Object nullElement = null;
        Criteria siteCriteria = null;
        Criteria noSiteCrit = new Criteria(Column.getColumn(tableAlias, "SITEID"), null, 0);
        // Site lists apply to users holding the associated-site or associated-account roles, which
        // are checked on userID when fromAPI is set, and to account managers under an MSP license.
        if ((roles != null && roles.contains("ViewAssociatedSiteData"))
                || (roles != null && roles.contains("ViewAssociatedAccountData"))
                || (fromAPI && (HdServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedSiteData", userID)||HdServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedAccountData", userID)))
                || (ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager"))) {
            Vector siteIdVec = new Vector();
            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                siteIdVec = MSPFactory.getAccountUtil().getUserSites(userID);
            } else {
                siteIdVec = ServiceDeskUtil.getInstance().getUserSiteMappingCache(userID);
            }

            // The first null entry is removed before the ids are unboxed into the array.
            siteIdVec.remove(nullElement);
            long[] siteIds = new long[siteIdVec.size()];
            for (int i = 0; i < siteIdVec.size(); i++) {
                siteIds[i] = ((Long) siteIdVec.elementAt(i)).longValue();
            }
            if (siteIdVec.size() != 0) {
                // IN builds a criterion over the site ids. NOT_IN uses the other comparator and
                // also ORs in the SITEID-null criterion. An empty site list builds nothing here.
                if ((oper != null) && ("IN").equals(oper)) {
                    siteCriteria = new Criteria(Column.getColumn(tableAlias, "SITEID"), siteIds, 8);
                } else if (("NOT_IN").equals(oper)) {
                    siteCriteria = new Criteria(Column.getColumn(tableAlias, "SITEID"), siteIds, 9);
                    siteCriteria = siteCriteria.or(new Criteria(Column.getColumn(tableAlias, "SITEID"), null, 0));
                }
            }
        }

        // ViewRequestsNotInAnySite ORs the no-site criterion into IN and ANDs a SITEID-null test
        // of the other comparator into NOT_IN. When no site criterion exists yet, that test alone
        // becomes the result.
        if ((roles != null && roles.contains("ViewRequestsNotInAnySite")) || (fromAPI && HdServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite", userID))) {
            if (siteCriteria != null) {
                if ((oper != null) && ("IN").equals(oper)) {
                    siteCriteria = siteCriteria.or(noSiteCrit);
                } else if (("NOT_IN").equals(oper)) {
                    siteCriteria = siteCriteria.and(new Criteria(Column.getColumn(tableAlias, "SITEID"), null, 1));
                }

            } else {
                if ((oper != null) && ("IN").equals(oper)) {
                    siteCriteria = noSiteCrit;
                } else if (("NOT_IN").equals(oper)) {
                    siteCriteria = new Criteria(Column.getColumn(tableAlias, "SITEID"), null, 1);
                }
            }

        }

        Criteria gCrit = null;// queue
        {
            // The user's queues are read for every table alias, although only the three aliases
            // below use them.
            Vector va = TechAutoAssignUtil.getInstance().getQueueForTech(userID);
            long[] gIds = new long[va.size()];
            for (int i = 0; i < va.size(); i++) {
                gIds[i] = ((Long) va.elementAt(i));
            }

            // Problem, wo and WorkOrder map to ProblemToQueue and Problem, wo_queue and wos, or
            // workorder_queue and workorderstates, so the caller's query must join those aliases.
            // ViewQueueReq gives an owner criterion on userID ORed with a criterion over the
            // user's queues. ViewScopedReq, checked second, keeps only the owner criterion and
            // wins when both roles are held. Either replaces the site criterion rather than
            // combining with it.
            if ("Problem".equals(tableAlias) || "wo".equals(tableAlias) || "WorkOrder".equals(tableAlias)) {
                String queutable = "ProblemToQueue";
                String queueColumn = "QUEUEID";
                String ownerColumn = "OWNERID";
                String ownerTable = "Problem";
                if ("wo".equals(tableAlias)) {
                    queutable = "wo_queue";
                    ownerTable = "wos";
                } else if ("WorkOrder".equals(tableAlias)) {
                    queutable = "workorder_queue";
                    ownerTable = "workorderstates";
                }
                if (roles != null && roles.contains("ViewQueueReq")) {
                    gCrit = new Criteria(Column.getColumn(ownerTable, ownerColumn), userID, 0);

                    // A user without queues gets the owner criterion alone.
                    if (gIds.length > 0) {
                        gCrit = gCrit.or(new Criteria(Column.getColumn(queutable, queueColumn), gIds, 8));
                    }
                    siteCriteria = gCrit;
                }

                if (roles != null && roles.contains("ViewScopedReq")) {
                    gCrit = new Criteria(Column.getColumn(ownerTable, ownerColumn), userID, 0);
                    siteCriteria = gCrit;

                }
            }
        }

        logger.log(Level.INFO, "siteCriteria >> " + siteCriteria);

        return siteCriteria;

    }

    /*
     * Returns the site restriction criteria for the logged-in user's roles, without the queue restriction.
     */
    public Criteria getOnlySiteRestrictionCritWithOper(Long userID, String tableAlias, String oper) throws Exception {
        // The role gate uses the logged-in credential while the site ids come from userID. A
        // restriction applies only when a credential exists, the user is not SDAdmin, sites are
        // enabled and Restrict site access is held; otherwise null is returned. The SITEID
        // criterion is built as in getSiteRestrictionCritWithOper, but without its MSP and API
        // rules.
        Credential cred = AuthUtil.getUserCredential();
        List roles = null;
        if (cred != null) {
            roles = cred.getRoles();
        }
        if (cred != null && (cred == null || ((!roles.contains("SDAdmin") && ServiceDeskUtil.getInstance().isSiteEnabled() && roles.contains("Restrict site access")))) ) {
            Object nullElement = null;
            Criteria siteCriteria = null;
            Criteria noSiteCrit = new Criteria(Column.getColumn(tableAlias, "SITEID"), null, 0);
            if (roles != null && roles.contains("ViewAssociatedSiteData")) {
                Vector siteIdVec = ServiceDeskUtil.getInstance().getUserSiteMappingCache(userID);
                siteIdVec.remove(nullElement);
                long[] siteIds = new long[siteIdVec.size()];
                for (int i = 0; i < siteIdVec.size(); i++) {
                    siteIds[i] = ((Long) siteIdVec.elementAt(i)).longValue();
                }
                if (siteIdVec.size() != 0) {
                    if ((oper != null) && ("IN").equals(oper)) {
                        siteCriteria = new Criteria(Column.getColumn(tableAlias, "SITEID"), siteIds, 8);
                    } else if (("NOT_IN").equals(oper)) {
                        siteCriteria = new Criteria(Column.getColumn(tableAlias, "SITEID"), siteIds, 9);
                        siteCriteria = siteCriteria.or(new Criteria(Column.getColumn(tableAlias, "SITEID"), null, 0));
                    }
                }
            }
            if (roles != null && roles.contains("ViewRequestsNotInAnySite")) {
                if (siteCriteria != null) {
                    if ((oper != null) && ("IN").equals(oper)) {
                        siteCriteria = siteCriteria.or(noSiteCrit);
                    } else if (("NOT_IN").equals(oper)) {
                        siteCriteria = siteCriteria.and(new Criteria(Column.getColumn(tableAlias, "SITEID"), null, 1));
                    }
                } else {
                    if ((oper != null) && ("IN").equals(oper)) {
                        siteCriteria = noSiteCrit;
                    } else if (("NOT_IN").equals(oper)) {
                        siteCriteria = new Criteria(Column.getColumn(tableAlias, "SITEID"), null, 1);
                    }
                }

            }

            logger.log(Level.INFO, "siteCriteria >> " + siteCriteria);

            return siteCriteria;
        } else {
            return (Criteria) null;
        }
    }

    /*
     * Returns the queue (group) restriction criteria for the logged-in user on the Problem table.
     */
    public Criteria getGroupRestrictionCriteria() throws Exception {
        return getGroupRestrictionCriteria("Problem");
    }

    /**
     * Applies the same role gate as getOnlySiteRestrictionCritWithOper, and even then returns null
     * unless ViewQueueReq or ViewScopedReq is held. ViewQueueReq gives an OWNERID criterion on the
     * user ORed with a ProblemToQueue criterion over the user's queues. ViewScopedReq, checked
     * second, keeps only the owner criterion. The queue column always comes from ProblemToQueue,
     * whatever tablealias is, so the caller's query must join it.
     */
    public Criteria getGroupRestrictionCriteria(String tablealias) throws Exception {
        logger.log(Level.INFO, " getgrouprest crite inside ()");
        Criteria gCrit = null;// queue
        Credential cred = AuthUtil.getUserCredential();
        List roles = null;
        if (cred != null) {
            roles = cred.getRoles();
        }
        if (cred != null && (cred == null || ((!roles.contains("SDAdmin") && ServiceDeskUtil.getInstance().isSiteEnabled() && roles.contains("Restrict site access")))) ) {
            Long userid = cred.getUserId();
            Vector va = TechAutoAssignUtil.getInstance().getQueueForTech(userid);

            long[] gIds = new long[va.size()];
            for (int i = 0; i < va.size(); i++) {

                gIds[i] = ((Long) va.elementAt(i));

            }

            logger.log(Level.INFO, "group ids " + gIds.toString());
            if (roles != null && roles.contains("ViewQueueReq")) {
                logger.log(Level.INFO, "view queue req " + gIds.toString());
                gCrit = new Criteria(Column.getColumn(tablealias, "OWNERID"), userid, 0);

                if (gIds.length > 0) {
                    gCrit = gCrit.or(new Criteria(Column.getColumn("ProblemToQueue", "QUEUEID"), gIds, 8));
                }

            }
            if (roles != null && roles.contains("ViewScopedReq")) {
                logger.log(Level.INFO, "view scoped req ");
                gCrit = new Criteria(Column.getColumn(tablealias, "OWNERID"), userid, 0);
            }

            return gCrit;
        } else {
            return (Criteria) null;
        }
    }

    /**
     * Site restriction with oper IN.
     */
    public Criteria getSiteRestrictionCriteria(Long userID, String tableAlias) throws Exception {
        return getSiteRestrictionCritWithOper(userID, tableAlias, "IN");
    }

    /**
     * Returns the record's SITEID as text rather than a site name. It returns null when sites are
     * disabled or when the record has no site.
     */
    public String getSiteDetails(String itemId, String tableAlias) throws Exception {
        if (!ServiceDeskUtil.getInstance().isSiteEnabled()) {
            return null;
        }
        ArrayList siteGroupList = getSiteAndGroupDetails(itemId, tableAlias);
        String siteName = (String) siteGroupList.get(0);
        return siteName;
    }

	// Site and group checks, notification mail composition,
	// CMDB count updates and helpers for problems and changes.

	public ArrayList getSiteAndGroupDetails(String itemId, String tableAlias)throws Exception
	{
		// Returns [site id, group id] as strings, each null when unset. tableAlias must be
		// ChangeDetails, read through CMSubmission, or Problem, read directly by PROBLEMID. Any
		// other value leaves dataObject null and the getRow call below fails.
		ArrayList siteGroupList = new ArrayList(2);
		String site = null;
		String group = null;
		 Criteria crit = null;
		 DataObject dataObject = null;
		 if(tableAlias != null && tableAlias.equals("ChangeDetails")){
		
		 dataObject = CMSubmission.getInstance().getChangeDetailsTable(Long.valueOf(itemId));
		 }
		 else if(tableAlias != null && tableAlias.equals("Problem"))
		 {
			 crit = new Criteria(Column.getColumn(tableAlias,"PROBLEMID"),itemId,0);
			 dataObject = DataAccessUtil.getInstance().get(tableAlias,crit);
		 }
		 Row row = dataObject.getRow(tableAlias);
		 Long siteID = (Long)row.get("SITEID");
		 if(siteID != null)
		 {
			 site = siteID.toString();
		 }
		 siteGroupList.add(site);
		 
		 // Only change has group
		 Long groupID = null;
		 if(tableAlias !=null && tableAlias.equals("ChangeDetails"))
		 {
			 groupID =  (Long)row.get("GROUPID");
		 }
		 if(groupID != null)
		 {
			 group = groupID.toString();
		 }
		 siteGroupList.add(group);
		 return siteGroupList;
	}
	/**
	 * Checks each id in order against the Problem table, whatever tableAlias says, and stops at
	 * the first id outside the user's scope. An empty array passes. Ids must be numeric text.
	 */
	public boolean checkSiteRestrictionForList(String tableAlias, String[] ids)throws Exception{
		for (int i =0;i<ids.length;i++){
			String probId = ids[i];
			logger.log(Level.INFO,"loop of probid is  "+probId);
			if(!checkSiteRestriction("Problem", new Long(probId))){
				return false;
			}
		}
		return true;
	}
	/**
	 * Checks the item for the logged-in user.
	 */
	public boolean checkSiteRestriction(String tableAlias, Long id)throws Exception
	{
		return checkSiteRestriction(tableAlias, id,null,null);
	}
	/**
	 * Checks the item for the given user.
	 */
	public boolean checkSiteRestriction(String tableAlias, Long id, Long userID)throws Exception
	{
		return checkSiteRestriction(tableAlias, id,userID,null);
	}
	
	/**
	 * Checks if the tech tries to access the problem, change or workorder which is out of the site scope
	 * @param tableAlias table of the item
	 * @param id id of the item
	 * @param userID user to check for; the logged in user when null
	 * @param dObj not used
	 * @return true if the item is in the user's scope
	 * @throws Exception
	 */
	public boolean checkSiteRestriction(String tableAlias, Long id,Long userID,DataObject dObj)throws Exception
	{
		// For ChangeDetails, Problem or WorkOrder, ANDs the id criterion with the user's
		// restriction and reports whether a row still matches. With no restriction, access depends
		// only on the user having a login name, and an unknown non-empty alias also ends there. A
		// null or empty alias returns false. The Problem and WorkOrder queries join the queue and
		// state tables under the aliases that getSiteRestrictionCritWithOper refers to, so its
		// criteria can be evaluated.
		if(userID == null) {
			Credential cred = AuthUtil.getUserCredential();
			userID = cred.getUserId();
		}
		Criteria siteCrit = null;
		Criteria crit = null;
		
		if(tableAlias != null && tableAlias != ""){
			
			if(tableAlias!=null && "ChangeDetails".equals(tableAlias)){
			 crit = new Criteria(Column.getColumn("ChangeDetails","CHANGEID"),id,0);
			siteCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2",null, true, userID);
		 	}else if(tableAlias != null && "Problem".equals(tableAlias)){
		 		crit = new Criteria(Column.getColumn("Problem","PROBLEMID"), id,0);
		 		siteCrit = getSiteRestrictionCriteria(userID, tableAlias);
		 	}else if(tableAlias != null && "WorkOrder".equals(tableAlias)){
		 		crit = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), id,0);
		 		siteCrit = getSiteRestrictionCriteria(userID, tableAlias);
		 	}
			// No restriction means any user with a login may see the item.
			if(siteCrit == null)
			{
				return (ServiceDeskUtil.getInstance().getLoginNameFor(userID)!=null);
			}
			crit = crit.and(siteCrit);
			DataObject newDO = null;
			Row siteRow = null;
		
			 // Problem rows are read with ProblemToQueue joined because a queue role's criterion
			 // refers to that table.
			 if(tableAlias != null && "Problem".equals(tableAlias)){
				 SelectQuery sq =new SelectQueryImpl(Table.getTable("Problem"));
					sq.addSelectColumn(Column.getColumn("Problem","*"));
					sq.addSelectColumn(Column.getColumn("ProblemToQueue","*"));
					Join j = new Join("Problem","ProblemToQueue",new String[]{"PROBLEMID"},new String[]{"PROBLEMID"},1);
					sq.addJoin(j);
					sq.setCriteria(crit);
					newDO =  dataAcc.get(sq);
			 }else if(tableAlias != null && "WorkOrder".equals(tableAlias)){
				 SelectQueryImpl sql = new SelectQueryImpl(new Table("WorkOrder"));
					sql.setCriteria(crit);
					sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
					sql.addJoin(new Join("WorkOrder", "WorkOrderStates",
							new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, "WorkOrder", "workorderstates",1));
					sql.addJoin(new Join("WorkOrder", "WorkOrder_Queue",
							new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, "WorkOrder", "workorder_queue",1));
					newDO = dataAcc.get(sql);
			 }else{
				 newDO =  dataAcc.get(tableAlias, crit);
			 }
			 siteRow = newDO.getRow(tableAlias);
			logger.log(Level.FINE,"NEW DO IS "+newDO);
			if(siteRow == null)
			{
				logger.log(Level.FINE,"SITERW IS null false");
				return false;	
			}
			if(siteRow ==null )
			{
				HashSet changeIds = ChangeManagementUtil.getInstance().getChangeIdsSetAssociatedWithUser(null);
				Boolean isIdPresent = changeIds.contains(id);
				logger.log(Level.WARNING,"UNAUTHORISED ACCESS.  Technician tried to view problem/change "+id+", but the same is not in the scope of his/her roles.");
				return isIdPresent;
			}
			return true;
		 }
		return false;
	}
	

	/**
	 * Returns true when the logged-in user has no queue restriction or the problem meets it. The
	 * query joins ProblemToQueue because the restriction refers to that table.
	 */
	public boolean checkGroupRestriction(Long problemid) throws Exception{

		boolean isVisible = false;
		Criteria crit = new Criteria(Column.getColumn("Problem","PROBLEMID"),problemid,0);
		Criteria groupCrit = getGroupRestrictionCriteria();
		if (groupCrit == null ){
			isVisible = true;
		}else{
			crit = crit.and(groupCrit);
			SelectQuery sq =new SelectQueryImpl(Table.getTable("Problem"));
			sq.addSelectColumn(Column.getColumn("Problem","*"));
			sq.addSelectColumn(Column.getColumn("ProblemToQueue","*"));
			Join j = new Join("Problem","ProblemToQueue",new String[]{"PROBLEMID"},new String[]{"PROBLEMID"},1);
			sq.addJoin(j);
			sq.setCriteria(crit);
			DataObject doo =  DataAccessUtil.getInstance().get(sq);
			if(doo.isEmpty()){
				isVisible = false;
			}
			else {
				logger.log(Level.INFO,"DOO IS "+doo.toString());
				isVisible = true ;	
			}
		}
		return isVisible;
	}

	/**
	 * Copies every request parameter into a map. Multi-valued keys such as SERVICEID, ASSETID and
	 * the attachment fields keep all values as a String[], and other keys keep only the first
	 * value. SERVICEID=1&SERVICEID=2 becomes {"1", "2"}, the String[] form that
	 * inlineUpdateOnBasicFields reads for service and asset edits.
	 */
	HashMap populateToHashMap(HttpServletRequest request)
	{
		HashMap keyVals = new HashMap();
		for (Enumeration en = request.getParameterNames(); en.hasMoreElements() ;){
			String key = (String) en.nextElement();
			if(key.equals("SERVICEID") || key.equals("ASSETID") || key.equals("attach") || key.equals("attSize") || key.equals("att_desc") || key.equals("toBeDeleted"))
			{
				keyVals.put(key, request.getParameterValues(key));
			}
			else
			{
				keyVals.put(key, request.getParameter(key));
			}
		}
		return keyVals;
	}
	
	/**
	 * Returns the configuration item ids linked to a change, joined by semicolons, for example
	 * 4;9, or null when none are linked.
	 */
	public String getChangeAssets(Long changeId) throws Exception{
		String wsId = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		Join join1 = new Join("ChangeDetails","ChangeToCI",new String[]{"CHANGEID"},new String[]{"CHANGEID"},1); 
		sql.addJoin(join1);
		sql.addSelectColumn(Column.getColumn("ChangeToCI", "*"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
		Criteria crit = new Criteria(Column.getColumn("ChangeDetails","CHANGEID"),changeId,0);
		sql.setCriteria(crit);
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		if(dataObject.containsTable("ChangeToCI")){
			Iterator iter = dataObject.getRows("ChangeToCI");
			while(iter.hasNext()){
				Row assetRow = (Row) iter.next();
				Long assetId = (Long)assetRow.get("CIID");
				
				if(wsId !=null && wsId!= ""){
					wsId = wsId+";" + assetId;
				}else{
					wsId = assetId.toString();
				}
			}
			if(wsId != null && wsId.endsWith(";")){
				wsId = wsId.substring(0, wsId.length()-1);
			}
		}
		return wsId;
	}

	/**
	 * Compares two id lists. Nochange holds old ids still in newList and Removed holds old ids no
	 * longer in it. Added is newList itself, after the unchanged ids were removed from it. For old
	 * [1, 2] and new [2, 3] the result is Nochange [2], Removed [1], Added [3]. newList is
	 * therefore modified, and both lists must hold Long values.
	 */
	public HashMap getDifferenceMap(List oldList, List newList) {
		List retList = new ArrayList();
		List removedList = new ArrayList();
		List nochangeList = new ArrayList();
		HashMap diffMap = new HashMap();
		for (int i = 0; i < oldList.size(); i++) {
			if (newList.contains(oldList.get(i))) {
				nochangeList.add((Long) oldList.get(i));
				// remove with a Long argument removes a matching element, not an index, and only
				// its first occurrence.
				newList.remove((Long) oldList.get(i));
			} else {
				removedList.add((Long) oldList.get(i));
			}
		}
		diffMap.put("Nochange", nochangeList);
		diffMap.put("Removed", removedList);
		diffMap.put("Added", newList);
		return diffMap;
	}

	/**
	 * Updates the CMDB counts of the services and assets linked to a problem or change
	 * @param module
	 * @param operation
	 * @param dataObject
	 * @throws Exception
	 */
	public void updateCMDB(String module,String operation,DataObject dataObject)throws Exception{
		// When CMDB is enabled, adjusts counters for the services and assets linked to a problem
		// or change; module must be lower-case problem or change. Problem creation increments and
		// deletion decrements only while the status is pending, and closing always decrements.
		// Emergency changes use the EmergencyChange counter. Change creation and deletion do
		// nothing when the status is the Close stage's Completed or Canceled, and closing always
		// decrements.
		if(HdServiceDeskUtil.getInstance().isCMDBEnabled()){
			List<Long> services = new ArrayList<Long>();
			List<Long> assets = new ArrayList<Long>();
			if(module.equals("problem")){
				Long statusID = (Long)dataObject.getFirstValue("Problem","STATUSID");
				if (dataObject.containsTable("ProblemToService")) {
					Iterator itr = dataObject.getRows("ProblemToService");
					while (itr.hasNext()) {
						Row servRow = (Row) itr.next();
						services.add((Long)servRow.get("SERVICEID"));
					}
				}
				if(dataObject.containsTable("ProblemToAsset"))
					{
						Iterator itr = dataObject.getRows("ProblemToAsset");
						while(itr.hasNext())
						{
							Row assRow = (Row)itr.next();
							assets.add((Long)assRow.get("ASSETID"));
						}
					}
				if(operation.equals("CreateProblem")){
					if((!services.isEmpty() || !assets.isEmpty()) && HdServiceDeskUtil.getInstance().getIsPending(statusID)){
						if(!services.isEmpty()){
							for(Long service : services){
								HdCMDBUtil.getInstance().incrementCount(service, "Problem", "service");
							}
						}
						if(!assets.isEmpty()){
							for(Long asset : assets){
								HdCMDBUtil.getInstance().incrementCount(asset, "Problem", "asset");
							}
						}
					}
				}
				else if(operation.equals("CloseProblem")){
					if(!services.isEmpty() || !assets.isEmpty()){
						if(!services.isEmpty()){
							for(Long service : services){
								HdCMDBUtil.getInstance().decrementCount(service, "Problem", "service"); 
							}
						}
						if(!assets.isEmpty()){
							for(Long asset : assets){
								HdCMDBUtil.getInstance().decrementCount(asset, "Problem", "asset"); 
							}
						}
					}
				}
				else if(operation.equals("DeleteProblem")){
					if((!services.isEmpty() || !assets.isEmpty()) && HdServiceDeskUtil.getInstance().getIsPending(statusID)){
						if(!services.isEmpty()){
							for(Long service : services){
								HdCMDBUtil.getInstance().decrementCount(service, "Problem", "service"); 
							}
						}
						if(!assets.isEmpty()){
							for(Long asset : assets){
								HdCMDBUtil.getInstance().decrementCount(asset, "Problem", "asset"); 
							}
						}
					}
				}
			}
			if(module.equals("change")){
				Long statusId = (Long)dataObject.getFirstValue("ChangeDetails","WFSTATUSID");
				// The Completed and Canceled status ids are looked up within the Close stage on
				// each call.
				Long compStId = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Completed");
				Long cnclStId = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Canceled");
				// ISEMERGENCY is unboxed below, so the change row must carry a value for it.
				Boolean isEmergencyChange=(Boolean)dataObject.getFirstValue("ChangeDetails","ISEMERGENCY");
				String moduleForCMDB="Change";
				if(isEmergencyChange){
					moduleForCMDB="EmergencyChange";
				}
				if (dataObject.containsTable("ChangeToService")) {
					Iterator itr = dataObject.getRows("ChangeToService");
					while (itr.hasNext()) {
						Row servRow = (Row) itr.next();
						services.add((Long)servRow.get("SERVICEID"));
					}
				}
				if(dataObject.containsTable("ChangeToCI"))
				{
					Iterator itr = dataObject.getRows("ChangeToCI");
					while(itr.hasNext())
					{
						Row assRow = (Row)itr.next();
						Long ciID = (Long)assRow.get("CIID");
						CMDBUtil.getInstance().getCITypeId(ciID);
						assets.add(ciID);
					}
				}
				if(operation.equals("CreateChange")){
					if(statusId.equals(compStId) || statusId.equals(cnclStId)){
						return;
					}
					if(!services.isEmpty()){
						for(Long service : services){
							HdCMDBUtil.getInstance().incrementCount(service, moduleForCMDB, "service");
						}
					}
					if(!assets.isEmpty()){
						for(Long asset : assets){
							HdCMDBUtil.getInstance().incrementCount(asset, moduleForCMDB, "asset");
						}
					}
				}
				else if(operation.equals("CloseChange")){
					if(!services.isEmpty() || !assets.isEmpty()){
						if(!services.isEmpty()){
							for(Long service : services){
								HdCMDBUtil.getInstance().decrementCount(service,  moduleForCMDB, "service"); 
							}
						}
						if(!assets.isEmpty()){
							for(Long asset : assets){
								HdCMDBUtil.getInstance().decrementCount(asset,  moduleForCMDB, "asset"); 
							}
						}
					}
				}
				else if(operation.equals("DeleteChange")){
					if(statusId.equals(compStId) || statusId.equals(cnclStId)){
						return;
					}
					else{
						if(!services.isEmpty()){
							for(Long service : services){
								HdCMDBUtil.getInstance().decrementCount(service,  moduleForCMDB, "service"); 
							}
						}
						if(!assets.isEmpty()){
							for(Long asset : assets){
								HdCMDBUtil.getInstance().decrementCount(asset,  moduleForCMDB, "asset"); 
							}
						}
					}
				}
			}
		}
	}

	/**
	 * This method is responsible to check record available on table based on the requested id
	 * @param tableAlias
	 * @param id
	 * @return true if the record exists
	 * @throws Exception
	 */
	public boolean isDetailAvailable(String tableAlias, Long id)throws Exception
	{
		// Returns whether a ChangeDetails row with CHANGEID or a Problem row with PROBLEMID equal
		// to id exists, and logs a warning when none does. A null or empty tableAlias returns
		// false.
		Criteria crit = null;
		if(tableAlias != null && tableAlias != ""){
			
			if(tableAlias!=null && "ChangeDetails".equals(tableAlias)){
			 crit = new Criteria(Column.getColumn("ChangeDetails","CHANGEID"),id,0);
			
		 	}else if(tableAlias != null && "Problem".equals(tableAlias)){
		 		crit = new Criteria(Column.getColumn("Problem","PROBLEMID"), id,0);
		 	}
		
			DataObject newDO =  DataAccessUtil.getInstance().get(tableAlias, crit);
			Row row = newDO.getRow(tableAlias);
			if(row == null )
			{
				logger.log(Level.WARNING,"UNAUTHORISED ACCESS."+id+" for "+tableAlias+" not available in database");
				return false;
			}
			return true;
		 }
		return false;
	}
	/**
	 * Uses the subject and content configured for notType.
	 */
	public HashMap<String,String> composeNotificationMail(String module,String notType,Long itemIdNotif,Long userID)throws Exception
	{
		return composeNotificationMail(module, notType, itemIdNotif,userID, null, null);
	}
	/**
	 * Composes the subject and content of the notification mail
	 * @param module
	 * @param notType
	 * @param itemIdNotif
	 * @param userID
	 * @param subject configured subject is used when both subject and content are null
	 * @param content
	 * @return map with SUBJECT and DESCRIPTION
	 */
	public HashMap<String,String> composeNotificationMail(String module,String notType,Long itemIdNotif,Long userID,String subject,String content)throws Exception
	{
		// Loads the record through NotificationFactory's query for module and item. It fills
		// subject and content with record values and links, puts userID's name in place of
		// $Submitter, and cleans the HTML. Both texts are filled using the change replace list,
		// whatever the module. The map holds the subject under SUBJECT and the content under
		// DESCRIPTION.
		SelectQuery sqlWO = NotificationFactory.getInstance().getSelectQuery(module, itemIdNotif);
		DataObject dObject = DataAccessUtil.getInstance().get(sqlWO);
		
		if(subject==null && content==null){
		subject = NotificationStringParser.getInstance().getSubjectConfiguration(notType);
		content = NotificationStringParser.getInstance().getContentConfiguration(notType);
		}
		
		//Replace variables in subject
		subject = NotificationUtil.getInstance().getReplacedString(subject,dObject,NotificationUtil.getInstance().getReplaceListForChange());		
		//link for subject
		subject = NotificationUtil.getInstance().replaceLink(subject, new Long(itemIdNotif), module);
		
		//Replace variables in content
		content = ChangeManagementUtil.getInstance().getReplacedString(content,dObject,NotificationUtil.getInstance().getReplaceListForChange(),null);
		//link for content
		content = NotificationUtil.getInstance().replaceLink(content, new Long(itemIdNotif), module);
		
		//Replace $Submitter
		String userName = HdServiceDeskUtil.getInstance().getUserName(userID);
		// The word-boundary anchor leaves $SubmitterName untouched, and quoteReplacement keeps any
		// $ or backslash in a user name literal. "By $Submitter." becomes "By ", then the name,
		// then the period.
		content = content.replaceAll("\\$Submitter\\b",Matcher.quoteReplacement(userName));
		
		// Cleaning runs after every replacement, so values put into the content are cleaned as
		// well.
		content = StringUtil.getInstance().getCleanHTML(content);
		
		HashMap <String,String>mailContent = new HashMap<String,String>();
		mailContent.put("SUBJECT",subject);
		mailContent.put("DESCRIPTION",content);
		
		return mailContent;
	}

	/**
	 * Updates a single field of a problem / change / request and records its history.
	 **/
	public void inlineUpdateOnBasicFields(Long itemId, String module, String field, HashMap<String,Object> fieldValue)throws Exception
	{
		// Saves one field edited in place, plus an edit history row, then runs follow-up work.
		// fieldValue holds OTHERFIELDVALUE and OTHERFIELDTYPE for plain fields, a String[] under
		// SERVICEID or ASSETID, and named keys for site, technician, group, queue and category.
		// Category, subcategory and item save together, as do site, technician and group or queue;
		// services, assets and change type have their own paths. Changes then get triggers and SLA
		// recalculation, and problems get an updated time and a workflow run.
		try
		{
			logger.log(Level.INFO,"UpdateField.jsp >>> ITEMID = "+itemId+ "  MODULE = "+module+ "  FIELD = "+field);
			
			String tableName = "WorkOrder";
			String mainColumn = "WORKORDERID";
			String resTable =null;
			String groupTable = null;
			String techColumn=null;
			Problem oldProblemBean = null;
			DataObject dataObject = null;
			DataObject oldDO = null;
			DataObject oldDOProblem = null;
			DataObject oldDOFullProblem = null;
			AccessTheChange cmAcc = AccessTheChange.getInstance();
			DataObject newChgDOForTrig =null;
			ProblemManagementUtil pmUtil = ProblemManagementUtil.getInstance();
			Object prevFieldValue = null;
			Object newFieldValue = null;
			boolean hasSSTChanged = false;
			boolean hasSETChanged = false;
			boolean hasSiteChanged = false;
			boolean hasSLAFieldsChanged = false;
			boolean hasServicesChanged = false;
	        Long currentSLA = null;
			
			// For changes the full DataObject is cloned before any edit, so triggers can compare
			// old and new. The previous value of SLA-relevant fields is also captured, and
			// category, subcategory and item all capture CATEGORYID.
			if("Change".equals(module))
			{
				tableName = "ChangeDetails";
				mainColumn = "CHANGEID";
				techColumn="TECHNICIANID";
				if(field.indexOf("UDF")>=0){
					tableName = "Change_Fields";
				}
				dataObject = cmAcc.getChangeDO(itemId.toString());
				oldDO = (DataObject) dataObject.clone();
				Row changeRow = dataObject.getRow("ChangeDetails");
				if(field.equals("CATEGORYID") || field.equals("SUBCATEGORYID") || field.equals("ITEMID")) {
					prevFieldValue = changeRow.get("CATEGORYID");
				} else if(field.equals("IMPACTID")||field.equals("CHANGETYPEID")||field.equals("RISKID")) {
					prevFieldValue = changeRow.get(field);
				}

                currentSLA = (Long) dataObject.getRow("ChangeDetails").get("SLAID");
			}
			else if("Problem".equals(module))
			{
				tableName = "Problem";
				resTable = "ProblemResolution";
				mainColumn = "PROBLEMID";
				groupTable = "ProblemToQueue";
				techColumn="OWNERID";
				if(field.indexOf("UDF")>=0){
					tableName = "Problem_Fields";
				}
				
				// For problems the full DataObject and the API bean are captured before the edit,
				// for the updated-time record and the workflow at the end.
				dataObject = pmUtil.getProblemDO(itemId.toString());
				oldDOFullProblem = (DataObject) dataObject.clone();
				oldProblemBean = (Problem) SDPAPIUtil.getEntityBeanObject("problem",itemId);

				
			}
			else if("Request".equals(module))
			{
				// Requests only switch the table, to the helpdesk's dynamic WorkOrder_Fields table
				// for UDFs, and load no full DataObject.
				tableName = "WorkOrder";
				if(field.indexOf("UDF")>=0){
					tableName = MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields");
				}
			}
			// reqDO holds the edited table's row, with ProblemResolution and ProblemToQueue joined
			// for problems. Most branches edit and save reqDO, while service, asset and change
			// type edits work on dataObject.
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
			sql.addSelectColumn(Column.getColumn(tableName, "*"));
			if( resTable!=null ){
				sql.addSelectColumn(Column.getColumn(resTable, "*"));
				sql.addJoin(new Join(tableName, resTable, new String[]{mainColumn},new String[]{mainColumn}, 1 ));
			}
			if(groupTable != null){
				sql.addSelectColumn(Column.getColumn(groupTable, "*"));
				sql.addJoin(new Join(tableName, groupTable, new String[]{mainColumn},new String[]{mainColumn}, 1 ));
			}
			Criteria columnCrit = new Criteria(Column.getColumn(tableName,mainColumn),itemId,0);
			sql.setCriteria(columnCrit);
			DataObject reqDO = DataAccessUtil.getInstance().get(sql);
			// The clone keeps reqDO as loaded, for the updated-time comparison and the previous
			// closed time.
			oldDOProblem = (DataObject) reqDO.clone();
			// One history row serves every branch: each branch adds it to the DataObject it saves
			// and keys its diff rows on its HISTORYID.
			Row histRow = getInstance().createHistoryRow(itemId,HdServiceDeskUtil.getInstance().getUserId(),"edit",module);
		    if(!(field.equals("CATEGORYID") || field.equals("SUBCATEGORYID") || field.equals("ITEMID")))
		    {
		    	if(!(field.equals("SITEID") || field.equals(techColumn)||field.equals("GROUPID") || field.equals("QUEUEID")))
		    	{
		    		if(field.equals("SERVICEID"))
		    		{
		    			String[] values = (String[])fieldValue.get("SERVICEID");
		    			if("Change".equals(module))
		    			{
		    				// A change service edit runs in a user transaction, begun only when
		    				// none is active so an existing one is used instead. It is committed
		    				// only when begun here, and a DataAccessException rolls it back and is
		    				// rethrown. With CMDB enabled, counters follow the old and new service
		    				// lists filled by updateServiceDetails, with the status passed as both
		    				// old and new.
		    				boolean isTransactionStarted = false;
		    				try{
		    					if(rUtil.getUserTransaction().getStatus() != Status.STATUS_ACTIVE)
		    					{
		    						rUtil.getUserTransaction().begin();
		    	    				isTransactionStarted = true;
		    					}
		    					List<Long> currentSerList = new ArrayList<Long>();
		    					List<Long> newSerList = new ArrayList<Long>();
		    					hasServicesChanged = CMSubmission.getInstance().updateServiceDetails(dataObject,values,itemId,currentSerList,newSerList);
		    					newChgDOForTrig  = ResourcesUtil.getInstance().update(dataObject);
		    					if(HdServiceDeskUtil.getInstance().isCMDBEnabled()) {
		    						Row changeRow = newChgDOForTrig.getRow("ChangeDetails");
		    						Boolean isEmergencyChange = (Boolean) changeRow.get("ISEMERGENCY");
		    						Long currentStatus = (Long)dataObject.getFirstValue("ChangeDetails","WFSTATUSID");
		    						HashMap serviceDiffMap = pcUtil.getDifferenceMap(currentSerList, newSerList);
		    						cmAcc.updateCMDB(currentStatus, currentStatus, serviceDiffMap, null, isEmergencyChange);
		    					}
		    					if(isTransactionStarted){
		    						rUtil.getUserTransaction().commit();
		    					}
		    				}
		    				catch(DataAccessException e){
		    					if(isTransactionStarted){
		    						rUtil.getUserTransaction().rollback();
		    					}
		    					e.printStackTrace();
		    					logger.log(Level.SEVERE, "Exception while adding Change "+e.getMessage());
		    					throw e;
		    				}
		    			}
		    			if("Problem".equals(module))
		    			{
		    				// Problem service edits compute CMDB differences before the edit.
		    				// Services come from the submitted ids and assets stay unchanged, with
		    				// the same pending state on both sides, so counters move only for
		    				// added and removed services.
		    				Boolean isStatPending = false;
		    				HashMap serviceDiffMap = new HashMap();
		    				HashMap assetDiffMap = new HashMap(); 
		    				boolean cmdbEnabled=HdServiceDeskUtil.getInstance().isCMDBEnabled();
		    				if(cmdbEnabled) {
		    					Long statID = (Long)dataObject.getFirstValue("Problem","STATUSID");
		    					isStatPending = HdServiceDeskUtil.getInstance().getIsPending(statID);
		    					List<Long> servicesBeforeEdit = ProblemManagementUtil.getInstance().getFieldValuesAsList("services", dataObject);
		    					List<Long> assetsBeforeEdit = ProblemManagementUtil.getInstance().getFieldValuesAsList("assets", dataObject);
		    					List<Long> servicesAfterEdit = new ArrayList<Long>();
		    					List<Long> assetsAfterEdit = new ArrayList<Long>(assetsBeforeEdit);
		    					if(values != null) {
		    						for(int i=0;i<values.length;i++) {
		    							servicesAfterEdit.add(new Long(values[i]));
		    						}
		    					}
		    					serviceDiffMap = getInstance().getDifferenceMap(servicesBeforeEdit,servicesAfterEdit);
		    					assetDiffMap = getInstance().getDifferenceMap(assetsBeforeEdit,assetsAfterEdit);
		    				}
		    				ProblemManagementUtil.getInstance().updateServiceDetails(dataObject,values,itemId,null);
		    				ResourcesUtil.getInstance().update(dataObject);
		    				if(cmdbEnabled) {
		    					ProblemManagementUtil.getInstance().changesInCounter(isStatPending, isStatPending, serviceDiffMap, assetDiffMap);
		    				}
		    			}
		    		}
		    		else if(field.equals("ASSETID"))
		    		{
		    			// Asset edits mirror the service path. Assets come from the submitted ids,
		    			// services stay unchanged, and changes again run inside a transaction
		    			// begun only when none is active.
		    			String[] values = (String[])fieldValue.get("ASSETID");
		    			if("Change".equals(module))
		    			{
		    				boolean isTransactionStarted = false;
		    				try{
		    					if(rUtil.getUserTransaction().getStatus() != Status.STATUS_ACTIVE)
		    					{
		    						rUtil.getUserTransaction().begin();
		    	    				isTransactionStarted = true;
		    					}
		    					List<Long> currentAssetList = new ArrayList<Long>();
		    					List<Long> newAssetList = new ArrayList<Long>();
		    					cmAcc.updateAssetDetails(dataObject,values,itemId,currentAssetList,newAssetList);
		    					ResourcesUtil.getInstance().update(dataObject);	    
		    					if(HdServiceDeskUtil.getInstance().isCMDBEnabled()) {
		    						Row changeRow = dataObject.getRow("ChangeDetails");
		    						Boolean isEmergencyChange = (Boolean) changeRow.get("ISEMERGENCY");
		    						Long currentStatus = (Long)dataObject.getFirstValue("ChangeDetails","WFSTATUSID");
		    						HashMap assetDiffMap = pcUtil.getDifferenceMap(currentAssetList, newAssetList);
		    						cmAcc.updateCMDB(currentStatus, currentStatus, null, assetDiffMap, isEmergencyChange);
		    					}
		    					if(isTransactionStarted){
		    						rUtil.getUserTransaction().commit();
		    					}
		    				}
		    				catch(DataAccessException e){
		    					if(isTransactionStarted){
		    						rUtil.getUserTransaction().rollback();
		    					}
		    					e.printStackTrace();
		    					logger.log(Level.SEVERE, "Exception while adding Change "+e.getMessage());
		    					throw e;
		    				}
		    			}
		    			if("Problem".equals(module))
		    			{
		    				Boolean isStatPending = false;
		    				HashMap serviceDiffMap = new HashMap();
		    				HashMap assetDiffMap = new HashMap();
		    				boolean cmdb = HdServiceDeskUtil.getInstance().isCMDBEnabled();
		    				if(cmdb) {
		    					Long statID = (Long)dataObject.getFirstValue("Problem","STATUSID");
		    					isStatPending = HdServiceDeskUtil.getInstance().getIsPending(statID);
		    					List<Long> servicesBeforeEdit = ProblemManagementUtil.getInstance().getFieldValuesAsList("services", dataObject);
		    					List<Long> assetsBeforeEdit = ProblemManagementUtil.getInstance().getFieldValuesAsList("assets", dataObject);
		    					List<Long> assetsAfterEdit = new ArrayList<Long>();
		    					List<Long> servicesAfterEdit = new ArrayList<Long>(servicesBeforeEdit);
		    					if(values != null) {
		    						for(int i=0;i<values.length;i++) {
		    							assetsAfterEdit.add(new Long(values[i]));
		    						}			    						
		    					}
		    					serviceDiffMap = getInstance().getDifferenceMap(servicesBeforeEdit,servicesAfterEdit);
		    					assetDiffMap = getInstance().getDifferenceMap(assetsBeforeEdit,assetsAfterEdit);	    							    			
		    				}
		    				ProblemManagementUtil.getInstance().updateAssetDetails(dataObject,values,itemId,null);
		    				ResourcesUtil.getInstance().update(dataObject);
		    				if(cmdb) {
		    					ProblemManagementUtil.getInstance().changesInCounter(isStatPending, isStatPending, serviceDiffMap, assetDiffMap);
		    				}
		    			}

		    		}
		    		else if(field.equals("CHANGETYPEID"))
		    		{
		    			// A change type of -1 or 0 clears the field and records a diff to empty,
		    			// and -1 is passed on as 0 to the pre-approval check. That check's result
		    			// goes to updateApprovalDetails before the change is saved.
		    			String val = (String)fieldValue.get("CHANGETYPEID");
		    			Object prevValue = dataObject.getFirstValue(tableName,field);
		    			dataObject.addRow(histRow);
		    			if(!val.equals("-1") && !val.equals("0"))
		    			{
		    				dataObject.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),field,prevValue==null?"":prevValue.toString(),val,module));
		    				dataObject.set(tableName,"CHANGETYPEID", new Long(val));
		    			}
		    			else{
		    				dataObject.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),field,prevValue==null?"":prevValue.toString(),"",module));
		    				if(val.equals("-1")){
			    				val = "0";
			    			}
		    				dataObject.set(tableName,"CHANGETYPEID",null);
		    			}
		    			boolean isPreApprovalReset = cmAcc.isPreApprovalReset(prevValue==null?null:prevValue.toString(), val);
		    			HdServiceDeskUtil.getInstance().getUserId();

		    			Row changeRow = dataObject.getRow("ChangeDetails");
		    			
		    			ChangeManagementUtil acc= ChangeManagementUtil.getInstance();
		    			acc.updateApprovalDetails(dataObject, changeRow, isPreApprovalReset);
		    			
		    			newChgDOForTrig = ResourcesUtil.getInstance().update(dataObject);
		    		}
		    		else
		    		{
		    			// Problem impact is stored on ProblemResolution, so the edit is redirected
		    			// to that table.
		    			if(field.equals("IMPACTID") && module.equals("Problem"))
		    			{
		    				tableName = "ProblemResolution";
		    			}
		    			Object prevValue;
		    	    	// A problem with no UDF row yet gets a new Problem_Fields row, so the set
		    	    	// below has a row to write and the previous value is empty.
		    	    	if(!reqDO.containsTable(tableName) && tableName.equals("Problem_Fields"))
		    	    	{
		    	    		Row probfieldRow = new Row("Problem_Fields");
		    	    		probfieldRow.set("PROBLEMID", itemId);
		    	    		reqDO.addRow(probfieldRow);
		    	    		prevValue = null;
		    	    	}
		    	    	else
		    	    	{
		    	    		prevValue = reqDO.getFirstValue(tableName,field);
		    	    	}
		    			if(prevValue == null) prevValue = "";
		    			Object value = null;
		    			String val = (String)fieldValue.get("OTHERFIELDVALUE");
		    			String type = (String)fieldValue.get("OTHERFIELDTYPE");
		    			value = val;
		    			// Type Long parses the text, with blank meaning null. String copies it.
		    			// Date converts the display text with DateTime.dateInLong, and empty, 0 or
		    			// -1 mean null. Without a type the raw text is stored.
		    			if(type !=null){
		    			
			    			if(type.equals("Long") )
			    			{
			    				if(!val.trim().equals(""))
			    				{
			    					value = new Long(val);
			    				}
			    				else
			    				{
			    					value = null;
			    				}
			    			}
			    			else if(type.equals("String"))
			    			{
			    				value = new String(val);			    				
			    			}
			    			else if(type.equals("Date"))
			    			{
			    				if(val == null || val.equals("") || val.equals("0") || val.equals("-1"))
			    					value = null;
			    				else{
			    					long crTime = DateTime.dateInLong(val);
			    					value = new Long(crTime);
			    				}
			    			}
		    			}
		    			// Outside dates and UDF_LONG columns, -1 and 0 are no-selection markers
		    			// and store null, while a UDF_LONG column keeps a real 0.
		    			if((type == null || !type.equals("Date")) && field.indexOf("UDF_LONG")==-1 && value != null && (value.toString().equals("-1") || value.toString().equals("0")))
		    			{
		    				value = null;
		    			}
		    			// Requester fields of problems and changes resolve REQUESTERID or
		    			// REQUESTERNAME to a user id through checkForUser, within SITEID when a
		    			// site id is given. When id and name are both empty, the value computed
		    			// above is kept.
		    			if((field.equals("INITIATORID") || field.equals("ORIGINATORID")) && ("Change".equals(module) || "Problem".equals(module)))
		    			{
		    				String reqId = (String)fieldValue.get("REQUESTERID");
		    				String reqName = (String)fieldValue.get("REQUESTERNAME");
		    				String siteIdStr = (String)fieldValue.get("SITEID");
		    				boolean userEmpty = false;
		    				if((reqId == null && reqName.equals("")) || (reqId != null && reqId.equals("") && reqName.equals("")) )
		    				{
		    						userEmpty=true;
		    				}
		    				if(!userEmpty)
		    				{
		    					Long rId = null;
		    					if(reqId != null && !reqId.equals(""))
		    					{
		    						rId = new Long(reqId);
		    					}
		    					if(siteIdStr!=null && !siteIdStr.equals("null")){
		    						try {
		    							value =	WorkOrderUtil.getInstance().checkForUser(rId,reqName,new Long(siteIdStr));
		    						}
		    						catch(NumberFormatException nfe) {
		    							logger.log(Level.SEVERE,nfe.getMessage()+" at checkforuser() uid::"+reqId+" uname::"+reqName+" siteid:"+siteIdStr);
		    							value = null;
		    						}
		    					}
		    					else{
		    						value =	WorkOrderUtil.getInstance().checkForUser(rId,reqName);
		    					}
		    					value = new Long(value.toString());
		    				}
		    			}
		    			// With CMDB enabled, status or stage edits adjust counters by comparing
		    			// the pending state of the stored and new status, using unchanged services
		    			// and assets. The old status is read before the set below, so it is the
		    			// stored one. For problems, a pending or Resolved new status resets
		    			// CLOSEDTIME to 0 and logs any previous time. Another status except Closed
		    			// stamps the current time when CLOSEDTIME is unchanged.
		    			if (HdServiceDeskUtil.getInstance().isCMDBEnabled()
								&& (field.equals("STATUSID") || field.equals("STAGEID"))) {
							List<Long> servicesNochange = new ArrayList<Long>();
							List<Long> assetsNochange = new ArrayList<Long>();
							Boolean isOldStatusPending = false;
							Boolean isNewStatusPending = false;
							Long oldStatusId = new Long(reqDO.getFirstValue(
									tableName, field).toString());
							Long newClosedTime = new Long(reqDO
									.getFirstValue("Problem", "CLOSEDTIME")
									.toString());
							Long oldClosedTime = new Long(oldDOProblem
									.getFirstValue("Problem", "CLOSEDTIME")
									.toString());
							if (module.equals("Problem")) {
								servicesNochange = ProblemManagementUtil
										.getInstance().getFieldValuesAsList(
												"services", dataObject);
								assetsNochange = ProblemManagementUtil
										.getInstance().getFieldValuesAsList(
												"assets", dataObject);
								isOldStatusPending = HdServiceDeskUtil
										.getInstance().getIsPending(
												oldStatusId);
								Long newStatusID = new Long(val);
								isNewStatusPending = HdServiceDeskUtil
										.getInstance().getIsPending(
												newStatusID);
								Long  resolvedID = HdServiceDeskUtil
										.getInstance().getStatusID(
												"Resolved");
								if (isNewStatusPending
										|| (resolvedID != null &&  resolvedID.equals(newStatusID))) {
									reqDO.set("Problem", "CLOSEDTIME",
											Integer.valueOf(0));

									if ((oldClosedTime != 0L)
											&& (oldClosedTime != 0L)) {
										reqDO.addRow(createHistoryDiffRow(histRow.get("HISTORYID"), "CLOSEDTIME",
												oldClosedTime.toString(),
												"", "Problem"));
									}
								} else if(newClosedTime.equals(oldClosedTime) && !newStatusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))){
									Long currentClosedTime = System.currentTimeMillis();
									reqDO.set("Problem", "CLOSEDTIME",
											System.currentTimeMillis());
									reqDO.addRow(createHistoryDiffRow(
											histRow.get("HISTORYID"),
											"CLOSEDTIME",
											oldClosedTime.toString(),
											currentClosedTime.toString(),
											"Problem"));
								}
							}
							HashMap servicesMap = new HashMap();
							servicesMap.put("Nochange", servicesNochange);
							HashMap assetsMap = new HashMap();
							assetsMap.put("Nochange", assetsNochange);
							// update the service and asset counters after the status edit
							if (module.equals("Problem")) {
								ProblemManagementUtil.getInstance()
										.changesInCounter(isOldStatusPending,
												isNewStatusPending,
												servicesMap, assetsMap);
							}
						}
		    			// The retrospective flag is stored as a Boolean parsed from the text, so
		    			// anything other than true, ignoring case, stores false.
		    			if(module.equals("Change") && field.equals("ISRETROSPECTIVE")) {
		    				value = Boolean.valueOf(val);
		    			}
		    			reqDO.set(tableName,field, value);
		    			reqDO.addRow(histRow);
		    			// Clearing a field that had a value records previous to empty, and setting
		    			// a value records previous to new. Clearing a field that was already empty
		    			// records no diff, although the history row is still saved. For dates, 0
		    			// also counts as empty.
		    			if(type!=null && type.equals("Date"))
		    			{
			    			if(prevValue != null && (!prevValue.toString().equals("") && !prevValue.toString().equals("0")) && (val.equals("-1") || val.equals("0") || val.equals("")) )
			    			{
			    				reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),field,prevValue.toString(),"",module));
			    			}
			    			else if(!(val.equals("-1") || val.equals("0") || val.equals("")) )
			    			{
			    				reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),field,prevValue.toString(),value.toString(),module));
			    			}
		    			}
		    			else {
			    			if(prevValue != null && !prevValue.toString().equals("") && (val.equals("-1") || val.equals("0") || val.equals("")) )
			    			{
			    				reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),field,prevValue.toString(),"",module));
			    			}
			    			else if(!val.equals("-1") && !val.equals("0") && !val.equals("") )
			    			{
			    				reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),field,prevValue.toString(),value.toString(),module));
			    			}
		    			}
		    			reqDO = ResourcesUtil.getInstance().update(reqDO);
		    			
		    			// Only a problem owner edit sends the assignment notification here, after
		    			// reloading the problem so the templates see the new owner.
		    			if( (field.equals("OWNERID") || field.equals("TECHNICIANID")) && value != null && !value.equals("-1") && "Problem".equals(module) )
						{
		    				dataObject = ProblemManagementUtil.getInstance().getProblemDO(itemId.toString());
							getInstance().assignOwnerNotification(itemId, new Long(value.toString()), module,dataObject);
						}
		    		}
		    	}
		    	else
		    	{
		    		
		    		// Site, technician and group edits arrive together. Missing stored values are
		    		// represented as -1, so they compare equal to a -1 submission and record no
		    		// change.
		    		Object prevSite = reqDO.getFirstValue(tableName,"SITEID");
					Object prevTech = reqDO.getFirstValue(tableName,techColumn);
					Object prevGroup=null;
					String groupId=null;
					if("Change".equals(module))
					{
						prevGroup = reqDO.getFirstValue(tableName,"GROUPID");
						groupId =(String)fieldValue.get("GROUPID");
						logger.log(Level.FINE,"Group values on spot edit prevgroup "+prevGroup+" current group"+groupId);
					}else if("Problem".equals(module)){
						if(reqDO.containsTable("ProblemToQueue")){
							prevGroup = reqDO.getFirstValue("ProblemToQueue","QUEUEID");
							groupId = (String)fieldValue.get("QUEUEID");
						}else{
							// no queue assigned yet: add a queue row for the chosen queue
							if(fieldValue.get("QUEUEID")!=null && !"-1".equals(fieldValue.get("QUEUEID")) && !"0".equals(fieldValue.get("QUEUEID"))) {
								Row probQueue = new Row("ProblemToQueue");
								probQueue.set("PROBLEMID",reqDO.getFirstValue("Problem","PROBLEMID"));
								probQueue.set("QUEUEID",fieldValue.get("QUEUEID"));
								probQueue.set("ASSIGNEDTIME",System.currentTimeMillis());
								reqDO.addRow(probQueue);
							}
						}
					}
					String siteId =(String)fieldValue.get("SITEID");
					String techId =(String)fieldValue.get("TECHNICIANID");
					if(prevSite == null) prevSite = "-1";
					if(prevTech == null) prevTech = "-1";
					if(prevGroup == null) prevGroup = "-1";
					reqDO.addRow(histRow);
					// A site change first lets TaskScopeUtils adjust task groups and technicians
					// for the new site, then records the diff; -1 or 0 clears the site.
					if(ServiceDeskUtil.getInstance().isSiteEnabled() && !prevSite.toString().equals(siteId))
					{
						if(siteId!=null || prevSite!=null || siteId!=null && siteId.equals(prevSite) ){
			    			Long tempSite = null;
			    			if(siteId!=null && !siteId.equals("-1") && !siteId.equals("0") && !siteId.equals("")){
			    				tempSite = new Long(siteId);
			    			}
			    			TaskScopeUtils.getInstance().modifyGroupTechOnSiteChange(tempSite, itemId, module.toLowerCase());
			    		}
		    			if(prevSite.equals("-1")) prevSite= "";
		    			
			    		if(!siteId.equals("-1") && !siteId.equals("0")){
			    			reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),"SITEID",prevSite.toString(),siteId.toString(),module));
				    		reqDO.set(tableName,"SITEID",new Long(siteId));
			    		}
			    		else{
			    			reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),"SITEID",prevSite.toString(),null,module));
			    			reqDO.set(tableName,"SITEID",null);
			    		}
					}
					// A technician of -1 or 0 clears the field unless it was already empty, in
					// which case nothing is recorded.
					if(techId != null && !prevTech.toString().equals(techId))
					{
						boolean prevnull=false;
						if(prevTech.equals("-1")){
							prevnull =true;
							prevTech ="";
						}
						if(!"-1".equals(techId) && !"0".equals(techId)) {
							reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),techColumn,prevTech.toString(),techId.toString(),module));
							reqDO.set(tableName,techColumn,new Long(techId));
						}
						else if(!prevnull){
							reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),techColumn,prevTech.toString(),"",module));
							reqDO.set(tableName,techColumn,null);
						}
					}
					// Change groups use GROUPID, and -1 clears it. Problem queues edit the
					// ProblemToQueue row, where -1 or 0 deletes an existing row.
					if("Change".equals(module))
					{
						if(groupId != null && !prevGroup.toString().equals(groupId))
						{
							
							if("-1".equals(prevGroup)){
								prevGroup = "";
							}
							if("-1".equals(groupId))
							{
								reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),"GROUPID",prevGroup.toString(),"",module));
								reqDO.set(tableName,"GROUPID",null);
							}	
							else {
								reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),"GROUPID",prevGroup.toString(),groupId.toString(),module));
								reqDO.set(tableName,"GROUPID",new Long(groupId));
							}
						}
					}
					else if("Problem".equals(module))
					{
						groupId = (String)fieldValue.get("QUEUEID");
						if(!prevGroup.toString().equals(groupId))
						{
							
							if("-1".equals(prevGroup)){
								prevGroup = "";
							}
							if(!("-1".equals(groupId) || "0".equals(groupId)) && groupId != null){
								reqDO.set("ProblemToQueue","QUEUEID",new Long((String)fieldValue.get("QUEUEID")));
								reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),"QUEUEID",prevGroup.toString(),(String)fieldValue.get("QUEUEID"),module));
							}
							else if(!"".equals(prevGroup)){
								Row deleterow = reqDO.getFirstRow("ProblemToQueue");
								reqDO.deleteRow(deleterow);
								reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),"QUEUEID",prevGroup.toString(),"",module));
							}
						}
					}
					ResourcesUtil.getInstance().update(reqDO);
					// After saving, a technician change on either module sends the assignment
					// notification; problems are reloaded first.
					if( techId != null && !prevTech.toString().equals(techId) ) {
						
						if("Problem".equals(module)){
							dataObject = pmUtil.getProblemDO(itemId.toString());
						}
						pcUtil.assignOwnerNotification(itemId, new Long(techId), module, dataObject);
						
					}
					
		    	}
		    }
		    else
		    {
		    	// Category, subcategory and item are compared separately, each recording its own
		    	// diff. -1 or 0 clears a value, and a null subcategory or item leaves that value
		    	// untouched.
		    	Object prevCat = reqDO.getFirstValue(tableName,"CATEGORYID");
				Object prevSubCat = reqDO.getFirstValue(tableName,"SUBCATEGORYID");
				Object prevItem = reqDO.getFirstValue(tableName,"ITEMID");
				
				String catId =(String)fieldValue.get("CATEGORYID");
				String subCatId =(String)fieldValue.get("SUBCATEGORYID");
				String cs_itemId =(String)fieldValue.get("CS_ITEMID");
				
				if(prevCat == null) prevCat = "-1";
				if(prevSubCat == null) prevSubCat = "-1";
				if(prevItem == null) prevItem = "-1";
				reqDO.addRow(histRow);
				
				if(!prevCat.toString().equals(catId))
				{
					if(prevCat.equals("-1")) prevCat = "";
					if(!catId.equals("-1") && !catId.equals("0")){
						reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),"CATEGORYID",prevCat.toString(),catId.toString(),module));
						reqDO.set(tableName,"CATEGORYID",new Long(catId));
					}
					else{
						reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),"CATEGORYID",prevCat.toString(),"",module));
						reqDO.set(tableName,"CATEGORYID",null);
					}
				}
				if(subCatId != null && !prevSubCat.toString().equals(subCatId))
				{
					if(prevSubCat.equals("-1")) prevSubCat = "";
					if(!subCatId.equals("-1") && !subCatId.equals("0")){
						reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),"SUBCATEGORYID",prevSubCat.toString(),subCatId.toString(),module));
						reqDO.set(tableName,"SUBCATEGORYID",new Long(subCatId));
					}
					else{
						reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),"SUBCATEGORYID",prevSubCat.toString(),"",module));
						reqDO.set(tableName,"SUBCATEGORYID",null);
					}
				}
				if(cs_itemId != null && !prevItem.toString().equals(cs_itemId))
				{
					if(prevItem.equals("-1")) prevItem = "";
					if(!cs_itemId.equals("-1") && !cs_itemId.equals("0")){
						reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),"ITEMID",prevItem.toString(),cs_itemId.toString(),module));
						reqDO.set(tableName,"ITEMID",new Long(cs_itemId));
					}
					else{			    		
						reqDO.addRow(getInstance().createHistoryDiffRow(histRow.get("HISTORYID"),"ITEMID",prevItem.toString(),"",module));
						reqDO.set(tableName,"ITEMID",null);
					}
				}

				newChgDOForTrig = ResourcesUtil.getInstance().update(reqDO);
		    }
		    // Change follow-up: when action triggers are enabled, the auto-action executor
		    // receives the saved and original DataObjects plus the change's API form under
		    // change_info. The thread's change details are then reset and the change is reloaded
		    // for SLA matching.
		    if("Change".equals(module)){
	        	boolean isTriggerEnabled = RequestActionExecutionUtil.getInstance().isActionTriggerEnabled("change"); 
	        	if(isTriggerEnabled) {
	        		JSONObject oldJSON = new JSONObject();
	        	
					boolean skipAuth = true;
					boolean removeInternalFields = true;
					oldJSON.put("change_info", ChangeODAPIUtil.getInstance().getChange(itemId,skipAuth,removeInternalFields));				
					ActionExecutionUtil.getInstance().invokeAutoActionExecutor(newChgDOForTrig,oldDO,itemId,"Edit","change",oldJSON);	
				}
		    	ChangeManagementUtil.getInstance().resetChangeDetailsInThreadLocal();
	    		DataObject dObj = CMQueryUtil.getInstance().getChangeDOForSLAMatching(itemId);

	    		if(field.equals("CATEGORYID") || field.equals("SUBCATEGORYID") || field.equals("ITEMID")) {
	    			field = "CATEGORYID";
				}
				// Recalculation compares the captured old value with the reloaded new one.
				// Category, impact, type and risk set the SLA-field flag, as does any service
				// change, and start and end times set their own flags. prevFieldValue is captured
				// only for the SLA fields, so for start and end times it stays null and their flag
				// is set whenever the new value is non-null.
				if(field.equals("CATEGORYID") || field.equals("IMPACTID") || field.equals("CHANGETYPEID") || field.equals("RISKID") || field.equals("SCHEDULEDSTARTTIME") || field.equals("SCHEDULEDENDTIME")) {
					newFieldValue = dObj.getRow("ChangeDetails").get(field);
				}

				if(prevFieldValue == null && newFieldValue != null || (prevFieldValue != null && newFieldValue == null) || ((prevFieldValue != null && newFieldValue != null) && !(prevFieldValue.toString().equals(newFieldValue.toString())))) {
					if(field.equals("CATEGORYID") || field.equals("IMPACTID")||field.equals("CHANGETYPEID")||field.equals("RISKID")) {
						hasSLAFieldsChanged = true;
					} else if(field.equals("SCHEDULEDSTARTTIME")){
	        			hasSSTChanged = true;
					} else if(field.equals("SCHEDULEDENDTIME")){
	        			hasSETChanged = true;
					}
				} 
				
				hasSLAFieldsChanged = hasSLAFieldsChanged || hasServicesChanged;
				if(hasSLAFieldsChanged || hasSSTChanged || hasSETChanged) {
	    			dObj = ChangeManagementUtil.getInstance().applySLAForChange(dObj,Boolean.valueOf(hasSLAFieldsChanged), Boolean.valueOf(hasSSTChanged), Boolean.valueOf(hasSETChanged),Boolean.valueOf(hasSiteChanged),currentSLA);
				}
	        }
		    
		    // record the updated time on every problem edit
		    if("problem".equalsIgnoreCase(module))
	        {
		    	if(field.equalsIgnoreCase("SERVICEID") || field.equalsIgnoreCase("ASSETID"))
	    		{
		    		pmUtil.addUpdatedTime(dataObject, oldDOFullProblem, itemId);
	    		}
		    	else
		    	{
		    		pmUtil.addUpdatedTime(reqDO, oldDOProblem, itemId);
		    	}
	        }
		  if("problem".equalsIgnoreCase(module))
		  {
			  pmUtil.invokeProblemWorkFlow(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, WorkFlowConfig.WorkFlowInvocationType.POST_DB, itemId, oldProblemBean, EntityOperation.UPDATE, null);
		  }
		}
		catch(Exception e)
        {
			e.printStackTrace();
			throw e;
        }	
	}

    /**
     * Returns workflow history records for properties view, grouped by operation.
     *
     * @param problemId problem id value
     * @return HashMap
     * @throws Exception on failure
     */
    public HashMap getWorkFlowHistoryByActionForPropView(Long problemId) throws Exception {
        SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("ProblemHistory"));
        squery.addSelectColumn(Column.getColumn("ProblemHistory", "*"));
        squery.addSortColumn(new SortColumn(Column.getColumn("ProblemHistory", "HISTORYID"), true));
        squery.setCriteria(new Criteria(Column.getColumn("ProblemHistory", "PROBLEMID"), problemId, 0));
        squery.setCriteria(squery.getCriteria().and(new Criteria(Column.getColumn("ProblemHistory", "OPERATION"), new String[]{"WORKFLOW_E_MAIL_NOTIFICATION", "WORKFLOW_SMS_NOTIFICATION", "WORKFLOW_EXTERNAL_ACTION"}, 8)));
        DataObject histObj = DataAccessUtil.getInstance().get(squery);

        Iterator histItr = histObj.getRows("ProblemHistory");
        HashMap propsMap = new HashMap();

        while (histItr.hasNext()) {
            Row histRow = (Row) histItr.next();
            HashMap hisData = new HashMap();
            hisData.put("OPERATIONOWNERID", histRow.getLong("OPERATIONOWNERID"));
            hisData.put("OPERATIONTIME", histRow.getLong("OPERATIONTIME"));
            hisData.put("OPERATION", histRow.getString("OPERATION"));
            JSONObject operation_description = new JSONObject(histRow.getString("DESCRIPTION"));
            hisData.put("DESCRIPTION", operation_description);
            if (!propsMap.containsKey(histRow.getString("OPERATION"))) {
                propsMap.put(histRow.getString("OPERATION"), new ArrayList());
            }
            ArrayList propHistoryList = (ArrayList) propsMap.get(histRow.getString("OPERATION"));
            propHistoryList.add(hisData);
        }
        return propsMap;
    }

    /**
     * Returns the workflow history action display name.
     *
     * @param operation history operation value
     * @return String
     * @throws Exception on failure
     */
    public String getWorkFlowHistoryActionDisplayName(String operation) throws Exception {
        String lBL = operation;
        switch (operation) {
            case "WORKFLOW_EXTERNAL_ACTION":
                lBL = "external.action";
                break;
            case "WORKFLOW_E_MAIL_NOTIFICATION":
                lBL = "sdp.admin.security.settings.email.notification";
                break;
            case "WORKFLOW_SMS_NOTIFICATION":
                lBL = "notification.sms.action";
                break;
            case "WORKFLOW_APPLIED_CUSTOM_TRIGGER":
                lBL = "request.applied.ct";
                break;
        }
        return lBL;
    }

    /**
     * Adds the sd user join projection for reference.
     */
    public void addSdUserToSQL(SelectQuery sql, String userColumn, String mainTableName, String referenceTableAlias) throws Exception {
        sql.addSelectColumn(Column.getColumn(referenceTableAlias, "USERID"));
        sql.addSelectColumn(Column.getColumn(referenceTableAlias, "ISVIPUSER"));
        sql.addJoin(new Join(mainTableName, "SDUser", new String[]{userColumn}, new String[]{"USERID"}, mainTableName, referenceTableAlias, 1)); // No I18N
    }

    /**
     * Returns column aliases for the given table.
     */
    public DataObject getColumnAliases(String moduleTableName) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ColumnAliases");
        tableNames.add("UDF_PickListValues");
        DataObject dObj = (DataObject) CacheUtil.getFromCache("COLUMNALIASES_PROB_CHANGE", moduleTableName, tableNames, true);
        if (dObj == null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases")); // No I18N
            sql.addSelectColumn(Column.getColumn("ColumnAliases", "*")); // No I18N
            sql.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), moduleTableName, 0)); // No I18N
            dObj = DataAccessUtil.getInstance().get(sql);
//Start get picklists for getting the picklist id order
            SelectQuery pickListSQL = new SelectQueryImpl(new Table("UDF_PickListValues"));
            pickListSQL.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
            Criteria pickListCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), moduleTableName, 0);
            pickListCriteria = pickListCriteria.and(new Criteria(new Column("UDF_PickListValues", "IS_DELETED"), false, 0));
            pickListSQL.setCriteria(pickListCriteria);
            pickListSQL.addSortColumn(new SortColumn("UDF_PickListValues", "VALUE_INDEX", true));
            DataObject pickListDO = DataAccessUtil.getInstance().get(pickListSQL);
            dObj.append(pickListDO);
            CacheUtil.addToCache("COLUMNALIASES_PROB_CHANGE", moduleTableName, dObj, tableNames);
        }
        return dObj;
    }

    /**
     * Returns the logged in user site restriction.
     */
    public boolean checkLoginUserSiteRestriction(String problemID, String siteID) throws Exception {
        boolean isSiteCompatible = false;
        Credential cred = AuthUtil.getUserCredential();
        List roles = null;
        if (cred != null) {
            roles = cred.getRoles();
        }
        if (roles.contains("SDAdmin")) {
          
	        if (siteID == null && !ServiceDeskUtil.getInstance().isSiteEnabled()) {
	            logger.log(Level.INFO, "logcheck-sdAdmin active site :No Site(true) "); // No I18N
	            return true;
	        } else if (siteID != null && ServiceDeskUtil.getInstance().isSiteEnabled()) {
	            HashMap allActiveSites = (HashMap) ServiceDeskUtil.getInstance().getAllActiveSites();
	            logger.log(Level.INFO, "logcheck-sdAdmin active site : {0}contains {1}", new Object[]{allActiveSites, allActiveSites.containsKey(new Long(siteID))});
	            if (!siteID.equals("0")) {
	                isSiteCompatible = allActiveSites.containsKey(new Long(siteID));
	            } else {
	                isSiteCompatible = true;
	            }
	            if (problemID != null && !isSiteCompatible) {
	                isSiteCompatible = checkInactiveSite(problemID, siteID);
	                logger.log(Level.INFO, "logcheck-sdAdmin is site inactive : {0}", isSiteCompatible);
	            }
	            return isSiteCompatible;
	        } else if (siteID == null && ServiceDeskUtil.getInstance().isSiteEnabled()) {
	            logger.log(Level.INFO, "logcheck-sdAdmin active site :Invalid Site(false) "); // No I18N
	            return false;
	        } else if (siteID.equals("0")) {
	            return true;
	        }
	        return false;
        }
        Vector vec = ServiceDeskUtil.getInstance().getUserSiteMappingCache(HdServiceDeskUtil.getInstance().getUserId());
        Iterator it = vec.iterator();
        while (it.hasNext()) {
            Long allSiteID = (Long) it.next();
            if (allSiteID != null) {
                if (siteID.equals(allSiteID.toString())) {
                    isSiteCompatible = true;
                    break;
                } else {
                    isSiteCompatible = false;
                }
            } else if (allSiteID == null && siteID == null) {
                isSiteCompatible = true;
                break;
            } else if (allSiteID == null && siteID.equals("0")) {
                isSiteCompatible = true;
                break;
            }
        }
        logger.log(Level.INFO, "logcheck : {0}", isSiteCompatible); // No I18N
        if (!isSiteCompatible && problemID != null) {
            isSiteCompatible = checkInactiveSite(problemID, siteID);
        }
        return isSiteCompatible;

    }

    /**
     * Returns site group compatibility.
     */
    public boolean checkSiteGroup(String problemID, String siteID, String groupID, String techID) throws Exception {
        boolean isSiteCompatible = false;
        boolean isGroupCompatible = false;
        boolean isTechCompatible = false;

        JSONObject allGroupJSON = ServiceDeskUtil.getInstance().getSiteGroupModel();
        logger.log(Level.INFO, "Site Group Model : {0}", allGroupJSON);
        logger.log(Level.INFO, "Args :siteID= {0} ,groupId= {1}, techID= {2}, problemID= {3}", new Object[]{siteID, groupID, techID, problemID});

        if (siteID == null) {
            if (ServiceDeskUtil.getInstance().isSiteEnabled()) {
                return false;
            }
            siteID = "0";
        }
        if (groupID.equals("0")) {
            groupID = "-1";
        }
        if (techID.equals("0")) {
            techID = "-1";
        }

        if (allGroupJSON != null) {
            Iterator i1 = allGroupJSON.keys();
            A:
            while (i1.hasNext()) {
                String JsonSiteID = (String) i1.next();
                if (JsonSiteID.equals(siteID)) {
                    isSiteCompatible = true;
                    JSONArray arrSites = allGroupJSON.getJSONArray(JsonSiteID);
                    if (!groupID.equals("-1") && !techID.equals("-1")) {
                        JSONObject groupJsonObject;
                        try {
                            groupJsonObject = arrSites.getJSONObject(1);
                        } catch (JSONException e) {
                            HashMap referSiteMap = (HashMap) CacheUtil.getFromCache("REFERSITELIST", new Integer(4));
                            Long referredSite = (Long) referSiteMap.get(new Long(siteID));
                            if (referredSite == null) {
                                siteID = "0";
                            } else {
                                siteID = referredSite.toString();
                            }
                            arrSites = allGroupJSON.getJSONArray(siteID);
                            groupJsonObject = arrSites.getJSONObject(1);
                            logger.log(Level.INFO, "Referred site:" + referredSite + "\n " + arrSites + "\n" + groupJsonObject);
                        }
                        if (groupJsonObject.has(groupID)) {
                            isGroupCompatible = true;
                            JSONObject siteTechModel = WorkOrderUtil.getInstance().getSiteTechModel();
                            JSONObject groupTechModel = WorkOrderUtil.getInstance().getGroupTechModel();
                            if (siteTechModel.has(siteID) && groupTechModel.has(groupID)) {
                                JSONArray stechList = siteTechModel.getJSONArray(siteID);
                                JSONArray gtechList = groupTechModel.getJSONArray(groupID);
                                boolean isSTechCompatible = false;
                                boolean isGTechCompatible = false;
                                for (int i = 0; i < stechList.length(); i++) {
                                    if (stechList.get(i).toString().equals(techID)) {
                                        isSTechCompatible = true;
                                        break;
                                    }
                                }
                                for (int i = 0; i < gtechList.length(); i++) {
                                    if (gtechList.get(i).toString().equals(techID)) {
                                        isGTechCompatible = true;
                                        break;
                                    }
                                }
                                isTechCompatible = isSTechCompatible && isGTechCompatible;
                            } else {
                                isTechCompatible = false;
                            }
                        }

                    } else if (groupID.equals("-1") && !techID.equals("-1")) {
                        JSONObject siteTechModel = WorkOrderUtil.getInstance().getSiteTechModel();
                        if (siteTechModel.has(siteID)) {
                            JSONArray stechList = siteTechModel.getJSONArray(siteID);
                            if (stechList.length() == 1 && stechList.get(0).toString().equals("-1")) {
                                HashMap referSiteMap = (HashMap) CacheUtil.getFromCache("REFERSITELIST", new Integer(4));
                                Long referredSite = (Long) referSiteMap.get(new Long(siteID));
                                if (referredSite == null) {
                                    siteID = "0";
                                } else {
                                    siteID = referredSite.toString();
                                }
                                if (siteTechModel.has(siteID)) {
                                    stechList = siteTechModel.getJSONArray(siteID);
                                }
                            }
                            if (siteTechModel.has(siteID)) {
                                for (int i = 0; i < stechList.length(); i++) {
                                    if (stechList.get(i).toString().equals(techID)) {
                                        isTechCompatible = true;
                                        break;
                                    }
                                }
                            } else {
                                isTechCompatible = false;
                            }

                        } else {
                            isTechCompatible = false;
                        }
                        isGroupCompatible = true;

                    } else if (!groupID.equals("-1") && techID.equals("-1")) {
                        JSONObject groupJsonObject;
                        try {
                            groupJsonObject = arrSites.getJSONObject(1);
                        } catch (JSONException e) {
                            HashMap referSiteMap = (HashMap) CacheUtil.getFromCache("REFERSITELIST", new Integer(4));
                            Long referredSite = (Long) referSiteMap.get(new Long(siteID));
                            if (referredSite == null) {
                                siteID = "0";
                            } else {
                                siteID = referredSite.toString();
                            }
                            arrSites = allGroupJSON.getJSONArray(siteID);
                            groupJsonObject = arrSites.getJSONObject(1);
                            logger.log(Level.INFO, "Referred site:" + referredSite + "\n " + arrSites + "\n" + groupJsonObject);
                        }
                        if (groupJsonObject.has(groupID)) {
                            isGroupCompatible = true;
                        }
                        isTechCompatible = true;
                    } else {
                        isGroupCompatible = true;
                        isTechCompatible = true;

                    }
                    break A;

                }
            }

            if (!isSiteCompatible) {
                HashMap allActiveSites = (HashMap) ServiceDeskUtil.getInstance().getAllActiveSites();
                logger.log(Level.INFO, "logcheck-sdAdmin active site : {0}contains {1}", new Object[]{allActiveSites, allActiveSites.containsKey(new Long(siteID))});
                if (!siteID.equals("0")) {
                    isSiteCompatible = allActiveSites.containsKey(new Long(siteID));
                } else {
                    isSiteCompatible = true;
                }
                if (!isSiteCompatible) {
                    isSiteCompatible = checkInactiveSite(problemID, siteID);
                    if (isSiteCompatible) {
                        isSiteCompatible = true;
                        if (groupID.equals("-1")) {
                            isGroupCompatible = true;
                            if (!techID.equals("-1")) {
                                JSONObject siteTechModel = WorkOrderUtil.getInstance().getSiteTechModel();

                                JSONArray stechList = siteTechModel.getJSONArray(siteID);
                                for (int i = 0; i < stechList.length(); i++) {
                                    if (stechList.get(i).toString().equals(techID)) {
                                        isTechCompatible = true;
                                        break;
                                    }
                                }
                            } else {
                                isTechCompatible = true;
                            }
                        }
                    }
                    logger.log(Level.INFO, "ResultSiteCompatible : {0}{1}{2}", new Object[]{isSiteCompatible, isGroupCompatible, isTechCompatible});

                } else {
                    if (groupID.equals("-1") && techID.equals("-1")) {
                        return isSiteCompatible;
                    } else if (groupID.equals("-1") && !techID.equals("-1")) {
                        JSONObject siteTechModel = WorkOrderUtil.getInstance().getSiteTechModel();
                        logger.log(Level.INFO, "siteTechModel " + siteTechModel);
                        if (siteTechModel.has(siteID)) {
                            JSONArray stechList = siteTechModel.getJSONArray(siteID);
                            for (int i = 0; i < stechList.length(); i++) {
                                if (stechList.get(i).toString().equals(techID)) {
                                    isTechCompatible = true;
                                    break;

                                }
                            }
                            logger.log(Level.INFO, "isSiteCompatible & isTechCompatible  : {0}&{1}", new Object[]{isSiteCompatible, isTechCompatible});
                            return isSiteCompatible & isTechCompatible;
                        } else {
                            logger.log(Level.INFO, "invalid sgt : {0}", !isSiteCompatible);
                            return !isSiteCompatible;
                        }
                    } else {
                        logger.log(Level.INFO, "invalid sgt : {0}", !isSiteCompatible);
                        return !isSiteCompatible;
                    }

                }
            }
        }
        logger.log(Level.INFO, "Result : {0}{1}{2}", new Object[]{isSiteCompatible, isGroupCompatible, isTechCompatible});
        return isSiteCompatible && isGroupCompatible && isTechCompatible;
    }

    /**
     * Checks whether the problem is stored with the given site.
     */
    private boolean checkInactiveSite(String problemID, String siteID) throws Exception {
        SelectQuery squery = new SelectQueryImpl(Table.getTable("Problem"));
        Criteria criteria = new Criteria(Column.getColumn("Problem", "PROBLEMID"), problemID, 0);
        squery.addSelectColumn(Column.getColumn("Problem", "PROBLEMID"));
        squery.addSelectColumn(Column.getColumn("Problem", "SITEID"));
        criteria = criteria.and(new Criteria(Column.getColumn("Problem", "SITEID"), siteID, 0));
        squery.setCriteria(criteria);
        DataObject dobj = DataAccessUtil.getInstance().get(squery);

        logger.log(Level.FINE, " : {0}", dobj); // No I18N
        logger.log(Level.INFO, "siteID: {0}" + "isInactive: {1}", new Object[]{siteID, dobj.containsTable("Problem")}); // No I18N
        return dobj.containsTable("Problem");
    }
}
