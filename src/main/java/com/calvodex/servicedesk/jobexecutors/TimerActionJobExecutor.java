/*
 * Turns due timer schedules into queued jobs and runs each job's timer actions against one entity.
 * On each run, executeScheduledTimers reads due schedules that are still IN_QUEUE and marks them
 * FETCHED. It groups them per entity, module and helpdesk, and queues one TIMER_ACTION_JOB per
 * group. Each job builds an executor whose execute reloads the entity and fires every schedule in
 * its list in order, marking each RUNNING first. If a job fails, onJobExecutionFailure marks the
 * schedule at the recorded index FAILED or TIMED_OUT and requeues the schedules after it. Shared
 * statics hold the timer settings, read once when the class loads.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.TimerActionConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Triple;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance handles one job: the schedules of one entity in one module and helpdesk.
 */
public class TimerActionJobExecutor extends SDPJobExecutorImpl {

	/**
	 * Key in the job input JSON; MODULE_ID and HELPDESKID also serve as TimerSchedule column names
	 * when rows are read.
	 */
	private static final String ENTITY_ID = "ENTITY_ID";

	private static final String MODULE_ID = "MODULE_ID";

	private static final String HELPDESKID = "HELPDESKID";

	private static final String SCHEDULEIDS = "SCHEDULEIDS";

	private static Logger logger = Logger.getLogger(TimerActionJobExecutor.class.getName());
	private static Logger timerLogger = Logger.getLogger("TimerScheduleLogger");

	/**
	 * Defaults used when no Timer/TimerConfig row exists or reading it fails: timers run, up to
	 * 10000 schedules are fetched per pass, and the budget is 180 seconds.
	 */
	private static Boolean pauseAllTimers = false;
	private static int fetch_limit = 10000;
	private static int scheduleTimeoutInSeconds = 180;

	static {

		// Settings come from one GlobalConfig row whose PARAMVALUE is JSON holding all three keys.
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("GlobalConfig"));
			selectQuery.addSelectColumn(Column.getColumn("GlobalConfig", "*"));

			selectQuery.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Timer", 0)
					.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "TimerConfig", 0)));

			// getAllHelpdeskData runs the query without a single helpdesk context; only the first
			// matching row is read below.
			DataObject configDO = MDHSettings.getInstance().getAllHelpdeskData(selectQuery);

			if (configDO != null && configDO.containsTable("GlobalConfig")) {

				Row configRow = configDO.getRow("GlobalConfig");

				if (configRow != null) {
					JSONObject configObject = new JSONObject(configRow.getString("PARAMVALUE"));
					// getBoolean and getInt throw when a key is missing, and the catch below keeps
					// the remaining defaults. If fetch_limit is absent, for example,
					// pauseAllTimers is already set but the other two values keep their defaults.
					pauseAllTimers = configObject.getBoolean("pauseAllTimers");
					fetch_limit = configObject.getInt("fetch_limit");
					scheduleTimeoutInSeconds = configObject.getInt("scheduleTimeoutInSeconds");
				}

			}

		} catch (Exception e) {
			timerLogger.log(Level.SEVERE, "Error during TimerActionJobExecutor Initialization", e);
			e.printStackTrace();
		}
	}

	private final Long entityID;
	private final Long moduleID;
	private final Long helpdeskID;
	private final String moduleName;
	/**
	 * Set in execute from the module's timer action config and reused by
	 * executeIndividualTimerAction.
	 */
	private TimerActionConfig timerActionConfig;
	private final JSONArray scheduleIDArray;
	/**
	 * Position in scheduleIDArray of the schedule being processed; kept as a field so
	 * handleException can tell which schedule failed and which remain. It stays 0 if the job fails
	 * before the loop starts.
	 */
	private int currentExecutedScheduleIndex;
	/**
	 * The latest schedule's execution detail and workflow IO, kept for failure handling and
	 * history; each is replaced per schedule.
	 */
	private TimerActionDispatcher.TimerExecutionDetail currentTimerExecutionDetail;
	private WorkFlowExecutionIO currentWorkFlowExecutionIO;

	public TimerActionJobExecutor(JobInfoObject jobInfoObject) throws Exception {

		super(jobInfoObject);

		JSONObject inputJSON = jobInfoObject.getJobInput().toJSONObject();

		// optLong yields 0 for a missing key, and optJSONArray yields null for a missing
		// SCHEDULEIDS entry.
		this.entityID = inputJSON.optLong(ENTITY_ID);
		this.helpdeskID = inputJSON.optLong(HELPDESKID);
		this.moduleID = inputJSON.optLong(MODULE_ID);
		this.scheduleIDArray = inputJSON.optJSONArray(SCHEDULEIDS);
		// The module name is derived from the module ID and drives config lookups in execute.
		this.moduleName = WorkFlowRuleUtil.getModuleName(this.moduleID);
		this.setTimeOutInMilliSeconds(scheduleTimeoutInSeconds);
	}

    /**
     * Static entry point that only queues work; nothing here fires a timer. It runs for the
     * request module only.
     */
    public static void executeScheduledTimers(){
    		
    		Long startTime = System.currentTimeMillis();
    		String mainModuleName = "request";
    		timerLogger.log(Level.FINE, "Inside executeScheduledTimers.  Module : "+mainModuleName);
    		logger.log(Level.INFO, "Inside executeScheduledTimers.  Module : "+mainModuleName);

    		try
    		{
        		// Both the timer action config and the rule util must exist for the module;
        		// otherwise the method only logs its end time.
        		if(WorkFlowConfig.ActionConfig.getActionConf(mainModuleName, WorkFlowConfig.ActionType.TIMER).isPresent()
        				&& WorkFlowRuleUtil.getInstance(mainModuleName).isPresent())
        		{
        			
        			// Checked only after the config check; when paused, no rows are fetched or
        			// changed.
        			if(pauseAllTimers)
        			{
        				timerLogger.log(Level.INFO, "Timer Execution has been Paused");
        				return;
        			}
        			
            		TimerActionConfig timerConfig = (TimerActionConfig) WorkFlowConfig.ActionConfig.getActionConf(mainModuleName, WorkFlowConfig.ActionType.TIMER).get();
            		String entityTimerScheduleTable = timerConfig.getTimerScheduleMappingTable();
            		// The base query from the rule util supplies the TimerSchedule join with the
            		// entity mapping table; its own criteria, if any, are ANDed with the due,
            		// non-trashed and IN_QUEUE conditions.
            		SelectQuery timerScheduleSelectQuery = 	((WorkFlowRuleUtil)WorkFlowRuleUtil.getInstance(mainModuleName).get()).getTimerScheduleBaseQuery();
            		Criteria scheduleCrit = new Criteria(Column.getColumn("TimerSchedule", "SCHEDULE_TIME"), System.currentTimeMillis(), 6);
            		scheduleCrit = scheduleCrit.and(new Criteria(Column.getColumn("TimerSchedule", "IS_ENTITY_TRASHED"), false, 0));
            		Criteria runningStatusCrit = new Criteria(Column.getColumn("TimerSchedule", "RUNNING_STATUS"), TimerActionDispatcher.ScheduleRunningStatus.IN_QUEUE.getRunningStatusId(), 0);
            		scheduleCrit = scheduleCrit.and(runningStatusCrit);
            		if(timerScheduleSelectQuery.getCriteria() != null)
            		{
            			scheduleCrit = timerScheduleSelectQuery.getCriteria().and(scheduleCrit);
            		}
            		timerScheduleSelectQuery.setCriteria(scheduleCrit);

            		// Sorting by schedule time and then entity ID fixes the order of the groups
            		// and of the IDs inside each group. The range caps one pass at fetch_limit
            		// rows, and later rows wait for the next pass.
            		timerScheduleSelectQuery.addSortColumn(new SortColumn(Column.getColumn("TimerSchedule", "SCHEDULE_TIME"), Boolean.TRUE));
            		timerScheduleSelectQuery.addSortColumn(new SortColumn(Column.getColumn(entityTimerScheduleTable, "ENTITY_ID"), Boolean.TRUE));
            		timerScheduleSelectQuery.setRange(new Range(1, fetch_limit));
            		DataObject timerSchedulerDO = MDHSettings.getInstance().getAllHelpdeskData(timerScheduleSelectQuery);
            		if(timerSchedulerDO !=null && timerSchedulerDO.containsTable("TimerSchedule"))
            		{
            			// Group the due schedules per entity, module and helpdesk so each group is queued as one job
            			LinkedHashMap<Triple<Long,Long,Long>,JSONArray> scheduleMap = new LinkedHashMap<>();
            			Iterator iter = timerSchedulerDO.getRows("TimerSchedule");
            			timerLogger.log(Level.INFO, "timerScheduleDOSize - "+timerSchedulerDO.size("TimerSchedule"));
            			List<Long> scheduleIDList = new ArrayList<>();
            			while(iter.hasNext())
            			{
            				Row timerScheduleRow = (Row)iter.next();
            				Long scheduleID = (Long)timerScheduleRow.getLong("SCHEDULE_ID");
            				// The entity ID comes from the mapping table row with the same
            				// SCHEDULE_ID, read from the same DataObject.
            				Row entityRow = timerSchedulerDO.getRow(entityTimerScheduleTable, new Criteria(Column.getColumn(entityTimerScheduleTable,"SCHEDULE_ID"),scheduleID, 0));
            				Long entityID = entityRow.getLong("ENTITY_ID");
            				Long moduleID = timerScheduleRow.getLong(MODULE_ID);
            				Long helpdeskID = timerScheduleRow.getLong(HELPDESKID);
            				// Triple equality compares all three parts, so only schedules sharing
            				// entity, module and helpdesk merge. For example, rows S1 (entity 5),
            				// S2 (entity 7) and S3 (entity 5) give [S1,S3] and [S2], which become
            				// two jobs.
            				JSONArray scheduleIDs = scheduleMap.get(Triple.of(entityID, moduleID, helpdeskID));
            				if(scheduleIDs == null)
            				{
                				scheduleIDs = new JSONArray();
                				scheduleMap.put(Triple.of(entityID, moduleID, helpdeskID), scheduleIDs);
            				}
            				scheduleIDs.put(scheduleID);
            				scheduleIDList.add(scheduleID);
            			}
        				// All fetched rows are marked FETCHED before any job is queued, and only
        				// where they are still IN_QUEUE. A later pass then cannot pick them again,
        				// and executeIndividualTimerAction runs only FETCHED rows. If this update
        				// throws, the outer catch logs the error and no jobs are queued.
        				updateScheduleStatus(scheduleIDList.toArray(), TimerActionDispatcher.ScheduleRunningStatus.FETCHED, System.currentTimeMillis(), new Criteria(Column.getColumn("TimerSchedule","RUNNING_STATUS"),TimerActionDispatcher.ScheduleRunningStatus.IN_QUEUE.getRunningStatusId(), 0));

            			
            			// A failure to queue one group is logged and the loop goes on. That
            			// group's rows remain FETCHED, because this method does not reset them.
            			scheduleMap.forEach((triple, entityScheduleIDs) -> {
            				try
            				{
                    			timerLogger.log(Level.INFO, "Trying to schedule timers for entityID : "+triple.getLeft());
            					// This JSON is the job input that the constructor reads back
            					// through the same four keys.
            					JSONObject inputJSON = new JSONObject();
                    			inputJSON.put(ENTITY_ID, triple.getLeft());
                    			inputJSON.put(MODULE_ID, triple.getMiddle());
                    			inputJSON.put(HELPDESKID, triple.getRight());
                    			inputJSON.put(SCHEDULEIDS, entityScheduleIDs);
                    			JobInput jobInput = new JobInput(inputJSON);
                    			JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
                    			JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.TIMER_ACTION_JOB);
            				}
            				catch(Exception e)
            				{
            					timerLogger.log(Level.SEVERE,"Exception when scheduling Timer Job in Job Queue for Entity : "+triple.getLeft());
            					timerLogger.log(Level.SEVERE,null, e);
            				}
            			});
            		
            		}
            		else
            		{
                		timerLogger.log(Level.FINE, "No rows fetched while fetching from TimerSchedule table where scheduled time < current time. Exiting TimerScheduleTask.");
                		logger.log(Level.INFO, "No rows fetched while fetching from TimerSchedule table where scheduled time < current time. Exiting TimerScheduleTask.");
            			
            		}

            		
        		}

    			
    		}
    		catch(Exception e)
    		{
    			timerLogger.log(Level.SEVERE, "Exception in schedule Timers", e);
    		}    	
    		
    		timerLogger.log(Level.INFO, "Scheduled Timers Execution Ended for  Module : "+mainModuleName+". Queuing Time Taken : "+(System.currentTimeMillis() - startTime)  + " ms");
        	
    		
    	}

	/**
	 * Sets RUNNING_STATUS for the given IDs and sets EXECUTION_START_TIME only when scheduleTime
	 * is non-null. A non-null upCriteria is ANDed in as a guard, so only rows still in the
	 * expected state change; for example, the IN_QUEUE-to-FETCHED step skips rows another pass
	 * already moved. The error is logged and rethrown to the caller.
	 */
	private static void updateScheduleStatus(Object[] scheduleIDs, TimerActionDispatcher.ScheduleRunningStatus runningStatus,
			Long scheduleTime, Criteria upCriteria) throws Exception {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("TimerSchedule");
			updateQuery.setUpdateColumn("RUNNING_STATUS", runningStatus.getRunningStatusId());
			if (scheduleTime != null) {
				updateQuery.setUpdateColumn("EXECUTION_START_TIME", scheduleTime);
			}
			Criteria updateCriteria = new Criteria(Column.getColumn("TimerSchedule","SCHEDULE_ID"), scheduleIDs,8);
			if (upCriteria != null) {
				updateCriteria = updateCriteria.and(upCriteria);
			}
			updateQuery.setCriteria(updateCriteria);
			MDHSettings.getInstance().updateAllHelpdeskData(updateQuery);
		} catch (Exception e) {
			timerLogger.log(Level.SEVERE, "Exception while updating Running Status in TimerSchedule for List : "+scheduleIDs, e);
			throw e;
		}
	}	
	
    /**
     * Processes this job's schedules in list order under the job's helpdesk context, which the
     * finally block removes on every path. An exception ends the remaining schedules and is
     * rethrown, which hands control to onJobExecutionFailure.
     */
    public void execute() throws Exception {
        try {
      		Long startTime = System.currentTimeMillis();
    		MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
    		timerLogger.log(Level.INFO, "TimerAction Execute called for Module : "+this.moduleName+". Entity ID : "+entityID + ". For Schedule ID's : "+scheduleIDArray.toString());
			Optional<WorkFlowConfig.ActionConfig> actionConfig = WorkFlowConfig.ActionConfig.getActionConf(this.moduleName,
					WorkFlowConfig.ActionType.TIMER);
			// Without a timer config, the schedules go back to IN_QUEUE with no guard and no start
			// time, so the next executeScheduledTimers pass fetches them again.
			if (actionConfig.isPresent() == false) {
				timerLogger.log(Level.WARNING, "Timer WorkFlow Action Config has not been initialized skipping this Schedule for Now");
				updateScheduleStatus(scheduleIDArray.toList().toArray(), TimerActionDispatcher.ScheduleRunningStatus.IN_QUEUE, null, null);
				return;
			} else {
				timerActionConfig = (TimerActionConfig) actionConfig.get();
			}
			
			Entity entity = Entity.getByName(this.moduleName);

			// The entity is read through the internal GET API as the system user; a null or failed
			// result aborts the job before any schedule runs.
			InternalAPICallDetail.InternalAPICallResult result = ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder
					.getBuilderForGetAPI(entity, this.entityID).setUserId(ServiceDeskUtil.getInstance().getSystemUser()))
					.buildAndInvoke();
			if (result == null || result.isAPICallSuccessfull() == false) {
				throw new WorkFlowException(
						"Cannot obtain entity details for entity ID : " + this.entityID + " module : " + this.moduleName);
			} else {
				EntityBeanObject bean = (EntityBeanObject) result.getOutputData();
				// The clone gives the holder separate before and after copies of the entity.
				EntityBeanObject oldBean = (EntityBeanObject) bean.clone();
				
				// The holder class comes from the config and needs a public constructor taking
				// Entity and two JSONObjects. It is built once and shared by every schedule in
				// this job.
				EntityDOHolder entityDOHolder = (EntityDOHolder) timerActionConfig.getEntityHolderClass()
						.getConstructor(Entity.class, JSONObject.class, JSONObject.class)
						.newInstance(entity, oldBean, bean);
				for (currentExecutedScheduleIndex = 0; currentExecutedScheduleIndex < scheduleIDArray.length(); currentExecutedScheduleIndex++) {
	    			Long individualTimerStart = System.currentTimeMillis();
	    			try
	    			{
		    			// Each schedule row is re-read by ID rather than taken from the fetch
		    			// pass, so the status check in executeIndividualTimerAction sees the
		    			// current state. An ID with no row is skipped without logging.
		    			DataObject scheduleDO = DataAccessUtil.getInstance().get("TimerSchedule", new Criteria(Column.getColumn("TimerSchedule", "SCHEDULE_ID"),scheduleIDArray.getLong(currentExecutedScheduleIndex), 0));
		    			Row timerScheduleRow = scheduleDO.getRow("TimerSchedule");
		    			if(timerScheduleRow != null)
		    			{
		        			// The detail is built from the row and stored in the field before
		        			// firing, so the finally block and handleException report this
		        			// schedule.
		        			currentTimerExecutionDetail = new TimerActionDispatcher.TimerExecutionDetail(moduleName).setScheduleDetails(timerScheduleRow).setExecuteStageAsType();
		        			logger.log(Level.FINE, "executeIndividualTimerAction starts for Timer Schedule ID : "+currentTimerExecutionDetail.getTimerScheduleID()+". For entity ID : " + entityID+ ". Module : " +moduleName);
		        			executeIndividualTimerAction(timerScheduleRow, currentTimerExecutionDetail, entityDOHolder);
		    			}
	    			}
	    			catch(Exception e)
	    			{
	    				timerLogger.log(Level.SEVERE, "Exception during Timer Schedule Execution Schedule ID : "+currentTimerExecutionDetail.getTimerScheduleID()+". For entity ID : " + entityID);
	    				throw e;
	    			}
	    			finally 
	    			{
						Long diffTime = (System.currentTimeMillis() - individualTimerStart);
						timerLogger.log(Level.INFO, "executeIndividualTimerAction End for Timer Schedule ID : "+currentTimerExecutionDetail.getTimerScheduleID()+" For entity ID : " + entityID+". Individual Timer Time Taken - "+diffTime  + " ms");
						// Any single schedule taking over 60000 ms adds a system log entry naming
						// the module, entity and schedule; the timer's ID and HTML-encoded name
						// are added when timer action data is set.
						if(diffTime > 60000)
						{
							String sysLogMsg = "Timer Schedule Execution time exceeded One minute for Module : " + moduleName +". Entity ID : " +this.entityID +". Schedule ID : "+currentTimerExecutionDetail.getTimerScheduleID();
							
							if(currentTimerExecutionDetail.getTimerActionData() != null)
							{
								TimerActionDispatcher.TimerActionData  timerActionData = currentTimerExecutionDetail.getTimerActionData(); 
								sysLogMsg  = sysLogMsg+" .Timer ID : "+timerActionData.getTimerID()+". Timer Name : "+XSSEncoder.getInstance().encodeHTML(timerActionData.getName());
							}
							
							sysLogMsg = sysLogMsg+". Time Taken - "+(diffTime)+" ms. Kindly check the respective Timer Action Rule for long running scripts or actions.";
							ServiceDeskUtil.getInstance().populateSystemLog(currentTimerExecutionDetail.getBaseEntityName(), "", sysLogMsg, "", 3, 2);

						}
	    			}
	    			// Stop once the job's overall time budget is used up
	    			if(System.currentTimeMillis() - startTime > (scheduleTimeoutInSeconds * 1000))return;
				}
				timerLogger.log(Level.INFO, "Time Taken to Exit Timer Execution for Module : "+moduleName+". EntityID : "+this.entityID+" is "+(System.currentTimeMillis() - startTime));

			}
		}
		catch (Exception ex) {
			timerLogger.log(Level.SEVERE, " Exception during Timer Execution for Module : "+this.moduleName+". Entity ID : "+entityID, ex);
			logger.log(Level.SEVERE, " Exception during Timer Execution for Module : "+this.moduleName+". Entity ID : "+entityID, ex);
			throw ex;
		}finally {
    		MDHThreadLocal.removeHelpdesk();
    	}
    }    
    
	/**
	 * Fires one schedule only if the module still has both a timer config and a rule util;
	 * otherwise it does nothing and raises no error.
	 */
	private void executeIndividualTimerAction(Row timerScheduleRow, TimerActionDispatcher.TimerExecutionDetail timerExecutionDetail,
			EntityDOHolder entityDOHolder) throws Exception {
		if(WorkFlowConfig.ActionConfig.getActionConf(moduleName, WorkFlowConfig.ActionType.TIMER).isPresent() && WorkFlowRuleUtil.getInstance(moduleName).isPresent())
		{
			// A fresh workflow IO is made per schedule and stored in the field, so handleException
			// can reach its history.
			currentWorkFlowExecutionIO = new WorkFlowExecutionIO(timerExecutionDetail.getBaseEntityName(),
					WorkFlowConfig.WorkFlowInvocationType.POST_DB, entityDOHolder, timerActionConfig);

			try {
				TimerActionDispatcher.ScheduleRunningStatus runningStatus = TimerActionDispatcher.ScheduleRunningStatus.getValueForId(timerScheduleRow.getInt("RUNNING_STATUS"));
				Long scheduledTime = (Long)timerScheduleRow.getLong("SCHEDULE_TIME");
				// Only a FETCHED schedule whose time has passed runs. A row already RUNNING,
				// FAILED or otherwise moved on is logged and skipped, so the same schedule is not
				// fired twice through this path.
				if (TimerActionDispatcher.ScheduleRunningStatus.FETCHED == runningStatus  && scheduledTime < System.currentTimeMillis()) {
					timerLogger.log(Level.INFO, "executing timer for entityID : " + this.entityID+". Schedule ID : "+timerScheduleRow.get("SCHEDULE_ID")+". Timer id : "+timerScheduleRow.get("TIMER_ID") +". Stage ID :"+timerScheduleRow.get("STAGE_ID"));
					logger.log(Level.INFO, "executing timer for entityID : " + this.entityID+". Schedule ID : "+timerScheduleRow.get("SCHEDULE_ID")+". Timer id : "+timerScheduleRow.get("TIMER_ID") +". Stage ID :"+timerScheduleRow.get("STAGE_ID"));
					// The schedule is marked RUNNING with a start time before firing and without a
					// guard. handleException later changes the status only while it is RUNNING.
					updateScheduleStatus(new Long[] {timerScheduleRow.getLong("SCHEDULE_ID")}, TimerActionDispatcher.ScheduleRunningStatus.RUNNING, System.currentTimeMillis(), null);
					currentWorkFlowExecutionIO.baseEntityName = this.moduleName;
					currentWorkFlowExecutionIO.entityID = this.entityID;
					currentWorkFlowExecutionIO.entityOperation = EntityOperation.UPDATE;
					currentWorkFlowExecutionIO.workFlowInvokerUserID = ServiceDeskUtil.getInstance().getSystemUser();
					currentWorkFlowExecutionIO.workFlowType = WorkFlowConfig.WorkFlowType.getValueForId(timerScheduleRow.getInt("WORKFLOW_TYPE"));
					currentWorkFlowExecutionIO.persistHistory = true;
					// Workflow jobs run in this thread, inside this job's time limit and helpdesk
					// context.
					currentWorkFlowExecutionIO.executeAllJobsInSameThread = true;
					Class<WorkFlowHistory> workFlowHistoryClass = timerActionConfig.getWorkFlowHistoryClass();
					WorkFlowHistory wfHistoryObj = null;
					// History is optional. If the config names a class, it needs a public no-arg
					// constructor, and its accumulated entries are persisted only after fire
					// returns normally.
					if (workFlowHistoryClass != null) {
						wfHistoryObj = (WorkFlowHistory) workFlowHistoryClass.newInstance();
						currentWorkFlowExecutionIO.setWorkFlowHistory(wfHistoryObj);
					}
					boolean isAPIRequestCreated = false;
					try {
						// The API request is removed in the finally block only when this call
						// pushed it, which leaves any request pushed earlier by other code in
						// place.
						isAPIRequestCreated = ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(this.moduleName).get())
								.createAndPushNewAPIRequestToAPIContext(entityDOHolder.getEntity(),
										(EntityBeanObject) entityDOHolder.getNewEntityObject());
						timerExecutionDetail.fire(currentWorkFlowExecutionIO);
						if (wfHistoryObj != null) {
							wfHistoryObj.persistAccumulatedHistoryEntries(currentWorkFlowExecutionIO)	;
						}

					} finally {
						if (isAPIRequestCreated) {
							APIContext.removeAPIRequest();
						}
					}
				} else {
					timerLogger.log(Level.INFO, "Skipping Timer Execution for Schedule : "+timerExecutionDetail.getTimerScheduleID() + "  entityID : " + this.entityID + ". Running Status : "+runningStatus + ". Scheduled Time : "+scheduledTime);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				throw ex;
			}

		}

	}
        
    /**
     * Records the failure for the current schedule before the base class handles the job failure.
     */
    @Override
    public void onJobExecutionFailure(Exception ex) throws Exception 
    {
		handleException(ex);
    	super.onJobExecutionFailure(ex);    	
    }
    
    /**
     * Failure handling that never throws: every error is logged in the catch, and the helpdesk
     * context loaded here is removed in finally.
     */
    private void handleException(Exception ex) {
		try {

			// When the failure came before the loop, for example from the entity fetch, the index
			// is still 0, so the first schedule is treated as failed.
			Long scheduleID = scheduleIDArray.getLong(currentExecutedScheduleIndex);
    		MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
			TimerActionDispatcher.ScheduleRunningStatus runningStatus = TimerActionDispatcher.ScheduleRunningStatus.FAILED;

			// A TimeoutException gives TIMED_OUT; any other exception gives FAILED.
			if (ex instanceof TimeoutException) {
   			 runningStatus = TimerActionDispatcher.ScheduleRunningStatus.TIMED_OUT;
				timerLogger.log(Level.SEVERE, "TimeoutException occured while executing schedule id: "+scheduleID);
			}
			timerLogger.log(Level.SEVERE, " Exception during Timer Execution for Module : "+this.moduleName+" Entity ID : "+entityID+ " Schedule ID : "+scheduleID, ex);
			logger.log(Level.SEVERE, " Exception during Timer Execution for Module : "+this.moduleName+" Entity ID : "+entityID+ " Schedule ID : "+scheduleID, ex);

			 
			// The RUNNING guard means only a schedule that reached the firing step changes status.
			// A schedule that failed while still FETCHED keeps that status.
			updateScheduleStatus(new Long[] {scheduleID}, runningStatus, null,new Criteria(Column.getColumn("TimerSchedule","RUNNING_STATUS"),TimerActionDispatcher.ScheduleRunningStatus.RUNNING.getRunningStatusId(), 0));
			
			String content = "";
			
			JSONArray remainingSchedules = new JSONArray();
			// Everything after the failed index is requeued. For example, with IDs [11,12,13] and
			// failure at index 1, a new job gets [13], and 11 is not touched.
			for (int i = currentExecutedScheduleIndex+1;i<scheduleIDArray.length();i++)
			{
				remainingSchedules.put(scheduleIDArray.getLong(i));
			}
			
			if(!remainingSchedules.isEmpty())
			{
				timerLogger.log(Level.INFO, "Remaining Schedule ID's for Entity ID : "+entityID +" After Exception is  "+remainingSchedules);
				// The new job reuses the original input and replaces only SCHEDULEIDS, so entity,
				// module and helpdesk stay the same.
				JSONObject inputJSON = jobInfoObject.getJobInput().toJSONObject();
				inputJSON.put(SCHEDULEIDS, remainingSchedules);
				JobInput jobInput = new JobInput(inputJSON);
				JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
				JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.TIMER_ACTION_JOB);
			}    						

			
			if (this.currentTimerExecutionDetail != null) {
				String sysLogMsg = "Exception occured while executing Timer schedule. Schedule id: " + this.currentTimerExecutionDetail.getTimerScheduleID() +". EntityID : " +this.entityID + ". Exception : " + (ex instanceof TimeoutException ? "TimeOutException" : ex.getMessage());
    			timerLogger.log(Level.SEVERE,sysLogMsg);

    					// When the workflow IO has a history object, a failed ActionResult is
    					// recorded for this schedule. Timeouts get a fixed message key, and other
    					// errors get the exception message.
    					if(this.currentWorkFlowExecutionIO.getWorkFlowHistory().isPresent())
    					{
    						ActionResult result = new ActionResult();
    						result.isActionFailed = true;
    						if(ex instanceof TimeoutException)
    						{
    							result.actionResultMessage = "sdp.admin.snmp.errormessage.time.out";
    						}
    						else
    						{
    							result.actionResultMessage = ex.getMessage();
    						}
    						((WorkFlowHistory) this.currentWorkFlowExecutionIO.getWorkFlowHistory().get()).handleHistoryForAction(this.entityID, this.currentTimerExecutionDetail, true, result, Optional.of(this.currentWorkFlowExecutionIO), Optional.empty());
    					}

				
				if (this.currentTimerExecutionDetail.getTimerActionData() != null) {
					
					TimerActionDispatcher.TimerActionData timerActionData = this.currentTimerExecutionDetail.getTimerActionData();
					// Names in the mail body are HTML-encoded because the content is built as HTML
					// with br tags.
					content = content + "<br> Timer Name : " + XSSEncoder.getInstance().encodeHTML(timerActionData.getName());
					// The stage is looked up by the detail's current stage ID, and its number,
					// plus its name when set, is added only if the timer defines that stage.
					TimerActionDispatcher.TimerStageData timerStageData = (TimerActionDispatcher.TimerStageData) timerActionData.getTimerStage(this.currentTimerExecutionDetail.getCurrentStageID()).orElse(null);
					if (timerStageData != null) {
						content = content + "<br> Stage Number :"+ timerActionData.getStageCardinalNumber(timerStageData.getStageID());
						if(timerStageData.getStageName() != null)
						{
							content = content + "<br> Stage Name : " + XSSEncoder.getInstance().encodeHTML(timerStageData.getStageName());
						}
					}
				}
			}

			 
			content = content + "<br> Module : " + moduleName +"<br> Entity ID : " +this.entityID +"<br> Schedule ID : "+scheduleID+"<br>Check the Timer Action Rule for scripts and actions that run for longer periods.For more info, contact Support Team";
		
			// The notification goes out for any failure despite its timeout subject, but only when
			// outgoing mail is configured and the build is not an asset build.
			if(ServiceDeskUtil.getInstance().isOutgoingMailConfigured() && !ServiceDeskUtil.getInstance().isAssetBuild())
			{
				WorkOrderUtil.getInstance().notifySystemError("ERROR : TimeoutException during timer execution", content);
			}
			
		} catch (Exception e) {
			timerLogger.log(Level.SEVERE,"Exception in handling onJobExecutionFailure: ", e);
		} finally {
    		MDHThreadLocal.removeHelpdesk();
    	}
    
	}

}
