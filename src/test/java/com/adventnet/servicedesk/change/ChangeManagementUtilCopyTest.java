/*
 * Checks copyChange on changes created through the API. Each test adds a change, gives it a
 * workflow with runsAWorkflow, and signs in as the administrator for the direct util calls. The
 * sign-in is cleared in finally, before results are read back through the API. The first test
 * attaches a file and expects the copy to hold its own file, with the same name and content, at a
 * different path. The second copies a change that has no template.
 */
package com.adventnet.servicedesk.change;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ChangeManagementUtilCopyTest {

    /**
     * This lists a change's attachments through the API. The id is an Object so the copy's
     * CHANGEID can be passed straight from the map.
     */
    private static JSONArray attachments(Object changeId) throws Exception {
        return TestServer.api("administrator", "GET", "changes/" + changeId + "/attachments", null).json().getJSONArray("attachments");
    }

    // The change runs a workflow, so its copy leaves its approval stage out: copying that stage is
    // the change's approval levels' to authorise, behind the change licence (none here).
    private static void runsAWorkflow(long changeId) throws Exception {
        // TestRows.add writes a Workflow row and returns its WORKFLOWID, which becomes the
        // change's WFID.
        MailServerOnLoopback.update("UPDATE ChangeDetails SET WFID = ? WHERE CHANGEID = ?", TestRows.add("Workflow", "WORKFLOWID", "WORKFLOWNAME", "Copy workflow"), changeId);
    }

    @Test
    void copyOfAChangeWithAttachmentsHasCopiesOfTheFiles() throws Exception {
        long changeId = TestServer.api("administrator", "POST", "changes", new JSONObject().put("change", new JSONObject().put("title", "Replace the core switch").put("template", new JSONObject().put("id", 93001))))
                .json().getJSONObject("change").getLong("id");
        runsAWorkflow(changeId);
        // signIn returns the user id that the attachment and copy calls take. The finally block
        // clears the credentials and the thread-local so other tests start signed out.
        Long userId = TestLogin.signIn("administrator");
        HashMap copy;
        try {
            // The temp file holds known text, which is compared with the copied file's content at
            // the end.
            File file = File.createTempFile("rollback", ".txt");
            Files.write(file.toPath(), "Switch back to the old core".getBytes(StandardCharsets.UTF_8));
            Entity change = Entity.getByName("change");
            // The file is attached to the change's attachments field as the signed-in user, with
            // the description "rollback plan".
            AttachmentUtil.getInstance().handleAttachments(file, null, null, change, changeId, EntityFields.getFieldByName(change, "attachments"), userId, "rollback plan");
            copy = ChangeManagementUtil.getInstance().copyChange(changeId, userId);
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
        assertNotEquals(changeId, copy.get("CHANGEID"));
        JSONObject original = attachments(changeId).getJSONObject(0);
        JSONArray copied = attachments(copy.get("CHANGEID"));
        assertEquals(1, copied.length(), copied.toString());
        assertEquals(original.getString("name"), copied.getJSONObject(0).getString("name"));
        String copiedPath = copied.getJSONObject(0).getString("path");
        // A different path under the same name shows the copy got its own file rather than a
        // shared reference. The content read through getAbsolutePath proves the bytes match.
        assertNotEquals(original.getString("path"), copiedPath);
        assertEquals("Switch back to the old core", new String(Files.readAllBytes(new File(AttachmentUtil.getInstance().getAbsolutePath(copiedPath)).toPath()), StandardCharsets.UTF_8));
    }

    // A change added without a template is copied like any other.
    @Test
    void changeWithoutATemplateIsCopied() throws Exception {
        TestServer.Response added = TestServer.api("administrator", "POST", "changes", new JSONObject().put("change", new JSONObject().put("title", "Label the patch panel")));
        long changeId = added.json().getJSONObject("change").getLong("id");
        // The API reports a null template for a change added without one, so the copy below covers
        // that case.
        assertEquals(true, added.json().getJSONObject("change").isNull("template"), added.body);
        runsAWorkflow(changeId);
        Long userId = TestLogin.signIn("administrator");
        HashMap copy;
        try {
            copy = ChangeManagementUtil.getInstance().copyChange(changeId, userId);
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
        JSONObject copied = TestServer.api("administrator", "GET", "changes/" + copy.get("CHANGEID"), null).json().getJSONObject("change");
        assertEquals("Label the patch panel", copied.getString("title"), copied.toString());
        assertNotEquals(changeId, copied.getLong("id"));
    }
}
