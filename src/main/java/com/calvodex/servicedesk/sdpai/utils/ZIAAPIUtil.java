/*
 * Prepares and records Zia suggestions for a request. One method tells the client whether a
 * suggestion may be offered for the entity's request, action and current user. The other stores a
 * suggested template together with the request's requester, owner and category. Both read the
 * request's rows and leave the decisions and the records to AIUtil.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.SDPAIEntity;
import com.calvodex.sdpod.v3api.bean.ZIAWOSuggestion;

import java.util.logging.Logger;

import org.json.JSONObject;

public class ZIAAPIUtil {

    private static Logger logger = Logger.getLogger(ZIAAPIUtil.class.getName());

    /** The entity with its "zia_scope": {"canDoSuggestion": .., "isSetRemindLater": ..} for its request, action and user. */
    public static SDPAIEntity getZiaSuggestionScope(SDPAIEntity entity, boolean internalCall) throws Exception {
        Long woId = entity.getWorkOrder();
        String action = entity.optString("action_name", null);
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // A suggestion needs both a request and an action. For "templateprediction", in any letter
        // case, it is also refused once the user has discarded it on this request.
        boolean canDo = woId != null && action != null && AIUtil.canProceedAISuggestion(woId, action, internalCall, userId)
                && !("templateprediction".equalsIgnoreCase(action) && AIUtil.isUserDiscarded(woId, userId));
        // Remind-later is checked for the request and user alone, whatever the action.
        boolean remindLater = woId != null && AIUtil.isUserSetRemindLater(woId, userId);
        entity.put("zia_scope", new JSONObject().put("canDoSuggestion", canDo).put("isSetRemindLater", remindLater));
        return entity;
    }

    /** The template suggested for the request is recorded with the request's people and category. */
    public static void recordZiaSuggestion(ZIAWOSuggestion suggestion) throws Exception {
        // isNull covers both a missing value and a JSON null, which optLong would otherwise turn
        // into 0.
        Long woId = suggestion.isNull("workorder") ? null : suggestion.optLong("workorder");
        Long templateId = suggestion.isNull("template") ? null : suggestion.optLong("template");
        if (woId == null || templateId == null) {
            return;
        }
        // the request keeps one template suggestion, the latest (its readers take one); a category row stays
        DataAccess.delete(new Criteria(Column.getColumn("AI_WOSuggestion", "WORKORDERID"), woId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("AI_WOSuggestion", "TEMPLATEID"), null, QueryConstants.NOT_EQUAL))
                .and(new Criteria(Column.getColumn("AI_WOSuggestion", "CATEGORYID"), null, QueryConstants.EQUAL)));
        DataObject woDO = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
        DataObject statesDO = DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL));
        // A missing WorkOrder or WorkOrderStates row leaves the matching ids null, and the
        // suggestion is still recorded.
        Long requester = woDO.isEmpty() ? null : (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID");
        Long technician = statesDO.isEmpty() ? null : (Long) statesDO.getFirstValue("WorkOrderStates", "OWNERID");
        Long category = statesDO.isEmpty() ? null : (Long) statesDO.getFirstValue("WorkOrderStates", "CATEGORYID");
        // The prediction has the shape {"template":{"id":templateId}}.
        JSONObject prediction = new JSONObject().put("template", new JSONObject().put("id", templateId));
        AIUtil.recordZiaSuggestion(new ZIASuggestion(woId, requester, technician, category, templateId, prediction));
    }
}
