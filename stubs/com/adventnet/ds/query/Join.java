// Stand-in for the outside persistence framework: an INNER or LEFT join of a query.
package com.adventnet.ds.query;

import java.io.Serializable;

/**
 * The join is on column pairs or on a criteria.
 */
public class Join implements Serializable {

    public static final int LEFT_JOIN = 1;
    public static final int LEFT_OUTER_JOIN = LEFT_JOIN;
    public static final int INNER_JOIN = 2;

    private String baseTableName;
    private String baseTableAlias;
    private String referencedTableName;
    private String referencedTableAlias;
    private String[] baseTableColumns;
    private String[] referencedTableColumns;
    private Criteria criteria;
    private int joinType;

    public Join(String baseTable, String referencedTable, String[] baseTableColumns, String[] referencedTableColumns, int joinType) {
        this(baseTable, referencedTable, baseTableColumns, referencedTableColumns, baseTable, referencedTable, joinType);
    }

    public Join(String baseTable, String referencedTable, String[] baseTableColumns, String[] referencedTableColumns,
            String baseTableAlias, String referencedTableAlias, int joinType) {
        this.baseTableName = baseTable;
        this.referencedTableName = referencedTable;
        this.baseTableColumns = baseTableColumns;
        this.referencedTableColumns = referencedTableColumns;
        this.baseTableAlias = baseTableAlias == null ? baseTable : baseTableAlias;
        this.referencedTableAlias = referencedTableAlias == null ? referencedTable : referencedTableAlias;
        this.joinType = joinType;
    }

    public Join(Table baseTable, Table referencedTable, String[] baseTableColumns, String[] referencedTableColumns, int joinType) {
        this(baseTable.getTableName(), referencedTable.getTableName(), baseTableColumns, referencedTableColumns,
                baseTable.getTableAlias(), referencedTable.getTableAlias(), joinType);
    }

    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        this(baseTable, baseTable, referencedTable, referencedTable, criteria, joinType);
    }

    public Join(String baseTable, String baseTableAlias, String referencedTable, String referencedTableAlias, Criteria criteria, int joinType) {
        this(baseTable, referencedTable, new String[0], new String[0], baseTableAlias, referencedTableAlias, joinType);
        this.criteria = criteria;
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    public String getBaseTableAlias() {
        return baseTableAlias;
    }

    public String getReferencedTableName() {
        return referencedTableName;
    }

    public String getReferencedTableAlias() {
        return referencedTableAlias;
    }

    public Table getReferencedTable() {
        return new Table(referencedTableName, referencedTableAlias);
    }

    public String getBaseTableColumn(int index) {
        return baseTableColumns[index];
    }

    public String getReferencedTableColumn(int index) {
        return referencedTableColumns[index];
    }

    public int getNumberOfColumns() {
        return baseTableColumns.length;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public int getJoinType() {
        return joinType;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(joinType == INNER_JOIN ? "INNER JOIN " : "LEFT JOIN ");
        sb.append(referencedTableName).append(' ').append(referencedTableAlias).append(" ON ");
        for (int i = 0; i < baseTableColumns.length; i++) {
            sb.append(i > 0 ? " AND " : "").append(baseTableAlias).append('.').append(baseTableColumns[i])
                    .append('=').append(referencedTableAlias).append('.').append(referencedTableColumns[i]);
        }
        if (criteria != null) {
            sb.append(baseTableColumns.length > 0 ? " AND " : "").append(criteria);
        }
        return sb.toString();
    }
}
