/*
 * Finds the tasks linked to an entity such as a request, problem or change, and works out which
 * dependent tasks may start once a task closes or is deleted. It also reads the owning entity's
 * owner, status and title, and mails task notifications. getNotifyDependsDO loads one DataObject
 * with the entity's TaskDetails and Task_Dependencies rows. The dependency methods only read that
 * object in memory, so a caller loads it once and passes it on. One lazily created instance is
 * shared through getInstance.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.persistence.DataObject;
import java.util.ArrayList;
import java.util.HashMap;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import java.util.Iterator;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.tasks.TaskAssocentityUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskNotifyUtil {

    private static Logger logger = Logger.getLogger(TaskNotifyUtil.class.getName());


    private static TaskNotifyUtil instance = null;

    public static synchronized TaskNotifyUtil getInstance() {
        if (instance == null) {
            instance = new TaskNotifyUtil();
        }
        return instance;
    }

    // The link table of the module's tasks.
    private static String[] taskLink(String module) throws Exception {
        // The table and column come first from TaskAssocentityUtil; the module name is matched
        // below only when that call returns null. The array holds the link table at [0] and its
        // entity column at [1].
        String[] link = TaskAssocentityUtil.getInstance().getTaskTableDetailsForModule(module);
        if (link != null) {
            return link;
        }
        // Matching is on a lowercased prefix, so "Change" and "changes" both give
        // ChangeToTaskDetails/CHANGEID. A null module is taken as empty and, like any other
        // unmatched name, falls through to the request link.
        String m = module == null ? "" : module.toLowerCase();
        if (m.startsWith("problem")) {
            return new String[]{"ProblemToTaskDetails", "PROBLEMID"};
        } else if (m.startsWith("change")) {
            return new String[]{"ChangeToTaskDetails", "CHANGEID"};
        }
        return new String[]{"WorkOrderToTaskDetails", "WORKORDERID"};
    }

    // The tasks of the entity with their dependencies (TaskDetails and Task_Dependencies rows).
    public DataObject getNotifyDependsDO(String module, Long entityId) throws Exception {
        String[] link = taskLink(module);
        ArrayList taskIds = new ArrayList();
        // Each link row whose entity column equals entityId gives one TASKID; for example, a
        // request with tasks 5 and 7 yields [5, 7].
        Iterator links = DataAccess.get(link[0], new Criteria(Column.getColumn(link[0], link[1]), entityId, QueryConstants.EQUAL)).getRows(link[0]);
        while (links.hasNext()) {
            taskIds.add(((Row) links.next()).get("TASKID"));
        }
        // The returned object is never null; with no linked tasks it stays empty, so readers check
        // containsTable before reading rows.
        DataObject dob = DataAccess.constructDataObject();
        if (!taskIds.isEmpty()) {
            // Both queries use the same IN list, so the dependency rows loaded are those whose
            // parent (TASKID) is one of the entity's tasks.
            dob.merge(DataAccess.get("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskIds.toArray(), QueryConstants.IN)));
            dob.merge(DataAccess.get("Task_Dependencies", new Criteria(Column.getColumn("Task_Dependencies", "TASKID"), taskIds.toArray(), QueryConstants.IN)));
        }
        return dob;
    }

    // The tasks that depend on the task.
    public ArrayList getTaskDependentsList(DataObject dob, Long taskId) throws Exception {
        ArrayList dependents = new ArrayList();
        if (dob == null || !dob.containsTable("Task_Dependencies")) {
            return dependents;
        }
        // In each row, TASKID is the parent and CHILD_TASKID is the task that waits on it.
        Iterator rows = dob.getRows("Task_Dependencies", new Criteria(Column.getColumn("Task_Dependencies", "TASKID"), taskId, QueryConstants.EQUAL));
        while (rows.hasNext()) {
            dependents.add(((Row) rows.next()).get("CHILD_TASKID"));
        }
        return dependents;
    }

    // Each dependent task with the tasks it depends on.
    public HashMap getDependentsParentMap(DataObject dob, ArrayList dependents) throws Exception {
        HashMap parents = new HashMap();
        for (Object child : dependents) {
            ArrayList list = new ArrayList();
            // Does the reverse lookup: each loaded row that names the child as CHILD_TASKID adds
            // its TASKID. For example, a child waiting on tasks 10 and 11 maps to [10, 11].
            Iterator rows = dob.getRows("Task_Dependencies", new Criteria(Column.getColumn("Task_Dependencies", "CHILD_TASKID"), child, QueryConstants.EQUAL));
            while (rows.hasNext()) {
                list.add(((Row) rows.next()).get("TASKID"));
            }
            parents.put(child, list);
        }
        return parents;
    }

    // The parents of the dependents that are not closed yet.
    public ArrayList getPendingParents(DataObject dob, ArrayList dependents) throws Exception {
        ArrayList pending = new ArrayList();
        // A parent shared by several dependents is checked once for each of them; the contains
        // test keeps duplicates out of the result.
        for (Object entry : getDependentsParentMap(dob, dependents).values()) {
            for (Object parent : (ArrayList) entry) {
                Row task = dob.getRow("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASKID"), parent, QueryConstants.EQUAL));
                // A parent with no TaskDetails row in the object, or with no status, gets an empty
                // status name and so counts as pending.
                Long statusId = task == null ? null : (Long) task.get("STATUSID");
                String status = statusId == null ? "" : SDUtil.getStatusInternalName(statusId, "");
                // Only the internal names Closed and Resolved, in any letter case, release a
                // parent; any other status keeps it pending.
                if (!"Closed".equalsIgnoreCase(status) && !"Resolved".equalsIgnoreCase(status) && !pending.contains(parent)) {
                    pending.add(parent);
                }
            }
        }
        return pending;
    }

    // The dependents none of whose parents is still pending.
    public ArrayList getCanNotifyDependents(ArrayList dependents, HashMap parentMap, ArrayList pendingParents) {
        ArrayList notify = new ArrayList();
        for (Object child : dependents) {
            // A dependent missing from the map is treated as having no parents, so it is always
            // ready.
            ArrayList parents = (ArrayList) parentMap.get(child);
            boolean ready = true;
            for (Object parent : parents == null ? new ArrayList() : parents) {
                if (pendingParents.contains(parent)) {
                    ready = false;
                }
            }
            if (ready) {
                notify.add(child);
            }
        }
        return notify;
    }

    // The dependents of the task that may start now.
    public ArrayList getDependentsToNotify(DataObject dob, Long taskId) throws Exception {
        return getDependentsToNotify(dob, taskId, false);
    }

    public ArrayList getDependentsToNotify(DataObject dob, TaskDetailsForm form) throws Exception {
        return getDependentsToNotify(dob, form.getTaskID(), Boolean.TRUE.equals(form.getMarkedToDelete()));
    }

    // A task being deleted no longer counts as a pending parent of its dependents.
    private ArrayList getDependentsToNotify(DataObject dob, Long taskId, boolean deleting) throws Exception {
        // Example: task 10 has dependents 20 and 30; task 20 also waits on 11, and 30 waits only
        // on 10. With 10 closed and 11 open, pending is [11] and only 30 is returned. With 10
        // still open, pending is [10, 11] and nothing is returned. If 10 is being deleted, 10 is
        // removed from pending and 30 is returned.
        ArrayList dependents = getTaskDependentsList(dob, taskId);
        ArrayList pendingParents = getPendingParents(dob, dependents);
        if (deleting) {
            // The pending list holds no duplicates, so one remove(Object) call drops the task's id
            // completely.
            pendingParents.remove(taskId);
        }
        return getCanNotifyDependents(dependents, getDependentsParentMap(dob, dependents), pendingParents);
    }

    // The entity a task belongs to (request, problem, change, release, project, milestone):
    // Owner, Status, Stage (changes and releases), Title.
    public HashMap getAssocEntityDetails(Long entityId, String module) throws Exception {
        HashMap details = new HashMap();
        // With no entity or module there is nothing to look up; the empty map gives a caller such
        // as triggerTaskNotifications null for Owner.
        if (entityId == null || module == null) {
            return details;
        }
        String m = module.toLowerCase();
        String table;
        String key;
        String ownerCol = "OWNERID";
        String statusCol = "STATUSID";
        String stageCol = null;
        if (m.startsWith("request")) {
            // Requests keep owner and status in WorkOrderStates, and title and site in WorkOrder.
            // Two reads are made, either may find nothing, and this branch returns without setting
            // Stage.
            Row states = DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), entityId, QueryConstants.EQUAL)).getFirstRow("WorkOrderStates");
            Row wo = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entityId, QueryConstants.EQUAL)).getFirstRow("WorkOrder");
            if (states != null) {
                details.put("Owner", states.get("OWNERID"));
                details.put("Status", states.get("STATUSID"));
            }
            if (wo != null) {
                details.put("Title", wo.get("TITLE"));
                details.put("SiteID", wo.get("SITEID"));
                // A request in the trash is no longer kept as a parent.
                details.put("TrashedRequest", Boolean.FALSE.equals(wo.get("ISPARENT")));
            }
            return details;
        } else if (m.startsWith("problem")) {
            table = "Problem";
            key = "PROBLEMID";
        } else if (m.startsWith("change")) {
            table = "ChangeDetails";
            key = "CHANGEID";
            statusCol = "WFSTATUSID";
            stageCol = "WFSTAGEID";
        } else if (m.startsWith("release")) {
            table = "ReleaseDetails";
            key = "RELEASEID";
            ownerCol = "TECHNICIANID";
            stageCol = "STAGEID";
        } else if (m.startsWith("milestone")) {
            table = "MileStoneDetails";
            key = "MILESTONEID";
        } else if (m.startsWith("project")) {
            table = "ProjectDetails";
            key = "PROJECTID";
        } else {
            // A module with none of these prefixes, such as "general", gets an empty map.
            return details;
        }
        Row row = DataAccess.get(table, new Criteria(Column.getColumn(table, key), entityId, QueryConstants.EQUAL)).getFirstRow(table);
        if (row == null) {
            return details;
        }
        // If the chosen owner column is absent from the row, OWNERID is tried, and then null is
        // used; a release therefore reports its TECHNICIANID as Owner.
        details.put("Owner", row.hasColumn(ownerCol) ? row.get(ownerCol) : (row.hasColumn("OWNERID") ? row.get("OWNERID") : null));
        // Status is put even when it is null, so a found row always has the key. Stage and SiteID
        // are put only when their columns exist.
        details.put("Status", row.hasColumn(statusCol) ? row.get(statusCol) : null);
        if (stageCol != null && row.hasColumn(stageCol)) {
            details.put("Stage", row.get(stageCol));
        }
        details.put("Title", row.get("TITLE"));
        if (row.hasColumn("SITEID")) {
            details.put("SiteID", row.get("SITEID"));
        }
        return details;
    }

    // Whether every task of the task's entity is completed (none still pending).
    public boolean checkAsscoEntityAllTaskCompletion(TaskDetailsForm form) throws Exception {
        if (form == null || form.getAssocentity() == null) {
            return false;
        }
        DataObject tasks = getNotifyDependsDO(form.getModule(), form.getAssocentity());
        // An entity with no tasks has nothing pending, so it counts as all complete.
        Iterator rows = tasks.containsTable("TaskDetails") ? tasks.getRows("TaskDetails") : new ArrayList().iterator();
        while (rows.hasNext()) {
            Row task = (Row) rows.next();
            Long statusId = (Long) task.get("STATUSID");
            // A task whose status is null is skipped. The first task that HdServiceDeskUtil
            // reports as pending ends the check with false.
            if (statusId != null && Boolean.TRUE.equals(HdServiceDeskUtil.getInstance().getIsPending(statusId))) {
                return false;
            }
        }
        return true;
    }

    // The notifications an overdue task sends when it escalates (those enabled).
    public ArrayList getTaskEscalationNotifyTypes() throws Exception {
        ArrayList types = new ArrayList();
        if (NotificationUtil.getInstance().isNotificationEnabled("NotifyAssocEntity_TasksOverdue")) {
            types.add("NotifyAssocEntity_TasksOverdue");
        }
        return types;
    }

    // The notifications of a task saved through the old pages: the new owner is told of the
    // assignment (Task_Assign), and the owner of the task's entity of its closing
    // (NotifyAssocEntity_Task_Close), when those notifications are enabled.
    public void triggerTaskNotifications(TaskDetailsForm form) throws Exception {
        if (form == null) {
            return;
        }
        NotificationUtil notifyUtil = NotificationUtil.getInstance();
        HashMap values = new HashMap();
        // The title goes in under two keys; sendTaskMail falls back on TITLE when the notification
        // content has no subject or body.
        values.put("TaskTitle", form.getTitle());
        values.put("TITLE", form.getTitle());
        values.put("TASKID", form.getTaskID());
        values.put("Description", form.getDescription());
        Long ownerId = form.getOwnerID();
        // The assignment mail needs an owner, the owner-changed flag set to Boolean.TRUE (null
        // counts as unchanged), and the notification enabled.
        if (ownerId != null && Boolean.TRUE.equals(form.getIsOwnerChanged()) && notifyUtil.isNotificationEnabled("Task_Assign")) {
            sendTaskMail("Task_Assign", ownerId, values);
        }
        Long statusId = form.getStatusID();
        // The close mail goes only when all of these hold: the status changed to one that is not
        // pending (a null answer from getIsPending counts as not pending), the task has an entity,
        // its module is not exactly "general", and the notification is enabled.
        if (statusId != null && Boolean.TRUE.equals(form.getIsStatusChanged()) && !Boolean.TRUE.equals(HdServiceDeskUtil.getInstance().getIsPending(statusId))
                && form.getAssocentity() != null && !"general".equals(form.getModule()) && notifyUtil.isNotificationEnabled("NotifyAssocEntity_Task_Close")) {
            // The mail goes to the entity's owner, not the task's owner. An entity with no owner,
            // or of a module getAssocEntityDetails does not know, gets no mail.
            Object entityOwner = getAssocEntityDetails(form.getAssocentity(), form.getModule()).get("Owner");
            if (entityOwner != null) {
                sendTaskMail("NotifyAssocEntity_Task_Close", (Long) entityOwner, values);
            }
        }
    }

    /**
     * Any Exception from the lookup or the send is logged as a warning and not thrown, so a failed
     * mail does not make triggerTaskNotifications fail.
     */
    private void sendTaskMail(String notification, Long userId, HashMap values) {
        try {
            String address = ServiceDeskUtil.getInstance().getUserEMailID(userId);
            // A user with no email address (null or blank) gets no mail, and nothing is logged.
            if (address == null || address.trim().length() == 0) {
                return;
            }
            String[] text = NotificationFactory.getInstance().getNotificationContent(notification, values);
            // The content array gives the subject at [0] and the body at [1]. A missing subject is
            // built from the title, so a task titled Printer gets the subject "Task: Printer".
            String subject = text[0] != null ? text[0] : "Task: " + values.get("TITLE");
            String content = text[1] != null ? text[1] : String.valueOf(values.get("TITLE"));
            NotificationFactory.getInstance().sendMailNotification(address, subject, content, null);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Task notification " + notification + " not sent", e);
        }
    }
}
