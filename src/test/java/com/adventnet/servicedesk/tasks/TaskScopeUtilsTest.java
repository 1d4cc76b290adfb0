package com.adventnet.servicedesk.tasks;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TaskScopeUtilsTest {

    @Test
    void requesterSeesTasksOnlyWhereTheTemplateAllows() throws Exception {
        long requestId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Can I see tasks"))).json().getJSONObject("request").getLong("id");
        TestLogin.signIn("guest");
        assertFalse(TaskScopeUtils.getInstance().canRequesterViewTasks(requestId));
        assertFalse(TaskScopeUtils.getInstance().canRequesterViewTasks(-99L));

        DataObject dob = ResourcesUtil.getInstance().constructDataObject();
        Row template = new Row("RequestTemplate_List");
        template.set("TEMPLATENAME", "Visible tasks " + System.nanoTime());
        template.set("STATUS", "ACTIVE");
        template.set("ISDELETED", false);
        template.set("IS_CATALOG_TEMPLATE", false);
        template.set("CAN_REQUESTER_VIEW_TASKS", true);
        dob.addRow(template);
        dob = ResourcesUtil.getInstance().add(dob);
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("UPDATE WorkOrder SET TEMPLATEID = ? WHERE WORKORDERID = ?")) {
            ps.setLong(1, (Long) dob.getFirstValue("RequestTemplate_List", "TEMPLATEID"));
            ps.setLong(2, requestId);
            ps.executeUpdate();
        }
        assertTrue(TaskScopeUtils.getInstance().canRequesterViewTasks(requestId));
    }
}
