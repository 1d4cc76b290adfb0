/*
 * Checks the execute_transition API against a request's life cycle. It covers fields a transition
 * makes mandatory (closed tasks, resolution, note comments), which of two same-status transitions
 * is checked, the life cycle recorded on the request, and the start statuses offered on the new
 * request form. The lifeCycle helper builds a template and an enabled life cycle over the API,
 * adds one transition "Done" from status 1 to 3, and points the request at the template. The other
 * helpers read ids (template, life cycle, status) back through the API.
 */
package com.calvodex.sdpod.v3api.workflow.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestLifeCycleTransitionTest {

    // A transition that needs the request's tasks closed is refused while one is open and taken once it is closed.
    @Test
    void transitionWaitsForTheMandatoryTasksToClose() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Move desk 88100")))
                .json().getJSONObject("request").getLong("id");
        // "tasks" as the mandatory field means "Done" can be taken only when the request's tasks
        // are closed.
        long transition = lifeCycle(id, "Desk moves 88100", "tasks");
        long task = TestServer.api("administrator", "POST", "requests/" + id + "/tasks", new JSONObject().put("task", new JSONObject().put("title", "Unplug the desk 88100")))
                .json().getJSONObject("task").getLong("id");

        JSONObject input = new JSONObject().put("request", new JSONObject().put("current_transition", new JSONObject().put("id", transition)));
        // With the task still open the transition is refused and the status stays at 1.
        Response refused = TestServer.api("administrator", "PUT", "requests/" + id + "/execute_transition", input);
        assertNotEquals(200, refused.status, refused.body);
        assertEquals(1, status(id), refused.body);

        // Closing the task lets the same input through, and the request moves to status 3.
        assertEquals(200, TestServer.api("administrator", "PUT", "requests/" + id + "/tasks/" + task + "/close", null).status);
        Response taken = TestServer.api("administrator", "PUT", "requests/" + id + "/execute_transition", input);
        assertEquals(200, taken.status, taken.body);
        assertEquals(3, status(id), taken.body);
    }

    // Resolution and comments asked by a transition are read from the transition's own input.
    @Test
    void transitionNeedsTheResolutionAndACommentGivenWithIt() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Wobbly chair 88110")))
                .json().getJSONObject("request").getLong("id");
        long transition = lifeCycle(id, "Chairs 88110", "resolution,note_comments");

        JSONObject current = new JSONObject().put("id", transition);
        JSONObject resolution = new JSONObject().put("content", "Screw tightened");
        // The resolution alone is not enough, since the transition also asks for note_comments.
        Response refused = TestServer.api("administrator", "PUT", "requests/" + id + "/execute_transition",
                new JSONObject().put("request", new JSONObject().put("current_transition", current).put("resolution", resolution)));
        assertNotEquals(200, refused.status, refused.body);
        assertEquals(1, status(id), refused.body);

        Response taken = TestServer.api("administrator", "PUT", "requests/" + id + "/execute_transition", new JSONObject().put("request", new JSONObject()
                .put("current_transition", current).put("resolution", resolution).put("note_comments", new JSONObject().put("description", "Checked with the user"))));
        assertEquals(200, taken.status, taken.body);
        assertEquals(3, status(id), taken.body);
        // The comment given with the transition is stored as a note on the request.
        assertTrue(taken.json().getJSONObject("request").getBoolean("has_notes"), taken.body);
    }

    // Of two transitions between the same statuses, the one executed is checked: "Resolve" asks for a comment that "Done" does not.
    @Test
    void executedTransitionIsCheckedAmongTwoToTheSameStatus() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Lost badge 88130")))
                .json().getJSONObject("request").getLong("id");
        // Both "Done" (needing only tasks) and "Resolve" (needing a resolution and comments) go
        // from 1 to 3 on the same life cycle.
        lifeCycle(id, "Badges 88130", "tasks");
        JSONObject resolve = new JSONObject().put("name", "Resolve").put("source_status", new JSONObject().put("id", 1)).put("target_status", new JSONObject().put("id", 3))
                .put("during", new JSONObject().put("mandatory_fields", new JSONArray().put("resolution").put("note_comments")));
        long transition = addTransition(lifeCycleOf(template(id)), resolve);

        Response refused = TestServer.api("administrator", "PUT", "requests/" + id + "/execute_transition", new JSONObject().put("request", new JSONObject()
                .put("current_transition", new JSONObject().put("id", transition)).put("resolution", new JSONObject().put("content", "New badge printed"))));
        // Only the resolution is given. Checking "Done" would let this pass, since the request has
        // no tasks, so code 4511 shows that "Resolve", the transition executed, was checked.
        assertEquals(4511, refused.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), refused.body);
        assertEquals(1, status(id), refused.body);
    }

    // A transition taken records the request's life cycle, which the request's details read to offer its transitions.
    @Test
    void transitionRecordsTheRequestsLifeCycle() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Paper jam 88140")))
                .json().getJSONObject("request").getLong("id");
        long transition = lifeCycle(id, "Printers 88140", "tasks");

        Response taken = TestServer.api("administrator", "PUT", "requests/" + id + "/execute_transition",
                new JSONObject().put("request", new JSONObject().put("current_transition", new JSONObject().put("id", transition))));
        assertEquals(200, taken.status, taken.body);
        // COALESCE turns the case of no WorkOrderToLifecycle row into 0, so a missing record fails
        // against the life cycle id instead of reading null.
        assertEquals(lifeCycleOf(template(id)), TestRows.count("SELECT COALESCE(MAX(LIFECYCLEID), 0) FROM WorkOrderToLifecycle WHERE WORKORDERID = ?", id), taken.body);
    }

    // The new request form of a template reads the template's life cycle and offers the statuses its start transitions lead to.
    @Test
    void newFormOffersTheStatusesTheLifeCycleStartsIn() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "New laptop 88120")))
                .json().getJSONObject("request").getLong("id");
        lifeCycle(id, "Laptops 88120", "resolution");
        long template = template(id);
        // "Raise" has no source status, so it is a start transition into status 1. "Done" starts
        // from status 1 and so is not one.
        addTransition(lifeCycleOf(template), new JSONObject().put("name", "Raise").put("target_status", new JSONObject().put("id", 1)));

        Response form = TestServer.api("administrator", "GET", "requests/newform", new JSONObject().put("template", new JSONObject().put("id", template))
                .put("includes", new JSONArray().put("get_connected_nodes")));
        JSONArray statuses = form.json().getJSONObject("newform").getJSONArray("get_connected_nodes");
        // Only the start transition's target is offered: one status, Open, with nothing from
        // "Done"'s target 3.
        assertEquals(1, statuses.length(), form.body);
        assertEquals("Open", statuses.getJSONObject(0).getString("name"), form.body);
    }

    // A template with an enabled life cycle, set up over the API, of one transition Open -> Resolved needing the given fields; the request takes the template.
    private static long lifeCycle(long id, String name, String mandatoryFields) throws Exception {
        // The template is given status 1 as its default status, the status each transition here
        // starts from.
        long template = TestRows.add("RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", name, "STATUS", "ACTIVE", "ISDELETED", false);
        TestRows.add("RequestTemplate_Fields", "TEMPLATEID", "TEMPLATEID", template, "STATUSID", 1L);
        JSONObject lifeCycle = new JSONObject().put("name", name).put("is_enabled", true).put("templates", new JSONArray().put(new JSONObject().put("id", template)));
        long lifeCycleId = TestServer.api("administrator", "POST", "request_lifecycles", new JSONObject().put("request_lifecycle", lifeCycle))
                .json().getJSONObject("request_lifecycle").getLong("id");
        JSONObject transition = new JSONObject().put("name", "Done").put("source_status", new JSONObject().put("id", 1)).put("target_status", new JSONObject().put("id", 3))
                .put("during", new JSONObject().put("mandatory_fields", new JSONArray(mandatoryFields.split(","))));
        long added = addTransition(lifeCycleId, transition);
        // The request is pointed at the template only after the transition exists, and the
        // transition's id is returned for execute_transition.
        MailServerOnLoopback.update("UPDATE WorkOrder SET TEMPLATEID = ? WHERE WORKORDERID = ?", template, id);
        return added;
    }

    private static long addTransition(long lifeCycleId, JSONObject transition) throws Exception {
        // Adding a transition must answer 201, and the new transition's id is read from the
        // response.
        Response added = TestServer.api("administrator", "POST", "request_lifecycles/" + lifeCycleId + "/transitions", new JSONObject().put("transition", transition));
        assertEquals(201, added.status, added.body);
        return added.json().getJSONObject("transition").getLong("id");
    }

    private static long template(long id) throws Exception {
        return TestServer.api("administrator", "GET", "requests/" + id, null).json().getJSONObject("request").getJSONObject("template").getLong("id");
    }

    private static long lifeCycleOf(long template) throws Exception {
        // Reads the life cycle id from the template as the API returns it, which is how tests find
        // the life cycle that lifeCycle created.
        return TestServer.api("administrator", "GET", "request_templates/" + template, null).json().getJSONObject("request_template").getJSONObject("lifecycle").getLong("id");
    }

    private static long status(long id) throws Exception {
        return TestServer.api("administrator", "GET", "requests/" + id, null).json().getJSONObject("request").getJSONObject("status").getLong("id");
    }
}
