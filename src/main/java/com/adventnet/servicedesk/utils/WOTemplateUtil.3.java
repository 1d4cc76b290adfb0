package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.FieldDetail;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WOTemplateUtil{

	private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());
	
	protected static ArrayList<String> requestTemplateTableNames = new ArrayList(19);

	private static WorkOrderUtil woUtil = null;
	
	/**
	 * To get request template fields with values
	 * @param request
	 * @param requestTemplate
	 * @param user
	 * @param from
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ArrayList getTemplateFieldDetails(HttpServletRequest request,Object requestTemplate, String user, String from) throws Exception{
		long startTime = 0, endTime = 0;
		startTime = System.nanoTime();
		String reqTemplate = "";
		Long requestTemplateID = null;
		logger.log(Level.FINE, "in getTemplateFieldDetails >> requestTemplate:"+requestTemplate+" userType:"+user);
		if(requestTemplate!=null && !requestTemplate.equals("")){
			try
			{
				// A non-numeric value throws NumberFormatException and is then used as a template
				// name, with its id looked up further down.
				requestTemplateID = new Long(requestTemplate.toString());
				boolean isServiceTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(requestTemplateID);
				if("Default Service Item".equals(getTemplateName(requestTemplateID))){
					isServiceTemplate= true;
				}
				if(-1 != requestTemplateID){
					// A service template reached through this class is built by
					// ServiceTemplateUtil, and a non-service template reached through
					// ServiceTemplateUtil is built here. The check uses the runtime class name, so
					// a subclass with any other name builds the template itself. Template id -1 is
					// never delegated.
					if(isServiceTemplate && (this.getClass().getName().contains("com.adventnet.servicedesk.utils.WOTemplateUtil") || this.getClass().getName().equals("com.adventnet.servicedesk.utils.MSPWOTemplateUtil") )){
						return ServiceTemplateUtil.getInstance().getTemplateFieldDetails(request, requestTemplate, user, from);
					}else if(!isServiceTemplate && (this.getClass().getName().equals("com.calvodex.servicedesk.utils.ServiceTemplateUtil") || this.getClass().getName().equals("com.calvodex.servicedesk.utils.MSPServiceTemplateUtil"))){
						return WOTemplateUtil.getInstance().getTemplateFieldDetails(request, requestTemplate, user, from);
					} 
				}
				reqTemplate = getTemplateName(requestTemplateID);
				// Id -1 stands for the global template and is read under the name "global_fafr".
				if(requestTemplateID == -1){
					reqTemplate = "global_fafr";
				}	
			}
			catch(NumberFormatException nfe){
				reqTemplate = requestTemplate.toString();
			}
			catch(Exception ue){
				logger.log(Level.SEVERE, "UnKnown exception in getTemplateFieldDetails :"+requestTemplate, ue);
			}
		}else{
			reqTemplate = "Default Request";
		}		
		logger.log(Level.FINE, "reqTemplate is "+reqTemplate);
		if(requestTemplateID == null){
			requestTemplateID = this.getTemplateId(reqTemplate);
		}
		String usr = "";
		if("requester".equalsIgnoreCase(user)){
			usr = "_REQ";
		}else{
			usr = "_TCH";
		}
		// The cache key is the template id plus a user suffix, e.g. id 5 for a requester gives
		// "REQUEST_TEMPLATE_FIELD_DETAILS_5_REQ". A null or any other user gets "_TCH".
		String cacheName = "REQUEST_TEMPLATE_FIELD_DETAILS_"+requestTemplateID.toString() + usr;
		// The global template (-1) is keyed by the request's "module" parameter, so each module
		// caches separately. If the parameter is absent, the key ends in "null_REQ" or "null_TCH".
		// Without a request, the key uses "SERVICE".
		if(requestTemplateID==-1){
			if(request != null){
				cacheName = "REQUEST_TEMPLATE_FIELD_DETAILS_"+request.getParameter("module")+usr;
			}else{
				cacheName = "REQUEST_TEMPLATE_FIELD_DETAILS_"+"SERVICE" + usr;
			}
		}
		logger.log(Level.FINE, "getting templateFieldDetails from cache "+cacheName);
		Long serviceId = null;
		
		// A missing or unparsable service id is logged and ignored, and the fields are still
		// built.
		try {
            if (request != null) {
                String serviceIdStr = request.getParameter("serviceId");
                if (serviceIdStr != null) {
                    serviceId = new Long(serviceIdStr);
                }
            }
            if (serviceId == null && requestTemplateID != -1) {
                serviceId = getParentService(requestTemplateID);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception @ getTemplateFieldDetails(...) - {0}", e);
        }
        // The thread-local map is replaced only when a service id is known or the template is
        // global. This method never clears it.
        if (serviceId != null || requestTemplateID == -1) {
            final HashMap locals = new HashMap();
            locals.put("SERVICEID", serviceId);
            SDPThreadLocal.set(locals);
        }
        
        ArrayList fields = (ArrayList)CacheManager.getCacheRepository().getFromCache(cacheName, WOTemplateUtil.requestTemplateTableNames, false);						
		// An empty cached list is treated as a miss. "Default Service Item" is rebuilt on every
		// call, although the rebuilt list is still written to the cache.
		if (fields == null ||  fields.size()==0 ||  "Default Service Item".equals(reqTemplate)){	
			logger.log(Level.FINE, "Creating "+cacheName+" Cache form scratch for template " + requestTemplateID);		
			fields = new ArrayList(25);		
			fields.addAll(getDefaultFields());
			logger.log(Level.FINE, "getTemplateFieldDetails >>  default field size "+fields.size()+"fields are :"+fields);
			if(this.getClass().getName().equals("com.calvodex.servicedesk.utils.ServiceTemplateUtil") && requestTemplateID == -1){
				fields.addAll(ServiceTemplateUtil.getInstance().getUDFFields(true));
			}else{
				fields.addAll(this.getUDFFields());
			}
			logger.log(Level.FINE, "getTemplateFieldDetails >>  total field size "+fields.size());
            // The customizer data is fetched once and passed to all three steps, so each step does
            // not query it again.
            DataObject fcDO =getCustomizerDataForTemplate(reqTemplate);
            setTemplateDefaultValues(fields, reqTemplate, fcDO);
            setFieldConstraints(fields, reqTemplate, user, fcDO);
            if("requester".equalsIgnoreCase(user)){
            	// Only requester forms are filtered, and the filtered list is what gets cached
            	// under the "_REQ" key.
            	fields = removeUnWantedFields(fields, reqTemplate, user, fcDO);
            }
            logger.log(Level.FINE, "adding templateFieldDetails to cache "+cacheName);
			// ArrayList.clone copies only the list, so the cached list and the returned list share
			// the same FieldDetail objects. The loop below clones each FieldDetail before changing
			// it, which keeps per-request values out of the cache.
			CacheManager.getCacheRepository().addToCache(cacheName, fields.clone(), WOTemplateUtil.requestTemplateTableNames);			
		}
		// Each FieldDetail is copied before the request-specific changes below. Changing the
		// shared objects in place would write one caller's status, site or MSP values into every
		// later cache hit.
		ArrayList clonedFields = new ArrayList(fields.size());
		for(Iterator fdIter = fields.iterator();fdIter.hasNext();){
			FieldDetail fd = (FieldDetail)fdIter.next();
			FieldDetail fdCloned = (FieldDetail)fd.clone();
			if(fdCloned.getName().equals("STATUSID")){
				if(request != null){
					fdCloned.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinitionFGA(request, HdServiceDeskUtil.getInstance().getStatusID("Open"))));
				}
			}
			else if(fdCloned.getName().equals("SITEID") || fdCloned.getName().equals("TECHNICIANID") || fdCloned.getName().equals("GROUPID")){
				addSGTAllowedValuesForFeildDetails(fdCloned);
			}
			// MSP/SCP adjustments apply only to technician views of non-global templates.
			if(ServiceDeskUtil.isMSPOrSCP() && requestTemplateID != -1 && !("requester".equalsIgnoreCase(user))){
				modifyFieldDetails(fdCloned);
			}
			clonedFields.add(fdCloned);
		}
		return clonedFields;
	}
	
	protected void setTemplateDefaultValues(ArrayList fields, String reqTemplate, DataObject fcDO) throws Exception { 
		Criteria gdcr = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME") ,MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), QueryConstants.EQUAL);
        setTemplateDefaultValues(fields,reqTemplate,fcDO,gdcr);
    }
	
    protected void setTemplateDefaultValues(ArrayList fields, String reqTemplate, DataObject fcDO, Criteria udfTableCrit) throws Exception {
        String fldName = null;
        String columnName = null;
        Object defValue = null;
        DataObject rtDO = null;
        Long udf_id = null;
        // Get the Form_Customizer details
        if (fcDO == null || !fcDO.containsTable("Form_Customizer")) {
            fcDO = getCustomizerDataForTemplate(reqTemplate);
        }

        // Get the dataobject of the requesttemplate
        if (fcDO.containsTable("RequestTemplate_Fields")) {
            rtDO = fcDO;
        } else {
            SelectQuery sql = getRequestTemplateSQL(reqTemplate);
            rtDO = DataAccessUtil.getInstance().get(sql);
        }

        //Get the dataobject of the udf
        DataObject gdDO = DataAccessUtil.getInstance().get("ColumnAliases", udfTableCrit);

        logger.log(Level.FINE, "rtDO : {0}", rtDO);
        for (int ii = 0; ii < fields.size(); ii++) {
            //check the formName with db table column....
            FieldDetail fd = (FieldDetail) fields.get(ii);
            fldName = fd.getName();
            udf_id = fd.getColumnAliasId();
            String defValTable = null;
            if (fd.getIsUDF()) {
                columnName = fd.getName();
                // A UDF column name is cut to start at "UDF" unless it contains "GUDF", e.g.
                // "<table>_UDF_CHAR1" becomes "UDF_CHAR1".
                if (columnName.indexOf("GUDF") < 0) {
                    columnName = columnName.substring(columnName.indexOf("UDF"), columnName.length());
                }
                fldName = fd.getDisplayName();
            } else {
            	defValTable = "RequestTemplate_Fields";
                columnName = fd.getName();
                // For a standard field, the name is lowercased and cut at the first "id", e.g.
                // "STATUSID" becomes "status".
                fldName = fd.getName().toLowerCase();
                int idx = fldName.indexOf("id");
                fldName = (idx >= 0) ? fldName.substring(0, idx) : fldName;
            }

            try {
                if (fd.getIsUDF()) {
                    String api_key = getDynamicFieldName(fd.getType(), udf_id);
                    Criteria fldCrit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), api_key, QueryConstants.EQUAL);
                    defValue = fcDO.getValue("Form_Customizer", "DEFAULT_VALUE", fldCrit);
                } else if("SERVICE".equals(columnName)){
                	defValue = rtDO.getValue(defValTable, "SERVICEID", (Criteria) null);
                } else if ("STATUSID".equals(columnName)) {
                	defValue = rtDO.getValue(defValTable, columnName, (Criteria) null);
                	// A template status that is not in the status definitions falls back to the
                	// "Open" status.
                	if(!WorkOrderUtil.getInstance().statusDefinition().containsKey(defValue)){
                		defValue = HdServiceDeskUtil.getInstance().getStatusID("Open");
                	}
                } else if ("APPROVERS".equals(columnName)) {
                	defValue = "";
                } else {
                    defValue = rtDO.getValue(defValTable, columnName, (Criteria) null);
                }
                logger.log(Level.FINE, "setTemplateDefaultValues >>> fieldName: " + fldName + "  default value: " + defValue);

                //For Date datatype.....
                if (defValue != null && !defValue.equals("") && columnName.indexOf("UDF_DATE") >= 0 && !defValue.equals(new Long("0")) && !defValue.equals(new Long("-1"))) {
                    Long date = new Long(defValue.toString());
                    defValue = date + "";
                }	

                //For default value for UDF Fields from the Global Customizer(ColumnAliases Table)...
                if (defValue == null && fd.getIsUDF() && columnName.indexOf("CHAR") > 0) {
                    Criteria newCR = udfTableCrit.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), udf_id, QueryConstants.EQUAL));
                    logger.log(Level.FINE, "setTemplateDefaultValues >>> new Crieria is " + newCR);
                    defValue = gdDO.getValue("ColumnAliases", "DEFAULT_VALUE", newCR);
                }

                fd.setValue(defValue);
                fd.setDefaultValue(defValue);
            } catch (Exception er) {
                // Failures for these three columns are not logged, and the field keeps whatever
                // value it had before.
                if(!columnName.equals("REQUESTERDETAILS") && !columnName.equals("REQUESTER_NAME") && !columnName.equals("SPACEID")){
                logger.log(Level.SEVERE, "Exception fetching default value for " + columnName, er);
                }
            }
        }
    }
	
	protected void setFieldConstraints(ArrayList fields, String reqTemplate, String user) throws Exception{
		setFieldConstraints(fields, reqTemplate, user, null);
	}	
	
	/**
	 * A null flag from the row means optional, editable and viewable, at position -1. Row and
	 * column indexes are always set to -1 here.
	 */
	protected void setFieldConstraints(ArrayList fields, String reqTemplate, String user, DataObject fcDO) throws Exception{
		if(fcDO == null || !fcDO.containsTable("Form_Customizer")){
			fcDO = getCustomizerDataForTemplate(reqTemplate);
		}		
		for(Iterator fldIter = fields.iterator();fldIter.hasNext();){
			FieldDetail fd = (FieldDetail)fldIter.next();
			String confTable = "Form_Customizer";
			String fieldName = null;	
			if(fd.getIsUDF()){
				fieldName = getDynamicFieldName(fd.getType(), fd.getColumnAliasId());
			}else{
				fieldName = fd.getName().toLowerCase();
				int idx = fieldName.indexOf("id");
				if(idx>=0) fieldName = fieldName.substring(0,idx);
			}
			Row mevRow = null;
			Criteria fldcr = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), fieldName, QueryConstants.EQUAL,false);			
			mevRow = fcDO.getRow("Form_Customizer", fldcr);
			Boolean mand = false;			
			Boolean edit = true;
			Boolean view = true;		
			Integer pos = -1;
			Integer rid = -1;
			Integer cid = -1;
			if(mevRow != null){
				mand = (Boolean)mevRow.get("MANDATORY");		
				edit = (Boolean)mevRow.get("EDIT");
				view = (Boolean)mevRow.get("VIEWABLE");
				// Requesters take their position from INDEX_REQ, and everyone else from
				// INDEX_TECH.
				if(user != null && user.toLowerCase().equals("requester")){
					pos = (Integer)mevRow.get("INDEX_REQ");	
				}else{
					pos = (Integer)mevRow.get("INDEX_TECH");
				}
			}else{
				logger.log(Level.SEVERE, "FORM_CUSTOMIZER entry is null for the field :: "+fieldName);
				// With no customizer row, title and status default to mandatory at position 10 and
				// description to optional at position 10. Any other field is optional, editable
				// and viewable at position -1.
				if(fieldName.equals("title") || fieldName.equals("description") || fieldName.equals("status") ){
					mand = true;			
					edit = true;
					view = true;		
					pos = 10;
					if(fieldName.equals("description")){  //No I18N
						mand = false;		
					}
				}
			}
			if(mand != null){
				fd.setMandatory(mand);
			}else{
				fd.setMandatory(false);
			}
			if(edit != null){					
				fd.setEditable(edit); 
			}else{
				fd.setEditable(true);
			}
			if(view != null){					
				fd.setViewable(view); 
			}else{
				fd.setViewable(true);
			}
			if(pos != null){					
				fd.setPosition(pos); 
			}else{
				fd.setPosition(-1);
			}
			if(rid != null){					
				fd.setRowIndex(rid); 	
			}else{
				fd.setRowIndex(-1);
			}
			if(cid != null){					
				fd.setColumnIndex(cid); 
			}else{
				fd.setColumnIndex(-1);
			}
		}
	}
	
	/**
	 * This returns a new list that drops every field with no customizer row or with a null or
	 * negative INDEX_TECH. The input list is left unchanged.
	 */
	protected ArrayList removeUnWantedFields(ArrayList fields, String reqTemplate, String user, DataObject fcDO) throws Exception{
		if(fcDO == null || !fcDO.containsTable("Form_Customizer")){
			fcDO = getCustomizerDataForTemplate(reqTemplate);
		}
		// Removing from a copy while iterating the original avoids a
		// ConcurrentModificationException.
		ArrayList posFields = (ArrayList)fields.clone();
		for(Iterator fldIter = fields.iterator();fldIter.hasNext();){
			FieldDetail fd = (FieldDetail)fldIter.next();
			String confTable = "Form_Customizer";
			String fieldName = null;	
			if(fd.getIsUDF()){
				fieldName = getDynamicFieldName(fd.getType(), fd.getColumnAliasId());
			}else{
				fieldName = fd.getName().toLowerCase();
				int idx = fieldName.indexOf("id");
				if(idx>=0) fieldName = fieldName.substring(0,idx);
			}
			Row mevRow = null;
			Criteria fldcr = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), fieldName, QueryConstants.EQUAL,false);			
			mevRow = fcDO.getRow("Form_Customizer", fldcr);
			Integer pos = -1;
			if(mevRow != null){
				pos = (Integer)mevRow.get("INDEX_TECH");	
			}
			if(pos == null || pos < 0){
				posFields.remove(fd);			
			}
		}		
		return posFields;		
	}
	
	public ArrayList getRequesterTemplateFields(String reqTemplate) throws Exception{
		return getRequesterTemplateFields(null, reqTemplate);
	}
		
	/**
	 * To get requester template fields with values
	 */
	public ArrayList getRequesterTemplateFields(HttpServletRequest request, String reqTemplate) throws Exception{
		// The fields are fetched as a technician, so the requester filtering is skipped, and only
		// non-viewable fields are removed here.
		ArrayList fields = getTemplateFieldDetails(request, reqTemplate, "technician");
		ArrayList reqFields = (ArrayList)fields.clone();
		for(Iterator fldIter = fields.iterator();fldIter.hasNext();){
			FieldDetail fd = (FieldDetail)fldIter.next();
			if(!fd.getViewable()){
				reqFields.remove(fd);
			}
		}	
		logger.log(Level.FINE, "reqFields : {0}",reqFields);
		return reqFields;
	}
	
	public ArrayList getUDFFields() throws Exception{
		ArrayList udfFields = new ArrayList();
		// Single-value UDFs come before multi-value UDFs.
		udfFields.addAll(getUDFFields(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields")));
		udfFields.addAll(getUDFFields(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields")));
		return udfFields;
	}
	
	protected ArrayList getUDFFields(String udfTable) throws Exception{
		return getUDFFields(udfTable, false);
	}
	
    protected ArrayList getUDFFields(String udfTable, Boolean onlyCommon) throws Exception {
		logger.log(Level.FINE, "in WOTemplateUtil.getUDFFields for table "+udfTable);
		ArrayList tableNames = new ArrayList();
        tableNames.add("ColumnAliases");
        tableNames.add("UDF_PickListValues");
		ArrayList ufl = null;		
		ufl = new ArrayList();
		Criteria fieldCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),udfTable, QueryConstants.EQUAL);
		// When onlyCommon is true, only UDFs flagged IS_COMMON are returned.
		if(onlyCommon) {
			fieldCriteria = fieldCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "IS_COMMON"),true, QueryConstants.EQUAL));
		}
		DataObject udfDO = DataAccessUtil.getInstance().get("ColumnAliases",fieldCriteria);
		Iterator rows = udfDO.getRows("ColumnAliases");
		while(rows.hasNext()){
        	Row urow = (Row)rows.next();
        	String id = (String)urow.get("COLUMNNAME");
        	String name = (String)urow.get("ALIASNAME");
            String type = (String)urow.get("FIELD_TYPE");
            String default_val = (String)urow.get("DEFAULT_VALUE");
            Boolean is_common = (Boolean)urow.get("IS_COMMON");
            Boolean is_pii = (Boolean)urow.get("IS_PII");
            Long columnAliasId = (Long)urow.get("COLUMNALIASESID");
			FieldDetail fd =null;
			// Service catalog UDFs keep the bare column name. All others are named
			// "<table>_<column>".
			if(udfTable.equals(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"))){
				fd = new FieldDetail(id,name,type);
			}else{
				fd = new FieldDetail(udfTable+"_"+id,name,type);
			}
			fd.setIsUDF(true);
			if(udfTable.equals(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"))){
				fd.setFormName(id);	
			}else{
				fd.setFormName(udfTable+"_"+id);
			}
			fd.setColspan(1);
			fd.setDefaultValue(default_val);
			fd.setIs_common_udf(is_common);
			fd.setIsPIIField(is_pii);
			
			ArrayList pickListValues = new ArrayList();
			HashMap listVlaues=new HashMap();
			// Only these four types load choices: deleted values are skipped and the rest are
			// sorted by VALUE_INDEX. Other types get an empty list and an empty map. A duplicate
			// value appears twice in the list but only once in the map.
			if(type.equals("Pick List") || type.equals("MultiSelect") || type.equals("CheckBox") || type.equals("Radio")){
				SelectQuery pickSQL = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
				pickSQL.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
				Criteria plCR = (new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), udfTable, QueryConstants.EQUAL));
				plCR = plCR.and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), id, QueryConstants.EQUAL));
				plCR = plCR.and(new Criteria(new Column("UDF_PickListValues", "IS_DELETED"),false, QueryConstants.EQUAL));
				pickSQL.setCriteria(plCR);
				pickSQL.addSortColumn(new SortColumn("UDF_PickListValues", "VALUE_INDEX", true));
				DataObject uplvDO = DataAccessUtil.getInstance().get(pickSQL);
				logger.log(Level.FINE,"uplvDO "+uplvDO);
				Iterator plRows = uplvDO.getRows("UDF_PickListValues");
	    		while(plRows.hasNext()){
	    			Row plRow = (Row)plRows.next();
	    			String val = (String)plRow.get("VALUE");
	    			pickListValues.add(val);
					listVlaues.put(val, val);
	    		}
			}
			fd.setAllowedValues(pickListValues);
			fd.setListValues(listVlaues);
			fd.setColumnAliasId(columnAliasId);
			ufl.add(fd);        
        }
		logger.log(Level.FINE,"adding to chache UDF_FIELD_DETAILS :"+ufl.size()+"\n"+ufl);
		return ufl;
	}
	
}
