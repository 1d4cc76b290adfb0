package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.TaskUtil;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Task checks: the parent module and site are taken from the navigation, then the assign/mark
 * choice, then the site/group/technician combination of the chosen side.
 */
public class TaskValidator extends DefaultEntityValidator {

    private static Logger logger = Logger.getLogger(TaskValidator.class.getName());

    public TaskValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        boolean valid = super.validate(diff, currentBean, apiRequest);
        if (!valid) {
            return false;
        }
        TaskUtil taskUtil = TaskUtil.getInstance();
        // A task added with no parent in the navigation is a general task.
        String parentModule = taskUtil.setModuleAndSiteID(currentBean, apiRequest, "general");
        if (EntityOperation.ADD.equals(apiRequest.operation)) {
            currentBean.put("associated_entity", parentModule);
            if (!currentBean.isUserGivenField("index")) {
                Long maxIndex = taskUtil.getNewTaskIndex(apiRequest, parentModule);
                currentBean.put("index", maxIndex < 0 ? maxIndex : maxIndex + 1);
            }
        }
        EntityBeanObject oldBean = apiRequest.authInfo == null ? null : apiRequest.authInfo.oldBean;
        // trigger's input is made from the stored task (marked owner/group promoted, mark cleared),
        // so it touches both sides by design and is not checked as a user's input
        if ("trigger".equals(apiRequest.convenienceOperationName)) {
            apiRequest.setTransientValue("markOrAssign", currentBean.isNull("marked_owner") && currentBean.isNull("marked_group") ? "assigned" : "marked");
        } else {
            taskUtil.validateMarkAssignGroupTech(oldBean, currentBean, apiRequest, false);
        }
        taskUtil.validateAndSetSGT(diff, currentBean, apiRequest, false);
        // the effort in ms and the scheduled end from the start, before the write (TaskUtils does so
        // before an add and an update); a task with no estimated effort has none to work out
        taskUtil.setScheduleAndEstimationUpdates(apiRequest, diff);
        if (!currentBean.isNull("estimated_effort")) {
            taskUtil.calculateTaskEstimation(apiRequest, currentBean);
        }
        // then the completion (percentage and actual end of a completed task, a reopened one's
        // cleared) and the overdue flag from the end, as TaskUtils does after the estimation; a task
        // added with no status takes Open, which completes nothing
        if (!currentBean.isNull("status")) {
            taskUtil.handleTaskCompletion(apiRequest, currentBean, diff);
        }
        taskUtil.isOverDueTask(currentBean);
        return valid;
    }
}
