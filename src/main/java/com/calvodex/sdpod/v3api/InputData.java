package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The input_data of an API call: the entity object (or objects, for a bulk call) keyed by the
 * entity name, the list_info of a list call, and the other keys a handler reads (for, context,
 * include ...).
 */
public class InputData {

    private static Logger logger = Logger.getLogger(InputData.class.getName());

    private Entity entity;
    private JSONObject inputJSON;
    private Long entityId;
    private Long[] entityIds;
    private Long currentEntityId;
    private EntityBeanObject currentBeanObject;
    private Map<String, String[]> params;
    public ListInfo listInfoObj;

    /** input_data as the client sends it: {"<entity>": {...}, "list_info": {...}, ...}. */
    public InputData(Entity entity, JSONObject inputJSON, Long entityId, Map<String, String[]> params) throws SDPAPIException {
        this.entity = entity;
        this.inputJSON = inputJSON == null ? new JSONObject() : inputJSON;
        this.entityId = entityId;
        this.currentEntityId = entityId;
        this.params = params;
        initListInfo();
    }

    public InputData(Entity entity, JSONObject inputJSON) throws SDPAPIException {
        this(entity, inputJSON, null, null);
    }

    public InputData(Entity entity, ListInfo listInfo) {
        this.entity = entity;
        this.inputJSON = new JSONObject();
        if (listInfo != null) {
            this.inputJSON.put("list_info", listInfo.getListInfo());
        }
        this.listInfoObj = listInfo;
    }

    /** An input holding one entity object (the object itself, or wrapped in its entity name). */
    public InputData(JSONObject entityJSON, Entity entity, Long entityId) throws SDPAPIException {
        this(entityJSON, entity, entityId, isWrapped(entityJSON, entity));
    }

    public InputData(JSONObject entityJSON, Entity entity, Long entityId, boolean wrapped) throws SDPAPIException {
        this.entity = entity;
        this.entityId = entityId;
        this.currentEntityId = entityId;
        if (wrapped || entityJSON == null) {
            this.inputJSON = entityJSON == null ? new JSONObject() : entityJSON;
        } else {
            this.inputJSON = new JSONObject().put(entity.getName(), entityJSON);
        }
        initListInfo();
    }

    public InputData(JSONObject entityJSON, Entity entity, Long[] entityIds, boolean wrapped) throws SDPAPIException {
        this(entityJSON, entity, entityIds != null && entityIds.length == 1 ? entityIds[0] : null, wrapped);
        this.entityIds = entityIds;
    }

    /** A bulk input: one object per entity. */
    public InputData(JSONArray entityArray, Entity entity, Long[] entityIds) throws SDPAPIException {
        this(entityArray, entity, entityIds, false);
    }

    public InputData(JSONArray entityArray, Entity entity, Long[] entityIds, boolean wrapped) throws SDPAPIException {
        this.entity = entity;
        this.entityIds = entityIds;
        this.inputJSON = new JSONObject();
        if (entityArray != null) {
            this.inputJSON.put(entity.getPluralName(), entityArray);
        }
        initListInfo();
    }

    private static boolean isWrapped(JSONObject json, Entity entity) {
        return hasEntityObject(json, entity);
    }

    /** Whether the JSON holds the entity's object under its name (or its json key). */
    public static boolean hasEntityObject(JSONObject json, Entity entity) {
        return json != null && entity != null && (json.optJSONObject(entity.getName()) != null || json.optJSONObject(entity.getJsonKey()) != null);
    }

    private void initListInfo() throws SDPAPIException {
        JSONObject li = inputJSON.optJSONObject("list_info");
        listInfoObj = new ListInfo(li);
    }

    public static InputData getInputDataForCustomOperation(JSONObject input, Entity entity, Long entityId) throws SDPAPIException {
        return new InputData(input, entity, entityId, false);
    }

    public Entity getEntity() {
        return entity;
    }

    public JSONObject getInputJSON() {
        return inputJSON;
    }

    /** The entity's own object in the input, as sent. */
    public JSONObject getBeanObjectInInput() {
        if (entity == null) {
            return null;
        }
        // the entity's bean, the keys sent counting as given
        JSONObject obj = inputJSON.optJSONObject(entity.getName());
        if (obj == null && !entity.getJsonKey().equals(entity.getName())) {
            obj = inputJSON.optJSONObject(entity.getJsonKey());
        }
        if (obj == null) {
            obj = getBulkObjectOfCurrentEntity();
        }
        // a record of another entity (e.g. a template read to fill a new record) is taken as this entity's bean
        if (obj == null || (obj instanceof EntityBeanObject && (((EntityBeanObject) obj).getEntity() == null || ((EntityBeanObject) obj).getEntity() == entity))) {
            return obj;
        }
        if (inputBeanObject == null || inputBeanSource != obj) {
            inputBeanObject = EntityBeanUtil.getBeanObject(entity, obj, true);
            inputBeanSource = obj;
        }
        return inputBeanObject;
    }

    private EntityBeanObject inputBeanObject;
    private JSONObject inputBeanSource;

    /** In a bulk input, the object of the record worked on (objects and ids go in the same order). */
    private JSONObject getBulkObjectOfCurrentEntity() {
        JSONArray arr = getBeanArrayInInput();
        if (arr == null || entityIds == null || currentEntityId == null) {
            return null;
        }
        for (int i = 0; i < entityIds.length && i < arr.length(); i++) {
            if (currentEntityId.equals(entityIds[i])) {
                return arr.optJSONObject(i);
            }
        }
        return null;
    }

    /** The objects of a bulk input. */
    public JSONArray getBeanArrayInInput() {
        return entity == null ? null : inputJSON.optJSONArray(entity.getPluralName());
    }

    public boolean isBulkInput() {
        return getBeanArrayInInput() != null || (entityIds != null && entityIds.length > 1);
    }

    /**
     * The bean the current operation works on: built from the input object on first use, and set
     * by the framework to the merged bean on edit.
     */
    public EntityBeanObject getCurrentBeanObject() {
        if (currentBeanObject == null) {
            JSONObject obj = getBeanObjectInInput();
            if (obj != null) {
                currentBeanObject = (EntityBeanObject) obj;
            }
        }
        return currentBeanObject;
    }

    public void setCurrentBeanObject(EntityBeanObject bean) {
        this.currentBeanObject = bean;
    }

    public ListInfo getListInfo() {
        return listInfoObj;
    }

    public void setListInfo(ListInfo listInfo) {
        this.listInfoObj = listInfo;
    }

    public JSONObject getListInfoJSON() {
        return inputJSON.optJSONObject("list_info");
    }

    public String getContextParam() {
        String context = inputJSON.optString("context", null);
        if (context == null && params != null) {
            String[] values = params.get("context");
            context = values == null || values.length == 0 ? null : values[0];
        }
        return context;
    }

    /** The HTTP parameters of the call besides input_data, as the request holds them. */
    public Map<String, String[]> getParams() {
        return params;
    }

    public void setParams(Map<String, String[]> params) {
        this.params = params;
    }

    /** The first value of an HTTP parameter, or null. */
    public String getParam(String name) {
        String[] values = params == null ? null : params.get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    public Long getEntityId() {
        return entityId;
    }

    public Long[] getEntityIDs() {
        if (entityIds == null && entityId != null) {
            return new Long[] { entityId };
        }
        // a list operation names its records in the "ids" parameter (?ids=3,1,2), in order
        if (entityIds == null && getParam("ids") != null) {
            String[] parts = getParam("ids").split(",");
            Long[] ids = new Long[parts.length];
            for (int i = 0; i < parts.length; i++) {
                ids[i] = Long.valueOf(parts[i].trim());
            }
            return ids;
        }
        return entityIds;
    }

    public void setEntityIDs(Long[] entityIds) {
        this.entityIds = entityIds;
    }

    public Long getCurrentEntityID() {
        return currentEntityId;
    }

    public void setCurrentEntityID(Long id) {
        this.currentEntityId = id;
    }

    /** Whether the include (or includes) list of the input names the key. */
    public boolean isKeyInInclude(String key) {
        for (String name : new String[] { "include", "includes" }) {
            JSONArray arr = inputJSON.optJSONArray(name);
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    if (key.equals(arr.optString(i))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
