package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Building, merging and comparing entity beans.
 */
public class EntityBeanUtil {

    private static Logger logger = Logger.getLogger(EntityBeanUtil.class.getName());

    /**
     * The bean of the entity for a JSON object: lookups become beans of the entity they refer to;
     * with trackKeys the keys given are kept as the user-given fields.
     */
    public static EntityBeanObject getBeanObject(Entity entity, JSONObject json, boolean trackKeys) {
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
        bean.trackUserGivenJSONKeys(trackKeys);
        for (String key : json.keySet()) {
            Object value = json.opt(key);
            Field field = entity == null ? null : entity.getFieldByName(key);
            if (value instanceof JSONObject && !(value instanceof EntityBeanObject) && field != null && field.getRefEntity() != null) {
                value = getBeanObject(field.getRefEntity(), (JSONObject) value, false);
            }
            bean.put(key, value);
        }
        bean.trackUserGivenJSONKeys(false);
        return bean;
    }

    /** A bean of the entity holding only its id, for a lookup not read yet. */
    public static EntityBeanObject getTempObject(Entity entity, Long id) {
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
        bean.setPartialObject(true);
        if (id != null) {
            bean.put("id", id.toString());
        }
        return bean;
    }

    public static EntityBeanObject getTempObject(String entityName, Long id) {
        return getTempObject(Entity.getByName(entityName), id);
    }

    /** The stored record with the input's keys laid over it; the input's keys are the user-given ones. */
    public static EntityBeanObject mergeBean(EntityBeanObject oldBean, EntityBeanObject input) {
        EntityBeanObject merged = EntityBeanObject.getNewBeanObject(oldBean.getEntity() != null ? oldBean.getEntity() : input.getEntity());
        for (String key : oldBean.keySet()) {
            merged.put(key, oldBean.opt(key));
        }
        merged.trackUserGivenJSONKeys(true);
        for (String key : input.keySet()) {
            if ("id".equals(key)) {
                continue;
            }
            Object value = input.opt(key);
            Object old = merged.opt(key);
            if (value instanceof JSONObject && old instanceof JSONObject && !((JSONObject) value).has("id") && !(value instanceof EntityBeanObject && ((EntityBeanObject) value).getEntity() != null)) {
                // a nested object without id edits the object held (e.g. udf_fields)
                JSONObject copy = new JSONObject(((JSONObject) old).toString());
                for (String k : ((JSONObject) value).keySet()) {
                    copy.put(k, ((JSONObject) value).opt(k));
                }
                value = copy;
            }
            merged.put(key, value);
        }
        merged.trackUserGivenJSONKeys(false);
        if (oldBean.getId() != null) {
            merged.setId(oldBean.getId());
        }
        return merged;
    }

    /** The fields whose values differ between two beans (keys of either); a null old bean gives every field of the new. */
    public static Map<String, FieldDiff> getDiff(JSONObject oldBean, JSONObject newBean) {
        Map<String, FieldDiff> diff = new LinkedHashMap<String, FieldDiff>();
        if (newBean == null) {
            return diff;
        }
        Set<String> keys = new LinkedHashSet<String>(newBean.keySet());
        if (oldBean != null) {
            keys.addAll(oldBean.keySet());
        }
        Entity entity = newBean instanceof EntityBeanObject ? ((EntityBeanObject) newBean).getEntity() : null;
        for (String key : keys) {
            Object oldVal = oldBean == null ? null : oldBean.opt(key);
            Object newVal = newBean.opt(key);
            if (oldBean != null && !newBean.has(key)) {
                continue;
            }
            Field field = entity == null ? null : entity.getFieldByName(key);
            if (field != null && field.isGroupHolder() && newVal instanceof JSONObject) {
                // the fields of a group holder differ one by one (e.g. templates, for_all_templates)
                JSONObject oldGroup = oldVal instanceof JSONObject ? (JSONObject) oldVal : null;
                JSONObject newGroup = (JSONObject) newVal;
                Set<String> subKeys = new LinkedHashSet<String>(newGroup.keySet());
                if (oldGroup != null) {
                    subKeys.addAll(oldGroup.keySet());
                }
                for (String subKey : subKeys) {
                    if (oldGroup != null && !newGroup.has(subKey)) {
                        continue;
                    }
                    Object oldSub = oldGroup == null ? null : oldGroup.opt(subKey);
                    if (!sameValue(oldSub, newGroup.opt(subKey))) {
                        diff.put(subKey, new FieldDiff(subKey, oldSub, newGroup.opt(subKey)));
                    }
                }
                continue;
            }
            if (!sameValue(oldVal, newVal)) {
                diff.put(key, new FieldDiff(key, oldVal, newVal));
            }
        }
        return diff;
    }

    /** Compares two JSON values: lookups by id, dates by value, others by text. */
    public static boolean sameValue(Object a, Object b) {
        boolean aNull = a == null || JSONObject.NULL.equals(a);
        boolean bNull = b == null || JSONObject.NULL.equals(b);
        if (aNull || bNull) {
            return aNull && bNull;
        }
        if (a instanceof JSONObject && b instanceof JSONObject) {
            JSONObject ja = (JSONObject) a;
            JSONObject jb = (JSONObject) b;
            if (ja.has("id") || jb.has("id")) {
                return String.valueOf(ja.opt("id")).equals(String.valueOf(jb.opt("id")));
            }
            if (ja.has("value") || jb.has("value")) {
                return String.valueOf(ja.opt("value")).equals(String.valueOf(jb.opt("value")));
            }
            return ja.similar(jb);
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            return ((JSONArray) a).similar(b);
        }
        if (a instanceof JSONObject && ((JSONObject) a).has("id")) {
            return String.valueOf(((JSONObject) a).opt("id")).equals(b.toString());
        }
        if (b instanceof JSONObject && ((JSONObject) b).has("id")) {
            return String.valueOf(((JSONObject) b).opt("id")).equals(a.toString());
        }
        return a.toString().equals(b.toString());
    }

    /**
     * Lookups given without an id (by name or another field of the entity referred to) get the id
     * of the record they name; a name that names none fails with 4001 on the field.
     */
    public static void checkAndFillRefEntityIDs(Entity entity, EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        if (newBean == null) {
            return;
        }
        for (Field field : entity.getFields()) {
            // a field of a group holder is given in the holder's object (e.g. a request's closure_info.closure_code)
            JSONObject holder = field.getGroupName() == null ? newBean : newBean.optJSONObject(field.getGroupName());
            if (field.getRefEntity() == null || field.isChildEntity() || holder == null || !holder.has(field.getName())) {
                continue;
            }
            Object value = holder.opt(field.getName());
            if (value instanceof JSONObject && field.getDefinition().optBoolean("check_allowed_value") && field.getRefEntity().getHandlerInstance() instanceof DefaultEntityHandler) {
                // a lookup whose entity decides what may be chosen (e.g. a request's service_sla, of its template)
                // given by another of its fields (e.g. an approver's email_id), it is found first as any lookup is
                fillRefId(field, (JSONObject) value);
                Object stored = oldBean == null ? null : oldBean.opt(field.getName());
                Object storedId = stored instanceof JSONObject ? ((JSONObject) stored).opt("id") : null;
                Long currentValueInDB = storedId == null || JSONObject.NULL.equals(storedId) ? null : Long.valueOf(storedId.toString());
                Long id = ((DefaultEntityHandler) field.getRefEntity().getHandlerInstance()).checkAllowedValueAndGetID(entity, field, oldBean == null ? null : oldBean.getId(), (JSONObject) value, currentValueInDB);
                if (id != null) {
                    ((JSONObject) value).put("id", id.toString());
                }
            } else if (value instanceof JSONObject) {
                fillRefId(field, (JSONObject) value);
            } else if (value instanceof JSONArray) {
                JSONArray arr = (JSONArray) value;
                for (int i = 0; i < arr.length(); i++) {
                    if (arr.opt(i) instanceof JSONObject) {
                        fillRefId(field, arr.getJSONObject(i));
                    }
                }
            }
        }
    }

    public static void checkAndFillRefEntityIDs(JSONObject bean, Entity entity, EntityOperation operation, NavigationInfo navigationInfo, APIRequest apiRequest) throws Exception {
        EntityBeanObject beanObj = bean instanceof EntityBeanObject ? (EntityBeanObject) bean : getBeanObject(entity, bean, false);
        checkAndFillRefEntityIDs(entity, null, beanObj, apiRequest);
        for (String key : beanObj.keySet()) {
            bean.put(key, beanObj.opt(key));
        }
    }

    private static void fillRefId(Field field, JSONObject ref) throws Exception {
        Object id = ref.opt("id");
        if (id != null && !JSONObject.NULL.equals(id)) {
            return;
        }
        Entity refEntity = field.getRefEntity();
        if (!(refEntity.getHandlerInstance() instanceof DefaultEntityHandler)) {
            return;
        }
        DefaultEntityHandler handler = (DefaultEntityHandler) refEntity.getHandlerInstance();
        Iterator<String> keys = ref.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Field refField = refEntity.getFieldByName(key);
            Object keyValue = ref.opt(key);
            if (refField == null || refField.getColumnName() == null || keyValue == null || JSONObject.NULL.equals(keyValue) || keyValue instanceof JSONObject) {
                continue;
            }
            EntityBeanObject found = handler.getPartialData(keyValue, key);
            if (found == null) {
                throw new SDPAPIException(4001, field.getName());
            }
            ref.put("id", found.getId() == null ? found.opt("id") : found.getId().toString());
            return;
        }
    }
}
