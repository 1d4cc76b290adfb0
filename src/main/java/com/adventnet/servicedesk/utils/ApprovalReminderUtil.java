/*
 * Finds pending approvals and clarifications whose reminder time has passed, e-mails the people
 * involved, records history and schedules the next reminder, for requests, changes, releases,
 * purchase orders and purchase requests. The pieces form a pipeline: a pending*ApprovalDo method
 * runs the module's pending SQL widened with the ApprovalReminder join and filters; a
 * get*PendingApprover method turns that result into a map of entity id to approver display names,
 * plus a "Contact" entry listing the distinct e-mails; sendReminderMail mails those contacts;
 * addHistoryFor* writes one history entry per entity id; and update*ReminderCount moves each
 * reminder forward one day and raises its count. The thread-local "reminder_module" value chooses
 * clarification mode or approval mode in sending, querying and approver resolution, and the
 * thread-local helpdesk id scopes the query and the reminder limit.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

/**
 * Concrete reminder utility that supplies the templates, sending, reminder times and removal that
 * its superclass declares, and adds module-specific query, approver and history helpers on top.
 */
public class ApprovalReminderUtil extends AEApprovalReminderUtil {
   
    /**
     * Lazily created shared instance handed out by getInstance; it stays null until the first
     * call.
     */
    private static ApprovalReminderUtil apprRem=null;
	/**
	 * Most methods below log their failures here at INFO level and return a default, so callers
	 * often see null, false or an empty result instead of an exception.
	 */
	private Logger logger = Logger.getLogger(ApprovalReminderUtil.class.getName());

    public ApprovalReminderUtil() throws Exception {
    }
    /**
     * Builds the instance on the first call and returns the same object on every later call.
     */
    public static ApprovalReminderUtil getInstance() throws Exception{
        if (apprRem == null) {
			apprRem = new ApprovalReminderUtil();
		}
        return apprRem;
    }
   
    @Override
     public String[] getApprovalReminderNotification() throws Exception
    {
      // Index 0 holds the subject and index 1 the content; both stay empty strings when no
      // "ApprovalReminder" template is found.
      String[] approvalDesc = {"","" };
     
      DataObject dob = NotificationUtil.getInstance().getNotificationDetails("ApprovalReminder");
      if(dob!=null && !dob.isEmpty())
      {
        // Only the template's NotificationContent row is read, for its SUBJECT and CONTENT.
        Row nRow = dob.getRow("NotificationContent");
        approvalDesc[0] = (String) nRow.get("SUBJECT");
	approvalDesc[1] = (String) nRow.get("CONTENT");	 
      }
      
      return approvalDesc;
    }
    
        @Override
     public String[] getApprovalClarificationReminderNotification() throws Exception
    {
      // Same shape as getApprovalReminderNotification, but it reads the
      // "ApprovalClarificationReminder" template.
      String[] approvalDesc = {"","" };
     
      DataObject dob = NotificationUtil.getInstance().getNotificationDetails("ApprovalClarificationReminder");
      if(dob!=null && !dob.isEmpty())
      {
        Row nRow = dob.getRow("NotificationContent");
        approvalDesc[0] = (String) nRow.get("SUBJECT");
	approvalDesc[1] = (String) nRow.get("CONTENT");	 
      }
      
      return approvalDesc;
    }

    @Override
  public boolean sendReminderMail(ArrayList contactList) throws Exception{
       // Becomes true when at least one send returns a non-null result; an empty contact list
       // leaves it false.
       boolean isApprovalRemMailSent = false;
      try {
          // When the thread-local value is absent the mode defaults to "Approval"; only the exact
          // string "Clarification" picks the clarification template.
          String reminder_module = MDHThreadLocal.getAdditionalInfo("reminder_module") != null? (String)MDHThreadLocal.getAdditionalInfo("reminder_module") : "Approval";
          
          String notification_template = "Clarification".equals(reminder_module) ? "ApprovalClarificationReminder" : "ApprovalReminder";
          // No null check is made here, so a missing template raises an exception that the outer
          // catch logs, and the method returns false without sending anything.
          DataObject dob = NotificationUtil.getInstance().getNotificationDetails(notification_template);
          Row nRow = dob.getRow("NotificationContent");
	  String subject = (String) nRow.get("SUBJECT");
	  String desc = (String) nRow.get("CONTENT");
     		
          StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(HdServiceDeskUtil.getInstance().getSDWebUrl());
          link.append("/HomePage.do?view_type=my_view");
	  // The same URL serves as both the href and the visible text of the anchor.
	  String pendingUrl = "<a href='"+link.toString()+"'>"+link.toString()+"</a>";
	  // Both placeholders receive the same anchor, so templates can use either name for the
	  // pending-approvals link.
	  desc = desc.replaceAll("\\$MyPendingApprovalLink",pendingUrl);
	  desc = desc.replaceAll("\\$HomePage",pendingUrl);
          
                       // The content type falls back to plain text when HTML notifications are
                       // off; the anchor markup is inserted into the body in both cases.
                       String contenttype = "text/html";
     if(!(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification())){
            contenttype = "text/plain";
            }
          
    
     
          // Each list element is cast to String and used as a recipient e-mail address, so the
          // list must hold address strings.
          for(int i=0;i<contactList.size();i++)
		{
		// Each recipient starts from the shared, link-filled body so that one contact's names
		// never carry into the next contact's mail.
		String tempDesc = desc;
                String email = (String) contactList.get(i);
		// The user data is looked up by e-mail address; if the matching rows are absent, the name
		// getters below receive null and return empty strings.
		DataObject userDO = getUserDO(email);
		// Matcher.quoteReplacement keeps any "$" or "\" in a name literal, so replaceAll does not
		// read it as a group reference.
		if(tempDesc.contains("$FullName")){
			// $FullName takes the AaaUser FIRST_NAME value through getFullName, while the three
			// placeholders below read the SDUser name columns.
			tempDesc = tempDesc.replaceAll("\\$FullName",Matcher.quoteReplacement(getFullName(userDO.getRow("AaaUser"))));
		}
		if(tempDesc.contains("$FirstName")){
			tempDesc = tempDesc.replaceAll("\\$FirstName",Matcher.quoteReplacement(getFirstName(userDO.getRow("SDUser"))));
		}
		if(tempDesc.contains("$MiddleName")){
			tempDesc = tempDesc.replaceAll("\\$MiddleName",Matcher.quoteReplacement(getMiddleName(userDO.getRow("SDUser"))));
		}
		if(tempDesc.contains("$LastName")){
			tempDesc = tempDesc.replaceAll("\\$LastName",Matcher.quoteReplacement(getLastName(userDO.getRow("SDUser"))));
		}
                // Failures are caught per recipient, so one failed send is logged and the loop
                // moves on to the remaining contacts.
                try{
                // The flag is set once, on the first non-null result; later results do not change
                // it.
                if (NotificationFactory.getInstance().sendMailNotification(email, subject, tempDesc,null,contenttype)!=null && !isApprovalRemMailSent) {
                    isApprovalRemMailSent = true;
                }
                }
                catch (Exception ex) {
               logger.log(Level.INFO, "Exception while sending approval reminder to :{0}", email);
               ex.printStackTrace();
                }
           }
          
      }
      catch (Exception ex) {
               logger.log(Level.INFO, "Exception while sending approval reminder for pending approvals :{0}", ex);
      }
        return isApprovalRemMailSent;
  }
  
  
  /**
   * Returns the AaaUser FIRST_NAME column, or "" when the row or the value is null; it is used for
   * the $FullName placeholder.
   */
  public String getFullName(Row row) throws Exception{
		String fullName = "";
		if(row!=null){
			fullName = (String) row.get("FIRST_NAME");
		}
		fullName = (fullName==null?"":fullName);
		return fullName;
	}
	
	/**
	 * Returns SDUser FIRSTNAME, or "" for a null row or a null value.
	 */
	public String getFirstName(Row row) throws Exception{
		String firstName = "";
		if(row!=null){
			firstName = (String) row.get("FIRSTNAME");
		}
		firstName = (firstName==null?"":firstName);
		return firstName;
	}
	/**
	 * Returns SDUser MIDDLENAME, or "" for a null row or a null value.
	 */
	public String getMiddleName(Row row) throws Exception{
		String middleName = "";
		if(row!=null){
			middleName = (String) row.get("MIDDLENAME");
		}
		middleName = (middleName==null?"":middleName);
		return middleName;
	}
	/**
	 * Returns SDUser LASTNAME, or "" for a null row or a null value.
	 */
	public String getLastName(Row row) throws Exception{
		String lastName = "";
		if(row!=null){
			lastName = (String) row.get("LASTNAME");
		}
		lastName = (lastName==null?"":lastName);
		return lastName;
	}
  
  /**
   * Fetches the AaaUser and SDUser name columns of every user whose contact e-mail or requester
   * e-mail equals the given address; sendReminderMail reads one row per table from the result.
   */
  public DataObject getUserDO(String emailId) throws Exception{
		SelectQueryImpl userSQImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
		userSQImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		userSQImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		userSQImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		userSQImpl.addSelectColumn(Column.getColumn("SDUser", "FIRSTNAME"));
		userSQImpl.addSelectColumn(Column.getColumn("SDUser", "MIDDLENAME"));
		userSQImpl.addSelectColumn(Column.getColumn("SDUser", "LASTNAME"));

		// Two left-join chains are used: AaaUser to AaaUserContactInfo to AaaContactInfo reaches
		// the contact e-mail, and AaaUser to SDUser to RequesterEMailIDs reaches the extra
		// requester addresses, so a match on either chain selects the user.
		Join userSQjoin = new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
		userSQImpl.addJoin(userSQjoin);
		Join userContactSQjoin = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN);
		userSQImpl.addJoin(userContactSQjoin);
		Join sduserJoin = new Join("AaaUser","SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.LEFT_JOIN);
			userSQImpl.addJoin(sduserJoin);			
		Join reqEmailSQjoin = new Join("SDUser", "RequesterEMailIDs", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
		userSQImpl.addJoin(reqEmailSQjoin);

		// The two e-mail conditions are combined with OR and use the same trailing flag, so both
		// address sources are matched alike.
		Criteria emailCriteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailId, QueryConstants.EQUAL,false);
		emailCriteria = emailCriteria.or(new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"), emailId, QueryConstants.EQUAL,false));
		userSQImpl.setCriteria(emailCriteria);
		return ((DataAccessUtil.getInstance().get(userSQImpl)));
	}
  
  /**
   * Writes one change history entry per change id key in the map produced by
   * getChangePendingApprover; the "Contact" key holds the e-mail list and is skipped. Each change
   * is saved with its own add call, so an error partway through leaves the earlier entries stored.
   */
  public void addHistoryForChange(HashMap map) throws Exception{
       Iterator entries = map.entrySet().iterator();
       while(entries.hasNext()){
        Map.Entry entry = (Map.Entry) entries.next();
         // The keys are Long entity ids; they go through toString here and are parsed back with
         // Long.valueOf below.
         String key = entry.getKey().toString();
          if(!(key.equals("Contact"))){
          String mailIds = (String)entry.getValue();
             DataObject stHistoryDO = ResourcesUtil.getInstance().constructDataObject();
           // The history row records the APPROVAL_REMINDER operation in the Change module, passing
           // a fixed 1L as its second argument.
           Row historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(Long.valueOf(key), 1L, "APPROVAL_REMINDER","Change");
            // The new history id is read back so that the diff row added next links to this
            // history row.
            Object hisId = historyRow.get("HISTORYID");
          stHistoryDO.addRow(historyRow);
          // The diff row records the reminded approver names as the new CAB_MEMBER value, with an
          // empty old value.
          stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId, "CAB_MEMBER", "", mailIds, "Change"));
          ResourcesUtil.getInstance().add(stHistoryDO);
          }
       }
  }
  
    /**
     * Same walk as addHistoryForChange, but every request history row goes into one
     * WritableDataObject that is saved once at the end, and the approver names go into DESCRIPTION
     * instead of a diff row.
     */
    public void addHistoryForRequest(HashMap map) throws Exception {
        Iterator entries = map.entrySet().iterator();
	WritableDataObject hisdaob = new WritableDataObject();
        while(entries.hasNext()){
            Map.Entry entry = (Map.Entry) entries.next();
            String key = entry.getKey().toString();
            if(!(key.equals("Contact"))){
            String mailIds = (String)entry.getValue();
            Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(Long.valueOf(key), Long.valueOf(1), "ApprovalReminder");
	    hisRow.set("DESCRIPTION",mailIds);
            hisdaob.addRow(hisRow);
            }
        }
    ResourcesUtil.getInstance().add(hisdaob);
    }
  @Override
    public  Long getApprovalRemindTime(Long apprSentTime,Long siteId) throws Exception{
        // The day count comes from the DaysToTakeAction global config entry for APPROVAL_REMINDER;
        // a non-numeric value throws NumberFormatException to the caller.
        String daysToTake=GlobalConfigUtil.getInstance().getGlobalConfigValue("DaysToTakeAction","APPROVAL_REMINDER");
        // Days become milliseconds in long arithmetic, for example "2" gives 2*24*60*60*1000 =
        // 172,800,000.
        long dueByDelta=Long.parseLong(daysToTake)*24*60*60*1000;
	return getApprovalRemindTime(apprSentTime, siteId, Long.valueOf(dueByDelta));
    }
    
    public Long getApprovalRemindTime(Long apprSentTime,Long siteId,Long dueByDelta) throws Exception{
        // The due time is worked out by SLAUtil.findTime from the start time, the delta and the
        // site; the three Boolean arguments are fixed, so every caller gets the same mode.
        return SLAUtil.getInstance().findTime(apprSentTime,dueByDelta,siteId,Boolean.TRUE,Boolean.FALSE,Boolean.FALSE);
    }
    @Override
    public  Long getApprovalClarificationRemindTime(Long apprSentTime,Long siteId) throws Exception{
        // Uses the APPROVAL_CLARIFICATION_REMINDER day count and then the same three-argument
        // computation as approval reminders.
        String daysToTake=GlobalConfigUtil.getInstance().getGlobalConfigValue("DaysToTakeAction","APPROVAL_CLARIFICATION_REMINDER");
        long dueByDelta=Long.parseLong(daysToTake)*24*60*60*1000;
	return getApprovalRemindTime(apprSentTime, siteId, Long.valueOf(dueByDelta));
    }

    /**
     * Returns the maximum number of approval reminders for the helpdesk, or null for no limit. A
     * number is returned only when NotificationLimitEnabled is "true" for that helpdesk; any
     * exception while reading is logged and also gives null, so getModifiedDOwithApprovalReminder
     * then applies no cap.
     */
    public Long getReminderCount(Long helpDeskId) {
        Long ReminderCout= null;
        try {
            // The superclass's reminder config is filtered in memory by parameter name and
            // helpdesk id.
            DataObject dob = AEApprovalReminderUtil.getInstance().getApprovalReminderConfig();
           Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "NotificationLimitEnabled", QueryConstants.EQUAL);
           Criteria helpDesk = new Criteria(Column.getColumn("GlobalConfig", "HELPDESKID"), helpDeskId, QueryConstants.EQUAL);
           crit = crit.and(helpDesk);
           String reminderLimitEnabled = (String) dob.getRow("GlobalConfig", crit).get("PARAMVALUE");
           // The comparison is exact, so only the lowercase string "true" turns the limit on.
           if(reminderLimitEnabled !=null && "true".equals(reminderLimitEnabled)) {
                Criteria countCrit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "NotificationLimit", QueryConstants.EQUAL);
                // The NotificationLimit value for the same helpdesk is parsed as a Long, for
                // example "3" gives 3.
                ReminderCout = Long.valueOf((String)dob.getRow("GlobalConfig", countCrit.and(helpDesk)).get("PARAMVALUE"));
           }
           
        } catch (Exception e) {
             logger.log(Level.INFO, "Exception getting Reminder count from db : {0}",e);
        }
        return ReminderCout;
    }
    
        /**
         * Same rules as getReminderCount, but it reads the clarification reminder config; it is
         * used when the reminder module is "Clarification".
         */
        public Long getClarificationReminderCount(Long helpDeskId) {
        Long ReminderCout= null;
        try {
            DataObject dob = AEApprovalReminderUtil.getInstance().getApprovalClarificationReminderConfig();
           Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "NotificationLimitEnabled", QueryConstants.EQUAL);
           Criteria helpDesk = new Criteria(Column.getColumn("GlobalConfig", "HELPDESKID"), helpDeskId, QueryConstants.EQUAL);
           crit = crit.and(helpDesk);
           String reminderLimitEnabled = (String) dob.getRow("GlobalConfig", crit).get("PARAMVALUE");
           if(reminderLimitEnabled !=null && "true".equals(reminderLimitEnabled)) {
                Criteria countCrit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "NotificationLimit", QueryConstants.EQUAL);
                ReminderCout = Long.valueOf((String)dob.getRow("GlobalConfig", countCrit.and(helpDesk)).get("PARAMVALUE"));
           }
           
        } catch (Exception e) {
             logger.log(Level.INFO, "Exception getting Reminder count from db : {0}",e);
        }
        return ReminderCout;
    }

    /**
     *
     * @param dob DataObject of pending purchase request approvals
     * @return map of purchase request id to pending approver names, with the approver e-mails under "Contact"
     * @throws java.lang.Exception
     */
    public HashMap getPRPendingApprovers(DataObject dob) throws Exception {
        return getModulePendingApprover(dob, "PurchaseRequest", "REQUESTID", "PR_ApprovalLevel");
    }

    /**
     * Each get*PendingApprover wrapper passes its module's base table, primary key column and
     * level mapping table to getModulePendingApprover.
     */
    public HashMap getPOPendingApprovers(DataObject dob) throws Exception {
        return getModulePendingApprover(dob, "PurchaseOrder", "PURCHASEORDERID", "Purchase_ApprovalLevel");
    }

    /**
     * For WorkOrder, getModulePendingApprover also checks the request's overall approval status in
     * approval mode.
     */
    public HashMap getRequestPendingApprovers(DataObject dob) throws Exception {
        return getModulePendingApprover(dob, "WorkOrder", "WORKORDERID", "Request_ApprovalLevel");
    }

    public HashMap getChangePendingApprover(DataObject dob) throws Exception {
        return getModulePendingApprover(dob, "ChangeDetails", "CHANGEID", "Change_ApprovalLevel");
    }

    /**
     * Starts from an empty data object; if the query fails the exception is logged and that empty
     * object is returned, or null if even its construction failed.
     */
    public DataObject pendingReqApprovalDo() {
        DataObject pendingDob = null;
        try {
            pendingDob = ResourcesUtil.getInstance().constructDataObject();
            // The base pending service request SQL from ApprovalUtil is widened with the reminder
            // join and filters for the WorkOrder table.
            SelectQuery sq = ApprovalUtil.getInstance().getPendingServiceRequestSql(null, true);
            pendingDob = getModifiedDOwithApprovalReminder(sq, "WorkOrder");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting pending Request DO ", e);
        }
        return pendingDob;
    }

    public DataObject pendingChangeApprovalDo() {
        DataObject pendingDob = null;
        try {
            pendingDob = ResourcesUtil.getInstance().constructDataObject();
            // The pending change SQL is widened with the ChangeDetails helpdesk filter; errors are
            // handled as in pendingReqApprovalDo.
            SelectQuery sq = ApprovalUtil.getInstance().getPendingChangeSql(null);
            pendingDob = getModifiedDOwithApprovalReminder(sq, "ChangeDetails");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting pending change DO ", e);
        }
        return pendingDob;
    }

    public DataObject pendingPOApprovalDo() {
        DataObject pendingDob = null;
        try {
            pendingDob = ResourcesUtil.getInstance().constructDataObject();
            // The pending purchase order SQL comes from PurchaseRepository and is filtered on
            // PurchaseOrder.
            SelectQuery sq = new PurchaseRepository().pendingPOApprovalSql(null);
            pendingDob = getModifiedDOwithApprovalReminder(sq, "PurchaseOrder");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting pending change DO ", e);
        }
        return pendingDob;
    }

    public DataObject pendingPRApprovalDo() {
        DataObject pendingDob = null;
        try {
            pendingDob = ResourcesUtil.getInstance().constructDataObject();
            // The pending purchase approval SQL comes from PurchaseRepository and is filtered on
            // PurchaseRequest.
            SelectQuery sq = new PurchaseRepository().pendingPurchaseApprovalSql(null);
            pendingDob = getModifiedDOwithApprovalReminder(sq, "PurchaseRequest");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting pending change DO ", e);
        }
        return pendingDob;
    }

    /**
     * Schedules the next reminder for an approval, counting the configured approval days from now.
     * An existing row gets the new time and its count reset to 0; a new row gets only the id and
     * time, so its count is left to the table's default. Errors are logged rather than thrown.
     */
    public void updateApprovalRemindTime(Long approvalId, Long siteID) throws Exception {
        try {
            boolean isExist = checkReminderRowExist(approvalId);
            Long approvalReminderTime = getApprovalRemindTime(new Long(System.currentTimeMillis()), siteID);
            if (isExist) {
                UpdateQueryImpl up = new UpdateQueryImpl("ApprovalReminder");
                Criteria c = new Criteria(Column.getColumn("ApprovalReminder", "APPROVALID"), approvalId, QueryConstants.EQUAL);
                up.setCriteria(c);
                up.setUpdateColumn("APPR_REMIND_TIME", approvalReminderTime);
                up.setUpdateColumn("REMINDER_COUNT", 0L);
                ResourcesUtil.getInstance().update(up);
            } else {
                WritableDataObject wDO = new WritableDataObject();
                Row newRow = new Row("ApprovalReminder");
                newRow.set("APPROVALID", approvalId);
                newRow.set("APPR_REMIND_TIME", approvalReminderTime);
                wDO.addRow(newRow);
                ResourcesUtil.getInstance().add(wDO);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while updating approval remind tiime ", ex);
        }
    }

    /**
     * Returns true when at least one ApprovalReminder row has this approval id.
     */
    public boolean checkReminderRowExist(Long approvalid) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ApprovalReminder"));
        sq.addSelectColumn(Column.getColumn("ApprovalReminder", "*"));
        Criteria c = new Criteria(Column.getColumn("ApprovalReminder", "APPROVALID"), approvalid, QueryConstants.EQUAL);
        sq.setCriteria(c);
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        return dob != null && !dob.isEmpty();
    }

    @Override
    public void removeApprovalReminder(Long approvalId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ApprovalReminder", "APPROVALID"), approvalId, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(criteria);

    }

    /**
     * Each update*ReminderCount wrapper passes its mapping table; for request, change and release,
     * updateApprovalReminderCounter also uses that table to look up the entity's site.
     */
    public void updateReqReminderCount(DataObject dob) throws Exception {
        updateApprovalReminderCounter(dob, "Request_ApprovalLevel");
    }

    public void updateChangeReminderCount(DataObject dob) throws Exception {
        updateApprovalReminderCounter(dob, "Change_ApprovalLevel");
    }

    public void updatePOReminderCount(DataObject dob) throws Exception {
        updateApprovalReminderCounter(dob, "Purchase_ApprovalLevel");
    }

    public void updatePRReminderCount(DataObject dob) throws Exception {
        updateApprovalReminderCounter(dob, "PR_ApprovalLevel");
    }
    
    /**
     * Returns REMINDER_COUNT from the approval's reminder row, or 0 when no row exists.
     */
    public Long getApprovalReminderCount(Long approvalId) throws Exception{
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ApprovalReminder"));
        sq.addSelectColumn(Column.getColumn("ApprovalReminder", "*"));
        Criteria c = new Criteria(Column.getColumn("ApprovalReminder", "APPROVALID"), approvalId, QueryConstants.EQUAL);
        sq.setCriteria(c);
        DataObject dob = DataAccessUtil.getInstance().get(sq);
            if(dob!= null && !dob.isEmpty()){
              return (Long) dob.getFirstValue("ApprovalReminder", "REMINDER_COUNT");
            }
        return 0L;
    }

    /**
     * Same pattern as pendingReqApprovalDo, using the pending release SQL and the ReleaseDetails
     * table.
     */
    public DataObject pendingReleaseApprovalDo() {
        DataObject pendingDob = null;
        try {
            pendingDob = ResourcesUtil.getInstance().constructDataObject();
            SelectQuery sq = ApprovalUtil.getInstance().getPendingReleaseSql(null);
            pendingDob = getModifiedDOwithApprovalReminder(sq, "ReleaseDetails");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting pending release DO ", e);
        }
        return pendingDob;
    }
    
    /**
     * Releases use the ReleaseApprovalLevel mapping table with the RELEASEID key.
     */
    public HashMap getReleasePendingApprover(DataObject dob) throws Exception {
        return getModulePendingApprover(dob, "ReleaseDetails", "RELEASEID", "ReleaseApprovalLevel");
    }
    
        public void updateReleaseReminderCount(DataObject dob) throws Exception {
        updateApprovalReminderCounter(dob, "ReleaseApprovalLevel");
    }
        /**
         * Same as addHistoryForRequest, but the rows are built through ReleaseUtil with the
         * APPROVAL_REMINDER operation.
         */
        public void addHistoryForRelease(HashMap map) throws Exception {
        Iterator entries = map.entrySet().iterator();
        WritableDataObject hisdaob = new WritableDataObject();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String key = entry.getKey().toString();
            if (!(key.equals("Contact"))) {
                String mailIds = (String) entry.getValue();
                Row hisRow = ReleaseUtil.getInstance().createHistoryRow(Long.valueOf(key), 1L, "APPROVAL_REMINDER");
                hisRow.set("DESCRIPTION", mailIds);
                hisdaob.addRow(hisRow);
            }
        }
        ResourcesUtil.getInstance().add(hisdaob);
    }

    /**
     * Adds the reminder join and filters to a module's pending-approval query and runs it. Only
     * approvals whose reminder time is earlier than now are kept; approvals without an
     * ApprovalReminder row have a null time after the left join, so SQL comparison drops them.
     */
    private DataObject getModifiedDOwithApprovalReminder(SelectQuery sq, String baseTable) throws Exception {
        // The module query's existing criteria are read first so that the reminder filters are
        // combined with them rather than replacing them.
        Criteria c = sq.getCriteria();
        sq.addSelectColumn(Column.getColumn("ApprovalReminder", "*"));
        Join j6 = new Join("ApprovalDetails", "ApprovalReminder", new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, Join.LEFT_JOIN);
        sq.addJoin(j6);
        Criteria timeCrit = new Criteria(Column.getColumn("ApprovalReminder", "APPR_REMIND_TIME"), System.currentTimeMillis(), QueryConstants.LESS_THAN);
        c = c.and(timeCrit);
        // The mode and helpdesk are taken from the thread, so the caller must set both before
        // calling.
        String reminder_module = (String)MDHThreadLocal.getAdditionalInfo("reminder_module");
        Long helpDeskId = MDHThreadLocal.getHelpdesk();
        
        Criteria helpdesk_crit = new Criteria(Column.getColumn(baseTable, "HELPDESKID"), helpDeskId, QueryConstants.EQUAL);
        
        Criteria clarif_crit = null;
        Long status_id;
        Long reminderCount;
        // Clarification mode targets approvals in "Pending Clarification" status and uses the
        // clarification reminder limit.
        if("Clarification".equals(reminder_module)){
            status_id = ApprovalUtil.getInstance().getApprStatusId("Pending Clarification");
            reminderCount = getClarificationReminderCount(helpDeskId);
            // ApprovalReminder.CLARIFICATIONID links to the ApprovalClarification comment, and
            // Clarification_To_User supplies the users that getModulePendingApprover later mails.
            Join j7 = new Join("ApprovalReminder", "ApprovalClarification", new String[]{"CLARIFICATIONID"}, new String[]{"COMMENTID"}, Join.LEFT_JOIN);
            sq.addJoin(j7);
            Join j8 = new Join("ApprovalClarification", "Clarification_To_User", new String[]{"COMMENTID"}, new String[]{"COMMENTID"}, Join.LEFT_JOIN);
            sq.addJoin(j8);
            sq.addSelectColumn(Column.getColumn("ApprovalClarification", "*"));
            sq.addSelectColumn(Column.getColumn("Clarification_To_User", "*"));
            // Only reminders tied to a clarification that is not yet resolved are selected.
            clarif_crit = new Criteria(Column.getColumn("ApprovalReminder", "CLARIFICATIONID"), null, QueryConstants.NOT_EQUAL);
            clarif_crit = clarif_crit.and(new Criteria(Column.getColumn("ApprovalClarification", "IS_RESOLVED"), false, QueryConstants.EQUAL));          
        }
        else{
            status_id = ApprovalUtil.getInstance().getApprStatusId("Pending Approval");
            reminderCount = getReminderCount(helpDeskId);
            // Approval mode selects only reminders with no clarification id, so the two modes pick
            // disjoint reminder rows.
            clarif_crit = new Criteria(Column.getColumn("ApprovalReminder", "CLARIFICATIONID"), null, QueryConstants.EQUAL);
        }
        // The approval level and the individual approval must both carry the pending status id for
        // the chosen mode.
        Criteria crit = new Criteria(Column.getColumn("ApprovalLevel", "status_id"), status_id, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), status_id, QueryConstants.EQUAL));
        crit = crit.and(clarif_crit);
        // With a limit of 3, rows whose count is 0, 1 or 2 are selected; after the third reminder
        // raises the count to 3 the row drops out.
        if (reminderCount != null) {
            Criteria cr = new Criteria(Column.getColumn("ApprovalReminder", "REMINDER_COUNT"), reminderCount, QueryConstants.LESS_THAN);
            crit = crit.and(cr);
        }
        crit = crit.and(helpdesk_crit);
        // A null base criteria is handled here by using the reminder filters alone.
        c = c != null ? c.and(crit) : crit;
        sq.setCriteria(c);
        return ResourcesUtil.getInstance().get(sq);
    }

    /**
     * Builds, for each entity row in the data object, a comma-separated list of approver display
     * names keyed by its Long id, plus one "Contact" key holding an ArrayList of distinct e-mail
     * addresses across all entities. It returns null for a null or empty input, and entities with
     * no resolvable e-mail get no key.
     */
    private HashMap getModulePendingApprover(DataObject dob, String moduleBaseTable, String modulePKColumn, String mappingTable) throws Exception {
        String reminder_module = (String)MDHThreadLocal.getAdditionalInfo("reminder_module");
        if (dob != null && !dob.isEmpty()) {
            Iterator moduleItr = dob.getRows(moduleBaseTable);
            Set userEmail = new HashSet();
            // The names are collected per entity and cleared after each one, while the e-mail set
            // keeps growing across the whole run.
            ArrayList listOfUserNames = new ArrayList();
            HashMap moduleApprovalReminderMap = new HashMap();
            while (moduleItr.hasNext()) {
                Row moduleRow = (Row) moduleItr.next();
                Long moduleid = (Long) moduleRow.get(modulePKColumn);
                Criteria c1 = new Criteria(Column.getColumn(mappingTable, "EntityID"), moduleid, QueryConstants.EQUAL);
                // The in-memory join keeps only the levels whose mapping row's EntityID equals the
                // current entity.
                Join doJoin = new Join("ApprovalLevel", mappingTable, new String[]{"id"}, new String[]{"LevelID"}, Join.LEFT_JOIN);
                Iterator levelItr = dob.getRows("ApprovalLevel", c1, doJoin);
                while (levelItr.hasNext()) {
                    Row levelRow = (Row) levelItr.next();
                    Long levelId = (Long) levelRow.get("id");
                    Criteria c2 = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelId, QueryConstants.EQUAL);
                    Iterator emailItr = dob.getRows("ApprovalDetails", c2);
                    String email = "";
                    String userName = "";
                    while (emailItr.hasNext()) {
                        Row emailRow = (Row) emailItr.next();
                        Long approvalId = emailRow.getLong("APPROVALID");
                        // In clarification mode the recipients are the clarification's target
                        // users, not the approver.
                        if("Clarification".equals(reminder_module)){
                            Criteria cla1 = new Criteria(Column.getColumn("ApprovalClarification", "APPROVALID"), approvalId, QueryConstants.EQUAL);                           
                            Join claJoin = new Join("Clarification_To_User", "ApprovalClarification", new String[]{"COMMENTID"}, new String[]{"COMMENTID"}, Join.LEFT_JOIN);
                            Iterator clarifItr = dob.getRows("Clarification_To_User", cla1, claJoin);
                            // These are reset for each approval so that values from a previous
                            // approval are not reused.
                            email = "";
                            userName = "";
                            while (clarifItr.hasNext()) {                                
                                Row clarifRow = (Row) clarifItr.next();                                
                                Long userId = clarifRow.getLong("USER_ID");
                                email = ServiceDeskUtil.getInstance().getUserEMailID(userId);
                                if (email != null && !"".equals(email)) {
                                    userName = ServiceDeskUtil.getInstance().getUserName(userId);
                                    // The display form is "Name [address]", or the bare address
                                    // when the name is null or blank; duplicates are added only
                                    // once per entity.
                                    userName = userName == null || "".equals(userName.trim()) ? email : userName + " [" + email + "]";
                                    if (!listOfUserNames.contains(userName)) {
                                        listOfUserNames.add(userName);
                                    }
                                    userEmail.add(email);
                                }
                            }                           
                        }
                        else{
                            Long approverid = (Long) emailRow.get("APPROVERID");

                            // Because && binds tighter than ||, an approval is skipped when its
                            // approver id is null in any module, or when a WorkOrder's
                            // request-level approval status is not MultiLevelApprovalUtil.pending.
                            if (moduleBaseTable.equals("WorkOrder") && !(MultiLevelApprovalUtil.pending).equals(RequestMLAUtil.getInstance().getRequestApprovalStatus(moduleid)) || approverid == null) {
                                continue;
                            }
                            email = ServiceDeskUtil.getInstance().getUserEMailID(approverid);
                            if (email != null && !"".equals(email)) {
                                userName = ServiceDeskUtil.getInstance().getUserName(approverid);
                                userName = userName == null || "".equals(userName.trim()) ? email : userName + " [" + email + "]";
                                if (!listOfUserNames.contains(userName)) {
                                    listOfUserNames.add(userName);
                                }
                                userEmail.add(email);
                            }
                        }
                    }
                }
                if (!listOfUserNames.isEmpty()) {                   
                    // ArrayList.toString gives "[a, b]"; cutting off the first and last characters
                    // leaves "a, b" for the history entries.
                    String listStr = listOfUserNames.toString().substring(1, listOfUserNames.toString().length() - 1);
                    moduleApprovalReminderMap.put(moduleid, listStr);
                }
                listOfUserNames.clear();
            }
            if (!userEmail.isEmpty()) {
                // The "Contact" key sits alongside the Long entity keys, so map consumers have to
                // skip it by name, as the addHistoryFor* methods do.
                moduleApprovalReminderMap.put("Contact", new ArrayList(userEmail));
            }
            return moduleApprovalReminderMap;
        }
        return null;
    }

    /**
     * For each reminder row in the fetched data, it finds the approval's level and the module
     * mapping row, moves APPR_REMIND_TIME one day on from the old reminder time, and adds one to
     * REMINDER_COUNT. All changes are then saved in a single update; an exception before that
     * point is logged and nothing is saved.
     */
    private void updateApprovalReminderCounter(DataObject dob, String moduleMappingTable) throws Exception {
        try {
            Iterator apprItr = dob.getRows("ApprovalReminder");
            while (apprItr.hasNext()) {
                Row remindRow = (Row) apprItr.next();
                Long approvalId = (Long) remindRow.get("APPROVALID");
                Criteria c1 = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL);
                Join doJoin1 = new Join("ApprovalDetails", "ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"id"}, Join.LEFT_JOIN);
                // This is an in-memory lookup of the level row for this approval, through
                // ApprovalDetails.approval_level_id.
                Row r1 = dob.getRow("ApprovalLevel", c1, doJoin1);
                Long approvalLevelId = (Long) r1.get("id");
                Criteria c = new Criteria(Column.getColumn("ApprovalLevel", "id"), approvalLevelId, QueryConstants.EQUAL);
                Join doJoin = new Join("ApprovalLevel", moduleMappingTable, new String[]{"id"}, new String[]{"LevelID"}, Join.LEFT_JOIN);
                Row r = dob.getRow(moduleMappingTable, c, doJoin);
                // A reminder whose level has no row in this module's mapping table is left
                // unchanged, so only rows for the given module are advanced.
                if (r != null) {
                    Long oldRemindTime = (Long) remindRow.get("APPR_REMIND_TIME");
                    // A site id is found only for request, change and release mapping tables;
                    // purchase modules pass a null site to the time computation.
                    Long siteId = getSIteIdForModule(moduleMappingTable, r.getLong("EntityID"));
                    // One day is 24*60*60*1000 = 86,400,000 ms, which still fits in int arithmetic
                    // before widening to long.
                    long dueByDelta = 24 * 60 * 60 * 1000;
                    remindRow.set("APPR_REMIND_TIME", getApprovalRemindTime(oldRemindTime, siteId, Long.valueOf(dueByDelta)));
                    Long count = (Long) remindRow.get("REMINDER_COUNT");
                    remindRow.set("REMINDER_COUNT", Long.valueOf(count + 1));
                    dob.updateRow(remindRow);
                }
            }
            ResourcesUtil.getInstance().update(dob);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while updating approval Reminder Count {0}", ex);
        }

    }

    /**
     * Maps the mapping table name to the module's site lookup for the entity id, and returns null
     * for any other table name.
     */
    private Long getSIteIdForModule(String moduleMappingTable, Long entityID) throws Exception {
        Long siteId = null;
        if (moduleMappingTable.equals("Request_ApprovalLevel")) {
            siteId = WorkOrderUtil.getInstance().getWorkorderSiteId(entityID);
        } else if (moduleMappingTable.equals("Change_ApprovalLevel")) {
            siteId = ChangeManagementUtil.getInstance().getSIteIdForChange(entityID);
        } else if (moduleMappingTable.equals("ReleaseApprovalLevel")) {
            siteId = ReleaseUtil.getInstance().getSIteIdForRelease(entityID);
        }
        return siteId;
    }
}
