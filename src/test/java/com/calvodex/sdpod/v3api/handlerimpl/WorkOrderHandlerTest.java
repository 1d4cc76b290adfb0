/*
 * End-to-end tests of the version 3 request API. Each test drives the running test server over
 * HTTP through TestServer.api, often puts rows straight into the database through TestRows or the
 * local sql helper, and then checks both the JSON answers and the tables those answers wrote. All
 * tests share one database, so each keeps its data apart by using ids of requests it adds itself
 * and names made unique with System.nanoTime. addRequest and status shorten the two steps repeated
 * most: adding a plain request, and reaching the response_status object of an answer. Most calls
 * are made as administrator; guest is the caller without rights, or the requester whose view is
 * checked.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.adventnet.servicedesk.server.TestRows.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class WorkOrderHandlerTest {

    /**
     * Adds a request that has only a subject and returns the id the server gave it. The 201 check
     * comes first, so a failed add stops the calling test here with the response body as its
     * message, instead of failing later on a missing id.
     */
    private static long addRequest(String subject) throws Exception {
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject)));
        assertEquals(201, added.status, added.body);
        return added.json().getJSONObject("request").getLong("id");
    }

    /**
     * Gives back the response_status object that error and warning answers carry. Callers then
     * read messages[0] for its status_code, so a test only passes when the answer has at least one
     * message.
     */
    private static JSONObject status(Response response) {
        return response.json().getJSONObject("response_status");
    }

    // The template's tasks and the link between them come with a request added on it.
    @Test
    void requestAddedOnATemplateGetsItsTasks() throws Exception {
        // The returned port is not used here. The call comes before any row is written through
        // TestRows, as it does in the other tests that seed rows directly.
        TestServer.port();
        // The nanoTime suffix keeps the template name distinct from templates added by earlier
        // runs in the same database. Both trigger flags are false, and the test still expects the
        // tasks to be copied when the request is added.
        long template = TestRows.add("RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", "New starter " + System.nanoTime(), "STATUS", "ACTIVE", "TRIGGERTASKONCREATE", false, "TRIGGERTASKONAPPROVE", false);
        TestRows.addRow("RequestTemplate_Fields", "TEMPLATEID", template, "STATUSID", 1L);
        long laptop = TestRows.add("TaskTemplateDetails", "TEMPLATEID", "TITLE", "Order the laptop", "ENTITY", "request");
        long account = TestRows.add("TaskTemplateDetails", "TEMPLATEID", "TITLE", "Open the account", "ENTITY", "request");
        // Each mapping ties the request template to one task template. TASKINDEX gives the order:
        // laptop first, account second. The mapping ids returned here, not the task template ids,
        // are the ends of the dependency row below.
        long first = TestRows.add("RequestTaskTemplate", "MAPPINGID", "REQTEMPLATEID", template, "TEMPLATEID", laptop, "TASKINDEX", 1L, "HASPROPERTIES", false);
        long second = TestRows.add("RequestTaskTemplate", "MAPPINGID", "REQTEMPLATEID", template, "TEMPLATEID", account, "TASKINDEX", 2L, "HASPROPERTIES", false);
        // One dependency from the first mapping to the second. After the add it must show up as
        // exactly one Task_Dependencies row joined to the new request's tasks.
        TestRows.addRow("Temp_TaskDependencies", "TASKID", first, "CHILD_TASKID", second);

        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "New starter").put("template", new JSONObject().put("id", template))));
        assertEquals(201, added.status, added.body);
        long id = added.json().getJSONObject("request").getLong("id");
        // Two mappings give two tasks. The dependency count is checked through the join because
        // Task_Dependencies has no request column of its own.
        assertEquals(2, count("SELECT COUNT(*) FROM WorkOrderToTaskDetails WHERE WORKORDERID = ?", id));
        assertEquals(1, count("SELECT COUNT(*) FROM Task_Dependencies INNER JOIN WorkOrderToTaskDetails ON WorkOrderToTaskDetails.TASKID = Task_Dependencies.TASKID WHERE WORKORDERID = ?", id));
        // Control case: a request added without a template gets no task rows.
        assertEquals(0, count("SELECT COUNT(*) FROM WorkOrderToTaskDetails WHERE WORKORDERID = ?", addRequest("No template tasks")));
    }

    @Test
    void requestIsAddedReadListedAndEdited() throws Exception {
        // email_to and email_cc are sent as arrays of addresses. Only email_cc is read back below.
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Printer is jammed")
                .put("email_to", new JSONArray().put("help@localhost")).put("email_cc", new JSONArray().put("boss@localhost"))));
        assertEquals(201, added.status, added.body);
        long id = added.json().getJSONObject("request").getLong("id");

        Response read = TestServer.api("administrator", "GET", "requests/" + id, null);
        assertEquals("Printer is jammed", read.json().getJSONObject("request").getString("subject"), read.body);
        // The whole array is compared as its JSON text, so an extra address or a bare string in
        // place of a one-element array would fail.
        assertEquals("[\"boss@localhost\"]", read.json().getJSONObject("request").getJSONArray("email_cc").toString(), read.body);

        Response edited = TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("subject", "Printer fixed?")));
        assertEquals(200, edited.status, edited.body);

        // The list is asked for with row_count 10, and the assertion looks only at row 0. The test
        // therefore relies on the list's order putting the request just edited first.
        Response list = TestServer.api("administrator", "GET", "requests", new JSONObject().put("list_info", new JSONObject().put("row_count", 10)));
        assertEquals("Printer fixed?", list.json().getJSONArray("requests").getJSONObject(0).getString("subject"), list.body);
    }

    // A request moved to a service template becomes a service request.
    @Test
    void requestMovedToAServiceTemplateIsAServiceRequest() throws Exception {
        TestServer.port();
        // IS_CATALOG_TEMPLATE true and a PARENT_SERVICE taken from a newly added ServiceDefinition
        // row make this a service template. The service name gets its own nanoTime suffix so that
        // it is unique as well.
        long template = TestRows.add("RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", "Headset " + System.nanoTime(), "STATUS", "ACTIVE", "ISDELETED", false, "IS_CATALOG_TEMPLATE", true,
                "PARENT_SERVICE", TestRows.add("ServiceDefinition", "SERVICEID", "NAME", "Headsets " + System.nanoTime()));
        TestRows.addRow("RequestTemplate_Fields", "TEMPLATEID", template, "STATUSID", 1L);
        // The support group is made through the API rather than as a raw row, and only its id is
        // kept. The move below sends that id in the same body as the new template.
        long group = TestServer.api("administrator", "POST", "support_groups", new JSONObject().put("support_group", new JSONObject().put("name", "Headset desk " + System.nanoTime())))
                .json().getJSONObject("support_group").getLong("id");
        // a field the old template has and the new one doesn't is kept when the edit gives it
        Response moved = TestServer.api("administrator", "PUT", "requests/" + addRequest("Headset for Bo"), new JSONObject().put("request", new JSONObject().put("template", new JSONObject().put("id", template))
                .put("group", new JSONObject().put("id", group))));
        // Both the new kind of request and the group sent in the same edit are read from the PUT's
        // own answer, not from a later GET.
        assertTrue(moved.json().getJSONObject("request").getBoolean("is_service_request"), moved.body);
        assertEquals(group, moved.json().getJSONObject("request").getJSONObject("group").getLong("id"), moved.body);
    }

    // With urgency and impact the matrix gives the priority; a pair not in the matrix leaves it as it is.
    @Test
    void priorityComesFromTheMatrix() throws Exception {
        TestServer.port();
        // The new MATRIXID is one above the highest one present, or 1 when the table is empty,
        // because COALESCE turns the null MAX into 0 and 0 + 1 = 1. The row maps impact 4 with
        // urgency 4 to priority 4, which is the pair the first request sends.
        sql("INSERT INTO PriorityMatrix (MATRIXID, IMPACTID, URGENCYID, PRIORITYID) SELECT COALESCE(MAX(MATRIXID), 0) + 1, 4, 4, 4 FROM PriorityMatrix");
        Response inMatrix = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Core switch down")
                .put("urgency", new JSONObject().put("id", 4)).put("impact", new JSONObject().put("id", 4))));
        // The priority is read from the add's answer by name. The request itself sent only urgency
        // and impact, so this name can only have come from the matrix row.
        assertEquals("High", inMatrix.json().getJSONObject("request").getJSONObject("priority").getString("name"), inMatrix.body);
        // Urgency 2 with impact 1 is a pair the test does not put into the matrix. Only the status
        // of the add is asserted, so a missing pair must not make the add fail.
        Response notInMatrix = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Mouse sticky")
                .put("urgency", new JSONObject().put("id", 2)).put("impact", new JSONObject().put("id", 1))));
        assertEquals(201, notInMatrix.status, notInMatrix.body);
    }

    // A request added on hold has its clock stopped in its history; one with a long description keeps it whole.
    @Test
    void requestIsAddedOnHoldWithALongDescription() throws Exception {
        // "Paper jam. " is 11 characters, so 100 repeats give 1100 characters. Reading the
        // description back unchanged shows the text was stored whole.
        String description = "Paper jam. ".repeat(100);
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Waiting for toner")
                .put("status", new JSONObject().put("name", "On Hold")).put("description", description)));
        assertEquals(201, added.status, added.body);
        long id = added.json().getJSONObject("request").getLong("id");
        // Adding the request straight into On Hold must write exactly one STOPTIMER row for it,
        // not zero and not a duplicate.
        assertEquals(1, count("SELECT COUNT(*) FROM WorkOrderHistory WHERE WORKORDERID = ? AND OPERATION = 'STOPTIMER'", id));
        assertEquals(description, TestServer.api("administrator", "GET", "requests/" + id, null).json().getJSONObject("request").getString("description"));
    }

    // The v3 history names a request's lookups as the history page does (its rows keep their ids), a group change as the
    // group, and the clock's stop as the add's STOPTIMER entry: "<user>, <status>".
    @Test
    void historyNamesTheLookupsOfTheRequest() throws Exception {
        TestServer.port();
        String group = "Desktop Team " + System.nanoTime();
        // The queue row is added directly, and its id is later sent as the group. Its unique name
        // is what the group diff must show.
        long queue = TestRows.add("QueueDefinition", "QUEUEID", "QUEUENAME", group, "ISDELETED", false, "SITEID", 1L);
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Printer jams on floor 2")
                .put("priority", new JSONObject().put("id", "2")).put("requester", new JSONObject().put("id", "3"))));
        long id = added.json().getJSONObject("request").getLong("id");
        Response edited = TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("priority", new JSONObject().put("id", "4"))
                .put("status", new JSONObject().put("id", "2")).put("technician", new JSONObject().put("id", "2")).put("group", new JSONObject().put("id", String.valueOf(queue)))));
        assertEquals(200, edited.status, edited.body);
        JSONArray history = TestServer.api("administrator", "GET", "requests/" + id + "/history", null).json().getJSONArray("history");
        // Keyed by field name. A later history entry that touches the same field replaces the
        // earlier text, so each key ends up holding that field's last change as "previous ->
        // current".
        JSONObject diffs = new JSONObject();
        String stop = null;
        for (int i = 0; i < history.length(); i++) {
            JSONArray diff = history.getJSONObject(i).getJSONArray("diff");
            for (int j = 0; j < diff.length(); j++) {
                // opt returns null for a missing previous or current value, and string
                // concatenation turns that into the text "null". That is why the expected
                // technician and group changes begin with "null -> ".
                diffs.put(diff.getJSONObject(j).getJSONObject("field").getString("name"), diff.getJSONObject(j).opt("previous_value") + " -> " + diff.getJSONObject(j).opt("current_value"));
            }
            // Keeps the description of the last STOPTIMER entry seen, and leaves stop as it was
            // for every other operation. If no such entry exists, stop stays null and the final
            // assertion fails.
            stop = "STOPTIMER".equals(history.getJSONObject(i).getString("operation")) ? history.getJSONObject(i).getString("description") : stop;
        }
        assertEquals("Normal -> High", diffs.opt("priority"), diffs.toString());
        assertEquals("Open -> On Hold", diffs.opt("status"), diffs.toString());
        assertEquals("null -> administrator", diffs.opt("technician"), diffs.toString());
        assertEquals("null -> " + group, diffs.opt("group"), diffs.toString());
        assertEquals("System, Onhold", stop, history.toString());
    }

    @Test
    void groupByOverTenFieldsIsRejected() throws Exception {
        JSONArray groupBy = new JSONArray();
        // Eleven fields in total, one more than the limit of 10 named in the expected message.
        for (String field : new String[] {"status", "priority", "technician", "group", "site", "category", "subcategory", "item", "level", "mode", "urgency"}) {
            groupBy.put(field);
        }
        Response list = TestServer.api("administrator", "GET", "requests", new JSONObject().put("list_info", new JSONObject().put("group_by", groupBy)));
        // The rejection arrives as the first message of response_status, not only as an HTTP
        // status. The test checks both its code and its exact text.
        JSONObject message = status(list).getJSONArray("messages").getJSONObject(0);
        assertEquals(4001, message.getInt("status_code"), list.body);
        assertEquals("You can add only 10 fields to group_by.", message.getString("message"), list.body);
    }

    @Test
    void readOfMergedRequestPointsToItsParent() throws Exception {
        long parent = addRequest("Mail is slow");
        // The child carries a description, so that after the merge the text can be searched for in
        // the conversation tables.
        long child = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Mail is slow again")
                .put("description", "Tray 2 jams every morning"))).json().getJSONObject("request").getLong("id");
        // The merge is a PUT on the parent that lists the children to fold in. Here there is one
        // child, given by id.
        Response merged = TestServer.api("administrator", "PUT", "requests/" + parent + "/merge_requests",
                new JSONObject().put("merge_requests", new JSONArray().put(new JSONObject().put("id", child))));
        assertEquals(200, merged.status, merged.body);
        // its description kept with the conversation, which a split reads back, and the merge in the parent's history
        assertEquals(1, count("SELECT COUNT(*) FROM ConversationDescription d JOIN Conversation c ON c.CONVERSATIONID = d.CONVERSATIONID"
                + " WHERE d.DESCRIPTION LIKE '%Tray 2 jams every morning%' AND c.CHILD_WOID = ?", child));
        // Two rows are expected on the parent, one for each of the two operation names in the IN
        // list.
        assertEquals(2, count("SELECT COUNT(*) FROM WorkOrderHistory WHERE OPERATION IN ('MERGE', 'MERGEWITH') AND WORKORDERID = ?", parent));

        // Reading the merged child does not return the request. It returns message 4007, which
        // carries parent_request with the parent's id.
        Response read = TestServer.api("administrator", "GET", "requests/" + child, null);
        JSONObject message = status(read).getJSONArray("messages").getJSONObject(0);
        assertEquals(4007, message.getInt("status_code"), read.body);
        assertEquals(parent, message.getJSONObject("parent_request").getLong("id"), read.body);
        assertTrue(message.has("message"), read.body);
    }

    @Test
    void resolutionAttachmentCannotBeDeleted() throws Exception {
        long id = addRequest("Screen flickers");
        // The attachment row and its link to the request go in through SQL with the fixed id
        // 91020. That same id is then used in the DELETE path.
        sql("INSERT INTO SDeskAttachment (ATTACHMENTID, ATTACHMENTNAME, ATTACHMENTSIZE) VALUES (91020, 'driver-fix.txt', 10)",
                "INSERT INTO WoResolutionAttachment (WORKORDERID, ATTACHMENTID) VALUES (" + id + ", 91020)");
        Response deleted = TestServer.api("administrator", "DELETE", "requests/" + id + "/resolution_attachments/91020", null);
        // The delete is refused with message code 4007. The listing that follows shows that the
        // file is still linked to the request.
        assertEquals(4007, status(deleted).getJSONArray("messages").getJSONObject(0).getInt("status_code"), deleted.body);
        Response kept = TestServer.api("administrator", "GET", "requests/" + id + "/resolution_attachments", null);
        assertEquals("driver-fix.txt", kept.json().getJSONArray("resolution_attachments").getJSONObject(0).getString("name"), kept.body);
    }

    @Test
    void pickupMakesCallerTheTechnician() throws Exception {
        long id = addRequest("Need a new mouse");
        // The pickup is sent with no body. The caller, administrator here, is the only input.
        Response picked = TestServer.api("administrator", "PUT", "requests/" + id + "/pickup", null);
        assertEquals(200, picked.status, picked.body);

        Response read = TestServer.api("administrator", "GET", "requests/" + id, null);
        // The name is compared in lower case, so the test does not depend on how the user's
        // display name is capitalised.
        assertEquals("administrator", read.json().getJSONObject("request").getJSONObject("technician").getString("name").toLowerCase(), read.body);
    }

    @Test
    void closeThenReopenMovesTheStatus() throws Exception {
        long id = addRequest("Badge reader broken");
        Response closed = TestServer.api("administrator", "PUT", "requests/" + id + "/close", null);
        assertEquals(200, closed.status, closed.body);
        Response read = TestServer.api("administrator", "GET", "requests/" + id, null);
        assertEquals("Closed", read.json().getJSONObject("request").getJSONObject("status").getString("name"), read.body);
        // Closing must also fill resolved_time. has checks that the key exists and isNull rejects
        // a JSON null, and both are needed for this to pass.
        assertTrue(read.json().getJSONObject("request").has("resolved_time") && !read.json().getJSONObject("request").isNull("resolved_time"), read.body);

        Response reopened = TestServer.api("administrator", "PUT", "requests/" + id + "/reopen", null);
        assertEquals(200, reopened.status, reopened.body);
        read = TestServer.api("administrator", "GET", "requests/" + id, null);
        assertEquals("Open", read.json().getJSONObject("request").getJSONObject("status").getString("name"), read.body);
        // After the reopen the status is Open again, and is_reopened marks that the request had
        // been closed before.
        assertEquals(true, read.json().getJSONObject("request").getBoolean("is_reopened"), read.body);
    }

    // The comments given with a status change describe it in the history.
    @Test
    void statusChangeCommentsDescribeTheChange() throws Exception {
        long id = addRequest("Toner order late");
        Response edited = TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request",
                new JSONObject().put("status", new JSONObject().put("id", 2)).put("status_change_comments", "waiting for vendor")));
        assertEquals(200, edited.status, edited.body);
        assertEquals(1, count("SELECT COUNT(*) FROM WorkOrderHistory WHERE WORKORDERID = ? AND DESCRIPTION = 'waiting for vendor'", id));
    }

    // Resolving through an edit sets the resolved time only; closing after it sets the completed time and keeps the resolved one.
    @Test
    void resolveThenCloseByEditsSetTheirTimes() throws Exception {
        long id = addRequest("Keyboard keys stuck");
        // The answer of each PUT is used directly. resolved is kept so its resolved_time can be
        // compared with the one in the answer after closing.
        JSONObject resolved = TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("status", new JSONObject().put("name", "Resolved")))).json().getJSONObject("request");
        assertTrue(resolved.isNull("completed_time") && !resolved.isNull("resolved_time"), resolved.toString());
        JSONObject closed = TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("status", new JSONObject().put("name", "Closed")))).json().getJSONObject("request");
        assertTrue(!closed.isNull("completed_time"), closed.toString());
        // The value strings must match exactly, so closing must not write a new resolved time over
        // the old one.
        assertEquals(resolved.getJSONObject("resolved_time").getString("value"), closed.getJSONObject("resolved_time").getString("value"), closed.toString());
    }

    // a list under the filter of open requests leaves a closed request out
    @Test
    void openFilterLeavesClosedRequestsOut() throws Exception {
        // Both requests share this nanoTime subject, and search_fields narrows every list below to
        // just these two.
        String subject = "Door sticks " + System.nanoTime();
        long open = addRequest(subject);
        long closed = addRequest(subject);
        assertEquals(200, TestServer.api("administrator", "PUT", "requests/" + closed + "/close", null).status);
        Response list = TestServer.api("administrator", "GET", "requests", new JSONObject().put("list_info", new JSONObject()
                .put("filter_by", new JSONObject().put("name", "Open_System")).put("search_fields", new JSONObject().put("subject", subject))));
        JSONArray rows = list.json().getJSONArray("requests");
        assertEquals(1, rows.length(), list.body);
        assertEquals(open, rows.getJSONObject(0).getLong("id"), list.body);
        // a saved filter by its id: its criteria JSON (here the closed ones)
        long saved = TestRows.add("CustomFilterDetails", "FILTERID", "FILTERMODULE", "request", "HELPDESKID", 1L, "INTERNALNAME", "Closed_" + subject, "CRITERIAJSON", "[{\"field\": \"status.name\", \"condition\": \"is\", \"values\": [\"Closed\"]}]");
        list = TestServer.api("administrator", "GET", "requests", new JSONObject().put("list_info", new JSONObject()
                .put("filter_by", new JSONObject().put("id", saved)).put("search_fields", new JSONObject().put("subject", subject))));
        rows = list.json().getJSONArray("requests");
        assertEquals(1, rows.length(), list.body);
        assertEquals(closed, rows.getJSONObject(0).getLong("id"), list.body);
        // another module's saved filter, by its id, narrows nothing
        long change = TestRows.add("CustomFilterDetails", "FILTERID", "FILTERMODULE", "change", "HELPDESKID", 1L, "INTERNALNAME", "Closed_changes_" + subject, "CRITERIAJSON", "[{\"field\": \"status.name\", \"condition\": \"is\", \"values\": [\"Closed\"]}]");
        assertEquals(2, TestServer.api("administrator", "GET", "requests", new JSONObject().put("list_info", new JSONObject().put("filter_by", new JSONObject().put("id", change))
                .put("search_fields", new JSONObject().put("subject", subject)))).json().getJSONArray("requests").length());
    }

    @Test
    void failureInsideAnOperationIsInternal() throws Exception {
        long id = addRequest("Projector bulb gone");
        // assign with nothing to assign fails inside the operation, which answers 4004
        Response assigned = TestServer.api("administrator", "PUT", "requests/" + id + "/assign", new JSONObject().put("request", new JSONObject()));
        assertEquals(4004, status(assigned).getJSONArray("messages").getJSONObject(0).getInt("status_code"), assigned.body);
    }

    @Test
    void moveByUserWithoutRightsIsUnauthorised() throws Exception {
        long id = addRequest("Laptop battery swollen");
        // guest moves the request with site set to JSON null. The expected 4002 comes from the
        // caller's rights, before the move itself matters.
        Response moved = TestServer.api("guest", "PUT", "requests/" + id + "/move", new JSONObject().put("request", new JSONObject().put("site", JSONObject.NULL)));
        assertEquals(4002, status(moved).getJSONArray("messages").getJSONObject(0).getInt("status_code"), moved.body);
    }

    @Test
    void linkedRequestsAreListed() throws Exception {
        long id = addRequest("Network down floor 2");
        long other = addRequest("Network down floor 3");
        // Each link entry names the other request under linked_request. The comments text comes
        // back later in both requests' history.
        Response linked = TestServer.api("administrator", "POST", "requests/" + id + "/link_requests",
                new JSONObject().put("link_requests", new JSONArray().put(new JSONObject().put("linked_request", new JSONObject().put("id", other)).put("comments", "same switch"))));
        assertEquals(201, linked.status, linked.body);

        Response list = TestServer.api("administrator", "GET", "requests/" + id + "/link_requests", null);
        JSONArray links = list.json().getJSONArray("link_requests");
        assertEquals(1, links.length(), list.body);
        // Listing from the first request shows the other request as its only link.
        assertEquals(other, links.getJSONObject(0).getJSONObject("linked_request").getLong("id"), list.body);
        // linked again from a third request, it leaves this one without linked requests
        long third = addRequest("Network down floor 4");
        // The answer of this link is not checked. The has_linked_requests read that follows is
        // what shows its effect on the first request.
        TestServer.api("administrator", "POST", "requests/" + third + "/link_requests",
                new JSONObject().put("link_requests", new JSONArray().put(new JSONObject().put("linked_request", new JSONObject().put("id", other)))));
        assertFalse(TestServer.api("administrator", "GET", "requests/" + id, null).json().getJSONObject("request").getBoolean("has_linked_requests"));
        // The first link is made again with the same comment, so that the delete below has a link
        // to remove and both histories get link and delink rows.
        TestServer.api("administrator", "POST", "requests/" + id + "/link_requests",
                new JSONObject().put("link_requests", new JSONArray().put(new JSONObject().put("linked_request", new JSONObject().put("id", other)).put("comments", "same switch"))));

        // linking and unlinking are in both requests' histories: the linked one is linked to this one, this one from it
        TestServer.api("administrator", "DELETE", "requests/" + id + "/link_requests",
                new JSONObject().put("link_requests", new JSONArray().put(new JSONObject().put("linked_request", new JSONObject().put("id", other)))));
        String history = TestServer.api("administrator", "GET", "requests/" + id + "/history", null).body;
        // The checks are plain substring checks on the raw response body. The operation checks
        // need the JSON to be written with no space after the colon.
        assertTrue(history.contains("Request ID " + other + " COMMENTS :same switch") && history.contains("\"operation\":\"LINKREQUESTFROM\"") && history.contains("\"operation\":\"DELINKREQUESTFROM\""), history);
        history = TestServer.api("administrator", "GET", "requests/" + other + "/history", null).body;
        assertTrue(history.contains("Request ID " + id + " COMMENTS :same switch") && history.contains("\"operation\":\"LINKREQUESTTO\"") && history.contains("\"operation\":\"DELINKREQUESTTO\""), history);
    }

    @Test
    void resolutionIsSavedAndCopiedToLinkedRequests() throws Exception {
        long id = addRequest("VPN drops every hour");
        long other = addRequest("VPN drops for me too");
        TestServer.api("administrator", "POST", "requests/" + id + "/link_requests",
                new JSONObject().put("link_requests", new JSONArray().put(new JSONObject().put("linked_request", new JSONObject().put("id", other)))));

        // add_to_linked_requests sits inside the resolution object, and the resolution must then
        // be readable on both requests.
        Response added = TestServer.api("administrator", "POST", "requests/" + id + "/resolutions",
                new JSONObject().put("resolution", new JSONObject().put("content", "Gateway restarted").put("add_to_linked_requests", true)));
        assertEquals(201, added.status, added.body);
        Response read = TestServer.api("administrator", "GET", "requests/" + id + "/resolutions", null);
        assertEquals("Gateway restarted", read.json().getJSONObject("resolution").getString("content"), read.body);
        Response linkedRead = TestServer.api("administrator", "GET", "requests/" + other + "/resolutions", null);
        assertEquals("Gateway restarted", linkedRead.json().getJSONObject("resolution").getString("content"), linkedRead.body);

        Response edited = TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request",
                new JSONObject().put("resolution", new JSONObject().put("content", "Gateway firmware updated")).put("add_to_linked_request", true)));
        assertEquals(200, edited.status, edited.body);
        Response copied = TestServer.api("administrator", "GET", "requests/" + other, null);
        // The copy is checked through the plain GET of the linked request, not through its
        // resolutions endpoint.
        assertEquals("Gateway firmware updated", copied.json().getJSONObject("request").getJSONObject("resolution").getString("content"), copied.body);
    }

    // A description edit, a first resolution and the resolution's update through its operation are in the history with their values.
    @Test
    void descriptionAndResolutionEditsAreInTheHistory() throws Exception {
        long id = addRequest("Docking station 88909");
        TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("description", "Screens stay dark")));
        TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("resolution", new JSONObject().put("content", "Cable replaced"))));
        TestServer.api("administrator", "POST", "requests/" + id + "/resolutions", new JSONObject().put("resolution", new JSONObject().put("content", "Dock replaced")));
        // The shared start of the count query. Each assertion adds the operation, column and
        // values that one history row must match.
        String diff = "SELECT COUNT(*) FROM WorkOrderHistoryDiff d JOIN WorkOrderHistory h ON h.HISTORYID = d.HISTORYID WHERE h.WORKORDERID = ? AND ";
        assertEquals(1, count(diff + "h.OPERATION = 'UPDATE' AND d.COLUMNNAME = 'FULLDESCRIPTION' AND d.CURRENT_VALUE = 'Screens stay dark'", id));
        // PREV_VALUE IS NULL shows that the edit was recorded as the request's first resolution.
        assertEquals(1, count(diff + "h.OPERATION = 'UPDATE' AND d.COLUMNNAME = 'RESOLUTION' AND d.PREV_VALUE IS NULL AND d.CURRENT_VALUE = 'Cable replaced'", id));
        // The update through the resolutions endpoint is recorded under its own operation name,
        // RESOLUTION UPDATE. Its previous value is the text the edit had set.
        assertEquals(1, count(diff + "h.OPERATION = 'RESOLUTION UPDATE' AND d.COLUMNNAME = 'RESOLUTION' AND d.PREV_VALUE = 'Cable replaced' AND d.CURRENT_VALUE = 'Dock replaced'", id));
    }

    @Test
    void resolutionIsNotCopiedToAClosedLinkedRequest() throws Exception {
        long id = addRequest("Wi-Fi weak in hall");
        long closed = addRequest("Wi-Fi weak in hall again");
        TestServer.api("administrator", "POST", "requests/" + id + "/link_requests",
                new JSONObject().put("link_requests", new JSONArray().put(new JSONObject().put("linked_request", new JSONObject().put("id", closed)))));
        // The link is made while both requests are open. Only after that is the second one closed,
        // before the resolution is sent with the copy flag.
        TestServer.api("administrator", "PUT", "requests/" + closed + "/close", null);

        Response edited = TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request",
                new JSONObject().put("resolution", new JSONObject().put("content", "Access point moved")).put("add_to_linked_request", true)));
        // The edit still goes through, but its answer carries a message of type warning with code
        // 3000 for the linked request it skipped.
        JSONObject warning = status(edited).getJSONArray("messages").getJSONObject(0);
        assertEquals("warning", warning.getString("type"), edited.body);
        assertEquals(3000, warning.getInt("status_code"), edited.body);
        Response skipped = TestServer.api("administrator", "GET", "requests/" + closed + "/resolutions", null);
        // The closed request's resolution object is there, but its content is null, which shows
        // that nothing was copied into it.
        assertTrue(skipped.json().getJSONObject("resolution").isNull("content"), skipped.body);
    }

    @Test
    void approvalSubmissionNeedsApprovalRights() throws Exception {
        long id = addRequest("Software licence needed");
        Response submitted = TestServer.api("guest", "POST", "requests/" + id + "/submit_for_approval",
                new JSONObject().put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", 1)))));
        assertEquals(4002, status(submitted).getJSONArray("messages").getJSONObject(0).getInt("status_code"), submitted.body);
    }

    @Test
    void statusMandatoryFieldsAreGivenPerStatus() throws Exception {
        long id = addRequest("Desk phone dead");
        // a template whose life cycle asks for a worklog and a resolution on the way from Open to Resolved
        sql("INSERT INTO RequestTemplate_List (TEMPLATEID, TEMPLATENAME, STATUS, ISDELETED) VALUES (91001, 'Phone faults', 'ACTIVE', FALSE)",
                "INSERT INTO RequestTemplate_Fields (TEMPLATEID, SITEID, STATUSID) VALUES (91001, NULL, 1)",
                "INSERT INTO Lifecycle (LIFECYCLEID, ISENABLED, NAME) VALUES (91001, TRUE, 'Phone repair')",
                "INSERT INTO Lifecycle_Template_Map (TEMPLATEID, LIFECYCLEID) VALUES (91001, 91001)",
                "INSERT INTO Transition (TRANSITIONID, NAME, SOURCE_STATUSID, TARGET_STATUSID) VALUES (91001, 'Repair done', 1, 3)",
                "INSERT INTO Lifecycle_Transition_Map (LIFECYCLEID, TRANSITIONID) VALUES (91001, 91001)",
                "INSERT INTO Transition_Mandatefields (TRANSITIONID, MANDATORY_FIELDS) VALUES (91001, 'worklog,resolution')",
                "UPDATE WorkOrder SET TEMPLATEID = 91001 WHERE WORKORDERID = " + id);

        Response fields = TestServer.api("administrator", "GET", "requests/" + id + "/status_mandatory_fields", null);
        // The answer is keyed by target status id. The transition's TARGET_STATUSID is 3, so its
        // fields sit under "3".
        JSONObject toResolved = fields.json().getJSONObject("status_mandatory_fields").getJSONObject("3");
        assertEquals(false, toResolved.getBoolean("worklog"), fields.body);
        // The resolution field is described by an object that has a form_name, while worklog is
        // read as a plain boolean.
        assertEquals("resolution", toResolved.getJSONObject("resolution").getString("form_name"), fields.body);
    }

    // A file in a multipart body sent to /requests/{id}/upload becomes an attachment of the request,
    // listed under its attachments, written in its history and shown with the request.
    @Test
    void uploadedFileIsAnAttachmentOfTheRequest() throws Exception {
        long id = addRequest("Scanner needs a driver");
        // The connection is built by hand so the test controls the exact multipart bytes. The
        // second file later goes through TestServer.upload instead.
        HttpURLConnection upload = (HttpURLConnection) new URL("http://localhost:" + TestServer.port() + "/api/v3/requests/" + id + "/upload").openConnection();
        upload.setRequestMethod("PUT");
        upload.setDoOutput(true);
        // Basic authentication: the user name followed by a colon, Base64-encoded as that scheme
        // requires.
        upload.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:".getBytes(StandardCharsets.UTF_8)));
        upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=part905");
        try (OutputStream out = upload.getOutputStream()) {
            // One part under the boundary part905, with a text file named driver.txt. The CRLF
            // before the closing --part905-- belongs to the delimiter, so the file's content is
            // "version 2", 9 bytes.
            out.write(("--part905\r\nContent-Disposition: form-data; name=\"filename\"; filename=\"driver.txt\"\r\nContent-Type: text/plain\r\n\r\n"
                    + "version 2\r\n--part905--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, upload.getResponseCode());
        Response listed = TestServer.api("administrator", "GET", "requests/" + id + "/attachments", null);
        JSONArray attachments = listed.json().getJSONArray("attachments");
        assertEquals(1, attachments.length(), listed.body);
        assertEquals("driver.txt", attachments.getJSONObject(0).getString("name"), listed.body);
        // 9 is the length of "version 2", the part content described at the write above.
        assertEquals(9, attachments.getJSONObject(0).getLong("size"), listed.body);
        // Exactly one history diff row on the ATTACHMENT column must be written for this upload.
        assertEquals(1, TestRows.count("SELECT COUNT(*) FROM WorkOrderHistory h JOIN WorkOrderHistoryDiff d ON d.HISTORYID = h.HISTORYID WHERE h.WORKORDERID = ? AND d.COLUMNNAME = 'ATTACHMENT'", id));
        // with a second file the request itself shows both, also after an edit of another field
        TestServer.upload("administrator", "requests/" + id + "/upload", "readme.txt", "unzip first");
        // An edit of a field other than the attachments, after which the request must still show
        // both files.
        TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("subject", "Scanner needs its driver")));
        Response read = TestServer.api("administrator", "GET", "requests/" + id, null);
        JSONArray shown = read.json().getJSONObject("request").getJSONArray("attachments");
        assertEquals(2, shown.length(), read.body);
        // The second file is expected at index 1, so the attachments are listed in the order they
        // were added.
        assertEquals("readme.txt", shown.getJSONObject(1).getString("name"), read.body);
        // with both deleted the request reads with none; one added under it shows again
        for (int i = 0; i < shown.length(); i++) {
            // Each attachment is deleted by the id read from the request itself, and each delete
            // must answer 200.
            assertEquals(200, TestServer.api("administrator", "DELETE", "requests/" + id + "/attachments/" + shown.getJSONObject(i).getString("id"), null).status);
        }
        read = TestServer.api("administrator", "GET", "requests/" + id, null);
        assertEquals(false, read.json().getJSONObject("request").getBoolean("has_attachments"), read.body);
        // An attachment added through the attachments endpoint with a name and file_path, not by
        // upload. The answer is not checked; the read below shows whether it took effect.
        TestServer.api("administrator", "POST", "requests/" + id + "/attachments", new JSONObject().put("attachment", new JSONObject().put("name", "notes.txt").put("file_path", "notes.txt")));
        read = TestServer.api("administrator", "GET", "requests/" + id, null);
        assertEquals("notes.txt", read.json().getJSONObject("request").getJSONArray("attachments").getJSONObject(0).getString("name"), read.body);
    }

    @Test
    void closeKeepsTheClosureInfoGiven() throws Exception {
        long id = addRequest("Monitor cable loose");
        // The closure code is added as a row first, so that the close below can name it.
        TestRows.add("RequestClosureCode", "CLOSURECODEID", "NAME", "Fixed on site");
        Response closed = TestServer.api("administrator", "PUT", "requests/" + id + "/close", new JSONObject().put("request", new JSONObject().put("closure_info",
                new JSONObject().put("closure_code", new JSONObject().put("name", "Fixed on site")).put("closure_comments", "Cable reseated").put("requester_ack_resolution", true))));
        assertEquals(200, closed.status, closed.body);
        Response read = TestServer.api("administrator", "GET", "requests/" + id, null);
        JSONObject closureInfo = read.json().getJSONObject("request").getJSONObject("closure_info");
        assertEquals("Cable reseated", closureInfo.getString("closure_comments"), read.body);
        assertEquals("Fixed on site", closureInfo.getJSONObject("closure_code").getString("name"), read.body);
        // stored as YES, shown by a single GET as a boolean
        assertEquals(Boolean.TRUE, closureInfo.get("requester_ack_resolution"), read.body);
        // the requester is shown neither the closure comments nor the closure code
        TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("requester", new JSONObject().put("id", 3))));
        Response requester = TestServer.api("guest", "GET", "requests/" + id, null);
        JSONObject shown = requester.json().getJSONObject("request").getJSONObject("closure_info");
        // Both keys must be absent. A null value would still count as present to has and would
        // fail the test.
        assertEquals(false, shown.has("closure_comments") || shown.has("closure_code"), requester.body);
    }

    @Test
    void requesterGivenByNameIsTheExistingUser() throws Exception {
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request",
                new JSONObject().put("subject", "Badge not working").put("requester", new JSONObject().put("name", "guest"))));
        // Giving the requester by the name guest must resolve to the existing user with id 3.
        assertEquals(3, added.json().getJSONObject("request").getJSONObject("requester").getLong("id"), added.body);
        // Exactly one user named guest must exist after the add, so the add must not create a
        // second user with that name.
        assertEquals(1, TestRows.count("SELECT COUNT(*) FROM AaaUser WHERE FIRST_NAME = 'guest' AND USER_ID > ?", 0));
    }

    @Test
    void checklistsAreAssociatedToTheRequest() throws Exception {
        long id = addRequest("New starter kit");
        // The checklist is given only by name. The listing must then show that name first.
        Response associated = TestServer.api("administrator", "POST", "requests/" + id + "/associate_checklists",
                new JSONObject().put("checklists", new JSONArray().put(new JSONObject().put("name", "Laptop handover"))));
        assertEquals(201, associated.status, associated.body);
        Response listed = TestServer.api("administrator", "GET", "requests/" + id + "/checklists", null);
        assertEquals("Laptop handover", listed.json().getJSONArray("checklists").getJSONObject(0).getString("name"), listed.body);
    }

    // A condition on a lookup's field (priority.name, status.name) is the condition the client gives, over all its values.
    @Test
    void lookupFieldCriteriaKeepTheirCondition() throws Exception {
        String subject = "Lookup criteria " + System.nanoTime();
        JSONObject ids = new JSONObject();
        for (String priority : new String[] {"High", "Low", "Normal"}) {
            Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject).put("priority", new JSONObject().put("name", priority))));
            assertEquals(201, added.status, added.body);
            ids.put(priority, added.json().getJSONObject("request").getLong("id"));
        }
        // Each row holds field, condition, value (a string or an array of names), and the
        // comma-separated priorities expected, where "" means none. "is" with "igh" or "pen"
        // matches no whole name. "contains igh" finds only High and "not contains igh" finds Low
        // and Normal. "is" with High and Low finds those two, and "is not" with them finds Normal.
        Object[][] cases = {
            {"priority.name", "is", "igh", ""}, {"status.name", "is", "pen", ""}, {"priority.name", "contains", "igh", "High"},
            {"priority.name", "not contains", "igh", "Low,Normal"}, {"priority.name", "is", new JSONArray().put("High").put("Low"), "High,Low"},
            {"priority.name", "is not", new JSONArray().put("High").put("Low"), "Normal"}};
        for (Object[] c : cases) {
            // The first criterion limits the list to this test's three requests by the shared
            // subject. The case's criterion is joined to it with AND. An array value is sent under
            // values, and a single one under value.
            JSONArray criteria = new JSONArray().put(new JSONObject().put("field", "subject").put("condition", "is").put("value", subject))
                    .put(new JSONObject().put("field", c[0]).put("condition", c[1]).put(c[2] instanceof JSONArray ? "values" : "value", c[2]).put("logical_operator", "AND"));
            Response list = TestServer.api("administrator", "GET", "requests", new JSONObject().put("list_info", new JSONObject().put("row_count", 10).put("search_criteria", criteria)));
            assertEquals(200, list.status, list.body);
            java.util.Set<Long> expected = new java.util.TreeSet<Long>(), found = new java.util.TreeSet<Long>();
            // An empty expectation gives an empty array, because splitting "" would give one empty
            // name, and that name has no id in ids.
            for (String priority : c[3].toString().isEmpty() ? new String[0] : c[3].toString().split(",")) {
                expected.add(ids.getLong(priority));
            }
            for (Object row : list.json().getJSONArray("requests")) {
                found.add(((JSONObject) row).getLong("id"));
            }
            // Both sides are sorted sets, so the list's order and any repeated ids do not affect
            // the comparison.
            assertEquals(expected, found, c[0] + " " + c[1] + " " + c[2] + ": " + list.body);
        }
    }

    /**
     * Runs the given statements in order on one Statement. try-with-resources closes both the
     * statement and the connection, even when a statement throws.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            for (String statement : statements) {
                // If a statement throws, the loop ends and the exception reaches the test. The
                // statements before it have already been sent.
                st.executeUpdate(statement);
            }
        }
    }
}
