// Stand-in for the outside persistence framework: turns queries and criteria into H2 SQL.
package com.adventnet.db.api;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * With a parameter list, values become '?' parameters; without one, they are written as SQL
 * literals (the text RelationalAPI.getSelectSQL gives). Names are written as the code gives them,
 * unquoted like the schema's, except keywords.
 */
public class SQLGenerator {

    private List<Object> params;

    /** params: the list the '?' values are added to, or null to write values as literals. */
    public SQLGenerator(List<Object> params) {
        this.params = params;
    }

    private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList(("ALL AND ANY ARRAY AS ASYMMETRIC AUTHORIZATION BETWEEN BOTH CASE CAST CHECK "
            + "CONSTRAINT CROSS CURRENT_CATALOG CURRENT_DATE CURRENT_PATH CURRENT_ROLE CURRENT_SCHEMA CURRENT_TIME CURRENT_TIMESTAMP CURRENT_USER "
            + "DAY DEFAULT DISTINCT ELSE END EXCEPT EXISTS FALSE FETCH FOR FOREIGN FROM FULL GROUP GROUPS HAVING HOUR IF ILIKE IN INNER "
            + "INTERSECT INTERVAL IS JOIN KEY LEADING LEFT LIKE LIMIT LOCALTIME LOCALTIMESTAMP MINUS MINUTE MONTH NATURAL NOT NULL OFFSET ON "
            + "OR ORDER OVER PARTITION PRIMARY QUALIFY RANGE REGEXP RIGHT ROW ROWNUM ROWS SECOND SELECT SESSION_USER SET SOME SYMMETRIC "
            + "SYSTEM_USER TABLE TO TOP TRAILING TRUE UESCAPE UNION UNIQUE UNKNOWN USER USING VALUE VALUES WHEN WHERE WINDOW WITH YEAR _ROWID_").split(" ")));

    /** The name as given (H2 takes it in upper case), or quoted in upper case when it is a keyword or not a plain name. */
    public static String identifier(String name) {
        if (name.matches("[A-Za-z_][A-Za-z0-9_]*") && !KEYWORDS.contains(name.toUpperCase())) {
            return name;
        }
        return "\"" + name.toUpperCase().replace("\"", "\"\"") + "\"";
    }

    /** The plain columns a select gives: its select columns, or every column of its tables when it names none ("T.*" expanded). */
    public static List<Column> getSelectColumns(SelectQuery sq) {
        List<Column> columns = new ArrayList<Column>();
        List<Column> given = sq.getSelectColumns();
        // A bare "*" (no table) is every column of every table, as when none is named
        if (given.size() == 1 && "*".equals(given.get(0).getColumnName()) && given.get(0).getFunction() == null && given.get(0).getTableAlias() == null) {
            given = new ArrayList<Column>();
        }
        if (given.isEmpty()) {
            given = new ArrayList<Column>();
            for (Table t : sq.getTableList()) {
                if (!(t instanceof DerivedTable)) {
                    given.add(Column.getColumn(t.getTableAlias(), "*"));
                }
            }
        }
        for (Column c : given) {
            if ("*".equals(c.getColumnName()) && c.getFunction() == null && c.getTableAlias() != null) {
                Table derived = derivedOrTable(sq, new Table(c.getTableAlias()));
                if (derived instanceof DerivedTable) {
                    for (String name : getColumnNames(((DerivedTable) derived).getSubQuery())) {
                        columns.add(Column.getColumn(c.getTableAlias(), name));
                    }
                    continue;
                }
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableNameOf(sq, c.getTableAlias()));
                if (td != null) {
                    for (String name : td.getColumnNames()) {
                        columns.add(Column.getColumn(c.getTableAlias(), name));
                    }
                    continue;
                }
            }
            columns.add(c);
        }
        return columns;
    }

    /** The names a query's result columns have (those of the first query of a union). */
    private static List<String> getColumnNames(Query query) {
        if (query instanceof UnionQueryImpl) {
            return getColumnNames(((UnionQueryImpl) query).getLeftQuery());
        }
        List<String> names = new ArrayList<String>();
        for (Column c : getSelectColumns((SelectQuery) query)) {
            names.add(c.getColumnAlias() != null ? c.getColumnAlias() : c.getColumnName());
        }
        return names;
    }

    /** The table name behind an alias of the query. */
    public static String tableNameOf(SelectQuery sq, String alias) {
        for (Table t : sq.getTableList()) {
            if (t.getTableAlias().equalsIgnoreCase(alias)) {
                return t.getTableName();
            }
        }
        return alias;
    }

    public String getSQL(Query query) {
        if (query instanceof UnionQueryImpl) {
            UnionQueryImpl uq = (UnionQueryImpl) query;
            StringBuilder sb = new StringBuilder();
            sb.append('(').append(getSQL(uq.getLeftQuery())).append(uq.isRetainDuplicateRows() ? ") UNION ALL (" : ") UNION (")
                    .append(getSQL(uq.getRightQuery())).append(')');
            appendOrderAndRange(sb, uq.getSortColumns(), uq.getRange(), true);
            return sb.toString();
        }
        return getSelectSQL((SelectQuery) query);
    }

    private String getSelectSQL(SelectQuery sq) {
        StringBuilder sb = new StringBuilder("SELECT ");
        List<Column> columns = getSelectColumns(sq);
        boolean distinct = false;
        for (Column c : columns) {
            distinct |= "DISTINCT".equals(c.getFunction());
        }
        if (distinct) {
            sb.append("DISTINCT ");
        }
        for (int i = 0; i < columns.size(); i++) {
            Column c = columns.get(i);
            sb.append(i > 0 ? ", " : "");
            if ("*".equals(c.getColumnName()) && c.getFunction() == null) {
                sb.append(column(c));
                continue;
            }
            sb.append(column(c));
            if (c.getColumnAlias() != null) {
                sb.append(" AS ").append(identifier(c.getColumnAlias()));
            }
        }
        sb.append(" FROM ");
        appendFrom(sb, sq);
        if (sq.getCriteria() != null) {
            sb.append(" WHERE ").append(criteria(sq.getCriteria()));
        }
        GroupByClause gbc = sq.getGroupByClause();
        if (gbc != null) {
            sb.append(" GROUP BY ");
            for (int i = 0; i < gbc.getGroupByColumns().size(); i++) {
                sb.append(i > 0 ? ", " : "").append(column(gbc.getGroupByColumns().get(i)));
            }
            if (gbc.getHavingCriteria() != null) {
                sb.append(" HAVING ").append(criteria(gbc.getHavingCriteria()));
            }
        }
        appendOrderAndRange(sb, sq.getSortColumns(), sq.getRange(), false);
        return sb.toString();
    }

    private void appendOrderAndRange(StringBuilder sb, List<SortColumn> sortColumns, Range range, boolean byAlias) {
        for (int i = 0; i < sortColumns.size(); i++) {
            SortColumn sc = sortColumns.get(i);
            String col = byAlias ? identifier(sc.getColumn().getColumnAlias()) : column(sc.getColumn());
            sb.append(i == 0 ? " ORDER BY " : ", ").append(col)
                    .append(sc.isAscending() ? " ASC" : " DESC");
        }
        if (range != null) {
            if (range.getNumOfRows() > 0) {
                sb.append(" LIMIT ").append(range.getNumOfRows());
            }
            if (range.getOffset() > 0) {
                sb.append(" OFFSET ").append(range.getOffset());
            }
        }
    }

    private void appendFrom(StringBuilder sb, SelectQuery sq) {
        Table base = sq.getTableList().get(0);
        sb.append(table(base));
        Set<String> present = new HashSet<String>();
        present.add(base.getTableAlias().toUpperCase());
        List<Join> pending = new ArrayList<Join>(sq.getJoins());
        while (!pending.isEmpty()) {
            // a join whose one side is already in the FROM clause goes first
            Join join = pending.get(0);
            for (Join j : pending) {
                if (present.contains(j.getBaseTableAlias().toUpperCase()) || present.contains(j.getReferencedTableAlias().toUpperCase())) {
                    join = j;
                    break;
                }
            }
            pending.remove(join);
            boolean reverse = present.contains(join.getReferencedTableAlias().toUpperCase())
                    && !present.contains(join.getBaseTableAlias().toUpperCase());
            Table joined = reverse ? new Table(join.getBaseTableName(), join.getBaseTableAlias()) : derivedOrTable(sq, join.getReferencedTable());
            if (present.contains(joined.getTableAlias().toUpperCase())) {
                continue;
            }
            present.add(joined.getTableAlias().toUpperCase());
            sb.append(join.getJoinType() == Join.INNER_JOIN ? " INNER JOIN " : " LEFT JOIN ").append(table(joined)).append(" ON ");
            String and = "";
            for (int i = 0; i < join.getNumberOfColumns(); i++) {
                sb.append(and).append(identifier(join.getBaseTableAlias())).append('.').append(identifier(join.getBaseTableColumn(i)))
                        .append(" = ").append(identifier(join.getReferencedTableAlias())).append('.').append(identifier(join.getReferencedTableColumn(i)));
                and = " AND ";
            }
            if (join.getCriteria() != null) {
                sb.append(and).append(criteria(join.getCriteria()));
            } else if (join.getNumberOfColumns() == 0) {
                sb.append("TRUE");
            }
        }
    }

    private static Table derivedOrTable(SelectQuery sq, Table t) {
        for (Table qt : sq.getTableList()) {
            if (qt instanceof DerivedTable && qt.getTableAlias().equalsIgnoreCase(t.getTableAlias())) {
                return qt;
            }
        }
        return t;
    }

    private String table(Table t) {
        if (t instanceof DerivedTable) {
            return "(" + getSQL(((DerivedTable) t).getSubQuery()) + ") " + identifier(t.getTableAlias());
        }
        String name = identifier(t.getTableName());
        return t.getTableAlias().equalsIgnoreCase(t.getTableName()) ? name : name + " " + identifier(t.getTableAlias());
    }

    public String column(Column c) {
        String sql;
        if (c instanceof DerivedColumn) {
            sql = "(" + getSQL(((DerivedColumn) c).getSubQuery()) + ")";
        } else if (c instanceof CaseExpression) {
            StringBuilder sb = new StringBuilder("CASE");
            for (Object[] when : ((CaseExpression) c).getWhens()) {
                sb.append(" WHEN ").append(criteria((Criteria) when[0])).append(" THEN ").append(value(when[1]));
            }
            sql = sb.append(" END").toString();
        } else if (c.getFunction() != null) {
            Object[] args = c.getFunctionArgs() == null ? new Object[0] : c.getFunctionArgs();
            if ("DUMMY_COL".equalsIgnoreCase(c.getFunction())) {
                // a constant column: its value is the argument
                sql = value(args[0]);
            } else if ("DISTINCT".equals(c.getFunction())) {
                // the select as a whole is made DISTINCT
                sql = column((Column) args[0]);
            } else {
                StringBuilder sb = new StringBuilder(c.getFunction()).append('(');
                for (int i = 0; i < args.length; i++) {
                    sb.append(i > 0 ? ", " : "").append(args[i] instanceof Column ? column((Column) args[i]) : value(args[i]));
                }
                sql = sb.append(')').toString();
            }
        } else if ("*".equals(c.getColumnName())) {
            sql = c.getTableAlias() == null ? "*" : identifier(c.getTableAlias()) + ".*";
        } else if (c.getTableAlias() == null) {
            sql = identifier(c.getColumnName());
        } else {
            sql = identifier(c.getTableAlias()) + "." + identifier(c.getColumnName());
        }
        if (c.getDataType() != null) {
            String type = c.getDataType().equalsIgnoreCase("CHAR") ? "VARCHAR" : c.getDataType();
            sql = "CAST(" + sql + " AS " + type + ")";
        }
        return sql;
    }

    private String value(Object v) {
        if (v instanceof Column) {
            return column((Column) v);
        }
        if (params != null) {
            params.add(v);
            return "?";
        }
        return literal(v);
    }

    public static String literal(Object v) {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "TRUE" : "FALSE";
        }
        if (v instanceof java.sql.Timestamp) {
            return "TIMESTAMP '" + v + "'";
        }
        if (v instanceof java.sql.Date) {
            return "DATE '" + v + "'";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    public String criteria(Criteria c) {
        String sql;
        if (c.getCriteriaString() != null) {
            sql = "(" + c.getCriteriaString() + ")";
        } else if (c.getColumn() == null && c.getOperator() == null) {
            sql = "TRUE";
        } else if (c.getOperator() != null) {
            sql = "(" + criteria(c.getLeftCriteria()) + (c.getOperator().trim().equals("AND") ? " AND " : " OR ")
                    + criteria(c.getRightCriteria()) + ")";
        } else {
            sql = condition(c);
        }
        return c.isNegated() ? "(NOT " + sql + ")" : sql;
    }

    private String condition(Criteria c) {
        Object v = c.getValue();
        int cmp = c.getComparator();
        boolean ci = !c.isCaseSensitive();
        String col = column(c.getColumn());
        if (v instanceof DerivedColumn) {
            String sub = column((DerivedColumn) v);
            switch (cmp) {
                case QueryConstants.EQUAL:
                case QueryConstants.IN:
                    return col + " IN " + sub;
                case QueryConstants.NOT_EQUAL:
                case QueryConstants.NOT_IN:
                    return col + " NOT IN " + sub;
                default:
                    return col + " " + operator(cmp) + " " + sub;
            }
        }
        if (v instanceof Column) {
            String other = column((Column) v);
            if (ci) {
                col = "UPPER(" + col + ")";
                other = "UPPER(" + other + ")";
            }
            return col + " " + operator(cmp) + " " + other;
        }
        boolean list = v instanceof java.util.Collection || (v != null && v.getClass().isArray());
        switch (cmp) {
            case QueryConstants.EQUAL:
            case QueryConstants.NOT_EQUAL:
                if (v == null) {
                    return col + (cmp == QueryConstants.EQUAL ? " IS NULL" : " IS NOT NULL");
                }
                if (list) {
                    return in(col, Criteria.toList(v), cmp == QueryConstants.EQUAL, ci);
                }
                // fall through
            case QueryConstants.GREATER_EQUAL:
            case QueryConstants.GREATER_THAN:
            case QueryConstants.LESS_EQUAL:
            case QueryConstants.LESS_THAN:
                if (ci && v instanceof String) {
                    return "UPPER(" + col + ") " + operator(cmp) + " UPPER(" + value(v) + ")";
                }
                // an empty string against a numeric column is bound as NULL (it meets no row; H2 refuses to convert it)
                return col + " " + operator(cmp) + " " + value("".equals(v) && numeric(c.getColumn().getType()) ? null : v);
            case QueryConstants.IN:
            case QueryConstants.NOT_IN:
                return in(col, Criteria.toList(v), cmp == QueryConstants.IN, ci);
            case QueryConstants.BETWEEN: {
                List<Object> bounds = Criteria.toList(v);
                return col + " BETWEEN " + value(bounds.get(0)) + " AND " + value(bounds.get(1));
            }
            default:
                return like(col, v, cmp, ci);
        }
    }

    private static boolean numeric(int type) {
        switch (type) {
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return true;
            default:
                return false;
        }
    }

    private String in(String col, List<Object> values, boolean in, boolean ci) {
        List<Object> nonNull = new ArrayList<Object>();
        boolean hasNull = false;
        for (Object o : values) {
            if (o == null) {
                hasNull = true;
            } else {
                nonNull.add(o);
            }
        }
        StringBuilder sb = new StringBuilder();
        if (nonNull.isEmpty()) {
            sb.append(in ? "FALSE" : "TRUE");
        } else {
            boolean upper = ci && nonNull.get(0) instanceof String;
            sb.append(upper ? "UPPER(" + col + ")" : col).append(in ? " IN (" : " NOT IN (");
            for (int i = 0; i < nonNull.size(); i++) {
                String val = value(nonNull.get(i));
                sb.append(i > 0 ? ", " : "").append(upper ? "UPPER(" + val + ")" : val);
            }
            sb.append(')');
        }
        if (hasNull) {
            return "(" + sb + (in ? " OR " + col + " IS NULL)" : " AND " + col + " IS NOT NULL)");
        }
        return sb.toString();
    }

    private String like(String col, Object v, int cmp, boolean ci) {
        String text = String.valueOf(v);
        StringBuilder pattern = new StringBuilder();
        boolean wildcards = cmp == QueryConstants.LIKE || cmp == QueryConstants.NOT_LIKE;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (wildcards && ch == '\\' && i + 1 < text.length()) {
                ch = text.charAt(++i);
                pattern.append(ch == '%' || ch == '_' || ch == '\\' ? "\\" + ch : String.valueOf(ch));
            } else if (wildcards && ch == '*') {
                pattern.append('%');
            } else if (ch == '%' || ch == '_' || ch == '\\') {
                pattern.append('\\').append(ch);
            } else {
                pattern.append(ch);
            }
        }
        String p = pattern.toString();
        boolean not = false;
        switch (cmp) {
            case QueryConstants.STARTS_WITH:
                p = p + "%";
                break;
            case QueryConstants.ENDS_WITH:
                p = "%" + p;
                break;
            case QueryConstants.CONTAINS:
                p = "%" + p + "%";
                break;
            case QueryConstants.NOT_LIKE:
                not = true;
                break;
            default:
                break;
        }
        String val = value(p);
        if (ci) {
            col = "UPPER(" + col + ")";
            val = "UPPER(" + val + ")";
        }
        return col + (not ? " NOT LIKE " : " LIKE ") + val + " ESCAPE '\\'";
    }

    private static String operator(int cmp) {
        switch (cmp) {
            case QueryConstants.EQUAL:
                return "=";
            case QueryConstants.NOT_EQUAL:
                return "<>";
            case QueryConstants.GREATER_EQUAL:
                return ">=";
            case QueryConstants.GREATER_THAN:
                return ">";
            case QueryConstants.LESS_EQUAL:
                return "<=";
            case QueryConstants.LESS_THAN:
                return "<";
            default:
                throw new IllegalArgumentException("Comparator " + cmp + " does not compare two columns");
        }
    }

    /** UPDATE of the query's table; with joins, the rows are those whose primary key the joined select finds. */
    public String getUpdateSQL(UpdateQuery uq) {
        StringBuilder sb = new StringBuilder("UPDATE ").append(identifier(uq.getTableName())).append(" SET ");
        int i = 0;
        for (Map.Entry<String, Object> e : uq.getUpdateColumns().entrySet()) {
            sb.append(i++ > 0 ? ", " : "").append(identifier(e.getKey())).append(" = ").append(value(e.getValue()));
        }
        appendWhere(sb, uq.getTableName(), uq.getCriteria(), uq.getJoins());
        return sb.toString();
    }

    public String getDeleteSQL(String tableName, Criteria criteria, List<Join> joins) {
        StringBuilder sb = new StringBuilder("DELETE FROM ").append(identifier(tableName));
        appendWhere(sb, tableName, criteria, joins);
        return sb.toString();
    }

    private void appendWhere(StringBuilder sb, String tableName, Criteria criteria, List<Join> joins) {
        if (joins == null || joins.isEmpty()) {
            if (criteria != null) {
                sb.append(" WHERE ").append(criteria(criteria));
            }
            return;
        }
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        List<String> pk = td == null ? new ArrayList<String>() : td.getPrimaryKeyColumns();
        com.adventnet.ds.query.SelectQueryImpl sq = new com.adventnet.ds.query.SelectQueryImpl(Table.getTable(tableName));
        StringBuilder keys = new StringBuilder("(");
        for (int i = 0; i < pk.size(); i++) {
            sq.addSelectColumn(Column.getColumn(tableName, pk.get(i)));
            keys.append(i > 0 ? ", " : "").append(identifier(tableName)).append('.').append(identifier(pk.get(i)));
        }
        for (Join j : joins) {
            sq.addJoin(j);
        }
        sq.setCriteria(criteria);
        sb.append(" WHERE ").append(keys).append(") IN (").append(getSelectSQL(sq)).append(')');
    }
}
