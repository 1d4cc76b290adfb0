package com.calvodex.sdpod.v3api.bean;

/**
 * A template of a change, release or other module.
 */
public class TemplateBean extends EntityBeanObject {
}
