/*
 * Serves the mention features for a milestone's comments: each request-map method reads the
 * milestone id from the first value of the "moduleid" parameter and hands off to MileStoneUtil,
 * while the entity-based methods take the id directly. Placeholder lookup, authorization and
 * rejected-user checks all load the milestone's details first so they can use its project and
 * owner.
 */
package com.calvodex.servicedesk.project.util;

import com.calvodex.servicedesk.comment.mentions.MentionsHandler;
import com.calvodex.servicedesk.project.form.MileStoneForm;

import java.util.List;
import java.util.Map;

/**
 * Handles Mentions in Milestones Module
 *
 *
 */

public class MilestoneMentionsHandler implements MentionsHandler{
    
    public List loadUsersList(Map parameterMap) throws Exception{
        // Parameter values are String arrays and only the first element is used; a missing key or
        // a non-numeric id throws here before any lookup runs.
        Long milestoneId = Long.parseLong(((String[])parameterMap.get("moduleid"))[0]);
        String searchTerm = ((String[])parameterMap.get("searchterm"))[0];
        return MileStoneUtil.getInstance().getUsersToSelect(milestoneId,searchTerm);
    }

    public List loadPlaceholders(Map parameterMap) throws Exception {
        Long milestoneId = Long.parseLong(((String[])parameterMap.get("moduleid"))[0]);
        return MileStoneUtil.getInstance().getPlaceholders(MileStoneUtil.getInstance().getMileStoneDetails(milestoneId));
    }

    public boolean isAuthorized(Map parameterMap) throws Exception {
        Long milestoneId = Long.parseLong(((String[])parameterMap.get("moduleid"))[0]);
        MileStoneForm form = MileStoneUtil.getInstance().getMileStoneDetails(milestoneId);
        // Permission is judged against the milestone's project and owner taken from the loaded
        // details, not against the milestone id itself.
        return ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewMileStone",form.getProjectid(), form.getOwnerid(), null);
    }
    
    public String parsePlaceholders(String entity, Long entityId, String comment,List<Long> mentions, List  placeholder) throws Exception {
        return MileStoneUtil.getInstance().parsePlaceholders(comment, entityId, mentions, placeholder);
    }
    
    public List<String>  getRejectedUsersList(String entity, Long entityId,Long grandParentId, List<Long> mentions) throws Exception{
        MileStoneForm milestoneForm = MileStoneUtil.getInstance().getMileStoneDetails(entityId);
        Long ownerId = milestoneForm.getOwnerid();
        return MileStoneUtil.getInstance().getRejectedUsers(milestoneForm.getProjectid(),ownerId,mentions);
    }
    
}
