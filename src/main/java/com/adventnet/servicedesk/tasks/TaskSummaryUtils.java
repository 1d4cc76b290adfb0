/*
 * Counts, lists and filters task records for requests, changes, releases, projects and other
 * modules by building criteria and select queries over the TaskDetails table and its per-module
 * mapping tables. Most methods build a Criteria, combine it with scope, trash or
 * project-permission criteria, and run it through DataAccessUtil or the custom-view manager.
 * Status filtering runs through getPendingCompletedTasksCriteria, which turns the task closing
 * rule into a list of status IDs. Named filter types such as MYOPEN or GROUPTASKS map to criteria
 * in getTaskCriteriaForType and to resource keys in getTaskFilterDisplayName. getTaskCount with
 * four arguments instead asks the list API for a total.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.UserPersonalizationAPI;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.tasks.TaskAssocentityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskSummaryUtils {

    private static Logger logger = Logger.getLogger(TaskSummaryUtils.class.getName());
    /**
     * Shared instance built lazily by getInstance; it may be a configured subclass rather than
     * this class.
     */
    private static TaskSummaryUtils taskSummaryUtils = null;
    /**
     * Filter-type to resource-key map, filled on the first call to getTaskFilterDisplayName and
     * reused after that.
     */
    private static HashMap keyHash;

    /**
     * Synchronized so that concurrent first calls build only one instance. A subclass registered
     * under "TaskSummary_UTIL" is used when the lookup returns one; otherwise a plain instance is
     * created. If the lookup throws, the exception is logged at INFO level and the field stays
     * null, so null is returned.
     */
    public static synchronized TaskSummaryUtils getInstance() {
        try {
            if (taskSummaryUtils == null) {
                taskSummaryUtils = (TaskSummaryUtils) ServiceDeskUtil.getUtilClassInstance("TaskSummary_UTIL", null);
                if (taskSummaryUtils == null) {
                    taskSummaryUtils = new TaskSummaryUtils();
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return taskSummaryUtils;
    }

    /**
     * Loads every TaskDetails row whose MODULE equals the given value and counts them in memory.
     * An empty result gives 0.
     */
    public int getTaskCount(String module) throws Exception {
        int count = 0;
        Criteria taskCriteria = null;
        taskCriteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), module, QueryConstants.EQUAL);
        DataObject taskDO = DataAccessUtil.getInstance().get("TaskDetails", taskCriteria);
        if (!taskDO.isEmpty()) {
            count = taskDO.size("TaskDetails");
        }
        return count;
    }

    /*
     * To get task count of a request in the format "(completed tasks / total tasks)"
     * */
    public String getTaskCnt(Long entityid, String module) throws Exception {
        // Example: 3 completed out of 5 tasks gives "(3/5)"; an entity with no tasks gives
        // "(0/0)".
        JSONObject taskCnt = getTaskCntAsJson(entityid, module);
        String returnStr = "(" + taskCnt.opt("completedTasks") + "/" + taskCnt.opt("allTasks") + ")";
        return returnStr;
    }

    /*
     * To get task count of a request in json
     * */
    public JSONObject getTaskCntAsJson(Long entityid, String module) throws Exception {
        JSONObject taskCnt = new JSONObject();
        ArrayList entityIds = new ArrayList();
        entityIds.add(entityid);
        // The entity's tasks come back with TASKID and STATUSID only, which is enough for the
        // status filter below.
        DataObject taskDO = getEntityTasksDO(entityIds, module);
        int allTasks = 0;
        int completedTasks = 0;
        if (taskDO != null && !taskDO.isEmpty()) {
            // A size of zero or less leaves allTasks at 0 and skips the completed count.
            if ((allTasks = taskDO.size("TaskDetails")) <= 0) {
                allTasks = 0;
            } else {
                // Completed tasks are counted in memory by filtering the already loaded rows with
                // the completed-status criteria, so no second query runs.
                Iterator rows = taskDO.getRows("TaskDetails", getPendingCompletedTasksCriteria(true,true));
                while (rows.hasNext()) {
                    rows.next();
                    completedTasks++;
                }
            }
        }
        taskCnt.put("allTasks", allTasks);
        taskCnt.put("completedTasks", completedTasks);
        return taskCnt;
    }

    /**
     * To retrieve the task summary for a technician
     */
    public ArrayList getUserTaskSummaryList() throws Exception {
        // The list holds pending tasks owned by the current user, ordered by status and then by
        // scheduled start time, ascending.
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TaskDetails"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("TaskDetails", "STATUSID"), true), 0);
        sql.addSortColumn(new SortColumn(Column.getColumn("TaskDetails", "SCHEDULEDSTARTTIME"), true), 1);
        Criteria userCrit = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userId, QueryConstants.EQUAL);
        // Passing false selects pending statuses; the second argument has no effect on the result.
        Criteria statusCrit = getPendingCompletedTasksCriteria(false, true);
        sql.setCriteria(statusCrit.and(userCrit));
        // The left join keeps tasks that have no request mapping while still loading
        // WorkOrderToTaskDetails rows for those that do.
        sql.addJoin(new Join("TaskDetails", "WorkOrderToTaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));
        //Trash Change
        Criteria crit = TaskScopeUtils.getInstance().addRequestTrashCriteria(sql.getCriteria());
        crit = TaskScopeUtils.getInstance().addReleaseTrashCriteria(crit);
        sql.setCriteria(crit);
        // Tasks of a disabled change or release module are dropped by adding a MODULE not-equal
        // condition.
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            Criteria existingCrit = sql.getCriteria();
            existingCrit = existingCrit.and(new Criteria(Column.getColumn("TaskDetails", "MODULE"), "change", QueryConstants.NOT_EQUAL));
            sql.setCriteria(existingCrit);
        }
        if (!ServiceDeskUtil.getInstance().isModuleEnabled(ServiceDeskUtil.RELEASE_MODULE)) {
            Criteria existingCrit = sql.getCriteria();
            existingCrit = existingCrit.and(new Criteria(Column.getColumn("TaskDetails", "MODULE"), "release", QueryConstants.NOT_EQUAL));
            
            sql.setCriteria(existingCrit);
        }
        // The range bounds the fetched rows, so the summary shows only the first tasks in the sort
        // order above.
        sql.setRange(new Range(0, 6));
        DataObject tasksDO = DataAccessUtil.getInstance().get(sql);
        if (!tasksDO.containsTable("TaskDetails")) {
            // Callers get null, not an empty list, when no task rows come back.
            return null;
        }
        ArrayList taskArray = new ArrayList();
        for (Iterator itr = tasksDO.getRows("TaskDetails"); itr.hasNext();) {
            Row taskRow = (Row) itr.next();
            ArrayList task = new ArrayList();
            // Each entry is a three-element list: task ID, title, and scheduled start time
            // formatted for the user, with "N/A" as the fallback text.
            task.add(taskRow.get("TASKID"));
            task.add(taskRow.get("TITLE"));
            task.add(SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), (Long) taskRow.get("SCHEDULEDSTARTTIME"), "N/A"));
            taskArray.add(task);
        }
        return taskArray;
    }

    /**
     * To retrieve the task details for a list of request IDs
     */
    public CVTableModel getTasksForRequests(ArrayList requestIds) throws Exception {
        return getTasksForRequests(requestIds, false);
    }

    /**
     * Delegates with applyTechScope false, so no technician scope is applied.
     */
    public CVTableModel getTasksForRequests(ArrayList requestIds, boolean allColumns) throws Exception {
        return getTasksForRequests(requestIds, allColumns, false);
    }

    /**
     * Returns null for a null or empty ID list, so no query runs with an empty IN clause.
     * allColumns adds the detail, status-name and description columns; applyTechScope adds the
     * current user's task scope when one exists.
     */
    public CVTableModel getTasksForRequests(ArrayList requestIds, boolean allColumns, boolean applyTechScope) throws Exception {
        if ((requestIds == null) || requestIds.isEmpty()) {
            return null;
        }
        SelectQuery sq = getSelectQueryForTaskDetails(allColumns);

        SortColumn scol = new SortColumn(Column.getColumn("TaskDetails", "TASKINDEX"), true);
        sq.addSortColumn(scol);

        String[] baseColumns = {"STATUSID"};
        String[] referencedColumns = {"STATUSID"};
        // StatusDefinition is always joined, but its columns are selected only when allColumns is
        // true.
        Join statusJoin = new Join("TaskDetails", "StatusDefinition", baseColumns, referencedColumns, Join.LEFT_JOIN);
        sq.addJoin(statusJoin);


        // Requests are matched through the WorkOrderToTaskDetails mapping table, which is the base
        // table of the query built below.
        Criteria criteria = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), requestIds.toArray(), QueryConstants.IN);
        if (applyTechScope) {
            Criteria scopeCriteria = TaskScopeUtils.getInstance().getScopeCriteriaForUser();
            if (scopeCriteria != null) {
                criteria = criteria.and(scopeCriteria);
            }
        }

        sq.setCriteria(criteria);

        // Range(1, 0) is the range this class uses for unbounded custom-view queries, here and in
        // getTaskCountForUser.
        sq.setRange(new Range(1, 0));

        logger.log(Level.FINE, "Select query : {0}", sq);

        CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
        ViewData viewData = cvMgr.getData(new CustomViewRequest(sq));
        CVTableModel model = (CVTableModel) viewData.getModel();
        logger.log(Level.FINE, "Parsing of row objects done : {0}", model);
        return model;
    }

    /**
     * To return a select query object to retrieve task details
     */
    public SelectQuery getSelectQueryForTaskDetails(boolean allColumns) {
        // WorkOrderToTaskDetails is the base table, and the inner join to TaskDetails keeps only
        // mappings whose task exists. Callers add their own criteria and sort columns.
        SelectQuery sq = new SelectQueryImpl(new Table("WorkOrderToTaskDetails"));
        sq.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "TASKID"));
        sq.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"));

        sq.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        sq.addSelectColumn(Column.getColumn("TaskDetails", "OWNERID"));
        sq.addSelectColumn(Column.getColumn("TaskDetails", "STATUSID"));
        sq.addSelectColumn(Column.getColumn("TaskDetails", "ISOVERDUE"));
        sq.addSelectColumn(Column.getColumn("TaskDetails", "ESTIMATEDEFFORTDAYS"));
        sq.addSelectColumn(Column.getColumn("TaskDetails", "ESTIMATEDEFFORTHOURS"));
        sq.addSelectColumn(Column.getColumn("TaskDetails", "ESTIMATEDEFFORTMINUTES"));
        sq.addSelectColumn(Column.getColumn("TaskDetails", "MARKEDGROUP"));
        sq.addSelectColumn(Column.getColumn("TaskDetails", "MARKEDTECHNICIAN"));

        String[] baseColumns = {"TASKID"};
        String[] referencedColumns = {"TASKID"};
        Join workOrderJoin = new Join("WorkOrderToTaskDetails", "TaskDetails", baseColumns, referencedColumns, Join.INNER_JOIN);
        sq.addJoin(workOrderJoin);

        // Left join, so tasks without a description row are still returned, with null description
        // columns.
        Join joinDesc = new Join("TaskDetails", "TaskDescription", referencedColumns, new String[]{"TASKID"}, Join.LEFT_JOIN);
        sq.addJoin(joinDesc);

        if (allColumns) {
            sq.addSelectColumn(Column.getColumn("TaskDetails", "ACTUALENDTIME"));
            sq.addSelectColumn(Column.getColumn("TaskDetails", "ACTUALSTARTTIME"));
            sq.addSelectColumn(Column.getColumn("TaskDetails", "CREATEDBY"));
            sq.addSelectColumn(Column.getColumn("TaskDetails", "CREATEDDATE"));
            sq.addSelectColumn(Column.getColumn("TaskDetails", "GROUPID"));
            sq.addSelectColumn(Column.getColumn("TaskDetails", "SCHEDULEDENDTIME"));
            sq.addSelectColumn(Column.getColumn("TaskDetails", "SCHEDULEDSTARTTIME"));
            sq.addSelectColumn(Column.getColumn("TaskDetails", "TITLE"));

            sq.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
            sq.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));

            sq.addSelectColumn(Column.getColumn("TaskDescription", "TASKID"));
            sq.addSelectColumn(Column.getColumn("TaskDescription", "DESCRIPTION"));

        }

        return sq;
    }

    /**
     * To retrieve the task count for a technician
     */
    public Integer getTaskCountForUser() throws Exception {
        // The filter type comes from the user's saved home-page preference, which defaults to
        // "OPEN".
        String type = getUserPreferenceForTaskFilter("HomeAllTasks");
        return getTaskCountForUser(type);
    }

    /**
     * To retrieve the task count for a technician
     */
    public Integer getTaskCountForUser(String type) throws Exception {
        Integer count = null;
        Criteria newCriteria = getTaskCriteriaForType(type);
        Criteria scopeCriteria = TaskScopeUtils.getInstance().getScopeCriteriaForUser();
        if (scopeCriteria != null) {
            if (newCriteria != null) {
                newCriteria = newCriteria.and(scopeCriteria);
            } else {
                newCriteria = scopeCriteria;
            }
        }

        SelectQuery query = new SelectQueryImpl(new Table("TaskDetails"));
        Column col = Column.getColumn("TaskDetails", "TASKID");
        // The single selected column is COUNT(TASKID), so the model holds one row with one value.
        col = col.count();
        query.addSelectColumn(col);
        query.setRange(new Range(1, 0));
        
        //Trash Change
        newCriteria = TaskScopeUtils.getInstance().addRequestTrashCriteria(newCriteria);
        newCriteria = TaskScopeUtils.getInstance().addReleaseTrashCriteria(newCriteria);
        //Trash Change Ends
        if (newCriteria != null) {
            query.setCriteria(newCriteria);
        }

        logger.log(Level.FINE, "Select query : {0}", query);

        CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
        ViewData viewData = cvMgr.getData(new CustomViewRequest(query));
        CVTableModel model = (CVTableModel) viewData.getModel();
        logger.log(Level.FINE, "Select query : {0}", model);
        if (model != null) {
            int rowcount = model.getRowCount();
            // The count stays null when the model is null or has no rows, so callers must handle a
            // null result.
            if (rowcount > 0) {
                count = (Integer) model.getValueAt(0, 0);
                logger.log(Level.FINE, "Count is : {0}, object type : {1}", new Object[]{count, count.getClass().getName()});
            }
        }
        return count;
    }

    /**
     * To format the task details as vectors
     */
    public Vector formatTaskDetails(CVTableModel model) throws Exception {
        if ((model == null) || (model.getRowCount() == 0)) {
            return null;
        }
        HashMap taskMap = new HashMap();
        Vector taskVector = new Vector();
        HashMap colIndex = new HashMap();
        int rowCount = model.getRowCount();
        int colCount = model.getColumnCount();

        for (int i = 0; i < colCount; i++) {
            String colName = model.getColumnName(i);
            // If two columns report the same name, the later index overwrites the earlier one, so
            // only the last such column reaches the row maps.
            colIndex.put(colName, new Integer(i));
        }

        for (int i = 0; i < rowCount; i++) {
            taskMap = new HashMap();
            taskVector.add(taskMap);
            Set set = colIndex.keySet();
            for (Iterator iter = set.iterator(); iter.hasNext();) {
                String colName = (String) iter.next();
                Integer colInt = (Integer) colIndex.get(colName);
                Object obj = model.getValueAt(i, colInt);
                taskMap.put(colName, obj);
            }
        }

        return taskVector;
    }

    public String getUserPreferenceForTaskFilter() throws Exception {
        return getUserPreferenceForTaskFilter("HomeAllTasks");
    }

    /**
     * A from value of "request" reads the request-page preference key, and any other value reads
     * the general key. A null from throws NullPointerException. A missing preference falls back to
     * "OPEN".
     */
    public String getUserPreferenceForTaskFilter(String from) throws Exception {
        String type = null;
        if (from.equals("request")) {
            type = UserPersonalizationAPI.getUserPreference("TASKDETAILS_VIEW_REQUEST", WebClientUtil.getAccountId());
        } else {
            type = UserPersonalizationAPI.getUserPreference("TASKDETAILS_VIEW", WebClientUtil.getAccountId());
        }

        if (type == null) {
            type = "OPEN"; // NO I18N
        }
        return type;
    }

    /**
     * Returns a resource key, not display text. A null type is read as "OPEN", and types without
     * an entry, such as "COMPLETED" or "MYCLOSED", return null.
     */
    public static String getTaskFilterDisplayName(String type) {
        if (keyHash == null) {
            keyHash = new HashMap();
            keyHash.put("MYOPEN", "sdp.tasks.globle.MyOpen"); // NO I18N
            keyHash.put("MYOVERDUE", "sdp.tasks.globle.MyOverdue"); // NO I18N
            keyHash.put("MYDUETODAY", "sdp.tasks.globle.MyDueToday"); // NO I18N
            keyHash.put("MYALLTASKS", "sdp.tasks.globle.MyAllTasks"); // NO I18N
            keyHash.put("MYPENDING", "sdp.tasks.globle.MyPendingTasks"); // NO I18N
            keyHash.put("OPEN", "sdp.tasks.globle.OpenTasks"); // NO I18N
            keyHash.put("PENDING", "sdp.project.ganttfilter.pendingtasks"); // NO I18N
            keyHash.put("OVERDUE", "sdp.tasks.globle.Overdue"); // NO I18N
            keyHash.put("DUETODAY", "sdp.tasks.globle.DueToday"); // NO I18N
            keyHash.put("GROUPTASKS", "sdp.tasks.global.grouppending"); // NO I18N
            keyHash.put("ALLTASKS", "sdp.tasks.globle.AllTasks"); // NO I18N
            keyHash.put("UNASSIGNEDTASKS", "sdp.tasks.globle.Unassignedtask"); // NO I18N
            // The MSP/SCP hook runs only once, while the map is first filled; it can change
            // entries in place, and its return value is ignored.
            if(ServiceDeskUtil.isMSPOrSCP()) {
                getMSPModifiedTaskFilterDispames(keyHash);
            }
        }
        if (type == null) {
            type = "OPEN";
        }
        String key = (String) keyHash.get(type);
        return key;
    }

    /**
     * Default hook that leaves the map unchanged; a subclass can change the map it is given in
     * place.
     */
    public static HashMap getMSPModifiedTaskFilterDispames(HashMap keyHash) {
        //none by default
        return keyHash;
    }

    /**
     * Turns a named filter into criteria; a null type is read as "OPEN", and an unknown type
     * returns null. The MY-prefixed types add an owner condition for the current user.
     */
    public Criteria getTaskCriteriaForType(String type) throws Exception {
        if (type == null) {
            type = "OPEN";
        }
        Criteria newCriteria = null;
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        if (type.equals("OPEN")) {
            newCriteria = getCriteriaForType("All", "Open", null);
        } else if (type.equals("PENDING")) {
            newCriteria = getCriteriaForType("All", "Pending", null);
        } else if (type.equals("COMPLETED")) {
            newCriteria = getCriteriaForType("All", "Completed", null);
        } else if (type.equals("OVERDUE")) {
            newCriteria = getCriteriaForType("All", "OverDue", null);
        } else if (type.equals("DUETODAY")) {
            newCriteria = getCriteriaForType("All", "Today", null);
        } else if (type.equals("MYOPEN")) {
            newCriteria = getCriteriaForType("All", "Open", userId);
        } else if (type.equals("MYPENDING")) {
            newCriteria = getCriteriaForType("All", "Pending", userId);
        } else if (type.equals("MYOVERDUE")) {
            newCriteria = getCriteriaForType("All", "OverDue", userId);
        } else if (type.equals("MYDUETODAY")) {
            newCriteria = getCriteriaForType("All", "Today", userId);
        } else if (type.equals("MYALLTASKS")) {
            // MYALLTASKS filters only by owner, with no status condition.
            newCriteria = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userId, QueryConstants.EQUAL);
        } else if (type.equals("MYCLOSED")) {
            newCriteria = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userId, QueryConstants.EQUAL);
            Criteria cr = new Criteria(Column.getColumn("TaskDetails", "STATUSID"), new Long(HdServiceDeskUtil.getInstance().getStatusID("Closed").longValue()), QueryConstants.EQUAL);
            newCriteria = cr.and(newCriteria);
        } else if (type.equals("GROUPTASKS")) {
            ArrayList al = HdServiceDeskUtil.getInstance().getGroupsForTechnician(userId);
            Object[] groupIds = null;
            if (!al.isEmpty()) {
                groupIds = al.toArray();
            } else {
                // With no groups, the ID -1 keeps the IN list non-empty, so GROUPTASKS still
                // matches the user's own pending tasks through the owner condition.
                groupIds = new Long[1];
                groupIds[0] = new Long(-1);
            }
            newCriteria = getCriteriaForType("All", "Pending", null);
            Criteria criteria = new Criteria(Column.getColumn("TaskDetails", "GROUPID"), groupIds, QueryConstants.IN);
            // GROUPTASKS means pending tasks that are in one of the technician's groups or owned
            // by the technician.
            criteria = criteria.or(new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userId, QueryConstants.EQUAL));
            
            newCriteria = newCriteria.and(criteria);
        } else if (type.equals("UNASSIGNEDTASKS")) {
            newCriteria = getCriteriaForType("All", "Pending", null);
            // UNASSIGNEDTASKS means pending tasks whose OWNERID is null.
            newCriteria = newCriteria.and(new Criteria(Column.getColumn("TaskDetails", "OWNERID"), null, QueryConstants.EQUAL));
        }
        return newCriteria;
    }

    /*
     * Builds the task criteria for the given module, type and owner
     * */
    protected Criteria getCriteriaForType(String module, String type, Long userId) throws Exception {
        Criteria reqCrit = null;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TaskDetails"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        Calendar cal = new GregorianCalendar(Locale.US);

        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);

        Calendar endCal = new GregorianCalendar(Locale.US);
        // Today's bounds are built from the current date in the JVM's default time zone, set to
        // 00:00:00 and 23:59:59.
        endCal.set(year, month, day, 23, 59, 59);
        Date endDate = endCal.getTime();

        Calendar startCal = new GregorianCalendar(Locale.US);
        startCal.set(year, month, day, 0, 0, 0);
        Date startDate = startCal.getTime();
        if ("Open".equals(type)) {
            reqCrit = new Criteria(Column.getColumn("TaskDetails", "STATUSID"), HdServiceDeskUtil.getInstance().getStatusID("Open"), QueryConstants.EQUAL);
        } else {
            reqCrit = getPendingCompletedTasksCriteria(type.equals("Completed"), true);
        }

        if (module == null || !"All".equals(module)) {
            Criteria cr = new Criteria(Column.getColumn("TaskDetails", "MODULE"), module, QueryConstants.EQUAL);
            reqCrit = cr.and(reqCrit);
        }
        if (userId != null) {
            Criteria userCrit = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userId, QueryConstants.EQUAL);
            reqCrit = reqCrit.and(userCrit);
        }
        if (type.equals("Today")) {
            // Both bounds are strict, so Today covers end times strictly between the start and end
            // of the current day.
            Criteria endTime = new Criteria(Column.getColumn("TaskDetails", "SCHEDULEDENDTIME"), new Long(endDate.getTime()), QueryConstants.LESS_THAN);
            Criteria startTime = new Criteria(Column.getColumn("TaskDetails", "SCHEDULEDENDTIME"), new Long(startDate.getTime()), QueryConstants.GREATER_THAN);
            reqCrit = reqCrit.and(endTime.and(startTime));
        } else if (type.equals("OverDue")) {
            Criteria endTime = new Criteria(Column.getColumn("TaskDetails", "SCHEDULEDENDTIME"), new Long(System.currentTimeMillis()), QueryConstants.LESS_THAN);
            // The greater-than-0 bound leaves out tasks whose end time is 0, so only tasks with a
            // set end time earlier than now count as overdue.
            Criteria startTime = new Criteria(Column.getColumn("TaskDetails", "SCHEDULEDENDTIME"), new Long(0), QueryConstants.GREATER_THAN);

            reqCrit = reqCrit.and(endTime.and(startTime));
        }
        return reqCrit;
    }

    /**
     * Uses TaskDetails as the table whose STATUSID column is tested.
     */
    public Criteria getPendingCompletedTasksCriteria(boolean isCompleted, boolean skipCompletionStatus) throws Exception {
    	return getPendingCompletedTasksCriteria(isCompleted, skipCompletionStatus, "TaskDetails");
    }
    /**
    * To restrict the scope of closed tasks base on the closed rules.
    */
    public Criteria getPendingCompletedTasksCriteria(boolean isCompleted, boolean skipCompletionStatus, String baseTableName) throws Exception {
        SelectQuery filterSQL = new SelectQueryImpl(new Table("StatusDefinition"));
        filterSQL.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
        skipCompletionStatus = false; //The completion status is always taken from the task closing rules.
        String completionStatus = skipCompletionStatus ? "completed" : TaskUtils.getInstance().getTaskClosingRulesStatus();
        if("closed".equals(completionStatus)){
            // Example: with the "closed" rule and isCompleted true, the list is just the Closed
            // status ID; with isCompleted false, it is every other status ID.
            int queryConstants = isCompleted ? QueryConstants.EQUAL : QueryConstants.NOT_EQUAL;
            filterSQL.setCriteria(new Criteria(Column.getColumn("StatusDefinition", "STATUSID"),HdServiceDeskUtil.getInstance().getStatusID("Closed"),queryConstants));
        }
        else {
            filterSQL.setCriteria(new Criteria(new Column("StatusDefinition", "ISPENDING"), Boolean.valueOf(!isCompleted), QueryConstants.EQUAL));
        }
        
        ArrayList statusIds = new ArrayList();
        DataObject statusDefDO = DataAccessUtil.getInstance().get(filterSQL);
        if (statusDefDO != null) {
            for (Iterator statusRows = statusDefDO.getRows("StatusDefinition"); statusRows.hasNext();) {
                Row statusDefRow = (Row) statusRows.next();
                statusIds.add(statusDefRow.get("STATUSID"));
            }
        }

        // If no status rows match, the IN list is empty.
        return new Criteria(Column.getColumn(baseTableName, "STATUSID"), statusIds.toArray(), QueryConstants.IN);
    }

    public HashMap getTaskDataCount(ArrayList entityList, String module, Boolean isCompleted) throws Exception {

        // Index 0 of the mapping details is the mapping table and index 1 is its entity-ID column;
        // getEntityTasksDO reads them the same way.
        String[] mappingTableDetails = TaskAssocentityUtil.getInstance().getTaskTableDetailsForModule(module);
        SelectQueryImpl taskQuery = ProjectUtil.getInstance().getBaseTaskCountSQL(mappingTableDetails[1], mappingTableDetails[0], entityList);
        // Restricts the base count query to the given entities through the mapping column, then
        // adds the completed or pending status list.
        Criteria crit = new Criteria(Column.getColumn(mappingTableDetails[0], mappingTableDetails[1]), entityList.toArray(), QueryConstants.IN);

        //adding completion criteria based on the status type completed and open for request.
        if (isCompleted) {
            crit = crit.and(getPendingCompletedTasksCriteria(isCompleted.booleanValue(),true));
        }
        else{
            crit = crit.and(getPendingCompletedTasksCriteria(isCompleted.booleanValue(),true));
        }
        
        //combining the criteria from base sql. 
        if (taskQuery.getCriteria() != null) {
            // Criteria already set by the base count query are combined with AND, not replaced.
            crit = crit.and(taskQuery.getCriteria());
        }
        taskQuery.setCriteria(crit);
        // The result is the map built by ProjectUtil from the combined query.
        HashMap closedMap = ProjectUtil.getInstance().getProjectEntityCountMap(taskQuery);
        return closedMap;
    }

    /**
     * Builds the shared base for task count queries, with no criteria or grouping; callers add
     * those. Owner ID and first name are wrapped in MAX so they can sit beside grouped columns.
     */
    public SelectQueryImpl getTaskCountSelectQuery() throws Exception {
        SelectQueryImpl taskSqlImpl = new SelectQueryImpl(Table.getTable("TaskDetails"));
        taskSqlImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("AaaUser", "USER_ID")));
        taskSqlImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("AaaUser", "FIRST_NAME")));
        String[] baseTableColumns = {"OWNERID"};
        String[] referencedTableColumns = {"USER_ID"};
        Join join_task_user = new Join("TaskDetails", "AaaUser", baseTableColumns, referencedTableColumns, Join.LEFT_JOIN);
        taskSqlImpl.addJoin(join_task_user);

        // Each module's mapping table is left-joined, so one query can filter tasks of any module
        // without dropping unmapped tasks.
        taskSqlImpl.addJoin(new Join("TaskDetails", "WorkOrderToTaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN));  // No I18N
        taskSqlImpl.addJoin(new Join("TaskDetails", "ProblemToTaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN));    // No I18N
        taskSqlImpl.addJoin(new Join("TaskDetails", "ChangeToTaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN));    // No I18N
        taskSqlImpl.addJoin(new Join("TaskDetails", "ReleaseToTasks", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN));    // No I18N

        taskSqlImpl.addJoin(new Join("TaskDetails", "TaskDescription", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN));
        taskSqlImpl.addJoin(new Join("TaskDetails", "TaskToProjects", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN));
        return taskSqlImpl;
    }

    /*
    Get criteria to identify the task count correctly
    */
    public Criteria getProjectScopeCriteria(Criteria scopeCriteria) throws Exception {
        Criteria projNotCriteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), new String[]{"milestone", "project"}, QueryConstants.NOT_IN); // No I18N
        Criteria projCriteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), new String[]{"milestone", "project"}, QueryConstants.IN); // No I18N
        // Project permission scope is resolved against TaskToProjects, which
        // getTaskCountSelectQuery joins, so the two are meant to be used together.
        projCriteria=projCriteria.and(ProjectPermissionUtil.getInstance().getProjectScopeCriteria("tasks","TaskToProjects",null,null)); 
        if (scopeCriteria != null) {
            scopeCriteria = scopeCriteria.and(projNotCriteria);
        } else {
            scopeCriteria = projNotCriteria;
        }
        if(ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()){
            scopeCriteria = scopeCriteria.or(projCriteria);
        }
        return scopeCriteria;
    }

    /*
     * To get all task details based on module's entity(Request, release..) Id
     * */
    public DataObject getEntityTasksDO(ArrayList entityList, String module) throws Exception {
        String[] mappingTableDetails = TaskAssocentityUtil.getInstance().getTaskTableDetailsForModule(module);
        SelectQueryImpl taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
        taskQuery.addJoin(new Join("TaskDetails", mappingTableDetails[0], new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN));

        taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "STATUSID"));
        // For project-linked modules, permission scope is added first. A specific project ID is
        // passed only when exactly one entity is given; otherwise the scope call gets null.
        if ("PROJECTID".equals(mappingTableDetails[1])) {
            Long projectid = null;
            if (entityList.size() == 1) {
                projectid = (Long) entityList.get(0);
            }
            // Adding project scope criteria.
            taskQuery.setCriteria(ProjectPermissionUtil.getInstance().getProjectScopeCriteria("tasks",mappingTableDetails[0],projectid,null));
        }

        // Callers must pass a non-null list; the IN condition is combined with any project scope
        // set above.
        Criteria crit = new Criteria(Column.getColumn(mappingTableDetails[0], mappingTableDetails[1]), entityList.toArray(), QueryConstants.IN);
        if (taskQuery.getCriteria() != null) {
            crit = crit.and(taskQuery.getCriteria());
        }
        taskQuery.setCriteria(crit);
        return DataAccessUtil.getInstance().get(taskQuery);
    }
    
    /**
     * Builds the list API path for the module, asks only for the id field plus the total count,
     * and returns that total.
     */
    public long getTaskCount(String module, String moduleId, String grandParentId, String stageId) throws Exception {
        String reqPath = "/" + module + "s/" + moduleId;
        // Example: module "milestone" with ID 5 and parent 9 gives "/milestones/5/tasks" and then
        // "/projects/9/milestones/5/tasks".
        reqPath += module.contains("template") ? "/task_templates" : "/tasks";
        // For "milestone_template" the path becomes
        // "/project_templates/<parent>/milestone_templates/<id>/task_templates".
        reqPath = "milestone_template".equals(module) ? "/project_templates/" + grandParentId + reqPath : reqPath;
        reqPath = "milestone".equals(module) ? "/projects/" + grandParentId + reqPath : reqPath;
        JSONObject list_info = new JSONObject();
        list_info.put("fields_required", new JSONArray().put("id")).put("get_total_count", true);
        // Release tasks are counted only for the given stage, through an "eq" search criterion on
        // the stage field.
        if("release".equals(module)){
            JSONObject searchCriteria = new JSONObject();
            searchCriteria.put("field","stage");
            searchCriteria.put("condition","eq");
            searchCriteria.put("value",stageId);
            list_info.put("search_criteria",searchCriteria);
        }
        String[] arr = module.split("_");
        // The entity name uses the module text before the first underscore; for example,
        // "milestone_template" gives "milestone_task_template", which then becomes
        // "project_task_template".
        String entityName = module.contains("template") ? arr[0] + "_task_template" : arr[0] + "_task";
        entityName = entityName.replace("milestone","project");
        APIRequest response = SDPAPIUtil.invokeListAPICall(entityName, list_info, reqPath, SDPAPIUtil.getLoggedInUser(), false, false);
        long taskCount = 0;
        if(SDPAPIUtil.isAPICallSuccessfull(response)){
            // The total is read from the same list_info object passed to the call; getLong throws
            // a JSONException if total_count is absent, and a failed call returns 0.
            taskCount = list_info.getLong("total_count");
        }
        return taskCount;
    }
}
