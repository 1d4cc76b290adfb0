package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.util.CacheUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpdesk-side utilities: notification template conversion, mail and notification filtering,
 * approval status lookup, robo task lookup, and technician access checks. The dbUtils and
 * persistenceRemote fields start out null and must be set before the methods that use them are
 * called.
 */
public class HdServiceDeskUtil extends ServiceDeskUtil {

    public DBUtilities dbUtils = null;
    public ResourcesUtil persistenceRemote = null;
    private static Logger logger = Logger.getLogger(HdServiceDeskUtil.class.getName());
    private static ServiceDeskUtil sdUtil = null;

    /**
     * Rewrites every NotificationContent row into the given format, "PLAIN" or "HTML"; any other
     * type leaves the content unchanged. Rows with null CONTENT are skipped, and SMS templates
     * keep their content untouched.
     */
    private void updateNotificationTemplatesForType(String type) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));

        DataObject notificationContentDO = DataAccessUtil.getInstance().get(sql);
        Iterator notifyRows = notificationContentDO.getRows("NotificationContent");
        while (notifyRows.hasNext()) {
            Row currentRow = (Row) notifyRows.next();
            String notifyType = (String) currentRow.get("NOTIFICATIONTYPE");
            String content = (String) currentRow.get("CONTENT");
            if (content != null) {
                if (notifyType.indexOf("SMS") < 0) {
                    if ("PLAIN".equals(type)) {
                        content = content.replaceAll("<br>", "\n");
                        content = content.replaceAll("<br />", "\n");
                        content = content.replaceAll("<br/>", "\n");
                        // Each <br> form is turned into a newline before this generic tag removal,
                        // or the line breaks would be stripped along with the tags.
                        content = content.replaceAll("</?\\w+((\\s+\\w+(\\s*=\\s*(?:\".*?\"|'.*?'|[^'\">\\s]+))?)+\\s*|\\s*)/?>", "");
                        // Entities are decoded only after tags are stripped, so text such as
                        // &lt;b&gt; survives as a literal "<b>" and is not removed as a tag.
                        content = content.replaceAll("&lt;", "<");
                        content = content.replaceAll("&gt;", ">");
                    } else if ("HTML".equals(type)) {
                        // Angle brackets are escaped before the <br> insertion below, otherwise
                        // the inserted <br> would itself be escaped.
                        content = content.replaceAll("<", "&lt;");
                        content = content.replaceAll(">", "&gt;");
                        content = content.replaceAll("\n", "<br>");
                        // Carriage returns are dropped after newlines become <br>, so "a\r\nb"
                        // gives "a\r<br>b" and then "a<br>b", with one break per line.
                        content = content.replaceAll("\r", "");
                    }
                    currentRow.set("CONTENT", content);
                }
                notificationContentDO.updateRow(currentRow);
            }
        }
        ResourcesUtil.getInstance().update(notificationContentDO);
    }

    @Override
    public String getHTMLStrippedValue(String content) {
        content = content.replaceAll("<br>", "\n");
        content = content.replaceAll("<br />", "\n");
        content = content.replaceAll("<!--.*?-->", "");
        content = content.replaceAll("<head>.*?</head>", "");
        content = content.replaceAll("<p>", "\n");
        content = content.replaceAll("</p>", "\n");
        content = content.replaceAll("</h[1-6]>", "\n");
        content = content.replaceAll("</tr>", "\n");
        content = content.replaceAll("</td>", " ");
        content = content.replaceAll("</th>", " ");
        content = content.replaceAll("</li>", "\n");
        content = content.replaceAll("<.*?>", "");
        content = content.replaceAll("&nbsp;", " ");
        // Leading whitespace is removed and trailing whitespace collapses to a single newline, so
        // "  hi \n\n" becomes "hi\n".
        content = content.replaceFirst("^\\s+", "");
        content = content.replaceFirst("\\s+$", "\n");
        // Entities are decoded last so that decoded brackets are not stripped as tags.
        content = content.replaceAll("&lt;", "<");
        content = content.replaceAll("&gt;", ">");
        return content;
    }

    /**
     * Upserts the GlobalConfig MailFetching/LAST_FETCHED_TIME row with the current epoch
     * milliseconds stored as a string. Failures are only logged.
     */
    public void setMailFetchedTime() {
        try {
            logger.log(Level.FINE, "Going to update mail fetched time.");
            Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "MailFetching", 2);
            Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "LAST_FETCHED_TIME", 2);
            c = c.and(c1);
            DataObject dObj = DataAccessUtil.getInstance().get("GlobalConfig", c);
            if (dObj.containsTable("GlobalConfig")) {
                Row row = dObj.getRow("GlobalConfig");
                row.set("PARAMVALUE", System.currentTimeMillis() + "");
                dObj.updateRow(row);
                ResourcesUtil.getInstance().update(dObj);
            } else {
                Row row = new Row("GlobalConfig");
                row.set("CATEGORY", "MailFetching");
                row.set("PARAMETER", "LAST_FETCHED_TIME");
                row.set("PARAMVALUE", System.currentTimeMillis() + "");
                dObj.addRow(row);
                ResourcesUtil.getInstance().add(dObj);
            }
            logger.log(Level.FINE, "Mail fetched time updated.");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while setting mail fetched time", e);
        }
    }

    public boolean checkNotificationFilter(DataObject woDO) {
        return checkHelpdeskFilter(woDO, "NotifyFilter");
    }

    public boolean checkMailFilter(DataObject woDO) {
        return checkHelpdeskFilter(woDO, "MailFilter");
    }

    /**
     * Returns false only when the configured Helpdesk_Filter query matches the work order. A
     * missing filter row, a non-numeric query ID or any exception leaves the result true.
     */
    private boolean checkHelpdeskFilter(DataObject woDO, String filterName) {
        boolean check = true;
        // Edits go to a clone, so the stripped description and the added contact row never reach
        // the caller's woDO.
        DataObject dup_woDO = (DataObject) woDO.clone();
        try {
            Row woRow = woDO.getRow("WorkOrder");
            Long requesterID = (Long) woRow.get("REQUESTERID");
            Row r = dup_woDO.getRow("WorkOrderToDescription");
            String htmlContent = (String) r.get("FULLDESCRIPTION");
            // Line breaks are removed so that criteria on FULLDESCRIPTION are evaluated against a
            // single-line value.
            htmlContent = htmlContent.replaceAll("\n", "");
            htmlContent = htmlContent.replaceAll("\r", "");
            logger.log(Level.FINE, "html-content after removing NEW LINE and CARRIAGE RETURN: " + htmlContent);
            r.set("FULLDESCRIPTION", htmlContent);
            dup_woDO.updateRow(r);

            // The requester's contact row is added so that filter criteria on AaaContactInfo
            // columns can match.
            if (requesterID != null && (!dup_woDO.containsTable("AaaContactInfo"))) {
                DataObject userDO = getRequesterContactDO(requesterID);
                if (userDO.containsTable("AaaContactInfo")) {
                    Row row = userDO.getRow("AaaContactInfo");
                    dup_woDO.addRow(row);
                }
            }
            logger.log(Level.FINE, "  dup_woDO {0}", dup_woDO);

            Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Helpdesk_Filter", 0);
            criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), filterName, 0));
            DataObject gDO = getGlobalConfigCache();
            Row row = gDO.getRow("GlobalConfig", criteria);
            if (row != null) {
                // PARAMVALUE holds the saved query ID as a decimal string.
                Long queryID = new Long((String) row.get("PARAMVALUE"));
                SelectQuery sq = QueryUtil.getSelectQuery(queryID);
                Criteria queryCriteria = sq.getCriteria();
                logger.log(Level.FINE, " queryID " + queryID);

                try {
                    if (matchesRule(dup_woDO, queryCriteria)) {
                        check = false;
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, " Exception while trying to get the match rule, against the give workorder. ");
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while trying checkNotificationFilter ", e);
        }
        return check;
    }

    private DataObject getRequesterContactDO(Long requesterID) throws Exception {
        return ServiceDeskUtil.getInstance().getUserFromLRUCache(requesterID);
    }

    /**
     * Evaluates a compound criteria tree in memory against dataObject. A leaf matches when getRow
     * finds a row in the column's table alias. Any operator other than " AND ", including spacing,
     * is treated as OR.
     */
    public boolean matchesRule(DataObject dataObject, Criteria criteria) throws Exception {
        Criteria lc = criteria.getLeftCriteria();
        Criteria rc = criteria.getRightCriteria();
        String tableName = null;
        // When the left child is on RECIPIENT_EMAIL or TO_CC_BCC, the whole node is checked as one
        // lookup against that child's table alias instead of being split into AND/OR parts.
        if (lc != null && lc.getColumn() != null && (lc.getColumn().getColumnName().equals("RECIPIENT_EMAIL") || lc.getColumn().getColumnName().equals("TO_CC_BCC"))) {
            tableName = lc.getColumn().getTableAlias();
            logger.log(Level.FINE, "Inside RECIPIENT_EMAIL and TO_BCC_CC Column");
            rc = lc = null;
        }
        if (lc == null && rc == null) {
            if (criteria.getColumn() != null) {
                tableName = criteria.getColumn().getTableAlias();
            }
            logger.log(Level.FINE, "  tableName {0}", tableName);
            logger.log(Level.FINE, "  dataObject {0}", dataObject);
            logger.log(Level.FINE, "  criteria {0}", criteria);
            logger.log(Level.FINE, "  getRow {0}", dataObject.getRow(tableName, criteria));
            return (dataObject.getRow(tableName, criteria)) != null;
        }

        String oper = criteria.getOperator();
        if (oper.equals(" AND ")) {
            return matches(dataObject, lc) && matches(dataObject, rc);
        } else {
            return matches(dataObject, lc) || matches(dataObject, rc);
        }
    }

    /**
     * Same evaluation as matchesRule, without the logging. It is static so it can recurse without
     * an instance.
     */
    public static boolean matches(DataObject dataObject, Criteria criteria) throws Exception {
        Criteria lc = criteria.getLeftCriteria();
        Criteria rc = criteria.getRightCriteria();
        String tableName = null;
        if (lc != null && lc.getColumn() != null && (lc.getColumn().getColumnName().equals("RECIPIENT_EMAIL") || lc.getColumn().getColumnName().equals("TO_CC_BCC"))) {
            tableName = lc.getColumn().getTableAlias();
            logger.log(Level.FINE, "Inside RECIPIENT_EMAIL and TO_BCC_CC Column");
            rc = lc = null;
        }
        if (lc == null && rc == null) {
            if (criteria.getColumn() != null) {
                tableName = criteria.getColumn().getTableAlias();
            }
            return (dataObject.getRow(tableName, criteria)) != null;
        }

        String oper = criteria.getOperator();
        if (oper.equals(" AND ")) {
            return matches(dataObject, lc) && matches(dataObject, rc);
        } else {
            return matches(dataObject, lc) || matches(dataObject, rc);
        }
    }

    public static String getApprStatusName(Long statusId, String defaultValue) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ApprovalStatusDefinition");
        // The map is cached with ApprovalStatusDefinition as its dependent table. statusId must be
        // the same type as the STATUSID values, or the lookup falls back to defaultValue.
        HashMap statusMap = (HashMap) CacheManager.getCacheRepository().getFromCache("APPR_STATUS_NAMES_ALL", tableNames, true);
        if (statusMap == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalStatusDefinition"));
            sql.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"));
            sql.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "STATUSID"));
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("ApprovalStatusDefinition");
            statusMap = new HashMap();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                statusMap.put(row.get("STATUSID"), row.get("STATUSNAME"));
            }
            CacheManager.getCacheRepository().addToCache("APPR_STATUS_NAMES_ALL", statusMap, tableNames);
        }
        if (statusMap.containsKey(statusId)) {
            return (String) statusMap.get(statusId);
        } else {
            return defaultValue;
        }
    }

    /**
     * True only when the robo license is purchased and a task name exists for the template ID.
     */
    public Boolean checkIfRobo(Long reqTemplateID) throws Exception {
        Boolean roboLicensePurchased = checkRoboLicense();
        String taskName = getRoboTaskName(reqTemplateID);
        if (roboLicensePurchased && taskName != null) {
            return true;
        } else {
            logger.log(Level.FINE, "ROBO CHECK Failed. Purchased:{0}  RoboTask:{1}", new Object[]{roboLicensePurchased, taskName});
            return false;
        }
    }

    public String getRoboTaskName(Long reqTemplateID) throws Exception {
        Criteria cr = new Criteria(Column.getColumn("RoboTaskList", "ROBOTASKID"), reqTemplateID, 0);
        String taskName = (String) DBUtilities.getInstance().getResultObject("RoboTaskList", cr, "TASKNAME");
        logger.log(Level.FINE, "robo task Name is " + taskName);
        return taskName;
    }

    /**
     * Hashtable rejects null keys and values, so a row with a null PARAMETER or PARAMVALUE ends
     * the loop. The table then holds only the rows read before that row.
     */
    public Hashtable getRoboParameters(Long taskID) {
        Hashtable ht = new Hashtable();
        try {
            DataObject roboDO = DataAccessUtil.getInstance().get("RoboTaskConfig", new Criteria(Column.getColumn("RoboTaskConfig", "TASKID"), taskID, 0));
            Iterator ir = roboDO.getRows("RoboTaskConfig");
            while (ir.hasNext()) {
                Row rtc = (Row) ir.next();
                String param = (String) rtc.get("PARAMETER");
                String value = (String) rtc.get("PARAMVALUE");
                ht.put(param, value);
            }
        } catch (Exception grp) {
            logger.log(Level.SEVERE, "Exception getting robo parameters", grp);
        }

        return ht;
    }

    public Long getRoboTechID() throws Exception {
        Long roboTechID = null;
        String roboTechName = "RoboTechnician";
        // The robo technician is found by its first name, "RoboTechnician".
        roboTechID = (Long) DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), roboTechName, 0, false), "USER_ID");
        return roboTechID;
    }

    public String getRequestTitleDelimiter() {
        String delimiter = "##";
        try {
            Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EmailParsing", 2, false);
            Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Title_Delimiter", 2, false);
            c = c.and(c1);
            DataObject dobj = getGlobalConfigCache();
            // If no row matches, r is null and the resulting exception is caught, so "##" is
            // returned. A null PARAMVALUE is returned as null.
            if (!dobj.isEmpty()) {
                Row r = dobj.getRow("GlobalConfig", c);
                delimiter = (String) r.get("PARAMVALUE");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting request title delimiter.  Hence returning default value of ##", e);
        }
        return delimiter;
    }

    public Long getDomainIDForUser(String userID) throws Exception {
        Long domainID = null;
        domainID = (Long) DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userID, 0), "DOMAIN_ID");
        return domainID;
    }

    /**
     * Entries are ordered by AlphabeticSortImpl. QueueDefinition keys become "<key>_QUEUE" strings
     * and the first row per key wins. Other tables use Long keys, and later rows overwrite earlier
     * ones.
     */
    public TreeMap getAsTreeMap(DataObject dObject, String iterateTableName, String keyColumn, String valueColumn) throws Exception {
        TreeMap tm = new TreeMap(new AlphabeticSortImpl());
        Iterator it = dObject.getRows(iterateTableName);
        ArrayList arrayList = new ArrayList();
        while (it.hasNext()) {
            Row row = (Row) it.next();
            if (row != null) {
                if (iterateTableName.equalsIgnoreCase("QueueDefinition")) {
                    if (!arrayList.contains(row.get(keyColumn) + "_QUEUE")) {
                        tm.put(row.get(keyColumn) + "_QUEUE", (String) row.get(valueColumn));
                        arrayList.add(row.get(keyColumn) + "_QUEUE");
                    }
                } else {
                    tm.put((Long) row.get(keyColumn), (String) row.get(valueColumn));
                }
            }
        }
        return tm;
    }

    public Hashtable getAllWorkstation() throws Exception {
        Hashtable allWorkstation = new Hashtable();
        allWorkstation = dbUtils.getKeyValueListAsHashtable("Resources", null, "RESOURCEID", "RESOURCENAME");
        return allWorkstation;
    }

    public Hashtable getAllWorkstation(Long userID) throws Exception {
        Hashtable allWorkstation = new Hashtable();
        return allWorkstation;
    }

    @Override
    public HashMap getTechsWithRole(String role, String key) throws Exception {
        return sdUtil.getTechsWithRole(role, key);
    }

    public Vector getAllTechsEmailIds() throws Exception {
        Vector allTechsEmail = new Vector();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        Join j3 = new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1);
        sq.addJoin(j3);
        Join j2 = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1);
        sq.addJoin(j2);
        sq.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
        sq.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 1));
        // Only users with a PortalTechnicians row and ACTIVE status contribute email IDs.
        sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 2));

        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        Criteria criteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), null, 1);
        criteria = criteria.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
        sq.setCriteria(criteria);
        DataObject dob = persistenceRemote.get(sq);
        Iterator it1 = dob.get("AaaContactInfo", "EMAILID");
        while (it1.hasNext()) {
            String email = (String) it1.next();
            allTechsEmail.add(email);
        }
        return allTechsEmail;
    }

    /**
     * Returns null when no user ID is available. "Technician" needs a PortalUsers row with a
     * PortalTechnicians row in the cached set of active technicians, and everyone else is
     * "Requester".
     */
    public String getUserTypeFromCache() throws Exception {
        long userId = new Long("0");
        try {
            userId = getUserId();
        } catch (Exception e) {
            return null;
        }
        DataObject techDO = (DataObject) CacheUtil.getFromCache("HELPDESKCREW");
        // An empty cached result is treated like a miss and queried again.
        if (techDO == null || techDO.isEmpty()) {
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
            sqImpl.addJoin(new Join("PortalTechnicians", "PortalUsers", new String[]{"ID"}, new String[]{"ID"}, 1));
            sqImpl.addJoin(new Join("PortalUsers", "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, 1));
            sqImpl.setCriteria(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));//Active techs
            sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "*"));
            sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians", "*"));
            sqImpl.addSelectColumn(Column.getColumn("SDUser", "*"));
            techDO = DataAccessUtil.getInstance().get(sqImpl);
            List dependentTables = new ArrayList();
            dependentTables.add("PortalUsers");
            dependentTables.add("PortalTechnicians");
            // The cache is tied to PortalUsers and PortalTechnicians so that changes to either
            // table refresh it.
            CacheUtil.addToCache("HELPDESKCREW", techDO, dependentTables);
        }
        String userType = "Requester";
        Row portalUserRow = techDO.getRow("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), Long.valueOf(userId), 0));
        if (portalUserRow != null) {
            Long portalUserUniqueId = (Long) portalUserRow.get("ID");
            Row portalTechnicianRow = techDO.getRow("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "ID"), portalUserUniqueId, 0));
            if (portalTechnicianRow != null) {
                userType = "Technician";
            }
        }
        return userType;
    }

    @Override
    public boolean isRestrictedAccess() throws Exception {
        return isRestrictedAccess("SDP_REQUEST");
    }

    @Override
    public boolean isRestrictedAccess(String module) throws Exception {
        Long loggedTechID = ServiceDeskUtil.getInstance().getUserId();
        boolean result = true;
        if (loggedTechID != null) {
            Map globalTech = getSDAllAccessTechnicians(null);
            result = !isUserContainsRole("SDAdmin") && !globalTech.containsKey(loggedTechID);
        }
        logger.log(Level.FINE, "restriction for user " + loggedTechID + " is " + result);
        return result;
    }

    public boolean isRestrictedAccess(Long userID) throws Exception {
        return isRestrictedAccess("SDP_REQUEST", userID);
    }

    @Override
    public boolean isRestrictedAccess(String module, Long userID) throws Exception {
        Map globalTech = getSDAllAccessTechnicians(null);
        boolean result = !isUserContainsRole("SDAdmin", userID) && !globalTech.containsKey(userID);
        logger.log(Level.FINE, "restriction for user " + userID + " is " + result);
        return result;
    }

    @Override
    public Vector getSites(Long userId) throws Exception {
        return getSites(userId, "SDP_REQUEST");
    }

    public Map getTechnicianSites(Long techId) throws Exception {
        return getUserSites(techId);
    }

    /**
     * A siteId the technician is not assigned to is still added so that it can be displayed. Site
     * 0 gets the organization default label in the technician's locale.
     */
    public Map getTechnicianSites(Long techId, Long siteId) throws Exception {
        Map sitehash = getUserSites(techId);
        if (siteId != null) {
            if (sitehash.get(siteId) == null) {
                if (siteId.equals(0L)) {
                    ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(techId));
                    sitehash.put(new Long("0"), bundle.getString("sdp.admin.org.technician.organizationdefault"));
                } else {
                    sitehash.put(siteId, ServiceDeskUtil.getInstance().getSiteName(siteId));
                }
            }
        }
        return sitehash;
    }
}
