/*
 * Checks template recommendations made from a text model. A one-time setup inserts two active
 * templates and trains the template prediction action on a four-line corpus labelled with their
 * IDs. Each test then opens its own request, with a subject and description that lean towards one
 * label. The recommendation helper and the inline blocks load the administrator's credential on
 * the current thread and clear it in finally, so later calls start without it. Tests read
 * AI_WOSuggestion directly to check that a prediction was recorded once, kept, or replaced.
 */
package com.calvodex.servicedesk.sdpai.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Templates 99301 (network) and 99302 (hardware), and a template model trained on them.
class TemplatePredictionTest {

    /**
     * Runs once before all tests, and every test in the class shares the template rows and trained
     * model it leaves, so assertions expect 99301 and 99302 back.
     */
    @BeforeAll
    static void trainTemplateModel() throws Exception {
        // Called before any DataAccess work; its return value is not used.
        TestServer.port();
        DataObject templates = DataAccess.constructDataObject();
        // Each pair is {template ID, name}; both rows go into one DataObject, which a single
        // DataAccess.add call stores after the loop.
        for (Object[] template : new Object[][] {{99301L, "Zia network faults"}, {99302L, "Zia hardware faults"}}) {
            Row row = new Row("RequestTemplate_List");
            row.set("TEMPLATEID", template[0]);
            row.set("TEMPLATENAME", template[1]);
            row.set("STATUS", "ACTIVE");
            row.set("ISDELETED", false);
            templates.addRow(row);
        }
        DataAccess.add(templates);
        // The template IDs double as the model's labels, so a prediction comes back as a template
        // ID.
        train("templateprediction", "99301", "99302");
    }

    // A model of the action trained on two network texts under the first label and two hardware texts under the second.
    private static void train(String action, String network, String hardware) throws Exception {
        // A temporary file holds the corpus, one example per line in the form __label__<label>
        // followed by its text.
        File corpus = File.createTempFile(action, ".txt");
        // Two lines share the words vpn and network and two share laptop, so a request using those
        // words leans towards one label, which the tests rely on.
        Files.write(corpus.toPath(), Arrays.asList("__label__" + network + " vpn tunnel keeps dropping", "__label__" + network + " wifi network unreachable vpn",
                "__label__" + hardware + " laptop battery swollen", "__label__" + hardware + " keyboard keys broken laptop"), StandardCharsets.UTF_8);
        try {
            // The row count and the first and last record, 4, 0 and 4, describe the four corpus
            // lines. The module is looked up by action name, so the same helper trains either the
            // template or the category action.
            TrainingParameter trParams = new TrainingParameter().setAimodule(AIModuleDAO.getInstance().getModule("request", action))
                    .setActionName(action).setOperation("create").setAlgorithm("FASTTEXT").setCorpusPath(corpus.getPath()).setRowCount(4).setFirstRecord(0L).setLastRecord(4)
                    .setUserID(ServiceDeskUtil.getInstance().getSystemUser());
            // A null result from trainData fails the caller: the whole class in setup, or the one
            // test that trains a category model.
            assertNotNull(ZiaOperationHandler.getInstance().trainData(trParams));
        } finally {
            // Runs even when training throws, so no corpus file is left behind.
            corpus.delete();
        }
    }

    /**
     * Creates a request as administrator with requester 3 and technician 2 and returns the ID from
     * the reply's request object; each test gets a fresh request, so suggestions never carry over.
     */
    private static long request(String subject, String description) throws Exception {
        return TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", subject).put("description", description)
                .put("requester", new JSONObject().put("id", 3)).put("technician", new JSONObject().put("id", 2)))).json().getJSONObject("request").getLong("id");
    }

    private static JSONObject recommendation(long woId) throws Exception {
        // The recommendation is read with the administrator's credential loaded on this thread.
        HdSDAuthorizationUtil.getInstance().loadUserCredential("administrator", "-");
        try {
            return AIUtil.getZiaRecommendation(woId);
        } finally {
            // Credentials and the thread-local are cleared even when the call throws, so the next
            // call on this thread runs without them.
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    @Test
    void requestOnTheDefaultTemplateIsRecommendedThePredictedTemplate() throws Exception {
        long woId = request("VPN tunnel dropping again", "The wifi network is unreachable too.");
        JSONObject recommended = recommendation(woId);
        // The recommendation's text is the failure message, so a wrong prediction shows the whole
        // reply.
        assertEquals(99301L, recommended.optLong("AISuggestedTemplate"), recommended.toString());
        assertTrue(recommended.has("canRecommendTemplate"), recommended.toString());
        // Exactly one suggestion row records template 99301 for this request.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM AI_WOSuggestion WHERE TEMPLATEID = 99301 AND WORKORDERID = ?", woId));

        // the suggestion may be acted on only for the template Zia predicted
        HdSDAuthorizationUtil.getInstance().loadUserCredential("administrator", "-");
        try {
            // input itself is never changed. Each case puts its key on a copy made from input's
            // text, so a key from one case cannot leak into the next.
            JSONObject input = new JSONObject().put("woID", woId).put("action", "templateprediction");
            assertTrue(AIUtil.canPerformZiaSuggestion(new JSONObject(input.toString()).put("ziaSuggestedTemplateId", 99301L)));
            assertFalse(AIUtil.canPerformZiaSuggestion(new JSONObject(input.toString()).put("ziaSuggestedTemplateId", 99302L)));
            // A rejected template ID alone, with no suggested one, is not enough.
            assertFalse(AIUtil.canPerformZiaSuggestion(new JSONObject(input.toString()).put("rejectedTempID", 99302L)));
            // a request Zia predicted nothing for
            assertFalse(AIUtil.canPerformZiaSuggestion(new JSONObject().put("woID", request("Unpredicted", "None yet.")).put("action", "templateprediction")));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    @Test
    void requestOnAnotherTemplateGetsNoRecommendation() throws Exception {
        long woId = request("Laptop battery swollen", "It no longer fits the dock.");
        // The request's template is set directly in the database to 99301, which differs from the
        // 99302 its text predicts.
        MailServerOnLoopback.update("UPDATE WorkOrder SET TEMPLATEID = 99301 WHERE WORKORDERID = ?", woId);
        // With the request on that template, the recommendation is an empty JSON object.
        assertEquals("{}", recommendation(woId).toString());
        // predicted and recorded all the same
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM AI_WOSuggestion WHERE TEMPLATEID = 99302 AND WORKORDERID = ?", woId));
    }

    // A technician neither requester nor owner who discards the suggested template is no longer offered it.
    @Test
    void templateDiscardedByAnotherTechnicianIsNotRecommendedToHim() throws Exception {
        // Built inline rather than with request() so that no technician is set; the requester is
        // still 3.
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "VPN tunnel down")
                .put("description", "The wifi network is unreachable.").put("requester", new JSONObject().put("id", 3)))).json().getJSONObject("request").getLong("id");
        assertEquals(99301L, recommendation(woId).optLong("AISuggestedTemplate"));
        HdSDAuthorizationUtil.getInstance().loadUserCredential("administrator", "-");
        try {
            // The template ID is passed as text, in the same form as the model's label.
            AIUtil.discardAISuggestion(woId, "templateprediction", "99301");
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
        assertEquals("{}", recommendation(woId).toString());
    }

    // The technician asked to be reminded later of the template Zia predicts again: the reminder stays, with no new recommendation.
    @Test
    void remindLaterOfTheSameTemplateKeepsTheReminder() throws Exception {
        long woId = request("VPN tunnel keeps dropping", "Since this morning.");
        assertEquals(99301L, recommendation(woId).optLong("AISuggestedTemplate"));
        // Stores a remind-later entry for the request, with 2 as the second argument here and in
        // the next test.
        AIUtil.updateRemaindLaterCache(woId, 2L);
        JSONObject reminded = recommendation(woId);
        assertEquals(99301L, reminded.optLong("AISuggestedTemplate"), reminded.toString());
        assertTrue(reminded.optBoolean("isSetRemindLater"), reminded.toString());
        // Unlike a first recommendation, which carries canRecommendTemplate, the reminded one has
        // no such key.
        assertFalse(reminded.has("canRecommendTemplate"), reminded.toString());
    }

    // Zia set the request's category (its own suggestion row, written first): its template suggestion is still the one
    // the remind-later reading and canPerformZiaSuggestion find.
    @Test
    void templateSuggestionIsFoundBesideTheCategoryZiaSet() throws Exception {
        // The returned value is used as the new category's ID, which becomes the first label of
        // the category model.
        long network = MailServerOnLoopback.update("INSERT INTO CategoryDefinition (CATEGORYNAME) VALUES ('Network (Zia template)')");
        try {
            // Only the network lines carry the new category's ID; the hardware lines carry the
            // label 0.
            train("categoryprediction", String.valueOf(network), "0");
            // The category action is switched on for this test only, and the outer finally
            // switches it off again even if an assertion fails.
            MailServerOnLoopback.update("UPDATE AI_Module SET ACTION_ENABLED = TRUE WHERE ACTIONNAME = 'categoryprediction'");
            long woId = request("wifi network unreachable", "vpn dropping all day");
            // Confirms the category suggestion was stored for this request before the template
            // suggestion is read.
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM AI_WOSuggestion WHERE CATEGORYID = " + network + " AND WORKORDERID = ?", woId));
            assertEquals(99301L, recommendation(woId).optLong("AISuggestedTemplate"));
            AIUtil.updateRemaindLaterCache(woId, 2L);
            assertTrue(recommendation(woId).optBoolean("isSetRemindLater"));
            HdSDAuthorizationUtil.getInstance().loadUserCredential("administrator", "-");
            try {
                JSONObject input = new JSONObject().put("woID", woId).put("action", "templateprediction");
                assertTrue(AIUtil.canPerformZiaSuggestion(new JSONObject(input.toString()).put("ziaSuggestedTemplateId", 99301L)));
                assertFalse(AIUtil.canPerformZiaSuggestion(new JSONObject(input.toString()).put("ziaSuggestedTemplateId", 99302L)));
            } finally {
                AuthUtil.flushCredentials();
                MDHThreadLocal.remove();
            }
        } finally {
            MailServerOnLoopback.update("UPDATE AI_Module SET ACTION_ENABLED = FALSE WHERE ACTIONNAME = 'categoryprediction'");
        }
    }

    // The request's text changed and Zia now predicts another template: that one is the suggestion acted on.
    @Test
    void laterPredictionReplacesTheEarlierSuggestion() throws Exception {
        long woId = request("VPN tunnel dropping again", "The wifi network is unreachable too.");
        assertEquals(99301L, recommendation(woId).optLong("AISuggestedTemplate"));
        // The PUT replaces subject and description with hardware words from the corpus; its reply
        // is not checked.
        TestServer.api("administrator", "PUT", "requests/" + woId, new JSONObject().put("request", new JSONObject().put("subject", "Laptop battery swollen").put("description", "keyboard keys broken laptop")));
        assertEquals(99302L, recommendation(woId).optLong("AISuggestedTemplate"));
        // Only one row with a template remains, so the new prediction replaced the earlier one
        // instead of adding a second.
        assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM AI_WOSuggestion WHERE TEMPLATEID IS NOT NULL AND WORKORDERID = ?", woId));
        HdSDAuthorizationUtil.getInstance().loadUserCredential("administrator", "-");
        try {
            assertTrue(AIUtil.canPerformZiaSuggestion(new JSONObject().put("woID", woId).put("action", "templateprediction").put("ziaSuggestedTemplateId", 99302L)));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }
}
