package com.calvodex.servicedesk.sdpapi.v2.form;

import com.adventnet.servicedesk.tasks.TaskDetailsForm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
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
    private final Map<String, Object> operationStatus = new LinkedHashMap<String, Object>();
    private final Map<String, List<Object>> outputs = new LinkedHashMap<String, List<Object>>();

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
     * The fields of the index-th record of the input ({entity: {...}} or {entity: [{...}, ...]}),
     * as field name to value.
     */
    public Map getEntityInputMap(int index) {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        Object record = aPIInputData.opt(entity);
        if (record instanceof JSONArray) {
            record = ((JSONArray) record).opt(index);
        } else if (index > 0) {
            record = null;
        }
        if (record instanceof JSONObject) {
            JSONObject json = (JSONObject) record;
            for (String key : json.keySet()) {
                fields.put(key, json.get(key));
            }
        }
        return fields;
    }

    /** The status of the operation on a record (its key, "0" for the operation as a whole). */
    public void addOperationStatus(String key, Object status) {
        operationStatus.put(key, status);
    }

    /** A record the operation gives back under the entity's name. */
    public void addOutput(String entityName, Object record) {
        outputs.computeIfAbsent(entityName, name -> new ArrayList<Object>()).add(record);
    }

}
