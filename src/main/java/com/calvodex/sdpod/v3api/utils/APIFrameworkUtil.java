/*
 * Static helpers shared by the entity handlers: resolving dotted field paths across referenced
 * entities and UDF holders, caching the partial records of lookups for one API request, comparing
 * stored values, escaping HTML, resolving lookup ids from names, and reading notification
 * templates. Several helpers cast the entity's handler to DefaultEntityHandler, so they expect
 * entities backed by that handler.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Helpers of the API framework used by the entity handlers and the modules.
 */
public class APIFrameworkUtil {

    private static Logger logger = Logger.getLogger(APIFrameworkUtil.class.getName());

    /**
     * Transient-value key of the per-request map of partial records; the map's entries are keyed
     * "entityName:id".
     */
    private static final String PARTIAL_CACHE_KEY = "APIFrameworkUtil.partialData";

    /** The navigation info of a path, e.g. /requests/5/notes. */
    public static NavigationInfo getNavigationInfo(String path) {
        return URIParseResult.getNavigationInfo(path);
    }

    /**
     * The partial record (id, name ...) of a lookup; kept for the rest of the current API call.
     * An id naming no record fails with 4001.
     */
    public static EntityBeanObject getRefEntityPartialData(Entity entity, Long id) throws Exception {
        // Missing input fails as a validation error (4001) before any lookup is made.
        if (entity == null || id == null) {
            throw new SDPAPIException(4001);
        }
        APIRequest request = APIContext.getAPIRequest();
        Map<String, EntityBeanObject> cache = null;
        String key = entity.getName() + ":" + id;
        // Outside an API request there is no cache, and every call reads from the handler again.
        if (request != null) {
            cache = (Map<String, EntityBeanObject>) request.getTransientValue(PARTIAL_CACHE_KEY);
            if (cache == null) {
                cache = new HashMap<String, EntityBeanObject>();
                request.setTransientValue(PARTIAL_CACHE_KEY, cache);
            }
            EntityBeanObject cached = cache.get(key);
            if (cached != null) {
                // The cached object itself is not handed out; callers receive the result of
                // clone().
                return (EntityBeanObject) cached.clone();
            }
        }
        EntityBeanObject partial = ((DefaultEntityHandler) entity.getHandlerInstance()).getPartialData(id);
        if (cache != null) {
            // The first read in a request stores the handler's result and also hands out a clone,
            // so the stored instance stays held only by this map.
            cache.put(key, partial);
            return (EntityBeanObject) partial.clone();
        }
        // Without a request, the handler's object is returned directly.
        return partial;
    }

    /** The AuthInfo of a convenience operation, for a handler that authorises it itself. */
    public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo navigationInfo, String convenienceOperationName, boolean isGetList) {
        AuthInfo info = new AuthInfo(entity, operation);
        info.parentInfo = navigationInfo;
        info.operationName = convenienceOperationName;
        info.isGetList = isGetList;
        // referringField is null when there is no navigation info.
        info.referringField = navigationInfo == null ? null : navigationInfo.getRefField();
        return info;
    }

    /** The field at a dotted path of the entity (e.g. "status", "requester.name", "udf_fields.udf_char1"). */
    public static Field getFieldForXPath(Entity entity, String path) {
        if (entity == null || path == null) {
            return null;
        }
        // Example: for "requester.name" on request, "requester" is found on request, current moves
        // to the entity it references, and "name" is then found there and returned.
        String[] parts = path.split("\\.");
        Entity current = entity;
        Field field = null;
        for (int i = 0; i < parts.length; i++) {
            // A segment that follows a non-lookup field has no entity to search, so a path running
            // past a plain field gives null.
            if (current == null) {
                return null;
            }
            field = current.getFieldByName(parts[i]);
            if (field == null) {
                return null;
            }
            // A UDF holder followed by a segment ends the walk: the next segment is looked up
            // among the holder's dynamic fields and any later segments are ignored, so
            // "udf_fields.udf_char1" returns the udf_char1 field. Any error while reading the
            // dynamic fields yields null.
            if (field.isUDFFieldHolder() && i + 1 < parts.length) {
                try {
                    DefaultEntityHandler handler = (DefaultEntityHandler) current.getHandlerInstance();
                    return handler.getDynamicFields(field).get(parts[i + 1]);
                } catch (Exception e) {
                    return null;
                }
            }
            current = field.getRefEntity();
        }
        return field;
    }

    /** The text with the HTML special characters escaped. */
    public static String encodeHTML(String str) {
        if (str == null) {
            return null;
        }
        // Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Every '&' is escaped in the same
        // single pass, so an existing &lt; becomes &amp;lt;.
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Whether two stored values of a field differ (null and empty text alike). */
    public static boolean valueDiffers(Object oldVal, Object newVal, Field field) {
        // null, JSONObject.NULL and "" all count as empty.
        boolean oldEmpty = oldVal == null || JSONObject.NULL.equals(oldVal) || "".equals(oldVal);
        boolean newEmpty = newVal == null || JSONObject.NULL.equals(newVal) || "".equals(newVal);
        // Example: null against "" is no change, while null against "x" is a change. Only two
        // non-empty values reach EntityBeanUtil.sameValue.
        if (oldEmpty || newEmpty) {
            return oldEmpty != newEmpty;
        }
        return !EntityBeanUtil.sameValue(oldVal, newVal);
    }

    /** Whether the entity's records are read through the entity cache. */
    public static boolean isEntityDataCached(Entity entity) {
        // Decided by the handler's type alone; a null entity is never cached.
        return entity != null && entity.getHandlerInstance() instanceof CachedEntityHandler;
    }

    /**
     * Checks that the lookup value given for the field is among its allowed values and gives its
     * id (4001 on the field otherwise).
     */
    public static Long checkAllowedValueAndGetId(Entity referringEntity, Field field, Long referringEntityId, JSONObject refValue, Long currentValueInDB) throws Exception {
        // A null lookup value gives null, not an error.
        if (refValue == null) {
            return null;
        }
        DefaultEntityHandler refHandler = (DefaultEntityHandler) field.getRefEntity().getHandlerInstance();
        // The value is wrapped under the field's name, and the referenced entity's handler does
        // the check and supplies the id.
        JSONObject thisEntityJSON = new JSONObject().put(field.getName(), refValue);
        return refHandler.checkAllowedValueAndGetID(referringEntity, field, referringEntityId, thisEntityJSON, currentValueInDB);
    }

    /** The id of the record whose name (its unique value) is given; null when none. */
    public static Long getIDForUniqueValue(Entity entity, Object value) throws Exception {
        // An object with a non-null id gives that id directly, without a query; otherwise its name
        // is used, so {"name":"High"} is matched like "High".
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            if (obj.has("id") && !obj.isNull("id")) {
                return Long.valueOf(obj.get("id").toString());
            }
            value = obj.opt("name");
        }
        Field nameField = entity.getFieldByName("name");
        // An entity without a name field mapped to a column cannot be matched and gives null.
        if (value == null || nameField == null || nameField.getColumnName() == null) {
            return null;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(entity.getTableName()));
        query.addSelectColumn(Column.getColumn(entity.getTableName(), entity.getIdColumn()));
        query.setCriteria(new Criteria(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), value, QueryConstants.EQUAL, false));
        List<Object> ids = RelationalAPI.getInstance().getFirstColumnValues(query);
        // When several records share the name, the first row the database returns is used.
        return ids.isEmpty() ? null : ((Number) ids.get(0)).longValue();
    }

    /** The notification template of a notification type: id, subject, content and whether enabled. */
    public static JSONObject getNotificaitonTemplateDetails(String notificationType) throws Exception {
        JSONObject details = new JSONObject();
        // Only the first matching NotificationContent row is read.
        DataObject dobj = DataAccess.get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, QueryConstants.EQUAL));
        Row row = dobj.getFirstRow("NotificationContent");
        // Without a template, only isenabled=false is returned, with no id, subject or content.
        if (row == null) {
            details.put("isenabled", false);
            return details;
        }
        details.put("id", row.get("NOTIFICATIONCONTENTID"));
        // Any value other than Boolean TRUE in ISENABLED, including null, reads as disabled.
        details.put("isenabled", Boolean.TRUE.equals(row.get("ISENABLED")));
        // Null columns become JSONObject.NULL because org.json's put with a null value removes the
        // key; this keeps subject and content present in the result.
        details.put("subject", row.get("SUBJECT") == null ? JSONObject.NULL : row.get("SUBJECT"));
        details.put("content", row.get("CONTENT") == null ? JSONObject.NULL : row.get("CONTENT"));
        return details;
    }
}
