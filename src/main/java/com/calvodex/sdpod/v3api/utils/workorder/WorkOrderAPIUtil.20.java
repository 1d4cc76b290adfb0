package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.sdpapi.v3.util.links.LinksAPIUtil;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {

    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());
    /**
     * Returns false when no ColumnAliases row matches or when any lookup fails, since exceptions
     * are only printed.
     */
    public boolean getUDFPIIinfo(String field_name,String tableName)
    {
        boolean is_pii = false;
        try
        {
            Long columnAliasId = getInstance().getColumnAliasIdFromFieldName(field_name);

            DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);

            Criteria udfCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasId, 0);
            Row udfRow = udfDO.getRow("ColumnAliases", udfCriteria);
            if (udfRow != null)
            {
                // A null IS_PII fails the unboxing and lands in the catch, so the result stays
                // false.
                is_pii =  (Boolean) udfRow.get("IS_PII");

            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return is_pii;
    }

    /**
     * A new list is built on every call, so a caller can change it without affecting others.
     */
    public static ArrayList<String> getAllowedRulesToLoadServiceUDF() {
        ArrayList<String> list = new ArrayList<>();
        list.add("lifecycle");
        list.add("service_request_business_rule.criteria");
        list.add("service_request_business_rule.field_update");
        list.add("request_custom_trigger.criteria");
        list.add("request_timer.criteria");
        list.add("request_pre_rule.criteria");
        list.add("request_pre_rule.field_update");
        list.add("request_post_rule.criteria");
        list.add("request_timer.initial_delay_configuration");
        return list;
    }

    /**
     * Works on a copy made through toString, so the caller's fields object is never changed.
     */
    public static JSONObject modifyRLCCriteriaAllowedFields(JSONObject fields, String ruleType) {
        JSONObject allowedFields = new JSONObject(fields.toString());

        // A null ruleType matches neither constant and gets every field back.
        if (("during".equals(ruleType)) || "before".equals(ruleType)) {
            allowedFields.remove("completed_time");
            allowedFields.remove("due_by_time");
            allowedFields.remove("resolved_time");
            allowedFields.remove("responded_time");
            allowedFields.remove("first_response_due_by_time");
        }
        return allowedFields;
    }

    /**
     * Builds the new request form: template details first, then each item named in "includes", and
     * current_time last.
     */
    public JSONObject getRequestNewFormJSON(APIRequest apiRequestInput) throws Exception {
        JSONObject responseObj = new JSONObject();
        APIRequest apiRequest = null;
        JSONObject inputData = apiRequestInput.inputData.getInputJSON();
        NavigationInfo navInfo = null;
        JSONArray inputArr = new JSONArray();
        inputArr = inputData.optJSONArray("includes");
        JSONObject templateJSON = inputData.optJSONObject("template");
        String forParam = inputData.optString("for");
        Long templateId = null;
        JSONObject templateInput = new JSONObject();
        Long userId = apiRequestInput.userId;
        Long lifeCycleId = null;
        Long templateStatusId = null;

        if (templateJSON != null) {
            // optLong yields 0 when "id" is missing, so templateId is non-null whenever a
            // "template" object is sent, and the template fetch below then runs with id 0.
            templateId = templateJSON.optLong("id");
            if (templateId != null) {
                templateInput.put("template", (Object) templateJSON);
            }
        }
            if (templateId != null) {
                JSONObject maintenanceJson = inputData.optJSONObject("request_maintenance");
                Long maintenanceId = null;
                if (maintenanceJson != null) {
                    // A "request_maintenance" object without "id" likewise gives 0, which still
                    // selects the maintenance path.
                    maintenanceId = maintenanceJson.optLong("id");
                }
                JSONObject input = new JSONObject();
                input.put("for",forParam);
                if (maintenanceId != null) {
                    navInfo = APIFrameworkUtil.getNavigationInfo("/request_maintenances/"+maintenanceId+"/template/" + templateId);
                    // The maintenance call passes no input, so "for" reaches only the plain
                    // request template call below.
                    apiRequest = SDPAPIUtil.invokeAPICall("request_template", templateId, EntityOperation.GET, null, navInfo, null, Boolean.FALSE, userId, false, null);
                }
                else {
                    navInfo = APIFrameworkUtil.getNavigationInfo("/requests/template/" + templateId);
                    apiRequest = SDPAPIUtil.invokeAPICall("request_template", templateId, EntityOperation.GET, input, navInfo, null, Boolean.FALSE, userId, false, null);
                }
                JSONObject templateResponseObj = apiRequest.er.getResultJSON(EntityOperation.GET);
                if (templateResponseObj.has("response_status")) {
                    JSONObject output = templateResponseObj.getJSONObject("response_status");
                    String status = output.getString("status");
                    // A failed template fetch returns the template response as it is, so no
                    // includes are processed and no current_time is added.
                    if ("failed".equals(status)) {
                        logger.log(Level.INFO, "RequestAPI::getRequestNewFormJSON :Error Occured " + templateResponseObj);
                        return templateResponseObj;
                    }
                    JSONObject templateDetailsJSON = templateResponseObj.getJSONObject("request_template");
                    responseObj.put("template", (Object) templateDetailsJSON);
                    if (templateDetailsJSON.has("lifecycle")) {
                        JSONObject rlcDetailJSON = templateDetailsJSON.optJSONObject("lifecycle");
                        if (rlcDetailJSON.has("id")) {
                            lifeCycleId = rlcDetailJSON.getLong("id");
                        }
                    }
                    if (templateDetailsJSON.has("request")) {
                        JSONObject requestDetailJSON = templateDetailsJSON.optJSONObject("request");
                        if (requestDetailJSON.has("status")) {
                            templateStatusId = requestDetailJSON.getJSONObject("status").getLong("id");
                        }

                        // For maintenance, users without the SDAdmin role and with restricted
                        // request access keep the template's site only if it is one of their own
                        // sites.
                        if ("maintenance".equals(forParam) && !(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && ServiceDeskUtil.getInstance()
                                .isRestrictedAccess("SDP_REQUEST", userId)){
                            if(requestDetailJSON.has("site")){
                                Long templateSiteId = requestDetailJSON.getJSONObject("site").getLong("id");
                                Vector<?> sites = ServiceDeskUtil.getInstance().getSites(userId, null, false);
                                if(!sites.contains(templateSiteId)){
                                    // templateDetailsJSON is already held by responseObj, so
                                    // removing the site here also removes it from the response.
                                    requestDetailJSON.remove("site");
                                }
                            }

                        }
                    }
                }
        }

            if (ServiceDeskUtil.isMSPLicense()) {
                // Runs after the template details are in responseObj, so the MSP hook can adjust
                // them.
                this.handleTemplateResponseForMSP(responseObj);
            }

            logger.log(Level.INFO, "RequestAPI::getRequestDetails :InputArr " + inputArr);
            // "includes" is optional; without it only template details and current_time are
            // returned.
            if(inputArr!=null) {
                for (int i = 0; i < inputArr.length(); i++) {
                    String key = inputArr.get(i).toString();
                    // A failure in one include is printed and skipped, so the other includes and
                    // current_time still go into the response.
                    try {
                        // metainfo needs a template; without a "template" object templateJSON is
                        // null and the resulting exception only skips this include.
                        if ("metainfo".equals(key) && templateJSON.has("id")) {
                            apiRequest = SDPAPIUtil.invokeAPICall("request", null, EntityOperation.GET, templateInput, null, "metainfo", Boolean.TRUE, userId, false, null);
                            JSONObject data = (JSONObject)apiRequest.er.getData();
                            if(data.has("fields")){
                                responseObj.put("metainfo",data.get("fields"));
                            }
                        } else if ("_links".equals(key)) {
                            JSONArray requestLinks = LinksAPIUtil.getInstance().getRequestLinksDetails(userId);
                            responseObj.put("_links", requestLinks);
                        } else if ("priority_matrices".equals(key)) {
                            navInfo = APIFrameworkUtil.getNavigationInfo("/priority_matrices");
                            JSONObject listInfo = new JSONObject();
                            // Only the first page of up to 100 priority matrices is returned,
                            // unlike statuses, which are paged.
                            listInfo.put("list_info", (Object) new JSONObject().put("row_count", 100));
                            APIRequest priorityMatrixJSONReq = SDPAPIUtil.invokeAPICall("priority_matrix", null, EntityOperation.GET, listInfo, navInfo, null, Boolean.TRUE, userId, false, null);
                            JSONObject priorityJSON = priorityMatrixJSONReq.result.getResultJSON(EntityOperation.GET);
                            if (priorityJSON.has("priority_matrices")) {
                                responseObj.put("priority_matrices", priorityJSON.getJSONArray("priority_matrices"));
                            }
                        } else if ("csi_model".equals(key)) {
                            APIRequest csiJSONReq = SDPAPIUtil.invokeAPICall("category", null, EntityOperation.GET, null, null, "get_csi_model", Boolean.TRUE, userId, false, null);
                            JSONObject csiJSON = csiJSONReq.result.getResultJSON(EntityOperation.GET);
                            if (csiJSON.has("csi_model")) {
                                responseObj.put("csi_model", csiJSON.getJSONObject("csi_model"));
                            }
                        } else if ("get_connected_nodes".equals(key) && lifeCycleId != null) {
                            JSONObject rlcInput = new JSONObject();
                            rlcInput.put("node_entity_id", "0");
                            JSONObject moduleJson = new JSONObject();
                            moduleJson.put("name", "request");
                            rlcInput.put("module", (Object) moduleJson);
                            String reqPath = "request_lifecycles/" + lifeCycleId + "/get_connected_nodes";
                            APIRequest rlcJSONReq = SDPAPIUtil.invokeConvenienceOperation("request_lifecycle", lifeCycleId, reqPath, EntityOperation.GET, rlcInput, userId, "get_connected_nodes", null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.valueOf(false));
                            JSONObject rlcJSON = rlcJSONReq.result.getResultJSON(EntityOperation.GET);
                            if (rlcJSON.has("statuses")) {
                                responseObj.put("get_connected_nodes", (Object) rlcJSON.get("statuses"));
                            }
                        } else if ("status_mandatory_fields".equals(key) && lifeCycleId != null) {
                            JSONObject rlcInput = new JSONObject();
                            // templateStatusId is null when the template request has no status,
                            // and org.json's put then leaves the key out.
                            rlcInput.put("status_id", (Object) templateStatusId);
                            rlcInput.put("template_id", (Object) templateId);
                            APIRequest rlcJSONReq = SDPAPIUtil.invokeAPICall("request", null, EntityOperation.GET, rlcInput, null, "status_mandatory_fields", Boolean.TRUE, userId, false, null);
                            JSONObject rlcJSON = rlcJSONReq.result.getResultJSON(EntityOperation.GET);
                            if (rlcJSON.has("status_mandatory_fields")) {
                                responseObj.put("status_mandatory_fields", (Object) rlcJSON.getJSONObject("status_mandatory_fields"));
                            }
                        } else if ("self_service_portal".equals(key)) {
                            HashMap parent = new HashMap();
                            parent.put("entity", "self_service_portal_settings");
                            LinkedList inputLinkedList = new LinkedList();
                            inputLinkedList.add(parent);
                            JSONObject output = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET_ALL", inputLinkedList, null);
                            if (output.has("self_service_portal_settings")) {
                                JSONArray portalArray = output.getJSONArray("self_service_portal_settings");
                                // Only the first portal settings entry is used; an empty array
                                // throws and this include is skipped.
                                responseObj.put("self_service_portal", portalArray.get(0));
                            }
                        }
                        else if("status".equals(key)){
                            if("maintenance".equals(forParam)){
                                navInfo = APIFrameworkUtil.getNavigationInfo("/request_maintenances/status");
                            }
                            else {
                                navInfo = APIFrameworkUtil.getNavigationInfo("/requests/status");
                            }
                            responseObj.put("status", getStatusAllowedValues(navInfo, null, forParam));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            responseObj.put("current_time", System.currentTimeMillis());
            return responseObj;
        }

    /**
     * Pages through status allowed values 100 at a time and joins every page into one array, in
     * the order they arrive.
     */
    public JSONArray getStatusAllowedValues(NavigationInfo navInfo, HashMap transientMap, String forParam) throws Exception {
        JSONObject input = new JSONObject();
        JSONObject listInfo = new JSONObject();
        listInfo.put("row_count",100);
        input.put("list_info", listInfo);
        if ("request_bulk_edit".equals(forParam)){
            input.put("for", "request_bulk_edit");
        }
        JSONArray allowedValues = new JSONArray();
        int startIndex = 1;
        boolean hasMoreRows = false;
        do {
            // listInfo is the same object stored in input, so setting start_index here changes the
            // next call's input: 1, 101, 201 and so on.
            listInfo.put("start_index", startIndex);
            APIRequest statusAllowedValuesRequest = SDPAPIUtil.invokeListAPICall("status", input,navInfo,null,null,null,Boolean.TRUE,Boolean.TRUE,"allowed_values",null,transientMap,Boolean.TRUE);
            JSONObject resultJSON = statusAllowedValuesRequest.result.getResultJSON(EntityOperation.GET);
            // The loop ends as soon as has_more_rows is false or absent.
            hasMoreRows = resultJSON.optJSONObject("list_info").optBoolean("has_more_rows");
            // Must stay in step with row_count above; a larger step would skip rows, a smaller one
            // would repeat them.
            startIndex +=100;
            JSONObject statusAllowedValuesJSON = ((AllowedValues)statusAllowedValuesRequest.result.er).getAllowedValuesAsJSON();
            if (statusAllowedValuesJSON.has("status")){
                statusAllowedValuesJSON.getJSONArray("status").forEach(status->{
                    allowedValues.put(status);
                });
            }
        }while (hasMoreRows);
        return allowedValues;
    }

    // Hook for MSP-specific additions to the new-form response; does nothing here
    protected void handleTemplateResponseForMSP(JSONObject responseObj) throws Exception{ }
    public boolean getAssignTechIfApprovedValue(Long templateId, Long woID, DataObject woDo) throws Exception {
            return ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(templateId,null);
    }

    /**
     * Compares SDUser.USERID with the PortalTechnicians user ids, narrowed through MDHSettings
     * helpdesk criteria.
     */
    public Criteria getCritfrReqstrOnly() throws Exception {
        SelectQuery techQuery = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
        techQuery.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
        DerivedColumn column = new DerivedColumn("USERID", techQuery);
        MDHSettings.getInstance().updateHelpdeskCriteria(techQuery);
        Criteria reqstrCrit = new Criteria(Column.getColumn("SDUser", "USERID"), column, 9);
        return reqstrCrit;
    }

    /**
     * Returns null for a config other than Site, Department or Approver; the match ignores case.
     */
    public Criteria getRequesterCriteriaForConfig(String config, Long loggedInUserId) throws Exception {
        Criteria requesterCrit = null;
        if ("Site".equalsIgnoreCase(config)) {
            Long reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(loggedInUserId);
            // Site ids 0 and -1 are treated as no site, so the criteria are built with a null site
            // value.
            if (reqSiteId != null && (reqSiteId.equals(0L) || reqSiteId.equals(-1L))) {
                reqSiteId = null;
            }
            requesterCrit = new Criteria(Column.getColumn("department_DepartmentDefinition", "SITEID"), reqSiteId, 0);
        } else if ("Department".equalsIgnoreCase(config)) {
            Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(loggedInUserId);
            requesterCrit = new Criteria(Column.getColumn("department_DepartmentDefinition", "DEPTID"), deptId, 0);
        } else if ("Approver".equalsIgnoreCase(config)) {
            requesterCrit = new Criteria(Column.getColumn("SRApproverDetails", "APPROVERSTATUS"), true, 0);
        }
        return requesterCrit;
    }

    // site value received should be mapped to corresponding refered site to form the criteria
    public void modifySiteCriteriaForGroupAllowedValues(APIRequest apiRequest, Entity referEnt) throws Exception {
        // Rewrites the criteria in place and then rebuilds the search rule from them; nothing
        // changes when there is no search_criteria.
        JSONObject listInfo = apiRequest.inputData.listInfoObj.getListInfo();
        JSONArray searchCriteria = new JSONArray();
        if(listInfo.has("search_criteria")){
            if(listInfo.get("search_criteria") instanceof JSONArray){
                searchCriteria  = (JSONArray) listInfo.get("search_criteria");
            }else if(listInfo.get("search_criteria") instanceof JSONObject){
                // A single criteria object is wrapped in an array so both forms are handled the
                // same way.
                searchCriteria.put((JSONObject) listInfo.get("search_criteria"));
            }
            for(int i=0;i<searchCriteria.length();i++){
                JSONObject searchCriteriaObj = searchCriteria.getJSONObject(i);
                getModifiedRefferedSiteCriteriaObject(apiRequest,searchCriteriaObj);
                // Only top-level criteria and their direct children are rewritten; deeper children
                // are left unchanged.
                if(searchCriteriaObj.has("children")){
                    JSONArray childrenCriteria = new JSONArray();
                    if(searchCriteriaObj.get("children") instanceof JSONArray){
                        childrenCriteria  = (JSONArray) searchCriteriaObj.get("children");
                    }else if(searchCriteriaObj.get("children") instanceof JSONObject){
                        childrenCriteria.put((JSONObject) searchCriteriaObj.get("children"));
                    }
                    for(int m=0;m<childrenCriteria.length();m++){
                        JSONObject childrenCriteriaObj = childrenCriteria.getJSONObject(m);
                        getModifiedRefferedSiteCriteriaObject(apiRequest,childrenCriteriaObj);
                    }
                }
            }
            Rule searchRule = RuleParser.getRule(searchCriteria,new EntityRuleValidator(referEnt,null));
            apiRequest.inputData.listInfoObj.setSearchRule(searchRule);
        }
    }

    /**
     * Returns the referred site id for one criteria value, or null for null, "null", an unknown
     * site name, or a maintenance site object without "id".
     */
    private Long getRefferedSiteIDValue(String field,String siteValue,APIRequest request) throws Exception {
        Long refferedSiteId = null;
        // Names are turned into site ids first; a name with no match becomes null and skips the
        // lookup.
        if ("site.name".equals(field)) {
            Long siteID = AssetUtil.getInstance().getSiteId(siteValue);
            siteValue = siteID != null ? siteID.toString() : null;
        }
        if (!"null".equals(siteValue) && siteValue != null) {
            // A JSON object value is unwrapped to its "id" only when the parent entity is
            // request_maintenance.
            if (JSONUtil.isJSONObjectString(siteValue) && request.navigationInfo.getParentEntity().getName().equals("request_maintenance")) {
                JSONObject siteObj = new JSONObject(siteValue);
                if (!siteObj.has("id")) {
                    return null;
                }
                siteValue = siteObj.getString("id");
            }
            // siteValue must be numeric by now, otherwise Long.parseLong throws.
            refferedSiteId = AdminOperationalUtil.getInstance().getReferedSiteID(Long.parseLong(siteValue),4);
        }
        return refferedSiteId;
    }

    private void getModifiedRefferedSiteCriteriaObject(APIRequest request,JSONObject criteriaObj) throws Exception {
        // Every criteria object needs a "field"; opt returns null without one and toString then
        // throws.
        String field = criteriaObj.opt("field").toString();
        // Any field containing "site" is rewritten, for example "site", "site.name" or "site.id".
        if(field.indexOf("site")>-1) {
            if (criteriaObj.has("value")) {
                String siteValue = criteriaObj.opt("value").toString();
                if (siteValue != null && !"null".equals(siteValue)) {
                    Long refferedSiteID = getRefferedSiteIDValue(field, siteValue,request);
                    if (refferedSiteID != null) {
                        criteriaObj.put("value", refferedSiteID);
                    }else{
                        criteriaObj.put("value", JSONObject.NULL);
                    }
                }else{
                    criteriaObj.put("value", JSONObject.NULL);
                }
            } else if (criteriaObj.has("values")) {
                if (JSONObject.NULL.equals(criteriaObj.opt("values"))) {
                    criteriaObj.put("value", JSONObject.NULL);
                } else {
                    JSONArray siteValuesArray = (JSONArray) criteriaObj.opt("values");
                    JSONArray newSiteValuesArray = new JSONArray();
                    // Each entry becomes its referred site id or JSON null, so the new array keeps
                    // the same length and positions.
                    for (int l = 0; l < siteValuesArray.length(); l++) {
                        String siteValueFromArray = siteValuesArray.optString(l);
                        if (siteValueFromArray != null && !"null".equals(siteValueFromArray)) {
                            Long refferedSiteID = getRefferedSiteIDValue(field, siteValueFromArray,request);
                            if (refferedSiteID != null) {
                                newSiteValuesArray.put(refferedSiteID);
                            }else{
                                newSiteValuesArray.put(JSONObject.NULL);
                            }
                        }else{
                            newSiteValuesArray.put(JSONObject.NULL);
                        }
                    }
                    criteriaObj.put("values", newSiteValuesArray);
                }
            }
            // The field is renamed to plain "site" only after its value has been turned into
            // referred site ids, so "site.name" criteria end up comparing ids.
            criteriaObj.put("field","site");
        }
    }
}
