package com.adventnet.servicedesk.helpdesk.sla.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestServer;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class SLAAuditServiceTest {

    @Test
    void startUpSchedulesTheSLAEscalationOnce() throws Exception {
        TestServer.port();
        // Started again (a restart): the task stored at the first start is found, not scheduled twice.
        new SLAAuditService().start();
        try (Connection conn = RelationalAPI.getInstance().getConnection();
                ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM Task_Input INNER JOIN TaskEngine_Task ON TaskEngine_Task.TASK_ID = Task_Input.TASK_ID"
                        + " INNER JOIN Schedule ON Schedule.SCHEDULE_ID = Task_Input.SCHEDULE_ID"
                        + " WHERE TaskEngine_Task.TASK_NAME = 'SLAEscalationTemplate' AND Schedule.SCHEDULE_NAME = 'SLAEscalationSchedule'")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }
}
