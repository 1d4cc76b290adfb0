/*
 * Deletes the Temp_TaskDependencies rows in which any given task id appears as either TASKID or
 * CHILD_TASKID, so each template task is detached on both sides of every dependency it takes part
 * in.
 */
package com.calvodex.sdpod.v3api.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

import java.util.List;
import java.util.logging.Logger;

/**
 * Helpers of task templates.
 */
public class TaskTemplateUtil {

    private static Logger logger = Logger.getLogger(TaskTemplateUtil.class.getName());

    private static TaskTemplateUtil instance = null;

    public static synchronized TaskTemplateUtil getInstance() {
        if (instance == null) {
            instance = new TaskTemplateUtil();
        }
        return instance;
    }

    /** Removes the dependencies of the task templates, as parents and as children. */
    public void deleteTemplateDependencies(Object taskIds) throws Exception {
        // Accepts a List, an Object array or a single id; a single null id becomes a one-element
        // array and is not treated as empty.
        Object[] ids = taskIds instanceof List ? ((List) taskIds).toArray() : taskIds instanceof Object[] ? (Object[]) taskIds : new Object[] { taskIds };
        // An empty list or array returns before an IN criteria with no values is built.
        if (ids.length == 0) {
            return;
        }
        Criteria crit = new Criteria(Column.getColumn("Temp_TaskDependencies", "TASKID"), ids, QueryConstants.IN)
                .or(new Criteria(Column.getColumn("Temp_TaskDependencies", "CHILD_TASKID"), ids, QueryConstants.IN));
        DataAccess.delete(crit);
    }
}
