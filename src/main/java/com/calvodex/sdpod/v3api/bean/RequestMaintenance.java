/*
 * Holds the fields of a request-maintenance record as JSON attributes and exposes typed accessors
 * over them. Reads go through getValue, which maps a missing key or JSON null to Java null.
 * Reference fields such as site, status or technician are nested objects, and getReferEntityID
 * extracts their id. Writes use setValue, which stores JSON null for a null argument, or
 * setReferEntityID, which builds the nested reference through EntityBeanUtil. Custom fields sit in
 * a nested udf_fields object that setUDFValue reads, changes and writes back.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestMaintenance extends MaintenanceBean {

	private static final Logger LOGGER = Logger.getLogger(RequestMaintenance.class.getName());

	public Long getSWorkOrderID() {
		return getLongValue("id");
	}

	public void setSWorkOrderID(Long sworkOrderID) {
		put("id", sworkOrderID);
	}

	/**
	 * When no site is set, returns a new site bean with id -1 and name "Not In Any Site" instead
	 * of null. That bean is built on each call and is not stored on this record.
	 */
	public EntityBeanObject getSite() throws Exception {
		EntityBeanObject siteBean = getEntityBeanObject("site");
		if(siteBean == null)
		{
			siteBean = Entity.getByName("site").getNewBeanObject();
			siteBean.setId(-1L);
			siteBean.put("name","Not In Any Site");
		}
		return siteBean;
	}

	public Long getSiteID()
	{
		return getReferEntityID("site");
	}

	public void setSiteID(Long siteID)
	{
		setReferEntityID("site","site",siteID);
	}

	public Long getStatusID() {
		return getReferEntityID("status");
	}

	public void setStatusID(Long statusID) throws Exception {
		setReferEntityID("status","status",statusID);
	}

	/**
	 * An id of 0 counts as no reference: a status object with id 3 gives 3, and one with id 0
	 * gives null.
	 */
	public Long getReferEntityID(String attributeName) {
		EntityBeanObject beanObject = getEntityBeanObject(attributeName);
        if (beanObject == null) {
            return null;
        }
        Long returnLong=beanObject.optLong("id");
        if(returnLong != null && Long.valueOf(0).equals(returnLong)){
            returnLong = null;
        }
        return returnLong;
	}

	/**
	 * A null id writes JSON null. A failure while building the reference object is logged at
	 * SEVERE and leaves the attribute unchanged.
	 */
	private void setReferEntityID(String attributeName,String entity,Long id) {
		if(id == null) {
			put(attributeName,JSONObject.NULL);
		} else {
			try {
				put(attributeName, EntityBeanUtil.getTempObject(entity,id));
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, ex.getMessage());
			}
		}
	}

	private Object getValue(String attributeName) {
		if (has(attributeName) && !get(attributeName).equals(JSONObject.NULL)) {
			return opt(attributeName);
		}
		return null;
	}

	/**
	 * Parses through toString, so numeric and string ids both work: "42" gives 42L.
	 */
	private Long getLongValue(String attributeName)
	{
		Object returnVal = getValue(attributeName);
		if(returnVal ==null)
		{
			return null;
		}

		return new Long(returnVal.toString());
	}

	/**
	 * A missing key counts as false; a present key is read with optBoolean.
	 */
	private Boolean getBooleanValue(String attributeName)
	{
		if(!has(attributeName))
		{
			return false;
		}
		return optBoolean(attributeName);
	}

	public Long getCategoryID() {
		return getReferEntityID("category");
	}
	public void setCategoryID(Long categoryID) {
		setReferEntityID("category","category",categoryID);
	}
    public Long getSubCategoryID() {
        return getReferEntityID("subcategory");
    }
	public void setSubCategoryID(Long subCategoryID) {
		setReferEntityID("subcategory","subcategory",subCategoryID);
	}
    public Long getGroupID() {
        return getReferEntityID("group");
    }
	public void setGroupID(Long groupID) {
		setReferEntityID("group","group",groupID);
	}
	public Boolean getIsService() {
		return getBooleanValue("is_service_request");
	}
	public void setIsService(Boolean isServicePMT) {
		setValue("is_service_request",isServicePMT);
	}
	/**
	 * JSON null is stored for a null value because org.json's put removes the key when given null.
	 * Storing JSON null keeps the field present as an explicit empty value.
	 */
	private void setValue(String attributeName ,Object value) {
		if(value == null) {
			put(attributeName,JSONObject.NULL);
		} else {
			put(attributeName,value);
		}
	}
	public Long getCreatedTime() {
		return getDateTimeValue("created_time");
	}
	public void setCreatedTime(Long createdTime) {
		setDateTimeValue("created_time",createdTime);
	}
	public Long getTechnicianID() {
		return getReferEntityID("technician");
	}
	public void setTechnicianID(Long technicianID) {
		setReferEntityID("technician","technician",technicianID);
	}
	public Long getRequesterID() {
		return getReferEntityID("requester");
	}
	public void setRequesterID(Long requesterID) {
		// The attribute is named requester, but the reference object is built for the user entity.
		setReferEntityID("requester","user",requesterID);
	}
	public String getSubject() {
		return (String)getValue("subject");
	}
	public void setSubject(String subject) {
		setValue("subject",subject);
	}

	public void setServiceCategoryID(Long serviceID){
		setReferEntityID("service_category","service_category",serviceID);
	}
	public Long getServiceCategoryID(){
		return getReferEntityID("service_category");
	}

	/**
	 * The resolution is stored as a nested object with its text under content; setResolution wraps
	 * the string the same way.
	 */
	public String getResolution() {
		if(opt("resolution") != null) {
			return optJSONObject("resolution").optString("content");
		}
		return null;
	}

	public void setResolution(String resolution) {
		JSONObject resolutionObject = new JSONObject();
		resolutionObject.put("content",resolution);
		put("resolution",resolutionObject);
	}

	public String getDescription() {
		return (String)getValue("description");
	}
	public void setDescription(String description) {
		setValue("description",description);
	}
	/**
	 * When udf_fields is absent, a fresh empty object is returned that is not attached to this
	 * bean. Changes to it persist only after setUdfFields.
	 */
	public JSONObject getUdfFields() {
		if(!has("udf_fields"))
		{
			return new JSONObject();
		}

		return optJSONObject("udf_fields");
	}
   public RequestTemplateBean getTemplate() throws Exception{
	   return (RequestTemplateBean) getEntityBeanObject("template");
   }
   public void setTemplate(RequestTemplateBean templateBean) {
	   setValue("template",templateBean);
   }
   public Long getTemplateID() throws Exception{
	   EntityBeanObject beanObject = getTemplate();
	   if(beanObject == null) {
		   return null;
	   }
	   return beanObject.optLong("id");
   }
   public Long getModeID() {
	   return getReferEntityID("mode");
   }
   public void setModeID(Long modeID) {
	   setReferEntityID("mode","mode",modeID);
   }
   public Long getPriorityID() {
	   return getReferEntityID("priority");
   }
   public void setPriorityID(Long priorityID) {
	   setReferEntityID("priority","priority",priorityID);
   }
   public Long getItemID() {
	   return getReferEntityID("item");
   }
   public void setItemID(Long itemID) {
	   setReferEntityID("item","item",itemID);
   }
   public Long getLevelID() {
	   return getReferEntityID("level");
   }
   public void setLevelID(Long levelID) {
	   setReferEntityID("level","level",levelID);
   }
   public String getImpactDetails() {
	   return (String)getValue("impact_details");
   }
   public void setImpactDetails(String impactDetails) {
	   setValue("impact_details",impactDetails);
   }
   public Long getImpactID() {
	   return getReferEntityID("impact");
   }
   public void setImpactID(Long impactID) {
	   setReferEntityID("impact","impact",impactID);
   }
   public Long getRequestTypeID() {
	   return getReferEntityID("request_type");
   }
   public void setRequestTypeID(Long requestTypeID) {
	   setReferEntityID("request_type","request_type",requestTypeID);
   }
   public Long getUrgencyID() {
	   return getReferEntityID("urgency");
   }
   public void setUrgencyID(Long urgencyID) {
	   setReferEntityID("urgency","urgency",urgencyID);
   }
   public Object getUDFValue(String key) {
	   JSONObject udfFields = getUdfFields();
	   return udfFields.opt(key);
   }
   /**
    * A null value becomes JSON null, so the key is kept. Writing the object back matters for the
    * first custom field, because getUdfFields then returns a detached empty object.
    */
   public void setUDFValue(String key,Object value) {
	   if(value == null) {
		   value = JSONObject.NULL;
	   }
	   JSONObject udfFields = getUdfFields();
	   udfFields.put(key,value);
	   setUdfFields(udfFields);
   }

	public void setUdfFields(JSONObject udfFields) {
		put("udf_fields",udfFields);
	}

	public  JSONArray getRequestTemplateTaskIDs(){
		return (JSONArray) getValue("request_template_task_ids");
	}
	public void setScheduler(JSONObject scheduler) {
		put("scheduler",scheduler);
	}

	public void setEmailIDsToNotify(JSONArray emailIDsToNotify) {
		setValue("email_ids_to_notify",emailIDsToNotify);
	}
	public JSONArray getEmailIDsToNotify() {
		return (JSONArray) getValue("email_ids_to_notify");
	}
	public Boolean getIsEnabled() {
		return getBooleanValue("is_enabled");
	}
	public void setIsEnabled(Boolean isEnabled) {
		setValue("is_enabled",isEnabled);
	}
	public Boolean getIsActive() {
		return getBooleanValue("is_active");
	}
	public void setIsActive(Boolean isActive) {
		setValue("is_enabled",isActive);
	}

	/**
	 * Each id string becomes a reference object for the asset entity. A non-numeric id throws
	 * NumberFormatException before anything is stored. Null or empty input stores an empty array,
	 * which clears the assets. Example: {"4","9"} stores two references, with ids 4 and 9.
	 */
	public void setAssetIDs(String[] assetIds) throws Exception {
		if(assetIds != null && assetIds.length > 0) {
			JSONArray assetArray = new JSONArray();
			for(String id : assetIds){
				assetArray.put(EntityBeanUtil.getTempObject(Entity.getByName("asset"),Long.valueOf(id)));
			}
			put("assets",assetArray);
		} else {
			put("assets",new JSONArray());
		}
	}

	/**
	 * Stores the argument under assets as is, with no conversion. An argument whose static type is
	 * String[] selects the overload above instead.
	 */
	public void setAssetIDs(Object assetEntityArray) throws Exception {
		put("assets",assetEntityArray);
	}
	/**
	 * Returns null when assets is missing or does not hold an array.
	 */
	public JSONArray getAssetIDs() {
		JSONArray assets = optJSONArray("assets");
		if(NULL.equals(assets)) {
			return null;
		}
		return assets;
	}

	/**
	 * Another instance of this record that callers can attach and read back; nothing in this class
	 * reads it.
	 */
	private RequestMaintenance preBean = null;

	public void setPreBean(RequestMaintenance preBean){
		this.preBean = preBean;
	}

	public RequestMaintenance getPreBean(){
		return this.preBean;
	}
}
