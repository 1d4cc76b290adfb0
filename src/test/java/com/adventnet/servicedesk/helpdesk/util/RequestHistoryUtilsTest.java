/*
 * Tests the request history view two ways: through the running server, where a request is created
 * and edited over the API and its history page is parsed, and by calling the history utility
 * directly with a hand-built request wrapper. In the direct call, the test reads back the status
 * messages the wrapper collects. The two helpers build that wrapper and pull out the key of its
 * newest status message.
 */
package com.adventnet.servicedesk.helpdesk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestLogin;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestHistoryUtilsTest {

    /**
     * Builds the wrapper by hand, with requestid as its only parameter; list_info and getAsJson
     * are set as attributes rather than parameters.
     */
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
        // Takes the last entry of the StatusMessage list, the one added most recently; a missing
        // list throws a NullPointerException and an empty one throws on get(-1), so neither
        // returns null.
        return ((StatusMessageForm) messages.get(messages.size() - 1)).getMessageKey();
    }

    // The history page of a request lists its operations, oldest first as list_info asks.
    @Test
    void historyOfAnEditedRequestListsItsOperations() throws Exception {
        long id = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "History me"))).json().getJSONObject("request").getLong("id");
        TestServer.api("administrator", "PUT", "requests/" + id, new JSONObject().put("request", new JSONObject().put("subject", "History me again")));

        Response page = TestServer.call("administrator", "GET", "/RequestHistory.do", Map.of("requestid", String.valueOf(id), "list_info", "{\"sort_order\":\"A\"}"));
        assertEquals(200, page.status, page.body);
        // The regex captures the HTML-escaped text between the HistoryDetails dt and dd pair, and
        // unescaping it gives back the JSON array; entry 0 must belong to the created request.
        JSONArray history = new JSONArray(StringEscapeUtils.unescapeHtml(page.body.replaceAll("(?s).*<dt>HistoryDetails</dt><dd>(.*?)</dd>.*", "$1")));
        assertTrue(history.length() >= 1, history.toString());
        assertEquals(id, history.getJSONObject(0).getLong("requests"));
        assertTrue(page.body.contains("success sdp.api.operation.success"), page.body);
    }

    @Test
    void requestWithoutHistoryGivesNotFoundMessage() throws Exception {
        TestLogin.signIn("administrator");
        // The test relies on a negative id matching no request; the view then still returns its
        // RequestHistory forward but sets no HistoryDetails.
        SDRequestWrapper request = historyRequest(-4242L);
        assertEquals("RequestHistory", RequestHistoryUtils.getInstance().viewRequestHistory(request));
        assertNull(request.getAttribute("HistoryDetails"));
        assertEquals("sdp.api.history.notfoundmessage", messageKey(request));
    }
}
