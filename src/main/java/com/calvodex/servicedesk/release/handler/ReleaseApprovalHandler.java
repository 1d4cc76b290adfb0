/*
 * Connects release records to the multi-level approval base handler. It names the release tables,
 * decides who may read or change the approvals and approval levels of a release stage, builds
 * notification text and approval links, and writes release history when approvals are added or
 * deleted. Most authorization entry points go through isApprovalAuthorized, which loads the parent
 * release from the request and then checks, in a fixed order, the system user, read access,
 * workflow, trashed or closed state, crossed stages, and edit or approve permission.
 * authorizeOtherConvenienceOperations runs a similar chain, but from the original operation
 * recorded in AuthInfo. Several methods read request transient values such as "stageid",
 * "fromWorkflow" and "workflowApproval", which earlier steps of the request must already have set.
 */
package com.calvodex.servicedesk.release.handler;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseApprovalHandler extends MLAModuleHandler
{
	/**
	 * Single shared instance, created lazily by getInstance; the private constructor forces
	 * callers through that method.
	 */
	private static ReleaseApprovalHandler releaseApprovalHandler = null;
	private static ReleaseUtil releaseUtil = null;
	private static ReleaseAuthUtil releaseAuthUtil = null;
	/**
	 * Held statically, so whatever value was last set through setStageColumn is what every caller
	 * of getStageColumn sees.
	 */
	private static String stageColumn;
	/**
	 * Fills the shared release helpers that the authorization and history methods call without
	 * checking for null.
	 */
	private ReleaseApprovalHandler()
	{
		this.releaseUtil = ReleaseUtil.getInstance();
		this.releaseAuthUtil = ReleaseAuthUtil.getInstance();
	}
	
	/**
	 * The first call builds the instance, and later calls return that same object.
	 */
	public static ReleaseApprovalHandler getInstance()
	{
		if(releaseApprovalHandler == null)
		{
			releaseApprovalHandler = new ReleaseApprovalHandler();
		}
		return releaseApprovalHandler;
	}
	
	@Override
	public String getModuleMappingTable()
	{
		// Table the base handler uses to link approval levels to releases.
		return "ReleaseApprovalLevel";
	}
	
	public String getStageColumn(){
		return stageColumn;
	}	
	
	public void setStageColumn(String stageColumn){
		this.stageColumn=stageColumn;
	}	
	
	/**
	 * On an update, the stored bean from before the change is checked instead of the incoming one.
	 * isApprovalAuthorized only reads this bean when it handles deletion of an approval level.
	 */
	public boolean approvalAuthorization(AuthInfo authInfo,JSONArray definedRoles,EntityBeanObject beanObject,APIRequest apiRequest) throws Exception
	{
		EntityBeanObject entityBeanToCheck = authInfo.originalEntityOperation == EntityOperation.UPDATE ? authInfo.oldBean : beanObject;
		return isApprovalAuthorized(apiRequest,entityBeanToCheck);
	}
	
	public boolean approvalLevelAuthorization(AuthInfo authInfo,JSONArray definedRoles,EntityBeanObject beanObject,APIRequest apiRequest) throws Exception
	{
		EntityBeanObject entityBeanToCheck = authInfo.originalEntityOperation == EntityOperation.UPDATE ? authInfo.oldBean : beanObject;
		return isApprovalAuthorized(apiRequest,entityBeanToCheck);
	}

	public boolean authorizeSendForRecommendation(APIRequest apiRequest) throws Exception
	{
		// Without outgoing mail, the request fails with error code 4002 instead of simply being
		// denied.
		if(!HdServiceDeskUtil.getInstance().isOutgoingMailConfigured())
		{
			throw new SDPAPIException("sdp.common.mail.serverErr",4002);
		}
		// Passes no bean; isApprovalAuthorized reads one only when deleting an approval level.
		return isApprovalAuthorized(apiRequest,null);
	}

	public boolean authorizeApprovalActions(APIRequest apiRequest) throws Exception
	{
		return isApprovalAuthorized(apiRequest,null);
	}

	public boolean authorizeApprovalLevelActions(APIRequest apiRequest) throws Exception
	{
		return isApprovalAuthorized(apiRequest,null);
	}
	
	public boolean authorizeApprovalSummary(APIRequest apiRequest) throws Exception
	{
		return isApprovalAuthorized(apiRequest,null);
	}

	public boolean authorizeResetApprovalLevels(APIRequest apiRequest) throws Exception
	{
		return isApprovalAuthorized(apiRequest,null);
	}

	public boolean authorizeApprovalHistory(APIRequest apiRequest) throws Exception
	{
		// Needs only view rights on the release id stored under "approval_module_id"; the parent
		// release is not loaded and its stage and state are not checked.
		Long releaseID = ((Long)apiRequest.getTransientValue("approval_module_id"));
		return releaseAuthUtil.canView(releaseID, apiRequest.userId);
	}

	/**
	 * Checks run in order and the first one that applies decides, so moving a step changes which
	 * requests get through. For example, the system user passes before the trashed or closed check
	 * is ever reached.
	 */
	private boolean isApprovalAuthorized(APIRequest apiRequest,EntityBeanObject eobToCheck) throws Exception
	{
		EntityBeanObject release = releaseUtil.getParentReleaseObject(apiRequest); 
		String convenienceOperation = apiRequest.convenienceOperationName;
		Long userId = apiRequest.userId;
		
		// Stays 0 for reset_levels, so the permission checks below are asked about stage 0.
		long stageId = 0L;
		boolean isApproveReject = ("approve".equals(convenienceOperation) || "reject".equals(convenienceOperation));
		
		// If no parent release can be found, every operation is denied.
		if(release == null)
		{
			return false;
		}

		if(ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) // Dont authorize release approvals while the handler methods are invoked asynchronously by System
		{
			return true;
		}

		// Reads need only view permission and pass even on trashed, closed or crossed-stage
		// releases, because those checks come later.
		if(EntityOperation.GET.equals(apiRequest.operation))
		{
			return releaseAuthUtil.canView(release, userId);
		}

		// Once the release has a workflow, approval levels, or anything beneath them, cannot be
		// added by hand.
		if(!release.isNull("workflow") && apiRequest.entity.isDescendantOf(Entity.getByName("approval_level"))&&EntityOperation.ADD.equals(apiRequest.operation)) 
		{
			return false;
		}

		if(releaseUtil.isTrashed(release) || releaseUtil.isClosed_Completed(release))
		{
			return false;
		}

		if(!"reset_levels".equals(convenienceOperation))
		{
			// Every operation except reset_levels needs the "stageid" transient value; it is
			// parsed from its string form.
			stageId = Long.parseLong(apiRequest.getTransientValue("stageid").toString());

			// Deletions skip the crossed-stage check, so levels of an earlier stage can still
			// reach the delete rules below.
			if(!EntityOperation.DELETE.equals(apiRequest.operation) && releaseUtil.isStageCrossed(release, stageId))
			{
				return false;
			}
		}

		// Approve or reject on a single approval, and reset_levels, pass here without any edit or
		// approve permission check.
		if((isApproveReject && apiRequest.entity.isDescendantOf(Entity.getByName("approval"))) || "reset_levels".equals(convenienceOperation))
		{
			return true;
		}
		
		boolean hasEditPermission = releaseAuthUtil.canEditStage(release, stageId, userId);
		boolean hasApprovePermission = releaseAuthUtil.canApprove(release, userId, stageId);
		// When users may act as approvers, edit rights also count as approve rights. For example,
		// edit=true and approve=false gives approve=true.
		if(canUserApprove())
		{
			hasApprovePermission = hasEditPermission || hasApprovePermission ;
		}
		
		// Adding an entity or sending a notification needs either right.
		if(EntityOperation.ADD.equals(apiRequest.operation) || "send_notification".equals(convenienceOperation))
		{
			return (hasEditPermission || hasApprovePermission);
		}

		// Approving or rejecting a whole level needs approve permission.
		if(isApproveReject && apiRequest.entity.isDescendantOf(Entity.getByName("approval_level")))
		{
			return hasApprovePermission; 
		}

		if(EntityOperation.UPDATE.equals(apiRequest.operation) && "approval_level".equals(apiRequest.getEntityOrRelationshipName())) 
		{
			if(! hasEditPermission && ! hasApprovePermission) // If user doesn't have permission to change the approval level, no point in proceeding forward with other op.
			{
				return false;
			}
			// Edit rights alone are enough to update a level that is not current; the current
			// level needs approve permission. For example, edit-only on the current level returns
			// false.
			boolean isCurrentLevel = MultiLevelApprovalUtil.getInstance().isCurrentLevel(apiRequest,release.getId(), apiRequest.entityId,"release",false);
			
			return ! isCurrentLevel || hasApprovePermission; 																							 
		}
		
		if(EntityOperation.UPDATE.equals(apiRequest.operation) && "approval".equals(apiRequest.getEntityOrRelationshipName())) 
		{
			JSONObject approval = apiRequest.inputData.getBeanObjectInInput().getJSONObject("approval");
			
			// Anyone who got this far may change the status or comments of an approval; any other
			// field change needs edit rights.
			if(approval.has("status") || approval.has("comments"))
			{
				return true;
			}
			return hasEditPermission;
		}
		if(EntityOperation.DELETE.equals(apiRequest.operation) && "approval_level".equals(apiRequest.getEntityOrRelationshipName())) 
		{
			if(! hasEditPermission && ! hasApprovePermission)
			{
				return false;
			}
			// A level already flagged as deleted cannot be deleted again.
			if(eobToCheck.getBoolean("deleted"))
			{
				return false;
			}
			Long status = eobToCheck.getJSONObject("status").getLong("id");
	
			// A level still in the to_be_sent status can be removed with edit rights alone; a
			// level in any other status needs approve permission.
			return MultiLevelApprovalUtil.to_be_sent.equals(status) || hasApprovePermission ;																	
		}
		if(EntityOperation.DELETE.equals(apiRequest.operation) && "approval".equals(apiRequest.getEntityOrRelationshipName())) 
		{
			if(! hasEditPermission && ! hasApprovePermission)
			{
				return false;
			}
			// Loads the approval under its parent level to read its deleted flag and status; the
			// same to_be_sent rule as for levels then applies.
			JSONObject approval = MultiLevelApprovalUtil.getInstance().getApproval(release.getId(), "release", apiRequest.navigationInfo.getParentId(), apiRequest, apiRequest.entityId);
			if(approval.getBoolean("deleted"))
			{
				return false;
			}
			Long status = approval.getJSONObject("status").getLong("id");
			return MultiLevelApprovalUtil.to_be_sent.equals(status) || hasApprovePermission ;																	
		}
		
		// Every remaining case falls back to approve permission.
		return hasApprovePermission;	
		
	}
	
	/**
	 * parseBoolean returns true only for "true" in any letter case, so a missing or different
	 * config value means false.
	 */
	public boolean canUserApprove()
	{
		return Boolean.parseBoolean(ReleaseUtil.getInstance().getReleaseConfig("ReleaseApprovals", "AllowUserAsApprover"));
	}

	/**
	 * Deleting action takens is always allowed.
	 */
	public boolean authorizeDeleteOnActionTakens(APIRequest apiRequest) throws Exception 
	{
		return true;
	}

	/**
	 * Works from the operation, entity and operation name recorded in authInfo rather than from
	 * the request's own fields, and uses the release_-prefixed entity names.
	 */
	public boolean authorizeOtherConvenienceOperations(AuthInfo authInfo, EntityBeanObject beanObject,APIRequest apiRequest) throws Exception 
	{
		EntityBeanObject release = releaseUtil.getParentReleaseObject(apiRequest,authInfo);
		EntityOperation operation = authInfo.originalEntityOperation;
		String entityName = authInfo.originalEntity.getName();
		
		EntityBeanObject entityBeanToCheck = operation == EntityOperation.UPDATE ? authInfo.oldBean : beanObject;

		if(EntityOperation.GET.equals(operation))
		{
			return releaseAuthUtil.canView(release, apiRequest.userId);
		}
		
		if(releaseUtil.isTrashed(release) || releaseUtil.isClosed_Completed(release))
		{
			return false;
		}
		
		if(!release.isNull("workflow") && entityName.equals("release_approval_level") && EntityOperation.ADD.equals(operation)) 
		{
			return false;
		}
		
		Long stageId =null;
		// A level's stage is looked up from the stored level. With no bean there is no level id
		// yet, so -1 marks the stage as unknown.
		if(entityName.equals("release_approval_level"))
		{
			if(entityBeanToCheck!=null)
			{
				stageId = MultiLevelApprovalUtil.getInstance().getStageIdFromDB(entityBeanToCheck.getId());
			}
			else
			{
				stageId =-1L;
			}
		}
		else
		{
			// For entities below a level, the level id in the parent path gives the stage.
			Long levelId = authInfo.parentInfo.getEntityIdInPath("release_approval_level");
			stageId = MultiLevelApprovalUtil.getInstance().getStageIdFromDB(levelId);
		}
		
		// An unknown stage (-1) skips the crossed-stage check, though -1 is still passed to the
		// permission checks.
		if(!stageId.equals(-1L) && !EntityOperation.DELETE.equals(operation) && releaseUtil.isStageCrossed(release, stageId))
		{
			return false;
		}
		
		boolean hasEditPermission = releaseAuthUtil.canEditStage(release, stageId, apiRequest.userId);
		boolean hasApprovePermission = releaseAuthUtil.canApprove(release, apiRequest.userId, stageId);
		if(canUserApprove())
		{
			hasApprovePermission = hasEditPermission || hasApprovePermission;
		}
		
		boolean isApproveReject = "approve".equals(authInfo.operationName) || "reject".equals(authInfo.operationName);
		if(isApproveReject && entityName.equals("release_approval_level"))
		{
			return hasApprovePermission; 
		}
		
		// Approve or reject on one approval is allowed only for the approver stored on it; edit
		// and approve rights do not matter here.
		if(isApproveReject && entityName.equals("release_approval")) 
		{
			Long approverId=SDPAPIUtil.getEntityBeanObject("release_approval",entityBeanToCheck.getId()).getEntityBeanObject("approver").getId();// This will be called only in approve/reject, so doing this.
			return apiRequest.userId.equals(approverId);
		}
		
		return (hasEditPermission || hasApprovePermission);
	}
	

	/**
	 * Any failure while loading the release or its site returns null instead of throwing.
	 */
	public Long getSiteIdForEntity(Long entityId)
	{
		try
		{
			return releaseUtil.getReleaseBeanWithReqFields(entityId, Collections.singletonList("site")).getEntityBeanObject("site").getId();
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Returns two strings. Index 0 is the sendable content, with approval-link anchors and
	 * placeholders pointing to the release detail page. Index 1 is the content with clickable
	 * approval-link anchors disabled by HtmlParser.
	 */
	public String[] replaceApprovalLink(String content, Long entityId, String key,Long userId,JSONObject levelJSON,Long approvalId) throws Exception
	{
		StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(HdServiceDeskUtil.getInstance().getSDWebUrl());
		String[] contents = new String[2];
		String dbContent =   HtmlParser.getInstance().disableClickableActionForAnchorTag(content, "approval_link");
		link.append("/ui/releases?entity_id=").append(entityId).append("&mode=detail");
		content = content.replaceAll("<a((?!</a>).)*?[Aa]pproval_[Ll]ink.*?>", "<a href ='" + link.toString() + "'>");
		// Also replaces the plain-text ${approval_link} placeholder with the same URL.
		content = content.replaceAll("\\$\\{[Aa]pproval_[Ll]ink}", link.toString());
		contents[0]=content;
		contents[1]=dbContent;
		return contents;
	}
	
	public JSONObject getNotificationJSON(Long entityId, Long userId) throws Exception
	{
		APIRequest apiRequest = APIContext.getAPIRequest();
		Map wfApprovalNotifContent;
		JSONObject notificationMap;
		// Approvals started by a workflow carry their own parent bean, subject and description in
		// the "workflowApproval" map; otherwise the release's "Approval_Release" template is used.
		if(apiRequest.getTransientValue("workflowApproval") != null ){
			wfApprovalNotifContent = (Map) apiRequest.getTransientValue("workflowApproval");
			notificationMap = releaseUtil.getReleaseNotificationContent((EntityBeanObject)(wfApprovalNotifContent.get("PARENT_BEAN")),(String) wfApprovalNotifContent.get("SUBJECT"),(String)wfApprovalNotifContent.get("DESCRIPTION"));
		}else{
			notificationMap = releaseUtil.getReleaseNotificationContent(entityId,"Approval_Release");
		}
			
		String subject = (String)notificationMap.get("subject");
		String description = (String)notificationMap.get("description");
		
		JSONObject notificationContent = new JSONObject();
		notificationContent.put("title", subject);
		notificationContent.put("description", description);
		
		// Approval variables are filled in only after title and description are set, so both
		// fields get the replacement.
		MultiLevelApprovalUtil.getInstance().replaceApprovalVariables(apiRequest, notificationContent, entityId); 
		
		return notificationContent;
	}

	public void addHistoryForApprovalOperation(Object id,String operation,String desc,DataObject newdo,DataObject olddo,NavigationInfo info,EntityBeanObject oldBean,EntityBeanObject newBean) throws Exception
	{
		List<String> diffFields = Arrays.asList("approver","approval_level","stage");
		// History data is built on a clone of the new bean, with the level name and stage id added
		// for the diff fields.
		EntityBeanObject historyData = (EntityBeanObject)newBean.clone();
		APIRequest apiRequest = APIContext.getAPIRequest();

		JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("id", info.getParentId(), "=");
		// The parent id in info is the level id and the grandparent's parent id is the release id.
		// The "stageid" transient value is required, and only the first matching level is read.
		JSONArray levelArray = MultiLevelApprovalUtil.getInstance().getApprovalLevels("release", info.getGrandParentInfo().getParentId(),(Long)apiRequest.getTransientValue("stageid"), searchCriteria,null, apiRequest, null);

		historyData.put("approval_level",(Object)levelArray.getJSONObject(0).get("name"));		
		historyData.put("stage",levelArray.getJSONObject(0).getJSONObject("stage").getLong("id"));

		// When a parent request started by a workflow made this change, the history description
		// becomes "history.byworkflow".
		if(apiRequest.isSubRequest() && Boolean.TRUE.equals(((APIRequest.SubApiRequest) apiRequest).getParentRequest().getTransientValue("fromWorkflow"))){
			desc = "history.byworkflow";
		}

		releaseUtil.addReleaseHistoryForChildOperation(newdo, info.getGrandParentInfo().getParentId(), Entity.getByName("release_approval"), "release_approval_add", historyData, diffFields,desc);
	  }
	
	public void addHistoryForApprovalDeletion(APIRequest apiRequest) throws Exception
	{
		// Sub-requests record no deletion history.
		if(apiRequest instanceof APIRequest.SubApiRequest)
		{
			return;
		}
		
		List<String> diffFields = Arrays.asList("approver","approval_level","stage");
		NavigationInfo info = apiRequest.navigationInfo;
		// Built from the bean as it was before deletion, since no new bean exists.
		EntityBeanObject historyData = (EntityBeanObject) apiRequest.authInfo.oldBean.clone();

		JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("id", info.getParentId(), "=");
		JSONArray levelArray = MultiLevelApprovalUtil.getInstance().getApprovalLevels("release", info.getGrandParentInfo().getParentId(),(Long)apiRequest.getTransientValue("stageid"), searchCriteria,null, apiRequest, null);

		historyData.put("approval_level",(Object)levelArray.getJSONObject(0).get("name"));
		historyData.put("stage",levelArray.getJSONObject(0).getJSONObject("stage").getLong("id"));


		if(apiRequest.authInfo!= null){
		releaseUtil.addReleaseHistoryForChildOperation(apiRequest.navigationInfo.getGrandParentInfo().getParentId(),Entity.getByName("release_approval"),"release_approval_delete",historyData,diffFields,null);
		}
	}
  	
  	/**
  	 * In a workflow context the "stageid" transient value is used; otherwise the stage currently
  	 * stored on the release is returned.
  	 */
  	public Long getCurrentStageId(Long entityId) throws Exception{
  		if(APIContext.getAPIRequest() != null){
			APIRequest apiRequest = APIContext.getAPIRequest();
			if(apiRequest.getTransientValue("fromWorkflow") != null){
				return (Long)apiRequest.getTransientValue("stageid");
			}	
		}
  		return releaseUtil.getReleaseBeanWithReqFields(entityId, Collections.singletonList("stage")).getEntityBeanObject("stage").getId();
  	  } 
  	  
  	@Override
  	public boolean autoApproveLevelCriteria(APIRequest apiRequest,String operation,Long levelId,Long userId,Long moduleId,String module,Long statusId,JSONObject approvalLevel,String configuredRule) throws Exception
  	{   
		// Only numeric rules reach the base check; for example, "12" is delegated, while "abc"
		// never auto-approves.
		if(StringUtil.isNumeric(configuredRule))
		{
			return super.autoApproveLevelCriteria(apiRequest,operation,levelId,userId,moduleId,module,statusId,approvalLevel,configuredRule);
		}
		else
		{
			return false;
		}		
	}
	
	@Override
	public boolean allowRemovalOfInProgressOrCompletedApprovalLevel(APIRequest apiRequest) throws Exception
	{                                      
		// Lets the system user remove in-progress or completed levels only when
		// DeleteWorkflowApprovalLevels is exactly "true"; this comparison is case-sensitive,
		// unlike canUserApprove.
		if(ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) && ReleaseUtil.getInstance().getReleaseConfig("ReleaseApprovals", "DeleteWorkflowApprovalLevels").equals("true"))
		{
			return true;
		}
		return super.allowRemovalOfInProgressOrCompletedApprovalLevel(apiRequest);
	}
	@Override
	public JSONObject transformHistoryDiffJson(JSONObject histDiff)
	{
		JSONObject modifiedHistDiff = super.transformHistoryDiffJson(histDiff);
		String fieldName = modifiedHistDiff.getJSONObject("field").getString("name");
		
		// Adds a localized display name to the stage field when the base transform leaves it
		// without one.
		if("stage".equals(fieldName) && !(modifiedHistDiff.getJSONObject("field").has("display_name"))){
			modifiedHistDiff.getJSONObject("field").put("display_name", SDPAPIUtil.getI18NString("sdp.admin.change.stage")) ;
		}
		return modifiedHistDiff;
	}
	/**
	 * Base table and key column the approval framework uses for releases.
	 */
	public String getBaseTableName()
	{
		return "ReleaseDetails";
	}
	public String getBaseColumnName()
	{
		return "RELEASEID";
	}
	
	/**
	 * Clarification on release approvals is always denied.
	 */
	public boolean approvalClarificationAuthorization(AuthInfo authInfo,JSONArray partenEntityFilter,EntityBeanObject parentEntityBeanObject, APIRequest apiRequest) throws Exception {
		return false;
	}

}
