package com.calvodex.sdpod.v3api.workflow.util.lifecycle;

import java.util.Optional;

/**
 * Life cycle state kept on an API request while a life cycle is configured: the site a
 * transition's field update sets.
 */
public class LifeCycleTransientObject {

    private Optional<Object> reqFieldUpdateSite = Optional.empty();

    public Optional<Object> getReqFieldUpdateSite() {
        return reqFieldUpdateSite;
    }

    public void setReqFieldUpdateSite(Object siteId) {
        this.reqFieldUpdateSite = Optional.ofNullable(siteId);
    }
}
