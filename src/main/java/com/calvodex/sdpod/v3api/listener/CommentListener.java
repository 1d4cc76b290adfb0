package com.calvodex.sdpod.v3api.listener;

import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Listener of the comments of a task: a new comment queues a comment notification job, which
 * sends the task's comment notification (TaskComment_Notification).
 */
public class CommentListener implements EntityListener {

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		if (event.getType() != EventType.ADD) {
			return;
		}
		ArrayList<String> notTypes = new ArrayList<String>();
		notTypes.add("TaskComment_Notification");
		JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
		jobInputObjectStore.addObject("commentBean", event.new_beanobj);
		jobInputObjectStore.addObject("notTypes", notTypes);
		// the comments' path, e.g. /requests/5/tasks/9/comments, names the task commented on
		JobInput jobInput = new JobInput(new JSONObject().put("path", event.getNavigationInfo().toString()));
		JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.COMMENT_NOTIFICATION_JOB);
	}
}
