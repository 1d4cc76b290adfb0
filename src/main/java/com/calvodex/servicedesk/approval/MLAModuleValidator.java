package com.calvodex.servicedesk.approval;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Checks on approval levels and approvers shared by the modules; a module adds its own rules.
 */
public class MLAModuleValidator
{
    private static Logger logger = Logger.getLogger(MLAModuleValidator.class.getName());

    protected MLAModuleValidator()
    {
    }

    // A level needs a name; modules check the rest of their own.
    public void validateApprovalLevel(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
    {
        if (currentBean != null && currentBean.has("name") && "".equals(currentBean.optString("name").trim())) {
            throw new com.calvodex.sdpod.v3api.SDPAPIException("sdp.api.v3.validation.mandatory", 4012, "name");
        }
    }

    // Comments on an approve or reject are optional unless the module mandates them.
    public boolean allowEmptyComments(String operation) throws Exception
    {
        return true;
    }

    // Users that may not be approvers: unknown users and users who have left.
    public ArrayList<Long> getNotAllowedUsers(JSONArray users, APIRequest apiRequest)
    {
        ArrayList<Long> notAllowed = new ArrayList<Long>();
        try {
            for (int i = 0; i < users.length(); i++) {
                Long userId = users.optJSONObject(i).optLong("id");
                DataObject userDO = DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL));
                Row userRow = userDO.isEmpty() ? null : userDO.getFirstRow("SDUser");
                if ((userRow == null || "RESIGNED".equalsIgnoreCase((String) userRow.get("STATUS"))) && !notAllowed.contains(userId)) {
                    notAllowed.add(userId);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to check the approvers", ex);
        }
        return notAllowed;
    }
}
