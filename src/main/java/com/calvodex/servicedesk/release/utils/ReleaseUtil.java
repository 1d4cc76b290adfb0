/*
 * Provides helpers for the release module of the API layer. They check role and user assignments
 * and stage, status and date fields, and load partial release beans through list API calls. They
 * also read cached release configuration, build notification text and send or queue mails, write
 * ReleaseHistory rows, and merge notifications and notes into one conversation list. The single
 * instance comes from getInstance, and its constructor fills the static releaseAdminUtil and
 * releaseAPIUtil fields that several instance methods rely on. Many checks read a bean's "roles"
 * array, whose entries hold "role" and "user" objects with ids. Mail flows from
 * notifyUsingTemplate through notify and getNotificationContentAndNotify, then to a queued job or
 * a direct send.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.ReleaseHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpapi.v3.util.conversation.ConversationAPIUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class ReleaseUtil {

	public static final Logger LOGGER = Logger.getLogger(ReleaseUtil.class.getName());

	/**
	 * Fields that loadFieldsReqForAuthorizeIntoBean copies into partial beans and that
	 * getReleaseBeanWithReqFields(Long) requests. Including "roles" makes
	 * getReleaseBeanWithReqFields fetch the role mappings separately when the list call leaves
	 * them out. Arrays.asList gives a fixed-size list, so callers copy it into an ArrayList before
	 * handing it on.
	 */
	public static final List<String> FIELDS_FOR_CHECK_EDIT_OR_APPROVE_PERMISSION = Arrays.asList(ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName(), ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName(), "roles", "site", "group", "stage", "template", "workflow", "status", "deleted_time");

	/**
	 * Maps stage-data field names to resource bundle keys. getReleaseVariables pairs every entry
	 * with every stage not in ReleaseConstants.EXCLUDE_STAGE_DATA_FOR_STAGES to build the
	 * ${stage[...].field} variables. Adding an entry here adds one variable per such stage.
	 */
	private static final Map<String, String> STAGE_DATA_FIELDS = new HashMap();

	static {
		STAGE_DATA_FIELDS.put("description", "common.description");
		STAGE_DATA_FIELDS.put("scheduled_start_time", "sdp.tasks.ScheduledStartTime");
		STAGE_DATA_FIELDS.put("scheduled_end_time", "sdp.tasks.ScheduledEndTime");
		STAGE_DATA_FIELDS.put("actual_start_time", "sdp.reports.projects.actualstart");
		STAGE_DATA_FIELDS.put("actual_end_time", "sdp.reports.projects.actualend");
	}

	/**
	 * Static, but only set by the constructor, so they stay null until the first ReleaseUtil is
	 * built, which getInstance does on first use.
	 */
	private static ReleaseAdminUtil releaseAdminUtil = null;
	private static ReleaseAPIUtil releaseAPIUtil = null;

	/**
	 * Lets notifyAndPopulateDo record the content type "add" under the history type
	 * "history.release.add"; any other type is recorded unchanged.
	 */
	public static final Map<String, String> NOTIFICATIONCONTENT_TYPE_VS_NOTIFICATION_TYPE_MAP = Collections.singletonMap("add", "history.release.add");

	/**
	 * Runs once through InstanceHolder and wires in the admin and API helper singletons used by
	 * role, stage and warning methods below.
	 */
	ReleaseUtil() {
		releaseAdminUtil = ReleaseAdminUtil.getInstance();
		releaseAPIUtil = ReleaseAPIUtil.getInstance();
	}

	/**
	 * The holder class is initialized only when getInstance first reads INSTANCE, so the instance
	 * is created lazily, and the JVM's class-initialization rules make that creation happen once
	 * even under concurrent calls.
	 */
	private static class InstanceHolder {

		static final ReleaseUtil INSTANCE = new ReleaseUtil();
	}

	public static ReleaseUtil getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Checks one user against a role's user type, using the release's site and group as scope. The
	 * type "SDRM" needs the user to hold the SDReleaseManager role, "ST" needs a technician valid
	 * for the site, and "SGT" needs one valid for both the site and the group. Any other user type
	 * passes with no check. A failure throws SDPAPIException carrying the role name.
	 */
	public void validateUserForUserType(String userType, JSONObject user, String roleName, JSONObject releaseobj) throws Exception {
    
		// A missing or JSON-null "site" or "group" gives null. An object without an "id" gives 0,
		// because optLong falls back to 0.
		Long siteID = releaseobj.has("site") && !releaseobj.isNull("site") ? releaseobj.optJSONObject("site").optLong("id") : null;
		Long groupID = releaseobj.has("group") && !releaseobj.isNull("group") ? releaseobj.optJSONObject("group").optLong("id") : null;

	   LOGGER.log(Level.FINE, "Checking user type validation for role {0} and UserType {1}",
			Arrays.asList(new String[] {roleName, userType}));
	  
		// "SDRM" is matched case-sensitively, while "ST" and "SGT" below ignore case.
		if ("SDRM".equals(userType)) {
			Boolean isValidUser = ServiceDeskUtil.getInstance().isUserContainsRole("SDReleaseManager", user.optLong("id"));
			if (!isValidUser) {
				LOGGER.log(Level.SEVERE, "SDReleaseManager compatiblity failed");
				throw new SDPAPIException("admin.release.releaserole.release_manager",
						APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode(), roleName);
			}
		} else if ("ST".equalsIgnoreCase(userType)) {
			// Passing null for the group limits the check to the site, which is the difference
			// between ST and SGT.
			Long techCheck = HdUserAdminUtil.getInstance().validateAndGetTechIdForAPI(user, siteID, null, null);
			if (techCheck == null) {
				LOGGER.log(Level.SEVERE, "ST User Type compatiblity failedfor the role {0}", roleName);
				throw new SDPAPIException(APICodes.CodeEnum.ST_VALIDATION_FAILED.getCode(), roleName);
			}
		} else if ("SGT".equalsIgnoreCase(userType)) {
			Long techCheck = HdUserAdminUtil.getInstance().validateAndGetTechIdForAPI(user, siteID, groupID, null);
			if (techCheck == null) {
				LOGGER.log(Level.SEVERE, "SGT User Type compatiblity failed for the role {0}", roleName);
				throw new SDPAPIException(APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode(), roleName);
			}
		}
	}

	/**
	 * Validates the role mappings given in a request and leaves the bean as it is. For the
	 * release_to_release_role relation, the parent release is read from the request's
	 * PARENT_RELEASE_JSON transient value, which getParentReleaseObject stores. Each role's
	 * details are fetched once per call and cached in availableRoles by id. A prominent role may
	 * appear only once, a template may not preset the release requester, and every user must fit
	 * its role's user type.
	 */
	public void validateandAddValuesForRoles(JSONArray userGivenRoles, EntityBeanObject releaseBean, Boolean fromTemplate) throws Exception {
		String entityName = releaseBean.getEntityOrRelationName();
		// entityName keeps the original bean's entity name, so the prominent-role check below
		// still knows it came from the relation even after releaseBean now points at the parent
		// release.
		releaseBean = entityName.equals("release") ? releaseBean : (EntityBeanObject) APIContext.getAPIRequest().getTransientValue("PARENT_RELEASE_JSON");

		JSONObject availableRoles = new JSONObject();

		for (int k = 0; (userGivenRoles != null) && (k < userGivenRoles.length()); ++k) {
			boolean isSingleUserRoleFailed = false;
			JSONObject roleobj = userGivenRoles.getJSONObject(k);
			JSONObject role = roleobj.getJSONObject("role");
			Long roleID = role.getLong("id");
			JSONObject roleBehavior = new JSONObject();
			if (!availableRoles.has(roleID.toString())) {
				roleBehavior = releaseAdminUtil.getReleaseRoleDetails(roleID, true);
				availableRoles.put(roleID.toString(), roleBehavior);

				// On the first sighting of a prominent role through the relation entity, it fails
				// if the parent release already has that role. For example, adding role 7 when the
				// parent's roles already include role 7 is rejected.
				if ((roleBehavior.optBoolean("prominent")) && (entityName.equals("release_to_release_role")) && checkRoleIDPresent(releaseBean.optJSONArray("roles"), roleID)) {
					isSingleUserRoleFailed = true;
				}
			} else {
				roleBehavior = availableRoles.getJSONObject(roleID.toString());
				// Any repeat of a prominent role within the same input fails. Given [{role 5, user
				// A}, {role 5, user B}] with role 5 prominent, the first entry passes and the
				// second throws.
				if (roleBehavior.optBoolean("prominent")) {
					isSingleUserRoleFailed = true;
				}
			}
			if (isSingleUserRoleFailed) {
				LOGGER.log(Level.SEVERE,
						"Only one user can be configured for the role {0}", roleBehavior.getString("name"));
				throw new SDPAPIException("api.submission.roles.oneuser.allowed", 4001, "role");
			}

			// A JSON-null "user" reaches validateUserForUserType as null.
			JSONObject user = !roleobj.isNull("user") ? roleobj.getJSONObject("user") : null;



			if ((fromTemplate) && (ReleaseAdminUtil.ReleaseRoles.RELEASE_REQUESTER.getInternalName().equals(roleBehavior.getString("internal_name")))) {
				LOGGER.log(Level.SEVERE,
						"cannot set default value for release requester field");
				throw new SDPAPIException("api.common.template.defaultvalue.invalid", 4001, roleBehavior.getString("name"));
			}


			// The role's configured user_type decides which of the SDRM, ST or SGT checks applies,
			// scoped by the parent release's site and group.
			String userType = roleBehavior.getString("user_type");
			validateUserForUserType(userType, user, roleBehavior.getString("name"), releaseBean);
		}
	}

	/**
	 * Linear scan of a roles array for a role id. A null array gives false, and every entry must
	 * carry role.id, or getJSONObject/getLong throws.
	 */
	public boolean checkRoleIDPresent(JSONArray rolesArray, Long roleID) {
		for (int k = 0; (rolesArray != null) && (k < rolesArray.length()); ++k) {
			JSONObject roleobj = rolesArray.getJSONObject(k);
			Long associatedID = roleobj.getJSONObject("role").getLong("id");
			if (roleID.equals(associatedID)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Defaults to the partial representation of the release.
	 */
	public EntityBeanObject getReleaseDetails(Long releaseId) {
		return getReleaseDetails(releaseId, true);
	}

	/**
	 * Returns the partial reference data, or with partialData false the full GET result. Every
	 * exception is swallowed and turned into null, so callers cannot tell a missing release from
	 * another failure.
	 */
	public EntityBeanObject getReleaseDetails(Long releaseId, boolean partialData) {
		try {
			return partialData
					? (EntityBeanObject) APIFrameworkUtil
							.getRefEntityPartialData(Entity.getByName("release"), releaseId)
					: (EntityBeanObject) SDPAPIUtil.getJSONObjectForEntity("release", releaseId,
							EntityOperation.GET, null, null, true, null);
		} catch (Exception ex) {
			//No release found
		}
		return null;
	}

	/**
	 * A null old bean counts as a change, for example on first save. Otherwise it compares only
	 * the ids of "stage" and "status", so both beans must carry both objects.
	 */
	public boolean isStageStatusChanged(EntityBeanObject newBeanObj, EntityBeanObject oldBeanObject) {
		if (oldBeanObject == null) {
			return true;
		}
		EntityBeanObject newStageJson = newBeanObj.getEntityBeanObject("stage");
		EntityBeanObject newStatusJson = newBeanObj.getEntityBeanObject("status");
		return !newStageJson.getId().equals(oldBeanObject.getEntityBeanObject("stage").getId())
				|| !newStatusJson.getId()
				.equals(oldBeanObject.getEntityBeanObject("status").getId());
	}

	/**
	 * status_type falls back to "" when absent, so such a status never counts as completed.
	 */
	public boolean isCompletedStatus(EntityBeanObject release) {
		EntityBeanObject status = release.getEntityBeanObject("status");
		String status_type = status.optString("status_type");
		return Arrays.asList(ReleaseConstants.COMPLETED_STATUS_TYPES).contains(status_type);
	}

	/**
	 * Same as isCompletedStatus but against
	 * ReleaseConstants.COMPLETED_SUCCESS_FAILED_STATUS_TYPES.
	 */
	public boolean isCompletedSucessStatus(EntityBeanObject release) {
		EntityBeanObject status = release.getEntityBeanObject("status");
		String status_type = status.optString("status_type");
		return Arrays.asList(ReleaseConstants.COMPLETED_SUCCESS_FAILED_STATUS_TYPES).contains(status_type);
	}

	/**
	 * Lists the release's role mappings through the nested /releases/{id}/roles path, asking for
	 * row_count 100 per call.
	 */
	public JSONArray getAllRolesOfARelease(Long releaseId) throws Exception {
		String urlPath = "/releases/" + releaseId + "/"
				+ "roles";
		JSONObject listInfo = new JSONObject();
		listInfo.put("row_count", 100);
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("release_to_release_role", listInfo,
				urlPath, null, true, false);
		return apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("roles");
	}

	/**
	 * Calls the "_links" convenience operation on a release task and returns the "links" array
	 * inside the "_links" object.
	 */
	public JSONArray getReleaseTaskLinks(Long taskID, Long releaseID, Long userId) throws Exception {
		String urlPath = "/releases/" + releaseID + "/tasks/" + taskID + "/" + "_links";
		APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("release_task", taskID,
				urlPath, EntityOperation.GET, null, userId, "_links", null, true, true, false, false, null,
				false);
		return apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("_links").getJSONArray(
				"links");
	}

	/**
	 * Copies the fields needed for authorization checks into the partial bean
	 * when they are missing there.
	 * 
	 * @param partialEBO
	 */
	public void loadFieldsReqForAuthorizeIntoBean(EntityBeanObject partialEBO) {

		// A mutable copy of the shared fixed-size list.
		List<String> reqFields = new ArrayList<String>(ReleaseUtil.FIELDS_FOR_CHECK_EDIT_OR_APPROVE_PERMISSION);



		try {
			// optLong yields 0 when the bean has no id, so the lookup below then finds no release.
			Long releaseId = (Long) partialEBO.optLong("id");
			EntityBeanObject beanWithReqFields = getReleaseBeanWithReqFields(releaseId, reqFields);

			if (beanWithReqFields != null) {
				for (String fieldForSync : reqFields) {
					// Only keys the partial bean lacks are filled, and values it already holds are
					// kept. Failures are logged, not thrown, so the bean may stay incomplete.
					if (!partialEBO.has(fieldForSync) && beanWithReqFields.has(fieldForSync)) {
						partialEBO.put(fieldForSync, beanWithReqFields.get(fieldForSync));
					}
				}
			}

		} catch (Exception ee) {
			LOGGER.log(Level.SEVERE, "Exception while loading fields required for Authorization " + ee);
		}
	}

	public EntityBeanObject getReleaseBeanWithReqFields(Long releaseId) throws Exception {

		List<String> reqFields = new ArrayList<String>(ReleaseUtil.FIELDS_FOR_CHECK_EDIT_OR_APPROVE_PERMISSION);
		return getReleaseBeanWithReqFields(releaseId, reqFields);
	}

	/**
	 * Searches live releases first and then the trash, so a trashed release still resolves;
	 * returns null only when both searches find nothing.
	 */
	public EntityBeanObject getReleaseBeanWithReqFields(Long releaseId, List<String> requiredFields)
			throws Exception {
		EntityBeanObject releaseBean = getReleaseBeanWithReqFields(releaseId, requiredFields, false, null);
		if (releaseBean == null) {
			releaseBean = getReleaseBeanWithReqFields(releaseId, requiredFields, true, null);
		}
		return releaseBean;
	}

	/**
	 * Gets the release with only the required fields as a partial bean, looking
	 * in the trash when isTrashed is set.
	 * 
	 * @param releaseId
	 * @param requiredFields
	 * @param isTrashed
	 * @return the partial release bean, or null when none is found
	 * @throws Exception
	 */
	public EntityBeanObject getReleaseBeanWithReqFields(Long releaseId, List<String> requiredFields, boolean isTrashed,
			Long userId) throws Exception {

		// Builds a list request whose search criteria match the single release id and whose
		// fields_required limits the response to the requested fields; with isTrashed the "trash"
		// filter is added.
		JSONArray fieldsReq = new JSONArray(requiredFields);
 
		JSONObject searchRule = RuleParser.getCriteriaObject("id", releaseId, 0);
		JSONObject listInfo = new JSONObject();
		if (isTrashed) {
			listInfo.put("filter_by", new JSONObject().put("name",
					"trash"));
		}
		listInfo.put("search_criteria", searchRule);
		listInfo.put("fields_required", fieldsReq);
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("release", listInfo,
				Entity.getByName("release").getPath(), userId, true, false);
		Object resp = apiRequest.er.getData();
		// er.getData() holds the listed rows as a JSONObject array; an empty array or null means
		// no match.
		if ((resp != null) && (((JSONObject[]) (JSONObject[]) resp).length != 0)) {
			EntityBeanObject releaseBeanWithReqFields = (EntityBeanObject) ((JSONObject[]) (JSONObject[]) resp)[0];
			// Marked partial because only the requested fields were loaded.
			releaseBeanWithReqFields.setPartialObject(true);

			// The list response may leave out "roles" even when asked for, so the mappings are
			// fetched through getAllRolesOfARelease and put in.
			if ((requiredFields.contains("roles")) && (!releaseBeanWithReqFields.has("roles"))) {
				JSONArray configuredRolesArray = getAllRolesOfARelease(releaseId);
				releaseBeanWithReqFields.put("roles", configuredRolesArray);			}

			return releaseBeanWithReqFields;
		} else {
			return null;
		}
	}

	/**
	 * Requires the chosen status to belong to the chosen stage: the status bean's nested stage id
	 * must equal the release's stage id, or SDPAPIException names both fields. Without a stage no
	 * check runs.
	 */
	public void validateReleaseStageStatus(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		Long stageid = currentBean.has("stage")
				? currentBean.getEntityBeanObject("stage").getId() : null;
		EntityBeanObject statusBeanObj = currentBean.has("status")
				? currentBean.getEntityBeanObject("status") : null;

		if ((stageid != null)
				&& !stageid.equals(statusBeanObj.getEntityBeanObject("stage").getId())) {
			throw new SDPAPIException("api.common.error.stage.notunder.status", 4001,
					Arrays.asList(
							new String[] { "stage", "status" }));
		}
	}

	/**
	 * Looks up the stage-data record for this release and stage internal name and reports whether
	 * its description is empty. With no record at all, it reports empty.
	 */
	public boolean isStageDataDescriptionEmpty(String stageName, Long releaseId) throws Exception
	{
		JSONObject stageCriteria = RuleParser.getCriteriaObject("stage.internal_name", stageName, 0);
		JSONObject crit = RuleParser.getCriteriaObject("release", releaseId, 0);
		// " AND ".trim() passes "AND" as the operator joining the two criteria.
		crit = RuleParser.combine(crit, stageCriteria, " AND ".trim());

		Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(crit)).build();
		EntityBeanObject stageDataBean = releaseAPIUtil.getEntityBeanObjectFor("release_stage_data", rule);
		boolean isEmpty = true;
		if(stageDataBean != null)
		{
			isEmpty = isHTMLNull(stageDataBean, Entity.getByName("release_stage_data").getFieldByName("description"));
		}
		return isEmpty;
	}

	/**
	 * A field counts as null when the bean holds no value. For an HTML field, a value made only of
	 * blank markup also counts, as decided by isHTMLNull(String).
	 */
	public boolean isHTMLNull(EntityBeanObject bean, Field field)
	{
		boolean isnull = bean.isNull(field);
		if(field.isHtml() && !isnull)
		{
			isnull = isHTMLNull(bean.optString(field));
		}
		return isnull;
	}
	/**
	 * A null value counts as empty.
	 */
	public boolean isHTMLNull(String value)
	{
		if (value != null){
			// Blank or whitespace-only text counts as empty, and so does a single div holding only
			// br, br/, &nbsp; or spaces. For example, "<div><br>&nbsp;</div>" is empty, while
			// "<div>x</div>" is not.
			return (value.trim().isEmpty() || value.matches("<div>(<br>|<br(\\s)*/>|&nbsp;| )*</div>"));
		} 
		else{
			return true;
		}
	}

	/**
	 * Requires the date in field1 to be equal to or later than the date in field2, else throws msg
	 * listing the edited fields. A null field name stands for the current time. The check is
	 * skipped when a named field is null in the bean or when neither field was given in this
	 * request.
	 */
	public void validateGreaterEqualDate(String field1, String field2, String msg, EntityBeanObject entityBean)
			throws Exception {
		// && binds tighter than ||, so this reads as (field1 set and null in bean) or (field2 set
		// and null in bean).
		if ((field1 != null) && entityBean.isNull(field1) || (field2 != null) 
				&& entityBean.isNull(field2)) {
			return;
		}
		// Tracked keys are the fields sent in this request, so unchanged dates are not rechecked.
		if (!entityBean.getTrackedJSONKeys().contains(field1) && !entityBean.getTrackedJSONKeys().contains(field2)) {
			return;
		}
		List<String> fieldsEdited = new ArrayList<String>();
		if (entityBean.getTrackedJSONKeys().contains(field1)) {
			fieldsEdited.add(field1);
		}
		if (entityBean.getTrackedJSONKeys().contains(field2)) {
			fieldsEdited.add(field2);
		}
		// Example: field1 "scheduled_end_time" = 1000 and field2 "scheduled_start_time" = 2000
		// gives 1000 < 2000 and throws. With field2 null, field1 is compared with now.
		Long date1 = field1 == null ? System.currentTimeMillis() : entityBean.getDateTimeValue(field1);
		Long date2 = field2 == null ? System.currentTimeMillis() : entityBean.getDateTimeValue(field2);
		if (date1 < date2) {
			throw new SDPAPIException(msg, 4001, fieldsEdited);
		}
	}

	/**
	 * True only when the stage's internal name is the CLOSE stage and the status type is a
	 * completed one.
	 */
	public boolean isClosed_Completed(EntityBeanObject release) {
		String stageInternalName = getStageInternalName(release);
		return ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName().equals(stageInternalName)
				&& isCompletedStatus(release);
	}

	/**
	 * Like isClosed_Completed, but uses the success/failed status types.
	 */
	public boolean isClosed_SuccessFailedStatus(EntityBeanObject release) {
		String stageInternalName = getStageInternalName(release);
		return ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName().equals(stageInternalName)
				&& isCompletedSucessStatus(release);
	}

	/**
	 * Prefers the stage's internal_name and falls back to its display name; returns null when the
	 * release has no stage.
	 */
	public String getStageInternalName(EntityBeanObject release) {
		EntityBeanObject stage = release.getEntityBeanObject("stage");
		String stageName = stage == null ? null
				: (!stage.isNull("internal_name") ? stage.getString("internal_name")
						: stage.getString("name"));
		return stageName;
	}

	/**
	 * Without a workflow, returns the stages listed before the release's current stage. It walks
	 * releaseAdminUtil.getAllReleaseStages in order and stops at the first index equal to or above
	 * the current one. Example: indexes 1,2,3,4 with current index 3 gives [1,2]. The stop relies
	 * on that list being in stage_index order. With a workflow set the branch only logs, so the
	 * result is empty.
	 */
	public JSONArray getStagesCrossed(EntityBeanObject release) throws Exception {
		Long wfID = release.optJSONObject("workflow") != null
				? release.optJSONObject("workflow").getLong("id") : null;
				JSONArray releaseStages = new JSONArray();
				if (wfID == null) {
					JSONArray allReleaseStages = releaseAdminUtil.getAllReleaseStages();
					long currentStageIndex = release.getEntityBeanObject("stage").getInt("stage_index");
					for (int i = 0; i < allReleaseStages.length(); ++i) {
						JSONObject stageJson = allReleaseStages.getJSONObject(i);
						long stageIndex = stageJson.getLong("stage_index");
						if (stageIndex >= currentStageIndex) {
							return releaseStages;
						}
						releaseStages.put(stageJson);
					}
				} else {
					LOGGER.log(Level.INFO, "get stages crossed based on workflow");
				}
				return releaseStages;
	}

	public boolean isStageCrossed(EntityBeanObject release, Long stageId) throws Exception {
		JSONObject stageDetails = releaseAdminUtil.getStageDetails(stageId, true);
		return isStageCrossed(release, stageDetails);
	}
	public boolean isStageCrossed(EntityBeanObject release, String stageName) throws Exception {
		JSONObject stageDetails = releaseAdminUtil.getReleaseStageBeanFromCache(stageName, true);
		return isStageCrossed(release, stageDetails);
	}

	/**
	 * Strictly greater: the current stage itself is not crossed. A missing stage_index reads as 0
	 * through optInt.
	 */
	public boolean isStageCrossed(EntityBeanObject release, JSONObject stageDetails) throws Exception {
		int stageIndex = stageDetails.optInt("stage_index");
		int currentStageIndex = release.getEntityBeanObject("stage").optInt("stage_index");
		return currentStageIndex > stageIndex;
	}

	public boolean isTrashed(Long releaseId) {
		EntityBeanObject release = getReleaseDetails(releaseId);
		return isTrashed(release);
	}

	/**
	 * Trashed means deleted_time holds a value.
	 */
	public boolean isTrashed(EntityBeanObject release) {
		return !release.isNull("deleted_time");
	}

	/**
	 * True when the user holds any role on the release; a null userId means the current user, as
	 * resolved by getRoleIdsForUser.
	 */
	public boolean isUserAssigned(EntityBeanObject release, Long userId) throws Exception {
		List<Long> roleIdsForUser = getRoleIdsForUser(release, userId);
		return (null != roleIdsForUser) && !roleIdsForUser.isEmpty();
	}

	/**
	 * Matches by the role's internal_name through getUsersFromRoleObj, so the release needs a
	 * "roles" array.
	 */
	public boolean isRoleAssignedToUser(Long userId,EntityBeanObject releaseBean,String roleName) throws Exception
	{
		if(getUsersFromRoleObj(releaseBean, roleName).contains(userId))
		{
			return true;
		}
		return false;
	}

	/**
	 * Reads the release-manager field directly from the bean, not from the "roles" array; a
	 * missing field gives false.
	 */
	public boolean isRM(EntityBeanObject releaseBean,Long userId) throws Exception
	{
		EntityBeanObject rmField = releaseBean.getEntityBeanObject(ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName());
		if(rmField != null && userId.equals(rmField.getId()))
		{
			return true;
		}
		return false;
	}

	/**
	 * Collects the user ids mapped to the role with this internal name, keeping duplicates.
	 * getJSONArray throws when "roles" is absent, and each mapping must carry role.internal_name
	 * and user.id.
	 */
	public List<Long> getUsersFromRoleObj(EntityBeanObject release,String roleName) throws Exception
	{
		JSONArray mappings = release.getJSONArray("roles");
		List<Long> users = new ArrayList();

		for (int i = 0; i < mappings.length(); ++i) {
			JSONObject mapping = mappings.getJSONObject(i);

			if(mapping.getJSONObject("role").getString("internal_name").equals(roleName))
			{
				users.add(mapping.getJSONObject("user").getLong("id"));
			}

		}
		return users;
	}
	
	/**
	 * Groups user ids by role id, returning an empty map for null input. Entries whose role or
	 * user lacks an id get their ids filled through checkAndFillRefEntityIDs, using the request's
	 * operation and navigation info. Example: [(r1,u1),(r1,u2),(r2,u1),(r1,u1)] gives {r1:{u1,u2},
	 * r2:{u1}}, with the repeated pair collapsed by the set. Elements must be EntityBeanObject
	 * instances, or the cast fails.
	 */
	public HashMap<Long, Set<Long>> getRoleUserIdMapping(JSONArray roleUserJSON,APIRequest apiRequest) throws Exception
	{
		if(roleUserJSON==null)
		{
			return new HashMap<Long, Set<Long>>();
		}
		Long roleId=null, userId=null;
		HashMap<Long,Set<Long>> roleUser=new HashMap<Long, Set<Long>>();
		 for (int i = 0; i < roleUserJSON.length(); ++i) {
            EntityBeanObject relRoleObj = (EntityBeanObject)roleUserJSON.get(i);
            if (!relRoleObj.getJSONObject("role").has("id") || !relRoleObj.getJSONObject("user").has("id")) {
              EntityBeanUtil.checkAndFillRefEntityIDs(relRoleObj, Entity.getByName("release_to_release_role"), apiRequest.operation, apiRequest.navigationInfo, null);
            }
            // If an id is still absent after the fill, optLong makes it 0.
            roleId = Long.valueOf(relRoleObj.getJSONObject("role").optLong("id"));
            userId = Long.valueOf(relRoleObj.getJSONObject("user").optLong("id"));
            if(!roleUser.containsKey(roleId))
            {
            	roleUser.put(roleId, new HashSet<Long>());
            }
            roleUser.get(roleId).add(userId);
         }
		 return roleUser;
	}
	
	/**
	 * Distinct user ids across all role mappings; "roles" must be present.
	 */
	public Set<Long> getReleaseRoleUsers(EntityBeanObject release)
	{
		JSONArray mappings = release.getJSONArray("roles");
		Set<Long> users = new HashSet();

		for (int i = 0; i < mappings.length(); ++i) {
			JSONObject mapping = mappings.getJSONObject(i);
			users.add(mapping.getJSONObject("user").getLong("id"));
		}
		return users;
	}

	/**
	 * Distinct, non-empty email_id values of all mapped users; users without one are skipped.
	 */
	public Set<String> getReleaseRoleUsersMailId(EntityBeanObject release)
	{
		JSONArray mappings = release.getJSONArray("roles");
		Set<String> userMailIds = new HashSet();

		for (int i = 0; i < mappings.length(); ++i) {
			JSONObject mapping = mappings.getJSONObject(i);

			String mailid = mapping.getJSONObject("user").optString("email_id");
			if(mailid!=null && !mailid.equals(""))
			{
				userMailIds.add(mailid);
			}
		}
		return userMailIds;
	}

	/**
	 * Role ids the user holds on this release, with a null userId replaced by the current user. A
	 * release without "roles" gives an empty list.
	 */
	public List<Long> getRoleIdsForUser(EntityBeanObject release, Long userId) throws Exception {
		List<Long> userRoleIds = new ArrayList();
		userId = userId == null ? ServiceDeskUtil.getInstance().getUserId() : userId;
		JSONArray roleUserMapping = release.optJSONArray("roles");
		for (int i = 0; (roleUserMapping != null) && (i < roleUserMapping.length()); ++i) {
			JSONObject thisRoleUserMapping = roleUserMapping.getJSONObject(i);
			Long thisRoleId = thisRoleUserMapping.getJSONObject("role").getLong("id");
			Long thisUserId = thisRoleUserMapping.getJSONObject("user").getLong("id");
			if (thisUserId.equals(userId)) {
				userRoleIds.add(thisRoleId);
			}
		}
		return userRoleIds;
	}


	/**
	 * Re-checks every role mapping against the release's current site and group and drops the ones
	 * that no longer fit. Only SDPAPIException counts as a misfit; any other exception propagates.
	 * If all mappings pass, "roles" is left untouched. Otherwise a warning is added and "roles" is
	 * replaced by the surviving mappings.
	 */
	public void filterRoleTechsBySite(EntityBeanObject release) throws Exception
	{
		JSONArray oldRoles=release.optJSONArray("roles");
        boolean isSGTcheckFailed=false;
		if(oldRoles==null)
		{
			return;
		}

		JSONArray newRoles=new JSONArray();
		for(int i=0;i<oldRoles.length();i++)
		{
			// The mapping's role object must carry user_type and name, since both feed the
			// validation.
			EntityBeanObject roleObj=(EntityBeanObject)oldRoles.getJSONObject(i).getJSONObject("role");
			JSONObject user=(EntityBeanObject)oldRoles.getJSONObject(i).optJSONObject("user");
			try
			{
				validateUserForUserType(roleObj.getString("user_type"), user,roleObj.getString("name"), release);
				newRoles.put(oldRoles.get(i));
			}
			catch(SDPAPIException ee)
			{
				isSGTcheckFailed=true;
				 LOGGER.log(Level.SEVERE, "User-Role association removed as it not not SGT compatible role: {} User {}");
			}
		}
        if(isSGTcheckFailed)
        {
        	releaseAPIUtil.addWarningMessage("api.release.validation.role.remove_for_site", 0, null);
        	// The put of the filtered roles happens while user-given key tracking is on, and
        	// tracking is switched off again afterwards.
        	release.trackUserGivenJSONKeys(true);
        	JSONObject roleJSON=new JSONObject();
        	release.put("roles", newRoles);
        	release.merge(roleJSON);
        	release.trackUserGivenJSONKeys(false);
        }
	}

	/**
	 * Only runs when the Release module is enabled. It lists trashed releases whose deleted_time
	 * is matched against a cutoff 30 days back, and bulk-deletes them. Any exception is logged
	 * rather than thrown.
	 */
	public void cleanTrashedReleases() {
		try {
			if (ServiceDeskUtil.getInstance().isModuleEnabled("Release")) {
				Long currentTime = System.currentTimeMillis();
				// 2592000000 ms = 30 × 86,400,000 ms, that is 30 days.
				Long thirtyDaysBefore = currentTime - 2592000000L;
				JSONObject deleted30daysBeforeCrit = RuleParser.getCriteriaObject("deleted_time",
						thirtyDaysBefore, 7);
				// row_count 100 caps how many trashed releases one run lists and deletes.
				JSONObject listInfo = new JSONObject().put("row_count", 100);
				listInfo.put("search_criteria", deleted30daysBeforeCrit);
				listInfo.put("fields_required", new JSONArray(Arrays.asList(new String[] { "id" })));
				listInfo.put("filter_by", new JSONObject().put("name", "trash"));
				JSONArray trashedReleases = SDPAPIUtil.getJSONArrayForEntity(
						"release", listInfo, null, true, false);
				if ((trashedReleases != null) && (trashedReleases.length() > 0)) {
					LOGGER.log(Level.INFO, "Going to cleanup trash releases older than 30 days...");
					Long[] entityIds = new Long[trashedReleases.length()];
					for (int i = 0; i < trashedReleases.length(); ++i) {
						entityIds[i] = trashedReleases.getJSONObject(i).getLong("id");
					}
					final Entity releaseEntity = Entity.getByName("release");
					new InputData(null, releaseEntity, entityIds);
					SDPAPIUtil.invokeBulkDelete("release", entityIds, null, null, false, false, false, null,
							Boolean.FALSE);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"An error occured while deleteing the trashed release" + e.getMessage(), e);
		}
	}

	/**
	 * Boolean.parseBoolean gives false for a missing value (null) and true only for "true" in any
	 * letter case.
	 */
	public boolean canREeditAllStages() {
		return Boolean.parseBoolean(getReleaseConfig("GlobalEditOnAllStages", "IsREAllowed"));
	}

	/**
	 * Returns the whole ReleaseConfigurations table. It reads the cache entry tied to that table
	 * first; on a miss it loads every row and stores the result in the cache.
	 */
	public DataObject getReleaseConfigDOCache() throws Exception {
		List<String> tableNames = Collections.singletonList("ReleaseConfigurations");
		DataObject relConfigDO = (DataObject) CacheUtil.getFromCache("RELEASE_CONFIGURATIONS", tableNames,
				true);
		if (relConfigDO == null) {
			SelectQueryImpl configSql = new SelectQueryImpl(Table.getTable("ReleaseConfigurations"));
			configSql.addSelectColumn(Column.getColumn("ReleaseConfigurations", "*"));
			relConfigDO = DataAccessUtil.getInstance().get(configSql);
			CacheUtil.addToCache("RELEASE_CONFIGURATIONS", relConfigDO, tableNames);
		}
		LOGGER.log(Level.FINER, "Release configurations ::" + relConfigDO);
		return relConfigDO;
	}

	/**
	 * Finds the row whose CATEGORY and PARAMETER match and returns its PARAMVALUE. Returns null
	 * when no row matches or when loading fails, which is logged.
	 */
	public String getReleaseConfig(String category, String parameter) {
		String configValue = null;

		try {
			DataObject globalDO = getReleaseConfigDOCache();
			Criteria colCrit = new Criteria(Column.getColumn("ReleaseConfigurations", "CATEGORY"),
					category, 0, false);
			colCrit = colCrit.and(new Criteria(Column.getColumn("ReleaseConfigurations", "PARAMETER"),
					parameter, 0, false));

			Row rowObj = globalDO.getRow("ReleaseConfigurations", colCrit);
			if (rowObj != null) {
				configValue = (String) rowObj.get("PARAMVALUE");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while fetching releaseConfigurations " + e);
		}
		return configValue;
	}


	/**
	 * Loads the parent release once per request and keeps it in the PARENT_RELEASE_JSON transient
	 * value, which validateandAddValuesForRoles also reads. The id comes from the request path's
	 * release segment. A null result is stored as null, so the next call looks it up again.
	 */
	public EntityBeanObject getParentReleaseObject(APIRequest apiRequest) throws Exception {
		EntityBeanObject releaseObj = (EntityBeanObject) apiRequest
				.getTransientValue("PARENT_RELEASE_JSON");
		if (releaseObj == null) {
			NavigationInfo navInfo = apiRequest.navigationInfo;
			Long releaseId = navInfo.getEntityIdInPath("release");
			releaseObj = getReleaseBeanWithReqFields(releaseId);
			apiRequest.setTransientValue("PARENT_RELEASE_JSON", releaseObj);
		}
		return releaseObj;
	}

	/**
	 * Same as the single-argument version, but takes the release id from authInfo.parentInfo
	 * instead of the request's own navigation.
	 */
	public EntityBeanObject getParentReleaseObject(APIRequest apiRequest, AuthInfo authInfo) throws Exception {
		EntityBeanObject releaseObj = (EntityBeanObject) apiRequest
				.getTransientValue("PARENT_RELEASE_JSON");
		if (releaseObj == null) {
			NavigationInfo navInfo = authInfo.parentInfo;
			Long releaseId = navInfo.getEntityIdInPath("release");
			releaseObj = getReleaseBeanWithReqFields(releaseId);
			apiRequest.setTransientValue("PARENT_RELEASE_JSON", releaseObj);
		}
		return releaseObj;
	}

	public static String getNotificationType() {
		return getNotificationType(null, null);
	}

	/**
	 * Both names must be given for the specific form. Example: stage "S" and status "T" give
	 * "ReleaseStatus_E-Mail_S_T"; if either is null the result is "ReleaseStatus_E-Mail".
	 */
	public static String getNotificationType(String stageInternalName, String statusInternalName) {
		return (stageInternalName != null) && (statusInternalName != null)
				? "ReleaseStatus_E-Mail_" + stageInternalName + "_" + statusInternalName : "ReleaseStatus_E-Mail";
	}

	public JSONObject getReleaseNotificationContent(Long releaseId, String notificationType) throws Exception {
		EntityBeanObject releaseBean = this.getReleaseDetails(releaseId);
		return this.getReleaseNotificationContent(releaseBean, notificationType);
	}

	public JSONObject getReleaseNotificationContent(EntityBeanObject releaseBean, String notificationType)
			throws Exception {
		// A null subject means no template is configured for this type, and the method fails with
		// an error on "notification_template".
		String subject = NotificationStringParser.getInstance().getSubjectConfiguration(notificationType);
		if (subject == null) {
			throw new SDPAPIException(4001, "notification_template");
		} else {
			String content = NotificationStringParser.getInstance().getContentConfiguration(notificationType);
			return this.getReleaseNotificationContent(releaseBean, subject, content);
		}
	}

	/**
	 * Same as the type-based lookup, but reads the template by its id and loads the release in its
	 * partial form.
	 */
	public JSONObject getReleaseNotificationContent(Long releaseId, Long notifyTempID) throws Exception {
		String subject = NotificationStringParser.getInstance().getSubjectConfiguration(notifyTempID);
		if (subject == null) {
			throw new SDPAPIException(4001, "notification_template");
		} else {
			String content = NotificationStringParser.getInstance().getContentConfiguration(notifyTempID);
			EntityBeanObject release = this.getReleaseDetails(releaseId);
			return this.getReleaseNotificationContent(release, subject, content);
		}
	}

	/**
	 * Fills template variables in the subject and content through the release handler, with the
	 * last flag false for the subject and true for the content. When HTML notifications are off,
	 * the content is stripped of HTML and its newlines become <br>. When AIUtil reports the
	 * approval feature is off, the $ApprovalEmailAction placeholder is replaced with a space.
	 * Returns {"subject", "description"}.
	 */
	public JSONObject getReleaseNotificationContent(EntityBeanObject releaseBean, String subject, String content)
			throws Exception {
		ReleaseHandler handler = (ReleaseHandler) Entity.getByName("release").getHandlerInstance();
		subject = handler.replaceVariables(releaseBean.getId(), subject, releaseBean, false);
		content = handler.replaceVariables(releaseBean.getId(), content, releaseBean, true);
		String title = subject.trim();
		Document htmlDoc = Jsoup.parse(title);
		title = htmlDoc.text();
		if (!ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
			content = ServiceDeskUtil.getInstance().getHTMLStrippedValue(content);
			content = content.replaceAll("\n", "<br>");
		}

		if (content.contains("$ApprovalEmailAction")) {
			if (!AIUtil.isZiaApprovalEnabled().booleanValue()) {
				content = content.replaceAll("\\$ApprovalEmailAction", " ");
			}
		}

		return new JSONObject().put("subject", subject).put("description", content);
	}

	/**
	 * Writes one ReleaseHistory row for an operation on a child entity, plus one
	 * ReleaseHistoryDiff row for each field kept by constructDiffForHistory. With a given
	 * DataObject the rows are only added, and persisting is left to the caller. With null, a new
	 * DataObject is created and saved here.
	 */
	public void addReleaseHistoryForChildOperation(DataObject dobj, Long releaseId, Entity childEntity,
			String historyOperationName, EntityBeanObject childObj, List<String> fieldsForDiff, String description)
					throws Exception {
		childObj = constructDiffForHistory(childEntity, childObj, fieldsForDiff);
		boolean addNow = dobj == null;
		if (dobj == null) {
			dobj = DataAccessUtil.getInstance().constructDataObject();
		}
		if (dobj != null) {
			// The owner falls back from the logged-in API user, to the current user, to the system
			// user.
			Long operationOwnerId = APIContext.getLoggedInUserId();
			if (operationOwnerId == null) {
				operationOwnerId = ServiceDeskUtil.getInstance().getUserId();
			}

			if (operationOwnerId == null) {
				operationOwnerId = ServiceDeskUtil.getInstance().getSystemUser();
			}

			Row r = new Row("ReleaseHistory");
			r.set("OPERATION", historyOperationName);
			r.set("OPERATIONOWNERID", operationOwnerId);
			r.set("OPERATIONTIME", System.currentTimeMillis());
			r.set("RELEASEID", releaseId);
			// The description is passed through SDResourceBundle.getI18nMsg before it is stored.
			r.set("DESCRIPTION", SDResourceBundle.getI18nMsg(description));
			dobj.addRow(r);
			if (childObj != null) {
				Iterator<?> iter = childObj.keys();

				while (iter.hasNext()) {
					String key = iter.next().toString();
					Row diffRow = new Row("ReleaseHistoryDiff");
					// Depending on the child entity's setting, the diff stores either the field's
					// database column name or the API field name as given.
					if (!childEntity.isFieldNameInHistoryDiff()) {
						Field field = EntityFields.getFieldByName(childEntity, key);
						diffRow.set("COLUMNNAME", field.getColumnName());
					} else {
						diffRow.set("COLUMNNAME", key);
					}

					Object newVal = childObj.get(key);
					diffRow.set("CURRENT_VALUE", newVal);
					// Each diff row takes its HISTORYID from the history row built above, which
					// links the two rows within the same DataObject.
					diffRow.set("HISTORYID", r.get("HISTORYID"));
					dobj.addRow(diffRow);
				}
			}
			if (addNow) {
				DataAccessUtil.getInstance().add(dobj);
			}
		}
	}

	public void addReleaseHistoryForChildOperation(Long releaseId, Entity childEntity, String historyOperationName,
			EntityBeanObject childObj, List<String> fieldsForDiff, String description) throws Exception {
		addReleaseHistoryForChildOperation(null, releaseId, childEntity, historyOperationName, childObj, fieldsForDiff,
				description);
	}

	/**
	 * Keeps only the listed fields that the child bean holds, storing a referenced bean as its id.
	 * A null list gives an empty diff.
	 */
	private EntityBeanObject constructDiffForHistory(Entity childEntity, EntityBeanObject childObj,
			List<String> fieldsForDiff) throws Exception {
		EntityBeanObject historyDiff = EntityBeanObject.getNewBeanObject(childEntity);
		if (fieldsForDiff != null) {
			for (String field : fieldsForDiff) {
				if (childObj.has(field)) {
					Object value = childObj.get(field);
					if (value instanceof EntityBeanObject) {
						historyDiff.put(field, childObj.getEntityBeanObject(field).getId());
					} else {
						historyDiff.put(field, childObj.get(field));
					}
				}
			}
		}
		return historyDiff;
	}

	/**
	 * True when any approval exists under the release's approval levels, joining
	 * ReleaseApprovalLevel to ApprovalDetails. A non-null userId narrows the match to approvals
	 * whose APPROVERID is that user.
	 */
	public boolean isUserPresentInApprovals(Long releaseId, Long userId)
			throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(
				Table.getTable("ReleaseApprovalLevel"));
		query.addJoin(new Join("ReleaseApprovalLevel",
				"ApprovalDetails",
				new String[] { "LevelID" }, new String[] { "approval_level_id" }, 2));
		query.addSelectColumn(
				Column.getColumn("ApprovalDetails", "APPROVERID"));
		query.addSelectColumn(
				Column.getColumn("ApprovalDetails", "APPROVALID"));

		Criteria approvalCrit = new Criteria(Column.getColumn("ReleaseApprovalLevel",
				"EntityID"), releaseId, 0);
		if (userId != null) {
			approvalCrit = approvalCrit.and(new Criteria(
					Column.getColumn("ApprovalDetails", "APPROVERID"), userId, 0));
		}
		query.setCriteria(approvalCrit);
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		if (dobj.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Lists the tasks of the given stage whose status is in progress, asking for one row. The
	 * tasks are complete when the returned list_info row_count is 0.
	 */
	public boolean isAllTaskCompleted(Long entityId, String stageInternalName) throws Exception {

		JSONObject crit = RuleParser.getCriteriaObject("status.in_progress", true, 0);
		crit = RuleParser.combine(crit, RuleParser.getCriteriaObject("stage.internal_name",
				stageInternalName, 0), " AND ".trim());
		JSONObject listInfo = new JSONObject().put("search_criteria", crit).put("row_count", 1L);

		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("release_task", listInfo,
				"/releases/" + entityId + "/tasks",
						null, true, false);
		JSONObject result = apiRequest.er.getResultJSON(EntityOperation.GET);
		return result.getJSONObject("list_info").getLong("row_count") == 0L;
	}

	/**
	 * First counts the release's downtimes for the deployment stage through the "_total_count"
	 * operation; with none configured the answer is true. Otherwise it counts again with a filter
	 * on the actual start and end times. Any match gives false, and zero matches give true.
	 */
	public boolean isActualDowntimeSet(EntityBeanObject release) throws Exception {

		Long releaseId = release.getId();
		Entity downtime = Entity.getByName("release_downtime");
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo("/releases/"
				+ releaseId + "/downtimes");
		JSONObject list_info = new JSONObject();
		JSONObject input_data = new JSONObject().put("list_info", list_info).put("stage",
				ReleaseAdminUtil.ReleaseStages.DEPLOYMENT.getInternalName());

		InputData inputData = InputData.getInputDataForCustomOperation(input_data, downtime, null);
		APIRequest apiRequest = APIRequest.getInstance(inputData, navInfo, false, EntityOperation.GET, false,
				SDPAPIUtil.getCurrentUser());
		apiRequest.convenienceOperationName = "_total_count";
		APIResult result = SDPAPIUtil.invokeConvenienceOperation("release_downtime", null,
				"/releases/" + releaseId + "/downtimes/_total_count", EntityOperation.GET,
				input_data, null, "_total_count", null, true, true, false, false, null, false)
				.result;
		if (result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getLong("downtimes") == 0L) {
			LOGGER.log(Level.INFO, "Downtimes are not configured in release");

			return true;
		} else {
			// Criteria pairs actual_start_time and actual_end_time, each with a null value, joined
			// as "or" children.
			JSONObject crit = RuleParser.getCriteriaObject("actual_start_time", null, 0).put(
					"children",
					new JSONArray().put(
							RuleParser.getCriteriaObject("actual_end_time", null, 0).put("logical_operator", "or")));
			input_data.getJSONObject("list_info").put("search_criteria", crit);
			inputData = InputData.getInputDataForCustomOperation(input_data, downtime, null);
			apiRequest = APIRequest.getInstance(inputData, navInfo, false, EntityOperation.GET, false,
					SDPAPIUtil.getCurrentUser());
			apiRequest.convenienceOperationName = "_total_count";
			result = SDPAPIUtil.invokeConvenienceOperation("release_downtime",
					null, "/releases/" + releaseId + "/downtimes/_total_count",
					EntityOperation.GET, input_data, null, "_total_count", null, true, true, false, false, null, false)
					.result;
			if (result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count")
					.getLong("downtimes") != 0L) {
				LOGGER.log(Level.INFO, "Found downtimes with actual start/end time not configured");
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Turns the variable map into [{name, display_name}] using the user's locale bundle. If the
	 * bundle or the map fails, the error is logged and the array returned may be empty.
	 */
	public JSONArray getReleaseVariablesJSON(Long userId, String notificationType, boolean forSubject) {
		JSONArray variablesList = new JSONArray();
		try {
			Locale locale = ResourcesUtil.getInstance().getLocale(userId,
					MDHThreadLocal.getLocale());
			ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(locale);
			HashMap<String, String> variableMap = getReleaseVariables(bundle, notificationType, forSubject);
			variableMap.forEach((k, v) -> variablesList
					.put((new JSONObject()).put("name", k).put("display_name", v)));
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while getting resource bundle.", ex);
		}
		return variablesList;
	}

	/**
	 * Maps placeholder strings to localized labels for template editors. A base set is always
	 * present. Services, assets and CIs are added for bodies only, and some only when their module
	 * is on. Then come active roles, template-specific extras, approval and signature fields,
	 * release UDFs and stage-data fields. Each optional block has its own try, so a failure drops
	 * only that block. A missing bundle key in the base set propagates.
	 */
	public HashMap<String, String> getReleaseVariables(ResourceBundle bnd,
			String notificationType, boolean forSubject) {
		HashMap<String, String> map = new HashMap();
		map.put("${id}", bnd.getString("common.release.id"));
		map.put("${created_time}", bnd.getString("sdp.change.createdtime"));
		map.put("${scheduled_start_time}", bnd.getString("sdp.tasks.ScheduledStartTime"));
		map.put("${scheduled_end_time}", bnd.getString("sdp.tasks.ScheduledEndTime"));
		map.put("${completed_time}", bnd.getString("sdp.change.completedtime"));
		map.put("${title}", bnd.getString("common.title"));
		map.put("${description}", bnd.getString("common.description"));
		map.put("${stage.name}", bnd.getString("sdp.admin.change.stage"));
		map.put("${status.name}", bnd.getString("common.status"));
		map.put("${status_comments}", bnd.getString("sdp.common.statuscomment"));
		map.put("${priority.name}", bnd.getString("common.priority"));
		map.put("${urgency.name}", bnd.getString("sdp.itil.common.urgency"));
		map.put("${release_type.name}", bnd.getString("common.type"));
		map.put("${category.name}", bnd.getString("sdp.common.category"));
		map.put("${subcategory.name}", bnd.getString("sdp.common.subcategory"));
		map.put("${impact.name}", bnd.getString("sdp.change.impact"));
		map.put("${item.name}", bnd.getString("sdp.common.item"));
		map.put("${risk.name}", bnd.getString("sdp.admin.change.risk"));
		map.put("${back_out_plan.description}", bnd.getString("sdp.change.backout"));
		map.put("${roll_out_plan.description}", bnd.getString("common.plan.rollout"));
		map.put("${checklist.description}", bnd.getString("common.plan.checklist"));
		map.put("${impact_details.description}", bnd.getString("sdp.problem.impactdetails"));
		map.put("${close_details.description}", bnd.getString("sdp.change.closedetails"));
		map.put("${release_link}", bnd.getString("admin.notification.release.link"));
		map.put("${site.name}", bnd.getString("sdp.requests.common.site"));
		map.put("${site.description}", bnd.getString("sdp.requests.common.sitedescription"));
		// One key stands for the three site address parts shown together under a single label.
		map.put("${site.door_no} ${site.street} ${site.landmark}",
				bnd.getString("sdp.requests.common.siteaddress"));
		map.put("${site.city}", bnd.getString("sdp.requests.common.sitecity"));
		map.put("${site.postal_code}", bnd.getString("sdp.requests.common.sitepostalcode"));
		map.put("${group.name}", bnd.getString("sdp.common.queue"));
		map.put("${workflow.name}", bnd.getString("common.workflow.label"));
		map.put("${release_roles}", bnd.getString("admin.releaseconf.roles"));

		try {
			if (!forSubject) {
				map.put("${services}", bnd.getString("sdp.itil.common.serviceaffected"));
				if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
					map.put("${assets}", bnd.getString("sdp.itil.common.asset"));
				}
				if (ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
					map.put("${configuration_items}",
							bnd.getString("common.association.configuration_items"));
				}
			}

			// Inactive roles are skipped; each active role becomes ${internal_name} labelled with
			// its display name.
			JSONArray releaseRoles = ReleaseAdminUtil.getInstance().getAllReleaseRoles();
			for (int roleIndex = 0; roleIndex < releaseRoles.length(); ++roleIndex) {
				JSONObject role = releaseRoles.getJSONObject(roleIndex);
				if (!role.optBoolean("inactive")) {
					String internalName = role.getString("internal_name");
					map.put("${" + internalName + "}", role.getString("name"));
				}
			}
		} catch (Exception ev) {
			LOGGER.log(Level.SEVERE, "Exception while geting release role names.", ev);
		}

		if ("Release_RoleAssigned"
				.equals(notificationType)
				|| "ReleaseRoleRemoved"
				.equals(notificationType)) {
			map.put("${role_name}", bnd.getString("sdp.admin.roles.listview.name"));
		} else if ("Release_ChangeAssociated".equals(notificationType)
				|| "Release_ChangeDissociated".equals(notificationType)) {
			map.put("${change_id}", bnd.getString("sdp.change.changeId"));
			map.put("${change_title}", bnd.getString("sdp.module.pluralname.change"));
			map.put("${change_link}", bnd.getString("sdp.admin.notification.change.link"));
		} else if ("Release_ProjectAssociated".equals(notificationType) || "Release_ProjectDissociated".equals(notificationType)) {
			map.put("${project_id}", bnd.getString("sdp.project.projectid"));
			map.put("${project_title}", bnd.getString("project.title"));
			map.put("${project_link}", bnd.getString("sdp.project.projectattribute.projectlink"));
		} else if ("Notify_Release_NoteAddition".equals(notificationType)) {
			map.put("${note.performed_by}", bnd.getString("sdp.requests.common.notemaker"));
			map.put("${note.performed_time}", bnd.getString("sdp.requests.common.notetime"));
			map.put("${note.description}", bnd.getString("sdp.requests.common.notedesc"));
			map.put("${note.stage}", bnd.getString("admin.notification.notes.stage"));
		}

		// The approval placeholders added for bodies use the bare $Name form, with no braces.
		if ("Approval_Release".equals(notificationType)
				|| "release_approval".equals(notificationType)) {
			map.put("${submitter}", bnd.getString("common.submittedby"));
			if (!forSubject) {
				map.put("${approval_link}", bnd.getString("sdp.admin.notification.approvallink"));
				map.put("$ApprovalLevel", bnd.getString("common.approvallevel"));
				map.put("$ApproverName", bnd.getString("sdp.admin.notification.approvername"));
				map.put("$OriginalApprover", bnd.getString("sdp.admin.notification.originalapprover"));
			}
		}

		if (!forSubject && ("Notify_Release".equals(notificationType)
				|| "Approval_Release".equals(notificationType)
				|| "release_approval".equals(notificationType))) {
			map.put("${EmailSignature}", bnd.getString("sdp.msp.notification.mailSignature"));
		}

		try {
			Entity entity = Entity.getByName("release");
			Map<String, Field> entityFields = EntityFields.getFieldMap(entity);
			Map<String, Field> releaseUDFFields = UDFValueHandler
					.getDynamicFields(entityFields.get("udf_fields"));
			if (releaseUDFFields != null) {
				Iterator<Map.Entry<String, Field>> udfIterator = releaseUDFFields.entrySet().iterator();

				while (udfIterator.hasNext()) {
					Map.Entry<String, Field> fieldEntry = udfIterator.next();
					Field udfField = fieldEntry.getValue();
					// UDF names are lowercased, and DATETIME fields point at their display value.
					// Example: a DATETIME UDF named "UDF_Date1" becomes
					// ${udf_fields.udf_date1.display_value}.
					String udfFieldName = udfField.getName().toLowerCase();
					String temp = "${udf_fields." + udfFieldName + "}";
					if (udfField.getFieldType().name().equals(FieldType.DATETIME.name())) {
						temp = "${udf_fields." + udfFieldName + ".display_value}";
					}

					map.put(temp, udfField.getDisplayKey());
				}
			}
		} catch (Exception ev) {
			LOGGER.log(Level.SEVERE, "Exception while geting Udf names.", ev);
		}

		try {
			JSONArray releaseStages = ReleaseAdminUtil.getInstance().getAllReleaseStages();

			for (int index = 0; index < releaseStages.length(); ++index) {
				JSONObject thisStage = releaseStages.getJSONObject(index);
				String internalName = thisStage.getString("internal_name");
				// Example: a stage with internal_name "x" and name "X" yields
				// ${stage[x].description}, labelled "X - " plus the localized description label,
				// and one such variable for each STAGE_DATA_FIELDS entry.
				if (!ReleaseConstants.EXCLUDE_STAGE_DATA_FOR_STAGES.contains(internalName)) {
					String prefix = "${stage[" + internalName + "].";
					String suffix = "}";
					Iterator<String> fieldNameIterator = STAGE_DATA_FIELDS.keySet().iterator();

					while (fieldNameIterator.hasNext()) {
						String fieldName = fieldNameIterator.next();
						String variable = prefix + fieldName + suffix;
						String fieldDisplayName = thisStage.getString("name") + " - "
								+ bnd.getString(STAGE_DATA_FIELDS.get(fieldName));
						map.put(variable, fieldDisplayName);
					}
				}
			}
		} catch (Exception ev) {
			LOGGER.log(Level.SEVERE, "Exception while adding stage data wildcard variables.", ev);
		}

		return map;
	}


	/**
	 * Serves the conversation list for a release. It marks whether the caller is the system user,
	 * normalizes paging input through ConversationAPIUtil, and wraps the merged rows with start
	 * index, sort order and has-more flag. On any exception the failure goes into the messages and
	 * an empty "release" list response is returned.
	 */
	public APIResult getConversationDetails(APIRequest apiRequest) {
		EntityMessages em = new EntityMessages();
		ListResponse lr = new ListResponse("release");

		try {
			// Requests without input JSON start from an empty object, so ConversationAPIUtil fills
			// the paging defaults.
			JSONObject inputData = apiRequest.inputData.getInputJSON() == null ? new JSONObject()
					: apiRequest.inputData.getInputJSON();
			Boolean isSystemUser = ServiceDeskUtil.getInstance().isSystemUserInAPI();
			inputData.put("is_system_user", isSystemUser);
			inputData = ConversationAPIUtil.getInstance().getInputJSON(inputData);
			JSONObject conversationJson = getAllConversationDetails(apiRequest.entityId, inputData);
			JSONArray conversationArray = conversationJson.optJSONArray("conversation");
			boolean hasMoreRows = conversationJson.optBoolean("has_more_rows");

			ListInfo listInfo = new ListInfo();
			listInfo.setStartIndex(inputData.getInt("start_index"));
			listInfo.setAscending(inputData.getBoolean("sort_order"));
			lr = new ListResponse(apiRequest.convenienceOperationName, conversationArray, listInfo, em,
					conversationArray.length(), hasMoreRows);

		} catch (Exception ex) {
			em.addFailure(ex);
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			ex.printStackTrace();
		}

		return new APIResult(lr);
	}

	/**
	 * Runs the notification query, unioned with the notes query when "notes" is true, sorted by
	 * the shared ROW_NUM column and limited to one page. The transformer gets the same inputData
	 * object, which starts with has_more_rows false and is read back afterwards. Any change it
	 * makes there reaches finalJson. Exceptions are printed and a possibly empty object is
	 * returned.
	 */
	private JSONObject getAllConversationDetails(Long entityId, JSONObject inputData) {
		JSONObject finalJson = new JSONObject();
		try {
			UnionQueryImpl uqNotifyConvsnNotes = null;
			Query finalUnionQuery;
			int startIndex = inputData.getInt("start_index");
			// One row beyond the page is requested. Example: start_index 1 and row_count 10 ask
			// for 11 rows.
			int rowCount = inputData.getInt("row_count") + 1;
			boolean sortOrder = inputData.getBoolean("sort_order");
			SortColumn sc;
			inputData.put("has_more_rows", false);
			inputData.put("entity_id", entityId);
			SelectQuery notifyQuery = getNotificationSQL(entityId, inputData);
			if (inputData.getBoolean("notes")) {
				SelectQuery notesQuery = getNotesSQL(entityId, inputData);
				uqNotifyConvsnNotes = new UnionQueryImpl(notifyQuery, notesQuery, true);
			}
			finalUnionQuery = notifyQuery;
			if (uqNotifyConvsnNotes != null) {
				finalUnionQuery = uqNotifyConvsnNotes;
			}
			// Both queries alias their date column as ROW_NUM, so this one sort column orders
			// notifications and notes together.
			sc = new SortColumn(
					Column.getColumn("ReleaseNotification", "NOTIFICATIONDATE", "ROW_NUM"), sortOrder);
			finalUnionQuery.addSortColumn(sc);
			finalUnionQuery.setRange(new Range(startIndex, rowCount));
			JSONObject finalInputData = inputData;
			JSONArray resultJson = (JSONArray) SDQueryExecutor.execQuery(finalUnionQuery,
					(SDQueryExecutor.SDDataSetTransformer) ds -> {
						try {
							return ConversationAPIUtil.getInstance().getDetaisAsJson(ds, finalInputData,
									"release");
						} catch (Exception e) {
							e.printStackTrace();
						}
						return new JSONArray();
					});
			// row_count is overwritten with the number of items actually returned.
			inputData.put("row_count", resultJson.length());
			if (inputData.has("has_more_rows")) {
				finalJson.put("has_more_rows", inputData.getBoolean("has_more_rows"));
			}
			finalJson.put("conversation", resultJson);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return finalJson;
	}

	/**
	 * Selects the release's notifications through Notify_Release, aliasing the columns to match
	 * getNotesSQL so the two can be unioned. When "system_notifications" is given as false, or
	 * "email" is given as false, a SENDERID condition against the system user is added.
	 */
	private SelectQuery getNotificationSQL(Long entityId, JSONObject inputData) throws Exception {
		SelectQuery notificationSQL = new SelectQueryImpl(
				Table.getTable("ReleaseNotification"));

		notificationSQL.addJoin(new Join("ReleaseNotification", "Notify_Release",
				new String[] { "NOTIFICATIONID" }, new String[] { "NOTIFICATIONID" }, 2));
		Criteria woCrit = new Criteria(
				Column.getColumn("Notify_Release", "RELEASEID"), entityId, 0);

		boolean excludeSystemNotifications = inputData.has("system_notifications")
				&& !inputData.getBoolean("system_notifications");
		if (excludeSystemNotifications) {
			woCrit = woCrit.and(new Criteria(
					new Column("ReleaseNotification", "SENDERID"),
					HdServiceDeskUtil.getInstance().getSystemUser(), 1));
		}

		boolean excludeEmail = inputData.has("email") && !inputData.getBoolean("email");
		if (excludeEmail) {
			woCrit = woCrit.and(new Criteria(
					new Column("ReleaseNotification", "SENDERID"),
					HdServiceDeskUtil.getInstance().getSystemUser(), 0));
		}

		notificationSQL.setCriteria(woCrit);

		notificationSQL.addSelectColumn(Column.getColumn("ReleaseNotification",
				"NOTIFICATIONID", "ID"));
		notificationSQL.addSelectColumn(Column.getColumn("ReleaseNotification",
				"NOTIFICATIONDATE", "ROW_NUM"));
		notificationSQL.addSelectColumn(Column.getColumn("ReleaseNotification",
				"SENDERID", "CREATED_BY"));
		notificationSQL.addSelectColumn(Column.getColumn("ReleaseNotification",
				"NOTIFICATIONTYPE", "TYPE"));
		notificationSQL.addSelectColumn(Column.getColumn("ReleaseNotification",
				"NOTIFICATIONTITLE", "title"));
		notificationSQL.addSelectColumn(Column.getColumn("ReleaseNotification",
				"HASATTACHMENT", "has_attachments"));

		// Notifications have no stage column, so a constant -1 of type BIGINT fills the "stage"
		// slot and keeps the union's column count and types aligned with notes.
		Column stageCol = Column.createFunction("DUMMY_COL", new Object[] { -1L });
		stageCol.setColumnAlias("stage");
		stageCol.setDataType("BIGINT");
		notificationSQL.addSelectColumn(stageCol);
		return notificationSQL;
	}

	/**
	 * Selects the release's notes with the same aliases, in the same order, as getNotificationSQL.
	 * Changing either list requires changing the other, or the union breaks.
	 */
	private SelectQueryImpl getNotesSQL(Long entityId, JSONObject inputData) throws Exception {
		SelectQueryImpl noteSQL = new SelectQueryImpl(
				Table.getTable("ReleaseNotes"));
		Criteria releaseCriteria = new Criteria(Column.getColumn(
				"ReleaseNotes",
				"RELEASEID"), entityId, 0);
		noteSQL.addSelectColumn(Column.getColumn("ReleaseNotes",
				"NOTESID", "ID"));
		noteSQL.addSelectColumn(Column.getColumn("ReleaseNotes",
				"CREATEDTIME", "ROW_NUM"));
		noteSQL.addSelectColumn(Column.getColumn("ReleaseNotes",
				"CREATEDBY", "CREATED_BY"));
		noteSQL.addSelectColumn(Column.getColumn("ReleaseNotes",
				"NOTESTYPE", "TYPE"));
		noteSQL.addSelectColumn(Column.getColumn("ReleaseNotes",
				"NOTESTEXT", "title"));
		noteSQL.addSelectColumn(Column.getColumn("ReleaseNotes",
				"HASATTACHMENT", "has_attachments"));
		noteSQL.addSelectColumn(Column.getColumn("ReleaseNotes",
				"STAGEID", "stage"));
		noteSQL.setCriteria(releaseCriteria);
		return noteSQL;
	}

	/**
	 * Returns quietly when the template is disabled or outgoing mail is not configured. The
	 * template picks the recipients first: "Release_Updated" mails every role user, and role
	 * assignment or removal goes to notifyRoles with additionalData as a role-to-users map.
	 * Otherwise notifyPlaceHolder chooses the project owner, change owner or release engineer.
	 * Exceptions are logged, never thrown.
	 */
	public void notifyUsingTemplate(String notificationTemplate, EntityBeanObject relBeanObj, Long releaseID,
			String notifyPlaceHolder, Object additionalData) {
		try {

			if (!NotificationUtil.getInstance().isNotificationEnabled(notificationTemplate)) {
				return;
			}

			if (!HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
				LOGGER.log(Level.WARNING, "Oops!!! Outgoing mail server is not configured. Not sending mail.");
				return;
			}
			if ("Release_Updated".equals(notificationTemplate)) {
				Set<String> users = getReleaseRoleUsersMailId(relBeanObj);
				if (!users.isEmpty()) {
					// Addresses are joined with commas and sent with no cc and no sender.
					notify(releaseID, relBeanObj, String.join(",", users), null, null, notificationTemplate);
				}

			}
			else if (Arrays.asList("Release_RoleAssigned",
					"ReleaseRoleRemoved").contains(notificationTemplate))
			{
				notifyRoles(notificationTemplate, relBeanObj, releaseID, (HashMap) additionalData);
			}

			else if (Arrays.asList("ProjectOwner", 
					"change_owner", ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName()).contains(notifyPlaceHolder))
			{
				Set<String> userMail_Set = new HashSet();
				if("ProjectOwner".equals(notifyPlaceHolder))
				{
					// For a project placeholder the address comes from the "owner" field of the
					// release's "project" bean; a change placeholder reads "change_owner" from the
					// "change" bean.
					userMail_Set = getMailIdsForNotificationPlaceHolder("owner", (EntityBeanObject) relBeanObj.get("project"));
				}
				else if("change_owner".equals(notifyPlaceHolder))
				{
					userMail_Set  = getMailIdsForNotificationPlaceHolder("change_owner",  (EntityBeanObject) relBeanObj.get("change"));
				}
				else if(ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName().equals(notifyPlaceHolder))
				{
					userMail_Set  = getMailIdsForNotificationPlaceHolder(ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName(), relBeanObj);
				}
				
				if(userMail_Set.size() > 0)
				{
					notify(releaseID, relBeanObj, String.join(",", userMail_Set), null, null, notificationTemplate);
				}
				
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while notifying Release module : ", e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the full release when none is given, then merges one extra key into it so that
	 * template variables can read it; notifyRoles uses this to pass the role under "release_role".
	 * The mail then goes out through getNotificationContentAndNotify.
	 */
	public void notify(Long releaseId, EntityBeanObject releaseBean, String to, Long senderId, String notifTemplate, String additionalKey, EntityBeanObject additionalValue) throws Exception {
	    if (releaseBean == null) {
	      releaseBean = getReleaseDetails(releaseId, false);
	    }
	    releaseBean.merge(new JSONObject().put(additionalKey, additionalValue));
	    getNotificationContentAndNotify(releaseId, releaseBean, to, null, senderId, notifTemplate, "E-Mail", true);
	  }

	public void notify(Long entityID, EntityBeanObject releaseBean, String toAddress, String ccAddress, Long senderId,
			String notificationTemplate)
					throws Exception {
		getNotificationContentAndNotify(entityID, releaseBean, toAddress, ccAddress, senderId, notificationTemplate,
				"E-Mail", true);
	}

	/**
	 * Stops when the template is disabled or there is no release bean. Otherwise it builds the
	 * subject and body for the template, reduces the subject to plain text with Jsoup, picks the
	 * content type from the HTML setting, and hands over as module "Release" with sync false, so
	 * the mail is queued when the scheduler runs.
	 */
	private void getNotificationContentAndNotify(Long entityID, EntityBeanObject releaseBean, String toAddress,
			String ccAddress, Long senderId,
			String notificationTemplate, String mode, Boolean sendpartial) throws Exception {

		if (!APIFrameworkUtil.getNotificaitonTemplateDetails(notificationTemplate).optBoolean("isenabled")) {
			return;
		}

		if (releaseBean == null) {
			return;
		}

		JSONObject NotifyTemplateJson = this.getReleaseNotificationContent(releaseBean, notificationTemplate);

		if (NotifyTemplateJson != null) {
			String title = NotifyTemplateJson.optString("subject").trim();
			Document htmlDoc = Jsoup.parse(title);
			title = htmlDoc.text();
			String content = NotifyTemplateJson.optString("description");
			String contentType = HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()
					? "text/html"
							: "text/plain";
					notify(entityID, toAddress, ccAddress, title, content, senderId, notificationTemplate, "Release", mode,
							contentType, false, true);
		}

	}

	/**
	 * Short form that picks the content type from the HTML setting and sends asynchronously with
	 * partial sending on.
	 */
	public void notify(Long entityID, String toAddress, String ccAddress, String subject, String content, Long senderID,
			String notifyTemplate, String mode) throws Exception {
		String contentType = HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification() ? "text/html"
				: "text/plain";
		this.notify(entityID, toAddress, ccAddress, subject, content, senderID, notifyTemplate, "Release", mode,
				contentType,
				false, true);
	}

	/**
	 * Throws when outgoing mail is not configured. Otherwise it filters recipients through
	 * checkForIntelligentNotification and drops duplicate addresses. It sends nothing when neither
	 * to nor cc remains. A non-sync call with the job scheduler running is queued as a
	 * RELEASE_NOTIFICATION_JOB; otherwise the message is sent at once.
	 */
	public void notify(Long entityID, String toAddress, String ccAddress, String subject, String content, Long senderID,
			String notifyTemplate, String module, String mode, String contentType, Boolean sync, Boolean sendPartial)
					throws Exception {
		if (!ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
			LOGGER.log(Level.WARNING, "Oops!!! Outgoing mail server is not configured. Not sending mail.");
			throw new SDPAPIException("mail.warning", "", 4001, new ArrayList());
		} else {
			toAddress = HdServiceDeskUtil.getInstance().checkForIntelligentNotification(toAddress,
					notifyTemplate, mode);
			toAddress = StringUtil.getInstance().removeDuplicateString(toAddress, ",");
			if (toAddress == null && ccAddress == null) {
				return;
			}
			if (!sync && JobScheduler.isJobSchedulerRunning()) {
				JSONObject jobInputJson = new JSONObject();
				jobInputJson.put("ENTITY_NAME", "Release");
				jobInputJson.put("NOTIFY_FROM", "ReleaseDetails");
				JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
				HashMap data = new HashMap();
				data.put("module", module);
				data.put("entityid", entityID);
				data.put("toaddress", toAddress);
				data.put("subject", subject);
				data.put("content", content);
				data.put("notifyTemplate", notifyTemplate);
				data.put("mode", mode);

				// E-Mail jobs carry cc, content type and the partial-send flag; other modes put
				// the template on the job input and the sender as "userid".
				if ("E-Mail".equals(mode)) {
					data.put("ccaddress", ccAddress);
					data.put("contenttype", contentType);
					data.put("sendpartial", sendPartial);
				} else {
					jobInputJson.put("notifyTemplate", notifyTemplate);
					data.put("userid", senderID);
				}

				JobInput jobInput = new JobInput(jobInputJson);
				jobInputObjectStore.addObject("Data", data);
				JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore,
						JobExecutorEnum.RELEASE_NOTIFICATION_JOB);
			} else {
				this.notifyAndPopulateDo(mode, module, entityID, toAddress, ccAddress, subject, content, senderID,
						contentType, notifyTemplate, sendPartial);
			}

		}
	}

	/**
	 * Sends by SMS when mode is "SMS" and by mail otherwise. A non-null message id means it was
	 * sent, and the notification is then recorded with the type remapped through
	 * NOTIFICATIONCONTENT_TYPE_VS_NOTIFICATION_TYPE_MAP. Exceptions are logged and swallowed, so
	 * callers are not told about failures.
	 */
	public void notifyAndPopulateDo(String mode, String module, Long entityID, String toAddress, String ccAddress,
			String subject, String content, Long senderID, String contentType, String notifyType, boolean sendPartial)
					throws Exception {
		try {
			String messageId = "";
			if (!mode.equals("SMS")) {
				messageId = NotificationFactory.getInstance().sendMailNotification(null, toAddress, subject, content,
						ccAddress, contentType,
						null, null, null, null, null, module, entityID, sendPartial);
			} else {
				messageId = NotificationFactory.getInstance().sendSMSNotification(module, entityID, toAddress, subject,
						content, senderID);
			}

			if (messageId != null) {
				notifyType = NOTIFICATIONCONTENT_TYPE_VS_NOTIFICATION_TYPE_MAP.containsKey(notifyType)
						? NOTIFICATIONCONTENT_TYPE_VS_NOTIFICATION_TYPE_MAP.get(notifyType)
								: notifyType;
				NotificationFactory.getInstance().populateNotificationWithModule(senderID, subject, content, notifyType,
						messageId, toAddress, ccAddress, null, null, module, entityID, null);

			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage());
			e.printStackTrace();
		}

	}
	/*
	 * Get mail ids from notification placeholder
	 */
	private Set<String> getMailIdsForNotificationPlaceHolder(String user, EntityBeanObject entityObj)
	{
		// Returns at most one address: the email_id of the user field named by user. A null bean,
		// a missing field or a blank address gives an empty set. The passed bean is marked
		// partial, and the caller's bean keeps that change.
		Set<String> userSet = new HashSet<String>();
		if(entityObj != null)
		{
			entityObj.setPartialObject(true);
			if(entityObj.getEntityBeanObject(user) != null)
			{
				String mailid = (String) entityObj.getJSONObject(user).optString("email_id");
				if(mailid != null && !mailid.equals(""))
				{
					userSet.add(mailid);
				}
			}
		}
		return userSet;
	}

	/**
	 * For each role id, collects the notify address of every listed user and, after the last user,
	 * sends one mail for that role with the role's details merged in as "release_role". Roles with
	 * no users or no addresses send nothing.
	 */
	private void notifyRoles(String notificationTemplate, EntityBeanObject relBeanObj, Long releaseID, HashMap<Long, ArrayList> roles)
			throws Exception {
		if (roles != null && !roles.isEmpty()) {
			Iterator<Long> it = roles.keySet().iterator();
			while (it.hasNext()) {
				Long roleid = it.next();
				ArrayList<Long> users = roles.get(roleid);
				ArrayList<String> mailIDList = new ArrayList();
				EntityBeanObject roleObj = ReleaseAdminUtil.getInstance().getReleaseRoleDetails(roleid, true);
				String to = null;
				for (int i = 0; i < users.size(); i++) {
					Long usrId = users.get(i);
					to = NotificationFactory.getInstance().getNotifyToAddress(usrId,
							"E-Mail");
					if (to != null && !to.equals("")) {
						mailIDList.add(to);
					}
					if (i == users.size() - 1) {
						if (mailIDList.size() > 0) {
							notify(releaseID, relBeanObj, StringUtils.join(mailIDList, ","), null, notificationTemplate,
									"release_role",
									roleObj);
						}
					}
				}
			}
		}
	}

	/**
	 * Reads SITEID straight from ReleaseDetails. When no row exists or the query fails, the
	 * exception is logged and null is returned.
	 */
	public Long getSIteIdForRelease(Long releaseid) { 
		Long siteId = null;
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReleaseDetails"));
			sql.addSelectColumn(Column.getColumn("ReleaseDetails", "SITEID"));
			sql.addSelectColumn(Column.getColumn("ReleaseDetails", "RELEASEID"));
			Criteria c = new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), releaseid, 0);
			sql.setCriteria(c);
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			siteId = (Long)dob.getRow("ReleaseDetails").get("SITEID");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"ReleaseUtil.getSiteIdForchange() : Exception while getting sitedid for change {0} ", releaseid);
			e.printStackTrace();
		}

		return siteId;
	}

	/**
	 * Builds an unsaved ReleaseHistory row without a description; the caller adds it to a
	 * DataObject and persists it.
	 */
	public Row createHistoryRow(Object id, Long userId, String updateType) throws Exception
	{
		String historyTable = "ReleaseHistory";
		String colName = "RELEASEID";
		Row historyRow = new Row(historyTable);
		historyRow.set(colName, id);
		historyRow.set("OPERATIONOWNERID", userId);
		historyRow.set("OPERATIONTIME", System.currentTimeMillis());
		historyRow.set("OPERATION", updateType);
		return historyRow;
	}

	/**
	 * Builds an unsaved ReleaseHistoryDiff row tied to the given history id.
	 */
	public Row createHistoryDiffRow(Object historyId, String columnName, String prevValue, String currentValue)
	{
		String diffTable = "ReleaseHistoryDiff";
		Row updatedRow = new Row(diffTable);
		updatedRow.set("HISTORYID", historyId);
		updatedRow.set("COLUMNNAME", columnName);
		updatedRow.set("PREV_VALUE", prevValue);
		updatedRow.set("CURRENT_VALUE", currentValue);
		return updatedRow;
	}

	/**
	 * Applies an approval action by invoking an UPDATE on the approval entity under its release
	 * and level path. The lowercased action is passed as the operation name, and the input carries
	 * the comments and the AI-origin flag.
	 */
	public void updateApprovalDetails(Long approvalId, Long approvalLevelId, Long releaseID, String approvalAction, String comments, Long userId, boolean fromZia) throws Exception {

		String url = "/releases/"+releaseID+"/"+"approval_levels"+"/"+approvalLevelId+"/"+"approvals";
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);
		JSONObject inputData = new JSONObject();
		JSONObject actionJSON = new JSONObject();
		actionJSON.put("comments", comments);
		actionJSON.put("fromZia", fromZia);
		inputData.put("approval", actionJSON);
		SDPAPIUtil.invokeAPICall("approval", approvalId, EntityOperation.UPDATE,
				inputData, navInfo, approvalAction.toLowerCase(), true, userId, false, null);
	}

	/**
	 * Copies every downtime of the associated change into new ReleaseDownTimeDetails rows for the
	 * release, with TIME_TYPE "SCHEDULED_ACTUAL", inside the same DataObject. The caller persists
	 * them together with the association. Only the first ReleaseToChanges row is used, and errors
	 * are logged.
	 */
	public void copyChangeDownTimesToRelease(DataObject obj)
	{
		try
		{
			Long releaseId = (Long)obj.getFirstRow("ReleaseToChanges").get("RELEASEID");
			Long changeId = (Long)obj.getFirstRow("ReleaseToChanges").get("CHANGEID");

			SelectQuery sql = new SelectQueryImpl(Table.getTable("Change_DownTimeDetails"));
			sql.setCriteria(new Criteria(Column.getColumn("Change_DownTimeDetails", "CHANGEID"), changeId, 0));
			sql.addSelectColumn(Column.getColumn("Change_DownTimeDetails", "*"));
			DataObject downtimes = DataAccessUtil.getInstance().get(sql);

			if(!downtimes.isEmpty())
			{
				Iterator it = downtimes.getRows("Change_DownTimeDetails");
				while(it.hasNext())
				{
					Row downtime = (Row)it.next();
					Row copiedDtRow = new Row("ReleaseDownTimeDetails");
					copiedDtRow.set("DESCRIPTION", downtime.get("DESCRIPTION"));
					copiedDtRow.set("STARTTIME", downtime.get("STARTTIME"));
					copiedDtRow.set("ENDTIME", downtime.get("ENDTIME"));					
					copiedDtRow.set("TIME_TYPE", "SCHEDULED_ACTUAL");
					copiedDtRow.set("RELEASEID", releaseId);			
					obj.addRow(copiedDtRow);
				}		
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "An error occurred while copying downtimes" , e.getMessage());
		}

	}

	/**
	 * Records a failed operation as a ReleaseHistory row owned by the system user and saves it at
	 * once. The history row gets a diff row for column and message, plus "cause", "field" and
	 * "errorCode" diff rows when those are non-null. Exceptions are printed rather than thrown.
	 */
	public void addHistoryEntryForFailure(Long releaseId, String opetaion, String message, String desc, String column, String errorCode, String cause, String field) throws Exception
	{
		try
		{
			Long technicianID = ServiceDeskUtil.getInstance().getSystemUser();
			Row historyRow = new Row("ReleaseHistory");
			historyRow.set("RELEASEID", releaseId);
			historyRow.set("OPERATIONOWNERID", technicianID);
			historyRow.set("OPERATION", opetaion);
			historyRow.set("OPERATIONTIME", System.currentTimeMillis());
			historyRow.set("DESCRIPTION", desc);
			DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
			historyDO.addRow(historyRow);
			Row historyDiffRow = new Row("ReleaseHistoryDiff");					
			historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
			historyDiffRow.set("COLUMNNAME", column);				
			historyDiffRow.set("CURRENT_VALUE", message);	
			historyDO.addRow(historyDiffRow);
			if(cause != null)
			{
				Row historyDiffRow2 = new Row("ReleaseHistoryDiff");					
				historyDiffRow2.set("HISTORYID", historyRow.get("HISTORYID"));
				historyDiffRow2.set("COLUMNNAME", "cause");				
				historyDiffRow2.set("CURRENT_VALUE", cause);
				historyDO.addRow(historyDiffRow2);
			}	
			if(field != null)
			{
				Row historyDiffRow3 = new Row("ReleaseHistoryDiff");					
				historyDiffRow3.set("HISTORYID", historyRow.get("HISTORYID"));
				historyDiffRow3.set("COLUMNNAME", "field");				
				historyDiffRow3.set("CURRENT_VALUE", field);
				historyDO.addRow(historyDiffRow3);
			}	
			if(errorCode != null)
			{
				Row historyDiffRow3 = new Row("ReleaseHistoryDiff");					
				historyDiffRow3.set("HISTORYID", historyRow.get("HISTORYID"));
				historyDiffRow3.set("COLUMNNAME", "errorCode");				
				historyDiffRow3.set("CURRENT_VALUE", errorCode);
				historyDO.addRow(historyDiffRow3);
			}	
			ResourcesUtil.getInstance().add(historyDO);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns false without release tab access. For an asset or component CI, it searches releases
	 * linked to either its resource id or the CI id. For a service CI, it searches by the first
	 * service id. Asking for one row is enough, since any count above 0 means true.
	 */
	public Boolean renderReleaseInCMDBAssoc(long ciId) throws Exception
	{
		// ciId may belong to an asset/component or to a service
		if (!ReleaseAuthUtil.getInstance().canAccessReleaseTab())
		{
			return false;
		}

		JSONObject searchRule = null;
		CMDBUtil cmdbUtil = CMDBUtil.getInstance();
		Long ciTypeId = cmdbUtil.getCITypeId(ciId);

		if (cmdbUtil.isAssetOrComponent(ciTypeId))
		{
			JSONObject assetCriteria = RuleParser.getCriteriaObject("assets.id", cmdbUtil.getResourceID(ciId), 0);
			JSONObject ciCriteria = RuleParser.getCriteriaObject("configuration_items.id", ciId, 0);
			searchRule = RuleParser.combine(assetCriteria, ciCriteria, " OR ");
		}
		else if (CMDBUtil.checkIfCITypeIsService(ciTypeId))
		{
			ArrayList serviceId = ServiceDeskUtil.getInstance().getServiceIDsForCIs(new ArrayList(Arrays.asList(ciId)));
			searchRule = RuleParser.getCriteriaObject("services.id", serviceId.get(0), 0);
		}

		JSONObject listInfo = new JSONObject();
		listInfo.put("fields_required", new JSONArray().put("id"));
		listInfo.put("search_criteria", searchRule);
		listInfo.put("row_count", 1);

		JSONObject result = SDPAPIUtil.invokeListAPICall("release", listInfo, Entity.getByName("release").getPath(), ServiceDeskUtil.getInstance().getUserId(), true, false).er.getResultJSON(EntityOperation.GET);
		if (result.has("list_info") && result.optJSONObject("list_info").optLong("row_count") > 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * Returns the sets of CI ids added and removed between the old and new sets. Example: old
	 * {1,2,3}, new {2,3,4,5} gives added {4,5}. Since 2 differs from the size gap 1, removals
	 * exist, so removed is {1}. With equal sizes, old {1,2} and new {2,3} give added {3} and
	 * removed {1}. Identical sets give two empty sets.
	 */
	public JSONObject getCIDiff(HashSet oldCIObj, HashSet newCIObj) {

		JSONObject ciObj = new JSONObject(); // obj in format : { addedCIs: [], removedCIs: [] }

		HashSet addedCIs = new HashSet();
		HashSet removedCIs = new HashSet();

		if (oldCIObj.size() < newCIObj.size())  // CI's added
		{
			// Get the added CI id list 
			addedCIs = new HashSet(newCIObj);
			addedCIs.removeAll(oldCIObj);

			// Some old CIs were also removed
			if (addedCIs.size() != newCIObj.size() - oldCIObj.size()) {
				// Get the removed CI id list
				removedCIs = new HashSet(oldCIObj);
				removedCIs.removeAll(newCIObj);
			}
		}
		else if (oldCIObj.size() > newCIObj.size()) // Ci's removed
		{
			// Get the removed CI id list 
			removedCIs = new HashSet(oldCIObj);
			removedCIs.removeAll(newCIObj);

			// Some new CIs were also added
			if (removedCIs.size() != oldCIObj.size() - newCIObj.size()) {
				// Get the newly added CI id list 
				addedCIs = new HashSet(newCIObj);
				addedCIs.removeAll(oldCIObj);
			}

		}
		else if (oldCIObj.size() == newCIObj.size() && !oldCIObj.containsAll(newCIObj)) {

			// Get the newly added CI id list 
			addedCIs = new HashSet(newCIObj);
			addedCIs.removeAll(oldCIObj);

			// Get the removed CI id list 
			removedCIs = new HashSet(oldCIObj);
			removedCIs.removeAll(newCIObj);
		}

		ciObj.putOpt("addedCIs", addedCIs);
		ciObj.putOpt("removedCIs", removedCIs);

		return ciObj;
	}

	/**
	 * Gathers CI ids from the bean's assets (through each asset's "ci" id), from configuration
	 * items of asset or component type only, and from the CIs of associated services. All three
	 * arrays must be present, and ids are expected as strings.
	 */
	public HashSet<Long> getAssociatedCIIds(EntityBeanObject beanObj) throws Exception {

		JSONArray assetObj = (JSONArray) beanObj.optJSONArray("assets");
		JSONArray ciObj = (JSONArray) beanObj.optJSONArray("configuration_items");
		JSONArray servicesObj = (JSONArray) beanObj.optJSONArray("services");

		HashSet<Long> ciSet = new HashSet();

		for (int i = 0; i < assetObj.length(); i++)
		{
			ciSet.add(Long.parseLong((String) ((EntityBeanObject) ((AssetBean) assetObj.get(i)).get("ci")).get("id")));
		}

		// Keep only CI ids of assets or components
		for (int i = 0; i < ciObj.length(); i++)
		{
			Long ciId = Long.parseLong((String) ((EntityBeanObject) ciObj.get(i)).get("id"));
			if (CMDBUtil.getInstance().isAssetOrComponent(CMDBUtil.getInstance().getCITypeId(ciId)))
			{
				ciSet.add(ciId);
			}
		}

		// Add CIs related to services associated
		if (!(servicesObj.isEmpty()))
		{
			ArrayList serviceIds = new ArrayList();

			for (int i = 0; i < servicesObj.length(); i++)
			{
				serviceIds.add((servicesObj.getJSONObject(i)).get("id"));
			}

			ArrayList<Long> ciIds = ServiceDeskUtil.getInstance().getCIIDsForServices(serviceIds);
			ciSet.addAll(ciIds);
		}

		return ciSet;
	}

	/**
	 * Returns the ids of the statuses under the named stage whose status_type matches the given
	 * types. If the list call does not finish with SUCCESS, the list is empty.
	 */
	public ArrayList getReleaseStatusIds(String stageName, String[] statusType) throws Exception {

		ArrayList statusId = new ArrayList();
		JSONObject listInfo = new JSONObject();
		JSONObject searchCriteria = RuleParser.getCriteriaObject("status_type", statusType, 8);
		listInfo.put("search_criteria", searchCriteria);
		listInfo.put("fields_required", new JSONArray(Arrays.asList(new String[]{"id"})));
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("release_status", listInfo,
				"/release_stages/" + ReleaseAdminUtil.getInstance()
				.getStageId(stageName) + "/" + "statuses", null, true, true);

		if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {

			JSONArray statusList = (JSONArray) (((JSONObject) apiRequest.er.getResultJSON(EntityOperation.GET)).optJSONArray("statuses"));

			for (int i = 0; i < statusList.length(); i++) {
				statusId.add(((EntityBeanObject) statusList.get(i)).get("id"));
			}
		}

		return statusId;
	}
}
