package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The help desk's permission checks: logins, the request's editor, and loading a user's
 * credential into the thread.
 */
public class HdSDAuthorizationUtil extends SDAuthorizationUtil {

    private static Logger logger = Logger.getLogger(HdSDAuthorizationUtil.class.getName());

    private static HdSDAuthorizationUtil instance = null;

    public static synchronized HdSDAuthorizationUtil getInstance() {
        if (instance == null) {
            instance = new HdSDAuthorizationUtil();
        }
        return instance;
    }

    // The login row of the user, null when the user has no login.
    public Row hasLogin(Long userId) throws Exception {
        DataObject loginDO = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
        return loginDO.getFirstRow("AaaLogin");
    }

    // True when the signed-in user is the editor of the request.
    public boolean isEditor(Long woId) throws Exception {
        DataObject statesDO = DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL));
        if (statesDO.isEmpty()) {
            return false;
        }
        Object editorId = statesDO.getFirstValue("WorkOrderStates", "EDITORID");
        return editorId != null && editorId.equals(ServiceDeskUtil.getInstance().getUserId());
    }

    // Puts the credential of the login (name and domain) in the current thread.
    public void loadUserCredential(String loginName, String domainName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false);
        if (domainName != null && !"-".equals(domainName)) {
            criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
        }
        DataObject loginDO = DataAccess.get("AaaLogin", criteria);
        if (loginDO.isEmpty()) {
            logger.log(Level.WARNING, "No login {0} in the domain {1}", new Object[]{loginName, domainName});
            return;
        }
        Long userId = (Long) loginDO.getFirstValue("AaaLogin", "USER_ID");
        ServiceDeskUtil.getInstance().loadTechCredentials(userId, (String) loginDO.getFirstValue("AaaLogin", "NAME"));
    }
}
