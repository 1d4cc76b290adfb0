package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Checks of a request on add and edit: a requester given by name only is created, a new request
 * gets its default values (template, site, requester, department, service flag, SLA), category
 * and site/group are kept consistent, and a missing status is Open.
 */
public class WorkOrderValidator extends DefaultEntityValidator {

    private static Logger logger = Logger.getLogger(WorkOrderValidator.class.getName());

    public WorkOrderValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        WorkOrder woBean = (WorkOrder) newBean;
        if (oldBean != null) {
            // the request as stored, for the update handling that compares with it
            WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).setOldWOBean((WorkOrder) oldBean);
        }
        // A requester given by name or e-mail only is added before the lookups are resolved.
        if (woBean.getRequesterID() == null) {
            WorkOrderValidationUtil.getInstance().createRequesterWhenNotPresent(newBean, null, WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest));
        }
        super.validateAndPreProcess(oldBean, newBean);
    }

    @Override
    public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        WorkOrder woBean = (WorkOrder) newBean;
        WorkOrder oldWoBean = (WorkOrder) oldBean;
        // A request moved to another template drops the old template's SLA association; the new template's default is applied later (applyTemplateDefaultValuesInBean).
        if (oldWoBean != null && woBean.getTemplateID() != null && !woBean.getTemplateID().equals(oldWoBean.getTemplateID()) && !woBean.isUserGivenField("service_sla")) {
            woBean.setServiceSLAId(null);
        }
        super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
        if (apiRequest.operation == EntityOperation.ADD) {
            WorkOrderAddAPIUtil.getInstance().setAddRequestPreDefaultValues(woBean);
        }
        WorkOrderValidationUtil.getInstance().validateAndSetCSI(apiRequest.operation, oldWoBean, woBean);
        WorkOrderValidationUtil.getInstance().validateAndSetSGT(apiRequest.operation, oldWoBean, woBean);
        // A new request without a status takes the status whose internal name is Open.
        if (apiRequest.operation == EntityOperation.ADD && woBean.getStatusID() == null) {
            DataObject statusDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
            Row statusRow = statusDO.getRow("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Open", 0));
            if (statusRow != null) {
                woBean.setStatusID(statusRow.getLong("STATUSID"));
            }
        }
        checkClosingRules(apiRequest, oldWoBean, woBean);
    }

    // Closing rules: a request closed from another status needs the fields marked mandatory on the close form (4012 names those left empty).
    private void checkClosingRules(APIRequest apiRequest, WorkOrder oldWoBean, WorkOrder woBean) throws Exception {
        if (apiRequest.operation != EntityOperation.UPDATE || oldWoBean == null || WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).getSkipCheckForClosingRules()) {
            return;
        }
        Long closed = HdServiceDeskUtil.getInstance().getStatusID("Closed");
        if (closed == null || !closed.equals(woBean.getStatusID()) || closed.equals(oldWoBean.getStatusID())) {
            return;
        }
        List<String> notFilled = new ArrayList<String>();
        for (Object field : WorkOrderAPIUtil.getInstance().getCloseMandatoryFields()) {
            Object value = woBean.opt((String) field);
            if (value == null || JSONObject.NULL.equals(value) || "".equals(value.toString().trim()) || (value instanceof JSONObject && ((JSONObject) value).length() == 0)) {
                notFilled.add((String) field);
            }
        }
        if (!notFilled.isEmpty()) {
            throw new SDPAPIException(4012, notFilled);
        }
    }
}
