// Stand-in for the outside persistence framework: the relational database (in-process H2).
package com.adventnet.db.api;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Row;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.tools.RunScript;

/**
 * An H2 database in PostgreSQL mode whose JDBC URL is the system property sdp.db.url (default: in
 * memory).
 */
public class RelationalAPI {

    private static Logger logger = Logger.getLogger(RelationalAPI.class.getName());

    public static final String DEFAULT_URL = "jdbc:h2:mem:sdp;MODE=PostgreSQL;DB_CLOSE_DELAY=-1;NON_KEYWORDS=ROWS,VALUE";

    private static RelationalAPI instance = null;

    private JdbcConnectionPool pool;
    private ThreadLocal<Connection> transactionConnection = new ThreadLocal<Connection>();
    private ThreadLocal<List<Runnable>> afterCommit = new ThreadLocal<List<Runnable>>();

    private RelationalAPI() {
        String url = System.getProperty("sdp.db.url", DEFAULT_URL);
        pool = JdbcConnectionPool.create(url, System.getProperty("sdp.db.user", "sa"), System.getProperty("sdp.db.password", ""));
        pool.setMaxConnections(100);
    }

    public static synchronized RelationalAPI getInstance() {
        if (instance == null) {
            instance = new RelationalAPI();
        }
        return instance;
    }

    /**
     * A connection to the database. Inside a transaction of this thread it is the transaction's
     * connection, and closing it leaves it open for the transaction.
     */
    public Connection getConnection() throws SQLException {
        Connection tx = transactionConnection.get();
        if (tx != null) {
            return (Connection) java.lang.reflect.Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[]{Connection.class},
                    (proxy, method, args) -> "close".equals(method.getName()) ? null : invoke(tx, method, args));
        }
        return pool.getConnection();
    }

    private static Object invoke(Connection conn, java.lang.reflect.Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(conn, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Starts a transaction on this thread: every connection it asks for until commit or rollback is the same one. */
    public void beginTransaction() throws SQLException {
        if (transactionConnection.get() != null) {
            throw new IllegalStateException("A transaction is already active on this thread");
        }
        Connection conn = pool.getConnection();
        conn.setAutoCommit(false);
        transactionConnection.set(conn);
    }

    public boolean isInTransaction() {
        return transactionConnection.get() != null;
    }

    public void commitTransaction() throws SQLException {
        endTransaction(true);
    }

    public void rollbackTransaction() throws SQLException {
        endTransaction(false);
    }

    /** Runs the work once this thread's transaction commits (dropped on rollback); at once when there is none. */
    public void runAfterCommit(Runnable work) {
        if (transactionConnection.get() == null) {
            work.run();
            return;
        }
        if (afterCommit.get() == null) {
            afterCommit.set(new ArrayList<Runnable>());
        }
        afterCommit.get().add(work);
    }

    private void endTransaction(boolean commit) throws SQLException {
        Connection conn = transactionConnection.get();
        if (conn == null) {
            throw new IllegalStateException("No transaction is active on this thread");
        }
        transactionConnection.remove();
        List<Runnable> works = afterCommit.get();
        afterCommit.remove();
        try {
            if (commit) {
                conn.commit();
            } else {
                conn.rollback();
            }
        } finally {
            conn.setAutoCommit(true);
            conn.close();
        }
        if (commit && works != null) {
            for (Runnable work : works) {
                try {
                    work.run();
                } catch (RuntimeException e) {
                    logger.log(Level.SEVERE, "Work after commit failed", e);
                }
            }
        }
    }

    /**
     * Loads conf/schema.sql and then conf/data.sql from the class path when the database holds no
     * table yet. Returns whether it loaded them.
     */
    public synchronized boolean initSchema() throws SQLException {
        try (Connection conn = pool.getConnection()) {
            try (ResultSet rs = conn.getMetaData().getTables(null, "PUBLIC", "%", new String[]{"TABLE", "BASE TABLE"})) {
                if (rs.next()) {
                    return false;
                }
            }
            runScript(conn, "conf/schema.sql");
            runScript(conn, "conf/data.sql");
        }
        MetaDataUtil.clear();
        return true;
    }

    private void runScript(Connection conn, String resource) throws SQLException {
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
        if (in == null) {
            in = RelationalAPI.class.getClassLoader().getResourceAsStream(resource);
        }
        if (in == null) {
            throw new SQLException("Resource " + resource + " is not on the class path");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            RunScript.execute(conn, reader);
            logger.log(Level.INFO, "Loaded {0}", resource);
        } catch (java.io.IOException e) {
            throw new SQLException("Cannot read " + resource, e);
        }
    }

    /** The SQL text of the query, with its values written in (null for no query: callers log it). */
    public String getSelectSQL(Query query) {
        if (query == null) {
            return null;
        }
        return new SQLGenerator(null).getSQL(query);
    }

    /** The query as it is run: a select naming no column selects every column of its tables. */
    public Query getModifiedQuery(Query query) {
        if (!(query instanceof SelectQuery)) {
            return query;
        }
        SelectQuery sq = (SelectQuery) ((SelectQuery) query).clone();
        List<Column> columns = SQLGenerator.getSelectColumns(sq);
        for (Column c : sq.getSelectColumns()) {
            sq.removeSelectColumn(c);
        }
        sq.addSelectColumns(columns);
        return sq;
    }

    /** Runs the query on the connection; the DataSet closes its statement when closed. */
    public DataSet executeQuery(Query query, Connection conn) throws SQLException {
        List<Object> params = new ArrayList<Object>();
        String sql = new SQLGenerator(params).getSQL(query);
        return new DataSet(prepare(conn, sql, params), conn, false);
    }

    /** Runs the SQL text on the connection. */
    public DataSet executeQuery(String sql, Connection conn) throws SQLException {
        return new DataSet(prepare(conn, sql, new ArrayList<Object>()), conn, false);
    }

    /** Runs the query on a connection of its own, which the DataSet closes when closed. */
    public DataSet executeQuery(Query query) throws SQLException {
        Connection conn = getConnection();
        try {
            List<Object> params = new ArrayList<Object>();
            String sql = new SQLGenerator(params).getSQL(query);
            return new DataSet(prepare(conn, sql, params), conn, true);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /** Runs an INSERT / UPDATE / DELETE and gives the number of rows it changed. */
    public int executeUpdate(String sql, List<Object> params) throws SQLException {
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            setParameters(ps, params);
            return ps.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, List<Object> params) throws SQLException {
        logger.log(Level.FINEST, "SQL: {0} {1}", new Object[]{sql, params});
        PreparedStatement ps = conn.prepareStatement(sql);
        setParameters(ps, params);
        return ps;
    }

    public static void setParameters(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Time)) {
                v = new java.sql.Timestamp(((java.util.Date) v).getTime());
            } else if (v instanceof Character) {
                v = v.toString();
            }
            ps.setObject(i + 1, v);
        }
    }

    /** The values of the first column of the query's rows (a sub-query's values for IN). */
    public List<Object> getFirstColumnValues(Query query) {
        List<Object> values = new ArrayList<Object>();
        try (DataSet ds = executeQuery(query)) {
            while (ds.next()) {
                values.add(ds.getValue(1));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot run the sub-query " + getSelectSQL(query), e);
        }
        return values;
    }

    /** Whether the row satisfies the SQL condition, its columns named by the row's table. */
    public boolean evaluate(String condition, Row row) {
        List<Object> params = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM (SELECT ");
        List<String> columns = row.getColumns();
        for (int i = 0; i < columns.size(); i++) {
            Object v = row.get(columns.get(i));
            sql.append(i > 0 ? ", " : "").append(v == null ? "NULL" : "CAST(? AS " + sqlType(v) + ")").append(" AS ").append(SQLGenerator.identifier(columns.get(i)));
            if (v != null) {
                params.add(v instanceof Number || v instanceof Boolean || v instanceof java.util.Date ? v : v.toString());
            }
        }
        sql.append(") ").append(SQLGenerator.identifier(row.getOriginalTableName())).append(" WHERE ").append(condition);
        try (Connection conn = getConnection(); PreparedStatement ps = prepare(conn, sql.toString(), params); ResultSet rs = ps.executeQuery()) {
            return rs.next() && rs.getLong(1) > 0;
        } catch (SQLException e) {
            logger.log(Level.FINE, "The condition " + condition + " does not apply to " + row, e);
            return false;
        }
    }

    private static String sqlType(Object v) {
        if (v instanceof Long) {
            return "BIGINT";
        }
        if (v instanceof Integer || v instanceof Short) {
            return "INTEGER";
        }
        if (v instanceof Boolean) {
            return "BOOLEAN";
        }
        if (v instanceof Double || v instanceof Float) {
            return "DOUBLE PRECISION";
        }
        if (v instanceof java.math.BigDecimal) {
            return "DECIMAL";
        }
        if (v instanceof java.util.Date) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

    /** The SQL text of a criteria, with its values written in. */
    public String getCriteriaString(Criteria criteria) {
        return new SQLGenerator(null).criteria(criteria);
    }
}
