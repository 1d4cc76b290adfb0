/*
 * Carries the submission-stage values of one change as a mutable bean with a plain getter and
 * setter per field. Nothing is validated or derived, and every field starts as null. Callers fill
 * it through the setters and read it back through the getters, so an unset field reads as null
 * rather than as a default such as zero or an empty collection.
 */
package com.calvodex.servicedesk.change.form;

import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

/**
 * The submission stage of a change as stored: its basic fields, roles, assets, services and
 * additional fields.
 */
public class SubmissionForm
{
    /**
     * All ids are boxed Long so that null can mean a value not given; unboxing one of them into a
     * long without a null check throws a NullPointerException.
     */
    private Long templateId = null;
    private Long workflowId = null;
    private String title = null;
    private String fullDescription = null;
    private Long changeTypeId = null;
    private Long rfcId = null;
    private Long riskId = null;
    private Long priorityId = null;
    private Long impactId = null;
    private Long urgencyId = null;
    private Long siteId = null;
    private Long groupId = null;
    /**
     * Role details are held in two shapes, a JSON object here and a name-to-id map below; each is
     * stored on its own, and nothing here keeps the two in step.
     */
    private JSONObject changeRolesDetail = null;
    private Map<String, Long> basicRolesDetail = null;
    private String reqName = null;
    /**
     * Holds several ids despite the singular name. The collection is stored as passed, not copied,
     * so a caller that later adds to or clears its own collection changes what this form returns.
     */
    private Collection<Long> assetId = null;
    private Collection<Long> serviceId = null;
    /**
     * Raw, untyped map, so neither keys nor values are checked at compile time; like the
     * collections above, it is stored by reference.
     */
    private Map additional_fields = null;
    /**
     * Its accessors are spelled getCategoryID and setCategoryID, unlike the Id spelling of the
     * neighbouring fields, so code that finds properties by accessor name must use this spelling.
     */
    private Long categoryID = null;
    private Long subCategoryId = null;
    private Long itemId = null;

    public Long getTemplateId()
    {
        return templateId;
    }

    public void setTemplateId(Long templateId)
    {
        this.templateId = templateId;
    }

    public Long getWorkflowId()
    {
        return workflowId;
    }

    public void setWorkflowId(Long workflowId)
    {
        this.workflowId = workflowId;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getFullDescription()
    {
        return fullDescription;
    }

    public void setFullDescription(String fullDescription)
    {
        this.fullDescription = fullDescription;
    }

    public Long getChangeTypeId()
    {
        return changeTypeId;
    }

    public void setChangeTypeId(Long changeTypeId)
    {
        this.changeTypeId = changeTypeId;
    }

    public Long getRfcId()
    {
        return rfcId;
    }

    public void setRfcId(Long rfcId)
    {
        this.rfcId = rfcId;
    }

    public Long getRiskId()
    {
        return riskId;
    }

    public void setRiskId(Long riskId)
    {
        this.riskId = riskId;
    }

    public Long getPriorityId()
    {
        return priorityId;
    }

    public void setPriorityId(Long priorityId)
    {
        this.priorityId = priorityId;
    }

    public Long getImpactId()
    {
        return impactId;
    }

    public void setImpactId(Long impactId)
    {
        this.impactId = impactId;
    }

    public Long getUrgencyId()
    {
        return urgencyId;
    }

    public void setUrgencyId(Long urgencyId)
    {
        this.urgencyId = urgencyId;
    }

    public Long getSiteId()
    {
        return siteId;
    }

    public void setSiteId(Long siteId)
    {
        this.siteId = siteId;
    }

    public Long getGroupId()
    {
        return groupId;
    }

    public void setGroupId(Long groupId)
    {
        this.groupId = groupId;
    }

    public JSONObject getChangeRolesDetail()
    {
        return changeRolesDetail;
    }

    public void setChangeRolesDetail(JSONObject changeRolesDetail)
    {
        this.changeRolesDetail = changeRolesDetail;
    }

    public Map<String, Long> getBasicRolesDetail()
    {
        return basicRolesDetail;
    }

    public void setBasicRolesDetail(Map<String, Long> basicRolesDetail)
    {
        this.basicRolesDetail = basicRolesDetail;
    }

    public String getReqName()
    {
        return reqName;
    }

    public void setReqName(String reqName)
    {
        this.reqName = reqName;
    }

    public Collection<Long> getAssetId()
    {
        // Returns the stored collection itself, so changes made through the returned reference
        // alter the form.
        return assetId;
    }

    public void setAssetId(Collection<Long> assetId)
    {
        this.assetId = assetId;
    }

    public Collection<Long> getServiceId()
    {
        return serviceId;
    }

    public void setServiceId(Collection<Long> serviceId)
    {
        this.serviceId = serviceId;
    }

    public Map getAdditional_fields()
    {
        return additional_fields;
    }

    public void setAdditional_fields(Map additional_fields)
    {
        this.additional_fields = additional_fields;
    }

    public Long getCategoryID()
    {
        return categoryID;
    }

    public void setCategoryID(Long categoryID)
    {
        this.categoryID = categoryID;
    }

    public Long getSubCategoryId()
    {
        return subCategoryId;
    }

    public void setSubCategoryId(Long subCategoryId)
    {
        this.subCategoryId = subCategoryId;
    }

    public Long getItemId()
    {
        return itemId;
    }

    public void setItemId(Long itemId)
    {
        this.itemId = itemId;
    }
}
