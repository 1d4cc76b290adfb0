/*
 * Exercises AIUtil's training and suggestion controls against the test server and its database.
 * The wizard tests write or delete a customised CSV under the server root, run
 * processDataFromWizard, then read back the wizard content and the model rows. The discard test
 * shows discardAISuggestion turning canProceedAISuggestion from true to false. The schedule tests
 * seed prediction rows, enable the approval action, run a schedule and check the accuracy or model
 * rows. Changes to files, the ACTION_ENABLED flag and seeded rows are undone in finally blocks, so
 * the other prediction tests start from the default state.
 */
package com.calvodex.servicedesk.sdpai.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestSchedules;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AIUtilTest {

    @Test
    void wizardChangesReachTheCustomisedDatasetAndRetrain() throws Exception {
        TestServer.port();
        File custom = new File(SDDataManager.getInstance().getRootDir(), "ZIA/dataset/customized-emailapproval.csv");
        custom.getParentFile().mkdirs();
        // Each line is label;text, with 1 for positive and 0 for negative, as in the wizard's
        // values; 'fine by me' and 'denied no budget' are already here, so the wizard below
        // repeats them.
        Files.write(custom.toPath(), Arrays.asList("1;sure go ahead", "1;fine by me", "0;denied no budget"), StandardCharsets.UTF_8);
        // Taken before the wizard runs, so a model row with LASTUPDATETIME at or after it can only
        // come from the retraining this call triggers.
        long start = System.currentTimeMillis();
        try {
            JSONObject wizard = new JSONObject().put("action", "approvalprediction")
                    .put("positive", new JSONObject().put("fine by me", "1").put("approved, proceed", "1"))
                    .put("negative", new JSONObject().put("denied no budget", "0"));
            assertTrue(AIUtil.processDataFromWizard(wizard));

            JSONObject content = AIUtil.getWizardContent("approvalprediction");
            // Exactly 2 positives means 'sure go ahead' from the file is gone and 'fine by me' is
            // not doubled: the wizard's set replaces the file's positives rather than being
            // appended to them.
            assertEquals(2, content.getJSONObject("positive").length(), content.toString());
            assertTrue(content.getJSONObject("positive").has("approved, proceed") && !content.getJSONObject("positive").has("sure go ahead"), content.toString());
            assertTrue(content.getJSONObject("negative").has("denied no budget"), content.toString());
            // Retrained: a new model of the action.
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM AI_ZIAModel WHERE ACTIONNAME = 'approvalprediction' AND LASTUPDATETIME >= ?", start));
        } finally {
            // Removed so no later wizard run finds this customised file.
            custom.delete();
        }
    }

    // The first reopen wizard run, with no customised file yet, trains on the entries it writes.
    @Test
    void firstReopenWizardRunLearnsItsEntries() throws Exception {
        TestServer.port();
        File custom = new File(SDDataManager.getInstance().getRootDir(), "ZIA/dataset/customized-reopen.csv");
        // Deleting first makes this a first run, whatever an earlier test left behind.
        custom.delete();
        try {
            assertTrue(AIUtil.processDataFromWizard(new JSONObject().put("action", "reopenprediction")
                    .put("positive", new JSONObject().put("printer jammed again", "1")).put("negative", new JSONObject())));
            assertTrue(custom.exists());
            // Querying the exact text just written shows the retraining used the new entries.
            assertEquals("Reopen", ZiaOperationHandler.getInstance().queryData(new com.calvodex.servicedesk.sdpai.builder.QueryParameter()
                    .setActionName("reopenprediction").setQueryString("printer jammed again")).getString("prediction"));
        } finally {
            custom.delete();
        }
    }

    @Test
    void ownerDiscardingTheSuggestionStopsIt() throws Exception {
        TestServer.port();
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Zia discard")
                .put("requester", new JSONObject().put("id", 3)).put("technician", new JSONObject().put("id", 2)))).json().getJSONObject("request").getLong("id");
        HdSDAuthorizationUtil.getInstance().loadUserCredential("administrator", "-");
        try {
            // User 2 is the request's technician; before any discard the suggestion may proceed.
            assertTrue(AIUtil.canProceedAISuggestion(woId, "templateprediction", true, 2L));
            AIUtil.discardAISuggestion(woId, "templateprediction", "1");
            // The action name is stored shortened, templateprediction as 'template', with the
            // technician flag set.
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM AI_WODiscardDetails WHERE ACTION = 'template' AND ISTECH_DISCARDED = TRUE AND WORKORDERID = ?", woId));
            assertFalse(AIUtil.canProceedAISuggestion(woId, "templateprediction", true, 2L));
            // After the discard the suggestion is refused both to the technician, 2, and to the
            // requester, 3.
            assertFalse(AIUtil.canProceedAISuggestion(woId, "templateprediction", true, 3L));
            // the category suggestion is discarded beside it, one row per action
            AIUtil.discardAISuggestion(woId, "categoryprediction", "1");
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM AI_WODiscardDetails WHERE ACTION = 'category' AND WORKORDERID = ?", woId));
        } finally {
            AuthUtil.flushCredentials();
        }
    }

    // The daily update schedule's run records the accuracy of the verified predictions.
    @Test
    void dailyAccuracyIsTheShareOfVerifiedPredictionsFoundValid() throws Exception {
        TestServer.port();
        // Dates the rows two days back (172,800,000 ms); the same exact value later finds them
        // again for deletion.
        long twoDaysAgo = System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000;
        // Nine verified rows, of which those with i < 7 are valid: 7 of 9 is 77.8%, and the
        // expected 77 shows the stored accuracy is truncated, not rounded to 78.
        for (int i = 0; i < 9; i++) {
            MailServerOnLoopback.update("INSERT INTO ZIA_ApprovalPrediction (MODULE, PREDICTION, ACTION_DATE, ISVALID, VERIFIEDBY) VALUES ('Request', 'Approve', ?, ?, 2)", twoDaysAgo, i < 7);
        }
        // Enabled only for this run; the finally turns it off again so the other tests see the
        // action disabled.
        MailServerOnLoopback.update("UPDATE AI_Module SET ACTION_ENABLED = TRUE WHERE ACTIONNAME = 'approvalprediction'");
        try {
            TestSchedules.run("AIDailyUpdateSchedule");
        } finally {
            MailServerOnLoopback.update("UPDATE AI_Module SET ACTION_ENABLED = FALSE WHERE ACTIONNAME = 'approvalprediction'");
            MailServerOnLoopback.update("DELETE FROM ZIA_ApprovalPrediction WHERE ACTION_DATE = ?", twoDaysAgo);
        }
        // Checked after clean-up: the seeded rows are gone, but the accuracy row the run wrote
        // stays.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM ZIA_CumulativeAccuracy WHERE ACCURACY = 77 AND MODULEID = (SELECT MODULEID FROM AI_Module WHERE ACTIONNAME = ?)", "approvalprediction"));
    }

    // Only the update schedule's run retrains approval prediction on the mails verified since it was
    // set up (a balanced set); under any other schedule nothing happens.
    @Test
    void verifiedApprovalMailsRetrainOnlyUnderTheUpdateSchedule() throws Exception {
        TestServer.port();
        long now = System.currentTimeMillis();
        // Two verified rows, both verified at now: a mail the model could not predict marked
        // valid, and an Approve marked invalid.
        MailServerOnLoopback.update("INSERT INTO ZIA_ApprovalPrediction (MODULE, PREDICTION, MAILCONTENT, ACTION_DATE, ISVALID, VERIFIEDBY, VERIFIEDON) VALUES ('Request', 'Unable to predict', 'ok from my side', ?, TRUE, 2, ?)", now, now);
        MailServerOnLoopback.update("INSERT INTO ZIA_ApprovalPrediction (MODULE, PREDICTION, MAILCONTENT, ACTION_DATE, ISVALID, VERIFIEDBY, VERIFIEDON) VALUES ('Request', 'Approve', 'not this quarter', ?, FALSE, 2, ?)", now, now);
        MailServerOnLoopback.update("UPDATE AI_Module SET ACTION_ENABLED = TRUE WHERE ACTIONNAME = 'approvalprediction'");
        try {
            // A schedule row under another name, AIWeeklyDigest; its id is passed to
            // handleDailyUpdate to show that a non-update schedule changes nothing.
            long weekly = TestRows.add("Schedule", "SCHEDULE_ID", "SCHEDULE_NAME", "AIWeeklyDigest");
            long before = System.currentTimeMillis();
            AIUtil.handleDailyUpdate(weekly);
            // before is read after the rows are seeded, so any model newer than it would have to
            // come from this call; none is expected.
            assertEquals(0, MailServerOnLoopback.count("SELECT COUNT(*) FROM AI_ZIAModel WHERE ACTIONNAME = 'approvalprediction' AND LASTUPDATETIME >= ?", before));
            TestSchedules.run("AIUpdateSchedule");
            // Counted from now, which precedes before, and expected once: the update schedule's
            // run retrains on the two verified mails.
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM AI_ZIAModel WHERE ACTIONNAME = 'approvalprediction' AND LASTUPDATETIME >= ?", now));
        } finally {
            // Deleted so no customised approval file outlives this test; the seeded rows are found
            // again by their VERIFIEDON value.
            new File(SDDataManager.getInstance().getRootDir(), "ZIA/dataset/customized-emailapproval.csv").delete();
            MailServerOnLoopback.update("UPDATE AI_Module SET ACTION_ENABLED = FALSE WHERE ACTIONNAME = 'approvalprediction'");
            MailServerOnLoopback.update("DELETE FROM ZIA_ApprovalPrediction WHERE VERIFIEDON = ?", now);
        }
    }
}
