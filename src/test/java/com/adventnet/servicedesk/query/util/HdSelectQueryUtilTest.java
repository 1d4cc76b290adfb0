package com.adventnet.servicedesk.query.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class HdSelectQueryUtilTest {

    private long addRequest(String subject) throws Exception {
        return TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject))).json().getJSONObject("request").getLong("id");
    }

    private List requestIds(SelectQuery query) throws Exception {
        List ids = new ArrayList();
        try (DataSet rows = RelationalAPI.getInstance().executeQuery(query)) {
            while (rows.next()) {
                ids.add(rows.getValue("WOID"));
            }
        }
        return ids;
    }

    @Test
    void pendingStatusCriteriaTakesOnlyPendingStatuses() throws Exception {
        TestLogin.signIn("administrator");
        Criteria pending = HdSelectQueryUtil.getInstance().getStatusCriteria("pending");
        assertEquals("STATUSID", pending.getColumn().getColumnName());
        List ids = Criteria.toList(pending.getValue());
        assertTrue(ids.contains(1L) && ids.contains(2L), ids.toString());
        assertFalse(ids.contains(3L) || ids.contains(4L), ids.toString());
    }

    @Test
    void pendingViewLeavesClosedRequestsOutAllRequestsKeepsThem() throws Exception {
        long open = addRequest("Still open");
        long closed = addRequest("Done already");
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("UPDATE WorkOrderStates SET STATUSID = 4 WHERE WORKORDERID = ?")) {
            ps.setLong(1, closed);
            ps.executeUpdate();
        }
        Long userId = TestLogin.signIn("administrator");
        HashMap values = new HashMap();
        values.put("USER_ID", userId);

        List pending = requestIds(HdSelectQueryUtil.getInstance().getSelectQuery(null, "All_Pending", null, values, null));
        assertTrue(pending.contains(open), pending.toString());
        assertFalse(pending.contains(closed), pending.toString());

        List all = requestIds(HdSelectQueryUtil.getInstance().getSelectQuery(null, "All_Requests", null, values, null));
        assertTrue(all.contains(open) && all.contains(closed), all.toString());
    }
}
