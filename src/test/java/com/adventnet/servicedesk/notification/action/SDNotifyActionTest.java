/*
 * Drives the /SDNotify.do action end to end through a test server and checks what it renders,
 * mails and records. Each test usually creates a request through the "requests" API with
 * newRequest. It then calls notify with GET to compose a form, or with POST to send, save a draft
 * or mail a review. The rendered body, the mail captured by MailServerOnLoopback and rows in
 * tables such as Notify_WorkOrder, WorkOrderStates and Conversation are asserted afterwards. Tests
 * that send mail call MailServerOnLoopback.start first, and tests that change global config or add
 * mailbox rows reset them in finally blocks. Most subjects carry a number so that sentTo and the
 * queries pick out this test's own mail and rows.
 */
package com.adventnet.servicedesk.notification.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SDNotifyActionTest {

    /**
     * Sends one form to /SDNotify.do as the given login, with params read as alternating name and
     * value. For example, notify("administrator", "GET", "id", "5") posts the map {id=5}. An odd
     * count of params throws on the last name, which has no value, and a repeated name keeps its
     * last value. The map is a HashMap, so the order of the pairs is not kept.
     */
    private static Response notify(String login, String method, String... params) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return TestServer.call(login, method, "/SDNotify.do", map);
    }

    /**
     * Posts {"request":{"subject":..,"requester":{"id":..}}} as administrator and returns the id
     * read from request.id in the reply. The tests use requester 3 as the user whose mail is
     * guest@localhost.
     */
    private static long newRequest(long requesterId, String subject) throws Exception {
        JSONObject request = new JSONObject().put("subject", subject).put("requester", new JSONObject().put("id", requesterId));
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", request));
        return added.json().getJSONObject("request").getLong("id");
    }

    @Test
    void replyFormIsFilledFromTheRequest() throws Exception {
        // A GET with notifyTo=REQREPLY only composes the reply page, so the request's subject must
        // already be in the body.
        long id = newRequest(2, "Mail box is full");
        Response res = notify("administrator", "GET", "notifyModule", "Request", "notifyTo", "REQREPLY", "id", String.valueOf(id));
        assertEquals(200, res.status);
        assertTrue(res.body.contains("Mail box is full"), res.body);
    }

    @Test
    void replyFormKeepsTheCcButTheMailboxOwnAddress() throws Exception {
        // a configured mailbox: its server and the address it receives at
        long server = MailServerOnLoopback.update("INSERT INTO IncomingMailServer (SERVERNAME, USERNAME) VALUES ('localhost', 'help')");
        // The alias row ties the address the mailbox receives at to the server id returned by the
        // insert above.
        MailServerOnLoopback.update("INSERT INTO IncomingMailAliases (SERVERID, EMAILID) VALUES (?, 'help@localhost')", server);
        try {
            // The request is addressed to the mailbox itself and copied to one other address, so
            // the reply form has both to consider for its cc.
            JSONObject request = new JSONObject().put("subject", "Cc kept 88907").put("requester", new JSONObject().put("id", 3))
                    .put("email_to", new JSONArray().put("help@localhost")).put("email_cc", new JSONArray().put("boss@localhost"));
            long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", request)).json().getJSONObject("request").getLong("id");
            Response res = notify("administrator", "GET", "notifyModule", "Request", "notifyTo", "REQREPLY", "id", String.valueOf(id));
            // Form fields render as <dt>name</dt><dd>value</dd>. Matching the whole cc entry shows
            // it holds the other address alone, without the mailbox's own.
            assertTrue(res.body.contains("<dt>cc</dt><dd>boss@localhost</dd>"), res.body);
        } finally {
            MailServerOnLoopback.update("DELETE FROM IncomingMailServer WHERE SERVERID = ?", server);
        }
    }

    @Test
    void requesterMayNotReply() throws Exception {
        long id = newRequest(3, "Cannot print");
        // The guest is signed in and this is its own request, yet a reply is refused; the refusal
        // shows in the body text, not the status.
        Response res = notify("guest", "GET", "notifyModule", "Request", "notifyTo", "REQREPLY", "id", String.valueOf(id));
        assertTrue(res.body.contains("Not authorised"), res.body);
    }

    @Test
    void unknownRequestIsInvalidParam() throws Exception {
        // Both woID and id name a request that was never created. The error comes back as the
        // message key in the body.
        Response res = notify("administrator", "GET", "woID", "987654321", "notifyModule", "Request", "notifyTo", "REQREPLY", "id", "987654321");
        assertTrue(res.body.contains("sdp.admin.invalidparam"), res.body);
    }

    @Test
    void draftWithoutUserIsInvalidParam() throws Exception {
        long id = newRequest(2, "Draft me");
        // a draft of the request already there: the look-up for the user's own is made against its row
        notify("administrator", "POST", "draft", "1", "userID", "2", "woID", String.valueOf(id), "to", "a@b.c", "sub", "s", "desc", "d");
        // The same draft form as above but with an empty userID, which is reported as an invalid
        // parameter.
        Response res = notify("administrator", "POST", "draft", "1", "userID", "", "woID", String.valueOf(id), "to", "a@b.c", "sub", "s", "desc", "d");
        assertTrue(res.body.contains("sdp.admin.invalidparam"), res.body);
    }

    @Test
    void technicianReplyIsMailedAndRecorded() throws Exception {
        // Started before the send so the reply's mail is captured and sentTo can find it.
        MailServerOnLoopback.start();
        long id = newRequest(3, "Laptop battery drains");
        // send=Send makes the POST deliver the reply rather than redisplay the form. orgReqIDStr
        // repeats the request id, and userID names the requester it is sent for.
        Response res = notify("administrator", "POST", "notifyModule", "Request", "notifyTo", "REQREPLY", "id", String.valueOf(id),
                "orgReqIDStr", String.valueOf(id), "notifyType", "Notify_Request", "module", "Request", "userID", "3", "send", "Send", "to", "guest@localhost", "subject", "Re: Laptop battery drains", "desc", "Please replace it");
        assertEquals(200, res.status, res.body);
        assertEquals(1, MailServerOnLoopback.sentTo("guest@localhost", "Re: Laptop battery drains").size());
        // One notification row for the request and a TECH_REPLY state show that the send was
        // recorded as well as mailed.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM Notify_WorkOrder WHERE WORKORDERID = ?", id));
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderStates WHERE NOTIFICATIONSTATUS = 'TECH_REPLY' AND WORKORDERID = ?", id));
        // a resend of the reply is composed with its body
        long sent = MailServerOnLoopback.count("SELECT NOTIFICATIONID FROM Notify_WorkOrder WHERE WORKORDERID = ?", id);
        // RESEND reads the stored notification named by notifyid, so its recorded body must come
        // back into the form.
        Response resend = notify("administrator", "GET", "notifyModule", "Request", "notifyTo", "RESEND", "notifyid", String.valueOf(sent), "orgReqIDStr", String.valueOf(id), "userID", "3");
        assertTrue(resend.body.contains("Please replace it"), resend.body);
    }

    @Test
    void replyWithCcAndBccMailsEachAndShowsNoBcc() throws Exception {
        MailServerOnLoopback.start();
        long id = newRequest(3, "Blind copy 88917");
        Response res = notify("administrator", "POST", "notifyModule", "Request", "notifyTo", "REQREPLY", "id", String.valueOf(id), "orgReqIDStr", String.valueOf(id),
                "notifyType", "Notify_Request", "module", "Request", "userID", "3", "send", "Send", "to", "guest@localhost", "ccAddress", "cc1@example.com",
                "bccAddress", "audit@example.com", "subject", "Re: Blind copy 88917", "desc", "x");
        // a copy for each of to, cc and bcc, whose header names the cc alone
        List<MimeMessage> sent = MailServerOnLoopback.sentTo("guest@localhost", "Re: Blind copy 88917");
        // Three captured messages are expected for this subject, one for each of the three
        // addresses given.
        assertEquals(3, sent.size(), res.body);
        // The Cc header is joined with commas. Equality with the cc address alone shows the bcc
        // address is left out of the header.
        assertEquals("cc1@example.com", sent.get(0).getHeader("Cc", ","));
        // recorded as the reply's recipients, which its resend is composed from
        assertEquals(3, MailServerOnLoopback.count("SELECT COUNT(*) FROM Notification_Recipients r INNER JOIN Notify_WorkOrder n ON n.NOTIFICATIONID = r.NOTIFICATIONID WHERE WORKORDERID = ?"
                + " AND TO_CC_BCC || ':' || RECIPIENT_EMAIL IN ('TO:guest@localhost', 'CC:cc1@example.com', 'BCC:audit@example.com')", id));
    }

    @Test
    void replyKeepsItsAttachmentPublicFlagAndSender() throws Exception {
        MailServerOnLoopback.start();
        long id = newRequest(3, "Report attached 88922");
        // Files named in "attach" are read from this temp folder under the attachment path, so the
        // file is written there before the send.
        java.io.File temp = new java.io.File(ServiceDeskUtil.getAttachmentPath(), "fileAttachments/temp");
        temp.mkdirs();
        java.nio.file.Files.writeString(new java.io.File(temp, "report.txt").toPath(), "hello world");
        notify("administrator", "POST", "notifyModule", "Request", "notifyTo", "REQREPLY", "id", String.valueOf(id), "orgReqIDStr", String.valueOf(id),
                "notifyType", "Notify_Request", "module", "Request", "userID", "3", "send", "Send", "to", "guest@localhost",
                "subject", "Re: Report attached 88922", "desc", "See the report", "attach", "report.txt", "attSize", "11");
        assertEquals(1, MailServerOnLoopback.sentTo("guest@localhost", "Re: Report attached 88922").size());
        long sent = MailServerOnLoopback.count("SELECT NOTIFICATIONID FROM Notify_WorkOrder WHERE WORKORDERID = ?", id);
        // a reply to the requester, public, sent by the technician signed in
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM Notification WHERE ISPUBLIC AND SENDERID = 2 AND NOTIFICATIONID = ?", sent));
        Response resend = notify("administrator", "GET", "notifyModule", "Request", "notifyTo", "RESEND", "notifyid", String.valueOf(sent), "orgReqIDStr", String.valueOf(id), "userID", "3");
        // The resend form lists the file kept with the sent reply.
        assertTrue(resend.body.contains("report.txt"), resend.body);
    }

    @Test
    void replyAttachmentGoesToItsCcAndToAForward() throws Exception {
        MailServerOnLoopback.start();
        long id = newRequest(3, "Forward the photo 88932");
        java.io.File temp = new java.io.File(ServiceDeskUtil.getAttachmentPath(), "fileAttachments/temp");
        temp.mkdirs();
        java.nio.file.Files.writeString(new java.io.File(temp, "fwd-photo.txt").toPath(), "hello world");
        // The guest adds a conversation with an empty to, a cc and a file from the temp folder;
        // "Add" as send makes it an added conversation.
        Response res = notify("guest", "POST", "notifyModule", "Request", "notifyTo", "ADDCONVERSATION", "id", String.valueOf(id), "orgReqIDStr", String.valueOf(id), "module", "Request",
                "userID", "3", "send", "Add", "to", "", "ccAddress", "teamlead@example.com", "subject", "Re: Forward the photo 88932", "desc", "Photo", "attach", "fwd-photo.txt", "attSize", "11");
        assertTrue(res.body.contains("<dt>status</dt><dd>success</dd>"), res.body);
        // The only conversation on the request, read as a single value by count.
        long conversation = MailServerOnLoopback.count("SELECT CONVERSATIONID FROM Conversation WHERE WORKORDERID = ?", id);
        assertEquals(1, AttachmentUtil.getInstance().getAttachments("Conversation", conversation).size());
        // the requester's reply is copied to the Cc with the file, and the copy is recorded with it
        MimeMessage copy = MailServerOnLoopback.sentTo("teamlead@example.com", "Re: Forward the photo 88932").get(0);
        // Part 0 is the text and part 1 the file. endsWith is used because the name of the file as
        // mailed here is not asserted whole.
        assertTrue(((javax.mail.Multipart) copy.getContent()).getBodyPart(1).getFileName().endsWith("fwd-photo.txt"));
        // The notification recorded for the cc copy carries the same single attachment as the
        // conversation.
        assertEquals(1, AttachmentUtil.getInstance().getAttachments("Notification", MailServerOnLoopback.count("SELECT NOTIFICATIONID FROM Notify_WorkOrder WHERE WORKORDERID = ?", id)).size());
        // The stored path of the conversation's file. It is made absolute and encrypted below,
        // because existingFilePaths is taken only in encrypted form, as the test of a plain path
        // shows.
        String path = (String) AttachmentUtil.getInstance().getAttachmentsPathList("Conversation", conversation, null).get(0);
        // isConversation=true makes id the conversation's id rather than the request's. The file
        // is passed through existingFilePaths instead of attach.
        notify("administrator", "POST", "notifyModule", "Request", "notifyTo", "REQFORWARD", "id", String.valueOf(conversation), "orgReqIDStr", String.valueOf(id),
                "isConversation", "true", "notifyType", "Notify_Request", "module", "Request", "userID", "3", "send", "Send", "to", "vendor.support@example.com",
                "subject", "Fwd: Forward the photo 88932", "desc", "See the photo", "existingFilePaths", CryptoUtil.encrypt(AttachmentUtil.getInstance().getAbsolutePath(path)));
        assertEquals(1, MailServerOnLoopback.sentTo("vendor.support@example.com", "Fwd: Forward the photo 88932").size());
        // MAX picks the newest notification on the request, which is the forward just sent.
        long forward = MailServerOnLoopback.count("SELECT MAX(NOTIFICATIONID) FROM Notify_WorkOrder WHERE WORKORDERID = ?", id);
        assertEquals(1, AttachmentUtil.getInstance().getAttachments("Notification", forward).size());
        // mailed and recorded under the file's own name, not its stored time-stamped one; so is a resend of it
        MimeMessage mailed = MailServerOnLoopback.sentTo("vendor.support@example.com", "Fwd: Forward the photo 88932").get(0);
        assertEquals("fwd-photo.txt", ((javax.mail.Multipart) mailed.getContent()).getBodyPart(1).getFileName());
        // getAttachments maps to lists. As used here, entry 0 is the file's name and entry 2 its
        // stored path.
        List forwarded = (List) AttachmentUtil.getInstance().getAttachments("Notification", forward).values().iterator().next();
        assertEquals("fwd-photo.txt", forwarded.get(0));
        // Resending the forward with its stored file passed back through existingFilePaths.
        notify("administrator", "POST", "notifyModule", "Request", "notifyTo", "RESEND", "id", String.valueOf(forward), "orgReqIDStr", String.valueOf(id),
                "notifyType", "Notify_Request", "module", "Request", "userID", "3", "send", "Send", "to", "vendor.support@example.com", "subject", "Fwd: Resent photo 88932",
                "desc", "Again", "existingFilePaths", CryptoUtil.encrypt(AttachmentUtil.getInstance().getAbsolutePath((String) forwarded.get(2))));
        // The resend is now the newest notification, and its attachment must keep the plain name
        // too.
        long resent = MailServerOnLoopback.count("SELECT MAX(NOTIFICATIONID) FROM Notify_WorkOrder WHERE WORKORDERID = ?", id);
        assertEquals("fwd-photo.txt", ((List) AttachmentUtil.getInstance().getAttachments("Notification", resent).values().iterator().next()).get(0));
        // two files of one name in one forward are both sent
        java.nio.file.Files.writeString(new java.io.File(temp, "fwd-photo.txt").toPath(), "second file");
        notify("guest", "POST", "notifyModule", "Request", "notifyTo", "ADDCONVERSATION", "id", String.valueOf(id), "orgReqIDStr", String.valueOf(id),
                "module", "Request", "userID", "3", "send", "Add", "to", "", "subject", "Re: Forward the photo 88932", "desc", "Photo again", "attach", "fwd-photo.txt", "attSize", "11");
        // The stored path of the newest conversation's file, the second of the two with this name.
        String second = (String) AttachmentUtil.getInstance().getAttachmentsPathList("Conversation", MailServerOnLoopback.count("SELECT MAX(CONVERSATIONID) FROM Conversation WHERE WORKORDERID = ?", id), null).get(0);
        // Map.of takes at most ten pairs, and this call uses all ten. It is copied into a HashMap
        // because the result of Map.of cannot take the put below.
        Map<String, String> form = new HashMap<>(Map.of("notifyModule", "Request", "notifyTo", "REQFORWARD", "id", String.valueOf(conversation), "orgReqIDStr", String.valueOf(id), "isConversation", "true",
                "notifyType", "Notify_Request", "module", "Request", "send", "Send", "to", "vendor.support@example.com", "subject", "Fwd: Both photos 88932"));
        form.put("existingFilePaths", CryptoUtil.encrypt(AttachmentUtil.getInstance().getAbsolutePath(path)));
        // The form map holds one value per name, so the second encrypted path goes in the query
        // string. The request then carries existingFilePaths twice. The value is URL-encoded so it
        // stays one parameter.
        TestServer.call("administrator", "POST", "/SDNotify.do?existingFilePaths=" + java.net.URLEncoder.encode(CryptoUtil.encrypt(AttachmentUtil.getInstance().getAbsolutePath(second)), "UTF-8"), form);
        javax.mail.Multipart both = (javax.mail.Multipart) MailServerOnLoopback.sentTo("vendor.support@example.com", "Fwd: Both photos 88932").get(0).getContent();
        // Both bodies are compared as a set because the order of the two parts is not fixed.
        // Finding both texts shows neither file replaced the other.
        assertEquals(java.util.Set.of("hello world", "second file"), java.util.Set.of(both.getBodyPart(1).getContent().toString(), both.getBodyPart(2).getContent().toString()));
    }

    @Test
    void recommendedTemplateIsRecordedOnTheRequest() throws Exception {
        MailServerOnLoopback.start();
        long id = newRequest(3, "Which form 88921");
        // Recommends template 2 with a send; unlike the other sends, this form carries no
        // notifyType.
        notify("administrator", "POST", "notifyModule", "Request", "notifyTo", "RECOMMEND_TEMPLATE", "id", String.valueOf(id), "orgReqIDStr", String.valueOf(id), "module", "Request",
                "recommend_template_id", "2", "send", "Send", "to", "guest@localhost", "subject", "Re: Which form 88921", "desc", "Use this form");
        // The template id is stored on the request row itself.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrder WHERE RECOMMEND_TEMPLATEID = 2 AND WORKORDERID = ?", id));
        // the form sends no notifyType: the send is recorded all the same
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderHistory WHERE OPERATION = 'RECOMMEND_TEMPLATE' AND WORKORDERID = ?", id));
    }

    @Test
    void replyWithForgedAttachmentPathIsAborted() throws Exception {
        long id = newRequest(3, "Forged attachment");
        // existingFilePaths carries a plain path, not one produced by CryptoUtil.encrypt.
        Response res = notify("administrator", "POST", "notifyModule", "Request", "notifyTo", "REQREPLY", "id", String.valueOf(id),
                "orgReqIDStr", String.valueOf(id), "send", "Send", "to", "guest@localhost", "subject", "Re: Forged", "desc", "x",
                "existingFilePaths", "/etc/passwd");
        // The whole trimmed body must be the abort message, so nothing else is rendered.
        assertEquals("Unsolicited activities detected, Sending notification aborted.", res.body.trim());
    }

    @Test
    void reviewMailIsSent() throws Exception {
        MailServerOnLoopback.start();
        // A review mail needs no request: review=true with the address, subject and text is
        // enough.
        Response res = notify("administrator", "POST", "review", "true", "reviewEmail", "reviewer@localhost", "reviewSubject", "Review of the reply", "reviewDesc", "Body");
        assertTrue(res.body.contains("<dt>reviewMailStatus</dt><dd>success</dd>"), res.body);
        assertEquals(1, MailServerOnLoopback.sentTo("reviewer@localhost", "Review of the reply").size());
    }

    @Test
    void reviewMailFailsWhenTheServerCannotBeReached() throws Exception {
        MailServerOnLoopback.start();
        // The outgoing server's port is set to 1 so delivery fails while the rest of the action
        // runs.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("PORT", "OutgoingMailServer", "1");
        try {
            Response res = notify("administrator", "POST", "review", "true", "reviewEmail", "reviewer@localhost", "reviewSubject", "Unsent review", "reviewDesc", "Body");
            // A failed delivery still answers 200 and reports the failure only in
            // reviewMailStatus.
            assertEquals(200, res.status, res.body);
            assertTrue(res.body.contains("<dt>reviewMailStatus</dt><dd>failed</dd>"), res.body);
        } finally {
            // The mail helper is started again once the port has been changed, whether or not the
            // assertions passed.
            MailServerOnLoopback.start();
        }
    }
    @Test
    void draftIsSavedLoadedAndDeleted() throws Exception {
        long id = newRequest(3, "Drafted reply");
        // A draft takes sub for its subject, not subject as a send does, along with the signed-in
        // user's id and the request in woID.
        Response saved = notify("administrator", "POST", "draft", "1", "userID", "2", "woID", String.valueOf(id), "to", "guest@localhost", "cc", "", "sub", "Re: Drafted reply", "desc", "Half written");
        assertEquals(200, saved.status, saved.body);
        // The newest draft on the request; it must exist for the load and delete below.
        long draftId = MailServerOnLoopback.count("SELECT MAX(DRAFTID) FROM Drafts_Notification WHERE WORKORDERID = ?", id);
        assertTrue(draftId > 0);

        // A GET with draftID composes the reply form from the draft, so the half-written text must
        // appear.
        Response loaded = notify("administrator", "GET", "draft", "1", "draftID", String.valueOf(draftId), "notifyModule", "Request", "notifyTo", "REQREPLY", "id", String.valueOf(id));
        assertTrue(loaded.body.contains("Half written"), loaded.body);

        // deleteDraft carries the draft id as its own value.
        notify("administrator", "POST", "deleteDraft", String.valueOf(draftId), "woID", String.valueOf(id));
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM Drafts_Notification WHERE WORKORDERID = ?", id));
    }
    @Test
    void requesterReplyBecomesAConversation() throws Exception {
        MailServerOnLoopback.start();
        long id = newRequest(3, "Reply thread");
        // Status 4 is set directly on the row; the test named for closed requests uses the same
        // value.
        MailServerOnLoopback.update("UPDATE WorkOrderStates SET STATUSID = 4 WHERE WORKORDERID = ?", id);
        Response res = notify("guest", "POST", "notifyModule", "Request", "notifyTo", "ADDCONVERSATION", "id", String.valueOf(id),
                "orgReqIDStr", String.valueOf(id), "notifyType", "Notify_Request", "module", "Request", "userID", "3", "send", "Add",
                "to", "", "ccAddress", "boss@localhost", "subject", "Re: Reply thread", "desc", "It is still broken", "actionPerformed", "Reopen");
        assertTrue(res.body.contains("<dt>status</dt><dd>success</dd>"), res.body);
        // the copy to the Cc is the reply with a plain word of why it came
        String copy = (String) MailServerOnLoopback.sentTo("boss@localhost", "Re: Reply thread").get(0).getContent();
        // The reply's paragraph must appear, and nothing marked replyappend may come with it.
        assertTrue(copy.contains("<p>It is still broken</p>") && !copy.contains("replyappend"), copy);
        // the requester's own, as the split of the conversation into a request reads it
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM Conversation WHERE REQUESTERID = 3 AND WORKORDERID = ?", id));
        // reopened on the requester's asking, as a mailed reply is
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderStates WHERE STATUSID = 1 AND REOPENED AND NOTIFICATIONSTATUS = 'REQ_REPLY' AND WORKORDERID = ?", id));
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderHistory WHERE OPERATION = 'REOPEN' AND WORKORDERID = ?", id));
        // his own reply is in the history he sees
        assertTrue(TestServer.call("guest", "GET", "/RequestHistory.do", Map.of("requestid", String.valueOf(id))).body.contains("&quot;REQ_CONVER&quot;"));
    }

    @Test
    void longRequesterReplyIsSplitWhole() throws Exception {
        long id = newRequest(3, "Long reply 88921");
        notify("guest", "POST", "notifyModule", "Request", "notifyTo", "ADDCONVERSATION", "id", String.valueOf(id), "orgReqIDStr", String.valueOf(id),
                "send", "Add", "to", "", "subject", "Re: Long reply 88921", "desc", "word ".repeat(300) + "end88921");
        // the full text is the conversation's description file, which the split reads
        long conversation = MailServerOnLoopback.count("SELECT CONVERSATIONID FROM Conversation WHERE WORKORDERID = ?", id);
        // splitThdReq turns the conversation named by thdReqID into a request of its own.
        TestServer.call("administrator", "POST", "/WorkOrder.do", Map.of("woMode", "splitThdReq", "woID", String.valueOf(id), "thdReqID", String.valueOf(conversation)));
        // The new request takes the conversation's subject as its title; MAX picks the newest with
        // that title.
        long child = MailServerOnLoopback.count("SELECT MAX(WORKORDERID) FROM WorkOrder WHERE TITLE = ?", "Re: Long reply 88921");
        String description = TestServer.api("administrator", "GET", "requests/" + child, null).json().getJSONObject("request").getString("description");
        // Finding the end marker in the new request shows the text was split whole and not cut
        // short.
        assertTrue(description.contains("end88921"), description);
    }

    @Test
    void closedRequestIsNotReopenedWhenReopeningIsOff() throws Exception {
        long id = newRequest(3, "Reopen me");
        ArrayList<Object> params = new ArrayList<>();
        params.add(id);
        RelationalAPI.getInstance().executeUpdate("UPDATE WorkOrderStates SET STATUSID = 4 WHERE WORKORDERID = ?", params);
        // With reopening set to Never, a closed request should not be reopened on a requester's
        // asking.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("REOPEN_OPTION", "RequestReOpen", "Never");
        try {
            Response res = notify("guest", "POST", "notifyModule", "Request", "notifyTo", "ADDCONVERSATION", "id", String.valueOf(id),
                    "orgReqIDStr", String.valueOf(id), "notifyType", "Notify_Request", "module", "Request", "userID", "3", "send", "Add",
                    "to", "", "subject", "Re: Reopen me", "desc", "Broken again", "actionPerformed", "Reopen");
            // The requester's reply with Reopen is refused outright, and no conversation row is
            // left behind.
            assertTrue(res.body.contains("Not authorised"), res.body);
            assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM Conversation WHERE WORKORDERID = ?", id));
            // where requesters may not reopen, the technician reopens it from the reply page all the same
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("REQUESTER_CAN_REOPEN", "RequestReOpen", "false");
            notify("administrator", "POST", "notifyModule", "Request", "notifyTo", "ADDCONVERSATION", "id", String.valueOf(id),
                    "orgReqIDStr", String.valueOf(id), "notifyType", "Notify_Request", "module", "Request", "userID", "2", "send", "Add",
                    "to", "", "subject", "Re: Reopen me", "desc", "Reopened for a look", "actionPerformed", "Reopen");
            // Status 1 is read back through count. The technician's reopen went through even with
            // both settings turned off.
            assertEquals(1, MailServerOnLoopback.count("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", id));
        } finally {
            // Both settings are written back in the finally block, whatever the assertions did.
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("REQUESTER_CAN_REOPEN", "RequestReOpen", "true");
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("REOPEN_OPTION", "RequestReOpen", "Always");
        }
    }

    @Test
    void forwardFormIsFilledFromTheForwardTemplate() throws Exception {
        long id = newRequest(3, "Forward this 88903");
        Response res = notify("administrator", "GET", "notifyModule", "Request", "notifyTo", "REQFORWARD", "id", String.valueOf(id));
        assertEquals(200, res.status, res.body);
        // The forward subject is "Fwd: " plus the request's subject plus the request id between ##
        // marks, for example "Fwd: Forward this 88903 ##42##" for request 42.
        assertTrue(res.body.contains("<dt>subject</dt><dd>Fwd: Forward this 88903 ##" + id + "##</dd>"), res.body);
        // a forward goes to whom the technician names: the requester is not filled in as on a reply
        assertTrue(res.body.contains("<dt>to</dt><dd></dd>"), res.body);
        Response reply = notify("administrator", "GET", "notifyModule", "Request", "notifyTo", "REQREPLY", "id", String.valueOf(id));
        // The reply form of the same request does fill in the requester's address, in contrast to
        // the forward.
        assertTrue(reply.body.contains("<dt>to</dt><dd>guest@localhost</dd>"), reply.body);
    }

    // $Description is the whole text quoted: the request's (its file past the size kept in the row), a sent mail's, a conversation's.
    @Test
    void composeFormsQuoteTheWholeTextOfWhatIsAnswered() throws Exception {
        MailServerOnLoopback.start();
        JSONObject request = new JSONObject().put("subject", "Long story 88921").put("requester", new JSONObject().put("id", 3))
                .put("description", "<p>" + "x".repeat(1500) + " end 88921</p>");
        String id = String.valueOf(TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", request)).json().getJSONObject("request").getLong("id"));
        // The reply, forward and technician forms must all quote the request whole.
        for (String to : new String[]{"REQREPLY", "REQFORWARD", "REQTECH"}) {
            Response res = notify("administrator", "GET", "notifyModule", "Request", "notifyTo", to, "id", id);
            // The quoted text is HTML-escaped in the body, so the closing tag appears as
            // &lt;/p&gt;. Matching it right after the marker proves the tail was not cut.
            assertTrue(res.body.contains("x end 88921&lt;/p&gt;"), to + res.body);
        }
        notify("administrator", "POST", "notifyModule", "Request", "notifyTo", "REQREPLY", "id", id, "orgReqIDStr", id, "notifyType", "Notify_Request", "module", "Request",
                "userID", "3", "send", "Send", "to", "guest@localhost", "subject", "Re: Long story 88921", "desc", "Sent answer 88921");
        long sent = MailServerOnLoopback.count("SELECT NOTIFICATIONID FROM Notify_WorkOrder WHERE WORKORDERID = ?", Long.valueOf(id));
        // A forward composed from notifyid quotes the sent mail. Its answer must be there, and the
        // request's long tail must not.
        Response mail = notify("administrator", "GET", "notifyModule", "Request", "notifyTo", "REQFORWARD", "notifyid", String.valueOf(sent), "orgReqIDStr", id, "userID", "3");
        assertTrue(mail.body.contains("Sent answer 88921") && !mail.body.contains("end 88921&lt;"), mail.body);
        // update returns the id of the inserted conversation, which the description row and the
        // form below use.
        long conversation = MailServerOnLoopback.update("INSERT INTO Conversation (WORKORDERID, TITLE, REQUESTERID, CREATEDTIME) VALUES (?, 'Re: Long story', 3, 0)", Long.valueOf(id));
        MailServerOnLoopback.update("INSERT INTO ConversationDescription (CONVERSATIONID, DESCRIPTION) VALUES (?, '<b>Still</b> broken 88921')", conversation);
        Response conv = notify("administrator", "GET", "notifyModule", "Request", "notifyTo", "REQFORWARD", "isConversation", "true", "id", String.valueOf(conversation), "orgReqIDStr", id);
        // The conversation's HTML is quoted escaped, tags and all.
        assertTrue(conv.body.contains("&lt;b&gt;Still&lt;/b&gt; broken 88921"), conv.body);
    }

    @Test
    void technicianReplyChangesTheStatusWithItsComment() throws Exception {
        MailServerOnLoopback.start();
        long id = newRequest(3, "Waiting on parts 88904");
        // The reply also changes the status to 2 with a comment. It schedules a reopen to status 1
        // at a time 86400000 ms (one day) after now.
        Response res = notify("administrator", "POST", "notifyModule", "Request", "notifyTo", "REQREPLY", "id", String.valueOf(id),
                "orgReqIDStr", String.valueOf(id), "notifyType", "Notify_Request", "module", "Request", "userID", "3", "send", "Send",
                "to", "guest@localhost", "subject", "Re: Waiting on parts 88904", "desc", "Parts ordered",
                "selectStatus", "2", "statusChangeComment", "Parts due Monday",
                "reopen_schedule", "on", "reopen_status", "1", "reopen_date", String.valueOf(System.currentTimeMillis() + 86400000L));
        assertEquals(200, res.status, res.body);
        // The status change is applied as part of the send.
        assertEquals(2, MailServerOnLoopback.count("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", id));
        // the reopen schedule kept with it
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM ONHOLDSCHEDULER WHERE CHANGESTATUSID = 1 AND SCHEDULEDTIME > 0 AND WORKORDERID = ?", id));
        // The comment is kept as the history entry's description.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderHistory WHERE DESCRIPTION = 'Parts due Monday' AND WORKORDERID = ?", id));
    }

    @Test
    void requesterMayNotSaveADraft() throws Exception {
        long id = newRequest(3, "Requester draft 88906");
        // The guest is refused a draft even for a request of its own.
        Response res = notify("guest", "POST", "draft", "1", "userID", "3", "woID", String.valueOf(id), "to", "a@b.c", "sub", "s", "desc", "d");
        assertTrue(res.body.contains("Not authorised"), res.body);
        assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM Drafts_Notification WHERE WORKORDERID = ?", id));
    }

    @Test
    void vendorFormIsAddressedToTheVendorAndNamesTheOrder() throws Exception {
        TestServer.port();
        // TestRows.add takes the table, its key column, then column and value pairs, and returns
        // the new key. Here the key is the vendor's, and the purchase order below refers to it.
        long vendor = TestRows.add("SDOrganization", "ORG_ID", "NAME", "Parts Inc 88911", "EMAILID", "sales@parts.localhost");
        long order = TestRows.add("PurchaseOrder", "PURCHASEORDERID", "PONAME", "Toner 88911", "VENDORID", vendor);
        // The PurchaseOrder module with notifyTo=Vendor composes a mail to the vendor of the order
        // named by id.
        Response res = notify("administrator", "GET", "notifyModule", "PurchaseOrder", "notifyTo", "Vendor", "id", String.valueOf(order));
        assertTrue(res.body.contains("<dt>to</dt><dd>sales@parts.localhost</dd>"), res.body);
        // The subject names the order by its id, e.g. "Purchase order ID 7" for order 7.
        assertTrue(res.body.contains("<dt>subject</dt><dd>Purchase order ID " + order + "</dd>"), res.body);
    }

    @Test
    void solutionApprovalFormIsFilledFromItsTemplate() throws Exception {
        TestServer.port();
        long solution = TestRows.add("Solution", "SOLUTIONID", "TITLE", "Reset the VPN token 88922", "DESCRIPTION", "Open the portal");
        // Notify_ApproveSolution composes a mail from the solution row named by id.
        Response res = notify("administrator", "GET", "notifyModule", "Solution", "notifyTo", "Notify_ApproveSolution", "id", String.valueOf(solution));
        assertEquals(200, res.status, res.body);
        // The solution's title must be quoted, and its id must be carried in the solutionID field.
        assertTrue(res.body.contains("Reset the VPN token 88922") && res.body.contains("<dt>solutionID</dt><dd>" + solution + "</dd>"), res.body);
    }

    @Test
    void generalFormIsAddressedToTheUser() throws Exception {
        // With the General module and notifyTo=Users, id is a user's id; user 3's mail address is
        // guest@localhost.
        Response res = notify("administrator", "GET", "notifyModule", "General", "notifyTo", "Users", "id", "3");
        assertTrue(res.body.contains("<dt>to</dt><dd>guest@localhost</dd>"), res.body);
    }
}
