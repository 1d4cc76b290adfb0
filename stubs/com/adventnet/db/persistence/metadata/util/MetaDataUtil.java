// Stand-in for the outside persistence framework: the table definitions.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * They are read from H2's catalog (through JDBC's DatabaseMetaData) on first use and kept until
 * the schema is loaded again.
 */
public class MetaDataUtil {

    private static Logger logger = Logger.getLogger(MetaDataUtil.class.getName());
    private static final TableDefinition NONE = new TableDefinition("");
    private static Map<String, TableDefinition> definitions = new ConcurrentHashMap<String, TableDefinition>();

    /** The definition of the table (name in any case), or null when there is no such table. */
    public static TableDefinition getTableDefinitionByName(String tableName) {
        if (tableName == null) {
            return null;
        }
        String key = tableName.toUpperCase();
        TableDefinition td = definitions.get(key);
        if (td == null) {
            try (Connection conn = RelationalAPI.getInstance().getConnection()) {
                td = read(conn.getMetaData(), key);
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Cannot read the definition of " + tableName, e);
                return null;
            }
            definitions.put(key, td == null ? NONE : td);
        }
        return td == NONE ? null : td;
    }

    public static List<TableDefinition> getTableDefinitions() throws SQLException {
        List<TableDefinition> list = new ArrayList<TableDefinition>();
        List<String> names = new ArrayList<String>();
        try (Connection conn = RelationalAPI.getInstance().getConnection();
                ResultSet rs = conn.getMetaData().getTables(null, "PUBLIC", "%", new String[]{"TABLE", "BASE TABLE"})) {
            while (rs.next()) {
                names.add(rs.getString("TABLE_NAME"));
            }
        }
        // H2 keeps unquoted names in upper case: the list names each table as conf/schema.sql declares it.
        Map<String, String> declared = new ConcurrentHashMap<String, String>();
        try (java.io.InputStream in = MetaDataUtil.class.getClassLoader().getResourceAsStream("conf/schema.sql")) {
            if (in != null) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?(\\w+)")
                        .matcher(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
                while (m.find()) {
                    declared.put(m.group(1).toUpperCase(), m.group(1));
                }
            }
        } catch (java.io.IOException e) {
            logger.log(Level.WARNING, "Cannot read conf/schema.sql", e);
        }
        for (String name : names) {
            TableDefinition td = getTableDefinitionByName(name);
            String declaredName = declared.get(name);
            if (td != null && declaredName != null && !declaredName.equals(td.getTableName())) {
                TableDefinition named = new TableDefinition(declaredName);
                for (ColumnDefinition cd : td.getColumnList()) {
                    named.addColumnDefinition(cd);
                }
                named.setPrimaryKey(td.getPrimaryKeyColumns());
                for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                    named.addForeignKey(fk);
                }
                td = named;
            }
            if (td != null) {
                list.add(td);
            }
        }
        return list;
    }

    /** Forgets the definitions read, after the schema changed. */
    public static void clear() {
        definitions.clear();
    }

    private static TableDefinition read(DatabaseMetaData md, String tableName) throws SQLException {
        TableDefinition td = null;
        String escape = md.getSearchStringEscape();
        String pattern = tableName.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
        try (ResultSet rs = md.getColumns(null, "PUBLIC", pattern, "%")) {
            while (rs.next()) {
                if (!tableName.equals(rs.getString("TABLE_NAME"))) {
                    continue;
                }
                if (td == null) {
                    td = new TableDefinition(rs.getString("TABLE_NAME"));
                }
                td.addColumnDefinition(new ColumnDefinition(td.getTableName(), rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"),
                        rs.getString("TYPE_NAME"), rs.getString("COLUMN_DEF"),
                        "YES".equals(rs.getString("IS_AUTOINCREMENT"))));
            }
        }
        if (td == null) {
            return null;
        }
        Map<Short, String> pk = new TreeMap<Short, String>();
        try (ResultSet rs = md.getPrimaryKeys(null, "PUBLIC", tableName)) {
            while (rs.next()) {
                pk.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
            }
        }
        td.setPrimaryKey(new ArrayList<String>(pk.values()));
        Map<String, ForeignKeyDefinition> fks = new LinkedHashMap<String, ForeignKeyDefinition>();
        try (ResultSet rs = md.getImportedKeys(null, "PUBLIC", tableName)) {
            while (rs.next()) {
                String name = rs.getString("FK_NAME");
                ForeignKeyDefinition fk = fks.get(name);
                if (fk == null) {
                    fk = new ForeignKeyDefinition(name, td.getTableName(), rs.getString("PKTABLE_NAME"));
                    fks.put(name, fk);
                }
                fk.addColumns(rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME"));
            }
        }
        for (ForeignKeyDefinition fk : fks.values()) {
            td.addForeignKey(fk);
        }
        return td;
    }
}
