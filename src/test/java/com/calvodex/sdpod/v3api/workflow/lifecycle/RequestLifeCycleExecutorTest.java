/*
 * Checks through the HTTP API that a request's status cannot be moved along a path its life cycle
 * lacks. The test creates a request over the API. It then writes a template, an enabled life cycle
 * with a single transition from status 1 to status 3, and their mapping rows straight into the
 * database. Finally it points the request at that template and asks for status 2.
 */
package com.calvodex.sdpod.v3api.workflow.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import java.sql.Connection;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestLifeCycleExecutorTest {

    // A status change the request's life cycle has no transition for is refused with the life
    // cycle's own code (4511), which the callers tell apart from other failures.
    @Test
    void statusChangeOutsideTheLifeCycleIsRefused() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Headset crackles 99910")))
                .json().getJSONObject("request").getLong("id");
        // try-with-resources closes both the statement and the connection, and all inserts run
        // before the PUT that depends on them.
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            st.executeUpdate("INSERT INTO RequestTemplate_List (TEMPLATEID, TEMPLATENAME, STATUS, ISDELETED) VALUES (99910, 'Headsets 99910', 'ACTIVE', FALSE)");
            st.executeUpdate("INSERT INTO RequestTemplate_Fields (TEMPLATEID, SITEID, STATUSID) VALUES (99910, NULL, 1)");
            st.executeUpdate("INSERT INTO Lifecycle (LIFECYCLEID, ISENABLED, NAME) VALUES (99910, TRUE, 'Headset repair 99910')");
            st.executeUpdate("INSERT INTO Lifecycle_Template_Map (TEMPLATEID, LIFECYCLEID) VALUES (99910, 99910)");
            st.executeUpdate("INSERT INTO Transition (TRANSITIONID, NAME, SOURCE_STATUSID, TARGET_STATUSID) VALUES (99910, 'Repaired', 1, 3)");
            st.executeUpdate("INSERT INTO Lifecycle_Transition_Map (LIFECYCLEID, TRANSITIONID) VALUES (99910, 99910)");
            // This update links the request to template 99910, and through Lifecycle_Template_Map
            // to life cycle 99910 and its single transition.
            st.executeUpdate("UPDATE WorkOrder SET TEMPLATEID = 99910 WHERE WORKORDERID = " + id);
        }
        Response onHold = TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("status", new JSONObject().put("id", 2))));
        assertEquals(4511, onHold.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), onHold.body);
        Response stored = TestServer.api("administrator", "GET", "requests/" + id, null);
        // The refused change must leave the stored status at 1, the source status of the only
        // transition.
        assertEquals(1, stored.json().getJSONObject("request").getJSONObject("status").getLong("id"), stored.body);
    }
}
