// Stand-in for the outside client framework's WebClientUtil: the account of the signed-in user.
package com.adventnet.client.util.web;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.mdh.MDHThreadLocal;

public class WebClientUtil {

    // The account set for this thread at sign-in; otherwise the first account of the user's login.
    public static Long getAccountId() throws Exception {
        Long accountId = MDHThreadLocal.getAccountId();
        if (accountId != null || MDHThreadLocal.getUserId() == null) {
            return accountId;
        }
        DataObject loginDO = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), MDHThreadLocal.getUserId(), 0));
        if (loginDO.isEmpty()) {
            return null;
        }
        Object loginId = loginDO.getFirstValue("AaaLogin", "LOGIN_ID");
        DataObject accountDO = DataAccess.get("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, 0));
        return accountDO.isEmpty() ? null : (Long) accountDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
    }
}
