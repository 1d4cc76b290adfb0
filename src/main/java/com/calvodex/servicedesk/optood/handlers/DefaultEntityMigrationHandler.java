/*
 * Migrates one entity type's records from the local database to the cloud service desk. It counts
 * and pages record ids from local tables, fetches each record as JSON and rewrites it into the
 * shape the cloud API accepts. init must run first, because it stores the entity details, the
 * cloud portal URL, an access token and the migration time window that later calls read.
 * getTotalCount must run before getNextBatch, since it parses the table and key column and picks
 * the created-time column that batching reuses. setUdfFieldsMap fills the custom-field key map
 * that getTransformedEntityData applies, and the empty or null defaults are hooks an overriding
 * handler can replace.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.authentication.oauth.util.OauthOpOdMigUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.optood.util.SdpODUrlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultEntityMigrationHandler implements EntityDataHandlerIfc {
	
	
	/**
	 * Name of the entity being migrated, used to look up the plural name, to pick the created-time
	 * column and to find the record's object inside the fetched JSON.
	 */
	protected String entityName;
	
	/**
	 * Inclusive window bounds copied from the core config in init; non-admin records are only
	 * counted and batched when a time column falls inside them.
	 */
	protected long startTime, endTime;
	
	/**
	 * Set by getTotalCount from the part of the primary key definition before the colon, so it
	 * stays null until that method has run.
	 */
	protected String entityTableName;
	
	protected String entityColumnName;
	
	protected EntityDetailsForm entityDetails;
	
	/**
	 * Holds only the two keys "ondemand_url" and "accessToken", written in init and read by
	 * getODUdfFieldsJSON.
	 */
	protected Map<String, String> odUrlMap = new HashMap<>();
	
	/**
	 * Maps a local custom-field key such as udf_sline_42 to the cloud field_key, filled by
	 * setUdfFieldsMap; any udf key missing from it is dropped during transformation.
	 */
	protected Map<String,String> udfFieldsMap = new HashMap<>();
	
	private static Logger logger = Logger.getLogger(DefaultEntityMigrationHandler.class.getName());
	
	private OPtoODCoreConfig coreConfig = null;
	
	protected String entityCreatedTimeField;
	
	protected String entityLastUpdatedTimeField;
	
	public DefaultEntityMigrationHandler() {
		logger.log(Level.INFO, "DefaultEntityMigrationHandler instantiated");
	}

	@Override
	public void init(EntityDetailsForm entityDetails, OPtoODCoreConfig config) throws Exception {
		this.entityDetails = entityDetails;
		entityName = entityDetails.getEntityName();
		coreConfig = config;
		
		// Builds the portal base URL from the data center's domain plus "/app/" and the portal
		// name; the API paths are appended to it later.
		String ondemand_url = SdpODUrlUtil.getInstance().getDomainUrlForOdDc(coreConfig.getCloudDataCenter()) + "/app/" + coreConfig.getCloudPortalName();
		odUrlMap.put("ondemand_url", ondemand_url);
		// The token is fetched once here and reused for every later cloud request made by this
		// handler.
		odUrlMap.put("accessToken", OauthOpOdMigUtil.getInstance().getAccessTokenValue(coreConfig.getCredentialID()));
		
		startTime = coreConfig.getBoundryToStart();
		endTime = coreConfig.getBoundryToEnd();
	}

	@Override
	public String getPluralName() throws Exception {
		return Entity.getByName(entityName).getPluralName();
	}
	
	@Override
	public String getEntityJsonName() throws Exception {
		return entityName;
	}

	@Override
	public Map getUdfModuleMap() throws Exception{
		return new HashMap<>();
	}
	
	@Override
	public Long getTotalCount() throws Exception {
		logger.log(Level.INFO,"DefaultEntityMigrationHandler getTotalCount() instantiated");
		
			// The definition has the form TABLE:COLUMN, for example "WorkOrder:WORKORDERID" gives
			// table WorkOrder and column WORKORDERID. A definition without a colon makes indexOf
			// return -1, and substring(0, -1) then throws.
			String primaryKeyDefinition = entityDetails.getPrimaryKeyDefinition();
			int index = primaryKeyDefinition.indexOf(":");
			entityTableName = primaryKeyDefinition.substring(0, index);
			entityColumnName = primaryKeyDefinition.substring(index+1, primaryKeyDefinition.length());
			
			entityCreatedTimeField="CREATEDTIME";
			
			// Task records keep their creation time in CREATEDDATE, and every other entity uses
			// CREATEDTIME.
			if("task".equals(entityName)) {
				entityCreatedTimeField="CREATEDDATE";
			}
			
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(entityTableName));
			// Lets an overriding handler add joins or criteria first; any criteria it sets are
			// ANDed with the time window further down instead of being replaced.
			sql = getEntitySelectQuery(sql);
			
			Column col=Column.getColumn(entityTableName,entityColumnName);
			sql.addSelectColumn(col.count());
			
			// Admin entities are counted without any time filter.
			if(!entityDetails.isAdminEntity()) {
				Criteria criteria = new Criteria(Column.getColumn(entityTableName, entityCreatedTimeField), startTime, 5);
				criteria = criteria.and(Column.getColumn(entityTableName, entityCreatedTimeField), endTime, 6);
				
				// For requests, a record also qualifies when its last technician update falls
				// inside the window. This is reached through WorkOrderStates joined under the
				// alias wosaliasname, so the window becomes (created in range) OR (updated in
				// range).
				if("request".equals(entityName)) {
					
					entityLastUpdatedTimeField = "LAST_TECH_UPDATE";
					
					sql.addJoin(new Join("WorkOrder","WorkOrderStates",new String[] {"WORKORDERID"},new String[] {"WORKORDERID"},"WorkOrder","wosaliasname",1));
					
					Criteria startEndTimeCriteria = new Criteria(Column.getColumn("wosaliasname", entityLastUpdatedTimeField), startTime, 5);
					startEndTimeCriteria = startEndTimeCriteria.and(Column.getColumn("wosaliasname", entityLastUpdatedTimeField), endTime, 6);
					criteria = criteria.or(startEndTimeCriteria);
				}

				criteria = (sql.getCriteria() != null) ? criteria.and(sql.getCriteria()) : criteria;
				sql.setCriteria(criteria);
			}

			logger.log(Level.INFO,"DefaultEntityMigrationHandler getTotalCount sql ::::::"+sql.toString());
			return DButilities.getInstance().executeAndGetCountFromDB(sql, 1);
	}
	
	/**
	 * Returns the next page of at most BATCH_SIZE ids, sorted on the key column. When a last
	 * processed id is recorded, a criterion on the key column relative to that id resumes after
	 * the previous batch. Relies on entityTableName, entityColumnName and entityCreatedTimeField
	 * set by getTotalCount.
	 */
	@Override
	public ArrayList<Long> getNextBatch() throws Exception {
		logger.log(Level.INFO,"DefaultEntityMigrationHandler getNextBatch() instantiated");
		
		Long lastProcessedID = 0L;
		
		Criteria criteria = null;
		
		ArrayList<Long> entityIdList = new ArrayList<>();
	
		SelectQueryImpl entityQuery = new SelectQueryImpl(Table.getTable(entityTableName));
		entityQuery = getEntitySelectQuery(entityQuery);
		
		entityQuery.addSelectColumn(Column.getColumn(entityTableName, entityColumnName));
		
		entityQuery.addSortColumn(new SortColumn(Column.getColumn(entityTableName, entityColumnName), false));
		
		if(entityDetails.getLastProcessedID() != null) {
			lastProcessedID = entityDetails.getLastProcessedID();
			criteria =  new Criteria(Column.getColumn(entityTableName, entityColumnName), lastProcessedID, 7);
		}
		
		if(!entityDetails.isAdminEntity()) {
			// The created-time column is selected as well as the key; only the key value is read
			// back below.
			entityQuery.addSelectColumn(Column.getColumn(entityTableName, entityCreatedTimeField));
			Criteria startEndTimeCriteria = new Criteria(Column.getColumn(entityTableName, entityCreatedTimeField), startTime, 5);
			startEndTimeCriteria = startEndTimeCriteria.and(Column.getColumn(entityTableName, entityCreatedTimeField), endTime, 6);
			
			if("request".equals(entityName)) {
				
				entityLastUpdatedTimeField = "LAST_TECH_UPDATE";
				
				entityQuery.addJoin(new Join("WorkOrder","WorkOrderStates",new String[] {"WORKORDERID"},new String[] {"WORKORDERID"},"WorkOrder","wosaliasname",1));
				Criteria UpdatedTimeCriteria = new Criteria(Column.getColumn("wosaliasname", entityLastUpdatedTimeField), startTime, 5);
				UpdatedTimeCriteria = UpdatedTimeCriteria.and(Column.getColumn("wosaliasname", entityLastUpdatedTimeField), endTime, 6);
				startEndTimeCriteria = startEndTimeCriteria.or(UpdatedTimeCriteria);
				
				
			}
			// The resume criterion and the time window are combined with AND; with no last
			// processed id the window alone is used.
			criteria = (criteria != null) ? criteria.and(startEndTimeCriteria) : startEndTimeCriteria;
		}
		
		// Admin entities with no last processed id get no added criteria at all, so the query
		// keeps only what getEntitySelectQuery set.
		if(criteria != null) {
			criteria = (entityQuery.getCriteria() != null) ? criteria.and(entityQuery.getCriteria()) : criteria;
			entityQuery.setCriteria(criteria);
		}
			
		Range range=new Range(1,OPtoODConstants.BATCH_SIZE);
		entityQuery.setRange(range);
		logger.log(Level.INFO,"DefaultEntityMigrationHandler getNextBatch sql ::::::"+entityQuery.toString());
		DataObject dob = DataAccessUtil.getInstance().get(entityQuery);
		// When the result holds no rows for the table, an empty list is returned, which tells the
		// caller there is nothing left to batch.
		if(dob.containsTable(entityTableName)){
			Iterator itr = dob.getRows(entityTableName);
			while (itr.hasNext()){
				Row row = (Row) itr.next();
				entityIdList.add((Long)row.get(entityColumnName));
			}
		}
		return entityIdList;
	}
	
	/**
	 * Lists the child records of the current parent record by matching the child's foreign key
	 * column to the parent's primary key value. Both definitions use TABLE:COLUMN, but only the
	 * column part of the foreign key is read, and it is looked up on the child's primary key
	 * table.
	 */
	@Override
	public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception
	{
		logger.log(Level.INFO,"DefaultEntityMigrationHandler getSubEntityIdList instantiated");
			Long primaryKeyValue = entityDetails.getPrimaryKeyValue();
			
			ArrayList<Long> subEntityIdList = new ArrayList<>();
	
			String primaryKeyDefinition = subEntityDetails.getPrimaryKeyDefinition();
			String foreignKeyDefinition = subEntityDetails.getForeignKeyDefinition();
	
			int index = primaryKeyDefinition.indexOf(":");
			String tableName = primaryKeyDefinition.substring(0, index);
			String primaryKeyColumn = primaryKeyDefinition.substring(index+1, primaryKeyDefinition.length());
	
			int index1 = foreignKeyDefinition.indexOf(":");
			String foreignKeyColumn = foreignKeyDefinition.substring(index1+1,foreignKeyDefinition.length());
	
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
			// Every column is selected, but only the child's primary key value is collected from
			// each row.
			sql.addSelectColumn(Column.getColumn(tableName, "*"));
			Criteria criteria = new Criteria(Column.getColumn(tableName, foreignKeyColumn),primaryKeyValue,0);
			sql.setCriteria(criteria);
			logger.log(Level.INFO,"DefaultEntityMigrationHandler getSubEntityIdList sql :::::::"+sql.toString());
			
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			if(dob.containsTable(tableName)){
				Iterator itr = dob.getRows(tableName);
				while (itr.hasNext()){
					Row row = (Row) itr.next();
					subEntityIdList.add((Long)row.get(primaryKeyColumn));
				}
			}
			
			return subEntityIdList;
	}
	
	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		logger.log(Level.INFO,"DefaultEntityMigrationHandler getData() instantiated");
		// Fetches the single current record by its primary key value and then hands it to
		// getTransformedEntityData.
		JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName, entityDetails.getPrimaryKeyValue(), null, null, null, null, entityDetails.getApiFramework());
		return getTransformedEntityData(entityData);
	}
	
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception
	{
		logger.log(Level.INFO,"DefaultEntityMigrationHandler getTransformedEntityData instantiated");
			// The response nests the record under the entity name, for example {"request": {...}}.
			// The nested object is edited in place and the outer object is returned.
			JSONObject entityJSON = (JSONObject) entityData.get(entityName);
			
			Map<String,String> optoodAttributeMap = getOPtoODAtrributeMap();
			
			if(optoodAttributeMap != null) {
				// Each mapped attribute is copied to its new name and the old key is removed, so
				// local names become the cloud names. With the default null map nothing is
				// renamed.
				for (Map.Entry<String, String> entry : optoodAttributeMap.entrySet()) {
					String attributeName = entry.getKey();
					if(entityJSON.has(attributeName))
					{
						entityJSON.put(entry.getValue(),entityJSON.get(attributeName));
						entityJSON.remove(attributeName);
					}
				}
			}
			
			// Builds a fresh udf_fields object holding only keys known to udfFieldsMap, each
			// renamed to its cloud field key. If setUdfFieldsMap has not filled the map, the
			// record is sent with an empty udf_fields.
			if(entityJSON.has("udf_fields"))
			{
				JSONObject udf_fields = (JSONObject) entityJSON.get("udf_fields");
				JSONObject modifiedJson = new JSONObject();
				
				Iterator<String> keys = udf_fields.keys();
				
				while (keys.hasNext()) {
					String key =  keys.next();
					if(udfFieldsMap.get(key) != null) {
						
						Object value = udf_fields.get(key);
						if(value != null && value != JSONObject.NULL) {
							
							if(key.startsWith("udf_pick_")) {
								value = removeInvalidCharsInUDFOptions(value.toString());
							}
							
							if(key.startsWith("udf_multiselect_")) {
								// Multi-select values are edited element by element inside the
								// existing array, so the array put below is the same object with
								// cleaned entries.
								JSONArray jsonArray = (JSONArray)value;
								for(int i=0;i<jsonArray.length();i++) {
									jsonArray.put(i, removeInvalidCharsInUDFOptions(jsonArray.getString(i)));
								}
							}
							
							if((value instanceof String) && ((key.startsWith("udf_sline_")) || (key.startsWith("udf_mline_")))) {
								value = convertToODSDPSafeString(value.toString());
							}
						}
						
						
						// Null values are still passed on under the mapped key, because only the
						// cleaning above is skipped for them.
						modifiedJson.put(udfFieldsMap.get(key), value);
					}
				}
				entityJSON.put("udf_fields", modifiedJson);
			}
			return entityData;
	}
	
	@Override
	public Map<String, String> getOPtoODAtrributeMap() throws Exception {
		return null;
	}
	
	@Override
	public Criteria getUDFCriteria() throws Exception {
		return null;
	}
	
	@Override
	public ArrayList<String> getDependentsList() throws Exception {
		return new ArrayList<>();
	}
	
	@Override
	public boolean hasUDFFields() throws Exception {
		logger.log(Level.INFO,"DefaultEntityMigrationHandler hasUDFFields() instantiated");
		// The default getUdfModuleMap is empty, so this returns false unless an overriding handler
		// supplies an "entity_name" entry.
		HashMap udfModuleMap = (HashMap) getUdfModuleMap();
		if(udfModuleMap.get("entity_name") != null){
			return true;
		}
		return false;
	}	
	
	@Override
	public void setUdfFieldsMap() throws Exception {
		logger.log(Level.INFO,"DefaultEntityMigrationHandler setUdfFieldsMap() instantiated");
		HashMap udfModuleMap = (HashMap) getUdfModuleMap();
		// Without a "module" entry nothing is queried and udfFieldsMap stays as it was; this is
		// the case for the default empty module map.
		if(udfModuleMap.get("module") != null)
		{
			SelectQuery columnaliasQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
			columnaliasQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
			columnaliasQuery.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
			columnaliasQuery.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
			columnaliasQuery.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
			
			Criteria criteria = null;
			
			if(udfModuleMap.get("tablename") != null) {
				// Limits aliases to the configured table; the handler's own UDF criteria, when
				// present, are ANDed in below.
				criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),udfModuleMap.get("tablename") , 2);
			}
			
			if(getUDFCriteria() != null) {
				criteria = (criteria != null) ? criteria.and(getUDFCriteria()) : getUDFCriteria();
			}
			
			if(criteria != null) {
				logger.log(Level.INFO, "criteria to get UDF list ::: "+ criteria);
				columnaliasQuery.setCriteria(criteria);
			}
			
			DataObject dob = DataAccessUtil.getInstance().get(columnaliasQuery);
			if(dob.containsTable("ColumnAliases")) {
				JSONObject udfFieldsJson = getODUdfFieldsJSON((String)(udfModuleMap.get("module")));
				if(udfFieldsJson.length() > 0) {
					Iterator itr = dob.getRows("ColumnAliases");
					while (itr.hasNext()){
						Row row = (Row) itr.next();
						String columnAliasID = ((Long)row.get("COLUMNALIASESID")).toString();
						// Alias names pass through the same markup cleaning as values before
						// lookup, so they match the names returned by the cloud.
						String aliasname = convertToODSDPSafeString((String)row.get("ALIASNAME"));
						String field_type = (String)row.get("FIELD_TYPE");
						
						// Rebuilds the local field key from the field type and alias id, for
						// example id 42 of type "Single Line" gives udf_sline_42. A type that
						// matches none of these branches stays as the raw type text and becomes
						// the map key as it is.
						if("Single Line".equals(field_type)) {
							field_type = "udf_sline_"+columnAliasID;
						}else if("Multi Line".equals(field_type)) {
							field_type = "udf_mline_"+columnAliasID;
						}else if("Pick List".equals(field_type) || "Radio".equals(field_type)) {
							field_type = "udf_pick_"+columnAliasID;
						}else if("Date/Time".equals(field_type) || "Date/Time Field".equals(field_type)) {
							field_type = "udf_date_"+columnAliasID;
						}else if("Numeric".equals(field_type) || "Numeric Field".equals(field_type)) {
							field_type = "udf_long_"+columnAliasID;
						}else if("Decimal".equals(field_type) || "Decimal Field".equals(field_type)) {
							field_type = "udf_decimal_"+columnAliasID;
						}else if("MultiSelect".equals(field_type) || "CheckBox".equals(field_type)) {
							field_type = "udf_multiselect_"+columnAliasID;
						}
						
						// The cloud lookup is by field name; a local field with no cloud field of
						// that name is only logged and left out of the map, so its values are
						// later dropped.
						if(udfFieldsJson.has(aliasname)) {
							udfFieldsMap.put(field_type, (String)udfFieldsJson.get(aliasname));
						}else {
							
							logger.log(Level.INFO,"ERROR : udf field not imported in OD. Field name :: "+aliasname);
						}
					}
				}
			}
		}
		logger.log(Level.INFO,"UDFmap for OP and OD udf fields  :::::::::::::::::: "+udfFieldsMap);
	}
	
	/**
	 * Decides whether every entity this one depends on, including the custom-field entities from
	 * the module map, has finished migrating. Returns false as soon as one unfinished dependent
	 * still has records to import.
	 */
	@Override
	public boolean isDependentsMigrated() throws Exception {
		
		ArrayList<String> allDependentsList = getDependentsList();
		
		if(!hasUDFFields() && allDependentsList.size() == 0) {
			return true;
		}else {
			
			HashMap udfModuleMap = (HashMap) getUdfModuleMap();
			Object udfNames = udfModuleMap.get("entity_name");
			
			if(udfNames != null) {
				if(udfNames instanceof ArrayList) {
					// This mutates the list returned by getDependentsList, which is safe with the
					// default because it returns a new list on each call.
					allDependentsList.addAll((ArrayList<String>)udfNames);
				}else {
					allDependentsList.add((String)(udfNames));
				}
			}
			
			DataObject entityDO = EntityMetaDataHandler.getInstance().getEntityDO(allDependentsList);
			
			// With no status rows for the dependents there is nothing to wait for, so migration
			// may proceed.
			if(entityDO == null || entityDO.isEmpty()) {
				return true;
			}else {
				int count =0;
				int entityCount = entityDO.size("OPToODEntityDetails");
				Iterator itr = entityDO.getRows("OPToODEntityDetails");
				while(itr.hasNext())
				{
					Row row = (Row) itr.next();
					Integer status = (Integer) row.get("STATUS");
					Long total_count = (Long) row.get("TOTAL_COUNT");
					String dependentName = (String) row.get("ENTITY_NAME");
					// Status 4 counts as done, as does status 3 with nothing to import
					if(status.intValue() == 4 || (status.intValue() == 3 && total_count.longValue() == 0L)) {
						count++;
					}
					else if(status.intValue() < 4 && total_count.longValue() != 0L) {
						logger.log(Level.INFO,"ERROR : " +dependentName+ " not yet imported in OD. Going to try after 2 minutes.");
						return false;
					}
				}
				if(count == entityCount) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Reads every cloud custom field of a module into a name to field_key object, paging 100 at a
	 * time sorted by id. For example, 250 fields take three requests with start_index 1, 101 and
	 * 201, stopping when has_more_rows is false.
	 */
	public JSONObject getODUdfFieldsJSON(String module) throws Exception
	{
		logger.log(Level.INFO,"DefaultEntityMigrationHandler getODUdfFieldsJSON() instantiated");
		
		JSONObject udfFieldsJson = new JSONObject();
		
		int start_index = 1;
		Boolean has_more_rows = true;
		
		String url = odUrlMap.get("ondemand_url");
		url = url+ "/api/v3/udf_fields";
		
		String accessToken = odUrlMap.get("accessToken");
		
		while(has_more_rows) {
			String input_data = "{\"list_info\": {\"row_count\": 100, \"start_index\": "+start_index+", \"fields_required\": [\"name\", \"field_key\", \"id\", \"field_type\"],"+
									"\"get_total_count\": true, \"search_criteria\": {\"field\": \"udf_module\", \"condition\": \"is\", \"value\": \""+module+"\"},"+
									" \"sort_fields\": [{\"field\": \"id\", \"order\": \"asc\"}]}}";
			
			JSONObject responseJSON = OPtoODMigrationUtil.getInstance().getResponseJSON(url, input_data, accessToken, "GET" ,null ,false);
			
			// An empty response also ends the loop, so a failed page returns whatever was
			// collected so far instead of looping forever.
			if(responseJSON.length() > 0) {
				JSONObject list_info = (JSONObject)responseJSON.get("list_info");	
				has_more_rows =list_info.getBoolean("has_more_rows");			
				JSONArray udfArray = (JSONArray)responseJSON.get("udf_fields");
				
				for(int i=0; i< udfArray.length();i++) {			
					JSONObject udfJson = (JSONObject)udfArray.get(i);
					udfFieldsJson.put(udfJson.get("name").toString(),udfJson.get("field_key").toString());
				}
				start_index+=100;
			}else
			{
				has_more_rows = false;
			}
			
		}
		if(udfFieldsJson != null) {
			logger.log(Level.INFO,"DefaultEntityMigrationHandler getODUdfFieldsJSON() udfFieldsJSON" +udfFieldsJson.toString());
		}
		return udfFieldsJson;
	}
	
	@Override
	public JSONObject getMetaDataJSON(String url,String entityName) {
		JSONObject meta = new JSONObject();
		meta.put("entity",entityName);
		// Only child records carry a URL in the meta block, because top-level records need none.
		if(entityDetails.getParentEntityName() != null) {
			meta.put("url",url);
		}
		// The delete-and-add marker is sent once: the flag is cleared here, so the next call on
		// the same details omits it.
		if(entityDetails.isBulkOperation()) {
			meta.put("isDeleteAndAdd",true);
			entityDetails.setIsBulkOperation(false);
		}
		return meta;
	}
	
	@Override
	public ArrayList<String> getHTMLFieldNames() {
		ArrayList<String> htmlFieldNames = new ArrayList<>();
		htmlFieldNames.add("description");
		return htmlFieldNames;
	}
	
	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		return new ArrayList<>();
	}
	
	/**
	 * Walks every top-level key except "meta", treats each value as a record object and cleans the
	 * fields named by getODSDPSafeStrFields. With the default empty list nothing changes.
	 */
	@Override
	public void handleODInvalidChars(JSONObject entityData) throws Exception {
		logger.log(Level.INFO,"DefaultEntityMigrationHandler handleODInvalidChars() instantiated");
			Iterator<String> keys = entityData.keys();
			
			while (keys.hasNext()) {
				String key = keys.next();
				logger.log(Level.INFO,"DefaultEntityMigrationHandler handleODInvalidChars() key ::::::::"+key);
				if (!"meta".equals(key)) {
					JSONObject entityJSON = (JSONObject)entityData.get(key);
					
					for (String safeStringField : getODSDPSafeStrFields()) {
						  if (entityJSON.has(safeStringField) && entityJSON.get(safeStringField) != null && entityJSON.get(safeStringField) != JSONObject.NULL) {
							  // optString is used after the null checks, so non-string values are
							  // converted to their text form before cleaning.
							  String str = entityJSON.optString(safeStringField);
							  entityJSON.put(safeStringField,convertToODSDPSafeString(str));
						  }
					}
				}
			}
	}
	
	
	// Drops the '<' that starts markup-like sequences (tags, comments, declarations)
	@Override
	public String convertToODSDPSafeString(String str) {
		ArrayList<String> patternList = new ArrayList<>();
		patternList.add("<!");
		patternList.add("<-");
		patternList.add("</");
		patternList.add("<[a-zA-Z]");
		for(String p : patternList) {

			// Patterns run in the listed order, and after each removal the matcher is rebuilt on
			// the shortened string so the search restarts at the beginning.
			Matcher matcher = Pattern.compile(p).matcher(str);

			while (matcher.find()) {
				int index = matcher.start();
				// Only the '<' at the match start is cut. For example, "a<<b" under "<[a-zA-Z]"
				// first becomes "a<b" and then "ab", and "</p>" becomes "/p>".
				str = str.substring(0, index) + str.substring(index + 1);

				matcher = Pattern.compile(p).matcher(str);
			}
		}
		return str;
	}
	
	@Override
	public String removeInvalidCharsInUDFOptions(String actualValue) {
		// Deletes every character in the class, then normalizeSpace trims the result and collapses
		// runs of whitespace. For example, "A & B" becomes "A  B" and then "A B", and "Hi (x)"
		// becomes "Hi x".
		return StringUtils.normalizeSpace(actualValue.replaceAll("[`#~%^&*(=+?|\\[\\]\\{}\\;\"<>\")]", ""));
	}
	
	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
		return sql;
	}
}
