/*
 * Reads and rewrites the index column that orders an entity's records within a scope given by
 * criteria and joins. getMaxIndex reuses the entity handler's list query to find the largest index
 * in use. handleIndexForEntityDelete shifts the higher indexes down by one, and reorderIndexInDB
 * assigns 1 to n in the order of the ids supplied. Both writers load all matching rows into one
 * DataObject, change them there and save them with a single DataAccess.update.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * The order (index) of the records of an entity kept under one parent: the next index, closing
 * the gap a deleted record leaves, and a new order given by the ids.
 */
public class EntityOrganizeUtil {

    private static Logger logger = Logger.getLogger(EntityOrganizeUtil.class.getName());

    /**
     * Created lazily by getInstance, which is synchronized so concurrent first calls share one
     * instance.
     */
    private static EntityOrganizeUtil instance = null;

    public static synchronized EntityOrganizeUtil getInstance() {
        if (instance == null) {
            instance = new EntityOrganizeUtil();
        }
        return instance;
    }

    public Long getMaxIndex(String fieldName, APIRequest apiRequest) throws Exception {
        return getMaxIndex(fieldName, apiRequest, null);
    }

    /** The highest index of the records under the request's parent (and matching the rule); 0 when none. */
    public Long getMaxIndex(String fieldName, APIRequest apiRequest, Rule rule) throws Exception {
        Entity entity = apiRequest.entity;
        DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
        Field field = entity.getFieldByName(fieldName);
        // The scope comes from the handler's list query for this request, built with a default
        // ListInfo.
        SelectQuery query = handler.getSelectQueryForList(new ListInfo(), apiRequest);
        if (rule != null) {
            Criteria ruleCrit = handler.getRuleAsCriteria(rule, query);
            // The rule's criteria are ANDed onto any criteria the list query already has, or
            // become its only criteria.
            query.setCriteria(query.getCriteria() == null ? ruleCrit : query.getCriteria().and(ruleCrit));
        }
        // Iterating over a copy allows removal; afterwards only the index column is selected, so
        // getFirstColumnValues reads it.
        for (Column c : new ArrayList<Column>(query.getSelectColumns())) {
            query.removeSelectColumn(c);
        }
        query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName()));
        // Starting at 0 means no records, or only null and non-numeric values, give 0; indexes 1,
        // 3 and 2 give 3.
        long max = 0;
        for (Object v : RelationalAPI.getInstance().getFirstColumnValues(query)) {
            if (v instanceof Number) {
                max = Math.max(max, ((Number) v).longValue());
            }
        }
        return max;
    }

    private SelectQuery getIndexQuery(Entity entity, Criteria baseCrit, List<Join> joins) {
        Field indexField = entity.getFieldByName("index");
        SelectQuery query = new SelectQueryImpl(Table.getTable(entity.getTableName()));
        // All columns of the entity's table are loaded so the rows can be changed and written
        // back.
        query.addSelectColumn(Column.getColumn(entity.getTableName(), "*"));
        if (joins != null) {
            for (Join join : joins) {
                query.addJoin(join);
            }
        }
        // baseCrit alone decides which records form the ordered set.
        query.setCriteria(baseCrit);
        return query;
    }

    /** The records after the deleted one move up by one. */
    public void handleIndexForEntityDelete(Criteria baseCrit, ArrayList<Join> joins, String entityName, Long deletedIndex) throws Exception {
        Entity entity = Entity.getByName(entityName);
        Field indexField = entity.getFieldByName("index");
        DataObject dobj = DataAccess.get(getIndexQuery(entity, baseCrit, joins));
        Iterator rows = dobj.getRows(indexField.getTableName());
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Object index = row.get(indexField.getColumnName());
            // After deleting index 2 among 1 to 4, records 3 and 4 become 2 and 3. Record 1 and
            // rows without a numeric index stay as they are, and a null deletedIndex changes
            // nothing.
            if (index instanceof Number && deletedIndex != null && ((Number) index).longValue() > deletedIndex) {
                row.set(indexField.getColumnName(), ((Number) index).longValue() - 1);
                dobj.updateRow(row);
            }
        }
        // Runs even when no row changed.
        DataAccess.update(dobj);
    }

    /** The records take the order of the ids given (1, 2, ...): every record's id, each once. */
    public void reorderIndexInDB(String entityName, Long[] ids, Criteria baseCrit, ArrayList<Join> joins) throws Exception {
        Entity entity = Entity.getByName(entityName);
        Field indexField = entity.getFieldByName("index");
        DataObject dobj = DataAccess.get(getIndexQuery(entity, baseCrit, joins));
        // The count must equal the number of records in scope, so a partial list is rejected with
        // code 4001 before any row changes.
        if (ids.length != dobj.size(entity.getTableName())) {
            throw new com.calvodex.sdpod.v3api.SDPAPIException("sdp.admin.common.organize.enterallids", 4001);
        }
        for (int i = 0; i < ids.length; i++) {
            Row row = dobj.getRow(entity.getTableName(), new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), ids[i], QueryConstants.EQUAL));
            // An id outside the scope fails the same way, and since saving happens only after the
            // loop, the changes already made in dobj are not written.
            if (row == null) {
                throw new com.calvodex.sdpod.v3api.SDPAPIException("sdp.admin.common.organize.enterallids", 4001);
            }
            // Position i gets index i + 1, so ids [9, 4, 7] give record 9 index 1, record 4 index
            // 2 and record 7 index 3.
            row.set(indexField.getColumnName(), (long) (i + 1));
            dobj.updateRow(row);
        }
        DataAccess.update(dobj);
    }
}
