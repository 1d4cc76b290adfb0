package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.FieldDetail;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateAPIHandler;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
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

}
