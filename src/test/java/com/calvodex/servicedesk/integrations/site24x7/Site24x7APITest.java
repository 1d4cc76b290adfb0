/*
 * Tests the Site24x7 bookkeeping of menu-action runs: timeouts, statuses taken from automation
 * logs, and the syncing of menus with the automations Site24x7 lists. Runs are written through
 * ADD_MENU_STATUS with a start time set back by a chosen number of milliseconds, then read back
 * through GET_MENU_STATUS once one Site24x7API batch method has run. Notes are checked through the
 * test server's REST API as administrator. The second test needs the loopback Site24x7 server and
 * the shared LOGS array from Site24x7IntegrationTest, and it clears LOGS in finally so no later
 * test sees its entries.
 */
package com.calvodex.servicedesk.integrations.site24x7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class Site24x7APITest {

    /**
     * Records one INITIATED run by user 1 whose actionStartTime is startedAgo milliseconds before
     * now, so 61000 yields a run that began 61 s ago. It returns the stored menuStatusDetails,
     * whose woToActionId and actionStartTime the tests read later.
     */
    private static JSONObject startRun(long woId, long actionId, long startedAgo) {
        JSONObject run = new JSONObject().put("workOrderId", woId).put("actionId", actionId).put("actionStatus", Site24x7API.SDPMenuActionStatus.INITIATED.getStatus())
                .put("userId", 1).put("actionStartTime", System.currentTimeMillis() - startedAgo);
        return Site24x7API.SDPMenuAPI.ADD_MENU_STATUS.getResponse(run).getJSONObject("menuStatusDetails");
    }

    /**
     * Each request in these tests gets one run, so callers read only index 0 of the returned
     * array.
     */
    private static JSONArray runsOf(long woId) {
        return Site24x7API.SDPMenuAPI.GET_MENU_STATUS.getResponse(new JSONObject().put("workOrderId", woId)).getJSONArray("menuStatusDetails");
    }

    // A run started 61 s ago times out and its request gets a note; one started 10 s ago is left running.
    private static long newRequest(String subject) throws Exception {
        // Creates a request as administrator and returns the id the API gives back, so each run
        // and its notes belong to a request of their own.
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject)));
        return added.json().getJSONObject("request").getLong("id");
    }

    @Test
    void runOverAMinuteTimesOut() throws Exception {
        long woId = newRequest("Web server down");
        long recentWoId = newRequest("Web server slow");
        // The nanosecond clock gives an action id that is unlikely to match the THIRDPARTY_APP_ID
        // of a MenuAction row left by an earlier run.
        long actionId = System.nanoTime();
        // The MenuAction row links the action id to a readable name through THIRDPARTY_APP_ID, and
        // the timeout note is expected to contain that name.
        Row menu = new Row("MenuAction");
        menu.set("NAME", "Restart web server");
        menu.set("MODULE", "Request");
        menu.set("THIRDPARTY_APP_ID", actionId);
        DataObject dobj = DataAccess.constructDataObject();
        dobj.addRow(menu);
        DataAccess.add(dobj);
        // Keeping woToActionId shows later that the timeout updates this run's own record rather
        // than adding a new one.
        Object oldRun = startRun(woId, actionId, 61000).get("woToActionId");
        startRun(recentWoId, actionId, 10000);
        // A run of another action: its note names its own action.
        long dnsWoId = newRequest("Name lookups fail");
        long dnsActionId = System.nanoTime();
        TestRows.add("MenuAction", "MENUID", "NAME", "Flush DNS", "MODULE", "Request", "THIRDPARTY_APP_ID", dnsActionId);
        startRun(dnsWoId, dnsActionId, 61000);

        // One call handles the runs of both actions. The 61 s runs are older than a minute and the
        // 10 s run is not.
        Site24x7API.checkAndUpdateTimedOutActions();

        JSONObject run = runsOf(woId).getJSONObject(0);
        // Both sides are compared as strings, so the check holds whether the status is stored as a
        // number or as text.
        assertEquals(String.valueOf(Site24x7API.SDPMenuActionStatus.TIMEOUT.getStatus()), run.get("actionStatus").toString(), run.toString());
        assertEquals(oldRun.toString(), run.get("woToActionId").toString(), run.toString());
        assertEquals(String.valueOf(Site24x7API.SDPMenuActionStatus.INITIATED.getStatus()), runsOf(recentWoId).getJSONObject(0).get("actionStatus").toString());
        Response notes = TestServer.api("administrator", "GET", "requests/" + woId + "/notes", null);
        assertTrue(notes.json().getJSONArray("notes").getJSONObject(0).getString("description").contains("Restart web server"), notes.body);
        Response dnsNotes = TestServer.api("administrator", "GET", "requests/" + dnsWoId + "/notes", null);
        assertTrue(dnsNotes.json().getJSONArray("notes").getJSONObject(0).getString("description").contains("Flush DNS"), dnsNotes.body);
    }

    /**
     * Builds one log entry in the shape the loopback server returns. thirdparty_id joins
     * woToActionId and actionStartTime with a hyphen, so a run 42 started at 1000 gives "42-1000".
     * action_status 1 marks the run COMPLETED and 0 marks it FAILED.
     */
    private static JSONObject logOf(JSONObject run, long actionId, int status) {
        return new JSONObject().put("action_id", actionId).put("action_name", "Restart").put("action_reason", "exit 1").put("action_status", status)
                .put("thirdparty_details", new JSONObject().put("thirdparty_id", run.get("woToActionId") + "-" + run.get("actionStartTime")));
    }

    // The runs the logs tell of are marked COMPLETED (status other than 0) or FAILED (0), each with a note on its request;
    // the log is given for yesterday and today alike, yet each run gets one note.
    @Test
    void pendingRunsTakeTheirStatusFromTheLogsAndMenusFollowTheAutomations() throws Exception {
        // Also stores the Site24x7 configuration that points at this server. The list of
        // executions it collects is not read here.
        HttpServer server = Site24x7IntegrationTest.site24x7(new ArrayList<JSONObject>());
        try {
            Long serviceId = IntegrationUtil.getInstance().getServiceID("Site24x7 Integration");
            // A menu for 9001 already exists under an old name. Syncing must rename it to
            // "Restart" from the automation list and must not add a second row.
            TestRows.add("MenuAction", "MENUID", "NAME", "Old restart", "MODULE", "Request", "SERVICEID", serviceId, "INTERNAL_NAME", "site24x7_action_9001", "THIRDPARTY_APP_ID", 9001L);
            Site24x7API.syncMenus();
            JSONArray menus = RequestActionExecutionUtil.getInstance().getAllMenuDetailsFromServiceID(serviceId).getJSONArray("MENUS");
            // Menus are keyed by THIRDPARTY_APP_ID, so two menus with the same automation id would
            // collapse into one key and fail the count below.
            JSONObject byAction = new JSONObject();
            for (int i = 0; i < menus.length(); i++) {
                byAction.put(menus.getJSONObject(i).get("THIRDPARTY_APP_ID").toString(), menus.getJSONObject(i));
            }
            assertEquals(2, byAction.length(), menus.toString());
            assertEquals("Restart", byAction.getJSONObject("9001").getString("NAME"), menus.toString());
            assertEquals("site24x7_action_9002", byAction.getJSONObject("9002").getString("INTERNAL_NAME"), menus.toString());

            long doneWoId = newRequest("Mail server down");
            long failedWoId = newRequest("Mail server slow");
            long actionId = System.nanoTime();
            TestRows.add("MenuAction", "MENUID", "NAME", "Restart", "MODULE", "Request", "THIRDPARTY_APP_ID", actionId);
            // A start 1 s ago keeps both runs far from the one-minute timeout, so only the logs
            // can change their status.
            JSONObject done = startRun(doneWoId, actionId, 1000);
            JSONObject failed = startRun(failedWoId, actionId, 1000);
            // LOGS is returned for every logs request, so the queries for yesterday and for today
            // both see these two entries.
            Site24x7IntegrationTest.LOGS.put(logOf(done, actionId, 1)).put(logOf(failed, actionId, 0));
            Site24x7API.updateStatusForPendingActions();

            assertEquals(String.valueOf(Site24x7API.SDPMenuActionStatus.COMPLETED.getStatus()), runsOf(doneWoId).getJSONObject(0).get("actionStatus").toString());
            assertEquals(String.valueOf(Site24x7API.SDPMenuActionStatus.FAILED.getStatus()), runsOf(failedWoId).getJSONObject(0).get("actionStatus").toString());
            Response notes = TestServer.api("administrator", "GET", "requests/" + failedWoId + "/notes", null);
            // The failed run appears in the logs twice, yet it must get exactly one note.
            assertEquals(1, notes.json().getJSONArray("notes").length(), notes.body);
        } finally {
            Site24x7IntegrationTest.LOGS.clear();
            server.stop(0);
        }
    }
}
