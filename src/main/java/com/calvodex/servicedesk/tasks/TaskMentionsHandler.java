/*
 * Supplies the task-specific parts of mentions: which users can be mentioned, which role
 * placeholders apply, how placeholders in a comment are expanded, and which mentioned users are
 * rejected. Each method reads its inputs from the parameter map or its arguments and hands the
 * actual work to TaskUtils, adding only the lookups around that call.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.comment.mentions.MentionsHandler;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TaskMentionsHandler implements MentionsHandler {

    @Override
    public List loadUsersList(Map parameterMap) throws Exception {
        TaskUtils taskUtils = TaskUtils.getInstance();
        // moduleid and searchterm arrive as String arrays and only the first value is used; a
        // missing or non-numeric moduleid throws.
        Long taskId = Long.parseLong(((String[])parameterMap.get("moduleid"))[0]);
        String searchTerm = ((String[])parameterMap.get("searchterm"))[0];
        List listOfUsers = taskUtils.getPermittedUsers(taskId, searchTerm, false);
        return listOfUsers;
    }

    @Override
    public List loadPlaceholders(Map parameterMap) throws Exception {
        TaskUtils taskUtils = TaskUtils.getInstance();
        Long taskId = Long.parseLong(((String[])parameterMap.get("moduleid"))[0]);
        TaskDetailsForm taskDetails = taskUtils.getTaskDetails(taskId);
        List<String> placeholders = new ArrayList<String>();
        // Placeholder labels are localized for the current user.
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        // For example, a milestone task with a task owner, a milestone owner and a project owner
        // yields three labels: task owner, milestone owner and project owner.
        if (taskDetails.getOwnerID()!= null) {
            placeholders.add(bnd.getString("mentions.taskowner"));
        }
        if(taskDetails.getModule().equals("project") && taskDetails.getAssocEntityOwner()!= null) {
            placeholders.add(bnd.getString("mentions.projectowner"));
        }
        if(taskDetails.getModule().equals("milestone")) {
            if (taskDetails.getAssocEntityOwner()!= null) {
                placeholders.add(bnd.getString("mentions.milestoneowner"));
            }
            // For milestone tasks the project owner is read from the milestone's details rather
            // than from the task.
            MileStoneForm milestoneForm = MileStoneUtil.getInstance().getMileStoneDetails(taskDetails.getAssocentity());
            if(milestoneForm.getProjectOwnerID()!= null) {
                placeholders.add(bnd.getString("mentions.projectowner"));
            }
        }
        return placeholders;
    }

    @Override
    public String parsePlaceholders(String entity, Long entityId, String comment, List<Long> mentions, List placeholder) throws Exception {
        TaskUtils taskUtils = TaskUtils.getInstance();
        String parsedComment = taskUtils.parsePlaceholders(comment, entityId, mentions, placeholder);
        return parsedComment;
    }

    @Override
    public List<String> getRejectedUsersList(String entity, Long entityId, Long parentId, List<Long> mentions) throws Exception {
        TaskUtils taskUtils = TaskUtils.getInstance();
        // The parent entity and parent ID are resolved from the task's full path. When that path
        // cannot be resolved, the check falls back to the general entity and keeps the parentId
        // passed in.
        NavigationInfo navigationInfo = APIFrameworkUtil.getNavigationInfo(TaskUtil.getInstance().getFullPath(entity, entityId));
        if(navigationInfo == null){
            entity = "general";
        } else {
            entity = navigationInfo.getParentEntity().getName();
            parentId = navigationInfo.getParentId();
        }
        List<String> restrictedUsersList = taskUtils.getRejectedUsersList(entity, entityId, parentId, null, mentions);
        return restrictedUsersList;
    }
}
