/*
 * Reads change SLA settings from the Change_SLA, Change_SLAEscalation and
 * Change_SLAEscalationRoles tables through one lazily created instance. The SLA ids that
 * getActiveSlaConditionIdMap returns are the keys for the per-SLA lookups (name, agreed time,
 * due-time flag, escalations). The escalation ids inside getEscalations' maps are the keys for the
 * level and role lookups. Every method queries the database again on each call; nothing is cached,
 * and the only state is the shared instance.
 */
package com.calvodex.servicedesk.change.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

/**
 * Change SLAs (Change_SLA: matching condition, agreed time, order), their escalations
 * (Change_SLAEscalation) and the roles each escalation goes to (Change_SLAEscalationRoles).
 */
public class ChangeSLAUtil
{
    private static Logger logger = Logger.getLogger(ChangeSLAUtil.class.getName());
    private static ChangeSLAUtil instance = null;

    private ChangeSLAUtil()
    {
    }

    /**
     * Being synchronized means threads calling this together for the first time still create just
     * one instance.
     */
    public static synchronized ChangeSLAUtil getInstance()
    {
        if (instance == null) {
            instance = new ChangeSLAUtil();
        }
        return instance;
    }

    /**
     * Returns null when no Change_SLA row has that id, and each public reader turns that null into
     * its own empty answer.
     */
    private Row getSLARow(Long slaId) throws Exception
    {
        DataObject slaDO = DataAccessUtil.getInstance().get("Change_SLA", new Criteria(Column.getColumn("Change_SLA", "SLAID"), slaId, QueryConstants.EQUAL));
        return slaDO.isEmpty() ? null : slaDO.getFirstRow("Change_SLA");
    }

    public String getName(Long slaId) throws Exception
    {
        Row slaRow = getSLARow(slaId);
        return slaRow == null ? null : (String) slaRow.get("NAME");
    }

    // Active SLAs of the site (and those for all sites) in their order: SLA id to condition query id.
    public LinkedHashMap getActiveSlaConditionIdMap(Long siteId) throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Change_SLA"));
        sq.addSelectColumn(Column.getColumn("Change_SLA", "*"));
        Criteria criteria = new Criteria(Column.getColumn("Change_SLA", "ISACTIVE"), Boolean.TRUE, QueryConstants.EQUAL);
        // The null-site criterion is always kept. A null siteId therefore returns only SLAs with
        // no site, and a given siteId adds that site's SLAs to them.
        Criteria siteCrit = new Criteria(Column.getColumn("Change_SLA", "SITEID"), null, QueryConstants.EQUAL);
        if (siteId != null) {
            siteCrit = siteCrit.or(new Criteria(Column.getColumn("Change_SLA", "SITEID"), siteId, QueryConstants.EQUAL));
        }
        // The filter is ISACTIVE AND (no site OR this site), so inactive SLAs are left out
        // whatever their site.
        sq.setCriteria(criteria.and(siteCrit));
        // Sorting by ORDERID ascending, together with the LinkedHashMap below, makes the returned
        // map iterate in SLA order.
        sq.addSortColumn(new SortColumn(Column.getColumn("Change_SLA", "ORDERID"), true));
        LinkedHashMap slaVsCondition = new LinkedHashMap();
        Iterator rows = DataAccessUtil.getInstance().get(sq).getRows("Change_SLA");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // SLAs without a condition query are skipped, so they never appear in the map.
            if (row.get("QUERYID") != null) {
                slaVsCondition.put(row.get("SLAID"), row.get("QUERYID"));
            }
        }
        return slaVsCondition;
    }

    // {"days","hours","minutes","overrideOH"} of the time the SLA allows for a change.
    public HashMap getAgreedTimeDetails(Long slaId) throws Exception
    {
        HashMap details = new HashMap();
        Row slaRow = getSLARow(slaId);
        // A missing SLA or a null column gives 0L. For example, DUEDAYS 2 with DUEHOURS and
        // DUEMINUTES null yields days 2, hours 0, minutes 0. Values that are present are stored as
        // read from the row.
        details.put("days", slaRow == null || slaRow.get("DUEDAYS") == null ? 0L : slaRow.get("DUEDAYS"));
        details.put("hours", slaRow == null || slaRow.get("DUEHOURS") == null ? 0L : slaRow.get("DUEHOURS"));
        details.put("minutes", slaRow == null || slaRow.get("DUEMINUTES") == null ? 0L : slaRow.get("DUEMINUTES"));
        // This is false both when the SLA is missing and when the column is null or false.
        details.put("overrideOH", slaRow != null && Boolean.TRUE.equals(slaRow.get("OVERRIDEOH")));
        return details;
    }

    public Boolean getIsDueTimeDefined(Long slaId) throws Exception
    {
        Row slaRow = getSLARow(slaId);
        // This is false when the SLA does not exist, as well as when the flag is unset.
        return slaRow != null && Boolean.TRUE.equals(slaRow.get("ISDUEDEFINED"));
    }

    // The enabled escalations of the SLA: {"id","level","days","hours","minutes","percentage"}.
    public ArrayList getEscalations(Long slaId) throws Exception
    {
        ArrayList escalations = new ArrayList();
        Criteria criteria = new Criteria(Column.getColumn("Change_SLAEscalation", "SLAID"), slaId, QueryConstants.EQUAL);
        // Only escalations with STATUS true are returned. No sort is added, so the list follows
        // the order the store returns, and column values are copied as they are, nulls included.
        criteria = criteria.and(new Criteria(Column.getColumn("Change_SLAEscalation", "STATUS"), Boolean.TRUE, QueryConstants.EQUAL));
        Iterator rows = DataAccessUtil.getInstance().get("Change_SLAEscalation", criteria).getRows("Change_SLAEscalation");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            HashMap escalation = new HashMap();
            escalation.put("id", row.get("ESCALATIONID"));
            escalation.put("level", row.get("LEVEL"));
            escalation.put("days", row.get("DAYS"));
            escalation.put("hours", row.get("HOURS"));
            escalation.put("minutes", row.get("MINUTES"));
            escalation.put("percentage", row.get("PERCENTAGE"));
            escalations.add(escalation);
        }
        return escalations;
    }

    public Long getEscalationLevel(Long escalationId) throws Exception
    {
        return (Long) DBUtilities.getInstance().getResultObject("Change_SLAEscalation", new Criteria(Column.getColumn("Change_SLAEscalation", "ESCALATIONID"), escalationId, QueryConstants.EQUAL), "LEVEL");
    }

    public ArrayList<Long> getRolesForEsclation(Long escalationId) throws Exception
    {
        ArrayList<Long> roles = new ArrayList<Long>();
        // Each mapping row adds one role id, so an escalation with no role rows gives an empty
        // list.
        Iterator rows = DataAccessUtil.getInstance().get("Change_SLAEscalationRoles", new Criteria(Column.getColumn("Change_SLAEscalationRoles", "ESCALATIONID"), escalationId, QueryConstants.EQUAL)).getRows("Change_SLAEscalationRoles");
        while (rows.hasNext()) {
            roles.add((Long) ((Row) rows.next()).get("ROLEID"));
        }
        return roles;
    }
}
