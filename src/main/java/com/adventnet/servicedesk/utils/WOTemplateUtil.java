package com.adventnet.servicedesk.utils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateAPIHandler;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WOTemplateUtil {

    private static WOTemplateUtil woTemplateUtil = null;
    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

    /**
     * The initial capacity of 19 equals the number of names added in the static block below.
     */
    protected static ArrayList<String> requestTemplateTableNames = new ArrayList<String>(19);

    private static WorkOrderUtil woUtil = null; 
    private static SDAuthorizationUtil sdAuthUtil = null;

    //Request Template Constants...
    public final String defaultTemplate = "Default Request";
    public final String defaultServiceItem = "Default Service Item";

    public static final String DISPLAYNAME = "label";
    public static final String POSITION = "position";
    public static final String REQUESTER_SET = "requester_can_set";
    public static final String REQUESTER_VIEW = "requester_can_view";
    public static final String MANDATORY = "is_mandatory";
    public static final String FIELDNAME = "field_name";
    public static final String FORM_NAME = "form_name";
    public static final String RESOURCE_NAME = "resource_name";
    public static final String QUESTION_NAME = "question_name";
    public static final String LAYOUT = "layout";
    public static final String FIELDTYPE = "display_type";
    public static final String COLSPAN = "colspan";
    public static final String ROWSPAN = "rowspan";
    public static final String REQUESTER_DETAILS = "requester_details";
    public static final String ROW = "row_id";
    public static final String COLUMN = "column_id";
    public static final String SINGLE_LINE = "single_line";
    public static final String MULTI_LINE = "multi_line";
    public static final String MULTI_SELECT = "multi_select";
    public static final String PICK_LIST = "pick_list";

    // Some other keywords...
    public static final String NUMERIC = "numeric";
    public static final String DATE_FIELD = "datetime";
    public static final String DECIMAL = "decimal";

    public static final String LABEL = "Label";
    public static final String CHECKBOX = "check_box";
    public static final String SIMPLE_QUESTION = "simple_question";
    public static final String TEXT_AREA = "text_area";
    public static final String FAFR_KEY = "fafr_key";
    public static final String DESCRIPTION = "description";
    public static final String IS_PII = "is_pii";

    static {
    
        requestTemplateTableNames.add("LevelDefinition");
        requestTemplateTableNames.add("StatusDefinition");
        requestTemplateTableNames.add("ModeDefinition");
        requestTemplateTableNames.add("PriorityDefinition");
        requestTemplateTableNames.add("CategoryDefinition");
        requestTemplateTableNames.add("UrgencyDefinition");
        requestTemplateTableNames.add("ImpactDefinition");
        requestTemplateTableNames.add("RequestTypeDefinition");
        requestTemplateTableNames.add("QueueDefinition");
        requestTemplateTableNames.add("AaaUser");
        requestTemplateTableNames.add("PortalTechnicians");

        requestTemplateTableNames.add("RequestTemplate_List");
        requestTemplateTableNames.add("RequestTemplate_Fields");
        requestTemplateTableNames.add("RequestTemplate_UDF");
        requestTemplateTableNames.add("Form_Customizer");

        requestTemplateTableNames.add("ColumnAliases");
        requestTemplateTableNames.add("UDF_PickListValues");
        requestTemplateTableNames.add("SiteDefinition");
        requestTemplateTableNames.add("ServiceDefinition");
    }

    /**
     * This is a lazy singleton. A subclass registered under WOTEMPLATE_UTIL takes precedence over
     * the base class. If WorkOrderUtil or the authorization util cannot be obtained, the error is
     * only logged and those fields stay null, but the instance is still returned.
     */
    public static synchronized WOTemplateUtil getInstance() throws Exception {

        if (woTemplateUtil == null) {

            ServiceDeskUtil.getInstance();
            woTemplateUtil = (WOTemplateUtil) ServiceDeskUtil.getUtilClassInstance("WOTEMPLATE_UTIL", null);
            if (woTemplateUtil == null) {
                woTemplateUtil = new WOTemplateUtil();
            }
            try {
                woUtil = WorkOrderUtil.getInstance();
                sdAuthUtil = HdServiceDeskUtil.getSDAuthorizationUtil();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception Getting Instance of WOTemplateUtil ");
            }
        }
        return woTemplateUtil;
    }
   

    public String getTemplateName(Long tempId) throws Exception {
        ArrayList tableNames = new ArrayList(1);
        tableNames.add("RequestTemplate_List");

        // The map is cached under TEMPLATE_NAMES_ALL and tied to the RequestTemplate_List table
        // list, which is passed on both the get and the add. It maps template id to template name.
        HashMap<Long, String> templateNameMap = (HashMap) CacheManager.getCacheRepository().getFromCache("TEMPLATE_NAMES_ALL", tableNames, false);
        if (templateNameMap == null) {
            HashMap hm = null;
            try {
                ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
                // Under an MSP license the thread's MSPThreadLocal value is swapped for an empty
                // map while the shared map is built, so the cached result does not depend on this
                // thread's values. The finally block puts the old value back even when building
                // fails.
                if (sdUtil.isMSPLicense()) {
                    hm = MSPThreadLocal.get();
                    MSPThreadLocal.set(new HashMap());
                }
                templateNameMap = setTemplateMap(true);
            } finally {
                ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
                if (sdUtil.isMSPLicense()) {
                    MSPThreadLocal.set(hm);
                }
            }
            CacheManager.getCacheRepository().addToCache("TEMPLATE_NAMES_ALL", templateNameMap, tableNames);
        }
        // Returns null for an unknown or null id. That case is only logged, never thrown.
        String tempName = (String) templateNameMap.get(tempId);

        if (tempName == null) {
                logger.log(Level.INFO, "getTemplateName >> tempId : {0} >>  templateNameMap : {1}", new Object[] {tempId,templateNameMap});
        }
        return tempName;
    }

    public JSONObject getTemplateNameAsJSON(Long tempId) throws Exception {
        JSONObject reqTemObj = null;
        if (getTemplateName(tempId) != null) {
            reqTemObj = new JSONObject();
            reqTemObj.put("id", tempId + "");
            reqTemObj.put("name", getTemplateName(tempId));
        }
        return reqTemObj;
    }
    /**
     * This goes through getInstance(), so it uses the registered instance rather than this one.
     */
    public Boolean isRequestTemplateIdExists(Long requestTemplateId) throws Exception {
        return getInstance().getTemplateName(requestTemplateId)!=null;
    }

    public Long getTemplateId(String tempName) throws Exception {
        ArrayList tableNames = new ArrayList(1);
        tableNames.add("RequestTemplate_List");
        // TEMPLATE_ID_ALL is filled by setTemplateMap(true), so it also maps id to name. That is
        // why the lookup below scans values instead of reading by key.
        HashMap templateIdMap = (HashMap) CacheManager.getCacheRepository().getFromCache("TEMPLATE_ID_ALL", tableNames, false);
        if (templateIdMap == null) {
            templateIdMap = setTemplateMap(true);
            CacheManager.getCacheRepository().addToCache("TEMPLATE_ID_ALL", templateIdMap, tableNames);
        }

        // tempId is reset to null on every miss, so the method returns null when no name matches,
        // including when tempName is null. Names are compared ignoring case. If two names differ
        // only in case, whichever the HashMap yields first wins.
        Long tempId = null;
        Iterator iter = templateIdMap.keySet().iterator();
        while (iter.hasNext()) {
            tempId = (Long) iter.next();
            String name = (String) templateIdMap.get(tempId);

            if (name.equalsIgnoreCase(tempName)) {
                break;
            } else {
                tempId = null;
            }
        }

        return tempId;
    }

    /**
     * TRUE gives id to name. FALSE or null gives name to id, and a later row with the same name
     * overwrites an earlier one.
     */
    public HashMap setTemplateMap(Boolean order) throws Exception {

        DataObject rtlDO = getDOForTemplateMap();
        Iterator rtRows = rtlDO.getRows("RequestTemplate_List");

        HashMap templateMap = new HashMap(10);

        while (rtRows.hasNext()) {
            Row rtr = (Row) rtRows.next();
            if (order != null && order.equals(Boolean.TRUE)) {
                templateMap.put(rtr.get("TEMPLATEID"), rtr.get("TEMPLATENAME"));
            } else {
                templateMap.put(rtr.get("TEMPLATENAME"), rtr.get("TEMPLATEID"));
            }

        }

        return templateMap;
    }

    public DataObject getDOForTemplateMap() throws Exception {
        return RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
    }

    public Long getDefaultTemplateID() throws Exception {
        // Looks up "Default Request" by name, ignoring case. Returns null if no such template
        // exists.
        return getTemplateId(this.defaultTemplate);
    }

    public String getDefaultTemplateName() throws Exception {
        return this.defaultTemplate;
    }

    public SelectQuery getRequestTemplateSQL(Object nameOrId) throws Exception {

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
        Join defFldVals = new Join("RequestTemplate_List", "RequestTemplate_Fields", new String[] { "TEMPLATEID" }, new String[] { "TEMPLATEID" }, 1);
        Join actions = new Join("RequestTemplate_List", "TemplateActions", new String[] { "TEMPLATEID" }, new String[] { "TEMPLATEID" }, 1);

        Criteria rtcr = null;
        Long tempID = null;
        String tempName = null;
        try {
            // Any value whose text parses as a long is treated as a template id. Any other value,
            // including digits outside the long range, is matched by exact template name. A
            // template whose name is all digits is therefore looked up as an id. A null nameOrId
            // throws before either branch.
            tempID = new Long(nameOrId.toString());
            rtcr = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), tempID, 0);
        } catch (NumberFormatException nfe) {
            tempName = nameOrId.toString();
            rtcr = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), tempName, 0);
        }

        logger.log(Level.FINE, "getRequestTemplateSQL >> rtcr crit {0}", rtcr);

        sql.addJoin(defFldVals);
        sql.addJoin(actions);
        sql.setCriteria(rtcr);

        sql.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
        sql.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "*"));
        sql.addSelectColumn(Column.getColumn("TemplateActions", "*"));

        return sql;
    }

    /**
     * Builds default and UDF fields, then applies the template described by inputData. If the
     * dummy DataObject lacks either template table, the unmodified list is returned and no clones
     * are made.
     */
    public ArrayList getWorkOrderFieldDetails(HttpServletRequest request, Object requestTemplate, String user, JSONObject inputData) throws Exception {
        ArrayList fields = new ArrayList(25);
        fields.addAll(getDefaultFields());// Default Fields
        fields.addAll(getUDFFields());// UDF fields

        DataObject tempDO = RequestTemplateAPIHandler.getInstance().getDummyDataObject(inputData, user);

        if (!tempDO.isEmpty() && tempDO.containsTable("RequestTemplate_List") && tempDO.containsTable("Form_Customizer")) {
            Long serviceId = null;
            Row list_row = tempDO.getRow("RequestTemplate_List");
            // Both IS_CATALOG_TEMPLATE and RESOURCE_VIEW are unboxed, so the row must carry
            // non-null values for them.
            boolean is_catalog_template = (Boolean) list_row.get("IS_CATALOG_TEMPLATE");
            String reqTemplate = (String) list_row.get("TEMPLATENAME");
            if (is_catalog_template) {
                serviceId = (Long) list_row.get("PARENT_SERVICE");
            }
            int resourceViewType = (Integer) list_row.get("RESOURCE_VIEW");
            // On this path request must be non-null, because the attribute is set before any null
            // check.
            request.setAttribute("resourceView", resourceViewType);
            if (serviceId != null) {
                // The service id is placed in SDPThreadLocal before template defaults and
                // constraints are applied below. It is not cleared in this method.
                HashMap locals = new HashMap();
                locals.put("SERVICEID", serviceId);
                SDPThreadLocal.set(locals);
            }
            setTemplateDefaultValues(fields, reqTemplate, tempDO);
            setFieldConstraints(fields, reqTemplate, user, tempDO);
            if ("requester".equalsIgnoreCase(user)) {
                fields = removeUnWantedFields(fields, reqTemplate, user, tempDO);
            }

            ArrayList clonedFields = new ArrayList(fields.size());
            Iterator fdIter = fields.iterator();

            while (fdIter.hasNext()) {
                FieldDetail fd = (FieldDetail) fdIter.next();
                // Allowed values are set on clones, so the FieldDetail objects in fields keep
                // their original state.
                FieldDetail fdCloned = (FieldDetail) fd.clone();
                if (fdCloned.getName().equals("STATUSID")) {
                    if (request != null) {
                        Hashtable allowedStatuses = WorkOrderUtil.getInstance().statusDefinitionFGA(request,
                                HdServiceDeskUtil.getInstance().getStatusID("Open"));
                        ArrayList allowedStatusesInRLC = null;
                        if (requestTemplate != null) {
                            // requestTemplate must be a numeric template id here.
                            allowedStatusesInRLC = RequestLifeCycleUtil.getInstance().getStartNodes(new Long(requestTemplate.toString()));
                        }
                        if (allowedStatusesInRLC != null) {
                            // Only the start nodes of the template's life cycle are allowed
                            allowedStatuses.keySet().retainAll(allowedStatusesInRLC);
                        }
                        fdCloned.setAllowedValues(HdServiceDeskUtil.getAsArrayList(allowedStatuses));
                    }

                } else if (fdCloned.getName().equals("SITEID") || fdCloned.getName().equals("TECHNICIANID") || fdCloned.getName().equals("GROUPID")) {
                    // SGT Constraints for filter...
                    addSGTAllowedValuesForFeildDetails(fdCloned);
                }
                clonedFields.add(fdCloned);
            }

            // Service resources are only attached for catalog templates, when a template was given
            // and the DataObject holds ResourceTemplateMapping.
            if (serviceId != null && requestTemplate != null) {
                if (tempDO.containsTable("ResourceTemplateMapping")) {
                    JSONObject catResJson = ServiceCatalogUtil.getInstance().getWorkOrderResourcesFromDO(tempDO, serviceId, null, false, false);
                    if (catResJson != null) {
                        request.setAttribute("SERVICE_RESOURCES", catResJson);
                    }
                }

            }

            return clonedFields;
        } else {
            return fields;
        }

    }

    public ArrayList getWorkOrderFieldDetails(HttpServletRequest request, Object requestTemplate, String userType, String woID, String mode, DataObject woPersonality)
            throws Exception {
        return getWorkOrderFieldDetails(request, requestTemplate, userType, woID, mode, woPersonality, Boolean.FALSE);
    }

    public ArrayList getWorkOrderFieldDetails(Object requestTemplate, String userType, String woID, String mode, DataObject woPersonality) throws Exception {
        return getWorkOrderFieldDetails(null, requestTemplate, userType, woID, mode, woPersonality, Boolean.FALSE);
    }

    /**
     * This returns the field details for a request. Each field detail contains template specific information(displaynames,
     * position, requester can view/set etc), type of a field(multiline, pick list, label etc), and the field's name. If a workorder id is specified then it
     * will additionally populate the value of the field for that workorder. If a requestTemplate is specified then the field details will contain the template
     * specific information else the default template information is returned.
     *
     * @param requestTemplate
     *            The template for which the field details are required
     * @param userType
     *            Type of user; taken from the logged in user when not given
     * @param woID
     *            The workorder id specified if the field details have to contain the values. Else specify null for fetching only the fields available for a
     *            template
     * @return ArrayList List of all fields available for the specified request template and user type
     * @throws Exception
     */
    public ArrayList getWorkOrderFieldDetails(HttpServletRequest request, Object requestTemplate, String userType, String woID, String mode,
            DataObject woPersonality, boolean isArchiveMode) throws Exception {
        logger.log(Level.FINE, "in getWorkOrderFieldDetails >> RequestTemplate:" + requestTemplate + " userType:" + userType + " woID:" + woID + " mode:" + mode);
        logger.log(Level.FINE, "in getWorkOrderFieldDetails >> isArchiveMode : {0}", isArchiveMode);
        ArrayList fields = null;
        // An empty or missing template falls back to the default template name.
        if (requestTemplate == null || requestTemplate.equals("")) {
            requestTemplate = this.defaultTemplate;
        }
        // If the user type cannot be read, it falls back to Requester. A null from the cache falls
        // back to requester as well. All later checks ignore case, so the casing does not matter.
        if (userType == null || userType.equals("")) {
            try {
                userType = HdServiceDeskUtil.getInstance().getUserTypeFromCache();
            } catch (Exception utexp) {
                logger.log(Level.SEVERE, "Could not fetch user type from login. UserType will be set as Requester. ", utexp.getCause());
                userType = "Requester";
            }
        }

        if (userType == null) {
            userType = "requester";
        }

        // Technicians always get the full template fields whatever the mode. Other users get the
        // requester field set only in View mode.
        if ("Technician".equalsIgnoreCase(userType)) {
            fields = getTemplateFieldDetails(request, requestTemplate.toString(), userType);
        } else {
            if ("View".equalsIgnoreCase(mode)) {
                fields = getRequesterTemplateFields(request, requestTemplate.toString());
            } else {
                fields = getTemplateFieldDetails(request, requestTemplate.toString(), userType);
                if (mode != null && fields != null && fields.size() > 0 && woID != null) {
                    // woID must be numeric here. An editor of the work order does not get the
                    // EDITORID field.
                    if (HdSDAuthorizationUtil.getInstance().isEditor(new Long(woID))) {
                        for (int fieldCount = 0; fieldCount < fields.size(); fieldCount++) {
                            FieldDetail field = (FieldDetail) fields.get(fieldCount);
                            if (field.getName().equalsIgnoreCase("EDITORID")) {
                                fields.remove(field);
                                break;// no need to remove more than one occurence
                            }
                        }
                    }
                }

            }
        }

        /* Setting the fields in order of position */
        Collections.sort(fields, FieldDetail.FIELD_POSITION_ASC);

        if (mode != null) {
            // Extra fields are numbered after the highest existing position. getMaxPosition must
            // return non-null, because the value is unboxed by ++. For example, a highest position
            // of 12 makes the extras start at 13.
            Integer maxIndex = getMaxPosition(fields);
            fields.addAll(getWOExtraFields(mode, userType, ++maxIndex));
        }

        if (woID != null) {
            if (mode != null) {
                // When an existing work order is loaded with a mode, fields that apply only at
                // creation are dropped. This step needs a numeric template id.
                ArrayList createOnlyFields = getCreateOnlyFields(new Long(requestTemplate.toString()), woPersonality);
                if (createOnlyFields != null) {
                    fields = removeFields(fields, createOnlyFields);// Removing fields not required for edit
                }
            }

            // Archived work orders read their values through the archive variant.
            if (!isArchiveMode) {
                setWorkOrderValues(request, fields, woID, woPersonality, requestTemplate.toString());
            } else {
                setArcWorkOrderValues(fields, woID, woPersonality);
            }
        }

        if ("View".equalsIgnoreCase(mode)) {
            // View mode requires a numeric woID. A null woID throws NumberFormatException here.
            Long lWoid = Long.parseLong(woID);
            if (!isArchiveMode) {
                fields = getRequiredFields(fields, mode, lWoid, woPersonality);
            } else {
                fields = getRequiredFieldsForArcWO(fields, mode);
            }
        }

        return fields;
    }

    /**
     * Builds a map from each field's form name to its value for this work order, loading the work
     * order when woPersonality is null. When requestTemplate differs from the stored template,
     * each field's value is picked from the new template or the old record. requestTemplate must
     * be non-null and numeric.
     */
    protected HashMap setWorkOrderValues(HttpServletRequest request, ArrayList fields, String woID, DataObject woPersonality, String requestTemplate) throws Exception
    {
        logger.log(Level.FINE, "in setWorkOrderValues for woID " + woID + ". Field Size is " + fields.size());
        if (woPersonality == null)
        {
            logger.log(Level.INFO, "WO personality is null, hence fetching the object");
            SelectQuery sql = this.getWorkOrderSQL(woID);
            woPersonality = (DataObject)DataAccessUtil.getInstance().get(sql);
        }
        
        boolean templateChanged = false;
        WorkOrderUtil.TemplateChangeType templateConversionType = WorkOrderUtil.TemplateChangeType.NONE;
        
        Object woTemplate = woPersonality.getValue("WorkOrder", "TEMPLATEID", (Criteria)null);
        // Unboxing means a null IS_CATALOG_TEMPLATE throws here.
        boolean isServiceTemplate = (Boolean) woPersonality.getValue("WorkOrder", "IS_CATALOG_TEMPLATE", (Criteria) null);
        Object statusID = woPersonality.getValue("WorkOrderStates", "STATUSID", (Criteria) null);
        logger.log(Level.FINE, "template passed: " + requestTemplate + " workorder tmeplate in DB: " + woTemplate);
        // Stays empty when the template is unchanged. Otherwise it is keyed by field name so new
        // fields can be matched to the old template.
        Map<String, FieldDetail> oldTemplateFieldsMap = new HashMap<String,FieldDetail>();
        if (!requestTemplate.equals(woTemplate.toString()))
        {
        	templateChanged = Boolean.TRUE;
            logger.log(Level.FINE, "template has been changed in the edit screen");
            ArrayList oldTemplateFields = getTemplateFieldDetails(request, woTemplate.toString(), "Technician");
            if (oldTemplateFields != null)
            {
                for (int fieldCount = 0; fieldCount < oldTemplateFields.size(); fieldCount++) 
                {
                	 FieldDetail field = (FieldDetail)oldTemplateFields.get(fieldCount);
                     oldTemplateFieldsMap.put(field.getName(), field);
                }
            }
            // The conversion type depends on whether each template is a catalog template. It
            // decides below how due-by fields and SERVICE are treated.
            boolean isNewTempIsServiceReq = ServiceCatalogUtil.getInstance().isCatalogTemplate(Long.valueOf(requestTemplate));
			boolean isOldTempIsServiceReq = ServiceCatalogUtil.getInstance().isCatalogTemplate((Long) woTemplate);
            if(isOldTempIsServiceReq){
				templateConversionType = isNewTempIsServiceReq ? WorkOrderUtil.TemplateChangeType.SERVICE_TO_SERVICE : WorkOrderUtil.TemplateChangeType.SERVICE_TO_INCIDENT;
			} else {
				templateConversionType = isNewTempIsServiceReq ? WorkOrderUtil.TemplateChangeType.INCIDENT_TO_SERVICE : WorkOrderUtil.TemplateChangeType.INCIDENT_TO_INCIDENT ;
			}
        }
		HashMap fieldValues = new HashMap(25);
        StringBuffer tableName = null;
        StringBuffer columnName = null;
        Object value = null;
        Iterator fdIter = fields.iterator();
        while (fdIter.hasNext())
        {
            //each fieldDetail has an user friendly name and DB name, among other things
            tableName = new StringBuffer();
            columnName = new StringBuffer();
            FieldDetail fd = (FieldDetail)fdIter.next();
            String fieldName = fd.getName();
            if(fd.getIsUDF()) {
            	if(fieldName.indexOf("GUDF") >=0){
            		tableName.append(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
                    // The column starts at the first "GUDF". Example: "ABC_GUDF_CHAR1" gives
                    // "GUDF_CHAR1".
                    columnName.append(fieldName.substring(fieldName.indexOf("GUDF"),fieldName.length()));
            	} else {
            		if(fd.getIsServiceUDF()){
            			// UDF names other than GUDF must contain "_UDF". This code runs outside
            			// the try, so a missing "_UDF" makes substring throw out of the method.
            			// Example: "ABC_UDF_CHAR1" gives table "ABC" and column "UDF_CHAR1".
            			tableName.append(fieldName.substring(0, fieldName.indexOf("_UDF")));
            		} else {
            			String udfTable = fieldName.substring(0, fieldName.indexOf("_UDF"));
            			tableName.append(MDHSettings.getInstance().getDynamicTableName(udfTable));
            		}
                    columnName.append(fieldName.substring(fieldName.indexOf("UDF"),fieldName.length()));
            	}
            } else {
            	this.setTableColumn(tableName, columnName,fieldName);
            }
            logger.log(Level.FINE, "setWorkOrderValues >>> field name is " + fieldName + " tableName: " + tableName);
            try 
            {
                value = woPersonality.getValue(tableName.toString(),columnName.toString(), (Criteria)null);
                // Checked before the generic DATE/TIME branch, so LAST_TECH_UPDATE is formatted as
                // time text, not as a number string.
                if (columnName.indexOf("LAST_TECH_UPDATE")>=0)
                {

                    value = SDUtil.getTimeAsString((Long) value," ");
				}
				else if (value != null && !fieldName.equals("TIMESPENTONREQ") && (columnName.indexOf("DATE") >= 0 || columnName.indexOf("TIME") >= 0) && !value.equals(new Long("0")) && !value.equals(new Long("-1")))
				{
                    // Non-zero DATE/TIME values other than TIMESPENTONREQ become their Long as a
                    // decimal string. 0 and -1 stay Long.
                    Long date = (Long)value;
                    value = date.longValue()+"";
                }
                if(fieldName.equals("RESPONDEDTIME"))
                {
                    String respondedTime=fd.getDisplayName();
                    // Decodes the HTML entity &#39; to an apostrophe in the display name.
                    if(respondedTime.contains("&#39;"))
                    {
                        respondedTime = respondedTime.replaceAll("&#39;", "'");
                        fd.setDisplayName(respondedTime);
                    }
                }
                // Needs request for its User-Agent header. When assets exist, the value becomes
                // the list of asset maps and the display value joins their names, e.g. names A and
                // B give "A,B".
                if ("CIID".equals(fieldName) && request != null) 
                {
                	ArrayList<HashMap<String, Object>> ciList = WorkOrderToAssetUtil.getInstance().getAssociatedAssetDetails(new Long(woID), request.getHeader("User-Agent"));
                	if(ciList != null && !ciList.isEmpty()) 
                	{
                		value = ciList;
                		String dispVal = "";
                		StringBuffer buff = new StringBuffer();
                		for (HashMap<String, Object> itr : ciList) 
                		{
                			String ciName = (String) itr.get("ASSETNAME");
                			buff.append(ciName);
                			buff.append(",");
                		}
                		if(buff.length() > 0) 
                		{
                			// Drops the trailing comma left by the loop.
                			dispVal = buff.substring(0, buff.length() - 1 );
                		}
                		fd.setDisplayValue(dispVal);
                		fd.setListValues(null);
                	}
                }
                if(templateChanged) {
                	 FieldDetail oldTemplateFieldDetail = oldTemplateFieldsMap.get(fieldName);
                	/*
                	 * The new template's value is kept when it is valid and the old value
                	 * cannot be carried over: the old template lacks the field, either field
                	 * is not editable, the old value is invalid, or the field is SITEID.
                	 */
                	if(isValidTemplateFieldValue(fd, fd.getValue()) && (oldTemplateFieldDetail == null || !oldTemplateFieldDetail.getEditable() || !fd.getEditable() || 
                		!isValidTemplateFieldValue(fd,value) || "SITEID".equals(fieldName))) {
                		fieldValues.put(fd.getFormName(), fd.getValue());
                	} else if (WorkOrderUtil.TemplateChangeType.SERVICE_TO_INCIDENT.equals(templateConversionType) && "SERVICE".equals(fieldName)) {
                			
                		// On a switch from a service template to an incident template, SERVICE
                		// takes the new template's value.
                		fieldValues.put(fd.getFormName(), fd.getValue());
                			
                	} else if (!WorkOrderUtil.TemplateChangeType.SERVICE_TO_INCIDENT.equals(templateConversionType) && !(WorkOrderUtil.TemplateChangeType.INCIDENT_TO_SERVICE.equals(templateConversionType)) || !("DUEBYDATE".equals(fieldName) || "FR_DUETIME".equals(fieldName))) {
                        // Since && binds tighter than ||, this reads as (neither
                        // SERVICE_TO_INCIDENT nor INCIDENT_TO_SERVICE) or (field is neither
                        // DUEBYDATE nor FR_DUETIME), so the old value carries over unless a
                        // service/incident switch meets a due-by field.
                        fd.setValue(value);
                        fieldValues.put(fd.getFormName(), value);
                	} else {
                		// Reached only on a service/incident switch for DUEBYDATE or FR_DUETIME;
                		// the value is reset to 0L instead of carrying over.
                		fd.setValue(0L);
                		fieldValues.put(fd.getFormName(), 0L);
                	}
                } else {
                	fd.setValue(value);
                	fieldValues.put(fd.getFormName(), value);
                }
            }
            catch(Exception se)
            {
                //a field that cannot be read is logged and skipped
                logger.log(Level.SEVERE, "setWorkOrderValues: Exception setting value [" + value + "] for field:" + fieldName + " from table:" + tableName + " and column:" + columnName, se);
            }
        }
        // Allowed values are filled only when a user is in context, and only for non-UDF fields
        // whose value was read. Each lookup gets the current value.
        if(HdServiceDeskUtil.getInstance().getUserId()!=null)
        {
        	fdIter = fields.iterator();
            while(fdIter.hasNext())
            {
				FieldDetail fd = (FieldDetail) fdIter.next();
				String fieldName = fd.getName();
				if (!fd.getIsUDF()) {
					Object val = fieldValues.get(fd.getFormName());
					logger.log(Level.FINE, fd.getName() + ":-----:" + val);
					if (val != null) {
						if (fieldName.equals("URGENCYID"))
							fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition(new Long(val.toString()))));
						else if (fieldName.equals("IMPACTID"))
							fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition(new Long(val.toString()))));
						else if (fieldName.equals("REQUESTTYPEID"))
							fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition(new Long(val.toString()))));
						else if (fieldName.equals("PRIORITYID"))
							fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition(new Long(val.toString()))));
						else if (fieldName.equals("LEVELID"))
							fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().levelDefinition(new Long(val.toString()))));
						else if (fieldName.equals("MODEID"))
							fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().modeDefinition(new Long(val.toString()))));
						else if (fieldName.equals("STATUSID")) {
							Hashtable allowedStatuses = null;
							if (request != null) {
								allowedStatuses = WorkOrderUtil.getInstance().statusDefinitionFGA(request, new Long(val.toString()));
							} else {
								allowedStatuses = WorkOrderUtil.getInstance().statusDefinition();
								Long cancelStatusId = HdServiceDeskUtil.getInstance().getStatusID("Cancelled");
								Long statusId = Long.valueOf(val.toString());
								// Cancelled is kept only if it is the current status, or if the
								// current status is pending and the user has the CancelRequest
								// role.
								if (cancelStatusId != null && !cancelStatusId.equals(statusId) &&(!HdServiceDeskUtil.getInstance().getIsPending(statusId) || !ServiceDeskUtil.getInstance().isUserContainsRole("CancelRequest"))) {
									allowedStatuses.remove(cancelStatusId);
								}
							}
							ArrayList allowedStatusesInRLC = null;
							// An existing request gets the next valid lifecycle nodes from its
							// current status. A new one gets the lifecycle start nodes.
							if (woID != null) { // existing request: next valid lifecycle nodes
								WorkOrder woBean = (WorkOrder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"), new Long(woID)).setUserId(ServiceDeskUtil.getInstance().getSystemUser()).buildAndInvoke().getOutputData();
								allowedStatusesInRLC = RequestLifeCycleUtil.getInstance().getNextValidNodes(new Long(requestTemplate), (Long) statusID, woBean, true);
							} else {	// no request yet: lifecycle start nodes
								allowedStatusesInRLC = RequestLifeCycleUtil.getInstance().getStartNodes(new Long(requestTemplate));
							}
							if (allowedStatusesInRLC != null) {
								// retainAll on the keySet view removes the entries from
								// allowedStatuses itself, keeping only statuses the lifecycle
								// allows.
								allowedStatuses.keySet().retainAll(allowedStatusesInRLC);
							}
							if (allowedStatuses != null) {
								fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(allowedStatuses));
							}
						} else if (fieldName.equals("CATEGORYID"))
							fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition(new Long(val.toString()))));
						else if (fieldName.equals("CLOSURECODEID"))
							fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().requestClosureCodes(new Long(val.toString()))));
						else if (!isServiceTemplate && fieldName.equals("SERVICE"))
							if (ServiceDeskUtil.getInstance().isMSPLicense()) {
								fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(ServiceCatalogUtil.getInstance().getActiveServiceMap()));
							} else
								fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.serviceDefinition(new Long(val.toString()))));
					}
				}
            }
        }
        return fieldValues;
    }

    /**
     * Returns a copy of fields without entries whose position is null or negative. In "view" mode
     * it also drops or renames fields and fills display values. Other modes only filter by
     * position.
     */
    protected ArrayList getRequiredFields(ArrayList fields, String mode, Long woID, DataObject woDO)throws Exception
    {
        logger.log(Level.FINE, "in getRequiredFields for mode " + mode);
        // ArrayList.clone is shallow, so the FieldDetail objects are shared and display values or
        // names set below also change the caller's list. Removals go to this copy while the
        // original is iterated, which avoids a ConcurrentModificationException.
        ArrayList posFields = (ArrayList)fields.clone();
        Iterator fdIter = fields.iterator();
        String displayVal = null;
        String status = null;
        Long userID = null;
        boolean removeTimeSpent=true;
        if(woDO == null)
        {
            userID = WorkOrderUtil.getInstance().getReqIDforWorkorder(woID);
        }
        else if(woDO.containsTable("WorkOrder"))
        {
            userID=(Long)woDO.getFirstValue("WorkOrder", "REQUESTERID");
        }
        while(fdIter.hasNext())
        {
            FieldDetail fd = (FieldDetail)fdIter.next();
            Integer pos = fd.getPosition();
            if(pos == null || pos.intValue() < 0)
            {
                logger.log(Level.FINE, "getRequiredFields >> removing field " + fd.getName());
                posFields.remove(fd);
            }
            String fieldName = fd.getName();
            if("view".equals(mode))
            {
                // TITLE, DESCRIPTION, RESOLUTION, REQUESTERDETAILS and REQUESTER_NAME are always
                // removed in view mode by the else branch.
                if(!"TITLE".equals(fieldName) && !"DESCRIPTION".equals(fieldName) &&
                        !"RESOLUTION".equals(fieldName) && !"REQUESTERDETAILS".equals(fieldName)
					&& !"REQUESTER_NAME".equals(fieldName)){

                    if("CREATEDBYID".equals(fieldName) )
                    {
                        displayVal = HdServiceDeskUtil.getInstance().getUserName((Long)fd.getValue());
                        fd.setDisplayValue(displayVal);
                    }
                    else if("DEPTID".equals(fieldName) )
                    {
                        displayVal = fd.getValue()==null ? "-" : HdServiceDeskUtil.getInstance().getDepartmentName((Long)fd.getValue());
                        fd.setDisplayValue(displayVal);
                    }
                    else if("SLAID".equals(fieldName))
                    {
                        displayVal = fd.getValue()==null ? "-" : WorkOrderUtil.getInstance().getSLAName((Long)fd.getValue());
                        fd.setDisplayValue(displayVal);
                    }
                    else if("TEMPLATEID".equals(fieldName) )
                    {
                        displayVal = getTemplateName((Long)fd.getValue());
                        fd.setDisplayValue(displayVal);
                    }
                    else if("SUBCATEGORYID".equals(fieldName))
                    {
                        Hashtable hash = WorkOrderUtil.getInstance().subCategoryDefinition((Long)null,new Boolean(true).booleanValue());
                        if(fd.getValue() != null)
                        {
                            displayVal = (String)hash.get(fd.getValue());
                        }
                        fd.setDisplayValue(displayVal);
                    }
                    else if("ITEMID".equals(fieldName))
                    {
                        Hashtable hash = WorkOrderUtil.getInstance().itemDefinition((Long)null,new Boolean(true).booleanValue());
                        if(fd.getValue() != null)
                        {
                            displayVal = (String)hash.get(fd.getValue());
                        }
                        fd.setDisplayValue(displayVal);
                    }
                    else if ("GROUPID".equals(fieldName))
                    {
                        // Renamed in place on the shared FieldDetail. fieldName still holds the
                        // old name for the checks below.
                        fd.setName("QUEUEID");
                    }
                    else if ("TECHNICIANID".equals(fieldName))
                    {
                        fd.setName("OWNERID");
                    }
                    else if ("IMPACTDETAILS".equals(fieldName))
                    {
                        String valString = (String)fd.getValue();
                        fd.setDisplayValue(valString);
                    }
                    else if ("CLOSURECOMMENTS".equals(fieldName))
                    {
                        String closurecomments = (String)fd.getValue();
                        fd.setDisplayValue(closurecomments);
                    }
                    else if(("COMPLETEDTIME".equals(fieldName) || "RESPONDEDTIME".equals(fieldName) || "RESOLVEDTIME".equals(fieldName)) && (fd.getValue()==null || fd.getValue().equals(new Long("0"))))
                    {
                        // Hidden when unset, meaning null or 0.
                        posFields.remove(fd);
                    }
                    else if("STATUSID".equals(fieldName))
                    {
                        // status is set only when the STATUSID field is reached, so the
                        // Closed/Resolved checks below see it only for fields listed after
                        // STATUSID.
                        status=SDUtil.getStatusInternalName((Long)fd.getValue(),"null");
                    }
                    else if("SERVICE".equals(fieldName))
                    {
                        Hashtable hash = SDUtil.serviceDefinition((Long)null,Boolean.TRUE.booleanValue());
                        if(fd.getValue() != null)
                        {
                            displayVal = (String)hash.get(fd.getValue());
                        }
                        fd.setDisplayValue(displayVal);
                    }
                }
                else
                {
                    posFields.remove(fd);
                }
                if("TIMESPENTONREQ".equals(fieldName) && fd.getValue()!=null)
                {
                    fd.setDisplayValue(WorkOrderUtil.getDisplayTime((Long)fd.getValue()));
                }
                if("Closed".equalsIgnoreCase(status) || "Resolved".equalsIgnoreCase(status))
                {
                    // Once false this stays false for the rest of the loop, so a TIMESPENTONREQ
                    // listed before STATUSID is always removed.
                    removeTimeSpent=false;
                }
                if("TIMESPENTONREQ".equals(fieldName) && removeTimeSpent)
                {
                    posFields.remove(fd);
                }
                // Closure code and comments stay only for Closed with the ClosingRequest role, or
                // for Resolved with the ResolvingRequest role while aging is enabled.
                if(("CLOSURECODEID".equals(fieldName) || "CLOSURECOMMENTS".equals(fieldName))
                        &&
                    ((
                        "Closed".equalsIgnoreCase(status) && ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest")
                    )
                    ||
                    (
						ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest") && "Resolved".equalsIgnoreCase(status) && WorkOrderUtil.getInstance().isAgingEnabled()
					)))
                {
                    //ignore
                }
                else if("CLOSURECODEID".equals(fieldName) || "CLOSURECOMMENTS".equals(fieldName))
                {
                    posFields.remove(fd);
                }
                if("EMAILCC".equals(fieldName))
                {
                    String emailCC = (String)fd.getValue();
                    if(emailCC!=null && !"".equals(emailCC))
                    {
                        // Both the value and the display value change. Example: "a,b" becomes
                        // "a,<br>b".
                        emailCC=emailCC.replaceAll(",",",<br>");
                        fd.setValue(emailCC);
                        fd.setDisplayValue(emailCC);
                    }
                    else
                    {
                        posFields.remove(fd);
                    }
                }
				if ("EDITORID".equals(fieldName)) 
                {
					Long editor = (Long)fd.getValue();
                    
					if (editor != null && !"".equals(editor)) {						
						String editorName = HdServiceDeskUtil.getInstance().getUserName(editor);	
						fd.setDisplayValue(editorName);
					}
					else {
					    // Without an editor the field is dropped; otherwise the editor's user name
					    // is shown.
					    posFields.remove(fd);	
					}
				}		
            }
        }

        return posFields;
    }

    /**
     * Returns a shallow copy of fields without the non-viewable entries. The original list is left
     * unchanged.
     */
    protected ArrayList getViewableFields(ArrayList fields) throws Exception
    {
        ArrayList viewFields = (ArrayList)fields.clone();

        Iterator fdIter = fields.iterator();
        while(fdIter.hasNext())
        {
            FieldDetail fd = (FieldDetail)fdIter.next();
            boolean view = fd.getViewable();
            if(!view)
            {
                viewFields.remove(fd);
            }
        }

        return viewFields;
    }
    
    /**
     * Same as the three-argument form with no request.
     */
    public ArrayList getTemplateFieldDetails(Object requestTemplate, String user) throws Exception
    {
        return getTemplateFieldDetails(null, requestTemplate, user);
    }

    public ArrayList getTemplateFieldDetails(HttpServletRequest request, Object requestTemplate, String user) throws Exception
    {
    	return getTemplateFieldDetails(request, requestTemplate, user, null);
    }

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

    public ArrayList getDefaultFields() throws Exception
    {
        ArrayList fldList = null;

        // The Id, Name, Type and Form arrays are parallel. Index i in each describes the same
        // field, so an entry added, removed or reordered in one must be changed in all four, or
        // the loop below mixes fields or runs past a shorter array.
        String baseFLId[] = {
            "STATUSID",
            "MODEID",
            "LEVELID",
            "PRIORITYID",
            "TECHNICIANID",
            "GROUPID",
            "CATEGORYID",
            "SUBCATEGORYID",
            "ITEMID",
            "TITLE",
            "SITEID",
            "DESCRIPTION",
            "REQUESTERDETAILS",
            "RESOLUTION",
            "EMAILCC",
            "REQUESTTYPEID",
            "REQUESTER_NAME",
            "IMPACTID",
            "IMPACTDETAILS",
            "URGENCYID"
        };
        String itilFLId[] = {
            "SERVICE"
        };
        String spaceFLId[] = {
            "SPACEID"
        };
        
        String baseFLName[] = {
                "sdp.requests.common.status",
                "sdp.requests.common.mode",
                "sdp.requests.common.level",
                "sdp.requests.common.priority",
                "sdp.requests.common.technician",
                "sdp.requests.common.queue",
                "sdp.requests.common.category",
                "sdp.common.subcategory",
                "sdp.common.item",
                "sdp.requests.common.title",
                "sdp.requests.common.site",
                "sdp.requests.common.desc",
                "sdp.requests.viewrequest.requesterdetails",
                "sdp.requests.viewrequest.resolution",
                "sdp.requests.newrequest.emailcc",
                "sdp.requests.common.requesttype",
                "sdp.requests.newrequest.name",
                "sdp.problem.impact",
                "sdp.problem.impactdetails",
                "sdp.itil.common.urgency"
        };
        
        String itilFLName[] = {
                "sdp.request.serviceaffected"
        };
        String spaceFLName[] = {
            "space.field"
        };
        
        String baseFLType[] = {
            "status",
            "mode",
            "level",
            "priority",
            "technician",
            "group",
            "category",
            "subCategory",
            "item",
            "Subject",
            "site",
            "Description",
            "RequesterDetails",
            "resolution",
            "emailcc",
            "requestType",
            "requester_name",
            "impact",
            "Multi Line",
            "urgency"
        };
        String itilFLType[] = {
            "service"
        };
        String spaceFLType[] = {
            "space"
        };
        

        String baseFLForm[] = {
            "status",
            "modeID",
            "level",
            "priority",
            "technician",
            "group",
            "category",
            "subCategory",
            "item",
            "title",
            "siteID",
            "description",
            "noProperty",
            "resolution",
            "emailCC",
            "requestType",
            "requester_name",
            "impact",
            "impactDetails",
            "urgency"
        };
        String itilFLForm[] = {
            "incidentService"
        };
        String spaceFLForm[] = {
            "space"
        };
        
        // With no sites or sites disabled, the four arrays are replaced by copies without the
        // SITEID entry. These copies must stay in step with the arrays above, apart from that one
        // entry.
        if((HdServiceDeskUtil.getInstance().getAllSite()).size()<=0 || !ServiceDeskUtil.getInstance().isSiteEnabled()){
            baseFLId = new String[] {
                "STATUSID",
                "MODEID",
                "LEVELID",
                "PRIORITYID",
                "TECHNICIANID",
                "GROUPID",
                "CATEGORYID",
                "SUBCATEGORYID",
                "ITEMID",
                "TITLE",
                "DESCRIPTION",
                "REQUESTERDETAILS",
                "RESOLUTION",
                "EMAILCC",
                "REQUESTTYPEID",
                "REQUESTER_NAME",
                "IMPACTID",
                "IMPACTDETAILS",
                "URGENCYID"
            };
        
            baseFLName = new String[] {
                "sdp.requests.common.status",
                "sdp.requests.common.mode",
                "sdp.requests.common.level",
                "sdp.requests.common.priority",
                "sdp.requests.common.technician",
                "sdp.requests.common.queue",
                "sdp.requests.common.category",
                "sdp.common.subcategory",
                "sdp.common.item",
                "sdp.requests.common.title",
                "sdp.requests.common.desc",
                "sdp.requests.viewrequest.requesterdetails",
                "sdp.requests.viewrequest.resolution",
                "sdp.requests.newrequest.emailcc",
                "sdp.requests.common.requesttype",
                "sdp.requests.newrequest.name",
                "sdp.problem.impact",
                "sdp.problem.impactdetails",
                "sdp.itil.common.urgency"
            };
            baseFLType = new String[] {
                "status",
                "mode",
                "level",
                "priority",
                "technician",
                "group",
                "category",
                "subCategory",
                "item",
                "Subject",
                "Description",
                "RequesterDetails",
                "resolution",
                "emailcc",
                "requestType",
                "requester_name",
                "impact",
                "Multi Line",
                "urgency"
            };
            baseFLForm = new String[] {
                "status",
                "modeID",
                "level",
                "priority",
                "technician",
                "group",
                "category",
                "subCategory",
                "item",
                "title",
                "description",
                "noProperty",
                "resolution",
                "emailCC",
                "requestType",
                "requester_name",
                "impact",
                "impactDetails",
                "urgency"
            };
        }
        
        fldList = new ArrayList();

        for(int i=0;i<baseFLId.length;i++){
            FieldDetail fd = new FieldDetail(baseFLId[i],baseFLName[i],baseFLType[i]);
            String fieldName = fd.getName();
            // The free-text and requester fields span two columns; all other base fields span one.
            if("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) || "REQUESTERDETAILS".equals(fieldName) || "RESOLUTION".equals(fieldName) || "REQUESTER_NAME".equals(fieldName)){
                fd.setColspan(2);
            }
            else{
                fd.setColspan(1);
            }
            fd.setFormName(baseFLForm[i]);
			
	    // Only these list-valued fields get allowed values here. The other base fields keep
	    // whatever FieldDetail holds by default.
	    if("LEVELID".equals(fieldName))
            {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().levelDefinition()));
            }
            else if("STATUSID".equals(fieldName))
            {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinition()));
            }
            else if("MODEID".equals(fieldName))
            {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().modeDefinition()));
            }
            else if("CATEGORYID".equals(fieldName))
            {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition()));
            }
            else if("PRIORITYID".equals(fieldName))
            {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition()));
            }
            else if("REQUESTTYPEID".equals(fieldName))
            {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition()));
            }
            else if("URGENCYID".equals(fieldName))
            {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition()));
            }
            else if("IMPACTID".equals(fieldName))
            {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition()));
            }
            fldList.add(fd);

        }

        for(int k=0;k<itilFLId.length;k++){
            FieldDetail fd = new FieldDetail(itilFLId[k],itilFLName[k],itilFLType[k]);
            String fieldName = fd.getName();
            fd.setColspan(1);
            fd.setFormName(itilFLForm[k]);
            if("SERVICE".equals(fieldName)){
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(
                                                    ServiceCatalogUtil.getInstance().getActiveServiceMap()));
            }
            fldList.add(fd);
        }
        
        // Space fields are added only when the Space module is on and the helpdesk portal short
        // name is "facility". Unlike the other fields, they get no colspan set here.
        if(HdServiceDeskUtil.getInstance().isModuleEnabled("Space") 
                && "facility".equals(MDHSettings.getInstance().getPortalShortNameForHelpdesk()))
        {
            for(int k=0;k<spaceFLId.length;k++){
                FieldDetail fd = new FieldDetail(spaceFLId[k],spaceFLName[k],spaceFLType[k]);
                fd.setFormName(spaceFLForm[k]);
                fldList.add(fd);
            }
        }
        
        logger.log(Level.FINE,"returnning default fields DEFAULT_FIELD_DETAILS "+fldList.size() +"\n"+fldList);
        return fldList;
    }


    //extra workorder fields for the given mode and user type, positioned from startPos
    protected ArrayList getWOExtraFields(String mode, String userType, Integer startPos) throws Exception {
        logger.log(Level.FINE,"in getWOExtraFields >> mode: "+mode+" userType:"+userType+" startPos:"+startPos);

        // An odd start position is moved up to the next even one, so the extra fields begin on a
        // fresh slot pair. For example, 7 becomes 8 and an even value is kept. startPos must not
        // be null.
        if(startPos%2 != 0)
        {
            Integer position = startPos;
            startPos = ++startPos;
        }

        String baseFLId[] = null;
        String baseFLName[] = null;
        String baseFLType[] = null;
        String baseFLForm[] = null;

        // Mode must be "add", "edit" or "view". Any other value leaves the arrays null, and the
        // loop below then throws.
        if("add".equals(mode))
        {
            baseFLId = new String[] {"ATTACHMENT"};
            baseFLName = new String[] {"sdp.common.attachments"};
            baseFLType = new String[] {"attachment"};
            baseFLForm = new String[] {"attachments"};
        }
        else if("edit".equals(mode))
        {
            // For "edit" and "view", userType must not be null. It is matched case-insensitively,
            // so "Technician" gets the technician field set.
            if(userType.toLowerCase().equals("technician")){
                baseFLId = new String[] {
                    "CREATEDDATE",
                    "RESPONDEDDATE",
                    "DUEBYDATE",
                    "SCHEDULEDSTARTTIME",
                    "SCHEDULEDENDTIME",
                    "RESOLVEDDATE",
                    "COMPLETEDDATE",
                    "FR_DUETIME",
                    "ATTACHMENT",
                    "REASON"
                };
                baseFLName = new String[] {
                    "sdp.requests.common.createddate",
                    "sdp.requests.viewrequest.respondeddate",
                    "sdp.requests.newrequest.duebydate",
                    "sdp.common.scheduledstarttime",
                    "sdp.change.scheduledendtime",
                    "sdp.requests.viewrequest.resolveddate",
                    "sdp.requests.viewrequest.completeddate",
                    "sdp.request.details.responsetime",
                    "sdp.common.attachments",
                    "sdp.request.edit.reason"
                };
                baseFLType = new String[] {
                    "createddate",
                    "respondeddate",
                    "duebydate",
                    "scheduled_start_time",
                    "scheduled_end_time",
                    "resolveddate",
                    "completeddate",
                    "frduebydate",
                    "attachment",
                    "reason"
                };
                baseFLForm = new String[] {
                    "createdTime",
                    "respondedTime",
                    "dueByDate",
                    "scheduled_start_time",
                    "scheduled_end_time",
                    "resolvedTime",
                    "completedTime",
                    "frDueByDate",
                    "attachments",
                    "memo"
                };
            }
            else{
                baseFLId = new String[] {"ATTACHMENT", "REASON"};
                baseFLName = new String[] {"sdp.common.attachments","sdp.request.edit.reason"};
                baseFLType = new String[] {"attachment","reason"};
                baseFLForm = new String[] {"attachments","memo"};
            }
        }
        else if("view".equals(mode))
        {
            if(userType.toLowerCase().equals("technician")){
                baseFLId = new String[] {
                    "CIID",
                    "CREATEDBYID",
                    "DEPTID",
                    "SLAID",
                    "TEMPLATEID",
                    "CREATEDTIME",
                    "RESPONDEDTIME",
                    "DUEBYTIME",
                    "SCHEDULEDSTARTTIME",
                    "SCHEDULEDENDTIME",
                    "RESOLVEDTIME",
                    "COMPLETEDTIME",
                    "TIMESPENTONREQ",
                    "FR_DUETIME",
                    "CLOSURECODEID",
                    "CLOSURECOMMENTS",
                    "LAST_TECH_UPDATE"              
                };
                baseFLName = new String[] {
                    "sdp.helpdesk.common.cis",
                    "sdp.requests.viewrequest.createdby",
                    "sdp.requests.common.dept",
                    "sdp.admin.sla.title",
                    "sdp.admin.requesttemplate.template",
                    "sdp.requests.common.createddate",
                    "sdp.requests.newrequest.respondeddate",
                    "sdp.requests.newrequest.duebydate",
                    "sdp.common.scheduledstarttime",
                    "sdp.change.scheduledendtime",
                    "sdp.requests.viewrequest.resolveddate",
                    "sdp.requests.viewrequest.completeddate",
                    "sdp.reportcols.mod1.timespent",
                    "sdp.request.details.responsetime",
                    "sdp.request.closurecode",
                    "sdp.request.closurecomments",
                    "sdp.requests.common.lastUpdateTime"
                };
                baseFLType = new String[] {
                    "workstationid",
                    "createdby",
                    "department",
                    "sla",
                    "templateName",
                    "createddate",
                    "respondedtime",
                    "duebydate",
                    "scheduled_start_time",
                    "scheduled_end_time",
                    "resolvedtime",
                    "completedtime",
                    "timespenttoreq",
                    "frduebydate",
                    "closurecode",
                    "closurecomments",
                    "lasttechupdate"              
                };
                baseFLForm = new String[] {
                    "workstationID",
                    "createdByID",
                    "department",
                    "sla",
                    "templateName",
                    "createdTime",
                    "respondedTime",
                    "dueByDate",
                    "scheduled_start_time",
                    "scheduled_end_time",
                    "resolvedTime",
                    "completedTime",
                    "timeSpentToReq",
                    "frDueByDate",
                    "closureCode",
                    "closureComments",
                    "lastTechUpdate"              
                };
            }
            else{
                baseFLId = new String[] {
                    "CIID",
                    "CREATEDBYID",
                    "DEPTID",
                    "TEMPLATEID",
                    "CREATEDTIME",
                    "RESPONDEDTIME",
                    "DUEBYTIME",
                    "RESOLVEDTIME",
                    "COMPLETEDTIME",
                    "TIMESPENTONREQ",
                    "LAST_TECH_UPDATE"              
                };
                baseFLName = new String[] {
                    "sdp.helpdesk.common.cis",
                    "sdp.requests.viewrequest.createdby",
                    "sdp.requests.common.dept",
                    "sdp.admin.requesttemplate.template",
                    "sdp.requests.common.createddate",
                    "sdp.requests.newrequest.respondeddate",
                    "sdp.requests.newrequest.duebydate",
                    "sdp.requests.viewrequest.resolveddate",
                    "sdp.requests.viewrequest.completeddate",
                    "sdp.reportcols.mod1.timespent",
                    "sdp.requests.common.lastUpdateTime"
                };
                baseFLType = new String[] {
                    "workstationid",
                    "createdby",
                    "department",
                    "templateName",
                    "createddate",
                    "respondedtime",
                    "duebydate",
                    "resolvedtime",
                    "completedtime",
                    "timespenttoreq",
                    "lasttechupdate"              
                };
                baseFLForm = new String[] {
                    "workstationID",
                    "createdByID",
                    "department",
                    "templateName",
                    "createdTime",
                    "respondedTime",
                    "dueByDate",
                    "resolvedTime",
                    "completedTime",
                    "timeSpentToReq",
                    "lastTechUpdate"
                };
            }
        }

        ArrayList fldList = new ArrayList();

        for(int i=0;i<baseFLId.length;i++){
          // Under an SCP license DEPTID is dropped. It also takes no position, so the fields after
          // it close the gap.
          if(!ServiceDeskUtil.isSCPLicense() || (!"DEPTID".equals(baseFLId[i]))){
            FieldDetail fd = new FieldDetail(baseFLId[i],baseFLName[i],baseFLType[i]);
            if(fd.getName().equals("REASON") || fd.getName().equals("ATTACHMENT")) {
                fd.setColspan(2);
            }
            else {
                fd.setColspan(1);
            }
            fd.setFormName(baseFLForm[i]);
            // Positions run one per field whatever its colspan. For example, with startPos 8,
            // ATTACHMENT gets 8 and REASON gets 9.
            fd.setPosition(startPos++);
            // Every extra field starts with an empty allowed-values list; only the closure code
            // field is filled.
            fd.setAllowedValues(new ArrayList());
            if(fd.getName().equals("CLOSURECODEID")){
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().requestClosureCodes()));
            }
            fldList.add(fd);
          }
        }
        return fldList;
    }

    /*
     * insert a field into a given list, before or after a reference field depending on the beforeAfter flag
     */
    public boolean insertField(FieldDetail newField, ArrayList fieldList, String referenceFieldID, String beforeAfter, int numBefAft) {
        logger.log(Level.FINE,"in insertField >>> referenceFieldID: "+referenceFieldID+" beforeAfter: "+beforeAfter+ " numBefAft: "+numBefAft);
        // Only the first field whose name equals referenceFieldID is used. If none matches, the
        // list is left unchanged and false is returned.
        int pos=0;
        boolean found = false;
        // Zero or a negative count is treated as 1, which means directly before or directly after
        // the reference.
        if(numBefAft < 1) {
            numBefAft = 1;
        }
        Iterator fdIter = fieldList.iterator();
        while(fdIter.hasNext()){
            FieldDetail fd = (FieldDetail)fdIter.next();
            if (fd.getName().equals(referenceFieldID)) {
                // "before" inserts numBefAft - 1 places ahead of the reference, clamped at 0. For
                // example, a reference at index 5 with count 3 inserts at 3, and with count 1
                // inserts at 5, just ahead of it.
                if ("before".equalsIgnoreCase(beforeAfter)) {
                    pos = Math.max(0,(pos -(numBefAft - 1)));
                }
                else if ("after".equalsIgnoreCase(beforeAfter) ) {
                    pos = pos + (numBefAft);
                }
                logger.log(Level.FINE,"inserting new field "+newField.getName()+" at "+pos);
                // A position beyond the list size makes ArrayList.add throw
                // IndexOutOfBoundsException.
                fieldList.add(pos,newField);
                found = true;
                break;
            }
            pos++;
        }
        return found;
    }

    /**
     * Returns the last slot taken by the fields, counting a two-column field as also filling the
     * slot after its position. For example, a colspan-2 field at 6 gives 7. An empty list gives 0.
     */
    protected Integer getMaxPosition(ArrayList fields){
        Integer maxPos = 0;
        Iterator fdIter = fields.iterator();
        while(fdIter.hasNext()){
            FieldDetail fd = (FieldDetail)fdIter.next();
            Integer pos = fd.getPosition();
            // A field replaces the maximum only if its own position is greater. So a one-column
            // field at 7 does not change a maximum of 7 that came from a two-column field at 6.
            if(pos > maxPos){
                maxPos = (fd.getColspan() == 2) ? (pos+1) : (pos);
            }
        }
        return maxPos;
    }

    /**
     * Bean-style name with the first character upper-cased, e.g. "modeID" gives "setModeID". The
     * property needs at least one character.
     */
    public String getSetter(String property)
    {
        StringBuffer setter = new StringBuffer("set");
        setter.append(property.substring(0,1).toUpperCase());
        setter.append(property.substring(1,property.length()));
        return setter.toString();
    }

    /**
     * Same rule as getSetter with a "get" prefix, e.g. "siteID" gives "getSiteID".
     */
    public String getGetter(String property)
    {
        StringBuffer getter = new StringBuffer("get");
        getter.append(property.substring(0,1).toUpperCase());
        getter.append(property.substring(1,property.length()));
        return getter.toString();
    }

    // this is to set the template tasks all / selected as which ever selected
    public void setTemplateTasks(String reqtemplate, Boolean selectAll, String woid, HttpServletRequest request) throws Exception{

        logger.log(Level.FINE,"in setTemplateTasks for template "+reqtemplate+ "  woid "+woid);

        // If the template has no TaskTemplateDetails rows, none of the task request attributes are
        // set.
        DataObject templateTaskDO = TemplateTaskReqUtils.getInstance().getTemplateTasks(reqtemplate);
        if(templateTaskDO.containsTable("TaskTemplateDetails")){
            logger.log(Level.FINE,"tasks exists for template ");
            request.setAttribute("TemplateTasksPresent","true");
            // fetch the tasks already saved for the workorder
            DataObject woTTaskDO = null;
            // woid and reqtemplate must be numeric here, or the Long conversion throws
            // NumberFormatException.
            if(woid != null){
                SelectQuery sql = new SelectQueryImpl(Table.getTable("WO_Template_Tasks"));
                Criteria cr = new Criteria(Column.getColumn("WO_Template_Tasks","WORKORDERID"),new Long(woid),0);
                cr = cr.and(new Criteria(Column.getColumn("WO_Template_Tasks","WO_TEMPLATEID"),new Long(reqtemplate),0));
                sql.setCriteria(cr);
                sql.addSelectColumn(Column.getColumn("WO_Template_Tasks","*"));
                woTTaskDO = DataAccessUtil.getInstance().get(sql);
                if(woTTaskDO.containsTable("WO_Template_Tasks")){
                    request.setAttribute("tasksForTemplate",reqtemplate);
                }
            }

            // build the task list of the template with the selection state of each task
            Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
            ArrayList taskList = new ArrayList();

            // Each task entry is a Vector of template task id, title, and the string "true" or
            // "false" for whether it is selected.
            while(iter.hasNext()){
                Vector taskDetails = new Vector();
                Row ttRow = (Row)iter.next();
                taskDetails.add(ttRow.get("TEMPLATEID"));
                taskDetails.add(ttRow.get("TITLE"));
                // A new workorder (no woid) selects every template task.
                if(woid == null) { 
                    taskDetails.add("true");
                }
                else if(woTTaskDO.containsTable("WO_Template_Tasks")){
                    Row wttRow = woTTaskDO.getRow("WO_Template_Tasks" , new Criteria(Column.getColumn("WO_Template_Tasks","TEMPLATE_TASKID"),ttRow.get("TEMPLATEID"),0) );
                    logger.log(Level.FINEST,"wttRow "+wttRow);
                    if(wttRow == null){
                        taskDetails.add("false");
                    }
                    else{
                        taskDetails.add("true");
                    }
                }
                else if(selectAll){
                    taskDetails.add("true");
                }
                else{
                    taskDetails.add("false");
                }
                taskList.add(taskDetails);
            }
            request.setAttribute("TaskList",taskList);
            // The task list is always set, but it is flagged for display only when the current
            // user is a technician.
            if("technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
                request.setAttribute("ShowTemplateTasks","true");
            }
        }
    }

    /**
     * Uses the dynamic WorkOrder_Fields table name from MDHSettings for the query.
     */
    protected SelectQuery getWorkOrderSQL(String woID) throws Exception
    {
        return getWorkOrderSQL(woID,MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
    }

	protected SelectQuery getWorkOrderSQL(String woID, String udfTable) throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		String [] woColumnName = {"WORKORDERID"};
		// Inner join: a work order without a WorkOrderStates row yields no row at all. The other
		// joins are left joins, so absent rows give null columns.
		Join join_WO_States = new Join("WorkOrder", "WorkOrderStates", woColumnName, woColumnName, Join.INNER_JOIN);
		Join join_WO_Fields = new Join("WorkOrder", udfTable, woColumnName, woColumnName, Join.LEFT_JOIN);
		Join join_Resolution = new Join("WorkOrder", "RequestResolution", woColumnName, new String[]{"REQUESTID"}, Join.LEFT_JOIN);
		Join join_Group = new Join("WorkOrder", "WorkOrder_Queue", woColumnName, new String[]{"WORKORDERID"}, Join.LEFT_JOIN); 
		Join join_Desc = new Join("WorkOrder", "WorkOrderToDescription", woColumnName, woColumnName, Join.LEFT_JOIN);
		Join join_wmf_fields = new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"), woColumnName, woColumnName, Join.LEFT_JOIN);
		Join join_wrlc_fields = new Join("WorkOrder", "WorkOrderToLifecycle" , woColumnName, woColumnName, Join.LEFT_JOIN);
		
		// woID must be numeric text; null or non-numeric input throws NumberFormatException.
		Criteria wocr = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), new Long(woID), QueryConstants.EQUAL);
		sql.setCriteria(wocr);
		sql.addJoin(join_WO_States);
		sql.addJoin(join_WO_Fields);
		sql.addJoin(join_Resolution);
		sql.addJoin(join_Group);
		sql.addJoin(join_Desc);
		sql.addJoin(join_wmf_fields);
		sql.addJoin(join_wrlc_fields);
		sql.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		sql.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
		sql.addSelectColumn(Column.getColumn(udfTable, "*"));
		sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "*"));
		// Only these columns are read from RequestResolution and WorkOrder_Queue.
		sql.addSelectColumn(Column.getColumn("RequestResolution", "RESOLUTION"));
		sql.addSelectColumn(Column.getColumn("RequestResolution", "REQUESTID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"), "*"));
		sql.addSelectColumn(Column.getColumn("WorkOrderToLifecycle", "*"));
		
		logger.log(Level.FINE, "getWorkOrderSQL >>> "+sql);
		return sql;
	}

	/**
	 * Appends to the caller's buffers, so they should be empty on entry. Several form names share
	 * one column: GROUPID and QUEUEID both give WorkOrder_Queue.QUEUEID, and CREATEDDATE gives
	 * WorkOrder.CREATEDTIME.
	 */
	protected void setTableColumn(StringBuffer tableName, StringBuffer columnName, String fieldName) throws Exception
    {
        if(("GROUPID".equals(fieldName) || "QUEUEID".equals(fieldName)))
        {
        	tableName.append("WorkOrder_Queue");
        	columnName.append("QUEUEID");
        }
        else if("TECHNICIANID".equals(fieldName) || "OWNERID".equals(fieldName))
        {
        	tableName.append("WorkOrderStates");
        	columnName.append("OWNERID");
        }
        else if("RESOLUTION".equals(fieldName))
        {
        	tableName.append("RequestResolution");
        	columnName.append("RESOLUTION");
        }
        else if("REQUESTERDETAILS".equals(fieldName)  || "REQUESTER_NAME".equals(fieldName))
        {
            tableName.append("WorkOrder");
            columnName.append("REQUESTERID");
        }
		else if("TITLE".equals(fieldName) || "MODEID".equals(fieldName) || "CREATEDBYID".equals(fieldName) ||"CREATEDTIME".equals(fieldName) || "RESPONDEDTIME".equals(fieldName) || "DUEBYTIME".equals(fieldName) || "COMPLETEDTIME".equals(fieldName) || "RESOLVEDTIME".equals(fieldName) || "WORKSTATIONID".equals(fieldName) || "TIMESPENTONREQ".equals(fieldName) || "SITEID".equals(fieldName) || "TEMPLATEID".equals(fieldName) || "SLAID".equals(fieldName) || "DEPTID".equals(fieldName) || "SERVICE".equals(fieldName))
		{
			tableName.append("WorkOrder");
			if("SERVICE".equals(fieldName))
			{
				columnName.append("SERVICEID");
			}
			else
			columnName.append(fieldName);
			
			
		}
		
		else if("DESCRIPTION".equals(fieldName))
		{
			tableName.append("WorkOrderToDescription");
			columnName.append("FULLDESCRIPTION");
		}
		
		else if("CATEGORYID".equals(fieldName)|| "SUBCATEGORYID".equals(fieldName) || "ITEMID".equals(fieldName) || "PRIORITYID".equals(fieldName) || "LEVELID".equals(fieldName) ||"STATUSID".equals(fieldName) || "REQUESTTYPEID".equals(fieldName) || "IMPACTDETAILS".equals(fieldName) || "IMPACTID".equals(fieldName) || "URGENCYID".equals(fieldName) || "CLOSURECODEID".equals(fieldName) || "CLOSURECOMMENTS".equals(fieldName) || "LAST_TECH_UPDATE".equals(fieldName))
		{
			tableName.append("WorkOrderStates");
			columnName.append(fieldName);
		}
		
		else if("EMAILCC".equals(fieldName))
		{
			tableName.append("WorkOrderStates");
			columnName.append("EMAIL_CC");
		}
		else if("EDITORID".equals(fieldName))
		{
			tableName.append("WorkOrderStates");
			columnName.append("EDITORID");
		}
		else if("CREATEDDATE".equals(fieldName))
		{
			tableName.append("WorkOrder");
			columnName.append("CREATEDTIME");
		}
		else if("DUEBYDATE".equals(fieldName))
		{
			tableName.append("WorkOrder");
			columnName.append("DUEBYTIME");
		}
		else if("FR_DUETIME".equals(fieldName))
		{
			tableName.append("WorkOrder");
			columnName.append("FR_DUETIME");
		}
		else if("RESOLVEDDATE".equals(fieldName))
		{
			tableName.append("WorkOrder");
			columnName.append("RESOLVEDTIME");
		}
		else if("COMPLETEDDATE".equals(fieldName))
		{
			tableName.append("WorkOrder");
			columnName.append("COMPLETEDTIME");
		}
		else if("RESPONDEDDATE".equals(fieldName))
		{
			tableName.append("WorkOrder");
			columnName.append("RESPONDEDTIME");
		}

		else if("SCHEDULEDSTARTTIME".equals(fieldName))
		{
			tableName.append("WorkOrder");
			columnName.append("SCHEDULEDSTARTTIME");
		}
		else if("SCHEDULEDENDTIME".equals(fieldName))
		{
			tableName.append("WorkOrder");
			columnName.append("SCHEDULEDENDTIME");
		}
		else
		{
			// An unknown name leaves both buffers as they were; an empty table name afterwards
			// shows no mapping was found.
			logger.log(Level.WARNING, "No column found for  Field "+fieldName);
		}

    }
    
    /**
     * Sets the values obtained from the request object containing properties to be fetched from the client form to the workOrderForm bean. 
     */
    public void setWorkorderFormValues(WorkOrderForm woForm, HashMap fieldValues) throws Exception
    {
        logger.log(Level.FINE,"In setWorkorderFormValues "+fieldValues); 
        Iterator fvIter = fieldValues.keySet().iterator();
        while(fvIter.hasNext())
        {
            String beanName = (String)fvIter.next();
            // Null and empty values are skipped, so the bean keeps its current value for those
            // properties.
            String value = (fieldValues.get(beanName)!=null)?fieldValues.get(beanName).toString():"";
            

            Method method = null ;
            if(!"".equals(value))
            {
                try	
                {
                	String methodName = getSetter(beanName);
                    // Only a setter taking a single String is looked up; a property whose setter
                    // takes another type fails here and is logged.
                    Class[] parameterTypes = new Class[] {"String".getClass()};
                    method = woForm.getClass().getMethod( methodName , parameterTypes );
                    Object[] args = new Object[]{value};
                    method.invoke(woForm, args);
                    logger.log(Level.FINE, "invoked method "+method+" with value "+value);
                }
                catch (Exception ce) 
                {
                    logger.log(Level.SEVERE,"setWorkorderFormValues >> Unable to set value: "+value+" for Bean Property: " + beanName + " through method " + method + ".\n"+ce.getMessage());
                }
            }
            
        }
    }	
    
    /**
     * Set the values obtained from the wrapped form objects to the workOrderForm bean. 
     */
    public void setWorkorderFormValues(WorkOrderForm woForm, ArrayList fields) throws Exception
    {
        logger.log(Level.FINE,"In setWorkorderFormValues "); 
        Iterator fdIter = fields.iterator();
        while(fdIter.hasNext())
        {
        	FieldDetail fd = (FieldDetail)fdIter.next();
        	String name = fd.getName();
        	String beanName = fd.getFormName();
            String value = (fd.getValue()!=null)?fd.getValue().toString():"";

            Method method = null ;
            // Entries whose form name is "noProperty" have no bean property and are skipped, as
            // are empty values.
            if(!"".equals(value) && !"noProperty".equals(beanName))
            {
                try	
                {
                	String methodName = getSetter(beanName);
                    Class[] parameterTypes = new Class[] {"String".getClass()};
                    method = woForm.getClass().getMethod( methodName , parameterTypes );
                    Object[] args = new Object[]{value};
                    method.invoke(woForm, args);
                    logger.log(Level.FINE, "invoked method "+method+" with value "+value);
                }
                catch (Exception ce) 
                {
                    logger.log(Level.SEVERE,"setWorkorderFormValues >> Unable to set value: "+value+" for Bean Property: " + beanName + " through method " + method + ".\n"+ce.getMessage());
                }
            }
        }
    }
	
	public Set getTemplateFieldSet(String reqTemplateName)throws Exception
	{
		return getTemplateFieldSet(reqTemplateName, null);
	}
	
	public Set getTemplateFieldSet(String reqTemplateName, String userType)throws Exception
	{
		/* The field details for each template are cached under the name <TemplateName>_FCDO. */
		ArrayList tableNames = new ArrayList(2);
		tableNames.add("Form_Customizer");
		tableNames.add("ColumnAliases");
		
		// For template "Default" the cache key is "Default_FCDO" and the form name is
		// "WorkOrder_Default". A null template name throws here.
		String cacheName = reqTemplateName.concat("_FCDO");
		// A new set on each call, so callers may change it; getRemovedTemplateFields does.
		Set templateFieldSet = new HashSet();
		String formName = "WorkOrder_"+reqTemplateName;
		Criteria crit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), formName, QueryConstants.EQUAL);
		// The cache holds every Form_Customizer row of the form, unfiltered. The INDEX_TECH and
		// VIEWABLE filters below run on the cached object, so one entry serves all user types.
		DataObject fcDO = (DataObject) CacheManager.getCacheRepository().getFromCache( cacheName, tableNames, Boolean.TRUE.booleanValue());
		// A missing entry, or one without the Form_Customizer table, is read again and stored
		// back.
		if(fcDO==null || !fcDO.containsTable("Form_Customizer"))
		{
			fcDO = DataAccessUtil.getInstance().get("Form_Customizer", crit);
			CacheManager.getCacheRepository().addToCache(cacheName, fcDO, tableNames);
		}
		// Rows with INDEX_TECH of -1 are left out for every user type; requesters also see only
		// VIEWABLE rows.
		crit = crit.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_TECH"), Integer.valueOf(-1),QueryConstants.NOT_EQUAL));
        if("Requester".equals(userType))
		{
            crit = crit.and(new Criteria(Column.getColumn("Form_Customizer", "VIEWABLE"), Boolean.TRUE,QueryConstants.EQUAL));
		}
		Iterator fcRows = fcDO.getRows("Form_Customizer", crit);
		while(fcRows.hasNext())
		{
			Row fcRow = (Row)fcRows.next();
			String fieldName = (String) fcRow.get("FIELD_NAME");
			templateFieldSet.add(fieldName);
		}
		logger.log(Level.FINE,"templatefield set for "+userType+" is "+templateFieldSet);
		return templateFieldSet;
	}
	
	public Set getAllTemplateFieldSet() throws Exception{
		Set allFieldSet = new HashSet();
		// The names are in the same lower-case form that resetRemovedTemplateFields checks.
		String[] basefieldList = {"status", "mode", "level", "priority", "technician", "group", "category", "subcategory", "item", "requesttype", "impact", "impactdetails", "urgency", "service"};
		for(int i=0; i<basefieldList.length; i++)
		{
			allFieldSet.add(basefieldList[i]);
		}
		return allFieldSet;
	}
	
	public ArrayList getTemplateFieldList(ArrayList fieldDetails) throws Exception
	{
		ArrayList fieldNameList = new ArrayList(25);
		Iterator fdIter = fieldDetails.iterator();
		// The order of fieldDetails is kept and duplicate names are not removed.
		while(fdIter.hasNext())
		{
			FieldDetail fd = (FieldDetail) fdIter.next();
			fieldNameList.add(fd.getName());
		}
		return fieldNameList;
	}
	
	public ArrayList getWOFieldDetails(HttpServletRequest request, String woID, String mode) throws Exception
	{
		boolean isArchiveMode = false;
		return getWOFieldDetails(request, woID, mode, isArchiveMode);
	}
	
	public ArrayList getWOFieldDetails(HttpServletRequest request, String woID, String mode, boolean isArchiveMode) throws Exception
	{
		DataObject woDO = null;
		Object templateId = null;
		// Archived work orders are read from Arc_WorkOrder instead of WorkOrder.
		if(!isArchiveMode)
		{
			woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(woID));
			templateId = woDO.getFirstValue("WorkOrder", "TEMPLATEID");
		}
		else
		{
			woDO = SDArchiveWOUtil.getInstance().getArchiveWorkOrder(new Long(woID));
			templateId = woDO.getFirstValue("Arc_WorkOrder", "TEMPLATEID");
		}
		String userType = HdServiceDeskUtil.getInstance().getUserType();
		return getWorkOrderFieldDetails(request, templateId, userType, woID, mode, woDO, isArchiveMode);
	}
	
	public ArrayList getRemovedTemplateFields(Long oldReqTemplateID, Long newReqTemplateID) throws Exception
	{
		ArrayList unUsedFields = new ArrayList(5);
		String oldReqTemplateName = getTemplateName(oldReqTemplateID);
		String newReqTemplateName = getTemplateName(newReqTemplateID);
		Set oldFieldSet = getTemplateFieldSet(oldReqTemplateName);
		Set newFieldSet = getTemplateFieldSet(newReqTemplateName);
		// Set difference: old {status, group, mode} and new {status, mode} give [group]. The
		// result order follows HashSet iteration and is not defined.
		oldFieldSet.removeAll(newFieldSet);
		Iterator setIter = oldFieldSet.iterator();
		while(setIter.hasNext())
		{
			unUsedFields.add(setIter.next().toString());
		}
		return unUsedFields;
	}
	
	/**
	 * Clears, for the given work orders, the fields a template change dropped. With dobj null the
	 * changes go straight to the database for every ID in woIDs. With dobj given they are only
	 * staged on its first WorkOrder, WorkOrderStates and WorkOrder_Queue rows, and woIDs is not
	 * used for those tables.
	 */
	public void resetRemovedTemplateFields(Long[] woIDs, ArrayList fieldNames, DataObject dobj) throws Exception
	{
		logger.log(Level.INFO, "In resetRemovedTemplateFields for fields "+fieldNames);
		// A null or empty list changes nothing, custom fields included.
		if(fieldNames==null || fieldNames.size()==0)
		{
			return;
		}
		// A missing table is only logged; the method carries on regardless.
		if(dobj != null && (!dobj.containsTable("WorkOrder") || !dobj.containsTable("WorkOrderStates") || !dobj.containsTable(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"))))
		{
			logger.log(Level.WARNING, "resetRemovedTemplateFields >> Data object does not contain all required tables "+dobj);
		}
		if(fieldNames.contains("group"))
		{
			// Group is cleared by removing the queue mapping row, not by nulling a column.
			if(dobj == null)
			{
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woIDs, QueryConstants.IN));
			}
			else 
			{
				Row groupRow = dobj.getRow("WorkOrder_Queue");
				if(groupRow != null)
				{
					dobj.deleteRow(groupRow);
				}
			}
		}
		if(fieldNames.contains("mode"))
		{
			if(dobj == null)
			{
				Criteria getWOs = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woIDs, QueryConstants.IN);
				UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrder");
				updateQuery.setCriteria(getWOs);
				updateQuery.setUpdateColumn("MODEID", null);
				ResourcesUtil.getInstance().update(updateQuery);
			}
			else
			{
				Row woRow = dobj.getRow("WorkOrder");
				woRow.set("MODEID", null);
				dobj.updateRow(woRow);
			}
		}
		// The update below is built only when at least one of these names is present, so it always
		// sets at least one column.
		if( 
			fieldNames.contains("category") || 
			fieldNames.contains("subcategory") || 
			fieldNames.contains("item") ||
			fieldNames.contains("priority") ||
			fieldNames.contains("level") ||
			fieldNames.contains("technician") ||
			fieldNames.contains("impact") ||
			fieldNames.contains("impactdetails") ||
			fieldNames.contains("urgency") ||
			fieldNames.contains("requesttype")
		  )
		{
			if(dobj == null)
			{
				Criteria getWOs = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woIDs, QueryConstants.IN);
				UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrderStates");
				updateQuery.setCriteria(getWOs);
				if(fieldNames.contains("category"))
				{
					updateQuery.setUpdateColumn("CATEGORYID", null);
				}
				if(fieldNames.contains("subcategory"))
				{
					updateQuery.setUpdateColumn("SUBCATEGORYID", null);
				}
				if(fieldNames.contains("item"))
				{
					updateQuery.setUpdateColumn("ITEMID", null);
				}
				if(fieldNames.contains("priority"))
				{
					updateQuery.setUpdateColumn("PRIORITYID", null);
				}
				if(fieldNames.contains("level"))
				{
					updateQuery.setUpdateColumn("LEVELID", null);
				}
				// "technician" maps to the OWNERID column.
				if(fieldNames.contains("technician"))
				{
					updateQuery.setUpdateColumn("OWNERID", null);
				}
				if(fieldNames.contains("impact"))
				{
					updateQuery.setUpdateColumn("IMPACTID", null);
				}
				if(fieldNames.contains("impactdetails"))
				{
					updateQuery.setUpdateColumn("IMPACTDETAILS", null);
				}
				if(fieldNames.contains("urgency"))
				{
					updateQuery.setUpdateColumn("URGENCYID", null);
				}
				if(fieldNames.contains("requesttype"))
				{
					updateQuery.setUpdateColumn("REQUESTTYPEID", null);
				}
				logger.log(Level.FINE, "resetRemovedTemplateFields >> update query for WORKORDERSTATES "+updateQuery);
				DataAccessUtil.getInstance().update(updateQuery);
			}
			else
			{
				Row wosRow = dobj.getRow("WorkOrderStates");
				if(fieldNames.contains("category"))
				{
					wosRow.set("CATEGORYID", null);
				}
				if(fieldNames.contains("subcategory"))
				{
					wosRow.set("SUBCATEGORYID", null);
				}
				if(fieldNames.contains("item"))
				{
					wosRow.set("ITEMID", null);
				}
				if(fieldNames.contains("priority"))
				{
					wosRow.set("PRIORITYID", null);
				}
				if(fieldNames.contains("level"))
				{
					wosRow.set("LEVELID", null);
				}
				if(fieldNames.contains("technician"))
				{
					wosRow.set("OWNERID", null);
				}
				if(fieldNames.contains("impact"))
				{
					wosRow.set("IMPACTID", null);
				}
				if(fieldNames.contains("impactdetails"))
				{
					wosRow.set("IMPACTDETAILS", null);
				}
				if(fieldNames.contains("urgency"))
				{
					wosRow.set("URGENCYID", null);
				}
				if(fieldNames.contains("requesttype"))
				{
					wosRow.set("REQUESTTYPEID", null);
				}
				logger.log(Level.FINE, "resetRemovedTemplateFields >> updated row for WORKORDERSTATES "+wosRow);
				dobj.updateRow(wosRow);
			}
		}
		// The full name list is passed on, so names not handled above still reach the custom field
		// reset.
		resetUDFFields(woIDs, fieldNames, dobj);
	}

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

    protected ArrayList getRequiredFieldsForArcWO(ArrayList fields, String mode) throws Exception
        {
        // Removals go into a clone while the original list is iterated, so removing never disturbs
        // the iterator. A field removed for its position still runs through the display-value
        // logic below, because the loop does not skip it.
        ArrayList posFields = (ArrayList)fields.clone();
        Iterator fdIter = fields.iterator();
        String displayVal = null;
        String status = null;
        while(fdIter.hasNext())
        	{
        	FieldDetail fd = (FieldDetail)fdIter.next();
        	Integer pos = fd.getPosition();
        	if(pos==null || pos.intValue() <0)
        		{
        		posFields.remove(fd);
        		}                        
                String fieldName = fd.getName();
                // Outside view mode, only the position filter above applies.
                if("view".equals(mode)){
                    if(!"TITLE".equals(fieldName) && !"DESCRIPTION".equals(fieldName) && !"REQUESTERDETAILS".equals(fieldName)  && !"REQUESTER_NAME".equals(fieldName))
                    {
                        if("CREATEDBYID".equals(fieldName)|| "TECHNICIANID".equals(fieldName) || "OWNERID".equals(fieldName))
                        {
                           displayVal = HdServiceDeskUtil.getInstance().getUserName((Long)fd.getValue());
                           fd.setDisplayValue(displayVal);
                        }
                        else if("CLOSURECODEID".equals(fieldName)){
                            fd.setDisplayValue((String)fd.getValue());
                         }
                         else if("CLOSURECOMMENTS".equals(fieldName)){
                             fd.setDisplayValue((String)fd.getValue());
                         }
                         else if("STATUSID".equals(fieldName))
                             {
                                 // status is captured only when STATUSID is reached in the list,
                                 // so the status checks below see null for any field that comes
                                 // before STATUSID. Those fields are then treated as not Closed or
                                 // Resolved and are dropped.
                                 status = fd.getDisplayValue();
                             }
                           else if("TEMPLATEID".equals(fieldName)){
                               displayVal = getTemplateName((Long)fd.getValue());
                               fd.setDisplayValue(displayVal);
                           }
                         else if("TIMESPENTONREQ".equals(fieldName)){
                             if((Long)fd.getValue() != null ){
                               fd.setDisplayValue(WorkOrderUtil.getDisplayTime((Long)fd.getValue()));
                             }
                         }                   
                       }
                    else{                      
                            posFields.remove(fd); //removing field name [Title, Description ,requesterdetails] from the display fields as they are avilable in the form field.
                       }
                          // COMPLETEDTIME and RESPONDEDTIME are hidden when null or 0.
                          if(("COMPLETEDTIME".equals(fieldName)||"RESPONDEDTIME".equals(fieldName)) && (fd.getValue()==null || fd.getValue().equals(new Long("0")))){  // COMPLETEDTIME and RESPONDEDTIME will come as 0  if the status is open
                            posFields.remove(fd);
                        }
                        // Time spent and completion time are shown only for Closed requests,
                        // compared case-insensitively.
                        if(("TIMESPENTONREQ".equals(fieldName) || "COMPLETEDTIME".equals(fieldName)) && (!"Closed".equalsIgnoreCase(status))){
                            posFields.remove(fd);                    
                       }
                        // Closure fields stay in two cases: the status is Closed and the user has
                        // the ClosingRequest role, or the status is Resolved, the user has
                        // ResolvingRequest and aging is enabled. In every other case they are
                        // removed.
                        if(("CLOSURECODEID".equals(fieldName)||"CLOSURECOMMENTS".equals(fieldName) )&&((!"Closed".equalsIgnoreCase(status) || !ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest"))
                                && (!ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest") || !"Resolved".equalsIgnoreCase(status) || !WorkOrderUtil.getInstance().isAgingEnabled()))){
                            posFields.remove(fd);
                            }
                         // EDITORID is shown only when an editor is set, and its display value is
                         // then the user name.
                         if("EDITORID".equals(fieldName)){
                            Long editor = (Long)fd.getValue();
                            if(editor == null || "".equals(editor)){ //this condition is there to display value only when someone edits the request
                                posFields.remove(fd);
                            }else{
                                String editorName = HdServiceDeskUtil.getInstance().getUserName((Long)editor);
                                fd.setDisplayValue(editorName);
                            }
                        }
            }
        }
    return posFields;
    }
    
    
    /**
     * Reads each field's archived value from woPersonality and stores it on the FieldDetail.
     * Returns the values keyed by form name.
     */
    public HashMap setArcWorkOrderValues(ArrayList fields, String woID, DataObject woPersonality) throws Exception
        {
        logger.log(java.util.logging.Level.FINE, "woPersonality in setArcWorkOrderValues(...) : {0}",woPersonality);                
        logger.log(java.util.logging.Level.FINE,"in setArcWorkOrderValues for woID "+woID+". Field Size is "+fields.size());
        HashMap fieldValues = new HashMap(25);
        StringBuffer tableName = null;
        StringBuffer columnName = null;
        Object value = null;       
        // A SERVICEID in the thread-local map takes precedence. Otherwise the service is derived
        // from the archived template, but only for catalog templates. If neither applies, udfTable
        // stays null and service UDFs fall through to the per-module table branch below.
        Map locals = SDPThreadLocal.get();
        Object serviceId = locals.get("SERVICEID");
         String udfTable =null;
        if(serviceId!=null){
              udfTable = ServiceCatalogUtil.getInstance().getServiceArchiveTable(new Long(serviceId.toString()));
        }
        else {
            Object templateID = (Long)woPersonality.getValue("Arc_WorkOrder", "TEMPLATEID", (Criteria)null);
            if(templateID != null && ServiceCatalogUtil.getInstance().isCatalogTemplate((Long)templateID)){
              serviceId = getParentService(templateID);
              udfTable = ServiceCatalogUtil.getInstance().getServiceArchiveTable((Long)serviceId);
            }
        }
        
        Iterator fdIter = fields.iterator();        
        while(fdIter.hasNext())
            {
            tableName = new StringBuffer();
            columnName = new StringBuffer();
            FieldDetail fd = (FieldDetail) fdIter.next();            
            String fieldName = fd.getName();
            if(fd.getIsUDF()){
                // A GUDF field reads from the dynamic Arc_ServiceCatalog_Fields table, using the
                // name from "GUDF" onward as the column.
                if(fieldName.indexOf("GUDF")>=0){
                    tableName.append(MDHSettings.getInstance().getDynamicTableName("Arc_ServiceCatalog_Fields"));
                    columnName.append(fieldName.substring(fieldName.indexOf("GUDF"),fieldName.length()));
                }
                else if(fd.getIsServiceUDF() && udfTable !=null){
                    tableName.append(udfTable);
                    columnName.append(fieldName.substring(fieldName.indexOf("UDF"),fieldName.length()));
                }
                else {
                    // The table comes from the text before "_UDF" with "Arc_" in front. For
                    // example, "WorkOrder_UDF_CHAR1" reads table Arc_WorkOrder, column UDF_CHAR1.
                    // A name without "_UDF" makes substring throw outside the per-field try.
                    String incUDFTable = "Arc_"+fieldName.substring(0,fieldName.indexOf("_UDF"));
                    tableName.append(MDHSettings.getInstance().getDynamicTableName(incUDFTable));
                    columnName.append(fieldName.substring(fieldName.indexOf("UDF"),fieldName.length()));
                }
            } else {
            setArcTableColumn(tableName,columnName,fieldName);            
            }
            try {
                value = woPersonality.getValue(tableName.toString(),columnName.toString(),(Criteria) null);
                logger.log(java.util.logging.Level.FINE, "tableName : {0}", tableName);
                logger.log(java.util.logging.Level.FINE, "columnName : {0}", columnName);
                logger.log(java.util.logging.Level.FINE, "value : {0}", value);
                // LAST_TECH_UPDATE is tested before the null check, so a null value is still
                // passed to the time formatter.
                if (columnName.indexOf("LAST_TECH_UPDATE") >= 0) {
                    value = SDUtil.getTimeAsString((Long) value, " ");
                }
                else if (value != null && !fieldName.equals("TIMESPENTONREQ"))
                {
                    // Non-zero date and time values become their decimal string, for example
                    // 1234567890123L becomes "1234567890123". The values 0 and -1 stay as Long.
                    // TIMESPENTONREQ is left as a Long by the check above.
                    if ((columnName.indexOf("DATE") >= 0 || columnName.indexOf("TIME") >= 0) && !value.equals(new Long("0")) && !value.equals(new Long("-1")))
                    {
                        Long date = (Long) value;
                        value = date.longValue() + "";
                    }
                }
                // Unescape apostrophes in the RESPONDEDTIME display name
                if (fieldName.equals("RESPONDEDTIME"))
                {
                    String respondedTime = fd.getDisplayName();
                    if (respondedTime.contains("&#39;"))
                    {
                        respondedTime = respondedTime.replaceAll("&#39;", "'");
                        fd.setDisplayName(respondedTime);
                    }
                }
                 if("CIID".equals(fieldName))
	       {
                   StringBuffer assetNames=new StringBuffer();
                   try{
                     if(woPersonality.containsTable("Arc_WorkOrderToAsset")){
                         Iterator rows=woPersonality.getRows("Arc_WorkOrderToAsset");
                         while(rows.hasNext())
                             {
                             Row temp=(Row)rows.next();
                             String assetName=temp.get("RESOURCENAME").toString();
                             assetNames.append(assetName);
                             assetNames.append(", ");
                             }
                         }
                     if(woPersonality.containsTable("Arc_WOToDeletedAsset")){
                                Iterator deletedCIRows=woPersonality.getRows("Arc_WOToDeletedAsset");
                                while(deletedCIRows.hasNext())
                                    {
                                    Row deletedCIRow = (Row)deletedCIRows.next();
                                    String assetName = (String)deletedCIRow.get("ASSETNAME");
                                    assetNames.append(assetName);
                                    assetNames.append(", ");
                                    }
                            }
                            // The last two characters are cut off to drop the trailing ", ". With
                            // no asset rows the substring end is -2, so the call throws, the empty
                            // catch swallows it, and value keeps what was read from the column.
                            value=assetNames.substring(0,assetNames.length()-2);
                      }
                   catch(Exception e){
                       }
               
               }
               
                 
                  if("SPACEID".equals(fieldName))
	       {
                   StringBuffer spaceNames=new StringBuffer();
                   try{
                     if(woPersonality.containsTable("Arc_SpaceToWorkOrderMapping")){
                         Iterator rows=woPersonality.getRows("Arc_SpaceToWorkOrderMapping");
                         while(rows.hasNext())
                             {
                             Row temp=(Row)rows.next();
                             String spaceName=temp.get("INSTANCE_NAME").toString();
                             spaceNames.append(spaceName);
                             spaceNames.append(", ");
                             }
                         }
                      
                            // Same trimming as the asset list. With no space rows the substring
                            // throws, and value keeps the column value.
                            value=spaceNames.substring(0,spaceNames.length()-2);
                      }
                   catch(Exception e){
                       }
                  
               }
                
                 
                 
                 
                logger.log(java.util.logging.Level.FINE,"value of "+fd.getName()+" is "+value);
                // The display value is overwritten only for non-null values. The map still
                // receives null, keyed by the form name.
                fd.setValue(value);
                if(value!=null){
                    fd.setDisplayValue(value.toString());
                }
                fieldValues.put(fd.getFormName() , value );
            }catch(Exception se) {
                    // A failure on one field is logged and the loop moves on to the next. That
                    // field then gets no entry in the returned map.
                    logger.log(Level.SEVERE,"setWorkOrderValuesForArc: Exception setting value ["+value+"] for field:"+fieldName+" from table:"+tableName+" and column:"+columnName,se);
                }
            }
        logger.log(java.util.logging.Level.FINE,"setWorkOrderValues >> FieldDetails : {0}", fieldValues);
    return fieldValues;    
    }
    
    /**
     * Appends the archive table and column for a standard field to the caller's buffers. An
     * unknown name leaves both buffers empty and only logs a warning.
     */
    protected void setArcTableColumn(StringBuffer tableName,StringBuffer columnName,String fieldName) throws Exception{      
       // Group and queue both read QUEUENAME, and technician and owner both read OWNERID.
       if("GROUPID".equals(fieldName) || "QUEUEID".equals(fieldName)){
           tableName.append("Arc_WorkOrder");
           columnName.append("QUEUENAME");
       }
       else if("TECHNICIANID".equals(fieldName) || "OWNERID".equals(fieldName)){
           tableName.append("Arc_WorkOrder");
           columnName.append("OWNERID");
       } else if("RESOLUTION".equals(fieldName)){
           tableName.append("Arc_RequestResolution");
           columnName.append("RESOLUTION");
       }else if("REQUESTERDETAILS".equals(fieldName) || "REQUESTER_NAME".equals(fieldName))
       {
           tableName.append("Arc_WorkOrder");
           columnName.append("REQUESTERID");
       }
       else if ("TEMPLATEID".equals(fieldName))
       {
           tableName.append("Arc_WorkOrder");
           columnName.append(fieldName);
       }
       else if ("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) || "CREATEDBYID".equals(fieldName) || "CREATEDTIME".equals(fieldName) ){          
           tableName.append("Arc_WorkOrder");
           columnName.append(fieldName);
       }
       else if ("RESPONDEDTIME".equals(fieldName) || "DUEBYTIME".equals(fieldName) || "RESOLVEDTIME".equals(fieldName) || "COMPLETEDTIME".equals(fieldName) ||
            "TIMESPENTONREQ".equals(fieldName) || "IMPACTDETAILS".equals(fieldName)){
           tableName.append("Arc_WorkOrder");
           columnName.append(fieldName);
       }
       else if("MODEID".equals(fieldName) ||"SITEID".equals(fieldName) ||"CATEGORYID".equals(fieldName) ||"SUBCATEGORYID".equals(fieldName) ||"ITEMID".equals(fieldName) 
                || "LEVELID".equals(fieldName) ||"STATUSID".equals(fieldName) ||"PRIORITYID".equals(fieldName) ||"URGENCYID".equals(fieldName) || "IMPACTID".equals(fieldName)
                || "SLAID".equals(fieldName) || "DEPTID".equals(fieldName)||"CLOSURECODEID".equals(fieldName) ||"CLOSURECOMMENTS".equals(fieldName) || "SERVICEID".equals(fieldName)){
            tableName.append("Arc_WorkOrder");
            // Every "ID" in the name is replaced, for example SUBCATEGORYID becomes
            // SUBCATEGORYNAME and SLAID becomes SLANAME. CLOSURECOMMENTS has no "ID" and is used
            // unchanged.
            String newColumnName = fieldName.replace("ID", "NAME");
            columnName.append(newColumnName);
        }
       else if("SERVICE".equals(fieldName)){
       tableName.append("Arc_WorkOrder");
            columnName.append("SERVICENAME");
       }
       else if("REQUESTTYPEID".equals(fieldName)){
           tableName.append("Arc_WorkOrder");
           columnName.append("REQUESTTYPE");
       }else if("FR_DUETIME".equals(fieldName)){
           tableName.append("Arc_WorkOrder");
           columnName.append(fieldName);
       }
       else if("EMAILCC".equals(fieldName)){
           tableName.append("Arc_WorkOrder");
           columnName.append("EMAIL_CC");
       }
       else if("EDITORID".equals(fieldName)){
           tableName.append("Arc_WorkOrder");
           columnName.append("EDITORID");
       }
       else if("LAST_TECH_UPDATE".equals(fieldName)){
           tableName.append("Arc_WorkOrder");
           columnName.append("LAST_TECH_UPDATE");
       }
       else if("HASPROJECT".equals(fieldName)){
           tableName.append("Arc_WorkOrder");
           columnName.append("HASPROJECT");
       }
       else {
           logger.log(Level.WARNING,"No column found for  Field "+fieldName);
       }      
    }    
     /**
      * Returns null for a null or empty id, for a non-numeric id (the parse error is caught and
      * logged), or when no WorkOrder row matches.
      */
     public Long getTemplateForWorkOrder(String woID)
    {
        try
        {
            Long templateID = null;
            if (woID == null || woID.equals(""))
            {
                return null;
            }
            Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), Long.valueOf(Long.parseLong(woID)), 0);
            DataObject woDO = DataAccessUtil.getInstance().get("WorkOrder", woCrit);
            if (woDO.isEmpty())
            {
                return null;
            }
            Row woRow = woDO.getRow("WorkOrder");
            templateID = (Long) woRow.get("TEMPLATEID");
            return templateID;
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE,"Exception while fetching templateid for WorkorderID: " + woID + " is",ex);
            return null;
        }
    }
     public DataObject getCustomizerDataForTemplate(String templateName) throws Exception
    {
       DataObject fcDO = null;
       ArrayList arr = new ArrayList(1);
       arr.add("Form_Customizer");
       // The cache key is per template name. A null name throws before any lookup.
       String cacheName = "FORM_CUSTOMIZER_DETAILS_" +templateName.toString();
         logger.log(java.util.logging.Level.FINE,"getting templateFieldDetails from cache " + cacheName);
       fcDO = (DataObject) CacheManager.getCacheRepository().getFromCache(cacheName,arr,false);
       // An empty cached result is treated as a miss and read again from Form_Customizer.
       if(fcDO == null || fcDO.isEmpty())
       {
           Criteria fccr = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), new String("WorkOrder_"+templateName),0,false);
           logger.log(java.util.logging.Level.FINE, "crit {0}", fccr);
           fcDO = DataAccessUtil.getInstance().get("Form_Customizer", fccr);
       }
       // The result is added back to the cache on every call, including cache hits and empty
       // results.
       CacheManager.getCacheRepository().addToCache(cacheName,fcDO,arr);
       return  fcDO;
    }
    public boolean isSwInstallEnabled(Long templateId) throws Exception
    {
     boolean isEnabled = false;
     ArrayList tableNames = new ArrayList();
     tableNames.add("TemplateActions");
     // The whole TemplateActions table is cached under one key, shared with isRunScriptEnabled,
     // and each lookup filters it in memory.
     DataObject daob = (DataObject) CacheUtil.getFromCache("TEMPLATE_ACTIONS");
     if(daob==null)
     {
        SelectQuery sql = new SelectQueryImpl(new Table("TemplateActions"));        
        sql.addSelectColumn(Column.getColumn("TemplateActions", "*"));
        daob=DataAccessUtil.getInstance().get(sql);
        CacheUtil.addToCache("TEMPLATE_ACTIONS",daob,tableNames);
     }
     Criteria installCrit = new Criteria(Column.getColumn("TemplateActions","TEMPLATEID"), templateId, 0);
     installCrit = installCrit.and(new Criteria(Column.getColumn("TemplateActions","ACTIONNAME"),"Software Install",0));
     // Enabled means a row exists for this template with the "Software Install" action name.
     Row installRow = daob.getRow("TemplateActions",installCrit);
     if(installRow!=null)
         {
             isEnabled = true;
         }
     return isEnabled;
    }
    public boolean isRunScriptEnabled(Long templateId) throws Exception
    {
     boolean isEnabled = false;
     ArrayList tableNames = new ArrayList();
     tableNames.add("TemplateActions");
     DataObject daob = (DataObject) CacheUtil.getFromCache("TEMPLATE_ACTIONS");
     if(daob==null)
     {
        SelectQuery sql = new SelectQueryImpl(new Table("TemplateActions"));        
        sql.addSelectColumn(Column.getColumn("TemplateActions", "*"));
        daob=DataAccessUtil.getInstance().get(sql);
        CacheUtil.addToCache("TEMPLATE_ACTIONS",daob,tableNames);
     }
     Criteria installCrit = new Criteria(Column.getColumn("TemplateActions","TEMPLATEID"), templateId, 0);
     installCrit = installCrit.and(new Criteria(Column.getColumn("TemplateActions","ACTIONNAME"),"Run Script",0));
     // Enabled means a row exists for this template with the "Run Script" action name.
     Row installRow = daob.getRow("TemplateActions",installCrit);
     if(installRow!=null)
         {
             isEnabled = true;
         }
     return isEnabled;
    }
    /**
     * This method returns all the templates in RequestTemplate_List.
     * @return Entire Template list
     */
    public DataObject getRequestTemplateListDO() throws Exception {
        // Template id, name, parent service and catalog flag for all templates are cached together
        // under one key. getParentService resolves against this list.
        Object cacheObj = SDCacheUtil.getFromCache("ALL_TEMPLATES_DO_FOR_PARENT_SERVICE");
       DataObject stdo=null;
        if(cacheObj != null){
           stdo=(DataObject)cacheObj;
        }else{
       
      SelectQuery sqlimpl = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
      sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
      sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"));
      sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"));
      sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"));
       stdo = DataAccessUtil.getInstance().get(sqlimpl);
            ArrayList tNames = new ArrayList(2);
            tNames.add("RequestTemplate_List"); 
            SDCacheUtil.addToCache("ALL_TEMPLATES_DO_FOR_PARENT_SERVICE", stdo,tNames);
        }
    return stdo;
    }
    public Long getParentService(Object templateNameOrID) throws Exception{        
        // Null or blank input is rejected before any lookup.
        if ((templateNameOrID == null) || "".equals(templateNameOrID.toString())) {
            throw new Exception("Invalid template ID or Name - " + templateNameOrID);
        }
        Long serviceID = null;
        String templateName = null;
        Long templateID = null;
        Criteria templateCrit = null;

        // A value that parses as a long is always treated as an ID, so a purely numeric template
        // name is looked up as an ID.
        try {
            //getting template ID
            templateID = new Long(Long.parseLong(templateNameOrID.toString()));
            templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateID, 0);
        } catch (NumberFormatException nfe) {
             //getting template name
            templateName = templateNameOrID.toString();
            templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), templateName, 0);
        }
        DataObject stdo =getRequestTemplateListDO();
        if (stdo.containsTable("RequestTemplate_List")) {
            Row r = stdo.getRow("RequestTemplate_List",templateCrit);
            serviceID = (Long) r.get("PARENT_SERVICE");
            String serviceName = (String) r.get("TEMPLATENAME");
            Boolean isCatalogTemplate = (Boolean) r.get("IS_CATALOG_TEMPLATE");
         // A catalog template must have a parent service. A non-catalog template may return a null
         // service.
         if (isCatalogTemplate&&serviceID==null) {
            throw new Exception("No Parent service for this template  " + serviceName + ":" + templateID);
        }
            
          return serviceID;
        }  else {
            throw new Exception("No Template Entry found for this ID/Name: " + templateNameOrID);
        }
      
    }

    /*
     * Accepts either a template ID or a template name.
     */
    public boolean isCatalogTemplate(Object templateNameOrID) throws Exception {
        if (templateNameOrID == null || "".equals(templateNameOrID.toString())) {
            throw new Exception("Invalid template ID or Name - " + templateNameOrID);
        }

        Boolean isCatalogTemplate = null;
        String templateName = null;
        Long templateID = null;

        Criteria templateCrit = null;
        try {
            // Any text that Long.parseLong accepts is looked up as a TEMPLATEID. Only non-numeric
            // text falls back to a TEMPLATENAME match, so a template whose name is all digits is
            // searched by ID.
            templateID = new Long(Long.parseLong(templateNameOrID.toString()));
            templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateID, 0);
        } catch (NumberFormatException nfe) {
            templateName = templateNameOrID.toString();
            templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), templateName, 0);
        }

        DataObject stdo = this.getRequestTemplateListDO();
        if (stdo.containsTable("RequestTemplate_List")) {
            Row r = stdo.getRow("RequestTemplate_List", templateCrit);

            Long serviceID = (Long) r.get("PARENT_SERVICE");
            String serviceName = (String) r.get("TEMPLATENAME");
            isCatalogTemplate = (Boolean) r.get("IS_CATALOG_TEMPLATE");
            // A catalog template must have a parent service. templateID is null in this message
            // when the lookup was by name.
            if (isCatalogTemplate == true && serviceID == null) {
                throw new Exception("No Parent service for this template  " + serviceName + ":" + templateID);
            }
        } else {
            throw new Exception("No Template Entry found for this ID/Name: " + templateNameOrID);
        }

        return isCatalogTemplate;
    }

    public boolean isFieldPresent(final List<FieldDetail> fieldList, String fieldToCheck) {
        final FieldDetail fd = getFieldDetailObject(fieldList, fieldToCheck);
        return (fd != null);
    }

    /**
     * Returns -1 when the field is absent.
     */
    public int getFieldPosition(final List<FieldDetail> fieldList, String fieldToCheck) {
        final FieldDetail fd = getFieldDetailObject(fieldList, fieldToCheck);
        if(fd != null) return fd.getPosition();
        else return -1;
    }

    /**
     * Returns null both when the field is absent and when its value is null.
     */
    public String getFieldValue(final List<FieldDetail> fieldList, String fieldName) {
        FieldDetail fd = getFieldDetailObject(fieldList, fieldName);
        if (fd != null) {
            if (fd.getValue() != null) {
                return fd.getValue().toString();
            }
        }
        return null;
    }

    /**
     * Linear scan where the first field whose name matches wins. fieldToCheck must not be null.
     * Returns null when no field matches.
     */
    protected FieldDetail getFieldDetailObject(final List<FieldDetail> fieldList, String fieldToCheck) {
        Iterator<FieldDetail> fIter = fieldList.iterator();
        while (fIter.hasNext()) {
            FieldDetail fd = fIter.next();
            if (fieldToCheck.equals(fd.getName())) {
                return fd;
            }
        }
        return null;
    }

    protected ArrayList getCreateOnlyFields(Long templateId, DataObject woDO) {
        return null;
    }

    protected ArrayList removeFields(ArrayList fields, ArrayList fieldsToRemove) {
        // Iteration runs over the original list while removals go to a shallow copy, so the loop
        // never modifies the list it is walking. The caller's list is left as it was.
        // fieldsToRemove holds field names, not FieldDetail objects.
        ArrayList posFields = (ArrayList) fields.clone();
        Iterator fdIter = fields.iterator();
        while (fdIter.hasNext()) {
            FieldDetail fd = (FieldDetail) fdIter.next();
            String fieldName = fd.getName();
            if (fieldsToRemove.contains(fieldName)) {
                posFields.remove(fd);
            }
        }
        return posFields;
    }

    /**
     * Only SITEID, TECHNICIANID and GROUPID receive allowed values. Any other field, and a null
     * fd, is left unchanged.
     */
    private void addSGTAllowedValuesForFeildDetails(FieldDetail fd) throws Exception {
        if (fd == null) {
            return;
        }
        String fieldName = fd.getName();
        if ("SITEID".equals(fieldName)) {
            Map sites = HdServiceDeskUtil.getInstance().getAllSite();
            fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(sites));
        } else if ("TECHNICIANID".equals(fieldName)) {
            TreeMap techHash = HdServiceDeskUtil.getInstance().getAllTechnicianAsTree();
            fd.setAllowedValues(HdServiceDeskUtil.getAsArrayListTM(techHash));
        } else if ("GROUPID".equals(fieldName)) {
            Map groupHash = QueueUtil.getInstance().getAllQueues();
            fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(groupHash));
        }

    }

    /*to check deleted template*/
    public Boolean isTemplateDeleted(Long templateId) throws Exception{
        // Returns false when no row matches or when ISDELETED is null.
        Boolean isDeleted = false;
        SelectQuery sqlimpl = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
        sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
        sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "ISDELETED"));
        sqlimpl.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),templateId, 0));
        DataObject stdo = DataAccessUtil.getInstance().get(sqlimpl);
        if(stdo != null && stdo.containsTable("RequestTemplate_List")){
            isDeleted = (Boolean) stdo.getFirstValue("RequestTemplate_List", "ISDELETED");
            isDeleted = isDeleted == null ? false : isDeleted;
        }
        return isDeleted;
    }

    /**
     * Check whether the template is disabled or not based on status
     *
     * @param  templateId
     * @throws Exception
     */
    public Boolean isTemplateDisabled(Long templateId) throws Exception{
        // Returns false when no row matches or when STATUS is null. Any status other than exactly
        // "ACTIVE" counts as disabled, so the comparison is case-sensitive.
        Boolean isDisabled = false;
        String status;
        SelectQuery sqlimpl = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
        sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
        sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "STATUS"));
        sqlimpl.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),templateId, 0));
        DataObject stdo = DataAccessUtil.getInstance().get(sqlimpl);
        if(stdo != null && stdo.containsTable("RequestTemplate_List")){
            status = (String) stdo.getFirstValue("RequestTemplate_List", "STATUS");
            if( status != null){
                if(status.equals("ACTIVE") ){
                    isDisabled = false;
                }
                else{
                    isDisabled = true;
                }
            }
        }
        return isDisabled;
    }

    /**
     * Builds a multi-line, human-readable summary of a field and form rule and writes it to the
     * system log. Any exception is logged and swallowed, so a logging failure never reaches the
     * caller.
     */
    public void populateFieldFormRuleSystemLog(String module, Long templateId, String message, int type, int action, String cause, String ruleName, JSONObject ruleObject) {
        try {
            final Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle resourceBundle = new SDResourceBundle(userId);
            // Maps field ids to labels in the current user's language. Ids without an entry appear
            // in the log as the raw id.
            JSONObject fieldNames = new JSONObject();
            fieldNames.put("ROLES", resourceBundle.getString("fafrsyslog.loginuserroles"));
            fieldNames.put("USERNAME", resourceBundle.getString("fafrsyslog.loginusername"));

            fieldNames.put("REQUESTER.JOBTITLE", resourceBundle.getString("fafrsyslog.requesterjobtitle"));
            fieldNames.put("REQUESTER.EMAILID", resourceBundle.getString("fafrsyslog.requesteremailaddress"));

            fieldNames.put("EMAILCC", resourceBundle.getString("ae.contract.multiNotification.mailsToNotify"));
            fieldNames.put("TECHNICIAN", resourceBundle.getString("sdp.common.technician"));
            fieldNames.put("APPROVALSTATUS", resourceBundle.getString("sdp.approve.apprstatus"));
            fieldNames.put("CREATEDDATE", resourceBundle.getString("sdp.leave.apply.createddate"));
            fieldNames.put("DUEBYDATE", resourceBundle.getString("sdp.change.details.duebydate"));
            fieldNames.put("GROUP", resourceBundle.getString("sdp.inventory.creategroups.group"));
            fieldNames.put("IMPACTDETAILS", resourceBundle.getString("sdp.problem.impactdetails"));
            fieldNames.put("LOGINNAME", resourceBundle.getString("sdp.admin.network.listview.loginname"));
            fieldNames.put("LOGGEDIN_USERID", resourceBundle.getString("sdp.requests.fieldFormRules.actions.userId"));
            fieldNames.put("REQUESTER.DEPARTMENT", resourceBundle.getString("sdp.admin.notificationrules.customize.notify.template.department"));
            fieldNames.put("REQUESTER", resourceBundle.getString("sdp.requests.MergeReq.requester"));
            fieldNames.put("IMPACT", resourceBundle.getString("sdp.problem.impact"));
            fieldNames.put("CATEGORY", resourceBundle.getString("sdp.admin.leftpanel.helpdesk.category"));
            fieldNames.put("ITEM", resourceBundle.getString("sdp.common.item"));
            fieldNames.put("LEVEL", resourceBundle.getString("sdp.admin.leftpanel.helpdesk.level"));
            fieldNames.put("MODE", resourceBundle.getString("sdp.requests.common.mode"));
            fieldNames.put("PRIORITY", resourceBundle.getString("sdp.reports.priority"));
            fieldNames.put("REASON", resourceBundle.getString("sdp.request.edit.reason"));
            fieldNames.put("REQUESTTYPE", resourceBundle.getString("sdp.requests.common.requesttype"));
            fieldNames.put("SERVICECATEGORY", resourceBundle.getString("sdp.itil.common.service.category"));
            fieldNames.put("STATUS", resourceBundle.getString("sdp.itil.common.service.item.status"));
            fieldNames.put("SUBCATEGORY", resourceBundle.getString("sdp.common.subcategory"));
            fieldNames.put("SUBJECT", resourceBundle.getString("sdp.puchase.POStatusChange.subject"));
            fieldNames.put("URGENCY", resourceBundle.getString("sdp.admin.leftpanel.helpdesk.urgency"));

            String moduleName;
            String msg;
            // The literal is a long, so this compares Long to Long. An int literal would box to
            // Integer, and equals would then always be false. templateId must not be null. The
            // value -1 marks a global rule that has no template.
            if (templateId.equals(-1l)) {
                msg = "Global FAFR \n";
                // Page scripts get their own header in place of the global one.
                if("PAGESCRIPT".equals(module)) msg = "PAGE SCRIPT \n";
                moduleName = module + " - FAFR";
            } else {
                JSONObject templateDetails = getSubModuleDetails(module, templateId);
                moduleName = templateDetails.get("module").toString() + " - FAFR";
                String templateName = templateDetails.get("templateName").toString();
                String templateComment = templateDetails.get("templateComment").toString();
                msg = "Template Name: " + templateName + "\nComment: " + templateComment + "\n";
            }
            if (ruleName != null) {
                msg = msg + "Rule Name: " + ruleName + "\n";
            }
            // A script-update rule logs only its script, with newlines removed. Its other keys are
            // not reported.
            if (ruleObject != null && ruleObject.has("type") && ruleObject.get("type").toString().equals("SCRIPT_UPDATE")) {
                msg = msg + "Script: "+ruleObject.get("jsCode").toString().replaceAll("\n", "")+"\n";
            } else if(ruleObject != null) {
                if(ruleObject.has("USERTYPE")) msg = msg + MessageFormat.format("Applies to: {0}", ruleObject.get("USERTYPE").toString().replace("_", " ")) + "\n";
                if (ruleObject.has("OPERATIONTYPE")) msg = msg + MessageFormat.format("Rule Execution: {0}", ruleObject.get("OPERATIONTYPE").toString().replace("_", " ").toUpperCase()) + "\n";
                if (ruleObject.has("RuleEvent")) {
                    if (ruleObject.has("FIELDID")) {
                        msg = msg + MessageFormat.format("Event: {0}, {1}", ruleObject.get("RuleEvent").toString().replace("_", " "), ruleObject.get("FIELDID").toString()) + "\n\n";
                    } else {
                        msg = msg + MessageFormat.format("Event: {0}", ruleObject.get("RuleEvent").toString().replace("_", " ")) + "\n\n";
                    }
                }
                if (ruleObject.has("CRITERIAS")) {
                    // CRITERIAS is reparsed from its text form, so this works whether the rule
                    // holds it as a JSONArray or as a JSON string.
                    JSONArray criteria = new JSONArray(ruleObject.get("CRITERIAS").toString());
                    String criteriaMsg = "";
                    for (int c = 0; c < criteria.length(); c++) {
                        JSONObject node = criteria.getJSONObject(c);
                        String fieldName = node.get("FIELDID").toString();
                        // A criteria node missing any of these four keys is skipped without a
                        // message.
                        if (node.has("FIELDID") && node.has("CONDITION") && node.has("OPERATOR") && node.has("VALUES")) {
                            JSONArray values = node.getJSONArray("VALUES");
                            // Value names are resolved with the raw field id before it is swapped
                            // for its label, because getValueNames switches on ids such as "MODE"
                            // or "ITEM".
                            String valueNames = getValueNames(fieldName, values);
                            if (fieldNames.has(fieldName)) {
                                fieldName = fieldNames.get(fieldName).toString();
                            }
                            criteriaMsg = criteriaMsg + MessageFormat.format("{0} {1} {2} {3} ", node.get("OPERATOR").toString(), fieldName, node.get("CONDITION").toString(), valueNames) + "\n";
                        }
                    }
                    msg = msg + MessageFormat.format("Conditions: {0}", criteriaMsg) + "\n";
                }
                if (ruleObject.has("ACTIONS")) {
                    JSONArray actions = new JSONArray(ruleObject.get("ACTIONS").toString());
                    String actionMsg = "";
                    for (int a = 0; a < actions.length(); a++) {
                        JSONObject node = actions.getJSONObject(a);
                        if (node.has("ACTIONTYPE") && node.has("FIELDS")) {
                            // For example, "execute_script_action" becomes "execute script ".
                            actionMsg = actionMsg + node.get("ACTIONTYPE").toString().replaceAll("_", " ").replace("action", "");
                            JSONArray fields = node.getJSONArray("FIELDS");
                            for (int f = 0; f < fields.length(); f++) {
                                JSONObject fieldNode = fields.getJSONObject(f);
                                String fieldName = fieldNode.get("FIELDID").toString();
                                if (fieldNode.has("VALUES")) {
                                    String valueNames = getValueNames(fieldName, fieldNode.getJSONArray("VALUES"));
                                    if (fieldNames.has(fieldName)) {
                                        fieldName = fieldNames.get(fieldName).toString();
                                    }
                                    actionMsg = actionMsg + MessageFormat.format(" {0} = {1}", fieldName, valueNames);
                                    // Separators go only between fields, never after the last one.
                                    // Fields with values are joined by " and ", and bare fields by
                                    // ",".
                                    if (f < fields.length() - 1) {
                                        actionMsg = actionMsg + " and ";
                                    }
                                } else {
                                    if (fieldNames.has(fieldName)) {
                                        fieldName = fieldNames.get(fieldName).toString();
                                    }
                                    actionMsg = actionMsg + " " + fieldName;
                                    if (f < fields.length() - 1) {
                                        actionMsg = actionMsg + ",";
                                    }
                                }
                            }
                            // A script action appends the rule-level jsCode, with newlines turned
                            // into spaces.
                            if (node.get("ACTIONTYPE").toString().equals("execute_script_action")) {
                                actionMsg = actionMsg + ": " + ruleObject.get("jsCode").toString().replaceAll("\n", " ");
                            }
                            // Consecutive actions are joined by a new line starting with "and".
                            if (a < actions.length() - 1) {
                                actionMsg = actionMsg + "\nand ";
                            }
                        }
                    }
                    msg = msg + MessageFormat.format("Actions: {0}", actionMsg) + "\n\n";
                }
            }
            if (message != null) {
                msg = msg + MessageFormat.format("Result: {0}", message);
            }
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, msg, cause, type, action);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in adding system error log of Field & Form Rules for template Id ::{0} of module :: {1}",new Object[]{templateId, module});
            e.printStackTrace();
        }
    }

    /**
     * Turns stored value ids into display names for the given field. If a value fails to parse or
     * a lookup throws, the raw JSON text of the values is returned. The same happens when the
     * field has no branch here, because then no names are collected.
     */
    private String getValueNames(String fieldName, JSONArray values) {
        final String NOT_SPECIFIED = "Not Specified";
        String finalValues = values.toString();
        try {
            JSONArray valueNames = new JSONArray();
            for(int v = 0; v < values.length(); v++) {
                // Quotes are stripped so that quoted ids still parse as numbers.
                String value = values.get(v).toString().replaceAll("\"", "");
                if (fieldName.equals("MODE")) {
                    Long.parseLong(value);
                    String modeName = SDUtil.getModeName(Long.parseLong(value), NOT_SPECIFIED);
                    valueNames.put(modeName);
                } else if (!"".equals(value) && (fieldName.equals("DUEBYDATE") || fieldName.equals("CREATEDDATE"))) {
                    Date date = new Date(Long.parseLong(value));
                    valueNames.put(date.toString());
                } else if (fieldName.equals("CATEGORY")) {
                    String categoryName = SDUtil.getCategoryName(Long.parseLong(value), NOT_SPECIFIED);
                    valueNames.put(categoryName);
                } else if (fieldName.equals("IMPACT")) {
                    long impactId = Long.parseLong(value);
                    // An id of 0 is shown as Not Specified without a lookup. The ITEM,
                    // SERVICECATEGORY and SUBCATEGORY branches do the same.
                    if(impactId == 0){
                        valueNames.put(NOT_SPECIFIED);
                    } else{
                        String impactName = (String) SDUtil.impactDefinition(impactId).get(impactId);
                        valueNames.put(impactName);
                    }
                } else if (fieldName.equals("ITEM")) {
                    long itemId = Long.parseLong(value);
                    if(itemId == 0){
                        valueNames.put(NOT_SPECIFIED);
                    } else {
                        String itemName = SDUtil.getItemName(itemId, value);
                        Long subCategoryId = SDUtil.getSubCategoryId(itemId);
                        String subCategoryName = SDUtil.getSubCategoryName(subCategoryId, "");
                        Long categoryId = SDUtil.getCategoryId(subCategoryId);
                        String categoryName = SDUtil.getCategoryName(categoryId, "");
                        // Shown as item>>subcategory>>category. Missing subcategory or category
                        // names fall back to an empty string.
                        valueNames.put(MessageFormat.format("{0}>>{1}>>{2}", itemName, subCategoryName, categoryName));
                    }
                } else if (fieldName.equals("LEVEL")) {
                    String levelName = SDUtil.getLevelName(Long.parseLong(value), NOT_SPECIFIED);
                    valueNames.put(levelName);
                } else if (fieldName.equals("PRIORITY")) {
                    String priorityName = SDUtil.getPriorityName(Long.parseLong(value), NOT_SPECIFIED);
                    valueNames.put(priorityName);
                } else if (fieldName.equals("REQUESTTYPE")) {
                    String requestTypeName = SDUtil.getRequestTypeName(Long.parseLong(value), NOT_SPECIFIED);
                    valueNames.put(requestTypeName);
                } else if (fieldName.equals("SERVICECATEGORY")) {
                    long sericeId = Long.parseLong(value);
                    if(sericeId == 0){
                        valueNames.put(NOT_SPECIFIED);
                    } else{
                        String sericeName = (String) SDUtil.serviceDefinition(sericeId).get(sericeId);
                        valueNames.put(sericeName);
                    }
                } else if (fieldName.equals("STATUS")) {
                    // An unknown status falls back to the raw id. Approval status below falls back
                    // to "-". Most other lookups fall back to Not Specified.
                    String statusName = SDUtil.getStatusName(Long.parseLong(value), value);
                    valueNames.put(statusName);
                } else if (fieldName.equals("SUBCATEGORY")) {
                    Long subCategoryId = Long.parseLong(value);
                    if(subCategoryId == 0){
                        valueNames.put(NOT_SPECIFIED);
                    } else{
                        String subCategoryName = SDUtil.getSubCategoryName(subCategoryId, "");
                        Long categoryId = SDUtil.getCategoryId(subCategoryId);
                        String categoryName = SDUtil.getCategoryName(categoryId, "");
                        valueNames.put(MessageFormat.format("{0}>>{1}",  subCategoryName, categoryName));
                    }
                } else if (fieldName.equals("TECHNICIAN")) {
                    String techName = SDUtil.getTechName(Long.parseLong(value), NOT_SPECIFIED);
                    valueNames.put(techName);
                } else if (fieldName.equals("URGENCY")) {
                    String urgencyName = SDUtil.getUrgencyName(Long.parseLong(value), NOT_SPECIFIED);
                    valueNames.put(urgencyName);
                } else if (fieldName.equals("APPROVALSTATUS")) {
                    String approvalStatus = ApprovalUtil.getInstance().getApprStatusName(Long.parseLong(value), "-");
                    valueNames.put(approvalStatus);
                }
            }
            if(valueNames.length() > 0) {
                // JSONArray text is flattened for display. For example, ["High","Low"] becomes
                // [High, Low]; the brackets stay and only the quotes and separators change.
                finalValues = valueNames.toString().replaceAll("\",\"", ", ").replaceAll("\"", "");
            }
        }catch (Exception e){
            logger.log(Level.INFO, "Exception in getNames & adding system error log of Field & Form Rules for template Id ::{0} of module :: {1}", new Object[]{values});
            e.printStackTrace();
        }
        return finalValues;
    }

    // Helpers for checking rule names and for copying, converting and linking form rules between
    // templates. Every public method here catches its own exceptions, logs them and returns a default
    // value instead of throwing.

    public boolean IsRuleExistWithSameName(Long templateId, String module, String ruleName, Long eventType, String ruleId) {
        Boolean ruleExistsWithSameName = false;
        try {

            // Only the first 250 characters of the trimmed name are compared.
            ruleName = ruleName.trim();
            int maxLength = (ruleName.length() < 250) ? ruleName.length() : 250;
            ruleName = ruleName.substring(0, maxLength);

            // A templateId of -1 checks names across the whole module in RuleData. Any other value
            // checks only that template's rules.
            if (templateId != -1) {

                JSONObject rulesObject = getRulesObject(module, templateId.toString(), "get_rules", "templateSpecific");



                Iterator<String> eventRulesItr = rulesObject.keys();

                while (eventRulesItr.hasNext()) {

                    String event = eventRulesItr.next();

                    JSONArray eventRulesArray = rulesObject.getJSONArray(event);



                    for (int i = 0; i < eventRulesArray.length(); i++) {

                        String existingName = eventRulesArray.getJSONObject(i).get("RULENAME").toString();

                        String ruleid = eventRulesArray.getJSONObject(i).get("RULEID").toString();

                        // A match carrying the same rule ID is the rule being edited, so keeping
                        // its own name is not a conflict. A null ruleId treats every match as a
                        // conflict.
                        if ((ruleName != null && ruleName.equals(existingName)) && (ruleId == null || !ruleId.equals(ruleid))) {

                            ruleExistsWithSameName = true;

                            break;

                        }

                    }

                    if (ruleExistsWithSameName) {

                        break;

                    }

                }

            } else {
                Criteria findRuleCrit;
                // PAGESCRIPT names are compared only against rule type 3. Other modules compare
                // against types 2 and 3.
                if ("PAGESCRIPT".equals(module)) {
                    findRuleCrit = new Criteria(Column.getColumn("RuleData", "RULETYPE"), 3, QueryConstants.EQUAL).
                            and(new Criteria(Column.getColumn("RuleData", "RULENAME"), ruleName, QueryConstants.EQUAL))
                            .and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, QueryConstants.EQUAL));
                } else {
                    findRuleCrit = new Criteria(Column.getColumn("RuleData", "RULETYPE"), 2, QueryConstants.EQUAL).
                            or(new Criteria(Column.getColumn("RuleData", "RULETYPE"), 3, QueryConstants.EQUAL)).
                            and(new Criteria(Column.getColumn("RuleData", "RULENAME"), ruleName, QueryConstants.EQUAL))
                            .and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, QueryConstants.EQUAL));
                }
                String rulename = (String) DBUtilities.getInstance().getResultObject("RuleData", findRuleCrit, "RULENAME");
                Long ruleid = (Long) DBUtilities.getInstance().getResultObject("RuleData", findRuleCrit, "RULEID");



                if (rulename != null && (ruleId == null || !ruleId.equals(ruleid.toString()))) {

                    ruleExistsWithSameName = true;
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in checking if rule with a given name already exist for given template");
            e.printStackTrace();
        }
        // Any exception during lookup yields false.
        return ruleExistsWithSameName;
    }

    public String getSuccessiveName(Long templateId, String module, String ruleName, Long eventType, String ruleId){

        boolean isNameUnique = false;

        String newRuleName = ruleName;

        Integer appendage = 1;

        do{
            if(IsRuleExistWithSameName(templateId, module, newRuleName, eventType, ruleId))
            {
                // Suffixes are always built from the base name, so candidates run "Name (1)",
                // "Name (2)" and so on, never "Name (1) (2)".
                newRuleName = ruleName + ' ' + '(' + Integer.toString(appendage++) + ')';
            }
            else{
                isNameUnique = true;
            }
        } while(isNameUnique != true);

        return newRuleName;
    }

    public JSONArray CopyAllRulesToTemplates(Long originalTemplateId, Long newTemplateId, String module) {

        JSONArray result = new JSONArray();

        try {

            JSONArray tempRulesArray = new JSONArray();

            JSONArray globalRulesArray = new JSONArray();

            JSONObject rulesObject = new JSONObject();

            // INCIDENTTOSERVICE reads the source rules from INCIDENT. They are copied from
            // INCIDENT into SERVICE, while global rules are linked under the module name as given.
            if(module.equals("INCIDENTTOSERVICE"))
            {
                rulesObject = getRulesObject("INCIDENT", originalTemplateId.toString(), "copy_rule");
            }
            else{
                rulesObject = getRulesObject(module, originalTemplateId.toString(), "copy_rule","all");
            }



            Iterator<String> eventRulesItr = rulesObject.keys();



            while (eventRulesItr.hasNext()) {



                String event = eventRulesItr.next();



                JSONArray eventRulesArray = rulesObject.getJSONArray(event);



                for (int i = 0; i < eventRulesArray.length(); i++) {
                    // Only type "1" (template-specific) rules are copied. All others are shared
                    // rules and are just linked to the new template.
                    if("1".equals(eventRulesArray.getJSONObject(i).get("RULETYPE").toString()))
                        tempRulesArray.put(eventRulesArray.get(i));
                    else
                        globalRulesArray.put(eventRulesArray.get(i));
                }

            }

            if(module.equals("INCIDENTTOSERVICE")){
                result = copySelectedRulesToTemplate(tempRulesArray, originalTemplateId, newTemplateId, "INCIDENT", "SERVICE");
            }
            else{
                result = copySelectedRulesToTemplate(tempRulesArray, originalTemplateId, newTemplateId,module,module);
            }
            // Runs after the copy. If the copy throws, no global rules are linked.
            associateGlobalRulesToTemplate(globalRulesArray, newTemplateId, module);
        }catch (Exception e) {



            logger.log(Level.INFO,"Error in copying all rules from template Id ::{0} to template Id ::{1} of module {2}", new Object[]{originalTemplateId, newTemplateId, module});
            e.printStackTrace();

        }
        return result;
    }

    public JSONArray CopyRulesArrayToTemplates(Long originalTemplateId, String[] templateIds,String module, String eventType, String[] ruleIds) {

        JSONArray result = new JSONArray();
        try {
            // eventType must be a key of the rules object, otherwise getJSONArray throws and an
            // empty array is returned.
            JSONObject rulesObject = getRulesObject(module, originalTemplateId.toString(), "copy_rule");
            JSONArray rules = rulesObject.getJSONArray(eventType);
            JSONArray rulesToCopy = new JSONArray();
            // Duplicate IDs collapse, and IDs not found under eventType are ignored.
            Set<String> ruleIdsSet = new HashSet<>();
            for (int i = 0; i < ruleIds.length; i++) {
                ruleIdsSet.add(ruleIds[i]);
            }
            for (int i = 0; i < rules.length(); i++) {
                JSONObject ruleObj = (JSONObject) rules.getJSONObject(i);
                String ruleId = ruleObj.get("RULEID").toString();
                if (ruleIdsSet.contains(ruleId)) {
                    rulesToCopy.put(ruleObj);
                }
            }
            // Each template gets its own entry holding its name and copy messages. An exception
            // stops the loop, and only the entries already added are returned.
            for (int i = 0; i < templateIds.length; i++) {
                JSONObject templateDetails = getSubModuleDetails(module, new Long(templateIds[i]));
                String templateName = templateDetails.get("templateName").toString();
                JSONArray message = copySelectedRulesToTemplate(rulesToCopy, originalTemplateId, new Long(templateIds[i]), module, module);
                JSONObject tempresult = new JSONObject();
                tempresult.put("templateName", templateName);
                tempresult.put("message", message);
                result.put(tempresult);
            }

        } catch (Exception e) {
            logger.log(Level.INFO,"Exception in copying selected rules Ids ::{0} from template Id ::{1} to templates Ids::{2} of module ::{3}", new Object[]{ruleIds.toString(), originalTemplateId, templateIds.toString(), module});
            e.printStackTrace();
        }
        return result;
    }


    public boolean isValidGlobalRule(DataObject tempRulesDO, String ruleId, String templateId) {

        try{
            boolean isValidRule = true;
            JSONObject ruleObj = getRuleDataForRuleID(tempRulesDO, Long.parseLong(ruleId), "get_rules", templateId);

            // The rule cannot become global if its own FIELDID, any criteria FIELDID or any action
            // field FIELDID contains one of these substrings.
            String[] incompatibleFields = { "RES_","templateTask","ServiceReq" };
            for (String field : incompatibleFields) {
                if (ruleObj.has("FIELDID") && ruleObj.get("FIELDID").toString().contains(field)) {
                    return false;
                }
                if (ruleObj.has("CRITERIAS") && (ruleObj.optJSONArray("CRITERIAS")).length() > 0) {
                    JSONArray critArr = ruleObj.optJSONArray("CRITERIAS");
                    for (int i = 0; i < critArr.length(); ++i) {
                        String criteriaField = critArr.optJSONObject(i).get("FIELDID").toString();
                        if (criteriaField.contains(field)) {
                            return false;
                        }
                    }
                }
                if (ruleObj.has("ACTIONS")) {
                    JSONArray actionArr = ruleObj.optJSONArray("ACTIONS");
                    for (int i = 0; i < actionArr.length(); ++i) {
                        JSONArray actionFields = actionArr.optJSONObject(i).optJSONArray("FIELDS");
                        for (int j = 0; j < actionFields.length(); ++j) {
                            if (actionFields.optJSONObject(j).optString("FIELDID").contains(field)) {
                                return false;
                            }
                        }
                    }
                }
            }
            return isValidRule;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in checking if rule is a valid global rule for ruleId ::{0} in template ::{1}", new Object[]{ruleId, templateId});
            e.printStackTrace();
        }
        // Reached only when something above threw, so an unreadable rule is reported as valid.
        return true;
    }

    public JSONObject changeRuleType(String[] templateIds, String module, String[] ruleIds, String ruleTypeStr,  String templateId) {
        JSONObject result = new JSONObject();

        try {
            Integer ruleType = Integer.parseInt(ruleTypeStr);
            // A target type of 1 does nothing and returns an empty object.
            if (ruleType!=1) {
                ArrayList dependentTables = new ArrayList();
                dependentTables.add("RuleData");
                dependentTables.add("RuleFormField");
                dependentTables.add("RuleEventTypes");
                dependentTables.add("RuleActionsMap");
                dependentTables.add("RuleActionFieldsMap");
                dependentTables.add("RuleActionTypes");
                dependentTables.add("RuleCriteriaMap");
                dependentTables.add("RuleCriteriaFieldValues");
                dependentTables.add("RuleTemplatesMap");
                SelectQueryImpl sql = getRulesSelectQuery();
                // Loads the template-specific rules (type 1) of this template and module.
                // isValidGlobalRule reads each rule's data from this set.
                Criteria findTemplateEventRulesCrit = new Criteria(Column.getColumn("RULETEMPLATESMAP_ALIAS", "TEMPLATEID"), new Long(templateId), QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULETYPE"), 1, QueryConstants.EQUAL))
                        .and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "MODULE"), module, QueryConstants.EQUAL));

                sql.setCriteria(findTemplateEventRulesCrit);
                DataObject ffDO = DataAccessUtil.getInstance().get(sql);

                List<String> convertedRuleNameList= new ArrayList<>();
                for (int i=0; i<ruleIds.length; i++) {
                    if (isValidGlobalRule(ffDO, ruleIds[i], templateId)) {
                        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
                        Criteria ruleCriteria = new Criteria(Column.getColumn("RuleData", "RULEID"), new Long(ruleIds[i]), QueryConstants.EQUAL);
                        dobj = DataAccessUtil.getInstance().get("RuleData", ruleCriteria);
                        Row ruleDataRow = dobj.getRow("RuleData");
                        String ruleName = (String)ruleDataRow.get("RULENAME");
                        ruleDataRow.set("RULETYPE", ruleType);
                        // Passing -1 checks the name against the module's global rules, excluding
                        // this rule, and renames it to the next free "Name (n)" if taken.
                        if (IsRuleExistWithSameName(-1l, module, ruleName, null, ruleIds[i])) {
                            String newRuleName = getSuccessiveName(-1l, module, ruleName, null, ruleIds[i]);
                            ruleDataRow.set("RULENAME", newRuleName);
                        }
                        dobj.updateRow(ruleDataRow);
                        if (ruleType == 2) {
                            for (int j = 0; j < templateIds.length; j++) {
                                // With several target templates, unknown IDs are skipped. With
                                // exactly one, an unknown ID throws, the outer catch takes over,
                                // and the caller gets an empty result.
                                if (!isRequestTemplateIdExists(Long.parseLong(templateIds[j]))) {
                                    if (templateIds.length == 1) {
                                        throw new Exception("Invalid template ID or Name - " + templateIds[j]);
                                    }
                                } else {
                                    Row ruleTemplatesMapRow = new Row("RuleTemplatesMap");
                                    ruleTemplatesMapRow.set("RULEID", ruleDataRow.get("RULEID"));
                                    ruleTemplatesMapRow.set("TEMPLATEID", templateIds[j]);
                                    dobj.addRow(ruleTemplatesMapRow);
                                }
                            }
                        }
                        // Existing template links of the rule are deleted before the update, so
                        // the rows added above become its only mappings. Delete and update share
                        // one transaction and are rolled back together.
                        try {
                            Criteria ruleTemplatesCriteria = new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), new Long(ruleIds[i]), QueryConstants.EQUAL);
                            ResourcesUtil.getInstance().getUserTransaction().begin();
                            ResourcesUtil.getInstance().delete(ruleTemplatesCriteria);
                            ResourcesUtil.getInstance().update(dobj);
                            ResourcesUtil.getInstance().getUserTransaction().commit();
                        } catch (Exception e) {
                            ResourcesUtil.getInstance().getUserTransaction().rollback();
                        }
                        logger.log(Level.INFO, "The rule {0} has been converted to a global rule.", new Object[]{ruleName});
                        convertedRuleNameList.add(XSSEncoder.getInstance().encodeHTML(ruleName));

                    }
                }
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                SDResourceBundle bnd = new SDResourceBundle(userId);
                String messageTitle = bnd.getString("sdp.requests.fieldFormRules.convertedToGlobalRule");
                // Names are HTML-encoded because the message is HTML. For names A and B the
                // message is title + "<br> - A<br> - B". With no converted rules it ends in a bare
                // "<br> - ".
                String convertedRules = String.join("<br> - ", convertedRuleNameList);
                String resultMessage = messageTitle + "<br> - " + convertedRules;
                result.put("message", resultMessage);
                result.put("ruleIds", ruleIds);
                result.put("ruleType", ruleType);
                result.put("templateIds", templateIds);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in changing rule type of ruleIds ::{0} to ruleType ::{1} in module ::{2}", new Object[]{ruleIds.toString(), ruleTypeStr, module});
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Maps each key to "CATEGORY>>TITLE" and each ResourceID to its CATEGORY. For category
     * "Hardware" and title "Laptop" the title is "Hardware>>Laptop".
     */
    public JSONObject getOldResourceFields(Long templateId) throws Exception {

        JSONObject fields = new JSONObject();

        JSONObject resourceObject = getTemplateResourcesJSON(templateId);

        Iterator resourceItr = resourceObject.keys();

        while (resourceItr.hasNext()) {

            String key = (String) resourceItr.next();

            String title = resourceObject.getJSONObject(key).get("CATEGORY").toString() + ">>" + resourceObject.getJSONObject(key).get("TITLE").toString();

            String ResourceID = resourceObject.getJSONObject(key).get("ResourceID").toString();

            fields.put(key, title);

            fields.put(ResourceID, resourceObject.getJSONObject(key).get("CATEGORY").toString());

        }

        return fields;

    }

    /**
     * Inverse of getOldResourceFields: CATEGORY maps to ResourceID and "CATEGORY>>TITLE" maps back
     * to the key. This lets an old field be matched by its title in another template. Resources
     * sharing a category keep only the last ResourceID seen.
     */
    public JSONObject getNewResourceFields(Long templateId) throws Exception {

        JSONObject fields = new JSONObject();

        JSONObject resourceObject = getTemplateResourcesJSON(templateId);

        Iterator resourceItr = resourceObject.keys();

        while (resourceItr.hasNext()) {

            String key = (String) resourceItr.next();

            String title = resourceObject.getJSONObject(key).get("CATEGORY").toString() + ">>" + resourceObject.getJSONObject(key).get("TITLE").toString();

            String ResourceID = resourceObject.getJSONObject(key).get("ResourceID").toString();

            fields.put(resourceObject.getJSONObject(key).get("CATEGORY").toString(), ResourceID);

            fields.put(title, key);

        }

        return fields;

    }

    /**
     * Finds the form field by name in fieldFormDO, then dobj, then newRulesDO. A new field row is
     * added to dobj only when none of them has it. Failures are printed and no action-field row is
     * added.
     */
    public void copyTaskResource(String actionfieldName, DataObject fieldFormDO, DataObject dobj, DataObject newRulesDO, String listener, JSONObject fieldDetails, Row newRuleActionMapRow) {
        try {
            Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), actionfieldName, QueryConstants.EQUAL);
            Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);

            if (fieldFormRow == null) {
                fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);

                if (fieldFormRow == null) {
                    fieldFormRow = newRulesDO.getRow("RuleFormField", fieldTypeCriteria);
                    if (fieldFormRow == null) {
                        fieldFormRow = new Row("RuleFormField");
                        fieldFormRow.set("FIELDNAME", actionfieldName);
                        fieldFormRow.set("LISTENER", listener);

                        dobj.addRow(fieldFormRow);
                    }
                }
            }
            Row newRuleActionFieldsRow = new Row("RuleActionFieldsMap");
            newRuleActionFieldsRow.set("RULEACTIONID", newRuleActionMapRow.get("RULEACTIONID"));

            newRuleActionFieldsRow.set("FIELDID", fieldFormRow.get("FIELDID"));


            // FIELDVALUE is set only when the action carries VALUES.
            if (fieldDetails.has("VALUES")) {

                newRuleActionFieldsRow.set("FIELDVALUE", fieldDetails.get("VALUES").toString());

            }

            dobj.addRow(newRuleActionFieldsRow);

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    public String associateGlobalRulesToTemplate(JSONArray rulesToAssociate, Long templateId, String module){

        String message = "";
        try {
            DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);

            for (int i = 0; i < rulesToAssociate.length(); i++) {
                JSONObject ruleData = rulesToAssociate.getJSONObject(i);
                Long ruleId = ruleData.getLong("RULEID");
                String ruleType = ruleData.get("RULETYPE").toString();
                // Only type "2" rules are linked. Other types in the array are skipped.
                if("2".equals(ruleType)){
                    Row newRuleTemplatesMapRow = new Row("RuleTemplatesMap");
                    newRuleTemplatesMapRow.set("RULEID", ruleId);
                    newRuleTemplatesMapRow.set("TEMPLATEID", templateId);
                    dobj.addRow(newRuleTemplatesMapRow);
                }
            }

            // Called even when no rows were added. The success message is set only if this call
            // returns, and an empty string means failure.
            ResourcesUtil.getInstance().add(dobj);

            message = bnd.getString("sdp.requests.globalfafr.ruleassociation.success");

        } catch (Exception e) {
            logger.log(Level.INFO,"Exception in associating global rules to the template ID ::{0} of module ::{1}", new Object[]{templateId, module});
            e.printStackTrace();
        }
        return message;
    }

	// Copies field and form rules from one template to another. Field references are remapped by name
	// or title, and whatever cannot be matched is reported.

	/**
	 * Each entry in rulesToCopy needs RULENAME, EVENTTYPE, USERTYPE, ISENABLED, OPERATIONTYPE,
	 * RULETYPE, ACTIONS and CRITERIAS. The result holds one {type, message} object per outcome.
	 * Any other exception is logged, and whatever result was built so far is returned.
	 */
	public JSONArray copySelectedRulesToTemplate(JSONArray rulesToCopy, Long oldTemplateId, Long newTemplateId,
			String module, String toModule) {
		ArrayList successfull = new ArrayList();
		ArrayList failed1 = new ArrayList();
		ArrayList failed2 = new ArrayList();
		ArrayList failed3 = new ArrayList();
		JSONArray result = new JSONArray();
		String logMessage = "";
		try {
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			SDResourceBundle bnd = new SDResourceBundle(userId);
			// A "locale" entry in the thread-local overrides the user's resource bundle. The entry
			// is cast to HttpServletRequest.
			if ((SDPThreadLocal.get() != null) && (SDPThreadLocal.get().containsKey("locale"))) {
				bnd = new SDResourceBundle((HttpServletRequest) SDPThreadLocal.get().get("locale"));
			}
			DataObject newRulesDO = ResourcesUtil.getInstance().constructDataObject();

			Map<String, ArrayList> ruleMissingFields = new HashMap();
			try {
				DataObject fieldFormDO = DataAccessUtil.getInstance().get("RuleFormField", (Criteria) null);
				DataObject ruleEventTypeDO = DataAccessUtil.getInstance().get("RuleEventTypes", (Criteria) null);
				DataObject ruleActionTypeDO = DataAccessUtil.getInstance().get("RuleActionTypes", (Criteria) null);
				// Each call to getFieldJSON for the new template is separate. LOGINDETAILS,
				// REQUESTERDETAILS and FIELDOBJECT all come from the same module and template.
				JSONObject loginDetails = getFieldJSON(toModule, newTemplateId, null).getJSONObject("LOGINDETAILS");
				JSONObject requesterDetails = getFieldJSON(toModule, newTemplateId, null)
						.getJSONObject("REQUESTERDETAILS");
				JSONObject oldfieldJson = getFieldJSON(module, oldTemplateId, null).getJSONObject("FIELDOBJECT");
				JSONObject oldResourceJson = new JSONObject();
				if (module.equals("SERVICE")) {
					oldResourceJson = getOldResourceFields(oldTemplateId);
				}
				JSONObject fieldJson = getFieldJSON(toModule, newTemplateId, null).getJSONObject("FIELDOBJECT");
				JSONObject newTaskJson = getTemplateTaskJSON(newTemplateId);
				JSONObject oldTaskJson = getTemplateTaskJSON(oldTemplateId);
				JSONObject taskJson = new JSONObject();
				JSONObject newTask = new JSONObject();
				// Old task keys map to a title, and the title maps to the new template's key. For
				// example, old "templateTask5" gives "Approve", and "Approve" gives new
				// "templateTask9". If two tasks in the new template share a title, the later put
				// overwrites the earlier, so only one of them can be targeted.
				Iterator keyTaskItr = newTaskJson.keys();
				while (keyTaskItr.hasNext()) {
					String relEntity = (String) keyTaskItr.next();
					String value = (String) newTaskJson.get(relEntity);
					newTask.put(value, "templateTask" + relEntity);
				}
				Iterator oldTaskItr = oldTaskJson.keys();
				while (oldTaskItr.hasNext()) {
					String relEntity = (String) oldTaskItr.next();
					String value = (String) oldTaskJson.get(relEntity);
					taskJson.put("templateTask" + relEntity, value);
				}
				// Login and requester fields are added to both the old and new field maps. They
				// always count as present in both templates and share one title, so the category
				// title check never rejects them.
				Iterator<String> keyItr = loginDetails.keys();
				while (keyItr.hasNext()) {
					String relEntity = keyItr.next();
					JSONObject value = (JSONObject) loginDetails.get(relEntity);
					fieldJson.put(relEntity, value);
					oldfieldJson.put(relEntity, value);
				}
				Iterator<String> keysItr = requesterDetails.keys();
				while (keysItr.hasNext()) {
					String relEntity = keysItr.next();
					JSONObject value = (JSONObject) requesterDetails.get(relEntity);
					fieldJson.put(relEntity, value);
					oldfieldJson.put(relEntity, value);
				}
				// Resource maps are only loaded for the SERVICE module. Elsewhere they stay empty,
				// so remapping can only match through the regular field maps.
				JSONObject resourceJson = new JSONObject();
				if (module.equals("SERVICE")) {
					resourceJson = getNewResourceFields(newTemplateId);
				}
				// When the two catalog templates sit under different parent services, the same
				// field name may carry a different field. Such fields are copied only if their
				// titles match in both templates.
				Boolean isDifferCategory = false;
				if (module.equals("SERVICE")) {
					Criteria originalTemplateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),
							oldTemplateId, 0)
							.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),
									Boolean.valueOf(true), 0));

					Criteria newTemplateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),
							newTemplateId, 0)
							.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),
									Boolean.valueOf(true), 0));

					Long oldServiceCategory = (Long) DBUtilities.getInstance().getResultObject("RequestTemplate_List",
							originalTemplateCrit, "PARENT_SERVICE");
					Long newServiceCategory = (Long) DBUtilities.getInstance().getResultObject("RequestTemplate_List",
							newTemplateCrit, "PARENT_SERVICE");
					if (!oldServiceCategory.equals(newServiceCategory)) {
						isDifferCategory = true;
					}
				}
				for (int i = 0; i < rulesToCopy.length(); i++) {
					DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
					ArrayList fieldsNotFoundList = new ArrayList();
					boolean error = false;
					JSONObject ruleData = rulesToCopy.getJSONObject(i);
					String ruleName = ruleData.getString("RULENAME");
					String newRuleName = "";
					Criteria ruleTypeCrit = new Criteria(Column.getColumn("RuleEventTypes", "RULETYPE"),
							ruleData.get("EVENTTYPE").toString(), 0);
					Long ruleTypeID = (Long) ruleEventTypeDO.getValue("RuleEventTypes", "RULETYPEID", ruleTypeCrit);
					String fieldName = null;
					String listener = null;
					if ((ruleData.has("FIELDID")) && ("onfield_change".equals(ruleData.getString("EVENTTYPE")))) {
						fieldName = ruleData.get("FIELDID").toString();
					}
					Long fieldId = null;
					// newRuleName stays empty when no rule of this name and type exists on the
					// target. The empty value is tested later to keep the original name.
					if (IsRuleExistWithSameName(newTemplateId, toModule, ruleName, ruleTypeID, null)) {
						newRuleName = getSuccessiveName(newTemplateId, module, ruleName, ruleTypeID, null);
					}
					Boolean isResource = false;
					// Only onfield_change rules carry a trigger field that needs remapping. Other
					// event types skip straight to building the rule.
					if ((!error) && (fieldName != null)) {
						if (oldResourceJson.has(fieldName)) {
							isResource = true;
						}
						if (isResource.booleanValue()) {
							String oldResourceTitle = oldResourceJson.get(fieldName).toString();
							if (resourceJson.has(oldResourceTitle)){
								listener = (String) fieldFormDO.getValue("RuleFormField", "LISTENER",
										new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldName, 0));
								// From here on fieldName holds the new template's resource field
								// name. Its listener was read using the old name just above.
								fieldName = resourceJson.get(oldResourceTitle).toString();
							} else {
								fieldsNotFoundList.add(oldResourceTitle);
								error = true;
							}
						} else if (!fieldJson.has(fieldName)) {
							fieldsNotFoundList.add(oldfieldJson.getJSONObject(fieldName).get("TITLE").toString());
							error = true;
						} else if (isDifferCategory) {
							String fieldTitle1 = fieldJson.getJSONObject(fieldName).get("TITLE").toString();
							String fieldTitle2 = oldfieldJson.getJSONObject(fieldName).get("TITLE").toString();
							if (!fieldTitle1.equals(fieldTitle2)) {
								error = true;
								fieldsNotFoundList.add(oldfieldJson.getJSONObject(fieldName).get("TITLE").toString());
							}
						}
						// A missing trigger field fails the whole rule. Nothing from it is built,
						// and it is listed in failed2 with its missing field.
						if (error) {
							failed2.add(ruleName);
						}
						else{
							fieldId = (Long) fieldFormDO.getValue("RuleFormField", "FIELDID",
									new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldName, 0));
						}
					}
					if (!error) {
						String jsCode = null;
						if (ruleData.has("JSCODE")) {
							jsCode = ruleData.get("JSCODE").toString();
						}
						Row newRuleDataRow = new Row("RuleData");
						if ("".equals(newRuleName)){
							newRuleDataRow.set("RULENAME", ruleName);
						} else{
							newRuleDataRow.set("RULENAME", newRuleName);
						}
						newRuleDataRow.set("MODULE", toModule);
						newRuleDataRow.set("JSCODE", jsCode);
						newRuleDataRow.set("USERTYPE", ruleData.get("USERTYPE").toString());
						newRuleDataRow.set("ISENABLED", Boolean.valueOf(ruleData.getBoolean("ISENABLED")));
						newRuleDataRow.set("FORMTYPE", ruleData.get("OPERATIONTYPE").toString());
						newRuleDataRow.set("RULETYPE", ruleData.get("RULETYPE").toString());
						newRuleDataRow.set("RULETYPEID", ruleTypeID);
						if (isResource.booleanValue()) {
							Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"),
									fieldName, 0);
							// RuleFormField rows are looked up in the existing table first, then
							// in this rule's rows, then in rows merged from earlier rules. A new
							// row is created only when none of them has the name, so one resource
							// field copied by several rules in a batch gets a single new row.
							Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
							if (fieldFormRow == null) {
								fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);
								if (fieldFormRow == null) {
									fieldFormRow = newRulesDO.getRow("RuleFormField", fieldTypeCriteria);
									if (fieldFormRow == null) {
										fieldFormRow = new Row("RuleFormField");
										fieldFormRow.set("FIELDNAME", fieldName);
										fieldFormRow.set("LISTENER", listener);
										dobj.addRow(fieldFormRow);
									}
								}
							}
							newRuleDataRow.set("FIELDID", fieldFormRow.get("FIELDID"));
						} else {
							newRuleDataRow.set("FIELDID", fieldId);
						}
						dobj.addRow(newRuleDataRow);
						Row newRuleTemplatesMapRow = new Row("RuleTemplatesMap");
						// The map rows take RULEID from the RuleData row that has not been added
						// yet. They must therefore go into the same DataObject as that row.
						newRuleTemplatesMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
						newRuleTemplatesMapRow.set("TEMPLATEID", newTemplateId);
						dobj.addRow(newRuleTemplatesMapRow);
						int ruleActionAdded = 0;
						int ruleCriteriasAdded = 0;
						// This is keyed by field name, like oldResourceJson, but read from the new
						// template. A resource field in an action or criterion is remapped only
						// when the same name exists as a resource in both templates.
						JSONObject newResourceJson = getOldResourceFields(newTemplateId) ;
						JSONArray actionsArray = ruleData.getJSONArray("ACTIONS");
						for (int j = 0; j < actionsArray.length(); j++) {
							JSONObject actionObj = actionsArray.getJSONObject(j);
							String actionType = actionObj.get("ACTIONTYPE").toString();
							Criteria actionTypeCrit = new Criteria(Column.getColumn("RuleActionTypes", "ACTIONNAME"),
									actionType, 0);
							Long actionTypeId = (Long) ruleActionTypeDO.getValue("RuleActionTypes", "RULEACTIONTYPEID",
									actionTypeCrit);
							Row newRuleActionMapRow = new Row("RuleActionsMap");
							newRuleActionMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
							newRuleActionMapRow.set("RULEACTIONTYPEID", actionTypeId);
							JSONArray fields = actionObj.getJSONArray("FIELDS");
							int fieldsAddedToAction = 0;
							// A script action has no fields to remap. It counts as one added field
							// so its RuleActionsMap row is kept.
							if (!actionType.equals("execute_script_action")) {
								for (int k = 0; k < fields.length(); k++) {
									JSONObject fieldDetails = fields.getJSONObject(k);
									String actionfieldName = fieldDetails.get("FIELDID").toString();
									boolean canCopy = true;
									Boolean isResourceField = false;
									Boolean isTaskField = false;
									// A field named with the RES_ prefix is treated as a resource
									// even if the old template lacks it. It then fails the check
									// below and is reported under its raw name.
									if (oldResourceJson.has(actionfieldName) || actionfieldName.startsWith("RES_")) {
										isResourceField = true;
									}
									else if (taskJson.has(actionfieldName)){
										isTaskField = true;
									}
									if (isTaskField) {
										String oldTaskTitle = taskJson.get(actionfieldName).toString();
										if (newTask.has(oldTaskTitle)){
											listener = (String) fieldFormDO.getValue("RuleFormField", "LISTENER",
													new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), actionfieldName, 0));
											actionfieldName = newTask.get(oldTaskTitle).toString();
										} else {
											fieldsNotFoundList.add(oldTaskTitle);
											canCopy = false;
										}
										if (canCopy){
											copyTaskResource(actionfieldName, fieldFormDO, dobj, newRulesDO, listener, fieldDetails, newRuleActionMapRow);
											fieldsAddedToAction++;
										}
									} else if (isResourceField) {
										if (oldResourceJson.has(actionfieldName) && newResourceJson.has(actionfieldName)){
											String oldResourceTitle = oldResourceJson.get(actionfieldName).toString();
											listener = (String) fieldFormDO.getValue("RuleFormField", "LISTENER",
													new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), actionfieldName, 0));
											// resourceJson is keyed by resource title. The old
											// field's title leads to the field name in the new
											// template.
											actionfieldName = resourceJson.get(oldResourceTitle).toString();
										} else {
											fieldsNotFoundList.add(actionfieldName);
											canCopy = false;
										}
										if (canCopy){
											copyTaskResource(actionfieldName, fieldFormDO, dobj, newRulesDO, listener, fieldDetails, newRuleActionMapRow);
											fieldsAddedToAction++;
										}
									}
									else if (fieldJson.has(actionfieldName)) {
										if (isDifferCategory) {
											String fieldTitle1 = fieldJson.getJSONObject(actionfieldName).get("TITLE")
													.toString();
											String fieldTitle2 = oldfieldJson.getJSONObject(actionfieldName)
													.get("TITLE").toString();
											if (!fieldTitle1.equals(fieldTitle2)) {
												fieldsNotFoundList.add(oldfieldJson.getJSONObject(actionfieldName)
														.get("TITLE").toString());
												canCopy = false;
											}
										}
										if (canCopy) {
											Long actionFieldId = (Long) fieldFormDO.getValue("RuleFormField", "FIELDID",
													new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"),
															actionfieldName, 0));
											Row newRuleActionFieldsRow = new Row("RuleActionFieldsMap");
											newRuleActionFieldsRow.set("RULEACTIONID",
													newRuleActionMapRow.get("RULEACTIONID"));
											newRuleActionFieldsRow.set("FIELDID", actionFieldId);
											if (fieldDetails.has("VALUES")) {
												newRuleActionFieldsRow.set("FIELDVALUE",
														fieldDetails.get("VALUES").toString());
											}
											dobj.addRow(newRuleActionFieldsRow);
											fieldsAddedToAction++;
										}
									}
									else if (oldfieldJson.has(actionfieldName)) {
										fieldsNotFoundList.add(oldfieldJson.getJSONObject(actionfieldName).get("TITLE")
												.toString());
									} else {
										fieldsNotFoundList.add(actionfieldName);
									}
								}
							} else {
								fieldsAddedToAction++;
							}
							// An action none of whose fields could be copied is dropped entirely,
							// not saved empty.
							if (fieldsAddedToAction != 0) {
								dobj.addRow(newRuleActionMapRow);
								ruleActionAdded++;
							}
						}
						JSONArray criteriasArray = ruleData.getJSONArray("CRITERIAS");
						for (int j = 0; j < criteriasArray.length(); j++) {
							JSONObject criteriaObj = criteriasArray.getJSONObject(j);
							String criteriaField = criteriaObj.get("FIELDID").toString();
							boolean canCopy = true;
							Boolean isResourceField = false;
							if (oldResourceJson.has(criteriaField) || criteriaField.startsWith("RES_")) {
								isResourceField = true;
							}
							if (isResourceField) {
								if (oldResourceJson.has(criteriaField) && newResourceJson.has(criteriaField)){
									String oldResourceTitle = oldResourceJson.get(criteriaField).toString();
									listener = (String) fieldFormDO.getValue("RuleFormField", "LISTENER",
											new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), criteriaField, 0));
									criteriaField = resourceJson.get(oldResourceTitle).toString();
								}
								else{
									fieldsNotFoundList.add(criteriaField);
									canCopy = false;
								}
								if (canCopy){
									Criteria fieldTypeCriteria = new Criteria(
											Column.getColumn("RuleFormField", "FIELDNAME"), criteriaField, 0);
									Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
									if (fieldFormRow == null) {
										fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);
										if (fieldFormRow == null) {
											fieldFormRow = newRulesDO.getRow("RuleFormField", fieldTypeCriteria);
											if (fieldFormRow == null) {
												fieldFormRow = new Row("RuleFormField");
												fieldFormRow.set("FIELDNAME", criteriaField);
												fieldFormRow.set("LISTENER", listener);
												dobj.addRow(fieldFormRow);
											}
										}
									}
									Row newRuleCriteriaMapRow = new Row("RuleCriteriaMap");
									newRuleCriteriaMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
									newRuleCriteriaMapRow.set("FIELDID", fieldFormRow.get("FIELDID"));
									newRuleCriteriaMapRow.set("OPERATOR_STRING", criteriaObj.get("OPERATOR").toString());
									newRuleCriteriaMapRow.set("CONDITION_STRING",
											criteriaObj.get("CONDITION").toString());
									JSONArray fieldValues = criteriaObj.getJSONArray("VALUES");
									for (int k = 0; k < fieldValues.length(); k++) {
										String value = fieldValues.get(k).toString();
										Row newCriteriaFieldValuesRow = new Row("RuleCriteriaFieldValues");
										newCriteriaFieldValuesRow.set("RULECRITERIAID",
											newRuleCriteriaMapRow.get("RULECRITERIAID"));
										newCriteriaFieldValuesRow.set("FIELDVALUE", value);
										dobj.addRow(newCriteriaFieldValuesRow);
									}
									dobj.addRow(newRuleCriteriaMapRow);
									ruleCriteriasAdded++;
								}
								
							} 
							else if (fieldJson.has(criteriaField)) {
								if (isDifferCategory) {
									String fieldTitle1 = fieldJson.getJSONObject(criteriaField).get("TITLE").toString();
									String fieldTitle2 = oldfieldJson.getJSONObject(criteriaField).get("TITLE")
											.toString();
									if (!fieldTitle1.equals(fieldTitle2)) {
										canCopy = false;
										fieldsNotFoundList.add(oldfieldJson.getJSONObject(criteriaField).get("TITLE")
												.toString());
									}
								}
								if (canCopy) {
									Long critFieldId = (Long) fieldFormDO.getValue("RuleFormField", "FIELDID",
											new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), criteriaField,
													0));
									Row newRuleCriteriaMapRow = new Row("RuleCriteriaMap");
									newRuleCriteriaMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
									newRuleCriteriaMapRow.set("FIELDID", critFieldId);
									newRuleCriteriaMapRow.set("OPERATOR_STRING", criteriaObj.get("OPERATOR").toString());
									newRuleCriteriaMapRow.set("CONDITION_STRING",
											criteriaObj.get("CONDITION").toString());
									JSONArray fieldValues = criteriaObj.getJSONArray("VALUES");
									for (int k = 0; k < fieldValues.length(); k++) {
										String value = fieldValues.get(k).toString();
										Row newCriteriaFieldValuesRow = new Row("RuleCriteriaFieldValues");
										newCriteriaFieldValuesRow.set("RULECRITERIAID",
												newRuleCriteriaMapRow.get("RULECRITERIAID"));
										newCriteriaFieldValuesRow.set("FIELDVALUE", value);
										dobj.addRow(newCriteriaFieldValuesRow);
									}
									dobj.addRow(newRuleCriteriaMapRow);
									ruleCriteriasAdded++;
								}
							} else {
								// Criteria fields not in the new template are only noted. The rule
								// still goes on and may save with its other criteria.
								fieldsNotFoundList
										.add(oldfieldJson.getJSONObject(criteriaField).get("TITLE").toString());
							}
						}
						// A rule with no copied criteria and no copied actions is reported in
						// failed3. Its rows, including RuleData, are never merged, so it is not
						// saved.
						if ((ruleCriteriasAdded == 0) && (ruleActionAdded == 0)) {
							failed3.add(ruleName);
						} else {
							// Only rules that pass reach newRulesDO. A skipped rule's rows stay in
							// its own dobj and are discarded with it.
							newRulesDO.merge(dobj);
							successfull.add(ruleName);
						}
					}
					// Missing fields are kept for every rule, including saved ones, so a partly
					// copied rule can report what it left out.
					ruleMissingFields.put(ruleName, fieldsNotFoundList);
				}
				// All merged rules are added in one transaction. A DataAccessException rolls back
				// the whole batch, not just one rule.
				ResourcesUtil.getInstance().getUserTransaction().begin();
				ResourcesUtil.getInstance().add(newRulesDO);
				ResourcesUtil.getInstance().getUserTransaction().commit();
			} catch (DataAccessException dae) {
				ResourcesUtil.getInstance().getUserTransaction().rollback();
				dae.printStackTrace();
			}
			// Rule names and field lists are HTML-encoded for the displayed message but left raw
			// in the system log text.
			if (!successfull.isEmpty()) {
				for (int i = 0; i < successfull.size(); i++) {

					String rule_name = (String) successfull.get(i);
					ArrayList fieldList = (ArrayList) ruleMissingFields.get(rule_name);
					if (fieldList.isEmpty()) {
						result.put(new JSONObject("{\"type\":\"success\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.disp",new Object[] { XSSEncoder.getInstance().encodeHTML(rule_name)} )+"\"}"));
						logMessage = logMessage + bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.log",new Object[] {rule_name});	
					} else {
						result.put(new JSONObject("{\"type\":\"success\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.fields.disp",new Object[] { XSSEncoder.getInstance().encodeHTML(rule_name), XSSEncoder.getInstance().encodeHTML(fieldList.toString())} )+"\"}"));
						logMessage = logMessage + bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.fields.log",new Object[] {rule_name, fieldList.toString()});
					}
				}
			}
			if (!failed1.isEmpty()) {
				result.put(new JSONObject("{\"type\":\"failure\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed1.disp",new Object[] { XSSEncoder.getInstance().encodeHTML(failed1.toString())})+"\"}"));
				logMessage = logMessage + bnd.getString("sdp.requests.fieldFormRules.copyrule.failed1.log",new Object[] {failed1.toString()});
			}
			if (!failed2.isEmpty()) {
				for (int i = 0; i < failed2.size(); i++) {
					String rule_name = (String) failed2.get(i);
					// For failed2 rules only the first missing field is shown. The trigger check
					// adds at most one entry before the rule stops.
					result.put(new JSONObject("{\"type\":\"failure\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed2.disp",new Object[] { XSSEncoder.getInstance().encodeHTML(rule_name), XSSEncoder.getInstance().encodeHTML((String)ruleMissingFields.get(rule_name).get(0)) }) +"\"}"));
					logMessage = logMessage + bnd.getString("sdp.requests.fieldFormRules.copyrule.failed2.log",new Object[] {rule_name,ruleMissingFields.get(rule_name).get(0)});
				}
			}
			if (!failed3.isEmpty()) {
				for (int i = 0; i < failed3.size(); i++) {
					String rule_name = (String) failed3.get(i);
					ArrayList encodedValList = new ArrayList();
					for(int ecount = 0; ecount < ruleMissingFields.get(rule_name).size(); ecount++ ){
						String encodeVal = XSSEncoder.getInstance().encodeHTML((String)ruleMissingFields.get(rule_name).get(ecount));
						encodedValList.add(encodeVal);
					}

					result.put(new JSONObject("{\"type\":\"failure\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed3.disp",new Object[] { XSSEncoder.getInstance().encodeHTML(rule_name), encodedValList} )+"\"}"));
					logMessage = logMessage + bnd.getString("sdp.requests.fieldFormRules.copyrule.failed3.log",new Object[] {rule_name,ruleMissingFields.get(rule_name)});
				}
			}
			// The audit entry records the source template's name as the cause. It holds the log
			// text gathered for every outcome above.
			JSONObject oldTemplateDetails = getSubModuleDetails(module, oldTemplateId);
			String oldTemplateName = oldTemplateDetails.get("templateName").toString();
			String cause = "Rule copied from template: " + oldTemplateName;
			ServiceDeskUtil.getInstance();
			ServiceDeskUtil.getInstance();
			populateFieldFormRuleSystemLog(toModule, newTemplateId, logMessage, 2, 1, cause, null, null);
		} catch (Exception e) {
			logger.log(Level.INFO,
					"Exception in copying selected rules from template Id ::{0} to template Id ::{1} of module ::{2}",
					new Object[] { oldTemplateId, newTemplateId, module });
			e.printStackTrace();
		}
		return result;
	}

    public Long saveRuleData(JSONObject ruleObject, String tempId, String module, String jsCode, String ruleId) {

        Long ruleid = null;
        try {
            // On update, the old action, criteria and template mappings are deleted in their own
            // transaction before the rebuild. The rows built below then replace them instead of
            // adding to them.
            if (ruleId != null) {
                Criteria ruleActionsCriteria = new Criteria(Column.getColumn("RuleActionsMap", "RULEID"), new Long(ruleId), 0);
                Criteria ruleConditionsCriteria = new Criteria(Column.getColumn("RuleCriteriaMap", "RULEID"), new Long(ruleId), 0);
                Criteria ruleTemplatesCriteria = new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), new Long(ruleId), 0);
                try {
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    ResourcesUtil.getInstance().delete(ruleActionsCriteria);
                    ResourcesUtil.getInstance().delete(ruleConditionsCriteria);
                    ResourcesUtil.getInstance().delete(ruleTemplatesCriteria);
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                }catch (Exception e){
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                }
            }
            String ruleName = ruleObject.get("RULENAME").toString();
            // Names are cut to at most 250 characters. A 300-character name keeps its first 250,
            // and a 40-character name is kept whole.
            int maxLength = (ruleName.length() < 250) ? ruleName.length() : 250;
            ruleName = ruleName.substring(0, maxLength);

            boolean result = true;
            // All RuleFormField rows are read once and matched in memory by FIELDNAME for the rule
            // field, every action field and every criteria field.
            DataObject fieldFormDO = DataAccessUtil.getInstance().get("RuleFormField", (Criteria) null);
            DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
            if (ruleId != null) {
                Criteria ruleCriteria = new Criteria(Column.getColumn("RuleData", "RULEID"), new Long(ruleId), 0);
                dobj = DataAccessUtil.getInstance().get("RuleData", ruleCriteria);
            }
            try {
                String fieldIdName = null;
                String listener = null;
                if (ruleObject.has("FIELDID")) {
                    fieldIdName = ruleObject.get("FIELDID").toString();
                    listener = ruleObject.get("LISTENER").toString();
                }
                String ruleEvent = ruleObject.get("RuleEvent").toString();
                JSONArray ruleCriterias = new JSONArray(ruleObject.get("CRITERIAS").toString());
                JSONArray ruleActions = new JSONArray(ruleObject.get("ACTIONS").toString());
                Boolean isEnabled = ruleObject.getBoolean("ISENABLED");
                String userType = ruleObject.get("USERTYPE").toString();
                String operationType = ruleObject.get("OPERATIONTYPE").toString();
                JSONArray tempIds = new JSONArray(ruleObject.get("TEMPLATEIDS").toString());
                Integer ruleType = ruleObject.getInt("RULETYPE");
                Row ruleDataRow = new Row("RuleData");
                // On update the stored RuleData row is reused, so RULEID stays the same and the
                // mappings below point to the existing rule.
                if(ruleId!=null)
                {
                     ruleDataRow = dobj.getRow("RuleData");
                }
                ruleDataRow.set("RULENAME", ruleName);
                ruleDataRow.set("USERTYPE", userType);
                ruleDataRow.set("JSCODE", jsCode);
                ruleDataRow.set("ISENABLED", isEnabled);
                ruleDataRow.set("FORMTYPE", operationType);
                ruleDataRow.set("RULETYPE", ruleType);
                // Cleared first so that an update without FIELDID drops any earlier field link.
                ruleDataRow.set("FIELDID", null);
                if (fieldIdName != null) {
                    Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldIdName, 0);
                    Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
                    if (fieldFormRow == null) {
                        fieldFormRow = new Row("RuleFormField");
                        fieldFormRow.set("FIELDNAME", fieldIdName);
                        fieldFormRow.set("LISTENER", listener);
                        dobj.addRow(fieldFormRow);
                    }
                    ruleDataRow.set("FIELDID", fieldFormRow.get("FIELDID"));
                }
                Criteria ruleTypeCriteria = new Criteria(Column.getColumn("RuleEventTypes", "RULETYPE"), ruleEvent, 0);
                Long ruleTypeId = (Long) DBUtilities.getInstance().getResultObject("RuleEventTypes", ruleTypeCriteria, "RULETYPEID");
                ruleDataRow.set("RULETYPEID", ruleTypeId);
                ruleDataRow.set("MODULE", module);
                if(ruleId!=null)
                    dobj.updateRow(ruleDataRow);
                else
                    dobj.addRow(ruleDataRow);

                // Action types are loaded once, ordered by RULEACTIONTYPEID, and matched by
                // ACTIONNAME in the loop.
                DataObject actionRowDO = DBUtilities.getInstance().getRows("RuleActionTypes", null, "RULEACTIONTYPEID", true, -1);
                //creation of actions
                if (ruleActions.length() != 0) {
                    for (int i = 0; i < ruleActions.length(); i++) {
                        JSONObject fieldAct = ruleActions.getJSONObject(i);
                        String actionType = fieldAct.get("ACTIONTYPE").toString();

                        Criteria crit1 = new Criteria(Column.getColumn("RuleActionTypes", "ACTIONNAME"), actionType, 0);
                        Iterator itr = actionRowDO.getRows("RuleActionTypes", crit1);
                        // An ACTIONTYPE with no matching RuleActionTypes row makes next() throw,
                        // which ends the save in the catch below, so nothing from this call is
                        // stored.
                        Row row = (Row) itr.next();
                        String actionTypeId = row.get("RULEACTIONTYPEID").toString();
                        Row ruleActionMapRow = new Row("RuleActionsMap");
                        ruleActionMapRow.set("RULEID", ruleDataRow.get("RULEID"));
                        ruleActionMapRow.set("RULEACTIONTYPEID", new Long(actionTypeId));
                        dobj.addRow(ruleActionMapRow);
                        // Actions whose type id is 7 carry no FIELDS array and get no
                        // RuleActionFieldsMap rows.
                        if (!actionTypeId.equals("7")) {
                            JSONArray fieldArray = fieldAct.getJSONArray("FIELDS");
                            for (int j = 0; j < fieldArray.length(); j++) {
                                JSONObject fieldDet = fieldArray.getJSONObject(j);
                                String fieldId = fieldDet.get("FIELDID").toString();
                                String listen = fieldDet.get("LISTENER").toString();
                                Row ruleActionFieldsRow = new Row("RuleActionFieldsMap");
                                ruleActionFieldsRow.set("RULEACTIONID", ruleActionMapRow.get("RULEACTIONID"));
                                
                                Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldId, 0);
                                Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
                                if (fieldFormRow == null) {
                                    // Also look among rows added earlier in this save, so a field
                                    // name used by several actions or criteria gets only one new
                                    // RuleFormField row.
                                    fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);   // For Duplication Actions
                                    if (fieldFormRow == null) {
                                        fieldFormRow = new Row("RuleFormField");
                                        fieldFormRow.set("FIELDNAME", fieldId);
                                        fieldFormRow.set("LISTENER", listen);
                                        dobj.addRow(fieldFormRow);
                                    }
                                }
                                ruleActionFieldsRow.set("FIELDID", fieldFormRow.get("FIELDID"));

                                if (fieldDet.has("VALUES")) {
                                    String values = fieldDet.get("VALUES").toString();
                                    // VALUES must parse as a JSON array, or the whole save fails.
                                    // It is stored again as the array's JSON text.
                                    JSONArray valuesArray = new JSONArray(values);
                                    ruleActionFieldsRow.set("FIELDVALUE", valuesArray.toString());
                                }
                                dobj.addRow(ruleActionFieldsRow);
                            }
                        }
                    }
                }
                //creation of criterias
                if (ruleCriterias.length() != 0) {
                    for (int i = 0; i < ruleCriterias.length(); i++) {
                        JSONObject ruleCriteria = ruleCriterias.getJSONObject(i);
                        Row ruleCriteriaMapRow = new Row("RuleCriteriaMap");
                        ruleCriteriaMapRow.set("RULEID", ruleDataRow.get("RULEID"));
                        String operator = ruleCriteria.get("OPERATOR").toString();
                        String condition = ruleCriteria.get("CONDITION").toString();
                        String critField = ruleCriteria.get("FIELDID").toString();
                        String critListener = ruleCriteria.get("LISTENER").toString();
                        Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), critField, 0);
                        Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
                        if (fieldFormRow == null) {
                            fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);
                            if (fieldFormRow == null) {
                                fieldFormRow = new Row("RuleFormField");
                                fieldFormRow.set("FIELDNAME", critField);
                                fieldFormRow.set("LISTENER", critListener);
                                dobj.addRow(fieldFormRow);
                            }
                        }
                        ruleCriteriaMapRow.set("FIELDID", fieldFormRow.get("FIELDID"));
                        ruleCriteriaMapRow.set("OPERATOR_STRING", operator);
                        ruleCriteriaMapRow.set("CONDITION_STRING", condition);
                        JSONArray valuesArray = ruleCriteria.getJSONArray("VALUES");
                        //creation of criteria values
                        if (valuesArray.length() != 0) {
                            for (int j = 0; j < valuesArray.length(); j++) {
                                Row criteriaFieldValuesRow = new Row("RuleCriteriaFieldValues");
                                String fieldVal = valuesArray.get(j).toString();
                                // Each value row refers to its RuleCriteriaMap row through
                                // RULECRITERIAID, and each criterion may have zero or more values.
                                criteriaFieldValuesRow.set("RULECRITERIAID", ruleCriteriaMapRow.get("RULECRITERIAID"));
                                criteriaFieldValuesRow.set("FIELDVALUE", fieldVal);
                                dobj.addRow(criteriaFieldValuesRow);
                            }
                        }
                        dobj.addRow(ruleCriteriaMapRow);
                    }
                }
                //creation of template ids
                if (tempIds.length() != 0 && (ruleType != 3)) {
                    for (int i = 0; i < tempIds.length(); i++) {
                        Row ruleTemplatesMapRow = new Row("RuleTemplatesMap");
                        ruleTemplatesMapRow.set("RULEID", ruleDataRow.get("RULEID"));
                        ruleTemplatesMapRow.set("TEMPLATEID", tempIds.get(i));
                        dobj.addRow(ruleTemplatesMapRow);
                    }
                }
                // All rows built above are written in one transaction: update when editing, add
                // when creating.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                if(ruleId!=null)
                    ResourcesUtil.getInstance().update(dobj);
                else
                ResourcesUtil.getInstance().add(dobj);
                ResourcesUtil.getInstance().getUserTransaction().commit();
                // RULEID is read only after the commit. Any failure before this point leaves the
                // returned value null.
                ruleid = (Long) ruleDataRow.get("RULEID");
                // Page script rules are also kept as generated script files, so those files are
                // rebuilt after every successful save.
                if(module.equals("PAGESCRIPT")){
                    constructPSJSfile();
                }
            } catch (Exception e) {
                // The result log below is still written on failure, marked as an error.
                result = false;
                e.printStackTrace();
                ResourcesUtil.getInstance().getUserTransaction().rollback();
            }

            String cause = null;
            String msg = null;
            int infotype;
            if (result) {
                ServiceDeskUtil.getInstance();
                // infotype is 2 for success and 1 for failure. action below is 1 for a new rule
                // and 2 for an update.
                infotype = 2;
                if (ruleId == null) {
                    msg = "Rule is successfully created";
                }else{
                    msg = "Rule is successfully updated";
                }
            } else {
                ServiceDeskUtil.getInstance();
                infotype = 1;
                msg = "Error in creation/updation  rule";
                cause = "Exception thrown";
            }
            int action;
            if (ruleId == null) {
                ServiceDeskUtil.getInstance();
                action = 1;
            } else {
                ServiceDeskUtil.getInstance();
                action = 2;
            }
            // This puts jsCode into the caller's ruleObject so the log entry carries the script.
            ruleObject.put("jsCode", jsCode);
            // A tempId that is not a number throws here and is only logged by the outer catch. By
            // then the rule may already be committed.
            populateFieldFormRuleSystemLog(module, new Long(tempId), msg, infotype, action, cause, ruleName, ruleObject);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in saving or updating rule data of template Id :: {0} and module :: {1}", new Object[]{tempId, module});
        }
        return ruleid;
    }
    
    /**
     * Rebuilds one script file per page key from the enabled PAGESCRIPT rules, grouped by
     * OPERATIONTYPE. Returns false if any write fails.
     */
    public Boolean constructPSJSfile() {
        try {
            JSONObject commonRules = new JSONObject();
            JSONObject mapFileName = new JSONObject();
            mapFileName.put("rdp_page", "ps_request_details");
            mapFileName.put("rlv_page", "ps_request_listview");
            mapFileName.put("all_page", "CustomScripts");
            String fileData = "";
            try {
                // If reading the rules fails, the files are still written with whatever was
                // gathered, possibly empty arrays.
                JSONObject rulesObject = getRulesObject("PAGESCRIPT", "-1", "get_rules", "all");
                for (Iterator<String> eventTypeItr = rulesObject.keys(); eventTypeItr.hasNext();) {
                    String event = eventTypeItr.next();
                    JSONArray rulesArray = rulesObject.getJSONArray(event);
                    for (int i = 0; i < rulesArray.length(); i++) {
                        JSONObject ruleJson = rulesArray.getJSONObject(i);
                        Boolean isEnabled = ruleJson.getBoolean("ISENABLED");
                        String operation = ruleJson.get("OPERATIONTYPE").toString();
                        JSONArray tempArray = new JSONArray();
                        if(isEnabled){
                            if (commonRules.has(operation)) {
                                tempArray = (JSONArray) commonRules.get(operation);
                            }
                            tempArray.put(ruleJson);
                            commonRules.put(operation, tempArray);
                        }
                    }
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while writing rule");
                e.printStackTrace();
            }
            for (Iterator<String> eventTypeItr = mapFileName.keys(); eventTypeItr.hasNext();) {
                String operation = eventTypeItr.next();
                JSONArray rulesArray = new JSONArray();
                if (commonRules.has(operation)) {
                    rulesArray = commonRules.getJSONArray(operation);
                }
                // For example, two enabled rlv_page rules give "var rlv_page=[{...},{...}]". A
                // page key with no rules gives "var rlv_page=[]".
                fileData = "var " + operation + "=" + rulesArray.toString();
                // The path is relative to the working directory and holds one file per helpdesk.
                // For example, rdp_page maps to ps_request_details_PORTALID_<helpdesk>.js.
                String filename = "../custom/scripts/" + mapFileName.get(operation) + "_PORTALID_" + MDHThreadLocal.getHelpdesk() + ".js";
                File file = new File(filename);
                if (!file.exists()) {
                    file.createNewFile();
                }
                // FileWriter replaces any earlier content of the file.
                FileWriter fr = new FileWriter(file.getAbsoluteFile());
                new BufferedWriter(fr);
                fr.write(fileData);
                fr.close();
            }
            // The timestamp changes only after all three files are written.
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("timestamp", "pagescript", "" + System.currentTimeMillis());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Returns FIELDID equal to any of the given ids joined by OR, or null for an empty vector. If
     * an element is not a Long, the error is printed and the criteria built so far is returned.
     */
    public Criteria getFieldsCriteria(Vector fieldIds, String tableName) {
        Criteria resultFieldCriteria = (Criteria) null;
        try {
            for (int i = 0; i < fieldIds.size(); i++) {
                Long fieldId = (Long) fieldIds.get(i);
                if (resultFieldCriteria == null) {
                    resultFieldCriteria = new Criteria(Column.getColumn(tableName, "FIELDID"), fieldId, 0);
                } else {
                    resultFieldCriteria = resultFieldCriteria.or(new Criteria(Column.getColumn(tableName, "FIELDID"), fieldId, 0));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultFieldCriteria;
    }

    public void deleteRowsFromTableWithRowIds(String tableName, String primaryKeyName, ArrayList primaryKeysList) throws Exception {
        // An empty list deletes nothing. Delete errors are logged and not rethrown.
        if (!primaryKeysList.isEmpty()) {
            Criteria removedRows = new Criteria(Column.getColumn(tableName, primaryKeyName), primaryKeysList.toArray(), 8);
            try {
                ResourcesUtil.getInstance().delete(removedRows);
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception in deleting rows from table with a given list pf primary key ids ::", e);
            }
        }
    }

    public void handleRulesForRemovedQuestions(Long templateId, Long resourceId, ArrayList questionIds) throws Exception {
        ArrayList fieldList = new ArrayList();
        // With no removed questions nothing is deleted.
        if (!questionIds.isEmpty()) {
            for (int i = 0; i < questionIds.size(); i++) {
                // Field names follow the form RES_<resourceId>_QUS_<questionId>. For example,
                // resource 5 with question 12 gives RES_5_QUS_12.
                fieldList.add("RES_" + resourceId + "_QUS_" + questionIds.get(i));
            }
            deleteRuleDetailsForRemovedField(templateId.toString(), "SERVICE", fieldList, false);
        }
    }

	// Removes field-form rule data when form fields go away, and reads rules per template into a
	// cached JSON object grouped by event type.

	/**
	 * Prunes the rules matched by findTemplateRulesCrit of every criteria and action field on the
	 * given field names. A rule is dropped when it references a removed field, or when nothing
	 * usable is left in it afterwards. Errors are logged, not thrown.
	 */
	public void deleteRuleDetailsForRemovedFieldsForRule(Criteria findTemplateRulesCrit, ArrayList fieldIds ){

		logger.log(Level.INFO, "Inside delete rule details for removed fields");

		// An empty list returns here, before an IN criteria with no values is built.
		if(fieldIds.size() == 0){
			return;
		}
		try 
		{
			ArrayList criteriaRowIds = new ArrayList();
			ArrayList actionFieldRowIds = new ArrayList();
			ArrayList actionRowIds = new ArrayList();
			ArrayList ruleRowIds = new ArrayList();

			Criteria fieldFormCrit = new Criteria(Column.getColumn("RuleFormField","FIELDNAME"),fieldIds.toArray(),QueryConstants.IN);
			Vector fieldIdVec = DBUtilities.getInstance().getResultVector("RuleFormField",fieldFormCrit,"FIELDID");

			Criteria ruleFieldCrit = getFieldsCriteria(fieldIdVec,"RULEDATA_ALIAS");
			Criteria actionFieldCrit = getFieldsCriteria(fieldIdVec,"RULEACTIONFIELDSMAP_ALIAS");
			Criteria criteriaFieldCrit = getFieldsCriteria(fieldIdVec,"RULECRITERIAMAP_ALIAS");

			// Nothing is deleted unless a rule-data criteria comes back for the matched field ids.
			if(ruleFieldCrit != null)
			{

				SelectQueryImpl sql = getRulesSelectQuery();
				sql.setCriteria(findTemplateRulesCrit);
				DataObject templateRulesDO = ResourcesUtil.getInstance().get(sql);

				Iterator criteriaFieldRows = templateRulesDO.getRows("RULECRITERIAMAP_ALIAS",criteriaFieldCrit);
				while(criteriaFieldRows.hasNext())
				{
					Row criteriaRow = (Row)criteriaFieldRows.next();
					criteriaRowIds.add(criteriaRow.get("RULECRITERIAID"));
				}

				Iterator actionFieldRows = templateRulesDO.getRows("RULEACTIONFIELDSMAP_ALIAS",actionFieldCrit);
				while(actionFieldRows.hasNext())
				{
					Row actionFieldRow = (Row)actionFieldRows.next();
					actionFieldRowIds.add(actionFieldRow.get("RULEACTIONFIELDSMAPID"));
				}

				Iterator ruleFieldRows = templateRulesDO.getRows("RULEDATA_ALIAS",ruleFieldCrit);
				while(ruleFieldRows.hasNext())
				{
					Row ruleRow = (Row)ruleFieldRows.next();
					ruleRowIds.add(ruleRow.get("RULEID"));
				}

				// Writes one system log entry per rule that references a removed field, before
				// those rows leave the DataObject.
				Iterator onChangeEventTypeRows = templateRulesDO.getRows("RULEDATA_ALIAS",ruleFieldCrit);
				while(onChangeEventTypeRows.hasNext())
				{
					Row ruleRow = (Row)onChangeEventTypeRows.next();
					String ruleName = (String)ruleRow.get("RULENAME");
					String module = (String)ruleRow.get("MODULE");

					//System log entry for each rule applied on a removed field
					Long noTemplateId = (long)-1;

					populateFieldFormRuleSystemLog(module,noTemplateId, "Rule deleted",2,3,"due to field on which rule is applied is deleted from template",ruleName,null);
				}


				//Deletion of the rows in bulk
				templateRulesDO.deleteRows("RULECRITERIAMAP_ALIAS",criteriaFieldCrit);
				// These removals act on the fetched DataObject, so the scan below sees only what
				// is left; the stored rows are removed by id at the end.
				templateRulesDO.deleteRows("RULEACTIONFIELDSMAP_ALIAS",actionFieldCrit);
				templateRulesDO.deleteRows("RULEDATA_ALIAS",ruleFieldCrit);


				Iterator templateRules = templateRulesDO.getRows("RULEDATA_ALIAS");
				while(templateRules.hasNext())
				{
					Row templateRuleRow = (Row) templateRules.next();
					Long ruleId = (Long)templateRuleRow.get("RULEID");
					String module = (String)templateRuleRow.get("MODULE");
					String ruleName = (String)templateRuleRow.get("RULENAME");
					boolean noActions = false;
					boolean noCriterias = false;


					Criteria findRuleCriterias = new Criteria(Column.getColumn("RULECRITERIAMAP_ALIAS", "RULEID"),ruleId,QueryConstants.EQUAL);
					Iterator ruleCriterias = templateRulesDO.getRows("RULECRITERIAMAP_ALIAS", findRuleCriterias);

					if(!ruleCriterias.hasNext()){
						noCriterias = true;
					}

					Criteria findRuleActionsCrit = new Criteria(Column.getColumn("RULEACTIONSMAP_ALIAS", "RULEID"),ruleId,QueryConstants.EQUAL);
					Iterator ruleActions = templateRulesDO.getRows("RULEACTIONSMAP_ALIAS", findRuleActionsCrit);

					int totalActionCnt = 0;
					int removedActionCnt = 0;
					while(ruleActions.hasNext())
					{
						Row ruleAction = (Row)ruleActions.next();
						Long ruleTypeId = (Long)ruleAction.get("RULEACTIONTYPEID");
						Long ruleActionId = (Long)ruleAction.get("RULEACTIONID");
						totalActionCnt++;
						// Actions with type id 7 never count as removed, so a rule holding one
						// always keeps its actions.
						if(!ruleTypeId.equals(new Long(7L))){

							Criteria findActionFieldsCrit = new Criteria(Column.getColumn("RULEACTIONFIELDSMAP_ALIAS", "RULEACTIONID"),ruleActionId,QueryConstants.EQUAL);
							Iterator actionFields = templateRulesDO.getRows("RULEACTIONFIELDSMAP_ALIAS", findActionFieldsCrit);

							if(!actionFields.hasNext()){
								removedActionCnt++;
								actionRowIds.add(ruleActionId);
							}
						}
					}

					// A rule with no actions at all also counts here, since 0 equals 0. With 3
					// actions, 2 of them left without fields, 2 is not 3 and the rule is kept; the
					// 2 emptied actions are still queued for deletion.
					if(totalActionCnt == removedActionCnt){
						noActions = true;
					}
					// A rule goes only when both its criteria and its actions are gone.
					if(noActions && noCriterias){
						ruleRowIds.add(ruleId);
						Long noTemplateId = (long)-1;
						populateFieldFormRuleSystemLog(module,noTemplateId, "Rule deleted",2,3,"due to some fields are deleted from template",ruleName,null);
					}
				}

				// Child map rows are deleted before RuleData, the parent they refer to by id.
				deleteRowsFromTableWithRowIds("RuleCriteriaMap","RULECRITERIAID",criteriaRowIds);
				deleteRowsFromTableWithRowIds("RuleActionFieldsMap","RULEACTIONFIELDSMAPID",actionFieldRowIds);
				deleteRowsFromTableWithRowIds("RuleActionsMap","RULEACTIONID",actionRowIds);
				deleteRowsFromTableWithRowIds("RuleData","RULEID",ruleRowIds);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			logger.log(Level.INFO, "Exception in removing field from rules which are deleted from template");
		}
	}

	public void deleteRuleDetailsForRemovedUDFFromAllTemplates(String module,Long serviceCategoryId,ArrayList fieldIds)
	{
		try{

			String tableName = MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields");
			// A null or 0 category keeps the WorkOrder_Fields table name.
			if(serviceCategoryId!= null && serviceCategoryId!=0){
				tableName  = ServiceCatalogUtil.getInstance().getServiceTable(serviceCategoryId);
			}	
			deleteRuleDetailsForRemovedUDFFromAllTemplates(module, serviceCategoryId, fieldIds, tableName);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

	}

	public void deleteRuleDetailsForRemovedUDFFromAllTemplates(String module,Long serviceCategoryId,ArrayList fieldIds, String tableName)
	{
		try{

			ArrayList fieldNames = new ArrayList();
			// && binds before ||, so this reads (id not null and 0) or module CHANGE. Otherwise
			// each id gets the table prefix: table "T" and id "F1" give "T_F1".
			if(serviceCategoryId!= null && serviceCategoryId==0 || module.equals("CHANGE")){
				fieldNames = fieldIds;
			}
			else{
				String field;
				Iterator fieldIter = fieldIds.iterator();
				while(fieldIter.hasNext()){
					field = tableName+"_"+fieldIter.next();
					fieldNames.add(field);
				}
			}
			deleteRuleDetailsForRemovedFieldFromAllTemplates(module, serviceCategoryId, fieldNames);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

	}

	public void deleteRuleDetailsForRemovedFieldFromAllTemplates(String module,Long serviceCategoryId,ArrayList fieldIds)
	{
		Criteria findTemplateRulesCrit = new Criteria(Column.getColumn("RULEDATA_ALIAS", "MODULE"),module,QueryConstants.EQUAL);
		try
		{
			// A null category matches every rule of the module.
			if(serviceCategoryId!=null)
			{
				Criteria templatesCrit = new Criteria(Column.getColumn("RequestTemplate_List","PARENT_SERVICE"),serviceCategoryId,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RequestTemplate_List","IS_CATALOG_TEMPLATE"),(boolean)true,QueryConstants.EQUAL));
				Vector templateIds = DBUtilities.getInstance().getResultVector("RequestTemplate_List",templatesCrit,"TEMPLATEID");
				// If the category has no catalog templates, the criteria is left at module level.
				if(!templateIds.isEmpty()){
					Criteria ruleRowCrit = new Criteria(Column.getColumn("RULETEMPLATESMAP_ALIAS","TEMPLATEID"),templateIds.toArray(),QueryConstants.IN);
					if(ruleRowCrit!=null)
					{
						findTemplateRulesCrit = findTemplateRulesCrit.and(ruleRowCrit);
					}
				}
			}	
			deleteRuleDetailsForRemovedFieldsForRule(findTemplateRulesCrit,fieldIds);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}


	}


	public void deleteRuleDetailsForRemovedField(String templateId,String module,ArrayList fieldIds,Boolean isRequester)
	{
		try 
		{

		
			// Only RULETYPE 1 rules of this template and module are pruned here. A non-numeric
			// templateId throws and ends in the catch below.
			Criteria findTemplateRulesCrit = new Criteria(Column.getColumn("RULETEMPLATESMAP_ALIAS", "TEMPLATEID"),new Long(templateId),QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "MODULE"),module,QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULETYPE"),Integer.valueOf(1),QueryConstants.EQUAL));
			if(isRequester){
				findTemplateRulesCrit = findTemplateRulesCrit.and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "USERTYPE"),"Requester",QueryConstants.EQUAL));
			}
			deleteRuleDetailsForRemovedFieldsForRule(findTemplateRulesCrit,fieldIds);
		} 
		catch (Exception e) 
		{
			logger.log(Level.INFO, "Exception in removing field from rules which are deleted from template of template Id ::{0} and module ::{1}",new Object[] {templateId,module});
			e.printStackTrace();
		}
	}


	public void deleteTemplateRules(String templateId,String module)
	{
		try 
		{


			SelectQueryImpl	 sql = new SelectQueryImpl(new  Table("RuleData", "RULEDATA_ALIAS"));  

			String joinCol1[] = {"RULEID"};
			String joinCol2[] = {"RULEID"};                             
			Join join =new Join("RuleData","RuleTemplatesMap",joinCol1,joinCol2,"RULEDATA_ALIAS","RULETEMPLATESMAP_ALIAS",1); 
			sql.addJoin(join);

			Criteria templateRulesCriteria = new Criteria(Column.getColumn("RULEDATA_ALIAS", "MODULE"),module,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RULETEMPLATESMAP_ALIAS", "TEMPLATEID"),new Long(templateId),QueryConstants.EQUAL));
			sql.setCriteria(templateRulesCriteria);


			sql.addSelectColumn(Column.getColumn("RULEDATA_ALIAS", "*"));
			sql.addSelectColumn(Column.getColumn("RULETEMPLATESMAP_ALIAS", "*"));

			DataObject templateRulesDO = ResourcesUtil.getInstance().get(sql);
			ArrayList ruleDataIds = new ArrayList();

			Iterator ruleDataRows = templateRulesDO.getRows("RULEDATA_ALIAS");
			while(ruleDataRows.hasNext()){
				Row ruleDataRow = (Row) ruleDataRows.next();
				String ruleType = ruleDataRow.get("RULETYPE").toString();
				Long ruleId = Long.parseLong(ruleDataRow.get("RULEID").toString());
				// Type 1 rules are always removed with the template.
				if("1".equals(ruleType)){
					ruleDataIds.add(ruleDataRow.get("RULEID"));

				}
				else if("2".equals(ruleType)){
					// Delete only if no other template shares this rule
					ArrayList<String> templatesAssociatedToRule = getTemplatesAssociatedToRule(null, ruleId);
					if(templatesAssociatedToRule.size() <= 1){
						ruleDataIds.add(ruleId);
					}
				}

			}

			Criteria ruleTemplatesCriteria = new Criteria(Column.getColumn("RuleTemplatesMap", "TEMPLATEID"),new Long(templateId),QueryConstants.EQUAL);	

			try{
				deleteRowsFromTableWithRowIds("RuleData","RULEID",ruleDataIds);
				// The transaction covers only the template links; RuleData rows were deleted by
				// the call just above.
				ResourcesUtil.getInstance().getUserTransaction().begin();
				ResourcesUtil.getInstance().delete(ruleTemplatesCriteria);
				ResourcesUtil.getInstance().getUserTransaction().commit();
				// The module is renamed only for the system log label.
				if(module.equals("INCIDENT"))
				{
					module = "Request Template";
				}
				else if(module.equals("SERVICE"))
				{
					module = "Service Template";
				}
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", module, "All rules of template for template Id: "+templateId+" are deleted", "Template is removed", 2, 3);
			}
			catch(Exception e)
			{
				ResourcesUtil.getInstance().getUserTransaction().rollback();
			}


		} 
		catch (Exception e) 
		{
			logger.log(Level.INFO, "Exception in deleting all rules from template with template Id :: {0} and module :: {1}", new Object[] {templateId,module});
			e.printStackTrace();
		}
	}

	/**
	 * Defaults to template-specific rules.
	 */
	public JSONObject getRulesObject(String module, String templateId, String fromMode)
	{
		return getRulesObject(module, templateId, fromMode, "templateSpecific");
	}

	/**
	 * Returns rules keyed by event type name, each holding a JSON array of rule objects.
	 */
	public JSONObject getRulesObject(String module, String templateId, String fromMode, String rulesRequired)
	{
		JSONObject rulesObject = new JSONObject();
		try {

			// Any rulesRequired other than "global" or "templateSpecific" gets the "_all" suffix.
			// Module INCIDENT, template 5 and "global" give FIELD_FORM_RULES_INCIDENT_5_global.
			String cacheName = "FIELD_FORM_RULES_"+module+"_"+templateId+"_all";
			if("global".equals(rulesRequired))
			{
				cacheName = "FIELD_FORM_RULES_"+module+"_"+templateId+"_global";
			}
			else if("templateSpecific".equals(rulesRequired))
			{
				cacheName = "FIELD_FORM_RULES_"+module+"_"+templateId+"_tempSpec";
			}
			
			if (ServiceDeskUtil.isMSPLicense()) {
				cacheName = getModifiedCacheName(cacheName, templateId, module, rulesRequired);
			}
			
			// copy_rule skips the cache read but still stores its freshly built result under the
			// same key.
			if (fromMode.equals("copy_rule")) {
				rulesObject = null;
			}
			else {
				rulesObject = (JSONObject) CacheUtil.getFromCache(cacheName);
			}
			
			// If a later step throws, the caller gets null or a partly filled object, as the catch
			// does not reset it.
			if(rulesObject == null){
				// These tables are handed to the cache along with the entry.
				ArrayList dependentTables  = new ArrayList();
				dependentTables.add("RuleData");
				dependentTables.add("RuleFormField");
				dependentTables.add("RuleEventTypes");
				dependentTables.add("RuleActionsMap");
				dependentTables.add("RuleActionFieldsMap");
				dependentTables.add("RuleActionTypes");
				dependentTables.add("RuleCriteriaMap");
				dependentTables.add("RuleCriteriaFieldValues");
				dependentTables.add("RuleTemplatesMap");
				
				if (ServiceDeskUtil.isMSPLicense()) {
					modifyDependentTables(dependentTables, cacheName);
				}
				
				SelectQueryImpl sql = getRulesSelectQuery();
				Criteria findTemplateEventRulesCrit = getTemplateRuleCrit(cacheName, templateId, module, rulesRequired);
				sql.setCriteria(findTemplateEventRulesCrit);
				DataObject ffDO =  DataAccessUtil.getInstance().get(sql);

				rulesObject = new JSONObject();
				// A null result is not cached, so the next call queries again.
				if(ffDO != null){
					DataObject eventTypes = DBUtilities.getInstance().getRows("RuleEventTypes",null,"RULETYPEID",true,-1);
					Iterator eventItr = eventTypes.getRows("RuleEventTypes");
					while(eventItr.hasNext())
					{
						Row eventTypeRow = (Row)eventItr.next();
						Long eventType = (Long)eventTypeRow.get("RULETYPEID");
						String event = (String)eventTypeRow.get("RULETYPE");

						Criteria ruleEventCriteria = new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULETYPEID"),eventType,QueryConstants.EQUAL);
						// Within each event type, rules are listed with RULETYPE 3 first, then 2,
						// then 1; rules with any other RULETYPE never appear.
						Integer ruleExecutionOrder[]   =   {3,2,1};


						JSONArray rulesArray = new JSONArray();
						for(int i=0;i<ruleExecutionOrder.length;i++)
						{
							Criteria ruleTypeCriteria = new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULETYPE"),ruleExecutionOrder[i],QueryConstants.EQUAL);
							Criteria ruleCriteria = ruleEventCriteria.and(ruleTypeCriteria);
							Iterator rulesIterator = ffDO.getRows("RULEDATA_ALIAS",ruleCriteria);

							while(rulesIterator.hasNext())
							{
								Row ruleRow = (Row) rulesIterator.next();
								Long ruleId = (Long) ruleRow.get("RULEID");
								JSONObject ruleObject = getRuleDataForRuleID(ffDO,ruleId, fromMode, templateId);
								rulesArray.put(ruleObject);

							}
						}
						// Every event type gets a key, even when its array is empty.
						rulesObject.put(event, rulesArray);
					}
					CacheUtil.addToCache(cacheName, rulesObject, dependentTables);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getting Rules JsonObject for module :: {0} and template Id:: {1} and rulesRequired:: {2}",new Object[] {module,templateId,rulesRequired});
			e.printStackTrace();
		}

		return rulesObject;
	}

	// Hook for subclasses; does nothing here
	protected void modifyDependentTables(ArrayList dependentTables, String cacheName) {
	}

	// Hook for subclasses; returns the key unchanged here
	protected String getModifiedCacheName(String cacheKey, String templateId, String module, String rulesRequired) {
		// The default key is returned unchanged.
		return cacheKey;
	}

	/**
	 * Builds the filter for the rule query from getRulesSelectQuery, whose aliases it uses. A
	 * non-numeric templateId other than "-1" makes new Long throw NumberFormatException, which
	 * reaches the caller because nothing here catches it.
	 */
	public Criteria getTemplateRuleCrit(String cacheName, String templateId, String module, String rulesRequired) {
		Criteria findTemplateEventRulesCrit;
		// A template id of "-1" selects rules that are not bound to a specific template
		if ("-1".equals(templateId)) {
			// For PAGESCRIPT only rule type 3 is matched. Every other module also takes type 2.
			if (module.equals("PAGESCRIPT")) {
				findTemplateEventRulesCrit = new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULETYPE"), Integer.valueOf(3), 0)
						.and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "MODULE"), module, 0));
			} else {
				findTemplateEventRulesCrit = new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULETYPE"), Integer.valueOf(2), 0)
						.or(new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULETYPE"), Integer.valueOf(3), 0))
						.and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "MODULE"), module, 0));
			}
		} else if ("templateSpecific".equals(rulesRequired)) {
			// Matches type 1 rules mapped to this template within the module.
			findTemplateEventRulesCrit = new Criteria(Column.getColumn("RULETEMPLATESMAP_ALIAS", "TEMPLATEID"), new Long(templateId), 0)
					.and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULETYPE"), Integer.valueOf(1), 0))
					.and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "MODULE"), module, 0));
		} else if ("global".equals(rulesRequired)) {
			findTemplateEventRulesCrit = new Criteria(Column.getColumn("RULETEMPLATESMAP_ALIAS", "TEMPLATEID"), new Long(templateId), 0)
					.and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULETYPE"), Integer.valueOf(2), 0))
					.or(new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULETYPE"), Integer.valueOf(3), 0))
					.and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "MODULE"), module, 0));
		} else {
			// Any rulesRequired value other than the two names above falls through to this branch,
			// including null.
			findTemplateEventRulesCrit = new Criteria(Column.getColumn("RULETEMPLATESMAP_ALIAS", "TEMPLATEID"), new Long(templateId), 0)
					.or(new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULETYPE"), Integer.valueOf(3), 0))
					.and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "MODULE"), module, 0));
		}
		return findTemplateEventRulesCrit;
	}

	/**
	 * The getters below read rows from the result by these aliases, so a DataObject passed to them
	 * must come from this query. Renaming an alias here means renaming it there.
	 */
	public SelectQueryImpl getRulesSelectQuery() {
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("RuleData", "RULEDATA_ALIAS"));
		try {
			String joinCol11[] = {"FIELDID"};
			String joinCol12[] = {"FIELDID"};
			Join join1 = new Join("RuleData", "RuleFormField", joinCol11, joinCol12, "RULEDATA_ALIAS", "RULEFORMFIELD_ALIAS", 1);
			sqi.addJoin(join1);
			
			String joinCol21[] = {"RULETYPEID"};
			String joinCol22[] = {"RULETYPEID"};
			Join join2 = new Join("RuleData", "RuleEventTypes", joinCol21, joinCol22, "RULEDATA_ALIAS", "RULEEVENTTYPES_ALIAS", 1);
			sqi.addJoin(join2);

			String joinCol31[] = {"RULEID"};
			String joinCol32[] = {"RULEID"};
			Join join3 = new Join("RuleData", "RuleActionsMap", joinCol31, joinCol32, "RULEDATA_ALIAS", "RULEACTIONSMAP_ALIAS", 1);
			sqi.addJoin(join3);

			String joinCol33[] = {"RULEACTIONID"};
			String joinCol34[] = {"RULEACTIONID"};
			Join join31 = new Join("RuleActionsMap", "RuleActionFieldsMap", joinCol33, joinCol34, "RULEACTIONSMAP_ALIAS", "RULEACTIONFIELDSMAP_ALIAS", 1);
			sqi.addJoin(join31);

			String joinCol35[] = {"FIELDID"};
			String joinCol36[] = {"FIELDID"};
			// RuleFormField is joined three times under separate aliases, so rule-level, action
			// and criteria field names resolve independently of each other.
			Join join32 = new Join("RuleActionFieldsMap", "RuleFormField", joinCol35, joinCol36, "RULEACTIONFIELDSMAP_ALIAS", "RULEFORMFIELD_ACTION_ALIAS", 1);
			sqi.addJoin(join32);

			String joinCol41[] = {"RULEID"};
			String joinCol42[] = {"RULEID"};
			Join join4 = new Join("RuleData", "RuleCriteriaMap", joinCol41, joinCol42, "RULEDATA_ALIAS", "RULECRITERIAMAP_ALIAS", 1);
			sqi.addJoin(join4);

			String joinCol43[] = {"RULECRITERIAID"};
			String joinCol44[] = {"RULECRITERIAID"};
			Join join41 = new Join("RuleCriteriaMap", "RuleCriteriaFieldValues", joinCol43, joinCol44, "RULECRITERIAMAP_ALIAS", "RULECRITERIAFIELDVALUES_ALIAS", 1);
			sqi.addJoin(join41);

			String joinCol45[] = {"FIELDID"};
			String joinCol46[] = {"FIELDID"};
			Join join42 = new Join("RuleCriteriaMap", "RuleFormField", joinCol45, joinCol46, "RULECRITERIAMAP_ALIAS", "RULEFORMFIELD_CRITERIA_ALIAS", 1);
			sqi.addJoin(join42);

			String joinCol51[] = {"RULEACTIONTYPEID"};
			String joinCol52[] = {"RULEACTIONTYPEID"};
			Join join5 = new Join("RuleActionsMap", "RuleActionTypes", joinCol51, joinCol52, "RULEACTIONSMAP_ALIAS", "RULEACTIONTYPE_ALIAS", 1);
			sqi.addJoin(join5);
			
			String joinCol61[] = {"RULEID"};
            String joinCol62[] = {"RULEID"};
            Join join6 = new Join("RuleData", "RuleTemplatesMap", joinCol61, joinCol62, "RULEDATA_ALIAS", "RULETEMPLATESMAP_ALIAS", 1);
            sqi.addJoin(join6);
			
			// Sorting is by rule name, then criteria id, action id, action field name and criteria
			// value id, which keeps each rule's rows together.
			Column ruleId = Column.getColumn("RULEDATA_ALIAS", "RULENAME");
			SortColumn sc = new SortColumn(ruleId, true);
			sqi.addSortColumn(sc);

			Column criteriaColumnId = Column.getColumn("RULECRITERIAMAP_ALIAS", "RULECRITERIAID");
			sc = new SortColumn(criteriaColumnId, true);
			sqi.addSortColumn(sc);

			Column actionColumnId = Column.getColumn("RULEACTIONSMAP_ALIAS", "RULEACTIONID");
			sc = new SortColumn(actionColumnId, true);
			sqi.addSortColumn(sc);

			Column actionFieldColumnId = Column.getColumn("RULEFORMFIELD_ACTION_ALIAS", "FIELDNAME");
			sc = new SortColumn(actionFieldColumnId, true);
			sqi.addSortColumn(sc);

			Column criteriaFieldValueColumnId = Column.getColumn("RULECRITERIAFIELDVALUES_ALIAS", "RULECRITERIAFIELDVALUESID");
			sc = new SortColumn(criteriaFieldValueColumnId, true);
			sqi.addSortColumn(sc);

			sqi.addSelectColumn(Column.getColumn("RULEDATA_ALIAS", "*"));
			sqi.addSelectColumn(Column.getColumn("RULEFORMFIELD_ALIAS", "*"));
			sqi.addSelectColumn(Column.getColumn("RULEEVENTTYPES_ALIAS", "*"));
			sqi.addSelectColumn(Column.getColumn("RULEACTIONSMAP_ALIAS", "*"));
			sqi.addSelectColumn(Column.getColumn("RULEACTIONTYPE_ALIAS", "*"));
			sqi.addSelectColumn(Column.getColumn("RULEACTIONFIELDSMAP_ALIAS", "*"));
			sqi.addSelectColumn(Column.getColumn("RULEFORMFIELD_ACTION_ALIAS", "*"));
			sqi.addSelectColumn(Column.getColumn("RULECRITERIAMAP_ALIAS", "*"));
			sqi.addSelectColumn(Column.getColumn("RULECRITERIAFIELDVALUES_ALIAS", "*"));
			sqi.addSelectColumn(Column.getColumn("RULEFORMFIELD_CRITERIA_ALIAS", "*"));
			sqi.addSelectColumn(Column.getColumn("RULETEMPLATESMAP_ALIAS", "*"));

		} catch (Exception e) {
			// On failure the query built up to that point is still returned.
			logger.log(Level.INFO, "Exception in getting select query for rules");
			e.printStackTrace();
		}
		return sqi;
	}

	/**
	 * Returns one object per action of the rule, holding its type name, its fields and its id. An
	 * exception stops the loop and returns the actions gathered so far.
	 */
	public JSONArray getActionsOfRule(DataObject ruleListDO, Long ruleId) {

		JSONArray ruleActionArray = new JSONArray();

		try {
			Criteria findRuleActions = new Criteria(Column.getColumn("RULEACTIONSMAP_ALIAS", "RULEID"), ruleId, 0);

			Iterator ruleActions = ruleListDO.getRows("RULEACTIONSMAP_ALIAS", findRuleActions);

			while (ruleActions.hasNext()) {

				JSONObject actionData = new JSONObject();

				Row ruleActionRow = (Row) ruleActions.next();

				Long actionTypeId = (Long) ruleActionRow.get("RULEACTIONTYPEID");
				Long ruleActionId = (Long) ruleActionRow.get("RULEACTIONID");

				Criteria findFieldsCrit = new Criteria(Column.getColumn("RULEACTIONFIELDSMAP_ALIAS", "RULEACTIONID"), ruleActionId, 0);

				Iterator ruleActionFields = ruleListDO.getRows("RULEACTIONFIELDSMAP_ALIAS", findFieldsCrit);

				JSONArray fieldsArray = new JSONArray();
				while (ruleActionFields.hasNext()) {

					JSONObject fieldDetails = new JSONObject();
					Row actionDataRow = (Row) ruleActionFields.next();
					Long fieldFormId = (Long) actionDataRow.get("FIELDID");

					Criteria findFieldDetails = new Criteria(Column.getColumn("RULEFORMFIELD_ACTION_ALIAS", "FIELDID"), fieldFormId, 0);

					// Each action field needs a matching RULEFORMFIELD_ACTION_ALIAS row. A missing
					// one throws here and ends the loop.
					Row actionFieldFormRow = ruleListDO.getRow("RULEFORMFIELD_ACTION_ALIAS", findFieldDetails);

					String fieldName = (String) actionFieldFormRow.get("FIELDNAME");

					// The FIELDID key carries the field name, not the numeric id.
					fieldDetails.put("FIELDID", fieldName);

					Object value = actionDataRow.get("FIELDVALUE");

					if (value != null) {
	  					String vals = (String) actionDataRow.get("FIELDVALUE");
						// FIELDVALUE must hold JSON array text. Text that does not parse throws
						// and ends the loop. A null value leaves VALUES out.
						JSONArray values = new JSONArray(vals);

						fieldDetails.put("VALUES", values);
					}
					fieldsArray.put(fieldDetails);

				}

				Criteria findActionTypeCrit = new Criteria(Column.getColumn("RULEACTIONTYPE_ALIAS", "RULEACTIONTYPEID"), actionTypeId, 0);

				Row actionTypeRow = ruleListDO.getRow("RULEACTIONTYPE_ALIAS", findActionTypeCrit);

				String actionType = (String) actionTypeRow.get("ACTIONNAME");

				actionData.put("ACTIONTYPE", actionType);
				actionData.put("FIELDS", fieldsArray);
				actionData.put("ID", (Long) ruleActionRow.get("RULEACTIONID"));
				ruleActionArray.put(actionData);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getting actions array of rule  Id :: {0}", ruleId);
		}
		return ruleActionArray;

	}

	/**
	 * Returns one object per criterion of the rule. An exception stops the loop and returns the
	 * criteria gathered so far.
	 */
	public JSONArray getCriteriasOfRule(DataObject ruleListDO, Long ruleId) {

		JSONArray ruleCriteriasArray = new JSONArray();

		try {
			Criteria findRuleCriterias = new Criteria(Column.getColumn("RULECRITERIAMAP_ALIAS", "RULEID"), ruleId, 0);

			Iterator ruleCriterias = ruleListDO.getRows("RULECRITERIAMAP_ALIAS", findRuleCriterias);

			while (ruleCriterias.hasNext()) {

				JSONObject criteriaObj = new JSONObject();
				Row ruleCriteriaRow = (Row) ruleCriterias.next();

				String condition = (String) ruleCriteriaRow.get("CONDITION_STRING");

				String operator = (String) ruleCriteriaRow.get("OPERATOR_STRING");

				Long fieldFormId = (Long) ruleCriteriaRow.get("FIELDID");

				Criteria findFieldDetails = new Criteria(Column.getColumn("RULEFORMFIELD_CRITERIA_ALIAS", "FIELDID"), fieldFormId, 0);

				Row criteriaFieldFormRow = ruleListDO.getRow("RULEFORMFIELD_CRITERIA_ALIAS", findFieldDetails);

				String fieldName = (String) criteriaFieldFormRow.get("FIELDNAME");
				
				// Names starting with RES_ must have at least four underscore-separated parts, and
				// the fourth must be numeric. For example, "RES_a_b_42" gives question id 42.
				// Fewer parts or a non-number throws and ends the loop.
				if (fieldName.startsWith("RES_")){
					Long questionId = Long.parseLong(fieldName.split("_")[3]);
					JSONObject questionJSON = ServiceCatalogUtil.getInstance().getQuestionDetails(questionId);
					// True when the question's referenceBy is 0.
					criteriaObj.put("ISMANUALOPTION", questionJSON.getLong("referenceBy") == 0 ? true : false);
				}

				Long ruleCriteriaRowId = (Long) ruleCriteriaRow.get("RULECRITERIAID");
				Criteria criteriaFieldValuesCrit = new Criteria(Column.getColumn("RULECRITERIAFIELDVALUES_ALIAS", "RULECRITERIAID"), ruleCriteriaRowId, 0);
				Iterator criteriaFieldValues = ruleListDO.getRows("RULECRITERIAFIELDVALUES_ALIAS", criteriaFieldValuesCrit);
				JSONArray fieldValuesArray = new JSONArray();
				while (criteriaFieldValues.hasNext()) {
					Row criteriaFieldValuesRow = (Row) criteriaFieldValues.next();
					// Values keep the order of the RULECRITERIAFIELDVALUESID sort in the rule
					// query.
					String fieldVal = (String) criteriaFieldValuesRow.get("FIELDVALUE");
					fieldValuesArray.put(fieldVal);
				}

				criteriaObj.put("OPERATOR", operator);
				criteriaObj.put("CONDITION", condition);
				criteriaObj.put("FIELDID", fieldName);
				criteriaObj.put("VALUES", fieldValuesArray);
				criteriaObj.put("ID", (Long) ruleCriteriaRow.get("RULECRITERIAID"));
				ruleCriteriasArray.put(criteriaObj);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getting criterias array of rule Id :: {0}", ruleId);
		}
		return ruleCriteriasArray;
	}

	/**
	 * Template ids come back as strings. With a null ruleListDO the mapping rows are read by a
	 * separate query for this rule. An exception returns the ids collected so far.
	 */
	public ArrayList<String> getTemplatesAssociatedToRule(DataObject ruleListDO, Long ruleId) {

		ArrayList<String> templateArray = new ArrayList<>();
		DataObject ruleTemplatesDO = null;
		Iterator ruleTemplates = null;
		try {
			Criteria findRuleTemplates = new Criteria(Column.getColumn("RULETEMPLATESMAP_ALIAS", "RULEID"), ruleId, 0);
			if (ruleListDO != null) {
				ruleTemplates = ruleListDO.getRows("RULETEMPLATESMAP_ALIAS", findRuleTemplates);
			} else {
				SelectQueryImpl sql = new SelectQueryImpl(new Table("RuleData", "RULEDATA_ALIAS"));
				String joinCol1[] = {"RULEID"};
	            String joinCol2[] = {"RULEID"};
	            Join join = new Join("RuleData", "RuleTemplatesMap", joinCol1, joinCol2, "RULEDATA_ALIAS", "RULETEMPLATESMAP_ALIAS", 1);
	            sql.addJoin(join);
	            Criteria templateRulesCriteria = new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULEID"), new Long(ruleId), 0);
	            sql.setCriteria(templateRulesCriteria);
	            sql.addSelectColumn(Column.getColumn("RULEDATA_ALIAS", "*"));
	            sql.addSelectColumn(Column.getColumn("RULETEMPLATESMAP_ALIAS", "*"));
	            ruleTemplatesDO = ResourcesUtil.getInstance().get(sql);
				ruleTemplates = ruleTemplatesDO.getRows("RULETEMPLATESMAP_ALIAS", findRuleTemplates);
			}
			while (ruleTemplates.hasNext()) {
				Row ruleTemplatesRow = (Row) ruleTemplates.next();
				String template = String.valueOf((Long) ruleTemplatesRow.get("TEMPLATEID"));
				templateArray.add(template);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getting templates associated to rule Id :: {0}", ruleId);
		}
		return templateArray;
	}

	/**
	 * Assembles the rule's JSON from ruleListDO. If anything throws, the keys already put are
	 * returned.
	 */
	public JSONObject getRuleDataForRuleID(DataObject ruleListDO, Long ruleId, String fromMode, String templateId) {

		JSONObject ruleJson = new JSONObject();
		try {

			Criteria findRule = new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULEID"), ruleId, 0);

			// A rule id absent from ruleListDO yields a null row, and the lookup below then
			// throws.
			Row ruleDataRow = ruleListDO.getRow("RULEDATA_ALIAS", findRule);

			String ruleName = (String) ruleDataRow.get("RULENAME");
			String userType = (String) ruleDataRow.get("USERTYPE");
			Boolean isEnabled = (Boolean) ruleDataRow.get("ISENABLED");
			String operationType = (String) ruleDataRow.get("FORMTYPE");
			Long eventType = (Long) ruleDataRow.get("RULETYPEID");
			Integer ruleType = (Integer) ruleDataRow.get("RULETYPE");

			Criteria findeventTypeCrit = new Criteria(Column.getColumn("RULEEVENTTYPES_ALIAS", "RULETYPEID"), eventType, 0);

			Row eventTypeRow = ruleListDO.getRow("RULEEVENTTYPES_ALIAS", findeventTypeCrit);

			String ruleEventType = (String) eventTypeRow.get("RULETYPE");

			JSONArray actionsArray = getActionsOfRule(ruleListDO, ruleId);
			JSONArray criteriasArray = getCriteriasOfRule(ruleListDO, ruleId);

			String scriptCode = (String) ruleDataRow.get("JSCODE");
			ruleJson.put("RULENAME", ruleName);
			ruleJson.put("USERTYPE", userType);
			ruleJson.put("OPERATIONTYPE", operationType);
			ruleJson.put("CRITERIAS", criteriasArray);
			ruleJson.put("ACTIONS", actionsArray);
			ruleJson.put("RULEID", ruleId);
			ruleJson.put("ISENABLED", isEnabled);
			ruleJson.put("EVENTTYPE", ruleEventType);
			ruleJson.put("RULETYPE", ruleType);
			// A null RULETYPE throws on unboxing, leaving TEMPLATEIDS, JSCODE, FIELDID and
			// LISTENER unset.
			if (ruleType == 2) {
				ArrayList templateIds = null;
				// With templateId "-1" the template ids come from ruleListDO. Otherwise they are
				// fetched with a fresh query.
				if ("-1".equals(templateId)) {
					templateIds = getTemplatesAssociatedToRule(ruleListDO, ruleId);
				} else {
					templateIds = getTemplatesAssociatedToRule(null, ruleId);
				}
				ruleJson.put("TEMPLATEIDS", templateIds);
			}

			// fromMode must be non-null when the script is non-empty. Outside copy_rule each
			// double quote is backslash-escaped, so say "hi" becomes say \"hi\". A null or empty
			// script adds no JSCODE key.
			if (scriptCode != null && !scriptCode.equals("") && !(fromMode.equals("copy_rule"))) {
				ruleJson.put("JSCODE", (String)scriptCode.replaceAll("\"", "\\\\\""));
			} else if (scriptCode != null && !(scriptCode.equals(""))) {
				ruleJson.put("JSCODE", scriptCode);
			}
			Long fieldId = (Long) ruleDataRow.get("FIELDID");
			String fieldName = null;
			String listener = null;
			// FIELDID and LISTENER are added only when the rule is bound to a field.
			if (fieldId != null) {
				Criteria fieldCrit = new Criteria(Column.getColumn("RULEFORMFIELD_ALIAS", "FIELDID"), fieldId, 0);
				Row fieldFormRow = ruleListDO.getRow("RULEFORMFIELD_ALIAS", fieldCrit);

				fieldName = (String) fieldFormRow.get("FIELDNAME");

				listener = (String) fieldFormRow.get("LISTENER");

				ruleJson.put("FIELDID", fieldName);
				ruleJson.put("LISTENER", listener);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO, "Exception in getting rule data of rule Id :: {0}", ruleId);
		}
		return ruleJson;
	}

    public JSONObject getTemplateRulesAction(HttpServletRequest request) {
        JSONObject rule = new JSONObject();
        String module = request.getParameter("module");
        // A missing or non-numeric templateId throws NumberFormatException out of this method,
        // since nothing here catches it.
        Long templateId = Long.parseLong(request.getParameter("templateId"));
        String userType = request.getParameter("sdUserType");
        String operationType = request.getParameter("mode");
        // When ruleRequired is absent this defaults to "all", while the four-argument overload
        // below defaults to "templateSpecific".
        String rulesRequired = "all";
        if (request.getParameter("ruleRequired") != null) {
            rulesRequired = request.getParameter("ruleRequired");
        }
        rule = getTemplateRules(templateId, module, userType, operationType, rulesRequired);
        return rule;
    }

    public JSONObject getTemplateRules(Long templateId, String module, String userType, String operationType) {
        return getTemplateRules(templateId, module, userType, operationType, "templateSpecific");
    }

    public JSONObject getTemplateRules(Long templateId, String module, String userType, String operationType, String rulesRequired) {
        JSONObject templateRules = new JSONObject();
        logger.log(Level.INFO, "Inside Field Form Rules Action -->> Get Template Allowed Rules For Execution for template Id:: {0},module::  {1} , user:: {2} and operation :: {3}", new Object[]{templateId, module, userType, operationType});
        try {
            // The grouping is (automation bundle off and module INCIDENT or SERVICE) or (module
            // PAGESCRIPT and page scripts off); either case returns an empty object, and CHANGE is
            // never gated here.
            if ((!ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle") && ("INCIDENT".equals(module) || "SERVICE".equals(module)) || ("PAGESCRIPT".equals(module) && !ServiceDeskUtil.getInstance().isPageScriptEnabled()))) {
                return templateRules;
            }
            JSONObject rulesObject = this.getRulesObject(module, templateId.toString(), "get_rules", rulesRequired);
            Iterator<String> eventTypeItr = rulesObject.keys();
            while (eventTypeItr.hasNext()) {
                String event = eventTypeItr.next();
                JSONArray rulesArray = rulesObject.getJSONArray(event);
                JSONArray eventRulesArray = new JSONArray();
                for (int i = 0; i < rulesArray.length(); ++i) {
                    JSONObject ruleJson = rulesArray.getJSONObject(i);
                    // getBoolean throws when ISENABLED is missing or not a boolean, and the catch
                    // below then returns only the events collected before the failing rule.
                    Boolean isEnabled = ruleJson.getBoolean("ISENABLED");
                    String user = ruleJson.get("USERTYPE").toString();
                    String operation = ruleJson.get("OPERATIONTYPE").toString();
                    // A rule is kept only when it is enabled, its USERTYPE equals userType or is
                    // "all_users", and its OPERATIONTYPE equals operationType or is "all". A null
                    // userType therefore matches only "all_users" rules.
                    if (!isEnabled || !(user.equals(userType) || user.equals("all_users")) || !(operation.equals(operationType) || operation.equals("all"))) continue;
                    eventRulesArray.put(ruleJson);
                }
                // Events with no matching rule get no key at all, so callers see a missing key
                // rather than an empty array.
                if (eventRulesArray.length() == 0) continue;
                templateRules.put(event, eventRulesArray);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting rules for excution  for template Id ::{0} of module :: {1} for user :: {2} and form :: {3}", new Object[]{templateId, module, userType, operationType});
            e.printStackTrace();
        }
        return templateRules;
    }

    public JSONObject getNoOfTemplateRules(Long templateId, String module) {
        JSONObject tempRules = new JSONObject();
        try {
            JSONObject rulesObject = this.getRulesObject(module, templateId.toString(), "get_rules", "all");
            int totalRulesCount = 0;
            // getJSONArray throws if any of the three event keys is absent; the counts are put
            // only after all three are read, so that failure returns an empty object.
            JSONArray onform_load_rules = rulesObject.getJSONArray("onform_load");
            JSONArray onfield_changes_rules = rulesObject.getJSONArray("onfield_change");
            JSONArray onform_submit_rules = rulesObject.getJSONArray("onform_submit");
            int onform_load_rules_count = this.getEnabledRulesCount(onform_load_rules);
            int onfield_change_rules_count = this.getEnabledRulesCount(onfield_changes_rules);
            int onform_submit_count = this.getEnabledRulesCount(onform_submit_rules);
            // Example: 2 enabled load rules, 1 enabled change rule and 0 enabled submit rules give
            // total_count 3.
            totalRulesCount = onform_load_rules_count + onfield_change_rules_count + onform_submit_count;
            tempRules.put("total_count", totalRulesCount);
            // The output keys differ from the event keys read above; onfield_change is reported as
            // on_form_change.
            tempRules.put("on_form_load", onform_load_rules_count);
            tempRules.put("on_form_change", onfield_change_rules_count);
            tempRules.put("on_form_submit", onform_submit_count);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return tempRules;
    }

    /**
     * Counts only rules whose ISENABLED is true; a rule without that flag throws to the caller.
     */
    public int getEnabledRulesCount(JSONArray setOfRules) throws Exception {
        int count = 0;
        for (int k = 0; k < setOfRules.length(); ++k) {
            JSONObject ruleObj = setOfRules.getJSONObject(k);
            Boolean is_enabled = ruleObj.getBoolean("ISENABLED");
            if (!is_enabled.booleanValue()) continue;
            ++count;
        }
        return count;
    }

    // Returns the first event type that has rules, or the first event type when none has any.
    public String getValidEventType(Long templateId, String module) {
        String event = null;
        try {
            // Events are visited in the order keys() yields them, which decides which event counts
            // as first.
            JSONObject rulesObject = this.getRulesObject(module, templateId.toString(), "get_rules");
            Iterator<String> eventTypeItr = rulesObject.keys();
            while (eventTypeItr.hasNext()) {
                String eventType = eventTypeItr.next();
                JSONArray rulesArray = rulesObject.getJSONArray(eventType);
                // The first event seen is kept as the fallback, so the result is null only when
                // there are no events or the read fails.
                if (event == null) {
                    event = eventType;
                }
                if (rulesArray.length() == 0) continue;
                event = eventType;
                break;
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting valid event type  for template Id ::{0} of module :: {1}", new Object[]{templateId, module});
            e.printStackTrace();
        }
        return event;
    }

    /**
     * Every RuleData row in rulesDO is set to the given status. The names are collected before the
     * save, so the returned list, for example "[RuleA, RuleB]", is returned whether or not the
     * commit succeeds.
     */
    public String updateRuleStatus(DataObject rulesDO, boolean status) {
        ArrayList rules = new ArrayList();
        try {
            Iterator templatesRules = rulesDO.getRows("RuleData");
            while (templatesRules.hasNext()) {
                Row templateRuleRow = (Row)templatesRules.next();
                rules.add((String)templateRuleRow.get("RULENAME"));
                templateRuleRow.set("ISENABLED", Boolean.valueOf(status));
                rulesDO.updateRow(templateRuleRow);
            }
            try {
                // A failed save is rolled back here and not rethrown, so the outer catch and its
                // log are not reached.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                ResourcesUtil.getInstance().update(rulesDO);
                ResourcesUtil.getInstance().getUserTransaction().commit();
            }
            catch (Exception e) {
                ResourcesUtil.getInstance().getUserTransaction().rollback();
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in updating rules status enable/disable");
            e.printStackTrace();
        }
        return rules.toString();
    }

    /**
     * Module, rule type and template are read from the first id alone, so every id passed is
     * treated as belonging to that module and template. An empty array does nothing, and a null
     * array ends in the logged catch.
     */
    public void changeStatusRulesArray(String[] ruleIds, boolean status) {
        try {
            if (ruleIds.length > 0) {
                Criteria ruleCrit = new Criteria(Column.getColumn("RuleData", "RULEID"), ruleIds[0], 0);
                String module = (String)DBUtilities.getInstance().getResultObject("RuleData", ruleCrit, "MODULE");
                Criteria ruleDataCrit = new Criteria(Column.getColumn("RuleData", "RULEID"), ruleIds, 8);
                DataObject rulesDO = DBUtilities.getInstance().getRows("RuleData", ruleDataCrit);
                String rules = this.updateRuleStatus(rulesDO, status);
                String msg = "";
                Integer ruleType = (Integer)DBUtilities.getInstance().getResultObject("RuleData", ruleCrit, "RULETYPE");
                // -1 stays the template id unless the first rule has RULETYPE 1.
                Long templateId = -1L;
                if (ruleType.intValue() == 1) {
                    Criteria ruleTemplateCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), ruleIds[0], 0);
                    templateId = (Long)DBUtilities.getInstance().getResultObject("RuleTemplatesMap", ruleTemplateCrit, "TEMPLATEID");
                }
                if (!status) {
                    msg = "Following rule(s) successfully disabled \n";
                } else {
                    msg = "Following rule(s) successfully enabled \n";
                }
                msg = msg + "Rules : " + rules;
                if (module.equals("PAGESCRIPT")) {
                    this.constructPSJSfile();
                }
                // Example message: "Following rule(s) successfully disabled \nRules : [RuleA,
                // RuleB]".
                this.populateFieldFormRuleSystemLog(module, templateId, msg, 2, 2, null, null, null);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in updating rules status enable/disable  for rule Ids  ::{0} and status :: {1}", new Object[]{Arrays.toString(ruleIds), status});
            e.printStackTrace();
        }
    }

    /**
     * Returns false only when an exception escapes the outer block; a failed commit is rolled back
     * inside and still returns true. A missing rule makes getRow return null and ends as false.
     */
    public boolean updateRuleScript(Long ruleId, String jsCode) {
        Boolean result = true;
        try {
            Criteria findRuleCrit = new Criteria(Column.getColumn("RuleData", "RULEID"), new Long(ruleId.longValue()), 0);
            DataObject ruleDataDO = DBUtilities.getInstance().getRows("RuleData", findRuleCrit);
            Row ruleRow = ruleDataDO.getRow("RuleData");
            String ruleName = (String)ruleRow.get("RULENAME");
            String module = (String)ruleRow.get("MODULE");
            Integer ruleType = (Integer)ruleRow.get("RULETYPE");
            ruleRow.set("JSCODE", jsCode);
            ruleDataDO.updateRow(ruleRow);
            Long templateId = -1L;
            // Only rules whose RULETYPE is 1 have their template read from RuleTemplatesMap;
            // others are logged with templateId -1.
            if (ruleType.equals(1)) {
                Criteria ruleTemplateCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), ruleId, 0);
                templateId = (Long)DBUtilities.getInstance().getResultObject("RuleTemplatesMap", ruleTemplateCrit, "TEMPLATEID");
            }
            try {
                ResourcesUtil.getInstance().getUserTransaction().begin();
                ResourcesUtil.getInstance().update(ruleDataDO);
                ResourcesUtil.getInstance().getUserTransaction().commit();
            }
            catch (Exception e) {
                ResourcesUtil.getInstance().getUserTransaction().rollback();
            }
            JSONObject ruleObject = new JSONObject();
            ruleObject.put("jsCode", jsCode);
            ruleObject.put("type", "SCRIPT_UPDATE");
            if (module.equals("PAGESCRIPT")) {
                this.constructPSJSfile();
            }
            this.populateFieldFormRuleSystemLog(module, templateId, "Rule script is updated", 2, 2, null, ruleName, ruleObject);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in updating script of rule Id ::{0}", ruleId);
            result = false;
        }
        return result;
    }

    public JSONObject getRuleDetailsJSON(String module, Long templateId) {
        JSONObject ruleDetailsJSON = new JSONObject();
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);
            // A request stored under "locale" in the thread local replaces the user-based bundle,
            // so labels follow the current request's locale.
            if (SDPThreadLocal.get() != null && SDPThreadLocal.get().containsKey("locale")) {
                bnd = new SDResourceBundle((HttpServletRequest)SDPThreadLocal.get().get("locale"));
            }
            JSONObject conditionOperatorObj = new JSONObject();
            conditionOperatorObj.put("isSelectable", true);
            JSONObject conditionCriteriaObj = new JSONObject();
            conditionCriteriaObj.put("isSelectable", true);
            JSONObject conditionData = new JSONObject();
            conditionData.put("operator", conditionOperatorObj);
            conditionData.put("criteria", conditionCriteriaObj);
            ruleDetailsJSON.put("conditionData", conditionData);
            JSONArray actionColumnData = new JSONArray();
            // Action types are read in ascending RULEACTIONTYPEID order, which fixes the order of
            // the action list.
            DataObject actionRowDO = DBUtilities.getInstance().getRows("RuleActionTypes", null, "RULEACTIONTYPEID", true, -1);
            Iterator actionTypesRow = actionRowDO.getRows("RuleActionTypes");
            HashMap<String, String> actionTypeMap = new HashMap<String, String>();
            actionTypeMap.put("enable_action", bnd.getString("sdp.requests.fieldFormRules.actions.enable_action"));
            actionTypeMap.put("disable_action", bnd.getString("sdp.requests.fieldFormRules.actions.disable_action"));
            actionTypeMap.put("show_action", bnd.getString("sdp.requests.fieldFormRules.actions.show_action"));
            actionTypeMap.put("hide_action", bnd.getString("sdp.requests.fieldFormRules.actions.hide_action"));
            actionTypeMap.put("mandate_action", bnd.getString("sdp.requests.fieldFormRules.actions.mandate_action"));
            actionTypeMap.put("non_mandate_action", bnd.getString("sdp.requests.fieldFormRules.actions.non_mandate_action"));
            actionTypeMap.put("execute_script_action", bnd.getString("sdp.requests.fieldFormRules.actions.execute_script_action"));
            actionTypeMap.put("add_options_action", bnd.getString("sdp.requests.fieldFormRules.actions.add_options"));
            actionTypeMap.put("remove_options_action", bnd.getString("sdp.requests.fieldFormRules.actions.remove_options"));
            actionTypeMap.put("set_field_action", bnd.getString("sdp.requests.fieldFormRules.actions.set_field"));
            actionTypeMap.put("clear_field_action", bnd.getString("sdp.requests.fieldFormRules.actions.clear_fields"));
            actionTypeMap.put("set_task_action", bnd.getString("sdp.requests.fieldFormRules.actions.set_task"));
            actionTypeMap.put("unset_task_action", bnd.getString("sdp.requests.fieldFormRules.actions.unset_task"));
            actionTypeMap.put("show_resource_action", bnd.getString("sdp.requests.fieldFormRules.actions.show_resource"));
            actionTypeMap.put("hide_resource_action", bnd.getString("sdp.requests.fieldFormRules.actions.hide_resource"));
            actionTypeMap.put("show_task_action", bnd.getString("sdp.requests.fieldFormRules.actions.show_task"));
            actionTypeMap.put("hide_task_action", bnd.getString("sdp.requests.fieldFormRules.actions.hide_task"));
            Boolean addScriptAction = false;
            JSONObject scriptActionObj = new JSONObject();
            ArrayList<String> changeModuleActions = new ArrayList<String>();
            changeModuleActions.add("enable_action");
            changeModuleActions.add("disable_action");
            changeModuleActions.add("show_action");
            changeModuleActions.add("hide_action");
            changeModuleActions.add("mandate_action");
            changeModuleActions.add("non_mandate_action");
            ArrayList<String> incidentModuleActions = new ArrayList<String>(changeModuleActions);
            incidentModuleActions.add("add_options_action");
            incidentModuleActions.add("remove_options_action");
            incidentModuleActions.add("set_field_action");
            incidentModuleActions.add("clear_field_action");
            // Task actions are offered only when a real template is given; -1 means no template. A
            // null templateId fails on unboxing and ends in the catch.
            if (templateId != -1L) {
                incidentModuleActions.add("set_task_action");
                incidentModuleActions.add("unset_task_action");
                incidentModuleActions.add("show_task_action");
                incidentModuleActions.add("hide_task_action");
            }
            // SERVICE gets every INCIDENT action plus, with a template, the resource actions;
            // INCIDENT gets every CHANGE action plus the option and field actions.
            ArrayList<String> serviceModuleActions = new ArrayList<String>(incidentModuleActions);
            if (templateId != -1L) {
                serviceModuleActions.add("show_resource_action");
                serviceModuleActions.add("hide_resource_action");
            }
            while (actionTypesRow.hasNext()) {
                Row actionTypeRow = (Row)actionTypesRow.next();
                Long actionId = (Long)actionTypeRow.get("RULEACTIONTYPEID");
                String actionType = (String)actionTypeRow.get("ACTIONNAME");
                JSONObject actionObj = new JSONObject();
                actionObj.put("VALUE", actionType);
                // Action names missing from actionTypeMap give a null title, and org.json drops a
                // key put with a null value, so such actions have no TITLE.
                actionObj.put("TITLE", actionTypeMap.get(actionType));
                // The script action is held back and appended after all other actions, for every
                // module including CHANGE, because it sits in none of the module lists below.
                if (actionType.equals("execute_script_action")) {
                    scriptActionObj.put("TYPE", "script");
                    scriptActionObj.put("VALUE", actionType);
                    scriptActionObj.put("TITLE", actionTypeMap.get(actionType));
                    addScriptAction = true;
                } else if (!actionType.equals("add_options_action") && !actionType.equals("remove_options_action") && !actionType.equals("set_field_action")) {
                    actionObj.put("TYPE", "multiselect");
                } else {
                    actionObj.put("TYPE", "custom_fafr_two_column");
                }
                if (changeModuleActions.contains(actionType) && module.equals("CHANGE")) {
                    actionColumnData.put(actionObj);
                    continue;
                }
                if (incidentModuleActions.contains(actionType) && module.equals("INCIDENT")) {
                    actionColumnData.put(actionObj);
                    continue;
                }
                if (!serviceModuleActions.contains(actionType) || !module.equals("SERVICE")) continue;
                actionColumnData.put(actionObj);
            }
            if (addScriptAction.booleanValue()) {
                actionColumnData.put(scriptActionObj);
            }
            JSONObject actionOperatorObj = new JSONObject();
            actionOperatorObj.put("isSelectable", false);
            JSONObject actionDataList = new JSONObject().put("dataList", actionColumnData);
            JSONObject actionCriteriaObj = new JSONObject();
            actionCriteriaObj.put("isSelectable", false);
            JSONObject actionData = new JSONObject();
            actionData.put("operator", actionOperatorObj);
            actionData.put("columnData", actionDataList);
            actionData.put("criteria", actionCriteriaObj);
            ruleDetailsJSON.put("actionData", actionData);
            Criteria templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0);
            // showToRequester is added only for INCIDENT and SERVICE; other modules never carry
            // the key.
            if (module.equals("INCIDENT") || module.equals("SERVICE")) {
                Boolean showToRequester = (Boolean)DBUtilities.getInstance().getResultObject("RequestTemplate_List", templateCrit, "SHOWTOREQUESTER");
                ruleDetailsJSON.put("showToRequester", showToRequester);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting rules creation details  for template Id ::{0} of module :: {1}", new Object[]{templateId, module});
            e.printStackTrace();
        }
        return ruleDetailsJSON;
    }

    /**
     * Modules other than INCIDENT, SERVICE, PAGESCRIPT and CHANGE get an empty map; a null module
     * throws. The same key can map differently per module, for example TITLE maps to SUBJECT for
     * requests and to TITLE for CHANGE.
     */
    public Map<String, String> getFieldMapForModule(String module) {
        HashMap<String, String> fieldMap = new HashMap<String, String>();
        if (module.equals("INCIDENT") || module.equals("SERVICE") || module.equals("PAGESCRIPT")) {
            fieldMap.put("impactDetails", "IMPACTDETAILS");
            fieldMap.put("SUBCATEGORYID", "SUBCATEGORY");
            fieldMap.put("REQUESTTYPEID", "REQUESTTYPE");
            fieldMap.put("SERVICE", "SERVICECATEGORY");
            fieldMap.put("TECHNICIANID", "TECHNICIAN");
            fieldMap.put("PRIORITYID", "PRIORITY");
            fieldMap.put("CATEGORYID", "CATEGORY");
            fieldMap.put("URGENCYID", "URGENCY");
            fieldMap.put("IMPACTID", "IMPACT");
            fieldMap.put("STATUSID", "STATUS");
            fieldMap.put("EMAILCC", "EMAILCC");
            fieldMap.put("TITLE", "SUBJECT");
            fieldMap.put("LEVELID", "LEVEL");
            fieldMap.put("GROUPID", "GROUP");
            fieldMap.put("MODEID", "MODE");
            fieldMap.put("SITEID", "SITE");
            fieldMap.put("ITEMID", "ITEM");
            fieldMap.put("SPACEID", "SPACE");
        } else if (module.equals("CHANGE")) {
            fieldMap.put("INITIATORID", "INITIATOR");
            fieldMap.put("TECHNICIANID", "TECHNICIAN");
            fieldMap.put("CHANGEMANAGERID", "CHANGEMANAGER");
            fieldMap.put("SITEID", "SITE");
            fieldMap.put("GROUPID", "GROUP");
            fieldMap.put("CHANGETYPEID", "CHANGETYPE");
            fieldMap.put("CATEGORYID", "CATEGORY");
            fieldMap.put("SUBCATEGORYID", "SUBCATEGORY");
            fieldMap.put("ITEMID", "ITEM");
            fieldMap.put("IMPACTID", "IMPACT");
            fieldMap.put("URGENCYID", "URGENCY");
            fieldMap.put("PRIORITYID", "PRIORITY");
            fieldMap.put("RISKID", "RISK");
            fieldMap.put("WFSTAGEID", "STAGE");
            fieldMap.put("WFSTATUSID", "STATUS");
            fieldMap.put("SERVICEID", "SERVICE");
            fieldMap.put("ASSETID", "ASSET");
            fieldMap.put("TITLE", "TITLE");
            fieldMap.put("REASONFORCHANGEID", "REASONFORCHANGE");
            fieldMap.put("SCHEDULEDSTARTTIME", "SCHEDULEDSTARTTIME");
            fieldMap.put("SCHEDULEDENDTIME", "SCHEDULEDENDTIME");
            fieldMap.put("CREATEDTIME", "CREATEDTIME");
            fieldMap.put("COMPLETEDTIME", "COMPLETEDTIME");
            fieldMap.put("WORKFLOW", "WORKFLOW");
            fieldMap.put("TEMPLATE", "TEMPLATE");
            fieldMap.put("ISRETROSPECTIVE", "ISRETROSPECTIVE");
        }
        return fieldMap;
    }

    /**
     * Maps a field type or system field name to a UI control type. A new map is built per call, so
     * callers may change it. "MultiSelect" maps to "multipleselect", a different value from
     * "multiselect".
     */
    public Map<String, String> getFieldTypeMap() {
        Map<String, String> fieldType = new HashMap<String, String>();
        fieldType.put("Pick List", "multiselect");
        fieldType.put("Multiple", "multiselect");
        fieldType.put("Chooser", "multiselect");
        fieldType.put("status", "multiselect");
        fieldType.put("mode", "multiselect");
        fieldType.put("level", "multiselect");
        fieldType.put("priority", "multiselect");
        fieldType.put("technician", "multiselect");
        fieldType.put("group", "multiselect");
        fieldType.put("category", "multiselect");
        fieldType.put("subCategory", "multiselect");
        fieldType.put("item", "multiselect");
        fieldType.put("site", "multiselect");
        fieldType.put("emailcc", "multiselect");
        fieldType.put("Boolean", "multiselect");
        fieldType.put("Single Line", "text");
        fieldType.put("Multi Line", "textarea");
        fieldType.put("Description", "textarea");
        fieldType.put("Subject", "text");
        fieldType.put("reason", "textarea");
        fieldType.put("Text", "text");
        fieldType.put("Numeric Field", "number");
        fieldType.put("Numeric", "number");
        fieldType.put("Decimal", "number");
        fieldType.put("Decimal Field", "number");
        fieldType.put("Date/Time Field", "date");
        fieldType.put("Date/Time", "date");
        fieldType.put("createddate", "date");
        fieldType.put("respondeddate", "date");
        fieldType.put("duebydate", "date");
        fieldType.put("completeddate", "date");
        fieldType.put("resolveddate", "date");
        fieldType.put("frduebydate", "date");
        fieldType.put("Not Editable", "text");
        fieldType.put("MultiSelect", "multipleselect");
        fieldType.put("CheckBox", "checkbox");
        fieldType.put("RichText", "textarea"); 
        fieldType.put("Radio","radio"); 
        fieldType.put("Rich Text Area", "textarea");
        return fieldType;
    }
    
    /**
     * Maps each task template id, as a string, to its title. A null id or a failure returns what
     * was gathered so far, possibly nothing.
     */
    public JSONObject getTemplateTaskJSON(Long templateId){
        JSONObject tasksJson = new JSONObject();
        try{
            DataObject templateTaskDO = TemplateTaskReqUtils.getInstance().getTemplateTasks(templateId.toString());
            if (templateTaskDO.containsTable("TaskTemplateDetails")) {
                Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
                while (iter.hasNext()) {
                    Row taskRow = (Row) iter.next();
                    Long taskId = (Long) taskRow.get("TEMPLATEID");
                    String taskTitle = (String) taskRow.get("TITLE");
                    tasksJson.put(taskId.toString(), taskTitle);
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        
        return tasksJson;
    }
    
    /**
     * Keys by option name when the options are manual and by id otherwise. A later option with the
     * same key replaces an earlier one. sort_index is the 1-based input position. Any failure
     * stops the loop and returns the options gathered so far.
     */
    public JSONObject getResourceAllowedValues(JSONArray options,boolean isManualOptions){	
				JSONObject allowedOptions = new JSONObject();
        try {
           int len = options.length();
				for(int i = 0; i < len; i++){
					JSONObject option = options.getJSONObject(i);
					String key;
                    if(isManualOptions){
                       key =  option.get("name").toString();
                   }else{
                       key = option.get("id").toString();
                   }
					JSONObject newOption = new JSONObject();
					newOption.put("value", option.get("name"));
					if(option.has("cost")){
					 newOption.put("cost", option.get("cost"));
					}
                    if(option.has("images")){
					 newOption.put("images", option.getJSONArray("images"));
					}
                    // Even for manual options, an option without "id" makes getString throw and
                    // ends the loop in the catch below.
                    if (option.getString("id") != null){
                        newOption.put("id", option.getString("id"));
                    }
					newOption.put("sort_index", i+1);
					allowedOptions.put(key, newOption);
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		return allowedOptions;
    }

    /**
     * Appends to the array passed in and returns that same array, so entries already in it stay
     * ahead of the options. sort_index still counts from 1 over the options alone. Unlike the
     * object form, exceptions are not caught here and reach the caller.
     */
    public JSONArray getResourceAllowedValuesAsArray(JSONArray options, boolean isManualOptions, JSONArray allowedOptions) {

        int len = options.length();
        for (int i = 0; i < len; i++) {
            JSONObject option = options.getJSONObject(i);
            // The key is not used here, but reading it fails on options that lack it
            String key;
            if (isManualOptions) {
                key = option.get("name").toString();
            } else {
                key = option.get("id").toString();
            }
            JSONObject newOption = new JSONObject();
            newOption.put("value", option.get("name"));
            if (option.has("cost")) {
                newOption.put("cost", option.get("cost"));
            }
            if (option.has("images")) {
                newOption.put("images", option.getJSONArray("images"));
            }
            if (option.getString("id") != null) {
                newOption.put("id", option.getString("id"));
            }
            newOption.put("sort_index", i + 1);
            allowedOptions.put(newOption);
        }

        return allowedOptions;
    }
    
    public JSONObject getResourcesJsonAction(HttpServletRequest request){
        JSONObject resourceJson = new JSONObject();
        try{
            String woIDstr = request.getParameter("woID");
            String requiredFormat = request.getParameter("requiredFormat");
            // Any case of "array" selects the array form; any other value, or none, gives the
            // object form.
            boolean isArrayFormat = (requiredFormat != null && "array".equalsIgnoreCase(requiredFormat));
            // woID wins over templateId when both are sent, and only the work order path checks
            // the user's access. A malformed number is caught below and yields an empty object
            // without a status.
            if(woIDstr != null){
                Long woID = Long.parseLong(woIDstr);
                Boolean isUserAllowedForAccess = WorkOrderUtil.getInstance().checkUserAccessPersmission(woID);
                if(!isUserAllowedForAccess){
                    resourceJson.put("status", "failure");
                    SDResourceBundle bnd = new SDResourceBundle(request);
                    resourceJson.put("message", bnd.getString("sdp.common.noprivilege"));          
                }else{
                    Long templateID = getInstance().getTemplateForWorkOrder(woID.toString());
                    resourceJson = getTemplateResourcesJSON(templateID , isArrayFormat );
                    }
            }else if(request.getParameter("templateId")!=null){
                    Long templateID = Long.parseLong(request.getParameter("templateId"));
                    resourceJson = getTemplateResourcesJSON(templateID, isArrayFormat );
            }else{
                    resourceJson.put("status", "failure");
                    resourceJson.put("message", "woID is missing");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return resourceJson;
    }
    
    /**
     * Defaults to allowed values as an object.
     */
    public JSONObject getTemplateResourcesJSON(Long templateId){
        return getTemplateResourcesJSON(templateId, false);
    }
    
    /**
     * Returns question entries of the template's resources, keyed by resource-question id.
     * optionsAsArray picks an ordered array of allowed values instead of an object keyed by
     * option. On failure, the entries built so far are returned.
     */
    public JSONObject getTemplateResourcesJSON(Long templateId , boolean optionsAsArray){
        JSONObject resourceJson = new JSONObject();
        try{
            ServiceCatalogUtil sCatalogUtil = ServiceCatalogUtil.getInstance();
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);
            // A "locale" entry in the thread-local, when present, replaces the user-based bundle.
            // It is cast to a request, so it must hold one.
            if (SDPThreadLocal.get() != null && SDPThreadLocal.get().containsKey("locale")) {
                bnd = new SDResourceBundle((HttpServletRequest) SDPThreadLocal.get().get("locale"));
            }
            SelectQuery sql = new SelectQueryImpl(Table.getTable("CatalogResource"));
            Join resTemplate = new Join("CatalogResource", "ResourceTemplateMapping", new String[]{"UID"},new String[]{"RESOURCEID"},1);
			sql.addJoin(resTemplate);
            // Restricts to mappings for this template where neither the mapping nor the resource
            // is flagged deleted.
            Criteria crit = new Criteria(Column.getColumn("ResourceTemplateMapping","TEMPLATEID"),templateId,0);
            Criteria inactiveAsscnCrit = new Criteria(Column.getColumn("ResourceTemplateMapping","ISDELETED"),false,0);
            Criteria inactiveResCrit = new Criteria(Column.getColumn("CatalogResource","ISDELETED"),false,0);
            sql.setCriteria(crit.and(inactiveAsscnCrit).and(inactiveResCrit));
            sql.addSelectColumn(Column.getColumn("CatalogResource","UID"));
            sql.addSelectColumn(Column.getColumn("CatalogResource","TITLE"));
            sql.addSelectColumn(Column.getColumn("CatalogResource","FIXED"));
            DataObject crDO =DataAccessUtil.getInstance().get(sql);               
            if (crDO.containsTable("CatalogResource")) {
                 Iterator iter = crDO.getRows("CatalogResource");
                 while (iter.hasNext()) {
                     Row resRow = (Row) iter.next();
                     Long resourceId = (Long) resRow.get("UID");
                     String resourceTitle = (String) resRow.get("TITLE");
                     Boolean fixed = (Boolean) resRow.get("FIXED");
                     // Only resources that are not fixed contribute questions; a fixed resource
                     // adds no entry.
                     if (!fixed) {
                         SelectQuery sql2 = new SelectQueryImpl(Table.getTable("Resource_Question"));                         
                         sql2.addSelectColumn(Column.getColumn("Resource_Question", "UID"));
                         sql2.addSelectColumn(Column.getColumn("Resource_Question", "CatResID"));
                         sql2.addSelectColumn(Column.getColumn("Resource_Question", "QUESTIONID"));
                         Join questionjoin = new Join("Resource_Question", "Questions", new String[]{"QUESTIONID"}, new String[]{"QUESTIONID"}, 1);   
                         sql2.addJoin(questionjoin);
                         Criteria cri = new Criteria(Column.getColumn("Resource_Question", "CatResID"), resourceId, 0);
                         cri = cri.and(new Criteria(Column.getColumn("Resource_Question", "IS_DELETED"), false, 0));
                         // Questions flagged deleted, and deleted links to them, are left out.
                         cri = cri.and(new Criteria(Column.getColumn("Questions", "ISDELETED"), false, 0));
                         sql2.setCriteria(cri);
                         DataObject qDO = DataAccessUtil.getInstance().get(sql2);
                         Iterator qiter = qDO.getRows("Resource_Question");
                         while (qiter.hasNext()) {
                         Row qR = (Row) qiter.next();
                         Long qid = (Long) qR.get("QUESTIONID");
                         JSONObject question  = sCatalogUtil.getQuestionDetails(qid);                         
                             String questionId = question.get("qid").toString();
                             String questionTitle = question.get("question").toString();
                             String answerType = question.get("answerType").toString();
                             String questionType = "multiselect";
                             // matches() tests the whole string, so only exactly "text" or "radio"
                             // keep their type. "textarea", or any other answer type except
                             // "checkbox", falls through to multiselect.
                             if(answerType.matches("text|radio")){
                                 questionType = answerType;
                             }else if(answerType.equals("checkbox")){
                                 questionType = "multicheckbox";
                             }
                             JSONArray options = question.getJSONArray("options");
                             JSONObject allowedValues = null;
                             JSONArray allowedValuesArray = null;
                             if(optionsAsArray){
                                 allowedValuesArray = new JSONArray();
                                 // In array form the "not specified" entry is placed first, before
                                 // the options are appended. It carries id/name instead of the
                                 // value/sort_index shape of the other entries.
                                 if(options.length() != 0){
                                     allowedValuesArray.put(new JSONObject().put("id", "0").put("name", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified")));
                                 }
                                 allowedValuesArray = getResourceAllowedValuesAsArray(options, "0".equals(question.get("referenceBy").toString()), allowedValuesArray);
                             } else {
                                 allowedValues = getResourceAllowedValues(options,"0".equals(question.get("referenceBy").toString()));
                                 // The "not specified" entry goes in after the options under key
                                 // "0", so it replaces any option keyed "0". It is added only when
                                 // the question has options.
                                 if(options.length() != 0){
                                     allowedValues.put("0",bnd.getString("sdp.requests.fieldFormRules.rules.notspecified"));
                                 }
                             }
                             
                             // The key joins the resource and question ids. For example, resource
                             // 12 with question 5 gives "RES_12_QUS_5", so the same question under
                             // two resources stays distinct.
                             String resourceQuestionId = "RES_"+resourceId+"_QUS_"+questionId;
                             JSONObject updatedResource = new JSONObject();
                             updatedResource.put("VALUE", resourceQuestionId);
                             updatedResource.put("TITLE", questionTitle);
                             updatedResource.put("TYPE", questionType);
                             updatedResource.put("CATEGORY", resourceTitle);
                             updatedResource.put("ResourceID","RES_"+resourceId);
                             updatedResource.put("AllowedValues", (optionsAsArray ? allowedValuesArray : allowedValues));
                             resourceJson.put(resourceQuestionId,updatedResource);
                            
             }
         }
       }
      }
    }catch(Exception e){
        e.printStackTrace();
    }
    return resourceJson;
    }

    public JSONObject getApproverAllowedValues() {

        JSONObject allowedValues = new JSONObject();
        JSONObject rallowedValues = new JSONObject();
        JSONObject allowedValuesObject = new JSONObject();
        try {
            // The forward map goes from approver id to its name and, as "info", its email.
            Map serviceApproverList = ServiceTemplateUtil.getInstance().getServiceApproverDetails();
            Set<Map.Entry<String, HashMap>> entrySet = serviceApproverList.entrySet();
            for (Map.Entry<String, HashMap> entry : entrySet) {
                JSONObject approverDetails = new JSONObject();
                String apprverId = entry.getKey();
                HashMap apprverDetails = entry.getValue();
                String apprverName = (String) apprverDetails.get("NAME");
                approverDetails.put("name", apprverName);
                String details = (String) apprverDetails.get("EMAIL");
                approverDetails.put("info", details);
                allowedValues.put(apprverId, approverDetails);
                // The reverse map is keyed by name, so approvers sharing a name leave only the
                // last id. An approver without a name throws here. Because the maps are attached
                // only after the loop, the result is then empty.
                rallowedValues.put(entry.getValue().get("NAME").toString(), apprverId);
            }
            allowedValuesObject.put("allowedValues", allowedValues);
            allowedValuesObject.put("rallowedValues", rallowedValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allowedValuesObject;
    }

    /**
     * Adds the approval status field to both objects passed in and returns nothing. On failure,
     * they may be left without it.
     */
    public void getApprovalDetails(JSONObject fieldObject, JSONObject reversefieldObject) {
        JSONObject allowedValuesAppr = new JSONObject();
        try {
            ApprovalUtil.getInstance();
            HashMap statusMap = ApprovalUtil.getApprStatusMap();
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);
            if (SDPThreadLocal.get() != null && SDPThreadLocal.get().containsKey("locale")) {
                bnd = new SDResourceBundle((HttpServletRequest) SDPThreadLocal.get().get("locale"));
            }
            Set<Map.Entry<Long, String>> entrySet = statusMap.entrySet();
            // Status keys become strings so they can serve as JSON keys.
            for (Map.Entry<Long, String> entry : entrySet) {
                allowedValuesAppr.put(entry.getKey().toString(), entry.getValue());
            }
            ArrayList<String> title = new ArrayList<String>();
            title.add(bnd.getString("sdp.requests.fieldFormRules.actions.approval.ApprovalStatus"));
            ArrayList<String> approval = new ArrayList<String>();
            approval.add("APPROVALSTATUS");
            // The approval and title lists are walked in step. They must keep the same length and
            // order, or titles shift or next() throws.
            Iterator itrApproval = approval.iterator();
            Iterator itrTitle = title.iterator();
            String category = bnd.getString("sdp.requests.fieldFormRules.scriptpopup.systemFields");
            while (itrApproval.hasNext()) {
                JSONObject obj = new JSONObject();
                String value = (String) itrApproval.next();
                String tit = (String) itrTitle.next();
                if (value == "APPROVALSTATUS") {
                    obj.put("AllowedValues", allowedValuesAppr);
                    obj.put("TYPE", "multiselect");
                }

                obj.put("VALUE", value);
                obj.put("TITLE", tit);
                obj.put("CATEGORY", category);
                // The same object goes into both maps, so a change through one shows in the other.
                fieldObject.put(value, obj);
                reversefieldObject.put(value, obj);

            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> Approval Details");
            e.printStackTrace();
        }
    }

    /**
     * Builds requester fields keyed by value and also adds each to reversefieldObject, so the same
     * instances land in both.
     */
    public JSONObject getRequesterDetails(JSONObject reversefieldObject, String module) {
        JSONObject allowedValues = new JSONObject();
        JSONObject requesterDetails = new JSONObject();
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);
            if (SDPThreadLocal.get() != null && SDPThreadLocal.get().containsKey("locale")) {
                bnd = new SDResourceBundle((HttpServletRequest) SDPThreadLocal.get().get("locale"));
            }
            ArrayList<String> requester = new ArrayList<String>();
            requester.add("REQUESTER");
            requester.add("REQUESTER.JOBTITLE");
            if(!ServiceDeskUtil.isSCPLicense()){
                requester.add("REQUESTER.DEPARTMENT");
            }
            requester.add("REQUESTER.EMAILID");
            if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                requester.add("REQUESTER.ASSETS");
            }
            ArrayList<String> title = new ArrayList<String>();
            title.add(bnd.getString("sdp.requests.fieldFormRules.actions.requester.name"));
            title.add(bnd.getString("sdp.requests.fieldFormRules.actions.requester.jobtitle"));
            if(!ServiceDeskUtil.isSCPLicense()){
                title.add(bnd.getString("sdp.requests.fieldFormRules.actions.requester.department"));
            }
            title.add(bnd.getString("sdp.requests.fieldFormRules.actions.requester.emailid"));
            if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                title.add(bnd.getString("sdp.helpdesk.common.cis"));
            }
            String category = bnd.getString("sdp.requests.fieldFormRules.actions.requester_details");
            
            // Stays false if the config value is missing, is not "true" in any case, or cannot be
            // read.
            Boolean showOBOUserField = false;
            try{
                String showOBO = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures");
                showOBOUserField = Boolean.valueOf(showOBO);
            } catch(Exception e){
                logger.log(Level.INFO, "Exception in getting showOBO inside Field Form Rules Action -->> Requester Details");
                e.printStackTrace();
            }
            // On-behalf-of is listed only when both the config value and the flag are true.
            if(showOBOUserField){
                if(FeatureConfigurator.IS_HIDE_OBO_IN_FAFR){
                    requester.add("REQUESTER.OBO");
                    title.add(bnd.getString("sdp.request.view.details.onbehalfof"));
                }
            }
            
            // Each optional field is added to requester and title under the same condition and at
            // the same place. If the lists drift apart, titles go to the wrong field or next()
            // throws.
            Iterator itrValue = requester.iterator();
            Iterator itrTitle = title.iterator();
            while (itrValue.hasNext()) {
                JSONObject obj = new JSONObject();
                String value = (String) itrValue.next();
                String tit = (String) itrTitle.next();
                obj.put("VALUE", value);
                obj.put("TITLE", tit);
                obj.put("TYPE", "text");
                // All entries share one empty allowedValues object.
                obj.put("AllowedValues", allowedValues);
                obj.put("CATEGORY",category);
                // The requester name and on-behalf-of fields are typed text_notEmpty; the rest
                // stay plain text.
                if (value.equals("REQUESTER") || value.equals("REQUESTER.OBO") ) {
                    obj.put("TYPE", "text_notEmpty");
                }
                requesterDetails.put(value, obj);
                reversefieldObject.put(value, obj);

            }

        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> Requester Details");
            e.printStackTrace();
        }
        return requesterDetails;
    }

	public JSONObject getLoginDetails(JSONObject reversefieldObject){
			JSONObject allowedValues = new JSONObject();
			JSONObject loginDetails = new JSONObject();
		  try{
			    JSONObject rolesList = getRoleList();
				Long userId=ServiceDeskUtil.getInstance().getUserId();

			
				SDResourceBundle bnd = new SDResourceBundle(userId);
	
				//Read the Locale and get the resource path for the same
				if(SDPThreadLocal.get()!=null && SDPThreadLocal.get().containsKey("locale")){
					// A locale request in the thread-local overrides the bundle built from the
					// user id.
					bnd = new SDResourceBundle((HttpServletRequest)SDPThreadLocal.get().get("locale"));
				}
				
				ArrayList<String> loginValue = new ArrayList<String>();
				loginValue.add("LOGGEDIN_USERID");
				loginValue.add("USERNAME");
				loginValue.add("LOGINNAME");
			    loginValue.add("ROLES");
				
				ArrayList<String> title = new ArrayList<String>();
				title.add(bnd.getString("sdp.requests.fieldFormRules.actions.userId"));
				title.add(bnd.getString("sdp.requests.fieldFormRules.actions.userName")); 
				title.add(bnd.getString("sdp.requests.fieldFormRules.actions.loginname"));
				title.add(bnd.getString("common.roles"));
				
				String category = bnd.getString("sdp.requests.fieldFormRules.actions.login_details");
				
				
				// Both lists are walked in step, so each title must sit at the same index as its
				// value. A shorter title list makes next() throw.
				Iterator itrVal = loginValue.iterator();
				Iterator itrTit = title.iterator();
				
				 while(itrVal.hasNext()) {
	                 String value = (String) itrVal.next();
	                 String tit = (String) itrTit.next();
	               
		                   JSONObject obj = new JSONObject();
						   obj.put("VALUE",value);
						   obj.put("TITLE",tit);
						   if(value.equals("ROLES")){
							   obj.put("TYPE","multiselect_notEmpty");
                               obj.put("AllowedValues",rolesList);
						   }else if(value.equals("LOGGEDIN_USERID")){
                            obj.put("TYPE","number_notEmpty");
                            obj.put("AllowedValues",allowedValues);
                           }else{
						   obj.put("TYPE","text_notEmpty");
						   obj.put("AllowedValues",allowedValues);}
						   obj.put("CATEGORY",category);
						   loginDetails.put(value,obj);
						   // The same entry object is stored in both maps, and all non-ROLES
						   // entries share one empty allowedValues object.
						   reversefieldObject.put(value,obj);
		
	                 
				  }
			 }
			 catch(Exception e){
				 logger.log(Level.INFO,"Exception Inside Field Form Rules Action -->> login Details");
				 e.printStackTrace();
			 }
			 return loginDetails;
		} 
    
    
   public JSONObject getFieldJsonAction (HttpServletRequest request){
		        JSONObject fieldJson = new JSONObject();
                   // Parsed outside the try block, so a missing or non-numeric templateId throws
                   // to the caller.
                   Long templateId = Long.parseLong(request.getParameter("templateId"));
                   String module = request.getParameter("module");
                  try{
           						// A null request means object format, the user id from
           						// ServiceDeskUtil, and no life-cycle status trimming.
           						fieldJson = getFieldJSON(module,templateId,null).getJSONObject("REVFIELDOBJECT");
          						}
            						catch(Exception e){
            							e.printStackTrace();
            						}
                    
                   return fieldJson; 
       
   	}
	
	
	public JSONObject getFieldJSON(String module, Long templateId, HttpServletRequest request){
			
		JSONObject resultFieldObject=new JSONObject();
		JSONObject fieldObject = new JSONObject();
		JSONObject reversefieldObject = new JSONObject();
    	ArrayList fieldDetails= null;
		
		Map<String,String> fieldType = getFieldTypeMap();
		Map<String, String> fieldMap  = getFieldMapForModule(module);
		List<String> unwantedChangeFields = ChangeManagementUtil.getInstance().getUnwantedFieldsForChangeFAFR();
		boolean isArrayFormat = false;
		try{
				// These helpers write into reversefieldObject first. A template field with the
				// same key, written later, replaces them.
				JSONObject loginJson  = getLoginDetails(reversefieldObject);
				
				JSONObject requesterJson  = getRequesterDetails(reversefieldObject,module);
				
				getApprovalDetails(fieldObject,reversefieldObject);
				
												
				resultFieldObject.put("LOGINDETAILS", loginJson);
				resultFieldObject.put("REQUESTERDETAILS", requesterJson);
				
				
				Long userId = null;
                // With a request, the user id comes from the session; without one, from
                // ServiceDeskUtil.
                if(request != null){
                       userId = (Long)request.getSession().getAttribute("userID");
                }else{
                	userId=ServiceDeskUtil.getInstance().getUserId();
                }
                
				if(request != null){
           	        String requiredFormat = request.getParameter("requiredFormat");
            	    if(requiredFormat != null && "array".equalsIgnoreCase(requiredFormat)){
            	    	isArrayFormat = true;
            	    }
                }
				
				
				SDResourceBundle bnd = new SDResourceBundle(request);
	
				//Read the Locale and get the resource path for the same
				if(SDPThreadLocal.get()!=null && SDPThreadLocal.get().containsKey("locale")){
					bnd = new SDResourceBundle((HttpServletRequest)SDPThreadLocal.get().get("locale"));
				}
				
				Boolean revertRLCStatusCutDown= false;
				// fieldDetails stays null for any module other than INCIDENT, PAGESCRIPT, SERVICE
				// or CHANGE. The loop below then throws, and the result holds only login and
				// requester details.
				if(module.equals("INCIDENT") || module.equals("PAGESCRIPT")){
					 fieldDetails = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(request,templateId,"Technician",null,"edit",null,false);
					 revertRLCStatusCutDown = true;
				}
				else if(module.equals("SERVICE")){
					 fieldDetails = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(null,templateId,"Technician",null,"edit",null,false);
					 revertRLCStatusCutDown = true;
				}
               else if(module.equals("CHANGE")){
                	fieldDetails = ChangeTemplateUtil.getInstance().getTemplateFieldsListForFAFR(templateId, userId);
                }
			    
				if(revertRLCStatusCutDown && fieldDetails !=null && request !=null) {
					// Narrows the status choices to statuses that are nodes of this template's
					// request life cycle. retainAll on keySet removes entries from the Hashtable
					// itself: allowed {1,2,3} with nodes [2,3] leaves {2,3}. Only the first
					// STATUSID field is changed, and only when a request is given.
					ArrayList<Long> rlcNodes = RequestLifeCycleUtil.getInstance().getAllNodeEntityIds(templateId);
					if(rlcNodes != null) {
						for (int i = 0; i < fieldDetails.size(); i++) {
							FieldDetail fieldDetail = (FieldDetail) fieldDetails.get(i);
							if (fieldDetail.getName().equals("STATUSID")) {
								Hashtable allowedValues= woUtil.statusDefinitionFGA(request, HdServiceDeskUtil.getInstance().getStatusID("Open"));
								allowedValues.keySet().retainAll(rlcNodes);
								fieldDetail.setAllowedValues(HdServiceDeskUtil.getAsArrayList(allowedValues));
								break;
							}
						}
					}
				}
				
				
				JSONObject CSI = WorkOrderUtil.getInstance().getCSIModel();
				JSONObject subCategoryJSON = new JSONObject();
				JSONObject itemAllowedValues = new JSONObject();
				JSONObject SubCategoryJSONOld = new JSONObject(); 
				JSONObject ItemAllowedValuesOld = new JSONObject(); 
				
				
					// Each CSI value is an array of [name, children object], nested three levels
					// deep: category, subcategory, item. The "Old" maps keep the plain names. A
					// key repeated under another parent overwrites the earlier one.
					Iterator<String> keys =CSI.keys();
					while(keys.hasNext()){
						String categorykey = keys.next();
						JSONArray category = CSI.getJSONArray(categorykey);
						JSONObject serviceObject = category.getJSONObject(1);
						String categoryVal = category.get(0).toString();
						Iterator<String> servicekeys = serviceObject.keys();
						while(servicekeys.hasNext()){
							String servicekey = servicekeys.next();
							JSONArray service = serviceObject.getJSONArray(servicekey);
							String serviceVal = service.get(0).toString();
							SubCategoryJSONOld.put(servicekey,serviceVal);
							serviceVal = serviceVal+ ">>" + categoryVal;
							subCategoryJSON.put(servicekey,serviceVal);
							
							JSONObject itemObject = service.getJSONObject(1);
							Iterator<String> itemkeys = itemObject.keys();
								while(itemkeys.hasNext()){
									String itemkey = itemkeys.next();
									JSONArray item = itemObject.getJSONArray(itemkey);
									String itemVal = item.get(0).toString();
									ItemAllowedValuesOld.put(itemkey, itemVal);
									// serviceVal already ends in ">>category", so item labels
									// chain all three levels: item "Toner" under "Printer" under
									// "Hardware" becomes "Toner>>Printer>>Hardware".
									itemVal = itemVal + ">>" +serviceVal;
									itemAllowedValues.put(itemkey, itemVal);
								}
						}
					}
				
				
				JSONObject changeStatusJSONComputed = new JSONObject();
				JSONObject changeStatusJSONOrig = new JSONObject();
				// changeStatusJSONOrig is never filled, so CHANGE status gets an empty
				// ALLOWEDVALUESOLD.
				if(module.equals("CHANGE")){
					changeStatusJSONComputed = new JSONObject(ChangeAdminUtil.getInstance().getAllChangeStatusListForTrigger());
				}	
				
				
				
				Iterator fdIter = fieldDetails.iterator();
				while(fdIter.hasNext()) {
					JSONObject fieldJSON = new JSONObject();
					JSONObject allowedValuesObj = new JSONObject();
					ArrayList<JSONObject> allowedValuesArray = new  ArrayList<JSONObject>();
					JSONArray sortedKeyArr = new JSONArray();
					JSONObject reversefieldJSON = new JSONObject();
					JSONObject reverseAllowedValues = new JSONObject();
					FieldDetail fd = (FieldDetail)fdIter.next();
					Boolean isUDF = fd.getIsUDF();
					String viewId = fd.getName();
					String title = fd.getDisplayName();
					
					if(module.equals("CHANGE")){
						// Checked before the fieldMap rename, so the unwanted list must use the
						// raw field names.
						if(unwantedChangeFields.contains(viewId)){
							continue;
						}
					}
					
					
					// Every later name check (STATUS, GROUP, SITE, APPROVERS and so on) sees the
					// mapped name.
					if(fieldMap.containsKey(viewId)){
						viewId = fieldMap.get(viewId);
					}
					String fieldtype;
					
					// UDFs always use getType. The overrides for ASSET, COMPLETEDTIME and SERVICE
					// apply only when a system field has a major type.
					if(isUDF){
						fieldtype = fd.getType();
					}else{
						fieldtype = fd.getMajorType();
						if(fieldtype == null){
							fieldtype = fd.getType();
						}else if(viewId.equals("ASSET") && module.equals("CHANGE")){
                                                       fieldtype="MultiSelect";
						}else if(viewId.equals("COMPLETEDTIME")){
					   		   fieldtype="date";
						}else if(viewId.equals("SERVICE") && module.equals("CHANGE")){
							fieldtype = "MultiSelect";
						}
					}
					
					if(fieldType.containsKey(fieldtype)){
						fieldtype = fieldType.get(fieldtype);
					}
					
				
					// Non-UDF titles are resource keys. A key missing from the bundle leaves the
					// raw title.
					if(!isUDF){
						try{
				               title= bnd.getString(title);					
						}catch(MissingResourceException ex){
							logger.log(Level.FINE, "field title not i18n-ed");
						}
					}
					
					if(fd.getAllowedValues() != null){
						if(fd.getAllowedValues().size()>0){
					Iterator iter = fd.getAllowedValues().iterator();	
					// For SITE in INCIDENT or SERVICE, the site list replaces the template's
					// choices, but only when the template has at least one.
					if("SITE".equals(viewId) && ("INCIDENT".equals(module) || "SERVICE".equals(module))) {
						Map sites = getSitesToLoadAllowedValues(request);	
						iter = HdServiceDeskUtil.getAsArrayList(sites).iterator();
					}
					  Integer keyCount =1;
					   while(iter.hasNext()){
						   String val;
						   String key;
						   // UDF choices are plain values, so key and value are the same. In array
						   // format the key becomes a 1-based counter: ["Low","High"] gets ids "1"
						   // and "2". sortedKeyArr keeps this order because JSONObject does not
						   // keep one.
						   if(isUDF){
							     key = val = iter.next().toString();
							    if(isArrayFormat){
							    	 key = keyCount.toString();
							    	 keyCount++;
							    	 JSONObject tempObj = new JSONObject();
							    	 tempObj.put("id", key);  	 
							    	 tempObj.put("name", val);  	 
							    	 allowedValuesArray.add(tempObj);
							    }
							    sortedKeyArr.put(key);
							   }else{
							       CommonListForm f = ((CommonListForm)iter.next());
							    	key = f.getId();
							        val = f.getName();
							   }
						   allowedValuesObj.put(key,val);
						   // The reverse map goes from name to id. If two choices share a name,
						   // the last id wins.
						   reverseAllowedValues.put(val,key);
					   }
					   if(viewId.equals("GROUP") || viewId.equals("SITE")){
						   allowedValuesObj = new JSONObject();
						   Iterator<String> allowedKeys = reverseAllowedValues.keys();
						   // GROUP and SITE keep at most 5 choices, rebuilt from the name-to-id
						   // map. Names that repeat collapse to one entry, and the order follows
						   // JSONObject key iteration, not the source list.
						   for(int i=0;allowedKeys.hasNext() && i < 5;i++){
							   String value = allowedKeys.next();
							   allowedValuesObj.put(reverseAllowedValues.get(value).toString() , value);
						   }
					   }
					}
				}
					if(viewId.equals("APPROVERS")){
						fieldtype = "multipleselect";
						JSONObject approversAllowedValues = new JSONObject();
                                           	approversAllowedValues = getApproverAllowedValues();
						allowedValuesObj = approversAllowedValues.getJSONObject("allowedValues");
						reverseAllowedValues = approversAllowedValues.getJSONObject("rallowedValues");
					}
					
					if(viewId.equals("SPACE")){
						fieldtype = "multipleselect";
						allowedValuesObj = SpaceUtil.getSpaceAllowedValuesForRequest();
					}
					
					
					if(viewId.equals("SUBCATEGORY")){
						allowedValuesObj = subCategoryJSON;
						fieldJSON.put("ALLOWEDVALUESOLD", SubCategoryJSONOld);
					}else if(viewId.equals("ITEM")){
						allowedValuesObj = itemAllowedValues;
						fieldJSON.put("ALLOWEDVALUESOLD", ItemAllowedValuesOld);
					}else if(!(viewId.equals("GROUP") || viewId.equals("TECHNICIAN"))){ 
					    reversefieldJSON.put("AllowedValues",reverseAllowedValues);
					}
				
					if(module.equals("CHANGE")){
						if(viewId.equals("STATUS")){
							allowedValuesObj  = changeStatusJSONComputed;
							fieldJSON.put("ALLOWEDVALUESOLD",changeStatusJSONOrig);
						}
					}
					
					reversefieldJSON.put("TITLE",title);
					reversefieldJSON.put("TYPE",fieldtype);
					if(isArrayFormat){
						if(!isUDF){    
						   allowedValuesArray = getArrayFromObject(allowedValuesObj);
						}
						fieldJSON.put("AllowedValues", allowedValuesArray);
					}else{
						fieldJSON.put("AllowedValues", allowedValuesObj);
					}
					
					fieldJSON.put("sorted_order",sortedKeyArr);
					
					
					ArrayList fieldsList = new ArrayList();
					fieldsList.add("REQUESTERDETAILS");
					fieldsList.add("REQUESTER_NAME");
					fieldsList.add("EDITORID");
					fieldsList.add("COMPLETEDDATE");
					fieldsList.add("RESOLVEDDATE");
					fieldsList.add("RESPONDEDDATE");
					fieldsList.add("FR_DUETIME");
					
					
					if(module.equals("PAGESCRIPT")){
						fieldsList.add("ATTACHMENT");
					}
					if(templateId == -1){
						fieldsList.add("RESOLUTION");
					}
					Collections.sort(fieldsList); 
					
					
					
					// A field is listed when the template is -1 or the field has a position, and
					// its name is not in fieldsList. Comparing the Long with -1 unboxes it.
					if ((templateId == -1 || fd.getPosition() != -1) && !fieldsList.contains(viewId)) {
							
							ArrayList systemFields = new ArrayList();
							systemFields.add("STATUS");
							systemFields.add("GROUP");
							systemFields.add("SITE");
							
			
							 if((fieldtype.equals("select") || fieldtype.equals("multiselect")) && !systemFields.contains(viewId)) {

								   allowedValuesObj.put("0",bnd.getString("sdp.requests.fieldFormRules.rules.notspecified"));
								   JSONObject notSepcifiedObject  = new JSONObject();
								   notSepcifiedObject.put("id", "0");
								   notSepcifiedObject.put("name", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified"));
								   // The array for non-UDF fields was rebuilt from
								   // allowedValuesObj before "0" was added to it, so the "Not
								   // specified" option must also be inserted here, at the front of
								   // the array.
								   allowedValuesArray.add(0, notSepcifiedObject);

								   if(isArrayFormat){
							    	   fieldJSON.put("AllowedValues", allowedValuesArray);
							       }
							 }
				
						
							fieldJSON.put("TITLE", title);
							fieldJSON.put("IsUDF", isUDF);
							fieldJSON.put("TYPE", fieldtype);
							fieldJSON.put("VALUE", viewId);
							if(isUDF){
								fieldJSON.put("CATEGORY", bnd.getString("sdp.requests.fieldFormRules.scriptpopup.additionalFields"));
							}else{
									 fieldJSON.put("CATEGORY", bnd.getString("sdp.requests.fieldFormRules.scriptpopup.systemFields"));
							}
					        fieldObject.put(viewId, fieldJSON);
					        reversefieldObject.put(viewId, reversefieldJSON);
					     }
					// Rewritten on every pass with the same objects. If fieldDetails is empty
					// these keys are never set, and getFieldJsonAction then falls back to an empty
					// object.
					resultFieldObject.put("FIELDOBJECT", fieldObject);
					resultFieldObject.put("REVFIELDOBJECT", reversefieldObject);
             	    }
					 
			         

}
		catch(Exception e){
			// Whatever was put into the result before the failure is still returned.
			logger.log(Level.INFO, "Exception in getting fields JSON  for template Id ::{0} of module :: {1}", new Object[]{templateId,module});
			e.printStackTrace();
		}
		return resultFieldObject;
	}

    /**
     * Returns a list of category objects, each holding TEMPLATES entries of VALUE (id) and TITLE
     * (name). An unknown module returns an empty list. Any exception, including a null module, is
     * logged and whatever was built so far is returned.
     */
    public JSONArray getAllTemplatesOfModule (String module, String templateid) {
        JSONArray templates = new JSONArray();
        try {
            if (module.equals("SERVICE") || module.equals("INCIDENT")) {
                boolean isCatalog = false;
                if (module.equals("SERVICE")) {
                     isCatalog = true;
                }
                ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
                Long userId = sdUtil.getUserId();
                Criteria templateCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), isCatalog, QueryConstants.EQUAL);

                DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
                // A non-numeric templateid throws here before anything is added, so the result is
                // an empty list.
                Long tempId = new Long(templateid);
                // Service templates are grouped under one category per active service. A service
                // with no live templates still gets a category with an empty TEMPLATES list.
                if(isCatalog) {
                    DataObject dob=ServiceCatalogUtil.getInstance().getActiveServicesDO();
                    Iterator rowIter = dob.getRows("ServiceDefinition");
                    while(rowIter.hasNext()){
                        Row serviceRow = (Row) rowIter.next();

                        Long serviceId = (Long) serviceRow.get("SERVICEID");
                        String serviceName = (String) serviceRow.get("NAME");
                        JSONArray serviceTemplates = new JSONArray();

                        Criteria serviceCategoryCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceId, QueryConstants.EQUAL);
                        Criteria getServiceTemplatesCrit = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), true, QueryConstants.EQUAL);
                        Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), false, QueryConstants.EQUAL);
                        serviceCategoryCrit = serviceCategoryCrit.and(getServiceTemplatesCrit).and(crit);
                        Iterator templateRowItr = allTemplDO.getRows("RequestTemplate_List", serviceCategoryCrit);
                        
                        while (templateRowItr.hasNext()) {
                            Row templateRow = (Row) templateRowItr.next();
                            Long templateId = (Long) templateRow.get("TEMPLATEID");
                            String templateName = (String) templateRow.get("TEMPLATENAME");
                            // Templates named "Default Service Item" are never listed.
                            if(!templateName.equals("Default Service Item")){
                                serviceTemplates.put(new JSONObject().put("VALUE", templateId).put("TITLE", templateName));
                            }
                        }
                        JSONObject serviceCategory = new JSONObject();
                        serviceCategory.put("CATEGORY",serviceName );
                        serviceCategory.put("TEMPLATES",serviceTemplates );
                        templates.put(serviceCategory);
                    }
                }
                else {
                    JSONArray incidentTemplates = new JSONArray();
                    Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), false, QueryConstants.EQUAL);
                    Criteria crt = crit.and(templateCriteria);
                    Iterator ruleFieldTemplates = allTemplDO.getRows("RequestTemplate_List", crt);
                    while (ruleFieldTemplates.hasNext()){
                        Row templateRow = (Row) ruleFieldTemplates.next();
                        Long templateId = (Long) templateRow.get("TEMPLATEID");
                        String templateName = (String) templateRow.get("TEMPLATENAME");
                        if(!templateName.equals("Default Service Item")){
                            incidentTemplates.put(new JSONObject().put("VALUE", templateId).put("TITLE", templateName));
                        }
                    }
                    JSONObject templatesCategory = new JSONObject();
                    // Incident templates all go under one fixed category.
                    templatesCategory.put("CATEGORY","Incident Templates" );
                    templatesCategory.put("TEMPLATES",incidentTemplates );
                    templates.put(templatesCategory);
                }
            }
            else if(module.equals("CHANGE")) {
                Long tempId = new Long(templateid);
                JSONArray changeTemplates = new JSONArray();
                ReadOnlyMap<Long, String> changeTemplatesMap = ChangeTemplateUtil.getInstance().getAllTemplates();
                for (Object templateId: changeTemplatesMap.keySet()) {
                    // The template given by templateid is left out of the list of change
                    // templates.
                    if (!templateId.equals(tempId)) {
                            String templateName = (String) ((ReadOnlyMap) changeTemplatesMap).get(templateId);
                            changeTemplates.put(new JSONObject().put("VALUE", templateId).put("TITLE", templateName));
                    }
                }
                // Change templates get no CATEGORY key, only TEMPLATES.
                JSONObject templatesCategory = new JSONObject();
                templatesCategory.put("TEMPLATES",changeTemplates );
                templates.put(templatesCategory);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting templates list  for  module :: {0}", module);
            e.printStackTrace();
        }
        return templates;
    }
    /**
     * Unlike getAllTemplatesOfModule, this returns one flat list of deleted templates with no
     * categories. CHANGE and unknown modules give an empty list.
     */
    public JSONArray getInactiveTemplatesOfModule (String module) {
        JSONArray inactiveTemplates = new JSONArray();
        try {
            if (module.equals("SERVICE") || module.equals("INCIDENT")) {
                boolean isCatalog = false;
                if (module.equals("SERVICE")) {
                     isCatalog = true;
                }
                ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
                Long userId = sdUtil.getUserId();
                Criteria templateCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), isCatalog, QueryConstants.EQUAL);

                DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();                
                if(isCatalog) {
                    DataObject dob=ServiceCatalogUtil.getInstance().getActiveServicesDO();
                    Iterator rowIter = dob.getRows("ServiceDefinition");
                    while(rowIter.hasNext()){
                        Row serviceRow = (Row) rowIter.next();

                        Long serviceId = (Long) serviceRow.get("SERVICEID");
                        String serviceName = (String) serviceRow.get("NAME");
                        JSONArray serviceTemplates = new JSONArray();

                        Criteria serviceCategoryCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceId, QueryConstants.EQUAL);
                        Criteria getServiceTemplatesCrit = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), true, QueryConstants.EQUAL);
                        // ISDELETED true selects the deleted templates, the reverse of the active
                        // listing.
                        Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), true, QueryConstants.EQUAL);
                        serviceCategoryCrit = serviceCategoryCrit.and(getServiceTemplatesCrit).and(crit);
                        Iterator templateRowItr = allTemplDO.getRows("RequestTemplate_List", serviceCategoryCrit);
                        
                        while (templateRowItr.hasNext()) {
                            Row templateRow = (Row) templateRowItr.next();
                            Long templateId = (Long) templateRow.get("TEMPLATEID");
                            String templateName = (String) templateRow.get("TEMPLATENAME");
                            if(!templateName.equals("Default Service Item")){
                                inactiveTemplates.put(new JSONObject().put("VALUE", templateId).put("TITLE", templateName));
                            }
                        }
                    }
                }
                else {
                    Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), true, QueryConstants.EQUAL);
                    Criteria crt = crit.and(templateCriteria);
                    Iterator ruleFieldTemplates = allTemplDO.getRows("RequestTemplate_List", crt);
                    while (ruleFieldTemplates.hasNext()){
                        Row templateRow = (Row) ruleFieldTemplates.next();
                        Long templateId = (Long) templateRow.get("TEMPLATEID");
                        String templateName = (String) templateRow.get("TEMPLATENAME");
                        if(!templateName.equals("Default Service Item")){
                            inactiveTemplates.put(new JSONObject().put("VALUE", templateId).put("TITLE", templateName));
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting inactive templates list  for  module :: {0}", module);
            e.printStackTrace();
        }
        return inactiveTemplates;
    }
    /**
     * Returns the display label of the module with the template name and comments. For an unknown
     * module, the name and comment stay empty and the module is returned unchanged.
     */
    public JSONObject getSubModuleDetails (String module, Long templateId) {
        JSONObject templateDetails = new JSONObject();
        
        try {
            String templateName = "";
            String templateComment = "";
            if (module.equals("INCIDENT")) {
                // The module string is replaced with its display label here, so the catch below
                // logs the label, not the value passed in.
                module = "Request Template";
                Criteria moduleCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), false, QueryConstants.EQUAL));
                Row templateRow = DBUtilities.getInstance().getTheFirstRow("RequestTemplate_List", moduleCriteria);
                templateName = (String) templateRow.get("TEMPLATENAME");
                templateComment = (String) templateRow.get("COMMENTS");
            }
            else if (module.equals("SERVICE")) {
                module = "Service Template";
                Criteria moduleCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), true, QueryConstants.EQUAL));
                Row templateRow = DBUtilities.getInstance().getTheFirstRow("RequestTemplate_List", moduleCriteria);
                templateName = (String) templateRow.get("TEMPLATENAME");
                templateComment = (String) templateRow.get("COMMENTS");
            }
            else if (module.equals("CHANGE")) {
                module = "Change Template";
                Criteria moduleCriteria = new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
                // Change templates are read from the cached template DataObject, not by a query.
                DataObject changeTpltDO = CMQueryUtil.getInstance().getChTpltDO();
                templateName = (String) changeTpltDO.getValue("ChangeTemplate", "NAME", moduleCriteria);
                templateComment = (String) changeTpltDO.getValue("ChangeTemplate", "COMMENTS", moduleCriteria);
            }
            templateDetails.put("module", module);
            templateDetails.put("templateName", templateName);
            templateDetails.put("templateComment", templateComment);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting sub module details  for template Id ::{0} of module :: {1}", new Object[]{templateId, module});
            e.printStackTrace();
        }
        return templateDetails;
    }
    
    /**
     * Lays fields out in two columns: even positions fill the first column with tab indices 1, 3,
     * 5… and odd positions the second with 2, 4, 6…, and the second column is appended after the
     * first. Example: positions 0, 1, 2, 3 come back ordered 0, 2, 1, 3 with tab indices 1, 3, 2,
     * 4.
     */
    public ArrayList<FieldDetail> transformFieldsArray(ArrayList<FieldDetail> fields){
        
        ArrayList<FieldDetail> newFdList = new ArrayList();
        ArrayList<FieldDetail> evenArray = new ArrayList();
        
        int fieldsCnt = fields.size();
        Integer oddIndex = 1;
        Integer evenIndex = 2;
        Integer currentPosition = 0;
        for(int cnt=0; cnt < fieldsCnt; cnt++){
            FieldDetail fd = fields.get(cnt);
            try{
                String name = fd.getName();
                // CIID is kept only while the Assets module is enabled; every other field passes
                // this check.
                if(!"CIID".equals(name) || ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
                    Integer pos = fd.getPosition();
                    // Fields at position -1 are dropped from the result entirely.
                    if(pos != -1){
                        if(pos%2 == 0){
                            newFdList.add(fd);
                            fd.setTabIndex(oddIndex);
                            oddIndex = oddIndex + 2;
                        } else{
                            evenArray.add(fd);
                            fd.setTabIndex(evenIndex);
                            evenIndex = evenIndex+2;
                        }
                        // The running position continues after the last positioned field, so
                        // fields handled in the catch below get numbered after it.
                        currentPosition = pos + 1;
                    }
                } 
            } catch(Exception e){
                fd.setPosition(currentPosition);
                if(cnt%2 == 0 ){
                    newFdList.add(fd);
                    fd.setTabIndex(oddIndex);
                    oddIndex = oddIndex + 2;
                } else{
                    evenArray.add(fd);
                    fd.setTabIndex(evenIndex);
                    evenIndex = evenIndex+2;
                }
                currentPosition = currentPosition + 1;
            }            
        }
        if(!evenArray.isEmpty()){
            Iterator<FieldDetail> evenItr = evenArray.iterator();
            while(evenItr.hasNext()){
                newFdList.add(evenItr.next());
            }
        }
        return newFdList;
    }
    
    /**
     * Returns false if the name is already used in either the single-value or the multi-value
     * field table. Common fields must also be free in the service catalog, whose answer is
     * returned as is.
     */
    public boolean checkIncidentUDFNameAvailability(String udfName, Boolean isCommon, Boolean isAdd) throws Exception {
        if(checkIncidentUDFNameMatches(udfName,MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), false, isAdd)){
            return false;
        }
        if(checkIncidentUDFNameMatches(udfName, MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"), false, isAdd)){
            return false;
        }
        
        if(isCommon){
           return ServiceCatalogUtil.getInstance().checkUDFNameAvalability(udfName, "0" , true);
        }
        
        return true;
    }
    
    public boolean checkIncidentUDFNameMatches(String udfName, String tableName, Boolean isCommon, Boolean isAdd) throws Exception {
        // The IS_COMMON filter below is applied only when isCommon is true. Callers in this class
        // pass false, so all aliases in the table are searched.
        Criteria namePresent = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"),udfName,QueryConstants.EQUAL, Boolean.FALSE.booleanValue());
        if (isCommon) {
            namePresent=namePresent.and(new Criteria(Column.getColumn("ColumnAliases", "IS_COMMON"),true,QueryConstants.EQUAL));
        }
        DataObject udfDO = HdServiceDeskUtil.getInstance().getUDFDO(tableName);
        Row udfRow = udfDO.getRow("ColumnAliases", namePresent);
        logger.log(Level.FINE, "ColumnAliases udfRow "+udfRow);
        // When adding, any existing alias that matches case-insensitively is a clash. When not
        // adding, a single match is allowed, and only a second row with the same alias counts as a
        // clash.
        if(isAdd){
            if(udfRow != null && udfRow.get("ALIASNAME").toString().equalsIgnoreCase(udfName)){
                return true;
            }
        } else{
            int size = 0;
            Iterator udfRowIterator = udfDO.getRows("ColumnAliases", namePresent);
            while(udfRowIterator.hasNext()){
                size ++;
                udfRowIterator.next();
            }
            if(size > 1){
                return true;
            }
        }
        return false;
    }
    
    public void deleteFromTemplateGroupMapping(String queueName){
        try {
            DataObject queuesDO = QueueUtil.getInstance().getAllQueuesDO(-1L);
            Criteria queueNameCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), queueName, QueryConstants.EQUAL);
            Iterator queuesIterator = queuesDO.getRows("QueueDefinition", queueNameCrit);

            // Mappings are removed only when no queue with this name exists any more.
            if (!queuesIterator.hasNext()) {
                Criteria tempGrpMappingCrit = new Criteria(Column.getColumn("TemplateToGroupMapping", "QUEUENAME"), queueName, QueryConstants.EQUAL);
                DataObject tempGrpMapDO = DataAccessUtil.getInstance().get("TemplateToGroupMapping",tempGrpMappingCrit);
                
                if ( tempGrpMapDO != null ) {
                    Iterator tempGrpMapRows = tempGrpMapDO.getRows("TemplateToGroupMapping");
                    // The template ids are collected before the delete, because
                    // updateHasGroupColumn afterwards checks which of them still have a mapping
                    // left.
                    ArrayList templateIds = new ArrayList();
                    while (tempGrpMapRows.hasNext()) {
                        Row tempGrpMapRow = (Row) tempGrpMapRows.next();
                        templateIds.add(tempGrpMapRow.get("TEMPLATEID")); 
                        }
                    Criteria deleteCriteria = new Criteria(Column.getColumn("TemplateToGroupMapping", "QUEUENAME"), queueName, QueryConstants.EQUAL);
                    ResourcesUtil.getInstance().delete(deleteCriteria);
                    updateHasGroupColumn(templateIds);
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public JSONObject getRoleList() {
        JSONObject rolesList = new JSONObject();
        try {
            SelectQuery sqImpl = AdminSelectQueryUtil.getInstance().getRoleSelectQuery();
            DataObject dObject = ResourcesUtil.getInstance().get(sqImpl);
            if(dObject.containsTable("AaaRole")) {
                Iterator it = dObject.getRows("AaaRole");
                while(it.hasNext()){
                    Row roleRow = (Row) it.next();
                    // The role name serves as both key and value, so roles with the same name
                    // collapse into one entry.
                    String role_name = (String)roleRow.get("NAME");                    
                    rolesList.put(role_name, role_name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rolesList;
    }
    
    /**
     * Clears HAS_GROUP for each given template that no longer appears in TemplateToGroupMapping. A
     * null list does nothing.
     */
    public void updateHasGroupColumn(List templateIds) {
        try {
            if (templateIds != null) {
                int i;
                ArrayList tempIds = new ArrayList();
                SelectQuery tempGrpMapSQL = new SelectQueryImpl(Table.getTable("TemplateToGroupMapping"));
                tempGrpMapSQL.addSelectColumn(Column.getColumn("TemplateToGroupMapping", "*"));
                // All mappings are read once, and each id is then checked against this in-memory
                // copy instead of being queried separately.
                DataObject tempGrpMapDO = DataAccessUtil.getInstance().get(tempGrpMapSQL);
                for (i=0 ; i<templateIds.size(); i++) {
                    Criteria tempCrit = new Criteria(Column.getColumn("TemplateToGroupMapping", "TEMPLATEID"), templateIds.get(i), QueryConstants.EQUAL);
                    Iterator tempIdIterator = tempGrpMapDO.getRows("TemplateToGroupMapping", tempCrit);
                    if(!tempIdIterator.hasNext()){
                        tempIds.add(templateIds.get(i));
                    }
                }
                UpdateQuery hasGrpUpdateQry = new UpdateQueryImpl("RequestTemplate_List"); 
                Criteria templateIDCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), tempIds.toArray(), QueryConstants.IN);
                hasGrpUpdateQry.setCriteria(templateIDCrit);
                hasGrpUpdateQry.setUpdateColumn("HAS_GROUP", Boolean.FALSE);
                ResourcesUtil.getInstance().update(hasGrpUpdateQry);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public Hashtable getTemplatesHash(Long templateID,Boolean selectAll) throws Exception {
        
        List tableNames = new ArrayList();
        tableNames.add("RequestTemplate_List");
        tableNames.add("ServiceDefinition");
        // Active and all templates are cached under separate keys, so selectAll picks which map is
        // used.
        String key = selectAll ? "ALL_TEMPLATES" : "ACTIVE_TEMPLATES";
        Hashtable templateHash = (Hashtable) CacheUtil.getFromCache(key);
        if(templateHash==null) {
            // Double-checked: the cache is read again inside the lock so that only the first
            // waiting caller builds the map. The lock is on this instance, so it serializes only
            // callers that share it.
            synchronized(this) {
                templateHash = (Hashtable) CacheUtil.getFromCache(key);
                if(templateHash==null) {
                    DataObject templateDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache(selectAll);
                    Iterator templateIter = templateDO.getRows("RequestTemplate_List");
                    templateHash = new Hashtable();
                    while(templateIter.hasNext()) {
                        Row row = (Row)templateIter.next();
                        templateHash.put(row.get("TEMPLATEID"), row.get("TEMPLATENAME"));
                    }
                    // The map is registered against RequestTemplate_List and ServiceDefinition.
                    CacheUtil.addToCache(key, templateHash, tableNames);
                }
            }
        }
        // An id that is not in the cached map, such as one missing from the active list, is looked
        // up separately, and the map returned by getDeletedDefinition is used instead.
        if(templateID != null && templateHash.get(templateID)==null){
            templateHash = woUtil.getDeletedDefinition(templateHash, "RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", templateID);
        }
        return templateHash;
    }
    public Long getRequestTemplateId(String name,Long currentTemplateId) throws Exception{
        // Looks the name up in the map of all templates, not only active ones, by reverse lookup
        // from name to id.
        return (Long) SDUtil.getInstance().getKeyForValueFromMap(getInstance().getTemplatesHash(currentTemplateId,true), name);
    }
    public JSONObject getRequestTemplateAsJSON(Long templateId,Boolean selectAll) throws Exception{
        JSONObject templateJSON =null;
        if(templateId != null){
            // No template id is passed, so only ids already in the cached map resolve; for any
            // other id, or a null id, this returns null.
            Hashtable templateHash = getTemplatesHash(null,selectAll);
            if(templateHash.containsKey(templateId)){
                templateJSON = new JSONObject()
                                .put("id",templateId.toString())
                                .put("name",templateHash.get(templateId));
            }
        }
        return templateJSON;
    }

	// Builds and caches the field definitions for work order templates: loading template
	// field JSON, assembling the default and user-defined field maps, and localizing field labels.

	public JSONObject getTemplateFieldsJSON(Long templateId, Long userId, String mode) {
		JSONObject returnJson = new JSONObject();
		try {
			String userType = ServiceDeskUtil.getInstance().getUserType(userId);
			// Any failure, including in the user type lookup, yields an empty object.
			returnJson = getTemplateFieldsJSON(templateId, userId, mode, userType);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return returnJson;
	}

	public JSONObject getTemplateFieldsJSON(Long templateId, Long userId, String mode, String userType) {
		JSONObject returnJson = new JSONObject();
		try {
			JSONObject fieldsJson = getTemplateFieldsJSON(templateId, mode, userType);

			SDResourceBundle bnd = new SDResourceBundle(userId);
			// A locale request held in the thread-local takes precedence over the user's own
			// bundle.
			if (SDPThreadLocal.get() != null && SDPThreadLocal.get().containsKey("locale")) {
				bnd = new SDResourceBundle((HttpServletRequest) SDPThreadLocal.get().get("locale"));
			}

			Iterator<String> fieldsIterator = fieldsJson.keys();
			while (fieldsIterator.hasNext()) {
				String fieldKey = fieldsIterator.next();
				JSONObject fieldJson = fieldsJson.getJSONObject(fieldKey);
				JSONObject modifiedJson = new JSONObject(fieldJson.toString());
				// Labels of "udf_" and "res_" fields are used as stored, while other labels are
				// looked up as resource keys.
				if (fieldJson.has("label") && !fieldKey.startsWith("udf_") && !fieldKey.startsWith("res_")) {
					modifiedJson.put("label", bnd.getString((String) fieldJson.get("label")));
				}
				returnJson.put(fieldKey, modifiedJson);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return returnJson;
	}

	public JSONObject getTemplateFieldsJSON(Long templateId, String mode, String userType) throws JSONException {
		JSONObject templateFieldsJson = null;
		try {
			String cacheName = getTemplateFieldsCacheName(userType, mode);
			ArrayList tableNames = new ArrayList();
			tableNames.add("Form_Customizer");
			tableNames.add("ColumnAliases");
			tableNames.add("CatalogResource");
			tableNames.add("Resource_Question");
			tableNames.add("Questions");
			tableNames.add("SiteDefinition");
			tableNames.add("ResourceTemplateMapping");

			templateFieldsJson = (JSONObject) CacheUtil.getFromLRUCache(cacheName, templateId);
			// An empty object counts as a miss, so a template that yields no fields is rebuilt on
			// every call.
			if (templateFieldsJson == null || templateFieldsJson.length() == 0) {
				// Re-reading the cache inside the lock keeps threads that waited from rebuilding
				// an entry another thread just stored. The lock is this instance, so it only
				// serializes callers that share it.
				synchronized (this) {
					templateFieldsJson = (JSONObject) CacheUtil.getFromLRUCache(cacheName, templateId);
					if (templateFieldsJson == null || templateFieldsJson.length() == 0) {
						templateFieldsJson = new JSONObject();
						JSONArray restrictedFieldsJSON = new JSONArray();

						String templateName = getTemplateName(templateId);

						DataObject formCustomizerDO = getFormCustomizerDO(templateName, userType, mode);
						Boolean isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId);
						HashMap allDefaultFields = getDefaultFieldsMap(isCatalogTemplate, mode);
						// User-defined entries replace any default entry with the same key.
						allDefaultFields.putAll(getUserDefinedFields(templateId, isCatalogTemplate));

						int position = 0;
						if (formCustomizerDO.containsTable("Form_Customizer")) {
							Iterator formCustIter = formCustomizerDO.getRows("Form_Customizer");
							int oddPos = 1;
							int evenPos = 0;

							while (formCustIter.hasNext()) {
								Row formCustRow = (Row) formCustIter.next();
								String fieldName = (String) formCustRow.get("FIELD_NAME");
								// Keys in the default map are lowercase, so FIELD_NAME is
								// lowercased first. Rows with no matching entry are skipped.
								JSONObject fieldJSON = (JSONObject) allDefaultFields.get(fieldName.toLowerCase());
								if (fieldJSON != null) {
									String fieldJsonName = fieldJSON.get("field_name").toString();
									fieldJSON.put("requester_can_set", formCustRow.get("EDIT"));
									fieldJSON.put("requester_can_view", formCustRow.get("VIEWABLE"));
									fieldJSON.put("is_mandatory", formCustRow.get("MANDATORY"));
									int templatePos = 0;
									// Requesters outside view mode get the requester ordering.
									// Technicians, and everyone in view mode, get the technician
									// ordering. The index must be non-null or unboxing throws.
									if (!userType.equalsIgnoreCase("Technician") && !mode.equals("view")) {
										templatePos = (Integer) formCustRow.get("INDEX_REQ");
									}
									else {
										templatePos = (Integer) formCustRow.get("INDEX_TECH");
									}
									// Only rows whose FIELD_NAME is exactly "subject" or
									// "description" get no position.
									if (!"subject".equals(fieldName) && !"description".equals(fieldName)) {
										// Even template indexes take the next even slot and odd
										// ones the next odd slot, in row order. For example,
										// indexes 4, 7 and 2 give positions 0, 1 and 2.
										if (templatePos % 2 == 0) {
											fieldJSON.put("position", evenPos);
				                            evenPos += 2;
										}
										else {
											fieldJSON.put("position", oddPos);
							                oddPos += 2;
										}
									}
									// Entries are keyed by field_name, so "title" is stored as
									// "subject". A later row with the same name overwrites the
									// earlier one.
									templateFieldsJson.put(fieldJSON.get("field_name").toString(), fieldJSON);
								}
							}
							// This is one past the highest position handed out, or 0 if none was.
							// For example, slots 0, 1 and 2 leave evenPos 4 and oddPos 3, which
							// gives 3.
							position = (oddPos > evenPos ? oddPos : evenPos) - 1;
						}
						addRequestExtraFields(userType, templateFieldsJson, position, isCatalogTemplate, mode);
						JSONObject catalogResources = ServiceCatalogUtil.getInstance().getServiceResources(templateId);
						// The "resources" array must be present. Otherwise a JSONException is
						// raised and the entry is not cached.
						if (isCatalogTemplate && catalogResources.getJSONArray("resources").length() > 0) {
							addResourceInfo(catalogResources, templateFieldsJson);
						}
						// The table names are stored with the entry.
						CacheUtil.addToLRUCache(cacheName, templateId, templateFieldsJson, tableNames);
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// Hands back a copy so callers can change the result without altering the cached object.
		return new JSONObject(templateFieldsJson.toString());
	}

	public HashMap getDefaultFieldsMap(Boolean isCatalogTemplate, String mode) throws Exception {
		HashMap defaultFields = new HashMap();

		defaultFields.put("status", new JSONObject().put("field_name", "status").put("label", "sdp.requests.common.status").put("display_type", "pick_list").put("form_name", "status").put("fafr_key", "STATUS"));
		defaultFields.put("mode", new JSONObject().put("field_name", "mode").put("label", "sdp.requests.common.mode").put("display_type", "pick_list").put("form_name", "modeID").put("fafr_key", "MODE"));
		defaultFields.put("level", new JSONObject().put("field_name", "level").put("label", "sdp.requests.common.level").put("display_type", "pick_list").put("form_name", "level").put("fafr_key", "LEVEL"));
		defaultFields.put("priority", new JSONObject().put("field_name", "priority").put("label", "sdp.requests.common.priority").put("display_type", "pick_list").put("form_name", "priority").put("fafr_key", "PRIORITY"));
		defaultFields.put("technician", new JSONObject().put("field_name", "technician").put("label", "sdp.requests.common.technician").put("display_type", "pick_list").put("form_name", "technician").put("fafr_key", "TECHNICIAN"));
		defaultFields.put("group", new JSONObject().put("field_name", "group").put("label", "sdp.requests.common.queue").put("display_type", "pick_list").put("form_name", "group").put("fafr_key", "GROUP"));
		defaultFields.put("category", new JSONObject().put("field_name", "category").put("label", "sdp.requests.common.category").put("display_type", "pick_list").put("form_name", "category").put("fafr_key", "CATEGORY"));
		defaultFields.put("subcategory", new JSONObject().put("field_name", "subcategory").put("label", "sdp.common.subcategory").put("display_type", "pick_list").put("form_name", "subCategory").put("fafr_key", "SUBCATEGORY"));
		defaultFields.put("item", new JSONObject().put("field_name", "item").put("label", "sdp.common.item").put("display_type", "pick_list").put("form_name", "item").put("fafr_key", "ITEM"));
		// The site field is offered only when at least one site exists.
		if (HdServiceDeskUtil.getInstance().getAllSite().size() > 0) {
	        defaultFields.put("site", new JSONObject().put("field_name", "site").put("label", "sdp.requests.common.site").put("display_type", "pick_list").put("form_name", "siteID").put("fafr_key", "SITE"));
		}
		defaultFields.put("description", new JSONObject().put("field_name", "description").put("label", "sdp.requests.common.desc").put("display_type", "text_area").put("form_name", "description").put("fafr_key", "DESCRIPTION"));
		defaultFields.put("title", new JSONObject().put("field_name", "subject").put("label", "sdp.requests.common.title").put("display_type", "single_line").put("form_name", "title").put("fafr_key", "SUBJECT"));
		defaultFields.put("emailcc", new JSONObject().put("field_name", "email_ids_to_notify").put("label", "sdp.requests.newrequest.emailcc").put("display_type", "multi_select").put("form_name", "emailCC").put("fafr_key", "EMAILCC"));
		defaultFields.put("requesttype", new JSONObject().put("field_name", "request_type").put("label", "sdp.requests.common.requesttype").put("display_type", "pick_list").put("form_name", "requestType").put("fafr_key", "REQUESTTYPE"));
		defaultFields.put("impact", new JSONObject().put("field_name", "impact").put("label", "sdp.problem.impact").put("display_type", "pick_list").put("form_name", "impact").put("fafr_key", "IMPACT"));
		defaultFields.put("impactdetails", new JSONObject().put("field_name", "impact_details").put("label", "sdp.problem.impactdetails").put("display_type", "multi_line").put("form_name", "impactDetails").put("fafr_key", "IMPACTDETAILS"));
		defaultFields.put("urgency", new JSONObject().put("field_name", "urgency").put("label", "sdp.itil.common.urgency").put("display_type", "pick_list").put("form_name", "urgency").put("fafr_key", "URGENCY"));
		if (!isCatalogTemplate) {
		    defaultFields.put("service", new JSONObject().put("field_name", "service_category").put("label", "sdp.request.serviceaffected").put("display_type", "pick_list").put("form_name", "incidentService").put("fafr_key", "SERVICECATEGORY"));
		}
		else {
			defaultFields.put("editor", new JSONObject().put("field_name", "editor").put("label", "sdp.requests.newrequest.editor").put("display_type", "Label").put("form_name", "editorName").put("fafr_key", "EDITOR"));
			// Approvers carry an empty fafr_key.
			defaultFields.put("approvers", new JSONObject().put("field_name", "service_approvers").put("label", "sdp.requests.newrequest.approvers").put("display_type", "multi_select").put("form_name", "approvers").put("fafr_key", ""));
		}
		if (HdServiceDeskUtil.getInstance().isModuleEnabled("Space") && "facility".equals(MDHSettings.getInstance().getPortalShortNameForHelpdesk())){
			defaultFields.put("space", new JSONObject().put("field_name", "space").put("label", "space.field").put("display_type", "multi_select").put("form_name", "space").put("fafr_key", "SPACE"));
		}
		return defaultFields;
	}

	private HashMap getUserDefinedFields(Long templateId, Boolean isCatalogTemplate) {
		HashMap udfFields = new HashMap();
		Long serviceId;
		try {
			ArrayList udfTableNames = new ArrayList();
			udfTableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
			udfTableNames.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
			if (isCatalogTemplate) {
				udfTableNames.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
		        // A templateId of -1 skips the per-service table lookup.
		        if (templateId != -1) {
				    serviceId = getParentService(templateId);
					udfTableNames.add(ServiceCatalogUtil.getInstance().getServiceTable(serviceId));
			    }
			}
			for(int i=0 ; i < udfTableNames.size() ; i++) {
				DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO((String)udfTableNames.get(i));
				if (udfDO != null) {
					Iterator udfIter = udfDO.getRows("ColumnAliases");
					while (udfIter.hasNext()) {
						Row udfRow = (Row) udfIter.next();
						Boolean isCommon = (Boolean) udfRow.get("IS_COMMON");
						// For catalog templates, work order fields are kept only when marked
						// common. IS_COMMON is read only in that case, so a null there throws only
						// for those rows.
						if (isCatalogTemplate && udfTableNames.get(i).toString().startsWith("WorkOrder") && !isCommon) {
							continue;
						}
						Long columnAliasID = (Long) udfRow.get("COLUMNALIASESID");
						String columnName = (String) udfRow.get("COLUMNNAME");
						String aliasName = (String) udfRow.get("ALIASNAME");
						String fieldType = (String) udfRow.get("FIELD_TYPE");
						String tableName = (String) udfRow.get("TABLENAME");
						// Drops a trailing " Field", for example "Date Field" becomes "Date". A
						// value that begins with " Field" is left unchanged.
						if (fieldType.indexOf(" Field") > 0) {
							fieldType = fieldType.substring(0, fieldType.indexOf(" Field"));
						}
						JSONObject fieldJSON = new JSONObject();
						String fieldName = getDynamicFieldName(fieldType, columnAliasID);
						fieldJSON.put("field_name", fieldName);
						fieldJSON.put("label", aliasName);
						fieldJSON.put("display_type", getFieldType(fieldType));
						// Catalog field columns are addressed by bare column name. Other columns
						// are prefixed with their table, as in "T_C".
						if (tableName.equalsIgnoreCase(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"))) {
							fieldJSON.put("form_name", columnName);
	                        fieldJSON.put("fafr_key", columnName);
						}
						else {
							fieldJSON.put("form_name", tableName + "_" + columnName);
	                        fieldJSON.put("fafr_key", tableName + "_" + columnName);
						}
						// A field from a later table replaces one with the same generated name.
						udfFields.put(fieldName, fieldJSON);
					}
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return udfFields;
	}

 /**
  * Adds the fixed request fields to fieldsJSON and numbers them from position upward, in the order
  * they are put. position is a local Integer, so the increments never reach the caller. Any
  * exception is printed and swallowed, which leaves fieldsJSON holding only the fields added
  * before it.
  */
 protected void addRequestExtraFields(String userType,JSONObject fieldsJSON,Integer position,Boolean isCatalogTemplate,String mode){
    try{

        // The assets field takes a position only when the module is on, so every later field moves
        // down by one when it is off.
        if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                fieldsJSON.put("assets", new JSONObject().put("field_name", "assets").put("label", "sdp.helpdesk.common.cis").put("display_type", "multi_select").put("position",position++).put("is_mandatory",false).put("requester_can_set",true).put("requester_can_view",true));
        }       
         fieldsJSON.put("created_by",new JSONObject().put("field_name","created_by").put("label", "sdp.requests.viewrequest.createdby").put("display_type", "Label").put("position",position++).put("is_mandatory",false).put("requester_can_set",false).put("requester_can_view",true));
         fieldsJSON.put("department",new JSONObject().put("field_name","department").put("label", "sdp.requests.common.dept").put("display_type", "Label").put("position",position++).put("is_mandatory",false).put("requester_can_set",false).put("requester_can_view",true));
        // A null userType throws here and ends the method after only the fields above have been
        // added. The later checks put the literal first and accept null.
        if(userType.equalsIgnoreCase("Technician")){
            fieldsJSON.put("sla",new JSONObject().put("field_name","sla").put("label","sdp.admin.sla.title").put("display_type", "Label").put("fafr_key", "SLA").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
        }
        // A null isCatalogTemplate throws on unboxing.
        if(isCatalogTemplate){
            fieldsJSON.put("service_category",new JSONObject().put("field_name","service_category").put("label","sdp.request.serviceaffected").put("display_type", "service").put("fafr_key", "SERVICECATEGORY").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
           fieldsJSON.put("service_sla",new JSONObject().put("field_name","service_sla").put("display_type", "service_sla").put("position",position++).put("is_mandatory", false).put("requester_can_set", true).put("requester_can_view", true));                              
        }
        fieldsJSON.put("template",new JSONObject().put("field_name","template").put("label","sdp.admin.requesttemplate.template").put("display_type", "Label").put("fafr_key", "TEMPLATE").put("position",position++).put("is_mandatory", false).put("requester_can_set", true).put("requester_can_view", true));
        fieldsJSON.put("created_time",new JSONObject().put("field_name","created_time").put("label","sdp.requests.common.createddate").put("display_type", "datetime").put("fafr_key", "CREATEDDATE").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
        fieldsJSON.put("responded_time",new JSONObject().put("field_name","responded_time").put("label","sdp.requests.newrequest.respondeddate").put("display_type", "datetime").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
        fieldsJSON.put("due_by_time",new JSONObject().put("field_name","due_by_time").put("label","sdp.requests.newrequest.duebydate").put("display_type", "datetime").put("fafr_key", "DUEBYDATE").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
        fieldsJSON.put("resolved_time",new JSONObject().put("field_name","resolved_time").put("label","sdp.requests.viewrequest.resolveddate").put("display_type", "datetime").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
        fieldsJSON.put("completed_time",new JSONObject().put("field_name","completed_time").put("label","sdp.requests.viewrequest.completeddate").put("display_type", "datetime").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
        fieldsJSON.put("time_elapsed",new JSONObject().put("field_name","time_elapsed").put("label","sdp.reportcols.mod1.timespent").put("display_type", "Label").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
        fieldsJSON.put("total_unassigned_time",new JSONObject().put("field_name","total_unassigned_time").put("label","sdp.request.reports.unassigned.time").put("display_type", "Label").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
        fieldsJSON.put("age_after_violation",new JSONObject().put("field_name","age_after_violation").put("label","request.violation.age").put("display_type", "Label").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
        fieldsJSON.put("onhold_time",new JSONObject().put("field_name","onhold_time").put("label","request.onhold.time").put("display_type", "Label").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
        if("Technician".equalsIgnoreCase(userType)){
            fieldsJSON.put("first_response_due_by_time",new JSONObject().put("field_name","first_response_due_by_time").put("label","sdp.request.details.responsetime").put("display_type", "datetime").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
            fieldsJSON.put("sla_violated_group",new JSONObject().put("field_name","sla_violated_group").put("label","sla.violated.group").put("display_type", "Label").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
            fieldsJSON.put("sla_violated_technician",new JSONObject().put("field_name","sla_violated_technician").put("label","sla.violated.technician").put("display_type", "Label").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
            fieldsJSON.put("closure_code",new JSONObject().put("field_name","closure_code").put("label","sdp.request.closurecode").put("display_type", "pick_list").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
            fieldsJSON.put("closure_comments",new JSONObject().put("field_name","closure_comments").put("label","sdp.request.closurecomments").put("display_type", "multi_line").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
        }
        if("Technician".equalsIgnoreCase(userType) || "view".equalsIgnoreCase(mode)){
            fieldsJSON.put("last_updated_time",new JSONObject().put("field_name","last_updated_time").put("label","sdp.requests.common.lastUpdateTime").put("display_type", "datetime").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));           
        }
        if("Technician".equalsIgnoreCase(userType) || "view".equalsIgnoreCase(mode)){
            // This entry has no position and does not advance the counter, so the scheduled fields
            // below take the next numbers.
            fieldsJSON.put("resolution",new JSONObject().put("field_name","resolution").put("label","sdp.requests.viewrequest.resolution").put("display_type", "text_area").put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
        }

        if("Technician".equalsIgnoreCase(userType)){

            fieldsJSON.put("scheduled_start_time",new JSONObject().put("field_name","scheduled_start_time").put("label","sdp.common.scheduledstarttime").put("display_type", "datetime").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
            fieldsJSON.put("scheduled_end_time",new JSONObject().put("field_name","scheduled_end_time").put("label","sdp.change.scheduledendtime").put("display_type", "datetime").put("position",position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));


        }
    
    }catch(Exception ex){
        ex.printStackTrace();
    }
}

/**
 * Adds one entry per catalog resource, keyed "res_<id>", with one nested entry per question. A
 * missing required key or a non-numeric referenceBy stops the whole loop. Resources added before
 * that stay in fieldsJSON.
 */
public void addResourceInfo(JSONObject catalogResources, JSONObject fieldsJSON) {
            try {
            
                if(catalogResources.has("resources"))
                {
                JSONArray resourcesArray = catalogResources.getJSONArray("resources");
                HashMap componentHash = AssetUtil.getInstance().getAllComponentTypeAsMap();
                Long softwareId = AssetUtil.getInstance().getSoftwareComponentTypeId();
                for (int i = 0; i < resourcesArray.length(); i++) {
                    JSONObject resourcesJSON = resourcesArray.getJSONObject(i);

                    Long resourceID = resourcesJSON.getLong("id");
                    Boolean isexpendable = resourcesJSON.getBoolean("isexpendable");

                    JSONObject resJson = new JSONObject();
                    resJson.put("field_name", "res_" + resourceID);
                    resJson.put("label", resourcesJSON.get("title").toString());
                    resJson.put("description", resourcesJSON.optString("description"));

                    JSONArray questionsArray = resourcesJSON.getJSONArray("questions");

                    for (int j = 0; j < questionsArray.length(); j++) {
                        JSONObject questionJson = questionsArray.getJSONObject(j);

                        JSONObject quesJSON = new JSONObject();
                        String name = questionJson.get("question").toString();
                        String fieldType = questionJson.get("answerType").toString();
                        Long quesId = questionJson.getLong("qid");
                        Long row = questionJson.getLong("quesorder");
                        Long col = questionJson.getLong("quescolumn");
                        String referenceBy = questionJson.get("referenceBy").toString();
                        Long referenceValue = Long.valueOf(referenceBy);
                       
                        // A reference of 0 means the question has no product type. It is written
                        // as an explicit JSON null, so the key is still present.
                        if (referenceValue.equals(0L)) {
                            quesJSON.put("product_type", JSONObject.NULL);
                        } else {
                            JSONObject prodType = new JSONObject();
                            prodType.put("id", referenceBy);
                            // If the id is not in componentHash, the value is null and org.json
                            // drops the name key instead of storing it.
                            prodType.put("name", componentHash.get(referenceValue));
                            prodType.put("is_software", referenceValue.equals(softwareId));
                            quesJSON.put("product_type", prodType);
                        }

                        quesJSON.put("label", name);
                        quesJSON.put("display_type", getFieldType(fieldType));
                        quesJSON.put("row_id", row);
                        quesJSON.put("column_id", col);
                        quesJSON.put("fafr_key", "RES_" + resourceID + "_QUS_" + quesId);
                        quesJSON.put("is_pii", questionJson.optBoolean("isPII"));// no i18n
                        quesJSON.put("has_images", questionJson.optBoolean("hasImages"));// no i18n
                        quesJSON.put("has_cost", questionJson.optBoolean("isCostEnabled"));// no i18n
                        // The key comes from the raw answerType, not from the mapped display type.
                        // Types outside the five that getResourceQuestionKey knows all get the
                        // same key, so only the last such question in a resource is kept.
                        resJson.put(getResourceQuestionKey(fieldType, quesId), quesJSON);
                    }
                  
                    resJson.put("position", resourcesJSON.getLong("resorder"));
                    // Expendable resources span two columns; all others span one.
                    if(isexpendable) {
                       resJson.put("colspan", new Long(2));
                    } else {
                       resJson.put("colspan", new Long(1));
                    }
                    
                    fieldsJSON.put(resJson.get("field_name").toString(), resJson);
                   
                }
                }
                

            } catch (Exception ex) {
                ex.printStackTrace();
            }        
    
}
    
  
/**
 * Maps a stored answer type to an API display type, ignoring case. For example, "Date/Time" gives
 * "datetime". Unmatched types come back lowercased, not as given. A null type throws.
 */
public String getFieldType(String fieldType){
       
        fieldType = fieldType.toLowerCase();
        if(fieldType.startsWith("single") || fieldType.equals("text")){ //No I18N        
            return "single_line";
        }
        else if(fieldType.startsWith("multi line") ){ //No i18N
            return "multi_line";
        }
        else if(fieldType.startsWith("pick") || fieldType.equals("select")){ //No i18N
            return "pick_list";
        }        
        else if(fieldType.startsWith("multiselect") ){ //No i18N
            return "multi_select";
        }
        else if(fieldType.startsWith("numeric")){ //No i18N
            return "numeric";
        }
        else if(fieldType.startsWith("date")){ //No i18N
            return "datetime";
        }
        else if(fieldType.startsWith("decimal")){ //No i18N
            return "decimal";
        }
        else if(fieldType.startsWith("checkbox")){ //No i18N
            return "check_box";
        }
        else if(fieldType.startsWith("simple")){ //No i18N
            return "simple_question";
        }
      
        return fieldType;
    }

/**
 * Returns null when the table has no UDF data, has no ColumnAliases table, has no row for the
 * column, or when any exception occurs.
 */
public Long getColumnAliasId(String tableName,String columnName){
    Long columnAliasId = null;
    try{ 
        DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
            if(udfDO !=null && udfDO.containsTable("ColumnAliases"))
            {
                Criteria columnCriteria =new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, 0);                                                           
                Row udfRow  = udfDO.getRow("ColumnAliases",columnCriteria);
                if(udfRow != null){
                   columnAliasId = (Long)udfRow.get("COLUMNALIASESID");
                }
            }
    }catch(Exception ex){
        ex.printStackTrace();
    }
    return columnAliasId;
}

/**
 * Reads the Form_Customizer rows for the form "WorkOrder_<templateName>". Technicians filter and
 * sort on INDEX_TECH. Requester view also requires VIEWABLE. Every other case uses INDEX_REQ. The
 * technician test takes precedence over mode.
 */
public DataObject getFormCustomizerDO(String templateName, String userType, String mode) throws Exception {
        SelectQuery formCustSQL = new SelectQueryImpl(Table.getTable("Form_Customizer"));
        formCustSQL.addSelectColumn(Column.getColumn("Form_Customizer", "*"));
        Criteria templateCrit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), new String("WorkOrder_" + templateName), 0);  //No I18N
        // A null userType throws here.
        if (userType.equalsIgnoreCase("Technician")) {
            templateCrit = templateCrit.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_TECH"), new Long(-1), 1));
            formCustSQL.addSortColumn(new SortColumn(Column.getColumn("Form_Customizer", "INDEX_TECH"), true));
        } else if (mode.equals("view")) {
            templateCrit = templateCrit.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_TECH"), new Long(-1), 1));
            templateCrit = templateCrit.and(new Criteria(Column.getColumn("Form_Customizer", "VIEWABLE"), Boolean.TRUE, 0));
            formCustSQL.addSortColumn(new SortColumn(Column.getColumn("Form_Customizer", "INDEX_TECH"), true));   //No I18N    
        } else {
            templateCrit = templateCrit.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_REQ"), new Long(-1), 1));
            formCustSQL.addSortColumn(new SortColumn(Column.getColumn("Form_Customizer", "INDEX_REQ"), true));
        }
      
      
        formCustSQL.setCriteria(templateCrit);
        DataObject fcDO = DataAccessUtil.getInstance().get(formCustSQL);

        return fcDO;
    }

/**
 * Technician takes precedence over mode, as in getFormCustomizerDO. Here, though, mode is compared
 * ignoring case.
 */
private String getTemplateFieldsCacheName(String userType,String mode){
    
    if("Technician".equalsIgnoreCase(userType)){
           return "REQUEST_TEMPLATE_FIELDS_TECH";
        }
        else if("view".equalsIgnoreCase(mode)){
            return "REQUEST_TEMPLATE_FIELDS_REQ_VIEW";
        }
        return "REQUEST_TEMPLATE_FIELDS_REQ_SET";
    
}

/**
     * to get dynamic user defined field name based on Form Customizer Field Type
     */
    public String getDynamicFieldName(String fieldType,Long columnAliasesId) throws Exception {
        // Prefixes are case-sensitive, and an unmatched type keeps the plain "udf_<id>" form. For
        // example, "Pick List" with 301 gives "udf_pick_301". "Radio" gets the same prefix, and
        // "CheckBox" gets the multiselect one.
        String fieldName = "udf_" + columnAliasesId;
        if (fieldType.startsWith("Single Line")) //No I18N
        {
            fieldName = "udf_sline_" + columnAliasesId;
        } else if (fieldType.startsWith("Multi Line")) //No I18N
        {
            fieldName = "udf_mline_" + columnAliasesId;
        } else if (fieldType.startsWith("Pick List") || fieldType.startsWith("Radio")) //No I18N
        {
            fieldName = "udf_pick_" + columnAliasesId;
        } else if (fieldType.startsWith("MultiSelect") || fieldType.startsWith("CheckBox")) //No I18N
        {
            fieldName = "udf_multiselect_" + columnAliasesId;
        } else if (fieldType.startsWith("Numeric")) //No I18N
        {
            fieldName = "udf_long_" + columnAliasesId;
        } else if (fieldType.startsWith("Date/Time")) //No I18N
        {
            fieldName = "udf_date_" + columnAliasesId;
        } else if (fieldType.startsWith("Decimal")) //No I18N
        {
            fieldName = "udf_decimal_" + columnAliasesId;
        }

        return fieldName;

    }

/**
 * Matches five types exactly, ignoring case. For example, "Select" with 12 gives "qstn_select_12".
 * Any other type falls through to the starting value.
 */
public String getResourceQuestionKey(String fieldType, Long questionID) throws Exception {
        String apiKey = "";
        if (fieldType.equalsIgnoreCase("text")) {
            apiKey = "qstn_text_" + questionID;
        } else if (fieldType.equalsIgnoreCase("select")) {
            apiKey = "qstn_select_" + questionID;
        } else if (fieldType.equalsIgnoreCase("checkbox")) {
            apiKey = "qstn_check_" + questionID;
        } else if (fieldType.equalsIgnoreCase("simple")) {
            apiKey = "qstn_simple_" + questionID;
        } else if (fieldType.equalsIgnoreCase("radio")) {
            apiKey = "qstn_radio_" + questionID;
        }
        return apiKey;
    }


/**
 * udfIds and udfTypes are parallel lists: entry i of each describes one field, so udfTypes must be
 * at least as long as udfIds. Modules other than INCIDENT and SERVICE are left untouched. Errors,
 * including a wrong element type, are printed and swallowed.
 */
public void deleteTemplateInfoForRemovedUDFFromAllTemplates(String module,ArrayList udfIds,ArrayList udfTypes){
    try{
    if("INCIDENT".equals(module) || "SERVICE".equals(module)){//No I18N
        ArrayList udf_udfIds = new ArrayList(udfIds.size());
        for(int i=0;i<udfIds.size();i++){
            Long udf_id = (Long)udfIds.get(i);
            String udf_type = (String)udfTypes.get(i);
            // The criterion below compares FIELD_NAME against these generated names, so any change
            // to getDynamicFieldName changes which rows are removed.
            udf_udfIds.add(getDynamicFieldName(udf_type, udf_id));            
        }
       // No template filter is applied, so matching rows are removed from every template at once.
       Criteria crit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), udf_udfIds.toArray(), 8);      
       ResourcesUtil.getInstance().delete(crit); 
    }
    }catch(Exception ex){
        ex.printStackTrace();
    }
}

protected String getUDFTableName(String colName) throws Exception{
       return WorkOrderUtil.getInstance().getCommonUDFTableName(colName,false);
    }

    /**
     * When tableName is null, the table is derived from the column name. A name starting with
     * "GUDF_" resolves against ServiceCatalog_Fields, and any other name resolves against
     * WorkOrder_Fields. An explicit tableName is used exactly as given.
     */
    public String getDynamicFieldNameFromColumnAliasName(String columnName,String tableName) throws Exception {
        if(tableName == null) {
            tableName = MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields");
        	if(columnName.indexOf("GUDF_")==0)
        	{
        		tableName = MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields");
        	}
        }
        DataObject columnAliasDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
        Row columnAliasRow = columnAliasDO.getRow("ColumnAliases", new Criteria(
                Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName,
                0));
        // The alias id and field type from this one row together decide the dynamic name, so the
        // column name must exist in the chosen table.
        Long columnAliasID = (Long) columnAliasRow.get("COLUMNALIASESID");
        String columnFieldType = (String) columnAliasRow.get("FIELD_TYPE");

        return getDynamicFieldName(columnFieldType, columnAliasID);
    }
    
    public String getDynamicFieldNameFromColumnAliasName(String columnName) throws Exception {
    	return getDynamicFieldNameFromColumnAliasName(columnName,null);
    }
 
    /**
     * Errors are logged and swallowed, so callers get whatever was collected before the failure,
     * or an empty map.
     */
    public HashMap getDynamicFieldNameMap() {
    	HashMap map = new HashMap();
        try {
            String[] tableNames = new String[]{
                    MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"),
                    MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"),
                    MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields")
            };
            DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(null);
            // Only aliases from these three tables are included, so a column name shared between
            // them keeps whichever row the iterator returns last.
            Criteria nameCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableNames, 8);
            if(udfDO != null){
                Iterator it = udfDO.getRows("ColumnAliases",nameCrit);
                while (it.hasNext()) {
                    Row udfRow = (Row) it.next();
                    String dynamicName = getDynamicFieldName((String) udfRow.get("FIELD_TYPE"), (Long) udfRow.get("COLUMNALIASESID"));
                    map.put((String) udfRow.get("COLUMNNAME"), dynamicName);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.WARNING, "Exception in getting getDynamicFieldNameMap : {0}", ex);
        }
        return map;
    }
    
    /**
     * Returns "" when the cached aliases have no ColumnAliases table or when any lookup fails.
     * Otherwise it returns "TABLENAME.COLUMNNAME", for example table "T" with column "C" gives
     * "T.C".
     */
    public String getColumnNameForColumnAliasId(Long columnAliasId) throws Exception{
    	String column ="";
    	try {
    		DataObject colAliasDO =  RequestTemplateCacheUtil.getInstance().getAllUDFDOFromCache();
    		if(colAliasDO.containsTable("ColumnAliases")){
    			Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasId, 0);
    			Row colAlisRow = colAliasDO.getRow("ColumnAliases", crit);
    			String tableName = (String)colAlisRow.get("TABLENAME");
    			String columnName = (String)colAlisRow.get("COLUMNNAME");
    			column = tableName+"."+columnName;
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return column;
    }

    /**
     * A value counts as unset when it is null, or is blank once "&nbsp;" is removed and it is
     * trimmed. A UDF of type Date/Time or Pick List holding "0" also counts as unset.
     */
    private boolean isValidTemplateFieldValue(FieldDetail fd, Object value) throws Exception {
        if (value == null) {
            return false;
        }
        String valueStr = value.toString();
        // "&nbsp;" is stripped before trim, so "&nbsp; &nbsp;" counts as blank. trim alone would
        // not strip it.
        if ("".equals(valueStr.replaceAll("&nbsp;", "").trim())) {
            return false;
        }
        if (fd.getIsUDF()) {
            // This applies only to UDFs, so "0" in a standard field is still valid.
            if ("0".equals(valueStr) && ("Date/Time".equals(fd.getType()) || "Pick List".equals(fd.getType()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when fieldApiName is null or the result has no Lifecycle table. ruleIds must be
     * non-null, and an empty list means only the field-name match applies.
     */
    public HashMap<Long, String> getLifeCyclesHavingField(String fieldApiName, ArrayList<Long> ruleIds) throws Exception{
        if(fieldApiName != null){
            SelectQueryImpl lifeCycleSql = new SelectQueryImpl(Table.getTable("Lifecycle"));
            lifeCycleSql.addSelectColumn(Column.getColumn("Lifecycle","LIFECYCLEID"));
            lifeCycleSql.addSelectColumn(Column.getColumn("Lifecycle","NAME"));
            Join lifeCycleTransJoin = new Join("Lifecycle","Lifecycle_Transition_Map",new String[]{"LIFECYCLEID"},new String[]{"LIFECYCLEID"},1);
            lifeCycleSql.addJoin(lifeCycleTransJoin);
            lifeCycleSql.addSelectColumn(Column.getColumn("Lifecycle_Transition_Map","TRANSITIONID"));
            SelectQueryImpl transitionSQL = new SelectQueryImpl(Table.getTable("Transition"));
            transitionSQL.addSelectColumn(Column.getColumn("Transition","TRANSITIONID"));
            Join mandateFieldsJoin = new Join("Transition","Transition_Mandatefields",new String[]{"TRANSITIONID"},new String[]{"TRANSITIONID"},1);
            transitionSQL.addJoin(mandateFieldsJoin);
            Criteria mandatoryFieldsCriteria = new Criteria(Column.getColumn("Transition_Mandatefields","MANDATORY_FIELDS"), "*"+fieldApiName+"*", 2);
            mandatoryFieldsCriteria = mandatoryFieldsCriteria.or(new Criteria(Column.getColumn("Transition_Mandatefields","OPTIONAL_FIELDS"), "*"+fieldApiName+"*", 2));

            if(ruleIds.size() > 0){
                Join beforeRuleJoin = new Join("Transition","Transition_BeforeRule",new String[]{"TRANSITIONID"},new String[]{"TRANSITIONID"},1);
                transitionSQL.addJoin(beforeRuleJoin);
                Join duringRuleJoin = new Join("Transition","Transition_PreRule",new String[]{"TRANSITIONID"},new String[]{"TRANSITIONID"},1);
                transitionSQL.addJoin(duringRuleJoin);
                Join afterRuleJoin = new Join("Transition","Transition_PostRule",new String[]{"TRANSITIONID"},new String[]{"TRANSITIONID"},1);
                transitionSQL.addJoin(afterRuleJoin);
                Criteria ruleCrit = new Criteria(Column.getColumn("Transition_BeforeRule","RULEID"), ruleIds.toArray(new Long[ruleIds.size()]), 8);
                ruleCrit = ruleCrit.or(new Criteria(Column.getColumn("Transition_PreRule","RULEID"), ruleIds.toArray(new Long[ruleIds.size()]), 8));
                ruleCrit = ruleCrit.or(new Criteria(Column.getColumn("Transition_PostRule","RULEID"), ruleIds.toArray(new Long[ruleIds.size()]), 8));
                // Rule ids widen the transition match: a transition qualifies if it names the
                // field or uses any of the given rules before, during or after it.
                mandatoryFieldsCriteria = mandatoryFieldsCriteria.or(ruleCrit);
            }

            transitionSQL.setCriteria(mandatoryFieldsCriteria);
            DerivedColumn column = new DerivedColumn("Transition",transitionSQL);
            Criteria transitionCriteria = new Criteria(Column.getColumn("Lifecycle_Transition_Map","TRANSITIONID"), column, 8);
            Join lifeCycleDraftJoin = new Join("Lifecycle","Lifecycle_Drafts",new String[]{"LIFECYCLEID"},new String[]{"LIFECYCLEID"},1);
            lifeCycleSql.addJoin(lifeCycleDraftJoin);
            lifeCycleSql.addSelectColumn(Column.getColumn("Lifecycle_Drafts","LIFECYCLEID"));
            Criteria draftCriteria = new Criteria(Column.getColumn("Lifecycle_Drafts","LIFECYCLEJSON"), "*"+fieldApiName+"*", 2);
            Criteria activeCriteria = new Criteria(Column.getColumn("Lifecycle","ISENABLED"),true,0);
            // Only enabled lifecycles are returned, and they match either through their draft JSON
            // or through a qualifying transition.
            activeCriteria = activeCriteria.and(draftCriteria.or(transitionCriteria));
            lifeCycleSql.setCriteria(activeCriteria);
            DataObject lcDO = DataAccessUtil.getInstance().get(lifeCycleSql);
            if(lcDO != null && lcDO.containsTable("Lifecycle")){
                // Keying by LIFECYCLEID collapses the repeated rows produced by the transition and
                // draft joins.
                HashMap<Long,String> lcNames = new HashMap<>();
                Iterator lcRows = lcDO.getRows("Lifecycle");
                while (lcRows.hasNext()){
                    Row lc = (Row) lcRows.next();
                    lcNames.put(lc.getLong("LIFECYCLEID"),lc.get("NAME").toString());
                }
                return lcNames;
            }
        }
        return  null;
    }

    /**
     * Never returns null. The result is empty when fieldApiName is null or nothing matches.
     * Otherwise it maps RULE_TYPE to rule id and name.
     */
    public HashMap<String,HashMap<Long,String>> getRulesUsingThisField(String fieldApiName) throws Exception{
        HashMap<String,HashMap<Long,String>> fieldUsageMap = new HashMap<>();
        if(fieldApiName != null){
            SelectQueryImpl ruleSql = new SelectQueryImpl(Table.getTable("WFRule"));
            ruleSql.addSelectColumn(Column.getColumn("WFRule", "RULEID"));
            ruleSql.addSelectColumn(Column.getColumn("WFRule", "NAME"));
            ruleSql.addSelectColumn(Column.getColumn("WFRule", "RULE_TYPE"));

            Join join1 =  new Join("WFRule","WFRule_Action_Map", new String[]{"RULEID"},new String[]{"RULEID"},1);
            ruleSql.addJoin(join1);
            join1 = new Join("WFRule_Action_Map","WFAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, 1);
            ruleSql.addJoin(join1);
            join1 = new Join("WFAction","WFFieldUpdateAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, 1);
            ruleSql.addJoin(join1);

            Long moduleId = WorkFlowRuleUtil.getModuleId("request");

            Criteria ruleModCrit = new Criteria(Column.getColumn("WFRule", "MODULEID"), moduleId, 0);
            ruleModCrit = ruleModCrit.and(new Criteria(Column.getColumn("WFRule", "CRITERIAJSON"), "*" + fieldApiName + "*", 2));
            Criteria ruleActionCrit = new Criteria(Column.getColumn("WFFieldUpdateAction", "FIELD_NAME"), "*" + fieldApiName + "*", 2);
            Criteria criteria = ruleModCrit.or(ruleActionCrit);

            // Also match rules whose sub-rules reference the field
            join1 = new Join("WFRule_Action_Map","WFActionSubRule", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, 1);
            ruleSql.addJoin(join1);
            // The same rule tables are joined a second time under aliases, so sub-rule rows can be
            // filtered separately from the parent rule's own rows.
            join1 = new Join("WFActionSubRule","WFRule", new String[]{"SUBRULEID"}, new String[]{"RULEID"},"WFActionSubRule","WFRULE_ALIAS", 1);
            ruleSql.addJoin(join1);
            join1 = new Join("WFRule","WFRule_Action_Map", new String[]{"RULEID"}, new String[]{"RULEID"},"WFRULE_ALIAS","WFRULE_ACTION_MAP_ALIAS", 1);
            ruleSql.addJoin(join1);
            join1 = new Join("WFRule_Action_Map","WFAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"},"WFRULE_ACTION_MAP_ALIAS","WFACTION_ALIAS", 1);
            ruleSql.addJoin(join1);
            join1 = new Join("WFAction","WFFieldUpdateAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"},"WFACTION_ALIAS","WFFIELDUPDATEACTION_ALIAS", 1);
            ruleSql.addJoin(join1);

            ruleModCrit = new Criteria(Column.getColumn("WFRULE_ALIAS", "MODULEID"), moduleId, 0);
            ruleModCrit = ruleModCrit.and(new Criteria(Column.getColumn("WFRULE_ALIAS", "CRITERIAJSON"), "*" + fieldApiName + "*", 2));
            ruleActionCrit = new Criteria(Column.getColumn("WFFIELDUPDATEACTION_ALIAS", "FIELD_NAME"), "*" + fieldApiName + "*", 2);
            ruleModCrit = ruleModCrit.or(ruleActionCrit);
            // A rule matches when its own criteria or field update mentions the field, or when one
            // of its sub-rules does.
            criteria = criteria.or(ruleModCrit);
            // This condition is ANDed onto the whole OR, so only top-level rules are returned,
            // including those matched through a sub-rule.
            criteria = criteria.and(new Criteria(Column.getColumn("WFRule", "IS_SUBRULE"), false, 0));

            ruleSql.setCriteria(criteria);
            DataObject ruleDO = DataAccessUtil.getInstance().get(ruleSql);
            if(ruleDO != null && ruleDO.containsTable("WFRule")){
                Iterator ruleRows = ruleDO.getRows("WFRule");
                while (ruleRows.hasNext()){
                    Row rule = (Row) ruleRows.next();
                    String rule_type = rule.getString("RULE_TYPE");
                    Long ruleId = rule.getLong("RULEID");
                    String ruleName = rule.getString("NAME");
                    // Rules are grouped by RULE_TYPE, and a rule id seen twice keeps its last
                    // name.
                    if(fieldUsageMap.containsKey(rule_type)){
                        HashMap<Long,String> ruleMap = fieldUsageMap.get(rule_type);
                        ruleMap.put(ruleId,ruleName);
                        fieldUsageMap.put(rule_type,ruleMap);
                    }else{
                        HashMap<Long,String> ruleMap = new HashMap<>();
                        ruleMap.put(ruleId,ruleName);
                        fieldUsageMap.put(rule_type,ruleMap);
                    }
                }
            }
        }
        return fieldUsageMap;
    }
    
    /**
     * The request is ignored here, and every site is returned.
     */
    protected Map getSitesToLoadAllowedValues(HttpServletRequest request) throws Exception {
        return HdServiceDeskUtil.getInstance().getAllSite(true);
    }

    protected void modifyFieldDetails(FieldDetail fdCloned) throws Exception {
        
    }
    
    /**
     * Each key becomes an object with "id" set to the key. A JSONObject value has its entries
     * copied alongside "id", and any other value goes under "name". For example, {"5":"Low"} gives
     * [{"id":"5","name":"Low"}], and {"7":{"name":"High"}} gives [{"id":"7","name":"High"}]. A
     * child key "id" overwrites the parent key. A null jObj gives an empty list.
     */
    public ArrayList<JSONObject> getArrayFromObject(JSONObject jObj) {
    	ArrayList<JSONObject> arrObj = new ArrayList<>();
    	if(jObj != null) {
	    	Iterator<String> keys = jObj.keys();
	    	while(keys.hasNext()) {
				String key = keys.next();
				Object value = jObj.get(key);
				JSONObject toAdd = new JSONObject();
				toAdd.put("id", key);
				if(value instanceof JSONObject) {
					JSONObject childObj = (JSONObject) value;
					Iterator<String> childKeys = childObj.keys();
					while(childKeys.hasNext()) {
						String childObjectKey = childKeys.next();
						Object chileObjvalue = childObj.get(childObjectKey);
						// Child entries are written after "id", so they take precedence on a key
						// clash.
						toAdd.put(childObjectKey, chileObjvalue);
					}
				} else {
					toAdd.put("name", value);
				}
				arrObj.add(toAdd);
			}
    	}
    	return arrObj;
    }
    
    public String getDisplayNameForUdfName(String apiFieldName) throws Exception {
    	try {
    		// The id is the third "_"-separated token, so "udf_long_301" gives 301. Names with
    		// fewer tokens, or a non-numeric third token, throw and fall back below.
    		Long columnAliasesId = Long.parseLong(apiFieldName.split("_")[2]);
	    	DataObject colAliasDO =  RequestTemplateCacheUtil.getInstance().getAllUDFDOFromCache();
    		if(!colAliasDO.containsTable("ColumnAliases")){
    			return apiFieldName;
    		}
    		Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasesId, 0);
    		// A missing row throws, and the catch returns the API name unchanged.
    		return colAliasDO.getRow("ColumnAliases", crit).getString("ALIASNAME");
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
		// Any failure returns the input, so callers always get a non-null label when apiFieldName
		// is non-null.
		return apiFieldName;
    }

    /**
     * Returns null when fieldApiName is null or the result has no TimerAction table. ruleIds must
     * be non-null.
     */
    public HashMap<Long, String> getTimerActionsHavingField(String fieldApiName, ArrayList<Long> ruleIds) throws Exception{
        if(fieldApiName != null){
            SelectQueryImpl timerActionSql = new SelectQueryImpl(Table.getTable("TimerAction"));
            timerActionSql.addSelectColumn(Column.getColumn("TimerAction","TIMERID"));
            timerActionSql.addSelectColumn(Column.getColumn("TimerAction","NAME"));

            Join timerStageJoin = new Join("TimerAction","TimerStages",new String[]{"TIMERID"},new String[]{"TIMERID"},1);
            timerActionSql.addJoin(timerStageJoin);
            timerActionSql.addSelectColumn(Column.getColumn("TimerStages","ID"));

            // A timer matches when the field appears in its initial criteria or in any stage's
            // initial delay config.
            Criteria timerInitCriteria = new Criteria(Column.getColumn("TimerAction","INIT_CRITERIA"), "*"+fieldApiName+"*", 2);
            timerInitCriteria = timerInitCriteria.or(new Criteria(Column.getColumn("TimerStages","INITIAL_DELAY_CONFIG"), "*"+fieldApiName+"*", 2));
            if(ruleIds.size() > 0){
                SelectQuery duringRuleQry = new SelectQueryImpl(Table.getTable("TimerStageDuringRuleMap"));
                duringRuleQry.addSelectColumn(Column.getColumn("TimerStageDuringRuleMap","STAGEID"));
                duringRuleQry.setCriteria(new Criteria(Column.getColumn("TimerStageDuringRuleMap","RULEID"), ruleIds.toArray(new Long[ruleIds.size()]), 8));
                DerivedColumn column = new DerivedColumn("TimerStages",duringRuleQry);
                Criteria ruleCrit = new Criteria(Column.getColumn("TimerStages","ID"),column, 9);

                SelectQuery afterRuleQry = new SelectQueryImpl(Table.getTable("TimerStageAfterRuleMap"));
                afterRuleQry.addSelectColumn(Column.getColumn("TimerStageAfterRuleMap","STAGEID"));
                afterRuleQry.setCriteria(new Criteria(Column.getColumn("TimerStageAfterRuleMap","RULEID"), ruleIds.toArray(new Long[ruleIds.size()]), 8));
                DerivedColumn column1 = new DerivedColumn("TimerStages",afterRuleQry);
                ruleCrit = ruleCrit.and(new Criteria(Column.getColumn("TimerStages","ID"),column1, 9));

                // Unlike getLifeCyclesHavingField, the rule criteria here are ANDed onto the field
                // match, so they narrow the result rather than widen it.
                timerInitCriteria = timerInitCriteria.and(ruleCrit);
            }

            timerActionSql.setCriteria(timerInitCriteria);
            DataObject timerDO = DataAccessUtil.getInstance().get(timerActionSql);
            if(timerDO != null && timerDO.containsTable("TimerAction")){
                // Keying by TIMERID collapses the one row per stage that the TimerStages join
                // produces.
                HashMap<Long,String> timerNames = new HashMap<>();
                Iterator timerRows = timerDO.getRows("TimerAction");
                while (timerRows.hasNext()){
                    Row timerRow = (Row) timerRows.next();
                    timerNames.put(timerRow.getLong("TIMERID"),timerRow.get("NAME").toString());
                }
                return timerNames;
            }
        }
        return  null;
    }
}
