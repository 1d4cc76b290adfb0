package com.calvodex.servicedesk.integrations.site24x7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class Site24x7APITest {

    private static JSONObject startRun(long woId, long actionId, long startedAgo) {
        JSONObject run = new JSONObject().put("workOrderId", woId).put("actionId", actionId).put("actionStatus", Site24x7API.SDPMenuActionStatus.INITIATED.getStatus())
                .put("userId", 1).put("actionStartTime", System.currentTimeMillis() - startedAgo);
        return Site24x7API.SDPMenuAPI.ADD_MENU_STATUS.getResponse(run).getJSONObject("menuStatusDetails");
    }

    private static JSONArray runsOf(long woId) {
        return Site24x7API.SDPMenuAPI.GET_MENU_STATUS.getResponse(new JSONObject().put("workOrderId", woId)).getJSONArray("menuStatusDetails");
    }

    // A run started 61 s ago times out and its request gets a note; one started 10 s ago is left running.
    private static long newRequest(String subject) throws Exception {
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject)));
        return added.json().getJSONObject("request").getLong("id");
    }

    @Test
    void runOverAMinuteTimesOut() throws Exception {
        long woId = newRequest("Web server down");
        long recentWoId = newRequest("Web server slow");
        long actionId = System.nanoTime();
        Row menu = new Row("MenuAction");
        menu.set("NAME", "Restart web server");
        menu.set("MODULE", "Request");
        menu.set("THIRDPARTY_APP_ID", actionId);
        DataObject dobj = DataAccess.constructDataObject();
        dobj.addRow(menu);
        DataAccess.add(dobj);
        Object oldRun = startRun(woId, actionId, 61000).get("woToActionId");
        startRun(recentWoId, actionId, 10000);

        Site24x7API.checkAndUpdateTimedOutActions();

        JSONObject run = runsOf(woId).getJSONObject(0);
        assertEquals(String.valueOf(Site24x7API.SDPMenuActionStatus.TIMEOUT.getStatus()), run.get("actionStatus").toString(), run.toString());
        assertEquals(oldRun.toString(), run.get("woToActionId").toString(), run.toString());
        assertEquals(String.valueOf(Site24x7API.SDPMenuActionStatus.INITIATED.getStatus()), runsOf(recentWoId).getJSONObject(0).get("actionStatus").toString());
        Response notes = TestServer.api("administrator", "GET", "requests/" + woId + "/notes", null);
        assertTrue(notes.json().getJSONArray("notes").length() > 0, notes.body);
    }
}
