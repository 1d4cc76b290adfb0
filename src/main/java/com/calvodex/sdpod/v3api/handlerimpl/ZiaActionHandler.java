/*
 * Handles the categoryprediction and templateprediction operations and passes every other
 * operation to the default entity handler. It reads the current input bean and sends its subject
 * and content to ZiaOperationHandler.queryData under the operation's lowercased name. When the
 * answer carries a prediction, the bean gets it as a Long under category or template. The bean
 * then comes back as the response data with a success message, and that response is stored on the
 * request before it is returned.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.utils.ZiaOperationHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The Zia actions: the categoryprediction and templateprediction operations predict, from the
 * subject and content sent, the request's category or template and give the input back with it.
 */
public class ZiaActionHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(ZiaActionHandler.class.getName());

    public ZiaActionHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        String action = apiRequest.convenienceOperationName;
        // The match ignores case, so "CategoryPrediction" selects "category"; any other name gives
        // null.
        String predictedField = "categoryprediction".equalsIgnoreCase(action) ? "category" : "templateprediction".equalsIgnoreCase(action) ? "template" : null;
        if (predictedField == null) {
            return super.handleOperation(apiRequest);
        }
        EntityBeanObject entityObj = apiRequest.inputData.getCurrentBeanObject();
        if (entityObj == null) {
            // Without an input bean there is nothing to predict from, so the request fails with
            // 4012.
            throw new SDPAPIException(4012);
        }
        // A missing subject or content counts as "", so only content "printer jam" gives " printer
        // jam", which the trim on the next line turns into "printer jam".
        String query = entityObj.optString("subject", "") + " " + entityObj.optString("content", "");
        JSONObject predicted = ZiaOperationHandler.getInstance().queryData(new QueryParameter().setActionName(action.toLowerCase()).setQueryString(query.trim()));
        logger.log(Level.FINE, "Zia {0} result: {1}", new Object[]{action, predicted});
        // The bean gets the field only when message is exactly "SUCCESS" and a prediction is
        // present; otherwise it goes back unchanged. A prediction that is not a whole number makes
        // Long.valueOf throw.
        if ("SUCCESS".equals(predicted.optString("message")) && predicted.has("prediction")) {
            entityObj.put(predictedField, Long.valueOf(predicted.get("prediction").toString()));
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName(), true);
        er.setData(entityObj);
        er.addMessages(successMessages(null));
        // The response is kept on the request as well as returned, for code that reads
        // apiRequest.er or apiRequest.result afterwards.
        apiRequest.er = er;
        apiRequest.result = new APIResult(er);
        return apiRequest.result;
    }
}
