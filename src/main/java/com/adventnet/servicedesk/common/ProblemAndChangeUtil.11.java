package com.adventnet.servicedesk.common;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProblemAndChangeUtil {

    private static Logger logger = Logger.getLogger(ProblemAndChangeUtil.class.getName());

    /**
     * Returns workflow history records for properties view, grouped by operation.
     *
     * @param problemId problem id value
     * @return HashMap
     * @throws Exception on failure
     */
    public HashMap getWorkFlowHistoryByActionForPropView(Long problemId) throws Exception {
        SelectQueryImpl squery = new SelectQueryImpl(Table.getTable("ProblemHistory"));
        squery.addSelectColumn(Column.getColumn("ProblemHistory", "*"));
        // Ascending HISTORYID order carries into each per-operation list, since rows are appended
        // in the order they are read.
        squery.addSortColumn(new SortColumn(Column.getColumn("ProblemHistory", "HISTORYID"), true));
        squery.setCriteria(new Criteria(Column.getColumn("ProblemHistory", "PROBLEMID"), problemId, 0));
        // Only these three workflow operations are fetched. WORKFLOW_APPLIED_CUSTOM_TRIGGER rows,
        // which the display-name method also maps, are not returned here.
        squery.setCriteria(squery.getCriteria().and(new Criteria(Column.getColumn("ProblemHistory", "OPERATION"), new String[]{"WORKFLOW_E_MAIL_NOTIFICATION", "WORKFLOW_SMS_NOTIFICATION", "WORKFLOW_EXTERNAL_ACTION"}, 8)));
        DataObject histObj = DataAccessUtil.getInstance().get(squery);

        Iterator histItr = histObj.getRows("ProblemHistory");
        HashMap propsMap = new HashMap();

        while (histItr.hasNext()) {
            Row histRow = (Row) histItr.next();
            HashMap hisData = new HashMap();
            hisData.put("OPERATIONOWNERID", histRow.getLong("OPERATIONOWNERID"));
            hisData.put("OPERATIONTIME", histRow.getLong("OPERATIONTIME"));
            hisData.put("OPERATION", histRow.getString("OPERATION"));
            // DESCRIPTION must hold JSON object text. Otherwise the JSONObject constructor throws
            // JSONException and the whole call fails.
            JSONObject operation_description = new JSONObject(histRow.getString("DESCRIPTION"));
            hisData.put("DESCRIPTION", operation_description);
            // Keys are the OPERATION strings. An operation with no rows has no key, so callers
            // must allow for a missing entry; with no matching history the map is empty.
            if (!propsMap.containsKey(histRow.getString("OPERATION"))) {
                propsMap.put(histRow.getString("OPERATION"), new ArrayList());
            }
            ArrayList propHistoryList = (ArrayList) propsMap.get(histRow.getString("OPERATION"));
            propHistoryList.add(hisData);
        }
        return propsMap;
    }

    /**
     * Returns the workflow history action display name.
     *
     * @param operation history operation value
     * @return String
     * @throws Exception on failure
     */
    public String getWorkFlowHistoryActionDisplayName(String operation) throws Exception {
        // Unknown operations come back unchanged as their own label. A null operation throws
        // NullPointerException, because switch on a null String does.
        String lBL = operation;
        switch (operation) {
            case "WORKFLOW_EXTERNAL_ACTION":
                lBL = "external.action";
                break;
            case "WORKFLOW_E_MAIL_NOTIFICATION":
                lBL = "sdp.admin.security.settings.email.notification";
                break;
            case "WORKFLOW_SMS_NOTIFICATION":
                lBL = "notification.sms.action";
                break;
            case "WORKFLOW_APPLIED_CUSTOM_TRIGGER":
                lBL = "request.applied.ct";
                break;
        }
        return lBL;
    }

    /**
     * Adds the sd user join projection for reference.
     */
    public void addSdUserToSQL(SelectQuery sql, String userColumn, String mainTableName, String referenceTableAlias) throws Exception {
        sql.addSelectColumn(Column.getColumn(referenceTableAlias, "USERID"));
        sql.addSelectColumn(Column.getColumn(referenceTableAlias, "ISVIPUSER"));
        // The select columns and the join share referenceTableAlias, so the caller's alias must be
        // unique per SDUser join in the same query.
        sql.addJoin(new Join(mainTableName, "SDUser", new String[]{userColumn}, new String[]{"USERID"}, mainTableName, referenceTableAlias, 1)); // No I18N
    }

    /**
     * Returns column aliases for the given table.
     */
    public DataObject getColumnAliases(String moduleTableName) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ColumnAliases");
        tableNames.add("UDF_PickListValues");
        // One cache entry per module table holds both ColumnAliases and UDF_PickListValues rows,
        // and the list names both tables for that entry.
        DataObject dObj = (DataObject) CacheUtil.getFromCache("COLUMNALIASES_PROB_CHANGE", moduleTableName, tableNames, true);
        if (dObj == null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases")); // No I18N
            sql.addSelectColumn(Column.getColumn("ColumnAliases", "*")); // No I18N
            sql.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), moduleTableName, 0)); // No I18N
            dObj = DataAccessUtil.getInstance().get(sql);
//Start get picklists for getting the picklist id order
            SelectQuery pickListSQL = new SelectQueryImpl(new Table("UDF_PickListValues"));
            pickListSQL.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
            Criteria pickListCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), moduleTableName, 0);
            // Deleted picklist values are left out, and ascending VALUE_INDEX keeps the stored row
            // order equal to the display order.
            pickListCriteria = pickListCriteria.and(new Criteria(new Column("UDF_PickListValues", "IS_DELETED"), false, 0));
            pickListSQL.setCriteria(pickListCriteria);
            pickListSQL.addSortColumn(new SortColumn("UDF_PickListValues", "VALUE_INDEX", true));
            DataObject pickListDO = DataAccessUtil.getInstance().get(pickListSQL);
            // The picklist rows are merged into the alias DataObject so a cache hit returns both
            // sets without a second query.
            dObj.append(pickListDO);
            CacheUtil.addToCache("COLUMNALIASES_PROB_CHANGE", moduleTableName, dObj, tableNames);
        }
        return dObj;
    }

    /**
     * Returns the logged in user site restriction.
     */
    public boolean checkLoginUserSiteRestriction(String problemID, String siteID) throws Exception {
        boolean isSiteCompatible = false;
        Credential cred = AuthUtil.getUserCredential();
        List roles = null;
        if (cred != null) {
            roles = cred.getRoles();
        }
        // Admins are judged only by site settings and active sites; the per-user site mapping
        // below is not consulted for them.
        if (roles.contains("SDAdmin")) {
          
	        // Admin outcomes: null site with sites disabled is true. A given site with sites
	        // enabled is true when it is active, is "0", or the problem is stored with it. Null
	        // site with sites enabled is false. "0" with sites disabled is true. Anything else is
	        // false.
	        if (siteID == null && !ServiceDeskUtil.getInstance().isSiteEnabled()) {
	            logger.log(Level.INFO, "logcheck-sdAdmin active site :No Site(true) "); // No I18N
	            return true;
	        } else if (siteID != null && ServiceDeskUtil.getInstance().isSiteEnabled()) {
	            HashMap allActiveSites = (HashMap) ServiceDeskUtil.getInstance().getAllActiveSites();
	            // siteID is parsed as a Long here even when it is "0", so a non-numeric siteID
	            // throws NumberFormatException before the "0" check.
	            logger.log(Level.INFO, "logcheck-sdAdmin active site : {0}contains {1}", new Object[]{allActiveSites, allActiveSites.containsKey(new Long(siteID))});
	            if (!siteID.equals("0")) {
	                isSiteCompatible = allActiveSites.containsKey(new Long(siteID));
	            } else {
	                isSiteCompatible = true;
	            }
	            // An inactive site is still accepted when the problem already records that site.
	            if (problemID != null && !isSiteCompatible) {
	                isSiteCompatible = checkInactiveSite(problemID, siteID);
	                logger.log(Level.INFO, "logcheck-sdAdmin is site inactive : {0}", isSiteCompatible);
	            }
	            return isSiteCompatible;
	        } else if (siteID == null && ServiceDeskUtil.getInstance().isSiteEnabled()) {
	            logger.log(Level.INFO, "logcheck-sdAdmin active site :Invalid Site(false) "); // No I18N
	            return false;
	        } else if (siteID.equals("0")) {
	            return true;
	        }
	        return false;
        }
        // Non-admins are compatible when their site mapping lists siteID. A null entry in the
        // mapping matches a null siteID or "0". A later match still wins after an earlier mismatch
        // reset the flag.
        Vector vec = ServiceDeskUtil.getInstance().getUserSiteMappingCache(HdServiceDeskUtil.getInstance().getUserId());
        Iterator it = vec.iterator();
        while (it.hasNext()) {
            Long allSiteID = (Long) it.next();
            if (allSiteID != null) {
                if (siteID.equals(allSiteID.toString())) {
                    isSiteCompatible = true;
                    break;
                } else {
                    isSiteCompatible = false;
                }
            } else if (allSiteID == null && siteID == null) {
                isSiteCompatible = true;
                break;
            } else if (allSiteID == null && siteID.equals("0")) {
                isSiteCompatible = true;
                break;
            }
        }
        logger.log(Level.INFO, "logcheck : {0}", isSiteCompatible); // No I18N
        // Same stored-site fallback as for admins, used only when a problem id is given.
        if (!isSiteCompatible && problemID != null) {
            isSiteCompatible = checkInactiveSite(problemID, siteID);
        }
        return isSiteCompatible;

    }

    /**
     * Returns site group compatibility.
     */
    public boolean checkSiteGroup(String problemID, String siteID, String groupID, String techID) throws Exception {
        boolean isSiteCompatible = false;
        boolean isGroupCompatible = false;
        boolean isTechCompatible = false;

        JSONObject allGroupJSON = ServiceDeskUtil.getInstance().getSiteGroupModel();
        logger.log(Level.INFO, "Site Group Model : {0}", allGroupJSON);
        logger.log(Level.INFO, "Args :siteID= {0} ,groupId= {1}, techID= {2}, problemID= {3}", new Object[]{siteID, groupID, techID, problemID});

        // With sites enabled a null site is rejected; with sites disabled it is treated as site
        // "0".
        if (siteID == null) {
            if (ServiceDeskUtil.getInstance().isSiteEnabled()) {
                return false;
            }
            siteID = "0";
        }
        // groupID and techID must not be null. "0" means not given and is turned into "-1", the
        // marker every branch below tests.
        if (groupID.equals("0")) {
            groupID = "-1";
        }
        if (techID.equals("0")) {
            techID = "-1";
        }

        // A null model leaves all three flags false, so the method returns false.
        if (allGroupJSON != null) {
            Iterator i1 = allGroupJSON.keys();
            A:
            while (i1.hasNext()) {
                // Site keys are compared as exact strings, so siteID must use the same text form
                // as the model keys.
                String JsonSiteID = (String) i1.next();
                if (JsonSiteID.equals(siteID)) {
                    isSiteCompatible = true;
                    JSONArray arrSites = allGroupJSON.getJSONArray(JsonSiteID);
                    // Group and tech both given: the group must be in the site's group object, and
                    // the tech must appear in both the site's and the group's tech lists.
                    if (!groupID.equals("-1") && !techID.equals("-1")) {
                        JSONObject groupJsonObject;
                        try {
                            // Index 1 of the site's array holds the group object keyed by group
                            // id. When it is missing, the lookup moves to the referred site from
                            // REFERSITELIST, or "0" if none. siteID is reassigned, so the tech
                            // checks use that site; a second failure propagates.
                            groupJsonObject = arrSites.getJSONObject(1);
                        } catch (JSONException e) {
                            HashMap referSiteMap = (HashMap) CacheUtil.getFromCache("REFERSITELIST", new Integer(4));
                            Long referredSite = (Long) referSiteMap.get(new Long(siteID));
                            if (referredSite == null) {
                                siteID = "0";
                            } else {
                                siteID = referredSite.toString();
                            }
                            arrSites = allGroupJSON.getJSONArray(siteID);
                            groupJsonObject = arrSites.getJSONObject(1);
                            logger.log(Level.INFO, "Referred site:" + referredSite + "\n " + arrSites + "\n" + groupJsonObject);
                        }
                        if (groupJsonObject.has(groupID)) {
                            isGroupCompatible = true;
                            JSONObject siteTechModel = WorkOrderUtil.getInstance().getSiteTechModel();
                            JSONObject groupTechModel = WorkOrderUtil.getInstance().getGroupTechModel();
                            if (siteTechModel.has(siteID) && groupTechModel.has(groupID)) {
                                JSONArray stechList = siteTechModel.getJSONArray(siteID);
                                JSONArray gtechList = groupTechModel.getJSONArray(groupID);
                                boolean isSTechCompatible = false;
                                boolean isGTechCompatible = false;
                                for (int i = 0; i < stechList.length(); i++) {
                                    if (stechList.get(i).toString().equals(techID)) {
                                        isSTechCompatible = true;
                                        break;
                                    }
                                }
                                for (int i = 0; i < gtechList.length(); i++) {
                                    if (gtechList.get(i).toString().equals(techID)) {
                                        isGTechCompatible = true;
                                        break;
                                    }
                                }
                                isTechCompatible = isSTechCompatible && isGTechCompatible;
                            } else {
                                isTechCompatible = false;
                            }
                        }

                    } else if (groupID.equals("-1") && !techID.equals("-1")) {
                        JSONObject siteTechModel = WorkOrderUtil.getInstance().getSiteTechModel();
                        if (siteTechModel.has(siteID)) {
                            JSONArray stechList = siteTechModel.getJSONArray(siteID);
                            // A site tech list that is only "-1" is replaced by the referred
                            // site's list, or site "0"'s, when that site has one.
                            if (stechList.length() == 1 && stechList.get(0).toString().equals("-1")) {
                                HashMap referSiteMap = (HashMap) CacheUtil.getFromCache("REFERSITELIST", new Integer(4));
                                Long referredSite = (Long) referSiteMap.get(new Long(siteID));
                                if (referredSite == null) {
                                    siteID = "0";
                                } else {
                                    siteID = referredSite.toString();
                                }
                                if (siteTechModel.has(siteID)) {
                                    stechList = siteTechModel.getJSONArray(siteID);
                                }
                            }
                            if (siteTechModel.has(siteID)) {
                                for (int i = 0; i < stechList.length(); i++) {
                                    if (stechList.get(i).toString().equals(techID)) {
                                        isTechCompatible = true;
                                        break;
                                    }
                                }
                            } else {
                                isTechCompatible = false;
                            }

                        } else {
                            isTechCompatible = false;
                        }
                        // With no group given, the group check passes.
                        isGroupCompatible = true;

                    } else if (!groupID.equals("-1") && techID.equals("-1")) {
                        JSONObject groupJsonObject;
                        try {
                            groupJsonObject = arrSites.getJSONObject(1);
                        } catch (JSONException e) {
                            HashMap referSiteMap = (HashMap) CacheUtil.getFromCache("REFERSITELIST", new Integer(4));
                            Long referredSite = (Long) referSiteMap.get(new Long(siteID));
                            if (referredSite == null) {
                                siteID = "0";
                            } else {
                                siteID = referredSite.toString();
                            }
                            arrSites = allGroupJSON.getJSONArray(siteID);
                            groupJsonObject = arrSites.getJSONObject(1);
                            logger.log(Level.INFO, "Referred site:" + referredSite + "\n " + arrSites + "\n" + groupJsonObject);
                        }
                        if (groupJsonObject.has(groupID)) {
                            isGroupCompatible = true;
                        }
                        // With no tech given, only group membership is checked.
                        isTechCompatible = true;
                    } else {
                        // Neither given: matching the site alone decides.
                        isGroupCompatible = true;
                        isTechCompatible = true;

                    }
                    // Site keys are unique, so the first match ends the scan.
                    break A;

                }
            }

            // Site not in the model: fall back to the active-site list, with "0" always accepted.
            if (!isSiteCompatible) {
                HashMap allActiveSites = (HashMap) ServiceDeskUtil.getInstance().getAllActiveSites();
                logger.log(Level.INFO, "logcheck-sdAdmin active site : {0}contains {1}", new Object[]{allActiveSites, allActiveSites.containsKey(new Long(siteID))});
                if (!siteID.equals("0")) {
                    isSiteCompatible = allActiveSites.containsKey(new Long(siteID));
                } else {
                    isSiteCompatible = true;
                }
                if (!isSiteCompatible) {
                    isSiteCompatible = checkInactiveSite(problemID, siteID);
                    // An inactive site stored on the problem passes only when no group is given;
                    // with a group, isGroupCompatible stays false.
                    if (isSiteCompatible) {
                        isSiteCompatible = true;
                        if (groupID.equals("-1")) {
                            isGroupCompatible = true;
                            if (!techID.equals("-1")) {
                                JSONObject siteTechModel = WorkOrderUtil.getInstance().getSiteTechModel();

                                // getJSONArray throws JSONException if siteID has no entry in the
                                // site tech model.
                                JSONArray stechList = siteTechModel.getJSONArray(siteID);
                                for (int i = 0; i < stechList.length(); i++) {
                                    if (stechList.get(i).toString().equals(techID)) {
                                        isTechCompatible = true;
                                        break;
                                    }
                                }
                            } else {
                                isTechCompatible = true;
                            }
                        }
                    }
                    logger.log(Level.INFO, "ResultSiteCompatible : {0}{1}{2}", new Object[]{isSiteCompatible, isGroupCompatible, isTechCompatible});

                } else {
                    // This path returns directly. isSiteCompatible is true here, so both "invalid
                    // sgt" returns yield false.
                    if (groupID.equals("-1") && techID.equals("-1")) {
                        return isSiteCompatible;
                    } else if (groupID.equals("-1") && !techID.equals("-1")) {
                        JSONObject siteTechModel = WorkOrderUtil.getInstance().getSiteTechModel();
                        logger.log(Level.INFO, "siteTechModel " + siteTechModel);
                        if (siteTechModel.has(siteID)) {
                            JSONArray stechList = siteTechModel.getJSONArray(siteID);
                            for (int i = 0; i < stechList.length(); i++) {
                                if (stechList.get(i).toString().equals(techID)) {
                                    isTechCompatible = true;
                                    break;

                                }
                            }
                            logger.log(Level.INFO, "isSiteCompatible & isTechCompatible  : {0}&{1}", new Object[]{isSiteCompatible, isTechCompatible});
                            return isSiteCompatible & isTechCompatible;
                        } else {
                            logger.log(Level.INFO, "invalid sgt : {0}", !isSiteCompatible);
                            return !isSiteCompatible;
                        }
                    } else {
                        logger.log(Level.INFO, "invalid sgt : {0}", !isSiteCompatible);
                        return !isSiteCompatible;
                    }

                }
            }
        }
        logger.log(Level.INFO, "Result : {0}{1}{2}", new Object[]{isSiteCompatible, isGroupCompatible, isTechCompatible});
        // All three checks must hold.
        return isSiteCompatible && isGroupCompatible && isTechCompatible;
    }

    /**
     * Checks whether the problem is stored with the given site.
     */
    private boolean checkInactiveSite(String problemID, String siteID) throws Exception {
        // True only when a Problem row matches both problemID and siteID; whether the site is
        // active is not looked at. A row found with no match makes containsTable false.
        SelectQuery squery = new SelectQueryImpl(Table.getTable("Problem"));
        Criteria criteria = new Criteria(Column.getColumn("Problem", "PROBLEMID"), problemID, 0);
        squery.addSelectColumn(Column.getColumn("Problem", "PROBLEMID"));
        squery.addSelectColumn(Column.getColumn("Problem", "SITEID"));
        criteria = criteria.and(new Criteria(Column.getColumn("Problem", "SITEID"), siteID, 0));
        squery.setCriteria(criteria);
        DataObject dobj = DataAccessUtil.getInstance().get(squery);

        logger.log(Level.FINE, " : {0}", dobj); // No I18N
        logger.log(Level.INFO, "siteID: {0}" + "isInactive: {1}", new Object[]{siteID, dobj.containsTable("Problem")}); // No I18N
        return dobj.containsTable("Problem");
    }
}
