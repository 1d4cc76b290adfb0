package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Users through the API: their partial data, adding them, and removing their roles.
 */
public class UserAPIUtil {

    private static Logger logger = Logger.getLogger(UserAPIUtil.class.getName());

    private static UserAPIUtil instance = null;

    public static synchronized UserAPIUtil getInstance() {
        if (instance == null) {
            instance = new UserAPIUtil();
        }
        return instance;
    }

    /** The partial record of the user (or technician) as an entity of the name given. */
    public EntityBeanObject getUserPartialData(Long userId, String entityName) throws Exception {
        return APIFrameworkUtil.getRefEntityPartialData(Entity.getByName(entityName), userId);
    }

    /** The field names of the user entity the API accepts. */
    public Set<String> getAllowedAPIKeys() {
        Set<String> keys = new LinkedHashSet<String>();
        for (Field f : Entity.getByName("user").getFields()) {
            keys.add(f.getName());
        }
        return keys;
    }

    /** Adds the user (or finds the one with the same mail address) and gives the id. */
    public Long addOrAssociateUserIntoInstance(JSONObject userInput, boolean skipAuthorization) throws Exception {
        JSONObject user = userInput.optJSONObject("user") != null ? userInput.getJSONObject("user") : userInput;
        String email = user.optString("email_id", null);
        if (email != null && !email.isEmpty()) {
            EntityBeanObject existing = ((com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler) Entity.getByName("user").getHandlerInstance()).getPartialData((Object) email, "email_id");
            if (existing != null) {
                return existing.getId();
            }
        }
        APIRequest add = SDPAPIUtil.invokeAPICall("user", null, EntityOperation.ADD, user, null, skipAuthorization, null);
        if (!SDPAPIUtil.isAPICallSuccessfull(add)) {
            throw new SDPAPIException(4001, "user");
        }
        return ((EntityBeanObject) add.er.getData()).getId();
    }

    /** Adds a user met in a scheduled job (e.g. a mail from a new sender) as the system. */
    public Long importNewUserInSchedule(JSONObject userInput) throws Exception {
        return addOrAssociateUserIntoInstance(userInput, true);
    }

    /** Removes the user's roles. */
    public void deleteUserRole(Long userId) throws Exception {
        com.adventnet.persistence.DataObject logins = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
        java.util.Iterator rows = logins.getRows("AaaLogin");
        while (rows.hasNext()) {
            Object loginId = ((com.adventnet.persistence.Row) rows.next()).get("LOGIN_ID");
            com.adventnet.persistence.DataObject accounts = DataAccess.get("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
            java.util.Iterator accRows = accounts.getRows("AaaAccount");
            while (accRows.hasNext()) {
                Object accountId = ((com.adventnet.persistence.Row) accRows.next()).get("ACCOUNT_ID");
                DataAccess.delete(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            }
        }
    }

    /** Removes the users as approvers of service templates. */
    public void deleteUserApprovalMapping(Object userIds) throws Exception {
        Object[] ids = userIds instanceof JSONArray ? ((JSONArray) userIds).toList().toArray() : userIds instanceof Object[] ? (Object[]) userIds : new Object[] { userIds };
        if (ids.length > 0) {
            DataAccess.delete(new Criteria(Column.getColumn("ServiceApproverMapping", "ESCALATETOID"), ids, QueryConstants.IN));
        }
    }
}
