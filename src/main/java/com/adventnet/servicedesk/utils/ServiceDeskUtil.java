/*
 * Gathers the service desk's common lookups behind one lazily created singleton, whose only
 * instance state is the cached system user id. Most methods query the persistence layer directly
 * through DataAccess, often with the private eq and firstValue helpers. The signed-in user comes
 * from the authentication credential on the thread, with MDHThreadLocal as the fallback, and role,
 * site and preference lookups build on that user id. Site restriction, user sites, groups,
 * notifications and messages are handed to HdServiceDeskUtil. GlobalConfig, groups, referred sites
 * and user details are cached through CacheUtil, licence checks read MDHLicense properties, and
 * getUtilClassInstance builds registered utilities by reflection.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import java.io.File;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.transaction.UserTransaction;
import org.apache.struts.action.ActionForm;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * The service desk's common helpers: the signed-in user and their roles, users, technicians and
 * sites, settings, the licence's editions and modules, the system and error logs, dates and
 * messages. HdServiceDeskUtil refines it for the help desk; the methods it refines are passed to
 * it from here.
 */
public class ServiceDeskUtil {

    private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());

    public static final String RELEASE_MODULE = "Release";

    // The help videos are served from the product's site, which is not reached here.
    public static final boolean IS_HELP_VIDEOS_ENABLED = Boolean.getBoolean("sdp.helpvideos.enabled");

    /**
     * This is a compile-time constant, so classes that read it get the value compiled in and must
     * be recompiled if it changes.
     */
    public static final boolean isIT360 = false;

    // The web application's directory, with a trailing separator.
    public static final String webContenPath = new File(System.getProperty("sdp.webapp", "src/main/webapp")).getAbsolutePath() + File.separator;

    // The requester home page built per portal, by portal id.
    public static final JSONObject zcRequesterHompage = new JSONObject();

    /**
     * These are SimpleDateFormat patterns used when the user has no DATE_FORMAT or
     * DATE_TIME_FORMAT preference: abbreviated month, unpadded day and four-digit year, plus a
     * 12-hour clock with an AM/PM marker in the time form.
     */
    private static final String DEFAULT_DATE_FORMAT = "MMM d, yyyy";
    private static final String DEFAULT_TIME_FORMAT = "MMM d, yyyy hh:mm a";

    private static ServiceDeskUtil instance = null;

    /**
     * getSystemUser fills this on the first successful lookup and keeps it for the singleton's
     * life. A null result is not kept, so the query repeats until the user exists.
     */
    private Long systemUserId = null;

    /**
     * Protected, so code outside this package and its subclasses must go through getInstance.
     */
    protected ServiceDeskUtil() throws Exception {
    }

    /**
     * The synchronized check creates exactly one instance, even when several threads make the
     * first call at once.
     */
    public static synchronized ServiceDeskUtil getInstance() throws Exception {
        if (instance == null) {
            instance = new ServiceDeskUtil();
        }
        return instance;
    }

    // The help desk's refinement, for the methods it overrides.
    private static HdServiceDeskUtil hd() throws Exception {
        return HdServiceDeskUtil.getInstance();
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /**
     * Loads every matching row but returns only the column of the first one, or null when nothing
     * matches. Which row comes first when several match is left to the persistence layer.
     */
    private static Object firstValue(String table, Criteria criteria, String column) throws Exception {
        DataObject dataObject = DataAccess.get(table, criteria);
        return dataObject.isEmpty() ? null : dataObject.getFirstValue(table, column);
    }

    // ---------------- the signed-in user ----------------

    public Long getUserId() {
        // The credential on the thread wins. The MDH thread value covers threads that have no
        // credential, or whose credential has no id, and the result is null when neither is set.
        Credential credential = AuthUtil.getUserCredential();
        if (credential != null && credential.getUserId() != null) {
            return credential.getUserId();
        }
        return MDHThreadLocal.getUserId();
    }

    // The user of the API request in progress, else the signed-in user.
    public Long getUserIdFromAPIContext() {
        Long userId = null;
        // APIContext is consulted only while an API request is in progress. In all other cases,
        // and when that request has no user, this falls back to getUserId.
        if (APIContext.getAPIRequest() != null) {
            userId = APIContext.getLoggedInUserId();
        }
        return userId != null ? userId : getUserId();
    }

    public Long getLoggedInUserID(HttpServletRequest request) {
        // getSession(false) never creates a session. The attribute goes through toString and
        // Long.valueOf, so a non-numeric value throws NumberFormatException instead of falling
        // back.
        if (request != null && request.getSession(false) != null && request.getSession(false).getAttribute("userID") != null) {
            return Long.valueOf(request.getSession(false).getAttribute("userID").toString());
        }
        return getUserId();
    }

    public String getLoginName() throws Exception {
        // The credential's login name avoids a query. Without it, the AaaLogin row of the resolved
        // user id supplies the name.
        Credential credential = AuthUtil.getUserCredential();
        if (credential != null && credential.getLoginName() != null) {
            return credential.getLoginName();
        }
        return getLoginNameFor(getUserId());
    }

    public String getUserName() throws Exception {
        return getUserName(getUserId());
    }

    public String getUserNameFromAPIContext() throws Exception {
        return getUserName(getUserIdFromAPIContext());
    }

    public String getUserType() throws Exception {
        return getUserType(getUserId());
    }

    public String getUserTypeFromAPIContext() throws Exception {
        return getUserType(getUserIdFromAPIContext());
    }

    // "Technician" for users of PortalTechnicians, else "Requester".
    public String getUserType(Long userId) throws Exception {
        // Any user with no PortalTechnicians row, including a null id, is reported as "Requester".
        return isTechnicianCheck(userId) ? "Technician" : "Requester";
    }

    public boolean isTechnician() throws Exception {
        return isTechnicianCheck(getUserId());
    }

    public boolean isTechnicianInAPIContext() throws Exception {
        return isTechnicianCheck(getUserIdFromAPIContext());
    }

    /**
     * With no signed-in user, isTechnician is false, so the caller counts as a requester.
     */
    public boolean isLoggedInUserRequester() throws Exception {
        return !isTechnician();
    }

    public boolean isTechnicianCheck(Long userId) throws Exception {
        if (userId == null) {
            return false;
        }
        // Only the existence of a row is tested. Nothing in PortalTechnicians, such as its status,
        // is checked.
        return !DataAccess.get("PortalTechnicians", eq("PortalTechnicians", "USERID", userId)).isEmpty();
    }

    // The roles of the signed-in user, as the sign-in put them in the thread.
    public ArrayList getRolesForUser() throws Exception {
        Credential credential = AuthUtil.getUserCredential();
        if (credential != null && credential.getRoles() != null) {
            // The roles are copied into a new list, so callers can change the result without
            // touching the credential.
            return new ArrayList(credential.getRoles());
        }
        return getRolesForUser(getUserId());
    }

    // The roles granted to the user's login.
    public ArrayList getRolesForUser(Long userId) throws Exception {
        ArrayList roles = new ArrayList();
        if (userId == null) {
            return roles;
        }
        // The joins run from the user's login to its account, its authorised roles and the role
        // rows. Each NAME read from AaaRole becomes an entry, and a user with no login or no roles
        // gets an empty list.
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaRole", "*"));
        query.setCriteria(eq("AaaLogin", "USER_ID", userId));
        Iterator rows = DataAccess.get(query).getRows("AaaRole");
        while (rows.hasNext()) {
            roles.add(((Row) rows.next()).get("NAME"));
        }
        return roles;
    }

    public boolean isUserContainsRole(String role) throws Exception {
        return getRolesForUser().contains(role);
    }

    public boolean isUserContainsRole(String role, Long userId) throws Exception {
        // For the signed-in user this goes through the credential-based overload, so roles already
        // loaded into the thread apply. Other users are read from the database.
        if (userId != null && userId.equals(getUserId())) {
            return isUserContainsRole(role);
        }
        return getRolesForUser(userId).contains(role);
    }

    // True when the user holds all the roles (shouldHaveAll) or any one of them.
    public boolean isUserContainsRole(String[] roles, Long userId, boolean shouldHaveAll) throws Exception {
        // A null id, or the signed-in user's id, uses the thread's roles. Example: roles {A, B}
        // with only A held gives false when all are required (B fails) and true for any (A
        // succeeds). An empty roles array returns shouldHaveAll itself.
        ArrayList userRoles = userId != null && !userId.equals(getUserId()) ? getRolesForUser(userId) : getRolesForUser();
        for (String role : roles) {
            boolean has = userRoles.contains(role);
            if (has && !shouldHaveAll) {
                return true;
            }
            if (!has && shouldHaveAll) {
                return false;
            }
        }
        return shouldHaveAll;
    }

    public boolean isUserContainsRoleInAPIContext(String role) throws Exception {
        return isUserContainsRole(role, getUserIdFromAPIContext());
    }

    // True when the API call runs as the system user (a scheduled or internal operation).
    public boolean isSystemUserInAPI() throws Exception {
        Long userId = getUserIdFromAPIContext();
        // False when no user can be resolved. Otherwise the id is compared with the cached system
        // user found by name.
        return userId != null && userId.equals(getSystemUser());
    }

    // The system user, named by getMandatoryUser.
    public Long getSystemUser() throws Exception {
        if (systemUserId == null) {
            // The system user is the AaaUser whose FIRST_NAME equals the mandatory user name. If
            // several match, the first row read is used.
            systemUserId = (Long) firstValue("AaaUser", eq("AaaUser", "FIRST_NAME", HdServiceDeskUtil.getMandatoryUser()), "USER_ID");
        }
        return systemUserId;
    }

    // The bot acts as the system user.
    public Long getZiaBotUser() throws Exception {
        return getSystemUser();
    }

    // Puts the credential of the user (login name and roles) in the current thread.
    public void loadTechCredentials(Long userId, String loginName) throws Exception {
        // The credential is set before the thread ids. After both, getUserId, getRolesForUser()
        // and getAccountId on this thread answer for this user without any request or session.
        AuthUtil.setUserCredential(new Credential(userId, loginName, getRolesForUser(userId)));
        MDHThreadLocal.setUserId(userId);
        MDHThreadLocal.setAccountId(getAccountIdForUser(userId));
        logger.log(Level.FINE, "Credential of {0} loaded", loginName);
    }

    // The login account (AaaAccount) of the signed-in user.
    public Long getAccountId() throws Exception {
        Long accountId = MDHThreadLocal.getAccountId();
        // The account cached on the thread wins. Without it, the account is found from the
        // signed-in user's login, and null comes back when there is no user.
        return accountId != null ? accountId : getAccountIdForUser(getUserId());
    }

    public Long getAccountIdForUser(Long userId) throws Exception {
        if (userId == null) {
            return null;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
        query.setCriteria(eq("AaaLogin", "USER_ID", userId));
        DataObject accountDO = DataAccess.get(query);
        // Joins the login to its account and takes the first ACCOUNT_ID. A user without a login
        // row gets null.
        return accountDO.isEmpty() ? null : (Long) accountDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
    }

    public static SDAuthorizationUtil getSDAuthorizationUtil() {
        // Static, so permission checks can be reached without getInstance. The returned object is
        // the help desk's authorisation utility.
        return HdSDAuthorizationUtil.getInstance();
    }

    // ---------------- users ----------------

    public String getUserName(Long userId) throws Exception {
        if (userId == null) {
            return null;
        }
        // FIRST_NAME is the display name that every name lookup in this class reads and matches.
        return (String) firstValue("AaaUser", eq("AaaUser", "USER_ID", userId), "FIRST_NAME");
    }

    public Long getUserID(String userName) throws Exception {
        // The name is matched against FIRST_NAME. With duplicate names, the first row read
        // supplies the id.
        return (Long) firstValue("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userName, QueryConstants.EQUAL, false), "USER_ID");
    }

    // A user of the name, the inactive ones too when asked.
    public Long getUserID(String userName, boolean includeInactive) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        // The left join keeps users without an SDUser row. When only active users are wanted,
        // though, those users drop out, because their null status cannot equal "ACTIVE".
        query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        Criteria criteria = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userName, QueryConstants.EQUAL, false);
        if (!includeInactive) {
            criteria = criteria.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL, false));
        }
        query.setCriteria(criteria);
        DataObject userDO = DataAccess.get(query);
        return userDO.isEmpty() ? null : (Long) userDO.getFirstValue("AaaUser", "USER_ID");
    }

    public Long getUserIdForName(String userName) throws Exception {
        return getUserID(userName);
    }

    // The user whose e-mail address it is.
    public Long getUserIdForMail(String emailId) throws Exception {
        if (emailId == null) {
            return null;
        }
        // The address is trimmed before matching. A user with several contact rows is found by any
        // of them.
        return (Long) firstValue("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailId.trim(), QueryConstants.EQUAL, false), "USER_ID");
    }

    // The users of the addresses, by address.
    public HashMap getUserIDforEmailIDList(Set emailIds) throws Exception {
        HashMap users = new HashMap();
        if (emailIds == null || emailIds.isEmpty()) {
            return users;
        }
        // One IN query covers all the addresses. Keys are the EMAILID values read back from the
        // rows, unknown addresses are simply absent, and an address shared by several users keeps
        // the last row read.
        Iterator rows = DataAccess.get("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailIds.toArray(), QueryConstants.IN, false)).getRows("AaaContactInfo");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            users.put(row.get("EMAILID"), row.get("USER_ID"));
        }
        return users;
    }

    public String getUserEMailID(Long userId) throws Exception {
        if (userId == null) {
            return null;
        }
        // Returns the first contact row's address, or null when the user has none.
        return (String) firstValue("AaaContactInfo", eq("AaaContactInfo", "USER_ID", userId), "EMAILID");
    }

    // The login name of the user, null when the user has no login.
    public String getLoginNameFor(Long userId) throws Exception {
        if (userId == null) {
            return null;
        }
        return (String) firstValue("AaaLogin", eq("AaaLogin", "USER_ID", userId), "NAME");
    }

    public String getDomainNameForLogin(String loginName) throws Exception {
        return (String) firstValue("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false), "DOMAINNAME");
    }

    public String getDomainNameForUserId(Long userId) throws Exception {
        return (String) firstValue("AaaLogin", eq("AaaLogin", "USER_ID", userId), "DOMAINNAME");
    }

    // The password of a login made for a new user (e.g. one added from a mail): a random one,
    // which the user replaces.
    public String getUserPassword() throws Exception {
        // Twelve random bytes encode to 16 URL-safe Base64 characters with no padding (12 × 4 / 3
        // = 16), so the password never contains '+', '/' or '='.
        byte[] bytes = new byte[12];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public Long getUserDeptID(Long userId) throws Exception {
        return DBUtilities.getInstance().getDepartmentOfRequester(userId);
    }

    // The user's manager role in the current portal (own, department, site ... requests).
    public Integer getManagerRole(Long userId) throws Exception {
        Criteria criteria = eq("UserManager", "USERID", userId);
        // The portal filter applies only when the thread names a help desk. Otherwise the first
        // UserManager row of the user, from any portal, supplies the role.
        if (MDHThreadLocal.getHelpdesk() != null) {
            criteria = criteria.and(eq("UserManager", "HELPDESKID", MDHThreadLocal.getHelpdesk()));
        }
        return (Integer) firstValue("UserManager", criteria, "MANAGERROLE");
    }

    // The user's rows (AaaUser, SDUser, contact) kept in the LRU cache.
    public DataObject getUserFromLRUCache(Long userId) throws Exception {
        // Entries are keyed by user id in the USER_DETAILS cache and registered with the four
        // tables the data object was built from. A miss builds the data object through
        // UserAdminUtil.
        DataObject userDO = (DataObject) CacheUtil.getFromLRUCache("USER_DETAILS", userId);
        if (userDO == null) {
            userDO = com.adventnet.servicedesk.setup.util.UserAdminUtil.getInstance().getUserDO(userId);
            List tables = Arrays.asList(new String[]{"AaaUser", "SDUser", "AaaContactInfo", "AaaUserContactInfo"});
            CacheUtil.addToLRUCache("USER_DETAILS", userId, userDO, tables);
        }
        return userDO;
    }

    // Active users by id, with their names.
    public Hashtable getAllUser() throws Exception {
        return hd().getAllUser();
    }

    public Hashtable getAllTechnician() throws Exception {
        return getAllTechnician((Long) null);
    }

    // Active technicians (of the site when given) by id, with their names.
    public Hashtable getAllTechnician(Long siteId) throws Exception {
        Hashtable technicians = new Hashtable();
        // A null site means no site filter. The limit -1 leaves the query without a range, so
        // every active technician is returned.
        Iterator rows = getTechnicianDO(null, siteId == null ? null : Collections.singletonList(siteId), -1).getRows("AaaUser");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            technicians.put(row.get("USER_ID"), row.get("FIRST_NAME"));
        }
        return technicians;
    }

    // Technicians whose names start with the search text, of the sites when given, in name order.
    public LinkedHashMap getAllTechnician(String searchText, List siteIds, Object excluded, Long limit) throws Exception {
        LinkedHashMap technicians = new LinkedHashMap();
        // A null limit means no range. Otherwise the first limit technicians in name order are
        // returned, and LinkedHashMap keeps that order.
        Iterator rows = getTechnicianDO(searchText, siteIds, limit == null ? -1 : limit.intValue()).getRows("AaaUser");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            technicians.put(row.get("USER_ID"), row.get("FIRST_NAME"));
        }
        return technicians;
    }

    private DataObject getTechnicianDO(String searchText, List siteIds, int limit) throws Exception {
        // Starts from PortalTechnicians, so only technicians are listed. The left join to SDUser
        // keeps technicians without an SDUser row, and the status test counts a null status as
        // active.
        SelectQuery query = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
        query.addJoin(new Join("PortalTechnicians", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        Criteria criteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL, false)
                .or(new Criteria(Column.getColumn("SDUser", "STATUS"), null, QueryConstants.EQUAL));
        // The trimmed search text is a prefix match on FIRST_NAME. Blank text adds no filter.
        if (searchText != null && searchText.trim().length() > 0) {
            criteria = criteria.and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchText.trim(), QueryConstants.STARTS_WITH, false));
        }
        // The inner join to UserSiteMapping exists only when sites are given, so technicians
        // mapped to none of them drop out. An empty list adds no site filter at all and returns
        // every technician.
        if (siteIds != null && !siteIds.isEmpty()) {
            query.addJoin(new Join("AaaUser", "UserSiteMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
            criteria = criteria.and(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteIds.toArray(), QueryConstants.IN));
        }
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        // Range(1, limit) keeps the first limit rows after the name sort. A zero or negative limit
        // returns everything.
        if (limit > 0) {
            query.setRange(new Range(1, limit));
        }
        return DataAccess.get(query);
    }

    // Technicians of the site's groups and of the site, by id with their names.
    public Map getTechniciansForSite(Long siteId) throws Exception {
        return getAllTechnician(siteId);
    }

    // Technicians who may see every site (no site mapping), by id with their names.
    public HashMap getSDAllAccessTechnicians(Object unused) throws Exception {
        // A technician with no UserSiteMapping rows counts as all-access. Each technician costs
        // one extra mapping query.
        HashMap technicians = new HashMap();
        Iterator rows = getTechnicianDO(null, null, -1).getRows("AaaUser");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Long userId = (Long) row.get("USER_ID");
            if (getUserSiteMappingCache(userId).isEmpty()) {
                technicians.put(userId, row.get("FIRST_NAME"));
            }
        }
        return technicians;
    }

    // The technicians the user may pick (all of them for a user with no site restriction).
    public ArrayList getAllAssociatedTechnicians(Long userId, String purpose) throws Exception {
        logger.log(Level.FINE, "Technicians associated with {0} for {1}", new Object[]{userId, purpose});
        // Restriction is always tested for the SDP_REQUEST module; purpose only appears in the
        // log. An unrestricted user gets every active technician.
        if (!isRestrictedAccess("SDP_REQUEST", userId)) {
            return new ArrayList(getAllTechnician().keySet());
        }
        // A restricted user gets the technicians mapped to any of their sites. If the user has no
        // sites, the empty list adds no site filter, so every technician is returned.
        return new ArrayList(getAllTechnician(null, getUserSiteMappingCache(userId), null, null).keySet());
    }

    public ArrayList getGroupsForTechnician(Long techId) throws Exception {
        return hd().getGroupsForTechnician(techId);
    }

    // The technicians holding the role, by id with their names (by name with their ids when the
    // key is a name column).
    public HashMap getTechsWithRole(String role, String key) throws Exception {
        HashMap technicians = new HashMap();
        // The role is looked up by its exact name, and an unknown role gives an empty map.
        Long roleId = (Long) firstValue("AaaRole", eq("AaaRole", "NAME", role), "ROLE_ID");
        if (roleId == null) {
            return technicians;
        }
        // Any key containing "NAME" in any case, such as "FIRST_NAME", turns the map to name → id.
        // Technicians who share a name then keep only the last id read.
        boolean byName = key != null && key.toUpperCase().contains("NAME");
        for (Object entry : getUsersforRole(roleId, null).entrySet()) {
            Long userId = (Long) ((Map.Entry) entry).getKey();
            // Users of the role who are not technicians are skipped, at one PortalTechnicians
            // query per user.
            if (isTechnicianCheck(userId)) {
                if (byName) {
                    technicians.put(((Map.Entry) entry).getValue(), userId);
                } else {
                    technicians.put(userId, ((Map.Entry) entry).getValue());
                }
            }
        }
        return technicians;
    }

    // The users holding the role of the id, by id with their names, in name order.
    public LinkedHashMap getUsersforRole(Long roleId, HttpServletRequest request) throws Exception {
        // The same login chain as getRolesForUser is walked in reverse, from the authorised role
        // to the users holding it, sorted by FIRST_NAME. The LinkedHashMap keeps that order.
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
        query.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        query.setCriteria(eq("AaaAuthorizedRole", "ROLE_ID", roleId));
        query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        LinkedHashMap users = new LinkedHashMap();
        Iterator rows = DataAccess.get(query).getRows("AaaUser");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            users.put(row.get("USER_ID"), row.get("FIRST_NAME"));
        }
        return users;
    }

    // The queue-technician rows.
    public DataObject getQueueTechnicianCache() throws Exception {
        // A null criteria reads the whole Queue_Technician table.
        return DataAccess.get("Queue_Technician", (Criteria) null);
    }

    // The name and address mail of the group goes out with, as one table of SENDERNAME and
    // REPLYADDRESS: the group's name and mail address, else the sender address of the settings.
    public Vector getSenderDetails(Long queueId) throws Exception {
        // Hashtable rejects null values, so a missing name or address is left out instead of
        // stored. Example: a group with no Queue_Email row yields its QUEUENAME with the
        // FROMEMAILID setting as REPLYADDRESS.
        Hashtable details = new Hashtable();
        // A null group skips both queries, so only the settings' sender address can fill the
        // table.
        Object name = queueId == null ? null : firstValue("QueueDefinition", eq("QueueDefinition", "QUEUEID", queueId), "QUEUENAME");
        Object address = queueId == null ? null : firstValue("Queue_Email", eq("Queue_Email", "QUEUEID", queueId), "EMAIL");
        if (address == null) {
            address = GlobalConfigUtil.getInstance().getGlobalConfigValue("FROMEMAILID", "OutgoingMailServer");
        }
        if (name != null) {
            details.put("SENDERNAME", name);
        }
        if (address != null) {
            details.put("REPLYADDRESS", address);
        }
        Vector sender = new Vector();
        sender.add(details);
        return sender;
    }

    // Groups' rows, from the cache when held.
    public DataObject getAllQueuesDOFromCache() throws Exception {
        List tables = Collections.singletonList("QueueDefinition");
        // The QUEUEDEF_DO entry is tied to QueueDefinition. A miss reads the whole table and
        // stores it for later calls.
        DataObject queueDO = (DataObject) CacheUtil.getFromCache("QUEUEDEF_DO", tables, true);
        if (queueDO == null) {
            queueDO = DataAccess.get("QueueDefinition", (Criteria) null);
            CacheUtil.addToCache("QUEUEDEF_DO", queueDO, tables);
        }
        return queueDO;
    }

    // ---------------- sites ----------------

    // Sites are in use once a site besides the default one is defined.
    public boolean isSiteEnabled() throws Exception {
        Long defaultSite = getDefaultSiteId();
        // Rows with ISDELETED null count as not deleted. Example: with only the default site
        // defined, the query excludes it, finds nothing and returns false. With no sites at all,
        // it also returns false.
        Criteria criteria = new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL)
                .or(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), null, QueryConstants.EQUAL));
        if (defaultSite != null) {
            criteria = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), defaultSite, QueryConstants.NOT_EQUAL).and(criteria);
        }
        return !DataAccess.get("SiteDefinition", criteria).isEmpty();
    }

    // The site named "Default Site", else the first site defined.
    public Long getDefaultSiteId() throws Exception {
        // A site named "Default Site" wins. Otherwise the site with the smallest SITEID, via an
        // ascending sort and Range(1, 1), is the default, and null comes back when no site exists.
        Long siteId = getSiteId("Default Site");
        if (siteId != null) {
            return siteId;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("SiteDefinition"));
        query.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        query.addSortColumn(new SortColumn(Column.getColumn("SiteDefinition", "SITEID"), true));
        query.setRange(new Range(1, 1));
        DataObject siteDO = DataAccess.get(query);
        return siteDO.isEmpty() ? null : (Long) siteDO.getFirstValue("SiteDefinition", "SITEID");
    }

    private DataObject getSitesDO(boolean withDeleted) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SiteDefinition"));
        // Site ids are organisation ids, so the inner join pairs each site with its SDOrganization
        // row. A site without one is not listed.
        query.addJoin(new Join("SiteDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        if (!withDeleted) {
            query.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL)
                    .or(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), null, QueryConstants.EQUAL)));
        }
        // Sorting by organisation name gives every site map built from this query its name order.
        query.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
        return DataAccess.get(query);
    }

    private HashMap getSiteNames(boolean withDeleted) throws Exception {
        // The LinkedHashMap, declared as a HashMap, keeps the query's name order for the lists
        // shown to users.
        HashMap sites = new LinkedHashMap();
        Iterator rows = getSitesDO(withDeleted).getRows("SDOrganization");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            sites.put(row.get("ORG_ID"), row.get("NAME"));
        }
        return sites;
    }

    // Sites not deleted, by id with their names.
    public HashMap getAllSite() throws Exception {
        return getSiteNames(false);
    }

    public Map getAllSite(boolean withDeleted) throws Exception {
        return getSiteNames(withDeleted);
    }

    public HashMap getAllActiveSites() throws Exception {
        return getSiteNames(false);
    }

    // The sites the user may pick whose names start with the search text, at most limit of them.
    public Map getAllSitesToSelect(Long userId, int limit, String searchText, Object unused, boolean activeOnly) throws Exception {
        Map sites = new LinkedHashMap();
        // Restricted users choose only from getUserSites. Others choose from every site, and
        // activeOnly false also includes deleted ones.
        Map candidates = isRestrictedAccess("SDP_REQUEST", userId) ? getUserSites(userId) : getSiteNames(!activeOnly);
        for (Object entry : candidates.entrySet()) {
            Map.Entry site = (Map.Entry) entry;
            String name = String.valueOf(site.getValue());
            // A null search text matches every site. Otherwise the match is a case-insensitive
            // prefix test on the name.
            if (searchText == null || name.toLowerCase().startsWith(searchText.toLowerCase())) {
                sites.put(site.getKey(), site.getValue());
            }
            // The limit is checked after each match, so a limit of 5 stops after the fifth match.
            // A limit of zero or below never stops the loop.
            if (limit > 0 && sites.size() >= limit) {
                break;
            }
        }
        return sites;
    }

    public boolean isActiveSite(Long siteId) throws Exception {
        // Each call reloads every active site. A null id or a deleted site gives false.
        return siteId != null && getAllActiveSites().containsKey(siteId);
    }

    public String getSiteName(Long siteId) throws Exception {
        if (siteId == null) {
            return null;
        }
        return (String) firstValue("SDOrganization", eq("SDOrganization", "ORG_ID", siteId), "NAME");
    }

    public Long getSiteId(String siteName) throws Exception {
        if (siteName == null) {
            return null;
        }
        // Several organisations may share the name, and only one that also has a SiteDefinition
        // row counts as a site. Each candidate costs one extra query, and a name with no site
        // gives null.
        Iterator rows = DataAccess.get("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "NAME"), siteName, QueryConstants.EQUAL, false)).getRows("SDOrganization");
        while (rows.hasNext()) {
            Long orgId = (Long) ((Row) rows.next()).get("ORG_ID");
            if (!DataAccess.get("SiteDefinition", eq("SiteDefinition", "SITEID", orgId)).isEmpty()) {
                return orgId;
            }
        }
        return null;
    }

    // The site's rows (SDOrganization and SiteDefinition).
    public DataObject getSiteDetails(Long siteId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SDOrganization"));
        // The left join returns the organisation row even when no SiteDefinition row exists for
        // it.
        query.addJoin(new Join("SDOrganization", "SiteDefinition", new String[]{"ORG_ID"}, new String[]{"SITEID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        query.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        query.setCriteria(eq("SDOrganization", "ORG_ID", siteId));
        return DataAccess.get(query);
    }

    public Hashtable getOrganizationDetails(Long orgId) throws Exception {
        Hashtable details = new Hashtable();
        Row row = DataAccess.get("SDOrganization", eq("SDOrganization", "ORG_ID", orgId)).getFirstRow("SDOrganization");
        if (row != null) {
            // Only non-null columns are copied, because Hashtable rejects null values. An unknown
            // id gives an empty table.
            for (Object column : row.getColumns()) {
                if (row.get((String) column) != null) {
                    details.put(column, row.get((String) column));
                }
            }
        }
        return details;
    }

    // The site of the user (the first one mapped); -1 for a user without a site (callers compare
    // the answer with -1L).
    public Long getUserSite(Long userId) throws Exception {
        Vector sites = getUserSiteMappingCache(userId);
        return sites.isEmpty() ? Long.valueOf(-1L) : (Long) sites.get(0);
    }

    public Long getRequesterSite(Long userId) throws Exception {
        // Users with no site mapping take their department's site. The result is then null rather
        // than -1 when they have no department or the department has no site.
        Long siteId = getUserSite(userId);
        if (siteId == null || siteId.longValue() == -1L) {
            Long deptId = getUserDeptID(userId);
            siteId = deptId == null ? null : getSiteOfDepartment(deptId);
        }
        return siteId;
    }

    // The ids of the sites mapped to the user.
    public Vector getUserSiteMappingCache(Long userId) throws Exception {
        Vector sites = new Vector();
        if (userId == null) {
            return sites;
        }
        // Each call reads UserSiteMapping afresh, dropping null and repeated site ids. A null user
        // gives an empty vector.
        Iterator rows = DataAccess.get("UserSiteMapping", eq("UserSiteMapping", "USERID", userId)).getRows("UserSiteMapping");
        while (rows.hasNext()) {
            Object siteId = ((Row) rows.next()).get("SITEID");
            if (siteId != null && !sites.contains(siteId)) {
                sites.add(siteId);
            }
        }
        return sites;
    }

    public ArrayList getTechSiteIDs(Long userId) throws Exception {
        return new ArrayList(getUserSiteMappingCache(userId));
    }

    public Map getUserSites(Long userId) throws Exception {
        return hd().getUserSites(userId);
    }

    public Vector getSites(Long userId) throws Exception {
        return hd().getSites(userId);
    }

    // The ids of the sites the user sees in the module: every site unless restricted to theirs.
    public Vector getSites(Long userId, String module) throws Exception {
        return new Vector(getUserSites(userId, module).keySet());
    }

    // The sites the user sees in the module, by id with their names.
    public Map getUserSites(Long userId, String module) throws Exception {
        // Unrestricted users see every active site.
        HashMap allSites = getAllActiveSites();
        if (!isRestrictedAccess(module, userId)) {
            return allSites;
        }
        Map sites = new LinkedHashMap();
        // Restricted users see only their mapped sites that are still active, in mapping order.
        // Deleted mapped sites drop out.
        for (Object siteId : getUserSiteMappingCache(userId)) {
            if (allSites.containsKey(siteId)) {
                sites.put(siteId, allSites.get(siteId));
            }
        }
        return sites;
    }

    // The user's sites, with the sites they may only refer to when asked.
    public Vector getSites(Long userId, String module, boolean withDeleted) throws Exception {
        Vector sites = getSites(userId);
        if (withDeleted) {
            // With deleted sites asked for, mapped sites missing from the help desk's list,
            // deleted ones included, are appended. The mapping is re-read for every site.
            for (Object siteId : getSiteNames(true).keySet()) {
                if (!sites.contains(siteId) && getUserSiteMappingCache(userId).contains(siteId)) {
                    sites.add(siteId);
                }
            }
        }
        return sites;
    }

    public Long getSiteOfDepartment(Long deptId) throws Exception {
        return DBUtilities.getInstance().getSiteOfDepartment(deptId);
    }

    public boolean isUserCanAccessSite(long siteId) throws Exception {
        // Unrestricted users may access any site id. Restricted users need the site among their
        // mappings.
        return !isRestrictedAccess("SDP_REQUEST", getUserId()) || getUserSiteMappingCache(getUserId()).contains(Long.valueOf(siteId));
    }

    // A site admin may configure the site only when it is one of theirs.
    public boolean isUserPermittedForSite(String siteId, String module) throws Exception {
        // SDAdmin passes for any site.
        if (isUserContainsRole("SDAdmin")) {
            return true;
        }
        logger.log(Level.FINE, "Site permission for {0} in {1}", new Object[]{siteId, module});
        // Site ids arrive as text, so the literal "null" is refused like a real null. Any other
        // non-numeric text throws NumberFormatException.
        return siteId != null && !"null".equals(siteId) && getUserSiteMappingCache(getUserId()).contains(Long.valueOf(siteId));
    }

    public boolean doesUserHaveSiteRestriction() throws Exception {
        return isRestrictedAccess();
    }

    public boolean isRestrictedAccess() throws Exception {
        return hd().isRestrictedAccess();
    }

    public boolean isRestrictedAccess(String module) throws Exception {
        return hd().isRestrictedAccess(module);
    }

    public boolean isRestrictedAccess(String module, Long userId) throws Exception {
        return hd().isRestrictedAccess(module, userId);
    }

    // Rows of the site column in the user's sites (and, when asked, in no site).
    public Criteria getSiteCriteria(Long userId, String tableAlias, String siteColumn, String module, boolean notInAnySite) throws Exception {
        // Example: sites [3, 5] with notInAnySite true give SITEID IN (3, 5) OR SITEID IS NULL. A
        // user with no sites always gets only SITEID IS NULL, whatever notInAnySite says.
        Vector sites = getUserSiteMappingCache(userId);
        Criteria criteria = sites.isEmpty() ? null : new Criteria(Column.getColumn(tableAlias, siteColumn), sites.toArray(), QueryConstants.IN);
        if (notInAnySite || criteria == null) {
            Criteria noSite = new Criteria(Column.getColumn(tableAlias, siteColumn), null, QueryConstants.EQUAL);
            criteria = criteria == null ? noSite : criteria.or(noSite);
        }
        logger.log(Level.FINE, "Site criteria of {0} for {1}: {2}", new Object[]{userId, module, criteria});
        return criteria;
    }

    public Criteria getSiteCriteria(Long userId, String tableAlias, String siteColumn, String module) throws Exception {
        // The ViewRequestsNotInAnySite role decides whether rows with no site are included.
        return getSiteCriteria(userId, tableAlias, siteColumn, module, isUserContainsRole("ViewRequestsNotInAnySite", userId));
    }

    // Restricts the listing to the user's sites when the user is restricted to them.
    public void addSiteCriteria(SelectQuery query, Criteria criteria, Long userId, String tableName, boolean notInAnySite) throws Exception {
        // The query's criteria is always replaced. Unrestricted users get the given criteria
        // unchanged, which may be null and so clears any filter.
        Criteria result = criteria;
        if (isRestrictedAccess("SDP_REQUEST", userId)) {
            Criteria siteCriteria = getSiteCriteria(userId, tableName, "SITEID", "SDP_REQUEST", notInAnySite);
            result = result == null ? siteCriteria : result.and(siteCriteria);
        }
        query.setCriteria(result);
    }

    // The groups of a technician restricted to their sites.
    public Criteria getQueueCritForSiteRestrictedTech(Long userId) throws Exception {
        // Even with notInAnySite false, a technician with no site mappings gets the groups with no
        // site (SITEID IS NULL).
        return getSiteCriteria(userId, "QueueDefinition", "SITEID", "SDP_REQUEST", false);
    }

    // The site whose settings of the kind (configId) the site uses; the site itself when it keeps its own.
    public Long getReferedSiteID(Long siteId, int configId) throws Exception {
        if (siteId == null) {
            return null;
        }
        // There is one SiteConfigSettings row per site and kind. No row, or a null
        // REFER_TO_SITE_ID, means the site keeps its own settings.
        Criteria criteria = eq("SiteConfigSettings", "SITEID", siteId).and(eq("SiteConfigSettings", "CONFIGID", Integer.valueOf(configId)));
        Long referSite = (Long) firstValue("SiteConfigSettings", criteria, "REFER_TO_SITE_ID");
        // Only one hop is followed: if A refers to B and B refers to C, A's answer is B.
        return referSite != null ? referSite : siteId;
    }

    public Long getReferedSiteID(Long siteId, Integer configId) throws Exception {
        // A null configId throws NullPointerException when it is unboxed.
        return getReferedSiteID(siteId, configId.intValue());
    }

    // The sites that keep their own settings of the kind (refer to no other site), by id with their names.
    public HashMap getPureReferedSites(int configId) throws Exception {
        // Answers are cached per config kind. They are registered with the three tables they
        // depend on, so later calls skip the per-site lookups.
        HashMap sites = (HashMap) CacheUtil.getFromCache("REFERSITELIST", Integer.valueOf(configId));
        if (sites != null) {
            return sites;
        }
        sites = new HashMap();
        for (Object entry : getAllSite().entrySet()) {
            Map.Entry site = (Map.Entry) entry;
            // A site is pure when its referred site is itself. Example: site 4 with no
            // SiteConfigSettings row for the kind refers to 4, so it is listed.
            if (site.getKey().equals(getReferedSiteID((Long) site.getKey(), configId))) {
                sites.put(site.getKey(), site.getValue());
            }
        }
        CacheUtil.addToCache("REFERSITELIST", Integer.valueOf(configId), sites, Arrays.asList(new String[]{"SiteConfigSettings", "SiteDefinition", "SDOrganization"}));
        return sites;
    }

    public HashMap getPureReferedSites(Integer configId) throws Exception {
        return getPureReferedSites(configId.intValue());
    }

    // The ids of the sites that refer their settings of the kind to another site.
    public Object[] getPureReferedSitesDC(Integer configId) throws Exception {
        ArrayList referring = new ArrayList();
        for (Object siteId : getAllSite().keySet()) {
            // The pure-site map is fetched for every site, but only the first fetch computes it;
            // later ones come from the cache.
            if (!getPureReferedSites(configId).containsKey(siteId)) {
                referring.add(siteId);
            }
        }
        return referring.toArray();
    }

    // A sub-query of the sites that refer their settings of the kind to the site.
    public DerivedColumn getAllReferSiteToParentSiteDC(Long siteId, int configId) throws Exception {
        // The sub-query selects the SITEID of every site whose row for the kind names this site as
        // its reference. Sites are matched one hop only, and the site itself appears only if its
        // own row refers to it.
        SelectQuery query = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
        query.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITEID"));
        query.setCriteria(eq("SiteConfigSettings", "REFER_TO_SITE_ID", siteId).and(eq("SiteConfigSettings", "CONFIGID", Integer.valueOf(configId))));
        return new DerivedColumn("REFERSITES", query);
    }

    // Groups of each site: {siteId, or "0" for groups of no site: [siteName, {groupId: [groupName]}]}.
    public JSONObject getSiteGroupModel() throws Exception {
        // The help desk's JSON carries one object of groups per site, keyed by site id, under the
        // first element of QueueOfSites.
        JSONObject queuesOfSites = new JSONObject(hd().getQueuesForSitesAsJSONString()).getJSONArray("QueueOfSites").getJSONObject(0);
        JSONObject siteGroupModel = new JSONObject();
        for (String siteId : queuesOfSites.keySet()) {
            JSONObject queues = queuesOfSites.getJSONObject(siteId);
            JSONObject groups = new JSONObject();
            for (String groupId : queues.keySet()) {
                // Each group's value is wrapped in a one-element array. Example: {"3": {"11":
                // "Network"}} becomes {"3": [siteName, {"11": ["Network"]}]}.
                groups.put(groupId, new JSONArray().put(queues.get(groupId)));
            }
            // The key "null" holds groups with no site. They are moved to key "0" with an empty
            // site name.
            boolean noSite = "null".equals(siteId);
            String siteName = noSite ? "" : getSiteName(Long.valueOf(siteId));
            // groups of a site that is not defined are left out
            if (siteName != null) {
                siteGroupModel.put(noSite ? "0" : siteId, new JSONArray().put(siteName).put(groups));
            }
        }
        return siteGroupModel;
    }

    public String getQueuesForSitesAsJSONString() throws Exception {
        return hd().getQueuesForSitesAsJSONString();
    }

    // The operational hours of the site.
    public DataObject getOperationalDaysDO(Long siteId) throws Exception {
        return DataAccess.get("OperationalHoursDef", eq("OperationalHoursDef", "SITEID", siteId));
    }

    // Sites here keep no time zone of their own: the server's applies.
    public TimeZone getTimeZone(Long siteId) throws Exception {
        return TimeZone.getDefault();
    }

    public DataObject getDepartmentDO() throws Exception {
        return DataAccess.get("DepartmentDefinition", (Criteria) null);
    }

    // ---------------- settings ----------------

    // The GlobalConfig rows, from the cache when held.
    public DataObject getGlobalConfigCache() throws Exception {
        List tables = Collections.singletonList("GlobalConfig");
        // The whole GlobalConfig table is cached as one data object, and lookups filter it in
        // memory.
        DataObject configDO = (DataObject) CacheUtil.getFromCache("GLOBALCONFIG_DO", tables, false);
        if (configDO == null) {
            configDO = DataAccess.get("GlobalConfig", (Criteria) null);
            CacheUtil.addToCache("GLOBALCONFIG_DO", configDO, tables);
        }
        return configDO;
    }

    public String getGlobalConfigParamValue(String category, String parameter) throws Exception {
        Criteria criteria = eq("GlobalConfig", "CATEGORY", category).and(eq("GlobalConfig", "PARAMETER", parameter));
        // getRow filters the cached data object with the criteria, so a cache hit costs no query.
        // The first matching row supplies PARAMVALUE.
        Row row = getGlobalConfigCache().getRow("GlobalConfig", criteria);
        return row == null ? null : (String) row.get("PARAMVALUE");
    }

    public boolean getGlobalConfigParamValueAsBooleanLiteral(String category, String parameter) throws Exception {
        // Only "true", in any case, gives true. A missing row or any other text gives false.
        return "true".equalsIgnoreCase(getGlobalConfigParamValue(category, parameter));
    }

    public void addOrUpdateGlobalConfig(String category, String parameter, String value) throws Exception {
        // GlobalConfigUtil takes the parameter before the category, the reverse of this method's
        // order.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(parameter, category, value);
    }

    private String getConfig(String category, String parameter, String defaultValue) throws Exception {
        String value = getGlobalConfigParamValue(category, parameter);
        // The default applies only when there is no row. An empty stored value is returned as it
        // is.
        return value != null ? value : defaultValue;
    }

    public String getAttachmentConfigParamValue(String parameter) throws Exception {
        return getGlobalConfigParamValue("AttachmentConfig", parameter);
    }

    // Whether a closed request may be reopened by its requester ("true"/"false").
    public String getReqReOpenOption() throws Exception {
        return getConfig("RequestReOpen", "REQUESTER_CAN_REOPEN", "true");
    }

    // Until when a closed request may be reopened ("Always", "Never" or a number of days).
    public String getGlobalReqReOpenOption() throws Exception {
        return getConfig("RequestReOpen", "REOPEN_OPTION", "Always");
    }

    public String getReOpenAgingConf() throws Exception {
        // The default "0" is returned as text when no reopen day count is stored.
        return getConfig("RequestReOpen", "REOPEN_DAYS", "0");
    }

    public String getShowApprovalTab() throws Exception {
        return getConfig("SelfService", "SHOW_APPROVAL_TAB", "false");
    }

    public boolean isMandateApprovalComments() throws Exception {
        return getGlobalConfigParamValueAsBooleanLiteral("ApprovalAction", "MandateComments");
    }

    public boolean isHtmlEnabledForNotification() throws Exception {
        return hd().isHtmlEnabledForNotification();
    }

    public boolean isIntelligentNotificationEnabled() throws Exception {
        return getGlobalConfigParamValueAsBooleanLiteral("Notification", "IntelligentNotification");
    }

    // An outgoing mail server is configured when its host is set.
    public boolean isOutgoingMailConfigured() throws Exception {
        // A host that is only whitespace counts as not configured.
        String server = getGlobalConfigParamValue("OutgoingMailServer", "SERVERNAME");
        return server != null && server.trim().length() > 0;
    }

    // The number of characters of a description kept in lists and notifications.
    public int getDescriptionSize() throws Exception {
        // The trimmed value is parsed as an integer, so a non-numeric setting throws
        // NumberFormatException. With no row the size is 1000.
        return Integer.parseInt(getConfig("Notification", "DescriptionSize", "1000").trim());
    }

    public int getConvNotifDesecriptionSize() throws Exception {
        return Integer.parseInt(getConfig("Notification", "ConversationDescriptionSize", "1000").trim());
    }

    // The first day of the week as its number, 0 for Sunday (the dashboard adds 1 for Calendar's day constants).
    public String getWeekStartDay() throws Exception {
        return getConfig("OperationalHours", "WeekStartDay", "0");
    }

    public String getDefaultCurrency() throws Exception {
        return getConfig("Currency", "DefaultCurrency", "$");
    }

    // The languages offered to users: {"selected": [...]}.
    public String getSelectedLanguages() throws Exception {
        // The default is built on every call and gives {"selected":["en"]}.
        return getConfig("Localization", "SelectedLanguages", new JSONObject().put("selected", new JSONArray().put("en")).toString());
    }

    public boolean isCTIEnabled() throws Exception {
        return getGlobalConfigParamValueAsBooleanLiteral("Telephony", "CTIEnabled");
    }

    public boolean isPageScriptEnabled() throws Exception {
        return getGlobalConfigParamValueAsBooleanLiteral("PageScript", "Enabled");
    }

    public boolean isSignoffEnabled() throws Exception {
        return getGlobalConfigParamValueAsBooleanLiteral("ChangeSignoff", "Enabled");
    }

    public boolean isDynamicUserLoginEnabled() throws Exception {
        return getGlobalConfigParamValueAsBooleanLiteral("DynamicUserAddition", "LoginEnabled");
    }

    public boolean isCustomTriggerEmptyCritAllowed(String module) throws Exception {
        return getGlobalConfigParamValueAsBooleanLiteral("CustomTrigger", "EmptyCriteria_" + module);
    }

    public boolean showProjAssociationtoRequester() throws Exception {
        return getGlobalConfigParamValueAsBooleanLiteral("SelfService", "SHOW_PROJECT_ASSOCIATION");
    }

    public boolean showUnapprovedRequesterInfo() throws Exception {
        return getGlobalConfigParamValueAsBooleanLiteral("SelfService", "SHOW_UNAPPROVED_REQUESTER_INFO");
    }

    public String showTask() throws Exception {
        return getConfig("SelfService", "SHOW_TASK", "false");
    }

    // The settings a site administrator may change, by number (2: holidays ...).
    public HashSet getSiteAdminPermittedSettings() throws Exception {
        HashSet permitted = new HashSet();
        String value = getGlobalConfigParamValue("SiteAdmin", "PermittedSettings");
        if (value != null) {
            // Example: "2, 5,,7" gives {2, 5, 7}. Blank entries are skipped, but a non-numeric
            // entry throws NumberFormatException.
            for (String setting : value.split(",")) {
                if (setting.trim().length() > 0) {
                    permitted.add(Integer.valueOf(setting.trim()));
                }
            }
        }
        return permitted;
    }

    // ---------------- the licence ----------------

    public Properties getLicenseProperties() {
        return licenseProps();
    }

    // The properties of the installed licence; empty properties mean no licence, so every check refuses.
    private static Properties licenseProps() {
        return MDHLicense.getInstance().getLicenseProps();
    }

    // The edition of the installed licence (none is installed: null).
    public String getLicenseType() {
        return licenseProps().getProperty("LicenseType");
    }

    // A module is enabled when the licence lists it.
    public boolean isModuleEnabled(String module) throws Exception {
        // The licence property must read "true" in any case. A module the licence does not name is
        // disabled.
        return "true".equalsIgnoreCase(getLicenseProperties().getProperty(module));
    }

    public static boolean isMSPLicense() {
        // These checks are static so they can run without getInstance. An uninstalled licence has
        // no LicenseType, so every one of them is false.
        return "MSP".equalsIgnoreCase(licenseProps().getProperty("LicenseType"));
    }

    public static boolean isSCPLicense() {
        return "SCP".equalsIgnoreCase(licenseProps().getProperty("LicenseType"));
    }

    public static boolean isMSPOrSCP() {
        return isMSPLicense() || isSCPLicense();
    }

    public boolean isMSPBuild() throws Exception {
        return isMSPLicense();
    }

    public boolean isAssetBuild() throws Exception {
        return "AssetExplorer".equalsIgnoreCase(getLicenseType());
    }

    public boolean isServiceDeskBuild() throws Exception {
        // Example: an SCP licence is neither MSP nor AssetExplorer, so it counts as a service desk
        // build. So does having no licence at all.
        return !isMSPBuild() && !isAssetBuild();
    }

    public boolean isAwsInstance() throws Exception {
        // Only the key's presence counts, so every HostedType value, AWS_PAYG included, gives
        // true.
        return getLicenseProperties().containsKey("HostedType");
    }

    public boolean isAwsPAYGInstance() throws Exception {
        return "AWS_PAYG".equalsIgnoreCase(getLicenseProperties().getProperty("HostedType"));
    }

    public boolean isSalesRepSDUserType() throws Exception {
        return isUserContainsRole("SDAccountManager");
    }

    public Boolean checkRoboLicense() throws Exception {
        return Boolean.valueOf(isModuleEnabled("Robo"));
    }

    // ---------------- the server ----------------

    // The setting server.home, else the parent of the working directory (the server's bin).
    public static String getServerHomeDir() {
        // getAbsoluteFile makes getParent work even on a relative working directory. Example: a
        // working directory ending in bin yields the folder that contains bin.
        return System.getProperty("server.home", new File(System.getProperty("user.dir")).getAbsoluteFile().getParent());
    }

    // The folder that holds the server's fileAttachments directory (stored paths start with ".." for it).
    public static String getAttachmentPath() {
        return getServerHomeDir();
    }

    // The path of the current portal's files.
    public static String getPortalBasedPath() {
        Long helpdesk = MDHThreadLocal.getHelpdesk();
        // With no portal on the thread the path gains no segment. Otherwise a separator and the
        // help desk id are appended, so each portal's files sit in their own folder.
        return helpdesk == null ? "" : File.separator + helpdesk;
    }

    public int getPort() {
        // Integer.getInteger also falls back to 8080 when sdp.port is set but is not a valid
        // integer.
        return Integer.getInteger("sdp.port", 8080).intValue();
    }

    public String getScheme() {
        return System.getProperty("sdp.scheme", "http");
    }

    public String getSDWebUrl() throws Exception {
        return hd().getSDWebUrl();
    }

    // Restarts the periodic schedule of the name from now.
    public void updatePeriodicSchedule(String scheduleName) throws Exception {
        // Only the first Periodic row's START_DATE is reset to now. A schedule with no Periodic
        // row is left unchanged without a warning.
        Criteria criteria = eq("Schedule", "SCHEDULE_NAME", scheduleName);
        Long scheduleId = (Long) firstValue("Schedule", criteria, "SCHEDULE_ID");
        if (scheduleId == null) {
            logger.log(Level.WARNING, "No schedule {0}", scheduleName);
            return;
        }
        DataObject periodicDO = DataAccess.get("Periodic", eq("Periodic", "SCHEDULE_ID", scheduleId));
        Row row = periodicDO.getFirstRow("Periodic");
        if (row != null) {
            row.set("START_DATE", new java.sql.Timestamp(System.currentTimeMillis()));
            periodicDO.updateRow(row);
            DataAccess.update(periodicDO);
        }
    }

    // Writes the failure to the startup failure file of the server's logs.
    public void populateStartupFailure(String message) throws Exception {
        // mkdirs creates the logs folder when it is missing, and CREATE with APPEND keeps earlier
        // failures in the file.
        File logDir = new File(getServerHomeDir(), "logs");
        logDir.mkdirs();
        java.nio.file.Files.write(new File(logDir, "startupfailure.txt").toPath(),
                (new Date() + " " + message + System.lineSeparator()).getBytes("UTF-8"),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        // The file is written first, so it holds the message even when this database write throws.
        populateErrorLog("Helpdesk", message, "");
    }

    // ---------------- logs and messages ----------------

    // Adds a system log entry: the module and sub-module, the message, its cause, the type
    // (1 error, 2 information) and the operation (1 add, 2 update, 3 delete, 4 other).
    public void populateSystemLog(String module, String subModule, String message, String probableCause, int type, int operation) throws Exception {
        Row logRow = new Row("ErrorLog");
        logRow.set("OCCURREDTIME", Long.valueOf(System.currentTimeMillis()));
        logRow.set("ERRORMODULE", module);
        logRow.set("SUBERRORMODULE", subModule);
        logRow.set("MESSAGE", message);
        logRow.set("PROBABLECAUSE", probableCause);
        // Any type other than 1 is stored as "Info". Any operation other than 1, 2 or 3 is stored
        // as "Other".
        logRow.set("TYPE", type == 1 ? "Error" : "Info");
        logRow.set("ACTION", operation == 1 ? "Add" : operation == 2 ? "Update" : operation == 3 ? "Delete" : "Other");
        // Logs written with no signed-in user, such as during startup, are owned by the system
        // user. The owner is null when that user is not found either.
        Long ownerId = getUserId() != null ? getUserId() : getSystemUser();
        logRow.set("OWNERID", ownerId);
        logRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
        DataObject logDO = DataAccess.constructDataObject();
        logDO.addRow(logRow);
        if (ownerId != null) {
            Row ownerRow = new Row("ErrorLogOwner");
            // The owner row takes the log row's ERRORLOGID as held before the add, and both rows
            // go in through one DataAccess.add.
            ownerRow.set("ERRORLOGID", logRow.get("ERRORLOGID"));
            ownerRow.set("OPERATIONOWNERID", ownerId);
            logDO.addRow(ownerRow);
        }
        DataAccess.add(logDO);
    }

    public void populateSystemLog(String module, String subModule, String message, String probableCause, int type, int operation, Long ownerId) throws Exception {
        populateSystemLog(module, subModule, message, probableCause, type, operation);
    }

    // Adds an error entry to the system log.
    public void populateErrorLog(String module, String message, String probableCause) throws Exception {
        // Entries written here have an empty sub-module, type 1 ("Error") and operation 4
        // ("Other").
        populateSystemLog(module, "", message, probableCause, 1, 4);
    }

    public static void addFailureMessage(HttpServletRequest request, String message, boolean showErrorCode) {
        HdServiceDeskUtil.addFailureMessage(request, message, showErrorCode);
    }

    public static void addSuccessMessage(HttpServletRequest request, String message) {
        HdServiceDeskUtil.addSuccessMessage(request, message);
    }

    // Messages kept in the session are shown by the page the request is redirected to.
    public static void addFailureMessageToSession(HttpServletRequest request, String message, boolean showErrorCode) {
        addFailureMessage(request, message, showErrorCode);
        // The request attribute exists only once addFailureMessage has run, so that call must come
        // first. getSession() creates a session when none exists.
        request.getSession().setAttribute("operation_failed", request.getAttribute("operation_failed"));
    }

    public static void addSuccessMessageToSession(HttpServletRequest request, String message) {
        addSuccessMessage(request, message);
        request.getSession().setAttribute("operation_success", request.getAttribute("operation_success"));
    }

    public static void addWarningMessageToSession(HttpServletRequest request, String message) {
        HdServiceDeskUtil.addWarningMessage(request, message);
        request.getSession().setAttribute("operation_warning", request.getAttribute("operation_warning"));
    }

    private static final LinkedHashMap<String, Integer> ERROR_CODES = new LinkedHashMap<String, Integer>();

    static {
        // Codes are numbered in array order from 1001, so ER_GETTING_FROM_ADDRESS is 1003.
        // Inserting a name in the middle renumbers every name after it.
        String[] names = {"ER_NO_DATA_EXISTS", "ER_OUTGOING_MAILSERVER_NAME", "ER_GETTING_FROM_ADDRESS", "ER_WRONGLY_FORMATTED_ADDRESS", "ER_MAIL_SENDING_FAILED"};
        for (int i = 0; i < names.length; i++) {
            ERROR_CODES.put(names[i], Integer.valueOf(1001 + i));
        }
        // the database's code of a delete refused because other rows refer to the row
        ERROR_CODES.put("ER_ROW_IS_REFERENCED", Integer.valueOf(23503));
    }

    // The number of the named error.
    public int getAdventNetErrorCode(String errorName) {
        Integer code = ERROR_CODES.get(errorName);
        // Unknown names give -1.
        return code == null ? -1 : code.intValue();
    }

    // The name of the error of the number, else the number as text.
    public String getAdventNetErrorString(int errorCode) {
        // The map is searched in insertion order, and the first name carrying the code is
        // returned.
        for (Map.Entry<String, Integer> error : ERROR_CODES.entrySet()) {
            if (error.getValue().intValue() == errorCode) {
                return error.getKey();
            }
        }
        return "Error code " + errorCode;
    }

    // Shows the message of the error code (messages by error name, "Default_Message" otherwise).
    public void handleException(int errorCode, HttpServletRequest request, Hashtable messages) {
        String message = null;
        // Example: code 1005 with no ER_MAIL_SENDING_FAILED message falls back to Default_Message.
        // If that is missing too, a null message is passed on.
        for (Map.Entry<String, Integer> error : ERROR_CODES.entrySet()) {
            if (error.getValue().intValue() == errorCode) {
                message = (String) messages.get(error.getKey());
            }
        }
        if (message == null) {
            message = (String) messages.get("Default_Message");
        }
        addFailureMessage(request, message, false);
    }

    // Rolls back the thread's transaction after the failure.
    public static void rollback(String reason) {
        // The reason is logged before rolling back. Any exception from getting or rolling back the
        // transaction is logged and never rethrown, so callers go on after a failed rollback.
        logger.log(Level.SEVERE, "Rolling back: {0}", reason);
        try {
            UserTransaction transaction = ResourcesUtil.getInstance().getUserTransaction();
            transaction.rollback();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while rolling back", e);
        }
    }

    // ---------------- notifications ----------------

    public void populateNotifyWO(Long notificationId, Long woId, String notifyType, boolean isEscalated) throws Exception {
        hd().populateNotifyWO(notificationId, woId, notifyType, isEscalated);
    }

    // Links the notification to the purchase order.
    public void populateNotifyPO(Long notificationId, Long poId, boolean isEscalated) throws Exception {
        // The row only links the notification to the purchase order, and it is added in its own
        // DataAccess.add.
        Row row = new Row("Notify_PurchaseOrder");
        row.set("NOTIFICATIONID", notificationId);
        row.set("PURCHASEORDERID", poId);
        DataObject notifyDO = DataAccess.constructDataObject();
        notifyDO.addRow(row);
        DataAccess.add(notifyDO);
    }

    // Links the notification to the maintenance contract.
    public void populateNotifyMC(Long notificationId, Long contractId) throws Exception {
        Row row = new Row("Notify_Contract");
        row.set("NOTIFICATIONID", notificationId);
        row.set("CONTRACTID", contractId);
        DataObject notifyDO = DataAccess.constructDataObject();
        notifyDO.addRow(row);
        DataAccess.add(notifyDO);
    }

    // The user's e-mail signature (the SIGNATURE preference).
    public static String getUserSignature(String userId) throws Exception {
        ServiceDeskUtil sdUtil = getInstance();
        // The id arrives as text, so a non-numeric value throws NumberFormatException. A user with
        // no account or no signature gives null.
        return sdUtil.getUserPreference(sdUtil.getAccountIdForUser(Long.valueOf(userId)), "SIGNATURE");
    }

    // Text kept for the HTML editor: line breaks as <br>.
    public String getModifiedDescForHTMLArea(String description) {
        if (description == null) {
            return null;
        }
        // "\r\n" is replaced before "\n", so a Windows line break becomes one <br> instead of a
        // stray carriage return. Example: "a\r\nb\nc" gives "a<br>b<br>c".
        return description.replace("\r\n", "<br>").replace("\n", "<br>");
    }

    public String getHTMLStrippedValue(String content) {
        // Jsoup's text() drops the tags, decodes entities and joins the visible text with
        // collapsed whitespace.
        return content == null ? null : Jsoup.parse(content).text();
    }

    // Inline images of the content moved from the temporary upload folder to the entity's folder,
    // and their links pointed there.
    public String updateImageURLInData(String content, Object entityId, String[] images, String module, String oldEntityId, String webRoot) throws Exception {
        if (content == null || images == null || entityId == null) {
            return content;
        }
        // The folder on disk is built with File.separator, while the link written into the content
        // always uses "/".
        String inlineDir = "inline" + File.separator + module + File.separator + entityId;
        File targetDir = new File(getAttachmentPath() + File.separator + "fileAttachments" + getPortalBasedPath(), inlineDir);
        for (String image : images) {
            // Images the content no longer mentions are skipped, so files the user removed while
            // editing are not moved.
            if (image == null || image.trim().length() == 0 || !content.contains(image)) {
                continue;
            }
            // The file is looked for under the web root first, then under the portal's
            // fileAttachments folder. A file found in neither place leaves its link unchanged.
            File source = new File(webRoot, image);
            if (!source.exists()) {
                source = new File(getAttachmentPath() + File.separator + "fileAttachments" + getPortalBasedPath(), image);
            }
            if (source.exists()) {
                targetDir.mkdirs();
                File target = new File(targetDir, source.getName());
                // A file of the same name already in the entity's folder is overwritten.
                java.nio.file.Files.move(source.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                String url = "/inline/" + module + "/" + entityId + "/" + source.getName();
                // Every occurrence of the old path is replaced. Example: "tmp/a.png" for module
                // "request" and entity 7 becomes "/inline/request/7/a.png".
                content = content.replace(image, url);
            }
        }
        return content;
    }

    // True when the file's extension is one of the comma separated extensions.
    public boolean validateFileExtension(String fileName, String extensions) {
        if (fileName == null || extensions == null || fileName.lastIndexOf('.') < 0) {
            return false;
        }
        // Only the text after the last dot counts, so "report.tar.gz" is checked as "gz". A name
        // without a dot always fails.
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).trim().toLowerCase();
        for (String allowed : extensions.split(",")) {
            // Allowed entries may carry a dot and any case, so ".PDF, doc" accepts "x.pdf".
            if (allowed.trim().replace(".", "").equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }

    // ---------------- user preferences ----------------

    public String getUserPreference(Long accountId, String name) throws Exception {
        // A user without an account has no preferences. An unset preference also gives null.
        if (accountId == null) {
            return null;
        }
        return (String) firstValue("ACUserPreference", eq("ACUserPreference", "ACCOUNT_ID", accountId).and(eq("ACUserPreference", "PREFNAME", name)), "VALUE");
    }

    public void setUserPreference(Long accountId, String name, String value) throws Exception {
        // Updates the first existing row for the account and name, or adds one when there is none.
        // Each call commits on its own.
        DataObject prefDO = DataAccess.get("ACUserPreference", eq("ACUserPreference", "ACCOUNT_ID", accountId).and(eq("ACUserPreference", "PREFNAME", name)));
        Row row = prefDO.getFirstRow("ACUserPreference");
        if (row == null) {
            row = new Row("ACUserPreference");
            row.set("ACCOUNT_ID", accountId);
            row.set("PREFNAME", name);
            row.set("VALUE", value);
            prefDO.addRow(row);
            DataAccess.add(prefDO);
        } else {
            row.set("VALUE", value);
            prefDO.updateRow(row);
            DataAccess.update(prefDO);
        }
    }

    public void setUserPreference(Long accountId, String name, Long value) throws Exception {
        // A null number is stored as a null value, not as the text "null".
        setUserPreference(accountId, name, value == null ? null : value.toString());
    }

    // ---------------- dates ----------------

    public static String getDateFormatForUser(Long userId) throws Exception {
        ServiceDeskUtil sdUtil = getInstance();
        // A user with no account or no DATE_FORMAT preference gets the default pattern.
        String format = sdUtil.getUserPreference(sdUtil.getAccountIdForUser(userId), "DATE_FORMAT");
        return format != null ? format : DEFAULT_DATE_FORMAT;
    }

    public static String getTimeFormatForUser(Long userId) throws Exception {
        ServiceDeskUtil sdUtil = getInstance();
        String format = sdUtil.getUserPreference(sdUtil.getAccountIdForUser(userId), "DATE_TIME_FORMAT");
        return format != null ? format : DEFAULT_TIME_FORMAT;
    }

    private static String format(Long userId, Long time, String pattern, String defaultValue) throws Exception {
        // A zero or negative time counts as no time, so the epoch itself is shown as the default
        // text.
        if (time == null || time.longValue() <= 0) {
            return defaultValue;
        }
        // The pattern uses the user's locale and time zone. TimeZone.getTimeZone falls back to GMT
        // for an id it does not recognise.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, ResourcesUtil.getInstance().getLocale(userId));
        sdf.setTimeZone(TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(userId)));
        return sdf.format(new Date(time.longValue()));
    }

    // The time in the user's date-time format and zone; the default text when there is no time.
    public static String getTimeAsString(Long userId, Long time, String defaultValue) throws Exception {
        return format(userId, time, getTimeFormatForUser(userId), defaultValue);
    }

    public static String getDateAsString(Long userId, Long time, String defaultValue, Boolean withYear) throws Exception {
        String pattern = getDateFormatForUser(userId);
        if (Boolean.FALSE.equals(withYear)) {
            // The year and the separators before it are removed: "MMM d, yyyy" becomes "MMM d" and
            // "dd/MM/yyyy" becomes "dd/MM". A year-first pattern such as "yyyy-MM-dd" becomes
            // "-MM-dd". A null withYear keeps the year.
            pattern = pattern.replaceAll("[,/ -]*y+", "");
        }
        return format(userId, time, pattern, defaultValue);
    }

    public static String getTimeOnlyAsString(Long userId, Long time, String defaultValue) throws Exception {
        // The 12-hour pattern is fixed and ignores the user's format, but it still uses their
        // locale and zone.
        return format(userId, time, "hh:mm a", defaultValue);
    }

    public String getNumberInDecimalFormat(double number) {
        // Groups thousands and keeps at most two decimals: 1234.567 gives "1,234.57" and 2.0 gives
        // "2".
        return new DecimalFormat("#,##0.##").format(number);
    }

    public static String getDouble2DecStr(Double value) {
        return HdServiceDeskUtil.getDouble2DecStr(value);
    }

    public static String getMandatoryUser() {
        return HdServiceDeskUtil.getMandatoryUser();
    }

    public static Vector getValuesVector(Hashtable hash) {
        return HdServiceDeskUtil.getValuesVector(hash);
    }

    // ---------------- lists and maps ----------------

    // The map as CommonListForms (id and name) in the map's order.
    public static ArrayList getAsArrayList(Map map) {
        ArrayList list = new ArrayList();
        if (map == null) {
            return list;
        }
        for (Object entry : map.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            CommonListForm form = new CommonListForm();
            // String.valueOf turns a null key or value into the text "null" instead of failing.
            form.setId(String.valueOf(e.getKey()));
            form.setName(String.valueOf(e.getValue()));
            list.add(form);
        }
        return list;
    }

    // Sets the map as CommonListForms in the request's attribute of the name.
    public static void getAsArrayList(Map map, HttpServletRequest request, String arrayName) {
        // This overload sorts by name. The TreeMap and Vector overloads keep their own order.
        getAsArrayList(map, request, arrayName, true);
    }

    // As above, sorted by name when asked.
    public static void getAsArrayList(Map map, HttpServletRequest request, String arrayName, boolean sortByName) {
        Map source = map;
        // A null map is not sorted and yields an empty list in the attribute.
        if (sortByName && map != null) {
            source = getSortedMap(map);
        }
        request.setAttribute(arrayName, getAsArrayList(source));
    }

    // The map ordered by its values' names.
    public static Map getSortedMap(Map map) {
        ArrayList entries = new ArrayList(map.entrySet());
        final AlphabeticSortImpl byName = new AlphabeticSortImpl();
        // Collections.sort is stable, so entries whose names AlphabeticSortImpl finds equal keep
        // their original map order.
        Collections.sort(entries, new java.util.Comparator() {
            public int compare(Object first, Object second) {
                return byName.compare(((Map.Entry) first).getValue(), ((Map.Entry) second).getValue());
            }
        });
        LinkedHashMap sorted = new LinkedHashMap();
        for (Object entry : entries) {
            sorted.put(((Map.Entry) entry).getKey(), ((Map.Entry) entry).getValue());
        }
        return sorted;
    }

    public ArrayList getYesNoCommonListForm() throws Exception {
        LinkedHashMap yesNo = new LinkedHashMap();
        // The keys are the strings "true" and "false", and the labels come in the current user's
        // language.
        yesNo.put("true", SDResourceBundle.getI18nMsg("sdp.common.yes"));
        yesNo.put("false", SDResourceBundle.getI18nMsg("sdp.common.no"));
        return getAsArrayList(yesNo);
    }

    // Keys and values swapped; a sorted map gives a sorted map.
    public Map reverseMap(Map map) {
        // Duplicate values collapse, and the last key read wins. A sorted source builds a TreeMap,
        // so its values must be non-null and comparable with each other.
        Map reversed = map instanceof java.util.SortedMap ? new TreeMap() : new HashMap();
        for (Object entry : map.entrySet()) {
            reversed.put(((Map.Entry) entry).getValue(), ((Map.Entry) entry).getKey());
        }
        return reversed;
    }

    public boolean isValueContainsInJSONArray(JSONArray array, String value) throws Exception {
        for (int i = 0; array != null && i < array.length(); i++) {
            // Elements are compared by their String.valueOf text, so the number 5 matches "5". A
            // null array gives false.
            if (String.valueOf(array.get(i)).equals(value)) {
                return true;
            }
        }
        return false;
    }

    public Column addMaxAggregateFunction(Column column) {
        Column max = column.maximum();
        // The alias keeps the aggregated column readable under the original column name.
        max.setColumnAlias(column.getColumnName());
        return max;
    }

    // The id (idColumn) of the row whose nameColumn holds the name.
    public Long getIDFromParentTable(String tableName, String nameColumn, String idColumn, String name) throws Exception {
        return (Long) firstValue(tableName, eq(tableName, nameColumn, name), idColumn);
    }

    // The configuration items that stand for the services.
    public ArrayList getCIIDsForServices(ArrayList serviceIds) throws Exception {
        return new ArrayList(DBUtilities.getInstance().getResultVector("ServiceDefinition", null, "SERVICEID", "CIID", new Vector(serviceIds)));
    }

    public ArrayList getServiceIDsForCIs(ArrayList ciIds) throws Exception {
        // The same lookup as getCIIDsForServices with the two ServiceDefinition columns swapped.
        return new ArrayList(DBUtilities.getInstance().getResultVector("ServiceDefinition", null, "CIID", "SERVICEID", new Vector(ciIds)));
    }

    // The module name the reports use for the additional-field table.
    public String getZRModuleName(String tableName) {
        // Example: "WorkOrder_Fields" gives "Request Additional Fields" and "Problem_Fields" gives
        // "Problem Additional Fields". Any multi-field table gives the fixed request name.
        if (tableName.contains("Multi_Fields")) {
            return "Request Multi Additional Fields";
        }
        return tableName.replace("_Fields", "").replace("WorkOrder", "Request") + " Additional Fields";
    }

    private static final String[][] UTIL_CLASSES = {
        {"ADMPINTEG_UTIL", "com.calvodex.servicedesk.utils.AdmpIntegUtil"},
        {"APPROVALUTIL", "com.adventnet.servicedesk.helpdesk.util.ApprovalUtil"},
        {"CHANGE_MANAGEMENT_UTIL", "com.adventnet.servicedesk.change.ChangeManagementUtil"},
        {"CM_SUBMISSION", "com.calvodex.servicedesk.change.CMSubmission"},
        {"HDDASHBOARD_UTIL", "com.calvodex.servicedesk.dashboard.util.HdDashBoardUtil"},
        {"HDNOTIFICATION_UTIL", "com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil"},
        {"HD_QUERY_UTIL", "com.adventnet.servicedesk.query.util.HdSelectQueryUtil"},
        {"NOTIFICATIONUTIL", "com.adventnet.servicedesk.helpdesk.util.NotificationUtil"},
        {"PROBLEMANDCHANGE_UTIL", "com.adventnet.servicedesk.common.ProblemAndChangeUtil"},
        {"PROJECT_REQUEST_ASSOCIATION_UTIL", "com.calvodex.servicedesk.project.util.ProjectRequestAssociationUtil"},
        {"REQUESTHISTORYUTIL", "com.adventnet.servicedesk.helpdesk.util.RequestHistoryUtils"},
        {"REQUESTMLAUTIL", "com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil"},
        {"REQUESTOPERATION_UTIL", "com.adventnet.servicedesk.servlet.util.RequestOperationUtil"},
        {"REQUEST_MAIL_UTIL", "com.calvodex.servicedesk.mailutils.RequestMailUtil"},
        {"SDARCHIVEQUERY_UTIL", "com.adventnet.servicedesk.archive.util.SDArchiveQueryUtil"},
        {"SD_ARCHIVECONFIG_Util", "com.adventnet.servicedesk.archive.util.SDArchiveConfigUtil"},
        {"TASK_SCOPE_UTIL", "com.adventnet.servicedesk.tasks.TaskScopeUtils"},
        {"TASK_UTIL", "com.adventnet.servicedesk.tasks.TaskUtils"},
        {"TaskSummary_UTIL", "com.adventnet.servicedesk.tasks.TaskSummaryUtils"},
        {"TemplateTaskProject_UTIL", "com.adventnet.servicedesk.tasks.TemplateTaskProjectUtils"},
        {"TemplateTaskReq_UTIL", "com.adventnet.servicedesk.tasks.TemplateTaskReqUtils"},
        {"TemplateTaskUi_UTIL", "com.adventnet.servicedesk.tasks.TemplateTaskUiUtils"},
        {"TemplateTask_UTIL", "com.adventnet.servicedesk.tasks.TemplateTaskUtils"},
        {"WORKLOGAPI_UTIL", "com.calvodex.sdpod.v3api.utils.WorklogUtil"},
        {"WORKORDERADDAPI_UTIL", "com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil"},
        {"WORKORDERAPI_UTIL", "com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil"},
        {"WORKORDEROPERATIONAL_UTIL", "com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil"},
        {"WORKORDERTOCI_UTIL", "com.calvodex.servicedesk.utils.WorkOrderToCIUtil"},
        {"WOTEMPLATE_UTIL", "com.adventnet.servicedesk.utils.WOTemplateUtil"},
    };

    // A new instance of the utility registered under the name. The utilities' own getInstance()
    // calls this to build their singleton, so it must use the constructor (never getInstance()).
    // The argument, when given, goes to a one-argument constructor if the class has one.
    public static Object getUtilClassInstance(String utilName, Object argument) throws Exception {
        for (String[] util : UTIL_CLASSES) {
            if (util[0].equals(utilName)) {
                // Class.forName loads the class by name, so a name missing from the class path
                // throws ClassNotFoundException. A utility name not in the table gives null.
                Class utilClass = Class.forName(util[1]);
                if (argument != null) {
                    for (java.lang.reflect.Constructor c : utilClass.getDeclaredConstructors()) {
                        // The first declared one-parameter constructor whose type accepts the
                        // argument is used. getDeclaredConstructors has no set order, so a class
                        // with two such constructors may get either.
                        if (c.getParameterCount() == 1 && c.getParameterTypes()[0].isInstance(argument)) {
                            c.setAccessible(true);
                            return c.newInstance(argument);
                        }
                    }
                }
                // A class without a no-argument constructor throws NoSuchMethodException here.
                // setAccessible lets private constructors run.
                java.lang.reflect.Constructor c = utilClass.getDeclaredConstructor();
                c.setAccessible(true);
                return c.newInstance();
            }
        }
        return null;
    }

    // ---------------- additional fields ----------------

    // The key column of the additional-field table.
    public String getUDFColumnName(String tableName) {
        // The "Arc_" prefix is stripped so archive tables map like live ones, and anything
        // unmatched falls to WORKORDERID. Example: "Arc_Problem_Fields" gives PROBLEMID.
        String base = tableName.replace("Arc_", "");
        if (base.startsWith("Change")) {
            return "CHANGEID";
        } else if (base.startsWith("Problem")) {
            return "PROBLEMID";
        } else if (base.startsWith("Project")) {
            return "PROJECTID";
        } else if (base.startsWith("Release")) {
            return "RELEASEID";
        } else if (base.startsWith("Task")) {
            return "TASKID";
        }
        return "WORKORDERID";
    }

    // The ColumnAliases rows of the additional fields (of the table, or of all tables).
    public DataObject getUDFDO(String tableName) throws Exception {
        // A null table name returns the additional fields of every table.
        Criteria criteria = eq("ColumnAliases", "IS_UDF", Boolean.TRUE);
        if (tableName != null) {
            criteria = criteria.and(eq("ColumnAliases", "TABLENAME", tableName));
        }
        return DataAccess.get("ColumnAliases", criteria);
    }

    // The table's additional fields as parallel vectors: ids, column names, field types, labels.
    public Vector getUserDefinedFields(String tableName) throws Exception {
        Vector ids = new Vector();
        Vector columns = new Vector();
        Vector types = new Vector();
        Vector labels = new Vector();
        Iterator rows = getUDFDO(tableName).getRows("ColumnAliases");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            ids.add(row.get("COLUMNALIASESID"));
            columns.add(row.get("COLUMNNAME"));
            types.add(row.get("FIELD_TYPE"));
            labels.add(row.get("ALIASNAME"));
        }
        // Example: three fields give four vectors of three entries each. No fields give an empty
        // vector, not four empty ones, which is why readers check size() < 2.
        Vector fields = new Vector();
        if (!ids.isEmpty()) {
            fields.add(ids);
            fields.add(columns);
            fields.add(types);
            fields.add(labels);
        }
        return fields;
    }

    // The values of the additional fields of the entity, by column name.
    public TreeMap getUDFColumValues4Call(String tableName, String keyColumn, Vector udfVector, Long id) throws Exception {
        TreeMap values = new TreeMap();
        // The field columns come from index 1 of udfVector. A missing row gives an empty map, and
        // the TreeMap orders values by column name and keeps null values.
        Row row = DataAccess.get(tableName, eq(tableName, keyColumn, id)).getFirstRow(tableName);
        if (row == null || udfVector == null || udfVector.size() < 2) {
            return values;
        }
        for (Object column : (Vector) udfVector.get(1)) {
            values.put(column, row.get((String) column));
        }
        return values;
    }

    // Puts the values of the entity's additional fields in the form.
    public void setUDFColumValues2Call(String tableName, String keyColumn, Vector udfVector, Long id, UDFForm form) throws Exception {
        TreeMap values = getUDFColumValues4Call(tableName, keyColumn, udfVector, id);
        for (Object entry : values.entrySet()) {
            form.setUDFValue((String) ((Map.Entry) entry).getKey(), ((Map.Entry) entry).getValue());
        }
    }

    // Adds (or, editing, updates) the row of the entity's additional fields in the data object,
    // from the form's values; in a bulk edit only the values given are changed.
    public DataObject insertUDFProps2Call(ActionForm form, DataObject parDO, Object parId, Vector udfVector, String tableName, String keyColumn, boolean insert, boolean bulkEdit) throws Exception {
        if (udfVector == null || udfVector.size() < 2 || !(form instanceof UDFForm)) {
            return parDO;
        }
        UDFForm udfForm = (UDFForm) form;
        // Insert mode always adds a new row. When editing, the row is taken from the data object
        // first, then from the database.
        Row row = insert ? null : parDO.getRow(tableName);
        if (row == null && !insert) {
            row = DataAccess.get(tableName, eq(tableName, keyColumn, parId)).getFirstRow(tableName);
            if (row != null) {
                // The database row is merged into parDO so the change is tracked there and saved
                // with the rest of the data object.
                parDO.merge(DataAccess.get(tableName, eq(tableName, keyColumn, parId)));
                row = parDO.getRow(tableName);
            }
        }
        // An edit with no stored row still gets a row, created with the key set.
        boolean isNew = row == null;
        if (isNew) {
            row = new Row(tableName);
            row.set(keyColumn, parId);
        }
        for (Object column : (Vector) udfVector.get(1)) {
            Object value = udfForm.getUDFValue((String) column);
            // A bulk edit leaves fields with no form value unchanged. A normal edit writes null
            // into them, clearing them.
            if (bulkEdit && value == null) {
                continue;
            }
            row.set((String) column, value);
        }
        if (isNew) {
            parDO.addRow(row);
        } else {
            parDO.updateRow(row);
        }
        return parDO;
    }

    // ---------------- recent items ----------------

    // Records that the user opened the item; the list keeps the latest 10 per user.
    public DataObject updateRecentItems2Call(Object id, String module, Long userId, String url, String displayString, Object unused) throws Exception {
        // One row is kept per user, module and entity. Reopening an item refreshes its URL and
        // time, and its display text only when one is given.
        Criteria userCrit = eq("RecentItems", "USERID", userId);
        DataObject recentDO = DataAccess.get("RecentItems", userCrit.and(eq("RecentItems", "MODULENAME", module)).and(eq("RecentItems", "ENTITYID", id)));
        Row row = recentDO.getFirstRow("RecentItems");
        if (row == null) {
            row = new Row("RecentItems");
            row.set("USERID", userId);
            row.set("MODULENAME", module);
            row.set("ENTITYID", id);
            row.set("URL", url);
            row.set("DISPLAYSTRING", displayString);
            row.set("ACCESSEDTIME", Long.valueOf(System.currentTimeMillis()));
            recentDO.addRow(row);
            recentDO = DataAccess.add(recentDO);
        } else {
            row.set("URL", url);
            if (displayString != null) {
                row.set("DISPLAYSTRING", displayString);
            }
            row.set("ACCESSEDTIME", Long.valueOf(System.currentTimeMillis()));
            recentDO.updateRow(row);
            recentDO = DataAccess.update(recentDO);
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("RecentItems"));
        query.addSelectColumn(Column.getColumn("RecentItems", "*"));
        query.setCriteria(userCrit);
        // Newest first: the loop deletes every row from the eleventh on, one delete each. Example:
        // 12 rows lose the two oldest.
        query.addSortColumn(new SortColumn(Column.getColumn("RecentItems", "ACCESSEDTIME"), false));
        Iterator rows = DataAccess.get(query).getRows("RecentItems");
        for (int count = 0; rows.hasNext(); count++) {
            Row recent = (Row) rows.next();
            if (count >= 10) {
                DataAccess.delete(eq("RecentItems", "RECENTITEMID", recent.get("RECENTITEMID")));
            }
        }
        return recentDO;
    }

    // The user's recent items that pass the filter, latest first: each a Vector of url and display string.
    public Vector getAllRecentItems2Call(Long userId, Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("RecentItems"));
        query.addSelectColumn(Column.getColumn("RecentItems", "*"));
        Criteria userCrit = eq("RecentItems", "USERID", userId);
        // The caller's filter is ANDed with the user test, so it can only narrow the user's own
        // items.
        query.setCriteria(criteria == null ? userCrit : userCrit.and(criteria));
        query.addSortColumn(new SortColumn(Column.getColumn("RecentItems", "ACCESSEDTIME"), false));
        Vector items = new Vector();
        Iterator rows = DataAccess.get(query).getRows("RecentItems");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Each item is a two-entry Vector with the URL at index 0 and the display string at
            // index 1.
            Vector item = new Vector();
            item.add(row.get("URL"));
            item.add(row.get("DISPLAYSTRING"));
            items.add(item);
        }
        return items;
    }

    public void deleteRecentItems(Long id, Long userId, String module) throws Exception {
        Criteria criteria = eq("RecentItems", "ENTITYID", id).and(eq("RecentItems", "MODULENAME", module));
        // A null user removes the entity's recent items for every user.
        if (userId != null) {
            criteria = criteria.and(eq("RecentItems", "USERID", userId));
        }
        DataAccess.delete(criteria);
    }

    // ---------------- more lookups ----------------

    public String getDepartmentName(Long deptId) throws Exception {
        // A null department or an unknown id gives null.
        return deptId == null ? null : (String) firstValue("DepartmentDefinition", eq("DepartmentDefinition", "DEPTID", deptId), "DEPTNAME");
    }

    public String getUserDeptName(Long userId) throws Exception {
        return getDepartmentName(getUserDeptID(userId));
    }

    public String getUserJobTitle(Long userId) throws Exception {
        return userId == null ? null : (String) firstValue("SDUser", eq("SDUser", "USERID", userId), "JOBTITLE");
    }

    // The user's phone number (landline, else mobile).
    public String getUserContactNumber(Long userId) throws Exception {
        if (userId == null) {
            return null;
        }
        Row row = DataAccess.get("AaaContactInfo", eq("AaaContactInfo", "USER_ID", userId)).getFirstRow("AaaContactInfo");
        if (row == null) {
            return null;
        }
        Object phone = row.get("LANDLINE");
        // A non-null landline wins even when it is empty. Otherwise the mobile number is returned,
        // which may be null.
        return phone != null ? phone.toString() : (String) row.get("MOBILE");
    }

    // A column (NAME ...) of the notification placeholder.
    public String getPlaceHolderName(Long placeHolderId, String column) throws Exception {
        // The result is cast to String, so naming a non-text column throws ClassCastException.
        return (String) firstValue("NotificationPlaceHolder", eq("NotificationPlaceHolder", "PLACEHOLDERID", placeHolderId), column);
    }

    // Technicians of the sites (and those of every site when asked), by id with their names.
    public Map getTechniciansForSites(Set siteIds, boolean withAllAccess) throws Exception {
        // An empty site set adds no site filter and returns every technician. A null set throws
        // NullPointerException.
        Map technicians = getAllTechnician(null, new ArrayList(siteIds), null, null);
        if (withAllAccess) {
            // All-access technicians are merged in, and an id present in both keeps the same name.
            technicians.putAll(getSDAllAccessTechnicians(null));
        }
        return technicians;
    }

    public TreeMap getAllTechnicianAsTree() throws Exception {
        // Technicians are ordered by CompareImpl instead of by id.
        TreeMap technicians = new TreeMap(new com.adventnet.servicedesk.common.CompareImpl());
        technicians.putAll(getAllTechnician());
        return technicians;
    }

    // Groups not deleted (all of them when asked), by id with their names, in name order.
    public LinkedHashMap getAllGroupsToSelect(Long siteId, String searchText, List groupIds, Long limit, Long userId, boolean activeOnly, Object unused) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        query.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
        Criteria criteria = null;
        // With activeOnly false, deleted groups are listed too. Rows with ISDELETED null always
        // count as active.
        if (activeOnly) {
            criteria = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL)
                    .or(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), null, QueryConstants.EQUAL));
        }
        if (siteId != null) {
            Criteria site = eq("QueueDefinition", "SITEID", siteId);
            criteria = criteria == null ? site : criteria.and(site);
        }
        // The search text is not trimmed and is a prefix match on QUEUENAME.
        if (searchText != null) {
            Criteria search = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), searchText, QueryConstants.STARTS_WITH, false);
            criteria = criteria == null ? search : criteria.and(search);
        }
        if (groupIds != null && !groupIds.isEmpty()) {
            Criteria ids = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupIds.toArray(), QueryConstants.IN);
            criteria = criteria == null ? ids : criteria.and(ids);
        }
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"), true));
        // Range(1, limit) keeps the first limit groups in name order. A null or non-positive limit
        // returns every group.
        if (limit != null && limit.intValue() > 0) {
            query.setRange(new Range(1, limit.intValue()));
        }
        LinkedHashMap groups = new LinkedHashMap();
        Iterator rows = DataAccess.get(query).getRows("QueueDefinition");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            groups.put(row.get("QUEUEID"), row.get("QUEUENAME"));
        }
        return groups;
    }

    // Groups by id, one per name (the same group name in several sites listed once).
    public HashMap getAllUniqueSupportGroupsToSelect(Boolean activeOnly) throws Exception {
        HashMap unique = new LinkedHashMap();
        HashSet names = new HashSet();
        // A null activeOnly counts as false, so deleted groups are included.
        for (Object entry : getAllGroupsToSelect(null, null, null, null, null, Boolean.TRUE.equals(activeOnly), null).entrySet()) {
            Map.Entry group = (Map.Entry) entry;
            // Names are compared in lower case, and the first group read keeps the id. Example:
            // "Network" in sites 1 and 2 is listed once with the first row's id.
            if (names.add(String.valueOf(group.getValue()).toLowerCase())) {
                unique.put(group.getKey(), group.getValue());
            }
        }
        return unique;
    }

    // The additional fields of the request with its values: the layout of getUserDefinedFields
    // and, as entry 4, the values by column name.
    public Vector getUDFWithValues(String tableName, String woId) throws Exception {
        Vector fields = getUserDefinedFields(tableName);
        // The request id arrives as text and is parsed. With no fields, or no id, no values entry
        // is added.
        if (!fields.isEmpty() && woId != null) {
            fields.add(getUDFColumValues4Call(tableName, getUDFColumnName(tableName), fields, Long.valueOf(woId)));
        }
        return fields;
    }

    public Vector getUserDefinedFieldsForRequest(String tableName) throws Exception {
        return getUserDefinedFields(tableName);
    }

    // The additional fields a business rule may check.
    public Vector getUserDefinedFields4BR(String tableName) throws Exception {
        return getUserDefinedFields(tableName);
    }

    // The time the server last started.
    public void setServerStartTime(Long startTime) throws Exception {
        // The time is stored as text, so a null start time is saved as "null".
        addOrUpdateGlobalConfig("Server", "StartTime", String.valueOf(startTime));
    }

    // The tree map as CommonListForms.
    public static ArrayList getAsArrayListTM(TreeMap map) {
        return getAsArrayList(map);
    }

    public static void getAsArrayListTM(TreeMap map, HttpServletRequest request, String arrayName) {
        // Unlike the Map overload, this one sets the list in the map's own order without sorting
        // it.
        request.setAttribute(arrayName, getAsArrayList(map));
    }

    // The map as CommonListForms with the default entry first.
    public static ArrayList getAsArrayListWithDefault(Map map, Long defaultKey) throws Exception {
        LinkedHashMap ordered = new LinkedHashMap();
        // The default entry is put first, named from the map or by the localised default label.
        Object defaultName = map.get(defaultKey);
        ordered.put(defaultKey, defaultName != null ? defaultName : SDResourceBundle.getI18nMsg("sdp.common.default"));
        for (Object entry : getSortedMap(map).entrySet()) {
            // Putting the default key again does not move it in a LinkedHashMap, so it stays first
            // while the rest follow in name order.
            ordered.put(((Map.Entry) entry).getKey(), ((Map.Entry) entry).getValue());
        }
        return getAsArrayList(ordered);
    }

    public static void getAsArrayListWithDefault(Map map, HttpServletRequest request, String arrayName, Long defaultKey) throws Exception {
        request.setAttribute(arrayName, getAsArrayListWithDefault(map, defaultKey));
    }

    // An outgoing mail server is configured for the account (the desk's one server here).
    public boolean isOutgoingMailConfigured(Long accountId) throws Exception {
        return isOutgoingMailConfigured();
    }

    public String getLoginNameFor(String userId) throws Exception {
        // The id arrives as text, so a non-numeric value throws NumberFormatException.
        return userId == null ? null : getLoginNameFor(Long.valueOf(userId));
    }

    // Sets the values as CommonListForms (id and name the value) in the request's attribute.
    public static void getAsArrayList(Vector values, HttpServletRequest request, String arrayName) {
        ArrayList list = new ArrayList();
        for (Object value : values) {
            CommonListForm form = new CommonListForm();
            // Each value serves as both the id and the name of its form, in the vector's order.
            form.setId(String.valueOf(value));
            form.setName(String.valueOf(value));
            list.add(form);
        }
        request.setAttribute(arrayName, list);
    }
}
