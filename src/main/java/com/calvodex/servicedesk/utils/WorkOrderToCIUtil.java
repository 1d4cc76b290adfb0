/*
 * Provides a lazily created shared helper for configuration-item links on work orders. It compares
 * two ordered CI id arrays, pulls CIID values out of WorkOrderToCI rows, reads the per-request CI
 * limit from global configuration, and converts between comma-separated CI names and CI ids with
 * one database query each. The name-to-id lookup passes its query through getModifiedSQL before
 * running it, so a subclass registered through ServiceDeskUtil can narrow it by site or requester.
 * Each lookup swallows its exceptions and returns an empty or partial result instead of throwing.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkOrderToCIUtil
{
    private static Logger logger;
    /**
     * Cached shared instance; it stays null until getInstance succeeds, and the static block
     * starts it at null.
     */
    private static WorkOrderToCIUtil instance;
    
    public static WorkOrderToCIUtil getInstance() {
        try {
            if (WorkOrderToCIUtil.instance == null) {
                ServiceDeskUtil.getInstance();
                // A class registered under the WORKORDERTOCI_UTIL key takes precedence, so an
                // override of getModifiedSQL is served through this same accessor; a registered
                // object of another type fails the cast and ends in the catch block.
                WorkOrderToCIUtil.instance = (WorkOrderToCIUtil)ServiceDeskUtil.getUtilClassInstance("WORKORDERTOCI_UTIL", (Object)null);
                if (WorkOrderToCIUtil.instance == null) {
                    // Fallback when nothing is registered, so callers normally get a usable
                    // instance.
                    WorkOrderToCIUtil.instance = new WorkOrderToCIUtil();
                }
            }
        }
        catch (final Exception e) {
            // On failure the field is left as it was, so the caller may receive null and a later
            // call tries again.
            WorkOrderToCIUtil.logger.log(Level.SEVERE, "Unable to instantiate class for WorkOrderToCIUtil:", e);
        }
        return WorkOrderToCIUtil.instance;
    }
    
    /**
     * Compares position by position, so {1,2} against {2,1} counts as changed. Two nulls count as
     * unchanged, but null against an empty array counts as changed. Elements are compared with
     * Objects.equals, so matching null entries are equal.
     */
    public boolean isCIAssociationChanged(final Long[] oldCIs, final Long[] newCIs) {
        boolean isChanged = false;
        if (oldCIs == null && newCIs == null) {}
        else if (oldCIs != null && newCIs == null) {
            isChanged = true;
        }
        else if (oldCIs == null && newCIs != null) {
            isChanged = true;
        }
        else if (oldCIs.length == newCIs.length) {
            for (int i = 0; i < oldCIs.length; ++i) {
                if (!Objects.equals(oldCIs[i], newCIs[i])) {
                    isChanged = true;
                    break;
                }
            }
        }
        else {
            // Different lengths are always a change, without looking at the contents.
            isChanged = true;
        }
        return isChanged;
    }
    
    /**
     * Collects the CIID of every WorkOrderToCI row in the given work-order data object and skips
     * rows whose CIID is null. A null object or a missing table gives an empty array, and if
     * reading fails midway the ids read so far are returned.
     */
    public Long[] getAssociatedCIIDs(final DataObject woDO) {
        final ArrayList<Long> idList = new ArrayList<Long>();
        try {
            if (woDO != null && woDO.containsTable("WorkOrderToCI")) {
                final Iterator itr = woDO.getRows("WorkOrderToCI");
                while (itr.hasNext()) {
                    final Row temp = (Row)itr.next();
                    final Long ciid = (Long)temp.get("CIID");
                    if (ciid != null) {
                        idList.add(ciid);
                    }
                }
            }
        }
        catch (final Exception ex) {}
        return idList.toArray(new Long[idList.size()]);
    }
    
    /**
     * Cached limit where 0 means not yet read, so if the configured value is missing, unparsable
     * or itself 0, every call goes back to the configuration.
     */
    private int maxNumOfCIs = 0;
    
    public int getMaxNumberOfCIsPerRequest() {
        try {
            if (this.maxNumOfCIs == 0) {
                final String strMaxNumOfCIs = GlobalConfigUtil.getInstance().getGlobalConfigValue("Max_Number_Of_CIs_per_Request", "Request");
                // A non-numeric value makes parseInt throw; that is swallowed and leaves the limit
                // at 0.
                this.maxNumOfCIs = Integer.parseInt(strMaxNumOfCIs);
            }
        }
        catch (final Exception ex) {}
        return this.maxNumOfCIs;
    }
    
    public String getIDsForCINames(final String value) {
        return this.getIDsForCINames(value, null);
    }
    
    public String getIDsForCINames(final String value, final Long siteID) {
        return this.getIDsForCINames(value, siteID, null);
    }
    
    /**
     * Splits the comma-separated names without trimming, and matching Resources rows add their
     * CIID to a comma-joined string. For example, two matches with CIIDs 5 and 9 give "5,9". A
     * null or empty input returns an empty string without querying.
     */
    public String getIDsForCINames(final String value, final Long siteID, final Long requesterId) {
        String toReturn = "";
        final String[] ciNames = (value != null && !"".equals(value)) ? value.split(",") : null;
        if (ciNames != null && ciNames.length > 0) {
            try {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
                sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
                sql.addSelectColumn(Column.getColumn("Resources", "CIID"));
                sql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
                sql.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCENAME"), (Object)ciNames, 8, false));
                // Hook point for site and requester filtering; in this class the query comes back
                // unchanged, so both arguments have no effect here.
                sql = this.getModifiedSQL(sql, siteID, requesterId);
                final DataObject dObj = DataAccessUtil.getInstance().get(sql);
                if (dObj.containsTable("Resources")) {
                    final Iterator rows = dObj.getRows("Resources");
                    while (rows.hasNext()) {
                        final Row temp = (Row)rows.next();
                        final Long ciid = (Long)temp.get("CIID");
                        // The order follows the rows the database returns, not the order of the
                        // input names.
                        toReturn = toReturn + ciid.toString() + ",";
                    }
                    // Drops the comma added after the last id.
                    if (toReturn.length() > 1) {
                        toReturn = toReturn.substring(0, toReturn.length() - 1);
                    }
                }
            }
            catch (final Exception ex) {}
        }
        return toReturn;
    }
    
    /**
     * Returns the query unchanged; subclasses may override it to add criteria for siteID and
     * requesterId, and any exception they throw makes getIDsForCINames return an empty string.
     */
    protected SelectQuery getModifiedSQL(final SelectQuery sql, final Long siteID, final Long requesterId) throws Exception {
        return sql;
    }
    
    /**
     * Reverse of getIDsForCINames over the CI table. The id strings are used exactly as split, and
     * the matching CINAME values are joined with commas, e.g. "5,9" may give "a,b" in database
     * order. No site or requester hook is applied here.
     */
    public String getNamesForCIIDs(final String value) {
        String toReturn = "";
        final String[] ciids = (value != null && !"".equals(value)) ? value.split(",") : null;
        if (ciids != null && ciids.length > 0) {
            try {
                final SelectQuery sql = new SelectQueryImpl(Table.getTable("CI"));
                sql.addSelectColumn(Column.getColumn("CI", "CIID"));
                sql.addSelectColumn(Column.getColumn("CI", "CINAME"));
                sql.setCriteria(new Criteria(Column.getColumn("CI", "CIID"), (Object)ciids, 8));
                final DataObject dObj = DataAccessUtil.getInstance().get(sql);
                if (dObj.containsTable("CI")) {
                    final Iterator rows = dObj.getRows("CI");
                    while (rows.hasNext()) {
                        final Row temp = (Row)rows.next();
                        final String ciName = temp.get("CINAME").toString();
                        toReturn = toReturn + ciName + ",";
                    }
                    if (toReturn.length() > 1) {
                        toReturn = toReturn.substring(0, toReturn.length() - 1);
                    }
                }
            }
            catch (final Exception ex) {}
        }
        return toReturn;
    }
    
    static {
        WorkOrderToCIUtil.logger = Logger.getLogger(WorkOrderToCIUtil.class.getName());
        WorkOrderToCIUtil.instance = null;
    }
}
