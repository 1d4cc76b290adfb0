package com.calvodex.sdpod.v3api.workflow.util;

/**
 * Rule state kept on an API request while rules are added, copied or listed.
 */
public class WFRuleTransientObject {

    private boolean isFromCopySite = false;

    private String ruleModuleType;

    private Long brSiteId;

    private Long subRuleOrderID;

    public boolean getIsFromCopySite() {
        return isFromCopySite;
    }

    public void setIsFromCopySite(boolean isFromCopySite) {
        this.isFromCopySite = isFromCopySite;
    }

    /** e.g. "incident_request_business_rules". */
    public String getRuleModuleType() {
        return ruleModuleType;
    }

    public void setRuleModuleType(String ruleModuleType) {
        this.ruleModuleType = ruleModuleType;
    }

    /** The site of the business rule's group. */
    public Long getBRSiteId() {
        return brSiteId;
    }

    public void setBRSiteId(Long brSiteId) {
        this.brSiteId = brSiteId;
    }

    /** The order a sub-rule being added gets. */
    public Long getSubRuleOrderID() {
        return subRuleOrderID;
    }

    public void setSubRuleOrderID(Long subRuleOrderID) {
        this.subRuleOrderID = subRuleOrderID;
    }
}
