package com.adventnet.servicedesk.setup.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class HDAdminOperationalUtilTest {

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
        Long userId = TestLogin.signIn("siteadmin1");
        ServiceDeskException e = assertThrows(ServiceDeskException.class,
                () -> HDAdminOperationalUtil.getInstance().deleteTechnicians(new String[] {"2"}, userId, false));
        assertEquals("SDSiteAdmin Not allowed to delete SDAdmin previllaged user", e.getMessage());
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM SDUser WHERE USERID = ?", 2));
    }

    @Test
    void pmTaskAssociationFollowsTheSite() throws Exception {
        TestLogin.signIn("administrator");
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
        MailServerOnLoopback.update("UPDATE WorkOrderStates SET OWNERID = ? WHERE WORKORDERID = ?", techId, woId);
        Long adminId = TestLogin.signIn("administrator");

        HDAdminOperationalUtil.getInstance().deleteTechnicians(new String[] {String.valueOf(techId)}, adminId, false);
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderStates WHERE OWNERID = ?", techId));
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM AaaUser WHERE USER_ID = ?", techId));
    }
}
