package com.calvodex.servicedesk.release.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseConstants;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the release handler leaves to a stage: its convenience operations, who may act on it, and
 * which fields it shows or locks. ReleaseAPIUtil.getStageHandlers keys one per stage.
 */
public class ReleaseBaseHandler {

    private static Logger logger = Logger.getLogger(ReleaseBaseHandler.class.getName());

    private final String stageName;

    public ReleaseBaseHandler(String stageName) {
        this.stageName = stageName;
    }

    /**
     * close and cancel move the release to the close stage with the completed or cancelled status,
     * through an edit of the release.
     */
    public APIResult handleconvenienceOperation(APIRequest apiRequest, String operation) throws Exception {
        ReleaseAdminUtil adminUtil = ReleaseAdminUtil.getInstance();
        EntityBeanObject stage = adminUtil.getStageDetails(stageName);
        if (stage == null || apiRequest.entityId == null) {
            throw new SDPAPIException(4007);
        }
        String statusName = "cancel".equals(operation) ? "cancelled" : "completed";
        EntityBeanObject status = adminUtil.getReleaseStatusBeanFromCache(stage.getId(), statusName, true);
        JSONObject release = new JSONObject().put("stage", new JSONObject().put("id", stage.getId()));
        if (status != null) {
            release.put("status", new JSONObject().put("id", status.getLong("id")));
        }
        APIRequest update = SDPAPIUtil.invokeAPICall("release", apiRequest.entityId, EntityOperation.UPDATE, new JSONObject().put("release", release), null, false, null);
        logger.log(Level.INFO, "Release {0} moved to {1} ({2})", new Object[]{apiRequest.entityId, stageName, statusName});
        return new APIResult(update.er);
    }

    /**
     * A stage of the template that names roles is open to users holding one of them (or to an
     * administrator); a stage without roles is open to every technician.
     */
    public boolean isAuthorized(JSONObject stageJSON, EntityBeanObject oldReleaseBean, APIRequest apiRequest) throws Exception {
        if (stageJSON == null) {
            return true;
        }
        JSONArray roles = stageJSON.optJSONArray("roles");
        if (roles == null || roles.length() == 0) {
            return ServiceDeskUtil.getInstance().isTechnician();
        }
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            return true;
        }
        JSONArray releaseRoles = oldReleaseBean == null ? null : oldReleaseBean.optJSONArray("roles");
        Long userId = apiRequest.userId;
        for (int i = 0; releaseRoles != null && i < releaseRoles.length(); i++) {
            JSONObject mapping = releaseRoles.optJSONObject(i);
            if (mapping == null) {
                continue;
            }
            JSONObject user = mapping.optJSONObject("user");
            JSONObject role = mapping.optJSONObject("role");
            if (user != null && role != null && userId != null && userId.equals(user.optLong("id"))) {
                for (int r = 0; r < roles.length(); r++) {
                    if (String.valueOf(roles.opt(r) instanceof JSONObject ? ((JSONObject) roles.get(r)).opt("id") : roles.opt(r)).equals(String.valueOf(role.opt("id")))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Each field of a stage's static fields is marked with the stage it belongs to. */
    public void addAdditionalDataInMetaInfo(JSONObject metainfoFields, APIRequest apiRequest) throws Exception {
        for (String stage : ReleaseConstants.STAGE_WISE_STATIC_FIELDS.keySet()) {
            for (String field : ReleaseConstants.STAGE_WISE_STATIC_FIELDS.get(stage)) {
                JSONObject fieldMeta = metainfoFields.optJSONObject(field);
                if (fieldMeta != null) {
                    fieldMeta.put("stage", stage);
                }
            }
        }
    }

    /** Stage and status change only through the stage operations, not by a plain edit. */
    public void setNonEditableForFields(JSONObject metainfoFields, APIRequest apiRequest) throws Exception {
        for (String field : new String[]{"stage", "status", "approval_status"}) {
            JSONObject fieldMeta = metainfoFields.optJSONObject(field);
            if (fieldMeta != null) {
                fieldMeta.put("editable", false);
            }
        }
    }

    /** The sites a release may be raised for: the sites that are not deleted. */
    public Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEntity, Long id, Field referringField, Object referEntData,
            Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        Criteria notDeleted = new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL)
                .or(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), null, QueryConstants.EQUAL));
        return baseCrit == null ? notDeleted : baseCrit.and(notDeleted);
    }

    /**
     * Once a release has left submission, its submission fields (the fields of no later stage:
     * title, template, requester) are locked; in the close stage every stage's fields are.
     */
    public JSONArray getStageWiseNonEditableFields(Long eid, EntityBeanObject releaseBean, String operation, JSONArray nonEditableFields) {
        JSONArray fields = nonEditableFields == null ? new JSONArray() : nonEditableFields;
        if (releaseBean == null || eid == null) {
            return fields;
        }
        EntityBeanObject stage = releaseBean.getEntityBeanObject("stage");
        String current = stage == null ? null : stage.optString("internal_name", stage.optString("name", null));
        if (current == null || current.equalsIgnoreCase(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName())) {
            return fields;
        }
        List<String> locked = new ArrayList<String>();
        locked.add("template");
        if (current.equalsIgnoreCase(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName())) {
            for (List<String> stageFields : ReleaseConstants.STAGE_WISE_STATIC_FIELDS.values()) {
                locked.addAll(stageFields);
            }
        }
        for (String field : locked) {
            boolean present = false;
            for (int i = 0; i < fields.length() && !present; i++) {
                present = field.equals(fields.opt(i));
            }
            if (!present) {
                fields.put(field);
            }
        }
        return fields;
    }
}
