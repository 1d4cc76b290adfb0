package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class WOTemplateUtil {

    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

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
}
