/*
 * Sends scheduled reminder mails to approvers whose approvals are still pending. It makes two
 * passes, "Approval" then "Clarification", and each pass walks the helpdesks that have that
 * reminder enabled. For each helpdesk it gathers the "Contact" entries from pending requests, and
 * from purchase orders, purchase requests, changes and releases when those modules are enabled,
 * into one set. It sends a single mail to that set, and only if the send succeeds does it update
 * reminder counts and history for each module that added contacts. Any exception ends the whole
 * run and is written to the system log as an error.
 */
package com.adventnet.servicedesk.helpdesk.approval.task;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.ApprovalReminderUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApprovalReminderTask  implements Task{
	private static Logger logger=Logger.getLogger(ApprovalReminderTask.class.getName());
	public void executeTask(final TaskContext taskcontext) {
		logger.log(Level.INFO,"Thread name is : {0}", Thread.currentThread().getName());
	try {
		logger.log(Level.INFO,"executing task ApprovalReminder : ");
		
		 ApprovalReminderUtil apprRemindUtil = ApprovalReminderUtil.getInstance();
		 // Each name becomes a pass; "Approval" selects approval-reminder helpdesks and the other
		 // name selects clarification-reminder helpdesks.
		 String[] reminders =  new String[] {"Approval","Clarification"};
		 for(int j=0;j<reminders.length;j++) {
			 String reminder_module = reminders[j];
			 // Set before the helpdesk list is fetched, so the module name is in place for every
			 // call of this pass.
			 MDHThreadLocal.setAdditionalInfo("reminder_module",reminder_module);
		 ArrayList helpDeskLsit =  "Approval".equals(reminder_module)?apprRemindUtil.getApprovalRemEnabledHelpDesks():apprRemindUtil.getApprovalClarificationRemEnabledHelpDesks();
		
		 if (!helpDeskLsit.isEmpty()) {
			 
			 for (int i = 0; i < helpDeskLsit.size(); i++) {
				 
			 Long helpDeskId = (Long) helpDeskLsit.get(i);
			 // Set before the pending queries so they run with this helpdesk's id in the
			 // thread-local.
			 MDHThreadLocal.setHelpdeskId(helpDeskId);
			 DataObject poDob=null;
			 DataObject prDob=null;
			 DataObject reqDob=null;
			 DataObject changeDob=null;
			 DataObject releaseDob=null;
			 HashMap pendingReqMap=null;
			 HashMap pendingPoMap=null;
			 HashMap pendingChangeMap=null;
			 HashMap pendingPrMap=null;
			 HashMap pendingReleaseMap=null;
			 // A set, so a contact pending in several modules, such as one request and one change,
			 // gets only one mail.
			 Set mailsToRemind = new HashSet();
			 boolean isPoApprover=false;
			 boolean isChangeApprover=false;
			 boolean isRequestApprover=false;
			 boolean isPrApprover=false;
			 boolean isApprovalRemMailSent=false;
			 boolean isReleaseApprover=false;
			 // Request approvals are checked for every helpdesk, whatever modules are enabled.
			 reqDob = apprRemindUtil.pendingReqApprovalDo();
		     pendingReqMap = apprRemindUtil.getRequestPendingApprovers(reqDob);
		       			
			if(pendingReqMap!=null && pendingReqMap.containsKey("Contact"))
			{
				mailsToRemind.addAll((ArrayList)pendingReqMap.get("Contact"));
				isRequestApprover=true;
			}
			// When Purchase is disabled, the PO and PR maps stay null and their flags stay false,
			// so neither count nor history is touched.
			if(ServiceDeskUtil.getInstance().isModuleEnabled("Purchase"))
			{
				
				poDob = apprRemindUtil.pendingPOApprovalDo();
			    pendingPoMap = apprRemindUtil.getPOPendingApprovers(poDob);
						
				if(pendingPoMap!=null && pendingPoMap.containsKey("Contact"))
				{
					mailsToRemind.addAll((ArrayList)pendingPoMap.get("Contact"));
					isPoApprover=true;
				}
				
				prDob = apprRemindUtil.pendingPRApprovalDo();
				pendingPrMap = apprRemindUtil.getPRPendingApprovers(prDob);
				if(pendingPrMap!=null && pendingPrMap.containsKey("Contact"))
				{
					mailsToRemind.addAll((ArrayList)pendingPrMap.get("Contact"));
					isPrApprover=true;
				}
			}
			if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
			{
				changeDob = apprRemindUtil.pendingChangeApprovalDo();
				pendingChangeMap = apprRemindUtil.getChangePendingApprover(changeDob);
			if(pendingChangeMap!=null && pendingChangeMap.containsKey("Contact"))
			{
				mailsToRemind.addAll((ArrayList)pendingChangeMap.get("Contact"));
				isChangeApprover=true;
		    }
			}
			if(ServiceDeskUtil.getInstance().isModuleEnabled(ServiceDeskUtil.RELEASE_MODULE)) {
				releaseDob=apprRemindUtil.pendingReleaseApprovalDo();
				pendingReleaseMap=apprRemindUtil.getReleasePendingApprover(releaseDob);
				if(pendingReleaseMap!=null && pendingReleaseMap.containsKey("Contact"))
				{
					mailsToRemind.addAll((ArrayList)pendingReleaseMap.get("Contact"));
					isReleaseApprover=true;
				}
			}
			
			if(!mailsToRemind.isEmpty())
			{
				// Counts and history change only on a reported successful send, so a failed send
				// leaves them as they were.
				isApprovalRemMailSent = apprRemindUtil.sendReminderMail(new ArrayList(mailsToRemind));
				if(isApprovalRemMailSent) {
					if(isRequestApprover) {
						apprRemindUtil.updateReqReminderCount(reqDob);
						apprRemindUtil.addHistoryForRequest(pendingReqMap);
					}
					if(isChangeApprover) {
						apprRemindUtil.updateChangeReminderCount(changeDob);
						apprRemindUtil.addHistoryForChange(pendingChangeMap);
					}
					if(isReleaseApprover) {
						apprRemindUtil.updateReleaseReminderCount(releaseDob);
						apprRemindUtil.addHistoryForRelease(pendingReleaseMap);
					}
					if(isPoApprover)
					{
						// PO history is added through POUtil before the count update, while PR
						// history goes through a PurchaseFactory built for "PurchaseRequest".
						POUtil.getInstance().addApprRemindHistory(pendingPoMap);
						apprRemindUtil.updatePOReminderCount(poDob);
					}	
					if(isPrApprover)
					{
						PurchaseFactory pf=new PurchaseFactory("PurchaseRequest");
						pf.addApprRemindHistoryforPR(pendingPrMap);
						apprRemindUtil.updatePRReminderCount(prDob);
					}
				}
				}
			    
			 }
		 }
		 
		 }
		 // Reached only when every pass and helpdesk finished without an exception.
		 ServiceDeskUtil.getInstance().populateSystemLog("Approval Reminder", "Schedule", "Approval Reminder Schedule Completed successfully", "INFO", 2, 4);	
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception executing task ApprovalReminder", e);
			try {
				ServiceDeskUtil.getInstance().populateSystemLog("Approval Reminder", "Schedule", "Error while sending reminder for Pending Approvsals"+e, "ERROR", 1, 4);
				
			} catch (Exception e1) {
				// A failure to write the error log is only printed, so it cannot escape the task.
				e1.printStackTrace();
			}

		}
	}

	/**
	 * Only logs; the loop in executeTask checks no flag, so a run already in progress continues.
	 */
	public void stopTask(){
		logger.log(Level.INFO,"ApprovalReminder ---> stopTask() called ... ");
	}


}
