/*
 * Serves an entity's few, often-read records from a shared cache instead of the database.
 * getFromCache reads every table of the entity once, with the entity scope applied, and stores the
 * DataObject under a key built from the entity's name. Lookups by id, by field value and of a
 * record's DataObject then cut one record's rows out of that copy with getDataObjectOfId.
 * getEntityDO goes back to the database query of the parent class when the cache has no rows for
 * the id.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Handler of an entity with few records read often (SLAs, colour settings ...): its tables are
 * read once into the cache, dropped there whenever one of them changes, and lookups are served
 * from it.
 */
public class CachedEntityHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(CachedEntityHandler.class.getName());

    public CachedEntityHandler(Entity entity) {
        super(entity);
    }

    /**
     * The key depends only on the entity's name, so every handler of that entity shares one cached
     * copy.
     */
    protected String getCacheKey() {
        return "V3API_ENTITY_DATA:" + entity.getName();
    }

    /** Every record of the entity, from the cache (a copy, so callers may change it). */
    protected DataObject getFromCache() throws Exception {
        List<String> tables = new ArrayList<String>(entity.getAllTables());
        // The table list goes with the cache key and is also given when the data is added below.
        DataObject dobj = (DataObject) CacheManager.getCacheRepository().getFromCache(getCacheKey(), tables, true);
        if (dobj == null) {
            SelectQuery query = getSelectQueryWithoutSelectColumns();
            for (String table : tables) {
                query.addSelectColumn(Column.getColumn(table, "*"));
            }
            // The entity scope is applied before the read, so the cache holds only records inside
            // that scope.
            applyEntityScope(query);
            dobj = DataAccess.get(query);
            CacheManager.getCacheRepository().addToCache(getCacheKey(), dobj, tables);
            // The clone is what callers get, so their changes do not reach the DataObject just put
            // in the cache.
            dobj = (DataObject) dobj.clone();
        }
        return dobj;
    }

    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception {
        DataObject dobj = getFromCache();
        DataObject single = getDataObjectOfId(dobj, id);
        // An id the cache lacks, or one whose rows hold no row of the main table, fails with 4001
        // naming the identifier field.
        if (single == null || !single.containsTable(entity.getTableName())) {
            throw new SDPAPIException(4001, entity.getIdentifierField().getName());
        }
        return buildPartialObject(single, getPartialFields(entity));
    }

    /** The partial records whose field takes one of the values, from the cache. */
    @Override
    public JSONArray getPartialData(Object[] values, String fieldName) throws Exception {
        Field field = entity.getFieldByName(fieldName);
        if (field == null || field.getColumnName() == null) {
            throw new SDPAPIException(4001, fieldName);
        }
        DataObject dobj = getFromCache();
        JSONArray result = new JSONArray();
        // A field whose table has no rows in the cache gives an empty result instead of an error.
        if (!dobj.containsTable(field.getTableName())) {
            return result;
        }
        List<Object> wanted = Arrays.asList(values);
        Iterator rows = dobj.getRows(field.getTableName());
        List<Object> ids = new ArrayList<Object>();
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Object value = row.get(field.getColumnName());
            // containsValue matches null only with null, and other values by equals or by text
            // ignoring case, so "open" matches "Open" and "5" matches 5L.
            if (containsValue(wanted, value)) {
                // The record's id sits in the id column of the main table, or in the foreign key
                // of a joined table.
                String idColumn = field.getTableName().equals(entity.getTableName()) ? entity.getIdColumn() : entity.getJoinTables().get(field.getTableName());
                Object id = row.get(idColumn);
                // A record that several rows of a joined table match goes into the result only
                // once.
                if (!ids.contains(id)) {
                    ids.add(id);
                    result.put(buildPartialObject(getDataObjectOfId(dobj, id), getPartialFields(entity)));
                }
            }
        }
        return result;
    }

    private static boolean containsValue(List<Object> wanted, Object value) {
        for (Object w : wanted) {
            if (w == null ? value == null : value != null && (w.equals(value) || w.toString().equalsIgnoreCase(value.toString()))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public DataObject getEntityDO(Long id) throws Exception {
        DataObject single = getDataObjectOfId(getFromCache(), id);
        // An id the cached copy has no rows for is read from the database by the parent class.
        if (single == null || single.isEmpty()) {
            return super.getEntityDO(id);
        }
        return single;
    }
}
