package com.calvodex.sdpod.v3api.bean;

/**
 * A request template.
 */
public class RequestTemplateBean extends EntityBeanObject {
}
