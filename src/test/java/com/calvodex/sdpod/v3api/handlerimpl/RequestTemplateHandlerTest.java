package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestServer;
import com.adventnet.servicedesk.server.TestServer.Response;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestTemplateHandlerTest {

    @Test
    void serviceTemplateWithoutImageShowsTheServiceIcon() throws Exception {
        TestServer.port();
        DataObject dobj = DataAccess.constructDataObject();
        Row template = new Row("RequestTemplate_List");
        template.set("TEMPLATENAME", "Laptop request " + System.nanoTime());
        template.set("STATUS", "ACTIVE");
        template.set("IS_CATALOG_TEMPLATE", true);
        dobj.addRow(template);
        dobj = DataAccess.add(dobj);
        Long id = (Long) dobj.getFirstValue("RequestTemplate_List", "TEMPLATEID");
        DataObject custom = DataAccess.constructDataObject();
        Row customization = new Row("Template_Customization");
        customization.set("TEMPLATEID", id);
        customization.set("CUSTOM_JSON", new JSONObject().put("image", "").put("layouts", new org.json.JSONArray()).toString());
        custom.addRow(customization);
        DataAccess.add(custom);

        Response response = TestServer.api("administrator", "GET", "request_templates/" + id, null);
        assertEquals(200, response.status, response.body);
        JSONObject got = response.json().getJSONObject("request_template");
        assertEquals("/custom/templateicons/service-default.svg", got.getString("image"), response.body);
        assertEquals(true, got.getBoolean("is_service_template"), response.body);
    }
}
