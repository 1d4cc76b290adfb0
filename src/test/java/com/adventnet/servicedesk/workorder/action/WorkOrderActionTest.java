/*
 * Drives /WorkOrder.do through its woMode values as the administrator, the guest, or a technician
 * the test creates with chosen roles. Requests come from the API through newRequest. Other rows
 * are seeded through TestRows, DataAccess or raw SQL via MailServerOnLoopback.update, whose count
 * method also reads single values back. Results are checked as marker text in the rendered body,
 * redirects and row counts. location reads a redirect without following it, and ZiaBotClient
 * carries the session cookie between calls when a test depends on the list stored in the session.
 */
package com.adventnet.servicedesk.workorder.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.calvodex.servicedesk.ziabot.servlet.ZiaBotClient;
import com.calvodex.servicedesk.ziabot.servlet.ZiaBotClient.Reply;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class WorkOrderActionTest {

    /**
     * Always a GET; params are paired into keys and values as in the other helpers.
     */
    private static Response workOrder(String login, String... params) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return TestServer.call(login, "GET", "/WorkOrder.do", map);
    }

    /**
     * Raises a request as the administrator through the API and returns the id from the answer.
     */
    private static long newRequest(String subject) throws Exception {
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject)));
        return added.json().getJSONObject("request").getLong("id");
    }

    // A requester's reply on the request (keys above those the program gave out).
    private static long newConversation(long woId, String title) throws Exception {
        // The new key is computed in the same statement as the largest existing key plus one, so
        // an empty table gives 1. The requester is fixed at 3 and the created time at 0.
        MailServerOnLoopback.update("INSERT INTO Conversation (CONVERSATIONID, WORKORDERID, TITLE, REQUESTERID, CREATEDTIME) SELECT COALESCE(MAX(CONVERSATIONID), 0) + 1, ?, ?, 3, 0 FROM Conversation", woId, title);
        // The largest key for this request is the row just added, because that key is above every
        // key in the table.
        return MailServerOnLoopback.count("SELECT MAX(CONVERSATIONID) FROM Conversation WHERE WORKORDERID = ?", woId);
    }

    @Test
    void newRequestFormShowsTemplateFields() throws Exception {
        Response res = workOrder("administrator", "woMode", "newWO");
        assertEquals(200, res.status);
        assertTrue(res.body.contains("<dt>RequestMode</dt><dd>NewRequest</dd>"), res.body);
        assertTrue(res.body.contains("FieldDetail[STATUSID="), res.body);
        // the template's status is the form's
        assertTrue(res.body.contains("<dt>status</dt><dd>1</dd>"), res.body);
        // no mode is the new-request form too
        Response noMode = workOrder("administrator");
        assertTrue(noMode.body.contains("<dt>RequestMode</dt><dd>NewRequest</dd>"), noMode.body);
    }

    @Test
    void requesterCannotOpenUnknownTemplate() throws Exception {
        // Template 987654 does not exist.
        Response res = workOrder("guest", "woMode", "newWO", "reqTemplate", "987654");
        assertTrue(res.body.contains("<h1>Requests</h1>"), res.body);
        assertTrue(res.body.contains("Template notfound"), res.body);
    }

    // A technician of the Default Site who may create, view and modify requests, and nothing more.
    private static void technician(long id, String login, long... roles) throws Exception {
        // The same id is the key in every table from AaaUser through AaaAccount, and the login
        // name serves as both first name and login name.
        MailServerOnLoopback.update("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (?, ?)", id, login);
        MailServerOnLoopback.update("INSERT INTO SDUser (USERID, FIRSTNAME, STATUS, ISVIPUSER) VALUES (?, ?, 'ACTIVE', FALSE)", id, login);
        MailServerOnLoopback.update("INSERT INTO PortalUsers (ID, USERID, STATUS, COSTPERHOUR) VALUES (?, ?, 'ACTIVE', 0)", id, id);
        MailServerOnLoopback.update("INSERT INTO UserSiteMapping (USERSITEMAPPINGID, USERID, SITEID) VALUES (?, ?, 1)", id, id);
        MailServerOnLoopback.update("INSERT INTO PortalTechnicians (ID, USERID) VALUES (?, ?)", id, id);
        MailServerOnLoopback.update("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (?, ?, ?, '-')", id, id, login);
        MailServerOnLoopback.update("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (?, ?)", id, id);
        // Writes one AaaAuthorizedRole row for each role id given.
        for (long role : roles) {
            MailServerOnLoopback.update("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (?, ?)", id, role);
        }
    }

    // The existing test above names a template that does not exist: the template check comes first and
    // sends the user to the list with "Template notfound". A template that exists but is not shown to
    // requesters (nor the default) is refused with AuthError.
    @Test
    void requesterCannotOpenTemplateOutsideTheirList() throws Exception {
        TestServer.port();
        DataObject dobj = DataAccess.constructDataObject();
        Row template = new Row("RequestTemplate_List");
        template.set("TEMPLATEID", 99601L);
        template.set("TEMPLATENAME", "Server room access 99601");
        template.set("STATUS", "ACTIVE");
        template.set("ISDELETED", Boolean.FALSE);
        // Hidden from requesters, though active and not deleted.
        template.set("SHOWTOREQUESTER", Boolean.FALSE);
        dobj.addRow(template);
        Row defaults = new Row("RequestTemplate_Fields");
        defaults.set("TEMPLATEID", 99601L);
        defaults.set("STATUSID", 1L);
        dobj.addRow(defaults);
        DataAccess.add(dobj);

        Response res = workOrder("guest", "woMode", "newWO", "reqTemplate", "99601");
        assertTrue(res.body.contains("Not authorised"), res.body);
        // the default template is open to requesters though not in their list
        Response byDefault = workOrder("guest", "woMode", "newWO", "reqTemplate", "1");
        assertTrue(byDefault.body.contains("<dt>RequestMode</dt><dd>NewRequest</dd>"), byDefault.body);
        Response admin = workOrder("administrator", "woMode", "newWO", "reqTemplate", "99601");
        assertTrue(admin.body.contains("<dt>RequestMode</dt><dd>NewRequest</dd>"), admin.body);
    }

    @Test
    void firstCallResolutionNeedsAResolvingOrClosingRight() throws Exception {
        // Roles 10, 11 and 12 only. The request is set to status 3 with FCR cleared, the state in
        // which the administrator's view does mark it.
        technician(99602L, "fcrtech99602", 10L, 11L, 12L);
        long id = newRequest("Printer offline 99602");
        MailServerOnLoopback.update("UPDATE WorkOrderStates SET STATUSID = 3, ISFCR = FALSE WHERE WORKORDERID = ?", id);
        Response res = workOrder("fcrtech99602", "woMode", "viewWO", "woID", String.valueOf(id), "markFCR", "true");
        assertTrue(res.body.contains("Operation autherror"), res.body);
        // The refusal leaves ISFCR false.
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderStates WHERE ISFCR = TRUE AND WORKORDERID = ?", id));
    }

    @Test
    void viewWithInvalidIdGoesToListWithMessage() throws Exception {
        // A non-numeric id sends the user to the request list with an invalid-id message.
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
        // The administrator raised the request, so the guest may not edit it.
        Response res = workOrder("guest", "woMode", "editWO", "woID", String.valueOf(id));
        assertTrue(res.body.contains("Not authorised"), res.body);
    }

    @Test
    void unknownHistoryDiffIsInvalidParam() throws Exception {
        // A diff id with no row puts the invalid-parameter resource key in the body.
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
        // no name given: the id's user raises it, no user is added
        TestServer.port();
        // Users with a positive id are counted before and after, to show that no user was added.
        long users = MailServerOnLoopback.count("SELECT COUNT(*) FROM AaaUser WHERE USER_ID > ?", 0);
        Response res = TestServer.call("administrator", "POST", "/WorkOrder.do", Map.of("woMode", "quickReq", "reqID", "3",
                "title", "Quick: projector dead", "description", "Room 4"));
        // A successful quick create answers with a redirect.
        assertEquals(302, res.status, res.body);
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder WHERE REQUESTERID = 3 AND TITLE = ?", "Quick: projector dead"));
        assertEquals(users, MailServerOnLoopback.count("SELECT COUNT(*) FROM AaaUser WHERE USER_ID > ?", 0));
        // a requester not yet in the system is added and raises it
        res = TestServer.call("administrator", "POST", "/WorkOrder.do", Map.of("woMode", "quickReq", "reqID", "", "reqName", "Nora Newcomer",
                "title", "Quick: new badge", "description", "Lost"));
        assertEquals(302, res.status, res.body);
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder w JOIN AaaUser u ON u.USER_ID = w.REQUESTERID WHERE u.FIRST_NAME = 'Nora Newcomer' AND w.TITLE = ?", "Quick: new badge"));
    }

    @Test
    void requesterCannotQuickCreateFromAnOldRequest() throws Exception {
        // The guest names an old request to copy; the action refuses and writes no request.
        Response res = TestServer.call("guest", "POST", "/WorkOrder.do", Map.of("woMode", "quickReq", "oldWorkOrderID", "1", "reqID", "3",
                "title", "Quick: copied", "description", "x"));
        assertTrue(res.body.contains("Not authorised"), res.body);
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = ?", "Quick: copied"));
    }

    @Test
    void firstCallResolutionIsMarkedOnView() throws Exception {
        long id = newRequest("Password reset");
        // Status 3 with FCR cleared lets the view mark it.
        MailServerOnLoopback.update("UPDATE WorkOrderStates SET STATUSID = 3, ISFCR = FALSE WHERE WORKORDERID = ?", id);
        Response res = workOrder("administrator", "woMode", "viewWO", "woID", String.valueOf(id), "markFCR", "true");
        assertEquals(200, res.status, res.body);
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderStates WHERE ISFCR = TRUE AND WORKORDERID = ?", id));
        // in the request's history, shown as marked
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderHistory WHERE OPERATION = 'FCR' AND WORKORDERID = ?", id));
        // The message is read from the same resource bundle the history page uses, so the check
        // follows the bundle's text.
        java.util.Properties texts = new java.util.Properties();
        texts.load(getClass().getResourceAsStream("/conf/ServiceDeskResources.properties"));
        String history = TestServer.call("administrator", "GET", "/RequestHistory.do", Map.of("requestid", String.valueOf(id))).body;
        assertTrue(history.contains(texts.getProperty("sdp.requests.viewrequest.fcrmarksuccessmsg")), history);
    }
    @Test
    void firstCallResolutionIsNotMarkedOnAnOpenRequest() throws Exception {
        long id = newRequest("Still open 99603");
        // At status 1 the mark is asked for but not made.
        MailServerOnLoopback.update("UPDATE WorkOrderStates SET STATUSID = 1, ISFCR = FALSE WHERE WORKORDERID = ?", id);
        Response res = workOrder("administrator", "woMode", "viewWO", "woID", String.valueOf(id), "markFCR", "true");
        assertEquals(200, res.status, res.body);
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderStates WHERE ISFCR = TRUE AND WORKORDERID = ?", id));
    }

    @Test
    void conversationIsDeletedOnlyWithDeleteRight() throws Exception {
        long id = newRequest("Chatty request");
        long conversationId = newConversation(id, "Re: Chatty request");
        Map<String, String> params = Map.of("woMode", "deleteConversation", "mainReqID", String.valueOf(id), "conversationID", String.valueOf(conversationId));

        // The guest is refused, and the conversation row stays.
        Response denied = TestServer.call("guest", "POST", "/WorkOrder.do", params);
        assertTrue(denied.body.contains("Not authorised"), denied.body);
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM Conversation WHERE CONVERSATIONID = ?", conversationId));

        Response res = TestServer.call("administrator", "POST", "/WorkOrder.do", params);
        // A permitted delete answers with the plain text success.
        assertEquals("success", res.body.trim());
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM Conversation WHERE CONVERSATIONID = ?", conversationId));
    }
    @Test
    void conversationIsSplitIntoANewRequest() throws Exception {
        long id = newRequest("Two problems in one");
        long conversationId = newConversation(id, "Also the scanner");
        // The conversation's description lives in its own table, keyed by the conversation id.
        MailServerOnLoopback.update("INSERT INTO ConversationDescription (CONVERSATIONID, DESCRIPTION) VALUES (?, 'The scanner jams too')", conversationId);
        Map<String, String> params = Map.of("woMode", "splitThdReq", "woID", String.valueOf(id), "thdReqID", String.valueOf(conversationId));

        Response denied = TestServer.call("guest", "POST", "/WorkOrder.do", params);
        assertTrue(denied.body.contains("Not authorised"), denied.body);

        Response res = TestServer.call("administrator", "POST", "/WorkOrder.do", params);
        assertEquals(200, res.status, res.body);
        // The new request takes the conversation's title.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = ?", "Also the scanner"));
        // the answer names the new request
        long child = MailServerOnLoopback.count("SELECT MAX(WORKORDERID) FROM WorkOrder WHERE TITLE = ?", "Also the scanner");
        // The id sits in an HTML-escaped attribute, so "woID=" plus the id is followed by &quot;.
        // That keeps id 12 from matching 123.
        assertTrue(res.body.contains("woID=" + child + "&quot;") && !res.body.contains("successmsge"), res.body);
        // The split conversation is removed from the parent.
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM Conversation WHERE CONVERSATIONID = ?", conversationId));
    }

    // The resolution and history tabs and the print page show what the request holds.
    @Test
    void tabsAndPrintPageShowResolutionHistoryAndWorklog() throws Exception {
        long id = newRequest("Fan is loud 88920");
        // The resolution and the worklog are added through the API before the tabs are read.
        TestServer.api("administrator", "POST", "requests/" + id + "/resolutions", new JSONObject().put("resolution", new JSONObject().put("content", "Fan cleaned 88920")));
        TestServer.api("administrator", "POST", "requests/" + id + "/worklogs", new JSONObject().put("worklog", new JSONObject().put("description", "Opened case 88920")));
        String woID = String.valueOf(id);
        assertTrue(workOrder("administrator", "woMode", "viewWOResolution", "woID", woID).body.contains("<dt>resolution</dt><dd>Fan cleaned 88920</dd>"));
        String history = workOrder("administrator", "woMode", "viewWOHistory", "woID", woID).body;
        // The history lists the creation and the worklog addition as operations.
        assertTrue(history.contains("OPERATION=CREATE") && history.contains("OPERATION=ADD_requestworklog"), history);
        String print = workOrder("administrator", "woMode", "printWO", "woID", woID).body;
        assertTrue(print.contains("Fan cleaned 88920") && print.contains("Opened case 88920") && print.contains("OPERATION=CREATE"), print);
    }

    @Test
    void editFormIsLoadedWithTheRequestsFields() throws Exception {
        long id = newRequest("Edit me 88901");
        Response res = workOrder("administrator", "woMode", "editWO", "woID", String.valueOf(id), "fromPage", "details");
        assertEquals(200, res.status, res.body);
        // The edit form uses the same page as a new request, and the caller's fromPage is passed
        // through.
        assertTrue(res.body.contains("<h1>New request</h1>"), res.body);
        assertTrue(res.body.contains("<dt>fromPage</dt><dd>details</dd>"), res.body);
    }

    @Test
    void purchaseRequestFormGetsTheRequestedAssets() throws Exception {
        long id = newRequest("Two new monitors 88902");
        // a service request asking for a resource
        MailServerOnLoopback.update("UPDATE WorkOrder SET IS_CATALOG_TEMPLATE = TRUE WHERE WORKORDERID = ?", id);
        TestRows.addRow("WO_Resources", "WOID", id, "RESOURCEID", 88902L, "REQUESTED", true);
        Response res = workOrder("administrator", "woMode", "newPR", "woID", String.valueOf(id));
        assertEquals(200, res.status, res.body);
        assertTrue(res.body.contains("<h1>New purchase request</h1>"), res.body);
        // The form's initial data is JSON escaped into HTML, hence the &quot; around its keys.
        assertTrue(res.body.contains("&quot;request_id&quot;:" + id), res.body);
        assertTrue(res.body.contains("&quot;resources&quot;:[88902]"), res.body);
    }

    @Test
    void splitRequestTakesTheParentsSiteGroupAndTechnicianWithHistory() throws Exception {
        long id = newRequest("Parent of a split 88909");
        // A group on site 1, the site the parent is moved to.
        long groupId = TestRows.add("QueueDefinition", "QUEUEID", "QUEUENAME", "Split desk 88909", "ISDELETED", false, "SITEID", 1L);
        MailServerOnLoopback.update("UPDATE WorkOrder SET SITEID = 1 WHERE WORKORDERID = ?", id);
        // Owner 2 is set on the parent.
        MailServerOnLoopback.update("UPDATE WorkOrderStates SET OWNERID = 2 WHERE WORKORDERID = ?", id);
        // MERGE with KEY on WORKORDERID writes the group whether or not the parent already has a
        // queue row. The group id is joined into the SQL text.
        MailServerOnLoopback.update("MERGE INTO WorkOrder_Queue (WORKORDERID, QUEUEID) KEY (WORKORDERID) VALUES (?, " + groupId + ")", id);
        long conversationId = newConversation(id, "Split child 88909");
        Response res = TestServer.call("administrator", "POST", "/WorkOrder.do", Map.of("woMode", "splitThdReq", "woID", String.valueOf(id), "thdReqID", String.valueOf(conversationId)));
        assertEquals(200, res.status, res.body);
        long child = MailServerOnLoopback.count("SELECT MAX(WORKORDERID) FROM WorkOrder WHERE TITLE = ?", "Split child 88909");
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder WHERE SITEID = 1 AND WORKORDERID = ?", child));
        // The helper returns the selected value, so here it compares the child's OWNERID itself.
        assertEquals(2, MailServerOnLoopback.count("SELECT OWNERID FROM WorkOrderStates WHERE WORKORDERID = ?", child));
        assertEquals(groupId, MailServerOnLoopback.count("SELECT QUEUEID FROM WorkOrder_Queue WHERE WORKORDERID = ?", child));
        // The split is recorded on both sides: SPLIT on the child and SPLITTEDFROM on the parent.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderHistory WHERE OPERATION = 'SPLIT' AND WORKORDERID = ?", child));
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderHistory WHERE OPERATION = 'SPLITTEDFROM' AND WORKORDERID = ?", id));
    }

    // The Location of a redirect answer (TestServer does not follow redirects).
    private static String location(String login, String query) throws Exception {
        // Builds the /WorkOrder.do request by hand so the redirect is not followed.
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL("http://localhost:" + TestServer.port() + "/WorkOrder.do?" + query).openConnection();
        conn.setInstanceFollowRedirects(false);
        // Basic authorization with the login and an empty password, encoded from "login:".
        conn.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString((login + ":").getBytes("UTF-8")));
        // Any answer other than a redirect fails here, before the header is read.
        assertEquals(302, conn.getResponseCode());
        return conn.getHeaderField("Location");
    }

    // A request merged into another is gone from WorkOrder and kept as a conversation of its parent;
    // an archived one lives in Arc_WorkOrder only.
    @Test
    void viewOfAMergedOrArchivedRequestGoesWhereItNowIs() throws Exception {
        long parent = newRequest("Merged printer requests");
        // Request 88401 exists only as the CHILD_WOID of a conversation under the parent.
        MailServerOnLoopback.update("INSERT INTO Conversation (CHILD_WOID, WORKORDERID, TITLE, CREATEDTIME) VALUES (88401, ?, 'Printer again', 0)", parent);
        String parentPage = location("administrator", "woMode=viewWO&woID=88401");
        // The trailing & in the check keeps a parent id of 12 from matching 123.
        assertTrue(parentPage.startsWith("/WorkOrder.do") && parentPage.contains("?woMode=viewWO&woID=" + parent + "&"), parentPage);

        // Request 88402 has a row only in Arc_WorkOrder.
        MailServerOnLoopback.update("INSERT INTO Arc_WorkOrder (WORKORDERID, TITLE, ISPARENT) VALUES (88402, 'Archived scanner jam', TRUE)");
        Response res = workOrder("administrator", "woMode", "viewWO", "woID", "88402");
        assertTrue(res.body.contains("<h1>Archived request</h1>") && res.body.contains("viewWO 88402"), res.body);
    }

    @Test
    void historyDiffShowsValuesAndKeepsTitleFromRequesters() throws Exception {
        // The guest raises the request and so is its requester.
        long id = TestServer.api("guest", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Headset crackles"))).json().getJSONObject("request").getLong("id");
        // An UPDATE history entry by operation owner 2 at time 1000, with a TITLE diff under it.
        long history = TestRows.add("WorkOrderHistory", "HISTORYID", "WORKORDERID", id, "OPERATION", "UPDATE", "OPERATIONOWNERID", 2L, "OPERATIONTIME", 1000L);
        long title = TestRows.add("WorkOrderHistoryDiff", "HISTORYDIFFID", "HISTORYID", history, "COLUMNNAME", "TITLE", "PREV_VALUE", "Headset", "CURRENT_VALUE", "Headset crackles");
        Response res = workOrder("administrator", "woMode", "viewDetailsDiff", "diffID", String.valueOf(title));
        assertEquals(200, res.status);
        assertTrue(res.body.contains("Headset crackles"), res.body);

        // Both values carry the marker, so this diff is read from files.
        long description = TestRows.add("WorkOrderHistoryDiff", "HISTORYDIFFID", "HISTORYID", history, "COLUMNNAME", "FULLDESCRIPTION", "PREV_VALUE", "#History_In_File#", "CURRENT_VALUE", "#History_In_File#");
        // Long values are kept in files under the portal's attachment folder.
        java.io.File folder;
        // Resolving the attachment and portal paths needs a signed-in context, which finally
        // clears again.
        TestLogin.signIn("guest");
        try {
            folder = new java.io.File(com.adventnet.servicedesk.utils.ServiceDeskUtil.getAttachmentPath() + "/fileAttachments" + com.adventnet.servicedesk.utils.ServiceDeskUtil.getPortalBasedPath(), "History/Request/" + id);
        } finally {
            com.adventnet.authentication.util.AuthUtil.flushCredentials();
            com.calvodex.mdh.MDHThreadLocal.remove();
        }
        folder.mkdirs();
        // Files are named by diff id, side and column, so diff 41 reads
        // "41_PREV_FULLDESCRIPTION.txt" and "41_CURRENT_FULLDESCRIPTION.txt".
        java.nio.file.Files.writeString(new java.io.File(folder, description + "_PREV_FULLDESCRIPTION.txt").toPath(), "It hums");
        java.nio.file.Files.writeString(new java.io.File(folder, description + "_CURRENT_FULLDESCRIPTION.txt").toPath(), "It crackles loudly");
        res = workOrder("guest", "woMode", "viewDetailsDiff", "diffID", String.valueOf(description));
        assertTrue(res.body.contains("It hums") && res.body.contains("It crackles loudly"), res.body);

        // The same guest, the requester, is refused the title diff.
        res = workOrder("guest", "woMode", "viewDetailsDiff", "diffID", String.valueOf(title));
        assertTrue(res.body.contains("Not authorised"), res.body);
    }

    // A request opened from the list and gone since is passed over to the next one the list showed.
    @Test
    void nextFromTheListSkipsARequestThatIsGone() throws Exception {
        long first = newRequest("Listed first 93420");
        long gone = newRequest("Listed gone 93420");
        long next = newRequest("Listed next 93420");
        // the list is kept in the session, whose cookie the next call carries
        Reply list = ZiaBotClient.send("administrator", "GET", "/WOListView.do", null, null);
        // the one listed after the gone request, whichever way the list is sorted
        long after = list.body.indexOf("Listed first 93420") > list.body.indexOf("Listed gone 93420") ? first : next;
        // The request is deleted after the list was rendered, so only the session still names it.
        MailServerOnLoopback.update("DELETE FROM WorkOrder WHERE WORKORDERID = ?", gone);
        // navType n with fromListView true asks for the next request from the stored list, and the
        // list's cookie carries the session.
        Reply res = ZiaBotClient.send("administrator", "GET", "/WorkOrder.do?woMode=viewWO&fromListView=true&navType=n&woID=" + gone, null, list.cookie);
        assertEquals(200, res.status, res.body);
        // (?s) lets . cross lines, and the lazy group takes the first dd after NAV_DETAILS. If the
        // marker is absent, the whole body stays.
        String nav = res.body.replaceAll("(?s).*<dt>NAV_DETAILS</dt><dd>(.*?)</dd>.*", "$1");
        // The \b anchors let the gone id match only as a whole number, so id 120 is not found
        // inside 1201.
        assertTrue(nav.contains("ID=" + after + ",") && nav.contains(String.valueOf(first)) && !nav.matches(".*\\b" + gone + "\\b.*"), nav);
    }
}
