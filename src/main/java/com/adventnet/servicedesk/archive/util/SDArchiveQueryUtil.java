/*
 * Builds the SelectQuery and Criteria objects behind request archiving. They pick live requests to
 * archive and archived requests to delete, and gather the live attachment, description,
 * notification and conversation rows that go with them. They also list, search, show and scope
 * archived requests for the logged-in technician or requester. Each method only assembles query
 * objects from table and column names, plus lookups such as roles, site, department, status names
 * and UDF column definitions; callers run the queries. A null scope or filter criterion means no
 * restriction, and getInstance may hand out a registered subclass whose overrides the helpers then
 * use.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.archive.form.SDArchiveConfigForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state is the cached instance and a logger. User-specific values such as the user id, user
 * type, roles, site and department are fetched at call time from ServiceDeskUtil,
 * HdServiceDeskUtil and AuthUtil. The protected constructor and protected helpers let a subclass
 * supplied through ServiceDeskUtil override the list, scope and filter parts.
 */
public class SDArchiveQueryUtil {

    /**
     * Filled lazily by getInstance. It is public and not final, so whatever object is stored here
     * is what every later getInstance call returns.
     */
    public static SDArchiveQueryUtil sdArchiveQueryUtilObj = null;

    /**
     * The list view selects this exact Column object and also sorts on it, so the sort refers to
     * the column that is selected under the WOID alias.
     */
    public static final Column ARC_WORKORDER_PK_COL = Column.getColumn("Arc_WorkOrder", "WORKORDERID", "WOID");

    /**
     * One logger per instance. Most built queries are logged at FINE, while exception rule
     * criteria, contact-info joins and the exception SQL are logged at INFO.
     */
    public Logger logger = Logger.getLogger(SDArchiveQueryUtil.class.getName());

    /**
     * It does no work; it is protected so that ServiceDeskUtil's util-class lookup can create a
     * subclass.
     */
    protected SDArchiveQueryUtil() throws Exception {
    }

    /**
     * The first call makes sure ServiceDeskUtil is initialised, then asks it for the class
     * registered under SDARCHIVEQUERY_UTIL. If that yields null, a plain SDArchiveQueryUtil is
     * built instead. Every later call returns the cached object without another lookup.
     */
    public static SDArchiveQueryUtil getInstance() throws Exception {
        if (sdArchiveQueryUtilObj == null) {
            ServiceDeskUtil.getInstance();
            // The returned object is cast to this class, so a registered class must extend
            // SDArchiveQueryUtil.
            sdArchiveQueryUtilObj = (SDArchiveQueryUtil) ServiceDeskUtil.getUtilClassInstance("SDARCHIVEQUERY_UTIL", null);
            if (sdArchiveQueryUtilObj == null) {
                sdArchiveQueryUtilObj = new SDArchiveQueryUtil();
            }
        }
        return sdArchiveQueryUtilObj;
    }

    /**
     * Adds the configured archive or archive-delete rules of the given type to doNotArchiveQuery,
     * which is modified in place and returned. isArchiveDelete is unboxed, so it must not be null.
     * Example for archiving, with status rule S, duration rule T and existing query criteria D:
     * the result is ((ISPARENT and S) and T) and D, plus a WorkOrderStates join.
     */
    public SelectQuery getArchiveRuleSelectQuery(SelectQuery doNotArchiveQuery, String type, Boolean isArchiveDelete) throws Exception {

        Criteria archiveCriteria = null;
        // Only the live-table case starts from the parent-request check. In the delete case
        // archiveCriteria stays null until a rule or the fallback sets it.
        if (!isArchiveDelete) {
            archiveCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, 0);
        }
        boolean joinWorkOrderStatesTable = false;

        SDArchiveConfigUtil acUtil = SDArchiveConfigUtil.getInstance();
        // Rule criteria are keyed by SDArchiveConfigUtil.statusParameter and durationParameter. A
        // null table stands for no rules configured for this type and mode.
        Hashtable ruleTable = acUtil.getArchiveRuleCriteriaTable(type, isArchiveDelete);

        if (ruleTable != null) {

            String key = SDArchiveConfigUtil.statusParameter;
            Criteria statusCriteria = (Criteria) ruleTable.get(key);

            key = SDArchiveConfigUtil.durationParameter;
            Criteria dateAndDurationCriteria = (Criteria) ruleTable.get(key);

            if (statusCriteria != null) {

                // When archiving, the status rule is ANDed onto the ISPARENT check and needs the
                // WorkOrderStates join added below. When deleting, the status rule simply replaces
                // the empty start and no join is added.
                if (!isArchiveDelete) {
                    archiveCriteria = archiveCriteria.and(statusCriteria);
                    joinWorkOrderStatesTable = true;
                } else {
                    archiveCriteria = statusCriteria;
                }
            }

            // The date and duration rule is ANDed on when present. If nothing came before it, it
            // becomes the whole criteria.
            if (dateAndDurationCriteria != null) {
                if (archiveCriteria != null) {
                    archiveCriteria = archiveCriteria.and(dateAndDurationCriteria);
                } else {
                    archiveCriteria = dateAndDurationCriteria;
                }

            }

        } else {
            // With no rule table, a criterion on the id value -1 is built on Arc_WorkOrder for
            // deletion or on WorkOrder for archiving. For archiving it is ANDed onto the ISPARENT
            // check, so the query still ends up carrying a rule criterion.
            Criteria emptyCriteria = null;
            if (isArchiveDelete) {
                emptyCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), new Long("-1"), 0);
            } else {
                emptyCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long("-1"), 0);
            }

            if (archiveCriteria != null) {
                archiveCriteria = archiveCriteria.and(emptyCriteria);
            } else {
                archiveCriteria = emptyCriteria;
            }
        }

        /*  If the status criteria check exists, we need to join with WorkOrderStates and get the status names  */
        if (joinWorkOrderStatesTable) {
            // The status rule refers to WorkOrderStates, so WorkOrder is joined to it on
            // WORKORDERID and its two id columns are selected alongside.
            String[] baseColumns = new String[]{"WORKORDERID"};
            String[] referencedColumns = new String[]{"WORKORDERID"};
            Join join = new Join("WorkOrder", "WorkOrderStates", baseColumns, referencedColumns, 1);

            List joinsList = doNotArchiveQuery.getJoins();
            // contains relies on Join equality. When an equal join is already on the caller's
            // query, the join and its two select columns are not added again, so WorkOrderStates
            // appears only once.
            if (!joinsList.contains(join)) {
                doNotArchiveQuery.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
                doNotArchiveQuery.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
                doNotArchiveQuery.addJoin(join);
            }
        }
        logger.log(Level.FINE, " archiveCriteria @ getArchiveRuleSelectQuery : {0}", archiveCriteria);

        // The caller's own conditions are ANDed after the rule conditions. setCriteria then
        // replaces the query's criteria with the combined result.
        Criteria doNotArchiveCriteria = doNotArchiveQuery.getCriteria();

        if (doNotArchiveCriteria != null) {
            archiveCriteria = archiveCriteria.and(doNotArchiveCriteria);
        }
        doNotArchiveQuery.setCriteria(archiveCriteria);

        return doNotArchiveQuery;
    }

    /**
     * Builds the query of work order ids matching the exception rules of type exType, on WorkOrder
     * for archiving or Arc_WorkOrder for archive deletion. When exceptions are not allowed for
     * that type, or no rule rows match, only the id column is returned, with no criteria. exType
     * and isArchiveDelete must not be null.
     */
    public SelectQuery getExceptionRuleSelectQuery(String exType, Boolean isArchiveDelete) throws Exception {

        // SELECT query for Archive and Delete tables
        SelectQueryImpl sq = null;
        if (isArchiveDelete) {
            sq = new SelectQueryImpl(new Table("Arc_WorkOrder"));
            sq.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
        } else {
            sq = new SelectQueryImpl(new Table("WorkOrder"));
            sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        }

        //get the config form
        SDArchiveConfigForm configForm = new SDArchiveConfigForm();
        // A fresh form is filled with the stored archive settings; only the allow-exception flag
        // is read from it here.
        SDArchiveConfigUtil.getInstance().setArchiveRuleAndSettings(configForm);
        String isExceptionAllowed = "false";

        /* First get the settings depending of the rule type */
        if (exType.equals(SDArchiveConfigUtil.archiveExceptionType)) {
            isExceptionAllowed = configForm.getAllowExceptionForArchive();
        } else {
            isExceptionAllowed = configForm.getAllowExceptionForDeletion();
        }

        /* Criteria for exception type */
        Criteria typeCrit = new Criteria(Column.getColumn("Archive_Exceptions", "EXCEPTION_TYPE"), exType, 0);

        // Do not archive rules are present
        if (isExceptionAllowed.equals("true")) {

            // tablesToJoin is filled by SDArchiveRuleUtil.getCriteria with the tables each rule
            // needs, and it keeps growing across rows. tablesAlreadyJoined records the tables
            // joinTableToSelectQuery has already added, so revisiting a name only logs.
            Hashtable tablesToJoin = new Hashtable();//used to hold the table name to join
            Hashtable tablesAlreadyJoined = new Hashtable();//used to avoid multiple join between same tables

            //Database Criteria for the fetching Archive Exception data, excluding the To and CC email rules
            Criteria c1 = new Criteria(Column.getColumn("Archive_Exceptions", "RULE_STRING"), "TO_EMAIL", 1);
            Criteria c2 = new Criteria(Column.getColumn("Archive_Exceptions", "RULE_STRING"), "CC_EMAIL", 1);
            Criteria c = c1.and(c2);
            // The two RULE_STRING conditions and the type criterion are ANDed and fetched in one
            // DataObject. An empty result leaves sq without criteria.
            DataObject dObj = DataAccessUtil.getInstance().get("Archive_Exceptions", c.and(typeCrit));

            if (!dObj.isEmpty()) {
                Criteria mainCriteria = null;
                Criteria criteria;
                //checking for more than one do not archive rule
                Iterator itr = dObj.getRows("Archive_Exceptions");
                // Each row's RULE_STRING, CONDITION_STRING and VALUE are turned into one
                // criterion. Rules are ANDed, so a request matches only when it meets every rule;
                // rules A, B and C give (A and B) and C.
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String ruleCriteria = (String) row.get("RULE_STRING");
                    String matchCriteria = (String) row.get("CONDITION_STRING");
                    String selectData = (String) row.get("VALUE");
                    logger.log(Level.FINE, "ruleCriteria Length @ getExceptionRuleSelectQuery : {0}", ruleCriteria);
                    logger.log(Level.FINE, "matchCriteria Length @ getExceptionRuleSelectQuery : {0}", matchCriteria);
                    logger.log(Level.FINE, "selectData Length @ getExceptionRuleSelectQuery : {0}", selectData);
                    criteria = SDArchiveRuleUtil.getInstance().getCriteria(ruleCriteria, matchCriteria, selectData, tablesToJoin, isArchiveDelete);
                    logger.log(Level.INFO, "criteria  @ getExceptionRuleSelectQuery : {0}", criteria);
                    if (mainCriteria == null) {
                        mainCriteria = criteria;
                    } else {
                        mainCriteria = mainCriteria.and(criteria);
                    }
                    logger.log(Level.FINE, "mainCriteria  @ getExceptionRuleSelectQuery : {0}", mainCriteria);
                    logger.log(Level.FINE, "tablesToJoin.size()  @ getExceptionRuleSelectQuery : {0}", tablesToJoin.size());
                    // After each rule the whole accumulated table set is walked, and names already
                    // joined are skipped. An unrecognised name makes joinTableToSelectQuery throw,
                    // which aborts this method.
                    Enumeration keys = tablesToJoin.keys();
                    while (keys.hasMoreElements()) {
                        String tableName = (String) keys.nextElement();
                        logger.log(Level.FINE, "tableName in tablesToJoin  @ getExceptionQuery : {0}", tableName);
                        joinTableToSelectQuery(tableName, tablesAlreadyJoined, sq, isArchiveDelete);
                    }
                }

                // When every rule produced null, mainCriteria is still null and sq is returned
                // without criteria.
                if (mainCriteria != null) {
                    sq.setCriteria(mainCriteria);
                }
            } else {
                logger.log(Level.INFO, "dObj is EMPTY @ getExceptionRuleSelectQuery(...) ");
            }
        }
        // getSelectSQL is used here only to log the generated SQL text.
        logger.log(Level.INFO, "sq  @ getExceptionRuleSelectQuery : {0}", RelationalAPI.getInstance().getSelectSQL(sq));
        return sq;
    }

    /**
     * Selects every WorkOrderToDescription column and WorkOrder.WORKORDERID, joined on
     * WORKORDERID. There are no criteria or range, so the caller must add the work order filter
     * before running it.
     */
    public SelectQuery getSelectQueryForDescriptionArchive() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("WorkOrderToDescription"));
        sq.addSelectColumn(Column.getColumn("WorkOrderToDescription", "*"));

        String[] baseColumns = new String[]{"WORKORDERID"};
        String[] referencedColumns = new String[]{"WORKORDERID"};

        Join j = new Join("WorkOrderToDescription", "WorkOrder", baseColumns, referencedColumns, 1);
        sq.addJoin(j);

        sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));

        logger.log(Level.FINE, " getSelectQueryForDescriptionArchive QUERY : {0}", sq);

        return sq;
    }

    /**
     * Chains WorkOrder to Notify_WorkOrder on WORKORDERID, then Notify_WorkOrder to
     * NotificationToDesc on NOTIFICATIONID. It selects the ids and every NotificationToDesc
     * column, and like the description query it sets no criteria.
     */
    public SelectQuery getSelectQueryForNotificationArchive() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("WorkOrder"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));

        String[] baseColumns0 = new String[]{"WORKORDERID"};
        String[] referencedColumns0 = new String[]{"WORKORDERID"};

        Join j0 = new Join("WorkOrder", "Notify_WorkOrder", baseColumns0, referencedColumns0, 1);

        sq.addJoin(j0);
        sq.addSelectColumn(Column.getColumn("Notify_WorkOrder", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"));

        String[] baseColumns1 = new String[]{"NOTIFICATIONID"};
        String[] referencedColumns1 = new String[]{"NOTIFICATIONID"};

        Join j1 = new Join("Notify_WorkOrder", "NotificationToDesc", baseColumns1, referencedColumns1, 1);

        sq.addJoin(j1);
        sq.addSelectColumn(Column.getColumn("NotificationToDesc", "*"));

        logger.log(Level.FINE, " getSelectQueryForNotificationArchive QUERY : {0}", sq);
        return sq;
    }

    /**
     * Adds to sq the join path for one table named by an exception rule, at most once per
     * tablesAlreadyJoined map. WorkOrder and Arc_WorkOrder need nothing, and AaaContactInfo needs
     * two joins through AaaUserContactInfo. Every other recognised table is joined directly on
     * WORKORDERID. Any other name is logged at SEVERE and thrown as a plain Exception.
     */
    private void joinTableToSelectQuery(String tableName, Hashtable tablesAlreadyJoined, SelectQuery sq, Boolean isArchiveDelete) throws Exception {
        logger.log(Level.FINE, "tableName  @ joinTableToSelectQuery : {0}", tableName);
        if (tablesAlreadyJoined.get(tableName) == null) {

            // The base table is the query's own table, so no join is needed. The name is not
            // recorded in tablesAlreadyJoined, so later calls reach this branch again.
            if ("WorkOrder".equals(tableName) || "Arc_WorkOrder".equals(tableName)) {
                // No need to join as all columns come from WorkOrder table itself
            } else if ("AaaContactInfo".equals(tableName)) {
                //Join - AaaUserContactInfo
                String baseTableName = "WorkOrder";
                String baseColumnName = "REQUESTERID";
                // isArchiveDelete is unboxed here and must not be null. In the delete case only
                // the base table changes; the column stays REQUESTERID.
                if (isArchiveDelete) {
                    baseTableName = "Arc_WorkOrder";
                    baseColumnName = "REQUESTERID";
                }
                String[] baseColumns = new String[]{baseColumnName};
                String[] refColumns = {"USER_ID"};
                // Requester is joined to AaaUserContactInfo on REQUESTERID = USER_ID, then to
                // AaaContactInfo on CONTACTINFO_ID. Rule criteria on AaaContactInfo columns
                // therefore resolve against the requester's contact row.
                Join join1 = new Join(baseTableName, "AaaUserContactInfo", baseColumns, refColumns, 1);
                logger.log(Level.INFO, "join1  @ joinTableToSelectQuery(...) for AAACONTACTINFO.TABLE : {0}", join1);
                sq.addJoin(join1);
                //Join2 Required - AaaContactInfo
                baseColumns = new String[]{"CONTACTINFO_ID"};
                refColumns = new String[]{"CONTACTINFO_ID"};
                Join join2 = new Join("AaaUserContactInfo", "AaaContactInfo", baseColumns, refColumns, 1);
                logger.log(Level.INFO, "join2  @ joinTableToSelectQuery(...) for AAACONTACTINFO.TABLE : {0}", join2);
                sq.addJoin(join2);
                // The name is recorded only after both joins are added; that record stops a later
                // call from adding the two-step path again.
                tablesAlreadyJoined.put(tableName, tableName);
            } else if ("WorkOrder_Recipients".equals(tableName)) {
                //Join - Workorder_Recipients
                String[] baseColumns = new String[]{"WORKORDERID"};
                String[] refColumns = {"WORKORDERID"};
                // This and the other live-table branches join from WorkOrder whatever the mode.
                // Only AaaContactInfo switches its base table on isArchiveDelete.
                Join join = new Join("WorkOrder", "WorkOrder_Recipients", baseColumns, refColumns, 1);
                logger.log(Level.FINE, "join  @ joinTableToSelectQuery(...) for WORKORDER_RECIPIENTS.TABLE : {0}", join);
                sq.addJoin(join);
                tablesAlreadyJoined.put(tableName, tableName);
            } else if ("WorkOrderToDescription".equals(tableName)) {
                //Join - WorkOrderToDescription
                String[] baseColumns = new String[]{"WORKORDERID"};
                String[] refColumns = {"WORKORDERID"};
                Join join = new Join("WorkOrder", "WorkOrderToDescription", baseColumns, refColumns, 1);
                logger.log(Level.FINE, "join  @ joinTableToSelectQuery(...) for WORKORDERTODESCRIPTION.TABLE : {0}", join);
                sq.addJoin(join);
                tablesAlreadyJoined.put(tableName, tableName);
            } else if ("WorkOrderStates".equals(tableName)) {
                //Join - WorkOrderStates
                String[] baseColumns = new String[]{"WORKORDERID"};
                String[] refColumns = {"WORKORDERID"};
                Join join = new Join("WorkOrder", "WorkOrderStates", baseColumns, refColumns, 1);
                logger.log(Level.FINE, "join  @ joinTableToSelectQuery(...) for WORKORDERSTATES.TABLE : {0}", join);
                sq.addJoin(join);
                tablesAlreadyJoined.put(tableName, tableName);
            } else if (MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields").equals(tableName)) {
                //Join - WorkOrder_Fields
                String[] baseColumns = new String[]{"WORKORDERID"};
                String[] refColumns = {"WORKORDERID"};
                Join join = new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), baseColumns, refColumns, 1);
                logger.log(Level.FINE, "join  @ joinTableToSelectQuery(...) for WORKORDER_FIELDS.TABLE : {0}", join);
                sq.addJoin(join);
                tablesAlreadyJoined.put(tableName, tableName);
            } else if ("WorkOrder_Queue".equals(tableName)) {
                //Join - Queue
                String[] baseColumns = new String[]{"WORKORDERID"};
                String[] refColumns = {"WORKORDERID"};
                // Joined from WorkOrder on WORKORDERID like the other live tables. The log text
                // reuses the WORKORDER_FIELDS label.
                Join join = new Join("WorkOrder", "WorkOrder_Queue", baseColumns, refColumns, 1);
                logger.log(Level.FINE, "join  @ joinTableToSelectQuery(...) for WORKORDER_FIELDS.TABLE : {0}", join);
                sq.addJoin(join);
                tablesAlreadyJoined.put(tableName, tableName);
            } else if ("Arc_WorkOrder_Recipients".equals(tableName)) {
                //Join - Arc_Workorder_Recipients
                String[] baseColumns = new String[]{"WORKORDERID"};
                String[] refColumns = {"WORKORDERID"};
                // The Arc_ tables are joined from Arc_WorkOrder, the base table of the delete-mode
                // query.
                Join join = new Join("Arc_WorkOrder", "Arc_WorkOrder_Recipients", baseColumns, refColumns, 1);
                logger.log(Level.FINE, "join  @ joinTableToSelectQuery(...) for ARC_WORKORDER_RECIPIENTS.TABLE : {0}", join);
                sq.addJoin(join);
                tablesAlreadyJoined.put(tableName, tableName);
            } else if ("Arc_WorkOrderToAsset".equals(tableName)) {
                //Join - Arc_WorkOrderToAsset
                String[] baseColumns = new String[]{"WORKORDERID"};
                String[] refColumns = {"WORKORDERID"};
                Join join = new Join("Arc_WorkOrder", "Arc_WorkOrderToAsset", baseColumns, refColumns, 1);
                logger.log(Level.FINE, "join  @ joinTableToSelectQuery(...) for ARC_WORKORDERTOASSET.TABLE : {0}", join);
                sq.addJoin(join);
                tablesAlreadyJoined.put(tableName, tableName);
            } else if ("WorkOrderToAsset".equals(tableName)) {
                //Join - WorkOrderToAsset
                String[] baseColumns = new String[]{"WORKORDERID"};
                String[] refColumns = {"WORKORDERID"};
                Join join = new Join("WorkOrder", "WorkOrderToAsset", baseColumns, refColumns, 1);
                logger.log(Level.FINE, "join  @ joinTableToSelectQuery(...) for WORKORDERTOASSET.TABLE : {0}", join);
                sq.addJoin(join);
                tablesAlreadyJoined.put(tableName, tableName);
            } else {
                // An unrecognised table name stops query building: the exception propagates out of
                // getExceptionRuleSelectQuery.
                logger.log(Level.SEVERE, "No Tables Match  @ joinTableToSelectQuery(...) : {0}", tableName);
                Exception e = new Exception("No Tables Match  @ joinTableToSelectQuery(...)");
                throw e;
            }
        } else {
            logger.log(Level.FINE, "{0} is already available in tablesAlreadyJoined @ joinTableToSelectQuery(...) ", tableName);
        }
        logger.log(Level.FINE, "sq  @ joinTableToSelectQuery(...) : {0}", sq);
    }

    /**
     * Base query for the archived request list. It joins the UDF and service catalog field tables,
     * projects, owner, requester, creator and on-behalf-of names, template name and VIP flags,
     * plus priority id and colour outside exports. There are no criteria; the range is Range(1,
     * 25) and the sort is on WOID with SortColumn's flag false. The public overload adds the
     * filters and scope.
     */
    protected SelectQuery getListViewQuery(boolean isExportOperation) throws Exception {
        /* Prepare base query for view */

        String tableName = "Arc_WorkOrder";

        // Mode, category, status, priority and the other display values are read as names stored
        // on Arc_WorkOrder itself, so these columns need no joins to definition tables.
        SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));
        Column woIdColumn = ARC_WORKORDER_PK_COL;
        sq.addSelectColumn(woIdColumn);

        sq.addSelectColumn(Column.getColumn(tableName, "RESPONDEDTIME"));
        sq.addSelectColumn(Column.getColumn(tableName, "DUEBYTIME"));
        sq.addSelectColumn(Column.getColumn(tableName, "RESOLVEDTIME"));
        sq.addSelectColumn(Column.getColumn(tableName, "COMPLETEDTIME"));
        
        sq.addSelectColumn(Column.getColumn(tableName, "TIMESPENTONREQ"));
        sq.addSelectColumn(Column.getColumn(tableName, "MODENAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "CINAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "DEPTNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "SITENAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "CATEGORYNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "SUBCATEGORYNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "ITEMNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "QUEUENAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "STATUSNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "PRIORITYNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "LEVELNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "IMPACTNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "IMPACTDETAILS"));
        sq.addSelectColumn(Column.getColumn(tableName, "URGENCYNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "REQUESTTYPE"));
        sq.addSelectColumn(Column.getColumn(tableName, "CLOSEACCEPTED"));
        sq.addSelectColumn(Column.getColumn(tableName, "CLOSE_COMMENTS"));
        sq.addSelectColumn(Column.getColumn(tableName, "HASATTACHMENT"));
        sq.addSelectColumn(Column.getColumn(tableName, "SHOWNOTESTOTECH"));
        sq.addSelectColumn(Column.getColumn(tableName, "CREATEDTIME"));
        sq.addSelectColumn(Column.getColumn(tableName, "TITLE"));
        sq.addSelectColumn(Column.getColumn(tableName, "NOTIFICATIONSTATUS"));
        sq.addSelectColumn(Column.getColumn(tableName, "SERVICENAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "IS_CATALOG_TEMPLATE"));
        sq.addSelectColumn(Column.getColumn(tableName, "TEMPLATEID"));
        sq.addSelectColumn(Column.getColumn(tableName, "ISOVERDUE"));
        sq.addSelectColumn(Column.getColumn(tableName, "IS_FR_OVERDUE"));
        sq.addSelectColumn(Column.getColumn(tableName, "LAST_TECH_UPDATE"));
        sq.addSelectColumn(Column.getColumn(tableName, "ISFCR"));


        /* Join with Workorder_Fields to fetch the UDF data's */
        String[] baseTableColumns1 = new String[]{"WORKORDERID"};
        String[] referencedTableColumns1 = new String[]{"WORKORDERID"};
        // Dynamic table names come from MDHSettings on every call, and the same resolved name is
        // used for the join and for the * select column.
        Join join1 = new Join(tableName, MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Fields"), baseTableColumns1, referencedTableColumns1, 1);

        sq.addJoin(join1);

        String[] wotoproj = new String[]{"WORKORDERID"};
        // Arc_WOToProjects is joined on WORKORDERID to expose PROJECTID; baseTableColumns1 holds
        // that same single column.
        Join projJoin = new Join("Arc_WorkOrder", "Arc_WOToProjects", baseTableColumns1, wotoproj, 1);
        sq.addJoin(projJoin);
        sq.addSelectColumn(Column.getColumn("Arc_WOToProjects", "PROJECTID"));
        sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Fields"), "*"));

        /* Join with ServiceCatalog_Fields to fetch the GUDF data's */
        String[] arc_workorder = new String[]{"WORKORDERID"};
        String[] arc_servicecatalogUDF = new String[]{"WORKORDERID"};
        Join servicecatalogUDF_join = new Join(tableName, MDHSettings.getInstance().getDynamicTableName("Arc_ServiceCatalog_Fields"), arc_workorder, arc_servicecatalogUDF, 1);
        sq.addJoin(servicecatalogUDF_join);
        sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("Arc_ServiceCatalog_Fields"), "*"));

        /* Join with account table in order to fetch the Owner name */
        String[] baseTableColumns2 = new String[]{"OWNERID"};
        String[] referencedTableColumns2 = new String[]{"USER_ID"};
        // AaaUser is joined once per user role, each time under its own alias: OwnerTable,
        // RequesterTable, CreatorTable and OBOUserTable. The FIRST_NAME columns are then told
        // apart by aliases such as OWNER_NAME and REQUESTER_NAME.
        Join join2 = new Join(tableName, "AaaUser", baseTableColumns2, referencedTableColumns2, tableName, "OwnerTable", 1);

        sq.addJoin(join2);
        sq.addSelectColumn(Column.getColumn("OwnerTable", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("OwnerTable", "FIRST_NAME", "OWNER_NAME"));

        /* Join with account table in order to fetch the Requester name */
        String[] baseTableColumns3 = new String[]{"REQUESTERID"};
        String[] referencedTableColumns3 = new String[]{"USER_ID"};
        Join join3 = new Join(tableName, "AaaUser", baseTableColumns3, referencedTableColumns3, tableName, "RequesterTable", 1);

        sq.addJoin(join3);
        sq.addSelectColumn(Column.getColumn("RequesterTable", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("RequesterTable", "FIRST_NAME", "REQUESTER_NAME"));
        
        /* Join with account table in order to fetch the Creator name */
        String[] baseTableColumns4 = new String[]{"CREATEDBYID"};
        String[] referencedTableColumns4 = new String[]{"USER_ID"};
        Join join4 = new Join(tableName, "AaaUser", baseTableColumns4, referencedTableColumns4, tableName, "CreatorTable", 1);

        sq.addJoin(join4);
        sq.addSelectColumn(Column.getColumn("CreatorTable", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("CreatorTable", "FIRST_NAME", "CREATOR_NAME"));
        
        /* Join with RequestTemplate_List in order to fetch the template Name */
        String[] baseTableColumns5 = new String[]{"TEMPLATEID"};
        String[] referencedTableColumns5 = new String[]{"TEMPLATEID"};
        // The template join provides TEMPLATENAME for the row's TEMPLATEID.
        Join join5 = new Join(tableName, "RequestTemplate_List", baseTableColumns5, referencedTableColumns5, 1);
        sq.addJoin(join5);
        sq.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
        sq.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"));

        /* Join with the priority defintion to get the PriorityID */
        if (!isExportOperation) {
            String[] baseTableColumns6 = new String[]{"PRIORITYNAME"};
            String[] referencedTableColumns6 = new String[]{"PRIORITYNAME"};
            Join join6 = new Join(tableName, "PriorityDefinition", baseTableColumns6, referencedTableColumns6, 1);
            sq.addJoin(join6);
            sq.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYID"));
            sq.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYCOLOR", "PriorityColor"));
        }
        
        /* Join with account table in order to fetch the OBO User name */
        String[] baseTableColumns7 = new String[]{"OBOID"};
        String[] referencedTableColumns7 = new String[]{"USER_ID"};
        Join join7 = new Join(tableName, "AaaUser", baseTableColumns7, referencedTableColumns7, tableName, "OBOUserTable", 1);

        sq.addJoin(join7);
        sq.addSelectColumn(Column.getColumn("OBOUserTable", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("OBOUserTable", "FIRST_NAME", "OBOUSER_NAME"));
        
        /* To get the vip image for the requester and onbehalfof user*/
        sq.addJoin(new Join("Arc_WorkOrder", "SDUser", new String[]{"REQUESTERID"}, new String[]{"USERID"}, 1));
        sq.addSelectColumn(Column.getColumn("SDUser", "USERID", "USERID"));
        sq.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER", "ISVIPUSER"));

        sq.addJoin(new Join("Arc_WorkOrder", "SDUser", new String[]{"OBOID"}, new String[]{"USERID"}, "Arc_WorkOrder", "SDUSER_ONBEHALFOF", 1));
        sq.addSelectColumn(Column.getColumn("SDUSER_ONBEHALFOF", "ISVIPUSER", "ONBEHALFOFVIP"));
        sq.addSelectColumn(Column.getColumn("SDUSER_ONBEHALFOF", "USERID", "OBUSERID"));

        /**
         * Add range to the Select Query
         */
        Range range = new Range(1, 25);
        sq.setRange(range);

        /**
         * Add sortcolumn to the Select Query
         */
        SortColumn sc = new SortColumn(woIdColumn, false);
        sq.addSortColumn(sc);
        logger.log(Level.INFO, " getArchiveRequestsViewQuery() QUERY : {0}", sq);
        return sq;
    }

    /**
     * Smaller archived-request query with display aliases such as Title, Requester, Owner, Group,
     * DueBy and Status, plus the UDF fields. It uses Range(1, 25) and sorts on WOID. The CI,
     * service and asset helpers below start from it and add one join or criterion each.
     */
    public SelectQuery getAssociatedIndicentsSQ() throws Exception {

        /* Prepare base query for view */

        String tableName = "Arc_WorkOrder";
        SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));
        // WORKORDERID is selected twice: as WOID for the sort, and under its own name.
        Column woIdColumn = Column.getColumn(tableName, "WORKORDERID", "WOID");
        sq.addSelectColumn(woIdColumn);
        sq.addSelectColumn(Column.getColumn(tableName, "WORKORDERID", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn(tableName, "TITLE", "Title"));
        String[] baseTableColumns3 = new String[]{"REQUESTERID"};
        String[] referencedTableColumns3 = new String[]{"USER_ID"};
        Join join3 = new Join(tableName, "AaaUser", baseTableColumns3, referencedTableColumns3, tableName, "RequesterTable", 1);

        sq.addJoin(join3);
        sq.addSelectColumn(Column.getColumn("RequesterTable", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("RequesterTable", "FIRST_NAME", "Requester"));


        /* Join with account table in order to fetch the Owner name */
        String[] baseTableColumns2 = new String[]{"OWNERID"};
        String[] referencedTableColumns2 = new String[]{"USER_ID"};
        Join join2 = new Join(tableName, "AaaUser", baseTableColumns2, referencedTableColumns2, tableName, "OwnerTable", 1);

        sq.addJoin(join2);
        sq.addSelectColumn(Column.getColumn("OwnerTable", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("OwnerTable", "FIRST_NAME", "Owner"));

        sq.addSelectColumn(Column.getColumn(tableName, "QUEUENAME", "Group"));
        sq.addSelectColumn(Column.getColumn(tableName, "DUEBYTIME", "DueBy"));
        sq.addSelectColumn(Column.getColumn(tableName, "STATUSNAME", "Status"));
        sq.addSelectColumn(Column.getColumn(tableName, "CREATEDTIME", "CreatedDate"));
        sq.addSelectColumn(Column.getColumn(tableName, "CATEGORYNAME", "Category"));
        sq.addSelectColumn(Column.getColumn(tableName, "PRIORITYNAME", "Priority"));
        sq.addSelectColumn(Column.getColumn(tableName, "LEVELNAME", "Level"));
        sq.addSelectColumn(Column.getColumn(tableName, "MODENAME", "Mode"));
        sq.addSelectColumn(Column.getColumn(tableName, "ISFCR", "ISFCR"));
        sq.addSelectColumn(Column.getColumn(tableName, "IS_CATALOG_TEMPLATE","IS_CATALOG_TEMPLATE"));
        /* Join with Workorder_Fields to fetch the UDF data's */
        String[] baseTableColumns1 = new String[]{"WORKORDERID"};
        String[] referencedTableColumns1 = new String[]{"WORKORDERID"};
        // Only the UDF field table is joined here, not the service catalog or multi-select field
        // tables.
        Join join1 = new Join(tableName, MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Fields"), baseTableColumns1, referencedTableColumns1, 1);

        sq.addJoin(join1);
        sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Fields"), "*"));

        /**
         * Add range to the Select Query
         */
        Range range = new Range(1, 25);
        sq.setRange(range);

        /**
         * Add sortcolumn to the Select Query
         */
        SortColumn sc = new SortColumn(woIdColumn, false);
        sq.addSortColumn(sc);
        logger.log(Level.FINE, " getArchiveRequestsViewQuery() QUERY : {0}", sq);
        return sq;
    }

    /**
     * Query for one archived request's detail view: nearly every Arc_WorkOrder column, UDF,
     * multi-select UDF and service catalog fields, an optional per-service field table, user
     * names, VIP flags, CIs, assets, deleted CIs and assets, and space mappings. It is filtered on
     * id, and the logged-in user's scope is ANDed on. A request outside scope therefore yields no
     * rows, and the one-to-many joins can return several rows for one request.
     */
    public SelectQuery getDetailViewQuery(Long id, String serviceDynamicTable) throws Exception {

        /* Prepare base query for view */
        String tableName = "Arc_WorkOrder";
        SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));

        sq.addSelectColumn(Column.getColumn(tableName, "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn(tableName, "RESPONDEDTIME"));
        sq.addSelectColumn(Column.getColumn(tableName, "DUEBYTIME"));
        sq.addSelectColumn(Column.getColumn(tableName, "RESOLVEDTIME"));
        sq.addSelectColumn(Column.getColumn(tableName, "COMPLETEDTIME"));
        sq.addSelectColumn(Column.getColumn(tableName, "TIMESPENTONREQ"));
        sq.addSelectColumn(Column.getColumn(tableName, "MODENAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "CINAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "DEPTNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "SITENAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "CATEGORYNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "SUBCATEGORYNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "ITEMNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "OWNERID"));
        sq.addSelectColumn(Column.getColumn(tableName, "QUEUENAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "STATUSNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "PRIORITYNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "LEVELNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "IMPACTNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "IMPACTDETAILS"));
        sq.addSelectColumn(Column.getColumn(tableName, "URGENCYNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "REQUESTTYPE"));
        sq.addSelectColumn(Column.getColumn(tableName, "CLOSEACCEPTED"));
        sq.addSelectColumn(Column.getColumn(tableName, "CLOSE_COMMENTS"));
        sq.addSelectColumn(Column.getColumn(tableName, "HASATTACHMENT"));
        sq.addSelectColumn(Column.getColumn(tableName, "TEMPLATEID"));
        sq.addSelectColumn(Column.getColumn(tableName, "FR_DUETIME"));
        sq.addSelectColumn(Column.getColumn(tableName, "SLANAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "ISOVERDUE"));
        sq.addSelectColumn(Column.getColumn(tableName, "IS_FR_OVERDUE"));
        sq.addSelectColumn(Column.getColumn(tableName, "APPR_STATUSNAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "REQUESTERID"));
        sq.addSelectColumn(Column.getColumn(tableName, "OBOID"));//No I18N
        sq.addSelectColumn(Column.getColumn(tableName, "CREATEDBYID")); //No I18N
        sq.addSelectColumn(Column.getColumn(tableName, "CREATEDTIME"));
        sq.addSelectColumn(Column.getColumn(tableName, "TITLE"));
        sq.addSelectColumn(Column.getColumn(tableName, "DESCRIPTION"));
        sq.addSelectColumn(Column.getColumn(tableName, "CLOSURECODENAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "CLOSURECOMMENTS"));
        sq.addSelectColumn(Column.getColumn(tableName, "SERVICENAME"));
        sq.addSelectColumn(Column.getColumn(tableName, "HASCHANGE"));
        sq.addSelectColumn(Column.getColumn(tableName, "HASPROBLEM"));
        sq.addSelectColumn(Column.getColumn(tableName, "HASCAUSEDBYCHANGE"));
        sq.addSelectColumn(Column.getColumn(tableName, "HASDEPENDENCY"));
        sq.addSelectColumn(new Column(tableName, "EMAIL_CC"));
        sq.addSelectColumn(new Column(tableName, "EDITORID"));
        sq.addSelectColumn(new Column(tableName, "LAST_TECH_UPDATE")); //no I18N
        sq.addSelectColumn(Column.getColumn(tableName, "HASPROJECT"));
        sq.addSelectColumn(new Column(tableName, "ISFCR"));


        /* Join with Workorder_Fields to fetch the UDF data's */
        String[] baseTableColumns1 = new String[]{"WORKORDERID"};
        String[] referencedTableColumns1 = new String[]{"WORKORDERID"};
        Join join1 = new Join(tableName, MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Fields"), baseTableColumns1, referencedTableColumns1, 1);

        sq.addJoin(join1);
        /*
         * Join with Workorder_Multi_Fields to fetch the UDF multi select data
         */
        Join join8 = null;
        String[] referencedTableColumns1a = new String[]{"WORKORDERID"};
        join8 = new Join(tableName, MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Multi_Fields"), baseTableColumns1, referencedTableColumns1a, 1);
        sq.addJoin(join8);

        sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Fields"), "*"));
        sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Multi_Fields"), "*"));

        /* Join with Servicecatalog_Fields to fetch the GUDF data */
        String[] baseTableColumns11 = new String[]{"WORKORDERID"};
        String[] referencedTableColumns11 = new String[]{"WORKORDERID"};
        Join join11 = new Join(tableName, MDHSettings.getInstance().getDynamicTableName("Arc_ServiceCatalog_Fields"), baseTableColumns1, referencedTableColumns1, 1);

        sq.addJoin(join11);
        sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("Arc_ServiceCatalog_Fields"), "*"));
        
         // serviceDynamicTable is optional; when it is null, no per-service field table is joined.
         if (serviceDynamicTable != null) {
            String[] baseTableColumns22 = new String[]{"WORKORDERID"};
            String[] referencedTableColumns22 = new String[]{"WORKORDERID"};
            Join join22 = new Join(tableName, serviceDynamicTable, baseTableColumns22, referencedTableColumns22, 1);
            sq.addJoin(join22);
            sq.addSelectColumn(Column.getColumn(serviceDynamicTable, "*"));
        }

        /* Join with account table in order to fetch the Owner name */
        String[] baseTableColumns2 = new String[]{"OWNERID"};
        String[] referencedTableColumns2 = new String[]{"USER_ID"};
        // Owner, requester and on-behalf-of names come from separately aliased AaaUser joins, as
        // in the list view.
        Join join2 = new Join(tableName, "AaaUser", baseTableColumns2, referencedTableColumns2, tableName, "OwnerTable", 1);
        sq.addJoin(join2);
        sq.addSelectColumn(Column.getColumn("OwnerTable", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("OwnerTable", "FIRST_NAME", "OWNER_NAME"));

        /* Join with account table in order to fetch the Requester name */
        String[] baseTableColumns3 = new String[]{"REQUESTERID"};
        String[] referencedTableColumns3 = new String[]{"USER_ID"};
        Join join3 = new Join("Arc_WorkOrder", "AaaUser", baseTableColumns3, referencedTableColumns3, "Arc_WorkOrder", "RequesterTable", 1); //No I18N

        sq.addJoin(join3);
        sq.addSelectColumn(Column.getColumn("RequesterTable", "USER_ID")); //No I18N
        sq.addSelectColumn(Column.getColumn("RequesterTable", "FIRST_NAME", "REQUESTER_NAME")); //No I18N

        /* Join with account table in order to fetch the OBO User name */
        String[] baseTableColumns4 = new String[]{"OBOID"};
        String[] referencedTableColumns4 = new String[]{"USER_ID"};
        Join join4 = new Join("Arc_WorkOrder", "AaaUser", baseTableColumns4, referencedTableColumns4, "Arc_WorkOrder", "OBOUserTable", 1); //No I18N

        sq.addJoin(join4);
        sq.addSelectColumn(Column.getColumn("OBOUserTable", "USER_ID")); //No I18N
        sq.addSelectColumn(Column.getColumn("OBOUserTable", "FIRST_NAME", "OBOUSER_NAME")); //No I18N
        
         /* Join with SDUser table in order to fetch the VIP Image */

        String[] baseTableColumns5 = new String[]{"REQUESTERID"};
        String[] referencedTableColumns5 = new String[]{"USERID"};
        // This join's alias is the same as its table name, SDUser.
        Join join5 = new Join("Arc_WorkOrder", "SDUser", baseTableColumns5, referencedTableColumns5, "Arc_WorkOrder", "SDUser", 1); //No I18N
        sq.addJoin(join5);
        sq.addSelectColumn(Column.getColumn("SDUser", "USERID", "USERID"));
        sq.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER", "ISVIPUSER"));

        String[] baseTableColumns6 = new String[]{"OBOID"};
        String[] referencedTableColumns6 = new String[]{"USERID"};
        // The columns for this on-behalf-of SDUser join are added further down, after the CI,
        // asset and space joins.
        Join join6 = new Join("Arc_WorkOrder", "SDUser", baseTableColumns6, referencedTableColumns6, "Arc_WorkOrder", "SDUSER_ONBEHALFOF", 1); //No I18N
        sq.addJoin(join6);
        
        /* Join with Arc_WorkOrderToCI in order to fetch the CI details */
        String[] baseTableColumns7 = new String[]{"WORKORDERID"};
        String[] referencedTableColumns7 = new String[]{"WORKORDERID"};
        Join join7 = new Join("Arc_WorkOrder", "Arc_WorkOrderToCI", baseTableColumns7, referencedTableColumns7, 1);

        sq.addJoin(join7);
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrderToCI", "WOTOCIID"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrderToCI", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrderToCI", "CIID"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrderToCI", "CINAME"));
        
        // The deleted-CI and deleted-asset tables are joined with the same WORKORDERID array on
        // both sides.
        Join deletedCIJoin = new Join("Arc_WorkOrder", "Arc_WOToDeletedCI",
                baseTableColumns7, baseTableColumns7, 1);
        sq.addJoin(deletedCIJoin);
        
        sq.addSelectColumn(Column.getColumn("Arc_WOToDeletedCI", "*"));
          // JOIN WITH WAORKORDETTOASSET
        String[] assetJoinBaseTable = new String[]{"WORKORDERID"};//No I18N
        String[] assetTable = new String[]{"WORKORDERID"};//No I18N
        Join assetIdJoin = new Join("Arc_WorkOrder", "Arc_WorkOrderToAsset", assetJoinBaseTable, assetTable, 1);//No I18N
        sq.addJoin(assetIdJoin);
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrderToAsset", "*"));//No I18N
        //join with Arc_WOToDeletedAsset
        Join deletedAssetJoin = new Join("Arc_WorkOrder", "Arc_WOToDeletedAsset", assetJoinBaseTable, assetTable, 1);//No I18N
        sq.addJoin(deletedAssetJoin);
        sq.addSelectColumn(Column.getColumn("Arc_WOToDeletedAsset", "*"));
        
        //Join with Arc_SpaceToWorkOrderMapping
        Join spaceWOJoin = new Join("Arc_WorkOrder", "Arc_SpaceToWorkOrderMapping", baseTableColumns7, referencedTableColumns7, 1);
        sq.addJoin(spaceWOJoin);
        sq.addSelectColumn(Column.getColumn("Arc_SpaceToWorkOrderMapping", "*"));

        sq.addSelectColumn(Column.getColumn("SDUSER_ONBEHALFOF", "USERID", "OBUSERID"));
        sq.addSelectColumn(Column.getColumn("SDUSER_ONBEHALFOF", "ISVIPUSER", "ONBEHALFOFVIP"));

        /* Setting the criteria for details view */
        Criteria c = new Criteria(Column.getColumn(tableName, "WORKORDERID"), id, 0);
        sq.setCriteria(c);

        Criteria scopeCriteria = null;

        // userType must be non-null, since equals is called on it. User types other than
        // Technician and Requester get no scope criterion.
        String userType = HdServiceDeskUtil.getInstance().getUserType();
        Long userId = ServiceDeskUtil.getInstance().getUserId();

        if (userType.equals("Technician")) {
            // A null technician scope means no restriction, so task-based access is added only
            // when a scope exists.
            scopeCriteria = getTechnicianScopeCriteria(userId);
            if (scopeCriteria != null) {
                Criteria taskCriteria = null;
                // TaskTechnicianViewRequest also admits requests that have a task owned by the
                // user. TaskGroupTechnicianViewRequest admits requests with a task in one of the
                // user's queues. When the user holds both roles, the two conditions are ORed.
                if (ServiceDeskUtil.getInstance().isUserContainsRole("TaskTechnicianViewRequest")) {
                    taskCriteria = new Criteria(Column.getColumn("Arc_TaskDetails", "OWNERID"), userId, 0);
                }
                if (ServiceDeskUtil.getInstance().isUserContainsRole("TaskGroupTechnicianViewRequest")) {
                    SelectQueryImpl queueQry = new SelectQueryImpl(Table.getTable("QueueDefinition"));
                    queueQry.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
                    // The subquery selects QUEUENAME from QueueDefinition, limited by
                    // HdSelectQueryUtil's queue criteria for this user. Arc_TaskDetails.QUEUENAME
                    // is compared against it with code 8, so task queues are matched by name.
                    Criteria queueCriteria = HdSelectQueryUtil.getInstance().getQueueCriteria(userId, "QueueDefinition", "QUEUEID");
                    queueQry.setCriteria(queueCriteria);
                    DerivedColumn column = new DerivedColumn("QUEUENAME", queueQry);
                    queueCriteria = new Criteria(Column.getColumn("Arc_TaskDetails", "QUEUENAME"), column, 8);
                    if (taskCriteria != null) {
                        taskCriteria = taskCriteria.or(queueCriteria);
                    } else {
                        taskCriteria = queueCriteria;
                    }
                }
                // The task joins, through Arc_WO_ToTaskDetails to Arc_TaskDetails, are added only
                // when a task condition exists. Example: scope S with task rules T1 and T2 gives
                // id AND (S OR (T1 OR T2)).
                if (taskCriteria != null) {
                    sq.addJoin(new Join("Arc_WorkOrder", "Arc_WO_ToTaskDetails", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
                    sq.addJoin(new Join("Arc_WO_ToTaskDetails", "Arc_TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
                    scopeCriteria = scopeCriteria.or(taskCriteria);
                }
            }
        } else if (userType.equals("Requester")) {
            // The requester scope may be null for manager role 4, in which case only the id filter
            // applies.
            scopeCriteria = getRequsterScopeCriteria(userId);
        }

        if (scopeCriteria != null) {
            // adding the scope criteria
            Criteria sqCriteria = sq.getCriteria();
            sqCriteria = sqCriteria.and(scopeCriteria);
            sq.setCriteria(sqCriteria);
        }

        logger.log(Level.FINE, " getDetailViewQuery() QUERY : {0}", sq);
        return sq;
    }

    /**
     * Task list for an archived request, without comments, attachments or history.
     */
    public SelectQuery getTaskViewQuery(Long id) throws Exception {
        return getTaskViewQuery(id, false);
    }

    /**
     * Lists the tasks of archived request id through Arc_WO_ToTaskDetails and Arc_TaskDetails,
     * with owner and creator names. When isdetails is true it also joins comments, attachments
     * with their SDeskAttachment rows, and history with history diffs. isdetails is unboxed and
     * must not be null.
     */
    public SelectQuery getTaskViewQuery(Long id, Boolean isdetails) throws Exception {

        /* Prepare base query for view */
        SelectQueryImpl sq = new SelectQueryImpl(new Table("Arc_WO_ToTaskDetails"));

        sq.addSelectColumn(Column.getColumn("Arc_WO_ToTaskDetails", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("Arc_WO_ToTaskDetails", "TASKID"));

        String[] baseTableColumns1 = new String[]{"TASKID"};
        String[] referencedTableColumns1 = new String[]{"TASKID"};
        Join join1 = new Join("Arc_WO_ToTaskDetails", "Arc_TaskDetails", baseTableColumns1, referencedTableColumns1, 1);

        sq.addJoin(join1);
        // The task table's TASKID is aliased TASKID_1 because the mapping table's TASKID is
        // already selected under the plain name.
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "TASKID", "TASKID_1"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "TITLE"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "SCHEDULEDSTARTTIME"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "SCHEDULEDENDTIME"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "ACTUALSTARTTIME"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "ACTUALENDTIME"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "STATUSNAME"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "PRIORITYNAME"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "TASKTYPENAME"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "ADDTIONAL_COST"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "DESCRIPTION"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "QUEUENAME"));

        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "PER_OF_COMPLETION"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "TASKINDEX"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "ISOVERDUE"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "ESTIMATEDEFFORTDAYS"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "ESTIMATEDEFFORTHOURS"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "ESTIMATEDEFFORTMINUTES"));
        sq.addSelectColumn(Column.getColumn("Arc_TaskDetails", "ESTIMATEDEFFORT"));

        /* Join with account table in order to fetch the Owner name */
        String[] baseTableColumns2 = new String[]{"OWNERID"};
        String[] referencedTableColumns2 = new String[]{"USER_ID"};
        Join join2 = new Join("Arc_TaskDetails", "AaaUser", baseTableColumns2, referencedTableColumns2, "Arc_TaskDetails", "OwnerTable", 1); //No I18N

        sq.addJoin(join2);
        sq.addSelectColumn(Column.getColumn("OwnerTable", "USER_ID")); //No I18N
        sq.addSelectColumn(Column.getColumn("OwnerTable", "FIRST_NAME", "OWNERNAME")); //No I18N

        String[] baseTableColumns3 = new String[]{"CREATEDBY"};
        String[] referencedTableColumns3 = new String[]{"USER_ID"};
        // The creator's FIRST_NAME is aliased CREATEDBY, which is the same name as the base column
        // used for this join.
        Join join3 = new Join("Arc_TaskDetails", "AaaUser", baseTableColumns3, referencedTableColumns3, "Arc_TaskDetails", "CreatorTable", 1); //No I18N;


        sq.addJoin(join3);
        sq.addSelectColumn(Column.getColumn("CreatorTable", "USER_ID")); //No I18N;
        sq.addSelectColumn(Column.getColumn("CreatorTable", "FIRST_NAME", "CREATEDBY")); //No I18N;

        // Comments, attachments and history are all joined from the same task row. A task with 2
        // comments, 3 attachments and 4 history rows of one diff each can therefore come back as 2
        // × 3 × 4 = 24 rows, so readers must group by the respective ids.
        if (isdetails) {
            String[] baseTableColumns4 = new String[]{"TASKID"};
            String[] referencedTableColumns4 = new String[]{"TASKID"};
            Join join4 = new Join("Arc_TaskDetails", "Arc_TaskComments", baseTableColumns4, referencedTableColumns4, "Arc_TaskDetails", "Arc_TaskComments", 1); //No I18N

            sq.addJoin(join4);
            sq.addSelectColumn(Column.getColumn("Arc_TaskComments", "COMMENTID")); //No I18N;
            sq.addSelectColumn(Column.getColumn("Arc_TaskComments", "COMMENTOWNER")); //No I18N;
            sq.addSelectColumn(Column.getColumn("Arc_TaskComments", "CREATEDTIME")); //No I18N;
            sq.addSelectColumn(Column.getColumn("Arc_TaskComments", "COMMENT")); //No I18N;
            sq.addSelectColumn(Column.getColumn("Arc_TaskComments", "PARENTID"));

            Join join5 = new Join("Arc_TaskDetails", "Arc_TaskAttachments", baseTableColumns4, referencedTableColumns4, "Arc_TaskDetails", "Arc_TaskAttachments", 1);

            sq.addJoin(join5);
            sq.addSelectColumn(Column.getColumn("Arc_TaskAttachments", "*"));
            String[] baseTableColumns6 = new String[]{"ATTACHMENTID"};
            String[] referencedTableColumns6 = new String[]{"ATTACHMENTID"};

            // Attachment file details come from SDeskAttachment, joined on ATTACHMENTID.
            Join join6 = new Join("Arc_TaskAttachments", "SDeskAttachment", baseTableColumns6, referencedTableColumns6, "Arc_TaskAttachments", "SDeskAttachment", 1);

            sq.addJoin(join6);
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));

            Join join7 = new Join("Arc_TaskDetails", "Arc_TaskDetailsHistory", baseTableColumns4, referencedTableColumns4, "Arc_TaskDetails", "Arc_TaskDetailsHistory", 1);
            sq.addJoin(join7);
            sq.addSelectColumn(Column.getColumn("Arc_TaskDetailsHistory", "*"));

            String[] baseTableColumns8 = new String[]{"HISTORYID"};
            String[] referencedTableColumns8 = new String[]{"HISTORYID"};

            // Each history row is joined to its diff rows on HISTORYID.
            Join join8 = new Join("Arc_TaskDetailsHistory", "Arc_TaskDetailsHistoryDiff", baseTableColumns8, referencedTableColumns8, "Arc_TaskDetailsHistory", "Arc_TaskDetailsHistoryDiff", 1);

            sq.addJoin(join8);
            sq.addSelectColumn(Column.getColumn("Arc_TaskDetailsHistoryDiff", "*"));

        }

        // Only the request id filters these rows; no user scope is applied here.
        Criteria c = new Criteria(Column.getColumn("Arc_WO_ToTaskDetails", "WORKORDERID"), id, 0); //No I18N

        sq.setCriteria(c);

        return sq;
    }

    /**
     * Query for the live attachment rows of request id in the part of the request named by
     * moduleName: ArcRequest, ArcWoResolution, ArcConversation, ArcNotification, ArcTask or
     * ArcNotes. Each path ends at SDeskAttachment for the attachment id, name and path. Any other
     * module name returns null.
     */
    public SelectQuery getAttachmentsQueryToArchive(String moduleName, Long id) throws Exception {
        SelectQueryImpl sq = null;

        // ArcRequest is tested in a separate if, not in the chain below. It matches none of the
        // later names, so its query survives to the return.
        if ("ArcRequest".equals(moduleName)) {
            sq = new SelectQueryImpl(new Table("WorkOrderAttachment"));
            sq.addSelectColumn(Column.getColumn("WorkOrderAttachment", "*"));

            Join j = new Join("WorkOrderAttachment", "SDeskAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, 2);
            sq.addJoin(j);
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTPATH"));


            Criteria c = new Criteria(Column.getColumn("WorkOrderAttachment", "WORKORDERID"), id, 0);
            sq.setCriteria(c);
        }

        if ("ArcWoResolution".equals(moduleName)) {
            sq = new SelectQueryImpl(new Table("WoResolutionAttachment"));
            sq.addSelectColumn(Column.getColumn("WoResolutionAttachment", "*"));

            Join j = new Join("WoResolutionAttachment", "SDeskAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, 2);
            sq.addJoin(j);
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTPATH"));

            Criteria c = new Criteria(Column.getColumn("WoResolutionAttachment", "WORKORDERID"), id, 0);
            sq.setCriteria(c);
        } else if ("ArcConversation".equals(moduleName)) {
            // Conversation attachments are reached by joining WorkOrder to Conversation on
            // WORKORDERID, then ConversationAttachment on CONVERSATIONID, then SDeskAttachment.
            sq = new SelectQueryImpl(new Table("WorkOrder"));
            sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));

            Join j0 = new Join("WorkOrder", "Conversation", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
            sq.addJoin(j0);
            sq.addSelectColumn(Column.getColumn("Conversation", "WORKORDERID"));
            sq.addSelectColumn(Column.getColumn("Conversation", "CONVERSATIONID"));

            Join j1 = new Join("Conversation", "ConversationAttachment", new String[]{"CONVERSATIONID"}, new String[]{"CONVERSATIONID"}, 1);
            sq.addJoin(j1);
            sq.addSelectColumn(Column.getColumn("ConversationAttachment", "CONVERSATIONID"));
            sq.addSelectColumn(Column.getColumn("ConversationAttachment", "ATTACHMENTID"));

            Join j2 = new Join("ConversationAttachment", "SDeskAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, 2);
            sq.addJoin(j2);

            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTPATH"));


            Criteria c = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, 0);

            sq.setCriteria(c);
        } else if ("ArcNotification".equals(moduleName)) {
            // Notification attachments are reached through Notify_WorkOrder and Notify_Attachments
            // on NOTIFICATIONID, then SDeskAttachment.
            sq = new SelectQueryImpl(new Table("WorkOrder"));
            sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));

            Join j0 = new Join("WorkOrder", "Notify_WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
            sq.addJoin(j0);
            sq.addSelectColumn(Column.getColumn("Notify_WorkOrder", "WORKORDERID"));
            sq.addSelectColumn(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"));

            Join j1 = new Join("Notify_WorkOrder", "Notify_Attachments", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
            sq.addJoin(j1);
            sq.addSelectColumn(Column.getColumn("Notify_Attachments", "ATTACHMENTID"));
            sq.addSelectColumn(Column.getColumn("Notify_Attachments", "NOTIFICATIONID"));

            Join j2 = new Join("Notify_Attachments", "SDeskAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, 2);
            sq.addJoin(j2);

            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTPATH"));


            Criteria c = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, 0);

            sq.setCriteria(c);
        } else if ("ArcTask".equals(moduleName)) {
            // Task attachments are reached from WorkOrderToTaskDetails through TaskDetails and
            // TaskAttachments on TASKID.
            sq = new SelectQueryImpl(new Table("WorkOrderToTaskDetails"));
            sq.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"));
            sq.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "TASKID"));


            Join j0 = new Join("WorkOrderToTaskDetails", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 1);
            sq.addJoin(j0);
            sq.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));


            Join j1 = new Join("TaskDetails", "TaskAttachments", new String[]{"TASKID"}, new String[]{"TASKID"}, 2);
            sq.addJoin(j1);
            sq.addSelectColumn(Column.getColumn("TaskAttachments", "TASKID"));
            sq.addSelectColumn(Column.getColumn("TaskAttachments", "ATTACHMENTID"));

            Join j2 = new Join("TaskAttachments", "SDeskAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, 2);
            sq.addJoin(j2);
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTPATH"));

            Criteria c = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), id, 0);

            sq.setCriteria(c);
        } else if ("ArcNotes".equals(moduleName)) {
            // Note attachments are reached from WorkOrderNotes through Notes and NotesAttachment
            // on NOTESID.
            sq = new SelectQueryImpl(new Table("WorkOrderNotes"));
            sq.addSelectColumn(Column.getColumn("WorkOrderNotes", "WORKORDERID"));
            sq.addSelectColumn(Column.getColumn("WorkOrderNotes", "NOTESID"));

            Join j0 = new Join("WorkOrderNotes", "Notes", new String[]{"NOTESID"}, new String[]{"NOTESID"}, 1);
            sq.addJoin(j0);
            sq.addSelectColumn(Column.getColumn("Notes", "NOTESID"));

            Join j1 = new Join("Notes", "NotesAttachment", new String[]{"NOTESID"}, new String[]{"NOTESID"}, 2);
            sq.addJoin(j1);
            sq.addSelectColumn(Column.getColumn("NotesAttachment", "NOTESID"));
            sq.addSelectColumn(Column.getColumn("NotesAttachment", "ATTACHMENTID"));

            Join j2 = new Join("NotesAttachment", "SDeskAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, 2);
            sq.addJoin(j2);

            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));
            sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTPATH"));


            Criteria c = new Criteria(Column.getColumn("WorkOrderNotes", "WORKORDERID"), id, 0);

            sq.setCriteria(c);
        }

        return sq;
    }

    /**
     * Archived requests linked to the CI of workstation wsId. CMDBUtil resolves the CI id, and
     * Arc_WorkOrderToCI is joined and filtered on that CIID. The base query is fetched through
     * getInstance, so a registered subclass's version is used.
     */
    public SelectQuery getWsArcRequestSQ(String wsId) throws Exception {
        SelectQuery mappingSql = (SelectQuery) SDArchiveQueryUtil.getInstance().getAssociatedIndicentsSQ();
        Long ciid = CMDBUtil.getInstance().getConfigurationItemID(wsId);

        mappingSql.addSelectColumn(Column.getColumn("Arc_WorkOrderToCI", "WOTOCIID"));
        mappingSql.addSelectColumn(Column.getColumn("Arc_WorkOrderToCI", "WORKORDERID"));
        mappingSql.addSelectColumn(Column.getColumn("Arc_WorkOrderToCI", "CIID"));

        mappingSql.addJoin(new Join("Arc_WorkOrder", "Arc_WorkOrderToCI", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
        Criteria existing = mappingSql.getCriteria();

        // The base query sets no criteria, so the first branch runs unless an override of
        // getAssociatedIndicentsSQ sets some; in that case the CI filter is ANDed to them.
        if (existing == null) {
            mappingSql.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrderToCI", "CIID"), ciid, 0));
        } else {
            mappingSql.setCriteria(existing.and(new Criteria(Column.getColumn("Arc_WorkOrderToCI", "CIID"), ciid, 0)));
        }

        return mappingSql;
    }

    /**
     * Archived requests whose SERVICENAME equals service, built on getAssociatedIndicentsSQ in the
     * same way as the CI helper.
     */
    public SelectQuery getServiceArcRequestSQ(String service) throws Exception {
        SelectQuery mappingSql = (SelectQuery) SDArchiveQueryUtil.getInstance().getAssociatedIndicentsSQ();

        Criteria existing = mappingSql.getCriteria();

        if (existing == null) {
            mappingSql.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrder", "SERVICENAME"), service, 0));
        } else {
            mappingSql.setCriteria(existing.and(new Criteria(Column.getColumn("Arc_WorkOrder", "SERVICENAME"), service, 0)));
        }

        return mappingSql;
    }

    /**
     * Archived request list for a technician or requester. It starts from the base list query,
     * then applies search, a filter view or neither, then the global view restriction, then the
     * user's scope, all ANDed together. For any other user type, including null, no query is built
     * and sq stays null.
     */
    public SelectQuery getListViewQuery(Long userId, String userType, String filterViewName, String globalViewName, String searchText, boolean isExportOperation) throws Exception {

        /* Prepare base query for view */
        SelectQuery sq = null;

        if (userType != null && (userType.equals("Technician") || userType.equals("Requester"))) {
            sq = getListViewQuery(isExportOperation);

            Criteria finalCriteria = null;

            // Search text takes precedence: when it is given, filterViewName is ignored.
            if (searchText != null) {
                finalCriteria = getArcWOSearchCriteria(searchText);
            } else if (filterViewName != null) {
                if (userType.equals("Technician")) {
                    // Technician views containing _QUEUE filter by queue. The _User views restrict
                    // to the technician as owner plus status; All_Pending, All_Completed and
                    // All_Requests use status alone; any other name uses owner alone. Example:
                    // All_Completed_User gives OWNERID = userId AND the completed status names.
                    if (filterViewName.indexOf("_QUEUE") != -1) {
                        Criteria filterViewQueueCriteria = getFilterViewQueueCriteria(userId, filterViewName);
                        if (filterViewQueueCriteria != null) {
                            finalCriteria = filterViewQueueCriteria;
                        }
                    } else {
                        Criteria statusCriteria = getStatusCrieriaForFilterView(filterViewName);
                        if (filterViewName.equals("All_Pending_User") || filterViewName.equals("All_Completed_User") || filterViewName.equals("All_User")) {
                            Criteria ownerCrit = new Criteria(Column.getColumn("Arc_WorkOrder", "OWNERID"), userId, 0);
                            if (statusCriteria != null) {
                                ownerCrit = ownerCrit.and(statusCriteria);
                            }
                            finalCriteria = ownerCrit;
                        } else if (filterViewName.equals("All_Pending") || filterViewName.equals("All_Completed") || filterViewName.equals("All_Requests")) {
                            if (statusCriteria != null) {
                                finalCriteria = statusCriteria;
                            }
                        } else {
                            Criteria ownerCrit = new Criteria(Column.getColumn("Arc_WorkOrder", "OWNERID"), userId, 0);
                            finalCriteria = ownerCrit;
                        }
                    }
                } else {
                    //requester list view handled here
                    Criteria statusCriteria = getStatusCrieriaForFilterView(filterViewName);
                    // Requester views are resolved by getFilterViewRequesterCriteria, which always
                    // ORs in on-behalf-of requests.
                    finalCriteria = getFilterViewRequesterCriteria(userId, filterViewName, statusCriteria);
                }
            }
            
            // Service_Requests keeps rows with IS_CATALOG_TEMPLATE true and Incident_Requests rows
            // with it false; any other name adds nothing.
            if(globalViewName != null ){
                if (globalViewName.equals("Service_Requests")) {
                    if(finalCriteria !=null){
                        finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("Arc_WorkOrder", "IS_CATALOG_TEMPLATE"),  Boolean.TRUE, 0));
                    } else {
                        finalCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "IS_CATALOG_TEMPLATE"),  Boolean.TRUE, 0);
                    }
                } else if (globalViewName.equals("Incident_Requests")) {
                    if(finalCriteria !=null){
                        finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("Arc_WorkOrder", "IS_CATALOG_TEMPLATE"),  Boolean.FALSE, 0));
                    } else {
                        finalCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "IS_CATALOG_TEMPLATE"),  Boolean.FALSE, 0);
                    }
                }
            }

            // setCriteria replaces the existing criteria, which is harmless here because the base
            // list query has none.
            if (finalCriteria != null) {
                sq.setCriteria(finalCriteria);
            }

            Criteria scopeCriteria = null;

            // Technicians are scoped only under restricted access. Requesters are scoped in every
            // view except Updated_By_Me, whose own filter then stands alone. A null scope leaves
            // the list unrestricted.
            if (userType.equals("Technician") && ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                scopeCriteria = getTechnicianScopeCriteria(userId);
            } else if (userType.equals("Requester") && !"Updated_By_Me".equals(filterViewName)) {
                scopeCriteria = getRequsterScopeCriteria(userId);
            }

            if (scopeCriteria != null) {
                // adding the scope criteria
                Criteria sqCriteria = sq.getCriteria();
                if (sqCriteria != null) {
                    sqCriteria = sqCriteria.and(scopeCriteria);
                } else {
                    sqCriteria = scopeCriteria;
                }
                sq.setCriteria(sqCriteria);
            }
        }
        logger.log(Level.FINE, "Archive List view query {0}::<-> ", RelationalAPI.getInstance().getSelectSQL(sq));
        return sq;
    }

    // Returns the archive list view scope criteria for the given user type
    public Criteria getArchiveListViewCritForChange(Long userId, String userType) throws Exception {
        Criteria finalCriteria = null;
        Criteria scopeCriteria = null;
        if (userType.equals("Technician")) {
            scopeCriteria = getTechnicianScopeCriteria(userId);
        } else if (userType.equals("Requester")) {
            scopeCriteria = getRequsterScopeCriteria(userId);
        }
        return scopeCriteria;
    }

    /**
     * Queue filter for a technician's _QUEUE view. ALL_QUEUE compares QUEUENAME with null using
     * code 1. Any other key compares QUEUENAME with the text before _QUEUE using code 0; for
     * example, Network_QUEUE gives Network. The key must contain _QUEUE, or substring receives -1
     * and throws.
     */
    private Criteria getFilterViewQueueCriteria(Long userID, String filterKey) throws Exception {
        Criteria filterViewQueueCriteria = null;

        if ("ALL_QUEUE".equals(filterKey)) {
            String queueStr = null;
            filterViewQueueCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "QUEUENAME"), queueStr, 1);
        } else {
            int idx = filterKey.indexOf("_QUEUE");
            String queueStr = filterKey.substring(0, idx);

            filterViewQueueCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "QUEUENAME"), queueStr, 0);
        }

        return filterViewQueueCriteria;
    }

    /**
     * Scope for a technician on Arc_WorkOrder, or null when none applies. A scope is built only
     * for users without SDAdmin who hold Restrict site access. Of ViewScopedReq, ViewQueueReq and
     * ViewAssociatedSiteData, the first one held decides; holding none of them also returns null.
     * The base condition is owner or requester equal to technicianId.
     */
    public Criteria getTechnicianScopeCriteria(Long technicianId) throws Exception {

        /* First create the criteria for default scope */
        Criteria technicianScopeCriteria = null;
        // Condition to check whether current user is accessing he has permission to view data.
        Credential cred = AuthUtil.getUserCredential();
        // Roles come from AuthUtil's credential for the current user, not from technicianId. The
        // roles checked are the logged-in user's even though the criteria are built for
        // technicianId.
        List roles = cred.getRoles();//To get the privileges associated to the technician
        Criteria finalCrit = null;

        // this gives the default scope which is our owner and requester criteria
        Criteria ownerCrit = new Criteria(Column.getColumn("Arc_WorkOrder", "OWNERID"), technicianId, 0);
        Criteria requesterCrit = new Criteria(Column.getColumn("Arc_WorkOrder", "REQUESTERID"), technicianId, 0);

        technicianScopeCriteria = ownerCrit.or(requesterCrit);

        if (!roles.contains("SDAdmin") && roles.contains("Restrict site access")) {
            if (roles.contains("ViewScopedReq")) {
                finalCrit = technicianScopeCriteria;
            } else if (roles.contains("ViewQueueReq")) {
                // ViewQueueReq adds requests whose QUEUENAME is among the technician's non-deleted
                // queues, taken from a QueueDefinition subquery joined to Queue_Technician, ANDed
                // with the site criterion. The result is (owner OR requester) OR (queue AND site).
                SelectQueryImpl queueQry = new SelectQueryImpl(Table.getTable("QueueDefinition"));
                Join queueDefJoin = new Join("QueueDefinition", "Queue_Technician", new String[]{"QUEUEID"}, new String[]{"QUEUEID"}, 1);
                queueQry.addJoin(queueDefJoin);

                Criteria queueCriteria = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), technicianId, 0);
                queueCriteria = queueCriteria.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE, 0));
                queueQry.setCriteria(queueCriteria);

                queueQry.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
                // updateHelpdeskCriteria is applied to the subquery before it is wrapped as a
                // DerivedColumn.
                MDHSettings.getInstance().updateHelpdeskCriteria(queueQry);

                DerivedColumn column = new DerivedColumn("QUEUENAME", queueQry);
                queueCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "QUEUENAME"), column, 8);
                
                // creating a site criteria to incorporate into the queue criteria for the technician
                Criteria siteCriteria = getSiteCriteria(technicianId, "Technician");
                queueCriteria = queueCriteria.and(siteCriteria);

                logger.log(Level.FINE, "Inside getQueueCriteria @ getQueueCriteria >> {0}", queueCriteria);

                technicianScopeCriteria = technicianScopeCriteria.or(queueCriteria);
                finalCrit = technicianScopeCriteria;

            } else if (roles.contains("ViewAssociatedSiteData")) {
                // Site-only scope gives (owner OR requester) OR site. For a technician,
                // getSiteCriteria always returns a criterion.
                Criteria siteCriteria = getSiteCriteria(technicianId, "Technician");
                if (siteCriteria != null) {
                    technicianScopeCriteria = technicianScopeCriteria.or(siteCriteria);
                }
                finalCrit = technicianScopeCriteria;
           }
        } else {
            finalCrit = null;
        }
        logger.log(Level.FINE, "Inside getTechnicianScopeCriteria @ finalCrit >> {0}", finalCrit);
        return finalCrit;// criteria for archive reqeusts
    }

    /**
     * Requester scope covers requests the user raised or that were raised on their behalf. When a
     * UserManager row exists for the user, the scope is widened by the MANAGERROLE of the first
     * such row.
     */
    protected Criteria getRequsterScopeCriteria(Long requesterId) throws Exception {

        /* First create the criteria for default scope */
        Criteria requesterScopeCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "REQUESTERID"), requesterId, 0);

        /* Then create a criteria for obo users */
        Criteria oboUserScopeCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "OBOID"), requesterId, 0);

        if (oboUserScopeCriteria != null) {
            requesterScopeCriteria = requesterScopeCriteria.or(oboUserScopeCriteria);
        }

        Criteria cr = new Criteria(Column.getColumn("UserManager", "USERID"), requesterId, 0);
        DataObject deptDO = DataAccessUtil.getInstance().get("UserManager", cr);
        if (!deptDO.isEmpty()) {
            Integer managerRole = (Integer) deptDO.getFirstValue("UserManager", "MANAGERROLE");
            requesterScopeCriteria = modifyScopeCriteriaForManagerRole(requesterScopeCriteria, requesterId, managerRole);
        }
        
        return requesterScopeCriteria;
    }

    /**
     * Widens the scope by manager role. Role 1 adds department AND site, but only when both are
     * found; role 2 adds site; role 4 returns null, so callers apply no scope; any other value
     * leaves the scope unchanged. managerRole is unboxed, so null throws NullPointerException.
     * Example for role 1: (REQUESTERID OR OBOID) OR (DEPTNAME AND SITENAME).
     */
    protected Criteria modifyScopeCriteriaForManagerRole(Criteria requesterScopeCriteria, Long requesterId, Integer managerRole) throws Exception {
        if (managerRole == 1) {
            Criteria siteCriteria = getSiteCriteria(requesterId, "Requester");
            Criteria departmentCriteria = getDeptCriteria(requesterId, "Requester");
            if (departmentCriteria != null && siteCriteria != null) {
                requesterScopeCriteria = requesterScopeCriteria.or(departmentCriteria.and(siteCriteria));
            }
        } else if (managerRole == 2) {
            Criteria siteCriteria = getSiteCriteria(requesterId, "Requester");
            if (siteCriteria != null) {
                requesterScopeCriteria = requesterScopeCriteria.or(siteCriteria);
            }
        } else if (managerRole == 4) {
            requesterScopeCriteria = null;
        }
        return requesterScopeCriteria;
    }

    //This method returns the departments of the users
    private Criteria getDeptCriteria(Long userId, String userType) throws Exception {
        Criteria userDeptCriteria = null;
        if (userType.equals("Requester")) {
            Long userDeptID = HdServiceDeskUtil.getInstance().getUserDeptID(userId);
            if (userDeptID != null) {
                Criteria c = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), userDeptID, 0);
                String deptName = (String) DBUtilities.getInstance().getResultObject("DepartmentDefinition", c, "DEPTNAME");
                if (deptName != null) {
                    userDeptCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "DEPTNAME"), deptName, 0, false);
                }
            }
        }
        logger.log(Level.FINE, " userDeptCriteria @ getDeptCriteria >> {0}", userDeptCriteria);

        return userDeptCriteria;
    }

    /**
     * Builds a filter on Arc_WorkOrder.SITENAME. For technicians it uses a subquery of their
     * mapped site names, widened to requests with no site under ViewRequestsNotInAnySite, and is
     * never null. For requesters it uses their own site's name, or null if unresolved. Other user
     * types get null.
     */
    private Criteria getSiteCriteria(Long userId, String userType) throws Exception {

        Criteria userSiteCriteria = null;
        String tableName = "Arc_WorkOrder";
        String columnName = "SITENAME";

        if (userType.equals("Technician")) { // when a technician logs in

            SelectQueryImpl siteSq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
            // UserSiteMapping.SITEID is joined to SDOrganization.ORG_ID so the subquery yields
            // site names, which is what Arc_WorkOrder stores.
            siteSq.addJoin(new Join("UserSiteMapping", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, 1));

            Criteria c = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, 0);
            siteSq.setCriteria(c);
            siteSq.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));

            MDHSettings.getInstance().updateHelpdeskCriteria(siteSq);

            DerivedColumn column = new DerivedColumn("NAME", siteSq);

            userSiteCriteria = new Criteria(Column.getColumn(tableName, columnName), column, 8);

            if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
                // Passing null as the value builds the no-site condition on SITENAME.
                Criteria noSiteCrit = new Criteria(Column.getColumn(tableName, columnName), null, 0);
                userSiteCriteria = userSiteCriteria.or(noSiteCrit);
            }

        } else if (userType.equals("Requester")) { // when a requester logs in accesses only his site request

            Long userSiteID = HdServiceDeskUtil.getInstance().getRequesterSite(userId);
            if (userSiteID != null) {
                Criteria c = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), userSiteID, 0);
                String siteName = (String) DBUtilities.getInstance().getResultObject("SDOrganization", c, "NAME");

                if (siteName != null) {
                    userSiteCriteria = new Criteria(Column.getColumn(tableName, columnName), siteName, 0, false);
                }
            }
        }

        logger.log(Level.FINE, " getSiteCriteria @ getSiteCriteria >> {0}", userSiteCriteria);
        return userSiteCriteria;
    }

    /**
     * Free-text search over archived requests. The text, wrapped in asterisks, is matched against
     * name columns of Arc_WorkOrder and the text UDF and GUDF columns. Numeric UDF and GUDF
     * columns are matched when the input parses as a number, and an all-digit input also matches
     * the request id. All parts are ORed.
     */
    private Criteria getArcWOSearchCriteria(String inputSearchText) throws Exception {

        String searchText = "*" + inputSearchText + "*";

        Long numericVal = null;
        Double decimalVal = null;
        // Parse failures become null, and the two results decide which numeric columns are
        // searched. Example: 42 gives 42 and 42.0, 12.5 gives only 12.5, and abc gives neither.
        try {
            numericVal = new Long(inputSearchText);
        } catch (Exception ex) {
            numericVal = null;
        }
        try {
            decimalVal = new Double(inputSearchText);
        } catch (Exception ex) {
            decimalVal = null;
        }
        Criteria searchCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "TITLE"), searchText, 2, false);

        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "MODENAME"), searchText, 2, false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "CINAME"), searchText, 2, false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "DEPTNAME"), searchText, 2, false)); //No I18N
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), searchText, 2, false)); //No I18N
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "CATEGORYNAME"), searchText, 2, false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "SUBCATEGORYNAME"), searchText, 2, false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "ITEMNAME"), searchText, 2, false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "QUEUENAME"), searchText, 2, false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "STATUSNAME"), searchText, 2, false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "PRIORITYNAME"), searchText, 2, false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "LEVELNAME"), searchText, 2, false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "IMPACTNAME"), searchText, 2, false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "IMPACTDETAILS"), searchText, 2, false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "URGENCYNAME"), searchText, 2, false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "REQUESTTYPE"), searchText, 2, false));
        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "SERVICENAME"), searchText, 2, false));

        /**- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
        /*Populate the UDF criteria.*/
        /*- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
        ArrayList tableNames = new ArrayList(1);
        tableNames.add("ColumnAliases");

        // Column aliases of the live WorkOrder_Fields table are cached under UDF with that table
        // name; a cache miss loads them from ColumnAliases and stores them. Their COLUMNNAME
        // values are applied to Arc_WorkOrder_Fields, which relies on both tables sharing column
        // names.
        DataObject udfDO = (DataObject) CacheUtil.getFromCache("UDF", MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), tableNames, false);

        if (udfDO == null) {
            udfDO = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), 0));
            CacheUtil.addToCache("UDF", MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), udfDO, tableNames);
        }

        if (udfDO.containsTable("ColumnAliases")) {
            Iterator iter = udfDO.getRows("ColumnAliases");
            while (iter.hasNext()) {
                Criteria cDynUDF = null;
                Row caRow = (Row) iter.next();
                String colName = (String) caRow.get("COLUMNNAME");
                // The UDF_LONG test is a separate if, so the UDF_DOUBLE/UDF_CHAR chain after it
                // runs for every column. A UDF_LONG name matches neither of those tests, so its
                // criterion is kept.
                if (colName.indexOf("UDF_LONG") >= 0) {
                    if (numericVal != null) {
                        cDynUDF = new Criteria(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Fields"), colName), numericVal, 2);
                    }
                }
                if (colName.indexOf("UDF_DOUBLE") >= 0) {
                    // searchText contains a dot exactly when the input does. With a dot, the raw
                    // input string is used if it parses as a Double; without one, the Long value
                    // is used. Example: 3.5 searches as 3.5, 7 searches as 7, and 1.2.3 adds
                    // nothing.
                    if (searchText.indexOf(".") >= 0) {
                        if (decimalVal != null) {
                            cDynUDF = new Criteria(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Fields"), colName), inputSearchText, 2);
                        }
                    } else {
                        if (numericVal != null) {
                            cDynUDF = new Criteria(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Fields"), colName), numericVal, 2);
                        }
                    }
                } else if (colName.indexOf("UDF_CHAR") >= 0) {
                    // Text UDF columns take the same asterisk-wrapped text as the fixed columns,
                    // but through the three-argument constructor.
                    cDynUDF = new Criteria(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Fields"), colName), searchText, 2);
                }
                if (cDynUDF != null) {
                    searchCriteria = searchCriteria.or(cDynUDF);
                }
            }
        }

        /* Populate the GUDF criteria */
        DataObject serviceCatalogUDFDO = (DataObject) CacheUtil.getFromCache("UDF", MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), tableNames, false);

        if (serviceCatalogUDFDO == null) {
            serviceCatalogUDFDO = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), 0));
            CacheUtil.addToCache("UDF", MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), serviceCatalogUDFDO, tableNames);
        }

        if (serviceCatalogUDFDO.containsTable("ColumnAliases")) {
            Iterator iter = serviceCatalogUDFDO.getRows("ColumnAliases");
            while (iter.hasNext()) {
                Criteria cDynGUDF = null;
                Row caRow = (Row) iter.next();
                String colName = (String) caRow.get("COLUMNNAME");
                if (colName.indexOf("GUDF_LONG") >= 0) {
                    if (numericVal != null) {
                        cDynGUDF = new Criteria(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("Arc_ServiceCatalog_Fields"), colName), numericVal, 2);
                    }
                } else if (colName.indexOf("GUDF_DOUBLE") >= 0) {
                    if (searchText.indexOf(".") >= 0) {
                        if (decimalVal != null) {
                            cDynGUDF = new Criteria(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("Arc_ServiceCatalog_Fields"), colName), inputSearchText, 2);
                        }
                    } else {
                        if (numericVal != null) {
                            cDynGUDF = new Criteria(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("Arc_ServiceCatalog_Fields"), colName), numericVal, 2);
                        }
                    }
                } else if (colName.indexOf("GUDF_CHAR") >= 0) {
                    cDynGUDF = new Criteria(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("Arc_ServiceCatalog_Fields"), colName), searchText, 2);
                }
                if (cDynGUDF != null) {
                    searchCriteria = searchCriteria.or(cDynGUDF);
                }
            }
        }

        // Only plain digit strings reach the id match, so -5 parses as a Long for the UDF tests
        // but fails this pattern. A digit string beyond the long range passes the pattern and then
        // makes new Long throw NumberFormatException out of the method.
        Pattern pattern = Pattern.compile("[0-9]+");
        Matcher matcher = pattern.matcher(inputSearchText);

        if (matcher.matches()) {
            searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), new Long(inputSearchText), 0));
        }

        return searchCriteria;
    }

    /**
     * Pending is tested before Completed, so a name containing both uses the pending criterion.
     * Names with neither, such as All_Requests, give null.
     */
    private Criteria getStatusCrieriaForFilterView(String filterViewName) throws Exception {

        Criteria resultCriteria = null;
        if (filterViewName.indexOf("Pending") > -1) { // request views criteria
            resultCriteria = getArcWOPendingCriteria();
        } else if (filterViewName.indexOf("Completed") > -1) {
            resultCriteria = getArcWOCompletedCriteria();
        } 

        logger.log(Level.FINE, " resultCriteria @ getStatusCrieriaForFilterView >> {0}", resultCriteria);
        return resultCriteria;
    }

    /**
     * Collects every StatusDefinition name flagged ISPENDING true and compares
     * Arc_WorkOrder.STATUSNAME to that array with code 8. Names are used because archived rows
     * hold the status name. If no status is pending, the result is null.
     */
    private Criteria getArcWOPendingCriteria() throws Exception{

        Criteria pendingCriteria = null;

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("StatusDefinition"));
        sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
        sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
        Criteria c = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);
        sql.setCriteria(c);
        DataObject statusDO = DataAccessUtil.getInstance().get(sql);
        if (!statusDO.isEmpty() && statusDO.containsTable("StatusDefinition") && statusDO.size("StatusDefinition") > 0) {
            // The array is sized from the row count and filled from the STATUSNAME iterator of the
            // same DataObject, so both walk the same rows.
            int count = statusDO.size("StatusDefinition");
            String[] stausValues = new String[count];
            Iterator statusItr = statusDO.get("StatusDefinition", "STATUSNAME");
            int idx = 0;
            while (statusItr.hasNext()) {
                stausValues[idx++] = (String) statusItr.next();
            }
            pendingCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "STATUSNAME"), stausValues, 8);
        }

        logger.log(Level.FINE, " getArcWOPendingCriteria @ getArcWOPendingCriteria >> {0}", pendingCriteria);
        return pendingCriteria;
    }

    /**
     * Same as the pending criterion but with ISPENDING false, giving the completed status names or
     * null when none exist.
     */
    private Criteria getArcWOCompletedCriteria() throws Exception {

        Criteria completedCriteria = null;

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("StatusDefinition"));
        sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
        sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
        Criteria c = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.FALSE, 0);
        sql.setCriteria(c);
        DataObject statusDO = DataAccessUtil.getInstance().get(sql);
        if (!statusDO.isEmpty() && statusDO.containsTable("StatusDefinition") && statusDO.size("StatusDefinition") > 0) {
            int count = statusDO.size("StatusDefinition");
            String[] stausValues = new String[count];
            Iterator statusItr = statusDO.get("StatusDefinition", "STATUSNAME");
            int idx = 0;
            while (statusItr.hasNext()) {
                stausValues[idx++] = (String) statusItr.next();
            }
            completedCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "STATUSNAME"), stausValues, 8);
        }
        logger.log(Level.FINE, " completedCriteria @ getArcWOCompletedCriteria >> {0}", completedCriteria);
        return completedCriteria;
    }


    /**
     * Chains WorkOrder to Conversation on WORKORDERID, then Conversation to
     * ConversationDescription on CONVERSATIONID, selecting every column of both. No criteria are
     * set, and the log label reuses the notification query's name.
     */
    public SelectQuery getSelectQueryForConversationArchive() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("WorkOrder"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));

        String[] baseColumns0 = new String[]{"WORKORDERID"};
        String[] referencedColumns0 = new String[]{"WORKORDERID"};

        Join j0 = new Join("WorkOrder", "Conversation", baseColumns0, referencedColumns0, 1);

        sq.addJoin(j0);
        sq.addSelectColumn(Column.getColumn("Conversation", "*")); //No I18N

        String[] baseColumns1 = new String[]{"CONVERSATIONID"};
        String[] referencedColumns1 = new String[]{"CONVERSATIONID"};

        Join j1 = new Join("Conversation", "ConversationDescription", baseColumns1, referencedColumns1, 1);

        sq.addJoin(j1);
        sq.addSelectColumn(Column.getColumn("ConversationDescription", "*")); //No I18N

        logger.log(Level.FINE, " getSelectQueryForNotificationArchive QUERY : {0}", sq);
        return sq;
    }
    
     /**
      * Archived requests linked to asset assetid, built by joining Arc_WorkOrderToAsset onto
      * getAssociatedIndicentsSQ. ASSETID is compared with the string passed in.
      */
     public SelectQuery getWsCIArcRequestSQ(String assetid) throws Exception {
        SelectQuery mappingSql = (SelectQuery) SDArchiveQueryUtil.getInstance().getAssociatedIndicentsSQ();

        mappingSql.addSelectColumn(Column.getColumn("Arc_WorkOrderToAsset", "*"));//No I18N
        mappingSql.addJoin(new Join("Arc_WorkOrder", "Arc_WorkOrderToAsset", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));//No I18N
        Criteria existing = mappingSql.getCriteria();

        if (existing == null) {
            mappingSql.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrderToAsset", "ASSETID"), assetid, 0));
        } else {
            mappingSql.setCriteria(existing.and(new Criteria(Column.getColumn("Arc_WorkOrderToAsset", "ASSETID"), assetid, 0)));
        }

        return mappingSql;
    }

    /**
     * Requester filter views. _Department and _Site restrict to the requester's department or site
     * plus status; Updated_By_Me matches EDITORID equal to the user; any other name matches
     * requests the user raised plus status. Every branch then ORs in on-behalf-of requests without
     * the status part. Example: My_Pending gives (REQUESTERID = userId AND pending) OR OBOID =
     * userId.
     */
    protected Criteria getFilterViewRequesterCriteria(Long userId, String filterViewName, Criteria statusCriteria) throws Exception {
        Criteria finalCriteria = null;
        // _Department is tested before _Site, so a name containing both gets the department
        // filter.
        if (filterViewName.indexOf("_Department") != -1) {
            Criteria requesterDeptCriteria = getDeptCriteria(userId, "Requester");
            if (requesterDeptCriteria != null) {
                if (statusCriteria != null) {
                    requesterDeptCriteria = requesterDeptCriteria.and(statusCriteria);
                }
            }
            if (requesterDeptCriteria != null) {
                finalCriteria = requesterDeptCriteria;
            }
        } else if (filterViewName.indexOf("_Site") != -1) {
            //Site request views
            Criteria requesterSiteCriteria = getSiteCriteria(userId, "Requester");
            if (requesterSiteCriteria != null) {
                if (statusCriteria != null) {
                    requesterSiteCriteria = requesterSiteCriteria.and(statusCriteria);
                }
            }
            if (requesterSiteCriteria != null) {
                finalCriteria = requesterSiteCriteria;
            }

        } else if (filterViewName.equals("Updated_By_Me")) {
            finalCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "EDITORID"), userId, 0);
        } else {
            //pending/completed request and other requests view
            Criteria requesterCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "REQUESTERID"), userId, 0);
            if (statusCriteria != null) {
                requesterCriteria = requesterCriteria.and(statusCriteria);
            }
            finalCriteria = requesterCriteria;
        }

        Criteria oboUserCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "OBOID"), userId, 0);
        if (oboUserCriteria != null) {
            finalCriteria = finalCriteria.or(oboUserCriteria);
        }
        return finalCriteria;
    }

}
