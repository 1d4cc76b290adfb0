/*
 * Dispatches one queued mail notification job. execute reads ENTITY_NAME and NOTIFY_FROM from the
 * job input JSON and picks a branch. A request (WORKORDER from QUEUEUTIL) goes to QueueUtil with
 * its id, notify type, optional operation detail and optional changed properties. An announcement
 * goes to AnnouncementUtil with the bean carried in the input.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.AnnouncementUtil;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Sends the mail notifications queued as MAIL_NOTIFICATION_JOB, chosen by ENTITY_NAME and
 * NOTIFY_FROM. Any other kind only logs.
 */
public class MailNotificationJobExecutor extends SDPJobExecutorImpl
{
	private static Logger logger = Logger.getLogger(MailNotificationJobExecutor.class.getName());

	public MailNotificationJobExecutor(JobInfoObject jobInfoObject)
	{
		super(jobInfoObject);
	}

	public void execute() throws Exception{
		logger.log(Level.INFO, "Started processing job: "+this.jobInfoObject.getJobId()+"; jobInfoObject: "+this.jobInfoObject);

		JobInput jobInput = this.jobInfoObject.getJobInput();
		JSONObject jobInputJSONObject = jobInput.toJSONObject();

		// optString yields "" for a missing key, so a job lacking either key lands in the logging
		// branch instead of failing.
		String entityName = jobInputJSONObject.optString("ENTITY_NAME");
		String notifyFrom = jobInputJSONObject.optString("NOTIFY_FROM");

		if("WORKORDER".equals(entityName) && "QUEUEUTIL".equals(notifyFrom)) {
			// Group (queue) notification of a request, sent to the group's technicians.
			Long woID = jobInputJSONObject.getLong("ENTITY_ID");
			// getLong and getString throw when ENTITY_ID or NOTIFY_TYPE is missing;
			// OPERATIONDETAIL and UPDATED_REQUEST_PROPERTIES are optional and passed as null when
			// absent.
			String notifyType = jobInputJSONObject.getString("NOTIFY_TYPE");
			String operationDetail = jobInputJSONObject.has("OPERATIONDETAIL") ? jobInputJSONObject.getString("OPERATIONDETAIL") : null;
			JSONObject updatedRequestProperties = null;
			if(jobInputJSONObject.has("UPDATED_REQUEST_PROPERTIES")) {
				// The value is rebuilt from its text, so this works whether the input holds it as
				// a JSONObject or as a JSON string, and QueueUtil gets its own copy.
				updatedRequestProperties = new JSONObject(jobInputJSONObject.get("UPDATED_REQUEST_PROPERTIES").toString());
			}
			QueueUtil.getInstance().notifyQueueTechniciansSynchronous(woID, notifyType, operationDetail, updatedRequestProperties);
		}
		else if("ANNOUNCEMENT".equals(entityName) && "ANNOUNCEMENT".equals(notifyFrom)) {
			// The announcement bean queued by AnnouncementListener, mailed to its email_ids.
			EntityBeanObject announcementObj = (EntityBeanObject) jobInputJSONObject.get("ANNOUNCEMENT_OBJ");
			// The cast above needs ANNOUNCEMENT_OBJ to be stored in the input as an
			// EntityBeanObject; mailUser receives both the bean's email_ids and the bean itself.
			AnnouncementUtil.getInstance().mailUser(announcementObj.optJSONArray("email_ids"), announcementObj);
		}
		else {
			logger.log(Level.INFO, "No mail notification for entity "+entityName+" from "+notifyFrom);
		}

		logger.log(Level.INFO, "Successfully executed the job Id:: "+this.jobInfoObject.getJobId()+"; notifyFrom: "+notifyFrom);
	}
}
