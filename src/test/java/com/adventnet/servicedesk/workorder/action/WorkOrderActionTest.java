package com.adventnet.servicedesk.workorder.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class WorkOrderActionTest {

    private static Response workOrder(String login, String... params) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return TestServer.call(login, "GET", "/WorkOrder.do", map);
    }

    private static long newRequest(String subject) throws Exception {
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject)));
        return added.json().getJSONObject("request").getLong("id");
    }

    // A requester's reply on the request (keys above those the program gave out).
    private static long newConversation(long woId, String title) throws Exception {
        MailServerOnLoopback.update("INSERT INTO Conversation (CONVERSATIONID, WORKORDERID, TITLE, REQUESTERID, CREATEDTIME) SELECT COALESCE(MAX(CONVERSATIONID), 0) + 1, ?, ?, 3, 0 FROM Conversation", woId, title);
        return MailServerOnLoopback.count("SELECT MAX(CONVERSATIONID) FROM Conversation WHERE WORKORDERID = ?", woId);
    }

    @Test
    void newRequestFormShowsTemplateFields() throws Exception {
        Response res = workOrder("administrator", "woMode", "newWO");
        assertEquals(200, res.status);
        assertTrue(res.body.contains("<dt>RequestMode</dt><dd>NewRequest</dd>"), res.body);
        assertTrue(res.body.contains("FieldDetail[STATUSID="), res.body);
    }

    @Test
    void requesterCannotOpenUnknownTemplate() throws Exception {
        Response res = workOrder("guest", "woMode", "newWO", "reqTemplate", "987654");
        assertTrue(res.body.contains("<h1>Requests</h1>"), res.body);
        assertTrue(res.body.contains("Template notfound"), res.body);
    }

    @Test
    void viewWithInvalidIdGoesToListWithMessage() throws Exception {
        Response res = workOrder("administrator", "woMode", "viewWO", "woID", "abc");
        assertTrue(res.body.contains("<h1>Requests</h1>"), res.body);
        assertTrue(res.body.toLowerCase().contains("invalid"), res.body);
    }

    @Test
    void viewRequestShowsItsDetails() throws Exception {
        long id = newRequest("Keyboard is sticky");
        Response res = workOrder("administrator", "woMode", "viewWO", "woID", String.valueOf(id));
        assertEquals(200, res.status);
        assertTrue(res.body.contains("Keyboard is sticky"), res.body);
    }

    @Test
    void requesterCannotEditOthersRequest() throws Exception {
        long id = newRequest("Monitor flickers");
        Response res = workOrder("guest", "woMode", "editWO", "woID", String.valueOf(id));
        assertTrue(res.body.contains("Not authorised"), res.body);
    }

    @Test
    void unknownHistoryDiffIsInvalidParam() throws Exception {
        Response res = workOrder("administrator", "woMode", "viewDetailsDiff", "diffID", "987654321");
        assertTrue(res.body.contains("sdp.admin.invalidparam"), res.body);
    }

    @Test
    void requesterCannotStartPurchaseRequest() throws Exception {
        long id = newRequest("Need a new laptop");
        Response res = workOrder("guest", "woMode", "newPR", "woID", String.valueOf(id));
        assertTrue(res.body.contains("Not authorised"), res.body);
    }
    @Test
    void quickCreateAddsRequestAndShowsIt() throws Exception {
        Response res = TestServer.call("administrator", "POST", "/WorkOrder.do", Map.of("woMode", "quickReq", "reqID", "3", "reqName", "guest",
                "title", "Quick: projector dead", "description", "Room 4"));
        assertEquals(302, res.status, res.body);
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = ?", "Quick: projector dead"));
    }

    @Test
    void requesterCannotQuickCreateFromAnOldRequest() throws Exception {
        Response res = TestServer.call("guest", "POST", "/WorkOrder.do", Map.of("woMode", "quickReq", "oldWorkOrderID", "1", "reqID", "3",
                "title", "Quick: copied", "description", "x"));
        assertTrue(res.body.contains("Not authorised"), res.body);
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = ?", "Quick: copied"));
    }

    @Test
    void firstCallResolutionIsMarkedOnView() throws Exception {
        long id = newRequest("Password reset");
        MailServerOnLoopback.update("UPDATE WorkOrderStates SET STATUSID = 3, ISFCR = FALSE WHERE WORKORDERID = ?", id);
        Response res = workOrder("administrator", "woMode", "viewWO", "woID", String.valueOf(id), "markFCR", "true");
        assertEquals(200, res.status, res.body);
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderStates WHERE ISFCR = TRUE AND WORKORDERID = ?", id));
    }
    @Test
    void conversationIsDeletedOnlyWithDeleteRight() throws Exception {
        long id = newRequest("Chatty request");
        long conversationId = newConversation(id, "Re: Chatty request");
        Map<String, String> params = Map.of("woMode", "deleteConversation", "mainReqID", String.valueOf(id), "conversationID", String.valueOf(conversationId));

        Response denied = TestServer.call("guest", "POST", "/WorkOrder.do", params);
        assertTrue(denied.body.contains("Not authorised"), denied.body);
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM Conversation WHERE CONVERSATIONID = ?", conversationId));

        Response res = TestServer.call("administrator", "POST", "/WorkOrder.do", params);
        assertEquals("success", res.body.trim());
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM Conversation WHERE CONVERSATIONID = ?", conversationId));
    }
    @Test
    void conversationIsSplitIntoANewRequest() throws Exception {
        long id = newRequest("Two problems in one");
        long conversationId = newConversation(id, "Also the scanner");
        MailServerOnLoopback.update("INSERT INTO ConversationDescription (CONVERSATIONID, DESCRIPTION) VALUES (?, 'The scanner jams too')", conversationId);
        Map<String, String> params = Map.of("woMode", "splitThdReq", "woID", String.valueOf(id), "thdReqID", String.valueOf(conversationId));

        Response denied = TestServer.call("guest", "POST", "/WorkOrder.do", params);
        assertTrue(denied.body.contains("Not authorised"), denied.body);

        Response res = TestServer.call("administrator", "POST", "/WorkOrder.do", params);
        assertEquals(200, res.status, res.body);
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = ?", "Also the scanner"));
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM Conversation WHERE CONVERSATIONID = ?", conversationId));
    }
}
