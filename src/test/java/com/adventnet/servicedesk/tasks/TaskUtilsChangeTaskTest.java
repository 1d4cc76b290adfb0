/*
 * Checks that assigning a change's task fails with a licence error and leaves the task's owner
 * unchanged. The change, task and link rows are inserted directly, with the signed-in
 * administrator as the task's owner, and the credentials and thread-local state are cleared
 * afterwards.
 */
package com.adventnet.servicedesk.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.calvodex.mdh.MDHThreadLocal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class TaskUtilsChangeTaskTest {

    /**
     * Reads the owner straight from TaskDetails. A NULL owner would come back as 0 from getLong.
     */
    private static long ownerOf(Object taskId) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT OWNERID FROM TaskDetails WHERE TASKID = ?")) {
            ps.setObject(1, taskId);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getLong(1);
        }
    }

    // The change module's licence is not held: a change's task (the signed-in owner's, so that the
    // task scope lets it be read) keeps its owner.
    @Test
    void changeTaskIsNotAssignedWhileTheChangeModuleIsDisabled() throws Exception {
        Long userId = TestLogin.signIn("administrator");
        try {
            Object changeId = TestRows.addRow("ChangeDetails", "TITLE", "Swap the UPS batteries").get("CHANGEID");
            Long taskId = (Long) TestRows.addRow("TaskDetails", "TITLE", "Order batteries", "MODULE", "change", "OWNERID", userId).get("TASKID");
            TestRows.addRow("ChangeToTaskDetails", "CHANGEID", changeId, "TASKID", taskId);

            // Assigning the task to user 2 must throw exactly this message. The owner is then read
            // back to show that nothing was written.
            Exception refused = assertThrows(Exception.class, () -> TaskUtils.getInstance().assignTask(taskId, 2L));
            assertEquals("License Error : Change module is not enabled", refused.getMessage());
            assertEquals((long) userId, ownerOf(taskId));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
