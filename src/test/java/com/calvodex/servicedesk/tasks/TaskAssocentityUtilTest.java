package com.calvodex.servicedesk.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;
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
        String closeParent = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSEPARENTREQUEST", "Task");
        String closeStatus = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSEREQUESTSTATUS", "Task");
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CLOSEPARENTREQUEST", "Task", "true");
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CLOSEREQUESTSTATUS", "Task", String.valueOf(HdServiceDeskUtil.getInstance().getStatusID("Resolved")));
        try {
            TaskDetailsForm lastTask = new TaskDetailsForm();
            lastTask.setModule("request");
            lastTask.setAssocentity(woId);
            lastTask.setStatusID(HdServiceDeskUtil.getInstance().getStatusID("Closed"));
            assertTrue(TaskAssocentityUtil.getInstance().completeParentRequest(lastTask));
        } finally {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CLOSEPARENTREQUEST", "Task", closeParent == null ? "false" : closeParent);
            if (closeStatus != null) {
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CLOSEREQUESTSTATUS", "Task", closeStatus);
            }
        }
        Response read = TestServer.api("administrator", "GET", "requests/" + woId, null);
        assertEquals("Resolved", read.json().getJSONObject("request").getJSONObject("status").getString("name"), read.body);
    }
}
