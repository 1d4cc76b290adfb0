// Stand-in for the outside persistence framework: builds select queries over tables joined by the foreign keys of the schema.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import java.util.ArrayList;
import java.util.List;

public class QueryConstructor {

    /**
     * A select of every column of the tables, the first the base table and each other one joined
     * (LEFT where isLeftJoins says so, else INNER) by a foreign key to a table before it.
     */
    public static SelectQuery get(List tableNames, boolean[] isLeftJoins, Criteria criteria) throws QueryConstructionException {
        String base = (String) tableNames.get(0);
        SelectQuery sq = new SelectQueryImpl(Table.getTable(base));
        sq.addSelectColumn(Column.getColumn(base, "*"));
        List<String> joined = new ArrayList<String>();
        joined.add(base);
        for (int i = 1; i < tableNames.size(); i++) {
            String table = (String) tableNames.get(i);
            ForeignKeyDefinition fk = null;
            for (int j = joined.size() - 1; j >= 0 && fk == null; j--) {
                fk = getSuitableFK(joined.get(j), table);
            }
            if (fk == null) {
                throw new QueryConstructionException("No foreign key links " + table + " to " + joined);
            }
            addJoin(sq, table, fk, isLeftJoins != null && isLeftJoins[i]);
            sq.addSelectColumn(Column.getColumn(table, "*"));
            joined.add(table);
        }
        sq.setCriteria(criteria);
        return sq;
    }

    /** A foreign key between the two tables (either holding it), or null. */
    public static ForeignKeyDefinition getSuitableFK(String tableName, String otherTableName) {
        ForeignKeyDefinition fk = findFK(otherTableName, tableName);
        return fk != null ? fk : findFK(tableName, otherTableName);
    }

    private static ForeignKeyDefinition findFK(String slaveTable, String masterTable) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(slaveTable);
        if (td != null) {
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                if (fk.getMasterTableName().equalsIgnoreCase(masterTable)) {
                    return fk;
                }
            }
        }
        return null;
    }

    /** Joins the table to the query on the foreign key, whichever side of it the table is. */
    public static void addJoin(SelectQuery query, String tableName, ForeignKeyDefinition fk, boolean isLeftJoin) throws QueryConstructionException {
        if (fk == null) {
            throw new QueryConstructionException("No foreign key to join " + tableName + " with");
        }
        String[] slave = fk.getSlaveColumns().toArray(new String[0]);
        String[] master = fk.getMasterColumns().toArray(new String[0]);
        int type = isLeftJoin ? Join.LEFT_JOIN : Join.INNER_JOIN;
        String slaveTable = aliasOf(query, fk.getSlaveTableName());
        String masterTable = aliasOf(query, fk.getMasterTableName());
        if (fk.getSlaveTableName().equalsIgnoreCase(tableName)) {
            query.addJoin(new Join(masterTable, tableName, master, slave, type));
        } else {
            query.addJoin(new Join(slaveTable, tableName, slave, master, type));
        }
    }

    /** The name the query knows the table by (its case in the query), or the name given. */
    private static String aliasOf(SelectQuery query, String tableName) {
        for (Table t : query.getTableList()) {
            if (t.getTableName().equalsIgnoreCase(tableName)) {
                return t.getTableAlias();
            }
        }
        return tableName;
    }
}
