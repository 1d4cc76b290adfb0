package com.calvodex.servicedesk.actionplugin;

/**
 * One action an executor keeps for a menu in its action map.
 */
public class ActionData
{
}
