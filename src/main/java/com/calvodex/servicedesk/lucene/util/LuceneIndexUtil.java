/*
 * Search helpers over the SearchIndex table. isLuceneSearchEnabled reads the on/off setting, and
 * getSearchModuleID turns a module name into the module id that search filters on. search returns
 * the matching entity ids, and deleteIndexRow removes the entries for given entities of one source
 * table.
 */
package com.calvodex.servicedesk.lucene.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Full text search over the search index (SearchIndex: module, entity id, text), turned on by
 * the LUCENE_SEARCH_ENABLED setting.
 */
public class LuceneIndexUtil
{
    private static Logger logger = Logger.getLogger(LuceneIndexUtil.class.getName());
    private static LuceneIndexUtil instance = null;

    private LuceneIndexUtil()
    {
    }

    public static synchronized LuceneIndexUtil getInstance()
    {
        if (instance == null) {
            instance = new LuceneIndexUtil();
        }
        return instance;
    }

    public boolean isLuceneSearchEnabled() throws Exception
    {
        // Boolean.valueOf is true only for the text "true" in any letter case; a missing or any
        // other value turns search off.
        return Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("LUCENE_SEARCH_ENABLED", "SEARCH"));
    }

    public Long getSearchModuleID(String module) throws Exception
    {
        return (Long) DBUtilities.getInstance().getResultObject("SearchModules", new Criteria(Column.getColumn("SearchModules", "MODULENAME"), module, QueryConstants.EQUAL, false), "MODULEID");
    }

    // Ids of the module's entities whose indexed text holds the search text.
    public ArrayList<Long> search(Long moduleId, String searchText) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("SearchIndex", "MODULEID"), moduleId, QueryConstants.EQUAL);
        // The search text is wrapped in * on both sides so that it may occur anywhere in CONTENT.
        criteria = criteria.and(new Criteria(Column.getColumn("SearchIndex", "CONTENT"), "*" + searchText + "*", QueryConstants.LIKE, false));
        ArrayList<Long> ids = new ArrayList<Long>();
        Iterator rows = DataAccessUtil.getInstance().get("SearchIndex", criteria).getRows("SearchIndex");
        while (rows.hasNext()) {
            Long id = (Long) ((Row) rows.next()).get("ENTITYID");
            // An entity can have several index rows, so ids already seen are skipped and
            // first-seen order is kept: rows with ENTITYID 5, 7, 5 give [5, 7].
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    // Drops the index entries of the entities (of the table the ids come from).
    public void deleteIndexRow(Long[] ids, String tableName, String columnName) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("SearchIndex", "ENTITYID"), ids, QueryConstants.IN);
        // The TABLENAME filter keeps entries of other tables that share an entity id from being
        // removed.
        criteria = criteria.and(new Criteria(Column.getColumn("SearchIndex", "TABLENAME"), tableName, QueryConstants.EQUAL));
        DataAccessUtil.getInstance().delete(criteria);
    }
}
