/*
 * Calls the servlet as technicians with limited rights, seeded directly into the user, login,
 * account and role tables. Each technician row set shares one id across every table and is mapped
 * to site 1. role finds or creates a role by name and returns its smallest id, and that id feeds
 * technician's role list. The tests then check that a problem in another site is neither deleted
 * alone nor as part of a list, and that a note swap without the right ends in a redirect to the
 * authorisation error page.
 */
package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

// SDAjaxServlet called by technicians with fewer rights than the administrator.
class SDAjaxServletProblemTest {

    // A technician of the Default Site (site 1) with the given seeded roles.
    private static String technician(long id, String name, long... roleIds) throws Exception {
        // The returned port is discarded; the call only precedes the inserts.
        TestServer.port();
        MailServerOnLoopback.update("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (?, ?)", id, name);
        MailServerOnLoopback.update("INSERT INTO SDUser (USERID, FIRSTNAME, STATUS, ISVIPUSER) VALUES (?, ?, 'ACTIVE', FALSE)", id, name);
        MailServerOnLoopback.update("INSERT INTO PortalUsers (ID, USERID, STATUS, COSTPERHOUR) VALUES (?, ?, 'ACTIVE', 0)", id, id);
        MailServerOnLoopback.update("INSERT INTO UserSiteMapping (USERSITEMAPPINGID, USERID, SITEID) VALUES (?, ?, 1)", id, id);
        MailServerOnLoopback.update("INSERT INTO PortalTechnicians (ID, USERID) VALUES (?, ?)", id, id);
        // The same id serves as user, login and account id, so the AaaAuthorizedRole rows below
        // attach to this login.
        MailServerOnLoopback.update("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (?, ?, ?, '-')", id, id, name);
        MailServerOnLoopback.update("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (?, ?)", id, id);
        // One role row is added per id; with no ids the technician gets no roles at all.
        for (long roleId : roleIds) {
            MailServerOnLoopback.update("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (?, ?)", id, roleId);
        }
        return name;
    }

    /**
     * Creates the role with newId only when no role of that name exists, then returns MIN(ROLE_ID)
     * for the name through count. If the name is already there, its existing id comes back and
     * newId is unused; for example, a seeded "Restrict site access" role makes 99302 go unused.
     */
    private static long role(String name, long newId) throws Exception {
        TestServer.port();
        if (MailServerOnLoopback.count("SELECT COUNT(*) FROM AaaRole WHERE NAME = ?", name) == 0) {
            MailServerOnLoopback.update("INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (?, ?)", newId, name);
        }
        return MailServerOnLoopback.count("SELECT MIN(ROLE_ID) FROM AaaRole WHERE NAME = ?", name);
    }

    /**
     * Every call is a POST, and parameters are paired as name, value; a repeated name keeps only
     * its last value.
     */
    private static Response ajax(String login, String... params) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return TestServer.call(login, "POST", "/servlet/SDAjaxServlet", map);
    }

    @Test
    void problemOutsideTheTechniciansSitesIsNotDeleted() throws Exception {
        // The site-restricting role is added to the seeded role ids 28, 38 and 39.
        String tech = technician(99301L, "sitetech99301", role("Restrict site access", 99302L), 28L, 38L, 39L);
        MailServerOnLoopback.update("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (?, 'Harbour office 99303')", 99303L);
        // The organisation and its site share the id 99303, which differs from the technician's
        // only site, 1.
        MailServerOnLoopback.update("INSERT INTO SiteDefinition (SITEID, ISDELETED) VALUES (?, FALSE)", 99303L);
        // update returns the generated PROBLEMID, used for the requests and counts below.
        long far = MailServerOnLoopback.update("INSERT INTO Problem (TITLE, SITEID) VALUES ('Harbour scanners offline', ?)", 99303L);
        long near = MailServerOnLoopback.update("INSERT INTO Problem (TITLE, SITEID) VALUES ('Head office scanners offline', 1)");

        Response refused = ajax(tech, "action", "deleteProblem", "PROBLEMID", String.valueOf(far));
        JSONObject result = new JSONObject(refused.body);
        assertEquals("failure", result.getString("message"), refused.body);
        assertEquals("sitecheckfailed", result.getString("error"), refused.body);
        // The refused problem's row must still be there.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM Problem WHERE PROBLEMID = ?", far));

        // one problem outside the sites keeps the whole list; the technician's own site's problem goes alone
        Response mixed = TestServer.call(tech, "POST", "/servlet/SDAjaxServlet?PROBLEMID=" + far + "&PROBLEMID=" + near, Map.of("action", "deleteProblem"));
        assertEquals("sitecheckfailed", new JSONObject(mixed.body).getString("error"), mixed.body);
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM Problem WHERE PROBLEMID = ?", near));
        // Alone, the near problem passes the site check and is deleted.
        Response deleted = ajax(tech, "action", "deleteProblem", "PROBLEMID", String.valueOf(near));
        assertEquals("success", new JSONObject(deleted.body).getString("message"), deleted.body);
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM Problem WHERE PROBLEMID = ?", near));
    }

    // A technician may edit requests but not others' notes: showing the administrator's note to
    // the requester sends him to the authorisation error page.
    @Test
    void othersNoteIsNotSwappedWithoutTheRight() throws Exception {
        String tech = technician(99311L, "notetech99311", 10L, 11L, 12L, 22L);
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Projector flickers")))
                .json().getJSONObject("request").getLong("id");
        long noteId = TestServer.api("administrator", "POST", "requests/" + woId + "/notes", new JSONObject().put("note", new JSONObject().put("description", "Lamp hours high").put("show_to_requester", false)))
                .json().getJSONObject("note").getLong("id");

        // A raw connection is used so that the redirect can be seen instead of followed.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + TestServer.port() + "/servlet/SDAjaxServlet").openConnection();
        conn.setRequestMethod("POST");
        conn.setInstanceFollowRedirects(false);
        // Basic credentials are the login name followed by a colon and an empty password.
        conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((tech + ":").getBytes(StandardCharsets.UTF_8)));
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            // The form body carries the same swapconverse parameters the administrator uses to
            // make a note public.
            out.write(("action=swapconverse&type=Notes&isPublic=true&woID=" + woId + "&search=" + noteId).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, conn.getResponseCode());
        // String.valueOf turns a missing Location header into the text "null", so the assertion
        // fails with a message instead of a NullPointerException.
        assertTrue(String.valueOf(conn.getHeaderField("Location")).endsWith("/jsp/AuthError.jsp"), conn.getHeaderField("Location"));
        // The administrator reads the note back to prove it is still hidden from the requester.
        Response read = TestServer.api("administrator", "GET", "requests/" + woId + "/notes/" + noteId, null);
        assertFalse(read.json().getJSONObject("note").getBoolean("show_to_requester"), read.body);
    }
}
