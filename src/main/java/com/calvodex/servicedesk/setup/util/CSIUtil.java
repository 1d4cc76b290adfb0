/*
 * Looks up category, subcategory and item ids with DataAccess, using one table query per step, or
 * two when finding the category of a subcategory. The subcategory and item lookups take a JSON
 * object that names the record by "id" or by "name". They also require the parent's id, so a
 * record that belongs to a different parent comes back as null rather than an error. Callers share
 * one instance through getInstance.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Category, subcategory and item: a subcategory belongs to a category (CATEGORYID), an item to a
 * subcategory (SUBCATEGORYID).
 */
public class CSIUtil {

    private static Logger logger = Logger.getLogger(CSIUtil.class.getName());

    private static CSIUtil instance = null;

    /**
     * The instance is created lazily; synchronized makes concurrent first calls build only one.
     */
    public static synchronized CSIUtil getInstance() {
        if (instance == null) {
            instance = new CSIUtil();
        }
        return instance;
    }

    public Long getCategoryId(String name) throws Exception {
        DataObject dobj = DataAccess.get("CategoryDefinition", new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), name, QueryConstants.EQUAL, false));
        // If several categories match the name, getFirstValue gives the first row's id; no match
        // gives null.
        return dobj.isEmpty() ? null : (Long) dobj.getFirstValue("CategoryDefinition", "CATEGORYID");
    }

    /** The subcategory's category as {"id", "name"}, or null. */
    public JSONObject getCategoryForSubCategory(Long subCategoryId) throws Exception {
        DataObject dobj = DataAccess.get("SubCategoryDefinition", new Criteria(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"), subCategoryId, QueryConstants.EQUAL));
        // Returns null both when the subcategory row is missing and when its CATEGORYID is empty.
        Object categoryId = dobj.isEmpty() ? null : dobj.getFirstValue("SubCategoryDefinition", "CATEGORYID");
        if (categoryId == null) {
            return null;
        }
        DataObject catDO = DataAccess.get("CategoryDefinition", new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), categoryId, QueryConstants.EQUAL));
        // A missing category row still yields the key, with JSON null, so subcategory with
        // CATEGORYID 5 and no category 5 gives {"id":5,"name":null}.
        return new JSONObject().put("id", categoryId).put("name", catDO.isEmpty() ? JSONObject.NULL : catDO.getFirstValue("CategoryDefinition", "CATEGORYNAME"));
    }

    /** The subcategory the input names ({"id"} or {"name"}) within the category; null when it is not of it. */
    public Long validateAndGetSubCategoryIdForAPI(JSONObject subcategory, Long categoryId, Object helpdeskId) throws Exception {
        // "id" wins when both keys are present; getLong throws if the id is not numeric.
        Criteria criteria = subcategory.has("id") ? new Criteria(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"), subcategory.getLong("id"), QueryConstants.EQUAL)
                : new Criteria(Column.getColumn("SubCategoryDefinition", "NAME"), subcategory.optString("name"), QueryConstants.EQUAL, false);
        // ANDing the category id is what rejects a subcategory that exists under another category.
        criteria = criteria.and(new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), categoryId, QueryConstants.EQUAL));
        DataObject dobj = DataAccess.get("SubCategoryDefinition", criteria);
        return dobj.isEmpty() ? null : (Long) dobj.getFirstValue("SubCategoryDefinition", "SUBCATEGORYID");
    }

    /** The item the input names within the subcategory; null when it is not of it. */
    public Long validateAndGetItemIdForAPI(JSONObject item, Long categoryId, Long subCategoryId, Object helpdeskId) throws Exception {
        Criteria criteria = item.has("id") ? new Criteria(Column.getColumn("ItemDefinition", "ITEMID"), item.getLong("id"), QueryConstants.EQUAL)
                : new Criteria(Column.getColumn("ItemDefinition", "NAME"), item.optString("name"), QueryConstants.EQUAL, false);
        // Items are tied to their parent only through SUBCATEGORYID, so the subcategory id must
        // already be validated against the category.
        criteria = criteria.and(new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), subCategoryId, QueryConstants.EQUAL));
        DataObject dobj = DataAccess.get("ItemDefinition", criteria);
        return dobj.isEmpty() ? null : (Long) dobj.getFirstValue("ItemDefinition", "ITEMID");
    }
}
