/*
 * Decides whether one role row of a change may be deleted. It finds the row with the given id
 * among the change's role rows and maps its role id to an internal name. If the template lists
 * that name as mandatory, it counts the rows with the same role id and throws SDPAPIException when
 * the deleted row is the only one.
 */
package com.calvodex.servicedesk.changes.validator;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.change.ChangeAdminUtil;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks on the sub-entities of a change.
 */
public class CMBaseValidator
{
    private static Logger logger = Logger.getLogger(CMBaseValidator.class.getName());

    /**
     * A role the change's template makes mandatory ("MANDATORY_ROLES": internal names) keeps at
     * least one holder: its last holder cannot be removed.
     */
    public void validateSubEntityDeletion(String subEntity, JSONArray changeRoles, Long entityId, HashMap templateProperties) throws Exception
    {
        // Other sub-entities, and changes without template properties, pass without any check.
        if (!"roles".equals(subEntity) || templateProperties == null) {
            return;
        }
        List mandatoryRoles = (List) templateProperties.get("MANDATORY_ROLES");
        if (mandatoryRoles == null || mandatoryRoles.isEmpty()) {
            return;
        }
        JSONObject deleted = null;
        for (int i = 0; i < changeRoles.length(); i++) {
            // Rows are matched on "id". A row without an id reads as 0 through optLong, so it
            // never matches a real id.
            if (entityId != null && entityId.equals(changeRoles.getJSONObject(i).optLong("id"))) {
                deleted = changeRoles.getJSONObject(i);
            }
        }
        // An id that is not among the change's roles leaves nothing to check.
        if (deleted == null) {
            return;
        }
        Long roleId = deleted.getJSONObject("role").getLong("id");
        String roleName = ChangeAdminUtil.getInstance().getRoleInternalName(roleId);
        if (!mandatoryRoles.contains(roleName)) {
            return;
        }
        int holders = 0;
        for (int i = 0; i < changeRoles.length(); i++) {
            if (roleId.equals(changeRoles.getJSONObject(i).getJSONObject("role").optLong("id"))) {
                holders++;
            }
        }
        // The count includes the row being deleted. With two holders of a mandatory role, one
        // deletion passes and the next one throws.
        if (holders <= 1) {
            throw new SDPAPIException("sdp.api.change.role.mandatory", 4001, "roles");
        }
    }
}
