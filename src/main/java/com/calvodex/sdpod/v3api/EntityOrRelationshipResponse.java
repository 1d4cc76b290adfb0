/*
 * Builds the JSON body of an API response. Handlers set the data as one object or as an array, add
 * a message set for each entity they worked on, and may add extra top-level keys; getResultJSON
 * then merges all of these. The data key is looked up from the entity name, singular or plural
 * depending on the single flag and the data's type. The status is one object or an array depending
 * on that flag and the number of message sets.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The response of one API call on an entity (or a relationship): the data under the entity's
 * name and the response_status built from the messages of each entity worked on.
 */
public class EntityOrRelationshipResponse {

    private static Logger logger = Logger.getLogger(EntityOrRelationshipResponse.class.getName());

    protected String name;
    /**
     * True until array data is set or the two-argument constructor says otherwise;
     * setData(JSONObject) leaves it unchanged.
     */
    protected boolean single = true;
    protected Object data;
    protected List<EntityMessages> messages;
    protected JSONObject additionalData = new JSONObject();

    public EntityOrRelationshipResponse(String name) {
        this.name = name;
    }

    public EntityOrRelationshipResponse(String name, boolean single) {
        this.name = name;
        this.single = single;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public void setData(JSONObject[] data) {
        this.data = data;
        this.single = false;
    }

    public void setData(JSONArray data) {
        // Stores whatever ListResponse.toArray makes of the array and marks the data as plural.
        this.data = ListResponse.toArray(data);
        this.single = false;
    }

    public List<EntityMessages> getMessages() {
        return messages;
    }

    public void addMessages(EntityMessages msgs) {
        if (msgs == null) {
            return;
        }
        // The list is created on the first non-null add, so messages stays null when nothing was
        // added; null sets are skipped.
        if (messages == null) {
            messages = new ArrayList<EntityMessages>();
        }
        messages.add(msgs);
    }

    public void addMessages(List<EntityMessages> msgs) {
        if (msgs != null) {
            for (EntityMessages m : msgs) {
                addMessages(m);
            }
        }
    }

    /** Other top-level keys of the response (e.g. list_info, meta). */
    public void putAdditionalData(String key, Object value) {
        additionalData.put(key, value);
    }

    /**
     * No messages count as success; otherwise one failed entity fails the whole call, so three
     * entities with one FAILED give FAILED.
     */
    public MessageType getFinalStatus() {
        if (messages == null || messages.isEmpty()) {
            return MessageType.SUCCESS;
        }
        for (EntityMessages m : messages) {
            if (m.getFinalStatus() == MessageType.FAILED) {
                return MessageType.FAILED;
            }
        }
        return MessageType.SUCCESS;
    }

    public JSONObject getLinkAsObject(String name, String href, String method) {
        JSONObject link = new JSONObject();
        link.put("name", name);
        link.put("href", href);
        link.put("method", method);
        return link;
    }

    /** Drops the entity's internal fields from the data. */
    public void removeInternalFields(Entity entity) {
        if (entity == null || data == null) {
            return;
        }
        // Internal field names are collected once, then removed from a single object, from each
        // object of an array, or from each object element of a JSONArray; non-object elements are
        // left alone.
        List<String> internal = new ArrayList<String>();
        for (Field f : entity.getFields()) {
            if (f.isInternal()) {
                internal.add(f.getName());
            }
        }
        if (data instanceof JSONObject) {
            for (String key : internal) {
                ((JSONObject) data).remove(key);
            }
        } else if (data instanceof JSONObject[]) {
            for (JSONObject obj : (JSONObject[]) data) {
                for (String key : internal) {
                    obj.remove(key);
                }
            }
        } else if (data instanceof JSONArray) {
            JSONArray arr = (JSONArray) data;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                if (obj != null) {
                    for (String key : internal) {
                        obj.remove(key);
                    }
                }
            }
        }
    }

    protected Object getStatusJSON() {
        if (messages == null || messages.isEmpty()) {
            EntityMessages em = new EntityMessages();
            return em.getResponseStatus();
        }
        // A single object is returned only when the response is single and has exactly one message
        // set; two message sets, or plural data, give an array with one status per entity.
        if (single && messages.size() == 1) {
            return messages.get(0).getResponseStatus();
        }
        JSONArray arr = new JSONArray();
        for (EntityMessages m : messages) {
            arr.put(m.getResponseStatus());
        }
        return arr;
    }

    protected String getDataKey() {
        Entity entity = Entity.getByName(name);
        // A JSONObject is keyed singular even on a response built as plural; an entity name that
        // is not found falls back to the name itself.
        if (single || data instanceof JSONObject) {
            // an entity shown under another key (e.g. a request's task as "task")
            return entity != null ? entity.getJsonKey() : name;
        }
        return entity != null ? entity.getPluralName() : name;
    }

    public JSONObject getResultJSON() {
        JSONObject result = new JSONObject();
        // Additional keys are copied first, so a data key or a response_status with the same name
        // overwrites them.
        for (String key : additionalData.keySet()) {
            result.put(key, additionalData.get(key));
        }
        // Array data is wrapped into a JSONArray; null data adds no data key, leaving only the
        // extra keys and the status.
        if (data instanceof JSONObject[]) {
            JSONArray arr = new JSONArray();
            for (JSONObject obj : (JSONObject[]) data) {
                arr.put(obj);
            }
            result.put(getDataKey(), arr);
        } else if (data != null) {
            result.put(getDataKey(), data);
        }
        result.put("response_status", getStatusJSON());
        return result;
    }

    public JSONObject getResultJSON(EntityOperation operation) {
        // Returns the same body as getResultJSON() whatever the operation.
        return getResultJSON();
    }
}
