package com.calvodex.sdpod.v3api.bean;

/**
 * A scheduled maintenance (a request raised on a schedule).
 */
public class MaintenanceBean extends EntityBeanObject {
}
