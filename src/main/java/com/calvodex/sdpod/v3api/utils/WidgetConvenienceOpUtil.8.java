package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.dashboard.query.util.DashBoardQueryUtil;
import com.calvodex.servicedesk.dashboard.query.util.HdDashBoardQueryUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds dashboard widget data for the v3 API from WorkOrder counts split into time slots.
 */
public class WidgetConvenienceOpUtil {
    private static Logger logger = Logger.getLogger(WidgetConvenienceOpUtil.class.getName());

    /**
     * Builds the request summary widget data (created, completed and overdue
     * counts per time slot) for the requested time range.
     */
    private APIResult getRequestSummaryByTime(APIRequest apiRequest, String widgetName, boolean isTechnician) throws Exception {
        Map siteHash = null;
        JSONObject widget = new JSONObject();
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
        JSONArray dataSet = new JSONArray();
        String siteId = null;
        JSONArray group = null;
        JSONArray site = null;
        String type = null;
        try{
            // Filter names for requesters come from this map. Technicians get the fixed names.
            HashMap<String, String> requesterFilters = getRequesterFilterView();
            int months[] = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
            type = "last_month";
            if (apiRequest.inputData.getInputJSON() != null) {
                JSONObject inputJson = apiRequest.inputData.getInputJSON();
                site = inputJson.optJSONArray("site");
                group = inputJson.optJSONArray("group");
                type = inputJson.optString("type");
            } 
            // Only the first selected site is used.
            if (site != null && !site.isEmpty() && site.length() > 0) {
                JSONObject siteObj = ((JSONObject) site.get(0));
                Long site_id = siteObj.getLong("id");
                siteId = site_id.toString(); 
            }
            HashMap<Long, String> queueMap = new HashMap<>();
            // Each selected group id is mapped to its queue name. An id not found in QueueUtil's
            // map maps to null.
            if (group != null && !group.isEmpty() && group.length() > 0) {
                Hashtable groupHash = QueueUtil.getInstance().getAllQueues();
                for (int i = 0; i < group.length(); i++) {
                    JSONObject jObj = (JSONObject) group.get(i);
                    Long id = jObj.getLong("id");
                    String queuename = (String) groupHash.get(id);
                    queueMap.put(id, queuename);
                }
            }
            
            boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
            // A missing, "null" or "-2" site means the sites the user may see ("-2"). Admins and
            // users without restricted access get "0" instead.
            if (siteId == null || (siteId != null && siteId.equals("null")) || siteId == "" || (siteId != null && siteId.equals("-2"))) {
                siteId = "-2";
                if (isAdmin || !ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    siteId = "0";
                }
            }
           
            String site_criteria = getSiteGroupCriteriaAsString(siteId, queueMap, widgetName);
            Map fromtotimes = DateTime.determine_From_To_Times(type);
            Long fromTime = (Long) fromtotimes.get("date1");
            Long toTime = (Long) fromtotimes.get("date2");
            Long start_time = fromTime;
            Long end_time = toTime;
            HashMap<Integer, Long> starttime_map = new HashMap<>();
            HashMap<Integer, Long> endtime_map = new HashMap<>();
            if (type.equals("last_month") || type.equals("this_month")) {
                int months1[] = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
                GregorianCalendar monthCal = new GregorianCalendar();
                monthCal.setTimeInMillis(fromTime);
                int monthnumber = monthCal.get(Calendar.MONTH);
                // Calendar.MONTH is zero-based, so index 1 is February.
                if (monthnumber == 1 && monthCal.isLeapYear(monthCal.get(Calendar.YEAR))) { //for febraury month
                    months1[1] = 29;
                }
                int month_dayscount = months1[monthnumber];
                Long from_Time = fromTime;
                Long to_Time = toTime;
                // toTime is pulled back by the month length so that adding 7, 14, 21 or 28 days
                // gives the end of each week slot. For a 31-day month, slot 0 ends at toTime - 31d
                // + 7d, which is 24 days before toTime. Slot 4 ends at toTime - 31d + 31d, back on
                // the original toTime.
                if (month_dayscount == 29) {
                Long value29days = 2505600000L; //29*24*60*60*1000   
                    toTime = toTime - value29days ;
                } else if (month_dayscount == 30) {
                     Long value30days = 2592000000L; //30*24*60*60*1000 
                    toTime = toTime - value30days;
                } else if (month_dayscount == 31) {
                Long value31days = 2678400000L; //31*24*60*60*1000 
                    toTime = toTime - value31days;
                }
                // Builds the drill-down bounds for five slots: four 7-day slots from fromTime,
                // then slot 4 from day 28 to the end of the range. That last slot is 2 days for a
                // 30-day month and 3 for a 31-day one. Keys are 0-based and line up with the
                // result columns by position.
                for (int i = 0; i < 5; i++) {
                    if (i > 3) {
                        Long value28days = 2419200000L; //28*24*60*60*1000
                        from_Time = fromTime + value28days;
                        if (month_dayscount == 29) {
                        	Long value29days = 2505600000L; //29*24*60*60*1000   
                            to_Time = toTime + value29days;
                        } else if (month_dayscount == 30) {
                        	Long value30days = 2592000000L; //30*24*60*60*1000   
                            to_Time = toTime + value30days;
                        } else if (month_dayscount == 31) {
                        	Long value31days = 2678400000L; //31*24*60*60*1000   
                            to_Time = toTime + value31days;
                        }
                        starttime_map.put(i, from_Time);
                        endtime_map.put(i, to_Time);
                    } else {
                    	Long value7days = 604800000L; //7*24*60*60*1000
                    	Long value14days = 1209600000L; //14*24*60*60*1000
                    	Long value21days = 1814400000L; //21*24*60*60*1000  
                    	Long value28days = 2419200000L; //28*24*60*60*1000  
                    	 
                        if (i == 0) {
                            from_Time = fromTime;
                            to_Time = toTime + value7days;
                        } else if (i == 1) {
                            from_Time = fromTime + value7days;
                            to_Time = toTime + value14days;
                        } else if (i == 2) {
                            from_Time = fromTime + value14days;
                            to_Time = toTime + value21days;
                        } else if (i == 3) {
                            from_Time = fromTime + value21days;
                            to_Time = toTime + value28days;
                        }
                        starttime_map.put(i, from_Time);
                        endtime_map.put(i, to_Time);
                    }
                }
            } else if (type.equals("last_week") || type.equals("this_week")) {
                Long value6days = 518400000L; //6*24*60*60*1000
                // Each day slot i runs from fromTime + i days to toTime - 6 days + i days, so slot
                // 6 ends on the original toTime.
                toTime = toTime - value6days;
                for (int i = 0; i < 7; i++) {
                    starttime_map.put(i, fromTime);
                    endtime_map.put(i, toTime);
                    toTime = toTime + 86400000L; //24*60*60*1000
                    fromTime = fromTime + 86400000L;
                }
            }

            // The slot maps above shifted fromTime and toTime. Both are reset here so the query
            // slots and the whole-range criteria use the unshifted range.
            fromTime = start_time;
            toTime = end_time;
            int cnt = 1, i = 1;
            int dayCount = 1;
            if (type.equals("this_month") || (type.equals("last_month"))) {
                dayCount = 7;
            }

            SelectQueryImpl requestDateQry = new SelectQueryImpl(Table.getTable("WorkOrder"));
            SelectQueryImpl requestCompQry = new SelectQueryImpl(Table.getTable("WorkOrder"));
            SelectQueryImpl overdueCompQry = new SelectQueryImpl(Table.getTable("WorkOrder"));
            Long weekStartTime;
            Long weekEndTime;
            weekStartTime = fromTime;
            Criteria  requestDateCriteria=null,requestCompCriteria=null,overdueCompCriteria=null;
            GregorianCalendar monthCal = new GregorianCalendar();
            monthCal.setTimeInMillis(weekStartTime);
            String weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
            Integer x = new Integer(weekStartDay);
            // The stored week start setting is raised by 1 to map it onto Calendar's day
            // constants, which start at 1.
            monthCal.setFirstDayOfWeek(x + 1);
           
            // The slot counter is an AtomicInteger only because the result transformers below are
            // anonymous classes, which can capture only effectively final locals. It starts at 1
            // and ends one past the number of slots, so the transformers read result columns 1 to
            // colCount - 1, one per slot.
            AtomicInteger colCount = new AtomicInteger(1);
            // Splits [fromTime, toTime) into slots of dayCount days and adds one COUNT column per
            // slot to each of the three queries. This loop and the map loops above must yield the
            // same number of slots, or labels and drill-down bounds no longer match.
            while (weekStartTime < toTime) {
                monthCal.setTimeInMillis(weekStartTime);
                String timeZone = null;
                // The time zone is looked up for every slot. If the lookup fails or returns null,
                // the calendar keeps the JVM default zone, and weekday labels and day edges follow
                // that zone.
                try {
                    timeZone = ResourcesUtil.getInstance().getUserTimeZone(apiRequest.userId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (timeZone != null) {
                    monthCal.setTimeZone(TimeZone.getTimeZone(timeZone));
                }
               
                    // For week ranges the column is named after the weekday of the slot start in
                    // the user's zone, as Calendar.DAY_OF_WEEK gives it (1 to 7).
                    cnt = monthCal.get(Calendar.DAY_OF_WEEK);
                
                // For month ranges the column is named after the running slot number instead: 1
                // for the first week, 2 for the second, and so on.
                if (dayCount > 1) {
                    cnt = colCount.intValue();
                }
                // Adding calendar days rather than fixed milliseconds keeps slot edges on local
                // midnight across daylight-saving changes. The last slot is cut at toTime.
                monthCal.add(Calendar.DATE, dayCount);
                weekEndTime = monthCal.getTimeInMillis();
                if(weekEndTime > toTime) {
                    weekEndTime = toTime;
                }
                CaseExpression date_Expr = new CaseExpression(getColumnName(type, cnt));
                Criteria requestDate_Crit = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), weekStartTime, 4);
                // The upper bound is the next slot's start minus one millisecond, so a record
                // stamped exactly on a boundary falls into one slot only.
                requestDate_Crit = requestDate_Crit.and(new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), weekEndTime - 1l, 6));
                // COUNT skips the NULL the CASE yields for rows outside the slot, so each column
                // counts only rows inside it. The whole-range criteria below decide which rows are
                // read at all.
                date_Expr.addWhen(requestDate_Crit, 1);
                Column requestDateColumn = Column.createFunction("COUNT", new Object[]{date_Expr});
                requestDateColumn.setColumnName("CREATEDTIME");
                requestDateColumn.setType(1);
                requestDateColumn.setColumnAlias(getColumnName(type, cnt));
                requestDateColumn.setTableAlias("WORKORDER");

                CaseExpression complete_Expr = new CaseExpression(getColumnName(type, cnt));
                Criteria requestComp_Crit = new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), weekStartTime, 4);
                requestComp_Crit = requestComp_Crit.and(new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), weekEndTime - 1l, 6));
                complete_Expr.addWhen(requestComp_Crit, 1);
                Column requestCompColumn = Column.createFunction("COUNT", new Object[]{complete_Expr});
                requestCompColumn.setColumnName("RESOLVEDTIME");
                requestCompColumn.setType(1);
                requestCompColumn.setColumnAlias(getColumnName(type, cnt));
                requestCompColumn.setTableAlias("WORKORDER");

                CaseExpression overDue_Expr = new CaseExpression(getColumnName(type, cnt));
                Criteria requestoverDue_Crit = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), weekStartTime, 4);
                requestoverDue_Crit = requestoverDue_Crit.and(new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), weekEndTime - 1l, 6));
                overDue_Expr.addWhen(requestoverDue_Crit, 1);
                Column requestoverDueColumn = Column.createFunction("COUNT", new Object[]{overDue_Expr});
                requestoverDueColumn.setColumnName("DUEBYTIME");
                requestoverDueColumn.setType(1);
                requestoverDueColumn.setColumnAlias(getColumnName(type, cnt));
                requestoverDueColumn.setTableAlias("WORKORDER");
               
                requestDateQry.addSelectColumn(requestDateColumn);
                requestCompQry.addSelectColumn(requestCompColumn);
                overdueCompQry.addSelectColumn(requestoverDueColumn);
                
                weekStartTime = weekEndTime;
                colCount.incrementAndGet();
            }

            Join join = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
            Join join1 = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
            Criteria isparent_crit = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, 0);
            requestDateQry.addJoin(join);
            requestDateQry.addJoin(join1);
            
            Criteria createdTimeCrit =  new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), toTime, 6)
      			  .and(new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), fromTime, 4));
            requestDateCriteria = createdTimeCrit.and(isparent_crit);
            
            requestCompQry.addJoin(join);
            requestCompQry.addJoin(join1);
            
            Criteria completedTImeCrit =  new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), toTime, 6)
              				  .and(new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), fromTime, 4));
            requestCompCriteria = completedTImeCrit.and(isparent_crit);
            overdueCompQry.addJoin(join);
            overdueCompQry.addJoin(join1);
            
            Criteria isoverDue_crit = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true, 0);
            Criteria dueByTimeCrit = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), toTime, 6)
          				  .and(new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), fromTime, 4));
            // ISOVERDUE comes from WorkOrderStates, which is joined above.
            overdueCompCriteria = dueByTimeCrit.and(isoverDue_crit.and(isparent_crit));
            
          
            Criteria dashboardQueueCrit = HdDashBoardQueryUtil.getInstance().getSupportGroupCritForSQL(false, new ArrayList(queueMap.values()), siteId);
            // Requesters are limited by the requester scope criteria, combined with the support
            // group criteria when both exist. The site and role restrictions in the else branch
            // apply only to non-requesters.
            if (UserAdminUtil.getInstance().isRequester(apiRequest.userId)) {
    			Criteria requesterScopedCrit = HdDashBoardQueryUtil.getInstance().getRequesterScopedWorkOrderCriteria(false);
    			if (requesterScopedCrit != null && dashboardQueueCrit != null) {
    				dashboardQueueCrit = dashboardQueueCrit.and(requesterScopedCrit);
    			} else if (requesterScopedCrit != null) {
    				dashboardQueueCrit = requesterScopedCrit;
    			}       	
            } else {
                if (siteId != null) {
                    // Site ids are handled as follows. "-1" selects requests without a site. "-2"
                    // selects the sites the user may see. "0" selects all sites, limited to the
                    // account's sites under an MSP license. Any other value is a single site id.
                    if (siteId.equals("-1")) {
                        Criteria site_crit = new Criteria(Column.getColumn("WorkOrder", "SITEID"), null, 0);
                        requestDateCriteria = requestDateCriteria.and(site_crit);
                        requestCompCriteria = requestCompCriteria.and(site_crit);
                        overdueCompCriteria = overdueCompCriteria.and(site_crit);
                    } else if (siteId.equals("-2")) {
                        if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                            // Under an MSP license the account id is read from the thread-local
                            // under key "1" and must parse as a Long.
                            siteHash = MSPFactory.getAccountUtil().getSitesForAccount(new Long((String)MSPThreadLocal.get().get("1")), apiRequest.userId);
                            ArrayList<Long> site_Ids = new ArrayList<>();
                            Iterator it = siteHash.keySet().iterator();
                            while (it.hasNext()) {
                                site_Ids.add((Long) it.next());
                            }
                            if (site_Ids.size() > 0) {
                                // With ViewRequestsNotInAnySite the user also sees requests whose
                                // site is null, so those are OR-ed with the site list.
                                if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
                                    Criteria site_crit1 = new Criteria(Column.getColumn("WorkOrder", "SITEID"), site_Ids.toArray(), 8);
                                    site_crit1 = site_crit1.or(new Criteria(Column.getColumn("WorkOrder", "SITEID"), null, 0));
                                    requestDateCriteria = requestDateCriteria.and(site_crit1);
                                    requestCompCriteria = requestCompCriteria.and(site_crit1);
                                    overdueCompCriteria = overdueCompCriteria.and(site_crit1);
                                } else {
                                    Criteria site_crit2 = new Criteria(Column.getColumn("WorkOrder", "SITEID"), site_Ids.toArray(), 8);
                                    requestDateCriteria = requestDateCriteria.and(site_crit2);
                                    requestCompCriteria = requestCompCriteria.and(site_crit2);
                                    overdueCompCriteria = overdueCompCriteria.and(site_crit2);
                                }
                            } else {
                                if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
                                    Criteria site_crit2 = new Criteria(Column.getColumn("WorkOrder", "SITEID"), null, 0);
                                    requestDateCriteria = requestDateCriteria.and(site_crit2);
                                    requestCompCriteria = requestCompCriteria.and(site_crit2);
                                    overdueCompCriteria = overdueCompCriteria.and(site_crit2);
                                }
                            }
                        } else {
                            Criteria site_crit = null;
                            Long userId = apiRequest.userId;
                            // The site restriction is added only when the user holds neither
                            // ViewScopedReq nor ViewQueueReq.
                            if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq", userId)
                                    && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq", userId)) {
                                site_crit = HdSelectQueryUtil.getInstance().getSiteCriteria(userId, "WorkOrder", "SITEID");
                            }
                            requestDateCriteria = requestDateCriteria.and(site_crit);
                            requestCompCriteria = requestCompCriteria.and(site_crit);
                            overdueCompCriteria = overdueCompCriteria.and(site_crit);
                        }
                    } else if (siteId.equals("0")) {
                        if (ServiceDeskUtil.isMSPLicense()) {
                            Long mspAccountId = new Long((String)MSPThreadLocal.get().get("1"));
                            // An account id of 0 adds no site filter.
                            if (mspAccountId.longValue()!=0) {
                                siteHash = MSPFactory.getAccountUtil().getSitesForAccount(mspAccountId, apiRequest.userId);
                                ArrayList<Long> site_Ids = new ArrayList<>();
                                Iterator it = siteHash.keySet().iterator();
                                while (it.hasNext()) {
                                    site_Ids.add((Long) it.next());
                                }
                                if (site_Ids.size() > 0) {
                                    Criteria site_crit3 = new Criteria(Column.getColumn("WorkOrder", "SITEID"), site_Ids.toArray(), 8);
                                    requestDateCriteria = requestDateCriteria.and(site_crit3);
                                    requestCompCriteria = requestCompCriteria.and(site_crit3);
                                    overdueCompCriteria = overdueCompCriteria.and(site_crit3);
                                }
                            }
                        }
                    } else {
                        Criteria site_crit4 = new Criteria(Column.getColumn("WorkOrder", "SITEID"), siteId, 0);
                        requestDateCriteria = requestDateCriteria.and(site_crit4);
                        requestCompCriteria = requestCompCriteria.and(site_crit4);
                        overdueCompCriteria = overdueCompCriteria.and(site_crit4);
                    }
                }
                // Role restrictions are applied after the site criteria, so they work on the full
                // criteria of each query.
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                        requestDateCriteria=DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(requestDateCriteria, false);
                        requestCompCriteria=DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(requestCompCriteria, false);
                        overdueCompCriteria=DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(overdueCompCriteria, false);
                }
            }
           
            requestDateCriteria = requestDateCriteria.and(dashboardQueueCrit);
            requestCompCriteria = requestCompCriteria.and(dashboardQueueCrit);
            overdueCompCriteria  = overdueCompCriteria.and(dashboardQueueCrit);
            requestDateQry.setCriteria(requestDateCriteria);
            requestCompQry.setCriteria(requestCompCriteria);
            overdueCompQry.setCriteria(overdueCompCriteria);

            // Helpdesk criteria are applied after setCriteria, on the fully built queries.
            MDHSettings.getInstance().updateHelpdeskCriteria(requestDateQry);
            MDHSettings.getInstance().updateHelpdeskCriteria(requestCompQry);
            MDHSettings.getInstance().updateHelpdeskCriteria(overdueCompQry);
            
            String requestDateQry_strsq = RelationalAPI.getInstance().getSelectSQL(requestDateQry);
            String requestCompQry_strsq = RelationalAPI.getInstance().getSelectSQL(requestCompQry);
            
            String overdueCompQry_strsq = RelationalAPI.getInstance().getSelectSQL(overdueCompQry);
            HashMap requestCreatedMap = (HashMap) SDQueryExecutor.execQuery(requestDateQry_strsq, new SDQueryExecutor.SDDataSetTransformer<HashMap>() {
                public HashMap transform(DataSet ds) throws SQLException {
                    HashMap hMap = new HashMap();
                    ArrayList createdList = new ArrayList();
                    ArrayList createdListCN = new ArrayList();
                    Integer count = 0;
                    while (ds.next()) {
                        // Reads columns 1 to colCount - 1 in slot order. Each column name is the
                        // slot label given by getColumnName.
                        for (int i = 1; i < colCount.intValue(); i++) {
                            createdList.add(Long.valueOf(ds.getValue(i).toString()));
                            createdListCN.add(ds.getColumnName(i));
                            // The running total sums every slot column of the row.
                            count += new Integer(ds.getString(i));
                        }
                         hMap.put("created", createdList);
                         hMap.put("createdCN", createdListCN);
                         hMap.put("count", count);
                    }
                    return hMap;
                }

            });
            HashMap requestCompMap = (HashMap) SDQueryExecutor.execQuery(requestCompQry_strsq, new SDQueryExecutor.SDDataSetTransformer<HashMap>() {
                public HashMap transform(DataSet ds) throws SQLException {
                    HashMap hMap = new HashMap();
                    ArrayList completedList = new ArrayList();
                    ArrayList completedListCN = new ArrayList();
                    Integer count1 = 0;
                    while (ds.next()) {
                        for (int i = 1; i < colCount.intValue(); i++) {
                            completedList.add(Long.valueOf(ds.getValue(i).toString()));
                            completedListCN.add(ds.getColumnName(i));
                            count1 += new Integer(ds.getString(i));
                        }
                        hMap.put("completed", completedList);
                        hMap.put("completedCN", completedListCN);
                        hMap.put("count1", count1);
                    }
                    return hMap;
                }

            });
            HashMap overDueMap = (HashMap) SDQueryExecutor.execQuery(overdueCompQry_strsq, new SDQueryExecutor.SDDataSetTransformer<HashMap>() {
                public HashMap transform(DataSet ds) throws SQLException {
                    HashMap hMap = new HashMap();
                    ArrayList overDueList = new ArrayList();
                    ArrayList overDueListCN = new ArrayList();
                    Integer count2 = 0;
                    while (ds.next()) {
                        for (int i = 1; i < colCount.intValue(); i++) {
                            overDueList.add(Long.valueOf(ds.getValue(i).toString()));
                            overDueListCN.add(ds.getColumnName(i));
                        }
                        count2 = new Integer(ds.getString(colCount.intValue() - 1));
                        hMap.put("overDue", overDueList);
                        hMap.put("overDueCN", overDueListCN);
                        hMap.put("count2", count2);
                    }
                    return hMap;
                }

            });

            ArrayList createdList = (ArrayList) requestCreatedMap.get("created");
            ArrayList createdListCN = (ArrayList) requestCreatedMap.get("createdCN");
            String dateCount1 = requestCreatedMap.get("count").toString();
            JSONArray dataSet1 = new JSONArray();
            JSONObject allRequestsFilter = new JSONObject();
            allRequestsFilter.put("name", isTechnician? "All_Requests" : requesterFilters.get("All_Requests"));
            // The i-th column pairs with entry i of starttime_map and endtime_map. Drill-down
            // bounds are inclusive at both ends.
            for (i = 0; i < createdList.size(); i++) {
            	String criteria = null;
                Long count_value = (Long) createdList.get(i);
                String label = (String) createdListCN.get(i);
                // The site/group filter, when present, leads the drill-down criteria array.
                if(site_criteria != null){
                	criteria =  "["+site_criteria+",{\"field\":\"created_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\""+starttime_map.get(i)+"\"},{\"field\":\"created_time\",\"condition\":\"LTE\",\"logical_operator\":\"and\",\"value\":\""+endtime_map.get(i)+"\"}]";
                }else{
                	criteria = "[{\"field\":\"created_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\""+starttime_map.get(i)+"\"},{\"field\":\"created_time\",\"condition\":\"LTE\",\"logical_operator\":\"and\",\"value\":\""+endtime_map.get(i)+"\"}]";
                }
                JSONObject dataObj = new JSONObject();
                dataObj.put("label", label);
                dataObj.put("value", count_value);
                dataObj.put("criteria", criteria);
                dataObj.put("filter_by", allRequestsFilter);
                dataSet1.put(dataObj);
            }
            JSONObject data1 = new JSONObject();
            data1.put("series_name", SDResourceBundle.getI18nMsg("sdp.reports.reportHome.inbound"));
            data1.put("data", dataSet1);
            dataSet.put(data1);

            ArrayList completedList = (ArrayList) requestCompMap.get("completed");
            ArrayList completedListCN = (ArrayList) requestCompMap.get("completedCN");
            String completedCount1 = requestCompMap.get("count1").toString();
            JSONArray dataSet2 = new JSONArray();
        
            JSONObject allCompletedFilter = new JSONObject();
            allCompletedFilter.put("name", isTechnician? "All_Completed":requesterFilters.get("All_Completed"));
            for (i = 0; i < completedList.size(); i++) {
                String criteria = null;
                Long count_value = (Long) completedList.get(i);
                String label = (String) completedListCN.get(i);
                if(site_criteria != null){
                	criteria =  "["+site_criteria+",{\"field\":\"resolved_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\""+starttime_map.get(i)+"\"},{\"field\":\"resolved_time\",\"condition\":\"LTE\",\"logical_operator\":\"and\",\"value\":\""+endtime_map.get(i)+"\"}]";
                }else{
                	criteria = "[{\"field\":\"resolved_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\""+starttime_map.get(i)+"\"},{\"field\":\"resolved_time\",\"condition\":\"LTE\",\"logical_operator\":\"and\",\"value\":\""+endtime_map.get(i)+"\"}]";
                }
                JSONObject dataObj = new JSONObject();
                dataObj.put("label", label);
                dataObj.put("value", count_value);
                dataObj.put("criteria", criteria);
                dataObj.put("filter_by", allCompletedFilter);
                dataSet2.put(dataObj);
            }
            JSONObject data2 = new JSONObject();
            data2.put("series_name", SDResourceBundle.getI18nMsg("sdp.admin.statusDef.complete"));
            data2.put("data", dataSet2);
            dataSet.put(data2);

            ArrayList overDueList = (ArrayList) overDueMap.get("overDue");
            ArrayList overDueListCN = (ArrayList) overDueMap.get("overDueCN");
            String overDueCount = overDueMap.get("count2").toString();
            JSONArray dataSet3 = new JSONArray();
           
            for (i = 0; i < overDueList.size(); i++) {
            	String criteria = null;
                Long count_value = (Long) overDueList.get(i);
                String label = (String) overDueListCN.get(i);
                if(site_criteria != null){
                	criteria =  "["+site_criteria+","
                			+ "{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},"
                			+ "{\"field\":\"due_by_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\""+starttime_map.get(i)+"\"},"
                			+ "{\"field\":\"due_by_time\",\"condition\":\"LTE\",\"logical_operator\":\"and\",\"value\":\""+endtime_map.get(i)+"\"}]";
                }else{
                	criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"field\":\"due_by_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\""+starttime_map.get(i)+"\"},{\"field\":\"due_by_time\",\"condition\":\"LTE\",\"logical_operator\":\"and\",\"value\":\""+endtime_map.get(i)+"\"}]";
                }
                JSONObject dataObj = new JSONObject();
                dataObj.put("label", label);
                dataObj.put("value", count_value);
                dataObj.put("criteria", criteria);
                // The overdue series reuses the All_Requests filter. Its criteria add is_overdue
                // on top of the due-by range.
                dataObj.put("filter_by", allRequestsFilter);
                dataSet3.put(dataObj);
            }
            JSONObject data3 = new JSONObject();
            data3.put("series_name", SDResourceBundle.getI18nMsg("sdp.requests.overdue"));
            data3.put("data", dataSet3);
            dataSet.put(data3);
            
            widget.put("widget_name", widgetName);
            widget.put("entity_path", "requests");
            widget.put("is_single_series", false);
            widget.put("data_set", dataSet);
            response.setData(widget);
        
        }catch(Exception ex){
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }finally{
            // If any message already on the request is not SUCCESS, only those messages are
            // returned, and this method's own failure is left out. Otherwise em is returned, which
            // holds the failure caught above, if any.
            if (apiRequest.er.getMessages() != null) {
                boolean hasFailure = false;                    
                 List<EntityMessages> msgs =  apiRequest.er.getMessages();
                 for(EntityMessages msg : msgs){
                     if(MessageType.SUCCESS != msg.getFinalStatus()) {
                         hasFailure =true;
                     }
                 }
                if (hasFailure) {
                    response.addMessages(apiRequest.er.getMessages());   
                } else{
                    response.addMessages(em);   
                }
            }
            else {
                response.addMessages(em);
            }            
        }
        return new APIResult(response);
    }


}
