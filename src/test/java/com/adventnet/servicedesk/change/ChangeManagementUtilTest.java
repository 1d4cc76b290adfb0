/*
 * Exercises several ChangeManagementUtil methods against rows written by TestRows or the API,
 * after the server is started once in @BeforeAll. It covers change history, close-mandatory
 * fields, link detection in text, pre-approved change types, the overdue sweep, a delete releasing
 * its linked request, and template mail caught by a GreenMail server on a dynamic port. Tests
 * whose calls need a user set a credential and flush it in finally.
 */
package com.adventnet.servicedesk.change;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ChangeManagementUtilTest {

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.port();
    }

    @Test
    void changeHistoryListsEachOperationWithItsNamedDiffs() throws Exception {
        // There is one edit history entry, with one diff on IMPACTID from 1 to 4.
        long changeId = TestRows.add("ChangeDetails", "CHANGEID", "TITLE", "Upgrade the mail server", "CREATEDTIME", System.currentTimeMillis());
        long historyId = TestRows.add("ChangeHistory", "HISTORYID", "CHANGEID", changeId, "OPERATION", "edit", "OPERATIONOWNERID", 2L, "OPERATIONTIME", System.currentTimeMillis());
        TestRows.add("ChangeHistoryDiff", "HISTORYDIFFID", "HISTORYID", historyId, "COLUMNNAME", "IMPACTID", "PREV_VALUE", "1", "CURRENT_VALUE", "4");

        ArrayList history = ChangeManagementUtil.getInstance().getChangeHistory(String.valueOf(changeId), 2L);
        assertEquals(1, history.size(), history.toString());
        List entry = (List) history.get(0);
        // Each entry is a list holding the operation map first, then a list of diffs.
        assertEquals("edit", ((java.util.Map) entry.get(0)).get("OPERATION"), entry.toString());
        // Each diff holds the column shown as IMPACT, then the name of the previous value
        // ("Affects User") and of the current one ("Affects Business").
        assertEquals(List.of("IMPACT", "Affects User", "Affects Business"), ((List) entry.get(1)).get(0), entry.toString());

        // The change id string is parsed as a number, so "abc" throws.
        assertThrows(NumberFormatException.class, () -> ChangeManagementUtil.getInstance().getChangeHistory("abc", 2L));
    }

    @Test
    void closeMandatoryFieldsOnlyWhenClosingOrJumpingStage() throws Exception {
        long changeId = TestRows.add("ChangeDetails", "CHANGEID", "TITLE", "Move the file share");
        // With stage 1 and the flag false, the method returns null rather than a list of fields.
        assertNull(ChangeManagementUtil.getInstance().getCloseMandFields(changeId, 1L, false, null));
    }

    @Test
    void nonLoginLinkIsFoundInTheContent() {
        ChangeManagementUtil util = ChangeManagementUtil.getInstance();
        // The link token is found anywhere in the text, not only at its start.
        assertTrue(util.verifyNonLoginLink("s", "x $ApprovalLink"));
        assertTrue(util.verifyNonLoginLink("s", "open $NonLoginLink"));
        // The match is case-sensitive, so a lower-case token does not count. Null content gives
        // false.
        assertFalse(util.verifyNonLoginLink("s", "$approvallink"));
        assertFalse(util.verifyNonLoginLink("s", null));
    }

    @Test
    void preApprovedChangeType() throws Exception {
        long typeId = TestRows.add("ChangeTypeDefinition", "CHANGETYPEID", "NAME", "Standard printer swap", "ISPREAPPROVED", true);
        long otherId = TestRows.add("ChangeTypeDefinition", "CHANGETYPEID", "NAME", "Major data-centre move", "ISPREAPPROVED", false);
        assertTrue(ChangeManagementUtil.isChangePreApproved(typeId));
        assertFalse(ChangeManagementUtil.isChangePreApproved(otherId));
        // A null type id gives false rather than an error.
        assertFalse(ChangeManagementUtil.isChangePreApproved(null));
    }

    private static Object overdue(long changeId) throws Exception {
        return DataAccess.get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0)).getFirstValue("ChangeDetails", "ISOVERDUE");
    }

    @Test
    void escalationSweepMarksOpenChangesPastTheirSLAEnd() throws Exception {
        long slaId = TestRows.add("SLADefinition", "SLAID", "SLANAME", "Change SLA for the sweep");
        long past = System.currentTimeMillis() - 3600000L;
        // late and closed share the same past end and differ only in status, 6 against 8. onTime
        // ends at past + 7,200,000 ms, one hour after now.
        long late = TestRows.add("ChangeDetails", "CHANGEID", "TITLE", "Patch the firewall", "SLAID", slaId, "SCHEDULEDENDTIME", past, "ISOVERDUE", false, "WFSTATUSID", 6L);
        long closed = TestRows.add("ChangeDetails", "CHANGEID", "TITLE", "Retire old VPN", "SLAID", slaId, "SCHEDULEDENDTIME", past, "ISOVERDUE", false, "WFSTATUSID", 8L);
        long onTime = TestRows.add("ChangeDetails", "CHANGEID", "TITLE", "Renew certificates", "SLAID", slaId, "SCHEDULEDENDTIME", past + 7200000L, "ISOVERDUE", false, "WFSTATUSID", 6L);

        // Against this time, only the row with status 6 and an end already passed is expected to
        // be marked overdue.
        ChangeManagementUtil.getInstance().checkAndMarkOverdueForAllChanges(System.currentTimeMillis());

        assertEquals(Boolean.TRUE, overdue(late));
        assertEquals(Boolean.FALSE, overdue(closed));
        assertEquals(Boolean.FALSE, overdue(onTime));
    }

    @Test
    void deletedChangeReleasesItsIncidents() throws Exception {
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Mail outage after the patch")));
        long woId = added.json().getJSONObject("request").getLong("id");
        long changeId = TestRows.add("ChangeDetails", "CHANGEID", "TITLE", "Roll back the mail patch", "WFSTATUSID", 1L, "ISEMERGENCY", false);
        DataObject mapping = DataAccess.constructDataObject();
        Row row = new Row("IncidentToChangeMapping");
        row.set("WORKORDERID", woId);
        row.set("CHANGEID", changeId);
        mapping.addRow(row);
        DataAccess.add(mapping);
        // HASCHANGE is set true here, so reading FALSE afterwards shows the delete cleared it.
        WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASCHANGE", true, woId);

        AuthUtil.setUserCredential(new Credential(2L, "administrator", List.of("SDAdmin")));
        try {
            // The change as its delete action has read it (held for the thread).
            ChangeManagementUtil.getInstance().setChangeDetailsInThreadLocal(null, changeId);
            assertTrue(ChangeManagementUtil.getInstance().deleteChange(changeId, null));
        } finally {
            // resetThreadLocal drops the held change, so later work on this thread does not see
            // it.
            ChangeManagementUtil.getInstance().resetThreadLocal();
            AuthUtil.flushCredentials();
        }

        assertTrue(DataAccess.get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0)).isEmpty());
        assertEquals(Boolean.FALSE, DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0)).getFirstValue("WorkOrder", "HASCHANGE"));
    }

    @Test
    void changeTemplateMailsTheUsersWhileEnabled() throws Exception {
        GreenMail greenMail = new GreenMail(ServerSetup.SMTP.dynamicPort());
        greenMail.start();
        try {
            // The outgoing mail port is pointed at GreenMail's dynamic port, so the notification
            // lands there.
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("PORT", "OutgoingMailServer", String.valueOf(greenMail.getSmtp().getPort()));
            // The enabled ChangeClosed template has $ExtraNote in its subject and content, and
            // params maps that token to "switch swapped".
            long templateId = TestRows.add("NotificationContent", "NOTIFICATIONCONTENTID", "NAME", "ChangeClosed", "MODULE", "Change", "NOTIFICATIONTYPE", "E-Mail",
                    "ISENABLED", true, "SUBJECT", "Change closed: $ExtraNote", "CONTENT", "The change is closed. $ExtraNote");
            long changeId = TestRows.add("ChangeDetails", "CHANGEID", "TITLE", "Swap the core switch", "WFSTATUSID", 8L, "ISEMERGENCY", false);
            DataObject changeDO = DataAccess.get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0));
            HashMap<String, String> params = new HashMap<>();
            params.put("$ExtraNote", "switch swapped");
            ChangeManagementUtil util = ChangeManagementUtil.getInstance();

            // With the last flag true, mail goes to user 2 and the returned map has an entry for
            // that user.
            HashMap<Long, Long> sent = util.notifyUsingTemplate(List.of(2L), changeId, "ChangeClosed", changeDO, params, true);
            assertTrue(sent.get(2L) != null, String.valueOf(sent));
            assertTrue(greenMail.waitForIncomingEmail(10000, 1));
            MimeMessage mail = greenMail.getReceivedMessages()[0];
            assertEquals("Change closed: switch swapped", mail.getSubject());
            // The recipient expected for user 2 is administrator@localhost.
            assertEquals("administrator@localhost", mail.getAllRecipients()[0].toString());

            // With the flag false, the method returns null instead of a map.
            assertNull(util.notifyUsingTemplate(List.of(2L), changeId, "ChangeClosed", changeDO, params, false));

            // The enabled template is deleted before the disabled one is added, so only one
            // template named ChangeClosed remains.
            DataAccess.delete(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), templateId, 0));
            TestRows.add("NotificationContent", "NOTIFICATIONCONTENTID", "NAME", "ChangeClosed", "MODULE", "Change", "NOTIFICATIONTYPE", "E-Mail",
                    "ISENABLED", false, "SUBJECT", "Change closed", "CONTENT", "The change is closed.");
            // A disabled template gives an empty map rather than null.
            assertTrue(util.notifyUsingTemplate(List.of(2L), changeId, "ChangeClosed", changeDO, params, true).isEmpty());
        } finally {
            // GreenMail is stopped in finally, so its server is shut down even when an assertion
            // fails.
            greenMail.stop();
        }
    }
}
