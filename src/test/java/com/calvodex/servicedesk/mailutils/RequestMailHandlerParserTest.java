/*
 * Exercises the mail parser turning marked mails into close, add, edit and pickup-style
 * operations, and the cases where it stands aside. The class switches the parser on with its
 * subject marker and delimiter once before all tests, and switches it off after them. Each test
 * creates what it needs through the API or TestRows, delivers a mail over the loopback server,
 * hands it straight to RequestMailHandler and checks the database. Covered are operations by an
 * administrator, an unknown operation, a sender without the permission and a sender who cannot
 * sign in.
 */
package com.calvodex.servicedesk.mailutils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Request operations sent as parsed mails: "[Parse]" in the subject, "@@FIELD=value@@" in the body.
class RequestMailHandlerParserTest {

    /**
     * start() keeps a single GreenMail for the run, so calling it in every class only re-points
     * the outgoing mail port.
     */
    @BeforeAll
    static void enableParser() throws Exception {
        MailServerOnLoopback.start();
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        config.addOrUpdateGlobalConfig("IS_ENABLED", "EMAIL_PARSER", "true");
        config.addOrUpdateGlobalConfig("EMAIL_PARSER_SUBJECT_ID", "EMAIL_PARSER", "[Parse]");
        config.addOrUpdateGlobalConfig("EMAIL_PARSER_DELIMITER", "EMAIL_PARSER", "@@");
    }

    @AfterAll
    static void disableParser() throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_ENABLED", "EMAIL_PARSER", "false");
    }

    /**
     * Creates a request for requester 3 over the API and returns the id from the response's
     * request object.
     */
    private static long request(String subject) throws Exception {
        return TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject).put("requester", new JSONObject().put("id", 3))))
                .json().getJSONObject("request").getLong("id");
    }

    /**
     * An empty header array leaves deliver's header loop with nothing to set.
     */
    private static void mail(String from, String subject, String body) throws Exception {
        RequestMailHandler.getInstance().handleMailObject(MailServerOnLoopback.deliverAndFetch(from, subject, body, new String[0]));
    }

    @Test
    void parsedCloseOperationClosesTheRequest() throws Exception {
        long id = request("Printer jam on floor 2");
        // Fields sit on separate lines, each wrapped in the two @@ delimiters configured above.
        mail("administrator@localhost", "[Parse] done with it", "@@OPERATION=CloseRequest@@\n@@REQUESTID=" + id + "@@");
        // Joins the request's state to the status named Closed; a count of 1 means the request was
        // closed.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderStates s JOIN StatusDefinition d ON d.STATUSID = s.STATUSID WHERE d.STATUSNAME = 'Closed' AND s.WORKORDERID = ?", id));
    }

    @Test
    void parsedAddOperationAddsARequestWithTheParsedFields() throws Exception {
        mail("administrator@localhost", "[Parse] new one", "@@OPERATION=AddRequest@@\n@@SUBJECT=Parsed: projector bulb blown@@\n@@PRIORITY=High@@");
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder w JOIN WorkOrderStates s ON s.WORKORDERID = w.WORKORDERID"
                + " JOIN PriorityDefinition p ON p.PRIORITYID = s.PRIORITYID WHERE p.PRIORITYNAME = 'High' AND w.TITLE = ?", "Parsed: projector bulb blown"));
    }

    @Test
    void parsedAddKeepsTheGroupOfTheTechnician() throws Exception {
        // Makes a group and puts user 2 in it, so the technician and the group named in the mail
        // belong together.
        long groupId = TestRows.add("QueueDefinition", "QUEUEID", "QUEUENAME", "Hardware 58213", "ISDELETED", false, "SITEID", 1L);
        TestRows.add("Queue_Technician", "QUEUEID", "QUEUEID", groupId, "TECHNICIANID", 2L);
        mail("administrator@localhost", "[Parse] for hardware", "@@OPERATION=AddRequest@@\n@@SUBJECT=Parsed: dock for hardware@@\n@@TECHNICIAN=administrator@@\n@@GROUP=Hardware 58213@@");
        // Both the owner 2 and the new group must match, so the request kept the mail's group as
        // well as its technician.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder w JOIN WorkOrder_Queue q ON q.WORKORDERID = w.WORKORDERID"
                + " JOIN WorkOrderStates s ON s.WORKORDERID = w.WORKORDERID WHERE s.OWNERID = 2 AND q.QUEUEID = " + groupId + " AND w.TITLE = ?", "Parsed: dock for hardware"));
    }

    // A sender without the close permission only adds a reply to the request.
    @Test
    void closeWithoutThePermissionIsAReplyOnTheRequest() throws Exception {
        long id = request("Chair broken");
        // The same close as the administrator's, but sent by guest: the request stays open and the
        // mail becomes one conversation on it.
        mail("guest@localhost", "[Parse] please close", "@@OPERATION=CloseRequest@@\n@@REQUESTID=" + id + "@@");
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderStates s JOIN StatusDefinition d ON d.STATUSID = s.STATUSID WHERE d.STATUSNAME = 'Closed' AND s.WORKORDERID = ?", id));
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM Conversation WHERE WORKORDERID = ?", id));
    }

    @Test
    void parsedEditOperationUpdatesTheRequest() throws Exception {
        long id = request("Docking station dead");
        mail("administrator@localhost", "[Parse] raise it", "@@OPERATION=EditRequest@@\n@@REQUESTID=" + id + "@@\n@@PRIORITY=High@@");
        // The test expects priority id 4 after the mail names High.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderStates WHERE PRIORITYID = 4 AND WORKORDERID = ?", id));
    }

    // An operation the parser does not know leaves the mail to the normal processing: a new request.
    @Test
    void unknownOperationIsANewRequest() throws Exception {
        // The leading wildcard in the LIKE accepts whatever precedes the subject text in the new
        // request's title.
        mail("administrator@localhost", "[Parse] Frobnicate the plotter", "@@OPERATION=FrobnicateRequest@@");
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder WHERE TITLE LIKE ?", "%Frobnicate the plotter"));
    }

    // The parser acts only for senders who can sign in; anyone else's mail is a new request.
    @Test
    void senderWithoutLoginGetsNoOperation() throws Exception {
        long id = request("Badge reader offline");
        mail("walkin@localhost", "[Parse] close the badge ticket", "@@OPERATION=CloseRequest@@\n@@REQUESTID=" + id + "@@");
        // The request keeps status 1, and the mail itself became a new request.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderStates WHERE STATUSID = 1 AND WORKORDERID = ?", id));
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder WHERE TITLE LIKE ?", "%close the badge ticket"));
    }
}
