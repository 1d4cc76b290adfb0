/*
 * Tests group handling for requests: mail to a group's technicians when a request joins or changes
 * within a group, history kept when a request moves between groups, technician-to-group mapping,
 * and cleanup after a group is deleted. One GreenMail SMTP server is shared by all tests, and each
 * mail test purges it right before the action, so the first received message is the one that
 * action caused. Groups are built directly as rows by groupNotifyingAdministrator, requests come
 * through the server's REST API, and several tests sign in on the test thread and then call
 * QueueUtil directly.
 */
package com.adventnet.servicedesk.util;

import static com.adventnet.servicedesk.server.TestRows.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.AeSdpBridgeImpl;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class QueueUtilTest {

    /**
     * Started once before all tests and stopped after them, so mail from one test can still sit in
     * the boxes when the next begins; hence the purges before each checked action.
     */
    private static GreenMail greenMail;

    @BeforeAll
    static void startMailServer() throws Exception {
        greenMail = MailServerOnLoopback.startSmtp();
    }

    @AfterAll
    static void stopMailServer() {
        greenMail.stop();
    }

    /**
     * Same insert helper as elsewhere: binds the values in order and returns the first generated
     * key, or -1 if none.
     */
    private static long insert(Connection conn, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                return keys.next() ? keys.getLong(1) : -1;
            }
        }
    }

    // A group whose "request added" and "request edited" notifications go to the administrator.
    private static long groupNotifyingAdministrator(String name) throws Exception {
        long queueId = TestRows.add("QueueDefinition", "QUEUEID", "QUEUENAME", name, "ISDELETED", false, "SITEID", 1L);
        // One escalation target is shared by both notification categories below, so the "add" and
        // "edit" mails reach the same single user.
        long escalateToId = TestRows.add("EscalateToMediator", "ESCALATETOID");
        TestRows.add("EscalateToN", "ESCALATETONID", "ESCALATETOID", escalateToId, "USERID", 2L);
        // The CATEGORY string chooses the event that uses this target: one row for a request added
        // to the group, one for a request edited in it.
        TestRows.add("QueueEscalation", "QUEUEESCALATIONID", "QUEUEID", queueId, "CATEGORY", "NOTIFY_REQ_ADD_IN_QUEUE", "ESCALATETOID", escalateToId);
        TestRows.add("QueueEscalation", "QUEUEESCALATIONID", "QUEUEID", queueId, "CATEGORY", "NOTIFY_REQ_EDIT_IN_QUEUE", "ESCALATETOID", escalateToId);
        return queueId;
    }

    @Test
    void groupTechniciansAreMailedWhenARequestJoinsTheGroup() throws Exception {
        // the notification rules saved with the group mails on
        assertEquals(200, TestServer.call("administrator", "POST", "/DefaultConfig.do", java.util.Map.of("defModule", "notDefconfig", "submit", "Save",
                "emailTechOnQAdd", "on", "emailTechOnQEdit", "on", "emailTechOnUnpickedQReq", "on")).status);
        long queueId = groupNotifyingAdministrator("Network " + System.nanoTime());
        // Purged after the group is set up and before the request, so only mail caused by the new
        // request is counted.
        greenMail.purgeEmailFromAllMailboxes();
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Switch is down").put("group", new JSONObject().put("id", queueId))));
        assertEquals(201, added.status, added.body);
        long id = added.json().getJSONObject("request").getLong("id");

        // Waits up to 10 seconds for at least one message and gives false if none arrives in that
        // time.
        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        // The subject must carry the request id between ## markers, e.g. request 42 gives
        // "##42##".
        assertTrue(mail.getSubject().contains("##" + id + "##"), mail.getSubject());
        assertEquals("administrator@localhost", mail.getAllRecipients()[0].toString());
    }

    @Test
    void groupTechniciansAreMailedWhenAnEditMovesARequestInOrChangesIt() throws Exception {
        long queueId = groupNotifyingAdministrator("Network " + System.nanoTime());
        // the group mails on, as the notification rules save them, whatever another test left
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        // The previous values are read first so the finally block can put them back, whatever they
        // were.
        String addToGroup = config.getGlobalConfigValue("EMail_Tech_On_ReqAddToQ", "EMailNotification");
        String editInGroup = config.getGlobalConfigValue("EMail_Tech_On_ReqEditToQ", "EMailNotification");
        config.addOrUpdateGlobalConfig("EMail_Tech_On_ReqAddToQ", "EMailNotification", "true");
        config.addOrUpdateGlobalConfig("EMail_Tech_On_ReqEditToQ", "EMailNotification", "true");
        try {
            TestLogin.signIn("administrator");
            // Replaces the edit template with a fixed subject and body so the assertions below can
            // match exact text; $UpdatedProperties expands to the list of changed fields.
            NotificationFactory.getInstance().updateNotificationContent("EditQueueReqTechNotify_E-Mail", "Request ID ##$RequestId## of group $Group updated", "Updated: $UpdatedProperties");
            // Created with no group, so no group mail is due yet; the purge then clears any other
            // mail the creation sent.
            long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Router"))).json().getJSONObject("request").getLong("id");
            greenMail.purgeEmailFromAllMailboxes();
            // Putting the request into the group by an edit must bring the "added to group" mail,
            // not the edit mail.
            assertEquals(200, TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("group", new JSONObject().put("id", queueId)))).status);
            assertTrue(greenMail.waitForIncomingEmail(10000, 1));
            assertTrue(greenMail.getReceivedMessages()[0].getSubject().contains("added to group"), greenMail.getReceivedMessages()[0].getSubject());

            greenMail.purgeEmailFromAllMailboxes();
            // A second edit while the request is already in the group changes two fields and must
            // bring the edit mail.
            assertEquals(200, TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("subject", "Router is down").put("status", new JSONObject().put("name", "Resolved")))).status);
            assertTrue(greenMail.waitForIncomingEmail(10000, 1));
            MimeMessage mail = greenMail.getReceivedMessages()[0];
            assertTrue(mail.getSubject().contains("##" + id + "## of group Network"), mail.getSubject());
            // (?s) lets the dot cross line breaks; the body must list the subject change before
            // the status change, each written as "field : old -> new".
            assertTrue(GreenMailUtil.getBody(mail).matches("(?s)Updated: .*subject : Router -> Router is down.*status : Open -> Resolved.*"), GreenMailUtil.getBody(mail));
        } finally {
            config.addOrUpdateGlobalConfig("EMail_Tech_On_ReqAddToQ", "EMailNotification", addToGroup);
            config.addOrUpdateGlobalConfig("EMail_Tech_On_ReqEditToQ", "EMailNotification", editInGroup);
        }
    }

    @Test
    void noMailWhenGroupNotificationIsDisabled() throws Exception {
        long queueId = groupNotifyingAdministrator("Printers " + System.nanoTime());
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Toner"))).json().getJSONObject("request").getLong("id");
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            // The group link goes straight into WorkOrder_Queue, so no API call sends mail before
            // the setting is turned off.
            insert(conn, "INSERT INTO WorkOrder_Queue (WORKORDERID, QUEUEID, CREATEDTIME) VALUES (?, ?, 0)", id, queueId);
        }
        // Turned off only after the link exists; the finally block sets it to true afterwards.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("EMail_Tech_On_ReqAddToQ", "EMailNotification", "false");
        try {
            TestLogin.signIn("administrator");
            greenMail.purgeEmailFromAllMailboxes();
            // Called directly, so the disabled setting alone decides; 3 seconds with no message
            // counts as no mail.
            QueueUtil.getInstance().checkAndSendQNotification(id);
            assertFalse(greenMail.waitForIncomingEmail(3000, 1));
        } finally {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("EMail_Tech_On_ReqAddToQ", "EMailNotification", "true");
        }
    }

    @Test
    void movingRequestsBetweenGroupsKeepsHistory() throws Exception {
        // Counts history diffs on the QUEUEID column for the request; each real group change adds
        // one.
        String queueDiffs = "SELECT COUNT(*) FROM WorkOrderHistoryDiff INNER JOIN WorkOrderHistory ON WorkOrderHistory.HISTORYID = WorkOrderHistoryDiff.HISTORYID WHERE WORKORDERID = ? AND COLUMNNAME = 'QUEUEID'";
        long first = groupNotifyingAdministrator("Desk A " + System.nanoTime());
        long second = groupNotifyingAdministrator("Desk B " + System.nanoTime());
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Wandering"))).json().getJSONObject("request").getLong("id");
        Long userId = TestLogin.signIn("administrator");
        QueueUtil queues = QueueUtil.getInstance();

        queues.addRequestIntoQueue(id, first, userId, true, "to A");
        // count returns the query's first value, here the request's current QUEUEID rather than a
        // number of rows.
        assertEquals(first, count("SELECT QUEUEID FROM WorkOrder_Queue WHERE WORKORDERID = ?", id));
        assertEquals(1, count(queueDiffs, id));

        // Adding the request to the group it is already in writes no new diff, so the count stays
        // 1.
        queues.addRequestIntoQueue(id, first, userId, true, "again A");
        assertEquals(1, count(queueDiffs, id));

        // Moving to the other group replaces the single WorkOrder_Queue row and adds a second
        // diff.
        queues.addRequestIntoQueue(id, second, userId, true, "to B");
        assertEquals(second, count("SELECT QUEUEID FROM WorkOrder_Queue WHERE WORKORDERID = ?", id));
        assertEquals(2, count(queueDiffs, id));

        // Removing the group deletes the mapping row and still records a diff, which makes 3.
        queues.deleteRequestFromQueue(id, userId, true, "no group");
        assertEquals(0, count("SELECT COUNT(*) FROM WorkOrder_Queue WHERE WORKORDERID = ?", id));
        assertEquals(3, count(queueDiffs, id));
    }

    @Test
    void technicianGroupsAreAddedThenReplaced() throws Exception {
        long first = groupNotifyingAdministrator("Desk C " + System.nanoTime());
        long second = groupNotifyingAdministrator("Desk D " + System.nanoTime());
        try {
            TestLogin.signIn("administrator");
            Long userId = 86601L; // a technician id of this test alone: the update drops all of its groups
            QueueUtil queues = QueueUtil.getInstance();
            // Both queries count only the two groups made here, so other mappings of this
            // technician do not change the numbers.
            String mapped = "SELECT COUNT(*) FROM Queue_Technician WHERE TECHNICIANID = ? AND QUEUEID IN (" + first + ", " + second + ")";
            String inSecond = "SELECT COUNT(*) FROM Queue_Technician WHERE TECHNICIANID = ? AND QUEUEID = " + second;

            // addQueuesToTech only fills the given DataObject; nothing is stored until
            // DataAccess.add persists it.
            DataAccess.add(queues.addQueuesToTech(DataAccess.constructDataObject(), userId, new String[] {String.valueOf(first)}));
            assertEquals(1, count(mapped, userId));

            // Given an empty DataObject the update yields no Queue_Technician rows, so nothing is
            // written and the technician stays mapped to the first group only.
            assertFalse(queues.updateQueuesOfTech(DataAccess.constructDataObject(), userId, new String[] {String.valueOf(second)}).containsTable("Queue_Technician"));
            assertEquals(1, count(mapped, userId));

            // Loads the technician's current mapping rows; with them the update replaces the first
            // group by the second, leaving one mapping, now to the second group.
            DataObject current = DataAccess.get("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), userId, 0));
            DataAccess.update(queues.updateQueuesOfTech(current, userId, new String[] {String.valueOf(second)}));
            assertEquals(1, count(mapped, userId));
            assertEquals(1, count(inSecond, userId));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    @Test
    void deletedGroupIsClearedFromConfigurationsAndRefusedByTheAPI() throws Exception {
        String name = "Desk E " + System.nanoTime();
        long queueId = groupNotifyingAdministrator(name);
        long other = groupNotifyingAdministrator("Desk F " + System.nanoTime());
        // Two SLA rows point at the group that will be deleted and one at the other group, so the
        // checks show the cleanup touches only the deleted group's rows.
        long sla1 = TestRows.add("SLA_WOStates", "ID", "QUEUEID", queueId);
        long sla2 = TestRows.add("SLA_WOStates", "ID", "QUEUEID", queueId);
        long kept = TestRows.add("SLA_WOStates", "ID", "QUEUEID", other);
        try {
            TestLogin.signIn("administrator");
            QueueUtil queues = QueueUtil.getInstance();
            // A group is found by id or by name, and the name still matches when upper-cased, so
            // the name lookup ignores case.
            assertEquals(queueId, queues.validateAndGetGroupIdForAPI(new JSONObject().put("id", queueId), 1L, null));
            assertEquals(queueId, queues.validateAndGetGroupIdForAPI(new JSONObject().put("name", name.toUpperCase()), 1L, null));
            // The id of one group together with a name that matches no group exactly, under site
            // 2, gives null rather than the id.
            assertNull(queues.validateAndGetGroupIdForAPI(new JSONObject().put("id", queueId).put("name", "Desk F"), 2L, null));

            DataObject group = DataAccess.get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueId, 0));
            // Marked deleted first; handleGroupDeletion then clears the references to it.
            group.set("QueueDefinition", "ISDELETED", true);
            DataAccess.update(group);
            new AeSdpBridgeImpl().handleGroupDeletion(queueId);
            // A deleted group is refused by id unless the third argument holds the same id, in
            // which case that id is still returned.
            assertNull(queues.validateAndGetGroupIdForAPI(new JSONObject().put("id", queueId), 1L, null));
            assertEquals(queueId, queues.validateAndGetGroupIdForAPI(new JSONObject().put("id", queueId), 1L, queueId));
            // COALESCE turns a cleared QUEUEID into 0 so count can read it: the deleted group's
            // rows must read 0 and the other group's row must keep its id.
            String slaQueue = "SELECT COALESCE(QUEUEID, 0) FROM SLA_WOStates WHERE ID = ?";
            assertEquals(0, count(slaQueue, sla1));
            assertEquals(0, count(slaQueue, sla2));
            assertEquals(other, count(slaQueue, kept));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    // The group's "request updated" mail lists the request's changes, not the input-only fields given with the edit.
    @Test
    void groupEditMailLeavesOutInputOnlyFields() throws Exception {
        long queueId = groupNotifyingAdministrator("Network " + System.nanoTime());
        // The edit-in-group mail is switched on and the template fixed as in the earlier edit
        // test, so the body can be compared as exact text.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("EMail_Tech_On_ReqEditToQ", "EMailNotification", "true");
        TestLogin.signIn("administrator");
        NotificationFactory.getInstance().updateNotificationContent("EditQueueReqTechNotify_E-Mail", "Request ID ##$RequestId## of group $Group updated", "Updated: $UpdatedProperties");
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Modem").put("site", new JSONObject().put("id", 1)))).json().getJSONObject("request").getLong("id");
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            insert(conn, "INSERT INTO WorkOrder_Queue (WORKORDERID, QUEUEID, CREATEDTIME) VALUES (?, ?, 0)", id, queueId);
        }
        greenMail.purgeEmailFromAllMailboxes();
        // An edit that only adds a note changes no request field, so no group mail may arrive
        // within 3 seconds.
        assertEquals(200, TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("note_comments", new JSONObject().put("description", "call back at 5")))).status);
        assertFalse(greenMail.waitForIncomingEmail(3000, 1));

        // update_reason and status_change_comments are sent along with the subject change; only
        // the subject may show up in the body.
        assertEquals(200, TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("subject", "Modem is down").put("update_reason", "because").put("status_change_comments", "noted"))).status);
        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        // trim drops the surrounding whitespace, so the body must equal this single line exactly.
        assertEquals("Updated: subject : Modem -> Modem is down", GreenMailUtil.getBody(greenMail.getReceivedMessages()[0]).trim());
    }
}
