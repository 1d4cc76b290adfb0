/*
 * Builds, without running them, the SelectQueryImpl objects used when choosing a technician for a
 * work order. getSelectQueryForUnAvailTech yields the technicians on leave on a due date, and the
 * two eligibility builders take a set of unavailable technicians plus an excluded list to filter
 * either a queue's members or a site's active users. getSelectQueryForLoadBalancing ranks a given
 * set of technicians by their count of pending parent requests. One shared instance comes from
 * getInstance, and each call returns a fresh query for the caller to execute.
 */
package com.calvodex.servicedesk.query.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * This class builds the SelectQuery objects used to pick eligible technicians
 */
public class WorkOrderSelectQueryUtil {

    private ResourcesUtil rUtil = ResourcesUtil.getInstance();
    /**
     * Lazily created singleton, set only inside the synchronized getInstance.
     */
    private static WorkOrderSelectQueryUtil util = null;
    private Logger logger = Logger.getLogger(WorkOrderSelectQueryUtil.class.getName());

    public WorkOrderSelectQueryUtil() throws Exception{

    }

    /**
     * Synchronized so concurrent first calls cannot create two instances; every later call returns
     * the cached one.
     */
    public static synchronized WorkOrderSelectQueryUtil getInstance() throws Exception{
        if(util == null){
            util = new WorkOrderSelectQueryUtil();
        }

        return util;
    }

    public SelectQueryImpl getSelectQueryForEligQTech(Long queueID,HashSet unAvailableTechs,ArrayList excludedTechs) throws Exception{
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Queue_Technician"));
        //# Select * from Queue_Technician where QUEUEID = (queueId) and TECHNICIANID ##(Eligible technicians)##
        Criteria queueTechCr= new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), queueID,0);
        // Each non-empty collection adds one more TECHNICIANID condition joined with AND; empty
        // collections add nothing, so with both empty the query returns every row for the queue.
        if(unAvailableTechs.isEmpty() == false){
            queueTechCr = queueTechCr.and(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), unAvailableTechs.toArray(), 9));
        }

        if(excludedTechs.isEmpty() == false){
            queueTechCr = queueTechCr.and(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), excludedTechs.toArray(), 9));
        }

        sq.addSelectColumn(Column.getColumn("Queue_Technician", "*"));
        sq.setCriteria(queueTechCr);

        logger.log(Level.FINE, "Returning selectquery from getSelectQueryForEligQTech:: {0}", sq);

        return sq;
    }
    
     public SelectQueryImpl getSelectQueryForEligSiTech(Long siteID,HashSet unAvailableTechs,ArrayList excludedTechs) throws Exception{
         SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
         /*
          * # select * from UserSiteMapping where SITEID = (siteId) 
          * and USERID ##(Eligible technicians)## and the user is active
          */
         
        String[] leftcol={"USERID"};
        String[] rightcol={"USERID"};

        // The join chain reaches PortalUsers so the criteria can require STATUS "ACTIVE", and
        // PortalTechnicians is joined on the portal user's ID.
        sq.addJoin( new Join("UserSiteMapping","SDUser",leftcol,rightcol,2));
        sq.addJoin( new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},1));   
        sq.addJoin( new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},2));
        Criteria siteTechCr= new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteID,0);
        siteTechCr=siteTechCr.and(new Criteria(Column.getColumn("PortalUsers","STATUS"), "ACTIVE",0));
        // Same filtering as in the queue query, applied to UserSiteMapping.USERID instead.
        if(unAvailableTechs.isEmpty() == false){
            siteTechCr = siteTechCr.and(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), unAvailableTechs.toArray(), 9));
        }

        if(excludedTechs.isEmpty() == false){
            siteTechCr = siteTechCr.and(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), excludedTechs.toArray(), 9));
        }

        sq.addSelectColumn(Column.getColumn("UserSiteMapping", "*"));
        sq.setCriteria(siteTechCr);
        logger.log(Level.FINE, "Returning selectquery from getSelectQueryForEligSiTech:: {0}", sq);
        return sq;
    }

    public SelectQueryImpl getSelectQueryForUnAvailTech(Long dueByTime) throws Exception{

        logger.log(Level.INFO,"inside getSelectQueryForUnAvailTech ");
       
        // Reduces dueByTime to midnight of its calendar day in the JVM's default time zone,
        // because LEAVEDATE is compared for equality below.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dueByTime);
        int date = cal.get(Calendar.DATE);
        
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        
        // A new GregorianCalendar starts at the current time, and set() leaves its MILLISECOND
        // field untouched.
        GregorianCalendar gcal = new GregorianCalendar();
        gcal.set(year, month, date, 0, 0, 0);
        long duebydate = gcal.getTimeInMillis();
        // Truncating to whole seconds clears that leftover value, e.g. a midnight timestamp ending
        // in 437 ms becomes one ending in 000, so the result is exactly midnight.
        duebydate = (duebydate/1000)*1000;

        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TechUnavailability"));
     
        String[] leftLeaveIdColumn = {"LEAVEID"};
        String[] rightLeaveIdColumn = {"LEAVEID"};
        Join joinOnLeaveID = new Join("TechUnavailability", "DateUnAvailability", leftLeaveIdColumn, rightLeaveIdColumn, 1);
        sq.addJoin(joinOnLeaveID);
     
        Criteria LeaveOnDueByDate = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"), duebydate, 0);
    
        // Only the technician and leave ids are selected, so a technician appears once per
        // matching leave row.
        sq.addSelectColumn(Column.getColumn("TechUnavailability", "TECHNICIANID"));
        sq.addSelectColumn(Column.getColumn("TechUnavailability", "LEAVEID"));
        sq.setCriteria(LeaveOnDueByDate);

        logger.log(Level.FINE, "Returning selectquery from getSelectQueryForUnAvailTech:: {0}", sq);

        return sq;
    }

    public SelectQueryImpl getSelectQueryForLoadBalancing(Vector eligTechs,Boolean isSTConsidered) throws Exception{
        // Select WorkOrderStates.OWNERID, Count(WorkOrderStates.WORKORDERID) from WorkOrderStates join StatusDefinition join WorkOrder where WorkOrderStates.OWNERID in (eligTechs) and StatusDefinition.ISPENDING = true and WorkOrder.ISPARENT = true group by WorkOrderStates.OWNERID order by the count
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
        String[] leftStatusIdColumn = {"STATUSID"};
        String[] rightStatusIdColumn = {"STATUSID"};
        String[] leftWorkOrderIdColumn = {"WORKORDERID"};
        String[] rightWorkOrderIdColumn = {"WORKORDERID"};
        Range range = new Range(1,0);
        sq.setRange(range);
        Join joinOnStatusID = new Join("WorkOrderStates", "StatusDefinition", leftStatusIdColumn, rightStatusIdColumn, 1);
        sq.addJoin(joinOnStatusID);
        Join joinOnWorkOrderId = new Join("WorkOrderStates", "WorkOrder", leftWorkOrderIdColumn, rightWorkOrderIdColumn, 1);
        sq.addJoin(joinOnWorkOrderId);

		// Grouping by OWNERID turns each owner's matching rows into one count, so a technician
		// with no pending parent request produces no row at all and is absent from the result
		// rather than listed with zero.
		Column ownerColumn = Column.getColumn("WorkOrderStates", "OWNERID");
		List list=new ArrayList(1);
		list.add(ownerColumn);
		GroupByClause gbc = new GroupByClause(list);
		sq.setGroupByClause(gbc);
		//order by the number of pending requests per owner, ascending
		
		Column woIdCount = Column.getColumn("WorkOrderStates", "WORKORDERID").count();
		sq.addSortColumn(new SortColumn(woIdCount,true));
		
        // Rows are limited to owners in eligTechs whose status is pending and whose work order is
        // a parent request.
        Criteria lbCriteria = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), eligTechs.toArray(), 8);
        lbCriteria = lbCriteria.and(new Criteria(Column.getColumn("StatusDefinition","ISPENDING"), true, 0));
        // isSTConsidered is unboxed here, so it must not be null; when true, requests in
        // stop-clock statuses are also left out of each count.
        if(isSTConsidered){
            lbCriteria = lbCriteria.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), false, 0));
        }
        lbCriteria = lbCriteria.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, 0));
        
        sq.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
        sq.addSelectColumn(woIdCount);
        sq.setCriteria(lbCriteria);
        
        // Unlike the other builders, this logs the SQL string produced by RelationalAPI rather
        // than the query object.
        logger.log(Level.FINE, "Returning selectquery from getSelectQueryForLoadBalancing:: {0}",RelationalAPI.getInstance().getSelectSQL(sq));
        return sq;
    }

    public SelectQueryImpl getSelectQueryForQueueTechMapping() throws Exception{
        // Selects every column of every Queue_Technician row with no criteria, giving the whole
        // queue-to-technician mapping.
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Queue_Technician"));

        sq.addSelectColumn(Column.getColumn("Queue_Technician", "*"));

        logger.log(Level.FINE, "Returning selectquery from getSelectQueryForQueueTechMapping:: {0}", sq);
        return sq;
    }
}
