/*
 * Manages notification templates and their recipient lists, fills template placeholders from
 * entity data, and sends instant e-mail notifications for requests. Templates are
 * NotificationContent rows that link through ESCALATETOID to one EscalateToMediator row, which in
 * turn owns EscalateToN rows holding user or role recipients. The admin save paths
 * (addNotificationDetails and both updateNotificationDetails forms) write content rows, rebuild
 * recipient rows and then record a system log entry. The getReplaceListFor* methods return column,
 * table and placeholder triples that getReplacedString walks to turn stored ids into display text,
 * while replaceLink and relativeToAbsoluteURL build absolute links. sendIMNotification loads the
 * Request template, picks one recipient by notification type, mails it through
 * checkFormatAndSendMail, and stores a Notification record holding the description, the work-order
 * mapping and the recipient.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Instances come from getInstance, which casts whatever ServiceDeskUtil returns under
 * NOTIFICATIONUTIL, so that object must be this class or a subclass; getModuleQuery is protected,
 * so such a subclass can change which templates a module loads.
 */
public class NotificationUtil
{
	private static Logger logger = Logger.getLogger(NotificationUtil.class.getName());

	/**
	 * Filled on the first getInstance call and returned unchanged by every later call.
	 */
	private static NotificationUtil notifyUtil = null;
	private HashMap notificationDetails = null;
	private HashMap notificationStatus = null;
	/**
	 * Set together with notifyUtil on the first getInstance call. getReplacedString reads it for
	 * the EMAILSIGNATURE placeholder, so that path relies on getInstance having run at least once
	 * before.
	 */
	private static ServiceDeskUtil servicedeskUtil = null;

	public static final String USERS = "users"; 
	public static final String XPATHS = "xpaths";
	
	// This is a map having the notification templates of any particular module that are to be excluded from the rule 
	// "Even if a notification is not specified in the request, any other notification configured should be disabled"
	private static final HashMap<String, List<String>> NOTIFICATION_TEMPLATES_EXLUDE_MAP = new HashMap<String, List<String>>() {{
        // The key is the module string passed to updateNotificationDetails(request, module). The
        // value lists NOTIFICATIONTYPE values that keep their stored enabled flag when the request
        // carries no parameter for them.
        put("Problem", Arrays.asList("Problem_Notes_Mention"));
    }};
	/**
	 * Looks up a configured implementation under the key NOTIFICATIONUTIL and falls back to a
	 * plain instance when none is returned. Because notifyUtil is non-null after the first call,
	 * the lookup and the servicedeskUtil assignment run only that first time.
	 */
	public static NotificationUtil getInstance() throws Exception
	{
		if (notifyUtil == null)
		{
			notifyUtil = (NotificationUtil) ServiceDeskUtil.getUtilClassInstance("NOTIFICATIONUTIL", null);
			servicedeskUtil = ServiceDeskUtil.getInstance();
			// This branch is taken when no implementation is registered under NOTIFICATIONUTIL.
			if(notifyUtil == null)
			{
				notifyUtil = new NotificationUtil();
			}
		}
		return notifyUtil;
	}
	
	/**
	 * Delegates the enabled check to NotificationFactory; this class keeps no cache of template
	 * state.
	 */
	public boolean isNotificationEnabled(String notificationName) throws Exception
	{
		return NotificationFactory.getInstance().isNotificationEnabled(notificationName);
	}
	
	/**
	 * Joins the two parts with an underscore; for example ("Problem", "Notes") gives
	 * Problem_Notes.
	 */
	public String getNotificationTypeName(String rootTypeName, String toAppend)
	{
		return rootTypeName+"_"+toAppend;
	}

	/**
	 * Same as the String form; for example ("Change", 5L) gives Change_5, and a null Long gives
	 * Change_null through string concatenation.
	 */
	public String getNotificationTypeName(String rootTypeName, Long longToAppend)
	{
		return rootTypeName+"_"+longToAppend;
	}
	
	/**
	 * Builds a single data object holding an EscalateToMediator row, its EscalateToN recipient
	 * rows and the NotificationContent row, then persists all of them in one add call. It writes
	 * an admin system-log entry and returns the data object it built.
	 */
	public DataObject addNotificationDetails(String notifType, String subject, String content, String userIds, Boolean isEnabled) throws Exception
	{
		DataObject notifContDO = ResourcesUtil.getInstance().constructDataObject();
		Row notifContRow = new	Row ("NotificationContent");
		notifContRow.set("NOTIFICATIONTYPE",notifType);
		notifContRow.set("SUBJECT",subject);
		notifContRow.set("CONTENT",content);
		notifContRow.set("ISENABLED",isEnabled);

		// The mediator row is added to the object first so that getFirstValue can read its
		// ESCALATETOID. That same value links the content row and every recipient row.
		Row escRow = new Row("EscalateToMediator");
		notifContDO.addRow(escRow);
		notifContRow.set("ESCALATETOID",notifContDO.getFirstValue("EscalateToMediator","ESCALATETOID"));
		// When the template is disabled, no recipient rows are created, but the mediator row is
		// still stored and linked.
		if(isEnabled)
		{
			logger.log(Level.INFO,"About to add NotificationContent for BR "+notifType);
			// userIds is a comma-separated list; for example "4,200,7" gives three recipient rows.
			// Each entry outside the MSP case must parse as a Long, otherwise new Long throws
			// NumberFormatException before the add call runs, so nothing is stored.
			String[] userList = userIds.split(",");
			for(int cnt=0;cnt<userList.length;cnt++)
			{
				Row usrRow = new Row("EscalateToN");
				usrRow.set("ESCALATETOID",notifContDO.getFirstValue("EscalateToMediator","ESCALATETOID"));
				//handling usage of roles in case of MSP
				if(ServiceDeskUtil.getInstance().isMSPLicense() && userList[cnt].equals(String.valueOf(200))){
					usrRow.set("ORGROLEID",MSPFactory.getMSPDeskUtil().getPointOfContactRoleId());
				}else {
					usrRow.set("USERID",new Long(userList[cnt]));
				}
				notifContDO.addRow(usrRow);
			}
		}
		// The content row is added last, after the recipients, yet it goes into the same add call
		// as everything else.
		notifContDO.addRow(notifContRow);
		ResourcesUtil.getInstance().add(notifContDO);
		logger.log(Level.INFO,"NotificationContent data for BR "+ notifType +" added in the database");
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", notifType+"_"+"NOTIFICATION", "DataObject for Notification: \n"+ notifContDO.toString(), "", 2, 1);
		return notifContDO;
	}

	/**
	 * Loads the stored template and updates its subject and content only when a real subject is
	 * given, then sets the enabled flag. When the template is enabled, it replaces the recipient
	 * list: all EscalateToN rows under the template's ESCALATETOID are deleted, then one row per
	 * id is added.
	 */
	public void updateNotificationDetails(String notifType, String subject, String content, String userIds, Boolean isEnabled) throws Exception
	{
		DataObject notifContEditDO = getNotificationDetails(notifType);
		Row notifContRow = notifContEditDO.getRow("NotificationContent");
		// A null, empty or literal "null" subject leaves both the subject and the content as
		// stored, so the content cannot change unless a subject comes with it.
		if( (subject != null) && (!("".equals(subject)) ) && (!("null".equalsIgnoreCase(subject))) )
		{
			notifContRow.set("SUBJECT",subject);
			notifContRow.set("CONTENT",content);
		}
		else
		{
			logger.log(Level.INFO,"Notification content not updated during edit - not updating it");
		}
		
		notifContRow.set("ISENABLED",isEnabled);
		// When the template is disabled, its existing recipient rows are left in place and only
		// the flag changes.
		if(isEnabled)
		{
			Long escToID = (Long)notifContRow.get("ESCALATETOID");
			if(escToID != null)
			{
				// Removes the template's current recipient rows before the new list is written, so
				// the result replaces the old list rather than merging with it.
				Criteria crit = new Criteria( Column.getColumn("EscalateToN","ESCALATETOID"),escToID,0);
				ResourcesUtil.getInstance().delete(crit);
			}
			logger.log(Level.INFO,"Update - About to update NotificationContent for BR "+notifType);
			DataObject dataObject = new WritableDataObject();
			// Same parsing as in addNotificationDetails: comma-separated ids, with 200 mapped to
			// the point-of-contact role under an MSP license; an id that is not a number throws
			// before the update.
			String[] userList = userIds.split(",");
			for(int cnt=0;cnt<userList.length;cnt++)
			{
				Row usrRow = new Row("EscalateToN");
				usrRow.set("ESCALATETOID",escToID);
				//handling usage of roles in case of MSP
				if(ServiceDeskUtil.getInstance().isMSPLicense() && userList[cnt].equals(String.valueOf(200))){
					usrRow.set("ORGROLEID",MSPFactory.getMSPDeskUtil().getPointOfContactRoleId());
				}else {
					usrRow.set("USERID",new Long(userList[cnt]));
				}
				dataObject.addRow(usrRow);
			}
			// The new recipient rows are saved here, before the content row is saved, so they are
			// already stored even when the block below is skipped.
			ResourcesUtil.getInstance().update(dataObject);
		}

		// The notification content row is only persisted when HTML notifications are enabled
		if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification())
		{
			// When HTML notifications are off, the subject, content and ISENABLED values set above
			// are not written, although the recipient changes already were.
			notifContEditDO.updateRow(notifContRow);
			ResourcesUtil.getInstance().update(notifContEditDO);
		}
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", notifType+"_"+"NOTIFICATION", "DataObject for Notification: \n"+ notifContEditDO.toString(), "", 2, 2);
	}

	/**
	 * Bulk save for a module's template screen. For each NotificationContent row of the module,
	 * the presence of a request parameter named after its NOTIFICATIONTYPE decides the enabled
	 * flag. An optional <type>_USERS parameter replaces its recipients with a new mediator. All
	 * content rows are saved with one update at the end.
	 */
	public void updateNotificationDetails(HttpServletRequest request, String module) throws Exception
	{
		DataObject notificationDO = getDOForModule(module);
		Iterator iter = notificationDO.getRows("NotificationContent");
		while(iter.hasNext())
		{
			Row curRow = (Row) iter.next();
			String type = (String) curRow.get("NOTIFICATIONTYPE");
			logger.log(Level.INFO,"TYPE .... "+ type);
			// Change_SLA and release status templates are always kept enabled
			if(!(type.equalsIgnoreCase("Change_SLA")) && !(type.startsWith("ReleaseStatus_E-Mail")) && request.getParameter(type)==null)
			{
				// For modules in the exclude map, listed types keep their stored flag when their
				// parameter is missing. For example, Problem_Notes_Mention in module Problem is
				// left unchanged, while any other Problem type without a parameter is disabled.
				if(NOTIFICATION_TEMPLATES_EXLUDE_MAP.containsKey(module))
				{
					List<String> excludeList = NOTIFICATION_TEMPLATES_EXLUDE_MAP.get(module);
					if(!excludeList.contains(type))
					{
						curRow.set("ISENABLED", Boolean.FALSE);
						logger.log(Level.INFO,"SETTING .... false");
					}
				}
				else
				{
					curRow.set("ISENABLED", Boolean.FALSE);
					logger.log(Level.INFO,"SETTING .... false");
				}
			}
			else
			{
				curRow.set("ISENABLED", Boolean.TRUE);
				logger.log(Level.INFO,"SETTING .... true");
				// Recipient lists are rebuilt only for enabled types that also send a <type>_USERS
				// parameter; otherwise the existing mediator link stays as it is.
				if(request.getParameter(type+"_USERS")!=null)
				{
					DataObject dataObject = new WritableDataObject();
					Row escRow = new	Row ("EscalateToMediator");
					dataObject.addRow(escRow);
					// The new mediator row is inserted on its own first, and its ESCALATETOID is
					// read back from the object returned by add. The recipient rows are then
					// attached to that object and saved with update.
					dataObject = ResourcesUtil.getInstance().add(dataObject);
					String userIds = request.getParameter(type+"_USERS");
					String userList[] = userIds.split(",");
					for(int cnt = 0;cnt<userList.length;cnt++)
					{
						Row usrRow = new Row("EscalateToN");
						usrRow.set("ESCALATETOID",dataObject.getFirstValue("EscalateToMediator","ESCALATETOID"));
						// Unlike the other save paths, this one has no MSP mapping for 200: every
						// entry is parsed as a Long user id.
						usrRow.set("USERID",new Long(userList[cnt]));
						dataObject.addRow(usrRow);
					}
					ResourcesUtil.getInstance().update(dataObject);

					// The content row is pointed at the new mediator before the old mediator is
					// deleted by its id, so the content row is never left referring to a removed
					// mediator.
					Long prevValue = (Long)curRow.get("ESCALATETOID");
					curRow.set("ESCALATETOID",dataObject.getFirstValue("EscalateToMediator","ESCALATETOID"));
					if(prevValue != null){
						Criteria crit = new Criteria(Column.getColumn("EscalateToMediator","ESCALATETOID"),prevValue,0);
						ResourcesUtil.getInstance().delete(crit);
					}
				}
			}
			notificationDO.updateRow(curRow);
		}
		// A single update writes every flag and mediator change collected in the loop above.
		ResourcesUtil.getInstance().update(notificationDO);
		ServiceDeskUtil.getInstance().populateSystemLog("Admin",    // No I18N
				module.toUpperCase()+"_"+"NOTIFICATION", "DataObject for Notification: \n"+ 
						notificationDO.toString(), "", 2, 2);
	}
	
	/**
	 * Get the notification details for a specific template 
	 * @param notificationName
	 * @return the notification details of the template
	 * @throws Exception
	 */
	public DataObject getNotificationDetails(String notificationName) throws Exception 
	{
		return NotificationFactory.getInstance().getNotificationDetails(notificationName);
	}

	/**
	 * Each entry is {column, table, placeholder}. getReplacedString searches the text for the
	 * placeholder, reads the column from the first row of that table, and converts ids into names
	 * according to the column. The EMAILSIGNATURE entry has a null table and is filled from the
	 * current user instead.
	 */
	public ArrayList getReplaceListForProblem()
	{
		ArrayList list = new ArrayList();
		list.add(new String[]{"PROBLEMID","Problem","ProblemID"});
		list.add(new String[]{"REPORTEDTIME","Problem","CreatedDate"});
		list.add(new String[]{"DUEBYTIME","Problem","DueByDate"});
		list.add(new String[]{"TITLE","Problem","Title"});
		// The full description comes from ProblemToDescription rather than from the Problem row
		// itself.
		list.add(new String[]{"FULL_DESCRIPTION","ProblemToDescription","Description"});
		list.add(new String[]{"STATUSID","Problem","Status"});
		list.add(new String[]{"PRIORITYID","Problem","Priority"});
		list.add(new String[]{"URGENCYID","Problem","Urgency"});
		list.add(new String[]{"CATEGORYID","Problem","Category"});
		list.add(new String[]{"SUBCATEGORYID","Problem","SubCategory"});
		list.add(new String[]{"ITEMID","Problem","Item"});
		list.add(new String[]{"ORIGINATORID","Problem","ReportedBy"});
		list.add(new String[]{"OWNERID","Problem","Technician"});
		list.add(new String[]{"SITEID","Problem","Site"});
		// siteDescription, siteAddress, siteCity and sitePostalcode all read SITEID;
		// getReplacedString tells them apart by the placeholder and loads the site details
		// separately for each one.
		list.add(new String[]{"SITEID","Problem","siteDescription"});
		list.add(new String[]{"SITEID","Problem","siteAddress"});
		list.add(new String[]{"SITEID","Problem","siteCity"});
		list.add(new String[]{"SITEID","Problem","sitePostalcode"});
		// Solution and WorkAround both read a DESCRIPTION column but from different tables, so the
		// table element is what keeps them apart.
		list.add(new String[]{"DESCRIPTION","Solution","Solution"});
		list.add(new String[]{"ROOTCAUSE","RootCause","RootCause"});
		list.add(new String[]{"DESCRIPTION","WorkAround","WorkAround"});
		list.add(new String[]{"KNOWNERROR","ProblemResolution","KnownError"});
		list.add(new String[]{"SYMPTOM","Symptom","Symptom"});
		// Impact appears twice: ImpactDetail.IMPACT is substituted as stored, while
		// ProblemResolution.IMPACTID is converted through the impact definitions. Both apply to
		// the same placeholder.
		list.add(new String[]{"IMPACT","ImpactDetail","Impact"});
		list.add(new String[]{"IMPACTID","ProblemResolution","Impact"});
		list.add(new String[]{"QUEUEID","ProblemToQueue","Group"});
		list.add(new String[]{"UDF_CHAR10","Problem_Fields","UDF_CHAR10"});
		list.add(new String[]{"UDF_CHAR11","Problem_Fields","UDF_CHAR11"});
		list.add(new String[]{"UDF_CHAR12","Problem_Fields","UDF_CHAR12"});
		list.add(new String[]{"UDF_CHAR1","Problem_Fields","UDF_CHAR1"});
		list.add(new String[]{"UDF_CHAR2","Problem_Fields","UDF_CHAR2"});
		list.add(new String[]{"UDF_CHAR3","Problem_Fields","UDF_CHAR3"});
		list.add(new String[]{"UDF_CHAR4","Problem_Fields","UDF_CHAR4"});
		list.add(new String[]{"UDF_CHAR5","Problem_Fields","UDF_CHAR5"});
		list.add(new String[]{"UDF_CHAR6","Problem_Fields","UDF_CHAR6"});
		list.add(new String[]{"UDF_CHAR7","Problem_Fields","UDF_CHAR7"});
		list.add(new String[]{"UDF_CHAR8","Problem_Fields","UDF_CHAR8"});
		list.add(new String[]{"UDF_CHAR9","Problem_Fields","UDF_CHAR9"});
		list.add(new String[]{"UDF_LONG1","Problem_Fields","UDF_LONG1"});
		list.add(new String[]{"UDF_LONG2","Problem_Fields","UDF_LONG2"});
		list.add(new String[]{"UDF_LONG3","Problem_Fields","UDF_LONG3"});
		list.add(new String[]{"UDF_LONG4","Problem_Fields","UDF_LONG4"});
		list.add(new String[]{"UDF_DATE1","Problem_Fields","UDF_DATE1"});
		list.add(new String[]{"UDF_DATE2","Problem_Fields","UDF_DATE2"});
		list.add(new String[]{"UDF_DATE3","Problem_Fields","UDF_DATE3"});
		list.add(new String[]{"UDF_DATE4","Problem_Fields","UDF_DATE4"});
		// AccountName is converted only under an MSP license; without one, no branch matches and
		// the raw SITEID value is substituted.
		list.add(new String[]{"SITEID","Problem","AccountName"});
		list.add(new String[]{"EMAILSIGNATURE",null,"EmailSignature"});
		return list;
	}
	
	/**
	 * Uses the same triple layout as the Problem list. TITLE appears twice so that both the Title
	 * and the ChangeTitle placeholders receive the change title.
	 */
	public ArrayList getReplaceListForChange()
	{
		ArrayList list = new ArrayList();
		list.add(new String[]{"CHANGEID","ChangeDetails","ChangeID"});
		list.add(new String[]{"CREATEDTIME","ChangeDetails","CreatedTime"});
		list.add(new String[]{"COMPLETEDTIME","ChangeDetails","CompletedTime"});
		list.add(new String[]{"SCHEDULEDENDTIME","ChangeDetails","ScheduledEndTime"});
		list.add(new String[]{"SCHEDULEDSTARTTIME","ChangeDetails","ScheduledStartTime"});
		list.add(new String[]{"TITLE","ChangeDetails","Title"});
		list.add(new String[]{"TITLE","ChangeDetails","ChangeTitle"});
		list.add(new String[]{"FULL_DESCRIPTION","ChangeToDescription","Description"});
		// WFSTATUSID and WFSTAGEID are translated with the change workflow status and stage
		// definitions. The STAGEID and STATUSID branches in getReplacedString serve other columns.
		list.add(new String[]{"WFSTATUSID","ChangeDetails","StatusName"});
		list.add(new String[]{"WFSTAGEID","ChangeDetails","StageName"});
		list.add(new String[]{"PRIORITYID","ChangeDetails","Priority"});
		list.add(new String[]{"REASONFORCHANGEID","ChangeDetails","ReasonForChange"});
		list.add(new String[]{"URGENCYID","ChangeDetails","Urgency"});
		list.add(new String[]{"CHANGETYPEID","ChangeDetails","ChangeType"});
		list.add(new String[]{"CATEGORYID","ChangeDetails","Category"});
		list.add(new String[]{"SUBCATEGORYID","ChangeDetails","SubCategory"});
		list.add(new String[]{"ITEMID","ChangeDetails","Item"});
		list.add(new String[]{"INITIATORID","ChangeDetails","InitiatedBy"});
		list.add(new String[]{"TECHNICIANID","ChangeDetails","Technician"});
		list.add(new String[]{"GROUPID","ChangeDetails","Group"});
		list.add(new String[]{"SITEID","ChangeDetails","Site"});
		list.add(new String[]{"SITEID","ChangeDetails","siteDescription"});
		list.add(new String[]{"SITEID","ChangeDetails","siteAddress"});
		list.add(new String[]{"SITEID","ChangeDetails","siteCity"});
		list.add(new String[]{"SITEID","ChangeDetails","sitePostalcode"});
		// ChangeDefaultFields entries hold a descriptive-field id. getReplacedString fetches the
		// text for each one through the change descriptive field API.
		list.add(new String[]{"BACKOUTPLAN","ChangeDefaultFields","BackOut"});
		list.add(new String[]{"ROLLOUTPLAN","ChangeDefaultFields","RollOut"});
		list.add(new String[]{"CHECKLIST","ChangeDefaultFields","CheckList"});
		list.add(new String[]{"IMPACTDESC","ChangeDefaultFields","ImpactDesc"});
		list.add(new String[]{"IMPACTID","ChangeDetails","Impact"});
		list.add(new String[]{"REVIEW","ChangeDefaultFields","Review"});
		list.add(new String[]{"UDF_CHAR10","Change_Fields","UDF_CHAR10"});
		list.add(new String[]{"UDF_CHAR11","Change_Fields","UDF_CHAR11"});
		list.add(new String[]{"UDF_CHAR12","Change_Fields","UDF_CHAR12"});
		list.add(new String[]{"UDF_CHAR1","Change_Fields","UDF_CHAR1"});
		list.add(new String[]{"UDF_CHAR2","Change_Fields","UDF_CHAR2"});
		list.add(new String[]{"UDF_CHAR3","Change_Fields","UDF_CHAR3"});
		list.add(new String[]{"UDF_CHAR4","Change_Fields","UDF_CHAR4"});
		list.add(new String[]{"UDF_CHAR5","Change_Fields","UDF_CHAR5"});
		list.add(new String[]{"UDF_CHAR6","Change_Fields","UDF_CHAR6"});
		list.add(new String[]{"UDF_CHAR7","Change_Fields","UDF_CHAR7"});
		list.add(new String[]{"UDF_CHAR8","Change_Fields","UDF_CHAR8"});
		list.add(new String[]{"UDF_CHAR9","Change_Fields","UDF_CHAR9"});
		list.add(new String[]{"UDF_LONG1","Change_Fields","UDF_LONG1"});
		list.add(new String[]{"UDF_LONG2","Change_Fields","UDF_LONG2"});
		list.add(new String[]{"UDF_LONG3","Change_Fields","UDF_LONG3"});
		list.add(new String[]{"UDF_LONG4","Change_Fields","UDF_LONG4"});
		list.add(new String[]{"UDF_DATE1","Change_Fields","UDF_DATE1"});
		list.add(new String[]{"UDF_DATE2","Change_Fields","UDF_DATE2"});
		list.add(new String[]{"UDF_DATE3","Change_Fields","UDF_DATE3"});
		list.add(new String[]{"UDF_DATE4","Change_Fields","UDF_DATE4"});
		list.add(new String[]{"SITEID","ChangeDetails","AccountName"});
		list.add(new String[]{"EMAILSIGNATURE",null,"EmailSignature"});
		// SLAID is converted through ChangeSLAUtil only for the SLAName placeholder.
		list.add(new String[]{"SLAID","ChangeDetails","SLAName"});
		return list;
	}
	
	/**
	 * In this list the first element is a lower-case key and the middle element names a value kind
	 * (datetime, String, JSONObject or JSONArray) instead of a table.
	 */
	public static ArrayList getReplaceListForAnnouncement() throws Exception
	{
		ArrayList list = new ArrayList();
		list.add(new String[]{"from_date","datetime","StartDate"});
		list.add(new String[]{"to_date","datetime","EndDate"});
		list.add(new String[]{"title","String","AnnouncementTitle"});
		list.add(new String[]{"content","String","AnnouncementDescription"});
		list.add(new String[]{"created_by","JSONObject","CreatedBy"});
		list.add(new String[]{"priority","JSONObject","Priority"});
		list.add(new String[]{"announcement_type","JSONObject","AnnouncementType"});
		list.add(new String[]{"service_category","JSONArray","ServicesInvolved"});
		return list;
	}
	
	/**
	 * Task triples read from TaskDetails; OWNERID and CREATEDBY are turned into user names by
	 * getReplacedString.
	 */
	public static ArrayList getReplaceListForTask() throws Exception
	{
		ArrayList list = new ArrayList();
		list.add(new String[]{"TASKID","TaskDetails","TaskId"});
		list.add(new String[]{"CREATEDDATE","TaskDetails","CreatedDate"});
		list.add(new String[]{"SCHEDULEDSTARTTIME","TaskDetails","StartDate"});
		list.add(new String[]{"SCHEDULEDENDTIME","TaskDetails","DueByDate"});
		list.add(new String[]{"TITLE","TaskDetails","TaskTitle"});
		list.add(new String[]{"DESCRIPTION","TaskDetails","TaskDescription"});
		list.add(new String[]{"COMMENTS","TaskDetails","TaskComments"});
		list.add(new String[]{"CREATEDBY","TaskDetails","CreatedBy"});
		list.add(new String[]{"OWNERID","TaskDetails","Technician"});
		return list;
		
	}
	
	
	/**
	 * All three event-reminder placeholders read columns of TaskTable.
	 */
	public static ArrayList getReplaceListForEventReminder() throws Exception
	{
		ArrayList list = new ArrayList();
		list.add(new String[]{"TASKDATE","TaskTable","ReminderDate"});
		list.add(new String[]{"TASKTEXT","TaskTable","ReminderDescription"});
		list.add(new String[]{"MODULE","TaskTable","EntityLink"});
		return list;
		
	}
	/**
	 * For each triple whose placeholder occurs in title, reads the raw value, converts it by
	 * column (and, for SITEID, by placeholder) into display text, and substitutes it through
	 * replaceNotificationVariable. Triples whose placeholder is absent are skipped. All lookup
	 * tables are loaded once before the loop, so each placeholder costs a map lookup rather than a
	 * query.
	 */
	public String getReplacedString(String title,DataObject dataObject,ArrayList colNames) throws Exception{
		int size = colNames.size();
		Hashtable priorities = WorkOrderUtil.getInstance().priorityDefinition();
		Hashtable stages = SDUtil.stageDefinition();
		ReadOnlyMap wfstatus = ChangeAdminUtil.getInstance().getAllStatusDefinition();
		ReadOnlyMap wfstage = ChangeAdminUtil.getInstance().getAllStageDefinition();
		ReadOnlyMap reasonsForChange = ChangeAdminUtil.getInstance().getAllReasonForChangeDetails();
		WorkOrderUtil.getInstance().statusDefinition();
		Hashtable urgencies = SDUtil.urgencyDefinition();
		HdServiceDeskUtil.getInstance().getAllTechnician();
		Hashtable categories = WorkOrderUtil.getInstance().categoryDefinition();
		Hashtable subcategories = WorkOrderUtil.getInstance().subCategoryDefinition();
		Hashtable items = WorkOrderUtil.getInstance().itemDefinition();
		ReadOnlyMap changeTypes = ChangeAdminUtil.getInstance().getAllChangeTypeDefinition();
		Hashtable impacts = SDUtil.impactDefinition();
		SDUtil.serviceDefinition(null,true);
		Hashtable queue = QueueUtil.getInstance().getAllQueues();
		HashMap sites = (HashMap) ServiceDeskUtil.getInstance().getAllSite();
	
		for(int i=0;i<size;i++)
        {
            String[] curCol = (String[])colNames.get(i);
            String colName = curCol[0];
            String tableName = curCol[1];
            String toBeReplaced = curCol[2];
            // This substring test only decides whether the value is worked out; the substitution
            // itself is done by replaceNotificationVariable.
            if(title.indexOf(toBeReplaced)>=0)
            {
            	Object value = null;
            	// If the table is missing, value stays null. The id-lookup branches below turn
            	// null into an empty string, and the user branch turns it into N/A.
            	if(dataObject.containsTable(tableName))
            	{
            		value = dataObject.getFirstValue(tableName,colName);
            	}

            	// Dates are formatted with the current user's time settings when the object holds
            	// ChangeDetails; otherwise the fixed pattern dd-MMM-yyyy HH:mm is used.
            	if(HdNotificationUtil.getInstance().isDateColumn(colName))
            	{
            		
					if (dataObject != null && dataObject.containsTable("ChangeDetails"))
            		{
            			ServiceDeskUtil sdObject = ServiceDeskUtil.getInstance();
						value = ServiceDeskUtil.getTimeAsString(sdObject.getUserId(),(Long)value,null);
            		}
            		else
            		{
            			value = NotificationFactory.formateDate((Long)value, "dd-MMM-yyyy HH:mm");
            		}
            	}
            	else if("STATUSID".equals(colName))
            	{
					// Approval rows use approval status names, and every other STATUSID uses the
					// request status names from SDUtil.
					if(tableName.equals("ApprovalDetails")){
						value = HdServiceDeskUtil.getInstance().getApprStatusName((Long)value,"");
					}
					else
					{
            		value = SDUtil.getStatusName((Long)value,"");
					}
            	}
            	else if("WFSTATUSID".equals(colName))
            	{
            		// This is the pattern for all id branches: a known id becomes its name, an
            		// unknown id keeps the raw Long, and null becomes an empty string. For
            		// example, WFSTATUSID 3 is replaced by wfstatus.get(3L) when that entry
            		// exists.
            		if(value!=null){
            			if(wfstatus.get((Long)value) != null){
                    		value = (String)wfstatus.get((Long)value);
                    	}
                    }else{
                        value = "";
                    }
            	}
            	else if("WFSTAGEID".equals(colName))
            	{
            		if(value!=null){
                    	if(wfstage.get((Long)value) != null){
                    		value = (String)wfstage.get((Long)value);
                    	}
                    }else{
                        value = "";
                    }
            	}
            	else if("PRIORITYID".equals(colName))
            	{
            		if(value!=null){
                    	if(priorities.get((Long)value    ) != null){
                    		value = (String)priorities.get((Long)value);
                    	}
                    }else{
                        value = "";
                    }
            	}
            	else if("REASONFORCHANGEID".equals(colName))
            	{
            		if(value!=null){
                    	if(reasonsForChange.get((Long)value    ) != null){
                    		value = (String)reasonsForChange.get((Long)value);
                    	}
                    }else{
                        value = "";
                    }
            	}
            	else if("CATEGORYID".equals(colName))
            	{
            		if(value!=null){
                    	if(categories.get((Long)value    ) != null){
                    		value = (String)categories.get((Long)value);
                    	}
                    }else{
                        value = "";
                    }
            	}
            	else if("SUBCATEGORYID".equals(colName))
            	{
            		if(value!=null){
            			if(subcategories.get((Long)value) != null){
                    		value = (String)subcategories.get((Long)value);
                    	}
                    }else{
                        value = "";
                    }
            	}
            	else if("ITEMID".equals(colName))
            	{
            		if(value!=null){
            			if(items.get((Long)value) != null){
                    		value = (String)items.get((Long)value);
                    	}
                    }else{
                        value = "";
                    }
            	}
            	else if("IMPACTID".equals(colName))
            	{
            		if(value!=null){
            			if(impacts.get((Long)value) != null){
                    		value = (String)impacts.get((Long)value);
                    	}
                    }else{
                        value = "";
                    }
            	}
            	else if("CHANGETYPEID".equals(colName))
            	{
            		if(value!=null){
            			if(changeTypes.get((Long)value) != null){
                    		value = (String)changeTypes.get((Long)value);
                    	}
                    }else{
                        value = "";
                    }
            	}
            	else if("URGENCYID".equals(colName))
            	{
            		if(value!=null){
            			if(urgencies.get((Long)value) != null){
                    		value = (String)urgencies.get((Long)value);
                    	}
                    }else{
                        value = "";
                    }
            	}
            	else if("STAGEID".equals(colName))
            	{
            		if(value!=null){
            			if(stages.get((Long)value) != null){
                    		value = (String)stages.get((Long)value);
                    	}
                    }else{
                        value = "";
                    }
            	}
            	else if("OWNERID".equals(colName) || "ORIGINATORID".equals(colName) || "CREATEDBY".equals(colName) || "USERID".equals(colName)
            	                       || "INITIATORID".equals(colName) || "TECHNICIANID".equals(colName))
            	{
            		if(value!=null)
            		{
            			value = HdServiceDeskUtil.getInstance().getUserName((Long)value);
            		}
            		else
            		{
            			value = "N/A";
            		}
            	}
            	else if((("GROUPID".equals(colName) || "QUEUEID".equals(colName)) && ("Group").equals(toBeReplaced)))
            	{
            		if(value!=null){
                    	if(queue.get((Long)value    ) != null){
                    		value = (String)queue.get((Long)value);
                    	}
                    }else{
                        value = "";
                    }
            	}
            	else if(("SITEID".equals(colName)) && ("Site".equals(toBeReplaced)))
            	{
            	    if(value!=null){
                        if(sites.get((Long)value) != null){
                            value = (String)sites.get((Long)value);
                        }
                    }else{
                        value = "";
                    }
            	}
            	else if(("SITEID".equals(colName)) && ("siteAddress".equals(toBeReplaced)))
            	{
            	    if(value!=null){
            	    	Long siteID=(Long)value;
            	    	DataObject siteDetailsDO= ServiceDeskUtil.getInstance().getSiteDetails(siteID);
            	        Row siteAdd=(Row)siteDetailsDO.getRow("AaaPostalAddress");
            	        if (siteAdd != null)
            	        {
            	        	String siteAdd1 = (String)siteAdd.get("DOOR_NO");
            	        	String siteAdd2 = (String)siteAdd.get("STREET");
            	        	String siteAdd3 = (String)siteAdd.get("LANDMARK");
            	        	// The three parts are joined with single spaces; for example, door 12,
            	        	// street Main and landmark Park give "12 Main Park".
            	        	value=siteAdd1+ " "+siteAdd2+" "+siteAdd3;
            	        }
            	        else
            	        {
        	        	 value="";
            	        }
            	        
            	    }
            	    else{
                        value = "";
                    }
            	}
            	else if(("SITEID".equals(colName)) && ("siteCity".equals(toBeReplaced)))
            	{
            	    if(value!=null){
            	    	Long siteID=(Long)value;
            	    	DataObject siteDetailsDO= ServiceDeskUtil.getInstance().getSiteDetails(siteID);
            	        // City and postal code come from the site's AaaPostalAddress row; a site
            	        // without that row gives an empty string.
            	        Row city=(Row)siteDetailsDO.getRow("AaaPostalAddress");        
            	        if(city!=null)
            	        value=(String)city.get("CITY");
            	        else
            	        	value="";
            	    }
            	    else
            	    {
            	        value = "";
            	    }
            	}
            	else if(("SITEID".equals(colName)) && ("sitePostalcode".equals(toBeReplaced)))
            	{
            	    if(value!=null){
            	    	Long siteID=(Long)value;
            	    	DataObject siteDetailsDO= ServiceDeskUtil.getInstance().getSiteDetails(siteID);
            	        Row sitePostalcode=(Row)siteDetailsDO.getRow("AaaPostalAddress");        
            	        if(sitePostalcode!=null)
            	        value=(String)sitePostalcode.get("POSTALCODE");
            	        else
            	        	value="";
            	    }
            	    else
            	    {
            	        value = "";
            	    }
            	}
            	else if(("SITEID".equals(colName)) && ("siteDescription".equals(toBeReplaced)))
            	{
            	    if(value!=null){
            	    	Long siteID=(Long)value;
            	    	DataObject siteDetailsDO= ServiceDeskUtil.getInstance().getSiteDetails(siteID);
            	        // The description is taken from the site's SDOrganization row rather than
            	        // from the postal address.
            	        Row siteDescription=(Row)siteDetailsDO.getRow("SDOrganization");
            	        value=(String)siteDescription.get("DESCRIPTION");
            	    }
            	    else
            	    {
            	        value = "";
            	    }
            	}
            	else if("EMAILSIGNATURE".equals(colName))
            	{
            		// Uses the signature of the user returned by the cached ServiceDeskUtil,
            		// converted for the HTML editor area. When there is no current user, the
            		// result is empty.
            		Long userId = servicedeskUtil.getUserId();
            	    if(userId != null)
            	    {
            			String emailsignature = ServiceDeskUtil.getUserSignature(userId.toString());
						emailsignature = ServiceDeskUtil.getInstance().getModifiedDescForHTMLArea(emailsignature);
            	        value=emailsignature;
            	    }
            	    else
            	    {
            	        value="";
            	    }
            	}
            	else if((ServiceDeskUtil.getInstance().isMSPLicense()) && ("SITEID".equals(colName)) && ("AccountName".equals(toBeReplaced)))
            	{
            	    if(value!=null)
            	    {
            	    	value = MSPFactory.getAccountUtil().getAccountName(MSPFactory.getAccountUtil().getAccountForSite((Long)value));
            	    }
            	    else
            	    {
            	        value = "";
            	    }
            	}
            	else if(("SLAID".equals(colName)) && ("SLAName".equals(toBeReplaced)))
				{
					if(value!=null)
    	    	    {
    	    	    	value = ChangeSLAUtil.getInstance().getName((Long)value);
    	    	    }
    	    	    else
    	    	    {
    	    	        value = "";
    	    	    }
				}
				else if ("ChangeDefaultFields".equals(tableName))
				{
					if (value != null)
					{
						Long descId = Long.valueOf(value.toString());

						Long changeId = (Long) dataObject.getFirstValue("ChangeDetails","CHANGEID");
						String path = "/changes/" + changeId + "/" + "descriptive_fields" +
								"/" + descId;
						APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("change_descriptive_field",
								descId, path, ServiceDeskUtil.getInstance().getUserId(), false, false, false, null);
						JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.GET);

						String desc = resultJSON.getJSONObject("change_descriptive_field").
								optString("description");
						// optString gives an empty string for a missing key; the literal text
						// "null" is also treated as empty.
						if(desc == null || desc.equals("null") || desc.equals(""))
						{
							value = "";
						}
						else
						{
							value = desc;
						}
					}
					else
					{
						value = "";
					}
				}
            	// value may still be a raw Long here, for an unknown id or an unconverted column;
            	// turning it into text is left to replaceNotificationVariable.
            	title = StringUtil.getInstance().replaceNotificationVariable(title, value, toBeReplaced);
            }
    	}
		return title;
	}
	
	/**
	 * STATUSID combined with the table ApprovalDetails selects the approval-status branch in
	 * getReplacedString, and SENT_DATE and ACTION_DATE go through the date branch.
	 */
	public ArrayList getReplaceListForApproval()
	{
		ArrayList list = new ArrayList();
		list.add(new String []{"SENT_DATE","ApprovalStage","SentOn"});
		list.add(new String []{"EMAIL","ApprovalDetails","ApprovalSentTo"});
		list.add(new String[]{"ACTION_DATE","ApprovalDetails","ActedOn"});
		list.add(new String []{"STATUSID","ApprovalDetails","ApproveStatus"});
		list.add(new String []{"COMMENTS","ApprovalDetails","ApproveComments"});

		return list;
	}
	
	/**
	 * Change approvals read the approver's FIRST_NAME and the STATUSNAME directly from joined
	 * tables instead of EMAIL and STATUSID, so no id conversion is needed.
	 */
	public ArrayList getReplaceListForChangeApproval()
	{
		ArrayList list = new ArrayList();
		list.add(new String []{"SENT_DATE","ApprovalStage","SentOn"});
		list.add(new String []{"FIRST_NAME","AaaUser","ApprovalSentTo"});
		list.add(new String[]{"ACTION_DATE","ApprovalDetails","ActedOn"});
		list.add(new String []{"STATUSNAME","ApprovalStatusDefinition","ApproveStatus"});
		list.add(new String []{"COMMENTS","ApprovalDetails","ApproveComments"});

		return list;
	}
	
	/**
	 * These entries match getReplaceListForApproval one for one.
	 */
	public ArrayList getReplaceListForRequestApproval()
	{
		ArrayList list = new ArrayList();
		list.add(new String []{"SENT_DATE","ApprovalStage","SentOn"});
		list.add(new String []{"EMAIL","ApprovalDetails","ApprovalSentTo"});
		list.add(new String[]{"ACTION_DATE","ApprovalDetails","ActedOn"});
		list.add(new String []{"STATUSID","ApprovalDetails","ApproveStatus"});
		list.add(new String []{"COMMENTS","ApprovalDetails","ApproveComments"});
		return list;
	}
	
	public DataObject getDOForModule(String module) throws Exception
	{
		// Loads every template of the module with no extra request or type filter.
		return getDOForModule(module, null, null);
	}
    
	public DataObject getDOForModule(String module, Long requestID, String notificationType)throws Exception {
		// requestID and notificationType are passed on to getModuleQuery; the version in this
		// class does not use them in the query.
		return DataAccessUtil.getInstance().get(getModuleQuery(module, requestID, notificationType));
	}

	/**
	 * Selects every NotificationContent column whose MODULE matches. Project also takes MileStone
	 * rows. Task adds a condition on NOTIFICATIONTYPE against a list holding
	 * TaskComment_Notification, and Change adds a pattern condition on Change_Status*; both are
	 * ANDed onto the module match.
	 */
	protected SelectQueryImpl getModuleQuery(String module, Long requestID, String notificationType) throws Exception {
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("NotificationContent"));
		sqlImpl.addSelectColumn(Column.getColumn("NotificationContent","*"));
		Criteria crit = new Criteria( Column.getColumn("NotificationContent","MODULE"),module,0);
		// The OR for Project is built before any AND. Since module holds one value, at most one of
		// these three branches adds a condition.
		if ("Project".equals(module)) {
			crit = crit.or(new Criteria( Column.getColumn("NotificationContent","MODULE"),"MileStone",0));
		}
		if("Task".equals(module)) {
			List templateNotifications = new ArrayList();
			templateNotifications.add("TaskComment_Notification");
			crit = crit.and(new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),templateNotifications.toArray(),9));
		}
		if (module != null && module.equals("Change")){
			crit = crit.and(
					new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),
							"Change_Status*", 3));
		}
		sqlImpl.setCriteria(crit);
		return sqlImpl;
        }
    
	
	/**
	 * For each template of the module, sets the page attributes <type>_NAMES and <type>_IDS from
	 * its recipients and returns a JSON array string of the enabled types. For example, recipients
	 * A (id 4) and B (id 9) give "A" and "B" with the localized word for and, and the ids "4,9".
	 */
	public String getDetailsForModule(String module,PageContext pageContext) throws Exception
	{
		DataObject notDO = getDOForModule(module);
		Iterator iter = notDO.getRows("NotificationContent");
		HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
		SDResourceBundle bnd = new SDResourceBundle(request);
		StringBuffer buffer = new StringBuffer();
		JSONArray selectedItems = new JSONArray();
		while(iter.hasNext())
		{
			Row row = (Row)iter.next();
			// Templates without a mediator get empty attributes, so the page finds both attributes
			// for every type.
			if(row.get("ESCALATETOID")!=null)
			{
				// Recipients are read from the AaaUser rows of getNotificationDetails, which costs
				// one lookup per template with recipients.
				DataObject daob = getInstance().getNotificationDetails((String)row.get("NOTIFICATIONTYPE"));
				Iterator it = daob.getRows("AaaUser");
				String displayName = "";
				String userIds = "";
				boolean isFirst = true;
				while(it.hasNext())
				{
					Row curr = (Row)it.next();
					if(!isFirst)
					{
						displayName += " "+bnd.getString("sdp.admin.common.and")+" "+"\""+(String)curr.get("FIRST_NAME")+"\"";
						userIds += ","+curr.get("USER_ID").toString();
					}
					else
					{
						isFirst = false;
						displayName = "\""+(String)curr.get("FIRST_NAME")+"\"";
						userIds = curr.get("USER_ID").toString();
					}
				}
				pageContext.setAttribute((String)row.get("NOTIFICATIONTYPE")+"_NAMES",displayName);
				pageContext.setAttribute((String)row.get("NOTIFICATIONTYPE")+"_IDS",userIds);
			}
			else
			{
				pageContext.setAttribute((String)row.get("NOTIFICATIONTYPE")+"_NAMES","");
				pageContext.setAttribute((String)row.get("NOTIFICATIONTYPE")+"_IDS","");
			}
			// A null ISENABLED value is treated as disabled and left out of the returned array.
			if(row.get("ISENABLED")!= null)
			{
				boolean enabled = (Boolean)row.get("ISENABLED");
				if(enabled)
				{
					selectedItems.put((Object)row.get("NOTIFICATIONTYPE"));
				}
			}
		}
		buffer.append(selectedItems.toString());
		return buffer.toString();
	}
	
	/**
	 * @param text
	 * @param itemId
	 * @param module - 'Change', 'Request' or 'Release'; any other value links to a Problem
	 * @return the text with the link placeholder replaced by the item URL
	 */
	public String replaceLink(String text, Long itemId,String module) throws Exception {
		// Starts from the problem details URL with the $ProblemLink placeholder, and module picks
		// another base. Change is compared case-sensitively, while Request and Release are
		// compared case-insensitively.
		String url =HdServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl()+"/ProblemDetails.cc?PROBLEMID=";
		String toReplace="ProblemLink";
		if("Change".equals(module)) {	//No I18N
			url = HdServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl()+"/ChangeDetails.do?CHANGEID=";	//No I18N
			toReplace="ChangeLink";	//No I18N
		}
		else if("Request".equalsIgnoreCase(module)){	//No I18N
			url = HdServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl()+"/WorkOrder.do?woMode=viewWO&woID=";	//No I18N
			toReplace="RequestLink";
		}
		else if("Release".equalsIgnoreCase(module)){
			url = HdServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl()+"/ui/releases?mode=detail&entity_id=";	//No I18N
			toReplace="ReleaseLink";
		}
		// For example, module Change with id 42 gives <scheme>://<web
		// url>/ChangeDetails.do?CHANGEID=42&PORTALID=<helpdesk>.
		url += itemId;
		// PORTALID is added only when module is exactly Change, Problem or Release, so Request
		// links never carry it.
		if("Change".equals(module) || "Problem".equals(module) || "Release".equals(module)) {	//No I18N
			url +="&PORTALID="+MDHThreadLocal.getHelpdesk();
		}
		// The placeholder is matched as a regular expression with an escaped dollar sign, and the
		// url serves as the replacement string.
		text = text.replaceAll("\\$"+toReplace, url);
	return text;
	}

	/**
	 * Fills $BusinessRuleName from RuleDefinition.RULENAME, then hands the text to
	 * NotificationStringParser for the remaining variables. Any exception is logged, and the text
	 * is returned with whatever replacements were already made.
	 */
	public String replaceNotificationString(String strToReplace, DataObject dupWoDO)
	{
		try{
			if (strToReplace.indexOf("$BusinessRuleName") != -1){
				String ruleName = (String) dupWoDO.getFirstValue("RuleDefinition","RULENAME");
				if(ruleName != null || "".equals(ruleName) || "null".equalsIgnoreCase(ruleName))
				{
					strToReplace = strToReplace.replaceAll("\\$BusinessRuleName", ruleName);
				}
			}
			// The parser runs whether or not a rule name was substituted, so every other variable
			// is handled here.
			strToReplace = NotificationStringParser.getInstance().getNotificationString(dupWoDO,strToReplace);
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception when trying to replace BR notification string with values "+e,e);
			return strToReplace;
		}
		logger.log(Level.INFO,"The replaced BR Notification string "+strToReplace);	
		return strToReplace;
	}

    public String relativeToAbsoluteURL(String htmlText) throws Exception 
    {
        for (int fromIndex = 0; fromIndex < htmlText.length();) 
        {
            String tokenString = "href=\"";
            int index = htmlText.indexOf(tokenString, fromIndex);
            if (index > -1) 
            {
                int startIndex = index + tokenString.length();
                int endIndex = htmlText.indexOf("\"", startIndex);
                String urlStr = htmlText.substring(startIndex, endIndex);
                urlStr = urlStr.trim();
                URL baseUrl = new URL(ServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl());
                URL contextUrl = new URL(baseUrl, urlStr);
                // An absolute URL resolves to the same text, so it is left untouched; only values
                // that change on resolution are spliced back into the HTML.
                if (!urlStr.equals(contextUrl.toString())) 
                {
                    String newStr = htmlText.substring(0, startIndex);
                    newStr = newStr+ contextUrl;
                    newStr =newStr+ htmlText.substring(endIndex, htmlText.length());
                    htmlText = newStr;
                }
                // The search resumes one character past the match start. A rewrite changes only
                // text after startIndex, so the next indexOf still finds the following href.
                fromIndex = index+1;
            }
            else
            {
                // Once no href remains, fromIndex is set to the length, which ends the loop.
                fromIndex = htmlText.length();
            }
        } 
        return htmlText;
    }
    
    public Long sendIMNotification(DataObject workorderDo,String notificationType) throws Exception{
    	return sendIMNotification(workorderDo, notificationType, null);
    }
    
    /**
     * Reads the editor from WorkOrderStates.EDITORID, which stays null when the table or the value
     * is missing, then delegates to the four-argument form.
     */
    public Long sendIMNotification(DataObject workorderDo,String notificationType, HashMap<String, Object> updatedDiffData) throws Exception{
		if(workorderDo == null){
			logger.log(Level.WARNING, "Given Workorder data is null");
			return null;
		}
		if(notificationType == null || (notificationType.trim()).equals("")){
			logger.log(Level.WARNING,"Invalid notification type {0} has been given", notificationType );
			return null;
		}
		Long editorId = null;
		if(workorderDo.containsTable("WorkOrderStates")){
			Row workorderStatesRow = workorderDo.getFirstRow("WorkOrderStates");
			Object editorObj = workorderStatesRow.get("EDITORID");	//No I18N
    		if(editorObj != null){
    			editorId = new Long(editorObj.toString());
    		}
		}
		return sendIMNotification(workorderDo, editorId, notificationType, updatedDiffData);
	}
    
    public Long sendIMNotification(DataObject workorderDo,Long editorId,String notificationType) throws Exception{
    	return sendIMNotification(workorderDo, editorId, notificationType, null);
	}
    
    /**
     * Loads the Request templates and returns null if this type is disabled. It then fills
     * $EditorName and the parser variables and mails one recipient chosen by type. Only when the
     * mail returns a message id does it store a Notification record and return its NOTIFICATIONID.
     */
    public Long sendIMNotification(DataObject workorderDo,Long editorId,String notificationType, HashMap<String, Object> updatedDiffData) throws Exception{
		if(workorderDo == null){
			logger.log(Level.WARNING, "Given Workorder data is null");
			return null;
		}
		if(notificationType == null || (notificationType.trim()).equals("")){
			logger.log(Level.WARNING,"Invalid notification type {0} has been given", notificationType );
			return null;
		}
		Long requesterId = null;
		String editorName = null;
		String requesterEmail = null;
		String editorEmail = null;
		Long workorderId = null;
		if(workorderDo.containsTable("WorkOrder")){
			Row workorderRow = workorderDo.getFirstRow("WorkOrder");
			requesterId = (Long)workorderRow.get("REQUESTERID");	//No I18N
			workorderId= (Long)workorderRow.get("WORKORDERID");	//No I18N
		}
		editorEmail = HdServiceDeskUtil.getInstance().getUserEMailID(editorId);
		requesterEmail = HdServiceDeskUtil.getInstance().getUserEMailID(requesterId);	
		DataObject notificationDo = getDOForModule("Request", workorderId, notificationType);	//No I18N 
		Boolean notificationEnabled = false;
		Criteria notificationTypeCr = new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),notificationType,0);	//No I18N
		// The type must exist among the Request templates, and its ISENABLED must be non-null,
		// because the Boolean is unboxed in the next check.
		Row notificationTypeRow = notificationDo.getRow("NotificationContent",notificationTypeCr);		//No I18N
		notificationEnabled = (Boolean)notificationTypeRow.get("ISENABLED");	//No I18N
		if(!notificationEnabled){
			return null;
		}
		JSONObject updateDiff = null;
		// Only the UPDATED_REQUEST_PROPERTIES entry is passed on, as a string inside a JSON
		// object, for the description parser.
		if(updatedDiffData != null && updatedDiffData.containsKey("UPDATED_REQUEST_PROPERTIES")) { // Differential stuff
			updateDiff = new JSONObject();
			updateDiff.put("UPDATED_REQUEST_PROPERTIES", (String)updatedDiffData.get("UPDATED_REQUEST_PROPERTIES"));
		}
                String messageId = null;
		String subject = (String)notificationTypeRow.get("SUBJECT");	//No I18N
		String description = (String)notificationTypeRow.get("CONTENT");	//No I18N
		editorName = HdServiceDeskUtil.getInstance().getUserName(editorId);
		// $EditorName is replaced before the parser runs; when the editor name is null the
		// placeholder is left for the parser.
		if(editorName != null){
			subject = subject.replace("$EditorName", editorName);	//No I18N
			description = description.replace("$EditorName", editorName);
		}
		// The subject is parsed, trimmed and then reduced to plain text with Jsoup, which strips
		// any markup; the description keeps its markup.
		subject = NotificationStringParser.getInstance().getNotificationString(workorderDo, subject, false);
		subject = subject.trim();
		Document htmlDoc = Jsoup.parse(subject);
		subject = htmlDoc.text();
		description = NotificationStringParser.getInstance().getNotificationString(workorderDo, description, false, null, null, updateDiff);
		String toAddress = null;
		// The three editor types mail the editor, the three requester types mail the requester,
		// and the technician type mails the owner from WorkOrderStates.OWNERID.
		if(notificationType.equals("Auto_IM_RequestWaiting_EditorModified")) {	//No I18N
			toAddress = editorEmail;
			messageId = checkFormatAndSendMail(editorEmail,subject,description);
		}
		else if(notificationType.equals("Auto_IM_RequestWaiting_EditorCancelled")){	//No I18N
			toAddress = editorEmail;
			messageId = checkFormatAndSendMail(editorEmail,subject,description);
		}
		else if(notificationType.equals("Auto_IM_RequestWaiting_Requester_EditorModified")){	//No I18N
			toAddress = requesterEmail;
			messageId = checkFormatAndSendMail(requesterEmail,subject,description);
		}
		else if(notificationType.equals("Auto_IM_RequestUpdated_Requester")){	//No I18N
			toAddress = requesterEmail;
			messageId = checkFormatAndSendMail(requesterEmail,subject,description);
		}
		else if(notificationType.equals("Auto_IM_RequestUpdated_Technician")){	//No I18N
			Long ownerId = null;
			String technicianEmail = null;
			if(workorderDo.containsTable("WorkOrderStates")){
				ownerId = (Long)workorderDo.getFirstValue("WorkOrderStates","OWNERID");	//No I18N
			}
			if(ownerId != null){
				technicianEmail = HdServiceDeskUtil.getInstance().getUserEMailID(ownerId);
			}
			logger.log(Level.FINE,"ownerId : "+ownerId+"  >>> technicianEmail : "+technicianEmail);
			// With no owner or no owner e-mail, nothing is sent and messageId stays null, so the
			// method returns null.
			if(technicianEmail != null){
				toAddress = technicianEmail;
				messageId = checkFormatAndSendMail(technicianEmail,subject,description);
			}
		}
		else if(notificationType.equals("Auto_IM_RequestWaiting_Requester")){	//No I18N
			toAddress = requesterEmail;
			messageId = checkFormatAndSendMail(requesterEmail,subject,description);
		}
		else if(notificationType.equals("Auto_IM_RequestWaiting_Editor")) {	//No I18N
			toAddress = editorEmail;
			messageId = checkFormatAndSendMail(editorEmail,subject,description);
		}
		else{
			logger.log(Level.WARNING,"Invalid notification type {0} has been given",notificationType);
			return null;
		}
		Long systemId = HdServiceDeskUtil.getInstance().getSystemUser();
		// A record is stored only for a mail that produced a message id.
		if (messageId != null){
			DataObject notifyDO = DataAccessUtil.getInstance().constructDataObject();
			Row notifyRow = new Row("Notification");
			notifyRow.set("NOTIFICATIONTITLE",subject);
			notifyRow.set("NOTIFICATIONDATE", new Long(System.currentTimeMillis()));
			notifyRow.set("SENDERID",systemId);
			notifyRow.set("NOTIFICATIONTYPE",notificationType);
			notifyRow.set("MESSAGEID", messageId);
			notifyDO.addRow(notifyRow);
			Row descRow = new Row("NotificationToDesc");
			// NOTIFICATIONID is read from the unsaved row, so the description, mapping and
			// recipient rows all point at it within the same data object.
			descRow.set("NOTIFICATIONID",notifyRow.get("NOTIFICATIONID"));	//No I18N
			// A description at or above the configured size is stored in shortened form by
			// getUnHTMLTrimmedString; the full text is then saved as an attachment once the record
			// exists. For example, with size 2000, a 2500-character description takes this path.
			int descsize = (int)ServiceDeskUtil.getInstance().getConvNotifDesecriptionSize();
			boolean addDescAttachment = false ;
			if (description.length() < descsize)
			{
				descRow.set("DESCRIPTION",description);
				descRow.set("ATTACHMENTID",null);
			}
			else
			{
				descRow.set("DESCRIPTION",StringUtil.getInstance().getUnHTMLTrimmedString(description, descsize));
				addDescAttachment = true;
			}
			notifyDO.addRow(descRow);
			String tableName = "Notify_WorkOrder";
			String colName = "WORKORDERID";
			Row mappingRow = new Row(tableName);
			mappingRow.set(colName,workorderId);
			mappingRow.set("NOTIFICATIONID",notifyRow.get("NOTIFICATIONID"));
			notifyDO.addRow(mappingRow);
			if(toAddress != null){
				Row toRow = new Row("Notification_Recipients");
				toRow.set("NOTIFICATIONID",notifyRow.get("NOTIFICATIONID"));    
				toRow.set("RECIPIENT_EMAIL",toAddress);
				toRow.set("TO_CC_BCC", "TO");	//No i18n
				notifyDO.addRow(toRow);
			}
			// All rows are saved in one add. The attachment step needs the saved NOTIFICATIONID,
			// so it runs afterwards.
			notifyDO = ResourcesUtil.getInstance().add(notifyDO);
			if (addDescAttachment)
			{
				Long notifId = (Long)notifyDO.getFirstValue("Notification", "NOTIFICATIONID");
				AttachmentUtil.getInstance().handleNotifConvDescAsAttachment(description, "Notifications", notifId, notifyDO);
			}
			return (Long)notifyDO.getFirstValue("Notification",	"NOTIFICATIONID");
		}
		return null;

    }
	/**
	 * Builds a system-notification mail to one address. With HTML notifications on, line breaks
	 * become <br> and the content type is text/html; otherwise the description is sent unchanged.
	 * Returns the message id from NotificationFactory.sendMail.
	 */
	public String checkFormatAndSendMail(String emailId, String subject,String description) throws Exception
        {
        	String messageId = null;
    		OutgoingMailBuilder mailBuilder = new OutgoingMailBuilder()
    		        .setSystemNotification(true) // mark as system notification
    		        .setToAddress(emailId)
    		        .setTitle(subject);
    		if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification())
    		{
    			logger.log(Level.FINE,"checkFormatAndSendMail - Html Notification");
    		        // CRLF is replaced before LF so that each Windows line break yields one <br>
    		        // without a leftover carriage return.
    		        description = description.replaceAll("\r\n","<br>");
    			description = description.replaceAll("\n","<br>");
    		        mailBuilder.setContentType("text/html");
    		}
    		else
    		{
                   logger.log(Level.FINE,"checkFormatAndSendMail - plain text notification");
            }
    		OutgoingMail mail = mailBuilder.setDescription(description)
    		        .build();
    		messageId = NotificationFactory.getInstance().sendMail(mail);
    	    return messageId;
        }

	/**
	 * Reads one template through the user_notification_template GET API. Any exception turns into
	 * a null result.
	 */
	public static JSONObject getNotificationTemplateDetails(Long notificationContentId) throws Exception
	{
		try
		{
			Entity entity = Entity.getByName("user_notification_template");
			APIRequest req = SDPAPIUtil.invokeGetAPI("user_notification_template", notificationContentId, entity.getPath(), null,
					true, true, false, null);
			return req.result.getResultJSON(EntityOperation.GET).getJSONObject("user_notification_template");
		}
		catch(Exception ex){
			return null;
		}
	}

	public static String getNotificationModuleNameForEntityName(String entityName) {
		// Capitalizes the first letter and lowercases the rest; for example, "change" or "CHANGE"
		// becomes "Change". An empty name throws StringIndexOutOfBoundsException.
		return entityName.substring(0 , 1).toUpperCase() + entityName.substring(1).toLowerCase();
	}

	/**
	 * Deletes the template through the user_notification_template DELETE API and returns the
	 * result the API attached to the request.
	 */
	public static APIResult deleteNotificationTemplate(Long notificationContentId) throws Exception {
		Entity entityNT = Entity.getByName("user_notification_template");
		InputData inputData = new InputData(new JSONObject(), entityNT, notificationContentId);
		APIRequest apiRequest = APIRequest.getInstance(inputData, WorkflowSDPODAPIUtil.getNavigationInfo("/notification_templates"), false, EntityOperation.DELETE);
		// With beginNewTxn set to false, no new transaction is requested for this delete.
		apiRequest.beginNewTxn = false;

		WorkflowSDPODAPIUtil.getAPIResultForAPIRequest(entityNT, apiRequest);

		APIResult result = apiRequest.result;
		return result;
	}
}
