/*
 * Integration tests of change planning against the test server, with data written directly through
 * TestRows. The first test saves one down time through CMPlanningReview and checks that it reads
 * back alike in the single view, the planning list, the $Downtime mail text and a copied change.
 * The second adds approval levels with their history and checks which workflow stages
 * getCloseMandStages still requires.
 */
package com.adventnet.servicedesk.change;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.servicedesk.change.CMPlanningReview;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ChangeManagementUtilPlanningTest {

    // A down time saved as the planning servlet sends it reads back in the edit form, the planning
    // list and the $Downtime mail variable, under the change alone.
    @Test
    void downTimeReadsBackAsSaved() throws Exception {
        // Called first in each test, before any rows are written.
        TestServer.port();
        Long userId = TestLogin.signIn("administrator");
        // The nested TestRows.add creates the workflow and supplies its id as WFID. The returned
        // change id is used both as a number and, for the planning calls, as a string.
        long changeId = TestRows.add("ChangeDetails", "CHANGEID", "TITLE", "Move the database", "WFSTAGEID", 1L, "WFSTATUSID", 1L,
                "WFID", TestRows.add("Workflow", "WORKFLOWID", "WORKFLOWNAME", "Database workflow"));
        // Shaped as the planning servlet sends it: maps keyed by position, with the change id as a
        // string and times as epoch milliseconds.
        LinkedHashMap downTime = new LinkedHashMap();
        downTime.put("changeid", String.valueOf(changeId));
        downTime.put("desc", "DB offline");
        downTime.put("start", 1000000L);
        downTime.put("end", 2000000L);
        LinkedHashMap downTimes = new LinkedHashMap();
        downTimes.put(0, downTime);

        JSONObject saved = CMPlanningReview.getInstance().saveDownTime(downTimes, String.valueOf(changeId));
        // The new down time's id comes back as the first entry of "dtids".
        String dtId = saved.getJSONArray("dtids").get(0).toString();

        Hashtable single = CMPlanningReview.getInstance().getSingleDownTimeInfo(String.valueOf(changeId), dtId);
        assertEquals("DB offline", single.get("desc"), single.toString());
        assertEquals(1000000L, single.get("start"));
        assertEquals(2000000L, single.get("end"));

        LinkedHashMap details = CMPlanningReview.getInstance().getDownTimeDetails(changeId, userId);
        assertEquals(1, details.size(), details.toString());
        // The list is keyed by the down time's Long id, so the string id is converted.
        Map listed = (LinkedHashMap) details.get(Long.valueOf(dtId));
        assertEquals("DB offline", listed.get("desc"));
        // The list shows times formatted for the signed-in user, so the expected strings come from
        // the same getTimeAsString.
        assertEquals(ChangeManagementUtil.getInstance().getTimeAsString(userId, 1000000L), listed.get("start"));
        assertEquals(ChangeManagementUtil.getInstance().getTimeAsString(userId, 2000000L), listed.get("end"));

        DataObject changeDO = DataAccess.get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL));
        String text = ChangeManagementUtil.getInstance().replaceDowntimeVariable("Downtime: $Downtime", changeDO);
        // Passes only if the placeholder was replaced with a table cell holding the description.
        assertTrue(text.contains("<td>DB offline</td>") && !text.contains("$Downtime"), text);

        // a copy keeps the description but not the times (the change runs a workflow, so the copy
        // leaves its approval stage out, as in ChangeManagementUtilCopyTest)
        Long copyId = (Long) ChangeManagementUtil.getInstance().copyChange(changeId, userId).get("CHANGEID");
        // The first listed down time of the copy is read. With a null user, its start comes back
        // as the long 0.
        Map copied = (Map) CMPlanningReview.getInstance().getDownTimeDetails(copyId, null).values().iterator().next();
        assertEquals("DB offline", copied.get("desc"));
        assertEquals(0L, copied.get("start"));
    }

    // An approval level of the change at a stage, with one history entry of its approval.
    private static void decided(long changeId, long stageId, long statusId, String comments) throws Exception {
        // Each call adds a level numbered 1 and links it to the change at the given stage. It
        // records approver 3 with the same status in both the approval and its history.
        Row level = TestRows.addRow("ApprovalLevel", "LEVEL", 1);
        TestRows.addRow("Change_ApprovalLevel", "ENTITYID", changeId, "LEVELID", level.get("ID"), "STAGEID", stageId);
        Row approval = TestRows.addRow("ApprovalDetails", "APPROVAL_LEVEL_ID", level.get("ID"), "APPROVERID", 3L, "STATUSID", statusId);
        TestRows.addRow("ApprovalHistory", "APPROVALID", approval.get("APPROVALID"), "STATUSID", statusId, "APPROVEDBY", 3L, "COMMENTS", comments, "ACTION_DATE", System.currentTimeMillis());
    }

    // Closing by workflow asks which stages are mandatory: every stage, in order, but one
    // approved beforehand ("preapp").
    @Test
    void closeMandatoryStagesAreListedByStageId() throws Exception {
        TestServer.port();
        long changeId = TestRows.add("ChangeDetails", "CHANGEID", "TITLE", "Patch the routers", "WFSTAGEID", 1L, "WFSTATUSID", 1L);
        // With no approvals, every stage from 1 to 6 is mandatory.
        assertEquals("[1,2,3,4,5,6]", ChangeOldUIUtil.getInstance().getCloseMandStages(changeId).toString());

        decided(changeId, 2L, 3L, "Fine");
        decided(changeId, 3L, 3L, "preapp");
        JSONArray stages = ChangeOldUIUtil.getInstance().getCloseMandStages(changeId);
        // Stages 2 and 3 get the same status, yet only stage 3, whose history comment is "preapp",
        // drops out, so the comment text is what counts.
        assertEquals("[1,2,4,5,6]", stages.toString());
    }
}
