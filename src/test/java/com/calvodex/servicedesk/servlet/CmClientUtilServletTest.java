package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CmClientUtilServletTest {

    @Test
    void changeCommandsAreRefusedWithoutChangeModuleLicence() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("command", "deleteDownTimeInfo");
        params.put("changeid", "5");
        params.put("dtid", "7");
        Response refused = TestServer.call("administrator", "POST", "/servlet/CmClientUtilServlet", params);
        assertEquals("failure", refused.json().getString("status"), refused.body);
        assertEquals("License error", refused.json().getString("msg"), refused.body);
    }
}
