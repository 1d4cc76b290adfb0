/*
 * Answers account questions for a desk with a single account. It reads the account list from
 * AccountDefinition joined to SDOrganization and hands everything else to ServiceDeskUtil's
 * desk-wide site and technician lookups. Most parameters that name an account, site, user or
 * change are ignored, because there is only the one account; getAccountName treats its id as a
 * site id. The site and technician maps are returned as new HashMap or Hashtable copies, so
 * callers may change them without touching the maps ServiceDeskUtil returned.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * The accounts of a desk with no MSP licence: the one account of AccountDefinition holds every
 * site, requester and technician.
 */
public class AccountUtilStub {

    private static Logger logger = Logger.getLogger(AccountUtilStub.class.getName());

    // Accounts by id, with their names, in id order.
    public HashMap getAllAccounts() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
        // Inner join: an account with no SDOrganization row is left out, and each account's name
        // is taken from SDOrganization.
        query.addJoin(new Join("AccountDefinition", "SDOrganization", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        // The ascending ORG_ID order is what makes getMSPOrganization pick the lowest id.
        query.addSortColumn(new SortColumn(Column.getColumn("AccountDefinition", "ORG_ID"), true));
        DataObject accountDO = DataAccess.get(query);
        // A LinkedHashMap keeps the insertion order of the rows, even though the declared type is
        // HashMap.
        HashMap accounts = new java.util.LinkedHashMap();
        Iterator rows = accountDO.getRows("SDOrganization");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            accounts.put(row.get("ORG_ID"), row.get("NAME"));
        }
        return accounts;
    }

    // The one account of the desk.
    public Long getMSPOrganization() throws Exception {
        Iterator ids = getAllAccounts().keySet().iterator();
        // Returns the first key, which is the lowest ORG_ID, or null when no account row exists.
        return ids.hasNext() ? (Long) ids.next() : null;
    }

    public String getAccountName(Long accountId) throws Exception {
        return ServiceDeskUtil.getInstance().getSiteName(accountId);
    }

    public Long getMSPAccountId(String accountName) throws Exception {
        for (Object entry : getAllAccounts().entrySet()) {
            Map.Entry account = (Map.Entry) entry;
            // Matches the name ignoring case; a null stored name compares as the text "null", and
            // a null accountName matches nothing. The first match in id order wins, and the method
            // returns null when nothing matches.
            if (String.valueOf(account.getValue()).equalsIgnoreCase(accountName)) {
                return (Long) account.getKey();
            }
        }
        return null;
    }

    public Long getAccountForSite(Long siteId) throws Exception {
        // siteId is ignored, since every site belongs to the one account.
        return getMSPOrganization();
    }

    public Long getRequesterAccount(Long userId) throws Exception {
        return getMSPOrganization();
    }

    public Long getDefaultSiteForAccount(Long accountId) throws Exception {
        // accountId is ignored; the result is always the desk's default site.
        return ServiceDeskUtil.getInstance().getDefaultSiteId();
    }

    public Long getPointOfContactForAccount(Long accountId) throws Exception {
        DataObject accountDO = DataAccess.get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL));
        // Returns null when no AccountDefinition row has this ORG_ID.
        return accountDO.isEmpty() ? null : (Long) accountDO.getFirstValue("AccountDefinition", "POCID");
    }

    // The account managers (technicians with the SDAccountManager role) by id, with their names.
    public Hashtable getAccManagersForAccount(Long accountId) throws Exception {
        return new Hashtable(ServiceDeskUtil.getInstance().getTechsWithRole("SDAccountManager", "USER_ID"));
    }

    // Every technician of the desk serves the one account.
    public HashMap getAccountTechs(Long[] accountIds, Long userId) throws Exception {
        // Both arguments are ignored.
        return new HashMap(ServiceDeskUtil.getInstance().getAllTechnician());
    }

    public Vector getUserSites(Long userId) throws Exception {
        return ServiceDeskUtil.getInstance().getUserSiteMappingCache(userId);
    }

    // The sites of the account the user may see, by id with their names.
    public HashMap getSitesForAccount(Long accountId) throws Exception {
        return new HashMap(ServiceDeskUtil.getInstance().getAllActiveSites());
    }

    public HashMap getSitesForAccount(Long accountId, Long userId) throws Exception {
        HashMap sites = getSitesForAccount(accountId);
        // Only a user with restricted SDP_REQUEST access is narrowed, to the sites mapped to them.
        // retainAll on the copy's key set removes the other entries from that copy. A null userId
        // skips the filter and returns all active sites.
        if (userId != null && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", userId)) {
            sites.keySet().retainAll(ServiceDeskUtil.getInstance().getUserSiteMappingCache(userId));
        }
        return sites;
    }

    // Accounts here hold no parent account and no inactive state.
    public boolean isSubAccount(Long accountId) {
        return false;
    }

    public boolean isInactiveAccountChange(Long changeId) {
        return false;
    }
}
