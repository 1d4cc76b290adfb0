package com.calvodex.servicedesk.template.request_templates;

/**
 * A template operation on a service (catalog) template.
 */
public class ServiceTemplateForm extends RequestTemplateForm {

    @Override
    public boolean isServiceTemplate() {
        return true;
    }
}
