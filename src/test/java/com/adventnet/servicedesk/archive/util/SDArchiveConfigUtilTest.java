/*
 * Posts the archive settings page through TestServer as the administrator and checks what it
 * stores. One POST sends three exception rules and ticks rules 1 and 2 by CHECK_BOX and rule 3 by
 * CHECK_BOX_DELETION. It also turns both schedules on. A second, empty POST must turn the schedule
 * off and remove it.
 */
package com.adventnet.servicedesk.archive.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SDArchiveConfigUtilTest {

    /**
     * Returns column 1 of each result row as a string; the connection and result set close when
     * the block ends.
     */
    private static List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); ResultSet rs = conn.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
        }
        return rows;
    }

    // The settings page saves the rules, the ticked exceptions of each schedule and the schedule itself.
    @Test
    void settingsPageSavesExceptionsAndSchedule() throws Exception {
        String tomorrow = new SimpleDateFormat("dd MMM yyyy").format(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L));
        // Split over three Map.of calls because Map.of takes at most ten pairs; the HashMap copy
        // lets putAll add the rest.
        Map<String, String> params = new HashMap<>(Map.of("RULE_CRITERIA_1", "2", "MATCH_CRITERIA_1", "CONTAIN", "SELECT_DATA_1", "ceo@example.com",
                "RULE_CRITERIA_2", "13", "MATCH_CRITERIA_2", "IS", "SELECT_DATA_2", "x",
                "RULE_CRITERIA_3", "3", "MATCH_CRITERIA_3", "IS", "SELECT_DATA_3", "board@example.com"));
        params.putAll(Map.of("CHECK_BOX_DELETION", "3", "enableArchiveSchedule", "true", "enableDeletionSchedule", "true", "allowExceptionForArchive", "true",
                "allowExceptionForDeletion", "true", "statusCriteriaDel", "CLOSED_ONLY", "dateCriteriaDel", "CLOSED_DATE", "durationCriteriaDel", "3"));
        params.putAll(Map.of("startDate", tomorrow, "hrs", "9", "mins", "30", "interval", "2"));
        Response saved = TestServer.call("administrator", "POST", "/SDArchiveConfig.do?CHECK_BOX=1&CHECK_BOX=2", params);
        assertEquals(200, saved.status, saved.body);

        // Rules 1 and 2 are ticked for archiving, yet only rule 1 leaves a REQUESTS_ARCHIVE row;
        // criteria 2 is expected stored as TO_EMAIL, and 3, ticked for deletion, as CC_EMAIL.
        assertEquals(List.of("TO_EMAIL:CONTAIN:ceo@example.com"), rows("SELECT RULE_STRING || ':' || CONDITION_STRING || ':' || \"VALUE\" FROM Archive_Exceptions WHERE EXCEPTION_TYPE = 'REQUESTS_ARCHIVE'"));
        assertEquals(List.of("CC_EMAIL"), rows("SELECT RULE_STRING FROM Archive_Exceptions WHERE EXCEPTION_TYPE = 'REQUESTS_DELETION'"));
        // The deletion settings leave exactly one positive query id in GlobalConfig.
        List<String> queryId = rows("SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER = 'ARCHIVE_REQUEST_DELETION_SQID'");
        assertEquals(1, queryId.size());
        assertTrue(Long.parseLong(queryId.get(0)) > 0);
        // The schedule runs every 2 days from 9:30 tomorrow, as the page shows it again.
        assertEquals(List.of("48"), rows("SELECT TIME_PERIOD FROM Periodic INNER JOIN Schedule ON Schedule.SCHEDULE_ID = Periodic.SCHEDULE_ID WHERE SCHEDULE_NAME = 'DataArchiveSchedule'"));
        // The response lists form fields as dt/dd pairs, so these checks read the saved values
        // back from the page.
        assertTrue(saved.body.contains("<dt>interval</dt><dd>2</dd>") && saved.body.contains("<dt>hrs</dt><dd>9</dd>") && saved.body.contains("<dt>startDate</dt><dd>" + tomorrow + "</dd>"), saved.body);

        // Unticked, both schedules are off and the archive schedule goes.
        Response off = TestServer.call("administrator", "POST", "/SDArchiveConfig.do", Map.of());
        // With no parameters every checkbox is absent, so the page reports the archive schedule
        // off.
        assertTrue(off.body.contains("<dt>enableArchiveSchedule</dt><dd>false</dd>"), off.body);
        assertEquals(List.of(), rows("SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'DataArchiveSchedule'"));
    }
}
