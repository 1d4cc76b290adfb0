/*
 * Sends the notifications for one queued project event; TaskNotificationJobExecutor inherits this
 * execute unchanged. execute takes the EntityEvent and the list of notification types from the
 * job's object store. It passes the event's new_beanobj, its old_ro_beanobj and the types to the
 * project NotificationUtil.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends the notifications of a project event queued by ProjectListener (store "event", "notTypes").
 */
public class ProjectNotificationJobExecutor extends SDPJobExecutorImpl
{
	private static Logger logger = Logger.getLogger(ProjectNotificationJobExecutor.class.getName());

	public ProjectNotificationJobExecutor(JobInfoObject jobInfoObject)
	{
		super(jobInfoObject);
	}

	public void execute() throws Exception{
		logger.log(Level.INFO, "Started processing job: "+this.jobInfoObject.getJobId()+"; jobInfoObject: "+this.jobInfoObject);

		JobInputObjectStore jobInputObjectStore = this.jobInfoObject.getJobInputObjectStore();
		EntityEvent event = (EntityEvent) jobInputObjectStore.getObject("event");
		// Both store entries are cast without checks, so the code that queues the job must put an
		// EntityEvent under "event" and a list of strings under "notTypes".
		ArrayList<String> notTypes = (ArrayList<String>) jobInputObjectStore.getObject("notTypes");
		NotificationUtil.getInstance().sendNotification(event.new_beanobj, event.old_ro_beanobj, notTypes);

		logger.log(Level.INFO, "Successfully executed the job Id:: "+this.jobInfoObject.getJobId());
	}
}
