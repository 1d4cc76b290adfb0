package com.calvodex.servicedesk.history.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.SDFormUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * History of projects, milestones and tasks (ProjectHistory with ProjectHistoryDiff), and the
 * files keeping the full old and new text of long request fields.
 */
public class HistoryUtil
{
    private static Logger logger = Logger.getLogger(HistoryUtil.class.getName());
    private static HistoryUtil instance = null;
    // the owner is named by the history views themselves (OwnerID)
    private static final List<String> NAMED_LOOKUPS = Arrays.asList("getStatusID", "getPriority", "getGroupID", "getMarkedGroupID", "getMarkedTechnicianID", "getTaskType");

    private HistoryUtil()
    {
    }

    public static synchronized HistoryUtil getInstance()
    {
        if (instance == null) {
            instance = new HistoryUtil();
        }
        return instance;
    }

    private Row newHistoryRow(String entity, String operation, Long entityId, Object projectId, Object milestoneId) throws Exception
    {
        Row historyRow = new Row(getHistoryTable(entity));
        // As the history views read it: ADD_projecttask, UPDATE_requesttask ...
        historyRow.set("OPERATION", operation + "_" + entity);
        historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        historyRow.set("PROJECTID", projectId);
        historyRow.set("MILESTONEID", milestoneId);
        if (entity.endsWith("task")) {
            historyRow.set("TASKID", entityId);
        }
        return historyRow;
    }

    // Tasks of requests, problems, changes, releases and general tasks keep their own history;
    // projects, milestones and their tasks keep the project's.
    private String getHistoryTable(String entity)
    {
        if (entity.endsWith("task") && !entity.startsWith("project") && !entity.startsWith("milestone")) {
            return "TaskDetailsHistory";
        }
        return "ProjectHistory";
    }

    /**
     * Records an operation on a project, milestone or task form: each attribute whose value
     * changed between the forms becomes a diff row (all attributes when there is no old form,
     * except for tasks outside projects).
     */
    public void createEntityHistory(SDPBaseForm prevForm, SDPBaseForm presentForm, String entity, String operation, Long entityId) throws Exception
    {
        SDFormUtil formUtil = SDFormUtil.getInstance();
        Object projectId = formUtil.getMethodReturnValue("getProjectid", presentForm, null);
        Object milestoneId = formUtil.getMethodReturnValue("getMilestoneid", presentForm, null);
        if ("project".equals(entity)) {
            projectId = entityId;
        } else if ("milestone".equals(entity)) {
            milestoneId = entityId;
        }
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        Row historyRow = newHistoryRow(entity, operation, entityId, projectId, milestoneId);
        historyDO.addRow(historyRow);
        Map getters = presentForm.getAttributeGettersMap();
        Iterator attributes = getters.keySet().iterator();
        // A task outside projects is shown added or deleted by its history row alone.
        boolean withDiffs = prevForm != null || "ProjectHistory".equals(historyRow.getTableName());
        while (withDiffs && attributes.hasNext()) {
            String attribute = (String) attributes.next();
            String getter = (String) getters.get(attribute);
            Object newValue = getHistoryValue(getter, presentForm);
            Object oldValue = getHistoryValue(getter, prevForm);
            if (String.valueOf(newValue).equals(String.valueOf(oldValue))) {
                continue;
            }
            Row diffRow = new Row(historyRow.getTableName() + "Diff");
            diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
            // the form's property, as the history views name it (StatusID, SchedEndTime, PerOfCompletion ...)
            diffRow.set("COLUMNNAME", getter.replaceFirst("^get(Disp_)?", ""));
            diffRow.set("PREV_VALUE", oldValue == null ? null : String.valueOf(oldValue));
            diffRow.set("CURRENT_VALUE", newValue == null ? null : String.valueOf(newValue));
            historyDO.addRow(diffRow);
        }
        DataAccessUtil.getInstance().add(historyDO);
    }

    // A lookup the history views show as stored is recorded by its name (the form's display getter).
    private Object getHistoryValue(String getter, SDPBaseForm form)
    {
        SDFormUtil formUtil = SDFormUtil.getInstance();
        Object value = form == null ? null : formUtil.getMethodReturnValue(getter, form, null);
        return value != null && NAMED_LOOKUPS.contains(getter) ? formUtil.getMethodReturnValue("getDisp_" + getter.substring(3), form, value) : value;
    }

    // Records that a dependency between two tasks was added or removed, on each task naming the other
    // (its id and title as new values), as the v3 dependency's history (TaskHandler) and the task
    // history reads it (ProjectHistoryUtils: ADD_Parent_/DELETE_Child_<module>TaskDependency).
    public void markDependencyHistory(Long parentTaskId, Long childTaskId, String module, String operation) throws Exception
    {
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        Long[] tasks = { parentTaskId, childTaskId };
        for (int i = 0; i < tasks.length; i++) {
            Row historyRow = newHistoryRow(module == null ? "task" : module + "task", operation, tasks[i], null, null);
            historyRow.set("OPERATION", operation + (i == 0 ? "_Parent_" : "_Child_") + (module == null ? "" : module) + "TaskDependency");
            historyDO.addRow(historyRow);
            Long other = tasks[1 - i];
            for (String[] value : new String[][] { { "DependencyId", String.valueOf(other) }, { "DependencyTitle", TaskUtils.getInstance().getTaskDetails(other, null, false).getTitle() } }) {
                Row diffRow = new Row(historyRow.getTableName() + "Diff");
                diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
                diffRow.set("COLUMNNAME", value[0]);
                diffRow.set("CURRENT_VALUE", value[1]);
                historyDO.addRow(diffRow);
            }
        }
        DataAccessUtil.getInstance().add(historyDO);
    }

    public void createHistoryDiffFiles(DataObject historyDO, String oldValue, String newValue, Long workOrderId) throws Exception
    {
        createHistoryDiffFiles(historyDO, oldValue, newValue, workOrderId, "DESCRIPTION");
    }

    /**
     * Keeps the old and new text of a long field of the request in files (history diff files
     * under ../history/WorkOrder/<id>/) when it changed, and notes the field in the history.
     */
    public void createHistoryDiffFiles(DataObject historyDO, String oldValue, String newValue, Long workOrderId, String field) throws Exception
    {
        if (newValue == null || newValue.equals(oldValue)) {
            return;
        }
        File directory = new File(".." + File.separator + "history" + File.separator + "WorkOrder" + File.separator + workOrderId);
        directory.mkdirs();
        long time = System.currentTimeMillis();
        String baseName = field + "_" + time;
        writeFile(new File(directory, baseName + "_old.txt"), oldValue == null ? "" : oldValue);
        writeFile(new File(directory, baseName + "_new.txt"), newValue);
        if (historyDO != null && historyDO.containsTable("WorkOrderHistory")) {
            Row diffRow = new Row("WorkOrderHistoryDiff");
            diffRow.set("HISTORYID", historyDO.getFirstValue("WorkOrderHistory", "HISTORYID"));
            diffRow.set("COLUMNNAME", field);
            diffRow.set("PREV_VALUE", baseName + "_old.txt");
            diffRow.set("CURRENT_VALUE", baseName + "_new.txt");
            historyDO.addRow(diffRow);
        }
    }

    private void writeFile(File file, String content) throws Exception
    {
        FileWriter writer = new FileWriter(file);
        try {
            writer.write(content);
        } finally {
            writer.close();
        }
    }
}
