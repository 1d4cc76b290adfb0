/*
 * Tests AeSdpBridgeImpl checks against the test database and a local HTTP server. Category,
 * subcategory and item links ignore deleted rows. Site, group and technician relations are
 * checked, and an endpoint-manager API key is forwarded to the host named in a URL. Zia client
 * info differs between a requester and a technician, and default AI training only trains modules
 * without a model. Tests that sign in clear the credentials and the thread-local in finally, so
 * later tests on the thread start signed out.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestRows;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.sdpai.utils.ZiaOperationHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AeSdpBridgeImplTest {

    @Test
    void categorySiteGroupAndTechnicianChecks() throws Exception {
        Long adminId = TestLogin.signIn("administrator");
        try {
            AeSdpBridgeImpl bridge = new AeSdpBridgeImpl();
            Long category = TestRows.add("CategoryDefinition", "CATEGORYID", "CATEGORYNAME", "Bridge category");
            // A null category id is reported invalid rather than raising an error.
            assertFalse(bridge.isValidCategory(null));
            assertTrue(bridge.isValidCategory(category));
            // Deleted subcategories and items are not associated.
            Long sub = TestRows.add("SubCategoryDefinition", "SUBCATEGORYID", "NAME", "Bridge sub", "CATEGORYID", category);
            Long deletedSub = TestRows.add("SubCategoryDefinition", "SUBCATEGORYID", "NAME", "Bridge old sub", "CATEGORYID", category, "ISDELETED", true);
            Long item = TestRows.add("ItemDefinition", "ITEMID", "NAME", "Bridge item", "SUBCATEGORYID", sub);
            Long deletedItem = TestRows.add("ItemDefinition", "ITEMID", "NAME", "Bridge old item", "SUBCATEGORYID", sub, "ISDELETED", true);
            assertTrue(bridge.isCSAssociated(category, sub));
            assertFalse(bridge.isCSAssociated(category, deletedSub));
            assertTrue(bridge.isSIAssociated(sub, item));
            assertFalse(bridge.isSIAssociated(sub, deletedItem));

            assertTrue(bridge.isValidSite(1L));
            // No site with id 95999 is created here, and it is reported invalid. The same id is
            // then the site of a second group, placing that group outside site 1.
            assertFalse(bridge.isValidSite(95999L));

            Long group = TestRows.add("QueueDefinition", "QUEUEID", "QUEUENAME", "Bridge desk", "SITEID", 1L);
            Long otherSiteGroup = TestRows.add("QueueDefinition", "QUEUEID", "QUEUENAME", "Bridge far desk", "SITEID", 95999L);
            // The administrator is mapped to the first group only.
            TestRows.add("Queue_Technician", "QUEUEID", "QUEUEID", group, "TECHNICIANID", adminId);
            assertTrue(bridge.isSGRelated(1L, group));
            assertFalse(bridge.isSGRelated(1L, otherSiteGroup));
            assertTrue(bridge.isGTRelated(group, adminId));
            // Fails both because the group is on another site and because the administrator has no
            // mapping to it.
            assertFalse(bridge.isGTRelated(otherSiteGroup, adminId));
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    // The endpoint manager's address comes with the call; here a server on loopback.
    @Test
    void apiKeyIsValidatedAtTheServerOfTheUrl() throws Exception {
        AtomicReference<String> asked = new AtomicReference<>();
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer dc = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        dc.createContext("/DCRequestServlet", exchange -> {
            // Records the path and query the bridge asked for, then answers "valid" as the body.
            asked.set(exchange.getRequestURI().toString());
            byte[] body = "valid".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        dc.start();
        try {
            // The URL carries its own path "/x" and a space after the key. The assertions show
            // that only scheme, host and port are kept, and the key is sent trimmed.
            String answer = new AeSdpBridgeImpl().validateDCAPIKey("http://127.0.0.1:" + dc.getAddress().getPort() + "/x?apiKey=K1 ");
            assertEquals("valid", answer);
            assertEquals("/DCRequestServlet?action=validateAPIkey&apiKey=K1", asked.get());
        } finally {
            // Stops at once, without waiting for exchanges in progress.
            dc.stop(0);
        }
    }

    @Test
    void ziaCountsAreForTechniciansOnly() throws Exception {
        try {
            Long guestId = TestLogin.signIn("guest");
            JSONObject requester = new AeSdpBridgeImpl().getZiaClientInfo(guestId);
            // A requester's info lacks the notification count but still has the icon and banner
            // flags.
            assertFalse(requester.has("TOTAL_NOTIFICATIONS_COUNT"), requester.toString());
            assertTrue(requester.has("CAN_SHOW_ICON") && requester.has("SHOW_WELCOME_BANNER"), requester.toString());

            Long adminId = TestLogin.signIn("administrator");
            JSONObject admin = new AeSdpBridgeImpl().getZiaClientInfo(adminId);
            assertTrue(admin.has("TOTAL_NOTIFICATIONS_COUNT") && admin.has("IS_APPROVAL_NOT_YET_ENABLED"), admin.toString());
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    // As at start: the modules seeded for training on their shipped datasets (approval, reopen) get a
    // model when they have none, and then predict; a module with a model keeps it.
    @Test
    void defaultTrainingTrainsOnlyModulesWithoutAModel() throws Exception {
        TestServer.port();
        // Deleting both modules' models makes the first training call train them.
        MailServerOnLoopback.update("DELETE FROM AI_ZIAModel WHERE ACTIONNAME IN (?, ?)", "approvalprediction", "reopenprediction");
        new AeSdpBridgeImpl().addDefaultAITraining();
        // The model id is kept to show that the second training call leaves the existing model in
        // place.
        String trained = ZIAModelDAO.getInstance().getActiveModel("request", "reopenprediction").getModelId();
        ZiaOperationHandler zia = ZiaOperationHandler.getInstance();
        // Each module predicts from its shipped data: rejection wording gives "Reject", and a
        // still-broken report gives "Reopen".
        assertEquals("Reject", zia.queryData(new QueryParameter().setActionName("approvalprediction").setQueryString("Rejected, not needed")).getString("prediction"));
        assertEquals("Reopen", zia.queryData(new QueryParameter().setActionName("reopenprediction").setQueryString("still not working")).getString("prediction"));
        new AeSdpBridgeImpl().addDefaultAITraining();
        assertEquals(trained, ZIAModelDAO.getInstance().getActiveModel("request", "reopenprediction").getModelId());
    }
}
