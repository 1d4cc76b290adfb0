package com.calvodex.servicedesk.change;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CMPlanningReviewTest {

    private static int count(String sql, Object... values) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void problemIsAssociatedToChange() throws Exception {
        TestServer.port();
        long changeId = TestRows.add("ChangeDetails", "CHANGEID", "TITLE", "Upgrade mail server");
        long problemId = TestRows.add("Problem", "PROBLEMID", "TITLE", "Mail queue stalls");
        long otherId = TestRows.add("Problem", "PROBLEMID", "TITLE", "Mail bounces");

        // What CmClientUtilServlet's associateProblems command does behind its licence checks
        CMPlanningReview.getInstance().associateProblemsToChange(String.valueOf(changeId), new String[]{String.valueOf(problemId), String.valueOf(otherId)}, 1L);

        assertEquals(1, count("SELECT COUNT(*) FROM ProblemToChangeMapping WHERE CHANGEID = ? AND PROBLEMID = ?", changeId, problemId));
        assertEquals(2, (int) CMPlanningReview.getInstance().getProblemsCount(changeId));
        CMPlanningReview.getInstance().dissociateProblemsFromChange(String.valueOf(changeId), new String[]{String.valueOf(problemId), String.valueOf(otherId)}, 1L);
        assertEquals(0, count("SELECT COUNT(*) FROM ProblemToChangeMapping WHERE CHANGEID = ?", changeId));
    }

    @Test
    void downTimeIsSavedAndDeleted() throws Exception {
        TestServer.port();
        long changeId = TestRows.add("ChangeDetails", "CHANGEID", "TITLE", "Move racks");
        HashMap<String, Object> downTime = new HashMap<>();
        downTime.put("desc", "Racks offline");
        downTime.put("start", 1000L);
        downTime.put("end", 2000L);
        LinkedHashMap<String, Object> downTimes = new LinkedHashMap<>();
        downTimes.put("1", downTime);

        JSONObject saved = CMPlanningReview.getInstance().saveDownTime(downTimes, String.valueOf(changeId));
        assertEquals("success", saved.getString("status"), saved.toString());
        String dtId = saved.getJSONArray("dtids").get(0).toString();
        assertEquals(1, count("SELECT COUNT(*) FROM Change_DownTimeDetails WHERE CHANGEID = ?", changeId));

        CMPlanningReview.getInstance().deleteDownTime(String.valueOf(changeId), dtId);
        assertEquals(0, count("SELECT COUNT(*) FROM Change_DownTimeDetails WHERE CHANGEID = ?", changeId));
    }
}
