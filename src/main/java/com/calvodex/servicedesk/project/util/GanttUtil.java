/*
 * Builds the lookup the Gantt chart draws with, from every row of ProjectStatus or
 * PriorityDefinition, read fresh on each call.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

public class GanttUtil {

    private static Logger logger = Logger.getLogger(GanttUtil.class.getName());

    private static GanttUtil instance = null;

    public static synchronized GanttUtil getInstance() {
        if (instance == null) {
            instance = new GanttUtil();
        }
        return instance;
    }

    /**
     * Id to [colour, name] of the statuses ("status": project statuses) or the priorities (any
     * other module) the Gantt chart draws with.
     */
    public HashMap getIdColorMap(String module) throws Exception {
        HashMap map = new HashMap();
        // Only "status", in any case, selects project statuses; any other module, including null,
        // selects priorities.
        boolean status = "status".equalsIgnoreCase(module);
        String table = status ? "ProjectStatus" : "PriorityDefinition";
        Iterator it = DataAccess.get(table, (Criteria) null).getRows(table);
        while (it.hasNext()) {
            Row row = (Row) it.next();
            ArrayList values = new ArrayList();
            // Each value is a two-item list with the colour first and then the name.
            values.add(status ? row.get("COLOR") : row.get("PRIORITYCOLOR"));
            values.add(status ? row.get("NAME") : row.get("PRIORITYNAME"));
            // Keys are the row ids as stored, not their text, and the HashMap keeps no order.
            map.put(status ? row.get("STATUSID") : row.get("PRIORITYID"), values);
        }
        return map;
    }
}
