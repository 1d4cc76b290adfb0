/*
 * Base class for module-specific executors that run a menu action against one entity.
 * performMenuAction chooses the executor class from the executor type. It uses subclass hooks to
 * build the old and current entity JSON and decides whether the target expects the V1 API. For the
 * Change module it converts both JSONs in that case, then computes their diff. Outside auto
 * integration, the action runs in-process between the pre-invoke and return hooks. For auto
 * integration with a known executor type, it is queued as a one-time external job instead, with
 * its data either inline or in a file.
 */
package com.calvodex.servicedesk.actionplugin;

import com.adventnet.persistence.DataObject;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.utils.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public abstract class ActionExecutor {
    protected HashMap<String, ArrayList<ActionData>> actionMap;
    private static Logger logger = Logger.getLogger(ActionExecutor.class.getName());
    /**
     * Compared case-insensitively with "Change" to decide whether the V1 conversion applies.
     */
    protected String module = null;

    protected ActionExecutor(String module) {
        this.actionMap = new HashMap<>();
        this.module = module;
    }

    /**
     * Called with the action's non-null result, and also with failure JSON when execution throws.
     */
    public abstract void handleReturnOperation(Long entityId, JSONObject returnJSON, ExecutorData executorData);

    public abstract JSONObject fetchEntityAsJSON(Long entityId, HashMap additionalProps);

    protected abstract JSONObject fetchOldDataObjectAsJSON(DataObject oldDataObject, String entityId);

    /**
     * The old JSON is passed first and the current JSON second; the result is stored as the diff
     * in executor data or job input.
     */
    protected abstract JSONObject getDiffJSONObject(JSONObject oldJSON, JSONObject newJSON);

    /**
     * Runs inside the same try block as the action, so an exception here is also reported through
     * the failure path.
     */
    public abstract void handlePreInvokeAction(Long entityId, ExecutorData executorData);

    public abstract JSONObject getAllowedMenus(HashMap additionalProps);

    public JSONObject performMenuAction(Long entityId, HashMap additionalProps) throws Exception {
        // executorClass is the default target and is replaced only for the script and
        // custom_function types.
        String invokeClass = (String)additionalProps.get("executorClass");
        String exeType = (String)additionalProps.get("EXECUTORTYPE");
        if ("script".equalsIgnoreCase(exeType)) {
            invokeClass = "com.calvodex.servicedesk.actionplugin.SDPScriptExecutor";
            // The script name is taken from executorClass, because invokeClass no longer holds
            // that value once it is overwritten.
            additionalProps.put("scriptName", additionalProps.get("executorClass"));
        } else if ("custom_function".equalsIgnoreCase(exeType)) {
            invokeClass = "com.calvodex.servicedesk.actionplugin.CustomFunctionScriptExecutor";
        }

        JSONObject oldDataObjectJSON = new JSONObject();
        if (additionalProps != null && additionalProps.containsKey("Old_Data_Object")) {
            DataObject oldDataObject = (DataObject)additionalProps.get("Old_Data_Object");
            if (oldDataObject != null) {
                oldDataObjectJSON = this.fetchOldDataObjectAsJSON(oldDataObject, entityId.toString());
            }
        }

        // When both keys are present, old_JSON replaces the JSON built from Old_Data_Object.
        if (additionalProps != null && additionalProps.containsKey("old_JSON")) {
            oldDataObjectJSON = (JSONObject)additionalProps.get("old_JSON");
        }

        JSONObject entityJSONObject = this.fetchEntityAsJSON(entityId, additionalProps);
        Long customFuncId = (Long)additionalProps.get("custom_function_id");
        // For script executors, the marker is looked for in the script name copied from
        // executorClass.
        boolean isV1API = additionalProps.get("scriptName") != null && additionalProps.get("scriptName").toString().contains("$COMPLETE_JSON_FILE");
        // The custom function's content is inspected only when the script-name check has not
        // already chosen V1.
        if (!isV1API && customFuncId != null) {
            JSONObject customFunction = CustomFunctionUtil.getCustomFunctionByID(customFuncId);
            String funcScript = customFunction.getString("function_content");
            // strips comments while keeping string literals intact
            String noCommnetStr = "//.*|(\"(?:\\\\[^\"]|\\\\\"|.)*?\")|(?s)/\\*.*?\\*/";
            // Replacing each match with group 1 keeps quoted strings and drops comments, where
            // group 1 is empty, so references that are commented out do not trigger V1.
            String replacedString = funcScript.replaceAll(noCommnetStr, "$1");
            // Either an UPDATE_ROLES operation name or an /sdpapi/change path in live code marks
            // the function as V1.
            Pattern patternV1 = Pattern.compile("(\"operation_name\":\\s*\"UPDATE_ROLES\")|(/sdpapi/change)");
            Matcher matcherV1 = patternV1.matcher(replacedString);
            isV1API = matcherV1.find();
        }


        // Both JSONs are converted before the diff, so the diff compares structures of the same
        // shape.
        if (isV1API && "Change".equalsIgnoreCase(this.module)) {
            ChangeODAPIUtil.getInstance().convertV3ToV1(entityJSONObject);
            ChangeODAPIUtil.getInstance().convertV3ToV1(oldDataObjectJSON);
        }

        JSONObject diffJSONObject = this.getDiffJSONObject(oldDataObjectJSON, entityJSONObject);
        JSONObject returnJSON = new JSONObject();
        logger.log(Level.INFO, "invokeClass::::::::::::" + invokeClass + "; additionalProps.containsKey('isFromAutoIntegration'): " + additionalProps.containsKey("isFromAutoIntegration"));
        if (additionalProps == null || !additionalProps.containsKey("isFromAutoIntegration")) {
            ExecutorData executorData = new ExecutorData(additionalProps, entityJSONObject, diffJSONObject, (JSONObject)null);

            try {
                logger.log(Level.INFO, "invokeClass::::::::::::" + invokeClass);
                this.handlePreInvokeAction(entityId, executorData);
                ActionInterface actionInfClass = ActionExecutionUtil.getInstance().getActionInterface(invokeClass);
                returnJSON = actionInfClass.execute(executorData);
                // A null result skips the return hook, and an empty JSON is returned.
                if (returnJSON != null) {
                    this.handleReturnOperation(entityId, returnJSON, executorData);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The failure fields are added to whatever returnJSON holds when the exception
                // occurs.
                returnJSON.put("result", "failure");
                returnJSON.put("message", e.getMessage());
                this.handleReturnOperation(entityId, returnJSON, executorData);
            }
        } else if (exeType != null) {
            JSONObject jobInputJson = new JSONObject();
            jobInputJson.put("ENTITY_ID", entityId);
            jobInputJson.put("invokeClass", invokeClass);
            jobInputJson.put("executorClass", (String)additionalProps.get("executorClass"));
            jobInputJson.put("actionName", (String)additionalProps.get("actionName"));
            jobInputJson.put("EXECUTOR_MODULE", (String)additionalProps.get("EXECUTOR_MODULE"));
            jobInputJson.put("EXECUTORTYPE", (String)additionalProps.get("EXECUTORTYPE"));
            if (additionalProps.containsKey("is_empty_crit")) {
                jobInputJson.put("is_empty_crit", (Boolean)additionalProps.get("is_empty_crit"));
            }

            jobInputJson.put("LOGIN_NAME", (String)additionalProps.get("LOGIN_NAME"));
            jobInputJson.put("LOGGEDIN_USER_NAME", (String)additionalProps.get("LOGGEDIN_USER_NAME"));
            if (additionalProps.containsKey("operation")) {
                jobInputJson.put("operation", (String)additionalProps.get("operation"));
            }

            // This is a size estimate built from string lengths; custom functions also count the
            // old data, since they receive it.
            int jsonLenth = entityJSONObject.toString().length() + diffJSONObject.toString().length();
            if ("custom_function".equalsIgnoreCase(exeType)) {
                jsonLenth += oldDataObjectJSON.toString().length();
                jobInputJson.put("custom_function_id", (Long)additionalProps.get("custom_function_id"));
            }

            // For example, an entity JSON of 3000 characters plus a diff of 1500 gives 4500, which
            // is over 4000, so a file path is sent instead of inline data.
            if (jsonLenth > 4000) {
                logger.log(Level.FINE, "Going to create json file for entityId: " + entityId);
                // The file receives the old data for every executor type, while inline input
                // includes it only for custom functions.
                String jsonFilePath = JSONUtil.getInstance().createJSONFile(entityId + "", entityJSONObject, diffJSONObject, oldDataObjectJSON, additionalProps);
                jobInputJson.put("COMPLETE_JSON_FILE_PATH", jsonFilePath);
            } else {
                jobInputJson.put("data", entityJSONObject);
                jobInputJson.put("diff", diffJSONObject);
                if ("custom_function".equalsIgnoreCase(exeType)) {
                    jobInputJson.put("old_data", oldDataObjectJSON);
                }
            }

            // The job runs on its own, so the caller gets the empty returnJSON rather than the
            // action's result.
            JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);
        }

        return returnJSON;
    }
}
