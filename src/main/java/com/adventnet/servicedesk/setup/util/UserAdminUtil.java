/*
 * Looks up and changes users across AaaUser, SDUser, the contact tables and WorkOrder, mostly by
 * delegating to ServiceDeskUtil and DataAccess through a lazily created singleton. It renders
 * users and requester names for the API and the pages, and checks a technician named in API input
 * against its technician status and site access. Removing users either demotes technicians to
 * requesters or deletes the AaaUser row. Removing technicians then clears the reporting-to links
 * that point at them. The MANAGERROLE constants are role ids shared with other classes, and
 * ALL_TECH_ID is the value -1.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import java.util.ArrayList;
import java.util.Vector;
import org.json.JSONObject;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserAdminUtil {

    private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());

    public static final Long ALL_TECH_ID = Long.valueOf(-1);
    public static final Integer MANAGERROLE_ACCOUNT_REQUEST = Integer.valueOf(4);
    public static final Integer MANAGERROLE_ALL_REQUEST = Integer.valueOf(6);
    public static final Integer MANAGERROLE_DEPT_REQUEST = Integer.valueOf(2);
    public static final Integer MANAGERROLE_RESTRICTED_ACCOUNT_REQUEST = Integer.valueOf(5);
    public static final Integer MANAGERROLE_SITE_REQUEST = Integer.valueOf(3);

    private static UserAdminUtil instance = null;

    public static synchronized UserAdminUtil getInstance() {
        if (instance == null) {
            instance = new UserAdminUtil();
        }
        return instance;
    }

    protected static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    // The user's rows: AaaUser, SDUser and the contact information.
    public DataObject getUserDO(Long userId) throws Exception {
        // Left joins keep a user that has no SDUser or contact rows, so its AaaUser row still
        // comes back. An unknown id gives an empty data object.
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        query.addSelectColumn(Column.getColumn("SDUser", "*"));
        query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        query.setCriteria(eq("AaaUser", "USER_ID", userId));
        return DataAccess.get(query);
    }

    // The user whose phone (landline or mobile) the number is.
    public DataObject getUserDOForExtension(String phoneNumber) throws Exception {
        // A number matching either the landline or the mobile counts. Only the first matching
        // contact is used, and no match gives an empty data object rather than null.
        Criteria criteria = eq("AaaContactInfo", "LANDLINE", phoneNumber).or(eq("AaaContactInfo", "MOBILE", phoneNumber));
        Row contact = DataAccess.get("AaaContactInfo", criteria).getFirstRow("AaaContactInfo");
        if (contact == null || contact.get("USER_ID") == null) {
            return DataAccess.constructDataObject();
        }
        return getUserDO((Long) contact.get("USER_ID"));
    }

    public Long getUserId(String emailId) throws Exception {
        return ServiceDeskUtil.getInstance().getUserIdForMail(emailId);
    }

    public boolean isTechnician(Long userId) throws Exception {
        return ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
    }

    public boolean isRequester(Long userId) throws Exception {
        // Any user that the technician check rejects counts as a requester, including an unknown
        // id.
        return !isTechnician(userId);
    }

    // True when the user's SDUser status is the given one (ACTIVE, UNAPPROVED ...).
    public boolean checkSDUserStatus(Long userId, String status) throws Exception {
        Row row = DataAccess.get("SDUser", eq("SDUser", "USERID", userId)).getFirstRow("SDUser");
        // Compared ignoring case, so "active" matches ACTIVE. A user with no SDUser row gives
        // false, and status must not be null.
        return row != null && status.equalsIgnoreCase((String) row.get("STATUS"));
    }

    public Long getReportingTo(Long userId) throws Exception {
        Row row = DataAccess.get("SDUser", eq("SDUser", "USERID", userId)).getFirstRow("SDUser");
        return row == null ? null : (Long) row.get("REPORTINGTO");
    }

    // The head of the user's department.
    public Long getUserDepartmentHead(Long userId) throws Exception {
        Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(userId);
        // A user with no department, or a department that cannot be found, gives null.
        if (deptId == null) {
            return null;
        }
        Row row = DataAccess.get("DepartmentDefinition", eq("DepartmentDefinition", "DEPTID", deptId)).getFirstRow("DepartmentDefinition");
        return row == null ? null : (Long) row.get("DEPTHEADID");
    }

    public Long getRoleId(String roleName) throws Exception {
        Row row = DataAccess.get("AaaRole", eq("AaaRole", "NAME", roleName)).getFirstRow("AaaRole");
        return row == null ? null : (Long) row.get("ROLE_ID");
    }

    // The users holding the role.
    // The ids (as text, as the technician ids of the admin pages) of the users holding the role.
    public ArrayList getUsersWithRole(String roleName) throws Exception {
        ArrayList userIds = new ArrayList();
        // The keys of the map returned for the role id become the list, each turned into text.
        for (Object userId : ServiceDeskUtil.getInstance().getUsersforRole(getRoleId(roleName), null).keySet()) {
            userIds.add(String.valueOf(userId));
        }
        return userIds;
    }

    // The secondary e-mail addresses of the request's requester.
    public Vector getRequesterSecondaryEmail(Long woId) throws Exception {
        Vector mails = new Vector();
        Row woRow = DataAccess.get("WorkOrder", eq("WorkOrder", "WORKORDERID", woId)).getFirstRow("WorkOrder");
        // A request that cannot be found, or that has no requester, gives an empty vector.
        if (woRow == null || woRow.get("REQUESTERID") == null) {
            return mails;
        }
        Iterator rows = DataAccess.get("SDUserSecondaryEmail", eq("SDUserSecondaryEmail", "USERID", woRow.get("REQUESTERID"))).getRows("SDUserSecondaryEmail");
        while (rows.hasNext()) {
            mails.add(((Row) rows.next()).get("EMAILID"));
        }
        return mails;
    }

    // True when one of the addresses is the requester's own (primary or secondary).
    public boolean checkSecondaryReqEmail(Long requesterId, String[] mails) throws Exception {
        if (mails == null) {
            return false;
        }
        ArrayList own = new ArrayList();
        String primary = ServiceDeskUtil.getInstance().getUserEMailID(requesterId);
        if (primary != null) {
            own.add(primary.toLowerCase());
        }
        Iterator rows = DataAccess.get("SDUserSecondaryEmail", eq("SDUserSecondaryEmail", "USERID", requesterId)).getRows("SDUserSecondaryEmail");
        while (rows.hasNext()) {
            own.add(String.valueOf(((Row) rows.next()).get("EMAILID")).toLowerCase());
        }
        for (String mail : mails) {
            if (mail != null && own.contains(mail.trim().toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    // The name with the VIP mark when the user is a VIP.
    public String getRequesterNameWithVIPIcon(String name, Boolean isVipUser) {
        // The name is HTML-encoded first and only the icon markup is appended raw. A null flag
        // counts as not VIP.
        String encoded = XSSEncoder.getInstance().encodeHTML(name);
        if (Boolean.TRUE.equals(isVipUser)) {
            return encoded + " <img src='/images/vipuser.png' class='vip-icon' title='VIP'/>";
        }
        return encoded;
    }

    public void setVIPIconWithName(TransformerContext tableContext, String propertyName) throws Exception {
        Object name = tableContext.getPropertyValue();
        Boolean isVip = (Boolean) tableContext.getAssociatedPropertyValue("ISVIPUSER");
        // A null cell value is rendered as an empty name. The VIP flag comes from the row's
        // ISVIPUSER property.
        tableContext.getRenderedAttributes().put("VALUE", getRequesterNameWithVIPIcon(name == null ? "" : name.toString(), isVip));
    }

    // The user as the API shows a user: id, name and, when asked, the e-mail address.
    public JSONObject getTrimmedUserForAPI(Long userId, Boolean withEmail) throws Exception {
        JSONObject user = new JSONObject();
        // A null id gives an empty object rather than null.
        if (userId == null) {
            return user;
        }
        user.put("id", userId.toString());
        user.put("name", ServiceDeskUtil.getInstance().getUserName(userId));
        if (Boolean.TRUE.equals(withEmail)) {
            user.put("email_id", ServiceDeskUtil.getInstance().getUserEMailID(userId));
        }
        return user;
    }

    // The technician the input names (by "id", "email_id" or "name"), when one of the site; null otherwise.
    public Long validateAndGetTechIdForWorkOrderAPI(JSONObject techJson, Long siteId) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long techId = null;
        // The keys are tried in the order "id", "email_id", "name", and only the first present one
        // is used. For example, {"id":"5","name":"x"} looks up only user 5.
        if (techJson.has("id") && !techJson.isNull("id")) {
            techId = Long.valueOf(techJson.get("id").toString());
        } else if (techJson.has("email_id")) {
            techId = sdUtil.getUserIdForMail(techJson.getString("email_id"));
        } else if (techJson.has("name")) {
            techId = sdUtil.getUserID(techJson.getString("name"));
        }
        if (techId == null || !sdUtil.isTechnicianCheck(techId)) {
            return null;
        }
        // The site check applies only when a site is given and the technician's request access is
        // restricted. In that case the site must be among the technician's mapped sites.
        if (siteId != null && sdUtil.isRestrictedAccess("SDP_REQUEST", techId) && !sdUtil.getUserSiteMappingCache(techId).contains(siteId)) {
            return null;
        }
        return techId;
    }

    // The technician leaves the technicians and their support groups (stays a requester).
    public void moveTechToRequester(Long techId) throws Exception {
        // The PortalTechnicians rows are removed through each portal user's ID, and then the
        // support-group memberships are removed. The PortalUsers rows stay, so the user remains a
        // requester.
        Iterator rows = DataAccess.get("PortalUsers", eq("PortalUsers", "USERID", techId)).getRows("PortalUsers");
        while (rows.hasNext()) {
            DataAccess.delete(eq("PortalTechnicians", "ID", ((Row) rows.next()).get("ID")));
        }
        DataAccess.delete(eq("Queue_Technician", "TECHNICIANID", techId));
    }

    // Users reporting to the removed technicians report to no one.
    public void updateReportingto(String[] techIds) throws Exception {
        // Every id is parsed before the update, so a non-numeric id throws and nothing is changed.
        // A single update then clears REPORTINGTO on every SDUser row that points at any of the
        // ids.
        Long[] ids = new Long[techIds.length];
        for (int i = 0; i < techIds.length; i++) {
            ids[i] = Long.valueOf(techIds[i]);
        }
        UpdateQueryImpl query = new UpdateQueryImpl("SDUser");
        query.setUpdateColumn("REPORTINGTO", null);
        query.setCriteria(new Criteria(Column.getColumn("SDUser", "REPORTINGTO"), ids, QueryConstants.IN));
        DataAccess.update(query);
    }

    // Removes the users: technicians ("SDCrew") leave the technicians; others are deleted.
    public void deleteUserDetails(String[] userIds, String userType, Long operatorId, Boolean isPortalDelete) throws Exception {
        for (String id : userIds) {
            Long userId = Long.valueOf(id);
            // Only SDCrew users with isPortalDelete TRUE are demoted. Any other case, including
            // SDCrew with a false or null flag, deletes the AaaUser row. A system log entry is
            // written for each user either way.
            if ("SDCrew".equals(userType) && Boolean.TRUE.equals(isPortalDelete)) {
                moveTechToRequester(userId);
            } else {
                DataAccess.delete(eq("AaaUser", "USER_ID", userId));
            }
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", userType, "User " + userId + " deleted", "", 2, 3);
        }
        // Reporting-to links are cleared for every SDCrew removal, whether the users were demoted
        // or deleted.
        if ("SDCrew".equals(userType)) {
            updateReportingto(userIds);
        }
        logger.log(Level.INFO, "{0} users deleted by {1}", new Object[]{Arrays.asList(userIds), operatorId});
    }
}
