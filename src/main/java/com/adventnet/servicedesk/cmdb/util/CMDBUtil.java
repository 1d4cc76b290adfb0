/*
 * Reads single values of configuration items, CI types and assets. Most lookups go through
 * value(), which skips the query for a null key and returns null when no row matches, so callers
 * get null rather than an exception. The flag checks read one Boolean column of CIType and count a
 * missing row or a null value as false.
 */
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import java.util.logging.Logger;

public class CMDBUtil {

    private static Logger logger = Logger.getLogger(CMDBUtil.class.getName());


    private static CMDBUtil instance = null;

    /**
     * Created lazily on the first call; synchronized so that concurrent first calls share one
     * instance.
     */
    public static synchronized CMDBUtil getInstance() {
        if (instance == null) {
            instance = new CMDBUtil();
        }
        return instance;
    }

    /**
     * Returns the named column of the first matching row.
     */
    private static Object value(String table, String keyColumn, Object key, String column) throws Exception {
        if (key == null) {
            return null;
        }
        Row row = DataAccess.get(table, new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL)).getFirstRow(table);
        return row == null ? null : row.get(column);
    }

    public String getCINameToDisplay(Long ciId) throws Exception {
        return (String) value("CI", "CIID", ciId, "CINAME");
    }

    public Long getCITypeId(Long ciId) throws Exception {
        return (Long) value("CI", "CIID", ciId, "CITYPEID");
    }

    // The CI type of the name (its type name or the name it is shown by).
    public Long getCITypeId(String ciType) throws Exception {
        // The name is matched ignoring case against either column; the criteria are built even for
        // null, but no query runs then.
        Criteria crit = new Criteria(Column.getColumn("CIType", "TYPENAME"), ciType, QueryConstants.EQUAL, false)
                .or(new Criteria(Column.getColumn("CIType", "DISPLAYNAME"), ciType, QueryConstants.EQUAL, false));
        Row row = ciType == null ? null : DataAccess.get("CIType", crit).getFirstRow("CIType");
        return row == null ? null : (Long) row.get("CITYPEID");
    }

    // The configuration item of the workstation (by name).
    public Long getConfigurationItemID(String name) throws Exception {
        // Case-ignoring name match; unlike value(), a null name is still passed on to the query.
        Row row = DataAccess.get("CI", new Criteria(Column.getColumn("CI", "CINAME"), name, QueryConstants.EQUAL, false)).getFirstRow("CI");
        return row == null ? null : (Long) row.get("CIID");
    }

    public Long getCIIDForResourceId(Long resourceId) throws Exception {
        return (Long) value("Resources", "RESOURCEID", resourceId, "CIID");
    }

    public Long getResourceID(Long ciId) throws Exception {
        // Reverse of getCIIDForResourceId; when several assets point at one CI, the id comes from
        // the first row.
        return (Long) value("Resources", "CIID", ciId, "RESOURCEID");
    }

    // The name the CI type of the name is shown by (its edited name when renamed).
    public String getEditedCIType(String typeName) throws Exception {
        Row row = DataAccess.get("CIType", new Criteria(Column.getColumn("CIType", "TYPENAME"), typeName, QueryConstants.EQUAL, false)).getFirstRow("CIType");
        // A type named "Server" with display name "Servers" gives "Servers"; an unknown name, or
        // one without a display name, comes back unchanged.
        return row == null || row.get("DISPLAYNAME") == null ? typeName : (String) row.get("DISPLAYNAME");
    }

    public boolean isAsset(Long ciTypeId) throws Exception {
        return Boolean.TRUE.equals(value("CIType", "CITYPEID", ciTypeId, "ISASSET"));
    }

    public boolean isAssetOrComponent(Long ciTypeId) throws Exception {
        // Reads ISCOMPONENT only when the type is not an asset, so this takes at most two queries.
        return isAsset(ciTypeId) || Boolean.TRUE.equals(value("CIType", "CITYPEID", ciTypeId, "ISCOMPONENT"));
    }

    public static boolean checkIfCITypeIsService(Long ciTypeId) throws Exception {
        return Boolean.TRUE.equals(value("CIType", "CITYPEID", ciTypeId, "ISSERVICE"));
    }
}
