package com.calvodex.sdpod.v3api.utils;

import com.adventnet.client.util.web.WebClientUtil;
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

public class WidgetConvenienceOpUtil
{
	private static Logger logger = Logger.getLogger(WidgetConvenienceOpUtil.class.getName());

	/*
	 * Builds the requests inflow-by-time widget: created, completed and backlog counts
	 * for each time bucket of the selected period.
	 */
	private APIResult getRequestsInflowByTime(APIRequest apiRequest, String widgetName, boolean isTechnician) throws Exception
	{
		Map siteHash=null;
		JSONObject widget = new JSONObject();
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
		JSONArray dataSet = new JSONArray();
		String siteId = null;
		JSONArray group = null, site = null;
		try
		{
			HashMap<String,String> requesterFilters=getRequesterFilterView();

			Long accountId=WebClientUtil.getAccountId();
			// In the year loop this array is indexed by bucket position and updated for a leap
			// February.
			int monthDaysCount[] = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
			String type = "last_month";

			if(apiRequest.inputData.getInputJSON() != null)
			{
				JSONObject inputJson = apiRequest.inputData.getInputJSON();
				site = inputJson.optJSONArray("site");
				group = inputJson.optJSONArray("group");
				// type defaults to last_month only when there is no input JSON. A body without
				// type gives an empty string here.
				type = inputJson.optString("type");
			}
			// Only the first selected site is used.
			if(site!=null && !site.isEmpty() && site.length()>0)
			{
				JSONObject siteObj = (JSONObject) site.get(0);
				Long site_id = siteObj.getLong("id");
				siteId = site_id.toString();
			}

			HashMap<Long,String> queueMap=new HashMap<>();
			if(group!=null && !group.isEmpty() && group.length() > 0)
			{
				Hashtable groupHash= QueueUtil.getInstance().getAllQueues();
				for(int i = 0; i<group.length(); i++)
				{
					JSONObject jObj = (JSONObject) group.get(i);
					Long id = jObj.getLong("id");
					// An id not found among all queues is stored with a null name.
					String queuename = (String)groupHash.get(id);

					queueMap.put(id, queuename);
				}
			}

			boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");

			// Missing, "null" or "-2" site ids fall back to -2. Admins and users without
			// restricted access widen it to 0.
			if (siteId == null || (siteId != null && siteId.equals("null")) || siteId == "" || (siteId != null && siteId.equals("-2")))
			{
				siteId = "-2";
				if (isAdmin || !ServiceDeskUtil.getInstance().isRestrictedAccess())
				{
					siteId = "0";
				}
			}
			

			String site_criteria=getSiteGroupCriteriaAsString(siteId, queueMap, widgetName);
			
			Map fromtotimes =DateTime.determine_From_To_Times(type);
			Long fromTime=(Long)fromtotimes.get("date1");
			Long toTime=(Long)fromtotimes.get("date2");
			Long start_time=fromTime;
			Long end_time=toTime;
			HashMap<Integer,Long> starttime_map=new HashMap<Integer,Long>();
			HashMap<Integer,Long> endtime_map=new HashMap<Integer,Long>();
			if(type.equals("last_month") || type.equals("this_month"))
			{
				int[] monthDaysCount1 = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
				GregorianCalendar monthCal =  new GregorianCalendar();
				monthCal.setTimeInMillis( fromTime );
				int monthnumber = monthCal.get(Calendar.MONTH);
				if(monthnumber == 1){
					int year = monthCal.get(Calendar.YEAR);
					if(monthCal.isLeapYear(year)) {
						monthDaysCount1[1] = 29;
					}
				}
				int month_dayscount=monthDaysCount1[monthnumber];
				Long from_Time=fromTime;
				Long to_Time=toTime;
								
				// toTime is pulled back by the month's length so that adding 7, 14, 21 and 28 days
				// below gives the end of each weekly bucket. For a 31-day month the fifth bucket
				// ends at toTime - 31d + 31d, which is the original toTime.
				if(month_dayscount==29)
				{
					Long value29days=(long)(29*24*60*60*1000L);
					toTime=toTime - value29days;
				}
				else if(month_dayscount==30)
				{
					Long value30days=(long)(30*24*60*60*1000L);
					toTime=toTime - value30days;
				}
				else if(month_dayscount==31)
				{
					// 31 days is 2,678,400,000 ms, above the int maximum of 2,147,483,647. The
					// trailing 1000L makes the last multiplication long, and the int product
					// before it (2,678,400) still fits.
					Long value31days=(long)(31*24*60*60*1000L);
					toTime=toTime - value31days;
				}
				
				for(int i=0;i<5;i++)
				{
					if(i>3)
					{
						Long value28days=(long)(28*24*60*60*1000L);
						from_Time=fromTime+value28days;
						if(month_dayscount==29)
						{
							Long value29days=(long)(29*24*60*60*1000L);
							to_Time=toTime + value29days;
						}
						else if(month_dayscount==30)
						{
							Long value30days=(long)(30*24*60*60*1000L);
							to_Time=toTime + value30days;
						}
						else if(month_dayscount==31)
						{
							Long value31days=(long)(31*24*60*60*1000L);
							to_Time=toTime + value31days;
						}
						starttime_map.put(i, from_Time);
						endtime_map.put(i,to_Time);
					}
					else
					{
						Long value7days=(long)(7*24*60*60*1000L);
						Long value14days=(long)(14*24*60*60*1000L);
						Long value21days=(long)(21*24*60*60*1000L);
						Long value28days=(long)(28*24*60*60*1000L);
						if(i==0)
						{
							from_Time=fromTime;
							to_Time=toTime+value7days;
						}
						else if(i==1)
						{
							from_Time=fromTime+value7days;
							to_Time=toTime+value14days;
						}
						else if(i==2)
						{
							from_Time=fromTime+value14days;
							to_Time=toTime+value21days;
						}
						else if(i==3)
						{
							from_Time=fromTime+value21days;
							to_Time=toTime+value28days;
						}
						starttime_map.put(i, from_Time);
						endtime_map.put(i,to_Time);
					}
				}					
			}
			else if(type.equals("last_year") || type.equals("this_year"))
			{
				Long from_Time=fromTime;
				for(int i=0;i<12;i++)
				{
					GregorianCalendar monthCal =  new GregorianCalendar();
					monthCal.setTimeInMillis( from_Time );
					int monthnumber=monthCal.get(Calendar.MONTH);
					// The year maps are keyed by calendar month (0 to 11), while the series loops
					// read them by bucket position. The two line up only for a period that starts
					// in January.
					starttime_map.put(monthnumber, from_Time);
					int[] monthDaysCount1 = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
					if(monthnumber == 1){
						int year = monthCal.get(Calendar.YEAR);
						if(monthCal.isLeapYear(year)) {
							monthDaysCount1[1] = 29;
						}
					}
					Long month_dayscount=(long)monthDaysCount1[monthnumber];
					from_Time=from_Time + (month_dayscount*24L*60L*60L*1000L);
				}
				Long to_Time=fromTime;
				for(int i=0;i<12;i++)
				{
					GregorianCalendar monthCal =  new GregorianCalendar();
					monthCal.setTimeInMillis( to_Time );
					int monthnumber=monthCal.get(Calendar.MONTH);
					int[] monthDaysCount1 = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
					if(monthnumber == 1){
						int year = monthCal.get(Calendar.YEAR);
						if(monthCal.isLeapYear(year)) {
							monthDaysCount1[1] = 29;
						}
					}
					Long month_dayscount=(long)monthDaysCount1[monthnumber];
					to_Time=to_Time+(month_dayscount*24L*60L*60L*1000L);
					endtime_map.put(monthnumber,to_Time);
				}
			}
			else if(type.equals("last_30_days"))
			{
				// Pulling toTime back 29 days makes it the end of the first day. Each step then
				// advances both bounds by 86,400,000 ms, giving keys 0 to 29.
				Long value29days=(long)(29*24*60*60*1000L);
				toTime=toTime - value29days;
				for(int i=0;i<30;i++)
				{
					starttime_map.put(i, fromTime);
					endtime_map.put(i,toTime);
					toTime=toTime + (1*24*60*60*1000L);
					fromTime=fromTime + (1*24*60*60*1000L);
				}
			}
			else if(type.equals("last_7_days") || type.equals("last_week") || type.equals("this_week"))
			{
				// This uses the same stepping over seven days, giving keys 0 to 6.
				Long value6days=(long)(6*24*60*60*1000L);
				toTime=toTime - value6days;
				for(int i=0;i<7;i++)
				{
					starttime_map.put(i,fromTime);
					endtime_map.put(i,toTime);
					toTime=toTime + (1*24*60*60*1000L);
					fromTime=fromTime + (1*24*60*60*1000L);
				}
			}
			// The per-type blocks above shifted fromTime and toTime only to fill the drill-down
			// maps. The bucket loop and the period criteria need the original bounds.
			fromTime=start_time;
			toTime=end_time;

			GregorianCalendar currentDay = new GregorianCalendar();
			String timeZone = null;
			// A failed lookup is only printed, and the calendars then stay in the JVM default
			// zone.
			try{
				timeZone = ResourcesUtil.getInstance().getUserTimeZone(apiRequest.userId);
			} catch(Exception e){
				e.printStackTrace();
			}
			if(timeZone != null){
				currentDay.setTimeZone(TimeZone.getTimeZone(timeZone));
			}
			// Only year through second are set here; the millisecond field keeps its current
			// value.
			currentDay.set(currentDay.get(Calendar.YEAR), currentDay.get(Calendar.MONTH), currentDay.get(Calendar.DATE), 23, 59, 59);

			// Clamping to the end of today in the user's zone stops the loop before future days,
			// so "this" periods return fewer buckets than a full week, month or year.
			if(currentDay.getTimeInMillis() < toTime){
				toTime = currentDay.getTimeInMillis();
			}

			int cnt = 1;
			int dayCount = 1;
			// Month and year periods start with 7-day buckets, and year types replace this per
			// month below. Types ending in neither, including last_30_days, use 1-day buckets.
			if (type.endsWith("month") || type.endsWith("year"))
			{
				dayCount = 7;
			} 
			SelectQueryImpl requestCreateQry=new SelectQueryImpl(Table.getTable("WorkOrder"));
			SelectQueryImpl requestCompQry = new SelectQueryImpl(Table.getTable("WorkOrder"));
			SelectQueryImpl CarryForwardCompQry = new SelectQueryImpl(Table.getTable("WorkOrder"));

			Long weekStartTime = fromTime;
			Criteria requestCreateCriteria=null;
			Criteria requestCompCriteria=null;
			Criteria carryForwardCriteria=null;


			GregorianCalendar cal =  new GregorianCalendar();
			cal.setTimeInMillis(weekStartTime);
			cal.setFirstDayOfWeek(Calendar.SUNDAY);
			AtomicInteger colCount = new AtomicInteger(1);

			while(weekStartTime < toTime)
			{
				cal.setTimeInMillis(weekStartTime);
				// The zone is set on each pass so that DAY_OF_WEEK and the date addition follow
				// the user's zone rather than the JVM default.
				if(timeZone != null){
					cal.setTimeZone(TimeZone.getTimeZone(timeZone));
				}
				cnt = cal.get(Calendar.DAY_OF_WEEK);
				// Week-type buckets are labelled by weekday (DAY_OF_WEEK, Sunday = 1). The 7-day
				// and 30-day daily types and all multi-day buckets use the running position
				// instead.
				if(type.equals("last_7_days") || type.equals("last_30_days") || dayCount > 1)
				{
					cnt = colCount.intValue();
				}
				if (type.endsWith("year"))
				{
					// Here cnt is the 1-based bucket position, so the month length is looked up by
					// position. It matches the calendar month only when the period starts in
					// January. A leap February writes 29 back into monthDaysCount for the rest of
					// this call.
					dayCount = monthDaysCount[cnt-1];
					if(cnt == 2){
						int year = cal.get(Calendar.YEAR);
						if(cal.isLeapYear(year)) {
							dayCount = dayCount + 1;
							monthDaysCount[cnt-1] = dayCount;
						}
					}
				}
				// This is calendar day arithmetic in cal's zone. The final bucket is cut at toTime
				// and may be shorter than the others.
				cal.add(Calendar.DATE,dayCount);
				long weekEndTime = cal.getTimeInMillis();
				if(weekEndTime > toTime)
				{
					weekEndTime = toTime;
				}

				String displayColumnExpression=null;
				if(type.equals("last_7_days") || type.equals("last_30_days") ){

					GregorianCalendar date = new GregorianCalendar();
					date.setTimeInMillis(weekStartTime);
					displayColumnExpression =  ServiceDeskUtil.getInstance().getDateAsString(apiRequest.userId, weekStartTime, null, true);

				}else{
					displayColumnExpression =  getColumnName(type, cnt);
				}

				CaseExpression date_Expr=new CaseExpression(displayColumnExpression);
				Criteria requestDate_Crit = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), weekStartTime, 4);
				// Adjacent buckets share a boundary, since the next weekStartTime is this
				// weekEndTime. The upper bound stops one millisecond short so a boundary instant
				// lands in one bucket only.
				requestDate_Crit = requestDate_Crit.and(new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), weekEndTime - 1, 6));
				date_Expr.addWhen(requestDate_Crit, new Integer(1));
				// The CASE has a WHEN but no ELSE, so rows outside the bucket give NULL and COUNT
				// skips them. Each select column therefore counts one bucket over the same row
				// set.
				Column requestDateColumn = Column.createFunction("COUNT", new Object[]{date_Expr});
				requestDateColumn.setColumnName("CREATEDTIME");
				requestDateColumn.setType(1);
				// The alias carries the display label, which is read back with getColumnName as
				// each point's label.
				requestDateColumn.setColumnAlias(displayColumnExpression);
				requestDateColumn.setTableAlias("WORKORDER");

				CaseExpression complete_Expr=new CaseExpression(displayColumnExpression);
				Criteria requestComp_Crit = new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), weekStartTime, 4);
				requestComp_Crit = requestComp_Crit.and(new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), weekEndTime - 1, 6));
				complete_Expr.addWhen(requestComp_Crit, new Integer(1));
				Column requestCompColumn = Column.createFunction("COUNT", new Object[]{complete_Expr});
				requestCompColumn.setColumnName("RESOLVEDTIME");
				requestCompColumn.setType(1);
				requestCompColumn.setColumnAlias(displayColumnExpression);
				requestCompColumn.setTableAlias("WORKORDER");

				CaseExpression carryForward_Expr=new CaseExpression(displayColumnExpression);
				Criteria carryForward_Crit = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), weekEndTime, 7);
				carryForward_Crit = carryForward_Crit.and(new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), weekEndTime, 4).or(new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), 0, 0)));
				carryForward_Expr.addWhen(carryForward_Crit, new Integer(1));
				Column requestCarryForwardColumn = Column.createFunction("COUNT", new Object[]{carryForward_Expr});
				requestCarryForwardColumn.setColumnName("CREATEDTIME");
				requestCarryForwardColumn.setType(1);
				requestCarryForwardColumn.setColumnAlias(displayColumnExpression);
				requestCarryForwardColumn.setTableAlias("WORKORDER");

				requestCreateQry.addSelectColumn(requestDateColumn);
				requestCompQry.addSelectColumn(requestCompColumn);			
				CarryForwardCompQry.addSelectColumn(requestCarryForwardColumn);
				
				weekStartTime = weekEndTime;
				colCount.incrementAndGet();
			}
			
			Join join =new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);

			Join join1 =new Join("WorkOrder","WorkOrder_Queue",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
			Criteria isparent_crit=new Criteria(Column.getColumn("WorkOrder","ISPARENT"),true,0);
			requestCreateQry.addJoin(join);
			requestCreateQry.addJoin(join1);
			// Created and completed counts are also bounded by the whole period, so rows outside
			// every bucket are filtered out before the CASE columns.
			Criteria createdTimeCrit= new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), toTime,6).and(new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), fromTime,4));
			requestCreateCriteria = createdTimeCrit.and(isparent_crit);
			requestCompQry.addJoin(join);
			requestCompQry.addJoin(join1);
			Criteria completedTImeCrit= new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), toTime,6).and(new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), fromTime,4));
			requestCompCriteria = completedTImeCrit.and(isparent_crit);
			CarryForwardCompQry.addJoin(join);
			CarryForwardCompQry.addJoin(join1);
			// Backlog gets no period bounds on created or resolved time, because requests opened
			// before the period still count as open at each bucket end.
			carryForwardCriteria = isparent_crit;
			
			// Requesters are scoped by the requester criteria only. The site branches and the role
			// restriction below apply to everyone else.
			Criteria dashboardQueueCrit=HdDashBoardQueryUtil.getInstance().getSupportGroupCritForSQL(false, new ArrayList<String>(queueMap.values()), siteId);
			if(UserAdminUtil.getInstance().isRequester(apiRequest.userId)){
				Criteria roleCriteria = HdDashBoardQueryUtil.getInstance().getRequesterScopedWorkOrderCriteria(false);
				if(roleCriteria != null && dashboardQueueCrit != null){
					dashboardQueueCrit = dashboardQueueCrit.and(roleCriteria);
				}else if(roleCriteria != null){
					dashboardQueueCrit = roleCriteria;
				}
			}else{
				if(siteId != null)
				{
					// A siteId of -1 selects requests whose SITEID is null.
					if(siteId.equals("-1"))
					{
						Criteria site_crit = new Criteria(Column.getColumn("WorkOrder", "SITEID"), null, 0);
						requestCreateCriteria=requestCreateCriteria.and(site_crit);
						requestCompCriteria=requestCompCriteria.and(site_crit);
						carryForwardCriteria=carryForwardCriteria.and(site_crit);
					} else if(siteId.equals("-2")) {
						// Under an MSP license the counts are limited to the current account's
						// sites, plus site-less requests for users with ViewRequestsNotInAnySite.
						// An account with no sites adds a site-less filter only for that role, and
						// no site filter otherwise.
						if(ServiceDeskUtil.getInstance().isMSPLicense())
						{
							Long mspAccountId = new Long((String)MSPThreadLocal.get().get("1"));
							siteHash=MSPFactory.getAccountUtil().getSitesForAccount(mspAccountId, apiRequest.userId);
							ArrayList<Long> site_Ids=new ArrayList<Long>();
							Iterator it=siteHash.keySet().iterator();
							while(it.hasNext()) {
								site_Ids.add((Long)it.next());
							}
							if(site_Ids.size() > 0)
							{
								if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
									Criteria site_crit=new Criteria(Column.getColumn("WorkOrder", "SITEID"),site_Ids.toArray(), 8);
									site_crit=site_crit.or(new Criteria(Column.getColumn("WorkOrder", "SITEID"), null, 0));
									requestCreateCriteria=requestCreateCriteria.and(site_crit);
									requestCompCriteria=requestCompCriteria.and(site_crit);
									carryForwardCriteria=carryForwardCriteria.and(site_crit);
								} else {
									Criteria site_crit=new Criteria(Column.getColumn("WorkOrder", "SITEID"),site_Ids.toArray(), 8);
									requestCreateCriteria=requestCreateCriteria.and(site_crit);
									requestCompCriteria=requestCompCriteria.and(site_crit);
									carryForwardCriteria=carryForwardCriteria.and(site_crit);
								}
							} else if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
								Criteria site_crit=new Criteria(Column.getColumn("WorkOrder", "SITEID"), null, 0);
								requestCreateCriteria=requestCreateCriteria.and(site_crit);
								requestCompCriteria=requestCompCriteria.and(site_crit);
								carryForwardCriteria=carryForwardCriteria.and(site_crit);
							}
						} else {
							Criteria site_crit = null;
							Long userId = apiRequest.userId;
							// Users with ViewScopedReq or ViewQueueReq get no site criterion here,
							// so site_crit stays null.
							if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq",userId) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq",userId))   
							{
								site_crit=HdSelectQueryUtil.getInstance().getSiteCriteria(userId, "WorkOrder", "SITEID");
							}
							requestCreateCriteria=requestCreateCriteria.and(site_crit);
							requestCompCriteria=requestCompCriteria.and(site_crit);
							carryForwardCriteria=carryForwardCriteria.and(site_crit);
						}
					} else if(siteId.equals("0")) {
						// A siteId of 0 narrows to the account's sites only under an MSP license
						// with a nonzero account id that has sites. Otherwise no site filter is
						// added.
						if(ServiceDeskUtil.isMSPLicense())
						{
							Long mspAccountId = new Long((String)MSPThreadLocal.get().get("1"));
							if(mspAccountId != 0l) {
								siteHash=MSPFactory.getAccountUtil().getSitesForAccount(mspAccountId,apiRequest.userId);
								ArrayList<Long> site_Ids=new ArrayList<Long>();
								Iterator it=siteHash.keySet().iterator();
								while(it.hasNext()) {
									site_Ids.add((Long)it.next());
								}
								if(site_Ids.size() > 0) {
									Criteria site_crit=new Criteria(Column.getColumn("WorkOrder", "SITEID"),site_Ids.toArray(), 8);
									requestCreateCriteria=requestCreateCriteria.and(site_crit);
									requestCompCriteria=requestCompCriteria.and(site_crit);
									carryForwardCriteria=carryForwardCriteria.and(site_crit);
								}
							}
						}
					} else {
						// Any other value is taken as a single site id.
						Criteria site_crit=new Criteria(Column.getColumn("WorkOrder","SITEID"),siteId,0);
						requestCreateCriteria=requestCreateCriteria.and(site_crit);
						requestCompCriteria=requestCompCriteria.and(site_crit);
						carryForwardCriteria=carryForwardCriteria.and(site_crit);
					}
				}
				// The role restriction wraps each criterion after the site filter has been added.
				if(ServiceDeskUtil.getInstance().isRestrictedAccess())
				{
					requestCreateCriteria=DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(requestCreateCriteria, false);
					requestCompCriteria=DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(requestCompCriteria, false);
					carryForwardCriteria=DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(carryForwardCriteria, false);
				}
			}
			requestCreateCriteria = requestCreateCriteria.and(dashboardQueueCrit);
			requestCompCriteria = requestCompCriteria.and(dashboardQueueCrit);
			carryForwardCriteria = carryForwardCriteria.and(dashboardQueueCrit);
			
			requestCreateQry.setCriteria(requestCreateCriteria);
			requestCompQry.setCriteria(requestCompCriteria);
			CarryForwardCompQry.setCriteria(carryForwardCriteria);

			MDHSettings.getInstance().updateHelpdeskCriteria(requestCreateQry);
			MDHSettings.getInstance().updateHelpdeskCriteria(requestCompQry);
			MDHSettings.getInstance().updateHelpdeskCriteria(CarryForwardCompQry);

			String requestCreateQry_strsq=RelationalAPI.getInstance().getSelectSQL(requestCreateQry);
			String requestCompQry_strsq=RelationalAPI.getInstance().getSelectSQL(requestCompQry);
			String CarryForwardCompQry_strsq=RelationalAPI.getInstance().getSelectSQL(CarryForwardCompQry);

			HashMap requestCreatedMap = (HashMap)SDQueryExecutor.execQuery(requestCreateQry_strsq, new SDQueryExecutor.SDDataSetTransformer<HashMap>() {
				@Override
				public HashMap transform(DataSet ds) throws SQLException {
					HashMap hMap = new HashMap();
					ArrayList createdList = new ArrayList();
					ArrayList createdListCN = new ArrayList();
					Integer count =0;
					while(ds.next())
					{
						// colCount starts at 1 and is incremented once per bucket, so the bucket
						// columns are 1 to colCount-1. For example, seven daily buckets leave
						// colCount at 8, and columns 1 to 7 are read.
						for(int i=1; i<colCount.intValue(); i++)
						{
							createdList.add(Long.valueOf(ds.getValue(i).toString()));
							createdListCN.add(ds.getColumnName(i));
							count += new Integer(ds.getString(i));
						}
						hMap.put("created", createdList);
						hMap.put("createdCN", createdListCN);
						hMap.put("count", count);
					}
					return hMap;
				}
			});
			
			HashMap requestCompMap = (HashMap)SDQueryExecutor.execQuery(requestCompQry_strsq, new SDQueryExecutor.SDDataSetTransformer<HashMap>() {
				@Override
				public HashMap transform(DataSet ds) throws SQLException {
					HashMap hMap = new HashMap();
					ArrayList completedList = new ArrayList();
					ArrayList completedListCN = new ArrayList();
					Integer count1 =0;
					while(ds.next())
					{
						for(int i=1; i<colCount.intValue(); i++)
						{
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

			HashMap carryForwardMap = (HashMap)SDQueryExecutor.execQuery(CarryForwardCompQry_strsq, new SDQueryExecutor.SDDataSetTransformer<HashMap>() {
				@Override
				public HashMap transform(DataSet ds) throws SQLException {
					HashMap hMap = new HashMap();
					ArrayList carryForwardList = new ArrayList();
					ArrayList carryForwardListCN = new ArrayList();
					Integer count2 =0;
					while(ds.next())
					{
						for(int i=1; i<colCount.intValue(); i++)
						{
							carryForwardList.add(Long.valueOf(ds.getValue(i).toString()));      
							carryForwardListCN.add(ds.getColumnName(i));      
						}
						// The backlog total is the last bucket's value, not a sum, because each
						// backlog column already counts everything still open at that bucket's
						// end.
						count2 = new Integer(ds.getString(colCount.intValue() - 1));
						hMap.put("carryForward", carryForwardList);
						hMap.put("carryForwardCN", carryForwardListCN);
						hMap.put("count2", count2);
					}
			        return hMap;
				}
			});

			// Created series
				ArrayList createdList=(ArrayList)requestCreatedMap.get("created");
				ArrayList createdListCN=(ArrayList)requestCreatedMap.get("createdCN");
				Object count =requestCreatedMap.get("count").toString();

				JSONArray dataSet1 = new JSONArray();
				JSONObject allRequestsFilter = new JSONObject();
				allRequestsFilter.put("name",isTechnician ? "All_Requests" : requesterFilters.get("All_Requests"));
				// Drill-down bounds come from the maps by bucket position i. When a site criterion
				// is present, it is prepended to the JSON array.
				for (int i =0 ; i<createdList.size(); i++)  
				{
					String criteria=null;

					Long count_value=((Long)createdList.get(i));
					String label=(String)createdListCN.get(i);
					if(site_criteria!=null)
					{
						criteria="["+site_criteria+",{\"field\":\"created_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":"+starttime_map.get(i)+"},{\"field\":\"created_time\",\"condition\":\"LTE\",\"logical_operator\":\"and\",\"value\":"+endtime_map.get(i)+"}]";
					}
					else
					{
						criteria="[{\"field\":\"created_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":"+starttime_map.get(i)+"},{\"field\":\"created_time\",\"condition\":\"LTE\",\"logical_operator\":\"and\",\"value\":"+endtime_map.get(i)+"}]";
					}

					JSONObject dataObj = new JSONObject();
					dataObj.put("label",label);
					dataObj.put("value",count_value);
					dataObj.put("criteria",criteria);
					dataObj.put("filter_by",allRequestsFilter);
					dataSet1.put(dataObj);
				}
				JSONObject data1 = new JSONObject();
				data1.put("series_name",SDResourceBundle.getI18nMsg("sdp.requests.history.created"));
				data1.put("data",dataSet1);
				dataSet.put(data1);

			// Completed series
			    ArrayList completedList = (ArrayList)requestCompMap.get("completed");
				ArrayList completedListCN = (ArrayList)requestCompMap.get("completedCN");
				Object count1 = requestCompMap.get("count1").toString();
				
				JSONArray dataSet2 = new JSONArray();
				JSONObject allCompletedFilter = new JSONObject();
				allCompletedFilter.put("name",isTechnician ? "All_Completed" : requesterFilters.get("All_Completed"));
				for (int i =0 ; i<completedList.size(); i++)  
				{
					String criteria=null;

					Long count_value = ((Long)completedList.get(i));
					String label = (String)completedListCN.get(i);
					if(site_criteria!=null)
					{
						criteria="["+site_criteria+",{\"field\":\"resolved_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":"+starttime_map.get(i)+"},{\"field\":\"resolved_time\",\"condition\":\"LTE\",\"logical_operator\":\"and\",\"value\":"+endtime_map.get(i)+"}]";
					}
					else
					{
						criteria="[{\"field\":\"resolved_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":"+starttime_map.get(i)+"},{\"field\":\"resolved_time\",\"condition\":\"LTE\",\"logical_operator\":\"and\",\"value\":"+endtime_map.get(i)+"}]";
					}

					JSONObject dataObj = new JSONObject();
					dataObj.put("label",label);
					dataObj.put("value",count_value);
					dataObj.put("criteria",criteria);
					dataObj.put("filter_by",allCompletedFilter);
					dataSet2.put(dataObj);
					
				}
				JSONObject data2 = new JSONObject();
				data2.put("series_name",SDResourceBundle.getI18nMsg("sdp.admin.statusDef.complete"));
				data2.put("data",dataSet2);
				dataSet.put(data2);

			// Backlog series
			    ArrayList carryForwardList = (ArrayList)carryForwardMap.get("carryForward");
				ArrayList carryForwardListCN = (ArrayList)carryForwardMap.get("carryForwardCN");
				Object count2 = carryForwardMap.get("count2").toString();

				JSONArray dataSet3 = new JSONArray();
				for (int i =0 ; i<carryForwardList.size(); i++)  
				{
					String criteria=null;
					
					Long count_value = ((Long)carryForwardList.get(i));
					String label = (String)carryForwardListCN.get(i);
					if(site_criteria!=null)
					{
						criteria="["+site_criteria+",{\"field\":\"created_time\",\"condition\":\"LTE\",\"logical_operator\":\"and\",\"value\":"+endtime_map.get(i)+"},{\"field\":\"resolved_time\",\"condition\":\"greater than\",\"logical_operator\":\"and\",\"value\":"+endtime_map.get(i)+",\"children\":[{\"field\":\"resolved_time\",\"condition\":\"is\",\"logical_operator\":\"or\",\"value\":0}]}]";
					} else {
						criteria="[{\"field\":\"created_time\",\"condition\":\"LTE\",\"logical_operator\":\"and\",\"value\":"+endtime_map.get(i)+"},{\"field\":\"resolved_time\",\"condition\":\"greater than\",\"logical_operator\":\"and\",\"value\":"+endtime_map.get(i)+",\"children\":[{\"field\":\"resolved_time\",\"condition\":\"is\",\"logical_operator\":\"or\",\"value\":0}]}]";
					}
					JSONObject dataObj = new JSONObject();
					dataObj.put("label",label);
					dataObj.put("value",count_value);
					dataObj.put("criteria",criteria);
					// Backlog points reuse the All_Requests filter.
					dataObj.put("filter_by",allRequestsFilter);
					dataSet3.put(dataObj);
					
				}
				JSONObject data3 = new JSONObject();
				data3.put("series_name",SDResourceBundle.getI18nMsg("common.backlog"));
				data3.put("data",dataSet3);
				dataSet.put(data3);

				widget.put("widget_name",widgetName);
				widget.put("entity_path","requests");
				widget.put("is_single_series", false);
				widget.put("data_set",dataSet);
				response.setData(widget);
				
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			em.addFailure(ex);
			logger.log(Level.SEVERE,ex.getMessage(),ex);
		}
		finally
		{
			 // If any message already on the request is not SUCCESS, those messages replace this
			 // method's own. On an exception the response carries the failure and no widget data.
			 if(apiRequest.er.getMessages()!=null)
			 {
				 boolean hasFailure = false;
		            List<EntityMessages> msgs =  apiRequest.er.getMessages();
		            for (EntityMessages msg : msgs) {
		                if (MessageType.SUCCESS != msg.getFinalStatus()) {
		                    hasFailure = true;
		                }
		            }
	                if (hasFailure) {
	                    response.addMessages(apiRequest.er.getMessages());
	                } else {
						response.addMessages(em);
	                }
        	}
	        else
	        {
				response.addMessages(em);
			}
		}
		return new APIResult(response);
	}

}
