package com.adventnet.servicedesk.common;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ProblemAndChangeUtil
{
    private static ProblemAndChangeUtil pcUtil = null;
    
    private static Logger logger = Logger.getLogger(ProblemAndChangeUtil.class.getName());
   
    private ResourcesUtil rUtil = null;
    private DataAccessUtil dataAcc = null;
    
    
    
    public ProblemAndChangeUtil() throws Exception {
        rUtil = ResourcesUtil.getInstance();
        dataAcc = DataAccessUtil.getInstance();
    }

    /**
     * Resolves the instance once, preferring the class registered as "PROBLEMANDCHANGE_UTIL" and
     * falling back to this class. Later calls return the cached object.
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
    
    public void associateAttachmentToProblemId(HttpServletRequest request,Long problemId)throws Exception
    {
        // Without attId parameters, an empty list is still passed on. A non-numeric id throws
        // before anything is associated.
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

    public void addAaaUserToSQL(SelectQuery sql, String userColumn, String mainTableName, String referenceTableAlias) {
        sql.addSelectColumn(Column.getColumn(referenceTableAlias, "USER_ID"));
        // The name column is aliased with the reference alias, so several user joins can share one
        // query; for example, "NotesOwner" yields "NotesOwner_FIRST_NAME".
        sql.addSelectColumn(Column.getColumn(referenceTableAlias, "FIRST_NAME", referenceTableAlias + "_FIRST_NAME"));
        sql.addJoin(new Join(mainTableName, "AaaUser", new String[]{userColumn}, new String[]{"USER_ID"}, mainTableName, referenceTableAlias, 1));
    }

    public void addSDeskAttachmentToSQL(SelectQuery sql, String mainTable, String mappingTable, String colName, String mappingColName) {
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTPATH"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTSIZE"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTKEY"));
        sql.addSelectColumn(Column.getColumn("SDeskAttachment", "DESCRIPTION"));
        sql.addSelectColumn(Column.getColumn(mappingTable, "*"));
        // The mapping join must be added before the file join, because the file join starts from
        // the mapping table.
        Join attachJoin = new Join(mainTable, mappingTable, new String[]{colName} , new String[]{mappingColName}, 1);
        Join attachFileJoin = new Join(mappingTable, "SDeskAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, 1);
        sql.addJoin(attachJoin);
        sql.addJoin(attachFileJoin);
    }

    public void addHistoryToSQL(SelectQuery sql, String mainTable, String hisTable, String colName) {
        sql.addSelectColumn(Column.getColumn(hisTable, "HISTORYID"));
        sql.addSelectColumn(Column.getColumn(hisTable, "OPERATIONOWNERID"));
        sql.addSelectColumn(Column.getColumn(hisTable, "OPERATIONTIME"));
        sql.addSelectColumn(Column.getColumn(hisTable, "OPERATION"));
        sql.addSelectColumn(Column.getColumn(hisTable, "DESCRIPTION"));
        // Both sides use colName, so the history table must name its key exactly as the main table
        // does.
        Join historyJoin = new Join(mainTable, hisTable, new String[]{colName} , new String[]{colName} , 1);
        sql.addJoin(historyJoin);
    }
    public static void addHistoryDiffToSQL(SelectQuery sql, String mainTable, String diffTable, String colName) {
        sql.addSelectColumn(Column.getColumn(diffTable, "HISTORYID"));
        sql.addSelectColumn(Column.getColumn(diffTable, "HISTORYDIFFID"));
        sql.addSelectColumn(Column.getColumn(diffTable, "COLUMNNAME"));
        sql.addSelectColumn(Column.getColumn(diffTable, "PREV_VALUE"));
        sql.addSelectColumn(Column.getColumn(diffTable, "CURRENT_VALUE"));
        Join historyDiffJoin = new Join(mainTable, diffTable,new String[]{colName} , new String[]{colName} , 1);
        sql.addJoin(historyDiffJoin);
    }
    
    public void addUDFFields(String tableName, String pkColumn, Object pkValue, HttpServletRequest request, DataObject srcObject) throws Exception {
        // Get a HashMap from the parameters in the request
        HashMap keyVals = populateToHashMap(request);
        addUDFFields(tableName, pkColumn, pkValue, keyVals, srcObject);
    }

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

    public void setValueToRow(Row row,HttpServletRequest req,String colName,String comp,String type) throws Exception{
    	HashMap<String,String>keyVals = new HashMap<String,String>(1) ;
    	keyVals.put(colName,req.getParameter(colName));
    	setValueToRow(row,keyVals,colName,comp,type);
    }

    public void setValueToRow(Row row,HashMap<String,String>keyVals,String colName,String comp,String type) throws Exception{
    	final String STRING_ZERO = "0" ;
    	String value = keyVals.get(colName);
    
    	// A null value, a value equal to comp, or "0" leaves the row untouched, so the column
    	// keeps its earlier value rather than being cleared.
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
    	// For Boolean columns only presence counts: any non-null value, even "false", stores TRUE,
    	// and a missing parameter stores FALSE. This overwrites whatever the block above set.
    	if(type.equals("Boolean")){
    		if(value == null)
    			row.set(colName, Boolean.FALSE);
    		else
    			row.set(colName, Boolean.TRUE);
    	}
    }

   

    public void addNotesToSQL(SelectQuery sql, Long id, String mappingTable, String columnName, String mainTable) {
        sql.addSelectColumn(Column.getColumn(mainTable, "*"));
        sql.addSelectColumn(Column.getColumn(mappingTable, "NOTESID"));
        sql.addSelectColumn(Column.getColumn(mappingTable, columnName));
        Join notesJoin1 = new Join(mappingTable, mainTable, new String[]{"NOTESID"} , new String[]{"NOTESID"} , 1);
        sql.addJoin(notesJoin1);
        // Problem notes sort on UPDATEDTIME, other notes on RECORDEDDATE.
        if(mainTable.equals("ProblemNotes")){
            sql.addSortColumn(new SortColumn(Column.getColumn(mainTable, "UPDATEDTIME"), false));
        }else{
            sql.addSortColumn(new SortColumn(Column.getColumn(mainTable, "RECORDEDDATE"), false));
        }
    }

   
    public String getTimeAsString(Long time, String defaultValue) throws Exception {
        // Null and 0 both count as "no time" and return the default without a user lookup.
        if (time == null || time == 0L) {
            return defaultValue;
        }
        return SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), time, defaultValue);
    }

    
    public void checkAndAddDetail(DataObject dataObject, HashMap details, String tableName, String mainColumnName, Object mainColumnValue, String columnName, String key, String defaultValue) throws Exception {
        // mainColumnName is put only when the table is present. Otherwise only key gets the
        // default.
        if (dataObject.containsTable(tableName)) {
            details.put(mainColumnName, mainColumnValue);
            details.put(key, dataObject.getFirstValue(tableName, columnName));
        } else {
            details.put(key, defaultValue);
        }
    }

    
    public void checkAndAddBooleanDetail(DataObject dataObject, HashMap details, String tableName, String mainColumnName, Object mainColumnValue, String columnName, String key, Boolean defaultValue) throws Exception {
        if (dataObject.containsTable(tableName)) {
            details.put(mainColumnName, mainColumnValue);
            details.put(key, dataObject.getFirstValue(tableName, columnName));
        } else {
            details.put(key, defaultValue);
        }
    }

    
    public DataObject getNote(Long notesId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("SDPNotes", "NOTESID"), notesId, 0);
        return DataAccessUtil.getInstance().get("SDPNotes", crit);
    }
    
    public ArrayList getNoteData(Long notesId) throws Exception {
        // Callers read by position: 0 is DESCRIPTION and 1 is ISPUBLIC.
        ArrayList noteData = new ArrayList(2);
        DataObject noteDO = getNote(notesId);
        Row noteRow = noteDO.getRow("SDPNotes");
        noteData.add(noteRow.get("DESCRIPTION"));
        noteData.add(noteRow.get("ISPUBLIC"));
        return noteData;
    }

    
    public List getNotesFor(Long id, String module) throws Exception {
        return getNotesFor(id, module, null);
    }

    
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
        addNotesToSQL(sql, id, mappingTable, colName, mainTable);
        addAaaUserToSQL(sql, "USERID", mainTable, "NotesOwner");

        sql.setCriteria(new Criteria(Column.getColumn(mappingTable, colName), new Long(id.longValue()), 0));
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);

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
                if(module.equals("Problem")){
                    desc = NotesAPIUtil.getInstance(module).parseAndValidateUserMentions(desc);
                    // Decoding after the mention parse and before the encode below keeps text that
                    // is already encoded from being encoded twice. Only Problem notes take this
                    // path.
                    desc = XSSEncoder.getInstance().decodeHTML(desc);
                }
                desc = XSSEncoder.getInstance().encodeHTML(desc);
                desc = desc.replace("\r\n", "<br>");
                if (desc != null) {
                    // CRLF must be replaced before the bare LF, so "a\r\nb" becomes "a<br>b"; in
                    // the other order it would become "a\r<br>b".
                    desc = desc.replaceAll("\r\n", "<br>");
                    desc = desc.replaceAll("\n", "<br>");
                }
                // Get the owner of that note
                Criteria crit1 = new Criteria(Column.getColumn("NotesOwner", "USER_ID"), curRow.get("USERID"), 0);
                // The owner row is matched from the NotesOwner join by the note's USERID.
                Row userRow = dataObject.getRow("NotesOwner", crit1);


                HashMap map = new HashMap();
                map.put("USERID", curRow.get("USERID"));
                map.put("USERNAME", userRow.get("FIRST_NAME"));
                if ("Change".equalsIgnoreCase(module)) {
                    // Change notes are formatted for the given userID, which is null when the
                    // two-argument overload is used. Other notes use the current user.
                    map.put("RECORDEDDATE", ChangeManagementUtil.getInstance().getTimeAsString(userID, (Long) curRow.get("RECORDEDDATE")));
                }else{
                    // Fall back to RECORDEDDATE for notes never updated. "N/A" is shown when there
                    // is no time.
                    Long updatedTime = curRow.getLong("UPDATEDTIME");
                    if(updatedTime == null) {
                        updatedTime = curRow.getLong("RECORDEDDATE");
                    }
                    map.put("RECORDEDDATE", SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(),updatedTime, "N/A"));
                }
                map.put("DESCRIPTION", desc);
                map.put("NOTESID", curRow.get("NOTESID"));
                // ISPUBLIC is unboxed, so a null value throws NullPointerException.
                boolean isPublic = (Boolean) curRow.get("ISPUBLIC");
                if(isPublic){
                    map.put("SCOPE", "Public");
                }else{
                    map.put("SCOPE", "Private");
                }
                // Each entry is a map with USERID, USERNAME, RECORDEDDATE, DESCRIPTION, NOTESID
                // and SCOPE.
                list.add(map);
            }
        }
        return list;
    }

    /**
     * Returns maps like getNotesFor, but without USERID. Any exception is logged and the list
     * gathered so far is returned, possibly empty.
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
                    // Notes never updated fall back to their creator and creation time.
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
                    // Null or empty text is stored as it is, without mention parsing or encoding.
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


    public Long addNote(Long value, HttpServletRequest request, String module) throws Exception {
        return addNote(value, request, module, null);
    }

    /**
     * A null userID means the current user. Any module other than "Change" (ignoring case) writes
     * to the Problem tables.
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
        UpdateQueryImpl uql = new UpdateQueryImpl(mainTable);
        Criteria crit = new Criteria(Column.getColumn(mainTable, columnName), value, 0);
        uql.setCriteria(crit);
        uql.setUpdateColumn("NOTESPRESENT", new Boolean(true));
        // This flag update is written on its own, before the notes, mapping and history rows are
        // added below.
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
        dataObject.addRow(mappingRow);
        // Set History
        Row historyRow = createHistoryRow(value, userID, "ADD", module);
        // Add this history to the WDO
        dataObject.addRow(historyRow);
        // Add a row to add the note details
        dataObject.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"),"Note","",request.getParameter("notesText"),module));
        // The notes, mapping, history and diff rows are written in one add call.
        ResourcesUtil.getInstance().add(dataObject);
        // Return the generated Note id
        return (Long) dataObject.getFirstValue("SDPNotes", "NOTESID");
        
    }

   
    /**
     * A "Change" module, ignoring case, selects the change history table; anything else selects
     * the problem history table.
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
     * The module is chosen the same way as in createHistoryRow, so the diff lands beside its
     * history row.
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

    public void updateNote(Long notesId, HttpServletRequest request, String module, Long id) throws Exception{
        updateNote(notesId, request, module, id, null);
    }

    public void updateNote(Long notesId, HttpServletRequest request, String module, Long id, Long userID) throws Exception{
        if(userID == null){
         userID=   HdServiceDeskUtil.getInstance().getUserId();
        }        
        DataObject dataObject = getNote(notesId);
        Row notesRow = dataObject.getRow("SDPNotes");
        // Get the PrevValue;
        String prevValue = (String)notesRow.get("DESCRIPTION");
        notesRow.set("DESCRIPTION", request.getParameter("notesText"));
        // RECORDEDDATE is overwritten on every edit, so it holds the time of the last change, not
        // the time of creation.
        notesRow.set("RECORDEDDATE", Long.valueOf(System.currentTimeMillis()));
        
        // Only the note's owner may edit it. The row has already been changed in memory, but the
        // exception is thrown before anything is written.
        if(!(userID.equals(notesRow.get("USERID")))){
                logger.log(Level.SEVERE, "ECODE-006: Update Note :User does not have permission to edit others' notes" + notesId);
                throw new Exception("ECODE-006: Update Note :User does not have permission to edit others' notes")  ;
        }else{
            notesRow.set("USERID", userID);
        }
        
        // Scope follows the presence of the isPublic parameter, not its value. A missing parameter
        // makes the note private.
        if(request.getParameter("isPublic") != null){
            notesRow.set("ISPUBLIC", new Boolean(true));
        }else{
            notesRow.set("ISPUBLIC", new Boolean(false));
        }
        Row historyRow = createHistoryRow(id, userID, "UPDATE", module);
        dataObject.addRow(historyRow);
        dataObject.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"),"Note",prevValue, request.getParameter("notesText"),module));
        // The note is updated, and its history rows are added, in the single update below.
        dataObject.updateRow(notesRow);
        ResourcesUtil.getInstance().update(dataObject);
    }

}
