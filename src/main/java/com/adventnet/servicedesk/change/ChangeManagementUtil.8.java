package com.adventnet.servicedesk.change;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every helper field starts out null here and is dereferenced without checks, so each must be
 * assigned before any method that uses it runs.
 */
public class ChangeManagementUtil {

	private static ChangeAdminUtil cmAdmin = null;
	private static java.util.logging.Logger logger = Logger.getLogger(ChangeManagementUtil.class.getName());
	private ProblemAndChangeUtil pcUtil = null;
	public static CMQueryUtil cmQUtil = null;
	private static ChangeSLAUtil changeSLAUtil = null;
	private static SLAUtil slaUtil = null;

	/**
	 * Recomputes SCHEDULEDENDTIME from the change's SLA and records the old and new values under
	 * the history entry hisId.
	 */
	private void setScheduledEndTimeBySLA(Row changeRow, DataObject dObj,Long previousSLA, Object hisId, Boolean isFromAPI) throws Exception {
		logger.log(Level.FINE, "setScheduledEndTimeBySLA() : changeRow : " + changeRow + " dObj : " + dObj + "previousSLA : " + previousSLA + " hisId : " + hisId);
		if (changeRow != null && dObj != null) {
			Long slaId = (Long) changeRow.get("SLAID");
			Long siteId = (Long) changeRow.get("SITEID");
			Long scheduledStartTime = (Long) changeRow.get("SCHEDULEDSTARTTIME");
			Long scheduledEndTime = (Long) changeRow.get("SCHEDULEDENDTIME");
			// A missing end time is recorded in history as an empty old value, not as "null".
			String scheduledEndTimeStr = "";
			if(scheduledEndTime != null){
				scheduledEndTimeStr = scheduledEndTime.toString();
			}
			// A zero start time counts as unset, like null; nothing is recalculated or written
			// back.
			if (scheduledStartTime != null && scheduledStartTime != 0L) {
				Boolean dueDefined = changeSLAUtil.getIsDueTimeDefined(slaId);
				logger.log(Level.FINE, "setScheduledEndTimeBySLA() : slaId : " + slaId + " dueDefined : " + dueDefined);
				// Unboxing this result throws NullPointerException if the SLA lookup yields null.
				if (dueDefined) {
					Long dueTime = calculateScheduledEndTime(scheduledStartTime, slaId, siteId);
					logger.log(Level.FINE, "setScheduledEndTimeBySLA() : calculated dueTime : " + dueTime);
					changeRow.set("SCHEDULEDENDTIME", dueTime);
					dObj.addRow(pcUtil.createHistoryDiffRow(hisId, "SCHEDULEDENDTIME", scheduledEndTimeStr, dueTime.toString(), "Change"));
				} else {
					// The new SLA defines no due time. If the previous one did, its derived end
					// time is cleared to 0 so it does not outlive the SLA that produced it.
					Boolean prevSLADueDefined = changeSLAUtil.getIsDueTimeDefined(previousSLA);
					logger.log(Level.FINE, "setScheduledEndTimeBySLA() : previousSLAId : " + previousSLA + " prevSLADueDefined : " + prevSLADueDefined);
					if (prevSLADueDefined) {
						changeRow.set("SCHEDULEDENDTIME", 0L);
						logger.log(Level.FINE, "setScheduledEndTimeBySLA() : scheduled end time reset");
						dObj.addRow(pcUtil.createHistoryDiffRow(hisId, "SCHEDULEDENDTIME", scheduledEndTimeStr, "", "Change"));
					}
				}
				// The row is written back even when neither branch changed it.
				dObj.updateRow(changeRow);
			} else {
				logger.log(Level.FINE, "setScheduledEndTimeBySLA() : scheduledStartTime : " + scheduledStartTime + ". returning.");
			}
		}
	}

	/**
	 * Sets ISOVERDUE on each ChangeDetails row and logs a history diff only when the flag actually
	 * changes.
	 */
	public void checkForOverdue(DataObject dObj, Object hisId, Long currentTime, Boolean isFromAPI) throws Exception {
		logger.log(Level.FINE, "checkForOverdue() start :: dObj : " + dObj + " currentTime : " + currentTime);
		Iterator<Row> rows = dObj.getRows("ChangeDetails");
		while (rows.hasNext()) {
			Row changeRow = rows.next();
			Long slaId = (Long) changeRow.get("SLAID");
			Object changeId = changeRow.get("CHANGEID");
			Long set = (Long) changeRow.get("SCHEDULEDENDTIME");
			Long sst = (Long) changeRow.get("SCHEDULEDSTARTTIME");
			Boolean isOverDue = (Boolean) changeRow.get("ISOVERDUE");
			Boolean newOverDue = false;
			
			// Without an SLA the flag becomes null rather than false, so "no SLA" stays distinct
			// from "not overdue".
			if(slaId == null){
				newOverDue = null;
			} else if (slaId != null && set != null && !set.equals(0L) && set < currentTime) {
				newOverDue = true;
			}
			if(newOverDue != isOverDue){
				changeRow.set("ISOVERDUE", newOverDue);
				Object tempHisId = null;
					// With no history id supplied, each changed row gets its own new history row,
					// and the diff attaches to it.
					if(hisId == null){
						Row hisRow = pcUtil.createHistoryRow(changeId, 1L, "UPDATE", "Change");
						dObj.addRow(hisRow);
						tempHisId = hisRow.get("HISTORYID");
					} else {
						tempHisId = hisId;
					}
					dObj.addRow(pcUtil.createHistoryDiffRow(tempHisId,"ISOVERDUE",isOverDue == null ? null : isOverDue.toString(),newOverDue == null ? null : newOverDue.toString(),"Change"));
					dObj.updateRow(changeRow);
			}

			logger.log(Level.FINE, "checkForOverdue() end :: dObj(updated with new overdue) : " + dObj);
		}

	}
	
	/**
	 * Returns a map from CHANGEID to a list of {id, escalationTime} maps, one entry per SLA
	 * escalation.
	 */
	public HashMap calculateEscalationsBySLA(ArrayList<Row> changeRows) throws Exception {
		HashMap changeToEsc = new HashMap(); //<Object Change-ID, ArrayList of escalation maps>
		Iterator<Row> changeRowItr = changeRows.iterator();
		while (changeRowItr.hasNext()) {
			Row changeRow = changeRowItr.next();
			Long scheduledStartTime = (Long) changeRow.get("SCHEDULEDSTARTTIME");
			Long scheduledEndTime = (Long) changeRow.get("SCHEDULEDENDTIME");
			Long siteId = (Long) changeRow.get("SITEID");
			Long slaId = (Long) changeRow.get("SLAID");
			Object chId = changeRow.get("CHANGEID");
			logger.log(Level.FINE, "calculateEscalationsBySLA() :  for change (" +chId + "), changeRow : " + changeRow + " scheduledStartTime : " + scheduledStartTime + "scheduledEndTime : " + scheduledEndTime + "siteId : " + siteId + "slaId : " + slaId);
			// Rows lacking a start time, an end time or an SLA (null or 0) get no entry at all in
			// the returned map.
			if (scheduledStartTime != null && scheduledEndTime != null && scheduledStartTime != 0L && scheduledEndTime != 0L && slaId != null) {
				ArrayList escalations = new ArrayList();
				HashMap<String, Long> escalationMap = null;
				boolean isDueDefined = changeSLAUtil.getIsDueTimeDefined(slaId);
				// The agreed-time map must contain overrideOH; a missing value throws
				// NullPointerException on unboxing.
				boolean overrideOH = (Boolean) changeSLAUtil.getAgreedTimeDetails(slaId).get("overrideOH");
				Long durationOfChange = null;
				logger.log(Level.FINE, "calculateEscalationsBySLA() :  for change (" +chId + "), isDueDefined : " + isDueDefined + " overrideOH : " + overrideOH);
				Iterator escItr = changeSLAUtil.getEscalations(slaId).iterator();				
				// Without a due time, escalations are placed at a percentage of the scheduled
				// window. That window's length is measured once here and reused for every
				// escalation.
				if(!isDueDefined){
					durationOfChange = slaUtil.getTimeDuration(scheduledStartTime, scheduledEndTime, siteId, overrideOH, overrideOH, overrideOH);
					logger.log(Level.INFO, "calculateEscalationsBySLA() : for change (" +chId + "), calculated duration of change : " + durationOfChange);
				}
				while (escItr.hasNext()) {
					HashMap escalation = (HashMap) escItr.next();
					logger.log(Level.FINE, "calculateEscalationsBySLA() : for change ("+ chId+ "), for each escalation, escalation : "+ escalation);
					Long id = (Long) escalation.get("id");
					Long level = (Long) escalation.get("level");
					Long days = (Long) escalation.get("days");
					Long hours = (Long) escalation.get("hours");
					Long minutes = (Long) escalation.get("minutes");
					Long percentage = (Long) escalation.get("percentage");
					Long escTime = null;
					if (isDueDefined) {
						// With a due time defined, each escalation is an offset of days, hours and
						// minutes from the scheduled end time.
						escTime = slaUtil.findTime(scheduledEndTime, days, hours, minutes, siteId, overrideOH, overrideOH,overrideOH);
					} else {
						// Multiplying before dividing keeps the integer result close. A duration
						// of 999 at 50 percent gives 999 * 50 / 100 = 499, whereas 999 / 100 * 50
						// would give 450.
						escTime = slaUtil.findTime(scheduledStartTime, Long.valueOf(durationOfChange * percentage / 100), siteId, overrideOH,overrideOH, overrideOH);
					}
					escalationMap = new HashMap();
					escalationMap.put("id", id);
					escalationMap.put("escalationTime", escTime);
					escalations.add(escalationMap);

					logger.log(Level.INFO, "calculateEscalationsBySLA() :for change (" + chId+ "), for escalation("+ id+ "), calculated escalationMap : "+ escalationMap);
				}
				changeToEsc.put(chId, escalations);
			} else {
				logger.log(Level.FINE, "calculateEscalationsBySLA() :  for change (" +chId + "), continue to next change row.");
				continue;
			}

		}
		return changeToEsc;
	}
	
	/**
	 * Returns the SLA Id of a matching SLA. Can be null if no SLA matches.
	 * @param dataObject
	 * @return Long
	 * @throws Exception
	 */
	public Long getMatchingSLA(DataObject dataObject) throws Exception{
		// Taken only to log how long the matching took.
		Long methodStartTime = System.currentTimeMillis();
		logger.log(Level.FINE, "getMatchingSLA() start : "+methodStartTime);
		logger.log(Level.FINE, "getMatchingSLA() : dataObject : "+dataObject);
		Row changeRow = dataObject.getRow("ChangeDetails");
		logger.log(Level.FINE, "getMatchingSLA() changeRow at the beginning : "+changeRow);
		Long currSLAId = (Long)changeRow.get("SLAID");
		Long siteId = null;
		if(siteId == null){
			siteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
		}
		boolean matchFound = false;
		Long newSLAId = null;
		// The map keeps insertion order, and the first SLA whose condition matches wins. Later
		// SLAs are not evaluated, and null is returned when none match.
		LinkedHashMap slaVsConditionIdMap = changeSLAUtil.getActiveSlaConditionIdMap(siteId); //<Object slaId, Long conditionQueryId>
		Iterator slaItr = slaVsConditionIdMap.keySet().iterator();
		while(slaItr.hasNext()){
			Long slaId = (Long) slaItr.next();
			Long conditionQueryId = (Long)slaVsConditionIdMap.get(slaId);
			Criteria crit = QueryUtil.getSelectQuery(conditionQueryId).getCriteria();
			logger.log(Level.FINE, "getMatchingSLA() : for each active sla in order -> slaId : "+slaId+". criteria : "+crit);
			matchFound = WorkOrderUtil.getInstance().matches(dataObject, crit);
			if(matchFound){
				newSLAId = slaId;
				logger.log(Level.FINE, "getMatchingSLA() : matched SLA id : "+newSLAId);				
				break;
			}
		}
		logger.log(Level.FINE, "getMatchingSLA() end : "+System.currentTimeMillis()+"\nDuration for getMatchingSLA() : "+(System.currentTimeMillis()-methodStartTime));
		return newSLAId;
	}
	
	/**
	 * Adds the SLA's agreed days, hours and minutes to the start time. The single overrideOH flag
	 * is passed for all three flag parameters.
	 */
	public Long calculateScheduledEndTime(Long scheduledStartTime, Long slaId, Long siteId) throws Exception 
	{
		HashMap agreedTimeMap = changeSLAUtil.getAgreedTimeDetails(slaId);
		logger.log(Level.FINE, "calculateScheduledEndTime() : agreedTime for this sla : "+agreedTimeMap);
		return slaUtil.findTime(scheduledStartTime, (Long) agreedTimeMap.get("days"),
				(Long) agreedTimeMap.get("hours"), (Long) agreedTimeMap.get("minutes"), siteId, 
				(Boolean)agreedTimeMap.get("overrideOH"), (Boolean)agreedTimeMap.get("overrideOH"), 
				(Boolean)agreedTimeMap.get("overrideOH"));
	}
	
	
	/**
	 * Any exception is only printed, and the caller then receives an empty map.
	 */
	public Map getCMCOCRDisplayNames(){
		Map cmcrcoMap= new HashMap();
		try{
			cmcrcoMap=cmQUtil.getCMCOCRDisplayNames();
		}catch(Exception e){
			e.printStackTrace();
		}
		return cmcrcoMap;
	}

	/**
	 * updateApprovalDetails for change
	 * @param changeDO
	 * @param changeRow
	 * @param isPreApprovalReset
	 * @throws Exception
	 */
	public void updateApprovalDetails(DataObject changeDO , Row changeRow, boolean isPreApprovalReset) throws Exception{
		// Sets APPR_STATUSID from the workflow stage and status. 2 is used for the approved status
		// and 3 for rejected. A null current value becomes 1.
		Long appStg = cmAdmin.getStageId("Approval");
		Long appSts = cmAdmin.getApprovedStatusId(appStg);
		Long rejSts = cmAdmin.getStatusId(appStg,"Rejected");
		Long stgId = (Long)changeRow.get("WFSTAGEID");
		Long stsId = (Long)changeRow.get("WFSTATUSID");
		
		logger.log(Level.INFO, "updateApprovalDetails() :: current stage id : "+stgId+", current status id : "+stsId+" ,isPreApprovalReset : "+isPreApprovalReset);
		
		Long approvalStatusId = (Long)changeRow.get("APPR_STATUSID");
		if ( approvalStatusId == null)
		{
			approvalStatusId = 1L;
		}
		if(stgId != null && stsId != null && appStg.equals(stgId) && appSts.equals(stsId))
		{//In case of approval both CAb and Automatic for example group selection
			approvalStatusId = 2L;
		}
		else if(stgId != null && stsId != null && appStg.equals(stgId) && rejSts.equals(stsId))
		{
			approvalStatusId = 3L;
		}
		else
		{
			Long changeTypeId = (Long)changeRow.get("CHANGETYPEID");
			logger.log(Level.INFO, "updateApprovalDetails() :: changeTypeId : "+changeTypeId);
			// Pre-approved change types get 2 in any stage, except the Approval stage when its
			// status is approved or rejected.
			if(isChangePreApproved(changeTypeId))
			{
				approvalStatusId = 2L;
			}
			else{
				Long submnId = cmAdmin.getStageId("Submission");
				Long plngId = cmAdmin.getStageId("Planning");
				logger.log(Level.INFO, "The current Stage: "+stgId);
				// In any other stage, and without a pre-approval reset, the existing approval
				// value is kept unchanged.
				if ( stgId.equals(submnId) || stgId.equals(plngId) || stgId.equals(appStg) || isPreApprovalReset)
				{	
					approvalStatusId = 1L;	
				}
			}
				
		}
		logger.log(Level.INFO, "updateApprovalDetails() :: approval status set as : "+approvalStatusId);
		
		changeRow.set("APPR_STATUSID", approvalStatusId);
		
		changeDO.updateRow(changeRow);
	}
	/**
	 * This method returns the users like Change Requester, Manager, Owner of a collection of changes
	 * in a Hashmap.
	 * 
	 * @param changeDetailsObj - Should contain the ChangeDetails table. EntityUser table not necessary.
	 * @return
	 * @throws Exception
	 */
	public HashMap<Long, HashMap<String, Long>> getCUsers(DataObject changeDetailsObj) throws Exception
	{
		logger.log(Level.FINE, "ChangeManagementUtil.getCUsers() called");

		HashMap<Long, HashMap<String, Long>> cUsersMap = new HashMap<Long, HashMap<String, Long>>();

		Iterator it = changeDetailsObj.getRows("ChangeDetails");
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			HashMap<String, Long> cUsers = new HashMap<String, Long>();
			cUsers.put("ChangeRequester", (Long) row.get("INITIATORID"));
			cUsers.put("ChangeManager", (Long) row.get("CHANGEMANAGERID"));
			cUsers.put("ChangeOwner", (Long) row.get("TECHNICIANID"));
			Long changeId = (Long) row.get("CHANGEID");
			cUsersMap.put(changeId, cUsers);
		}

		logger.log(Level.FINE, "ChangeManagementUtil.getCUsers() returning " + cUsersMap);

		return cUsersMap;
	}

	/**
	 * This method is for getting a list of user ID's who have Email configured to escalate
	 * the change. Users included in role, or users included in groups will be fetched based on the input.
	 * If the list is blank then the CM and CO IDs will be added if they have an Email configured.
	 * 
	 * @param changeId
	 * @param roles
	 * @param changeDetailsObj - Should contain the ChangeDetails table. EntityUser table not necessary.
	 * @return Each element contains a user ID(Long object)
	 * @throws Exception
	 */
	public List<Long> getUsersForEscalation(Long changeId, ArrayList<Long> roles, DataObject changeDetailsObj) throws Exception
	{
		logger.log(Level.FINE, "ChangeManagementUtil.getUsersWithEmailAddressForEscalation() :: changeId : "+changeId+", roles : "+roles+", changeDetailsObj : "+changeDetailsObj);

		List<Long> userIds = getUsersForRoles(changeId, roles, changeDetailsObj);

		HashSet<Long> toRemoveUserIds = new HashSet<Long>();
		// Removal is deferred until after the loop so the indexed walk does not skip elements.
		// removeAll also drops every duplicate of a removed id.
		for(int i = 0; i < userIds.size(); i++)
		{
			String to = NotificationFactory.getInstance().getNotifyToAddress(userIds.get(i), "E-Mail");
			if(to == null|| to.trim().equals(""))
			{
				toRemoveUserIds.add(userIds.get(i));
			}
		}
		userIds.removeAll(toRemoveUserIds);

		// if the list is blank, add CM and CO IDs in it.
		if(userIds.size() == 0)
		{
			// changeDetailsObj must hold a row for changeId; otherwise cUsers is null and the next
			// line throws.
			HashMap<String, Long> cUsers = getCUsers(changeDetailsObj).get(changeId);
			Long crUserId = cUsers.get("ChangeRequester");
			Long cmUserId = cUsers.get("ChangeManager");
			Long coUserId = cUsers.get("ChangeOwner");
			//Add only if the user has an Email address
			if(cmUserId!=null && NotificationFactory.getInstance().getNotifyToAddress(cmUserId, "E-Mail")!=null && !NotificationFactory.getInstance().getNotifyToAddress(cmUserId, "E-Mail").trim().equals(""))		
				userIds.add(cmUserId);
			if(coUserId!=null && NotificationFactory.getInstance().getNotifyToAddress(coUserId, "E-Mail")!=null && !NotificationFactory.getInstance().getNotifyToAddress(coUserId, "E-Mail").trim().equals(""))		
				userIds.add(coUserId);
		}
		logger.log(Level.FINE, "ChangeManagementUtil.getUsersForRoles() returning "+userIds);

		return userIds;
	}


	/**
	 * This method is for getting a list of user ID's who are having the same role in change.
	 * Users included in role, or users included in groups will be fetched based on the input.
	 * 
	 * @param changeId
	 * @param roles
	 * @param changeDetailsObj - Should contain the ChangeDetails table. EntityUser table not necessary.
	 * @return Each element contains a user ID(Long object)
	 * @throws Exception
	 */
	public List<Long> getUsersForRoles(Long changeId, ArrayList<Long> roles, DataObject changeDetailsObj)
			throws Exception
	{
		logger.log(Level.FINE, "ChangeManagementUtil.getUsersForRoles() :: changeId : "+changeId+", roles : "+roles+", changeDetailsObj : "+changeDetailsObj);
		List<Long> userIds = new ArrayList<Long>();

		// Collects users mapped to the given roles on this change. Collecting here means this
		// method's steps, including the ones below.
		DataObject userRoleDO = cmQUtil.getChangeRoleUserMappingDO(changeId);
		// 8 is the IN comparator
		Criteria critRoles = new Criteria (Column.getColumn("ChangeRoleUserMapping","ROLEID"),
				roles.toArray(),
				8);
		Iterator itUsers = userRoleDO.getRows("ChangeRoleUserMapping", critRoles); 
		while (itUsers.hasNext()) {
			Row rowUser = (Row)itUsers.next();
			Long userId = (Long)rowUser.get("USERID");
			// A mapping row with only a group expands to that queue's technicians. A row with
			// neither user nor group adds a null entry.
			if (userId == null && rowUser.get("GROUPID") != null) {
				Long groupId = (Long)rowUser.getLong("GROUPID");
				Set set = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupId.toString()).keySet();
				userIds.addAll(set);
			} else {
				userIds.add(userId);
			}			
		}

		Long crId = cmAdmin.getRoleID("ChangeRequester");
		Long cmId = cmAdmin.getRoleID("ChangeManager");
		Long coId = cmAdmin.getRoleID("ChangeOwner");

		HashMap<String, Long> cUsers = getCUsers(changeDetailsObj).get(changeId);

		// This is an else-if chain: only the first matching role among requester, manager and
		// owner contributes its user, even when roles lists several of them.
		if(roles.contains(crId) && cUsers.get("ChangeRequester") != null)		
		{
			userIds.add((Long)cUsers.get("ChangeRequester"));
		}
		else  if(roles.contains(cmId) && cUsers.get("ChangeManager")!=null)
		{
			userIds.add(cUsers.get("ChangeManager"));
		}
		else  if(roles.contains(coId) && cUsers.get("ChangeOwner")!=null)
		{
			userIds.add(cUsers.get("ChangeOwner"));
		}

		Long cabId = cmAdmin.getRoleID("CAB");
		// CAB members are taken from the approvers recorded for this change.
		if(roles.contains(cabId))
		{
			SelectQuery sqCAB = ChangeOldUIUtil.getInstance().getChangeToApprovalSql(true);
			sqCAB.addSelectColumn(Column.getColumn("ApprovalDetails","APPROVALID"));
			sqCAB.addSelectColumn(Column.getColumn("ApprovalDetails","APPROVERID"));

			// 0 is the EQUAL comparator
			Criteria crCAB = new Criteria(Column.getColumn("Change_ApprovalLevel", "EntityID"), changeId, 0);
			sqCAB.setCriteria(sqCAB.getCriteria().and(crCAB));	

			logger.log(Level.FINER, "getcusers() sql::"+RelationalAPI.getInstance().getSelectSQL(sqCAB));

			DataObject dObjCAB = DataAccessUtil.getInstance().get(sqCAB);
			Iterator<Row> cabRows = dObjCAB.getRows("ApprovalDetails");
			while(cabRows.hasNext()){
				Row cabRow = cabRows.next();
				Long cabUserId = (Long)cabRow.get("APPROVERID");
				if(cabUserId != null){
					// CAB approvers are skipped if already present. Duplicates from the earlier
					// steps are not removed.
					boolean presentOrAdded = userIds.contains(cabUserId) ? true : userIds.add(cabUserId);
				}
			}
		}

		logger.log(Level.FINE, "ChangeManagementUtil.getUsersForRoles() returning "+userIds);

		return userIds;
	}
}
