/*
 * Exercises change approvals three ways: the link the handler writes into an approval mail, who
 * may approve over the REST API, and which approvers a new level accepts. The approval data is
 * built directly in the tables or through SDPAPIUtil as the system user. Results are read from the
 * first message of response_status or from ChangeHistory, and setDeletedTime moves a change into
 * or out of the trash between calls.
 */
package com.calvodex.servicedesk.changes.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ChangeApprovalHandlerTest {

    /**
     * Returns the status_code of the first message under response_status; the 4001, 4002 and 4004
     * checks below all read it from there.
     */
    private static int statusCode(Response response) {
        return response.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
    }

    /**
     * Loads the change row by CHANGEID, sets DELETEDTIME and writes it back; a time puts the
     * change in the trash, null takes it out.
     */
    private static void setDeletedTime(long changeId, Long deletedTime) throws Exception {
        DataObject change = DataAccess.get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0));
        Row row = change.getFirstRow("ChangeDetails");
        row.set("DELETEDTIME", deletedTime);
        change.updateRow(row);
        DataAccess.update(change);
    }

    @Test
    void approvalLinkOpensTheChangeToTakeAction() throws Exception {
        TestServer.port();
        JSONObject level = new JSONObject().put("id", 7).put("name", "CAB review").put("stage", new JSONObject().put("id", 2));
        // Traced: change 22, level id 7 and name "CAB review" (form-encoded as CAB+review), stage
        // id 2, approval 9, key "k" and user 5 all land in the link's query; the second element
        // comes back as the placeholder passed in.
        String[] contents = ChangeApprovalHandler.getInstance().replaceApprovalLink("$ApprovalLink", 22L, "k", 5L, level, 9L);
        assertTrue(contents[0].contains("/sd/ChangeDetails.sd?CHANGEID=22&MODULE=Change&mode=takeAction&stageId=2&approval_level_id=7&approval_level_name=CAB+review"), contents[0]);
        assertTrue(contents[0].contains("&approval_id=9&KEY=k&USERID=5"), contents[0]);
        assertEquals("$ApprovalLink", contents[1]);
    }

    @Test
    void onlyTheApproverActsOnAChangeApprovalOutsideTheTrash() throws Exception {
        long changeId = TestServer.api("administrator", "POST", "changes", new JSONObject().put("change", new JSONObject().put("title", "Move the file server").put("template", new JSONObject().put("id", 93001))))
                .json().getJSONObject("change").getLong("id");
        // The level, its link to the change and one approval in status 2 are added as rows;
        // approver 3 is the user the guest login acts as, since only the guest's approve succeeds
        // below.
        long level = TestRows.add("ApprovalLevel", "ID", "LEVEL", 1, "NAME", "CAB", "STATUS_ID", 2L);
        TestRows.add("Change_ApprovalLevel", "ID", "ENTITYID", changeId, "LEVELID", level);
        long approval = TestRows.add("ApprovalDetails", "APPROVALID", "APPROVAL_LEVEL_ID", level, "APPROVERID", 3L, "STATUSID", 2L, "EMAIL", "guest@localhost");
        String path = "changes/" + changeId + "/approval_levels/" + level + "/approvals/" + approval;

        // The administrator is not the approval's approver, so the call is refused with 4002.
        Response byOther = TestServer.api("administrator", "PUT", path + "/approve", null);
        assertEquals(4002, statusCode(byOther), byOther.body);
        setDeletedTime(changeId, System.currentTimeMillis());
        // The approver is refused too while DELETEDTIME is set.
        Response whileTrashed = TestServer.api("guest", "PUT", path + "/approve", null);
        assertEquals(4002, statusCode(whileTrashed), whileTrashed.body);
        setDeletedTime(changeId, null);
        // Back out of the trash, the approver's call with a comment moves the approval's status
        // from 2 to 3.
        Response approved = TestServer.api("guest", "PUT", path + "/approve", new JSONObject().put("approval", new JSONObject().put("comments", "Fine")));
        assertEquals(3, approved.json().getJSONObject("approval").getJSONObject("status").getLong("id"), approved.body);
    }

    // A change's levels and approvals are the change's to authorise, behind its licence (none here, so
    // an administrator's level is refused and the rest starts behind that check): an approver is a
    // user active in the portal, and each approval added or deleted is in the change's history.
    @Test
    void approverMustBeActiveInThePortal() throws Exception {
        long changeId = TestServer.api("administrator", "POST", "changes", new JSONObject().put("change", new JSONObject().put("title", "Retire the fax server")))
                .json().getJSONObject("change").getLong("id");
        // A user whose portal row is INACTIVE, offered as an approver below.
        long leaver = TestRows.add("AaaUser", "USER_ID", "FIRST_NAME", "leaver");
        TestRows.add("PortalUsers", "ID", "USERID", leaver, "STATUS", "INACTIVE");
        String levels = "changes/" + changeId + "/approval_levels";
        Response byClient = TestServer.api("administrator", "POST", levels, level(3));
        assertEquals(4004, statusCode(byClient), byClient.body);
        // Added through SDPAPIUtil as the system user rather than over REST; the inactive approver
        // gives 4001.
        assertEquals(4001, addLevel(levels, leaver).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));

        JSONObject added = addLevel(levels, 3).getJSONObject("approval_level");
        // Deletes the first approval of the accepted level, giving the second of the two history
        // rows counted next.
        SDPAPIUtil.invokeDeleteAPI("approval", added.getJSONArray("approvals").getJSONObject(0).getLong("id"), levels + "/" + added.get("id") + "/approvals", ServiceDeskUtil.getInstance().getSystemUser(), true, false, false, null);
        // The change is new, so its only approval history is this test's one add and one delete.
        assertEquals(2, TestRows.count("SELECT COUNT(*) FROM ChangeHistory WHERE OPERATION IN ('approval_add', 'approval_delete') AND CHANGEID = ?", changeId));
    }

    private static JSONObject level(long approver) {
        return new JSONObject().put("approval_level", new JSONObject().put("name", "CAB").put("stage", new JSONObject().put("id", 2))
                .put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", approver)))));
    }

    /**
     * Returns the ADD result JSON whether the add succeeded or not, so callers read either
     * approval_level or response_status from it.
     */
    private static JSONObject addLevel(String levels, long approver) throws Exception {
        return SDPAPIUtil.invokeAddAPI("approval_level", levels, level(approver), ServiceDeskUtil.getInstance().getSystemUser(), true, false, false, false, null, false, false).er.getResultJSON(EntityOperation.ADD);
    }
}
