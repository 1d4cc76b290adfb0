/*
 * Keeps the stored records behind a scheduled request maintenance: a Schedule row found by its
 * name, its Periodic row and pending Scheduled_Task rows, and the SWorkOrderTasks rows that tie
 * template tasks to the maintenance. handleScheduler creates or rewrites the schedule and
 * registers a task on it with the task engine, while handleMaintenanceSuspendResume later drops or
 * re-creates its pending run; both find an existing schedule through getScheduleId. The remaining
 * methods store and log the template task ids, flag changed service approvers on the request and
 * check a template row. getInstance hands out one shared instance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scheduled request maintenance: its schedule ("ScheduledRequest_<id>"), the template tasks it
 * creates, and the service approvers it carries.
 */
public class RequestMaintenanceUtil {

    private static Logger logger = Logger.getLogger(RequestMaintenanceUtil.class.getName());

    private static RequestMaintenanceUtil instance = null;

    /**
     * Lazily creates the shared instance; the class lock keeps two threads from each creating one.
     */
    public static synchronized RequestMaintenanceUtil getInstance() {
        if (instance == null) {
            instance = new RequestMaintenanceUtil();
        }
        return instance;
    }

    /**
     * Finds the schedule only by the name "ScheduledRequest_" plus the maintenance id, e.g. id 42
     * looks for "ScheduledRequest_42", and gives null when no Schedule row has that name.
     */
    private Long getScheduleId(Long maintenanceId) throws Exception {
        DataObject dobj = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "ScheduledRequest_" + maintenanceId, QueryConstants.EQUAL));
        Object id = dobj.containsTable("Schedule") ? dobj.getFirstValue("Schedule", "SCHEDULE_ID") : null;
        return id == null ? null : ((Number) id).longValue();
    }

    /**
     * Suspends the maintenance's schedule (its next run dropped) or resumes it (the next run set
     * one period after now).
     */
    public void handleMaintenanceSuspendResume(Long maintenanceId, boolean suspend, String reason) throws Exception {
        Long scheduleId = getScheduleId(maintenanceId);
        // Without a schedule the call does nothing, not even the log line below.
        if (scheduleId == null) {
            return;
        }
        logger.log(Level.INFO, "{0} scheduled request {1}: {2}", new Object[] { suspend ? "Suspending" : "Resuming", maintenanceId, reason });
        // Suspend and resume both first drop every pending Scheduled_Task row of the schedule, so
        // a resume leaves exactly one pending run.
        DataAccess.delete(new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        if (!suspend) {
            DataObject periodic = DataAccess.get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
            Object period = periodic.containsTable("Periodic") ? periodic.getFirstValue("Periodic", "TIME_PERIOD") : null;
            DataObject task = DataAccess.constructDataObject();
            Row row = new Row("Scheduled_Task");
            row.set("SCHEDULE_ID", scheduleId);
            // The stored TIME_PERIOD is added as it is to the current milliseconds, e.g. a period
            // of 5 at time 1000 gives 1005; with no Periodic row, or a non-numeric period, the run
            // is set at the current time.
            row.set("TRANSACTION_TIME", System.currentTimeMillis() + (period instanceof Number ? ((Number) period).longValue() : 0L));
            task.addRow(row);
            DataAccess.add(task);
        }
    }

    /**
     * The maintenance's schedule as its "scheduler" gives it (schedule_name, time_period,
     * unit_of_time, start_date {"value"}): kept as "<schedule_name>_<id>" with its period, and the
     * task that raises the maintenance's request set going on it.
     */
    public void handleScheduler(EntityEvent event) throws Exception {
        JSONObject scheduler = event.new_beanobj.optJSONObject("scheduler");
        // Only a scheduler object that has a schedule_name goes on; otherwise nothing is stored or
        // scheduled.
        if (scheduler == null || !scheduler.has("schedule_name")) {
            return;
        }
        Long maintenanceId = event.getEntityId();
        // The task engine gets the name with the maintenance id appended, e.g. "weekly" for
        // maintenance 42 becomes "weekly_42".
        String scheduleName = scheduler.getString("schedule_name") + "_" + maintenanceId;
        Long scheduleId = getScheduleId(maintenanceId);
        DataObject scheduleDO = DataAccess.constructDataObject();
        if (scheduleId == null) {
            Row scheduleRow = new Row("Schedule");
            scheduleRow.set("SCHEDULE_NAME", scheduleName);
            scheduleDO.addRow(scheduleRow);
            // The Schedule row is added on its own first so its generated SCHEDULE_ID can be read;
            // the DataObject is then replaced so that row is not added a second time with the
            // Periodic row.
            scheduleDO = DataAccess.add(scheduleDO);
            scheduleId = (Long) scheduleDO.getFirstValue("Schedule", "SCHEDULE_ID");
            scheduleDO = DataAccess.constructDataObject();
        } else {
            // For a schedule that already exists its Schedule row is kept, and its old Periodic
            // and Task_Input rows are dropped so the rows added below do not pile up next to them.
            DataAccess.delete(new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        }
        Row periodic = new Row("Periodic");
        periodic.set("SCHEDULE_ID", scheduleId);
        // A scheduler without these keys gets a period of 1 with the unit "days".
        periodic.set("TIME_PERIOD", scheduler.optLong("time_period", 1L));
        periodic.set("UNIT_OF_TIME", scheduler.optString("unit_of_time", "days"));
        JSONObject startDate = scheduler.optJSONObject("start_date");
        if (startDate != null) {
            // The start date's "value" is read as epoch milliseconds; a non-numeric value throws
            // NumberFormatException, and for an existing schedule that happens after its old
            // Periodic row was already deleted.
            periodic.set("START_DATE", new Timestamp(Long.parseLong(startDate.get("value").toString())));
        }
        scheduleDO.addRow(periodic);
        DataAccess.add(scheduleDO);
        DataObject taskInput = DataAccess.constructDataObject();
        taskInput.addRow(new Row("Task_Input"));
        // Registers the ScheduledRequestTemplate task on the schedule name with one empty
        // Task_Input row.
        ResourcesUtil.getInstance().getTaskEngine().scheduleTask(scheduleName, "ScheduledRequestTemplate", taskInput, 2, 500, -1, "Helpdesk");
        logger.log(Level.INFO, "Scheduled request {0} runs on {1}", new Object[] { maintenanceId, scheduleName });
    }

    /** Keeps the maintenance's template tasks as the input's request_template_task_ids. */
    public void handleTemplateTasks(EntityEvent event, boolean isUpdate) throws Exception {
        // Reads the raw input of the request rather than the bean, so only ids sent in this very
        // call are used.
        JSONObject input = event.request.inputData.getInputJSON().optJSONObject("request_maintenance");
        JSONArray taskIds = input == null ? null : input.optJSONArray("request_template_task_ids");
        // A missing key leaves the stored tasks as they are, whereas an empty array on update
        // removes all of them.
        if (taskIds == null) {
            return;
        }
        Long maintenanceId = event.getEntityId();
        if (isUpdate) {
            // An update replaces the whole set of template tasks; an add deletes nothing first.
            DataAccess.delete(new Criteria(Column.getColumn("SWorkOrderTasks", "SWORKORDERID"), maintenanceId, QueryConstants.EQUAL));
        }
        DataObject dobj = DataAccess.constructDataObject();
        for (int i = 0; i < taskIds.length(); i++) {
            Row row = new Row("SWorkOrderTasks");
            row.set("SWORKORDERID", maintenanceId);
            // Each id is parsed from its string form, so a non-numeric id throws, and a repeated
            // id gives a second row.
            row.set("TASKTEMPLATEID", Long.valueOf(taskIds.get(i).toString()));
            dobj.addRow(row);
        }
        DataAccess.add(dobj);
    }

    /** The change of the template tasks, in the log of the maintenance. */
    public void handleTemplateTasksHistory(EntityEvent event) throws Exception {
        // Reads the rows as stored at call time, so it reflects handleTemplateTasks only when
        // called after it; the change is only logged, not written to a table.
        DataObject tasks = DataAccess.get("SWorkOrderTasks", new Criteria(Column.getColumn("SWorkOrderTasks", "SWORKORDERID"), event.getEntityId(), QueryConstants.EQUAL));
        JSONArray ids = new JSONArray();
        Iterator rows = tasks.getRows("SWorkOrderTasks");
        while (rows.hasNext()) {
            ids.put(((Row) rows.next()).get("TASKTEMPLATEID"));
        }
        logger.log(Level.INFO, "Scheduled request {0} template tasks now {1} (by user {2})", new Object[] { event.getEntityId(), ids, event.request.userId });
    }

    /** Marks the request when the service approvers given differ from those held. */
    public void setIsApproversModified(APIRequest apiRequest, EntityBeanObject oldBean) {
        EntityBeanObject newBean = apiRequest.inputData.getCurrentBeanObject();
        Object oldApprovers = oldBean == null ? null : oldBean.opt("service_approvers");
        Object newApprovers = newBean == null ? null : newBean.opt("service_approvers");
        // The transient flag is true when EntityBeanUtil.sameValue finds the two values different;
        // a missing old or new bean counts as having no approvers.
        apiRequest.setTransientValue("isApproversModified", !EntityBeanUtil.sameValue(oldApprovers, newApprovers));
    }

    /** Whether the maintenance may use the template: it must exist and not be deleted. */
    public boolean checkMaintenanceAccessForTemplate(Long maintenanceId, Long templateId) throws Exception {
        // The answer rests on the template row alone: false when no row has the id or its
        // ISDELETED is true, otherwise true.
        DataObject dobj = DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
        Row row = dobj.getFirstRow("RequestTemplate_List");
        return row != null && !Boolean.TRUE.equals(row.get("ISDELETED"));
    }
}
