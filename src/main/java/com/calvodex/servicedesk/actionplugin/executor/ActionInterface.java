package com.calvodex.servicedesk.actionplugin.executor;

import org.json.JSONObject;

/**
 * An action a custom menu or a custom trigger runs on an entity; the result JSON carries
 * "result" and "message" and may ask for return operations on the entity.
 */
public interface ActionInterface
{
    public JSONObject execute(ExecutorData data) throws Exception;
}
