/*
 * Finds a module's default template by listing the template entity as the system user. It first
 * asks for the records with is_default true, and when none come back it asks for any single
 * record. The first record found is returned as it is when it already is a TemplateBean; otherwise
 * it is copied into a new TemplateBean tied to the given entity. With no record at all, it logs
 * and returns null.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Templates of the modules (change, release, ...).
 */
public class TemplateUtil {

    private static Logger logger = Logger.getLogger(TemplateUtil.class.getName());

    /**
     * The module's default template: the one marked is_default (else the first), read as the
     * system user; null when the module has none.
     */
    public static TemplateBean getDefaultTemplate(Entity templateEntity, String module) throws Exception {
        // Up to 100 default templates may come back, but only the first is used.
        JSONObject listInfo = new JSONObject().put("row_count", 100).put("search_criteria", new JSONObject().put("field", "is_default").put("condition", "is").put("value", true));
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(templateEntity.getName(), listInfo, null, com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getSystemUser(), true, true);
        // A failed call, or data that is not a JSONObject array, counts as no rows, so the
        // fallback runs instead of failing on a cast.
        JSONObject[] templates = SDPAPIUtil.isAPICallSuccessfull(apiRequest) && apiRequest.er.getData() instanceof JSONObject[] ? (JSONObject[]) apiRequest.er.getData() : new JSONObject[0];
        if (templates.length == 0) {
            // The fallback has no criteria and one row, so it takes whichever template the list
            // returns first.
            apiRequest = SDPAPIUtil.invokeListAPICall(templateEntity.getName(), new JSONObject().put("row_count", 1), null, com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getSystemUser(), true, true);
            templates = SDPAPIUtil.isAPICallSuccessfull(apiRequest) && apiRequest.er.getData() instanceof JSONObject[] ? (JSONObject[]) apiRequest.er.getData() : new JSONObject[0];
        }
        if (templates.length == 0) {
            logger.info("No template found for " + module);
            return null;
        }
        if (templates[0] instanceof TemplateBean) {
            return (TemplateBean) templates[0];
        }
        // The JSON is merged into a fresh bean, which is then bound to templateEntity.
        TemplateBean bean = new TemplateBean();
        bean.merge(templates[0]);
        bean.setEntity(templateEntity);
        return bean;
    }
}
