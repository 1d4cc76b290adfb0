/*
 * Trains the reopen-prediction model once and checks its predictions, first by querying
 * ZiaOperationHandler directly and then through replies to a resolved request. Replies arrive
 * either through the SDNotify.do reply action or as a mail handled by RequestMailHandler. The
 * reply tests turn on Zia action 2 and always turn it off again in finally, so other tests run
 * without it.
 */
package com.calvodex.servicedesk.sdpai.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.calvodex.servicedesk.mailutils.RequestMailHandler;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReopenPredictionTest {

    @BeforeAll
    static void trainOnTheShippedDataset() throws Exception {
        TestServer.port();
        // Trained on the shipped dataset (ZIA/dataset/default-reopen.csv).
        TrainingParameter trParams = new TrainingParameter().setAimodule(AIModuleDAO.getInstance().getModule("request", "reopenprediction"))
                .setActionName("reopenprediction").setOperation("create").setInitialTraining(true).setUserID(ServiceDeskUtil.getInstance().getSystemUser());
        // Training runs once in a static BeforeAll, so every test queries the same trained model.
        assertNotNull(ZiaOperationHandler.getInstance().trainData(trParams));
    }

    @Test
    void replyToClosedRequestIsPredictedFromTheTrainedDataset() throws Exception {
        ZiaOperationHandler zia = ZiaOperationHandler.getInstance();
        // Each of the three phrases gives one of the three possible answers: Reopen, Retain
        // Closure and Unable to predict.
        assertEquals("Reopen", zia.queryData(new QueryParameter().setActionName("reopenprediction").setQueryString("still not working")).getString("prediction"));
        assertEquals("Retain Closure", zia.queryData(new QueryParameter().setActionName("reopenprediction").setQueryString("Thanks, works now\nregards")).getString("prediction"));
        assertEquals("Unable to predict", zia.queryData(new QueryParameter().setActionName("reopenprediction").setQueryString("printer toner cartridge")).getString("prediction"));
    }

    // Reopen prediction on: a requester's reply (here a technician's) to his resolved request keeps it resolved when Zia
    // reads it as closing, reopens it otherwise (unsure: as without Zia); each prediction is stored.
    @Test
    void requesterReplyReopensOnlyWhenZiaSaysReopen() throws Exception {
        MailServerOnLoopback.start();
        TestServer.api("administrator", "PUT", "zia_actions/2", new JSONObject().put("ziaaction", new JSONObject().put("action_enabled", true)));
        try {
            // The request's requester is user 2; its id is read back from the API response and
            // used in every check.
            long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Zia reopen 88931")
                    .put("requester", new JSONObject().put("id", 2)))).json().getJSONObject("request").getLong("id");
            for (String reply : new String[] {"thanks it works now", "printer toner cartridge", "still not working"}) {
                // The status is reset to 3 before every reply, so each reply meets the same state
                // even after an earlier reply reopened the request.
                MailServerOnLoopback.update("UPDATE WorkOrderStates SET STATUSID = 3 WHERE WORKORDERID = ?", id);
                TestServer.call("administrator", "POST", "/SDNotify.do", Map.of("notifyModule", "Request", "notifyTo", "REQREPLY", "id", String.valueOf(id), "orgReqIDStr", String.valueOf(id),
                        "notifyType", "Notify_Request", "module", "Request", "send", "Send", "to", "guest@localhost", "subject", "Re: Zia reopen 88931", "desc", reply));
                if (reply.startsWith("thanks")) {
                    // This query selects STATUSID itself, so 3 here means the closing reply left
                    // the status unchanged.
                    assertEquals(3, MailServerOnLoopback.count("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", id));
                }
            }
            // "still not working" is the last reply, so the request ends at status 1 and marked
            // reopened.
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderStates WHERE STATUSID = 1 AND REOPENED AND WORKORDERID = ?", id));
            // Each reply leaves a different history operation, so three distinct operations are
            // expected, one per reply.
            assertEquals(3, MailServerOnLoopback.count("SELECT COUNT(DISTINCT OPERATION) FROM WorkOrderHistory WHERE OPERATION IN ('ZIA_REOPEN_NOISE', 'REOPEN', 'ZIA_REOPEN_VALID') AND WORKORDERID = ?", id));
            // Every reply's prediction is stored with sender 2, giving three rows.
            assertEquals(3, MailServerOnLoopback.count("SELECT COUNT(*) FROM ZIA_ReopenPrediction WHERE SENDERID = 2 AND PREDICTION IN ('Retain Closure', 'Unable to predict', 'Reopen') AND WORKORDERID = ?", id));
        } finally {
            TestServer.api("administrator", "PUT", "zia_actions/2", new JSONObject().put("ziaaction", new JSONObject().put("action_enabled", false)));
        }
    }

    // Zia's reading of a requester's mailed reply is in the history he sees (his reply is public), told in words.
    @Test
    void requesterSeesZiasReadingOfHisMailedReply() throws Exception {
        MailServerOnLoopback.start();
        TestServer.api("administrator", "PUT", "zia_actions/2", new JSONObject().put("ziaaction", new JSONObject().put("action_enabled", true)));
        try {
            long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Monitor flickers")
                    .put("requester", new JSONObject().put("id", 3)))).json().getJSONObject("request").getLong("id");
            for (String reply : new String[] {"thanks it works now", "still not working"}) {
                MailServerOnLoopback.update("UPDATE WorkOrderStates SET STATUSID = 3 WHERE WORKORDERID = ?", id);
                // The subject carries the request id in the ##RE-id## form, and the mail is
                // fetched and passed straight to RequestMailHandler.
                RequestMailHandler.getInstance().handleMailObject(MailServerOnLoopback.deliverAndFetch("guest@localhost", "Re: [Request ID :##RE-" + id + "##] : Monitor flickers", reply, new String[0]));
            }
            // The history is fetched as guest, the sender of the mailed replies.
            String page = TestServer.call("guest", "GET", "/RequestHistory.do", Map.of("requestid", String.valueOf(id))).body;
            assertTrue(page.contains("ZIA_REOPEN_NOISE") && page.contains("ZIA_REOPEN_VALID"), page);
            // The page must show the Zia operations but neither the mail-message text nor the raw
            // reopenstatus value.
            assertFalse(page.contains("Mail message") || page.contains("reopenstatus"), page);
        } finally {
            TestServer.api("administrator", "PUT", "zia_actions/2", new JSONObject().put("ziaaction", new JSONObject().put("action_enabled", false)));
        }
    }
}
