/*
 * Checks the per-technician change counts against ChangeDetails rows written directly for
 * technician 2, some open, one in the Close stage and one deleted.
 */
package com.adventnet.servicedesk.change;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.servicedesk.change.ChangeAdminUtil;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class ChangeManagementUtilCountsTest {

    private static void change(String title, Long stageId, long createdTime, Long deletedTime) throws Exception {
        TestRows.addRow("ChangeDetails", "TITLE", title, "TECHNICIANID", 2L, "WFSTAGEID", stageId, "CREATEDTIME", createdTime, "DELETEDTIME", deletedTime);
    }

    @Test
    void technicianCountsLeaveOutClosedAndDeletedChanges() throws Exception {
        TestServer.port();
        TestLogin.signIn("administrator");
        // The Close stage id marks one change as closed; the others have no stage.
        Long closeStage = ChangeAdminUtil.getInstance().getStageId("Close");
        assertNotNull(closeStage);
        ChangeManagementUtil util = ChangeManagementUtil.getInstance();
        // The open count is read before any rows are added, because other tests may have left open
        // changes for user 2.
        long openBefore = util.getMyOpenChangesCount(2L);

        change("Patch web servers", null, 5001L, null);
        change("Rotate certificates", null, 5002L, null);
        change("Retire old NAS", closeStage, 5003L, null);
        // Created at 9000 and deleted at 9001, this change lies outside the 5000–5999 window, and
        // being deleted it is not counted as open either.
        change("Abandoned idea", null, 9000L, 9001L);

        assertEquals(openBefore + 2, util.getMyOpenChangesCount(2L));
        // In the 5000–5999 window the counts are: total 3 (created at 5001, 5002 and 5003), closed
        // 1 (the Close stage) and open 2.
        HashMap counts = util.getChangeCountForTech(2L, 5000L, 5999L);
        assertEquals(3L, ((Number) counts.get("total")).longValue());
        assertEquals(1L, ((Number) counts.get("closed")).longValue());
        assertEquals(2L, ((Number) counts.get("open")).longValue());
    }
}
