/*
 * Checks that closing a request's only task resolves the request when the task settings ask for
 * it. The test reads the two settings, switches them on with the numeric ID of the Resolved
 * status, creates a request and one task through the API and closes the task. The finally block
 * then puts the settings back through restore. Only after that does it read the request's status
 * and history.
 */
package com.calvodex.servicedesk.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TaskAssocentityUtilTest {

    @Test
    void requestIsResolvedWhenItsLastTaskIsCompleted() throws Exception {
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "New joiner kit")));
        long woId = added.json().getJSONObject("request").getLong("id");
        TestLogin.signIn("administrator");
        // The prior values are kept so the finally block can put each one back; a null here is
        // what restore later turns into a delete.
        String closeParent = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSEPARENTREQUEST", "Task");
        String closeStatus = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSEREQUESTSTATUS", "Task");
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CLOSEPARENTREQUEST", "Task", "true");
        // The target status is stored as the ID looked up for "Resolved", not as its name.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CLOSEREQUESTSTATUS", "Task", String.valueOf(HdServiceDeskUtil.getInstance().getStatusID("Resolved")));
        try {
            String task = "requests/" + woId + "/tasks";
            long taskId = TestServer.api("administrator", "POST", task, new JSONObject().put("task", new JSONObject().put("title", "Hand over laptop"))).json().getJSONObject("task").getLong("id");
            Response closed = TestServer.api("administrator", "PUT", task + "/" + taskId, new JSONObject().put("task", new JSONObject().put("status", new JSONObject().put("name", "Closed"))));
            // Passing the body as the message makes a failed close show the server's reply.
            assertEquals(200, closed.status, closed.body);
        } finally {
            restore("CLOSEPARENTREQUEST", closeParent);
            restore("CLOSEREQUESTSTATUS", closeStatus);
        }
        // The request is read after the settings are restored, which works because the resolving
        // already happened when the task was closed.
        Response read = TestServer.api("administrator", "GET", "requests/" + woId, null);
        assertEquals("Resolved", read.json().getJSONObject("request").getJSONObject("status").getString("name"), read.body);
        // the history of the resolving tells why
        assertTrue(TestServer.api("administrator", "GET", "requests/" + woId + "/history", null).body.contains("\"description\":\"sdp.tasks.parentrequest.closedescription\""));
    }

    // a setting that was not there is deleted again
    private static void restore(String parameter, String value) throws Exception {
        if (value == null) {
            // Deletes the rows that match the parameter under the "Task" category instead of
            // writing a value back.
            DataAccess.delete(GlobalConfigUtil.getInstance().getGlobalConfigCriteria(parameter, "Task"));
        } else {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(parameter, "Task", value);
        }
    }
}
