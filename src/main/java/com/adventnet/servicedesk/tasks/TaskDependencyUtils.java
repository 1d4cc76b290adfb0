/*
 * Stores and reads parent-to-child links between tasks, keeping one row per link with TASKID as
 * the parent and CHILD_TASKID as the child, and builds a JSON dependency graph from those rows.
 * Marking runs from markDependencyApi through checkTasksUnderModule to addTaskDepandencies, which
 * checks completion and cycles via checkTaskCyclicDependency and getDepndencyHierarchy before
 * inserting, then may trigger the child. getTaskDependencyMapJSON loads parent and child maps,
 * builds one JSON node per task, and gives each "T"+id key a level in a TreeMap that also holds a
 * "MAX" entry; getDependencyMapJson then emits the nodes level by level.
 * sortTaskIDsFromParentToChild reuses the same level computation to order task ids. The static
 * messageUtil is only assigned inside getInstance, so callers must obtain the instance through
 * getInstance before using methods that build messages or exceptions.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.tasks.TaskAssocentityUtil;
import com.calvodex.servicedesk.utils.HtmlParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskDependencyUtils {

    /**
     * Used only by constructRootNode, at FINE level, to log the root node JSON it returns.
     */
    private static	Logger				logger				= Logger.getLogger(TaskDependencyUtils.class.getName());
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static TaskDependencyUtils taskDependencyUtils = null;
   	/**
   	 * Used only when the root node is built for the "change" entity, to read the change's title,
   	 * end time, stage, priority and technician.
   	 */
   	private ChangeManagementUtil cmUtil = ChangeManagementUtil.getInstance();
    /**
     * Assigned only when getInstance creates the singleton. Every exception and user message in
     * this class is built through it.
     */
    private static MessageUtil messageUtil = null;

	/**
	 * Lazily creates the single instance and, at the same moment, fetches the MessageUtil that
	 * instance methods read through the static field.
	 */
	public static TaskDependencyUtils getInstance() throws Exception {
		if(taskDependencyUtils == null){
			taskDependencyUtils = new TaskDependencyUtils();
            messageUtil = MessageUtil.getInstance();
		}
		return taskDependencyUtils;
    }

    /**
     * Reads JSON arrays of {"id":...} objects from the parent_tasks and child_tasks parameters.
     * Each parent id is linked as parentId to baseTask, and each child id as baseTask to childId.
     * Any exception, including the size limit, stops the loop where it happens, and an error
     * message is appended. Links added before that point are not removed here, because each link
     * is inserted by its own call.
     */
    public void markDependencyApi(SDRequestWrapper request, Long baseTask, String module, Long associatedEntityId) throws Exception {
        int successCount = 0;
        try {
            String parentTasks = request.getParameter("parent_tasks");
            String childTasks = request.getParameter("child_tasks");
            ArrayList<String> parentTaskArray = convertToIdArray(parentTasks);
            ArrayList<String> childTaskArray = convertToIdArray(childTasks);
            // A null list means the parameter was missing or not parseable as a JSON array, so
            // that side is skipped. A list of 101 ids is rejected even when the other list is
            // empty.
            if ((parentTaskArray != null && parentTaskArray.size() > 100) || (childTaskArray != null && childTaskArray.size() > 100)) {
                throw messageUtil.constructSDException("sdp.dependency.marking.limit.exceeded.exception");
            }
            if (parentTaskArray != null) {
                // Drops ids that are not tasks of associatedEntityId and appends a warning for
                // them. Entries that lacked an "id" are null and are dropped here too, so the new
                // Long call below never receives null.
                parentTaskArray = checkTasksUnderModule(request, parentTaskArray, module, associatedEntityId);
                for (String parentTask : parentTaskArray) {
                    if (addTaskDepandencies(new Long(parentTask), baseTask, module, associatedEntityId)) {
                        successCount++;
                    }
                }
            }
            if (childTaskArray != null) {
                childTaskArray = checkTasksUnderModule(request, childTaskArray, module, associatedEntityId);
                for (String childTask : childTaskArray) {
                    if (addTaskDepandencies(baseTask, new Long(childTask), module, associatedEntityId)) {
                        successCount++;
                    }
                }
            }
            // The success message needs at least one added link. addTaskDepandencies either
            // returns true or throws, so in practice successCount equals the number of links
            // inserted before any failure.
            if (successCount > 0) {
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.dependency.marking.success"));
            }
        } catch (Exception e) {
            messageUtil.handleServiceDeskException(request, e);
            e.printStackTrace();
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.task.markdependencies.error"));
        }
    }

    /**
     * Removes links between baseTask and each listed id. Parent and child ids are both passed in
     * the same argument order because deleteTaskDepandencies finds the link in either direction.
     * Unlike marking, there is no size limit and no check that the ids belong to the module.
     */
    public void deleteDependencyApi(SDRequestWrapper request, Long baseTask, String module) throws Exception {
        try {
            String parentTasks = request.getParameter("parent_tasks");
            String childTasks = request.getParameter("child_tasks");
            ArrayList<String> parentTaskArray = convertToIdArray(parentTasks);
            ArrayList<String> childTaskArray = convertToIdArray(childTasks);
            if (parentTaskArray != null) {
                for (String parentTask : parentTaskArray) {
                    deleteTaskDepandencies(baseTask, new Long(parentTask), module);
                }
            }
            if (childTaskArray != null) {
                for (String childTask : childTaskArray) {
                    deleteTaskDepandencies(baseTask, new Long(childTask), module);
                }
            }
            // Reached only if every delete call returned normally. A missing link makes
            // deleteTaskDepandencies throw, which leads instead to the error message in the catch
            // block.
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.dependency.delete.success"));
        } catch (Exception e) {
            messageUtil.handleServiceDeskException(request, e);
            e.printStackTrace();
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.dependency.delete.error"));
        }
    }

    /**
     * Keeps only the ids that belong to associatedEntityId. tableDetails[0] is the task mapping
     * table for the module and tableDetails[1] its entity column. The list passed in is changed in
     * place and also returned. Example: ids ["5","9"] against stored tasks {5,7} appends a warning
     * listing "9," and returns ["5"].
     */
    public ArrayList checkTasksUnderModule(SDRequestWrapper request, ArrayList<String> ids, String module, Long associatedEntityId) throws Exception {
        String[] tableDetails = TaskAssocentityUtil.getInstance().getTaskTableDetailsForModule(module);
        ArrayList<String> taskIdList = new ArrayList<>();
        SelectQueryImpl subSQL = new SelectQueryImpl(new Table(tableDetails[0]));
        subSQL.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[1]));
        String colName = "TASKID";
        // Template modules key their rows by TEMPLATEID instead of TASKID, so colName records
        // which column the loop below reads.
        if ("req_template_task".equals(module) || "milestone_template_task".equals(module)) {
        	colName="TEMPLATEID";
			subSQL.addSelectColumn(Column.getColumn(tableDetails[0], colName));
		} else {
			subSQL.addSelectColumn(Column.getColumn(tableDetails[0], "TASKID"));
		}
        Criteria crit = new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), associatedEntityId, QueryConstants.EQUAL);
        // For projects this also requires MILESTONEID to match null, so only tasks placed directly
        // under the project are accepted, not tasks under a milestone.
        if("project".equals(module)){
            crit = crit.and(new Criteria(Column.getColumn(tableDetails[0], "MILESTONEID"), null, QueryConstants.EQUAL));
        }
        subSQL.setCriteria(crit);
        DataObject dob = DataAccessUtil.getInstance().get(subSQL);
        Iterator itr = dob.getRows(tableDetails[0]);
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            // Ids are compared as text. A request id "007" therefore does not match a stored 7 and
            // is reported as invalid.
            taskIdList.add(row.get(colName).toString());
        }
        ArrayList<String> invalidIds = new ArrayList<>();
        StringBuilder invalidIdsString = new StringBuilder();
        Iterator iter = ids.iterator();
        while (iter.hasNext()) {
            String id = (String) iter.next();
            if (!taskIdList.contains(id)) {
                invalidIds.add(id);
                invalidIdsString.append(id).append(",");
            }
        }
        if (invalidIds.size() > 0) {
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("warning", "sdp.dependency.invalid.ids.warning", new Object[] {invalidIdsString}));
        }
        ids.removeAll(invalidIds);
        return ids;
    }

    /**
     * Inserts one link with parentTask as TASKID and dependTask as CHILD_TASKID. It either returns
     * true or throws an SD exception, so it never returns false.
     */
    public Boolean addTaskDepandencies(Long parentTask, Long dependTask, String module, Long entityid) throws Exception {

		boolean isSuccessful=false;

        boolean fromTemplate = "req_template_task".equals(module) || "milestone_template_task".equals(module);
		boolean isCompletedChildTask = TaskUtils.getInstance().isCompletedTask(dependTask, fromTemplate);
		boolean isCompletedParentTask = TaskUtils.getInstance().isCompletedTask(parentTask, fromTemplate);
		// A completed child cannot be placed under a parent that is still open. Every other
		// combination of completion states is allowed.
		if (isCompletedChildTask && !isCompletedParentTask) {
			throw messageUtil.constructSDException("sdp.tasks.parentchild.cannotmark.infomsg");
		}

		// With "Dependents", the check collects all ancestors of parentTask plus its direct
		// children. It rejects dependTask if it is among them, because that would close a cycle or
		// duplicate an existing link. Example: with links 1→2 and 2→3, adding 3→1 fails because 1
		// is an ancestor of 3.
		ArrayList failedDepends = checkTaskCyclicDependency(parentTask, module, new Object[] { dependTask }, "Dependents", entityid);
		if (failedDepends.size() > 0) {
            throw messageUtil.constructSDException("sdp.task.markdependencies.error");
		}
		// Every failure from here on, whether in the insert, the history entry or the trigger, is
		// replaced by the same generic marking error.
		try {
			DataObject dob = ResourcesUtil.getInstance().constructDataObject();
			String dependencyTable=getDependencyTableForModule(module);
			Row row = new Row(dependencyTable);
			row.set("TASKID", parentTask);
			row.set("CHILD_TASKID", dependTask);
			dob.addRow(row);
			ResourcesUtil.getInstance().add(dob);
            if (!fromTemplate) {
                HistoryUtil.getInstance().markDependencyHistory(parentTask, dependTask, module, "ADD");
            }
            if (fromTemplate || !isCompletedParentTask || isCompletedChildTask) {
                // No need to trigger the children if
                // Template, Parent is not closed, Child is already closed.
            } else if (!hasUnCompletedParentTask(dependTask, false)) {
                TaskUtils.getInstance().triggerTask(dependTask, System.currentTimeMillis(), true);
            }
		} catch (Exception e) {
            throw messageUtil.constructSDException("sdp.task.markdependencies.error");
		}
		isSuccessful=true;
		return isSuccessful;
	}

    /**
     * Removes the link between the two tasks in whichever direction it is stored. If no link
     * exists either way, it throws a bare Exception with no message.
     */
    public void deleteTaskDepandencies(Long baseTask, Long dependTask, String module) throws Exception {
        String dependencyTable = getDependencyTableForModule(module);
        if (isTaskDependencyExists(baseTask, dependTask, dependencyTable) || isTaskDependencyExists(dependTask, baseTask, dependencyTable)) {
            // Decides which task is the child. If baseTask→dependTask exists, dependTask is the
            // child; otherwise the stored link is dependTask→baseTask and baseTask is the child.
            Long childTaskID = isTaskDependencyExists(baseTask, dependTask, dependencyTable) ? dependTask : baseTask;
            Criteria delCrit = new Criteria(Column.getColumn(dependencyTable, "TASKID"), baseTask, QueryConstants.EQUAL);
            delCrit = delCrit.and(new Criteria(Column.getColumn(dependencyTable, "CHILD_TASKID"), dependTask, QueryConstants.EQUAL));

            Criteria delCrit1 = new Criteria(Column.getColumn(dependencyTable, "CHILD_TASKID"), baseTask, QueryConstants.EQUAL);
            delCrit1 = delCrit1.and(new Criteria(Column.getColumn(dependencyTable, "TASKID"), dependTask, QueryConstants.EQUAL));
            // The OR criteria delete both directions in one call, so a pair stored both ways is
            // fully cleared.
            delCrit = delCrit.or(delCrit1);
            ResourcesUtil.getInstance().delete(delCrit);
            boolean fromTemplate = "req_template_task".equals(module) || "milestone_template_task".equals(module);
            boolean isCompletedChild = TaskUtils.getInstance().isCompletedTask(childTaskID, fromTemplate);
            // Removing a link can leave the child with only completed parents, so it is triggered
            // then. A child left with no parents at all is not triggered here, because
            // hasParentTask must still find a parent row.
            if (!fromTemplate && !isCompletedChild && hasParentTask(childTaskID) && !hasUnCompletedParentTask(childTaskID, false)) {
                TaskUtils.getInstance().triggerTask(childTaskID, System.currentTimeMillis(), true);
            }
            if (!fromTemplate) {
                // History records the parent and the child, whichever of them this task's page named.
                HistoryUtil.getInstance().markDependencyHistory(childTaskID.equals(dependTask) ? baseTask : dependTask, childTaskID, module, "DELETE");
            }
        } else {
            throw new Exception();
        }
    }

	/**
	 * Builds a subquery that selects the task or template ids of entityId, then fetches their
	 * details. projectMap reuses the project's mapping table but adds no MILESTONEID condition, so
	 * milestone tasks are included. projectTemplateMap uses the project template mapping table.
	 */
	private ArrayList getTaskDependencyForModule(Long entityId, String module) throws Exception {
		String[] tableDetails = TaskAssocentityUtil.getInstance().getTaskTableDetailsForModule(module);
		if("projectMap".equals(module)){
			tableDetails = TaskAssocentityUtil.getInstance().getTaskTableDetailsForModule("project");
		}
		if("projectTemplateMap".equals(module)){
			tableDetails = new String[]{"ProjectTaskTemplate","PROJECTTEMPLATEID"};
		}
        SelectQueryImpl subSQL = new SelectQueryImpl(new Table(tableDetails[0]));
        String colName = "TASKID";
		if ("req_template_task".equals(module) || "milestone_template_task".equals(module) || "projectTemplateMap".equals(module)) {
        	colName="TEMPLATEID";
		}
		subSQL.addSelectColumn(Column.getColumn(tableDetails[0], colName)); 
        Criteria crit = new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), entityId, QueryConstants.EQUAL);
        if("project".equals(module)){
            crit = crit.and(new Criteria(Column.getColumn(tableDetails[0], "MILESTONEID"), null, QueryConstants.EQUAL));
        }
		subSQL.setCriteria(crit);
		return getDependencyTaskDetails(entityId, subSQL, module);
	}

	/**
	 * Returns one 9-element list per task in this fixed order: group node ("0" or "M"+milestone
	 * id), "T"+id, title, owner id, scheduled end ("" for templates), status, priority,
	 * description, marked technician. getTaskToMapJSON reads these positions by index, so the
	 * order must be kept.
	 */
	private ArrayList getDependencyTaskDetails(Long entityId, SelectQueryImpl subSQL, String module) throws Exception {
		ArrayList allTaskDetails = new ArrayList();
		SelectQueryImpl sql=null;
		DerivedColumn column = new DerivedColumn("TEMPLATEID", subSQL);
		if ("req_template_task".equals(module)) {
            sql = new SelectQueryImpl(new Table("TaskTemplateDetails"));
            sql.addJoin(new Join("TaskTemplateDetails", "RequestTaskTemplate", new String[] { "TEMPLATEID" }, new String[] { "TEMPLATEID" }, Join.INNER_JOIN));
            sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"));
            sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "TITLE"));
            sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "OWNERID"));
            sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "DESCRIPTION"));
            sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "STATUSID"));
            sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "PRIORITYID"));
            sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "MARKEDTECHNICIAN"));
            sql.addSelectColumn(Column.getColumn("RequestTaskTemplate", "*"));
            sql.addSortColumn(new SortColumn("TaskTemplateDetails", "TASKINDEX", true));
            sql.setCriteria(new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"), (DerivedColumn) column, QueryConstants.IN));
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            Iterator itr = dob.getRows("TaskTemplateDetails");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                ArrayList task = new ArrayList();
                // The joined DataObject holds mapping rows for other request templates as well, so
                // the row is matched on both the template id and this request template before its
                // MAPPINGID is used as the node id.
                Criteria crit = new Criteria(Column.getColumn("RequestTaskTemplate", "TEMPLATEID"), row.get("TEMPLATEID"), QueryConstants.EQUAL);
                crit = crit.and(new Criteria(Column.getColumn("RequestTaskTemplate", "REQTEMPLATEID"), entityId, QueryConstants.EQUAL));
                Row requestTemplateRow = dob.getRow("RequestTaskTemplate", crit);
                task.add("0");
                // For request templates the node id is built from the MAPPINGID, not the template
                // id.
                task.add("T" + requestTemplateRow.get("MAPPINGID"));
                task.add(row.get("TITLE"));
                task.add(row.get("OWNERID"));
                task.add("");
                task.add(row.get("STATUSID"));
                task.add(row.get("PRIORITYID"));
                task.add(row.get("DESCRIPTION"));
                task.add(row.get("MARKEDTECHNICIAN"));
                allTaskDetails.add(task);
            }
        }else if("milestone_template_task".equals(module)){
            sql = new SelectQueryImpl(new Table("TaskTemplateDetails"));
            sql.addJoin(new Join("TaskTemplateDetails", "ProjectTaskTemplate", new String[] { "TEMPLATEID" }, new String[] { "TEMPLATEID" }, Join.INNER_JOIN));
            sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"));
            sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "TITLE"));
            sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "OWNERID"));
            sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "DESCRIPTION"));
            sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "STATUSID"));
            sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "PRIORITYID"));
            sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "MARKEDTECHNICIAN"));
            sql.addSelectColumn(Column.getColumn("ProjectTaskTemplate", "*"));
            sql.addSortColumn(new SortColumn("TaskTemplateDetails", "TASKINDEX", true));
            sql.setCriteria(new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"), (DerivedColumn) column, QueryConstants.IN));
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            Iterator itr = dob.getRows("TaskTemplateDetails");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                ArrayList task = new ArrayList();
                Criteria crit = new Criteria(Column.getColumn("ProjectTaskTemplate", "TEMPLATEID"), row.get("TEMPLATEID"), QueryConstants.EQUAL);
                crit = crit.and(new Criteria(Column.getColumn("ProjectTaskTemplate", "MILESTONETEMPLATEID"), entityId, QueryConstants.EQUAL));
                Row projectTemplateRow = dob.getRow("ProjectTaskTemplate", crit);
                task.add("0");
                task.add("T" + projectTemplateRow.get("MAPPINGID"));
                task.add(row.get("TITLE"));
                task.add(row.get("OWNERID"));
                task.add("");
                task.add(row.get("STATUSID"));
                task.add(row.get("PRIORITYID"));
                task.add(row.get("DESCRIPTION"));
                task.add(row.get("MARKEDTECHNICIAN"));
                allTaskDetails.add(task);
            }
        } else if("projectTemplateMap".equals(module)){
            // Extends the id subquery itself with a left join, so each mapping row keeps its
            // MILESTONETEMPLATEID. That value decides below whether the task hangs from the root
            // or from a milestone template node. This branch adds no TASKINDEX sort.
            sql = subSQL;
            sql.addJoin(new Join("ProjectTaskTemplate", "TaskTemplateDetails", new String[] { "TEMPLATEID" }, new String[] { "TEMPLATEID" }, Join.LEFT_JOIN));
            sql.addSelectColumn(Column.getColumn("ProjectTaskTemplate", "*"));
            sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "*"));
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            Iterator itr = dob.getRows("TaskTemplateDetails");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                ArrayList task = new ArrayList();
                Criteria crit = new Criteria(Column.getColumn("ProjectTaskTemplate", "TEMPLATEID"), row.get("TEMPLATEID"), QueryConstants.EQUAL);
                Long milestoneid = (Long) dob.getValue("ProjectTaskTemplate", "MILESTONETEMPLATEID", crit);
                Row projectTemplateRow = dob.getRow("ProjectTaskTemplate", new Criteria(Column.getColumn("ProjectTaskTemplate", "TEMPLATEID"), row.get("TEMPLATEID"), QueryConstants.EQUAL));
                // A task template with no milestone template gets parent "0", the root built by
                // constructRootNode. Otherwise its parent is the "M" node added by
                // loadMileStoneTemplateDetails.
                if(milestoneid == null){
                    task.add("0");  //Project Task
                }else{
                    task.add("M" + milestoneid);
                }
                task.add("T" + projectTemplateRow.get("MAPPINGID"));
                task.add(row.get("TITLE"));
                task.add(row.get("OWNERID"));
                task.add("");
                task.add(row.get("STATUSID"));
                task.add(row.get("PRIORITYID"));
                task.add(row.get("DESCRIPTION"));
                task.add(row.get("MARKEDTECHNICIAN"));
                allTaskDetails.add(task);
            }
        }

	else {
			// projectMap needs each task's MILESTONEID, so it joins TaskDetails onto the mapping
			// query. The other live modules only filter TaskDetails by the id subquery.
			if ("projectMap".equals(module)) {
                sql = subSQL;
                sql.addJoin(new Join("TaskToProjects", "TaskDetails", new String[] { "TASKID" }, new String[] { "TASKID" }, Join.LEFT_JOIN));
                sql.addSelectColumn(Column.getColumn("TaskToProjects", "*"));
			} else {
                sql = new SelectQueryImpl(new Table("TaskDetails"));
                sql.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID"), (DerivedColumn) column, QueryConstants.IN));
			}
            sql.addJoin(new Join("TaskDetails", "TaskDescription", new String[] { "TASKID" }, new String[] { "TASKID" }, Join.LEFT_JOIN));
            sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
            sql.addSelectColumn(Column.getColumn("TaskDetails", "TITLE"));
            sql.addSelectColumn(Column.getColumn("TaskDetails", "OWNERID"));
            sql.addSelectColumn(Column.getColumn("TaskDetails", "SCHEDULEDENDTIME"));
            sql.addSelectColumn(Column.getColumn("TaskDetails", "STATUSID"));
            sql.addSelectColumn(Column.getColumn("TaskDetails", "PRIORITYID"));
            sql.addSelectColumn(Column.getColumn("TaskDetails", "MARKEDTECHNICIAN"));
            sql.addSelectColumn(Column.getColumn("TaskDescription", "TASKID"));
            sql.addSelectColumn(Column.getColumn("TaskDescription", "DESCRIPTION"));
            sql.addSortColumn(new SortColumn("TaskDetails", "TASKINDEX", true));
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			Iterator itr = dob.getRows("TaskDetails");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				ArrayList task = new ArrayList();
				if ("projectMap".equals(module)) {
					Criteria crit = new Criteria(Column.getColumn("TaskToProjects", "TASKID"), row.get("TASKID"), QueryConstants.EQUAL);
					// A project task with a milestone is attached to that milestone's "M" node; a
					// task without one is attached to the root "0".
					Long milestoneid = (Long) dob.getValue("TaskToProjects", "MILESTONEID", crit);
					if (milestoneid == null) {
						task.add("0");
					} else {
						task.add("M" + milestoneid);
					}
				} else {
					task.add("0");
				}
				task.add("T" + row.get("TASKID"));
				task.add(row.get("TITLE"));
				task.add(row.get("OWNERID"));
				task.add(row.get("SCHEDULEDENDTIME"));
				task.add(row.get("STATUSID"));
				task.add(row.get("PRIORITYID"));
				Criteria crit = new Criteria(Column.getColumn("TaskDescription", "TASKID"), row.get("TASKID"), QueryConstants.EQUAL);
				// TaskDescription is left-joined, so a task with no description row puts null in
				// this slot.
				task.add(dob.getValue("TaskDescription", "DESCRIPTION", crit));
				task.add(row.get("MARKEDTECHNICIAN"));
				allTaskDetails.add(task);
			}
		}
		return allTaskDetails;
	}

	/**
	 * Returns the dependency rows whose parent task belongs to the given entity. The inner join is
	 * on the parent side only, so the child of a returned link is not filtered by entity. For the
	 * three template modules, the entity table's MAPPINGID is joined to the link's TASKID.
	 */
	public DataObject getTaskDependencyDO(String module, Long enityid) throws Exception {
		String dependencyTable = getDependencyTableForModule(module);
		String[] tableDetails = TaskAssocentityUtil.getInstance().getTaskTableDetailsForModule(module);
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableDetails[0]));
		Join join = null;
        if (module.equals("project_template") || module.equals("milestone_template") || module.equals("request_template")) {
            join = new Join(tableDetails[0], dependencyTable, new String[] { "MAPPINGID" }, new String[] { "TASKID" }, Join.INNER_JOIN);
        } else {
            join = new Join(tableDetails[0], dependencyTable, new String[] { "TASKID" }, new String[] { "TASKID" }, Join.INNER_JOIN);
        }
        sql.addJoin(join);
        sql.addSelectColumn(Column.getColumn(dependencyTable, "*"));
        Criteria crit = new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), enityid, QueryConstants.EQUAL);
        sql.setCriteria(crit);
		return DataAccessUtil.getInstance().get(sql);
	}

	/**
	 * Checks for Child task is sub task/Parent in an dependency 
	 * @param taskid
	 * @param module
	 * @param dependIds
	 * @param dependType {"DependsOn","Dependents"}
	 * @return List of TaskID's which are already linked either in parent or child
	 */
	public ArrayList checkTaskCyclicDependency(Long taskid, String module, Object[] dependIds, String dependType, Long assocEnitity) throws Exception {
		// columnDetails holds the table, the column matched in the hierarchy walk, and the column
		// followed. For "Dependents" the walk goes from child to parent (ancestors); for
		// "DependsOn" it goes from parent to child (descendants). Any other value behaves like
		// "Dependents".
		String tableName=getDependencyTableForModule(module);
		String[] columnDetails = new String[] { tableName, "CHILD_TASKID", "TASKID" };
		if (dependType.equals("DependsOn")) {
			columnDetails = new String[] { tableName, "TASKID", "CHILD_TASKID" };
		}
		DataObject dob = getTaskDependencyDO(module, assocEnitity);
		ArrayList taskHierarchy = new ArrayList();
		ArrayList faliedDepends = new ArrayList();
		getDepndencyHierarchy(taskid, taskHierarchy, columnDetails, dob);

        // Adds the direct neighbours on the opposite side: direct children for "Dependents",
        // direct parents for "DependsOn". This lets an existing link be reported as well as a
        // cycle.
        Criteria crit = new Criteria(Column.getColumn(columnDetails[0], columnDetails[2]), taskid, QueryConstants.EQUAL);
		Iterator itr = dob.getRows(columnDetails[0], crit);
		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			if (!taskHierarchy.contains(row.get(columnDetails[1]))) {
				taskHierarchy.add((Long) row.get(columnDetails[1]));
			}
		}
		for (int i = 0; i < dependIds.length; i++) {
			// Matching uses equals against the Long values read from the rows, so dependIds must
			// hold Long objects. String ids would never match.
			if (taskHierarchy.contains(dependIds[i])) {
				faliedDepends.add(dependIds[i]);
			}
		}
		return faliedDepends;
	}

	/**
	 * Depth-first walk over the rows already in dob, with no further queries. It follows column 1
	 * = taskid to the value in column 2. Each id is added once, and the contains check stops the
	 * walk on repeated ids. The starting task is added only if some path leads back to it.
	 */
	public void getDepndencyHierarchy(Long taskid, ArrayList dependencyList, String[] columnDetails, DataObject dob) throws Exception {

        Criteria crit = new Criteria(Column.getColumn(columnDetails[0], columnDetails[1]), taskid, QueryConstants.EQUAL);
		Iterator itr = dob.getRows(columnDetails[0], crit);
		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			Object temptaskid = row.get(columnDetails[2]);
			if (!dependencyList.contains(temptaskid)) {
				dependencyList.add((Long) temptaskid);
				getDepndencyHierarchy((Long) temptaskid, dependencyList, columnDetails, dob);
			}
		}
	}

	/**
	 * Builds one node JSON per task, keyed by "T"+id in task_mapJSON, and sets every task to level
	 * 1 in nodeIndexMap. Tasks without any link therefore stay on the first level. relId counts
	 * from 0, and the returned count is the next free relId.
	 */
	private int getTaskToMapJSON(String module, Long entityid, HashMap task_mapJSON, TreeMap nodeIndexMap) throws Exception {
		int relId = 0;
		ArrayList allTaskDetails = getTaskDependencyForModule(entityid, module);
		for (int i = 0; i < allTaskDetails.size(); i++) {
			ArrayList task = (ArrayList) allTaskDetails.get(i);
			JSONObject json = new JSONObject();
			json.put("id", task.get(1) + "");
			json.put("name", task.get(2) + "");
			json.put("fromId", task.get(0) + "");
			JSONObject data_json = new JSONObject();
			data_json.put("canview", "true");
			data_json.put("ciType", "Task");
			data_json.put("relation", "");
			data_json.put("relId", (relId++)+"");
			data_json.put("relTypeId", "1");
			data_json.put("status", task.get(5) + "");
			data_json.put("priority", task.get(6) + "");
			String dispOwner="";
			// When a marked technician is set, that person is shown as owner and the node is
			// flagged as marked. Otherwise the owner id is used.
			if (task.get(8) != null) {
				data_json.put("marked", "true");
				dispOwner = CommonUtil.getInstance().getDispUserName((Long) task.get(8));
			}else{
				dispOwner = CommonUtil.getInstance().getDispUserName((Long) task.get(3));
			}
			data_json.put("owner", dispOwner);
			// A null description becomes the text "null" before HTML stripping. The plain text is
			// cut to its first 100 characters.
			String desc=task.get(7) + "";
			desc = HtmlParser.getInstance().getPlainTextFromHtml(desc);
			if (desc.length() > 100) {
				desc = desc.substring(0, 100);
			}
			data_json.put("t_desc", desc);
			data_json.put("scheduleend", task.get(4));
			json.put("data", data_json);
			task_mapJSON.put(task.get(1), json);
			nodeIndexMap.put(task.get(1), new Long("1"));
		}
		return relId;
	}

	/**
	 * Loads every link under the entity, through getTaskDependencyDO, into both maps.
	 */
	private void loadDep_ParentTaskMap(HashMap depMap, HashMap parentMap, String module, Long entityid) throws Exception {
		DataObject dob = getTaskDependencyDO(module, entityid);
		String dependencyTable=getDependencyTableForModule(module);
		loadDep_ParentTaskMap(dob, depMap, parentMap,dependencyTable);
	}

	/**
	 * Constructs task and its Dependent and Parent tasks
	 * depMap contains Parent as Key and Child as value {"T101" : ["T102","T103"]}
	 * parentMap contains Child as Key and Parent as value {"T102" : ["T101"]} 
	 */
	private void loadDep_ParentTaskMap(DataObject dob, HashMap depMap, HashMap parentMap,String dependencyTable) throws Exception {
		// Each row is added once to each map, so a duplicated row gives duplicate list entries.
		Iterator itr = dob.getRows(dependencyTable);
		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			String parentid = "T" + row.get("TASKID");
			String depid = "T" + row.get("CHILD_TASKID");
			if (depMap.get(parentid) != null) {
				ArrayList arrayList = (ArrayList) depMap.get(parentid);
				arrayList.add(depid);
			} else {
				ArrayList arrayList = new ArrayList();
				arrayList.add(depid);
				depMap.put(parentid, arrayList);
			}
			if (parentMap.get(depid) != null) {
				ArrayList arrayList = (ArrayList) parentMap.get(depid);
				arrayList.add(parentid);
			} else {
				ArrayList arrayList = new ArrayList();
				arrayList.add(parentid);
				parentMap.put(depid, arrayList);
			}
		}
	}

	/**
	 * Emits nodes level by level, from level 1 to the highest level. Level 1 nodes appear once
	 * with their group parent. Each deeper node appears once per parent, with fromId set to that
	 * parent and a new relId. Example: with T1→T3 and T2→T3, the output is T1, T2, then T3 from T2
	 * and T3 from T1; maxHeight is 2 and maxWidth is 2.
	 */
	private JSONObject getDependencyMapJson(TreeMap nodeIndexMap, HashMap depMap, HashMap parentMap, int relId, HashMap task_mapJSON,
			String module, Long entityid) throws Exception {
		ArrayList parentNodes = new ArrayList();
		ArrayList finalJsonArray = new ArrayList();
		ArrayList nodeOrder = new ArrayList();
		Long maxHeight = 0L;

		int max = ((Long) nodeIndexMap.get("MAX")).intValue();
		// MAX must be read and removed before the loop, or it would be treated as a node key.
		nodeIndexMap.remove("MAX");
		// Milestone nodes go first in the array and continue the relId sequence after the task
		// nodes, so every relId stays distinct.
		if ("projectMap".equals(module)) {
			relId = loadMileStoneDetails(entityid, finalJsonArray, parentNodes, relId);
		}
        if ("projectTemplateMap".equals(module)) {
            relId = loadMileStoneTemplateDetails(entityid, finalJsonArray, parentNodes, relId);
        }
		for (int i = 1; i <= max; i++) {
			// nodeIndexMap is a TreeMap with String keys, so nodes within a level come in text
			// order. "T10" comes before "T9".
			Iterator itr2 = nodeIndexMap.keySet().iterator();
			Long height = 0L;
			while (itr2.hasNext()) {
				Object obj = itr2.next();
				if (i == ((Long) nodeIndexMap.get(obj)).intValue()) {
					// height counts the nodes in the current level. maxHeight ends as the largest
					// level size.
					height++;
					if (maxHeight < height) {
						maxHeight = height;
					}
					nodeOrder.add(obj + "");
					if (i == 1) {
						JSONObject json = (JSONObject) task_mapJSON.get(obj);
						JSONObject newJson = new JSONObject(json.toString());
						finalJsonArray.add(newJson);
					}
					if (depMap.get(obj) != null) {

						parentNodes.add(obj);
					}
					if (parentMap.get(obj) != null) {
						ArrayList parentArray = (ArrayList) parentMap.get(obj);
						HashMap tempHash = new HashMap();
						for (int j = 0; j < parentArray.size(); j++) {
							Object parent = parentArray.get(j);
							JSONObject json = (JSONObject) task_mapJSON.get(obj);
							JSONObject newJson = new JSONObject(json.toString());
							newJson.put("fromId", parent + "");
							// change fromId and update relId
							JSONObject dataJson = newJson.optJSONObject("data");
							dataJson.put("relId", relId++ + "");
							tempHash.put(parent + "", newJson);
						}
						// Copies are appended walking nodeOrder backwards, so the most recently
						// emitted parent's copy comes first. A parent that has not yet appeared in
						// nodeOrder gets no copy.
						for (int j = nodeOrder.size() - 1; j >= 0; j--) {
							Object nodeid = nodeOrder.get(j);
							if (tempHash.get(nodeid) != null) {
								finalJsonArray.add(tempHash.get(nodeid));
							}
						}
					}
				}
			}
		}
		JSONObject responseObj = new JSONObject();
		responseObj.put("0", finalJsonArray);
		responseObj.put("STATUS", "success");
		JSONObject retJSON = new JSONObject();
		retJSON.put("responseObj", responseObj);
		retJSON.put("parentNodes", convertArrayListToString(parentNodes));
		retJSON.put("parentMap", new JSONObject(parentMap));
		retJSON.put("dependentsMap", new JSONObject(depMap));
		retJSON.put("maxHeight", maxHeight);
		// maxWidth is the number of levels, and maxHeight is the largest number of nodes on one
		// level.
		retJSON.put("maxWidth", max);
		retJSON.put("taskNodeList", convertArrayListToString((new ArrayList(nodeIndexMap.keySet()))));
		return retJSON;
	}

	/**
	 * Joins the elements with commas. For example [T1, M4] gives "T1,M4", and an empty list gives
	 * "".
	 */
	private String convertArrayListToString(ArrayList array) throws Exception {
		String returnStr = "";
		if (array.size() > 0) {
        } else {
			return "";
        }
		for (int i = 0; i < array.size(); i++) {
			returnStr = returnStr + (array.get(i)) + ",";
		}
		return returnStr.substring(0, returnStr.length() - 1);
	}

	/**
	 * The order of steps is required. MAX is seeded to 1 before any level is set. getTaskToMapJSON
	 * puts every task on level 1 before setDep_TaskIndex raises children. getDependencyMapJson
	 * then takes MAX out. The relId count from the task nodes is handed on so milestone and copy
	 * nodes continue it.
	 */
	public JSONObject getTaskDependencyMapJSON(String module,Long entityid) throws Exception {
		HashMap depMap = new HashMap();
		HashMap parentMap = new HashMap();
		loadDep_ParentTaskMap(depMap, parentMap, module, entityid);
        TreeMap nodeIndexMap = new TreeMap();
        nodeIndexMap.put("MAX", new Long("1"));
		HashMap task_mapJSON = new HashMap();
		int maxRelId = getTaskToMapJSON(module,entityid, task_mapJSON, nodeIndexMap);
		Iterator itr1 = depMap.keySet().iterator();
		while (itr1.hasNext()) {
			Object obj = itr1.next();
			setDep_TaskIndex(obj, nodeIndexMap, depMap);
		}
		JSONObject returnJson = getDependencyMapJson(nodeIndexMap, depMap, parentMap, maxRelId, task_mapJSON,module,entityid);
		loadStatusPriorityJSON(returnJson, module);
        returnJson.put("rootNode", constructRootNode(module, entityid));
		return returnJson;
	}

	/**
	 * Adds lookup maps for priority, status and their colours so the client can render ids.
	 * entityStatus and entityCloasedStatus depend on the module: request and problem use request
	 * statuses, project-like modules use project statuses, and change uses stage definitions. Any
	 * other module leaves both null.
	 */
	private void loadStatusPriorityJSON(JSONObject returnJson, String module) throws Exception {
		JSONObject priorityMap = new JSONObject(WorkOrderUtil.getInstance().priorityDefinition(null, true));
		JSONObject priorityColor = new JSONObject(TaskUtils.getInstance().getStatusPriorityColorMap("priority"));
		JSONObject taskStatus = new JSONObject(WorkOrderUtil.getInstance().statusDefinition(null, true));
		JSONObject taskStatusColor = new JSONObject(TaskUtils.getInstance().getStatusPriorityColorMap("status"));
		JSONObject projectStatusColor = new JSONObject(TaskUtils.getInstance().getStatusPriorityColorMap("projectstatus"));
		Long entityCloasedStatus = null;
		JSONObject entityStatus = null;
        if ("request".equals(module) || "problem".equals(module)) {
			entityStatus = taskStatus;
            entityCloasedStatus = HdServiceDeskUtil.getInstance().getStatusID("Closed");
        } else if ("milestone".equals(module) || "project".equals(module) || "projectMap".equals(module) || "projectTemplateMap".equals(module)) {
            entityStatus = new JSONObject(ProjectConfigUtil.getInstance().getProjectStatus(true));
            entityCloasedStatus = ProjectConfigUtil.getInstance().getProjectStatusID("Closed");
        } else if ("change".equals(module)) {
			entityStatus = new JSONObject(ChangeAdminUtil.getInstance().getAllStageDefinition());
            entityCloasedStatus = ProjectConfigUtil.getInstance().getProjectStatusID("Closed");
        }

		returnJson.put("priorityMap", priorityMap);
		returnJson.put("priorityColor", priorityColor);
		returnJson.put("taskStatus", taskStatus);
		returnJson.put("taskStatusColor", taskStatusColor);
		returnJson.put("projectStatusColor", projectStatusColor);
		returnJson.put("entityStatus", entityStatus);
        returnJson.put("entityCloasedStatus", entityCloasedStatus);
        returnJson.put("taskCompletedStatuses", CommonUtil.getInstance().getCompletedStatusIDs("tasks"));
	}
	
	/**
	 * Gives each child a level one higher than its parent, keeping the larger level when there are
	 * several paths (longest path from a root). MAX tracks the highest level. Example: with T1→T2,
	 * T2→T3 and T1→T3, T3 ends at level 3, not 2. Levels only rise, so the HashMap order in which
	 * roots are visited does not change the result.
	 */
	private void setDep_TaskIndex(Object obj, TreeMap nodeIndexMap, HashMap depMap) throws Exception {
		Long index = (Long) nodeIndexMap.get(obj);
		if (index == null) {
			index = new Long("1");
            nodeIndexMap.put(obj, index);
		}
		if (depMap.get(obj) != null) {
			ArrayList array = (ArrayList) depMap.get(obj);
			for (int i = 0; i < array.size(); i++) {
				Long tempIndex = (Long) nodeIndexMap.get((array.get(i)));
				if (tempIndex == null || tempIndex < index + 1) {
					nodeIndexMap.put((array.get(i)), new Long(index + 1));
					long max = (Long) nodeIndexMap.get("MAX");
					if (max < index + 1) {
						nodeIndexMap.put("MAX", new Long(index + 1));
					}
				}
				// The walk recurses into every child that has children, even when the child's
				// level did not change, so shared subtrees are walked again.
				if (depMap.get(array.get(i)) != null) {
					setDep_TaskIndex(array.get(i), nodeIndexMap, depMap);
				}
			}
		}
	}
	
	/**
	 * Builds the root node with id "0", the fromId that ungrouped tasks and milestones point to.
	 * entityDetails columns are: table, id column, title column, icon, end-time column, status,
	 * priority and owner. Template task modules define only the first four, so indexes 4 to 7 are
	 * skipped for them.
	 */
	private JSONObject constructRootNode(String entity,Long entityid) throws Exception {
		String[] entityDetails = getEntityDetailsForRootJson(entity);
		DataObject dob = null;
		Map changeEntityData = null;
		if (entity.equals("change")) {
			changeEntityData = cmUtil.getTrimmedChangeDetailsForProject(entityid);
		} else {
            SelectQueryImpl sql = new SelectQueryImpl(new Table(entityDetails[0]));
            sql.addSelectColumn(Column.getColumn(entityDetails[0], entityDetails[1]));
            sql.addSelectColumn(Column.getColumn(entityDetails[0], entityDetails[2]));
			if (!"req_template_task".equals(entity) && !"milestone_template_task".equals(entity)) {
                sql.addSelectColumn(Column.getColumn(entityDetails[0], entityDetails[4]));
			}
			// For requests, status, priority and owner come from WorkOrderStates rather than
			// WorkOrder, so they are selected through that join.
			if ("request".equals(entity)) {
                sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN));
                sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
                sql.addSelectColumn(Column.getColumn("WorkOrderStates", entityDetails[5])); 
                sql.addSelectColumn(Column.getColumn("WorkOrderStates", entityDetails[6])); 
                sql.addSelectColumn(Column.getColumn("WorkOrderStates", entityDetails[7]));
			} else {
				if (!"req_template_task".equals(entity) && !"milestone_template_task".equals(entity)) {
                    sql.addSelectColumn(Column.getColumn(entityDetails[0], entityDetails[5]));
                    sql.addSelectColumn(Column.getColumn(entityDetails[0], entityDetails[6]));
                    sql.addSelectColumn(Column.getColumn(entityDetails[0], entityDetails[7]));
				}
			}
            sql.setCriteria(new Criteria(Column.getColumn(entityDetails[0], entityDetails[1]), entityid, QueryConstants.EQUAL));
			dob = DataAccessUtil.getInstance().get(sql);
		}
		JSONObject json = new JSONObject();
		json.put("id", "0");
		if ("change".equals(entity)) {
			json.put("name", changeEntityData.get("TITLE"));
		} else {
            json.put("name", dob.getFirstValue(entityDetails[0], entityDetails[2]));
		}
		json.put("fromId", "root");
		JSONObject data_json = new JSONObject();
		data_json.put("canview", "true");
		// Both project map variants report "project" as the type. Every other entity reports its
		// own module name.
		if ("projectMap".equals(entity) || "projectTemplateMap".equals(entity)) {
            data_json.put("ciType", "project");
		} else {
            data_json.put("ciType", entity);
		}
		data_json.put("imageIcon", entityDetails[3]);
		data_json.put("relation", "parent");
		data_json.put("relId", "root");
		data_json.put("relTypeId", "_0");
		if ("req_template_task".equals(entity) || "milestone_template_task".equals(entity) || "projectTemplateMap".equals(entity)) {
            data_json.put("scheduleend", "");
		} else {
			if ("change".equals(entity)) {
				data_json.put("scheduleend", changeEntityData.get("SCHEDULEDENDTIME") + "");
			} else {
                data_json.put("scheduleend", dob.getFirstValue(entityDetails[0], entityDetails[4]) + "");
			}
		}
		if ("request".equals(entity)) {
			data_json.put("status", dob.getFirstValue("WorkOrderStates", entityDetails[5]) + "");
			data_json.put("priority", dob.getFirstValue("WorkOrderStates", entityDetails[6]) + "");
			data_json.put("owner", CommonUtil.getInstance().getDispUserName((Long) dob.getFirstValue("WorkOrderStates", entityDetails[7])));
		} else if("change".equals(entity)) {
			data_json.put("status", changeEntityData.get("WFSTAGEID") + "");
			data_json.put("priority", changeEntityData.get("PRIORITYID") + "");
			Long techId=(Long) changeEntityData.get("TECHNICIANID");
			String techName=CommonUtil.getInstance().getDispUserName(techId);
			data_json.put("owner", techName);
        } else if (!"req_template_task".equals(entity) && !"milestone_template_task".equals(entity)) {
            data_json.put("status", dob.getFirstValue(entityDetails[0], entityDetails[5]) + "");
            data_json.put("priority", dob.getFirstValue(entityDetails[0], entityDetails[6]) + "");
            data_json.put("owner", CommonUtil.getInstance().getDispUserName((Long) dob.getFirstValue(entityDetails[0], entityDetails[7])));
		}
        json.put("data", data_json);
        JSONObject rootJson = new JSONObject();
        ArrayList array = new ArrayList();
		array.add(json);
        rootJson.put("root", array);
		logger.log(Level.FINE, "constructroorNode(): returning the rootjson  " + rootJson);
		return rootJson;
	}
	
	/**
	 * This Method will construct the milestone details and add to the final Array of JSON Objects
	 */
    private int loadMileStoneDetails(Long entityid, ArrayList finalJsonArray, ArrayList parentNodes, int relId) throws Exception {
        String[] entityDetails = getEntityDetailsForRootJson("milestone");
        SelectQueryImpl sql = new SelectQueryImpl(new Table("MileStoneDetails"));
        sql.addSelectColumn(Column.getColumn("MileStoneDetails", "MILESTONEID"));
        sql.addSelectColumn(Column.getColumn("MileStoneDetails", "TITLE"));
        sql.addSelectColumn(Column.getColumn("MileStoneDetails", "SCHEDULEDENDTIME"));
        sql.addSelectColumn(Column.getColumn("MileStoneDetails", "STATUSID"));
        sql.addSelectColumn(Column.getColumn("MileStoneDetails", "PRIORITYID"));
        sql.addSelectColumn(Column.getColumn("MileStoneDetails", "OWNERID"));
        sql.addSortColumn(new SortColumn("MileStoneDetails", "SCHEDULEDSTARTTIME", true));
        sql.addSortColumn(new SortColumn("MileStoneDetails", "MILESTONEID", true));
        sql.setCriteria(new Criteria(Column.getColumn("MileStoneDetails", "PROJECTID"), entityid, QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        // containsTable is false when the project has no milestones, so nothing is added and relId
        // comes back unchanged.
        if (dob.containsTable("MileStoneDetails")) {
            Iterator itr = dob.getRows("MileStoneDetails");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                JSONObject json = new JSONObject();
                parentNodes.add("M" + row.get("MILESTONEID"));
                json.put("id", "M" + row.get("MILESTONEID"));
                json.put("name", row.get("TITLE"));
                json.put("fromId", "0");
                JSONObject data_json = new JSONObject();
                data_json.put("canview", "true");
                data_json.put("ciType", "milestone");
                data_json.put("imageIcon", entityDetails[3]);
                data_json.put("relation", "");
                data_json.put("relId", relId++ + "");
                data_json.put("relTypeId", "1");
                data_json.put("scheduleend", row.get(entityDetails[4]));
                data_json.put("owner", CommonUtil.getInstance().getDispUserName((Long) row.get(entityDetails[7])));
                data_json.put("status", row.get(entityDetails[5]) + "");
                data_json.put("priority", row.get(entityDetails[6]) + "");
                json.put("data", data_json);
                finalJsonArray.add(new JSONObject(json.toString()));
            }
        }
		return relId;
	}

    /**
     * Same as loadMileStoneDetails, for the milestone templates of a project template ordered by
     * id. Templates have no end time, so scheduleend is empty. Status, priority and owner columns
     * come from the projectTemplateMap entry.
     */
    private int loadMileStoneTemplateDetails(Long entityid, ArrayList finalJsonArray, ArrayList parentNodes, int relId) throws Exception {
        String[] entityDetails = getEntityDetailsForRootJson("projectTemplateMap");
        SelectQueryImpl sql = new SelectQueryImpl(new Table("MilestoneTemplate"));
        sql.addSelectColumn(Column.getColumn("MilestoneTemplate", "MILESTONETEMPLATEID"));
        sql.addSelectColumn(Column.getColumn("MilestoneTemplate", "TITLE"));
        sql.addSelectColumn(Column.getColumn("MilestoneTemplate", "STATUSID"));
        sql.addSelectColumn(Column.getColumn("MilestoneTemplate", "PRIORITYID"));
        sql.addSortColumn(new SortColumn("MilestoneTemplate", "MILESTONETEMPLATEID", true));
        sql.setCriteria(new Criteria(Column.getColumn("MilestoneTemplate", "PROJECTTEMPLATEID"), entityid, QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if (dob.containsTable("MilestoneTemplate")) {
            Iterator itr = dob.getRows("MilestoneTemplate");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                JSONObject json = new JSONObject();
                parentNodes.add("M" + row.get("MILESTONETEMPLATEID"));
                json.put("id", "M" + row.get("MILESTONETEMPLATEID"));
                json.put("name", row.get("TITLE"));
                json.put("fromId", "0");
                JSONObject data_json = new JSONObject();
                data_json.put("canview", "true");
                data_json.put("ciType", "milestone");
                data_json.put("imageIcon", "../images/milestone-icon-cmdb.png");
                data_json.put("relation", "");
                data_json.put("relId", relId++ + "");
                data_json.put("relTypeId", "1");
                data_json.put("scheduleend", "");
                data_json.put("owner", CommonUtil.getInstance().getDispUserName((Long) row.get(entityDetails[7])));
                data_json.put("status", row.get(entityDetails[5]) + "");
                data_json.put("priority", row.get(entityDetails[6]) + "");
                json.put("data", data_json);
                finalJsonArray.add(new JSONObject(json.toString()));
            }
        }
		return relId;
	}
	
	/**
	 * Returns the column layout used by constructRootNode and the milestone loaders. Full entries
	 * have eight elements; the two template task entries have four. An unknown module returns
	 * null. The map is rebuilt on each call.
	 */
	public String[] getEntityDetailsForRootJson(String module) throws Exception {
		HashMap map = new HashMap();
		map.put("request", new String[] { "WorkOrder", "WORKORDERID", "TITLE", "../images/requesticon-cmdb.png", "DUEBYTIME", "STATUSID", "PRIORITYID", "OWNERID" });
		map.put("problem", new String[] { "Problem", "PROBLEMID", "TITLE", "../images/requesticon-cmdb.png", "DUEBYTIME", "STATUSID", "PRIORITYID", "OWNERID" });
		map.put("change", new String[] { "ChangeDetails", "CHANGEID", "TITLE", "../images/requesticon-cmdb.png", "SCHEDULEDENDTIME", "STAGEID", "PRIORITYID", "TECHNICIANID" });
		map.put("project", new String[] { "ProjectDetails", "PROJECTID", "TITLE", "../images/requesticon-cmdb.png", "SCHEDULEDENDTIME", "STATUSID", "PRIORITYID", "OWNERID" });
		map.put("projectMap", new String[] { "ProjectDetails", "PROJECTID", "TITLE", "../images/project-icon-cmdb.png", "SCHEDULEDENDTIME", "STATUSID", "PRIORITYID", "OWNERID" });
		map.put("projectTemplateMap", new String[] { "ProjectTemplate", "PROJECTTEMPLATEID", "TITLE", "../images/project-icon-cmdb.png", "CREATEDTIME", "STATUSID", "PRIORITYID", "CREATEDBY" });
		map.put("milestone", new String[] { "MileStoneDetails", "MILESTONEID", "TITLE", "../images/milestone-icon-cmdb.png", "SCHEDULEDENDTIME", "STATUSID", "PRIORITYID", "OWNERID" });
		map.put("req_template_task", new String[] { "RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", "../images/requesticon-cmdb.png" });
        map.put("milestone_template_task", new String[] { "MilestoneTemplate", "MILESTONETEMPLATEID", "TITLE", "../images/milestone-icon-cmdb.png" });
		return (String[]) map.get(module);
	}
	
	/**
	 * Only the three template module names use the template link table. Every other name,
	 * including "req_template_task", uses Task_Dependencies.
	 */
	public String getDependencyTableForModule(String module) throws Exception {
		String dependencyTable="Task_Dependencies";
		if ("request_template".equals(module) || "milestone_template".equals(module) || "project_template".equals(module)) {
			dependencyTable="Temp_TaskDependencies";
		}
		return dependencyTable;
	}

	/**
	 * Maps each task id of the request, as a string, to its title trimmed by trimStrLength to 50.
	 * A null request gives null, and a request without tasks gives an empty object.
	 */
	public JSONObject getRequestTasksToMarkDependency(Long requestid) throws Exception {
		if (requestid == null) {
			return null;
		}
		JSONObject returnMap = new JSONObject();
        SelectQuery sql = new SelectQueryImpl(new Table("TaskDetails"));
        sql.addJoin(new Join("TaskDetails", "WorkOrderToTaskDetails", new String[] { "TASKID" }, new String[] { "TASKID" }, Join.INNER_JOIN));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TITLE"));
        sql.setCriteria(new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), requestid, QueryConstants.EQUAL));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		if (dob.containsTable("TaskDetails")) {
			Iterator iter = dob.getRows("TaskDetails");
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
                returnMap.put(row.get("TASKID").toString(), CommonUtil.getInstance().trimStrLength(row.get("TITLE").toString(), 50));
			}
		}
		return returnMap;
	}
	
	/**
	 * Looks up the tasks on the other side of depTaskID's links, filtered by their status. With
	 * "CHILD_TASKID" it matches rows where depTaskID is the child and joins the parent's row. With
	 * "TASKID" it joins the child's row. Because the join is a left join, the status criteria
	 * decide which joined task rows remain.
	 */
	private DataObject getDependencyTasksStatusDOB(Long depTaskID, String criteriaColumnName, Criteria taskStatusCriteria, boolean fromTemplate) throws Exception {

		String baseTableName = fromTemplate ? "TaskTemplateDetails" : "TaskDetails";
		String depTableName = fromTemplate ? "Temp_TaskDependencies" : "Task_Dependencies";
		String primaryColName = fromTemplate ? "TEMPLATEID" : "TASKID";
		String joinColumnName = "CHILD_TASKID".equals(criteriaColumnName) ? "TASKID" : "CHILD_TASKID";

        SelectQuery taskDependencyQuery = new SelectQueryImpl(Table.getTable(depTableName));
        taskDependencyQuery.addSelectColumn(Column.getColumn(depTableName, "*"));
        taskDependencyQuery.addJoin(new Join(depTableName, baseTableName, new String[] { joinColumnName }, new String[] { primaryColName }, Join.LEFT_JOIN));
        taskDependencyQuery.addSelectColumn(Column.getColumn(baseTableName, primaryColName));
        taskDependencyQuery.addSelectColumn(Column.getColumn(baseTableName, "STATUSID"));
        Criteria dependencyCriteria = new Criteria(Column.getColumn(depTableName, criteriaColumnName), depTaskID, QueryConstants.EQUAL);
		if (taskStatusCriteria != null) {
			dependencyCriteria = dependencyCriteria.and(taskStatusCriteria);
		}
		taskDependencyQuery.setCriteria(dependencyCriteria);
		return DataAccessUtil.getInstance().get(taskDependencyQuery);
	}

	/**
	 * Same check as the Long overload. In addition, a warning is appended to the form when an open
	 * parent exists.
	 */
	public Boolean hasUnCompletedParentTask(TaskDetailsForm childTaskForm, boolean fromTemplate) throws Exception {
        Boolean hasUnCompletedTask = hasUnCompletedParentTask(childTaskForm.getTaskID(), fromTemplate);
		if (hasUnCompletedTask) {
            childTaskForm.appendStatusMSG(MessageUtil.getInstance().constructMSGForm("warning", "sdp.tasks.close.parentnotclosed.infomsg"));
		}
		return hasUnCompletedTask;
	}

	/**
	 * Returns true when at least one parent of the task matches the pending criteria, which shows
	 * up as base table rows in the result. A null id gives false.
	 */
	public Boolean hasUnCompletedParentTask(Long childTaskID, boolean fromTemplate) throws Exception {

		if (childTaskID != null) {
			String baseTableName = fromTemplate ? "TaskTemplateDetails" : "TaskDetails";
            Criteria pendingCriteria = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, false, baseTableName);
            DataObject notClosedParentDOB = getDependencyTasksStatusDOB(childTaskID, "CHILD_TASKID", pendingCriteria, fromTemplate);
			return notClosedParentDOB.containsTable(baseTableName);
		}
        return false;
	}

    /**
     * Keeps a task closed if any of its children is already completed. The current form's status
     * is set back to the previous one and a warning is appended. Only the live task tables are
     * checked.
     */
    public void handleTaskReOpen(TaskDetailsForm prevForm, TaskDetailsForm currentForm) throws Exception {

        Boolean hasCompletedChild = hasCompletedChildTask(currentForm.getTaskID(), false);
		if (hasCompletedChild) {
            currentForm.appendStatusMSG(MessageUtil.getInstance().constructMSGForm("warning", "sdp.tasks.reopen.childcompleted.infomsg"));
			currentForm.setStatusID(prevForm.getStatusID());
		}
	}

	/**
	 * Returns true when at least one child of the task matches the completed criteria. A null id
	 * gives false.
	 */
	public Boolean hasCompletedChildTask(Long parentTaskID, boolean fromTemplate) throws Exception {

		if (parentTaskID != null) {
			String baseTableName = fromTemplate ? "TaskTemplateDetails" : "TaskDetails";
            Criteria completedCriteria = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(true, false, baseTableName);
            DataObject completedChildDOB = getDependencyTasksStatusDOB(parentTaskID, "TASKID", completedCriteria, fromTemplate);
			return completedChildDOB.containsTable(baseTableName);
		}
        return false;
	}

    /**
     * Reads only the live Task_Dependencies table, so template links are not seen. A null id gives
     * false.
     */
    public Boolean hasParentTask(Long childTaskID) throws Exception {
        if (childTaskID != null) {
            Criteria crit = new Criteria(Column.getColumn("Task_Dependencies", "CHILD_TASKID"), childTaskID, QueryConstants.EQUAL);
            DataObject dob = DataAccessUtil.getInstance().get("Task_Dependencies", crit);
            return dob.containsTable("Task_Dependencies");
        }
        return false;
    }

	/**
	 * Triggers every child with one shared timestamp. For "deleteTask", a child left with no
	 * parent takes its permission from parentForm.isTaskTriggered(). The flag is not reset per
	 * child, so that value carries over to the children after it.
	 */
	public void triggerChildTasks(ArrayList childTaskIDs, String parentAction, TaskDetailsForm parentForm) throws Exception {
		if (childTaskIDs == null || childTaskIDs.size() <= 0) {
			return;
        }
        boolean canTriggerTask = true;
		Long currentTime = System.currentTimeMillis();
		for (Object childTaskID : childTaskIDs) {
			if ("deleteTask".equals(parentAction) && !hasParentTask((Long) childTaskID)) {
				canTriggerTask = parentForm.isTaskTriggered();
			}
			if (canTriggerTask) {
                TaskUtils.getInstance().triggerTask((Long) childTaskID, currentTime, true);
			}
		}
	}

	/**
	 * Checks one direction only: parentTaskID as TASKID and childTaskID as CHILD_TASKID. Either id
	 * being null gives false.
	 */
	private boolean isTaskDependencyExists(Long parentTaskID, Long childTaskID, String dependencyTable) throws Exception {
		if (parentTaskID != null && childTaskID != null) {
            Criteria crit = new Criteria(Column.getColumn(dependencyTable, "TASKID"), parentTaskID, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(dependencyTable, "CHILD_TASKID"), childTaskID, QueryConstants.EQUAL));
			DataObject dob = DataAccessUtil.getInstance().get(dependencyTable, crit);
			return dob.containsTable(dependencyTable);
		}
        return false;
	}

    /**
     * Parses each string with new Long, so a non-numeric id throws NumberFormatException.
     */
    public ArrayList sortTaskIDsFromParentToChild(String[] taskIds) throws Exception {
        ArrayList taskIDs = new ArrayList();
        for (int i = 0; i < taskIds.length; i++) {
            taskIDs.add(new Long(taskIds[i]));
        }
        return sortTaskIDsFromParentToChild(taskIDs);
    }
    
	/**
	 * Loads every link that touches one of the ids and computes levels with setDep_TaskIndex.
	 * Parents then come before children. Linked tasks outside the list still affect levels but are
	 * left out of the result. The ids must be Long values for the contains checks in
	 * getSortedTaskIDs to match.
	 */
	public ArrayList sortTaskIDsFromParentToChild(ArrayList taskIDs) throws Exception {

		HashMap depMap = new HashMap();
		HashMap parentMap = new HashMap();

        Criteria crit = new Criteria(Column.getColumn("Task_Dependencies", "TASKID"), taskIDs.toArray(), QueryConstants.IN);
        crit = crit.or(new Criteria(Column.getColumn("Task_Dependencies", "CHILD_TASKID"), taskIDs.toArray(), QueryConstants.IN));
		DataObject dob = DataAccessUtil.getInstance().get("Task_Dependencies", crit);
		loadDep_ParentTaskMap(dob, depMap, parentMap, "Task_Dependencies");
        TreeMap nodeIndexMap = new TreeMap();
        nodeIndexMap.put("MAX", new Long("1"));

		Iterator iter = depMap.keySet().iterator();
		while (iter.hasNext()) {
			setDep_TaskIndex(iter.next(), nodeIndexMap, depMap);
		}

		return getSortedTaskIDs(taskIDs, nodeIndexMap);
	}

    /**
     * Walks levels from 1 to MAX. Within a level, keys come in TreeMap text order, and the leading
     * "T" is stripped to get the id. Ids with no link are appended at the end in their original
     * order. Example: ids [5,3,8] with link 3→5 give [3,5,8]. The caller's list is emptied of the
     * sorted ids by removeAll.
     */
    private ArrayList getSortedTaskIDs(ArrayList taskIDs, Map nodeIndexMap) throws Exception {
        ArrayList sortedList = new ArrayList();
        Long max = (Long) nodeIndexMap.get("MAX");
        Long index = 1L;
        nodeIndexMap.remove("MAX");
		while (index < max + 1L) {
            Iterator iter = nodeIndexMap.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next().toString();
				Long value = (Long) nodeIndexMap.get(key);
				if (index.equals(value) && taskIDs.contains(new Long(key.substring(1, key.length())))) {
                    sortedList.add(new Long(key.substring(1, key.length())));
                }
			}
            index++;
		}
		taskIDs.removeAll(sortedList);
		sortedList.addAll(taskIDs);
        return sortedList;
    }

    /**
     * Selects the module's tasks that never appear as a child in any link, so they have no parent.
     */
    public Criteria getNonDependentTasksCriteria(String[] moduleDetails, Long moduleID) throws Exception {
        Criteria crit = new Criteria(Column.getColumn(moduleDetails[0], moduleDetails[1]), moduleID, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn(moduleDetails[0], "TASKID"), getChildTaskSubQuery("Task_Dependencies"), QueryConstants.NOT_IN));
        return crit;
    }

	/**
	 * Keeps those of the given TaskDetails ids that never appear as a child in any link.
	 */
	public Criteria getNonDependentTasksCriteria(String[] taskIDs) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskIDs, QueryConstants.IN);
        crit = crit.and(new Criteria(Column.getColumn("TaskDetails", "TASKID"), getChildTaskSubQuery("Task_Dependencies"), QueryConstants.NOT_IN));
		return crit;
	}

	/**
	 * Subquery listing every CHILD_TASKID in the table, used with NOT_IN to exclude tasks that
	 * have a parent.
	 */
	public DerivedColumn getChildTaskSubQuery(String dependencyTableName) throws Exception {

        SelectQuery nonDepSubQuery = new SelectQueryImpl(Table.getTable(dependencyTableName));
        nonDepSubQuery.addSelectColumn(Column.getColumn(dependencyTableName, "CHILD_TASKID"));
        return new DerivedColumn("CHILD_TASKID", nonDepSubQuery);
	}
	
    /**
     * Maps each child id, as a string, to the parents that are also in the list. Children without
     * such a parent are left out. Example: [4,7] with links 4→7 and 2→7 gives {"7":[4]}. A null or
     * empty list returns null rather than an empty map.
     */
    public HashMap getChild_ParentsMap(ArrayList childTaskIDs) throws Exception {
        HashMap child_ParentsMap = new HashMap();
        if (childTaskIDs == null || childTaskIDs.size() == 0) {
            return null;
        }
        String tableName = "Task_Dependencies";
        Criteria crit = new Criteria(Column.getColumn(tableName, "CHILD_TASKID"), childTaskIDs.toArray(), QueryConstants.IN);
        DataObject dob = DataAccessUtil.getInstance().get(tableName, crit);
		if (dob.containsTable(tableName)) {
            for (Object taskID : childTaskIDs) {
                Iterator iter = dob.getRows(tableName, new Criteria(Column.getColumn(tableName, "CHILD_TASKID"), taskID, QueryConstants.EQUAL));
                ArrayList parentsList = new ArrayList();
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					if (childTaskIDs.contains(row.get("TASKID"))) {
						parentsList.add(row.get("TASKID"));
					}
				}
				if (parentsList.size() > 0) {
                    child_ParentsMap.put(taskID.toString(), parentsList);
                }
            }
		}
        return child_ParentsMap;
	}

    /**
     * Keeps only all-digit strings. The array is sized to the input, so slots for dropped strings
     * stay null at the end. Example: ["12","abc","7"] becomes [12, 7, null].
     */
    public JSONObject getTaskDependenciesForFilteredTasks(String[] taskIDArray) throws Exception {
        Long[] taskIDArrayInLong = new Long[taskIDArray.length];
        int idCount = 0;
		for (int i = 0; i < taskIDArray.length; i++) {
            if (taskIDArray[i].matches("\\d+")) {
                taskIDArrayInLong[idCount] = new Long(taskIDArray[i]);
                idCount++;
            }
        }
        return getDependentTasks(taskIDArrayInLong);
    }

    /**
     * Returns links where either end is in the list, grouped as a JSON object whose keys are
     * parent id strings. JSONObject.append collects each parent's child ids into an array, even
     * when there is only one child.
     */
    private JSONObject getDependentTasks(Long[] taskIDArray) throws Exception {
        JSONObject taskIDMapJson = new JSONObject();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Task_Dependencies"));
        sql.addSelectColumn(Column.getColumn("Task_Dependencies", "*"));
        Criteria crit = new Criteria(Column.getColumn("Task_Dependencies", "TASKID"), taskIDArray, QueryConstants.IN);
        crit = crit.or(new Criteria(Column.getColumn("Task_Dependencies", "CHILD_TASKID"), taskIDArray, QueryConstants.IN));
        sql.setCriteria(crit);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
		Iterator iter = dob.getRows("Task_Dependencies");
		while (iter.hasNext()) {
			Row row = (Row) iter.next();
            taskIDMapJson.append(row.get("TASKID").toString(), row.get("CHILD_TASKID"));
        }
        return taskIDMapJson;
	}

	/**
	 * Wraps each element as {"id": element}, the same shape convertToIdArray reads. Example: [3,4]
	 * becomes [{"id":3},{"id":4}].
	 */
	public JSONArray createTaskTemplateObjectArray(JSONArray jarray) throws Exception {
        JSONArray taskTemplateObjectArray = new JSONArray();
        for (int i = 0; i < jarray.length(); i++) {
            JSONObject taskTemplateObject = new JSONObject();
            taskTemplateObject.put("id", jarray.get(i));
            taskTemplateObjectArray.put(taskTemplateObject);
        }
        return taskTemplateObjectArray;
	}

	/**
	 * Returns the direct child ids of taskId from the module's link table, or an empty array when
	 * it has none.
	 */
	public JSONArray getChildrenForTask(String taskId, String module) throws Exception {
		JSONArray children = new JSONArray();
		String tableName = getDependencyTableForModule(module);
		Criteria crit = new Criteria(Column.getColumn(tableName, "TASKID"), taskId, QueryConstants.EQUAL);
		DataObject dob = DataAccessUtil.getInstance().get(tableName, crit);
		if (dob.containsTable(tableName)) {
			Iterator iter = dob.getRows(tableName);
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				children.put(row.get("CHILD_TASKID"));
			}
		}
		return children;
	}

	/**
	 * Returns the direct parent ids of taskId from the module's link table, or an empty array when
	 * it has none.
	 */
	public JSONArray getParentsForTask(String taskId, String module) throws Exception {
		JSONArray parents = new JSONArray();
		String tableName = getDependencyTableForModule(module);
		Criteria crit = new Criteria(Column.getColumn(tableName, "CHILD_TASKID"), taskId, QueryConstants.EQUAL);
		DataObject dob = DataAccessUtil.getInstance().get(tableName, crit);
		if (dob.containsTable(tableName)) {
			Iterator iter = dob.getRows(tableName);
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				parents.put(row.get("TASKID"));
			}
		}
		return parents;
	}

    /**
     * Parses a JSON array of objects and returns each object's "id" as text. Null or unparseable
     * input returns null, and the parse exception is swallowed. An object without "id" gives a
     * null entry. An element that is not a JSON object makes the cast throw. Example:
     * [{"id":12},{"x":1}] gives ["12", null].
     */
    public ArrayList<String> convertToIdArray(String array) throws Exception {
        JSONArray jarray = null;
        try {
            jarray = new JSONArray(array);
        } catch(Exception e) {
            /* Ignore */
        }
        if (jarray == null) {
            return null;
        }
        int len = jarray.length();
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            list.add(((JSONObject) jarray.get(i)).has("id") ? ((JSONObject) jarray.get(i)).get("id").toString() : null);
        }
        return list;
    }
}
