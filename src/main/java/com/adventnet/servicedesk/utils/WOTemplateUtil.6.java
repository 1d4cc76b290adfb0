package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class WOTemplateUtil{	
	private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());
	private static SDAuthorizationUtil sdAuthUtil = null;	
	/**
	 * Clears the listed UDF columns for the given work orders, in the database when dobj is null,
	 * otherwise in the rows of dobj. Only names containing "udf_" are used, and their third
	 * "_"-separated part must be a number (the column alias id), or parsing throws.
	 */
	protected void resetUDFFields(Long[] woIDs, ArrayList fieldNames,DataObject dobj) throws Exception{
		logger.log(Level.FINE,"in resetUDFFields for fields : "+fieldNames);
		Iterator fnIter = fieldNames.iterator();
		if(dobj == null) {
			// resetting directly to the database
			Map<String, UpdateQuery> updateQueryMap = new HashMap<String, UpdateQuery>();
			UpdateQuery updateQuery = null;
			while(fnIter.hasNext()){
				String fName = (String)fnIter.next();
				if(fName.indexOf("udf_") >=0 ){
					String[] arr = fName.split("_");
					Long columnAliasId = new Long(arr[2]);
					logger.log(Level.FINE,"Checking UDF field "+ columnAliasId);
					JSONObject udfObj = RequestTemplateCacheUtil.getInstance().getUDFDetails(columnAliasId);
					if(udfObj!= null){
						String tableName = udfObj.get("table_name").toString();
						String colName = udfObj.get("column_name").toString();
						String aliasName = udfObj.get("alias_name").toString();
						// One update query per table, so several removed fields stored in the same
						// table are cleared by a single UPDATE over all woIDs.
						updateQuery = updateQueryMap.get(tableName);
						if(updateQuery == null){
							Criteria cri = new Criteria(Column.getColumn(tableName, "WORKORDERID"),woIDs,8);
							updateQuery = new UpdateQueryImpl(tableName);
							updateQuery.setCriteria(cri);
							updateQueryMap.put(tableName,updateQuery);
						}
						updateQuery.setUpdateColumn(colName, null);
					}
				}
			}
			// Queries run only after every field is collected, so each table is updated once.
			Iterator updateQueryIter = updateQueryMap.keySet().iterator();
			while(updateQueryIter.hasNext()){
				String key = (String)updateQueryIter.next();
				ResourcesUtil.getInstance().update(updateQueryMap.get(key));
			}
		} else {
			// resetting to data object
			Map<String,Row> updateUDFRowMap = new HashMap<String,Row>();
			Row udfRow = null;
			while(fnIter.hasNext()){
				String fName = (String)fnIter.next();
				if(fName.indexOf("udf_") >=0 ){
					String[] arr = fName.split("_");
					Long columnAliasId = new Long(arr[2]);
					logger.log(Level.FINE,"Checking UDF field "+ columnAliasId);
					JSONObject udfObj = RequestTemplateCacheUtil.getInstance().getUDFDetails(columnAliasId);
					if(udfObj!= null){
						String tableName = udfObj.get("table_name").toString();
						String colName = udfObj.get("column_name").toString();
						String aliasName = udfObj.get("alias_name").toString();
						// The row is fetched only once, on the first matching field, and later
						// fields are set on that same row.
						if(udfRow==null && dobj.containsTable(tableName)){
							udfRow = dobj.getRow(tableName);
							updateUDFRowMap.put(tableName,udfRow);
						}
						udfRow.set(colName, null);
					}
				}
			}
			// Collected rows are written back to dobj only after every field has been set.
			Iterator updateRowIter = updateUDFRowMap.keySet().iterator();
			while(updateRowIter.hasNext()){
				String key = (String)updateRowIter.next();
				dobj.updateRow(updateUDFRowMap.get(key));
			}
		}
	}		
	/**
	 * Resets removed template fields in batches of 100 work orders, writing straight to the
	 * database.
	 */
	public void batchResetRemovedFields(String templateID, ArrayList removedFields) throws Exception{
		logger.log(Level.FINE,"in batchResetRemovedFields >>>  removedFields : "+removedFields);
		ArrayList<Long> woIDs = getWoidsToChange(templateID, removedFields);
		// Holds at most 100 ids, since it is flushed as soon as it reaches SLOT_SIZE.
		ArrayList<Long> processList = new ArrayList<Long>(101);
		int cnt=0,size=woIDs.size(),loops=0,SLOT_SIZE = 100;
		long t1 = System.currentTimeMillis();
		logger.log(Level.INFO,"batchResetRemovedFields >> fetched "+size+" items ");
		// The loop ends only when a fetch returns no rows or a count that is not a multiple of
		// 100. Each refetch starts again at offset 0, so it must return fewer rows as work orders
		// get reset, or the same ids come back.
		while(size > 0){
			for(;cnt<size;cnt++){
				Long woID = woIDs.get(cnt);
				processList.add(woID);
				if(processList.size() == SLOT_SIZE) {
					logger.log(Level.FINE,"processList size is "+processList.size() + " processList first is "+processList.get(0));
					long t2 = System.currentTimeMillis();
					// A null data object makes resetRemovedTemplateFields write to the database.
					resetRemovedTemplateFields(processList.toArray(new Long[0]), removedFields,null);
					logger.log(Level.FINE,"resetRemovedTemplateFields took "+(System.currentTimeMillis() - t2) );
					processList.clear();
					// Counts full batches only; the final partial batch is not included.
					loops++;
				}
			}
			
			// a slot-aligned fetch may mean more rows remain, so fetch again
			if(size % SLOT_SIZE == 0) {
				logger.log(Level.FINE,"batchResetRemovedFields :: get next lot of data");
				woIDs = getWoidsToChange(templateID, removedFields);
				size = woIDs.size();
				logger.log(Level.INFO,"batchResetRemovedFields >> fetched "+size+" items ");
				cnt = 0;
			}else {
				logger.log(Level.FINE,"batchResetRemovedFields >> not divisible by 100");
				// Flushes the remainder. For example, 250 ids give two full batches in the loop
				// and 50 here. When the size is a multiple of 100 the list is already empty.
				if(processList.size() > 0){
					resetRemovedTemplateFields(processList.toArray(new Long[0]), removedFields,null);
				}
				logger.log(Level.INFO,"batchResetRemovedFields >> Exiting. All data processed");
				break;
			}
		}
		logger.log(Level.INFO,"batchResetRemovedFields took "+(System.currentTimeMillis() - t1) +" in "+loops+" loops");
		logger.log(Level.FINE,"batchResetRemovedFields >> processList last batch size is "+processList.size());
		woIDs = null;
		
	}
	
	/**
	 * Returns at most 50000 ids, read from a single fetch starting at row 0. A full fetch is a
	 * multiple of 100, so the caller fetches again.
	 */
	private ArrayList<Long> getWoidsToChange(String templateID,ArrayList removedFields) throws Exception {
		logger.log(Level.FINE,"in getWoidsToChange");
		long t1 = System.currentTimeMillis();
		int FETCH_SIZE = 50000;
		SelectQuery woSql = getOptimizedFetchListquery(templateID,removedFields);
		Range range = new Range(0,FETCH_SIZE);
		
		woSql.setRange(range);
		
		CVTableModel mdl = HdAdminSelectQueryUtil.getInstance().getCVModel(woSql);
		long t4 = System.currentTimeMillis();
		long totalCnt = mdl.getTotalRecordsCount();
		boolean allFetched = false;
		int loop=0;
		
		ArrayList<Long> woIDs = new ArrayList<Long>(new Integer(FETCH_SIZE));
		int cnt = 0;
		logger.log(Level.FINE,"range is "+range);
		long t2 = System.currentTimeMillis();
		// Reading stops at the first null in column 0, which is taken as the end of the fetched
		// rows.
		for(;cnt<FETCH_SIZE;cnt++) {
			Long id = (Long) mdl.getValueAt(cnt, 0);
			if(id == null) {
				logger.log(Level.INFO,"id is null breaking loop at "+cnt);
				break;
			}
			woIDs.add(id);
		}
		logger.log(Level.INFO,"added "+(loop*FETCH_SIZE+cnt)+" wo till now to list in "+(System.currentTimeMillis() - t2) + " ms");
		
		allFetched = (loop*FETCH_SIZE+cnt) >= totalCnt;
		logger.log(Level.FINE,"time taken set list of length :"+(loop*FETCH_SIZE+cnt)+" time: "+(System.currentTimeMillis() -t1));
		logger.log(Level.FINE,"first data set fetched in "+(t4-t1)+ " ms");
		logger.log(Level.FINE," all data fetched in "+loop+" loops. " );
		logger.log(Level.INFO," woids to change "+woIDs.size());
		return woIDs;
	}
	
	/**
	 * Builds the query for work orders of the template that still match the criteria built from
	 * the removed fields.
	 */
	private SelectQuery getOptimizedFetchListquery(String templateID,ArrayList removedFields) throws Exception{
		SelectQuery woSql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		woSql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		Criteria crit = null;
		
		Join joinWos = new Join("WorkOrder","WorkOrderStates" , new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},2);
		Join joinWOQ_inner = new Join("WorkOrder","WorkOrder_Queue" , new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},2);
		Join joinWOQ_left = new Join("WorkOrder","WorkOrder_Queue" , new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
		
	
		// With a single removed field at most one branch applies, so inner joins are used and at
		// most one column is checked.
		if(removedFields.size() == 1){
			// inner join since we are checking null
			if(removedFields.contains("category")||removedFields.contains("subcategory")||removedFields.contains("item")||removedFields.contains("priority")|| removedFields.contains("level")||removedFields.contains("technician") ||removedFields.contains("impact") ||removedFields.contains("impactdetails")||removedFields.contains("urgency") || removedFields.contains("requesttype")){
				woSql.addJoin(joinWos);
				String colName = null;
				if(removedFields.contains("category")) colName = "CATEGORYID";
				if(removedFields.contains("subcategory")) colName = "SUBCATEGORYID";
				if(removedFields.contains("item")) colName = "ITEMID";
				if(removedFields.contains("priority")) colName = "PRIORITYID";
				if(removedFields.contains("level")) colName = "LEVELID";
				if(removedFields.contains("technician")) colName = "OWNERID";
				if(removedFields.contains("impact")) colName = "IMPACTID";
				if(removedFields.contains("impactdetails")) colName = "IMPACTDETAILS";
				if(removedFields.contains("urgency")) colName = "URGENCYID";
				if(removedFields.contains("requesttype")) colName = "REQUESTTYPEID";
				
				crit = new Criteria(Column.getColumn("WorkOrderStates",colName), null, 1);
			}else if(removedFields.contains("mode")){
				crit = new Criteria(Column.getColumn("WorkOrder","MODEID"),null,1);
			}else if(removedFields.contains("group")){
				// Only an inner join is added for group, so only work orders that have a queue row
				// are selected.
				woSql.addJoin(joinWOQ_inner);
			}
		}else{ // left join
			
			// Left joins keep work orders that lack a WorkOrder_Queue row. The conditions are
			// ORed, so a match on any removed field selects the work order.
			woSql.addJoin(joinWos);
			if(removedFields.contains("group")){
				woSql.addJoin(joinWOQ_left);
				if(crit == null)crit = new Criteria(Column.getColumn("WorkOrder_Queue", "QUEUEID"),null,1);
				else crit = crit.or(Column.getColumn("WorkOrder_Queue", "QUEUEID"),null,1);
			}
			if(removedFields.contains("mode")){
				if(crit == null)crit = new Criteria(Column.getColumn("WorkOrder", "MODEID"),null,1);
				else crit = crit.or(Column.getColumn("WorkOrder", "MODEID"),null,1);
			}
			Iterator iter = removedFields.iterator();
			
			while(iter.hasNext()){
				String fldName = (String)iter.next();
				String colName = "";
				
				if(fldName.equals("category")) colName = "CATEGORYID";
				if(fldName.equals("subcategory")) colName = "SUBCATEGORYID";
				if(fldName.equals("item")) colName = "ITEMID";
				if(fldName.equals("priority")) colName = "PRIORITYID";
				if(fldName.equals("level")) colName = "LEVELID";
				if(fldName.equals("technician")) colName = "OWNERID";
				if(fldName.equals("impact")) colName = "IMPACTID";
				if(fldName.equals("impactdetails")) colName = "IMPACTDETAILS";
				if(fldName.equals("urgency")) colName = "URGENCYID";
				if(fldName.equals("requesttype")) colName = "REQUESTTYPEID";
				
				logger.log(Level.FINE,"getOptimizedFetchListquery >> fldName : "+fldName+" colName : "+colName);
				if(!colName.equals("")){
					if(crit == null)crit = new Criteria(Column.getColumn("WorkOrderStates", colName),null,1);
					else crit = crit.or(Column.getColumn("WorkOrderStates", colName),null,1);
				}
			}
			
		}
		// The UDF part is always added, for both standard and UDF fields.
		crit = addUDFQuerytoFetchList(removedFields,woSql,crit);
		// templateID must parse as a Long. The template condition is ANDed with the field
		// conditions, so other templates are never selected.
		Criteria finalCrit = new Criteria(Column.getColumn("WorkOrder", "TEMPLATEID"),new Long(templateID),0);
		if(crit != null){
			logger.log(Level.FINE,"1112224344 criteria is "+crit);
			finalCrit = finalCrit.and(crit);
		}
		woSql.setCriteria(finalCrit);
		// The SQL string is built only for the log line below.
		String query = RelationalAPI.getInstance().getSelectSQL(woSql);
		logger.log(Level.FINE,"optimized select obj "+woSql);
		logger.log(Level.FINE,"getOptimizedFetchListquery >> optimized select query "+query);
		return woSql;
	}
	
	/**
	 * Every entry of removedFields is parsed as a UDF name whose third "_"-separated part is the
	 * column alias id. The result is ORed with any existing criteria.
	 */
	protected Criteria addUDFQuerytoFetchList(ArrayList removedFields,SelectQuery woSql, Criteria crit)throws Exception{
		Join joinWOF_inner = new Join("WorkOrder",MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},2);
		Join joinWOF_left = new Join("WorkOrder",MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
		// A single field uses an inner join to WorkOrder_Fields. Several fields use a left join so
		// that work orders without that row still appear.
		if(removedFields.size() == 1){
			woSql.addJoin(joinWOF_inner);
			String fName = (String)removedFields.get(0);
			String[] arr = fName.split("_");
			Long columnAliasId = new Long(arr[2]);
			JSONObject udfObj = RequestTemplateCacheUtil.getInstance().getUDFDetails(columnAliasId);
			String colName = udfObj.get("column_name").toString();
			
			if(colName!= null){
				if(crit == null)crit = new Criteria(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), colName), null,1);
				else{
					Criteria crit1 = new Criteria(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), colName), null,1);
					crit = crit.or(crit1);
				}
			}
		}else{
			woSql.addJoin(joinWOF_left);
			Iterator fnIter = removedFields.iterator();
			while(fnIter.hasNext()){
				String fName = (String)fnIter.next();
				String[] arr = fName.split("_");
				Long columnAliasId = new Long(arr[2]);
				JSONObject udfObj = RequestTemplateCacheUtil.getInstance().getUDFDetails(columnAliasId);
				String colName = udfObj.get("column_name").toString();
				
				if(colName!= null){
					if(crit == null)crit = new Criteria(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), colName), null,1);
					else crit = crit.or(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), colName), null,1);
				}
			}
		}
		logger.log(Level.FINE,"addUDFQuerytoFetchList >> criteria is "+crit);
		logger.log(Level.FINE,"addUDFQuerytoFetchList >> SQL is "+woSql);
		
		return crit;
	}
	
	
	public ArrayList getWOBulkEditFields() throws Exception{
		return getWOBulkEditFields(null);
	}
		
	/**
	 * The order of these ids sets the position of each bulk edit field. SITEID appears only when
	 * sites exist, and SERVICE only when sites exist or Assets is enabled.
	 */
	protected String[] getBaseFLId() throws Exception {
		String[] baseFLId = null;
		if( HdServiceDeskUtil.getInstance().getAllSite().size()>0 ){
			baseFLId = new String [] { "REQUESTTYPEID", "STATUSID","IMPACTID","IMPACTDETAILS","URGENCYID","MODEID", "PRIORITYID","LEVELID","CATEGORYID","SITEID", 
					"SUBCATEGORYID","GROUPID","ITEMID", "TECHNICIANID","SERVICE" };
		} else if(HdServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
			baseFLId = new String[] { "REQUESTTYPEID", "STATUSID","IMPACTID","IMPACTDETAILS","URGENCYID","MODEID", "PRIORITYID","LEVELID","CATEGORYID","GROUPID", 
					"SUBCATEGORYID", "TECHNICIANID","ITEMID","SERVICE" };
		} else{
			baseFLId = new String[] { "REQUESTTYPEID", "STATUSID","IMPACTID","IMPACTDETAILS","URGENCYID","MODEID", "PRIORITYID","LEVELID","CATEGORYID","GROUPID", 
					"SUBCATEGORYID", "TECHNICIANID","ITEMID" };	
		}
		
		return baseFLId;
	}
	
	public ArrayList getWOBulkEditFields(HttpServletRequest request) throws Exception{
		ArrayList fields = getDefaultFields();
		String[] baseFLId = getBaseFLId();
		sdAuthUtil.isUserPermitted(request,"AssigningTechnician");
		HashMap hash = new HashMap();
		int i=0;
		// Maps each column name to its index, which becomes its position.
		for(i=0;i<baseFLId.length;i++)
			 hash.put(baseFLId[i], i);
		// Removal works on a copy so the iterator over fields is not disturbed. The copy holds the
		// same FieldDetail objects, so positions set below show in posFields.
		ArrayList posFields= (ArrayList)fields.clone();
		Iterator fdIter = fields.iterator();
		int strLength = baseFLId.length;
		while(fdIter.hasNext()){	
			FieldDetail fd = (FieldDetail)fdIter.next();
			if(fd.getName().equals("STATUSID")){
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinitionFGA(request)));
			}
			String fieldName = fd.getName();
				// Text and requester fields are excluded from bulk edit.
				if((!"TITLE".equals(fieldName))&&(!"DESCRIPTION".equals(fieldName))&&(!"RESOLUTION".equals(fieldName))&&(!"REQUESTERDETAILS".equals(fieldName))&&(!"EMAILCC".equals(fieldName))&&!"REQUESTER_NAME".equals(fieldName))
				{
					fd.setPosition((Integer)hash.get(fieldName));
				}else
				{
					posFields.remove(fd);
				}
			if("SERVICE".equals(fieldName)&&!HdServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
				posFields.remove(fd);
			}
			if(fd.getName().equals("SITEID")){

				Map sites =  WorkOrderUtil.getInstance().siteDefinition();		
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(sites));	

			}
            // GROUPID is skipped here under an MSP license without an SCP license. TECHNICIANID
            // always gets these values.
            if(!(ServiceDeskUtil.getInstance().isMSPLicense() && !ServiceDeskUtil.getInstance().isSCPLicense() && fd.getName().equals("GROUPID")) && (fd.getName().equals("TECHNICIANID") || fd.getName().equals("GROUPID")))
            {
				addSGTAllowedValuesForFeildDetails(fd);
			}
		}
		Collections.sort(posFields,FieldDetail.FIELD_POSITION_ASC);
		fields = getUDFFields();
		ArrayList posFields1= (ArrayList)fields.clone();
		Iterator fdIter1 = fields.iterator();
		// UDF positions continue after the base fields. With 13 base ids, UDFs get 14, 15 and so
		// on.
		while(fdIter1.hasNext()){
			FieldDetail fd = (FieldDetail)fdIter1.next();
			strLength++;
			fd.setPosition(strLength);
		}
		Collections.sort(posFields1,FieldDetail.UDF_FIELD_TYPE_ASC);
		// UDF fields always come after the base fields, sorted by UDF field type.
		posFields.addAll(posFields1);
		return posFields;
	}	
	
	/**
	 * Uses the current user's type.
	 */
	public Boolean templateColRenderable(String templateID,String fieldName )throws Exception{
		String userType = HdServiceDeskUtil.getInstance().getUserType();
		return templateColRenderable(templateID,fieldName,userType);
	}	
	public Boolean templateColRenderable(String templateID,String fieldName ,String userType)throws Exception{
		Set allFieldSet = getAllTemplateFieldSet();
		String templateName = getTemplateName(new Long(templateID));
		Set templateFieldSet = getTemplateFieldSet(templateName,userType);
		
		// Fields that are neither template fields nor UDFs are always renderable. Names are
		// compared in lower case.
		if(allFieldSet.contains(fieldName.toLowerCase()) || fieldName.indexOf("UDF")>=0){
			if(fieldName.indexOf("UDF")>=0){
				HashMap udfMap = getDynamicFieldNameMap();
				// Every UDF name passed in needs an entry in this map, or toString throws.
				fieldName = udfMap.get(fieldName).toString(); 
			}
			fieldName = fieldName.toLowerCase();
			if(templateFieldSet.contains(fieldName)){
				return true;
			}
			else{
				return false;
			}
		}
		return true;
	}
	
	
	
	
	
}
