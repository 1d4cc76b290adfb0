package com.calvodex.servicedesk.approval;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A module's part in multi-level approvals (requests, changes, releases): the table mapping its
 * entities to approval levels, and the rules the module may change.
 */
public abstract class MLAModuleHandler
{
    // The table mapping the module's entities to their levels (LevelID, EntityID[, StageID]).
    public abstract String getModuleMappingTable();

    // The notification the module's approvers get for the entity (title, description).
    public abstract JSONObject getNotificationJSON(Long entityId, Long userId) throws Exception;

    // The content with the approver's own approval link: [0] to send, [1] to keep.
    public abstract String[] replaceApprovalLink(String content, Long entityId, String key, Long userId, JSONObject level, Long approvalId) throws Exception;

    // Whether the caller may send the level's approvals to their approvers (send_notification).
    public abstract boolean authorizeSendForRecommendation(APIRequest apiRequest) throws Exception;

    // Whether the caller may do the operation on a level of the module's entity.
    public abstract boolean approvalLevelAuthorization(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject entityBean, APIRequest apiRequest) throws Exception;

    // Whether the caller may do the operation on an approval of a level.
    public abstract boolean approvalAuthorization(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject entityBean, APIRequest apiRequest) throws Exception;

    // Names the approval being deleted in the entity's history (read while it is there).
    public abstract void addHistoryForApprovalDeletion(APIRequest apiRequest) throws Exception;

    // By default a level whose approval has started or ended stays.
    public boolean allowRemovalOfInProgressOrCompletedApprovalLevel(APIRequest apiRequest) throws Exception
    {
        return false;
    }

    // By default an approval already answered may be deleted.
    public boolean authorizeDeleteOnActionTakens(APIRequest apiRequest) throws Exception
    {
        return true;
    }

    /**
     * Whether the level counts as approved after the operation: under the "any" rule one
     * approved approval is enough, otherwise every approval that is not deleted must be approved.
     */
    public boolean autoApproveLevelCriteria(APIRequest apiRequest, String operation, Long levelId, Long userId, Long moduleId, String module, Long statusId, JSONObject approvalLevel, String configuredRule) throws Exception
    {
        JSONArray approvals = approvalLevel == null ? null : approvalLevel.optJSONArray("approvals");
        if (approvals == null) {
            return false;
        }
        int count = 0;
        int approvedCount = 0;
        for (int i = 0; i < approvals.length(); i++) {
            JSONObject approval = approvals.getJSONObject(i);
            if (approval.optBoolean("deleted")) {
                continue;
            }
            count++;
            JSONObject status = approval.optJSONObject("status");
            if (status != null && com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil.approved.equals(status.optLong("id"))) {
                approvedCount++;
            }
        }
        if ("any".equalsIgnoreCase(configuredRule)) {
            return approvedCount > 0;
        }
        return count > 0 && approvedCount == count;
    }

    // The module's narrowing of the values a field of its levels or approvals may take (e.g. the approvers); none by default.
    public Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
    {
        return baseCrit;
    }

    // Told after an approver acted on an approval of the level; a module without such mails tells no one.
    public void notifyApprovalAction(Long entityId, JSONObject approvalLevel, Long approvalId)
    {
    }

    // History entries of levels and approvals are shown as they were recorded.
    public JSONObject transformHistoryDiffJson(JSONObject histDiff)
    {
        return new JSONObject(histDiff.toString());
    }
}
