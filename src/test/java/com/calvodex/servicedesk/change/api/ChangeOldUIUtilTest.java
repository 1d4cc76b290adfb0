/*
 * Tests ChangeOldUIUtil's approval commands as the change servlet calls them, with
 * HttpServletRequest and HttpServletResponse built as dynamic proxies. The request proxies answer
 * getParameter from a map and return null for every other call, and the response proxy hands out a
 * PrintWriter over a StringWriter whose text is parsed as JSON. One test builds approvals as raw
 * rows and checks that a key can act only on its own approval. The other adds a level to a change
 * through SDPAPIUtil, mails it, and approves each approval with the key read back by a GET, first
 * with no workflow on the change and then with one.
 */
package com.calvodex.servicedesk.change.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ChangeOldUIUtilTest {

    // An approval of a change level, reached by its own key.
    private static Row approval(long changeId, String key) throws Exception {
        // Each call creates a new level, so two approvals of one change sit on separate levels,
        // both with APPROVERID 1.
        Row level = TestRows.addRow("ApprovalLevel", "LEVEL", 1);
        TestRows.addRow("Change_ApprovalLevel", "ENTITYID", changeId, "LEVELID", level.get("ID"));
        return TestRows.addRow("ApprovalDetails", "APPROVAL_KEY", key, "APPROVAL_LEVEL_ID", level.get("ID"), "APPROVERID", 1L);
    }

    // The key of one approval cannot act on another: refused before any update.
    @Test
    void keyOfAnotherApprovalIsRefused() throws Exception {
        TestServer.port();
        long changeId = TestRows.add("ChangeDetails", "CHANGEID", "TITLE", "Upgrade firewall");
        // System.nanoTime makes the two keys differ from each other and from keys of earlier runs.
        Row mine = approval(changeId, "key-mine-" + System.nanoTime());
        Row other = approval(changeId, "key-other-" + System.nanoTime());

        Map<String, String> params = new HashMap<>();
        params.put("input_data", "{\"approval\":{\"comments\":\"ok\"}}");
        params.put("approval_module_id", String.valueOf(changeId));
        // The id and level belong to the other approval while KEY belongs to mine, so the key and
        // the approval do not match.
        params.put("id", other.get("APPROVALID").toString());
        params.put("level_id", other.get("APPROVAL_LEVEL_ID").toString());
        params.put("action", "approve");
        params.put("KEY", (String) mine.get("APPROVAL_KEY"));
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{HttpServletRequest.class},
                (proxy, method, args) -> "getParameter".equals(method.getName()) ? params.get(args[0]) : null);

        // The response is null here; the refusal must be an exception with exactly this message.
        Exception refused = assertThrows(Exception.class, () -> ChangeOldUIUtil.getInstance().takeApprovalAction(request, null));
        assertEquals("Approval does not belong to the given key", refused.getMessage());

        // Its own key gets past the check
        params.put("KEY", (String) other.get("APPROVAL_KEY"));
        // The call may still throw for other reasons; the test only requires that the message is
        // not the key refusal.
        try {
            ChangeOldUIUtil.getInstance().takeApprovalAction(request, null);
        } catch (Exception e) {
            assertNotEquals("Approval does not belong to the given key", e.getMessage());
        }
    }

    // The change servlet's takeApprovalAction on the approval by the key of its approver's link; its answer.
    private JSONObject takeApprovalAction(long changeId, Object levelId, JSONObject approval) throws Exception {
        // Builds the parameters for one approval from its id, the given level id and the key taken
        // from the approval's own JSON.
        Map<String, String> params = new HashMap<>();
        params.put("input_data", "{\"approval\":{\"comments\":\"Go ahead\"}}");
        params.put("approval_module_id", String.valueOf(changeId));
        params.put("id", approval.get("id").toString());
        params.put("level_id", levelId.toString());
        params.put("action", "approve");
        params.put("KEY", approval.getString("key"));
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{HttpServletRequest.class},
                (proxy, method, args) -> "getParameter".equals(method.getName()) ? params.get(args[0]) : null);
        StringWriter out = new StringWriter();
        // Each getWriter call wraps the same StringWriter, so all the servlet writes collects in
        // out; that text is parsed and its approval object returned.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{HttpServletResponse.class},
                (proxy, method, args) -> "getWriter".equals(method.getName()) ? new PrintWriter(out, true) : null);
        ChangeOldUIUtil.getInstance().takeApprovalAction(request, response);
        return new JSONObject(out.toString()).getJSONObject("approval");
    }

    /**
     * GETs one approval by path and id as the system user and returns its approval object, which
     * carries the status and key.
     */
    private static JSONObject approval(String path, long id) throws Exception {
        return SDPAPIUtil.invokeGetAPI("approval", id, path, ServiceDeskUtil.getInstance().getSystemUser(), true, false, false, null).er.getResultJSON(EntityOperation.GET).getJSONObject("approval");
    }

    // The change servlet's sendApprovalNotification and takeApprovalAction commands (behind the
    // ChangeModule licence, so called as the servlet calls them, and the level added and read behind
    // the change's approval check): the stage's level goes to its approvers by mail, who then
    // approve by the keys of their links.
    @Test
    void approvalIsSentByMailAndTakenByItsKey() throws Exception {
        MailServerOnLoopback.start();
        long changeId = TestServer.api("administrator", "POST", "changes", new JSONObject().put("change", new JSONObject().put("title", "Patch the mail relay").put("template", new JSONObject().put("id", 93001))))
                .json().getJSONObject("change").getLong("id");
        // The level is at stage 2 with a percent rule of 100 and two approvers, 3 and 2, so each
        // approver has an approval to answer.
        JSONObject level = new JSONObject().put("name", "Relay owners").put("stage", new JSONObject().put("id", 2)).put("rule", new JSONObject().put("type", "percent").put("value", "100"))
                .put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", 3))).put(new JSONObject().put("approver", new JSONObject().put("id", 2))));
        JSONObject added = SDPAPIUtil.invokeAddAPI("approval_level", "/changes/" + changeId + "/approval_levels", new JSONObject().put("approval_level", level), ServiceDeskUtil.getInstance().getSystemUser(), true, false, false, false, null, false, false)
                .er.getResultJSON(EntityOperation.ADD).getJSONObject("approval_level");
        String approvalsPath = "/changes/" + changeId + "/approval_levels/" + added.get("id") + "/approvals";

        // sent as plain text where the mail settings say so
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SendType", "MailSendOption", "TEXT");
        // The TEXT option applies only around the send and is put back to HTML in the finally
        // block; the first mail to guest@localhost is taken.
        MimeMessage mail;
        try {
            ChangeOldUIUtil.getInstance().sendApprovalNotification(changeId, 2L, 2L);
            mail = MailServerOnLoopback.awaitSentTo("guest@localhost", "Approval needed: change Patch the mail relay").get(0);
        } finally {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SendType", "MailSendOption", "HTML");
        }
        assertTrue(mail.getContentType().startsWith("text/plain"), mail.getContentType());
        // After the send, the first approval's status id is 2, and its key must appear in the mail
        // link together with USERID=3 and mode=takeAction.
        JSONObject sent = approval(approvalsPath, added.getJSONArray("approvals").getJSONObject(0).getLong("id"));
        assertEquals(2, sent.getJSONObject("status").getLong("id"), sent.toString());
        String body = mail.getContent().toString();
        assertTrue(body.contains("at the level Relay owners") && body.contains("mode=takeAction") && body.contains("&KEY=" + sent.getString("key") + "&USERID=3"), body);

        // a change with no workflow answers the approval alone
        JSONObject answer = takeApprovalAction(changeId, added.get("id"), sent);
        // Answering sets status id 3, and the answer has no workflow_update while the change has
        // no WFID.
        assertEquals(3, answer.getJSONObject("status").getLong("id"), answer.toString());
        assertEquals(false, answer.has("workflow_update"), answer.toString());
        // and the change's history shows it
        Object actions = ProblemAndChangeUtil.getInstance().getHistoryByProp("Change", changeId).get("APPROVALS_ACTION");
        assertTrue(String.valueOf(actions).contains("OPERATION=approval_action_taken"), String.valueOf(actions));

        // a change that runs a workflow answers where it stands, with the key
        MailServerOnLoopback.update("INSERT INTO Workflow (WORKFLOWID, WORKFLOWNAME) VALUES (?, 'Relay workflow')", 99310L);
        MailServerOnLoopback.update("UPDATE ChangeDetails SET WFID = 99310 WHERE CHANGEID = ?", changeId);
        // The second approval is answered with its own key, and workflow_update must carry that
        // same key.
        JSONObject second = approval(approvalsPath, added.getJSONArray("approvals").getJSONObject(1).getLong("id"));
        answer = takeApprovalAction(changeId, added.get("id"), second);
        assertEquals(3, answer.getJSONObject("status").getLong("id"), answer.toString());
        assertEquals(second.getString("key"), answer.getJSONObject("workflow_update").getString("key"), answer.toString());
    }
}
