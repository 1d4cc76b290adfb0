package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class HdServiceDeskUtil extends ServiceDeskUtil {

    private static Logger logger = Logger.getLogger(HdServiceDeskUtil.class.getName());

    private static ServiceDeskUtil sdUtil = null;

    public void addHistoryForConversations(Long orgReqID, Long converId, Long userID, String operation) throws Exception {
        long createdTime = System.currentTimeMillis();
        DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
        Row historyRow = new Row("WorkOrderHistory");
        historyRow.set("WORKORDERID", orgReqID);
        historyRow.set("OPERATIONOWNERID", userID);
        historyRow.set("OPERATION", operation);
        // The conversation id is stored as text in DESCRIPTION. A null converId throws before
        // anything is written.
        historyRow.set("DESCRIPTION", converId.toString());
        // Milliseconds since the epoch, taken once before the row is built.
        historyRow.set("OPERATIONTIME", new Long(createdTime));
        historyDO.addRow(historyRow);
        ResourcesUtil.getInstance().add(historyDO);
    }

    public Boolean isTechAssociatedtoSite(Long techId, Long siteId) throws Exception {
        Vector vec = ServiceDeskUtil.getInstance().getUserSiteMappingCache(techId);
        if (vec.contains(siteId)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public boolean isCMDBEnabled() {
        return true;
    }

    public HashMap getSiteTechMapping() throws Exception {
        HashMap siteTechMap = new HashMap();
        Vector userSites = getSites(getUserId(), "SDP_REQUEST");
        for (int i = 0; i < userSites.size(); i++) {
            Long siteId = (Long) userSites.get(i);
            Map techsForSiteMap = getTechniciansForSite(siteId);
            ArrayList techIdList = getMapKeysAsList(techsForSiteMap);
            siteTechMap.put(siteId, techIdList);
        }
        // technicians not in any site are listed under site id 0
        if (!isRestrictedAccess() || isRestrictedAccess() && isUserContainsRole("ViewRequestsNotInAnySite")) {
            // The ids under key 0 are strings, like the per-site lists.
            siteTechMap.put(Long.valueOf("0"), getMapKeysAsList(getTechniciansForSite(null)));
        }
        return siteTechMap;
    }

    public Vector getUserQueueIDs(Long technicianID) throws Exception {
        Vector data = new Vector();
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        sq.addJoin(new Join("QueueDefinition", "SiteConfigSettings", new String[]{"SITEID"}, new String[]{"SITEID"}, 1));
        sq.addJoin(new Join("QueueDefinition", "Queue_Technician", new String[]{"QUEUEID"}, new String[]{"QUEUEID"}, 1));
        sq.addSelectColumn(Column.getColumn("Queue_Technician", "*"));
        Criteria crit = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), technicianID, 0);
        Criteria crittemp = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 1);
        crittemp = crittemp.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), Integer.valueOf(4), 0));
        Criteria crittemp1 = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), null, 0);
        // The technician must match. In addition, either the site settings meet both the
        // SETTINGDETAIL and config id 4 conditions, or the site id is null.
        crit = crit.and(crittemp.or(crittemp1));
        sq.setCriteria(crit);

        //get data object
        DataObject sites = DataAccessUtil.getInstance().get(sq);
        // With no matching rows the table is absent, and an empty Vector is returned.
        if (sites.containsTable("Queue_Technician")) {
            Iterator it = sites.getRows("Queue_Technician");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                data.add(row.get("QUEUEID"));
            }
        }
        return data;
    }

    public boolean isIncidentAndServiceMerged() {
        boolean isMerged = false;
        // Any exception, including a null PARAMVALUE, is logged, and the method answers false.
        try {
            if (!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
                return false;
            }
            //get merge_incident_service value from global config 
            DataObject globalConfigDO = getGlobalConfigCache();
            if (globalConfigDO != null) {
                Criteria globalConfigCategory = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SSP", 0);
                Criteria globalConfigCriteria = globalConfigCategory.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "MERGE_INCIDENT_SERVICE", 0));

                Row row = globalConfigDO.getRow("GlobalConfig", globalConfigCriteria);
                if (row != null) {
                    String value = (String) row.get("PARAMVALUE");
                    // Compared case-insensitively, so "TRUE" and "True" also count.
                    if (value.equalsIgnoreCase("true")) {
                        isMerged = true;
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured in isIncidentAndServiceMerged()", ex);
        }
        return isMerged;
    }

    public boolean isDefaultRequestTemplateDisabled() {
        //get DisbaleDefaultRequestTemplate value from global config 
        boolean isDefaultTemplateDisabled = false;
        try {
            String userType = ServiceDeskUtil.getInstance().getUserType();
            // Technicians never see the default template disabled. If the user type lookup fails,
            // the global config decides.
            if (userType.equals("Technician")) {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            DataObject globalConfigDO = getGlobalConfigCache();
            if (globalConfigDO != null) {
                Criteria globalConfigCategory = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SSP", 0);
                Criteria globalConfigCriteria = globalConfigCategory.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DISABLE_DEFAULT_REQUEST_TEMPLATE", 0));

                Row row = globalConfigDO.getRow("GlobalConfig", globalConfigCriteria);
                if (row != null) {
                    String value = (String) row.get("PARAMVALUE");
                    if (value.equalsIgnoreCase("true")) {
                        isDefaultTemplateDisabled = true;
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured in isDefaultRequestTemplateDisabled()", ex);
        }
        return isDefaultTemplateDisabled;
    }

    /**
     * Returns the queue id to store on a work order as a string, where "0" means no queue.
     */
    public String getQueueIdForWorkOrder(String group, String siteID, String utype) throws Exception {
        Long groupID = null;
        String STRING_ZERO = "0";
        String STRING_EMPTY = "";
        // Null, "0" and "" all mean no queue and give "0". Any other value must parse as a long,
        // or NumberFormatException is thrown.
        if (group != null && !group.equals(STRING_ZERO) && !group.equals(STRING_EMPTY)) {
            groupID = new Long(group.toString());
            Map allSites = getInstance().getAllSite();
            // With no sites configured, the group id is returned unchanged and siteID is never
            // parsed.
            if (!allSites.isEmpty()) {
                Hashtable allQueues = QueueUtil.getInstance().getAllQueues(new Long(siteID));
                // Only requesters are remapped. Other user types keep the given queue even when
                // the site's queue list does not contain it.
                if (utype.equals("Requester") && !allQueues.containsKey(groupID)) {
                    // map the selected queue to the site's queue of the same name
                    Hashtable allSiteQueues = QueueUtil.getInstance().getAllQueues();
                    Object selectedQueueName = allSiteQueues.get(groupID);
                    Set pureReferedSite = ServiceDeskUtil.getInstance().getPureReferedSites(4).keySet();
                    boolean isReferedSite = pureReferedSite != null && pureReferedSite.contains(new Long(siteID));
                    // If several site queues share the selected name, the loop keeps the last one
                    // it meets, and Hashtable gives no fixed enumeration order.
                    if (!isReferedSite && selectedQueueName != null && allQueues.containsValue(selectedQueueName)) {
                        Enumeration queueEnum = allQueues.keys();
                        while (queueEnum.hasMoreElements()) {
                            Object queueKey = queueEnum.nextElement();
                            String tempQueueName = allQueues.get(queueKey).toString();
                            if (tempQueueName.equals(selectedQueueName.toString())) {
                                groupID = new Long(queueKey.toString());
                            }
                        }
                    } else if (!siteID.equals("0") && !isReferedSite) {
                        groupID = null;
                    }
                }
            }
        }
        return groupID != null ? groupID.toString() : "0";
    }

    public boolean isVideoEnabledInSSP() throws Exception {
        //get SHOW_VIDEO_TO_USER value from global config 
        boolean isVideoEnabled = false;
        // Rebranded installs always answer false. Unlike the similar checks above, exceptions here
        // propagate to the caller.
        if (!SDDataManager.getInstance().isRebranded()) {
            DataObject globalConfigDO = getGlobalConfigCache();
            if (globalConfigDO != null) {
                Criteria globalConfigCategory = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SSP", 0);
                Criteria globalConfigCriteria = globalConfigCategory.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SHOW_VIDEO_TO_USER", 0));

                Row row = globalConfigDO.getRow("GlobalConfig", globalConfigCriteria);
                if (row != null) {
                    // A row with a null PARAMVALUE throws NullPointerException here.
                    String value = (String) row.get("PARAMVALUE");
                    if (value.equalsIgnoreCase("true")) {
                        isVideoEnabled = true;
                    }
                }
            }
        }
        return isVideoEnabled;
    }

    public ArrayList getMapKeysAsList(Map techsForSiteMap) {
        ArrayList list = new ArrayList(techsForSiteMap.size());
        Iterator iter = techsForSiteMap.keySet().iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            // Keys are stored as strings, so a Long id 5 becomes "5". A null key throws
            // NullPointerException. The list follows the map's own iteration order.
            list.add(key.toString());
        }
        return list;
    }

    public String getNonLoginContextName() {
        return "sd";
    }

    /**
     * Builds a map of user id to first name for users holding role id in the given site. Their
     * comma-joined e-mail addresses are stored on the request as "userEMailId".
     */
    public TreeMap getUsersforRoleAsTree(Long siteID, Boolean allAccess, Long id, HttpServletRequest request) throws Exception {

        try {
            // Keyed by USER_ID, so entries come back in id order, not in the FIRST_NAME order the
            // query sorts by.
            TreeMap techDetails = new TreeMap();
            String userEMail = "";
            String userMail = "";
            Criteria crit = new Criteria(Column.getColumn("SDAuthorizedRole", "ROLE_ID"), id, 0);
            String[] joinCol1 = {"ACCOUNT_ID"};
            String[] joinCol2 = {"ACCOUNT_ID"};
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
            Join j1 = new Join("SDAuthorizedRole", "AaaAccount", joinCol1, joinCol2, 1);
            sq.addJoin(j1);
            String[] joinCol21 = {"LOGIN_ID"};
            String[] joinCol22 = {"LOGIN_ID"};
            Join j2 = new Join("AaaAccount", "AaaLogin", joinCol21, joinCol22, 1);
            sq.addJoin(j2);
            String[] joinCol31 = {"USER_ID"};
            String[] joinCol32 = {"USER_ID"};
            Join j3 = new Join("AaaLogin", "AaaUser", joinCol31, joinCol32, 1);
            sq.addJoin(j3);
            Join userSiteJoin = new Join("AaaUser",
                    "UserSiteMapping",
                    new String[]{"USER_ID"},
                    new String[]{"USERID"},
                    2);
            sq.addJoin(userSiteJoin);
            crit = crit.and(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteID, 0));

            sq.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ROLE_ID"));
            sq.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"));
            sq.addSelectColumn(Column.getColumn("SDAuthorizedRole", "SDROLEID"));
            sq.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
            sq.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
            sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            sq.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sq.setCriteria(crit);
            sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
            DataObject techDO = DataAccessUtil.getInstance().get(sq);

            if (techDO.containsTable("AaaUser")) {
                Iterator techDtls = techDO.getRows("AaaUser");
                while (techDtls.hasNext()) {
                    Row row = (Row) techDtls.next();
                    Long usrId = (Long) row.get("USER_ID");
                    String usrName = (String) row.get("FIRST_NAME");
                    techDetails.put(usrId, usrName);
                    userMail = ServiceDeskUtil.getInstance().getUserEMailID(usrId);
                    if (userMail != null) {
                        userEMail = userEMail + userMail + ",";
                    }

                }
                // Set only when the query returned users. With no matches the request attribute is
                // left as it was.
                request.setAttribute("userEMailId", userEMail);
                Iterator iter = techDO.get("SDAuthorizedRole", "ACCOUNT_ID");
                while (iter.hasNext()) {
                    Object obj = iter.next();
                    Criteria acctCrit = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), obj, 0);
                    SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
                    sqi.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ROLE_ID"));
                    sqi.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"));
                    sqi.setCriteria(acctCrit);
                    DataObject dataObj = DataAccessUtil.getInstance().get(sqi);
                    // Only accounts holding exactly one SDAuthorizedRole row are handled here.
                    // Accounts with several roles keep the entry from the first loop untouched.
                    if (dataObj.size("SDAuthorizedRole") == 1) {
                        Iterator techDtls1 = dataObj.getRows("SDAuthorizedRole");
                        while (techDtls1.hasNext()) {
                            Row row = (Row) techDtls1.next();
                            Long accountId = (Long) row.get("ACCOUNT_ID");
                            Long loginId = (Long) techDO.getValue("AaaAccount", "LOGIN_ID", new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accountId, 0));
                            Long userId = (Long) techDO.getValue("AaaLogin", "USER_ID", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0));
                            // TreeMap keys sort by user id, so removing and re-putting the same id
                            // leaves the order unchanged. If the id was not yet a key, it is added
                            // with a null name.
                            String userName = (String) techDetails.remove(userId);
                            techDetails.put(userId, userName);
                        }
                    }

                }

            }
            return techDetails;
        } catch (Exception e) {
            // Any failure, including one in the mail lookup, is printed and yields null instead of
            // propagating, so callers must check for null.
            e.printStackTrace();
            return null;
        }

    }

    @Override
    public LinkedHashMap getUsersforRole(Long id, HttpServletRequest request) throws Exception {
        // Only delegates to the parent implementation.
        return super.getUsersforRole(id, request);
    }

    /**
     * Works like getUsersforRoleAsTree, except that a null siteid lists users of all sites and the
     * per-account query also selects SDROLEID.
     */
    public TreeMap getSiteCmsAsTree(Long siteid, Long id, HttpServletRequest request) throws Exception {

        try {
            TreeMap techDetails = new TreeMap();
            String userEMail = "";
            String userMail = "";
            Criteria crit = new Criteria(Column.getColumn("SDAuthorizedRole", "ROLE_ID"), id, 0);
            String[] joinCol1 = {"ACCOUNT_ID"};
            String[] joinCol2 = {"ACCOUNT_ID"};
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
            Join j1 = new Join("SDAuthorizedRole", "AaaAccount", joinCol1, joinCol2, 1);
            sq.addJoin(j1);
            String[] joinCol21 = {"LOGIN_ID"};
            String[] joinCol22 = {"LOGIN_ID"};
            Join j2 = new Join("AaaAccount", "AaaLogin", joinCol21, joinCol22, 1);
            sq.addJoin(j2);
            String[] joinCol31 = {"USER_ID"};
            String[] joinCol32 = {"USER_ID"};
            Join j3 = new Join("AaaLogin", "AaaUser", joinCol31, joinCol32, 1);
            sq.addJoin(j3);
            Join userSiteJoin = new Join("AaaUser",
                    "UserSiteMapping",
                    new String[]{"USER_ID"},
                    new String[]{"USERID"},
                    2);
            sq.addJoin(userSiteJoin);
            // A null site drops the site filter, so users from every site holding the role are
            // listed.
            if (siteid != null) {
                Criteria sitecri = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteid, 0);
                crit = crit.and(sitecri);
            }

            sq.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ROLE_ID"));
            sq.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"));
            sq.addSelectColumn(Column.getColumn("SDAuthorizedRole", "SDROLEID"));
            sq.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
            sq.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
            sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            sq.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sq.setCriteria(crit);
            sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
            DataObject techDO = DataAccessUtil.getInstance().get(sq);

            if (techDO.containsTable("AaaUser")) {
                Iterator techDtls = techDO.getRows("AaaUser");
                while (techDtls.hasNext()) {
                    Row row = (Row) techDtls.next();
                    Long usrId = (Long) row.get("USER_ID");
                    String usrName = (String) row.get("FIRST_NAME");
                    techDetails.put(usrId, usrName);
                    userMail = ServiceDeskUtil.getInstance().getUserEMailID(usrId);
                    if (userMail != null) {
                        userEMail = userEMail + userMail + ",";
                    }

                }
                request.setAttribute("userEMailId", userEMail);
                Iterator iter = techDO.get("SDAuthorizedRole", "ACCOUNT_ID");
                while (iter.hasNext()) {
                    Object obj = iter.next();
                    Criteria acctCrit = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), obj, 0);
                    SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
                    sqi.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ROLE_ID"));
                    sqi.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"));
                    sqi.addSelectColumn(Column.getColumn("SDAuthorizedRole", "SDROLEID"));
                    sqi.setCriteria(acctCrit);
                    DataObject dataObj = DataAccessUtil.getInstance().get(sqi);
                    if (dataObj.size("SDAuthorizedRole") == 1) {
                        Iterator techDtls1 = dataObj.getRows("SDAuthorizedRole");
                        while (techDtls1.hasNext()) {
                            Row row = (Row) techDtls1.next();
                            Long accountId = (Long) row.get("ACCOUNT_ID");
                            Long loginId = (Long) techDO.getValue("AaaAccount", "LOGIN_ID", new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accountId, 0));
                            Long userId = (Long) techDO.getValue("AaaLogin", "USER_ID", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0));
                            String userName = (String) techDetails.remove(userId);
                            techDetails.put(userId, userName);
                        }
                    }

                }

            }
            return techDetails;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public ArrayList getWeekEnds(String siteId) throws Exception {
        Long siteIdL = null;
        if (siteId != null) {
            siteIdL = new Long(siteId);
        }
        // A null siteId is passed on as null.
        DataObject operationalDO = sdUtil.getOperationalDaysDO(siteIdL);
        Criteria crit = new Criteria(Column.getColumn("DaysOfOperation", "ISWORKING"), Boolean.FALSE, 0);
        logger.log(Level.FINE, "getWeekEnds(): OperationalDO ", operationalDO);
        ArrayList weekEndList = new ArrayList();
        // Only days marked as not working are returned, as the WEEKDAY strings stored in the
        // table.
        Iterator weekIter = operationalDO.getRows("DaysOfOperation", crit);
        while (weekIter.hasNext()) {
            Row weekRow = (Row) weekIter.next();
            weekEndList.add((String) weekRow.get("WEEKDAY"));
        }
        logger.log(Level.FINE, "getWeekEnds(): Weekend List ", weekEndList);
        return weekEndList;
    }

}
