package com.adventnet.servicedesk.helpdesk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestHistoryUtilsTest {

    private SDRequestWrapper historyRequest(long requestId) {
        HashMap params = new HashMap();
        params.put("requestid", String.valueOf(requestId));
        SDRequestWrapper request = new SDRequestWrapper(params);
        request.setAttribute("list_info", new JSONObject().put("sort_order", "A"));
        request.setAttribute("getAsJson", "true");
        return request;
    }

    private String messageKey(SDRequestWrapper request) {
        List messages = (List) request.getAttribute("StatusMessage");
        return ((StatusMessageForm) messages.get(messages.size() - 1)).getMessageKey();
    }

    @Test
    void historyOfAnEditedRequestListsItsOperations() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "History me"))).json().getJSONObject("request").getLong("id");
        TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("subject", "History me again")));
        TestLogin.signIn("administrator");

        SDRequestWrapper request = historyRequest(id);
        assertEquals("RequestHistory", RequestHistoryUtils.getInstance().viewRequestHistory(request));
        JSONArray history = new JSONArray(request.getAttribute("HistoryDetails").toString());
        assertTrue(history.length() >= 1, history.toString());
        assertEquals(id, history.getJSONObject(0).getLong("requests"));
        assertEquals("sdp.api.operation.success", messageKey(request));
    }

    @Test
    void requestWithoutHistoryGivesNotFoundMessage() throws Exception {
        TestLogin.signIn("administrator");
        SDRequestWrapper request = historyRequest(-4242L);
        assertEquals("RequestHistory", RequestHistoryUtils.getInstance().viewRequestHistory(request));
        assertNull(request.getAttribute("HistoryDetails"));
        assertEquals("sdp.api.history.notfoundmessage", messageKey(request));
    }
}
