/*
 * Checks how incoming mail becomes requests, conversations, notes or refusals. Some tests hand an
 * IncomingMail straight to RequestMailHandler; others run MailFetchingTask against the loopback
 * IMAP mailbox. MailServerOnLoopback starts once for the class and delivers mails, returning the
 * IMAP port that fetch tests write into an IncomingMailServer row before fetching. Tests that
 * change GlobalConfig settings or IncomingMailServer rows undo them in finally blocks. Results are
 * read by counting rows or by listing mails sent to an address, and each test uses its own
 * subjects so that counts by title find only its rows.
 */
package com.calvodex.servicedesk.mailutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.helpdesk.mail.task.MailFetchingTask;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.mail.core.IncomingMail;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RequestMailHandlerTest {

    @BeforeAll
    static void startMailServer() throws Exception {
        // Started once before every test in the class, as each test delivers its own mails to the
        // same mailbox.
        MailServerOnLoopback.start();
    }

    /**
     * Delivers a mail and fetches it back as an IncomingMail; headers is a flat array of name and
     * value pairs, as in {"In-Reply-To", id}.
     */
    private static IncomingMail deliverAndFetch(String from, String subject, Object body, String[] headers) throws Exception {
        return MailServerOnLoopback.deliverAndFetch(from, subject, body, headers);
    }

    /**
     * Runs sql with one bound value and returns its first column, used both for COUNT(*) and for
     * single values such as STATUSID or UNREPLIEDCOUNT.
     */
    private static long count(String sql, Object value) throws Exception {
        return MailServerOnLoopback.count(sql, value);
    }

    /**
     * Builds a multipart of the given subtype, "related" or "mixed" below, with the parts in
     * argument order.
     */
    private static MimeMultipart parts(String subtype, MimeBodyPart... parts) throws Exception {
        MimeMultipart multipart = new MimeMultipart(subtype);
        for (MimeBodyPart part : parts) {
            multipart.addBodyPart(part);
        }
        return multipart;
    }

    @Test
    void newMailBecomesAnEMailRequest() throws Exception {
        // An empty header array adds no extra headers.
        IncomingMail mail = deliverAndFetch("guest@localhost", "Scanner offline on floor 3", "The scanner shows no network.", new String[0]);
        RequestMailHandler.getInstance().handleMailObject(mail);
        assertEquals(1, count("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = ? AND MODEID = 2", "Scanner offline on floor 3"));
        // a mail without Cc or Bcc gives no empty recipient
        assertEquals(0, count("SELECT COUNT(*) FROM WorkOrder_Recipients r JOIN WorkOrder w ON w.WORKORDERID = r.WORKORDERID WHERE r.RECIPIENT_EMAIL = '' AND w.TITLE = ?", "Scanner offline on floor 3"));
    }

    @Test
    void inlineImageOfANewRequestKeepsItsPath() throws Exception {
        MimeBodyPart html = new MimeBodyPart();
        // The img refers to the image part as cid:img003@client, the Content-ID below without its
        // angle brackets.
        html.setContent("<p>See</p><img src=\"cid:img003@client\" alt=\"kb\">", "text/html");
        MimeBodyPart image = new MimeBodyPart();
        image.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, "image/png")));
        image.setContentID("<img003@client>");
        // An inline disposition with a file name, inside a related multipart, next to the html
        // that refers to it.
        image.setHeader("Content-Disposition", "inline; filename=kb.png");
        RequestMailHandler.getInstance().handleMailObject(deliverAndFetch("guest@localhost", "Keyboard layout photo", parts("related", html, image), new String[0]));
        // The stored description must point the img at /inlineimages/WorkOrder/<this request's
        // id>/, built with || from the joined row's id, so the cid reference has been replaced by
        // a stored path.
        assertEquals(1, count("SELECT COUNT(*) FROM WorkOrderToDescription d JOIN WorkOrder w ON w.WORKORDERID = d.WORKORDERID"
                + " WHERE d.FULLDESCRIPTION LIKE '%<img src=\"/inlineimages/WorkOrder/' || w.WORKORDERID || '/%' AND w.TITLE = ?", "Keyboard layout photo"));
    }

    @Test
    void mailFetchedFromTheIncomingMailServerBecomesAnEMailRequest() throws Exception {
        // deliver returns the IMAP port of the loopback mailbox, written into the
        // IncomingMailServer row below.
        int imapPort = MailServerOnLoopback.deliver("guest@localhost", "Fetched: projector cable missing", "Room 4 has none.", new String[0]);
        // the scheduled fetcher waits on the same lock: it never sees this server, nor handles the mails of the tests after
        synchronized (MailFetchingTask.class) {
            MailServerOnLoopback.update("INSERT INTO IncomingMailServer (SERVERNAME, PORT, USERNAME, PASSWORD) VALUES ('localhost', ?, ?, 'secret')", imapPort, MailServerOnLoopback.MAILBOX);
            try {
                // Runs one fetch under the schedule name MailFetchingSchedule; the other two
                // context arguments are null.
                new MailFetchingTask().executeTask(new TaskContext("MailFetchingSchedule", null, null));
            } finally {
                // Deletes every IncomingMailServer row while still holding the lock, so no server
                // is left for later fetches.
                MailServerOnLoopback.update("DELETE FROM IncomingMailServer");
            }
        }
        // in the default portal, as the mails' requests are read per portal
        assertEquals(1, count("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = ? AND MODEID = 2 AND HELPDESKID = 1", "Fetched: projector cable missing"));
        // The fetch also stores LAST_FETCHED_TIME under the MailFetching category.
        assertEquals(1, count("SELECT COUNT(*) FROM GlobalConfig WHERE CATEGORY = ? AND PARAMETER = 'LAST_FETCHED_TIME'", "MailFetching"));
    }

    // A mail that can't be read (a charset unknown here) alone goes to the error folder; the mails around it are handled.
    @Test
    void unreadableMailAloneGoesToTheErrorFolder() throws Exception {
        // Three mails in one mailbox, in this order; only the middle one cannot be decoded.
        int imapPort = MailServerOnLoopback.deliver("guest@localhost", "Fetched: before the unreadable", "Fine.", new String[0]);
        // The Content-Type header names the charset x-no-such-charset for a body of "?".
        MailServerOnLoopback.deliver("guest@localhost", "Unreadable", "?", new String[] {"Content-Type", "text/plain; charset=\"x-no-such-charset\""});
        MailServerOnLoopback.deliver("guest@localhost", "Fetched: after the unreadable", "Fine.", new String[0]);
        synchronized (MailFetchingTask.class) {
            // ERRORFOLDER names the IMAP folder that the unreadable mail is moved to, opened
            // below.
            MailServerOnLoopback.update("INSERT INTO IncomingMailServer (SERVERNAME, PORT, USERNAME, PASSWORD, ERRORFOLDER) VALUES ('localhost', ?, ?, 'secret', 'Errors')", imapPort, MailServerOnLoopback.MAILBOX);
            try {
                new MailFetchingTask().executeTask(new TaskContext("MailFetchingSchedule", null, null));
            } finally {
                MailServerOnLoopback.update("DELETE FROM IncomingMailServer");
            }
        }
        // The LIKE pattern matches both the "before" and the "after" title, so 2 means neither
        // neighbour was lost.
        assertEquals(2, count("SELECT COUNT(*) FROM WorkOrder WHERE TITLE LIKE ? AND MODEID = 2", "Fetched: % the unreadable"));
        // Reads the mailbox straight over IMAP with JavaMail, not through the program.
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("localhost", imapPort, MailServerOnLoopback.MAILBOX, "secret");
        Folder errors = store.getFolder("Errors");
        errors.open(Folder.READ_ONLY);
        // Message numbers in a folder start at 1, so getMessage(1) is the only message there.
        assertEquals(1, errors.getMessageCount());
        assertEquals("Unreadable", errors.getMessage(1).getSubject());
        store.close();
    }

    // An automated mail marks none of the later mails of its fetch; an attachment stripped from a mail is logged.
    @Test
    void laterMailsOfAFetchAreNotTakenForTheAutomatedOne() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Laptop fan loud").put("requester", new JSONObject().put("id", 3))))
                .json().getJSONObject("request").getLong("id");
        // The status is set straight to 2 so the reply's effect is visible; the check below
        // expects 1.
        MailServerOnLoopback.update("UPDATE WorkOrderStates SET STATUSID = 2 WHERE WORKORDERID = ?", id);
        // Auto-Submitted: auto-replied marks only this first mail of the fetch as automated; the
        // two mails after it are ordinary.
        int imapPort = MailServerOnLoopback.deliver("guest@localhost", "Fetched: out of office", "Back on Monday.", new String[] {"Auto-Submitted", "auto-replied"});
        // The subject carries ##RE-<id>##, which ties this reply to the request made above.
        MailServerOnLoopback.deliver("guest@localhost", "Re: [Request ID :##RE-" + id + "##] : Laptop fan loud", "Still loud.", new String[0]);
        MimeBodyPart text = new MimeBodyPart();
        text.setText("Logs attached.");
        MimeBodyPart empty = new MimeBodyPart();
        empty.setText("");
        // An empty text part with a file name is the attachment expected to be logged as stripped.
        empty.setFileName("empty.log");
        MailServerOnLoopback.deliver("guest@localhost", "Fetched: server logs", parts("mixed", text, empty), new String[0]);
        synchronized (MailFetchingTask.class) {
            MailServerOnLoopback.update("INSERT INTO IncomingMailServer (SERVERNAME, PORT, USERNAME, PASSWORD) VALUES ('localhost', ?, ?, 'secret')", imapPort, MailServerOnLoopback.MAILBOX);
            // bouncedmail is on for this fetch only and set to "false" in finally.
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("bouncedmail", "EMAIL_PROCESSING", "true");
            try {
                new MailFetchingTask().executeTask(new TaskContext("MailFetchingSchedule", null, null));
            } finally {
                MailServerOnLoopback.update("DELETE FROM IncomingMailServer");
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("bouncedmail", "EMAIL_PROCESSING", "false");
            }
        }
        // the requester's reply opens the request on hold
        assertEquals(1, count("SELECT COUNT(*) FROM WorkOrderStates WHERE STATUSID = 1 AND WORKORDERID = ?", id));
        // Counts every ErrorLog row with this module and sub-module, not only rows from this
        // test's fetch.
        assertEquals(1, count("SELECT COUNT(*) FROM ErrorLog WHERE ERRORMODULE = 'MAIL_FETCHING' AND SUBERRORMODULE = ?", "ATTACHMENT_STRIPPED"));
    }

    @Test
    void replyWithRequestIdInSubjectIsAConversationOnIt() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new org.json.JSONObject().put("request", new org.json.JSONObject().put("subject", "Monitor flickers").put("requester", new org.json.JSONObject().put("id", 3))))
                .json().getJSONObject("request").getLong("id");
        // The subject holds ##RE-<id>##, so the handler should add to the request instead of
        // making one.
        IncomingMail mail = deliverAndFetch("guest@localhost", "Re: [Request ID :##RE-" + id + "##] : Monitor flickers", "It flickers again.", new String[0]);
        RequestMailHandler.getInstance().handleMailObject(mail);
        // One conversation on the request; the asserts after it check its recipient and the
        // waiting count.
        assertEquals(1, count("SELECT COUNT(*) FROM Conversation WHERE WORKORDERID = ?", id));
        // the requester's mail he sees, sent to the mailbox
        assertEquals(1, count("SELECT COUNT(*) FROM Conversation c JOIN ConversationRecipients r ON r.CONVERSATIONID = c.CONVERSATIONID WHERE c.ISPUBLIC"
                + " AND r.RECIPIENT_TYPE = 'TO' AND r.RECIPIENT_EMAIL = '" + MailServerOnLoopback.MAILBOX + "' AND c.WORKORDERID = ?", id));
        // one more reply waiting for the technician
        assertEquals(1, count("SELECT UNREPLIEDCOUNT FROM WorkOrderStates WHERE WORKORDERID = ?", id));
        // No request was made with the reply's subject as its title.
        assertEquals(0, count("SELECT COUNT(*) FROM WorkOrder WHERE TITLE LIKE ?", "Re: [Request ID :##RE-" + id + "##]%"));
    }

    @Test
    void replyCitingAMailRequestInReferencesIsAConversationOnIt() throws Exception {
        IncomingMail first = deliverAndFetch("guest@localhost", "Projector lamp dead", "No picture.", new String[0]);
        // The first mail becomes a new request, whose Message-ID the second mail cites in
        // References.
        RequestMailHandler.getInstance().handleMailObject(first);
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        // AppendOnRequestReferences is on only while the second mail is handled, since that mail
        // has no request id in its subject and can only be matched by References.
        config.addOrUpdateGlobalConfig("AppendOnRequestReferences", "EMAIL_PROCESSING", "true");
        try {
            RequestMailHandler.getInstance().handleMailObject(deliverAndFetch("guest@localhost", "Re: Projector lamp dead", "Still dead.", new String[] {"References", first.getMessageId()}));
        } finally {
            config.addOrUpdateGlobalConfig("AppendOnRequestReferences", "EMAIL_PROCESSING", "false");
        }
        assertEquals(0, count("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = ?", "Re: Projector lamp dead"));
        assertEquals(1, count("SELECT COUNT(*) FROM Conversation c JOIN WorkOrder w ON w.WORKORDERID = c.WORKORDERID WHERE w.TITLE = ?", "Projector lamp dead"));
    }

    @Test
    void userAddedOverTheAPIIsTheKnownSenderOfALaterMail() throws Exception {
        // A user made over the API with the address that the later mail is sent from.
        long userId = TestServer.api("administrator", "POST", "users", new org.json.JSONObject().put("user", new org.json.JSONObject().put("name", "Nora Newcomer").put("email_id", "nora@localhost")))
                .json().getJSONObject("user").getLong("id");
        // an active user, as the ACTIVE-only lookups and the trash view's requester check read it
        assertEquals(1, count("SELECT COUNT(*) FROM SDUser WHERE STATUS = 'ACTIVE' AND USERID = ?", userId));
        // The fetched mail's userId must equal the API user's id, so the sender is matched by
        // address.
        assertEquals(Long.valueOf(userId), deliverAndFetch("nora@localhost", "Badge reader beeps red", "It will not open.", new String[0]).userId);
    }

    @Test
    void parsedPickupOperationAssignsTheRequestToTheSender() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new org.json.JSONObject().put("request", new org.json.JSONObject().put("subject", "Keyboard missing keys").put("requester", new org.json.JSONObject().put("id", 3))))
                .json().getJSONObject("request").getLong("id");
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        // The parser acts on mails whose subject has [Parse], reading fields wrapped in @@, such
        // as @@OPERATION=PickupRequest@@.
        config.addOrUpdateGlobalConfig("IS_ENABLED", "EMAIL_PARSER", "true");
        config.addOrUpdateGlobalConfig("EMAIL_PARSER_SUBJECT_ID", "EMAIL_PARSER", "[Parse]");
        config.addOrUpdateGlobalConfig("EMAIL_PARSER_DELIMITER", "EMAIL_PARSER", "@@");
        try {
            // Sent by the administrator; the body names the operation and the request id on
            // separate lines.
            IncomingMail mail = deliverAndFetch("administrator@localhost", "[Parse] take it", "@@OPERATION=PickupRequest@@\n@@REQUESTID=" + id + "@@", new String[0]);
            RequestMailHandler.getInstance().handleMailObject(mail);
        } finally {
            config.addOrUpdateGlobalConfig("IS_ENABLED", "EMAIL_PARSER", "false");
        }
        // After pickup the request's OWNERID must be 2.
        assertEquals(1, count("SELECT COUNT(*) FROM WorkOrderStates WHERE OWNERID = 2 AND WORKORDERID = ?", id));
    }

    @Test
    void newRequestsClosedToStrangersGetARejectionMail() throws Exception {
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        // New requests by mail are turned off except for senders matching *@trusted.localhost;
        // stranger@localhost does not match.
        config.addOrUpdateGlobalConfig("DISABLE_NEW_REQUEST", "MailSettings", "true");
        config.addOrUpdateGlobalConfig("EXCEPTION_LIST", "MailSettings", "*@trusted.localhost");
        try {
            IncomingMail mail = deliverAndFetch("stranger@localhost", "Free laptops", "Please send one.", new String[0]);
            // The handler refuses by throwing MailException with the refusal text, and makes no
            // request.
            MailException refused = assertThrows(MailException.class, () -> RequestMailHandler.getInstance().handleMailObject(mail));
            assertTrue(refused.getMessage().contains("No new request creation is allowed"), refused.getMessage());
        } finally {
            config.addOrUpdateGlobalConfig("DISABLE_NEW_REQUEST", "MailSettings", "false");
        }
        assertEquals(0, count("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = ?", "Free laptops"));
        // One mail titled "Re: Free laptops" goes back to the sender.
        assertEquals(1, MailServerOnLoopback.sentTo("stranger@localhost", "Re: Free laptops").size());
    }

    @Test
    void notificationFromThisInstanceIsNotARequest() throws Exception {
        // the headers the program writes on its own notifications
        NotificationFactory.getInstance().sendMailNotification("guest@localhost", "Notification loop", "loop", null);
        MimeMessage sent = MailServerOnLoopback.sentTo("guest@localhost", "Notification loop").get(0);
        // Copies the sdp-system-mail and sdp-instance-id values from the sent notification;
        // getHeader with a null delimiter returns just the first value of each.
        IncomingMail mail = deliverAndFetch("guest@localhost", "Notification loop", "loop",
                new String[] {"sdp-system-mail", sent.getHeader("sdp-system-mail", null), "sdp-instance-id", sent.getHeader("sdp-instance-id", null)});
        // The handler throws rather than making a request from the program's own mail.
        MailException thrown = assertThrows(MailException.class, () -> RequestMailHandler.getInstance().handleMailObject(mail));
        assertTrue(thrown.getMessage().contains("not processed as new request"), thrown.getMessage());
        assertEquals(0, count("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = ?", "Notification loop"));
    }

    // A reply to a request's notification, whatever its subject, is a conversation on the request.
    @Test
    void replyToANotificationIsAConversationOnItsRequest() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Projector bulb 46107").put("requester", new JSONObject().put("id", 3))))
                .json().getJSONObject("request").getLong("id");
        // A notification tied to the request by "Request" and its id; its Message-ID is read from
        // the mail sent to the guest.
        NotificationFactory.getInstance().persistNotificationJSON(new JSONObject().put("to", "guest@localhost").put("subject", "Bulb ordered 46107"), "Request", id);
        String notificationMailId = MailServerOnLoopback.sentTo("guest@localhost", "Bulb ordered 46107").get(0).getMessageID();
        // The subject names no request, so only In-Reply-To can tie the reply to the request.
        RequestMailHandler.getInstance().handleMailObject(deliverAndFetch("guest@localhost", "Thanks 46107", "Thanks.", new String[] {"In-Reply-To", notificationMailId}));
        assertEquals(1, count("SELECT COUNT(*) FROM Conversation WHERE WORKORDERID = ?", id));
    }

    // The notice mailed to the sender of a stripped attachment, and the note of an automatic reply to a closed request, read as plain texts.
    @Test
    void strippedAttachmentNoticeAndAutoReplyNoteAreReadable() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Cable cut 52731").put("requester", new JSONObject().put("id", 3))))
                .json().getJSONObject("request").getLong("id");
        // The status is set straight to 4 before the automatic reply arrives.
        MailServerOnLoopback.update("UPDATE WorkOrderStates SET STATUSID = 4 WHERE WORKORDERID = ?", id);
        MimeBodyPart text = new MimeBodyPart();
        text.setText("App logs attached.");
        MimeBodyPart empty = new MimeBodyPart();
        empty.setText("");
        empty.setFileName("empty.log");
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        // Each row holds a setting's name, category and test value; the current values are saved
        // first so finally can put them back.
        String[][] settings = {{"sendAttachmentStrippedNotification", "EMAIL_PROCESSING", "true"}, {"bouncedmail", "EMAIL_PROCESSING", "true"}, {"REOPEN_OPTION", "RequestReOpen", "New"}};
        String[] before = new String[settings.length];
        for (int i = 0; i < settings.length; i++) {
            before[i] = config.getGlobalConfigValue(settings[i][0], settings[i][1]);
        }
        // Starts at 0, so the delete in finally matches no row if the insert never ran.
        long serverId = 0;
        try {
            for (int i = 0; i < settings.length; i++) {
                config.addOrUpdateGlobalConfig(settings[i][0], settings[i][1], settings[i][2]);
            }
            int imapPort = MailServerOnLoopback.deliver("guest@localhost", "Fetched: app logs 52731", parts("mixed", text, empty), new String[0]);
            // An automatic reply to the request, marked by its Auto-Submitted header, in the same
            // fetch as the logs mail.
            MailServerOnLoopback.deliver("guest@localhost", "Re: [Request ID :##RE-" + id + "##] : Cable cut 52731", "Out of office.", new String[] {"Auto-Submitted", "auto-replied"});
            serverId = MailServerOnLoopback.update("INSERT INTO IncomingMailServer (SERVERNAME, PORT, USERNAME, PASSWORD) VALUES ('localhost', ?, ?, 'secret')", imapPort, MailServerOnLoopback.MAILBOX);
            new MailFetchingTask().executeTask(new TaskContext("MailFetchingSchedule", null, null));
        } finally {
            MailServerOnLoopback.update("DELETE FROM IncomingMailServer WHERE SERVERID = ?", serverId);
            for (int i = 0; i < settings.length; i++) {
                // A setting with no earlier value is deleted rather than written, so the config
                // returns to having no row for it.
                if (before[i] == null) {
                    com.adventnet.persistence.DataAccess.delete(config.getGlobalConfigCriteria(settings[i][0], settings[i][1]));
                } else {
                    config.addOrUpdateGlobalConfig(settings[i][0], settings[i][1], before[i]);
                }
            }
        }
        String notice = "";
        // Takes only mails whose subject is the resource bundle's text for
        // sdp.attachment.strip.notify.title, and joins those whose content names the fetched
        // mail's subject.
        for (MimeMessage sent : MailServerOnLoopback.sentTo("guest@localhost", com.adventnet.servicedesk.utils.SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.attachment.strip.notify.title"))) {
            if (String.valueOf(sent.getContent()).contains("Fetched: app logs 52731")) {
                notice += sent.getSubject() + "\n" + sent.getContent();
            }
        }
        // The joined notice must name empty.log and contain neither "Notify" nor "Strip".
        assertTrue(notice.contains("empty.log") && !notice.contains("Notify") && !notice.contains("Strip"), notice);
        // the note names the automatic reply's subject and sender under their labels
        assertEquals(1, count("SELECT COUNT(*) FROM Notes n JOIN WorkOrderNotes w ON w.NOTESID = n.NOTESID WHERE n.NOTESTEXT LIKE '%Subject: Re: [Request ID%From: guest@localhost%' AND w.WORKORDERID = ?", id));
    }

    // With reopening set to Never, a mailed reply to a closed request is kept as a conversation and leaves it closed.
    @Test
    void mailedReplyLeavesAClosedRequestClosedWhenReopeningIsNever() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Never reopen 96480").put("requester", new JSONObject().put("id", 3))))
                .json().getJSONObject("request").getLong("id");
        // The status is set straight to 4; the last assertion expects it unchanged.
        MailServerOnLoopback.update("UPDATE WorkOrderStates SET STATUSID = 4 WHERE WORKORDERID = ?", id);
        // Restored in finally, with "Always" written when there was no earlier value.
        String option = GlobalConfigUtil.getInstance().getGlobalConfigValue("REOPEN_OPTION", "RequestReOpen");
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("REOPEN_OPTION", "RequestReOpen", "Never");
        try {
            RequestMailHandler.getInstance().handleMailObject(deliverAndFetch("guest@localhost", "Re: [Request ID :##RE-" + id + "##] : Never reopen 96480", "Broken again.", new String[0]));
        } finally {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("REOPEN_OPTION", "RequestReOpen", option == null ? "Always" : option);
        }
        assertEquals(1, count("SELECT COUNT(*) FROM Conversation WHERE WORKORDERID = ?", id));
        // count returns STATUSID here; 4 means the reply left the status that was set above.
        assertEquals(4, count("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", id));
    }
}
