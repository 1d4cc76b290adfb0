/*
 * Posts the quick request form to /WorkOrder.do as administrator, then finds the new request over
 * the REST API by its subject and checks how the form values were stored.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class WorkOrderAddAPIUtilTest {

    @Test
    void quickCreateMakesRequestFromForm() throws Exception {
        // LinkedHashMap keeps the form parameters in the order they are put.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("woMode", "quickReq");
        params.put("reqID", "3");
        params.put("reqName", "guest");
        params.put("siteID", "0");
        params.put("title", "Printer down");
        // The CRLF in the description is expected back as "a<br>b".
        params.put("description", "a\r\nb");
        Response created = TestServer.call("administrator", "POST", "/WorkOrder.do", params);
        // The form post answers with a 302 redirect on success.
        assertEquals(302, created.status, created.body);

        // One row, newest id first, with subject "Printer down": if several requests share that
        // subject, the one just created is taken.
        JSONObject listInfo = new JSONObject().put("row_count", 1).put("sort_field", "id").put("sort_order", "desc")
                .put("search_criteria", new JSONObject().put("field", "subject").put("condition", "is").put("value", "Printer down"));
        Response read = TestServer.api("administrator", "GET", "requests", new JSONObject().put("list_info", listInfo));
        JSONObject request = read.json().getJSONArray("requests").getJSONObject(0);
        // The list entry is used only for its id; the full request is read separately for
        // description and site.
        read = TestServer.api("administrator", "GET", "requests/" + request.getLong("id"), null);
        request = read.json().getJSONObject("request");
        assertEquals("Printer down", request.getString("subject"), read.body);
        assertEquals("a<br>b", request.getString("description"), read.body);
        // siteID "0" leaves the request with no site, read back as JSON null.
        assertTrue(request.isNull("site"), read.body);
    }
}
