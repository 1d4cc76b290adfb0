/*
 * Answers questions about work logs kept in ChargesTable: whether an entity has any linked,
 * whether a log may be deleted, and what one log holds. getLinkTable maps a module name to the
 * link table and id column that isWorklogAddedForEntity and hasWorkLogForTask query.
 * isAllowedToDeleteWorklog joins TimeSheetToCharge to TimeSheet to find timesheets counting the
 * log, and viewWorkLog copies one ChargesTable row into a WorkLogForm. Apart from the lazily made
 * single instance, nothing is shared between calls.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.common.form.WorkLogForm;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * Work logs (ChargesTable rows) and their links to requests, tasks, problems and changes.
 */
public class WorkLogUtil
{
    private static Logger logger = Logger.getLogger(WorkLogUtil.class.getName());
    private static WorkLogUtil workLogUtil = null;

    private WorkLogUtil()
    {
    }

    public static synchronized WorkLogUtil getInstance()
    {
        if (workLogUtil == null) {
            workLogUtil = new WorkLogUtil();
        }
        return workLogUtil;
    }

    // ChargesTable columns holding a date and time, as the worklog history rows name them.
    public List<String> getDateTimeAttributes()
    {
        // A new fixed-size list is built on each call, so adding to or removing from it throws
        // UnsupportedOperationException. The names use mixed case, unlike the upper-case columns
        // read in viewWorkLog.
        return Arrays.asList("Ts_starttime", "Ts_endtime", "Createdtime");
    }

    // The table linking work logs to the module's entities, and its entity column.
    private String[] getLinkTable(String module)
    {
        // Matching ignores case, so "Request" and "WORKORDER" both map to WorkOrderToCharge.
        if ("request".equalsIgnoreCase(module) || "workorder".equalsIgnoreCase(module)) {
            return new String[]{"WorkOrderToCharge", "WORKORDERID"};
        } else if ("task".equalsIgnoreCase(module) || "tasks".equalsIgnoreCase(module)) {
            return new String[]{"TaskToCharge", "TASKID"};
        } else if ("problem".equalsIgnoreCase(module)) {
            return new String[]{"ProblemToCharge", "PROBLEMID"};
        } else if ("change".equalsIgnoreCase(module)) {
            return new String[]{"ChangeToCharge", "CHANGEID"};
        }
        // Any other module name, including null, falls through to the release link table.
        return new String[]{"ReleaseToCharge", "RELEASEID"};
    }

    public boolean isWorklogAddedForEntity(String module, Long entityId) throws Exception
    {
        String[] link = getLinkTable(module);
        // link[0] is the table and link[1] its id column; for example, module "tasks" with id 42
        // looks for TaskToCharge rows with TASKID = 42.
        DataObject linkDO = DataAccessUtil.getInstance().get(link[0], new Criteria(Column.getColumn(link[0], link[1]), entityId, QueryConstants.EQUAL));
        // One link row is enough, whatever the linked log holds.
        return !linkDO.isEmpty();
    }

    public boolean hasWorkLogForTask(Long taskId) throws Exception
    {
        // A null task id returns false without a query.
        return taskId != null && isWorklogAddedForEntity("task", taskId);
    }

    // A work log counted in a submitted or approved timesheet stays.
    public boolean isAllowedToDeleteWorklog(Long chargeId) throws Exception
    {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TimeSheetToCharge"));
        sq.addSelectColumn(Column.getColumn("TimeSheetToCharge", "*"));
        sq.addSelectColumn(Column.getColumn("TimeSheet", "*"));
        sq.addJoin(new Join("TimeSheetToCharge", "TimeSheet", new String[]{"TIMESHEETID"}, new String[]{"TIMESHEETID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("TimeSheetToCharge", "CHARGEID"), chargeId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("TimeSheet", "STATUS"), new String[]{"Submitted", "Approved"}, QueryConstants.IN, false));
        sq.setCriteria(criteria);
        // True when no submitted or approved timesheet links the log. That includes a log in no
        // timesheet, a log only in timesheets of other statuses, and an id with no log at all.
        return DataAccessUtil.getInstance().get(sq).isEmpty();
    }

    // The stored work log as a form.
    public WorkLogForm viewWorkLog(Long chargeId) throws Exception
    {
        DataObject chargeDO = DataAccessUtil.getInstance().get("ChargesTable", new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), chargeId, QueryConstants.EQUAL));
        if (chargeDO.isEmpty()) {
            // An unknown id throws rather than returning an empty form.
            throw new Exception("No work log with id " + chargeId);
        }
        Row row = chargeDO.getFirstRow("ChargesTable");
        WorkLogForm form = new WorkLogForm();
        form.setChargeID(chargeId);
        // Nullable columns are copied as text and null stays null, while DESCRIPTION and TIMESPENT
        // are cast, so they must come back as String and Long.
        form.setTechnicianid(row.get("TECHNICIANID") == null ? null : row.get("TECHNICIANID").toString());
        form.setDescription((String) row.get("DESCRIPTION"));
        form.setTimespent((Long) row.get("TIMESPENT"));
        form.setTs_starttime(row.get("TS_STARTTIME") == null ? null : row.get("TS_STARTTIME").toString());
        form.setTs_endtime(row.get("TS_ENDTIME") == null ? null : row.get("TS_ENDTIME").toString());
        form.setOther_charge(row.get("OTHER_CHARGE") == null ? null : row.get("OTHER_CHARGE").toString());
        return form;
    }
}
