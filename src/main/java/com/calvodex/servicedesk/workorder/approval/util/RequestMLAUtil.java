/*
 * Runs the multi-level approval flow of a request: it builds approval levels from approvers
 * configured in the template or chosen by the user, works out each level's status from its
 * approvals under the "anyone", "all" or "first_response" rule, approves some approvals
 * automatically, writes history rows and sends notifications. Most writes are internal API calls
 * made as the system user against /requests/{id}/approval_levels URLs through SDPAPIUtil or
 * CommonAPIUtil. Most reads are select queries over ApprovalLevel, Request_ApprovalLevel and
 * ApprovalDetails. Per-request details live in one RequestDetailsBean, stored in the current
 * APIRequest under the transient key "reqDetailsBean". getRequestDetailsBean fills it,
 * updateRequestApprovalStatus keeps its approval status current, and addServiceApproval clears it
 * before adding levels. Callers get the object from getInstance, which may hand back a registered
 * subclass.
 */
package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.common.util.CommonAPIUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.ApprovalListener;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateAPIHandler;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.listener.RequestMLAListener;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Obtained through getInstance. A subclass can take over through the protected constructor and the
 * protected table and column name hooks near the end, which addServiceApproval reads.
 */
public class RequestMLAUtil {

 	/**
 	 * Shared instance, set on the first getInstance call and returned by every later call.
 	 */
 	private static RequestMLAUtil requestMLAUtil = null;
	
	private Logger logger = Logger.getLogger(RequestMLAUtil.class.getName());
	
	protected RequestMLAUtil() {}
	
	/**
	 * Looks up a util class registered under "REQUESTMLAUTIL" through ServiceDeskUtil and falls
	 * back to a plain RequestMLAUtil when that lookup gives null. The result is kept in the static
	 * field, so every caller shares one object. Calls written as getInstance().x() elsewhere in
	 * this class therefore reach a registered subclass's overrides, while plain calls stay on the
	 * current object.
	 */
	public static RequestMLAUtil getInstance() throws Exception {
		if(requestMLAUtil == null) {
			requestMLAUtil = (RequestMLAUtil)ServiceDeskUtil.getUtilClassInstance("REQUESTMLAUTIL",null);
			
			if(requestMLAUtil == null) {
				requestMLAUtil = new RequestMLAUtil();
			}
		}
		return requestMLAUtil;
	}
	
	/**
	* This method is used to add approval levels, approval for the workorder
	**/
	public void addServiceApproval(DataObject woDO, ArrayList<Long> servApproversList, ArrayList<Long> orgRolesList) throws Exception {
		// woDO must carry a WorkOrder row with TEMPLATEID and WORKORDERID and a WorkOrderStates
		// row with EDITING_STATUS. getFirstValue reads the first row of each table.
		Long templateId = (Long) woDO.getFirstValue("WorkOrder", "TEMPLATEID");
		Long requestId = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
		
		// The level count is the STAGEID of the first mapping row.
		// getTemplateConfiguredApproversDO queries with the ascending flag false, so STAGEID is
		// sorted from highest to lowest and the first row holds the highest stage. For example,
		// stages 1, 2 and 3 give 3 configured levels.
		int configuredLevels = 0;
		DataObject templateConfiguredApprsDO = getTemplateConfiguredApproversDO(templateId, requestId);
		String serviceApprMappingTable = getServiceApproverMappingTable();
		String stageIdColumn = getStageIdColumnName();
		if(templateConfiguredApprsDO.containsTable(serviceApprMappingTable)) {
			configuredLevels = Integer.parseInt(templateConfiguredApprsDO.getFirstValue(serviceApprMappingTable, stageIdColumn).toString());
		}
		
		// User-chosen approvers count only when at least one list was passed and the template
		// exposes the select-approvers field (or the caller is the system user). An empty but
		// non-null list still sets the flag.
		boolean hasUserSelectedApprovers = false;
		if((servApproversList != null || orgRolesList != null) && isSelectApproversFieldEnabled(templateId)) {
			hasUserSelectedApprovers = true;
		}
		
		// A template with no configured stages still gets exactly one level when the user picked
		// approvers, so that level can be filled from the passed lists.
		if(hasUserSelectedApprovers && configuredLevels == 0) {
			configuredLevels = 1;
		}
		
		// With zero levels nothing is built, added or notified.
		if (configuredLevels > 0){
		
			HashMap<Integer, String> approvalLevelNames = null;
			String approvelLevelRule = null;
			// Whether to notify is decided before any level is built. It stays false while the
			// request's editing status equals the editor's ACTIVE value. Otherwise it is true when
			// the user picked approvers or when the catalog's auto-send setting holds for this
			// template.
			Integer editingStatus = (Integer) woDO.getFirstValue("WorkOrderStates", "EDITING_STATUS");
			boolean sendApprovalNotification = false;
			if(WorkOrderAPIUtil.EDITOR_EDITING_STATUS.ACTIVE.val() != editingStatus) {
				ServiceCatalogUtil catalogUtil = ServiceCatalogUtil.getInstance();
				sendApprovalNotification = (hasUserSelectedApprovers || catalogUtil.autoSendApprovalNotification(templateId, templateConfiguredApprsDO));
			}
			// Display names are keyed by level number. A level missing from the map gets a null
			// "name" in its JSON.
			approvalLevelNames = RequestTemplateAPIHandler.getInstance().getApprovalLevelDisplayName(templateId, templateConfiguredApprsDO);
			approvelLevelRule = getApprovalRuleForReq(requestId);
			// One rule object, of type "template_configurations" with the request's template rule
			// as its value, is put on every level built below.
			JSONObject rule = new JSONObject();
			rule.put("type", "template_configurations");
			rule.put("value", approvelLevelRule);
			// Invalid-approver history rows from all levels are gathered in one DataObject, so
			// they are written with a single add after the loop. lastNonEmptyLevel records the
			// highest level that still has approvals after filtering.
			DataObject historyDOForInvalidApprovers = null;
			List<JSONObject> approvalLevelsList = new ArrayList<JSONObject>();
			int lastNonEmptyLevel = 0;
			// Existing service approvers 
			for(int level = 1; level <= configuredLevels; level++) {
				JSONObject approvalLevel = new JSONObject();
				String levelName = approvalLevelNames.get(level);
				approvalLevel.put("name", levelName);
				approvalLevel.put("rule", rule);
				approvalLevel.put("level", level);
				JSONArray approvalsArray = new JSONArray();
				if(level == 1 && hasUserSelectedApprovers) { // Use service approvers sent from the request creation form
					// Each chosen user becomes {"approver":{"id":…}} and each org role becomes
					// {"org_role":{"id":…}}. All users come before all roles in the array.
					if(servApproversList != null) {
						Iterator serviceApproversIter = servApproversList.iterator();
						while(serviceApproversIter.hasNext()) {
							Long approverId = (Long) serviceApproversIter.next();
							JSONObject approverJson = new JSONObject();
							approverJson.put("id", approverId);
							JSONObject approvalJson = new JSONObject();
							approvalJson.put("approver", approverJson);
							approvalsArray.put(approvalJson);
						}
					}
					
					if(orgRolesList != null) {
						Iterator orgRolesIter = orgRolesList.iterator();
						while(orgRolesIter.hasNext()) {
							Long orgRoleId = (Long) orgRolesIter.next();
							JSONObject orgRoleJson = new JSONObject();
							orgRoleJson.put("id", orgRoleId);
							JSONObject approvalJson = new JSONObject();
							approvalJson.put("org_role", orgRoleJson);
							approvalsArray.put(approvalJson);
						}
					}
				} else { // Use service approvers configured in the template
					// Picks the mapping row of this stage and walks its EscalateToN child rows. A
					// row with a USERID is a user approver; any other row is taken as an org role
					// by ORGROLEID. A stage with no mapping row leaves the level's array empty.
					Criteria levelCr = new Criteria(Column.getColumn(serviceApprMappingTable, stageIdColumn), level, QueryConstants.EQUAL);
					Row row = templateConfiguredApprsDO.getRow(serviceApprMappingTable, levelCr);
					if(row != null) {
						Iterator approversIter = templateConfiguredApprsDO.getRows("EscalateToN", row);
						while(approversIter.hasNext()) {
							JSONObject approvalJson = new JSONObject();
							Row escalateToNRow = (Row)approversIter.next();
							if(escalateToNRow.get("USERID") != null){
								Long approverId = (Long) escalateToNRow.get("USERID");
								JSONObject approverJson = new JSONObject();
								approverJson.put("id", approverId);
								approvalJson.put("approver", approverJson);
								approvalsArray.put(approvalJson);
							} else { // For org roles
								Long orgRoleId = (Long) escalateToNRow.get("ORGROLEID");
								JSONObject orgRoleJson = new JSONObject();
								orgRoleJson.put("id", orgRoleId);
								approvalJson.put("org_role", orgRoleJson);
								approvalsArray.put(approvalJson);
							}
						}
					}
				}
				
				// handleAndGetHisRow removes unresolvable or disallowed approvers from
				// approvalsArray itself and returns one REQAPPROVALERROR history row naming them,
				// or null. fromTemplateWorkflow is true, so org roles that map to no user stay in
				// the level. addHistoryAsUser is false, so the row is written as the system user.
				Row hisRow = handleAndGetHisRow(requestId, approvalsArray, true, false);
				if(hisRow != null){
					if(historyDOForInvalidApprovers == null){
						historyDOForInvalidApprovers = DataAccessUtil.getInstance().constructDataObject();
					}
					historyDOForInvalidApprovers.addRow(hisRow);
				}
				// The level JSON gets the filtered array, so removed approvers never reach the add
				// call.
				approvalLevel.put("approvals", approvalsArray);
				approvalLevelsList.add(approvalLevel);
				// Only empty levels at the end are trimmed later. An empty level between two
				// filled ones stays in the list.
				if(approvalsArray.length() > 0) {
					lastNonEmptyLevel = level;
				}
			}
			
			// All error rows of this run are saved together here, before the levels are added.
			if(historyDOForInvalidApprovers != null){
				DataAccessUtil.getInstance().add(historyDOForInvalidApprovers);
			}
			
			// Trims trailing empty levels. With 4 configured levels and approvers only in levels 1
			// and 2, lastNonEmptyLevel is 2 and subList(2, 4) removes levels 3 and 4. When every
			// level is empty, lastNonEmptyLevel stays 0 and the whole list is cleared, so nothing
			// is added.
			if(lastNonEmptyLevel < configuredLevels) {
				approvalLevelsList.subList(lastNonEmptyLevel, configuredLevels).clear();
			}
			
			// Dropping the cached request bean makes the next getRequestDetailsBean call reload
			// the request after the levels exist. It also makes the next
			// updateRequestApprovalStatus call treat the stored status as unknown.
			if(approvalLevelsList.isEmpty() == false) {
				APIRequest apiReq = APIContext.getAPIRequest();
				apiReq.setTransientValue("reqDetailsBean", null);
				JSONArray approvalLevelsArray = new JSONArray(approvalLevelsList);
				// One bulk call creates all levels as the system user and returns the created
				// levels, each with its "id" and "approvals".
				JSONArray addedApprovalLevelsArray = addApprovalLevels(requestId, approvalLevelsArray);
				// Walks the created levels in the order the API returned them. The first level
				// that has approvals gets the approval notification, when allowed, and ends the
				// loop. Every empty level before it is marked approved by the system user with the
				// skip comment. For example, levels [empty, A, B] mark level 1 approved, notify
				// level 2 and leave level 3 untouched.
				for(int index = 0; index < addedApprovalLevelsArray.length(); index++) {
					JSONObject addedApprovalLevel = addedApprovalLevelsArray.getJSONObject(index);
					Long levelId = addedApprovalLevel.getLong("id");
					JSONArray addedApprovalsArray = addedApprovalLevel.optJSONArray("approvals");
					if(addedApprovalsArray.isEmpty() == false) {
						if(sendApprovalNotification) {
							sendApprovalNotification(requestId, levelId, null, true, true, ServiceDeskUtil.getInstance().getSystemUser(), null);
						}
						break;
					} else {
						// The status update for an empty level names the system user as actor with
						// the current time, so the level reads as acted on rather than pending.
						JSONObject approvalLevelUpdateJson = new JSONObject();
						JSONObject userJson = new JSONObject();
						userJson.put("id", ServiceDeskUtil.getInstance().getSystemUser());
						approvalLevelUpdateJson.put("action_taken_by", userJson);
						approvalLevelUpdateJson.put("action_taken_on", System.currentTimeMillis());
						// A null operation selects the empty-level skip message.
						approvalLevelUpdateJson.put("comments", getApprovalLevelActionComment(null));
						approvalLevelUpdateJson.put("status", new JSONObject().put("id", MultiLevelApprovalUtil.approved));
						logger.log(Level.INFO, "Current Approval level is empty. Invoking internal API call to update approval Level status.");
						updateApprovalLevel(requestId, levelId, approvalLevelUpdateJson);
					}
				}
			}
		}
		
	} // End of addServiceApproval

	/**
	 * Returns a localized text from the system user's resource bundle. "approve" selects the
	 * auto-approve message, "reject" the level-reject message, and anything else, null included,
	 * the empty-level skip message.
	 */
	public String getApprovalLevelActionComment(String operation) throws Exception {
		
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getSystemUser());
		String comment = null;
		if("approve".equals(operation)) {
			comment = bnd.getString("api.mla.common.level.auto.approve.msg");
		} else if("reject".equals(operation)){
			comment =  bnd.getString("request.reject.level.msg");
		} else {
			comment = bnd.getString("api.mla.common.empty.level.skip.msg");
		}
		return comment;
	}

	/**
	 * Returns the template's mapping rows joined with their EscalateToN rows. The DataObject is
	 * read from an LRU cache keyed by template id; on a miss it is queried and cached. The query
	 * sorts STAGEID from highest to lowest, and addServiceApproval depends on that order.
	 */
	protected DataObject getTemplateConfiguredApproversDO(Long templateId, Long requestId) throws Exception {

		Object cachedValue = SDCacheUtil.getFromLRUCache("TEMPLATE_CONFIGURED_APPROVERS_DO", templateId);
		DataObject templateConfiguredApproversDO = (DataObject) cachedValue;
		// On a miss the fresh DataObject is stored under the same cache name and key, so later
		// calls for this template skip the query.
		if (templateConfiguredApproversDO == null) 
		{
			SelectQueryImpl servApprSQL = getServiceApprovalSQ(templateId, false);
			templateConfiguredApproversDO = DataAccessUtil.getInstance().get(servApprSQL);
			
			//Caching the configured approvers DO
			List<String> cacheTables = new ArrayList<String>();
			// The cache entry is registered with the two tables its data comes from.
			cacheTables.add("ServiceApproverMapping");
			cacheTables.add("EscalateToN");
			SDCacheUtil.addToLRUCache("TEMPLATE_CONFIGURED_APPROVERS_DO", templateId, templateConfiguredApproversDO, cacheTables);
		}

		return templateConfiguredApproversDO;
	}
	
	/**
	 * Builds an inner join of ServiceApproverMapping to EscalateToN on ESCALATETOID, limited to
	 * one service template, so stages without any EscalateToN row are not returned. Rows are
	 * ordered by STAGEID, ascending only when sortAscByStageId is true, and then by USERID
	 * ascending within a stage.
	 */
	private SelectQueryImpl getServiceApprovalSQ(Long templateId, boolean sortAscByStageId) throws Exception {
		
		SelectQueryImpl servApprSQL = new SelectQueryImpl((Table.getTable("ServiceApproverMapping")));
		servApprSQL.addSelectColumn(Column.getColumn("ServiceApproverMapping", "ESCALATETOID"));
		servApprSQL.addSelectColumn(Column.getColumn("ServiceApproverMapping", "SERVICEAPPROVERID"));
		servApprSQL.addSelectColumn(Column.getColumn("ServiceApproverMapping", "STAGEID"));
		servApprSQL.addSelectColumn(Column.getColumn("ServiceApproverMapping", "NOTIFICATIONID"));

		// Because the join is INNER, a mapping row only appears together with at least one of its
		// approver rows.
		Join escalateToNJoin = new Join("ServiceApproverMapping", "EscalateToN", new String[] { "ESCALATETOID" }, new String[] { "ESCALATETOID" }, Join.INNER_JOIN);
		servApprSQL.addJoin(escalateToNJoin);

		servApprSQL.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETOID"));
		servApprSQL.addSelectColumn(Column.getColumn("EscalateToN", "USERID"));
		servApprSQL.addSelectColumn(Column.getColumn("EscalateToN", "ORGROLEID"));
		servApprSQL.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETONID"));

		Criteria criteria = new Criteria(Column.getColumn("ServiceApproverMapping", "SERVICETEMPLATEID"), templateId, QueryConstants.EQUAL);
		servApprSQL.setCriteria(criteria);

		// The sort flag is the only thing callers choose besides the template id.
		servApprSQL.addSortColumn(new SortColumn("ServiceApproverMapping", "STAGEID", sortAscByStageId));
		servApprSQL.addSortColumn(new SortColumn(Column.getColumn("EscalateToN", "USERID"), true));
		return servApprSQL;
	}

	/**
	 * True when the template's "add" field JSON, read for the caller's user type, has a
	 * "service_approvers" key, or when the API caller is the system user. The system user
	 * therefore always may pass approvers.
	 */
	private boolean isSelectApproversFieldEnabled(Long templateId) throws Exception {
		
		JSONObject templateFieldsJSON = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, "add", ServiceDeskUtil.getInstance().getUserTypeFromAPIContext());
		return templateFieldsJSON.has("service_approvers") || ServiceDeskUtil.getInstance().isSystemUserInAPI();
	}
	
	/**
	 * Reads the template rule string from the request details bean cached on the current API
	 * request.
	 */
	public String getApprovalRuleForReq(Long requestId) throws Exception {
		
		return getRequestDetailsBean(requestId).getTemplateRule();
	}
	
	/**
	 * Gives a name for a level appended after the current highest one: the highest level value
	 * plus one, looked up in the template's display names, with "level N" as fallback. For
	 * example, a request whose last level is 2 and whose template names no level 3 gets "level 3".
	 * A request with no levels asks for level 1.
	 */
	public String getNextApprovalLevelName(Long requestId) throws Exception {
		RequestDetailsBean reqDetailsBean = getRequestDetailsBean(requestId);
		Long templateId = reqDetailsBean.getTemplateId();
		HashMap<Integer, String> levelNames = RequestTemplateAPIHandler.getInstance().getApprovalLevelDisplayName(templateId, null);
		// getLastApprovalLevelValue returns 0 when the request has no levels, so the increment
		// gives 1.
		int lastLevelValue = getLastApprovalLevelValue(requestId);
		lastLevelValue++;
		String apprLvlName = levelNames.get(lastLevelValue);
		if(apprLvlName == null) {
			apprLvlName = "level "+lastLevelValue;
		}
		return apprLvlName;
	}
	
	/**
	 * Approves the approvals picked by getApprovalsForAutomation. The requester-is-approver list
	 * runs first. When the request does not need every approver, the first automated approval
	 * settles the level, so that loop breaks and the already-approved list is skipped. When every
	 * approver is needed, each listed approval is approved. approvalsForAutomation must carry all
	 * three keys, or the getJSONArray and getJSONObject calls throw.
	 */
	public void automateApprovals(Long requestId, Long approvalLevelId, JSONObject approvalsForAutomation) throws Exception {
		
		boolean allShouldApprove = getRequestDetailsBean(requestId).isAllShouldApprove();
		JSONArray requesterIsApprList = approvalsForAutomation.getJSONArray("ApproveIfRequesterIsAppr");
		JSONArray alreadyApprovedList = approvalsForAutomation.getJSONArray("ApproveIfAlreadyApproved");
		JSONObject approverDetailsJSON = approvalsForAutomation.getJSONObject("approverDetails");
		boolean alreadyApproved = false;
		
		// The same transient map goes to every action. Its "notification" entry is set to the case
		// name just before each call.
		HashMap transientObj = new HashMap();
		transientObj.put("isApprovalAutomation", Boolean.TRUE);
		
		for(int index = 0; index < requesterIsApprList.length(); index++) {
			Long approvalId = requesterIsApprList.getLong(index);
			JSONObject approverDetails = approverDetailsJSON.getJSONObject(approvalId.toString());
			Long approverId = approverDetails.getLong("approver");
			// optLong returns 0 when "obo_approver" is missing. The value is only used when
			// isAutomatedForBackupApprover is true, and getApprovalsForAutomation sets both keys
			// together.
			boolean isAutomatedForBackupApprover = approverDetails.optBoolean("isAutomatedForBackupApprover");
			Long backupApproverId = approverDetails.optLong("obo_approver");
			// The approval comment comes from the AutoApprovalAction global config, with one
			// message per case.
			String comment = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("AutoApprovalAction", "ApproveIfRequesterIsApprMsg");
			
			transientObj.put("notification","ApproveIfRequesterIsAppr");
			logger.log(Level.INFO, "invoking internal API call to automate approval.Case:: Requester is Approver");
			takeActionOnAutomatedApprovals(requestId, approvalLevelId, approvalId, approverId, backupApproverId, isAutomatedForBackupApprover, comment, transientObj);
			if(allShouldApprove == false) {
				alreadyApproved = true;
				break;
			}
		}
		
		// Runs only when no requester-based approval has already settled the level. Under the
		// every-approver rule it processes all entries; otherwise it stops after the first.
		if(alreadyApproved == false) {
			for(int index = 0; index < alreadyApprovedList.length(); index++) {
				Long approvalId = alreadyApprovedList.getLong(index);
				JSONObject approverDetails = approverDetailsJSON.getJSONObject(approvalId.toString());
				Long approverId = approverDetails.getLong("approver");
				boolean isAutomatedForBackupApprover = approverDetails.optBoolean("isAutomatedForBackupApprover");
				Long backupApproverId = approverDetails.optLong("obo_approver");
			
				String comment = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("AutoApprovalAction", "ApproveIfAlreadyApprovedMsg");
				transientObj.put("notification","ApproveIfAlreadyApproved");
				logger.log(Level.INFO, "invoking internal API call to automate approval.Case:: Already approved in previous level");
				takeActionOnAutomatedApprovals(requestId, approvalLevelId, approvalId, approverId, backupApproverId, isAutomatedForBackupApprover, comment, transientObj);
				if(allShouldApprove == false) {
					break;
				}
			}
		}
		
	} // End of automateApprovals

	/**
	 * Approves one approval as the system user. When it was matched through the backup approver,
	 * the approval is first updated so that the backup approver becomes the approver and the
	 * original approver is recorded in "obo_approver".
	 */
	private void takeActionOnAutomatedApprovals(Long requestId, Long approvalLevelId, Long approvalId, Long approverId, Long backupApproverId, boolean isAutomatedForBackupApprover, String comment, HashMap transientObj) throws Exception {
		// Reassign the approval to the backup approver on behalf of the original approver before approving
		if(isAutomatedForBackupApprover) {
			// The original approver goes into "obo_approver" and the backup approver into
			// "approver". The update is sent as the system user to
			// /requests/{id}/approval_levels/{level}/approvals/{approval}.
			JSONObject approvalUpdateJSON = new JSONObject();
			JSONObject oboApproverJson = new JSONObject();
			oboApproverJson.put("id", approverId);
			JSONObject approverJson = new JSONObject();
			approverJson.put("id", backupApproverId);
			approvalUpdateJSON.put("obo_approver", oboApproverJson);
			approvalUpdateJSON.put("approver", approverJson);
			String approvalUrl = "/requests/" + requestId + "/" + "approval_levels" + "/" + approvalLevelId + "/" + "approvals" + "/" + approvalId;
			SDPAPIUtil.invokeUpdateAPI("approval", approvalId, approvalUrl, approvalUpdateJSON, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, null, false , false);
		}
		// asSystemUser is true, so takeApprovalAction runs as the system user with authorization
		// and validation skipped and returns false on any status other than SUCCESS. That result
		// is not checked here.
		takeApprovalAction(requestId, approvalLevelId, approvalId, "approve", comment, true , transientObj);
	}

	/**
	 * Returns null when both AutoApprovalAction switches are off. Otherwise it returns a JSON with
	 * two approval-id arrays, "ApproveIfAlreadyApproved" and "ApproveIfRequesterIsAppr", plus
	 * "approverDetails", keyed by approval id as a string. Each approval lands in at most one
	 * array, and the requester match is tested first. approverToBackupApproverMap maps an approver
	 * id to a JSON whose "id" is that approver's backup approver.
	 */
	public JSONObject getApprovalsForAutomation(Long requestId, Long levelId, ArrayList<Long> approvalList, HashMap<Long, JSONObject> approverToBackupApproverMap) throws Exception {
		
		boolean isAutomationEnabledForPrevLevelApprs = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("AutoApprovalAction", "ApproveIfAlreadyApproved");
		boolean isAutomationEnabledForRqstrIsAppr = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("AutoApprovalAction", "ApproveIfRequesterIsAppr");
		
		JSONObject approvalsForAutomation = null;
		// Each switch is still checked per approval below, so turning one off removes only its
		// case.
		if(isAutomationEnabledForPrevLevelApprs || isAutomationEnabledForRqstrIsAppr) {
			approvalsForAutomation = new JSONObject();
			JSONArray alreadyApproved = new JSONArray();
			JSONArray requesterIsAppr = new JSONArray();
			JSONObject approverDetailsJSON = new JSONObject();
			// One query loads both this level's unsent approvals from approvalList and approved
			// approvals from other levels of the request. The two criteria below split them again
			// in memory.
			DataObject approvalsDOForAutomation = getApprovalsDOForAutomation(requestId, levelId, approvalList);
			
			// allApprsCrit keeps the rows whose ids are in approvalList, which are the unsent ones
			// of this level. previousApprsCrit keeps every approved row, which the query limits to
			// other levels.
			Criteria allApprsCrit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalList.toArray(), QueryConstants.IN);
			Criteria previousApprsCrit = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.approved, QueryConstants.EQUAL);
			
			HashMap<Long, Long> approversMap = getApproversMap(approvalsDOForAutomation, allApprsCrit);
			HashMap<Long, Long> previousApproversMap = getApproversMap(approvalsDOForAutomation, previousApprsCrit);
			// The requester to compare with is the on-behalf-of user when the request has one,
			// otherwise the requester.
			RequestDetailsBean reqDetailsBean = getRequestDetailsBean(requestId);
			Long requesterId = reqDetailsBean.getRequesterId();
			Long oboId = reqDetailsBean.getOboId();
			if(oboId != null){
				requesterId = oboId;
			}
			// Example: with requester 7, approval 101 of approver 7 goes to requesterIsAppr.
			// Approval 102 of approver 9, whose backup 12 approved an earlier level, goes to
			// alreadyApproved with obo_approver 12 and isAutomatedForBackupApprover true.
			for(Long approvalId : approversMap.keySet()) {
				Long approverId = approversMap.get(approvalId);
				
				Long backUpApproverId = null;
				// backUpApproverId stays null when the approver has no backup. equals(null) and
				// containsValue(null) are then false, unless an approved approval with a null
				// APPROVERID exists.
				if(approverToBackupApproverMap.containsKey(approverId)){
					JSONObject backupApproverJson = approverToBackupApproverMap.get(approverId);
					backUpApproverId = backupApproverJson.getLong("id");
				}
				// When both the approver and the backup match the requester, the entry still gets
				// the backup flag, so the approval is reassigned to the backup.
				if(isAutomationEnabledForRqstrIsAppr && (requesterId.equals(approverId) || requesterId.equals(backUpApproverId))) {
					requesterIsAppr.put(approvalId);
					JSONObject approverToBeAutomatedJSON = new JSONObject();
					approverToBeAutomatedJSON.put("approver", approverId);
					if(requesterId.equals(backUpApproverId)){
						approverToBeAutomatedJSON.put("obo_approver", backUpApproverId);
						approverToBeAutomatedJSON.put("isAutomatedForBackupApprover", true);
					}
					approverDetailsJSON.put(approvalId.toString(), approverToBeAutomatedJSON);
				} else if(isAutomationEnabledForPrevLevelApprs && (previousApproversMap.containsValue(approverId) || previousApproversMap.containsValue(backUpApproverId))) {
					alreadyApproved.put(approvalId);
					JSONObject approverToBeAutomatedJSON = new JSONObject();
					approverToBeAutomatedJSON.put("approver", approverId);
					if(previousApproversMap.containsValue(backUpApproverId)){
						approverToBeAutomatedJSON.put("obo_approver", backUpApproverId);
						approverToBeAutomatedJSON.put("isAutomatedForBackupApprover", true);
					}
					approverDetailsJSON.put(approvalId.toString(), approverToBeAutomatedJSON);
				}
			}
			approvalsForAutomation.put("ApproveIfAlreadyApproved", alreadyApproved);
			approvalsForAutomation.put("ApproveIfRequesterIsAppr", requesterIsAppr);
			approvalsForAutomation.put("approverDetails", approverDetailsJSON);
		}
		return approvalsForAutomation;
	} // End of getApprovalsForAutomation(.)
	
	/**
	 * Selects (APPROVALID in approvalList AND STATUSID is to_be_sent) OR (STATUSID is approved AND
	 * approval_level_id is not levelId). getRequestApprovalsSelect adds the request id and
	 * not-deleted filters and returns only ApprovalDetails columns.
	 */
	private DataObject getApprovalsDOForAutomation(Long requestId, Long levelId, ArrayList<Long> approvalList) throws Exception {
		
		Criteria approvalIdsCrit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalList.toArray(), QueryConstants.IN);
		// Only approvals not yet sent can be automated, so sent or acted-on ids in approvalList
		// drop out here.
		approvalIdsCrit = approvalIdsCrit.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.to_be_sent, QueryConstants.EQUAL));
		
		// Approvals approved on other levels of the same request are what the "already approved"
		// case compares against.
		Criteria previousApproversCrit = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.approved, QueryConstants.EQUAL);
		previousApproversCrit = previousApproversCrit.and(new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelId, QueryConstants.NOT_EQUAL));
		
		// or() wraps the two groups, so each status filter applies only to its own side.
		approvalIdsCrit = approvalIdsCrit.or(previousApproversCrit);
		
		SelectQuery select = getRequestApprovalsSelect(requestId, approvalIdsCrit);
		return DataAccessUtil.getInstance().get(select);
	} // End of getApprovalsDOForAutomation(.)
	
	/**
	 * Maps APPROVALID to APPROVERID for the ApprovalDetails rows that match crit, filtering in
	 * memory without another query. Returns an empty map when the DataObject has no such rows. An
	 * email-only approval maps to a null approver.
	 */
	private HashMap<Long, Long> getApproversMap(DataObject requestApprovalsDO, Criteria crit) throws Exception {
		
		HashMap<Long, Long> approversMap = new HashMap<Long, Long>();
		if(requestApprovalsDO.containsTable("ApprovalDetails")) {
			Iterator requestApprovals = requestApprovalsDO.getRows("ApprovalDetails", crit);
			while(requestApprovals.hasNext()) {
				Row approvalDetailsRow = (Row)requestApprovals.next();
				Long approverId = approvalDetailsRow.getLong("APPROVERID");
				approversMap.put(approvalDetailsRow.getLong("APPROVALID"), approverId);
			}
		}
		return approversMap;
	} // End of getApproversMap(.)
	
	/**
	 * Sends the approval notification of the level with value 1 when the catalog's auto-send
	 * setting holds for this template and requester and that level's status_id is still
	 * to_be_sent. Higher levels are never notified here.
	 */
	public void sendApprovalPostEditorUpdate(Long requestId, Long templateId, Long requesterId) throws Exception {
		
		if(ServiceCatalogUtil.getInstance().autoSendApprovalNotification(templateId, null, requesterId)) {
			Criteria levelValCrit = new Criteria(Column.getColumn("ApprovalLevel", "level"), Integer.valueOf(1), QueryConstants.EQUAL);
			DataObject approvalLevelsDO = getRequestApprovalLevelsDO(requestId, levelValCrit, true);
			// When no level 1 exists, getFirstValue finds no value and the equals check is false,
			// so nothing is sent.
			if(MultiLevelApprovalUtil.to_be_sent.equals((Long)approvalLevelsDO.getFirstValue("ApprovalLevel", "status_id"))){ // first level not yet sent
				logger.log(Level.INFO, "invoking internal API call to send approval notification after editor operation.");
				sendApprovalNotification(requestId, (Long)approvalLevelsDO.getFirstValue("ApprovalLevel", "id"), null, true, true, ServiceDeskUtil.getInstance().getSystemUser(), null);
			}
		}
		
	} // End of sendApprovalPostEditorUpdate(.)
	
	/**
	 * A level may be deleted only while none of its non-deleted approvals is approved or denied.
	 * The query returns ApprovalDetails rows only when at least one such approval exists.
	 */
	public boolean canDeleteApprovalLevel(Long requestId, Long levelId) throws Exception {
		
		Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), new Long[] {MultiLevelApprovalUtil.approved, MultiLevelApprovalUtil.denied}, QueryConstants.IN);
		crit = crit.and(new Criteria(Column.getColumn("ApprovalLevel", "id"), levelId, QueryConstants.EQUAL));
		DataObject requestApprovalsDO = getRequestApprovalsDO(requestId, crit);
		return requestApprovalsDO.containsTable("ApprovalDetails") == false;
	}

	
	/**
	 * Runs after a level is added. It writes an approval-addition history entry for the level's
	 * approvals, which addHistoryForApprovalAddition skips for the system user or an empty list.
	 */
	public void postApprovalLevelAdd(Long requestId,JSONObject addedApprovalLevel, APIRequest apiRequest) throws Exception {
		
		JSONArray approvals = addedApprovalLevel.optJSONArray("approvals");//No I18N
		
		addHistoryForApprovalAddition(requestId, approvals, apiRequest);
			
		// Only a level flagged "is_current" changes the request: its approval status becomes
		// to_be_sent. A level added behind the current one leaves the status alone.
		if(addedApprovalLevel.getBoolean("is_current")) {
			updateRequestApprovalStatus(requestId, MultiLevelApprovalUtil.to_be_sent);
		}
		
	}
	
	/**
	 * Runs after a level is deleted. With no levels left, the request's approval status is
	 * cleared, and further cleanup depends on the template change flag. Otherwise the new last
	 * non-deleted level decides what happens next.
	 */
	public void postApprovalLevelDelete(Long requestId, Long levelId, APIRequest request) throws Exception {
		
		int approvalLevelCount = MultiLevelApprovalUtil.getInstance().getApprovalLevelCount(requestId, null, "request", request);
		
		// The count is taken through MultiLevelApprovalUtil for the "request" module and already
		// excludes the deleted level.
		if(approvalLevelCount == 0) {
			updateRequestApprovalStatus(requestId, null);
			// "template_change" is read from the API request's transient values. Only a true value
			// on a service request triggers the deletes below.
			Boolean reqTemplateChanged = (Boolean)request.getTransientValue("template_change");
			if(Boolean.TRUE.equals(reqTemplateChanged) && getRequestDetailsBean(requestId).isServiceRequest()) { //service request and template modified
				// Subquery of the request's NOTIFICATIONIDs from Notify_WorkOrder. It becomes the
				// IN list of the delete, so only this request's notifications are removed.
				SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
			    sqImpl.setCriteria(new Criteria(Column.getColumn("Notify_WorkOrder","WORKORDERID"), requestId, QueryConstants.EQUAL));
			    sqImpl.addSelectColumn(Column.getColumn("Notify_WorkOrder","NOTIFICATIONID"));
			    DerivedColumn column = new DerivedColumn("NOTIFICATIONID",sqImpl);
			    
			    // Only notifications of type REQ_APPROVAL or APPR_NOT are deleted. Other
			    // notifications linked to the request stay.
			    Criteria delCri = new Criteria(Column.getColumn("Notification","NOTIFICATIONID"), column, QueryConstants.IN);
			    Criteria req_Approval_CRIT = new Criteria(Column.getColumn("Notification","NOTIFICATIONTYPE"), "REQ_APPROVAL", QueryConstants.EQUAL);
			    req_Approval_CRIT = req_Approval_CRIT.or(new Criteria(Column.getColumn("Notification","NOTIFICATIONTYPE"), "APPR_NOT", QueryConstants.EQUAL));
			    
			    delCri = delCri.and(req_Approval_CRIT);
			    DataAccessUtil.getInstance().delete(delCri);
			    
			    // Also removes the request's history rows for REQAPPROVAL, Approve and Reject
			    // operations, so the old template's approval trail disappears.
			    Criteria delWOHCri = new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), requestId, QueryConstants.EQUAL);
			    delWOHCri = delWOHCri.and(new Criteria(Column.getColumn("WorkOrderHistory", "OPERATION"), new Object[]{"REQAPPROVAL", "Approve", "Reject"}, QueryConstants.IN));
				DataAccessUtil.getInstance().delete(delWOHCri);
			}
		} else {
			// Reads the last non-deleted level together with its approvals through the API.
			JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("deleted", false, "=");
			JSONObject lastApprovalLevelJson = MultiLevelApprovalUtil.getInstance().getLastApprovalLevelAPI(requestId, "request", null, request, searchCriteria);
			Long lastApprovalLevelId = lastApprovalLevelJson.getJSONArray("approval_level").getJSONObject(0).getLong("id");
			JSONArray approvalsJSONArray = lastApprovalLevelJson.optJSONArray("approval");
			// An empty last level is deleted as well, so a request does not end with a level that
			// has nothing to approve.
			if(approvalsJSONArray.isEmpty()) {
				deleteApprovalLevel(requestId, lastApprovalLevelId, null);
			} else {
				// getCurrentApprovalLevelId returns the last level when every level is approved,
				// so this match together with the approved status means all remaining levels are
				// approved.
				if(getCurrentApprovalLevelId(requestId).equals(lastApprovalLevelId) && MultiLevelApprovalUtil.approved.equals(lastApprovalLevelJson.getJSONArray("approval_level").getJSONObject(0).getJSONObject("status").getLong("id"))) {
					// the request is approved only when the remaining last level is itself approved
					overAllRequestApprovalPostActions(request, requestId, approvalsJSONArray, MultiLevelApprovalUtil.approved);
				}
			}
		}
		
	}
	
	/**
	 * Final step once the whole request is approved or denied. It stores the status, may notify
	 * the requester about the approval with the latest action time, and then runs the denial or
	 * approval follow-up.
	 */
	public void overAllRequestApprovalPostActions(APIRequest apiRequest, Long requestId, JSONArray levelApprovals, Long requestApprstatusId) throws Exception {

		// The status is stored first, so it is saved even when the notification below fails.
		getInstance().updateRequestApprovalStatus(requestId, requestApprstatusId);
		// Notification failures are logged at INFO and swallowed, so the denial and approval steps
		// below still run.
		try{
			boolean notifyReqOnRequestApprOrReject=NotificationUtil.getInstance().isNotificationEnabled("NotifyReqOnRequestApproveOrReject");

			if(notifyReqOnRequestApprOrReject){
				JSONObject LastActionapproval = getInstance().getLastApprovedApprovalJSON(levelApprovals);
				// A notification DataObject already on the API request is reused; otherwise it is
				// loaded for the request.
				DataObject dObject= (DataObject)apiRequest.getTransientValue("requestNotificationDO");
				if(dObject==null){
					dObject=WorkOrderUtil.getInstance().getRequestNotificationDO(requestId, null,null);
				}			
				getInstance().notifyReqWhenRequestApprOrRejected(requestId, LastActionapproval,dObject);
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Exception during NotifyReqOnRequestApproveOrReject: {0}",e.getMessage());
		}

		// On denial, an auto-close time is set unless the request already sits in a completed
		// status other than Resolved. Resolved is removed from the list, so a denied Resolved
		// request still gets an auto-close time.
		if(MultiLevelApprovalUtil.denied.equals(requestApprstatusId)){
			ArrayList completedStatusIds = StatusUtil.getInstance().getCompletedStatusIDs();
			Long resolvedID = StatusUtil.getInstance().getStatusID("Resolved", null);
			// remove works on the list StatusUtil returned, so that list loses its Resolved entry
			// here.
			completedStatusIds.remove(resolvedID);
			Long requestStatus= getInstance().getRequestDetailsBean(requestId).getStatusId();
			if(!completedStatusIds.contains(requestStatus)){
				getInstance().setAutoCloseTimeOnDenial(requestId);
			}
		} else if(MultiLevelApprovalUtil.approved.equals(requestApprstatusId)){
			WorkOrderUtil.getInstance().approvalPostActions(requestId);
		}

	}
	
	/**
	 * Runs after approvals are added to a level. It writes the history entry and stamps the
	 * request's last update time with the TECH_APPROVAL action.
	 */
	public void postApprovalAdd(Long requestId, JSONArray approvalsArray, APIRequest request) throws Exception {
		
		addHistoryForApprovalAddition(requestId, approvalsArray, request);
		// The update time is written even when the history step wrote nothing.
		WorkOrderUtil.getInstance().setLastUpdateTimeInDB(requestId, WorkOrderUtil.WOAction.TECH_APPROVAL);
	}

	/**
	 * Runs after an approval is deleted and is driven by flags in the API request's transient
	 * values: isEmptyLevel, isLastLevel and isLevelApproved, plus skipped_level_name,
	 * postSendForRecommendation and nextLevelId. A level left empty is deleted when it is the last
	 * one. A level left empty that counts as approved gets a SKIP_APPROVAL_LEVEL history row by
	 * the API-context user.
	 */
	public void postApprovalDelete(Long requestId, Long levelId, APIRequest request) throws Exception {

		Boolean isLevelApproved = (Boolean)request.getTransientValue("isLevelApproved");
		Boolean isLastApprovalLevel = (Boolean)request.getTransientValue("isLastLevel");
		Boolean isEmptyApprovalLevel = (Boolean)request.getTransientValue("isEmptyLevel");
		// Boolean.TRUE.equals treats a missing flag as false.
		if(Boolean.TRUE.equals(isEmptyApprovalLevel)) {
			if(Boolean.TRUE.equals(isLastApprovalLevel)) {
				deleteApprovalLevel(requestId, levelId, null);
			} else if(Boolean.TRUE.equals(isLevelApproved)) {
				String levelName = (String)request.getTransientValue("skipped_level_name");
				getInstance().addHistoryForSkippedLevel(requestId, levelName, ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
			}
		}
		
		// When the level counts as approved: if it is the last level, the whole request becomes
		// approved; otherwise a pending send-for-recommendation sends the next level's
		// notification.
		if(Boolean.TRUE.equals(isLevelApproved)) {
			if(isLastApprovalLevel){
				JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("deleted", false, "=");
				JSONObject lastApprovalLevelJson = MultiLevelApprovalUtil.getInstance().getLastApprovalLevelAPI(requestId, "request", null, request, searchCriteria);
				Long lastApprovalLevelId = lastApprovalLevelJson.getJSONArray("approval_level").getJSONObject(0).getLong("id");
				JSONArray approvalsJSONArray = lastApprovalLevelJson.optJSONArray("approval");
				getInstance().overAllRequestApprovalPostActions(request, requestId, approvalsJSONArray, MultiLevelApprovalUtil.approved);
			}else{
				// The flag is reset to false after use, so a second call on the same API request
				// does not send again.
				Boolean ispostSendForRecommendation = (Boolean)request.getTransientValue("postSendForRecommendation");
				//handle send for recommendation level.
				if(Boolean.TRUE.equals(ispostSendForRecommendation)) {
					Long nextLevelId=(Long) request.getTransientValue("nextLevelId");
					// Puts the next level's name and its number of non-deleted approvals on the
					// request before RequestMLAListener.postDB runs the send_notification step for
					// that level as the system user.
					request.setTransientValue("level_name", getApprovalLevelName(nextLevelId));
					request.setTransientValue("count", getInstance().getApprovalCount(nextLevelId));
					RequestMLAListener.getInstance().postDB(request, null, nextLevelId, requestId, ServiceDeskUtil.getInstance().getSystemUser(), "request", "send_notification", null);
					request.setTransientValue("postSendForRecommendation", false);
				}
			}
		}
		// The last update time is stamped with TECH_APPROVAL on every path through this method.
		WorkOrderUtil.getInstance().setLastUpdateTimeInDB(requestId, WorkOrderUtil.WOAction.TECH_APPROVAL);
	}

	/**
	 * Recomputes a level's status after one of its approvals was deleted. Returns null when the
	 * status has not changed, otherwise the new status. existingLevelStatusId must not be null.
	 * Example: under rule "all", deleting the only rejected approval of a level that still has one
	 * pending approval moves it from denied to pending, writes pending to the level and the
	 * request, and returns pending.
	 */
	public Long updateLevelPostApprovalDeletion(Long requestId, Long approvalLevelId, String configuredRule, Long existingLevelStatusId) throws Exception {

		Long calculatedLevelStatusId = calculateApprovalLevelStatus(approvalLevelId, configuredRule);
		// An unchanged status means nothing is written.
		if(existingLevelStatusId.equals(calculatedLevelStatusId)) {
			return null;
		}
		// A computed denial goes through the level "reject" action with the localized reject
		// comment, not through a plain status update.
		if(MultiLevelApprovalUtil.denied.equals(calculatedLevelStatusId)) {
			String operation = "reject";
			String levelMessage = getApprovalLevelActionComment(operation);
			logger.log(Level.INFO, "invoking internal API call to auto approve/reject approval Level after approval deletion.");
			takeApprovalLevelAction(requestId, approvalLevelId, operation, levelMessage);
		} else if(MultiLevelApprovalUtil.approved.equals(calculatedLevelStatusId) == false) {
			JSONObject approvalLevelUpdateJson = new JSONObject();
			JSONObject userJson = new JSONObject();
			userJson.put("id", ServiceDeskUtil.getInstance().getSystemUser());
			approvalLevelUpdateJson.put("action_taken_by", userJson);
			approvalLevelUpdateJson.put("action_taken_on", System.currentTimeMillis());
			approvalLevelUpdateJson.put("status", new JSONObject().put("id", calculatedLevelStatusId));
			
			logger.log(Level.INFO, "invoking internal API call to update approval Level status after approval deletion.");
			updateApprovalLevel(requestId, approvalLevelId, approvalLevelUpdateJson);
			getInstance().updateRequestApprovalStatus(requestId, calculatedLevelStatusId);
		}
		return calculatedLevelStatusId;
	} // End of updateLevelPostApprovalDeletion(.)
	
	/**
	 * Counts the level's approvals by status and picks one status by a rule-specific priority. An
	 * unknown rule gives null. Approvals with a status outside the five known ones are counted as
	 * to_be_sent.
	 */
	public Long calculateApprovalLevelStatus(Long approvalLevelId, String configuredRule) throws Exception {
		
		Long approvalLevelStatus = null;
		
		HashMap statusToApprovalsCount = getStatusToApprovalsCountMap(approvalLevelId);
		
		int toBeSentCount = (Integer)statusToApprovalsCount.get(MultiLevelApprovalUtil.to_be_sent);
		int pendingCount = (Integer)statusToApprovalsCount.get(MultiLevelApprovalUtil.pending);
		int pendingClarificationCount = (Integer)statusToApprovalsCount.get(MultiLevelApprovalUtil.pending_clarification);
		int rejectedCount = (Integer)statusToApprovalsCount.get(MultiLevelApprovalUtil.denied);
		int approvedCount = (Integer)statusToApprovalsCount.get(MultiLevelApprovalUtil.approved);
		
		// "anyone": one approval approves the level, and the level is denied only when nothing
		// else is open. Example: approved 0, pending 1, denied 2 gives pending.
		if("anyone".equals(configuredRule)) {
			if(approvedCount > 0) {
				approvalLevelStatus = MultiLevelApprovalUtil.approved;
			} else if(pendingClarificationCount > 0) {
				approvalLevelStatus = MultiLevelApprovalUtil.pending_clarification;
			} else if(pendingCount > 0) {
				approvalLevelStatus = MultiLevelApprovalUtil.pending;
			} else if(toBeSentCount > 0) {
				approvalLevelStatus = MultiLevelApprovalUtil.to_be_sent;
			} else if(rejectedCount > 0) {
				approvalLevelStatus = MultiLevelApprovalUtil.denied;
			}
		} else if("all".equals(configuredRule)) {
			if(rejectedCount > 0) {
				approvalLevelStatus = MultiLevelApprovalUtil.denied;
			} else if(pendingClarificationCount > 0) {
				approvalLevelStatus = MultiLevelApprovalUtil.pending_clarification;
			} else if(pendingCount > 0) {
				approvalLevelStatus = MultiLevelApprovalUtil.pending;
			} else if(toBeSentCount > 0) {
				approvalLevelStatus = MultiLevelApprovalUtil.to_be_sent;
			} else if(approvedCount > 0) {
				approvalLevelStatus = MultiLevelApprovalUtil.approved;
			}
		} else if("first_response".equals(configuredRule)) {
			if(approvedCount > 0) {
				approvalLevelStatus = MultiLevelApprovalUtil.approved;
			} else if(rejectedCount > 0) {
				approvalLevelStatus = MultiLevelApprovalUtil.denied;
			} else if(pendingClarificationCount > 0) {
				approvalLevelStatus = MultiLevelApprovalUtil.pending_clarification;
			} else if(pendingCount > 0) {
				approvalLevelStatus = MultiLevelApprovalUtil.pending;
			} else if(toBeSentCount > 0) {
				approvalLevelStatus = MultiLevelApprovalUtil.to_be_sent;
			}
		}
		
		return approvalLevelStatus;
	} // End of calculateApprovalLevelStatus(.)
	 
	/**
	 * Tells whether the approval just acted on settles the level as approved. Under "anyone" or
	 * "first_response", any approval does. Under "all", the count starts at 1 for the actioned
	 * approval and adds each non-deleted approval already approved in levelWithApprovals. Example:
	 * with totalApprovalCount 3 and two others approved, 1 + 2 = 3 gives true. A denial always
	 * gives false.
	 */
	public boolean canAutoApproveLevel(Long actionedApprovalId, String configuredRule, Long approvalStatusId, JSONObject levelWithApprovals, int totalApprovalCount) throws Exception {
		
		boolean canAutoApproveLevel = false;
		
		if(MultiLevelApprovalUtil.approved.equals(approvalStatusId)) {
			if("anyone".equals(configuredRule) || "first_response".equals(configuredRule)) {
				canAutoApproveLevel = true;
			} else if("all".equals(configuredRule)) {
				// Because the acting approval counts as 1 here, levelWithApprovals must not
				// already show it as approved, or it is counted twice.
				int approvedCount = 1; //action taken approval
				JSONArray approvalsArray = levelWithApprovals.optJSONArray("approvals");	//No I18N
				for(int index = 0;index < approvalsArray.length(); index++) {
					JSONObject approval = approvalsArray.getJSONObject(index);
					if(approval.getBoolean("deleted") == false && MultiLevelApprovalUtil.approved.equals(approval.getJSONObject("status").getLong("id"))) {
						approvedCount = approvedCount + 1;
					}
				}
				
				// The counts must match exactly. A deleted approval still counted in
				// totalApprovalCount keeps the result false.
				canAutoApproveLevel = (totalApprovalCount == approvedCount);
			}
		}
		
		return canAutoApproveLevel;
	} 
	
	/**
	 * Adjusts a level after one of its approvals is approved or denied. Level rejections go
	 * through takeApprovalLevelAction with the localized reject comment. Plain status changes are
	 * written to the level as the system user and then to the request. Approvals under "anyone" or
	 * "first_response" change nothing here.
	 */
	public void updateLevelPostApprovalAction(Long requestId, Long approvalLevelId, String configuredRule, Long approvalStatusId) throws Exception {
		
		String operation = null;
		Long newApprStatusId = null;
		
		HashMap statusToApprovalsCount = getStatusToApprovalsCountMap(approvalLevelId);
		
		int toBeSentCount = (Integer)statusToApprovalsCount.get(MultiLevelApprovalUtil.to_be_sent);
		int pendingCount = (Integer)statusToApprovalsCount.get(MultiLevelApprovalUtil.pending);
		int pendingClarificationCount = (Integer)statusToApprovalsCount.get(MultiLevelApprovalUtil.pending_clarification);
		int rejectedCount = (Integer)statusToApprovalsCount.get(MultiLevelApprovalUtil.denied);
		
		// Under "all", an approval that leaves only unsent approvals open, with none pending or
		// awaiting clarification, sets the level to to_be_sent.
		if(MultiLevelApprovalUtil.approved.equals(approvalStatusId)) {
			if("all".equals(configuredRule) && toBeSentCount > 0 && pendingCount == 0 && pendingClarificationCount == 0) {
				newApprStatusId = MultiLevelApprovalUtil.to_be_sent; //If level rule is all, and if there are some to sent approvals, reflect that in level status.
			}
		} else if(MultiLevelApprovalUtil.denied.equals(approvalStatusId)) {
			if("first_response".equals(configuredRule) || "all".equals(configuredRule)) {
				operation = "reject";
			} else if("anyone".equals(configuredRule) && pendingCount == 0 && pendingClarificationCount == 0) {
				if(toBeSentCount > 0) {
					newApprStatusId = MultiLevelApprovalUtil.to_be_sent;
				} else if(rejectedCount > 0) {
					operation = "reject";
				}
			}
		}
		
		// A rejection takes priority. A level status change runs only when no rejection was
		// chosen.
		if(operation != null) {
			String levelAutoApproveMsg = getApprovalLevelActionComment(operation);
			logger.log(Level.INFO, "invoking internal API call to reject approval Level after approval is rejected.");
			takeApprovalLevelAction(requestId, approvalLevelId, operation, levelAutoApproveMsg);
		} else if(newApprStatusId != null) {
			JSONObject approvalLevelUpdateJson = new JSONObject();
			JSONObject userJson = new JSONObject();
			userJson.put("id", ServiceDeskUtil.getInstance().getSystemUser());
			approvalLevelUpdateJson.put("action_taken_by", userJson);
			approvalLevelUpdateJson.put("action_taken_on", System.currentTimeMillis());
			approvalLevelUpdateJson.put("status", new JSONObject().put("id", newApprStatusId));
			
			logger.log(Level.INFO, "invoking internal API call to update approval Level status after approval is approved/rejected.");
			updateApprovalLevel(requestId, approvalLevelId, approvalLevelUpdateJson);
			getInstance().updateRequestApprovalStatus(requestId, newApprStatusId);
		}
	} // End of updateLevelPostApprovalAction(.)
	
	/**
	 * Counts a level's non-deleted approvals per status and returns a map keyed by the five
	 * MultiLevelApprovalUtil status ids. It returns null when the level has no ApprovalDetails
	 * rows.
	 */
	private HashMap getStatusToApprovalsCountMap(Long levelId) throws Exception {
		
		DataObject levelApprovalsDO = getApprovalsInLevel(levelId);
		
		HashMap statusToApprovalCountMap = null;
		int toBeSentCount = 0;
		int pendingCount = 0;
		int approvedCount = 0;
		int rejectedCount = 0;
		int pendingClarificationCount = 0;
		
		// All five keys are filled whenever the map exists, so a status with no approvals maps to
		// 0 rather than being absent.
		if(levelApprovalsDO.containsTable("ApprovalDetails")) {
			statusToApprovalCountMap = new HashMap();
			Iterator approvalIter = levelApprovalsDO.getRows("ApprovalDetails");
			while(approvalIter.hasNext()) {
				Row approvalRow = (Row)approvalIter.next();
				Long approvalStatus = approvalRow.getLong("STATUSID");
				if(MultiLevelApprovalUtil.approved.equals(approvalStatus)) {
					approvedCount++;
				} else if(MultiLevelApprovalUtil.denied.equals(approvalStatus)) {
					rejectedCount++;
				} else if(MultiLevelApprovalUtil.pending.equals(approvalStatus)) {
					pendingCount++;
				} else if(MultiLevelApprovalUtil.pending_clarification.equals(approvalStatus)) {
					pendingClarificationCount++;
				} else {
					// Any status other than the four named ones is counted as to_be_sent.
					toBeSentCount++;
				}
			}
			
			statusToApprovalCountMap.put(MultiLevelApprovalUtil.approved, approvedCount);
			statusToApprovalCountMap.put(MultiLevelApprovalUtil.denied, rejectedCount);
			statusToApprovalCountMap.put(MultiLevelApprovalUtil.pending, pendingCount);
			statusToApprovalCountMap.put(MultiLevelApprovalUtil.to_be_sent, toBeSentCount);
			statusToApprovalCountMap.put(MultiLevelApprovalUtil.pending_clarification, pendingClarificationCount);
		}
		return statusToApprovalCountMap;
	} // end of getStatusToApprovalsCountMap(.)
	
	/**
	 * Sets up closing of a denied request from the CLOSE_REQUEST_ON_DENIAL global config. A delay
	 * of 0 days and 0 hours hands the request to handleAutoClose with "CloseDeniedRequests" at
	 * once. Otherwise the close time is stored on the WorkOrder row.
	 */
	public void setAutoCloseTimeOnDenial(Long woID) throws Exception {
		
		RequestDetailsBean reqDetailsBean = getRequestDetailsBean(woID);
		Long days = Long.parseLong( ServiceDeskUtil.getInstance().getGlobalConfigParamValue("CLOSE_REQUEST_ON_DENIAL","CLOSE_DELAY_DAYS").toString());
	  	Long hours = Long.parseLong( ServiceDeskUtil.getInstance().getGlobalConfigParamValue("CLOSE_REQUEST_ON_DENIAL","CLOSE_DELAY_HOURS").toString());
	  	
	  	// Both config values are parsed from their string form. A non-numeric value throws
	  	// NumberFormatException.
	  	if(days == 0 && hours == 0){
	  		WorkOrderUtil.getInstance().handleAutoClose(woID, "CloseDeniedRequests");
	  	} else {
		  	
			HashMap escalateHashMap = new HashMap();
			escalateHashMap.put("escAfterDays", days);
			escalateHashMap.put("escAfterHrs", hours);
			escalateHashMap.put("escAfterMins", 0l);
			
			Long siteId = reqDetailsBean.getSiteId(); 
			// The close time is computed by the SLA escalation timer from the current time for the
			// request's site, with minutes fixed at 0. Example: 1 day and 12 hours gives the
			// timer's result for 1 day 12 hours 0 minutes after now.
			Long  ctime  = WorkOrderTimerUtil.getInstance().getSLAEscalationNotificationTime(escalateHashMap, System.currentTimeMillis(), siteId, false);
			
			UpdateQueryImpl  updateQuery = new UpdateQueryImpl("WorkOrder");
			updateQuery.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),woID,QueryConstants.EQUAL));
			updateQuery.setUpdateColumn("AUTOCLOSETIME", ctime);
			updateQuery.setUpdateColumn("CLOSEDBYDENIAL", true);	
			DataAccessUtil.getInstance().update(updateQuery);
	  	} 

	}

	/**
	 * Stores the request's approval_status through the internal request update API as the system
	 * user. The service-module and template mandatory-field checks are always skipped, and the
	 * custom trigger is skipped when the API request carries "skipCustomTrigger". Afterwards the
	 * request timer is stopped or restarted to match the new status.
	 */
	public void updateRequestApprovalStatus(Long requestId, Long approvalStatus) throws Exception {
		
		APIRequest apiReq = APIContext.getAPIRequest();
		RequestDetailsBean reqDetailsBean = null;
		Long existingWoApprStatusId = null;
		// The existing status is known only from a cached bean. Without one it counts as null, so
		// any non-null status is written.
		if(apiReq != null && apiReq.getTransientValue("reqDetailsBean") != null) {
			reqDetailsBean = (RequestDetailsBean)apiReq.getTransientValue("reqDetailsBean");
			existingWoApprStatusId = reqDetailsBean.getRequestApprStatusId();
		}
		
		// A null status is always written, and a non-null one only when it differs from the cached
		// value. A repeated call with the same status does nothing.
		if(approvalStatus == null || approvalStatus.equals(existingWoApprStatusId) == false) {
			WorkOrder woBean = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));//No I18N
			woBean.setWorkOrderID(requestId);
			woBean.setReferEntityID("approval_status", "sdp_approval_status", approvalStatus); //No I18N
			
			WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
			woTransObj.setSkipServiceModuleEnabledCheck(true);
			woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
			// apiReq is read here even when no API request is active.
			woTransObj.setSkipCustomTrigger(Boolean.TRUE.equals(apiReq.getTransientValue("skipCustomTrigger")));
			HashMap woTrans = new HashMap();
			woTrans.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
			
			APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("request", woBean.getWorkOrderID(), null, woBean, HdServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, woTrans, false, false);
			
			// A failed update throws ServiceDeskException carrying the API's message and status
			// code. The cached bean is then left unchanged.
			if(apiRequest.er.getFinalStatus().equals(MessageType.FAILED)) {
				JSONObject errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(apiRequest);
				String failureMessage = errMsg.optString("message"); //No I18N
				int errorCode = errMsg.getInt("status_code"); //No I18N
				ServiceDeskException sde = new ServiceDeskException(failureMessage);
				sde.setErrorCode(errorCode);
				throw sde;
			}
			// Keeping the cached bean in step lets later calls in the same API request skip
			// writing the same status again.
			if(reqDetailsBean != null) {
				reqDetailsBean.setRequestApprStatusId(approvalStatus);
			}
			
			// Pending stops the request timer. Any other status restarts it, but only during a
			// DELETE or UPDATE API operation, with DELETE_APPROVAL for deletes and SEND_APPROVAL
			// for updates.
			if(MultiLevelApprovalUtil.pending.equals(approvalStatus)) {
				WorkOrderUtil.getInstance().stopTimer(requestId);
			} else if(apiReq.operation.equals(EntityOperation.DELETE) || apiReq.operation.equals(EntityOperation.UPDATE)) {
				WorkOrderUtil.getInstance().startTimer(requestId, apiReq.operation.equals(EntityOperation.DELETE) ? WorkOrderAPIUtil.INTERNAL_OPERATIONS.DELETE_APPROVAL : WorkOrderAPIUtil.INTERNAL_OPERATIONS.SEND_APPROVAL);
			}
		}
	}
	
	/**
	 * Skipped for an empty array and when the caller is the system user. The level name is taken
	 * from the first approval's "approval_level", so every approval in the array is taken to share
	 * one level.
	 */
	private void addHistoryForApprovalAddition(Long requestId, JSONArray approvalsArray, APIRequest request) throws Exception {
		
		if(approvalsArray.length() > 0 && ServiceDeskUtil.getInstance().isSystemUserInAPI() == false) {
			String levelName = approvalsArray.getJSONObject(0).getJSONObject("approval_level").getString("name");//No I18N
			addHistoryEntryForApprovalOperation(requestId, levelName, "add", approvalsArray, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), null);
		}
	}
	
	/**
	 * Writes one SKIP_APPROVAL_LEVEL history row by userId with the level name as description.
	 */
	public void addHistoryForSkippedLevel(Long requestId, String levelName, Long userId) throws Exception {
		
		DataObject histDao = DataAccessUtil.getInstance().constructDataObject();
		Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, userId, "SKIP_APPROVAL_LEVEL");
		hisRow.set("DESCRIPTION", levelName);
		histDao.addRow(hisRow);
		DataAccessUtil.getInstance().add(histDao);
	}
	
	/**
	 * Builds a comma-joined list of approver labels and writes history rows whose shape depends on
	 * operation. A label is the user name (plus " ( On-Behalf-Of name )" when obo_approver is
	 * set), the org role name, or the email of an email-only approval. Nothing is written when the
	 * list is empty and contentToAppend is null.
	 */
	public void addHistoryEntryForApprovalOperation(Long requestId, String levelName, String operation, JSONArray approvals, Long userId, String contentToAppend) throws Exception {
		
		StringBuilder historyStr = new StringBuilder();
		if(approvals != null) {
			for(int index = 0; index < approvals.length(); index++) {
				JSONObject approvalJSON = approvals.getJSONObject(index);
				JSONObject approverJSON = approvalJSON.optJSONObject("approver");
				JSONObject orgRoleJSON = approvalJSON.optJSONObject("org_role");
				StringBuilder approverName = new StringBuilder();
				// optLong gives 0 when the approver JSON has no "id"; the name lookup then runs
				// with 0.
				if(approverJSON != null) {
					Long approverId = approverJSON.optLong("id");
					approverName.append(ServiceDeskUtil.getInstance().getUserName(approverId));
					Long orginalApproverId = null;
					JSONObject oboApprover = approvalJSON.optJSONObject("obo_approver");
					if(oboApprover!=null){
						orginalApproverId = oboApprover.getLong("id");
					}
					if(orginalApproverId!=null){
						approverName.append(" ( On-Behalf-Of ").append(ServiceDeskUtil.getInstance().getUserName(orginalApproverId)).append(" )");
					}
				} else if(orgRoleJSON != null) {
					approverName.append(orgRoleJSON.getString("name"));
				} else {
					// An approval with neither an approver nor an org role is labelled by its
					// email, or by an empty string when it has none.
					approverName.append(approvalJSON.optString("email"));
				}
				historyStr.append(approverName).append(",");
			}
		}
		// Removes the trailing comma. Approvers A and B build "A,B," and give "A,B". An empty list
		// gives null.
		String historyContent = historyStr.length() > 0 ? historyStr.deleteCharAt(historyStr.length()-1).toString() : null;
		
		// contentToAppend alone is enough to write a row, even with no approvals.
		if(historyContent != null || contentToAppend!=null) {
			DataObject histDao = DataAccessUtil.getInstance().constructDataObject();
			// "add" writes an ADDREQAPPROVAL row by the API-context user rather than userId. Its
			// HTML-encoded APPR_LEVEL and APPR_TO diff rows share the new row's HISTORYID.
			if("add".equals(operation)) {
				Row histRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "ADDREQAPPROVAL");
				histDao.addRow(histRow);
				Object histId = histRow.get("HISTORYID");
				Row histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId, "APPR_LEVEL", null, XSSEncoder.getInstance().encodeHTML(levelName));
				histDao.addRow(histDiffRow);
				histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId, "APPR_TO", null, XSSEncoder.getInstance().encodeHTML(historyContent));
				histDao.addRow(histDiffRow);
				
			} else if("delete".equals(operation)) {
				// "delete" writes a DELETEAPPROVAL row by userId whose description is the encoded
				// approver list.
				Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, userId, "DELETEAPPROVAL");
				hisRow.set("DESCRIPTION", XSSEncoder.getInstance().encodeHTML(historyContent));
				histDao.addRow(hisRow);
			} else if("approve".equalsIgnoreCase(operation) || "reject".equalsIgnoreCase(operation)) {
				
				// "approve" and "reject", in any letter case, write a row named after the
				// operation whose description is contentToAppend as passed. The approver list is
				// not used.
				Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, userId, operation);
				hisRow.set("DESCRIPTION", contentToAppend);
				histDao.addRow(hisRow);
			} else {
				// Any other operation becomes the history operation name. APPR_TO gets the
				// approver list followed by contentToAppend. Example: list "A" and content "C"
				// give "A,C"; with no list, APPR_TO is just "C".
				Row histRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, userId, operation);
				histDao.addRow(histRow);
				
				if(historyContent != null && contentToAppend!=null){
					historyContent = historyContent + "," +  contentToAppend;
				}else if(contentToAppend != null){
					historyContent = contentToAppend;
				}
				Object histId = histRow.get("HISTORYID");
				Row histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId, "APPR_LEVEL", null, XSSEncoder.getInstance().encodeHTML(levelName));
				histDao.addRow(histDiffRow);
				histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId, "APPR_TO", null, XSSEncoder.getInstance().encodeHTML(historyContent));
				histDao.addRow(histDiffRow);
				
				// contentToAppend is also stored alone as an encoded APPR_MAILFAILEDTO diff row.
				if(contentToAppend!=null){
					histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId, "APPR_MAILFAILEDTO", null, XSSEncoder.getInstance().encodeHTML(contentToAppend));
					histDao.addRow(histDiffRow);
				}
			} 
			DataAccessUtil.getInstance().add(histDao);
		} 
	}	
	
	/**
	 * Filters approvalsArray in place through handleAndGetHisRow and saves the returned error row,
	 * if any, at once.
	 */
	public void addHistoryForInvalidApprovers(Long requestId, JSONArray approvalsArray, boolean fromTemplateWorkflow, boolean addHistoryAsUser) throws Exception {
		
		Row hisRow = handleAndGetHisRow(requestId, approvalsArray, fromTemplateWorkflow, addHistoryAsUser);
		if(hisRow != null){
			DataObject hisdaob = DataAccessUtil.getInstance().constructDataObject();
			hisdaob.addRow(hisRow);
			DataAccessUtil.getInstance().add(hisdaob);
		}
	}
	
	/**
	 * Resolves each approval to a user id and removes approvals from approvalsArray in place. An
	 * approver is resolved from its "id", else its "email_id", else its "name"; an org role is
	 * resolved to the user mapped to it for this request's user and queue. Removed approvers that
	 * count as invalid are named in one REQAPPROVALERROR history row, which is returned unsaved;
	 * null means no invalid ones.
	 */
	private Row handleAndGetHisRow(Long requestId, JSONArray approvalsArray, boolean fromTemplateWorkflow, boolean addHistoryAsUser) throws Exception {
		
		Row hisRow = null;
		ArrayList<String> invalidApproversEmail = new ArrayList<String>();
		Long userIdForOrgRoles = RequestMLAListener.getInstance().getUserIdForOrgRoles(null, null, requestId, null);// No I18N
		Long queueIdForOrgRoles = RequestMLAListener.getInstance().getQueueIdForOrgRoles(null, null, requestId);
		// Holds the users barred by the self-approval setting. The list is empty when
		// self-approval is allowed.
		ArrayList<Long> restrictedApprovers = getRestrictedApprovers(requestId); // According to self approval
		Set<Long> allowedApproversList = null;
		String restrictionType = GlobalConfigUtil.getInstance().getGlobalConfigValue("RestrictionType", "ApprovalRestriction");
		// Under the "srapprovers" restriction, only users in the service approver list may be
		// added. With any other restriction type allowedApproversList stays null and this check is
		// off.
		if("srapprovers".equals(restrictionType)) {
			allowedApproversList = ServiceTemplateUtil.getInstance().getServiceApproversList(false);
		}
		// The length is read on every pass, so removals inside the loop shorten the range
		// correctly.
		for(int index = 0; index < approvalsArray.length(); index++) {
			JSONObject approvalJson = approvalsArray.getJSONObject(index);
			JSONObject userJson = approvalJson.optJSONObject("approver");
			JSONObject orgRoleJson = approvalJson.optJSONObject("org_role");
			Long approverToAdd = null; // Required USERID to be added as approver
			// The JSON keys are tried in a fixed order: "id", then "email_id", then "name". A
			// lookup that finds no user leaves approverToAdd null.
			if(userJson != null) {
				if(userJson.has("id")) {
					approverToAdd = userJson.getLong("id");
				} else if(userJson.has("email_id")) {
					approverToAdd = ServiceDeskUtil.getInstance().getUserIdForMail(userJson.getString("email_id"));
				} else if(userJson.has("name")) {
					approverToAdd = ServiceDeskUtil.getInstance().getUserIdForName(userJson.getString("name"));
				}	
			} else if(orgRoleJson != null) {
				// Each org role is resolved on its own through a one-element list.
				Long orgRoleId = orgRoleJson.getLong("id"); // No I18N
				ArrayList<Long> orgRoleList = new ArrayList<Long>();
				orgRoleList.add(orgRoleId);
				// An org role with no mapped user yields null and falls under the unresolved rule
				// below.
				HashMap roleVsUserMap = ApprovalListener.getInstance().getUserIdforOrgRole(orgRoleList, userIdForOrgRoles, queueIdForOrgRoles);
				approverToAdd = (Long) roleVsUserMap.get(orgRoleId);
			}
			// Unresolved approvers are dropped unless they come from the template workflow
			if(approverToAdd == null && !fromTemplateWorkflow){
				// Stepping index back after remove makes the loop visit the element that moved
				// into this slot. Example: removing at 1 from [a, b, c] sets index to 0, and the
				// increment reaches c at 1.
				approvalsArray.remove(index);
				index--;
				continue;
			}
			
			// For an unresolved org role kept from the template workflow, approverToAdd is null at
			// this lookup.
			String emailAddress = ServiceDeskUtil.getInstance().getUserEMailID(approverToAdd);
			// Only user approvers can be invalid: one that is restricted, one outside the allowed
			// list when that list is active, or, outside the template workflow, one with no email
			// address. Org roles are never listed as invalid.
			if(userJson != null && approverToAdd != null && (restrictedApprovers.contains(approverToAdd) || (allowedApproversList != null && allowedApproversList.contains(approverToAdd) == false)
					|| ( !fromTemplateWorkflow && emailAddress == null))){
				
				if(emailAddress == null){
					emailAddress = ServiceDeskUtil.getInstance().getUserName(approverToAdd);
				}
				invalidApproversEmail.add(emailAddress);
				approvalsArray.remove(index);
				index--;
			}
			
		}
		
		// The error row is written as the API-context user when addHistoryAsUser is true,
		// otherwise as the system user.
		if(invalidApproversEmail.isEmpty() == false) {
			Long userId = null;
			if(addHistoryAsUser){
				userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
			} else{
				userId = ServiceDeskUtil.getInstance().getSystemUser();
			} 
			hisRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, userId, "REQAPPROVALERROR");
			// ArrayList.toString gives the bracketed, comma-and-space form, for example "[a, b]".
			hisRow.set("DESCRIPTION", invalidApproversEmail.toString());
		}
		return hisRow;
	} // End of handleAndGetHisRow(.)
	
	/**
	 * Writes one REQAPPROVALERROR row by the API-context user with the given text as description.
	 */
	public void addHistoryForInvalidApprover(Long requestId, String invalidApproverEmail) throws Exception {
		
		Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "REQAPPROVALERROR");
		hisRow.set("DESCRIPTION", invalidApproverEmail);
		DataObject hisdaob = DataAccessUtil.getInstance().constructDataObject();
		hisdaob.addRow(hisRow);
		DataAccessUtil.getInstance().add(hisdaob);
	}
	/**
	 * Joins the array's string elements with commas; ["a","b"] gives "a,b". A null or empty array
	 * gives the empty string, and a non-string element makes getString throw.
	 */
	public String getJSONArrayAsString(JSONArray jsonarr) throws Exception {
		String result = "";
		if(jsonarr != null) {
			StringBuilder str = new StringBuilder();
			for (int index = 0; index<jsonarr.length(); index++) {
				str.append(jsonarr.getString(index)).append(",");
			}
			if(str.length() > 0) {
				result = str.deleteCharAt(str.length()-1).toString();
			}
		}
		return result;
	}
	
	/**
	 * Lists the users barred from being approvers under the self-approval rule. It is empty when
	 * AllowSelfApproval is on; otherwise it holds the API-context user (when present), the
	 * requester and the on-behalf-of user (when present). The list may hold the same id twice, for
	 * example when the logged-in user is the requester.
	 */
	public ArrayList getRestrictedApprovers(Long woID) throws Exception {
		
		ArrayList restrictedApprovers = new ArrayList();
		
		boolean allowSelfApproval=ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("ApprovalRestriction","AllowSelfApproval");
		if(allowSelfApproval){
			return restrictedApprovers;
		}
		
		Long loggedInTech = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		if(loggedInTech != null){
			restrictedApprovers.add(loggedInTech);
		}
		// The requester id is added as stored in the request bean, with no null check.
		RequestDetailsBean reqDetailsBean = getRequestDetailsBean(woID);
		restrictedApprovers.add(reqDetailsBean.getRequesterId());
		if(reqDetailsBean.getOboId()!=null)
			restrictedApprovers.add(reqDetailsBean.getOboId());
		return restrictedApprovers;
	}

	/**
	 * Emails the users named in the UsersToNotify setting of Notification_For_Approval_Action with
	 * the ApproveAction_Request notification. $TicketOwner and $ApprovalSender apply to every
	 * request; $Editor and $Requester only to service requests. Each user is counted once, users
	 * without an email are skipped, and one notification goes to all addresses. Example:
	 * "$TicketOwner,$Requester" with the same user in both roles gives one address.
	 */
	public void notifyOnApprovalAction(long requestId, JSONObject approval, DataObject dObject) throws Exception {
		
		boolean isServiceRequest = getRequestDetailsBean(requestId).isServiceRequest();
		String usersToNotify = GlobalConfigUtil.getInstance().getGlobalConfigValue("UsersToNotify", "Notification_For_Approval_Action");
		// Tokens are compared exactly after splitting on commas. A token with a space next to the
		// comma, such as " $Requester", matches no case and adds no one.
		String[] usersList = usersToNotify.split(",");
		Set<Long> userIds = new HashSet<Long>();
		String emailAddressToNotify = null;
		for(int i = 0; i < usersList.length; i++) {
			Long userId = null;
			// The owner id is read from the WorkOrderStates row of dObject.
			if("$TicketOwner".equals(usersList[i])){
				userId = (Long)dObject.getFirstValue("WorkOrderStates", "OWNERID");
			} else if("$ApprovalSender".equals(usersList[i])){
				// The sender is notified only when the approval has "sent_by" and the sender is
				// not the system user.
				if(approval.optJSONObject("sent_by") != null) {
					Long approverId = approval.optJSONObject("sent_by").getLong("id");
					if(ServiceDeskUtil.getInstance().getSystemUser().equals(approverId) == false) { //Notify sender only when valid approver id is there.
						userId = approverId;
					}
				}
			} else if(isServiceRequest) { 
				// These two cases also require their table to be present in dObject.
				if("$Editor".equals(usersList[i]) && dObject.containsTable("WorkOrderStates")) {
					userId = (Long)dObject.getFirstValue("WorkOrderStates", "EDITORID");
				} else if("$Requester".equals(usersList[i]) && dObject.containsTable("WorkOrder")) {
					userId = (Long)dObject.getFirstValue("WorkOrder", "REQUESTERID");
				} 
			}
			// The set keeps a user named by two tokens from getting two copies of the address.
			if(userId != null && userIds.contains(userId) == false) {	//Avoiding notifying same user again, when notification has to be sent to multiple users.
				userIds.add(userId);
				String emailId =  HdServiceDeskUtil.getInstance().getUserEMailID(userId);
				if(emailId != null && ("").equals(emailId) == false) {
					emailAddressToNotify = (emailAddressToNotify == null) ? emailId : emailAddressToNotify + "," + emailId;
				}
			}
		} // End of for
		// Nothing is sent when no user has a usable email address.
		if(emailAddressToNotify != null) {
			getNotificationContentAndSend(requestId, dObject, approval, "ApproveAction_Request", emailAddressToNotify);
		}
		
		
	} // End of notifyOnApprovalAction(.)

	// Notifies the requester when the request is approved or rejected
	public void notifyReqWhenRequestApprOrRejected(long requestId, JSONObject approval, DataObject dObject) throws Exception {

		// The requester is read from the WorkOrder row of dObject. Nothing is sent when that user
		// has no email address.
		String toAddress = HdServiceDeskUtil.getInstance().getUserEMailID((Long)dObject.getFirstValue("WorkOrder", "REQUESTERID"));
		if(toAddress != null) {
			getNotificationContentAndSend(requestId, dObject, approval, "NotifyReqOnRequestApproveOrReject", toAddress);			
		}
	} 

	/**
	 * Maps level numbers 1 to 5 to their notification type names. getApprovalNotificationRow adds
	 * entries for higher levels once a matching notification exists. The map is static and
	 * mutable, so added entries are seen by every instance.
	 */
	public static Map<Integer, String> apprLevelNotiftypeMap = new HashMap<Integer, String>() { 
		{
			put(1, "Approval_Request_Level1");
			put(2, "Approval_Request_Level2");
			put(3, "Approval_Request_Level3");
			put(4, "Approval_Request_Level4");
			put(5, "Approval_Request_Level5");
		}
	};

	/**
	 * Returns {"title": SUBJECT, "description": CONTENT} from the level's notification row, or an
	 * empty JSON when no row comes back.
	 */
	public JSONObject getLevelSpecificNotification(Integer level) throws Exception {
		JSONObject notificationContent = new JSONObject();
		Row notifRow = getApprovalNotificationRow(level);
		if(notifRow != null)
		{
			notificationContent.put("title", notifRow.getString("SUBJECT"));
			notificationContent.put("description", notifRow.getString("CONTENT"));
		}
		return notificationContent;
	}

	/**
	 * Returns the NotificationContent row of the approval notification for a level. Levels found
	 * in the map are read directly. Other levels first try "Approval_Request_Level" plus the
	 * number.
	 */
	public Row getApprovalNotificationRow(int level) throws Exception {
		
		String notificationType = apprLevelNotiftypeMap.get(level);
		Row approvalNotificationRow = null;
		DataObject dob = null;
		// Levels without a known notification fall back to the level 1 notification
		if(notificationType == null) {
			// Example: level 6 tries "Approval_Request_Level6". When that notification exists, the
			// name is remembered in the shared map, so the next call goes straight to it.
			notificationType = "Approval_Request_Level" + level;//No I18N 
			dob = NotificationUtil.getInstance().getNotificationDetails(notificationType);
			// A null DataObject selects level 1's notification instead, and the map is left
			// unchanged.
			if(dob != null){
				apprLevelNotiftypeMap.put(level, notificationType);
			} else{
				dob = NotificationUtil.getInstance().getNotificationDetails(apprLevelNotiftypeMap.get(1));
			}
			approvalNotificationRow = dob.getRow("NotificationContent");
		} else{
			dob = NotificationUtil.getInstance().getNotificationDetails(notificationType);
			approvalNotificationRow = dob.getRow("NotificationContent"); 
		}
		
		return approvalNotificationRow; 
	}


	/**
	 * Fills approval-specific placeholders in text that NotificationStringParser has already
	 * processed. The placeholders depend on the notification type: ApproveAction_Request and the
	 * two automation types handle sent time, recipient, action time, status and comments, plus the
	 * approver name for automation. The requester notice handles comments only, and the
	 * pending-clarification notice a link.
	 */
	private String getReplacedString(String content, JSONObject approval, String notificationType) throws Exception{
		Object value = null;
		// The automation types are the same names automateApprovals uses as "notification" values.
		boolean isApprovalAutomation = notificationType.equals("ApproveIfRequesterIsAppr") || notificationType.equals("ApproveIfAlreadyApproved");
		if(notificationType.equals("ApproveAction_Request") || isApprovalAutomation) {
			if(content.contains("$SentOn")) {
				JSONObject sentOn = (JSONObject)approval.get("sent_on");
				value = sentOn.get("display_value");
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "SentOn");
			}
			// The recipient shown is the approver's email_id, or the approver's name when that
			// field is JSON null.
			if(content.contains("$ApprovalSentTo")) {
				JSONObject approver = (JSONObject)approval.get("approver");
				if(approver.isNull("email_id") == false) {
					value = approver.get("email_id");	
				} else {
					value = approver.get("name");
				}
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApprovalSentTo");
			}
			if(content.contains("$ActedOn")) {
				JSONObject actedOn = (JSONObject)approval.get("action_taken_on");
				value = actedOn.get("display_value");
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ActedOn");
			}
			if(content.contains("$ApproveStatus")) {
				JSONObject approvalStatus = (JSONObject)approval.get("status");
				value = approvalStatus.get("name");
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApproveStatus");
			}
			if(content.contains("$ApproveComments")) {
				// A JSON-null comment is passed on as a Java null.
				value = approval.isNull("comments") ? (Object)null : approval.get("comments");
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApproveComments");
			}
			// $ApproverName is replaced with the user name of approval.approver.id, for the
			// automation types only.
			if(isApprovalAutomation) {
				if(content.contains("$ApproverName")) {
					Long approverId = approval.getJSONObject("approver").getLong("id");
					String approverName = ServiceDeskUtil.getInstance().getUserName(approverId);
					content = content.replaceAll("\\$ApproverName", approverName);
				}
			}
		} else if(notificationType.equals("NotifyReqOnRequestApproveOrReject")){
			if(content.contains("$ApproveComments")){
				value = approval.isNull("comments") ? (Object)null : approval.get("comments");
				content = StringUtil.getInstance().replaceNotificationVariable(content, value, "ApproveComments");
			}
		} else if("NotifyNewReqOnPendingClarification".equals(notificationType)) {
			if(content.contains("$ClarificationLink")) {
				// The link is built from the configured scheme and web URL plus a fixed path to
				// the home page preview.
				StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(HdServiceDeskUtil.getInstance().getSDWebUrl());
				link.append("/HomePage.do?view_type=my_view&nmi_preview=true"); //No I18N
				content = content.replaceAll("\\$ClarificationLink", link.toString());
			}
		}
		return content;
	} // End of getReplacedString(.)
	
	/**
	* This method is used to get the content of the notification and then replace the user specific content and then send notification to the user.
	**/
	public void getNotificationContentAndSend(long requestId, DataObject dObject, JSONObject approval, String notificationName, String emailAddressToNotify) throws Exception {
		
		// Sends nothing when the notification has no NotificationContent row or its ISENABLED is
		// false. Otherwise subject and content go first through NotificationStringParser with
		// dObject and then through getReplacedString with the approval. The result is sent as the
		// system user with type APPR_NOT.
		DataObject notificationDO = NotificationUtil.getInstance().getNotificationDetails(notificationName);
		if(notificationDO.containsTable("NotificationContent")) {
			boolean isEnabled = (Boolean)notificationDO.getFirstValue("NotificationContent","ISENABLED");
			if(isEnabled) {
				String subject = (String)notificationDO.getFirstValue("NotificationContent", "SUBJECT");
				String content = (String)notificationDO.getFirstValue("NotificationContent", "CONTENT");
				// The parser runs first, so approval placeholders are replaced only in the text it
				// returns.
				subject=NotificationStringParser.getInstance().getNotificationString(dObject, subject);
				content=NotificationStringParser.getInstance().getNotificationString(dObject, content);
				subject = getReplacedString(subject, approval, notificationName);
				content = getReplacedString(content, approval, notificationName);
				sendNotification(requestId, emailAddressToNotify, subject, content, ServiceDeskUtil.getInstance().getSystemUser(),"APPR_NOT");
			}
		} 
	} 

	/**
	* This method is used to send notification to the requester,linked approvers
	**/  
	public  void sendNotification(Long requestId, String toAddress, String subject, String content, Long senderId, String notType) throws Exception {

		// Builds {"notification": {title, description, type, to: [toAddress]}, "fromID":
		// senderId}. A comma-joined address list is passed as one entry of "to".
		JSONObject notification = new JSONObject();
		notification.put("title", subject); //No I18N
		notification.put("description", content); //No I18N
		notification.put("type", notType); //No I18N
		// toAddress is put into the array as a single string and not split here.
		JSONArray mailArray = new JSONArray().put(toAddress);
		notification.put("to", mailArray); //No I18N
		JSONObject data = new JSONObject().put("notification", notification);
		data.put("fromID", senderId); //No I18N
		
		// The portal id of the request is passed along with the data to
		// MultiLevelApprovalUtil.sendApprovalNotification.
		Long helpdeskId = MultiLevelApprovalUtil.getInstance().getPortalId("request", requestId); // multiple portal integration
		MultiLevelApprovalUtil.getInstance().sendApprovalNotification(data, "approval", null, "request", requestId, helpdeskId, null); //No I18N
		
	} 
	
	// Add multiple approval levels
	
	private JSONArray addApprovalLevels(Long requestId, JSONArray approvalLevels) throws Exception {
		
		// Adds all levels in one bulk call as the system user and returns the created levels as a
		// JSONArray. The API returns a single bean when one level was created and an array
		// otherwise. Both forms are turned into an array, which is empty when the data is null.
		String url = "/requests/" + requestId + "/" + "approval_levels";
		APIRequest apiRequest = SDPAPIUtil.invokeBulkAddAPI("approval_level", url, approvalLevels, ServiceDeskUtil.getInstance().getSystemUser(), true , true, false, false, null, false, false); //No I18N
		logger.log(Level.INFO, "INTERNAL:: Add Approval Levels. Stataus {0}:", apiRequest.er.getFinalStatus()); //No I18N
		
		JSONObject[] addedApprovalLevels;
		JSONArray approvalLevelsArray = new JSONArray();
		// A single created level comes back as one EntityBeanObject, which is used as a JSONObject
		// here.
		if(apiRequest.er.getData() instanceof EntityBeanObject) {
			addedApprovalLevels = new JSONObject[1];
			addedApprovalLevels[0] = (JSONObject)apiRequest.er.getData();
		} else {
			addedApprovalLevels = (JSONObject[])apiRequest.er.getData();
		}
		
		if(addedApprovalLevels != null) {
			for(int index = 0; index < addedApprovalLevels.length; index++) {
				JSONObject approvalLevelJson = addedApprovalLevels[index];
				approvalLevelsArray.put(approvalLevelJson);
			}
		}
		
		return approvalLevelsArray;
	}
	
	/**
	 * Adds one level as the system user or the API-context user, passing skipValidation and
	 * transientValues through. Returns a map with "approval_level" when a level was created and
	 * "message" with the API messages, so failures reach the caller as messages rather than
	 * exceptions.
	 */
	public HashMap addApprovalLevel(Long requestId, JSONObject approvalLevel, boolean asSystemUser, boolean skipValidation, HashMap transientValues) throws Exception{
		
		Long userId;
		if(asSystemUser) {
			userId = ServiceDeskUtil.getInstance().getSystemUser();
		} else {
			userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		}
		
		String url = "/requests/" + requestId + "/" + "approval_levels";
		// Unlike the bulk call in addApprovalLevels, the flag just after userId is false here.
		APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("approval_level", url, approvalLevel, userId, false, skipValidation, false, false, transientValues, false, false);
		logger.log(Level.INFO, "INTERNAL:: Add Approval Level. Stataus {0}:", apiRequest.er.getFinalStatus());
		
		// A raw HashMap is returned, so callers cast its values themselves.
		HashMap result = new HashMap();
		JSONObject addedApprovalLevel = (JSONObject)apiRequest.er.getData();
		if(addedApprovalLevel != null)
			result.put("approval_level", addedApprovalLevel);
		result.put("message", apiRequest.er.getMessages());
		
		return result;
	}
	
	/**
	 * Updates one level with the given JSON as the system user. The API status is only logged.
	 */
	private void updateApprovalLevel(Long requestId, Long approvalLevelId, JSONObject approvalLevel) throws Exception {
		
		String url = "/requests/" + requestId + "/" + "approval_levels" + "/" + approvalLevelId;
		APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("approval_level", approvalLevelId, url, approvalLevel, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, null, false, false);
		logger.log(Level.INFO, "INTERNAL:: Update Approval Level. Stataus {0}:", apiRequest.er.getFinalStatus());
	}
	
	/**
	 * Deletes one level as the system user. The URL ends at the collection and the level id is
	 * passed as its own argument.
	 */
	public void deleteApprovalLevel(Long requestId, Long approvalLevelId, HashMap transientValues) throws Exception {
		
		String url = "/requests/" + requestId + "/" + "approval_levels";
		APIRequest apiReq = SDPAPIUtil.invokeDeleteAPI("approval_level", approvalLevelId, url, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, transientValues);
		logger.log(Level.FINE, "INTERNAL:: Delete Approval Level. Stataus {0}:", apiReq.er.getFinalStatus());
	}
	
	/**
	 * Calls the "reset_levels" operation of the given level as the system user. Returns true only
	 * when the final status is SUCCESS.
	 */
	public boolean resetApprovalLevels(Long requestId, Long approvalLevelId) throws Exception{
		
		String url = "/requests/" + requestId + "/" + "approval_levels" + "/" + approvalLevelId + "/" + "reset_levels";
		APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation("approval_level", approvalLevelId, url, EntityOperation.UPDATE, null, ServiceDeskUtil.getInstance().getSystemUser(), "reset_levels", null, true, true, false, false, null , false);
		logger.log(Level.FINE, "INTERNAL:: Reset Levels. Stataus {0}:", apiReq.er.getFinalStatus());
		return MessageType.SUCCESS.equals(apiReq.er.getFinalStatus());
	}
	
	// Take approval level action :- approve / reject
	
	public void takeApprovalLevelAction(Long requestId, Long approvalLevelId, String action, String comments) throws Exception {
		
		// Sends {"approval_level": {"comments": comments}} to
		// /requests/{id}/approval_levels/{level}/{action} as the system user. action is both the
		// last URL segment and the operation name; this class passes "reject".
		JSONObject approvalLevel = new JSONObject();
		approvalLevel.put("comments", comments); //No I18N
		JSONObject inputJSon = new JSONObject();
		inputJSon.put("approval_level", approvalLevel); //No I18N
		
		String url = "/requests/" + requestId + "/" + "approval_levels" + "/" + approvalLevelId + "/" + action;	
		
		APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation("approval_level", approvalLevelId, url, EntityOperation.UPDATE, inputJSon, ServiceDeskUtil.getInstance().getSystemUser(), action, null, true, true, false, false, null, false);
		logger.log(Level.FINE, "INTERNAL:: Take Approval Level Action. Stataus {0}:", apiReq.er.getFinalStatus());
	}
	
	/**
	 * Adds approvals to one level as the system user or the API-context user and returns
	 * "approvals" (only when at least one was added) plus "message". As in addApprovalLevels, one
	 * result comes back as a bean and several as an array.
	 */
	public HashMap addApprovals(Long requestId, Long approvalLevelId, JSONArray approvals, boolean asSystemUser, boolean skipValidation, HashMap transientValues) throws Exception {
		
		Long userId;
		if(asSystemUser) {
			userId = ServiceDeskUtil.getInstance().getSystemUser();
		} else {
			userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		}	
		
		String url = "/requests/" + requestId + "/" + "approval_levels" + "/" + approvalLevelId + "/" + "approvals";
		
		APIRequest apiRequest = SDPAPIUtil.invokeBulkAddAPI("approval", url, approvals, userId, false , skipValidation, false, false, transientValues, false, false);
		logger.log(Level.INFO, "INTERNAL:: Add Approvals. Stataus {0}:", apiRequest.er.getFinalStatus());
		JSONObject[] addedApprovals;
		JSONArray approvalsArray = new JSONArray();
		if(apiRequest.er.getData() instanceof EntityBeanObject) {
			addedApprovals = new JSONObject[1];
			addedApprovals[0] = (JSONObject)apiRequest.er.getData();
		} else {
			addedApprovals = (JSONObject[])apiRequest.er.getData();
		}
		
		if(addedApprovals != null) {
			for(int index = 0; index < addedApprovals.length; index++) {
				JSONObject approvalJson = addedApprovals[index];
				approvalsArray.put(approvalJson);
			}
		}
		// Callers can test for "approvals" to see whether anything was added. "message" is always
		// present.
		HashMap result = new HashMap();
		if(approvalsArray != null && approvalsArray.isEmpty() == false)
			result.put("approvals", approvalsArray);
		result.put("message", apiRequest.er.getMessages());
		
		return result;
	}
	
	/**
	 * Lists a level's approvals as the system user. When approvalIds is given, an "in" search on
	 * id limits the result to those approvals.
	 */
	public JSONArray getApprovals(Long requestId, Long approvalLevelId, Object[] approvalIds) throws Exception {
		
		String url = "/requests/" + requestId + "/" + "approval_levels" + "/" + approvalLevelId + "/" + "approvals";
		JSONObject listInfo = null;
		if(approvalIds != null) {
			JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("id", approvalIds, "in");
			listInfo = new JSONObject();
			listInfo.put("search_criteria", searchCriteria);
		}
		
		APIRequest apiReq = SDPAPIUtil.invokeListAPICall("approval", listInfo, url, ServiceDeskUtil.getInstance().getSystemUser(), true, false);
		logger.log(Level.INFO, "INTERNAL:: Get Approvals. Status {0}", apiReq.er.getFinalStatus());
		JSONArray approvals = new JSONArray();
		// Returns the "approvals" array of the GET result, or null when the result has no such
		// array.
		approvals = apiReq.er.getResultJSON(EntityOperation.GET).optJSONArray("approvals");
		return approvals;
	}
	
	/**
	 * Deletes approvals one call at a time as the system user, so an exception stops the remaining
	 * deletes. A null transientObject is replaced by a new map. Otherwise the caller's map is
	 * changed, since "approval_module" is set to "request" in it.
	 */
	public void deleteApprovals(Long requestId, Long approvalLevelId, Long[] approvalIds, HashMap transientObject) throws Exception {
		
		String url = null;
		NavigationInfo navInfo = null;
		for(Long approvalId : approvalIds)
		{
			url = "/requests/" + requestId + "/" + "approval_levels" + "/" + approvalLevelId + "/" + "approvals" + "/" + approvalId;//No I18N
			// Only the first pass can find the map null, because it is assigned here and reused.
			if(transientObject==null)
			{	
				transientObject=new HashMap();
			}
			// The same map goes to every delete call.
			transientObject.put("approval_module", "request");
			APIRequest apiReq = SDPAPIUtil.invokeDeleteAPI("approval", approvalId, url, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, transientObject);
			logger.log(Level.INFO, "INTERNAL:: Deleting approvals. Stataus {0}:", apiReq.er.getFinalStatus());
		}
	}

	/**
	 * Fetches the notification content of the level first and then sends it through the overload
	 * below with the same arguments.
	 */
	public APIRequest sendApprovalNotification(Long requestId, Long aprovalLevelId, Long[] approvalIds, boolean skipAuthorization, boolean skipValidation, Long userId, HashMap transientValuesToSet) throws Exception {
		JSONObject sendNotificationInput = getSendApprovalNotificationInput(requestId, aprovalLevelId);
		return sendApprovalNotification(requestId, aprovalLevelId, approvalIds, sendNotificationInput, skipAuthorization, skipValidation, userId, transientValuesToSet);
	}
	
	/**
	 * Gets the level's notification content through the "get_notification_content" operation as
	 * the system user. It wraps the content as {"approval": {"notification": content}}, the body
	 * the send operation receives.
	 */
	private JSONObject getSendApprovalNotificationInput(Long requestId, Long levelId) throws Exception {

		String url = "/requests/" + requestId + "/" + "approval_levels" + "/" + levelId + "/" + "approvals" + "/" + "get_notification_content"; //No I18N
		HashMap transientObjects = new HashMap();
		transientObjects.put("approval_module", "request"); //No I18N
		transientObjects.put("approval_module_id", requestId);
		APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation("approval", null, url, EntityOperation.GET, null, ServiceDeskUtil.getInstance().getSystemUser(), "get_notification_content", null, true, true, false, false, transientObjects , false); //No I18N
		logger.log(Level.INFO, "INTERNAL:: Get notification Content. Stataus {0}:", apiReq.result.er.getFinalStatus()); //No I18N
		// This call reads data through apiReq.result.er rather than apiReq.er.
		JSONObject notificationToBeSent = (JSONObject)apiReq.result.er.getData();
		JSONObject notificationJson = new JSONObject();
		notificationJson.put("notification", notificationToBeSent);
		JSONObject sendNotificationInput = new JSONObject();
		sendNotificationInput.put("approval", notificationJson);
		return sendNotificationInput;
	}

	/**
	 * Sends the level's approval notification as userId through the "send_notification" operation.
	 * The skip flags and transient values are passed through unchanged.
	 */
	public APIRequest sendApprovalNotification(Long requestId, Long aprovalLevelId, Long[] approvalIds, JSONObject sendNotificationInput, boolean skipAuthorization, boolean skipValidation, Long userId, HashMap transientValuesToSet) throws Exception {
				
		String url = "/requests/" + requestId + "/" + "approval_levels" + "/" + aprovalLevelId + "/" + "approvals" + "/" + "send_notification";
		APIRequest apiReq = null;
		
		// Without approval ids the body is wrapped in a one-element JSONArray. With ids it is sent
		// as the plain object.
		if(approvalIds==null){
			JSONArray sendNotificationInputArr = new JSONArray();
			sendNotificationInputArr.put(sendNotificationInput);
			apiReq = SDPAPIUtil.invokeConvenienceOperation("approval", approvalIds, url, EntityOperation.UPDATE, sendNotificationInputArr, userId, skipAuthorization, skipValidation, "send_notification", null, false, false, transientValuesToSet, false); //No I18N
		}
		else{
			apiReq = SDPAPIUtil.invokeConvenienceOperation("approval", approvalIds, url, EntityOperation.UPDATE, sendNotificationInput, userId, skipAuthorization, skipValidation, "send_notification", null, false, false, transientValuesToSet, false); //No I18N
		}
		
		
		logger.log(Level.INFO, "INTERNAL:: Send Approval Notification. Status {0}", apiReq.er.getFinalStatus());
		logger.log(Level.INFO, "INTERNAL:: Notification Status: {0}", (Object) apiReq.er.getData());
		
		return apiReq;
	}
	
	/**
	 * Takes an approval action as the system user, with authorization and validation skipped, or
	 * as the API-context user with both checks on. Returns true only when the final status is
	 * SUCCESS.
	 */
	public boolean takeApprovalAction(Long requestId, Long approvalLevelId, Long approvalId, String action, String comments, boolean asSystemUser, HashMap transientObj) throws Exception {
		
		Long userId;
		boolean skipAuthorization;
		boolean skipValidation;
		
		// The system-user branch is the one automateApprovals uses, through
		// takeActionOnAutomatedApprovals.
		if(asSystemUser) {
			userId = ServiceDeskUtil.getInstance().getSystemUser();
			skipAuthorization = true;
			skipValidation = true;
		} else {
			userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
			skipAuthorization = false;
			skipValidation = false;
		}
		APIRequest apiReq = takeApprovalAction(requestId, approvalLevelId, approvalId, action, comments, asSystemUser, userId, skipAuthorization, skipValidation, transientObj);
		logger.log(Level.INFO, "INTERNAL:: Take Approval Action. Stataus {0}:", apiReq.er.getFinalStatus());
		return MessageType.SUCCESS.equals(apiReq.er.getFinalStatus());
	}
			
	/**
	 * Performs the action by parsing the action URL into navigation info and calling CommonAPIUtil
	 * directly with {"approval": {"comments": comments}}. The negation of asSystemUser is passed
	 * as one of the call's flags. The APIRequest is returned for the caller to inspect.
	 */
	public APIRequest takeApprovalAction(Long requestId, Long approvalLevelId, Long approvalId, String action, String comments, boolean asSystemUser, Long userId, boolean skipAuthorization, boolean skipValidation, HashMap transientObj) throws Exception {
					
		// The action is lower-cased both in the URL and as the operation name, so "APPROVE" and
		// "approve" behave alike.
		String url = "/requests/" + requestId + "/" + "approval_levels" + "/" + approvalLevelId + "/" + "approvals" + "/" + approvalId + "/" + action.toLowerCase();
			
		URIParseResult uriParseResult = EntityLocator.getURIParseResult(url);
		NavigationInfo navInfo = uriParseResult.navigationInfo;
			
		JSONObject approvalLevel = new JSONObject();
		approvalLevel.put("comments", comments); // No I18N
		JSONObject inputJSon = new JSONObject();
		inputJSon.put("approval", approvalLevel);  // No I18N
		
		APIRequest apiReq = CommonAPIUtil.invokeAPICall("approval", approvalId, EntityOperation.UPDATE, inputJSon, navInfo, action.toLowerCase(), null, skipAuthorization, skipValidation, !asSystemUser, userId, false, transientObj, false);
		logger.log(Level.FINE, "INTERNAL:: Take Approval Action. Stataus {0}:", apiReq.er.getFinalStatus());
	
		return apiReq;
	}
	
	// Get all approvals list for approval action page 
	
	public JSONArray getApprovalsListForActionPage(Long requestId, Long approverId) throws Exception {
		
		// Lists a request's approvals for the approval action page as approverId. Approved and
		// denied approvals are always included. When SHOW_PENDING_APPROVALS is on, every approval
		// at or above the current level value is also included. Results are sorted by level, then
		// approver name, capped at 250 rows. Returns null when the API gives no data.
		String url = "/api/v3/all_approvals"; // No I18N
		URIParseResult uriContext = EntityLocator.getURIParseResult(url);
		NavigationInfo navInfo = uriContext.navigationInfo;
		String convOperation = uriContext.convenienceOperationName;
		String convenienceOperationParam = uriContext.convenienceOperationParam;
		String firstTokenInPath = uriContext.firstTokenInPath;
					
		// Marks the listing as covering all approvals of the "request" module.
		HashMap transientValue=new HashMap();
		transientValue.put("FOR_ALL_APPROVALS",Boolean.TRUE);
		transientValue.put("approval_module", "request");
		boolean showPendingApprovals =  ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("ApprovalPreview", "SHOW_PENDING_APPROVALS");
		
		// The first child is joined with AND and the rest with OR. Under the request-id criterion
		// they act as status approved, or denied, or (with pending shown) level equal to or
		// greater than the current one.
		JSONArray searchCritArr = new JSONArray();
		JSONObject approvedCrit = MultiLevelApprovalUtil.getInstance().getChildCriteria("status.id", MultiLevelApprovalUtil.approved, "=", "AND");
		JSONObject rejectedCrit = MultiLevelApprovalUtil.getInstance().getChildCriteria("status.id", MultiLevelApprovalUtil.denied, "=", "OR");
		searchCritArr.put(approvedCrit);
		searchCritArr.put(rejectedCrit);
		
		// Example: with the current level at 2, approvals of levels 2 and higher are listed
		// whatever their status, plus approved or denied ones of level 1. When all levels are
		// approved, the current level is the last one.
		if(showPendingApprovals) {
			int currentLevelVal = getCurrentLevelValue(requestId);
			JSONObject currentLevelCrit = MultiLevelApprovalUtil.getInstance().getChildCriteria("approval_level.level", currentLevelVal, "=", "OR");
			searchCritArr.put(currentLevelCrit);
			JSONObject greaterCrit = MultiLevelApprovalUtil.getInstance().getChildCriteria("approval_level.level", currentLevelVal, "gt", "OR");
			searchCritArr.put(greaterCrit);
		}
					
		// The request-id criterion is the parent of the status and level children.
		JSONObject requestSearchCrit = MultiLevelApprovalUtil.getInstance().getSearchCriteria("approval_level.request.id", requestId, "=");
		requestSearchCrit.put("children", searchCritArr); // No I18N
		
		// Approvals are sorted by level value first, so they appear grouped by level, and by
		// approver name within a level.
		JSONArray sortFields = new JSONArray();
		JSONObject sortByLevel = new JSONObject();
		sortByLevel.put("field", "approval_level.level"); // No I18N
		sortByLevel.put("order", "asc"); // No I18N
		sortFields.put(sortByLevel);
		
		JSONObject sortByApprovalId = new JSONObject();
		sortByApprovalId.put("field", "approver.name"); //No I18N
		sortByApprovalId.put("order", "asc");  // No I18N
		sortFields.put(sortByApprovalId);
		
		JSONObject listInfoJSON = new JSONObject();
		// At most 250 approvals are returned in one call.
		listInfoJSON.put("row_count", 250); // No I18N
		listInfoJSON.put("search_criteria", requestSearchCrit); //No I18N	
		listInfoJSON.put("sort_fields", sortFields); //No I18N
				
		JSONObject inputJson = new JSONObject();
		inputJson.put("list_info", listInfoJSON); //No I18N
		inputJson.put("for", "entity_approvals");
		JSONObject moduleJson = new JSONObject().put("id", requestId);
		inputJson.put("entity", new JSONObject().put("request", moduleJson)); // No I18N
		
		// The list call runs as approverId and passes the parsed URL parts through.
		APIRequest apiReq = SDPAPIUtil.invokeListAPICall("approval", inputJson, navInfo, url, firstTokenInPath, approverId, true, false, convOperation, convenienceOperationParam, transientValue, true);
	
		JSONArray approvals = null;
		// The API data is used as an array of JSONObjects.
		JSONObject[] approvalsArr = (JSONObject[]) apiReq.er.getData();
		if(approvalsArr != null) {
			approvals = new JSONArray();
			for(int index = 0; index < approvalsArr.length; index++) {
				JSONObject approvalJson = approvalsArr[index];
				approvals.put(approvalJson);
			}
		}
		
		return approvals;
	}

	/**
	 * Level name, or null when the level is not found.
	 */
	public String getApprovalLevelName(Long approvalLevelId) throws Exception{
		return (String) getApprovalLevelColumnValue(approvalLevelId, "name");
	}
	
	/**
	 * Level status id, or null when the level is not found.
	 */
	public Long getLevelStatusId(Long approvalLevelId) throws Exception{
		return (Long) getApprovalLevelColumnValue(approvalLevelId, "status_id");
	}
	
	/**
	 * Loads the level through MultiLevelApprovalUtil's level query with all columns. Returns null
	 * when no ApprovalLevel row comes back.
	 */
	private Object getApprovalLevelColumnValue(Long approvalLevelId, String columnName) throws Exception{
		DataObject approvalDO =  getApprovalLevelDO(new ArrayList( Arrays.asList(approvalLevelId)));
		if(approvalDO.containsTable("ApprovalLevel")) {
			return approvalDO.getFirstValue("ApprovalLevel", columnName);
		}
		return null;
	}
	
	/**
	 * Runs MultiLevelApprovalUtil's level select query for the given level ids with all columns.
	 */
	private DataObject getApprovalLevelDO(ArrayList approvalLevelIds) throws Exception {
		SelectQuery select = MultiLevelApprovalUtil.getInstance().getApprovalLevelSelectQuery(approvalLevelIds.toArray(),"*");
		return DataAccessUtil.getInstance().get(select);
	}
	/**
	 * Returns the request's non-deleted levels, with their Request_ApprovalLevel link rows,
	 * ordered by level value.
	 */
	public DataObject getRequestApprovalLevelsDO(long requestId, Criteria crit, boolean sortAsc) throws Exception {
		return DataAccessUtil.getInstance().get(getRequestApprovalLevelsSelect(requestId, crit, sortAsc));
	}

	/**
	 * Selects non-deleted levels linked to the request through Request_ApprovalLevel. Any extra
	 * crit is ANDed on.
	 */
	private SelectQuery getRequestApprovalLevelsSelect(Long requestId, Criteria crit, boolean sortAsc) throws Exception {
		
		SelectQuery select = new SelectQueryImpl(Table.getTable("ApprovalLevel"));
		// The inner join keeps only levels with a Request_ApprovalLevel link row.
		Join requestApprovalJoin = new Join("ApprovalLevel", "Request_ApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, Join.INNER_JOIN);
		select.addJoin(requestApprovalJoin);
		// With sortAsc false the highest level comes first. getLastApprovalLevelId and
		// getLastApprovalLevelValue read that first row through getFirstValue.
		SortColumn sortColumn = new SortColumn("ApprovalLevel", "level", sortAsc);
		select.addSortColumn(sortColumn);
		select.addSelectColumn(new Column("Request_ApprovalLevel", "*"));
		select.addSelectColumn(new Column("ApprovalLevel", "*"));
		
		// The request-id and not-deleted filters are always present; crit can only narrow them.
		Criteria reqCrit = new Criteria(Column.getColumn("Request_ApprovalLevel", "EntityID"), requestId, QueryConstants.EQUAL);
		reqCrit = reqCrit.and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), false, QueryConstants.EQUAL));
		
		if(crit != null) {
			reqCrit = reqCrit.and(crit);
		}
		select.setCriteria(reqCrit);
		
		return select;
	}
	
	/**
	 * Id of the non-deleted level whose value is 1, or null when the request has none.
	 */
	public Long getFirstApprovalLevelId(long requestId) throws Exception {
		
		Long firstApprovalLevelId = null;
		Criteria levelValCrit = new Criteria(Column.getColumn("ApprovalLevel", "level"), Integer.valueOf(1), QueryConstants.EQUAL);
		DataObject approvalLevelsDO = getRequestApprovalLevelsDO(requestId, levelValCrit, true);
		if(approvalLevelsDO.containsTable("ApprovalLevel")) {
			firstApprovalLevelId = (Long)approvalLevelsDO.getFirstValue("ApprovalLevel", "id");
		}
		return firstApprovalLevelId;
	}
	
	/**
	 * Id of the non-deleted level with the highest value, or null when the request has no levels.
	 */
	public Long getLastApprovalLevelId (long requestId) throws Exception {
		
		Long lastApprovalLevelId = null;
		DataObject approvalLevelsDO = getRequestApprovalLevelsDO(requestId, null, false);
		if(approvalLevelsDO.containsTable("ApprovalLevel")) {
			lastApprovalLevelId = (Long)approvalLevelsDO.getFirstValue("ApprovalLevel", "id");
		}
		return lastApprovalLevelId;
	}
	
	/**
	 * Id of the current level as found by getCurrentApprovalLevelRow, or null when the request has
	 * no levels.
	 */
	public Long getCurrentApprovalLevelId(long requestId) throws Exception {
		
		Row currentApprovalLevelRow =  getCurrentApprovalLevelRow(requestId);
		return (currentApprovalLevelRow !=null)? currentApprovalLevelRow.getLong("id"):null;
		
	}
	
	/**
	 * Level value of the current level, or 0 when the request has no levels.
	 */
	public int getCurrentLevelValue(Long requestId) throws Exception {
		
		Row currentApprovalLevelRow =  getCurrentApprovalLevelRow(requestId);
		return (currentApprovalLevelRow !=null)? currentApprovalLevelRow.getInt("level"):0;
	}
	
	/**
	 * Walks the levels in ascending order and returns the first that is not approved, or the last
	 * level when all are approved. Returns null when there are no levels. Example: levels 1
	 * approved, 2 pending, 3 to_be_sent give level 2; all three approved give level 3.
	 */
	public Row getCurrentApprovalLevelRow(long requestId) throws  Exception{
		
		Row approvalLevelRow = null;
		DataObject approvalLevelsDO = getRequestApprovalLevelsDO(requestId, null, true);
		if(approvalLevelsDO.containsTable("ApprovalLevel")) {
			Iterator iter = approvalLevelsDO.getRows("ApprovalLevel");
			while(iter.hasNext()) {
				approvalLevelRow = (Row)iter.next();
				Long approvalLevelStatusId = approvalLevelRow.getLong("status_id");
				
				// The second test returns the final row even when it is approved, so a fully
				// approved request still has a current level.
				if(!MultiLevelApprovalUtil.approved.equals(approvalLevelStatusId) || !iter.hasNext()) { 
					
					return approvalLevelRow;
				} 
			}
		}
		return approvalLevelRow;
	}
	
	/**
	 * Highest level value among the request's non-deleted levels, or 0 when there are none.
	 */
	public int getLastApprovalLevelValue(long requestId) throws Exception {
		
		int lastLevelVal = 0;
		DataObject approvalLevelsDO = getRequestApprovalLevelsDO(requestId, null, false);
		if(approvalLevelsDO.containsTable("ApprovalLevel")) {
			lastLevelVal = (Integer)approvalLevelsDO.getFirstValue("ApprovalLevel", "level");
		}
		return lastLevelVal;
	}
	
	/**
	 * Returns the approval with the greatest "action_taken_on" value, whatever its status.
	 * Approvals without that field are skipped. Null comes back when none has it or every value is
	 * 0 or less. On a tie, the earlier approval is kept.
	 */
	private JSONObject getLastApprovedApprovalJSON (JSONArray approvals) throws Exception {
		
		JSONObject approvalJSON = null;
		long lastestApprovedTime = 0l;
		for (int index = 0; index < approvals.length(); index++) {
			
			JSONObject approval = (JSONObject) approvals.get(index);
			JSONObject approvedTimeJson = approval.optJSONObject("action_taken_on");
			
			if (approvedTimeJson != null) {
				
				// The time is read from the nested "value" key of "action_taken_on".
				long approvedTime = approvedTimeJson.getLong("value");
				
				// The comparison is strict, so a later approval with the same time does not
				// replace the earlier one.
				if (approvedTime > lastestApprovedTime) {
					lastestApprovedTime = approvedTime;
					approvalJSON = approval;
				}
			}
		}
		return approvalJSON;
	}
	/**
	 * Counts the level's non-deleted approvals with a COUNT query.
	 */
	private Integer getApprovalCount(Long approvalLevelId) throws Exception {
		int count=0;
		SelectQueryImpl sql= new SelectQueryImpl(new Table("ApprovalDetails"));
		Criteria levelCrit = new Criteria(new Column("ApprovalDetails","approval_level_id"),approvalLevelId,QueryConstants.EQUAL);
		Criteria isDeletedCrit = new Criteria(new Column("ApprovalDetails","ISDELETED"),Boolean.FALSE,QueryConstants.EQUAL);
		levelCrit = levelCrit.and(isDeletedCrit);
		sql.setCriteria(levelCrit);
		// The count column is aliased and named APPROVALID in the ApprovalDetails table, so the
		// result comes back as an ApprovalDetails row and the count is read from that column.
		Column col = new Column("ApprovalDetails","APPROVALID").count();
		col.setColumnAlias("APPROVALID");
		col.setColumnName("APPROVALID");
		col.setTableAlias("ApprovalDetails");
		sql.addSelectColumn(col);
		DataObject approvalsDO = DataAccessUtil.getInstance().get(sql);
		// The count is 0 when no row comes back.
		if(approvalsDO.containsTable("ApprovalDetails")){
			count = approvalsDO.getFirstRow("ApprovalDetails").getInt("APPROVALID");
		}
		return count;
	}
	/**
	 * Returns the request's non-deleted level ids in ascending level order, read from the
	 * Request_ApprovalLevel link rows. Returns null, not an empty array, when there are none.
	 */
	public Long[] getRequestApprovalLevelIds(long requestId) throws Exception {
		
		Long[] approvalLevelIds = null;
		DataObject requestApprovalLevels = getRequestApprovalLevelsDO(requestId, null, true);
		if(requestApprovalLevels.containsTable("Request_ApprovalLevel")) {
			approvalLevelIds = new Long[requestApprovalLevels.size("Request_ApprovalLevel")];
			int index = 0;
			Iterator requestApprovalLevelRows = requestApprovalLevels.getRows("Request_ApprovalLevel");
			while(requestApprovalLevelRows.hasNext()) {
				Row requestApprovalLelvelRow = (Row)requestApprovalLevelRows.next();
				approvalLevelIds[index] = (Long)requestApprovalLelvelRow.get("LevelID");
				index++;
			}
		}
		return approvalLevelIds;
	}
	
	/**
	 * Reads the approval status from the request bean, which may be cached on the current API
	 * request.
	 */
	public Long getRequestApprovalStatus(Long requestId) throws Exception {
		return getRequestDetailsBean(requestId).getRequestApprStatusId();
	}
	
	/**
	 * True when at least one non-deleted approval on the level with value 1 is approved.
	 */
	public boolean hasAnyoneApprovedLevelOne(Long requestId) throws Exception {
		
		Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.approved, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("ApprovalLevel", "level"), Integer.valueOf(1), QueryConstants.EQUAL));
		
		DataObject requestApprovalsDO = getRequestApprovalsDO(requestId, crit);
		return requestApprovalsDO.containsTable("ApprovalDetails");
	}
	
	/**
	 * Checks whether the request has a non-deleted approval for the caller. A logged-in user
	 * matches by APPROVERID, or by EMAIL when the user has an email address. Without a user, the
	 * approval key is matched against APPROVAL_KEY.
	 */
	public boolean isApproverOfRequest(Long workorderId, String approvalKey) throws Exception {
		
		Criteria crit = null;
		if(ServiceDeskUtil.getInstance().getUserId() != null){
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, QueryConstants.EQUAL);
			String email = HdServiceDeskUtil.getInstance().getUserEMailID(userId);
			if(email != null && ("").equals(email) == false){
				crit = crit.or(new Criteria(Column.getColumn("ApprovalDetails", "EMAIL"), email, QueryConstants.EQUAL, false));
			}
		} else if (approvalKey != null && !"".equals(approvalKey)){
			// This branch runs only when there is no user id and the key is non-empty.
			crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), approvalKey, QueryConstants.EQUAL);
		}
		
		DataObject approvalsDO = getRequestApprovalsDO(workorderId, crit);
		return approvalsDO.isEmpty() == false;
	}
	
	/**
	 * True when the level id is linked to this request and the level is not deleted.
	 */
	public boolean isValidApprovalLevelId(Long requestId, Long approvalLevelId) throws Exception {
		
		Criteria approvalLevelCrit = new Criteria(Column.getColumn("Request_ApprovalLevel", "LevelID"), approvalLevelId, QueryConstants.EQUAL);
		DataObject requestApprovalsDO = getRequestApprovalLevelsDO(requestId, approvalLevelCrit, true);
		return requestApprovalsDO.containsTable("Request_ApprovalLevel");	
	}
	
	/**
	 * Selects the request with its states, template and queue rows, with all columns of each.
	 */
	public SelectQuery getRequestDetailsSQL(Long requestId) throws Exception {
		SelectQuery select = new SelectQueryImpl(Table.getTable("WorkOrder"));
		Join wosJoin = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN);
		Join tempJoin = new Join("WorkOrder", "RequestTemplate_List", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.INNER_JOIN);
		// The queue join is a LEFT join, so a request without a queue row is still returned. The
		// states and template joins are inner, so a request missing either row is not.
		Join woQJoin = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
		select.addJoin(wosJoin);
		select.addJoin(tempJoin);
		select.addJoin(woQJoin);
		
		select.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		select.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
		select.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
		select.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
		select.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId, QueryConstants.EQUAL));
		
		return select;
	}
	
	public DataObject getRequestDetailsDO(Long requestId) throws Exception {
		SelectQuery select = getRequestDetailsSQL(requestId);
		return DataAccessUtil.getInstance().get(select);
	}
	
	/**
	 * Returns the request details bean cached on the current API request, building and caching one
	 * on the first call. Outside an API request a new bean is built on every call and not cached.
	 */
	public RequestDetailsBean getRequestDetailsBean(Long requestId) throws Exception {
		
		APIRequest apiReq = APIContext.getAPIRequest();
		// A bean cached earlier in the same API request is returned as is. Setting the key to
		// null, as addServiceApproval does, forces a rebuild on the next call.
		if(apiReq != null && apiReq.getTransientValue("reqDetailsBean") != null) {
			return (RequestDetailsBean)apiReq.getTransientValue("reqDetailsBean");
		}
		
		// The bean is built from the request id alone.
		RequestDetailsBean reqDetailsBean = new RequestDetailsBean(requestId);
		if(apiReq != null) {
			apiReq.setTransientValue("reqDetailsBean", reqDetailsBean);
		}
		
		return reqDetailsBean;
	}
	
	/**
	 * Loads one level with its non-deleted approvals through MultiLevelApprovalUtil's shared
	 * query, with both flags true.
	 */
	private DataObject getApprovalsInLevel(Long levelId) throws Exception {
		
		SelectQuery select = MultiLevelApprovalUtil.getInstance().getApprovalLevelsWithApprovalsSQL(new Long[]{levelId}, true, true);
		return DataAccessUtil.getInstance().get(select);
	}
	
	private DataObject getRequestApprovalsDO(Long requestId, Criteria crit) throws Exception {
		return DataAccessUtil.getInstance().get(getRequestApprovalsSelect(requestId, crit));
	}
	
	/**
	 * Selects non-deleted approvals of the request, joining ApprovalLevel for the level filters
	 * and sort. Only ApprovalDetails columns are returned, so callers test
	 * containsTable("ApprovalDetails") to see whether anything matched.
	 */
	private SelectQuery getRequestApprovalsSelect(Long requestId, Criteria crit) throws Exception {

		SelectQuery select = new SelectQueryImpl(Table.getTable("Request_ApprovalLevel"));
		Join approvalLevelJoin = new Join("Request_ApprovalLevel", "ApprovalLevel", new String[]{"LevelID"}, new String[]{"id"}, Join.INNER_JOIN);
		select.addJoin(approvalLevelJoin);
		// Approvals reach the request only through Request_ApprovalLevel, so approvals of levels
		// not linked to the request are excluded.
		Join approvalDetailsJoin = new Join("Request_ApprovalLevel", "ApprovalDetails", new String[]{"LevelID"}, new String[]{"approval_level_id"},Join.INNER_JOIN);
		select.addJoin(approvalDetailsJoin);
		
		Criteria requestCrit = new Criteria(Column.getColumn("Request_ApprovalLevel", "EntityID"), requestId, QueryConstants.EQUAL);
		// Deleted approvals are always left out. crit can only narrow the result.
		requestCrit =requestCrit.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
		
		
		if(crit != null) {
			requestCrit = requestCrit.and(crit);
		}
		
		select.setCriteria(requestCrit);
		select.addSortColumn(new SortColumn(Column.getColumn("ApprovalLevel", "level"), true));
		select.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
		
		return select;
	}
	
	/**
	 * Returns the emails of a level's approvals that have an EMAIL but no APPROVERID. When
	 * approvalIds is non-empty, only those approvals are considered; a null or empty list means
	 * every approval of the level.
	 */
	public JSONArray getEmailIdAloneApprovers(Long levelId, List<Long> approvalIds) throws Exception {
		
		JSONArray emailIds = new JSONArray();
		
		SelectQuery select = MultiLevelApprovalUtil.getInstance().getApprovalLevelsWithApprovalsSQL(new Long[]{levelId}, true, true);
		Criteria crit = select.getCriteria();
		if(approvalIds != null && !approvalIds.isEmpty()) {
			crit = crit.and(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalIds.toArray(), QueryConstants.IN);
		}
		// The null checks are added to the shared query's own criteria, so its level and
		// not-deleted filters stay in place.
		crit = crit.and(Column.getColumn("ApprovalDetails", "APPROVERID"), null, QueryConstants.EQUAL);
		crit = crit.and(Column.getColumn("ApprovalDetails", "EMAIL"), null, QueryConstants.NOT_EQUAL);
		select.setCriteria(crit);
		
		DataObject approvalsDO = DataAccessUtil.getInstance().get(select);
		if(approvalsDO.containsTable("ApprovalDetails")) {
			Iterator iter = approvalsDO.getRows("ApprovalDetails");
			while(iter.hasNext()) { 
				Row approvalRow = (Row)iter.next();
				emailIds.put(approvalRow.getString("EMAIL"));
			}
		}
		return emailIds;
	}
	
	/**
	 * Returns one user id per non-deleted approval of the level, or null when the level has none.
	 * An approval made on someone's behalf reports OBO_APPROVERID instead of APPROVERID. An
	 * email-only approval leaves a null entry.
	 */
	public Long[] getExistingApproversInLevel(Long approvalLevelId) throws Exception {
		
		Long[] approverIds = null;
		DataObject approvalsDO = getApprovalsInLevel(approvalLevelId);
		if(approvalsDO.containsTable("ApprovalDetails")) {
			approverIds = new Long[approvalsDO.size("ApprovalDetails")];
			int index = 0;
			Iterator iter = approvalsDO.getRows("ApprovalDetails");
			while(iter.hasNext()){
				Row approvalsRow = (Row) iter.next();
				// The array length is the row count, so each row fills exactly one slot.
				if(approvalsRow.getLong("OBO_APPROVERID") != null){
					approverIds[index] = approvalsRow.getLong("OBO_APPROVERID");
				} else {
					approverIds[index] = approvalsRow.getLong("APPROVERID");
				} 
				index++;
			}
		}
		return approverIds;
	}
	
	/**
	 * A technician may add approvals or levels unless approval actions are disabled for the
	 * request. Adding a level is also refused once the request's approval status is denied.
	 */
	public boolean authorizeAddOperationForTech(Long requestId, boolean isAddApprovalLevel) throws Exception {
		
		boolean isAuthorized = true;
		Long reqApprStatusId = getRequestDetailsBean(requestId).getRequestApprStatusId();
		
		// isAddApprovalLevel false checks only the disabled state, so approvals can still be added
		// to an existing level on a denied request.
		if((isAddApprovalLevel && MultiLevelApprovalUtil.denied.equals(reqApprStatusId)) || isApprovalActionsDisabled(requestId)) {
			isAuthorized = false;
		}
		
		return isAuthorized;
	}
	
	/**
	 * True for a cancelled request. Also true for a request whose status is not pending, unless
	 * showAllPendingApproval is on.
	 */
	public boolean isApprovalActionsDisabled(Long requestId) throws Exception{
		
		Long woStatusId = getRequestDetailsBean(requestId).getStatusId();
		boolean isReqCanceled =  woStatusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"));
		boolean isRequestCompleted = !HdServiceDeskUtil.getInstance().getIsPending(woStatusId);
		// Cancellation disables actions even when showAllPendingApproval is on.
		return isReqCanceled || (isRequestCompleted && !ApprovalUtil.getInstance().showAllPendingApproval());
		
	}
	
	/**
	 * Fires the request's custom-trigger workflow after the database change for an UPDATE with the
	 * given internal operation, passing the level values as transient values.
	 */
	public void invokeCTAfterApproval(Long requestId, WorkOrderAPIUtil.INTERNAL_OPERATIONS operation, int currentLevelVal, int approvedLevelVal) throws Exception{
		
		WorkOrder bean = WorkOrderAPIUtil.getInstance().getWorkOrderBean(requestId);
		HashMap tranisantObject = new HashMap();
		tranisantObject.put("current_level",currentLevelVal);
		// "current_level" is always set. "approved_level" is set only when approvedLevelVal is not
		// 0, so 0 means no approved level.
		if(approvedLevelVal != 0){
			tranisantObject.put("approved_level",approvedLevelVal);
		}
		RequestWorkFlowRuleUtil.getInstance().invokeWorkFlow(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, WorkFlowConfig.WorkFlowInvocationType.POST_DB, bean, null, EntityOperation.UPDATE, operation, null, null, tranisantObject);
	}


	/**
	 * Throws SDPAPIException with code 4201 when an approval action is not allowed. The checks run
	 * in order: the request is already approved or rejected, the request is in trash, approval
	 * actions are disabled, or the given approval is already approved or rejected.
	 */
	public void validateApprovalActions(Long requestId, JSONObject approvalJson) throws Exception  {

		RequestDetailsBean reqDetailsBean = RequestMLAUtil.getInstance().getRequestDetailsBean(requestId);
		Long woApprStatusId = reqDetailsBean.getRequestApprStatusId();

		// The message argument is "approved" or "rejected" to match the stored status.
		if(MultiLevelApprovalUtil.approved.equals(woApprStatusId) || MultiLevelApprovalUtil.denied.equals(woApprStatusId)) {
			String action = MultiLevelApprovalUtil.approved.equals(woApprStatusId) ? "approved" : "rejected";
			throw new SDPAPIException("api.mla.request.action.already.taken", action, 4201, "approval");
		} else if(reqDetailsBean.isTrashed()) {
			// A trashed request is refused here even when its approval status is still open.
			throw new SDPAPIException("api.validation.trash.invalid.operation" ,4201, "approval");
		} else if(RequestMLAUtil.getInstance().isApprovalActionsDisabled(requestId)) {
			// Uses the same disabled test as authorizeAddOperationForTech, covering cancelled and
			// completed requests.
			throw new SDPAPIException("sdp.request.cancelled.approval.info" ,4201, "approval");
		} else if(approvalJson != null){

			// The approval's own status is checked only when approvalJson is passed; its
			// "status.id" must be present.
			Long currentStatusId = approvalJson.getJSONObject("status").getLong("id");
			if(MultiLevelApprovalUtil.approved.equals(currentStatusId) || MultiLevelApprovalUtil.denied.equals(currentStatusId)) {
				String action = MultiLevelApprovalUtil.approved.equals(currentStatusId) ? "approved" : "rejected";
				throw new SDPAPIException("api.mla.request.action.already.taken", action, 4201, "approval");
			}
		}
	}

	/**
	 * Pending clarification counts as pending here, next to plain pending.
	 */
	public boolean isStatusTypePending(Long approvalStatusId){
		return MultiLevelApprovalUtil.pending.equals(approvalStatusId) || MultiLevelApprovalUtil.pending_clarification.equals(approvalStatusId);	
	}

	/**
	 * Writes one history row for a clarification operation on an approval, with APPR_LEVEL,
	 * APPR_TO and "comment" diff rows. The comment row keeps the old text as old value and the new
	 * text as new value.
	 */
	public void addHisForApprovalClarification(Long requestId, Long approvalLevelId, Long approvalId, String operation, String oldComment, String newComment, APIRequest apiRequest) throws Exception {

		DataObject histDao = DataAccessUtil.getInstance().constructDataObject();
		String levelName = getApprovalLevelName(approvalLevelId);
		
		// A level JSON already on the API request is reused; otherwise the level with its
		// approvals is fetched through the API.
		JSONObject levelJSON = (JSONObject)apiRequest.getTransientValue("approval_level");
		if(levelJSON == null) {
			levelJSON = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(requestId, "request", approvalLevelId, apiRequest);
		}
		
		// The approval must be a user approval, because its "approver.id" is read to get the
		// approver name.
		JSONObject approvalJSON = MultiLevelApprovalUtil.getInstance().getApprovalJSONFormLevelJSON(levelJSON, approvalId);
		Long approverId = approvalJSON.getJSONObject("approver").getLong("id");
		String approverName = ServiceDeskUtil.getInstance().getUserName(approverId);
		
		Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		// The row is recorded as the API-context user, with operation as its name.
		Row histRow = WorkOrderUtil.getInstance().createHistoryRow(requestId, userId, operation);
		histDao.addRow(histRow);
		
		Object histId = histRow.get("HISTORYID");
		Row histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId, "APPR_LEVEL", null, levelName);
		histDao.addRow(histDiffRow);
		histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId, "APPR_TO", null, approverName);
		histDao.addRow(histDiffRow);
		// The comment diff row stores the old comment next to the new one.
		histDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(histId, "comment", oldComment, newComment);
		histDao.addRow(histDiffRow);
		DataAccessUtil.getInstance().add(histDao);
	}

	/**
	 * Moves clarification targets from oldUserId to newUserId for this request's approvals with
	 * one joined update. The new user then gets the NotifyNewReqOnPendingClarification
	 * notification when they have an email address.
	 */
	public void updateToUserInClarification(Long requestId, Long oldUserId, Long newUserId) throws Exception {

		// The update joins from Clarification_To_User through ApprovalClarification and
		// ApprovalDetails to Request_ApprovalLevel, so only clarifications on this request's
		// approvals change.
		UpdateQuery updateQuery = new UpdateQueryImpl("Clarification_To_User");
		Join approvalClarificationJoin = new Join("Clarification_To_User", "ApprovalClarification", new String[] {"COMMENTID"}, new String[] {"COMMENTID"}, Join.INNER_JOIN);
		updateQuery.addJoin(approvalClarificationJoin);

		Join approvalDetailsJoin = new Join("ApprovalClarification", "ApprovalDetails", new String[] {"APPROVALID"}, new String[] {"APPROVALID"}, Join.INNER_JOIN);
		updateQuery.addJoin(approvalDetailsJoin);

		Join reqApprovalLevelJoin = new Join("ApprovalDetails", "Request_ApprovalLevel", new String[] {"approval_level_id"}, new String[] {"LevelID"}, Join.INNER_JOIN);
		updateQuery.addJoin(reqApprovalLevelJoin);

		// Both criteria apply: the old user's rows on this request only.
		Criteria oldUserCrit = new Criteria(Column.getColumn("Clarification_To_User", "USER_ID"), oldUserId, QueryConstants.EQUAL);
		oldUserCrit = oldUserCrit.and(new Criteria(Column.getColumn("Request_ApprovalLevel", "EntityID"), requestId, QueryConstants.EQUAL));

		// The user id column is rewritten to the new user.
		updateQuery.setUpdateColumn("USER_ID", newUserId);
		updateQuery.setCriteria(oldUserCrit);
		DataAccessUtil.getInstance().update(updateQuery);

		// A null approval is passed on. For this notification type, getReplacedString only fills
		// $ClarificationLink and never reads the approval.
		String emailAddressToNotify =  ServiceDeskUtil.getInstance().getUserEMailID(newUserId);
		if(emailAddressToNotify != null) { 
			DataObject dObject = WorkOrderUtil.getInstance().getRequestNotificationDO(requestId, null, null);
			getInstance().getNotificationContentAndSend(requestId, dObject, null, "NotifyNewReqOnPendingClarification", emailAddressToNotify);
		}
	}

	/**
	 * A technician is authorized when they have access to the request and approval actions are not
	 * disabled. The system user needs only the second condition. Any other caller gets false.
	 */
	public boolean authorizeApprNotificationActions(Long requestId) throws Exception {

		boolean isAuthorized = false;
		// Access is checked against the request's personality data loaded for this call.
		if(ServiceDeskUtil.getInstance().isTechnicianInAPIContext()){
			DataObject personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(requestId);
			isAuthorized = WorkOrderUtil.getInstance().checkUserAccessPersmission(requestId, personalityDO) && !getInstance().isApprovalActionsDisabled(requestId);
		} else if(ServiceDeskUtil.getInstance().isSystemUserInAPI()){
			// The system user skips the access check but still respects the disabled state.
			isAuthorized = !getInstance().isApprovalActionsDisabled(requestId);
		}
		return isAuthorized;
	}

	/**
	 * Returns APPROVERID of the first approval carrying the given key as a Long. Returns null for
	 * a null or empty key and when that approval has no approver id.
	 */
	public Long getApproverId(String approvalKey) throws Exception{

		if(approvalKey != null && !"".equals(approvalKey)){
			SelectQuery select = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
			Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), approvalKey, QueryConstants.EQUAL);
			select.addSelectColumn(Column.getColumn("ApprovalDetails","*"));
			select.setCriteria(crit);

			DataObject approvalsDO = DataAccessUtil.getInstance().get(select);
			// The value is converted through its string form, so any numeric column type becomes a
			// Long.
			Object approverId = (Object) approvalsDO.getFirstValue("ApprovalDetails","APPROVERID");

			return approverId != null ? Long.parseLong(approverId.toString()) : null;
		}

		return null;
	}

	/**
	 * Table name used by addServiceApproval for the template's approver mapping. It is protected,
	 * so a subclass can return another table.
	 */
	protected String getServiceApproverMappingTable() {
		return "ServiceApproverMapping";
	}

	/**
	 * Column holding the stage number in that table. addServiceApproval uses it for the level
	 * count and the per-level lookup.
	 */
	protected String getStageIdColumnName() {
		return "STAGEID";
	}

	/**
	 * Counts unresolved approval clarifications of the request through the list API's
	 * "_total_count" option, limited to one level when approvalLevelId is given. The count comes
	 * from the "_total_count" object's "approval_clarifications" entry.
	 */
	public Integer getPendingClarificationCountForLevel(Long requestId, Long approvalLevelId) throws Exception{
		
		String url = "/approval_clarifications";
		JSONObject input = new JSONObject();
		// The list settings ask for rows 1 to 100. The number returned is the "_total_count"
		// value, not the number of rows listed.
		JSONObject listinfo = new JSONObject().put("row_count", 100).put("start_index", 1);
		JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("is_resolved", false, "=");
		listinfo.put("search_criteria", searchCriteria);
		input.put("list_info", listinfo);
		JSONObject moduleJson = new JSONObject().put("id", requestId);
		input.put("entity", new JSONObject().put("request", moduleJson));
		input.put("for", "entity_clarifications"); //no i18n
		// Without a level id, clarifications on every level of the request are counted.
		if(approvalLevelId != null) {
			input.put("approval_level", new JSONObject().put("id", approvalLevelId));
		}
		
		
		// No user id is passed to this list call.
		APIRequest pedingClarifCountRequest = SDPAPIUtil.invokeListAPICall("approval_clarification", input, null, url, null, null, true, false,"_total_count",null,null,false);
		JSONObject json = pedingClarifCountRequest.result.er.getResultJSON(EntityOperation.GET);
		logger.log(Level.INFO,"API response for getPendingClarificationCountForLevel "+json);
		// Reads the total from the same GET result that was just logged.
		return pedingClarifCountRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getInt("approval_clarifications");
	}

	/**
	 * Returns the request's non-deleted levels in ascending level order, each as {"id", "name",
	 * "level"}. Returns null, not an empty array, when the request has no levels.
	 */
	public JSONArray getRequestApprovalLevels(Long requestId) throws Exception{

		JSONArray requestApprovalLevels = null;
		DataObject requestApprovalLevelsDO = getRequestApprovalLevelsDO(requestId, null, true);
		if(requestApprovalLevelsDO.containsTable("ApprovalLevel")) 
		{
			Iterator iter = requestApprovalLevelsDO.getRows("ApprovalLevel");
			requestApprovalLevels = new JSONArray();
			while(iter.hasNext()) {
				Row approvalLevelRow = (Row)iter.next();
				JSONObject approvalLevel = new JSONObject();
				approvalLevel.put("id", approvalLevelRow.getLong("id"));
				approvalLevel.put("name", approvalLevelRow.getString("name"));
				approvalLevel.put("level", approvalLevelRow.getInt("level"));
				requestApprovalLevels.put(approvalLevel);
			}
		}
		return requestApprovalLevels;
	}
}
