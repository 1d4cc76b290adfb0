package com.calvodex.servicedesk.actionplugin.executor;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * What an action is run with: the menu/trigger properties, the entity as JSON, what changed in
 * it, its data before the change (custom functions only) and the data posted from the menu's
 * HTML page.
 */
public class ExecutorData
{
    private HashMap additionalProps = null;
    private JSONObject dataJSON = null;
    private JSONObject diffJSON = null;
    private JSONObject oldDataJSON = null;
    private JSONObject htmlDataJson = null;

    public ExecutorData(HashMap additionalProps, JSONObject dataJSON, JSONObject diffJSON, JSONObject htmlDataJson)
    {
        this(additionalProps, dataJSON, diffJSON, null, htmlDataJson);
    }

    public ExecutorData(HashMap additionalProps, JSONObject dataJSON, JSONObject diffJSON, JSONObject oldDataJSON, JSONObject htmlDataJson)
    {
        this.additionalProps = additionalProps == null ? new HashMap() : additionalProps;
        this.dataJSON = dataJSON;
        this.diffJSON = diffJSON;
        this.oldDataJSON = oldDataJSON;
        this.htmlDataJson = htmlDataJson;
    }

    public HashMap getAdditionalProps()
    {
        return additionalProps;
    }

    public JSONObject getDataJSON()
    {
        return dataJSON;
    }

    public JSONObject getDiffJSON()
    {
        return diffJSON;
    }

    public JSONObject getOldDataJSON()
    {
        return oldDataJSON;
    }

    // An action not run from a menu's HTML page has no posted data: an empty JSON then.
    public JSONObject getHtmlDataJson()
    {
        return htmlDataJson == null ? new JSONObject() : htmlDataJson;
    }
}
