/*
 * Reads which purchase orders and purchase requests are linked to a work order, and keeps the work
 * order's HASPO and HASPR columns in line with those links. getAssociatedPOs and
 * getAssociatedPRCount query the link tables by WORKORDERID. The two update methods use them after
 * a detach to decide whether any link remains, then write the flag through updateFlag.
 * canUserViewAssociatedPO decides visibility from the caller's role or from a global setting.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The purchase orders (WorkOrderToPurchaseOrder) and purchase requests (WOToPurchaseRequests) of
 * a request, and its HASPO / HASPR flags.
 */
public class WorkOrderToPurchaseOrderUtil {

    private static Logger logger = Logger.getLogger(WorkOrderToPurchaseOrderUtil.class.getName());

    private static WorkOrderToPurchaseOrderUtil instance = null;

    /**
     * Created lazily on the first call. The method is synchronized, so concurrent first calls
     * share one instance.
     */
    public static synchronized WorkOrderToPurchaseOrderUtil getInstance() {
        if (instance == null) {
            instance = new WorkOrderToPurchaseOrderUtil();
        }
        return instance;
    }

    /**
     * Purchase order id to name, with "purchaseStatus" telling whether the purchase module is on
     * ("enabled" / "disabled").
     */
    public Map getAssociatedPOs(Long woId, boolean archived) throws Exception {
        Map<String, String> pos = new LinkedHashMap<String, String>();
        Iterator it = DataAccess.get("WorkOrderToPurchaseOrder", new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "WORKORDERID"), woId, QueryConstants.EQUAL)).getRows("WorkOrderToPurchaseOrder");
        while (it.hasNext()) {
            Object poId = ((Row) it.next()).get("PURCHASEORDERID");
            // One query per linked purchase order. When the PurchaseOrder row is gone, the id
            // itself is used as the name.
            DataObject poDO = DataAccess.get("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poId, QueryConstants.EQUAL));
            pos.put(String.valueOf(poId), poDO.isEmpty() ? String.valueOf(poId) : String.valueOf(poDO.getFirstValue("PurchaseOrder", "PONAME")));
        }
        // This entry is always added, so the map holds one entry more than there are purchase
        // orders: with two linked orders, size() is 3.
        pos.put("purchaseStatus", ServiceDeskUtil.getInstance().isModuleEnabled("Purchase") ? "enabled" : "disabled");
        return pos;
    }

    public int getAssociatedPRCount(Long woId, boolean archived) throws Exception {
        DataObject dobj = DataAccess.get("WOToPurchaseRequests", new Criteria(Column.getColumn("WOToPurchaseRequests", "WORKORDERID"), woId, QueryConstants.EQUAL));
        return dobj.isEmpty() ? 0 : dobj.size("WOToPurchaseRequests");
    }

    /** A requester may see their request's purchase orders when the REQUESTER_VIEW_PO setting is on; a technician with ViewPurchaseOrder may. */
    public boolean canUserViewAssociatedPO() throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        if (sdUtil.isTechnician()) {
            return sdUtil.isUserContainsRole("ViewPurchaseOrder");
        }
        String value = com.adventnet.servicedesk.utils.GlobalConfigUtil.getInstance().getGlobalConfigValue("REQUESTER_VIEW_PO", "Purchase");
        // parseBoolean gives false for null or any text other than "true" (in any case), so a
        // missing setting hides purchase orders from requesters.
        return Boolean.parseBoolean(value);
    }

    public void updateHasPRForWorkOrder(Long woId, boolean isDetach) throws Exception {
        // Attaching always sets HASPR to true. On a detach it stays true only while another
        // purchase request is still linked, e.g. one remains after detaching one of two.
        updateFlag(woId, "HASPR", !isDetach || getAssociatedPRCount(woId, false) > 0);
    }

    public void updateHasPOForWorkOrder(Long woId, boolean isDetach) throws Exception {
        // Compares with 1 rather than 0 because the map always carries the purchaseStatus entry,
        // so a size of 1 means no purchase order is left.
        updateFlag(woId, "HASPO", !isDetach || getAssociatedPOs(woId, false).size() > 1);
    }

    private void updateFlag(Long woId, String column, boolean value) throws Exception {
        // When no WorkOrder row matches the id, nothing is written and no error is raised.
        DataObject dobj = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
        if (!dobj.isEmpty()) {
            dobj.set("WorkOrder", column, value);
            DataAccess.update(dobj);
        }
    }
}
