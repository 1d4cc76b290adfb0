/*
 * Runs the scheduled request checks: it flags requests whose resolution or first-response due time
 * has passed, notifies group technicians about requests nobody has picked up, marks group OLA
 * violations and fires stored SLA escalations. checkOverDueAndEscalations is the driver. It calls
 * markOverDueWO for both SLA types first. Until the Migration_Completed flag is true, it runs
 * performEscalationMigration, which fills RequestSLAEscalations from each pending request's SLA.
 * After that, and only while escalation is enabled in the default config, it runs
 * performRequestSLAEscalations, which pages through due rows, applies SLA actions, notifies and
 * marks rows as sent. The instance fields and the system user id are shared state set up by
 * getInstance, which must run before any other method.
 */
package com.adventnet.servicedesk.helpdesk.sla.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.servlet.util.RequestOperationUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SLAEscalation {

	/**
	 * Created lazily by getInstance. performRequestSLAEscalations reads this field directly rather
	 * than through getInstance, so it relies on getInstance having run already.
	 */
	private static SLAEscalation slaEscalation = null;

	private Logger logger = Logger.getLogger(SLAEscalation.class.getName());
	private String slaEscalationSchedule = "SLAEscalationSchedule";
	/**
	 * SLA and FR_SLA are the type keys accepted by markOverDueWO and compared with
	 * SLAEscalation.ESCALATION_TYPE. FR_SLA switches checks to FR_DUETIME and adds a condition on
	 * RESPONDEDTIME; SLA uses DUEBYTIME.
	 */
	public static final String SLA = "SLA";
	public static final String FR_SLA = "FR_SLA";
	/**
	 * Filled once by getInstance and then written as the operation owner of SLA violation history
	 * rows in markOverDueWO. It stays -1 if the system user lookup throws during getInstance.
	 */
	private static long systemUserId = -1l;

	/**
	 * Private, so the single instance can only be obtained through getInstance.
	 */
	private SLAEscalation() {
		logger.log(Level.INFO, "SLAEscalation instantiated");
	}

	/**
	 * On the first call this creates the instance and caches the system user id. A failure to read
	 * the system user is only printed: the instance is still returned and systemUserId keeps -1.
	 * Later calls return the same object without retrying the lookup.
	 */
	public static SLAEscalation getInstance() {
		if (slaEscalation == null) {
			slaEscalation = new SLAEscalation();
			try {
				systemUserId = ServiceDeskUtil.getInstance().getSystemUser();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		return slaEscalation;
	}

	/**
	 * Builds the WorkOrder criteria for requests whose due time has been reached at the moment of
	 * the call. For FR_SLA it tests FR_DUETIME and adds a RESPONDEDTIME condition, so only
	 * requests without a response match. Any other type string falls back to DUEBYTIME with no
	 * response check.
	 */
	private Criteria getOverDueCriteria(String type) throws Exception {
		String columnName = "DUEBYTIME";
		if (type.equals(FR_SLA)) {
			columnName = "FR_DUETIME";
		}

		// Current time is taken once, so the due-time test uses a single instant for the whole
		// query.
		Long currentTime = new Long(System.currentTimeMillis());

		// due time has been reached
		Criteria c1 = new Criteria(Column.getColumn("WorkOrder", columnName), currentTime, 6);

		// Joined with c1 below, this condition excludes requests whose due column holds no real
		// due time.
		Criteria c3 = new Criteria(Column.getColumn("WorkOrder", columnName), 0, 5);

		// due time reached and a due time is set
		c1 = c1.and(c3);

		if (type.equals(FR_SLA)) {

			// for FR SLA the request must not have been responded yet
			Criteria c2 = new Criteria(Column.getColumn("WorkOrder", "RESPONDEDTIME"), 0, 6);

			c1 = c1.and(c2);
		}

		return c1;
	}

	/**
	 * Finds requests matching the base query and the overdue criteria of the given type that are
	 * not flagged yet. For SLA it sets ISOVERDUE and records the violating technician and group.
	 * For FR_SLA it sets IS_FR_OVERDUE. Each flagged request gets a history row, and all changes
	 * are saved with one update. Each request is then re-read through the internal request GET API
	 * and the SIMPLE_TIMERS workflows run. Every exception is logged and written to the error log,
	 * never rethrown, so a failure part way stops the rest of the run for this type.
	 */
	public void markOverDueWO(String type) {
		try {
			// get the base query
			SelectQuery sq = getBaseQuery(false);

			// get the criteria and append the SLA criteria to it
			Criteria crit = sq.getCriteria();
			// getBaseQuery(false) is used so requests already marked ISESCALATED are still
			// checked. Overdue marking does not depend on escalation state.
			crit = crit.and(getOverDueCriteria(type));

			// if sla then append IS_OVERDUE criteria else append IS_FR_OVERDUE criteria
			Criteria overCrit = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), false, 0);

			if (type.equals(FR_SLA)) {
				overCrit = new Criteria(Column.getColumn("WorkOrderStates", "IS_FR_OVERDUE"), false, 0);
			}

			crit = crit.and(overCrit);
			sq.setCriteria(crit);
			// Left join, so requests without a group still come back. For those, SLAVIOLATEDGROUP
			// is set to null below.
			sq.addJoin(new Join("WorkOrderStates", "WorkOrder_Queue", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
			sq.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
			sq.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));

			logger.log(Level.FINE, "Query used for getting overdue workorders for sla {1} is {0}", new Object[] { sq, type });

			// The result holds both WorkOrderStates rows and WorkOrder_Queue rows. The loop walks
			// the states rows and looks up each request's queue row by WORKORDERID.
			DataObject overDueWODO = DataAccessUtil.getInstance().get(sq);

			ArrayList list = new ArrayList();
			// create a row for mark overdue
			Iterator it = overDueWODO.getRows("WorkOrderStates");
			while (it.hasNext()) {
				Row wosRow = (Row) it.next();
				Row historyRow = null;
				if (type.equals(SLA)) {
					wosRow.set("ISOVERDUE", true);
					// The current owner is copied into SLAVIOLATEDTECHNICIAN at the moment of
					// violation, so a later reassignment does not change who is recorded.
					Long ownerid = (Long) wosRow.get("OWNERID");
					wosRow.set("SLAVIOLATEDTECHNICIAN", ownerid);

					Long woid = (Long) wosRow.get("WORKORDERID");
					Criteria groupcrit = new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woid, 0);

					// Returns null when the left join found no group row for this request, which
					// leaves queueid null.
					Row r = overDueWODO.getRow("WorkOrder_Queue", groupcrit);
					Long queueid = null;
					if (r != null) {
						queueid = (Long) r.get("QUEUEID");
					}

					wosRow.set("SLAVIOLATEDGROUP", queueid);

					historyRow = WorkOrderUtil.getInstance().createHistoryRow((Long) wosRow.get("WORKORDERID"), systemUserId, "SLA_VIOLATION");

				} else if (type.equals(FR_SLA)) {

					wosRow.set("IS_FR_OVERDUE", true);
					historyRow = WorkOrderUtil.getInstance().createHistoryRow((Long) wosRow.get("WORKORDERID"), systemUserId, "FR_SLA_VIOLATION");
				}
				// updateRow and addRow only stage changes in the DataObject. Nothing is written
				// until the single update after the loop.
				overDueWODO.updateRow(wosRow);
				overDueWODO.addRow(historyRow);

				// IDs are collected here so the workflows run only after the flags and history
				// rows are saved.
				list.add(wosRow.get("WORKORDERID"));
			}

			// One update persists every flag change and history row gathered above. If it throws,
			// no workflow runs for any request in this pass.
			ResourcesUtil.getInstance().update(overDueWODO);

			logger.log(Level.INFO, "List of WorkOrders that are marked as Overdue are {0}", new Object[] { list });

			for (int i = 0; i < list.size(); i++) {
				Long woID = (Long) list.get(i);
				// Each request is fetched again as a WorkOrder bean through the internal GET API
				// as the system user. The bean therefore reflects the overdue flags just saved
				// when it is handed to the workflow.
				WorkOrder bean = (WorkOrder) ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"), woID.longValue()).setUserId(ServiceDeskUtil.getInstance().getSystemUser())).buildAndInvoke().getOutputData();
				logger.log(Level.INFO, "Invoking simple timers for overdue tickets.");
				// SIMPLE_TIMERS rules run post-DB with the UPDATE operation, and SLA_ESCALATION is
				// passed as the internal operation of the call.
				RequestWorkFlowRuleUtil.getInstance().invokeWorkFlow(WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS, WorkFlowConfig.WorkFlowInvocationType.POST_DB, bean, null, EntityOperation.UPDATE, WorkOrderAPIUtil.INTERNAL_OPERATIONS.SLA_ESCALATION);
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, " Exception while trying to mark over due requests as ISOVERDUE true.", e);

			try {
				// Error logging is attempted separately. A failure there is only logged, so the
				// method never throws.
				HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
			} catch (Exception se) {
				logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception thrown while trying to mark over due requests.", se);
			}
		}
	}

	/**
	 * Synchronized on the instance, so concurrent callers send and record escalation notifications
	 * one at a time. The sending step and the recording step have separate handlers. When sending
	 * fails, the recording step still runs with the empty vector created below.
	 */
	private synchronized void sendEscalationNotification(String module, Long woID, Long escalateToID, Long escLevel) {

		// Starts empty, so populateNotifyWOForVector receives an empty vector rather than null
		// when sendNotification throws.
		Vector notificationIDs = new Vector();

		logger.log(Level.INFO, "inside sendEscalationNotification .... calledd....");
		try {
			notificationIDs = NotificationFactory.getInstance().sendNotification(module, woID, escalateToID, escLevel);
			logger.log(Level.INFO, " notificationIDS vector.. {0}", notificationIDs);
		} catch (Exception e) {
			String msg = "Exception while trying to send escalation notification for request " + woID;
			logger.log(Level.SEVERE, msg, e);
			try {
				HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
			} catch (Exception se) {
				String msg1 = "Exception while trying to populateErrorLog, for Exception while trying to send escalation notification for request " + woID;
				logger.log(Level.SEVERE, msg1, se);
			}
		}

		try {
			logger.log(Level.FINE, "Updating the notifywo with REQESCALATION");
			// Records the returned notification ids against the request under the REQESCALATION
			// type.
			HdServiceDeskUtil.getInstance().populateNotifyWOForVector(notificationIDs, woID, "REQESCALATION", true);
		} catch (Exception e) {
			String msg = "Exception while trying to log details about escalation notification for request " + woID;
			logger.log(Level.SEVERE, msg, e);
			try {
				HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
			} catch (Exception se) {
				String msg1 = "Exception while trying to populateErrorLog, for Exception while trying to log details about escalation notification for request " + woID;
				logger.log(Level.SEVERE, msg1, se);
			}
		}
	}

	/**
	 * Checks the global unpicked-request notification setting first and returns at once when it is
	 * off or cannot be read. It then fetches unpicked group requests and hands them to
	 * workOnUnpickedWO. The fetch and the work step each catch their own exceptions. A failed
	 * fetch leaves unpickedWODO null, so the work step is skipped rather than failing again.
	 */
	public void checkForUnpickedQueueRequest() {
		long currTime = System.currentTimeMillis();
		logger.log(Level.INFO, " Inside checkForUnpickedQueueRequest start time {0}", currTime);
		DataObject unpickedWODO = null;

		try {
			boolean enableUnpicked = NotificationStringParser.getInstance().isNotificationEnabled("EMail_Tech_On_UnpickedReqInQ");
			if (!enableUnpicked) {
				logger.log(Level.SEVERE, "Global Group notification is not enabled.  Hence not checking in group.");
				return;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while fetching global group notification enabled check. Hence group notification check is not done.", e);
			return;
		}

		try {
			unpickedWODO = getUnpickedWO();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while trying to get the unpicked requests.", e);
			try {
				HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
			} catch (Exception se) {
				logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception thrown while trying to get the unpicked requests.", se);
			}
		}
		try {
			// unpickedWODO is null when the fetch threw, and empty when no request matched. In
			// both cases there is nothing to process.
			if (unpickedWODO != null && !unpickedWODO.isEmpty()) {
				logger.log(Level.FINE, " Unpicked Queue Request Escalation enabled.");
				workOnUnpickedWO(unpickedWODO);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while trying to work on the unpicked requests.", e);
			try {
				HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
			} catch (Exception se) {
				logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception thrown while trying to work on the unpicked requests.", se);
			}
		}

		logger.log(Level.FINE, " checkForUnpickedQueueRequest end time {0}", System.currentTimeMillis());
	}

	/**
	 * Selects requests with ISPARENT true that are linked to a group, together with their states
	 * and queue rows, filtered by getUnpickedCriteria. Inner joins with WorkOrderStates and
	 * WorkOrder_Queue drop requests missing either row. The left join to WO_MarkTechnician lets
	 * getUnpickedCriteria test TECHID for null, which also holds when no such row exists.
	 */
	private DataObject getUnpickedWO() throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
		String[] joinCol1 = { "WORKORDERID" };
		String[] joinCol2 = { "WORKORDERID" };
		Join j = new Join("WorkOrder", "WorkOrderStates", joinCol1, joinCol2, Join.INNER_JOIN);
		sq.addJoin(j);
		sq.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		sq.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
		
		String[] joinCol21 = { "WORKORDERID" };
		String[] joinCol22 = { "THD_WOID" };
		Join j2 = new Join("WorkOrder", "WorkOrder_Threaded", joinCol21, joinCol22, Join.LEFT_JOIN);
		sq.addJoin(j2);

		String[] joinCol31 = { "WORKORDERID" };
		String[] joinCol32 = { "WORKORDERID" };
		Join j3 = new Join("WorkOrder", "WorkOrder_Queue", joinCol31, joinCol32, Join.INNER_JOIN);
		sq.addJoin(j3);

		Join j4 = new Join("WorkOrder", "WO_MarkTechnician", joinCol31, new String[] { "WORKORDERID" }, Join.LEFT_JOIN);
		sq.addJoin(j4);

		// WorkOrder_Queue columns are needed because workOnUnpickedWO iterates those rows for
		// WORKORDERID, QUEUEID and CREATEDTIME.
		sq.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));

		Criteria crit = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, 0);
		sq.setCriteria(crit.and(getUnpickedCriteria()));

		DataObject doWO = null;
		doWO = DataAccessUtil.getInstance().get(sq);

		logger.log(Level.FINE, " getUnpickedWO {0}", doWO);
		return doWO;
	}

	/**
	 * Builds one STATUSID condition for each status that is pending with the clock running, joined
	 * by or. It then ands the queue-time condition, the not-escalated queue flag, the null OWNERID
	 * and the null TECHID. For example, if statuses 1 and 3 qualify, the result is (STATUSID
	 * matches 1 or STATUSID matches 3) and the four remaining conditions.
	 */
	private Criteria getUnpickedCriteria() throws Exception {
		DataObject statusDefDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();

		Criteria criteria = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, 0);
		Criteria criteria1 = new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), false, 0);
		criteria = criteria.and(criteria1);

		Iterator it = statusDefDO.getRows("StatusDefinition", criteria);

		// Reset to null so the loop can tell the first status, which is assigned, from the later
		// ones, which are or'ed in.
		criteria = null;
		while (it.hasNext()) {
			Row row = (Row) it.next();
			Object statusID = row.get("STATUSID");
			Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), (Long) statusID, 0);
			if (criteria != null) {
				criteria = criteria.or(c1);
			} else {
				criteria = c1;
			}
		}

		logger.log(Level.FINE, " OpenStatusCriteria {0}", criteria);
		
		Long currentTime = new Long(System.currentTimeMillis());
		// Compares the time the request entered the queue with now. workOnUnpickedWO repeats this
		// check in Java before computing the notify time.
		Criteria c1 = new Criteria(Column.getColumn("WorkOrder_Queue", "CREATEDTIME"), currentTime, 6);
		Criteria c2 = new Criteria(Column.getColumn("WorkOrder_Queue", "ISESCALATED"), false, 0);
		// Together with the TECHID condition below, this keeps only requests that have no owner
		// and no marked technician, meaning nobody has picked them.
		Criteria c3 = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 0);

		criteria = criteria.and(c1);
		criteria = criteria.and(c2);
		criteria = criteria.and(c3);
		criteria = criteria.and(new Criteria(Column.getColumn("WO_MarkTechnician", "TECHID"), null, 0));
		logger.log(Level.FINE, " getUnpickedCriteria {0}", criteria);
		return criteria;
	}

	/**
	 * For each WorkOrder_Queue row whose group is active and whose queue time has passed, this
	 * reads that group's NOTIFY_UNPICK_REQ_IN_QUEUE QueueEscalation rows. For every row with an
	 * ESCALATETOID, it gets the notify time from WorkOrderTimerUtil and notifies the group's
	 * technicians once now has reached it. ESCALATETOID only gates the send; recipients are chosen
	 * by notifyQueueTechnicians. A request with several matching rows is notified once per row in
	 * the same pass.
	 */
	public void workOnUnpickedWO(DataObject unpickedWODO) throws Exception {
		logger.log(Level.INFO, " Inside workOnUnpickedWO ");

		Iterator it1;
		Row woRow;
		Long woID;
		Long qID;
		it1 = unpickedWODO.getRows("WorkOrder_Queue");

		while (it1.hasNext()) {
			woRow = (Row) it1.next();
			woID = (Long) woRow.get("WORKORDERID");
			qID = (Long) woRow.get("QUEUEID");
			
			// Rows without a group, and rows whose group is not active, are skipped entirely.
			if (qID != null && QueueUtil.getInstance().isActiveGroup(qID))
			{
				// CREATEDTIME is unboxed directly. A null value throws outside the
				// DataAccessException handler, and the exception reaches
				// checkForUnpickedQueueRequest, which logs it.
				long qCreateTime = ((Long) woRow.get("CREATEDTIME")).longValue();
				long currentTime = System.currentTimeMillis();
	
				if (currentTime >= qCreateTime)
				{
					try
					{
						SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("QueueEscalation"));
						sq.addSelectColumn(Column.getColumn("QueueEscalation", "*"));
						Criteria qcriteria = new Criteria(Column.getColumn("QueueEscalation", "QUEUEID"), qID, 0);
						Criteria qcategory_crit = new Criteria(Column.getColumn("QueueEscalation", "CATEGORY"), "NOTIFY_UNPICK_REQ_IN_QUEUE", 0);
						qcriteria = qcriteria.and(qcategory_crit);
						sq.setCriteria(qcriteria);
						DataObject escalateDO = DataAccessUtil.getInstance().get(sq);
						logger.log(Level.FINE, "escalateDO {0}", escalateDO);
	
						Iterator it = escalateDO.getRows("QueueEscalation");
						while (it.hasNext())
						{
							Row row = (Row) it.next();
							Long escalateToID = (Long) row.get("ESCALATETOID");
							Long escAfterDays = (Long) row.get("ESCAFTERDAYS");
							Long escAfterHrs = (Long) row.get("ESCAFTERHOURS");
							Long escAfterMins = (Long) row.get("ESCAFTERMINUTES");
	
							// Converts the configured delay into milliseconds: for 1 day, 2 hours
							// and 30 minutes it is (86400 + 7200 + 1800) * 1000 = 95,400,000. The
							// value is only written to the log; the send decision uses NotifyTime.
							long escalateAfter = ((escAfterDays.intValue() * 24 * 60 * 60 + escAfterHrs.intValue() * 60 * 60 + escAfterMins.intValue() * 60) * 1000);
							Criteria sitecri = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), qID, 0);
							// The group's site is read from QueueDefinition and passed, with the
							// queue time and the whole escalation DataObject, to compute when the
							// notification is due.
							Long siteID = (Long) DBUtilities.getInstance().getResultObject("QueueDefinition", sitecri, "SITEID");
							Long NotifyTime = WorkOrderTimerUtil.getInstance().getUnpickNotificationTime(escalateDO, qCreateTime, siteID);
	
							logger.log(Level.FINE, " qCreateTime {0} qID {1} currentTime {2} escalateAfter {3} WorkOrderID {4} NotifyTime:{5}", new Object[] { qCreateTime, qID, currentTime, escalateAfter, woID, NotifyTime });
	
							if (escalateToID != null)
							{
								// A non-negative delta means now has reached or passed NotifyTime.
								// For example, NotifyTime 1000 ms ago gives 1000, so the
								// notification is sent.
								long deltaTime = currentTime - NotifyTime;
								if (deltaTime >= 0)
								{
									try {
										logger.log(Level.FINE, "Going to notify for workorder id {0}", woID);
										// A failed send for one request is logged and written to
										// the error log, and the loop carries on with the next
										// escalation row.
										QueueUtil.getInstance().notifyQueueTechnicians(woID, "UnpickedQueueReqTechNotify_E-Mail");
									} catch (Exception e) {
										String msg = "Exception while trying to send unpicked escalation notification for request " + woID;
										logger.log(Level.SEVERE, msg, e);
										try {
											HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
										} catch (Exception se) {
											String msg1 = "Exception while trying to populateErrorLog, for Exception while trying to send unpicked escalation notification for request " + woID;
											logger.log(Level.SEVERE, msg1, se);
										}
									}
								}
							}
						}
					}
					catch (DataAccessException dae)
					{
	
					}
				}
			}
		}
	}

	/**
	 * Base query of requests with ISPARENT true whose status is pending with the clock running. It
	 * selects the due, first-response, site, SLA and template columns plus the overdue flags. When
	 * considerEscalated is true it also requires ISESCALATED false; markOverDueWO passes false.
	 * With an MSP license every WorkOrderStates column is selected in addition.
	 */
	private SelectQuery getBaseQuery(boolean considerEscalated) throws Exception {
		// sq -> base query for calculating the sla escalations...
		SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
		String[] joinCol1 = { "WORKORDERID" };
		String[] joinCol2 = { "WORKORDERID" };
		sq.addJoin(new Join("WorkOrder", "WorkOrderStates", joinCol1, joinCol2, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("WorkOrder", "DUEBYTIME"));
		sq.addSelectColumn(Column.getColumn("WorkOrder", "FR_DUETIME"));
		sq.addSelectColumn(Column.getColumn("WorkOrder", "RESPONDEDTIME"));
		sq.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
		sq.addSelectColumn(Column.getColumn("WorkOrder", "SLAID"));
		sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sq.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
		sq.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
		sq.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
		sq.addSelectColumn(Column.getColumn("WorkOrderStates", "ISOVERDUE"));
		sq.addSelectColumn(Column.getColumn("WorkOrderStates", "IS_FR_OVERDUE"));
		if (ServiceDeskUtil.getInstance().isMSPLicense()) {
			sq.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
		}

		Criteria crit = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, 0);

		if (considerEscalated) {
			Criteria isEscCrit = new Criteria(Column.getColumn("WorkOrderStates", "ISESCALATED"), false, 0);
			crit = crit.and(isEscCrit);
		}

		// only statuses that are pending and have the timer running
		DataObject statusDefDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
		// The open status ids come from the StatusDefinition DataObject returned by
		// HdServiceDeskUtil and are filtered here in Java, not in the database.
		ArrayList openStates = new ArrayList();
		Criteria pendCrit = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, 0);
		Criteria stopCrit = new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), false, 0);
		pendCrit = pendCrit.and(stopCrit);

		Iterator itr = statusDefDO.getRows("StatusDefinition", pendCrit);
		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			openStates.add(row.get("STATUSID"));
		}

		Criteria statusCrit = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), openStates.toArray(), 8);

		crit = crit.and(statusCrit);

		sq.setCriteria(crit);

		logger.log(Level.FINE, "Base query for fetching WorkOrders is : {0}", new Object[] { sq });
		return sq;
	}

	/**
	 * Reads ENABLESLAESC from the default config. It returns false when the DataObject is empty,
	 * lacks the DefaultConfigValue table, or any step throws, including unboxing a null value.
	 */
	private boolean isEscalationEnabled() {
		boolean enableSLAEsc = false;

		try {
			DataObject defConfigDO = HdServiceDeskUtil.getInstance().getDefaultConfigDO();
			if (!defConfigDO.isEmpty() && defConfigDO.containsTable("DefaultConfigValue")) {
				enableSLAEsc = (Boolean) defConfigDO.getFirstValue("DefaultConfigValue", "ENABLESLAESC");
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Error while checking whether SLA escalation is enabled or not.");
		}

		return enableSLAEsc;
	}

	/**
	 * Maps each SLAID to the highest LEVEL among its SLAEscalation rows with STATUS true. For
	 * example, an SLA with levels 1, 3 and 2 maps to 3. The map is cached under
	 * SLA_ESCALATION_LEVELS together with the SLAEscalation table name.
	 * performRequestSLAEscalations compares each escalation's level with this maximum to decide
	 * when a request is fully escalated.
	 */
	public HashMap getSLAConfiguredLevels() throws Exception {
		HashMap slaToLevel = (HashMap) CacheUtil.getFromCache("SLA_ESCALATION_LEVELS");
		
		if( slaToLevel == null ) {
			DataObject escalateDO = HdServiceDeskUtil.getInstance().getSLAEscalationDO();
			Criteria crit2 = new Criteria(Column.getColumn("SLAEscalation", "STATUS"), true, 0);
			slaToLevel = new HashMap();
			
			Iterator it = escalateDO.getRows("SLAEscalation", crit2);
			while( it.hasNext() ) {
				Row escRow = (Row) it.next();
				Long level = (Long) escRow.get("LEVEL");
				Long slaId = (Long) escRow.get("SLAID");
				Long preLevel = (Long) slaToLevel.get(slaId);
				if( preLevel == null ) {
					slaToLevel.put(slaId, level);
				} else {
					// Only a strictly higher level replaces the stored one, so duplicate levels
					// leave the map unchanged.
					if( level > preLevel ) {
						slaToLevel.put(slaId, level);
					}
				}
			}
			ArrayList tableNames = new ArrayList();
			tableNames.add("SLAEscalation");
			logger.log(Level.INFO,"SLA Configured Level Map : "+slaToLevel);
			CacheUtil.addToCache("SLA_ESCALATION_LEVELS", slaToLevel, tableNames );
		}

		return slaToLevel;
	}

	/**
	 * Sets ISESCALATED true for all given requests in one update statement. An empty list skips
	 * the update. Once a request is flagged, getBaseQuery(true) excludes it.
	 */
	private void setEscalatedForWorkOrders(ArrayList woList) throws Exception {
		logger.log(Level.FINE, "In setEscalatedForWorkOrders with WorkOrders {0}", new Object[] { woList });

		if (woList.size() > 0) {
			UpdateQueryImpl uql = new UpdateQueryImpl("WorkOrderStates");
			uql.setUpdateColumn("ISESCALATED", true);
			Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woList.toArray(), 8);
			uql.setCriteria(crit);
			logger.log(Level.FINE, "Update query for marking IsEscalated is {0}", new Object[] { uql });
			ResourcesUtil.getInstance().update(uql);
		} else {
			logger.log(Level.FINE, "woList passed is empty. No workorder to update");
		}
		logger.log(Level.INFO, "Exiting setEscalatedForWorkOrders");
	}
	/**
	 * Applies the group, technician, priority and level actions configured in SLA_WOStates for one
	 * escalation. For catalog requests, the technician is dropped while approval is pending and
	 * the group and technician are remapped to the request's site. The method builds a WorkOrder
	 * bean holding only the fields the template allows and sends it as an internal UPDATE by the
	 * system user. Nothing is sent when no SLA_WOStates row exists, the template allows no fields,
	 * or every action value is null.
	 */
	private void setSlaActionsToWorkOrder (Long woId ,Long templateID,Long escalationId ,Long duebytime,Long siteID,boolean isCatalogTemplate) throws Exception {
		Criteria slaWoStateCrit = new Criteria(Column.getColumn("SLA_WOStates", "ESCALATIONID"), escalationId, 0);
		SelectQueryImpl sqi =  new SelectQueryImpl(Table.getTable("SLA_WOStates"));
		sqi.addSelectColumn(Column.getColumn("SLA_WOStates", "*"));
		sqi.setCriteria(slaWoStateCrit);
		// woFields holds the field keys the template lets SLA actions set, such as GROUPID or
		// TECHNICIANID. Each action below is applied only if its key is present.
		HashSet woFields = RequestOperationUtil.getInstance().getSLAActionFieldsForTemplate(templateID, isCatalogTemplate);
		DataObject slaWoStateDo = DataAccessUtil.getInstance().get(sqi);
		if( slaWoStateDo.containsTable("SLA_WOStates") )
		{
			// getFirstValue takes the values from the first SLA_WOStates row only, so one set of
			// actions applies per escalation.
			Object groupId = slaWoStateDo.getFirstValue("SLA_WOStates", "QUEUEID");
			Object technicianId = (Long) slaWoStateDo.getFirstValue("SLA_WOStates", "TECHNICIANID");
			Object priorityId = slaWoStateDo.getFirstValue("SLA_WOStates", "PRIORITYID");
			Object levelId = slaWoStateDo.getFirstValue("SLA_WOStates", "LEVELID");
			Long ownerid = null;
			if (isCatalogTemplate) {
				Boolean approveEnabled = false;
				if (ServiceDeskUtil.getInstance().isMSPLicense()) {
					Long accountId = MSPFactory.getAccountUtil().getAccountForSite(siteID);
					approveEnabled = ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(templateID, null, accountId);
				} else {
					approveEnabled = ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(templateID, null);
				}

				// When technicians are assigned only after approval, the action's technician is
				// dropped until the request approval status equals the approved constant.
				if (approveEnabled && !MultiLevelApprovalUtil.approved.equals(RequestMLAUtil.getInstance().getRequestApprovalStatus(woId))) {
					technicianId = null;
				}
				// The action's group is re-resolved by name within the request's site. If no group
				// of that name exists there, the lookup throws and the group action is dropped.
				if (siteID != null) {
					if (groupId != null) {
						String groupName = QueueUtil.getInstance().getQueueName((Long) groupId, null);
						try {
							groupId = Long.parseLong(QueueUtil.getInstance().getQueueID(groupName, siteID));
						} catch (Exception ex) {
							groupId = null;
						}
					}
					// A technician who is not a key in the site's technician map is dropped, so no
					// assignment is made for that site.
					if (technicianId != null && !ServiceDeskUtil.getInstance().getTechniciansForSite(siteID).containsKey(technicianId)) {
						technicianId = null;
					}
				}
			}
			if (technicianId != null) {
				Long oldGroupId = null;
				if (groupId == null) {
					oldGroupId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrder_Queue", "QUEUEID", woId, "WORKORDERID");
				}
				// ownerid is whatever getBackupTechnician returns for the technician, the due time
				// and the group, either the action's group or the request's current one. That
				// value, not the raw technician id, is what gets applied.
				ownerid = WorkOrderUtil.getInstance().getBackupTechnician(duebytime, (Long) technicianId, groupId != null ? (Long) groupId : oldGroupId);
			}
			if (woFields.size() > 0 && (groupId != null || ownerid != null || priorityId != null || levelId != null)) {
				WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
				woBean.setWorkOrderID(woId);
				if (groupId != null && woFields.contains("GROUPID")) {
					if (ownerid != null && woFields.contains("TECHNICIANID")) {
						// When both group and technician change, the group is set only if
						// checkGroupTechMap accepts the technician for it. Otherwise the group is
						// set to null while the technician is still applied.
						if (WorkOrderUtil.getInstance().checkGroupTechMap(groupId.toString(), ownerid.toString())) {
							woBean.setGroupID((Long) groupId);
						}
						else {
							woBean.setGroupID(null);
						}
						woBean.setTechnicianID((Long) ownerid);
					}
					else {
						// When only the group changes, the current owner is kept only if
						// checkGroupTechMap accepts them for the new group. Otherwise the
						// technician is cleared. With no current owner, the group is set and the
						// technician stays null.
						Object oldTechId = WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "OWNERID", woId, "WORKORDERID");
						if (oldTechId != null) {
							woBean.setGroupID((Long) groupId);
							if (WorkOrderUtil.getInstance().checkGroupTechMap(groupId.toString(), oldTechId.toString())) {
								woBean.setTechnicianID((Long) oldTechId);
							}
							else {
								woBean.setTechnicianID(null);
							}
						}
						else {
							woBean.setGroupID((Long) groupId);
							woBean.setTechnicianID(null);
						}
					}
				} else if (ownerid != null && woFields.contains("TECHNICIANID")) {
					// When only the technician changes, the current group is kept if
					// checkGroupTechMap accepts the technician, and cleared if not. With no
					// current group, the group is not set on the bean.
					Object oldGroupId = WorkOrderUtil.getInstance().getRequestValue("WorkOrder_Queue", "QUEUEID", woId, "WORKORDERID");
					if (oldGroupId != null) {
						if (WorkOrderUtil.getInstance().checkGroupTechMap(oldGroupId.toString(), ownerid.toString())) {
							woBean.setGroupID((Long) oldGroupId);
						}
						else {
							woBean.setGroupID(null);
						}
					}
					woBean.setTechnicianID((Long) ownerid);
				}
				if (priorityId != null && woFields.contains("PRIORITYID")) {
					Map priorityMap = WorkOrderUtil.getInstance().priorityDefinition();
					// Priority and level are applied only if their ids still exist in the current
					// definition maps.
					if (priorityMap.containsKey(priorityId)) {
						woBean.setPriorityID((Long) priorityId);
					}
				}
				if (levelId != null && woFields.contains("LEVELID")) {
					Map levelMap = WorkOrderUtil.getInstance().levelDefinition();
					if (levelMap.containsKey(levelId)) {
						woBean.setLevelID((Long) levelId);
					}
				}
				try {
					WorkOrderTransientObject woTrans = new WorkOrderTransientObject();
					// The bean carries only the action fields, so the template's mandatory-field
					// check is skipped for this update.
					woTrans.setSkipTemplateMandatoryFieldsCheck(true);
					HashMap transientMap = new HashMap();
					transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);
					// The SLA_ESCALATION internal event is placed in the transient map passed with
					// the API call.
					transientMap = WorkFlowRuleUtil.setInternalEventInTransientObject(WorkOrderAPIUtil.INTERNAL_OPERATIONS.SLA_ESCALATION, transientMap);
					APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request", new Long(woId.longValue()), EntityOperation.UPDATE, woBean, null, null, true, HdServiceDeskUtil.getInstance().getSystemUser(), true, transientMap);
					// Success is judged by the final status of the API response. apiRequest being
					// null also leads to the failure branch.
					if (apiRequest != null && apiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
						logger.log(Level.INFO, "Actions associated to this SLA Escalation is performed successfully,Request : {0} is updated successfully", new Object[] { woId });
					} else {
						logger.log(Level.INFO, "Error occurred while performing actions associated to SLAEscalation. Request : {0} ", new Object[] { woId });
						JSONObject errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(apiRequest);
						// Only the status code 4510 and the LIFE_CYCLE_NEGATE code write a "Negate
						// Action" system log entry. Other failures are only logged at INFO.
						if (errMsg.has("status_code")) {
							int errorCode = (Integer) errMsg.opt("status_code");
							if (errorCode == 4510 || errorCode == APICodes.CodeEnum.LIFE_CYCLE_NEGATE.getCode()) {
								logger.log(Level.INFO, "Operation : Update actions in SLA : {0} ", new Object[] { errMsg.optString("message") });
								ServiceDeskUtil.getInstance().populateSystemLog("request", "SLA Escalation", errMsg.optString("message"), "Negate Action", 1, 2);
							}
						}
					}
				} catch (Exception e) {
					// Exceptions from the update are caught here, so performRequestSLAEscalations
					// still sends the notification for this escalation.
					logger.log(Level.INFO, "Exception occurs while updating SLAEscalation actions to WorkOrder");
					e.printStackTrace();
				}
			} else {
				logger.log(Level.INFO, "there is No Action associated to this SLA Escalation ");
			}
		}
	}

	/**
	 * Reads WO_Group_OLA_Info rows of the current group, for requests with ISPARENT true in a
	 * pending status with the clock running, whose violation time has been reached and which are
	 * not yet marked. Pages are 25 rows, sorted by WORKORDERID. For each row it sets IS_VIOLATED,
	 * sets the request's OLA_STATUS to the Violated status id and adds an OLA_VIOLATION history
	 * row naming the group. It saves each page and queries again. Exceptions are logged and not
	 * rethrown, despite the throws clause.
	 */
	public void markOLAViolation() throws Exception{
		try{
			// One timestamp is used both for the violation-time test and as OPERATIONTIME of every
			// history row in this run.
			Long currentTime = System.currentTimeMillis();
			SelectQuery olaViolatedQuery = new SelectQueryImpl(Table.getTable("WO_Group_OLA_Info"));
			Join woStatesJoin = new Join("WO_Group_OLA_Info","WorkOrderStates", new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},Join.INNER_JOIN);
			olaViolatedQuery.addJoin(woStatesJoin);
			Join statusJoin = new Join("WorkOrderStates","StatusDefinition", new String[]{"STATUSID"},new String[]{"STATUSID"},Join.LEFT_JOIN);
			olaViolatedQuery.addJoin(statusJoin);
			Join woJoin = new Join("WO_Group_OLA_Info","WorkOrder", new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},Join.LEFT_JOIN);
			olaViolatedQuery.addJoin(woJoin);
			Criteria violationCriteria = new Criteria(Column.getColumn("WO_Group_OLA_Info", "VIOLATION_TIME"), currentTime, 6);
			violationCriteria = violationCriteria.and(new Criteria(Column.getColumn("WO_Group_OLA_Info", "IS_CURRENT_GROUP"), true, 0));
			Criteria pendingStatusCriteria = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"),true,0);
			pendingStatusCriteria = pendingStatusCriteria.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"),false,0));
			Criteria nonViolatedCriteria = new Criteria(Column.getColumn("WO_Group_OLA_Info","IS_VIOLATED"),false,0);
			Criteria activeCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"),true, 0);
			violationCriteria = violationCriteria.and(pendingStatusCriteria).and(nonViolatedCriteria).and(activeCriteria);
			olaViolatedQuery.setCriteria(violationCriteria);
			olaViolatedQuery.addSelectColumn(Column.getColumn("WO_Group_OLA_Info", "*"));
			olaViolatedQuery.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
			olaViolatedQuery.addSelectColumn(Column.getColumn("WorkOrderStates", "OLA_STATUS"));
			olaViolatedQuery.addSortColumn(new SortColumn(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID"), true));
			int startIndex = 1;
			olaViolatedQuery.setRange(new Range(startIndex, 25));
			logger.log(Level.FINE, "OLAQuery : {0}", RelationalAPI.getInstance().getSelectSQL(olaViolatedQuery));
			DataObject woDO = DataAccessUtil.getInstance().get(olaViolatedQuery);
			while( woDO.containsTable("WO_Group_OLA_Info")) {
				Iterator<Row> woIter = woDO.getRows("WO_Group_OLA_Info");
				while( woIter.hasNext()) {
					Row woGrpRow = woIter.next();
					Long woId = (Long) woGrpRow.get("WORKORDERID");
					Long queueId = (Long) woGrpRow.get("QUEUEID");
					// The WorkOrderStates row is found by WORKORDERID, so several OLA rows of the
					// same request update the same states row.
					Row wosRow = woDO.getRow("WorkOrderStates",new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0));
					wosRow.set("OLA_STATUS", HdServiceDeskUtil.getInstance().getOLAStatusId("Violated"));
					woGrpRow.set("IS_VIOLATED", true);
					woDO.updateRow(woGrpRow);
					woDO.updateRow(wosRow);
					Row historyRow = new Row("WorkOrderHistory");
					historyRow.set("WORKORDERID",woId);
					historyRow.set("OPERATIONOWNERID",ServiceDeskUtil.getInstance().getSystemUser());
					historyRow.set("OPERATIONTIME",currentTime);
					historyRow.set("OPERATION","OLA_VIOLATION");
					historyRow.set("DESCRIPTION",QueueUtil.getInstance().getQueueName(queueId));
					woDO.addRow(historyRow);
				}
				// Saving is what makes the loop end: rows now have IS_VIOLATED true and drop out
				// of the query. If the update throws, the loop exits through the catch.
				DataAccessUtil.getInstance().update(woDO);
				// the rows marked leave the query, so the next page is read from the same start
				olaViolatedQuery.setRange(new Range(startIndex, 25));
				woDO = DataAccessUtil.getInstance().get(olaViolatedQuery);
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception while marking OLA Violation : {0}", ex);
		}
	}

	/**
	 * Request SLA escalation details are preprocessed and stored in RequestSLAEscalations table.
	 * This method looks up the stored details to send out escalation notifications after the escalation time.
	 * <ol>
	 *  <li>Step 1 : Mark overdue workorders</li>
	 *  <li>Step 2 : Populate the stored escalations if their migration is not yet completed</li>
	 *  <li>Step 3 : Perform required request SLA escalation operations</li>
	 * </ol>
	 */
	public void checkOverDueAndEscalations() {
		// Overdue marking runs before the migration check, so it happens on every run, including
		// the run that performs the migration.
		long startTime = System.currentTimeMillis();
		logger.log(Level.INFO, "**************************");
		logger.log(Level.INFO, "* SLA Escalation Started *");
		logger.log(Level.INFO, "**************************");
		logger.log(Level.INFO, "Start Time : {0}", new Object[]{new Date(startTime)});
		// check for over due WO

		markOverDueWO(SLA);

		markOverDueWO(FR_SLA);
		
		Boolean isEscalationMigrationCompleted = false;
		try {
			// If the config value is missing, toString throws, the exception is printed and the
			// flag stays false, so the migration runs.
			isEscalationMigrationCompleted = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("Migration_Completed", "Request_SLA_Escalation").toString());
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		if(!isEscalationMigrationCompleted) {
			try{
				performEscalationMigration();
			} catch ( Exception ex ) {
				logger.log(Level.SEVERE, "Exception while populating Escalations : {0}",ex);
				ex.printStackTrace();
			}
			// The migration run returns early, skipping escalations and the end log. Escalations
			// start on the next scheduled run, once Migration_Completed is true.
			return;
		}
		
		boolean enableSLAEsc = isEscalationEnabled();
		if (!enableSLAEsc) {
			logger.log(Level.INFO, "SLA Escalation is disabled globally. So exiting the process");
			logger.log(Level.INFO, "***********************************************************");
			return;
		}
		performRequestSLAEscalations();
		

		long endTime = System.currentTimeMillis();
		logger.log(Level.INFO, "End Time : {0}", new Object[]{new Date(endTime)});
		logger.log(Level.INFO, "SLA Processing time : {0} ms", new Object[]{endTime-startTime});
		logger.log(Level.INFO, "******************************");
		logger.log(Level.INFO, "** SLA Escalation Completed **");
		logger.log(Level.INFO, "******************************");
	}
	
	/**
	 * <p>Performs the request SLA escalations -</p>
	 * 
	 * <p>Escalations marked for processing are picked from RequestSLAEscalations table in 100 increments</p>
	 * <p>The algorithm followed here is,</p>
	 * <ol>
	 *  <li>Step 1 : Perform SLA action associated to escalation for the request</li>
	 *  <li>Step 2 : Trigger escalation notifications for the configured level</li>
	 *  <li>Step 3 : Mark the request as escalated if the level is the highest configured level for the SLA</li>
	 * </ol>
	 */
	public void performRequestSLAEscalations() {
		try {
			// Read through the static field, which getInstance must already have set.
			HashMap slaLevels = slaEscalation.getSLAConfiguredLevels();
			Long currentTime = System.currentTimeMillis();
			
			// currentTime is fixed for the whole run, so escalations that fall due while pages are
			// being processed wait for the next run.
			SelectQuery escQuery = getEscalationsQuery(currentTime);
			
			// Getting data in increments of 100 to reduce memory usage
			// AlreadySent query is used so that the next query will have already escalated data filtered
			int startIndex = 1;
			// startIndex is never moved. Each page is read from the start again, and progress
			// relies on processed rows getting ALREADYSENT true.
			escQuery.setRange(new Range(startIndex, startIndex+100));
			logger.log(Level.FINE, "SLA Escalation Query : {0}", RelationalAPI.getInstance().getSelectSQL(escQuery));
			// Each page is read from a clone of escQuery, so the same query object serves every
			// pass.
			DataObject escPipelineObj = DataAccessUtil.getInstance().get((SelectQuery)escQuery.clone());
			logger.log(Level.FINE, "Going to process escalations : {0}", escPipelineObj);
			
			// The loop ends when a query returns no RequestSLAEscalations rows.
			while( escPipelineObj.containsTable("RequestSLAEscalations")) {
				
				ArrayList escIdsNotified = new ArrayList();
				ArrayList escCompWOs = new ArrayList();
				
				Iterator<Row> escRowItr = escPipelineObj.getRows("RequestSLAEscalations");
				while( escRowItr.hasNext() ) {
					// RequestSLAEscalations table details
					Row escRow = escRowItr.next();
					Long id = (Long) escRow.get("ID");
					Long woId = (Long) escRow.get("ITEMID");
					Long escalationId = (Long) escRow.get("ESCALATIONID");
					
					// workOrder details
					if( escPipelineObj.containsTable("WorkOrder") ) {
						Row woRow = escPipelineObj.getRow("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0));
						Boolean isParent = (Boolean) woRow.getBoolean("ISPARENT");
						
						// SLAEscalation table details
						Criteria escCriteria = new Criteria(Column.getColumn("SLAEscalation", "ESCALATIONID"), escalationId, 0);
						Row slaRow = escPipelineObj.getRow("SLAEscalation",escCriteria);
						if( slaRow != null && isParent ) {
							Long slaId = (Long) slaRow.get("SLAID");
							Long escalateToId = (Long) slaRow.get("ESCALATETOID");
							Long level = (Long) slaRow.get("LEVEL");
							String escalationType = (String) slaRow.get("ESCALATION_TYPE");
							// maxLevel is null for an SLA with no STATUS true escalation rows.
							// Objects.equals then never matches, and the request is never marked
							// escalated.
							Long maxLevel = (Long) slaLevels.get(slaId);

							Long templateId = (Long) woRow.get("TEMPLATEID");
							Long dueByTime = (Long) woRow.get("DUEBYTIME");
							Long siteId = (Long) woRow.get("SITEID");
							Boolean isServiceRequest = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
							// Step 1: Perform SLA action associated to escalation for the request
							try {
								// Action failures are printed and do not stop the notification or
								// the marking steps below.
								setSlaActionsToWorkOrder(woId,templateId,escalationId,dueByTime,siteId,isServiceRequest);
							} catch (ServiceDeskException ex) {
								logger.log(Level.SEVERE, "ServiceDeskException occured for "+woId+". EXCEPTION : "+ex);
								ex.printStackTrace();
							}
							catch(Exception ex){
								ex.printStackTrace();
							}
		
							// Step 2: Trigger escalation notifications for the configured level
							if( escalateToId != null ) {
								logger.log(Level.INFO, "Sending SLA Escalation: EscalationId {0} , woId : {1}", new Object[] { escalationId, woId });

								String module = "Request";
								// FR escalations use the Request_FR notification module; every
								// other type uses Request.
								if (escalationType.equalsIgnoreCase(FR_SLA)) {
									module = "Request_FR";
								}
								sendEscalationNotification(module, woId, escalateToId, level);
							} else {
								logger.log(Level.INFO, "Unable to send SLAEscalation notification as escalateTOID is null");
							}
		
							// Step 3: Mark the request as escalated if the level is the highest configured
							// level for the SLA
							if ((Objects.equals(level, maxLevel) && escalationType.equals(SLA))) {
								escCompWOs.add(woId);
							}
						} else {
							logger.log(Level.INFO, "SLA information is not available for escalation Id : {0}.Hence not processing the same.", escalationId);
						}
						// Rows lacking SLA details are still added here, so they are marked as
						// sent and never retried.
						escIdsNotified.add(id);
					}
				} // End of processing escalations in Pipeline
				
				// escIdsNotified contains all the RequestSLAEscalations ids worked on in this pass.
				
				// Step 4: Update the processed Escalations in database
				updateProcessedEscalations(escIdsNotified);
				// Step 5: Set the WorkOrders as escalated
				if (escCompWOs.size() > 0) {
					// Requests reach this list only from their top-level normal SLA escalation,
					// and all of them in the page are flagged in one update.
					setEscalatedForWorkOrders(escCompWOs);
				}
				escPipelineObj = DataAccessUtil.getInstance().get((SelectQuery)escQuery.clone());
				logger.log(Level.FINE, "Going to process escalations : {0}", escPipelineObj);
			}
		}
		catch(Exception ex) {
			logger.log(Level.SEVERE, "Exception while performing SLA escalation : {0}",ex);
			ex.printStackTrace();
		}
	}
	
	/**
	 * <p>Creates the select query for getting the request SLA escalations to be processed for the current time</p>
	 * 
	 * <p>The entities for performing various criteria are,</p>
	 * <ul>
	 *  <li>RequestSLAEscalations - For details about escalations to be processed</li>
	 *  <li>WorkOrder - For request details for which escalation is processed</li>
	 *  <li>WorkOrderStates - For request SLA details</li>
	 *  <li>SLAEscalation - For the SLA escalation configuration/definition details</li>
	 *  <li>StatusDefinition - For request pending status details</li>
	 * </ul>
	 * 
	 * <p>Criterias used for query are,</p>
	 * <ul>
	 *  <li>Already Sent/processed is false</li>
	 *  <li>Escalation time has been reached for the current time</li>
	 *  <li>FR SLA not responded and pended requests</li>
	 *  <li>Normal SLA escalations of logged/pended request</li>
	 * </ul>
	 * 
	 * @param currentTime time against which the escalation time is compared
	 * @return the escalations query
	 * @throws Exception if the query cannot be built
	 */
	private SelectQuery getEscalationsQuery(Long currentTime) throws Exception {
		// Inner joins drop escalation rows whose request, request state or SLAEscalation
		// definition no longer exists. Such rows are never returned, so they are never marked as
		// sent.
		SelectQuery escQuery = new SelectQueryImpl(Table.getTable("RequestSLAEscalations"));
		Join woJoin = new Join("RequestSLAEscalations","WorkOrder", new String[]{"ITEMID"}, new String[]{"WORKORDERID"},Join.INNER_JOIN);
		escQuery.addJoin(woJoin);
		Join wosJoin = new Join("WorkOrder","WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"},Join.INNER_JOIN);
		escQuery.addJoin(wosJoin);
		Join slaEscJoin = new Join("RequestSLAEscalations","SLAEscalation", new String[]{"ESCALATIONID"}, new String[]{"ESCALATIONID"},Join.INNER_JOIN);
		escQuery.addJoin(slaEscJoin);

		Criteria critNotAlreadySent = new Criteria(Column.getColumn("RequestSLAEscalations", "ALREADYSENT"), false, 0);
		Criteria critEscTime = new Criteria(Column.getColumn("RequestSLAEscalations", "ESCALATIONTIME"), currentTime, 7);
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("StatusDefinition"));
		subQuery.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
		Criteria statusCrit = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, 0);
		statusCrit = statusCrit.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), false, 0));
		subQuery.setCriteria(statusCrit);
		// Adding helpdesk criteria for MDH integration of StatusDefinition
		MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
		// The pending clock-running status ids come from a subquery, so they are evaluated in the
		// database on every page rather than taken from the cached status definitions used by
		// getBaseQuery.
		DerivedColumn statusColumn = new DerivedColumn("STATUSID", subQuery);
		Criteria pendingTimerRunningCrit = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), statusColumn, 8);
		
		// FR SLA escalations will be based on pending state and no responded date of work order state
		Criteria slaCrit = new Criteria(Column.getColumn("SLAEscalation", "ESCALATION_TYPE"), SLA, 0);
		Criteria frSLACrit = new Criteria(Column.getColumn("SLAEscalation", "ESCALATION_TYPE"), FR_SLA, 0);
		// An FR escalation row qualifies only while the RESPONDEDTIME condition holds. Normal SLA
		// rows carry no response condition.
		frSLACrit = frSLACrit.and(new Criteria(Column.getColumn("WorkOrder", "RESPONDEDTIME"), 0L, 6));
		
		escQuery.setCriteria(critNotAlreadySent.and(critEscTime).and(pendingTimerRunningCrit).and(slaCrit.or(frSLACrit)));
		
		escQuery.addSelectColumn(Column.getColumn("RequestSLAEscalations", "*"));
		escQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		escQuery.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
		escQuery.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
		escQuery.addSelectColumn(Column.getColumn("WorkOrder", "DUEBYTIME"));
		escQuery.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
		escQuery.addSelectColumn(Column.getColumn("WorkOrder", "RESPONDEDTIME"));
		escQuery.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
		escQuery.addSelectColumn(Column.getColumn("SLAEscalation", "ESCALATIONID"));
		escQuery.addSelectColumn(Column.getColumn("SLAEscalation", "SLAID"));
		escQuery.addSelectColumn(Column.getColumn("SLAEscalation", "LEVEL"));
		escQuery.addSelectColumn(Column.getColumn("SLAEscalation", "ESCALATETOID"));
		escQuery.addSelectColumn(Column.getColumn("SLAEscalation", "ESCALATION_TYPE"));
		// Rows are ordered by ID first, so pages follow insertion order rather than escalation
		// time.
		escQuery.addSortColumn(new SortColumn(Column.getColumn("RequestSLAEscalations", "ID"), true));
		escQuery.addSortColumn(new SortColumn(Column.getColumn("RequestSLAEscalations", "ESCALATIONTIME"), true));
		
		return escQuery;
	}
	
	/**
	 * <p>Marks the provided escalations as processed in the RequestSLAEscalations table</p>
	 * 
	 * @param escIds ids of the processed RequestSLAEscalations rows
	 * @throws Exception if the update fails
	 */
	private void updateProcessedEscalations(ArrayList<Long> escIds) throws Exception {
		// Sets ALREADYSENT true on every listed row in one update. This removes the rows from
		// getEscalationsQuery's results and is what lets the paging loop make progress.
		logger.log(Level.FINE, "Escalations processed for RequestSLAEscalations table ids : {0}",escIds);
		UpdateQueryImpl escUpdateQry = new UpdateQueryImpl("RequestSLAEscalations");
		Criteria escCrit = new Criteria(Column.getColumn("RequestSLAEscalations", "ID"),escIds.toArray(),8);
		escUpdateQry.setCriteria(escCrit);
		escUpdateQry.setUpdateColumn("ALREADYSENT", Boolean.TRUE);
		
		ResourcesUtil.getInstance().update(escUpdateQry);
	}
	
	/**
	 * One-time fill of RequestSLAEscalations. It pages through requests with ISPARENT true, an SLA
	 * with active escalations, a pending clock-running status, a set due time and no stored
	 * escalations. For each request it adds FR and normal escalation rows via
	 * calculateSLAEscalationsMig and inserts each page in one add. Requests that throw are counted
	 * and skipped by moving the range start. Finally it stores the failure count, writes up to ten
	 * failed ids to the system log and sets Migration_Completed to true.
	 */
	private void performEscalationMigration() throws Exception {
		logger.log(Level.INFO, "Going to perform escalation migration");
		long currentTime = System.currentTimeMillis();
		
		ArrayList nonProcessedList = new ArrayList();
		SelectQuery requestSQL = new SelectQueryImpl(Table.getTable("WorkOrder"));
		Join woStates = new Join("WorkOrder","WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"},Join.INNER_JOIN);
		requestSQL.addJoin(woStates);
		Join statusJoin = new Join("WorkOrderStates", "StatusDefinition", new String[] { "STATUSID" }, new String[] { "STATUSID" }, Join.LEFT_JOIN);
		requestSQL.addJoin(statusJoin);
		Join slaEscalationJoin = new Join("WorkOrder","RequestSLAEscalations", new String[]{"WORKORDERID"}, new String[]{"ITEMID"},Join.LEFT_JOIN);
		requestSQL.addJoin(slaEscalationJoin);
		Join slaJoin = new Join("WorkOrder","SLAEscalation", new String[]{"SLAID"}, new String[]{"SLAID"},Join.INNER_JOIN);
		requestSQL.addJoin(slaJoin);
		
		
		// The WorkOrder must have an SLAID. Requests without an SLA are left out.
		Criteria pendingWithSLACriteria = new Criteria(Column.getColumn("WorkOrder","SLAID"), null, 1);
		pendingWithSLACriteria = pendingWithSLACriteria.and(new Criteria(Column.getColumn("WorkOrder","ISPARENT"), true, 0));
		pendingWithSLACriteria = pendingWithSLACriteria.and(new Criteria(Column.getColumn("StatusDefinition","ISPENDING"), true, 0));
		pendingWithSLACriteria = pendingWithSLACriteria.and(new Criteria(Column.getColumn("StatusDefinition","STATUSSTOPCLOCK"), false,0));
		// only requests that have no escalations stored yet
		pendingWithSLACriteria = pendingWithSLACriteria.and(new Criteria (Column.getColumn("RequestSLAEscalations","ITEMID"), null, 0));
		pendingWithSLACriteria = pendingWithSLACriteria.and(new Criteria(Column.getColumn("SLAEscalation","STATUS"), Boolean.TRUE, 0));
		
		
		Criteria validDueDateCriteria = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), 0l, 5);
		// A request matches through a set DUEBYTIME paired with an SLA-type escalation, or a set
		// FR_DUETIME paired with an FR_SLA escalation.
		validDueDateCriteria = validDueDateCriteria.and(new Criteria(Column.getColumn("SLAEscalation", "ESCALATION_TYPE"), SLA, 0));
		Criteria validFRCriteria = new Criteria(Column.getColumn("WorkOrder", "FR_DUETIME"), 0l, 5);
		validFRCriteria = validFRCriteria.and(new Criteria(Column.getColumn("SLAEscalation", "ESCALATION_TYPE"), FR_SLA, 0));
		
		Criteria validDateCriteria = validDueDateCriteria.or(validFRCriteria);
		requestSQL.setCriteria(pendingWithSLACriteria.and(validDateCriteria));
		
		requestSQL.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		requestSQL.addSelectColumn(Column.getColumn("WorkOrder", "SLAID"));
		requestSQL.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
		requestSQL.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
		requestSQL.addSelectColumn(Column.getColumn("WorkOrder", "DUEBYTIME"));
		requestSQL.addSelectColumn(Column.getColumn("WorkOrder", "FR_DUETIME"));
		
		requestSQL.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "WORKORDERID"), true));
		int startIndex = 1;
		requestSQL.setRange(new Range(startIndex,100));
		
		DataObject requestDO = DataAccessUtil.getInstance().get(requestSQL);
		logger.log(Level.FINE, "Request DO for migration processing : {0}", requestDO);
		DataObject escObj = null;
		while(requestDO.containsTable("WorkOrder")) {
			
			// A fresh DataObject is built for each page, so each add inserts only that page's
			// rows.
			escObj = (DataObject)DataAccessUtil.getInstance().constructDataObject();
			
			Iterator<Row> requestIter = requestDO.getRows("WorkOrder");
			while(requestIter.hasNext()) {
				Row requestRow = requestIter.next();
				Long woId = (Long) requestRow.get("WORKORDERID");
				Long slaId = (Long) requestRow.get("SLAID");
				Long siteId = (Long)requestRow.get("SITEID");
				Long dueByTime = (Long) requestRow.get("DUEBYTIME");
				Long frDueTime = (Long) requestRow.get("FR_DUETIME");
				Boolean isServiceRequest = (Boolean) requestRow.get ("IS_CATALOG_TEMPLATE");
				try {
					logger.log(Level.FINE, "WoId : "+woId+" , slaId : "+slaId);
					// Both null and -1 are treated as no due time, and that type gets no
					// escalation rows.
					if(frDueTime != null && !frDueTime.equals(-1l)) {
						calculateSLAEscalationsMig(woId, slaId, frDueTime, siteId, FR_SLA,isServiceRequest,escObj,currentTime);
					}
					if(dueByTime != null && !dueByTime.equals(-1l)) {
						calculateSLAEscalationsMig(woId, slaId, dueByTime, siteId, SLA, isServiceRequest, escObj,currentTime);
					}
				} catch(Exception ex) { 
					ex.printStackTrace();
					nonProcessedList.add(woId);
				}
			}
			
			DataAccessUtil.getInstance().add(escObj);
			// skip the requests that could not be processed
			if(nonProcessedList.size() > 0) {
				// Failed requests still match the query and sort first by WORKORDERID. After three
				// failures, for example, the range starts at 4, past them.
				requestSQL.setRange(new Range(nonProcessedList.size()+1,100));
			}
			
			requestDO = DataAccessUtil.getInstance().get(requestSQL);
			logger.log(Level.FINE, "Request DO for migration processing : {0}", requestDO);
		}
		
		logger.log(Level.INFO, "Non Processed List : {0}", nonProcessedList);
		// The count is stored even when it is zero.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Non_Processed_Count", "Request_SLA_Escalation", String.valueOf(nonProcessedList.size()));
		if (nonProcessedList.size() > 0) {
			// At most ten ids are listed. With 12 failures, the first 10 are joined by " , " and "
			// ..." is appended.
			int maxPrint = nonProcessedList.size() > 10 ? 10 : nonProcessedList.size();
			String nonProcessedString = "SLA Escalation Migration for below Requests are not processed : "+nonProcessedList.get(0);
			for(int i=1;i<maxPrint;i++) {
				nonProcessedString += " , "+nonProcessedList.get(i);
			}
			if( nonProcessedList.size() > 10 ) {
				nonProcessedString += " ...";
			}
			ServiceDeskUtil.getInstance().populateSystemLog("Request", "SLA_Escalation_Migration", "Non Processed Requests : "+nonProcessedString, "", 2, 1);
		}
		// Set only after every page is done. If an exception escapes earlier, the flag stays unset
		// and the migration runs again on the next scheduler run.
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("Migration_Completed","Request_SLA_Escalation", "true" );
	}
	
	/**
	 * <p>This method adds the escalations to be performed for a request (Both normal and FR SLA) to the given DataObject.</p>
	 * <p>The escalation done here are based on sites and other configurations present against the SLA.</p>
	 * 
	 * @param woId
	 * @param slaId
	 * @param dueByTime
	 * @param siteId
	 * @param slaType - Type of SLA escalation (normal or FR)
	 * @param isCatalogRequest - whether the request is a service request
	 * @param escObj - DataObject to which the RequestSLAEscalations rows are added
	 * @param currentTime - escalations before this time are marked as already sent
	 * @throws Exception if the SLA details or escalations cannot be fetched
	 */
	public void calculateSLAEscalationsMig(Long woId, Long slaId, Long dueByTime, Long siteId, String slaType,Boolean isCatalogRequest, DataObject escObj,long currentTime) throws Exception {
		
		// When slaDetails is null, all three override flags stay false for the time calculation.
		HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaId, siteId, slaType, null, isCatalogRequest.booleanValue()); 
		// Over ride business hours
		boolean isOverRideOH = false;
		// Over ride holidays
		boolean isOverRideHolidays = false;
		// Over ride weekends
		boolean isOverRideWeekends = false;
		// fr sla enabled
		boolean is_fr_enabled = false;
		
		if( slaDetails != null ) {
			isOverRideOH = (Boolean) slaDetails.get("IS24HourSLA");
			isOverRideHolidays = (Boolean) slaDetails.get("ISHolidayEnableSLA");
			isOverRideWeekends = (Boolean) slaDetails.get("ISWeekendEnableSLA");
		}
		
		// Each escalation map supplies id, level, days, hours and minutes for the given SLA and
		// type.
		Iterator escItr = WorkOrderUtil.getInstance().getEscalations(slaId, slaType).iterator();
		while( escItr.hasNext() ) {
			HashMap escalation = (HashMap) escItr.next();
			Long id = (Long) escalation.get("id");
			Long level = (Long) escalation.get("level");
			Long days = (Long) escalation.get("days");
			Long hours = (Long) escalation.get("hours");
			Long minutes = (Long) escalation.get("minutes");
			
			// findTime derives the escalation time from the due time and the days, hours and
			// minutes offset, using the site and the three override flags. A null result adds no
			// row for that escalation.
			Long escTime = SLAUtil.getInstance().findTime(dueByTime, days, hours, minutes, siteId, isOverRideOH, isOverRideHolidays, isOverRideWeekends);			
			if (escTime != null)
			{
				Row escRow = new Row("RequestSLAEscalations");
				escRow.set("ITEMID",woId);
				// Escalation times already past at migration are stored as sent. Because
				// getEscalationsQuery requires ALREADYSENT false, they are never fired afterwards.
				if(escTime < currentTime) {
					escRow.set("ALREADYSENT",Boolean.TRUE);
				} else {
					escRow.set("ALREADYSENT",Boolean.FALSE);	
				}
				escRow.set("ESCALATIONID",id);
				escRow.set("ESCALATIONTIME",escTime);
				escObj.addRow(escRow);
			}
		}
	}
}
