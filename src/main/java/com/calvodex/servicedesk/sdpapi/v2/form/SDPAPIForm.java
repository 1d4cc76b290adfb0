package com.calvodex.servicedesk.sdpapi.v2.form;

import com.adventnet.servicedesk.tasks.TaskDetailsForm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * One call of the older (v2) API: what was asked (entity, its parents, the operation, the input
 * data) and what the operation gives back (the status of each record and the records).
 */
public class SDPAPIForm {

    private static Logger logger = Logger.getLogger(SDPAPIForm.class.getName());

    private String entity;
    private Long entityID;
    private String parentEntity;
    private Long parentEntityID;
    private String grandParent;
    private String operationName;
    private JSONObject aPIInputData = new JSONObject();
    private List<String> fieldsRequired = new ArrayList<String>();
    private Set<String> responseIncludes = new HashSet<String>();
    private boolean allowedValuesRequired;
    private boolean listInfoRequired = true;
    private TaskDetailsForm entityForm;
    private final List<Map> entityInputs = new ArrayList<Map>();
    private final Map<String, Object> operationStatus = new LinkedHashMap<String, Object>();
    private final Map<String, List<Object>> outputs = new LinkedHashMap<String, List<Object>>();

    public SDPAPIForm() {
    }

    /** A call on entity (its id when one is named) under its parent and grandparent, as the URL names them. */
    public SDPAPIForm(String entity, Long entityID, String parentEntity, Long parentEntityID, String grandParent, String operationName, JSONObject aPIInputData) {
        this.entity = entity;
        this.entityID = entityID;
        this.parentEntity = parentEntity;
        this.parentEntityID = parentEntityID;
        this.grandParent = grandParent;
        this.operationName = operationName;
        this.aPIInputData = aPIInputData;
    }

    public String getEntity() {
        return entity;
    }

    public Long getEntityID() {
        return entityID;
    }

    public String getParentEntity() {
        return parentEntity;
    }

    public Long getParentEntityID() {
        return parentEntityID;
    }

    public String getGrandParent() {
        return grandParent;
    }

    public String getOperationName() {
        return operationName;
    }

    public JSONObject getAPIInputData() {
        return aPIInputData;
    }

    public List<String> getFieldsRequired() {
        return fieldsRequired;
    }

    public Set<String> getResponseIncludes() {
        return responseIncludes;
    }

    public boolean getAllowedValuesRequired() {
        return allowedValuesRequired;
    }

    public void setAllowedValuesRequired(boolean allowedValuesRequired) {
        this.allowedValuesRequired = allowedValuesRequired;
    }

    public void setListInfoRequired(boolean listInfoRequired) {
        this.listInfoRequired = listInfoRequired;
    }

    public TaskDetailsForm getEntityForm() {
        return entityForm;
    }

    public void setEntityForm(TaskDetailsForm entityForm) {
        this.entityForm = entityForm;
    }

    /**
     * The fields of the index-th record of the input, as the module reads them: field name (the
     * server's name where the module maps it) to value, a referred record given by its id. Empty
     * when the call has no such record.
     */
    public Map getEntityInputMap(int index) {
        return index < entityInputs.size() ? entityInputs.get(index) : new LinkedHashMap();
    }

    public void addEntityInputMap(Map fields) {
        entityInputs.add(fields);
    }

    /** The status of the operation on a record (its key, "0" for the operation as a whole). */
    public void addOperationStatus(String key, Object status) {
        operationStatus.put(key, status);
    }

    public Map<String, Object> getOperationStatus() {
        return operationStatus;
    }

    /** A record the operation gives back under the entity's name. */
    public void addOutput(String entityName, Object record) {
        outputs.computeIfAbsent(entityName, name -> new ArrayList<Object>()).add(record);
    }

    public Map<String, List<Object>> getOutputs() {
        return outputs;
    }

    public boolean getListInfoRequired() {
        return listInfoRequired;
    }

}
