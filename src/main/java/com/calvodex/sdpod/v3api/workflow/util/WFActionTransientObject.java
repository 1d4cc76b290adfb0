package com.calvodex.sdpod.v3api.workflow.util;

/**
 * Action state kept on an API request while a rule's actions are validated: the site a field
 * update sets, which narrows technician and group values to that site.
 */
public class WFActionTransientObject {

    private Boolean isSiteInFieldUpdateAction = Boolean.FALSE;

    private Object ruleActionSiteId;

    public boolean isSiteInFieldUpdateAction() {
        return Boolean.TRUE.equals(isSiteInFieldUpdateAction);
    }

    public void setIsSiteInFieldUpdateAction(Boolean isSiteInFieldUpdateAction) {
        this.isSiteInFieldUpdateAction = isSiteInFieldUpdateAction;
    }

    public Object getRuleActionSiteId() {
        return ruleActionSiteId;
    }

    public void setRuleActionSiteId(Object ruleActionSiteId) {
        this.ruleActionSiteId = ruleActionSiteId;
    }
}
