/*
 * Tests the change commands of CmClientUtilServlet. One call goes through the servlet itself; the
 * others sign in with TestLogin and call AccessTheChange, CMSubmission, ChangeManagementUtil and
 * ChangeOldUIUtil directly. Changes come from TestServer.api with template 93001. Raw JDBC helpers
 * seed and read rows under fixed ids from 99001 up. The signed-in user lives on the test thread,
 * so it is cleared after every test.
 */
package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// The servlet's commands all sit behind its ChangeModule licence check, which refuses here; the
// tests after the first call the code each command dispatches to, as the servlet does.
class CmClientUtilServletTest {

    /**
     * Adds the change as administrator and requires HTTP 201; the new id is read from change.id in
     * the answer.
     */
    private static long newChange(String title) throws Exception {
        Response added = TestServer.api("administrator", "POST", "changes", new JSONObject().put("change", new JSONObject().put("title", title).put("template", new JSONObject().put("id", 93001))));
        assertEquals(201, added.status, added.body);
        return added.json().getJSONObject("change").getLong("id");
    }

    /**
     * Binds each value to the matching ? in order (JDBC parameters start at 1, hence i + 1), runs
     * the statement and ignores any result; try-with-resources closes the statement and the
     * connection even when it throws.
     */
    private static void sql(String sql, Object... values) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    /**
     * Returns the first column of the first row, or null when the query finds no row; any further
     * rows are ignored. Closing the statement also closes its ResultSet.
     */
    private static Object value(String sql, Object... values) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    @AfterEach
    void signOut() {
        AuthUtil.flushCredentials();
        MDHThreadLocal.remove();
    }

    @Test
    void changeCommandsAreRefusedWithoutChangeModuleLicence() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("command", "deleteDownTimeInfo");
        params.put("changeid", "5");
        params.put("dtid", "7");
        // The one call through the servlet: even the administrator gets JSON status "failure" with
        // msg "License error".
        Response refused = TestServer.call("administrator", "POST", "/servlet/CmClientUtilServlet", params);
        assertEquals("failure", refused.json().getString("status"), refused.body);
        assertEquals("License error", refused.json().getString("msg"), refused.body);
    }

    // updateChangeStatus, then viewStatusComments
    @Test
    void statusIsUpdatedAndItsCommentIsRead() throws Exception {
        String changeId = String.valueOf(newChange("Patch the mail relay"));
        Long userId = TestLogin.signIn("administrator");

        // The change moves to stage 2 and status 2, as the returned newStageId and newStatusId
        // show; String.valueOf lets the check pass whether the ids come back as numbers or
        // strings.
        HashMap result = AccessTheChange.getInstance().updateChangeStatusDetails(null, changeId, "2", userId.toString(), "edit", "2", null, "Planning starts");
        assertEquals("2", String.valueOf(result.get("newStageId")), result.toString());
        assertEquals("2", String.valueOf(result.get("newStatusId")), result.toString());

        // The comment saved with the move is read back as the only entry, under key 0, of the
        // stage's status comments.
        LinkedHashMap comments = AccessTheChange.getInstance().getStatusCommentsForStage(changeId, null, userId, null);
        assertEquals(1, comments.size(), comments.toString());
        assertEquals("Planning starts", ((Map) comments.get(0)).get("comments"));
    }

    // getInfoForCommonList, getStatusInfo, saveStatusInfo, getDefaultStatus_TemplateInfo
    @Test
    void adminReadsAndEditsChangeListsAndStatuses() throws Exception {
        TestLogin.signIn("administrator");
        // The seeded type is found by its id given as the string "99001"; stage 2 comes from the
        // built-in stage definitions, shown as Planning.
        sql("INSERT INTO ChangeTypeDefinition (CHANGETYPEID, NAME, ISDELETED) VALUES (99001, 'Minor', FALSE)");
        assertEquals("Minor", AccessTheChange.getInstance().getInfoForCommonList("99001", "ChangeTypeDefinition").get("NAME"));
        assertEquals("Planning", AccessTheChange.getInstance().getInfoForCommonList("2", "Change_StageDefinition").get("DISPLAYNAME"));

        sql("INSERT INTO Change_StatusDefinition (WFSTATUSID, WFSTAGEID, NAME, STATUSDISPLAYNAME, ISDELETED) VALUES (99001, 2, 'Scoping', 'Scoping', FALSE)");
        // Statuses are keyed by stage id and status id joined by an underscore, so stage 2 with
        // status 99001 is "2_99001".
        TreeMap status = (TreeMap) AccessTheChange.getInstance().getAllStageVsStatusDetails().get("2_99001");
        assertEquals("Scoping", status.get("currentstatusdispname"));

        HashMap statusMap = new HashMap();
        statusMap.put("statusname", "Sizing");
        statusMap.put("statusid", "99001");
        statusMap.put("actionname", "Size it");
        statusMap.put("description", "Work is being sized");
        statusMap.put("isdeleted", Boolean.FALSE);
        statusMap.put("mode", "edit");
        // In edit mode status 99001 becomes Sizing. The display name is checked in the table, and
        // the description through the map again, so both reflect the edit.
        HashMap saved = AccessTheChange.getInstance().updateStatus(statusMap);
        assertEquals(Boolean.TRUE, saved.get("updateStatus"), saved.toString());
        assertEquals("Sizing", value("SELECT STATUSDISPLAYNAME FROM Change_StatusDefinition WHERE WFSTATUSID = 99001"));
        assertEquals("Work is being sized", ((TreeMap) AccessTheChange.getInstance().getAllStageVsStatusDetails().get("2_99001")).get("description"));

        // The default notification template for status changes has the subject "Change status
        // updated".
        assertEquals("Change status updated", AccessTheChange.getInstance().getDefaultTemplateContent().get("subject"));
    }

    // updateCloseMandFields; then updateChangeStatus, refused for an unfilled closure field, lists
    // the missing fields by stage from what the closure check left on the thread
    @Test
    void closureRulesAreSavedAndMissingFieldsListedByStage() throws Exception {
        long changeId = newChange("Decommission the fax server");
        TestLogin.signIn("administrator");
        ChangeManagementUtil util = ChangeManagementUtil.getInstance();
        try {
            // A rule for stage 4 naming CLOSURECODEID is stored as a Change_ClosureRules row for
            // that stage.
            AccessTheChange.getInstance().updateCloseMandFields(new JSONObject("{\"closure_rules\":[{\"stage\":4,\"fields\":[\"CLOSURECODEID\"]}]}"));
            assertEquals("CLOSURECODEID", value("SELECT FIELDNAME FROM Change_ClosureRules WHERE WFSTAGEID = 4"));

            // getCloseMandFields leaves its result on the thread rather than returning it. It is
            // read back from there under stage id "4", with the stage name and the field still
            // unfilled.
            util.getCloseMandFields(changeId, 4L, true, null);
            JSONObject closeMandFields = util.getCloseMandFieldsFromThreadLocal();
            JSONObject implementation = closeMandFields.getJSONObject("close_mand_fields").getJSONObject("4");
            assertEquals("Implementation", implementation.getString("stage_name"));
            assertEquals("CLOSURECODEID", implementation.getJSONObject("fields").getString("CLOSURECODEID"));
        } finally {
            // The finally block clears the thread-local result and saves stage 4 with an empty
            // field list, so later tests meet no closure rule there.
            util.resetCloseMandFieldsInThreadLocal();
            AccessTheChange.getInstance().updateCloseMandFields(new JSONObject("{\"closure_rules\":[{\"stage\":4,\"fields\":[]}]}"));
        }
    }

    // copychange: the copy and its workflow run; an unknown or a trashed change is refused (the change
    // runs a workflow, so its copy leaves out the approval stage, whose levels its licence guards)
    @Test
    void copyRunsItsWorkflowAndAnUnknownChangeIsRefused() throws Exception {
        long changeId = newChange("Rotate the backup tapes");
        // TestRows.add inserts a Workflow row and its result is used as WFID, so the source change
        // has a workflow before it is copied.
        sql("UPDATE ChangeDetails SET WFID = ? WHERE CHANGEID = ?", TestRows.add("Workflow", "WORKFLOWID", "WORKFLOWNAME", "Tapes workflow"), changeId);
        Long userId = TestLogin.signIn("administrator");
        // copyChange returns the copy's details; its CHANGEID must differ from the source's.
        HashMap copy = AccessTheChange.getInstance().copyChange(changeId, userId);
        Long newId = (Long) copy.get("CHANGEID");
        assertNotEquals(changeId, newId);
        // Running the copy's workflow returns a bean whose id is the copy's id.
        EntityBeanObject bean = ChangeOldUIUtil.getInstance().executeWorkflowFromUI(newId, null, true, false, "copied");
        assertEquals(newId.toString(), bean.get("id").toString());
        // No change has id 99299, so copying it throws.
        assertThrows(Exception.class, () -> AccessTheChange.getInstance().copyChange(99299L, userId));
        // as the servlet does after each copy
        ChangeManagementUtil.getInstance().resetChangeDetailsInThreadLocal();

        // Setting DELETEDTIME puts the source in the trash; copying it then fails with the message
        // "AuthError".
        sql("UPDATE ChangeDetails SET DELETEDTIME = ? WHERE CHANGEID = ?", System.currentTimeMillis(), changeId);
        Exception trashed = assertThrows(Exception.class, () -> AccessTheChange.getInstance().copyChange(changeId, userId));
        assertEquals("AuthError", trashed.getMessage());
    }

    // updateCIs and updateServicesAffected (AccessTheChange's stage-permission lookup checks the
    // licence too, so the test starts at the submission code it guards)
    @Test
    void affectedCIsAndServicesAreUpdated() throws Exception {
        long changeId = newChange("Replace the file server disks");
        Long userId = TestLogin.signIn("administrator");
        // Type 99001 has ISASSET TRUE, so CI 99001 of that type can be linked; the service needs
        // only a ServiceDefinition row.
        sql("INSERT INTO CIType (CITYPEID, TYPENAME, DISPLAYNAME, ISASSET) VALUES (99001, 'Server', 'Server', TRUE)");
        sql("INSERT INTO CI (CIID, CINAME, CITYPEID) VALUES (99001, 'fs01', 99001)");
        sql("INSERT INTO ServiceDefinition (SERVICEID, NAME) VALUES (99001, 'File sharing')");

        // Ids go in as a JSON array of strings and come back from AccessTheChange as a list of
        // numeric ids.
        CMSubmission.getInstance().updateCIsForChange(changeId, userId, "[\"99001\"]");
        ArrayList cis = AccessTheChange.getInstance().getAssetsForChange(changeId);
        assertEquals(1, cis.size(), cis.toString());
        assertEquals(99001L, ((Number) cis.get(0)).longValue());

        CMSubmission.getInstance().updateServicesForChange(changeId, userId, "[\"99001\"]");
        ArrayList services = AccessTheChange.getInstance().getServicesForChange(changeId);
        assertEquals(1, services.size(), services.toString());
        assertEquals(99001L, ((Number) services.get(0)).longValue());

        // With CIs and services linked, running the workflow still yields a bean with a stage id.
        EntityBeanObject bean = ChangeOldUIUtil.getInstance().executeWorkflowFromUI(changeId, null, true, false, null);
        assertTrue(bean.getJSONObject("stage").has("id"));
    }

    // updateChangeStatus with no comment where the template asks for one: refused, the change stays
    @Test
    void statusUpdateWithoutAMandatoryCommentIsRefused() throws Exception {
        // Template 99001 makes statuscomments mandatory.
        sql("INSERT INTO ChangeTemplate (TEMPLATEID, NAME, TEMPLATENAME, ISDEFAULT, ISDELETED) VALUES (99001, 'Audited change', 'Audited change', FALSE, FALSE)");
        sql("INSERT INTO ChangeTemplate_Fields (ID, TEMPLATEID, FIELDNAME, ISMANDATORY) VALUES (99001, 99001, 'statuscomments', TRUE)");
        // The change is added straight through DataAccess at stage 1, status 1 with that template,
        // not through the API.
        Row change = new Row("ChangeDetails");
        change.set("TITLE", "Renew the TLS certificates");
        change.set("TEMPLATEID", 99001L);
        change.set("WFSTAGEID", 1L);
        change.set("WFSTATUSID", 1L);
        DataObject changeDO = DataAccess.constructDataObject();
        changeDO.addRow(change);
        // CHANGEID is generated on add and read from the returned data object.
        String changeId = DataAccess.add(changeDO).getFirstValue("ChangeDetails", "CHANGEID").toString();
        Long userId = TestLogin.signIn("administrator");

        ServiceDeskException refused = assertThrows(ServiceDeskException.class,
                () -> AccessTheChange.getInstance().updateChangeStatusDetails(null, changeId, "2", userId.toString(), "edit", "2", null, " "));
        assertEquals(50001, refused.getErrorCode());
        assertEquals(1L, ((Number) value("SELECT WFSTAGEID FROM ChangeDetails WHERE CHANGEID = ?", Long.valueOf(changeId))).longValue());
    }

    // The status and closure admin commands are the administrator's alone
    @Test
    void changeAdministrationIsRefusedToOthers() throws Exception {
        // As guest, getInfoForCommonList and updateCloseMandFields throw plain exceptions with
        // different messages ("AuthError", "Auth error"); the other three throw
        // ServiceDeskException code 50008. The arguments are empty since only the refusal is
        // checked.
        TestLogin.signIn("guest");
        AccessTheChange access = AccessTheChange.getInstance();
        assertEquals("AuthError", assertThrows(Exception.class, () -> access.getInfoForCommonList("2", "Change_StageDefinition")).getMessage());
        assertEquals(50008, assertThrows(ServiceDeskException.class, () -> access.getAllStageVsStatusDetails()).getErrorCode());
        assertEquals(50008, assertThrows(ServiceDeskException.class, () -> access.updateStatus(new HashMap())).getErrorCode());
        assertEquals(50008, assertThrows(ServiceDeskException.class, () -> access.getDefaultTemplateContent()).getErrorCode());
        assertEquals("Auth error", assertThrows(Exception.class, () -> access.updateCloseMandFields(new JSONObject())).getMessage());
    }

    // updateCIs: a CI that is not an asset is not linked; a CI left out of the values is unlinked
    @Test
    void onlyAssetsAreLinkedAndCIsLeftOutAreUnlinked() throws Exception {
        long changeId = newChange("Re-cable the print room");
        Long userId = TestLogin.signIn("administrator");
        // Type 99002 is not an asset and 99003 is; both CIs are sent, and only 99003 ends up
        // linked.
        sql("INSERT INTO CIType (CITYPEID, TYPENAME, DISPLAYNAME, ISASSET) VALUES (99002, 'Cable run', 'Cable run', FALSE)");
        sql("INSERT INTO CIType (CITYPEID, TYPENAME, DISPLAYNAME, ISASSET) VALUES (99003, 'Printer', 'Printer', TRUE)");
        sql("INSERT INTO CI (CIID, CINAME, CITYPEID) VALUES (99002, 'run-7', 99002)");
        sql("INSERT INTO CI (CIID, CINAME, CITYPEID) VALUES (99003, 'prn-2', 99003)");

        CMSubmission.getInstance().updateCIsForChange(changeId, userId, "[\"99002\", \"99003\"]");
        ArrayList cis = AccessTheChange.getInstance().getAssetsForChange(changeId);
        assertEquals(1, cis.size(), cis.toString());
        assertEquals(99003L, ((Number) cis.get(0)).longValue());

        // An empty array unlinks every CI, leaving none for the change.
        CMSubmission.getInstance().updateCIsForChange(changeId, userId, "[]");
        assertEquals(0, AccessTheChange.getInstance().getAssetsForChange(changeId).size());
    }
}
