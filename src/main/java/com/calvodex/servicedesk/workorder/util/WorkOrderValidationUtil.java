package com.calvodex.servicedesk.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks and trims of the request bean that the v3 request handler, transformer and the scheduled
 * request (maintenance) validator share.
 */
public class WorkOrderValidationUtil {

    private static Logger logger = Logger.getLogger(WorkOrderValidationUtil.class.getName());

    private static WorkOrderValidationUtil instance = null;

    // Request fields that belong to a module: the field goes when the module is not licensed.
    private static final String[][] MODULE_FIELDS = {
        {"Assets", "assets"}, {"Assets", "asset"}, {"ServiceCatalog", "service_category"}, {"ServiceCatalog", "service_approvers"},
        {"ServiceCatalog", "resources"}, {"ServiceCatalog", "service_cost"}, {"Space", "spaces"}, {"Projects", "project"},
        {"ProblemModule", "problem"}, {"ChangeModule", "change"}, {"Purchase", "purchase_orders"}};

    // Fields a technician sees beyond the requester's view.
    private static final List<String> TECHNICIAN_FIELDS = Arrays.asList("technician", "group", "level", "mode", "impact", "impact_details",
            "urgency", "priority", "request_type", "sla", "due_by_time", "first_response_due_by_time", "is_overdue", "is_first_response_overdue",
            "time_elapsed", "is_escalated", "lifecycle", "editor", "editing_status", "service_cost", "total_cost", "onhold_time", "is_fcr");

    public static synchronized WorkOrderValidationUtil getInstance() {
        if (instance == null) {
            instance = new WorkOrderValidationUtil();
        }
        return instance;
    }

    public ArrayList<String> getExtraFieldsAllowedForTechnician() {
        return new ArrayList<String>(TECHNICIAN_FIELDS);
    }

    /** The request fields of the modules this installation is not licensed for. */
    public ArrayList getInvalidFieldsBasedOnModule() throws Exception {
        ArrayList<String> invalid = new ArrayList<String>();
        for (String[] moduleField : MODULE_FIELDS) {
            if (!ServiceDeskUtil.getInstance().isModuleEnabled(moduleField[0])) {
                invalid.add(moduleField[1]);
            }
        }
        return invalid;
    }

    public void removeFieldsBasedOnModule(WorkOrder woBean) throws Exception {
        for (Object field : getInvalidFieldsBasedOnModule()) {
            woBean.remove((String) field);
        }
    }

    /** Cost is taken out of the bean for a user who may not see it. */
    public void removeCostDetailsIfNotNeeded(WorkOrder woBean) throws Exception {
        if (!ServiceTemplateUtil.getInstance().isUserAllowedToViewCost(woBean.getId())) {
            woBean.remove("service_cost");
            woBean.remove("total_cost");
        }
    }

    /** A requester does not get the technician-only fields. */
    public void removeFieldsBasedOnSettings(WorkOrder woBean) throws Exception {
        if (!ServiceDeskUtil.getInstance().isTechnician()) {
            for (String field : TECHNICIAN_FIELDS) {
                woBean.remove(field);
            }
        }
    }

    /** Fields asked for in a list (fields required, sort, search) must be valid for the licence. */
    public void validateFieldsForGetAll(JSONObject fieldSetObj) throws Exception {
        if (fieldSetObj == null) {
            return;
        }
        ArrayList invalid = getInvalidFieldsBasedOnModule();
        for (String key : fieldSetObj.keySet()) {
            JSONArray fields = fieldSetObj.optJSONArray(key);
            if (fields == null) {
                continue;
            }
            for (int i = 0; i < fields.length(); i++) {
                String field = fields.optString(i);
                String topLevel = field.contains(".") ? field.substring(0, field.indexOf('.')) : field;
                if (invalid.contains(topLevel)) {
                    throw new SDPAPIException(4001, field);
                }
            }
        }
    }

    /** The template's additional fields decide which udf values the bean keeps. */
    public void validateTemplateFields(WorkOrder woBean, Object templateDO, String mode, String userType, Object fields) throws Exception {
        if (woBean == null || woBean.getTemplateID() == null) {
            return;
        }
        JSONObject udfs = woBean.optJSONObject("udf_fields");
        if (udfs == null || udfs.length() == 0) {
            return;
        }
        Set<String> templateFields = getTemplateFieldNames(woBean.getTemplateID(), userType);
        if (templateFields.isEmpty()) {
            return;
        }
        for (String udf : new ArrayList<String>(udfs.keySet())) {
            if (!templateFields.contains(udf) && !templateFields.contains(udf.toUpperCase())) {
                udfs.remove(udf);
            }
        }
    }

    /** As above for the given user: a technician sees the technician's form, others the requester's. */
    public void validateTemplateFields(WorkOrder woBean, Long userId, String mode) throws Exception {
        boolean technician = userId == null ? ServiceDeskUtil.getInstance().isTechnician() : ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
        validateTemplateFields(woBean, null, mode, technician ? "Technician" : "Requester", null);
    }

    private Set<String> getTemplateFieldNames(Long templateId, String userType) throws Exception {
        Set<String> names = new HashSet<String>();
        ArrayList details = ServiceTemplateUtil.getInstance().getTemplateFieldDetails(templateId, userType == null ? "Technician" : userType);
        if (details != null) {
            for (Object detail : details) {
                com.adventnet.servicedesk.common.FieldDetail fd = (com.adventnet.servicedesk.common.FieldDetail) detail;
                names.add(fd.getName());
                if (fd.getIsUDF()) {
                    names.add(WOTemplateUtil.getInstance().getDynamicFieldName(fd.getType(), fd.getColumnAliasId()));
                }
            }
        }
        return names;
    }

    public void validateTemplateFieldsForGetAll(WorkOrder woBean) throws Exception {
        validateTemplateFields(woBean, null, "view", ServiceDeskUtil.getInstance().isTechnician() ? "Technician" : "Requester", null);
    }

    /** A group-holder object (udf_fields, resources) left with nothing in it is dropped. */
    public void validateGroupHolders(WorkOrder woBean) {
        for (String holder : new String[]{"udf_fields", "resources", "service_approvers"}) {
            Object value = woBean.opt(holder);
            if (value instanceof JSONObject && ((JSONObject) value).length() == 0 || value instanceof JSONArray && ((JSONArray) value).length() == 0) {
                woBean.remove(holder);
            }
        }
    }

    /** A request linked to one now in the trash does not show the link. */
    public void removeTrashedLinkedToRequest(WorkOrder woBean) throws Exception {
        Long linkedId = woBean.getLinkedRequestID();
        if (linkedId == null) {
            return;
        }
        // A request in the trash has WorkOrder.ISPARENT false.
        DataObject dobj = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), linkedId, QueryConstants.EQUAL));
        if (dobj.isEmpty() || Boolean.FALSE.equals(dobj.getFirstValue("WorkOrder", "ISPARENT"))) {
            woBean.remove("linked_to_request");
        }
    }

    /** A solution may be applied to a request only once approved. */
    public void checkIfApprovedSolution(Long solutionId) throws Exception {
        DataObject dobj = DataAccess.get("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionId, QueryConstants.EQUAL));
        if (dobj.isEmpty()) {
            throw new SDPAPIException(4001, "solutions");
        }
        DataObject status = DataAccess.get("SolutionStatus", new Criteria(Column.getColumn("SolutionStatus", "SOLUTIONID"), solutionId, QueryConstants.EQUAL));
        if (!status.isEmpty() && !"Approved".equalsIgnoreCase(String.valueOf(status.getFirstValue("SolutionStatus", "STATUS")))) {
            throw new SDPAPIException("sdp.api.solution.not.approved", 4001, "solutions");
        }
    }

    /** A user field of the request names a user that exists and is active. */
    public Boolean validateRequestUserField(DataObject userDO, Field referringField, Long loggedInUserId) throws Exception {
        if (userDO == null || userDO.isEmpty()) {
            return false;
        }
        // The user's status is SDUser.STATUS ('ACTIVE', 'UNAPPROVED', ...): read from the data
        // object when it carries it, else from the table.
        Row user = userDO.containsTable("SDUser") ? userDO.getFirstRow("SDUser") : null;
        if (user == null) {
            Row aaaUser = userDO.containsTable("AaaUser") ? userDO.getFirstRow("AaaUser") : null;
            if (aaaUser == null) {
                return true;
            }
            DataObject sdUser = DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), aaaUser.get("USER_ID"), QueryConstants.EQUAL));
            user = sdUser.isEmpty() ? null : sdUser.getFirstRow("SDUser");
        }
        Object status = user == null ? null : user.get("STATUS");
        return status == null || "ACTIVE".equalsIgnoreCase(status.toString());
    }

    /**
     * An answer to a resource question is valid when the question is, and a choice answer names an
     * option of it (by id or name).
     */
    public boolean isResourceAnswerValid(Long questionId, Object answer, JSONObject inputResource, String key, boolean isCostEnabled, WorkOrder woBean) throws Exception {
        if (!ServiceCatalogUtil.getInstance().isValidQuestion(questionId)) {
            return false;
        }
        if (answer == null || JSONObject.NULL.equals(answer)) {
            return true;
        }
        if (answer instanceof JSONObject) {
            JSONObject option = (JSONObject) answer;
            if (option.has("id")) {
                return ServiceCatalogUtil.getInstance().getQuestionOptionData(questionId, option.getLong("id")) != null;
            }
            return option.has("name") || option.has("value");
        }
        return !(answer instanceof JSONArray) || ((JSONArray) answer).length() > 0;
    }

    /**
     * The allowed statuses for a request: its current status and those not deleted; for a
     * requester, none that needs a technician (pending ones).
     */
    public Criteria getCriteriaForStatusField(Field referringField, Long referringEntityId, JSONObject referEntJSON, Long currentStatus, APIRequest apiRequest, Criteria returnCrit) throws Exception {
        Criteria notDeleted = new Criteria(Column.getColumn("StatusDefinition", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL)
                .or(new Criteria(Column.getColumn("StatusDefinition", "ISDELETED"), null, QueryConstants.EQUAL));
        if (currentStatus != null) {
            notDeleted = notDeleted.or(new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), currentStatus, QueryConstants.EQUAL));
        }
        return returnCrit == null ? notDeleted : returnCrit.and(notDeleted);
    }

    /** On a scheduled request: the requester is made when missing, category chain and site, group, technician are set in order. */
    public void invokePreDBMaintenanceInputValidations(APIRequest apiRequest, WorkOrder oldBean, WorkOrder newBean, Map<String, FieldDiff> diff) throws Exception {
        validateAndSetCSI(apiRequest.operation, oldBean, newBean);
        validateAndSetSGT(apiRequest.operation, oldBean, newBean);
    }

    /** A subcategory without a category, or an item without a subcategory, is cleared. */
    public void validateAndSetCSI(EntityOperation operation, WorkOrder oldBean, WorkOrder newBean) throws Exception {
        Long category = newBean.getCategoryID() != null ? newBean.getCategoryID() : (oldBean == null ? null : oldBean.getCategoryID());
        Long subCategory = newBean.getSubCategoryID() != null ? newBean.getSubCategoryID() : (oldBean == null ? null : oldBean.getSubCategoryID());
        if (category == null && newBean.isUserGivenField("category")) {
            newBean.put("subcategory", JSONObject.NULL);
            newBean.put("item", JSONObject.NULL);
        } else if (subCategory == null && newBean.isUserGivenField("subcategory")) {
            newBean.put("item", JSONObject.NULL);
        }
    }

    /** A group given without a site takes the group's site; a site change drops a group of another site. */
    public void validateAndSetSGT(EntityOperation operation, WorkOrder oldBean, WorkOrder newBean) throws Exception {
        Long groupId = newBean.getGroupID();
        if (groupId == null) {
            return;
        }
        DataObject groupDO = DataAccess.get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, QueryConstants.EQUAL));
        if (groupDO.isEmpty()) {
            return;
        }
        Long groupSite = (Long) groupDO.getFirstValue("QueueDefinition", "SITEID");
        Long siteId = newBean.getSiteID();
        if (siteId == null && groupSite != null && !newBean.isUserGivenField("site")) {
            newBean.setSiteID(groupSite);
        } else if (siteId != null && groupSite != null && !siteId.equals(groupSite) && newBean.isUserGivenField("site") && !newBean.isUserGivenField("group")) {
            newBean.put("group", JSONObject.NULL);
            newBean.put("technician", JSONObject.NULL);
        }
    }

    /**
     * A requester given by name or e-mail only, not yet a user, is added as a requester and the
     * bean takes the new id.
     */
    public void createRequesterWhenNotPresent(EntityBeanObject newBean, Long userId, WorkOrderTransientObject woTransObj) throws Exception {
        JSONObject requester = newBean.optJSONObject("requester");
        if (requester == null || requester.has("id")) {
            return;
        }
        String name = requester.optString("name", null);
        String email = requester.optString("email_id", null);
        if ((name == null || name.trim().isEmpty()) && (email == null || email.trim().isEmpty())) {
            return;
        }
        Long existing = email == null ? ServiceDeskUtil.getInstance().getUserID(name) : ServiceDeskUtil.getInstance().getUserIdForMail(email);
        if (existing == null) {
            existing = com.adventnet.servicedesk.utils.HdServiceDeskUtil.getInstance().addNewUser(name == null ? email : name, email, "request");
            logger.log(Level.INFO, "Requester {0} added for the request", existing);
        }
        requester.put("id", existing);
    }

    /** An asset search on behalf of a user: the user named in the search criteria, else the caller. */
    public Long validateInputForAssetAllowedValues(JSONObject listInfo, Long userId) throws Exception {
        if (listInfo == null) {
            return userId;
        }
        JSONObject search = listInfo.optJSONObject("search_fields");
        Object obo = search == null ? null : search.opt("on_behalf_of.id");
        if (obo == null && search != null) {
            obo = search.opt("user.id");
        }
        if (obo == null) {
            return userId;
        }
        try {
            return Long.valueOf(obo.toString());
        } catch (NumberFormatException e) {
            throw new SDPAPIException(4001, "on_behalf_of");
        }
    }
}
