/*
 * Holds the fields of a work-order form as a Struts ActionForm. Struts fills the fields from
 * request parameters through the setters, and pages or actions read them back through the getters.
 * Every field starts null and keeps whatever the last setter gave it, with no checks or conversion
 * inside this class. The three Long fields hold numbers and the rest hold text. No accessor
 * depends on another, so they can be called in any order.
 */
package com.adventnet.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;
import java.util.logging.Logger;

public class WorkOrderForm extends ActionForm {

    private static Logger logger = Logger.getLogger(WorkOrderForm.class.getName());

    private String addWO = null;
    private String description = null;
    private String editPage = null;
    private String email = null;
    private String oboID = null;
    private Long oldServiceSla = null;
    private String oldWorkOrderID = null;
    private String quickReq = null;
    private String reqID = null;
    private String reqName = null;
    private String reqTemplate = null;
    /**
     * Long-typed properties such as this one and serviceSla are converted from the submitted text
     * by the framework's population step before their setters run.
     */
    private Long requestServiceId = null;
    private Long serviceSla = null;
    private String siteID = null;
    private String status = null;
    private String title = null;
    private String updateWO = null;
    private String workOrderID = null;
    private String woMode = null;

    public String getAddWO() {
        return addWO;
    }

    public void setAddWO(String addWO) {
        this.addWO = addWO;
    }

    public String getDescription() {
        return description;
    }

    public String getEditPage() {
        return editPage;
    }

    public String getOboID() {
        return oboID;
    }

    public void setOboID(String oboID) {
        this.oboID = oboID;
    }

    public Long getOldServiceSla() {
        return oldServiceSla;
    }

    public String getOldWorkOrderID() {
        return oldWorkOrderID;
    }

    public void setOldWorkOrderID(String oldWorkOrderID) {
        this.oldWorkOrderID = oldWorkOrderID;
    }

    public String getQuickReq() {
        return quickReq;
    }

    public void setQuickReq(String quickReq) {
        this.quickReq = quickReq;
    }

    public String getReqID() {
        return reqID;
    }

    public String getReqName() {
        return reqName;
    }

    public String getReqTemplate() {
        return reqTemplate;
    }

    public Long getRequestServiceId() {
        return requestServiceId;
    }

    public Long getServiceSla() {
        return serviceSla;
    }

    public String getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getUpdateWO() {
        return updateWO;
    }

    public String getWorkOrderID() {
        return workOrderID;
    }

    /**
     * The getter's lower-case w still maps to the same bean property as setWoMode. Introspection
     * strips "get" and keeps "woMode", and "WoMode" from the setter decapitalises to "woMode", so
     * the two pair up as one property.
     */
    public String getwoMode() {
        return woMode;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEditPage(String editPage) {
        this.editPage = editPage;
    }

    /**
     * The email and siteID values are stored by their setters, but this class has no getters for
     * them, so they cannot be read back as bean properties.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    public void setReqID(String reqID) {
        this.reqID = reqID;
    }

    public void setReqName(String reqName) {
        this.reqName = reqName;
    }

    public void setReqTemplate(String reqTemplate) {
        this.reqTemplate = reqTemplate;
    }

    public void setRequestServiceId(Long requestServiceId) {
        this.requestServiceId = requestServiceId;
    }

    public void setServiceSla(Long serviceSla) {
        this.serviceSla = serviceSla;
    }

    public void setSiteID(String siteID) {
        this.siteID = siteID;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpdateWO(String updateWO) {
        this.updateWO = updateWO;
    }

    public void setWorkOrderID(String workOrderID) {
        this.workOrderID = workOrderID;
    }

    public void setWoMode(String woMode) {
        this.woMode = woMode;
    }

    /**
     * These three fields come after the accessors above but work the same way: each is a plain
     * read/write property that starts null.
     */
    private String location = null;
    private String contactNumber = null;
    private String jobTitle = null;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }
}
