package com.calvodex.sdpod.v3api.utils.workorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.lang.reflect.Proxy;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class WorkOrderAPIUtilTest {

    /** The details page's request, as the web page sends it: includes as a JSON array text. */
    private static HttpServletRequest page(String includes) {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] {HttpServletRequest.class}, (proxy, m, args) -> {
            switch (m.getName()) {
                case "getParameter": return "includes".equals(args[0]) ? includes : null;
                case "getLocale": return Locale.ENGLISH;
                default: return null;
            }
        });
    }

    @Test
    void requestDetailsCarryTheIncludedSections() throws Exception {
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Monitor flickers")))
                .json().getJSONObject("request").getLong("id");
        TestLogin.signIn("administrator");
        try {
            DataObject woDO = DataAccess.get("WorkOrder", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("WorkOrder", "WORKORDERID"), woId, com.adventnet.ds.query.QueryConstants.EQUAL));

            JSONObject details = WorkOrderAPIUtil.getInstance().getRequestDetailsJSON(page("[\"summary\",\"status\"]"), woId, woDO, new SDPAPIForm());
            assertEquals("Monitor flickers", details.getJSONObject("request").getString("subject"), details.toString());
            assertTrue(details.has("summary"), details.toString());
            assertTrue(details.has("status"), details.toString());

            JSONObject bare = WorkOrderAPIUtil.getInstance().getRequestDetailsJSON(page("summary,status"), woId, woDO, new SDPAPIForm());
            assertEquals("Monitor flickers", bare.getJSONObject("request").getString("subject"), bare.toString());
            assertFalse(bare.has("summary"), bare.toString());
            assertFalse(bare.has("status"), bare.toString());
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
    }

    @Test
    void resolutionCopiedFromAProblemIsSaved() throws Exception {
        long woId = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Laptop fan noisy")))
                .json().getJSONObject("request").getLong("id");
        TestLogin.signIn("administrator");
        try {
            // as the problem's solution is copied to its incidents
            WorkOrderAPIUtil.getInstance().saveResolution(new JSONObject().put("content", "<p>Fan replaced</p>"), woId);
        } finally {
            AuthUtil.flushCredentials();
            MDHThreadLocal.remove();
        }
        JSONObject resolution = TestServer.api("administrator", "GET", "requests/" + woId + "/resolutions", null).json().getJSONObject("resolution");
        assertEquals("<p>Fan replaced</p>", resolution.getString("content"), resolution.toString());
    }
}
