package com.adventnet.servicedesk.query.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.dashboard.query.util.HdDashBoardQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class HdSelectQueryUtil extends SelectQueryUtil {

    private static Logger logger = Logger.getLogger(HdSelectQueryUtil.class.getName());

    /**
     * Matching on userType is exact and case-sensitive. A null or unrecognised type gets an empty
     * list, so no view skips scoping for it.
     */
    public ArrayList getFilterListToSkipScoping(String userType) throws Exception {
        ArrayList<String> list = new ArrayList<String>();
        if ((userType != null)&&(userType.equals("Requester"))) {
            list.add("Open_Requester");
            list.add("Onhold_Requester");
            list.add("All_Pending_Requester");
            list.add("Overdue_Requester");
            list.add("All_Completed_Requester");
            list.add("Closed_Requester");
            list.add("All_Requester");
            list.add("My_Pending_Request_Awaiting_approval");
            list.add("Open_Department");
            list.add("Onhold_Department");
            list.add("Closed_Department");
            list.add("Pending_Department");
            list.add("Completed_Department");
            list.add("All_Department");
            list.add("Overdue_Department");
            list.add("Open_Site");
            list.add("Onhold_Site");
            list.add("Closed_Site");
            list.add("Pending_Site");
            list.add("Completed_Site");
            list.add("All_Site");
            list.add("Overdue_Site");
        } else if ((userType != null)&&(userType.equals("Technician"))) {
            list.add("Open_User");
            list.add("Onhold_User");
            list.add("Overdue_User");
            list.add("All_Pending_User");
            list.add("Due_Today_User");
            list.add("All_Completed_User");
            list.add("All_User");
            list.add("All_Pending_Requests_Tasks_User");
        }
        return list;
    }

    /**
     * Returns true only when both arguments are non-null and userType is "Requester" or
     * "Technician", since any other type yields an empty list.
     */
    public boolean isScopingCanBeSkipped(String viewName, String userType) throws Exception {
        if ((viewName != null) && (userType != null)) {
            ArrayList<String> filters = getFilterListToSkipScoping(userType);
            // View names match the list ignoring case.
            if ((filters.size() > 0) && filters.stream().anyMatch(viewName::equalsIgnoreCase)) {
                return true;
            } else if ((filters.size() > 0)&&(userType.equals("Technician")) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq") && viewName.endsWith("_QUEUE")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bounds the given column of "wo" between values' CURRENTTIME and ENDTIME. The request
     * attribute isOD adds an overdue filter only when it is exactly "true" or "false". Any other
     * value, or none, leaves overdue unfiltered.
     */
    private Criteria getDayCriteria(HttpServletRequest request, HashMap values, String column) {
        Criteria crr_timefactor = null;
        Criteria crit_end_time = new Criteria(Column.getColumn("wo", column), values.get("ENDTIME"), 6);
        Criteria crit_curr_time = new Criteria(Column.getColumn("wo", column), values.get("CURRENTTIME"), 4);
        crr_timefactor = crit_curr_time.and(crit_end_time);
        String isOD = (String) request.getAttribute("isOD");
        if(isOD!=null && "true".equals(isOD)){
            crr_timefactor = crr_timefactor.and(new Criteria(Column.getColumn("wos", "ISOVERDUE"), Boolean.valueOf(true), 0));
        }
        else if(isOD!=null && "false".equals(isOD)){
            crr_timefactor = crr_timefactor.and(new Criteria(Column.getColumn("wos", "ISOVERDUE"), Boolean.valueOf(false), 0));
        }
        return crr_timefactor;
    }

    /**
     * The request is not read here. A row qualifies when CREATEDTIME is compared against ENDTIME
     * and RESOLVEDTIME either passes its own ENDTIME test or passes the test against 0.
     */
    private Criteria getInflowCriteria(HttpServletRequest request, HashMap values) {
        Criteria crr_timefactor = null;
        Criteria crit_base_time1 = new Criteria(Column.getColumn("wo", "CREATEDTIME"), values.get("ENDTIME"), 6);
        Criteria crit_base_time2 = new Criteria(Column.getColumn("wo", "RESOLVEDTIME"), values.get("ENDTIME"), 5).or(new Criteria(Column.getColumn("wo", "RESOLVEDTIME"), Integer.valueOf(0), 6));
        crr_timefactor = crit_base_time1.and(crit_base_time2);
        return crr_timefactor;
    }

    /**
     * This method adds the criteria based on the request parameter for the
     * dashboard columns
     *
     * @param HttpServletRequest request(From where the request parameter can be
     * taken)
     * @param theCrit(criteria to be appended to)
     * @param boolean isAllRequests(flag to describe whether the dashboard is
     * called from ALL record count menu)
     * @param boolean shouldAddStatusCriteria(appends the pending status criteria
     * when no column filter is given)
     */
    private Criteria addFilterCriteriaBasedOnRequest(HttpServletRequest request, Criteria theCrit, boolean isAllRequests, boolean shouldAddStatusCriteria) throws Exception {
        // Same as the five-argument form with shouldApplyOpenCriteria false, so only the
        // pending-status fallback can apply.
        return addFilterCriteriaBasedOnRequest(request, theCrit, isAllRequests, shouldAddStatusCriteria, false);
    }

    /**
     * Precedence is the column filter first, then the Open status, then pending status. At most
     * one is added. If "column" is set but "table" is not, nothing is added at all.
     */
    private Criteria addFilterCriteriaBasedOnRequest(HttpServletRequest request, Criteria theCrit, boolean isAllRequests, boolean shouldAddStatusCriteria, boolean shouldApplyOpenCriteria) throws Exception {
        String crit_col = (String) request.getAttribute("column");
        if (crit_col != null) {
            String crit_val = (String) request.getAttribute("value");
            String crit_table = (String) request.getAttribute("table");
            if (crit_table != null) {
                Long accountID = HdServiceDeskUtil.getInstance().getAccountId();
                String dashBoardSite = HdServiceDeskUtil.getInstance().getUserPreference(accountID.longValue(), "DASHBOARD-SITE");
                // The name-based queue match is used only when all five conditions hold:
                // all-requests view, wo_queue table, a value present, DASHBOARD-SITE unset or "0",
                // and column QUEUEID. The value is parsed as a long, so a non-numeric value
                // throws.
                if ((isAllRequests) && (crit_table.equals("wo_queue")) && (crit_val!=null) && (dashBoardSite == null || dashBoardSite.equals("0")) && (crit_col.equals("QUEUEID"))) {
                    Hashtable allQueuestable = QueueUtil.getInstance().getAllQueues();
                    String queueName= (String)allQueuestable.get(Long.parseLong(crit_val));
                    // Every queue sharing the chosen queue's name is included, not just the one
                    // id. When the lookup returns none, no criterion is added.
                    ArrayList queueIds=QueueUtil.getInstance().getQueuesOfName(queueName);
                    if(queueIds.size() > 0) {
                        // theCrit must be non-null whenever the column attribute is present,
                        // because it is combined here and below without a null check.
                        theCrit = theCrit.and(new Criteria(Column.getColumn(crit_table, crit_col), queueIds.toArray(), 8));
                    }
                }
                else {
                    Criteria colCri=null;
                    if(crit_val!=null){
                        // Non-numeric values throw here. An absent value compares the column
                        // against null instead.
                        colCri = new Criteria(Column.getColumn(crit_table,crit_col),new Long(crit_val),0);
                    }
                    else{
                        colCri = new Criteria(Column.getColumn(crit_table,crit_col),null,0);
                    }
                    theCrit = theCrit.and(colCri);
                }
            }
        }
        else if (shouldApplyOpenCriteria) {
            // Unlike the pending branch, this criterion is built directly, so it is always
            // non-null.
            Long opid = this.getStatusID("Open");
            Criteria open_c = new Criteria(Column.getColumn("wos", "STATUSID"), opid, 0);
            if (open_c != null) {
                if (theCrit == null) {
                    theCrit = open_c;
                }// end of if (theCrit == null)
                else {
                    theCrit = theCrit.and(open_c);
                }
            }// end of if (open_c != null)
        }
        else if (shouldAddStatusCriteria) {
            Criteria open_c = this.getStatusCriteria("pending");
            if (open_c != null) {
                if (theCrit == null) {
                    theCrit = open_c;
                }// end of if (theCrit == null)
                else {
                    theCrit = theCrit.and(open_c);
                }
            }// end of if (open_c != null)
        }// end of if (crit_col != null)
        return theCrit;
    }

    /**
     * Non-technicians get finalCrit back untouched. For technicians the passed finalCrit is
     * discarded and rebuilt from origCrit, with the site criterion added when one exists.
     */
    private Criteria getSiteDashBoradSC(HttpServletRequest request, Criteria origCrit, Criteria finalCrit) throws Exception{
        if(UserAdminUtil.getInstance().isTechnician(ServiceDeskUtil.getInstance().getUserId())){
            Criteria siteCr = HdDashBoardQueryUtil.getInstance().getDashBoardSiteCriteria("wo", "SITEID",request);
            if(siteCr!=null){
                finalCrit = origCrit.and(siteCr);
            }else{
                finalCrit = origCrit;
            }
        }
        return finalCrit;
    }

    /**
     * subSearchStr must be non-null. Values other than "Resolution" and "RequestId" return the
     * query unchanged. Both handled branches restrict results to rows where ISPARENT is true.
     */
    private SelectQuery doAppropriateAdditionsToSQuery(SelectQuery woSqImp, String subSearchStr, Criteria theCrit, String searchStr) throws Exception {

        Criteria crit = new Criteria(Column.getColumn("wo", "ISPARENT"), Boolean.TRUE, 0);
        if (subSearchStr.equals("Resolution")) {
            // The "*" on both sides makes this a substring match on the resolution text.
            searchStr = "*" + searchStr + "*";
            woSqImp.addSelectColumn(Column.getColumn("resoln", "*"));
            String[] baseColWO = {"WORKORDERID"};
            String[] derivedResolution = {"REQUESTID"};
            Join joResolution = new Join("WorkOrder", "RequestResolution", baseColWO, derivedResolution, "wo", "resoln", 1);
            woSqImp.addJoin(joResolution);
            Criteria critResDesc = new Criteria(Column.getColumn("resoln", "RESOLUTION"), searchStr, 2, false);
            // The incoming theCrit is replaced rather than extended.
            theCrit = crit.and(critResDesc);
            woSqImp.setCriteria(theCrit);
        }// end of if (subSearchStr.equals("Resolution"))
        else if (subSearchStr.equals("RequestId")) {
            Criteria cReqId = null;
            try {
                Long requestId = new Long(searchStr);
                cReqId = new Criteria(Column.getColumn("wo", "WORKORDERID"), requestId, 0);
            }// end of try
            catch (Exception nume) {
                // A non-numeric id is only logged. The incoming theCrit, possibly null, is still
                // set as the query criteria.
                logger.log(Level.INFO, "Search is not numeric. {0}", searchStr);
            }// end of catch
            if (cReqId != null) {
                theCrit = crit.and(cReqId);
            }// end of if (cReqId != null)
            woSqImp.setCriteria(theCrit);
        }// end of else if (subSearchStr.equals("RequestId"))
        return woSqImp;
    }

    /**
     * This method will perform query for Notes,Worklog,Resolution and Tags
     *
     * @param subSearchStr(the table that is to be searched)
     * @param searchStr(the search string eg: subject,notes,resolution)
     * @return arraylist of requestIDs
     *
     */
    public ArrayList doAppropriateAdditionsToSQuery(String subSearchStr, String searchStr) throws Exception {
        ArrayList retArrList = new ArrayList();
        if (subSearchStr.equalsIgnoreCase("Notes")) {
            ArrayList notesList = new ArrayList();
            searchStr = "*" + searchStr + "*";
            String tableNameNotes = "Notes";
            Table tbNotes = Table.getTable(tableNameNotes, "notes");
            SelectQuery woSqImpNo = (SelectQuery) new SelectQueryImpl(tbNotes);

            Join workorderNotesJoin = new Join("notes", "WorkOrderNotes", new String[]{"NOTESID"}, new String[]{"NOTESID"}, 2);
            woSqImpNo.addJoin(workorderNotesJoin);

            Column woNotesCol = Column.getColumn("WorkOrderNotes", "WORKORDERID");
            // Distinct keeps each work order once even when several notes on it match.
            woNotesCol = woNotesCol.distinct();
            woNotesCol.setColumnAlias("Notes_WOID");
            woSqImpNo.addSelectColumn(woNotesCol);

            String[] baseColNTech = {"CREATEDBY"};
            String[] derivedColTNotes = {"USER_ID"};
            Join joNotesOwner = new Join("Notes", "AaaUser", baseColNTech, derivedColTNotes, "notes", "aun", 1);
            Criteria critNOName = new Criteria(Column.getColumn("aun", "FIRST_NAME"), searchStr, 2, false);
            Criteria critNOText = new Criteria(Column.getColumn("notes", "NOTESTEXT"), searchStr, 2, false);
            Criteria theCritNotes = (Criteria) critNOName.or(critNOText);
            woSqImpNo.setCriteria(theCritNotes);
            woSqImpNo.addJoin(joNotesOwner);
            Connection cnNotes = null;
            DataSet dsNotes = null;
            try {
                cnNotes = DBUtilities.getInstance().getConnection("Notes Search Operation");
                dsNotes = this.executeSQLQuery(woSqImpNo,cnNotes);
                while (dsNotes.next()) {
                    // Column 1 is the single selected work order id.
                    notesList.add(dsNotes.getValue(1));
                }
                retArrList = notesList;
            }// end of try
            finally {
               // The data set is closed before the connection that produced it.
               DBUtilities.closeQuietly(dsNotes);
               DBUtilities.closeQuietly(cnNotes);
            }// end of finally
        } else if (subSearchStr.equalsIgnoreCase("WorkLog")) {
            ArrayList woLogList = new ArrayList();
            searchStr = "*" + searchStr + "*";
            Table tbRChrg = Table.getTable("ChargesTable");
            SelectQuery woSqImpwoLog = (SelectQuery) new SelectQueryImpl(tbRChrg);
            String[] baseRCID = {"CHARGEID"};
            String[] derivedRCID = {"CHARGEID"};
            Join joRCID = new Join("ChargesTable", "WorkOrderToCharge", baseRCID, derivedRCID, 1);
            woSqImpwoLog.addJoin(joRCID);
            Column woLogCol = Column.getColumn("WorkOrderToCharge", "WORKORDERID");
            // Distinct keeps each work order once even when several charges on it match.
            woLogCol = woLogCol.distinct();
            woLogCol.setColumnAlias("RCHRG_WOID");
            woSqImpwoLog.addSelectColumn(woLogCol);
            String[] baseColRCTech = {"TECHNICIANID"};
            String[] derivedColRCTech = {"USER_ID"};
            Join joRCTech = new Join("ChargesTable", "AaaUser", baseColRCTech, derivedColRCTech, 1);
            woSqImpwoLog.addJoin(joRCTech);

            // A match on either the technician's first name or the charge description qualifies
            // the work order.
            Criteria critRCTechName = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchStr, 2, false);
            Criteria critRCDesc = new Criteria(Column.getColumn("ChargesTable", "DESCRIPTION"), searchStr, 2, false);
            Criteria theCritWoLog = (Criteria) critRCTechName.or(critRCDesc);
            woSqImpwoLog.setCriteria(theCritWoLog);
            Connection cnWoLog = null;
            DataSet dsWoLog = null;
            try {
                cnWoLog = DBUtilities.getInstance().getConnection("Worklog search operation");
                dsWoLog = this.executeSQLQuery(woSqImpwoLog,cnWoLog);
                while (dsWoLog.next()) {
                    woLogList.add(dsWoLog.getValue(1));

                }
                retArrList = woLogList;
            }// end of try
            finally {
               DBUtilities.closeQuietly(dsWoLog);
               DBUtilities.closeQuietly(cnWoLog);
            }// end of finally
        } else if (subSearchStr.equals("resolution")) {
            ArrayList resolList = new ArrayList();
            searchStr = "*" + searchStr + "*";
            Table tbResol = Table.getTable("RequestResolution");
            SelectQuery woSqImpResol = (SelectQuery) new SelectQueryImpl(tbResol);

            // No distinct here, so a request appears once per matching resolution row.
            woSqImpResol.addSelectColumn(Column.getColumn("RequestResolution", "REQUESTID"));
            String[] baseColWO = {"WORKORDERID"};
            String[] derivedResolution = {"REQUESTID"};
            Join joResolution = new Join("RequestResolution", "WorkOrder", derivedResolution, baseColWO, 1);
            woSqImpResol.addJoin(joResolution);
            Criteria critResDesc = new Criteria(Column.getColumn("RequestResolution", "RESOLUTION"), searchStr, 2, false);
            woSqImpResol.setCriteria(critResDesc);
            Connection cnResol = null;
            DataSet dsResol = null;
            try {
                cnResol = DBUtilities.getInstance().getConnection("Resolution search operation");
                dsResol = this.executeSQLQuery(woSqImpResol,cnResol);
                while (dsResol.next()) {
                    resolList.add(dsResol.getValue(1));
                }
                retArrList = resolList;
            }// end of try
            finally {
               DBUtilities.closeQuietly(dsResol);
               DBUtilities.closeQuietly(cnResol);
            }// end of finally
        } else if (subSearchStr.equals("tags")) {
            ArrayList tagList = new ArrayList();
            searchStr = "*" + searchStr + "*";
            Table tbTag = Table.getTable("Tags");
            SelectQuery woSqImpTag = (SelectQuery) new SelectQueryImpl(tbTag);
            Join joTag = new Join("Tags", "WorkOrder_Tags", new String[]{"TAGID"}, new String[]{"TAGID"}, 1);
            woSqImpTag.addJoin(joTag);
            // Not distinct, so a work order appears once per matching tag.
            woSqImpTag.addSelectColumn(Column.getColumn("WorkOrder_Tags", "WORKORDERID"));
            Criteria config = new Criteria(Column.getColumn("Tags", "TAGNAME"), searchStr, 2, false);
            woSqImpTag.setCriteria(config);
            Connection cnTags = null;
            DataSet dsTags = null;
            try {
                cnTags = DBUtilities.getInstance().getConnection("Tags search operation");
                dsTags = this.executeSQLQuery(woSqImpTag,cnTags);
                while (dsTags.next()) {
                    tagList.add(dsTags.getValue(1));
                }
                retArrList = tagList;
            }// end of try
            finally {
               DBUtilities.closeQuietly(dsTags);
               DBUtilities.closeQuietly(cnTags);
            }// end of finally
        }
        return retArrList;
    }
    
    /**
     * Every search in this class runs through here, so MDHSettings adjusts each query's criteria
     * before execution. SQLExceptions propagate unchanged, and the caller owns and closes both the
     * data set and the connection.
     */
    public DataSet executeSQLQuery(SelectQuery sqlQuery, Connection conn) throws Exception {
        try {
            MDHSettings.getInstance().updateHelpdeskCriteria(sqlQuery);
            return RelationalAPI.getInstance().executeQuery(sqlQuery, conn);
        } catch (SQLException e) {
            throw e;
        }
    }
}
