/*
 * Reads single asset values by key, mostly through first(), which returns the first row of one
 * table matching one column, so each getter yields null when nothing matches. getAssetsByUser
 * builds on getAssetName, isWindowsWorkstation builds on getOSName, and getSiteId passes straight
 * to ServiceDeskUtil. convertByteIntoDisplayString is a static formatter that needs no instance.
 */
package com.adventnet.servicedesk.asset.util;

import java.util.HashMap;
import java.util.Hashtable;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.Iterator;
import java.util.logging.Logger;

public class AssetUtil {

    private static Logger logger = Logger.getLogger(AssetUtil.class.getName());


    private static AssetUtil instance = null;

    /**
     * Created lazily on the first call; synchronized so that concurrent first calls share one
     * instance.
     */
    public static synchronized AssetUtil getInstance() {
        if (instance == null) {
            instance = new AssetUtil();
        }
        return instance;
    }

    // A size in bytes as shown: "512 Bytes", "1.5 KB", "2 MB" ...
    public static String convertByteIntoDisplayString(long size) {
        String[] units = {"Bytes", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit is TB: 1536 gives 1.5 KB, a
        // negative size never divides and stays in Bytes, and anything past 1024 TB stays in TB.
        while (value >= 1024 && unit < units.length - 1) {
            value = value / 1024;
            unit++;
        }
        // At most two decimals, with trailing zeros dropped (2097152 gives "2 MB"); the decimal
        // separator follows the default locale.
        return new java.text.DecimalFormat("#.##").format(value) + " " + units[unit];
    }

    private static Row first(String table, String column, Object value, boolean caseSensitive) throws Exception {
        // caseSensitive chooses an exact or a case-ignoring match; which row counts as first when
        // several match is not set here.
        return DataAccess.get(table, new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL, caseSensitive)).getFirstRow(table);
    }

    public String getAssetName(Long resourceId) throws Exception {
        Row row = first("Resources", "RESOURCEID", resourceId, true);
        return row == null ? null : (String) row.get("RESOURCENAME");
    }

    // The assets the user owns, by id with their names.
    public Hashtable getAssetsByUser(Long userId) throws Exception {
        // Hashtable takes no null key or value, so the checks below keep an owner row without an
        // asset, or an asset without a name, from throwing; an asset listed twice for the user
        // gives one entry.
        Hashtable assets = new Hashtable();
        Iterator rows = DataAccess.get("ResourceOwner", new Criteria(Column.getColumn("ResourceOwner", "USERID"), userId, QueryConstants.EQUAL)).getRows("ResourceOwner");
        while (rows.hasNext()) {
            Object resourceId = ((Row) rows.next()).get("RESOURCEID");
            String name = resourceId == null ? null : getAssetName((Long) resourceId);
            if (name != null) {
                assets.put(resourceId, name);
            }
        }
        return assets;
    }

    public Long getWorkstationId(String name) throws Exception {
        // The workstation name is matched ignoring case.
        Row row = first("SystemInfo", "WORKSTATIONNAME", name, false);
        return row == null ? null : (Long) row.get("WORKSTATIONID");
    }

    public String getOSName(Long workstationId) throws Exception {
        Row row = first("OsInfo", "WORKSTATIONID", workstationId, true);
        return row == null ? null : (String) row.get("OSNAME");
    }

    public boolean isWindowsWorkstation(Long workstationId) throws Exception {
        String os = getOSName(workstationId);
        // No OS row or no OS name gives false; otherwise any OS name containing "windows" in any
        // case gives true.
        return os != null && os.toLowerCase().contains("windows");
    }

    // Component types by id, with their names.
    public HashMap getAllComponentTypeAsMap() throws Exception {
        HashMap types = new HashMap();
        Iterator rows = DataAccess.get("ComponentType", (Criteria) null).getRows("ComponentType");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // A repeated id keeps the last row read.
            types.put(row.get("COMPONENTTYPEID"), row.get("COMPONENTTYPENAME"));
        }
        return types;
    }

    public Long getSoftwareComponentTypeId() throws Exception {
        // Matches "Software" ignoring case.
        Row row = first("ComponentType", "COMPONENTTYPENAME", "Software", false);
        return row == null ? null : (Long) row.get("COMPONENTTYPEID");
    }

    // The product type's name as kept (types are not renamed here).
    public String getEditedProductType(String productType) {
        return productType;
    }

    // The site of the department.
    public Long getSiteDepartment(Long deptId) throws Exception {
        Row row = first("DepartmentDefinition", "DEPTID", deptId, true);
        // Null both for an unknown department and for one with no site.
        return row == null ? null : (Long) row.get("SITEID");
    }

    public Long getSiteId(String siteName) throws Exception {
        return ServiceDeskUtil.getInstance().getSiteId(siteName);
    }
}
