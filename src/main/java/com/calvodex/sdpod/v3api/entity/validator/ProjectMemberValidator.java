/*
 * Validates project-member records on add and update, and fills in a default role before saving.
 * validate runs the parent checks first and then, unless the request skips basic validation,
 * applies these rules: updates are rejected for members who are not portal users or are inactive,
 * and a role being set must keep the permissions the member needs as the requesting user, the
 * project owner or a milestone owner. Requesting users also may not deactivate themselves.
 * preProcess supplies a role when none is present and no diff is given.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.ProjectRoleHandler;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectMemberValidator extends DefaultEntityValidator{

	public ProjectMemberValidator(Entity entity) {
		super(entity);		
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		super.validate(diff, currentBean, apiRequest);
		if(apiRequest.requestPolicy.skipBasicValidation) {
		    return true;
	    }
	    // Any update is refused when the member's user is not a portal user, before any diff-based
	    // rule runs.
	    if(apiRequest.operation == EntityOperation.UPDATE && !MDHUsers.getInstance().isPortalUser(currentBean.getJSONObject("user").getLong("id"))) {
            throw new SDPAPIException("sdp.project.member.inactive.deleteduser", 4001, "user");
        }
		// When the diff includes is_active this check is skipped, so a change that reactivates an
		// inactive member can still pass.
		if (apiRequest.operation == EntityOperation.UPDATE && diff != null && !diff.isEmpty() && !diff.containsKey("is_active")) {
			boolean is_active = ((Boolean) currentBean.get("is_active" ));
			if (!is_active) {
				throw new SDPAPIException("sdp.projectmembers.update.inactive.errorMsg", 4001);
			}
		}

		// Because && binds tighter than ||, this reads as (ADD with a role present) or (UPDATE
		// whose diff changes role).
		if (apiRequest.operation == EntityOperation.ADD && !currentBean.isNull("role")
				|| apiRequest.operation == EntityOperation.UPDATE && diff != null && diff.containsKey("role")) {
			Long userId = currentBean.getJSONObject("user").getLong("id");
			Long roleId = currentBean.getJSONObject("role").getLong("id");
		   	
		   	// A member who is the requesting user may only get a role that holds the EditProject
		   	// permission.
		   	if(apiRequest.userId.equals(userId) && !(PermissionUtil.getInstance().getRolesWithPermission("EditProject").contains(roleId))){
			   throw new SDPAPIException("sdp.project.member.loggeduser.cannotassignrole",4001,"role");
		   	}
		   		
			// The owner and milestone checks run only when the member is reached under a project
			// parent, whose id is taken from the navigation info.
			if(apiRequest.operation == EntityOperation.UPDATE && "project".equals(apiRequest.navigationInfo.getParentEntity().getName())) {	
				Long projectOwner = ProjectUtil.getInstance().getProjectOwner(apiRequest.navigationInfo.getParentId());
				if(projectOwner!=null && projectOwner.equals(userId) && !(PermissionUtil.getInstance().getRolesWithPermission("ViewProject").contains(roleId))) {
				   throw new SDPAPIException("sdp.project.member.owner.cannotassignrole",4001,"role");
				}
				
				// The criteria select milestones in this project owned by the member, and only ids
				// are fetched because only the count matters.
				JSONObject search_criteria = new JSONObject();
				search_criteria.put("field","owner.id");
				search_criteria.put("value",userId);
				search_criteria.put("condition","EQ");
				search_criteria.put("logical_operator","");
				
				JSONObject listInfo = new JSONObject();
				listInfo.put("search_criteria",search_criteria);
				listInfo.put("fields_required",new JSONArray(Arrays.asList("id")));
				
				JSONArray milestones = SDPAPIUtil.getJSONArrayForEntity("milestone",listInfo,"/projects/"+apiRequest.navigationInfo.getParentId()+"/milestones",true,false);
				if(milestones!=null && milestones.length()>0) {
					if(!(PermissionUtil.getInstance().getRolesWithPermission("ViewMileStone").contains(roleId))) {
						throw new SDPAPIException("sdp.milestone.member.owner.cannotassignrole",4001,"role");
					}
				}
			}
		}
		
		if(apiRequest.operation == EntityOperation.UPDATE && apiRequest.userId.equals(currentBean.getJSONObject("user").getLong("id")) && diff != null && !diff.isEmpty()) {
			// Only a true-to-false change of is_active is rejected, so saving an already inactive
			// value passes.
			if(diff.containsKey("is_active") && diff.get("is_active").getOldValue().equals(Boolean.TRUE) && diff.get("is_active").getNewValue().equals(Boolean.FALSE)) {
				throw new SDPAPIException("sdp.project.member.loggedinuser.cannotinactivate",4001,"is_active");
			}
		}
		
		return true;
	}
	@Override
	public void preProcess(Map<String,FieldDiff> diff , EntityBeanObject currentBean) throws Exception{
		// A role is filled in only when no diff is supplied and the bean has no role.
		if(diff == null && currentBean.isNull("role")){
			Entity roleEntity = Entity.getByName("project_role");
			JSONObject roleObj = roleEntity.getNewBeanObject();
			Long userId = currentBean.getJSONObject("user").getLong("id");
			Long projectRoleId = HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userId);
			// Without a per-user default, the role named "Team Member" is used, taking the first
			// match returned.
			if(projectRoleId==null){
				ProjectRoleHandler projRoleHandler = (ProjectRoleHandler)roleEntity.getHandlerInstance();
				JSONObject projRoleJson = projRoleHandler.getPartialData(new String[]{"Team Member"},"name" ).getJSONObject(0);
				projectRoleId = projRoleJson.getLong("id");
			}
			roleObj.put("id",projectRoleId);
			currentBean.put("role",roleObj);
		}
	}
}
