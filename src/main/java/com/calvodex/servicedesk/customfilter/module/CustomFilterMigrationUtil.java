package com.calvodex.servicedesk.customfilter.module;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.workflow.util.RequestWorkflowMigrationUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no instance fields: every method works from its arguments, the database and the thread-local
 * helpdesk id. That is why one shared instance from getInstance can be reused for every portal in
 * a run.
 */
public class CustomFilterMigrationUtil {

    /**
     * Records go out under the RequestWorkflowMigrationUtil logger name, so this class's messages
     * appear mixed with that class's output and are filtered by that name's level.
     */
    private static Logger logger = Logger.getLogger(RequestWorkflowMigrationUtil.class.getName());
    /**
     * Set by getInstance on its first call and returned from then on.
     */
    private static CustomFilterMigrationUtil customFilterMigrationUtil = null;

    /**
     * Key names of the rule JSON objects. They are read from the entity handler's output and
     * written, under the same names, into the CRITERIAJSON column, so renaming one breaks both the
     * reading and the stored format.
     */
    public static final String CONDITION = "condition";
    public static final String VALUES = "values";
    public static final String FIELD = "field";
    public static final String CHILDREN = "children";
    public static final String LOGICAL_OPERATOR = "logical_operator";

    /**
     * Maps an API field key to the sub-entity name used in the allowed-values URL path. For
     * example, account.country becomes /requests/account/country, and the lookup then runs against
     * field country. Only invokeInternalApiCallForAllowedValues reads it.
     */
    public static final HashMap<String, String> SUBENTITYFORCHILDFIELDCONVERSIONSCPMSP = new HashMap<String, String>();
    /**
     * Maps a criteria field that ends in a name-like part to its API field key, for example
     * account.industry.name to account.industry. customFilterSpecificHandling uses its keys to
     * route contains, not contains, starts with and ends with conditions into
     * modifyCriteriaBasedOnAPI, and passes the map there as the field lookup.
     */
    public static final HashMap<String, String> SUBCHILDFIELDSFORCONVERSIONSCPMSP = new HashMap<String, String>();

    static {
        // Filled once when the class loads, from the license checks as they answer at that moment.
        // In the base case both maps stay empty; the second set of entries needs both the
        // MSP-or-SCP check and the SCP license check to pass.
        if (ServiceDeskUtil.isMSPOrSCP()) {
            SUBENTITYFORCHILDFIELDCONVERSIONSCPMSP.put("account.country", "country");
            if (ServiceDeskUtil.isSCPLicense()) {
                SUBENTITYFORCHILDFIELDCONVERSIONSCPMSP.put("account.account_manager", "account_manager");
                SUBENTITYFORCHILDFIELDCONVERSIONSCPMSP.put("account.timezone", "timezone");
                SUBENTITYFORCHILDFIELDCONVERSIONSCPMSP.put("account.industry", "industry");
                SUBENTITYFORCHILDFIELDCONVERSIONSCPMSP.put("product.product_type", "product_type");
            }
        }
        if (ServiceDeskUtil.isMSPOrSCP()) {
            SUBCHILDFIELDSFORCONVERSIONSCPMSP.put("account.country.name", "account.country");
            if (ServiceDeskUtil.isSCPLicense()) {
                SUBCHILDFIELDSFORCONVERSIONSCPMSP.put("account.account_manager.name", "account.account_manager");
                SUBCHILDFIELDSFORCONVERSIONSCPMSP.put("account.timezone.display_name", "account.timezone");
                SUBCHILDFIELDSFORCONVERSIONSCPMSP.put("account.industry.name", "account.industry");
                SUBCHILDFIELDSFORCONVERSIONSCPMSP.put("product.product_type.name", "product.product_type");
            }
        }
    }

    /**
     * Protected so that subclasses can be built; other callers go through getInstance.
     */
    protected CustomFilterMigrationUtil() {

    }

    /**
     * Creates the instance on the first call and hands back the same object on later calls.
     */
    public static CustomFilterMigrationUtil getInstance() throws Exception {
        if (customFilterMigrationUtil == null) {
            customFilterMigrationUtil = new CustomFilterMigrationUtil();
        }
        return customFilterMigrationUtil;
    }

    /**
     * Builds an INTERNALNAME to FILTERID map, both as strings, from the request-module rows of
     * CustomFilterDetails for one helpdesk. Insertion order follows the row order, and a repeated
     * internal name keeps the last row's id. Callers pass null to build the map they use as
     * default filters, and pass a portal id for that portal's own filters.
     */
    public Map<String, String> getFilterwithInternalNameAsMap(Long helpdeskId) throws Exception {
        Map<String, String> filterMap = new LinkedHashMap<String, String>();
        Criteria hdCrit = new Criteria(Column.getColumn("CustomFilterDetails", "HELPDESKID"), helpdeskId, 0);
        Criteria modulecriteria = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"), "request", 0);
        DataObject filterDO = DataAccess.get("CustomFilterDetails", hdCrit.and(modulecriteria));
        // Skips reading rows when the result has no CustomFilterDetails table, as happens when
        // nothing matches, so an empty map is returned.
        if (filterDO.containsTable("CustomFilterDetails")) {
            Iterator itr = filterDO.getRows("CustomFilterDetails");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                filterMap.put(row.get("INTERNALNAME").toString(), row.get("FILTERID").toString());
            }
        }
        return filterMap;
    }

    /**
     * Fetches only VIEWNAME_NO and VIEWNAME for whatever criteria the caller builds.
     * migrateMickeyPersonalisation passes a match on one user's old personalized view name and
     * uses VIEWNAME_NO to find that view's list settings and columns.
     */
    public DataObject getViewConfigurationDO(Criteria crit) throws Exception {
        SelectQuery view_sql = new SelectQueryImpl(Table.getTable("ViewConfiguration"));
        view_sql.addSelectColumn(Column.getColumn("ViewConfiguration", "VIEWNAME_NO"));
        view_sql.addSelectColumn(Column.getColumn("ViewConfiguration", "VIEWNAME"));
        view_sql.setCriteria(crit);
        DataObject viewDO = DataAccess.get(view_sql);
        return viewDO;
    }

    /**
     * Loads every preference row of one account in a single query. migrateMickeyPersonalisation
     * then filters this result in memory three times, by refresh-time, filter-name and global-view
     * keys, instead of running three separate queries.
     */
    public DataObject getUserPrefDO(Long accountId) throws Exception {
        SelectQuery filterView_sql = new SelectQueryImpl(Table.getTable("ACUserPreference"));
        filterView_sql.addSelectColumn(Column.getColumn("ACUserPreference", "ACCOUNT_ID"));
        filterView_sql.addSelectColumn(Column.getColumn("ACUserPreference", "PREFNAME"));
        filterView_sql.addSelectColumn(Column.getColumn("ACUserPreference", "VALUE"));
        Criteria crit = new Criteria(Column.getColumn("ACUserPreference", "ACCOUNT_ID"), accountId, 0);
        filterView_sql.setCriteria(crit);
        DataObject filterViewDO = DataAccess.get(filterView_sql);
        return filterViewDO;
    }

    /**
     * Returns one page of accounts joined to their logins. The ascending ACCOUNT_ID sort keeps
     * pages stable, so successive calls with start indexes 1, 51, 101 and so on cover the table
     * once.
     */
    public DataObject getUserDO(int startIndex, int noOfRows) throws Exception {
        SelectQuery user_sql = new SelectQueryImpl(Table.getTable("AaaAccount"));
        user_sql.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
        user_sql.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
        Join join = new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2);
        user_sql.addJoin(join);
        user_sql.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
        user_sql.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
        user_sql.addSortColumn(new SortColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"), Boolean.TRUE));
        Range range = new Range(startIndex, noOfRows);
        user_sql.setRange(range);
        DataObject userDO = DataAccess.get(user_sql);
        return userDO;
    }

    /**
     * Builds one key of the form requestlistview_<userId> per user, for example requestlistview_7,
     * and fetches those UserPersonalize rows for the helpdesk in one query.
     * migrateMickeyPersonalisation also uses the returned DataObject as its write buffer: rows are
     * updated and added to it, then the whole object is written once per page.
     */
    public DataObject getUserPersonalizeDO(ArrayList<Long> userIds, Long helpdeskId) throws Exception {
        SelectQuery pers_sql = new SelectQueryImpl(Table.getTable("UserPersonalize"));
        pers_sql.addSelectColumn(Column.getColumn("UserPersonalize", "PERSONALIZEID"));
        pers_sql.addSelectColumn(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"));
        pers_sql.addSelectColumn(Column.getColumn("UserPersonalize", "PERSONALIZEDDATA"));
        pers_sql.addSelectColumn(Column.getColumn("UserPersonalize", "CREATEDBY"));
        pers_sql.addSelectColumn(Column.getColumn("UserPersonalize", "HELPDESKID"));
        ArrayList<String> keys = new ArrayList<String>();
        Iterator itr = userIds.iterator();
        while (itr.hasNext()) {
            keys.add("requestlistview_" + itr.next());
        }
        // Passes the whole key list as the compared value, so a page of 50 users needs only one
        // query.
        Criteria c = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), keys.toArray(), 8);
        c = c.and(new Criteria(Column.getColumn("UserPersonalize", "HELPDESKID"), helpdeskId, 0));
        pers_sql.setCriteria(c);
        DataObject persDO = DataAccess.get(pers_sql);
        return persDO;
    }

    /**
     * Fetches the sort column, sort order and page length of old table views that match the
     * caller's criteria.
     */
    public DataObject getListInfoParameterDO(Criteria crit) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ACTableViewConfig"));
        sql.addSelectColumn(Column.getColumn("ACTableViewConfig", "NAME"));
        sql.addSelectColumn(Column.getColumn("ACTableViewConfig", "SORTCOLUMN"));
        sql.addSelectColumn(Column.getColumn("ACTableViewConfig", "SORTORDER"));
        sql.addSelectColumn(Column.getColumn("ACTableViewConfig", "PAGELENGTH"));
        sql.setCriteria(crit);
        DataObject listInfoDO = DataAccess.get(sql);
        return listInfoDO;
    }

    /**
     * Returns every column of one old view, visible or not, sorted by COLUMNINDEX. The caller
     * filters VISIBLE in memory for the width settings and walks all rows for the column order, so
     * this sort decides the migrated column order.
     */
    public DataObject getVisibleColumnSDO(Long viewNameNo) throws Exception {

        SelectQuery sql = new SelectQueryImpl(Table.getTable("ACTableColumns"));
        sql.addSelectColumn(Column.getColumn("ACTableColumns", "VIEWNAME"));
        sql.addSelectColumn(Column.getColumn("ACTableColumns", "COLUMNINDEX"));
        sql.addSelectColumn(Column.getColumn("ACTableColumns", "COLUMNALIAS"));
        sql.addSelectColumn(Column.getColumn("ACTableColumns", "VISIBLE"));
        sql.addSelectColumn(Column.getColumn("ACTableColumns", "WIDTH"));
        sql.addSortColumn(new SortColumn(Column.getColumn("ACTableColumns", "COLUMNINDEX"), Boolean.TRUE));
        sql.setCriteria(new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), viewNameNo, 0));
        DataObject visibleDO = DataAccess.get(sql);
        return visibleDO;

    }

    /**
     * The nine requester columns switched on by default. getDefaultEnabledColumns uses the list
     * only as a membership test, so the output follows the order of getRequestListColumnsAsMap,
     * not the order here.
     */
    private ArrayList<String> getRequesterDefaultEnabledColumns() {
        ArrayList<String> columns_list = new ArrayList<String>();
        columns_list.add("id");
        columns_list.add("subject");
        columns_list.add("requester");
        columns_list.add("technician");
        columns_list.add("due_by_time");
        columns_list.add("status");
        columns_list.add("created_time");
        columns_list.add("site");
        columns_list.add("on_behalf_of");
        return columns_list;
    }

    /**
     * Columns a requester may see, used as a membership test against the values of
     * getRequestListColumnsAsMap. Entries are compared with those values exactly, so output order
     * and spelling come from that map.
     */
    private ArrayList<String> getRequesterDefaultAllowedColumns() {
        ArrayList<String> columns_list = new ArrayList<String>();
        columns_list.add("id");
        columns_list.add("subject");
        columns_list.add("requester");
        columns_list.add("technician");
        columns_list.add("due_by_time");
        columns_list.add("status");
        columns_list.add("created_time");
        columns_list.add("site");
        columns_list.add("on_behalf_of");
        columns_list.add("category");
        columns_list.add("priority");
        columns_list.add("level");
        columns_list.add("mode");
        columns_list.add("completed_time");
        columns_list.add("created_by");
        columns_list.add("department");
        columns_list.add("last_updated_time");
        columns_list.add("resolved_time");
        columns_list.add("request_type");
        columns_list.add("subcategory");
        columns_list.add("item");
        columns_list.add("Group");
        return columns_list;
    }

    /**
     * Maps old list column aliases to new API field names; for example, WOID becomes id and Owner
     * becomes technician. Its insertion order is the default column order and the order from which
     * the first technician defaults are taken. Unlike the static maps, the MSP-or-SCP and SCP
     * extras are checked again on each call.
     */
    public LinkedHashMap getRequestListColumnsAsMap() {
        LinkedHashMap<String, String> columns = new LinkedHashMap<String, String>();
        columns.put("CheckBox", "requests_list_head_chk");
        columns.put("NOTIFICATIONSTATUS", "notification_status");
        columns.put("SHOWNOTESTOTECH", "has_notes");
        columns.put("EditWorkOrder", "edit");
        columns.put("TASKS", "task");
        columns.put("WOID", "id");
        columns.put("Title", "subject");
        columns.put("Requester", "requester");
        columns.put("Owner", "technician");
        columns.put("DueBy", "due_by_time");
        columns.put("Status", "status");
        columns.put("CreatedDate", "created_time");
        columns.put("Site", "site");
        columns.put("Priority", "priority");
        columns.put("Group", "group");
        columns.put("DEPENDENCY", "dependency_status");
        columns.put("TemplateType", "is_service_request");
        columns.put("Category", "category");
        columns.put("Level", "level");
        columns.put("Mode", "mode");
        columns.put("CompletedTime", "completed_time");
        columns.put("Created By", "created_by");
        columns.put("Urgency", "urgency");
        columns.put("Impact", "impact");
        columns.put("RequestType", "request_type");
        columns.put("Sub Category", "subcategory");
        columns.put("Item", "item");
        columns.put("APPR_STATUSID", "approval_status");
        columns.put("TemplateName", "template");
        columns.put("Department", "department");
        columns.put("Service", "service_category");
        columns.put("FR_DUETIME", "first_response_due_by_time");
        columns.put("LAST_TECH_UPDATE", "last_updated_time");
        columns.put("HASLINKEDREQUEST", "has_linked_requests");
        columns.put("ResolvedTime", "resolved_time");
        columns.put("OnBehalfOf", "on_behalf_of");
        columns.put("Technician timer", "technician_timer");
        columns.put("SLA", "sla");
        columns.put("TOTAL_COST", "total_cost");
        columns.put("SCHEDULEDSTARTTIME", "scheduled_start_time");
        columns.put("SCHEDULEDENDTIME", "scheduled_end_time");
        columns.put("PROJECTID", "association_project");

        if (ServiceDeskUtil.isMSPOrSCP()) {
            columns.put("AccountName", "account");
            columns.put("CONTRACTNAME", "accountcontract");
            columns.put("BILLINGSTATUSNAME", "billing_status");
            columns.put("ISACTIVECONTRACT", "is_active_contract");
            if (ServiceDeskUtil.isSCPLicense()) {
                columns.put("SubAccountName", "subaccount");
                columns.put("COMPONENTNAME", "product");
            }
        }
        return columns;
    }

    /**
     * Builds the fields_required fallback; each value is an empty string, meaning no stored width.
     * Technicians get the leading entries of the column map: increment equals the number of
     * columns added plus one, so the loop stops after the seventeenth, ending at
     * is_service_request. Requesters get the nine columns of the requester list that the map
     * contains, in map order.
     */
    private JSONObject getDefaultEnabledColumns(boolean isTechnician) {
        JSONObject default_enabled_fields = new JSONObject();
        LinkedHashMap<String, String> columnsMap = getRequestListColumnsAsMap();
        int max_default_fields = 15;
        int increment = 1;
        if (isTechnician) {
            Set<String> keys = columnsMap.keySet();
            for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
                String key = (String) iterator.next();
                String column = columnsMap.get(key);
                default_enabled_fields.put(column, "");
                if (++increment > max_default_fields + 2) {
                    break;
                }
            }
        } else {
            List requester_Columns = getRequesterDefaultEnabledColumns();
            Set<String> keys = columnsMap.keySet();
            for (String key : keys) {
                String column = columnsMap.get(key);
                if (requester_Columns.contains(column)) {
                    default_enabled_fields.put(column, "");
                }
            }
        }
        return default_enabled_fields;
    }

    /**
     * Builds the column_order fallback. Technicians get every value of the column map, MSP-or-SCP
     * extras included when enabled, and requesters get only those values found in the requester
     * allowed list, still in map order.
     */
    private ArrayList<String> getDefaultAllowedColumns(boolean isTechnician) {
        ArrayList<String> default_allowed_fields = new ArrayList<String>();
        LinkedHashMap<String, String> columnsMap = getRequestListColumnsAsMap();
        if (!isTechnician) {
            List requester_Columns = getRequesterDefaultAllowedColumns();
            Set<String> keys = columnsMap.keySet();
            for (String key : keys) {
                String column = columnsMap.get(key);
                if (requester_Columns.contains(column)) {
                    default_allowed_fields.add(column);
                }
            }
        } else {
            Set<String> keys = columnsMap.keySet();
            for (String key : keys) {
                String column = columnsMap.get(key);
                default_allowed_fields.add(column);
            }
        }
        return default_allowed_fields;
    }

    /**
     * Collects USER_ID from each AaaLogin row of one user page, in the order the DataObject
     * returns them, for the batched UserPersonalize lookup.
     */
    public ArrayList<Long> getUserIds(DataObject userDO) throws Exception {
        ArrayList<Long> userIds = new ArrayList<>();
        Iterator itr = userDO.getRows("AaaLogin");
        while (itr.hasNext()) {
            Row r = (Row) itr.next();
            userIds.add((Long) r.get("USER_ID"));
        }
        return userIds;
    }

    /**
     * Rebuilds each portal user's request list view from old preference and table-view rows,
     * fetching users 50 at a time. For each user it writes a table_requests_<userid> row holding
     * refresh_time, fields_required, column_order and list_info, and creates or updates the
     * requestlistview_<userid> row holding global_view_name and filter_by. Changes for a page are
     * written together after that page is processed. Errors are logged and never rethrown, so a
     * failure here does not stop the caller from marking the portal done.
     */
    public void migrateMickeyPersonalisation(Long helpdeskId, LinkedHashMap<String, String> columnsMap, Map<String, String> defaultFilterMap, Map<String, String> portalSpecificMap) throws Exception {
        logger.log(Level.INFO, "Mickey list view migration started for portal : {0}", new Object[]{helpdeskId});

        try {
            // One-based start index of the current user page; it grows by 50 after each page,
            // giving 1, 51, 101 and so on.
            int startIndex = 1;

            // Sets the thread-local helpdesk id before the first query. It is set again just
            // before each page is written, because the per-user calls in between run under the
            // same thread.
            MDHThreadLocal.setHelpdeskId(helpdeskId);
            DataObject userDO = getUserDO(startIndex, 50);
            if (userDO.containsTable("AaaAccount")) {
                // Ends when a page comes back without an AaaAccount table, which is the empty page
                // after the last user.
                while (userDO.containsTable("AaaAccount")) {
                    Iterator accountItr = userDO.getRows("AaaAccount");
                    ArrayList<Long> userIds = getUserIds(userDO);
                    // Personalization rows for the whole page are fetched once here, so the
                    // per-user code finds existing rows with in-memory getRow calls.
                    DataObject userpersonalizeDO = getUserPersonalizeDO(userIds, helpdeskId);

                    while (accountItr.hasNext()) {
                        Row account_row = (Row) accountItr.next();
                        Long accountid = (Long) account_row.get("ACCOUNT_ID");
                        Long userid = null;
                        Criteria user_crit = new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accountid, 0);
                        // Picks out this account's joined login rows from the page data. If there
                        // are several, the last USER_ID wins; if there are none, userid stays
                        // null, and so do both personalization keys derived from it.
                        Iterator user_Itr = userDO.getRows("AaaLogin", user_crit);
                        while (user_Itr.hasNext()) {
                            Row r = (Row) user_Itr.next();
                            userid = (Long) r.get("USER_ID");
                        }
                        try {
                            logger.log(Level.INFO, "Mickey LV migration started for the user : {0} , account id : {1}", new Object[]{userid, accountid});
                            // Users that are not in this portal are skipped; the rest of the page
                            // is still processed and written.
                            if (!MDHUsers.getInstance().isPortalUser(userid, helpdeskId)) {
                                logger.log(Level.INFO, "User id : {0} not available in portal : {1}. Hence personalization wont be processed", new Object[]{userid, helpdeskId});
                                continue;
                            }
                            String refreshtime = null;
                            String globalviewname = null;
                            String filtername = null;
                            boolean isPersView = false;
                            JSONObject list_info = new JSONObject();
                            // Defaults kept when no old table view settings exist: first row 1, 25
                            // rows, newest created_time first. The ACTableViewConfig values read
                            // below overwrite them.
                            list_info.put("start_index", 1);
                            list_info.put("row_count", 25);
                            list_info.put("sort_field", "created_time");
                            list_info.put("sort_order", "desc");

                            JSONObject filterbyObj = new JSONObject();
                            String filterid = null;
                            // The Open_System filter id, when the default map has one, is the
                            // starting filter. filterbyObj is stored in list_info as a reference,
                            // so the later puts of a user-chosen id also change
                            // list_info.filter_by.
                            if (defaultFilterMap.containsKey("Open_System")) {
                                filterid = defaultFilterMap.get("Open_System");
                                if (filterid != null) {
                                    filterbyObj.put("id", filterid);
                                }
                            }
                            list_info.put("filter_by", filterbyObj);

                            JSONObject dataObj = new JSONObject();

                            /**
                             * Getting refresh time value
                             */
                            String refreshtimeview = "REFRESH-TIME-" + helpdeskId;
                            // Portal 1 uses preference names without a suffix; other portals
                            // append -<helpdeskId>, so portal 5 reads REFRESH-TIME-5. The
                            // filter-name and global-view keys below follow the same rule.
                            if (helpdeskId == 1) {
                                refreshtimeview = "REFRESH-TIME"; //No I18N
                            }

                            // Loads all of the account's preferences once; the three in-memory
                            // filters below select from this result.
                            DataObject userPrefDO = getUserPrefDO(accountid);
                            logger.log(Level.INFO, "Refresh time key is : {0} : account id : {1}", new Object[]{refreshtimeview, accountid});
                            Criteria acuser_cr = new Criteria(Column.getColumn("ACUserPreference", "PREFNAME"), refreshtimeview, 0);
                            acuser_cr = acuser_cr.and(new Criteria(Column.getColumn("ACUserPreference", "ACCOUNT_ID"), accountid, 0));
                            Iterator acUser_Itr = userPrefDO.getRows("ACUserPreference", acuser_cr);
                            // If several rows match, the last one wins. A blank or null value is
                            // stored as "0". Any matching row leaves refreshtime non-null, which
                            // alone is enough to make the personalization rows be written further
                            // down.
                            while (acUser_Itr.hasNext()) {
                                Row r = (Row) acUser_Itr.next();
                                refreshtime = (String) r.get("VALUE");
                                logger.log(Level.INFO, "Refresh time from DB : {0}", new Object[]{refreshtime});
                                if (refreshtime == null || "".equals(refreshtime.trim())) {
                                    logger.log(Level.INFO, "Refresh time available is null. so setting it to default value = 0");
                                    refreshtime = "0";
                                }
                                dataObj.put("refresh_time", refreshtime);
                            }

                            /**
                             * Getting Custom filter name
                             */
                            String filterview = "REQUEST_VIEWNAME-" + helpdeskId;
                            if (helpdeskId == 1) {
                                filterview = "REQUEST_VIEWNAME"; //No I18N
                            }
                            logger.log(Level.INFO, "Filter view key : {0} for account id : {1}", new Object[]{filterview, accountid});
                            Criteria filter_cr = new Criteria(Column.getColumn("ACUserPreference", "PREFNAME"), filterview, 0);
                            filter_cr = filter_cr.and(new Criteria(Column.getColumn("ACUserPreference", "ACCOUNT_ID"), accountid, 0));
                            Iterator filter_Itr = userPrefDO.getRows("ACUserPreference", filter_cr);
                            while (filter_Itr.hasNext()) {
                                Row r = (Row) filter_Itr.next();
                                filtername = (String) r.get("VALUE");
                                logger.log(Level.INFO, "Filter name from user preference : {0}", new Object[]{filtername});
                                // A portal-specific filter with the same internal name takes
                                // precedence over a default one. A name found in neither map
                                // leaves filterid at the Open_System default, but a non-null
                                // filtername still causes the personalization rows to be written.
                                if (portalSpecificMap.containsKey(filtername)) {
                                    filterid = portalSpecificMap.get(filtername);
                                    filterbyObj.put("id", filterid);
                                } else if (defaultFilterMap.containsKey(filtername)) {
                                    filterid = defaultFilterMap.get(filtername);
                                    filterbyObj.put("id", filterid);
                                }
                            }

                            /**
                             * Getting Global view name
                             */
                            String globalview = "REQUEST_GLOBALVIEWNAME-" + helpdeskId;
                            if (helpdeskId == 1) {
                                globalview = "REQUEST_GLOBALVIEWNAME"; //No I18N
                            }
                            logger.log(Level.INFO, "Global view name : {0} account id : {1} ", new Object[]{globalview, accountid});
                            Criteria global_cr = new Criteria(Column.getColumn("ACUserPreference", "PREFNAME"), globalview, 0);
                            global_cr = global_cr.and(new Criteria(Column.getColumn("ACUserPreference", "ACCOUNT_ID"), accountid, 0));
                            Iterator filterview_Itr = userPrefDO.getRows("ACUserPreference", global_cr);
                            while (filterview_Itr.hasNext()) {
                                Row r = (Row) filterview_Itr.next();
                                globalviewname = (String) r.get("VALUE");
                                logger.log(Level.INFO, "Global view from DB is {0}", new Object[]{globalviewname});
                                // Blank and unrecognized values both become All_Requests; only
                                // All_Requests, Incident_Requests and Service_Requests are kept.
                                // When no row matches, globalviewname stays null, and org.json's
                                // put then leaves global_view_name out of the saved JSON.
                                if (globalviewname == null || "".equals(globalviewname.trim())) {
                                    globalviewname = "All_Requests";
                                }
                                if (globalviewname != null && ((!globalviewname.equals("All_Requests")) && (!globalviewname.equals("Incident_Requests")) && (!globalviewname.equals("Service_Requests")))) {
                                    logger.log(Level.INFO, "Global view available in DB is not valid. Hence overridding with default value - All_Requests");
                                    globalviewname = "All_Requests";
                                }
                            }

                            String personalizekey = null;
                            if (userid != null) {
                                personalizekey = "requestlistview_" + userid; //No I18N
                            }

                            logger.log(Level.INFO, "User personalize key formed is : {0}", new Object[]{personalizekey});
                            Criteria c = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), personalizekey, 0);
                            c = c.and(new Criteria(Column.getColumn("UserPersonalize", "HELPDESKID"), helpdeskId, 0));
                            // In-memory lookup in the page's personalization rows, so no query
                            // runs per user.
                            Row userprefRow = userpersonalizeDO.getRow("UserPersonalize", c);

                            // For an existing row, only global_view_name and filter_by are
                            // replaced and any other keys in the stored JSON are kept. Here
                            // filter_by is the bare id string, unlike the object form used in
                            // list_info. updateRow marks the row for the page-end write.
                            if (userprefRow != null) {
                                logger.log(Level.INFO, "Row already exists for personalize key");
                                JSONObject pers_Data = null;
                                pers_Data = new JSONObject((String) userprefRow.get("PERSONALIZEDDATA"));
                                logger.log(Level.INFO, "Personalized data from DB : {0}", new Object[]{pers_Data.toString()});
                                pers_Data.put("global_view_name", globalviewname);
                                pers_Data.put("filter_by", filterid);
                                userprefRow.set("PERSONALIZEDDATA", pers_Data.toString());
                                logger.log(Level.INFO, "Modified data : {0}", new Object[]{pers_Data.toString()});
                                userpersonalizeDO.updateRow(userprefRow);
                            }

                            /**
                             * Getting all column visibility
                             */
                            String tech_persview = "RequestsView_HD_" + helpdeskId + "_PERSVIEW_" + accountid;
                            // Old personalized view names are
                            // RequestsView_HD_<helpdesk>_PERSVIEW_<account> for technicians and
                            // RequesterReqView_HD_<helpdesk>_PERSVIEW_<account> for requesters;
                            // portal 1 leaves out the HD part, giving for example
                            // RequestsView_PERSVIEW_42.
                            String req_persview = "RequesterReqView_HD_" + helpdeskId + "_PERSVIEW_" + accountid;
                            if (helpdeskId == 1) {
                                tech_persview = "RequestsView_PERSVIEW_" + accountid;
                                req_persview = "RequesterReqView_PERSVIEW_" + accountid;
                            }

                            logger.log(Level.INFO, "Persview key formed for user : {0} with account id : {1} is {2},{3}", new Object[]{userid, accountid, tech_persview, req_persview});

                            JSONObject fields_required = new JSONObject();
                            List columns = new ArrayList();
                            Criteria crit = new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), tech_persview, 0);
                            // Only a user whose type is Requester, compared without case, is
                            // switched to the requester view name; every other user type reads the
                            // technician view.
                            if ("Requester".equalsIgnoreCase(HdServiceDeskUtil.getInstance().getUserType(userid))) {
                                crit = new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), req_persview, 0);
                            }
                            DataObject viewConfigDO = getViewConfigurationDO(crit);
                            Iterator viewItr = viewConfigDO.getRows("ViewConfiguration");
                            while (viewItr.hasNext()) {
                                Row viewRow = (Row) viewItr.next();
                                Long viewnameno = (Long) viewRow.get("VIEWNAME_NO");
                                logger.log(Level.INFO, "viewname no is : {0}", new Object[]{viewnameno});
                                // Finding any old view row counts as evidence of personalization,
                                // even if it has no usable columns or list settings.
                                isPersView = true;

                                Criteria listinfo_cr = new Criteria(Column.getColumn("ACTableViewConfig", "NAME"), viewnameno, 0);
                                DataObject listInfoDO = getListInfoParameterDO(listinfo_cr);
                                Iterator list_Itr = listInfoDO.getRows("ACTableViewConfig");
                                while (list_Itr.hasNext()) {

                                    Row r = (Row) list_Itr.next();
                                    String sortcolumn = (String) r.get("SORTCOLUMN");
                                    String sortorder = (String) r.get("SORTORDER");
                                    Integer pagelength = (Integer) r.get("PAGELENGTH");
                                    logger.log(Level.INFO, "Sort column : {0} , sort field : {1}, pagelength : {2} from DB ", new Object[]{sortcolumn, sortorder, pagelength});

                                    // Translates the old sort column: known aliases go through the
                                    // column map and are lowercased, UDF_ and GUDF_ aliases become
                                    // udf_fields.<dynamic name>, and anything else keeps
                                    // created_time. In MSP-or-SCP mode an ISACTIVECONTRACT sort is
                                    // ignored.
                                    if (sortcolumn != null && !(ServiceDeskUtil.isMSPOrSCP() && sortcolumn.equalsIgnoreCase("ISACTIVECONTRACT"))) {
                                        if (columnsMap.containsKey(sortcolumn)) {
                                            sortcolumn = columnsMap.get(sortcolumn);
                                            list_info.put("sort_field", sortcolumn.toLowerCase());
                                        } else if (sortcolumn.startsWith("UDF_") || sortcolumn.startsWith("GUDF_")) {
                                            String column_name = WOTemplateUtil.getInstance().getDynamicFieldNameFromColumnAliasName(sortcolumn, null);
                                            if (column_name != null) {
                                                list_info.put("sort_field", "udf_fields." + column_name);
                                            }
                                        }
                                    }

                                    // Lowercases the stored order, so DESC becomes desc.
                                    if (sortorder != null) {
                                        list_info.put("sort_order", sortorder.toLowerCase());
                                    }

                                    // Page lengths are limited to 1 through 100: 250 becomes 100,
                                    // while null or 0 keeps the default 25.
                                    if (pagelength != null && pagelength > 0) {
                                        if (pagelength > 100) {
                                            pagelength = 100;
                                        }
                                        list_info.put("row_count", pagelength);
                                    }
                                }

                                // select_cloumn_count is one more than the number of columns added
                                // so far. The <= 50 checks therefore allow at most 50 visible
                                // columns: after the fiftieth is added the count is 51 and the
                                // rest are skipped.
                                int select_cloumn_count = 1;
                                Criteria visibleCriteria = new Criteria(Column.getColumn("ACTableColumns", "VISIBLE"), true, 0);
                                DataObject visibleDO = getVisibleColumnSDO(viewnameno);
                                Iterator columnItr = visibleDO.getRows("ACTableColumns", visibleCriteria);
                                while (columnItr.hasNext()) {
                                    Row columnsRow = (Row) columnItr.next();
                                    String columnAlias = (String) columnsRow.get("COLUMNALIAS");
                                    Long width = (Long) columnsRow.get("WIDTH");

                                    // A stored width of 120 becomes {"width":"120px"}; a null
                                    // width becomes an empty string. A visible alias that is
                                    // neither mapped nor a UDF is ignored without using one of the
                                    // 50 places.
                                    if (columnsMap.containsKey(columnAlias) && select_cloumn_count <= 50) {
                                        String column_name = columnsMap.get(columnAlias);
                                        if (width != null) {
                                            JSONObject width_obj = new JSONObject();
                                            String widthstr = width + "px";
                                            width_obj.put("width", widthstr);
                                            fields_required.put(column_name, width_obj);
                                        } else {
                                            fields_required.put(column_name, "");
                                        }
                                        select_cloumn_count += 1;
                                    } else if ((columnAlias.startsWith("GUDF_") || columnAlias.startsWith("UDF_")) && select_cloumn_count <= 50) {
                                        String column_name = WOTemplateUtil.getInstance().getDynamicFieldNameFromColumnAliasName(columnAlias, null);
                                        logger.log(Level.INFO, "Additional field column (with visiblity) from ACTABLECOLUMNS is : {0} and api key is  :{1}", new Object[]{columnAlias, column_name});
                                        if (column_name != null) {

                                            column_name = "udf_fields." + column_name; //No i18n

                                            if (width != null) {
                                                JSONObject width_obj = new JSONObject();
                                                String widthstr = width + "px";
                                                width_obj.put("width", widthstr);
                                                fields_required.put(column_name, width_obj);
                                            } else {
                                                fields_required.put(column_name, "");
                                            }
                                            select_cloumn_count += 1;
                                        }
                                    }
                                }

                                // A count above 40 means at least 40 visible columns were added.
                                // Raising request_max_limit to 50 lets the column chooser show
                                // them. The update's criteria have no HELPDESKID, and a failure is
                                // only logged.
                                if (select_cloumn_count > 40) {
                                    try {
                                        UpdateQueryImpl updateQuery = new UpdateQueryImpl("GlobalConfig"); //No I18N
                                        Criteria gcCrit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Request_GETALL_Client_fields_required", 0); //No I18N
                                        gcCrit1 = gcCrit1.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "request_max_limit", 0)); //No I18N
                                        updateQuery.setCriteria(gcCrit1);
                                        updateQuery.setUpdateColumn("PARAMVALUE", "50"); //No I18N
                                        DataAccess.update(updateQuery);
                                        logger.log(Level.INFO, "Global config value -Request_GETALL_Client_fields_required updated successfully");
                                    } catch (Exception e) {
                                        logger.log(Level.SEVERE, "Error while trying to update max column count in column chooser");
                                        e.printStackTrace();
                                    }
                                }

                                // column_order is built from every column, visible or not, in
                                // COLUMNINDEX order and with no 50-column limit. A UDF alias whose
                                // dynamic name cannot be resolved is left out.
                                Iterator sItr = visibleDO.getRows("ACTableColumns");
                                while (sItr.hasNext()) {
                                    Row persRow = (Row) sItr.next();
                                    String columnAlias = (String) persRow.get("COLUMNALIAS");
                                    if (columnsMap.containsKey(columnAlias)) {
                                        String column_name = columnsMap.get(columnAlias);
                                        columns.add(column_name);
                                    } else if (columnAlias.startsWith("GUDF_") || columnAlias.startsWith("UDF_")) {
                                        String column_name = WOTemplateUtil.getInstance().getDynamicFieldNameFromColumnAliasName(columnAlias, null);
                                        logger.log(Level.INFO, "Additional field column (without visiblity) from ACTABLECOLUMNS is : {0} and api key is  :{1}", new Object[]{columnAlias, column_name});
                                        if (column_name != null) {
                                            column_name = "udf_fields." + column_name; //No i18n
                                            columns.add(column_name);
                                        }
                                    }
                                }
                            }
                            // The technician check only chooses between the technician and
                            // requester default column sets below.
                            boolean isTechnician = ServiceDeskUtil.getInstance().isTechnicianCheck(userid);
                            // Rows are written only when the user has some old personalization: a
                            // view row, a refresh-time preference or a filter-name preference.
                            // Users with none get neither the table_requests row nor a new
                            // requestlistview row.
                            if (isPersView || refreshtime != null || filtername != null) {
                                logger.log(Level.INFO, "Going to add table personalization entry in DB for the user");
                                if (fields_required != null && (!fields_required.isEmpty())) {
                                    dataObj.put("fields_required", fields_required);
                                } else {
                                    JSONObject fields_required_jobj = getDefaultEnabledColumns(isTechnician);
                                    dataObj.put("fields_required", fields_required_jobj);
                                }

                                // With no old columns, the order falls back to the default allowed
                                // columns followed by every dynamic field as udf_fields.<name>, so
                                // custom fields stay available in the column chooser.
                                if (columns.size() > 0) {
                                    dataObj.put("column_order", columns.toArray());
                                } else {
                                    List columns_list = getDefaultAllowedColumns(isTechnician);
                                    List dynamic_columns = getDynamicFields();
                                    for (int i = 0; i < dynamic_columns.size(); i++) {
                                        columns_list.add("udf_fields." + dynamic_columns.get(i));
                                    }
                                    dataObj.put("column_order", columns_list.toArray());
                                }
                                dataObj.put("list_info", list_info);
                                // New table_requests_<userid> row holding the assembled settings;
                                // it is added to the page buffer and inserted by the page-end
                                // write.
                                Row fRow = new Row("UserPersonalize"); //No I18N
                                String personalize_key = null;
                                if (userid != null) {
                                    personalize_key = "table_requests_" + userid; //No I18N
                                }
                                logger.log(Level.INFO, "Personalize key for table : {0}", new Object[]{personalize_key});
                                fRow.set("PERSONALIZEKEY", personalize_key); //No I18N
                                logger.log(Level.INFO, "Final data in DB : {0}", new Object[]{dataObj.toString()});
                                fRow.set("PERSONALIZEDDATA", dataObj.toString()); //No I18N
                                fRow.set("CREATEDBY", userid); //No I18N
                                fRow.set("HELPDESKID", helpdeskId); //No I18N
                                userpersonalizeDO.addRow(fRow);

                                // Looks up the requestlistview row again. If it was missing,
                                // meaning the user had no such row before, a new one is created
                                // with the same global view and filter id that the update branch
                                // would have merged in.
                                c = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), personalizekey, 0);
                                c = c.and(new Criteria(Column.getColumn("UserPersonalize", "HELPDESKID"), helpdeskId, 0));
                                userprefRow = userpersonalizeDO.getRow("UserPersonalize", c);

                                if (userprefRow == null) {
                                    logger.log(Level.INFO, "No row exists for personalize key. Hence adding new one");
                                    Row newUserPrefRow = new Row("UserPersonalize"); //No I18N
                                    JSONObject pers_Data = new JSONObject();
                                    pers_Data.put("global_view_name", globalviewname);
                                    pers_Data.put("filter_by", filterid);
                                    newUserPrefRow.set("PERSONALIZEKEY", personalizekey); //No I18N
                                    logger.log(Level.INFO, "Personalized data to be stored in DB : {0}", new Object[]{pers_Data.toString()});
                                    newUserPrefRow.set("PERSONALIZEDDATA", pers_Data.toString()); //No I18N
                                    newUserPrefRow.set("CREATEDBY", userid); //No I18N
                                    newUserPrefRow.set("HELPDESKID", helpdeskId); //No I18N
                                    userpersonalizeDO.addRow(newUserPrefRow);
                                }
                            } else {
                                logger.log(Level.INFO, "No personalization found for user from mickey tables. Hence not adding new row in userpersonalize");
                            }
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Exception while migrating personalised data for userid : {0}", new Object[]{userid});
                            e.printStackTrace();
                        }
                    }
                    // Resets the thread-local id so that the batched write of this page's updates
                    // and inserts lands in this portal, then moves on 50 users.
                    MDHThreadLocal.setHelpdeskId(helpdeskId);
                    DataAccess.update(userpersonalizeDO);
                    startIndex += 50;
                    logger.log(Level.INFO, "Going to fetch next set of rows for users");
                    userDO = getUserDO(startIndex, 50);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while migrating mickey personalisation data");
            e.printStackTrace();
        }
    }

    /**
     * Rewrites each request_filter_views_* personalization row of one portal, turning its
     * favFilters and unfavFilters lists of filter internal names into lists of new filter ids. A
     * name is looked up first in the portal's map and then in the default map; names found in
     * neither are dropped. The stored JSON is replaced by an object holding only these two arrays,
     * so any other keys in it are lost. Errors are logged and not rethrown.
     */
    public void migrateFavouritesList(Long helpDeskId) throws DataAccessException, Exception {
        /**
         * Updating Fav/Unfav List after rule migration
         */
        logger.log(Level.INFO, "After filter migration --> Migrating favourite filter list for portal : {0}", new Object[]{helpDeskId});
        try {
            // The default map is loaded before the thread-local id is switched to this portal; the
            // portal's own map is loaded after the switch.
            Map<String, String> defaultFilterMap = getFilterwithInternalNameAsMap(null);
            MDHThreadLocal.setHelpdeskId(helpDeskId);
            logger.log(Level.INFO, "Favorite filter migration started on portal : {0}", new Object[]{helpDeskId});
            Map<String, String> filterMap = getFilterwithInternalNameAsMap(helpDeskId);
            Criteria hdCrit = new Criteria(Column.getColumn("UserPersonalize", "HELPDESKID"), helpDeskId, 0);
            // Selects rows whose key matches the request_filter_views_* pattern, combined with the
            // portal criteria.
            Criteria queryCri = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), "request_filter_views_*", 2);
            DataObject qD_Obj = DataAccess.get("UserPersonalize", queryCri.and(hdCrit));
            if (qD_Obj.containsTable("UserPersonalize")) {
                Iterator itr = qD_Obj.getRows("UserPersonalize");
                while (itr.hasNext()) {
                    Row persrow = (Row) itr.next();
                    String persStr = (String) persrow.get("PERSONALIZEDDATA");
                    if (persStr != null) {
                        JSONObject persData = new JSONObject(persStr);
                        if (!JSONObject.NULL.equals(persData)) {
                            JSONArray favfilterArr = persData.optJSONArray("favFilters");
                            JSONArray unfavfilterArr = persData.optJSONArray("unfavFilters");
                            logger.log(Level.INFO, "Before conversion. Favorite : {0} , UnFavorite : {1}  for key : {2}",
                                    new Object[]{favfilterArr, unfavfilterArr, persrow.get("PERSONALIZEKEY")});
                            JSONArray newFavFilterArr = new JSONArray();
                            JSONArray newUnFavFilterArr = new JSONArray();

                            // filterOrder counts only the names that resolve, so the new array has
                            // no gaps. For example, ["Open_System", "Unknown_View"], with
                            // Open_System mapped to "301", becomes ["301"].
                            int filterOrder = 0;
                            for (int j = 0; j < favfilterArr.length(); j++) {
                                String filtername = favfilterArr.get(j).toString();
                                if (filterMap.size() > 0 && filterMap.containsKey(filtername)) {
                                    String filterid = filterMap.get(filtername);
                                    newFavFilterArr.put(filterOrder, filterid);
                                    filterOrder += 1;
                                } else if (defaultFilterMap.containsKey(filtername)) {
                                    String filterid = defaultFilterMap.get(filtername);
                                    newFavFilterArr.put(filterOrder, filterid);
                                    filterOrder += 1;
                                }
                            }

                            filterOrder = 0;
                            for (int j = 0; j < unfavfilterArr.length(); j++) {
                                String filtername = unfavfilterArr.get(j).toString();
                                if (filterMap.size() > 0 && filterMap.containsKey(filtername)) {
                                    String filterid = filterMap.get(filtername);
                                    newUnFavFilterArr.put(filterOrder, filterid);
                                    filterOrder += 1;
                                } else if (defaultFilterMap.containsKey(filtername)) {
                                    String filterid = defaultFilterMap.get(filtername);
                                    newUnFavFilterArr.put(filterOrder, filterid);
                                    filterOrder += 1;
                                }
                            }
                            logger.log(Level.INFO, "After conversion. Favorite : {0} , UnFavorite : {1}  for key : {2}",
                                    new Object[]{newFavFilterArr, newUnFavFilterArr, persrow.get("PERSONALIZEKEY")});
                            JSONObject allFilters = new JSONObject();
                            allFilters.put("favFilters", newFavFilterArr);
                            allFilters.put("unfavFilters", newUnFavFilterArr);
                            persrow.set("PERSONALIZEDDATA", allFilters.toString());
                            qD_Obj.updateRow(persrow);
                        }
                    }
                }
                logger.log(Level.INFO, "Going to update fav/unfav filters list in personalisedata");
                // All rewritten rows are saved in one update after the loop.
                DataAccess.update(qD_Obj);
                logger.log(Level.INFO, "Update successful");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred during favourite filter migration");
            e.printStackTrace();
        }
        logger.log(Level.INFO, "Favorite filter migration completed for portal : {0}", new Object[]{helpDeskId});
    }

    /**
     * Answers from the cached GlobalConfig data rather than a fresh query. It returns true only
     * when the FavoritesRequestViewMigration / IS_COMPLETED row exists and its PARAMVALUE is
     * exactly "true"; a missing cache, a missing row or any other value gives false.
     */
    public Boolean isFavouritesRequestViewMigrationCompleted() throws Exception {
        Boolean isMigrationSuccessful = false;
        Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "FavoritesRequestViewMigration", 0); //No I18N
        c = c.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_COMPLETED", 0)); //No I18N
        DataObject globalConfigObject = ServiceDeskUtil.getInstance().getGlobalConfigCache();

        if (globalConfigObject != null && !globalConfigObject.isEmpty()) {
            Row row = globalConfigObject.getRow("GlobalConfig", c);

            if (row != null) {
                String paramValue = (String) row.get("PARAMVALUE");

                if (paramValue != null && "true".equals(paramValue)) { //No I18N
                    isMigrationSuccessful = true;
                }
            }
        }
        return isMigrationSuccessful;
    }

    /**
     * Runs the whole migration portal by portal. It skips portals that
     * RequestWorkflowMigrationUtil reports as already converted and converts each filter's saved
     * query criteria into a new CustomFilterDetails row, recording the outcome in
     * RequestCustomFilterMigrationLog. It then notifies about failed filters, migrates favourites
     * and list-view personalization, and sets the portal's GlobalConfig completion flag. The
     * caller's thread-local helpdesk id is saved first and restored in the finally block whatever
     * happens.
     */
    public void queryIdCriteriaToJSONConversion() throws DataAccessException, Exception {
        logger.log(Level.INFO, "After filter migration - queryIdCriteriaToJSONConversion called only once to convert queryId to criteria json ");
        Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();

        try {

            // Null criteria reads every helpdesk row, so each portal is visited in one call.
            DataObject helpdeskDO = DataAccess.get("HelpDeskDetails", (Criteria) null);
            Iterator hdItr = helpdeskDO.getRows("HelpDeskDetails");

            while (hdItr.hasNext()) {
                Row helpDeskRow = (Row) hdItr.next();
                Long helpDeskId = (Long) helpDeskRow.get("ID");
                // Collects {id, name, error} entries for the filters of this portal that failed,
                // for the notification sent after the portal's filters are processed.
                JSONArray catchedFilterIdsInfo = new JSONArray();
                logger.log(Level.INFO, "Filter criteria conversion started for the portal : {0}", new Object[]{helpDeskRow.getString("DISPLAYNAME")});

                try {
                    Criteria hdCrit = new Criteria(Column.getColumn("CustomFilter_Details", "HELPDESKID"), helpDeskId, 0);

                    Boolean isCriteriaConversionSuccessful = RequestWorkflowMigrationUtil.getInstance().isCriteriaConversionSuccessfulInGivenPortal(helpDeskId, true);

                    if (isCriteriaConversionSuccessful) {
                        logger.log(Level.INFO, "Filter criteria conversion is already completed for {0} portal. Hence ignoring current conversion", new Object[]{helpDeskRow.getString("DISPLAYNAME")});
                        continue;
                    }

                    SelectQuery sqi = new SelectQueryImpl(Table.getTable("CustomFilter_Details"));
                    // Selects all columns of the filter table and of the two joined tables, so
                    // that each page holds the filter rows together with their saved query ids and
                    // any earlier log entries for them.
                    sqi.addSelectColumn(Column.getColumn("CustomFilter_Details", "*"));

                    String filterCol[] = {"FILTERID"};
                    String parentTableFilterCol[] = {"FILTERID"};
                    Join join = new Join("CustomFilter_Details", "CustomFilter_SQL", filterCol, parentTableFilterCol, 1);
                    sqi.addJoin(join);

                    String migLogCol[] = {"OLD_FILTERID"};
                    Join join1 = new Join("CustomFilter_Details", "RequestCustomFilterMigrationLog", filterCol, migLogCol, 1);
                    sqi.addJoin(join1);

                    sqi.addSelectColumn(Column.getColumn("CustomFilter_SQL", "*"));
                    sqi.addSelectColumn(Column.getColumn("RequestCustomFilterMigrationLog", "*"));

                    // ascending order of filter id
                    sqi.addSortColumn(new SortColumn(Column.getColumn("CustomFilter_Details", "FILTERID"), true));

                    // A one-based range of 25 filters per page; later pages start at 26, 51 and so
                    // on. Pages stay stable because this loop only adds rows to other tables,
                    // never to CustomFilter_Details.
                    int start_index = 1;
                    int noOfRows = 25;
                    sqi.setRange(new Range(start_index, noOfRows)); // 25 rules in each iteration
                    sqi.setCriteria(hdCrit);

                    DataObject parentObject = DataAccess.get(sqi);
                    // Buffer for everything this page creates: log rows, new filter rows and
                    // ErrorLog rows. It is inserted in one DataAccess.add at the end of the page
                    // and then replaced by an empty buffer.
                    DataObject filter_dObj = DataAccess.constructDataObject();

                    while (parentObject.containsTable("CustomFilter_Details")) {
                        Iterator it = parentObject.getRows("CustomFilter_Details");

                        while (it.hasNext()) {
                            Row row = (Row) it.next();
                            Long filterId = (Long) row.get("FILTERID");

                            // In-memory lookup in the page data. A filter with no SQL row or no
                            // QUERYID is skipped without a log row.
                            Row queryIdRow = parentObject.getRow("CustomFilter_SQL", new Criteria(Column.getColumn("CustomFilter_SQL", "FILTERID"), filterId, 0));

                            if (queryIdRow == null) {
                                logger.log(Level.INFO, "No query row available for the filter ID :{0}", new Object[]{filterId});
                                continue;
                            }

                            Long queryId = (Long) queryIdRow.get("QUERYID");

                            if (queryId == null) {
                                logger.log(Level.INFO, "QueryId is empty for the filter ID : {0}", new Object[]{filterId});
                                continue;
                            }

                            Row prevProcessedRow = parentObject.getRow("RequestCustomFilterMigrationLog", new Criteria(Column.getColumn("RequestCustomFilterMigrationLog", "OLD_FILTERID"), filterId, 0));

                            // An earlier log row that is complete, or that has an error message,
                            // means the filter is skipped. Only a log row without completion and
                            // without an error, such as the one left when the framework returned
                            // no criteria object, lets the filter be processed again, and that run
                            // adds another log row.
                            if (prevProcessedRow != null) {
                                if (prevProcessedRow.getBoolean("IS_CONVERSION_COMPLETED")) {
                                    continue;
                                } else {
                                    String previousErrorMsg = prevProcessedRow.getString("ERROR_MESSAGE");
                                    if (previousErrorMsg != null && !"".equals(previousErrorMsg)) {
                                        logger.log(Level.INFO, "Filter id {0} already processed but conversion is not completed due to the error : {1} . Hence ignoring same in this iteration", new Object[]{filterId, previousErrorMsg});
                                        continue;
                                    }
                                }
                            }

                            // The log row goes into the buffer before conversion starts. Later
                            // steps set its flag and error on the same Row object and call
                            // updateRow, so the state saved is whatever the last step set.
                            Row migLogRow = new Row("RequestCustomFilterMigrationLog");
                            migLogRow.set("HELPDESKID", helpDeskId);
                            migLogRow.set("OLD_FILTERID", filterId);

                            filter_dObj.addRow(migLogRow);

                            /**
                             * Fetching Select Query from Query ID
                             */
                            SelectQuery selectQuery = null;
                            // A failure to load the saved query is recorded on the log row and in
                            // an error entry. A DataAccessException records its own message, or
                            // "Unknown Error" when that is empty; other exceptions record the full
                            // exception text.
                            try {
                                selectQuery = QueryUtil.getSelectQuery(queryId);
                            } catch (DataAccessException dae) {
                                logger.log(Level.SEVERE, "DataAccess Exception on converting queryid to selectquery");
                                dae.printStackTrace();
                                migLogRow.set("IS_CONVERSION_COMPLETED", Boolean.FALSE);
                                String errorMsg = dae.getMessage();

                                if (errorMsg == null || "".equals(errorMsg)) {
                                    errorMsg = "Unknown Error";
                                }

                                setRuleErrorInfo(filterId, row.getString("FILTER_NAME"), catchedFilterIdsInfo, filter_dObj, helpDeskId, errorMsg);
                                migLogRow.set("ERROR_MESSAGE", errorMsg);
                                filter_dObj.updateRow(migLogRow);
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "Unknown exception while converting queryid to selectquery");
                                setRuleErrorInfo(filterId, row.getString("FILTER_NAME"), catchedFilterIdsInfo, filter_dObj, helpDeskId, e.getMessage());
                                e.printStackTrace();

                                migLogRow.set("IS_CONVERSION_COMPLETED", Boolean.FALSE);
                                migLogRow.set("ERROR_MESSAGE", RequestWorkflowMigrationUtil.getInstance().getExceptionAsString(e));
                                filter_dObj.updateRow(migLogRow);
                            }

                            if (selectQuery != null && selectQuery.getCriteria() != null) {
                                /**
                                 * Processing Select Query derived from Query ID
                                 */
                                try {
                                    // Set again before using the entity handler and the API
                                    // lookups, since those depend on the portal in the
                                    // thread-local.
                                    MDHThreadLocal.setHelpdeskId(helpDeskId);
                                    Criteria crit = selectQuery.getCriteria();
                                    logger.log(Level.INFO, "Going to convert criteria : {0} to criteria json object", new Object[]{crit});

                                    JSONArray finalCriteriaArray = new JSONArray();
                                    DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(Entity.getByName("request"));
                                    // The request entity handler turns the Criteria tree into one
                                    // rule object: a top-level field, condition and values, plus
                                    // an optional logical_operator and an optional children array
                                    // holding the other conditions.
                                    JSONObject critObj = handler.getCriteriaAsRuleObject(crit, true);

                                    if (!JSONObject.NULL.equals(critObj)) {
                                        logger.log(Level.INFO, "criteria object fetched from FW : {0} for filter id {1}", new Object[]{critObj.toString(), filterId});
                                        JSONObject parentCriteria = new JSONObject();
                                        // Only field, condition and values are copied into the
                                        // parent, so the handler's children array stays out of it
                                        // and is added to the final array later as sibling
                                        // entries.
                                        parentCriteria.put(FIELD, critObj.optString(FIELD));
                                        parentCriteria.put(CONDITION, critObj.optString(CONDITION));
                                        parentCriteria.put(VALUES, critObj.opt(VALUES));

                                        Boolean hasChildrenObject = Boolean.FALSE;

                                        if (critObj.has(CHILDREN)) {
                                            hasChildrenObject = Boolean.TRUE;
                                        }

                                        // Stored operators are lowercase, so AND becomes and.
                                        if (critObj.has(LOGICAL_OPERATOR) && critObj.optString(LOGICAL_OPERATOR) != null) {
                                            parentCriteria.put(LOGICAL_OPERATOR, critObj.optString(LOGICAL_OPERATOR).toLowerCase());
                                        }

                                        // The contains and not contains conditions are adjusted by
                                        // populateStringConditionsBasedOnStarPos, which receives
                                        // the object and its condition; the same call is applied
                                        // to children later.
                                        if (parentCriteria.optString(CONDITION) != null && ("contains".equals(parentCriteria.optString(CONDITION)) || "not contains".equals(parentCriteria.optString(CONDITION)))) {
                                            RequestWorkflowMigrationUtil.getInstance().populateStringConditionsBasedOnStarPos(parentCriteria, parentCriteria.optString(CONDITION));
                                        }

                                        if (hasChildrenObject) {
                                            logger.log(Level.INFO, "Checking first children object for date fields if any");
                                            JSONArray childCriteriaArr = critObj.optJSONArray(CHILDREN);
                                            if (childCriteriaArr != null && childCriteriaArr.length() > 0) {
                                                JSONObject immediateObject = childCriteriaArr.optJSONObject(0);
                                                if (!JSONObject.NULL.equals(immediateObject)) {
                                                    String parentFieldName = parentCriteria.optString(FIELD);
                                                    String childFieldName = immediateObject.optString(FIELD);
                                                    String parentCondition = parentCriteria.optString(CONDITION);
                                                    String childCondition = immediateObject.optString(CONDITION);
                                                    String logicalOperator = immediateObject.optString(LOGICAL_OPERATOR);

                                                    // Merges a date range written as two conditions into
                                                    // one. The parent must be a date field and the first
                                                    // child must use the same field, with either greater
                                                    // or equal, then lesser or equal, joined by and, or
                                                    // lesser than, then greater than, joined by or. For
                                                    // example, created_time from 09:00 to 18:00 on one
                                                    // day becomes a single "is" condition for that day.
                                                    if ((dateFields().contains(parentFieldName) || parentFieldName.startsWith("udf_fields.udf_date_")) && (parentFieldName.equalsIgnoreCase(childFieldName))
                                                            && ((parentCondition.equalsIgnoreCase("greater or equal") && childCondition.equalsIgnoreCase("lesser or equal") && "and".equalsIgnoreCase(logicalOperator))
                                                            || (parentCondition.equalsIgnoreCase("lesser than") && childCondition.equalsIgnoreCase("greater than") && "or".equalsIgnoreCase(logicalOperator)))) {

                                                        logger.log(Level.INFO, "Going to format date criteria object");

                                                        // A copy of the parent is combined with the first
                                                        // child, so the real parent is unchanged if
                                                        // handleDateFieldValues does not merge the two.
                                                        JSONObject tempParentCriteria = new JSONObject(parentCriteria.toString());
                                                        tempParentCriteria.put(CHILDREN, new JSONArray().put(immediateObject));
                                                        logger.log(Level.INFO, "Criteria object for date fields processing: {0}", new Object[]{tempParentCriteria.toString()});
                                                        JSONObject modifiedParentCriteria = handleDateFieldValues(tempParentCriteria);
                                                        logger.log(Level.INFO, "Modified date obj : {0}", new Object[]{modifiedParentCriteria});
                                                        // The result has no children only when both bounds
                                                        // fell on the same day. The merged object then
                                                        // replaces the parent and that child is removed; if
                                                        // it was the only child, the children step below is
                                                        // skipped.
                                                        if (!JSONObject.NULL.equals(modifiedParentCriteria) && !modifiedParentCriteria.has(CHILDREN)) {
                                                            parentCriteria = new JSONObject(modifiedParentCriteria.toString());
                                                            logger.log(Level.INFO, "Parent criteria after modification of date: {0}", new Object[]{parentCriteria.toString()});

                                                            childCriteriaArr.remove(0);

                                                            if (childCriteriaArr.length() > 0) {
                                                                critObj.put(CHILDREN, childCriteriaArr);
                                                            } else {
                                                                critObj.remove(CHILDREN);
                                                                hasChildrenObject = Boolean.FALSE;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        logger.log(Level.INFO, "parent criteria in final array : {0}", new Object[]{parentCriteria});
                                        // The parent is the first entry.
                                        // modifyChildrenCriteriaForWFRule then appends the
                                        // top-level children after it, so the nested tree becomes
                                        // a flat array with each entry's logical_operator joining
                                        // it to the one before.
                                        finalCriteriaArray.put(parentCriteria);
                                        if (hasChildrenObject) {
                                            JSONArray childCriteriaArr = critObj.optJSONArray(CHILDREN);
                                            logger.log(Level.INFO, "Children array of criteria Object : {0}", new Object[]{childCriteriaArr});
                                            modifyChildrenCriteriaForWFRule(childCriteriaArr, finalCriteriaArray);
                                        }

                                        if (finalCriteriaArray.length() > 0) {
                                            logger.log(Level.INFO, "Criteria after successful modification is : {0}", new Object[]{finalCriteriaArray.toString()});
                                            // Applies the custom-filter field rules and name-to-id
                                            // conversion. A null result means a description or
                                            // resolution field was found, so the filter is not
                                            // migrated; it gets an error log entry and a
                                            // notification entry, and the loop moves to the next
                                            // filter.
                                            JSONArray modifiedFinalCriteriaArray = customFilterSpecificHandling(finalCriteriaArray,(Boolean) row.get("IS_PUBLIC"),(Long)row.get("OWNERID"),helpDeskId);
                                            if (modifiedFinalCriteriaArray == null) {
                                                logger.log(Level.INFO, "Ignoring this filter for migration. Reason : ");
                                                migLogRow.set("IS_CONVERSION_COMPLETED", Boolean.FALSE);
                                                String errorMsg = "Fields like description and resolution are not supported in custom filter. Filter Criteria is " + crit + " . Transformed criteria json : " + finalCriteriaArray + ". ";
                                                logger.log(Level.INFO, errorMsg);
                                                migLogRow.set("ERROR_MESSAGE", errorMsg);
                                                filter_dObj.updateRow(migLogRow);
                                                setRuleErrorInfo(filterId,row.getString("FILTER_NAME"),catchedFilterIdsInfo,filter_dObj,helpDeskId,"Description and resolution fields are not supported");
                                                continue;
                                            }

                                            logger.log(Level.INFO, "Final criteria to be persisted in DB : {0}", new Object[]{modifiedFinalCriteriaArray.toString()});
                                            
                                            String filtername = (String) row.get("FILTER_NAME");
                                            Boolean is_public = (Boolean)row.get("IS_PUBLIC");
                                            Long ownerid= (Long)row.get("OWNERID");
                                            Long helpdesk_id = (Long) row.get("HELPDESKID");
                                            Boolean isAdvancedsearch = (Boolean)row.get("IS_ADVANCEDSEARCH");
                                            // The new internal name is the old filter id plus
                                            // _MyView, for example 42_MyView. That is how the maps
                                            // built later for favourites and personalization can
                                            // find migrated filters.
                                            String viewname = filterId + "_MyView"; //No I18N

                                            Row filter_row = new Row("CustomFilterDetails");
                                            filter_row.set("FILTERNAME", filtername);
                                            filter_row.set("INTERNALNAME", viewname);
                                            filter_row.set("FILTERMODULE", "request");
                                            filter_row.set("DESCRIPTION", null);
                                            filter_row.set("CRITERIAJSON", modifiedFinalCriteriaArray.toString());
                                            filter_row.set("ISPUBLIC", is_public);
                                            // CREATEDON and UPDATEDON come from separate clock
                                            // reads, so they can differ by a millisecond.
                                            filter_row.set("CREATEDON", System.currentTimeMillis());
                                            filter_row.set("CREATEDBY", ownerid);
                                            filter_row.set("UPDATEDBY", ownerid);
                                            filter_row.set("UPDATEDON", System.currentTimeMillis());
                                            filter_row.set("HELPDESKID", helpdesk_id);
                                            filter_row.set("ISADVANCEDSEARCH", isAdvancedsearch);
                                            filter_dObj.addRow(filter_row);
                                            migLogRow.set("IS_CONVERSION_COMPLETED", Boolean.TRUE);
                                            filter_dObj.updateRow(migLogRow);
                                        }
                                    } else {
                                        // No filter row is written, and the log row keeps no
                                        // completion flag and no error, so the filter is picked up
                                        // again on a later run.
                                        logger.log(Level.INFO, "Criteria returned from framework is null");
                                    }
                                } catch (Exception e) {
                                    logger.log(Level.SEVERE, "Unknown exception while converting queryid to selectquery");
                                    e.printStackTrace();
                                    setRuleErrorInfo(filterId, row.getString("FILTER_NAME"), catchedFilterIdsInfo, filter_dObj, helpDeskId, e.getMessage());
                                    migLogRow.set("IS_CONVERSION_COMPLETED", Boolean.FALSE);
                                    migLogRow.set("ERROR_MESSAGE", RequestWorkflowMigrationUtil.getInstance().getExceptionAsString(e));
                                    filter_dObj.updateRow(migLogRow);
                                }
                            } else {
                                // Reached when selectQuery is null or has no criteria; for a query
                                // without criteria the log row is marked complete, but no
                                // CustomFilterDetails row is added.
                                try {
                                    logger.log(Level.INFO, "No criteria available for filter. Hence updating conversion completed as true");
                                    migLogRow.set("IS_CONVERSION_COMPLETED", Boolean.TRUE);
                                    filter_dObj.updateRow(migLogRow);
                                } catch (Exception e) {
                                    logger.log(Level.SEVERE, "Unknown exception while converting queryid to selectquery");
                                    e.printStackTrace();
                                    setRuleErrorInfo(filterId, row.getString("FILTER_NAME"), catchedFilterIdsInfo, filter_dObj, helpDeskId, e.getMessage());
                                    migLogRow.set("IS_CONVERSION_COMPLETED", Boolean.FALSE);
                                    migLogRow.set("ERROR_MESSAGE", RequestWorkflowMigrationUtil.getInstance().getExceptionAsString(e));
                                    filter_dObj.updateRow(migLogRow);
                                }
                            }
                        }

                        MDHThreadLocal.setHelpdeskId(helpDeskId);
                        // Inserts the page's log, filter and error rows in one call, then moves
                        // the range on by 25 and starts a new buffer.
                        DataAccess.add(filter_dObj);
                        logger.log(Level.INFO, "Fetching next set of 25 rules for criteria conversion");
                        start_index = start_index + 25;
                        sqi.setRange(new Range(start_index, noOfRows));
                        parentObject = DataAccess.get(sqi);
                        filter_dObj = DataAccess.constructDataObject();
                    }
                } catch (Exception e) {
                    // A portal-level failure stops this portal's remaining filter pages, but the
                    // notification, favourites, personalization and completion steps below still
                    // run.
                    logger.log(Level.SEVERE, "Error while filter criteria migration on portal : {0}", new Object[]{helpDeskRow.getString("DISPLAYNAME")});
                    HdServiceDeskUtil.getInstance().populateSystemLog("Request", "Custom Filter", "Exception occurred while converting custom filter" + e.getMessage(), "", 1, 1);
                    e.printStackTrace();
                }

                logger.log(Level.INFO, "Custom filter Criteria conversion completed for the portal : {0}", new Object[]{helpDeskRow.getString("DISPLAYNAME")});

                try {
                    // One notification per portal lists every failed filter as JSON, with its id,
                    // name and, where known, the error.
                    if (catchedFilterIdsInfo.length() > 0) {
                        logger.log(Level.INFO, "Exception occurred while converting filter query Id to criteria json for these filterIds : {0}", new Object[]{catchedFilterIdsInfo});
                        String title = "Alert!Some Request custom filter is not migrated due to unsupported fields available for the portal : " + helpDeskRow.getString("DISPLAYNAME");
                        String content = "During the current migration, some request <b>Custom Filter</b> is not migrated due to unsupported fields present in it.<br><br>The details of the filters are : <br>" + catchedFilterIdsInfo.toString() + ".<br><br>To resolve these, please contact support.";

                        logger.log(Level.INFO, "Going to send system error notifications");
                        WorkOrderUtil.getInstance().notifySystemError(title, content);
                        logger.log(Level.INFO, "System error notifications successful. Going to update global config for header information");
                        logger.log(Level.INFO, "Global config update successful");
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Error while sending system error notification for invalid request rules for the portal : {0}", new Object[]{helpDeskRow.getString("DISPLAYNAME")});
                    e.printStackTrace();
                }

                /**
                 * For Fav/Unfav List in customfilterDetails
                 */
                migrateFavouritesList(helpDeskId);

                /**
                 * For Mickey's list view personalisation migration
                 */
                LinkedHashMap<String, String> columnsMap = getRequestListColumnsAsMap();
                // Built after this portal's filters are converted, so the new _MyView rows are
                // included. Favourites for this portal were migrated just before, from maps that
                // migrateFavouritesList loads itself. The portal map is passed as
                // portalSpecificMap and takes precedence over the default map.
                Map<String, String> defaultFilterMap = getFilterwithInternalNameAsMap(null);
                Map<String, String> filterMap = getFilterwithInternalNameAsMap(helpDeskId);
                migrateMickeyPersonalisation(helpDeskId, columnsMap, defaultFilterMap, filterMap);

                // Sets the portal's completion flag even if some filters failed or earlier steps
                // logged errors. Being an update, it changes only a GlobalConfig row that already
                // exists for this category, parameter and portal.
                try {
                    logger.log(Level.INFO, "Going to update conversion successful for the portal : {0}", new Object[]{helpDeskRow.getString("DISPLAYNAME")});
                    UpdateQueryImpl updateQuery1 = new UpdateQueryImpl("GlobalConfig"); //No I18N
                    Criteria gcCrit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "FilterQueryIdToCriteriaJsonConversion", 0); //No I18N
                    gcCrit1 = gcCrit1.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_COMPLETED", 0)); //No I18N
                    gcCrit1 = gcCrit1.and(new Criteria(Column.getColumn("GlobalConfig", "HELPDESKID"), helpDeskId, 0)); //No I18N
                    updateQuery1.setCriteria(gcCrit1);
                    updateQuery1.setUpdateColumn("PARAMVALUE", "true"); //No I18N
                    DataAccess.update(updateQuery1);
                    logger.log(Level.INFO, "Global config conversion update successful");
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Error during conversion completion update in global config table for the portal : {0}", new Object[]{helpDeskRow.getString("DISPLAYNAME")});
                    e.printStackTrace();
                }
            }
            logger.log(Level.INFO, "All Custom filter migration processed for all portals");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while migrating custom filters {0}", ex);
            HdServiceDeskUtil.getInstance().populateSystemLog("Request", "Custom Filter","Exception occurred in custom filter criteria conversion"+ex.getMessage(), "", 1, 1);
        } finally {
            MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
        }
    }

    /**
     * Appends each entry of a children array to the final array after the parent. Each entry's
     * logical operator is lowercased and its contains condition adjusted, and the same is done one
     * level further for that entry's own children; deeper levels are left unchanged. Objects are
     * changed in place, and a null array adds nothing.
     */
    public void modifyChildrenCriteriaForWFRule(JSONArray childrenArray, JSONArray finalCriteriaArray) throws Exception {
        if (childrenArray != null) {
            logger.log(Level.INFO, "Going to modify children criteria array. Array before modifications : {0}", new Object[]{childrenArray.toString()});
            for (int i = 0; i < childrenArray.length(); i++) {
                JSONObject criteriaObject = childrenArray.optJSONObject(i);

                Boolean hasChildren = Boolean.FALSE;
                if (criteriaObject.has(CHILDREN)) {
                    hasChildren = Boolean.TRUE;
                }

                String logicalOperator = criteriaObject.has(LOGICAL_OPERATOR) ? criteriaObject.optString(LOGICAL_OPERATOR) : null;

                if (logicalOperator != null && !"".equals(logicalOperator)) {
                    criteriaObject.put(LOGICAL_OPERATOR, logicalOperator.toLowerCase());
                }

                if (criteriaObject.optString(CONDITION) != null && ("contains".equals(criteriaObject.optString(CONDITION)) || "not contains".equals(criteriaObject.optString(CONDITION)))) {
                    RequestWorkflowMigrationUtil.getInstance().populateStringConditionsBasedOnStarPos(criteriaObject, criteriaObject.optString(CONDITION));
                }

                if (hasChildren) {
                    JSONArray childCriteriaArr = criteriaObject.optJSONArray(CHILDREN);
                    if (childCriteriaArr != null) {
                        JSONArray modifiedChildCriteriaArray = new JSONArray();
                        for (int j = 0; j < childCriteriaArr.length(); j++) {
                            JSONObject childCriteriaObject = childCriteriaArr.optJSONObject(j);

                            String childrenLogicalOperator = childCriteriaObject.has(LOGICAL_OPERATOR) ? childCriteriaObject.optString(LOGICAL_OPERATOR) : null;

                            if (childrenLogicalOperator != null && !"".equals(childrenLogicalOperator)) {
                                childCriteriaObject.put(LOGICAL_OPERATOR, childrenLogicalOperator.toLowerCase());
                            }

                            if (childCriteriaObject.optString(CONDITION) != null && ("contains".equals(childCriteriaObject.optString(CONDITION)) || "not contains".equals(childCriteriaObject.optString(CONDITION)))) {
                                RequestWorkflowMigrationUtil.getInstance().populateStringConditionsBasedOnStarPos(childCriteriaObject, childCriteriaObject.optString(CONDITION));
                            }
                            modifiedChildCriteriaArray.put(childCriteriaObject);
                        }
                        // The rebuilt children replace the old array, and an empty result removes
                        // the key so that no empty children array is stored.
                        if (modifiedChildCriteriaArray.length() > 0) {
                            criteriaObject.put(CHILDREN, modifiedChildCriteriaArray);
                        } else {
                            criteriaObject.remove(CHILDREN);
                        }
                    }
                }
                finalCriteriaArray.put(criteriaObject);
            }
        }
    }

    /**
     * API names of date and time fields. Callers test membership with contains, and separately
     * treat any field under udf_fields.udf_date_ as a date.
     */
    private ArrayList<String> dateFields() {
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("time_elapsed");
        fields.add("total_unassigned_time");
        fields.add("onhold_time");
        fields.add("scheduled_time");
        fields.add("auto_close_time");
        fields.add("resolved_time");
        fields.add("first_response_due_by_time");
        fields.add("last_updated_time");
        fields.add("cancel_requested_time");
        fields.add("group_assigned_time");
        fields.add("assigned_time");
        fields.add("scheduled_start_time");
        fields.add("scheduled_end_time");
        fields.add("due_by_time");
        fields.add("responded_time");
        fields.add("completed_time");
        fields.add("group_assigned_time");
        fields.add("ola_due_by_time");
        fields.add("created_time");
        fields.add("age_after_violation");
        fields.add("age_after_sla_response_violation");
        return fields;
    }

    /**
     * Records one failed filter in two places: an entry in the notification array, with the error
     * left out when it is blank, and an ErrorLog row in the page buffer. A failure here is only
     * logged, so recording an error cannot stop the filter loop.
     */
    private void setRuleErrorInfo(Long filterId, String filterName, JSONArray catchedFilterIdsInfo, DataObject filterDO, Long helpdeskId, String errorMsg) {
        try {
            JSONObject infoObject = new JSONObject();
            infoObject.put("id", filterId);
            infoObject.put("name", filterName);

            if (errorMsg != null && !"".equals(errorMsg)) {
                infoObject.put("error", errorMsg);
            }

            catchedFilterIdsInfo.put(infoObject);
            populateDataInErrorLogTable(infoObject.toString(), filterDO, helpdeskId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while populating error info for ruleid : {0}", new Object[]{filterId});
            e.printStackTrace();
        }
    }

    /**
     * The ErrorLog row is only added to the caller's buffer, so it is saved with that page's
     * DataAccess.add; if the page write fails, it is lost with the rest of the page.
     */
    private void populateDataInErrorLogTable(String message, DataObject filterDO, Long helpdeskId) throws Exception {
        Row elRow = new Row("ErrorLog"); //No I18N
        elRow.set("OCCURREDTIME", new Long(System.currentTimeMillis())); //No I18N
        elRow.set("MESSAGE", "Error while converting Filter queryid to Criteria Json. Filter details : " + message); //No I18N
        elRow.set("ERRORMODULE", "Request Custom Filter"); //No I18N
        elRow.set("PROBABLECAUSE", "Filter criteria conversion"); //No I18N
        elRow.set("OWNERID", HdServiceDeskUtil.getInstance().getUserId()); //No I18N
        elRow.set("TYPE", "Error");
        elRow.set("ACTION", "Update");
        elRow.set("HELPDESKID", helpdeskId); //No I18N
        filterDO.addRow(elRow);
    }

    /**
     * Converts name values to ids for lookup fields. It looks up the API key for the field,
     * fetches matching records through the allowed-values API and replaces the values with their
     * ids, renaming the field to the key. Children are handled recursively with the same map.
     * Errors are only logged and may leave the object partly changed.
     */
    private void modifyCriteriaBasedOnAPI(JSONObject criteriaObject, HashMap<String, String> fieldsList, Long helpdeskId) throws Exception {
        try {
            String field = criteriaObject.optString(FIELD);
            String apiKey = fieldsList.get(field);

            // A single value is wrapped, so {"value":"High"} becomes {"values":["High"]}.
            if (criteriaObject.has("value")) {
                criteriaObject.put(VALUES, new JSONArray().put(criteriaObject.opt("value")));
                criteriaObject.remove("value");
            }

            // Missing or JSON-null values become [null], so that the checks below always work on
            // an array.
            if (criteriaObject.opt(VALUES) == null || JSONObject.NULL.equals(criteriaObject.opt(VALUES))) {
                criteriaObject.put(VALUES, new JSONArray().put(JSONObject.NULL));
            }

            JSONArray values = null;
            if (criteriaObject.opt(VALUES) instanceof JSONArray) {
                values = criteriaObject.optJSONArray(VALUES);
            } else {
                values = new JSONArray(criteriaObject.opt(VALUES));
            }

            if (values != null) {
                // A lone null is written back as "value": null with the field renamed. For
                // example, priority.name is [null] becomes priority is null, with no API call.
                if (values.length() == 1 && JSONObject.NULL.equals(values.opt(0))) {
                    criteriaObject.put("value", JSONObject.NULL);
                    criteriaObject.put(FIELD, apiKey);
                    criteriaObject.remove(VALUES);
                } else {
                    JSONArray updatedValues = new JSONArray();
                    String condition = criteriaObject.optString(CONDITION);

                    // Sub-child fields with text conditions search names using that condition,
                    // except that not contains searches with contains and is later turned into is
                    // not. Every other field searches for exact names with is.
                    if (ServiceDeskUtil.isMSPOrSCP() && field != null && SUBCHILDFIELDSFORCONVERSIONSCPMSP.containsKey(field) && ("contains".equals(condition) || "not contains".equals(condition) || "starts with".equals(condition) || "ends with".equals(condition))) {
                        if (condition.equals("not contains")) {
                            condition = "contains";
                        }
                        updatedValues = invokeInternalApiCallForAllowedValues(apiKey, values, helpdeskId, condition);
                    } else {
                        updatedValues = invokeInternalApiCallForAllowedValues(apiKey, values, helpdeskId, "is");
                    }

                    if (updatedValues != null) {
                        logger.log(Level.INFO, "Final values array after conversion is {0}", new Object[]{updatedValues});

                        // Keeps each returned record's id string in the order returned; for
                        // example, names ["High","Low"] might become ids ["2","4"] under field
                        // priority.
                        JSONArray finalUpdatedValues = new JSONArray();

                        for (int k = 0; k < updatedValues.length(); k++) {
                            JSONObject updatedObject = updatedValues.optJSONObject(k);

                            if (!JSONObject.NULL.equals(updatedObject)) {
                                finalUpdatedValues.put(updatedObject.optString("id"));
                            } else {
                                finalUpdatedValues.put(JSONObject.NULL);
                            }
                        }

                        criteriaObject.put(VALUES, finalUpdatedValues);
                        criteriaObject.put(FIELD, apiKey);
                    } else {
                        criteriaObject.put(VALUES, values);
                        if (ServiceDeskUtil.isMSPOrSCP() && SUBCHILDFIELDSFORCONVERSIONSCPMSP.containsKey(field)) {
                            criteriaObject.put(VALUES, new JSONArray().put("-100"));
                            criteriaObject.put(FIELD, apiKey);
                        }
                    }
                }
            }

            /**
             * For Sub Child Field Conversion in MSP and SCP
             */
            if (ServiceDeskUtil.isMSPOrSCP() && field != null && SUBCHILDFIELDSFORCONVERSIONSCPMSP.containsKey(field)) {
                String condition = criteriaObject.optString(CONDITION);
                if ("contains".equals(condition) || "starts with".equals(condition) || "ends with".equals(condition)) {
                    criteriaObject.put(CONDITION, "is");
                } else if ("not contains".equals(condition)) {
                    criteriaObject.put(CONDITION, "is not");
                }
            }

            // Non-object children are dropped, and an empty result removes the children key.
            if (criteriaObject.has(CHILDREN)) {
                JSONArray childrenArray = criteriaObject.optJSONArray(CHILDREN);
                if (childrenArray != null) {
                    JSONArray modifiedFinalChildrenArray = new JSONArray();
                    for (int i = 0; i < childrenArray.length(); i++) {
                        JSONObject childrenObject = childrenArray.optJSONObject(i);
                        if (!JSONObject.NULL.equals(childrenObject)) {
                            modifyCriteriaBasedOnAPI(childrenObject, fieldsList, helpdeskId);
                            modifiedFinalChildrenArray.put(childrenObject);
                        }
                    }
                    if (modifiedFinalChildrenArray.length() > 0) {
                        criteriaObject.put(CHILDREN, modifiedFinalChildrenArray);
                    } else {
                        criteriaObject.remove(CHILDREN);
                    }
                } else {
                    criteriaObject.remove(CHILDREN);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception inside modifyCriteriaBasedOnAPI method ");
            e.printStackTrace();
        }
    }

    /**
     * Applies per-field rules to each top-level entry and returns a new array. HELPDESKID entries
     * are dropped. Sub-child text conditions and lookup fields with is or is not go through the
     * API conversion. Date fields are cleaned and may be dropped, and the remaining fields get
     * text handling. Null is returned when a description or resolution.content condition is found;
     * after an exception the input array is returned instead.
     */
    private JSONArray customFilterSpecificHandling(JSONArray finalArray, Boolean ispublic, Long ownerId, Long helpdeskId) throws Exception {
        try {
            if (finalArray == null) {
                return finalArray;
            }

            JSONArray modifiedFinalArray = new JSONArray();
            logger.log(Level.INFO, "Inside customFilterSpecificHandling method for criteria");
            HashMap<String, String> fieldsList = fieldsForIdConversion();
            ArrayList<String> dateFields = dateFields();
            siteDependentFields();

            for (int i = 0; i < finalArray.length(); i++) {
                JSONObject criteriaObject = finalArray.optJSONObject(i);

                if (!JSONObject.NULL.equals(criteriaObject)) {
                    String field = criteriaObject.optString(FIELD);

                    // Dropped because the new filter row carries the portal in its own HELPDESKID
                    // column.
                    if (field.equalsIgnoreCase("HELPDESKID")) {
                        logger.log(Level.INFO, "Ignoring helpdeskid column in the criteria formed");
                    } else {
                        String logicalOperator = criteriaObject.has(LOGICAL_OPERATOR) ? criteriaObject.optString(LOGICAL_OPERATOR) : null;
                        if (logicalOperator != null && !"".equals(logicalOperator)) {
                            criteriaObject.put(LOGICAL_OPERATOR, logicalOperator.toLowerCase());
                        }
                        String condition = criteriaObject.optString(CONDITION);

                        if (ServiceDeskUtil.isMSPOrSCP() && field != null && SUBCHILDFIELDSFORCONVERSIONSCPMSP.containsKey(field) && ("contains".equals(condition) || "not contains".equals(condition) || "starts with".equals(condition) || "ends with".equals(condition))) {
                            modifyCriteriaBasedOnAPI(criteriaObject, SUBCHILDFIELDSFORCONVERSIONSCPMSP, helpdeskId);
                            modifiedFinalArray.put(criteriaObject);
                        } else if (field != null && fieldsList.containsKey(field) && ("is".equals(condition) || "is not".equals(condition))) {
                            logger.log(Level.INFO, "Criteria object for name conversion: {0}", new Object[]{criteriaObject.toString()});
                            modifyCriteriaBasedOnAPI(criteriaObject, fieldsList, helpdeskId);
                            modifiedFinalArray.put(criteriaObject);
                        } else if (field != null && (dateFields.contains(field) || field.contains("udf_fields.udf_date_"))) {
                            logger.log(Level.INFO, "Criteria object for date fields processing: {0}", new Object[]{criteriaObject.toString()});
                            JSONObject modifiedDateCriteria = handleDateFieldValues(criteriaObject);
                            if (!JSONObject.NULL.equals(modifiedDateCriteria)) {
                                appendAdditionalCriteriaOnCondition(modifiedDateCriteria);
                                modifiedFinalArray.put(modifiedDateCriteria);
                            }
                        } else {
                            logger.log(Level.INFO, "Other fields criteria Object : {0}", new Object[]{criteriaObject.toString()});
                            if (field != null) {
                                // Returning null here abandons the whole filter, not just this
                                // entry, and the caller records it as unsupported.
                                if ("description".equals(field) || "resolution.content".equals(field)) {
                                    return null;
                                }
                                modifyStringTypeCriteria(criteriaObject);
                                appendAdditionalCriteriaOnCondition(criteriaObject);
                                modifiedFinalArray.put(criteriaObject);
                            }
                        }
                    }
                }
            }

            logger.log(Level.INFO, "Final modified array after custom filter specific modification : {0}", new Object[]{modifiedFinalArray});
            return modifiedFinalArray;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in customFilterSpecificHandling");
            e.printStackTrace();
            return finalArray;
        }
    }

    /**
     * Adds an or-joined is-null child to is not conditions on site.region.name and on udf date
     * fields, so that requests with no value also match. For example, region is not East gets the
     * child {field: site, logical_operator: or, condition: is, value: null}. A udf date field's
     * child repeats the field itself, and existing children are kept ahead of the new one.
     */
    private void appendAdditionalCriteriaOnCondition(JSONObject criteriaObject) throws Exception {
        try {
            String field = criteriaObject.optString(FIELD);
            String condition = criteriaObject.optString(CONDITION);

            if (field != null && (field.equals("site.region.name") || field.contains("udf_date_")) && (condition != null && condition.equals("is not"))) {
                logger.log(Level.INFO, "Going to add additional children criteria for udf date/region fields");
                JSONArray childArray = criteriaObject.optJSONArray(CHILDREN);

                if (childArray == null) {
                    childArray = new JSONArray();
                }

                JSONObject additionalCrit = new JSONObject();
                if (field.contains("udf_date")) {
                    additionalCrit.put(FIELD, field);
                } else {
                    additionalCrit.put(FIELD, "site");
                }
                additionalCrit.put(LOGICAL_OPERATOR, "or");
                additionalCrit.put(CONDITION, "is");
                additionalCrit.put("value", JSONObject.NULL);

                childArray.put(additionalCrit);
                criteriaObject.put(CHILDREN, childArray);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to add additional children criteria");
            e.printStackTrace();
        }
    }

    /**
     * Normalizes a text-type condition in the same way as the API conversion and renames a few
     * fields to their new API names. When the only value is null it turns text conditions into is
     * or is not, maps .name fields to their base field, and stores "value": null. Children are
     * handled recursively, and errors leave the object partly changed.
     */
    private void modifyStringTypeCriteria(JSONObject criteriaObject) throws Exception {
        try {
            String field = criteriaObject.optString(FIELD);

            if (criteriaObject.has("value")) {
                criteriaObject.put(VALUES, new JSONArray().put(criteriaObject.opt("value")));
                criteriaObject.remove("value");
            }

            if (criteriaObject.opt(VALUES) == null || JSONObject.NULL.equals(criteriaObject.opt(VALUES))) {
                criteriaObject.put(VALUES, new JSONArray().put(JSONObject.NULL));
            }

            JSONArray values = null;
            if (criteriaObject.opt(VALUES) instanceof JSONArray) {
                values = criteriaObject.optJSONArray(VALUES);
            } else {
                values = new JSONArray(criteriaObject.opt(VALUES));
            }

            // An empty array gets a null entry, so [] takes the null path below in the same way as
            // [null].
            if (values.length() == 0) {
                values.put(JSONObject.NULL);
            }

            criteriaObject.put(VALUES, values);

            /**
             * For field name change
             */
            if ("closure_info.closure_comments".equals(field)) {
                criteriaObject.put("field", "closure_comments");
            } else if ("closure_info.closure_code.name".equals(field)) {
                criteriaObject.put("field", "closure_code.name");
            }

            if (ServiceDeskUtil.isMSPOrSCP()) {
                if ("billing_status.billingstatusname".equals(field)) {
                    criteriaObject.put("field", "billing_status.name");
                } else if ("accountcontract.contractname".equals(field)) {
                    criteriaObject.put("field", "accountcontract.name");
                }
            }

            // The star-position adjustment runs before the null handling, so the conditions
            // checked below are the ones it produced.
            if (criteriaObject.optString(CONDITION) != null && ("contains".equals(criteriaObject.optString(CONDITION)) || "not contains".equals(criteriaObject.optString(CONDITION)))) {
                RequestWorkflowMigrationUtil.getInstance().populateStringConditionsBasedOnStarPos(criteriaObject, criteriaObject.optString(CONDITION));
            }

            // A null value becomes an exact test: contains, starts with and ends with become is,
            // not contains becomes is not, and priority.name, for example, becomes priority, with
            // the single values array replaced by "value": null.
            if (values.length() == 1 && JSONObject.NULL.equals(values.opt(0))) {
                if ("starts with".equals(criteriaObject.optString(CONDITION)) || "contains".equals(criteriaObject.optString(CONDITION)) || "ends with".equals(criteriaObject.optString(CONDITION))) {
                    criteriaObject.put(CONDITION, "is");
                } else if ("not contains".equals(criteriaObject.optString(CONDITION))) {
                    criteriaObject.put(CONDITION, "is not");
                }

                if (allStaticFields().containsKey(field)) {
                    criteriaObject.put(FIELD, allStaticFields().get(field));
                }

                criteriaObject.put("value", JSONObject.NULL);
                criteriaObject.remove(VALUES);
            }

            if (criteriaObject.has(CHILDREN)) {
                JSONArray childrenCriteriaArr = criteriaObject.optJSONArray(CHILDREN);
                if (childrenCriteriaArr != null) {
                    JSONArray modifiedChildrenCriteria = new JSONArray();
                    for (int i = 0; i < childrenCriteriaArr.length(); i++) {
                        JSONObject childrenObj = childrenCriteriaArr.optJSONObject(i);
                        if (!JSONObject.NULL.equals(childrenObj)) {
                            modifyStringTypeCriteria(childrenObj);
                            modifiedChildrenCriteria.put(childrenObj);
                        }
                    }
                    if (modifiedChildrenCriteria.length() > 0) {
                        criteriaObject.put(CHILDREN, modifiedChildrenCriteria);
                    } else {
                        criteriaObject.remove(CHILDREN);
                    }
                } else {
                    criteriaObject.remove(CHILDREN);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception inside modifyStringTypeCriteria method");
            e.printStackTrace();
        }
    }

    /**
     * Cleans a date condition and may merge a same-day range. Null is returned when the first
     * value is null, "0" or "-1", or when anything fails, such as a value that is not numeric.
     * Children whose first value is also null, "0" or "-1" are removed. If usable children remain
     * and the last one's value falls on the same calendar day as the parent's, the range becomes a
     * single day condition.
     */
    private JSONObject handleDateFieldValues(JSONObject criteriaObject) throws Exception {
        try {

            JSONArray values = null;
            if (criteriaObject.has("value")) {
                criteriaObject.put(VALUES, new JSONArray().put(criteriaObject.opt("value")));
                criteriaObject.remove("value");
            }

            if (criteriaObject.opt(VALUES) == null || JSONObject.NULL.equals(criteriaObject.opt(VALUES))) {
                criteriaObject.put(VALUES, new JSONArray().put(JSONObject.NULL));
            }

            if (criteriaObject.opt(VALUES) instanceof JSONArray) {
                values = criteriaObject.optJSONArray(VALUES);
            } else {
                values = new JSONArray(criteriaObject.opt(VALUES));
            }

            if (values == null) {
                return null;
            }

            if (values.length() == 0) {
                values.put(JSONObject.NULL);
            }

            if (JSONObject.NULL.equals(values.opt(0))) {
                return null;
            }

            // A string comparison, so only string entries equal to "0" or "-1" match.
            if ("0".equals(values.opt(0)) || "-1".equals(values.opt(0))) {
                return null;
            }

            String childrenValue = null;

            JSONArray childrenArr = criteriaObject.optJSONArray(CHILDREN);

            if (childrenArr != null) {

                JSONArray modifiedChildrenArr = new JSONArray();

                for (int k = 0; k < childrenArr.length(); k++) {
                    JSONObject childrenObject = childrenArr.optJSONObject(k);

                    if (!JSONObject.NULL.equals(childrenObject)) {
                        JSONArray childrenValues = null;
                        if (childrenObject.has("value")) {
                            childrenObject.put(VALUES, new JSONArray().put(childrenObject.opt("value")));
                            childrenObject.remove("value");
                        }

                        if (childrenObject.opt(VALUES) == null || JSONObject.NULL.equals(childrenObject.opt(VALUES))) {
                            childrenObject.put(VALUES, new JSONArray().put(JSONObject.NULL));
                        }

                        if (childrenObject.opt(VALUES) instanceof JSONArray) {
                            childrenValues = childrenObject.optJSONArray(VALUES);
                        } else {
                            childrenValues = new JSONArray(childrenObject.opt(VALUES));
                        }

                        if (childrenValues != null && (!JSONObject.NULL.equals(childrenValues.opt(0))) && (!"0".equals(childrenValues.opt(0))) && (!"-1".equals(childrenValues.opt(0)))) {
                            modifiedChildrenArr.put(childrenObject);
                            // childrenValue ends up holding the first value of the last usable
                            // child; only that one is compared with the parent.
                            childrenValue = childrenValues.optString(0);
                        }
                    }
                }

                if (modifiedChildrenArr.length() > 0) {
                    logger.log(Level.INFO, "Final modified date fields children criteria array is {0}", new Object[]{modifiedChildrenArr});
                    String timeInMs = values.optString(0);

                    if (timeInMs != null && childrenValue != null) {
                        // Both times are cut to midnight of their day in the JVM's default time
                        // zone, so 09:00 and 18:00 on the same date give equal values, while 23:00
                        // and 01:00 the next day do not.
                        GregorianCalendar c1 = (GregorianCalendar) Calendar.getInstance(Locale.US);
                        c1.setTimeInMillis(Long.parseLong(timeInMs));
                        c1.set(Calendar.HOUR_OF_DAY, 0);
                        c1.set(Calendar.MINUTE, 0);
                        c1.set(Calendar.SECOND, 0);
                        c1.set(Calendar.MILLISECOND, 0);
                        Long modifiedTimeValue = c1.getTimeInMillis();

                        GregorianCalendar c2 = (GregorianCalendar) Calendar.getInstance(Locale.US);
                        c2.setTimeInMillis(Long.parseLong(childrenValue));
                        c2.set(Calendar.HOUR_OF_DAY, 0);
                        c2.set(Calendar.MINUTE, 0);
                        c2.set(Calendar.SECOND, 0);
                        c2.set(Calendar.MILLISECOND, 0);
                        Long modifiedChildrenValue = c2.getTimeInMillis();

                        logger.log(Level.INFO, "Children value : {0} and parent value : {1}", new Object[]{modifiedChildrenValue, modifiedTimeValue});
                        if (modifiedTimeValue.equals(modifiedChildrenValue)) {
                            logger.log(Level.INFO, "Time value matched for both the objects.Hence changing the condition");
                            // Equal days merge into one condition: a lesser than parent becomes is
                            // not, any other parent condition becomes is, and the values become
                            // the single day-start time as a string.
                            if ("lesser than".equalsIgnoreCase(criteriaObject.optString(CONDITION))) {
                                criteriaObject.put(CONDITION, "is not");
                            } else {
                                criteriaObject.put(CONDITION, "is");
                            }
                            criteriaObject.remove(CHILDREN);
                            criteriaObject.put(VALUES, new JSONArray().put(modifiedTimeValue.toString()));
                            logger.log(Level.INFO, "Date field criteria after final modification : {0}", new Object[]{criteriaObject.toString()});
                        } else {
                            criteriaObject.put(CHILDREN, modifiedChildrenArr);
                        }
                    }
                } else {
                    criteriaObject.remove(CHILDREN);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while modifying dateTime fields value in criteria");
            e.printStackTrace();
            return null;
        }
        return criteriaObject;
    }

    /**
     * Looks up records of a field by name through the internal allowed-values API and returns the
     * matching record objects, or null when there are none or the call fails. A null values array
     * returns [null], and an array whose first entry is null is returned unchanged without a call,
     * so the caller writes a null id.
     */
    private JSONArray invokeInternalApiCallForAllowedValues(String field, JSONArray values, Long helpdeskId, String condition) throws Exception {
        logger.log(Level.INFO, "Internal api call for field : {0} : values : {1}", new Object[]{field, values});

        try {
            if (values == null) {
                return new JSONArray().put(JSONObject.NULL);
            } else if (JSONObject.NULL.equals(values.opt(0))) {
                return values;
            }

            String urlPath = "/requests/" + field;

            // In MSP-or-SCP mode, sub-entity fields use a nested path and the short field name;
            // for example, account.country uses /requests/account/country and searches the country
            // values.
            if (ServiceDeskUtil.isMSPOrSCP() && SUBENTITYFORCHILDFIELDCONVERSIONSCPMSP.containsKey(field)) {
                String changedField = SUBENTITYFORCHILDFIELDCONVERSIONSCPMSP.get(field);
                if (field.contains("account.")) {
                    urlPath = "/requests/account/" + changedField;
                } else if (field.contains("product.")) {
                    urlPath = "/requests/product/" + changedField;
                }
                field = changedField;
            }

            NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);

            JSONObject searchCrit = new JSONObject();
            JSONObject listInfo = new JSONObject();
            JSONArray searchCriteriaArr = new JSONArray();

            // Searches the name field with the caller's condition, 100 records per page starting
            // at 1, inactive values included. With an SCP license, timezone is searched by
            // display_name instead.
            searchCrit.put(FIELD, "name");
            searchCrit.put(CONDITION, condition);
            searchCrit.put(VALUES, values);
            searchCrit.put(LOGICAL_OPERATOR, "and");

            if (ServiceDeskUtil.isSCPLicense() && field.equals("timezone")) {
                searchCrit.put(FIELD, "display_name");
            }

            searchCriteriaArr.put(searchCrit);
            listInfo.put("start_index", "1");
            listInfo.put("row_count", "100");
            listInfo.put("search_criteria", searchCriteriaArr);
            JSONObject inputData = new JSONObject();
            inputData.put("for", "request_custom_filter_migration");
            inputData.put("list_info", listInfo);
            inputData.put("include_inactive_value", true);

            logger.log(Level.INFO, "Inputdata formed for api call : {0}", new Object[]{inputData});

            String apiField = field;

            // A few fields are fetched under a different API entity name; for example, template is
            // fetched as request_template. The result is still read under the original field key.
            if ("template".equals(field)) {
                apiField = "request_template";
            } else if ("approval_status".equals(field)) {
                apiField = "sdp_approval_status";
            } else if ("assets".equals(field)) {
                apiField = "asset";
            } else if ("closure_code".equals(field)) {
                apiField = "request_closure_code";
            }

            MDHThreadLocal.setHelpdeskId(helpdeskId);
            JSONArray outputArr = new JSONArray();
            // Runs as the system user, with results gathered into outputArr across every page.
            invokeAPICall(apiField, field, inputData, navInfo, HdServiceDeskUtil.getInstance().getSystemUser(), outputArr);

            if (outputArr.length() > 0) {
                return outputArr;
            } else {
                return null;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in ID Name conversion -- Custom filter.");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Calls the list API in allowed_values mode and appends each non-null object found under the
     * field's key to outputArr. When list_info.has_more_rows is set, start_index in the shared
     * inputData is raised by 100 and the method calls itself, so pages start at 1, 101, 201 and so
     * on. Failures are logged and swallowed, and the caller keeps whatever was collected.
     */
    private void invokeAPICall(String apiField, String field, JSONObject inputData, NavigationInfo navInfo, Long userId, JSONArray outputArr) throws Exception {
        try {
            APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(apiField, inputData, navInfo, null, null, userId, Boolean.TRUE, Boolean.FALSE, "allowed_values", null, null, false);
            if (apiRequest != null && apiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
                logger.log(Level.INFO, "!!!!Internal api call sucessful for criteria values!!!!!!");
                JSONObject resultJson = apiRequest.result.getResultJSON(EntityOperation.GET);
                JSONObject allowedValues = ((AllowedValues) apiRequest.result.er).getAllowedValuesAsJSON();
                logger.log(Level.INFO, "Allowed values object : {0}", new Object[]{allowedValues});

                if (allowedValues != null) {
                    if (allowedValues.has(field) && allowedValues.optJSONArray(field) != null) {
                        JSONArray response = allowedValues.optJSONArray(field);
                        if (response != null && response.length() > 0) {
                            logger.log(Level.INFO, "Response is {0}", new Object[]{response});
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject outputObj = response.optJSONObject(i);
                                if (!JSONObject.NULL.equals(outputObj)) {
                                    outputArr.put(outputObj);
                                }
                            }

                            logger.log(Level.INFO, "ResultJson : {0}", new Object[]{resultJson});
                            Boolean hasMore = resultJson.optJSONObject("list_info").optBoolean("has_more_rows");

                            if (hasMore) {
                                logger.log(Level.INFO, "Fetching next set of 100 values");
                                JSONObject listInfo = inputData.optJSONObject("list_info");
                                // optInt reads the initial string "1" as 1; from then on
                                // start_index is stored as a number.
                                listInfo.put("start_index", listInfo.optInt("start_index") + 100);
                                inputData.put("list_info", listInfo);
                                invokeAPICall(apiField, field, inputData, navInfo, userId, outputArr);
                            }
                        }
                    }
                }
            } else {
                logger.log(Level.INFO, "api call failed : {0}", new Object[]{apiRequest.er.getResultJSON(EntityOperation.GET)});
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in invokeAPICall method");
            e.printStackTrace();
        }
    }

    /**
     * Maps group, sla, department and sla_violated_group name fields to their API keys, each as
     * its own field name without the .name part.
     */
    private HashMap<String, String> siteDependentFields() {
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("group.name", "group");
        fields.put("sla.name", "sla");
        fields.put("department.name", "department");
        fields.put("sla_violated_group.name", "sla_violated_group");
        return fields;
    }

    /**
     * Maps a .name field to its base field. modifyStringTypeCriteria uses it only for criteria
     * whose value is null; requester.name, for example, becomes requester. The map is rebuilt on
     * each call, and its MSP-or-SCP and SCP entries depend on the license checks at that time.
     */
    private HashMap<String, String> allStaticFields() {
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("priority.name", "priority");
        fields.put("level.name", "level");
        fields.put("category.name", "category");
        fields.put("impact.name", "impact");
        fields.put("urgency.name", "urgency");
        fields.put("mode.name", "mode");
        fields.put("requester.name", "requester");
        fields.put("on_behalf_of.name", "on_behalf_of");
        fields.put("created_by.name", "created_by");
        fields.put("technician.name", "technician");
        fields.put("sla_violated_technician.name", "sla_violated_technician");
        fields.put("subcategory.name", "subcategory");
        fields.put("group.name", "group");
        fields.put("sla.name", "sla");
        fields.put("department.name", "department");
        fields.put("sla_violated_group.name", "sla_violated_group");
        fields.put("item.name", "item");
        fields.put("request_type.name", "request_type");
        fields.put("service_category.name", "service_category");
        fields.put("site.name", "site");
        fields.put("template.name", "template");
        fields.put("assets.name", "assets");
        fields.put("status.name", "status");
        fields.put("closure_info.closure_code.name", "closure_code");
        fields.put("approval_status.name", "approval_status");
        fields.put("site.region.name", "site.region");

        if (ServiceDeskUtil.isMSPOrSCP()) {
            fields.put("account.name", "account");
            fields.put("tags.name", "tags");
            fields.put("billing_status.billingstatusname", "billing_status");
            fields.put("account.country.name", "account.country");
            if (ServiceDeskUtil.isSCPLicense()) {
                fields.put("account.account_manager.name", "account.account_manager");
                fields.put("account.timezone.display_name", "account.timezone");
                fields.put("account.industry.name", "account.industry");
                fields.put("product.name", "product");
                fields.put("product.product_type.name", "product.product_type");
                fields.put("subaccount.name", "subaccount");
            }
        }
        return fields;
    }

    /**
     * Fields whose is and is not values are names to be replaced by record ids through the API;
     * each key also appears in allStaticFields. Person fields such as requester and technician are
     * not in it, so their names go through the text handling instead.
     */
    private HashMap<String, String> fieldsForIdConversion() {
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("priority.name", "priority");
        fields.put("level.name", "level");
        fields.put("category.name", "category");
        fields.put("impact.name", "impact");
        fields.put("urgency.name", "urgency");
        fields.put("mode.name", "mode");
        fields.put("subcategory.name", "subcategory");
        fields.put("item.name", "item");
        fields.put("request_type.name", "request_type");
        fields.put("service_category.name", "service_category");
        fields.put("site.name", "site");
        fields.put("template.name", "template");
        fields.put("assets.name", "assets");
        fields.put("status.name", "status");
        fields.put("closure_info.closure_code.name", "closure_code");
        fields.put("approval_status.name", "approval_status");

        if (ServiceDeskUtil.isMSPOrSCP()) {
            fields.put("account.country.name", "account.country");
            if (ServiceDeskUtil.isSCPLicense()) {
                fields.put("account.account_manager.name", "account.account_manager");
                fields.put("account.timezone.display_name", "account.timezone");
                fields.put("account.industry.name", "account.industry");
                fields.put("product.product_type.name", "product.product_type");
            }
        }
        return fields;
    }

    /**
     * Collects the dynamic field names of the custom columns defined for the work order and
     * service catalog dynamic tables, skipping columns with no name. On an error it returns the
     * names gathered so far; migrateMickeyPersonalisation adds them to the default column order.
     */
    public List getDynamicFields() {
        List dynamicColumnsList = new ArrayList();
        try {
            String[] tableNames = {MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields")};
            DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(null);
            Criteria nameCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableNames, 8);
            if (udfDO != null) {
                Iterator it = udfDO.getRows("ColumnAliases", nameCrit);
                while (it.hasNext()) {
                    Row udfRow = (Row) it.next();
                    String dynamicName = WOTemplateUtil.getInstance().getDynamicFieldName((String) udfRow.get("FIELD_TYPE"), (Long) udfRow.get("COLUMNALIASESID"));
                    if (dynamicName != null) {
                        dynamicColumnsList.add(dynamicName);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getting dynamic fields");
            ex.printStackTrace();
        }
        return dynamicColumnsList;
    }

}
