/*
 * Checks who may act on release approvals and approval levels. approveAs builds the approve call
 * the way an API request reaches the handler. It signs in, builds an UPDATE request on
 * release_approval under the release's level path, and stores a stage permission map on the
 * request. It then sets that request as the current one and returns
 * authorizeOtherConvenienceOperations' answer, clearing request, credentials and thread-local
 * afterwards. The tests cover deleting approvals and levels with edit-only, approve and
 * system-user rights, show that only the approver approves, and show that a later stage or a
 * trashed release blocks approving.
 */
package com.calvodex.servicedesk.release.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ReleaseApprovalHandlerTest {

    // The approve action on the approval as the host hands it over. Releases are behind the
    // licence: the test begins behind the licensed permission lookup, whose result for the stage
    // (may view, edit and approve) is held on the request as ReleaseAuthUtil keeps it per request.
    private static boolean approveAs(String login, long releaseId, long levelId, long approvalId) throws Exception {
        // signIn returns the user's id, which goes into both the API request and the permission
        // key.
        Long userId = TestLogin.signIn(login);
        try {
            Entity entity = Entity.getByName("release_approval");
            APIRequest request = APIRequest.getInstance(new InputData(entity, new ListInfo()), SDPAPIUtil.getNavigationInfo("/releases/" + releaseId + "/approval_levels/" + levelId + "/approvals"), false, EntityOperation.UPDATE, true, userId);
            request.entityId = approvalId;
            request.convenienceOperationName = "approve";
            // The key joins "release_get_permissions_1_", the user id, "_" and the release id. For
            // user 3 and release 50 it is "release_get_permissions_1_3_50", and it holds a map
            // granting view, edit and approve.
            request.setTransientValue("release_get_permissions_1_" + userId + "_" + releaseId, permissions(true));
            // The request is set as the current API request before authorising, and it is removed
            // in finally.
            APIContext.setAPIrequest(request);
            AuthInfo info = new AuthInfo(entity, EntityOperation.UPDATE);
            // The navigation info from the path carries the release and level ids into the
            // authorisation.
            info.parentInfo = request.navigationInfo;
            info.operationName = "approve";
            // The stored approval is loaded as the old bean and passed both inside info and as the
            // bean argument.
            info.oldBean = SDPAPIUtil.getEntityBeanObject("release_approval", approvalId);
            return ReleaseApprovalHandler.getInstance().authorizeOtherConvenienceOperations(info, info.oldBean, request);
        } finally {
            APIContext.removeAPIRequest();
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    // What one may do at a stage (view and edit, approve as given), as ReleaseAuthUtil keeps it per request.
    private static HashMap<String, Hashtable<String, Boolean>> permissions(boolean approve) {
        Hashtable<String, Boolean> stagePermissions = new Hashtable<String, Boolean>();
        stagePermissions.put("view", true);
        stagePermissions.put("edit", true);
        stagePermissions.put("approve", approve);
        HashMap<String, Hashtable<String, Boolean>> permissions = new HashMap<String, Hashtable<String, Boolean>>();
        permissions.put("MAIN", stagePermissions);
        return permissions;
    }

    // A release's levels and approvals are the release's to authorise, at the stage of their level (behind
    // the licence: that stage's permissions held on the call): one who may edit but not approve the stage
    // deletes an approval not yet sent, not a level sent, which even one who may approve leaves to the
    // system user; each approval added or deleted is in the history.
    @Test
    void levelsAndApprovalsAreAuthorisedAtTheirStage() throws Exception {
        long releaseId = TestServer.api("administrator", "POST", "releases", new JSONObject().put("release", new JSONObject().put("title", "Payroll 7.1")))
                .json().getJSONObject("release").getLong("id");
        String levels = "releases/" + releaseId + "/approval_levels";
        // The system user adds a level named "Board" at stage 2 with one approval for approver 3.
        // The ADD result's approval_level object supplies the level id and the approval id used
        // below.
        JSONObject level = SDPAPIUtil.invokeAddAPI("approval_level", levels, new JSONObject().put("approval_level", new JSONObject().put("name", "Board").put("stage", new JSONObject().put("id", 2))
                .put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", 3))))), ServiceDeskUtil.getInstance().getSystemUser(), true, false, false, false, null, false, false)
                .er.getResultJSON(EntityOperation.ADD).getJSONObject("approval_level");
        // A second level, "Sent", is written straight to the table with STATUS_ID 2 and linked to
        // the release at stage 2. This test treats it as a level already sent.
        long sent = TestRows.add("ApprovalLevel", "ID", "LEVEL", 2, "NAME", "Sent", "STATUS_ID", 2L);
        TestRows.add("ReleaseApprovalLevel", "ID", "ENTITYID", releaseId, "LEVELID", sent, "STAGEID", 2L);
        // The transient value is keyed with "2_2_" and the release id. It is handed to delete
        // calls made as user 2 and grants edit without approve at that stage.
        Map<String, Object> editOnly = Collections.singletonMap("release_get_permissions_2_2_" + releaseId, permissions(false));

        // With edit-only rights, user 2 can delete the unsent approval of the level added through
        // the API.
        APIRequest approval = SDPAPIUtil.invokeDeleteAPI("approval", level.getJSONArray("approvals").getJSONObject(0).getLong("id"), levels + "/" + level.get("id") + "/approvals", 2L, false, false, false, editOnly);
        assertEquals(MessageType.SUCCESS, approval.er.getFinalStatus());
        // The same edit-only user cannot delete the sent level.
        assertEquals(MessageType.FAILED, SDPAPIUtil.invokeDeleteAPI("approval_level", sent, levels, 2L, false, false, false, editOnly).er.getFinalStatus());
        Map<String, Object> mayApprove = Collections.singletonMap("release_get_permissions_2_2_" + releaseId, permissions(true));
        // Granting approve as well still does not let user 2 delete the sent level.
        assertEquals(MessageType.FAILED, SDPAPIUtil.invokeDeleteAPI("approval_level", sent, levels, 2L, false, false, false, mayApprove).er.getFinalStatus());
        // The system user, given no permission map, deletes the sent level.
        assertEquals(MessageType.SUCCESS, SDPAPIUtil.invokeDeleteAPI("approval_level", sent, levels, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, null).er.getFinalStatus());
        // Two history rows are expected: one for the approval added with "Board" and one for its
        // deletion. The sent level had no approvals to record.
        assertEquals(2, TestRows.count("SELECT COUNT(*) FROM ReleaseHistory WHERE OPERATION IN ('release_approval_add', 'release_approval_delete') AND RELEASEID = ?", releaseId));
        // a level's edit is named in the history as ReleaseConstants maps it
        SDPAPIUtil.invokeUpdateAPI("approval_level", level.getLong("id"), levels, new JSONObject().put("approval_level", new JSONObject().put("name", "Finance board")), ServiceDeskUtil.getInstance().getSystemUser(), true, false, false, false, null, false, false);
        // Renaming the level as the system user adds exactly one history row with the operation
        // release_approval_level_edit.
        assertEquals(1, TestRows.count("SELECT COUNT(*) FROM ReleaseHistory WHERE OPERATION = 'release_approval_level_edit' AND RELEASEID = ?", releaseId));
    }

    @Test
    void onlyItsApproverApprovesAnApproval() throws Exception {
        long releaseId = TestServer.api("administrator", "POST", "releases", new JSONObject().put("release", new JSONObject().put("title", "Intranet 3.2")))
                .json().getJSONObject("release").getLong("id");
        long level = TestRows.add("ApprovalLevel", "ID", "LEVEL", 1, "NAME", "Release board", "STATUS_ID", 2L);
        TestRows.add("ReleaseApprovalLevel", "ID", "ENTITYID", releaseId, "LEVELID", level, "STAGEID", 1L);
        // The approval is pending for approver 3, whose email is guest@localhost, on a level at
        // stage 1.
        long approval = TestRows.add("ApprovalDetails", "APPROVALID", "APPROVAL_LEVEL_ID", level, "APPROVERID", 3L, "STATUSID", 2L, "EMAIL", "guest@localhost");

        // The administrator is not the approver and is refused; the guest approves the same
        // approval.
        assertFalse(approveAs("administrator", releaseId, level, approval));
        assertTrue(approveAs("guest", releaseId, level, approval));
    }

    @Test
    void noActionOnceTheStageIsCrossedOrTheReleaseTrashed() throws Exception {
        long releaseId = TestServer.api("administrator", "POST", "releases", new JSONObject().put("release", new JSONObject().put("title", "Mobile app 5.0")))
                .json().getJSONObject("release").getLong("id");
        long level = TestRows.add("ApprovalLevel", "ID", "LEVEL", 1, "NAME", "Release board", "STATUS_ID", 2L);
        TestRows.add("ReleaseApprovalLevel", "ID", "ENTITYID", releaseId, "LEVELID", level, "STAGEID", 1L);
        long approval = TestRows.add("ApprovalDetails", "APPROVALID", "APPROVAL_LEVEL_ID", level, "APPROVERID", 3L, "STATUSID", 2L, "EMAIL", "guest@localhost");
        // The criteria select only this release's row, which is read afresh before each change
        // below.
        Criteria release = new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), releaseId, 0);

        DataObject planning = DataAccess.get("ReleaseDetails", release);
        Row row = planning.getFirstRow("ReleaseDetails");
        // The release moves to stage 2 while the level stays at stage 1, so the level's stage is
        // already crossed.
        row.set("STAGEID", 2L);
        planning.updateRow(row);
        DataAccess.update(planning);
        assertFalse(approveAs("guest", releaseId, level, approval));

        DataObject trashed = DataAccess.get("ReleaseDetails", release);
        row = trashed.getFirstRow("ReleaseDetails");
        // The stage is put back to 1, so only the deletion time can be what blocks the approver
        // here.
        row.set("STAGEID", 1L);
        row.set("DELETEDTIME", System.currentTimeMillis());
        trashed.updateRow(row);
        DataAccess.update(trashed);
        assertFalse(approveAs("guest", releaseId, level, approval));
    }
}
