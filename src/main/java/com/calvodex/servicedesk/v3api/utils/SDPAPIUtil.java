/*
 * Runs v3 API operations from server code through the same entity handlers a client request
 * reaches. Every invoke* overload, and the JSON readers, funnel into invoke, filling in the
 * arguments they do not take with fixed defaults. invoke resolves the entity and, when a path is
 * given, takes navigation info, id and convenience operation from it. It then wraps the input into
 * InputData, fills an APIRequest and hands it to the entity's handler, whose outcome is read back
 * from request.er as isAPICallSuccessfull does. The rest reads stored records and parent links,
 * maps operation names to HTTP methods, and formats dates, responses and log lines.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.tuple.Pair;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls of the v3 API from the server's own code (the same handlers as a client's call, with the
 * caller and checks chosen by the caller), and small helpers around them.
 */
public class SDPAPIUtil {

    private static Logger logger = Logger.getLogger(SDPAPIUtil.class.getName());

    /**
     * Display formats used by getDateObject and getDateTimeObject. hh with a is a 12-hour clock,
     * e.g. 02:30 PM.
     */
    private static final String DATE_FORMAT = "dd/MM/yyyy";
    private static final String DATE_TIME_FORMAT = "dd/MM/yyyy hh:mm a";

    /** How an operation of an entity goes over HTTP. */
    public static class EntityOperationInfo {
        /**
         * name is the operation text as passed to getEntityOperation; method is the HTTP method in
         * lower case.
         */
        private String name;
        private String method;

        EntityOperationInfo(String name, String method) {
            this.name = name;
            this.method = method;
        }

        public String getName() {
            return name;
        }

        public String getMethod() {
            return method;
        }
    }

    // ------------------------------------------------------------------ the call itself

    /**
     * Builds the API request of an internal call and runs it through the entity's handler. The
     * path, when given, supplies the parent path (and the id when the path names it).
     */
    static APIRequest invoke(String entityName, Long id, Long[] ids, String path, NavigationInfo navInfo, EntityOperation operation, Object input, Long userId,
            String convenienceOperation, String convenienceParam, boolean skipAuthorization, boolean skipBasicValidation, boolean trackKeys, Map transientValues, boolean fromClient) throws Exception {
        // An unknown entity name fails with 4007, the code APICodes names INVALID_URL.
        Entity entity = Entity.getByName(entityName);
        if (entity == null) {
            throw new SDPAPIException(4007);
        }
        // The path is parsed only when no navigation info is passed. A caller's navInfo wins, and
        // the path then only ends up in reqPath.
        if (path != null && navInfo == null) {
            // A leading slash is added so that a relative path such as requests/5 parses like a
            // full one.
            String fullPath = path.startsWith("/") ? path : "/" + path;
            URIParseResult parsed = URIParseResult.parse(fullPath);
            navInfo = parsed.navigationInfo;
            // a path that ends in a convenience operation (/requests/_total_count/) asks for it, unless it is
            // another entity's path (a parent's) or the caller names the operation the call stands for
            if (convenienceOperation == null && parsed.convenienceOperationName != null && parsed.entity.isDescendantOf(entity)
                    && (transientValues == null || !transientValues.containsKey("convenienceOperationName"))) {
                convenienceOperation = parsed.convenienceOperationName;
                // A convenience parameter given by the caller wins over the one in the path.
                convenienceParam = convenienceParam == null ? parsed.convenienceOperationParam : convenienceParam;
            }
            // The path's id fills a missing id only when the path names this entity or one
            // descending from it. An id given by the caller is always kept.
            if (id == null && parsed.entityId != null && parsed.entity != null && parsed.entity.isDescendantOf(entity)) {
                id = parsed.entityId;
            }
            // When the path names a record of an unrelated entity and its parsed navigation info
            // was null, the info is rebuilt from the full path so the call runs under that record.
            if (navInfo == null && parsed.entity != null && parsed.entityId != null && parsed.entity != entity && !parsed.entity.isDescendantOf(entity)) {
                navInfo = URIParseResult.getNavigationInfo(fullPath);
            }
        }
        // under a parent, the entity is the one the parent's field names, as over HTTP (a request's "task" is its request_task)
        if (navInfo != null && navInfo.getRefField() != null && navInfo.getRefField().isChildEntity() && navInfo.getRefField().getRefEntity() != null
                && navInfo.getRefField().getRefEntity().getPluralName().equals(entity.getPluralName())) {
            entity = navInfo.getRefField().getRefEntity();
        }
        // a navigation info of the record's own path (/requests/5/notes/7) names the record itself, not its parent
        if (navInfo != null && id != null && navInfo.getParentEntity() == entity && id.equals(navInfo.getParentId())) {
            navInfo = navInfo.getGrandParentInfo();
        }
        InputData inputData;
        if (input instanceof JSONArray) {
            // An array body stands for several records; ids, when given, go along with it.
            inputData = new InputData((JSONArray) input, entity, ids);
        } else {
            // Apart from a JSONArray, input must be a JSONObject or null, because any other type
            // fails this cast.
            JSONObject json = (JSONObject) input;
            // A bare GET body becomes list criteria: with no id and no convenience operation,
            // {x:1} turns into {list_info:{x:1}}.
            if (json != null && operation == EntityOperation.GET && !json.has("list_info") && id == null && convenienceOperation == null) {
                json = new JSONObject().put("list_info", json);
            }
            if (ids != null) {
                // The last argument is true when there is no body, when the body already holds the
                // entity's object, or when it holds list criteria.
                inputData = new InputData(json, entity, ids, json == null || InputData.hasEntityObject(json, entity) || json.has("list_info"));
            } else if (json != null && (json.has("list_info") || InputData.hasEntityObject(json, entity) || operation == EntityOperation.GET)) {
                inputData = new InputData(json, entity, id, true);
            } else {
                inputData = new InputData(json, entity, id, false);
            }
        }
        // A missing user falls back to the user of the current API context.
        if (userId == null) {
            userId = getLoggedInUser();
        }
        APIRequest request = APIRequest.getInstance(inputData, navInfo, skipAuthorization, operation, fromClient, userId);
        request.entityId = id;
        request.convenienceOperationName = convenienceOperation;
        request.convenienceOperationParam = convenienceParam;
        request.requestPolicy.skipBasicValidation = skipBasicValidation;
        request.requestPolicy.trackKeys = trackKeys;
        request.reqPath = path;
        // The request is marked internal exactly when the call does not come from a client.
        request.isInternalReq = !fromClient;
        if (transientValues != null) {
            for (Object key : transientValues.keySet()) {
                // Keys are stored as their text, so non-String map keys are turned into strings.
                request.setTransientValue(String.valueOf(key), transientValues.get(key));
            }
        }
        // The handler leaves its outcome on the request (request.er) instead of returning it, so
        // callers check it with isAPICallSuccessfull.
        entity.getHandlerInstance().handleAPICall(request);
        return request;
    }

    /**
     * All three branches skip authorization and pass no user, so the context's user is used.
     */
    public static APIRequest invokeAPICall(String entityName, Object input, EntityOperation operation) throws Exception {
        // the ids of the records to delete, as callers pass them (Long[])
        if (input instanceof Long[] && operation == EntityOperation.DELETE) {
            return invoke(entityName, null, (Long[]) input, null, null, operation, null, null, null, null, true, false, false, null, false);
        }
        if (input instanceof JSONArray && operation == EntityOperation.DELETE) {
            JSONArray arr = (JSONArray) input;
            Long[] ids = new Long[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                Object v = arr.get(i);
                // Elements may be objects carrying id or bare ids: [5, {id:"7"}] gives ids 5 and
                // 7. A non-numeric id throws NumberFormatException.
                ids[i] = v instanceof JSONObject ? Long.valueOf(((JSONObject) v).get("id").toString()) : Long.valueOf(v.toString());
            }
            return invoke(entityName, null, ids, null, null, operation, null, null, null, null, true, false, false, null, false);
        }
        // Any other input goes through as the body. A Long[] with an operation other than DELETE
        // therefore reaches the JSONObject cast in invoke and fails there.
        return invoke(entityName, null, null, null, null, operation, input, null, null, null, true, false, false, null, false);
    }

    public static APIRequest invokeAPICall(String entityName, Long id, EntityOperation operation, JSONObject input, NavigationInfo navInfo, boolean skipAuthorization, Map transientValues) throws Exception {
        return invoke(entityName, id, null, null, navInfo, operation, input, null, null, null, skipAuthorization, false, false, transientValues, false);
    }

    public static APIRequest invokeAPICall(String entityName, Long id, EntityOperation operation, JSONObject input, NavigationInfo navInfo, String convenienceOperation, boolean skipAuthorization, Long userId, Boolean trackKeys, Map transientValues) throws Exception {
        // Boolean.TRUE.equals makes a null flag count as false. The other Boolean-taking overloads
        // treat their flags the same way.
        return invoke(entityName, id, null, null, navInfo, operation, input, userId, convenienceOperation, null, skipAuthorization, false, Boolean.TRUE.equals(trackKeys), transientValues, false);
    }

    public static APIRequest invokeAPICall(String entityName, Long id, EntityOperation operation, JSONObject input, NavigationInfo navInfo, String convenienceOperation, String path,
            Boolean skipAuthorization, Boolean skipBasicValidation, Boolean isImport, Long userId, Boolean trackKeys, Map transientValues, boolean fromClient) throws Exception {
        APIRequest request = invoke(entityName, id, null, path, navInfo, operation, input, userId, convenienceOperation, null, Boolean.TRUE.equals(skipAuthorization), Boolean.TRUE.equals(skipBasicValidation), Boolean.TRUE.equals(trackKeys), transientValues, fromClient);
        return request;
    }

    public static APIRequest invokeListAPICall(String entityName, JSONObject listInfo, String path, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation) throws Exception {
        // List criteria already wrapped in list_info pass unchanged, others are wrapped, and null
        // becomes {list_info:{}}.
        JSONObject input = listInfo != null && listInfo.has("list_info") ? listInfo : new JSONObject().put("list_info", listInfo == null ? new JSONObject() : listInfo);
        return invoke(entityName, null, null, path, null, EntityOperation.GET, input, userId, null, null, Boolean.TRUE.equals(skipAuthorization), Boolean.TRUE.equals(skipBasicValidation), false, null, false);
    }

    public static APIRequest invokeListAPICall(String entityName, JSONObject input, NavigationInfo navInfo, String path, String convenienceParam, Long userId, Boolean skipAuthorization,
            Boolean skipBasicValidation, String convenienceOperation, String parentPath, Map transientValues, boolean fromClient) throws Exception {
        JSONObject data = input == null ? new JSONObject() : input;
        // The body is left unwrapped when it already has list_info, carries an object under the
        // entity name, or a convenience operation is named.
        if (!data.has("list_info") && data.optJSONObject(entityName) == null && convenienceOperation == null) {
            data = new JSONObject().put("list_info", data);
        }
        // parentPath is used only when no path is given.
        return invoke(entityName, null, null, path != null ? path : parentPath, navInfo, EntityOperation.GET, data, userId, convenienceOperation, convenienceParam, Boolean.TRUE.equals(skipAuthorization), Boolean.TRUE.equals(skipBasicValidation), false, transientValues, fromClient);
    }

    public static APIRequest invokeGetAPI(String entityName, Long id, String path, Long userId, boolean skipAuthorization, boolean skipBasicValidation, boolean fromClient, Map params) throws Exception {
        APIRequest request = invoke(entityName, id, null, path, null, EntityOperation.GET, null, userId, null, null, skipAuthorization, skipBasicValidation, false, null, fromClient);
        return request;
    }

    public static APIRequest invokeAddAPI(String entityName, String path, JSONObject input, Long userId, boolean skipAuthorization, boolean skipBasicValidation, boolean isImport, boolean trackKeys, Map transientValues, boolean fromClient, Boolean beginNewTxn) throws Exception {
        return invoke(entityName, null, null, path, null, EntityOperation.ADD, input, userId, null, null, skipAuthorization, skipBasicValidation, trackKeys, transientValues, fromClient);
    }

    public static APIRequest invokeBulkAddAPI(String entityName, String path, JSONArray input, Long userId, boolean skipAuthorization, boolean skipBasicValidation, boolean isImport, boolean trackKeys, Map transientValues, boolean fromClient, Boolean beginNewTxn) throws Exception {
        return invoke(entityName, null, null, path, null, EntityOperation.ADD, input, userId, null, null, skipAuthorization, skipBasicValidation, trackKeys, transientValues, fromClient);
    }

    public static APIRequest invokeUpdateAPI(String entityName, Long id, String path, JSONObject input, Long userId, boolean skipAuthorization, boolean skipBasicValidation, boolean isImport, boolean trackKeys, Map transientValues, boolean fromClient, Boolean beginNewTxn) throws Exception {
        return invoke(entityName, id, null, path, null, EntityOperation.UPDATE, input, userId, null, null, skipAuthorization, skipBasicValidation, trackKeys, transientValues, fromClient);
    }

    public static APIRequest invokeBulkUpdateAPI(String entityName, String path, JSONArray input, Long userId, boolean skipAuthorization, boolean skipBasicValidation, boolean isImport, boolean trackKeys, Map transientValues, boolean fromClient, Boolean beginNewTxn) throws Exception {
        APIRequest last = null;
        // One update call per element. An empty array makes no call and returns null.
        for (int i = 0; i < input.length(); i++) {
            JSONObject obj = input.getJSONObject(i);
            // An element without id leaves the call without a record id, unless the path supplies
            // one.
            Long id = obj.has("id") ? Long.valueOf(obj.get("id").toString()) : null;
            // The element is copied by re-parsing, so removing id does not change the caller's
            // array.
            JSONObject data = new JSONObject(obj.toString());
            data.remove("id");
            last = invoke(entityName, id, null, path, null, EntityOperation.UPDATE, data, userId, null, null, skipAuthorization, skipBasicValidation, trackKeys, transientValues, fromClient);
        }
        // Only the last element's request comes back, so its status is the only one the caller can
        // check.
        return last;
    }

    public static APIRequest invokeDeleteAPI(String entityName, Long id, String path, Long userId, boolean skipAuthorization, boolean skipBasicValidation, boolean fromClient, Map transientValues) throws Exception {
        return invoke(entityName, id, null, path, null, EntityOperation.DELETE, null, userId, null, null, skipAuthorization, skipBasicValidation, false, transientValues, fromClient);
    }

    public static APIRequest invokeBulkDelete(String entityName, Long[] ids, String path, Long userId, boolean skipAuthorization, boolean skipBasicValidation, boolean fromClient, Map transientValues, Boolean beginNewTxn) throws Exception {
        // A single id is also passed as the record id, so it is handled like a single delete.
        // Longer arrays go only as ids.
        return invoke(entityName, ids != null && ids.length == 1 ? ids[0] : null, ids, path, null, EntityOperation.DELETE, null, userId, null, null, skipAuthorization, skipBasicValidation, false, transientValues, fromClient);
    }

    /** A convenience operation on several records of a sub-entity (ids null: all of them); the input an object or an array. */
    public static APIRequest invokeConvenienceOperation(String entityName, Long[] ids, String path, EntityOperation operation, Object input, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation,
            String convenienceOperation, String convenienceParam, Boolean isImport, Boolean trackKeys, Map transientValues, Boolean fromClient) throws Exception {
        return invoke(entityName, null, ids, path, null, operation, input, userId, convenienceOperation, convenienceParam, Boolean.TRUE.equals(skipAuthorization), Boolean.TRUE.equals(skipBasicValidation), Boolean.TRUE.equals(trackKeys), transientValues, Boolean.TRUE.equals(fromClient));
    }

    public static APIRequest invokeConvenienceOperation(String entityName, Long id, String path, EntityOperation operation, JSONObject input, Long userId, String convenienceOperation, String convenienceParam,
            Boolean skipAuthorization, Boolean skipBasicValidation, Boolean isImport, Boolean trackKeys, Map transientValues, Boolean fromClient) throws Exception {
        return invoke(entityName, id, null, path, null, operation, input, userId, convenienceOperation, convenienceParam, Boolean.TRUE.equals(skipAuthorization), Boolean.TRUE.equals(skipBasicValidation), Boolean.TRUE.equals(trackKeys), transientValues, Boolean.TRUE.equals(fromClient));
    }

    public static boolean isAPICallSuccessfull(APIRequest apiRequest) {
        // False for a null request or when no result was recorded; otherwise the final status must
        // be SUCCESS.
        return apiRequest != null && apiRequest.er != null && MessageType.SUCCESS.equals(apiRequest.er.getFinalStatus());
    }

    // ------------------------------------------------------------------ records

    /** The record of the id as a bean, read without checks (null when it does not exist). */
    public static EntityBeanObject getEntityBeanObject(String entityName, Long id) throws Exception {
        Entity entity = Entity.getByName(entityName);
        // Reads through the handler directly, so no API authorization is applied.
        DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
        // The existence check runs first, so a missing record or a null id gives null instead of
        // reaching handler.get.
        if (id == null || !handler.isValidEntity(new Long[] { id })) {
            return null;
        }
        return handler.get(id);
    }

    public static EntityBeanObject getRefEntityPartialData(Entity entity, Long id) throws Exception {
        return APIFrameworkUtil.getRefEntityPartialData(entity, id);
    }

    /** The stored value of a field of the record (the record's DataObject when no field is named). */
    public static Object getFieldValueFromDB(String entityName, Long id, String fieldName) throws SDPAPIException {
        Entity entity = Entity.getByName(entityName);
        if (entity == null) {
            throw new SDPAPIException(4007);
        }
        Field field = null;
        if (fieldName != null) {
            field = entity.getFieldByName(fieldName);
            // 4001 when the entity has no field of that name or the field is not stored in a
            // column.
            if (field == null || field.getColumnName() == null) {
                throw new SDPAPIException(4001, fieldName);
            }
        }
        try {
            DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
            DataObject dobj = handler.getEntityDO(id);
            if (field == null) {
                return dobj;
            }
            // Returns null when the record's DataObject does not contain the field's table.
            return dobj.containsTable(field.getTableName()) ? dobj.getFirstValue(field.getTableName(), field.getColumnName()) : null;
        } catch (SDPAPIException e) {
            // API exceptions pass through with their own code. Any other failure is logged and
            // reported as 4004, INTERNAL_ERROR in APICodes.
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot read " + entityName + " " + id, e);
            throw new SDPAPIException(4004);
        }
    }

    /** The records of a list call as an array (empty when the call fails). */
    public static JSONArray getJSONArrayForEntity(String entityName, JSONObject listInfo, String path, boolean skipAuthorization, boolean skipBasicValidation) throws Exception {
        // Always runs as the logged-in user of the current context.
        APIRequest request = invokeListAPICall(entityName, listInfo, path, getLoggedInUser(), skipAuthorization, skipBasicValidation);
        if (!isAPICallSuccessfull(request)) {
            logger.log(Level.INFO, "List of {0} failed: {1}", new Object[] { entityName, request.er == null ? null : request.er.getResultJSON() });
            return new JSONArray();
        }
        Object data = request.er.getData();
        JSONArray rows = new JSONArray();
        // The handler's data may be a JSONObject array, which is copied, or a JSONArray, which is
        // returned as is; anything else yields an empty array.
        if (data instanceof JSONObject[]) {
            for (JSONObject row : (JSONObject[]) data) {
                rows.put(row);
            }
        } else if (data instanceof JSONArray) {
            rows = (JSONArray) data;
        }
        return rows;
    }

    /** The record of a get call as JSON (null when the call fails). */
    public static JSONObject getJSONObjectForEntity(String entityName, Long id, EntityOperation operation, String path, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation) throws Exception {
        APIRequest request = invoke(entityName, id, null, path, null, operation, null, userId, null, null, Boolean.TRUE.equals(skipAuthorization), Boolean.TRUE.equals(skipBasicValidation), false, null, false);
        if (!isAPICallSuccessfull(request)) {
            return null;
        }
        // Expects the handler's data for this operation to be a single JSONObject; other data
        // types fail the cast.
        return (JSONObject) request.er.getData();
    }

    /**
     * The parent of each record of the entity: for each id, the entity it is kept under (request,
     * change, milestone ...) and that record's id. Records with no parent are left out.
     */
    public static Map<Long, Pair<Entity, Long>> getAssociatedEntityIds(Entity entity, Long[] ids) throws Exception {
        Map<Long, Pair<Entity, Long>> parents = new LinkedHashMap<Long, Pair<Entity, Long>>();
        // No query is made when there are no ids.
        if (ids == null || ids.length == 0) {
            return parents;
        }
        // Scans every field of every entity for child-entity links whose target either descends
        // from the given entity or is one the entity descends from. This way records are found
        // under parents that link a related type.
        for (Entity parent : com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder.getEntities().values()) {
            for (Field f : parent.getFields()) {
                Entity child = f.getRefEntity();
                if (!f.isChildEntity() || child == null || f.getParentColumn() == null || !(child.isDescendantOf(entity) || entity.isDescendantOf(child))) {
                    continue;
                }
                String table = f.getParentTable();
                // The id column depends on the table holding the parent column: the child's own
                // table uses its id column. Any other table uses the column named in the child's
                // join-table map, falling back to the id column.
                String idColumn = table.equals(child.getTableName()) ? child.getIdColumn() : child.getJoinTables().getOrDefault(table, child.getIdColumn());
                // One IN query per matching field, each over all the ids.
                DataObject dobj = DataAccess.get(table, new Criteria(Column.getColumn(table, idColumn), ids, QueryConstants.IN));
                Iterator rows = dobj.getRows(table);
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    Object id = row.get(idColumn);
                    Object parentId = row.get(f.getParentColumn());
                    // The first parent found for an id wins, and later matches in the scan are
                    // ignored. Rows whose id or parent id is not a number are skipped.
                    if (id instanceof Number && parentId instanceof Number && !parents.containsKey(((Number) id).longValue())) {
                        parents.put(((Number) id).longValue(), Pair.of(parent, ((Number) parentId).longValue()));
                    }
                }
            }
        }
        return parents;
    }

    /** The navigation info a path names, e.g. /requests/12/notes: the parent request 12; null for a top-level path. */
    public static NavigationInfo getNavigationInfo(String path) {
        return URIParseResult.getNavigationInfo(path);
    }

    public static EntityOperationInfo getEntityOperation(Entity entity, String operation) {
        // For names EntityOperation does not know, CREATE maps to ADD and any other name (e.g.
        // close) maps to UPDATE. Convenience operations therefore report UPDATE's HTTP method.
        EntityOperation op = EntityOperation.getOperation(operation);
        if (op == null) {
            if ("CREATE".equalsIgnoreCase(operation)) {
                op = EntityOperation.ADD;
            } else {
                // convenience operations (assign, close, mark ...) change the record
                op = EntityOperation.UPDATE;
            }
        }
        // The returned name is the text as passed, not the resolved operation's name.
        return new EntityOperationInfo(operation, op.getHttpMethod().toLowerCase());
    }

    // ------------------------------------------------------------------ caller, text, dates

    public static Long getLoggedInUser() {
        return APIContext.getLoggedInUserId();
    }

    /**
     * Same value as getLoggedInUser; both read the current API context.
     */
    public static Long getCurrentUser() {
        return APIContext.getLoggedInUserId();
    }

    public static String getI18NString(String key) {
        return com.calvodex.sdpod.v3api.utils.SDResourceBundle.getI18nMsg(key);
    }

    public static String getI18NString(String key, Object[] args) {
        return com.calvodex.sdpod.v3api.utils.SDResourceBundle.getI18nMsg(key, args);
    }

    public static String getI18NString(String key, String[] args) {
        return com.calvodex.sdpod.v3api.utils.SDResourceBundle.getI18nMsg(key, (Object[]) args);
    }

    public static JSONObject getDateTimeObject(Object millis) {
        if (millis == null) {
            return null;
        }
        // Accepts a Number or numeric text. Other text throws NumberFormatException.
        long value = millis instanceof Number ? ((Number) millis).longValue() : Long.parseLong(millis.toString());
        JSONObject obj = new JSONObject();
        // value is the milliseconds as text, e.g. 0 gives "0".
        obj.put("value", String.valueOf(value));
        // A new SimpleDateFormat per call, since its instances are not thread-safe. The display
        // text uses the JVM's default time zone.
        obj.put("display_value", new SimpleDateFormat(DATE_TIME_FORMAT).format(new Date(value)));
        return obj;
    }

    public static JSONObject getDateObject(long millis) {
        JSONObject obj = new JSONObject();
        obj.put("value", String.valueOf(millis));
        // Same value layout as getDateTimeObject, but with the date only.
        obj.put("display_value", new SimpleDateFormat(DATE_FORMAT).format(new Date(millis)));
        return obj;
    }

    public static String getClientIP(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (forwarded != null && !forwarded.isEmpty()) {
            // Takes the first entry of the X-Forwarded-For list, trimmed, so "a, b" gives "a".
            // Without the header, the socket's remote address is used.
            return forwarded.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }

    /** Writes a response body with its type and status. */
    public static void writeResponse(HttpServletResponse response, String body, String contentType, int status) throws IOException {
        // Status, type and encoding are set before getWriter, because the writer's charset is
        // fixed once it is obtained.
        response.setStatus(status);
        response.setContentType(contentType);
        response.setCharacterEncoding("UTF-8");
        PrintWriter writer = response.getWriter();
        writer.write(body);
        writer.flush();
    }

    /** Logs a file read or written through a request (path, file, size, user, module, client). */
    public static void logFileIO(String requestPath, String fileName, long size, String filePath, Long userId, String module, String clientIP, boolean isWrite) {
        // The eight arguments fill {0} to {7} in order: direction, file name, size, path, user,
        // module, client address and request path.
        logger.log(Level.INFO, "File {0}: {1} ({2} bytes) in {3} by user {4} for {5} from {6} via {7}", new Object[] { isWrite ? "written" : "read", fileName, size, filePath, userId, module, clientIP, requestPath });
    }
}
