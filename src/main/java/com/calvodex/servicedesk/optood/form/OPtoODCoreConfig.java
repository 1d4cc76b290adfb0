package com.calvodex.servicedesk.optood.form;

/**
 * Where the migration goes and what it covers: the cloud data center and portal, the stored
 * credential it signs in with, and the creation-time window of the records to migrate.
 */
public class OPtoODCoreConfig {

    private String cloudDataCenter;
    private String cloudPortalName;
    private String credentialID;
    private long boundryToStart;
    private Long boundryToEnd;
    private String userID;

    public String getCloudDataCenter() {
        return cloudDataCenter;
    }

    public void setCloudDataCenter(String cloudDataCenter) {
        this.cloudDataCenter = cloudDataCenter;
    }

    public String getCloudPortalName() {
        return cloudPortalName;
    }

    public void setCloudPortalName(String cloudPortalName) {
        this.cloudPortalName = cloudPortalName;
    }

    public String getCredentialID() {
        return credentialID;
    }

    public void setCredentialID(String credentialID) {
        this.credentialID = credentialID;
    }

    public long getBoundryToStart() {
        return boundryToStart;
    }

    public void setBoundryToStart(long boundryToStart) {
        this.boundryToStart = boundryToStart;
    }

    public Long getBoundryToEnd() {
        return boundryToEnd;
    }

    public void setBoundryToEnd(Long boundryToEnd) {
        this.boundryToEnd = boundryToEnd;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }
}
