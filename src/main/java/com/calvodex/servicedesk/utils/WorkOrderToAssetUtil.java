/*
 * Reads and maintains links between requests and assets. Each linked ASSETID is resolved to its
 * Resources row through getAssetRow, for names, CIs and whether the asset still exists. Request
 * links come from WorkOrderToAsset, problem links from ProblemToAsset, and change links from
 * ChangeToCI matched to assets by CIID. The Long-argument lookups turn checked failures into
 * IllegalStateException, and updateHistory4WOToAsset only adds history rows to a data object the
 * caller passes in.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The assets (Resources) a request is about (WorkOrderToAsset), and those of problems
 * (ProblemToAsset) and changes (ChangeToCI, through the asset's CI).
 */
public class WorkOrderToAssetUtil {

    private static Logger logger = Logger.getLogger(WorkOrderToAssetUtil.class.getName());

    private static WorkOrderToAssetUtil instance = null;

    public static synchronized WorkOrderToAssetUtil getInstance() {
        if (instance == null) {
            instance = new WorkOrderToAssetUtil();
        }
        return instance;
    }

    /**
     * One query per asset; returns null when the asset row is gone, which callers treat as a
     * deleted asset.
     */
    private Row getAssetRow(Long assetId) throws Exception {
        DataObject dobj = DataAccess.get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetId, QueryConstants.EQUAL));
        return dobj.isEmpty() ? null : dobj.getFirstRow("Resources");
    }

    /** Declares no checked exception: the asset bridge returns it as is; a failed read surfaces unchecked. */
    public Long[] getAssociatedASSETIDs(Long woId) {
        try {
            // Delegates to the DataObject overload on the request's rows, so both overloads read
            // ASSETID the same way.
            return getAssociatedASSETIDs(DataAccess.get("WorkOrderToAsset", new Criteria(Column.getColumn("WorkOrderToAsset", "WORKORDERID"), woId, QueryConstants.EQUAL)));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the assets of request " + woId, e);
        }
    }

    /** The asset ids of the WorkOrderToAsset rows of the data object. */
    public Long[] getAssociatedASSETIDs(DataObject woDO) throws Exception {
        List<Long> ids = new ArrayList<Long>();
        // A null data object, or one without WorkOrderToAsset rows, gives an empty array rather
        // than null.
        if (woDO != null && woDO.containsTable("WorkOrderToAsset")) {
            Iterator it = woDO.getRows("WorkOrderToAsset");
            while (it.hasNext()) {
                ids.add((Long) ((Row) it.next()).get("ASSETID"));
            }
        }
        return ids.toArray(new Long[ids.size()]);
    }

    public ArrayList<String> getAssociatedASSETNames(DataObject woDO) throws Exception {
        ArrayList<String> names = new ArrayList<String>();
        // Assets with no Resources row are left out, so the list can be shorter than the id list.
        for (Long assetId : getAssociatedASSETIDs(woDO)) {
            Row row = getAssetRow(assetId);
            if (row != null) {
                names.add((String) row.get("RESOURCENAME"));
            }
        }
        return names;
    }

    // [{id, text}]: each asset's id and name, as the desktop tools (DCIntegration) read them.
    public JSONArray getAssociatedASSETsAsJSON(Long woId) {
        JSONArray assets = new JSONArray();
        try {
            for (Long assetId : getAssociatedASSETIDs(woId)) {
                Row row = getAssetRow(assetId);
                if (row != null) {
                    assets.put(new JSONObject().put("id", assetId).put("text", row.get("RESOURCENAME")));
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the assets of request " + woId, e);
        }
        return assets;
    }

    /** Each asset of the request: ASSETNAME, RESOURCEID, CIID, ISACTIVE (the asset still exists). */
    public ArrayList<HashMap<String, Object>> getAssociatedAssetDetails(Long woId, String clientOS) throws Exception {
        ArrayList<HashMap<String, Object>> details = new ArrayList<HashMap<String, Object>>();
        Iterator it = DataAccess.get("WorkOrderToAsset", new Criteria(Column.getColumn("WorkOrderToAsset", "WORKORDERID"), woId, QueryConstants.EQUAL)).getRows("WorkOrderToAsset");
        while (it.hasNext()) {
            Long assetId = (Long) ((Row) it.next()).get("ASSETID");
            Row asset = getAssetRow(assetId);
            HashMap<String, Object> detail = new HashMap<String, Object>();
            detail.put("RESOURCEID", assetId);
            // A deleted asset stays in the list, with its id as the name, no CIID and ISACTIVE
            // false.
            detail.put("ASSETNAME", asset == null ? String.valueOf(assetId) : asset.get("RESOURCENAME"));
            detail.put("CIID", asset == null ? null : asset.get("CIID"));
            detail.put("ISACTIVE", asset != null);
            details.add(detail);
        }
        return details;
    }

    /** The CIs of the request's assets. */
    public Long[] getAssociatedCIIDsFromAssets(Long woId) throws Exception {
        List<Long> ciIds = new ArrayList<Long>();
        // Uses the Long overload, so a failed read arrives as IllegalStateException; assets that
        // are gone or have no CI are skipped, and duplicate CIs are kept.
        for (Long assetId : getAssociatedASSETIDs(woId)) {
            Row asset = getAssetRow(assetId);
            if (asset != null && asset.get("CIID") != null) {
                ciIds.add((Long) asset.get("CIID"));
            }
        }
        return ciIds.toArray(new Long[ciIds.size()]);
    }

    /** Asset id to name of the problem's ("problem") or change's ("change") assets. */
    public HashMap<Long, String> getWOAssociatedAssets(Long id, String module) throws Exception {
        // LinkedHashMap keeps the assets in the order the rows were read.
        HashMap<Long, String> assets = new LinkedHashMap<Long, String>();
        if ("change".equalsIgnoreCase(module)) {
            Iterator it = DataAccess.get("ChangeToCI", new Criteria(Column.getColumn("ChangeToCI", "CHANGEID"), id, QueryConstants.EQUAL)).getRows("ChangeToCI");
            while (it.hasNext()) {
                Object ciId = ((Row) it.next()).get("CIID");
                // Each CI can match several assets; an asset reached through two CIs appears once,
                // keyed by RESOURCEID.
                Iterator res = DataAccess.get("Resources", new Criteria(Column.getColumn("Resources", "CIID"), ciId, QueryConstants.EQUAL)).getRows("Resources");
                while (res.hasNext()) {
                    Row row = (Row) res.next();
                    assets.put((Long) row.get("RESOURCEID"), (String) row.get("RESOURCENAME"));
                }
            }
            return assets;
        }
        // Any module other than "change" or "problem" falls back to request links.
        String table = "problem".equalsIgnoreCase(module) ? "ProblemToAsset" : "WorkOrderToAsset";
        String column = "problem".equalsIgnoreCase(module) ? "PROBLEMID" : "WORKORDERID";
        Iterator it = DataAccess.get(table, new Criteria(Column.getColumn(table, column), id, QueryConstants.EQUAL)).getRows(table);
        while (it.hasNext()) {
            Long assetId = (Long) ((Row) it.next()).get("ASSETID");
            Row asset = getAssetRow(assetId);
            // Unlike the change branch, assets that are gone stay in the map with a null name.
            assets.put(assetId, asset == null ? null : (String) asset.get("RESOURCENAME"));
        }
        return assets;
    }

    /** Deleted assets leave the requests they were on. */
    public void handleDeleteAsset(ArrayList<Long> assetIds) throws Exception {
        if (assetIds != null && !assetIds.isEmpty()) {
            // A null or empty list deletes nothing; otherwise every request link to the listed
            // assets goes in one delete.
            DataAccess.delete(new Criteria(Column.getColumn("WorkOrderToAsset", "ASSETID"), assetIds.toArray(), QueryConstants.IN));
        }
    }

    /** User id to the ids of the assets they own (ResourceOwner). */
    public Hashtable getAllUsetAssets() throws Exception {
        Hashtable userAssets = new Hashtable();
        Iterator it = DataAccess.get("ResourceOwner", (Criteria) null).getRows("ResourceOwner");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            Object userId = row.get("USERID");
            // Rows lacking a user, or lacking a RESOURCEID column or value, are skipped; each user
            // maps to a list that grows as their rows are read.
            Object assetId = row.hasColumn("RESOURCEID") ? row.get("RESOURCEID") : null;
            if (userId == null || assetId == null) {
                continue;
            }
            ArrayList assets = (ArrayList) userAssets.get(userId);
            if (assets == null) {
                assets = new ArrayList();
                userAssets.put(userId, assets);
            }
            assets.add(assetId);
        }
        return userAssets;
    }

    /** A history row for each asset added to or removed from the request (by the user given). */
    public void updateHistory4WOToAsset(Long[] newAssets, Long[] oldAssets, Long workOrderId, Long userId, DataObject historyDO) throws Exception {
        // Null arrays count as empty, so with no old assets every new one is recorded as added.
        List<Long> newList = newAssets == null ? new ArrayList<Long>() : Arrays.asList(newAssets);
        List<Long> oldList = oldAssets == null ? new ArrayList<Long>() : Arrays.asList(oldAssets);
        // Two set differences: with new [1, 2] and old [2, 3], asset 1 gets an added entry (empty
        // previous name), asset 3 gets a removed entry (empty current name), and asset 2 gets
        // none.
        for (Long assetId : newList) {
            if (!oldList.contains(assetId)) {
                addHistory(workOrderId, userId, historyDO, "", assetName(assetId));
            }
        }
        for (Long assetId : oldList) {
            if (!newList.contains(assetId)) {
                addHistory(workOrderId, userId, historyDO, assetName(assetId), "");
            }
        }
    }

    /**
     * Falls back to the id as text when the asset row is gone, so the history still names
     * something.
     */
    private String assetName(Long assetId) throws Exception {
        Row row = getAssetRow(assetId);
        return row == null ? String.valueOf(assetId) : (String) row.get("RESOURCENAME");
    }

    private void addHistory(Long workOrderId, Long userId, DataObject historyDO, String prev, String current) throws Exception {
        // Each change gets its own UPDATE history row and an ASSET diff row linked by the history
        // row's HISTORYID; nothing is saved here.
        Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(workOrderId, userId, "UPDATE");
        historyDO.addRow(historyRow);
        historyDO.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "ASSET", prev, current));
    }
}
