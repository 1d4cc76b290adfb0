/*
 * Answers the MSP edition's account questions as a single-account desk. The account lookups return
 * the one organization from the AccountUtilStub that MSPFactory supplies. The two restriction
 * checks return true, and the validation and option-name methods pass their input back unchanged.
 * A few methods still read data: role ids from AaaRole, a site's Unassigned department, and the
 * sites referred through ServiceDeskUtil's site mapping. The only field is the logger.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The desk's account rules with no MSP licence: one account, so no request, problem, change or
 * asset is kept from another by its account.
 */
public class MSPDeskUtilStub {

    private static Logger logger = Logger.getLogger(MSPDeskUtilStub.class.getName());

    /**
     * Fetched from MSPFactory on each call instead of being kept in a field.
     */
    private AccountUtilStub accountUtil() {
        return MSPFactory.getAccountUtil();
    }

    /**
     * The request id is not used, so every request maps to the same organization; the three
     * lookups below ignore their argument in the same way.
     */
    public Long getWOAccountId(Long woId) throws Exception {
        return accountUtil().getMSPOrganization();
    }

    public Long getAccountIdForEmailAddresses(String addresses) throws Exception {
        return accountUtil().getMSPOrganization();
    }

    public Long getAccountIdForRequester(String address) throws Exception {
        return accountUtil().getMSPOrganization();
    }

    public Long getAccountIdFromQueueMail(String address) throws Exception {
        return accountUtil().getMSPOrganization();
    }

    public ArrayList getAccountsForTemplate(Long templateId, String module) throws Exception {
        // The keys of the all-accounts map, whatever the template or module.
        return new ArrayList(accountUtil().getAllAccounts().keySet());
    }

    // Problems, changes and incidents all share the one account.
    public boolean checkproblemchangeaccountrestriction(Long changeId, Long problemId) {
        return true;
    }

    public boolean checkproblemincidentaccountrestriction(Long problemId, Long incidentId) {
        return true;
    }

    public String[] validateChangeIncidentsAccountRestriction(Long changeId, String[] incidents) {
        // The same array comes back, with no incident dropped.
        return incidents;
    }

    // Every given asset (ci ids or resource ids) is shared with the one account.
    public Vector getSharedAssets(Long accountId, Object[] ciIds, Object[] resourceIds) {
        // The account id is not used; ci ids come first, then resource ids, and a null array adds
        // nothing.
        Vector shared = new Vector();
        if (ciIds != null) {
            shared.addAll(Arrays.asList(ciIds));
        }
        if (resourceIds != null) {
            shared.addAll(Arrays.asList(resourceIds));
        }
        return shared;
    }

    public Long getAccountManagersRoleId() throws Exception {
        return getRoleId("SDAccountManager");
    }

    public Long getPointOfContactRoleId() throws Exception {
        return getRoleId("SDPointOfContact");
    }

    private Long getRoleId(String roleName) throws Exception {
        DataObject roleDO = DataAccess.get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL));
        // Null when no role has that name; the first match when several do.
        return roleDO.isEmpty() ? null : (Long) roleDO.getFirstValue("AaaRole", "ROLE_ID");
    }

    // Option names and placeholders carry no account wording here.
    public String getOptionName(String optionName) {
        return optionName;
    }

    public HashMap getSCPPlaceholderMap(HashMap placeholders) {
        // The same map is returned, not a copy.
        return placeholders;
    }

    public HashMap getUserSites(Long userId) throws Exception {
        // Copied into a new HashMap, so changes the caller makes do not reach the map
        // ServiceDeskUtil returned.
        return new HashMap(ServiceDeskUtil.getInstance().getUserSites(userId));
    }

    public List<Long> getTechReferSites(Long techId, int configId) throws Exception {
        return getReferSites(techId, configId);
    }

    public List<Long> getTechAccountReferSites(Long techId, int configId) throws Exception {
        return getReferSites(techId, configId);
    }

    // The sites whose settings of the kind refer to the technician's sites.
    private List<Long> getReferSites(Long techId, int configId) throws Exception {
        // Drops null and repeated sites but keeps first-seen order. Technician sites referring to
        // 10, 10 and null give [10].
        ArrayList<Long> sites = new ArrayList<Long>();
        for (Object siteId : ServiceDeskUtil.getInstance().getUserSiteMappingCache(techId)) {
            Long referSite = ServiceDeskUtil.getInstance().getReferedSiteID((Long) siteId, configId);
            if (referSite != null && !sites.contains(referSite)) {
                sites.add(referSite);
            }
        }
        return sites;
    }

    // The department with no site of an account: sites here keep departments of their own.
    public Long getUnassignedDepartmentForSite(Long siteId) throws Exception {
        DataObject deptDO = DataAccess.get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), "Unassigned", QueryConstants.EQUAL, false)));
        // Null when the site has no department named Unassigned.
        return deptDO.isEmpty() ? null : (Long) deptDO.getFirstValue("DepartmentDefinition", "DEPTID");
    }

    public boolean hasPermissionToViewAssociatedBillingContract() throws Exception {
        // Both are needed: an MSP licence and the SDAccountManager role for the current user.
        return ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager");
    }

    // With one account there is no account scope to add to a project listing.
    public void modifyProjectScopeSQL(SelectQuery query, String module) {
        // The query is left unchanged; the call only logs the module.
        logger.log(Level.FINE, "No account scope for {0}", module);
    }

    public void handleConfigurationImport(Properties configuration) {
        // The configuration must not be null, since its keys are read for the log message.
        logger.log(Level.INFO, "No account settings to import: {0}", configuration.keySet());
    }
}
