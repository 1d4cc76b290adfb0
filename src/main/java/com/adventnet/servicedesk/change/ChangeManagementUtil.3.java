package com.adventnet.servicedesk.change;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.change.CCIUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMCrossQueryUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.listener.ChangeApprovalListener;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for change notifications and views: placeholder substitution, link building and detail
 * maps. The static helper fields are null here and must be assigned before the methods that use
 * them run.
 */
public class ChangeManagementUtil {

    private static ChangeAdminUtil cmAdmin = null;
    private static Logger logger = Logger.getLogger(ChangeManagementUtil.class.getName());
    private ProblemAndChangeUtil pcUtil = null;
    public static ServiceDeskUtil serviceDeskUtil = null;
    public static NotificationUtil nUtil = null;
    public static HdServiceDeskUtil hdUtil = null;
    public static CMQueryUtil cmQUtil = null;
    public static CMCrossQueryUtil cmCQUtil = null;
    public static CMDBUtil cmdbUtil = null;

    public String replaceRolesVariables(String text, Long changeId) throws Exception {
        return CCIUtil.getInstance().replaceRolesVariables(text, changeId);
    }
    public String replaceSingleRolesVariables(String text, Long changeId) throws Exception {
        return CCIUtil.getInstance().replaceSingleRolesVariables(text, changeId);
    }

    public String replaceStatusComments(String retText, String comments, Long userID) throws Exception {
        logger.log(Level.FINER, "replacestatuscomments() text::" + retText + " comments::" + comments);
        if (comments == null) {
            comments = "-";
        } else {
            // The comment text becomes a replaceAll replacement, where "$" would be read as a
            // group reference. Each "$" is parked as "##_##" and restored after the substitution.
            // Any "##_##" already in the template also turns into "$".
            comments = comments.replaceAll("\\$", "##_##");
        }
        retText = retText.replaceAll("\\$StatusComments", comments);
        retText = retText.replaceAll("##_##", "\\$");

        logger.log(Level.FINER, "replacestatuscomments() rettext::" + retText);

        // The user name is looked up only when the placeholder is present. A null user ID gives
        // "-".
        if (retText != null && retText.contains("$StatusSetBy")) {
            String userName;
            if (userID == null) {
                userName = "-";
            } else {
                userName = ServiceDeskUtil.getInstance().getUserName(userID);
            }
            retText = retText.replaceAll("\\$StatusSetBy", userName);
        }
        return retText;
    }

    /**
     * The order matters. Status comments are inserted before the downtime, asset, service and
     * associated-request steps, so any of those placeholders typed into the comments are expanded
     * as well.
     */
    public String getReplacedString(String text, DataObject chgDO, ArrayList colNames, String comments, Long userID) throws Exception {
        logger.log(Level.FINER, "getreplacedstring() text::" + text + " chgdo::" + chgDO + " colnames::" + colNames + " comments::" + comments);
        // Generic column placeholders are resolved first, from the change data object and the
        // given column names.
        String retText = nUtil.getReplacedString(text, chgDO, colNames);
        Row chRow = chgDO.getRow("ChangeDetails");
        Long changeId = (Long) chRow.get("CHANGEID");
        retText = replaceRolesVariables(retText, changeId);
        retText = replaceSingleRolesVariables(retText, changeId);
        retText = replaceStatusComments(retText, comments, userID);
        retText = replaceDowntimeVariable(retText, chgDO);
        retText = replaceAssetsAndServices(retText, chgDO);
        retText = replaceAssociatedRequestsVar(changeId, retText, userID);

        logger.log(Level.FINER, "getreplacedstring() rettext::" + retText);

        return retText;
    }

    /**
     * Builds two labelled lists: requests mapped to the change, and requests recorded as caused by
     * it. HTML mode renders each request as a link carrying the change's portal; plain mode lists
     * bare IDs, with the second label on a new line.
     */
    private String replaceAssociatedRequestsVar(Long changeId, String text, Long userId) throws Exception {
        // Replaces $associated_requests with the requests linked to the change
        String associatedRequests = "";
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        sql.addJoin(new Join("ChangeDetails", "IncidentCausedByChange", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, 1));
        sql.addJoin(new Join("ChangeDetails", "IncidentToChangeMapping", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, 1));
        sql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        sql.addSelectColumn(Column.getColumn("IncidentToChangeMapping", "*"));
        sql.addSelectColumn(Column.getColumn("IncidentCausedByChange", "*"));
        DataObject DO = DataAccessUtil.getInstance().get(sql);
        Iterator<Row> causedByRequest = DO.getRows("IncidentToChangeMapping");
        Iterator<Row> causedByChange = DO.getRows("IncidentCausedByChange");
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
        Long portalId = MDHSettings.getInstance().getHelpdeskId(changeId);

        if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
            associatedRequests = "<br><b>" + bnd.getString("sdp.change.changedetails.incidentscauseschange") + "</b> : ";
        } else {
            associatedRequests = bnd.getString("sdp.change.changedetails.incidentscauseschange") + ": ";
        }
        while (causedByRequest.hasNext()) {
            Row requestRow = causedByRequest.next();
            Long requestId = requestRow.getLong("WORKORDERID");
            String baseUrl = HdNotificationUtil.getInstance().getWebURL(null);
            String url = HdNotificationUtil.getInstance().getRequestLinkForNotifcaiton(baseUrl, requestId, portalId);
            if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                associatedRequests += "<a href='" + url + "'>" + requestId + "</a>, ";
            } else {
                associatedRequests += requestId + ", ";
            }
        }
        // Drops the last two characters. This is the ", " after the final request, or the label's
        // own ": " when no rows were appended.
        associatedRequests = associatedRequests.substring(0, associatedRequests.length() - 2);
        if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
            associatedRequests += "<br><b>" + bnd.getString("sdp.change.changedetails.incidentscausedbychange") + "</b> : ";
        } else {
            associatedRequests += "\n" + bnd.getString("sdp.change.changedetails.incidentscausedbychange") + ": ";
        }
        while (causedByChange.hasNext()) {
            Row requestRow = causedByChange.next();
            Long requestId = requestRow.getLong("WORKORDERID");
            String baseUrl = HdNotificationUtil.getInstance().getWebURL(null);
            String url = HdNotificationUtil.getInstance().getRequestLinkForNotifcaiton(baseUrl, requestId, portalId);
            if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                associatedRequests += "<a href='" + url + "'>" + requestId + "</a>, ";
            } else {
                associatedRequests += requestId + ", ";
            }
        }
        // Same trimming as the first list. With no caused-by-change rows, the label's ": " is the
        // part removed.
        associatedRequests = associatedRequests.substring(0, associatedRequests.length() - 2);
        text = text.replaceAll("\\$associated_requests", associatedRequests);
        return text;
    }

    public String getReplacedString(String text, DataObject chgDO, ArrayList colNames, String comments) throws Exception {
        // Same as the five-argument form with no user. $StatusSetBy becomes "-" and the default
        // locale lookup gets a null user.
        return getReplacedString(text, chgDO, colNames, comments, null);

    }

    /**
     * Any failure is printed and the text is returned without the downtime substitution. When the
     * change has no downtime entries, the placeholder is removed.
     */
    public String replaceDowntimeVariable(String source, DataObject changeDO) {
        try {
            Long changeId = (Long) changeDO.getFirstValue("ChangeDetails", "CHANGEID");
            if (source.contains("$Downtime")) {
                LinkedHashMap downtimeDetails = cmQUtil.getDownTimeDetails(changeId, serviceDeskUtil.getUserId());
                String replaceText = "";

                if (downtimeDetails.size() > 0) {

                    SDResourceBundle bnd = new SDResourceBundle(serviceDeskUtil.getUserId());
                    // The table header and rows are HTML whether or not HTML notifications are
                    // enabled.
                    replaceText = "<table cellspacing=\"10\"><tr><td>" + bnd.getString("sdp.change.downtime.schedule.description") + "</td><td>" + bnd.getString("sdp.change.downtime.schedule.starttime") + "</td><td>" + bnd.getString("sdp.change.downtime.schedule.endtime") + "</td></tr>";

                    Iterator itr = downtimeDetails.keySet().iterator();
                    while (itr.hasNext()) {
                        LinkedHashMap dtMap = (LinkedHashMap) downtimeDetails.get(itr.next());
                        replaceText += "<tr><td>" + dtMap.get("desc") + "</td><td>" + dtMap.get("start") + "</td><td>" + dtMap.get("end") + "</td></tr>";
                    }
                    replaceText += "</table>";
                    // Downtime descriptions and times go into a replaceAll replacement. Quoting
                    // stops a "$" or "\" in them from being read as a group reference or escape.
                    replaceText = Matcher.quoteReplacement(replaceText);
                    // The trailing \b means "$Downtime" followed directly by a letter, digit or
                    // underscore is left untouched.
                    source = source.replaceAll("\\$Downtime\\b", replaceText);

                } else {
                    source = source.replaceAll("\\$Downtime\\b", replaceText);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return source;
    }

    /**
     * The change ID is read outside the try, so a lookup failure there propagates. Failures while
     * expanding $Assets or $Services are only printed, and the content is returned as far as it
     * got.
     */
    public String replaceAssetsAndServices(String notificationContent, DataObject changeDO) throws DataAccessException {
        Long changeId = (Long) changeDO.getFirstValue("ChangeDetails", "CHANGEID");
        try {
            if (notificationContent.contains("$Assets")) {
                String replaceText = "";
                // With the Assets module off, $Assets is still removed, replaced by an empty
                // string.
                if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                    List<HashMap> assets = AccessTheChange.getInstance().getAssetsForChange(changeId);
                    if (assets.size() > 0) {
                        for (Map asset : assets) {
                            replaceText += asset.get("text") + ",";
                        }
                        // Joins the names with a bare comma and drops the trailing one. For
                        // example, "A,B," becomes "A,B".
                        replaceText = replaceText.substring(0, replaceText.length() - 1);
                    }

                }
                notificationContent = notificationContent.replaceAll("\\$Assets\\b", replaceText);
            }

            if (notificationContent.contains("$Services")) {

                List<HashMap> services = AccessTheChange.getInstance().getServicesForChange(changeId);
                String replaceText = "";
                if (services.size() > 0) {
                    for (Map service : services) {
                        replaceText += service.get("text") + ",";
                    }
                    replaceText = replaceText.substring(0, replaceText.length() - 1);
                }
                notificationContent = notificationContent.replaceAll("\\$Services\\b", replaceText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return notificationContent;
    }

    public ArrayList getAttachments(DataObject chgDO) throws Exception {
        return cmCQUtil.getAttachments(chgDO);
    }

    public TreeMap getAllAttachments(Long changeId) {
        return cmCQUtil.getAllAttachments(changeId);
    }

    /**
     * Returns "hasNonLogin", "subject" (unchanged) and "content". $ChangeLink is always filled in.
     * $NonLoginLink is filled in only when a key exists.
     */
    public Hashtable replaceLink(String subject, String content, Long userid, Long changeId) throws Exception {
        logger.log(Level.INFO, "replacelink()  userid::" + userid + " changeid::" + changeId);
        Hashtable ht = new Hashtable();
        Boolean entryAvailable = false;
        Boolean isUnique = verifyNonLoginLink(subject, content);
        ht.put("hasNonLogin", isUnique.toString());
        String key = null;
        // A user ID of -1 gets no key, so $NonLoginLink stays as it is and nothing is stored.
        if (userid != -1) {
            // Reuses the key already held for this user and change. Only a newly generated UUID is
            // persisted below.
            key = AccessTheChange.getInstance().getUserKeyForGivenChange(userid, changeId);
            if (key != null) {
                entryAvailable = true;
            } else {
                key = UUID.randomUUID().toString();
                entryAvailable = false;
            }
        }
        Long portalID = MDHThreadLocal.getHelpdesk();
        String url = HdServiceDeskUtil.getInstance().getScheme() + "://" + hdUtil.getSDWebUrl() + "/ChangeDetails.do?CHANGEID=";
        String toReplace = "ChangeLink";
        url = url + changeId + "&PORTALID=" + portalID;
        // The change ID and portal ID are placed into the link as they are, without encoding.
        content = content.replaceAll("\\$" + toReplace, url);
        if (key != null) {
            String toReplaceNL = "NonLoginLink";
            String urlSd = HdServiceDeskUtil.getInstance().getScheme() + "://" + hdUtil.getSDWebUrl() + "/" + hdUtil.getNonLoginContextName() + "/ChangeDetails.sd?CHANGEID=";
            urlSd = urlSd + changeId + "&USERID=" + userid + "&PORTALID=" + portalID + "&KEY=" + key;
            content = content.replaceAll("\\$" + toReplaceNL, urlSd);
        }
        ht.put("subject", subject);
        ht.put("content", content);
        // The new key is stored after the content is built. If storing throws, the caller gets no
        // result even though the link was formed.
        if (!entryAvailable && key != null) {
            updateNonLoginKeyDetails(changeId, userid, key);
        }

        return ht;
    }

    public static Boolean isLoginUser(String userid) throws Exception {
        logger.log(Level.FINER, "isloginuser() userid::" + userid);
        return CMCrossQueryUtil.isLoginUser(userid);
    }

    public HashMap getChangeDetails(String changeId, HttpServletRequest request) throws Exception {
        logger.log(Level.FINER, "getchangedetails() changeid::" + changeId);
        return getChangeDetails(ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(changeId), request);
    }

    /**
     * Flattens the change row into a map keyed by column-like names, adding display names resolved
     * with the request's locale. IDs without a match fall back to the localized "not assigned",
     * "not analysed" or "N/A" text.
     */
    public HashMap getChangeDetails(DataObject dataObject, HttpServletRequest request) throws Exception {
        logger.log(Level.FINER, "getchangedetails() do::" + dataObject);
        logger.entering("ChangeManagementUtil", "getChangeDetails", new Object[]{dataObject});
        long start = System.currentTimeMillis();
        Row problemRow = dataObject.getRow("ChangeDetails");
        Row descRow = dataObject.getRow("ChangeToDescription");
        SDResourceBundle bnd1 = new SDResourceBundle(request);
        String notAssigned = bnd1.getString("sdp.common.notassigned");
        String noSite = bnd1.getString("sdp.admin.org.technician.organizationdefault");
        Long changeId = (Long) problemRow.get("CHANGEID");
        HashMap details = new HashMap();
        Hashtable urgencies = SDUtil.urgencyDefinition(null, true);
        ReadOnlyMap changeTypes = ChangeAdminUtil.getAllChangeTypeDefinition();
        // The description row may be absent. In that case FULL_DESCRIPTION is an empty string,
        // never null.
        Object fullDesc = (descRow != null) ? descRow.get("FULL_DESCRIPTION") : null;
        details.put("CHANGEID", changeId);
        details.put("TITLE", problemRow.get("TITLE"));
        details.put("FULL_DESCRIPTION", fullDesc == null ? "" : fullDesc);
        details.put("SCHEDULEDENDTIME", problemRow.get("SCHEDULEDENDTIME"));
        details.put("SCHEDULEDSTARTTIME", problemRow.get("SCHEDULEDSTARTTIME"));
        details.put("CREATEDTIME", problemRow.get("CREATEDTIME"));
        details.put("COMPLETEDTIME", problemRow.get("COMPLETEDTIME"));
        pcUtil.checkAndAddDetail(dataObject, details, "AaaUser", "INITIATORID", problemRow.get("INITIATORID"), "FIRST_NAME", "INITIATOR", "UnKnown");
        pcUtil.checkAndAddDetail(dataObject, details, "ChangeOwner", "TECHNICIANID", problemRow.get("TECHNICIANID"), "FIRST_NAME", "TECHNICIAN", notAssigned);
        // VIP status is looked up only when "is_vipuser" is an allowed API key. Otherwise it is
        // always false.
        if (UserAPIUtil.getInstance().getAllowedAPIKeys().contains("is_vipuser")) {
            pcUtil.checkAndAddBooleanDetail(dataObject, details, "SDUser", "INITIATORID", problemRow.get("INITIATORID"), "ISVIPUSER", "ISVIPUSER", Boolean.FALSE);
        } else {
            details.put("ISVIPUSER", false);
        }
        details.put("CATEGORYID", problemRow.get("CATEGORYID"));
        details.put("SUBCATEGORYID", problemRow.get("SUBCATEGORYID"));
        details.put("ITEMID", problemRow.get("ITEMID"));
        details.put("PRIORITYID", problemRow.get("PRIORITYID"));
        details.put("STAGEID", problemRow.get("STAGEID"));
        details.put("URGENCYID", problemRow.get("URGENCYID"));
        details.put("CHANGETYPEID", problemRow.get("CHANGETYPEID"));
        details.put("APPR_STATUSID", problemRow.get("APPR_STATUSID"));
        details.put("IMPACTID", problemRow.get("IMPACTID"));
        if (ServiceDeskUtil.getInstance().isSiteEnabled()) {
            // An empty SITEID is stored as null in the map. The request attribute below still gets
            // the raw column value.
            if (problemRow.get("SITEID") != null && !problemRow.get("SITEID").equals("")) {
                details.put("SITEID", problemRow.get("SITEID"));
            } else {
                details.put("SITEID", null);
            }
            request.setAttribute("SITEID", problemRow.get("SITEID"));
        }
        String unassigned = bnd1.getString("sdp.common.notassigned");
        String notanalyzed = bnd1.getString("sdp.itil.common.notanalysed");
        String na = bnd1.getString("sdp.common.na");
        String urgency = notanalyzed;
        if (problemRow.get("URGENCYID") != null) {
            // If the ID is set but missing from the definitions, the map holds null here rather
            // than the "not analysed" text.
            urgency = (String) urgencies.get(problemRow.get("URGENCYID"));
        }
        String changeType = notanalyzed;
        if (problemRow.get("CHANGETYPEID") != null) {
            changeType = (String) changeTypes.get(problemRow.get("CHANGETYPEID"));
        }
        details.put("CATEGORY", SDUtil.getCategoryName((Long) problemRow.get("CATEGORYID"), unassigned));
        details.put("SUBCATEGORY", SDUtil.getSubCategoryName((Long) problemRow.get("SUBCATEGORYID"), unassigned));
        details.put("ITEM", SDUtil.getItemName((Long) problemRow.get("ITEMID"), unassigned));
        details.put("PRIORITY", SDUtil.getPriorityName((Long) problemRow.get("PRIORITYID"), unassigned));
        details.put("STAGE", ChangeManagementUtil.cmAdmin.getStageName((Long) problemRow.get("STAGEID"), unassigned));
        details.put("APPRSTATUS", ApprovalUtil.getApprStatusName((Long) problemRow.get("APPR_STATUSID"), na));
        details.put("URGENCY", urgency);
        details.put("CHANGETYPE", changeType);

        if (ServiceDeskUtil.getInstance().isSiteEnabled()) {
            details.put("SITE", SDUtil.getSiteName((Long) problemRow.get("SITEID"), noSite));
        }
        details.put("IMPACT", SDUtil.getImpactName((Long) problemRow.get("IMPACTID"), notanalyzed));
        // A LinkedHashMap keeps services in row order. Assets below use a HashMap, so their order
        // is not kept.
        LinkedHashMap serviceMap = new LinkedHashMap();
        if (dataObject.containsTable("ChangeToService")) {
        	Iterator iter = dataObject.getRows("ChangeToService");
            Hashtable serMap = SDUtil.serviceDefinition(null, true);
            while (iter.hasNext()) {
                Row serRow = (Row) iter.next();
                serviceMap.put(serRow.get("SERVICEID"), serMap.get(serRow.get("SERVICEID")));
            }
        }
        details.put("SERVICEID", serviceMap);
        HashMap assetMap = new HashMap();
        if (dataObject.containsTable("ChangeToCI")) {
        	Iterator iter = dataObject.getRows("ChangeToCI");
            while (iter.hasNext()) {
                Row assetRow = (Row) iter.next();
                Long ciid = (Long) assetRow.get("CIID");
                String assetName = cmdbUtil.getCINameToDisplay(ciid);
                assetMap.put(ciid, assetName);
            }
        }
        details.put("ASSETID", assetMap);
        long end = System.currentTimeMillis();
        logger.log(Level.FINEST, "Time Taken : getChangeDetails : $0 ms", new Object[]{Long.valueOf(end - start)});
        logger.exiting("ChangeManagementUtil", "getChangeDetails", new Object[]{dataObject});
        logger.log(Level.FINER, "getchangedetails() details::" + details);
        ServiceDeskUtil.getInstance();
        if (ServiceDeskUtil.isMSPLicense()) {
            getVipIconForMSP(details);
        }
        return details;

    }

    /**
     * Turns each entry into a form with id = key.toString() and name = value.toString(). A null
     * key or value throws. Output order follows the map's iteration order.
     */
    public static ArrayList getAsArrayList(Map mapOrHash) throws Exception {
        logger.log(Level.FINER, "getasarraylist() map::" + mapOrHash);
        ArrayList list = new ArrayList(mapOrHash.size());
        Iterator iter = mapOrHash.keySet().iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            CommonListForm form = new CommonListForm();
            form.setName(mapOrHash.get(key).toString());
            form.setId(key.toString());
            list.add(form);
        }
        logger.log(Level.FINER, "getasarraylist() list::" + list);
        return list;
    }

    /**
     * Any failure, including a non-numeric ID, is printed and null is returned. No rows gives an
     * empty map. With several rows, the last row's workflow values win.
     */
    public HashMap getChangeDetailsForActionSet(String changeId) throws Exception {
        logger.log(Level.FINER, "getchangedetailsforactionset() changeid::" + changeId);
        try {
            HashMap map = new LinkedHashMap();
            Long cId = new Long(changeId);
            DataObject obj = getInstance().getChangeDetailsFromThreadLocal(cId);
            Iterator itr = obj.getRows("ChangeDetails");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                logger.log(Level.FINER, "getchangedetailsforactionset() row::" + row);
                Long statusId = (Long) row.get("WFSTATUSID");
                Long stageId = (Long) row.get("WFSTAGEID");
                Long wfId = (Long) row.get("WFID");
                // The data object is stored under "dObj" only when at least one change row exists.
                map.put("dObj", obj);  // No I18N
                map.put("statusId", statusId);  // No I18N
                map.put("stageId", stageId);  // No I18N
                map.put("wfId", wfId);  // No I18N
            }
            logger.log(Level.FINER, "getchangedetailsforactionset() map::" + map);
            return map;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
