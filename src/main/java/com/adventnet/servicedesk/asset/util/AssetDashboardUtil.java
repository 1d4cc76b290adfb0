/*
 * Counts assets for one dashboard pie and returns the counts as label and value pairs. The widget
 * name picks the breakdown: for ownership, the ResourceOwner rows are read into a set of owned
 * asset ids and each Resources row is checked against it; otherwise CI type ids are mapped to
 * names and each asset's type is found through one CI lookup per asset. Both paths fill one sorted
 * map from label to count, which then becomes the list of pie entries.
 */
package com.adventnet.servicedesk.asset.util;

import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.dashboard.util.PieDataProperties;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.logging.Logger;

public class AssetDashboardUtil {

    private static Logger logger = Logger.getLogger(AssetDashboardUtil.class.getName());


    private static AssetDashboardUtil instance = null;

    /**
     * Created lazily on the first call; synchronized so that concurrent first calls share one
     * instance.
     */
    public static synchronized AssetDashboardUtil getInstance() {
        if (instance == null) {
            instance = new AssetDashboardUtil();
        }
        return instance;
    }

    // The pie of an asset widget, as the dashboard draws it ({"pieDataProperties": [label,
    // value]}): assets with an owner against those without (widget names with "Owner" or
    // "Assign"), else assets by type (their CI's type).
    public Map getChartDataForWidget(HttpServletRequest request, String widgetName) throws Exception {
        // Sorted by label, so slices come out as "Assigned" then "Unassigned", or as type names in
        // case-sensitive text order.
        TreeMap counts = new TreeMap();
        DataObject resources = DataAccess.get("Resources", (Criteria) null);
        // A null name becomes empty and so falls to the type breakdown.
        String name = widgetName == null ? "" : widgetName.toLowerCase();
        if (name.contains("owner") || name.contains("assign")) {
            HashSet owned = new HashSet();
            Iterator owners = DataAccess.get("ResourceOwner", (Criteria) null).getRows("ResourceOwner");
            while (owners.hasNext()) {
                Row owner = (Row) owners.next();
                // Owner rows without a user are skipped, and the set keeps an asset with two
                // owners only once.
                if (owner.get("USERID") != null) {
                    owned.add(owner.get("RESOURCEID"));
                }
            }
            long assigned = 0;
            long unassigned = 0;
            Iterator rows = resources.getRows("Resources");
            while (rows.hasNext()) {
                // Each asset lands in exactly one bucket: with 5 assets of which 3 are in the set,
                // the pie shows Assigned 3 and Unassigned 2.
                if (owned.contains(((Row) rows.next()).get("RESOURCEID"))) {
                    assigned++;
                } else {
                    unassigned++;
                }
            }
            counts.put("Assigned", Long.valueOf(assigned));
            counts.put("Unassigned", Long.valueOf(unassigned));
        } else {
            LinkedHashMap typeNames = new LinkedHashMap();
            Iterator types = DataAccess.get("CIType", (Criteria) null).getRows("CIType");
            while (types.hasNext()) {
                Row type = (Row) types.next();
                // A type's display name wins over its type name.
                typeNames.put(type.get("CITYPEID"), type.get("DISPLAYNAME") != null ? type.get("DISPLAYNAME") : type.get("TYPENAME"));
            }
            Iterator rows = resources.getRows("Resources");
            while (rows.hasNext()) {
                Object ciId = ((Row) rows.next()).get("CIID");
                Object typeId = null;
                if (ciId != null) {
                    Row ci = DataAccess.get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL)).getFirstRow("CI");
                    typeId = ci == null ? null : ci.get("CITYPEID");
                }
                Object label = typeId == null ? null : typeNames.get(typeId);
                // An asset with no CI, a missing CI row, an unknown type or a type with neither
                // name counts as "Others"; types that share a name share one slice.
                String key = label == null ? "Others" : label.toString();
                Long current = (Long) counts.get(key);
                // The first sighting of a label stores 1, and each later one adds 1.
                counts.put(key, Long.valueOf(current == null ? 1L : current.longValue() + 1));
            }
        }
        ArrayList pieData = new ArrayList();
        for (Object entryObj : counts.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObj;
            PieDataProperties pdp = new PieDataProperties();
            pdp.label = String.valueOf(entry.getKey());
            pdp.value = String.valueOf(entry.getValue());
            pieData.add(pdp);
        }
        Map chart = new LinkedHashMap();
        chart.put("pieDataProperties", pieData);
        return chart;
    }
}
