/*
 * Checks that ActionExecutionUtil runs a change's custom triggers of three action types (a Java
 * class, a shell command and a custom function), and that a request menu with no executor class
 * gives an empty result. Each trigger test inserts a ChangeDetails row and a RuleDefinition row on
 * the change module. It then adds a Rule_ActionsMap row whose action id ties it to the row holding
 * the class, command or function, and calls invokeAutoActionExecutor with the change id and "Add"
 * while signed in as the administrator. Each test then waits, for up to about fifteen seconds, for
 * what the action leaves behind: a queued record, a copied file or an HTTP call.
 */
package com.calvodex.servicedesk.actionplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ActionExecutionUtilTest {

    // The trigger's class: keeps the record it ran on.
    public static class Recorder implements ActionInterface {
        /**
         * Static so the test can read what the instance made by the trigger received; bounded at
         * five, and add throws IllegalStateException if five records are left unread.
         */
        static final BlockingQueue<JSONObject> RECEIVED = new ArrayBlockingQueue<>(5);

        /**
         * The change's data is queued before the result JSON is returned, so any record the test
         * polls proves this class ran on that data.
         */
        public JSONObject execute(ExecutorData data) throws Exception {
            RECEIVED.add(data.getDataJSON());
            return new JSONObject().put("result", "success");
        }
    }

    // A custom trigger on added changes runs its class as a queued external action, on the change's data.
    @Test
    void changeTriggerRunsItsClassThroughTheJobQueue() throws Exception {
        // The value update returns is used as the new change's id, and compared below with the id
        // the action saw; the number in the title keeps the row apart from other tests' rows.
        long changeId = MailServerOnLoopback.update("INSERT INTO ChangeDetails (TITLE) VALUES ('Move the mail server 89031')");
        long ruleId = MailServerOnLoopback.update("INSERT INTO RuleDefinition (RULENAME, MODULE, WHENTOEXEC, TIMETOEXECUTE, ISCASCADE, ISDEACTIVATED) VALUES ('Record 89031', 'change', '1', 1, FALSE, FALSE)");
        // The action id 89031 links this map row to the Rule_ExternalAction row below, whose
        // COMMAND is the nested class's binary name, Outer$Recorder, as getName gives it.
        MailServerOnLoopback.update("INSERT INTO Rule_ActionsMap (RULEID, ACTIONID, ACTIONTYPE) VALUES (?, 89031, 'class')", ruleId);
        MailServerOnLoopback.update("INSERT INTO Rule_ExternalAction (ACTIONID, COMMAND) VALUES (89031, ?)", Recorder.class.getName());
        TestLogin.signIn("administrator");
        try {
            // The first two and the last arguments are passed as null; the "success" must come
            // back while the administrator is still signed in, before the finally block runs.
            assertEquals("success", ActionExecutionUtil.getInstance().invokeAutoActionExecutor(null, null, changeId, "Add", "change", null));
        } finally {
            // Run on every exit, so the credentials and thread-local set by signIn do not carry
            // into other tests on this thread; the rule rows go too, before the wait below.
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
            MailServerOnLoopback.update("DELETE FROM RuleDefinition WHERE RULEID = ?", ruleId);
            MailServerOnLoopback.update("DELETE FROM Rule_ExternalAction WHERE ACTIONID = 89031");
        }
        // Waits at most 15 seconds; null means the class never ran, and assertNotNull reports it.
        JSONObject change = Recorder.RECEIVED.poll(15, TimeUnit.SECONDS);
        assertNotNull(change);
        // The id is compared as text, so it matches whether the JSON holds it as a number or a
        // string; the whole record is the failure message.
        assertEquals(String.valueOf(changeId), change.get("id").toString(), change.toString());
        assertEquals("Move the mail server 89031", change.getString("title"), change.toString());
    }

    // The change's add runs its triggers as the administrator; the trigger's rule and its action rows go afterwards.
    private static void runAddTriggers(long changeId, long ruleId, String actionRowsDelete) throws Exception {
        TestLogin.signIn("administrator");
        try {
            // The returned value is not checked here; each caller checks the action's effect
            // instead.
            ActionExecutionUtil.getInstance().invokeAutoActionExecutor(null, null, changeId, "Add", "change", null);
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
            MailServerOnLoopback.update("DELETE FROM RuleDefinition WHERE RULEID = ?", ruleId);
            // Each caller passes the delete for its own action table: Rule_ExternalAction for the
            // script, RuleCFMapping for the custom function.
            MailServerOnLoopback.update(actionRowsDelete);
        }
    }

    // A custom trigger of type script on added changes runs its command on the change's JSON
    // ($COMPLETE_JSON_FILE is the file holding it).
    @Test
    void changeTriggerRunsItsScriptOnTheChange() throws Exception {
        TestServer.port();
        // createTempFile gives a unique path, and the delete removes the file so that only the
        // script's cp brings it back; File.length returns 0 for a missing file, which the wait
        // loop relies on.
        File copy = File.createTempFile("change_script_", ".json");
        copy.delete();
        long changeId = MailServerOnLoopback.update("INSERT INTO ChangeDetails (TITLE) VALUES ('Renew the certificates 89033')");
        long ruleId = MailServerOnLoopback.update("INSERT INTO RuleDefinition (RULENAME, MODULE, WHENTOEXEC, TIMETOEXECUTE, ISCASCADE, ISDEACTIVATED) VALUES ('Script 89033', 'change', '1', 1, FALSE, FALSE)");
        MailServerOnLoopback.update("INSERT INTO Rule_ActionsMap (RULEID, ACTIONID, ACTIONTYPE) VALUES (?, 89033, 'script')", ruleId);
        // $COMPLETE_JSON_FILE is stored unexpanded in COMMAND, so the trigger must fill it in; the
        // target is the temp path from above.
        MailServerOnLoopback.update("INSERT INTO Rule_ExternalAction (ACTIONID, COMMAND) VALUES (89033, ?)", "cp $COMPLETE_JSON_FILE " + copy.getAbsolutePath());
        runAddTriggers(changeId, ruleId, "DELETE FROM Rule_ExternalAction WHERE ACTIONID = 89033");
        // Checks every 100 ms, up to 150 times (about 15 seconds), and stops as soon as the copy
        // has any bytes.
        for (int i = 0; i < 150 && copy.length() == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(copy.length() > 0, "the script did not run");
        // The file's JSON wraps the change under the "change" key; the id and the title are both
        // checked, so a copy of another change's data fails.
        JSONObject change = new JSONObject(new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8)).getJSONObject("change");
        copy.delete();
        assertEquals(String.valueOf(changeId), change.get("id").toString(), change.toString());
        assertEquals("Renew the certificates 89033", change.getString("title"), change.toString());
    }

    // A custom trigger of type custom function on added changes runs its function on the change's
    // JSON through the script service.
    @Test
    void changeTriggerRunsItsCustomFunctionOnTheChange() throws Exception {
        TestServer.port();
        // Filled by the stub service's handler on its own thread and read by the test thread after
        // the triggers run.
        BlockingQueue<JSONObject> received = new ArrayBlockingQueue<>(5);
        // Port 0 lets the system pick a free loopback port, read back below to build
        // script_service_url; a backlog of 0 takes the system default.
        HttpServer scriptService = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Records each request body as JSON and answers 200 with {"output":{"result":"success"}};
        // the length given to sendResponseHeaders matches the bytes written.
        scriptService.createContext("/run", exchange -> {
            received.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            byte[] reply = new JSONObject().put("output", new JSONObject().put("result", "success")).toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        scriptService.start();
        long changeId = MailServerOnLoopback.update("INSERT INTO ChangeDetails (TITLE) VALUES ('Patch the firewall 89034')");
        long ruleId = MailServerOnLoopback.update("INSERT INTO RuleDefinition (RULENAME, MODULE, WHENTOEXEC, TIMETOEXECUTE, ISCASCADE, ISDEACTIVATED) VALUES ('Function 89034', 'change', '1', 1, FALSE, FALSE)");
        try {
            // The function is made over the REST API so its id comes from the server;
            // script_service_url points it at the stub, and function_content is what the stub must
            // later receive as "script".
            long functionId = TestServer.api("administrator", "POST", "custom_functions", new JSONObject().put("custom_function", new JSONObject().put("name", "Function 89034")
                    .put("function_type", "global").put("function_content", "return {\"result\":\"success\"};").put("script_service_url", "http://127.0.0.1:" + scriptService.getAddress().getPort() + "/run")))
                    .json().getJSONObject("custom_function").getLong("id");
            MailServerOnLoopback.update("INSERT INTO Rule_ActionsMap (RULEID, ACTIONID, ACTIONTYPE) VALUES (?, 89034, 'custom_function')", ruleId);
            // Maps the workflow action 89034 to the new function's id; the delete handed to
            // runAddTriggers removes just this mapping.
            MailServerOnLoopback.update("INSERT INTO RuleCFMapping (WFACTIONID, CFDETAILID) VALUES (89034, ?)", functionId);
            runAddTriggers(changeId, ruleId, "DELETE FROM RuleCFMapping WHERE WFACTIONID = 89034");
            JSONObject call = received.poll(15, TimeUnit.SECONDS);
            assertNotNull(call, "the custom function did not run");
            assertEquals("return {\"result\":\"success\"};", call.getString("script"));
            // The stub receives the function body under "script" and the change's JSON under
            // input.change.
            JSONObject change = call.getJSONObject("input").getJSONObject("change");
            assertEquals(String.valueOf(changeId), change.get("id").toString(), change.toString());
            assertEquals("Patch the firewall 89034", change.getString("title"), change.toString());
        } finally {
            // stop(0) closes the stub at once, even when an assertion above failed.
            scriptService.stop(0);
        }
    }

    @Test
    void menuWithoutExecutorClassRunsNothing() throws Exception {
        // A new request made over the API, whose id performMenuAction gets below.
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Menu without class 89032")))
                .json().getJSONObject("request").getLong("id");
        TestLogin.signIn("administrator");
        try {
            HashMap props = new HashMap();
            props.put("MENUNAME", "Nothing 89032");
            // Passes a MENUNAME that has no executor class, so the result must have length 0.
            assertEquals(0, ActionExecutionUtil.getInstance().getModuleActionExecutor("Request").performMenuAction(woId, props).length());
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
