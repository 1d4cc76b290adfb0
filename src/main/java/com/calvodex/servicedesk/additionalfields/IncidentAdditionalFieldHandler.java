/*
 * Manages additional (user-defined) fields for the incident module: adding, updating and deleting
 * them through the parent request handler, then keeping the reporting modules in step. The init
 * methods run the checks and build the table details. They report failure through
 * setInitSuccessful(false) and attach an error key through setResponseObj. addUDF, updateUDF and
 * deleteUDF then use the udfTableObj those init methods set. The field type picks the storage
 * table, single-value WorkOrder_Fields or multi-value WorkOrder_Multi_Fields, and that table fixes
 * the related tables and list views.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.DynamicColumnUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.zrmeinteg.modeler.DataModeler;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each public operation calls the superclass first and does reporting work only from the
 * superclass result and the field state set by the init methods.
 */
public class IncidentAdditionalFieldHandler extends RequestAdditionalFieldHandler{
	
	private static Logger logger = Logger.getLogger(IncidentAdditionalFieldHandler.class.getName());	
	
	public IncidentAdditionalFieldHandler(AdditionalFieldDetails obj, String entity_module) {
		super(obj, entity_module);
	}
	
	@Override
	public boolean addUDF()
	{
		boolean isUDfAdded = false;
		try{			
			// Exceptions are printed and swallowed, so the caller gets the status stored before
			// the failure, or false if the superclass call threw.
			isUDfAdded = super.addUDF();	
			udfFieldObj.getFieldtype();
	
			// Encrypted fields are never registered as reporting columns.
			if(!udfFieldObj.getIsEncrypted()){
				WorkOrderUtil.getInstance().updateZRAdditionalFields(udfTableObj.getTableNameForUDF(), udfFieldObj.getColumnname(), udfFieldObj.getAliasname(),udfFieldObj.isIscommon(),udfFieldObj.getFieldtype(),"Add");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return isUDfAdded;
	}
	
	/**
	 * Does its reporting work only when the superclass update succeeds: it drops the column under
	 * the old alias, re-registers it under the current alias and then clears tables left empty.
	 */
	@Override
	public boolean updateUDF()
	{
		boolean isUpdated = false;
		try{
			isUpdated = super.updateUDF();			
			if(isUpdated){
				udfFieldObj.getUpdatedParams();			
				String tableName = udfTableObj.getTableNameForUDF();
				String columnName = udfFieldObj.getColumnname();
				String fieldType = udfFieldObj.getFieldtype();
				String aliasName = udfFieldObj.getAliasname();
				boolean isCommon = udfFieldObj.isIscommon();
				// The old alias and common flag come from getOldUdfDetails, a JSON snapshot taken
				// before the update, so a rename or a change of scope can be undone in the
				// reporting module.
				String oldAliasName = getOldUdfDetails().get("aliasName").toString();
				boolean oldCommon = getOldUdfDetails().getBoolean("isCommon");		
				String zrtableName = tableName;
				ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
				
				// Remove the column registered under the old alias from the reporting module
				String moduleName = null;
				// The condition reduces to oldCommon, so any field that was common is removed from
				// "Request". For example, a field that was not common and has type CheckBox is
				// removed from the module mapped to WorkOrder_Multi_Fields.
				if((oldCommon && isCommon) || (oldCommon && !isCommon)){
					moduleName = "Request";
				}else if(!"MultiSelect".equalsIgnoreCase(fieldType) && !"CheckBox".equalsIgnoreCase(fieldType)){
					moduleName = sdUtil.getZRModuleName("WorkOrder_Fields");
				}else{
					moduleName = sdUtil.getZRModuleName("WorkOrder_Multi_Fields");
				}
				DataModeler.getInstance().removeColumn(moduleName, tableName, oldAliasName);
				if(!udfFieldObj.getIsEncrypted()){
					WorkOrderUtil.getInstance().updateZRAdditionalFields(zrtableName, columnName, aliasName,udfFieldObj.isIscommon(),fieldType,"Add");
				}
				// The module is looked up again from the table name, because moduleName was last
				// set for the removal step above.
				moduleName = sdUtil.getZRModuleName(zrtableName);
				ZRUDFHandler.getInstance().checkAndRemoveEmptyTableAtZRMEModules(zrtableName, moduleName, false);
			}
		}catch(Exception e){
			e.printStackTrace();
		}		
		return isUpdated;
	}
	
	@Override
	public boolean deleteUDF(){
		boolean delUDFStatus = false;			
		try{
			delUDFStatus = super.deleteUDF();			
			if(delUDFStatus){
				String tableName = udfTableObj.getTableNameForUDF();
				Boolean isCommon = udfFieldObj.isIscommon();
				if(!udfFieldObj.getIsEncrypted()){
					// Deletion passes a null field type with the "delete" action, since only the
					// table, column and alias identify the registered column.
					WorkOrderUtil.getInstance().updateZRAdditionalFields(tableName, udfFieldObj.getColumnname(), udfFieldObj.getAliasname(),isCommon,null,"delete");
				}
				String moduleName = ServiceDeskUtil.getInstance().getZRModuleName(tableName);
				ZRUDFHandler.getInstance().checkAndRemoveEmptyTableAtZRMEModules(tableName, moduleName, false);
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while deleting entries related to UDF");
			e.printStackTrace();
		}
		return delUDFStatus;
	}
	
	@Override
	protected void initAddUdf(){
		try{
			if(!udfFieldObj.isValidFormForAdd()){
				return;
			}
			// The allowed types and limits must be loaded before the checks below, and the table
			// object must be set before adding, because addUDF reads its table name.
			JSONObject entityJson = getUdfEntityJson(this.getEntity_Name());
			JSONArray allowedTypes = entityJson.getJSONArray("allowed_fields");			
			setAllowedFieldTypes(populateListFromJsonArray(allowedTypes));
			setMaxCountFromGlobalConfig("MAX_ALLOWED_FIELDS","Additional_Fields_Count");
			setMaxCountForMultiSelect();
			setMaxCountForCheckBox();
			setMaxCountForRadio();			
			setUDFTableObj(getTableDetails());
			if(!isUdfNameAvailable() || !checkIfFieldTypeIsAllowed())
			{
				setInitSuccessful(false);
				return;
			}
			String fieldType = udfFieldObj.getFieldtype();
			// Only choice types get the per-type count and option limits, and every type still
			// faces the overall limit from the global config.
			if((fieldType.equals("MultiSelect") || fieldType.equals("CheckBox") || fieldType.equals("Radio") || fieldType.equals("Pick List")) && !checkMaxCountForUDFType(fieldType))
			{
				setInitSuccessful(false);
				return;
			}
			if(!checkIfMaxCountReached()){
				setInitSuccessful(false);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void initUpdateUdf()
	{
		try{
			super.initUpdateUdf();
			// The old common flag and alias are read before the success check, and they are needed
			// only for the common-scope check below.
			boolean oldCommon = getOldUdfDetails().getBoolean("isCommon");
			String oldAliasName = getOldUdfDetails().get("aliasName").toString();
			String newaliasname = udfFieldObj.getAliasname();
			if(!getIsInitSuccessful()){
				return;
			}
			setMaxCountForMultiSelect();
			setMaxCountForCheckBox();
			setMaxCountForRadio();
			String fieldType = udfFieldObj.getFieldtype();
			if((fieldType.equals("MultiSelect") || fieldType.equals("CheckBox") || fieldType.equals("Radio") || fieldType.equals("Pick List")) && !checkMaxCountForUDFType(fieldType))
			{
				setInitSuccessful(false);
			}
			// A field that turns common while keeping its alias must also be unique among service
			// catalog fields. If it is not, initialisation is marked failed and the error response
			// has already been set.
			if(!oldCommon && udfFieldObj.isIscommon() && newaliasname.equals(oldAliasName)){
				boolean ifNameAvailable = isserviceUdfNameAvailable();
				if(ifNameAvailable){
					return;
				}else{
					setInitSuccessful(false);
				}
			}							
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void initDeleteUdf()
	{
		try{
			super.initDeleteUdf();
			if(!getIsInitSuccessful()){
				return;
			}
			setUDFTableObj(getTableDetails());
		}catch(Exception e){
			// Unlike the add and update paths, an exception here marks initialisation as failed.
			e.printStackTrace();
			setInitSuccessful(false);
		}
	}
	
	protected void initGetUDFCount(){
		// Builds the table details only when none exist yet, so a count reuses the table chosen by
		// an earlier init.
		if(udfTableObj == null || udfTableObj.getTableNameForUDF() == null)
		{
			setUDFTableObj(getTableDetails());
		}
	}
	
	public boolean constructColumnName(){
		try{
			String dataType = udfFieldObj.getDatatype();
			udfFieldObj.getUDFType();
			String fieldType = udfFieldObj.getFieldtype();
			String tableName = udfTableObj.getTableNameForUDF();
			String columnName = null;
			// Asks for a free column of the given data and field type in the incident table under
			// the "Request" entity. A map with no "columnName" key means none is left, and the
			// method returns false.
			HashMap columnMap = DynamicColumnUtil.getInstance().checkForAddNewColumn("Request",tableName,dataType,fieldType);
			if(!columnMap.containsKey("columnName"))
			{
				return false;
			}
			columnName = (String) columnMap.get("columnName");
			udfFieldObj.setColumnname(columnName);
			// The admin label comes from the chosen column, so it must be set after the column
			// name.
			udfFieldObj.setAdminLabel(udfFieldObj.getAdminLabelBasedOnColumn(columnName));
			return true;
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.INFO,"Exception while constructing UDF column name");
		}
		return false;
	}
	
	private Boolean checkMaxCountForUDFType(String udfType){
		boolean isMaxUDFCount = false,isMaxOptions = false;
		int multiSelectUDFCount = 0,optionsLength = 0;
		// Starts with the multi-select limits. CheckBox shares the multi-select field-count limit
		// but has its own option limit, and Radio and Pick List share the radio limits.
		int maxUDFCountForType = maxMultiSelectUDFCount, maxSelectOptionsForType = maxMultiSelectOptions;	
		if("CheckBox".equals(udfType))
		{
			maxUDFCountForType = maxMultiSelectUDFCount;	
			maxSelectOptionsForType = maxCheckBoxOptions;
		}
		else if("Radio".equals(udfType) || "Pick List".equals(udfType))
		{
			maxUDFCountForType = maxRadioUDFCount;	
			maxSelectOptionsForType = maxRadioOptions;
		}
		try{
			Long columnAliasId = udfFieldObj.getColumnAliasesId();
			// The field-count limit applies only to new fields, those with no column alias id.
			// Example: 3 CheckBox plus 2 MultiSelect gives 5, and with a limit of 5 the test 5 < 5
			// fails, so the max-limit error is set.
			if(columnAliasId == null)
			{
				if("CheckBox".equals(udfType) || "MultiSelect".equals(udfType))
				{
					multiSelectUDFCount = getUDFCount().getInt("CheckBox")+getUDFCount().getInt("MultiSelect");
				}
				else
				{
					multiSelectUDFCount = getUDFCount().getInt("Radio")+getUDFCount().getInt("Pick List");
				}
				
				isMaxUDFCount = multiSelectUDFCount < maxUDFCountForType;
				if(!isMaxUDFCount)
				{
					udfFieldObj.setResponseObj("sdp.admin.udf.max.limit", "Error", Arrays.asList(maxUDFCountForType), null);
					return false;
				}
			}				
			// The option limit is inclusive and skipped for Pick List. Example: 10 options against
			// a limit of 10 passes, 11 fails.
			if(udfFieldObj.getPickListValues() != null && !"Pick List".equals(udfType))
			{
				optionsLength = udfFieldObj.getPickListValues().size();
				isMaxOptions = optionsLength <= maxSelectOptionsForType;
				if (!isMaxOptions) {
					udfFieldObj.setResponseObj("sdp.admin.multiselect.max.options.alert", "Error", Arrays.asList(maxSelectOptionsForType), null);
					return false;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return true;
	}
	
	public AdditionalFieldTableDetails getTableDetails(){
		AdditionalFieldTableDetails tableObj = new AdditionalFieldTableDetails();
		
		String tableName = "WorkOrder_Fields";
		String field_type = udfFieldObj.getFieldtype();
		if(field_type.equals("MultiSelect") || field_type.equals("CheckBox") )
		{
			tableName = "WorkOrder_Multi_Fields";
		}
		tableObj.setTableNameForUDF(tableName);
		ArrayList relatedTables = getRelatedTableEntriesForIncidentFields();
		tableObj.setRelatedTableNames(relatedTables);
		ArrayList viewNames = new ArrayList();
		// Only the single-value table gets list view names. The multi-value table gets an empty
		// list, and list-view entries are turned off either way.
		if(tableName.equals("WorkOrder_Fields"))
		{
			viewNames = getListViewNamesFromEntityJson();
		}
		tableObj.setListViewNames(viewNames);
		setAddListViewEntries(false);
		return tableObj;
	}
	
	public ArrayList getRelatedTableEntriesForIncidentFields(){
		// Returns the S-prefixed and Arc_ counterparts of the table that getTableDetails picks for
		// the same field type.
		ArrayList relatedTables = new ArrayList();
		String fieldType = udfFieldObj.getFieldtype();
		if(fieldType.equals("MultiSelect") || fieldType.equals("CheckBox") )
		{
			relatedTables.add("SWorkOrder_Multi_Fields");
			relatedTables.add("Arc_WorkOrder_Multi_Fields");
		}
		else
		{
			relatedTables.add("SWorkOrder_Fields");
			relatedTables.add("Arc_WorkOrder_Fields");
		}
		return relatedTables;
	}
	
	public ArrayList getListviewEntriesForIncident(){
		ArrayList viewNames = getListViewNamesFromEntityJson();
		// Turns a null list into an empty one so callers can iterate without a check.
		if(viewNames == null){
			viewNames = new ArrayList();
		}
		return viewNames;
	}
	
	@Override
	public boolean isUdfNameAvailable(){
		String aliasName = udfFieldObj.getAliasname();
		Boolean isCommon = udfFieldObj.isIscommon();
		HashMap nameAvailablilityMap = new HashMap();
		Boolean nameAvailablility = true;
		String moduleStr = null;
		try{
			// The checks run in order and the first match decides the module: incident
			// single-value fields, incident multi-value fields, system default names, and then,
			// for common fields only, the service catalog names.
			if(WOTemplateUtil.getInstance().checkIncidentUDFNameMatches(aliasName, MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), false,true)){
				nameAvailablility = false;
				moduleStr = "Incident";
			}else if(WOTemplateUtil.getInstance().checkIncidentUDFNameMatches(aliasName, MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"), false,true)){
				nameAvailablility = false;
				moduleStr = "Incident MultiFields";
			} else if (ServiceCatalogUtil.getInstance().checkSystemDefaultFieldNames(udfFieldObj.getAliasname())){
				nameAvailablility = false;
				moduleStr = "Default Fields";
			} else if (isCommon) {
				nameAvailablilityMap = ServiceCatalogUtil.getInstance().getUDFNameMatchWithModule(udfFieldObj.getAliasname(), "0", true);
				nameAvailablility = Boolean.valueOf(nameAvailablilityMap.get("availability").toString());
			}			
			if(!nameAvailablility){
				String msg = "";
				// The map is filled only by the common-field lookup, so its "module" value
				// replaces moduleStr and picks among the service catalog messages.
				if(!nameAvailablilityMap.isEmpty()) {
					moduleStr = nameAvailablilityMap.get("module").toString();
				}	
				if("Incident".equals(moduleStr) || "Incident MultiFields".equals(moduleStr)) {
					msg = "sdp.admin.udf.incident.field.name.invalid.msg";
				} else if ("Default Fields".equals(moduleStr)) {
					msg = "sdp.admin.udf.default.name.invalid.msg";
				} else if("Incident/Service Catalog Common Fields".equals(moduleStr)){
					msg = "sdp.admin.incident.service.common.udffield.name.duplicate.msg";
				} else if("Service Catalog Common Fields".equals(moduleStr)) {
					msg = "sdp.admin.servicecatalog.common.udffield.name.duplicate.msg";
				} else {
					msg = "sdp.admin.servicecatalog.specific.udffield.name.duplicate.msg";
				}
				udfFieldObj.setResponseObj(msg, "Error", Arrays.asList(moduleStr), null);
				return false;
			}
			return true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Does only the service catalog lookup from isUdfNameAvailable, with no incident or
	 * default-name checks. It is used when an unchanged alias turns common.
	 */
	public boolean isserviceUdfNameAvailable(){
		HashMap nameAvailablilityMap = new HashMap();
		Boolean nameAvailablility = true;
		String moduleStr = null;

		try{
			nameAvailablilityMap = ServiceCatalogUtil.getInstance().getUDFNameMatchWithModule(udfFieldObj.getAliasname(), "0", true);
			nameAvailablility = Boolean.valueOf(nameAvailablilityMap.get("availability").toString());
			if(!nameAvailablility){
				String msg = "";
				if(!nameAvailablilityMap.isEmpty()) {
					moduleStr = nameAvailablilityMap.get("module").toString();
				}			
				if("Service Catalog Common Fields".equals(moduleStr)) {
					msg = "sdp.admin.servicecatalog.common.udffield.name.duplicate.msg";
				} else {
					msg = "sdp.admin.servicecatalog.specific.udffield.name.duplicate.msg";
				}
				udfFieldObj.setResponseObj(msg, "Error", Arrays.asList(moduleStr), null);
				return false;
			}
			return true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return true;
	};
	
}
