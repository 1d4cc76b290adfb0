package com.adventnet.servicedesk.tasks;

import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import java.util.HashMap;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateTaskDependencyUtils {

    private static Logger logger = Logger.getLogger(TemplateTaskDependencyUtils.class.getName());


    private static TemplateTaskDependencyUtils instance = null;

    public static synchronized TemplateTaskDependencyUtils getInstance() {
        if (instance == null) {
            instance = new TemplateTaskDependencyUtils();
        }
        return instance;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    // The dependencies among the source ids (rows of the source table, TASKID -> CHILD_TASKID
    // with both ends in the map) are copied onto the ids they map to, in the target table; the
    // map's other entries (the new tasks' forms under "taskIdToFormMap") are no ids. False when a
    // link is left out because it would put a completed task under a pending one.
    public boolean replicateTaskDependencies(HashMap idMap, String sourceTable, String targetTable, String module) throws Exception {
        if (idMap == null || idMap.isEmpty()) {
            return false;
        }
        ArrayList sourceIds = new ArrayList();
        ArrayList targetIds = new ArrayList();
        for (Object id : idMap.keySet()) {
            if (id instanceof Long && idMap.get(id) instanceof Long) {
                sourceIds.add(id);
                targetIds.add(idMap.get(id));
            }
        }
        if (sourceIds.isEmpty()) {
            return true;
        }
        List completed = "Task_Dependencies".equals(targetTable) ? TaskUtils.getInstance().getCompletedTasks(targetIds) : new ArrayList();
        boolean copiedAll = true;
        DataObject source = DataAccess.get(sourceTable, new Criteria(Column.getColumn(sourceTable, "TASKID"), sourceIds.toArray(), QueryConstants.IN));
        DataObject target = DataAccess.constructDataObject();
        Iterator rows = source.getRows(sourceTable);
        long index = 1;
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Object parent = idMap.get(row.get("TASKID"));
            Object child = idMap.get(row.get("CHILD_TASKID"));
            if (parent == null || child == null) {
                continue;
            }
            if (completed.contains(child) && !completed.contains(parent)) {
                copiedAll = false;
                continue;
            }
            Row copy = new Row(targetTable);
            copy.set("TASKID", parent);
            copy.set("CHILD_TASKID", child);
            if (copy.hasColumn("DEPENDENCY_INDEX")) {
                copy.set("DEPENDENCY_INDEX", Long.valueOf(index++));
            }
            target.addRow(copy);
        }
        if (!target.isEmpty()) {
            DataAccess.add(target);
        }
        return copiedAll;
    }

    // A JSON list of ids, given as plain values or, as task dependencies send them, as {"id": value}.
    private static ArrayList ids(String json) {
        ArrayList list = new ArrayList();
        if (json == null || json.trim().length() == 0) {
            return list;
        }
        String text = json.trim();
        JSONArray array = new JSONArray(text.startsWith("[") ? text : "[" + text + "]");
        for (int i = 0; i < array.length(); i++) {
            Object item = array.get(i);
            String id = String.valueOf(item instanceof JSONObject ? ((JSONObject) item).opt("id") : item).trim();
            if (id.matches("\\d+")) {
                list.add(Long.valueOf(id));
            }
        }
        return list;
    }

    // Whether child already (directly or through others) leads to parent, so a link parent ->
    // child would close a loop.
    private boolean leadsTo(Long from, Long to, int depth) throws Exception {
        if (from.equals(to)) {
            return true;
        }
        if (depth > 100) {
            return false;
        }
        Iterator rows = DataAccess.get("Temp_TaskDependencies", eq("Temp_TaskDependencies", "TASKID", from)).getRows("Temp_TaskDependencies");
        while (rows.hasNext()) {
            if (leadsTo((Long) ((Row) rows.next()).get("CHILD_TASKID"), to, depth + 1)) {
                return true;
            }
        }
        return false;
    }

    private boolean link(Long parent, Long child) throws Exception {
        Criteria existing = eq("Temp_TaskDependencies", "TASKID", parent).and(eq("Temp_TaskDependencies", "CHILD_TASKID", child));
        if (!DataAccess.get("Temp_TaskDependencies", existing).isEmpty() || leadsTo(child, parent, 0)) {
            return false;
        }
        DataObject dobj = DataAccess.constructDataObject();
        Row row = new Row("Temp_TaskDependencies");
        row.set("TASKID", parent);
        row.set("CHILD_TASKID", child);
        dobj.addRow(row);
        DataAccess.add(dobj);
        return true;
    }

    // The task template (parameter templateId) gets the templates of parent_tasks before it and
    // those of child_tasks after it (JSON lists of ids); a link that would close a loop is left out.
    public void markDependency(SDRequestWrapper request) throws Exception {
        MessageUtil messageUtil = MessageUtil.getInstance();
        try {
            Long base = Long.valueOf(request.getParameter("templateId"));
            int added = 0;
            for (Object parent : ids(request.getParameter("parent_tasks"))) {
                added += link((Long) parent, base) ? 1 : 0;
            }
            for (Object child : ids(request.getParameter("child_tasks"))) {
                added += link(base, (Long) child) ? 1 : 0;
            }
            if (added > 0) {
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.dependency.marking.success"));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Template dependencies not marked", e);
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.task.markdependencies.error"));
        }
    }

    // The links between the template (parameter templateId) and those of parent_tasks /
    // child_tasks are removed, whichever way they run.
    public void deleteDependency(SDRequestWrapper request) throws Exception {
        MessageUtil messageUtil = MessageUtil.getInstance();
        try {
            Long base = Long.valueOf(request.getParameter("templateId"));
            ArrayList others = ids(request.getParameter("parent_tasks"));
            others.addAll(ids(request.getParameter("child_tasks")));
            for (Object other : others) {
                Criteria forward = eq("Temp_TaskDependencies", "TASKID", base).and(eq("Temp_TaskDependencies", "CHILD_TASKID", other));
                Criteria backward = eq("Temp_TaskDependencies", "TASKID", other).and(eq("Temp_TaskDependencies", "CHILD_TASKID", base));
                DataAccess.delete(forward.or(backward));
            }
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.dependency.delete.success"));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Template dependencies not removed", e);
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.dependency.delete.error"));
        }
    }
}
