/*
 * Extends the default entity validator so that adding a release settles which template it uses and
 * records that template's properties on the request. The override runs the inherited reference
 * checks first and then acts only on an ADD of the "release" entity. It keeps a template the bean
 * names, or merges in the default release template when the bean has none. Either way it finishes
 * by storing the properties as a transient value of the request.
 */
package com.calvodex.servicedesk.release.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Validator of the release entity: a new release is laid out by its template (the one given, else
 * the default release template, filled in), whose properties the release listeners read from the
 * request as RELEASE_TEMPLATE_PROPERTIES.
 */
public class ReleaseValidator extends DefaultEntityValidator {

    private static Logger logger = Logger.getLogger(ReleaseValidator.class.getName());

    public ReleaseValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        // The inherited checks run before anything else, so for every other operation or entity
        // this method behaves exactly like the default validator.
        super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
        // Updates, deletes, a null request and any other entity using this validator stop here,
        // after the inherited checks.
        if (apiRequest == null || apiRequest.operation != EntityOperation.ADD || !"release".equals(entity.getName())) {
            return;
        }
        EntityBeanObject template = newBean.getEntityBeanObject("template");
        // templateId stays null when there is no template object or it carries no id; a template
        // given only by name has the key present, so the default below is not looked up either.
        Long templateId = template != null && template.has("id") ? template.getId() : null;
        // The test is on the key's presence, not on templateId.
        if (!newBean.has("template")) {
            TemplateBean defaultTemplate = TemplateUtil.getDefaultTemplate(Entity.getByName("release_template"), "release");
            // With no default template, templateId stays null and the bean is left without a
            // template.
            templateId = defaultTemplate == null ? null : defaultTemplate.getId();
            if (templateId != null) {
                newBean.merge(new JSONObject().put("template", EntityBeanUtil.getTempObject("release_template", templateId)));
            }
        }
        // This runs for every release add, including the null-template case, so listeners later in
        // the same request always find the key set.
        apiRequest.setTransientValue("RELEASE_TEMPLATE_PROPERTIES", ReleaseAdminUtil.getInstance().getTemplatePropertiesAsMap(templateId));
    }
}
