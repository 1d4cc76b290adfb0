package com.adventnet.servicedesk.archive.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.archive.form.SDArchiveConfigForm;
import com.adventnet.servicedesk.server.TestServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SDArchiveUtilTest {

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.port();
    }

    @Test
    void runWithBothSchedulesOffOnlySavesTheTimeAndLogs() throws Exception {
        SDArchiveConfigUtil.getInstance().saveArchiveRuleAndSettings(new SDArchiveConfigForm());
        long start = System.currentTimeMillis();
        SDArchiveUtil.getInstance().runWorkOrderArchive();

        assertTrue(Long.parseLong(SDArchiveConfigUtil.getInstance().getLastArchiveTime()) >= start);
        try (Connection conn = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = conn.prepareStatement("SELECT MESSAGE FROM ErrorLog WHERE SUBERRORMODULE = 'Data Deletion/Archiving' AND OCCURREDTIME >= ? ORDER BY ERRORLOGID")) {
            ps.setLong(1, start);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals("Scheduled Data Archiving/Deletion completed.", rs.getString(1));
        }
    }
}
