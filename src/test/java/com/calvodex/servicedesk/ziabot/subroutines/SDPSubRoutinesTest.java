/*
 * Drives the Zia bot end to end against the test server and checks both the reply bodies and the
 * database rows each bot action leaves. Most tests open a transcript with a GET, keep its cookie,
 * then post messages to the session's transcript. Each keyword such as "raise", "pickup",
 * "summary" or "addnote" chooses a flow, and the messages that follow answer that flow's prompts,
 * so their order is the order of the conversation. Other tests skip HTTP: they sign a user in on
 * the thread, fill an in-memory BotMemory with the answers a flow would have gathered, and call
 * SDPSubRoutines.reply or nodeValidator directly, clearing credentials and the thread-local in a
 * finally block. All tests share one database, so rows get distinct titles or fixed ids and the
 * counts filter on them.
 */
package com.calvodex.servicedesk.ziabot.subroutines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.calvodex.servicedesk.ziabot.servlet.ZiaBotClient;
import com.calvodex.servicedesk.ziabot.servlet.ZiaBotClient.Reply;
import com.calvodex.servicedesk.ziabot.util.InMemoryState;
import com.calvodex.servicedesk.ziabot.util.InMemoryStorage;
import com.zlabs.ziabb.BotMemory;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Has no fields: all state lives in the server, its database and the cookie each conversation
 * carries from one send to the next.
 */
class SDPSubRoutinesTest {

    @Test
    void issueWithNoKnowledgeHitsBecomesARequest() throws Exception {
        // Called first in each test, before the bot is enabled or any row is added.
        TestServer.port();
        // Comes before the first transcript call in each test that talks to the bot over HTTP.
        ZiaBotClient.enableBot();
        // The GET at offset 0 opens the transcript. Only its cookie is used later, and each post
        // passes it so the messages continue this one conversation.
        Reply opened = ZiaBotClient.send("GET", "/api/v3/zia_skills/transcript?offset=0", null, null);
        // A new conversation starts at the bot's first node.
        ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", "Stop")), opened.cookie);

        // "raise" chooses the request-raising flow, so the next message is taken as the issue.
        ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", "raise")), opened.cookie);
        // The issue travels as a JSON string with subject and description, so one message carries
        // both fields. The title is one no other test uses, so the count below sees only this
        // request.
        String issue = new JSONObject().put("subject", "Zia bot: VPN down").put("description", "").toString();
        // No solution matches this subject, so the bot raises the request at once instead of
        // asking whether a solution helped, as the template test shows it does on a match.
        Reply answered = ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", issue)), opened.cookie);
        // The third argument puts the reply body into the failure message, so a failing run shows
        // what the bot said.
        assertEquals(200, answered.status, answered.body);
        // Exactly one WorkOrder with this title: zero would mean the issue was never raised, two
        // that it was raised twice.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = ?", "Zia bot: VPN down"), answered.body);
        // Either a link block or a request-module marker in the body counts as the reply pointing
        // to the new request.
        assertTrue(answered.body.contains("link_details") || answered.body.contains("\"module\":\"request\""), answered.body);
    }

    @Test
    void technicianPicksUpARequestThroughTheBot() throws Exception {
        TestServer.port();
        ZiaBotClient.enableBot();
        // The administrator creates the request through the API with requester id 3, and the
        // chained json() call reads the new request's id from the response.
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Zia bot: pick me").put("requester", new JSONObject().put("id", 3))))
                .json().getJSONObject("request").getLong("id");
        Reply opened = ZiaBotClient.send("GET", "/api/v3/zia_skills/transcript?offset=0", null, null);
        ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", "Stop")), opened.cookie);
        // "pickup" chooses the pickup flow, whose prompt takes a request id.
        ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", "pickup")), opened.cookie);

        // The id is sent as plain digits, the form the prompt accepts.
        Reply picked = ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", String.valueOf(woId))), opened.cookie);
        assertEquals(200, picked.status, picked.body);
        // After pickup, the request's state row must carry owner id 2 for this request.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderStates WHERE OWNERID = 2 AND WORKORDERID = ?", woId), picked.body);

        // A second round starts with "Stop", then "pickup" again, and then a word instead of an
        // id.
        ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", "Stop")), opened.cookie);
        Reply invalid = ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", "pickup")), opened.cookie);
        Reply notANumber = ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", "twelve")), opened.cookie);
        // Both replies go into the failure message, so a failure shows the pickup prompt as well
        // as the retry.
        assertEquals(200, notANumber.status, invalid.body + notANumber.body);
        // A request id that is not a number is asked for again.
        assertTrue(notANumber.body.contains("Id retry"), notANumber.body);
    }

    @Test
    void requestSummaryIsShown() throws Exception {
        TestServer.port();
        ZiaBotClient.enableBot();
        // No requester is set here, unlike in the pickup test.
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Zia bot: show me")))
                .json().getJSONObject("request").getLong("id");
        Reply opened = ZiaBotClient.send("GET", "/api/v3/zia_skills/transcript?offset=0", null, null);
        ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", "Stop")), opened.cookie);
        // "summary" chooses the summary flow, which asks for a request id.
        ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", "summary")), opened.cookie);

        // A request id that is not a number is asked for again (node 190's invalid-input leads to 19),
        // so the next message is taken as the id.
        Reply again = say(opened.cookie, "twelve");
        // The retry text must appear without the closing "Anything else?" prompt, which shows the
        // flow was not left on bad input.
        assertTrue(again.body.contains("Id retry") && !again.body.contains("Anything else?"), again.body);
        // Now a real id answers the same question again.
        Reply summary = ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", String.valueOf(woId))), opened.cookie);
        assertEquals(200, summary.status, summary.body);
        assertTrue(summary.body.contains("Zia bot: show me"), summary.body);
        // The body must carry "woID=" followed by this id, so the summary is for this very
        // request.
        assertTrue(summary.body.contains("woID=" + woId), summary.body);
    }

    // A request of the signed-in portal with a pending first level that the administrator approves;
    // gives the request's and the approval's ids.
    private static long[] pendingApproval(String subject, long levelId) throws Exception {
        // The request needs requester id 3 because the pending list reads the requester of each
        // request it shows.
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject).put("requester", new JSONObject().put("id", 3))))
                .json().getJSONObject("request").getLong("id");
        // TestRows.add takes the table, the key column whose value it returns, then column and
        // value pairs. Here the caller fixes the level's ID, so it is not generated.
        long level = TestRows.add("ApprovalLevel", "ID", "ID", levelId, "LEVEL", 1, "NAME", "Level 1", "STATUS_ID", 2L);
        // Ties the level to the request through ENTITYID.
        TestRows.add("Request_ApprovalLevel", "ID", "ENTITYID", woId, "LEVELID", level);
        // One approval on that level with approver 2 and status 2. The generated APPROVALID is
        // returned for the tests to check.
        long approval = TestRows.add("ApprovalDetails", "APPROVALID", "APPROVAL_LEVEL_ID", level, "APPROVERID", 2L, "STATUSID", 2L);
        // The request's own approval status is set to the same value 2 as the level and the
        // approval.
        MailServerOnLoopback.update("UPDATE WorkOrderStates SET APPR_STATUSID = 2 WHERE WORKORDERID = ?", woId);
        // The pending list reads the requester of every request the administrator approves: requests
        // other tests add with approvals but no requester get one (the API leaves it unset).
        MailServerOnLoopback.update("UPDATE WorkOrder SET REQUESTERID = 3 WHERE REQUESTERID IS NULL AND WORKORDERID IN"
                + " (SELECT r.ENTITYID FROM Request_ApprovalLevel r JOIN ApprovalDetails d ON d.APPROVAL_LEVEL_ID = r.LEVELID WHERE d.APPROVERID = 2)");
        // Index 0 holds the request id and index 1 the approval id.
        return new long[] {woId, approval};
    }

    @Test
    void approverRejectsARequestApprovalThroughTheBot() throws Exception {
        TestServer.port();
        ZiaBotClient.enableBot();
        // The level's number (1) differs from its id: the pending list carries the id as "level".
        long[] pending = pendingApproval("Zia bot: approve me", 94010L);
        long woId = pending[0];
        long approval = pending[1];

        Reply opened = ZiaBotClient.send("GET", "/api/v3/zia_skills/transcript?offset=0", null, null);
        ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", "Stop")), opened.cookie);
        // The phrase chooses the pending approvals node, and the list it returns must name this
        // request.
        Reply listed = ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", "request pending approvals")), opened.cookie);
        assertTrue(listed.body.contains("Zia bot: approve me"), listed.body);
        // Sending the request's id picks it from the list. The summary that comes back must be of
        // the approval type and carry this approval's id.
        Reply summary = ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", String.valueOf(woId))), opened.cookie);
        assertTrue(summary.body.contains("\"summary_type\":\"approval\"") && summary.body.contains("approval_id=" + approval), summary.body);

        // The reject choice goes as option_id beside the message, and the message text becomes the
        // approver's comment.
        Reply rejected = ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript",
                new JSONObject().put("transcript", new JSONObject().put("message", "Not in budget").put("option_id", "reject")), opened.cookie);
        assertEquals(200, rejected.status, rejected.body);
        // Both status 4 and the typed comment are checked on this one approval row, so a reject
        // that drops the comment fails here.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM ApprovalDetails WHERE APPROVALID = ? AND STATUSID = 4 AND COMMENTS = 'Not in budget'", approval), rejected.body);
        assertTrue(rejected.body.contains("Reject success"), rejected.body);
    }

    // Node 24 lists pending approvals: request approvals pass on the node's enabled flag alone,
    // change approvals also need the change module (unlicensed here); a disabled node is refused,
    // also when chosen in a conversation.
    @Test
    void disabledOrUnlicensedNodesForwardToTheFallback() throws Exception {
        TestServer.port();
        ZiaBotClient.enableBot();
        // Node 46 is switched off before any check. The finally block switches it back on, so a
        // failing assert does not leave it off for other tests.
        nodeEnabled(46L, false);
        // nodeValidator is called directly, so the user is signed in on this thread instead of
        // through a cookie.
        TestLogin.signIn("administrator");
        try {
            BotMemory memory = new InMemoryStorage();
            SDPSubRoutines sdp = new SDPSubRoutines();
            // The value saved under my_approval decides which kind of approval the node 24 check
            // considers: "a" here, "b" below.
            memory.save("2_1", "my_approval", "a");
            // After the user key and message come four node ids: the node being entered first. A
            // refused check forwards to the third of them, sdpbot:::100, as the asserts show.
            JSONObject requestApprovals = sdp.nodeValidator(memory, new InMemoryState(), "2_1", "pending approvals", "sdpbot:::24", "sdpbot:::1", "sdpbot:::100", "sdpbot:::25");
            // allow true means node 24 may be entered, since request approvals need only the
            // node's flag.
            assertTrue(requestApprovals.optBoolean("allow"), requestApprovals.toString());
            memory.save("2_1", "my_approval", "b");
            // The memory is the same, with only my_approval changed, and the state is new. A
            // refusal here can only come from the change-module rule.
            JSONObject changeApprovals = sdp.nodeValidator(memory, new InMemoryState(), "2_1", "pending approvals", "sdpbot:::24", "sdpbot:::1", "sdpbot:::100", "sdpbot:::25");
            assertEquals("sdpbot:::100", changeApprovals.optString("forward"), changeApprovals.toString());
            // Node 46, disabled at the start, is forwarded to the same fallback as the refused
            // change approvals.
            JSONObject disabled = sdp.nodeValidator(memory, new InMemoryState(), "2_1", "pick up a task", "sdpbot:::46", "sdpbot:::1", "sdpbot:::100", "sdpbot:::47");
            assertEquals("sdpbot:::100", disabled.optString("forward"), disabled.toString());
            // Through the flow: the switched-off node is not entered.
            String cookie = ZiaBotClient.send("GET", "/api/v3/zia_skills/transcript?offset=0", null, null).cookie;
            say(cookie, "Stop");
            // "pickuptask" would lead into node 46, the one switched off.
            Reply refused = say(cookie, "pickuptask");
            // The reply shows the fallback's "Anything else?" and never the request prompt of the
            // disabled node.
            assertTrue(refused.body.contains("Anything else?") && !refused.body.contains("Which request?"), refused.body);
        } finally {
            // Restores the node before credentials and the thread-local are cleared, in the same
            // order as the other tests' finally blocks plus this restore.
            nodeEnabled(46L, true);
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    // A requester is not offered a technician's node, and choosing it anyway leads to the fallback (node 32 to 100).
    @Test
    void requesterIsRefusedTheTechniciansNodes() throws Exception {
        TestServer.port();
        ZiaBotClient.enableBot();
        // The guest opens its own transcript, and its posts go to sessions/3 instead of
        // sessions/2.
        String cookie = ZiaBotClient.send("guest", "GET", "/api/v3/zia_skills/transcript?offset=0", null, null).cookie;
        ZiaBotClient.send("guest", "POST", "/api/v3/zia_skills/sessions/3/transcript", new JSONObject().put("transcript", new JSONObject().put("message", "Stop")), cookie);
        // "pickup" is a technician's keyword, so the guest is sent to the fallback instead of the
        // pickup prompt.
        Reply refused = ZiaBotClient.send("guest", "POST", "/api/v3/zia_skills/sessions/3/transcript", new JSONObject().put("transcript", new JSONObject().put("message", "pickup")), cookie);
        assertTrue(refused.body.contains("Anything else?") && !refused.body.contains("Which request?"), refused.body);
        // Answering "yes" to the fallback brings back the menu, which must offer raising a request
        // but not picking one up.
        Reply offered = ZiaBotClient.send("guest", "POST", "/api/v3/zia_skills/sessions/3/transcript", new JSONObject().put("transcript", new JSONObject().put("message", "yes")), cookie);
        assertTrue(offered.body.contains("Raise a request") && !offered.body.contains("Pick up a request"), offered.body);
    }

    // The flow's node details row switched as an admin would, through the persistence layer.
    private static void nodeEnabled(long nodeId, boolean enabled) throws Exception {
        // The row is chosen by NODE_ID, the flow's node number, not by its row ID. The metrics
        // query in the note test joins on both columns.
        UpdateQuery update = new UpdateQueryImpl("ZiaBot_NodeDetails");
        update.setCriteria(new Criteria(Column.getColumn("ZiaBot_NodeDetails", "NODE_ID"), nodeId, QueryConstants.EQUAL));
        update.setUpdateColumn("ISENABLED", enabled);
        // The write goes through DataAccess.update, and the flow check in the disabled-node test
        // depends on the bot seeing it at once.
        DataAccess.update(update);
    }

    // A note typed to the bot is added to the request with its markup cleaned, the reply recorded
    // against the node it answered (a request id that is no number is asked again); the feedback at
    // the end is kept as a rating; a note that is only markup is refused.
    @Test
    void noteIsAddedAndMarkupOnlyNoteIsRefused() throws Exception {
        TestServer.port();
        ZiaBotClient.enableBot();
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Zia bot: note me")))
                .json().getJSONObject("request").getLong("id");
        String cookie = ZiaBotClient.send("GET", "/api/v3/zia_skills/transcript?offset=0", null, null).cookie;
        say(cookie, "Stop");
        // "addnote" chooses the note flow, which asks first for a request id.
        say(cookie, "addnote");
        // "twelve" must bring the retry prompt, so the id sent next still answers the same
        // question.
        assertTrue(say(cookie, "twelve").body.contains("Id retry"));
        say(cookie, String.valueOf(woId));
        // Bold markup wraps one word, and the count below matches only on "router", so a note
        // stored with or without the tags both pass.
        Reply added = say(cookie, "Rebooted the <b>router</b>");
        assertTrue(added.body.contains("Added success"), added.body);
        // Notes are joined to WorkOrderNotes so the note found must belong to this request.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM Notes n JOIN WorkOrderNotes w ON w.NOTESID = n.NOTESID WHERE n.NOTESTEXT LIKE '%router%' AND w.WORKORDERID = ?", woId), added.body);
        // The metrics row points to the details row by its ID, while 55 is the flow's node number,
        // hence the join. A count above zero for user 2 shows the reply was recorded against node
        // 55.
        assertTrue(MailServerOnLoopback.count("SELECT COUNT(*) FROM ZiaBot_Node_Metrics m JOIN ZiaBot_NodeDetails d ON d.ID = m.NODE_ID WHERE d.NODE_ID = 55 AND m.USERID = ?", 2L) > 0);

        // "no" answers the closing question, so the feedback question follows.
        say(cookie, "no");
        Reply rated = say(cookie, "happy");
        assertTrue(rated.body.contains("Feedback reply"), rated.body);
        // "happy" is stored as rating 1. The check is only above zero because other tests'
        // feedback adds such rows too.
        assertTrue(MailServerOnLoopback.count("SELECT COUNT(*) FROM ZiaBot_Node_Metrics WHERE RATINGS = ?", 1L) > 0, rated.body);

        // Unlike the first round, no "Stop" comes before the second "addnote".
        say(cookie, "addnote");
        say(cookie, String.valueOf(woId));
        // A note made only of a script tag must be refused with "Action error".
        Reply refused = say(cookie, "<script>alert(1)</script>");
        assertTrue(refused.body.contains("Action error"), refused.body);
        // Still exactly one note on the request: the refused note added none.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderNotes WHERE WORKORDERID = ?", woId));
    }

    /**
     * Posts one message to the sessions/2 transcript with the given cookie. It serves only the
     * default user's conversations, not the guest's sessions/3.
     */
    private static Reply say(String cookie, String message) throws Exception {
        return ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", message)), cookie);
    }

    // The bot lists what it asks for: a category's templates (nodes 78, 79), a request's tasks and a
    // task's comments (nodes 43, 44), the node's list searched through its options too.
    @Test
    void templatesTasksAndCommentsAreListed() throws Exception {
        TestServer.port();
        ZiaBotClient.enableBot();
        // named to come first among the categories other tests add: the node lists the first ten
        long category = TestRows.add("ServiceDefinition", "SERVICEID", "NAME", "A Zia bot hardware");
        // a fixed id: other tests' templates take the generated ones next to their own fixed ids
        TestRows.add("RequestTemplate_List", "TEMPLATEID", "TEMPLATEID", 94120L, "TEMPLATENAME", "Zia bot broken screen", "PARENT_SERVICE", category, "STATUS", "ACTIVE");
        // A request to hang the task and its comment on.
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Zia bot: list me")))
                .json().getJSONObject("request").getLong("id");
        // The task is added through the API, and its id is read from the "task" object of the
        // response.
        long taskId = TestServer.api("administrator", "POST", "requests/" + woId + "/tasks", new JSONObject().put("task", new JSONObject().put("title", "Zia bot: check the fan")))
                .json().getJSONObject("task").getLong("id");
        // One comment on that task, which the comments list and the search below must show.
        TestServer.api("administrator", "POST", "requests/" + woId + "/tasks/" + taskId + "/comments", new JSONObject().put("comment", new JSONObject().put("content", "Fan replaced")));
        String cookie = ZiaBotClient.send("GET", "/api/v3/zia_skills/transcript?offset=0", null, null).cookie;
        say(cookie, "Stop");
        // "template" first lists the categories, and the reply must show the new category's name.
        Reply categories = say(cookie, "template");
        assertTrue(categories.body.contains("Zia bot hardware"), categories.body);
        // Sending the category's id lists that category's templates.
        Reply templates = say(cookie, String.valueOf(category));
        assertTrue(templates.body.contains("Zia bot broken screen"), templates.body);
        // An issue that matches a solution asks whether it helped (node 30); "No" raises the request (300, 5).
        TestServer.api("administrator", "POST", "solutions", new JSONObject().put("solution", new JSONObject().put("title", "Zia bot screen flickers 94121").put("description", "Reseat the cable")));
        // Choosing the template by its fixed id moves the flow on to the issue prompt.
        say(cookie, "94120");
        Reply suggested = say(cookie, new JSONObject().put("subject", "Zia bot screen flickers 94121").put("description", "").toString());
        assertTrue(suggested.body.contains("Did a solution help?"), suggested.body);
        // No request exists yet: a match asks first instead of raising.
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = ?", "Zia bot screen flickers 94121"), suggested.body);
        Reply raised = say(cookie, "No");
        // "No" raises the request, now exactly one with this title.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = ?", "Zia bot screen flickers 94121"), raised.body);

        say(cookie, "Stop");
        // "updatecomment" walks from request to task to comments, each reply listing the choices
        // for the next step.
        say(cookie, "updatecomment");
        Reply tasks = say(cookie, String.valueOf(woId));
        assertTrue(tasks.body.contains("Zia bot: check the fan"), tasks.body);
        Reply comments = say(cookie, String.valueOf(taskId));
        assertTrue(comments.body.contains("Fan replaced"), comments.body);
        // The options endpoint searches the current node's list by searchText. "replaced" is found
        // in the comment "Fan replaced".
        Reply searched = ZiaBotClient.send("GET", "/api/v3/zia_skills/sessions/2/transcript/options?searchText=replaced", null, cookie);
        assertTrue(searched.body.contains("Fan replaced"), searched.body);
    }

    // A request's task is picked up through the bot (nodes 46, 47 list the request's tasks, 48), the
    // hit count stored under its action; the requests of a priority are counted (nodes 22, 67, 670; a technician's own).
    @Test
    void taskIsPickedUpAndRequestsOfAPriorityAreCounted() throws Exception {
        TestServer.port();
        ZiaBotClient.enableBot();
        // A new priority whose name no other row uses, so only this test's request carries it.
        long priority = TestRows.add("PriorityDefinition", "PRIORITYID", "PRIORITYNAME", "Zia bot urgent");
        // The request gets this priority and technician 2, so it counts among that technician's
        // own requests of the priority.
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Zia bot: count me").put("priority", new JSONObject().put("id", priority)).put("technician", new JSONObject().put("id", 2))))
                .json().getJSONObject("request").getLong("id");
        long taskId = TestServer.api("administrator", "POST", "requests/" + woId + "/tasks", new JSONObject().put("task", new JSONObject().put("title", "Zia bot: swap the disk")))
                .json().getJSONObject("task").getLong("id");
        String cookie = ZiaBotClient.send("GET", "/api/v3/zia_skills/transcript?offset=0", null, null).cookie;
        say(cookie, "Stop");
        // "pickuptask" asks for a request and then lists that request's tasks.
        say(cookie, "pickuptask");
        Reply tasks = say(cookie, String.valueOf(woId));
        assertTrue(tasks.body.contains("Zia bot: swap the disk"), tasks.body);
        // Sending the task's id from the list picks it up.
        Reply picked = say(cookie, String.valueOf(taskId));
        // The task's owner must now be 2.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM TaskDetails WHERE OWNERID = 2 AND TASKID = ?", taskId), picked.body);
        // Exactly one hit-count row for user 2 under the pickup_request_task action with hits
        // above zero. The action is found by joining ACTION_ID to the action details' ID.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM ZiaBot_Action_HitCount h JOIN ZiaBot_ActionDetails a ON a.ID = h.ACTION_ID"
                + " WHERE a.INTERNAL_NAME = 'pickup_request_task' AND h.NO_OF_HITS > 0 AND h.USER_ID = ?", 2L));

        // "yes" carries the conversation on to the next keyword.
        say(cookie, "yes");
        say(cookie, "requestcount");
        // "priority" chooses counting by priority, whose prompt takes the priority's id.
        say(cookie, "priority");
        Reply counted = say(cookie, String.valueOf(priority));
        // Only the one request has this new priority, so the count reads 1.
        assertTrue(counted.body.contains("Request count: 1"), counted.body);
    }

    // Announcements are searched by title, three at most.
    @Test
    void announcementsAreSearchedByTitle() throws Exception {
        TestServer.port();
        // Four announcements share one title prefix, one more than the search returns, so the
        // limit of three shows.
        for (int i = 1; i <= 4; i++) {
            // from_date is one hour before now in milliseconds (3600000 ms), sent as a string.
            JSONObject announcement = new JSONObject().put("title", "Bot 94 VPN maintenance " + i).put("content", "<p>Tonight.</p>").put("is_public", true)
                    .put("has_user_group", false).put("from_date", new JSONObject().put("value", String.valueOf(System.currentTimeMillis() - 3600000L)));
            // Each create must answer 201 before the search runs.
            assertEquals(201, TestServer.api("administrator", "POST", "announcements", new JSONObject().put("announcement", announcement)).status);
        }
        // reply is called directly, so the administrator is signed in on this thread.
        TestLogin.signIn("administrator");
        try {
            // reply takes the memory, the state, the user key, the message and the action name.
            // Here the message is the text searched for.
            JSONObject found = new SDPSubRoutines().reply(new InMemoryStorage(), new InMemoryState(), "2_1", "Bot 94 VPN", "search_announcements");
            // The hits sit under list[0].message_details.data.
            org.json.JSONArray data = found.getJSONArray("list").getJSONObject(0).getJSONObject("message_details").getJSONArray("data");
            assertEquals(3, data.length(), found.toString());
            // The first hit's title starts with the shared prefix.
            assertTrue(data.getJSONObject(0).getString("title").startsWith("Bot 94 VPN maintenance"), found.toString());
            // A text no title contains gives an empty data array, not a missing one, so the same
            // path can be read.
            JSONObject none = new SDPSubRoutines().reply(new InMemoryStorage(), new InMemoryState(), "2_1", "Bot 94 printer", "search_announcements");
            assertEquals(0, none.getJSONArray("list").getJSONObject(0).getJSONObject("message_details").getJSONArray("data").length(), none.toString());
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    // The announcements of a type, or of none, are listed (nodes 16, 160); the summary card's "No"
    // button leads to the feedback (node 202).
    @Test
    void announcementsOfATypeAreListedAndTheCardsNoAsksTheFeedback() throws Exception {
        TestServer.port();
        ZiaBotClient.enableBot();
        // A new announcement type whose name no other row uses.
        long type = TestRows.add("AnnouncementType", "ANNOUNCEMENTTYPEID", "NAME", "Zia bot outages");
        // The announcement is tied to the new type by id.
        JSONObject announcement = new JSONObject().put("title", "Zia bot: mail down").put("content", "<p>Tonight.</p>").put("is_public", true).put("has_user_group", false)
                .put("from_date", new JSONObject().put("value", String.valueOf(System.currentTimeMillis() - 3600000L))).put("announcement_type", new JSONObject().put("id", type));
        assertEquals(201, TestServer.api("administrator", "POST", "announcements", new JSONObject().put("announcement", announcement)).status);
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Zia bot: card me")))
                .json().getJSONObject("request").getLong("id");
        String cookie = ZiaBotClient.send("GET", "/api/v3/zia_skills/transcript?offset=0", null, null).cookie;
        say(cookie, "Stop");
        // "alltypeannouncements" lists the types, and the new type must be among them.
        assertTrue(say(cookie, "alltypeannouncements").body.contains("Zia bot outages"));
        // Sending the type's id lists its announcements.
        Reply listed = say(cookie, String.valueOf(type));
        assertTrue(listed.body.contains("Zia bot: mail down"), listed.body);
        say(cookie, "yes");
        say(cookie, "alltypeannouncements");
        // "None" lists the announcements with no type.
        Reply untyped = say(cookie, "null");
        // The listing must mention announcements but not the typed one made above.
        assertTrue(untyped.body.contains("announcement") && !untyped.body.contains("Zia bot: mail down"), untyped.body);

        say(cookie, "yes");
        say(cookie, "summary");
        // The request's id opens its summary card.
        say(cookie, String.valueOf(woId));
        // The button field names the card button pressed along with the text "No", and the reply
        // must ask for user_feedback.
        Reply asked = ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", "No").put("button", "34")), cookie);
        assertTrue(asked.body.contains("user_feedback"), asked.body);
        // Answering the feedback ends with the same reply as in the note test.
        assertTrue(say(cookie, "happy").body.contains("Feedback reply"));
    }

    // The technician's further work through the bot: assigning a technician, adding a task and a
    // comment on it, updating a note; a note update that is only markup is refused.
    @Test
    void technicianAssignsAddsATaskAndUpdatesANote() throws Exception {
        TestServer.port();
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Zia bot: work on me")))
                .json().getJSONObject("request").getLong("id");
        // A note is created through the API first, and its id is read for the update below.
        TestServer.Response noted = TestServer.api("administrator", "POST", "requests/" + woId + "/notes", new JSONObject().put("note", new JSONObject().put("description", "First look")));
        long noteId = noted.json().getJSONObject("note").getLong("id");
        // The bot is enabled only after the request and its note exist.
        ZiaBotClient.enableBot();
        Reply opened = ZiaBotClient.send("GET", "/api/v3/zia_skills/transcript?offset=0", null, null);
        ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", "Stop")), opened.cookie);
        // "assign", then the request's id, then technician id 2 answer the assign flow's prompts
        // in order.
        ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", "assign")), opened.cookie);
        ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", String.valueOf(woId))), opened.cookie);
        Reply assigned = ZiaBotClient.send("POST", "/api/v3/zia_skills/sessions/2/transcript", new JSONObject().put("transcript", new JSONObject().put("message", "2")), opened.cookie);
        assertEquals(200, assigned.status, assigned.body);
        // After assigning, the request's owner is 2.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderStates WHERE OWNERID = 2 AND WORKORDERID = ?", woId), assigned.body);
        TestLogin.signIn("administrator");
        try {
            BotMemory memory = new InMemoryStorage();

            // Each action reads its answers from memory under its own keys. They are saved before
            // reply, so reply gets a null message.
            memory.save("2_1", "requestid_addtask", String.valueOf(woId));
            memory.save("2_1", "addtask_details", "Zia bot: replace the cable");
            // The action name chooses the work. The task title comes only from memory.
            JSONObject task = new SDPSubRoutines().reply(memory, new InMemoryState(), "2_1", null, "add_task_request");
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM TaskDetails WHERE TITLE = ?", "Zia bot: replace the cable"), task.toString());

            memory.save("2_1", "requestid_add_taskcomments", String.valueOf(woId));
            // The highest TASKID on the request is the task just added. TestRows.count returns the
            // query's single number.
            memory.save("2_1", "addcomments_task", String.valueOf(TestRows.count("SELECT MAX(TASKID) FROM WorkOrderToTaskDetails WHERE WORKORDERID = ?", woId)));
            memory.save("2_1", "addtask_comment_details", "Cable <b>ordered</b>");
            JSONObject comment = new SDPSubRoutines().reply(memory, new InMemoryState(), "2_1", null, "add_taskcomments_request");
            // The comment is joined back to the request through its task, matched on "ordered".
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM TaskToComment c JOIN WorkOrderToTaskDetails w ON w.TASKID = c.TASKID WHERE c.COMMENT LIKE '%ordered%' AND w.WORKORDERID = ?", woId), comment.toString());

            memory.save("2_1", "updatenotes_requestid", String.valueOf(woId));
            memory.save("2_1", "updatenotes_noteslist", String.valueOf(noteId));
            memory.save("2_1", "updatenotes_details", "<i>Cable</i> replaced");
            // The action name is passed exactly as written here.
            JSONObject updated = new SDPSubRoutines().reply(memory, new InMemoryState(), "2_1", null, "update_notes_requset");
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM Notes WHERE NOTESID = ? AND NOTESTEXT LIKE '%Cable%replaced%'", noteId), updated.toString());

            // Only the text key changes, so the update aims at the same note with markup alone.
            memory.save("2_1", "updatenotes_details", "<script>alert(2)</script>");
            JSONObject refused = new SDPSubRoutines().reply(memory, new InMemoryState(), "2_1", null, "update_notes_requset");
            assertTrue(refused.toString().contains("Action error"), refused.toString());
            // The note still holds the earlier text, so the refused update wrote nothing.
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM Notes WHERE NOTESID = ? AND NOTESTEXT LIKE '%Cable%replaced%'", noteId));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    // A technician restricted to two sites is asked the site before the bot raises the issue as a
    // request; the request is raised in the site chosen.
    @Test
    void restrictedTechnicianIsAskedTheSiteBeforeTheRequestIsRaised() throws Exception {
        TestServer.port();
        // An organization row, then a SiteDefinition with the same id, make the new site.
        long site = TestRows.add("SDOrganization", "ORG_ID", "NAME", "Zia bot site");
        MailServerOnLoopback.update("INSERT INTO SiteDefinition (SITEID, ISDELETED) VALUES (?, FALSE)", site);
        // A user is built across AaaUser, SDUser, PortalUsers and PortalTechnicians, all keyed by
        // the same user id.
        long tech = TestRows.add("AaaUser", "USER_ID", "FIRST_NAME", "zbsitetech");
        MailServerOnLoopback.update("INSERT INTO SDUser (USERID, FIRSTNAME, STATUS, ISVIPUSER) VALUES (?, 'zbsitetech', 'ACTIVE', FALSE)", tech);
        long portalUser = TestRows.add("PortalUsers", "ID", "USERID", tech, "STATUS", "ACTIVE", "COSTPERHOUR", 0);
        MailServerOnLoopback.update("INSERT INTO PortalTechnicians (ID, USERID) VALUES (?, ?)", portalUser, tech);
        // Two site mappings, site 1 and the new site, give the technician two sites to choose
        // from.
        TestRows.add("UserSiteMapping", "USERSITEMAPPINGID", "USERID", tech, "SITEID", 1L);
        TestRows.add("UserSiteMapping", "USERSITEMAPPINGID", "USERID", tech, "SITEID", site);
        // A login and an account let TestLogin sign this user in, and the roles below attach to
        // the account.
        long login = TestRows.add("AaaLogin", "LOGIN_ID", "USER_ID", tech, "NAME", "zbsitetech", "DOMAINNAME", "-");
        long account = TestRows.add("AaaAccount", "ACCOUNT_ID", "LOGIN_ID", login);
        // Roles: CreateRequests (10), ViewAssociatedSiteData (28).
        MailServerOnLoopback.update("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (?, 10), (?, 28)", account, account);
        TestLogin.signIn("zbsitetech");
        try {
            BotMemory memory = new InMemoryStorage();
            String issue = new JSONObject().put("subject", "Zia bot: in my site").put("description", "").toString();
            // The key is the technician's id followed by "_1". With two sites the reply forwards
            // to mainbot:::77 instead of raising.
            JSONObject asked = new SDPSubRoutines().reply(memory, new InMemoryState(), tech + "_1", issue, "solution_recommendation");
            assertEquals("mainbot:::77", asked.optString("forward"), asked.toString());
            // Nothing is raised before a site is chosen.
            assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = ?", "Zia bot: in my site"));
            // DynaBotOps builds the site_list section, and the new site's id appears in it as a
            // string.
            JSONObject sites = new com.calvodex.servicedesk.ziabot.util.DynaBotOps().getDynamicSections(tech + "_1", memory, new InMemoryState(), "site_list");
            assertTrue(sites.toString().contains("\"id\":\"" + site + "\""), sites.toString());

            // The chosen site goes under site_list, the same name as the section. Memory is
            // reused, and the create call gets no message, so the subject reaches it only through
            // what the first call left there.
            memory.save(tech + "_1", "site_list", String.valueOf(site));
            JSONObject raised = new SDPSubRoutines().reply(memory, new InMemoryState(), tech + "_1", null, "create_request_with_site");
            // The request is raised in the chosen site, with the subject from the first call.
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = 'Zia bot: in my site' AND SITEID = ?", site), raised.toString());
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
