/*
 * Tests assorted helpers: the "my summary" counts, whether a time falls in operational hours with
 * and without holidays, dropping the acting technician from notification lists, recent items and
 * adding users by name, suspending catalog schedules, history records for surveys, replies,
 * conversations and forwards, and notification filters built from stored queries. Some tests go
 * through the running server's REST API or its form and servlet URLs, while others sign in on the
 * test thread and call HdServiceDeskUtil directly. Rows the API does not offer are written with
 * plain SQL through MailServerOnLoopback.update and read back with its count method, which returns
 * a query's first value.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.calvodex.servicedesk.mailutils.RequestMailHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class HdServiceDeskUtilTest {

    @Test
    void mySummaryCountsForTechnicianOnly() throws Exception {
        // As guest, the summary holds exactly two keys, userPermitted false and status success, so
        // no counts are given to this user.
        Response guest = TestServer.call("guest", "GET", "/servlet/SDAjaxServlet", Map.of("action", "GetMySummary"));
        assertEquals(200, guest.status, guest.body);
        JSONObject requester = guest.json();
        assertEquals(false, requester.getBoolean("userPermitted"), guest.body);
        assertEquals("success", requester.getString("status"), guest.body);
        assertEquals(2, requester.length(), guest.body);

        // a request of his due later today, in his "due today" view and count
        Calendar endOfDay = new GregorianCalendar();
        endOfDay.set(Calendar.HOUR_OF_DAY, 23);
        endOfDay.set(Calendar.MINUTE, 59);
        // The due time lies halfway between now and 23:59 today, so it is still today and still
        // ahead; e.g. at 10:00 it comes out at about 17:00.
        long dueBy = (System.currentTimeMillis() + endOfDay.getTimeInMillis()) / 2;
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Due today 88931")
                .put("technician", new JSONObject().put("id", 2)))).json().getJSONObject("request").getLong("id");
        // Written straight into WorkOrder so the request falls due later today.
        MailServerOnLoopback.update("UPDATE WorkOrder SET DUEBYTIME = ? WHERE WORKORDERID = ?", dueBy, id);
        // The request must show up in the technician's "due today" list view before its count is
        // checked.
        String dueToday = TestServer.call("administrator", "GET", "/WOListView.do", Map.of("viewName", "Due_Today_User", "globalViewName", "All_Requests")).body;
        assertTrue(dueToday.contains("Due today 88931"), dueToday);

        Response admin = TestServer.call("administrator", "GET", "/servlet/SDAjaxServlet", Map.of("action", "GetMySummary"));
        JSONObject technician = admin.json();
        assertTrue(technician.getBoolean("userPermitted"), admin.body);
        // At least the request made above is due today, so the count must be positive.
        assertTrue(technician.getInt("reqDueTodayCnt") > 0, admin.body);
        assertTrue(technician.has("pendingReqCnt"), admin.body);
        assertEquals("success", technician.getString("status"), admin.body);
    }

    @Test
    void holidaysAreOutsideOperationalTimeOnlyWhenAsked() throws Exception {
        TestLogin.signIn("administrator");
        Long siteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
        // Noon of a fixed day, stored below as a one-off holiday for the default site.
        long noon = new GregorianCalendar(2031, Calendar.MARCH, 12, 12, 0).getTimeInMillis();
        DataObject holiday = DataAccess.constructDataObject();
        Row row = new Row("HolidayDefinition");
        row.set("DESCRIPTION", "Test day");
        row.set("HOLIDAYDATE", new java.sql.Date(noon));
        row.set("ISRECURRING", false);
        row.set("SITEID", siteId);
        holiday.addRow(row);
        DataAccess.add(holiday);
        // A third argument of true takes holidays into account, so the holiday is not operational;
        // false ignores them and noon counts as operational.
        assertFalse(HdServiceDeskUtil.getInstance().checkOperationalTime(noon, siteId, true));
        assertTrue(HdServiceDeskUtil.getInstance().checkOperationalTime(noon, siteId, false));
        // Noon one day later, 24 × 3,600,000 ms on, is no holiday and is operational.
        assertTrue(HdServiceDeskUtil.getInstance().checkOperationalTime(noon + 24 * 3600000L, siteId, true));

        // a recurring holiday falls on its day next year too (a due time counted across the new year)
        GregorianCalendar wednesday = new GregorianCalendar(new GregorianCalendar().get(Calendar.YEAR) + 1, Calendar.MARCH, 1, 12, 0);
        wednesday.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        // The form date has a past year, so next year's day can only match through isRecurring.
        Response added = TestServer.call("administrator", "POST", "/HolidayDef.do", Map.of("mode", "add", "date", "Mar " + wednesday.get(Calendar.DAY_OF_MONTH) + ", 2020",
                "description", "Recurring day", "siteID", String.valueOf(siteId), "isRecurring", "true"));
        // A saved holiday answers with a page that contains "Success".
        assertTrue(added.body.contains("Success"), added.body);
        long nextYear = wednesday.getTimeInMillis();
        assertFalse(HdServiceDeskUtil.getInstance().checkOperationalTime(nextYear, siteId, true));
        assertTrue(HdServiceDeskUtil.getInstance().checkOperationalTime(nextYear, siteId, false));
    }

    @Test
    void intelligentNotificationLeavesTheActingTechnicianOut() throws Exception {
        TestLogin.signIn("administrator");
        HdServiceDeskUtil util = HdServiceDeskUtil.getInstance();
        // Null recipients give null whatever the setting.
        assertNull(util.checkForIntelligentNotification(null, "Technician", "E-Mail"));
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IntelligentNotification", "Notification", "true");
        try {
            // With intelligent notification on, the signed-in administrator's own address is
            // dropped from a technician list, e.g. "administrator@localhost,guest@localhost"
            // becomes "guest@localhost".
            assertEquals("guest@localhost", util.checkForIntelligentNotification("administrator@localhost,guest@localhost", "Technician", "E-Mail"));
            // Dropping the only address leaves null rather than an empty string.
            assertNull(util.checkForIntelligentNotification("administrator@localhost", "Technician", "E-Mail"));
            // For the group notification type the list stays whole, acting technician included.
            assertEquals("administrator@localhost,guest@localhost", util.checkForIntelligentNotification("administrator@localhost,guest@localhost", "QueueReqTechNotify_E-Mail", "E-Mail"));
        } finally {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IntelligentNotification", "Notification", "false");
        }
        // With the setting back off, nothing is dropped.
        assertEquals("administrator@localhost,guest@localhost", util.checkForIntelligentNotification("administrator@localhost,guest@localhost", "Technician", "E-Mail"));
    }

    @Test
    void viewedRequestBecomesARecentItemAndRequesterIsAddedByName() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Recently seen"))).json().getJSONObject("request").getLong("id");
        Long userId = TestLogin.signIn("administrator");
        // Records the viewed request in RecentItems for this user, with the subject as display
        // text and a link to the request view.
        HdServiceDeskUtil.getInstance().updateRecentItemsList(id, "Request", userId);
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT DISPLAYSTRING, URL FROM RecentItems WHERE ENTITYID = ? AND MODULENAME = 'Request' AND USERID = ?")) {
            ps.setLong(1, id);
            ps.setLong(2, userId);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                assertEquals("Recently seen", rs.getString(1));
                assertEquals("WorkOrder.do?woMode=viewWO&woID=" + id, rs.getString(2));
            }
        }

        // The name's leading, trailing and repeated spaces are squeezed down to "Ann Lee", and the
        // address is taken from inside the angle brackets.
        Long newUser = HdServiceDeskUtil.getInstance().addNewUser("  Ann   Lee ", "Ann Lee <ann.lee@localhost>", "Chat");
        assertEquals("ann.lee@localhost", ServiceDeskUtil.getInstance().getUserEMailID(newUser));
        assertEquals("Ann Lee", ServiceDeskUtil.getInstance().getUserName(newUser));

        TestLogin.signIn("guest");
        // Signed in as guest, no user is added and null comes back.
        assertNull(HdServiceDeskUtil.getInstance().addNewUser("Bob", "bob@localhost", "Chat"));
    }

    @Test
    void dayClosureIsStillOperational() throws Exception {
        TestLogin.signIn("administrator");
        // 23:59:59 plus 999 ms is the final millisecond of the day; it must still count as
        // operational, here with no site given.
        long closure = new GregorianCalendar(2031, Calendar.MARCH, 13, 23, 59, 59).getTimeInMillis() + 999;
        assertTrue(HdServiceDeskUtil.getInstance().checkOperationalTime(closure, null, true));
    }

    // No licence lists the service catalog: its scheduled requests are suspended, the others kept.
    @Test
    void catalogScheduledRequestsAreSuspendedWithoutTheCatalog() throws Exception {
        TestServer.port();
        // Two scheduled requests with fixed ids, one a catalog template and one not; each gets a
        // schedule named after its id and a scheduled task.
        MailServerOnLoopback.update("INSERT INTO SWorkOrder (WORKORDERID, TITLE, IS_CATALOG_TEMPLATE) VALUES (95001, 'Monthly laptop order', TRUE), (95002, 'Monthly backup check', FALSE)");
        MailServerOnLoopback.update("INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME) VALUES (95001, 'ScheduledRequest_95001'), (95002, 'ScheduledRequest_95002')");
        MailServerOnLoopback.update("INSERT INTO Scheduled_Task (SCHEDULE_ID, TRANSACTION_TIME) VALUES (95001, 0), (95002, 0)");
        TestLogin.signIn("administrator");
        // Removes the catalog request's scheduled task and keeps the other's.
        HdServiceDeskUtil.getInstance().toggleScheduleServiceRequest();
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM Scheduled_Task WHERE SCHEDULE_ID = ?", 95001));
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM Scheduled_Task WHERE SCHEDULE_ID = ?", 95002));
    }

    @Test
    void requestGetsASurveyAndRepliesTheirHistory() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Survey me"))).json().getJSONObject("request").getLong("id");
        Long userId = TestLogin.signIn("administrator");
        // The returned survey id must be linked to the request in SurveyPerRequest.
        Long surveyId = HdServiceDeskUtil.getInstance().createSurveyForRequest(id);
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM SurveyPerRequest WHERE SURVEYID = " + surveyId + " AND WORKORDERID = ?", id));
        // The reply id is stored as the history row's DESCRIPTION under OPERATION REPLY.
        HdServiceDeskUtil.getInstance().addHistoryForReqReply(id, 95001L, userId);
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderHistory WHERE OPERATION = 'REPLY' AND DESCRIPTION = '95001' AND WORKORDERID = ?", id));
    }

    @Test
    void mailedReplyIsAConversationInTheRequestHistory() throws Exception {
        MailServerOnLoopback.start();
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Projector hums").put("requester", new JSONObject().put("id", 3)))).json().getJSONObject("request").getLong("id");
        // The subject carries the request id as ##RE-<id>##, which ties the mailed reply to this
        // request.
        RequestMailHandler.getInstance().handleMailObject(MailServerOnLoopback.deliverAndFetch("guest@localhost", "Re: [Request ID :##RE-" + id + "##] : Projector hums", "Louder now.", new String[0]));
        // MAX takes the newest conversation of the request, the one this mail created.
        long conversationId = MailServerOnLoopback.count("SELECT MAX(CONVERSATIONID) FROM Conversation WHERE WORKORDERID = ?", id);
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderHistory WHERE OPERATION = 'REQ_CONVER' AND DESCRIPTION = '" + conversationId + "' AND WORKORDERID = ?", id));
    }

    @Test
    void forwardedRequestRecordsTheForwardInItsHistory() throws Exception {
        MailServerOnLoopback.start();
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Badge reader").put("requester", new JSONObject().put("id", 3)))).json().getJSONObject("request").getLong("id");
        // notifyTo REQFORWARD makes the notify form forward the request to the given address.
        Response res = TestServer.call("administrator", "POST", "/SDNotify.do", Map.of("notifyModule", "Request", "notifyTo", "REQFORWARD", "id", String.valueOf(id), "orgReqIDStr", String.valueOf(id),
                "notifyType", "Notify_Request", "module", "Request", "send", "Send", "to", "guest@localhost", "subject", "Fwd: Badge reader", "desc", "Please look"));
        assertEquals(200, res.status, res.body);
        // The newest notification of the request is the forward, and its id must appear in a
        // FORWARD history row.
        long notificationId = MailServerOnLoopback.count("SELECT MAX(NOTIFICATIONID) FROM Notify_WorkOrder WHERE WORKORDERID = ?", id);
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderHistory WHERE OPERATION = 'FORWARD' AND DESCRIPTION = '" + notificationId + "' AND WORKORDERID = ?", id));
    }

    @Test
    void notifyFilterMatchingTheRequestHoldsItsNotificationsBack() throws Exception {
        String subject = "Filtered " + System.nanoTime();
        // Both requests share the two-line description; only the first has the exact subject the
        // filter looks for.
        long filtered = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject).put("description", "one\ntwo"))).json().getJSONObject("request").getLong("id");
        long other = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Not " + subject).put("description", "one\ntwo"))).json().getJSONObject("request").getLong("id");
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        // The filter compares the description with "onetwo", the stored text without its line
        // break, so a match shows the check ignores the newline.
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "TITLE"), subject, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("WorkOrderToDescription", "FULLDESCRIPTION"), "onetwo", QueryConstants.EQUAL)));
        DataObject stored = DataAccess.constructDataObject();
        QueryUtil.addSelectQueryIntoDO(query, stored);
        // Storing the query gives it a QUERYID, which the NotifyFilter setting then names.
        Object queryId = DataAccess.add(stored).getFirstRow("SelectQuery").get("QUERYID");
        Criteria setting = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Helpdesk_Filter", QueryConstants.EQUAL);
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("NotifyFilter", "Helpdesk_Filter", String.valueOf(queryId));
        try {
            TestLogin.signIn("administrator");
            HdServiceDeskUtil util = HdServiceDeskUtil.getInstance();
            DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(filtered);
            // false means the filter matched and this request's notifications are held back.
            assertFalse(util.checkNotificationFilter(woDO));
            // The description still holds its newline after the check, so the check leaves the
            // DataObject's value unchanged.
            assertTrue(((String) woDO.getFirstValue("WorkOrderToDescription", "FULLDESCRIPTION")).contains("\n"));
            // The mail filter gives true for the same request.
            assertTrue(util.checkMailFilter(woDO));
            // The other request does not match, so its notifications go ahead.
            assertTrue(util.checkNotificationFilter(WorkOrderUtil.getInstance().getWorkOrderPersonality(other)));
        } finally {
            // Deletes every GlobalConfig row in the Helpdesk_Filter category, not only
            // NotifyFilter.
            DataAccess.delete(setting);
        }
        // With no filter set, the same request is no longer held back.
        assertTrue(HdServiceDeskUtil.getInstance().checkNotificationFilter(WorkOrderUtil.getInstance().getWorkOrderPersonality(filtered)));
    }
}
