/*
 * Plain holder for a milestone's ids and title, built on the base form. Every accessor stores and
 * returns its value unchanged with no checks, so any field may be null.
 */
package com.calvodex.servicedesk.project.form;

import com.calvodex.servicedesk.framework.form.SDPBaseForm;

/**
 * A milestone of a project, as MileStoneUtil reads it from MileStoneDetails.
 */
public class MileStoneForm extends SDPBaseForm {

    private Long milestoneid;
    private Long projectid;
    private Long ownerid;
    /**
     * Kept apart from ownerid, so either one can be set without the other.
     */
    private Long projectOwnerID;
    private String title;

    public Long getMilestoneid() {
        return milestoneid;
    }

    public void setMilestoneid(Long milestoneid) {
        this.milestoneid = milestoneid;
    }

    public Long getProjectid() {
        return projectid;
    }

    public void setProjectid(Long projectid) {
        this.projectid = projectid;
    }

    public Long getOwnerid() {
        return ownerid;
    }

    public void setOwnerid(Long ownerid) {
        this.ownerid = ownerid;
    }

    public Long getProjectOwnerID() {
        return projectOwnerID;
    }

    public void setProjectOwnerID(Long projectOwnerID) {
        this.projectOwnerID = projectOwnerID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
