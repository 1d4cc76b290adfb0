/*
 * Runs startup and shutdown housekeeping for the help desk server as a managed service with
 * create, start, stop and destroy hooks. create asks for a shutdown and throws when a failed
 * hotfix upgrade is recorded, and it subscribes the service to the startupNotification topic so
 * that onMessage can replace default passwords on an AWS instance. start then runs a long, fixed
 * sequence of one-time data migrations, timezone synchronisation, task-engine schedule
 * registration, background threads and cleanup. Most steps sit in their own try block, so one
 * failure is logged and the later steps still run. The only shared mutable state is the crashed
 * flag, which the installed uncaught-exception handler reads and sets.
 */
package com.adventnet.servicedesk.helpdesk.sla.internal;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.task.LicenseExpire;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.customfilter.module.CustomFilterMigrationUtil;
import com.calvodex.servicedesk.mail.core.util.ErrorMailUtil;
import com.calvodex.servicedesk.notification.realtimenotification.ExpiredMessagesDeleteThread;
import com.calvodex.servicedesk.notification.realtimenotification.NotificationConfig;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.stats.TemplateUsageCounter;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.telephony.util.TelephonyUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.workflow.util.RequestWorkflowMigrationUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the management interface's lifecycle hooks and, as a MessageListener, receives
 * messages from topics it subscribes to through Messenger; the inner ErrorHandler is bound to one
 * instance of this class and uses that instance's crashed flag.
 */
public class SLAAuditService implements SLAAuditServiceMBean, MessageListener 
{
	private static Logger logger = Logger.getLogger(SLAAuditService.class.getName());

	/**
	 * Set when the first OutOfMemoryError reaches ErrorHandler, so the crash marker goes to the
	 * console only once for this instance; nothing resets it.
	 */
	private boolean crashed = false;

	public SLAAuditService() 
	{
		logger.log( Level.INFO,"Inside SLAAuditService constructor ");

	}

	/**
	 * Makes three column configurations visible: the Site column of the portal's requests view,
	 * the Account column of CABList and the Site column of WorkstationView. Each view id is looked
	 * up by name, the three view-and-alias pairs are OR-ed into one criteria, and all matching
	 * rows are fetched, set VISIBLE and written back in one update. start calls this only under an
	 * MSP license.
	 */
	private void updateDB() throws Exception
	{
		// The requests view name comes from MDHSettings for the current portal, so this id can
		// differ between installations; the variable id is then reused for the other two lookups.
		Long id = ServiceDeskUtil.getInstance().getIDFromParentTable("ACColumnConfigurationList","NAME","NAME_NO", MDHSettings.getInstance().getPortalViewName("RequestsView"));		
		Criteria crit = new Criteria(Column.getColumn("ACColumnConfiguration","CONFIGNAME"),id,QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("ACColumnConfiguration","COLUMNALIAS"),"Site",QueryConstants.EQUAL));

		id = ServiceDeskUtil.getInstance().getIDFromParentTable("ACColumnConfigurationList","NAME","NAME_NO", "CABList");

		Criteria crit1 = new Criteria(Column.getColumn("ACColumnConfiguration","CONFIGNAME"),id,QueryConstants.EQUAL);
		crit1 = crit1.and(new Criteria(Column.getColumn("ACColumnConfiguration","COLUMNALIAS"),"Account",QueryConstants.EQUAL));

		id = ServiceDeskUtil.getInstance().getIDFromParentTable("ACColumnConfigurationList","NAME","NAME_NO", "WorkstationView");

		Criteria crit3 = new Criteria(Column.getColumn("ACColumnConfiguration","CONFIGNAME"),id,QueryConstants.EQUAL);
		crit3 = crit3.and(new Criteria(Column.getColumn("ACColumnConfiguration","COLUMNALIAS"),"Site",QueryConstants.EQUAL));

		// Each pair is built with AND before the OR, so every alias stays tied to its own view:
		// (requests view and Site) or (CABList and Account) or (WorkstationView and Site).
		crit = crit.or(crit1);
		crit = crit.or(crit3);
		DataObject dobj = DataAccessUtil.getInstance().get("ACColumnConfiguration",crit);

		Iterator dbrows = dobj.getRows("ACColumnConfiguration");
		while(dbrows.hasNext())
		{
			Row row = (Row) dbrows.next();
			row.set("VISIBLE",Boolean.TRUE);
			dobj.updateRow(row);
		}

		// When nothing matched, the DataObject has no rows and the update writes nothing.
		DataAccessUtil.getInstance().update(dobj);

	}

	/**
	 * Runs the startup sequence. Order matters where a later step reads what an earlier step
	 * wrote; for example, setScheduleTimeOut adjusts the schedules that the scheduleTask calls
	 * above registered. Most steps catch their own failures and report them through the logger,
	 * populateErrorLog or printStackTrace, so later steps still run.
	 */
	public void start() 
	{
		logger.log( Level.INFO,"Inside startService");
		
		try {
			// One-time backfill guarded by the GlobalConfig row
			// CREATEDTIME_UPDATE/isCreatedTimeUpdated. A missing row or any value other than
			// "true" (Boolean.valueOf ignores case) starts it.
			Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "isCreatedTimeUpdated", QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "CREATEDTIME_UPDATE", QueryConstants.EQUAL));
			DataObject dObj = DataAccessUtil.getInstance().get("GlobalConfig", cri);
			Boolean isCreatedTimeUpdated = null;
			if (dObj.containsTable("GlobalConfig")) {
				isCreatedTimeUpdated = Boolean.valueOf((String) dObj.getFirstRow("GlobalConfig").get("PARAMVALUE"));
			}
			if (!Boolean.TRUE.equals(isCreatedTimeUpdated)) {
				// The keys of this map are table names. Only the keys are used here, and each
				// table listed gets its CREATEDTIME column filled.
				Map<String, String> tableNames = MDHSettings.getInstance().getAutoPopulateDateColumnDetails();
				Row rowObj = null;
				for(String tablename : tableNames.keySet()){
					// Each table is loaded in full, because the criteria is null, and merged into
					// the same DataObject as the flag query. One update at the end then writes
					// every changed row together with the new flag row.
					dObj.merge(DataAccessUtil.getInstance().get(tablename, (Criteria)null));
					Iterator it = dObj.getRows(tablename);
					while(it.hasNext()){
						rowObj = (Row)it.next();
						// Every existing row gets the moment of this run as CREATEDTIME; the clock
						// is read again for each row.
						rowObj.set("CREATEDTIME",System.currentTimeMillis());
						dObj.updateRow(rowObj);
					}
				}
				// Deletes any stale flag row before the new row set to true is added, so later
				// starts read "true" and skip the backfill; if any step before this throws, the
				// flag is not written and the backfill runs again next start.
				DataAccessUtil.getInstance().delete(cri);
				rowObj = new Row("GlobalConfig");
				rowObj.set("CATEGORY","CREATEDTIME_UPDATE");
				rowObj.set("PARAMETER","isCreatedTimeUpdated");
				rowObj.set("PARAMVALUE",true);
				dObj.addRow(rowObj);
				DataAccessUtil.getInstance().update(dObj);		
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		// Not wrapped in a try here, because checkTimeZoneEntry catches and logs its own failures.
		checkTimeZoneEntry();

		try
		{
			// Column visibility changes only under an MSP license; other licenses leave the column
			// configurations as they are.
			if(ServiceDeskUtil.getInstance().isMSPLicense())
			{
				updateDB();
			}
		}
		catch(Exception  ex)
		{
			ex.printStackTrace();
			logger.log( Level.SEVERE,"Exception while trying setting account to visible in RequestsView");
		}
		
		try
		{
			// Both query-id-to-criteria-JSON conversions are called on every start. Each has its
			// own try, so a failure in the workflow-rule conversion does not skip the
			// custom-filter one.
			RequestWorkflowMigrationUtil.getInstance().queryIdCriteriaToJSONConversion();
		}
		catch(Exception e)
		{
			logger.log( Level.INFO,"Error ocurred while converting to queryId to criteria json for wfrules",e);
		}
		try
		{
			CustomFilterMigrationUtil.getInstance().queryIdCriteriaToJSONConversion();
		}
		catch(Exception e)
		{
			logger.log( Level.INFO,"Error ocurred while converting to queryId to criteria json for customfilter",e);
		}

		try
		{
			// Each scheduleTask call below has its own try. A template's failure comes back as a
			// ServiceDeskException and is logged and written to the Helpdesk error log, while the
			// next template still gets scheduled. scheduleTask does nothing for a template whose
			// task already exists, so repeated starts do not duplicate schedules.
			scheduleTask("SLAEscalationTemplate", "SLAEscalationSchedule","ServiceDeskCommon");
		}
		catch(ServiceDeskException sde)
		{
			logger.log( Level.SEVERE,"Exception while trying to schedule task SLAEscalationTask ");
			try
			{
				// populateErrorLog can fail as well; that failure is only logged, so it cannot
				// interrupt the sequence.
				HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "") ;
			}
			catch(Exception e){
				logger.log( Level.SEVERE,"Exception while trying to populateErrorLog");
			}
		}
		try
		{
			scheduleTask("AntisamyTemplate", "AntisamySchedule","ServiceDeskCommon");
		}
		catch(ServiceDeskException sde)
		{
			logger.log( Level.SEVERE,"Exception while trying to schedule task  AntisamyTask ");
			try
			{
				HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "") ;
			}
			catch(Exception e){
				logger.log( Level.SEVERE,"Exception while trying to populateErrorLog");
			}
		}
		
		try
		{
			scheduleTask("InlineImageMigrationTemplate", "InlineImageMigrationSchedule","ServiceDeskCommon");
		}
		catch(ServiceDeskException sde)
		{
			logger.log( Level.SEVERE,"Exception while trying to schedule task  Inline Image Migration task");
			try
			{
				HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "") ;
			}
			catch(Exception e)
			{
				logger.log( Level.SEVERE,"Exception while trying to populateErrorLog");
			}
		}
		
		try
		{
			scheduleTask("CIIDToAssetIDMigrationScheduleTemplate", "CIIDToAssetIDMigrationSchedule", "ServiceDeskCommon");
		}
		catch(ServiceDeskException sde)
		{
			logger.log( Level.SEVERE,"Exception while trying to schedule task  CIID TO ASSETID Migration task");
			try
			{
				HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "") ;
			}
			catch(Exception e)
			{
				logger.log( Level.SEVERE,"Exception while trying to populateErrorLog");
			}
		}
		
		try
		{
			scheduleTask("WoToCITemplate", "WoToCISchedule","ServiceDeskCommon");
		}
		catch(ServiceDeskException sde)
		{
			logger.log( Level.SEVERE,"Exception while trying to schedule task  WoToCITask ");
			try
			{
				HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "") ;
			}
			catch(Exception e){
				logger.log( Level.SEVERE,"Exception while trying to populateErrorLog");
			}
		}

		try
		{
			// This task and the recurring-holiday task use the CommonActivities thread pool
			// instead of ServiceDeskCommon.
			scheduleTask("RequestResolutionMigrationTemplate", "RequestResolutionMigrationSchedule", "CommonActivities");
		}
		catch(ServiceDeskException sde)
		{
			logger.log( Level.SEVERE,"Exception while trying to schedule task  RequestResolutionMigrationSchedule  ");
			try
			{
				HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "") ;
			}
			catch(Exception e){
				logger.log( Level.SEVERE,"Exception while trying to populateErrorLog");
			}
		}
		
		try
		{
			logger.log( Level.INFO,"Setting mail checker ");
			scheduleTask("MailFetchCheckerTemplate", "MailFetchCheckerSchedule","ServiceDeskCommon");
		}
		catch(ServiceDeskException sde)
		{
			logger.log( Level.SEVERE,"Exception while trying to mail checker task ");
			try
			{
				HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "") ;
			}
			catch(Exception e){
				logger.log( Level.SEVERE,"Exception while trying to populateErrorLog");
			}
		}
		
		try
		{
			logger.log( Level.FINE,"Setting recurring holidays");
			scheduleTask("RecurringHolidaysUpdaterTemplate", "RecurringHolidaysUpdaterSchedule", "CommonActivities");
		}
		catch(ServiceDeskException sde)
		{
			logger.log( Level.SEVERE,"Exception while trying to recurring holidays task "+ sde);
			try
			{
				HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "") ;
			}
			catch(Exception e){
				logger.log( Level.SEVERE,"Exception while trying to populateErrorLog");
			}
		}
		
		// The memory watcher thread starts only when the sdp.java.gc system property is "true".
		// The error handler becomes the JVM default for any thread that has no uncaught-exception
		// handler of its own.
		scheduleRecoveryMechanism();
		registerErrorHandling();
		
		try
		{
			// Records the time this start ran through HdServiceDeskUtil; a failure is logged and
			// the later steps continue.
			setServerStartTime(Long.valueOf(System.currentTimeMillis()));
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while adding server start up time in GlobalConfig table.",e );
		}

		logger.log( Level.INFO,"Going to resume all the stopped but enabled schedules");
		try
		{
			logger.log( Level.INFO,"Setting Cleanup schedule");
			// setCleanupSchedule catches and logs its own exceptions, and unlike the scheduleTask
			// blocks it does not report them as a ServiceDeskException.
			setCleanupSchedule();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			logger.log( Level.SEVERE,"Exception while trying cleanup  task "+ ex);
			try
			{
				HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", ex.getMessage(), "") ;
			}
			catch(Exception e){
				logger.log( Level.SEVERE,"Exception while trying to populateErrorLog");
			}
		}
		
		try
		{
			logger.log( Level.INFO,"SLAAuditService : Site24x7 Cleanup schedule");
			// This cleanup template uses the IntegrationActivities pool, and this block catches
			// any Exception rather than only ServiceDeskException.
			scheduleTask("Site24x7CleanUpScheduleTemplate", "Site24x7CleanUpSchedule", "IntegrationActivities");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			logger.log( Level.SEVERE,"SLAAuditService : Exception while executing Site24x7 Cleanup  task "+ ex);
			try
			{
				HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", ex.getMessage(), "") ;
			}
			catch(Exception e){
				logger.log( Level.SEVERE,"SLAAuditService : Site24x7 Cleanup schedule : Exception while trying to populateErrorLog");
			}
		}

		try
		{
			logger.log( Level.INFO,"Setting StatisticsCollection thread");
			scheduleTask("StatisticsCollectionTemplate", "StatisticsCollectionSchedule","CommonActivities");
		}
		catch(ServiceDeskException tsce)
		{
			logger.log( Level.SEVERE,"Exception while starting Template Statistics Collection task "+ tsce);
			try
			{
				HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", tsce.getMessage(), "") ;
			}
			catch(Exception e)
			{
				logger.log( Level.SEVERE,"Exception while trying to populateErrorLog");
			}
		}
		try
		{
			logger.log( Level.INFO,"Setting StatisticsCollection thread");
			// FileAttachmentKeyTemplate is scheduled in the Helpdesk thread pool;
			// setScheduleTimeOut later sets its transaction time.
			scheduleTask("FileAttachmentKeyTemplate","FileAttachmentKeySchedule","Helpdesk");
		}
		catch(ServiceDeskException tsce)
		{
			logger.log( Level.SEVERE,"Exception while starting FileAttachmentKeyTemplate task "+ tsce);
			try
			{
				HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", tsce.getMessage(), "") ;
			}
			catch(Exception e)
			{
				logger.log( Level.SEVERE,"Exception while trying to populateErrorLog");
			}
		}

		try
		{
			logger.log( Level.FINE,"Setting Change SLA escalation ");
			scheduleTask("ChangeSLAEscalationTemplate","ChangeSLAEscalationSchedule","ServiceDeskCommon");
		}
		catch(ServiceDeskException sde)
		{
			logger.log( Level.SEVERE,"Exception while trying to schedule Change SLA escalation task ");
			try
			{
				HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "") ;
			}
			catch(Exception e)
			{
				logger.log( Level.SEVERE,"Exception while trying to populateErrorLog");
			}
		}

		try
		{
			logger.log( Level.INFO,"Setting task escalation ");
			scheduleTask("TaskEscalationTemplate","TaskEscalationSchedule","ServiceDeskCommon");
		}
		catch(ServiceDeskException sde)
		{
			logger.log( Level.SEVERE,"Exception while trying to task escalation task ");
			try
			{
				HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "") ;
			}
			catch(Exception e)
			{
				logger.log( Level.SEVERE,"Exception while trying to populateErrorLog");
			}
		}

		try
		{
			logger.log( Level.INFO,"Setting solution escalation ");
			scheduleTask("SolutionEscalationTemplate","SolutionEscalationSchedule","ServiceDeskCommon");
		}
		catch(ServiceDeskException sde)
		{
			logger.log( Level.SEVERE,"Exception while trying to solution escalation task ");
			try
			{
				HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "") ;
			}
			catch(Exception e)
			{
				logger.log( Level.SEVERE,"Exception while trying to populateErrorLog in solution escalation task ");
			}
		}		
			
		try{
			logger.log( Level.INFO,"starting SurveySchedule");
			// Scheduling the survey, starting survey mail and the migration check share one try.
			// If scheduling fails, startSendingMail and the migration check are skipped as well.
			scheduleTask("SurveyTemplate","SurveySchedule","ServiceDeskCommon");
			SurveyUtil.getInstance().startSendingMail();
			// The survey migration starts only when GlobalConfig Survey/MigrateSurveyComplete
			// holds exactly the string "1"; null or any other value skips it.
			boolean needMigration = "1".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("MigrateSurveyComplete","Survey"));
			if(needMigration){
				SurveyUtil.getInstance().startSurveyMigration();
			}
		}catch(ServiceDeskException sde){
			logger.log( Level.SEVERE,"Exception while trying to SurveySchedule task ");
			try
			{
				HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "") ;
			}
			catch(Exception e)
			{
				logger.log( Level.SEVERE,"Exception while trying to populateErrorLog");
			}
		}catch(Exception e){
			logger.log( Level.SEVERE,"Unknown Exception while trying to SurveySchedule task ");
		}

		try
		{
			logger.log( Level.INFO,"Setting timeout for schedules");
			// Must come after the scheduleTask calls above, because it reads the schedules they
			// registered (SLA escalation, file attachment key, WoToCI) and sets their transaction
			// time.
			setScheduleTimeOut();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			logger.log( Level.SEVERE,"Exception while trying to set time out "+ ex);
			try
			{
				HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", ex.getMessage(), "") ;
			}
			catch(Exception e){
				logger.log( Level.SEVERE,"Exception while trying to populateErrorLog");
			}
		}
		
		try{
			logger.log( Level.INFO,"Setting ACTIVE sessions in AaaAccSession to CLOSED state to show the logged in technicians count");
			// Every AaaAccSession row still marked ACTIVE at this point is set to CLOSED by a
			// single update query.
			closeSessionStatus();
		}catch(Exception e){
			e.printStackTrace();
			logger.log( Level.SEVERE,"Exception while trying to close session status "+ e);
			try
			{
				HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", "Exception when closing session status - "+e.getMessage(), "") ;
			}
			catch(Exception ex){
				logger.log( Level.SEVERE,"Exception while trying to populateErrorLog - "+ex.getMessage());
			}
		}

		// Telephony            
		try
		{
			// checkAndEnableTelephony rethrows registration failures; here they are only logged,
			// with the exception message.
			checkAndEnableTelephony();
		}
		catch(Exception e)
		{
			logger.log( Level.SEVERE,"Exception while trying to register telephony - "+ e.getMessage());
		}
		
		try{
			// Clears technician availability status through TechnicianAvailabilityUtil; a failure
			// is printed and logged, and startup continues.
			TechnicianAvailabilityUtil.getInstance().deleteTechAvailabilityStatus(new Long(0));
		}catch(Exception ex){
			ex.printStackTrace();
			logger.log( Level.SEVERE,"Exception while trying to delete technicianstatustable.");
		}
		// Loads the notification configuration before its expiry interval is read on the next
		// lines.
		NotificationConfig.getInstance();
		// A single-thread scheduler runs ExpiredMessagesDeleteThread immediately and then at a
		// fixed rate, every getExpiryDelMesgThread() seconds.
		ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        scheduler.scheduleAtFixedRate(new ExpiredMessagesDeleteThread(), 0, NotificationConfig.getInstance().getExpiryDelMesgThread(), TimeUnit.SECONDS);
        try{
        	// The three chat calls run in order: unpicked chats are dropped, then transferred
        	// chats are dropped, then collaborator chats are finished. An exception skips
        	// whichever calls remain.
        	ChatUtil.getInstance().dropUnpickedChats();
        	ChatUtil.getInstance().dropTransferedChats();
        	ChatUtil.getInstance().finishCollaboratorsChats();
        }catch(Exception e){
            e.printStackTrace();
        }

        try  
		{
			// The UDF name replacement runs only when GlobalConfig Server_StartUp/ISFIRSTLOGIN is
			// exactly "true"; this code does not change that flag afterwards.
			String isFirsLoginFromGC = GlobalConfigUtil.getInstance().getGlobalConfigValue("ISFIRSTLOGIN", "Server_StartUp");
			logger.log( Level.INFO,"isFirsLoginFromGC :::  "+isFirsLoginFromGC);
			if("true".equals(isFirsLoginFromGC)){
				replaceUdfValuesForForm();
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception while replacing  udf names with ids for customization on product startup: {0}", e.getMessage());
			e.printStackTrace();
		}
		
		try  
		{
			SelectQuery sql = new SelectQueryImpl(new Table("ServerStatus"));
			sql.addSelectColumn(Column.getColumn("ServerStatus", "*"));
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			// Only the first ServerStatus row is read. The project dashboard views are rewritten
			// only when its STATUS equals 7, and an empty table skips the step.
			if (dob.containsTable("ServerStatus"))
			{
				Row row = dob.getFirstRow("ServerStatus");
				int status = (Integer) row.get("STATUS");
				if (status == 7)
				{
					updateProjectDashboardPersonalizedView();
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Error occured while updating project dashboard personalized view");
			e.printStackTrace();
		} 

		// Tech auto assigning query migration
		try
		{
			// The custom filter migration task is queued when any one of the three
			// QueryMigrationCompleted flags (TECHAUTOASSIGN, CustomListViewFilter, USERGROUPS) is
			// not true; one task covers all three.
			if(! HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("QueryMigrationCompleted","TECHAUTOASSIGN") || ! HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("QueryMigrationCompleted","CustomListViewFilter") || ! HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("QueryMigrationCompleted","USERGROUPS"))
			{
				ResourcesUtil rUtil = ResourcesUtil.getInstance();
				Scheduler sc = rUtil.getTaskEngine();
				// executeAsynchronously looks up the task class registered for the template name
				// and hands it to the task engine, so start does not wait for the migration to
				// finish.
				sc.executeAsynchronously(rUtil.getTaskClassName("CustomFilterMigrationTemplate"), 10, null, null, new Integer(-1).intValue(), null); 
			}
		}
		catch(Exception e){
			logger.log( Level.INFO,"Error in tech auto assign query migration handling",e);
		}
		try
		{
			// The due-time migration is queued only while RequestDueTimeMigration/IS_COMPLETED is
			// not true. The two time-spent migrations below are queued on every start with no such
			// check.
			if(! HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequestDueTimeMigration","IS_COMPLETED")){
				ResourcesUtil rUtil = ResourcesUtil.getInstance();
				Scheduler sc = rUtil.getTaskEngine();
				sc.executeAsynchronously(rUtil.getTaskClassName("RequestDueTimeMigrationTemplate"), 10, null, null, new Integer(-1).intValue(), null); 
			}
		}
		catch(Exception e){
			logger.log( Level.INFO,"Error in scheduling RequestDueTimeMigration",e);
		}
		try
		{
			ResourcesUtil rUtil = ResourcesUtil.getInstance();
			Scheduler sc = rUtil.getTaskEngine();
			sc.executeAsynchronously(rUtil.getTaskClassName("RequestNotesResponseTimeSpentMigrationTemplate"), 10, null, null, new Integer(-1).intValue(), null);
		}
		catch(Exception e)
		{
			logger.log( Level.INFO,"Error in scheduling RequestNotesResponseTimeSpentMigration",e);
		}
		try
		{
			ResourcesUtil rUtil = ResourcesUtil.getInstance();
			Scheduler sc = rUtil.getTaskEngine();
			sc.executeAsynchronously(rUtil.getTaskClassName("RequestTimeSpentMigrationTemplate"), 10, null, null, new Integer(-1).intValue(), null);
		}
		catch(Exception e)
		{
			logger.log( Level.INFO,"Error in scheduling RequestTimeSpentMigrationTemplate",e);
		}
		
		try
		{
			// Schedules the worklog description encode task when it is not yet present; that
			// method catches its own exceptions.
			scheduleTaskWorklogDescEncodeTask();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.log( Level.SEVERE,"Exception while trying to schedule task TaskWorklogDescEncode");
		}

		try{
			// Last startup step; a failure is only printed.
			ErrorMailUtil.getInstance().populateErrorMailPassword();
		}catch(Exception ex){
		    ex.printStackTrace();
		}
	}

	/**
	 * Handles messages from the startupNotification subscription made in create. The message must
	 * be a Properties object. A message of another type, or one without TopicName, throws inside
	 * the try and is logged under the password-change text. Messages with any other topic are
	 * ignored.
	 */
	public void onMessage(Object message) 
	{
		try
		{
			Properties props = (Properties)message;

			if (props.getProperty("TopicName").equals("startupNotification"))
			{
				changeDefaultPassword();
			}
		}
		catch(Exception ex)
		{
			logger.log( Level.SEVERE,"Exception while changing the default password for AWS {0}",ex);
		}
	}

	private void registerForDeploymentNotification() throws Exception
	{
		// Subscribes this instance so that onMessage receives startupNotification messages; the
		// flag and the last argument are passed exactly as shown.
		Messenger.subscribe("startupNotification", this, true,null);
	}

	/**
	 * Rethrows every registration failure unchanged, so start is the one that reports it.
	 */
	private void checkAndEnableTelephony() throws Exception
	{
		try
		{
			TelephonyUtil.getInstance().registerService();
		}
		catch(Exception ee)
		{			
			throw ee;
		}
	}

	private void closeSessionStatus() throws Exception{
		// Closes all ACTIVE sessions with one UPDATE statement instead of loading and saving the
		// rows one at a time.
		Criteria cr = new Criteria(Column.getColumn("AaaAccSession", "STATUS"), "ACTIVE", QueryConstants.EQUAL, false);
		UpdateQueryImpl updateQuery = new UpdateQueryImpl("AaaAccSession");
		updateQuery.setCriteria(cr);
		updateQuery.setUpdateColumn("STATUS", "CLOSED");
		logger.log( Level.INFO,"Update query to close session info "+updateQuery);
		DataAccessUtil.getInstance().update(updateQuery);
	}
	
	/**
	 * Flushes the template usage counter so its pending counts are written before shutdown; if the
	 * flush fails, those counts are lost.
	 */
	public void stop()
	{
		logger.log( Level.INFO,"Inside stopService");
		try{
			logger.log( Level.FINE,"flushing counter for template statistics");
			TemplateUsageCounter.getInstance().flushCounter();
		}
		catch(Exception exp)
		{
			logger.log( Level.SEVERE,"Exception occurred while flushing the template statistics counter. Some counts will be lost.",exp);
		}
	}

	/**
	 * Runs the checks that must pass before the server starts: the AWS pay-as-you-go license
	 * check, the deployment notification subscription, and then the hotfix upgrade check. When the
	 * upgrade check fails, create records the reason, asks LicenseExpire to shut down and throws
	 * IllegalStateException to its caller.
	 */
	public void create(DataObject d) throws Exception
	{
		logger.log( Level.INFO,"Inside createService");
		//check the AWS PAYG license against the instance type
		try
		{
			String licenseMsg = "";
			// Two mismatch cases are caught: a license with a HostedType key on an instance that
			// is not PAYG, and a PAYG instance whose license has no HostedType key. For example,
			// isAwsPAYGInstance false with HostedType present sets the first message; when the
			// instance and license agree, licenseMsg stays empty and nothing happens.
			if(! ServiceDeskUtil.getInstance().isAwsPAYGInstance() && ServiceDeskUtil.getInstance().getLicenseProperties().containsKey("HostedType"))
			{
				licenseMsg="AWS Pay-as-you-go license applicable only for AWS PAYG Instance.";
			}
			if(ServiceDeskUtil.getInstance().isAwsPAYGInstance() &&  ! ServiceDeskUtil.getInstance().getLicenseProperties().containsKey("HostedType"))
			{
				licenseMsg="AWS Pay-as-you-go license is required, hence server cannot be started.";
			}
			// A non-empty message is written to the startup failure file, with write errors only
			// logged, and then LicenseExpire is asked to shut the server down.
			if(! "".equals(licenseMsg))
			{
				{
					try{
						ServiceDeskUtil.getInstance().populateStartupFailure("SERVER SHUTDOWN - "+licenseMsg);
					}catch(Exception e){
						logger.log( Level.INFO,"Error while writing startupfailure file");
					}
					LicenseExpire.getInstance().invokeShutDown();
					throw new IllegalStateException();
				}
			}			
		}catch(Exception err){
			logger.log( Level.SEVERE,"Exception is getting while checking the AWS-PAYG");
			err.printStackTrace();
		}
		try
		{
			registerForDeploymentNotification();
		}
		catch(Exception ex)
		{
			logger.log( Level.SEVERE,"Exception is getting while register For DeploymentNotification {0}",ex);
		}

		//code to validate upgrade before starting server..
		boolean upgradeStatus = true;
		// Any GlobalConfig row with category hotfixupgrade and parameter status counts as a failed
		// upgrade, whatever its value. If the lookup itself throws, upgradeStatus stays true and
		// startup continues.
		try
		{
			Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "hotfixupgrade", QueryConstants.EQUAL, false);
			Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "status", QueryConstants.EQUAL, false);
			c = c.and(c1);
			DataObject dObj = DataAccessUtil.getInstance().get("GlobalConfig", c);
			if (!dObj.isEmpty())
			{
				upgradeStatus = false;
			}
		}
		catch (Exception iioon)
		{
			logger.log( Level.INFO,"Exception while obtaining the hotfixupgrade entry from Globalconfig : ");
			iioon.printStackTrace();
		}
		// The failure path writes to the Helpdesk error log and the startup failure file before
		// invokeShutDown, so the reason is recorded even if shutdown acts quickly; the exception
		// then keeps create from returning normally.
		if(!upgradeStatus)
		{
			logger.log( Level.SEVERE,"-------------------------------------------------------------------------------------------------------------------------");
			logger.log( Level.SEVERE,"RECENT UPGRADE STATUS FAILED AND HENCE STOPPING THE SERVICEDESK TO START FURTHER. STARTING MAY LEAD TO UNDESIRED EFFECT");
			logger.log( Level.SEVERE, "-------------------------------------------------------------------------------------------------------------------------");
			try
			{
				HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", "RECENT UPGRADE STATUS FAILED AND HENCE STOPPING THE SERVICEDESK TO START FURTHER", "") ;
			}
			catch(Exception e){
				logger.log( Level.SEVERE,"Exception while trying to populateErrorLog");
			}
			logger.log( Level.SEVERE,"S H U T D O W N CALLED: Recent Upgrade status failed and hence stopping the servicedesk.");
			try{
				ServiceDeskUtil.getInstance().populateStartupFailure("SERVER SHUTDOWN - "+"Recent Upgrade status failed and hence stopping the servicedesk");
			}catch(Exception e){
				e.printStackTrace();
				logger.log( Level.INFO,"Error while writing startupfailure file");
			}
			LicenseExpire.getInstance().invokeShutDown();
			throw new IllegalStateException();
		}
		
	}

	/**
	 * Compares a cipher built from the three newest upgrade history rows with the one stored at
	 * GlobalConfig TrackPPM/Cipher. It answers false for licenses that are not MSP, when there is
	 * neither history nor a stored cipher, when the two ciphers match, or on any exception. Every
	 * other case answers true, including history with no stored cipher.
	 */
	private boolean isPPMFailed()
	{
		try
		{
			if(!ServiceDeskUtil.getInstance().isMSPLicense())
			{
				//allowing only for MSP license only as PPM is not there to check.
				return false;
			}
			SelectQuery query = new SelectQueryImpl(new Table("UpgradeHistory"));
			query.addSelectColumn(Column.getColumn("UpgradeHistory","*"));
			// Range(1,3) together with the sort on UPGRADEID (ascending flag false) limits the
			// fetch to the three newest upgrade rows.
			query.setRange(new Range(1,3));
			SortColumn sc = new SortColumn(Column.getColumn("UpgradeHistory","UPGRADEID"), false);
			query.addSortColumn(sc);
			DataObject dObj = DataAccessUtil.getInstance().get(query);
			Iterator it = dObj.getRows("UpgradeHistory");
			Row r = null;
			String key = "";

			while(it.hasNext())
			{
				r = (Row) it.next();
				// The key is the BUILD_FROM values concatenated newest first. For example, builds
				// 14300, 14200 and 14100 give the key "143001420014100". A null BUILD_FROM throws
				// and the method answers false.
				key +=  r.get("BUILD_FROM").toString();
			}
			// The key is passed through AuthUtil.getEncryptedPassword with the literal "SDP-MSP",
			// and the result is compared with the stored value by plain string equality.
			String cipher = AuthUtil.getEncryptedPassword("SDP-MSP", key);
			logger.log(Level.INFO, "key {0}", key);

			String cipherGenInPPM = GlobalConfigUtil.getInstance().getGlobalConfigValue("Cipher", "TrackPPM");
			if((cipherGenInPPM == null && dObj.isEmpty()))
			{
				//no upgrade history and no PPM cipher, nothing to verify.
				return false;
			}

			if(cipher.equals(cipherGenInPPM))
			{
				return false;
			}
			else
			{
				logger.log( Level.SEVERE, "The PPM Check is failed, Your are trying to start the upgrade failed build");
				return true;
			}
		}
		catch(Exception e){
			logger.log( Level.INFO,"Exception occurred while checking is the ppm failed . ");
			e.printStackTrace();
			return false;
		}
	}

	public void destroy()
	{
		logger.log( Level.INFO,"Inside destoryService");
	}

	/**
	 * Registers a task-engine schedule named scheduleName for templateName, unless checkTaskExists
	 * already finds a task of that name with task input. Before scheduling it calls
	 * updatePeriodicSchedule for the schedule name. Any failure, including one from the existence
	 * check, is wrapped in a ServiceDeskException with error code 18005 whose message names both
	 * the schedule and the template.
	 */
	private void scheduleTask(String templateName, String scheduleName, String threadPool)throws ServiceDeskException
	{
		try
		{
			//Check for task existence if it has been scheduled already.
			boolean taskExists = checkTaskExists(templateName);
			if(!taskExists)
			{
				logger.log( Level.INFO,"Going to schedule template : {0} with schedule name : {1}" ,new Object[]{templateName, scheduleName});
				//call method for TaskEngine_Task and Schedule entry
				DataObject spTaskInput =  ResourcesUtil.getInstance().constructDataObject();
				Row taskInputRow = new Row("Task_Input");
				spTaskInput.addRow(taskInputRow);
				logger.log( Level.FINE,"Task Input added : "+ spTaskInput);

				// A null pool falls back to Helpdesk; every caller in this class passes a pool
				// name.
				threadPool = threadPool != null ? threadPool : "Helpdesk";

				Scheduler weSC = ResourcesUtil.getInstance().getTaskEngine();
				logger.log( Level.INFO,"Going to invoke schedule task : ");

				//update previous schedule data if need modification.
				ServiceDeskUtil.getInstance().updatePeriodicSchedule(scheduleName);
				// 2, 500 and -1 are the same values used by setCleanupSchedule and most other
				// scheduling calls in this class; only the SLA escalation call in
				// setScheduleTimeOut passes 3600 in place of -1.
				spTaskInput = weSC.scheduleTask(scheduleName, templateName, spTaskInput, 2,500,-1, threadPool);
				logger.log( Level.FINE,"Task added : "+spTaskInput);
			}
		}
		catch(Exception dae)
		{
			logger.log(Level.SEVERE,"Exception while trying to schedule "+scheduleName);
			ServiceDeskException sde = new ServiceDeskException("Exception while trying to schedule "+scheduleName+". "+templateName+" will not happen in the system.",dae);
			sde.setErrorCode(18005);
			throw sde;
		}
	}

	/**
	 * Treats a task as existing only when a TaskEngine_Task row with this TASK_NAME inner-joins a
	 * Task_Input row whose TASK_ID is not null. A task row without input counts as absent, so its
	 * template is scheduled again.
	 */
	private boolean checkTaskExists(String taskName) throws Exception
	{
		boolean exists = false;
		Criteria c = null;
		logger.log( Level.INFO,"Checking Task "+taskName);
		try
		{
			SelectQueryImpl sq= new SelectQueryImpl(Table.getTable("TaskEngine_Task"));
			sq.addSelectColumn(Column.getColumn("TaskEngine_Task", "*"));
			sq.addSelectColumn(Column.getColumn("Task_Input", "*"));
			c = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, QueryConstants.EQUAL);
			sq.setCriteria(c);
			String[] column1={"TASK_ID"};
			String[] column2={"TASK_ID"};
			Join j1 = new Join("TaskEngine_Task", "Task_Input", column1, column2, Join.INNER_JOIN);
			sq.addJoin(j1);
			DataObject doObject = DataAccessUtil.getInstance().get(sq);
			if(!doObject.isEmpty())
			{
				// Only the first joined Task_Input row is checked; when several inputs exist for
				// the name, finding one is enough.
				Long wfID = (Long) doObject.getFirstValue("Task_Input", "TASK_ID");
				if(wfID != null)
				{
					exists = true;
					logger.log( Level.INFO,"Task for "+taskName+" exists already ");
				}
			}
		}
		catch(Exception e)
		{
			logger.log( Level.FINE,"Exception while trying to check whether task " + taskName +" has been scheduled already.",e);
			try
			{
				// When the query fails, rows matching the task-name criteria are deleted through
				// ResourcesUtil before the original exception is rethrown. A failed delete is
				// logged and does not replace that exception.
				ResourcesUtil.getInstance().delete(c);
			}
			catch(Exception se)
			{
				logger.log( Level.FINE,"Exception while trying to delete the task scheduled for "+taskName,se);
			}
			throw e;
		}
		return exists;
	}

	/**
	 * Synchronises the timezone entity with every zone ID the JVM knows, through the internal v3
	 * API acting as the system user. For each ID it searches by timezone_code: a single match is
	 * updated only when its display name or raw GMT offset differs, and zero or several matches
	 * lead to an ADD. Failures are handled per zone, logged to the Admin/TimeZone system log, and
	 * the loop moves on; only a failure outside the per-zone try ends the loop early.
	 */
	private void checkTimeZoneEntry()
	{
		TimeZone defaultZone = TimeZone.getDefault();
		String zoneId = defaultZone.getID();
		logger.log( Level.INFO,"**************************************************");
		logger.log( Level.INFO,"Default Time Zone : "+zoneId);
		
		try
		{
			String[] timeZoneIds = TimeZone.getAvailableIDs();
			for(int i = 0; i < timeZoneIds.length; i++ ){
				String tzId = timeZoneIds[i];
				TimeZone tz = TimeZone.getTimeZone(tzId);
				
				JSONObject list_info = new JSONObject();
				
				JSONObject search_criteria = new JSONObject();
				search_criteria.put("field","timezone_code");
				search_criteria.put("value", tzId);
				search_criteria.put("condition","is");
				list_info.put("search_criteria",search_criteria);
				
				// Looks up stored timezone entities whose timezone_code equals the zone ID, using
				// the same list criteria format as the public API.
				JSONArray result = SDPAPIUtil.getJSONArrayForEntity("timezone",list_info,null,true,true);
				
				// A result counts as found only when there is exactly one match; with several
				// matches the empty object is used and the zone is added again.
				JSONObject timeZone = result.length()==1 ? result.getJSONObject(0) : new JSONObject();
				
				APIRequest apiRequest = null;
				try{
					Long systemUserID = ServiceDeskUtil.getInstance().getSystemUser();
					
					// Zones that observe daylight saving get a trailing "*". For example,
					// America/New_York gets its display name plus "*" and a raw offset of
					// -18000000 ms; the raw offset leaves out the daylight shift.
					String displayName = tz.useDaylightTime() ? tz.getDisplayName() + "*" : tz.getDisplayName();
					
					if(result.length() == 1){
						boolean isDiff = false;
						
						if ( ! timeZone.getString("display_name").equals(displayName)) {
							timeZone.put("display_name",displayName);
							isDiff = true;
						}
						// gmt_offset holds the raw offset in milliseconds, so the comparison never
						// depends on whether daylight saving is in effect right now.
						if (timeZone.getInt("gmt_offset") != tz.getRawOffset()) {
							timeZone.put("gmt_offset",tz.getRawOffset());
							isDiff = true;
						}
						if (isDiff) {
							// The id is taken out of the payload and passed separately as the id
							// of the entity to update.
							Long id = timeZone.getLong("id");
							timeZone.remove("id");
							
							apiRequest = SDPAPIUtil.invokeAPICall("timezone",id,EntityOperation.UPDATE,
									timeZone,null,null,false,systemUserID,false,null);
						}
					}
					else {
						timeZone.put("display_name",displayName);
						timeZone.put("gmt_offset", tz.getRawOffset());
						timeZone.put("timezone_code", tzId);
						
						// An ADD sends the display name, offset and code built just above, with
						// the boolean flags set differently from the UPDATE call.
						apiRequest = SDPAPIUtil.invokeAPICall("timezone",null,EntityOperation.ADD,
									timeZone,null,null,true,systemUserID,false,null);
					}
				} catch(Exception e) {
					try{
						ServiceDeskUtil.getInstance().populateSystemLog("Admin","TimeZone","TimeZone add/update population Exception: "+e.getMessage(), "", 1,1);
					}catch(Exception ee){
						logger.log( Level.SEVERE,"Exception in TimeZone update");
						ee.printStackTrace();
					}	
						
					e.printStackTrace();
					logger.log(Level.INFO,"Exception in checkingTimeZoneEntry : "+e.getMessage());
				} finally {
					// Runs even after an exception. Each entity message whose final status is not
					// SUCCESS is logged and written to the system log together with the zone ID.
					if (apiRequest != null) {
						List<EntityMessages> responseMsgs = apiRequest.er.getMessages();
						for(EntityMessages msg : responseMsgs){
							if(MessageType.SUCCESS != msg.getFinalStatus()) {
								String exception = "Exception in internalAPI call:, tzId: " + tzId;
								logger.log( Level.SEVERE,exception);
								try{
									ServiceDeskUtil.getInstance().populateSystemLog("Admin","TimeZone",exception, "", 1,1);
								}catch(Exception ee){
									logger.log( Level.SEVERE,"Exception in TimeZone update");
									ee.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			try{
				ServiceDeskUtil.getInstance().populateSystemLog("Admin","TimeZone","TimeZone add/update population Exception: "+ex.getMessage(), "", 1,1);
			}catch(Exception ee){
				logger.log( Level.SEVERE,"Exception in TimeZone update");
				ee.printStackTrace();
			}
			ex.printStackTrace();
			logger.log(Level.INFO,"Exception in checkingTimeZoneEntry : "+ex.getMessage());
		}
		logger.log( Level.INFO,"**************************************************");
	}

	/**
	 * Starts a maximum-priority memory watcher when -Dsdp.java.gc=true, matched ignoring case.
	 * Every 300000 ms (five minutes) it logs memory in units of 1,000,000 bytes. It calls
	 * System.gc when free memory is below a limit while memory in use is above it, or when fewer
	 * than 250 units remain between the acquired heap and the maximum. The loop ends only when an
	 * exception, such as an interrupt during sleep, escapes.
	 */
	private void scheduleRecoveryMechanism()
	{
		String toDoGC = System.getProperty("sdp.java.gc");
		if (toDoGC != null && toDoGC.equalsIgnoreCase("true"))
		{
			Thread cleanThem = new Thread()
			{
				public void run()
				{
					try
					{
						while (true)
						{
							double total = Runtime.getRuntime().totalMemory() / 1000000.00;
							double free = Runtime.getRuntime().freeMemory() / 1000000.00;
							double inUse = (total - free);
							double max = Runtime.getRuntime().maxMemory() / 1000000.00;

							logger.log(Level.INFO, "Total Memory - Currently Acquired --> " + total + "MB");
							logger.log(Level.INFO, "Free Memory Available - Based on Currently Acquired --> " + free + "MB");
							logger.log(Level.INFO, "The JVM - Memory Consumption Details ::::: \n Total Memory In Use --> ( Total - Free ) " + inUse + "MB");
							logger.log(Level.INFO, "Max Memory To Attempt --> " + max + "MB");

							// Example: max 4000, total 3000 and free 600 give inUse 2400 and a
							// limit of 1000; free < 1000 and inUse > 1000, so GC runs. With max
							// 1800 the limit would be 500.
							double limit = (max > 2000) ? 1000.00 : 500.00;
							
							if( (free < limit && inUse > limit) || (max - total < 250.00) )
							{
								System.gc();
								logger.log(Level.SEVERE, "GC Done <> <> <> <> <> <> <> <> <> <>  ");
								
							}
							// The sleep comes after the check, so the first memory report and any
							// GC happen as soon as the thread starts.
							Thread.sleep(300000);
						}
					}
					catch (Exception e)
					{
						logger.log(Level.SEVERE, "Exception while GC operation "+e.getMessage());
					}
				}
			};

			cleanThem.setPriority(Thread.MAX_PRIORITY);
			cleanThem.start();
		}
	}

	/**
	 * Sets ErrorHandler as the JVM-wide default uncaught-exception handler. Each call replaces the
	 * previous default with a handler bound to this instance's crashed flag.
	 */
	private void registerErrorHandling()
	{
		ErrorHandler errHandler = new ErrorHandler();
		Thread.setDefaultUncaughtExceptionHandler(errHandler);
	}

	private void setServerStartTime(Long startTime) throws Exception
	{
		HdServiceDeskUtil.getInstance().setServerStartTime(startTime);
	}

	/**
	 * Acts only on an AWS instance whose ServerInfo.properties does not already mark
	 * Password.Reset as true. Once the passwords are changed it writes that marker, so later
	 * notifications skip the change. If the instance ID cannot be read, both the passwords and the
	 * marker stay as they are.
	 */
	private void changeDefaultPassword()
	{
		try
		{
			boolean isAwsInstance = ServiceDeskUtil.getInstance().isAwsInstance();
			logger.log( Level.INFO,"Amazon Instance :"+isAwsInstance);
			if(isAwsInstance && !isDefaultPwdChanged())
			{
				String[] loginNames = {"administrator","guest"};
				//the EC2 instance id becomes the new password of the default logins
				String newPasswd = getInstanceID();
				logger.log( Level.FINE,"Instance ID fetched : "+(newPasswd != null));
				if(newPasswd != null)
				{
					for(int i = 0; i < loginNames.length; i++)
					{
						String loginName = loginNames[i];
						// Logins are changed one after another. An exception on the first one
						// stops before the second and before the marker is written, so the next
						// notification tries both again.
						AuthUtil.changePasswordForUser(loginName, "AdventNetServiceDesk", null, newPasswd, "-");
					}
					updateDefaultPassword();
					logger.log( Level.INFO,"Password changed to Instance ID");
				}
				else
				{
					logger.log( Level.INFO,"Default Password not changed");
				}
			}
		}
		catch(Exception exp)
		{
			logger.log( Level.SEVERE,"default password change exception",exp);
		}
	}

	/**
	 * Reads conf/ServerInfo.properties one directory above the working directory. It answers true
	 * only when the file exists and Password.Reset equals "true", ignoring case. A missing file, a
	 * missing key (the null value throws inside the try) or any read error answers false. The
	 * stream is closed in finally.
	 */
	private boolean isDefaultPwdChanged()
	{
		FileInputStream fileInput = null;
		try
		{
			String serverInfoFilePath = System.getProperty("user.dir")+File.separator+".."+File.separator+"conf"+File.separator+"ServerInfo.properties";
			File file = new File(serverInfoFilePath);
			if(!file.exists())
			{
				return false;
			}
			fileInput = new FileInputStream(file);
			Properties properties = new Properties();
			properties.load(fileInput);
			String value = properties.getProperty("Password.Reset");
			if(!value.equalsIgnoreCase("true"))
			{
				return false;
			}
			return true;
		}
		catch(Exception e)
		{
			logger.log( Level.SEVERE,"Exception in checking if default password has been changed {0}",e);
			return false;
		}
		finally
		{
			try
			{
				if(fileInput != null)
				{
					fileInput.close();
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Writes Password.Reset=true to the same ServerInfo.properties path used by
	 * isDefaultPwdChanged, but only when that file already exists; with no file, nothing is
	 * written and the check keeps answering false.
	 */
	private void updateDefaultPassword()
	{
		FileOutputStream fileOut = null;
		try
		{
			Properties properties = new Properties();
			properties.setProperty("Password.Reset","true");
			String serverInfoFilePath = System.getProperty("user.dir")+File.separator+".."+File.separator+"conf"+File.separator+"ServerInfo.properties";
			File file = new File(serverInfoFilePath);
			if(file.exists())
			{
				fileOut = new FileOutputStream(file);
				properties.store(fileOut,"Update File");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(fileOut != null)
				{
					fileOut.close();
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Reads this machine's instance id from the EC2 instance metadata service (its URL from the
	 * setting sdp.aws.metadata.url, by default the service's own address).
	 */
	private String getInstanceID()
	{
		String instanceID = null;
		HttpURLConnection con = null;
		try
		{
			String metaDataUrl = System.getProperty("sdp.aws.metadata.url", "http://169.254.169.254/latest/meta-data/instance-id");
			logger.log( Level.INFO,"MetaDataUrl : "+metaDataUrl);
			URL obj = new URL(metaDataUrl);
			con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("GET");
			int responseCode = con.getResponseCode();
			logger.log( Level.INFO,"Response code {0}",Integer.valueOf(responseCode));
			// Only HTTP 200 produces a value, and only the first line of the body is returned. Any
			// other status code is logged and the method returns null.
			if(responseCode == 200)
			{
				BufferedReader metaDataReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
				instanceID = metaDataReader.readLine();
				metaDataReader.close();
				return instanceID;
			}
			logger.log( Level.INFO,"Errorenous response code"+responseCode);
		}
		catch(Exception e)
		{
			logger.log( Level.SEVERE,"Exception in getting instance ID {0}",e);
		}
		finally
		{
			try
			{
				if(con != null)
				{
					// disconnect runs in finally on every path, including the early return after a
					// successful read.
					con.disconnect();
				}
			}
			catch(Exception e)
			{
				logger.log( Level.SEVERE,"Exception while closing connection {0}",e);
			}
		}
		return instanceID;
	}

	/**
	 * Prints every uncaught throwable to standard error along with its thread. For an
	 * OutOfMemoryError it also prints the SDPCrash marker to the console the first time, and after
	 * that the crashed flag suppresses the marker.
	 */
	class ErrorHandler implements Thread.UncaughtExceptionHandler
	{
		public void uncaughtException(Thread th,Throwable err)
		{
			if(err instanceof  OutOfMemoryError && !crashed)
			{
				System.err.println("Low Memory detected: Thread: " + th + " Exception:: " + err);
				ConsoleOut.println("SDPCrash-OutOfMemoryError");
				crashed = true;
			}

			System.err.println("Thread " + th + " exited unexpectedly."+err);
		}
	}

	//To enable conversation migration schedule
	public void enableConversationMigrationSchedule() throws Exception
	{
		// Returns early once migration is complete. Otherwise any Task_Input rows tied to the
		// ConversationMigrationSchedule schedule are deleted first, so no old task input is left
		// for that schedule when the template is resumed.
		if(ConversationUtil.getInstance().isConversationMigrationCompleted())
		{
			logger.log( Level.INFO, "Conversation migration is already completed hence not enabling the schedule again..");
			return ;
		}

		logger.log(Level.INFO, "Going to schedule the conversation migration task");
		Criteria c = new Criteria(Column.getColumn("Schedule" ,"SCHEDULE_NAME"), "ConversationMigrationSchedule", QueryConstants.EQUAL);
		Long taskId = (Long) DBUtilities.getInstance().getResultObject("Schedule", c, "SCHEDULE_ID");//no i18n
		if(taskId != null)
		{
			c = new Criteria(Column.getColumn("Task_Input" ,"SCHEDULE_ID"), taskId, QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(c);
		}
		setConversationSchedule("ConversationMigrationTemplate");
	}

	/**
	 * Resumes the template through AdminUtil with an interval in "Hours". The interval is 12
	 * unless the cached GlobalConfig row CONVERSATION_MIGRATION/WE_MIGRATION_SLEEP_TIME supplies
	 * another value.
	 */
	private void setConversationSchedule(String template)throws Exception
	{
		Long scheduleTime = new Long(12);//default it is 12 hours

		//get custom time from GC
		DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria migCategoryCiteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "CONVERSATION_MIGRATION", QueryConstants.EQUAL);
		Criteria migParameterCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "WE_MIGRATION_SLEEP_TIME", QueryConstants.EQUAL);
		if(!globalConfigDO.isEmpty())
		{
			Row globalConfigRow = globalConfigDO.getRow("GlobalConfig", migCategoryCiteria.and(migParameterCriteria));
			if(globalConfigRow != null)
			{
				// Example: PARAMVALUE "6" passes 6 hours to resumeTask. A non-numeric value throws
				// NumberFormatException to the caller.
				scheduleTime = Long.parseLong((String) globalConfigRow.get("PARAMVALUE"));
			}
		}

		AdminUtil.getInstance().resumeTask(template,scheduleTime,"Hours");
	}

	/**
	 * Schedules CleanupTemplate as CleanupSchedule in the CommonActivities pool when
	 * checkTaskExists finds no such task. Unlike scheduleTask, it does not call
	 * updatePeriodicSchedule, and it logs every exception instead of throwing it.
	 */
	private void setCleanupSchedule()
	{
		try
		{
			boolean taskExists = checkTaskExists("CleanupTemplate");
			if(!taskExists)
			{
				logger.log( Level.INFO,"----->>>>> Going to schedule cleanup task");
				DataObject spTaskInput =  ResourcesUtil.getInstance().constructDataObject();
				Row taskInputRow = new Row("Task_Input");
				spTaskInput.addRow(taskInputRow);
				logger.log( Level.INFO,"----->>>>> Task Input added : "+ spTaskInput);
				InitialContext ctx = new InitialContext();
				Scheduler weSC = ResourcesUtil.getInstance().getTaskEngine();;
				logger.log( Level.INFO,"----->>>>> Going to schedule cleanup schedule task : ");
				spTaskInput = weSC.scheduleTask("CleanupSchedule", "CleanupTemplate", spTaskInput, 2,500,-1, "CommonActivities");
				logger.log( Level.INFO,"----->>>>> Task added : "+spTaskInput);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.log( Level.SEVERE,"Exception while trying to schedule cleanuptask!!!");
		}
	}

	/**
	 * For five templates it makes sure a schedule exists and then sets the TRANSACTION_TIME of its
	 * Scheduled_Task row. Only rows whose TRANSACTION_TIME is still -1 are changed, so a value set
	 * on an earlier start or by hand is kept.
	 */
	private void setScheduleTimeOut()
	{
		try
		{
			ArrayList tmplArray = new ArrayList(3);
			tmplArray.add("SLAEscalationTemplate");
			tmplArray.add("RequestAgingTemplate");
			tmplArray.add("CleanupAudit");
			tmplArray.add("FileAttachmentKeyTemplate");
			tmplArray.add("WoToCITemplate");
			for(int i=0; i<tmplArray.size(); i++)
			{
				String tmplName = (String)tmplArray.get(i);
				boolean taskExists = checkTaskExists(tmplName);
				Long sid = null;
				if(!taskExists)
				{
					logger.log( Level.INFO,"----->>>>> Going to add"+tmplName);
					DataObject spTaskInput =  ResourcesUtil.getInstance().constructDataObject();
					Row taskInputRow = new Row("Task_Input");
					spTaskInput.addRow(taskInputRow);
					logger.log( Level.INFO,"----->>>>> Task Input added : "+ spTaskInput);
					InitialContext ctx = new InitialContext();
					Scheduler weSC = ResourcesUtil.getInstance().getTaskEngine();
					// Only the SLA escalation, request aging and CleanupAudit templates are
					// scheduled here: SLA escalation in ServiceDeskCommon with 3600, request aging
					// in CommonActivities, and CleanupAudit in AssetNotification. start schedules
					// FileAttachmentKeyTemplate and WoToCITemplate earlier through scheduleTask.
					if(tmplName!= null && ("SLAEscalationTemplate".equals(tmplName) || "RequestAgingTemplate".equals(tmplName)))
					{
						String threadPool = "SLAEscalationTemplate".equals(tmplName)?"ServiceDeskCommon":"CommonActivities";
						logger.log( Level.INFO,"----->>>>> Going to schedule "+tmplName+"task");
						if("SLAEscalationTemplate".equals(tmplName))
							weSC.scheduleTask("SLAEscalationSchedule", "SLAEscalationTemplate", spTaskInput, 2,500,3600, threadPool);
						else
							weSC.scheduleTask("RequestAgingSchedule", "RequestAgingTemplate", spTaskInput, 2,500,-1, threadPool);
					}
					else if(tmplName!= null && "CleanupAudit".equals(tmplName))
					{
						logger.log( Level.INFO,"----->>>>> Going to schedule "+tmplName+"task");
						weSC.scheduleTask("CleanupAuditSchedule", "CleanupAudit", spTaskInput, 2,500,-1, "AssetNotification");
					}
					logger.log( Level.INFO,"----->>>>> Task added : "+spTaskInput);
					sid = (Long)spTaskInput.getFirstRow("Task_Input").get("SCHEDULE_ID");
				}
				else{
					sid = getScheduleId(tmplName);
				}
				// Values chosen: SLA escalation 3600, WoToCI 7200, and -1 for request aging, file
				// attachment key and CleanupAudit; any other name would get 1800. Example: an SLA
				// escalation row at -1 becomes 3600, and on the next start the -1 criteria no
				// longer match it, so it is left alone.
				if(sid != null)
				{
					// Both conditions together select the schedule's task row only while its
					// transaction time is still the -1 default.
					Criteria c = new Criteria(Column.getColumn("Scheduled_Task","SCHEDULE_ID"),sid, QueryConstants.EQUAL);
					c = c.and(new Criteria(Column.getColumn("Scheduled_Task","TRANSACTION_TIME"), (new Integer(-1)), QueryConstants.EQUAL));
					
					DataObject dobj = DataAccessUtil.getInstance().get("Scheduled_Task", c);
					logger.log( Level.INFO," Scheduled task is = "+dobj);
					if(!dobj.isEmpty())
					{
						Row row = dobj.getRow("Scheduled_Task");
						if(tmplName!= null && "SLAEscalationTemplate".equals(tmplName))
						{
							row.set("TRANSACTION_TIME", new Integer(3600));
						}
						else if(tmplName!= null && "RequestAgingTemplate".equals(tmplName))
						{
							row.set("TRANSACTION_TIME", Integer.valueOf(-1));
						}
						else if(tmplName!= null && "FileAttachmentKeyTemplate".equals(tmplName))
						{
							row.set("TRANSACTION_TIME", Integer.valueOf(-1));
						}
						else if(tmplName!= null && "WoToCITemplate".equals(tmplName))
						{
							row.set("TRANSACTION_TIME", new Integer(7200));
						}
						else if(tmplName!= null && "CleanupAudit".equals(tmplName))
						{
							row.set("TRANSACTION_TIME", Integer.valueOf(-1));
						}
						else
							row.set("TRANSACTION_TIME", new Integer(1800));
						dobj.updateRow(row);
						ResourcesUtil.getInstance().update(dobj);
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.log( Level.SEVERE,"Exception while trying to set timout!!!");
		}
	}

	/**
	 * Uses the same join as checkTaskExists and returns the SCHEDULE_ID of the first Task_Input
	 * row. No match, a null id or any query failure gives null, and setScheduleTimeOut then skips
	 * the timeout update for that template.
	 */
	private Long getScheduleId(String taskName) throws Exception
	{
		Criteria c = null;
		logger.log( Level.INFO,"Checking Task "+taskName);
		try
		{
			SelectQueryImpl sq= new SelectQueryImpl(Table.getTable("TaskEngine_Task"));
			sq.addSelectColumn(Column.getColumn("TaskEngine_Task", "*"));
			sq.addSelectColumn(Column.getColumn("Task_Input", "*"));
			c = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, QueryConstants.EQUAL);
			sq.setCriteria(c);
			String[] column1={"TASK_ID"};
			String[] column2={"TASK_ID"};
			Join j1 = new Join("TaskEngine_Task", "Task_Input", column1, column2, Join.INNER_JOIN);
			sq.addJoin(j1);
			DataObject doObject = DataAccessUtil.getInstance().get(sq);
			if(doObject.isEmpty())
				return null;
			Long scID = (Long) doObject.getFirstValue("Task_Input", "SCHEDULE_ID");
			if(scID == null)
				return null;
			logger.log( Level.INFO,"Schedule id is: "+scID);
			return scID; 
		}
		catch(Exception e)
		{
			logger.log( Level.FINE,"Exception while getting the task's schedule id.",e);
			return null;
		}		
	}

	/**
	 * Rewrites user-defined field references from alias form to dynamic field names. First, each
	 * Form_Customizer row whose FIELD_NAME starts with udf_ and whose FORM_NAME starts with
	 * WorkOrder_ is converted, and the template names of the changed forms are collected. Then the
	 * CUSTOM_JSON of those request templates has its udf_ aliases replaced in the same way. All
	 * ColumnAliases rows are loaded once with null criteria and reused for every lookup.
	 */
	private void replaceUdfValuesForForm() throws Exception{
		logger.log( Level.INFO,"Inside replaceUdfValuesForForm");
		Criteria crit = null;
		DataObject udfDO = DataAccessUtil.getInstance().get("ColumnAliases", crit);
		logger.log(Level.FINE, "udfDO ::::::::"+udfDO);
		crit = new Criteria(Column.getColumn("Form_Customizer","FIELD_NAME"), "udf_", QueryConstants.STARTS_WITH);
		crit = crit.and( new Criteria(Column.getColumn("Form_Customizer","FORM_NAME"), "WorkOrder_", QueryConstants.STARTS_WITH));
		DataObject fcDO = DataAccessUtil.getInstance().get("Form_Customizer", crit);
		ArrayList arr = new ArrayList();
		if(!fcDO.isEmpty()){
			Iterator it = fcDO.getRows("Form_Customizer");
			while(it.hasNext()){
				Row r = (Row) it.next();
				String field_name = (String) r.get("FIELD_NAME");
				// substring(4) drops the "udf_" prefix. Example: "udf_Priority" looks up the alias
				// "Priority". The row is updated only when the resolved name also contains "udf_";
				// an unknown alias gives null and leaves the row unchanged.
				field_name  = getUDFIDAsString(udfDO,field_name.substring(4));
				if(field_name != null && (field_name.indexOf("udf_") >= 0)){
					logger.log( Level.INFO,"updated field_name ::::::::"+field_name);
					r.set("FIELD_NAME", field_name);
					fcDO.updateRow(r);
					String form_name = (String) r.get("FORM_NAME");
					// Removing the WorkOrder_ prefix gives the template name, for example
					// "WorkOrder_Hardware" gives "Hardware"; each name is collected only once.
					form_name = form_name.substring("WorkOrder_".length());
					if(!arr.contains(form_name)){
						arr.add(form_name);
					}
				} 
			}
			DataAccessUtil.getInstance().update(fcDO);
		}
		logger.log( Level.INFO,"Template names arr to be changed ::::::::"+arr);
		if(arr.size() > 0){
			SelectQueryImpl sq = new SelectQueryImpl(new Table("RequestTemplate_List"));
			
			// The collected names become a single IN criteria, so all affected templates are
			// fetched in one query.
			crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), arr.toArray(), QueryConstants.IN);
			sq.setCriteria(crit);

			// The left join keeps templates that have no customization row, but only
			// Template_Customization rows are iterated, so those templates stay untouched.
			Join j1 = new Join("RequestTemplate_List", "Template_Customization", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.LEFT_JOIN);
			sq.addJoin(j1);
			sq.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
			sq.addSelectColumn(Column.getColumn("Template_Customization", "*"));
			DataObject rtlDO = DataAccessUtil.getInstance().get(sq);
			if(!rtlDO.isEmpty()){
				Iterator it = rtlDO.getRows("Template_Customization");
				while(it.hasNext()){
					Row r = (Row) it.next();
					String json = (String) r.get("CUSTOM_JSON");
					r.set("CUSTOM_JSON",replaceUDF(json,udfDO));
					rtlDO.updateRow(r);
				}
				DataAccessUtil.getInstance().update(rtlDO);
			}
		}
	}
	/**
	 * Finds the ColumnAliases row whose ALIASNAME matches field_name in the preloaded DataObject,
	 * with no extra query, and asks WOTemplateUtil to build the dynamic name from its FIELD_TYPE
	 * and COLUMNALIASESID. Returns null when no alias matches.
	 */
	private String getUDFIDAsString(DataObject udfDO,String field_name) throws Exception{
		logger.log( Level.INFO,"field_name in  getUDFIDAsString ::::::::"+field_name);
		Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), field_name , QueryConstants.EQUAL, false);
		Row r = udfDO.getRow("ColumnAliases", crit);
		
		if(r != null){
			String fname = WOTemplateUtil.getInstance().getDynamicFieldName((String)r.get("FIELD_TYPE"),(Long) r.get("COLUMNALIASESID"));
			return fname;
		}
		return null;
	}
	private String replaceUDF(String json, DataObject udfDO) throws Exception
	{
		String json2 = json;
		//replace every udf_ alias, up to its closing quote, with the dynamic field name
		for(int i = json2.indexOf("udf_");i >= 0; i=json2.indexOf("udf_", i+4) ){
			// The token runs from "udf_" up to the next double quote. Example: in
			// "field":"udf_Cost" the token is udf_Cost and the alias looked up is Cost. The search
			// resumes 4 characters past the match in the unchanged copy json2, while replacements
			// go into json.
			String str = json2.substring(i, json2.indexOf("\"", i));
			json = json.replace(str, getUDFIDAsString(udfDO,str.substring(4)));
		}
		return json;
	}

	/**
	 * Schedules TaskWorklogDescEncode once, in the ServiceDeskCommon pool. A Schedule row named
	 * TaskWorklogDescEncode must already exist; its Periodic START_DATE and the task input's
	 * SCHEDULE_TIME are both set from the same parsed time. A missing Schedule row causes an
	 * exception that is caught, printed and logged here.
	 */
	public void scheduleTaskWorklogDescEncodeTask(){
		try
		{
			//Check for task existence if it has been scheduled already.
			boolean taskExists = checkTaskExists("TaskWorklogDescEncodeTemplate");
			logger.log( Level.INFO,"----->>>>> into TaskWorklogDescEncode schedule -->> taskExists "+taskExists);
			
			if(!taskExists) {
				SimpleDateFormat df = new SimpleDateFormat("hh:mm");
				// SimpleDateFormat is lenient by default, so "24:00" is accepted even though the
				// hh field runs from 1 to 12; the parsed value carries only a time of day and no
				// current date.
				Date date = df.parse("24:00");
				GregorianCalendar cal = new GregorianCalendar(Locale.US);
				cal.setTime(date);
				
				Long scheduleId = (Long) DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"),"TaskWorklogDescEncode", 0)).getFirstRow("Schedule").get("SCHEDULE_ID");
				
				DataObject dObject = DataAccessUtil.getInstance().get("Periodic",new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"),scheduleId, 0));
  		  
				if(dObject.containsTable("Periodic")){
					Row periodicRow =  dObject.getFirstRow("Periodic");
					periodicRow.set("START_DATE", new Timestamp(cal.getTimeInMillis()));
					dObject.updateRow(periodicRow);
					ResourcesUtil.getInstance().update(dObject);
				}
				
				DataObject spTaskInput =  ResourcesUtil.getInstance().constructDataObject();
				Row taskInputRow = new Row("Task_Input");
				taskInputRow.set("SCHEDULE_TIME",new Timestamp(cal.getTimeInMillis()));
				spTaskInput.addRow(taskInputRow);
				Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine();
				logger.log( Level.INFO,"----->>>>> Going to schedule task : ");
				scheduler.scheduleTask("TaskWorklogDescEncode", "TaskWorklogDescEncodeTemplate", spTaskInput, 2,500,-1, "ServiceDeskCommon");
				logger.log( Level.INFO,"----->>>>> Task added : "+spTaskInput);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.log( Level.SEVERE,"Exception while trying to schedule task TaskWorklogDescEncodeSchedule");
		}
	}
	/**
	 * Removes the ProjectHome view from the dashboard view selections of users who may not see the
	 * projects tab. Each DASHBOARD-USER-SELECTEDVIEWS preference stores a SelectQuery id, and only
	 * queries whose criteria is a single IN comparison over an array are read. For each affected
	 * account, the old query is deleted, a new DashboardViewDefinition query over the remaining
	 * view names is added, and the preference is pointed at the new id.
	 */
	private void updateProjectDashboardPersonalizedView() throws Exception
	{
		Map<Long, List> userSelectViewsMap = new HashMap<>();
		Map<Long, Long> userQueryMap = new HashMap<>();
		SelectQueryImpl userPrefQuery = new SelectQueryImpl(new Table("ACUserPreference"));
		userPrefQuery.addSelectColumn(Column.getColumn("ACUserPreference", "*"));
		// LIKE with a pattern that has no wildcard matches the preference name itself.
		userPrefQuery.setCriteria(new Criteria(Column.getColumn("ACUserPreference", "PREFNAME"), "DASHBOARD-USER-SELECTEDVIEWS", QueryConstants.LIKE));
		DataObject dob = DataAccessUtil.getInstance().get(userPrefQuery);
		Iterator itr = dob.getRows("ACUserPreference");
		while (itr.hasNext())
		{
			Row row = (Row) itr.next();
			Long accountID = (Long) row.get("ACCOUNT_ID");
			// VALUE holds the query id as text; a null or non-numeric value throws and ends the
			// whole method.
			Long queryID = Long.valueOf((String) row.get("VALUE"));
			if (queryID != null && accountID != null)
			{
				List userSelectedViews = Collections.EMPTY_LIST;
				SelectQuery select = QueryUtil.getSelectQuery(queryID);
				Criteria crit = select.getCriteria();
				// Only a leaf criteria, with no left or right child and the IN comparator, is
				// read; compound criteria leave the list empty and the account is skipped.
				if (crit != null && crit.getLeftCriteria() == null && crit.getRightCriteria() == null && crit.getComparator() == QueryConstants.IN)
				{
					Object valObj = crit.getValue();
					if (valObj instanceof Object[])
					{
						// The array is copied into a new ArrayList so that ProjectHome can be
						// removed from it later.
						userSelectedViews = new ArrayList<>(Arrays.asList((Object[]) valObj));
					}
				}
				// The immutable empty list is never stored, because only non-empty lists that
				// contain ProjectHome are put in the maps.
				if (!userSelectedViews.isEmpty() && userSelectedViews.contains("ProjectHome"))
				{
					userSelectViewsMap.put(accountID, userSelectedViews);
					userQueryMap.put(accountID, queryID);
				}
			}
		}

		if (!userSelectViewsMap.isEmpty() && !userQueryMap.isEmpty())
		{
			Set<Long> accountIDs = userSelectViewsMap.keySet();
			SelectQueryImpl userQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
			Join join = new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.LEFT_JOIN);
			userQuery.addJoin(join);
			userQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			userQuery.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
			userQuery.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
			userQuery.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
			// Only accounts already known to have ProjectHome selected are fetched, together with
			// their logins.
			Criteria criteria = new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accountIDs.toArray(new Long[accountIDs.size()]), QueryConstants.IN);
			userQuery.setCriteria(criteria);
			DataObject userAccDO = DataAccessUtil.getInstance().get(userQuery);
			Iterator itr1 = userAccDO.getRows("AaaAccount");
			while (itr1.hasNext())
			{
				Row row = (Row) itr1.next();
				Long accountID = (Long) row.get("ACCOUNT_ID");
				Long loginID = (Long) row.get("LOGIN_ID");
				// USER_ID comes from the AaaLogin row with the same LOGIN_ID, which the left join
				// already loaded in the same query.
				Long userId = (Long) userAccDO.getValue("AaaLogin", "USER_ID", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
				if (!ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab(userId))
				{
					List userSelectedViews = userSelectViewsMap.get(accountID);
					Long queryID = userQueryMap.get(accountID);
					// Example: the views [ProjectHome, RequestHome] become [RequestHome], and the
					// new query selects DashboardViewDefinition rows with VIEWNAME IN that list.
					userSelectedViews.remove("ProjectHome");
					// The old SelectQuery is deleted before the replacement is built; the
					// preference is repointed only after the new query has been added and has a
					// QUERYID.
					ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryID, QueryConstants.EQUAL));
					SelectQuery dashboardDefSql = new SelectQueryImpl(Table.getTable("DashboardViewDefinition"));
					dashboardDefSql.setCriteria(new Criteria(Column.getColumn("DashboardViewDefinition", "VIEWNAME"), userSelectedViews.toArray(new String[userSelectedViews.size()]), QueryConstants.IN, false));
					DataObject selectQueryDO = ResourcesUtil.getInstance().constructDataObject();
					// addSelectQueryIntoDO turns the query into rows inside selectQueryDO; a null
					// row means nothing was added, and then the preference is left as it was.
					Row selectQueryRow = QueryUtil.addSelectQueryIntoDO(dashboardDefSql, selectQueryDO);
					logger.log(Level.INFO,"selectQueryDO in updateProjectDashboardPersonalizedView==>" + selectQueryDO);
					if (selectQueryRow != null)
					{
						ResourcesUtil.getInstance().add(selectQueryDO);
						Long newQueryId = (Long) selectQueryRow.get("QUERYID");
						if (newQueryId != null)
						{
							// Stores the new query id under the same preference name for this
							// account.
							ServiceDeskUtil.getInstance().setUserPreference(accountID, "DASHBOARD-USER-SELECTEDVIEWS", newQueryId);
							logger.log(Level.INFO, "updated DASHBOARD-USER-SELECTEDVIEWS userpreference with queryid {0}", newQueryId);
						}
					}
				}

			}
		}
	}
}
