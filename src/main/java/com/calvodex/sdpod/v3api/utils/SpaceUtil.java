/*
 * Reads and records spaces for requests and assets. Space names and lookup objects come from the
 * "space" entity through the shared getSpace helper, which gives null on a missing entity, a null
 * id or an API error. The asset's space is read from the asset entity's "space" value. Space
 * history is written as CustomModuleSpaceHistory rows, each with a CustomModuleSpaceHistoryDiff
 * row. The rest list the user-defined fields of a module and the spaces a request may use.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Spaces (campus, structure, floor, room) as the requests and assets refer to them, through the
 * "space" entity.
 */
public class SpaceUtil {

    private static Logger logger = Logger.getLogger(SpaceUtil.class.getName());

    private static final String SPACE_MAPPING_TABLE = "SpaceToWorkOrderMapping";

    /** The ids of the spaces held in the DataObject's space mapping rows. */
    public static Long[] getAssociatedSpaceIds(DataObject dobj) throws Exception {
        // A null DataObject, or one without mapping rows, gives an empty array; SPACEID values
        // that are not numbers are skipped.
        List<Long> ids = new ArrayList<Long>();
        if (dobj != null && dobj.containsTable(SPACE_MAPPING_TABLE)) {
            Iterator rows = dobj.getRows(SPACE_MAPPING_TABLE);
            while (rows.hasNext()) {
                Object id = ((Row) rows.next()).get("SPACEID");
                if (id instanceof Number) {
                    ids.add(((Number) id).longValue());
                }
            }
        }
        return ids.toArray(new Long[0]);
    }

    /**
     * Gives null when the space entity is not defined, when the id is null or when the lookup
     * throws SDPAPIException; any other exception reaches the caller.
     */
    private static EntityBeanObject getSpace(Long spaceId) throws Exception {
        Entity space = Entity.getByName("space");
        if (space == null || spaceId == null) {
            return null;
        }
        try {
            return APIFrameworkUtil.getRefEntityPartialData(space, spaceId);
        } catch (SDPAPIException e) {
            return null;
        }
    }

    public static String getNameForSpace(Long spaceId) throws Exception {
        EntityBeanObject space = getSpace(spaceId);
        // Null both when there is no space and when the space has no name.
        return space == null ? null : space.optString("name", null);
    }

    /** The space as a lookup object ({id, name}); null when there is none. */
    public static JSONObject getLocationObject(String spaceId) throws Exception {
        // Null and empty ids give null; an id that is not a number makes Long.valueOf throw
        // NumberFormatException.
        if (spaceId == null || spaceId.isEmpty()) {
            return null;
        }
        EntityBeanObject space = getSpace(Long.valueOf(spaceId));
        // The id is put back as the string given, not as the parsed number.
        return space == null ? null : new JSONObject().put("id", spaceId).put("name", space.opt("name"));
    }

    /** The space the asset is in, as a lookup object; null when none. */
    public static JSONObject getAssociatedSpaceForAssetAsJSON(Long assetId) {
        // Only a "space" value that is a JSONObject is returned; any exception from the lookup is
        // logged and turned into null.
        Entity asset = Entity.getByName("asset");
        if (asset == null || assetId == null) {
            return null;
        }
        try {
            EntityBeanObject bean = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.getEntityBeanObject("asset", assetId);
            Object space = bean == null ? null : bean.opt("space");
            return space instanceof JSONObject ? (JSONObject) space : null;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting the space of asset " + assetId, e);
            return null;
        }
    }

    /** History row of a space for an operation on one of its child records. */
    public static void addHistoryForChildEntity(String operation, String desc, DataObject spaceDO) throws Exception {
        if (spaceDO == null) {
            return;
        }
        // The history goes to the space of the first mapping row; with no mapping row the history
        // row is still written, with a null CUSTOMMODULEINSTANCEID.
        Row mapping = spaceDO.getFirstRow(SPACE_MAPPING_TABLE);
        Object spaceId = mapping == null ? null : mapping.get("SPACEID");
        DataObject history = DataAccess.constructDataObject();
        Row row = new Row("CustomModuleSpaceHistory");
        row.set("CUSTOMMODULEINSTANCEID", spaceId);
        row.set("OPERATION", operation);
        row.set("OPERATIONOWNERID", APIContext.getLoggedInUserId());
        row.set("OPERATIONTIME", System.currentTimeMillis());
        history.addRow(row);
        // The diff row is added only when a description is given; it refers to the history row
        // through that row's HISTORYID.
        if (desc != null) {
            Row diff = new Row("CustomModuleSpaceHistoryDiff");
            diff.set("HISTORYID", row.get("HISTORYID"));
            diff.set("COLUMNNAME", "description");
            diff.set("CURRENT_VALUE", desc);
            history.addRow(diff);
        }
        DataAccess.add(history);
    }

    /** History of an asset moved from one space to another, in both spaces. */
    public static void addHistoryForSpaceAssetAsso(Long oldSpaceId, Long newSpaceId, Object assetId) {
        try {
            DataObject history = DataAccess.constructDataObject();
            // The old space is handled first, then the new one, and a null id is skipped; when
            // both ids are the same, both rows are marked ASSET_ASSOCIATED.
            for (Long spaceId : new Long[] { oldSpaceId, newSpaceId }) {
                if (spaceId == null) {
                    continue;
                }
                Row row = new Row("CustomModuleSpaceHistory");
                row.set("CUSTOMMODULEINSTANCEID", spaceId);
                row.set("OPERATION", spaceId.equals(newSpaceId) ? "ASSET_ASSOCIATED" : "ASSET_DISSOCIATED");
                row.set("OPERATIONOWNERID", APIContext.getLoggedInUserId());
                row.set("OPERATIONTIME", System.currentTimeMillis());
                history.addRow(row);
                Row diff = new Row("CustomModuleSpaceHistoryDiff");
                diff.set("HISTORYID", row.get("HISTORYID"));
                diff.set("COLUMNNAME", "asset");
                // The asset id is written as the new value in the new space and as the previous
                // value in the old space.
                diff.set(spaceId.equals(newSpaceId) ? "CURRENT_VALUE" : "PREV_VALUE", assetId == null ? null : assetId.toString());
                history.addRow(diff);
            }
            // Both spaces' rows go in one add, and any failure is logged, not thrown to the
            // caller.
            DataAccess.add(history);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding the space history of asset " + assetId, e);
        }
    }

    /** The user-defined fields of a space module: labels at 0, columns at 1. */
    public static Vector getSpaceUserDefinedFieldsBasedOnModule(String module) throws Exception {
        Vector result = new Vector();
        Entity entity = Entity.getByName(module);
        if (entity == null) {
            return result;
        }
        // Labels and columns are filled in step, so index i of each describes the same field.
        Vector labels = new Vector();
        Vector columns = new Vector();
        for (com.calvodex.sdpod.v3api.entity.Field holder : com.calvodex.sdpod.v3api.entity.EntityFields.getUDFHolderFields(entity)) {
            for (com.calvodex.sdpod.v3api.entity.Field udf : com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler.getDynamicFields(holder).values()) {
                labels.add(udf.getDisplayValue());
                columns.add(udf.getColumnName());
            }
        }
        // An undefined module or one with no user-defined fields gives an empty Vector; otherwise
        // it holds exactly these two.
        if (!columns.isEmpty()) {
            result.add(labels);
            result.add(columns);
        }
        return result;
    }

    /** The spaces a request may be placed in, as lookup objects. */
    public static JSONObject getSpaceAllowedValuesForRequest() throws Exception {
        JSONObject allowed = new JSONObject();
        Entity space = Entity.getByName("space");
        // Without a space entity the list is empty rather than missing.
        JSONArray values = space == null ? new JSONArray() : com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.getJSONArrayForEntity("space", new JSONObject(), null, true, true);
        allowed.put("spaces", values);
        return allowed;
    }
}
