/*
 * Sends the notifications for a comment when its job runs. The comment bean and the list of
 * notification types come from the job's object store, and the navigation info is built from the
 * "path" field of the job input.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.comment.CommentUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class CommentNotificationJobExecutor extends SDPJobExecutorImpl
{
	public CommentNotificationJobExecutor(JobInfoObject jobInfoObject)
	{
		super(jobInfoObject);
	}
	
	public void execute() throws Exception{
		
		JobInputObjectStore jobInputObjectStore = this.jobInfoObject.getJobInputObjectStore();
		JSONObject jobInputJSONObject = this.jobInfoObject.getJobInput().toJSONObject();
		
		CommentBean CommentBean = (CommentBean)jobInputObjectStore.getObject("commentBean");
		ArrayList<String> notTypes = (ArrayList<String>)jobInputObjectStore.getObject("notTypes");
		// getString throws JSONException when "path" is absent, so the job fails before any
		// notification is sent.
		String path = jobInputJSONObject.getString("path");
		CommentUtil.getInstance().sendNotifications(CommentBean, APIFrameworkUtil.getNavigationInfo(path), notTypes);
	}
}
