package com.adventnet.servicedesk.servlet.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestOperationUtilTest {

    @Test
    void reopeningAClosedRequestNeedsTheReopenRole() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Closed one"))).json().getJSONObject("request").getLong("id");
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("UPDATE WorkOrderStates SET STATUSID = 4 WHERE WORKORDERID = ?")) {
            ps.setLong(1, id);
            ps.executeUpdate();
        }
        TestLogin.signIn("guest");
        assertFalse(RequestOperationUtil.getInstance().canReopenRequest(String.valueOf(id), "1"));
        assertTrue(RequestOperationUtil.getInstance().canReopenRequest(String.valueOf(id), "3"));
    }

    @Test
    void unsetDatesGiveNoText() throws Exception {
        TestLogin.signIn("administrator");
        assertNull(RequestOperationUtil.getInstance().convertLongToDate(0L));
        assertNull(RequestOperationUtil.getInstance().convertLongToDate(-1L));
    }
}
