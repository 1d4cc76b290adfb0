/*
 * Reads one dashboard widget's row and its settings rows from the database by widget id, and reads
 * a chart choice the current user saved as a preference. getWidgetName and getWidgetModule both go
 * through getWidgetRow, so each call runs its own query and nothing is cached between calls. Every
 * widget id arrives as a string and is parsed with Long.valueOf, so a null or non-numeric id
 * throws NumberFormatException before any query runs.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Dashboard widgets (DashboardWidget: name and module of each widget, DashboardWidgetProperty:
 * its settings) and the chart choices a user saved.
 */
public class DashBoardUtil
{
    private static Logger logger = Logger.getLogger(DashBoardUtil.class.getName());
    private static DashBoardUtil instance = null;

    protected DashBoardUtil()
    {
    }

    /**
     * Lazily created singleton. The method is synchronized so that concurrent first calls share a
     * single instance.
     */
    public static synchronized DashBoardUtil getInstance() throws Exception
    {
        if (instance == null) {
            instance = new DashBoardUtil();
        }
        return instance;
    }

    private Row getWidgetRow(String widgetId) throws Exception
    {
        DataObject widgetDO = DataAccessUtil.getInstance().get("DashboardWidget", new Criteria(Column.getColumn("DashboardWidget", "WIDGETID"), Long.valueOf(widgetId), QueryConstants.EQUAL));
        // An id that matches no widget gives null, which both getters pass on as null. When rows
        // do match, only the first is read.
        return widgetDO.isEmpty() ? null : widgetDO.getFirstRow("DashboardWidget");
    }

    public String getWidgetName(String widgetId) throws Exception
    {
        Row widgetRow = getWidgetRow(widgetId);
        return widgetRow == null ? null : (String) widgetRow.get("WIDGETNAME");
    }

    public String getWidgetModule(String widgetId) throws Exception
    {
        Row widgetRow = getWidgetRow(widgetId);
        return widgetRow == null ? null : (String) widgetRow.get("MODULE");
    }

    // The widget's settings, name to value.
    public JSONObject getWidgetPropertyValue(String widgetId) throws Exception
    {
        JSONObject properties = new JSONObject();
        // An id with no settings rows gives an empty object, never null. If a property name
        // repeats, the later row's value replaces the earlier one.
        DataObject propertyDO = DataAccessUtil.getInstance().get("DashboardWidgetProperty", new Criteria(Column.getColumn("DashboardWidgetProperty", "WIDGETID"), Long.valueOf(widgetId), QueryConstants.EQUAL));
        Iterator rows = propertyDO.getRows("DashboardWidgetProperty");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            properties.put((String) row.get("PROPERTYNAME"), row.get("PROPERTYVALUE"));
        }
        return properties;
    }

    // What the user chose to group a chart by in the given dashboard view, or null.
    public String getSelectedFilter(String chartName, String viewType) throws Exception
    {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // The preference key is the chart name and the view type joined by an underscore. For
        // example, chart "status" in view "tech" reads the preference "status_tech".
        return ServiceDeskUtil.getInstance().getUserPreference(userId, chartName + "_" + viewType);
    }
}
