/*
 * Works out which notification types apply when a project or milestone has been written, sends
 * them, and runs follow-up actions. afterDBEvent picks triggerProjectNotifications or
 * triggerMilestoneNotifications by entity name. Each compares the owner in the old and new bean,
 * and for milestones also looks at which fields changed. Any non-empty type list goes to
 * triggerJobExecutor. After that, a project added from a template has its task dependencies
 * copied, and adds or updates that came from a client invoke custom triggers.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProjectListener implements EntityListener {
	protected static final Logger LOGGER = Logger.getLogger(ProjectListener.class.getName());

	private void triggerProjectNotifications(EntityEvent event) throws Exception {
		ArrayList<String> notTypes = new ArrayList();
		// A deletion whose old bean has initiated_by yields only the deletion notice, and owner
		// comparison is skipped.
		if(event.getType() ==  EventType.DELETE && event.old_ro_beanobj.has("initiated_by")){
			notTypes.add("Notify_Change_on_project_deletion");
		} else {
			EntityBeanObject newBean = event.new_beanobj;
			Long prevOwnerID = null;
			// On an add the old bean is JSON null, so prevOwnerID stays null and any new owner
			// counts as an assignment.
			if(!JSONObject.NULL.equals(event.old_ro_beanobj)) {
				EntityBeanObject prevOwner = (EntityBeanObject) event.old_ro_beanobj.getEntityBeanObject("owner");
				prevOwnerID = !JSONObject.NULL.equals(prevOwner) ? prevOwner.getId() : null;
			}

			EntityBeanObject currOwner = (EntityBeanObject) newBean.getEntityBeanObject("owner");
			Long currOwnerID = !JSONObject.NULL.equals(currOwner) ? currOwner.getId() : null;
			// Example: owner 5 to 7 adds both Assign and ReAssign, null to 7 adds only Assign, 5
			// to null adds only ReAssign, and an unchanged owner adds neither.
			if (currOwnerID != null && !currOwnerID.equals(prevOwnerID)) {
				notTypes.add("Notify_ProjectAssign");
			}
			if (prevOwnerID != null && !prevOwnerID.equals(currOwnerID)) {
				notTypes.add("Notify_ProjectReAssign");
			}
		}
		if (notTypes.size() > 0) {
			triggerJobExecutor( event, notTypes);
		}
	}
	private void triggerMilestoneNotifications(EntityEvent event) throws Exception {
		Map<String, FieldDiff> differingValues = event.differingValues;
        ArrayList<String> notTypes = new ArrayList();
		EntityBeanObject newBean = event.new_beanobj;
		EntityBeanObject prevOwner = null;
		Long prevOwnerID = null;
		if(event.old_ro_beanobj != null) {
			 prevOwner = (EntityBeanObject) event.old_ro_beanobj.getEntityBeanObject("owner");
			 prevOwnerID = !JSONObject.NULL.equals(prevOwner) ? prevOwner.getId() : null;
		}
		JSONObject currOwner = newBean.optJSONObject("owner");
		// isNull is true both when owner is absent and when it is JSON null, so the cast only runs
		// on a real object.
		Long currOwnerID = !newBean.isNull("owner") ? ((EntityBeanObject) currOwner).getId() : null;
		if (currOwnerID != null && !currOwnerID.equals(prevOwnerID)) {
			notTypes.add("Notify_MileStoneAssign");
		}
		if (prevOwnerID != null && !prevOwnerID.equals(currOwnerID)) {
			notTypes.add("Notify_MileStoneReAssign");
		}
		// On an add, any set projected end time counts as a projection change even though nothing
		// was compared.
		if(event.getType() == EventType.ADD && !JSONObject.NULL.equals(newBean.opt("projected_end_time"))) {
			notTypes.add("Notify_Project_MileStoneProjectionChanged");
		}
		if (event.getType() == EventType.UPDATE && differingValues != null && differingValues.size() > 0) {
			FieldDiff status = differingValues.get("status");
			FieldDiff scheduledStart = differingValues.get("scheduled_start_time");
			FieldDiff scheduledEnd = differingValues.get("scheduled_end_time");
			FieldDiff projectedEnd = differingValues.get("projected_end_time");
			// The new status value is compared with the configured ID of the status named Closed.
			if (status != null && status.getNewValue().equals(ProjectConfigUtil.getInstance().getProjectStatusID("Closed"))) {
				notTypes.add("Notify_MileStoneClose");
				ArrayList projectIdList = new ArrayList();
				// The milestone's parent in the navigation info is taken as the project whose
				// milestone counts are summarised.
				Long projectId = event.getNavigationInfo().getParentId();
				projectIdList.add(projectId);
				HashMap counts = ProjectUtil.getInstance().getSummaryReport("project", projectIdList,Arrays.asList(new String[] {"milestone_completed", "milestone_count"}));
				JSONObject jsonObj = (JSONObject) counts.get(projectId);
				// Example: with 4 completed out of 4 milestones, closing this one also raises the
				// all-milestones-closed notice.
				if(jsonObj.optLong("milestone_completed") == jsonObj.optLong("milestone_count")) {
					notTypes.add("Notify_AllMileStoneClose");
				}
			}
			// A change to either scheduled time raises both the project-level and milestone-level
			// reschedule notices.
			if (scheduledStart != null || scheduledEnd != null) {
						notTypes.add("Notify_Project_MileStoneReScheduled");
						notTypes.add("Notify_MileStoneReScheduled");
			}
			if (projectedEnd != null) {
				notTypes.add("Notify_Project_MileStoneProjectionChanged");
			}
		}
        if (notTypes.size() > 0) {
            triggerJobExecutor(event, notTypes);
        }
    }
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		String entityName = event.getEntity().getName();
		JSONObject additionalEntityJSON = null;
		String operation = event.request.operation.name();
		String ctOperation = null;
		if(entityName.equals("project")) {
			triggerProjectNotifications(event);
			// Any operation other than ADD maps to the Edit trigger name, and other entities leave
			// ctOperation null.
			ctOperation = operation.equals("ADD") ? "Add" : "Edit";
		} else if(entityName.equals("milestone")) {
			triggerMilestoneNotifications(event);
			// Only milestones pass their new bean as extra JSON to the custom trigger.
			additionalEntityJSON = event.new_beanobj;
			ctOperation = operation.equals("ADD") ? "MilestoneAdd" : "MilestoneEdit";
		}
		// For Template integration : To create project dependency
		
		 if (operation.equals("ADD") && entityName.equals("project") && event.new_beanobj.get("template")!=JSONObject.NULL) {
			 // Uses the request's transient taskMap together with the template id, the new project
			 // id and the acting user.
			 TaskDependencyUtil.getInstance().replicateTaskDependencies((HashMap<Long, Long>) event.request.getTransientValue("taskMap"), event.new_beanobj.getJSONObject("template").getLong("id"), event.new_beanobj.getId(), event.request.userId);
		 }
		// Custom triggers fire only for add or update requests whose policy marks them as coming
		// from a client.
		if((operation.equals("ADD") || operation.equals("UPDATE")) && event.request.requestPolicy.fromClient ){
			 CustomTriggerUtil.getInstance().invokeCustomTrigger(entityName,ctOperation,  event.old_ro_beanobj,  event.new_beanobj, event.differingValues, entityName, additionalEntityJSON);
		 }
	}

	private void triggerJobExecutor(EntityEvent event, ArrayList<String> notTypes) {
		try {
			// While the scheduler runs, the notification is queued as a one-time job; otherwise it
			// is sent at once on this thread.
			if (JobScheduler.isJobSchedulerRunning()) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("ENTITY_NAME", "Project");
				jsonObject.put("NOTIFY_FROM", "ProjectAPI");
				JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
				// The event and the type list travel in the object store, while the JSON input
				// carries only entity name and source.
				jobInputObjectStore.addObject("event", event);
				jobInputObjectStore.addObject("notTypes", notTypes);
				JobInput jobInput = new JobInput(jsonObject);
				JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.PROJECT_NOTIFICATION_JOB);
			}else{
				NotificationUtil.getInstance().sendNotification(event.new_beanobj, event.old_ro_beanobj, notTypes);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
