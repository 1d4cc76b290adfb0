/*
 * Loads a change for approval and change screens and scopes its CIs by site.
 * getChangeDOWithSiteRule queries the change with its left-joined description and service rows. It
 * then asks getSiteAssetsForTech for the CIs in the current technician's sites and merges only
 * those ChangeToCI rows into the result. getSiteAssetsForTech reads every CI link of the change
 * with its resource location and keeps rows according to whether their site is among the
 * technician's sites. Access is through a lazily created, synchronized singleton.
 */
package com.calvodex.servicedesk.changes.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads a change the way the approval and change screens need it: the change with its
 * description, CIs and services, the CIs limited to the sites the technician works in.
 */
public class ChangeApprovalListener
{
    private static Logger logger = Logger.getLogger(ChangeApprovalListener.class.getName());
    private static ChangeApprovalListener instance = null;

    private ChangeApprovalListener()
    {
    }

    public static synchronized ChangeApprovalListener getInstance()
    {
        if (instance == null) {
            instance = new ChangeApprovalListener();
        }
        return instance;
    }

    // The change with its description, CIs (of the user's sites) and services; null if unreadable.
    public DataObject getChangeDOWithSiteRule(String changeId)
    {
        try {
            // A change id that is not a number throws here and, like any query failure, is logged
            // and turned into a null return.
            Long id = Long.valueOf(changeId);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeDetails"));
            sq.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
            sq.addSelectColumn(Column.getColumn("ChangeToDescription", "*"));
            sq.addSelectColumn(Column.getColumn("ChangeToService", "*"));
            // Left joins keep the change row even when it has no description or no service.
            sq.addJoin(new Join("ChangeDetails", "ChangeToDescription", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("ChangeDetails", "ChangeToService", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, Join.LEFT_JOIN));
            sq.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), id, QueryConstants.EQUAL));
            DataObject changeDO = DataAccessUtil.getInstance().get(sq);
            Vector siteAssets = getSiteAssetsForTech(id, "IN");
            // Merged in as read rows, so that writing the change back does not insert them again.
            if (!siteAssets.isEmpty()) {
                // When no CI falls in the user's sites, no ChangeToCI rows are merged at all.
                Object[] ciIds = new Object[siteAssets.size()];
                for (int i = 0; i < ciIds.length; i++) {
                    ciIds[i] = ((Row) siteAssets.get(i)).get("CIID");
                }
                // Filtering by both change and CI id keeps the merged rows to this change's links:
                // CIs 5 and 9 of change 100 give two rows, even if those CIs also sit on other
                // changes.
                Criteria ciCriteria = new Criteria(Column.getColumn("ChangeToCI", "CHANGEID"), id, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ChangeToCI", "CIID"), ciIds, QueryConstants.IN));
                changeDO.merge(DataAccessUtil.getInstance().get("ChangeToCI", ciCriteria));
            }
            return changeDO;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to read the change " + changeId, ex);
        }
        return null;
    }

    /**
     * The change's CI rows whose asset is in ("IN") or outside ("NOT_IN") the sites of the
     * current technician; administrators see every CI as in their sites.
     */
    public Vector getSiteAssetsForTech(Long changeId, String oper) throws Exception
    {
        Vector assetRows = new Vector();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeToCI"));
        sq.addSelectColumn(Column.getColumn("ChangeToCI", "*"));
        sq.addSelectColumn(Column.getColumn("ResourceLocation", "*"));
        sq.addJoin(new Join("ChangeToCI", "ResourceLocation", new String[]{"CIID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("ChangeToCI", "CHANGEID"), changeId, QueryConstants.EQUAL));
        DataObject ciDO = DataAccessUtil.getInstance().get(sq);
        boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
        // Administrators skip the site lookup, so sites stays null for them.
        Map sites = isAdmin ? null : HdServiceDeskUtil.getInstance().getTechnicianSites(ServiceDeskUtil.getInstance().getUserId());
        Iterator rows = ciDO.getRows("ChangeToCI");
        while (rows.hasNext()) {
            Row ciRow = (Row) rows.next();
            // The location is found in the already fetched object, with no new query. A CI without
            // a location row, or whose location has no site, counts as in the user's sites.
            Row location = ciDO.getRow("ResourceLocation", new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), ciRow.get("CIID"), QueryConstants.EQUAL));
            Object siteId = location == null ? null : location.get("SITEID");
            boolean inSites = isAdmin || siteId == null || (sites != null && sites.containsKey(siteId));
            // Comparing the two booleans keeps in-site rows for "IN" and out-of-site rows for any
            // other value, so an unrecognised oper acts like "NOT_IN".
            if (inSites == "IN".equals(oper)) {
                assetRows.add(ciRow);
            }
        }
        return assetRows;
    }
}
