package com.calvodex.servicedesk.actionplugin;

/**
 * Custom trigger settings of a module (change, task, project); each module's implementation is
 * a singleton got through its static getInstance().
 */
public interface CustomTriggerConfig
{
}
