/*
 * Shapes maintenance records for the v3 API. On top of the parent maintenance transformer it adds
 * calendar request events, service approver details and request-style template validation. For
 * lists, initListRendering computes events for all returned maintenance ids in one query and
 * stores the id-to-events map as a transient request value. transformEntityJSON later reads that
 * map for each bean, so initListRendering has to run first or every list bean gets an empty array;
 * a single GET computes events for its own bean instead. getEventsData builds the time range,
 * queries linked work orders and keeps at most one event per day or per hour window.
 * getTransformedValue and getValueToStore convert multi-select values between JSON arrays and
 * semicolon-joined strings.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.RequestMaintenance;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maintenance Entity Transformer
 * 
 */
public class RequestMaintenanceTransformer extends MaintenanceTransformer {

	public RequestMaintenanceTransformer(final Entity entity) {
        super(entity);
    }

	/**
	 * {@inheritDoc}
	 */
    @Override
    public void transformEntityJSON(final EntityBeanObject entityJson, final ListInfo listInfo, final Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
        
        // Grouped list responses stop here, so they get no request_events, no approvers and no
        // template validation, and they keep department.
        if (listInfo != null && listInfo.getGroupByFields() != null) {
        	return;
		}

        final APIRequest request = APIContext.getAPIRequest();

        final RequestMaintenance pmtBean = (RequestMaintenance) entityJson;

        // Single-record GET: request_events is set to an empty array first, so the key exists even
        // when the role or time-zone check below skips the lookup.
        if (request.entityId != null && EntityOperation.GET.equals(request.operation)) { // Get operation with ID
            final JSONArray emptyArray = new JSONArray();
            pmtBean.put("request_events", emptyArray);

            if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
                // Events are computed only when the server default zone and the logged-in user's
                // zone have the same offset at this instant, for example both at +05:30; otherwise
                // request_events stays empty.
                if (TimeZone.getDefault().getOffset(System.currentTimeMillis()) == TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(APIContext.getLoggedInUserId())).getOffset(System.currentTimeMillis())) {
                    appendCalendarRequestEvents(pmtBean, listInfo, request, null);
                }
            }
            
            appendApproversDetails(pmtBean);
        } else if (listInfo != null) { // For Get-all Operation
            // List beans read the map that initListRendering stored; a missing map, or an id
            // absent from it, yields an empty array.
            final HashMap<Long, JSONArray> maintEvents = (HashMap) request.getTransientValue("MAINTENANCE_REQUEST_EVENTS");

            if (maintEvents != null && maintEvents.containsKey(pmtBean.getId())) {
                pmtBean.put("request_events", maintEvents.get(pmtBean.getId()));
            } else {
                pmtBean.put("request_events", new JSONArray());
            }

            // A request bean is built from the maintenance data so the request template-field
            // validation can run on it, and merge copies the result back into the maintenance
            // bean.
            WorkOrder workOrderBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"), pmtBean);

            WorkOrderValidationUtil.getInstance().validateTemplateFieldsForGetAll(workOrderBean);
            pmtBean.merge(workOrderBean);
        }

        // Only list GETs keep department; single GETs and every other operation drop it.
        if (EntityOperation.GET.equals(request.operation) && request.entityId == null) {
            return;
        }
        
        pmtBean.remove("department"); //No I18N
    }

    /**
     * Adds service_approvers with org_roles and users arrays of partial reference data. Each key
     * is written only when it has at least one entry, and the whole object is omitted when both
     * are empty or the lookup returns null.
     */
    private void appendApproversDetails(RequestMaintenance pmtBean) throws Exception{
    	if(pmtBean.getIsService()){
    		List approverList = WorkOrderUtil.getInstance().getApproversForScheduleRequest(pmtBean.getId());
        	
        	if(approverList != null){
        		
				JSONArray orgRolesArray = new JSONArray();
        		JSONArray usersArray = new JSONArray();
        		JSONObject serviceApprovers = new JSONObject();
            	
            	for(int i=0;i<approverList.size();i++){
            		String approver = approverList.get(i).toString();
            		// Entries ending in _orgRoleId become org role references once the suffix is
            		// removed, and all others are read as user ids; for example "42_orgRoleId"
            		// gives org role 42 and "17" gives user 17. A non-numeric id makes new Long
            		// throw.
            		if(approver.contains("_orgRoleId")){
            			approver = approver.replace("_orgRoleId", "");
            			orgRolesArray.put(APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("org_role"), new Long(approver)));
            		}else{
            			usersArray.put(APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("user"), new Long(approver)));
            		}
            	}
            	if(orgRolesArray.length() > 0){
            		serviceApprovers.put("org_roles", orgRolesArray);
            	}
            	if(usersArray.length() > 0){
            		serviceApprovers.put("users", usersArray);
            	}	
            	
            	if(serviceApprovers.length() > 0){
            		pmtBean.put("service_approvers", serviceApprovers);
            	}
            }
    	}
    	
    }
    
    /**
	 * {@inheritDoc}
	 */
    @Override
    public Object getTransformedValue(final Field field, Object value, final ListInfo listInfo) throws Exception {

        final APIRequest apiRequest = APIContext.getAPIRequest();
        final String fieldName = field.getName();

        // Multi-select values become JSON arrays, except for the history convenience operation.
        // Null, JSON null and empty text become an empty array, which still passes the cost check
        // below before reaching the parent.
        if (field.getFieldType() == FieldType.MULTI_SELECT && !"history".equals(apiRequest.convenienceOperationName)) {
            if (value == null || value.equals(JSONObject.NULL) ||value.toString().isEmpty()) {
                value = new JSONArray();
            } else if (value instanceof JSONArray) {
                return super.getTransformedValue(field, value, listInfo);
            } else if (value instanceof String) {
                // Semicolon-joined text is split into elements, so "a;b;c" gives ["a","b","c"];
                // values of any other type go on unchanged.
                final String valueArr[] = ((String) value).split(";");
                value = new JSONArray(valueArr);
            }
        }
        // Double fields named with udf_, and the two cost fields, are returned as strings
        // formatted by the global number configuration. A non-Double value is parsed from its
        // text, so non-numeric text throws NumberFormatException.
        if (field.getFieldType() == FieldType.DOUBLE && (fieldName.contains("udf_") || "service_cost".equals(fieldName) || "total_cost".equals(fieldName))) { //No I18N
            return value == null ? JSONObject.NULL : CommonUtil.getDoubleAsStringBasedOnGlobalConfig(value instanceof Double ? (Double) value : new Double(value.toString()));
        }

        return super.getTransformedValue(field, value, listInfo);
    }

    /**
     * Reverses the multi-select shaping for dynamic fields. Blank or null input stores null, and
     * an array is stored as one semicolon-joined string with duplicates removed. Any other value,
     * including a plain string, goes to FieldTypes.valueOf.
     */
    public Object getValueToStore(final Field field, final Object jsonValue) throws Exception {
        if (field.isDynamicField() && field.getFieldType() == FieldType.MULTI_SELECT) {
            if (jsonValue == null || jsonValue == JSONObject.NULL || jsonValue.toString().trim().equals("")) {
                return null;
            } else if (jsonValue instanceof JSONArray) {
                return WorkOrderAPIUtil.getInstance().removeDuplicatesAndGetString((JSONArray) jsonValue, ";").trim();
            }
        }
        return FieldTypes.valueOf(field, jsonValue);
    }

    /**
	 * {@inheritDoc}
	 */
    @Override
    public void initListRendering(final APIRequest apiRequest, final Map<Long, Object[]> resultObj) throws Exception {
        super.initListRendering(apiRequest, resultObj);
        // The ids are copied so that removing the 0 key does not change the caller's result map;
        // the 0 key is kept out of the event lookup.
        final Set<Long> maintIdSet = new HashSet<>(resultObj.keySet());
        maintIdSet.remove(0l);
        final Long maintIds[] = maintIdSet.toArray(new Long[]{});
        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        // The batch lookup runs only when request_events is among the required fields and the same
        // role and zone-offset checks as the single GET pass. Otherwise no transient map is stored
        // and each list bean gets an empty array.
        if (listInfo != null && listInfo.getRequiredFields() != null && listInfo.getRequiredFields().contains("request_events") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
            if (TimeZone.getDefault().getOffset(System.currentTimeMillis()) == TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(APIContext.getLoggedInUserId())).getOffset(System.currentTimeMillis())) {
                appendCalendarRequestEvents(null, listInfo, apiRequest, maintIds);
            }
        }
    }

    
    /**
     * Passes either the single bean's id or the whole id array to getEventsData. A bean receives
     * its own array directly, while the batch result is kept as a transient value for
     * transformEntityJSON.
     */
    private void appendCalendarRequestEvents(RequestMaintenance mBean, final ListInfo listInfo, final APIRequest apiRequest, final Long[] ids) throws Exception {

        final Long userid = APIContext.getLoggedInUserId();
        final GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(userid)));
        Date dt = cal.getTime();

        // Month and year default to the current date. The month is zero-based as in Date and
        // Calendar, and adding 1900 converts Date's year count.
        int startMonth = dt.getMonth();
        int startYear = dt.getYear() + 1900;

        long starttime = Long.parseLong("0");
        long endtime = Long.parseLong("0");
        boolean dayshow = false;

        if (listInfo != null && listInfo.getFilterBy() != null) {

            final JSONObject filterBy = new JSONObject(listInfo.getFilterBy().toString());
            // Filter by Month and Year
            if (filterBy != null) {
                // Out-of-range month or year values are ignored and the defaults kept, with no
                // error.
                if (filterBy.has("month") && filterBy.optInt("month") >= 0 && filterBy.optInt("month") < 12) {
                    startMonth = filterBy.optInt("month");
                }
                if (filterBy.has("year") && filterBy.optInt("year") >= 1980 && filterBy.optInt("year") < 3000) {
                    startYear = filterBy.optInt("year");
                }

                // Filter by Start Time and End Time
                if (filterBy.has("start_time") && (filterBy.optLong("start_time") >= 315532800) && (filterBy.optLong("start_time") < 32503680000000L)) {
                    starttime = filterBy.optLong("start_time");
                }
                // end_time is accepted only within the same bounds and when it is later than
                // start_time; otherwise the end equals the start. Both stay 0 when neither is
                // given, which selects the default range, while a start alone leaves an empty
                // range with no events.
                if (filterBy.has("end_time") && (filterBy.optLong("end_time") >= 315532800) && (filterBy.optLong("end_time") < 32503680000000L) && filterBy.optLong("end_time") > starttime) {
                    endtime = filterBy.optLong("end_time");
                } else {
                    endtime = starttime;
                }
                // day_show makes getEventsData use hourly windows over a single day.
                if (filterBy.has("day_show"))// No I18N
                {
                    dayshow = filterBy.optBoolean("day_show");
                }
            }
        }
        HashMap<Long, JSONArray> eventsMap;
         if(mBean != null){
        	Long id = (Long) mBean.getId();
	        Long[] arr = {id};
	        eventsMap = getEventsData(arr, starttime, endtime, dayshow, startMonth, startYear);
        } else {
        	eventsMap = getEventsData(ids, starttime, endtime, dayshow, startMonth, startYear);
        }
        
        if(mBean != null) {
        	Long id = (Long) mBean.getId();
        	if(eventsMap.get(id) != null){
        		mBean.put("request_events", eventsMap.get(id));
        	} else {
        		mBean.put("request_events", new JSONArray());
        	}
        } else {
        	// The batch map is keyed by maintenance id; ids without matching work orders are
        	// absent and later get an empty array.
        	apiRequest.setTransientValue("MAINTENANCE_REQUEST_EVENTS", eventsMap);
        }
    }

      /**
       * Returns a map from maintenance id to its event array, where each event is the first work
       * order created in one time window. A zero start and end mean the default range built from
       * startmonth and startyear in the user's time zone.
       */
      private HashMap<Long, JSONArray> getEventsData(Long[] ids, Long stime, Long etime, boolean dayshow, int startmonth, int startyear) throws Exception {  
            final Long userid = APIContext.getLoggedInUserId();
            TimeZone stm = TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(userid));

            java.util.GregorianCalendar curDate = new java.util.GregorianCalendar(stm);
          // Midnight on the first of the requested month, in the user's zone, gives the default
          // start.
          curDate.set(Calendar.YEAR, startyear);
          curDate.set(Calendar.MONTH, startmonth);
          curDate.set(Calendar.DATE, 1);
            curDate.set(Calendar.HOUR_OF_DAY, 0);
            curDate.set(Calendar.MINUTE, 0);
            curDate.set(Calendar.SECOND, 0);
            curDate.set(Calendar.MILLISECOND, 0);
            
            Long tms;
            if (stime == 0){
                tms = curDate.getTimeInMillis();
            } else {
                tms = stime;
            }
    
            // Moving to the month's last day and then one day forward gives midnight on the first
            // of the next month, which is the default end; for example, day 30 of a 30-day month
            // plus one is day 1 of the next.
            int endDate = curDate.getActualMaximum(Calendar.DAY_OF_MONTH);
            curDate.set(Calendar.DAY_OF_MONTH, endDate);
            curDate.add(Calendar.DATE, 1);
            
            Long ctms;
            if (etime == 0){
                ctms = curDate.getTimeInMillis();
            } else {
                ctms = etime;
            }
            
            // A fresh calendar gives midnight at the start of tomorrow, and the end is capped
            // there so no range reaches past the current day.
            curDate = new java.util.GregorianCalendar(stm);
            curDate.set(Calendar.HOUR_OF_DAY, 0);
            curDate.set(Calendar.MINUTE, 0);
            curDate.set(Calendar.SECOND, 0);
            curDate.set(Calendar.MILLISECOND, 0);
            curDate.add(Calendar.DATE, 1);
            Long todaydate = curDate.getTimeInMillis();
            
            if(ctms > todaydate){
                ctms = todaydate;
            }
            
            JSONObject event = new JSONObject();
            JSONObject scheduler;
            JSONArray eventArray = new JSONArray();
            Long startTime = tms;
            Long endTime = ctms;
            // The range is further capped at 90 days after its start.
            curDate = new java.util.GregorianCalendar(stm);
            curDate.setTimeInMillis(startTime);
            curDate.add(Calendar.DATE, 90);
            long daydiff = curDate.getTimeInMillis();
            if(endTime > daydiff){
                endTime = daydiff;
            }
            
            // Windows are daytime long, and each step advances daytime plus 1000 ms; with 86399000
            // that is 86400000 ms, one window per day. With day_show the end is capped one day
            // past the start and the window drops to 3599000, giving 3600000 ms steps, which is 24
            // hourly windows.
            long daytime = 86399000;
            if(dayshow == true){
                daytime = 86400000;
                if(endTime > (startTime+daytime)){
                    endTime = startTime+daytime;
                }
                daytime = 3599000;
            }
            
            // Work orders linked to maintenances are joined to WorkOrder for title and created
            // time; only parent work orders created between start and end are selected.
            SelectQuery sql = new SelectQueryImpl(Table.getTable("PMTaskToWorkOrder"));
            sql.addSelectColumn(Column.getColumn("PMTaskToWorkOrder", "*"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "CREATEDTIME"));
           
            sql.addJoin(new Join("PMTaskToWorkOrder", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
                
            // Sorting by maintenance id and then by created time ascending keeps each
            // maintenance's rows together and in time order, which the grouping loop below depends
            // on.
            SortColumn  sortColumn = new SortColumn (Column.getColumn("PMTaskToWorkOrder", "SWORKORDERID"), false);
            SortColumn  sortColumn1 =new SortColumn (Column.getColumn("WorkOrder", "CREATEDTIME"), true);
            sql.addSortColumn(sortColumn);
            sql.addSortColumn(sortColumn1);
            
            Criteria crit = new Criteria();
            if(ids != null ){
                crit = new Criteria(Column.getColumn("PMTaskToWorkOrder", "SWORKORDERID"), ids, QueryConstants.IN);
                crit = crit.and( new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), new Long[]{startTime, endTime}, QueryConstants.BETWEEN));
                crit = crit.and( new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, QueryConstants.EQUAL));
            }else{
               crit = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), new Long[]{startTime, endTime}, QueryConstants.BETWEEN);
               crit = crit.and( new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, QueryConstants.EQUAL));
            }
            
            // Users who lack SDAdmin and have restricted request access get the state and queue
            // joins, and rows are limited by the role restriction criteria built over those
            // tables.
            if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST",userid))
            {
                String joinColumnName[] = {"WORKORDERID"};
                Join jWOS = new Join("WorkOrder", "WorkOrderStates", joinColumnName, joinColumnName, Join.INNER_JOIN);
                sql.addJoin(jWOS);
                Join jWOQ = new Join("WorkOrder", "WorkOrder_Queue", joinColumnName, joinColumnName, Join.LEFT_JOIN);
                sql.addJoin(jWOQ);
                Criteria scopeCriteria = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue", null, Boolean.valueOf(true));
                crit = crit.and(scopeCriteria);
            }
            
            sql.setCriteria(crit);
            final List<Object[]> ds = DButilities.getInstance().executeAndGetValueFromDB(sql, true);
            // The first entry of the result list is discarded, and the rest are treated as data
            // rows.
            ds.remove(0);
            
            HashMap eventsMap = new HashMap();
            Long tempid = 0L;
            Long startdatetemp = 0L;
            Long enddatetemp = 0L;
            Long startdate = startTime;
            long  enddate = endTime;
            Long swct;
            int dailycounter = 0;
            // todayevent stays 0 throughout, so the check against it below holds for every window
            // with a positive start.
            long todayevent = 0;

            // In each row, obj[0] is used as the event id, obj[1] as the maintenance id and obj[3]
            // as the created time in milliseconds.
            for (final Object[] obj : ds) {
                 Long swid = (Long) obj[1];
                 // A new maintenance id flushes the previous group's array, which relies on rows
                 // being ordered by id, and restarts window scanning from the range start.
                 if(!(swid.equals(tempid))){
                     if(!(tempid.equals(new Long("0")))){
                            eventsMap.put(tempid, eventArray);
                    }

                      eventArray = new JSONArray();
                    event.put("id",swid.toString());
                    
                      dailycounter = 0;
                      startdatetemp = startdate;
                      tempid = swid;
                      swct = (Long) obj[3];
               
                      // Windows are scanned forward until one contains the created time. Only the
                      // first work order in a window adds an event, and the loop breaks there so
                      // the next row resumes from the same window.
                      while (startdatetemp < enddate){
                          enddatetemp = startdatetemp + daytime;

                          if((swct >= startdatetemp) && (swct < enddatetemp)){
                           // After an event dailycounter stays 1, so later rows in the same window
                           // are skipped until the scan moves on and resets it.
                           if( (dailycounter == 0) && ((todayevent < startdatetemp) || (todayevent > enddatetemp))) {
                                dailycounter++;
                                scheduler  = new JSONObject();
                                JSONObject starttime1 = new JSONObject();
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm"); //No I18N

                                formatter.setTimeZone(stm);
                                starttime1.put("display_value",formatter.format(swct));//No I18N
                                starttime1.put("value",swct.toString());

                                // Each event shows the created time as both start and end,
                                // formatted in the user's zone, with length 1.
                                scheduler.put("event_length", "1");//No I18N
                                scheduler.put("end_date",formatter.format(swct));//No I18N
                             scheduler.put("start_date",formatter.format(swct));//No I18N
                             scheduler.put("maintenance",obj[1].toString());// ID
                             scheduler.put("is_request", true);
                             scheduler.put("id",obj[0].toString());

                                eventArray.put(scheduler);
                              }
                           break;
                          }
                           else
                          {
                    // Steps to the next window, clamping at the end so that a time beyond all
                    // windows ends the scan. For example, with daily windows from S, a time of
                    // S+90000000 misses the first window, and the step to S+86400000 finds it.
                    startdatetemp = startdatetemp + daytime + 1000 ;
                    dailycounter = 0;
                    if(startdatetemp >= enddate){
                        startdatetemp = enddate;
                    }
                          }
                      }
                 }else{
                     // Further rows of the same maintenance continue from the current window,
                     // which relies on ascending created times.
                     swct = (Long) obj[3];
                     while (startdatetemp < enddate){
                          enddatetemp = startdatetemp + daytime;

                          if((swct >= startdatetemp) && (swct < enddatetemp)){

                           if( (dailycounter == 0) && ((todayevent < startdatetemp) || (todayevent > enddatetemp))) {
                                  dailycounter++;
                                scheduler  = new JSONObject();
                                JSONObject starttime1 = new JSONObject();
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm"); //No I18N
                                formatter.setTimeZone(stm);
                                starttime1.put("display_value",formatter.format(swct));//No I18N
                                starttime1.put("value",swct.toString());

                                scheduler.put("event_length", "1");//No I18N
                                scheduler.put("end_date",formatter.format(swct));//No I18N
                             scheduler.put("start_date",formatter.format(swct));//No I18N
                             scheduler.put("maintenance",obj[1].toString());// ID
                             scheduler.put("is_request", true);
                             scheduler.put("id",obj[0].toString());

                                eventArray.put(scheduler);

                             }
                           break;
                          }
                            else
                          {
                    startdatetemp = startdatetemp + daytime + 1000 ;
                    dailycounter = 0;
                    if(startdatetemp >= enddate){
                        startdatetemp = enddate;
                    }
                          }
                      }
                 }
            }
            // The last group is flushed after the loop; with no rows, the map stays empty.
            if(!(tempid.equals(new Long("0")))){
                    eventsMap.put(tempid, eventArray);
            }
            return eventsMap;
        }
}
