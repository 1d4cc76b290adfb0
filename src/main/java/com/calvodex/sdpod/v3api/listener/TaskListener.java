/*
 * Reacts to task events before and after the database write. For adds and updates, afterDBEvent
 * calls the parent-completion and reminder helpers, then starts the dependents of a completed task
 * through a nested update request marked "trigger". It then works out which notification types
 * apply and either queues them as a job or sends them at once. On delete, beforeDBEvent saves the
 * task's dependents in the request's transient values while the dependency rows still exist;
 * afterDBEvent then renumbers the remaining tasks' indexes and starts those saved dependents.
 * Client requests finally invoke custom triggers with the resolved operation name.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.tasks.TaskNotifyUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.sdpod.v3api.utils.EntityOrganizeUtil;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

public class TaskListener implements EntityListener {

	/**
	 * Get the changed field values using FieldDiff and decide which notifications
	 * are to be triggered.
	 */
	private void triggerTaskNotifications(EntityEvent event) throws Exception {
		// When escalation applies, the list of escalation types becomes the base list, and every
		// later type is appended to it.
		ArrayList<String> notTypes = new ArrayList<>();
		Boolean isTaskEscalating = false;
		if (TaskUtil.getInstance().canTriggerTaskEscalation(event.new_beanobj)) {
			notTypes = TaskNotifyUtil.getInstance().getTaskEscalationNotifyTypes();
			// The flag is set only when escalation yields at least one type, so the task is marked
			// escalated only in that case.
			if (notTypes.size()>0) {
				isTaskEscalating = true;
			}
		}
		// With no diff map, the types come from the bean's current owner and group alone.
		if (event.differingValues != null) {
			FieldDiff owner = (FieldDiff) event.differingValues.get("owner");
			FieldDiff status = (FieldDiff) event.differingValues.get("status");
			FieldDiff scheduledStart = (FieldDiff) event.differingValues.get("scheduled_start_time");
			FieldDiff scheduledEnd = (FieldDiff) event.differingValues.get("scheduled_end_time");
			FieldDiff groupid = (FieldDiff) event.differingValues.get("group");
			
			// Assign and reassign are not exclusive: an owner changed from one person to another
			// adds both Task_Assign and Notify_Task_Reassign.
			if (owner!=null && owner.getNewValue()!=null) {
				notTypes.add("Task_Assign");
			}
			
			// A group assignment notifies only when the task is left with no owner, shown as JSON
			// null.
			if (groupid != null && groupid.getNewValue() != null && JSONObject.NULL.equals(event.new_beanobj.get("owner"))) {
				notTypes.add("Task_GroupAssign");
			}

			if (owner!=null && owner.getOldValue() != null) {
				notTypes.add("Notify_Task_Reassign");
			}
			
			// A change to either scheduled bound counts as a reschedule; the associated-entity
			// notice is skipped for tasks whose module is "general".
			if (scheduledStart != null || scheduledEnd != null) {
				if (!"general".equals(event.new_beanobj.opt("module"))) {
					notTypes.add("NotifyAssocEntity_TaskRescheduled");
				}
				notTypes.add("Notify_Task_Rescheduled");
			}
			
			// A status change notifies closure only when the new status is not a pending one, and
			// only for tasks tied to a non-general entity.
			if (status!=null && ! HdServiceDeskUtil.getInstance().getIsPending((Long) status.getNewValue())) {
				if (!"general".equals(event.new_beanobj.get("associated_entity"))) {
					notTypes.add("NotifyAssocEntity_Task_Close");
					TaskUtil.getInstance().notifyDependentTaskToStart(event.new_beanobj);
					if(TaskUtil.getInstance().checkAsscoEntityAllTaskCompletion(event.new_beanobj)){
						notTypes.add("NotifyAssocEntity_AllTask_Close");
					}
				}
			}
		} else {
			if (event.new_beanobj.get("owner") != null) {
				notTypes.add("Task_Assign");
			}
			// opt returns null for a missing key, so a bean without a group adds nothing here.
			if (event.new_beanobj.opt("group") != null && JSONObject.NULL.equals(event.new_beanobj.opt("owner")) ) {
				notTypes.add("Task_GroupAssign");
			}
			
		}
		// Notifications are sent only when at least one type was gathered.
		if (notTypes.size() > 0) {
			triggerJobExecutor(event, notTypes);
		}

		// Marking happens after the notifications are handed off.
		if (isTaskEscalating) {
			TaskUtil.getInstance().markTaskAsEscalated(event.new_beanobj);
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		// The default is "Triggered" for nested trigger requests and "Edit" otherwise; the add and
		// delete branches overwrite it, and the custom trigger receives the final value.
		String convOpName = event.request.convenienceOperationName;
		String operationName = "trigger".equals(convOpName) ? "Triggered" : "Edit";
		if (event.getType() != EventType.DELETE) {
			JSONObject newBeanobj = event.new_beanobj;
			TaskBean newTaskBean = (TaskBean) newBeanobj;
			TaskUtil taskUtil = TaskUtil.getInstance();
			taskUtil.completeParentRequest(newBeanobj);
			EventType operation = event.getType();
			if (operation.equals(EventType.ADD)) {
				taskUtil.addTaskReminder(newBeanobj);
				operationName = "Add";
				TaskDependencyUtil.getInstance().addTaskToMapForDependency(event);
			}
			// A "close" convenience operation enters this branch even when the event type is not
			// UPDATE.
			if (operation.equals(EventType.UPDATE) || (convOpName!=null && convOpName.equals("close"))) {
				String module = newTaskBean.getAssociatedEntityName();
				// Only a completed task on a non-general entity releases its dependents.
				if (!"general".equals(module) && newTaskBean.isCompleted()) {
					Long taskID = newTaskBean.getTaskID();
					DataObject dataObject = TaskNotifyUtil.getInstance().getNotifyDependsDO(module, event.request.navigationInfo.getParentId());
					ArrayList<Long> dependentTaskIDs = TaskUtil.getInstance().getDependentsToNotify(dataObject, taskID, operation);
					// The list is copied into an array because InputData takes the IDs as an
					// array.
					Long taskIDs[] = new Long[dependentTaskIDs.size()];
					int index=0;
					for (Long id : dependentTaskIDs) {
						taskIDs[index++] = id;
					}
					// Trigger the dependent tasks once this task is completed
					InputData inputData = new InputData(null, event.getEntity(), taskIDs);
					// The nested update is marked "trigger", so when it reaches afterDBEvent its
					// operation name resolves to "Triggered" rather than "Edit".
					APIRequest apiRequest1 = APIRequest.getInstance(inputData, event.request.navigationInfo, true, EntityOperation.UPDATE);
					APIHandler entityHandler = event.getEntity().getHandlerInstance();
					apiRequest1.convenienceOperationName = "trigger";
					entityHandler.handleAPICall(apiRequest1);
					// The result JSON is fetched but not used here.
					apiRequest1.er.getResultJSON(EntityOperation.UPDATE);
				}
			}
			triggerTaskNotifications(event);
		}
		if (event.getType() == EventType.DELETE) {
			Criteria baseCrit = null;
			Join join = null;
			// The details hold the association table name at [0] and its parent-id column at [1];
			// they are null when there is no navigation info, and then index handling is skipped.
			String[] assoTableDetails = event.getNavigationInfo() !=null ? TaskUtil.getInstance().getAssoEntityDetailsForIndexing(event.getNavigationInfo().getParentEntity().getName()) : null;
			if (assoTableDetails!= null) {	
				baseCrit = new Criteria(Column.getColumn(assoTableDetails[0],assoTableDetails[1]), event.getNavigationInfo().getParentId(),0);
				// Release tasks are also limited to the stage the deleted task belonged to, so
				// only that stage's indexes shift.
				if ("release".equals(event.getNavigationInfo().getParentEntity().getName())) {
					baseCrit = baseCrit.and(new Criteria(Column.getColumn("ReleaseToTasks", "STAGEID"), event.old_ro_beanobj.getEntityBeanObject("stage").getId(), 0));
				}
				// Joins TaskDetails to the association table on TASKID so that index handling sees
				// only tasks of this parent.
				join= new Join("TaskDetails",assoTableDetails[0],new String[]{"TASKID"},new String[]{"TASKID"},2);
				// Passes the deleted task's own index so the remaining tasks can be renumbered
				// around the gap.
				EntityOrganizeUtil.getInstance().handleIndexForEntityDelete(baseCrit, new ArrayList<Join>(Arrays.asList(join)), "task", event.old_ro_beanobj.getLong("index"));
			}
			// The dependents taken in beforeDBEvent are triggered now that the deleted task no longer
			// holds them back.
			ArrayList<Long> dependentTaskIDs = (ArrayList<Long>) event.request.getTransientValue("dependentTaskIDs");
			// Null when beforeDBEvent stored nothing, as happens for a delete without navigation
			// info.
			if (dependentTaskIDs != null) {
				APIRequest apiRequest1 = APIRequest.getInstance(new InputData(null, event.getEntity(), dependentTaskIDs.toArray(new Long[0])), event.request.navigationInfo, true, EntityOperation.UPDATE);
				apiRequest1.convenienceOperationName = "trigger";
				event.getEntity().getHandlerInstance().handleAPICall(apiRequest1);
				apiRequest1.er.getResultJSON(EntityOperation.UPDATE);
			}
			operationName="Delete";
		}
		// Custom triggers run only for requests marked as coming from the client.
		if(event.request.requestPolicy.fromClient){
			CustomTriggerUtil.getInstance().invokeCustomTrigger("task", operationName, event.old_ro_beanobj, event.new_beanobj, event.differingValues, null, null);
		}
	}

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		EventType operation = event.getType();
		EntityBeanObject newBeanObject = event.new_beanobj;
		Map diff = event.differingValues;
		// Reminders are rebuilt before the write whenever the start time or the email_before
		// setting changes.
		if (operation.equals(EventType.UPDATE) && (diff.containsKey("scheduled_start_time") || diff.containsKey("email_before"))) {
			TaskUtil.getInstance().addTaskReminder(newBeanObject);
		}
		// The dependents of a deleted task are taken before its dependency rows are deleted with it.
		if (operation.equals(EventType.DELETE) && event.getNavigationInfo() != null) {
			DataObject dataObject = TaskNotifyUtil.getInstance().getNotifyDependsDO(((TaskBean) newBeanObject).getAssociatedEntityName(), event.request.navigationInfo.getParentId());
			TaskBean taskBean = (TaskBean) newBeanObject;
			ArrayList<Long> dependentTaskIDs = TaskUtil.getInstance().getDependentsToNotify(dataObject, taskBean.getTaskID(), operation);
			// As the task page's delete: a dependent left with no other parent starts only if the
			// deleted task had started (a scheduled start and an owner or group).
			if (taskBean.getScheduledStartTime() == null || (taskBean.getOwner() == null && taskBean.getGroup() == null)) {
				Map parentMap = TaskNotifyUtil.getInstance().getDependentsParentMap(dataObject, dependentTaskIDs);
				// The parent map gives each dependent's list of parents. A dependent with parents
				// [deleted, other] stays; one whose only parent is the deleted task is dropped.
				dependentTaskIDs.removeIf(id -> ((ArrayList) parentMap.get(id)).size() <= 1);
			}
			// Held on the request so that afterDBEvent can read it once the rows are gone.
			event.request.setTransientValue("dependentTaskIDs", dependentTaskIDs);
		}
	}
	
	/**
	 * Adds a task notification job to the job queue when the job scheduler is
	 * running; otherwise sends the notifications directly.
	 */
	private void triggerJobExecutor(EntityEvent event, ArrayList<String> notTypes) {
		try {
			// With the scheduler running, the work is queued as a one-time job; otherwise
			// notifications go out on this thread.
			if(JobScheduler.isJobSchedulerRunning()){
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("ENTITY_NAME", "Task");
				jsonObject.put("NOTIFY_FROM", "TaskAPI");
				JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
				// The job receives the event and type list as objects, not as serialized JSON.
				jobInputObjectStore.addObject("event", event);
				jobInputObjectStore.addObject("notTypes", notTypes);
				JobInput jobInput = new JobInput(jsonObject);
				JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.TASK_NOTIFICATION_JOB);
			} else {
				NotificationUtil.getInstance().sendNotification(event.new_beanobj, event.old_ro_beanobj, notTypes);
			}			
		} catch (Exception e) {
			// Failures are only printed, so a notification error does not stop the surrounding
			// event handling.
			e.printStackTrace();
		}
	}
	
}
