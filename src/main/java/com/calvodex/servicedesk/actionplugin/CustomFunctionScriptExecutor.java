package com.calvodex.servicedesk.actionplugin;

import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Runs the custom function (custom_function_id) of a custom function menu or custom trigger on
 * the entity's JSON (under the module's name, with the diff and the old data); the function's
 * output is the result.
 */
public class CustomFunctionScriptExecutor implements ActionInterface
{
    private static Logger logger = Logger.getLogger(CustomFunctionScriptExecutor.class.getName());

    public JSONObject execute(ExecutorData data) throws Exception
    {
        HashMap additionalProps = data.getAdditionalProps();
        String module = String.valueOf(additionalProps.get("EXECUTOR_MODULE")).toLowerCase();
        Long customFunctionId = (Long) additionalProps.get("custom_function_id");
        logger.log(Level.INFO, "Running the custom function {0} of the action {1} on {2}", new Object[]{customFunctionId, additionalProps.get("actionName"), module});
        JSONObject functionResult = CustomFunctionUtil.executeScript(customFunctionId, SDPScriptExecutor.getInputJSON(module, data));
        return functionResult.optJSONObject("output") != null ? functionResult.getJSONObject("output") : functionResult;
    }
}
