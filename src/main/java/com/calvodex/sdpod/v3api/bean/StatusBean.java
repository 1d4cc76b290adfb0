package com.calvodex.sdpod.v3api.bean;

/**
 * A status.
 */
public class StatusBean extends EntityBeanObject {
}
