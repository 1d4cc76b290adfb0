/*
 * Exercises the problem endpoints end to end through TestServer.api, signed in as administrator.
 * Results are read back over the API and also by counting rows with MailServerOnLoopback's SQL
 * helpers. Most tests start with addProblem, which posts a titled problem and returns its id, and
 * check stored state with readProblem, which fetches the problem again rather than trusting the
 * response to a change. Some tests link problems and incidents by inserting
 * ProblemToIncidentMapping rows directly instead of calling the association endpoint. Tests that
 * check mail start the loopback mail server first, then wait for one message with a known subject.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProblemHandlerTest {

    /**
     * Posts a problem carrying only a title and fails the calling test unless the answer is 201.
     * The id is taken from the problem object of the response. Passing the body as the assertion
     * message puts the server's error text into the failure report.
     */
    private static long addProblem(String title) throws Exception {
        Response added = TestServer.api("administrator", "POST", "problems", new JSONObject().put("problem", new JSONObject().put("title", title)));
        assertEquals(201, added.status, added.body);
        return added.json().getJSONObject("problem").getLong("id");
    }

    /**
     * Issues a fresh GET so the caller sees what was stored, and does not check the status. If the
     * response has no problem object, org.json's getJSONObject throws instead of returning null.
     */
    private static JSONObject readProblem(long id) throws Exception {
        return TestServer.api("administrator", "GET", "problems/" + id, null).json().getJSONObject("problem");
    }

    @Test
    void uploadedFileIsAnAttachmentOfTheProblem() throws Exception {
        long id = addProblem("Printer queue stalls");
        // Uploads a small text file under the problem's upload path. The response is expected to
        // list it first among the attachments, and the database to hold exactly one
        // ProblemAttachment row for the problem.
        Response uploaded = TestServer.upload("administrator", "problems/" + id + "/upload", "queue.log", "job 12 stuck");
        assertEquals(200, uploaded.status, uploaded.body);
        assertEquals("queue.log", uploaded.json().getJSONArray("attachments").getJSONObject(0).getString("name"), uploaded.body);
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM ProblemAttachment WHERE PROBLEMID = ?", id));
        // its delete lists the file path once, though file_path and path both map to it
        long attachment = uploaded.json().getJSONArray("attachments").getJSONObject(0).getLong("id");
        // Deleting the attachment writes a history entry, and the next lines expect it at index 0
        // of the history array, that is, newest first.
        assertEquals(200, TestServer.api("administrator", "DELETE", "problems/" + id + "/attachments/" + attachment, null).status);
        Response history = TestServer.api("administrator", "GET", "problems/" + id + "/history", null);
        JSONObject deleted = history.json().getJSONArray("history").getJSONObject(0);
        assertEquals("attachment_delete", deleted.getString("operation"), history.body);
        // Splitting the diff's JSON text on ATTACHMENTPATH yields one more piece than there are
        // occurrences, so length - 1 counts them. One occurrence gives two pieces and so 1, while
        // a doubled path gives 2 and fails. The text ends with "]", so split's dropping of
        // trailing empty pieces cannot hide an occurrence.
        assertEquals(1, deleted.getJSONArray("diff").toString().split("ATTACHMENTPATH").length - 1, history.body);
    }

    // lookups are in the metainfo; child records with their own add and delete are not, root causes excepted
    @Test
    void metainfoListsTheLookupFields() throws Exception {
        Response meta = TestServer.api("administrator", "GET", "problems/metainfo", null);
        JSONObject fields = meta.json().getJSONObject("metainfo").getJSONObject("fields");
        // All four lookup fields must be present; the single assertTrue cannot say which one was
        // missing, so the metainfo body is passed as the message.
        assertTrue(fields.has("priority") && fields.has("status") && fields.has("technician") && fields.has("site"), meta.body);
        // root_cause must be present while tasks and attachments must be absent.
        assertTrue(fields.has("root_cause") && !fields.has("tasks") && !fields.has("attachments"), meta.body);
    }

    @Test
    void assignToGroupPickupAndClose() throws Exception {
        // Creates a real support group so the assign call below has a valid group id to point at.
        Response group = TestServer.api("administrator", "POST", "support_groups", new JSONObject().put("support_group", new JSONObject().put("name", "Problem Squad")));
        long groupId = group.json().getJSONObject("support_group").getLong("id");
        long id = addProblem("Mail server keeps crashing");
        // added without a status, it is open
        assertEquals("Open", readProblem(id).getJSONObject("status").getString("name"));

        // The assign body nests the group under problem.group.id, and success is judged by the
        // message text in the response.
        Response assigned = TestServer.api("administrator", "PUT", "problems/" + id + "/assign", new JSONObject().put("problem", new JSONObject().put("group", new JSONObject().put("id", groupId))));
        assertTrue(assigned.body.contains("Problem assigned."), assigned.body);
        assertEquals(groupId, readProblem(id).getJSONObject("group").getLong("id"));

        // Pickup sends no body, so the acting user alone decides who the technician becomes.
        Response picked = TestServer.api("administrator", "PUT", "problems/" + id + "/pickup", null);
        assertTrue(picked.body.contains("Problem picked up."), picked.body);
        // A pickup by administrator is expected to set technician id 2. The added-problem test
        // expects mail for technician 2 at administrator@localhost.
        assertEquals(2, readProblem(id).getJSONObject("technician").getLong("id"));
        // a second pickup changes nothing and leaves no history entry
        picked = TestServer.api("administrator", "PUT", "problems/" + id + "/pickup", null);
        // For the repeated pickup only the response message is asserted.
        assertTrue(picked.body.contains("Problem picked up."), picked.body);

        Response closed = TestServer.api("administrator", "PUT", "problems/" + id + "/close", null);
        assertTrue(closed.body.contains("Problem closed."), closed.body);
        // Closing is checked on the stored status name, read back rather than taken from the close
        // response.
        assertEquals("Closed", readProblem(id).getJSONObject("status").getString("name"));
    }

    // reported on add, closed time stamped by the close operation and cleared when it is opened again
    @Test
    void problemCarriesItsReportedAndClosedTimes() throws Exception {
        // Taken before the add, so any time stamped during the add or the later closes compares
        // greater than or equal to it.
        long before = System.currentTimeMillis();
        long id = addProblem("Badge readers drop off");
        assertTrue(readProblem(id).getJSONObject("reported_time").getLong("value") >= before, readProblem(id).toString());
        // Close goes through the dedicated close operation, not a status edit.
        TestServer.api("administrator", "PUT", "problems/" + id + "/close", null);
        assertTrue(readProblem(id).getJSONObject("closed_time").getLong("value") >= before, readProblem(id).toString());
        // Reopening is a plain edit that sets the status by name.
        TestServer.api("administrator", "PUT", "problems/" + id, new JSONObject().put("problem", new JSONObject().put("status", new JSONObject().put("name", "Open"))));
        assertTrue(readProblem(id).isNull("closed_time"), readProblem(id).toString());
        // a closed time given with the close is kept
        TestServer.api("administrator", "PUT", "problems/" + id, new JSONObject().put("problem", new JSONObject().put("status", new JSONObject().put("name", "Closed"))
                .put("closed_time", new JSONObject().put("value", "1790000000000"))));
        assertEquals(1790000000000L, readProblem(id).getJSONObject("closed_time").getLong("value"));
        // cancelled, as closed, from an open problem
        TestServer.api("administrator", "PUT", "problems/" + id, new JSONObject().put("problem", new JSONObject().put("status", new JSONObject().put("name", "Open"))));
        // The reopen just before cleared closed_time, so a value found after this cancel can only
        // come from the cancel itself.
        TestServer.api("administrator", "PUT", "problems/" + id, new JSONObject().put("problem", new JSONObject().put("status", new JSONObject().put("name", "Cancelled"))));
        assertTrue(readProblem(id).getJSONObject("closed_time").getLong("value") >= before, readProblem(id).toString());
    }

    @Test
    void closureActionListsTheEnabledActions() throws Exception {
        long id = addProblem("Disk fills up nightly");
        Response closure = TestServer.api("administrator", "GET", "problems/" + id + "/closure_action", null);
        JSONArray actions = closure.json().getJSONArray("closure_action");
        // Exactly four actions are expected, so adding or removing an enabled action breaks this
        // count.
        assertEquals(4, actions.length(), closure.body);
        // Maps each action's name to its display_name. A repeated name would overwrite the earlier
        // entry, which the count above would still not reveal.
        JSONObject names = new JSONObject();
        for (int i = 0; i < actions.length(); i++) {
            names.put(actions.getJSONObject(i).getString("name"), actions.getJSONObject(i).getString("display_name"));
        }
        // copyresolution's display name is expected as this literal key string, not as translated
        // text.
        assertEquals("sdp.problem.closurerule.optfields.CopyResolution", names.getString("copyresolution"), closure.body);
        assertTrue(names.has("pr_not_tech") && names.has("pr_not_req") && names.has("closeincidents"), closure.body);
    }

    /**
     * Builds a closure_action array with one {"name": ...} object per argument, in the given
     * order, and PUTs it. With no names it sends an empty array. The response is returned
     * unchecked, so callers assert what they need.
     */
    private static Response closureAction(long problemId, String... names) throws Exception {
        JSONArray actions = new JSONArray();
        for (String name : names) {
            actions.put(new JSONObject().put("name", name));
        }
        return TestServer.api("administrator", "PUT", "problems/" + problemId + "/closure_action", new JSONObject().put("closure_action", actions));
    }

    @Test
    void closureActionsCloseTheIncidentsAndMailTheirRequesters() throws Exception {
        // Started before anything that could send mail, so no message is missed.
        MailServerOnLoopback.start();
        long id = addProblem("Proxy drops sessions 89500");
        // Requester id 3 owns the incident, and the requester mail below is expected at
        // guest@localhost.
        Response request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Web pages time out").put("requester", new JSONObject().put("id", 3))));
        long incident = request.json().getJSONObject("request").getLong("id");
        // The incident is linked by a direct row insert, so the closure actions act on a mapping
        // the association endpoint never saw.
        MailServerOnLoopback.update("INSERT INTO ProblemToIncidentMapping (PROBLEMID, WORKORDERID) VALUES (?, ?)", id, incident);

        // Runs both actions in one call: closing the linked incidents and mailing their
        // requesters.
        Response done = closureAction(id, "closeincidents", "pr_not_req");
        assertEquals(200, done.status, done.body);
        Response read = TestServer.api("administrator", "GET", "requests/" + incident, null);
        assertEquals("Closed", read.json().getJSONObject("request").getJSONObject("status").getString("name"), read.body);
        // Subject format is "Problem ##<id>## : <title>". For example, a problem with id 5 gives
        // "Problem ##5## : Proxy drops sessions 89500".
        String subject = "Problem ##" + id + "## : Proxy drops sessions 89500";
        // Polls every 100 ms for up to 10 seconds, so mail that arrives after the PUT has returned
        // still counts.
        long waitUntil = System.currentTimeMillis() + 10000;
        while (MailServerOnLoopback.sentTo("guest@localhost", subject).isEmpty() && System.currentTimeMillis() < waitUntil) {
            Thread.sleep(100);
        }
        // Exactly one matching message is required, so a duplicate send fails the test as surely
        // as none.
        assertEquals(1, MailServerOnLoopback.sentTo("guest@localhost", subject).size());
    }

    @Test
    void technicianOfAnAddedProblemGetsTheAssignedMail() throws Exception {
        MailServerOnLoopback.start();
        // The technician is set in the add itself, so the assigned mail must come from the add and
        // not from a later assign.
        Response added = TestServer.api("administrator", "POST", "problems", new JSONObject().put("problem", new JSONObject().put("title", "Core switch flaps 89505").put("technician", new JSONObject().put("id", 2))));
        assertEquals(201, added.status, added.body);
        long id = added.json().getJSONObject("problem").getLong("id");
        // The subject is the usual problem subject followed by " is assigned to you", and exactly
        // one such message must reach administrator@localhost.
        assertEquals(1, MailServerOnLoopback.awaitSentTo("administrator@localhost", "Problem ##" + id + "## : Core switch flaps 89505 is assigned to you").size());
    }

    /**
     * Wraps a request id as {"request": {"id": ...}}. Both the single-link body and each element
     * of the array body use this shape.
     */
    private static JSONObject incident(long requestId) {
        return new JSONObject().put("request", new JSONObject().put("id", requestId));
    }

    // the problem of a link added or deleted under /problems/{id}/ is the URL's
    @Test
    void incidentsAreLinkedAndUnlinkedUnderTheProblem() throws Exception {
        long id = addProblem("VPN drops 89503");
        String path = "problems/" + id + "/associated_incidents";
        long first = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "VPN down"))).json().getJSONObject("request").getLong("id");
        long second = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "VPN slow"))).json().getJSONObject("request").getLong("id");
        // The single form, keyed problem_request_association, answers 201 and echoes the linked
        // request.
        Response added = TestServer.api("administrator", "POST", path, new JSONObject().put("problem_request_association", incident(first)));
        assertEquals(201, added.status, added.body);
        assertEquals(first, added.json().getJSONObject("problem_request_association").getJSONObject("request").getLong("id"), added.body);
        // The array form, keyed associated_incidents, answers with an array in the same element
        // shape.
        Response array = TestServer.api("administrator", "POST", path, new JSONObject().put("associated_incidents", new JSONArray().put(incident(second))));
        assertEquals(second, array.json().getJSONArray("associated_incidents").getJSONObject(0).getJSONObject("request").getLong("id"), array.body);
        // a linked request is flagged (HASPROBLEM) and its details show the problem among its associations
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder WHERE HASPROBLEM AND WORKORDERID = ?", second));
        // Reads the request through the v2 API, passing includes as a JSON-array string, so the
        // problem shows up among the request's associations.
        JSONObject details = TestServer.call("administrator", "GET", "/api/v2/requests/" + second, Map.of("includes", "[\"request_associations\"]")).json();
        assertEquals(id, details.getJSONArray("request_associations").getJSONObject(0).getJSONObject("request_problem_association").getJSONObject("problem").getLong("id"), details.toString());

        // The body names only the request to unlink; the problem comes from the path.
        Response deleted = TestServer.api("administrator", "DELETE", path, new JSONObject().put("problem_request_association", incident(second)));
        assertEquals(200, deleted.status, deleted.body);
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM ProblemToIncidentMapping WHERE WORKORDERID = ?", second));
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder WHERE HASPROBLEM AND WORKORDERID = ?", second));
        // The first request's link must survive the unlink of the second, so exactly one mapping
        // row remains for the problem.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM ProblemToIncidentMapping WHERE PROBLEMID = ?", id));
        // the problem deleted, its last incident is no longer flagged either
        assertEquals(200, TestServer.api("administrator", "DELETE", "problems/" + id, null).status);
        // The first request was never unlinked directly, so its flag can only have been cleared by
        // the problem delete.
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder WHERE HASPROBLEM AND WORKORDERID = ?", first));
    }

    @Test
    void closureActionsReportWhatTheyCouldNotDo() throws Exception {
        // no incident has a technician to mail, and the problem has no solution to copy
        long id = addProblem("Printer queue stalls 89501");
        // Results come back under closure_action keyed by action name. The test expects
        // status_code 10005 for pr_not_tech as a literal value.
        JSONObject tech = closureAction(id, "pr_not_tech").json().getJSONObject("closure_action").getJSONObject("pr_not_tech");
        assertEquals(10005, tech.getInt("status_code"), tech.toString());
        JSONObject copy = closureAction(id, "copyresolution").json().getJSONObject("closure_action").getJSONObject("copyresolution");
        // For copyresolution the failure is carried as a message key rather than a status code.
        assertEquals("problem.closureaction.nosolution", copy.getString("message"), copy.toString());
        // both in one call, each failure is kept under its action's name
        Response both = closureAction(id, "pr_not_tech", "copyresolution");
        assertEquals(10005, both.json().getJSONObject("closure_action").getJSONObject("pr_not_tech").getInt("status_code"), both.body);
        // In the combined call only the presence of copyresolution's entry is checked, not its
        // content.
        assertTrue(both.json().getJSONObject("closure_action").has("copyresolution"), both.body);
    }

    @Test
    void workaroundEditIsAWorkaroundDiffInTheHistory() throws Exception {
        long id = addProblem("Fan alarms 89505");
        long solution = TestServer.api("administrator", "POST", "solutions", new JSONObject().put("solution", new JSONObject().put("title", "Fan reset").put("description", "Reset the fan")))
                .json().getJSONObject("solution").getLong("id");
        // The workaround is set by giving the solution's id as a plain number, not as an object.
        assertEquals(200, TestServer.api("administrator", "PUT", "problems/" + id, new JSONObject().put("problem", new JSONObject().put("workaround", solution))).status);
        Response history = TestServer.api("administrator", "GET", "problems/" + id + "/history", null);
        // The edit's history entry is expected first, and its first diff names the workaround
        // field.
        JSONObject diff = history.json().getJSONArray("history").getJSONObject(0).getJSONArray("diff").getJSONObject(0);
        assertEquals("workaround", diff.getJSONObject("field").getString("name"), history.body);
    }

    @Test
    void solutionOfTheProblemIsCopiedToItsIncidents() throws Exception {
        long id = addProblem("Fan alarms 89504");
        long solution = TestServer.api("administrator", "POST", "solutions", new JSONObject().put("solution", new JSONObject().put("title", "Fan swap").put("description", "Swap the fan tray")))
                .json().getJSONObject("solution").getLong("id");
        // The resolution is set by solution id, and the edit response is expected to echo that id
        // as a number.
        Response edited = TestServer.api("administrator", "PUT", "problems/" + id, new JSONObject().put("problem", new JSONObject().put("resolution", solution)));
        assertEquals(solution, edited.json().getJSONObject("problem").getLong("resolution"), edited.body);
        long incident = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Switch beeps"))).json().getJSONObject("request").getLong("id");
        // Links the incident directly, so copyresolution below must find it through the mapping
        // table.
        MailServerOnLoopback.update("INSERT INTO ProblemToIncidentMapping (PROBLEMID, WORKORDERID) VALUES (?, ?)", id, incident);

        assertEquals(200, closureAction(id, "copyresolution").status);
        Response resolution = TestServer.api("administrator", "GET", "requests/" + incident + "/resolutions", null);
        // The copied resolution is prefixed with "Problem Resolution : " before the solution's
        // description.
        assertTrue(resolution.body.contains("Problem Resolution : Swap the fan tray"), resolution.body);
        // the problem page's copy to its incidents finds the solution set over the API too
        long another = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Switch beeps again"))).json().getJSONObject("request").getLong("id");
        MailServerOnLoopback.update("INSERT INTO ProblemToIncidentMapping (PROBLEMID, WORKORDERID) VALUES (?, ?)", id, another);
        // Drives the web page action with query parameters instead of the v3 API, against the same
        // problem whose solution was set over the API.
        assertEquals(200, TestServer.call("administrator", "GET", "/ProblemSolution.do", Map.of("submitaction", "addProblemSolution", "PROBLEMID", String.valueOf(id))).status);
        resolution = TestServer.api("administrator", "GET", "requests/" + another + "/resolutions", null);
        // Here only the description is asserted, not the prefix seen above.
        assertTrue(resolution.body.contains("Swap the fan tray"), resolution.body);
    }

    @Test
    void triggerCriteriaMetaOffersTheSectionFields() throws Exception {
        // The GET carries a body whose "for" key asks for the metadata used by custom trigger
        // criteria.
        Response meta = TestServer.api("administrator", "GET", "problems/metainfo", new JSONObject().put("for", "problem_custom_trigger.criteria"));
        JSONObject fields = meta.json().getJSONObject("metainfo").getJSONObject("fields");
        // In this view root_cause is expanded into its own nested fields, which must include
        // description.
        assertTrue(fields.getJSONObject("root_cause").getJSONObject("fields").has("description"), meta.body);
        // udf_fields must be offered while reported_time must be left out of this criteria view.
        assertTrue(fields.has("udf_fields") && !fields.has("reported_time"), meta.body);
    }

    @Test
    void deletedProblemLeavesTheList() throws Exception {
        long kept = addProblem("Duplicate problem 89502");
        // Both problems share one title, so the title search below could match either, and only
        // the delete can reduce it to one.
        long id = addProblem("Duplicate problem 89502");
        assertEquals(200, TestServer.api("administrator", "DELETE", "problems/" + id, null).status);
        Response read = TestServer.api("administrator", "GET", "problems/" + id, null);
        // Reading the deleted problem is expected to report status_code 4007 in the first message
        // of response_status.
        assertEquals(4007, read.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), read.body);
        JSONObject search = new JSONObject().put("list_info", new JSONObject().put("search_fields", new JSONObject().put("title", "Duplicate problem 89502")));
        JSONArray list = TestServer.api("administrator", "GET", "problems", search).json().getJSONArray("problems");
        assertEquals(1, list.length(), list.toString());
        // The single remaining match must be the problem that was not deleted.
        assertEquals(kept, list.getJSONObject(0).getLong("id"));
    }
}
