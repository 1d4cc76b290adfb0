/*
 * Serves the mention features for a project's comments by reading the project id from the first
 * value of the "moduleid" parameter, or taking the entity id directly, and delegating to
 * ProjectUtil and ProjectPermissionUtil. It follows the same shape as the milestone handler but
 * needs no detail lookup first, since the project id is what the utilities take.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.comment.mentions.MentionsHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Handles Mentions in Project Module
 *
 *
 */
public class ProjectMentionsHandler implements MentionsHandler{
    
    public List loadUsersList(Map parameterMap) throws Exception{
        Long projectId = Long.parseLong(((String[])parameterMap.get("moduleid"))[0]);
        String searchTerm = ((String[])parameterMap.get("searchterm"))[0];
        return ProjectUtil.getInstance().getUsersToSelect(searchTerm,null,projectId);
    }
    
    public List loadPlaceholders(Map parameterMap) throws Exception {
        Long projectId = Long.parseLong(((String[])parameterMap.get("moduleid"))[0]);
        // The placeholder label is resolved in the current user's language; the returned list
        // holds at most that one owner label and stays empty when the project has no owner.
        SDResourceBundle bnd  = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        List<String> placeholders = new ArrayList<String>();
        if(ProjectUtil.getInstance().getProjectOwner(projectId)!=null) {
            placeholders.add(bnd.getString("mentions.projectowner"));
        }        
        return placeholders;
    }
    
    public boolean isAuthorized(Map parameterMap) throws Exception {
        Long projectId = Long.parseLong(((String[])parameterMap.get("moduleid"))[0]);
        return ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProject",projectId, null, null);
    }
    
    public String parsePlaceholders(String entity, Long entityId, String comment,List<Long> mentions, List  placeholder) throws Exception {
        return ProjectUtil.getInstance().parsePlaceholders(comment, entityId, mentions, placeholder);
    }
    
    public List<String>  getRejectedUsersList(String entity, Long entityId,Long grandParentId, List<Long> mentions) throws Exception{
        // The entity and grandParentId arguments are not used; only the project id and the
        // mentioned user ids reach ProjectUtil.
        return ProjectUtil.getInstance().getRejectedUsersList(entityId,mentions);
    }
    
}
