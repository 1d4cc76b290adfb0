package com.adventnet.servicedesk.change;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.change.form.ChangeConfigurationForm;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This class contains common methods used for Change business logic.
 * </p>
 * 
 * This class also implements the Singleton design pattern.
 */
public class ChangeManagementUtil {

	private static ChangeManagementUtil cmUtil = null;
	private static ChangeAdminUtil cmAdmin = null;
	private static Logger logger = Logger.getLogger(ChangeManagementUtil.class.getName());
	private ResourcesUtil rUtil = null;
	private ProblemAndChangeUtil pcUtil = null;
	public static ServiceDeskUtil serviceDeskUtil = null;
	public static NotificationUtil nUtil = null;
	public static CMQueryUtil cmQUtil = null;
	private static ChangeSLAUtil changeSLAUtil=null;

	public boolean sendEscalationNotification(Long changeId, Long escId, Long escalationTime,
			DataObject changeDetailsObj, DataObject escPipelineObj) throws Exception {
		logger.log(Level.FINE,
				"ChangeManagemeentUtil.sendEscalationNotification() :: changeId : " + changeId + ", escalation id : " + escId);
		boolean notified = false;
		String notifType = "Change_SLA";
		List<Long> toIds = new ArrayList<Long>();
		try {
			ArrayList<Long> roles = ChangeSLAUtil.getInstance().getRolesForEsclation(escId);
			toIds = getUsersForEscalation(changeId, roles, changeDetailsObj);
			logger.log(Level.FINE,
					"ChangeManagemeentUtil.sendEscalationNotification() :: Users for sending escalation notifications for change id : "
					+ changeId + ", escalation id : " + escId + ", recipient user ids : " + toIds);
			if (!toIds.isEmpty()) {
				ServiceDeskUtil.getInstance();
				// Without an MSP license the notification is always attempted. With one, changes
				// of inactive accounts are skipped.
				if (!ServiceDeskUtil.isMSPLicense() || !MSPFactory.getAccountUtil().isInactiveAccountChange(changeId)) {
					Row historyRow = pcUtil.createHistoryRow(changeId, 1l, "UPDATE", "Change");
					escPipelineObj.addRow(historyRow);

					HashMap<String, String> additionalParam = new HashMap<String, String>();
					String escLevel = changeSLAUtil.getEscalationLevel(escId).toString();
					ServiceDeskUtil serviceDeskUtil = ChangeManagementUtil.serviceDeskUtil;
					String escTime = ServiceDeskUtil.getTimeAsString(null, escalationTime, null);
					additionalParam.put("$SLAEscLevel", escLevel);
					additionalParam.put("$SLAEscTime", escTime);

					HashMap<Long, Long> userToNotificationIds = cmUtil.notifyUsingTemplate(toIds, changeId, notifType,
							changeDetailsObj, additionalParam, true);
					for (Long userId : userToNotificationIds.keySet()) {
						Long notId = userToNotificationIds.get(userId);
						// A null id means no notification was produced for that user, so the user
						// gets no diff row and does not count toward notified.
						if (notId != null) {
							notified = true;
							// Each recipient is recorded under a key built from the escalation
							// level, e.g. level 2 gives "SLA_ESC_NOTIF_2", with the user id as the
							// new value.
							Row historyDiffRow = pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "SLA_ESC_NOTIF_" + escLevel, null, userId.toString(),
									"Change");
							escPipelineObj.addRow(historyDiffRow);
						}

					}

					// The history row is added before sending because each diff row needs its
					// HISTORYID. If no user got a notification id, the row is removed again so no
					// empty history entry is kept.
					if (!notified) {
						escPipelineObj.deleteRow(historyRow);
					}
					logger.log(Level.FINE,
							"ChangeManagemeentUtil.sendEscalationNotification() :: Escalation notifications sent for change id " + changeId + " and escalation id " + escId);
					return notified;
				}
			}
			logger.log(Level.FINE,
					"ChangeManagemeentUtil.sendEscalationNotification() :: No users found for sending escalation notifications for change id : " + changeId + " and escalation id : " + escId);
			// Also reached when an MSP change belongs to an inactive account. Returning true marks
			// the pipeline row as handled even though nothing was sent, just as when no recipients
			// exist.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			String msg = "Exception while sending mail notification for Change SLA escalation for Escalation Id " + escId + " to User Id " + toIds;
			logger.log(Level.SEVERE, msg);
			// Returning false keeps this escalation out of the caller's success list.
			return false;
		}
	}

	public List<Long> sendAllEscalationNotifications(DataObject escPipelineObj) throws Exception {
		logger.log(Level.INFO, "ChangeManagementUtil.sendAllEscalationNotifications()");

		String escPipelineTable = "ChangeSLAEscPipeline";
		// The set drops duplicate change ids but keeps pipeline order, so each change's details
		// are fetched once even when it has several escalation rows.
		LinkedHashSet<Long> changeIds = new LinkedHashSet<Long>();

		Iterator itChange = escPipelineObj.getRows(escPipelineTable);
		while (itChange.hasNext()) {
			Row rowChange = (Row) itChange.next();
			Long changeId = (Long) rowChange.get("ITEMID");
			changeIds.add(changeId);
		}

		logger.log(Level.INFO, "ChangeManagementUtil.sendAllEscalationNotifications() :: changeIds for sending escalation notification : " + changeIds);
		// Holds the pipeline row ID column, not ESCALATIONID, so callers get back the rows that
		// were handled.
		List<Long> escIdsNotifiedSuccessfully = new ArrayList<Long>();
		for (Long changeId : changeIds) {
			logger.log(Level.FINE, "ChangeManagementUtil.sendAllEscalationNotifications() :: Sending escalation notifications for change id " + changeId);
			resetThreadLocal();
			setChangeDetailsInThreadLocal(null, changeId);
			DataObject changeDetailsObj = CMSubmission.getInstance().fetchChangeDetailsTable(changeId);
			Criteria critChangeId = new Criteria(Column.getColumn(escPipelineTable, "ITEMID"), changeId, 0);
			Iterator itEscRow = escPipelineObj.getRows(escPipelineTable, critChangeId);
			while (itEscRow.hasNext()) {
				Row rowEsc = (Row) itEscRow.next();
				Long escId = (Long) rowEsc.get("ESCALATIONID");
				Long id = (Long) rowEsc.get("ID");
				Long escalationTime = (Long) rowEsc.get("ESCALATIONTIME");
				try {
					boolean notified = false;
					// A failure on one escalation is logged and the loop moves on, so one bad row
					// does not stop the other changes or escalations.
					notified = cmUtil.sendEscalationNotification(changeId, escId, escalationTime, changeDetailsObj, escPipelineObj);
					if (notified) {
						escIdsNotifiedSuccessfully.add(id);
					}

				} catch (Exception e) {
					logger.log(Level.SEVERE, "ChangeManagementUtil.sendAllEscalationNotifications() :: Exception while escalating Change-" + changeId
							+ " to escalation-" + escId);
					e.printStackTrace();
				}
			}

		}
		return escIdsNotifiedSuccessfully;
	}

	public void checkAndMarkOverdueForAllChanges(Long escStartTime) throws Exception {
		Long methodStartTime = System.currentTimeMillis();
		logger.log(Level.FINER, "ChangeManagementUtil.checkAndMarkOverdueForAllChanges() start : " + new Date(methodStartTime));


		Criteria critSLADef = new Criteria(Column.getColumn("ChangeDetails", "SLAID"), null, 1);
		Criteria critNotOverdue = new Criteria(Column.getColumn("ChangeDetails", "ISOVERDUE"), false, 0);
		Criteria critSchEnd = new Criteria(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"), escStartTime, 7);
		// Status names must match the stored names exactly, including the spelling "Canceled".
		Long closeCompleted = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Completed");
		Long closeCancelled = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Canceled");
		Criteria critClosed = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCompleted, 0);
		critClosed = critClosed.or(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCancelled, 0));

		// Picks changes that have an SLA, are not yet overdue, meet the scheduled-end test against
		// escStartTime, and are not Completed or Canceled in the Close stage.
		Criteria finalCriteria = critSLADef.and(critNotOverdue).and(critSchEnd).and(critClosed.negate());
		DataObject changeDetails = cmQUtil.getAllChangeDO(finalCriteria);
		checkForOverdue(changeDetails, null, escStartTime, false);
		// checkForOverdue only changes the fetched rows, so this update is what persists the
		// overdue flags, all in one write.
		ResourcesUtil.getInstance().update(changeDetails);
		logger.log(Level.FINER, "ChangeManagementUtil.checkAndMarkOverdueForAllChanges() end : " + new Date(System.currentTimeMillis())
				+ "\nDuration for ChangeManagementUtil.checkAndMarkOverdueForAllChanges() : " + (System.currentTimeMillis() - methodStartTime.longValue()));

	}

	/**
	 * @param changeid
	 * @return the site id of the change, or null if it could not be fetched
	 */
	public Long getSIteIdForChange(Long changeid) {
		Long siteId = null;
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
			sql.addSelectColumn(Column.getColumn("ChangeDetails", "SITEID"));
			sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
			Criteria c = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeid, 0);
			sql.setCriteria(c);
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			// Any exception here is logged and null is returned, so callers must handle a null
			// site id.
			siteId = (Long) dob.getRow("ChangeDetails").get("SITEID");
		} catch (Exception e) {
			logger.log(Level.INFO, "ChangeManagementUtil.getSiteIdForchange() : Exception while getting sitedid for change {0} " , changeid);
			e.printStackTrace();
			
		}
		return siteId;
	}
	/**
	 * Method to clear closed changes from escalation pipeline
	 * 
	 * @throws Exception
	 */

	public void clearClosedChangesFromPipeline() throws Exception {
		logger.log(Level.FINER, "ChangeManagementUtil.clearClosedChangesFromPipeline() method start");
		try {
			Long closeCompleted = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Completed");
			Long closeCancelled = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Canceled");
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeSLAEscPipeline"));
			// Only pipeline columns are selected, so the join only filters by change status and
			// the result holds only pipeline rows.
			sq.addSelectColumn(Column.getColumn("ChangeSLAEscPipeline", "*"));
			sq.addJoin(new Join("ChangeSLAEscPipeline", "ChangeDetails", new Criteria(new Column("ChangeSLAEscPipeline", "ITEMID"),
					new Column("ChangeDetails", "CHANGEID"), 0), 2));
			Criteria closed = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCompleted, 0);
			closed = closed.or(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCancelled, 0));
			sq.setCriteria(closed);
			logger.log(Level.FINE, "ChangeManagementUtil.clearClosedChangesFromPipeline() :: Query for getting closed changes pipeline rows : " + RelationalAPI.getInstance().getSelectSQL(sq));
			DataObject dataObject = DataAccessUtil.getInstance().get(sq);
			// Only rows already loaded by the closed-status query can be deleted here. The update
			// below then removes them from the database.
			dataObject.deleteRows("ChangeSLAEscPipeline", new Criteria(new Column("ChangeSLAEscPipeline", "ITEMID"), -100, 1));
			logger.log(Level.FINER, "ChangeManagementUtil.clearClosedChangesFromPipeline() :: dataObject (with delete rows operation) : " + dataObject);
			ResourcesUtil.getInstance().update(dataObject);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while clearing closed changes in escalation pipeline : ");
			e.printStackTrace();
			// Unlike the other methods here, failures are rethrown after logging, so the caller
			// sees them.
			throw e;
		}
		logger.log(Level.INFO, "ChangeManagementUtil.clearClosedChangesFromPipeline() :: method end");
	}

	/**
	 * 
	 * @param hm
	 * @throws Exception
	 *             adding vip icon for MSP account
	 */
	public void getVipIconForMSP(HashMap hm) throws Exception {

		String reqstrName = UserAdminUtil.getInstance().getRequesterNameWithVIPIcon((String) hm.get("INITIATOR"), (Boolean) hm.get("ISVIPUSER"));

		// The map is changed in place. INITIATOR is replaced by the name returned for the VIP
		// flag.
		hm.put("INITIATOR", reqstrName);

	}
	
	public DataObject getChangeConfigurationDO() throws Exception {
		ArrayList tableNames = new ArrayList();
		tableNames.add("ChangeConfigurations");
		// The cache entry is tied to the ChangeConfigurations table. On a miss the whole table is
		// loaded and cached, so later parameter lookups read from memory.
		DataObject chgConfigurations = (DataObject) CacheUtil.getFromCache("CHANGE_CONFIGURATIONS", tableNames,true);
		if (chgConfigurations == null) {
			SelectQueryImpl configSql = new SelectQueryImpl(Table.getTable("ChangeConfigurations"));
			configSql.addSelectColumn(Column.getColumn("ChangeConfigurations", "*"));
			chgConfigurations = DataAccessUtil.getInstance().get(configSql);
			CacheUtil.addToCache("CHANGE_CONFIGURATIONS", chgConfigurations, tableNames);
		}
		logger.log(Level.FINER, "Change configurations ::"+chgConfigurations);
		return chgConfigurations;
	}
	 
public String getChangeConfigParamValue(String category, String parameter) {
		
		String result=null;
		try {
			DataObject changeConfigDO = getChangeConfigurationDO();
			
			Criteria categoryCrit = new Criteria(Column.getColumn("ChangeConfigurations", "CATEGORY"), category,
					0);
			Criteria parameterCrit = new Criteria(Column.getColumn("ChangeConfigurations", "PARAMETER"), parameter,
					0);

			Criteria finalCrit = categoryCrit.and(parameterCrit);
			// Any failure in the lookup is logged at INFO and turns into a null result, so callers
			// cannot tell a missing parameter from an error.
			Row configRow = changeConfigDO.getRow("ChangeConfigurations", finalCrit);
			result = (String) configRow.get("PARAMVALUE");
			return result;
		} catch (Exception e) {
			logger.log(Level.INFO, "Error while fetching changeConfigurations " +e);
		}
		return result;
	}
	
	public List<String> getUnwantedFieldsForChangeFAFR() {
		// The list from Arrays.asList has a fixed size. Adding or removing throws
		// UnsupportedOperationException.
		return Arrays.asList("STATUSCOMMENTS","DESCRIPTION");
	}
		
	public JSONArray getLabelDetails(Long userID) throws JSONException, Exception {
		JSONArray extraOptionArray = new JSONArray();
		JSONObject extraOption_allTech = new JSONObject();
		extraOption_allTech.put("id", UserAdminUtil.ALL_TECH_ID);
		// The array holds a single entry for all technicians. Its name is the localised text with
		// a "$" prefix, and it is flagged as a tag.
		extraOption_allTech.put("name", "$" + rUtil.getLocalisedValue(userID, "sdp.request.share.alltechs"));
		extraOption_allTech.put("isTag", true);
		extraOptionArray.put(extraOption_allTech);
		return extraOptionArray;
	}
	
	public void handleChangeNotification(HashMap bfKeyVals, DataObject changeDO) {
		try {
			Long changeID = (Long) changeDO.getFirstValue("ChangeDetails", "CHANGEID");
			ArrayList<Long> crtTechUsers = new ArrayList<Long>();

			// Fire notification for ChangeCreated event
			if (nUtil.isNotificationEnabled("ChangeCreated")) {
				crtTechUsers = cmQUtil.getUsersToBeNotified("ChangeCreated");
				if (crtTechUsers != null && crtTechUsers.size() != 0) {
					logger.log(Level.FINE, "addChange(): Notify CreateTech users " + Arrays.asList(new ArrayList[] { crtTechUsers }));
					cmUtil.notifyUsingTemplate(crtTechUsers, changeID, "ChangeCreated", changeDO, null);
				}
			}

			if (nUtil.isNotificationEnabled("ChangeCreated_SMS")) {
				crtTechUsers = cmQUtil.getUsersToBeNotified("ChangeCreated_SMS");
				if (crtTechUsers != null && crtTechUsers.size() != 0) {
					logger.log(Level.FINE, "addChange(): Notify CreateTech_SMS users " + Arrays.asList(new ArrayList[] { crtTechUsers }));
					cmUtil.notifyUsingTemplate(crtTechUsers, changeID, "ChangeCreated_SMS", changeDO, null);
				}
			}

			HashMap<String,String> notifyCMCOCR=new HashMap<String,String>(2);
			// The role goes into the map only when its id is set and not the string "0". The
			// initiator is also skipped when it is blank.
			if (bfKeyVals.get("TECHNICIANID") != null && !bfKeyVals.get("TECHNICIANID").equals("0")) {
				notifyCMCOCR.put("ChangeOwner","TECHNICIANID");
			}
			if (bfKeyVals.get("CHANGEMANAGERID") != null && !bfKeyVals.get("CHANGEMANAGERID").equals("0")) {
				notifyCMCOCR.put("ChangeManager","CHANGEMANAGERID");
			}
			if (bfKeyVals.get("INITIATORID") != null && !bfKeyVals.get("INITIATORID").toString().trim().equals("") && !bfKeyVals.get("INITIATORID").equals("0")) {
				notifyCMCOCR.put("ChangeRequester","INITIATORID");
			}
			cmUtil.notifyCMCOCR(changeDO, notifyCMCOCR);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while sending change notifications");
			e.printStackTrace();
		}
	}

	public void getallowedValuesForSiteInChange(FieldDetail fd, Long userId, boolean isOverWrite, Object siteval) throws Exception {
	
	}




	public void handleChangeMSPConfigurations(boolean saveParam, ChangeConfigurationForm configForm, DataObject configDO,List<Long> updatedIds)
			throws Exception {
		
	}

}
