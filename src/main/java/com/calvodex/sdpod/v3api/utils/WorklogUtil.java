/*
 * Worklog helper for the v3 API that formats time spent as text and derives time spent, start time
 * or end time. Each of these uses plain millisecond arithmetic or an operational-hours
 * calculation. It also looks up parent task, milestone and site IDs, sums charges for a parent
 * entity, and fills in a default owner. getInstance returns the object made by a nested holder
 * class: a utility class registered under WORKLOGAPI_UTIL, or else a plain WorklogUtil.
 * getParentSiteID and getSummary read navigation info, so the request context must already be set.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WorklogUtil
{
    private static WorklogUtil instance = null;

    private static Logger logger = Logger.getLogger(WorklogUtil.class.getName());

    /**
     * If the holder's static block caught an exception, its instance stayed null and this returns
     * null.
     */
    public static WorklogUtil getInstance() throws Exception
    {
        return ObjectHolder.instance;
    }

    // Lazily resolves the configured utility class, falling back to the default implementation
    private static class ObjectHolder
    {
        public static WorklogUtil instance = null;

        static
        {
            try
            {
                ServiceDeskUtil.getInstance();

                ObjectHolder.instance = (WorklogUtil) ServiceDeskUtil.getUtilClassInstance("WORKLOGAPI_UTIL", null);

                // A null from the configured lookup falls back to this class itself.
                if (ObjectHolder.instance == null)
                {
                    ObjectHolder.instance = new WorklogUtil();
                }
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Unable to instantiate class for WorklogUtil:", e);
            }
        }
    }

    /**
     * Boolean.valueOf gives true only for the text "true" in any case, so a missing or other value
     * yields false, as does any exception.
     */
    public Boolean isNullTimeEntryAllowed()
    {
        try
        {
            return Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowNullTimeEntry", "Worklog"));
        }
        catch (Exception e)
        {
            logger.severe("Exception while fetching AllowNullTimeEntry from Golbal Config");
            e.printStackTrace();
        }

        return false;
    }

    /**
     * A null input gives null. When TIMEDIFF formatting for the field yields hours "2" and minutes
     * "30", the result is "2 Hrs 30 Mins".
     */
    public String getTimeSpentDisplayString(Long milliSecTime, Field field) throws Exception
    {
        String dispVal = null;
        if (milliSecTime != null)
        {
            JSONObject timeSpentJSON = (JSONObject) FieldType.TIMEDIFF.getValueToDisplay(milliSecTime, field);
            dispVal = timeSpentJSON.getString("hours") + " Hrs " + timeSpentJSON.getString("minutes") + " Mins";
        }

        return dispVal;
    }

    /**
     * With includeNonOpHrs the result is the plain difference: start 1,000,000 and end 4,600,000
     * give 3,600,000, one hour. Otherwise only the parent site's operational hours between the two
     * times are counted, and the three boolean flags are passed as false.
     */
    public Long calculateTimeSpent(Long startTime, Long endTime, boolean includeNonOpHrs, Long parentSiteID) throws Exception
    {
        Long calcTimeSpent = 0l;
        if (includeNonOpHrs)
        {
            calcTimeSpent = endTime - startTime;
        }
        else
        {
            calcTimeSpent = WorkOrderTimerUtil.getInstance().getOperationalHours(startTime, endTime, parentSiteID, false, false, false);
        }
        return calcTimeSpent;
    }

    /**
     * This is the inverse of calculateTimeSpent. Without non-operational hours, 3,600,000 spent
     * from start 1,000,000 ends at 4,600,000. Otherwise SLAUtil.findTime walks forward from
     * startTime through the site's operational hours.
     */
    public Long calculateEndTime(Long startTime, Long timeSpent, boolean includeNonOpHrs, Long parentSiteID) throws Exception
    {
        Long endTime = null;
        if (includeNonOpHrs)
        {
            endTime = startTime + timeSpent;
        }
        else
        {
            endTime = SLAUtil.getInstance().findTime(startTime, timeSpent, parentSiteID, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
        }
        return endTime;
    }

    public Long calculateStartTime(Long endTime, Long timeSpent, boolean includeNonOpHrs, Long parentSiteID) throws Exception
    {
        Long startTime = null;
        if (includeNonOpHrs)
        {
            startTime = endTime - timeSpent;
        }
        else
        {
            // Negating timeSpent makes findTime walk backward from endTime instead of forward.
            startTime = SLAUtil.getInstance().findTime(endTime, -timeSpent, parentSiteID, false, false, false);
        }
        return startTime;
    }

    /**
     * Maps a worklog, held as a charge row, to its task through TaskToCharge.
     */
    public Long getParentTaskID(Long worklogID) throws Exception
    {
        return getTaskIDMilestoneID(worklogID, "TaskToCharge", "TASKID", "CHARGEID");
    }

    /**
     * Maps a task to its milestone through TaskToProjects.
     */
    public Long getParentMilestoneID(Long taskID) throws Exception
    {
        return getTaskIDMilestoneID(taskID, "TaskToProjects", "MILESTONEID", "TASKID");
    }

    /**
     * Filters the given table on entityIDColumn against entityID and reads selectColumn from the
     * first row. It returns null when no row is found, and if several rows match only the first
     * counts.
     */
    public Long getTaskIDMilestoneID(Long entityID, String table, String selectColumn, String entityIDColumn) throws Exception
    {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(table));
        sq.addSelectColumn(Column.getColumn(table, "*"));
        sq.setCriteria(new Criteria(Column.getColumn(table, entityIDColumn), entityID, 0));

        DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);

        if (dob.isEmpty())
        {
            return null;
        }

        return (Long) dob.getFirstValue(table, selectColumn);
    }

    /**
     * The parent entity's identifier field supplies the table and key column, and the navigation
     * info supplies the parent ID. The SITEID of that row is returned. Unlike
     * getTaskIDMilestoneID, there is no check for an empty result here.
     */
    public Long getParentSiteID() throws Exception
    {
        NavigationInfo navInfo = APIContext.getNavigationInfo();

        Field identifierField = navInfo.getParentEntity().getIdentifierField();
        String parentTableName = identifierField.getTableName();
        String identifierColName = identifierField.getColumnName();

        Long parentID = navInfo.getParentId();

        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(parentTableName));
        sq.addSelectColumn(Column.getColumn(parentTableName, identifierColName));
        sq.addSelectColumn(Column.getColumn(parentTableName, "SITEID"));

        sq.setCriteria(new Criteria(Column.getColumn(parentTableName, identifierColName), parentID, 0));

        DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
        return (Long) dob.getFirstValue(parentTableName, "SITEID");
    }

    /**
     * ChargesTable rows are joined to the reference table on CHARGEID and limited to those whose
     * history foreign key column equals the parent ID. The aggregate query gives one row: column 0
     * is the sum of TIMESPENT and column 1 the sum of TOTAL_CHARGE.
     */
    public JSONObject getSummary(APIRequest apiRequest) throws Exception
    {
        String refTableName = apiRequest.navigationInfo.getRefField().getTableName();
        String refTableIDColumn = apiRequest.navigationInfo.getParentEntity().getHistoryFKCol();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChargesTable"));
        sql.addSelectColumn(Column.getColumn("ChargesTable", "TIMESPENT").summation());
        sql.addSelectColumn(Column.getColumn("ChargesTable", "TOTAL_CHARGE").summation());
        sql.addJoin(new Join("ChargesTable", refTableName, new String[] { "CHARGEID" }, new String[] { "CHARGEID" }, 1));
        sql.setCriteria(new Criteria(Column.getColumn(refTableName, refTableIDColumn), apiRequest.navigationInfo.getParentId(), 0));

        CVTableModelImpl model = (CVTableModelImpl) HdAdminSelectQueryUtil.getInstance().getCVModel(sql);

        JSONObject summaryJSON = new JSONObject();
        // The summed milliseconds are turned into hours-and-minutes text.
        summaryJSON.put("timespentSum", CommonUtil.getInstance().getHrs_MinsFromMillis((Long) model.getValueAt(0, 0), null));

        // The charge total is added only for users allowed to view cost per hour. Otherwise the
        // key is absent rather than null.
        if (CommonUtil.getInstance().isAllowedToViewCostPerHour())
        {
            summaryJSON.put("totalChargeSum", model.getValueAt(0, 1));
        }

        return summaryJSON;
    }

    public void addDefaultValueForOwner(APIRequest apiRequest, JSONObject owner) throws Exception
    {
        // Builds a search criterion that matches the requesting user's id, so the owner's allowed
        // values are narrowed to that user.
        String search_crit = "{\"search_criteria\":[{\"field\":\"id\",\"values\":[" + apiRequest.userId + "],\"condition\":\"is\"}]}";
        JSONObject listInfo = new JSONObject().put("list_info", new JSONObject(search_crit));
        APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation("user", null, owner.getString("href"), EntityOperation.GET, listInfo, apiRequest.userId, "allowed_values", null, Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.FALSE);

        JSONObject ownerJSON = ((AllowedValues) apiReq.result.er).getAllowedValuesAsJSON();
        // The first matching owner becomes the default, or JSON null if the requesting user is not
        // among the allowed owners.
        owner.put("default_value", ownerJSON.getJSONArray("owner").length() == 0 ? JSONObject.NULL : ownerJSON.getJSONArray("owner").getJSONObject(0));
    }
}
