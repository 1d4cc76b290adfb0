/*
 * Tests RequestOperationUtil two ways. In-process, the thread is signed in first. Over HTTP, the
 * tests call the request operation servlet. Every request under test is created through the v3 API
 * as administrator.
 */
package com.adventnet.servicedesk.servlet.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestOperationUtilTest {

    @Test
    void reopeningAClosedRequestNeedsTheReopenRole() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Closed one"))).json().getJSONObject("request").getLong("id");
        // Sets the request's state row to status 4 by direct SQL, not through the API.
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("UPDATE WorkOrderStates SET STATUSID = 4 WHERE WORKORDERID = ?")) {
            ps.setLong(1, id);
            ps.executeUpdate();
        }
        // The checks run as guest, after the status change. For the same request and login, only
        // the second argument turns the answer from false to true.
        TestLogin.signIn("guest");
        assertFalse(RequestOperationUtil.getInstance().canReopenRequest(String.valueOf(id), "1"));
        assertTrue(RequestOperationUtil.getInstance().canReopenRequest(String.valueOf(id), "3"));
    }

    @Test
    void unsetDatesGiveNoText() throws Exception {
        TestLogin.signIn("administrator");
        // Both zero and -1 must give null rather than a formatted date.
        assertNull(RequestOperationUtil.getInstance().convertLongToDate(0L));
        assertNull(RequestOperationUtil.getInstance().convertLongToDate(-1L));
    }

    // The request servlet writes a request's details as XML, and the reason when there is no such request.
    @Test
    void requestDetailsAreWrittenAsXml() throws Exception {
        // The angle brackets in the subject let the check below prove the XML escapes them as &lt;
        // and &gt;.
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Details as <xml> 96811").put("requester", new JSONObject().put("id", "3")))).json().getJSONObject("request").getLong("id");
        Response details = TestServer.call("administrator", "GET", "/servlet/RequestOperationServlet", Map.of("workOrderID", String.valueOf(id)));
        assertEquals(200, details.status, details.body);
        // startsWith pins the exact opening elements and their order, and the message must carry
        // the new request's id.
        assertTrue(details.body.startsWith("<operation><operationstatus>Success</operationstatus><message>WorkOrder Details Retrieved Successfully for the WorkOrderID: " + id + "</message><Details>"), details.body);
        assertTrue(details.body.contains("<propname key='subject'>Details as &lt;xml&gt; 96811</propname>"), details.body);

        // A negative id stands for a request that does not exist. Only the Failure prefix is
        // checked, not the reason text.
        Response missing = TestServer.call("administrator", "GET", "/servlet/RequestOperationServlet", Map.of("workOrderID", "-96811"));
        assertTrue(missing.body.startsWith("<operation><operationstatus>Failure</operationstatus><message>"), missing.body);
    }
}
