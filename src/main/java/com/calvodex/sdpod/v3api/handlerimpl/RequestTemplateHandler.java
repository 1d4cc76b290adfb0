/*
 * Serves the v3 API for request templates. It decides who may read a template, which templates
 * appear in lookup lists, how those lists sort, and what a single template's JSON holds.
 * isAuthorized and getBaseCriteriaForAllowedValues both start from the parent class's result and
 * change it based on the calling context: the "for" or context parameter, the parent entity from
 * navigation info, and whether the caller is a technician, requester or system user. convertToJSON
 * fetches full template details through an internal v3 GET call and then prunes layouts and keys
 * by user type. removeInvalidFieldAndGetFieldNames and getUnwantedFieldsForReq supply the field
 * sets it uses for requesters.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.RequestMaintenanceUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateAPIHandler;
import com.calvodex.servicedesk.utils.RequestTemplateQueryUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each override defers to AdminEntityHandler, either first or last, and only narrows, replaces or
 * reshapes what the parent produces for the request template entity.
 */
public class RequestTemplateHandler extends AdminEntityHandler {

    private static Logger logger = Logger.getLogger(RequestTemplateHandler.class.getName());
    /**
     * Keys of the template JSON that convertToJSON reads or strips; REQUESTER_LAYOUT is the layout
     * name removed for technicians.
     */
    private static final String SECTIONS = "sections";
    private static final String REQUESTER_LAYOUT = "requester_layout";
    private static final String USER_GROUPS = "user_groups";
    private static final String SUPPORT_GROUPS = "support_groups";
    private static final String APPROVAL_CONFIGURATIONS = "approval_configurations";
    private static final String TASK_CONFIGURATIONS = "task_configurations";
    private static final String LAYOUTS = "layouts";

    public RequestTemplateHandler(Entity ent) {
        super(ent);
    }

    /**
     * Takes the parent's decision as the default. When the call runs under a parent "request" that
     * has no id, meaning a request being created, the user's availability check on the template
     * replaces that decision entirely, so it can grant or deny whatever the parent returned.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        Boolean result = super.isAuthorized(info, definedRoles, eob, apiRequest);
        if(HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDAdmin")){
            if (apiRequest.inputData.getInputJSON() != null) {
                String apiContext = apiRequest.inputData.getInputJSON().optString("for");
                // An SDAdmin caller previewing a template keeps the parent's result and skips the
                // per-user availability check below.
                if (apiContext != null && "preview_template".equals(apiContext)) {
                    return result;
                }
            }
        }
        Long parentID = null;
        String parentEntity = null;
        //Check for associated templates inside request
        NavigationInfo navInfo = info.parentInfo;
        if (navInfo != null) {
            parentID = navInfo.getParentId();
            parentEntity = navInfo.getParentEntity() != null ? navInfo.getParentEntity().getName() : null;
            Long templateID = null;
            // For the allowed-values convenience operation the template id is parsed from the
            // operation parameter with Long.parseLong, which throws on non-numeric text; otherwise
            // the path's entity id is used.
            if (apiRequest.convenienceOperationName != null && PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName) == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES) {
                templateID = apiRequest.convenienceOperationParam != null ? Long.parseLong(apiRequest.convenienceOperationParam) : null;
            } else {
                templateID = apiRequest.entityId;
            }
            // Example: a GET for template 42 under request with parentID null sets result to
            // checkTemplateAvailability4User(42); with a request id present, the parent's result
            // stands.
            if (templateID != null && parentEntity != null && "request".equals(parentEntity) && parentID == null) {
                result = ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateID);
            }
        }
        return result;
    }

    /** A new template's requests start at Open, the default status the new-request page reads (WOTemplateUtil.setTemplateDefaultValues). */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dobj = super.convertToDO(apiRequest);
        Row row = dobj.getRow("RequestTemplate_Fields");
        // Overwrites whatever STATUSID the parent built from the input with the id of the status
        // named Open before the object is saved.
        row.set("STATUSID", HdServiceDeskUtil.getInstance().getStatusID("Open"));
        dobj.updateRow(row);
        return dobj;
    }

    /**
     * Adds filters on RequestTemplate_List to the parent's criteria, which may be null, in three
     * contexts. The first is technician list-view or advanced-search filters, which returns at
     * once. The second is lookups referred from request or request_task_template. The third is
     * lookups referred from service_template_sla_association. Outside these contexts the parent's
     * criteria are returned unchanged.
     */
    @Override
    public Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        Criteria baseCriteria = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
        String forParam = null;
        Boolean systemTech = false;
        if (apiRequest != null) {
            forParam = apiRequest.inputData.getContextParam();
            // Technician filter pickers hide the "Default Service Item" template, keep only
            // templates the user's template criteria allow, and hide catalog templates while the
            // service catalog module is off.
            if (("list_view_filter".equals(forParam) || "advanced_search_filter".equals(forParam)) && HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
                Criteria cri = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Service Item", QueryConstants.NOT_EQUAL);
                cri = cri.and(RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(apiRequest.userId));
                if (!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
                    cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), false, QueryConstants.EQUAL));
                }
                // The parent can return null, so the new criteria then stand alone instead of
                // being AND-ed.
                baseCriteria = (baseCriteria == null) ? cri : baseCriteria.and(cri);
                return baseCriteria;
            }
        }

        // When apiRequest is null, forParam stays null and this branch still applies; only
        // listview_criteria skips it. The filters start from templates that are not deleted and
        // not INACTIVE.
        if (("request".equalsIgnoreCase(referringEntity.getName()) || "request_task_template".equalsIgnoreCase(referringEntity.getName())) && !"listview_criteria".equals(forParam)) {
            //Criteria to get only active and not deleted templates
            Criteria cri = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), false, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "INACTIVE", QueryConstants.NOT_EQUAL));
            // Criteria to get site templates and show the available templates for the logged in user
            if (!ServiceDeskUtil.getInstance().isSystemUserInAPI() && !"request_task_template".equalsIgnoreCase(referringEntity.getName())) {
                Criteria allowedTemplatesCriteria = RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
                if (referringEntityId != null) {
                    Long woTemplateId = ServiceTemplateUtil.getInstance().getTemplateForWorkOrder(referringEntityId.toString());
                    if (woTemplateId != null) {
                        allowedTemplatesCriteria = allowedTemplatesCriteria.or(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), woTemplateId, QueryConstants.EQUAL));
                    }
                }
                cri = cri.and(allowedTemplatesCriteria);
            }
            //Criteria to get only active service categories templates
            ArrayList<Long> serviceIds = ServiceCatalogUtil.getInstance().getActiveServiceIds();
            // A template passes if it has no parent service or its parent service is active. With
            // no active services the IN clause is not added, so only templates without a parent
            // service remain.
            Criteria categoryActiveCri = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), null, QueryConstants.EQUAL);
            if(!serviceIds.isEmpty()){
                categoryActiveCri = categoryActiveCri.or(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceIds.toArray(), QueryConstants.IN);
            }
            cri = cri.and(categoryActiveCri);
            //Criteria to remove default template
            cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Service Item", QueryConstants.NOT_EQUAL));

            boolean templatesNotAllowed = false;
            Long currValInDB = null;
            // Only an existing request with a current template value reaches the catalog rules. If
            // that template is not a catalog template, neither these rules nor the module-off
            // filter in the else branch are added.
            if (referringEntityId != null && currentValueInDB != null && currentValueInDB.size() > 0) {
                currValInDB = currentValueInDB.get(0);
                if (ServiceCatalogUtil.getInstance().isCatalogTemplate(currValInDB)) { //If catalog template is currently associated, allow the current template to be displayed in the lookup
                    DataObject dataObject = WorkOrderOperationUtil.getInstance().getWorkOrderBaseDO(referringEntityId);
                    Long statusId = (Long) dataObject.getFirstValue("WorkOrderStates", "STATUSID");
                    // Pending requests may switch template types. allowedType becomes "incident"
                    // if conversion to incident is allowed, and "service" if nobody has approved
                    // level one and the catalog module is on; both together give "all", which adds
                    // no catalog filter. Example: both checks pass, so null becomes "incident" and
                    // then "all".
                    if (HdServiceDeskUtil.getInstance().getIsPending(statusId)) { // If status is pending, allow changing between incident and catalog templates where permitted
                        String allowedType = null;
                        if (WorkOrderOperationUtil.getInstance().isSRAllowedToConvertAsIncident(referringEntityId, dataObject, ServiceDeskUtil.getInstance().getUserIdFromAPIContext())) {
                            allowedType = "incident";
                        }
                        if (!RequestMLAUtil.getInstance().hasAnyoneApprovedLevelOne(referringEntityId) && ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
                            allowedType = (allowedType == null) ? "service" : "all";
                        }
                        if (allowedType == null) { // No conversion allowed, so no templates are listed
                            templatesNotAllowed = true;
                        } else if ("incident".equals(allowedType)) { // Only incident templates besides the currently associated template
                            cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), false, QueryConstants.EQUAL));
                        } else if ("service".equals(allowedType)) {
                            cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), true, QueryConstants.EQUAL));
                        }
                        Criteria existingTemplateCri = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), currValInDB, QueryConstants.EQUAL);
                        // The current template is placed outside the other filters with OR, so it
                        // is listed even when it fails them, such as the inactive or site checks.
                        cri = existingTemplateCri.or(cri);
                    } else {
                        // A catalog template on a request that is not pending allows no template
                        // change.
                        templatesNotAllowed = true;
                    }
                }
            } else {
                // New requests, or requests with no current value, hide catalog templates while
                // the service catalog module is off.
                if (!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
                    cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), false, QueryConstants.EQUAL));
                }
            }
            if (templatesNotAllowed) {
                // Replaces cri rather than narrowing it: every filter built above, including the
                // current-template OR, is dropped in favour of a single TEMPLATEID match on -1.
                cri = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), -1, QueryConstants.EQUAL);
            }
            if (baseCriteria != null) {
                baseCriteria = baseCriteria.and(cri);
            } else {
                baseCriteria = cri;
            }
        }
        // SLA association lookups keep only catalog templates, AND-ed onto the parent's criteria.
        if ("service_template_sla_association".equals(referringEntity.getName())) {
            Criteria isServiceTemplateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.TRUE, QueryConstants.EQUAL);
            baseCriteria = baseCriteria.and(isServiceTemplateCrit);
            if(apiRequest.navigationInfo != null) {
                NavigationInfo grandParentInfo = apiRequest.navigationInfo.getGrandParentInfo();
                // Reached through an SLA, found in the grandparent navigation info, templates
                // already tagged to that SLA are excluded. An empty tag list adds no NOT_IN
                // clause.
                if (grandParentInfo != null && "sla".equals(grandParentInfo.getParentEntity().getName())) {
                    Long slaId = grandParentInfo.getParentId();
                    // Fetching list of templates tagged to a specific SLA
                    List<Long> associatedTemplates = ServiceTemplateUtil.getInstance().getAssociatedTemplates(slaId);

                    if(associatedTemplates.size() > 0){
                        // Excluding tagged service templates from type search - template lookup by default
                        Criteria excludeTemplatesCrit =  new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), associatedTemplates.toArray(), QueryConstants.NOT_IN);
                        baseCriteria = baseCriteria.and(excludeTemplatesCrit);
                    }
                }
            }
        }
        return baseCriteria;
    }

    @Override
    protected String[] getFieldsForAllowedValues() {
        // Reads the request from APIContext rather than from a parameter. Request lookups get
        // display fields including image and service_category, SLA association lookups get id,
        // name, service_category and inactive, and every other caller gets the parent's defaults.
        APIRequest request = APIContext.getAPIRequest();
        if(request.navigationInfo!=null && request.navigationInfo.getParentEntity()!=null) {
            String parentEntityName = request.navigationInfo.getParentEntity().getName();
            if ("request".equals(parentEntityName)) {
                return new String[]{"id", "name", "description", "is_service_template", "image", "service_category"};
            }
            if("service_template_sla_association".equals(parentEntityName)){
                return new String[]{"id","name","service_category","inactive"};
            }
           
        }
        return super.getFieldsForAllowedValues();
    }

    /**
     * Rewrites sort fields before the parent applies them. With catalog reordering on, a list with
     * no sort at all defaults to sort_index. With it off, sort_index and
     * service_category.sort_index are mapped to their name fields.
     */
    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        boolean customOrdered = false;
        try {
            //Check if custom sorting is enabled
            if (ServiceCatalogUtil.getInstance().isReorderEnabled()) {
                customOrdered = true;
            }
        } catch (Exception e) {
            // A failure reading the reorder setting is printed and treated as reordering off, so
            // listing continues.
            e.printStackTrace();
        }
        String sortField = input.getSortField();
        JSONArray sortFields = input.getSortFields();
        //If custom sorting is enabled, sort by sort_index when no sort is given
        if (customOrdered) {
            if (sortField == null && (sortFields == null || sortFields.length() == 0)) {
                input.setSortField("sort_index");
            }
        } else { //Otherwise sort by name instead of sort_index
            if ("service_category.sort_index".equals(sortField)) {
                input.setSortField("service_category.name");
            }
            if ("sort_index".equals(sortField)) {
                input.setSortField("name");
            }
            // Renames each entry of the multi-field sort in place. Example:
            // {"field":"service_category.sort_index"} becomes {"field":"service_category.name"}.
            for (int i = 0; sortFields != null && i < sortFields.length(); i++) {
                JSONObject obj = sortFields.getJSONObject(i);
                String fieldName = obj.get("field").toString();
                if ("service_category.sort_index".equals(fieldName)) {
                    obj.put("field", "service_category.name");
                }
                if ("sort_index".equals(fieldName)) {
                    obj.put("field", "name");
                }
            }
        }
        super.handleSortField(input, query);
    }

    /**
     * Builds the single-template response from an internal v3 GET call, not from dobj, which only
     * needs a RequestTemplate_List row for its TEMPLATEID. The returned JSON is then filtered by
     * user type. A missing row or a non-200 status raises SDPAPIException 4001, and denied
     * maintenance access raises 4002.
     */
    public EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception{
        logger.log(Level.INFO,"Inside convertToJSON - RequestTemplateHandler");
        EntityBeanObject entityBean = EntityBeanObject.getNewBeanObject(entity);
        NavigationInfo navInfo = apiRequest.navigationInfo;
        Long parentID = navInfo != null ? navInfo.getParentId() : null;
        if (dobj.containsTable("RequestTemplate_List")) {
            Long id = (Long) dobj.getFirstValue("RequestTemplate_List", "TEMPLATEID");
            HashMap entityMap = new HashMap();
            String templateStr = null;
            // Under a request with an id, the path uses the request's id, not the template's, and
            // the response holds an array under request_templates. The plain path by template id
            // returns one object under request_template.
            if (navInfo != null && navInfo.getParentEntity() != null && navInfo.getParentEntity().getName().equals("request") && parentID != null) {
                entityMap.put("entity", "request_template_request");
                entityMap.put("id", parentID);
                templateStr = "request_templates";
            } else if (navInfo != null && navInfo.getParentEntity() != null && navInfo.getParentEntity().getName().equals("request_maintenance") && parentID != null) {
                // Under a request maintenance record, access to this template is checked first and
                // the path then addresses the template by its own id.
                boolean hasMaintenanceAccess = RequestMaintenanceUtil.getInstance().checkMaintenanceAccessForTemplate(parentID, id);
                if(!hasMaintenanceAccess){
                    throw new SDPAPIException(4002);
                }
                entityMap.put("entity", "request_template_maintenance");
                entityMap.put("id", id);
                templateStr = "request_templates";
            } else {
                entityMap.put("entity", "request_templates");
                entityMap.put("id", id);
                templateStr = "request_template";
            }
            LinkedList inputLinkedList = new LinkedList();
            inputLinkedList.add(entityMap);
            JSONObject templateInfo = null;
            // The linked list holds one entity/id map that forms the internal call's path.
            org.json.JSONObject templateDetails = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET", inputLinkedList, null);
            org.json.JSONObject response= (templateDetails!=null)?templateDetails.optJSONObject("response_status"):null;
            org.json.JSONArray responseMsg= (response!=null)?response.optJSONArray("messages"):null;
            org.json.JSONObject msg= null;
            if(responseMsg != null){
                msg = responseMsg.optJSONObject(0);
            }
            // Only the first message's status code decides success. A 200 response without the
            // expected key still returns an empty bean.
            if(msg!=null && msg.optString("status_code").equals("200")){
                if(templateDetails.has(templateStr)){
                    if(templateStr.equals("request_template")){
                        templateInfo = templateDetails.optJSONObject(templateStr);
                    }
                    else{
                        JSONArray templateInfoArr = templateDetails.optJSONArray(templateStr);
                        if(templateInfoArr != null){
                            templateInfo = templateInfoArr.optJSONObject(0);
                        }
                    }
                    Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
                    if (userId == null) {
                        // With no user in the API context, the system user's type drives the
                        // filtering below.
                        userId = HdServiceDeskUtil.getInstance().getSystemUser();
                    }
                    String userType = ServiceDeskUtil.getInstance().getUserType(userId);
                    JSONArray all_layouts = (templateInfo != null) ? templateInfo.optJSONArray(LAYOUTS) : null;
                    JSONObject requestInfo = (templateInfo != null) ? templateInfo.optJSONObject("request") : null;
                    JSONArray sections = null;
                    Set fieldArray = null;
                    boolean isRequester = false;
                    // Technicians lose the requester layout along with group, approval and task
                    // configurations and creation details. Requesters are only flagged here and
                    // pruned after the layout scan.
                    if ("Technician".equals(userType) && templateInfo != null) {
                        if (all_layouts != null) {
                            int req_index = RequestTemplateAPIHandler.getInstance().getLayoutIndex(all_layouts, REQUESTER_LAYOUT);
                            all_layouts.remove(req_index);
                        }
                        templateInfo.remove(USER_GROUPS);
                        templateInfo.remove(SUPPORT_GROUPS);
                        templateInfo.remove(APPROVAL_CONFIGURATIONS);
                        templateInfo.remove("created_by");
                        templateInfo.remove("created_time");
                        templateInfo.remove(TASK_CONFIGURATIONS);
                    } else if("Requester".equals(userType)) {
                        isRequester = true;
                    }
                    if (all_layouts != null) {
                        for (int i = 0; i < all_layouts.length(); i++) {
                            JSONObject layout = all_layouts.optJSONObject(i);
                            String layout_name = layout != null ? layout.optString("name") : null;
                            // Picks the first layout whose name contains the lower-cased user
                            // type. Example: type Requester gives "requester", which matches
                            // requester_layout. That layout's sections are pruned in place and its
                            // field names are collected.
                            if (layout_name != null && layout_name.contains(userType.toLowerCase())) {
                                sections = layout.optJSONArray(SECTIONS);
                                if (sections != null) {
                                    fieldArray = removeInvalidFieldAndGetFieldNames(sections);
                                }
                                break;
                            }
                        }
                    }
                    // Requesters keep only request keys named in their layout. Example: fields
                    // {subject, udf_x} and request {subject, priority, udf_fields:{udf_x, udf_y}}
                    // remove priority and udf_y, and udf_fields stays because udf_x remains.
                    if (fieldArray != null && isRequester && requestInfo != null) {
                        Set<String> unwantedFields = new HashSet<>();
                        getUnwantedFieldsForReq(requestInfo, fieldArray, unwantedFields);
                        Iterator itr = unwantedFields.iterator();
                        JSONObject udfRequestObj = requestInfo.optJSONObject("udf_fields");
                        while (itr.hasNext()) {
                            String field = (String) itr.next();
                            if (field.startsWith("udf_")) {
                                if(udfRequestObj != null) {
                                    udfRequestObj.remove(field);
                                }
                            } else {
                                requestInfo.remove(field);
                            }
                        }
                        // A udf_fields object emptied by the removals is dropped from the request.
                        if (udfRequestObj != null && udfRequestObj.length() == 0) {
                            requestInfo.remove("udf_fields");
                        }
                    }
                    if (templateInfo != null) {
                        // Copies every remaining top-level key of the template, including the
                        // pruned layouts and request, into the bean.
                        Iterator itr = templateInfo.keySet().iterator();
                        while (itr.hasNext()) {
                            String key = (String) itr.next();
                            entityBean.put(key, templateInfo.get(key));
                        }
                    }
                }
                // The result is a fresh bean merged from the filled one rather than the filled
                // bean itself.
                EntityBeanObject newBean = EntityBeanObject.getNewBeanObject(entity);
                newBean.merge(entityBean);
                return newBean;
            }
            else{
                logger.log(Level.INFO, "Error occurred while fetching template details using internal API call");
                String errorMsg = msg.get("message").toString();
                throw new SDPAPIException(errorMsg, 4001);
            }
        } else {
            logger.log(Level.INFO, "Invalid DataObject - Request template details cannot be found");
            throw new SDPAPIException(4001);
        }
    }

    /**
     * Walks every section's fields and collects each field name into a set. When sites are
     * disabled, a field named site (in any case) is removed from the caller's sections array in
     * place. Its name is still added to the set, since the add runs after the removal.
     */
    public Set removeInvalidFieldAndGetFieldNames(JSONArray sections) throws Exception{
        Set fieldArray = new HashSet();            
        for (int j = 0; j< sections.length(); j++){
            JSONObject section = sections.optJSONObject(j);
            JSONArray fields = (section != null) ? section.optJSONArray("fields") : null;
            if(fields != null){
                for(int i = 0; i < fields.length(); i++){
                    JSONObject field = fields.optJSONObject(i);
                    String fieldName = (field != null) ? field.optString("name") : null;
                    if(fieldName != null && fieldName.equalsIgnoreCase("site")){
                        Boolean siteCheck = ServiceDeskUtil.getInstance().isSiteEnabled();
                        if(!siteCheck){
                            // Step back so the element shifted into this index is not skipped
                            if(fields.length() == 1){
                                sections.remove(j);
                                j--;
                            }
                            else{
                                fields.remove(i);
                                i--;
                            }     
                        }
                    }
                    if(fieldName != null && !fieldArray.contains(fieldName)){
                        fieldArray.add(fieldName);
                    }
                }
            }
        }
        logger.log(Level.FINE,"valid fields in entity GET for request template : {0}", fieldArray);
        return fieldArray;
    }

    /**
     * Adds to unwantedFields every key of requestObj that fieldArray lacks, recursing into the
     * nested udf_fields object and checking its keys against the same set. The udf_fields key
     * itself is never added. Results accumulate in the caller's set, which must be non-null.
     */
    public void getUnwantedFieldsForReq(JSONObject requestObj, Set fieldArray, Set unwantedFields) throws Exception{
        Iterator fieldItr = requestObj.keySet().iterator();
        while(fieldItr.hasNext()){
            String field = (String) fieldItr.next();
            if(field != null && field.equals("udf_fields")) {
                JSONObject udfFieldObj = requestObj.optJSONObject("udf_fields");
                if(udfFieldObj != null) {
                    getUnwantedFieldsForReq(udfFieldObj, fieldArray, unwantedFields);
                }
            }
            else if(field != null && !fieldArray.contains(field)){
                unwantedFields.add(field);
            }
        }
    }
}
