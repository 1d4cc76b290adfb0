/*
 * Reads project statuses from ProjectStatus on every call, with no caching, either as a map of all
 * statuses or as one id found by name. It also turns any map into HTML option tags, encoding keys
 * for the attribute and values for the text.
 */
package com.calvodex.servicedesk.project.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

public class ProjectConfigUtil {

    private static Logger logger = Logger.getLogger(ProjectConfigUtil.class.getName());

    private static ProjectConfigUtil instance = null;

    public static synchronized ProjectConfigUtil getInstance() {
        if (instance == null) {
            instance = new ProjectConfigUtil();
        }
        return instance;
    }

    /** Project status id to name (to its colour when asked for colours), in id order. */
    public Map getProjectStatus(boolean withColor) throws Exception {
        // A LinkedHashMap keeps the statuses in the order the rows come back.
        Map statuses = new LinkedHashMap();
        Iterator it = DataAccess.get("ProjectStatus", (Criteria) null).getRows("ProjectStatus");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // Keys are the id's text, so status 3 is stored under "3" and must be looked up with a
            // String, not a Long.
            statuses.put(String.valueOf(row.get("STATUSID")), withColor ? row.get("COLOR") : row.get("NAME"));
        }
        return statuses;
    }

    public Long getProjectStatusID(String statusName) throws Exception {
        DataObject dobj = DataAccess.get("ProjectStatus", new Criteria(Column.getColumn("ProjectStatus", "NAME"), statusName, QueryConstants.EQUAL, false));
        // Returns null when no status matches, and the first row's id when several do.
        return dobj.isEmpty() ? null : (Long) dobj.getFirstValue("ProjectStatus", "STATUSID");
    }

    /** The entries as HTML option tags, key as value and value as text, both encoded. */
    public String getMapAsHtmlOptions(Map map) {
        StringBuilder options = new StringBuilder();
        if (map == null) {
            // A null map gives an empty string, and an empty map gives one as well through the
            // empty builder.
            return "";
        }
        XSSEncoder encoder = XSSEncoder.getInstance();
        for (Object entry : map.entrySet()) {
            Map.Entry option = (Map.Entry) entry;
            // A null key or value is written as the text "null" through String.valueOf.
            options.append("<option value=\"").append(encoder.encodeHTMLAttribute(String.valueOf(option.getKey()))).append("\">")
                    .append(encoder.encodeHTML(String.valueOf(option.getValue()))).append("</option>");
        }
        return options.toString();
    }
}
