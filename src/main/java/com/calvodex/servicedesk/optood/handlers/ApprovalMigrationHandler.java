/*
 * Converts a request's approval levels and approvals into the JSON shape the target system expects
 * during migration. getData temporarily switches the shared entityName to the API entity name
 * ("approval_level" or "approval"), fetches the record, runs getTransformedEntityData and then
 * restores the name. Levels are fetched through OPtoODMigrationUtil, while single approvals are
 * read through the v3 API framework along a request/level/approval path. A level stores the
 * request id and the org-role map as transient values on its details, and approvals beneath it
 * read them back from their parent.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.ApprovalReminderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovalMigrationHandler extends DefaultEntityMigrationHandler {

	private static Logger logger = Logger.getLogger(ApprovalMigrationHandler.class.getName());
	/**
	 * Maps an org-role name to an object holding an "xpath" entry. It is reassigned from the
	 * parent's transient value on each getData call and read later in transformApprovals.
	 */
	private JSONObject orgRolesFromOD;

	public ApprovalMigrationHandler() {
		logger.log(Level.INFO, "ApprovalMigrationHandler instantiated");
	}

	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		logger.log(Level.FINE, "Get Approval JSON in OP Format");

		JSONObject resultJSON = new JSONObject();

		orgRolesFromOD = (JSONObject) parentEntityDetails.getTransientValue("orgRolesFromOD");

		if (entityName.equals("request_approval_level")) {
			// Passes the map down so approvals under this level get it as their parent's transient
			// value in their own getData.
			entityDetails.setTransientValue("orgRolesFromOD", orgRolesFromOD);

			Long parentID = parentEntityDetails.getPrimaryKeyValue();
			entityDetails.setTransientValue("REQUEST_ID", parentID);
			// Switching the name makes getTransformedEntityData take its "approval_level" branch
			// and read the record under that key; the name is restored afterwards so getPluralName
			// and later calls still see "request_approval_level".
			entityName = "approval_level";//NO I18N
			JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName, entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName(), parentID, null, null, entityDetails.getApiFramework());
			resultJSON = getTransformedEntityData(entityData);
			entityName = "request_approval_level";//NO I18N
		}
		else if (entityName.equals("request_approval")) {
			entityName = "approval";//NO I18N

			Entity entity = Entity.getByName(entityName);

			// Set by the level branch on the level's details; the parent here is that level, whose
			// key fills the approval_levels part of the path.
			Long requestId = (Long) parentEntityDetails.getTransientValue("REQUEST_ID");
			Long entityId = entityDetails.getPrimaryKeyValue();

			JSONObject entityData;

			try {
				InputData inputData = new InputData(null, entity, entityId, true);
				// For example, request 5, level 7 and approval 9 give
				// "/requests/5/approval_levels/7/approvals/9".
				NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo("/requests/" + requestId + "/approval_levels/" + parentEntityDetails.getPrimaryKeyValue() + "/approvals/" + entityId);

				APIRequest apiRequest = APIRequest.getInstance(inputData, navigationInfo, true, EntityOperation.GET);

				APIHandler handler = apiRequest.getAPIHandler();
				handler.handleAPICall(apiRequest);

				APIResult result = new APIResult(apiRequest.er);

				// Internal fields are removed from the API result before the GET JSON is read.
				if (apiRequest.result != null) {
					apiRequest.result.removeInternalFields(apiRequest.entity);
				}

				entityData = result.getResultJSON(EntityOperation.GET);
			}
			catch(Exception ex) {
				// Only the message is logged; the rethrown exception carries a fixed text and not
				// the cause.
				logger.log(Level.INFO, "Error occurred while getting response json via OD FW {0}", new Object[]{ex.getMessage()});
				throw new Exception("Error occurred while getting response json via OD FW");
			}

			resultJSON = getTransformedEntityData(entityData);
			entityName = "request_approval";//NO I18N
		}

		// For any other entityName the result is an empty JSON object.
		return resultJSON;
	}

	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		logger.log(Level.FINE, "Transform Approval JSON to OD Format");

		// The superclass result is not kept; the work below continues on entityData.
		super.getTransformedEntityData(entityData);
		// The record sits under the key equal to the current entityName, which getData has just
		// switched.
		JSONObject entityJSON = (JSONObject) entityData.get(entityName);

		if("approval_level".equals(entityName)) {//NO I18N
			entityJSON.put("associated_entity", "request");//NO I18N

			JSONArray approvals = entityJSON.getJSONArray("approvals");//NO I18N

			for (int i = 0; i < approvals.length(); i++) {
				JSONObject approval = approvals.getJSONObject(i);
				// org.json's get throws if "obo_approver" is absent, so each approval in a level
				// must carry that key.
				approval.put("original_approver", approval.get("obo_approver"));//NO I18N
				approval.remove("obo_approver");//NO I18N

				transformApprovals(approval);
			}

			JSONObject statusJSON = entityJSON.getJSONObject("status");//NO I18N
			Long statusId = statusJSON.getLong("id");//NO I18N

			// A level pending clarification is sent as plain pending.
			if (MultiLevelApprovalUtil.pending_clarification.equals(statusId)) {
				statusJSON = ApprovalUtil.getInstance().getApprovalStatusAsJSON(MultiLevelApprovalUtil.pending, false);
				entityJSON.put("status", statusJSON);//NO I18N
			}
		}
		else if("approval".equals(entityName)) {//NO I18N
			transformApprovals(entityJSON);
		}

		logger.log(Level.FINE, "entityData after Transforming into OD Format:: {0}", entityData);

		return entityData;
	}

	/**
	 * Adds comments, notification template, reminder count, email and role xpath to one approval,
	 * and reports pending clarification as pending. It must run after getData has set
	 * orgRolesFromOD.
	 */
	private void transformApprovals(JSONObject entityJSON) throws Exception {
		entityJSON.put("is_api", Boolean.TRUE);//NO I18N

		JSONObject statusJSON = (JSONObject) entityJSON.get("status");//NO I18N
		Long statusId = statusJSON.getLong("id");//NO I18N
		String comments = entityJSON.optString("comments");//NO I18N

		// Approved or denied approvals with empty comments get a localized default text in the
		// system user's locale; other comments are cut to 1000 characters and passed through
		// convertToODSDPSafeString.
		if ((MultiLevelApprovalUtil.approved.equals(statusId) || MultiLevelApprovalUtil.denied.equals(statusId)) && (comments == null || "".equals(comments))) {
			Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getSystemUser());
			SDResourceBundle bnd = new SDResourceBundle(locale);
			entityJSON.put("ADD_COMMENTS", bnd.getString("admin.optood.approval.comment"));//NO I18N
		}
		else if (comments != null) {
			// A 1500-character comment keeps its first 1000 characters; a 40-character one is
			// unchanged.
			comments = comments.substring(0, Math.min(comments.length(), 1000));
			comments = super.convertToODSDPSafeString(comments);
			entityJSON.put("ADD_COMMENTS", comments);//NO I18N
		}

		JSONObject approvalLevel =(JSONObject) entityJSON.get("approval_level");//NO I18N
		Long level = approvalLevel.getLong("level");//NO I18N

		// The level number selects a notification type from apprLevelNotiftypeMap, and that type's
		// NotificationContent id becomes the notification_templates reference.
		DataObject dob = NotificationUtil.getInstance().getNotificationDetails(RequestMLAUtil.apprLevelNotiftypeMap.get(level.intValue()));
		Row nRow = dob.getRow("NotificationContent");
		Long approvalNotificaionId = (Long)nRow.get("NOTIFICATIONCONTENTID");

		if (approvalNotificaionId != null) {
			JSONObject notificationTemplateJSON = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("notification_template"), approvalNotificaionId);//NO I18N
			entityJSON.put("notification_templates", notificationTemplateJSON);//NO I18N
		}

		// The reminder count is looked up by the approval's own id.
		entityJSON.put("approval_reminder_count", ApprovalReminderUtil.getInstance().getApprovalReminderCount(Long.valueOf(entityJSON.getLong("id"))));//NO I18N

		JSONObject approverJSON = entityJSON.optJSONObject("approver");//NO I18N
		if (approverJSON != null) {
			entityJSON.put("email", approverJSON.optString("email_id"));//NO I18N
		}

		// A named role is used after safe-string conversion; a blank name with id 1 becomes "DEPT
		// HEAD", id 2 becomes "REPORTING TO", and any other id stays "".
		JSONObject orgRoleJSON = entityJSON.optJSONObject("org_role");//NO I18N
		JSONObject xpathJSON = null;
		if (orgRoleJSON != null) {
			String orgRoleName = orgRoleJSON.optString("name");//NO I18N
			if (!"".equals(orgRoleName)) {
				orgRoleName = super.convertToODSDPSafeString(orgRoleName);
			}
			else {
				Long orgRoleId = orgRoleJSON.getLong("id");//NO I18N
				if (orgRoleId.longValue() == 1l) {
					orgRoleName = "DEPT HEAD";
				}
				else if (orgRoleId.longValue() == 2l) {
					orgRoleName = "REPORTING TO";
				}
			}

			// Only names present in orgRolesFromOD yield an xpath; for "DEPT HEAD" it becomes
			// {path: that role's xpath, display_name: "DEPT HEAD"}.
			if (!orgRolesFromOD.isNull(orgRoleName)) {
				String pathName = orgRolesFromOD.getJSONObject(orgRoleName).get("xpath").toString();
				xpathJSON = new JSONObject();
				xpathJSON.put("path", pathName);//NO I18N
				xpathJSON.put("display_name", orgRoleName);//NO I18N

				// A role-based approval with no approver gets the placeholder user found by
				// "$DEPT_HEAD$".
				if(approverJSON == null){
					Long dummyDeptHeadId = ServiceDeskUtil.getInstance().getUserID("$DEPT_HEAD$", true);
					EntityBeanObject deptHead = UserAPIUtil.getInstance().getUserPartialData(dummyDeptHeadId, "user");//NO I18N
					entityJSON.put("approver", deptHead);
				}
			}
		}
		// xpath is always written, and is null when no role matched; org_role is dropped in every
		// case.
		entityJSON.put("xpath", xpathJSON);//NO I18N
		entityJSON.remove("org_role");//NO I18N


		// statusId was read before the comment step, so pending clarification still maps to
		// pending here.
		if (MultiLevelApprovalUtil.pending_clarification.equals(statusId)) {
			statusJSON = ApprovalUtil.getInstance().getApprovalStatusAsJSON(MultiLevelApprovalUtil.pending, false);
			entityJSON.put("status", statusJSON);//NO I18N
		}
	}

	/**
	 * Only one attribute rename is given per approval entity; any other entity name falls back to
	 * the superclass map.
	 */
	@Override
	public Map<String, String> getOPtoODAtrributeMap() throws Exception {

		if (entityName.equals("approval_level")) {
			Map<String, String> attributesMap = new HashMap<String, String>();
			attributesMap.put("created_on", "created_time");

			return attributesMap;
		}
		if (entityName.equals("approval")) {
			Map<String, String> attributesMap = new HashMap<String, String>();
			attributesMap.put("obo_approver", "original_approver");

			return attributesMap;
		}
		return super.getOPtoODAtrributeMap();
	}

	@Override
	public String getPluralName() throws Exception {
		// Only the level entity uses "approval_levels"; every other name yields "approvals".
		if (entityName.equals("request_approval_level")) {
			return "approval_levels";
		}
		return "approvals";
	}
}
