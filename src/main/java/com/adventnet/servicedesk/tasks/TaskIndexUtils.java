/*
 * Keeps the TASKINDEX ordering of tasks and task templates. A new task or template gets the
 * largest index of its entity plus one. Deleting a task moves each later task of the same entity
 * up by one to close the gap. An entity's tasks come from TaskNotifyUtil.getNotifyDependsDO, and
 * templates come from TaskTemplateDetails filtered on ENTITY.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.servicedesk.setup.form.TaskTemplateForm;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Iterator;
import java.util.logging.Logger;

public class TaskIndexUtils {

    private static Logger logger = Logger.getLogger(TaskIndexUtils.class.getName());


    private static TaskIndexUtils instance = null;

    public static synchronized TaskIndexUtils getInstance() {
        if (instance == null) {
            instance = new TaskIndexUtils();
        }
        return instance;
    }

    /**
     * Returns the largest TASKINDEX among the table's rows and skips null indexes. It returns 0
     * when the table is absent or has no index, so the first new item gets 1. For example, indexes
     * 1, 3 and null give 3, and the next index is 4.
     */
    private static long maxIndex(DataObject dob, String table) throws Exception {
        long max = 0;
        Iterator rows = dob.containsTable(table) ? dob.getRows(table) : new java.util.ArrayList().iterator();
        while (rows.hasNext()) {
            Object index = ((Row) rows.next()).get("TASKINDEX");
            if (index != null) {
                max = Math.max(max, ((Number) index).longValue());
            }
        }
        return max;
    }

    // The new task goes after the entity's last task.
    public void getNewTaskIndex(TaskDetailsForm form) throws Exception {
        DataObject tasks = TaskNotifyUtil.getInstance().getNotifyDependsDO(form.getModule(), form.getAssocentity());
        form.setTaskIndex(Long.valueOf(maxIndex(tasks, "TaskDetails") + 1));
    }

    // The new task template goes after the last template of its entity.
    public void getNewTempTaskIndex(TaskTemplateForm form) throws Exception {
        // Templates are matched on the form's entity; when the form has no entity, the criteria
        // passed is null.
        Criteria criteria = form.getAssocEntity() == null ? null : new Criteria(Column.getColumn("TaskTemplateDetails", "ENTITY"), form.getAssocEntity(), QueryConstants.EQUAL);
        form.setTaskindex(Long.valueOf(maxIndex(DataAccess.get("TaskTemplateDetails", criteria), "TaskTemplateDetails") + 1));
    }

    // The tasks after the deleted one move up a place.
    public void reorderTasksOnDelete(TaskDetailsForm form) throws Exception {
        Long deletedIndex = form.getTaskIndex();
        // A task with no index, or with a negative one, leaves the other tasks unchanged.
        if (deletedIndex == null || deletedIndex.longValue() < 0) {
            return;
        }
        DataObject tasks = TaskNotifyUtil.getInstance().getNotifyDependsDO(form.getModule(), form.getAssocentity());
        if (!tasks.containsTable("TaskDetails")) {
            return;
        }
        Iterator rows = tasks.getRows("TaskDetails");
        boolean changed = false;
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Object index = row.get("TASKINDEX");
            // Only tasks above the deleted index move, and the deleted task's own row is skipped.
            // For example, deleting index 2 turns the other tasks' 1, 3 and 4 into 1, 2 and 3.
            if (index != null && ((Number) index).longValue() > deletedIndex.longValue() && !row.get("TASKID").equals(form.getTaskID())) {
                row.set("TASKINDEX", Long.valueOf(((Number) index).longValue() - 1));
                tasks.updateRow(row);
                changed = true;
            }
        }
        // The database is written once, and only when at least one index moved.
        if (changed) {
            DataAccess.update(tasks);
        }
    }
}
