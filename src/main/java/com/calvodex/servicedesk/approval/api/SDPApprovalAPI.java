/*
 * Builds the approval API responses for requests, changes and releases, and sends any other entity
 * type to ApprovalAPI. getMyPendingApprovals starts from the superclass list and appends service
 * request approvals. It then adds change approvals when the change module is enabled, and release
 * approvals when the release module is enabled. Each entry is shaped into the same JSON layout:
 * status, approver, dates and comments, plus an approval_level object that holds the entity.
 * takeActionOnApproval validates first and updates only when validation returns nothing. The
 * methods share three static utility references, which the constructor assigns.
 */
package com.calvodex.servicedesk.approval.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.change.CMApproval;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPApprovalAPI extends ApprovalAPI {

	/**
	 * Static and shared by all instances, but assigned only in the constructor, so every method
	 * that reads them needs at least one instance to have been built.
	 */
	private static ApprovalUtil apprUtil = null;
	private static AccessTheChange cmAcc = null;
	private static WorkOrderUtil woUtil = null;
	
	/**
	 * Reassigns the three shared singletons on each construction; any exception from a getInstance
	 * call propagates to the caller.
	 */
	public SDPApprovalAPI() throws Exception
	{
		this.apprUtil = ApprovalUtil.getInstance();
		this.cmAcc = AccessTheChange.getInstance();
		this.woUtil = WorkOrderUtil.getInstance();
	}

	@Override
	public boolean isApprovalExist(Long approvalId, Long approvalLevelId, Long associatedEntityId, String associatedEntity) throws Exception {
		// The API's plural names are mapped to the entity names ApprovalUtil expects, so
		// "requests" becomes "Request" and "changes" becomes "Change"; every other name goes
		// unchanged to the superclass check.
		if("requests".equals(associatedEntity) || "changes".equals(associatedEntity)){
			associatedEntity = "requests".equals(associatedEntity)?"Request":"Change";
			return this.apprUtil.isApprovalExist(approvalId, approvalLevelId, associatedEntityId, associatedEntity);
		}
		else{
			return super.isApprovalExist(approvalId, approvalLevelId, associatedEntityId, associatedEntity);
		}
	}
	
	/**
	 * Entries are appended in a fixed order onto the array returned by the superclass: service
	 * request approvals first, then change approvals, then release approvals, each group only if
	 * its module check passes.
	 */
	protected JSONArray getMyPendingApprovals(Long userId) throws Exception
	{
		JSONArray pendingApprovals = super.getMyPendingApprovals(userId);
		ArrayList<HashMap<String, Object>> woApprovals = this.apprUtil.getPendingServiceRequestApprovals(userId);
		
		for(HashMap<String, Object> approvalDetail : woApprovals)
		{
			Long apprStatusId = (Long) approvalDetail.get("statusId");
			Object apprStatus =  getUnifiedApprovalStatus(ApprovalUtil.getApprStatusName(apprStatusId, null));
			JSONObject approverJSON = null;
			Long approverId = (Long)approvalDetail.get("approverId");
			String approverEmail = (String)approvalDetail.get("approverEmail");
			// A missing approver ID is looked up from the approver's email; if that also yields
			// null, the approver is reported as an object holding only email_id instead of a full
			// user object.
			if(approverId ==null){
				approverId = ServiceDeskUtil.getInstance().getUserIdForMail(approverEmail);
			}
			if(approverId !=null){
				approverJSON = UserAdminUtil.getInstance().getTrimmedUserForAPI(approverId, Boolean.TRUE);
			}else{
				approverJSON = new JSONObject().put("email_id", (String)approvalDetail.get("approverEmail"));
			}
			Object actionDate = approvalDetail.get("actionTakenOn");
			Object comments = approvalDetail.get("comments");
			Object level = approvalDetail.get("approvalStage");
			JSONObject approvalLevel = new JSONObject().put("level", level);
			Long requesterId = (Long)approvalDetail.get("requesterId");
			JSONObject requestJson = new JSONObject();
			requestJson.put("id", approvalDetail.get("workorderId"));
			requestJson.put("subject", approvalDetail.get("workorderTitle"));
			requestJson.put("requester", requesterId);
			// total_cost is added only when a cost is present, formatted as a string by the global
			// number configuration.
			if(approvalDetail.get("totalCost") != null){
				requestJson.put("total_cost", CommonUtil.getDoubleAsStringBasedOnGlobalConfig((Double)approvalDetail.get("totalCost")));
			}
			requestJson.put("portalid", approvalDetail.get("portalid"));
			
			
			JSONObject approvalJSON = new JSONObject();
			approvalJSON.put("id", approvalDetail.get("id"));
			approvalJSON.put("status", apprStatus);
			approvalJSON.put("approver", approverJSON);
			approvalJSON.put("sent_on", approvalDetail.get("sentOn"));
			approvalJSON.put("action_taken_on", actionDate !=null ? actionDate : JSONObject.NULL);
			approvalJSON.put("comments", comments !=null ? comments : JSONObject.NULL);
			// is_comments_mandatory is set only on request entries; change and release entries do
			// not carry it.
			approvalJSON.put("is_comments_mandatory",ServiceDeskUtil.getInstance().isMandateApprovalComments());
			approvalLevel.put("request", requestJson);
			approvalLevel.put("associated_entity", "request");
			approvalJSON.put("approval_level", approvalLevel);
			
			// Multi-level approval: clarification details
			if(apprStatusId.equals(MultiLevelApprovalUtil.pending_clarification)){
				int pending_clarif_count = MultiLevelApprovalUtil.getInstance().getPendingClarificationCount("request", (Long)approvalDetail.get("workorderId"), (Long)level,(Long) approvalDetail.get("id"), null);
				approvalJSON.put("pending_clarification_count", pending_clarif_count);
			}
			approvalJSON.put("clarifications_raised", approvalDetail.get("clarifications_raised"));

			pendingApprovals.put(approvalJSON);
		}
		// If the fetched DataObject has no ApprovalDetails table, no change entries are added.
		if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
			DataObject changeApprsDO = apprUtil.getPendingChangeRequestApprovals(userId);
			if(changeApprsDO.containsTable("ApprovalDetails")){
				Iterator<Row> rows = changeApprsDO.getRows("ApprovalDetails");
				// Run once before the loop: the stage definitions named "Approval" for all
				// helpdesks, so each row below can pick the one whose HELPDESKID matches its
				// change.
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_StageDefinition"));
				sql.addSelectColumn(Column.getColumn("Change_StageDefinition", "WFSTAGEID"));
				sql.addSelectColumn(Column.getColumn("Change_StageDefinition", "NAME"));
				sql.addSelectColumn(Column.getColumn("Change_StageDefinition", "HELPDESKID"));
				sql.setCriteria(new Criteria(Column.getColumn("Change_StageDefinition", "NAME"), "Approval", QueryConstants.EQUAL));
				DataObject approvalStageDo = DataAccessUtil.getInstance().get(sql);
				while(rows.hasNext()){
					Row apprRow =rows.next();
					Long apprStatusId = (Long)apprRow.get("STATUSID");
					Object apprStatus = getUnifiedApprovalStatus(ApprovalUtil.getApprStatusName(apprStatusId, null));
					Long approverId =(Long)apprRow.get("APPROVERID") ;
					Object actionDate = apprRow.get("ACTION_DATE");
					Object comments = apprRow.get("COMMENTS");
					Object level = apprRow.get("approval_level_id");
					// The level's display name comes from the ApprovalLevel row whose
					// approval_level_id equals this row's level.
					String name = (String)changeApprsDO.getRow("ApprovalLevel", new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), level,QueryConstants.EQUAL)).get("name");
					JSONObject approvalLevel = new JSONObject().put("level", level);
					approvalLevel.put("name", name);
					Object sentDate = apprRow.get("sent_time");
					// One level criteria is reused to read both the change's entity ID and its
					// helpdesk ID from the same fetched DataObject.
					Criteria chgCr = new Criteria(Column.getColumn("Change_ApprovalLevel","LevelID"), (Long)level, QueryConstants.EQUAL);
					Long changeId = (Long)changeApprsDO.getValue("Change_ApprovalLevel", "EntityID", chgCr);
					Long helpdeskId = (Long)changeApprsDO.getValue("ChangeDetails","HELPDESKID", chgCr);
					
					// Thread-local state in ChangeManagementUtil is reset before each change is
					// loaded. The change is fetched with the skipAuth and removeInternalFields
					// flags both true.
					ChangeManagementUtil.getInstance().resetThreadLocal();
					boolean skipAuth = true;
					boolean removeInternalFields = true;
					JSONObject changeJSON = ChangeODAPIUtil.getInstance().getChange(changeId,skipAuth,removeInternalFields);
					changeJSON.put("portalid", helpdeskId);
					
					JSONObject approvalJSON = new JSONObject();
					approvalJSON.put("id", apprRow.get("APPROVALID"));
					approvalJSON.put("status", apprStatus);
					// Unlike request entries, which carry a trimmed user object, change entries
					// carry only the raw approver ID.
					approvalJSON.put("approver", approverId);
					approvalJSON.put("sent_on", sentDate);
					approvalJSON.put("action_taken_on", actionDate !=null ? actionDate : JSONObject.NULL);
					approvalJSON.put("comments", comments !=null ? comments : JSONObject.NULL);
					approvalLevel.put("change", changeJSON);
					approvalLevel.put("userid", userId);
					approvalLevel.put("associated_entity", "change");
					// stageId is the StageID of the Change_ApprovalLevel row for this level, read
					// as a long.
					approvalLevel.put("stageId", changeApprsDO
							.getRow("Change_ApprovalLevel",
									new Criteria(Column
											.getColumn("Change_ApprovalLevel",
													"LevelID"), (Long) level,
											QueryConstants.EQUAL))
							.getLong("StageID"));
					approvalJSON.put("approval_level", approvalLevel);
					// approval_stage_id is the WFSTAGEID of the Approval stage for this change's
					// helpdesk, converted to a string; it exists only on change entries.
					approvalJSON.put("approval_stage_id", approvalStageDo
							.getRow("Change_StageDefinition",
									new Criteria(
											Column.getColumn(
													"Change_StageDefinition",
													"HELPDESKID"), helpdeskId,
											QueryConstants.EQUAL)).get(
									"WFSTAGEID").toString());

					pendingApprovals.put(approvalJSON);
				}
				
			}
		}

		// Release entries follow the change layout but pass a fixed true flag when fetching
		// release details and have no approval_stage_id.
		if (ServiceDeskUtil.getInstance().isModuleEnabled(ServiceDeskUtil.RELEASE_MODULE)) {
			DataObject releaseApprsDO = apprUtil.getPendingReleaseApprovals(userId);
			if (releaseApprsDO.containsTable("ApprovalDetails")) {
				Iterator<Row> rows = releaseApprsDO.getRows("ApprovalDetails");
				while (rows.hasNext()) {
					Row apprRow = rows.next();
					Long apprStatusId = (Long) apprRow.get("STATUSID");
					Object apprStatus = getUnifiedApprovalStatus(ApprovalUtil.getApprStatusName(apprStatusId, null));
					Long approverId = (Long) apprRow.get("APPROVERID");
					Object actionDate = apprRow.get("ACTION_DATE");
					Object comments = apprRow.get("COMMENTS");
					Object level = apprRow.get("approval_level_id");
					String name = (String) releaseApprsDO.getRow("ApprovalLevel", new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), level, QueryConstants.EQUAL)).get("name");
					JSONObject approvalLevel = new JSONObject().put("level", level);
					approvalLevel.put("name", name);
					Object sentDate = apprRow.get("sent_time");
					// One criteria on ReleaseApprovalLevel.LevelID is reused to read both the
					// release ID and its helpdesk ID.
					Criteria lvlCr = new Criteria(Column.getColumn("ReleaseApprovalLevel", "LevelID"), level, QueryConstants.EQUAL);
					Long releaseId = (Long) releaseApprsDO.getValue("ReleaseApprovalLevel", "EntityID", lvlCr);
					Long helpdeskId = (Long) releaseApprsDO.getValue("ReleaseDetails", "HELPDESKID", lvlCr);
					JSONObject releaseJSON = ReleaseUtil.getInstance().getReleaseDetails(releaseId, true);
					releaseJSON.put("portalid", helpdeskId);
					JSONObject approvalJSON = new JSONObject();
					approvalJSON.put("id", apprRow.get("APPROVALID"));
					approvalJSON.put("status", apprStatus);
					approvalJSON.put("approver", approverId);
					approvalJSON.put("sent_on", sentDate);
					approvalJSON.put("action_taken_on", actionDate != null ? actionDate : JSONObject.NULL);
					approvalJSON.put("comments", comments != null ? comments : JSONObject.NULL);
					approvalLevel.put("release", releaseJSON);
					approvalLevel.put("userid", userId);
					approvalLevel.put("associated_entity", "release");
					approvalLevel.put("stageId", releaseApprsDO
							.getRow("ReleaseApprovalLevel", new Criteria(Column.getColumn("ReleaseApprovalLevel", "LevelID"), level, QueryConstants.EQUAL))
							.getLong("StageID"));
					approvalJSON.put("approval_level", approvalLevel);
					pendingApprovals.put(approvalJSON);
				}
			}
		}
		return pendingApprovals;
	}
	
	/**
	 * Only "requests" and "changes" are handled here; other entities are delegated to the
	 * superclass. When validation reports errors, the method returns before the success message is
	 * set, so output carries only the error.
	 */
	protected void takeActionOnApproval(String operation, String comments, Long approvalId, Long approvalLevelId, Long associatedEntityId, String associatedEntity, Long approverId, HttpServletRequest request, HashMap<String, Object> output) throws Exception
	{
		if("requests".equals(associatedEntity) || "changes".equals(associatedEntity)){
			HashMap<String, Object> validationResult = null;
			// Request validation also receives the comments and a true flag; change validation
			// receives neither.
			if("requests".equalsIgnoreCase(associatedEntity))
			{
				validationResult =  this.apprUtil.validateRequestApproval(approvalId, associatedEntityId, approverId, null, true, comments);
			}
			else
			{
				validationResult =  this.apprUtil.validateChangeApproval(approvalId, associatedEntityId, approverId, null);
			}
			// Any non-empty validation map counts as failure and is turned into an error message
			// in output.
			if(validationResult != null && validationResult.size() > 0){
				this.handleTakeActionErros(validationResult, output);
				return;
			}
			// Any operation other than "approve" (compared ignoring case) is treated as a
			// rejection: "APPROVE" gives Approve, while "deny" or null gives Reject.
			String action = "approve".equalsIgnoreCase(operation) ? "Approve" : "Reject";
			// The decision, approval ID, item ID and comments are passed to the update calls below
			// as request attributes.
			request.setAttribute("Action", action);
			request.setAttribute("APPROVALID", approvalId.toString());
			request.setAttribute("ITEMID", associatedEntityId.toString());
			request.setAttribute("COMMENTS", comments);
			if("requests".equalsIgnoreCase(associatedEntity))
			{
				this.woUtil.updateApprovalDetails(request, associatedEntityId.toString(), "Request");
			}
			else
			{
				// Change updates are attributed to the current session user from ServiceDeskUtil,
				// not to the approverId argument.
				CMApproval.getInstance().updateApprovalDetails(request, associatedEntityId, ServiceDeskUtil.getInstance().getUserId());
			}
		}
		else{
			super.takeActionOnApproval(operation, comments, approvalId, approvalLevelId, associatedEntityId, associatedEntity, approverId, request, output);
		}
		// Reached after both the handled branch and the superclass branch, so a success message is
		// always set unless validation returned early.
		this.setSuccessMsgForTakeAction(output);
	}
	
	/**
	 * Only "changes" (ignoring case) is handled; every other entity yields null. All approvals of
	 * the change are wrapped in a single object with level 1.
	 */
	public JSONArray getApprovalListForAssociatedEntity(String assciatedEntity, Long associatedEntityId,String authKey, Long userID) throws Exception
	{
		JSONArray levelArray = null;
		JSONArray completeApprovalData =null;
		
		if("changes".equalsIgnoreCase(assciatedEntity)){
			// A null approval id is passed on so the lookup is not narrowed to one approval.
			Long entityId = null;
			completeApprovalData = new JSONArray();
			completeApprovalData = getApprovalDetailsForChange(associatedEntityId,entityId,authKey,userID);
			levelArray = new JSONArray();
			JSONObject levelObject = new JSONObject();
			levelObject.put("level", 1);
			levelObject.put("approvals", completeApprovalData);
			levelArray.put(levelObject);
		}
		
		
		return levelArray; 
		
	}
	/**
	 * Returns null for entities other than changes. For a change it returns an empty object unless
	 * the lookup yields exactly one approval: zero or two matches both give {}.
	 */
	public JSONObject getAnApprovalForAssociatedEntity(String assciatedEntity, Long associatedEntityId, Long entityId, String authKey,
			Long userID) throws Exception {
		JSONObject approvalData = null;
		if("changes".equalsIgnoreCase(assciatedEntity))
		{
			approvalData = new JSONObject();
			JSONArray aryApprovalData = getApprovalDetailsForChange(associatedEntityId,entityId,authKey,userID);
			if(aryApprovalData.length() != 0){
				if(aryApprovalData.length() == 1){
				approvalData = new JSONObject();
				approvalData = (JSONObject)aryApprovalData.get(0);	
				}
			}
			
			
		}
		return approvalData;
	}
	/**
	 * The details map is keyed by approver ID string; keys with null values are skipped, so the
	 * array can be shorter than the key set.
	 */
	public JSONArray getApprovalDetailsForChange(Long changeID, Long approvalId, String authKey, Long userID) throws Exception
	{
		JSONArray completeApprovalData = new JSONArray();
		HashMap approvalData = AccessTheChange.getInstance().getApprovalSentDetails(changeID, null, userID, null, authKey, approvalId);
		Iterator itr = approvalData.keySet().iterator();
		while(itr.hasNext())
		{
			JSONObject approvalDetails = new JSONObject();
			String approverID = (String)itr.next();
			if(approvalData.get(approverID) != null){
				HashMap approvals = (HashMap)approvalData.get(approverID);
				// A sent time that is null or 0 is written as JSON null rather than as epoch zero;
				// the action time below follows the same rule.
				if(approvals.get("sentDateMillis") != null && ((Long)approvals.get("sentDateMillis")) != 0)
				{
					approvalDetails.put("sent_on",(Long)approvals.get("sentDateMillis"));
				}
				else{
					approvalDetails.put("sent_on",JSONObject.NULL);
				}
				if(approvals.get("actionDateMillis") != null && ((Long)approvals.get("actionDateMillis")) != 0)
				{
					approvalDetails.put("action_taken_on",(Long)approvals.get("actionDateMillis"));
				}
				else{
					approvalDetails.put("action_taken_on",JSONObject.NULL);
				}
				
				if(approvals.get("comments") != null)
				{
					approvalDetails.put("comments",approvals.get("comments"));
				}
				else{
					approvalDetails.put("comments",JSONObject.NULL);
				}
				approvalDetails.put("id",approvals.get("approvalid"));
				approvalDetails.put("approver",approverID);
				// Status is derived from the English decision name through
				// getUnifiedApprovalStatus, not from a status ID as in the pending list.
				approvalDetails.put("status",getUnifiedApprovalStatus((String)approvals.get("decisionInEng")));
				completeApprovalData.put(approvalDetails);
			}
			
		}
		return completeApprovalData;
			
	}
	
	/**
	 * Request approvals use request-specific mandatory fields for every operation; change
	 * approvals use change-specific fields only for "update", and everything else falls back to
	 * the superclass.
	 */
	@Override
	public List<String> getMandatoryInputFields(SDPAPIForm apiForm) throws Exception {
		String associatedEntity = apiForm.getGrandParent();
		if("requests".equals(associatedEntity))
		{
			return ApprovalUtil.getInstance().getMandatoryAttrsForRequestApproval(apiForm);
		}
		else if("changes".equals(associatedEntity) && "update".equals(apiForm.getOperationName()))
		{
			return ApprovalUtil.getInstance().getMandatoryAttrsForChangeApproval(apiForm);
		}
		else
		{
			return super.getMandatoryInputFields(apiForm);
		}
	}
	
	/**
	 * Error code 60017 is mapped to the empty-comment message key; any other code, including one
	 * not set by this class, is handled by the superclass.
	 */
	public void handleTakeActionErros(HashMap<String, Object> validationResult, HashMap<String, Object> output) throws Exception
	{
		Integer errorCode = (Integer)validationResult.get("errorcode");
		if(errorCode == 60017){
			output.put("OUTPUT_STATUS", this.msgUtil.constructMSGForm("error", "sdp.approval.empty.comment.error"));
		}
		else{	
			super.handleTakeActionErros(validationResult, output);
		}
	}

}
