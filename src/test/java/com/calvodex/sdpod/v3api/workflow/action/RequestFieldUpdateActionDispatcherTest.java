/*
 * Fires a request field update action directly inside a business rule context for an add, and
 * checks it is refused with a WorkFlowException when it would move the request to another site or
 * switch it to a service catalog template. Each test builds an APIRequest and puts it on
 * APIContext, wraps the request JSON in a RequestDOHolder, builds a PRE_DB WorkFlowExecutionIO
 * from the request business rules config, configures a FieldUpdateDetail, and expects fire to
 * throw with a given message key. The APIRequest is removed from APIContext in a finally block so
 * it does not outlive the test.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.RequestDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestFieldUpdateActionDispatcherTest {

    @Test
    void businessRuleMayNotMoveTheRequestToAnotherSite() throws Exception {
        // a request of the Default Site (1), moved by the rule to a second site added over the API
        TestServer.Response site = TestServer.api("administrator", "POST", "sites", new JSONObject().put("site", new JSONObject().put("name", "Branch office 89000")));
        // 201 means the site was created; the body is shown otherwise.
        assertEquals(201, site.status, site.body);
        long branch = site.json().getJSONObject("site").getLong("id");
        // Reading the site back confirms it exists before the rule targets it.
        assertEquals("Branch office 89000", TestServer.api("administrator", "GET", "sites/" + branch, null).json().getJSONObject("site").getString("name"));
        JSONObject request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Projector broken").put("site", new JSONObject().put("id", 1)))).json().getJSONObject("request");

        // the business rule runs before the request is saved, inside the add call
        APIRequest add = APIRequest.getInstance(new InputData(request, Entity.getByName("request"), (Long) null, false), null, false, EntityOperation.ADD, false, 2L);
        APIContext.setAPIrequest(add);
        // The same JSON is given as both values, so the holder starts with no difference between
        // them.
        RequestDOHolder bindings = new RequestDOHolder(Entity.getByName("request"), request, request);
        // PRE_DB with the request business rules config mirrors a rule that runs before the row is
        // saved.
        WorkFlowExecutionIO io = new WorkFlowExecutionIO("request", WorkFlowConfig.WorkFlowInvocationType.PRE_DB, bindings, WorkFlowConfig.getWorkflowConf("request", WorkFlowConfig.WorkFlowType.BUSINESS_RULES).get());
        // The operation is set on io after construction, as the constructor is not given it.
        io.entityOperation = EntityOperation.ADD;
        FieldUpdateDetail moveSite = new FieldUpdateDetail("request", RequestFieldUpdateActionDispatcher.class);
        moveSite.setActionInfo(1L, "Move to the branch office", "WFFieldUpdateAction");
        // The new site is passed as a JSON string holding only its id.
        moveSite.addFieldValue("site", new JSONObject().put("id", branch).toString());
        moveSite.setOverride(true);

        try {
            WorkFlowException refused = assertThrows(WorkFlowException.class, () -> moveSite.fire(io));
            // The refusal is told apart by its message key, not by the exception type alone.
            assertEquals("site_changed_in_br", refused.getMessageKey());
        } finally {
            APIContext.removeAPIRequest();
        }
    }

    @Test
    void businessRuleMayNotTurnAnIncidentIntoAServiceRequest() throws Exception {
        // an incident of the Default Request template, switched by the rule to a service template
        DataObject service = DataAccess.constructDataObject();
        // A service category and a catalog template under it are added directly through
        // DataAccess, so a service template exists to switch to.
        Row category = new Row("ServiceDefinition");
        category.set("NAME", "Audio devices");
        service.addRow(category);
        Row template = new Row("RequestTemplate_List");
        template.set("TEMPLATENAME", "Request a headset");
        template.set("STATUS", "ACTIVE");
        template.set("IS_CATALOG_TEMPLATE", true);
        // PARENT_SERVICE is taken from the category row before the add, linking the template to
        // that category within the same DataObject.
        template.set("PARENT_SERVICE", category.get("SERVICEID"));
        service.addRow(template);
        // DataAccess.add returns the saved DataObject, from which the template's id is read.
        Long serviceTemplateId = (Long) DataAccess.add(service).getFirstValue("RequestTemplate_List", "TEMPLATEID");
        // The request is created without a template, so it starts as the incident the comment
        // above describes.
        JSONObject request = TestServer.api("administrator", "POST", "requests", new JSONObject().put("request", new JSONObject().put("subject", "Need a headset"))).json().getJSONObject("request");

        APIRequest add = APIRequest.getInstance(new InputData(request, Entity.getByName("request"), (Long) null, false), null, false, EntityOperation.ADD, false, 2L);
        APIContext.setAPIrequest(add);
        RequestDOHolder bindings = new RequestDOHolder(Entity.getByName("request"), request, request);
        WorkFlowExecutionIO io = new WorkFlowExecutionIO("request", WorkFlowConfig.WorkFlowInvocationType.PRE_DB, bindings, WorkFlowConfig.getWorkflowConf("request", WorkFlowConfig.WorkFlowType.BUSINESS_RULES).get());
        io.entityOperation = EntityOperation.ADD;
        FieldUpdateDetail switchTemplate = new FieldUpdateDetail("request", RequestFieldUpdateActionDispatcher.class);
        switchTemplate.setActionInfo(2L, "Make it a service request", "WFFieldUpdateAction");
        // The target template is passed as a JSON string holding only its id.
        switchTemplate.addFieldValue("template", new JSONObject().put("id", serviceTemplateId).toString());
        switchTemplate.setOverride(true);

        try {
            WorkFlowException refused = assertThrows(WorkFlowException.class, () -> switchTemplate.fire(io));
            // A switch from an incident to a service template is refused with its own message key.
            assertEquals("template_changed_in_br", refused.getMessageKey());
        } finally {
            APIContext.removeAPIRequest();
        }
    }
}
