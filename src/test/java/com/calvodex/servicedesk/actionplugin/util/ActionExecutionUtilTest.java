/*
 * Checks the action plugin utility in two cases: a change custom trigger runs its Java action
 * class through the job queue, and a request menu without an executor class runs nothing. Recorder
 * receives the record and passes it to the test thread through a bounded queue. Both tests sign in
 * as administrator and clear the credentials and thread-local data in finally, so a failure does
 * not leave them set for later tests.
 */
package com.calvodex.servicedesk.actionplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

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
         * Holds up to 5 records; add throws IllegalStateException past that.
         */
        static final BlockingQueue<JSONObject> RECEIVED = new ArrayBlockingQueue<>(5);

        public JSONObject execute(ExecutorData data) throws Exception {
            RECEIVED.add(data.getDataJSON());
            return new JSONObject().put("result", "success");
        }
    }

    // A custom trigger on added changes runs its class as a queued external action, on the change's data.
    @Test
    void changeTriggerRunsItsClassThroughTheJobQueue() throws Exception {
        // update returns the generated change id. The rule rows link the rule to action id 89031,
        // whose COMMAND names Recorder.
        long changeId = MailServerOnLoopback.update("INSERT INTO ChangeDetails (TITLE) VALUES ('Move the mail server 89031')");
        long ruleId = MailServerOnLoopback.update("INSERT INTO RuleDefinition (RULENAME, MODULE, WHENTOEXEC, TIMETOEXECUTE, ISCASCADE, ISDEACTIVATED) VALUES ('Record 89031', 'change', '1', 1, FALSE, FALSE)");
        MailServerOnLoopback.update("INSERT INTO Rule_ActionsMap (RULEID, ACTIONID, ACTIONTYPE) VALUES (?, 89031, 'class')", ruleId);
        MailServerOnLoopback.update("INSERT INTO Rule_ExternalAction (ACTIONID, COMMAND) VALUES (89031, ?)", Recorder.class.getName());
        TestLogin.signIn("administrator");
        try {
            // "success" is the call's own return value; the class runs later from the job queue,
            // which the poll below waits for.
            assertEquals("success", ActionExecutionUtil.getInstance().invokeAutoActionExecutor(null, null, changeId, "Add", "change", null));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
            // The rule and its external action are removed even on failure, so they do not fire
            // for other changes.
            MailServerOnLoopback.update("DELETE FROM RuleDefinition WHERE RULEID = ?", ruleId);
            MailServerOnLoopback.update("DELETE FROM Rule_ExternalAction WHERE ACTIONID = 89031");
        }
        JSONObject change = Recorder.RECEIVED.poll(15, TimeUnit.SECONDS);
        assertNotNull(change);
        // The id is compared as a string so the check passes whether the data holds it as a number
        // or as a string.
        assertEquals(String.valueOf(changeId), change.get("id").toString(), change.toString());
        assertEquals("Move the mail server 89031", change.getString("title"), change.toString());
    }

    @Test
    void menuWithoutExecutorClassRunsNothing() throws Exception {
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Menu without class 89032")))
                .json().getJSONObject("request").getLong("id");
        TestLogin.signIn("administrator");
        try {
            HashMap props = new HashMap();
            props.put("MENUNAME", "Nothing 89032");
            // With only MENUNAME in the props and no executor class, the result has length 0.
            assertEquals(0, ActionExecutionUtil.getInstance().getModuleActionExecutor("Request").performMenuAction(woId, props).length());
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
