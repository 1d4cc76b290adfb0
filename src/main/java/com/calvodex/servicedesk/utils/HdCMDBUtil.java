/*
 * Keeps per-module link counts for configuration items in CI_ModuleCount. The public increment and
 * decrement methods take either an array of CI ids, or one id with its type. Each id is resolved
 * to a CI id, an asset going through its Resources row, and handed to changeCount. changeCount
 * reads the row for that CI and module, then creates the row on a first increment or adjusts it in
 * place. changeCount is synchronized on the singleton, so its read, change and write steps do not
 * interleave between threads of this JVM.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * How many records of each module (requests, problems, changes, releases) a configuration item is
 * linked with: CI_ModuleCount(CIID, MODULE, COUNT), kept up as links are made and removed.
 */
public class HdCMDBUtil {

    private static Logger logger = Logger.getLogger(HdCMDBUtil.class.getName());

    private static HdCMDBUtil instance = null;

    public static synchronized HdCMDBUtil getInstance() {
        if (instance == null) {
            instance = new HdCMDBUtil();
        }
        return instance;
    }

    public void incrementCount(Long[] ciIds, String module) throws Exception {
        if (ciIds != null) {
            // Each id is updated on its own, and null elements are skipped by changeCount. An
            // exception on one id stops the ids after it, while earlier updates stay written.
            for (Long ciId : ciIds) {
                changeCount(ciId, module, 1);
            }
        }
    }

    public void decrementCount(Long[] ciIds, String module) throws Exception {
        if (ciIds != null) {
            for (Long ciId : ciIds) {
                changeCount(ciId, module, -1);
            }
        }
    }

    /** The CI of the service or asset (type "service" / "asset") is counted for the module. */
    public void incrementCount(Long id, String module, String type) throws Exception {
        changeCount(getCIId(id, type), module, 1);
    }

    public void decrementCount(Long id, String module, String type) throws Exception {
        changeCount(getCIId(id, type), module, -1);
    }

    private Long getCIId(Long id, String type) throws Exception {
        if (id == null) {
            return null;
        }
        // Any type other than "asset", such as "service" or null, uses the id itself as the CI id.
        // An asset with no Resources row, or with no CIID, resolves to null, which makes
        // changeCount do nothing.
        if ("asset".equalsIgnoreCase(type)) {
            DataObject dobj = DataAccess.get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), id, QueryConstants.EQUAL));
            return dobj.isEmpty() ? null : (Long) dobj.getFirstValue("Resources", "CIID");
        }
        return id;
    }

    private synchronized void changeCount(Long ciId, String module, int delta) throws Exception {
        if (ciId == null || module == null) {
            return;
        }
        Criteria criteria = new Criteria(Column.getColumn("CI_ModuleCount", "CIID"), ciId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("CI_ModuleCount", "MODULE"), module, QueryConstants.EQUAL, false));
        DataObject dobj = DataAccess.get("CI_ModuleCount", criteria);
        if (dobj.isEmpty()) {
            // A decrement with no row does nothing, so a count row is never created at zero or
            // below.
            if (delta > 0) {
                Row row = new Row("CI_ModuleCount");
                row.set("CIID", ciId);
                row.set("MODULE", module);
                row.set("COUNT", (long) delta);
                dobj.addRow(row);
                DataAccess.add(dobj);
            }
            return;
        }
        Row row = dobj.getFirstRow("CI_ModuleCount");
        Long count = (Long) row.get("COUNT");
        // The count is clamped at zero and a null stored count is read as 0. For example, a stored
        // 0 with delta -1 stays 0, and a stored 4 with delta 1 becomes 5.
        row.set("COUNT", Math.max(0L, (count == null ? 0L : count) + delta));
        dobj.updateRow(row);
        DataAccess.update(dobj);
        logger.log(Level.FINE, "CI {0} {1} count changed by {2}", new Object[]{ciId, module, delta});
    }
}
