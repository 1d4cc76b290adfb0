/*
 * Routes training and prediction calls to the ZiaInstanceHandler that ZiaInstanceFactory returns
 * for the action name, failing with an exception when there is none. Before a query is passed on,
 * its missing data and model id are filled in, the model being the action's active one in
 * ZIAModelDAO.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Hands training and prediction to the handler of the action (ZiaInstanceFactory).
 */
public class ZiaOperationHandler {

    private static Logger logger = Logger.getLogger(ZiaOperationHandler.class.getName());

    private static ZiaOperationHandler instance = null;

    public static synchronized ZiaOperationHandler getInstance() {
        if (instance == null) {
            instance = new ZiaOperationHandler();
        }
        return instance;
    }

    public String trainData(TrainingParameter trParams) throws Exception {
        ZiaInstanceHandler handler = ZiaInstanceFactory.getInstance(trParams.getActionName());
        if (handler == null) {
            throw new Exception("No Zia handler for " + trParams.getActionName());
        }
        return handler.trainData(trParams);
    }

    /** The prediction of the action's current model for the query text; "prediction" holds it. */
    public JSONObject queryData(QueryParameter qrParameter) throws Exception {
        ZiaInstanceHandler handler = ZiaInstanceFactory.getInstance(qrParameter.getActionName());
        if (handler == null) {
            throw new Exception("No Zia handler for " + qrParameter.getActionName());
        }
        // Callers that set only the query string get it copied as the query data.
        if (qrParameter.getQueryData() == null) {
            qrParameter.setQueryData(qrParameter.getQueryString());
        }
        if (qrParameter.getModelID() == null) {
            // Approval prediction models sit under the general module, all others under request;
            // reopenprediction, for one, is looked up as (request, reopenprediction).
            String module = "approvalprediction".equalsIgnoreCase(qrParameter.getActionName()) ? "general" : "request";
            ZIAModel model = ZIAModelDAO.getInstance().getActiveModel(module, qrParameter.getActionName());
            // With no active model the parameter goes on without a model id, and the handler
            // decides what that means.
            if (model != null) {
                qrParameter.setModelID(model.getModelId());
                qrParameter.setAlgorithm(model.optString("algorithm", null));
            }
        }
        logger.log(Level.FINE, "Zia query for {0}", qrParameter.getActionName());
        return handler.queryData(qrParameter);
    }
}
