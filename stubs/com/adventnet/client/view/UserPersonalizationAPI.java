// Stand-in for the outside client framework's personalization API: a user's preference values, kept in ACUserPreference.
package com.adventnet.client.view;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class UserPersonalizationAPI {

    public static String getUserPreference(String prefName, Long accountId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ACUserPreference", "ACCOUNT_ID"), accountId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ACUserPreference", "PREFNAME"), prefName, 0));
        DataObject prefDO = DataAccess.get("ACUserPreference", criteria);
        return prefDO.isEmpty() ? null : (String) prefDO.getFirstValue("ACUserPreference", "VALUE");
    }
}
