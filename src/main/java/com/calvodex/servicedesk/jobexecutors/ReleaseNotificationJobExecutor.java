package com.calvodex.servicedesk.jobexecutors;

import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends a release notification queued by ReleaseUtil.notify (store "Data") and records it, as the
 * inline path does.
 */
public class ReleaseNotificationJobExecutor extends SDPJobExecutorImpl
{
	private static Logger logger = Logger.getLogger(ReleaseNotificationJobExecutor.class.getName());

	public ReleaseNotificationJobExecutor(JobInfoObject jobInfoObject)
	{
		super(jobInfoObject);
	}

	public void execute() throws Exception{
		logger.log(Level.INFO, "Started processing job: "+this.jobInfoObject.getJobId()+"; jobInfoObject: "+this.jobInfoObject);

		JobInputObjectStore jobInputObjectStore = this.jobInfoObject.getJobInputObjectStore();
		HashMap data = (HashMap) jobInputObjectStore.getObject("Data");

		// Only E-Mail jobs carry cc, content type and sendpartial; the others carry the sender.
		ReleaseUtil.getInstance().notifyAndPopulateDo((String) data.get("mode"), (String) data.get("module"), (Long) data.get("entityid"),
				(String) data.get("toaddress"), (String) data.get("ccaddress"), (String) data.get("subject"), (String) data.get("content"),
				(Long) data.get("userid"), (String) data.get("contenttype"), (String) data.get("notifyTemplate"), Boolean.TRUE.equals(data.get("sendpartial")));

		logger.log(Level.INFO, "Successfully executed the job Id:: "+this.jobInfoObject.getJobId());
	}
}
