/*
 * Checks that assigning a change owner is refused with a licence error and that the stored owner
 * stays as it was. The test signs in as administrator, inserts a ChangeDetails row with technician
 * 1, asks assignOwner to move it to technician 2, and then reads TECHNICIANID back over plain
 * JDBC. Credentials and the thread-local are cleared in finally, so later tests start signed out.
 */
package com.adventnet.servicedesk.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestLogin;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.change.auth.AccessTheChange;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class ProblemAndChangeUtilChangeOwnerTest {

    /**
     * Reads the owner straight from the table, not through the persistence layer. rs.next() is not
     * checked, so the query must find exactly one row; on an unknown id, getLong on the empty
     * result raises an SQLException.
     */
    private static long ownerOf(Long changeId) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT TECHNICIANID FROM ChangeDetails WHERE CHANGEID = ?")) {
            ps.setLong(1, changeId);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getLong(1);
        }
    }

    // Without the change module's licence a change's owner is refused before any row is touched.
    @Test
    void changeOwnerIsNotAssignedWithoutTheChangeModule() throws Exception {
        TestLogin.signIn("administrator");
        try {
            Row change = new Row("ChangeDetails");
            change.set("TITLE", "Retire the old SAN");
            change.set("TECHNICIANID", 1L);
            DataObject changeDO = DataAccess.constructDataObject();
            changeDO.addRow(change);
            // Takes the generated CHANGEID from the DataObject returned by add. It is kept in a
            // local so the lambda below can capture it.
            Long changeId = (Long) DataAccess.add(changeDO).getFirstValue("ChangeDetails", "CHANGEID");

            Exception refused = assertThrows(Exception.class,
                    () -> ProblemAndChangeUtil.getInstance().assignOwner(changeId, 2L, "Change", AccessTheChange.getInstance().getChangeDO(changeId)));
            assertEquals("License Error : change module is not enabled", refused.getMessage());
            // Comparing against the value set at insert (1) rather than the requested 2 catches a
            // write that happened before the exception.
            assertEquals(1L, ownerOf(changeId));
        } finally {
            // Both clean-ups run even when an assertion fails, so the signed-in administrator does
            // not carry over to other tests on this thread.
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
