/*
 * Tests ProblemAndChangeUtil against the database of the running test server. The tests cover site
 * restriction checks, adding, editing, deleting and reading notes, owner assignment, inline edits
 * of an additional field and mandatory-field checks on close. Each test seeds its own rows through
 * TestRows or MailServerOnLoopback.update, using fixed ids that differ from test to test. It then
 * calls the singleton returned by getInstance and checks the outcome by counting rows with plain
 * SQL through count. Tests that act as a user set a credential with AuthUtil.setUserCredential and
 * flush it in a finally block, so no identity carries over into other tests.
 */
package com.adventnet.servicedesk.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProblemAndChangeUtilTest {

    /**
     * Runs once before any test, only for the side effect of TestServer.port(); the returned value
     * is ignored.
     */
    @BeforeAll
    static void startServer() throws Exception {
        TestServer.port();
    }

    /**
     * Binds id as the only parameter and returns the first column of the first row, so sql must be
     * an aggregate such as COUNT(*) that always yields a row. On an empty result rs.next() would
     * return false and getLong would throw. Try-with-resources closes the statement and the
     * connection, and closing the statement also closes its ResultSet.
     */
    private static long count(String sql, long id) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, id);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getLong(1);
        }
    }

    // A request that carries only the given parameters.
    private static HttpServletRequest request(Map<String, String> params) {
        // Only getParameter answers, by looking up its first argument in params, so a name that is
        // absent gives null. Every other method of the request returns null, so code under test
        // sees no headers, attributes or session.
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
                (proxy, method, args) -> "getParameter".equals(method.getName()) ? params.get(args[0]) : null);
    }

    // A technician of the Default Site whose roles restrict him to the data of his sites.
    private static long siteTechnician(long id, String login, long restrictRoleId) throws Exception {
        // Writes the user, its portal user, its site mapping, the technician, the login, the
        // account and then the roles of that account, in that order.
        MailServerOnLoopback.update("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (?, ?)", id, login);
        MailServerOnLoopback.update("INSERT INTO SDUser (USERID, FIRSTNAME, STATUS, ISVIPUSER) VALUES (?, ?, 'ACTIVE', FALSE)", id, login);
        MailServerOnLoopback.update("INSERT INTO PortalUsers (ID, USERID, STATUS, COSTPERHOUR) VALUES (?, ?, 'ACTIVE', 0)", id, id);
        // Site 1 is the only site mapped to the user, so a problem on any other site lies outside
        // the technician's sites.
        MailServerOnLoopback.update("INSERT INTO UserSiteMapping (USERSITEMAPPINGID, USERID, SITEID) VALUES (?, ?, 1)", id, id);
        MailServerOnLoopback.update("INSERT INTO PortalTechnicians (ID, USERID) VALUES (?, ?)", id, id);
        // The given id is the value of every key here, so each call needs an id of its own, and a
        // restrictRoleId of its own for the AaaRole row inserted below.
        MailServerOnLoopback.update("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (?, ?, ?, '-')", id, id, login);
        MailServerOnLoopback.update("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (?, ?)", id, id);
        MailServerOnLoopback.update("INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (?, 'Restrict site access')", restrictRoleId);
        // The account gets the new restricting role and role 28. Role 27 is not granted here;
        // problemWithoutASiteNeedsTheNoSiteRole adds it later.
        for (long role : new long[] {restrictRoleId, 28L}) {
            MailServerOnLoopback.update("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (?, ?)", id, role);
        }
        return id;
    }

    @Test
    void problemOutsideTheUsersSitesIsOutOfScope() throws Exception {
        // A second site, 99620, to which the technician is not mapped.
        MailServerOnLoopback.update("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (?, 'Harbour office 99620')", 99620L);
        MailServerOnLoopback.update("INSERT INTO SiteDefinition (SITEID, ISDELETED) VALUES (?, FALSE)", 99620L);
        long tech = siteTechnician(99622L, "sitetech99622", 99621L);
        long far = TestRows.add("Problem", "PROBLEMID", "TITLE", "Harbour VPN down", "SITEID", 99620L);
        long near = TestRows.add("Problem", "PROBLEMID", "TITLE", "Head office VPN down", "SITEID", 1L);
        // far lies on site 99620, outside the technician's only site 1, so the check must return
        // false. near lies on site 1, so the check must return true.
        assertFalse(ProblemAndChangeUtil.getInstance().checkSiteRestriction("Problem", far, tech));
        assertTrue(ProblemAndChangeUtil.getInstance().checkSiteRestriction("Problem", near, tech));
    }

    @Test
    void problemWithoutASiteNeedsTheNoSiteRole() throws Exception {
        MailServerOnLoopback.update("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (?, 'Airport office 99625')", 99625L);
        MailServerOnLoopback.update("INSERT INTO SiteDefinition (SITEID, ISDELETED) VALUES (?, FALSE)", 99625L);
        long tech = siteTechnician(99627L, "sitetech99627", 99626L);
        // No SITEID is given, so this problem has no site at all.
        long noSite = TestRows.add("Problem", "PROBLEMID", "TITLE", "Shared printer jams");
        assertFalse(ProblemAndChangeUtil.getInstance().checkSiteRestriction("Problem", noSite, tech));
        // Granting role 27 to the account is the only change between the two checks, so that grant
        // alone must turn the result to true.
        MailServerOnLoopback.update("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (?, 27)", tech);
        assertTrue(ProblemAndChangeUtil.getInstance().checkSiteRestriction("Problem", noSite, tech));
    }

    @Test
    void notesGoToTheTablesOfTheirModule() throws Exception {
        long problemId = TestRows.add("Problem", "PROBLEMID", "TITLE", "Backups fail at night");
        // The module is passed as "problem" here and as "Change" below. The test expects each note
        // to land in the note and history tables of its own module in both cases.
        ProblemAndChangeUtil.getInstance().addNote(problemId, request(Map.of("notesText", "Tape drive replaced")), "problem", 2L);
        assertEquals(1, count("SELECT COUNT(*) FROM ProblemToNotes WHERE PROBLEMID = ?", problemId));
        assertEquals(1, count("SELECT COUNT(*) FROM ProblemHistory WHERE PROBLEMID = ? AND OPERATION = 'ADD'", problemId));

        long changeId = TestRows.add("ChangeDetails", "CHANGEID", "TITLE", "Replace the tape library");
        // The newline in this text must come back as <br> when the notes are read, as the
        // assertion below checks.
        ProblemAndChangeUtil.getInstance().addNote(changeId, request(Map.of("notesText", "Vendor booked\nfor Monday")), "Change", 2L);
        assertEquals(1, count("SELECT COUNT(*) FROM ChangeToNotes WHERE CHANGEID = ?", changeId));
        assertEquals(1, count("SELECT COUNT(*) FROM ChangeHistory WHERE CHANGEID = ? AND OPERATION = 'ADD'", changeId));
        // Reading the change's notes must not return the problem's note, because notes are kept
        // per module and per record id.
        List notes = ProblemAndChangeUtil.getInstance().getNotesFor(changeId, "Change", 2L);
        assertEquals(1, notes.size(), notes.toString());
        assertTrue(notes.toString().contains("Vendor booked<br>for Monday"), notes.toString());
        assertFalse(notes.toString().contains("Tape drive replaced"), notes.toString());
    }

    @Test
    void problemOwnerOutsideTheGroupDropsTheGroupAndTheSameOwnerIsNoChange() throws Exception {
        // A fresh support group created through the REST API. It has no members added, so the
        // owner given below is not in it.
        Response group = TestServer.api("administrator", "POST", "support_groups", new JSONObject().put("support_group", new JSONObject().put("name", "Storage owners")));
        long groupId = group.json().getJSONObject("support_group").getLong("id");
        // in the owner's site, so the owner fits it whether or not other tests have enabled sites
        long problemId = TestRows.add("Problem", "PROBLEMID", "TITLE", "SAN latency spikes", "SITEID", 1L);
        // Links the problem to the new group as its queue.
        TestRows.add("ProblemToQueue", "PROBLEMID", "PROBLEMID", problemId, "QUEUEID", groupId);

        // Acts as user 2 with the SDAdmin role for the util calls until the finally block flushes
        // the credential.
        AuthUtil.setUserCredential(new Credential(2L, "administrator", List.of("SDAdmin")));
        try {
            ProblemAndChangeUtil util = ProblemAndChangeUtil.getInstance();
            // The first assignment sets OWNERID to 2. Because the owner is outside the group, the
            // ProblemToQueue link must be removed, and one 'edit' history row must be written.
            assertTrue(util.assignOwner(problemId, 2L, "Problem", ProblemManagementUtil.getInstance().getProblemDO(String.valueOf(problemId))));
            assertEquals(1, count("SELECT COUNT(*) FROM Problem WHERE OWNERID = 2 AND PROBLEMID = ?", problemId));
            assertEquals(0, count("SELECT COUNT(*) FROM ProblemToQueue WHERE PROBLEMID = ?", problemId));
            assertEquals(1, count("SELECT COUNT(*) FROM ProblemHistory WHERE PROBLEMID = ? AND OPERATION = 'edit'", problemId));

            // The problem DO is read again so it reflects the first assignment. Assigning the same
            // owner again still returns true but adds no history, so the 'edit' count stays at 1.
            assertTrue(util.assignOwner(problemId, 2L, "Problem", ProblemManagementUtil.getInstance().getProblemDO(String.valueOf(problemId))));
            assertEquals(1, count("SELECT COUNT(*) FROM ProblemHistory WHERE PROBLEMID = ? AND OPERATION = 'edit'", problemId));
        } finally {
            AuthUtil.flushCredentials();
        }
    }

    @Test
    void inlineEditOfAProblemAdditionalField() throws Exception {
        // Created through the REST API rather than with TestRows, so the problem starts out as the
        // API creates it.
        Response added = TestServer.api("administrator", "POST", "problems", new JSONObject().put("problem", new JSONObject().put("title", "Badge readers offline")));
        long problemId = added.json().getJSONObject("problem").getLong("id");
        HashMap<String, Object> value = new HashMap<>();
        // The map carries the new value and its type. UDF_CHAR1 names the Problem_Fields column
        // that must receive the value, as the first assertion checks.
        value.put("OTHERFIELDVALUE", "Building B");
        value.put("OTHERFIELDTYPE", "String");

        AuthUtil.setUserCredential(new Credential(2L, "administrator", List.of("SDAdmin")));
        try {
            ProblemAndChangeUtil.getInstance().inlineUpdateOnBasicFields(problemId, "Problem", "UDF_CHAR1", value);
        } finally {
            AuthUtil.flushCredentials();
        }

        assertEquals(1, count("SELECT COUNT(*) FROM Problem_Fields WHERE UDF_CHAR1 = 'Building B' AND PROBLEMID = ?", problemId));
        // The inline update must write exactly one 'edit' history row.
        assertEquals(1, count("SELECT COUNT(*) FROM ProblemHistory WHERE PROBLEMID = ? AND OPERATION = 'edit'", problemId));
    }

    @Test
    void mandatoryResolutionIsNamedWhenTheProblemHasNoSolution() throws Exception {
        long problemId = TestRows.add("Problem", "PROBLEMID", "TITLE", "Print server reboots");
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            // Makes the resolution field of the CloseProblem_Man form mandatory. The finally block
            // below deletes the row so other tests do not see the field as mandatory.
            conn.createStatement().executeUpdate("INSERT INTO Form_Customizer (FORM_NAME, FIELD_NAME, MANDATORY) VALUES ('CloseProblem_Man', 'resolution', TRUE)");
        }
        try {
            // The bundle is for user 2, and the expected field name is read from the same bundle,
            // so the assertion holds in whatever language the bundle resolves to.
            SDResourceBundle bundle = new SDResourceBundle(2L);
            // The problem was created without a solution, so resolution is the only mandatory
            // field expected to be missing.
            List missing = ProblemAndChangeUtil.getInstance().checkManFields("Problem", ProblemManagementUtil.getInstance().getProblemDO(String.valueOf(problemId)), bundle);
            assertEquals(List.of(bundle.getString("sdp.problem.resolutiontab")), missing);
        } finally {
            try (Connection conn = RelationalAPI.getInstance().getConnection()) {
                conn.createStatement().executeUpdate("DELETE FROM Form_Customizer WHERE FORM_NAME = 'CloseProblem_Man'");
            }
        }
    }

    // Only its writer edits or deletes a note; an archived request's notes are read with the writer's name and scope.
    @Test
    void notesAreEditedAndDeletedByTheirWriterOnly() throws Exception {
        long problemId = TestRows.add("Problem", "PROBLEMID", "TITLE", "Switch reboots 87041");
        ProblemAndChangeUtil util = ProblemAndChangeUtil.getInstance();
        // addNote returns the id of the new note, which the edit and the deletes below use.
        Long noteId = util.addNote(problemId, request(Map.of("notesText", "Port 4 flaps")), "problem", 2L);
        util.updateNote(noteId, request(Map.of("notesText", "Port 4 and 5 flap")), "problem", problemId, 2L);
        // User 3 did not write the note, so the delete must throw a message starting with
        // ECODE-007, and the note must stay in place.
        Exception refused = assertThrows(Exception.class, () -> util.deleteNote(noteId, problemId, request(Map.of()), "problem", 3L));
        assertTrue(refused.getMessage().startsWith("ECODE-007"), refused.getMessage());
        // The note read back carries the edited text, which shows that user 2's update took
        // effect.
        assertTrue(util.getNotesFor(problemId, "problem", 2L).toString().contains("DESCRIPTION=Port 4 and 5 flap"));
        util.deleteNote(noteId, problemId, request(Map.of()), "problem", 2L);
        assertTrue(util.getNotesFor(problemId, "problem", 2L).isEmpty());
        // The successful delete writes exactly one 'DELETE' history row.
        assertEquals(1, count("SELECT COUNT(*) FROM ProblemHistory WHERE OPERATION = 'DELETE' AND PROBLEMID = ?", problemId));

        // An archived request and one note on it are inserted directly, with user 2 as the writer
        // and ISPUBLIC TRUE.
        MailServerOnLoopback.update("INSERT INTO Arc_WorkOrder (WORKORDERID) VALUES (?)", 87042L);
        MailServerOnLoopback.update("INSERT INTO Arc_WorkOrder_Notes (NOTESID, WORKORDERID, NOTESTEXT, CREATEDBY, CREATEDTIME, ISPUBLIC) VALUES (?, ?, 'Toner <i>swapped</i>', 2, 1700000000000, TRUE)", 87043L, 87042L);
        // The two-argument getNotesFor is used for the ArcRequest module, so no user id is passed.
        List notes = util.getNotesFor(87042L, "ArcRequest");
        assertEquals(1, notes.size());
        Map note = (Map) notes.get(0);
        // CREATEDBY 2 must come back as the login name "administrator", and ISPUBLIC TRUE must
        // come back as the scope "Public".
        assertEquals("administrator", note.get("USERNAME"));
        assertEquals("Public", note.get("SCOPE"));
    }
}
