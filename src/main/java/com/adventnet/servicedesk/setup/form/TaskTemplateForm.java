/*
 * Extends the task template details form with the template's identity (templateid, templatename,
 * siteID), its links to request, project and milestone templates, and flags about earlier state.
 * Besides plain accessors, two methods query TaskDependencyUtils with the current templateid, so
 * setTemplateid must run before them. Fields start null or false, and nothing here derives one
 * from another.
 */
package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.tasks.TaskDependencyUtils;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import java.util.logging.Logger;

public class TaskTemplateForm extends TaskTemplateDetailsForm {

    /**
     * Private static, so it does not hide TaskTemplateDetailsForm's logger; each class logs under
     * its own name.
     */
    private static Logger logger = Logger.getLogger(TaskTemplateForm.class.getName());

    private String assocEntity = null;
    /**
     * Boxed Boolean, so null (not given) is distinct from FALSE; the primitive flags below start
     * false and cannot express "not given".
     */
    private Boolean inactive = null;
    private Long associatedEntityId = null;
    private boolean createdFromTask = false;
    private boolean entityNotChanged = false;
    private Boolean isGroupTechMarked = null;
    private String mOD_IND = null;
    private String milestoneTemplateId = null;
    private String prevEntity = null;
    private boolean prevStatusClosed = false;
    private Long prevStatusId = null;
    private String prevTemplatename = null;
    private String projectTemplateId = null;
    private String requestTemplateId = null;
    private Long siteID = null;
    private boolean statusClosed = false;
    private boolean statusNotChanged = false;
    private Long taskindex = null;
    private boolean templateNameChanged = false;
    private Long templateid = null;
    private String templatename = null;

    public String getAssocEntity() {
        return assocEntity;
    }

    public Boolean getIsGroupTechMarked() {
        return isGroupTechMarked;
    }

    // INACTIVE of the template row (request parameter inActive)
    public Boolean getInactive() {
        return inactive;
    }

    public void setInactive(Boolean inactive) {
        this.inactive = inactive;
    }

    public String getMilestoneTemplateId() {
        return milestoneTemplateId;
    }

    public Long getPrevStatusId() {
        return prevStatusId;
    }

    public String getProjectTemplateId() {
        return projectTemplateId;
    }

    public String getRequestTemplateId() {
        return requestTemplateId;
    }

    public Long getSiteID() {
        return siteID;
    }

    public Long getTemplateid() {
        return templateid;
    }

    public String getTemplatename() {
        return templatename;
    }

    // Whether a child of this template task is completed (template dependencies).
    public boolean hasCompletedChildTask() throws Exception {
        // Queries TaskDependencyUtils afresh on each call with the current templateid; nothing is
        // cached on the form, and a form whose templateid was never set passes null. The "has"
        // prefix means JavaBeans introspection does not treat this as a property getter, so it
        // must be called directly.
        return TaskDependencyUtils.getInstance().hasCompletedChildTask(templateid, true);
    }

    // Whether a parent of this template task is not yet completed (template dependencies).
    public boolean hasUnCompletedParentTask() throws Exception {
        // Same pattern as hasCompletedChildTask: a fresh lookup per call, templateid read at call
        // time, and any exception passed to the caller.
        return TaskDependencyUtils.getInstance().hasUnCompletedParentTask(templateid, true);
    }

    public boolean isCreatedFromTask() {
        return createdFromTask;
    }

    public boolean isEntityNotChanged() {
        return entityNotChanged;
    }

    public boolean isPrevStatusClosed() {
        return prevStatusClosed;
    }

    public boolean isStatusClosed() {
        return statusClosed;
    }

    public boolean isStatusNotChanged() {
        return statusNotChanged;
    }

    public boolean isTemplateNameChanged() {
        return templateNameChanged;
    }

    public void setAssocEntity(String assocEntity) {
        this.assocEntity = assocEntity;
    }

    public void setAssociatedEntityId(Long associatedEntityId) {
        this.associatedEntityId = associatedEntityId;
    }

    public void setCreatedFromTask(boolean createdFromTask) {
        this.createdFromTask = createdFromTask;
    }

    /**
     * JavaBeans leaves a name whose first two letters are capitals unchanged, so this setter
     * defines the property "MOD_IND".
     */
    public void setMOD_IND(String mOD_IND) {
        this.mOD_IND = mOD_IND;
    }

    public void setPrevEntity(String prevEntity) {
        this.prevEntity = prevEntity;
    }

    public void setPrevStatusId(Long prevStatusId) {
        this.prevStatusId = prevStatusId;
    }

    public void setPrevTemplatename(String prevTemplatename) {
        this.prevTemplatename = prevTemplatename;
    }

    public void setSiteID(Long siteID) {
        this.siteID = siteID;
    }

    public void setTaskindex(Long taskindex) {
        this.taskindex = taskindex;
    }

    /**
     * Changes what the two dependency checks look up on their next call.
     */
    public void setTemplateid(Long templateid) {
        this.templateid = templateid;
    }

    public void setTemplatename(String templatename) {
        this.templatename = templatename;
    }

}
