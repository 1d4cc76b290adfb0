/*
 * Reads one setting out of the JSON saved under a personalization key. getUserPersonalization
 * selects UserPersonalize rows by key, narrowed to the helpdesk held in MDHThreadLocal when one is
 * set. It then parses the first row's PERSONALIZEDDATA and returns the named entry as text.
 * Nothing is cached, so every call queries.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * A user's saved preferences: UserPersonalize rows keyed by PERSONALIZEKEY in the current portal,
 * each holding a JSON of settings.
 */
public class PersonalizationUtil
{
    private static Logger logger = Logger.getLogger(PersonalizationUtil.class.getName());
    private static PersonalizationUtil personalizationUtil = null;

    private PersonalizationUtil()
    {
    }

    public static synchronized PersonalizationUtil getInstance()
    {
        if (personalizationUtil == null) {
            personalizationUtil = new PersonalizationUtil();
        }
        return personalizationUtil;
    }

    // The value of one setting saved under the key, or null when nothing is saved.
    public String getUserPersonalization(String personalizeKey, String parameter) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), personalizeKey, QueryConstants.EQUAL);
        // With no helpdesk on the current thread, rows with that key from every helpdesk match.
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        if (helpdeskId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("UserPersonalize", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
        }
        DataObject persDO = DataAccessUtil.getInstance().get("UserPersonalize", criteria);
        if (persDO.isEmpty()) {
            return null;
        }
        String data = (String) persDO.getFirstValue("UserPersonalize", "PERSONALIZEDDATA");
        // Blank or missing data returns null, so JSONObject never parses an empty string.
        if (data == null || "".equals(data.trim())) {
            return null;
        }
        JSONObject persData = new JSONObject(data);
        // String.valueOf turns non-text values into text: a stored 25 gives "25", and a nested
        // object gives its JSON text. A missing parameter gives null.
        return persData.has(parameter) ? String.valueOf(persData.get(parameter)) : null;
    }
}
