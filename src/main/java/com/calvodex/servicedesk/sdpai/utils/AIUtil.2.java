package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIUtil {
	private static Logger logger = Logger.getLogger(AIUtil.class.getName());

	public static JSONObject getAIProperties() throws Exception {
		JSONObject aiJSON = new JSONObject();
		DataObject propDO = getAIPropertiesDO();
		Iterator itr = propDO.getRows("AI_Properties");
		while (itr.hasNext()) {
			Row aiRow = (Row) itr.next();
			// If a property name repeats, the later row overwrites the earlier one.
			aiJSON.put((String) aiRow.get("PROPNAME"), (String) aiRow.get("PROPVALUE"));
		}
		return aiJSON;
	}

	public static String getAIProperty(final String key) throws Exception {
		// All properties are reloaded on each call. Returns null for an absent key.
		JSONObject aiJSON = getAIProperties();
		if (aiJSON.has(key)) {
			return (String) aiJSON.get(key);
		}
		return null;
	}

	public static String getAssociatedUserRole(final Long woId) throws Exception {
		Long requesterId = null, ownerId = null;
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		Join join1 = new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" },
				new String[] { "WORKORDERID" }, 1);
		query.addJoin(join1);
		query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		query.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
		query.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
		query.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
		Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0);
		query.setCriteria(criteria);
		DataObject dobj = ResourcesUtil.getInstance().get(query);
		if (dobj.containsTable("WorkOrder")) {
			Row woRow = dobj.getRow("WorkOrder");
			requesterId = (Long) woRow.get("REQUESTERID");
		}
		if (dobj.containsTable("WorkOrderStates")) {
			Row wosRow = dobj.getRow("WorkOrderStates");
			ownerId = (Long) wosRow.get("OWNERID");
		}
		Long login_userID = HdServiceDeskUtil.getInstance().getUserId();
		// The requester check runs first, so a user who is both requester and owner is reported as
		// "requester". Returns null when neither matches or no user is logged in.
		if ((login_userID != null) && (requesterId != null) && (login_userID.compareTo(requesterId) == 0)) {
			return "requester";
		} else if ((login_userID != null) && (ownerId != null) && (login_userID.compareTo(ownerId) == 0)) {
			return "owner";
		}
		return null;
	}

	/**
	 * This method to discard the AI Suggestion
	 * 
	 * @param woId, the workorder ID
	 * @param action, the suggestion action (categoryprediction or templateprediction)
	 * @param tempId, description recorded in the ZIA history when a technician discards
	 * @throws Exception
	 */
	public static void discardAISuggestion(final Long woId, String action, String tempId) throws Exception {
		String userRole = getAssociatedUserRole(woId);
		logger.log(Level.INFO, "userrole::" + userRole);
		// Any action other than "categoryprediction", in any case, is treated as "template". Apply
		// maps the other way, so an unknown value means "template" here but "category" there.
		if (action.equalsIgnoreCase("categoryprediction")) {
			action = "category";
		} else {
			action = "template";
		}
		// Requesters set ISUSER_DISCARDED without writing history. Owners set ISTECH_DISCARDED and
		// record ZIA_SUGGESTION_REJECTED with tempId. Any other user touches no discard row and
		// only updates the discard cache, and only for templates.
		if ((userRole != null) && (userRole.equals("requester"))) {
			Criteria discCri = new Criteria(Column.getColumn("AI_WODiscardDetails", "WORKORDERID"), woId, 0);
			discCri = discCri.and(new Criteria(Column.getColumn("AI_WODiscardDetails", "ACTION"), action, 0));
			DataObject discardDO = ResourcesUtil.getInstance().get("AI_WODiscardDetails", discCri);
			if (discardDO.isEmpty()) {
				discardDO = ResourcesUtil.getInstance().constructDataObject();
				Row row = new Row("AI_WODiscardDetails");
				row.set("WORKORDERID", woId);
				row.set("ACTION", action);
				row.set("ISUSER_DISCARDED", true);
				discardDO.addRow(row);
				ResourcesUtil.getInstance().add(discardDO);
			} else {
				Row row = discardDO.getRow("AI_WODiscardDetails");
				row.set("ISUSER_DISCARDED", true);
				discardDO.updateRow(row);
				ResourcesUtil.getInstance().update(discardDO);
			}
		} else if ((userRole != null) && (userRole.equals("owner"))) {
			Criteria discCri = new Criteria(Column.getColumn("AI_WODiscardDetails", "WORKORDERID"), woId, 0);
			discCri = discCri.and(new Criteria(Column.getColumn("AI_WODiscardDetails", "ACTION"), action, 0));
			DataObject discardDO = ResourcesUtil.getInstance().get("AI_WODiscardDetails", discCri);
			if (discardDO.isEmpty()) {
				discardDO = ResourcesUtil.getInstance().constructDataObject();
				Row row = new Row("AI_WODiscardDetails");
				row.set("WORKORDERID", woId);
				row.set("ACTION", action);
				row.set("ISTECH_DISCARDED", true);
				discardDO.addRow(row);
				ResourcesUtil.getInstance().add(discardDO);
			} else {
				Row row = discardDO.getRow("AI_WODiscardDetails");
				row.set("ISTECH_DISCARDED", true);
				discardDO.updateRow(row);
				ResourcesUtil.getInstance().update(discardDO);
			}
			createZiaHistory(woId, HdServiceDeskUtil.getInstance().getUserId(), "ZIA_SUGGESTION_REJECTED", tempId);
		} else {
			if (action.equals("template")) {
				updateDiscardCache(woId, HdServiceDeskUtil.getInstance().getUserId());
			}
		}
		// The remind-later cache entry is cleared on every path, whatever the role.
		removeRemindLaterCache(woId, HdServiceDeskUtil.getInstance().getUserId());
	}

	public static void applyAISuggestion(final Long woId, String action) throws Exception {
		// Any action other than "templateprediction", in any case, is treated as "category".
		if (action.equalsIgnoreCase("templateprediction")) {
			action = "template";
		} else {
			action = "category";
		}
		Criteria criteria = new Criteria(Column.getColumn("AI_WODiscardDetails", "WORKORDERID"), woId, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("AI_WODiscardDetails", "ACTION"), action, 0));
		DataObject discardDO = ResourcesUtil.getInstance().get("AI_WODiscardDetails", criteria);
		if (discardDO.isEmpty()) {
			// The new row goes into the DataObject returned by the lookup, which matched no rows.
			Row row = new Row("AI_WODiscardDetails");
			row.set("WORKORDERID", woId);
			row.set("ACTION", action);
			row.set("IS_APPLIED", true);
			discardDO.addRow(row);
			ResourcesUtil.getInstance().add(discardDO);
		} else {
			Row row = discardDO.getRow("AI_WODiscardDetails", criteria);
			row.set("IS_APPLIED", true);
			discardDO.updateRow(row);
			ResourcesUtil.getInstance().update(discardDO);
		}
		createZiaHistory(woId, HdServiceDeskUtil.getInstance().getUserId(), "ZIA_SUGGESTION_APPLIED");
		removeRemindLaterCache(woId, HdServiceDeskUtil.getInstance().getUserId());
	}

	/**
	 * The action is stored as given, not normalized, so callers must pass "category" or "template"
	 * for the row to match the ones written by discard and apply.
	 */
	public static void recommendAISuggestion(final Long woId, final Long templateId, String action, Long historyID)
			throws Exception {
		logger.log(Level.INFO, "inside recommend woid::" + woId + "::tempid::" + templateId);
		Criteria criteria = new Criteria(Column.getColumn("AI_WODiscardDetails", "WORKORDERID"), woId, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("AI_WODiscardDetails", "ACTION"), action, 0));
		DataObject discardDO = ResourcesUtil.getInstance().get("AI_WODiscardDetails", criteria);
		if (discardDO.isEmpty()) {
			Row row = new Row("AI_WODiscardDetails");
			row.set("WORKORDERID", woId);
			row.set("ACTION", action);
			row.set("IS_RECOMMENDED", true);
			discardDO.addRow(row);
			ResourcesUtil.getInstance().add(discardDO);
		} else {
			Row row = discardDO.getRow("AI_WODiscardDetails", criteria);
			row.set("IS_RECOMMENDED", true);
			discardDO.updateRow(row);
			ResourcesUtil.getInstance().update(discardDO);
		}
		// A WorkOrderHistoryDiff row marks the given history entry as ZIA_RECOMMENDED.
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
		woHistoryDiffRow.set("COLUMNNAME", "ZIA_RECOMMENDED");
		woHistoryDiffRow.set("HISTORYID", historyID);
		historyDO.addRow(woHistoryDiffRow);
		ResourcesUtil.getInstance().add(historyDO);
	}

	/**
	 * Returns true only if every status, access and role check passes. Any failed check returns
	 * false.
	 */
	public static boolean getStatusRoleCheckForZia(long woId, boolean isInternalCall, Long loggedInUser)
			throws Exception {
		boolean showSuggestion = true;
		ArrayList completedStatusIds = StatusUtil.getInstance().getCompletedStatusIDs();
		DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woId);
		Row wosRow = woDO.getRow("WorkOrderStates");
		Long currentStatus = wosRow.getLong("STATUSID");
		boolean isReOpened = wosRow.getBoolean("REOPENED");
		// The request counts as trash when ISPARENT is false, and then no suggestion is shown.
		boolean isTrash = !woDO.getRow("WorkOrder").getBoolean("ISPARENT");

		Long currentApprStatus = wosRow.getLong("APPR_STATUSID");
		// Suggestions are shown only when the request is not trash, not reopened, not in a
		// completed status and has no approval status.
		if (!isTrash && !isReOpened && !completedStatusIds.contains(currentStatus) && (currentApprStatus == null)) {

			// An internal call skips the access check, but the role checks below still apply.
			if (isInternalCall || WorkOrderUtil.getInstance().checkUserAccessPersmission(woId, woDO)) {

				if (MDHUsers.getInstance().isPortalTechnician(loggedInUser)) {
					String[] rolesToHave = { "CreateRequests", "ModifyRequests" };
					if (!HdServiceDeskUtil.getInstance().isUserContainsRole(rolesToHave, loggedInUser, true)) {
						showSuggestion = false;
					}
				} else if (!HdServiceDeskUtil.getInstance()
						.allowedToModifyRequest(woId, "Requester", woDO, false).equals(1L)) {
					showSuggestion = false;
				}
			} else {
				showSuggestion = false;
			}
		} else {
			showSuggestion = false;
		}
		return showSuggestion;
	}

	/**
	 * 
	 * @param woId
	 * @param action
	 *            Suggestion action for which zia suggestion has to be fetched
	 * @param isInternalCall
	 *            skips the user access permission check when true
	 * @param loggedInUser
	 * @return
	 * @throws Exception
	 */
	public static boolean canProceedAISuggestion(final long woId, String action, boolean isInternalCall,
			Long loggedInUser) throws Exception {
		boolean canProceed = true;

		boolean isUserDiscarded = false, isTechDiscarded = false, isRecommended = false, isApplied = false;
		// The status and role check runs before anything else, so a request that fails it never
		// reaches the discard lookup.
		boolean statusRoleCheckForSuggestion = getStatusRoleCheckForZia(woId, isInternalCall, loggedInUser);
		
		if (statusRoleCheckForSuggestion) {

			String associatedRole = getAssociatedUserRole(woId);

			if (action.equalsIgnoreCase("categoryprediction")) {
				action = "category";
			} else {
				action = "template";
			}
			JSONArray children = new JSONArray().put(new JSONObject().put("field", "action").put("condition", "=")
					.put("value", action).put("logical_operator", "AND"));
			JSONObject search_cri = new JSONObject().put("field", "workorder").put("condition", "=").put("value", woId);
			search_cri.put("children", children);
			JSONObject list_info = new JSONObject();
			list_info.put("search_criteria", search_cri);

			JSONArray result = SDPAPIUtil.getJSONArrayForEntity("zia_wo_discarddetail", list_info, null, true, false);

			// Flags are read only when exactly one discard row matches; with zero or several rows
			// all four stay false and the suggestion is allowed to proceed.
			if (result.length() == 1) {
				final JSONObject discardDetails = result.optJSONObject(0);
				logger.log(Level.INFO, "discard details::" + discardDetails);
				// Each flag must be present as a JSON boolean, or get or the cast throws.
				isUserDiscarded = (boolean) discardDetails.get("is_user_discarded");
				isTechDiscarded = (boolean) discardDetails.get("is_tech_discarded");
				isRecommended = (boolean) discardDetails.get("is_recommended");
				isApplied = (boolean) discardDetails.get("is_applied");
			}

			// Applied, recommended or technician-discarded blocks every user, but a user discard
			// blocks only the requester. For example, with only is_user_discarded true, the
			// requester gets false while the owner gets true.
			if (isApplied || isRecommended) {
				canProceed = false;
			} else {
				if (("requester").equals(associatedRole) && isUserDiscarded) {
					canProceed = false;
				} else if (isTechDiscarded) {
					canProceed = false;
				}
			}
		} else {
			logger.log(Level.INFO, "Zia prediction is stopped based on its current status / approval status / Role");
			canProceed = false;
		}
		return canProceed;
	}

	/**
	 * return module dataobject
	 * 
	 * @return AI Module DO
	 * @throws Exception
	 */
	public static DataObject getZIAModuleDO() throws Exception {

		List tableNames = new ArrayList();
		tableNames.add("AI_Module");

		// The module DataObject is cached under a fixed key and tied to AI_Module.
		DataObject moduleDO = (DataObject) CacheUtil.getFromCache("ZIA_MODULE_DO");
		if (moduleDO == null) {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("AI_Module"));
			sql.addSelectColumn(Column.getColumn("AI_Module", "*"));
			moduleDO = ResourcesUtil.getInstance().get(sql);
			CacheUtil.addToCache("ZIA_MODULE_DO", moduleDO, tableNames);
		}
		return moduleDO;
	}

	/**
	 * get available ZIA action list with trained date and trained by name details
	 * 
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getZIAActionList() throws Exception {

		// The cached JSON is registered against every table it reads, including both accuracy
		// tables that are queried per module.
		List tableNames = new ArrayList();
		tableNames.add("AI_Module");
		tableNames.add("AI_TrainingDetail");
		tableNames.add("AI_TrainingJob");
		tableNames.add("AI_ZIAModel");
		tableNames.add("ZIA_CumulativeAccuracy");
		tableNames.add("AI_AccuracyDetails");

		// The result maps each module name to an array of objects keyed by action name. It is
		// built once and then served from the cache.
		JSONObject moduleObj = (JSONObject) CacheUtil.getFromCache("ZIA_MODULE_JSON");
		if (moduleObj == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AI_Module"));
			sql.addSelectColumn(Column.getColumn("AI_Module", "*"));
			sql.addSelectColumn(Column.getColumn("AI_TrainingJob", "*"));
			sql.addSelectColumn(Column.getColumn("AI_TrainingDetail", "*"));
			sql.addSelectColumn(Column.getColumn("AI_ZIAModel", "*"));
			SortColumn sc = new SortColumn(Column.getColumn("AI_Module", "MODULEID"), true);
			sql.addSortColumn(sc);

			Join join1 = new Join("AI_Module", "AI_TrainingJob", new String[] { "MODULEID" }, new String[] { "MODULEID" },
					1);
			sql.addJoin(join1);

			Join join2 = new Join("AI_TrainingJob", "AI_TrainingDetail", new String[] { "JOBID" },
					new String[] { "JOBID" }, 1);
			sql.addJoin(join2);

			Join join3 = new Join("AI_Module", "AI_ZIAModel", new String[] { "MODULEID" },
					new String[] { "MODULEID" }, 1);
			sql.addJoin(join3);

			DataObject moduleDO = ResourcesUtil.getInstance().get(sql);

			moduleObj = new JSONObject();

			JSONObject propObject, propertyObj = null;
			String actionname, moduleName = null;
			Long moduleId;
			JSONArray proparray = null;

			if (!moduleDO.isEmpty() && moduleDO.containsTable("AI_Module")) {
				Iterator moduleItr = moduleDO.getRows("AI_Module");
				while (moduleItr.hasNext()) {
					propObject = new JSONObject();
					actionname = null;
					Row modRow = (Row) moduleItr.next();
					moduleId = (Long) modRow.get("MODULEID");
					moduleName = (String) modRow.get("MODULENAME");
					propertyObj = new JSONObject();
					// Modules sharing a MODULENAME collect into one array. Entries follow MODULEID
					// order because of the sort above.
					if (moduleObj.has(moduleName)) {
						proparray = moduleObj.getJSONArray(moduleName);
					} else {
						proparray = new JSONArray();
					}
					actionname = (String) modRow.get("ACTIONNAME");

					propertyObj.put("actionname", (String) modRow.get("ACTIONNAME"));
					propertyObj.put("displayname", (String) modRow.get("DISPLAYNAME"));
					propertyObj.put("is_training_enabled", (Boolean) modRow.get("TRAINING_ENABLED"));
					propertyObj.put("is_action_enabled", (Boolean) modRow.get("ACTION_ENABLED"));
					propertyObj.put("is_default_training", (Boolean) modRow.get("IS_DEFAULT_TRAINING"));

					Long trainingId = null;

					if (moduleDO.containsTable("AI_ZIAModel")) {
						// Only the enabled model for this module supplies trainedon, trainedby and
						// the training id. Without one, trainingId stays null.
						Criteria modelCri = new Criteria(Column.getColumn("AI_ZIAModel", "ENABLED"), true, 0);
						modelCri = modelCri.and(new Criteria(Column.getColumn("AI_ZIAModel", "MODULEID"), moduleId, 0));
						Row modelRow = moduleDO.getRow("AI_ZIAModel", modelCri);
						if (modelRow != null) {
							trainingId = (Long) modelRow.get("TRAININGID");

							/* Get Training Details */
							Long lastupdatetime = (Long) modelRow.get("LASTUPDATETIME");
							Long lastupdatedby = (Long) modelRow.get("LASTUPDATEDBY");

							String userName = HdServiceDeskUtil.getInstance().getUserName(new Long(lastupdatedby));
							String timeToDisplay = DateTime.longdateToString(lastupdatetime, "yyyy-MM-dd HH:mm:ss");
							propertyObj.put("trainedon", timeToDisplay);
							propertyObj.put("trainedby", userName);
						}
					}

					/* Get training status */
					if (moduleDO.containsTable("AI_TrainingDetail")) {
						Criteria trCri = new Criteria(Column.getColumn("AI_TrainingDetail", "TRAININGID"), trainingId,
								0);
						Row trRow = moduleDO.getRow("AI_TrainingDetail", trCri);
						if (trRow != null) {
							String status = (String) trRow.get("STATUS");
							propertyObj.put("trainingstatus", status);
						}
					}

					/* By Default cumulative accuracy queries are taken from ZIA_CumulativeAccuracy table */
					String accuracyTable = "ZIA_CumulativeAccuracy";
					String moduleIdColumn = "MODULEID";
					String accuracyOnColumn = "ACCURACY_ON";
					String accuracyColumn = "ACCURACY";

					// Category and template prediction read accuracy from AI_AccuracyDetails.
					// Every other action reads it from ZIA_CumulativeAccuracy. Column names are
					// the same in both tables.
					if (actionname.equalsIgnoreCase("categoryprediction")
							|| actionname.equalsIgnoreCase("templateprediction")) {
						accuracyTable = "AI_AccuracyDetails";
						moduleIdColumn = "MODULEID";
						accuracyOnColumn = "ACCURACY_ON";
						accuracyColumn = "ACCURACY";

					}

					/* Query to get the Accuracy of the ZIA */
					SelectQueryImpl accsql = new SelectQueryImpl(Table.getTable(accuracyTable));
					accsql.addSelectColumn(Column.getColumn(accuracyTable, "*"));
					Criteria accuracyCri = new Criteria(Column.getColumn(accuracyTable, moduleIdColumn), moduleId, 0);
					accsql.setCriteria(accuracyCri);
					// Only the first row after sorting on ACCURACY_ON is used as the module's
					// accuracy.
					SortColumn accsc = new SortColumn(Column.getColumn(accuracyTable, accuracyOnColumn), false);
					accsql.addSortColumn(accsc);
					DataObject accDO = ResourcesUtil.getInstance().get(accsql);

					Integer accuracy = 0;
					// The "accuracy" key is written only when accuracy rows exist. It holds 0 if
					// no first row is found.
					if (!accDO.isEmpty()) {
						Row accuracyRow = accDO.getFirstRow(accuracyTable);
						if (accuracyRow != null) {
							accuracy = (Integer) accuracyRow.get(accuracyColumn);
						}
						propertyObj.put("accuracy", accuracy);
					}

					propObject.put(actionname, propertyObj);
					proparray.put(propObject);

					moduleObj.put(moduleName, proparray);
				}
			}

			CacheUtil.addToCache("ZIA_MODULE_JSON", moduleObj, tableNames);
		}
		return moduleObj;
	}

	// to get the enabled suggestion actions
	public static ArrayList getZiaSuggestionList() throws Exception {
		ArrayList ziaAllowedList = new ArrayList();
		// Only action-enabled modules that are not default-training and have a default model ID
		// are listed. The same action name can appear more than once.
		Criteria cri = new Criteria(Column.getColumn("AI_Module", "IS_DEFAULT_TRAINING"), false, 0);
		cri = cri.and(new Criteria(Column.getColumn("AI_Module", "ACTION_ENABLED"), true, 0));
		DataObject moduleDO = ResourcesUtil.getInstance().get("AI_Module", cri);
		if (!moduleDO.isEmpty()) {
			Iterator itr = moduleDO.getRows("AI_Module");
			while (itr.hasNext()) {
				Row modRow = (Row) itr.next();
				String actionName = modRow.getString("ACTIONNAME");
				Long moduleId = modRow.getLong("MODULEID");
				String defaultModel = ZIAModelDAO.getInstance().getDefaultModelID(actionName, moduleId);
				if (defaultModel != null) {
					ziaAllowedList.add(actionName);
				}
			}
		}
		return ziaAllowedList;
	}

	/*
	 * Returns true, if there is atleast one action enabled module that has a
	 * default model
	 */
	public static Boolean canZiaSuggests() throws Exception {
		// This rebuilds the list from the database on each call.
		return getZiaSuggestionList().size() > 0;
	}

	public static boolean isZiaSuggestionEnabled(String action) throws Exception {
		// The match is exact and case-sensitive against ACTIONNAME, unlike the equalsIgnoreCase
		// checks elsewhere in this class.
		return getZiaSuggestionList().contains(action);
	}

}
