/*
 * Trains the approval model from the dataset shipped with the server, by initial training with no
 * corpus path. It then checks that ZiaOperationHandler.queryData maps a rejection reply to Reject,
 * an approval spread over two lines to Approve, and unrelated text to Unable to predict.
 */
package com.calvodex.servicedesk.sdpai.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;

import org.junit.jupiter.api.Test;

class ApprovalPredictionTest {

    @Test
    void approvalReplyIsPredictedFromTheTrainedDataset() throws Exception {
        TestServer.port();
        // Trained on the shipped dataset (ZIA/dataset/default-emailapproval.csv).
        TrainingParameter trParams = new TrainingParameter().setAimodule(AIModuleDAO.getInstance().getModule("general", "approvalprediction"))
                .setActionName("approvalprediction").setOperation("create").setInitialTraining(true).setUserID(ServiceDeskUtil.getInstance().getSystemUser());
        // The queries below need this model, so training comes first in the same test.
        assertNotNull(ZiaOperationHandler.getInstance().trainData(trParams));

        ZiaOperationHandler zia = ZiaOperationHandler.getInstance();
        assertEquals("Reject", zia.queryData(new QueryParameter().setActionName("approvalprediction").setQueryString("Rejected, not needed")).getString("prediction"));
        // The newline checks that a reply with a sign-off on a second line is still read as an
        // approval.
        assertEquals("Approve", zia.queryData(new QueryParameter().setActionName("approvalprediction").setQueryString("Approved, go ahead\nthanks")).getString("prediction"));
        assertEquals("Unable to predict", zia.queryData(new QueryParameter().setActionName("approvalprediction").setQueryString("printer toner cartridge")).getString("prediction"));
    }
}
