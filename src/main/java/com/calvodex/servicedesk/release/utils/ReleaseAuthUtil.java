package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The util for release auth.
 *
 *
 */
public class ReleaseAuthUtil {
	
	private static final Logger LOGGER = Logger.getLogger(ReleaseAuthUtil.class.getName());
	private static ReleaseAuthUtil releaseAuthUtil = null;
	private static ReleaseAdminUtil releaseAdminUtil = null;
	private static ReleaseUtil releaseUtil = null;
	
	/**
	 * Get static instance of the ReleaseAuthUtil class
	 * @return
	 */
	public static ReleaseAuthUtil getInstance() {
		if (releaseAuthUtil == null) {
			return new ReleaseAuthUtil();
		}
		return releaseAuthUtil;
	}
	
	/**
	 * Initialize {@link ReleaseAuthUtil}
	 */
	ReleaseAuthUtil(){
		// These helpers are static, so constructing any instance reassigns them for all instances.
		releaseAdminUtil = ReleaseAdminUtil.getInstance();
		releaseUtil = ReleaseUtil.getInstance();
	}
	
	/**
	 * Checks whether the given {@code release} can be viewed by {@code userId}.
	 * @param release {@link EntityBeanObject} with reference to ReleaseDetails table.
	 * @param userId Long user ID Foreign Key to SDUser table.
	 * @return {@code boolean} value.
	 * @throws Exception
	 */
	public boolean canView(EntityBeanObject release, Long userId) throws Exception {
		return canView(release, userId, null);
	}
	
	/**
	 * Checks whether the given {@code release} can be viewed by {@code userId}.
	 * @param release {@link EntityBeanObject} with reference to ReleaseDetails table.
	 * @param userId Long user ID Foreign Key to SDUser table.
	 * @param stageId Long stage ID Primary Key of ReleaseStage table.
	 * @return {@code boolean} value.
	 * @throws Exception
	 */
	public boolean canView(EntityBeanObject release, Long userId, Long stageId) throws Exception {
		Hashtable permissions = (Hashtable)getPermissionsForRelease(release, userId, stageId).get("MAIN");
		return (boolean)permissions.get("view");
	}
	
	/**
	 * Checks whether the given {@code release} can be viewed by {@code userId}.
	 * @param releaseID Long releaseID Primary Key of ReleaseDetails table.
	 * @param userId Long userId ID Foreign Key to SDUser table.
	 * @return {@code boolean} value.
	 * @throws Exception
	 */
	public boolean canView(Long releaseID, Long userId) throws Exception {
		// Loads the release by id and checks without a stage, so only global roles and access
		// scope apply.
		EntityBeanObject relBean = releaseUtil.getReleaseDetails(releaseID);
		return canView(relBean, userId, null);
	}
	
	/**
	 * Return {@code true} if given {@code userId} can edit {@code releaseBean} in
	 * {@code stageName}.
	 * @param releaseBean {@link EntityBeanObject} with reference to ReleaseDetails table.
	 * @param stageName String
	 * @param userId Long ID Foreign Key to SDUser table.
	 * @return {@code boolean} value.
	 * @throws Exception
	 */
	public boolean canEditStage(EntityBeanObject releaseBean, String stageName, Long userId)
		throws Exception {
		EntityBeanObject stage = stageName == null ? null : releaseAdminUtil.getStageDetails(stageName);
		return canEditStage(releaseBean, stage, userId);
	}
	
	/**
	 * Return {@code true} if given {@code userId} can edit {@code releaseBean} in
	 * {@code stage}.
	 * @param releaseBean {@link EntityBeanObject} with reference to ReleaseDetails table.
	 * @param stage {@link EntityBeanObject} with reference to ReleaseStage table.
	 * @param userId Long ID Foreign Key to SDUser table.
	 * @return {@code boolean} value.
	 * @throws Exception
	 */
	public boolean canEditStage(EntityBeanObject releaseBean, JSONObject stage, Long userId)
		throws Exception {
		// optLong gives 0 when the stage has no id, and 0 is then handled as an ordinary stage id.
		return canEditStage(releaseBean, stage.optLong("id"), userId);
	}
	
	/**
	 * Return {@code true} if given {@code userId} can edit {@code releaseBean} in
	 * {@code stageId}.
	 * @param releaseBean {@link EntityBeanObject} with reference to ReleaseDetails table.
	 * @param stageId Long ID Primary Key of ReleaseStage table.
	 * @param userId Long ID Foreign Key to SDUser table.
	 * @return {@code boolean} value.
	 * @throws Exception
	 */
	public boolean canEditStage(EntityBeanObject releaseBean, Long stageId, Long userId)
		throws Exception {
		return canEditStage(releaseBean, stageId, userId, true);
	}
	
	/**
	 * Return {@code true} if given {@code userId} can edit {@code releaseBean} in
	 * {@code stageId}.
	 * @param releaseBean {@link EntityBeanObject} with reference to ReleaseDetails table.
	 * @param stageId Long ID Primary Key of ReleaseStage table.
	 * @param userId Long ID Foreign Key to SDUser table.
	 * @param includeTrashCriteria If {@code true}, will return {@code false} if the {@code releaseBean}
	 * is trashed.
	 * @return {@code boolean} value.
	 * @throws Exception
	 */
	public boolean canEditStage(EntityBeanObject releaseBean, Long stageId, Long userId,
		boolean includeTrashCriteria) throws Exception {
		Hashtable permMap = (Hashtable)getPermissionsForRelease(releaseBean, userId, stageId, includeTrashCriteria).get("MAIN");
		return (boolean)permMap.get("edit");
	}
	
	/**
	 * Return {@code true} if given {@code userId} can edit {@code releaseBean} in
	 * any stage.
	 * @param releaseId Long ID Primary Key of ReleaseDetails table.
	 * @param userId Long ID Foreign Key to SDUser table.
	 * @return {@code boolean} value.
	 * @throws Exception
	 */
	public boolean canEditRelease(Long releaseId, Long userId) throws Exception{
		return canEditRelease(releaseUtil.getReleaseDetails(releaseId),userId); 
	}
	
	/**
	 * Return {@code true} if given {@code userId} can edit {@code releaseBean} in
	 * any stage.
	 * @param releaseId Long ID Primary Key of ReleaseDetails table.
	 * @param userId Long ID Foreign Key to SDUser table.
	 * @param includeTrashCriteria If {@code true}, will return {@code false} if the {@code releaseBean}
	 * is trashed.
	 * @return {@code boolean} value.
	 * @throws Exception
	 */
	public boolean canEditRelease(Long releaseId, Long userId, boolean includeTrashCriteria) throws Exception{
		return canEditRelease(releaseUtil.getReleaseDetails(releaseId),userId, includeTrashCriteria); 
	}
	
	/**
	 * Return {@code true} if given {@code userId} can edit {@code releaseBean} in
	 * any stage.
	 * @param releaseBean {@link EntityBeanObject} with reference to ReleaseDetails table.
	 * @param userId Long user ID Foreign Key to SDUser table.
	 * @return {@code boolean} value.
	 * @throws Exception
	 */
	public boolean canEditRelease(EntityBeanObject releaseBean, Long userId)throws Exception{
		// A stage id of -1 asks for release-level edit rights. Stage roles from any stage count
		// toward it.
		return canEditStage(releaseBean,Long.valueOf(-1),userId, true); 
	}
	
	/**
	 * Return {@code true} if given {@code userId} can edit {@code releaseBean} in
	 * any stage.
	 * @param releaseBean {@link EntityBeanObject} with reference to ReleaseDetails table.
	 * @param userId Long user ID Foreign Key to SDUser table.
	 * @param includeTrashCriteria If {@code true}, will return {@code false} if the {@code releaseBean}
	 * is trashed.
	 * @return {@code boolean} value.
	 * @throws Exception
	 */
	public boolean canEditRelease(EntityBeanObject releaseBean, Long userId, boolean includeTrashCriteria)throws Exception{
		return canEditStage(releaseBean,Long.valueOf(-1),userId, includeTrashCriteria); 
	}
	
	/**
	 * Return {@code true} if given {@code userId} can perform release-level
	 * operation on the release {@code releaseBean}.
	 * @param authInfo {@link AuthInfo} Auth info pertaining to the
	 * APIRequest and APIResponse.
	 * @param releaseBean {@link EntityBeanObject} with reference to ReleaseDetails table.
	 * @param userId Long user ID Foreign Key to SDUser table.
	 * @param apiRequest {@link APIRequest} the current API request.
	 * @return {@code boolean} value.
	 * @throws Exception
	 */
	public boolean checkAuthForConveniceOperation(AuthInfo authInfo, EntityBeanObject releaseBean, Long userId, APIRequest apiRequest) throws Exception{
		// Named operations are matched before the generic entity operations, so their stricter
		// rules take precedence. Any exception is logged and counts as denied.
		try {
			String operationName = authInfo.operationName;
			// A release manager can always close a release. Anyone else needs the release to be in
			// the close stage and approve rights in that stage. When the bean is null, this branch
			// is skipped and the checks below run.
			if ("close".equals(operationName) && releaseBean != null) {
				return releaseUtil.isRM(releaseBean, userId)
						|| (releaseUtil.getStageInternalName(releaseBean).equals(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName())
								&& canApprove(releaseBean, userId, releaseAdminUtil.getStageId(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName())));
			} else if("pickup".equals(operationName)) {
				return ServiceDeskUtil.getInstance().getUserType(userId).equals("Technician") && canEditRelease(releaseBean,userId);
			}else if("assign".equals(operationName)){
				return canEditRelease(releaseBean,userId);
			}else if ("move_to_trash".equals(operationName) || "restore_from_trash".equals(operationName)) {
				return canDeleteRelease(releaseBean, userId);
			}else if(authInfo.originalEntityOperation.equals(EntityOperation.GET) || "images".equals(operationName)){
				return canView(releaseBean,userId); 
			}else if("upload".equals(operationName)) {
				// An add with no release is allowed by the CreateReleases role alone. Every other
				// upload needs edit rights in the submission stage.
				return EntityOperation.ADD.equals(apiRequest.operation) && releaseBean == null ? 
						ServiceDeskUtil.getInstance().isUserContainsRole("CreateReleases") :
					canEditStage(releaseBean,ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName(),userId);
			}else if("make_announcement".equals(operationName)) {	
				return !releaseUtil.isTrashed(releaseBean) && ServiceDeskUtil.getInstance().isUserContainsRole("AddAnnouncements");
			}else if(authInfo.originalEntityOperation.equals(EntityOperation.ADD)){
				return ServiceDeskUtil.getInstance().isUserContainsRole("CreateReleases");
			}else if(authInfo.originalEntityOperation.equals(EntityOperation.UPDATE)){
				return canEditRelease(releaseBean,userId);
			}else if(authInfo.originalEntityOperation.equals(EntityOperation.DELETE)){
				return canDeleteRelease(releaseBean, userId);
			}
		}catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
		}
		// Any operation not matched above is denied.
		return false;
	}
	
	/**
	 * Return {@code true} if given {@code userId} can approve in given {@code stageId}
	 * @param release {@link EntityBeanObject} with reference to ReleaseDetails table.
	 * @param userId Long user ID Foreign Key to SDUser table.
	 * @param stageId Long Primary Key of ReleaseStage table.
	 * @return {@code boolean} value.
	 * @throws Exception
	 */
	public boolean canApprove(EntityBeanObject release, Long userId, Long stageId) throws Exception{
		Hashtable permMap = (Hashtable)getPermissionsForRelease(release, userId, stageId).get("MAIN");
		return (boolean)permMap.get("approve");
	}
	
	/**
	 * Checks whether give user is having permission for a particular "operation" on a release
	 * @param release {@link EntityBeanObject} with reference to ReleaseDetails table.
	 * @param stageId Long Primary Key of ReleaseStage table.
	 * @param userId Long user ID Foreign Key to SDUser table.
	 * @param operationName String name of the operation to be checked for
	 * @return {@code true} if the userid have permission for the given stage
	 * @throws Exception
	 */
	public boolean hasStageAccessPermission(EntityBeanObject release, Long stageId, Long userId, String operationName) throws Exception {
		Hashtable permMap = (Hashtable)getPermissionsForRelease(release, userId, stageId).get("MAIN");
		// Only "view", "edit" and "approve" are keys in the map. Any other name gives null, and
		// unboxing that throws.
		return (boolean)permMap.get(operationName);
	}
	
	/**
	 * Checks whether the given user is assigned as RM in the release.
	 * @param release {@link EntityBeanObject} with reference to ReleaseDetails table.
	 * @param userId Long user ID Foreign Key to SDUser table.
	 * @return {@code boolean} value.
	 * @throws Exception
	 */
	public boolean isRM(EntityBeanObject release, Long userId) throws Exception{
		List<Long> userList = releaseUtil.getUsersFromRoleObj(release, ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName());
		return userList.contains(userId);
	}
	
	/**
	 * Checks whether the given user is assigned as RE in the release.
	 * @param release {@link EntityBeanObject} with reference to ReleaseDetails table.
	 * @param userId Long user ID Foreign Key to SDUser table.
	 * @return {@code boolean} value.
	 * @throws Exception
	 */
	public boolean isRE(EntityBeanObject release, Long userId) throws Exception{
		List<Long> userList = releaseUtil.getUsersFromRoleObj(release, ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName());
		return userList.contains(userId);
	}
	
	/**
	 * Checks whether the given user is a super user of the release.
	 * @param release {@link EntityBeanObject} with reference to ReleaseDetails table.
	 * @param userId Long user ID Foreign Key to SDUser table.
	 * @return {@code boolean} value.
	 * @throws Exception
	 */
	public boolean isSuperUser(EntityBeanObject release, Long userId) throws Exception{
		// A release engineer counts as a super user only while release engineers are allowed to
		// edit all stages.
		return isRM(release, userId) || 
				(isRE(release, userId) && releaseUtil.canREeditAllStages());
	}
	
	/**
	 * Checks whether the given {@code release} can be deleted by {@code userId}.
	 * @param release {@link EntityBeanObject} with reference to ReleaseDetails table.
	 * @param userId Long user ID Foreign Key to SDUser table.
	 * @return {@code boolean} value.
	 * @throws Exception
	 */
	public boolean canDeleteRelease(EntityBeanObject release, Long userId) throws Exception {
		// Deleting needs both the DeleteReleases role and view access to this release.
		boolean allowed = ServiceDeskUtil.getInstance().isUserContainsRole("DeleteReleases") && canView(release, userId);
		
		if(!allowed) {
			if(release == null) {
				LOGGER.log(Level.INFO,"User id: {0} is not allowed to delete release", new Object[] { userId });
			}else {
				LOGGER.log(Level.INFO,"User id: {0} is not allowed to delete release id: {1}", new Object[] {userId, release.getId()});  
			}
		}
		return allowed;
	}
	
	
	/**
		Permission related API
	**/
	
	
	/**
	 * Given a release and a {@code Long} id of a stage returns permissions of the user for the given release and stage
	 * Note: <br/>
	 * 			{@code releaseBean = null } - represents a add operation and hence needs to check view-permission by default <br/>
	 * 			{@code rel_StageId = -1} - represents an operation which has release level head and not a stage level head 
	 *
	 * @param releaseBean
	 * a {@link EntityBeanObject} which represents the containing release
	 * @param userID
	 * a user id of the user
	 * @param rel_StageId
	 * a {@code Long} id of an release stage
	 * @return
	 * a {@code HashMap} where key maps the permission type and contains the result of permission as {@code Boolean} value
	 */
	public HashMap getPermissionsForRelease(EntityBeanObject releaseBean, Long userID,Long rel_StageId) throws Exception{
		return getPermissionsForRelease(releaseBean, userID, rel_StageId, true);
	}
	
	/**
	 * Given a release and a {@code Long} id of a stage returns permissions of the user for the given release and stage
	 * Note: <br/>
	 * 			{@code releaseBean = null } - represents a add operation and hence needs to check view-permission by default <br/>
	 * 			{@code rel_StageId = -1} - represents an operation which has release level head and not a stage level head 
	 *
	 * @param releaseBean
	 * a {@link EntityBeanObject} which represents the containing release
	 * @param userID
	 * a user id of the user
	 * @param rel_StageId
	 * a {@code Long} id of an release stage
	 * @param includeTrashCrit
	 * a {@code boolean} that decides whether to include trash criteria for edit permission.
	 * @return
	 * a {@code HashMap} where key maps the permission type and contains the result of permission as {@code Boolean} value
	 */
	public HashMap getPermissionsForRelease(EntityBeanObject releaseBean, Long userID,Long rel_StageId,
			boolean includeTrashCrit) throws Exception{
		// This is the per-request cache key. It is built from the stage id, the user id and the
		// release id when there is one. For example, stage 5, user 12 and release 300 give
		// "release_get_permissions_5_12_300". A null stage id becomes "null" in the key.
		String  permission_transKey = "release_get_permissions_"+rel_StageId+"_"+userID;
		if(!EntityBeanObject.NULL.equals(releaseBean) ){
			permission_transKey += "_"+releaseBean.getId();
		}
		// A partial bean that lacks "deleted_time" is taken as not yet holding the fields the
		// permission checks read, so those fields are loaded into it. This runs before the cache
		// lookup, so the caller's bean is filled on both paths.
		if(releaseBean!=null && releaseBean.isPartialObject() && releaseBean.has("deleted_time")==false ){
			releaseUtil.loadFieldsReqForAuthorizeIntoBean(releaseBean);
		}
		// Results are cached only while an API request is active. Outside one, every call computes
		// the map again.
		if(APIContext.getAPIRequest()!=null && APIContext.getAPIRequest().getTransientValue(permission_transKey)!=null){
			return (HashMap)APIContext.getAPIRequest().getTransientValue(permission_transKey);
		}
		LOGGER.log(Level.FINE,"getPermissionsForRelease: rel_StageId : " + "{0} userid : {1}",Arrays.asList(rel_StageId,userID));
		// When the module is off, this throws instead of returning false. canAccessRelease returns
		// false in the same case.
		if(ServiceDeskUtil.getInstance().isModuleEnabled("release"))
		{
			HashMap<String, Hashtable<String, Boolean>> permissionMap= new HashMap<String, Hashtable<String, Boolean>>();
			Boolean permitToView = false, permitToEdit = false, permitToApprove = false;
			Hashtable<String, Boolean> relPermHT = new Hashtable<String, Boolean>();
			List userRoles = ServiceDeskUtil.getInstance().getRolesForUser(userID);
			LOGGER.log(Level.FINE, "user roles list {0}", userRoles.toString());
			// userID must not be null, because equals is called on it. The system user gets every
			// permission without any role lookup.
			if(userID.equals(ServiceDeskUtil.getInstance().getSystemUser()))
			{
				relPermHT.put("view", true);
				relPermHT.put("edit", true);
				relPermHT.put("approve", true);
				permissionMap.put("MAIN", relPermHT);
			}
			else if(releaseBean==null)
			{
				// The view check for an add is the tab-level check, which needs no release.
				permitToView = canAccessRelease(null,userID,userRoles); 
				permitToEdit = userRoles.contains("ModifyReleases");
				permitToApprove = userRoles.contains("SDReleaseManager");
				relPermHT.put("view", permitToView);
				relPermHT.put("edit", permitToEdit);
				relPermHT.put("approve", permitToApprove);
				permissionMap.put("MAIN",relPermHT);
			}
			else{ 
				permitToView = canAccessRelease(releaseBean,userID,userRoles); 
				permitToEdit = userRoles.contains("ModifyReleases");
				permitToApprove = userRoles.contains("SDReleaseManager");
				// With no stage id, only global roles decide. Stage roles, the closed status and
				// trash are not checked.
				if(rel_StageId == null)
				{
					relPermHT.put("view", permitToView);
					relPermHT.put("edit", permitToEdit);
					relPermHT.put("approve", permitToApprove);
				}
				else
				{
					// Stage roles from the user's release roles are OR'd onto the global roles.
					// They can grant a permission but never take one away.
					Hashtable<String, Boolean> relRole = getStageAccessPermFromBean(releaseBean,userID,rel_StageId);
					permitToView = permitToView || relRole.get("view");
					permitToEdit = permitToEdit || relRole.get("edit");
					permitToApprove = permitToApprove || relRole.get("approve");
					// A release closed as success or failed loses edit from both global and stage
					// roles. A super user gets it back just below, so these two steps must stay in
					// this order.
					if(releaseUtil.isClosed_SuccessFailedStatus(releaseBean))
					{
						permitToEdit = false;
					}
					boolean is_SuperUser = isSuperUser(releaseBean, userID);
					if(is_SuperUser) {
						permitToEdit = true;
					}
					LOGGER.log(Level.FINE, "user roles list {0}", userRoles.toString());
					// The bean must carry "stage". This id is read before the trash branch, even
					// when that branch decides the result.
					Long curr_stageId = releaseBean.getEntityBeanObject("stage").getId();
					// The trash check comes first, so a trashed release stays read-only even for a
					// super user. This check applies only when includeTrashCrit is true.
					if(includeTrashCrit && releaseUtil.isTrashed(releaseBean))
					{
						relPermHT.put("view", permitToView);
						relPermHT.put("edit", false);
						relPermHT.put("approve", false);
					}
					else if(is_SuperUser) {
						relPermHT.put("view", true);
						relPermHT.put("edit", true);
						relPermHT.put("approve", true);
					} 
					else if(rel_StageId == -1){
						relPermHT.put("view", permitToView);
						relPermHT.put("edit", permitToEdit);
						relPermHT.put("approve", permitToApprove);
					}
					else if(rel_StageId.compareTo(curr_stageId) < 0)
					{
						relPermHT.put("view", permitToView);
						relPermHT.put("edit", false);
						relPermHT.put("approve", false);
					}
					else if(rel_StageId.compareTo(curr_stageId) >= 0)
					{
						relPermHT.put("view", permitToView);
						relPermHT.put("edit", permitToEdit);
						relPermHT.put("approve", permitToApprove);
					}
				}
				permissionMap.put("MAIN",relPermHT);
			} 
			LOGGER.log(Level.FINE, "release permission map {0} : {1}", new String[]{permission_transKey, permissionMap.toString()});
			if(APIContext.getAPIRequest()!=null){
				APIContext.getAPIRequest().setTransientValue(permission_transKey, permissionMap);
			}
			return permissionMap;
		}
		else
		{
			throw new Exception("License Error : Release module is not enabled");
		}
	}

	/**
	 * Returns true if the current user is allowed to access the Release tab.
	 * @return
	 * a {@code Boolean} true if user has view permission otherwise false
	 */
	public Boolean canAccessReleaseTab() throws Exception{
		// Works on the current user, with no release, which gives the tab-level check.
		Long userId =ServiceDeskUtil.getInstance().getUserId();
		List userRoles = ServiceDeskUtil.getInstance().getRolesForUser(userId);
		return canAccessRelease(null,userId,userRoles);
	}
	
	/**
	 * Given a {@code Long} id of an release returns whether the user can access the given release
	 * @param releaseId
	 * a an id of the release
	 * @param userId
	 * a user id of the user
	 * @return
	 * a {@code Boolean} true if user has view permission otherwise false
	 */
	public boolean canAccessRelease(Long releaseId,Long userId) throws Exception{
		EntityBeanObject releaseObj = releaseUtil.getReleaseDetails(releaseId);
		List userRoles = ServiceDeskUtil.getInstance().getRolesForUser(userId);
		return canAccessRelease(releaseObj, userId, userRoles);
	}
	

	/**
	 * Given a release returns whether the user can access the given release
	 * @param release
	 * a {@link EntityBeanObject} of the release for which the permission is to checked
	 * @param userId
	 * a user id of the user
	 * @param roles
	 * the roles of the user
	 * @return
	 * a {@code Boolean} true if user has view permission otherwise false
	 */
	private Boolean canAccessRelease(EntityBeanObject release,Long userId, List roles) throws Exception{
		if(!ServiceDeskUtil.getInstance().isModuleEnabled(ServiceDeskUtil.RELEASE_MODULE)) {
			return false;
		}
		if(ServiceDeskUtil.getInstance().getSystemUser().equals(userId) || roles.contains("SDAdmin")) {
			return true;
		}
		// A null release asks about the Release tab. The user needs the ViewReleases role or at
		// least one visible release, active or trashed.
		if(release == null) {
			if(roles.contains("ViewReleases") || canViewAtleastOneRelease(userId)) {
				return true;
			}
			return false;
		}
		// ViewReleases without site restriction shows every release. Otherwise the scoped rules
		// apply, and then assignment or a pending approval still gives access.
		if(roles.contains("SDAdmin") || (!roles.contains("Restrict site access") && roles.contains("ViewReleases"))) {
			return true;
		}
		else if(!canRestrictedUserAccessRelease(release, userId, roles)){
			if(!releaseUtil.isUserAssigned(release, userId)
					&& !releaseUtil.isUserPresentInApprovals(release.getId(),userId)) {
				return false;
			}
		}
		return true;
	}
	
	private boolean canViewAtleastOneRelease(Long userId) throws Exception {
		try {
			// Asks for one row with no fields, because only whether any release exists matters.
			// The trash list is checked separately because the first list does not contain trashed
			// releases.
			JSONObject listInfo = new JSONObject().put("fields_required", new JSONArray()).put("row_count", 1);
			JSONArray relArray = SDPAPIUtil.getJSONArrayForEntity("release", listInfo, null, true, true);
			if(relArray.length() > 0) {
				return true;
			}
			listInfo = new JSONObject().put("fields_required", new JSONArray()).put("row_count", 1).put("filter_by", new JSONObject().put("name", "trash"));
			relArray = SDPAPIUtil.getJSONArrayForEntity("release", listInfo, null, true, true);
			if(relArray.length() > 0) {
				return true;
			}
			return false;
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception while checking if user can view atleast one release",ex);
			return false;
		}
	}
	
	/**
	 * Given a {@link EntityBeanObject} of an release {@code Long} id of a stage returns permissions of the user for the given release and stage
	 *
	 * @param release
	 * a {@link EntityBeanObject} which represents the containing release
	 * @param userId
	 * a user id of the user
	 * @param forStageId
	 * a {@code Long} id of an release stage
	 * @return
	 * a {@code Hashtable} which maps the permission type and contains the result of permission as {@code Boolean} value
	 */
	public Hashtable<String, Boolean> getStageAccessPermFromBean(EntityBeanObject release, Long userId, Long forStageId)
			throws Exception {
		Boolean view = false, edit = false, approve = false;
		Hashtable<String, Boolean> permHT = new Hashtable<String, Boolean>();
		List<Long> userRoleIds = releaseUtil.getRoleIdsForUser(release, userId);

		// Permissions are OR'd across all of the user's roles in the release, and a flag never
		// goes back to false once set. For example, if one role gives view on stage 2 and another
		// gives edit on stage 2, stage 2 gets view and edit.
		for (Long roleId : userRoleIds) {
			EntityBeanObject thisRole = releaseAdminUtil.getReleaseRoleDetails(roleId, false);
			JSONArray permissions = thisRole.getJSONArray("permissions");

			for (int i = 0; i < permissions.length(); i++) {
				JSONObject thisStagePermission = permissions.getJSONObject(i);
				JSONObject stageObj = thisStagePermission.getJSONObject("stage");
				long Stageid = stageObj.getLong("id");
				// A stage id of -1 matches every stage, so a grant in any stage counts for a
				// release-level check.
				if (forStageId == -1 || Stageid == forStageId) {
					if (view == false) {
						view = thisStagePermission.getBoolean("view");
					}
					if (edit == false) {
						edit = thisStagePermission.getBoolean("edit");
					}
					if (approve == false) {
						approve = thisStagePermission.getBoolean("approve");
					}
				}
			}
			// Stops looking at further roles once all three flags are true.
			if (view && edit && approve) {
				break;
			}
		}
		permHT.put("view", view);
		permHT.put("edit", edit);
		permHT.put("approve", approve);
		return permHT;
	}
	
	/**
	 * Checks if assets are configurable for the current user. Returns true if the current user is a technician 
	 * with "ViewInventoryWS" role or has the "SDReleaseManager" role.
	 * @return
	 * a {@code true} if asset are configurable for the current user
	 */
	public boolean isAssetConfigurableForUser() throws Exception {
		// Works on the current user, not on a user id passed in.
		String userType = ServiceDeskUtil.getInstance().getUserType();
		return ("Technician".equalsIgnoreCase(userType) && ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS"))
				|| ServiceDeskUtil.getInstance().isUserContainsRole("SDReleaseManager");
	}
	
		/**
	 *Checks whether a particular {@link EntityOperation} is allowed on the {@link EntityBeanObject} of the sub-entity.
	 * @param authInfo the {@link AuthInfo}
 	 * @param eob the {@link EntityBeanObject}
	 * @param apiRequest the {@link APIRequest}
	 * @return
	 * a {@code true} the operation is allowed. Otherwise {@code false}
	 */
	public boolean isChildEntityOperationAuthorized(AuthInfo authInfo,EntityBeanObject eob,APIRequest apiRequest) {
		try {
			Long userId = apiRequest.userId;
			Long releaseId = authInfo.parentInfo.getEntityIdInPath("release");
			// The parent bean is reused when present, otherwise loaded. It is stored back on the
			// parent info so later checks in the same request reuse it.
			EntityBeanObject releaseObj = authInfo.parentInfo.getParentBean() != null ? authInfo.parentInfo.getParentBean()
					: releaseUtil.getReleaseBeanWithReqFields(releaseId);
			if(null == releaseObj){
	        	 throw new SDPAPIException(4013); //invalid release id 
	         }
			authInfo.parentInfo.setParentBean(releaseObj);
			if(ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
				return true;
			}
			Field refField = authInfo.parentInfo.getRefField();
			// For a sub-entity nested one level deeper, the release reference comes from the
			// grandparent.
			if(!refField.getEntity().getName().equals("release")) {
				refField = authInfo.parentInfo.getGrandParentInfo().getRefField();
			}
			
			// For an update, the bean as it was before the change decides the stage that is
			// checked.
			EntityBeanObject entityBeanToCheck = (authInfo.originalEntityOperation == EntityOperation.UPDATE) ? authInfo.oldBean : eob;
			return isChildEntityOperationAuthorized(releaseObj,refField.getName(),apiRequest.entity.getName(),apiRequest.entityId,entityBeanToCheck, authInfo.originalEntityOperation,userId,null);
		}catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"An error occured "+ex.getMessage());
		}
		return false;
	}
	
	/**
	 * Checks whether a particular {@link EntityOperation} is allowed on a sub-entity of release.
	 * @param release
	 * the {@link EntityBeanObject}
	 * @param refFieldName
	 * the reference Field Name by which the sub-entity is used in the release (eg:- {@code changes})
	 * @param eob
	 * the {@link EntityBeanObject} of the sub-entity {@code null} for add operation
	 * @param operation
	 * the {@link EntityOperation}
	 * @param userId
	 * the id of the User acting upon the release.
	 * @param stageId
	 * the id of the release stage
	 * @return
	 * a {@code true} the operation is allowed. Otherwise {@code false}
	 */
	public boolean isChildEntityOperationAuthorized(EntityBeanObject release, String refFieldName,String entityName,Long entityId,EntityBeanObject eob, EntityOperation operation, Long userId,Long stageId) {
		try {
			if(ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
				return true;
			}
			if(null == release){
	        	 throw new SDPAPIException(4013); //invalid release id 
	        }
			// Any change to a sub-entity of a trashed release is refused. Reading only needs view
			// access.
			if(!EntityOperation.GET.equals(operation)){
				if(releaseUtil.isTrashed(release)){
					LOGGER.log(Level.INFO,"User id:"+userId+" was not allowed to "+operation+" "+refFieldName+" of release id:"+release.getId()+" as release is trashed");
					return false;
				}
			}
			if(EntityOperation.GET.equals(operation)){
				boolean allowed = canView(release, userId);
				if(!allowed){
					LOGGER.log(Level.INFO,"User id:"+userId+" was not allowed to "+operation+" "+refFieldName+" of release id:"+release.getId()+" as he/she does not have view permission");
				} 
				return allowed;
			}
			// Approval levels cannot be added by hand while the release has a workflow.
			if(entityName.equals("release_approval_level") && EntityOperation.ADD.equals(operation) && release.isNull("workflow") == false){
				return false;
			}
			// Changes and projects are always checked against the planning stage, replacing any
			// stage id passed in.
			if(refFieldName.equals("changes") || refFieldName.equals("projects"))
			{
				stageId = releaseAdminUtil.getStageDetails(ReleaseAdminUtil.ReleaseStages.PLANNING.getInternalName()).getId();
			}
			if(stageId == null && eob != null && eob.isNull("stage") == false) {
				EntityBeanObject stage = eob.getEntityBeanObject("stage");
				// When the stage has no id, it is resolved through its unique value.
				stageId = stage.has("id") ? stage.getId() :
						APIFrameworkUtil.getIDForUniqueValue(Entity.getByName("release_stage"), stage);
			}
			boolean allowed;
			// A sub-entity with no stage needs release-level edit rights.
			if (stageId != null) {
				allowed = canEditStage(release, stageId, userId);
			} else {
				allowed = canEditRelease(release, userId);
			}
			if (!allowed) {
				LOGGER.log(Level.INFO,
						"User id:" + userId + " was not allowed to " + operation + " " + refFieldName
								+ " of release id:" + release.getId()
								+ " as he/she does not have edit  permission for stage" + stageId);
			}
			return allowed;
		}catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"User id:"+userId+" was not allowed to "+operation+" "+refFieldName+" of release id"+(release == null ? null : release.getId()),ex);
		}
		return false;
	}

	/**
	 *Returns the scoping criteria based on current restriction and role that user has
	 * @param roles
	 * the roles that user has.
	 * @param userID
	 * the id of the User acting upon the release.
	 * @return
	 * a {@code Criteria} of the resulting scope according to the role
	 */
	public Criteria getRestrictedScopeCriteriaForUser(List roles, Long userID  ) throws Exception{
		
		Criteria restrictCriteria = null;
		// Returns null unless the user has ViewReleases together with one of the scope roles, and
		// callers must handle null.
		if(roles.contains("ViewReleases")) {
		DerivedColumn roleDC = getReleaseRoleUserMappingDC(userID);
		Criteria ownerCrit = new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), roleDC, 8);	
			if(roles.contains("ViewScopedReq")) {
				restrictCriteria = ownerCrit;
			}
			else if(roles.contains("ViewQueueReq")) {
				ArrayList groupList = ServiceDeskUtil.getInstance().getGroupsForTechnician(userID);
				// With no groups, the group criterion is left out and only the role mapping
				// decides.
				if(!groupList.isEmpty()) {
					Criteria groupCrit = new Criteria(Column.getColumn("ReleaseDetails", "GROUPID"), groupList.toArray(), 8);
						restrictCriteria = groupCrit.or(ownerCrit);
				}
				else {
					restrictCriteria = ownerCrit;
				}
			}
			else if(roles.contains("ViewAssociatedSiteData")) {
				Vector sites = ServiceDeskUtil.getInstance().getSites(userID,null,false);					
				Criteria siteCrit = new Criteria(Column.getColumn("ReleaseDetails", "SITEID"), sites.toArray(), 8);
				// Releases whose SITEID is null are added only for users with
				// ViewRequestsNotInAnySite.
				if(roles.contains("ViewRequestsNotInAnySite")) {
					siteCrit = siteCrit.or(new Criteria(Column.getColumn("ReleaseDetails", "SITEID"), null, 0));
				}
				restrictCriteria = siteCrit;
			}
		}
		return restrictCriteria;
	}
	
	public void applyScopingRulesForSelectQuery(SelectQuery query, Long userId) throws Exception {
		// The system user and, below, SDAdmin users or users with unrestricted ViewReleases get
		// the query unchanged.
		if(ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
			return;
		}
		Criteria origCrit = query.getCriteria();
			List roles = ServiceDeskUtil.getInstance().getRolesForUser(userId);
		if(!roles.contains("SDAdmin") && (roles.contains("Restrict site access")
				|| !roles.contains("ViewReleases"))) {
			DerivedColumn roleDC = getReleaseRoleUserMappingDC(userId);
			// A restricted user sees releases where they hold a release role, releases where they
			// are an approver on an approval that is not deleted, and anything their scope roles
			// allow.
			Criteria scopeCrit = new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), roleDC, 8);
			SelectQuery approvalSubQuery = new SelectQueryImpl(Table.getTable("ReleaseApprovalLevel"));
			approvalSubQuery.addJoin( new Join("ReleaseApprovalLevel","ApprovalDetails",new String[] {"LevelID"},new String[] {"approval_level_id"},2));
			approvalSubQuery.addSelectColumn(Column.getColumn("ReleaseApprovalLevel", "EntityID").distinct());
			Criteria crit;
			crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, 0);
			crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, 0));
			approvalSubQuery.setCriteria(crit);
			scopeCrit = scopeCrit.or(new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), new DerivedColumn("RELEASEID", approvalSubQuery), 8));	
			Criteria siteRestrictedCrit = getRestrictedScopeCriteriaForUser(roles,userId);
			if(siteRestrictedCrit != null) {
				scopeCrit = scopeCrit.or(siteRestrictedCrit);
			}
			// The scope is ANDed onto any existing criteria, so it only narrows the query.
			query.setCriteria(origCrit == null ? scopeCrit : origCrit.and(scopeCrit));
	}
}
	
	/**
	 * This is the in-memory check for a single release, matching the scope roles used in
	 * getRestrictedScopeCriteriaForUser. Change both together.
	 */
	public boolean canRestrictedUserAccessRelease(EntityBeanObject release, Long userID, List roles) throws Exception
	{
		boolean canAccess = false;
		if(roles.contains("ViewReleases")) {
			if(roles.contains("ViewScopedReq")) {
				canAccess = releaseUtil.isUserAssigned(release, userID);
			}
			else if(roles.contains("ViewQueueReq")) {
				ArrayList groupList = ServiceDeskUtil.getInstance().getGroupsForTechnician(userID);
				// A release with no group, or a technician with no groups, falls back to the
				// assignment check alone.
				if(!release.isNull("group") && !groupList.isEmpty()) {
					canAccess = groupList.contains(release.getEntityBeanObject("group").getId());
					canAccess = canAccess || releaseUtil.isUserAssigned(release, userID);		
				}
				else {
					canAccess = releaseUtil.isUserAssigned(release, userID);		
				}
			}
			else if(roles.contains("ViewAssociatedSiteData")){
				if(release.has("site") && !release.isNull("site")) {
					Vector sites = ServiceDeskUtil.getInstance().getSites(userID,null,false);
					canAccess = sites.contains(release.getEntityBeanObject("site").getId());
				}
				else {
					// A release with no site is visible only with ViewRequestsNotInAnySite.
					canAccess = roles.contains("ViewRequestsNotInAnySite");
				}
			}
		}
		return canAccess;
	}
	
	public DerivedColumn getReleaseRoleUserMappingDC(Long userID) throws Exception {
		
		// Returns each release id once where the user holds any release role.
		SelectQuery roleSubQuery = new SelectQueryImpl(Table.getTable("ReleaseRoleUserMapping"));
		roleSubQuery.addSelectColumn(Column.getColumn("ReleaseRoleUserMapping", "RELEASEID").distinct());
		roleSubQuery.setCriteria(new Criteria(Column.getColumn("ReleaseRoleUserMapping", "USERID"), userID, 0));
		
		List list = new ArrayList();
		list.add(Column.getColumn("ReleaseRoleUserMapping", "RELEASEID"));
		GroupByClause gbc = new GroupByClause(list);
		roleSubQuery.setGroupByClause(gbc);
		
		return new DerivedColumn("role_releaseid", roleSubQuery);
	}
	
	public JSONObject getReleasePermissionsForAllStages(EntityBeanObject releaseBean,Long userId) throws Exception{
		JSONArray stagesArray = releaseAdminUtil.getAllReleaseStages();
		JSONObject stagePermissionJSON = new JSONObject();
		for(int i=0;i<stagesArray.length();i++){
			JSONObject permissionJSON= new JSONObject();
			JSONObject thisStage = (JSONObject)stagesArray.get(i);
			Long stageId = thisStage.getLong("id");
			Hashtable permissions = (Hashtable) getPermissionsForRelease(releaseBean, userId,stageId).get("MAIN");
			boolean hasStageViewPermission = (boolean) permissions.get("view");
			boolean hasStageEditPermission = (boolean) permissions.get("edit");
			boolean hasStageApprovePermission = (boolean) permissions.get("approve");

			permissionJSON.put("view", hasStageViewPermission);
			permissionJSON.put("edit", hasStageEditPermission);
			permissionJSON.put("approve", hasStageApprovePermission);
			stagePermissionJSON.put(stageId.toString(), permissionJSON);
		}
		// The "-1" entry holds the release-level permissions next to the per-stage ones. Each call
		// here reuses the per-request cache.
		stagePermissionJSON.put("-1", (Hashtable)getPermissionsForRelease(releaseBean, userId,Long.valueOf(-1)).get("MAIN"));	//NO I18N
		return stagePermissionJSON;
	}
	
	public List<Long> getEditPermittedStageIds(EntityBeanObject releaseBean,Long userId) throws Exception {
		JSONObject stagePermissionDetails = getReleasePermissionsForAllStages(releaseBean, userId);
		List<Long> stageIds = new ArrayList<Long>();
		for (String stagePermission : stagePermissionDetails.keySet()) {
			// The "-1" release-level entry is skipped. The order follows the key set of the JSON
			// object, not stage order.
			if (stagePermission.equals("-1") || stagePermissionDetails.getJSONObject(stagePermission).getBoolean("edit") == false) {
				continue;
			}
			stageIds.add(Long.parseLong(stagePermission));
		}

		return stageIds;

	}
}
