/*
 * Problem-module specialization of the workflow rule utility: it supplies a lazily cached instance
 * looked up under the "problem" key and names the notification dispatcher class. It also records
 * notification-to-problem links, builds dollar variables for the root cause, symptoms and impact
 * details sub-entities, and turns history detail JSON into display text through a resource bundle.
 * It composes audit text for rule and group add, update and delete operations before handing it to
 * the system log.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.EntitySysLogger;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.action.ProblemNotificationActionDispatcher;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemWorkFlowRuleUtil extends WorkFlowRuleUtil{

    private static Logger logger = Logger.getLogger(ProblemWorkFlowRuleUtil.class.getName());
    /**
     * Cached instance shared by all callers; it stays null until getInstance obtains one from the
     * base registry.
     */
    private static ProblemWorkFlowRuleUtil problemWorkFlowRuleUtil = null;

    /**
     * Protected, so callers obtain the object through getInstance rather than constructing it
     * directly.
     */
    protected ProblemWorkFlowRuleUtil() {
    }

    /**
     * On the first call the base registry is asked for the "problem" entry, and the result is cast
     * on the assumption that it is this subclass; if nothing is registered, null is returned and
     * the lookup is retried on the next call.
     */
    public static ProblemWorkFlowRuleUtil getInstance() throws Exception {
        if (problemWorkFlowRuleUtil == null) {
            Optional<WorkFlowRuleUtil> problemWFRuleUtil = WorkFlowRuleUtil.getInstance("problem");
            if (problemWFRuleUtil.isPresent()) {
                problemWorkFlowRuleUtil = (ProblemWorkFlowRuleUtil) problemWFRuleUtil.get();
            }
        }
        return problemWorkFlowRuleUtil;
    }

    /**
     * Hook used by the base class to choose which dispatcher handles notification actions for
     * problem rules.
     */
    protected Class getDefaultNotificationActionDispatcherClass() {
        return ProblemNotificationActionDispatcher.class;
    }

    /**
     * Inserts a single Notify_Problem row linking the two ids; any failure during construction or
     * insert is rethrown as a ServiceDeskException with error code 18017 that keeps the original
     * cause.
     */
    public void mapNotificationIdToProblemId(Long notificationID, Long problemID)
        throws Exception
    {
        logger.log(Level.FINE, "adding mapping for notificationID " + notificationID + " to problem ID");
        try {
            // A fresh data object is built, the row is attached to it, and then the whole object
            // is persisted in one add call.
            DataObject notifyDO = ResourcesUtil.getInstance().constructDataObject();
            Row newRow = new Row("Notify_Problem");
            newRow.set("NOTIFICATIONID", notificationID);
            newRow.set("PROBLEMID", problemID);
            notifyDO.addRow(newRow);
            logger.log(Level.FINE, " nwDO " + notifyDO);
            ResourcesUtil.getInstance().add(notifyDO);
        } catch (Exception e) {
            ServiceDeskException sde = new ServiceDeskException("Problem occured while trying to populate table Notify_Problem, for the sent notification.", e);
            sde.setErrorCode(18017);
            throw sde;
        }
    }

    @Override
    protected void setDollarVarJSONForField(Field field, Field udfFieldHolder, EntityOrRelationshipResponse response) throws Exception {
        // Only fields referring to these three text sub-entities get expanded variables; every
        // other field is handled by the base implementation.
        if (("root_cause".equals(field.getRefEntityName())) || ("symptoms".equals(field.getRefEntityName())) || ("impact_details".equals(field.getRefEntityName())))
        {
            StringBuilder dollarVarName = new StringBuilder();
            // The field's display value is treated as a resource key and localized, and it serves
            // as the label prefix for all three variables.
            String dollarVarDisplayName = SDPAPIUtil.getI18NString(field.getDisplayValue());
            dollarVarName.append(field.getName());

            // Each of these sub-entity fields gets its own dollar variable
            HashMap<String, String> subentityFieldsToDisplayNameMap = new HashMap<String, String>()
            {{
                    put(".description", dollarVarDisplayName);
                    put(".updated_on", dollarVarDisplayName + " " + SDPAPIUtil.getI18NString("problem.common.updated_on"));
                    put(".updated_by.name", dollarVarDisplayName + " " + SDPAPIUtil.getI18NString("problem.common.updated_by"));
                }};

            // HashMap iteration order is unspecified, so the order in which the three variables
            // reach the response is not fixed. For a field named root_cause this yields
            // ${root_cause.description}, ${root_cause.updated_on} and
            // ${root_cause.updated_by.name}.
            for (String subentityField : subentityFieldsToDisplayNameMap.keySet()) {
                StringBuilder completeDollarVarName = new StringBuilder("${");

                // A fresh copy of the base name is taken on each pass; appending to dollarVarName
                // itself would chain the suffixes, producing something like
                // root_cause.description.updated_on.
                StringBuilder tempDollarVarName = new StringBuilder(dollarVarName);
                Pair<StringBuilder, String> modifiedValues = Pair.of(tempDollarVarName.append(subentityField), subentityFieldsToDisplayNameMap.get(subentityField));

                completeDollarVarName.append(modifiedValues.getLeft());
                completeDollarVarName.append("}");

                // The length test always passes because "${" is already present, so the null
                // display name is the check that actually decides whether a variable is emitted.
                if ((completeDollarVarName.length() > 0) && (dollarVarDisplayName != null)) {
                    JSONObject dollarVarJSON = new JSONObject();
                    dollarVarJSON.put("name", completeDollarVarName.toString());
                    dollarVarJSON.put("display_name", modifiedValues.getRight());
                    // setData is called once per sub-field, giving up to three calls for a single
                    // field.
                    response.setData(dollarVarJSON);
                }
            }
        }
        else {
            super.setDollarVarJSONForField(field, udfFieldHolder, response);
        }
    }

    /**
     * value_key takes precedence over value_params. Without a key, each parameter is localized and
     * the results are joined with ", "; for example, ["low","high"] with no bundle entries gives
     * "low, high". If neither property is present, the result is the empty string.
     */
    public String getDisplayValueFromHistoryJSON(JSONObject detailJSON, SDResourceBundle bnd){
        String currentValue = "";
    
        if ( detailJSON.has("value_key") ) {
            if ( detailJSON.has("value_params") ) {
                try {
                    // The key is formatted with the parameter list as arguments; if the key is
                    // missing from the bundle, the raw parameter array is shown instead.
                    currentValue = bnd.getString(detailJSON.getString("value_key"), detailJSON.getJSONArray("value_params").toList().toArray());
                } catch (MissingResourceException e){
                    // Fallback text is the JSON form of the array, for example ["a","b"].
                    currentValue = detailJSON.getJSONArray("value_params").toString();
                }
            } else {
                try {
                    currentValue = bnd.getString(detailJSON.getString("value_key"));
                } catch (MissingResourceException e) {
                    // A key missing from the bundle is shown as the key text itself.
                    currentValue = detailJSON.getString("value_key");
                }
            }
        } else if(detailJSON.has("value_params")){
            Object params = detailJSON.get("value_params");
            if(params instanceof JSONArray){
                JSONArray values = (JSONArray) params;
                for(Object val: values){
                    if(!currentValue.isEmpty()){
                        currentValue += ", ";
                    }
                    try{
                        currentValue += bnd.getString(val.toString());
                    }catch(MissingResourceException e){
                        currentValue += val.toString();
                    }
                }
            }else{
                // A non-array parameter is used as plain text without any bundle lookup.
                currentValue = params.toString();
            }
            
        }
        return currentValue;
    }

    /**
     * ADD lists every rule property and DELETE lists the id, name and group. UPDATE lists the id
     * plus only the properties whose names are keys in fieldDiff. All values are read from
     * resultJSON, not from the diff, and any other operation logs empty text.
     */
    public void populateSystemLogForWFRule(EntityBeanObject resultJSON, EntityOperation operation,Map<String, FieldDiff> fieldDiff,String ruleType) throws Exception{
        StringBuffer resultStr = new StringBuffer();
        if(operation.equals(EntityOperation.ADD)){
            resultStr.append("New "+ ruleType +" Created ");
            resultStr.append("Id - "+resultJSON.optString("id"));
            resultStr.append(", Name - "+resultJSON.optString("name"));
            resultStr.append(", Description - "+resultJSON.optString("description"));
            resultStr.append(", Enabled - "+resultJSON.optString("is_enabled"));
            // optJSONObject returns null when group is not an object, and
            // JSONObject.NULL.equals(null) is true, so this guard skips both a JSON null and a
            // non-object group.
            if (resultJSON.has("group") && !JSONObject.NULL.equals(resultJSON.optJSONObject("group"))) {
                resultStr.append(", Group  - "+resultJSON.optJSONObject("group").optString("name")+"( Id : "+resultJSON.optJSONObject("group").optString("id")+")");
            }
            JSONArray events = resultJSON.optJSONArray("events");
            resultStr.append(", Execute During - "); 
            // Each event contributes its display_name followed by a space, so the list ends with a
            // trailing space.
            for(int i=0;i<events.length();i++){
                resultStr.append(events.optJSONObject(i).opt("display_name")+" ");
            }
            resultStr.append(", Skip all rules in current group - "+resultJSON.optString("cascade_to_next_group"));
            resultStr.append(", Execute on first match - "+resultJSON.optString("execute_on_first_match"));
            resultStr.append(", Cascade to Next Rule - "+resultJSON.optString("is_cascade"));
        }else if(operation.equals(EntityOperation.DELETE)){
            resultStr.append(ruleType+" Deleted. ");
            resultStr.append("Id - "+resultJSON.optString("id"));
            resultStr.append(", Name - "+resultJSON.optString("name"));
            if (resultJSON.has("group") && !JSONObject.NULL.equals(resultJSON.optJSONObject("group"))) {
                resultStr.append(", Group  - "+resultJSON.optJSONObject("group").optString("name")+"( Id : "+resultJSON.optJSONObject("group").optString("id")+")");
            }
        }else if(operation.equals(EntityOperation.UPDATE)){
            resultStr.append(ruleType+" Updated. ");
            resultStr.append("Id - "+resultJSON.optString("id"));
            // With a null diff, the update entry records only the rule id.
            if(fieldDiff != null){
                if(fieldDiff.containsKey("name")){
                    resultStr.append(", Name - "+resultJSON.optString("name"));
                }
                if(fieldDiff.containsKey("description")){
                    resultStr.append(", Description - "+resultJSON.optString("description"));
                }
                if(fieldDiff.containsKey("is_enabled")){
                    resultStr.append(", Enabled - "+resultJSON.optString("is_enabled"));
                }
                // The group is logged only if it changed and is still a non-null object in the
                // result.
                if(fieldDiff.containsKey("group") && resultJSON.has("group") && !JSONObject.NULL.equals(resultJSON.optJSONObject("group"))){
                    resultStr.append(", Group  - "+resultJSON.optJSONObject("group").optString("name")+"( Id : "+resultJSON.optJSONObject("group").optString("id")+")");
                }
                if(fieldDiff.containsKey("events")){
                    JSONArray events = resultJSON.optJSONArray("events");
                    resultStr.append(", Execute During - "); 
                    for(int i=0;i<events.length();i++){
                        resultStr.append(events.optJSONObject(i).opt("display_name")+" ");
                    }
                }
                if(fieldDiff.containsKey("cascade_to_next_group")){
                    resultStr.append(", Skip all rules in current group - "+resultJSON.optString("cascade_to_next_group"));
                }
                if(fieldDiff.containsKey("execute_on_first_match")){
                    resultStr.append(", Execute on first match - "+resultJSON.optString("execute_on_first_match"));
                }
                if(fieldDiff.containsKey("is_cascade")){
                    resultStr.append(", Cascade to Next Rule - "+resultJSON.optString("is_cascade"));
                }
            }
        }
        // Written under the "Admin" module with the rule type as category; the log operation is
        // derived from the entity operation through OPERATION_MAP.
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", ruleType, resultStr.toString(), "", 2, EntitySysLogger.OPERATION_MAP.get(operation)); 
    }

    /**
     * Same pattern for rule groups: ADD and DELETE include the site when it is a non-null object,
     * while UPDATE reports only name and description changes present in fieldDiff.
     */
    public void populateSystemLogForWFGroup(EntityBeanObject resultJSON, EntityOperation operation,Map<String, FieldDiff> fieldDiff,String groupType) throws Exception{
        StringBuffer resultStr = new StringBuffer();
        if(operation.equals(EntityOperation.ADD)){
            resultStr.append("New "+groupType+" Group Created. ");
            resultStr.append("Id - "+resultJSON.optString("id"));
            resultStr.append(", Name - "+resultJSON.optString("name"));
            resultStr.append(", Description - "+resultJSON.optString("description"));
            if (resultJSON.has("site") && !JSONObject.NULL.equals(resultJSON.optJSONObject("site"))) {
                JSONObject siteJson = resultJSON.optJSONObject("site");
                resultStr.append(", Site - "+ siteJson.optString("name") +" (id - "+siteJson.optString("id")+")");
            }
        }else if(operation.equals(EntityOperation.UPDATE)){
            resultStr.append(groupType+" Group Updated. ");
            resultStr.append("Id - "+resultJSON.optString("id"));
            // With a null diff, the group update entry records only the id.
            if (fieldDiff != null){
                if(fieldDiff.containsKey("name")){
                    resultStr.append(", Name - "+resultJSON.optString("name")+" ");
                }
                if(fieldDiff.containsKey("description")){
                    resultStr.append(", Description - "+resultJSON.optString("description"));
                }
            }
        }else if(operation.equals(EntityOperation.DELETE)){
            resultStr.append(groupType+" Group Deleted. ");
            resultStr.append("Id - "+resultJSON.optString("id"));
            resultStr.append(", Name - "+resultJSON.optString("name"));
            if (resultJSON.has("site") && !JSONObject.NULL.equals(resultJSON.optJSONObject("site"))) {
                JSONObject siteJson = resultJSON.optJSONObject("site");
                resultStr.append("Site - "+ siteJson.optString("name") +" (id - "+siteJson.optString("id")+") ");
            }
        }
        // The category is the group type followed by " Group", which keeps group entries separate
        // from the rule entries logged above.
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", groupType+" Group", resultStr.toString(), "", 2, EntitySysLogger.OPERATION_MAP.get(operation)); 
    }
}
