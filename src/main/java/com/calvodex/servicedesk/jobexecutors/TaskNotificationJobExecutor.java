package com.calvodex.servicedesk.jobexecutors;

import com.calvodex.jobscheduler.JobInfoObject;

/**
 * Sends the notifications of a task event queued by TaskListener (store "event", "notTypes"); tasks
 * and projects share the project NotificationUtil, so the work is that of the project executor.
 */
public class TaskNotificationJobExecutor extends ProjectNotificationJobExecutor
{
	public TaskNotificationJobExecutor(JobInfoObject jobInfoObject)
	{
		super(jobInfoObject);
	}
}
