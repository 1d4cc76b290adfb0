package com.calvodex.servicedesk.template.request_templates;

/**
 * Which kind of template a template operation works on: an incident template. ServiceTemplateForm
 * is the service (catalog) kind.
 */
public class RequestTemplateForm {

    public boolean isServiceTemplate() {
        return false;
    }
}
