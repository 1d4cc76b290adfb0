/*
 * Calls CMPlanningReview's change-planning operations directly and checks their effects. The tests
 * cover associating and dissociating problems, saving and deleting down times, and reading the
 * planning and review texts along with who edited them. Rows are made with TestRows or over
 * TestServer's REST API. Results are checked by counting rows with count, or by reading the maps
 * CMPlanningReview returns. The planning test depends on call order: the descriptive fields are
 * added and edited over the API before getChangeAnalysisMap reads them, and the review date is set
 * before the second read.
 */
package com.calvodex.servicedesk.change;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CMPlanningReviewTest {

    /**
     * Binds the values as parameters 1 to n in order and returns the first column of the first
     * row, which suits COUNT(*) queries; rs.next is not checked, so a query with no row makes
     * getInt throw SQLException.
     */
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
        // TestRows.add takes the table, its key column and one column with its value, and its
        // result is used as the new row's key.
        long changeId = TestRows.add("ChangeDetails", "CHANGEID", "TITLE", "Upgrade mail server");
        long problemId = TestRows.add("Problem", "PROBLEMID", "TITLE", "Mail queue stalls");
        long otherId = TestRows.add("Problem", "PROBLEMID", "TITLE", "Mail bounces");

        // What CmClientUtilServlet's associateProblems command does behind its licence checks
        CMPlanningReview.getInstance().associateProblemsToChange(String.valueOf(changeId), new String[]{String.valueOf(problemId), String.valueOf(otherId)}, 1L);

        // One mapping is checked by its pair of ids; getProblemsCount then confirms that both
        // problems are on the change.
        assertEquals(1, count("SELECT COUNT(*) FROM ProblemToChangeMapping WHERE CHANGEID = ? AND PROBLEMID = ?", changeId, problemId));
        assertEquals(2, (int) CMPlanningReview.getInstance().getProblemsCount(changeId));
        // The same ids and user 1L are passed back, and no mapping for the change may remain.
        CMPlanningReview.getInstance().dissociateProblemsFromChange(String.valueOf(changeId), new String[]{String.valueOf(problemId), String.valueOf(otherId)}, 1L);
        assertEquals(0, count("SELECT COUNT(*) FROM ProblemToChangeMapping WHERE CHANGEID = ?", changeId));
    }

    @Test
    void downTimeIsSavedAndDeleted() throws Exception {
        TestServer.port();
        long changeId = TestRows.add("ChangeDetails", "CHANGEID", "TITLE", "Move racks");
        // One down time as a map of desc, start and end (the longs 1000 and 2000), placed under
        // the key "1" in an ordered map of down times.
        HashMap<String, Object> downTime = new HashMap<>();
        downTime.put("desc", "Racks offline");
        downTime.put("start", 1000L);
        downTime.put("end", 2000L);
        LinkedHashMap<String, Object> downTimes = new LinkedHashMap<>();
        downTimes.put("1", downTime);

        // saveDownTime answers with a status and a dtids array; the first id is the one row added,
        // used below to delete it.
        JSONObject saved = CMPlanningReview.getInstance().saveDownTime(downTimes, String.valueOf(changeId));
        assertEquals("success", saved.getString("status"), saved.toString());
        String dtId = saved.getJSONArray("dtids").get(0).toString();
        assertEquals(1, count("SELECT COUNT(*) FROM Change_DownTimeDetails WHERE CHANGEID = ?", changeId));

        CMPlanningReview.getInstance().deleteDownTime(String.valueOf(changeId), dtId);
        assertEquals(0, count("SELECT COUNT(*) FROM Change_DownTimeDetails WHERE CHANGEID = ?", changeId));
    }

    // What CmClientUtilServlet's editChangeAnalysisInfo reads, behind its licence and stage checks
    @Test
    void planningTextIsReadWithItsEditor() throws Exception {
        // A change made from template id 93001 over the API; its id is the key for every call
        // below.
        long changeId = TestServer.api("administrator", "POST", "changes", new JSONObject().put("change", new JSONObject().put("title", "Move the mail store").put("template", new JSONObject().put("id", 93001))))
                .json().getJSONObject("change").getLong("id");
        // the plan rows, as CMQueryUtil.addChange gives them; the roll-out plan is written
        long planId = 0;
        // Adds the five descriptive fields in array order; planId keeps the last one's id,
        // roll_out_plan, the only plan edited.
        for (String plan : new String[]{"impact_details", "back_out_plan", "checklist", "review_details", "roll_out_plan"}) {
            planId = TestServer.api("administrator", "POST", "changes/" + changeId + "/descriptive_fields", new JSONObject().put("change_descriptive_field", new JSONObject().put("name", plan)))
                    .json().getJSONObject("change_descriptive_field").getLong("id");
        }
        // Only the roll-out plan gets a description, so CHECKLIST reads as empty later.
        Response edited = TestServer.api("administrator", "PUT", "changes/" + changeId + "/descriptive_fields/" + planId, new JSONObject().put("change_descriptive_field", new JSONObject().put("description", "Roll it out")));
        assertEquals(200, edited.status, edited.body);
        // the change's history names the plan's text, not its edit stamps
        Response history = TestServer.api("administrator", "GET", "changes/" + changeId + "/history", null);
        assertTrue(history.body.contains("Roll it out") && !history.body.contains("\"name\":\"updated_on\""), history.body);
        // The user id signIn returns is what the map must report as the plan's editor.
        Long userId = TestLogin.signIn("administrator");

        // The third argument picks the section: "Planning" gives ROLLOUTPLAN with its _BY_ID, _BY
        // and _ON keys, and "Review" below gives REVIEW and NEXT_REVIEW_ON.
        HashMap planning = CMPlanningReview.getInstance().getChangeAnalysisMap(changeId, userId, "Planning", null);
        assertEquals("Roll it out", planning.get("ROLLOUTPLAN"), String.valueOf(planning));
        assertEquals(userId, planning.get("ROLLOUTPLAN_BY_ID"));
        assertNotNull(planning.get("ROLLOUTPLAN_BY"));
        assertNotNull(planning.get("ROLLOUTPLAN_ON"));
        // A plan that was added but never written reads as the empty string, not null.
        assertEquals("", planning.get("CHECKLIST"));
        // next_review_on is sent as a string and must come back from the Review map as the long
        // 1893456000000.
        TestServer.api("administrator", "PUT", "changes/" + changeId, new JSONObject().put("change", new JSONObject().put("next_review_on", new JSONObject().put("value", "1893456000000"))));
        HashMap review = CMPlanningReview.getInstance().getChangeAnalysisMap(changeId, userId, "Review", null);
        assertEquals("", review.get("REVIEW"), String.valueOf(review));
        assertEquals(1893456000000L, review.get("NEXT_REVIEW_ON"));
    }
}
