package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class HdServiceDeskUtil extends ServiceDeskUtil {

    private static Logger logger = Logger.getLogger(HdServiceDeskUtil.class.getName());

    public JSONObject getMySummaryDetails() {
        int overDueCnt = 0;
        int dueCnt = 0;
        int pendingCnt = 0;
        boolean viewRequests = true;
        boolean viewProblems = true;
        boolean viewChanges = true;
        boolean changeModuleEnabled = true;
        boolean problemModuleEnabled = true;
        Long approvedChanges = 0L;
        Long unapprovedChanges = 0L;
        Long pendingProblems = 0L;
        Long unassignedProblems = 0L;
        ServiceDeskUtil.getSDAuthorizationUtil();
        JSONObject json = new JSONObject();
        try {
            Long userID = getInstance().getUserId();
            String userType = ServiceDeskUtil.getInstance().getUserType();
            viewRequests = ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests");
            viewProblems = ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems");
            AccessTheChange cmAcc = AccessTheChange.getInstance();
            viewChanges = cmAcc.isCommonOperationsAllowed();
            changeModuleEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule");
            problemModuleEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule");
            // Non-technicians get only userPermitted=false and status=success, with no counts.
            if(userType != null && userType.equals("Technician")) {
                json.put("userPermitted", true);
                json.put("viewRequests", viewRequests);

                // The request count keys are left out entirely when the user cannot view requests.
                if(viewRequests) {
                    overDueCnt = WorkOrderUtil.getInstance().getCountForView("Overdue_User", userID);
                    dueCnt = WorkOrderUtil.getInstance().getCountForView("Due_Today_User", userID);
                    pendingCnt = WorkOrderUtil.getInstance().getCountForView("All_Pending_User", userID);

                    json.put("reqOverdueCnt", overDueCnt);
                    json.put("reqDueTodayCnt", dueCnt);
                    json.put("pendingReqCnt", pendingCnt);
                }

                // Change counts need both the change permission and the enabled ChangeModule.
                // Otherwise viewChanges is false and no change keys are written.
                if(viewChanges && changeModuleEnabled) {
                    json.put("viewChanges", viewChanges);

                    CVTableModelImpl unAppr = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(cmAcc.getApprovedUnApprovedCntSQL(userID, "MY_UNAPPROVED"));
                    CVTableModelImpl impl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(cmAcc.getApprovedUnApprovedCntSQL(userID, "MY_APPROVED"));
                    approvedChanges = impl.getTotalRecordsCount();
                    unapprovedChanges = unAppr.getTotalRecordsCount();

                    json.put("approvedChangesID", CustomFilterUtil.getInstance().getFilterIDFromName("change", "my_approved_changes"));
                    json.put("approvedChangesCnt", approvedChanges);
                    json.put("unapprovedChangesID", CustomFilterUtil.getInstance().getFilterIDFromName("change", "my_unapproved_changes"));
                    json.put("unapprovedChangesCnt", unapprovedChanges);
                }
                else {
                    json.put("viewChanges", false);
                }

                if(viewProblems && problemModuleEnabled) {
                    json.put("viewProblems", viewProblems);
                    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Problem"));
                    Column col = Column.getColumn("Problem", "*");
                    sql.addSelectColumn(col);
                    Vector userSites = ServiceDeskUtil.getInstance().getUserSiteMappingCache(userID);
                    HashMap status = HdSelectQueryUtil.getInstance().getStatusByType("pending");
                    Iterator iter = status.keySet().iterator();
                    Criteria proCompCri = null;
                    while(iter.hasNext()){
                        Long key = (Long)iter.next();
                        Criteria statCrit = new Criteria(Column.getColumn("Problem", "STATUSID"), key, 0);
                        if(proCompCri != null)
                        proCompCri = proCompCri.or(statCrit);
                        else
                        proCompCri = statCrit;
                    }
                    Criteria proCrit = new Criteria(Column.getColumn("Problem","OWNERID"),userID,0);
                    // This unassigned-problem criteria is narrowed below by role: by the user's
                    // queues, or by their associated sites. SDAdmin users and users with none of
                    // these roles get it unnarrowed.
                    Criteria unCrit = new Criteria(Column.getColumn("Problem","OWNERID"),null,0);


                    boolean scopedReq = false;
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                        if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq")) {
                            scopedReq = true;
                        } else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq")) {
                             Vector vec = TechAutoAssignUtil.getInstance().getQueueForTech(userID);
                             long[] gIds = new long[vec.size()];
                             for(int i=0;i<vec.size();i++)
                             {
                                 gIds[i] = ((Long)vec.elementAt(i)).longValue();
                             }
                          // A technician with no queues gets no join and no queue filter, so their
                          // unassigned count is not narrowed by queue.
                          if(gIds.length >0)
                          {
                              sql.addJoin(new Join("Problem", "ProblemToQueue", new String[] {"PROBLEMID"}, new String[] {"PROBLEMID"}, 1));
                              unCrit = unCrit.and(new Criteria(Column.getColumn("ProblemToQueue", "QUEUEID"), gIds, 8));
                          }
                        } else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedSiteData")) {
                            unCrit = unCrit.and(new Criteria(Column.getColumn("Problem", "SITEID"), userSites.toArray(), 8));
                        }
                    }
                    // The same query object is reused for both counts, so the ProblemToQueue join
                    // added for queue-scoped users also applies to the owner-based pending count.
                    // The criteria are replaced before the second fetch. proCompCri stays null
                    // when getStatusByType returns no entries.
                    sql.setCriteria(proCrit.and(proCompCri));
                    CVTableModelImpl proImpl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sql);
                    sql.setCriteria(unCrit);
                    CVTableModelImpl proUnAppr = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sql);
                    pendingProblems = proImpl.getTotalRecordsCount();
                    unassignedProblems = proUnAppr.getTotalRecordsCount();
                    // Scoped users always report zero unassigned problems, even though the
                    // unassigned query above still runs.
                    if (scopedReq) {
                        unassignedProblems = 0l;
                    }

                    json.put("pendingProblemsCnt", pendingProblems);
                    json.put("unassignedProblemsCnt", unassignedProblems);
                }
                else {
                    json.put("viewProblems", false);
                }
            }
            else {
                json.put("userPermitted", false);
            }
            json.put("status", "success");
        } catch (Exception ex) {
           logger.log(Level.INFO, "Exception while getting my summary details" + ex.getMessage());
            ex.getMessage();
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Returns groupId itself when it belongs to the site. Otherwise it returns the id of a group
     * with the same name among the site's queues, or null. A null siteId is tested as site 0 here.
     */
    public Long getSimilarGroupInSite(Long groupId, Long siteId) throws Exception {
        if(groupId != null) {
            if(getInstance().testGroupInSite(groupId, siteId == null ? 0 : siteId)) {
                return groupId;
            }
            else {
                // A site id of 0 is treated as no site, so siteTempId becomes null.
                Long siteTempId = (siteId == null || siteId.equals(Long.valueOf(0L))) ? null : siteId;
                String grpName = (String) QueueUtil.getInstance().getAllQueues().get(groupId);
                if(grpName != null && !grpName.equals("")) {
                    if(siteId != null) {
                        siteTempId = ServiceDeskUtil.getInstance().getReferedSiteID(siteTempId, 4);
                    }
                    Map siteGroups = QueueUtil.getInstance().getAllQueues(siteTempId);  //Map<id, name>
                    // The map is reversed so the group can be found by its name.
                    siteGroups = getInstance().reverseMap(siteGroups);  //Map<name, id>
                    if(siteGroups.containsKey(grpName) && siteGroups.get(grpName) != null) {
                        return (Long)siteGroups.get(grpName);
                    }
                }
            }
        }
        return null;
    }

    // Supports only Operational Time, not calendar time.
    public boolean checkOperationalTime(long givenTime,Long siteId, boolean checkForHoliday) throws Exception{
        // The calendar uses US locale week rules and the default time zone; the day and week
        // lookups below depend on both.
        GregorianCalendar cl = (GregorianCalendar) Calendar.getInstance(Locale.US);
        cl.setTimeInMillis(givenTime);
        if(siteId == null){
            siteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
        }
        // Weekends are always checked here. Holidays are checked only when checkForHoliday is
        // true, because the override flag is its negation.
        if(WorkOrderTimerUtil.getInstance().isWorkingDay(cl,siteId,false,!checkForHoliday,false)){
            HashMap dayDetails = OperationalHourUtil.getInstance().getDayOperationalHoursInMs(OperationalHourUtil.getInstance().getOperData(siteId),cl);
            Long startTime = (Long) dayDetails.get("dayStartTime");
            Long endTime = (Long) dayDetails.get("dayClosureTime");
            Long breakStartTime = (Long) dayDetails.get("breakStartTime");
            Long breakEndTime = (Long) dayDetails.get("breakEndTime");
            Boolean isBreakAvailable = (Boolean) dayDetails.get("isBreakAvailable");

            // Both bounds are inclusive and compared directly with givenTime, so the day's start
            // and closure values are epoch milliseconds for that same day. A time exactly at
            // dayClosureTime still counts as operational.
            if(startTime <= givenTime && givenTime <= endTime){//checking if given time falls inside working hour of that day
                // The break window is consulted only when the day defines a break.
                if(!isBreakAvailable || (isBreakAvailable && !OperationalHourUtil.getInstance().isTimeFallsInBreakHrs(givenTime, breakStartTime, breakEndTime))){//checking if given time falls outside break hour of that day
                    return true;
                }
            }
        }

        return false;
    }



    /**
     * isWorkingDay method will return if the given calendar day is a working day, checking weekends and holidays unless overridden
     * @param calendar
     * @return
     * @throws Exception
     */
    public boolean isWorkingDay(GregorianCalendar calendar,Long siteId, boolean is24x7, boolean overRideHolidays, boolean overRideWeekends) throws Exception {
        boolean isWorkingDay = true;
        if(!overRideWeekends) {//Skip the weekend check if overRideWeekends is true
            HashMap operationalDetails = OperationalHourUtil.getInstance().getOperData(siteId);
            int dayOfWeek =  calendar.get(Calendar.DAY_OF_WEEK);
            HashMap<String, Object> dayDetails = null;
            String dayToCheck = (String) OperationalHourUtil.getInstance().getDayVsCalendarDayMap().get(dayOfWeek);
            // A day of week missing from the day map skips the weekend check, so that day counts
            // as working.
            if(dayToCheck != null){
                dayDetails = (HashMap) operationalDetails.get(dayToCheck);
                // A day without an ISWORKING entry is treated as non-working.
                if((dayDetails.containsKey("ISWORKING"))?((Boolean)dayDetails.get("ISWORKING")):false){
                    String workingWeeks = (String) dayDetails.get("EXCLUDE_WEEKS");
                    // EXCLUDE_WEEKS holds a JSON array string; when it is null, the day is working
                    // in every week.
                    if(workingWeeks != null){
                        if(!OperationalHourUtil.getInstance().isWorkingWeek(new JSONArray(workingWeeks),calendar)){//returns false if the calendar week number is present in exclude weeks
                            isWorkingDay = false;
                        }
                    }
                }else{
                    isWorkingDay = false;
                }
            }
        }
        // This check can only turn a working day into a non-working one; a day already ruled out
        // by the weekend check stays false.
        if(!overRideHolidays) {//Skip the holiday check if overRideHolidays is true
            ArrayList holidaysList = null;
            // The isActiveSite test comes first, so the HolidayDefinition lookup runs only for
            // inactive sites. A null site, or an inactive site with no holiday rows of its own,
            // falls back to the holidays stored under site -1.
            if (siteId == null || (!ServiceDeskUtil.getInstance().isActiveSite(siteId) && DataAccessUtil.getInstance().get("HolidayDefinition", new Criteria(Column.getColumn("HolidayDefinition", "SITEID"),siteId,0)).isEmpty())) {
                holidaysList = SDUtil.getHolidays(new Long("-1"));
            } else {
                holidaysList = SDUtil.getHolidays(siteId);
            }
            for(int i=0; i < holidaysList.size(); i++){
                GregorianCalendar holCal = (GregorianCalendar)holidaysList.get(i);
                // Holidays match on year, month and day only; the time of day on either calendar
                // is ignored.
                if(holCal.get(GregorianCalendar.YEAR) == calendar.get(GregorianCalendar.YEAR) && holCal.get(GregorianCalendar.MONTH) == calendar.get(GregorianCalendar.MONTH) && holCal.get(GregorianCalendar.DAY_OF_MONTH) == calendar.get(GregorianCalendar.DAY_OF_MONTH)){
                    isWorkingDay = false;
                }
            }
        }
        return isWorkingDay;
    }

}
