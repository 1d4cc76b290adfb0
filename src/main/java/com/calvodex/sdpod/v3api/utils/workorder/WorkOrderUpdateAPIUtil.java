package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The request edit's own work, the counterpart of WorkOrderAddAPIUtil: the rows changed before
 * the write, and the history, SLA and notifications after it.
 */
public class WorkOrderUpdateAPIUtil extends WorkOrderAPIUtil {

    private static Logger logger = Logger.getLogger(WorkOrderUpdateAPIUtil.class.getName());

    private static WorkOrderUpdateAPIUtil woUpdateAPIUtil = null;
    private static WorkOrderUtil woUtil = null;

    protected WorkOrderUpdateAPIUtil() throws Exception {
        woUtil = WorkOrderUtil.getInstance();
    }

    public static synchronized WorkOrderUpdateAPIUtil getInstance() throws Exception {
        if (woUpdateAPIUtil == null) {
            woUpdateAPIUtil = new WorkOrderUpdateAPIUtil();
        }
        return woUpdateAPIUtil;
    }

    /** The rows of the edited request brought in line with the new bean before they are written. */
    public void invokeUpdateRequestDOHandling(APIRequest apiRequest, WorkOrder woBean, DataObject woDO) throws Exception {
        logger.log(Level.INFO, "Inside invokeUpdateRequestDOHandling handling");
        WorkOrderTransientObject woTransObj = this.getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        if (woTransObj.getOldDataObject() == null && woBean.getId() != null) {
            // the rows as stored, read before the edited ones are written
            woTransObj.setOldDataObject(((DefaultEntityHandler) apiRequest.entity.getHandlerInstance()).getEntityDO(woBean.getId()));
        }
        if (woTransObj.getOldWOBean() == null && apiRequest.authInfo != null && apiRequest.authInfo.oldBean instanceof WorkOrder) {
            woTransObj.setOldWOBean((WorkOrder) apiRequest.authInfo.oldBean);
        }
        DataObject oldDO = woTransObj.getOldDataObject();

        if (woBean.isUserGivenField("email_ids_to_notify")) {
            JSONArray emailIds = woBean.getEmailIdsToNotify();
            woDO.set("WorkOrderStates", "EMAIL_CC", emailIds == null ? null : removeDuplicatesAndGetString(emailIds, ","));
        }
        super.handleNullValuesInDO(apiRequest, woDO);
        super.updateCloseAccepted(woDO);
        super.addUDFRowIfNotAvail(woBean, woDO);

        // The SLA is worked out again when the request's own fields it depends on change.
        Object oldSla = oldDO == null ? null : oldDO.getFirstValue("WorkOrder", "SLAID");
        if (woTransObj.getIsTemplateChanged() || woBean.isUserGivenField("priority") || woBean.isUserGivenField("site") || woBean.isUserGivenField("sla")
                || (woBean.isUserGivenField("service_sla") && !Objects.equals(woDO.getFirstValue("WorkOrder", "SERVICE_SLA"), oldDO == null ? null : oldDO.getFirstValue("WorkOrder", "SERVICE_SLA")))) {
            if (!woBean.isUserGivenField("sla")) {
                woDO.set("WorkOrder", "SLAID", null);
            }
            Object givenDue = woDO.getFirstValue("WorkOrder", "DUEBYTIME");
            Object givenFrDue = woDO.getFirstValue("WorkOrder", "FR_DUETIME");
            woUtil.getSLAID(woDO);
            // an SLA that gives no due time leaves none (-1) of another SLA's, but keeps one given with the edit or under the same SLA
            boolean isSameSLA = Objects.equals(oldSla, woDO.getFirstValue("WorkOrder", "SLAID"));
            if (Long.valueOf(-1).equals(woDO.getFirstValue("WorkOrder", "DUEBYTIME")) && (isSameSLA || woBean.isUserGivenField("due_by_time"))) {
                woDO.set("WorkOrder", "DUEBYTIME", givenDue);
            }
            if (Long.valueOf(-1).equals(woDO.getFirstValue("WorkOrder", "FR_DUETIME")) && (isSameSLA || woBean.isUserGivenField("first_response_due_by_time"))) {
                woDO.set("WorkOrder", "FR_DUETIME", givenFrDue);
            }
            if (woDO.getFirstValue("WorkOrder", "SLAID") == null && oldSla != null) {
                // no SLA any more: no due times either (-1, as a request without one keeps), but those given with the edit
                if (!woBean.isUserGivenField("due_by_time")) {
                    woDO.set("WorkOrder", "DUEBYTIME", Long.valueOf(-1));
                }
                if (!woBean.isUserGivenField("first_response_due_by_time")) {
                    woDO.set("WorkOrder", "FR_DUETIME", Long.valueOf(-1));
                }
            }
        }
        // a due time the edit moves into the future or removes is no longer overdue (the sweep marks a past one)
        for (String[] due : new String[][] {{"DUEBYTIME", "ISOVERDUE"}, {"FR_DUETIME", "IS_FR_OVERDUE"}}) {
            Object time = woDO.getFirstValue("WorkOrder", due[0]);
            if (oldDO != null && time instanceof Long && !time.equals(oldDO.getFirstValue("WorkOrder", due[0])) && ((Long) time <= 0 || (Long) time > System.currentTimeMillis())) {
                woDO.set("WorkOrderStates", due[1], Boolean.FALSE);
            }
        }
        // a request moved to another group starts that group's OLA clock (none when the group is the same)
        woUtil.applyOLAForRequest(woDO, oldDO);
        logger.log(Level.FINE, "SLA {0} -> {1}", new Object[] { oldSla, woDO.getFirstValue("WorkOrder", "SLAID") });

        super.handleTechnicianAssignment(woBean, woDO, woTransObj, EntityOperation.UPDATE);
        super.invokeTechAutoAssign(woBean.getId(), woDO, woTransObj, EventType.UPDATE);
        handleStatusChange(woDO, oldDO, woBean);
        super.handleOnHoldScheduler(woBean.getId(), woDO, oldDO, apiRequest.userId, woTransObj, EventType.UPDATE);
        WorkOrderAPIUtil.getInstance().notesValidationsForMentionsAndAttachments(woDO, woBean.optJSONObject("update_reason") == null ? null : woBean.optJSONObject("update_reason"), "update_reason");
        WorkOrderAPIUtil.getInstance().notesValidationsForMentionsAndAttachments(woDO, woBean.optJSONObject("status_change_comments"), "status_change_comments");
    }

    /** Completion times set when the request reaches a completed status, cleared when it leaves one. */
    private void handleStatusChange(DataObject woDO, DataObject oldDO, WorkOrder woBean) throws Exception {
        Long newStatus = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
        Long oldStatus = oldDO == null ? null : (Long) oldDO.getFirstValue("WorkOrderStates", "STATUSID");
        if (newStatus == null || newStatus.equals(oldStatus)) {
            return;
        }
        boolean wasPending = oldStatus == null || HdServiceDeskUtil.getInstance().getIsPending(oldStatus);
        boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(newStatus);
        long now = System.currentTimeMillis();
        if (!isPending) {
            if (!newStatus.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved"))) {
                woDO.set("WorkOrder", "COMPLETEDTIME", now);
            }
            Long resolvedTime = (Long) woDO.getFirstValue("WorkOrder", "RESOLVEDTIME");
            if (resolvedTime == null || resolvedTime == 0) {
                woDO.set("WorkOrder", "RESOLVEDTIME", now);
            }
        } else if (!wasPending && isPending) {
            woDO.set("WorkOrder", "COMPLETEDTIME", null);
            woDO.set("WorkOrder", "RESOLVEDTIME", null);
        }
        // into a stop-clock status the clock stops, back to a running pending one it runs again (its history shows when)
        boolean wasStopped = oldStatus != null && wasPending && Boolean.TRUE.equals(HdServiceDeskUtil.getInstance().getStatusStopClock(oldStatus));
        boolean isStopped = isPending && Boolean.TRUE.equals(HdServiceDeskUtil.getInstance().getStatusStopClock(newStatus));
        if (isStopped != wasStopped && (isStopped || isPending)) {
            woUtil.requestHoldOperation(woDO, isStopped ? "hold" : "unhold", null, newStatus.toString());
            Long slaId = (Long) woDO.getFirstValue("WorkOrder", "SLAID"), dueByTime = (Long) woDO.getFirstValue("WorkOrder", "DUEBYTIME");
            Row sla = isStopped || slaId == null || dueByTime == null || dueByTime <= 0 ? null : DataAccess.get("SLADefinition", new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaId, QueryConstants.EQUAL)).getFirstRow("SLADefinition");
            if (sla != null) {
                // off hold the due times move later by the working time since the latest stop (the response's only while none was given)
                Iterator stops = DataAccess.get("WorkOrderHistory", new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), woDO.getFirstValue("WorkOrder", "WORKORDERID"), QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("WorkOrderHistory", "OPERATION"), "STOPTIMER", QueryConstants.EQUAL))).getRows("WorkOrderHistory");
                Long stopTime = null;
                while (stops.hasNext()) {
                    Long time = (Long) ((Row) stops.next()).get("OPERATIONTIME");
                    stopTime = stopTime == null || (time != null && time > stopTime) ? time : stopTime;
                }
                Long siteId = (Long) woDO.getFirstValue("WorkOrder", "SITEID"), frDueTime = (Long) woDO.getFirstValue("WorkOrder", "FR_DUETIME"), respondedTime = (Long) woDO.getFirstValue("WorkOrder", "RESPONDEDTIME");
                Boolean overrideOH = (Boolean) sla.get("OVERRIDEOH"), overrideHolidays = (Boolean) sla.get("OVERRIDEHOLIDAYS"), overrideWeekends = (Boolean) sla.get("OVERRIDEWEEKENDS");
                Long held = SLAUtil.getInstance().getTimeDuration(stopTime, now, siteId, overrideOH, overrideHolidays, overrideWeekends);
                if (held > 0) {
                    woDO.set("WorkOrder", "DUEBYTIME", SLAUtil.getInstance().findTime(dueByTime, held, siteId, overrideOH, overrideHolidays, overrideWeekends));
                }
                if (held > 0 && (respondedTime == null || respondedTime == 0) && frDueTime != null && frDueTime > 0) {
                    woDO.set("WorkOrder", "FR_DUETIME", SLAUtil.getInstance().findTime(frDueTime, held, siteId, overrideOH, overrideHolidays, overrideWeekends));
                }
            }
        }
    }

    /** After the edit is written: its history, SLA escalations and notifications (WorkOrderListener handles the task changes and the technician's leave after it). */
    public void invokePostDBHandlingForUpdate(WorkOrder woBean, DataObject woDO, EntityEvent event) throws Exception {
        logger.log(Level.INFO, "Inside invokePostDBHandlingForUpdate method");
        WorkOrderTransientObject woTransObj = super.getWOTransientObjFromEntityEvent(event);
        super.handleHistory(woTransObj, woBean);
        super.handleAttachments(woBean.getId(), woDO, event, woTransObj);

        Long statusId = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
        Long slaId = (Long) woDO.getFirstValue("WorkOrder", "SLAID");
        boolean isPendingTimerRunningStatus = HdServiceDeskUtil.getInstance().getIsPending(statusId) && !(HdServiceDeskUtil.getInstance().getStatusStopClock(statusId));
        // the SLA worked out again before the write is not in differingValues (the user's input), so it is compared with the old bean's
        boolean isSLAChanged = event.old_ro_beanobj instanceof WorkOrder && !Objects.equals(slaId, ((WorkOrder) event.old_ro_beanobj).getSLAId());
        if (slaId != null && isPendingTimerRunningStatus && (isSLAChanged || event.differingValues != null && (event.differingValues.containsKey("sla") || event.differingValues.containsKey("status")))) {
            Long dueByTime = (Long) woDO.getFirstValue("WorkOrder", "DUEBYTIME");
            Long frDueByTime = (Long) woDO.getFirstValue("WorkOrder", "FR_DUETIME");
            Long siteId = (Long) woDO.getFirstValue("WorkOrder", "SITEID");
            woUtil.populateRequestEscalations(woBean.getId(), slaId, dueByTime, frDueByTime, siteId, woBean.getIsServiceRequest(), Boolean.TRUE, Boolean.FALSE);
        } else if (slaId == null && (isSLAChanged || event.differingValues != null && event.differingValues.containsKey("sla"))) {
            // an SLA no longer held leaves no escalations
            DataAccess.delete(new Criteria(Column.getColumn("RequestSLAEscalations", "ITEMID"), woBean.getId(), QueryConstants.EQUAL));
        }
        processStatusRelatedNotifications(woDO, woBean, event);

        // A technician newly assigned is told of the request, and the requester of the assignment (as on an add).
        WorkOrder oldBean = (WorkOrder) event.old_ro_beanobj;
        Long newTech = woBean.getTechnicianID();
        if (newTech != null && (oldBean == null || !newTech.equals(oldBean.getTechnicianID()))) {
            woUtil.notifyOnRequest(woBean.getId(), newTech, "Technician", woDO);
            if (woBean.getRequesterID() != null) {
                woUtil.notifyOnRequest(woBean.getId(), woBean.getRequesterID(), "RequestAssignReqrNotify", woDO);
            }
        }

        // The group's technicians are told of a request moved into their group, as QueueUtil.addRequestIntoQueue
        // does, and of any other change to a request of their group, with the changes as its $UpdatedProperties.
        Map<String, FieldDiff> diffs = event.differingValues;
        if (woBean.getReferEntityID("group") != null && diffs != null && !diffs.isEmpty()) {
            if (diffs.containsKey("group")) {
                QueueUtil.getInstance().checkAndSendQNotification(woBean.getId());
            } else {
                StringBuilder updated = new StringBuilder();
                for (FieldDiff diff : diffs.values()) {
                    String field = diff.getFieldOrColName();
                    if ("update_reason".equals(field) || "status_change_comments".equals(field) || "note_comments".equals(field) || "assign_comments".equals(field)) {
                        continue; // given with the edit only, no property of the request
                    }
                    updated.append(updated.length() > 0 ? (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification() ? "<br>" : "\n") : "").append(field).append(" : ")
                            .append(valueForMail(diff.getOldValue())).append(" -> ").append(valueForMail(woBean.has(field) ? woBean.opt(field) : diff.getNewValue()));
                }
                if (updated.length() > 0) {
                    QueueUtil.getInstance().checkAndSendQEditNotification(woBean.getId(), null, new JSONObject().put("UpdatedProperties", updated.toString()).toString());
                }
            }
        }
    }

    /** A changed value as a mail shows it: a lookup by its name, a date by its display value, "-" for none. */
    private static Object valueForMail(Object value) {
        if (value instanceof JSONObject) {
            return ((JSONObject) value).optString("name", ((JSONObject) value).optString("display_value", value.toString()));
        }
        return value == null || JSONObject.NULL.equals(value) ? "-" : value;
    }

    /** A request reopened by a requester keeps its technician only while that technician is active. */
    public void validTechnicianCheckForRequestReopen(APIRequest apiRequest, WorkOrder newBean, WorkOrder oldBean) throws Exception {
        Long oldStatus = oldBean.getStatusID();
        Long newStatus = newBean.getStatusID();
        if (oldStatus == null || newStatus == null || oldStatus.equals(newStatus)) {
            return;
        }
        if (!HdServiceDeskUtil.getInstance().getIsPending(oldStatus) && HdServiceDeskUtil.getInstance().getIsPending(newStatus)) {
            Long techId = newBean.getTechnicianID();
            if (techId != null && !HdServiceDeskUtil.getInstance().isTechnicianCheck(techId)) {
                newBean.put("technician", org.json.JSONObject.NULL);
            }
        }
    }

    /** A business rule may not reopen a completed request nor close one from a status it may not leave. */
    public void validateStatusChangeinBR(WorkOrder newBean, Long statusFromBR, Long statusBeforeBR, EntityEvent event) throws Exception {
        if (statusFromBR == null || statusBeforeBR == null || statusFromBR.equals(statusBeforeBR)) {
            return;
        }
        if (event.getType() == EventType.UPDATE && event.old_ro_beanobj != null) {
            Long oldStatus = ((WorkOrder) event.old_ro_beanobj).getStatusID();
            if (oldStatus != null && !HdServiceDeskUtil.getInstance().getIsPending(oldStatus) && HdServiceDeskUtil.getInstance().getIsPending(statusFromBR)) {
                // completed requests stay completed; the rule's status change is undone
                newBean.setStatusID(statusBeforeBR);
            }
        }
    }

    /** The request's status set to the one given, as an edit by the user; the outcome as operation_status, message and fields. */
    public JSONObject updateStatusForRequest(Long woID, Long userId, Long statusId, WorkOrder woBean, Boolean skipAuthorization, JSONObject closureInfo, WorkOrderAPIUtil.INTERNAL_OPERATIONS operation) throws Exception {
        return updateStatusForRequest(woID, userId, statusId, woBean, skipAuthorization, closureInfo, operation, false);
    }

    public JSONObject updateStatusForRequest(Long woID, Long userId, Long statusId, WorkOrder woBean, Boolean skipAuthorization, JSONObject closureInfo, WorkOrderAPIUtil.INTERNAL_OPERATIONS operation, boolean skipBasicValidation) throws Exception {
        JSONObject input = new JSONObject();
        input.put("status", new JSONObject().put("id", statusId));
        if (closureInfo != null) {
            input.put("closure_info", closureInfo);
        }
        if (woBean != null && woBean.getUpdateReason() != null) {
            input.put("update_reason", woBean.getUpdateReason());
        }
        HashMap transientMap = operation == null ? new HashMap() : WorkFlowRuleUtil.setInternalEventInTransientObject(operation);
        APIRequest edit = SDPAPIUtil.invokeAPICall("request", woID, EntityOperation.UPDATE, input, null, null, null, Boolean.TRUE.equals(skipAuthorization), skipBasicValidation, Boolean.FALSE, userId, Boolean.TRUE, transientMap, false);
        JSONObject result = new JSONObject();
        boolean success = SDPAPIUtil.isAPICallSuccessfull(edit);
        result.put("operation_status", success ? MessageType.SUCCESS.name().toLowerCase() : MessageType.FAILED.name().toLowerCase());
        if (!success && edit.er != null && edit.er.getMessages() != null) {
            JSONArray fields = new JSONArray();
            for (EntityMessages em : edit.er.getMessages()) {
                for (Message msg : em.getMessages()) {
                    if (msg.getType() == MessageType.FAILED) {
                        result.put("message", msg.getMessage() == null ? JSONObject.NULL : msg.getMessage());
                        result.put("status_code", msg.getErrorCode());
                        if (msg.getFields() != null) {
                            for (String f : msg.getFields()) {
                                fields.put(f);
                            }
                        }
                    }
                }
            }
            result.put("fields", fields);
        }
        if (success && woBean != null && edit.er.getData() instanceof JSONObject) {
            woBean.put("status", ((JSONObject) edit.er.getData()).opt("status"));
        }
        return result;
    }

    /** The fields of the old template that the new template does not have are cleared from the bean, but those given with it. */
    public void removeOldTemplateFields(Long oldTemplateId, Long newTemplateId, WorkOrder woBean, String mode, boolean removeUdf) throws Exception {
        java.util.HashSet oldFields = getAllowedFieldsForRequestTemplate(oldTemplateId);
        java.util.HashSet newFields = getAllowedFieldsForRequestTemplate(newTemplateId);
        for (Object field : oldFields) {
            String name = field.toString();
            if (newFields.contains(name)) {
                continue;
            }
            if (name.startsWith("udf_")) {
                JSONObject udfs = woBean.optJSONObject("udf_fields");
                if (removeUdf && udfs != null) {
                    udfs.remove(name);
                }
            } else if (woBean.has(name) && !woBean.isUserGivenField(name) && !"template".equals(name) && !"subject".equals(name) && !"requester".equals(name)) {
                woBean.remove(name);
            }
        }
    }

    /** On a template change the old template's fields are dropped, the request becomes a service request or not as the new template is, and its defaults are applied. */
    public void resetTemplateFieldsForUpdate(WorkOrder woOldBean, WorkOrder woNewBean) throws Exception {
        Long oldTemplate = woOldBean.getTemplateID();
        Long newTemplate = woNewBean.getTemplateID();
        if (oldTemplate != null && newTemplate != null && !oldTemplate.equals(newTemplate)) {
            removeOldTemplateFields(oldTemplate, newTemplate, woNewBean, "edit", true);
            woNewBean.setIsServiceRequest(ServiceCatalogUtil.getInstance().isCatalogTemplate(newTemplate));
            if (!woNewBean.getIsServiceRequest()) {
                // an incident template has no SLA association (its field was only removed from the bean above, which keeps the stored one)
                woNewBean.setServiceSLAId(null);
            }
            applyTemplateDefaultValuesInBean(woNewBean, woOldBean, newTemplate, Entity.getByName("request"), EntityOperation.UPDATE, false);
        }
    }

    /** Date fields given as {"value": ms} or as ms are kept as given; unchanged ones keep their stored value. */
    public void handleDateTimeFieldsUpdateOnBean(WorkOrder woOldBean, WorkOrder woNewBean, WorkOrderTransientObject woTransObj) throws Exception {
        for (String key : new String[] { "due_by_time", "first_response_due_by_time", "scheduled_start_time", "scheduled_end_time", "resolved_time", "responded_time" }) {
            if (!woNewBean.isUserGivenField(key)) {
                continue;
            }
            Object value = woNewBean.opt(key);
            if (value instanceof Number) {
                woNewBean.put(key, new JSONObject().put("value", value.toString()));
            }
        }
    }

    /** Lookups given as empty objects become null, so the stored value is cleared. */
    public void handleNullValuesInBean(WorkOrder woNewBean, WorkOrder woOldBean) throws Exception {
        for (String key : new ArrayList<String>(woNewBean.keySet())) {
            Object value = woNewBean.opt(key);
            if (value instanceof JSONObject && ((JSONObject) value).length() == 0 && woNewBean.isUserGivenField(key)) {
                woNewBean.put(key, JSONObject.NULL);
            }
        }
    }

    /** A reply by the requester marks the history row as the reply and clears first-call resolution. */
    public void updateHistoryRowWrtReplyFlow(DataObject historyDO, Long operationTime, boolean isFCRCleared, Long woID) throws Exception {
        Row row = historyDO.getRow("WorkOrderHistory");
        if (row == null) {
            return;
        }
        row.set("OPERATION", "REQREPLY");
        row.set("OPERATIONTIME", operationTime);
        historyDO.updateRow(row);
        if (isFCRCleared) {
            Row diff = new Row("WorkOrderHistoryDiff");
            diff.set("HISTORYID", row.get("HISTORYID"));
            diff.set("COLUMNNAME", "ISFCR");
            diff.set("PREV_VALUE", "true");
            diff.set("CURRENT_VALUE", "false");
            historyDO.addRow(diff);
        }
    }
}
