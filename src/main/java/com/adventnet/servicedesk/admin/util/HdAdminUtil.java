/*
 * Lazily created singleton that loads an admin list into the request. It builds a select of all
 * columns of a table, runs it through SelectQueryUtil to get a CVTableModel, and stores that model
 * under two attribute names along with the view name.
 */
package com.adventnet.servicedesk.admin.util;

import javax.servlet.http.HttpServletRequest;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import java.util.logging.Logger;

public class HdAdminUtil {

    private static Logger logger = Logger.getLogger(HdAdminUtil.class.getName());


    private static HdAdminUtil instance = null;

    public static synchronized HdAdminUtil getInstance() {
        if (instance == null) {
            instance = new HdAdminUtil();
        }
        return instance;
    }

    // The admin list view of the name goes to the request: its table model (attribute
    // "<view>_model", also "CVModel") and the view name ("viewName"). "sla": the SLAs by name.
    public void setCVToRequest(String viewName, HttpServletRequest request) throws Exception {
        SelectQuery query;
        // sla in any letter case reads SLADefinition sorted by SLANAME ascending; any other name
        // is taken as the table itself and left unsorted.
        if ("sla".equalsIgnoreCase(viewName)) {
            query = new SelectQueryImpl(Table.getTable("SLADefinition"));
            query.addSelectColumn(Column.getColumn("SLADefinition", "*"));
            query.addSortColumn(new SortColumn(Column.getColumn("SLADefinition", "SLANAME"), true));
        } else {
            query = new SelectQueryImpl(Table.getTable(viewName));
            query.addSelectColumn(Column.getColumn(viewName, "*"));
        }
        CVTableModel model = SelectQueryUtil.getInstance().getTableModel(query);
        // The attribute keeps the caller's spelling: viewName SLA gives SLA_model, not sla_model.
        request.setAttribute(viewName + "_model", model);
        // CVModel holds the same model whatever the view, so a page can read it without knowing
        // the name.
        request.setAttribute("CVModel", model);
        request.setAttribute("viewName", viewName);
    }
}
