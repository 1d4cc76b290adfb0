package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns stored values into the JSON of the API and back. Entities with values of their own
 * override the hooks.
 */
public class EntityTransformer {

    private static Logger logger = Logger.getLogger(EntityTransformer.class.getName());

    protected Entity entity;

    public EntityTransformer(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    /** Last changes to a record's JSON before it is sent; none by default. */
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
    }

    /** Work done once for a whole list before its records are transformed; none by default. */
    public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception {
    }

    /**
     * The JSON value of a stored value: dates as {value, display_value}, multi-select values as
     * an array, lookups as their partial record, ids as text, others as they are.
     */
    public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
        if (value == null || JSONObject.NULL.equals(value)) {
            return JSONObject.NULL;
        }
        if ((field.getFieldType() == FieldType.DATE || field.getFieldType() == FieldType.DATETIME) && value instanceof Number && ((Number) value).longValue() <= 0) {
            // a time stored as 0 or -1 is one not set yet
            return JSONObject.NULL;
        }
        switch (field.getFieldType()) {
            case DATE:
                if (value instanceof Number) {
                    return SDPAPIUtil.getDateObject(((Number) value).longValue());
                }
                return value;
            case DATETIME:
                if (value instanceof Number) {
                    return SDPAPIUtil.getDateTimeObject(((Number) value).longValue());
                }
                return value;
            case TIMEDIFF:
                if (value instanceof Number) {
                    return new JSONObject().put("value", value.toString()).put("display_value", formatTimeDiff(((Number) value).longValue()));
                }
                return value;
            case MULTI_SELECT:
                if (value instanceof JSONArray) {
                    return value;
                }
                String str = value.toString();
                if (str.startsWith("[")) {
                    return new JSONArray(str);
                }
                return str.isEmpty() ? new JSONArray() : new JSONArray(str.split(";"));
            case ARRAY:
                return value instanceof String && value.toString().startsWith("[") ? new JSONArray(value.toString()) : value;
            case OBJECT:
                if (field.getDefinition().has("value_key")) {
                    return new JSONObject().put(field.getDefinition().getString("value_key"), value);
                }
                if (value instanceof String && value.toString().startsWith("{")) {
                    return new JSONObject(value.toString());
                }
                return value instanceof String && value.toString().startsWith("[") ? new JSONArray(value.toString()) : value;
            case BOOLEAN:
                return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
            case ENTITY:
                // a lookup is the partial record it refers to (deleted_by of a trashed request); one no longer there is its id
                try {
                    return field.getRefEntity() != null && value instanceof Number ? APIFrameworkUtil.getRefEntityPartialData(field.getRefEntity(), ((Number) value).longValue()) : value;
                } catch (com.calvodex.sdpod.v3api.SDPAPIException e) {
                    return new JSONObject().put("id", value.toString());
                }
            default:
                if (field.isIdentifier()) {
                    return value.toString();
                }
                return value;
        }
    }

    static String formatTimeDiff(long millis) {
        long minutes = millis / 60000;
        return String.format("%02d:%02d hrs", minutes / 60, minutes % 60);
    }

    /** The value to store in the field's column for the JSON value given. */
    public Object getValueToStore(Field field, Object jsonValue) throws Exception {
        return FieldTypes.valueOf(field, jsonValue);
    }

    /** The text of a value in a mail: a lookup's name, a date's display value, an array joined. */
    public String getTransformedValueForMail(Field field, Object value) throws Exception {
        if (value == null || JSONObject.NULL.equals(value)) {
            return "";
        }
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            if (obj.has("display_value")) {
                return obj.optString("display_value");
            }
            if (obj.has("name")) {
                return obj.optString("name");
            }
            return obj.optString("value", obj.optString("id"));
        }
        if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.length(); i++) {
                sb.append(i > 0 ? ", " : "").append(getTransformedValueForMail(field, arr.get(i)));
            }
            return sb.toString();
        }
        if (field != null && field.getFieldType() == FieldType.DATETIME && value instanceof Number) {
            return SDPAPIUtil.getDateTimeObject(((Number) value).longValue()).optString("display_value");
        }
        return value.toString();
    }
}
