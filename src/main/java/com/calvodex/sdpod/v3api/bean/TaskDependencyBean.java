/*
 * Reads a dependency's parent and child task ids from nested reference objects. A missing
 * reference or an id of 0 comes back as null.
 */
package com.calvodex.sdpod.v3api.bean;

public class TaskDependencyBean extends EntityBeanObject {

    public Long getParentTaskId(){
        return getReferEntityID("parent_task");
    }

    public Long getChildTaskId()
    {
        return getReferEntityID("child_task");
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
