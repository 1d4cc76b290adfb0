package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateAPIHandler;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The internal "request_templates" entity: the whole template (field defaults, layouts and the rest
 * of its definition) as the template API builds it, read by RequestTemplateHandler. The template of a
 * request (request_template_request, by the request's id) and of a maintenance
 * (request_template_maintenance) are read as the first of a request_templates array.
 */
public class RequestTemplateDetailsHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(RequestTemplateDetailsHandler.class.getName());

    public RequestTemplateDetailsHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult getEntity(Long id, APIRequest apiRequest) {
        APIResult result = super.getEntity(id, apiRequest);
        if (!"request_templates".equals(entity.getName()) && apiRequest.er.getData() instanceof JSONObject) {
            apiRequest.er.putAdditionalData(entity.getPluralName(), new JSONArray().put(apiRequest.er.getData()));
            apiRequest.er.setData((JSONObject) null);
        }
        return result;
    }

    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        Long templateId = (Long) dobj.getFirstValue("RequestTemplate_List", "TEMPLATEID");
        JSONObject templateJSON = RequestTemplateAPIHandler.getInstance().getTemplateAPI(null, templateId, APIContext.getLoggedInUserId(), "getTemplate");
        if (templateJSON == null) {
            throw new SDPAPIException(4007);
        }
        JSONObject template = templateJSON.getJSONObject("request_templates");
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
        for (String key : template.keySet()) {
            bean.put(key, template.get(key));
        }
        return bean;
    }
}
