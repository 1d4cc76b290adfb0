/*
 * Reads a dependency's parent and child task template ids from nested reference objects. A missing
 * reference or an id of 0 is returned as null, so example ids 5 and 0 give 5 and null.
 */
package com.calvodex.sdpod.v3api.bean;

public class TaskTemplateDependencyBean extends EntityBeanObject {

    public Long getParentTaskTemplateId(){
        return getReferEntityID("parent_task_template");
    }

    public Long getChildTaskTemplateId()
    {
        return getReferEntityID("child_task_template");
    }

    public Long getReferEntityID(String attributeName) {
        EntityBeanObject beanObject = getEntityBeanObject(attributeName);
        if (beanObject == null) {
            return null;
        }
        Long returnLong = beanObject.optLong("id");
        if (new Long(0L).equals(returnLong)) {
            returnLong = null;
        }
        return returnLong;
    }
}
