/*
 * Checks that a status change with no transition in the request's life cycle is refused with code
 * 4511 and leaves the status as it was. It builds its own template, an enabled life cycle mapped
 * to it, and one transition from status 1 to 3, then points the request at the template in the
 * database and asks for status 2.
 */
package com.calvodex.sdpod.v3api.workflow.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestLifeCycleExecutorTest {

    // A status change the request's life cycle has no transition for is refused with the life
    // cycle's own code (4511), which the callers tell apart from other failures.
    @Test
    void statusChangeOutsideTheLifeCycleIsRefused() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Headset crackles 99910")))
                .json().getJSONObject("request").getLong("id");
        // the template, life cycle and transition of this test alone, with ids of their own
        long template = MailServerOnLoopback.update("INSERT INTO RequestTemplate_List (TEMPLATENAME, STATUS, ISDELETED) VALUES ('Headsets 99910', 'ACTIVE', FALSE)");
        MailServerOnLoopback.update("INSERT INTO RequestTemplate_Fields (TEMPLATEID, SITEID, STATUSID) VALUES (?, NULL, 1)", template);
        long lifecycle = MailServerOnLoopback.update("INSERT INTO Lifecycle (ISENABLED, NAME) VALUES (TRUE, 'Headset repair 99910')");
        MailServerOnLoopback.update("INSERT INTO Lifecycle_Template_Map (TEMPLATEID, LIFECYCLEID) VALUES (?, ?)", template, lifecycle);
        // The only transition goes from status 1 to status 3, so a move from 1 to 2 has no
        // transition to take.
        long transition = MailServerOnLoopback.update("INSERT INTO Transition (NAME, SOURCE_STATUSID, TARGET_STATUSID) VALUES ('Repaired', 1, 3)");
        MailServerOnLoopback.update("INSERT INTO Lifecycle_Transition_Map (LIFECYCLEID, TRANSITIONID) VALUES (?, ?)", lifecycle, transition);
        // The request takes the template by a direct update, so the life cycle mapped to the
        // template governs it.
        MailServerOnLoopback.update("UPDATE WorkOrder SET TEMPLATEID = ? WHERE WORKORDERID = ?", template, id);
        Response onHold = TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("status", new JSONObject().put("id", 2))));
        assertEquals(4511, onHold.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), onHold.body);
        Response stored = TestServer.api("administrator", "GET", "requests/" + id, null);
        // The refused change left the status at 1.
        assertEquals(1, stored.json().getJSONObject("request").getJSONObject("status").getLong("id"), stored.body);
    }
}
