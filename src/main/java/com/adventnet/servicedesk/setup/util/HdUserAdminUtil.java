/*
 * Builds, updates and reads help-desk users as data objects of related rows. Adding a user builds
 * one unsaved data object of linked rows (the user, its portal user, and the e-mail, technician,
 * login and site rows when the form calls for them) and stores it with a single DataAccess.add.
 * Saving falls back to adding whenever the form has no user id or the id has no AaaUser row. The
 * default project role of each user is one UserProjectRole row, added or updated per user.
 * Technicians named in API input are checked for the site by UserAdminUtil and, when a group is
 * given, for the group by WorkOrderUtil.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import org.json.JSONObject;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HdUserAdminUtil {

    private static Logger logger = Logger.getLogger(HdUserAdminUtil.class.getName());

    public static final Integer MANAGERROLE_OWN_REQUEST = Integer.valueOf(1);

    private static HdUserAdminUtil instance = null;

    public static synchronized HdUserAdminUtil getInstance() {
        if (instance == null) {
            instance = new HdUserAdminUtil();
        }
        return instance;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    public boolean isTechnician(Long userId) throws Exception {
        return UserAdminUtil.getInstance().isTechnician(userId);
    }

    public void setRequesterDefForm(RequesterDefForm form, String fullName, String email, String loginName, String password, String domainName) {
        form.setFullName(fullName);
        form.setEmail(email);
        form.setLoginName(loginName);
        form.setPassword(password);
        form.setDomainName(domainName);
    }

    /**
     * Takes the domain from the form and marks the add as not from an import.
     */
    public DataObject addUserDetails(RequesterDefForm form, String userType) throws Exception {
        return addUserDetails(form, userType, form.getDomainName(), false);
    }

    public DataObject addUserDetails(RequesterDefForm form, String userType, String domainName) throws Exception {
        return addUserDetails(form, userType, domainName, false);
    }

    // Adds the user of the form: AaaUser, SDUser, the e-mail address, the portal user, a
    // technician's row when the type is "Technician", and a login when a login name is given.
    public DataObject addUserDetails(RequesterDefForm form, String userType, String domainName, boolean isFromImport) throws Exception {
        // The rows added here are linked by the USER_ID value that aaaUser holds before the add.
        // The form's user id is read from the data object DataAccess.add returns.
        DataObject userDO = DataAccess.constructDataObject();
        Row aaaUser = new Row("AaaUser");
        aaaUser.set("FIRST_NAME", form.getFullName());
        userDO.addRow(aaaUser);
        Row sdUser = new Row("SDUser");
        sdUser.set("USERID", aaaUser.get("USER_ID"));
        sdUser.set("FIRSTNAME", form.getFullName());
        sdUser.set("STATUS", "ACTIVE");
        sdUser.set("ISVIPUSER", Boolean.FALSE);
        userDO.addRow(sdUser);
        // A missing or blank address adds neither contact row, so the user is stored with no
        // e-mail.
        if (form.getEmail() != null && form.getEmail().trim().length() > 0) {
            Row contact = new Row("AaaContactInfo");
            contact.set("EMAILID", form.getEmail().trim());
            contact.set("USER_ID", aaaUser.get("USER_ID"));
            userDO.addRow(contact);
            Row userContact = new Row("AaaUserContactInfo");
            userContact.set("USER_ID", aaaUser.get("USER_ID"));
            userContact.set("CONTACTINFO_ID", contact.get("CONTACTINFO_ID"));
            userDO.addRow(userContact);
        }
        Row portalUser = new Row("PortalUsers");
        portalUser.set("USERID", aaaUser.get("USER_ID"));
        portalUser.set("STATUS", "ACTIVE");
        userDO.addRow(portalUser);
        // The type is matched ignoring case, so "technician" also adds the PortalTechnicians row.
        // That row takes the ID held by the portal user row.
        if ("Technician".equalsIgnoreCase(userType)) {
            Row technician = new Row("PortalTechnicians");
            technician.set("ID", portalUser.get("ID"));
            technician.set("USERID", aaaUser.get("USER_ID"));
            userDO.addRow(technician);
        }
        // A blank login name adds no AaaLogin or AaaAccount row. A null domain is stored as "-".
        if (form.getLoginName() != null && form.getLoginName().trim().length() > 0) {
            Row login = new Row("AaaLogin");
            login.set("NAME", form.getLoginName().trim());
            login.set("DOMAINNAME", domainName == null ? "-" : domainName);
            login.set("USER_ID", aaaUser.get("USER_ID"));
            userDO.addRow(login);
            Row account = new Row("AaaAccount");
            account.set("LOGIN_ID", login.get("LOGIN_ID"));
            userDO.addRow(account);
        }
        // Only a string of digits above zero maps the user to a site. For example, "12" adds a
        // mapping to site 12, while "0", "-3", "" or "abc" add none. Digits beyond the range of
        // long make parseLong throw.
        if (form.getSite() != null && form.getSite().matches("\\d+") && Long.parseLong(form.getSite()) > 0) {
            Row siteMapping = new Row("UserSiteMapping");
            siteMapping.set("USERID", aaaUser.get("USER_ID"));
            siteMapping.set("SITEID", Long.valueOf(form.getSite()));
            userDO.addRow(siteMapping);
        }
        userDO = DataAccess.add(userDO);
        form.setUserId((Long) userDO.getFirstValue("AaaUser", "USER_ID"));
        logger.log(Level.INFO, "{0} {1} added{2}", new Object[]{userType, form.getFullName(), isFromImport ? " by import" : ""});
        return userDO;
    }

    public DataObject saveUserDetails(RequesterDefForm form, String userType) throws Exception {
        return saveUserDetails(form, userType, form.getDomainName(), false);
    }

    public DataObject saveUserDetails(RequesterDefForm form, String userType, String domainName) throws Exception {
        return saveUserDetails(form, userType, domainName, false);
    }

    // Saves the name and e-mail address of the form's user; a new user is added.
    public DataObject saveUserDetails(RequesterDefForm form, String userType, String domainName, boolean isFromImport) throws Exception {
        // With no user id, the call turns into an add with the same domain and import flag.
        if (form.getUserId() == null) {
            return addUserDetails(form, userType, domainName, isFromImport);
        }
        DataObject userDO = UserAdminUtil.getInstance().getUserDO(form.getUserId());
        Row aaaUser = userDO.getFirstRow("AaaUser");
        // An id with no AaaUser row is also added as a new user rather than updated.
        if (aaaUser == null) {
            return addUserDetails(form, userType, domainName, isFromImport);
        }
        aaaUser.set("FIRST_NAME", form.getFullName());
        userDO.updateRow(aaaUser);
        Row sdUser = userDO.getFirstRow("SDUser");
        if (sdUser != null) {
            sdUser.set("FIRSTNAME", form.getFullName());
            userDO.updateRow(sdUser);
        }
        Row contact = userDO.getFirstRow("AaaContactInfo");
        // Only an existing contact row is updated; a user without one gets no address here. An
        // empty form address is stored as an empty string.
        if (contact != null && form.getEmail() != null) {
            contact.set("EMAILID", form.getEmail().trim());
            userDO.updateRow(contact);
        }
        return DataAccess.update(userDO);
    }

    // The project role a user takes by default when added to a project.
    public Long getUserDefaultProjectRole(Long userId) throws Exception {
        // If several rows exist, only the first one found is used.
        Row row = DataAccess.get("UserProjectRole", eq("UserProjectRole", "USERID", userId)).getFirstRow("UserProjectRole");
        return row == null ? null : (Long) row.get("PROJECTROLEID");
    }

    public String getUserDefaultProjectRoleString(Long userId) throws Exception {
        Long roleId = getUserDefaultProjectRole(userId);
        return roleId == null ? null : roleId.toString();
    }

    /**
     * Returns false and changes nothing when the form has no role. Otherwise userDO must hold an
     * AaaUser row, because its USER_ID is turned into text.
     */
    public boolean setUserDefaultProjectRole(RequesterDefForm form, DataObject userDO) throws Exception {
        if (form.getProjectRoleId() == null) {
            return false;
        }
        Long userId = (Long) userDO.getFirstValue("AaaUser", "USER_ID");
        return updateProjectRoleForUsers(new String[]{userId.toString()}, form.getProjectRoleId().toString());
    }

    /**
     * Each id is handled on its own: it gets a new row when it has none, and otherwise its row is
     * updated. A non-numeric id throws, and the ids before it stay saved. The method returns true
     * whenever it does not throw.
     */
    public boolean updateProjectRoleForUsers(String[] userIds, String projectRoleId) throws Exception {
        for (String userId : userIds) {
            DataObject roleDO = DataAccess.get("UserProjectRole", eq("UserProjectRole", "USERID", Long.valueOf(userId)));
            Row row = roleDO.getFirstRow("UserProjectRole");
            if (row == null) {
                row = new Row("UserProjectRole");
                row.set("USERID", Long.valueOf(userId));
                row.set("PROJECTROLEID", Long.valueOf(projectRoleId));
                roleDO.addRow(row);
                DataAccess.add(roleDO);
            } else {
                row.set("PROJECTROLEID", Long.valueOf(projectRoleId));
                roleDO.updateRow(row);
                DataAccess.update(roleDO);
            }
        }
        return true;
    }

    // The technician the input names, when one of the site (and group when given); null otherwise.
    public Long validateAndGetTechIdForAPI(JSONObject techJson, Long siteId, Long groupId, Object unused) throws Exception {
        Long techId = UserAdminUtil.getInstance().validateAndGetTechIdForWorkOrderAPI(techJson, siteId);
        // The group check runs only when a technician was found and a group is given. A technician
        // outside the group gives null, just like one outside the site.
        if (techId != null && groupId != null && !com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().checkQueueTech(groupId, techId)) {
            return null;
        }
        return techId;
    }

    public Long validateAndGetTechIdForWorkOrderAPI(JSONObject techJson, Long siteId, Long groupId) throws Exception {
        return validateAndGetTechIdForAPI(techJson, siteId, groupId, null);
    }
}
