/*
 * Calls the admin operational utility directly rather than over HTTP, after TestLogin.signIn has
 * set up the acting user. Tests seed rows straight into the database and then check the resulting
 * rows. Seeded ids are either fixed numbers in the 95000 range or taken from nextId. The methods
 * exercised cover technician deletion, site referral lookups, moving entities between sites,
 * portal user criteria, and turning technicians into requesters. addSiteAdmin builds a login with
 * only the site-admin role across the user, login, account, role and portal tables. addSite
 * creates an organization and a site definition that share one id.
 */
package com.adventnet.servicedesk.setup.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class HDAdminOperationalUtilTest {

    /**
     * Returns the column's current maximum plus 100, or 100 for an empty table. Table and column
     * are spliced into the SQL text because identifiers cannot be bound, while 1 = ? gives count
     * its one argument.
     */
    private static long nextId(String table, String column) throws Exception {
        return MailServerOnLoopback.count("SELECT COALESCE(MAX(" + column + "), 0) + 100 FROM " + table + " WHERE 1 = ?", 1);
    }

    // A technician login holding only the site-admin role.
    private static long addSiteAdmin(String login) throws Exception {
        TestServer.port();
        long userId = nextId("AaaUser", "USER_ID");
        long loginId = nextId("AaaLogin", "LOGIN_ID");
        long accountId = nextId("AaaAccount", "ACCOUNT_ID");
        MailServerOnLoopback.update("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (?, ?)", userId, login);
        MailServerOnLoopback.update("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (?, ?, ?, '-')", loginId, userId, login);
        MailServerOnLoopback.update("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (?, ?)", accountId, loginId);
        MailServerOnLoopback.update("INSERT INTO SDUser (USERID, FIRSTNAME, STATUS, ISVIPUSER) VALUES (?, ?, 'ACTIVE', FALSE)", userId, login);
        MailServerOnLoopback.update("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT ?, ROLE_ID FROM AaaRole WHERE NAME = 'SDSiteAdmin'", accountId);
        long portalUserId = nextId("PortalUsers", "ID");
        MailServerOnLoopback.update("INSERT INTO PortalUsers (ID, USERID, STATUS, COSTPERHOUR) VALUES (?, ?, 'ACTIVE', 0)", portalUserId, userId);
        MailServerOnLoopback.update("INSERT INTO PortalTechnicians (ID, USERID) VALUES (?, ?)", portalUserId, userId);
        return userId;
    }

    @Test
    void siteAdminCannotDeleteAnAdministrator() throws Exception {
        addSiteAdmin("siteadmin1");
        // signIn returns the signed-in user's id, which is then passed to the utility as the
        // acting user.
        Long userId = TestLogin.signIn("siteadmin1");
        ServiceDeskException e = assertThrows(ServiceDeskException.class,
                () -> HDAdminOperationalUtil.getInstance().deleteTechnicians(new String[] {"2"}, userId, false));
        assertEquals("SDSiteAdmin Not allowed to delete SDAdmin previllaged user", e.getMessage());
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM SDUser WHERE USERID = ?", 2));
    }

    @Test
    void pmTaskAssociationFollowsTheSite() throws Exception {
        TestLogin.signIn("administrator");
        // nextId yields a site id above every existing one, so no PM task can refer to it yet. The
        // site row itself is never created.
        long siteId = nextId("SiteDefinition", "SITEID");
        assertFalse(HDAdminOperationalUtil.getInstance().isPMTaskAssociated(siteId));
        MailServerOnLoopback.update("INSERT INTO SWorkOrder (WORKORDERID, TITLE, SITEID) SELECT COALESCE(MAX(WORKORDERID), 0) + 1, 'Monthly backup check', ? FROM SWorkOrder", siteId);
        assertTrue(HDAdminOperationalUtil.getInstance().isPMTaskAssociated(siteId));
    }
    @Test
    void deletedTechnicianLeavesHisRequestsUnowned() throws Exception {
        long techId = addSiteAdmin("leavingtech");
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Owned by a leaver")))
                .json().getJSONObject("request").getLong("id");
        // Ownership is set directly in WorkOrderStates so that the deletion must clear it.
        MailServerOnLoopback.update("UPDATE WorkOrderStates SET OWNERID = ? WHERE WORKORDERID = ?", techId, woId);
        Long adminId = TestLogin.signIn("administrator");

        HDAdminOperationalUtil.getInstance().deleteTechnicians(new String[] {String.valueOf(techId)}, adminId, false);
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderStates WHERE OWNERID = ?", techId));
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM AaaUser WHERE USER_ID = ?", techId));
    }

    /**
     * The SDOrganization row and the SiteDefinition row share the same id.
     */
    private static void addSite(long siteId, String name) throws Exception {
        MailServerOnLoopback.update("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (?, ?)", siteId, name);
        MailServerOnLoopback.update("INSERT INTO SiteDefinition (SITEID) VALUES (?)", siteId);
    }

    @Test
    void referringSitesAndTemplatesMoveToAnotherSite() throws Exception {
        TestServer.port();
        addSite(95001, "Site A");
        addSite(95002, "Site B");
        addSite(95003, "Site C");
        addSite(95004, "Site D");
        // Site B refers to A under CONFIGID 2, and site C refers to A under CONFIGID 1. The
        // expected JSON shows these as holidays and operational hours respectively, plus A's name.
        MailServerOnLoopback.update("INSERT INTO SiteConfigSettings (SITECONFIGID, CONFIGID, REFER_TO_SITE_ID, SETTINGDETAIL, SITEID) VALUES (95001, 2, 95001, 'refer', 95002)");
        MailServerOnLoopback.update("INSERT INTO SiteConfigSettings (SITECONFIGID, CONFIGID, REFER_TO_SITE_ID, SETTINGDETAIL, SITEID) VALUES (95002, 1, 95001, 'refer', 95003)");
        MailServerOnLoopback.update("INSERT INTO RequestTemplate_List (TEMPLATEID, TEMPLATENAME) VALUES (95001, 'Site A laptop')");
        MailServerOnLoopback.update("INSERT INTO RequestTemplate_Fields (TEMPLATEID, SITEID, GROUPID) VALUES (95001, 95001, 1)");
        TestLogin.signIn("administrator");
        HDAdminOperationalUtil util = HDAdminOperationalUtil.getInstance();

        JSONObject referring = util.siteReferringEntities(95001L);
        assertTrue(new JSONObject("{\"operational_hours\":{\"95003\":\"Site C\"},\"holidays\":{\"95002\":\"Site B\"},\"name\":\"Site A\"}").similar(referring), referring.toString());
        // Site D is referred to by nothing, so the result is empty and does not even carry a name
        // key.
        assertEquals(0, util.siteReferringEntities(95004L).length());
        assertTrue(util.isConfigurationReferenced(95001L));
        assertFalse(util.isConfigurationReferenced(95004L));

        // Site C refers to A for operational hours, so no site's operational hours can refer to C.
        assertThrows(Exception.class, () -> util.moveEntityToAnotherSite("refer_referring_operational_hours_from", 95001L, 95003L));
        // B's holiday reference moves from A to D, which the count below checks.
        util.moveEntityToAnotherSite("refer_referring_holidays_from", 95001L, 95004L);
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM SiteConfigSettings WHERE SITEID = 95002 AND REFER_TO_SITE_ID = ?", 95004));

        assertTrue(util.isRequestTemplateAssociated(95001L));
        // Moving the template sets its SITEID to D and clears its GROUPID.
        util.moveEntityToAnotherSite("move_template_to", 95001L, 95004L);
        assertFalse(util.isRequestTemplateAssociated(95001L));
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM RequestTemplate_Fields WHERE TEMPLATEID = 95001 AND GROUPID IS NULL AND SITEID = ?", 95004));
        assertThrows(Exception.class, () -> util.moveEntityToAnotherSite("move_site_to", 95001L, 95004L));
    }

    @Test
    void pmTasksMoveWithoutTheirGroupAndOwner() throws Exception {
        TestServer.port();
        addSite(95041, "PM site from");
        addSite(95042, "PM site to");
        MailServerOnLoopback.update("INSERT INTO SWorkOrder (WORKORDERID, TITLE, SITEID) VALUES (95041, 'Weekly printer check', 95041)");
        MailServerOnLoopback.update("INSERT INTO SWorkOrderStates (WORKORDERID, QUEUEID, OWNERID) VALUES (95041, 1, 2)");
        TestLogin.signIn("administrator");
        // The PM task gets the new site, while its queue and owner are cleared in
        // SWorkOrderStates.
        HDAdminOperationalUtil.getInstance().moveEntityToAnotherSite("move_pm_task_to", 95041L, 95042L);
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM SWorkOrder INNER JOIN SWorkOrderStates ON SWorkOrderStates.WORKORDERID = SWorkOrder.WORKORDERID"
                + " WHERE SWorkOrder.WORKORDERID = 95041 AND QUEUEID IS NULL AND OWNERID IS NULL AND SITEID = ?", 95042));
    }

    // Technician, group, rule and SLA settings that referred to site F now refer to T; F's users
    // not yet in T are mapped to the sites that take T's technicians (CONFIGID 7).
    @Test
    void technicianSettingsMoveWithTheUsersOfTheSite() throws Exception {
        TestServer.port();
        addSite(95031, "Tech site F");
        addSite(95032, "Tech site T");
        addSite(95033, "Tech site C");
        addSite(95034, "Tech site S");
        // Site C takes T's technicians (CONFIGID 7 refers to T). Site S refers to F under
        // CONFIGIDs 4, 5, 6 and 7, which is why four of S's rows must end up referring to T.
        MailServerOnLoopback.update("INSERT INTO SiteConfigSettings (SITECONFIGID, CONFIGID, REFER_TO_SITE_ID, SETTINGDETAIL, SITEID) VALUES (95031, 7, 95032, 'refer', 95033),"
                + " (95032, 4, 95031, 'refer', 95034), (95033, 5, 95031, 'refer', 95034), (95034, 6, 95031, 'refer', 95034), (95035, 7, 95031, 'refer', 95034)");
        // User 95031 is mapped only to F, while user 95032 is mapped to both F and T. After the
        // move, only 95031 gains a mapping to C.
        MailServerOnLoopback.update("INSERT INTO UserSiteMapping (USERSITEMAPPINGID, USERID, SITEID) VALUES (95031, 95031, 95031), (95032, 95032, 95031), (95033, 95032, 95032)");
        TestLogin.signIn("administrator");
        HDAdminOperationalUtil.getInstance().moveEntityToAnotherSite("refer_referring_tech_group_rules_sla_from", 95031L, 95032L);
        assertEquals(4, MailServerOnLoopback.count("SELECT COUNT(*) FROM SiteConfigSettings WHERE SITEID = 95034 AND REFER_TO_SITE_ID = ?", 95032));
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM UserSiteMapping WHERE USERID = 95031 AND SITEID = ?", 95033));
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM UserSiteMapping WHERE USERID = 95032 AND SITEID = ?", 95033));
    }

    @Test
    void portalCriteriaNamingSitesAndDepartments() throws Exception {
        TestServer.port();
        addSite(95051, "Portal site");
        addSite(95052, "Closed portal site");
        // Marking site 95052 deleted makes its criterion value show up as inactive.
        MailServerOnLoopback.update("UPDATE SiteDefinition SET ISDELETED = TRUE WHERE SITEID = 95052");
        MailServerOnLoopback.update("INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES (95051, 'Portal finance', 95051)");
        MailServerOnLoopback.update("INSERT INTO DynamicUserCriteria (ID) VALUES (95051), (95052)");
        MailServerOnLoopback.update("INSERT INTO UserCriteriaDepartmentValues (ID, CRITERIAID, VALUEID) VALUES (95051, 95051, 95051)");
        MailServerOnLoopback.update("INSERT INTO UserCriteriaSiteValues (ID, CRITERIAID, VALUEID) VALUES (95052, 95052, 95052)");
        TestLogin.signIn("administrator");
        HDAdminOperationalUtil util = HDAdminOperationalUtil.getInstance();
        // Site 95051 is named only through its department.
        assertTrue(util.siteUsedInPortalCriteria(95051L));
        // Site 95053 was never created and appears in no criterion.
        assertFalse(util.siteUsedInPortalCriteria(95053L));
        JSONObject inactive = util.inActiveEntityUsedInPortalCriteria();
        assertEquals("Closed portal site", inactive.getJSONObject("inactive_site").getString("95052"), inactive.toString());

        HashMap<String, Object> criteria = new HashMap<>();
        // The values [-1,5,5] become the set {5}: -1 is dropped and the duplicate 5 collapses. The
        // result is stored in criteria under the key ID_updatePortalUserCriteria.
        util.validatePortalUserCriteria(new JSONObject("{\"requester_conditions\":[{\"field\":\"Site\",\"values\":[-1,5,5]}]}"), criteria);
        assertEquals(Set.of(5L), criteria.get("ID_updatePortalUserCriteria"));
        // A criterion with an empty values list is rejected with error code 4001.
        SDPAPIException empty = assertThrows(SDPAPIException.class,
                () -> util.validatePortalUserCriteria(new JSONObject("{\"requester_conditions\":[{\"field\":\"department\",\"values\":[]}]}"), criteria));
        assertEquals(4001, empty.getErrorCode());
    }

    // A technician moved to the requesters holds only the requester role and leaves his support groups.
    @Test
    void movedTechnicianIsARequesterOutsideHisGroups() throws Exception {
        long techId = addSiteAdmin("movingtech87060");
        long groupId = TestServer.api("administrator", "POST", "support_groups", new JSONObject().put("support_group", new JSONObject().put("name", "Desk group 87060")))
                .json().getJSONObject("support_group").getLong("id");
        // Adds group membership and an SDAuthorizedRole row directly, since addSiteAdmin granted
        // the role only through AaaAuthorizedRole.
        MailServerOnLoopback.update("INSERT INTO Queue_Technician (QUEUEID, TECHNICIANID) VALUES (?, ?)", groupId, techId);
        MailServerOnLoopback.update("INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT AaaAccount.ACCOUNT_ID, AaaRole.ROLE_ID FROM AaaAccount, AaaLogin, AaaRole"
                + " WHERE AaaLogin.LOGIN_ID = AaaAccount.LOGIN_ID AND AaaRole.NAME = 'SDSiteAdmin' AND AaaLogin.USER_ID = ?", techId);
        Long adminId = TestLogin.signIn("administrator");
        // The finally block clears cached credentials and the thread-local state even if the move
        // throws, so later tests on this thread do not inherit them.
        try {
            HDAdminOperationalUtil.getInstance().moveTechniciansAsRequesters(new String[] {String.valueOf(techId)}, adminId);
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
        // Lists the technician's role names by joining SDAuthorizedRole through the account and
        // the login. The query is wrapped as a subquery for the counts below.
        String roles = "SELECT AaaRole.NAME FROM SDAuthorizedRole INNER JOIN AaaRole ON AaaRole.ROLE_ID = SDAuthorizedRole.ROLE_ID INNER JOIN AaaAccount ON AaaAccount.ACCOUNT_ID = SDAuthorizedRole.ACCOUNT_ID"
                + " INNER JOIN AaaLogin ON AaaLogin.LOGIN_ID = AaaAccount.LOGIN_ID WHERE AaaLogin.USER_ID = ?";
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM (" + roles + ") r", techId));
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM (" + roles + ") r WHERE r.NAME = 'SDGuest'", techId));
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM Queue_Technician WHERE TECHNICIANID = ?", techId));
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM PortalTechnicians WHERE USERID = ?", techId));
        // The SDUser row must survive: moving a technician to requesters keeps the user.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM SDUser WHERE USERID = ?", techId));
    }
}
