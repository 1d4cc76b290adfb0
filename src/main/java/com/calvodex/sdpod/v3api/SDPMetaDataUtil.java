/*
 * Builds a select query over an entity's tables with no columns chosen yet, and strips the select
 * columns from a query. The list form finds the entity that owns the first table and left-joins
 * every other table to it. The entity form passes its tables to the list form.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Queries over the tables of entities, without columns selected yet.
 */
public class SDPMetaDataUtil {

    private static Logger logger = Logger.getLogger(SDPMetaDataUtil.class.getName());

    /** The first table with the others left-joined to it on the first table's id column. */
    public static SelectQuery getSelectQueryWithoutSelectColumns(List tables) {
        String base = tables.get(0).toString();
        SelectQuery query = new SelectQueryImpl(Table.getTable(base));
        Entity entity = null;
        // The first registered entity whose table is the base table supplies the join keys. If
        // none matches, no joins are added and only the first table is queried.
        for (Entity e : com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder.getEntities().values()) {
            if (base.equals(e.getTableName())) {
                entity = e;
                break;
            }
        }
        for (int i = 1; i < tables.size(); i++) {
            String table = tables.get(i).toString();
            String idColumn = entity == null ? null : entity.getIdColumn();
            String fk = entity == null ? null : entity.getJoinTables().get(table);
            if (idColumn != null) {
                // Joins base.idColumn to the joined table's mapped foreign key, or to a same-named
                // column when the map has no entry for that table.
                query.addJoin(new Join(base, table, new String[] { idColumn }, new String[] { fk == null ? idColumn : fk }, Join.LEFT_JOIN));
            }
        }
        return query;
    }

    /** The entity's tables (a list-view personality names the same tables here). */
    public static SelectQuery getSelectQueryWithoutSelectColumns(Entity entity, String personalityName) {
        return getSelectQueryWithoutSelectColumns(new ArrayList<String>(entity.getAllTables()));
    }

    public static SelectQuery removeSelectColumns(SelectQuery query) {
        for (Column c : new ArrayList<Column>(query.getSelectColumns())) {
            query.removeSelectColumn(c);
        }
        return query;
    }
}
