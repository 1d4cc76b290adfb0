/*
 * Reads and writes a problem record whose fields are kept as JSON attributes on the bean itself.
 * Plain values go through getValue, which turns a missing key or JSON null into Java null, and are
 * then converted by getStringValue or getLongValue. Fields that point at other entities are nested
 * objects carrying an id. getReferEntityID reads that id back, and setReferEntityID builds the
 * nested object through EntityBeanUtil. Setters write into the same attribute map that the getters
 * read, so a set followed by a get returns the stored value.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Problem extends DynamicEntityBean {

    private static Logger logger = Logger.getLogger(WorkOrder.class.getName());
    public static final String ID = "id";


    public Long getProbelmID(){
        return getLongValue(ID);
    }


    public void setProblemID(Long problemID){
        put(ID, problemID);
    }

    /**
     * Returns null both when the key is absent and when it holds JSON null, so callers need only
     * one null check.
     */
    private Object getValue(String attributeName)
    {
        if (has(attributeName) && !get(attributeName).equals(JSONObject.NULL)) {
            return opt(attributeName);
        }
        return null;
    }


    public Long getCategoryID() {
        return getReferEntityID("category");
    }
    public Long getResolutionID() {
        return getLongValue("resolution");
    }
    public Long getWorkaroundID() {
        return getLongValue("workaround");
    }
    public Long getRootCauseID() {
        return getReferEntityID("root_cause");
    }
    public Long getUrgencyID() {
        return getReferEntityID("urgency");
    }
    public Long getPriorityID(){
        return getReferEntityID("priority");
    }
    public Long getImpactID() {
        return getReferEntityID("impact");
    }

    public Long getWorklogID() {
        return getReferEntityID("worklog");
    }

    public JSONArray getServices() {
        return (JSONArray) getValue("affected_service");
    }

    public JSONArray getAsset() {
        return (JSONArray) getValue("associated_asset");
    }

    public Long getTechnicianID() {
        return getReferEntityID("technician");
    }

    public Long getReportedByID() {
        return getReferEntityID("reported_by");
    }

    public Long getSiteID() {
        return getReferEntityID("site");
    }

    public Long getGroupID() {
        return getReferEntityID("group");
    }


    /**
     * Example: a priority attribute holding an object with id 7 yields 7. One with id 0 yields
     * null, as does a missing or unreadable nested object, so an id of 0 is treated the same as no
     * reference.
     */
    public Long getReferEntityID(String attributeName) {
        EntityBeanObject beanObject = getEntityBeanObject(attributeName);
        if (beanObject == null) {
            return null;
        }
        Long returnLong=beanObject.optLong("id");
        if(returnLong != null && new Long(0L).equals(returnLong)){
            returnLong = null;
        }
        return returnLong;
    }
    public void setClosedTime(Long time){
        setValue("closed_time",time);
    }
    public String getDescription(){
        return getStringValue("description");
    }
    public void setDescription(String description){
        setValue("description",description);
    }

    /**
     * Passes the value to put unchanged, null included, whereas the reference setters below write
     * JSON null for a null id.
     */
    public void setValue(String attributeName, Object value)
    {
        put(attributeName, value);
    }

    private String getStringValue(String attributeName){
        Object returnVal = getValue(attributeName);
        return returnVal != null ? returnVal.toString() : null;
    }
    private Long getLongValue(String attributeName)
    {
        Object value = getValue(attributeName);
        // Parses the string form, so numeric and string JSON values both work: 5 or "5" both give
        // 5L. A non-numeric string throws NumberFormatException.
        return value != null ? new Long(value.toString()) : null;
    }

    public Long getStatusID() {
        return getReferEntityID("status");
    }
    public void setStatusID(Long statusID) {

        setReferEntityID("status","status",statusID);
    }
    public void setTechnicianID(Long technicianid){
        setReferEntityID("technician","technician",technicianid);
    }

    public Long getSubCategoryID() {
        return getReferEntityID("subcategory");
    }

    public Long getItemID() {
        return getReferEntityID("item");
    }
    /**
     * A null id writes JSON null, so the key stays present with an explicit empty reference. If
     * building the reference object fails, the error is only logged and the attribute keeps its
     * previous value.
     */
    private void setReferEntityID(String attributeName,String entity,Long id) {
        if(id == null) {
            put(attributeName,JSONObject.NULL);
        } else {
            try {
                put(attributeName, EntityBeanUtil.getTempObject(entity,id));
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.getMessage());
            }
        }
    }

    public void setItemID(Long itemID){
        setReferEntityID("item","item",itemID);
    }
    public void setGroupID(Long groupID) {
        setReferEntityID("group","group",groupID);
    }
    public void setSubCategoryID(Long subCategoryID) {
        setReferEntityID("subcategory","subcategory",subCategoryID);
    }

}
