/*
 * Sends one queued problem or change notification and records it. execute reads NOTIFY_TYPE from
 * the job input JSON, and reads every message detail, the Notification row and its DataObject from
 * the "Data" map in the job's object store. It sends by mail when the type is "mail" and by SMS
 * otherwise. When a message id comes back, it writes the id and the send time into the row, stores
 * the DataObject and caches the id.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInputObjectStore;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Sends a problem or change notification queued by ProblemAndChangeUtil (store "Data"), by mail or
 * SMS as NOTIFY_TYPE says, and keeps the Notification rows once a message id comes back.
 */
public class ChangeNotificationJobExecutor extends SDPJobExecutorImpl
{
	private static Logger logger = Logger.getLogger(ChangeNotificationJobExecutor.class.getName());

	public ChangeNotificationJobExecutor(JobInfoObject jobInfoObject)
	{
		super(jobInfoObject);
	}

	public void execute() throws Exception{
		logger.log(Level.INFO, "Started processing job: "+this.jobInfoObject.getJobId()+"; jobInfoObject: "+this.jobInfoObject);

		JSONObject jobInputJSONObject = this.jobInfoObject.getJobInput().toJSONObject();
		JobInputObjectStore jobInputObjectStore = this.jobInfoObject.getJobInputObjectStore();
		HashMap data = (HashMap) jobInputObjectStore.getObject("Data");

		// optString gives "" when NOTIFY_TYPE is absent, so a job without it takes the SMS branch.
		String notifyType = jobInputJSONObject.optString("NOTIFY_TYPE");
		String module = (String) data.get("module");
		Long entityID = (Long) data.get("entityID");
		String toAddress = (String) data.get("toAddress");
		String title = (String) data.get("title");
		String notDescr = (String) data.get("subject");
		Row notifyRow = (Row) data.get("notifyRow");
		DataObject notifyDO = (DataObject) data.get("notifyDO");

		String messageId = null;
		if("mail".equals(notifyType)) {
			Boolean sendPartial = (Boolean) data.get("sendPartial");
			// Only the mail branch reads ccAddress, contentType and sendPartial; sendPartial is
			// unboxed, so mail jobs must carry it in the map.
			messageId = NotificationFactory.getInstance().sendMailNotification(null, toAddress, title, notDescr, (String) data.get("ccAddress"), (String) data.get("contentType"), null,null,null,null, null, module, entityID, sendPartial.booleanValue());
		} else {
			// SMS reads userID from the map instead of the cc address and content type.
			messageId = NotificationFactory.getInstance().sendSMSNotification(module, entityID, toAddress, title, notDescr, (Long) data.get("userID"));
		}
		// With no message id nothing is stored.
		if(messageId == null) {
			logger.log(Level.INFO, "No message id for the "+module+" notification of "+entityID+"; job Id: "+this.jobInfoObject.getJobId());
			return;
		}
		// One timestamp is taken, so the row's NOTIFICATIONDATE and the cache entry for the
		// message id hold the same time.
		long currentTime = System.currentTimeMillis();
		notifyRow.set("MESSAGEID", messageId);
		notifyRow.set("NOTIFICATIONDATE", new Long(currentTime));
		// The row change is applied to notifyDO first, and then the whole DataObject is handed to
		// ResourcesUtil.add.
		notifyDO.updateRow(notifyRow);
		ResourcesUtil.getInstance().add(notifyDO);
		MailUtilities.getInstance().addToMessageIdCache(messageId,new Long(currentTime));

		logger.log(Level.INFO, "Successfully executed the job Id:: "+this.jobInfoObject.getJobId());
	}
}
