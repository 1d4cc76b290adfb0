/*
 * Plain holder for a project's ids and title plus the request it may be linked to, built on the
 * base form. Apart from the accessors, it turns these fields into the nested JSON that the custom
 * triggers receive. Ids become {"id": n} objects, and unset values become JSON null or are left
 * out.
 */
package com.calvodex.servicedesk.project.form;

import com.calvodex.servicedesk.framework.form.SDPBaseForm;

import org.json.JSONObject;

/**
 * A project as ProjectUtil reads it from ProjectDetails, with the request it is being associated
 * with when there is one.
 */
public class ProjectForm extends SDPBaseForm {

    private Long projectid;
    private String title;
    private Long ownerid;
    private Long siteid;
    private Long statusid;
    /**
     * Null when the project is not being linked to a request; it then decides whether a "request"
     * key appears at all.
     */
    private Long WORKORDERID;

    public Long getProjectid() {
        return projectid;
    }

    public void setProjectid(Long projectid) {
        this.projectid = projectid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getOwnerid() {
        return ownerid;
    }

    public void setOwnerid(Long ownerid) {
        this.ownerid = ownerid;
    }

    public Long getSiteid() {
        return siteid;
    }

    public void setSiteid(Long siteid) {
        this.siteid = siteid;
    }

    public Long getStatusid() {
        return statusid;
    }

    public void setStatusid(Long statusid) {
        this.statusid = statusid;
    }

    public Long getWORKORDERID() {
        return WORKORDERID;
    }

    public void setWORKORDERID(Long wORKORDERID) {
        this.WORKORDERID = wORKORDERID;
    }

    /** The project as the custom triggers get it: {"project": {...}} with the associated request. */
    public JSONObject getTransformedJSON() {
        JSONObject project = new JSONObject();
        // org.json drops a key put with a null value, so a project with no id has no "id" key
        // rather than a null one.
        project.put("id", projectid);
        project.put("title", title == null ? JSONObject.NULL : title);
        // With ownerid 5 and siteid null, the result has "owner":{"id":5} and "site":null.
        project.put("owner", ownerid == null ? JSONObject.NULL : new JSONObject().put("id", ownerid));
        project.put("site", siteid == null ? JSONObject.NULL : new JSONObject().put("id", siteid));
        project.put("status", statusid == null ? JSONObject.NULL : new JSONObject().put("id", statusid));
        // Unlike the other fields, a missing request is left out rather than set to null.
        if (WORKORDERID != null) {
            project.put("request", new JSONObject().put("id", WORKORDERID));
        }
        return new JSONObject().put("project", project);
    }
}
