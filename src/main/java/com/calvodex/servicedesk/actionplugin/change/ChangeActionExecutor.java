package com.calvodex.servicedesk.actionplugin.change;

import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Runs custom triggers and menu actions on changes. The change is handed to the action as its v3
 * JSON (with its "id", which a queued action reads), the same shape as the change before an edit
 * that the edit passes on as old_JSON.
 */
public class ChangeActionExecutor extends ActionExecutor
{
    private static Logger logger = Logger.getLogger(ChangeActionExecutor.class.getName());

    public ChangeActionExecutor(String module)
    {
        super(module);
    }

    @Override
    public JSONObject fetchEntityAsJSON(Long entityId, HashMap additionalProps)
    {
        JSONObject entityJSON = new JSONObject();
        try {
            JSONObject change = ChangeODAPIUtil.getInstance().getChange(entityId, true, true);
            if (change != null) {
                entityJSON = change;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to fetch the change " + entityId, ex);
        }
        return entityJSON;
    }

    @Override
    protected JSONObject fetchOldDataObjectAsJSON(DataObject oldDataObject, String entityId)
    {
        // The change as it was is given by the caller as old_JSON; the stored DataObject is only
        // read back when that is missing.
        return fetchEntityAsJSON(Long.valueOf(entityId), new HashMap());
    }

    @Override
    protected JSONObject getDiffJSONObject(JSONObject oldJSON, JSONObject newJSON)
    {
        JSONObject diffJSON = new JSONObject();
        JSONObject oldInfo = oldJSON;
        JSONObject newInfo = newJSON;
        if (oldInfo == null || newInfo == null || oldInfo.length() == 0) {
            return diffJSON;
        }
        JSONObject changedFields = new JSONObject();
        Iterator keys = newInfo.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object newValue = newInfo.get(key);
            Object oldValue = oldInfo.opt(key);
            if (oldValue == null || !String.valueOf(oldValue).equals(String.valueOf(newValue))) {
                JSONObject valueDiff = new JSONObject();
                valueDiff.put("old_value", oldValue == null ? JSONObject.NULL : oldValue);
                valueDiff.put("new_value", newValue);
                changedFields.put(key, valueDiff);
            }
        }
        diffJSON.put("change_info", changedFields);
        return diffJSON;
    }

    @Override
    public void handlePreInvokeAction(Long entityId, ExecutorData executorData)
    {
    }

    @Override
    public void handleReturnOperation(Long entityId, JSONObject returnJSON, ExecutorData executorData)
    {
        logger.log(Level.INFO, "Action on change {0} returned {1}", new Object[]{entityId, returnJSON});
    }

    @Override
    public JSONObject getAllowedMenus(HashMap additionalProps)
    {
        // Custom menus are offered on requests only.
        return new JSONObject();
    }
}
