/*
 * Reads a group's QueueEscalation rows and attaches them to the group's bean as a JSON array, one
 * object per row, in the order the rows are returned.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupUtil {

    private static Logger logger = Logger.getLogger(GroupUtil.class.getName());

    private static GroupUtil instance = null;

    public static synchronized GroupUtil getInstance() {
        if (instance == null) {
            instance = new GroupUtil();
        }
        return instance;
    }

    /**
     * The group's escalations (QueueEscalation) go into its bean under "escalations": each with
     * its kind, the user escalated to and the wait before it.
     */
    public void handleGetQueueEscalation(EntityBeanObject group) throws Exception {
        // An absent or unsaved group (no id) leaves the bean untouched, with no "escalations" key
        // at all.
        if (group == null || group.getId() == null) {
            return;
        }
        JSONArray escalations = new JSONArray();
        Iterator it = DataAccess.get("QueueEscalation", new Criteria(Column.getColumn("QueueEscalation", "QUEUEID"), group.getId(), QueryConstants.EQUAL)).getRows("QueueEscalation");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            JSONObject escalation = new JSONObject();
            escalation.put("type", row.get("CATEGORY"));
            // A missing escalation target is written as explicit JSON null, so the key is always
            // present.
            escalation.put("escalate_to", row.get("ESCALATETOID") == null ? JSONObject.NULL : new JSONObject().put("id", row.get("ESCALATETOID")));
            // Each part of the wait defaults to 0, so a row with only ESCAFTERHOURS 4 gives
            // {"days":0,"hours":4,"minutes":0}.
            escalation.put("escalate_after", new JSONObject().put("days", row.get("ESCAFTERDAYS") == null ? 0 : row.get("ESCAFTERDAYS"))
                    .put("hours", row.get("ESCAFTERHOURS") == null ? 0 : row.get("ESCAFTERHOURS"))
                    .put("minutes", row.get("ESCAFTERMINUTES") == null ? 0 : row.get("ESCAFTERMINUTES")));
            escalations.put(escalation);
        }
        // Set even when no rows matched, so a group without escalations gets an empty array.
        group.put("escalations", escalations);
    }
}
