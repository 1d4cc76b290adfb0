/*
 * Trains a FASTTEXT category model on a four-line corpus whose labels are the ids of two freshly
 * inserted categories. It then follows one piece of VPN text through three routes: a direct
 * queryData call, the zia_actions/categoryprediction API, and request creation with the action
 * enabled. The last route is also checked for its records, an AI_WOSuggestion row and a history
 * diff on AI_CATEGORYID. AIUtil.handleZiaCategoryPrediction is shown to leave a bean that already
 * carries zia_properties untouched. The finally disables the action again and removes the
 * temporary corpus.
 */
package com.calvodex.servicedesk.sdpai.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CategoryPredictionTest {

    @Test
    void requestTextIsPredictedAsTheCategoryOfTheTrainedModel() throws Exception {
        TestServer.port();
        // The generated category ids serve as the model's labels, so predictions can be compared
        // with them directly.
        long network = MailServerOnLoopback.update("INSERT INTO CategoryDefinition (CATEGORYNAME) VALUES ('Network (Zia)')");
        long hardware = MailServerOnLoopback.update("INSERT INTO CategoryDefinition (CATEGORYNAME) VALUES ('Hardware (Zia)')");
        File corpus = File.createTempFile("category", ".txt");
        // Lines use the __label__<id> text form, two per category; the VPN words appear only under
        // network, so the query below should land there.
        Files.write(corpus.toPath(), Arrays.asList("__label__" + network + " vpn tunnel keeps dropping", "__label__" + network + " wifi network unreachable vpn",
                "__label__" + hardware + " laptop battery swollen", "__label__" + hardware + " keyboard keys broken laptop"), StandardCharsets.UTF_8);
        try {
            TrainingParameter trParams = new TrainingParameter().setAimodule(AIModuleDAO.getInstance().getModule("request", "categoryprediction"))
                    .setActionName("categoryprediction").setOperation("create").setAlgorithm("FASTTEXT").setCorpusPath(corpus.getPath()).setRowCount(4).setFirstRecord(0L).setLastRecord(4)
                    .setUserID(ServiceDeskUtil.getInstance().getSystemUser());
            assertNotNull(ZiaOperationHandler.getInstance().trainData(trParams));

            JSONObject predicted = ZiaOperationHandler.getInstance().queryData(new QueryParameter().setActionName("categoryprediction").setQueryString("VPN tunnel dropping again"));
            assertEquals("SUCCESS", predicted.getString("message"), predicted.toString());
            // Compared as text, so the check holds whether the id comes back as a number or a
            // string.
            assertEquals(String.valueOf(network), predicted.get("prediction").toString());

            // the zia_action operation that new requests go through gives the same category
            Response action = TestServer.api("administrator", "POST", "zia_actions/categoryprediction", new JSONObject().put("zia_action", new JSONObject().put("subject", "VPN tunnel").put("content", "dropping again")));
            assertEquals(network, action.json().getJSONObject("ziaaction").getLong("category"), action.body);

            // with the action enabled a new request takes the predicted category; a bean that carries zia_properties is left as it is
            MailServerOnLoopback.update("UPDATE AI_Module SET ACTION_ENABLED = TRUE WHERE ACTIONNAME = 'categoryprediction'");
            Response added = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "VPN tunnel").put("description", "dropping again")));
            assertEquals(network, added.json().getJSONObject("request").getJSONObject("category").getLong("id"), added.body);
            // recorded: the suggestion the daily accuracy reads, and the history of the category Zia applied
            long addedId = added.json().getJSONObject("request").getLong("id");
            // One suggestion row ties the predicted category to the new request.
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM AI_WOSuggestion WHERE CATEGORYID = " + network + " AND WORKORDERID = ?", addedId));
            assertEquals(1, MailServerOnLoopback.count("SELECT COUNT(*) FROM WorkOrderHistoryDiff d JOIN WorkOrderHistory h ON h.HISTORYID = d.HISTORYID"
                    + " WHERE d.COLUMNNAME = 'AI_CATEGORYID' AND d.CURRENT_VALUE = '" + network + "' AND h.WORKORDERID = ?", addedId));
            WorkOrder bean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
            bean.setSubject("VPN tunnel dropping again");
            // An empty prediction object is enough: because the bean already has zia_properties,
            // categoryID stays null and the object is left exactly as put.
            JSONObject zia = new JSONObject().put("prediction", new JSONObject());
            bean.put("zia_properties", zia);
            AIUtil.handleZiaCategoryPrediction(bean);
            assertEquals(null, bean.getCategoryID());
            assertEquals("{\"prediction\":{}}", bean.get("zia_properties").toString());
        } finally {
            // Runs even if an assertion fails, so the category action is not left enabled for
            // other tests.
            MailServerOnLoopback.update("UPDATE AI_Module SET ACTION_ENABLED = FALSE WHERE ACTIONNAME = 'categoryprediction'");
            corpus.delete();
        }
    }
}
