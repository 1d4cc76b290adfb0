package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {
    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());

    private static ArrayList allowedFieldsForWFRuleFieldUpdateAction(String type){
        ArrayList allowedFields = new ArrayList();
        allowedFields.add("priority"); //No i18n
        allowedFields.add("category"); //No i18n
        allowedFields.add("subcategory"); //No i18n
        allowedFields.add("item"); //No i18n
        allowedFields.add("level"); //No i18n
        allowedFields.add("mode"); //No i18n
        allowedFields.add("status"); //No i18n
        allowedFields.add("template"); //No i18n
        allowedFields.add("group"); //No i18n
        allowedFields.add("technician"); //No i18n
        allowedFields.add("request_type"); //No i18n
        allowedFields.add("urgency"); //No i18n
        allowedFields.add("impact"); //No i18n
        allowedFields.add("impact_details"); //No i18n
        // "site" is left out entirely on MSP or SCP.
        if(!ServiceDeskUtil.isMSPOrSCP()) {
            allowedFields.add("site"); //No i18n
        }
        allowedFields.add("udf_fields"); //No i18n
        allowedFields.add("closure_code"); //No i18n
        allowedFields.add("closure_comments"); //No i18n
        allowedFields.add("is_fcr"); //No i18n
        if("incident_request_business_rule.field_update".equals(type)) {
            allowedFields.add("service_category"); //No i18n
        }
        if("service_request_business_rule.field_update".equals(type) || "request_pre_rule.field_update".equals(type)) {
            allowedFields.add("resources"); //No i18n
            allowedFields.add("editor"); //No i18n
        }
        // type is dereferenced here, so it must be non-null once the MSP-or-SCP check passes;
        // getAllowedFieldsForWFRule only calls this method with one of three field_update types.
        if (ServiceDeskUtil.isMSPOrSCP() && (type.equals("incident_request_business_rule.field_update") || type.equals("service_request_business_rule.field_update"))) {
            // Within the MSP-or-SCP branch, an MSP licence gets "accountcontract" and any other
            // licence gets "product"; "is_billable" is added in both cases.
            if(ServiceDeskUtil.isMSPLicense()) {
                allowedFields.add("accountcontract"); //No i18n
            }
            else {
                allowedFields.add("product"); //No i18n
            }
            allowedFields.add("is_billable"); //No i18n
        }
        return allowedFields;
    }

    public ArrayList getFieldsForSeparateAllowedValuesHandling(String type) {
        ArrayList fields = new ArrayList();
        // A null or unrecognised type matches no branch and gives an empty list. The same field
        // can appear in more than one branch, but no single type adds it twice.
        if("incident_request_business_rule".equals(type) || "service_request_business_rule".equals(type) || "request_custom_trigger".equals(type) || "rlc".equals(type)) {
            fields.add("status"); //No i18n
            fields.add("requester"); //No i18n
            fields.add("on_behalf_of"); //No i18n
            fields.add("editor"); //No i18n
            fields.add("site"); //No i18n
            fields.add("assets"); //No i18n
            fields.add("group"); //No i18n
            fields.add("template"); //No i18n
        }
        // "sla" is added only for custom triggers and "rlc", on top of the shared set above.
        if("request_custom_trigger".equals(type) || "rlc".equals(type)) {
            fields.add("sla"); //No i18n
        }
        if("list_view_filter".equals(type) || "advanced_search_filter".equals(type)) {
            fields.add("on_behalf_of"); //No i18n
            fields.add("status"); //No i18n
            fields.add("requester"); //No i18n
        }
        // "department" is added only for the two business-rule types, not for their global_site
        // variants.
        if("incident_request_business_rule".equals(type) || "service_request_business_rule".equals(type)) {
            fields.add("department"); //No i18n
        }
        return fields;
    }

    /**
     * Every entry here has a role in getRolesBasedOnTypeForAllowedValues. The two global_site
     * entries get no fields from getFieldsForSeparateAllowedValuesHandling.
     */
    public ArrayList getSupportedForParamForAllowedValues() {
        ArrayList<String> forParam = new ArrayList<String>();
        forParam.add("incident_request_business_rule"); //No i18n
        forParam.add("service_request_business_rule"); //No i18n
        forParam.add("request_custom_trigger"); //No i18n
        forParam.add("rlc"); //No i18n
        forParam.add("incident_request_business_rule_global_site"); //No i18n
        forParam.add("service_request_business_rule_global_site"); //No i18n
        forParam.add("list_view_filter"); //No i18n
        forParam.add("advanced_search_filter"); //No i18n
        return forParam;
    }

    /**
     * Each global_site type maps to the same role as its base type. A type not listed gives an
     * empty list.
     */
    public ArrayList getRolesBasedOnTypeForAllowedValues(String type) {
        ArrayList roles = new ArrayList();
        if ("incident_request_business_rule".equals(type) || "incident_request_business_rule_global_site".equals(type)) {
            roles.add("IncidentBusinessRuleConfig"); //No i18n
        } else if ("service_request_business_rule".equals(type) || "service_request_business_rule_global_site".equals(type)) {
            roles.add("ServiceRequestConfig"); //No i18n
        } else if ("request_custom_trigger".equals(type)) {
            roles.add("CommonRequestConfig"); //No i18n
        } else if ("rlc".equals(type)) {
            roles.add("RLCConfig"); //No i18n
        } else if ("list_view_filter".equals(type) || "advanced_search_filter".equals(type)) {
            roles.add("ViewRequests"); //No i18n
        }
        return roles;
    }

    public Boolean isSDSiteAdminTech() {
        try{
            // True only for users who hold SDSiteAdmin without HelpdeskConfig. Any exception
            // during the role check yields false.
            if(ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDSiteAdmin") && !(ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig"))) { //No I18N
                return true;
            }
        }catch(Exception e){
            logger.log(Level.INFO,"Error while checking sdsiteadmin role for user");
            e.printStackTrace();
        }
        return false;
    }

    public Criteria getTemplateAllowedValuesCriteriaForRules() throws Exception {
        Criteria cri = new Criteria(Column.getColumn("RequestTemplate_List","ISDELETED"),false,0);
        cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List","STATUS"),"INACTIVE",1));
        ArrayList<Long> serviceIds = ServiceCatalogUtil.getInstance().getActiveServiceIds();
        Criteria categoryActiveCri = new Criteria(Column.getColumn("RequestTemplate_List","PARENT_SERVICE"),null,0);
        // The id-list condition is added only when there are active service ids; with none, only
        // the PARENT_SERVICE condition against null applies.
        if(!serviceIds.isEmpty()){
            categoryActiveCri = categoryActiveCri.or(Column.getColumn("RequestTemplate_List","PARENT_SERVICE"),serviceIds.toArray(),8);
        }
        cri = cri.and(categoryActiveCri);
        cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATENAME"),"Default Service Item",1));
        // The IS_CATALOG_TEMPLATE restriction is added only when the service catalog module is
        // disabled; when it is enabled, catalog templates stay in the result.
        if(!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
            cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List","IS_CATALOG_TEMPLATE"),false,0));
        }
        return cri;
    }

    public Criteria getCriteriaForBRGlobalSite(Criteria returnCrit, APIRequest apiRequest) throws Exception {
        SelectQueryImpl siteSq1 = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
        Criteria cri = new Criteria(Column.getColumn("SiteConfigSettings","CONFIGID"), 5, 0);//No I18N
        siteSq1.setCriteria(cri);
        siteSq1.addSelectColumn(Column.getColumn("SiteConfigSettings","SITEID"));//No i18N
        DerivedColumn column = new DerivedColumn("SITEID",siteSq1);//No i18N
        Criteria siteCrit1 = new Criteria(Column.getColumn("SDOrganization","ORG_ID"),column,8);//No i18N
        // A null returnCrit is replaced by the site criterion; otherwise the two are ANDed, so
        // repeated calls keep narrowing.
        if(returnCrit == null) {
            returnCrit = siteCrit1;
        } else {
            returnCrit = returnCrit.and(siteCrit1);
        }
        return returnCrit;
    }

    public Criteria getCriteriaForOperHrsSite(Criteria returnCrit, APIRequest apiRequest) throws Exception {
        SelectQuery siteSq1 = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
        Criteria cri = new Criteria(Column.getColumn("SiteConfigSettings","CONFIGID"), 1, 0); //No I18N
        siteSq1.setCriteria(cri);
        siteSq1.addSelectColumn(Column.getColumn("SiteConfigSettings","SITEID")); //No I18N
        MDHSettings.getInstance().updateHelpdeskCriteria(siteSq1);
        DerivedColumn column = new DerivedColumn("SITEID",siteSq1); //No i18N
        Criteria finalCrit = new Criteria(Column.getColumn("SDOrganization","ORG_ID"),column,8); //No i18N
        if(HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDSiteAdmin")) {
            SelectQuery notDefaultSQL = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
            notDefaultSQL.addSelectColumn(Column.getColumn("SiteConfigSettings","SITEID"));
            Criteria notDefaultRefer = new Criteria(Column.getColumn("SiteConfigSettings","REFER_TO_SITE_ID"), null, 1);
            notDefaultRefer = notDefaultRefer.and(new Criteria(Column.getColumn("SiteConfigSettings","SETTINGDETAIL"), "refer", 0));

            Criteria notReferCrit = new Criteria(Column.getColumn("SiteConfigSettings","SETTINGDETAIL"), "refer", 1);
            // The SDSiteAdmin subquery reuses cri, so it filters on the same CONFIGID as the outer
            // subquery. The OR keeps two kinds of rows, split on how SETTINGDETAIL compares with
            // "refer", and only the first kind also carries a REFER_TO_SITE_ID condition.
            notDefaultSQL.setCriteria(cri.and(notDefaultRefer.or(notReferCrit)));
            // Each subquery is a separate query, so the helpdesk criteria update has to be applied
            // to this one as well as to siteSq1.
            MDHSettings.getInstance().updateHelpdeskCriteria(notDefaultSQL);

            DerivedColumn dc = new DerivedColumn("SITEID",notDefaultSQL);
            Criteria c = new Criteria(Column.getColumn("SiteDefinition","SITEID"),dc,8);
            // Narrows the result further to the sites mapped to the calling user, so a site admin
            // without the mapping sees fewer sites than the config subquery alone would give.
            Vector sites = ServiceDeskUtil.getInstance().getUserSiteMappingCache(apiRequest.userId);
            c = c.and(new Criteria(Column.getColumn("SiteDefinition","SITEID"),sites.toArray(),8));

            finalCrit = finalCrit.and(c);
        }
        // Same merging rule as the global-site criterion: AND into an existing criterion, or use
        // finalCrit alone when none is given.
        if(returnCrit!= null) {
            returnCrit = returnCrit.and(finalCrit);
        } else {
            returnCrit = finalCrit;
        }
        return returnCrit;
    }

    public ArrayList getAllowedFieldsForRulePreviousValueCondition(String type) {
        ArrayList allowedFields = new ArrayList();
        allowedFields.add("requester"); //No i18n
        allowedFields.add("technician"); //No i18n
        allowedFields.add("template"); //No i18n
        allowedFields.add("subject"); //No i18n
        allowedFields.add("description"); //No i18n
        allowedFields.add("on_behalf_of"); //No i18n
        allowedFields.add("assets"); //No i18n
        allowedFields.add("service_category"); //No i18n
        allowedFields.add("priority"); //No i18n
        allowedFields.add("level"); //No i18n
        allowedFields.add("mode"); //No i18n
        allowedFields.add("status"); //No i18n
        allowedFields.add("category"); //No i18n
        allowedFields.add("subcategory"); //No i18n
        allowedFields.add("item"); //No i18n
        allowedFields.add("request_type"); //No i18n
        allowedFields.add("urgency"); //No i18n
        allowedFields.add("impact"); //No i18n
        allowedFields.add("impact_details"); //No i18n
        allowedFields.add("site"); //No i18n
        allowedFields.add("is_first_response_overdue"); //No i18n
        allowedFields.add("has_dependency"); //No i18n
        allowedFields.add("content"); //No i18n
        allowedFields.add("has_linked_requests"); //No i18n
        allowedFields.add("closure_code"); //No i18n
        allowedFields.add("closure_comments"); //No i18n
        allowedFields.add("is_reopened"); //No i18n
        allowedFields.add("is_shared"); //No i18n
        allowedFields.add("is_overdue"); //No i18n
        allowedFields.add("has_notes"); //No i18n
        allowedFields.add("is_fcr"); //No i18n
        allowedFields.add("udf_fields"); //No i18n
        allowedFields.add("group"); //No i18n
        allowedFields.add("requester_ack_resolution"); //No i18n

        // type must be non-null here. The cost and editor fields apply only to service-request
        // business rules and custom triggers.
        if(type.equals("service_request_business_rule.criteria") || type.equals("request_custom_trigger.criteria")) {
            allowedFields.add("service_cost"); //No i18n
            allowedFields.add("editor"); //No i18n
            allowedFields.add("total_cost"); //No i18n
        }
        // "is_service_request" applies only to custom triggers.
        if(type.equals("request_custom_trigger.criteria")) {
            allowedFields.add("is_service_request"); //No i18n
        }
        return allowedFields;
    }

    private static ArrayList allowedFieldsForWFRuleCriteria(String type){
        // If the module check throws, the flag stays false and every service-catalog-only field
        // below is left out.
        boolean isServiceModuleEnabld = false;
        try{
            isServiceModuleEnabld = ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled();
        }catch(Exception e){
            logger.log(Level.INFO,"Exception occurred while checking service catalog module is enabled or not");
            e.printStackTrace();
        }

        ArrayList allowedFields = new ArrayList();
        allowedFields.add("requester"); //No i18n
        allowedFields.add("technician"); //No i18n
        allowedFields.add("template"); //No i18n
        allowedFields.add("email_cc"); //No i18n
        allowedFields.add("email_to"); //No i18n
        allowedFields.add("subject"); //No i18n
        allowedFields.add("description"); //No i18n
        try{
            String isOboEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures"); //No i18n
            // "on_behalf_of" is offered only when the config value is "true", ignoring case; a
            // null value or a failed lookup leaves it out.
            if(isOboEnabled != null && "true".equalsIgnoreCase(isOboEnabled)) {
                allowedFields.add("on_behalf_of"); //No i18n
            }
        }catch(Exception e){
            logger.log(Level.INFO,"Exception occurred while checking global config value for OBO users");
            e.printStackTrace();
        }
        allowedFields.add("created_by"); //No i18n
        allowedFields.add("department"); //No i18n
        allowedFields.add("assets"); //No i18n
        allowedFields.add("service_category"); //No i18n
        allowedFields.add("priority"); //No i18n
        allowedFields.add("level"); //No i18n
        allowedFields.add("mode"); //No i18n
        allowedFields.add("status"); //No i18n
        allowedFields.add("category"); //No i18n
        allowedFields.add("subcategory"); //No i18n
        allowedFields.add("item"); //No i18n
        allowedFields.add("request_type"); //No i18n
        allowedFields.add("urgency"); //No i18n
        allowedFields.add("impact"); //No i18n
        allowedFields.add("impact_details"); //No i18n
        allowedFields.add("site"); //No i18n
        allowedFields.add("approval_status"); //No i18n
        allowedFields.add("is_first_response_overdue"); //No i18n
        allowedFields.add("content"); //No i18n
        allowedFields.add("closure_code"); //No i18n
        allowedFields.add("closure_comments"); //No i18n
        allowedFields.add("is_reopened"); //No i18n
        allowedFields.add("is_overdue"); //No i18n
        allowedFields.add("is_fcr"); //No i18n
        allowedFields.add("udf_fields"); //No i18n
        allowedFields.add("group"); //No i18n
        allowedFields.add("requester_ack_resolution"); //No i18n
        allowedFields.add("space"); //No i18n
        allowedFields.add("maintenance"); //No i18n
        // Timer criteria never get these five fields; every other criteria type does.
        if(!type.equals("request_timer.criteria")){
            allowedFields.add("has_dependency"); //No i18n
            allowedFields.add("has_notes"); //No i18n
            allowedFields.add("has_linked_requests"); //No i18n
            allowedFields.add("current_user"); //No i18n
            allowedFields.add("is_shared"); //No i18n
        }
        // Timer fields are offered only to pre and post rules.
        if(type.equals("request_pre_rule.criteria") || type.equals("request_post_rule.criteria")) {
            allowedFields.add("timer_name"); //No i18n
            allowedFields.add("timer_stage_name"); //No i18n
            allowedFields.add("repeat_count"); //No i18n
        }

        // Custom triggers, timers and pre/post rules can compare against the time fields; business
        // rules cannot.
        if(type.equals("request_custom_trigger.criteria") || type.equals("request_pre_rule.criteria") || type.equals("request_post_rule.criteria") || "request_timer.criteria".equals(type)) {
            allowedFields.add("created_time"); //No i18n
            allowedFields.add("due_by_time"); //No i18n
            allowedFields.add("responded_time"); //No i18n
            allowedFields.add("resolved_time"); //No i18n
            allowedFields.add("completed_time"); //No i18n
            allowedFields.add("first_response_due_by_time"); //No i18n
        }

        if(isServiceModuleEnabld && (type.equals("service_request_business_rule.criteria") || type.equals("request_custom_trigger.criteria") || type.equals("request_timer.criteria") || type.equals("request_pre_rule.criteria") || type.equals("request_post_rule.criteria"))) {
            allowedFields.add("service_cost"); //No i18n
            allowedFields.add("editor"); //No i18n
            // Only timer criteria get "is_editing_completed", and only when the service catalog
            // module is enabled.
            if(type.equals("request_timer.criteria")) {
                allowedFields.add("is_editing_completed"); //No i18n
            }
            allowedFields.add("total_cost"); //No i18n
            allowedFields.add("sla"); //No i18n
        }
        if(isServiceModuleEnabld && (type.equals("request_custom_trigger.criteria") || type.equals("request_timer.criteria") || type.equals("request_pre_rule.criteria") || type.equals("request_post_rule.criteria"))) {
            allowedFields.add("is_service_request"); //No i18n
        }
        if(isServiceModuleEnabld && (type.equals("service_request_business_rule.criteria") || type.equals("service_request_business_rule.field_update") || type.equals("request_custom_trigger.criteria") || type.equals("request_timer.criteria") || type.equals("request_pre_rule.criteria") || type.equals("request_post_rule.criteria"))) {
            allowedFields.add("resources"); //No i18n
        }
        if(ServiceDeskUtil.isMSPOrSCP() && (type.equals("request_custom_trigger.criteria") || type.equals("incident_request_business_rule.criteria") || type.equals("service_request_business_rule.criteria") || type.equals("request_timer.criteria") || type.equals("request_pre_rule.criteria") || type.equals("request_post_rule.criteria"))) {
            allowedFields.add("account"); //No i18n
            // Business-rule criteria get "account" but not "accountcontract"; triggers, timers and
            // pre/post rules get both.
            if(!(type.equals("incident_request_business_rule.criteria") || type.equals("service_request_business_rule.criteria"))) {
                allowedFields.add("accountcontract"); //No i18n
            }
            // An SCP licence adds "subaccount" and "product" on top of the account fields.
            if(ServiceDeskUtil.isSCPLicense()) {
                allowedFields.add("subaccount"); //No i18n
                allowedFields.add("product"); //No i18n
            }
        }

        return allowedFields;
    }

    /**
     * Returns a new list on every call, so callers may change it. A null, empty or unrecognised
     * type gives an empty list, and the private builders are only reached with a known non-null
     * type.
     */
    public static ArrayList getAllowedFieldsForWFRule(String type){
        ArrayList allowedFields = new ArrayList();
        if(type == null || type.equals("")){
            return allowedFields;
        }
        if(type.equals("incident_request_business_rule.field_update") || type.equals("service_request_business_rule.field_update") || type.equals("request_pre_rule.field_update")) {
            return allowedFieldsForWFRuleFieldUpdateAction(type);
        }
        else if(type.equals("incident_request_business_rule.criteria") || type.equals("service_request_business_rule.criteria") || type.equals("request_custom_trigger.criteria") || "request_timer.criteria".equals(type) || type.equals("request_pre_rule.criteria") || "request_post_rule.criteria".equals(type)) {
            return allowedFieldsForWFRuleCriteria(type);
        }

        return allowedFields;
    }

    private JSONObject getReqAssoDetails(String urlName,String entity,Long woId,Long userId, HashMap transientMap) {
        JSONObject reqAssoJson = new JSONObject();
        try{
            // Builds the association path from the request id, for example woId 42 and urlName
            // "notes" give "/requests/42/notes".
            NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/requests/"+woId+"/"+urlName);
            APIRequest apiRequest = SDPAPIUtil.invokeAPICall(entity, null, EntityOperation.GET, null, navInfo, null, null, true, true, false, userId,false,transientMap,false);
            JSONObject reqAssoEntityJson = apiRequest.result.getResultJSON(EntityOperation.GET);
            // Only the first element of the array stored under urlName is kept. A missing or empty
            // array still puts an empty object under entity.
            JSONArray resultArray = reqAssoEntityJson.optJSONArray(urlName);
            JSONObject result = new JSONObject();
            if(resultArray!= null && resultArray.length()>0) {
                result = resultArray.getJSONObject(0);
            }
            reqAssoJson.put(entity,result);
        }catch(Exception e){
            logger.log(Level.INFO,"Error occurred while fetching associated request details: "+urlName);
            Thread.dumpStack();
            e.printStackTrace();
        }
        return reqAssoJson;
    }
}
