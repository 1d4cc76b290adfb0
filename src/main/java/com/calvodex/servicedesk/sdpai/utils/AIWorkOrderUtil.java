/*
 * Loads the requests a category or template model trains on, or only counts them. One query joins
 * WorkOrder to WorkOrderStates, keeps rows whose category (category actions) or template
 * (templateprediction) is set, and orders them by id, highest first. The rows then become
 * AIWorkOrder objects carrying both ids, and AIFileUtil picks the label from them.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.AIModule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * The requests a category or template model learns from: those with a category (category
 * prediction) or a template (template prediction), newest first.
 */
public class AIWorkOrderUtil {

    private static Logger logger = Logger.getLogger(AIWorkOrderUtil.class.getName());

    private static AIWorkOrderUtil instance = null;

    public static synchronized AIWorkOrderUtil getInstance() {
        if (instance == null) {
            instance = new AIWorkOrderUtil();
        }
        return instance;
    }

    /**
     * With the dataset asked for, the requests as AIWorkOrder; without, a one-element list holding
     * how many there are (an Integer).
     */
    public List getWOList(Object range, AIModule aimodule, String operation, boolean isDatasetRequired, Integer minimumLimit) throws Exception {
        // Any action other than templateprediction selects by category.
        boolean byTemplate = "templateprediction".equalsIgnoreCase(aimodule.getAction());
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        // A left join, so in template mode requests lacking a states row are still returned, with
        // a null category.
        query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        query.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        query.setCriteria(byTemplate ? new Criteria(Column.getColumn("WorkOrder", "TEMPLATEID"), null, QueryConstants.NOT_EQUAL)
                : new Criteria(Column.getColumn("WorkOrderStates", "CATEGORYID"), null, QueryConstants.NOT_EQUAL));
        // false sorts descending, so the highest, newest request id comes first.
        query.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "WORKORDERID"), false));
        DataObject dobj = DataAccess.get(query);
        List list = new ArrayList();
        if (!isDatasetRequired) {
            // Count mode: three matching requests give [3]; a result without WorkOrder rows gives
            // [0].
            list.add(dobj.containsTable("WorkOrder") ? dobj.size("WorkOrder") : 0);
            return list;
        }
        Iterator it = dobj.getRows("WorkOrder");
        while (it.hasNext()) {
            Row wo = (Row) it.next();
            // Each request's own states row is found in the fetched DataObject by id, with no
            // further query.
            Row states = dobj.getRow("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), wo.get("WORKORDERID"), QueryConstants.EQUAL));
            // Both ids are kept whatever the action; the label is chosen when the dataset file is
            // written.
            list.add(new AIWorkOrder((Long) wo.get("WORKORDERID"), (String) wo.get("TITLE"), (String) wo.get("DESCRIPTION"),
                    states == null ? null : (Long) states.get("CATEGORYID"), (Long) wo.get("TEMPLATEID")));
        }
        return list;
    }
}
