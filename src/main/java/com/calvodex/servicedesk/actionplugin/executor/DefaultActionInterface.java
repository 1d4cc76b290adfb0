package com.calvodex.servicedesk.actionplugin.executor;

/**
 * Base of the integration plugins that custom menus run (each is built by its no-argument
 * constructor and given the entity data to work on).
 */
public abstract class DefaultActionInterface implements ActionInterface
{
}
