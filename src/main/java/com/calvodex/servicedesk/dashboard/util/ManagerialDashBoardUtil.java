/*
 * Keeps a per-process cache of the dashboard modules and of each widget's module, filled once by
 * the first getInstance call, and answers queries about the current user's dashboard views. The
 * cache lives in public fields that are filled only inside the synchronized getInstance. If
 * loading fails, the error is logged and the instance is still returned, holding whatever was read
 * before the failure; the load is never retried, because later calls find the instance already
 * set. getDefaultUserDashboardView checks the user's saved default against the view ids that
 * getUserPermittedAllViewIdList returns.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Managerial dashboard views (DashboardViewDefinition), the reports placed on them
 * (DashboardViewToReportMapping) and the module each dashboard widget reports on.
 */
public class ManagerialDashBoardUtil
{
    private static Logger logger = Logger.getLogger(ManagerialDashBoardUtil.class.getName());
    private static ManagerialDashBoardUtil instance = null;

    // Widget id to the module it reports on, and the modules with their ids (same order).
    public HashMap<Integer, String> dashboardwidgetIdVsModuleName = new HashMap<Integer, String>();
    public List<String> moduleNames = new ArrayList<String>();
    public List<Number> moduleIds = new ArrayList<Number>();

    /**
     * Private, so getInstance is the only place an instance is created and loaded.
     */
    private ManagerialDashBoardUtil()
    {
    }

    public static synchronized ManagerialDashBoardUtil getInstance()
    {
        if (instance == null) {
            instance = new ManagerialDashBoardUtil();
            try {
                // Runs while getInstance still holds its lock, so no other caller can get the
                // instance through getInstance until loading has finished.
                instance.loadWidgetModules();
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Unable to load the dashboard widget modules", ex);
            }
        }
        return instance;
    }

    private void loadWidgetModules() throws Exception
    {
        // A null criteria reads every row of the table.
        DataObject moduleDO = DataAccessUtil.getInstance().get("DashboardModule", (Criteria) null);
        Iterator modules = moduleDO.getRows("DashboardModule");
        while (modules.hasNext()) {
            Row row = (Row) modules.next();
            moduleNames.add((String) row.get("MODULENAME"));
            moduleIds.add((Number) row.get("MODULEID"));
        }
        DataObject widgetDO = DataAccessUtil.getInstance().get("DashboardWidget", (Criteria) null);
        Iterator widgets = widgetDO.getRows("DashboardWidget");
        while (widgets.hasNext()) {
            Row row = (Row) widgets.next();
            // The key is the int value of WIDGETID. If the same id appears twice, the module of
            // the later row is kept.
            dashboardwidgetIdVsModuleName.put(((Number) row.get("WIDGETID")).intValue(), (String) row.get("MODULE"));
        }
    }

    public DataObject getManagerialDashboardReportsDObj() throws Exception
    {
        // Returns every mapping row without filtering by view or user; callers select what they
        // need.
        return DataAccessUtil.getInstance().get("DashboardViewToReportMapping", (Criteria) null);
    }

    // Ids of the views the user may open: the shared views and the user's own.
    public List<String> getUserPermittedAllViewIdList() throws Exception
    {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Criteria criteria = new Criteria(Column.getColumn("DashboardViewDefinition", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL);
        // Shared views or views this user created. A view that is both appears once, since each
        // row comes back once.
        criteria = criteria.or(new Criteria(Column.getColumn("DashboardViewDefinition", "CREATEDBY"), userId, QueryConstants.EQUAL));
        DataObject viewDO = DataAccessUtil.getInstance().get("DashboardViewDefinition", criteria);
        List<String> viewIds = new ArrayList<String>();
        Iterator views = viewDO.getRows("DashboardViewDefinition");
        while (views.hasNext()) {
            // Converted to strings so they can be compared with the string preference in
            // getDefaultUserDashboardView. Their order is the order the rows come back in, not a
            // sorted order.
            viewIds.add(String.valueOf(((Row) views.next()).get("DVDID")));
        }
        return viewIds;
    }

    // The view the user set as default, or else the first view the user may open.
    public String getDefaultUserDashboardView()
    {
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            String viewId = ServiceDeskUtil.getInstance().getUserPreference(userId, "DEFAULT-DASHBOARD-VIEW");
            List<String> viewIds = getUserPermittedAllViewIdList();
            // Example: with the saved value "5" and permitted ids ["3","5"], the result is "5".
            // With "9" saved, or nothing saved, the result is "3". With no permitted views at all,
            // the result is null.
            if (viewId != null && viewIds.contains(viewId)) {
                return viewId;
            }
            return viewIds.isEmpty() ? null : viewIds.get(0);
        } catch (Exception e) {
            // Any failure, including one from the permission query, is logged and gives null.
            logger.log(Level.SEVERE, "Exception while getting the default dashboard view", e);
        }
        return null;
    }
}
