/*
 * Seeds a menu action on requests whose executor is the nested EchoSubject class. The rows are a
 * MenuAction, an ExternalActions entry of type class, and a MenuToExecutor row joining them. The
 * test checks that the servlet refuses to run it, then runs the same action through
 * ActionExecutionUtil and checks EchoSubject's message.
 */
package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SDAjaxServletMenuActionTest {

    // A menu's plugin: answers with the subject of the request it ran on.
    public static class EchoSubject implements ActionInterface {
        /**
         * The data JSON is the request the menu runs on; its subject goes into the message the
         * test checks.
         */
        public JSONObject execute(ExecutorData data) throws Exception {
            return new JSONObject().put("result", "success").put("message", "ran on " + data.getDataJSON().getString("subject"));
        }
    }

    @Test
    void menuActionRunsItsClassOnTheRequest() throws Exception {
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Reset my token")));
        long woId = added.json().getJSONObject("request").getLong("id");
        long menuId = MailServerOnLoopback.update("INSERT INTO MenuAction (NAME, MODULE) VALUES ('Echo subject', 'Request')");
        // getName gives the nested class's binary name, with a $ before EchoSubject, and that
        // string is stored as the executor.
        long executorId = MailServerOnLoopback.update("INSERT INTO ExternalActions (EXECUTIONTYPE, EXECUTOR) VALUES ('class', ?)", EchoSubject.class.getName());
        MailServerOnLoopback.update("INSERT INTO MenuToExecutor (MENUID, EXECUTORID) VALUES (?, ?)", menuId, executorId);

        // Custom menus need the AutomationBundle module, which no licence here holds: refused.
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "EXECUTE_MENU_ACTION");
        params.put("woid", String.valueOf(woId));
        params.put("menuid", String.valueOf(menuId));
        Response refused = TestServer.call("administrator", "POST", "/servlet/SDAjaxServlet", params);
        // The refusal is reported in the result field as "failure".
        assertEquals("failure", refused.json().getString("result"), refused.body);

        // The action behind the check, as the servlet calls it.
        TestLogin.signIn("administrator");
        try {
            // The menu's details, with module Request and itemid set to the request id, point the
            // action at that request.
            JSONObject menu = RequestActionExecutionUtil.getInstance().getMenuDetails(menuId).put("module", "Request").put("itemid", woId);
            JSONObject result = ActionExecutionUtil.getInstance().invokeAction(menu);
            assertEquals("ran on Reset my token", result.getString("message"), result.toString());
        } finally {
            // Credentials are cleared even when the check fails, so the user does not stay on the
            // thread.
            AuthUtil.flushCredentials();
        }
    }
}
