/*
 * Tests the problem solution action over HTTP against the shared test server. Each test first
 * creates a problem through the v3 API as administrator. It then calls /ProblemSolution.do, whose
 * submitaction parameter picks the step: new, addSolution, edit or updateSolution. Page bodies and
 * stored rows are checked after each step. Stored rows are read by passing SQL and one bound value
 * to MailServerOnLoopback.count and comparing the number it returns.
 */
package com.adventnet.servicedesk.problem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProblemSolutionActionTest {

    /**
     * Posts the title as the problem title and, wrapped in a p element, as its description. Any
     * status but 201 fails the test with the server's body as the message; otherwise the id is
     * read from problem.id.
     */
    private static long addProblem(String title) throws Exception {
        Response added = TestServer.api("administrator", "POST", "problems", new JSONObject().put("problem", new JSONObject().put("title", title).put("description", "<p>" + title + "</p>")));
        assertEquals(201, added.status, added.body);
        return added.json().getJSONObject("problem").getLong("id");
    }

    @Test
    void newSolutionFormIsPrefilledForTechnicianOnly() throws Exception {
        long id = addProblem("VPN drops every hour");
        // The same parameters are sent for both logins below, so only the signed-in user differs
        // between the allowed and the refused call.
        Map<String, String> params = Map.of("PROBLEMID", String.valueOf(id), "submitaction", "new");

        Response admin = TestServer.call("administrator", "GET", "/ProblemSolution.do", params);
        assertEquals(200, admin.status, admin.body);
        assertTrue(admin.body.contains("New solution"), admin.body);
        assertTrue(admin.body.contains("VPN drops every hour"), admin.body);
        // the description is where the problem pages and mails read it
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM ProblemToDescription WHERE FULL_DESCRIPTION = '<p>VPN drops every hour</p>' AND PROBLEMID = ?", id));

        // No status is asserted for the guest, so the test passes whatever code carries the
        // refusal, as long as the body says "Not authorised".
        Response guest = TestServer.call("guest", "GET", "/ProblemSolution.do", params);
        assertTrue(guest.body.contains("Not authorised"), guest.body);
    }

    @Test
    void solutionIsAddedFromAProblemAndUpdated() throws Exception {
        // The number in the title keeps it apart from other titles in the shared database.
        long id = addProblem("Disk fills up 88908");
        Response added = TestServer.call("administrator", "POST", "/ProblemSolution.do", Map.of("PROBLEMID", String.valueOf(id), "submitaction", "addSolution",
                "title", "Rotate the logs 88908", "description", "Turn on log rotation"));
        assertEquals(200, added.status, added.body);
        // The count helper reads a value, not a count, here. MAX(SOLUTIONID) gives the newest
        // solution with this title even if an earlier one has the same title.
        long solutionId = MailServerOnLoopback.count("SELECT MAX(SOLUTIONID) FROM Solution WHERE TITLE = ?", "Rotate the logs 88908");
        assertTrue(solutionId > 0, added.body);
        // This checks only that the problem has an update time above zero once the solution was
        // added.
        assertTrue(MailServerOnLoopback.count("SELECT UPDATEDTIME FROM Problem WHERE PROBLEMID = ?", id) > 0);

        Response edit = TestServer.call("administrator", "GET", "/ProblemSolution.do", Map.of("PROBLEMID", String.valueOf(id), "submitaction", "edit", "SOLUTIONID", String.valueOf(solutionId)));
        assertTrue(edit.body.contains("Rotate the logs 88908"), edit.body);
        // forwarded by a technician who may view solutions
        Response forward = TestServer.call("administrator", "GET", "/SDNotify.do", Map.of("notifyModule", "Solution", "notifyTo", "SOLFORWARD", "id", String.valueOf(solutionId)));
        assertTrue(forward.body.contains("Rotate the logs 88908"), forward.body);

        // The update carries the same SOLUTIONID with a new title. The check below looks the title
        // up by that id, so an update that wrote a new row instead would find a count of 0.
        Response updated = TestServer.call("administrator", "POST", "/ProblemSolution.do", Map.of("PROBLEMID", String.valueOf(id), "submitaction", "updateSolution",
                "SOLUTIONID", String.valueOf(solutionId), "title", "Rotate and compress the logs 88908", "description", "Turn on rotation"));
        assertEquals(200, updated.status, updated.body);
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM Solution WHERE SOLUTIONID = ? AND TITLE = 'Rotate and compress the logs 88908'", solutionId));
    }
}
