/*
 * Holds the task fields of a template for a Struts form: text (title, description, comments),
 * numeric IDs as Long and a cost as Double, each behind a plain getter and setter. All fields
 * start null, and no method converts, validates or combines them, so an absent parameter reads
 * back as null. TaskTemplateForm extends it with template identity and state flags.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import java.util.logging.Logger;

/**
 * Every property declared here has both a getter and a setter, so each can be filled from a
 * request and read back.
 */
public class TaskTemplateDetailsForm extends SDPBaseForm {

    private static Logger logger = Logger.getLogger(TaskTemplateDetailsForm.class.getName());

    /**
     * Double, so null means no cost given while 0.0 is an explicit zero; the property name is
     * "addtional_cost" exactly as spelled, underscore included.
     */
    private Double addtional_cost = null;
    private String comments = null;
    private String description = null;
    /**
     * estimatedEffort and its Days, Hours and Minutes parts are four independent fields: setting
     * days to 1 and hours to 2 leaves estimatedEffort unchanged, and nothing here computes a
     * total.
     */
    private Long estimatedEffort = null;
    private Long estimatedEffortDays = null;
    private Long estimatedEffortHours = null;
    private Long estimatedEffortMinutes = null;
    /**
     * groupid and markedGroupID, like ownerid and markedTechnicianID, are separate fields; the
     * class never copies one into the other.
     */
    private Long groupid = null;
    private Long markedGroupID = null;
    private Long markedTechnicianID = null;
    private Long ownerid = null;
    private Long priorityid = null;
    private Long statusid = null;
    private Long tasktypeid = null;
    private String title = null;

    public Double getAddtional_cost() {
        return addtional_cost;
    }

    public String getComments() {
        return comments;
    }

    public String getDescription() {
        return description;
    }

    public Long getEstimatedEffort() {
        return estimatedEffort;
    }

    public Long getEstimatedEffortDays() {
        return estimatedEffortDays;
    }

    public Long getEstimatedEffortHours() {
        return estimatedEffortHours;
    }

    public Long getEstimatedEffortMinutes() {
        return estimatedEffortMinutes;
    }

    public Long getGroupid() {
        return groupid;
    }

    public Long getMarkedGroupID() {
        return markedGroupID;
    }

    public Long getMarkedTechnicianID() {
        return markedTechnicianID;
    }

    public Long getOwnerid() {
        return ownerid;
    }

    public Long getPriorityid() {
        return priorityid;
    }

    public Long getStatusid() {
        return statusid;
    }

    public Long getTasktypeid() {
        return tasktypeid;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Stores the total as given; it does not update or check the Days, Hours or Minutes fields.
     */
    public void setEstimatedEffort(Long estimatedEffort) {
        this.estimatedEffort = estimatedEffort;
    }

    public void setAddtional_cost(Double addtional_cost) {
        this.addtional_cost = addtional_cost;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEstimatedEffortDays(Long estimatedEffortDays) {
        this.estimatedEffortDays = estimatedEffortDays;
    }

    public void setEstimatedEffortHours(Long estimatedEffortHours) {
        this.estimatedEffortHours = estimatedEffortHours;
    }

    public void setEstimatedEffortMinutes(Long estimatedEffortMinutes) {
        this.estimatedEffortMinutes = estimatedEffortMinutes;
    }

    public void setGroupid(Long groupid) {
        this.groupid = groupid;
    }

    public void setMarkedGroupID(Long markedGroupID) {
        this.markedGroupID = markedGroupID;
    }

    public void setMarkedTechnicianID(Long markedTechnicianID) {
        this.markedTechnicianID = markedTechnicianID;
    }

    public void setOwnerid(Long ownerid) {
        this.ownerid = ownerid;
    }

    public void setPriorityid(Long priorityid) {
        this.priorityid = priorityid;
    }

    public void setStatusid(Long statusid) {
        this.statusid = statusid;
    }

    public void setTasktypeid(Long tasktypeid) {
        this.tasktypeid = tasktypeid;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
