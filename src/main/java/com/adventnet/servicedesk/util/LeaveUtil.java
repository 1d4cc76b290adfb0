/*
 * Manages technician leave records: it creates, updates, reads and cancels a TechUnavailability
 * row together with one DateUnAvailability row per calendar day of the leave. Add, update and
 * cancel send queue and list notifications when global config switches them on, and each queues a
 * one-time external calendar job keyed by the leave ID. Leave types are read through the
 * persistence cache. Upcoming leave days are held in a cached data object that is rebuilt once it
 * no longer fits the current day, and that object answers overlap checks for dates from today
 * onward. Other methods build the grouped leave-list query for a month, count pending requests per
 * owner and day, and check whether a user may act on a given leave.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.mdh.MDHUsers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless helper reached through getInstance; the shared state lives in the persistence cache
 * and CacheUtil, not in instance fields.
 */
public class LeaveUtil {
	/**
	 * Lazily created single instance; it is set only by getInstance.
	 */
	private static LeaveUtil leaveUtil = null;
	private static Logger logger = Logger.getLogger(LeaveUtil.class.getName());

	/**
	 * The first call creates the instance and also registers the type of the BACKUPTECHNICIANID
	 * column with QueryUtil; later calls return the same object and skip that registration.
	 */
	public static LeaveUtil getInstance() throws Exception {
		if (leaveUtil == null) {
			leaveUtil = new LeaveUtil();
			Column backupTechId = Column.getColumn("TechUnavailability", "BACKUPTECHNICIANID");
			QueryUtil.setType("TechUnavailability", backupTechId);
		}
		return leaveUtil;
	}

	/**
	 * Returns leave type ID to name for every LeaveTypeDefinition row, deleted ones included,
	 * reading the cache first and querying only when the cache has no entry.
	 */
	public Hashtable getAllLeaveTypes() throws Exception {
		JSONArray leaveTypes = new JSONArray();
		final List tableNames = new ArrayList();
		tableNames.add("LeaveTypeDefinition");
		// The cache entry is tied to the LeaveTypeDefinition table, so the null check below is
		// what triggers a reload from the database.
		Hashtable allLeaveTypes = (Hashtable) CacheManager.getCacheRepository().getFromCache("SDP_LeaveTypes",
				tableNames, true);
		if (allLeaveTypes == null) {
			allLeaveTypes = new Hashtable();
			final SelectQuery sq = new SelectQueryImpl(Table.getTable("LeaveTypeDefinition"));
			sq.addSelectColumn(Column.getColumn("LeaveTypeDefinition", "*"));
			sq.addSortColumn(new SortColumn(Column.getColumn("LeaveTypeDefinition", "NAME"), true));
			DataObject doWO = null;
			doWO = DataAccessUtil.getInstance().get(sq);
			if (doWO != null) {
				Iterator it = doWO.getRows("LeaveTypeDefinition");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					// Hashtable accepts no null keys or values, so a row with a null NAME throws
					// here instead of being skipped.
					allLeaveTypes.put((Long) row.get("LEAVETYPEID"), (String) row.get("NAME"));
					JSONObject temp = new JSONObject();
					if (!(Boolean) row.get("ISDELETED")) {
						leaveTypes.put(((Long) row.get("LEAVETYPEID")));
					}
				}
			}
			// A second cache entry holds only the IDs of types whose ISDELETED flag is false,
			// while SDP_LeaveTypes keeps every type so old leaves can still be shown by name.
			CacheManager.getCacheRepository().addToCache("SDP_LeaveObjects", leaveTypes, tableNames);
			CacheManager.getCacheRepository().addToCache("SDP_LeaveTypes", allLeaveTypes, tableNames);
		}
		return allLeaveTypes;
	}

	/**
	 * Builds and saves a new leave with its per-day rows, then sends notifications and queues the
	 * calendar create job for the saved leave ID.
	 */
	public DataObject addLeave(HttpServletRequest request) throws Exception {
		DataObject leaveDO = ResourcesUtil.getInstance().constructDataObject();
		setLeaveValues(leaveDO, request, false);
		DataObject addDO = ResourcesUtil.getInstance().add(leaveDO);
		// The leave ID is read from the data object that add returns, because the row built in
		// setLeaveValues is not given an ID by this code.
		Long leaveId = (Long) addDO.getFirstValue("TechUnavailability", "LEAVEID");
		// Queue and list notifications are switched on separately in GlobalConfig, so zero, one or
		// both may be sent.
		if (isLeaveNotificationEnabled("LeaveQueueNotification", "QueueApplyLeave"))
		{
			QueueUtil.getInstance().notifyQueueLeave(leaveId, "Apply");
		}
		if (isLeaveNotificationEnabled("LeaveListNotification", "ApplyLeave"))
		{
			QueueUtil.getInstance().notifyListLeave(leaveId, "Apply");
		}
		// The job carries only the leave ID and an action; the executor is expected to load the
		// leave itself, so this runs after the add has stored it.
		JSONObject jobInputJson = new JSONObject();
		jobInputJson.put("moduleId", leaveId);
		jobInputJson.put("EXECUTORTYPE", "external_integration");
		jobInputJson.put("service", "mscalendar");
		jobInputJson.put("action", "create");
		jobInputJson.put("module", "calendar");
		JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);
		return addDO;
	}

	/**
	 * Fills the TechUnavailability row from request parameters and appends one DateUnAvailability
	 * row per day from FROM to TO; with update true it edits the row already in leaveDO, otherwise
	 * it adds a new row.
	 */
	private void setLeaveValues(DataObject leaveDO, HttpServletRequest request, boolean update) throws Exception {
		SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
		Row leaveRow = null;
		if (update) {
			leaveRow = leaveDO.getRow("TechUnavailability");
		} else {
			leaveRow = new Row("TechUnavailability");
		}
		// CREATEDBY and CREATEDDATE are written on updates too, so they hold the last editor and
		// edit time rather than the first creator.
		leaveRow.set("CREATEDBY", (Long) request.getSession().getAttribute("userID"));
		leaveRow.set("CREATEDDATE", System.currentTimeMillis());
		Long portTeckID = Long.valueOf(request.getParameter("TECHNICIANID"));
		leaveRow.set("TECHNICIANID", portTeckID);
		request.getParameter("BACKUPTECHNICIANID");
		// Backup rules: a missing or empty parameter, or a user without AssigningTechnician, makes
		// the technician their own backup; the text "null" clears the backup technician and takes
		// the group role instead; any other value must be a numeric technician ID, or Long.valueOf
		// throws NumberFormatException.
		if (request.getParameter("BACKUPTECHNICIANID") != null) {
			if (request.getParameter("BACKUPTECHNICIANID").equals("")) {
				leaveRow.set("BACKUPTECHNICIANID", portTeckID);
				leaveRow.set("BACKUPGROUPROLEID", null);
			} else if (!sdpAuthUtil.isUserPermitted(request, "AssigningTechnician")) {
				leaveRow.set("BACKUPTECHNICIANID", portTeckID);
				leaveRow.set("BACKUPGROUPROLEID", null);
			} else if (request.getParameter("BACKUPTECHNICIANID").equals("null")) {
				// If BACKUPGROUPROLEID is absent, the group role is left as it was, which on
				// update keeps the stored value and on a new row leaves it unset.
				if (request.getParameter("BACKUPGROUPROLEID") != null) {
					if (request.getParameter("BACKUPGROUPROLEID").equals("")
							|| request.getParameter("BACKUPGROUPROLEID").equals("null")) {
						leaveRow.set("BACKUPGROUPROLEID", null);
					} else {
						leaveRow.set("BACKUPGROUPROLEID", Long.valueOf(request.getParameter("BACKUPGROUPROLEID")));
					}
				}
				leaveRow.set("BACKUPTECHNICIANID", null);
			} else {
				leaveRow.set("BACKUPTECHNICIANID", Long.valueOf(request.getParameter("BACKUPTECHNICIANID")));
				leaveRow.set("BACKUPGROUPROLEID", null);
			}
		} else {
			leaveRow.set("BACKUPTECHNICIANID", portTeckID);
			leaveRow.set("BACKUPGROUPROLEID", null);
		}
		// LEAVETYPEID is required; a missing or non-numeric value throws before any row is added.
		leaveRow.set("LEAVETYPEID", new Long(request.getParameter("LEAVETYPEID")));
		leaveRow.set("COMMENTS", request.getParameter("COMMENTS"));
		String fromStr = request.getParameter("FROM");
		String toStr = request.getParameter("TO");
		ServiceDeskUtil.getInstance();
		// Dates are parsed in the format of the current user, so FROM and TO must be sent in that
		// format.
		String defaultFormat = ServiceDeskUtil.getDateFormatForUser(MDHUsers.getInstance().getUserId());
		long fromDate = DateTime.dateInLong(fromStr, defaultFormat);
		long toDate = DateTime.dateInLong(toStr, defaultFormat);
		// The leave row goes into leaveDO before the date rows, and each date row copies its
		// LEAVEID so both stay linked inside the same data object.
		if (update) {
			leaveDO.updateRow(leaveRow);
		} else {
			leaveDO.addRow(leaveRow);
		}
		Calendar cal = Calendar.getInstance();
		// Produces one row per day with both ends included: FROM on the 3rd and TO on the 5th give
		// rows for the 3rd, 4th and 5th and leave fromDate on the 6th; if FROM is after TO, no
		// date rows are added.
		while (fromDate <= toDate) {
			Row unRow = new Row("DateUnAvailability");
			unRow.set("LEAVEID", leaveRow.get("LEAVEID"));
			unRow.set("LEAVEDATE", Long.valueOf(fromDate));
			leaveDO.addRow(unRow);
			cal.setTimeInMillis(fromDate);
			// Calendar.add steps by calendar day in local time, so a day that gains or loses an
			// hour to daylight saving still lands on the next day's same wall-clock time.
			cal.add(Calendar.DATE, 1);
			fromDate = cal.getTimeInMillis();
		}
		// Fields 5, 2 and 1 are Calendar's day of month, month and year; setting hours, minutes
		// and seconds to zero gives today's midnight, though the milliseconds of the current time
		// remain.
		GregorianCalendar gcal = new GregorianCalendar();
		int date = gcal.get(5);
		int month = gcal.get(2);
		int year = gcal.get(1);
		gcal.set(year, month, date, 0, 0, 0);
		long currentDate = gcal.getTimeInMillis();
		// fromDate now holds the day after the last leave day, so DOBACKUPCONFIG is set when that
		// day is not before today's midnight.
		if (fromDate >= currentDate) {
			request.setAttribute("DOBACKUPCONFIG", "TRUE");
		}
	}

	/**
	 * Replaces the leave's details and its per-day rows, notifying only when dates or leave type
	 * changed, while the calendar update job is always queued.
	 */
	public DataObject updateLeave(Long leaveId, HttpServletRequest request) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEID"), leaveId, 0);
		HashMap map = getLeaveDetails(leaveId);
		ServiceDeskUtil.getInstance();
		String defaultFormat = ServiceDeskUtil.getDateFormatForUser(MDHUsers.getInstance().getUserId());
		// Old values must be read before the delete below, because getLeaveDetails derives FROM
		// and TO from the DateUnAvailability rows that the delete removes.
		long fromOld = DateTime.dateInLong((String) map.get("FROM"), defaultFormat);
		long toOld = DateTime.dateInLong((String) map.get("TO"), defaultFormat);
		long fromNew = DateTime.dateInLong(request.getParameter("FROM"), defaultFormat);
		long toNew = DateTime.dateInLong(request.getParameter("TO"), defaultFormat);
		long leaveTypeIdOld = ((Long) map.get("LEAVETYPEID")).longValue();
		long leaveTypeIdNew = Long.parseLong(request.getParameter("LEAVETYPEID"));
		// All per-day rows of the leave are removed first; setLeaveValues then adds a fresh set
		// for the new range, so days outside the new range disappear.
		ResourcesUtil.getInstance().delete(crit);
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TechUnavailability"));
		sql.addSelectColumn(Column.getColumn("TechUnavailability", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), leaveId, 0));
		DataObject leaveDO = DataAccessUtil.getInstance().get(sql);
		// Only the TechUnavailability row was loaded, so leaveDO holds just that row plus the
		// newly added date rows when update runs.
		setLeaveValues(leaveDO, request, true);
		DataObject updateDO = ResourcesUtil.getInstance().update(leaveDO);
		// A change only to comments or to the backup does not notify; the apply notifications are
		// reused for changed dates or type.
		if ((fromOld != fromNew) || (toOld != toNew) || (leaveTypeIdOld != leaveTypeIdNew)) {
			if (isLeaveNotificationEnabled("LeaveQueueNotification", "QueueApplyLeave"))
			{
				QueueUtil.getInstance().notifyQueueLeave(leaveId, "Apply");
			}
			if (isLeaveNotificationEnabled("LeaveListNotification", "ApplyLeave"))
			{
				QueueUtil.getInstance().notifyListLeave(leaveId, "Apply");
			}
		}
		// The calendar job is queued whatever changed, including a change to comments only.
		JSONObject jobInputJson = new JSONObject();
		jobInputJson.put("moduleId", leaveId);
		jobInputJson.put("EXECUTORTYPE", "external_integration");
		jobInputJson.put("service", "mscalendar");
		jobInputJson.put("action", "update");
		jobInputJson.put("module", "calendar");
		JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);
		return updateDO;
	}

	/**
	 * Returns the leave's fields plus FROM and TO formatted in the current user's date format; an
	 * unknown leave ID gives an empty map.
	 */
	public HashMap getLeaveDetails(Long leaveId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TechUnavailability"));
		sql.addSelectColumn(Column.getColumn("TechUnavailability", "*"));
		sql.addSelectColumn(Column.getColumn("DateUnAvailability", "*"));
		String[] pkCol = { "LEAVEID" };
		// One result row per leave day, so TechUnavailability values are taken with getFirstValue,
		// since all its rows are the same leave.
		sql.addJoin(new Join("TechUnavailability", "DateUnAvailability", pkCol, pkCol, 1));
		sql.setCriteria(new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), leaveId, 0));
		sql.addSortColumn(new SortColumn(Column.getColumn("DateUnAvailability", "LEAVEDATE"), true));
		DataObject daob = DataAccessUtil.getInstance().get(sql);
		HashMap map = new HashMap();
		// Callers that cast or parse values from this map must handle the empty case;
		// isAuthorizedForLeaveOperations does so by testing TECHNICIANID for null.
		if (daob.isEmpty()) {
			return map;
		}
		map.put("TECHNICIANID", daob.getFirstValue("TechUnavailability", "TECHNICIANID"));
		map.put("BACKUPTECHNICIANID", daob.getFirstValue("TechUnavailability", "BACKUPTECHNICIANID"));
		map.put("BACKUPGROUPROLEID", daob.getFirstValue("TechUnavailability", "BACKUPGROUPROLEID"));
		map.put("LEAVETYPEID", daob.getFirstValue("TechUnavailability", "LEAVETYPEID"));
		map.put("COMMENTS", daob.getFirstValue("TechUnavailability", "COMMENTS"));
		map.put("CREATEDBY", daob.getFirstValue("TechUnavailability", "CREATEDBY"));
		map.put("CREATEDDATE", daob.getFirstValue("TechUnavailability", "CREATEDDATE"));
		// FROM is the first date row and TO the last one the iterator yields, so both rely on the
		// LEAVEDATE sort order of the query.
		Long from = (Long) daob.getFirstValue("DateUnAvailability", "LEAVEDATE");
		ServiceDeskUtil.getInstance();
		String defaultFormat = ServiceDeskUtil.getDateFormatForUser(MDHUsers.getInstance().getUserId());
		SimpleDateFormat sdf = new SimpleDateFormat(defaultFormat);
		String fromDate = sdf.format(new Date(from.longValue()));
		map.put("FROM", fromDate);
		// toRow starts at the first date row so that a one-day leave gives TO equal to FROM.
		Row toRow = daob.getRow("DateUnAvailability");
		Iterator rows = daob.getRows("DateUnAvailability");
		while (rows.hasNext()) {
			toRow = (Row) rows.next();
		}
		Long to = (Long) toRow.get("LEAVEDATE");
		sdf = new SimpleDateFormat(defaultFormat);
		String toDate = sdf.format(new Date(to.longValue()));
		map.put("TO", toDate);
		return map;
	}

	/**
	 * Sends cancel notifications while the leave still exists, then deletes it by LEAVEID and
	 * queues the calendar delete job.
	 */
	public void cancelLeave(Long leaveId) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), leaveId, 0);
		// Notifications come before the delete so they run while the leave row is still stored.
		if (isLeaveNotificationEnabled("LeaveQueueNotification", "QueueCancelLeave"))
		{
			QueueUtil.getInstance().notifyQueueLeave(leaveId, "Cancel");
		}
		if (isLeaveNotificationEnabled("LeaveListNotification", "CancelLeave"))
		{
			QueueUtil.getInstance().notifyListLeave(leaveId, "Cancel");
		}
		// The delete criteria name only TechUnavailability; this code does not remove
		// DateUnAvailability rows itself.
		ResourcesUtil.getInstance().delete(crit);
		JSONObject jobInputJson = new JSONObject();
		jobInputJson.put("moduleId", leaveId);
		jobInputJson.put("EXECUTORTYPE", "external_integration");
		jobInputJson.put("service", "mscalendar");
		jobInputJson.put("action", "delete");
		jobInputJson.put("module", "calendar");
		JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);
	}

	/**
	 * True only when the cached GlobalConfig holds a row whose CATEGORY and PARAMETER match and
	 * whose PARAMVALUE is exactly "on"; any other value, a missing row or an empty cache gives
	 * false.
	 */
	public boolean isLeaveNotificationEnabled(String leaveNotifyType, String leaveType) throws Exception {
		Criteria cr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), leaveNotifyType, 0);
		DataObject globalconfDO = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
		// PARAMETER is added to the criteria only here, so both columns are matched whenever a row
		// is looked up.
		if (!globalconfDO.isEmpty()) {
			cr = cr.and(Column.getColumn("GlobalConfig", "PARAMETER"), leaveType, 0);
			Row resultc = globalconfDO.getRow("GlobalConfig", cr);
			if (resultc != null) {
				String notify = (String) resultc.get("PARAMVALUE");
				// The comparison is case-sensitive, so "ON" counts as off; a null PARAMVALUE would
				// throw here.
				if (notify.equals("on")) {
					return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * Groups pending work orders due between startTime and endTime by owner and due day, mapping
	 * each key to the list of work order IDs.
	 */
	public HashMap getRequestsCount(long startTime, long endTime) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder", "wo"));
		String[] woColName = { "WORKORDERID" };
		sql.addSelectColumn(Column.getColumn("wo", "*"));
		sql.addSelectColumn(Column.getColumn("wos", "*"));
		// The WorkOrder_Threaded join adds no selected columns and acts only on which work orders
		// the query returns.
		sql.addJoin(new Join("WorkOrder", "WorkOrderStates", woColName, woColName, "wo", "wos", 1));
		sql.addJoin(new Join("WorkOrder", "WorkOrder_Threaded", woColName, woColName, "wo", "wot", 2));
		// Starts from the shared pending-status criteria, then narrows it by due time and, when
		// sites are on, by the user's sites.
		Criteria crit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending");
		Criteria startCrit = new Criteria(Column.getColumn("wo", "DUEBYTIME"), Long.valueOf(startTime), 4);
		Criteria endCrit = new Criteria(Column.getColumn("wo", "DUEBYTIME"), Long.valueOf(endTime), 6);
		Criteria timeCrit = startCrit.and(endCrit);
		crit = crit.and(timeCrit);
		Long loggedUser = ServiceDeskUtil.getInstance().getUserId();
		// Site filtering applies only when sites are enabled and the user has restricted request
		// access; otherwise every matching work order counts.
		if (ServiceDeskUtil.getInstance().isSiteEnabled()) {
			if (ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", loggedUser)) {
				Criteria siteCriteria = ServiceDeskUtil.getInstance().getSiteCriteria(loggedUser, "wo", "SITEID",
						"SDP_REQUEST");
				Criteria nosCriteria = null;
				// Users holding ViewRequestsNotInAnySite also see work orders with no SITEID, ORed
				// onto their site criteria or used alone if they have none.
				if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
					if (siteCriteria != null) {
						siteCriteria = siteCriteria
								.or(new Criteria(Column.getColumn("wo", "SITEID"), (Object) null, 0));
					} else {
						siteCriteria = new Criteria(Column.getColumn("wo", "SITEID"), (Object) null, 0);
					}
				}
				if (siteCriteria != null) {
					crit = crit.and(siteCriteria);
				}
			}
		}
		sql.setCriteria(crit);
		DataObject daob = DataAccessUtil.getInstance().get(sql);
		Iterator iter = daob.getRows("wo");
		HashMap techCounts = new HashMap();
		while (iter.hasNext()) {
			Row woRow = (Row) iter.next();
			// The state row is looked up in the same result set by WORKORDERID, so each work order
			// is paired with its own owner.
			Criteria woCrit = new Criteria(Column.getColumn("wos", "WORKORDERID"), woRow.get("WORKORDERID"), 0);
			Row wosRow = daob.getRow("wos", woCrit);
			Long dueByTime = (Long) woRow.get("DUEBYTIME");
			Long ownerId = (Long) wosRow.get("OWNERID");
			if ((ownerId != null) && (dueByTime != null)) {
				Date dueDate = new Date(dueByTime.longValue());
				// The key uses the day of month in the default time zone: owner 42 with a due time
				// on the 7th gives "T42_7". Work orders lacking an owner or due time are left out.
				String key = "T" + ownerId.toString() + "_" + dueDate.getDate();
				ArrayList list = (ArrayList) techCounts.get(key);
				if (list == null) {
					list = new ArrayList();
				}
				list.add(woRow.get("WORKORDERID"));
				techCounts.put(key, list);
			}
		}
		return techCounts;
	}

	/**
	 * Reports whether the technician in the request already has leave on any day between FROM and
	 * TO; a leaveId other than -1 adds a LEAVEID condition to the date rows, and -1 leaves it off.
	 */
	public boolean isTechOnLeaveForDate(HttpServletRequest request, long leaveId) throws Exception {
		boolean result = false;
		Long techId = Long.parseLong(request.getParameter("TECHNICIANID"));
		String fromStr = request.getParameter("FROM");
		String toStr = request.getParameter("TO");
		GregorianCalendar gcal = new GregorianCalendar();
		int date = gcal.get(5);
		int month = gcal.get(2);
		int year = gcal.get(1);
		gcal.set(year, month, date, 0, 0, 0);
		long currDate = gcal.getTimeInMillis();
		// Calendar.set leaves the current milliseconds in place, so truncating to whole seconds
		// turns 00:00:00.347 into midnight exactly.
		currDate = currDate / 1000L * 1000L;
		ServiceDeskUtil.getInstance();
		String defaultFormat = ServiceDeskUtil.getDateFormatForUser(MDHUsers.getInstance().getUserId());
		long fromDate = DateTime.dateInLong(fromStr, defaultFormat);
		long toDate = DateTime.dateInLong(toStr, defaultFormat);
		Criteria fromDateCriteria = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"),
				Long.valueOf(fromDate), 4);
		Criteria toDateCriteria = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"), Long.valueOf(toDate),
				6);
		Criteria leaveIdCriteria = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEID"), Long.valueOf(leaveId),
				1);
		Criteria techCriteria = new Criteria(Column.getColumn("TechUnavailability", "TECHNICIANID"), techId, 0);
		// Ranges starting today or later are checked against the cached upcoming-leave object;
		// earlier ranges query the database directly.
		if (fromDate >= currDate) {
			DataObject daob = getDOForTechUnavailability();
			logger.log(Level.FINE, "DataObject accessed from the LeaveCache= " + daob);
			ArrayList<String> tableNames = new ArrayList(2);
			tableNames.add("TechUnavailability");

			tableNames.add("DateUnAvailability");
			Iterator itr;
			// Each date row in range is matched back to its leave row, and the result is true if
			// any of those leaves belongs to the technician.
			if (leaveId != -1L) {
				itr = daob.getRows("DateUnAvailability", fromDateCriteria.and(toDateCriteria.and(leaveIdCriteria)));
			} else {
				itr = daob.getRows("DateUnAvailability", fromDateCriteria.and(toDateCriteria));
			}
			while (itr.hasNext()) {
				Row duRow = (Row) itr.next();
				Criteria crit = new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), duRow.get("LEAVEID"), 0);
				Row tuRow = daob.getRow("TechUnavailability", crit.and(techCriteria));
				if (tuRow != null) {
					result = true;
				}
			}
		} else {
			// Only this branch sets the APPLIED request attribute, so callers see it only for
			// ranges that start before today.
			SelectQuery sq = new SelectQueryImpl(Table.getTable("TechUnavailability"));
			String[] column11 = { "LEAVEID" };
			String[] column12 = { "LEAVEID" };
			Join join1 = new Join("TechUnavailability", "DateUnAvailability", column11, column12, 1);
			sq.addJoin(join1);
			sq.setCriteria(techCriteria.and(fromDateCriteria.and(toDateCriteria)));
			if (leaveId != -1L) {
				sq.setCriteria(techCriteria.and(fromDateCriteria.and(toDateCriteria.and(leaveIdCriteria))));
			}
			sq.addSelectColumn(Column.getColumn("TechUnavailability", "*"));
			sq.addSelectColumn(Column.getColumn("DateUnAvailability", "*"));
			DataObject daob = DataAccessUtil.getInstance().get(sq);
			logger.log(Level.FINE, "DataObject fetched from the Query= " + daob);
			if (!daob.isEmpty()) {
				request.setAttribute("APPLIED", "TRUE");
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns the cached object of leave rows and their date rows built from
	 * getBackupTechSelectQuery, reloading it from the database and caching it again when the check
	 * below discards it.
	 */
	public DataObject getDOForTechUnavailability() throws Exception {
		final ArrayList tables = new ArrayList(2);
		tables.add("TechUnavailability");

		tables.add("DateUnAvailability");
		DataObject leaveDO = (DataObject) CacheUtil.getFromCache("TECH_UNAVAILABILITY_DO");
		GregorianCalendar gcal = new GregorianCalendar();
		int date = gcal.get(5);
		int month = gcal.get(2);
		int year = gcal.get(1);
		gcal.set(year, month, date, 0, 0, 0);
		long dayStartTime = gcal.getTimeInMillis();
		dayStartTime = dayStartTime / 1000L * 1000L;
		// The ternary keeps a null cache entry as null, keeps a cached object with no row matching
		// this criteria, and sets leaveDO to null when a matching row exists so the object is
		// rebuilt.
		Criteria crit = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"), Long.valueOf(dayStartTime), 7);
		// A cached object holding dates before today is stale and gets reloaded
		leaveDO = ((leaveDO == null) || (leaveDO.getRow("DateUnAvailability", crit) == null)) ? leaveDO : null;
		if (leaveDO == null) {
			final SelectQuery sql = getBackupTechSelectQuery();
			leaveDO = DataAccessUtil.getInstance().get(sql);
			CacheUtil.addToCache("TECH_UNAVAILABILITY_DO", leaveDO, tables);
		}
		return leaveDO;
	}

	/**
	 * Builds the query that fills the upcoming-leave cache: leave rows joined to their date rows,
	 * filtered on LEAVEDATE against today's midnight.
	 */
	public SelectQueryImpl getBackupTechSelectQuery() {
		GregorianCalendar gcal = new GregorianCalendar();
		int date = gcal.get(5);
		int month = gcal.get(2);
		int year = gcal.get(1);
		gcal.set(year, month, date, 0, 0, 0);
		long formatedduebytime = gcal.getTimeInMillis();
		// Truncated to whole seconds so the bound matches the midnight values used by the other
		// checks.
		formatedduebytime = formatedduebytime / 1000L * 1000L;
		Criteria cr1 = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"),
				Long.valueOf(formatedduebytime), 4);
		final SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TechUnavailability"));
		String[] column21 = { "LEAVEID" };
		String[] column22 = { "LEAVEID" };
		Join join2 = new Join("TechUnavailability", "DateUnAvailability", column21, column22, 1);
		sq.addJoin(join2);
		sq.addSelectColumn(Column.getColumn("TechUnavailability", "*"));
		sq.addSelectColumn(Column.getColumn("DateUnAvailability", "*"));
		sq.setCriteria(cr1);
		return sq;
	}

	/**
	 * Builds a query listing each leave with dates between the two bounds, one result row per
	 * leave with its first and last date and display names.
	 */
	public SelectQuery getBackupTechListSelectQuery(Long monthStartDate, Long monthEndDate) throws Exception {
		final SelectQuery leaveIdQuery = new SelectQueryImpl(Table.getTable("DateUnAvailability"));
		final Criteria monthStartCriteria = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"),
				monthStartDate, 4);
		final Criteria monthEndCriteria = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"),
				monthEndDate, 6);
		leaveIdQuery.setCriteria(monthStartCriteria.and(monthEndCriteria));
		leaveIdQuery.addSelectColumn(Column.getColumn("DateUnAvailability", "*"));
		DataObject leaveidDataObject = DataAccessUtil.getInstance().get(leaveIdQuery);
		// A size of -1 is turned into 0 so the array can still be created when no date rows match.
		int size = leaveidDataObject.size("DateUnAvailability");
		if (size == -1)
			size = 0;
		// One entry per date row, so a leave spanning several days puts its ID in the array
		// several times; when nothing matched the array is empty.
		Long[] leaveIds = new Long[size];
		if (!leaveidDataObject.isEmpty()) {
			final Iterator itr = leaveidDataObject.get("DateUnAvailability", "LEAVEID");
			int index = 0;
			while (itr.hasNext()) {
				leaveIds[index] = (Long) itr.next();
				index++;
			}
		}
		final SelectQuery sq = new SelectQueryImpl(Table.getTable("TechUnavailability"));
		String[] column21 = { "LEAVEID" };
		String[] column22 = { "LEAVEID" };
		Join join2 = new Join("TechUnavailability", "DateUnAvailability", column21, column22, 1);
		sq.addJoin(join2);
		String[] column31 = { "TECHNICIANID" };
		String[] column32 = { "USER_ID" };
		Join join3 = new Join("TechUnavailability", "AaaUser", column31, column32, 1);
		sq.addJoin(join3);
		// The main query keeps only leaves whose IDs were collected above, yet its date join still
		// brings in all of their days, so FROMDATE and TODATE cover the whole leave.
		sq.setCriteria(new Criteria(new Column("TechUnavailability", "LEAVEID"), leaveIds, 8));
		final Criteria cr1 = new Criteria(Column.getColumn("TechUnavailability", "BACKUPTECHNICIANID"),
				Column.getColumn("AaaUser1", "USER_ID"), 0);
		// A second AaaUser join under the alias AaaUser1, matched on BACKUPTECHNICIANID, so the
		// backup's name is read apart from the technician's.
		final Join join4 = new Join("TechUnavailability", "TechUnavailability", "AaaUser", "AaaUser1", cr1, 1);
		sq.addJoin(join4);
		Join join5 = new Join("TechUnavailability", "OrgRoles", new String[] { "BACKUPGROUPROLEID" },
				new String[] { "ORGROLEID" }, 1);
		sq.addJoin(join5);
		// Minimum and maximum LEAVEDATE per leave become FROMDATE and TODATE, and the list is
		// sorted on TODATE.
		Column minDateColumn = Column.getColumn("DateUnAvailability", "LEAVEDATE");
		minDateColumn = minDateColumn.minimum();
		minDateColumn.setColumnAlias("FROMDATE");
		sq.addSelectColumn(minDateColumn);
		Column maxDateColumn = Column.getColumn("DateUnAvailability", "LEAVEDATE");
		maxDateColumn = maxDateColumn.maximum();
		maxDateColumn.setColumnAlias("TODATE");
		sq.addSelectColumn(maxDateColumn);
		final SortColumn startDate = new SortColumn(maxDateColumn, true);
		sq.addSortColumn(startDate);
		// Name columns are wrapped in minimum so they fit the LEAVEID grouping, and carry the ID
		// column names as aliases, so a reader of these columns gets names, not IDs.
		Column techCol = Column.getColumn("AaaUser", "FIRST_NAME");
		techCol = techCol.minimum();
		techCol.setColumnAlias("TECHNICIANID");
		sq.addSelectColumn(techCol);
		Column backupTechCol = Column.getColumn("AaaUser1", "FIRST_NAME");
		backupTechCol = backupTechCol.minimum();
		backupTechCol.setDataType("CHAR");
		backupTechCol.setColumnAlias("BACKUPTECHNICIANID");
		sq.addSelectColumn(backupTechCol);
		Column backupGroupRoleCol = Column.getColumn("ORGROLES", "ORGROLENAME");
		backupGroupRoleCol = backupGroupRoleCol.minimum();
		backupGroupRoleCol.setDataType("CHAR");
		backupGroupRoleCol.setColumnAlias("BACKUPGROUPROLEID");
		sq.addSelectColumn(backupGroupRoleCol);
		final List list = new ArrayList();
		// Grouping on LEAVEID folds the per-day rows into one row per leave.
		final Column groupByCol = new Column("TechUnavailability", "LEAVEID");
		list.add(groupByCol);
		final GroupByClause groupBy = new GroupByClause(list);
		sq.setGroupByClause(groupBy);
		return sq;
	}

	/**
	 * Admins, site admins and co-ordinators may act on any leave; other users only when every ID
	 * given in TECHID, TECHNICIANID or LEAVEID resolves to themselves.
	 */
	public boolean isAuthorizedForLeaveOperations(HttpServletRequest request) throws Exception {
		SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
		// A request with none of the three parameters is rejected with an exception rather than
		// false.
		if (request.getParameter("TECHID") == null && request.getParameter("TECHNICIANID") == null
				&& request.getParameter("LEAVEID") == null) {
			throw new IllegalArgumentException();
		} else if (sdpAuthUtil.isUserPermitted(request, "SDAdmin") || sdpAuthUtil.isUserPermitted(request, "SDSiteAdmin")
				|| sdpAuthUtil.isUserPermitted(request, "SDCo-ordinator")) {
			// Admin,site admin and co-ordinator are authorized for leave operations
			return true;
		}
		// Each parameter present is checked on its own, so one mismatch is enough to refuse even
		// if another matches.
		Long userid = ServiceDeskUtil.getInstance().getUserId();
		if (request.getParameter("TECHID") != null) {
			if (Long.valueOf(request.getParameter("TECHID")).compareTo(userid) != 0) {
				// Requester is not authorized for leave operation
				return false;
			}
		}
		if (request.getParameter("TECHNICIANID") != null) {
			if (Long.valueOf(request.getParameter("TECHNICIANID")).compareTo(userid) != 0) {
				// Requester is not authorized for leave operation
				return false;
			}
		}
		if (request.getParameter("LEAVEID") != null) {
			HashMap leaveDetails = new HashMap();
			// The leave is looked up to find its owner; an unknown LEAVEID yields an empty map and
			// so a refusal.
			leaveDetails = getInstance().getLeaveDetails(new Long(request.getParameter("LEAVEID")));
			if (leaveDetails.get("TECHNICIANID") == null) {
				// Requester is not authorized for leave operation
				return false;
			} else if (((Long) leaveDetails.get("TECHNICIANID")).compareTo(userid) != 0) {
				// Requester is not authorized for leave operation
				return false;
			}
		}
		return true;
	}
}
