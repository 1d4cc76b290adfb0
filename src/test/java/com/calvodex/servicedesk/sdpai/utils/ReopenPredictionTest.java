package com.calvodex.servicedesk.sdpai.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;

import org.junit.jupiter.api.Test;

class ReopenPredictionTest {

    @Test
    void replyToClosedRequestIsPredictedFromTheTrainedDataset() throws Exception {
        TestServer.port();
        // Trained on the shipped dataset (ZIA/dataset/default-reopen.csv).
        TrainingParameter trParams = new TrainingParameter().setAimodule(AIModuleDAO.getInstance().getModule("request", "reopenprediction"))
                .setActionName("reopenprediction").setOperation("create").setInitialTraining(true).setUserID(ServiceDeskUtil.getInstance().getSystemUser());
        assertNotNull(ZiaOperationHandler.getInstance().trainData(trParams));

        ZiaOperationHandler zia = ZiaOperationHandler.getInstance();
        assertEquals("Reopen", zia.queryData(new QueryParameter().setActionName("reopenprediction").setQueryString("still not working")).getString("prediction"));
        assertEquals("Retain Closure", zia.queryData(new QueryParameter().setActionName("reopenprediction").setQueryString("Thanks, works now\nregards")).getString("prediction"));
        assertEquals("Unable to predict", zia.queryData(new QueryParameter().setActionName("reopenprediction").setQueryString("printer toner cartridge")).getString("prediction"));
    }
}
