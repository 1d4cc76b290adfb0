/*
 * Checks that updateChangeStatusDetails moves a change added at stage 1 and status 1, that the
 * database columns follow, and that the status comment it records is listed with its author and
 * time. Stored columns are read straight from the database through longOf, not only from the
 * returned map.
 */
package com.adventnet.servicedesk.change;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ChangeManagementUtilStageTest {

    /**
     * Runs a query with one long parameter and returns the first column of the first row. The
     * query must return a row, because getLong fails otherwise; closing the statement also closes
     * its result set.
     */
    private static long longOf(String sql, long id) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, id);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void changeMovesToTheChosenStageAndStatus() throws Exception {
        TestServer.port();
        Long userId = TestLogin.signIn("administrator");
        DataObject changeDO = DataAccess.constructDataObject();
        Row row = new Row("ChangeDetails");
        row.set("TITLE", "Renew the firewall licence");
        row.set("WFSTAGEID", 1L);
        row.set("WFSTATUSID", 1L);
        changeDO.addRow(row);
        // The generated CHANGEID is read from the data object that DataAccess.add returns.
        long changeId = (Long) DataAccess.add(changeDO).getFirstValue("ChangeDetails", "CHANGEID");

        // Moves the change to stage 2 and status 2 with a comment. The names are checked in the
        // returned map and the ids in the table.
        LinkedHashMap result = ChangeManagementUtil.getInstance().updateChangeStatusDetails(String.valueOf(changeId), null, "2", String.valueOf(userId), "2", null, "Planning starts");

        assertEquals("Planning", result.get("currentStageName"));
        assertEquals("In Progress", result.get("currentStatusName"));
        // Read back through SQL so the test sees the saved columns rather than the returned map.
        assertEquals(2, longOf("SELECT WFSTAGEID FROM ChangeDetails WHERE CHANGEID = ?", changeId));
        assertEquals(2, longOf("SELECT WFSTATUSID FROM ChangeDetails WHERE CHANGEID = ?", changeId));
    }

    // a status comment keeps who wrote it and when
    @Test
    void statusCommentKeepsItsAuthorAndTime() throws Exception {
        TestServer.port();
        Long userId = TestLogin.signIn("administrator");
        DataObject changeDO = DataAccess.constructDataObject();
        Row row = new Row("ChangeDetails");
        row.set("TITLE", "Renew the proxy licence");
        row.set("WFSTAGEID", 1L);
        row.set("WFSTATUSID", 1L);
        changeDO.addRow(row);
        long changeId = (Long) DataAccess.add(changeDO).getFirstValue("ChangeDetails", "CHANGEID");

        ChangeManagementUtil.getInstance().updateChangeStatusDetails(String.valueOf(changeId), null, "2", String.valueOf(userId), "2", null, "Planning starts now");
        // The first comment listed for stage 2 is the one just written.
        Map comment = (Map) ChangeManagementUtil.getInstance().getStatusCommentsForStage(String.valueOf(changeId), "2", userId).get(0);

        assertEquals("Planning starts now", comment.get("comments"));
        assertEquals(ServiceDeskUtil.getInstance().getUserName(userId), comment.get("commentedby"), comment.toString());
        // A recorded time must show as something other than "Na".
        assertNotEquals("Na", comment.get("commentedon"), comment.toString());
    }
}
