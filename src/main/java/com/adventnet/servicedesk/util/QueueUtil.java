/*
 * Manages support groups: it looks up and caches group definitions per site, maps technicians and
 * requests to groups, records the group history of requests, and sends e-mail notices to group
 * members and escalation recipients. Most group lookups go through getAllQueuesDO. That method
 * filters, per site, the single group DataObject that getAllQueuesDOFromCache builds and caches
 * against its source tables. The API validators and name helpers rest on it too. Request notices
 * are handed off as jobs or tasks by notifyQueueTechnicians, while
 * notifyQueueTechniciansSynchronous builds and sends the mail itself. Separate methods write
 * client-side JavaScript array files and cache the time each was written. One lazily created
 * instance is shared through getInstance, and its monitor guards the group cache builds.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.utils.SDPBotUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class QueueUtil {

    private static Logger logger = Logger.getLogger(QueueUtil.class.getName());

    /**
     * Shared instance, created on the first getInstance call; validateSG reads this field directly
     * instead of using this.
     */
    private static QueueUtil qUtil = null;

    /**
     * Output files of getLocalCacheTimestamp, assigned once in the static block. Each file is
     * rewritten whenever its timestamp entry is missing from the cache.
     */
    private static File queueTechCacheFile = null;
    private static File siteQueueCacheFile = null;
    private static File siteTechCacheFile = null;
    
    /**
     * Directory under the server root directory, ending in a separator, so the file names in the
     * static block are appended to it directly.
     */
    private static String baseClientCachePath = SDDataManager.getInstance().getRootDir() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "scripts" + File.separator;

    /**
     * Tables that each timestamp cache entry is registered with in CacheUtil.addToCache. Each list
     * holds the one table its script file is built from.
     */
    private static final List<String> QUEUE_TECH_TABLES = new ArrayList();
    private static final List<String> SITE_QUEUE_TABLES = new ArrayList();
    private static final List<String> SITE_TECH_TABLES = new ArrayList();

    static {
        // Each file is paired with the table that getLocalCacheTimestamp reads to fill it.
        queueTechCacheFile = new File(baseClientCachePath + "calQueueTechJSCache.js");
        QUEUE_TECH_TABLES.add("Queue_Technician");

        siteQueueCacheFile = new File(baseClientCachePath + "calSiteQueueJSCache.js");
        SITE_QUEUE_TABLES.add("QueueDefinition");

        siteTechCacheFile = new File(baseClientCachePath + "calSiteTechJSCache.js");
        SITE_TECH_TABLES.add("UserSiteMapping");
    }

    /**
     * Created without a lock on first use. The instance keeps no state of its own besides serving
     * as the monitor for the group cache builds.
     */
    public static QueueUtil getInstance() throws Exception {
        if (qUtil == null) {
            qUtil = new QueueUtil();
        }
        return qUtil;
    }

    /**
     * Hands off the notice with no operation detail and no updated request properties.
     */
    public void notifyQueueTechnicians(final Long woID, final String notifyType) throws Exception {
        notifyQueueTechnicians(woID, notifyType, null);
    }

    public void notifyQueueTechnicians(final Long woID, final String notifyType, final String operationDetail) throws Exception {
        notifyQueueTechnicians(woID, notifyType, operationDetail, null);
    }

    /**
     * Hands the notice off instead of sending it. If the job scheduler is running, a one-time mail
     * notification job is queued with the work order ID, notify type and optional values as JSON.
     * Otherwise the RequestNotificationTemplate task is started asynchronously on the task engine
     * with a map of the same values. Any failure is logged with the work order ID and swallowed,
     * so callers never see it despite the throws clause.
     */
    public void notifyQueueTechnicians(final Long woID, final String notifyType, final String operationDetail, final String updatedRequestProperties) throws Exception {
        logger.log(Level.FINE, "in notifyQueueTechnicians for workorder " + woID);
        final Long woid_final = woID;
        final String notifyType_final = notifyType;
        final String operationDetail_final = operationDetail;
        final String updatedRequestProperties_final = updatedRequestProperties;
        try{
            if (JobScheduler.isJobSchedulerRunning()) {
                JSONObject jobInputJson = new JSONObject();
                jobInputJson.put("ENTITY_NAME", "WORKORDER");
                jobInputJson.put("ENTITY_ID", woid_final);
                jobInputJson.put("NOTIFY_TYPE", notifyType_final);
                jobInputJson.put("NOTIFY_FROM", "QUEUEUTIL");
                // A null operation detail or null properties are left out of the JSON, not stored
                // as null entries.
                if(operationDetail_final != null){
                    jobInputJson.put("OPERATIONDETAIL", operationDetail_final);
                }
                if(updatedRequestProperties_final != null){
                    jobInputJson.put("UPDATED_REQUEST_PROPERTIES", updatedRequestProperties_final);
                }
                JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
                JobInput jobInput = new JobInput(jobInputJson);
                JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.MAIL_NOTIFICATION_JOB);
            }
            else{                
                // The task engine path carries its values in a map whose keys differ from the JSON
                // keys above, and no updated-properties entry is added to it.
                HashMap os = new HashMap();
                os.put("WOIDFINAL", woid_final);
                os.put("NOTIFYFINAL", notifyType_final);
                if(operationDetail_final != null) {
                    os.put("OPERATIONDETAILFINAL",operationDetail_final);
                }
                os.put("NOTIFY-FROM", "queueutil");

                ResourcesUtil rUtil = ResourcesUtil.getInstance();
                Scheduler sc = rUtil.getTaskEngine();
                sc.executeAsynchronously(rUtil.getTaskClassName("RequestNotificationTemplate"), 10L, null, null, new Integer(-1).intValue(), os, "Helpdesk");
            }
        }catch(Exception gne){
            logger.log(Level.SEVERE,"Exception occured in thread sending notification to group for WorkOrder ["+ woID+ "]", gne);
        }
        
    }
    
    /**
     * Sends the group notice in the calling thread, with no operation detail and no updated
     * properties.
     */
    public void notifyQueueTechniciansSynchronous(final Long woID, final String notifyType) throws Exception {
        notifyQueueTechniciansSynchronous(woID, notifyType, null);
    }
    
    public void notifyQueueTechniciansSynchronous(final Long woID, final String notifyType, final String operationDetail) throws Exception {
        notifyQueueTechniciansSynchronous(woID, notifyType, operationDetail, null);
    }

    /**
     * Builds and sends the group notice in the calling thread. It sets the work order's helpdesk
     * on the thread and stops if the notification filter rejects the request. It loads the
     * notification data and stops if that is empty or the group is deleted. It then fills the
     * subject and body from the templates for notifyType, gathers recipients from the group's
     * escalation settings, sends one mail and records it.
     */
    public void notifyQueueTechniciansSynchronous(final Long woID, final String notifyType, final String operationDetail, final JSONObject updatedRequestProperties) throws Exception {
        DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woID);
        // The helpdesk ID is put on the thread before the filter check and the lookups below, so
        // they run with it set. A missing work order or missing helpdesk ID leaves the thread
        // value untouched.
        if(woDO != null) {
            Long helpdeskID=(Long)woDO.getFirstValue("WorkOrder","HELPDESKID");
            if(helpdeskID!=null){
                    MDHThreadLocal.setHelpdeskId(helpdeskID);
            }
        }
        // A false result means a filter condition matched, and then nothing at all is sent.
        boolean filter = HdServiceDeskUtil.getInstance().checkNotificationFilter(woDO);
        if(!filter){
            logger.log(Level.INFO," Notify Filter condition matched. Hence not sending the queue notification for request ID {0}",woID.toString());
            return;
        }
        DataObject dObject = WorkOrderUtil.getInstance().getRequestNotificationDO(woID,null,null);
        // No mail goes out for a group flagged as deleted. ISDELETED is unboxed, so the value must
        // be present whenever the group table is.
        if(dObject.isEmpty() || (dObject.containsTable("QueueDefinition") && ((Boolean)dObject.getFirstValue("QueueDefinition","ISDELETED")))){
            return;
        }
        String title = NotificationFactory.getInstance().getSubjectConfiguration(notifyType);
        title = NotificationStringParser.getInstance().getNotificationString(dObject, title);
        // Subject templates may hold markup. Jsoup parses the filled subject and text() keeps only
        // its visible text, so "Req <b>12</b>" becomes "Req 12".
        title = title.trim();
        Document htmlDoc = Jsoup.parse(title);
        title = htmlDoc.text();
        String content = NotificationFactory.getInstance().getContentConfiguration(notifyType);
        // With updated properties, the longer parser overload receives them so the body is filled
        // with them as well.
        if(updatedRequestProperties != null){
            content = NotificationStringParser.getInstance().getNotificationString(dObject, content, false, null,null,updatedRequestProperties);
        }
        else{
            content = NotificationStringParser.getInstance().getNotificationString(dObject, content);
        }

        // Blank or whitespace-only detail adds nothing. A detail of "Status changed" puts the line
        // "OPERATION: Status changed" above the body.
        if (operationDetail != null && !operationDetail.trim().equals("")) {
            String operation_detail="OPERATION: "+operationDetail+"\n";
            content = operation_detail+content;
        }
	// Maps the three known notify types to an escalation category. Any other type leaves it null.
	String escalateCategory = null;
	if(notifyType.equals("UnpickedQueueReqTechNotify_E-Mail")){
	    escalateCategory = "NOTIFY_UNPICK_REQ_IN_QUEUE";
	}
	else if(notifyType.equals("QueueReqTechNotify_E-Mail")){
	    escalateCategory = "NOTIFY_REQ_ADD_IN_QUEUE";
	}
	else if(notifyType.equals("EditQueueReqTechNotify_E-Mail")){
	    escalateCategory = "NOTIFY_REQ_EDIT_IN_QUEUE";
	}
	
	// org role based support
	Long escToID = null;
	// Recipients are gathered and mail is sent only when the notification data includes the group.
	// Without it the method ends having sent nothing.
	if(dObject.containsTable("QueueDefinition")){
	    // Finds the escalation target configured for this group and category by matching both
	    // columns of QueueEscalation.
	    Criteria criteria = new Criteria(Column.getColumn("QueueEscalation", "CATEGORY"), escalateCategory, 0);
	    Long queueID = (Long)dObject.getFirstValue("QueueDefinition", "QUEUEID");
	    Criteria q_crit = new Criteria(Column.getColumn("QueueEscalation", "QUEUEID"), queueID, 0);
	    criteria = q_crit.and(criteria);
	    escToID =  (Long) DBUtilities.getInstance().getResultObject("QueueEscalation", criteria, "ESCALATETOID");
	    String toAddress = null;
	    // Users named by the escalation target come back keyed by user ID with their address as
	    // the value. Holders of the target's org roles are merged into the same table.
	    Hashtable hash = NotificationFactory.getInstance().getUsersToNofity(escToID, "E-Mail");
	    Vector roles = DBUtilities.getInstance().getResultVector("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escToID, 0), "ORGROLEID");
	    // For each org role of the target, finds the user assigned to that role for this group and
	    // appends their address to the TO field of a scratch JSON. That value is copied into the
	    // table and the field is reset, so each entry holds only that user's address. A user
	    // already in the table is replaced under the same key.
	    if(roles.size() > 0){
		JSONObject notifDetails = new JSONObject().put("TO", "");
		for(int ind = 0; ind<roles.size(); ind++){
		    Long userID = RoleUtils.getInstance().getAssignedUserForRole(queueID, (Long)roles.get(ind));
		    if(userID != null){
			WorkOrderUtil.getInstance().appendUserAddress(userID, "E-Mail", notifDetails, "TO");
			if(!"".equals(notifDetails.optString("TO"))){
			    hash.put(userID, notifDetails.optString("TO"));
			    notifDetails.putOpt("TO", ""); // No I18N
			}
		    }
		}
	    }
	    // Joins addresses with commas in the table's enumeration order, so addresses A and B give
	    // "A,B". An empty table leaves toAddress null, and then no mail is sent and nothing is
	    // recorded.
	    Enumeration userEnum = hash.keys();
	    logger.log(Level.FINE, " escToID "+escToID);
	    while(userEnum.hasMoreElements()){
	    	   Long temp = (Long)userEnum.nextElement();
	    	   if(toAddress != null){
	    	       toAddress = toAddress+","+(String)hash.get(temp);
	    	   }
	    	   else{
	    	       toAddress = (String)hash.get(temp);
	    	   }
	    }
	    logger.log(Level.FINE, " toAddress "+toAddress);
	    logger.log(Level.FINE, " content "+content);
        String messageID = null;
        if(toAddress!=null) {
        	    OutgoingMailBuilder mailBuilder = new OutgoingMailBuilder().setToAddress(toAddress).setTitle(title).setDescription(content).setSystemNotification(true);
        	    // The content type is set to HTML only when HTML notices are enabled; otherwise
        	    // the builder's default applies.
        	    if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
        	    	mailBuilder.setContentType("text/html");
        	    }
        	    OutgoingMail mail = mailBuilder.build();
        		messageID =  NotificationFactory.getInstance().sendMail(mail);
        }
        logger.log(Level.FINE, " messageID "+messageID);
	    // A null message ID means no mail went out, and then nothing is recorded.
	    if(messageID != null){
	        Enumeration en = (Enumeration) hash.keys();
			logger.log(Level.FINE, " hash "+hash);
	        // The notification is recorded against the first recipient only
	        Long temp = (Long)en.nextElement();
			logger.log(Level.FINE,"temp-:"+temp+"title-:"+title+"content-:"+content+"MessageID"+messageID+"toAddress-:"+toAddress);
	        Long notificationID =  null;
	        // Picks the stored notification type from the notify type. For any other notify type
	        // no row is written and a null ID is passed to populateNotifyWO.
	        if(notifyType.equals("UnpickedQueueReqTechNotify_E-Mail")){
	            notificationID = NotificationFactory.getInstance().populateNotificationTable(temp, null, title, content, "UNPICK_QUEUE_ESCALATION", messageID, toAddress, null,null,null,"Request" );
	        }
	        else if(notifyType.equals("QueueReqTechNotify_E-Mail")){
	            notificationID = NotificationFactory.getInstance().populateNotificationTable(temp, null, title, content, "REQ_IN_QUEUE", messageID, toAddress, null,null,null,"Request" );
	        }
	        else if(notifyType.equals("EditQueueReqTechNotify_E-Mail")){
	            notificationID = NotificationFactory.getInstance().populateNotificationTable(temp, null, title, content, "EDIT_QUEUE_ESCALATION", messageID, toAddress, null,null,null,"Request" );
	        }
	        HdServiceDeskUtil.getInstance().populateNotifyWO(notificationID,woID,notifyType,false);
	    }
	    return;
	}
    }

    /**
     * Tells the members of every active group the technician belongs to that the technician
     * applied for or cancelled leave. notifyType prefixes the template name, so "Apply" selects
     * "ApplyLeaveNotification_E-mail". Recipients from all those groups get one mail, then one
     * notification row is written per recipient.
     */
    public void notifyQueueLeave(final Long leaveID, final String notifyType) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("TechUnavailability","LEAVEID"),leaveID,0);
        DataObject leaveDO = DataAccessUtil.getInstance().get("TechUnavailability",crit);
        // Expects the leave row to exist; the result of getRow is used without a check.
        Row result = leaveDO.getRow("TechUnavailability",crit);
        Long techID = (Long) result.get("TECHNICIANID");

        Hashtable queueHash = QueueUtil.getInstance().getQueuesOfTech(techID);

        // A technician in no active group causes no notice.
        if(queueHash.isEmpty()){
            return;
        }

        Enumeration queueEnum = queueHash.keys();
        Long queueTech = null;
        Hashtable userHash = new Hashtable();
        String toAddress="";

        SelectQuery sql = NotificationFactory.getInstance().getSelectQuery("Leave", leaveID);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);


        // Subject and body are filled once from the leave data and shared by every recipient.
        String title = NotificationStringParser.getInstance().getSubjectConfiguration(notifyType+"LeaveNotification_E-mail");
        title = NotificationStringParser.getInstance().getNotificationString(dObject, title);

        String content = NotificationStringParser.getInstance().getContentConfiguration(notifyType+"LeaveNotification_E-mail");
        content = NotificationStringParser.getInstance().getNotificationString(dObject, content);
	logger.log(Level.FINE, " content "+content);

        // Members come from the cached group-technician DataObject, not a fresh query. Addresses
        // are keyed by user ID, so a technician in several of the groups appears once. The
        // technician on leave is included whenever listed in one of the groups.
        while(queueEnum.hasMoreElements()){
            Long queueID = (Long) queueEnum.nextElement();

            Criteria criteria = new Criteria(Column.getColumn("Queue_Technician","QUEUEID"),queueID, 0);

            DataObject techDO = HdServiceDeskUtil.getInstance().getQueueTechnicianCache();
            Iterator techItr = techDO.getRows("Queue_Technician",criteria);
            while(techItr.hasNext()){
            	Row techRow = (Row) techItr.next();
            	queueTech = (Long) techRow.get("TECHNICIANID");
            	userHash.putAll(NotificationFactory.getInstance().getUsersAddress(queueTech, "E-Mail"));
            }
        }

        Enumeration userEnum = userHash.keys();
		logger.log(Level.FINE, " queueTech "+queueTech);
        // Joins addresses with commas, starting from the empty string, so the first address gets
        // no leading comma.
        while(userEnum.hasMoreElements()){
            Long temp = (Long)userEnum.nextElement();
            if(("").equals(toAddress)){
                toAddress = (String)userHash.get(temp);
            }
            else{
                toAddress = toAddress+","+(String)userHash.get(temp);
            }
        }
	logger.log(Level.FINE, " toAddress "+toAddress);
        String messageID = null;
        if(toAddress != null){
            // Sends as HTML or plain text depending on the notification setting. Both calls pass
            // null for their optional arguments.
            if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification() ) {
		messageID =  NotificationFactory.getInstance().sendMailNotificationAsHtml(toAddress, title, content,null,null,null);
            }
            else {
            messageID =  NotificationFactory.getInstance().sendMailNotification(toAddress, title, content,null,null,null,null,null,null);
		    }
        }
	logger.log(Level.FINE, " messageID "+messageID);
        if(messageID==null){
            return;
        }

        // Each recipient gets a notification row, all with the same message ID and the full
        // address list. Notify types other than Apply and Cancel record a null type.
        Enumeration en =  userHash.keys();
        String notificationType = null;
        if(notifyType.equals("Apply")){
            notificationType = "QUEUE_APPLY_LEAVE";
        }
        else if(notifyType.equals("Cancel")){
            notificationType = "QUEUE_CANCEL_LEAVE";
        }
	logger.log(Level.FINE, " hash "+userHash);
        while(en.hasMoreElements()){
            Long temp = (Long)en.nextElement();
            Long notificationID =  null;
            notificationID = NotificationFactory.getInstance().populateNotificationTable(temp, null, title, content, notificationType, messageID, toAddress);
        }

    }

    /**
     * Notifies the escalation target set under the LeaveListNotification global setting about a
     * leave. It uses the same subject and body templates as notifyQueueLeave.
     */
    public void notifyListLeave(final Long leaveID, final String notifyType) throws Exception {

        DataObject globalconfDO = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria cr2 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"LeaveListNotification", 0);
        cr2 = cr2.and(Column.getColumn("GlobalConfig", "PARAMETER"),"ESCALATETOID", 0);
        Row result = globalconfDO.getRow("GlobalConfig",cr2);
        // The setting is stored as text and parsed to a Long, so a non-numeric value throws
        // NumberFormatException.
        Long escToID = new Long((String)result.get("PARAMVALUE"));

        SelectQuery sql = NotificationFactory.getInstance().getSelectQuery("Leave", leaveID);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);


        String title = NotificationStringParser.getInstance().getSubjectConfiguration(notifyType+"LeaveNotification_E-mail");
        title = NotificationStringParser.getInstance().getNotificationString(dObject, title);

        String content = NotificationStringParser.getInstance().getContentConfiguration(notifyType+"LeaveNotification_E-mail");
        content = NotificationStringParser.getInstance().getNotificationString(dObject, content);

        Hashtable hash = new Hashtable();
        String toAddress ="";
        String messageID =  null;
        // Recipients come from the escalation target's users, joined with commas in the table's
        // enumeration order.
        if(escToID != null){
            hash = NotificationFactory.getInstance().getUsersToNofity(escToID, "E-Mail");
            Enumeration en = (Enumeration) hash.keys();
            while(en.hasMoreElements()){
                Long temp = (Long)en.nextElement();
                if(("").equals(toAddress)){
                    toAddress = (String)hash.get(temp);
                }
                else{
                    toAddress = toAddress+","+(String)hash.get(temp);
                }
            }
        }
        if(toAddress!=null){
            if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification() ) {
		messageID =  NotificationFactory.getInstance().sendMailNotificationAsHtml(toAddress, title, content,null,null,null);
            }
            else {
            messageID =  NotificationFactory.getInstance().sendMailNotification(toAddress, title, content,null,null,null,null,null,null);
		    }
        }
        // Writes one notification row per recipient, only when the mail was sent.
        if(messageID!=null){
            Enumeration en = (Enumeration) hash.keys();
            String notificationType = null;
            if(notifyType.equals("Apply")){
                notificationType = "LIST_APPLY_LEAVE";
            }
            else if(notifyType.equals("Cancel")){
                notificationType = "LIST_CANCEL_LEAVE";
            }
            while(en.hasMoreElements()){
                Long temp = (Long)en.nextElement();
                Long notificationID =  null;
                notificationID = NotificationFactory.getInstance().populateNotificationTable(temp, null, title, content, notificationType, messageID, toAddress);
            }
        }

    }

    /**
     * Returns the technician's active groups as ID to name, built from the join in
     * getTechnicianQueueDO.
     */
    public Hashtable getQueuesOfTech(Long userID) throws Exception {
        DataObject dObject = getTechnicianQueueDO(userID);
        return getAsHashtable(dObject, "QueueDefinition", "QUEUEID", "QUEUENAME");

    }
    
    /**
     * -1 makes getAllQueuesDO return the groups of every site.
     */
    public Hashtable getAllQueues() throws Exception{
        return getAllQueues(-1L);
    }

    public Hashtable getAllQueues(Long siteID) throws Exception {
    	return getAllQueues(siteID, Boolean.TRUE);
    }
    
    /**
     * Returns group ID to name for a site, held in an LRU cache keyed by site ID. Active-only and
     * all-group maps are kept in separate caches. On a miss, the cache is read again under the
     * instance lock so that threads missing together build the map once. An empty DataObject
     * yields an empty map, which is cached as well.
     */
    public Hashtable getAllQueues(Long siteID, Boolean onlyActive) throws Exception {
    	Hashtable allQueue = new Hashtable();
    	if(onlyActive){
    		allQueue = (Hashtable) CacheUtil.getFromLRUCache("SITE_ACTIVE_GROUPS", siteID);
    	}
    	else{
    		allQueue = (Hashtable) CacheUtil.getFromLRUCache("SITE_ALL_GROUPS", siteID);
    	}
    	if(allQueue==null){
    		// Second read inside the lock; another thread may have filled the entry while this one
    		// waited.
    		synchronized(this){
    			if(onlyActive){
    	    		allQueue = (Hashtable) CacheUtil.getFromLRUCache("SITE_ACTIVE_GROUPS", siteID);
    	    	}
    	    	else{
    	    		allQueue = (Hashtable) CacheUtil.getFromLRUCache("SITE_ALL_GROUPS", siteID);
    	    	}
    			if(allQueue==null){
    				allQueue = new Hashtable();
    		        DataObject doObj = getAllQueuesDO(siteID, onlyActive);
    		        if((!doObj.isEmpty())&&(doObj.containsTable("QueueDefinition")))
    		        {
    		        	Iterator it = doObj.getRows("QueueDefinition");
    		            while(it.hasNext())
    		            {
    		            	Row row = (Row)it.next();
    		                allQueue.put((Long)row.get("QUEUEID"), (String)row.get("QUEUENAME"));
    		            }
    		        }
    		        // The entry is registered with QueueDefinition in the LRU cache.
    		        List tableNames = new ArrayList();
    		        tableNames.add("QueueDefinition"); // No I18N
    		        if(onlyActive){
    		        	CacheUtil.addToLRUCache("SITE_ACTIVE_GROUPS", siteID, allQueue, tableNames);
    		        }
    		        else{
    		        	CacheUtil.addToLRUCache("SITE_ALL_GROUPS", siteID, allQueue, tableNames);
    		        }
    			}
    		}
    	}
	logger.log(Level.FINE, " QueryDefinition : {0}",allQueue);
        return allQueue;
    }
    
    public HashMap getAllQueuesWithSite() throws Exception {
        return getAllQueuesWithSite(", ");
    }

    // Maps each group ID to the group name, followed by the site name for groups of a site
    public HashMap getAllQueuesWithSite(String separation) throws Exception {
        // The first map is replaced by the cache lookup at once. The returned map comes from the
        // cache, and its values are StringBuffers, not Strings.
        HashMap queuesWithSite = new LinkedHashMap();
        queuesWithSite = (HashMap) CacheUtil.getFromCache("ALLGROUP_SITENAME");
        
        if(queuesWithSite == null) {
            queuesWithSite = new LinkedHashMap();
            // In the site group model each key is a site ID string. Its array holds the site name
            // at index 0 and, at index 1, an object mapping group ID strings to arrays whose index
            // 0 is the group name.
            JSONObject allGroupJSON = ServiceDeskUtil.getInstance().getSiteGroupModel();

            if (allGroupJSON != null) {
                String siteIdStr, groupId, siteName;
                StringBuffer temp;
                Long groupIdLong;
                JSONObject groupJsonObject;
                JSONArray arrSites;
                Iterator i1 = allGroupJSON.keys();
                while(i1.hasNext()) {
                    siteIdStr = (String) i1.next();
                    arrSites = allGroupJSON.getJSONArray(siteIdStr);
                    siteName = (String)arrSites.get(0);
                    groupJsonObject = arrSites.optJSONObject(1);

                    if (groupJsonObject != null) {
                        Iterator i2 = groupJsonObject.keys();
                        while(i2.hasNext()) {
                            groupId = (String) i2.next();
                            groupIdLong = Long.valueOf(groupId);
                            temp = new StringBuffer();
                            // Groups under site "0" keep their bare name. With site "East" and
                            // separation ", ", group "Desk" becomes "Desk, East".
                            if(siteIdStr.equals("0")) {
                                temp.append((String)groupJsonObject.getJSONArray(groupId).get(0));
                            }
                            else {
                                temp.append((String)groupJsonObject.getJSONArray(groupId).get(0)).append(separation).append(siteName); // No I18N
                            }
                            queuesWithSite.put(groupIdLong, temp);
                        }
                    }
                }
                // Add the groups with their site names to the cache
                List tableNames = new ArrayList();
                tableNames.add("SiteDefinition"); // No I18N
                tableNames.add("SDOrganization"); // No I18N
                tableNames.add("QueueDefinition"); // No I18N
                tableNames.add("SiteConfigSettings"); // No I18N

                // Nothing is cached when the model is null, so the next call builds the map again.
                CacheUtil.addToCache("ALLGROUP_SITENAME", queuesWithSite, tableNames);
            }
        }
        
        return queuesWithSite;
    }

    /**
     * Builds a group ID to name map for one site, ordered by CompareImpl. A null or 0 site ID
     * selects rows with a null SITEID criteria.
     */
    public TreeMap getSiteGroupsAsTree(Long siteID) throws Exception {
        TreeMap allQueue = new TreeMap(new CompareImpl());
        Criteria siteCriteria = null;
        DataObject queueDO = null;
        if(siteID == null || siteID == 0){
            queueDO = getAllQueuesDO(null);
            siteCriteria = new Criteria(Column.getColumn("QueueDefinition", "SITEID"),null,0);
        }
        else {
            siteCriteria = new Criteria(Column.getColumn("QueueDefinition", "SITEID"),siteID,0);
            queueDO = getAllQueuesDO(siteID);
        }
        // Rows are filtered again by the same site criteria after getAllQueuesDO has already
        // narrowed them.
        if((!queueDO.isEmpty())&&(queueDO.containsTable("QueueDefinition"))){
            Iterator it = queueDO.getRows("QueueDefinition",siteCriteria);
            while(it.hasNext()){
            	Row row = (Row)it.next();
                allQueue.put((Long)row.get("QUEUEID"), (String)row.get("QUEUENAME"));
            }
        }
	logger.log(Level.FINE, " QueryDefinition : {0}",allQueue);
        return allQueue;
    }

    /**
     * Queries every group, deleted ones included, with no cache, and appends the site name to
     * each.
     */
    public TreeMap getAllQueuesWithSiteAsTree() throws Exception {
        // Constructs query to get all the queue definitions
        // SELECT * FROM QueueDefinition ORDER BY QUEUENAME ASC.
        TreeMap allQueue = new TreeMap(new CompareImpl());
        SelectQuery sql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"), true));
        DataObject doObj = DataAccessUtil.getInstance().get(sql);

        String siteName;
        String queueName;
        HashMap siteHash = (HashMap)HdServiceDeskUtil.getInstance().getAllSite();
	logger.log(Level.INFO,"siteHash===>>"+siteHash);
        if((!doObj.isEmpty())&&(doObj.containsTable("QueueDefinition"))){
            Iterator it = doObj.getRows("QueueDefinition");
            while(it.hasNext()){
            	Row row = (Row)it.next();
                // A missing site, or a site whose name is the text "null", adds no suffix. Group
                // "Desk" in site "East" gives "Desk, East".
                siteName = (String)siteHash.get((Long)row.get("SITEID"));
                if((siteName!=null)&&!(siteName.equals("null"))) siteName = ", "+siteName;
                else siteName = "";
                allQueue.put((Long)row.get("QUEUEID"), (String)row.get("QUEUENAME")+siteName);
            }
        }
	logger.log(Level.INFO," QueryDefinition : {0}",allQueue);
        return allQueue;
    }

    /**
     * Maps every active group of every site to its name with the site suffix, using the cached
     * DataObject.
     */
    public TreeMap getAllQueuesAsTree() throws Exception {
        TreeMap allQueue = new TreeMap(new CompareImpl());
        DataObject doObj = getAllQueuesDO(-1L);
	logger.log(Level.FINE, " In getAllQueuesAsTree and do is : "+doObj);
        String queueName;
        if((!doObj.isEmpty())&&(doObj.containsTable("QueueDefinition"))){
            Iterator it = doObj.getRows("QueueDefinition");
            while(it.hasNext()){
                Row row = (Row) it.next();
                Long siteID = (Long)row.get("SITEID");
                queueName = (String) row.get("QUEUENAME");
                allQueue.put((Long)row.get("QUEUEID"), getQueueNameWithSite(siteID, queueName, doObj));
            }
        }
	logger.log(Level.FINE," QueryDefinition : {0}",allQueue);
        return allQueue;
    }

    /**
     * Appends ", " and the site name when the site ID is set and its name is found; otherwise the
     * bare group name is returned.
     */
    public String getQueueNameWithSite(Long siteID, String queueName, DataObject doObj) throws Exception {
        String modifiedGroup = null;
        if (siteID != null) {

            String siteName = HdServiceDeskUtil.getInstance().getSiteName(siteID);
                if (siteName != null) {
                    modifiedGroup = queueName + ", " + siteName;
                } else {
                    modifiedGroup = queueName;
                }
        } else {
            modifiedGroup = queueName;
        }
	logger.log(Level.INFO,"In getQueueNameWithSite and modifiedGroup is {0}",modifiedGroup);
        return modifiedGroup;
    }
    
    public DataObject getAllQueuesDO(Long siteID) throws Exception{
    	return getAllQueuesDO(siteID, Boolean.TRUE);
    }
    
    /**
     * Serves groups for a site from the cached DataObject. With -1 the cached object itself is
     * returned; any other value, including null, builds a new object.
     */
    public DataObject getAllQueuesDO(Long siteID, Boolean onlyActive) throws Exception{
    	DataObject cachedQueueDO = getAllQueuesDOFromCache(onlyActive);
    	Criteria queueCriteria=null;
        // A site ID of 0 stands for groups without a site; -1 returns the groups of every site
    	if(siteID != null && siteID.equals(0L)){
    		siteID = null;
    	}
    	if(siteID != null && siteID.longValue() == -1L){
    		return cachedQueueDO;
    	}
    	// Matching rows are copied into a new DataObject, so the cached one is not narrowed.
    	queueCriteria = new Criteria(Column.getColumn("QueueDefinition","SITEID"), siteID, 0);
    	Iterator itr = cachedQueueDO.getRows("QueueDefinition", queueCriteria);
    	DataObject modifiedQueueDOForSite =  ResourcesUtil.getInstance().constructDataObject();
    	while(itr.hasNext()){
    	    Row queueRow =  (Row) itr.next();
    	    modifiedQueueDOForSite.addRow(queueRow);
    	}
    	return modifiedQueueDOForSite;
    }
    
    /**
     * Holds the group DataObject in one of two cache entries, active only or all groups, each
     * registered with QueueDefinition and SiteConfigSettings. A miss is rebuilt under the instance
     * lock after a second read, so threads missing together query once.
     */
    private DataObject getAllQueuesDOFromCache(Boolean onlyActive) throws Exception{
    	DataObject queueDO = null;
    	List tableNames = new ArrayList(2);
        tableNames.add("QueueDefinition"); // No I18N
        tableNames.add("SiteConfigSettings"); // No I18N
		if(onlyActive){
			queueDO = (DataObject) CacheUtil.getFromCache("QUEUEDEF_DO", tableNames, false);
		}
		else{
			queueDO = (DataObject) CacheUtil.getFromCache("ALLQUEUES_DO", tableNames, false);
		}
		
    	if(queueDO==null){
    		synchronized(this){
    			if(onlyActive){
    				queueDO = (DataObject) CacheUtil.getFromCache("QUEUEDEF_DO", tableNames, false);
    			}
    			else{
    				queueDO = (DataObject) CacheUtil.getFromCache("ALLQUEUES_DO", tableNames, false);
    			}
    			if(queueDO==null){
    				// Fetches id, name, site and deleted flag of the queue definitions, sorted by name
    				SelectQuery sq = new SelectQueryImpl(Table.getTable("QueueDefinition")); // No I18N
    		        sq.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID")); // No I18N
    		        sq.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME")); // No I18N
    		        sq.addSelectColumn(Column.getColumn("QueueDefinition", "SITEID")); // No I18N
    		        sq.addSelectColumn(Column.getColumn("QueueDefinition", "ISDELETED")); // No I18N
    		        // The active-only variant excludes deleted groups in the query itself. The
    		        // other keeps them, which lets getSiteIDForQueueID and the API validators
    		        // resolve deleted groups.
    		        if(onlyActive){
    			    sq.setCriteria(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, 0));
    			}
    		        // Rows come back sorted by name, and the filtered copies in getAllQueuesDO
    		        // keep that order.
    		        sq.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"),true));
    		        queueDO = DataAccessUtil.getInstance().get(sq);
    		      //Add to cache
    		        if(onlyActive){
    		        	CacheUtil.addToCache("QUEUEDEF_DO", queueDO, tableNames);
    		        }
    		        else{
    		        	CacheUtil.addToCache("ALLQUEUES_DO", queueDO, tableNames);
    		        }
    			}
    		}
    	}
        return queueDO;
    }

    /**
     * Adds group-technician rows for one group to the given DataObject, parsing each technician ID
     * string. Nothing is written to the database here. A non-numeric ID throws
     * NumberFormatException, and an empty array leaves the object unchanged.
     */
    public DataObject addTechsToQDO( DataObject dObject,Object queueID,String[] qTechnicians) throws Exception{
        for(int i=0;i<qTechnicians.length;i++){
            Row techRow = new Row("Queue_Technician");
            techRow.set("QUEUEID",queueID);
            Long techId = new Long(qTechnicians[i]);
            techRow.set("TECHNICIANID",techId);
            dObject.addRow(techRow);
        }
        return dObject;
    }
    
    public DataObject getTechnicianQueueDO( Long technicianID) throws Exception{
        //add join queue-technician and queuedef.
    	SelectQuery sql = new SelectQueryImpl(Table.getTable("Queue_Technician"));
        // Joins on QUEUEID so that deleted groups can be excluded and the group names selected.
        sql.addJoin(new Join("Queue_Technician", "QueueDefinition", new String[]{"QUEUEID"}, new String[]{"QUEUEID"}, 1));
        Criteria crit = new Criteria(Column.getColumn("Queue_Technician","TECHNICIANID"), technicianID, 0);
        crit = crit.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, 0));
        sql.setCriteria(crit);
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
        DataObject dObject=DataAccessUtil.getInstance().get(sql);
        return dObject;
    }
    
    /**
     * Replaces a technician's group memberships. All stored rows for the technician are deleted
     * right away, then the new rows are added to dobj1 for the caller to save. Nothing happens
     * unless dobj1 already holds the group-technician table.
     */
    public DataObject updateQueuesOfTech(DataObject dobj1,Long technicianID, String[] queues) throws Exception{
        if(dobj1.containsTable("Queue_Technician")){
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Queue_Technician","TECHNICIANID"), technicianID, 0));            
            addQueuesToTech(dobj1, technicianID, queues);
        }
        return dobj1;
    }

    public DataObject addQueuesToTech( DataObject dObject,Long technicianID,String[] queues) throws Exception{
        for(int i=0;i<queues.length;i++){
            Row techRow = new Row("Queue_Technician");
            techRow.set("TECHNICIANID", technicianID);
            techRow.set("QUEUEID",new Long(queues[i]));
            dObject.addRow(techRow);
        }
        return dObject;
    }
    
    /**
     * Reads the current group before deleting, so the history entry can record the group that was
     * left. History is added only when a row existed and addHistory is true.
     */
    public void deleteRequestFromQueue(Long workorderID,Long loggedUserID,boolean addHistory,String causeForDeleteFromQueue) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"),workorderID, 0);
        DataObject dObject = DataAccessUtil.getInstance().get("WorkOrder_Queue", criteria);
        Long qID= null;
        if(dObject.containsTable("WorkOrder_Queue")){
        qID = (Long)dObject.getFirstValue("WorkOrder_Queue", "QUEUEID");
        }
        ResourcesUtil.getInstance().delete(criteria);
        if(addHistory && qID!=null){
            addQueueHistory(workorderID,qID.toString(),null,loggedUserID,causeForDeleteFromQueue);
    }
    }
    
    /**
     * Puts a request in a group, moves it, or removes it. A different non-zero ID moves it. An ID
     * of 0 removes it. The same ID changes nothing. With no current group, a non-zero ID adds a
     * row, while a null or 0 ID changes nothing. Example: current group 5 and ID 7 updates the row
     * to 7 and records history from 5 to 7.
     */
    public void addRequestIntoQueue(Long workorderID,Long queueID,Long loggedUserID,boolean addHistory,String causeForDeleteFromQueue) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),workorderID, 0);
        DataObject dObject = WorkOrderUtil.getInstance().getForWorkOrderPersonality(criteria);
        Long oldqID = null;
        if(dObject.containsTable("WorkOrder_Queue")) {
            oldqID = (Long)dObject.getFirstValue("WorkOrder_Queue", "QUEUEID");
            // Moving to another group clears the escalation flag and sets a new created time.
            if((queueID != null) && !queueID.equals(new Long(0l)) && !oldqID.equals(queueID)){
                dObject.set("WorkOrder_Queue", "QUEUEID",queueID);
                dObject.set("WorkOrder_Queue", "ISESCALATED",new Boolean(false));
                dObject.set("WorkOrder_Queue", "CREATEDTIME",(new Long(System.currentTimeMillis())));
                if(addHistory){
                    addQueueHistory(workorderID,oldqID.toString(),queueID.toString(),loggedUserID,causeForDeleteFromQueue);
                }
            }
            else if((queueID != null) && queueID.equals(new Long(0l))){
                deleteRequestFromQueue(workorderID, loggedUserID, true, causeForDeleteFromQueue);
            }
        }
        else{
            if((queueID != null) && !queueID.equals(new Long(0l))){
                Row qRow = new Row("WorkOrder_Queue");
                qRow.set("WORKORDERID",workorderID); // No I18N
                qRow.set("QUEUEID",queueID);
                qRow.set("CREATEDTIME",(new Long(System.currentTimeMillis())));
                dObject.addRow(qRow);
                if(addHistory){
                    addQueueHistory(workorderID,null,queueID.toString(),loggedUserID,causeForDeleteFromQueue);
                }
            }
        }
        // The notification check runs whenever the updated data still holds the group table,
        // including when the group did not change.
        DataObject updatedDO = ResourcesUtil.getInstance().update(dObject);
        if(updatedDO.containsTable("WorkOrder_Queue")){
	    checkAndSendQNotification(workorderID);
        }
    }

    /**
     * Writes one history row and one diff row for the QUEUEID column. A null previous or current
     * ID marks a group that was added or removed. The diff row copies the HISTORYID that the
     * history row holds after addRow, and both rows are added in one call.
     */
    public DataObject addQueueHistory(Long workorderID,String previousQId,String currentQId,Long loggedUserID,String causeForDeleteFromQueue) throws Exception{
        DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
            Row qhistoryRow = new Row("WorkOrderHistory");
            qhistoryRow.set("WORKORDERID", new Long(workorderID.longValue())); // No I18N
            qhistoryRow.set("OPERATIONOWNERID", loggedUserID);
            qhistoryRow.set("OPERATION","UPDATE");
            qhistoryRow.set("DESCRIPTION", causeForDeleteFromQueue);
            qhistoryRow.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
            historyDO.addRow(qhistoryRow);

            Row diffQRow = new Row("WorkOrderHistoryDiff");
            diffQRow.set("HISTORYID", qhistoryRow.get("HISTORYID"));
            diffQRow.set("COLUMNNAME", "QUEUEID");
            diffQRow.set("CURRENT_VALUE", currentQId);
            diffQRow.set("PREV_VALUE", previousQId);
            historyDO.addRow(diffQRow);
            historyDO = ResourcesUtil.getInstance().add(historyDO);
            return historyDO;
    }

    /**
     * Checks the filter first, then sends the e-mail notice when enabled, then sends the
     * support-group bot notice. The bot notice is sent regardless of the e-mail setting. Expects
     * the work order to have a group row.
     */
    public void checkAndSendQNotification(Long workOrderID) throws Exception{
        boolean notify = NotificationStringParser.getInstance().isNotificationEnabled("EMail_Tech_On_ReqAddToQ");
        DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(workOrderID);
        boolean filter = HdServiceDeskUtil.getInstance().checkNotificationFilter(woDO);
        if(!filter){
            logger.log(Level.INFO," Notify Filter condition matched. Hence not sending the queue notification for request ID {0}",workOrderID.toString());
            return;
        }
        if(notify) {
            QueueUtil.getInstance().notifyQueueTechnicians(workOrderID, "QueueReqTechNotify_E-Mail");
        }

	Row row=woDO.getRow("WorkOrder_Queue");
        Long supportGroupID = row.getLong("QUEUEID");
        SDPBotUtil.getInstance().notifySupportGroup("request",workOrderID,"QueueReqTechNotify_E-Mail",supportGroupID);
    }
    
    public void checkAndSendQEditNotification(Long workOrderID) throws Exception{
        checkAndSendQEditNotification(workOrderID,null);
    }
    
    public void checkAndSendQEditNotification(Long workOrderID, String operationDetail) throws Exception{
        checkAndSendQEditNotification(workOrderID,operationDetail, null);
    }

    /**
     * Unlike checkAndSendQNotification, this sends no bot notice. The updated properties are
     * passed on only when present.
     */
    public void checkAndSendQEditNotification(Long workOrderID, String operationDetail, String updatedRequestProperties) throws Exception{
        boolean notify = NotificationStringParser.getInstance().isNotificationEnabled("EMail_Tech_On_ReqEditToQ");
        DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(workOrderID);
        boolean filter = HdServiceDeskUtil.getInstance().checkNotificationFilter(woDO);
        if(!filter){
            logger.log(Level.INFO," Notify Filter condition matched. Hence not sending the queue notification for request ID {0}",workOrderID.toString());
            return;
        }
        if(notify){
            if(updatedRequestProperties != null){
                QueueUtil.getInstance().notifyQueueTechnicians(workOrderID, "EditQueueReqTechNotify_E-Mail", operationDetail, updatedRequestProperties);
            }
            else{
                QueueUtil.getInstance().notifyQueueTechnicians(workOrderID, "EditQueueReqTechNotify_E-Mail", operationDetail);
            }
        }
    }

    /**
     * Looks up an exact name across all sites, deleted groups included. Names may repeat across
     * sites, so several IDs can come back.
     */
    public ArrayList getQueuesOfName(String queueName) throws Exception {

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
        Criteria c = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"),queueName,0);
        sql.setCriteria(c);
        DataObject dob=DataAccessUtil.getInstance().get(sql);

        Iterator itr=dob.getRows("QueueDefinition");

        ArrayList arrayList=new ArrayList();
        while(itr.hasNext()){
        	Row queueRow=(Row)itr.next();
            arrayList.add(queueRow.get("QUEUEID"));
        }

        return arrayList;
    }

    /**
     * Returns as text the ID of the group with this name in the given site, after resolving the
     * site ID through getReferedSiteID. On any exception the preset "-1" is returned. If the
     * lookup returns null, String.valueOf gives "null".
     */
    public String getQueueID(String queueName, Long siteID) {
        Object queueID = "-1";
        try {
            String tableName = "QueueDefinition";
            if (siteID != null && !siteID.equals("") && !siteID.equals("0")) {
                siteID = AdminOperationalUtil.getInstance().getReferedSiteID(siteID, 4);
            }
            Criteria c1 = new Criteria(new Column(tableName, "QUEUENAME"), queueName, 2, false);
            Criteria c2 = new Criteria(new Column(tableName, "SITEID"), siteID, 0);
            c1 = c1.and(c2);
            queueID = DBUtilities.getInstance().getResultObject(tableName, c1, "QUEUEID");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when getting queue id for queue name " + queueName, e);
        }
        return String.valueOf(queueID);
    }
    
    /**
     * Each wrapper supplies the array name prefix, cache key, registered tables, source table, key
     * and value columns, and output file.
     */
    public Long getQueueTechJSCacheTimestamp() throws Exception {
        return getLocalCacheTimestamp("group", "QUEUE_TECH_TABLES_CACHE_TIMESTAMP", QUEUE_TECH_TABLES, "Queue_Technician", Column.getColumn("Queue_Technician", "QUEUEID"), Column.getColumn("Queue_Technician", "TECHNICIANID"), queueTechCacheFile);
    }

    public Long getSiteQueueJSCacheTimestamp() throws Exception {
        return getLocalCacheTimestamp("site", "SITE_QUEUE_TABLES_CACHE_TIMESTAMP", SITE_QUEUE_TABLES, "QueueDefinition", Column.getColumn("QueueDefinition", "SITEID"), Column.getColumn("QueueDefinition", "QUEUEID"), siteQueueCacheFile);
    }

    public Long getSiteTechJSCacheTimestamp() throws Exception {
        return getLocalCacheTimestamp("siteTechs", "SITE_TECH_TABLES_CACHE_TIMESTAMP", SITE_TECH_TABLES, "UserSiteMapping", Column.getColumn("UserSiteMapping", "SITEID"), Column.getColumn("UserSiteMapping", "USERID"), siteTechCacheFile);
    }

    /**
     * Writes, if not already cached, a script file that groups the value column by the key column.
     * It then returns the time the file was written. Rows are sorted by key so equal keys are
     * adjacent. For example, with entity "group" the rows (3,10), (3,11), (7,12) give
     * parent["group_3"] = new Array(-1,10,11); then parent["group_7"] = new Array(-1,12); with no
     * line breaks.
     */
    public Long getLocalCacheTimestamp(final String entity, final String cacheKey, final List<String> cacheTables, final String table, final Column idColumn, final Column arrayColumn, final File cacheFile) throws Exception {
        Long timestamp = (Long) CacheUtil.getFromCache(cacheKey, cacheTables, false);
        if (timestamp == null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable(table));
            query.addSelectColumn(idColumn);
            query.addSelectColumn(arrayColumn);
            query.addSortColumn(new SortColumn(idColumn, true));

            Connection connection = null;
            DataSet data = null;
            FileWriter writer = null;
            try {
                // createNewFile leaves an existing file in place, and FileWriter then truncates
                // it.
                cacheFile.createNewFile();
                writer = new FileWriter(cacheFile);

                connection = DBUtilities.getInstance().getConnection("Client JS " + entity);
                // Helpdesk criteria are added to the query before it runs.
                MDHSettings.getInstance().updateHelpdeskCriteria(query);
                data = RelationalAPI.getInstance().executeQuery(query, connection);

                // The "first" flag, not prevId's starting value, stops an entry from being written
                // before the first key is seen.
                long prevId = -100L;
                boolean first = true;
                StringBuilder cacheStr = new StringBuilder(" ");
                while (data.next()) {
                    long keyId = 0;
                    try {
                        // a missing id value is grouped under 0
                        keyId = ((Long)data.getValue(idColumn.getColumnName()));
                    } catch (final Exception e) {
                        keyId = 0L;
                    }
                    long arrayId = ((Long)data.getValue(arrayColumn.getColumnName()));
                    if (keyId != prevId) {
                        if (!first) {
                            writer.write("parent[\"" + entity + "_"); // No I18N
                            writer.write(String.valueOf(prevId));
                            writer.write("\"] = new Array("); // No I18N
                            writer.write(cacheStr.substring(0, cacheStr.length() - 1));
                            writer.write(");"); // No I18N
                        }
                        // Every array starts with -1. Each value is followed by a comma, and the
                        // substring at write time drops the last one.
                        cacheStr = new StringBuilder("-1,"); // No I18N
                        prevId = keyId;
                        first = false;
                    }
                    cacheStr.append(arrayId);
                    cacheStr.append(","); // No I18N
                }
                // Writes the last group. With no rows at all, this still writes one entry for the
                // starting key with an empty array.
                writer.write("parent[\"" + entity + "_"); // No I18N
                writer.write(String.valueOf(prevId));
                writer.write("\"] = new Array("); // No I18N
                writer.write(cacheStr.substring(0, cacheStr.length() - 1));
                writer.write(");"); // No I18N
                
                writer.flush();
            } finally {
                DBUtilities.closeQuietly(data);
                DBUtilities.closeQuietly(connection);
                if (writer != null) {
                    writer.close();
                }
            }
            // The timestamp is cached only after the file is fully written. An exception skips
            // this step, so the next call rebuilds the file.
            timestamp = System.currentTimeMillis();
            CacheUtil.addToCache(cacheKey, timestamp, cacheTables);
        }
        return timestamp;
    }
    /**
     * Direct database lookup that includes deleted groups. Errors are logged and give null.
     */
    public String getQueueName(Long groupId){
        String queueName=null;
        try{
            Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, 0);
            queueName = (String) DBUtilities.getInstance().getResultObject("QueueDefinition",crit, "QUEUENAME");
        }catch(Exception ex){
            logger.log(Level.INFO,"Exception occured while Support Group name for the given group {0}.. {1}", new Object[] {groupId,ex} );
        }
        return queueName;
    }
    
    /**
     * Looks up the name among the active groups of the site through getAllQueues. A null site
     * means all sites. Returns "-1" when queueID is null or not found.
     */
    public String getQueueName(Long queueID, Long siteID) throws Exception {
        if(siteID == null){
            siteID = -1L;
        }
        String queueName ="-1";
        Hashtable allQueue = getAllQueues(siteID);
        if (queueID !=null && (allQueue.containsKey(queueID))) {
            queueName = (String)allQueue.get(queueID);
        }
        return queueName;
    }
    
    
    /**
     * List of active group IDs cached under ALL_ACTIVE_QUEUES and registered with QueueDefinition,
     * built on a miss without the instance lock.
     */
    public ArrayList getActiveQueueIdsFromCache() throws Exception{
    	ArrayList activeQueueIds = (ArrayList) CacheUtil.getFromCache("ALL_ACTIVE_QUEUES");
    	if(activeQueueIds == null) {
    		activeQueueIds = new ArrayList();
    		Criteria crit = new Criteria(Column.getColumn("QueueDefinition","ISDELETED"),false,0);
    		DataObject dob = DataAccessUtil.getInstance().get("QueueDefinition",crit);
    		Iterator itr = dob.get("QueueDefinition","QUEUEID");
    		while(itr.hasNext()){
    			activeQueueIds.add((Long) itr.next());
    		}
    		List tableNames = new ArrayList();
    		tableNames.add("QueueDefinition");
    		CacheUtil.addToCache("ALL_ACTIVE_QUEUES", activeQueueIds, tableNames);
    	}
    	return activeQueueIds;
    }
    
    /**
     * Also false when loading the IDs fails, after the error is logged.
     */
    public boolean isActiveGroup(Long queueId){
    	boolean isActiveGroup = false;
    	try{
                ArrayList activequeueIds = getActiveQueueIdsFromCache();
                isActiveGroup = activequeueIds.contains(queueId);
            }catch(Exception e){
                logger.log(Level.INFO,"Exception occured while checking support group is Avtive group or not.. {0}", e );
		}
    	return isActiveGroup;
    }
    
    /**
     * Each reset runs in its own try inside resetGroupField, so a failure in one table does not
     * stop the rest.
     */
    public void handleGroupDeletion(Long queueid){
        /**
         * During group deletion if any of the following modules are using the same group then during save,group configured should show null
         */
        resetGroupField(queueid, "ChangeTplt_DefaultValues","GROUPID");
	resetGroupField(queueid, "RequestTemplate_Fields","GROUPID");
	resetGroupField(queueid, "SLA_WOStates","QUEUEID");
	resetGroupField(queueid, "SWorkOrderStates","QUEUEID");
	resetGroupField(queueid, "TaskTemplateDetails","GROUPID");
	resetGroupField(queueid, "TaskTemplateDetails","MARKEDGROUP");
    }
    
    /**
     * Loads the rows that hold the deleted group in the column, calls DataObject.set with null for
     * the column, and saves. Tables without such rows are left alone, and errors are only logged.
     */
    public void resetGroupField(Long queueid,String tableName,String columnName){
	try{
	    Criteria criteria1 = new Criteria(Column.getColumn(tableName,columnName), queueid, 0);
	    DataObject dob = DataAccessUtil.getInstance().get(tableName, criteria1);
	    if(dob.containsTable(tableName)){
		dob.set(tableName, columnName, null);
		ResourcesUtil.getInstance().update(dob);
	    }
	}catch(Exception ex){
		logger.log(Level.INFO,"Exception occured while resetting the admin configuration for deleted group...: tablename: {0}  #### {1} ",new Object[] {tableName,ex});
	}
    }
    
    /**
     * Resolves the group for a work order API request within the referred site. A given ID is
     * accepted only if it is an active group of that site. If that fails and a name is given, an
     * active group matching the name is used. Failing that, the current group is kept when its
     * name equals the given name ignoring case, even if deleted. Example: name "desk" with current
     * group 9 named "Desk", now deleted, returns 9.
     */
    public Long validateAndGetGroupIdForWorkOrderAPI (JSONObject groupJSON, Long siteId, Long currentGroupId) throws Exception {
        Long groupId = groupJSON.optLong("id", -1L);
	String groupName = groupJSON.optString("name", null);
	siteId = ServiceDeskUtil.getInstance().getReferedSiteID(siteId, 4);

	Long groupIdToReturn = null;
	if (!groupId.equals(-1L)) {
	    DataObject activeQueueDO = getAllQueuesDO(siteId);
	    Criteria cr = new Criteria(Column.getColumn("QueueDefinition","QUEUEID"),groupId,0);
	    Row row = activeQueueDO.getRow("QueueDefinition", cr);
	    if (row != null) {
		groupIdToReturn = groupId;
	    }
	} 
	
	if(groupIdToReturn == null && groupName!=null) {
	    DataObject activeQueueDO = getAllQueuesDO(siteId);
	    Criteria cr = new Criteria(Column.getColumn("QueueDefinition","QUEUENAME"),groupName,0,false);
	    Row row = activeQueueDO.getRow("QueueDefinition", cr);
	    if (row != null) {
		groupIdToReturn = (Long)row.get("QUEUEID");
	    }
	    if(groupIdToReturn == null && currentGroupId!=null) {
		DataObject allQueueDO = getAllQueuesDO(siteId, false);
		cr = new Criteria(Column.getColumn("QueueDefinition","QUEUEID"),currentGroupId,0);
		row = allQueueDO.getRow("QueueDefinition", cr);
		if(row != null) {
		   String currentGroupName = (String) row.get("QUEUENAME");
		   if(groupName.equalsIgnoreCase(currentGroupName)){
		       groupIdToReturn = currentGroupId;
		   }
		}
	    }
	}
	return groupIdToReturn;
    }
    
    /**
     * Differs from validateAndGetGroupIdForWorkOrderAPI in two ways. A given ID equal to
     * currentGroupId is kept even when that group is not active in the site. The name is consulted
     * only when no ID is given. Example: ID 12 with current group 12, now deleted, returns 12,
     * where the work order variant returns null without a matching name.
     */
    public Long validateAndGetGroupIdForAPI (JSONObject groupJSON, Long siteId, Long currentGroupId) throws Exception {
        Long groupId = groupJSON.optLong("id", -1L);
	String groupName = groupJSON.optString("name", null);
	siteId = ServiceDeskUtil.getInstance().getReferedSiteID(siteId, 4);

	Long groupIdToReturn = null;
	if (!groupId.equals(-1L)) {
		if(groupId.equals(currentGroupId)){
			groupIdToReturn = currentGroupId;
		}
	    DataObject activeQueueDO = getAllQueuesDO(siteId);
	    Criteria cr = new Criteria(Column.getColumn("QueueDefinition","QUEUEID"),groupId,0);
	    Row row = activeQueueDO.getRow("QueueDefinition", cr);
	    if (row != null) {
		groupIdToReturn = groupId;
	    }
	} 
	
	else if(groupName!=null) {
	    DataObject activeQueueDO = getAllQueuesDO(siteId);
	    Criteria cr = new Criteria(Column.getColumn("QueueDefinition","QUEUENAME"),groupName,0,false);
	    Row row = activeQueueDO.getRow("QueueDefinition", cr);
	    if (row != null) {
		groupIdToReturn = (Long)row.get("QUEUEID");
	    }
	    if(groupIdToReturn == null && currentGroupId!=null) {
		DataObject allQueueDO = getAllQueuesDO(siteId, false);
		cr = new Criteria(Column.getColumn("QueueDefinition","QUEUEID"),currentGroupId,0);
		row = allQueueDO.getRow("QueueDefinition", cr);
		if(row != null) {
		   String currentGroupName = (String) row.get("QUEUENAME");
		   if(groupName.equalsIgnoreCase(currentGroupName)){
		       groupIdToReturn = currentGroupId;
		   }
		}
	    }
	}
	return groupIdToReturn;
    }
    
    /**
     * Includes deleted groups of all sites. Returns null for a null or unknown ID, otherwise an
     * object with id and name.
     */
    public JSONObject getTrimmedSupportGroupForAPI(Long groupId, Boolean selectAll) throws Exception {
        JSONObject groupJSON = null;
        if(groupId != null) {
            String groupName = null;
            Hashtable allQueue = getAllQueues(-1L, false);
            if (groupId != null && (allQueue.containsKey(groupId))) {
                groupName = (String)allQueue.get(groupId);
            }
            if(groupName != null) {
                groupJSON = new JSONObject().put("id", groupId).put("name", groupName); // No I18N
            }
        }
        return groupJSON;
    }

    /**
     * Null rows are skipped. A null key or value makes Hashtable.put throw NullPointerException.
     */
    private Hashtable getAsHashtable(DataObject dObject,String iterateTableName,String keyColumn, String valueColumn) throws Exception{
        Hashtable users=new Hashtable();
        Iterator it=dObject.getRows(iterateTableName);
    
        while(it.hasNext()){
                Row row=(Row)it.next();
                if(row!=null){
                    users.put((Long)row.get(keyColumn), (String)row.get(valueColumn));
                }
        }
    
        return users;
    }
    
    /**
     * Uses the cache that also holds deleted groups, so a deleted group still resolves. The ID
     * must be present there for getRow to return a row.
     */
    public Long getSiteIDForQueueID(Long queueID) throws Exception{
    	Long toReturn = null;
    	DataObject dObj = this.getAllQueuesDOFromCache(false);
    	if(dObj != null){
    		Row row = dObj.getRow("QueueDefinition",new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueID, 0));
    		toReturn = row.getLong("SITEID");
    	}
    	return  toReturn;
    }

    /**
     * Checks the group of a request bean against its site. It skips when the bean has no group, or
     * on update when the diff changes neither site nor group. Otherwise it resolves the group by
     * ID or name and throws SITE_GROUP_MISMATCH when none fits. It then replaces the bean's group
     * with one holding only the resolved ID.
     */
    public void validateSG(Map<String, FieldDiff> diff, EntityBeanObject newBean, EntityOperation operation) throws Exception {
        if(newBean.isNull("group") || (EntityOperation.UPDATE.equals(operation) && diff !=null && !diff.containsKey("site") && !diff.containsKey("group"))){
            return;
        }
        Long siteID = newBean.optJSONObject("site") != null ? newBean.getEntityBeanObject("site").getId() : null;
        JSONObject groupJson = newBean.optJSONObject("group");
        // No current group is passed, so the fallback to the current group's name never applies
        // here.
        Long groupId = qUtil.validateAndGetGroupIdForWorkOrderAPI(groupJson, siteID, null);
        if(groupId == null){
            throw new SDPAPIException(APICodes.CodeEnum.SITE_GROUP_MISMATCH.getCode());
        }
        newBean.merge(new JSONObject().put("group", new JSONObject().put("id", groupId)));
    }
}
