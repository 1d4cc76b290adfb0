/*
 * Tests the approval levels of requests end to end through the REST API of a running TestServer,
 * calling as "administrator" or "guest". Small helpers build the fixtures: requests, users with a
 * mail address, level bodies and service templates with approval stages. The tests check the API's
 * status codes and JSON bodies, rows counted with TestRows, and mails caught by
 * MailServerOnLoopback. All tests share one database and its global configuration, so tests that
 * change a GlobalConfig value set it back afterwards, most of them in a finally block. Subjects
 * carry distinct numbers so that mail lookups by subject find only one test's mail.
 */
package com.calvodex.servicedesk.workorder.approval.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Across these tests user id 2 is the administrator, whose address is administrator@localhost, and
 * user id 3 is the guest. Each test raises its own requests through addRequest, so no test reads
 * another test's request.
 */
class RequestMLAHandlerTest {

    /**
     * Reads status_code from the first message under response_status; the tests call it only on
     * refused calls. If a body has no messages array, org.json throws a JSONException, so the test
     * fails with that exception rather than an assertion message.
     */
    private static int statusCode(Response response) {
        return response.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
    }

    /**
     * A level added by hand is refused in three cases: it carries a name, it has no approvals, or
     * the caller is the guest rather than the administrator.
     */
    @Test
    void clientLevelNeedsApprovalsAndNoName() throws Exception {
        // No requester is given, so the request keeps whatever requester the server assigns to the
        // administrator's add.
        long id = addRequest(new JSONObject().put("subject", "Firewall change"));
        // One approval whose approver is the guest (id 3); the same array is reused in two of the
        // calls below.
        JSONArray approvals = new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", 3)));

        // Apart from the name, this body matches the one sent by the guest below, so the name
        // alone leads to the 4201 here.
        Response named = TestServer.api("administrator", "POST", "requests/" + id + "/approval_levels",
                new JSONObject().put("approval_level", new JSONObject().put("name", "Managers").put("approvals", approvals)));
        assertEquals(4201, statusCode(named), named.body);
        // Same call with an empty approvals array; it is refused with the same 4201 code as the
        // named level.
        Response empty = TestServer.api("administrator", "POST", "requests/" + id + "/approval_levels",
                new JSONObject().put("approval_level", new JSONObject().put("approvals", new JSONArray())));
        assertEquals(4201, statusCode(empty), empty.body);
        // The guest sends a valid body and gets 4002, a different code from the two body faults
        // above, so this refusal comes from the caller.
        Response byRequester = TestServer.api("guest", "POST", "requests/" + id + "/approval_levels",
                new JSONObject().put("approval_level", new JSONObject().put("approvals", approvals)));
        assertEquals(4002, statusCode(byRequester), byRequester.body);
    }

    /**
     * On a plain request a second level is refused, and the one level withstands the
     * administrator's delete; only a delete run as the system user removes it.
     */
    @Test
    void incidentKeepsOneLevelWhichOnlyTheSystemDeletes() throws Exception {
        // Started before the level is added, so the approval mail sent with the level has a server
        // to reach.
        MailServerOnLoopback.start();
        long id = addRequest(new JSONObject().put("subject", "Printer jammed")
                .put("requester", new JSONObject().put("id", 2)));
        JSONArray approvals = new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", 3)));
        // The first level is accepted and sent; its id and its approval's id are read from this
        // response further down.
        Response first = TestServer.api("administrator", "POST", "requests/" + id + "/approval_levels", new JSONObject().put("approval_level", new JSONObject().put("approvals", approvals)));
        assertEquals("success", first.json().getJSONObject("response_status").getString("status"), first.body);
        // The identical body is refused the second time because the request already holds a level.
        Response second = TestServer.api("administrator", "POST", "requests/" + id + "/approval_levels", new JSONObject().put("approval_level", new JSONObject().put("approvals", approvals)));
        assertEquals(4201, statusCode(second), second.body);

        long level = first.json().getJSONObject("approval_level").getLong("id");
        // The administrator's delete gets 4002, and the GET below confirms the level is still
        // there.
        Response deleted = TestServer.api("administrator", "DELETE", "requests/" + id + "/approval_levels/" + level, null);
        assertEquals(4002, statusCode(deleted), deleted.body);
        assertEquals(1, TestServer.api("administrator", "GET", "requests/" + id + "/approval_levels", null).json().getJSONArray("approval_levels").length());
        // Calls the delete API directly with the system user instead of going through HTTP; this
        // same call fails for an answered level in serviceRequestGoesLevelByLevelToItsApprovers.
        APIRequest bySystem = SDPAPIUtil.invokeDeleteAPI("approval_level", level, "/requests/" + id + "/approval_levels", ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, null);
        assertEquals(MessageType.SUCCESS, bySystem.er.getFinalStatus());
        assertEquals(0, TestServer.api("administrator", "GET", "requests/" + id + "/approval_levels", null).json().getJSONArray("approval_levels").length());
        // with no level left the request has no approval status; the level's approver is in its history
        assertTrue(TestServer.api("administrator", "GET", "requests/" + id, null).json().getJSONObject("request").isNull("approval_status"));
        // The deletion leaves exactly one DELETEAPPROVAL history row for the request.
        assertEquals(1, TestRows.count("SELECT COUNT(*) FROM WorkOrderHistory WHERE OPERATION = 'DELETEAPPROVAL' AND WORKORDERID = ?", id));
        // the level's approval went with it: its mailed link is no longer known
        long approval = first.json().getJSONObject("approval_level").getJSONArray("approvals").getJSONObject(0).getLong("id");
        // Validating the deleted approval for approver 3 now returns a map with errorcode 60001.
        assertEquals(60001, ApprovalUtil.getInstance().validateRequestApproval(approval, id, 3L, null).get("errorcode"));
    }

    // A level's approvers are users with a mail address, neither on the level already nor the technician or requester.
    @Test
    void levelApproversAreNarrowedByTheRequest() throws Exception {
        // The administrator (id 2) is the requester here, so id 2 must be missing from the allowed
        // approvers below.
        long id = addRequest(new JSONObject().put("subject", "VPN token")
                .put("requester", new JSONObject().put("id", 2)));
        // A fresh user with an address, who is on no level and is neither requester nor
        // technician, so they must be offered.
        long user = userWithMail("Abel");
        // Posts the level and builds the path of its approvals collection from the new level's id
        // in a single expression; if the post fails, reading the id throws.
        String approvals = "requests/" + id + "/approval_levels/" + TestServer.api("administrator", "POST", "requests/" + id + "/approval_levels", new JSONObject().put("approval_level", new JSONObject()
                .put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", 3)))))).json().getJSONObject("approval_level").getLong("id") + "/approvals";

        // Asks only for the approver field; the response holds an approver array of user objects.
        Response allowed = TestServer.api("administrator", "GET", approvals + "/allowed_values_for_fields", new JSONObject().put("fields", new JSONArray().put("approver")));
        List<Long> ids = new ArrayList<Long>();
        for (Object approver : allowed.json().getJSONArray("approver")) {
            ids.add(((JSONObject) approver).getLong("id"));
        }
        // Builds one assertion from four conditions: the new user is offered, while ids 1, 2 and 3
        // are not. Id 3 is already on the level and id 2 is the requester.
        assertTrue(ids.contains(user) && !ids.contains(1L) && !ids.contains(2L) && !ids.contains(3L), allowed.body);
        // The requester is also refused when named by mail address instead of id, with 4001.
        Response requester = TestServer.api("administrator", "POST", approvals, new JSONObject().put("approval", new JSONObject().put("approver", new JSONObject().put("email_id", "administrator@localhost"))));
        assertEquals(4001, statusCode(requester), requester.body);
    }

    // A new level drops the approvers the request refuses, in one history entry, and is refused when none is left;
    // an add that fails leaves no level or approval behind.
    @Test
    void levelDropsRefusedApproversAndFailedAddsLeaveNothing() throws Exception {
        // Raised by the guest, not through addRequest, so the guest is the one who raised this
        // request.
        MailServerOnLoopback.start();
        long id = TestServer.api("guest", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Laptop stand 21001")))
                .json().getJSONObject("request").getLong("id");
        long user = userWithMail("Berta");
        String levels = "requests/" + id + "/approval_levels";
        // Counts the REQAPPROVALERROR history rows; the count grows by one for each add that drops
        // approvers.
        String errors = "SELECT COUNT(*) FROM WorkOrderHistory WHERE OPERATION = 'REQAPPROVALERROR' AND WORKORDERID = ?";

        // Both approvers, 3 and 2, are refused by this request, so none are left: the add is
        // refused with 4201 and writes one error history row.
        Response requesterAndTechnician = TestServer.api("administrator", "POST", levels, level(3, 2));
        assertEquals(4201, statusCode(requesterAndTechnician), requesterAndTechnician.body);
        assertEquals(1, TestRows.count(errors, id));
        // The same user twice is refused with 4001, a different code from the all-refused case.
        Response twice = TestServer.api("administrator", "POST", levels, level(user, user));
        assertEquals(4001, statusCode(twice), twice.body);
        // After both failed adds the request has no level rows and the new user has no approval
        // rows, so a failed add rolls back what it wrote.
        assertEquals(0, TestRows.count("SELECT COUNT(*) FROM Request_ApprovalLevel WHERE ENTITYID = ?", id));
        assertEquals(0, TestRows.count("SELECT COUNT(*) FROM ApprovalDetails WHERE APPROVERID = ?", user));

        // Of 3 and the new user, 3 is refused and dropped, so the level is added with the one
        // remaining approval. The error count goes from 1 to 2: a single history entry for the
        // drop.
        Response added = TestServer.api("administrator", "POST", levels, level(3, user));
        JSONArray approvals = added.json().getJSONObject("approval_level").getJSONArray("approvals");
        assertEquals(1, approvals.length(), added.body);
        assertEquals(user, approvals.getJSONObject(0).getJSONObject("approver").getLong("id"));
        assertEquals(2, TestRows.count(errors, id));
    }

    /**
     * Wraps the given approver ids, in order and with any repeats, as
     * {"approval_level":{"approvals":[{"approver":{"id":n}},...]}}. With no ids it gives an empty
     * approvals array, which the API refuses with 4201.
     */
    private static JSONObject level(long... approvers) {
        JSONArray approvals = new JSONArray();
        for (long approver : approvers) {
            approvals.put(new JSONObject().put("approver", new JSONObject().put("id", approver)));
        }
        return new JSONObject().put("approval_level", new JSONObject().put("approvals", approvals));
    }

    /**
     * A service request takes more than one level and sends them one at a time: a level goes out
     * only after the one before it is approved.
     */
    @Test
    void serviceRequestGoesLevelByLevelToItsApprovers() throws Exception {
        MailServerOnLoopback.start();
        long id = addRequest(new JSONObject().put("subject", "New joiner kit")
                .put("requester", new JSONObject().put("id", 2)));
        // Marks the request as a service request by setting IS_CATALOG_TEMPLATE on its WorkOrder
        // row over plain JDBC. Try-with-resources closes the statement and connection before the
        // API calls.
        try (Connection conn = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = conn.prepareStatement("UPDATE WorkOrder SET IS_CATALOG_TEMPLATE = TRUE WHERE WORKORDERID = ?")) {
            ps.setLong(1, id);
            ps.executeUpdate();
        }
        // Both levels are posted to this path; the second may be added because this is a service
        // request, unlike the plain request in incidentKeepsOneLevelWhichOnlyTheSystemDeletes.
        String levels = "requests/" + id + "/approval_levels";
        Response first = TestServer.api("administrator", "POST", levels, new JSONObject().put("approval_level", new JSONObject()
                .put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", 3))))));
        assertEquals("success", first.json().getJSONObject("response_status").getString("status"), first.body);
        // the administrator, who raised the request, approves its second level
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("AllowSelfApproval", "ApprovalRestriction", "true");
        Response second = TestServer.api("administrator", "POST", levels, new JSONObject().put("approval_level", new JSONObject()
                .put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", 2))))));
        // Turned back off right after the call and before any assertion, so a failed assertion
        // does not leave self-approval on.
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("AllowSelfApproval", "ApprovalRestriction", "false");
        assertEquals("success", second.json().getJSONObject("response_status").getString("status"), second.body);
        // Full paths of each level's single approval, built from the ids in the two add responses.
        String firstApproval = levels + "/" + first.json().getJSONObject("approval_level").getLong("id") + "/approvals/"
                + first.json().getJSONObject("approval_level").getJSONArray("approvals").getJSONObject(0).getLong("id");
        String secondApproval = levels + "/" + second.json().getJSONObject("approval_level").getLong("id") + "/approvals/"
                + second.json().getJSONObject("approval_level").getJSONArray("approvals").getJSONObject(0).getLong("id");
        // While the first level is pending, the second level's approval stays at status 1 and is
        // not sent.
        assertEquals(1, approvalStatus(secondApproval));

        TestServer.api("guest", "PUT", firstApproval + "/approve", new JSONObject().put("approval", new JSONObject().put("comments", "Yes")));
        // The guest's approval of level one sends level two: its approval moves from 1 to 2, and
        // the request reads 2 as well.
        assertEquals(2, approvalStatus(secondApproval));
        assertEquals(2, requestApprovalStatus(id));
        // no approval joins the approved first level while the second waits
        Response toApproved = TestServer.api("administrator", "POST", levels + "/" + first.json().getJSONObject("approval_level").getLong("id") + "/approvals",
                new JSONObject().put("approval", new JSONObject().put("approver", new JSONObject().put("id", userWithMail("Hugo")))));
        assertEquals(4201, statusCode(toApproved), toApproved.body);
        TestServer.api("administrator", "PUT", secondApproval + "/approve", new JSONObject().put("approval", new JSONObject().put("comments", "Yes")));
        // The administrator approves the last level, and the request's approval status becomes 3.
        assertEquals(3, requestApprovalStatus(id));
        // an answered level stays, even for the system user
        APIRequest bySystem = SDPAPIUtil.invokeDeleteAPI("approval_level", first.json().getJSONObject("approval_level").getLong("id"), "/" + levels, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, null);
        assertEquals(MessageType.FAILED, bySystem.er.getFinalStatus());
        assertEquals(2, TestServer.api("administrator", "GET", levels, null).json().getJSONArray("approval_levels").length());
    }

    // With no mail server to reach, the level is added and sent all the same.
    @Test
    void levelIsAddedWhenTheMailCannotGo() throws Exception {
        // Starting the mail server first means the PORT change below is the only thing that stops
        // the mail.
        MailServerOnLoopback.start();
        long id = addRequest(new JSONObject().put("subject", "Door badge 99690")
                .put("requester", new JSONObject().put("id", 2)));
        // Points the outgoing mail server at port 1, so sending the approval mail fails.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("PORT", "OutgoingMailServer", "1");
        try {
            Response added = TestServer.api("administrator", "POST", "requests/" + id + "/approval_levels", new JSONObject().put("approval_level",
                    new JSONObject().put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", 3))))));
            assertEquals("success", added.json().getJSONObject("response_status").getString("status"), added.body);
            // The approval still reaches status 2, the same status a level with working mail
            // reaches, as in the level-by-level test above.
            assertEquals(2, approvalStatus("requests/" + id + "/approval_levels/" + added.json().getJSONObject("approval_level").getLong("id") + "/approvals/"
                    + added.json().getJSONObject("approval_level").getJSONArray("approvals").getJSONObject(0).getLong("id")));
        } finally {
            // Called again to set the mail setup back after PORT was changed, whether or not the
            // assertions passed.
            MailServerOnLoopback.start();
        }
    }

    // An approver's action on a request's approval is mailed, that mail being on, to the users the
    // notification rules name: no one as shipped, the request's technician once they name $TicketOwner.
    @Test
    void approvalActionIsMailedToTheUsersTheRulesName() throws Exception {
        MailServerOnLoopback.start();
        // Adds an enabled ApproveAction_Request template whose subject contains the request title,
        // so each request's mail can be found by its subject.
        MailServerOnLoopback.update("INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT) VALUES"
                + " (97101, 'ApproveAction_Request', 'Request', 'ApproveAction_Request', TRUE, 'Approval answered on $Title', 'An approver acted on $Title.')");
        try {
            approveOwnedRequest("Monitor arm 97101");
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("UsersToNotify", "Notification_For_Approval_Action", "$TicketOwner");
            // Approved after the rule names $TicketOwner. approveOwnedRequest makes the
            // administrator the technician, so the mail goes to administrator@localhost.
            approveOwnedRequest("Monitor arm 97102");
            assertEquals(1, MailServerOnLoopback.awaitSentTo("administrator@localhost", "Approval answered on Monitor arm 97102").size());
            // The check for the earlier request's mail runs after the wait for the later one, and
            // must find none.
            assertEquals(0, MailServerOnLoopback.sentTo("administrator@localhost", "Approval answered on Monitor arm 97101").size());
        } finally {
            // Empties UsersToNotify and deletes the template row, even when an assertion fails.
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("UsersToNotify", "Notification_For_Approval_Action", "");
            MailServerOnLoopback.update("DELETE FROM NotificationContent WHERE NOTIFICATIONCONTENTID = 97101");
        }
    }

    // A denied request is mailed to its requester, that mail being on, and closed (no delay set).
    @Test
    void deniedRequestIsMailedToItsRequesterAndClosed() throws Exception {
        MailServerOnLoopback.start();
        // Adds an enabled NotifyReqOnRequestApproveOrReject template; its subject includes the
        // title, which is what the lookup below matches on.
        MailServerOnLoopback.update("INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT) VALUES"
                + " (97103, 'NotifyReqOnRequestApproveOrReject', 'Request', 'NotifyReqOnRequestApproveOrReject', TRUE, 'Decided: $Title', 'Comments: $ApproveComments')");
        try {
            long id = addRequest(new JSONObject().put("subject", "Desk lamp 97103")
                    .put("requester", new JSONObject().put("id", 2)));
            String levels = "requests/" + id + "/approval_levels";
            // One level with the guest as its only approver; the guest's rejection then decides
            // the whole request.
            JSONObject level = TestServer.api("administrator", "POST", levels, level(3)).json().getJSONObject("approval_level");
            TestServer.api("guest", "PUT", levels + "/" + level.getLong("id") + "/approvals/" + level.getJSONArray("approvals").getJSONObject(0).getLong("id") + "/reject",
                    new JSONObject().put("approval", new JSONObject().put("comments", "No")));
            // The requester is the administrator (id 2), so the decision mail is awaited at
            // administrator@localhost.
            assertEquals(1, MailServerOnLoopback.awaitSentTo("administrator@localhost", "Decided: Desk lamp 97103").size());
            assertEquals("Closed", TestServer.api("administrator", "GET", "requests/" + id, null).json().getJSONObject("request").getJSONObject("status").getString("name"));
        } finally {
            MailServerOnLoopback.update("DELETE FROM NotificationContent WHERE NOTIFICATIONCONTENTID = 97103");
        }
    }

    // Approvals added and deleted are in the request's history; a deletion that leaves the level only
    // a rejection rejects the level and the request.
    @Test
    void deletedApprovalLeavesTheLevelToTheRest() throws Exception {
        // Two approvers on the level: the guest and a new user.
        long id = addRequest(new JSONObject().put("subject", "Chair 97104"));
        long user = userWithMail("Dora");
        JSONObject level = TestServer.api("administrator", "POST", "requests/" + id + "/approval_levels", level(3, user)).json().getJSONObject("approval_level");
        String approvals = "requests/" + id + "/approval_levels/" + level.getLong("id") + "/approvals/";
        JSONArray added = level.getJSONArray("approvals");
        // Finds the position of the guest's approval in the response, so the test does not depend
        // on the order in which the approvals are returned.
        int guest = added.getJSONObject(0).getJSONObject("approver").getLong("id") == 3 ? 0 : 1;
        TestServer.api("guest", "PUT", approvals + added.getJSONObject(guest).getLong("id") + "/reject", new JSONObject().put("approval", new JSONObject().put("comments", "No")));
        // One rejection while the other approval is still pending leaves the request at status 2.
        assertEquals(2, requestApprovalStatus(id));
        // The administrator deletes the other, still pending approval; that leaves the level only
        // the rejection.
        TestServer.api("administrator", "DELETE", approvals + added.getJSONObject(1 - guest).getLong("id"), null);
        // With the rejection as the only answer left, the request turns to status 4.
        assertEquals(4, requestApprovalStatus(id));
        String history = "SELECT COUNT(*) FROM WorkOrderHistory WHERE OPERATION IN ('ADDREQAPPROVAL', 'DELETEAPPROVAL') AND WORKORDERID = ?";
        // Adding the level and deleting the approval write two ADDREQAPPROVAL or DELETEAPPROVAL
        // rows in all.
        assertEquals(2, TestRows.count(history, id));
    }

    // An approval already answered is not deleted; a pending one is.
    @Test
    void answeredApprovalIsNotDeleted() throws Exception {
        long id = addRequest(new JSONObject().put("subject", "Dock 97118").put("requester", new JSONObject().put("id", 2)));
        // submit_for_approval takes a bare approvals array, not wrapped in approval_level, and
        // answers with the new level.
        JSONObject level = TestServer.api("administrator", "POST", "requests/" + id + "/submit_for_approval", new JSONObject().put("approvals", new JSONArray()
                .put(new JSONObject().put("approver", new JSONObject().put("id", 3))).put(new JSONObject().put("approver", new JSONObject().put("id", userWithMail("Rosa")))))).json().getJSONObject("approval_level");
        String approvals = "requests/" + id + "/approval_levels/" + level.getLong("id") + "/approvals/";
        JSONArray added = level.getJSONArray("approvals");
        // Same lookup as in the deletion test: the index of the guest's approval, whichever order
        // the response uses.
        int guest = added.getJSONObject(0).getJSONObject("approver").getLong("id") == 3 ? 0 : 1;
        TestServer.api("guest", "PUT", approvals + added.getJSONObject(guest).getLong("id") + "/approve", new JSONObject().put("approval", new JSONObject().put("comments", "Yes")));
        // The guest's approval has just been approved, so deleting it is refused with 4002.
        Response answered = TestServer.api("administrator", "DELETE", approvals + added.getJSONObject(guest).getLong("id"), null);
        assertEquals(4002, statusCode(answered), answered.body);
        // The other approval was never answered, and its deletion succeeds.
        Response pending = TestServer.api("administrator", "DELETE", approvals + added.getJSONObject(1 - guest).getLong("id"), null);
        assertEquals("success", pending.json().getJSONObject("response_status").getString("status"), pending.body);
        // Counts only rows with ISDELETED = FALSE, so the deleted approval is not counted however
        // its row is kept; only the guest's remains.
        assertEquals(1, TestRows.count("SELECT COUNT(*) FROM ApprovalDetails WHERE ISDELETED = FALSE AND APPROVAL_LEVEL_ID = ?", level.getLong("id")));
    }

    // A rejection that leaves the level (anyone) only an approval not yet sent puts the request back to be sent.
    @Test
    void rejectionLeavingAnUnsentApprovalSetsTheRequestToBeSent() throws Exception {
        // No requester is given, so the guest's rejection below is the only answer on the level.
        long id = addRequest(new JSONObject().put("subject", "Keyboard 97106"));
        long user = userWithMail("Edda");
        JSONObject level = TestServer.api("administrator", "POST", "requests/" + id + "/approval_levels", level(3)).json().getJSONObject("approval_level");
        String approvals = "requests/" + id + "/approval_levels/" + level.getLong("id") + "/approvals";
        // The added approval stays unsent, because nothing calls send_notification before the
        // rejection.
        TestServer.api("administrator", "POST", approvals, new JSONObject().put("approval", new JSONObject().put("approver", new JSONObject().put("id", user))));
        TestServer.api("guest", "PUT", approvals + "/" + level.getJSONArray("approvals").getJSONObject(0).getLong("id") + "/reject", new JSONObject().put("approval", new JSONObject().put("comments", "No")));
        // The guest's rejection leaves only the unsent approval, so the request goes back to
        // status 1 instead of being rejected.
        assertEquals(1, requestApprovalStatus(id));
    }

    // The request's technician sends an approval added to its level (mailed to its approver), and reads the
    // notification only while the request's approvals may be acted on.
    @Test
    void technicianSendsAnApprovalAddedToTheLevel() throws Exception {
        MailServerOnLoopback.start();
        long id = addRequest(new JSONObject().put("subject", "Scanner 97107"));
        JSONObject level = TestServer.api("administrator", "POST", "requests/" + id + "/approval_levels", level(3)).json().getJSONObject("approval_level");
        String approvals = "requests/" + id + "/approval_levels/" + level.getLong("id") + "/approvals";
        // Adds a second approver that is not sent yet; only this approval is still unsent.
        TestServer.api("administrator", "POST", approvals, new JSONObject().put("approval", new JSONObject().put("approver", new JSONObject().put("id", userWithMail("Frida")))));
        // Sends the level's unsent approvals; the single entry in the response is the approval
        // just added.
        Response sent = TestServer.api("administrator", "PUT", approvals + "/send_notification", null);
        assertEquals(1, sent.json().getJSONArray("approvals").length(), sent.body);
        // Matches the approval mail's subject, which includes the request id between the ## marks
        // and the request title.
        assertEquals(1, MailServerOnLoopback.awaitSentTo("frida@localhost", "Approval required for request ##" + id + "## : Scanner 97107").size());
        // Closes the request, so its approvals may no longer be acted on.
        TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("status", new JSONObject().put("name", "Closed"))));
        // After the close, reading the notification content is refused with 4002.
        Response content = TestServer.api("administrator", "GET", approvals + "/get_notification_content", null);
        assertEquals(4002, statusCode(content), content.body);
    }

    // An approver named by his mail address is mailed at it.
    @Test
    void approverNamedByMailIsMailed() throws Exception {
        MailServerOnLoopback.start();
        long id = addRequest(new JSONObject().put("subject", "Tablet 97109"));
        // The returned id is not needed; the approver is named below only by the mail address this
        // creates.
        userWithMail("Mona");
        Response submitted = TestServer.api("administrator", "POST", "requests/" + id + "/submit_for_approval",
                new JSONObject().put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("email_id", "mona@localhost")))));
        // optString returns an empty string when email_id is absent, so a missing address fails
        // the check instead of throwing.
        assertEquals("mona@localhost", submitted.json().getJSONObject("approval_level").getJSONArray("approvals").getJSONObject(0).optString("email_id"), submitted.body);
        assertEquals(1, MailServerOnLoopback.awaitSentTo("mona@localhost", "Approval required for request ##" + id + "## : Tablet 97109").size());
    }

    // A level put back to be sent is sent again by the technician, and the request waits for it once more.
    @Test
    void levelSentAgainSetsTheRequestPending() throws Exception {
        long id = addRequest(new JSONObject().put("subject", "Pen 97110"));
        JSONObject level = TestServer.api("administrator", "POST", "requests/" + id + "/approval_levels", level(3)).json().getJSONObject("approval_level");
        String approvals = "requests/" + id + "/approval_levels/" + level.getLong("id") + "/approvals";
        // Same setup as rejectionLeavingAnUnsentApprovalSetsTheRequestToBeSent: after the guest
        // rejects, the new user's unsent approval leaves the request at status 1.
        TestServer.api("administrator", "POST", approvals, new JSONObject().put("approval", new JSONObject().put("approver", new JSONObject().put("id", userWithMail("Nina")))));
        TestServer.api("guest", "PUT", approvals + "/" + level.getJSONArray("approvals").getJSONObject(0).getLong("id") + "/reject", new JSONObject().put("approval", new JSONObject().put("comments", "No")));
        assertEquals(1, requestApprovalStatus(id));
        // Sending the level again moves the request from 1 to 2.
        TestServer.api("administrator", "PUT", approvals + "/send_notification", null);
        assertEquals(2, requestApprovalStatus(id));
    }

    // A level takes at most MaxAllowedApprovals approvals, given with it or added later.
    @Test
    void levelTakesAtMostTheAllowedApprovals() throws Exception {
        long id = addRequest(new JSONObject().put("subject", "Webcam 97108")
                .put("requester", new JSONObject().put("id", 2)));
        long user = userWithMail("Gerd");
        // A limit of 1: a level with two approvals is over it.
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("MaxAllowedApprovals", "ApprovalRestriction", "1");
        try {
            // Two approvals on a new level are refused with 4201, and nothing is added, so the
            // next add is the request's first level.
            Response two = TestServer.api("administrator", "POST", "requests/" + id + "/approval_levels", level(3, user));
            assertEquals(4201, statusCode(two), two.body);
            JSONObject level = TestServer.api("administrator", "POST", "requests/" + id + "/approval_levels", level(3)).json().getJSONObject("approval_level");
            // Adding a second approval to the one-approval level is refused with the same 4201.
            Response more = TestServer.api("administrator", "POST", "requests/" + id + "/approval_levels/" + level.getLong("id") + "/approvals",
                    new JSONObject().put("approval", new JSONObject().put("approver", new JSONObject().put("id", user))));
            assertEquals(4201, statusCode(more), more.body);
        } finally {
            // Sets the limit back to 20 afterwards, even when an assertion fails.
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("MaxAllowedApprovals", "ApprovalRestriction", "20");
        }
    }

    // With AutoApprovalAction ApproveIfRequesterIsAppr on, a level whose approver is the requester is approved as it is sent, and
    // so is one whose approver is on leave with the requester as backup, then held by the backup on the approver's behalf.
    @Test
    void requesterAsApproverIsApprovedOnSending() throws Exception {
        TestServer.port();
        long away = userWithMail("Ines");
        // Puts Ines on leave today, with the administrator (id 2) as her backup. The leave date is
        // the start of the current day in the system time zone, in epoch milliseconds.
        TestRows.addRow("DateUnAvailability", "LEAVEID", TestRows.add("TechUnavailability", "LEAVEID", "TECHNICIANID", away, "BACKUPTECHNICIANID", 2L),
                "LEAVEDATE", LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        // Self-approval has to be on, since the requester (id 2) is the first approver tried
        // below.
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("AllowSelfApproval", "ApprovalRestriction", "true");
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("ApproveIfRequesterIsAppr", "AutoApprovalAction", "true");
        // the system user's approval needs no comment, mandated or not
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("MandateComments", "ApprovalAction", "true");
        try {
            // Run twice: first with the requester as approver, then with Ines, whose backup is the
            // requester.
            for (long approver : new long[] {2, away}) {
                long id = addRequest(new JSONObject().put("subject", "Mouse " + approver)
                        .put("requester", new JSONObject().put("id", 2)));
                JSONObject level = TestServer.api("administrator", "POST", "requests/" + id + "/approval_levels", level(approver)).json().getJSONObject("approval_level");
                JSONObject approval = TestServer.api("administrator", "GET", "requests/" + id + "/approval_levels/" + level.getLong("id") + "/approvals/"
                        + level.getJSONArray("approvals").getJSONObject(0).getLong("id"), null).json().getJSONObject("approval");
                // Both runs end at approval status 3, right after the level is added, with no one
                // approving.
                assertEquals(3, approval.getJSONObject("status").getLong("id"));
                // In both runs the approval's approver reads 2. For Ines's level, 2 is her backup
                // acting for her.
                assertEquals(2, approval.getJSONObject("approver").getLong("id"));
                JSONObject obo = approval.optJSONObject("obo_approver");
                // obo_approver is expected only in the second run, holding Ines's id. The id is
                // compared as a string, so the check passes whether JSON carries it as a number or
                // a string.
                assertEquals(approver == 2 ? null : String.valueOf(away), obo == null ? null : obo.get("id").toString());
                // The request also reaches status 3 in both runs.
                assertEquals(3, requestApprovalStatus(id));
            }
        } finally {
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("AllowSelfApproval", "ApprovalRestriction", "false");
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("ApproveIfRequesterIsAppr", "AutoApprovalAction", "false");
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("MandateComments", "ApprovalAction", "false");
        }
    }

    // A service template of its own service whose stages (1, 2, ...) have one approver each.
    private static long serviceTemplate(long id, String name, String service, long... approvers) throws Exception {
        // The template row takes the given id and is marked as a catalog template; a new
        // ServiceDefinition row named after the service is its parent.
        long template = TestRows.add("RequestTemplate_List", "TEMPLATEID", "TEMPLATEID", id, "TEMPLATENAME", name, "IS_CATALOG_TEMPLATE", true,
                "PARENT_SERVICE", TestRows.add("ServiceDefinition", "SERVICEID", "NAME", service));
        // The template also needs a RequestTemplate_Fields row; this one sets no fields of its
        // own.
        TestRows.addRow("RequestTemplate_Fields", "TEMPLATEID", template);
        // Stages are numbered from 1 while the array is indexed from 0: for approvers {2, rita},
        // stage 1 gets user 2 and stage 2 gets Rita. With no approvers, no stage rows are made.
        for (int stage = 1; stage <= approvers.length; stage++) {
            // Each stage gets its own escalation row. EscalateToN ties that row to the approver,
            // and ServiceApproverMapping ties it to the template and the stage number.
            long escalation = TestRows.add("EscalateToMediator", "ESCALATETOID");
            TestRows.add("EscalateToN", "ESCALATETONID", "ESCALATETOID", escalation, "USERID", approvers[stage - 1]);
            TestRows.add("ServiceApproverMapping", "SERVICEAPPROVERID", "ESCALATETOID", escalation, "SERVICETEMPLATEID", template, "STAGEID", (long) stage);
        }
        return template;
    }

    // A service request added while its editor is active holds its template's first level, to be sent once the editor's update sends it.
    @Test
    void levelOfARequestInItsEditorWaitsForTheEditorsUpdate() throws Exception {
        MailServerOnLoopback.start();
        long template = serviceTemplate(97111L, "Phone 97111", "Phones 97111", userWithMail("Olga"));
        // The editor is set to the administrator, so the request is added while its editor is
        // active.
        long id = addRequest(new JSONObject().put("subject", "Phone 97111")
                .put("requester", new JSONObject().put("id", 2)).put("template", new JSONObject().put("id", template)).put("editor", new JSONObject().put("id", 2)));
        // The template's first level is added but held at status 1 rather than sent.
        assertEquals(1, requestApprovalStatus(id));
        // The editor's update, with the template and the editor's id, is what sends the held
        // level.
        RequestMLAUtil.getInstance().sendApprovalPostEditorUpdate(id, template, 2L);
        assertEquals(2, requestApprovalStatus(id));
        assertEquals(1, MailServerOnLoopback.awaitSentTo("olga@localhost", "Approval required for request ##" + id + "## : Phone 97111").size());
    }

    // A template's stage with no approver left (the requester, self-approval off) stays as a level approved by the system; the next goes out.
    @Test
    void templatesStageWithNoApproverIsPassed() throws Exception {
        MailServerOnLoopback.start();
        // Stage 1's approver is the requester (id 2), and self-approval is off by default; stage
        // 2's approver is Rita.
        long template = serviceTemplate(97114L, "Dock 97114", "Docks 97114", 2L, userWithMail("Rita"));
        long id = addRequest(new JSONObject().put("subject", "Dock 97114").put("requester", new JSONObject().put("id", 2)).put("template", new JSONObject().put("id", template)));
        JSONArray levels = TestServer.api("administrator", "GET", "requests/" + id + "/approval_levels", null).json().getJSONArray("approval_levels");
        assertEquals(2, levels.length(), levels.toString());
        // Levels come back in stage order: stage 1 at status 3, stage 2 sent at status 2, and the
        // mail goes to Rita.
        assertEquals(3, levels.getJSONObject(0).getJSONObject("status").getLong("id"));
        assertEquals(2, levels.getJSONObject(1).getJSONObject("status").getLong("id"));
        assertEquals(1, MailServerOnLoopback.awaitSentTo("rita@localhost", "Approval required for request ##" + id + "## : Dock 97114").size());
    }

    // A level is reached only under its own request: sent or added to under another's, it is not found.
    @Test
    void levelIsActedOnOnlyUnderItsRequest() throws Exception {
        long id = addRequest(new JSONObject().put("subject", "Cable 97112").put("requester", new JSONObject().put("id", 2)));
        long level = TestServer.api("administrator", "POST", "requests/" + id + "/approval_levels", level(3)).json().getJSONObject("approval_level").getLong("id");
        // Path of the first request's level, but under a second, freshly added request.
        String approvals = "requests/" + addRequest(new JSONObject().put("subject", "Cable 97113")) + "/approval_levels/" + level + "/approvals";
        // Sending through the wrong request's path is refused with 4007, as is adding an approver
        // through it.
        assertEquals(4007, statusCode(TestServer.api("administrator", "PUT", approvals + "/send_notification", null)));
        assertEquals(4007, statusCode(TestServer.api("administrator", "POST", approvals, new JSONObject().put("approval", new JSONObject().put("approver", new JSONObject().put("id", userWithMail("Petra")))))));
        // The level still has only its original approval, so the refused add wrote nothing.
        assertEquals(1, TestRows.count("SELECT COUNT(*) FROM ApprovalDetails WHERE APPROVAL_LEVEL_ID = ?", level));
    }

    // A level sent is in the request's history with its approvers, an approval answered with the one who answered.
    @Test
    void sentAndAnsweredApprovalsAreInTheRequestsHistory() throws Exception {
        long id = addRequest(new JSONObject().put("subject", "Badge 97115"));
        JSONObject level = TestServer.api("administrator", "POST", "requests/" + id + "/approval_levels", level(3)).json().getJSONObject("approval_level");
        // The sent level's REQAPPROVAL history row carries a diff whose APPR_TO column is the
        // approver's name, guest.
        assertEquals(1, TestRows.count("SELECT COUNT(*) FROM WorkOrderHistory h JOIN WorkOrderHistoryDiff d ON d.HISTORYID = h.HISTORYID"
                + " WHERE h.OPERATION = 'REQAPPROVAL' AND d.COLUMNNAME = 'APPR_TO' AND d.CURRENT_VALUE = 'guest' AND h.WORKORDERID = ?", id));
        TestServer.api("guest", "PUT", "requests/" + id + "/approval_levels/" + level.getLong("id") + "/approvals/" + level.getJSONArray("approvals").getJSONObject(0).getLong("id") + "/reject",
                new JSONObject().put("approval", new JSONObject().put("comments", "No")));
        // The rejection writes a 'Reject' history row whose DESCRIPTION is the guest's name.
        assertEquals(1, TestRows.count("SELECT COUNT(*) FROM WorkOrderHistory WHERE OPERATION = 'Reject' AND DESCRIPTION = 'guest' AND WORKORDERID = ?", id));
    }

    // With approval reminders on, an approval sent is due for its reminder.
    @Test
    void sentApprovalIsDueForItsReminder() throws Exception {
        long id = addRequest(new JSONObject().put("subject", "Lanyard 97116").put("requester", new JSONObject().put("id", 2)));
        // Turns reminders on by adding a GlobalConfig row directly; the returned id lets the
        // finally block remove that row.
        long enabled = TestRows.add("GlobalConfig", "GLOBALCONFIGID", "HELPDESKID", 1L, "CATEGORY", "ApprovalReminder", "PARAMETER", "Enabled", "PARAMVALUE", "true");
        try {
            JSONObject level = TestServer.api("administrator", "POST", "requests/" + id + "/approval_levels", level(3)).json().getJSONObject("approval_level");
            // The sent approval has an ApprovalReminder row whose reminder time is set above zero.
            assertEquals(1, TestRows.count("SELECT COUNT(*) FROM ApprovalReminder WHERE APPR_REMIND_TIME > 0 AND APPROVALID = ?", level.getJSONArray("approvals").getJSONObject(0).getLong("id")));
        } finally {
            // Removes the reminder setting by the id of the row added above, even when an
            // assertion fails.
            DataAccess.delete(new Criteria(Column.getColumn("GlobalConfig", "GLOBALCONFIGID"), enabled, 0));
        }
    }

    /**
     * Once a request is closed, the guest's approval of its pending level is refused with 4201.
     */
    @Test
    void closedRequestsApprovalsAreNotActedOn() throws Exception {
        long id = addRequest(new JSONObject().put("subject", "Headset 97105"));
        JSONObject level = TestServer.api("administrator", "POST", "requests/" + id + "/approval_levels", level(3)).json().getJSONObject("approval_level");
        TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("status", new JSONObject().put("name", "Closed"))));
        Response approved = TestServer.api("guest", "PUT", "requests/" + id + "/approval_levels/" + level.getLong("id") + "/approvals/"
                + level.getJSONArray("approvals").getJSONObject(0).getLong("id") + "/approve", new JSONObject().put("approval", new JSONObject().put("comments", "Yes")));
        assertEquals(4201, statusCode(approved), approved.body);
    }

    // A service template that assigns the technician once approved holds the request's technician back until its approval, then assigns it.
    @Test
    void technicianHeldBackUntilApprovalIsAssignedOnApproval() throws Exception {
        TestServer.port();
        // A catalog template marked CREATE_AFTER_APPROVAL, with its own service; its fields row
        // gives status 1.
        long template = TestRows.add("RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", "Laptop 97117", "IS_CATALOG_TEMPLATE", true, "CREATE_AFTER_APPROVAL", true,
                "PARENT_SERVICE", TestRows.add("ServiceDefinition", "SERVICEID", "NAME", "Laptops 97117"));
        TestRows.addRow("RequestTemplate_Fields", "TEMPLATEID", template, "STATUSID", 1L);
        // Names the administrator as technician when adding the request, yet the next GET shows no
        // technician.
        long id = addRequest(new JSONObject().put("subject", "Laptop 97117").put("requester", new JSONObject().put("id", 2))
                .put("technician", new JSONObject().put("id", 2)).put("template", new JSONObject().put("id", template)));
        assertTrue(TestServer.api("administrator", "GET", "requests/" + id, null).json().getJSONObject("request").isNull("technician"));
        JSONObject level = TestServer.api("administrator", "POST", "requests/" + id + "/approval_levels", level(3)).json().getJSONObject("approval_level");
        TestServer.api("guest", "PUT", "requests/" + id + "/approval_levels/" + level.getLong("id") + "/approvals/" + level.getJSONArray("approvals").getJSONObject(0).getLong("id") + "/approve",
                new JSONObject().put("approval", new JSONObject().put("comments", "ok")));
        // The guest's approval approves the request, at status 3.
        assertEquals(3, requestApprovalStatus(id));
        // Only after the approval is the held-back technician, the administrator, assigned.
        assertEquals("2", TestServer.api("administrator", "GET", "requests/" + id, null).json().getJSONObject("request").getJSONObject("technician").get("id").toString());
        // After the assignment the request has no WO_MarkTechnician rows left, and there is one
        // OWNERID history diff for it.
        assertEquals(0, TestRows.count("SELECT COUNT(*) FROM WO_MarkTechnician WHERE WORKORDERID = ?", id));
        assertEquals(1, TestRows.count("SELECT COUNT(*) FROM WorkOrderHistory h JOIN WorkOrderHistoryDiff d ON d.HISTORYID = h.HISTORYID WHERE d.COLUMNNAME = 'OWNERID' AND h.WORKORDERID = ?", id));
    }

    // A request of the administrator's, whose one approval the guest approves.
    private static void approveOwnedRequest(String subject) throws Exception {
        // The administrator is both the one who raised the request and its technician, which is
        // the owner that $TicketOwner names in approvalActionIsMailedToTheUsersTheRulesName.
        long id = addRequest(new JSONObject().put("subject", subject)
                .put("technician", new JSONObject().put("id", 2)));
        // One level whose only approval belongs to the guest (id 3).
        JSONObject level = TestServer.api("administrator", "POST", "requests/" + id + "/approval_levels", new JSONObject().put("approval_level",
                new JSONObject().put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", 3)))))).json().getJSONObject("approval_level");
        Response approved = TestServer.api("guest", "PUT", "requests/" + id + "/approval_levels/" + level.getLong("id") + "/approvals/"
                + level.getJSONArray("approvals").getJSONObject(0).getLong("id") + "/approve", new JSONObject().put("approval", new JSONObject().put("comments", "Yes")));
        // Fails the calling test at once if the approval was not accepted, before any mail is
        // checked.
        assertEquals("success", approved.json().getJSONObject("response_status").getString("status"), approved.body);
    }

    // a request added by the administrator; its id
    private static long addRequest(JSONObject request) throws Exception {
        // Wraps the fields as {"request": ...}. If the add is refused, the body has no request
        // object and org.json throws.
        return TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", request)).json().getJSONObject("request").getLong("id");
    }

    // a user with a mail address (name@localhost), as an approver needs
    private static long userWithMail(String name) throws Exception {
        // Adds the user row directly in the database, outside the API.
        long user = TestRows.add("AaaUser", "USER_ID", "FIRST_NAME", name);
        // The address is the lowercased name at localhost: "Olga" becomes olga@localhost, the
        // address the mail lookups wait on.
        TestRows.add("AaaContactInfo", "CONTACTINFO_ID", "USER_ID", user, "EMAILID", name.toLowerCase() + "@localhost");
        return user;
    }

    /**
     * Takes the full path of a single approval, as built in the tests, and returns its status id.
     */
    private static long approvalStatus(String path) throws Exception {
        Response approval = TestServer.api("administrator", "GET", path, null);
        return approval.json().getJSONObject("approval").getJSONObject("status").getLong("id");
    }

    /**
     * Reads the approval_status id of the request. A request with no level has a null
     * approval_status, and org.json would throw, so it is called only after a level is added.
     */
    private static long requestApprovalStatus(long id) throws Exception {
        return TestServer.api("administrator", "GET", "requests/" + id, null).json().getJSONObject("request").getJSONObject("approval_status").getLong("id");
    }
}
