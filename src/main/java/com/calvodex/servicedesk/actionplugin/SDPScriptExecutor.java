package com.calvodex.servicedesk.actionplugin;

import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Runs the script of a script menu or custom trigger: the command kept as scriptName, given the
 * entity's JSON (under the module's name, with the diff) in a file ($COMPLETE_JSON_FILE); what
 * the script prints is the result when it is JSON. The script is run by the workflow's
 * ExternalActionDispatcher.
 */
public class SDPScriptExecutor implements ActionInterface
{
    private static Logger logger = Logger.getLogger(SDPScriptExecutor.class.getName());

    public JSONObject execute(ExecutorData data) throws Exception
    {
        HashMap additionalProps = data.getAdditionalProps();
        String module = String.valueOf(additionalProps.get("EXECUTOR_MODULE")).toLowerCase();
        String scriptName = (String) additionalProps.get("scriptName");
        logger.log(Level.INFO, "Running the script {0} of the action {1} on {2}", new Object[]{scriptName, additionalProps.get("actionName"), module});
        ExternalActionDispatcher.ExternalActionDetail scriptDetail = new ExternalActionDispatcher.ExternalActionDetail(module, WorkFlowConfig.ActionType.SCRIPT, ExternalActionDispatcher.class);
        scriptDetail.setScriptActionDetail(-1L, (String) additionalProps.get("actionName"), "custom_trigger", scriptName);
        return new ExternalActionDispatcher(null, scriptDetail).runScript(getInputJSON(module, data));
    }

    // The entity's JSON under the module's name, with the diff and the old data: the input of a script or a custom function.
    static JSONObject getInputJSON(String module, ExecutorData data) throws Exception
    {
        JSONObject inputJSON = new JSONObject();
        inputJSON.put(module, data.getDataJSON());
        inputJSON.put("diff", data.getDiffJSON());
        inputJSON.put("old_data", data.getOldDataJSON());
        return inputJSON;
    }
}
