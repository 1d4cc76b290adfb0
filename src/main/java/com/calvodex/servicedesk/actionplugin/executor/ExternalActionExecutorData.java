package com.calvodex.servicedesk.actionplugin.executor;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * ExecutorData of an action run by a workflow rule, with the approval stage the request was
 * approved at and the stage it is in now (null when not in an approval).
 */
public class ExternalActionExecutorData extends ExecutorData
{
    public Integer approvedStage = null;
    public Integer currentStage = null;

    public ExternalActionExecutorData(HashMap additionalProps, JSONObject dataJSON, JSONObject diffJSON, JSONObject oldDataJSON)
    {
        super(additionalProps, dataJSON, diffJSON, oldDataJSON, null);
    }
}
