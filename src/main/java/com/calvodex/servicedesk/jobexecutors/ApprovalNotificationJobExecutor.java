/*
 * Sends approval-related notifications for a scheduled job. It reads the entity name from the
 * job's JSON input and its payload objects from the job's object store. Before either branch runs,
 * it sets the thread's helpdesk id when the store carries one. Approval and clarification entities
 * have their notification JSON persisted, while backup-approving entities get a direct HTML mail.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ApprovalNotificationJobExecutor extends SDPJobExecutorImpl
{
	Logger logger = Logger.getLogger(ApprovalNotificationJobExecutor.class.getName());
	public ApprovalNotificationJobExecutor(JobInfoObject jobInfoObject) 
	{
		super(jobInfoObject);
	}
	
	public void execute() throws Exception{
		logger.log(Level.INFO, "Started processing job: "+this.jobInfoObject.getJobId()+"; jobInfoObject: "+this.jobInfoObject);
		
		JobInput jobInput = this.jobInfoObject.getJobInput();
		JobInputObjectStore jobInputObjectStore = this.jobInfoObject.getJobInputObjectStore();
		JSONObject jobInputJSONObject = jobInput.toJSONObject();
		logger.log(Level.INFO, "execute:::jobInput: "+jobInput+"; jobInputObjectStore: "+jobInputObjectStore);
		
		String entityName = jobInputJSONObject.optString("ENTITY_NAME");
		Long entityId = jobInputJSONObject.optLong("ENTITY_ID");
		
		String notifyFrom = jobInputJSONObject.optString("NOTIFY_FROM");
		
		// The helpdesk id is set only when the store holds one, so otherwise the thread keeps
		// whatever helpdesk it already had.
		if(jobInputObjectStore.getObject("helpdeskId") != null) {
			MDHThreadLocal.setHelpdeskId((Long)jobInputObjectStore.getObject("helpdeskId"));
		}
		
		// optString gives "" for a missing ENTITY_NAME, so that case matches neither branch and
		// the job still logs success.
		if(("approval_clarification").equals(entityName) || ("approval").equals(entityName)) {
			// The payload, module and moduleId must be stored under these keys with these exact
			// types, or the casts throw ClassCastException.
			JSONObject data = (JSONObject) jobInputObjectStore.getObject("data");
			
		    String module = (String)jobInputObjectStore.getObject("module");
			Long moduleId = (Long)jobInputObjectStore.getObject("moduleId");
			@SuppressWarnings("unused")
			String messageId = NotificationFactory.getInstance().persistNotificationJSON(data,module,moduleId).get("messageId").toString();
		}
		else if (("BackUp_Approving").equals(entityName)) {
			 String email   = (String)jobInputObjectStore.getObject("email");
			 String subject = (String)jobInputObjectStore.getObject("subject");
			 String description = (String)jobInputObjectStore.getObject("description");
			 // Sends the mail as "text/html" with null for the fourth argument.
			 NotificationFactory.getInstance().sendMailNotification(email, subject, description, null, "text/html");
		}
		      
		// notifyFrom is read only so it can appear in this log line.
		logger.log(Level.INFO, "Successfully executed the job Id:: "+this.jobInfoObject.getJobId()+"; notifyFrom: "+notifyFrom);
	}
}
