/*
 * Provides the task-side logic that the v3 API task handlers call while adding, updating, closing,
 * assigning, reminding, notifying on and listing tasks. A single lazily created TaskUtil instance
 * holds two lookup maps filled in its constructor; every other method works on the request, bean
 * or database state it is given. Several methods share state through APIRequest transient values,
 * so call order matters. setScheduleAndEstimationUpdates sets flags read by
 * calculateTaskEstimation, applyOperHoursForTaskEstimation and setEndTimeBasedOnEstimation.
 * setModuleAndSiteID stores associated_entity for validateMarkAssignGroupTech, which stores
 * markOrAssign for validateAndSetSGT. taskCompletionUpdates decides completion, reopening and
 * escalation, and reverts the bean through revertTaskCompletionUpdates and addWarningMessage when
 * rules block the change.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskDependencyUtils;
import com.adventnet.servicedesk.tasks.TaskNotifyUtil;
import com.adventnet.servicedesk.tasks.TaskReminderUtils;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.TaskHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;
import com.calvodex.servicedesk.comment.CommentUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.tasks.TaskAssocentityUtil;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless apart from the two name maps and the lazily built parent-table map, so one shared
 * instance serves all callers; it is reached only through getInstance because the constructor is
 * private.
 */
public class TaskUtil {

    /**
     * Cached singleton, left null until the first getInstance call creates it.
     */
    private static TaskUtil instance = null;
    private static final Logger LOGGER = Logger.getLogger(TaskUtils.class.getName());
    /**
     * Links each closing-rule field name to the suffix of a TaskBean getter;
     * invokeMethodToGetValue prefixes "get", so "priority" maps to "PriorityId" and is read
     * through getPriorityId.
     */
    private Map<String, String> closingRulesMandatoryFieldsMapping = new HashMap<>();

    /**
     * Links TaskDetails column names to the keys used in task history, read through
     * getTaskAttributeToKey; for example OWNERID maps to OwnerID and MARKEDGROUP to "Marked
     * Group".
     */
    private Map<String, String> columnVsHistoryColumnName = new HashMap<>();

    /**
     * Both maps are filled here, once per instance, so every method that reads them can rely on
     * them being populated.
     */
    private TaskUtil() {
        initializeClosingRulesFieldsMap();
        initializeHistoryColumnNames();
    }

    /**
     * Returns the cached instance, creating it on the first call; later calls return the same
     * object and never rebuild the maps.
     */
    public static TaskUtil getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new TaskUtil();
        return instance;
    }

    /**
     * Turns the field diff of an update into boolean transient flags on the request: any change to
     * days, hours or minutes sets isEstimationChanged, and schedule start and end changes set
     * their own flag. Flags are only ever set to true here, never cleared, and the estimation
     * methods below read them later in the same request, so this must run before them.
     */
    public void setScheduleAndEstimationUpdates(APIRequest apiRequest, Map<String, FieldDiff> diff) {
        if (diff.containsKey("days") || diff.containsKey("hours") || diff.containsKey("minutes")) {
            apiRequest.setTransientValue("isEstimationChanged", true);
        }
        if (diff.containsKey("scheduled_start_time")) {
            apiRequest.setTransientValue("isScheduleStartChanged", true);
        }
        if (diff.containsKey("scheduled_end_time")) {
            apiRequest.setTransientValue("isScheduleEndChanged", true);
        }
    }

    /**
     * Recomputes the task's estimated effort and possibly its scheduled end, but only on ADD or
     * when the start time or the estimation was flagged as changed. For tasks under a request that
     * has an SLA, the SLA's 24-hour, holiday and weekend flags are passed on; for any other parent
     * all three stay false.
     */
    public void calculateTaskEstimation(APIRequest apiRequest, JSONObject inputJson) throws Exception {
        String parentModule = null;
        Long parentID = null;
        // Parent module and id stay null when the request has no navigation info, which makes the
        // request-SLA branch below skip.
        if (apiRequest.navigationInfo != null) {
            parentModule = apiRequest.navigationInfo.getParentEntity().getName();
            parentID = apiRequest.navigationInfo.getParentId();
        }
        // The input must actually be a TaskBean, since the cast is unchecked at compile time and
        // fails at runtime otherwise.
        TaskBean taskBean = (TaskBean) inputJson;
        Object isScheduleStartChanged = apiRequest.getTransientValue("isScheduleStartChanged");
        Object isEstimationChanged = apiRequest.getTransientValue("isEstimationChanged");
        Long siteid = (Long) taskBean.getSiteId();
        
        // The flags are compared with equals(true), so only a Boolean true transient value
        // triggers the recalculation; a missing flag or any other value does not.
        if (apiRequest.operation.equals(EntityOperation.ADD) || (isScheduleStartChanged != null && isScheduleStartChanged.equals(true)) || (isEstimationChanged != null && isEstimationChanged.equals(true))){
        
            WorkOrderTimerUtil timerUtil = WorkOrderTimerUtil.getInstance();
            boolean isOverRideOH = false;
            boolean isOverRideHolidays = false;
            boolean isOverRideWeekends = false;

            HashMap slaDetails = null;
            // Only request parents can supply SLA flags; the parent's SLA id is looked up and the
            // SLA details are fetched with the service-request distinction of that request.
            if ("request".equals(parentModule)) {
                Long slaID = timerUtil.getWorkOrderSlaID(parentID);
                if (slaID != null) {
                    boolean isServiceRequest = HdServiceDeskUtil.getInstance().isServiceRequest(parentID);
                    slaDetails = timerUtil.getSLADetails(slaID, siteid, "SLA", null, isServiceRequest);
                }
            }
            if (slaDetails != null) {
                // These casts unbox, so the SLA details map must contain all three keys with
                // Boolean values whenever it is not null.
                isOverRideOH = (Boolean) slaDetails.get("IS24HourSLA");
                isOverRideHolidays = (Boolean) slaDetails.get("ISHolidayEnableSLA");
                isOverRideWeekends = (Boolean) slaDetails.get("ISWeekendEnableSLA");
            }
            applyOperHoursForTaskEstimation(apiRequest, inputJson, isOverRideOH, isOverRideHolidays, isOverRideWeekends);
        }    
    }  

    /**
     * Converts the effort into milliseconds: minutes and hours at fixed rates, days at the site's
     * dayOperationalTime for the scheduled start instead of 24 hours. Example with 1 day, 2 hours,
     * 30 minutes and a dayOperationalTime of 28,800,000: 1,800,000 + 7,200,000 + 28,800,000 =
     * 37,800,000 ms. The result is stored, then setEndTimeBasedOnEstimation derives the end time.
     */
    public void applyOperHoursForTaskEstimation(APIRequest apiRequest, JSONObject inputJson, boolean isOverRideOH, boolean isOverRideHolidays, boolean isOverRideWeekends) throws Exception {
        TaskBean taskBean = (TaskBean) inputJson;
        Long scheduledStartTime = (Long) taskBean.getScheduledStartTime();
        Long siteid = (Long) taskBean.getSiteId();
        Long estimatedEffortMinutes = (Long) taskBean.getEstimatedMinutes();
        Long estimatedEffortHours = (Long) taskBean.getEstimatedHours();
        Long estimatedEffortDays = (Long) taskBean.getEstimatedDays();
        TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteid);
        // A missing scheduled start is replaced by 0, so the site's operational details are still
        // fetched, with the epoch as reference time.
        long operStartTime = scheduledStartTime != null ? (long) scheduledStartTime : 0L;
       
        HashMap operationalDetails = OperationalHourUtil.getInstance().returnSiteCommonDetailsInMs(null, siteid, operStartTime, timeZone, isOverRideOH);
        // Minutes and hours are unboxed here, so the bean must supply non-null values for both;
        // days alone may be absent.
        long taskEstimation = (estimatedEffortMinutes * 60 * 1000L) + (estimatedEffortHours * 60 * 60 * 1000L);
        
        // Days only add to the total when present and when the site details include
        // dayOperationalTime, whose value is used as the length of one working day in the same
        // millisecond unit as the total.
        if (estimatedEffortDays != null && !"0".equals(estimatedEffortDays) && operationalDetails.get("dayOperationalTime") != null) {
            Long days = (Long)estimatedEffortDays;
            Long operMinutes = (Long)operationalDetails.get("dayOperationalTime");
            taskEstimation += days * operMinutes;    
        }
        // The total is written to the input JSON as estimated_effort_ms before the end time is
        // derived.
        inputJson.put("estimated_effort_ms", taskEstimation);
        setEndTimeBasedOnEstimation(apiRequest, inputJson, isOverRideHolidays, isOverRideWeekends, isOverRideOH);
    }    
    
    /**
     * Sets scheduled_end_time to the scheduled start plus the estimated effort, as computed by
     * SLAUtil.findTime with the SLA override flags. An end time given by the caller wins: nothing
     * is computed when the end was flagged as changed, or on ADD when an end is already present.
     */
    public void setEndTimeBasedOnEstimation(APIRequest apiRequest, JSONObject inputJson, boolean isOverRideHolidays, boolean isOverRideWeekends, boolean isOverRideOH) throws Exception{
        TaskBean taskBean = (TaskBean) inputJson;
        Long scheduledStartTime = (Long)taskBean.getScheduledStartTime();
        Long scheduledEndTime = (Long)taskBean.getScheduledEndTime();
        Long siteId = (Long)taskBean.getSiteId();
        Object isScheduleEndChanged = apiRequest.getTransientValue("isScheduleEndChanged");
        Long estimatedEffort = (Long)taskBean.getEstimatedEffort();
        // Calculation also needs a non-null effort that is not zero and a scheduled start; an
        // effort of 0 gives the string "0" and is skipped.
        boolean calculateEstimation = estimatedEffort != null && !"0".equals(estimatedEffort.toString()) && scheduledStartTime != null;
        
        if(Boolean.TRUE.equals(isScheduleEndChanged) || ((apiRequest.operation.equals(EntityOperation.ADD)) && (scheduledEndTime != null))){
            calculateEstimation = false;
        }
        if (calculateEstimation) {
            Long dueByTime = new Long(SLAUtil.getInstance().findTime(scheduledStartTime, estimatedEffort, siteId, isOverRideOH, isOverRideHolidays, isOverRideWeekends));
            // The end time is stored wrapped as {"value": millis}, the same shape the other date
            // fields use.
            inputJson.put("scheduled_end_time", new JSONObject().put("value", dueByTime));
        }
    }

     /**
      * Builds the allowed-values criteria for project task owners: active portal users whose
      * SDUser id appears in a sub-query over ProjectMembers rows of the project in the navigation
      * path with ISACTIVE true. When a referring entity JSON is given, the result is further
      * narrowed to that one user.
      */
     public Criteria getCriteriaForProjectTaskOwnerAllowedValues(APIRequest apiRequest, JSONObject referEntJSON, NavigationInfo navigationInfo, String parentEntity) throws Exception {
        Long projectId = navigationInfo.getEntityIdInPath("project");
        
        SelectQuery query = new SelectQueryImpl(Table.getTable("ProjectMembers"));
        query.addSelectColumn(Column.getColumn("ProjectMembers","USERID"));
        Criteria criteria = new Criteria(new Column("ProjectMembers","PROJECTID"), projectId, 0);
        criteria = criteria.and(new Criteria(new Column("ProjectMembers","ISACTIVE"), true, 0));
        // When the current user holds the ViewAssociatedTasks project permission, the sub-query is
        // also filtered on SDUser.USERID with the requesting user's id.
        if(ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAssociatedTasks" ,projectId,null,null)){
            criteria = criteria.and(new Criteria(Column.getColumn("SDUser","USERID"), apiRequest.userId, 0));
        }
        query.setCriteria(criteria);
        // The member sub-query becomes a derived USERID column, and SDUser.USERID is compared
        // against it with comparator 8.
        DerivedColumn dc = new DerivedColumn("USERID", query);
        
        Criteria crit = new Criteria(Column.getColumn("PortalUsers","STATUS"), "ACTIVE", 0);
        crit = crit.and(new Criteria(Column.getColumn("SDUser","USERID"), dc, 8));
        
        if(referEntJSON != null){
            // The referred user is identified by its "id" when present; otherwise the id is looked
            // up from its "name".
            Object userID = referEntJSON.opt("id") != null ? referEntJSON.opt("id") : ServiceDeskUtil.getInstance().getUserID(referEntJSON.optString("name"));
            crit = crit.and(new Criteria(Column.getColumn("PortalUsers", "USERID"), userID, 0));
        }
        return crit;
    }

    /**
     * Builds the criteria that restricts task owners to the technicians of the parent's site.
     * @param cri Criteria to extend
     * @param referringEntityId Entity ID
     * @param referringField task owner field
     * @param apiRequest Data About Request
     * @param navigationInfo Parent Info about the Request
     * @param isGroupNeeded whether to restrict to the technicians of the selected group
     * @param siteId site ID
     * @return criteria, or null on failure
     * @throws Exception
     */
    public Criteria getCriteriaForOwner(Criteria cri, Long referringEntityId, Field referringField, APIRequest apiRequest, NavigationInfo navigationInfo, Boolean isGroupNeeded, Object siteId) throws Exception {
        // The parent entity name doubles as the key for its id in the navigation path, so the path
        // must include that parent.
        String parentName = navigationInfo.getParentEntity().getName();
        Long parentId = navigationInfo.getEntityIdInPath(parentName);
        try {
            Object siteObj = siteId;
            // When no site is passed, the parent's site is read from the database through its
            // "site" field.
            if(siteId==null){
                siteObj = SDPAPIUtil.getFieldValueFromDB(parentName, parentId, "site");
            }

            // The sub-query selects AaaUser ids joined through SDUser, PortalUsers,
            // PortalTechnicians, UserSiteMapping and Queue_Technician, then filters on the site
            // from UserSiteMapping and optionally on one group from Queue_Technician.
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
            query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
            query.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 1));
            query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 2));
            query.addJoin(new Join("AaaUser", "UserSiteMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, 2));
            query.addJoin(new Join("UserSiteMapping", "Queue_Technician", new String[]{"USERID"}, new String[]{"TECHNICIANID"}, 1));

            // A missing site is passed as a null value to the site criterion rather than dropping
            // the criterion.
            Criteria criteria = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteObj!=null ? (Long)siteObj : null, 0);
            // isGroupNeeded is unboxed, so callers must not pass null. The group key follows the
            // field: "owner" reads "group", any other field such as marked_owner reads
            // "marked_group". The group is only read for ADD and UPDATE, from the request's
            // current bean.
            if (isGroupNeeded) {
                EntityOperation operation = apiRequest.operation;
                String fieldName = referringField.getName();
                String keyName = fieldName.equals("owner") ? "group" : "marked_group";
                Long groupId = null;
                if (operation.equals(EntityOperation.ADD) || operation.equals(EntityOperation.UPDATE)) {
                    EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
                    JSONObject group = (currentBean != null) ? currentBean.optJSONObject(keyName) : null;
                    groupId = group != null ? Long.valueOf(group.optLong("id")) : null;
                }

                // Without a group id, owners are limited by site only.
                if (groupId != null) {
                    criteria = criteria.and(new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), groupId, 0));
                }
            }
            query.setCriteria(criteria);
            // The site query is handed to MDHSettings.updateHelpdeskCriteria before it is wrapped
            // as a derived column.
            MDHSettings.getInstance().updateHelpdeskCriteria(query);
            DerivedColumn dc = new DerivedColumn("USERID", query);
            Criteria finalCriteria = new Criteria(Column.getColumn("SDUser", "USERID"), dc, 8);

            // The owner criterion is either the whole result, when no criteria came in, or ANDed
            // onto the incoming one.
            cri = cri==null?finalCriteria :cri.and(finalCriteria);
            return cri;
        } catch (Exception e) {
          e.printStackTrace();
          }
        return null;
    }

    /**
     * Collects the technician ids visible to the current user: technicians of the user's sites
     * when the user has a site map, otherwise all technicians. Only the map keys are returned, so
     * the list is empty when the lookup finds none.
     */
    public ArrayList getOwnerListForGeneralTask() throws Exception {

        Map sites = HdServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
        Map techs = null;
        if (sites != null) {
            techs = HdServiceDeskUtil.getInstance().getTechniciansForSites(sites.keySet(), false);
        } else {
            techs = HdServiceDeskUtil.getInstance().getAllTechnician();
        }
        return new ArrayList(techs.keySet());
    }
    
    
    /**
     * Limits allowed groups by site. With a resolved site and a referred site id, the criteria
     * lists all queue ids of that site. Without them, groups with no site are allowed, except in
     * the list_view_filter context, where no criterion is added. When both the incoming criteria
     * and the new one are null, null is returned.
     */
    public Criteria getCriteriaForGroup(Criteria cri,APIRequest apiRequest, NavigationInfo navigationInfo, Object siteId) throws Exception {
        String parentName = navigationInfo.getParentEntity().getName();
        Long parentId = navigationInfo.getEntityIdInPath(parentName);
        // A passed site wins; otherwise the parent's site is read from the database.
        Object siteObj = siteId==null ?  SDPAPIUtil.getFieldValueFromDB(parentName, parentId, "site"):siteId;

        Criteria criteria = null;
        if ((siteObj != null) && ServiceDeskUtil.getInstance().getReferedSiteID(new Long(((Long) siteObj).longValue()), 4) != null) {
            ArrayList groupIds = new ArrayList();
            // Queue ids are copied from the Hashtable keys into a list, which is then passed as an
            // array to the criterion.
            Hashtable groupID = QueueUtil.getInstance().getAllQueues((Long) siteObj);
            Enumeration e = groupID.keys();
            while (e.hasMoreElements()) {
                groupIds.add(e.nextElement());
            }
            criteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupIds.toArray(), 8);
        } else if(!"list_view_filter".equals(apiRequest.inputData.getContextParam())){
            criteria = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, 0);
        }
        cri = cri==null?criteria:cri.and(criteria);
        return cri;
    }
    
    /**
     * Stores "overdue" as true when the scheduled end falls in an earlier minute than the actual
     * end, or than now while the task has no actual end. Both values are truncated to whole
     * minutes first. Example: scheduled 120,000 ms and actual 179,999 ms both give minute 2, so
     * the task is not overdue; an actual end of 180,000 gives minute 3, so it is overdue. A task
     * without a scheduled end is never overdue.
     */
    public void isOverDueTask(JSONObject inputJson) {
        TaskBean taskBean = (TaskBean) inputJson;
        Boolean isOverDue = false;
        Long scheduledEnd = (Long) taskBean.getScheduledEndTime();

        if (scheduledEnd != null) {
            Long actualEnd = (Long) taskBean.getActualEndTime();
            if (actualEnd == null) {
                actualEnd = System.currentTimeMillis();
            }
            scheduledEnd = new Long((long) Math.floor(scheduledEnd / 60000L));
            actualEnd = new Long((long) Math.floor(actualEnd / 60000L));
            if (scheduledEnd < actualEnd) {
                isOverDue = true;
            }
        }
        inputJson.put("overdue", isOverDue);
    }
    
     /**
      * Entry point for completion handling; all work is done in taskCompletionUpdates.
      */
     public void handleTaskCompletion(APIRequest apiRequest, EntityBeanObject currentBeanObject, Map<String, FieldDiff> diff) throws Exception {
        taskCompletionUpdates(apiRequest, currentBeanObject, diff);
    }
    
    
    /**
     * Checks the closing rules: each mandatory field's value is read from the bean through its
     * mapped getter and handed to TaskClosingRulesUtil with a working list. Whatever is left in
     * that list afterwards counts as unfulfilled, raises a warning and returns false.
     */
    public Boolean canCompleteTask(JSONObject inputJson) throws Exception {
        TaskBean taskBean = (TaskBean)inputJson;
        List<String> mandatoryFieldsList = getCloseMandatoryFields(taskBean);
        // The validator works on a copy so it can change the list while the loop iterates over the
        // original without a concurrent modification.
        List<String> fieldsNotFullfilled = new ArrayList(mandatoryFieldsList);
        for (String field : mandatoryFieldsList) {
            // Every mandatory field must have an entry in closingRulesMandatoryFieldsMapping,
            // since the getter name is built from that entry.
            Object formMethodValue = invokeMethodToGetValue(closingRulesMandatoryFieldsMapping.get(field),taskBean);
            TaskClosingRulesUtil.getInstance().validateFormMethodValue(formMethodValue, field, fieldsNotFullfilled);
        }

        if (fieldsNotFullfilled.size() > 0) {
            handleNotFullfilledFields(fieldsNotFullfilled);
            return false;
        }
        return true;
    }
    
    /**
     * Lists the mandatory closure fields from the cached task_closure_field entity. It drops
     * "group" for project, milestone and general tasks and "comments" when the task already has a
     * comment. Any error during the lookup is swallowed and leaves whatever was collected so far,
     * possibly nothing.
     */
    private List<String> getCloseMandatoryFields(TaskBean taskBean) {
        List<String> toReturn = new ArrayList<>();
        try {

            CachedEntityHandler hdlr = (CachedEntityHandler) Entity.getByName("task_closure_field").getHandlerInstance();
            // Asks the cached handler for the closure-field records matching true on "mandatory";
            // only each record's field_name is kept.
            JSONArray array = hdlr.getPartialData(new Boolean[]{true}, "mandatory");

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                toReturn.add(obj.get("field_name").toString());
            }
            
            String moduleName = taskBean.getAssociatedEntityName();
            
            if("project".equals(moduleName) || "milestone".equals(moduleName) || "general".equals(moduleName)){
                toReturn.remove("group");
            }
            
            // getHasComment is unboxed, so the bean must report a non-null value.
            if(taskBean.getHasComment()){
                toReturn.remove("comments");
            }
        } catch (Exception e) {
        }
        // Runs outside the try block, so close_as_complete is never treated as a mandatory field,
        // even after a failed lookup.
        toReturn.remove("close_as_complete");
        return toReturn;
    }
    
    /**
     * Reads a bean value by reflection: "get" plus the suffix names a public no-argument method,
     * for example "ScheduledEndTime" gives getScheduledEndTime. getDeclaredMethod only finds
     * methods declared directly on the TaskBean instance's class, so a getter inherited from a
     * superclass would not be found and the lookup throws NoSuchMethodException.
     */
    public Object invokeMethodToGetValue(String getMethod, TaskBean taskBean) throws Exception{
        Class[] params = new Class[]{};
        Object[] paramsObj = new Object[]{};

        String formMethodStr = "get" + getMethod;
        Method formMethod = TaskBean.getInstance().getClass().getDeclaredMethod(formMethodStr, params);
        Object formValue = formMethod.invoke(taskBean, paramsObj);
        return formValue;
    }

    /**
     * Builds the warning that names the unfulfilled fields: the list of localized names, for
     * example "[Group, Owner]", becomes "(Group, Owner)". It is passed as the single message
     * parameter with code 8002.
     */
    private void handleNotFullfilledFields(List<String> fieldsNotFullfilled) throws Exception {
        String I18NKeys = TaskClosingRulesUtil.getInstance().getMandatoryFieldsI18NedValues(fieldsNotFullfilled, false).toString();
        I18NKeys = I18NKeys.replace("[", "(");
        I18NKeys = I18NKeys.replace("]", ")");
        ArrayList params = new ArrayList();
        params.add(I18NKeys);
        addWarningMessage(SDPAPIUtil.getI18NString("sdp.task.complete.mandatory.notfullfilled"), 8002, null, params.toArray());
    }

    /**
     * Closes the parent request when the given task is completed, belongs to a request, the
     * CLOSEPARENTREQUEST Task setting is "true", no task of that request still matches the pending
     * check, and the request's status is pending. Returns the result of completeRequest, or false
     * in every other case, including any exception, which is printed.
     */
    public Boolean completeParentRequest(JSONObject jsonObject) throws Exception {
        TaskBean taskBean = (TaskBean)jsonObject;
        String module = taskBean.getAssociatedEntityName();
        if (!taskBean.isCompleted()) {
            return false;
        }
        if ("request".equals(module)) {
            Long associatedEntityId = taskBean.getAssociatedEntityId();
            try {
                if (!"true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSEPARENTREQUEST", "Task"))) {
                    return false;
                }
                if (checkAsscoEntityAllTaskCompletion(jsonObject)) {
                    Boolean isPending = true;
                    // When the request's status cannot be read, isPending stays true and the
                    // request is still completed.
                    String prevStatus = WorkOrderUtil.getInstance().getWorkOrderStatus(associatedEntityId.toString());
                    if (prevStatus != null) {
                        isPending = HdServiceDeskUtil.getInstance().getIsPending(new Long(prevStatus));
                    }
                    if (isPending) {
                        return TaskAssocentityUtil.getInstance().completeRequest(associatedEntityId, "sdp.tasks.parentrequest.closedescription");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Reports whether no task of the bean's parent still matches the pending-task criteria. The
     * parent's link table and parent-id column come from getTaskToModuleTableDetails. Every linked
     * TASKID is collected, then TaskDetails is queried with
     * getPendingCompletedTasksCriteria(false, false) narrowed to those ids; any returned row means
     * false.
     */
    public Boolean checkAsscoEntityAllTaskCompletion(JSONObject jsonObject) throws Exception {
        TaskBean taskBean = (TaskBean) jsonObject;
        String module = taskBean.getAssociatedEntityName();
        Long associatedEntityId = taskBean.getAssociatedEntityId();
        String[] tableDetails = TaskAssocentityUtil.getInstance().getTaskToModuleTableDetails(module);
        SelectQueryImpl dcSQL = new SelectQueryImpl(new Table(tableDetails[0]));
        // All columns of the link table are selected, but only TASKID is used.
        dcSQL.addSelectColumn(Column.getColumn(tableDetails[0], "*"));
        dcSQL.setCriteria(new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), associatedEntityId, 0));
        ArrayList taskIds = new ArrayList();
        DataObject taskTableDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(dcSQL);
        if (taskTableDO != null) {
            Iterator taskRows = taskTableDO.getRows(tableDetails[0]);
            while (taskRows.hasNext()) {
                Row taskRow = (Row) taskRows.next();
                taskIds.add(taskRow.get("TASKID"));
            }
        }
        Criteria crit = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, false);
        crit = crit.and(new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskIds.toArray(), 8));
        SelectQueryImpl sql = new SelectQueryImpl(new Table("TaskDetails"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        sql.setCriteria(crit);
        DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
        // containsTable serves as the row check: the TaskDetails table appears in the result only
        // when some linked task matched.
        if (dob.containsTable("TaskDetails")) {
            return false;
        }
        return true;
    }
    

    /**
     * Restores the completion fields after a blocked change. With an old bean, its status id,
     * percentage_completion and actual_end_time are copied back. Without one, the task falls back
     * to the Open status, 0 percent and a null actual end.
     */
    public void revertTaskCompletionUpdates(JSONObject oldInputJson, JSONObject inputJson) throws Exception {
        TaskBean oldBean = (oldInputJson != null) ? (TaskBean) oldInputJson : null;

        inputJson.put("status", (oldBean != null) ? EntityBeanUtil.getTempObject("status", oldBean.getStatusId()) : EntityBeanUtil.getTempObject("status", HdServiceDeskUtil.getInstance().getStatusID("Open")));

        inputJson.put("percentage_completion", (oldBean != null) ? oldBean.opt("percentage_completion") : Long.valueOf(0L));
        inputJson.put("actual_end_time", (oldBean != null) ? oldBean.optJSONObject("actual_end_time") : null);
    }
    
    /**
     * Replaces the task's reminder: the existing one is always deleted first, so calling again
     * never leaves two. A new one is scheduled only when there is a start time, a non-zero
     * remind-before interval and an owner, and when the reminder instant is still in the future.
     * Example: start 10:00 with remindBefore 900,000 ms schedules for 09:45, unless 09:45 has
     * already passed.
     */
    public void addTaskReminder(JSONObject inputJson) throws Exception{
        TaskBean taskBean = (TaskBean) inputJson;
        TaskReminderUtils.getInstance().deleteTaskReminder(taskBean.getTaskID());
        if (taskBean.getScheduledStartTime() == null || taskBean.getRemindBefore() == 0L || taskBean.getOwnerId() == null) {
            return;
        }
        Long dateDiff = null;
        int hrs = 0;
        int mins = 0;
        dateDiff = new Long(taskBean.getScheduledStartTime()) - taskBean.getRemindBefore();
        if (dateDiff > System.currentTimeMillis()) {
            Date dateObj = new Date(dateDiff);
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateObj);
            // Fields 11 and 12 are Calendar.HOUR_OF_DAY and Calendar.MINUTE, so the hour is on the
            // 24-hour clock.
            hrs = cal.get(11);
            mins = cal.get(12);
            Criteria taskCriteria = new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskBean.getTaskID(), 0);
            taskReminder(taskBean.getTaskID().toString(), taskBean.getOwnerId().toString(), cal, new Integer(hrs), new Integer(mins));
        }
    }
    
    /**
     * Schedules a one-time event named "<taskId>_<ownerId>" at the given time, then reads the
     * INSTANCE_ID of the Task_Input row in the returned object. It stores a TaskDetailsReminder
     * row linking the task to that instance.
     */
    public void taskReminder(String taskId, String ownerId, Calendar cal, Integer remHours, Integer remMinutes) throws Exception {
        String scheduleName = taskId + "_" + ownerId;
        DataObject schRem = TaskReminderUtils.getInstance().scheduleEventOnce(scheduleName, remHours, remMinutes, cal);
        Row schRow = schRem.getRow("Task_Input");
        String instanceId = schRow.get("INSTANCE_ID").toString();
        Row taskSchRemRow = new Row("TaskDetailsReminder");
        taskSchRemRow.set("TASKID", taskId);
        taskSchRemRow.set("INSTANCE_ID", instanceId);

        DataObject dob = ResourcesUtil.getInstance().constructDataObject();
        dob.addRow(taskSchRemRow);
        ResourcesUtil.getInstance().add(dob);
    }
    
    /**
     * Adjusts status, percentage, actual end and escalation for completion changes. A status
     * counts as completed when it is not pending, or, when the closing rules status is "closed",
     * only when it is the Closed status itself. On update the old bean must be present in the auth
     * info; reopen and parent checks may revert the change and return early.
     */
    public void taskCompletionUpdates(APIRequest apiRequest, EntityBeanObject currentBeanObject, Map<String, FieldDiff> diff) throws Exception {
        EntityOperation operation = apiRequest.operation;

        Long statusId = currentBeanObject.getJSONObject("status").getLong("id");
        Long prePercentageCompletion = currentBeanObject.optLong("percentage_completion");
        JSONObject preActualEnd = currentBeanObject.optJSONObject("actual_end_time");
        boolean newStatusisCompleted = !HdServiceDeskUtil.getInstance().getIsPending(statusId);

        String closeAsCompleted = TaskUtils.getInstance().getTaskClosingRulesStatus();
        // With "closed" closing rules, a resolved but non-closed status is not treated as
        // completion, so no 100 percent or actual end is set for it.
        if ("closed".equals(closeAsCompleted)) {
            Long closedStatusID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
            newStatusisCompleted = closedStatusID.equals(statusId);
        }

        if (operation.equals(EntityOperation.UPDATE)) {
            JSONObject oldBeanObj = apiRequest.authInfo.oldBean;
            if (oldBeanObj != null) {
                Long oldStatusId = oldBeanObj.getJSONObject("status").getLong("id");
                boolean oldStatusisPending = HdServiceDeskUtil.getInstance().getIsPending(oldStatusId);
                if (diff.containsKey("status")) {
                    // The task id is held as a string in the bean and parsed here; this only runs
                    // when the status changed.
                    Long taskID = Long.parseLong((String) currentBeanObject.get("id"));
                    // Reopening means moving from a non-pending to a pending status. It is
                    // refused, with the bean reverted and a warning, when a dependent child task
                    // is already completed.
                    if (!newStatusisCompleted && !oldStatusisPending && handleTaskReOpen(oldBeanObj, currentBeanObject, taskID)) {
                        return;
                    }

                    // A status change is also refused when a parent task in the dependency chain
                    // is not completed; this runs for every status change that got past the reopen
                    // check.
                    if (hasUnCompletedParentTask(oldBeanObj, currentBeanObject, taskID)) {
                        return;
                    }

                    if (newStatusisCompleted) {
                        // Failing closing rules keep the old status, percentage and actual end,
                        // and newStatusisCompleted is reset so the escalation check below treats
                        // the task as open.
                        if (!canCompleteTask(currentBeanObject)) {
                            newStatusisCompleted = false;
                            currentBeanObject.put("status", EntityBeanUtil.getTempObject("status", oldBeanObj.getJSONObject("status").getLong("id")));
                            currentBeanObject.put("percentage_completion", oldBeanObj.optLong("percentage_completion"));
                            currentBeanObject.put("actual_end_time", oldBeanObj.optJSONObject("actual_end_time"));
                        } else {
                            currentBeanObject.put("percentage_completion", 100);
                            JSONObject actualEnd = new JSONObject();
                            // JSONObject.NULL.equals is true for both a missing value and JSON
                            // null, so the current actual end is kept only when it is really set.
                            // Otherwise the old bean's value is used, and otherwise the current
                            // time.
                            if (!JSONObject.NULL.equals(currentBeanObject.opt("actual_end_time"))) {
                                actualEnd.put("value", currentBeanObject.optJSONObject("actual_end_time").optString("value"));
                            } else if (!JSONObject.NULL.equals(oldBeanObj.opt("actual_end_time"))) {
                                actualEnd.put("value", oldBeanObj.optJSONObject("actual_end_time").optString("value"));
                            } else {
                                actualEnd.put("value", System.currentTimeMillis());
                            }
                            currentBeanObject.put("actual_end_time", actualEnd);
                        }
                    } else if (!oldStatusisPending) {
                        currentBeanObject.put("status", EntityBeanUtil.getTempObject("status", currentBeanObject.getJSONObject("status").getLong("id")));
                        currentBeanObject.put("percentage_completion", 0);
                        currentBeanObject.put("actual_end_time", JSONObject.NULL);
                    }
                }

                // When the scheduled end changes on a task that had one, is not completed and now
                // ends in the future, the escalation flag is cleared so the task can escalate
                // again.
                if (diff.containsKey("scheduled_end_time")) {
                    Object oldScheduledEnd = oldBeanObj.opt("scheduled_end_time");
                    Long newScheduledEnd = currentBeanObject.optLong("scheduled_end_time");
                    if (oldScheduledEnd != JSONObject.NULL && !newStatusisCompleted && newScheduledEnd > System.currentTimeMillis()) {
                        currentBeanObject.put("is_escalated", false);
                    }
                }
            }
        } else if (operation.equals(EntityOperation.ADD)) {
            if (newStatusisCompleted) {
                if (!canCompleteTask(currentBeanObject)) {
                    newStatusisCompleted = false;
                    currentBeanObject.put("status", EntityBeanUtil.getTempObject("status", HdServiceDeskUtil.getInstance().getStatusID("Open")));
                    currentBeanObject.put("percentage_completion", prePercentageCompletion);
                    currentBeanObject.put("actual_end_time", preActualEnd);
                } else {
                    currentBeanObject.put("percentage_completion", 100);
                    // An actual end supplied with a completed new task is kept; only a missing one
                    // is set to now.
                    if (JSONObject.NULL.equals(currentBeanObject.opt("actual_end_time"))) {
                        currentBeanObject.put("actual_end_time", new JSONObject().put("value", System.currentTimeMillis()));
                    }
                }
            }

            // New open tasks whose end lies ahead start as not escalated; a missing end gives 0
            // and leaves the flag untouched.
            long newScheduledEnd = currentBeanObject.optLong("scheduled_end_time");
            if (!newStatusisCompleted && newScheduledEnd > System.currentTimeMillis()) {
                currentBeanObject.put("is_escalated", false);
            }
        }
    }
    
     /**
      * Returns true, after a warning and a revert, only when the task has a completed child; any
      * error is printed and treated as no reopen block.
      */
     private boolean handleTaskReOpen(JSONObject oldBeanObject, JSONObject currentBeanObject, Long taskID) {
        try {
            Boolean hasCompletedChild = TaskDependencyUtils.getInstance().hasCompletedChildTask(taskID, false);
            String msg = "sdp.tasks.reopen.childcompleted.infomsg";
            if (!hasCompletedChild) {
                return false;
            }
            addWarningMessage(msg, 0, null, null);
            revertTaskCompletionUpdates(oldBeanObject,currentBeanObject);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true, after a warning and a revert, when a parent task is still uncompleted; errors
     * are printed and treated as no block.
     */
    public boolean hasUnCompletedParentTask(JSONObject oldBeanObject, JSONObject currentBeanObject, Long taskID) {
        try {
            Boolean hasUnCompletedTask = TaskDependencyUtils.getInstance().hasUnCompletedParentTask(taskID, false);
            if (!hasUnCompletedTask) {
                return false;
            }
            addWarningMessage("sdp.tasks.close.parentnotclosed.infomsg", 0, null, null);
            revertTaskCompletionUpdates(oldBeanObject, currentBeanObject);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Adds a warning to the current request's response. Only the first call per request adds one,
     * tracked by the "addedWarningMessage" transient value; in a bulk operation every call adds
     * one. Error code 0 gives a plain localized message. Otherwise parameters, when given, are
     * formatted into the message; without them, the message is tied to the field.
     */
    public void addWarningMessage(String msg, int errorcode, String field, Object[] params) {
        APIRequest apiRequest = APIContext.getAPIRequest();
        boolean addedWarningMessage = (apiRequest.getTransientValue("addedWarningMessage") == null);
        if (addedWarningMessage || (!addedWarningMessage && apiRequest.isBulkOperation())) {
            Message message = null;
            if (errorcode == 0) {
                message = new Message(MessageType.WARNING, SDPAPIUtil.getI18NString(msg));
            } else {
                if (params != null) {
                    message = new Message(MessageType.WARNING, errorcode, SDPAPIUtil.getI18NString(msg, params));
                } else {
                    message = new Message(MessageType.WARNING, errorcode, SDPAPIUtil.getI18NString(msg), field);
                }
            }
            EntityMessages entityMessages = new EntityMessages();
            entityMessages.addMessageObj(message);
            apiRequest.er.addMessages(entityMessages);
            apiRequest.setTransientValue("addedWarningMessage", "yes");
        }
    }

    /**
     * Keeps a task either assigned (owner/group) or marked (marked_owner/marked_group), never
     * both. For project, milestone and general parents only owner and marked_owner are checked.
     * Templates may prefill both sides, in which case the side the user gave wins. The result,
     * "marked" or "assigned", is stored as the markOrAssign transient that validateAndSetSGT
     * reads.
     */
    public String validateMarkAssignGroupTech(EntityBeanObject oldBean, EntityBeanObject currentBean, APIRequest apiRequest, boolean isFromTemplate) throws SDPAPIException {
        // The parent module comes from the transient value set by setModuleAndSiteID, which must
        // run first.
        String parentModule = (String) apiRequest.getTransientValue("associated_entity");
        boolean modulePMGCheck = "project".equals(parentModule) || "milestone".equals(parentModule) || "general".equals(parentModule);
        if (apiRequest.operation.equals(EntityOperation.ADD)) {
            JSONObject owner = currentBean.optJSONObject("owner");
            JSONObject marked_owner = currentBean.optJSONObject("marked_owner");
            JSONObject group = currentBean.optJSONObject("group");
            JSONObject marked_group = currentBean.optJSONObject("marked_group");

            boolean templateValidation = false;
            boolean isOwnerUserGivenField = currentBean.isUserGivenField("owner");
            boolean isMarkedOwnerUserGivenField = currentBean.isUserGivenField("marked_owner");

            // A non-template add that sends both owner and marked_owner fails. For a template,
            // both user-given also fails; otherwise the one not given by the user is removed, and
            // when neither was user-given both stay.
            if (modulePMGCheck) {
                if (marked_owner != null && owner != null) {
                    if (!isFromTemplate) {
                        throw new SDPAPIException(4001, "owner");
                    }
                    if (isOwnerUserGivenField && isMarkedOwnerUserGivenField) {
                        throw new SDPAPIException(4001, "owner");
                    } else if (isOwnerUserGivenField) {
                        currentBean.remove("marked_owner");
                    } else if (isMarkedOwnerUserGivenField) {
                        currentBean.remove("owner");
                    }
                }
            } else {
                // With M meaning a marked field is set and S an assigned field, the test is (M or
                // S) and (not M or S) and (not S or M), which reduces to M and S. Example: owner
                // plus marked_group is true; group alone is false.
                if (((marked_owner != null || marked_group != null || group != null || owner != null) && ((marked_owner == null && marked_group == null) || (owner != null || group != null))) && ((owner == null && group == null) || (marked_owner != null || marked_group != null))) {
                    templateValidation = true;
                    if (!isFromTemplate) {
                        throw new SDPAPIException(4001, "owner/group");
                    }
                }

                if (templateValidation) {
                    boolean isGroupUserGivenField = currentBean.isUserGivenField("group");
                    boolean isMarkedGroupUserGivenField = currentBean.isUserGivenField("marked_group");

                    // In a template both sides may be present, but the user may not give fields
                    // from both sides; any such pair is rejected.
                    if ((isOwnerUserGivenField && isMarkedOwnerUserGivenField) || (isGroupUserGivenField && isMarkedGroupUserGivenField) || (isOwnerUserGivenField && isMarkedGroupUserGivenField) || (isMarkedOwnerUserGivenField && isGroupUserGivenField)) {
                        throw new SDPAPIException(4001, "owner/group");
                    }

                    // When the user gave an assigned field, the marked fields from the template
                    // are dropped; otherwise a user-given marked field drops the assigned ones.
                    if (isOwnerUserGivenField || isGroupUserGivenField) {
                        currentBean.remove("marked_owner");
                        currentBean.remove("marked_group");
                    } else if (isMarkedOwnerUserGivenField || isMarkedGroupUserGivenField) {
                        currentBean.remove("owner");
                        currentBean.remove("group");
                    }
                }
            }
        }
        if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
            // On update, the request's tracked JSON keys tell which fields were sent, while the
            // old bean tells which side is currently set.
            List trackedJSONKeys = apiRequest.inputData.getCurrentBeanObject().getTrackedJSONKeys();
            boolean oldBeanOwner = !oldBean.isNull("owner");
            boolean oldBeanMarkedOwner = !oldBean.isNull("marked_owner");
            boolean newBeanMarkedOwner = trackedJSONKeys.contains("marked_owner");
            boolean newBeanOwner = trackedJSONKeys.contains("owner");

            boolean newBeanMarkedGroup = trackedJSONKeys.contains("marked_group");
            boolean newBeanGroup = trackedJSONKeys.contains("group");
            if (modulePMGCheck) {
                if (newBeanMarkedOwner && newBeanOwner) {
                    throw new SDPAPIException(4001, "owner");
                }
                // A template update resolves conflicts by nulling the side that was not sent.
                if (isFromTemplate) {
                    if (newBeanOwner) {
                        currentBean.put("marked_owner", JSONObject.NULL);
                    }
                    if (newBeanMarkedOwner) {
                        currentBean.put("owner", JSONObject.NULL);
                    }
                } else if (oldBeanOwner && newBeanMarkedOwner) {
                    if ("mark".equals(apiRequest.convenienceOperationName)) {
                        throw new SDPAPIException("sdp.api.v3.validation.markassign.invalid", 4001);
                    }
                    currentBean.remove("marked_owner");
                } else if (oldBeanMarkedOwner && newBeanOwner) {
                    currentBean.put("marked_owner", JSONObject.NULL);
                }
            } else {
                boolean oldBeanGroup = !oldBean.isNull("group");
                boolean oldBeanMarkedGroup = !oldBean.isNull("marked_group");

                // Same reduction as for add, on the sent keys: true exactly when the request sends
                // at least one assigned key and one marked key.
                if (((newBeanMarkedOwner || newBeanMarkedGroup || newBeanOwner || newBeanGroup) && ((!newBeanMarkedOwner && !newBeanMarkedGroup) || (newBeanOwner || newBeanGroup))) && ((!newBeanOwner && !newBeanGroup) || (newBeanMarkedOwner || newBeanMarkedGroup))) {
                    throw new SDPAPIException(4001, "owner/group");
                }

                if (isFromTemplate) {
                    if (newBeanOwner || newBeanGroup) {
                        currentBean.put("marked_owner", JSONObject.NULL);
                        currentBean.put("marked_group", JSONObject.NULL);
                    }
                    if (newBeanMarkedOwner || newBeanMarkedGroup) {
                        currentBean.put("owner", JSONObject.NULL);
                        currentBean.put("group", JSONObject.NULL);
                    }
                } else if ((oldBeanGroup || oldBeanOwner) && (newBeanMarkedGroup || newBeanMarkedOwner)) {
                    if ("mark".equals(apiRequest.convenienceOperationName)) {
                        throw new SDPAPIException("sdp.api.v3.validation.markassign.invalid", 4001);
                    }
                    currentBean.remove("marked_owner");
                    currentBean.remove("marked_group");
                } else if ((oldBeanMarkedGroup || oldBeanMarkedOwner) && (newBeanGroup || newBeanOwner)) {
                    currentBean.put("marked_owner", JSONObject.NULL);
                    currentBean.put("marked_group", JSONObject.NULL);
                }
            }
        }
        String markOrAssign = "assigned";
        // isNull is true for both missing keys and JSON null, so the task is "marked" only when a
        // marked field holds a value after the adjustments above.
        if (!currentBean.isNull("marked_owner") || !currentBean.isNull("marked_group")) {
            markOrAssign = "marked";
        }
        apiRequest.setTransientValue("markOrAssign", markOrAssign);
        return markOrAssign;
    }
    
    /**
     * Gives the starting index for a new task: -1 for general and project parents. Release tasks
     * get the maximum "index" among tasks of the same stage, and other parents get
     * EntityOrganizeUtil's maximum for the request. Release tasks must carry a stage, since its id
     * is read without a null check.
     */
    public Long getNewTaskIndex(APIRequest apiRequest, String parentModule) throws Exception {
        Long maxIndex = null;
        if (!"general".equals(parentModule) && !"project".equals(parentModule)) {
            if ("release".equals(parentModule)) {
                Long stageID = apiRequest.inputData.getCurrentBeanObject().getEntityBeanObject("stage").getId();
                Rule stageRule = RuleParser.getRule(RuleParser.getCriteriaObject("stage.id", stageID, 0));
                maxIndex = EntityOrganizeUtil.getInstance().getMaxIndex("index", apiRequest, stageRule);
            } else {
                maxIndex = EntityOrganizeUtil.getInstance().getMaxIndex("index", apiRequest);
            }
        } else {
            maxIndex = -1L;
        }
        return maxIndex;
    }
    
    /**
     * Records the task's parent module and id as request transients and copies the parent's site
     * onto the bean. On ADD these come from the navigation path and the database; on other
     * operations from the bean's associated_entity and site. The parentModule argument is returned
     * unchanged when an add has no parent in its path, and the parent id stays 0 for general
     * tasks.
     */
    public String setModuleAndSiteID(EntityBeanObject currentBean, APIRequest apiRequest, String parentModule) throws Exception {
        Long parentId = 0L;
        NavigationInfo nv = apiRequest.navigationInfo;
        Object siteObj = null;
        if (EntityOperation.ADD.equals(apiRequest.operation)) {
            if (nv != null && nv.getParentEntity() != null) {
                parentModule = nv.getParentEntity().getName();
                parentId = nv.getParentId();
                Object siteID;
                if ("milestone".equals(parentModule)) {
                    NavigationInfo grandParentInfo = nv.getGrandParentInfo();
                    // Milestone tasks take their site from the grandparent project, and the stored
                    // associated_entityID is then the project id, not the milestone id.
                    parentId = grandParentInfo.getParentId();
                    siteID = SDPAPIUtil.getFieldValueFromDB("project", parentId, "site");
                } else {
                    siteID = SDPAPIUtil.getFieldValueFromDB(parentModule, parentId, "site");
                }
                if (siteID != null) {
                    siteObj = EntityBeanUtil.getTempObject("site", (Long) siteID);
                }
            }

        } else {
            parentModule = (String) currentBean.get("associated_entity");
            if ("milestone".equals(parentModule)) {
                // For existing milestone tasks the grandparent's id is used when a grandparent
                // exists, otherwise the milestone's own id.
                parentId = nv.getGrandParentInfo() != null ? nv.getGrandParentInfo().getParentId() : nv.getParentId();
            } else if (!"general".equals(parentModule) && nv != null) {
                parentId = nv.getParentId();
            }
            siteObj = currentBean.optJSONObject("site");
        }

        apiRequest.setTransientValue("associated_entity", parentModule);
        apiRequest.setTransientValue("associated_entityID", parentId);
        // The site is only written when one was found and is not JSON null, so a bean's existing
        // site is never overwritten with nothing.
        if (siteObj != null && siteObj != JSONObject.NULL) {
            currentBean.put("site", siteObj);
            apiRequest.setTransientValue("site", siteObj);
        }
        return parentModule;
    }

    /**
     * Validates the group and technician against the task's site, for either the assign or the
     * mark fields chosen by markOrAssign, which must already be set. It runs on add, when either
     * of those fields changed, or for templates. An invalid new value throws an SGT validation
     * error, except for templates, where the field is removed instead.
     */
    public void validateAndSetSGT(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest, boolean isFromTemplate) throws Exception {
        EntityOperation operation = apiRequest.operation;
        Object markOrAssign = apiRequest.getTransientValue("markOrAssign");
        String ownerKeyName = markOrAssign.equals("marked") ? "marked_owner" : "owner";
        String groupKeyName = markOrAssign.equals("marked") ? "marked_group" : "group";

        TaskBean newBean = (TaskBean) currentBean;
        boolean updateValues = true;

        JSONObject oldBeanObject = operation.equals(EntityOperation.UPDATE) ? apiRequest.authInfo.oldBean : null;
        TaskBean oldBean = (TaskBean) oldBeanObject;
        if (operation.equals(EntityOperation.ADD) || diff.containsKey(ownerKeyName) || diff.containsKey(groupKeyName) || isFromTemplate) {
            Long oldGroupId = (oldBean == null) ? null : oldBean.getGroupId();
            Long oldTechId = (oldBean == null) ? null : oldBean.getOwnerId();

            if (newBean.getGroupId() != null) {
                JSONObject groupJson = currentBean.optJSONObject(groupKeyName);
                Long groupId = QueueUtil.getInstance().validateAndGetGroupIdForWorkOrderAPI(groupJson, newBean.getSiteId(), oldGroupId);
                // A null validation result only fails when the group is new, on add or when it
                // differs from the old group. An unchanged group that no longer validates is still
                // stored, as null.
                if (groupId == null && (operation.equals(EntityOperation.ADD) || !newBean.getGroupId().equals(oldGroupId))) {
                    if (!isFromTemplate) {
                        throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid", APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode(), groupKeyName);
                    } else {
                        updateValues = false;
                        newBean.remove(groupKeyName);
                    }
                }
                if (updateValues) {
                    newBean.setGroupId(groupId, groupKeyName);
                }
            }

            if (newBean.getOwnerId() != null) {
                // updateValues is reset so a dropped template group does not stop the owner from
                // being stored.
                updateValues = true;
                JSONObject techJson = currentBean.optJSONObject(ownerKeyName);
                Long technicianId = HdUserAdminUtil.getInstance().validateAndGetTechIdForWorkOrderAPI(techJson, newBean.getSiteId(), newBean.getGroupId());
                if (technicianId == null && operation.equals(EntityOperation.UPDATE)) {
                    // String.valueOf makes null ids compare as "null", so two null ids count as
                    // unchanged. If only the technician changed, it is validated again against the
                    // site alone, and the group is cleared when that succeeds.
                    Boolean isGroupChanged = !String.valueOf(newBean.getGroupId()).equals(String.valueOf(oldBean.getGroupId()));
                    Boolean isTechChanged = !((String.valueOf(newBean.getOwnerId())).equals(String.valueOf(oldBean.getOwnerId())));
                    if (!isGroupChanged && isTechChanged) {
                        technicianId = UserAdminUtil.getInstance().validateAndGetTechIdForWorkOrderAPI(techJson, newBean.getSiteId());
                        if (technicianId != null) {
                            newBean.setGroupId(null, groupKeyName);
                        }
                    }
                }
                if (technicianId == null && (operation.equals(EntityOperation.ADD) || !newBean.getOwnerId().equals(oldTechId))) {
                    if (!isFromTemplate) {
                        throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid", APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode(), ownerKeyName);
                    } else {
                        updateValues = false;
                        newBean.remove(ownerKeyName);
                    }
                }
                if (updateValues) {
                    newBean.setOwnerId(technicianId, ownerKeyName);
                }
            }
        }
    }
    
    /**
     * Returns the dependent tasks that may now be notified, using the task's dependents, their
     * parent map and the parents still pending. On DELETE the task itself is taken out of the
     * pending parents, so getCanNotifyDependents does not count it.
     */
    public ArrayList<Long> getDependentsToNotify(DataObject dob, Long taskID, EventType operation) throws Exception {
        TaskNotifyUtil taskNotifyUtil = TaskNotifyUtil.getInstance();
        ArrayList dependList = taskNotifyUtil.getTaskDependentsList(dob, taskID);
        HashMap dependParentMap = taskNotifyUtil.getDependentsParentMap(dob, dependList);
        ArrayList unClosedParents = taskNotifyUtil.getPendingParents(dob, dependList);
        if (unClosedParents.contains(taskID) && operation.equals(EventType.DELETE)) {
            unClosedParents.remove(taskID);
        }
        ArrayList<Long> canNotifyList = TaskNotifyUtil.getInstance().getCanNotifyDependents(dependList, dependParentMap, unClosedParents);
        return canNotifyList;
    }
    
    /**
     * Maps the parent entity name to its table and owner column, then reads the owner; unknown
     * entity names give null.
     */
    public Long getAssociatedEntityOwnerID(JSONObject associatedEntityJSON, String associatedEntityName) throws Exception {
        Long ownerID = null;
        Long parentID = associatedEntityJSON.getLong("id");
        switch (associatedEntityName) {
            case "request":
                ownerID = getOwnerID(parentID, "WorkOrderStates", "WORKORDERID", "OWNERID");
                break;
            case "problem":
                ownerID = getOwnerID(parentID, "Problem", "PROBLEMID", "OWNERID");
                break;
            case "change":
                ownerID = getOwnerID(parentID, "ChangeDetails", "CHANGEID", "TECHNICIANID");
                break;
            case "release":
                ownerID = getOwnerID(parentID, "ReleaseDetails", "RELEASEID", "TECHNICIANID");
                break;
            case "project":
                ownerID = getOwnerID(parentID, "ProjectDetails", "PROJECTID", "OWNERID");
                break;
            case "milestone":
                ownerID = getOwnerID(parentID, "MileStoneDetails", "MILESTONEID", "OWNERID");
                break;
            default:
                break;
        }
        return ownerID;
    }

    /**
     * Reads the first owner value among rows where the id column matches; null when no row is
     * found.
     */
    public Long getOwnerID(Long id, String tableName, String columName, String ownerColumnName) throws Exception {
        DataObject parentDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, columName), id, 0));
        if (parentDO.containsTable(tableName)) {
            return (Long) parentDO.getFirstValue(tableName, ownerColumnName);
        }
        return null;
    }
    
    /**
     * Writes ESTIMATEDEFFORT as milliseconds, counting a day as 24 hours, unlike the
     * operational-hours calculation above. Example: 1 day, 2 hours, 30 minutes gives (86,400 +
     * 7,200 + 1,800) × 1000 = 95,400,000. Missing parts count as 0, and when all three are null
     * the column is set to null.
     */
    public void setEstimatedEffort(Row row) {
        Long estEffDays = (Long) row.get("ESTIMATEDEFFORTDAYS");
        Long estEffHours = (Long) row.get("ESTIMATEDEFFORTHOURS");
        Long estEffMinutes = (Long) row.get("ESTIMATEDEFFORTMINUTES");
        Long estEffort = null;
        if ((estEffDays != null) || (estEffHours != null) || (estEffMinutes != null)) {
            if (estEffDays == null) {
                estEffDays = 0L;
            }
            if (estEffHours == null) {
                estEffHours = 0L;
            }
            if (estEffMinutes == null) {
                estEffMinutes = 0L;
            }
            estEffort = ((estEffDays.intValue() * 24 * 60 * 60 + estEffHours.intValue() * 60 * 60 + estEffMinutes.intValue() * 60) * 1000L);
        }
        row.set("ESTIMATEDEFFORT", estEffort);
    }

    /**
     * Builds the task's full API path and parses it into navigation info. Example: task 9 under
     * milestone 5 of project 2 gives "/projects/2/milestones/5/tasks/9"; a task with no associated
     * entity gives "/tasks/9". Parents outside the listed names add no prefix. Any failure is
     * logged and returns null.
     */
    public static NavigationInfo getTaskNavigationInfo(Long taskId) throws Exception {
        String taskLink = "";
        try {
            Map<Long, Pair<Entity, Long>> assocEntityId = SDPAPIUtil.getAssociatedEntityIds(Entity.getByName("task"), new Long[]{taskId});

            if (!assocEntityId.isEmpty()) {
                String parentModuleName = assocEntityId.get(taskId).getLeft().getName();
                Long parentID = assocEntityId.get(taskId).getRight();
                if (parentModuleName.equalsIgnoreCase("request")) {
                    taskLink = "/requests/" + parentID;
                } else if (parentModuleName.equalsIgnoreCase("problem")) {
                    taskLink = "/problems/" + parentID;
                } else if (parentModuleName.equalsIgnoreCase("change")) {
                    taskLink = "/changes/" + parentID;
                } else if (parentModuleName.equalsIgnoreCase("project")) {
                    taskLink = "/projects/" + parentID;
                } else if (parentModuleName.equalsIgnoreCase("milestone")) {
                    taskLink = "/milestones/" + parentID;
                    // Milestone paths are prefixed with their project when the milestone's parent
                    // can be resolved; milestone templates work the same way with their project
                    // template.
                    Map<Long, Pair<Entity, Long>> projectIDMap = SDPAPIUtil.getAssociatedEntityIds(Entity.getByName("milestone"), new Long[]{parentID});
                    if (!projectIDMap.isEmpty()) {
                        taskLink = "/projects/" + projectIDMap.get(parentID).getRight() + taskLink;
                    }
                } else if (parentModuleName.equalsIgnoreCase("project_template")) {
                    taskLink = "/project_templates/" + parentID;
                } else if (parentModuleName.equalsIgnoreCase("milestone_template")) {
                    taskLink = "/milestone_templates/" + parentID;
                    Map<Long, Pair<Entity, Long>> projectTemplateIDMap = SDPAPIUtil.getAssociatedEntityIds(Entity.getByName("milestone_template"), new Long[]{parentID});
                    if (!projectTemplateIDMap.isEmpty()) {
                        taskLink = "/project_templates/" + projectTemplateIDMap.get(parentID).getRight() + taskLink;
                    }
                }
            }
            taskLink = taskLink + "/tasks/" + taskId;
            return APIFrameworkUtil.getNavigationInfo(taskLink);

        } catch (Exception ex) {
            LOGGER.log(Level.INFO, ex.getMessage(), ex);
            return null;
        }
    }
    
    /**
     * When the navigation info's parent is a task with no grandparent, it is rebuilt around the
     * task's own reference field, with the task's full navigation info as grandparent; any other
     * info is returned as it is.
     */
    public NavigationInfo getModifiedNavInfoForTask(String refFieldName, Long entityId, NavigationInfo info) throws Exception {
        LOGGER.info("getting navigation Info for entityId" + entityId);
        if ((info != null) && (info.getParentEntity().getName().equals("task")) && (info.getGrandParentInfo() == null)) {
            Long taskId = null;
            taskId = info.getParentId();
            Entity taskEntity = Entity.getByName("task");
            Field refField = EntityFields.getFieldByName(taskEntity, refFieldName);
            return new NavigationInfo(taskEntity, taskId, refField, getTaskNavigationInfo(taskId));
        }
        return info;
    }

    public String getTaskAttributeToKey(String columnName) {
        return columnVsHistoryColumnName.get(columnName);
    }
    
    /**
     * A task can close when none of the tasks it depends on is pending. The query takes dependency
     * rows where this task is CHILD_TASKID and joins TaskDetails on the other TASKID column. No
     * dependency rows means true; any query error means false.
     */
    public boolean isTaskCloseable(Long taskId) {
        Column c0 = Column.getColumn("Task_Dependencies", "DEPENDENCY_INDEX");
        Column c1 = Column.getColumn("Task_Dependencies", "CHILD_TASKID");
        Column c2 = Column.getColumn("TaskDetails", "TASKID");
        Column c3 = Column.getColumn("TaskDetails", "TASKINDEX");
        Column c4 = Column.getColumn("TaskDetails", "STATUSID");
        Column c5 = Column.getColumn("TaskDetails", "TITLE");
        
        Criteria cri = new Criteria(c1, taskId, 0);
        
        Join taskJoin = new Join("Task_Dependencies", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 2);
        
        SelectQuery sq = new SelectQueryImpl(new Table("Task_Dependencies"));
        sq.addSelectColumn(c0);
        sq.addSelectColumn(c1);
        sq.addSelectColumn(c2);
        sq.addSelectColumn(c3);
        sq.addSelectColumn(c4);
        sq.addSelectColumn(c5);
        sq.addJoin(taskJoin);
        sq.setCriteria(cri);
        
        try {
            DataObject dobj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
            if (!dobj.isEmpty()) {
                Iterator<?> itr = dobj.getRows("TaskDetails");
                Row r;
                while(itr.hasNext()) {
                    r = (Row)itr.next();
                    if(HdServiceDeskUtil.getInstance().getIsPending((Long)r.get("STATUSID"))) {
                        return false;
                    }
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Mirror of isTaskCloseable: a task can reopen only while none of its child tasks has left a
     * pending status. The query takes rows where this task is TASKID and joins TaskDetails on
     * CHILD_TASKID. No rows means true, and any error means false.
     */
    public boolean isTaskOpenable(Long taskId) {
        Column c0 = Column.getColumn("Task_Dependencies", "DEPENDENCY_INDEX");
        Column c1 = Column.getColumn("Task_Dependencies", "TASKID");
        Column c2 = Column.getColumn("TaskDetails", "TASKID");
        Column c3 = Column.getColumn("TaskDetails", "TASKINDEX");
        Column c4 = Column.getColumn("TaskDetails", "STATUSID");
        Column c5 = Column.getColumn("TaskDetails", "TITLE");
        
        Criteria cri = new Criteria(c1, taskId, 0);
        
        Join taskJoin = new Join("Task_Dependencies", "TaskDetails", new String[]{"CHILD_TASKID"}, new String[]{"TASKID"}, 2);
        
        SelectQuery sq = new SelectQueryImpl(new Table("Task_Dependencies"));
        sq.addSelectColumn(c0);
        sq.addSelectColumn(c1);
        sq.addSelectColumn(c2);
        sq.addSelectColumn(c3);
        sq.addSelectColumn(c4);
        sq.addSelectColumn(c5);
        sq.addJoin(taskJoin);
        sq.setCriteria(cri);
        
        try {
            DataObject dobj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
            if (!dobj.isEmpty()) {
                Iterator<?> itr = dobj.getRows("TaskDetails");
                Row r;
                while(itr.hasNext()) {
                    r = (Row)itr.next();
                    if(!HdServiceDeskUtil.getInstance().getIsPending((Long)r.get("STATUSID"))) {
                        return false;
                    }
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Notifies dependent tasks that they can start after this one finishes. Each dependent
     * returned by getDependentsToNotify is loaded through the parent's task handler. Owned tasks
     * get the TaskCloseDepNotify_E-Mail notification, tasks with only a group get
     * TaskCloseDepGroupNotify, and tasks with neither get nothing.
     */
    public void notifyDependentTaskToStart(EntityBeanObject beanObject) throws Exception {
        Long assosiatedEntityID = null;
        String associated_entity = (String) beanObject.get("associated_entity");

        // The single & evaluates both sides; for non-general parents the id is read as a string
        // from the nested object named after the parent.
        if (beanObject.has("associated_entity") & !"general".equals(associated_entity)) {
            assosiatedEntityID = Long.parseLong((String) ((JSONObject) beanObject.get(associated_entity)).get("id"));

        }
        DataObject dob = TaskNotifyUtil.getInstance().getNotifyDependsDO(associated_entity, assosiatedEntityID);
        ArrayList<?> canNotifyList = TaskNotifyUtil.getInstance().getDependentsToNotify(dob, Long.parseLong((String) beanObject.get("id")));
        ArrayList<String> notTypes = new ArrayList<String>();
        notTypes.add("TaskCloseDepNotify_E-Mail");
        ArrayList<String> groupNotityTypes = new ArrayList<String>();
        groupNotityTypes.add("TaskCloseDepGroupNotify");
        Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TASKID"), canNotifyList.toArray(), 8);
        Iterator<?> itr = dob.getRows("TaskDetails", crit);

        TaskHandler taskHandler = null;

        // Milestone tasks are served by the project_task handler; every other parent uses
        // "<parent>_task".
        if (associated_entity.equals("milestone")) {
            taskHandler = (TaskHandler) Entity.getByName("project_task").getHandlerInstance();
        } else {
            taskHandler = (TaskHandler) Entity.getByName(associated_entity + "_task").getHandlerInstance();
        }
		
        JSONObject jsonObject = new JSONObject();
		
        while (itr.hasNext()) {

            Row row = (Row) itr.next();

            Long taskid = (Long) row.get("TASKID");
            Long owner = (Long) row.get("OWNERID");
            Long group = (Long) row.get("GROUPID");
            jsonObject.put("id", row.get("TASKID").toString());

            EntityBeanObject entityBeanObject = taskHandler.get(taskid);

            if (owner != null) {
                NotificationUtil.getInstance().sendNotification(entityBeanObject, null, notTypes);
            } else if (owner == null && group != null) {
                NotificationUtil.getInstance().sendNotification(entityBeanObject, null, groupNotityTypes);
            }
        }
    }
    
    /**
     * Bean-based variant of the completion check: the parent name and id come from the bean's
     * associated_entity and its nested object. The pending criteria are built with
     * getPendingCompletedTasksCriteria(false, true) rather than (false, false).
     */
    public Boolean checkAsscoEntityAllTaskCompletion(EntityBeanObject beanObject) throws Exception {
        String[] tableDetails = TaskAssocentityUtil.getInstance().getTaskToModuleTableDetails(beanObject.get("associated_entity").toString());
        SelectQueryImpl dcSQL = new SelectQueryImpl(new Table(tableDetails[0]));
        dcSQL.addSelectColumn(Column.getColumn(tableDetails[0], "*"));
        Long associatedEntityId = Long.parseLong((String) ((JSONObject) beanObject.get((String) beanObject.get("associated_entity"))).get("id"));
        dcSQL.setCriteria(new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), associatedEntityId, 0));
        ArrayList taskIds = new ArrayList();
        DataObject taskTableDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(dcSQL);
        if (taskTableDO != null) {
            Iterator taskRows = taskTableDO.getRows(tableDetails[0]);
            while (taskRows.hasNext()) {
                Row taskRow = (Row) taskRows.next();
                taskIds.add(taskRow.get("TASKID"));
            }
        }
        Criteria crit = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, true);
        crit = crit.and(new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskIds.toArray(), 8));
        SelectQueryImpl sql = new SelectQueryImpl(new Table("TaskDetails"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        sql.setCriteria(crit);
        DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
        if (dob.containsTable("TaskDetails")) {
            return false;
        }
        return true;
    }
    
      /**
       * Builds a link to the task's parent in the older UI. A milestone link also needs its
       * project id. Modules outside the list give an empty base, so the result is only
       * "&PORTALID=<helpdesk>".
       */
      public String getAssocEntityLink(String associatedModule, Long associatedID) throws Exception {
        String url = CommonUtil.getInstance().getBaseServerURL();
        if ("request".equals(associatedModule)) {
            url = url + "/WorkOrder.do?woMode=viewWO&woID=" + associatedID;
        } else if ("problem".equals(associatedModule)) {
            url = url + "/ProblemDetails.cc?PROBLEMID=" + associatedID;
        } else if ("change".equals(associatedModule)) {
            url = url + "/ChangeDetails.do?CHANGEID=" + associatedID;
        } else if ("release".equals(associatedModule)) {
            url = url + "/ui/releases?entity_id=" + associatedID + "&mode=detail";
        } else if ("project".equals(associatedModule)) {
            url = url + "/ProjectAction.do?submitaction=ViewProject&projectid=" + associatedID;
        } else if ("milestone".equals(associatedModule)) {
            Long projectID = MileStoneUtil.getInstance().getParentProjectID(associatedID);
            url = url + "/MileStoneAction.do?projectid=" + projectID + "&submitaction=ViewMileStone&milestoneid=" + associatedID;
        } else {
            url = "";
        }
        return url + "&PORTALID=" + MDHThreadLocal.getHelpdesk();
    }
    
     /**
      * Collects the values a task notification template can reference. Missing values become "-"
      * through getStringValue, and parent details are filled only when the task has a non-general
      * parent. Any exception is printed and the map built so far is returned, so callers may
      * receive a partial map.
      */
     public HashMap<String, Object> getTaskVariableMap(EntityBeanObject entityBeanobj) {
        HashMap<String, Object> variables = new HashMap<String, Object>();
        try {
            variables.put("TaskId", entityBeanobj.get("id"));
            variables.put("TaskTitle", entityBeanobj.get("title"));
            variables.put("Status", ((JSONObject) entityBeanobj.get("status")).get("name"));
            String url = CommonUtil.getInstance().getBaseServerURL();
            variables.put("TaskLink", url + "/TaskDetails.cc?TASKID=" + entityBeanobj.get("id") + "&PORTALID=" + MDHThreadLocal.getHelpdesk());
            variables.put("TaskDescription", getStringValue("description", entityBeanobj));
            variables.put("Owner", getStringValue("owner", entityBeanobj));
            variables.put("CreatedBy", getStringValue("created_by", entityBeanobj));
            variables.put("Priority", getStringValue("priority", entityBeanobj));
            variables.put("TaskType", getStringValue("type", entityBeanobj));
            variables.put("ScheduleStart", getStringValue("scheduled_start_time", entityBeanobj));
            variables.put("ScheduleEnd", getStringValue("scheduled_end_time", entityBeanobj));
            variables.put("ActualStart", getStringValue("actual_start_time", entityBeanobj));
            variables.put("ActualEnd", getStringValue("actual_end_time", entityBeanobj));
            variables.put("CreatedDate", getStringValue("created_time", entityBeanobj));
            variables.put("PercentageOfComplition", getStringValue("percentage_completion", entityBeanobj));
            variables.put("AdditionalCost", getStringValue("additional_cost", entityBeanobj));
            String recentComment = CommentUtil.getInstance().getRecentComment("task", entityBeanobj.getId());
            // A task with no comments shows "-".
            variables.put("TaskComments", (recentComment != null) ? recentComment : "-");
            
            String estimatedEffort = "-";
            // The estimated effort object is read as days, hours and minutes, with missing parts
            // as 0, and formatted by getEstimatedEffortDisplayValue.
            if (!entityBeanobj.isNull("estimated_effort")) {
                JSONObject estimatedEffortJSON = entityBeanobj.optJSONObject("estimated_effort");
                estimatedEffort = getEstimatedEffortDisplayValue(estimatedEffortJSON.optLong("days"), estimatedEffortJSON.optLong("hours"), estimatedEffortJSON.optLong("minutes"));
            }
            variables.put("EstimatedEffort", estimatedEffort);
            if ((entityBeanobj.has("associated_entity")) && (!(entityBeanobj.get("associated_entity")).equals("general"))) {
                String associatedModule = entityBeanobj.get("associated_entity").toString();
                String associatedId = entityBeanobj.getJSONObject(associatedModule).get("id").toString();
                String associatedTitle = null;
                // Request parents are titled by subject and also supply ParentProperties; other
                // parents use their title and show "-" for ParentProperties.
                if ("request".equals(associatedModule)) {
                    associatedTitle = entityBeanobj.getJSONObject(associatedModule).get("subject").toString();
                    variables.put("ParentProperties", TaskUtils.getInstance().getReplaceValueParentProperties(entityBeanobj.getId(), Long.parseLong(associatedId), null));
                } else {
                    associatedTitle = entityBeanobj.optJSONObject(associatedModule).get("title").toString();
                    variables.put("ParentProperties", "-");
                }
                JSONObject assosiatedEntityJSON = entityBeanobj.getJSONObject(associatedModule);
                String associatedOwnerName = "-";
                String associatedLink = getAssocEntityLink(associatedModule, Long.parseLong(associatedId));
                Long assocEntityOwner = getInstance().getAssociatedEntityOwnerID(assosiatedEntityJSON, associatedModule);
                if (assocEntityOwner != null) {
                    associatedOwnerName = ServiceDeskUtil.getInstance().getUserName(assocEntityOwner);
                }
                variables.put("AssociatedModule", associatedModule);
                variables.put("AssociatedID", associatedId);
                variables.put("AssociatedTitle", associatedTitle);
                variables.put("AssociatedOwner", associatedOwnerName);
                variables.put("AssociatedLink", associatedLink);
            } else {
                variables.put("AssociatedModule", "-");
                variables.put("AssociatedID", "-");
                variables.put("AssociatedTitle", "-");
                variables.put("AssociatedOwner", "-");
                variables.put("AssociatedLink", "");
                variables.put("ParentProperties", "-");
            }

            // The group name shown is the display name looked up by id, not the name stored in the
            // bean.
            if ((entityBeanobj.has("group")) && (entityBeanobj.get("group") != null) && (entityBeanobj.get("group") != JSONObject.NULL)) {

                Long groupID = entityBeanobj.getJSONObject("group").getLong("id");
                String groupName = CommonUtil.getInstance().getDispGroupName(groupID);
                variables.put("Group", groupName);
            } else {
                variables.put("Group", "-");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return variables;
    }
     
     /**
      * Gives a printable value for one bean field: references (owner, priority, created_by, type,
      * status) give their name, and date fields give their display_value. Anything else is
      * returned raw, and null or JSON null gives "-".
      */
     public Object getStringValue(String variable, EntityBeanObject entityBeanobj) {
        if (entityBeanobj.get(variable) != null && JSONObject.NULL != entityBeanobj.get(variable)) {
            if (variable.equals("owner") || variable.equals("priority") || variable.equals("created_by") || variable.equals("type") || variable.equals("status")) {
                return entityBeanobj.getJSONObject(variable).get("name");
            } else if (variable.equals("scheduled_start_time") || variable.equals("scheduled_end_time") || variable.equals("actual_start_time") || variable.equals("actual_end_time") || variable.equals("created_time")) {
                return entityBeanobj.getJSONObject(variable).get("display_value");
            } else {
                return entityBeanobj.get(variable);
            }
        } else {
            return "-";
        }
    }

    /**
     * Returns the technician ids of a group, or null, not an empty list, when there is no group id
     * or the group has no technicians.
     */
    public List<Long> getGroupTechnicians(Long groupID) throws Exception {
        List<Long> groupTechnicians = null;
        if (groupID != null) {
            Hashtable<Long, ?> techHash = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupID.toString());
            if (techHash != null && !techHash.isEmpty()) {
                groupTechnicians = new ArrayList(techHash.keySet());
            }
        }
        return groupTechnicians;
    }
    
     /**
      * Resolves the notification recipients for a user type: the new owner, the previous owner,
      * the group's technicians, the owner or else the group's technicians, or the parent entity's
      * owner. Unknown types give an empty list. Group lookups replace the list with
      * getGroupTechnicians' result, which can be null.
      */
     public List<Long> getUsersForTaskNotification(EntityBeanObject newBean, EntityBeanObject oldBean, String userType) throws JSONException, Exception {

        List<Long> userList = new ArrayList<Long>();
        if ("OwnerID".equals(userType)) {
            if (newBean.has("owner") && newBean.opt("owner") != null && newBean.opt("owner") != JSONObject.NULL) {
                userList.add(newBean.getJSONObject("owner").getLong("id"));
            }
        } else if ("PreviousOwner".equals(userType)) {
            if (oldBean.has("owner") && oldBean.opt("owner") != null && oldBean.opt("owner") != JSONObject.NULL) {
                userList.add(oldBean.getJSONObject("owner").getLong("id"));
            }
        } else if ("GroupTechnicians".equals(userType)) {
            if (newBean.has("group") && newBean.opt("group") != null && newBean.opt("group") != JSONObject.NULL) {
                userList = getGroupTechnicians(newBean.getJSONObject("group").getLong("id"));
            }
        } else if ("Owner_GroupTechs".equals(userType)) {
            if (newBean.has("owner") && newBean.opt("owner") != null && newBean.opt("owner") != JSONObject.NULL) {
                userList.add(newBean.optJSONObject("owner").optLong("id"));
            } else {
                if (newBean.has("group") && newBean.opt("group") != null && newBean.opt("group") != JSONObject.NULL) {
                    userList = getGroupTechnicians(newBean.getJSONObject("group").getLong("id"));
                }
            }
        } else if ("AssocEntityOwner".equals(userType)) {
            if (newBean.has("associated_entity") && newBean.opt("associated_entity") != null && newBean.opt("associated_entity") != JSONObject.NULL) {
                String assosiatedEntity = newBean.optString("associated_entity");
                EntityBeanObject assosiatedObject = (EntityBeanObject) newBean.optJSONObject(assosiatedEntity);
                // The parent object is cloned before its id is read for the owner lookup.
                EntityBeanObject assosiatedJSONObj = (EntityBeanObject) assosiatedObject.clone();
                String referringField = null;
                Long assocEntityOwner = getInstance().getAssociatedEntityOwnerID(assosiatedJSONObj, assosiatedEntity);
                if (assocEntityOwner != null) {
                    userList.add(assocEntityOwner);
                }
            }
        }
        return userList;
    }
     
    /**
     * Escalation triggers only for a task not yet escalated whose scheduled end has passed while
     * its status is still pending; a missing end never triggers. is_escalated is unboxed, so it
     * must be present.
     */
    public Boolean canTriggerTaskEscalation(EntityBeanObject entityBeanObj) throws Exception {
        if (!(Boolean) entityBeanObj.get("is_escalated")) {
            Long schedEndTime = null;
            if ((entityBeanObj.get("scheduled_end_time") != null) && (JSONObject.NULL != entityBeanObj.get("scheduled_end_time"))) {
                schedEndTime = entityBeanObj.getJSONObject("scheduled_end_time").getLong("value");
            }
            if ((schedEndTime != null) && (schedEndTime < System.currentTimeMillis()) && HdServiceDeskUtil.getInstance().getIsPending(entityBeanObj.getJSONObject("status").getLong("id"))) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Sets ISESCALATED to true and copies the bean's overdue flag into ISOVERDUE in one update of
     * the task's row.
     */
    public void markTaskAsEscalated(EntityBeanObject entityBeanObj) throws Exception {
        UpdateQuery updateQuery = TaskUtils.getInstance().getTakDetailsUpdateQuery(Long.valueOf((String) entityBeanObj.get("id")));
        updateQuery.setUpdateColumn("ISESCALATED", true);
        updateQuery.setUpdateColumn("ISOVERDUE", (Boolean) entityBeanObj.get("overdue"));
        com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(updateQuery);
    }

    /**
     * Reads the id of the referenced user under the given field; null when the bean or the
     * reference is missing.
     */
    public Long getOwnerID(EntityBeanObject entityBeanToCheck, String referringField) {
        Long taskOwner = null;
        if (entityBeanToCheck != null) {
            EntityBeanObject owner = entityBeanToCheck.getEntityBeanObject(referringField);
            taskOwner = (owner != null) ? owner.getId() : null;
        }
        return taskOwner;
    }

    /**
     * Builds the history operation name from the operation string and the parent ids present.
     * Example: "edit" under a project gives "UPDATE_project". Milestone is checked before project
     * because a milestone path also holds the project. For assign, mark, pickup, trigger and
     * close, the name is replaced by "UPDATE_" plus the raw operation, with "milestone" appended
     * for milestone tasks, as in "UPDATE_assignmilestone".
     */
    public String transformOperationNameForHistory(String operation, Map<String, Long> entityIDMap) {
        String operationName = "";
        if (operation.contains("add")) {
            operationName = "ADD";
        } else if (operation.contains("edit")) {
            operationName = "UPDATE";
        } else if (operation.contains("delete")) {
            operationName = "DELETE";
        }
        if (entityIDMap.containsKey("milestone")) {
            operationName = operationName + "_milestone";
        } else if (entityIDMap.containsKey("project")) {
            operationName = operationName + "_project";
        } else if (entityIDMap.containsKey("request")) {
            operationName = operationName + "_request";
        } else if (entityIDMap.containsKey("problem")) {
            operationName = operationName + "_problem";
        } else if (entityIDMap.containsKey("change")) {
            operationName = operationName + "_change";
        } else if (entityIDMap.containsKey("release")) {
            operationName = operationName + "_release";
        } else {
            operationName = operationName + "_general";
        }
        if ((operation.contains("assign")) || (operation.contains("mark")) || (operation.contains("pickup")) || (operation.contains("trigger")) || (operation.contains("close"))) {
            operationName = "UPDATE_" + operation;
            if (entityIDMap.containsKey("milestone")) {
                operationName = operationName + "milestone";
            }
        }
        return operationName;
    }

    /**
     * Loads the milestone through its entity handler and returns its owner id; any error is
     * printed and gives null.
     */
    public Long getMilestoneOwnerID(Long milestoneId) {
        Long milestoneOwnerId = null;
        try {
            DefaultEntityHandler milestoneHandler = (DefaultEntityHandler) Entity.getByName("milestone").getHandlerInstance();
            EntityBeanObject milestoneBeanObject = milestoneHandler.get(milestoneId);
            if(milestoneBeanObject.get("owner") != null && milestoneBeanObject.get("owner") != JSONObject.NULL ){
                milestoneOwnerId = milestoneBeanObject.getJSONObject("owner").getLong("id");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return milestoneOwnerId;
    }
    
     /**
      * Fetches all TaskDetails columns for the given task ids in one query.
      */
     public DataObject getTaskDetailsDO(Long[] ids) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("TaskDetails"));
        query.addSelectColumn(Column.getColumn("TaskDetails", "*"));
        Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TASKID"), ids, 8);
        query.setCriteria(crit);
        return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(query);
    }
     
     /**
      * Built on the first getAssoEntityDetailsForIndexing call and kept afterwards.
      */
     private HashMap<String, String[]> assoEntityDetailsForIndexing = null;

    /**
     * Returns the table linking tasks to the given parent entity, along with its parent id column.
     *
     * @param parentEntity parent entity name
     * @return table name and column name, or null if the entity has no such table
     */
    public String[] getAssoEntityDetailsForIndexing(String parentEntity) {
        // Only request, change, problem, milestone and release have entries; milestone tasks are
        // indexed through TaskToProjects by MILESTONEID.
        if (assoEntityDetailsForIndexing == null) {
            assoEntityDetailsForIndexing = new HashMap<String, String[]>();
            assoEntityDetailsForIndexing.put("request", new String[]{"WorkOrderToTaskDetails", "WORKORDERID"});
            assoEntityDetailsForIndexing.put("change", new String[]{"ChangeToTaskDetails", "CHANGEID"});
            assoEntityDetailsForIndexing.put("problem", new String[]{"ProblemToTaskDetails", "PROBLEMID"});
            assoEntityDetailsForIndexing.put("milestone", new String[]{"TaskToProjects", "MILESTONEID"});
            assoEntityDetailsForIndexing.put("release", new String[]{"ReleaseToTasks", "RELEASEID"});
        }
        return assoEntityDetailsForIndexing.get(parentEntity);
    }
    
    // Maps TaskDetails column names to their history keys
    private void initializeHistoryColumnNames() {
        columnVsHistoryColumnName.put("COMMENT", "Comments");
        columnVsHistoryColumnName.put("TASKID", "TaskID");
        columnVsHistoryColumnName.put("TITLE", "Title");
        columnVsHistoryColumnName.put("DESCRIPTION", "Description");
        columnVsHistoryColumnName.put("SCHEDULEDSTARTTIME", "SchedStartTime");
        columnVsHistoryColumnName.put("SCHEDULEDENDTIME", "SchedEndTime");
        columnVsHistoryColumnName.put("ACTUALSTARTTIME", "ActualStartTime");
        columnVsHistoryColumnName.put("ACTUALENDTIME", "ActualEndTime");
        columnVsHistoryColumnName.put("PRIORITYID", "Priority");
        columnVsHistoryColumnName.put("STATUSID", "StatusID");
        columnVsHistoryColumnName.put("OWNERID", "OwnerID");
        columnVsHistoryColumnName.put("GROUPID", "GroupID");
        columnVsHistoryColumnName.put("TASKTYPEID", "TaskType");
        columnVsHistoryColumnName.put("ISOVERDUE", "IsOverDue");
        columnVsHistoryColumnName.put("PER_OF_COMPLETION", "PerOfCompletion");
        columnVsHistoryColumnName.put("ADDTIONAL_COST", "AdditionalCost");
        columnVsHistoryColumnName.put("MARKEDGROUP", "Marked Group");
        columnVsHistoryColumnName.put("MARKEDTECHNICIAN", "Marked Technician");
        columnVsHistoryColumnName.put("DUEBYTIME", "DueByTime");
        columnVsHistoryColumnName.put("REMINDBEFORE", "RemindBefore");
    }

    /**
     * Fills the field-to-getter map used by canCompleteTask; every closure field that can be
     * mandatory needs an entry here with a matching TaskBean getter.
     */
    private void initializeClosingRulesFieldsMap() {

        closingRulesMandatoryFieldsMapping.put("group", "Group");
        closingRulesMandatoryFieldsMapping.put("owner", "Owner");
        closingRulesMandatoryFieldsMapping.put("scheduled_start_time", "ScheduledStartTime");
        closingRulesMandatoryFieldsMapping.put("scheduled_end_time", "ScheduledEndTime");
        closingRulesMandatoryFieldsMapping.put("actual_start_time", "ActualStartTime");
        closingRulesMandatoryFieldsMapping.put("actual_end_time", "ActualEndTime");
        closingRulesMandatoryFieldsMapping.put("priority", "PriorityId");
        closingRulesMandatoryFieldsMapping.put("type", "TaskTypeId");
        closingRulesMandatoryFieldsMapping.put("additional_cost", "AdditionalCost");
        closingRulesMandatoryFieldsMapping.put("estimated_effort", "EstimatedEffortValue");
        closingRulesMandatoryFieldsMapping.put("comments", "HasComment");
        closingRulesMandatoryFieldsMapping.put("worklogs", "HasWorklog");
        closingRulesMandatoryFieldsMapping.put("description", "Description");
    }
    
     /**
      * Reorders the tasks of one parent to the order of the given ids, limited to the parent's
      * rows in its link table. For releases the ids must all sit in one stage: they are listed
      * grouped by stage (up to 100 rows). The tasks array in the response must hold exactly one
      * element, whose stage id then narrows the reorder. Returns a localized success message.
      */
     public APIResult organizeTask(APIRequest apiRequest) throws Exception {
        NavigationInfo navInfo = apiRequest.navigationInfo;
        String[] assoTableDetails = TaskUtil.getInstance().getAssoEntityDetailsForIndexing(navInfo.getParentEntity().getName());
        Criteria baseCrit = new Criteria(Column.getColumn(assoTableDetails[0], assoTableDetails[1]), navInfo.getParentId(), 0);
        Join join = new Join("TaskDetails", assoTableDetails[0], new String[]{"TASKID"}, new String[]{"TASKID"}, 2);
        if ("release".equalsIgnoreCase(navInfo.getParentEntity().getName())) {
            JSONObject crit = RuleParser.getCriteriaObject("id", apiRequest.inputData.getEntityIDs(), 0);
            JSONObject listInfo = new JSONObject()
                    .put("search_criteria", crit)
                    .put("row_count", 100)
                    .put("group_by", Collections.singletonList("stage"));
            APIRequest tasksRequest = SDPAPIUtil.invokeListAPICall("release_task", listInfo, "releases/" + navInfo.getParentId() + "/tasks", null, true, false);
            JSONArray result = tasksRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("tasks");
            if (result.length() != 1) {
                throw new SDPAPIException("sdp.admin.common.organize.enterallids", 4001);
            }
            Criteria stageCrit = new Criteria(Column.getColumn("ReleaseToTasks", "STAGEID"), result.getJSONObject(0).getJSONObject("stage").getLong("id"), 0);
            baseCrit = baseCrit.and(stageCrit);
        }
        EntityOrganizeUtil.getInstance().reorderIndexInDB("task", apiRequest.inputData.getEntityIDs(), baseCrit, new ArrayList<>(Arrays.asList(join)));
        EntityMessages mgs = new EntityMessages();
        mgs.addLocalizedMesasge(MessageType.SUCCESS, "sdp.admin.common.organize.success", new String[]{ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("project.tasks")});
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.getEntityOrRelationshipName(), false);
        er.addMessages(mgs);
        return new APIResult(er);
    }
    
    /**
     * Turns a trigger into an update: the tasks are fetched in one query, a JSON of trigger
     * changes is built per id, and the request's input data is replaced with those changes for the
     * same ids.
     */
    public void triggerTask(APIRequest apiRequest, Long[] ids) throws Exception {
        JSONArray arr = new JSONArray();
        DataObject dob = TaskUtil.getInstance().getTaskDetailsDO(ids);
        for (Long id : ids) {
            Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TASKID"), id, 0);
            JSONObject obj = new JSONObject();
            setTriggerDetails(obj, dob.getRow("TaskDetails", crit));
            arr.put(obj);
        }
        apiRequest.inputData = new InputData(arr, apiRequest.entity, ids, false);
    }
    
     /**
      * Trigger changes are computed from the stored original values. A task without a start gets
      * now, and a marked technician or group becomes the owner or group, with the marked field
      * cleared, only when no owner or group is set.
      */
     private void setTriggerDetails(JSONObject obj, Row row) throws Exception {
        if (row.getOriginalValue("SCHEDULEDSTARTTIME") == null) {
            obj.put("scheduled_start_time", SDPAPIUtil.getDateObject(System.currentTimeMillis()));
        }
        if ((row.getOriginalValue("OWNERID") == null) && (row.getOriginalValue("MARKEDTECHNICIAN") != null)) {
            obj.put("owner", APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("user"), (Long) row.getOriginalValue("MARKEDTECHNICIAN")));
            obj.put("marked_owner", JSONObject.NULL);
        }
        if ((row.getOriginalValue("GROUPID") == null) && (row.getOriginalValue("MARKEDGROUP") != null)) {
            obj.put("group", APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("support_group"), (Long) row.getOriginalValue("MARKEDGROUP")));
            obj.put("marked_group", JSONObject.NULL);
        }
    }
    
     /**
      * Formats effort as localized parts for days, hours and minutes, skipping zero or null parts.
      * Example: 1, 3, 0 gives "1 <day> 3 <hrs>", with the singular key only for exactly 1. All
      * parts empty gives "-".
      */
     public String getEstimatedEffortDisplayValue(Long estimated_days, Long estimated_hours, Long estimated_minutes) {

        StringBuilder displayValue = new StringBuilder();
        if ((estimated_days != null) && (estimated_days > 0)) {
            displayValue.append(estimated_days).append(" ");
            if (estimated_days == 1L) {
                displayValue.append(SDPAPIUtil.getI18NString("common.single.day")).append(" ");
            } else {
                displayValue.append(SDPAPIUtil.getI18NString("common.day")).append(" ");
            }
        }
        if ((estimated_hours != null) && (estimated_hours > 0)) {
            displayValue.append(estimated_hours).append(" ");
            if (estimated_hours == 1L) {
                displayValue.append(SDPAPIUtil.getI18NString("common.hr")).append(" ");
            } else {
                displayValue.append(SDPAPIUtil.getI18NString("sdp.common.hrs")).append(" ");
            }
        }
        if ((estimated_minutes != null) && (estimated_minutes > 0)) {
            displayValue.append(estimated_minutes).append(" ");
            if (estimated_minutes == 1L) {
                displayValue.append(SDPAPIUtil.getI18NString("common.min")).append(" ");
            } else {
                displayValue.append(SDPAPIUtil.getI18NString("common.mins")).append(" ");
            }
        }
        if (displayValue.length() == 0) {
            displayValue.append("-");
        }
        return displayValue.toString().trim();
    }
       
    /**
     * Compares old and new estimated effort through their display strings, so null and 0 count as
     * equal. Returns null when nothing visible changed, otherwise an EstimatedEffort diff holding
     * both display strings.
     */
    public FieldDiff getEstimatedEffortDiff(DataObject olddo, DataObject newdo) throws DataAccessException {
        Long old_estimated_days = null;
        Long old_estimated_hours = null;
        Long old_estimated_minutes = null;

        Long new_estimated_days = null;
        Long new_estimated_hours = null;
        Long new_estimated_minutes = null;
        if (olddo != null) {
            old_estimated_days = (Long) olddo.getFirstValue("TaskDetails", "ESTIMATEDEFFORTDAYS");
            old_estimated_hours = (Long) olddo.getFirstValue("TaskDetails", "ESTIMATEDEFFORTHOURS");
            old_estimated_minutes = (Long) olddo.getFirstValue("TaskDetails", "ESTIMATEDEFFORTMINUTES");
        }
        if (newdo != null) {
            new_estimated_days = (Long) newdo.getFirstValue("TaskDetails", "ESTIMATEDEFFORTDAYS");
            new_estimated_hours = (Long) newdo.getFirstValue("TaskDetails", "ESTIMATEDEFFORTHOURS");
            new_estimated_minutes = (Long) newdo.getFirstValue("TaskDetails", "ESTIMATEDEFFORTMINUTES");
        }

        String oldDisplayValue = getEstimatedEffortDisplayValue(old_estimated_days, old_estimated_hours, old_estimated_minutes);
        String newDisplayValue = getEstimatedEffortDisplayValue(new_estimated_days, new_estimated_hours, new_estimated_minutes);


        if (oldDisplayValue.equals(newDisplayValue)) {
            return null;
        }
        return new FieldDiff("EstimatedEffort", oldDisplayValue, newDisplayValue);
    }
    
     /**
      * Builds the API path of a module record. A milestone gives "/projects/<p>/milestones/<m>". A
      * project task gives its project or milestone path plus the entity path and id. Other tasks
      * are prefixed with the path of the first eligible reference field found in the loaded task
      * data.
      */
     public String getFullPath(String module, Long moduleId) throws Exception {
        String path = "";
        Entity entity = Entity.getByName(module.toLowerCase());
        String entityName = entity.getName();
        if (entityName.equals("task")) {
            DefaultEntityHandler DEhandler = (DefaultEntityHandler) entity.getHandlerInstance();
            SelectQuery query = DEhandler.getSelectQueryForEntityGet(moduleId);
            DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(query);
            if (!dataObject.containsTable("TaskToProjects")) {

                String idTable = entity.getIdentifierField().getTableName();
                for (Field field : EntityFields.getFieldMap(entity).values()) {
                    // Skipped: collection references, the account field on MSP or SCP setups,
                    // fields whose table was not loaded, fields of the task's own table, and the
                    // description. The first field left decides the prefix, in the field map's
                    // iteration order.
                    if ((field.getRefEntityName() != null) && (field.isCollection())) {
                        continue;
                    }
                    if (ServiceDeskUtil.getInstance().isMSPOrSCP() && (field.getName().equals("account"))) {
                        continue;
                    }
                    if (!dataObject.containsTable(field.getTableName())) {
                        continue;
                    }

                    if (idTable.equals(field.getTableName())) {
                        continue;
                    }
                    if (field.getName().equals("description")) {
                        continue;
                    }
                    path = field.getRefEntity().getPath() + "/" + dataObject.getFirstValue(field.getTableName(), field.getColumnName());
                    break;
                }
            } else {

                Long projectId = (Long) dataObject.getFirstValue("TaskToProjects", "PROJECTID");
                Long milestoneId = (Long) dataObject.getFirstValue("TaskToProjects", "MILESTONEID");
                if (milestoneId != null) {
                    path = "/projects/" + projectId + "/milestones/" + milestoneId;
                } else {
                    path = "/projects/" + projectId;
                }
            }
        } else if (entityName.equals("milestone")) {

            path = "/projects/" + MileStoneUtil.getInstance().getParentProjectID(moduleId);
            return path + "/milestones/" + moduleId;
        }
        return path + entity.getPath() + "/" + moduleId;
    }
     
    /**
     * Decides whether a history entry is skipped: every non-put operation is skipped. A put is
     * skipped when the change it stands for did not happen: assign or mark with the same owner and
     * group, close with the same status, or trigger with the same start, owner and group.
     */
    public boolean isHistoryTobeSkipped(Entity entity, String operation, DataObject olddo, DataObject newdo) throws DataAccessException {

        if ("put".equals(SDPAPIUtil.getEntityOperation(entity, operation).getMethod())) {
            Boolean isOwnerAndGroupUnchanged = Objects.equals(olddo.getFirstValue("TaskDetails", "OWNERID"), newdo.getFirstValue("TaskDetails", "OWNERID")) && Objects.equals(olddo.getFirstValue("TaskDetails", "GROUPID"), newdo.getFirstValue("TaskDetails", "GROUPID"));
            Boolean isMarkedOwnerAndGroupUnchanged = Objects.equals(olddo.getFirstValue("TaskDetails", "MARKEDTECHNICIAN"), newdo.getFirstValue("TaskDetails", "MARKEDTECHNICIAN")) && Objects.equals(olddo.getFirstValue("TaskDetails", "MARKEDGROUP"), newdo.getFirstValue("TaskDetails", "MARKEDGROUP"));
            Boolean isStatusUnchanged = Objects.equals(olddo.getFirstValue("TaskDetails", "STATUSID"), newdo.getFirstValue("TaskDetails", "STATUSID"));
            Boolean isScheduledStartUnchanged = Objects.equals(olddo.getFirstValue("TaskDetails", "SCHEDULEDSTARTTIME"), newdo.getFirstValue("TaskDetails", "SCHEDULEDSTARTTIME"));
            if ((("assign".equals(operation)) && isOwnerAndGroupUnchanged) || (("mark".equals(operation)) && isMarkedOwnerAndGroupUnchanged) || (("close".equals(operation)) && isStatusUnchanged) || (("trigger".equals(operation)) && (isScheduledStartUnchanged && isOwnerAndGroupUnchanged))) {
                return true;
            }
            return false;
        }
        return true;
    }
    
    /**
     * Names the assignment change for history. Removing both fields gives unassign or unmark.
     * Taking the task oneself gives pickup or markown, otherwise assign or mark. For request,
     * problem and change tasks, dropping the owner while keeping the group, or the reverse, counts
     * as a plain edit. Dropping one field while setting the other splits the history.
     */
    public String checkAssignOrPickup(String operation, EntityBeanObject newBean, EntityBeanObject oldBean, DataObject newdo) throws DataAccessException {
        if (("assign".equals(operation)) || "mark".equals(operation)) {
            String parent = (String) newdo.getFirstValue("TaskDetails", "MODULE");

            Boolean isAssign = "assign".equals(operation);
            String ownerField = isAssign ? "owner" : "marked_owner";
            String groupField = isAssign ? "group" : "marked_group";

            EntityBeanObject newOwner = newBean.getEntityBeanObject(ownerField);
            EntityBeanObject newGroup = newBean.getEntityBeanObject(groupField);
            EntityBeanObject oldOwner = oldBean.getEntityBeanObject(ownerField);
            EntityBeanObject oldGroup = oldBean.getEntityBeanObject(groupField);

            if ((newOwner == null) && (newGroup == null)) {
                operation = isAssign ? "unassign" : "unmark";
            } else if (newOwner != null) {
                operation = Objects.equals(APIContext.getLoggedInUserId(), newOwner.getLong("id")) ? (isAssign ? "pickup" : "markown") : (isAssign ? "assign" : "mark");
            } else {
                operation = isAssign ? "assign" : "mark";
            }
            if (!operation.startsWith("un")) {
                if ("request".equals(parent) || "problem".equals(parent) || "change".equals(parent)) {
                    Long oldGroupId = oldGroup != null ? oldGroup.getId() : null;
                    Long newGroupId = newGroup != null ? newGroup.getId() : null;
                    Long oldOwnerId = oldOwner != null ? oldOwner.getId() : null;
                    Long newOwnerId = newOwner != null ? newOwner.getId() : null;
                    // Example: owner A in group G changed to group G with no owner gives "edit";
                    // owner A changed to no owner and group H adds a separate entry for the
                    // removed owner.
                    if (((oldGroupId != null) && Objects.equals(oldGroupId, newGroupId) && !Objects.equals(oldOwnerId, newOwnerId) && (newOwnerId == null)) || ((oldOwnerId != null) && Objects.equals(oldOwnerId, newOwnerId) && !Objects.equals(oldGroupId, newGroupId) && (newGroupId == null))) {
                        operation = "edit";
                    } else if ((oldOwnerId != null) && (newOwnerId == null) && (newGroupId != null)) {
                        splitAssignAndUpdateForHistory("owner", oldOwner.get("name").toString(), newdo, isAssign, parent);
                    } else if ((oldGroupId != null) && (newGroupId == null) && (newOwnerId != null)) {
                        splitAssignAndUpdateForHistory("group", oldGroup.get("name").toString(), newdo, isAssign, parent);
                    }
                }
            }
        }
        return operation;
    }
    
    /**
     * Records the removed field as its own history entry: a transient tells the assign history to
     * leave that field out. A new TaskDetailsHistory row and a diff row from the previous value to
     * null are added to newdo. The diff row reads HISTORYID after the history row has been added.
     */
    private void splitAssignAndUpdateForHistory(String nullField, String prevValue, DataObject newdo, Boolean isAssign, String parent) throws DataAccessException {
        String colName;
        String fieldName;
        if ("owner".equals(nullField)) {
            colName = isAssign ? "Owner" : "Marked Technician";
            fieldName = isAssign ? "OWNERID" : "MARKEDTECHNICIAN";
        } else {
            colName = isAssign ? "Group" : "Marked Group";
            fieldName = isAssign ? "GROUPID" : "MARKEDGROUP";
        }
        APIContext.getAPIRequest().setTransientValue("removeFieldForAssignMark", getTaskAttributeToKey(fieldName));
        Row historyRow = new Row("TaskDetailsHistory");
        historyRow.set("TASKID", newdo.getFirstValue("TaskDetails", "TASKID"));
        historyRow.set("OPERATIONOWNERID", APIContext.getLoggedInUserId());
        historyRow.set("OPERATION", "UPDATE_" + parent + "task");
        historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
        newdo.addRow(historyRow);
        Row historyDiffRow0 = new Row("TaskDetailsHistoryDiff");
        historyDiffRow0.set("HISTORYID", historyRow.get("HISTORYID"));
        historyDiffRow0.set("COLUMNNAME", colName);
        historyDiffRow0.set("CURRENT_VALUE", null);
        historyDiffRow0.set("PREV_VALUE", prevValue);
        newdo.addRow(historyDiffRow0);
    }

    public HashMap<String, Object> setDetailsForAuthorization(APIRequest apiRequest, AuthInfo authInfo, Entity entity, EntityBeanObject eob) throws Exception {
        NavigationInfo navigationInfo = authInfo != null ? authInfo.parentInfo : apiRequest.navigationInfo;
        // A stored task reached at the top-level path goes by its own parent; a general task has none.
        navigationInfo = (navigationInfo == null && eob != null && eob.getId() != null) ? getTaskNavigationInfo(eob.getId()).getGrandParentInfo() : navigationInfo;
        // Convenience operations reached outside a standalone CRUD reference field are mapped to
        // an operation for permission checks by checkConvenienceOperation.
        boolean isConvenienceOp = apiRequest.convenienceOperationName != null;
        EntityOperation operation = authInfo != null ? authInfo.originalEntityOperation : apiRequest.operation;
        Field field = navigationInfo == null ? null : entity.getFieldByName(navigationInfo.getRefField().getName());
        if (((field == null) || !field.isStandaloneCRUD()) && isConvenienceOp) {
            operation = TaskUtil.getInstance().checkConvenienceOperation(apiRequest, authInfo);
        }
        // Tasks with no parent are authorized as "general" with a null parent id.
        String parentName = navigationInfo == null ? "general" : navigationInfo.getParentEntity().getName();
        Long parentId = navigationInfo == null ? null : navigationInfo.getEntityIdInPath(parentName);
        Object ownerObj = null;
        Object groupObj = null;
        // For the request's own entity the owner and group come from request transients; for
        // another entity they are read from the stored TaskDetails row of the bean.
        if (apiRequest.entity == entity) {
            ownerObj = apiRequest.getTransientValue("OwnerId");
            groupObj = apiRequest.getTransientValue("GroupId");
        } else if (eob != null) {
            Object taskDO = SDPAPIUtil.getFieldValueFromDB(entity.getName(), eob.getId(), (String) null);
            if (taskDO != null) {
                try {
                    Row rowObj = ((DataObject) taskDO).getRow("TaskDetails");
                    ownerObj = rowObj.get("OWNERID");
                    groupObj = rowObj.get("GROUPID");
                } catch (DataAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("ownerId", ownerObj);
        map.put("groupId", groupObj);
        map.put("parentName", parentName);
        map.put("parentId", parentId);
        map.put("operation", operation);
        map.put("navigationInfo", navigationInfo);

        return map;
    }

    /**
     * Maps convenience operations to the operation used for permission checks. History without an
     * entity id, and allowed_values for created_by, throw 4007. For the listed upload and metadata
     * operations, an existing id means UPDATE and no id means ADD; allowed_values takes the id
     * from the navigation parent. metainfo for the form becomes GET.
     */
    public EntityOperation checkConvenienceOperation(APIRequest apiRequest, AuthInfo authInfo) throws SDPAPIException {
        String convenienceOperation = apiRequest.convenienceOperationName;
        NavigationInfo nv = apiRequest.navigationInfo;
        String forParam = apiRequest.inputData.getContextParam();
        EntityOperation operation = authInfo != null ? authInfo.originalEntityOperation : apiRequest.operation;
        // && binds tighter than ||, so the allowed_values part is only checked when auth info is
        // present.
        if((("history".equals(convenienceOperation)) && apiRequest.entityId == null )|| ("allowed_values".equals(convenienceOperation)) && authInfo != null && authInfo.referringField.getName().equals("created_by")){
            throw new SDPAPIException(4007);
        }
        List<String> authConvenienceOperations = Arrays.asList("allowed_values", "upload", "images", "metainfo", "allowed_values_for_fields");
        if (authConvenienceOperations.contains(convenienceOperation)) {
            Long entityID = convenienceOperation.equals("allowed_values") ? nv.getParentId() : apiRequest.entityId;
            operation = entityID != null ? EntityOperation.UPDATE : EntityOperation.ADD;
            if (convenienceOperation.equals("metainfo") && (forParam != null) && (forParam.equals("form"))) {
                operation = EntityOperation.GET;
            }
        }
        return operation;
    }

    /**
     * Collects the localized words getDayDiff uses, keyed by singular and plural units and by the
     * late, passed, before, left, ontime and today labels.
     */
    public Map getSummaryKeys() {
        Map<String, String> keys = new HashMap<String, String>();
        keys.put("days", SDPAPIUtil.getI18NString("sdp.projects.daydiff.days"));
        keys.put("day", SDPAPIUtil.getI18NString("sdp.projects.daydiff.day"));
        keys.put("late", SDPAPIUtil.getI18NString("sdp.projects.daydiff.late"));
        keys.put("passed", SDPAPIUtil.getI18NString("sdp.projects.daydiff.passed"));
        keys.put("before", SDPAPIUtil.getI18NString("sdp.projects.daydiff.before"));
        keys.put("left", SDPAPIUtil.getI18NString("sdp.projects.daydiff.left"));
        keys.put("ontime", SDPAPIUtil.getI18NString("sdp.projects.daydiff.ontime"));
        keys.put("today", SDPAPIUtil.getI18NString("sdp.projects.daydiff.today"));
        keys.put("hours", SDPAPIUtil.getI18NString("sdp.projects.daydiff.hours"));
        keys.put("hour", SDPAPIUtil.getI18NString("sdp.projects.daydiff.hour"));
        keys.put("minutes", SDPAPIUtil.getI18NString("sdp.projects.daydiff.minutes"));
        keys.put("minute", SDPAPIUtil.getI18NString("sdp.projects.daydiff.minute"));
        return keys;
    }
    
    /**
     * Describes how far the actual or current end is from the planned end, in whole minutes.
     * Example: planned 10:00, actual 12:30 gives -150; days is 0 because Java division truncates
     * toward zero, hours is 2 and minutes 30 by absolute value, giving "2 hours 30 minutes" with
     * the key late or passed. A gap of -3000 gives "2 days". A gap under one minute gives ontime
     * or today with no key. Either time missing or 0 gives an empty object.
     */
    public JSONObject getDayDiff(Long plannedEnd, Long actualEnd, Boolean isClosed) {
        String diffString = "";
        String timeDiffKey = null;
        Map<String, String> keys = getSummaryKeys();
        JSONObject daysDiff = new JSONObject();
        if ((plannedEnd != null) && (plannedEnd != 0L) && (actualEnd != null) && (actualEnd != 0L)) {
            Long timeDiff = (plannedEnd - actualEnd) / 60000L;
            Long days = timeDiff / 1440L;
            Long hours = (timeDiff / 60L) % 24L;
            Long minutes = timeDiff % 60L;
            if (timeDiff <= -1) {
                if (days < 0L) {
                    diffString = Math.abs(days) + " " + ((Math.abs(days) > 1) ? keys.get("days") : keys.get("day"));
                } else {
                    // Zero hours adds nothing, so a 45-minute gap gives " 45 minutes", trimmed
                    // when stored.
                    if ((hours > 0L) || (hours < 0L)) {
                        diffString = Math.abs(hours) + " " + ((Math.abs(hours) > 1) ? keys.get("hours") : keys.get("hour"));
                    }
                    diffString = diffString + " " + Math.abs(minutes) + " " + ((Math.abs(minutes) > 1) ? keys.get("minutes") : keys.get("minute"));

                }
                timeDiffKey = isClosed ? keys.get("late") : keys.get("passed");
            } else if (timeDiff >= 1) {
                timeDiffKey = isClosed ? keys.get("before") : keys.get("left");
                if (days > 0L) {
                    diffString = days + " " + ((Math.abs(days) > 1) ? keys.get("days") : keys.get("day"));
                } else {
                    if ((hours > 0L) || (hours < 0L)) {
                        diffString = Math.abs(hours) + " " + ((Math.abs(hours) > 1) ? keys.get("hours") : keys.get("hour"));
                    }
                    diffString = diffString + " " + Math.abs(minutes) + " " + ((Math.abs(minutes) > 1) ? keys.get("minutes") : keys.get("minute"));
                }
            } else {
                diffString = isClosed ? keys.get("ontime") : keys.get("today");
            }

            daysDiff.put("diff", diffString.trim());
            daysDiff.put("diffKey", timeDiffKey);
            return daysDiff;
        }
        return daysDiff;
    }

    /**
     * Adds a daysdiff object to scheduled_end_time. Closed tasks are measured to their actual end
     * and open ones to now; no diff is added when the task has no scheduled end.
     */
    public void addSummary(EntityBeanObject entityJSON) throws Exception {
        TaskBean bean = (TaskBean) entityJSON;
        Long actualEnd = (bean.getActualEndTime() != null) ? (Long) bean.getActualEndTime() : System.currentTimeMillis();
        Boolean isClosed = bean.getActualEndTime() != null;
        JSONObject daysDiff = getDayDiff((Long) bean.getScheduledEndTime(), actualEnd, isClosed);
        if (daysDiff.length() != 0 && !daysDiff.isEmpty()) {
            JSONObject scheduleEnd = entityJSON.getJSONObject("scheduled_end_time");
            scheduleEnd.put("daysdiff", daysDiff);
        }
    }
    
    /**
     * Picks the concrete task entity for a parent: the first sub-entity of base_task, other than
     * task itself, that has a field named after the parent. No match throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Entity getTaskEntity(Entity parentEntity){
        String entity = EntityMetaDataHolder.getHierarchyMap().get("base_task").stream().filter(subEntity -> !Entity.getByName(subEntity).getName().equals("task"))
                    .filter(subEntity -> Entity.getByName(subEntity).getFieldByName(parentEntity.getName()) != null)
                    .findFirst()
                    .orElseThrow(ArrayIndexOutOfBoundsException::new);
        return Entity.getByName(entity);
    }
    
    /**
     * Builds the relative list path of a parent's tasks without a leading slash. Example:
     * milestone 5 of project 2 gives "projects/2/milestones/5". Other modules use the entity's
     * plural name, and a null module or id gives "".
     */
    public static String getTaskListUrl(String moduleName,Long itemId,Long grandParentId) throws Exception {
        String taskLink = "";
        try {
            if ((moduleName != null) && (itemId != null)) {
                if (moduleName.equalsIgnoreCase("milestone")) {
                    taskLink = "projects/" + grandParentId + "/milestones"+"/"+itemId;
                } else if ("milestone_template".equals(moduleName)) {
                    taskLink = "project_templates/" + grandParentId + "/milestone_templates" + "/" + itemId;
                }else {
                taskLink = Entity.getByName(moduleName).getPluralName()+"/"+itemId;
                }
            }
            return taskLink;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, ex.getMessage(), ex);
            return null;
        }
    }
    
     /**
      * Reads identifier values from a result map whose first entry holds the column names and
      * whose later entries hold rows, so the map must keep that order and contain at least the
      * header. When the identifier column is absent, one null is added per row.
      */
     public static List<Long> getIDListFromResultObject(Entity entity,Map<Long, Object[]> resultObj) {
        ArrayList<Long> ids = new ArrayList<>();
        List<Map.Entry<Long, Object[]>> resultList = new ArrayList<>(resultObj.entrySet());
        Object[] headerObject = resultList.get(0).getValue();
        int index = -1;
        for (int j = 0; j < headerObject.length; j++) {
            if (headerObject[j].equals(entity.getIdentifierField().getName())) {
                index = j;
                break;
            }
        }
        for (int i=1; i < resultList.size(); i++ ) {
            Long id = index != -1 ? (Long) resultList.get(i).getValue()[index] : null ;
            ids.add(id);
        }
        return ids;
    }
     
     /**
      * True when at least one TaskToComment row references the task; any query error is printed
      * and gives false.
      */
     public boolean hasTaskComment(Long taskID) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TaskToComment"));
            selectQuery.addSelectColumn(Column.getColumn("TaskToComment", "COMMENTID").count());
            selectQuery.setCriteria(new Criteria(Column.getColumn("TaskToComment", "TASKID"), taskID, 0));
            return DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1) > 0L;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
     /**
      * Lists every status definition except the one resolved from the $(closed_status)
      * placeholder, each as {"id": key}; the removal uses the resolved id as the map key.
      */
     public JSONArray getPendingStatuses(Field field ) throws Exception{
         HashMap map = StatusUtil.getInstance().getStatusDefinition(false);
         map.remove(((JSONObject)ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue("$(closed_status)", field, EntityOperation.UPDATE)).getLong("id"));
         JSONArray pendingTaskIds = new JSONArray();
         for(Object key :map.keySet()){
            pendingTaskIds.put(new JSONObject().put("id",key));
        }
         return pendingTaskIds;
     }
}
