/*
 * Checks that the quick-create form refuses a technician who raises a request for a requester
 * outside the technician's site. A second site, the technician's user, login, account and roles,
 * and the requester are inserted with SQL. The request is then posted as the technician's login,
 * and the refusal is confirmed both in the page and by the absence of any WorkOrder row with that
 * title.
 */
package com.adventnet.servicedesk.workorder.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.util.Map;

import org.junit.jupiter.api.Test;

class WorkOrderActionQuickCreateTest {

    /**
     * Inserts the AaaUser, SDUser and PortalUsers rows under one id and maps the user to a single
     * site. The same id also serves as the site-mapping key.
     */
    private static void user(long id, String name, long siteId) throws Exception {
        MailServerOnLoopback.update("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (?, ?)", id, name);
        MailServerOnLoopback.update("INSERT INTO SDUser (USERID, FIRSTNAME, STATUS, ISVIPUSER) VALUES (?, ?, 'ACTIVE', FALSE)", id, name);
        MailServerOnLoopback.update("INSERT INTO PortalUsers (ID, USERID, STATUS, COSTPERHOUR) VALUES (?, ?, 'ACTIVE', 0)", id, id);
        MailServerOnLoopback.update("INSERT INTO UserSiteMapping (USERSITEMAPPINGID, USERID, SITEID) VALUES (?, ?, ?)", id, id, siteId);
    }

    @Test
    void technicianCannotRaiseARequestForARequesterOutsideHisSites() throws Exception {
        TestServer.port();
        // The organization and the site share id 91012, the branch the requester is placed in
        // below.
        MailServerOnLoopback.update("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (?, 'Branch office')", 91012L);
        MailServerOnLoopback.update("INSERT INTO SiteDefinition (SITEID, ISDELETED) VALUES (?, FALSE)", 91012L);
        // a technician of the Default Site (1), without SDAdmin, who may create requests
        user(91010L, "sitetech91", 1L);
        // Login, account and technician rows all reuse the user's id, and the login name is what
        // the call below signs in with.
        MailServerOnLoopback.update("INSERT INTO PortalTechnicians (ID, USERID) VALUES (?, ?)", 91010L, 91010L);
        MailServerOnLoopback.update("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (?, ?, 'sitetech91', '-')", 91010L, 91010L);
        MailServerOnLoopback.update("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (?, ?)", 91010L, 91010L);
        for (long role : new long[] {10L, 11L, 12L}) {
            MailServerOnLoopback.update("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (?, ?)", 91010L, role);
        }
        // a requester of the branch office
        user(91011L, "farreq91", 91012L);

        // reqID and reqName name the branch requester, so only the site check stands between the
        // technician and the insert.
        Response res = TestServer.call("sitetech91", "POST", "/WorkOrder.do", Map.of("woMode", "quickReq", "reqID", "91011", "reqName", "farreq91",
                "title", "Quick: branch printer", "description", "Jammed"));
        assertTrue(res.body.contains("Not authorised") && res.body.contains("Add notinsite"), res.body);
        // No WorkOrder row with this title may exist, so the refusal comes before any insert.
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = ?", "Quick: branch printer"));
    }
}
