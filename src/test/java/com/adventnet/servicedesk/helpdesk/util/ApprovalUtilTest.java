package com.adventnet.servicedesk.helpdesk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ApprovalUtilTest {

    private static long addRequest(String subject) throws Exception {
        Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject)));
        assertEquals(201, added.status, added.body);
        return added.json().getJSONObject("request").getLong("id");
    }

    private static long execute(String sql, Object... values) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            return keys.next() ? keys.getLong(1) : 0L;
        }
    }

    @Test
    void approvalExistsOnlyOnItsRequestAndLevelWhileNotDeleted() throws Exception {
        long request = addRequest("New starter needs a laptop");
        long other = addRequest("Second monitor");
        long stageId = 770001L;
        DataObject approval = DataAccess.constructDataObject();
        Row approvalRow = new Row("ApprovalDetails");
        approvalRow.set("APPROVAL_STAGEID", stageId);
        approvalRow.set("STAGEID", 1L);
        approvalRow.set("APPROVERID", 2L);
        approval.addRow(approvalRow);
        long approvalId = (Long) DataAccess.add(approval).getFirstValue("ApprovalDetails", "APPROVALID");
        execute("INSERT INTO ApprovalStageMapping (APPROVAL_STAGEID, WORKORDERID) VALUES (?, ?)", stageId, request);

        ApprovalUtil util = ApprovalUtil.getInstance();
        assertTrue(util.isApprovalExist(approvalId, 1L, request, "Request"));
        assertTrue(util.isApprovalExist(approvalId, null, null, null));
        assertFalse(util.isApprovalExist(approvalId, 1L, other, "Request"));
        assertFalse(util.isApprovalExist(approvalId, 2L, request, "Request"));
        assertFalse(util.isApprovalExist(approvalId + 1000000L, null, null, null));

        execute("UPDATE ApprovalDetails SET ISDELETED = TRUE WHERE APPROVALID = ?", approvalId);
        assertFalse(util.isApprovalExist(approvalId, 1L, request, "Request"));
    }

    @Test
    void allPendingApprovalsShownOnlyWhenConfigured() throws Exception {
        ApprovalUtil util = ApprovalUtil.getInstance();
        assertFalse(util.showAllPendingApproval());
        DataObject config = DataAccess.constructDataObject();
        Row row = new Row("GlobalConfig");
        row.set("HELPDESKID", 1L);
        row.set("CATEGORY", "SHOW_PENDING_APPROVALS");
        row.set("PARAMETER", "ALL_STATUS");
        row.set("PARAMVALUE", "true");
        config.addRow(row);
        config = DataAccess.add(config);
        try {
            assertTrue(util.showAllPendingApproval());
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("GlobalConfig", "GLOBALCONFIGID"), config.getFirstValue("GlobalConfig", "GLOBALCONFIGID"), 0));
        }
    }

    @Test
    void approverRejectsPendingApprovalOnce() throws Exception {
        long request = addRequest("Access to the finance share");
        long level = TestRows.add("ApprovalLevel", "ID", "LEVEL", 1, "NAME", "Level 1", "STATUS_ID", 2L);
        TestRows.add("Request_ApprovalLevel", "ID", "ENTITYID", request, "LEVELID", level);
        long approval = TestRows.add("ApprovalDetails", "APPROVALID", "APPROVAL_LEVEL_ID", level, "APPROVERID", 3L, "STATUSID", 2L, "EMAIL", "guest@localhost");

        JSONObject result = ApprovalUtil.getInstance().requestApprovalAction(false, "Not in budget", request, level, approval, 3L);
        assertEquals("200", result.getString("status"), result.toString());
        assertEquals("Reject success", result.getString("display_message"));
        Row approvalRow = DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approval, 0)).getFirstRow("ApprovalDetails");
        assertEquals(4L, approvalRow.get("STATUSID"));
        assertEquals("Not in budget", approvalRow.get("COMMENTS"));
        assertEquals(4L, DataAccess.get("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "ID"), level, 0)).getFirstValue("ApprovalLevel", "STATUS_ID"));
        assertEquals(4L, DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), request, 0)).getFirstValue("WorkOrderStates", "APPR_STATUSID"));

        // acted on already: refused with the API's message
        JSONObject again = ApprovalUtil.getInstance().requestApprovalAction(true, null, request, level, approval, 3L);
        assertEquals("400", again.getString("status"), again.toString());
        assertEquals("This approval has already been answered.", again.getString("display_message"));
    }
}
