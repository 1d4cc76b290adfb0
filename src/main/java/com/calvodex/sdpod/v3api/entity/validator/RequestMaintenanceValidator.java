/*
 * Validates and prepares a request-maintenance bean by copying it into a request WorkOrder bean,
 * running the shared work-order validations on that copy, and merging the copy back.
 * validateAndPreProcess snapshots the old bean as a WorkOrder and stores it on the API request
 * under "oldWorkOrderBean". checkAndFillRefEntityIDs and validate both read that snapshot back, so
 * validateAndPreProcess must run first on the same request. performOtherValidations is an empty
 * hook that is called only when ServiceDeskUtil.isMSPOrSCP() holds.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.RequestMaintenance;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.RequestMaintenanceUtil;
import com.calvodex.sdpod.v3api.utils.SGTValidator;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.Map;

import org.json.JSONObject;

public class RequestMaintenanceValidator extends DefaultEntityValidator {

    public RequestMaintenanceValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        RequestMaintenance pmtBean = (RequestMaintenance) eob;
        // The parent's checks run first, and a false result returns at once, before any work-order
        // validation or SGT check.
        boolean valid = super.validate(diff, eob, apiRequest);
        if (!valid) {
            return false;
        }
        // The WorkOrder copy is what the pre-DB validations may change, so merge below writes
        // those changes back into the maintenance bean.
        WorkOrder newWorkOrderBean =(WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"), pmtBean);
        WorkOrder oldWorkOrderBean=(WorkOrder)apiRequest.getTransientValue("oldWorkOrderBean");
        WorkOrderValidationUtil.getInstance().invokePreDBMaintenanceInputValidations(apiRequest,oldWorkOrderBean,newWorkOrderBean,diff);
        pmtBean.merge(newWorkOrderBean);
        // The approvers-modified flag is set only on UPDATE of a service request whose caller
        // supplied service_approvers.
        if(apiRequest.operation.equals(EntityOperation.UPDATE) && newWorkOrderBean.getIsServiceRequest() && newWorkOrderBean.isUserGivenField("service_approvers")) {
            RequestMaintenanceUtil.getInstance().setIsApproversModified(apiRequest,oldWorkOrderBean);
        }
        // An absent description becomes an empty string rather than staying missing.
        if (!pmtBean.has("description")){
            pmtBean.setDescription("");
        }
        // valid is always true here because false returned earlier. The check runs only if at
        // least one of site, group or technician was user-given with a non-null id, but all three
        // ids go to validateSGT. For example, a new technician alone is still checked against the
        // stored site and group. A failed check throws with code 4001 instead of returning false.
        if (valid && (((pmtBean.isUserGivenField("site") && pmtBean.getSiteID() != null )||
            ((pmtBean.isUserGivenField("group") && pmtBean.getGroupID() != null )||
                (pmtBean.isUserGivenField("technician") && pmtBean.getTechnicianID() != null)))) &&
                !SGTValidator.validateSGT(pmtBean.getSiteID(),pmtBean.getGroupID(),pmtBean.getTechnicianID()))
            throw new SDPAPIException("sdp.api.request.validation.sgt.failed",4001);
        return valid;
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        WorkOrder oldWorkOrderBean;
        RequestMaintenance oldPmtBean=(RequestMaintenance)oldBean;
        RequestMaintenance newPmtBean=(RequestMaintenance)newBean;
        APIRequest apiRequest = APIContext.getAPIRequest();
        // On ADD, the bean is tied to the request module by that module's id.
        if(apiRequest.operation.equals(EntityOperation.ADD)) {
            EntityBeanObject module = EntityBeanObject.getNewBeanObject(Entity.getByName("module"));
            module.setId(CustomModuleUtil.getModuleDetails("request").getId());
            newPmtBean.putOpt("module",module);
        }
        // The WorkOrder snapshot of the old bean is taken before any preprocessing below changes
        // the new bean.
        oldWorkOrderBean= (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"),oldPmtBean);
        apiRequest.setTransientValue("oldWorkOrderBean",oldWorkOrderBean);
        Long siteId = newPmtBean.getSiteID();
        // A site id of -1 is turned into an explicit JSON null for site.
        if (siteId != null && siteId.equals(-1L)){
            newBean.put("site",JSONObject.NULL);
        }
        Long userId = newPmtBean.getRequesterID();
        // When no requester id is present, the shared utility creates the requester from the new
        // bean and the work-order transient data on the request.
        if (userId == null) {
            WorkOrderValidationUtil.getInstance().createRequesterWhenNotPresent(newBean, userId, WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest));
        }
        super.validateAndPreProcess(oldBean, newBean);
        newPmtBean.getTemplate();
        if(apiRequest.operation == EntityOperation.ADD){
            // Only on ADD is the service flag derived from whether the template is a catalog
            // template. A service template whose service_category is marked deleted is rejected
            // with code 4001 on "template".
            newPmtBean.setIsService(ServiceCatalogUtil.getInstance().isCatalogTemplate(newPmtBean.getTemplateID()));
            if(newPmtBean.getIsService() ){
                EntityBeanObject obj = newPmtBean.getTemplate().getEntityBeanObject("service_category");
                obj.setPartialObject(true);
                if(obj.optBoolean("deleted")){
                    throw new SDPAPIException(4001,"template");
                }
            }
        }
        // A missing status is defaulted to the definition whose internal name is Open (one given by
        // its name has no id yet: it is looked up later). That row must exist.
        if((apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) && newPmtBean.getStatusID() == null && (!newPmtBean.has("status") || newPmtBean.isNull("status"))){
            DataObject statusDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
            Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition","INTERNALNAME"), "Open",0);
            Row statusRow = statusDO.getRow("StatusDefinition",statusCr);
            newPmtBean.setStatusID(statusRow.getLong("STATUSID"));
        }
        // Resources are kept only on service requests and are silently dropped otherwise.
        if(  newPmtBean.has("resources") && !newPmtBean.getIsService()  ){
            newPmtBean.remove("resources");
        }
        // The schedule name is set only when the caller supplied a non-null, non-empty scheduler
        // object.
        if(newPmtBean.has("scheduler") && !newPmtBean.isNull("scheduler") && ! newPmtBean.optJSONObject("scheduler").isEmpty() && newPmtBean.isUserGivenField("scheduler") ){
            JSONObject scheduleBean = newPmtBean.optJSONObject("scheduler");
            scheduleBean.putOpt("schedule_name","ScheduledRequest");
        }
    }

    @Override
    public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest)
            throws Exception {
        // The parent fills referenced ids first, so the WorkOrder copy built next already carries
        // them.
        super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
        RequestMaintenance pmtBean = (RequestMaintenance) newBean;
        WorkOrder newWorkOrderBean =(WorkOrder)  EntityBeanObject.getNewBeanObject(Entity.getByName("request"), pmtBean);
        WorkOrder oldWorkOrderBean;
        oldWorkOrderBean=(WorkOrder)apiRequest.getTransientValue("oldWorkOrderBean");
        // Pre-default values are applied only when adding, never on update.
        if(apiRequest.operation.equals(EntityOperation.ADD))
            WorkOrderAddAPIUtil.getInstance().setAddRequestPreDefaultValues(newWorkOrderBean);

        // CSI and then SGT are validated against the old snapshot. Both set values on the
        // WorkOrder copy, which reach pmtBean only through the merge at the end.
        WorkOrderValidationUtil.getInstance().validateAndSetCSI(apiRequest.operation,oldWorkOrderBean,newWorkOrderBean);
        WorkOrderValidationUtil.getInstance().validateAndSetSGT(apiRequest.operation,oldWorkOrderBean,newWorkOrderBean);

        //invoking MSP/SCP specific validations & setting values.
        if (ServiceDeskUtil.isMSPOrSCP())
            performOtherValidations(apiRequest,oldWorkOrderBean,newWorkOrderBean);
        pmtBean.merge(newWorkOrderBean);
    }

    /**
     * The base implementation does nothing. Subclasses can override it to validate or set values
     * on the new WorkOrder copy before it is merged back.
     */
    protected void performOtherValidations(APIRequest apiRequest, WorkOrder oldWorkOrderBean, WorkOrder newWorkOrderBean) throws Exception {
    }
}
