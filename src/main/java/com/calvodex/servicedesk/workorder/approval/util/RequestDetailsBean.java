/*
 * Reads, in its constructor, the request fields the approval code needs. It takes them first from
 * WorkOrder, then from WorkOrderStates, whose status and on-behalf-of user replace the WorkOrder
 * values when set. Last it reads the template's Template_Customization JSON for the approval rule.
 * Any failure is logged, and the fields not yet read keep their defaults (null, false, rule
 * "anyone"), so callers get a partly filled bean instead of an exception. The approval status is
 * the only field with a setter.
 */
package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * What the approval code reads of a request, read once: its template (and the template's
 * approval rule: "all" approvers of a level must approve, or "anyone"), requester, on-behalf-of
 * user, status, site, approval status, and whether it is a service request or in the trash.
 */
public class RequestDetailsBean {

    private static Logger logger = Logger.getLogger(RequestDetailsBean.class.getName());

    /**
     * Stays "anyone" when there is no template, no rule in its JSON, or a failed read.
     */
    private String templateRule = "anyone";
    private Long templateId;
    private Long requesterId;
    private Long oboId;
    private Long statusId;
    private Long siteId;
    private Long requestApprStatusId;
    private boolean serviceRequest;
    private boolean trashed;

    public RequestDetailsBean(Long requestId) {
        try {
            DataObject woDO = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId, QueryConstants.EQUAL));
            if (!woDO.isEmpty()) {
                Row wo = woDO.getFirstRow("WorkOrder");
                templateId = (Long) wo.get("TEMPLATEID");
                requesterId = (Long) wo.get("REQUESTERID");
                oboId = (Long) wo.get("OBOID");
                siteId = (Long) wo.get("SITEID");
                statusId = (Long) wo.get("STATUSID");
                // Only a stored true counts; a null column gives false.
                serviceRequest = Boolean.TRUE.equals(wo.get("IS_CATALOG_TEMPLATE"));
                // A request in the trash has ISPARENT false.
                trashed = Boolean.FALSE.equals(wo.get("ISPARENT"));
            }
            // Read even when the WorkOrder row is missing, so the approval status can still be
            // set.
            DataObject statesDO = DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), requestId, QueryConstants.EQUAL));
            if (!statesDO.isEmpty()) {
                Row states = statesDO.getFirstRow("WorkOrderStates");
                requestApprStatusId = (Long) states.get("APPR_STATUSID");
                // A null in WorkOrderStates keeps the value taken from WorkOrder.
                statusId = states.get("STATUSID") != null ? (Long) states.get("STATUSID") : statusId;
                oboId = states.get("OBOID") != null ? (Long) states.get("OBOID") : oboId;
            }
            if (templateId != null) {
                DataObject custom = DataAccess.get("Template_Customization", new Criteria(Column.getColumn("Template_Customization", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
                Object json = custom.isEmpty() ? null : custom.getFirstValue("Template_Customization", "CUSTOM_JSON");
                // CUSTOM_JSON is parsed from its text; text that is not JSON throws and is caught
                // below.
                JSONObject approvals = json == null ? null : new JSONObject(json.toString()).optJSONObject("approval_configurations");
                if (approvals != null && approvals.has("rule")) {
                    // getString throws when the rule is not a string, which leaves the default
                    // rule in place.
                    templateRule = approvals.getString("rule");
                }
            }
        } catch (Exception e) {
            // Fields read before the failure keep their values; the rest keep their defaults.
            logger.log(Level.SEVERE, "Cannot read request " + requestId, e);
        }
    }

    public String getTemplateRule() {
        return templateRule;
    }

    /**
     * Case-insensitive, so "ALL" counts too; any other value, such as "anyone", gives false.
     */
    public boolean isAllShouldApprove() {
        return "all".equalsIgnoreCase(templateRule);
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getRequesterId() {
        return requesterId;
    }

    public Long getOboId() {
        return oboId;
    }

    public boolean isServiceRequest() {
        return serviceRequest;
    }

    public Long getStatusId() {
        return statusId;
    }

    public Long getSiteId() {
        return siteId;
    }

    public Long getRequestApprStatusId() {
        return requestApprStatusId;
    }

    public void setRequestApprStatusId(Long requestApprStatusId) {
        this.requestApprStatusId = requestApprStatusId;
    }

    public boolean isTrashed() {
        return trashed;
    }
}
