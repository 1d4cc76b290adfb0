/*
 * Decides, while a request is handled, whether a reply to a completed request asks to reopen it.
 * The check runs only for a non-empty reply, with the reopen action enabled, on a request whose
 * status is not pending. The reply is cut above its signature when it came by mail and stripped of
 * HTML. It then goes to ZiaOperationHandler as a reopenprediction query, and the outcome is both
 * returned as JSON and recorded through AIUtil.setReopenPrediction.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Predictions asked for while requests are handled.
 */
public class AIQueryUtil {

    private static Logger logger = Logger.getLogger(AIQueryUtil.class.getName());

    private static AIQueryUtil instance = null;

    /**
     * Lazily creates the one shared instance; synchronized so two first callers cannot both create
     * it.
     */
    public static synchronized AIQueryUtil getInstance() {
        if (instance == null) {
            instance = new AIQueryUtil();
        }
        return instance;
    }

    public JSONObject doZiaReopenPrediction(DataObject woDO, String content) throws Exception {
        // Treats the content as not coming from mail, so no signature is cut, and records the
        // current user as sender.
        return doZiaReopenPrediction(woDO, content, false, ServiceDeskUtil.getInstance().getUserId());
    }

    /**
     * Whether the reply to the completed request asks to reopen it: {"isZiaPredicted": true,
     * "reopenPrediction": "Reopen" / "Retain Closure"} when the reopen prediction is on and
     * answered; {"isZiaPredicted": false} otherwise.
     */
    public JSONObject doZiaReopenPrediction(DataObject woDO, String content, boolean fromMail, Long userId) throws Exception {
        JSONObject result = new JSONObject().put("isZiaPredicted", false);
        if (woDO == null || content == null || content.trim().isEmpty() || !AIModuleDAO.getInstance().isZiaActionEnabled("request", "reopenprediction")) {
            return result;
        }
        // A DataObject without WorkOrderStates gives no status, and the request is left
        // unpredicted.
        Object statusId = woDO.containsTable("WorkOrderStates") ? woDO.getFirstValue("WorkOrderStates", "STATUSID") : null;
        if (statusId == null) {
            return result;
        }
        DataObject status = DataAccess.get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, QueryConstants.EQUAL));
        // A pending status, or one with no definition, ends here with the default result.
        if (status.isEmpty() || Boolean.TRUE.equals(status.getFirstValue("StatusDefinition", "ISPENDING"))) {
            return result;
        }
        try {
            // signatureRemovalAPI returns null when no sign-off is found, and the whole content is
            // used then.
            String text = fromMail ? SignatureRemoval.signatureRemovalAPI(content) : null;
            QueryParameter query = new QueryParameter().setActionName("reopenprediction").setQueryString(org.jsoup.Jsoup.parse(text != null ? text : content).text());
            String prediction = ZiaOperationHandler.getInstance().queryData(query).optString("prediction", null);
            // isZiaPredicted is set before the recording below, so a failure there still returns
            // the prediction; any other answer leaves it false.
            if ("Reopen".equals(prediction) || "Retain Closure".equals(prediction)) {
                result.put("isZiaPredicted", true).put("reopenPrediction", prediction);
            }
            Properties reopenProperties = new Properties();
            reopenProperties.put("workorderId", woDO.getFirstValue("WorkOrderStates", "WORKORDERID"));
            reopenProperties.put("content", query.getQueryString());
            reopenProperties.put("prediction", prediction);
            reopenProperties.put("sender", userId);
            AIUtil.setReopenPrediction(reopenProperties);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Reopen prediction failed for user " + userId, e);
        }
        return result;
    }
}
