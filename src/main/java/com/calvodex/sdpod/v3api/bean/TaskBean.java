/*
 * Exposes a task's fields, kept as JSON attributes, as typed values, several of which depend on
 * the current API request. Reference fields resolve to ids through getReferEntityID and are
 * written through setReferEntityID. Time and effort fields are nested objects read by key. Owner
 * and group lookups switch to marked_owner or marked_group when the request's markOrAssign
 * transient value is "marked". Comment and worklog checks branch on whether the request is an add
 * or an update, and completion is decided by TaskUtils from the status id.
 */
package com.calvodex.sdpod.v3api.bean;

import com.adventnet.servicedesk.tasks.TaskUtils;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.common.util.WorkLogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TaskBean extends EntityBeanObject {

    private static Logger logger = Logger.getLogger(TaskBean.class.getName());

    /**
     * Shared instance, created by getInstance on its first call and returned on every later call.
     */
    public static TaskBean instance;

    public static TaskBean getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new TaskBean();
            return instance;
        }
    }

    /**
     * Example: a request whose markOrAssign transient value is "marked" reads the owner from
     * marked_owner. Any other value, including none, reads owner.
     */
    public Long getOwnerId(){
        Object markOrAssign = APIContext.getAPIRequest().getTransientValue("markOrAssign");
        String ownerKeyName = "marked".equals(markOrAssign) ? "marked_owner" : "owner";
       return getReferEntityID(ownerKeyName);
    }

    public Long getPriorityId()
    {
        return getReferEntityID("priority");
    }

    public Long getTaskTypeId()
    {
        return getReferEntityID("type");
    }

    public Long getSiteId(){
        return getReferEntityID("site");
    }

    public Double getAdditionalCost()
    {
       return optDouble("additional_cost");
    }

    public Long getStatusId() {
        return getReferEntityID("status");
    }

    public Long getGroupId(){
        Object markOrAssign = APIContext.getAPIRequest().getTransientValue("markOrAssign");
        String groupKeyName = "marked".equals(markOrAssign) ? "marked_group" : "group";
        return getReferEntityID(groupKeyName);
    }

    /**
     * The caller chooses the attribute name, such as group or marked_group, and the reference is
     * built for the support_group entity.
     */
    public void setGroupId(Long groupID,String fieldName) {
        setReferEntityID(fieldName,"support_group",groupID);
    }
    public void setOwnerId(Long ownerID,String fieldName) {
        setReferEntityID(fieldName,"user",ownerID);
    }

    /**
     * Times are stored as nested objects with the number under value. A missing or non-object
     * attribute gives null.
     */
    public Long getScheduledStartTime(){
       JSONObject jsonObject = optJSONObject("scheduled_start_time");
       if(jsonObject == null)
       {
           return  null;
       }
        return jsonObject.optLong("value");
    }

    public Long getScheduledEndTime(){
        JSONObject jsonObject = optJSONObject("scheduled_end_time");
        if(jsonObject == null)
        {
            return  null;
        }
        return jsonObject.optLong("value");
    }

    public Long getActualStartTime(){

        JSONObject jsonObject = optJSONObject("actual_start_time");
        if(jsonObject == null)
        {
            return  null;
        }
        return jsonObject.optLong("value");
    }

    public Long getActualEndTime()
    {
        JSONObject jsonObject = optJSONObject("actual_end_time");
        if(jsonObject == null)
        {
            return  null;
        }
        return jsonObject.optLong("value");
    }

    public Long getEstimatedDays() {
        JSONObject jsonObject = optJSONObject("estimated_effort");
        if(jsonObject == null)
        {
            return  null;
        }
        return jsonObject.optLong("days");
    }

    public Long getEstimatedMinutes() {
        JSONObject jsonObject = optJSONObject("estimated_effort");
        if(jsonObject == null)
        {
            return  null;
        }
        return jsonObject.optLong("minutes");
    }

    public Long getEstimatedHours() {
        JSONObject jsonObject = optJSONObject("estimated_effort");
        if(jsonObject == null)
        {
            return  null;
        }
        return jsonObject.optLong("hours");
    }

    public Long getEstimatedEffort()
    {
        return optLong("estimated_effort_ms");
    }

    /**
     * Returns a flag, not a duration: 0 when days, hours and minutes are all zero or below,
     * otherwise 1. Example: 0 days, 2 hours and 0 minutes give 1.
     */
    public Long getEstimatedEffortValue() {
        Long days = getEstimatedDays();
        Long hours = getEstimatedHours();
        Long minutes= getEstimatedMinutes();

        if (days <= 0 && hours <= 0 && minutes <= 0)
        {
            return 0L;
        }
        return 1L;
    }

    public boolean isCompleted() throws Exception {
        return TaskUtils.getInstance().isCompletedTask(this.getStatusId());
    }


    /**
     * Any task that TaskUtils does not count as completed is pending; there is no third state.
     */
    public boolean isPending() throws Exception {
        return !this.isCompleted();
    }

    public long getRemindBefore() {
        return optLong("email_before");
    }

    public String getAssociatedEntityName() {
        return optString("associated_entity");
    }

    /**
     * On add, only the incoming payload is checked: the result is true when comments is present,
     * not JSON null and non-empty. On update, TaskUtil is asked about stored comments for this
     * task id. Any other operation gives false.
     */
    public boolean getHasComment()
    {
        EntityOperation operation = APIContext.getAPIRequest().operation;
        if(operation.equals(EntityOperation.ADD))
        {
            if(has("comments") && !get("comments").equals(JSONObject.NULL) && optJSONArray("comments").length() != 0)
            {
                return true;
            }
        }
        else if(operation.equals(EntityOperation.UPDATE))
        {
              return TaskUtil.getInstance().hasTaskComment(this.getTaskID());
        }
        return false;
    }

    public Long getTaskID()
    {
        return getLong("id");
    }

    /**
     * On add, returns false without a lookup; otherwise asks WorkLogUtil whether worklogs exist
     * for this task id.
     */
    public Boolean getHasWorklog() throws Exception {
        if(APIContext.getAPIRequest().operation.equals(EntityOperation.ADD))
        {
            return false;
        }
        return WorkLogUtil.getInstance().hasWorkLogForTask(getTaskID());
    }

    public String getDescription()
    {
        return optString("description");
    }
    public Long getOwner(){
        return getReferEntityID("owner");
    }

    public Long getGroup(){
        return getReferEntityID("group");
    }

    /**
     * The value of associated_entity is used as the attribute key. A task whose associated_entity
     * is "request" reads its id from the request attribute.
     */
    public Long getAssociatedEntityId()
    {
        return getReferEntityID(getAssociatedEntityName());
    }

    /**
     * Example: an owner object with id 12 yields 12, while id 0 or a missing object yields null.
     */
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

    /**
     * A null id writes JSON null. When building the reference fails, the error is logged and the
     * attribute keeps its earlier value.
     */
    public void setReferEntityID(String attributeName, String entity, Long id) {
        if(id == null) {
            put(attributeName,JSONObject.NULL);
        } else {
            try {
                put(attributeName, EntityBeanUtil.getTempObject(entity,id));
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.getMessage());
            }
        }
    }

}
