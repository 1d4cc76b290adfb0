/*
 * Produces dashboard widget data for requests. handleWidgetConvenienceOperation picks one builder
 * by widget name, and each builder returns an APIResult whose data is a JSON widget holding a
 * data_set of points. Most builders count requests through the request list API, using list info
 * from getListInfoForRequestWidgets that carries the chosen site and groups as search criteria.
 * Three builders instead build SelectQueryImpl COUNT queries and run them through SDQueryExecutor.
 * Most points carry a criteria string and a filter_by view name, which getRequesterFilterView maps
 * for requesters. Each builder catches its own exceptions and, in finally, attaches either its own
 * messages or the request's non-success ones.
 */
package com.calvodex.sdpod.v3api.utils;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.dashboard.query.util.DashBoardQueryUtil;
import com.calvodex.servicedesk.dashboard.query.util.HdDashBoardQueryUtil;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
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
 * Keeps no per-request state. Every input comes from the APIRequest passed to each method and
 * every intermediate value is a local, so one shared instance can serve all calls. The only fields
 * are static: the instance itself, the logger and the OLA name list.
 */
public class WidgetConvenienceOpUtil {

	/**
	 * Null until the first getInstance call, which stores the instance here. Every later call
	 * returns that same object.
	 */
	private static WidgetConvenienceOpUtil widgetConvenienceOpUtil = null;
	private static Logger logger = Logger.getLogger(WidgetConvenienceOpUtil.class.getName());
	/**
	 * Names of the widgets whose group conditions use ola_group fields instead of group.
	 * getSiteGroupCriteriaAsString and getGroupJsonCriteria both check it, and only when they
	 * receive a non-null widget name. It is a raw ArrayList, filled once by the static block and
	 * never changed afterwards.
	 */
	private static ArrayList olaWidgetNames = new ArrayList<>();

	static {
		// In this class only getOLAViolationByGroup passes its widget name down to the criteria
		// builders. getOLAViolatedRequests and getRequestsApproachingOLA call the one-argument
		// getListInfoForRequestWidgets, which passes null, so their group conditions keep the
		// plain group field.
		olaWidgetNames.add("OLAViolatedRequests");
		olaWidgetNames.add("OLAViolationByGroup");
		olaWidgetNames.add("RequestsApproachingOLA");
	}

	/**
	 * Returns the shared instance, creating it with the implicit no-argument constructor on the
	 * first call. The class has no instance fields, so nothing else needs setting up.
	 */
	public static WidgetConvenienceOpUtil getInstance() throws Exception {
		if (widgetConvenienceOpUtil == null) {
			widgetConvenienceOpUtil = new WidgetConvenienceOpUtil();
		}
		return widgetConvenienceOpUtil;
	}

	/**
	 * Returns the support groups that can be picked in the widget filters, under data.group. The
	 * list is the value set of the map from
	 * ServiceDeskUtil.getAllUniqueSupportGroupsToSelect(TRUE). The request input is not read, so
	 * the same list comes back whatever site or group the caller chose.
	 */
	public APIResult getUniqueSupportGroup(APIRequest apiRequest) throws Exception {

		// Collects a failure from this method, if one occurs, for the finally block. A successful
		// run leaves it with no failure added.
		EntityMessages em = new EntityMessages();

		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
		try {
			JSONObject widget_support_group = new JSONObject();
			
			// Only the map's values are kept, in the map's iteration order. The keys are dropped,
			// so the client receives the group entries without the keys they were stored under.
			JSONArray returnJsonArr = new JSONArray(ServiceDeskUtil.getInstance()
					.getAllUniqueSupportGroupsToSelect(Boolean.TRUE).values());
			
			widget_support_group.put("group", returnJsonArr);

			response.setData(widget_support_group);

		} catch (Exception ex) {

			// On any failure the response data stays unset. The exception is printed, recorded in
			// em and logged at SEVERE, so it does not propagate to the dispatcher.
			ex.printStackTrace();

			em.addFailure(ex);

			logger.log(Level.SEVERE, ex.getMessage(), ex);

		} finally {

			// Prefer the request's own messages when any of them is not a success
			if (apiRequest.er.getMessages() != null) {

				// Becomes true if any message already on the request's entity response has a final
				// status other than SUCCESS. The loop does not stop at the first hit, so every
				// message is looked at.
				boolean hasFailure = false;

				List<EntityMessages> msgs = apiRequest.er.getMessages();

				for (EntityMessages msg : msgs) {

					if (MessageType.SUCCESS != msg.getFinalStatus()) {

						hasFailure = true;

					}

				}

				// When an earlier message failed, the request's whole message list is attached in
				// place of em, so a failure caught here in em is not added as well. Otherwise em
				// alone is attached, whether it holds a failure or not.
				if (hasFailure) {
					
					response.addMessages(apiRequest.er.getMessages());

				} else {

					response.addMessages(em);

				}

			} else {

				// The request has no message list yet, so em is attached as it is.
				response.addMessages(em);
			}
		}

		// Errors from the try block reach the caller inside the response messages, not as thrown
		// exceptions.
		return new APIResult(response);
	}
	
	
	/**
	 * Routes a widget, by its exact case-sensitive name, to the builder that produces its data.
	 * The five-name and six-name families share one builder each and differ only in the grouping
	 * parameter passed along. A name that matches nothing ends in SDPAPIException(4001). Any
	 * exception raised while dispatching is logged and replaced by SDPAPIException(4004).
	 * isTechnician is passed on to the builders, where it picks between system view names and the
	 * requester-mapped ones.
	 */
	public APIResult handleWidgetConvenienceOperation(APIRequest apiRequest, String widgetName, boolean isTechnician)
			throws SDPAPIException, Exception {
		
		try {
		
		// Open-request family. Each name maps to the list-API group_by field that
		// getOpenRequestsByParameter uses. For example, OpenRequestsByMode groups by mode and
		// OpenRequestsByServiceCategory by service_category.
		if ("OpenRequestsByLevel".equals(widgetName) || "OpenRequestsByPriority".equals(widgetName)
				|| "OpenRequestsByMode".equals(widgetName) || "OpenRequestsByCategory".equals(widgetName)
				|| "OpenRequestsByServiceCategory".equals(widgetName)) {

			// Stays null only if a name passed the outer test but none of the inner ones. The two
			// name lists are the same, so one inner branch always matches.
			String paramvalue = null;

			if ("OpenRequestsByLevel".equals(widgetName)) {
				paramvalue = "level";
			} else if ("OpenRequestsByPriority".equals(widgetName)) {
				paramvalue = "priority";
			} else if ("OpenRequestsByMode".equals(widgetName)) {
				paramvalue = "mode";
			} else if ("OpenRequestsByCategory".equals(widgetName)) {
				paramvalue = "category";
			} else if ("OpenRequestsByServiceCategory".equals(widgetName)) {
				paramvalue = "service_category";
			}

			// The builder catches its own exceptions, so this normally returns a result even when
			// the data could not be built.
			return getOpenRequestsByParameter(apiRequest, paramvalue, widgetName, isTechnician);

		} else if ("RequestsByTechnician".equals(widgetName) || "RequestsByLevel".equals(widgetName)
				|| "RequestsByPriority".equals(widgetName) || "RequestsByMode".equals(widgetName)
				|| "RequestsByCategory".equals(widgetName) || "RequestsByService".equals(widgetName)) {

			// Request family, served by getRequestsByParameter. That builder runs SQL rather than
			// the list API, and each parameter selects a definition table to join for the group
			// names.
			String paramvalue = null;

			if ("RequestsByTechnician".equals(widgetName)) {

				// Technician appears here and in the SLA family, but not in the open-request
				// family.
				paramvalue = "technician";

			} else if ("RequestsByLevel".equals(widgetName)) {

				paramvalue = "level";

			} else if ("RequestsByPriority".equals(widgetName)) {

				paramvalue = "priority";

			} else if ("RequestsByMode".equals(widgetName)) {

				paramvalue = "mode";

			} else if ("RequestsByCategory".equals(widgetName)) {

				paramvalue = "category";

			} else if ("RequestsByService".equals(widgetName)) {

				// RequestsByService shares the service_category parameter with the open-request
				// family, so it groups by WorkOrder.SERVICEID joined to ServiceDefinition.
				paramvalue = "service_category";

			}

			return getRequestsByParameter(apiRequest, paramvalue, widgetName, isTechnician);

		} else if ("SLAViolationByLevel".equals(widgetName) || "SLAViolationByPriority".equals(widgetName)
				|| "SLAViolationByCategory".equals(widgetName) || "SLAViolationByGroup".equals(widgetName)
				|| "SLAViolationByTechnician".equals(widgetName) || "SLAViolationByServiceCategory".equals(widgetName)) {

			// SLA-violation family. The parameter becomes a group_by field placed after is_overdue
			// in getSLAViolationRequestsByParameter. Group is special-cased there and grouped by
			// group.name instead of the object field.
			String paramvalue = null;

			if ("SLAViolationByPriority".equals(widgetName)) {
				paramvalue = "priority";
			} else if ("SLAViolationByLevel".equals(widgetName)) {
				paramvalue = "level";
			} else if ("SLAViolationByCategory".equals(widgetName)) {
				paramvalue = "category";
			} else if ("SLAViolationByGroup".equals(widgetName)) {
				paramvalue = "group";
			} else if ("SLAViolationByTechnician".equals(widgetName)) {
				paramvalue = "technician";
			} else if ("SLAViolationByServiceCategory".equals(widgetName)) {
				paramvalue = "service_category";
			}

			return getSLAViolationRequestsByParameter(apiRequest, paramvalue, widgetName, isTechnician);

		} else if ("SLAViolatedRequests".equals(widgetName)) {

			// The single-widget names below each have their own builder with no parameter.
			return getSLAViolatedRequests(apiRequest, widgetName, isTechnician);

		} else if ("NewOpenRequests".equals(widgetName)) {

			// NewOpenRequests is served by the unassigned-open builder, which returns an
			// UnAssigned series and an Open series.
			return getUnassignedOpenRequests(apiRequest, widgetName, isTechnician);

		} else if ("RequestsApprochingSLA".equals(widgetName)) {

			// Both the approaching-SLA widget and the approaching-OLA widget read three minute
			// ranges from the widget's stored properties.
			return getRequestsApprochingSLA(apiRequest, widgetName, isTechnician);

		} else if ("OLAViolatedRequests".equals(widgetName)) {

			// The three OLA builders take no isTechnician flag. They always use fixed system view
			// names such as Open_System or OLA_Overdue_System.
			return getOLAViolatedRequests(apiRequest, widgetName);

		} else if ("RequestsApproachingOLA".equals(widgetName)) {

			return getRequestsApproachingOLA(apiRequest, widgetName);

		} else if ("OLAViolationByGroup".equals(widgetName)) {

			return getOLAViolationByGroup(apiRequest, widgetName);

		} else if ("RequestsReceivedInLastXDays".equals(widgetName)) {

			// The received and closed widgets read their day count from the widget's stored
			// properties, found through apiRequest.entityId.
			return getRequestsReceivedInLastXDays(apiRequest, widgetName, isTechnician);

		} else if("RequestsClosedInLastXDays".equals(widgetName)) {

			return getRequestsClosedInLastXDays(apiRequest, widgetName, isTechnician);

		} else if("RequestSummaryByTime".equals(widgetName)) {

			// The two time-based widgets build SQL directly and read the period type (last_month,
			// this_week and so on) from the input JSON.
			return getRequestSummaryByTime(apiRequest, widgetName, isTechnician);

		}else if("RequestsInflowByTime".equals(widgetName)) {

			return getRequestsInflowByTime(apiRequest, widgetName, isTechnician);

		}
		}
		catch(Exception e) {
			// The cause is logged here and then replaced, so the caller sees only the error code.
			logger.log(Level.SEVERE, e.getMessage(),e);
			throw new SDPAPIException(4004);
		}
		// Reached only when no name matched, because every matched branch returns.
		throw new SDPAPIException(4001);
	}

	

	/**
	 * Turns a site id string into one list-API search condition, or null when no site condition
	 * applies. Ids 0 and -2 give null, as does -1 when sites are disabled. Id -1 with sites
	 * enabled gives a condition on site with a null value. Any other id gives site.id is that id.
	 * siteId must not be null: the null guards only cover the first test, and the else-if calls
	 * equals on it directly.
	 */
	private JSONObject getSiteCriteriaAsJsonObject(String siteId) throws Exception {
		
		JSONObject site_criteria = new JSONObject();
		
		if ((siteId != null && siteId.trim().equals("0")) ||
				(siteId != null && siteId.equals("-2")) ||
				(siteId != null && siteId.equals("-1") &&
						(ServiceDeskUtil.getInstance().isSiteEnabled()==false)
						)
				) {
			
			// A null result tells getListInfoForRequestWidgets not to add any site condition to
			// the search criteria.
			site_criteria = null;
			
		}
		else if (siteId.equals("-1")) {
			// Selects requests whose site is empty. getSiteGroupCriteriaAsString writes the same
			// condition as text for the drill-down criteria.
			site_criteria.put("field", "site");
			site_criteria.put("value", (JSONObject) null);
			site_criteria.put("condition", "is");
			site_criteria.put("logical_operator", "and");
		} else {

			// Any other id, for example 5, yields a condition with field site.id, condition is and
			// value "5". The value stays a string here, while the text form from
			// getSiteGroupCriteriaAsString writes the id unquoted.
			site_criteria.put("field", "site.id");
			site_criteria.put("condition", "is");
			site_criteria.put("value", siteId);
			site_criteria.put("logical_operator", "and");
		}
		return site_criteria;
		
	}
	

    /*
     * Builds the requests widget data: reads the site and group filters, runs a grouped
     * count query (open, on hold, overdue) for the chosen parameter, and assembles one
     * series per group value plus a "Total" series.
     */
    public APIResult getRequestsByParameter(APIRequest apiRequest, String paramvalue, String widgetName,boolean isTechnician) {

        // The builder runs one grouped SQL query and makes a series per group value plus a Total
        // series, each with Open, OnHold and OverDue points.
        JSONObject widget = new JSONObject();
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
        JSONArray dataSet = new JSONArray();
        try {
            // Requester view names, used only when isTechnician is false. They are fetched first,
            // so a failure in that lookup stops the builder before any query runs.
            HashMap<String, String> requesterFilters = getRequesterFilterView();
            String siteId = null;
            JSONArray group = null;
            JSONArray site = null;
            // The input is optional. Without it, site and group stay null and the default site
            // handling below applies.
            if(apiRequest.inputData.getInputJSON() != null) {
            	JSONObject inputJson = apiRequest.inputData.getInputJSON();
                site = inputJson.optJSONArray("site");
                group = inputJson.optJSONArray("group");
            }
            // Only the first site in the array is used. Its id must be numeric; otherwise getLong
            // throws, and the whole widget fails into em.
            if (site != null && !site.isEmpty() && site.length() > 0) {
                JSONObject siteObj = (JSONObject)site.get(0);
                Long site_id  = siteObj.getLong("id");
                siteId = site_id.toString();
            }

            // Maps each chosen group id to its queue name from QueueUtil's table of all queues. An
            // id missing from that table maps to a null name, and that null is what reaches the
            // support-group criteria.
            HashMap<Long, String> queueMap = new HashMap<>();
            if (group != null && !group.isEmpty() && group.length() > 0) {
                Hashtable groupHash=QueueUtil.getInstance().getAllQueues();
                for (int i =0; i< group.length(); i++) {
                    JSONObject jObj = (JSONObject) group.get(i);
                    Long id = jObj.getLong("id");
                    String queuename=(String)groupHash.get(id);
                    queueMap.put(id, queuename);
                }
            }

            // Admin status decides both the default site scope below and the report site criteria
            // for technicians.
            boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");

            // No usable site id means no specific site. A restricted non-admin gets -2, which is
            // widened to 0 for an admin or when access is not restricted. For example, an admin
            // who picks no site ends with 0, and a restricted technician with -2.
            if (siteId == null || (siteId != null && siteId.equals("null")) || siteId == "" || ((siteId != null && siteId.equals("-2")))) {
                siteId =  "-2";
                if (isAdmin || !ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    siteId =  "0";
                }
            }

            // Text form of the site and group filter, spliced into every point's criteria. It
            // throws SDPAPIException(4002) when the user may not access an explicitly chosen site,
            // which ends the builder in the catch.
            String siteCriteriaAsString  = getSiteGroupCriteriaAsString(siteId,queueMap,widgetName);

            Criteria siteCriteria = null;
            // Technicians get the report site criteria for this site id. Requesters get the
            // requester-scoped work-order criteria, which is also combined with the group criteria
            // just below.
            if(isTechnician) {
                siteCriteria = HdSelectQueryUtil.getInstance().getSiteCriteriaForReport(siteId, isAdmin);
            }
            else {
                siteCriteria = HdDashBoardQueryUtil.getInstance().getRequesterScopedWorkOrderCriteria(false);
            }


            // Support-group criteria for the chosen queue names, restricted by site. The
            // requester-scoped criteria are ANDed onto it, or used alone when there is no group
            // criteria. Either part may be null, and a null result adds nothing further down.
            Criteria dashboardQueueCrit = HdDashBoardQueryUtil.getInstance().getSupportGroupCritForSQL(false, new ArrayList<String>(queueMap.values()), siteId);
            Criteria requesterScopedCrit = HdDashBoardQueryUtil.getInstance().getRequesterScopedWorkOrderCriteria(false);
            if(requesterScopedCrit != null && dashboardQueueCrit != null) {
	            dashboardQueueCrit = dashboardQueueCrit.and(requesterScopedCrit);
            }
            else if(requesterScopedCrit != null) {
            	dashboardQueueCrit = requesterScopedCrit;
            }

            // Each count column is COUNT over a CASE that yields 1 only when its condition holds.
            // Rows that fail the condition give NULL and are not counted, so one grouped query
            // returns the open, on-hold and overdue counts side by side for each group.
            CaseExpression open_Expr = new CaseExpression("OpenReq");
            // Matches the status internal name Open exactly. The on-hold column matches Onhold in
            // the same way.
            Criteria open_Crit = new Criteria(Column.getColumn("StatusDefinition","INTERNALNAME"),"Open",0);
            open_Expr.addWhen(open_Crit, 1);
            Column open_Column = Column.createFunction("COUNT", new Object[] {open_Expr });
            // The column name, type and aliases shape the generated SQL. The transformer below
            // still reads the results by position, not by these aliases.
            open_Column.setColumnName("STATUSID");
            open_Column.setType(1);
            open_Column.setColumnAlias("OpenReq");
            open_Column.setTableAlias("WORKORDERSTATES");


            CaseExpression onhold_Expr = new CaseExpression("OnHold");
            Criteria onhold_Crit = new Criteria(Column.getColumn("StatusDefinition","INTERNALNAME"),"Onhold",0);
            onhold_Expr.addWhen(onhold_Crit, 1);
            Column onhold_Column = Column.createFunction("COUNT", new Object[] {onhold_Expr });
            onhold_Column.setColumnName("STATUSID");
            onhold_Column.setType(1);
            onhold_Column.setColumnAlias("OnHold");
            onhold_Column.setTableAlias("WORKORDERSTATES");


            // Overdue counts only the requests that are both flagged overdue and in a pending
            // status, matching the overdue drill-down criteria built later.
            CaseExpression overdue_Expr = new CaseExpression("OVERDUE");
            Criteria overdue_Crit = new Criteria(Column.getColumn("WorkOrderStates","ISOVERDUE"),true,0);
            overdue_Crit = overdue_Crit.and(new Criteria(Column.getColumn("StatusDefinition","ISPENDING"),true,0));
            overdue_Expr.addWhen(overdue_Crit, 1);
            Column overdue_Column = Column.createFunction("COUNT", new Object[] {overdue_Expr });
            overdue_Column.setColumnName("ISOVERDUE");
            overdue_Column.setType(1);
            overdue_Column.setColumnAlias("OVERDUE");
            overdue_Column.setTableAlias("WORKORDERSTATES");


            // WorkOrderStates is the base table. WorkOrder is needed for ISPARENT and the mode and
            // service joins, StatusDefinition for the status conditions, and WorkOrder_Queue is
            // joined as well.
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
            sql.addJoin(new Join("WorkOrderStates","WorkOrder",new String[] {"WORKORDERID"},new String[] {"WORKORDERID"},2));
            sql.addJoin(new Join("WorkOrderStates","StatusDefinition",new String[] {"STATUSID"},new String[] {"STATUSID"},2));
            sql.addJoin(new Join("WorkOrder","WorkOrder_Queue",new String[] {"WORKORDERID"},new String[] {"WORKORDERID"},1));

            // Limits rows to parent work orders plus a condition on StatusDefinition.ISPENDING.
            // The site and queue criteria are ANDed on after the branch below.
            Criteria cri = new Criteria(Column.getColumn("WorkOrder","ISPARENT"),true,0);
            cri = cri.and(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), false, 1));

            // Every branch selects in the same order: display name, the open, on-hold and overdue
            // counts, then the id. The transformer reads positions 1 to 5, so this order must be
            // kept when a branch is added. Each branch groups by both name and id.
            if("technician".equals(paramvalue)) {
                Column firstNameCol = new Column( "AaaUser","FIRST_NAME");
                sql.addSelectColumn(firstNameCol);
                sql.addSelectColumn(open_Column);
                sql.addSelectColumn(onhold_Column);
                sql.addSelectColumn(overdue_Column);
                Column ownerIdCol = new Column("WorkOrderStates","OWNERID");
                sql.addSelectColumn(ownerIdCol);
                // Owner ids are joined to AaaUser.USER_ID, so a technician's series is labelled
                // with the first name only. Two technicians who share a first name stay separate
                // because of the id grouping.
                Join join = new Join("WorkOrderStates","AaaUser",new String[] {"OWNERID"},new String[] {"USER_ID"},1);
                sql.addJoin(join);
                sql.addGroupByColumn(firstNameCol);
                sql.addGroupByColumn(ownerIdCol);
            }
            else if("category".equals(paramvalue)){
                Column categoryNameCol = new Column( "CategoryDefinition","CATEGORYNAME");
                sql.addSelectColumn(categoryNameCol);
                sql.addSelectColumn(open_Column);
                sql.addSelectColumn(onhold_Column);
                sql.addSelectColumn(overdue_Column);
                Column categoryIdCol = new Column("WorkOrderStates","CATEGORYID");
                sql.addSelectColumn(categoryIdCol);
                // Category, level and priority ids are taken from WorkOrderStates, so their joins
                // start there.
                Join join = new Join("WorkOrderStates","CategoryDefinition",new String[] {"CATEGORYID"},new String[] {"CATEGORYID"},1);
                sql.addJoin(join);
                sql.addGroupByColumn(categoryNameCol);
                sql.addGroupByColumn(categoryIdCol);
            }
            else if("level".equals(paramvalue)){
                Column levelNameCol = new Column( "LevelDefinition","LEVELNAME");
                sql.addSelectColumn(levelNameCol);
                sql.addSelectColumn(open_Column);
                sql.addSelectColumn(onhold_Column);
                sql.addSelectColumn(overdue_Column);
                Column levelIdCol = new Column("WorkOrderStates","LEVELID");
                sql.addSelectColumn(levelIdCol);
                Join join = new Join("WorkOrderStates","LevelDefinition",new String[] {"LEVELID"},new String[] {"LEVELID"},1);
                sql.addJoin(join);
                sql.addGroupByColumn(levelNameCol);
                sql.addGroupByColumn(levelIdCol);
            }
            else if("priority".equals(paramvalue)){
                Column priorityNameCol = new Column( "PriorityDefinition","PRIORITYNAME");
                sql.addSelectColumn(priorityNameCol);
                sql.addSelectColumn(open_Column);
                sql.addSelectColumn(onhold_Column);
                sql.addSelectColumn(overdue_Column);
                Column prorityIdCol = new Column("WorkOrderStates","PRIORITYID");
                sql.addSelectColumn(prorityIdCol);
                Join join = new Join("WorkOrderStates","PriorityDefinition",new String[] {"PRIORITYID"},new String[] {"PRIORITYID"},1);
                sql.addJoin(join);
                sql.addGroupByColumn(priorityNameCol);
                sql.addGroupByColumn(prorityIdCol);
            }
            else if("mode".equals(paramvalue)){
                Column modeNameCol = new Column( "ModeDefinition","MODENAME");
                sql.addSelectColumn(modeNameCol);
                sql.addSelectColumn(open_Column);
                sql.addSelectColumn(onhold_Column);
                sql.addSelectColumn(overdue_Column);
                // Mode and service ids live on WorkOrder, not WorkOrderStates, so these joins
                // start from WorkOrder.
                Column modeIdCol = new Column("WorkOrder","MODEID");
                sql.addSelectColumn(modeIdCol);
                Join join = new Join("WorkOrder","ModeDefinition",new String[] {"MODEID"},new String[] {"MODEID"},1);
                sql.addJoin(join);
                sql.addGroupByColumn(modeNameCol);
                sql.addGroupByColumn(modeIdCol);
            }
            else if("service_category".equals(paramvalue)){
                Column serviceNameCol = new Column( "ServiceDefinition","NAME");
                sql.addSelectColumn(serviceNameCol);
                sql.addSelectColumn(open_Column);
                sql.addSelectColumn(onhold_Column);
                sql.addSelectColumn(overdue_Column);
                Column serviceIdCol = new Column("WorkOrder","SERVICEID");
                sql.addSelectColumn(serviceIdCol);
                Join join = new Join("WorkOrder","ServiceDefinition",new String[] {"SERVICEID"},new String[] {"SERVICEID"},1);
                sql.addJoin(join);
                sql.addGroupByColumn(serviceNameCol);
                sql.addGroupByColumn(serviceIdCol);
            }

            // Sorted on the open-count column. The HashMap built below does not keep that order,
            // so the series come out in hash order.
            sql.addSortColumn(new SortColumn(open_Column,false));
            // The site criteria and the queue criteria each join the base filter only when they
            // exist.
            if (siteCriteria != null){
                cri = cri.and(siteCriteria);
            }
            if(dashboardQueueCrit != null){
                cri = cri.and(dashboardQueueCrit);
            }

            sql.setCriteria(cri);

            // MDHSettings adds its helpdesk criteria to the query object. This must happen before
            // getSelectSQL, which turns the query as it stands into SQL text.
            MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            String sq= RelationalAPI.getInstance().getSelectSQL(sql);

            // Walks the grouped rows once, storing each row's three counts by id and adding them
            // to running totals for the Total series. For example, rows (Network, 3, 1, 0, 7) and
            // (Hardware, 2, 0, 1, 8) give 7 → [3, 1, 0] and 8 → [2, 0, 1], with totals Open 5,
            // Onhold 1 and Overdue 1.
            HashMap requestCreatedMap = (HashMap) SDQueryExecutor.execQuery(sq, new SDQueryExecutor.SDDataSetTransformer<HashMap>() {
                @Override
                public HashMap transform(DataSet ds) throws SQLException {
                    HashMap hMap = new HashMap();
                    HashMap<Long, ArrayList> hashMap = new HashMap<>();
                    HashMap<Long, String> idNameMap = new HashMap<>();
                    ArrayList createdList = new ArrayList();
                    Long open_count = 0l;
                    Long onhold_count = 0l;
                    Long overdue_count = 0l;

                    while (ds.next()) {
                        ArrayList count_List = new ArrayList();
                        // Positions 2 to 4 are the open, on-hold and overdue counts, in the select
                        // order.
                        for (int i=2; i<5; i++) {
                            count_List.add(ds.getValue(i));
                        }
                        // Keyed by the id at position 5. A null id is a valid HashMap key, so
                        // requests with no value for the parameter form their own entry.
                        hashMap.put((Long)ds.getValue(5), count_List);
                        // The Long casts require the driver to return the counts as Long. Another
                        // numeric type would throw ClassCastException and fail the widget.
                        open_count = open_count + (Long)ds.getValue(2);
                        onhold_count = onhold_count + (Long)ds.getValue(3);
                        overdue_count = overdue_count + (Long)ds.getValue(4);
                        hMap.put("created", createdList);
                        idNameMap.put((Long)ds.getValue(5), (String)ds.getValue(1));
                    }
                    hMap.put("created", createdList);
                    hMap.put("Open",open_count);
                    hMap.put("Onhold",onhold_count);
                    hMap.put("Overdue",overdue_count);
                    hMap.put("createdhashMap",hashMap);
                    hMap.put("idname",idNameMap);
                    return hMap;
                }
            });

            HashMap<Long, ArrayList> list_map = (HashMap)requestCreatedMap.get("createdhashMap");
            HashMap<Long, String> idNameMap = (HashMap)requestCreatedMap.get("idname");
            Long open_value = (Long)requestCreatedMap.get("Open");
            Long onhold_value = (Long)requestCreatedMap.get("Onhold");
            Long overdue_value = (Long)requestCreatedMap.get("Overdue");
            // One series per id found in the data, visited in HashMap order.
            Iterator<Map.Entry<Long, ArrayList>> itr = list_map.entrySet().iterator();
            while(itr.hasNext()) {
                Map.Entry<Long, ArrayList> entry = itr.next();
                JSONObject dataset1 = new JSONObject();
                Long id = entry.getKey();
                ArrayList hs_count = entry.getValue();

                String name = idNameMap.get(id);
                // An id with no name, such as the null-id entry, is labelled Unassigned.
                if (name == null) {
                    name = "Unassigned";
                }

                JSONArray dataArr = new JSONArray();

                JSONObject dataObj1 =  new JSONObject();
                JSONObject openFilter = new JSONObject();
                // Technicians use the system view names directly. Requesters get the mapped view
                // from requesterFilters; for a plain requester, Open_System becomes
                // Open_Requester.
                openFilter.put("name",isTechnician?"Open_System":requesterFilters.get("Open_System"));
                String criteria=null;
                // Drill-down criteria for the Open point: the site and group text if present, then
                // status $(open_status), then paramvalue.id is this id. For category id 7 the last
                // condition reads field category.id, condition is, value "7". A null id is written
                // as the text null.
                if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")) {
                    criteria ="[" + siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"is\",\"values\": [\"$(open_status)\"]},{\"field\": \""+paramvalue+".id"+"\",\"condition\": \"is\",\"value\": \""+id+"\",\"logical_operator\": \"and\"}]";
                } else {
                    criteria ="[{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"is\",\"values\": [\"$(open_status)\"]},{\"field\": \""+paramvalue+".id"+"\",\"condition\": \"is\",\"value\": \""+id+"\",\"logical_operator\": \"and\"}]";
                }
                dataObj1.put("criteria",criteria);
                dataObj1.put("filter_by", openFilter);
                dataObj1.put("label", "Open");
                dataObj1.put("value",hs_count.get(0));
                dataArr.put(dataObj1);

                JSONObject dataObj2 =  new JSONObject();
                JSONObject onholdFilter = new JSONObject();
                onholdFilter.put("name",isTechnician?"Onhold_System":requesterFilters.get("Onhold_System"));
                if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")) {
                    // Same layout as the Open point, with $(onhold_status) as the status value.
                    criteria = "["+siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"is\",\"values\": [\"$(onhold_status)\"]},{\"field\": \""+paramvalue+".id"+"\",\"condition\": \"is\",\"value\": \""+id+"\",\"logical_operator\": \"and\"}]";
                }
                else{
                    criteria="[{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"is\",\"values\": [\"$(onhold_status)\"]},{\"field\": \""+paramvalue+".id"+"\",\"condition\": \"is\",\"value\": \""+id+"\",\"logical_operator\": \"and\"}]";
                }
                dataObj2.put("criteria",criteria);
                dataObj2.put("filter_by",onholdFilter);
                dataObj2.put("label","OnHold");
                dataObj2.put("value",hs_count.get(1));
                dataArr.put(dataObj2);

                JSONObject dataObj3 =  new JSONObject();
                JSONObject overDueFilter = new JSONObject();
                overDueFilter.put("name",isTechnician?"Overdue_System":requesterFilters.get("Overdue_System"));
                if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")) {
                    // The overdue drill-down mirrors the overdue count: is_overdue true and status
                    // in $(is_pending), plus the per-id condition.
                    criteria="[" + siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \""+paramvalue+".id"+"\",\"condition\": \"is\",\"value\": \""+id+"\",\"logical_operator\": \"and\"}]";
                }
                else{
                    criteria="[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \""+paramvalue+".id"+"\",\"condition\": \"is\",\"value\": \""+id+"\",\"logical_operator\": \"and\"}]";
                }
                dataObj3.put("criteria",criteria);
                dataObj3.put("filter_by",overDueFilter);
                dataObj3.put("label","OverDue");
                dataObj3.put("value",hs_count.get(2));
                dataArr.put(dataObj3);

                dataset1.put("series_name",name);
                dataset1.put("data",dataArr);
                dataSet.put(dataset1);
            }


            // The Total series repeats the three points without the per-id condition and uses the
            // summed counts from the transformer.
            JSONArray dataArr1 = new JSONArray();
            JSONObject dataObj4 =  new JSONObject();
            JSONObject totalOpenFilter = new JSONObject();
            totalOpenFilter.put("name",isTechnician?"Open_System":requesterFilters.get("Open_System"));
            String criteria=null;
            if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")) {
                criteria = "[" + siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"is\",\"values\": [\"$(open_status)\"]}]";
            }
            else {
                criteria = "[{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"is\",\"values\": [\"$(open_status)\"]}]";
            }

            dataObj4.put("criteria",criteria);
            dataObj4.put("filter_by", totalOpenFilter);
            dataObj4.put("label", "Open");
            dataObj4.put("value",open_value);
            dataArr1.put(dataObj4);

            JSONObject dataObj5 =  new JSONObject();
            JSONObject totalOnholdFilter = new JSONObject();
            totalOnholdFilter.put("name",isTechnician?"Onhold_System":requesterFilters.get("Onhold_System"));
            if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")) {
                criteria = "[" + siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"is\",\"values\": [\"$(onhold_status)\"]}]";
            }
            else {
                criteria ="[{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"is\",\"values\": [\"$(onhold_status)\"]}]";
            }
            
            dataObj5.put("criteria",criteria);
            dataObj5.put("filter_by",totalOnholdFilter);
            dataObj5.put("label","OnHold");
            dataObj5.put("value",onhold_value);
            dataArr1.put(dataObj5);

            JSONObject dataObj6 =  new JSONObject();
            JSONObject totalOverDueFilter = new JSONObject();
            totalOverDueFilter.put("name",isTechnician?"Overdue_System":requesterFilters.get("Overdue_System"));
            if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")) {
                criteria = "[" + siteCriteriaAsString + ",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]}]";
            }
            else{
                criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]}]";
            }
            dataObj6.put("criteria",criteria);
            dataObj6.put("filter_by",totalOverDueFilter);
            dataObj6.put("label","OverDue");
            dataObj6.put("value",overdue_value);
            dataArr1.put(dataObj6);

            JSONObject dataset2 = new JSONObject();
            dataset2.put("series_name","Total");
            dataset2.put("data",dataArr1);
            dataSet.put(dataset2);

            // is_single_series is false because data_set holds one series per id plus Total.
            widget.put("widget_name",widgetName);
            widget.put("entity_path", "requests");
            widget.put("is_single_series",false);
            widget.put("data_set",dataSet);

            response.setData(widget);

        } catch (Exception ex) {
            // A failure anywhere, such as a bad site id, a denied site or an SQL error, leaves the
            // widget data unset and is recorded in em.
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            // Same message merge as the other builders: a non-success message already on the
            // request takes precedence over em.
            if (apiRequest.er.getMessages() != null) {
                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();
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
            } else {
                response.addMessages(em);
            }
        }

        return new APIResult(response);
    }

	/**
	 * Builds two daily series over the last X days, one for created requests in the overdue view
	 * and one for created requests that are not overdue. Each is counted by a request list call
	 * grouped by created_time:day and is_overdue. X comes from the widget property
	 * Request_Received_In_Last_X_Days, and every day in the window gets a point even when it has
	 * no requests.
	 */
	private APIResult getRequestsReceivedInLastXDays(APIRequest apiRequest, String widgetName, boolean isTechnician){
		JSONObject widget = new JSONObject();
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
		try{
			
			
			HashMap<String, String> requesterFilters = getRequesterFilterView();
			Long userId = apiRequest.userId;
			// The widget's own record id; the widget's stored properties are looked up by it.
			Long widgetID = apiRequest.entityId;
			
			
			JSONObject widgetPropertyObj = DashBoardUtil.getInstance().getWidgetPropertyValue(widgetID.toString());
			
			// The property is read as a String. A non-numeric value makes Integer.valueOf throw,
			// which fails the widget into em.
			String numberOfDays = (String)widgetPropertyObj.get("Request_Received_In_Last_X_Days");
			// The default of 20 is used only when the property is absent, and it is not reduced by
			// one. The daily loops, which run while i is at most xDays, then produce 21 points.
			Integer xDays = 20;
			
			if(numberOfDays != null){
				xDays = Integer.valueOf(numberOfDays);
				// A value outside 1..40 becomes 40. Every stored value is then reduced by one so
				// that the window ends today: 7 gives xDays 6, which means today and the six days
				// before it.
				if(xDays < 1 || xDays > 40){
					xDays = 40;
				}
				xDays = xDays-1;
			}
			
			// The window starts at midnight, in the server's default time zone, xDays days ago.
			// Milliseconds are not cleared, so the start keeps the current millisecond.
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.add(Calendar.DAY_OF_YEAR, -xDays);
			calendar.set(Calendar.HOUR_OF_DAY,0);
			calendar.set(Calendar.MINUTE,0);
			calendar.set(Calendar.SECOND,0);
			
			long timeDiff = calendar.getTimeInMillis();
			
			JSONArray dataSet = new JSONArray();
			
			
			//Created & violated requests
			String siteId = null;
			
			JSONArray group = null;
			// Fresh list info holding the site and group conditions. Its site_criteria_as_str key
			// is read and then removed before the list info is passed to the list API.
			JSONObject createdAndViolatedlistInfo = getListInfoForRequestWidgets(apiRequest);
			
			JSONArray searchCriteria = createdAndViolatedlistInfo.optJSONArray("search_criteria");
			String siteCriteriaAsString = createdAndViolatedlistInfo.optString("site_criteria_as_str");
			createdAndViolatedlistInfo.remove("site_criteria_as_str");
			
			JSONObject start_createdtime_crit = new JSONObject();
			start_createdtime_crit.put("field", "created_time");
			start_createdtime_crit.put("condition", "GTE");
			start_createdtime_crit.put("value", timeDiff);
			start_createdtime_crit.put("logical_operator", "and");
			// Appends created_time GTE window start to the site and group conditions.
			searchCriteria.put(start_createdtime_crit);
			
			createdAndViolatedlistInfo.put("search_criteria", searchCriteria);
			// Rows come back grouped by created day and by the is_overdue value, each with an
			// id:count.
			createdAndViolatedlistInfo.put("group_by", new JSONArray().put("created_time:day").put("is_overdue"));
			
			
			JSONObject overDueFilter = new JSONObject();
			overDueFilter.put("name", 
								(isTechnician)? "Overdue_System" : requesterFilters.get("Overdue_System"));
			// The overdue view is attached as filter_by to the list call, and the same object is
			// reused as filter_by in every point of this series.
			createdAndViolatedlistInfo.put("filter_by",overDueFilter);
	
			// The list call runs for apiRequest.userId. A missing requests array in the result
			// makes getJSONArray throw, which fails the widget.
			APIRequest createdAndViolatedRequest = SDPAPIUtil.invokeListAPICall("request",createdAndViolatedlistInfo,null,apiRequest.userId,false,false);
			JSONObject createdAndViolatedResultJson = createdAndViolatedRequest.result.getResultJSON(EntityOperation.GET);
			
			JSONArray jsonArray = createdAndViolatedResultJson.getJSONArray("requests");
			JSONArray violatedAndCreatedData =  new JSONArray();	
			
			HashMap<Integer, Integer> violatedAndCreatedMap = new HashMap<Integer, Integer>();
			
			// Turns each grouped row into a day number → count entry. If two rows share a day
			// number, for example one per is_overdue value, the later row replaces the earlier
			// one.
			for (int i = 0; i < jsonArray.length(); i++) {
				
				JSONObject data = new JSONObject();
				String criteria = null;
				JSONObject obj = jsonArray.getJSONObject(i);
				String count = obj.getString("id:count");
				String label = obj.getString("created_time:day");
				// created_time:day is parsed as an int, so a non-numeric label throws
				// NumberFormatException.
				int t = Integer.parseInt(label);
				violatedAndCreatedMap.put(t, Integer.parseInt(count));
			}

			// One point per day from the window start to today, xDays + 1 points in all. Each
			// day's count is looked up by that day's DAY_OF_MONTH and is 0 when the map has no
			// entry.
			for (int i = 0; i <= xDays; i++) {
				
				GregorianCalendar dayStart = new GregorianCalendar();
				// Day i starts i whole 24-hour steps after the window start and is then snapped to
				// midnight. The start and the end are derived from the same instant.
				dayStart.setTimeInMillis((i >= 1)? timeDiff+(i*24L*60*60*1000) : timeDiff);
				dayStart.set(Calendar.HOUR_OF_DAY, 0);
				dayStart.set(Calendar.MINUTE, 0);
				dayStart.set(Calendar.SECOND, 0);
				long startTime = dayStart.getTimeInMillis();
				GregorianCalendar dayEnd = new GregorianCalendar();
				dayEnd.setTimeInMillis((i >= 1)? timeDiff+(i*24L*60*60*1000) : timeDiff);
				// The day ends at 23:59:59 of the same calendar day.
				dayEnd.set(Calendar.HOUR_OF_DAY, 23);
				dayEnd.set(Calendar.MINUTE, 59);
				dayEnd.set(Calendar.SECOND, 59);
				long endTime = dayEnd.getTimeInMillis();

				String criteria = null;
				int daynumber = dayStart.get(Calendar.DAY_OF_MONTH);
				int month =  dayStart.get(Calendar.MONTH);
				
				// Day drill-down: overdue, status in $(is_pending), and created between that day's
				// start and end.
				if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")){
					criteria = "[" + siteCriteriaAsString
							+ ","
							+ "{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},"
							+ "{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},"
							+ "{\"field\":\"created_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\"" + startTime + "\"},"
							+ "{\"field\":\"created_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + endTime + "\"}"
							+ "]";
				}else{
					criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},"
							+ "{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},"
							+ "{\"field\":\"created_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\""
							+ startTime + "\"},"
							+ "{\"field\":\"created_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\""
							+ endTime + "\"}" 
							+ "]";
				}
				
				JSONObject data = new JSONObject();
				int count = 0;
				if(violatedAndCreatedMap.containsKey(daynumber)){
					count = violatedAndCreatedMap.get(daynumber);
				}
				
				// The label is the day of the month, for example 7 for the 7th. The value is
				// stored as a string, not a number.
				data.put("label", String.valueOf(daynumber));
				data.put("value", String.valueOf(count));
				data.put("criteria", criteria);
				data.put("filter_by", overDueFilter);
				
				violatedAndCreatedData.put(data);
			}
	
			// The series name comes from the localised resource key for SLA-violated requests.
			dataSet.put(new JSONObject()
					.put("series_name", SDResourceBundle.getI18nMsg("sdp.dashboard.slaviolated"))
					.put("data", violatedAndCreatedData));
			
			
			// A second, independent list info for the not-overdue series. Its search criteria
			// array is new, so the conditions added for the first call do not carry over.
			JSONObject createdAndNonViolatedListInfo = getListInfoForRequestWidgets(apiRequest);
			
			JSONArray createdAndNonViolatedSearchCriteria = createdAndNonViolatedListInfo.optJSONArray("search_criteria");
			
			// Re-read from the new list info, since the first one's key was removed.
			siteCriteriaAsString = createdAndNonViolatedListInfo.optString("site_criteria_as_str");
			createdAndNonViolatedListInfo.remove("site_criteria_as_str");
			
			createdAndNonViolatedListInfo.put("start_index", 1);
			createdAndNonViolatedListInfo.put("end_index", 100);
			createdAndNonViolatedListInfo.put("row_count", 100);
			createdAndNonViolatedListInfo.put("get_total_count", true);
			createdAndNonViolatedListInfo.put("group_by", new JSONArray().put("created_time:day").put("is_overdue"));
			
			// The same created_time condition object is added to this array as well. It is not
			// changed afterwards, so sharing it is harmless.
			createdAndNonViolatedSearchCriteria.put(start_createdtime_crit);
			
			JSONObject overdue_crit = new JSONObject();
			overdue_crit.put("field", "is_overdue");
			overdue_crit.put("condition", "is");
			// is_overdue false, given as the string "false", selects the requests not flagged
			// overdue.
			overdue_crit.put("value", "false");
			overdue_crit.put("logical_operator", "and");
			
			createdAndNonViolatedSearchCriteria.put(overdue_crit);
			
			createdAndNonViolatedListInfo.put("search_criteria", createdAndNonViolatedSearchCriteria);
			
			JSONObject allRequestsFilter = new JSONObject();
			// Unlike the first series, this one uses the All_Requests view, or its requester
			// mapping, both for the call and for the points.
			allRequestsFilter.put("name", (isTechnician)? "All_Requests" : requesterFilters.get("All_Requests"));
			createdAndNonViolatedListInfo.put("filter_by",allRequestsFilter);
	
			APIRequest newapiRequest1 = SDPAPIUtil.invokeListAPICall("request",createdAndNonViolatedListInfo,null,apiRequest.userId,false,false);
			JSONObject apiResultJson1 = newapiRequest1.result.getResultJSON(EntityOperation.GET);
			
			JSONArray jsonArray1 = apiResultJson1.getJSONArray("requests");
			JSONArray nonviolatedAndCreatedData =  new JSONArray();	
			
			HashMap<Integer, Integer> nonviolatedAndCreatedMap = new HashMap<Integer, Integer>();
			
			for (int i = 0; i < jsonArray1.length(); i++) {
				JSONObject data = new JSONObject();
				String criteria = null;
				JSONObject obj = jsonArray1.getJSONObject(i);
				String count = obj.getString("id:count");
				String label = obj.getString("created_time:day");
				nonviolatedAndCreatedMap.put(Integer.parseInt(label), Integer.parseInt(count));
			}
			
			// The same daily walk as above, now over the not-overdue counts.
			for (int i = 0; i <= xDays; i++) {
				
				GregorianCalendar dayStart = new GregorianCalendar();
				dayStart.setTimeInMillis((i >= 1)? timeDiff+(i*24L*60*60*1000) : timeDiff);
				dayStart.set(Calendar.HOUR_OF_DAY, 0);
				dayStart.set(Calendar.MINUTE, 0);
				dayStart.set(Calendar.SECOND, 0);
				long startTime = dayStart.getTimeInMillis();
				GregorianCalendar dayEnd = new GregorianCalendar();
				dayEnd.setTimeInMillis((i >= 1)? timeDiff+(i*24L*60*60*1000) : timeDiff);
				dayEnd.set(Calendar.HOUR_OF_DAY, 23);
				dayEnd.set(Calendar.MINUTE, 59);
				dayEnd.set(Calendar.SECOND, 59);
				long endTime = dayEnd.getTimeInMillis();

				String criteria = null;
				int daynumber = dayStart.get(Calendar.DAY_OF_MONTH);
				int month =  dayStart.get(Calendar.MONTH);
				
				// The not-overdue drill-down leaves out the pending-status condition that the
				// overdue series includes.
				if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")){
					criteria = "[" + siteCriteriaAsString
							+ ","
							+ "{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"false\"]},"
							+ "{\"field\":\"created_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\"" + startTime + "\"},"
							+ "{\"field\":\"created_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + endTime + "\"}"
							+ "]";
				}else{
					criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"false\"]},"
							+ "{\"field\":\"created_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\""
							+ startTime + "\"},"
							+ "{\"field\":\"created_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\""
							+ endTime + "\"}" 
							+ "]";
				}
				
				JSONObject data = new JSONObject();
				int count = 0;
				if(nonviolatedAndCreatedMap.containsKey(daynumber)){
					count = nonviolatedAndCreatedMap.get(daynumber);
				}
				
				data.put("label", String.valueOf(daynumber));
				data.put("value", String.valueOf(count));
				data.put("criteria", criteria);
				data.put("filter_by", allRequestsFilter);
				
				nonviolatedAndCreatedData.put(data);
			}

			// The second series name comes from the localised resource key for non-violated
			// requests.
			dataSet.put(new JSONObject()
					.put("series_name", SDResourceBundle.getI18nMsg("sdp.dashboard.nonviolated.requests"))
					.put("data", nonviolatedAndCreatedData));

			
			// is_single_series is false: the data set holds the violated and the non-violated
			// daily series.
			widget.put("widget_name", widgetName);
			widget.put("entity_path", "requests");
			widget.put("is_single_series", false);
			widget.put("data_set", dataSet);
			response.setData(widget);
		}
		catch(Exception ex){
			ex.printStackTrace();
			em.addFailure(ex);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		finally{
			if (apiRequest.er.getMessages() != null) {
				boolean hasFailure = false;
				List<EntityMessages> msgs = apiRequest.er.getMessages();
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
			} else {
				response.addMessages(em);
			}
		}
		return new APIResult(response);
		}

    /**
     * Counterpart of the received-in-last-X-days widget for completion. It builds two daily
     * series, overdue and not overdue, over completed_time. X comes from
     * Request_Closed_In_Last_X_Days, defaults to 20, and is clamped to 40. Both calls and all
     * points use the All_Completed view or its requester mapping.
     */
    private APIResult getRequestsClosedInLastXDays(APIRequest apiRequest,String widgetName, boolean isTechnician) {
        JSONObject widget = new JSONObject();
        Long userId = apiRequest.userId;
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
        try {
            HashMap<String, String> requesterFilters = getRequesterFilterView();
            Long widgetID = apiRequest.entityId;
            DashBoardUtil dbUtil = DashBoardUtil.getInstance();
            JSONObject widgetPropertyObj = dbUtil.getWidgetPropertyValue(widgetID.toString());
            String numberOfDays = (String) widgetPropertyObj.get("Request_Closed_In_Last_X_Days");
            Integer xDays = 20;
            if(numberOfDays!=null){
                xDays = Integer.valueOf(numberOfDays);
                if(xDays<1 || xDays>40){
                    xDays = 40;
                }
                //Reducing by one day to track the end day date
                xDays = xDays-1;
            }
            GregorianCalendar calendar = new GregorianCalendar();
            // The window starts at midnight xDays days back. With the property set to 10, xDays is
            // 9, and the window covers today plus the nine days before it.
            calendar.add(GregorianCalendar.DAY_OF_YEAR, -xDays);
            calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
            calendar.set(GregorianCalendar.MINUTE, 0);
            calendar.set(GregorianCalendar.SECOND, 0);
            long timeDiff = calendar.getTimeInMillis();
            JSONArray dataSet = new JSONArray();

            JSONObject completedAndViolatedlistInfo = getListInfoForRequestWidgets(apiRequest);
            JSONArray searchCriteria = completedAndViolatedlistInfo.optJSONArray("search_criteria");
            String siteCriteriaAsString = completedAndViolatedlistInfo.optString("site_criteria_as_str");
            completedAndViolatedlistInfo.remove("site_criteria_as_str");
            // Grouped by completion day and overdue flag, so each row gives one day's count for
            // one flag value.
            completedAndViolatedlistInfo.put("group_by", new JSONArray().put("completed_time:day").put("is_overdue"));

            JSONObject start_completedtime_crit = new JSONObject();
            start_completedtime_crit.put("field", "completed_time");
            start_completedtime_crit.put("condition", "GTE");
            start_completedtime_crit.put("value", timeDiff);
            start_completedtime_crit.put("logical_operator", "and");
            // Conditions for the first call: the site and group conditions, completed_time GTE
            // window start, and is_overdue true.
            searchCriteria.put(start_completedtime_crit);

            JSONObject overdue_crit = new JSONObject();
            overdue_crit.put("field", "is_overdue");
            overdue_crit.put("condition","is");
            overdue_crit.put("value","true");
            overdue_crit.put("logical_operator", "and");
            searchCriteria.put(overdue_crit);


            completedAndViolatedlistInfo.put("search_criteria", searchCriteria);
            JSONObject allCompletedFilter = new JSONObject();
            allCompletedFilter.put("name", isTechnician ? "All_Completed" : requesterFilters.get("All_Completed"));
            completedAndViolatedlistInfo.put("filter_by", allCompletedFilter);

            APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", completedAndViolatedlistInfo, null, apiRequest.userId, Boolean.valueOf(false), Boolean.valueOf(false));
            JSONObject apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
            JSONArray jsonArray = apiResultJson.getJSONArray("requests");
            JSONArray violatedAndCompletedData = new JSONArray();
            HashMap<Integer, Integer> violatedAndCompletedMap = new HashMap<>();
                // Builds a day number → count map of overdue completed requests. A label that is
                // not an integer throws and fails the widget.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject valueJson = new JSONObject();
                    String criteria = null;
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String count = obj.getString("id:count");
                    String label = obj.getString("completed_time:day");
                    int t = Integer.parseInt(label);
                    violatedAndCompletedMap.put(t, Integer.parseInt(count));
                }

            // Points run from the window start day to today. Each day's count is looked up by its
            // day of the month, and a missing day gives 0.
            for (int i = 0; i <= xDays; i++) {
                GregorianCalendar dayStart = new GregorianCalendar();
                dayStart.setTimeInMillis((i >= 1) ? (timeDiff + i * 24L * 60 * 60 * 1000) : (timeDiff));
                dayStart.set(GregorianCalendar.HOUR_OF_DAY, 0);
                dayStart.set(GregorianCalendar.MINUTE, 0);
                dayStart.set(GregorianCalendar.SECOND, 0);
                long startTime = dayStart.getTimeInMillis();
                GregorianCalendar dayEnd = new GregorianCalendar();
                dayEnd.setTimeInMillis((i >= 1) ? (timeDiff + i * 24L * 60 * 60 * 1000) : (timeDiff));
                dayEnd.set(GregorianCalendar.HOUR_OF_DAY, 23);
                dayEnd.set(GregorianCalendar.MINUTE, 59);
                dayEnd.set(GregorianCalendar.SECOND, 59);
                long endTime = dayEnd.getTimeInMillis();
                String criteria = null;
                int daynumber = dayStart.get(GregorianCalendar.DAY_OF_MONTH);
                int monthNumber = dayStart.get(GregorianCalendar.MONTH) + 1;
                if(siteCriteriaAsString != null && !siteCriteriaAsString.equals(""))
                {
                    // The day drill-down adds status in $(is_completed) to the overdue and
                    // completed-time conditions.
                    criteria = "[" + siteCriteriaAsString +
                            ",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_completed)\"]},{\"field\":\"completed_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\""
                            + startTime + "\"},{\"field\":\"completed_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + endTime  + "\"}]";
                }
                else
                {
                    criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_completed)\"]},{\"field\":\"completed_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\""
                    + startTime + "\"},{\"field\":\"completed_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + endTime  +"\"}]";
                }
                JSONObject data = new JSONObject();
                int count = 0;
                if (violatedAndCompletedMap.containsKey(daynumber)) {
                    count =  violatedAndCompletedMap.get(daynumber);
                }
                data.put("label",String.valueOf(daynumber));
                data.put("value", String.valueOf(count));
                data.put("criteria",criteria);
                data.put("filter_by", allCompletedFilter);
                violatedAndCompletedData.put(data);
            }

            // The first series is added before the second list call runs, so the data set order is
            // violated then non-violated.
            dataSet.put(new JSONObject().put("series_name", SDResourceBundle.getI18nMsg("sdp.dashboard.slaviolated")).put("data", violatedAndCompletedData));
            // Fresh list info for the second call. The site and group text is read from it again
            // and then removed.
            JSONObject completedAndNonViolatedListInfo = getListInfoForRequestWidgets(apiRequest);
            JSONArray createdAndNonViolatedSearchCriteria = completedAndNonViolatedListInfo.optJSONArray("search_criteria");
            siteCriteriaAsString = completedAndNonViolatedListInfo.optString("site_criteria_as_str" );
            completedAndNonViolatedListInfo.remove("site_criteria_as_str" );
            // The paging and total-count settings are set again, with the same values
            // getListInfoForRequestWidgets puts in.
            completedAndNonViolatedListInfo.put("start_index", 1);
            completedAndNonViolatedListInfo.put("end_index", 100);
            completedAndNonViolatedListInfo.put("row_count", 100);
            completedAndNonViolatedListInfo.put("get_total_count", true);
            completedAndNonViolatedListInfo.put("group_by",new JSONArray().put("completed_time:day").put("is_overdue"));

            // The completed_time start condition object from the first call is also placed in this
            // array.
            createdAndNonViolatedSearchCriteria.put(start_completedtime_crit);
            JSONObject nonViolatedCriteria = new JSONObject();
            nonViolatedCriteria.put("field", "is_overdue");
            nonViolatedCriteria.put("condition","is");
            nonViolatedCriteria.put("value","false");
            nonViolatedCriteria.put("logical_operator", "and");
            // is_overdue "false" restricts the second call to completed requests not flagged
            // overdue.
            createdAndNonViolatedSearchCriteria.put(nonViolatedCriteria);
            completedAndNonViolatedListInfo.put("search_criteria", createdAndNonViolatedSearchCriteria);
            JSONObject allCompletedFilter1 = new JSONObject();
            allCompletedFilter1.put("name", isTechnician ? "All_Completed" : requesterFilters.get("All_Completed"));
            completedAndNonViolatedListInfo.put("filter_by", allCompletedFilter1);
            APIRequest newapiRequest1 = SDPAPIUtil.invokeListAPICall("request", completedAndNonViolatedListInfo, null, apiRequest.userId, Boolean.valueOf(false), Boolean.valueOf(false));
            JSONObject apiResultJson1 = newapiRequest1.result.getResultJSON(EntityOperation.GET);
            JSONArray jsonArray1 = apiResultJson1.getJSONArray("requests");
            JSONArray completedCountData = new JSONArray();
            JSONArray nonviolatedAndCompletedData = new JSONArray();
            HashMap<Integer, Integer> nonviolatedAndCompletedMap = new HashMap<>();
            for (int i = 0; i < jsonArray1.length(); i++) {
                JSONObject obj = jsonArray1.getJSONObject(i);
                String count = obj.getString("id:count");
                String label = obj.getString("completed_time:day");
                int t = Integer.parseInt(label);
                nonviolatedAndCompletedMap.put(Integer.parseInt(label), Integer.parseInt(count));
            }
            // The same daily walk over the not-overdue completed counts.
            for (int i = 0; i <= xDays; i++) {
                GregorianCalendar dayStart = new GregorianCalendar();
                dayStart.setTimeInMillis((i >= 1) ? (timeDiff + i * 24L * 60 * 60 * 1000) : (timeDiff));
                dayStart.set(GregorianCalendar.HOUR_OF_DAY, 0);
                dayStart.set(GregorianCalendar.MINUTE, 0);
                dayStart.set(GregorianCalendar.SECOND, 0);
                long startTime = dayStart.getTimeInMillis();
                GregorianCalendar dayEnd = new GregorianCalendar();
                dayEnd.setTimeInMillis((i >= 1) ? (timeDiff + i * 24L * 60 * 60 * 1000) : (timeDiff));
                dayEnd.set(GregorianCalendar.HOUR_OF_DAY, 23);
                dayEnd.set(GregorianCalendar.MINUTE, 59);
                dayEnd.set(GregorianCalendar.SECOND, 59);
                long endTime = dayEnd.getTimeInMillis();
                String criteria = null;
                int daynumber = dayStart.get(GregorianCalendar.DAY_OF_MONTH);
                int monthNumber = dayStart.get(GregorianCalendar.MONTH) + 1;
                if(siteCriteriaAsString != null && !siteCriteriaAsString.equals(""))
                {
                    // Same drill-down as the overdue series, with is_overdue false.
                    criteria = "[" + siteCriteriaAsString +
                            ",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"false\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_completed)\"]},{\"field\":\"completed_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\""
                            + startTime + "\"},{\"field\":\"completed_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + endTime  +"\"}]";
                }
                else
                {
                    criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"false\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_completed)\"]},{\"field\":\"completed_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\""
                            + startTime + "\"},{\"field\":\"completed_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + endTime  +"\"}]";
                }
                JSONObject data = new JSONObject();
                int count = 0;
                if (nonviolatedAndCompletedMap.containsKey(daynumber)) {
                    count =  nonviolatedAndCompletedMap.get(daynumber);
                }
                data.put("label",String.valueOf(daynumber));
                data.put("value", String.valueOf(count));
                data.put("criteria",criteria);
                data.put("filter_by", allCompletedFilter1);
                nonviolatedAndCompletedData.put(data);
            }
            dataSet.put(new JSONObject().put("series_name",SDResourceBundle.getI18nMsg("sdp.dashboard.nonviolated.requests")).put("data", nonviolatedAndCompletedData));
            widget.put("widget_name",widgetName);
            widget.put("entity_path","requests");
            widget.put("is_single_series",false);
            widget.put("data_set",dataSet);
            response.setData(widget);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        finally {
            if(apiRequest.er.getMessages()!=null){
                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();
                    for(EntityMessages msg: msgs){
                        if(MessageType.SUCCESS!=msg.getFinalStatus()){
                            hasFailure=true;
                        }
                    }
                if(hasFailure){
                    response.addMessages(apiRequest.er.getMessages());
                }else{
                    response.addMessages(em);
                }
            }else{
                response.addMessages(em);
            }
        }

        return new APIResult(response);
    }

    /**
     * Counts in-progress requests whose due_by_time falls within three windows that start now. The
     * window widths are Range1, Range2 and Range3 minutes from the widget properties, falling back
     * to 60, 120 and 180 when a value is outside 1..360. All three windows share one start, so
     * each count includes the requests of every shorter window.
     */
    private APIResult getRequestsApprochingSLA(APIRequest apiRequest,String widgetName, boolean isTechnician) {
        JSONObject widget = new JSONObject();
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
        JSONArray dataSet = new JSONArray();
        try {
            HashMap<String, String> requesterFilters = getRequesterFilterView();
            Long widgetID = apiRequest.entityId;
            DashBoardUtil dbUtil = DashBoardUtil.getInstance();
            JSONObject widgetPropertyObj = dbUtil.getWidgetPropertyValue(widgetID.toString());
            String range1 = (String)widgetPropertyObj.get("Range1");
            String range2 = (String)widgetPropertyObj.get("Range2");
            String range3 = (String)widgetPropertyObj.get("Range3");
            // Each range property must be present and numeric; parseInt on a missing or
            // non-numeric value throws and fails the widget.
            int R1 = Integer.parseInt(range1);
            int R2 = Integer.parseInt(range2);
            int R3 = Integer.parseInt(range3);
            if(R1<1 || R1>360){
                R1 = 60;
            }
            if(R2<1 || R2>360){
                R2 = 120;
            }
            if(R3<1 || R3>360){
                R3 = 180;
            }

            JSONObject overDueFilter = new JSONObject();
            // Today's overdue view, or its requester mapping, is used only as the points'
            // filter_by. It is not sent with the list calls.
            overDueFilter.put("name", isTechnician ? "Overdue_System_Today" : requesterFilters.get("Overdue_System_Today"));
            // Lets the loop fetch Range1 to Range3 by building the key from i.
            HashMap rangeMap = new HashMap();
            rangeMap.put("Range1", R1);
            rangeMap.put("Range2", R2);
            rangeMap.put("Range3", R3);

            JSONObject approachingSLAListInfo = getListInfoForRequestWidgets(apiRequest);
            JSONArray approachingSLASearchCriteria = approachingSLAListInfo.optJSONArray("search_criteria");
            String siteCriteriaAsString = approachingSLAListInfo.optString("site_criteria_as_str");
            approachingSLAListInfo.remove("site_criteria_as_str");

            // One start instant shared by all three windows, so the windows are nested rather than
            // consecutive. With 60, 120 and 180 they cover now to +60, now to +120 and now to +180
            // minutes.
            long start_time = System.currentTimeMillis();
            for(int i=1; i<=3; i++){
                // A new criteria array is built for each window from the unchanged base
                // conditions, so one window's due-by conditions are not added to the next.
                JSONObject slaListInfo = new JSONObject(approachingSLAListInfo);
                JSONArray slaSearchCriteria = new JSONArray();
                if(approachingSLASearchCriteria.length()>0){
                    for(int j=0;j<approachingSLASearchCriteria.length();j++){
                        slaSearchCriteria.put(approachingSLASearchCriteria.optJSONObject(j));
                    }
                }
                // The raw map returns an Object, which is cast back to Integer.
                int range = (Integer)rangeMap.get("Range"+i);
                // Minutes are converted to milliseconds in long arithmetic: 90 minutes gives
                // start_time + 5,400,000.
                long end_time = start_time + (long)(range) * 60 * 1000;
                JSONObject start_duebytime_crit = new JSONObject();
                start_duebytime_crit.put("field", "due_by_time");
                start_duebytime_crit.put("condition", "GTE");
                start_duebytime_crit.put("value", start_time);
                start_duebytime_crit.put("logical_operator", "and");
                slaSearchCriteria.put(start_duebytime_crit);

                JSONObject end_duebytime_crit = new JSONObject();
                end_duebytime_crit.put("field", "due_by_time");
                end_duebytime_crit.put("condition","LT");
                end_duebytime_crit.put("value",end_time);
                end_duebytime_crit.put("logical_operator", "and");
                slaSearchCriteria.put(end_duebytime_crit);
                slaListInfo.put("search_criteria", slaSearchCriteria);

                // Only requests whose status is in progress and whose status does not stop the
                // timer are counted.
                JSONObject crit1 = new JSONObject();
                crit1.put("field", "status.in_progress");
                crit1.put("condition", "in");
                crit1.put("value", "true");
                crit1.put("logical_operator", "and");
                slaSearchCriteria.put(crit1);

                JSONObject crit2 = new JSONObject();
                crit2.put("field", "status.stop_timer");
                crit2.put("condition", "is");
                crit2.put("value", "false");
                crit2.put("logical_operator", "and");
                slaSearchCriteria.put(crit2);
                slaListInfo.put("search_criteria",slaSearchCriteria);
                // A row count of 1 is enough, because only the total count is used, not the rows.
                slaListInfo.put("row_count","1");
                slaListInfo.put("get_total_count","true");

                APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", slaListInfo, null, apiRequest.userId, Boolean.valueOf(false), Boolean.valueOf(false));
                JSONObject apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
                JSONArray jsonArray = apiResultJson.getJSONArray("requests");

                // The count is read from slaListInfo's total_count key after the list call and
                // cast to Long.
                Long count = (Long)slaListInfo.get("total_count");
                // The drill-down criteria is this window's whole search array serialised as it is,
                // so it already contains the site and group conditions as well as the status
                // conditions.
                String criteria = slaSearchCriteria.toString();
                JSONObject dataObj1 = new JSONObject();
                dataObj1.put("value",count);
                // The label is the window width followed by the localised minutes text, for
                // example 60 and then the common.mins string.
                dataObj1.put("label",range+" "+SDResourceBundle.getI18nMsg("common.mins"));
                dataObj1.put("criteria",criteria);
                dataObj1.put("filter_by", overDueFilter);
                dataSet.put(dataObj1);
            }

            widget.put("widget_name",widgetName);
            widget.put("entity_path","requests");
            // A single series: the data set holds the three window points directly.
            widget.put("is_single_series",true);
            widget.put("data_set",dataSet);
            response.setData(widget);
        } catch(Exception ex){
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE,ex.getMessage(),ex);
        } finally {
            if(apiRequest.er.getMessages()!=null){
                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();
                for(EntityMessages msg: msgs){
                    if(MessageType.SUCCESS!=msg.getFinalStatus()){
                        hasFailure=true;
                    }
                }
                if(hasFailure){
                    response.addMessages(apiRequest.er.getMessages());
                }else{
                    response.addMessages(em);
                }
            }else{
                response.addMessages(em);
            }
        }
        return new APIResult(response);
    }


    /**
     * Returns the request count for each of three future periods starting now.
     *
     *  Range1, Range2 and Range3 of the widget properties give the periods in minutes.
     *  A value outside 1..360 falls back to 60, 120 and 180 minutes respectively.
     *
     * @param apiRequest is APIRequest object
     * @return APIResult for Convenience Operation
     */
    private APIResult getRequestsApproachingOLA(APIRequest apiRequest, String widgetName) {
        JSONObject widget = new JSONObject();
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
        JSONArray dataSet = new JSONArray();
        try {
            Long widgetID = apiRequest.entityId;
            // The widget properties come from the widget record whose id is apiRequest.entityId;
            // three range values are read from them.
            JSONObject widgetPropertyObj = DashBoardUtil.getInstance().getWidgetPropertyValue(widgetID.toString());
            String range1 = (String) widgetPropertyObj.get("Range1");
            String range2 = (String) widgetPropertyObj.get("Range2");
            String range3 = (String) widgetPropertyObj.get("Range3");
            int R1 = Integer.parseInt(range1);
            int R2 = Integer.parseInt(range2);
            int R3 = Integer.parseInt(range3);
            if (R1 < 1 || R1 > 360) {
                R1 = 60;
            }
            if (R2 < 1 || R2 > 360) {
                R2 = 120;
            }
            if (R3 < 1 || R3 > 360) {
                R3 = 180;
            }
            JSONObject olaOverDueFilter = new JSONObject();
            // A fixed system view name; this builder has no requester mapping.
            olaOverDueFilter.put("name","OLA_Overdue_System_Today");
            HashMap rangeMap = new HashMap();
            rangeMap.put("Range1",R1);
            rangeMap.put("Range2",R2);
            rangeMap.put("Range3",R3);

            JSONObject olaApproachingViolationListInfo = getListInfoForRequestWidgets(apiRequest);
            JSONArray olaApproachingViolationSearchCriteria = olaApproachingViolationListInfo.optJSONArray("search_criteria");
            String siteCriteriaAsString = olaApproachingViolationListInfo.optString("site_criteria_as_str");
            olaApproachingViolationListInfo.remove("site_criteria_as_str");

            // One start instant shared by the three windows, as in the SLA builder, so the windows
            // are nested.
            long start_time = System.currentTimeMillis();

            for (int i = 1; i <= 3; i++) {

                // A new criteria array per window keeps the base site and group conditions
                // unchanged between passes.
                JSONObject olaListInfo = new JSONObject(olaApproachingViolationListInfo);
                JSONArray olaSearchCriteria = new JSONArray();

                if (olaApproachingViolationSearchCriteria.length() > 0) {
                    for (int j=0; j < olaApproachingViolationSearchCriteria.length(); j++) {
                        olaSearchCriteria.put(olaApproachingViolationSearchCriteria.optJSONObject(j));
                    }
                }
                // Unboxes the Integer stored in the raw map.
                int range = (int) rangeMap.get("Range"+i);

                // The minutes are multiplied in int and widened only when added to start_time.
                // Within the 1..360 range the product is at most 21,600,000, which int holds.
                long end_time = start_time+((range*60)*1000);

                JSONObject start_duebytime_crit = new JSONObject();
                start_duebytime_crit.put("field", "ola_due_by_time");
                start_duebytime_crit.put("condition", "GTE");
                start_duebytime_crit.put("value", start_time);
                start_duebytime_crit.put("logical_operator", "and");
                olaSearchCriteria.put(start_duebytime_crit);

                JSONObject end_duebytime_crit = new JSONObject();
                end_duebytime_crit.put("field", "ola_due_by_time");
                end_duebytime_crit.put("condition", "LT");
                end_duebytime_crit.put("value", end_time);
                end_duebytime_crit.put("logical_operator", "and");
                olaSearchCriteria.put(end_duebytime_crit);

                olaListInfo.put("search_criteria",olaSearchCriteria);
                olaListInfo.put("row_count","1");
                olaListInfo.put("get_total_count","true");
                // Unlike the SLA version, filter_by is sent with the list call, and no in-progress
                // or timer conditions are added.
                olaListInfo.put("filter_by",olaOverDueFilter);

                APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", olaListInfo, null, apiRequest.userId, false, false);
                JSONObject apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
                apiResultJson.getJSONArray("requests");
                // The count is read from olaListInfo's total_count key after the call.
                Long count = (Long) olaListInfo.get("total_count");

                // The serialised array is replaced below by text built from the site and group
                // string and the two ola_due_by_time bounds.
                String criteria = olaSearchCriteria.toString();
                JSONObject dataObj1 = new JSONObject();
                dataObj1.put("value", count);
                dataObj1.put("label",range+" "+SDResourceBundle.getI18nMsg("common.mins"));

                // The drill-down holds just the site and group text and the window bounds, with
                // start and end written as quoted numbers.
                if (siteCriteriaAsString != null && !siteCriteriaAsString.equals("")) {
                    criteria = "[" + siteCriteriaAsString + ","
                            + "{\"field\":\"ola_due_by_time\","
                            + "\"condition\":\"GTE\","
                            + "\"logical_operator\":\"and\","
                            + "\"value\":\""+start_time+"\"},"
                            + "{\"field\":\"ola_due_by_time\","
                            + "\"condition\":\"LT\","
                            + "\"logical_operator\":\"and\","
                            + "\"value\":\""+end_time+"\"}]";
                } else {
                    criteria = "[{\"field\":\"ola_due_by_time\","
                            + "\"condition\":\"GTE\","
                            + "\"logical_operator\":\"and\","
                            + "\"value\":\""+start_time+"\"},"
                            + "{\"field\":\"ola_due_by_time\","
                            + "\"condition\":\"LT\","
                            + "\"logical_operator\":\"and\","
                            + "\"value\":\""+end_time+"\"}]";
                }

                dataObj1.put("criteria",criteria);
                dataObj1.put("filter_by",olaOverDueFilter);
                dataSet.put(dataObj1);
            }
            widget.put("widget_name", widgetName);
            widget.put("entity_path", "requests");
            widget.put("is_single_series", true);
            widget.put("data_set", dataSet);
            response.setData(widget);
        } catch (Exception ex) {
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            if (apiRequest.er.getMessages() != null) {
                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();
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
            } else {
                response.addMessages(em);
            }
        }
        return new APIResult(response);
    }


    /**
     * Builds two single-point series from one list call over the Open_System view, grouped by
     * ola_status and limited to requests created in the last N months. One point is the count of
     * the Violated OLA status, the other the total of all status rows. N comes from the global
     * config TIME_PERIOD / OLA_VIOLATED_REQUESTS, with default 12.
     */
    private APIResult getOLAViolatedRequests(APIRequest apiRequest, String widgetName) {
        JSONObject widget = new JSONObject();
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
        JSONArray dataSet = new JSONArray();

        try {
            JSONObject olaViolatedListInfo = getListInfoForRequestWidgets(apiRequest);
            JSONArray createdAndNonViolatedSearchCriteria = olaViolatedListInfo.optJSONArray("search_criteria");
            String siteCriteriaAsString = olaViolatedListInfo.optString("site_criteria_as_str");
            olaViolatedListInfo.remove("site_criteria_as_str");

            JSONArray group_by = new JSONArray();
            group_by.put("ola_status");
            // One row per OLA status value, each with an id:count.
            olaViolatedListInfo.put("group_by", group_by);

            JSONObject openFilter = new JSONObject();
            openFilter.put("name","Open_System");
            olaViolatedListInfo.put("filter_by", openFilter);

            // The config value is parsed as an int, so a non-numeric value throws. With 12, the
            // cutoff is the same moment twelve calendar months ago.
            Integer time_period = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("TIME_PERIOD", "OLA_VIOLATED_REQUESTS", "12"));
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, -time_period);

            JSONObject dateCriteria = new JSONObject();
            dateCriteria.put("field", "created_time");
            dateCriteria.put("condition", "gt");
            dateCriteria.put("value", calendar.getTimeInMillis());
            dateCriteria.put("logical_operator", "and");
            // created_time gt cutoff is added to the site and group conditions.
            createdAndNonViolatedSearchCriteria.put(dateCriteria);
            olaViolatedListInfo.put("search_criteria",createdAndNonViolatedSearchCriteria);

            APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", olaViolatedListInfo, null, apiRequest.userId, false, false);
            JSONObject apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
            JSONArray jsonArray = apiResultJson.getJSONArray("requests");
            JSONArray olaViolatedSeriesData = new JSONArray();
            JSONObject olaViolatedData = new JSONObject();
            // Id of the Violated OLA status. It is compared as text with each row's ola_status.
            Long olaViolatedStatusId = HdServiceDeskUtil.getInstance().getOLAStatusId("Violated");
            String violatedCriteria = null;
            String openCriteria = null;
            int total_count = 0;
            int olaViolatedCount = 0;

            // Every row's count adds to total_count, so the Open point is the sum across all OLA
            // statuses. The violated count is taken from the matching row, and from the last one
            // if several match. For example, rows (Violated, 4) and (another status, 9) give
            // Violated 4 and Open 13.
            if (jsonArray != null && !jsonArray.isEmpty()) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String count = obj.getString("id:count");
                    total_count = total_count + Integer.parseInt(count);
                    String ola_status = obj.optString("ola_status");
                    if (ola_status != null && ola_status.equals(olaViolatedStatusId.toString())) {
                        olaViolatedCount = Integer.parseInt(count);
                    }
                }
            }

            // Criteria are attached only when the count is positive, so a zero point has no
            // drill-down.
            if(olaViolatedCount > 0) {
                if (siteCriteriaAsString != null && !siteCriteriaAsString.equals("")) {
                    // The drill-down's created_time cutoff is the $(OLA_TIMER) placeholder, not
                    // the computed millisecond value.
                    violatedCriteria = "[" + siteCriteriaAsString + ","
                            + "{\"logical_operator\": \"and\","
                            + "\"field\": \"ola_status\","
                            + "\"condition\": \"is\","
                            + "\"value\": \""+olaViolatedStatusId+"\"},"
                            + "{\"logical_operator\": \"and\","
                            + "\"field\": \"created_time\","
                            + "\"condition\": \"gt\","
                            + "\"values\": [\"$(OLA_TIMER)\"]}]";
                } else {
                    violatedCriteria = "[{\"logical_operator\": \"and\","
                            + "\"field\": \"ola_status\","
                            + "\"condition\": \"is\","
                            + "\"value\": \""+olaViolatedStatusId+"\"},"
                            + "{\"logical_operator\": \"and\","
                            + "\"field\": \"created_time\","
                            + "\"condition\": \"gt\","
                            + "\"values\": [\"$(OLA_TIMER)\"]}]";
                }
                olaViolatedData.put("criteria", violatedCriteria);
            }

            // The violated label is localised, while both series names are fixed English text.
            olaViolatedData.put("label", SDResourceBundle.getI18nMsg("request.olaviolated"));
            olaViolatedData.put("value", olaViolatedCount);
            olaViolatedData.put("filter_by",openFilter);
            olaViolatedSeriesData.put(olaViolatedData);

            JSONObject data1 = new JSONObject();
            data1.put("series_name", "OLA violated");
            data1.put("data", olaViolatedSeriesData);
            dataSet.put(data1);

            JSONObject openData = new JSONObject();

            // The Open point's drill-down likewise exists only when the total is positive.
            if(total_count > 0){
                if (siteCriteriaAsString != null && !siteCriteriaAsString.equals("")) {
                    openCriteria = "[" + siteCriteriaAsString + ","
                            + "{\"logical_operator\": \"and\","
                            + "\"field\": \"created_time\","
                            + "\"condition\": \"gt\","
                            + "\"values\": [\"$(OLA_TIMER)\"]}]";
                } else {
                    openCriteria = "[{\"logical_operator\": \"and\","
                            + "\"field\": \"created_time\","
                            + "\"condition\": \"gt\","
                            + "\"values\": [\"$(OLA_TIMER)\"]}]";
                }
                openData.put("criteria",openCriteria);
            }

            JSONArray openSeriesData = new JSONArray();
            openData.put("label","Open");
            openData.put("value",total_count);
            openData.put("filter_by",openFilter);
            openSeriesData.put(openData);
            JSONObject data2 = new JSONObject();
            data2.put("series_name", "Open");
            data2.put("data", openSeriesData);
            dataSet.put(data2);

            widget.put("widget_name", widgetName);
            widget.put("entity_path", "requests");
            widget.put("is_single_series", false);
            widget.put("data_set", dataSet);
            response.setData(widget);
        } catch (Exception ex) {
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            if (apiRequest.er.getMessages() != null) {
                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();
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
            } else {
                response.addMessages(em);
            }
        }
        return new APIResult(response);
    }

    /**
     * Counts requests with an OLA group violation per OLA group name, using the OLA_Overdue_System
     * view. The widget name is passed down so that the group conditions use ola_group fields. Each
     * row from the grouped list call becomes one point.
     */
    private APIResult getOLAViolationByGroup(APIRequest apiRequest, String widgetName) {
        JSONObject widget = new JSONObject();
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
        JSONArray dataSet = new JSONArray();
        try {
            // The two-argument form passes this widget name, which is in olaWidgetNames, so chosen
            // groups are filtered on ola_group.id or ola_group.name.
            JSONObject olaViolatedListInfo = getListInfoForRequestWidgets(apiRequest, widgetName);

            JSONArray createdAndNonViolatedSearchCriteria = olaViolatedListInfo.optJSONArray("search_criteria");
            JSONObject violationCriteria = new JSONObject();
            violationCriteria.put("field", "ola_group_violation");
            violationCriteria.put("value", "true");
            violationCriteria.put("condition", "is");
            violationCriteria.put("logical_operator", "and");
            // The violation condition goes into the search criteria sent to the API. The
            // drill-down text below writes the same condition again itself, because the site and
            // group string does not contain it.
            createdAndNonViolatedSearchCriteria.put(violationCriteria);

            String siteCriteriaAsString = olaViolatedListInfo.optString("site_criteria_as_str");
            olaViolatedListInfo.remove("site_criteria_as_str");

            // Grouped by the OLA group's name, so each returned row is one group with its count.
            JSONArray group_by = new JSONArray();
            group_by.put("ola_group.name");
            olaViolatedListInfo.put("group_by", group_by);

            JSONObject olaOverDueFilter = new JSONObject();
            olaOverDueFilter.put("name","OLA_Overdue_System");
            olaViolatedListInfo.put("filter_by",olaOverDueFilter);

            APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", olaViolatedListInfo, null, apiRequest.userId, false, false);
            JSONObject apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
            JSONArray jsonArray = apiResultJson.getJSONArray("requests");
            if (jsonArray != null && !jsonArray.isEmpty()) {
                for(int i = 0; i < jsonArray.length(); i++) {
                    JSONObject dataObj = new JSONObject(); String criteria = null;
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String count = obj.getString("id:count");
                    String groupName = obj.optString("ola_group.name");
                    // When there is no group name, the point gets no label and its criteria stay
                    // null; the value and filter_by are still set.
                    if (groupName != null) {
                        dataObj.put("label", groupName);
                        // the group name is quoted as a JSON string so that quotes in it cannot break the criteria
                        if (siteCriteriaAsString != null && !siteCriteriaAsString.equals("")) {
                            criteria = "[" + siteCriteriaAsString + ","
                                    + "{\"field\": \"ola_group.name\","
                                    + "\"condition\": \"in\", "
                                    + "\"values\": ["+JSONObject.quote(groupName)+"],"
                                    + "\"logical_operator\": \"and\"},"
                                    + "{\"field\": \"ola_group_violation\","
                                    + "\"condition\": \"is\", "
                                    + "\"values\": [\"true\"],"
                                    + "\"logical_operator\": \"and\"}]";
                        } else {
                            criteria = "[{\"field\": \"ola_group.name\","
                                    + "\"condition\": \"in\", "
                                    + "\"values\": ["+JSONObject.quote(groupName)+"],"
                                    + "\"logical_operator\": \"and\"},"
                                    + "{\"field\": \"ola_group_violation\","
                                    + "\"condition\": \"is\", "
                                    + "\"values\": [\"true\"],"
                                    + "\"logical_operator\": \"and\"}]";
                        }
                    }
                    // The count stays the string from id:count.
                    dataObj.put("value", count);
                    dataObj.put("criteria", criteria);
                    dataObj.put("filter_by",olaOverDueFilter);
                    dataSet.put(dataObj);
                }
            }
            widget.put("widget_name", widgetName);
            widget.put("entity_path", "requests");
            // A single series: each group is one point in the data set.
            widget.put("is_single_series", true);
            widget.put("data_set", dataSet);
            response.setData(widget);
        } catch (Exception ex) {
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            if (apiRequest.er.getMessages() != null) {
                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();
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
            } else {
                response.addMessages(em);
            }
        }
        return new APIResult(response);
    }

    /**
     * Builds two series: open requests with no technician, and all open requests. Each comes from
     * its own list call grouped by status. Requesters get the unassigned conditions written into
     * the search criteria, while technicians rely on the Unassigned_System view. Both series fall
     * back to a single zero point when their call returns no rows.
     */
    private APIResult getUnassignedOpenRequests(APIRequest apiRequest, String widgetName, boolean isTechnician) {
        JSONObject widget = new JSONObject();
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
        JSONArray dataSet = new JSONArray();
        try {
            HashMap<String, String> requesterFilters = this.getRequesterFilterView();
            JSONObject unassignedOpenListInfo = this.getListInfoForRequestWidgets(apiRequest);
            JSONArray unassignedOpenSearchCriteria = unassignedOpenListInfo.optJSONArray("search_criteria");
            String siteCriteriaAsString = unassignedOpenListInfo.optString("site_criteria_as_str");
            unassignedOpenListInfo.remove("site_criteria_as_str");
            JSONArray group_by = new JSONArray();
            group_by.put("status");
            unassignedOpenListInfo.put("group_by", group_by);
            // Both the requester and the technician path restrict the first call to status
            // internal name open.
            JSONObject status_crit = new JSONObject();
            status_crit.put("field", "status.internal_name");
            status_crit.put("condition", "is");
            status_crit.put("value", "open");
            status_crit.put("logical_operator", "and");
            unassignedOpenSearchCriteria.put(status_crit);
            unassignedOpenListInfo.put("search_criteria",unassignedOpenSearchCriteria);
            JSONObject unAssignedFilter=new JSONObject();
            // For requesters, pending-status and no-technician conditions are added to the
            // criteria, and no filter_by is sent with this call. The mapped view name is used only
            // in the points.
            if(!isTechnician) {
                JSONArray pending_arr=new JSONArray();
                pending_arr.put("$(is_pending)");

                JSONArray tech_arr=new JSONArray();
                tech_arr.put("$(none)");

                JSONObject crit1=new JSONObject();
                crit1.put("field", "status");
                crit1.put("condition", "in");
                crit1.put("values", pending_arr);
                crit1.put("logical_operator", "and");
                unassignedOpenSearchCriteria.put(crit1);

                JSONObject crit2=new JSONObject();
                crit2.put("field", "technician");
                crit2.put("condition", "is");
                crit2.put("values", tech_arr);
                crit2.put("logical_operator", "and");
                unassignedOpenSearchCriteria.put(crit2);
                unassignedOpenListInfo.put("search_criteria",unassignedOpenSearchCriteria);
                unAssignedFilter.put("name",requesterFilters.get("Unassigned_System"));
            }
            else{
                // Technicians send Unassigned_System as filter_by and get no extra criteria.
                unAssignedFilter.put("name","Unassigned_System");
                unassignedOpenListInfo.put("filter_by",unAssignedFilter);
            }
            APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request",unassignedOpenListInfo,null,apiRequest.userId,false,false);
            JSONObject apiResultJson = null;
            // The result is read only when the call reports success; otherwise apiResultJson stays
            // null.
            if (SDPAPIUtil.isAPICallSuccessfull(newapiRequest))
                apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
            JSONArray jsonArray = apiResultJson.optJSONArray("requests");
            JSONArray dataSet1 = new JSONArray();
            // Each returned status row becomes one UnAssigned point, whose drill-down checks
            // $(open_status) and technician $(none).
            if (null != jsonArray && !jsonArray.isEmpty()) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject dataObj = new JSONObject();
                    String criteria = null;
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String count = obj.getString("id:count");
                    if (siteCriteriaAsString != null && !siteCriteriaAsString.equals(""))
                        criteria = "[" + siteCriteriaAsString + ",{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(open_status)\"]},{\"logical_operator\": \"and\",\"field\": \"technician\",\"condition\": \"is\",\"values\": [\"$(none)\"]}]";
                    else{
                        criteria = "[{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(open_status)\"]},{\"logical_operator\": \"and\",\"field\": \"technician\",\"condition\": \"is\",\"values\": [\"$(none)\"]}]";
                    }
                    dataObj.put("label", SDResourceBundle.getI18nMsg("sdp.requests.common.unAssign"));
                    dataObj.put("value", count);
                    dataObj.put("criteria", criteria);
                    dataObj.put("filter_by", unAssignedFilter);
                    dataSet1.put(dataObj);
                }
            } else {
                // No rows: a single zero point with only label and value, with no criteria or
                // filter.
                JSONObject dataObj = new JSONObject();
                dataObj.put("label", SDResourceBundle.getI18nMsg("sdp.requests.common.unAssign"));
                dataObj.put("value", "0");
                dataSet1.put(dataObj);
            }
            JSONObject data1 = new JSONObject();
            data1.put("series_name", "UnAssigned");
            data1.put("data", dataSet1);
            dataSet.put(data1);

            // Second list info for all open requests. Its search criteria are only the site and
            // group conditions, with the Open view as filter_by.
            JSONObject openListInfo = this.getListInfoForRequestWidgets(apiRequest);
            openListInfo.optJSONArray("search_criteria");
            siteCriteriaAsString = openListInfo.optString("site_criteria_as_str");
            openListInfo.remove("site_criteria_as_str");
            openListInfo.put("group_by", new JSONArray().put("status"));
            JSONObject openFilter=new JSONObject();
            // Requesters get the mapped Open view, technicians Open_System.
            openFilter.put("name", !isTechnician?requesterFilters.get("Open_System"):"Open_System");
            openListInfo.put("filter_by", openFilter);
            APIRequest newapiRequest1 = SDPAPIUtil.invokeListAPICall("request",openListInfo,null,apiRequest.userId,false,false);
            JSONObject apiResultJson1 = null;
            if (SDPAPIUtil.isAPICallSuccessfull(newapiRequest1))
                apiResultJson1 = newapiRequest1.result.getResultJSON(EntityOperation.GET);
            JSONArray jsonArray1 = apiResultJson1.optJSONArray("requests");
            JSONArray dataSet2 = new JSONArray();
            if (null != jsonArray1 && !jsonArray1.isEmpty()) {
                for (int i = 0; i < jsonArray1.length(); i++) {
                    JSONObject dataObj = new JSONObject();
                    String criteria = null;
                    JSONObject obj = jsonArray1.getJSONObject(i);
                    String count = obj.getString("id:count");
                    if (siteCriteriaAsString != null && !siteCriteriaAsString.equals(""))
                        criteria = "[" + siteCriteriaAsString + ",{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(open_status)\"]}]";
                    else
                        criteria = "[{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(open_status)\"]}]";
                    dataObj.put("label", "Open");
                    dataObj.put("value", count);
                    dataObj.put("criteria",criteria);
                    dataObj.put("filter_by",openFilter);
                    dataSet2.put(dataObj);
                }
            } else {
                // As in the first series, an empty result gives one zero point without criteria.
                JSONObject dataObj = new JSONObject();
                dataObj.put("label", "Open");
                dataObj.put("value", "0");
                dataSet2.put(dataObj);
            }
            JSONObject data2 = new JSONObject();
            data2.put("series_name","Open");
            data2.put("data",dataSet2);
            dataSet.put(data2);
            widget.put("widget_name",widgetName);
            widget.put("entity_path","requests");
            widget.put("is_single_series",false);
            widget.put("data_set",dataSet);
            response.setData(widget);
        } catch (Exception ex) {
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            if (apiRequest.er.getMessages() != null) {
                /* Check whether already failure exists */
                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();
                for (EntityMessages msg: msgs) {
                    if (MessageType.SUCCESS != msg.getFinalStatus()) {
                        hasFailure = true;
                    }
                }
                if (hasFailure) {
                    response.addMessages(apiRequest.er.getMessages());
                } else {
                    response.addMessages(em);
                }
            } else {
                response.addMessages(em);
            }
        }
        return new APIResult(response);
    }

    /**
     * One list call over the Open view, grouped by is_overdue, gives two points: the overdue count
     * as SLA violated, and the sum over all rows as Open.
     */
    private APIResult getSLAViolatedRequests(APIRequest apiRequest,String widgetName,boolean isTechnician) {
        JSONObject widget = new JSONObject();
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
        JSONArray dataSet = new JSONArray();
        try {
            HashMap<String, String> requesterFilters = this.getRequesterFilterView();
            JSONObject slaViolatedListInfo = this.getListInfoForRequestWidgets(apiRequest);
            JSONArray slaViolatedSearchCriteria = slaViolatedListInfo.optJSONArray("search_criteria");
            String siteCriteriaAsString = slaViolatedListInfo.optString("site_criteria_as_str");
            slaViolatedListInfo.remove("site_criteria_as_str");
            JSONArray group_by = new JSONArray();
            group_by.put("is_overdue");
            // Grouping by the overdue flag alone gives at most one row per flag value.
            slaViolatedListInfo.put("group_by", group_by);
            slaViolatedListInfo.put("search_criteria",slaViolatedSearchCriteria);
            JSONObject openFilter=new JSONObject();
            openFilter.put("name",!isTechnician?requesterFilters.get("Open_System"):"Open_System");
            slaViolatedListInfo.put("filter_by",openFilter);
            APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request",slaViolatedListInfo,null,
                    apiRequest.userId,false,false);
            JSONObject apiResultJson = null;
            if (SDPAPIUtil.isAPICallSuccessfull(newapiRequest))
                apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
            // If the call failed, the widget JSON stays empty, but it is still set as the response
            // data.
            if (null != apiResultJson) {
                JSONArray requestsArray = apiResultJson.optJSONArray("requests");
                JSONArray overdueDataSet = new JSONArray();
                JSONArray openDataSet = new JSONArray();
                String overdueCriteria = null;
                String openCriteria = null;
                JSONObject overdueData = new JSONObject();
                JSONObject openData = new JSONObject();
                int openCount = 0,overDueCount = 0;
                if (requestsArray != null && !requestsArray.isEmpty()) {
                    for (int i = 0; i < requestsArray.length(); i++) {
                        JSONObject obj = requestsArray.getJSONObject(i);
                        // optBoolean gives false when is_overdue is missing or unreadable, so such
                        // rows count only towards Open.
                        Boolean isOverdue = obj.optBoolean("is_overdue");
                        String count = obj.getString("id:count");
                        // Every row adds to Open: rows (false, 12) and (true, 3) give Open 15 and
                        // overdue 3.
                        openCount += Integer.parseInt(count);
                        if (isOverdue) {
                            overDueCount = Integer.parseInt(count);
                        }
                    }
                }
                // The SLA-violated drill-down is the site and group text plus is_overdue true.
                if (siteCriteriaAsString != null && !siteCriteriaAsString.equals(""))
                    overdueCriteria = "[" + siteCriteriaAsString + ",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]}]";
                else
                    overdueCriteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]}]";
                overdueData.put("label",SDResourceBundle.getI18nMsg("sdp.request.listview.slaoverdue"));
                overdueData.put("value",overDueCount);
                overdueData.put("criteria",overdueCriteria);
                overdueData.put("filter_by",openFilter);
                overdueDataSet.put(overdueData);
                JSONObject slaViolatedJsonData = new JSONObject();
                slaViolatedJsonData.put("series_name","SLA violated");
                slaViolatedJsonData.put("data",overdueDataSet);
                dataSet.put(slaViolatedJsonData);
                // Without a site or group string, the Open point's criteria stays null.
                if (siteCriteriaAsString != null && !siteCriteriaAsString.equals(""))
                    openCriteria = "[" + siteCriteriaAsString + "]";
                openData.put("label","Open");
                openData.put("value",openCount);
                openData.put("criteria",openCriteria);
                openData.put("filter_by",openFilter);
                openDataSet.put(openData);
                JSONObject openJsonData = new JSONObject();
                openJsonData.put("series_name","Open");
                openJsonData.put("data",openDataSet);
                dataSet.put(openJsonData);
                widget.put("widget_name",widgetName);
                widget.put("entity_path","requests");
                widget.put("is_single_series",false);
                widget.put("data_set",dataSet);
            }
            response.setData(widget);
        } catch (Exception ex) {
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            if (apiRequest.er.getMessages() != null) {
                /* Check whether already failure exists */
                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();
                for (EntityMessages msg: msgs) {
                    if (MessageType.SUCCESS != msg.getFinalStatus()) {
                        hasFailure = true;
                    }
                }
                if (hasFailure) {
                    response.addMessages(apiRequest.er.getMessages());
                } else {
                    response.addMessages(em);
                }
            } else {
                response.addMessages(em);
            }
        }
        return new APIResult(response);
    }


    // Builds a widget with the count of open requests grouped by the given parameter.
    private APIResult getOpenRequestsByParameter(APIRequest apiRequest, String paramvalue, String widgetName,boolean isTechnician) {
        JSONObject widget = new JSONObject();
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");

        JSONArray dataSet = new JSONArray();
        try {

            HashMap<String, String> requesterFilters = getRequesterFilterView();
            // List info with site and group conditions. The helper text key is read and then
            // removed.
            JSONObject openListInfo = getListInfoForRequestWidgets(apiRequest);
            JSONArray searchCriteria = openListInfo.optJSONArray("search_criteria");
            String siteCriteriaAsString = openListInfo.optString("site_criteria_as_str");
            openListInfo.remove("site_criteria_as_str");
            JSONArray group_by = new JSONArray();
            // Grouped by the parameter alone, for example priority. Each row carries that field as
            // an object with id and name, or no object for requests without a value.
            group_by.put(paramvalue);
            openListInfo.put("group_by",group_by);

            JSONObject openFilter = new JSONObject();
            // The open view is sent with the call and reused as the filter for every point.
            openFilter.put("name", isTechnician?"Open_System":requesterFilters.get("Open_System"));
            openListInfo.put("filter_by",openFilter);

            APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", openListInfo, null, apiRequest.userId, false, false);

            JSONObject apiResultJson = null;
            // The result is read only when the call reports success. A failed call leaves an empty
            // data set, but the widget is still returned.
            if (SDPAPIUtil.isAPICallSuccessfull(newapiRequest)) {
                apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
            }
            if (apiResultJson != null) {
                JSONArray jsonArray = apiResultJson.optJSONArray("requests");
                for(int i=0 ; i < jsonArray.length() ; i++){
                    JSONObject dataObj = new JSONObject();
                    String criteria = null;
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String count = obj.getString("id:count");
                    JSONObject param_obj = obj.optJSONObject(paramvalue);
                    String name = null;
                    if(param_obj != null) {
                        // A row with the field set gives a point labelled with its name. Its
                        // drill-down is status in $(open_status) plus paramvalue.id in [id], so
                        // priority id 3 gives priority.id in ["3"].
                        Long id = param_obj.getLong("id");
                        name = param_obj.getString("name");
                        dataObj.put("label",name);
                        if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")){
                            criteria = "["+siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(open_status)\"]},{\"field\": \""+paramvalue+".id\",\"condition\": \"in\", \"values\": [\""+id+"\"],\"logical_operator\": \"and\"}]";
                        }
                        else{
                            criteria = "[{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(open_status)\"]},{\"field\": \""+paramvalue+".id\",\"condition\": \"in\", \"values\": [\""+id+"\"],\"logical_operator\": \"and\"}]";
                        }
                    }
                    else{
                        // Requests without a value get the localised not-assigned label. Their
                        // drill-down checks pending status and the field being null, rather than
                        // open status.
                        dataObj.put("label", SDResourceBundle.getI18nMsg("sdp.request.common.notassigned"));
                        if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")){
                            criteria = "["+siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \""+paramvalue+"\",\"condition\": \"is\", \"value\": null,\"logical_operator\": \"and\"}]";
                        }
                        else{
                            criteria = "[{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \""+paramvalue+"\",\"condition\": \"is\", \"value\": null,\"logical_operator\": \"and\"}]";
                        }

                    }

                    dataObj.put("value",count);
                    dataObj.put("criteria",criteria);
                    dataObj.put("filter_by", openFilter);
                    dataSet.put(dataObj);


                }
            }
            widget.put("widget_name", widgetName);
            widget.put("entity_path", "requests");
            widget.put("is_single_series", true);
            widget.put("data_set", dataSet);
            response.setData(widget);

        }
        catch(Exception ex) {
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        finally {
            // Prefer the request's own messages when any of them is not a success
            if(apiRequest.er.getMessages() != null) {
                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();
                for(EntityMessages msg : msgs) {
                    if(MessageType.SUCCESS != msg.getFinalStatus()) {
                        hasFailure = true;
                    }
                }
                if(hasFailure) {
                    response.addMessages(apiRequest.er.getMessages());
                }
                else {
                    response.addMessages(em);
                }
            }
            else {
                response.addMessages(em);
            }
        }
        return new APIResult(response);
    }

    // Builds a widget with the count of overdue requests grouped by the given parameter.
    private APIResult getSLAViolationRequestsByParameter(APIRequest apiRequest, String paramvalue, String widgetName,boolean isTechnician) {
        JSONObject widget = new JSONObject();
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");

        JSONArray dataSet = new JSONArray();
        try {
            // Requester view names are fetched before the list info and used only when
            // isTechnician is false.
            HashMap<String, String> requesterFilters = getRequesterFilterView();
            JSONObject slaViolationByListInfo = getListInfoForRequestWidgets(apiRequest);
            JSONArray searchCriteria = slaViolationByListInfo.optJSONArray("search_criteria");
            String siteCriteriaAsString = slaViolationByListInfo.optString("site_criteria_as_str");
            slaViolationByListInfo.remove("site_criteria_as_str");
            JSONArray group_by = new JSONArray();
            // is_overdue comes first in group_by, then the parameter. Group is grouped by
            // group.name, while the other parameters use their object field.
            group_by.put("is_overdue");
            if(paramvalue.equals("group")) {
                group_by.put("group.name");
            }
            else {
                group_by.put(paramvalue);
            }
            slaViolationByListInfo.put("group_by",group_by);

            JSONObject overDueFilter = new JSONObject();
            // The overdue view is both sent with the call and set on every point.
            overDueFilter.put("name", isTechnician?"Overdue_System":requesterFilters.get("Overdue_System"));
            slaViolationByListInfo.put("filter_by",overDueFilter);

            APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", slaViolationByListInfo, null, apiRequest.userId, false, false);

            JSONObject apiResultJson = null;
            if (SDPAPIUtil.isAPICallSuccessfull(newapiRequest)) {
                apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
            }
            if (apiResultJson != null) {

                JSONArray jsonArray = apiResultJson.optJSONArray("requests");

                if(jsonArray != null && jsonArray != null) {
                    // Every returned row becomes a point. Rows are not filtered or merged by their
                    // is_overdue value here.
                    for(int i=0 ; i < jsonArray.length() ; i++){
                        JSONObject dataObj = new JSONObject();
                        String criteria = null;
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String count = obj.getString("id:count");
                        if(paramvalue.equals("group")) {
                            String groupName = obj.optString("group.name");
                            if(groupName != null && !groupName.equals("null")) {
                                dataObj.put("label",groupName);
                                if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")){
                                    // The group name is quoted with JSONObject.quote before it is
                                    // spliced into the criteria text.
                                    criteria = "["+siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \"group.name\",\"condition\": \"in\", \"values\": ["+JSONObject.quote(groupName)+"],\"logical_operator\": \"and\"}]";
                                }
                                else{
                                    criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \"group.name\",\"condition\": \"in\", \"values\": ["+JSONObject.quote(groupName)+"],\"logical_operator\": \"and\"}]";
                                }
                            }
                            else {
                                dataObj.put("label",SDResourceBundle.getI18nMsg("sdp.request.common.notassigned"));
                                if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")){
                                    // No group name: the label is not-assigned, and the drill-down
                                    // checks the group field being null.
                                    criteria = "["+siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \"group\",\"condition\": \"is\", \"value\": null,\"logical_operator\": \"and\"}]";
                                }
                                else{
                                    criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \"group\",\"condition\": \"is\", \"value\": null,\"logical_operator\": \"and\"}]";
                                }
                            }
                        }
                        else {
                            JSONObject param_obj = obj.optJSONObject(paramvalue);
                            String name = null;
                            if(param_obj != null) {
                                Long id = param_obj.getLong("id");
                                name = param_obj.getString("name");
                                dataObj.put("label",name);
                                if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")){
                                    // Point drill-down: overdue, pending status, and paramvalue.id
                                    // in [id]; for technician id 12 that is technician.id in
                                    // ["12"].
                                    criteria = "["+siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \""+paramvalue+".id\",\"condition\": \"in\", \"values\": [\""+id+"\"],\"logical_operator\": \"and\"}]";
                                }
                                else{
                                    criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \""+paramvalue+".id\",\"condition\": \"in\", \"values\": [\""+id+"\"],\"logical_operator\": \"and\"}]";
                                }
                            }
                            else{
                                dataObj.put("label", SDResourceBundle.getI18nMsg("sdp.request.common.notassigned"));
                                if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")){
                                    // Requests with no value for the parameter: the drill-down
                                    // checks the field itself being null.
                                    criteria = "["+siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \""+paramvalue+"\",\"condition\": \"is\", \"value\": null,\"logical_operator\": \"and\"}]";
                                }
                                else{
                                    criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \""+paramvalue+"\",\"condition\": \"is\", \"value\": null,\"logical_operator\": \"and\"}]";
                                }
                            }
                        }
                        dataObj.put("value",count);
                        dataObj.put("criteria",criteria);
                        dataObj.put("filter_by", overDueFilter);
                        dataSet.put(dataObj);
                    }
                }
            }
            widget.put("widget_name", widgetName);
            widget.put("entity_path", "requests");
            // A single series with one point per returned row.
            widget.put("is_single_series", true);
            widget.put("data_set", dataSet);
            response.setData(widget);

        }
        catch(Exception ex) {
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        finally {
            // Prefer the request's own messages when any of them is not a success
            if(apiRequest.er.getMessages() != null) {
                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();
                for(EntityMessages msg : msgs) {
                    if(MessageType.SUCCESS != msg.getFinalStatus()) {
                        hasFailure = true;
                    }
                }
                if(hasFailure) {
                    response.addMessages(apiRequest.er.getMessages());
                }
                else {
                    response.addMessages(em);
                }
            }
            else {
                response.addMessages(em);
            }
        }
        return new APIResult(response);
    }

    // Builds dashboard widget data from WorkOrder counts split into time slots.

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
            // Requester view names are loaded first, so a failure there ends the builder before
            // any query.
            HashMap<String, String> requesterFilters = getRequesterFilterView();
            int months[] = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
            // Default period. When input JSON is present, its type value replaces this default.
            type = "last_month";
            if (apiRequest.inputData.getInputJSON() != null) {
                JSONObject inputJson = apiRequest.inputData.getInputJSON();
                site = inputJson.optJSONArray("site");
                group = inputJson.optJSONArray("group");
                type = inputJson.optString("type");
            } 
            // Site and group resolution is the same as in getRequestsByParameter: only the first
            // site is used, and group ids are mapped to queue names.
            if (site != null && !site.isEmpty() && site.length() > 0) {
                JSONObject siteObj = ((JSONObject) site.get(0));
                Long site_id = siteObj.getLong("id");
                siteId = site_id.toString(); 
            }
            HashMap<Long, String> queueMap = new HashMap<>();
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
            // No usable site id becomes -2 for restricted non-admins and 0 otherwise.
            if (siteId == null || (siteId != null && siteId.equals("null")) || siteId == "" || (siteId != null && siteId.equals("-2"))) {
                siteId = "-2";
                if (isAdmin || !ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    siteId = "0";
                }
            }
           
            // May be null; the points then carry only their time conditions.
            String site_criteria = getSiteGroupCriteriaAsString(siteId, queueMap, widgetName);
            // DateTime.determine_From_To_Times gives the period's start and end, in milliseconds,
            // under date1 and date2.
            Map fromtotimes = DateTime.determine_From_To_Times(type);
            Long fromTime = (Long) fromtotimes.get("date1");
            Long toTime = (Long) fromtotimes.get("date2");
            Long start_time = fromTime;
            Long end_time = toTime;
            HashMap<Integer, Long> starttime_map = new HashMap<>();
            HashMap<Integer, Long> endtime_map = new HashMap<>();
            // Month periods get five week slots in the start and end maps. toTime is first pulled
            // back by the month's length so that toTime + 7 days ends week one. For a 31-day month
            // starting at F with date2 near F + 31 days, the slots are F..F+7d, F+7d..F+14d,
            // F+14d..F+21d, F+21d..F+28d and F+28d..date2.
            if (type.equals("last_month") || type.equals("this_month")) {
                int months1[] = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
                GregorianCalendar monthCal = new GregorianCalendar();
                monthCal.setTimeInMillis(fromTime);
                int monthnumber = monthCal.get(Calendar.MONTH);
                // February in a leap year of fromTime counts 29 days.
                if (monthnumber == 1 && monthCal.isLeapYear(monthCal.get(Calendar.YEAR))) { //for febraury month
                    months1[1] = 29;
                }
                int month_dayscount = months1[monthnumber];
                Long from_Time = fromTime;
                Long to_Time = toTime;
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
                // Slots 0 to 3 are whole weeks; slot 4 runs from day 28 to the period end.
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
                toTime = toTime - value6days;
                for (int i = 0; i < 7; i++) {
                    starttime_map.put(i, fromTime);
                    endtime_map.put(i, toTime);
                    toTime = toTime + 86400000L; //24*60*60*1000
                    fromTime = fromTime + 86400000L;
                }
            }

            // Restores the full period bounds that the slot loops changed.
            fromTime = start_time;
            toTime = end_time;
            // cnt picks the column label, and dayCount is the number of days each SQL column
            // covers: 7 for month periods, otherwise 1.
            int cnt = 1, i = 1;
            int dayCount = 1;
            if (type.equals("this_month") || (type.equals("last_month"))) {
                dayCount = 7;
            }

            // Three queries over WorkOrder, one per series. Each gains one COUNT column per step
            // of the loop below.
            SelectQueryImpl requestDateQry = new SelectQueryImpl(Table.getTable("WorkOrder"));
            SelectQueryImpl requestCompQry = new SelectQueryImpl(Table.getTable("WorkOrder"));
            SelectQueryImpl overdueCompQry = new SelectQueryImpl(Table.getTable("WorkOrder"));
            Long weekStartTime;
            Long weekEndTime;
            weekStartTime = fromTime;
            Criteria  requestDateCriteria=null,requestCompCriteria=null,overdueCompCriteria=null;
            GregorianCalendar monthCal = new GregorianCalendar();
            monthCal.setTimeInMillis(weekStartTime);
            // The user's week-start setting, shifted by one, sets the calendar's first day of the
            // week.
            String weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
            Integer x = new Integer(weekStartDay);
            monthCal.setFirstDayOfWeek(x + 1);
           
            // Counts the columns added, starting at 1. The result transformers read columns 1 to
            // colCount - 1, so after the loop it is one more than the number of columns per query.
            AtomicInteger colCount = new AtomicInteger(1);
            // Walks the period in steps of dayCount days, adding one column per step and clipping
            // the last step at toTime. A week starting on Sunday gives seven columns labelled Sun
            // to Sat.
            while (weekStartTime < toTime) {
                monthCal.setTimeInMillis(weekStartTime);
                String timeZone = null;
                try {
                    // The user's time zone is looked up on every step. If the lookup fails, the
                    // calendar keeps its previous zone.
                    timeZone = ResourcesUtil.getInstance().getUserTimeZone(apiRequest.userId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (timeZone != null) {
                    monthCal.setTimeZone(TimeZone.getTimeZone(timeZone));
                }
               
                    // The weekday number 1..7 names daily columns. For month periods it is
                    // replaced by the running column number, which gives Week 1, Week 2 and so on.
                    cnt = monthCal.get(Calendar.DAY_OF_WEEK);
                
                if (dayCount > 1) {
                    cnt = colCount.intValue();
                }
                // Adding days with the calendar, in the user's zone, keeps each step on
                // calendar-day boundaries.
                monthCal.add(Calendar.DATE, dayCount);
                weekEndTime = monthCal.getTimeInMillis();
                if(weekEndTime > toTime) {
                    weekEndTime = toTime;
                }
                CaseExpression date_Expr = new CaseExpression(getColumnName(type, cnt));
                // A column counts requests created from weekStartTime up to weekEndTime - 1. A
                // request created exactly at weekEndTime therefore falls into the next column.
                Criteria requestDate_Crit = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), weekStartTime, 4);
                requestDate_Crit = requestDate_Crit.and(new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), weekEndTime - 1l, 6));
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

                // The overdue series buckets by DUEBYTIME; the overdue flag itself is applied only
                // in the query-wide criteria.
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
                
                // The next step starts exactly where this one ended, so the buckets do not
                // overlap.
                weekStartTime = weekEndTime;
                colCount.incrementAndGet();
            }

            Join join = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
            Join join1 = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
            // Only parent work orders count, in all three queries.
            Criteria isparent_crit = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, 0);
            requestDateQry.addJoin(join);
            requestDateQry.addJoin(join1);
            
            // Query-wide period filters narrow the rows scanned; the CASE columns then split those
            // rows into buckets.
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
            
            // Overdue query: due within the period and currently flagged overdue.
            Criteria isoverDue_crit = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true, 0);
            Criteria dueByTimeCrit = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), toTime, 6)
          				  .and(new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), fromTime, 4));
            overdueCompCriteria = dueByTimeCrit.and(isoverDue_crit.and(isparent_crit));
            
          
            Criteria dashboardQueueCrit = HdDashBoardQueryUtil.getInstance().getSupportGroupCritForSQL(false, new ArrayList(queueMap.values()), siteId);
            // Requesters get the requester scope added to the group criteria. Other users get site
            // and role restrictions instead.
            if (UserAdminUtil.getInstance().isRequester(apiRequest.userId)) {
    			Criteria requesterScopedCrit = HdDashBoardQueryUtil.getInstance().getRequesterScopedWorkOrderCriteria(false);
    			if (requesterScopedCrit != null && dashboardQueueCrit != null) {
    				dashboardQueueCrit = dashboardQueueCrit.and(requesterScopedCrit);
    			} else if (requesterScopedCrit != null) {
    				dashboardQueueCrit = requesterScopedCrit;
    			}       	
            } else {
                if (siteId != null) {
                    // Id -1 selects requests with no site.
                    if (siteId.equals("-1")) {
                        Criteria site_crit = new Criteria(Column.getColumn("WorkOrder", "SITEID"), null, 0);
                        requestDateCriteria = requestDateCriteria.and(site_crit);
                        requestCompCriteria = requestCompCriteria.and(site_crit);
                        overdueCompCriteria = overdueCompCriteria.and(site_crit);
                    } else if (siteId.equals("-2")) {
                        if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                            // The account id is read from MSPThreadLocal under the key "1" and
                            // must parse as a long.
                            siteHash = MSPFactory.getAccountUtil().getSitesForAccount(new Long((String)MSPThreadLocal.get().get("1")), apiRequest.userId);
                            ArrayList<Long> site_Ids = new ArrayList<>();
                            Iterator it = siteHash.keySet().iterator();
                            while (it.hasNext()) {
                                site_Ids.add((Long) it.next());
                            }
                            if (site_Ids.size() > 0) {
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
                                // No sites for the account: only a user with
                                // ViewRequestsNotInAnySite gets the no-site condition. Anyone else
                                // gets no site condition at all.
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
                            if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq", userId)
                                    && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq", userId)) {
                                // site_crit stays null for a user holding either scoped role, and
                                // that null is passed on to each and call.
                                site_crit = HdSelectQueryUtil.getInstance().getSiteCriteria(userId, "WorkOrder", "SITEID");
                            }
                            requestDateCriteria = requestDateCriteria.and(site_crit);
                            requestCompCriteria = requestCompCriteria.and(site_crit);
                            overdueCompCriteria = overdueCompCriteria.and(site_crit);
                        }
                    } else if (siteId.equals("0")) {
                        if (ServiceDeskUtil.isMSPLicense()) {
                            Long mspAccountId = new Long((String)MSPThreadLocal.get().get("1"));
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
                        // Any other id restricts SITEID to that site id, passed as the string.
                        Criteria site_crit4 = new Criteria(Column.getColumn("WorkOrder", "SITEID"), siteId, 0);
                        requestDateCriteria = requestDateCriteria.and(site_crit4);
                        requestCompCriteria = requestCompCriteria.and(site_crit4);
                        overdueCompCriteria = overdueCompCriteria.and(site_crit4);
                    }
                }
                // Restricted access adds role restrictions to each of the three criteria through
                // DashBoardQueryUtil.
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                        requestDateCriteria=DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(requestDateCriteria, false);
                        requestCompCriteria=DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(requestCompCriteria, false);
                        overdueCompCriteria=DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(overdueCompCriteria, false);
                }
            }
           
            // The group criteria, which may be null, is combined last in both the requester and
            // the non-requester paths.
            requestDateCriteria = requestDateCriteria.and(dashboardQueueCrit);
            requestCompCriteria = requestCompCriteria.and(dashboardQueueCrit);
            overdueCompCriteria  = overdueCompCriteria.and(dashboardQueueCrit);
            requestDateQry.setCriteria(requestDateCriteria);
            requestCompQry.setCriteria(requestCompCriteria);
            overdueCompQry.setCriteria(overdueCompCriteria);

            // Helpdesk criteria are added before each query is turned into SQL text.
            MDHSettings.getInstance().updateHelpdeskCriteria(requestDateQry);
            MDHSettings.getInstance().updateHelpdeskCriteria(requestCompQry);
            MDHSettings.getInstance().updateHelpdeskCriteria(overdueCompQry);
            
            String requestDateQry_strsq = RelationalAPI.getInstance().getSelectSQL(requestDateQry);
            String requestCompQry_strsq = RelationalAPI.getInstance().getSelectSQL(requestCompQry);
            
            String overdueCompQry_strsq = RelationalAPI.getInstance().getSelectSQL(overdueCompQry);
            // Reads the single result row: one count per column, the column names as labels, and
            // their sum in count. For example, columns Sun to Sat with 2, 0, 5, 1, 0, 0, 3 give
            // the created list [2, 0, 5, 1, 0, 0, 3] and a count of 11.
            HashMap requestCreatedMap = (HashMap) SDQueryExecutor.execQuery(requestDateQry_strsq, new SDQueryExecutor.SDDataSetTransformer<HashMap>() {
                public HashMap transform(DataSet ds) throws SQLException {
                    HashMap hMap = new HashMap();
                    ArrayList createdList = new ArrayList();
                    ArrayList createdListCN = new ArrayList();
                    Integer count = 0;
                    while (ds.next()) {
                        for (int i = 1; i < colCount.intValue(); i++) {
                            // The value goes through its text form, so any numeric type the driver
                            // returns is accepted.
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
                        // count2 holds only the last column's value, not a sum.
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
            // One point per column. The bounds for slot i come from the start and end maps at the
            // same index, which match the five week slots and seven day slots built above.
            for (i = 0; i < createdList.size(); i++) {
            	String criteria = null;
                Long count_value = (Long) createdList.get(i);
                String label = (String) createdListCN.get(i);
                if(site_criteria != null){
                	// The bounds are quoted strings here; the inflow builder writes them as bare
                	// numbers.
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
            // Series names are localised: inbound, completed and overdue.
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
           
            // Overdue points use the all-requests view, since the overdue drill-down carries its
            // own is_overdue condition.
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
			// Requester view names are loaded first, as in the other builders.
			HashMap<String,String> requesterFilters=getRequesterFilterView();

			Long accountId=WebClientUtil.getAccountId();
			// Days per month for the year columns. Its February entry may be raised to 29 in the
			// loop; the array belongs to this call only.
			int monthDaysCount[] = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
			String type = "last_month";

			if(apiRequest.inputData.getInputJSON() != null)
			{
				JSONObject inputJson = apiRequest.inputData.getInputJSON();
				site = inputJson.optJSONArray("site");
				group = inputJson.optJSONArray("group");
				type = inputJson.optString("type");
			}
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
					String queuename = (String)groupHash.get(id);

					queueMap.put(id, queuename);
				}
			}

			boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");

			// Same site default as the summary builder: -2 for restricted non-admins, otherwise 0.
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
			// Month periods use the same five-slot layout as the summary builder.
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
				// End times come from a second walk from the same start, so each month's end
				// equals the next month's start. For January starting at F, the end is F + 31
				// days.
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
			fromTime=start_time;
			toTime=end_time;

			// Caps the period end at today 23:59:59 in the user's zone, so future days of
			// this_week, this_month or this_year get no columns.
			GregorianCalendar currentDay = new GregorianCalendar();
			String timeZone = null;
			try{
				timeZone = ResourcesUtil.getInstance().getUserTimeZone(apiRequest.userId);
			} catch(Exception e){
				e.printStackTrace();
			}
			if(timeZone != null){
				currentDay.setTimeZone(TimeZone.getTimeZone(timeZone));
			}
			// Hour, minute and second are set; milliseconds keep their current value.
			currentDay.set(currentDay.get(Calendar.YEAR), currentDay.get(Calendar.MONTH), currentDay.get(Calendar.DATE), 23, 59, 59);

			if(currentDay.getTimeInMillis() < toTime){
				toTime = currentDay.getTimeInMillis();
			}

			int cnt = 1;
			int dayCount = 1;
			// Month and year periods step in 7-day units; for year periods the step is then
			// replaced by each month's length in the loop.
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
			// The week starts on Sunday here, whereas the summary builder uses the user's setting.
			cal.setFirstDayOfWeek(Calendar.SUNDAY);
			AtomicInteger colCount = new AtomicInteger(1);

			while(weekStartTime < toTime)
			{
				cal.setTimeInMillis(weekStartTime);
				if(timeZone != null){
					cal.setTimeZone(TimeZone.getTimeZone(timeZone));
				}
				cnt = cal.get(Calendar.DAY_OF_WEEK);
				// Rolling periods and month or year periods label by running column number;
				// calendar weeks label by weekday.
				if(type.equals("last_7_days") || type.equals("last_30_days") || dayCount > 1)
				{
					cnt = colCount.intValue();
				}
				// For years, column n steps by the length of month n, counted from 1. Columns
				// therefore line up with months only when the period starts on 1 January; in a
				// leap year, column 2 steps 29 days.
				if (type.endsWith("year"))
				{
					dayCount = monthDaysCount[cnt-1];
					if(cnt == 2){
						int year = cal.get(Calendar.YEAR);
						if(cal.isLeapYear(year)) {
							dayCount = dayCount + 1;
							monthDaysCount[cnt-1] = dayCount;
						}
					}
				}
				cal.add(Calendar.DATE,dayCount);
				long weekEndTime = cal.getTimeInMillis();
				if(weekEndTime > toTime)
				{
					weekEndTime = toTime;
				}

				String displayColumnExpression=null;
				// Rolling-day columns are labelled with the column's start date, formatted for the
				// user, instead of a weekday.
				if(type.equals("last_7_days") || type.equals("last_30_days") ){

					GregorianCalendar date = new GregorianCalendar();
					date.setTimeInMillis(weekStartTime);
					displayColumnExpression =  ServiceDeskUtil.getInstance().getDateAsString(apiRequest.userId, weekStartTime, null, true);

				}else{
					// Other periods take their label from getColumnName: Week n, a month name, or
					// a weekday.
					displayColumnExpression =  getColumnName(type, cnt);
				}

				CaseExpression date_Expr=new CaseExpression(displayColumnExpression);
				Criteria requestDate_Crit = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), weekStartTime, 4);
				requestDate_Crit = requestDate_Crit.and(new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), weekEndTime - 1, 6));
				date_Expr.addWhen(requestDate_Crit, new Integer(1));
				Column requestDateColumn = Column.createFunction("COUNT", new Object[]{date_Expr});
				requestDateColumn.setColumnName("CREATEDTIME");
				requestDateColumn.setType(1);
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
				// Backlog column: CREATEDTIME and RESOLVEDTIME are compared with the bucket end,
				// or RESOLVEDTIME is 0. The drill-down below states this as created_time LTE end
				// and resolved_time greater than end, or 0.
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
				
				// The next bucket starts at this bucket's clipped end.
				weekStartTime = weekEndTime;
				colCount.incrementAndGet();
			}
			
			Join join =new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);

			Join join1 =new Join("WorkOrder","WorkOrder_Queue",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
			Criteria isparent_crit=new Criteria(Column.getColumn("WorkOrder","ISPARENT"),true,0);
			requestCreateQry.addJoin(join);
			requestCreateQry.addJoin(join1);
			// Created and completed queries are limited to the period; the CASE columns then split
			// the rows into buckets.
			Criteria createdTimeCrit= new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), toTime,6).and(new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), fromTime,4));
			requestCreateCriteria = createdTimeCrit.and(isparent_crit);
			requestCompQry.addJoin(join);
			requestCompQry.addJoin(join1);
			Criteria completedTImeCrit= new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), toTime,6).and(new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), fromTime,4));
			requestCompCriteria = completedTImeCrit.and(isparent_crit);
			CarryForwardCompQry.addJoin(join);
			CarryForwardCompQry.addJoin(join1);
			// Backlog has no period filter of its own, only the parent condition plus site, role
			// and group criteria. This lets it count requests created before the period.
			carryForwardCriteria = isparent_crit;
			
			Criteria dashboardQueueCrit=HdDashBoardQueryUtil.getInstance().getSupportGroupCritForSQL(false, new ArrayList<String>(queueMap.values()), siteId);
			// Requesters get the requester scope; other users get site and role criteria, in the
			// same branches as the summary builder.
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
					if(siteId.equals("-1"))
					{
						Criteria site_crit = new Criteria(Column.getColumn("WorkOrder", "SITEID"), null, 0);
						requestCreateCriteria=requestCreateCriteria.and(site_crit);
						requestCompCriteria=requestCompCriteria.and(site_crit);
						carryForwardCriteria=carryForwardCriteria.and(site_crit);
					} else if(siteId.equals("-2")) {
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
							if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq",userId) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq",userId))   
							{
								site_crit=HdSelectQueryUtil.getInstance().getSiteCriteria(userId, "WorkOrder", "SITEID");
							}
							requestCreateCriteria=requestCreateCriteria.and(site_crit);
							requestCompCriteria=requestCompCriteria.and(site_crit);
							carryForwardCriteria=carryForwardCriteria.and(site_crit);
						}
					} else if(siteId.equals("0")) {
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
						Criteria site_crit=new Criteria(Column.getColumn("WorkOrder","SITEID"),siteId,0);
						requestCreateCriteria=requestCreateCriteria.and(site_crit);
						requestCompCriteria=requestCompCriteria.and(site_crit);
						carryForwardCriteria=carryForwardCriteria.and(site_crit);
					}
				}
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

			// Helpdesk criteria are added to each query before its SQL text is generated.
			MDHSettings.getInstance().updateHelpdeskCriteria(requestCreateQry);
			MDHSettings.getInstance().updateHelpdeskCriteria(requestCompQry);
			MDHSettings.getInstance().updateHelpdeskCriteria(CarryForwardCompQry);

			String requestCreateQry_strsq=RelationalAPI.getInstance().getSelectSQL(requestCreateQry);
			String requestCompQry_strsq=RelationalAPI.getInstance().getSelectSQL(requestCompQry);
			String CarryForwardCompQry_strsq=RelationalAPI.getInstance().getSelectSQL(CarryForwardCompQry);

			// Same single-row read as the summary builder: counts per column, the column names as
			// labels, and their sum.
			HashMap requestCreatedMap = (HashMap)SDQueryExecutor.execQuery(requestCreateQry_strsq, new SDQueryExecutor.SDDataSetTransformer<HashMap>() {
				@Override
				public HashMap transform(DataSet ds) throws SQLException {
					HashMap hMap = new HashMap();
					ArrayList createdList = new ArrayList();
					ArrayList createdListCN = new ArrayList();
					Integer count =0;
					while(ds.next())
					{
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
						// count2 keeps the last column's backlog, not a sum.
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
				// The sum is read but not placed in the widget.
				Object count =requestCreatedMap.get("count").toString();

				JSONArray dataSet1 = new JSONArray();
				JSONObject allRequestsFilter = new JSONObject();
				allRequestsFilter.put("name",isTechnician ? "All_Requests" : requesterFilters.get("All_Requests"));
				for (int i =0 ; i<createdList.size(); i++)  
				{
					String criteria=null;

					Long count_value=((Long)createdList.get(i));
					String label=(String)createdListCN.get(i);
					if(site_criteria!=null)
					{
						// Bounds are written as bare numbers. For year periods the start map is
						// keyed by month number, which matches the column index only when the
						// period begins in January.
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
				// The completed series uses the All_Completed view, or its requester mapping, and
				// resolved_time bounds.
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
						// In the backlog drill-down, the resolved_time is 0 condition is nested as
						// an or child of the greater-than condition.
						criteria="["+site_criteria+",{\"field\":\"created_time\",\"condition\":\"LTE\",\"logical_operator\":\"and\",\"value\":"+endtime_map.get(i)+"},{\"field\":\"resolved_time\",\"condition\":\"greater than\",\"logical_operator\":\"and\",\"value\":"+endtime_map.get(i)+",\"children\":[{\"field\":\"resolved_time\",\"condition\":\"is\",\"logical_operator\":\"or\",\"value\":0}]}]";
					} else {
						criteria="[{\"field\":\"created_time\",\"condition\":\"LTE\",\"logical_operator\":\"and\",\"value\":"+endtime_map.get(i)+"},{\"field\":\"resolved_time\",\"condition\":\"greater than\",\"logical_operator\":\"and\",\"value\":"+endtime_map.get(i)+",\"children\":[{\"field\":\"resolved_time\",\"condition\":\"is\",\"logical_operator\":\"or\",\"value\":0}]}]";
					}
					JSONObject dataObj = new JSONObject();
					dataObj.put("label",label);
					dataObj.put("value",count_value);
					dataObj.put("criteria",criteria);
					dataObj.put("filter_by",allRequestsFilter);
					dataSet3.put(dataObj);
					
				}
				JSONObject data3 = new JSONObject();
				// Series names are localised: created, completed and backlog.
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

	/**
	 * Maps a period type and a column number to a column label. Month periods give Week n, year
	 * periods give a month name, and other periods give a weekday short name for 1..7. Anything
	 * that fits none of these gives a single space.
	 */
	private String getColumnName(String type, int count) throws Exception {

		// Month names are looked up in the resource bundle on every call.
		String[] monthNames = {SDResourceBundle.getI18nMsg("sdp.Jan"), SDResourceBundle.getI18nMsg("sdp.Feb"), SDResourceBundle.getI18nMsg("sdp.Mar"), SDResourceBundle.getI18nMsg("sdp.Apr"), SDResourceBundle.getI18nMsg("sdp.May"), SDResourceBundle.getI18nMsg("sdp.Jun"), SDResourceBundle.getI18nMsg("sdp.Jul"), SDResourceBundle.getI18nMsg("sdp.Aug"), SDResourceBundle.getI18nMsg("sdp.Sep"), SDResourceBundle.getI18nMsg("sdp.Oct"), SDResourceBundle.getI18nMsg("sdp.Nov"), SDResourceBundle.getI18nMsg("sdp.Dec")};
		if (type.equals("this_month") || type.equals("last_month")) {
			return SDResourceBundle.getI18nMsg("sdp.reports.customReport.week") + " " + count;
		} else if (type.endsWith("year")) {
			// Column n, counted from 1, gives month name n - 1, so column 1 is January.
			return monthNames[count - 1];
		} else if (type.endsWith("last_20_days")) {
			// Types ending in last_20_days index the month names with the count directly, without
			// subtracting one.
			return monthNames[count];
		} else {
			String[] days = {SDResourceBundle.getI18nMsg("sdp.days.short.sun"), SDResourceBundle.getI18nMsg("sdp.days.short.mon"), SDResourceBundle.getI18nMsg("sdp.days.short.tue"), SDResourceBundle.getI18nMsg("sdp.days.short.wed"), SDResourceBundle.getI18nMsg("sdp.days.short.thu"), SDResourceBundle.getI18nMsg("sdp.days.short.fri"), SDResourceBundle.getI18nMsg("sdp.days.short.sat")};
			// A count outside 1..7, for example 9, falls through to the blank label.
			if ((count > 0) && (count <= 7)) {
				return days[count - 1];
			}
		}
		return " ";
	}

	/**
	 * Same as the two-argument form with a null widget name, so group conditions keep the plain
	 * group field.
	 */
	private JSONObject getListInfoForRequestWidgets(APIRequest apiRequest) throws Exception {
		return getListInfoForRequestWidgets(apiRequest, null);
	}

	/**
	 * Builds the base list info for request widgets: paging 1..100, total count on, and
	 * search_criteria holding the site and group conditions. A site_criteria_as_str key holds the
	 * same filter as text for the drill-down criteria. Callers read and remove that key before
	 * calling the API. It throws when an explicitly chosen site is not accessible.
	 */
	private JSONObject getListInfoForRequestWidgets(APIRequest apiRequest, String widgetName) throws Exception {
		String siteStr = null;
		JSONArray group = null;
		JSONArray site = null;
		if (apiRequest.inputData.getInputJSON() != null) {
			JSONObject inputJson = apiRequest.inputData.getInputJSON();
			site = inputJson.optJSONArray("site");
			group = inputJson.optJSONArray("group");
		}
		// Only the first site is used, and its id must be numeric.
		if (site != null && !site.isEmpty() && site.length() > 0) {
			JSONObject siteObj = (JSONObject) site.get(0);
			Long site_id = siteObj.getLong("id");
			siteStr = site_id.toString();
		}

		// No site chosen: -2 when sites are enabled, otherwise -1. This differs from the SQL
		// builders, which choose between -2 and 0.
		if (siteStr == null || siteStr != null && siteStr.equals("null") || siteStr == "") {
			if (ServiceDeskUtil.getInstance().isSiteEnabled()) {
				siteStr = "-2";
			} else {
				siteStr = "-1";
			}
		}

		HashMap<Long, String> queueMap = new HashMap<Long, String>();
		if (group != null && !group.isEmpty() && group.length() > 0) {
			// For -2, groups are named through QueueUtil and matched by name. For any other site
			// they are matched by id, with empty names.
			if (siteStr.equals("-2")) {
				Hashtable groupHash = QueueUtil.getInstance().getAllQueues();
				for (int i = 0; i < group.length(); i++) {
					JSONObject jObj = (JSONObject) group.get(i);
					Long id = jObj.getLong("id");
					String queuename = (String) groupHash.get(id);
					queueMap.put(id, queuename);
				}
			} else {
				for (int i = 0; i < group.length(); i++) {
					JSONObject jObj = (JSONObject) group.get(i);
					Long id = jObj.getLong("id");
					queueMap.put(id, "");

				}
			}
		}

		// Throws SDPAPIException(4002) for an explicit site the user may not access, before any
		// list info is built.
		String site_criteria = getSiteGroupCriteriaAsString(siteStr, queueMap, widgetName);

		JSONObject listInfo = new JSONObject();
		listInfo.put("start_index", 1);
		listInfo.put("end_index", 100);
		listInfo.put("row_count", 100);
		listInfo.put("get_total_count", true);

		JSONArray searchCriteria = new JSONArray();
		// Null for 0, -2 and, when sites are disabled, -1, so no site condition is added.
		JSONObject site_crit = getSiteCriteriaAsJsonObject(siteStr);
		if (site_crit != null) {
			searchCriteria.put(site_crit);
		}
		// Group conditions are added only when groups were chosen.
		if (queueMap != null && !queueMap.isEmpty() && queueMap.size() > 0) {
			JSONObject group_crit = getGroupJsonCriteria(siteStr, queueMap, widgetName);
			if (group_crit != null) {
				searchCriteria.put(group_crit);
			}

		}

		listInfo.put("search_criteria", searchCriteria);
		listInfo.put("site_criteria_as_str", site_criteria);
		return listInfo;
	}

	/**
	 * Returns the site and group filter as one or two comma-separated JSON condition objects with
	 * no surrounding brackets, ready to splice into criteria text, or null when there is no
	 * filter. For example, site 5 with groups 3 and 9 gives site.id is 5 followed by group.id in
	 * [3, 9]. Widget names in olaWidgetNames switch the group field to ola_group.
	 */
	private String getSiteGroupCriteriaAsString(String siteStr, HashMap<Long, String> queueMap, String widgetName) throws Exception {
		String site_criteria = null;
		String groupParamKey = "group";
		if (widgetName != null && olaWidgetNames.contains(widgetName)) {
			groupParamKey = "ola_group";
		}
		// Ids 0 and -2, and -1 when sites are disabled, give no site condition. Id -1 with sites
		// enabled gives site is null.
		if ((((siteStr != null && siteStr.trim().equals("0")) || siteStr.equals("-2")) || (siteStr.equals("-1") && !ServiceDeskUtil.getInstance().isSiteEnabled()))) {
			site_criteria = null;
		} else if (siteStr.equals("-1")) {
			site_criteria = "{\"field\": \"site\",\"condition\":\"is\",\"value\": null,\"logical_operator\": \"and\"}";
		} else {
			// An explicit site id is checked against the user's access before use. A non-numeric
			// id fails in parseLong first.
			if (!ServiceDeskUtil.getInstance().isUserCanAccessSite(Long.parseLong(siteStr))) {
				throw new SDPAPIException(4002);
			}
			site_criteria = "{\"field\": \"site.id\",\"condition\":\"is\",\"value\": " + siteStr + ",\"logical_operator\": \"and\"}";
		}

		// Fails with NumberFormatException when the site id is not numeric
		Long.valueOf(siteStr);
		String group_criteria = null;
		// For 0 and -2, groups are listed by name; otherwise by id. Both lists are written with
		// ArrayList.toString, for example [3, 9] for ids.
		if (((siteStr != null && siteStr.trim().equals("0")) || siteStr.equals("-2")) && (queueMap != null && !queueMap.isEmpty() && queueMap.size() > 0)) {
			ArrayList<String> groupNamesList = new ArrayList(queueMap.values());
			group_criteria = "{\"field\": \"" + groupParamKey + ".name\",\"condition\": \"in\",\"values\": " + groupNamesList + ",\"logical_operator\": \"and\"}";
		} else if (queueMap != null && !queueMap.isEmpty() && queueMap.size() > 0) {
			ArrayList<Long> groupIDList = new ArrayList(queueMap.keySet());
			group_criteria = "{\"field\": \"" + groupParamKey + ".id\",\"condition\": \"in\",\"values\": " + groupIDList + ",\"logical_operator\": \"and\"}";
		}
		// The site and group parts are joined with a comma, or the group part is used alone.
		if (site_criteria != null && group_criteria != null) {
			site_criteria = site_criteria + "," + group_criteria;
		} else if (group_criteria != null) {
			site_criteria = group_criteria;
		}
		return site_criteria;
	}


	/**
	 * Builds the group condition for list-API criteria. It matches by name, with values from
	 * queueMap, when siteId is -2, and by id otherwise. OLA widgets use ola_group fields. siteId
	 * must not be null.
	 */
	private JSONObject getGroupJsonCriteria(String siteId, HashMap<Long, String> queueMap, String widgetName) throws Exception {
		JSONObject group_crit = new JSONObject();
		String groupParamKey = "group";
		if (widgetName != null && olaWidgetNames.contains(widgetName)) {
			groupParamKey = "ola_group";
		}
		// The field starts as the id field and is overwritten with the name field in the -2
		// branch.
		group_crit.put("field", groupParamKey+".id");
		group_crit.put("condition", "in");
		group_crit.put("logical_operator", "and");
		if (siteId.equals("-2")) {
			group_crit.put("field", groupParamKey+".name");
			ArrayList<String> groupNamesList = new ArrayList(queueMap.values());
			group_crit.put("values", groupNamesList);
		} else {
			ArrayList<Long> groupIDList = new ArrayList(queueMap.keySet());
			group_crit.put("values", groupIDList);
		}
		return group_crit;
	}

	/**
	 * Maps each system view name used by the builders to the view a requester should see, based on
	 * the current user's UserManager role in this helpdesk. The defaults are the plain requester
	 * views. Roles 1, 2, 3 (only with an MSP licence) and 4 switch to the Department, Site,
	 * Account and All sets of view names. No UserManager row, or any other role, keeps the
	 * defaults.
	 */
	public HashMap getRequesterFilterView() throws Exception {
		Long userID = ServiceDeskUtil.getInstance().getUserId();

		HashMap<String, String> requester_filters = new HashMap<String, String>();
		requester_filters.put("Unassigned_System", "Open_Requester");
		requester_filters.put("Overdue_System_Today", "All_Pending_Requester");
		requester_filters.put("Open_System", "Open_Requester");
		requester_filters.put("Overdue_System", "Overdue_Requester");
		requester_filters.put("All_Requests", "All_Requester");
		requester_filters.put("All_Completed", "All_Completed_Requester");
		requester_filters.put("Onhold_System", "Onhold_Requester");

		// Looks up the current user's UserManager row in the current helpdesk.
		Criteria crDept = new Criteria(Column.getColumn("UserManager", "USERID"), userID, 0);
		crDept = crDept.and(Column.getColumn("UserManager", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
		DataObject deptDO = DataAccessUtil.getInstance().get("UserManager", crDept);
		if (!deptDO.isEmpty()) {
			// MANAGERROLE must be non-null; its value selects the set of view names.
			Integer managerRole = (Integer) deptDO.getFirstValue("UserManager", "MANAGERROLE");
			if (managerRole.intValue() == 1) {
				requester_filters.put("Unassigned_System", "Open_Department");
				requester_filters.put("Overdue_System_Today", "Pending_Department");
				requester_filters.put("Open_System", "Open_Department");
				requester_filters.put("Overdue_System", "Overdue_Department");
				requester_filters.put("All_Requests", "All_Department");
				requester_filters.put("All_Completed", "Completed_Department");
				requester_filters.put("Onhold_System", "Onhold_Department");
			} else {
				if (managerRole.intValue() == 2) {
					requester_filters.put("Unassigned_System", "Open_Site");
					requester_filters.put("Overdue_System_Today", "Pending_Site");
					requester_filters.put("Open_System", "Open_Site");
					requester_filters.put("Overdue_System", "Overdue_Site");
					requester_filters.put("All_Requests", "All_Site");
					requester_filters.put("All_Completed", "Completed_Site");
					requester_filters.put("Onhold_System", "Onhold_Site");
				} else {
					// Role 3 applies only with an MSP licence. Without that licence, a role-3
					// manager keeps the requester defaults.
					if (ServiceDeskUtil.getInstance().isMSPLicense() && managerRole.intValue() == 3) {
						requester_filters.put("Unassigned_System", "Open_Account");
						requester_filters.put("Overdue_System_Today", "Pending_Account");
						requester_filters.put("Open_System", "Open_Account");
						requester_filters.put("Overdue_System", "Overdue_Account");
						requester_filters.put("All_Requests", "All_Account");
						requester_filters.put("All_Completed", "Completed_Account");
						requester_filters.put("Onhold_System", "Onhold_Account");
					} else if (managerRole.intValue() == 4) {
						requester_filters.put("Unassigned_System", "Open_All");
						requester_filters.put("Overdue_System_Today", "Pending_All");
						requester_filters.put("Open_System", "Open_All");
						requester_filters.put("Overdue_System", "Overdue_All");
						requester_filters.put("All_Requests", "Requests_All");
						requester_filters.put("All_Completed", "Completed_All");
						requester_filters.put("Onhold_System", "Onhold_All");
					}
				}
			}
		}
		return requester_filters;
	}
}
