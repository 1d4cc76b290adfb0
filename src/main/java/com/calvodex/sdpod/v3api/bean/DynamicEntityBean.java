package com.calvodex.sdpod.v3api.bean;

/**
 * A bean of an entity whose fields include user-defined (udf_fields) ones.
 */
public class DynamicEntityBean extends EntityBeanObject {
}
