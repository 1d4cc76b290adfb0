/*
 * Drives LeaveUtil through the leave workflow: applying, changing and cancelling a leave, checking
 * who may do so, mailing a queue and a leave list, listing leaves that overlap a month, and
 * counting pending requests by owner and due day. In-process calls use a proxy HttpServletRequest
 * from request(), whose session answers only the user id. Dates are formatted with the user's own
 * date format, and every test that signs in clears the credentials and MDHThreadLocal in finally,
 * so the next test starts with no user.
 */
package com.adventnet.servicedesk.util;

import static com.adventnet.servicedesk.server.TestRows.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

// The leave page is not in the tree: these calls pass the parameters that page posts.
class LeaveUtilTest {

    /**
     * A fixed leave type id shared by every test. leaveType() creates its row only once.
     */
    private static final long LEAVE_TYPE = 96001L;

    /**
     * Parameters come from the given map. Attributes go to a local map, so values LeaveUtil sets,
     * such as APPLIED, can be read back. The locale is English, and isUserInRole always answers
     * false, so no role check made through the request succeeds.
     */
    private static HttpServletRequest request(Long userId, Map<String, String> params) {
        Map<String, Object> attributes = new HashMap<>();
        // The session answers only getAttribute("userID"), with the given id. Every other call
        // gets null.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[] {HttpSession.class},
                (proxy, m, args) -> "getAttribute".equals(m.getName()) && "userID".equals(args[0]) ? userId : null);
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] {HttpServletRequest.class}, (proxy, m, args) -> {
            switch (m.getName()) {
                case "getParameter": return params.get(args[0]);
                case "getAttribute": return attributes.get(args[0]);
                case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                case "getSession": return session;
                case "getLocale": return Locale.ENGLISH;
                case "isUserInRole": return Boolean.FALSE;
                default: return null;
            }
        });
    }

    // Added through the persistence layer, so the cached leave types see it.
    private static synchronized void leaveType() throws Exception {
        // The existence check plus synchronized keeps the row single when several tests in this
        // class call this.
        if (count("SELECT COUNT(*) FROM LeaveTypeDefinition WHERE LEAVETYPEID = ?", LEAVE_TYPE) == 0) {
            TestRows.addRow("LeaveTypeDefinition", "LEAVETYPEID", LEAVE_TYPE, "NAME", "Annual leave", "ISDELETED", Boolean.FALSE);
        }
    }

    /**
     * GregorianCalendar months start at 0. So (2031, 2, 1) is 1 March 2031, written in the user's
     * date format so LeaveUtil parses it back the same way.
     */
    private static String day(Long userId, int year, int month, int date) throws Exception {
        return new SimpleDateFormat(ServiceDeskUtil.getDateFormatForUser(userId)).format(new GregorianCalendar(year, month, date).getTime());
    }

    // The leave page applies, changes and cancels a leave; another technician's leave is refused.
    @Test
    void leaveIsAppliedChangedAndCancelledFromTheLeavePage() throws Exception {
        Long userId = TestLogin.signIn("administrator");
        try {
            leaveType();
            // A mutable copy, because later steps put and putAll into it. BACKUPTECHNICIANID is
            // left empty, and the details check below expects the technician's own id back.
            Map<String, String> params = new HashMap<>(Map.of("submitaction", "addLeave", "TECHNICIANID", userId.toString(), "BACKUPTECHNICIANID", "", "LEAVETYPEID", String.valueOf(LEAVE_TYPE),
                    "COMMENTS", "Family visit", "FROM", day(userId, 2031, 2, 1), "TO", day(userId, 2031, 2, 3)));
            Response added = TestServer.call("administrator", "POST", "/LeaveAction.do", params);
            assertEquals(200, added.status, added.body);
            // MAX(LEAVEID) picks this run's leave when earlier runs left leaves with the same
            // comment.
            Long leaveId = count("SELECT MAX(LEAVEID) FROM TechUnavailability WHERE COMMENTS = 'Family visit' AND TECHNICIANID = ?", userId);
            // 1 to 3 March, counted inclusively, gives one DateUnAvailability row per day: 3.
            assertEquals(3, count("SELECT COUNT(*) FROM DateUnAvailability WHERE LEAVEID = ?", leaveId));
            assertEquals("Annual leave", LeaveUtil.getInstance().getAllLeaveTypes().get(LEAVE_TYPE));
            HashMap details = LeaveUtil.getInstance().getLeaveDetails(leaveId);
            assertEquals(userId, details.get("BACKUPTECHNICIANID"));
            assertEquals(day(userId, 2031, 2, 3), details.get("TO"));

            // Moving TO to 5 March makes the leave 1 to 5 March, so 5 day rows.
            params.putAll(Map.of("submitaction", "updateLeave", "LEAVEID", leaveId.toString(), "TO", day(userId, 2031, 2, 5)));
            TestServer.call("administrator", "POST", "/LeaveAction.do", params);
            assertEquals(5, count("SELECT COUNT(*) FROM DateUnAvailability WHERE LEAVEID = ?", leaveId));
            // 4 March falls inside the changed range. -1L excludes no leave from the clash check.
            assertTrue(LeaveUtil.getInstance().isTechOnLeaveForDate(request(userId, Map.of("TECHNICIANID", userId.toString(), "FROM", day(userId, 2031, 2, 4), "TO", day(userId, 2031, 2, 4))), -1L));

            // a past leave is looked up in the database, and the page is told it was applied
            params.put("FROM", day(userId, 2020, 4, 4));
            params.put("TO", day(userId, 2020, 4, 4));
            // addLeave returns a DataObject, and the new id is read from its TechUnavailability
            // row.
            Long pastId = (Long) LeaveUtil.getInstance().addLeave(request(userId, params)).getFirstValue("TechUnavailability", "LEAVEID");
            HttpServletRequest check = request(userId, Map.of("TECHNICIANID", userId.toString(), "FROM", day(userId, 2020, 4, 1), "TO", day(userId, 2020, 4, 30)));
            assertTrue(LeaveUtil.getInstance().isTechOnLeaveForDate(check, -1L));
            // Finding the clash also sets the request attribute APPLIED to the string "TRUE".
            assertEquals("TRUE", check.getAttribute("APPLIED"));
            // the leave being edited does not clash with itself
            assertFalse(LeaveUtil.getInstance().isTechOnLeaveForDate(request(userId, Map.of("TECHNICIANID", userId.toString(), "FROM", day(userId, 2020, 4, 1), "TO", day(userId, 2020, 4, 30))), pastId));
            LeaveUtil.getInstance().cancelLeave(pastId);

            // After the cancel, both tables hold no rows for the id, and updating it must throw.
            TestServer.call("administrator", "POST", "/LeaveAction.do", Map.of("submitaction", "cancelLeave", "LEAVEID", leaveId.toString()));
            assertEquals(0, count("SELECT COUNT(*) FROM TechUnavailability WHERE LEAVEID = ?", leaveId));
            assertEquals(0, count("SELECT COUNT(*) FROM DateUnAvailability WHERE LEAVEID = ?", leaveId));
            assertThrows(Exception.class, () -> LeaveUtil.getInstance().updateLeave(leaveId, request(userId, params)));

            // The guest posts a leave for the administrator's TECHNICIANID. It is refused, and no
            // row with the new comment appears.
            params.putAll(Map.of("submitaction", "addLeave", "COMMENTS", "Not mine to take"));
            assertTrue(TestServer.call("guest", "POST", "/LeaveAction.do", params).body.contains("Not authorised"));
            assertEquals(0, count("SELECT COUNT(*) FROM TechUnavailability WHERE COMMENTS = 'Not mine to take' AND TECHNICIANID = ?", userId));
        } finally {
            // Runs even when an assertion fails, so the signed-in user does not leak into the next
            // test.
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    @Test
    void onlyCoordinatorsOrTheTechnicianMayHandleALeave() throws Exception {
        Long adminId = TestLogin.signIn("administrator");
        try {
            // A request with no TECHNICIANID parameter throws IllegalArgumentException instead of
            // answering false.
            assertThrows(IllegalArgumentException.class, () -> LeaveUtil.getInstance().isAuthorizedForLeaveOperations(request(adminId, Map.of())));
            Long guestId = TestLogin.signIn("guest");
            // The guest may handle a leave whose TECHNICIANID is the guest's own id.
            assertTrue(LeaveUtil.getInstance().isAuthorizedForLeaveOperations(request(guestId, Map.of("TECHNICIANID", guestId.toString()))));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    @Test
    void groupsAndTheLeaveListAreMailedOfALeave() throws Exception {
        // Mail is captured by the loopback server. sentTo counts messages by address and subject.
        MailServerOnLoopback.start();
        Long userId = TestLogin.signIn("administrator");
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        try {
            leaveType();
            // Queue 96301 has the administrator as a member, and escalation target 96302 holds
            // user 3. The settings switch on queue and leave list notifications and point the list
            // at 96302.
            TestRows.addRow("QueueDefinition", "QUEUEID", 96301L, "QUEUENAME", "Leave desk 96301", "ISDELETED", Boolean.FALSE);
            TestRows.addRow("Queue_Technician", "QUEUEID", 96301L, "TECHNICIANID", userId);
            TestRows.addRow("EscalateToMediator", "ESCALATETOID", 96302L);
            TestRows.addRow("EscalateToN", "ESCALATETOID", 96302L, "USERID", 3L);
            config.addOrUpdateGlobalConfig("QueueApplyLeave", "LeaveQueueNotification", "on");
            config.addOrUpdateGlobalConfig("ApplyLeave", "LeaveListNotification", "on");
            config.addOrUpdateGlobalConfig("ESCALATETOID", "LeaveListNotification", "96302");
            Map<String, String> params = Map.of("TECHNICIANID", userId.toString(), "LEAVETYPEID", String.valueOf(LEAVE_TYPE), "COMMENTS", "Conference",
                    "FROM", day(userId, 2031, 5, 10), "TO", day(userId, 2031, 5, 10));
            Long leaveId = (Long) LeaveUtil.getInstance().addLeave(request(userId, params)).getFirstValue("TechUnavailability", "LEAVEID");
            // One leave yields exactly one "Leave applied (id)" mail to each of the two addresses.
            assertEquals(1, MailServerOnLoopback.sentTo("administrator@localhost", "Leave applied (" + leaveId + ")").size());
            assertEquals(1, MailServerOnLoopback.sentTo("guest@localhost", "Leave applied (" + leaveId + ")").size());
            // a change of the comment alone tells no one; a change of the dates does
            Map<String, String> changed = new HashMap<>(params);
            changed.put("COMMENTS", "Conference, day two");
            LeaveUtil.getInstance().updateLeave(leaveId, request(userId, changed));
            // Still 1 after the comment-only change.
            assertEquals(1, MailServerOnLoopback.sentTo("guest@localhost", "Leave applied (" + leaveId + ")").size());
            changed.put("TO", day(userId, 2031, 5, 11));
            LeaveUtil.getInstance().updateLeave(leaveId, request(userId, changed));
            // Moving TO to 11 June adds a second mail.
            assertEquals(2, MailServerOnLoopback.sentTo("guest@localhost", "Leave applied (" + leaveId + ")").size());
            LeaveUtil.getInstance().cancelLeave(leaveId);
            // Cancelling sends no "Leave cancelled" mail to the administrator.
            assertEquals(0, MailServerOnLoopback.sentTo("administrator@localhost", "Leave cancelled (" + leaveId + ")").size());
        } finally {
            // Both notifications are switched off and the queue row is deleted, so later tests
            // send no leave mail through this queue.
            config.addOrUpdateGlobalConfig("QueueApplyLeave", "LeaveQueueNotification", "off");
            config.addOrUpdateGlobalConfig("ApplyLeave", "LeaveListNotification", "off");
            DataAccess.delete(new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), 96301L, 0));
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    @Test
    void monthListGivesEachLeaveWithItsWholeRange() throws Exception {
        Long userId = TestLogin.signIn("administrator");
        try {
            leaveType();
            // Months start at 0, so the leave runs from 27 February to 2 March 2032, across the
            // month end.
            Map<String, String> params = Map.of("TECHNICIANID", userId.toString(), "BACKUPTECHNICIANID", "", "LEAVETYPEID", String.valueOf(LEAVE_TYPE),
                    "COMMENTS", "Move house", "FROM", day(userId, 2032, 1, 27), "TO", day(userId, 2032, 2, 2));
            Long leaveId = (Long) LeaveUtil.getInstance().addLeave(request(userId, params)).getFirstValue("TechUnavailability", "LEAVEID");
            // The window runs from midnight 1 March to midnight 31 March 2032.
            long marchStart = new GregorianCalendar(2032, 2, 1).getTimeInMillis();
            long marchEnd = new GregorianCalendar(2032, 2, 31).getTimeInMillis();
            int rows = 0;
            // Although only 1 and 2 March fall in the window, the one row returned must carry the
            // leave's full range. The backup shows as the name "administrator", not an id.
            try (DataSet ds = RelationalAPI.getInstance().executeQuery(LeaveUtil.getInstance().getBackupTechListSelectQuery(marchStart, marchEnd))) {
                while (ds.next()) {
                    rows++;
                    assertEquals(new GregorianCalendar(2032, 1, 27).getTimeInMillis(), ((Number) ds.getValue("FROMDATE")).longValue());
                    assertEquals(new GregorianCalendar(2032, 2, 2).getTimeInMillis(), ((Number) ds.getValue("TODATE")).longValue());
                    assertEquals("administrator", ds.getValue("BACKUPTECHNICIANID"));
                }
            }
            assertEquals(1, rows);
            LeaveUtil.getInstance().cancelLeave(leaveId);
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    @Test
    void pendingRequestsAreCountedByOwnerAndDueDay() throws Exception {
        // Month 6 is July, so the due time is 14 July 2033 at 10:00.
        long due = new GregorianCalendar(2033, 6, 14, 10, 0).getTimeInMillis();
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Renew certificate")
                .put("technician", new JSONObject().put("id", 2))));
        assertEquals(201, added.status, added.body);
        long requestId = added.json().getJSONObject("request").getLong("id");
        // The due time is set straight in WorkOrder, so the count sees a known DUEBYTIME.
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("UPDATE WorkOrder SET DUEBYTIME = ? WHERE WORKORDERID = ?")) {
            ps.setLong(1, due);
            ps.setLong(2, requestId);
            ps.executeUpdate();
        }
        TestLogin.signIn("administrator");
        try {
            // The window is one hour (3600000 ms) either side of the due time. The key T2_14 pairs
            // owner id 2 with due day 14 and maps to the list of matching request ids.
            HashMap counts = LeaveUtil.getInstance().getRequestsCount(due - 3600000L, due + 3600000L);
            assertEquals(Arrays.asList(requestId), counts.get("T2_14"), counts.toString());
            // A window starting one hour after the due time matches nothing, and the result is an
            // empty map.
            assertTrue(LeaveUtil.getInstance().getRequestsCount(due + 3600000L, due + 7200000L).isEmpty());
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
