package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Runs the common actions queued as COMMON_ACTIONS_NOTIFICATION_JOB, chosen by ENTITY_NAME: an
 * announcement added or edited is sent to the desktop management server. Any other kind only logs.
 */
public class CommonActionsNotificationJobExecutor extends SDPJobExecutorImpl
{
	private static Logger logger = Logger.getLogger(CommonActionsNotificationJobExecutor.class.getName());

	public CommonActionsNotificationJobExecutor(JobInfoObject jobInfoObject)
	{
		super(jobInfoObject);
	}

	public void execute() throws Exception{
		logger.log(Level.INFO, "Started processing job: "+this.jobInfoObject.getJobId()+"; jobInfoObject: "+this.jobInfoObject);

		JSONObject jobInputJSONObject = this.jobInfoObject.getJobInput().toJSONObject();
		String entityName = jobInputJSONObject.optString("ENTITY_NAME");
		String notifyFrom = jobInputJSONObject.optString("NOTIFY_FROM");

		if("ANNOUNCEMENT".equals(entityName) && "ANNOUNCEMENT".equals(notifyFrom)) {
			Long announcementId = jobInputJSONObject.getLong("ENTITY_ID");
			// Read when the job runs, so the server gets the announcement as it is stored now.
			EntityBeanObject announcementObj = SDPAPIUtil.getEntityBeanObject("announcement", announcementId);
			if(announcementObj == null) {
				logger.log(Level.INFO, "Announcement "+announcementId+" no longer exists; not sent to DC");
				return;
			}
			Criteria criteria = new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), announcementId, 0);
			DCUtil.getInstance().addAnnouncementToDC("AddAnnouncement", announcementObj, criteria);
		}
		else {
			logger.log(Level.INFO, "No common action for entity "+entityName+" from "+notifyFrom);
		}

		logger.log(Level.INFO, "Successfully executed the job Id:: "+this.jobInfoObject.getJobId());
	}
}
