/*
 * Serves request template, additional field and SLA association data from the persistence cache.
 * Every getter goes through cached, which looks up a DataObject under a fixed key bound to one
 * table. When the key is absent, cached selects all columns of the table, stores the result and
 * hands back a clone. getUDFDetails and getServiceTemplateSLAAssociations build on those cached
 * objects rather than querying themselves.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;

import java.util.Arrays;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Request templates and additional fields read often and changed seldom: kept in the cache until
 * their tables are written.
 */
public class RequestTemplateCacheUtil {

    private static Logger logger = Logger.getLogger(RequestTemplateCacheUtil.class.getName());

    private static RequestTemplateCacheUtil instance = null;

    public static synchronized RequestTemplateCacheUtil getInstance() {
        if (instance == null) {
            instance = new RequestTemplateCacheUtil();
        }
        return instance;
    }

    private DataObject cached(String key, String table, Criteria criteria) throws Exception {
        CacheRepository cache = CacheManager.getCacheRepository();
        // The table list passed with the key ties the cache entry to that one table.
        DataObject dobj = (DataObject) cache.getFromCache(key, Arrays.asList(table), true);
        if (dobj == null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable(table));
            query.addSelectColumn(Column.getColumn(table, "*"));
            query.setCriteria(criteria);
            dobj = DataAccess.get(query);
            cache.addToCache(key, dobj, Arrays.asList(table));
            // After a load, the caller gets a clone, so changes it makes do not reach the object
            // just stored in the cache.
            dobj = (DataObject) dobj.clone();
        }
        return dobj;
    }

    /** Every request template, deleted ones included. */
    public DataObject getAllTemplatesDOFromCache() throws Exception {
        return getAllTemplatesDOFromCache(Boolean.TRUE);
    }

    /** Every request template (all) or only those not deleted. */
    public DataObject getAllTemplatesDOFromCache(Boolean all) throws Exception {
        if (Boolean.TRUE.equals(all)) {
            // The two variants use separate keys on the same table, so each keeps its own cached
            // result.
            return cached("RT_ALL_TEMPLATES", "RequestTemplate_List", null);
        }
        // The null test sits beside NOT_EQUAL so that rows with no ISDELETED value count as not
        // deleted.
        return cached("RT_UNDELETED_TEMPLATES", "RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL)
                .or(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), null, QueryConstants.EQUAL)));
    }

    public DataObject getAllUDFDOFromCache() throws Exception {
        return cached("RT_ALL_UDF", "ColumnAliases", null);
    }

    /** The additional field's table_name, column_name and alias_name, or null. */
    public JSONObject getUDFDetails(Long columnAliasId) throws Exception {
        // The row is picked in memory from the cached whole ColumnAliases object, so looking up an
        // id runs no query of its own when the cache already holds the table.
        Row row = getAllUDFDOFromCache().getRow("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasId, QueryConstants.EQUAL));
        if (row == null) {
            return null;
        }
        return new JSONObject().put("table_name", row.get("TABLENAME")).put("column_name", row.get("COLUMNNAME")).put("alias_name", row.get("ALIASNAME"))
                .put("field_type", row.get("FIELD_TYPE") == null ? JSONObject.NULL : row.get("FIELD_TYPE"));
    }

    /** The service templates' SLA associations with the SLAs they name. */
    public DataObject getServiceTemplateSLAAssociations() throws Exception {
        DataObject dobj = DataAccess.constructDataObject();
        // Each part is cached under its own key bound to its own table, and the two are combined
        // into a fresh DataObject on every call.
        dobj.merge(cached("RT_SC_SLA_ASSN", "SC_TemplateSLAAssociation", null));
        dobj.merge(cached("RT_SLA_DEFINITIONS", "SLADefinition", null));
        return dobj;
    }
}
