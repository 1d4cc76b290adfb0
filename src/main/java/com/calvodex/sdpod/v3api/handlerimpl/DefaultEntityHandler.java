/*
 * Serves the generic v3 API operations on one entity's tables (get, list, add, edit, delete,
 * metainfo, allowed values, history, trash and upload) and gives entity handlers the hooks they
 * override. handleOperation sends each request either to a convenience operation or to get, list,
 * add, edit or delete. Reads build SelectQuery objects from the entity's own table and its
 * left-joined tables, then turn DataObjects into beans with convertToJSON. Writes run in this
 * order: validation, authorisation, the before listeners, the rows, history, the after listeners,
 * then a fresh read of the record. Results go on apiRequest.er, and edits read the old bean back
 * from apiRequest.authInfo. getCriteriaForAllowedValues fills a per-thread list of joins that
 * addAllowedValuesJoins must take next.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.EntitySysLogger;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.customfilter.module.RequestFilterImpl;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Part;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The generic work of the v3 API on an entity's tables: get, list with list_info, add, edit,
 * delete, metainfo, allowed values, history, trash, scoping and authorisation by role. The
 * entity handlers of the modules extend it and override the hooks they need.
 */
public class DefaultEntityHandler extends PreDefaultEntityHandler {

    private static Logger logger = Logger.getLogger(DefaultEntityHandler.class.getName());

    // the joins the allowed-value hooks of this thread add, until the query reading the values takes them
    private static final ThreadLocal<ArrayList<Join>> allowedValuesJoins = new ThreadLocal<ArrayList<Join>>();

    /** Columns of the entity's history table, by role (id, entity, operation, owner, time, description). */
    protected Map<String, String> historyColumns = new HashMap<String, String>();
    /** Columns of the entity's history diff table, by role (id, field, old_value, new_value ...). */
    protected Map<String, String> historyDiffColumns = new HashMap<String, String>();

    /**
     * Fills the role-to-column maps that every history read and write here goes through. The
     * history row's entity column is the entity's own history foreign key column, or ENTITYID when
     * the entity names none. The encrypted-value roles point at the same two columns as the plain
     * ones. A subclass can put other column names after calling this constructor to use a history
     * table laid out differently.
     */
    public DefaultEntityHandler(Entity entity) {
        super(entity);
        historyColumns.put("id", "HISTORYID");
        historyColumns.put("entity", entity.getHistoryFKCol() == null ? "ENTITYID" : entity.getHistoryFKCol());
        historyColumns.put("operation", "OPERATION");
        historyColumns.put("owner", "OPERATIONOWNERID");
        historyColumns.put("time", "OPERATIONTIME");
        historyColumns.put("description", "DESCRIPTION");
        historyDiffColumns.put("id", "HISTORYDIFFID");
        historyDiffColumns.put("field", "COLUMNNAME");
        historyDiffColumns.put("old_value", "PREV_VALUE");
        historyDiffColumns.put("new_value", "CURRENT_VALUE");
        historyDiffColumns.put("old_encrypted_value", "PREV_VALUE");
        historyDiffColumns.put("new_encrypted_value", "CURRENT_VALUE");
    }

    /**
     * Asks the entity for its transformer on each call rather than keeping one in a field, so
     * every handler method uses whatever instance the entity gives at that moment.
     */
    protected EntityTransformer getTransformer() {
        return entity.getTransformerInstance();
    }

    /**
     * Asks the entity for its validator on each call. addEntity and editEntity run the same
     * instance through pre-processing, lookup-id filling and validate.
     */
    protected DefaultEntityValidator getValidator() {
        return entity.getValidatorInstance();
    }

    // ------------------------------------------------------------------ dispatch

    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        // In this class the same operation comes back unchanged. The result only drives the switch
        // below, never the convenience-operation branch.
        EntityOperation operation = checkAndGetOperationForMSPActions(apiRequest, apiRequest.operation);
        if (apiRequest.entityId != null && apiRequest.navigationInfo != null) {
            // The parent path is rewritten only when a record id and a navigation are both
            // present. The handler can then re-parent a record reached by id before any check
            // reads apiRequest.navigationInfo.
            apiRequest.navigationInfo = modifyNavigationInfo(apiRequest.entityId, apiRequest.navigationInfo);
        }
        String convOp = apiRequest.convenienceOperationName;
        // defaultOp is non-null only when the convenience name is one of DefaultOperations. The
        // checks below depend on telling that case apart from names the framework does not know.
        DefaultOperations defaultOp = DefaultOperations.getOperation(convOp);
        APIResult result;
        // An unknown convenience name is refused with error 4007. The two exceptions are export
        // (compared ignoring case) and upload (compared exactly). Export falls through to the
        // switch, so a GET export without an id goes to getListResult, and getList then drops its
        // row cap and range.
        if (convOp != null && defaultOp == null && !"export".equalsIgnoreCase(convOp) && !"upload".equals(convOp)) {
            // a convenience operation the entity's handler did not take
            throw new SDPAPIException(4007);
        }
        // upload is checked before the default operations. It works on the record's attachments
        // field and puts its own response on apiRequest.er.
        if ("upload".equals(convOp)) {
            result = upload(apiRequest);
        } else if (defaultOp != null) {
            result = handleDefaultOperation(defaultOp, apiRequest);
        } else {
            // Plain operations: a GET without an id lists records. Add and edit return nothing and
            // put their response in apiRequest.er, which is why their result is wrapped from er
            // afterwards.
            switch (operation) {
                case GET:
                    if (apiRequest.entityId != null) {
                        result = getEntity(apiRequest.entityId, apiRequest);
                    } else {
                        result = getListResult(apiRequest);
                    }
                    break;
                case ADD:
                    add(apiRequest);
                    result = new APIResult(apiRequest.er);
                    break;
                case UPDATE:
                    edit(apiRequest);
                    result = new APIResult(apiRequest.er);
                    break;
                case DELETE:
                    // delete builds and returns its own APIResult, one message per id, and never
                    // throws for a single bad id.
                    result = delete(apiRequest);
                    break;
                default:
                    throw new SDPAPIException(4007);
            }
        }
        // The result is stored back on the request, and its er replaces the request's. Later
        // readers of apiRequest.er then see the same response the caller gets, even when a handler
        // built its result around another response.
        apiRequest.result = result;
        if (result != null) {
            apiRequest.er = result.er;
        }
        return result;
    }

    protected APIResult handleDefaultOperation(DefaultOperations op, APIRequest apiRequest) throws Exception {
        switch (op) {
            case METAINFO: {
                // metainfo is only served for GET. Any other method on the metainfo URL is refused
                // with error 4007 before authorisation runs.
                if (apiRequest.operation != EntityOperation.GET) {
                    throw new SDPAPIException(4007);
                }
                // metainfo is authorised with the entity's get roles and no record. isAuthorized
                // itself also returns true under skipAuthorization, so the outer check only skips
                // building the call.
                AuthInfo info = getAuthInfo(apiRequest, EntityOperation.GET);
                info.operationName = apiRequest.convenienceOperationName;
                if (!apiRequest.requestPolicy.skipAuthorization && !isAuthorized(info, entity.getRoles("get"), null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("metainfo");
                // getMetaInfoFor lists the fields the entity offers. The success message carries
                // no id because the response is about the entity, not a record.
                er.setData(getMetaInfoFor(apiRequest));
                er.addMessages(successMessages(null));
                apiRequest.er = er;
                return new APIResult(er);
            }
            case ALLOWED_VALUES:
            case ALLOWED_VALUES_FOR_FIELDS:
                return getAllowedValuesResult(op, apiRequest);
            // Counts the whole list the caller's list_info selects, with no paging. It builds the
            // same query getList builds and hands it to getTotalCount, which counts distinct
            // record ids.
            case TOTAL_COUNT: {
                ListInfo listInfo = getListInfo(apiRequest);
                SelectQuery query = getSelectQueryForList(listInfo, apiRequest);
                long count = getTotalCount(query);
                // shown as {"_total_count": {"<plural>": count}}, as the callers read it
                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("_total_count");
                // Keyed by the plural name: an entity with plural "sites" and 12 matching records
                // gives {"sites": 12} under _total_count.
                er.setData(new JSONObject().put(entity.getPluralName(), count));
                er.addMessages(successMessages(null));
                apiRequest.er = er;
                return new APIResult(er);
            }
            case MOVE_TO_TRASH:
                // Trash operations exist only for entities whose handler makes isTrashable true.
                // Every other entity refuses them with error 4007.
                if (!isTrashable()) {
                    throw new SDPAPIException(4007);
                }
                moveToTrash(apiRequest);
                return new APIResult(apiRequest.er);
            case RESTORE_FROM_TRASH:
                if (!isTrashable()) {
                    throw new SDPAPIException(4007);
                }
                restoreFromTrash(apiRequest);
                return new APIResult(apiRequest.er);
            // History checks its own method, id and authorisation inside getHistory, so nothing is
            // checked here first.
            case HISTORY:
                return getHistory(apiRequest);
            case LINKS: {
                // setFromLinks marks the AuthInfo as asked for _links, which lets an overriding
                // isAuthorized treat this check apart from a real get.
                AuthInfo info = getAuthInfo(apiRequest, EntityOperation.GET);
                info.setFromLinks(true);
                if (!apiRequest.requestPolicy.skipAuthorization && !isAuthorized(info, entity.getRoles("get"), null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("_links");
                // By default getLinks gives edit and delete links for an id and an add link
                // without one. An override can narrow these per record.
                er.setData(new JSONObject().put("_links", getLinks(apiRequest.entityId, apiRequest, null, false, null)));
                er.addMessages(successMessages(apiRequest.entityId));
                apiRequest.er = er;
                return new APIResult(er);
            }
            default:
                throw new SDPAPIException(4007);
        }
    }

    /** The parent path of a record reached by id, as the entity places it (unchanged by default). */
    public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception {
        return info;
    }

    /** For MSP set-ups a client may act on another operation; the same operation otherwise. */
    protected EntityOperation checkAndGetOperationForMSPActions(APIRequest apiRequest, EntityOperation operation) {
        return operation;
    }

    protected EntityMessages successMessages(Long id) {
        // One EntityMessages with a success entry. An id of null gives a message about no
        // particular record, as for metainfo and total counts.
        EntityMessages em = new EntityMessages(id);
        em.addSuccessMessage();
        return em;
    }

    public ListInfo getListInfo(APIRequest apiRequest) throws SDPAPIException {
        // A request without input still gets a list_info: an empty InputData built around a
        // default ListInfo, so later reads of paging and sort values do not meet a null.
        if (apiRequest.inputData == null) {
            apiRequest.inputData = new InputData(entity, new ListInfo());
        }
        // The parsed ListInfo is cached on the InputData. Every later call returns the same
        // object, so a search rule or total_count set on it stays for the rest of the request.
        if (apiRequest.inputData.listInfoObj == null) {
            apiRequest.inputData.listInfoObj = new ListInfo(apiRequest.inputData.getListInfoJSON());
        }
        return apiRequest.inputData.listInfoObj;
    }

    protected Long[] getInputIds(APIRequest apiRequest) {
        // Ids are taken in this order of precedence: ids listed in the input data, then the id
        // from the URL, then the "ids" parameter.
        if (apiRequest.inputData != null && apiRequest.inputData.getEntityIDs() != null) {
            return apiRequest.inputData.getEntityIDs();
        }
        if (apiRequest.entityId != null) {
            return new Long[] { apiRequest.entityId };
        }
        // The "ids" parameter is comma-separated and each part is trimmed: "3, 7" gives [3, 7]. A
        // part that is not a number throws NumberFormatException.
        if (apiRequest.inputData != null && apiRequest.inputData.getParam("ids") != null) {
            String[] parts = apiRequest.inputData.getParam("ids").split(",");
            Long[] ids = new Long[parts.length];
            for (int i = 0; i < parts.length; i++) {
                ids[i] = Long.valueOf(parts[i].trim());
            }
            return ids;
        }
        // An empty array, not null, is returned when no id is found. edit and delete turn that
        // into a 4007 message.
        return new Long[0];
    }

    /** The AuthInfo of the call as asked: entity, operation, parent path and convenience operation. */
    protected AuthInfo getAuthInfo(APIRequest apiRequest, EntityOperation operation) {
        // The AuthInfo names the request's entity when it has one, else this handler's entity, and
        // carries the parent path and convenience operation for the role and parent checks.
        AuthInfo info = new AuthInfo(apiRequest.entity != null ? apiRequest.entity : entity, operation);
        info.parentInfo = apiRequest.navigationInfo;
        info.operationName = apiRequest.convenienceOperationName;
        // An AuthInfo for a GET without a record id counts as a list call. getListResult sets this
        // again for list calls made some other way.
        info.isGetList = operation == EntityOperation.GET && apiRequest.entityId == null;
        // Stored on the request: updateDOForEdit later reads the old bean from
        // apiRequest.authInfo. Any later getAuthInfo on the same request replaces it.
        apiRequest.authInfo = info;
        return info;
    }

    // ------------------------------------------------------------------ authorisation

    /**
     * Whether the caller may do the operation: skipped checks and the system user pass; the roles
     * the entity defines for the operation must include one the caller holds; and for a sub-entity
     * the caller must be allowed on the parent (read for a read, edit otherwise).
     */
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // A request flagged to skip authorisation passes every check here, the parent chain
        // included.
        if (apiRequest.requestPolicy.skipAuthorization) {
            return true;
        }
        // A null or empty role list means no role check. Otherwise the loop stops at the first
        // role the caller holds, and holding none refuses the call.
        if (definedRoles != null && definedRoles.length() > 0) {
            boolean hasRole = false;
            for (int i = 0; i < definedRoles.length() && !hasRole; i++) {
                hasRole = apiRequest.isUserInRole(definedRoles.getString(i));
            }
            if (!hasRole) {
                return false;
            }
        }
        // The parent is checked only when the AuthInfo asks for it and the path names both a
        // parent entity and a parent id. A top-level call ends at the role check.
        if (info != null && info.checkParent && info.parentInfo != null && info.parentInfo.getParentEntity() != null && info.parentInfo.getParentId() != null) {
            NavigationInfo parentInfo = info.parentInfo;
            Entity parentEntity = parentInfo.getParentEntity();
            // A parent whose handler is not a DefaultEntityHandler cannot be asked through
            // isAuthorized here, so the child call is allowed on its own roles.
            if (!(parentEntity.getHandlerInstance() instanceof DefaultEntityHandler)) {
                return true;
            }
            DefaultEntityHandler parentHandler = (DefaultEntityHandler) parentEntity.getHandlerInstance();
            EntityOperation parentOp = info.parentOpertionToCheck;
            // Without an explicit parent operation, a child GET needs GET on the parent and any
            // other child operation needs UPDATE on it. Deleting a note under a record therefore
            // needs the right to edit that record.
            if (parentOp == null) {
                parentOp = info.originalEntityOperation == EntityOperation.GET ? EntityOperation.GET : EntityOperation.UPDATE;
            }
            // The parent's AuthInfo keeps the original entity, so the parent handler can tell
            // which child the check is for.
            AuthInfo parentAuth = new AuthInfo(info.originalEntity, parentOp);
            // The grandparent path is handed on, so the recursive call checks each level up to the
            // top in turn.
            parentAuth.parentInfo = parentInfo.getGrandParentInfo();
            parentAuth.operationName = info.operationName;
            // the parent's field the record is reached under (e.g. a request's resolution_attachments)
            parentAuth.referringField = parentInfo.getRefField();
            // The parent's partial record is read for the check. A parent id that names no record
            // makes getPartialData throw error 4001, and the call fails with that rather than
            // returning false.
            EntityBeanObject parentBean = parentHandler.getPartialData(parentInfo.getParentId());
            return parentHandler.isAuthorized(parentAuth, parentEntity.getRoles(parentOp.getName()), parentBean, apiRequest);
        }
        return true;
    }

    /** The kind of operation being authorised and its key (e.g. ALLOWED_VALUES and the field). */
    public Pair<String, String> getOperationTypeAndKeyForAuthorization(APIRequest apiRequest, AuthInfo info) throws Exception {
        // For a default operation the pair is the enum name plus the referring field's name, or
        // the operation name when there is no field. An allowed-values call on a field "status"
        // gives ("ALLOWED_VALUES", "status").
        DefaultOperations op = DefaultOperations.getOperation(info.operationName);
        if (op != null) {
            String key = info.referringField != null ? info.referringField.getName() : info.operationName;
            return Pair.of(op.name(), key);
        }
        // For a plain operation the type is the original entity operation when set, else the
        // request's, and the key is the convenience name, which may be null.
        EntityOperation operation = info.originalEntityOperation != null ? info.originalEntityOperation : apiRequest.operation;
        return Pair.of(operation.name(), info.operationName);
    }

    /** A partial record may be given when the full one is not authorised (off by default). */
    protected boolean canReturnPartialFieldsForUnauthorizedGet() {
        // When this returns true, getEntity answers an unauthorised get with getPartialData
        // instead of error 4002.
        return false;
    }

    /** Last changes to a record read by the caller (e.g. dropping fields the caller may not see). */
    public void scopeEntityData(APIRequest apiRequest, EntityBeanObject obj) {
    }

    /** Narrows a list to what the caller may see; no narrowing by default. */
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
    }

    /** Scope of the entity that holds for every caller (e.g. records of the current portal). */
    public void applyEntityScope(SelectQuery query) {
    }

    // ------------------------------------------------------------------ get

    public APIResult getEntity(Long id, APIRequest apiRequest) {
        // Failures never escape this method. Every exception becomes a failure message on a
        // response that is still returned, with the id given.
        EntityMessages em = new EntityMessages(id);
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
        try {
            // Validity comes first, so a record outside the entity's scope, or under another
            // parent than the URL names, gives error 4007 before anything is read.
            if (!isValidEntity(new Long[] { id })) {
                throw new SDPAPIException(4007);
            }
            AuthInfo info = getAuthInfo(apiRequest, EntityOperation.GET);
            // The full record is read before authorisation so that an overriding isAuthorized can
            // look at its values, such as its owner.
            EntityBeanObject bean = get(id);
            if (!isAuthorized(info, entity.getRoles("get"), bean, apiRequest)) {
                if (!canReturnPartialFieldsForUnauthorizedGet()) {
                    throw new SDPAPIException(4002);
                }
                // The partial record (id, name and similar) replaces the full bean, and goes on
                // through the same transform and scoping as a full one.
                bean = getPartialData(id);
            }
            Map additionalInfo = new HashMap();
            // a single record reaches its transformer without list info, as the transformers tell it from a list's
            getTransformer().transformEntityJSON(bean, null, additionalInfo, apiRequest.navigationInfo);
            // Scoping runs after the transformer, so it acts on the fields as they will be sent.
            scopeEntityData(apiRequest, bean);
            er.setData(bean);
            em.addSuccessMessage();
        } catch (Exception e) {
            logFailure(apiRequest, e);
            em.addFailure(e);
        }
        er.addMessages(em);
        apiRequest.er = er;
        return new APIResult(er);
    }

    protected void logFailure(APIRequest apiRequest, Exception e) {
        // API errors are expected outcomes and are logged at INFO without a stack trace. Any other
        // exception is logged at SEVERE with its stack trace.
        logger.log(e instanceof SDPAPIException ? Level.INFO : Level.SEVERE, "Failed: " + apiRequest + " : " + e.getMessage(), e instanceof SDPAPIException ? null : e);
    }

    /**
     * The changed fields as the listeners see them: the values as stored (a lookup's id, null for
     * none) rather than as given in JSON.
     */
    protected Map<String, FieldDiff> getStoredValueDiff(Map<String, FieldDiff> diff) throws Exception {
        // A LinkedHashMap keeps the order of the diff the listeners get.
        Map<String, FieldDiff> stored = new LinkedHashMap<String, FieldDiff>();
        for (Map.Entry<String, FieldDiff> e : diff.entrySet()) {
            Field field = entity.getFieldByName(e.getKey());
            FieldDiff d = e.getValue();
            Object oldVal = d.getOldValue();
            Object newVal = d.getNewValue();
            // Only plain single-valued stored fields go through getValueToStore. A lookup given as
            // an object becomes its stored id, and a JSON null becomes null before any conversion
            // is tried.
            if (field != null && field.getColumnName() != null && !field.isMultiRef()) {
                // no value is stored as null
                oldVal = oldVal == null || JSONObject.NULL.equals(oldVal) ? null : getTransformer().getValueToStore(field, oldVal);
                newVal = newVal == null || JSONObject.NULL.equals(newVal) ? null : getTransformer().getValueToStore(field, newVal);
            } else {
                oldVal = JSONObject.NULL.equals(oldVal) ? null : oldVal;
                newVal = JSONObject.NULL.equals(newVal) ? null : newVal;
            }
            // Each FieldDiff keeps the original field or column name, so listeners key on the same
            // names as the JSON diff.
            stored.put(e.getKey(), new FieldDiff(d.getFieldOrColName(), oldVal, newVal));
        }
        return stored;
    }

    /**
     * The added or edited record as the listeners after the write see it: the input bean, with the
     * stored values (column defaults, nulls) of the fields it was not given, and its lookups given
     * by id alone and its dates given by value alone as stored (with the names, e.g. an owner's, and
     * the display values that notifications show).
     */
    private EntityBeanObject withStoredValues(EntityBeanObject bean, Long id) throws Exception {
        // Reads the record as stored through get(id), attachments included, and merges it with the
        // input.
        return withStoredValues(bean, get(id));
    }

    private EntityBeanObject withStoredValues(EntityBeanObject bean, EntityBeanObject stored) throws Exception {
        // A clone keeps the caller's input bean unchanged, and turning off key tracking stops the
        // stored values put here from counting as given by the user.
        EntityBeanObject full = (EntityBeanObject) bean.clone();
        full.trackUserGivenJSONKeys(false);
        for (String key : stored.keySet()) {
            // A stored value fills every key the input lacks. It also replaces a given single
            // lookup or date equal to the stored one, so {"id": "9"} becomes the stored {"id":
            // "9", "name": ...} with its display values. A plain given value is kept as given.
            if (!full.has(key) || isSameValueAsStored(key, full.opt(key), stored.opt(key))) {
                full.put(key, stored.get(key));
            }
        }
        return full;
    }

    private boolean isSameValueAsStored(String key, Object given, Object stored) {
        Field field = entity.getFieldByName(key);
        // Only single lookups (not child entities, collections or list fields) and date or
        // date-time fields qualify, and then only when both sides are JSON objects that
        // EntityBeanUtil.sameValue finds equal.
        return field != null && (field.isRefField() && !field.isChildEntity() && !field.isCollection() && !field.isMultiRef() || field.getFieldType() == FieldType.DATE || field.getFieldType() == FieldType.DATETIME)
                && given instanceof JSONObject && stored instanceof JSONObject && EntityBeanUtil.sameValue(given, stored);
    }

    /** The full record of the id as a bean, read without any check. */
    public EntityBeanObject get(Long id) throws Exception {
        // No check of authorisation or scope is made here. A DataObject without a row of the
        // entity's own table means no record, and throws error 4007.
        DataObject dobj = getEntityDO(id);
        if (dobj == null || dobj.isEmpty() || !dobj.containsTable(entity.getTableName())) {
            throw new SDPAPIException(4007);
        }
        // Outside an API call (no request in the context) a GET request for the logged-in user is
        // made, so convertToJSON still has a request to read list info from.
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest == null) {
            apiRequest = APIRequest.getInstance(new InputData(entity, new ListInfo()), null, true, EntityOperation.GET, false, APIContext.getLoggedInUserId());
        }
        // The full record also carries its attachments, read through the attachment handler, which
        // the DataObject alone does not hold.
        return withAttachments(convertToJSON(apiRequest, dobj), id);
    }

    /** The record's attachments (those its upload adds) read with it, for its transformer and listeners. */
    private EntityBeanObject withAttachments(EntityBeanObject bean, Long id) throws Exception {
        // Only an entity with a child-entity field named "attachments" gets them. Each attachment
        // is a full get of its own, so a record with n attachments costs n more reads.
        Field attachments = entity.getFieldByName("attachments");
        if (attachments != null && attachments.isChildEntity()) {
            bean.put(attachments.getName(), getChildValues(attachments, id));
        }
        return bean;
    }

    public EntityBeanObject get(Long id, DataObject dobj) throws Exception {
        // Given a DataObject, it is converted as it stands, without the attachments that get(id)
        // adds. A null DataObject falls back to get(id).
        if (dobj == null) {
            return get(id);
        }
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest == null) {
            apiRequest = APIRequest.getInstance(new InputData(entity, new ListInfo()), null, true, EntityOperation.GET, false, APIContext.getLoggedInUserId());
        }
        // The same fallback request as get(id) is used when no API request is in the context.
        return convertToJSON(apiRequest, dobj);
    }

    /** Whether one more record may be added: the entity's tuple_limit, when it has one, is not reached. */
    protected boolean checkTupleLimit(APIRequest apiRequest) throws Exception {
        // An entity without tuple_limit in its definition reads -1 and is unlimited.
        int limit = entity.getDefinition().optInt("tuple_limit", -1);
        if (limit < 0) {
            return true;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(entity.getTableName()));
        query.addSelectColumn(Column.getColumn(entity.getTableName(), entity.getIdColumn()));
        applyEntityScope(query);
        // Reads every id within the entity scope and compares how many there are: a limit of 5
        // with 5 records in scope gives false, so a sixth cannot be added.
        return RelationalAPI.getInstance().getFirstColumnValues(query).size() < limit;
    }

    /** Selects the field's column (joining its table when it is not in the query). */
    protected void addColumnInSelectQuery(SelectQuery query, Field field) {
        // A null field or a field with no column adds nothing.
        if (field == null || field.getColumnName() == null) {
            return;
        }
        // A table not yet in the query is left-joined from the entity's join column to the table's
        // key column, or to the record's id column when the entity names no key for it.
        if (!query.getTableList().contains(Table.getTable(field.getTableName()))) {
            String fk = entity.getJoinTables().get(field.getTableName());
            query.addJoin(new Join(entity.getTableName(), field.getTableName(), new String[] { entity.getJoinColumn(field.getTableName()) }, new String[] { fk == null ? entity.getIdColumn() : fk }, Join.LEFT_JOIN));
        }
        Column column = Column.getColumn(field.getTableName(), field.getColumnName());
        // The column is not selected twice when it is already in the select list.
        if (!query.getSelectColumns().contains(column)) {
            query.addSelectColumn(column);
        }
    }

    /** Joins the referred entity's table on the field and selects its partial columns. */
    protected void addPartialDataColumnsForRefEntity(SelectQuery query, Entity refEntity, Field field) {
        // Both the referred entity's table and the field's column are needed for the join. Either
        // missing throws IllegalArgumentException with the field's name.
        if (refEntity.getTableName() == null || field.getColumnName() == null) {
            throw new IllegalArgumentException(field.getName());
        }
        // The alias keeps two lookups to the same entity apart. An "owner" lookup to table X joins
        // X as "owner_X".
        String alias = field.getName() + "_" + refEntity.getTableName();
        query.addJoin(new Join(field.getTableName(), refEntity.getTableName(), new String[] { field.getColumnName() }, new String[] { refEntity.getIdColumn() }, field.getTableName(), alias, Join.LEFT_JOIN));
        // Only partial fields stored in the referred entity's main table are selected, read
        // through the alias. Partial fields kept in its other tables are left out.
        for (Field partial : getPartialFields(refEntity)) {
            if (partial.getColumnName() != null && refEntity.getTableName().equals(partial.getTableName())) {
                query.addSelectColumn(Column.getColumn(alias, partial.getColumnName()));
            }
        }
    }

    /** The range of a page of the list: start_index, and row_count (one more row with forHasMore). */
    protected Range getRange(ListInfo input, boolean forHasMore) {
        // The asked row_count is capped by the entity's maximum. With a maximum of 100 and
        // row_count 150, forHasMore gives a range of 101 rows from start_index.
        int rowCount = Math.min(input.getRowCount(), entity.getMaxRowCount());
        return new Range(input.getStartIndex(), forHasMore ? rowCount + 1 : rowCount);
    }

    /** The query of a referred entity's records for sub-queries on it. */
    protected SelectQuery getSubQueryForRefEntity(Entity refEntity) throws Exception {
        // The referred entity's handler must be a DefaultEntityHandler. The cast throws
        // ClassCastException otherwise.
        DefaultEntityHandler refHandler = (DefaultEntityHandler) refEntity.getHandlerInstance();
        SelectQuery query = refHandler.getSelectQueryWithoutSelectColumns();
        // The range is cleared so the sub-query selects every matching record, not one page.
        query.setRange(null);
        return query;
    }

    /** The column of the field's table that holds the referred record's id. */
    protected String getReferringColumnName(Field field) {
        return field.getColumnName();
    }

    /** The query that reads every table of one record. */
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        // Every table of the entity is selected whole. The joins are left joins, so a record
        // missing a row in a joined table is still read.
        SelectQuery query = getSelectQueryWithoutSelectColumns();
        for (String table : entity.getAllTables()) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        // The criteria pick out the one record by its id column.
        query.setCriteria(getIdCriteria(id));
        return query;
    }

    protected Criteria getIdCriteria(Object id) {
        // An Object[] id gives an IN criteria and anything else an EQUAL one. isValidEntity passes
        // a Long[] this way for several ids.
        return new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), id, id instanceof Object[] ? QueryConstants.IN : QueryConstants.EQUAL);
    }

    public DataObject getEntityDO(Long id) throws Exception {
        // A thin wrapper over the entity-get query. An unknown id gives an empty DataObject, not
        // an exception.
        return DataAccess.get(getSelectQueryForEntityGet(id));
    }

    /**
     * Whether every id names a record of the entity, within the entity's scope and, for the call
     * reaching the entity under a parent, under that parent.
     */
    public boolean isValidEntity(Long[] ids) throws Exception {
        // A null or empty id array is never valid.
        if (ids == null || ids.length == 0) {
            return false;
        }
        // The call's navigation is read from the API context, so the same check made outside a
        // request ignores any parent.
        APIRequest apiRequest = APIContext.getAPIRequest();
        NavigationInfo navInfo = apiRequest == null ? null : apiRequest.navigationInfo;
        // a record of a parent's collection (a request's notes) is reached under its own parent only
        boolean underParent = apiRequest != null && entity.equals(apiRequest.entity) && navInfo != null && navInfo.getParentEntity() != null && navInfo.getParentId() != null
                && navInfo.getRefField() != null && navInfo.getRefField().isCollection();
        // the tables the parent's link may be on are joined as in the list
        SelectQuery query = underParent ? getSelectQueryWithoutSelectColumns() : new SelectQueryImpl(Table.getTable(entity.getTableName()));
        // Only the id column is selected: the query only has to tell which ids exist.
        query.addSelectColumn(Column.getColumn(entity.getTableName(), entity.getIdColumn()));
        // A single id is compared with EQUAL. Several ids are passed as an array and compared with
        // IN.
        query.setCriteria(getIdCriteria(ids.length == 1 ? (Object) ids[0] : (Object) ids));
        if (underParent) {
            // The parent's link criteria are added to the id criteria, and
            // getCriteriaForRelationship may add an inner join to a mapping table.
            query.setCriteria(andCriteria(query.getCriteria(), getCriteriaForRelationship(query, navInfo.getParentEntity(), navInfo.getParentId(), navInfo.getRefField())));
        }
        // The entity scope holds for every caller, so a record outside it counts as not existing.
        applyEntityScope(query);
        // The returned ids go into a set because joined rows can repeat a record.
        Set<Object> found = new HashSet<Object>(RelationalAPI.getInstance().getFirstColumnValues(query));
        // Duplicates in the input count once: [4, 4] is valid when 4 exists. [4, 9] with 9 missing
        // finds 1 id against 2 asked, and is invalid.
        return found.size() == new HashSet<Long>(Arrays.asList(ids)).size();
    }

    /**
     * The bean of a record from its DataObject: each field read from its table and column, lookups
     * as the partial record of the entity they refer to, user-defined fields under their holder.
     */
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        // A new, empty bean of the entity's bean class, filled field by field in the entity's
        // field order.
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
        // The request's parsed list info, when there is one, reaches the transformer so values
        // come out as the list gives them.
        ListInfo listInfo = apiRequest != null && apiRequest.inputData != null ? apiRequest.inputData.listInfoObj : null;
        for (Field field : entity.getFields()) {
            // Child entities are not in the record's own rows. get(id) reads attachments
            // separately, and other children are read through their own calls.
            if (field.isChildEntity()) {
                continue;
            }
            // A holder of user-defined fields becomes one object of its dynamic fields, read from
            // their own tables.
            if (field.isUDFFieldHolder()) {
                Map<String, Field> udfs = getDynamicFields(field);
                // With no dynamic fields the holder key is left out of the bean altogether.
                if (udfs != null && !udfs.isEmpty()) {
                    JSONObject udfValues = new JSONObject();
                    for (Field udf : udfs.values()) {
                        // A user-defined field whose table has no row in the DataObject is left
                        // out of the holder, while a regular field in the same case becomes null.
                        if (udf.getTableName() != null && dobj.containsTable(udf.getTableName())) {
                            Object value = dobj.getFirstValue(udf.getTableName(), udf.getColumnName());
                            Object json = toJSONValue(udf, value, listInfo);
                            udfValues.put(udf.getName(), json == null ? JSONObject.NULL : json);
                        }
                    }
                    bean.put(field.getName(), udfValues);
                }
                continue;
            }
            // Fields with no table or column, such as computed ones, are not read from rows here.
            if (field.getColumnName() == null || field.getTableName() == null) {
                continue;
            }
            if (!dobj.containsTable(field.getTableName())) {
                // a joined table of the entity without a row of this record gives the field as null
                if (entity.getAllTables().contains(field.getTableName())) {
                    bean.put(field.getName(), JSONObject.NULL);
                }
                continue;
            }
            // The first row of the table is read: the DataObject is expected to hold one record.
            Object value = dobj.getFirstValue(field.getTableName(), field.getColumnName());
            Object json = toJSONValue(field, value, listInfo);
            bean.put(field.getName(), json == null ? JSONObject.NULL : json);
        }
        // The record id comes from the main table. Without it, list fields kept in mapping tables
        // are left out of the bean.
        Object id = dobj.containsTable(entity.getTableName()) ? dobj.getFirstValue(entity.getTableName(), entity.getIdColumn()) : null;
        for (Field field : entity.getFields()) {
            // Each list field costs one more read of its mapping table for this record.
            if (field.isMultiRef() && id != null) {
                bean.put(field.getName(), getMultiRefValues(field, id));
            }
        }
        // Grouping runs last, once every field's value is in the bean, so grouped fields move into
        // their holders in one pass.
        nestGroupFields(bean);
        return bean;
    }

    /** The lookups of a list field kept in a mapping table, as partial records. */
    protected JSONArray getMultiRefValues(Field field, Object id) throws Exception {
        // Rows of the mapping table whose mapping column equals the record id. Rows with a null
        // referred id are skipped.
        JSONArray values = new JSONArray();
        DataObject mapDO = DataAccess.get(field.getMappingTable(), new Criteria(Column.getColumn(field.getMappingTable(), field.getMappingColumn()), id, QueryConstants.EQUAL));
        Iterator rows = mapDO.getRows(field.getMappingTable());
        while (rows.hasNext()) {
            Object refId = ((Row) rows.next()).get(field.getMappingRefColumn());
            // Each referred id goes through toJSONValue with no list info, so a lookup comes back
            // as its partial record, one read per value.
            if (refId != null) {
                values.put(toJSONValue(field, refId, null));
            }
        }
        return values;
    }

    /** The records of a child list of the record, found through the table that ties them to it. */
    protected JSONArray getChildValues(Field field, Object id) throws Exception {
        JSONArray values = new JSONArray();
        // The child entity's handler must be a DefaultEntityHandler. Each child is a full get,
        // attachments included.
        DefaultEntityHandler childHandler = (DefaultEntityHandler) field.getRefEntity().getHandlerInstance();
        // The tying table's rows whose parent column holds the record id. Each row's child column
        // names one child record.
        DataObject mapDO = DataAccess.get(field.getParentTable(), new Criteria(Column.getColumn(field.getParentTable(), field.getParentColumn()), id, QueryConstants.EQUAL));
        Iterator rows = mapDO.getRows(field.getParentTable());
        while (rows.hasNext()) {
            values.put(childHandler.get(((Row) rows.next()).getLong(field.getChildColumn())));
        }
        return values;
    }

    /** The values of fields kept in a group holder move into the holder's object (e.g. associated_templates.templates). */
    protected void nestGroupFields(EntityBeanObject bean) {
        // Example: a field "templates" with group "associated_templates" ends as
        // bean.associated_templates.templates.
        for (Field field : entity.getFields()) {
            String group = field.getGroupName();
            if (group == null || !bean.has(field.getName())) {
                continue;
            }
            // A holder already in the bean is reused. A field with no value in the bean is
            // skipped, so no empty holder is made for it.
            JSONObject holder = bean.optJSONObject(group);
            if (holder == null) {
                holder = new JSONObject();
                bean.put(group, holder);
            }
            // remove both takes the value out of the top level and gives it to the holder.
            holder.put(field.getName(), bean.remove(field.getName()));
        }
    }

    /** A field's value in a bean, looked up in its group holder when it has one. */
    protected static Object getFieldValue(EntityBeanObject bean, Field field) {
        // A grouped field is read from its holder. A missing holder gives null, the same as an
        // absent value.
        if (field.getGroupName() != null) {
            JSONObject holder = bean.optJSONObject(field.getGroupName());
            return holder == null ? null : holder.opt(field.getName());
        }
        return bean.opt(field.getName());
    }

    /**
     * A JSON null counts as present. For a grouped field, presence is checked inside the holder
     * only.
     */
    protected static boolean hasFieldValue(EntityBeanObject bean, Field field) {
        if (field.getGroupName() != null) {
            JSONObject holder = bean.optJSONObject(field.getGroupName());
            return holder != null && holder.has(field.getName());
        }
        return bean.has(field.getName());
    }

    /** The fields of a group holder the caller gave count as given one by one. */
    protected void markGivenGroupFields(EntityBeanObject bean) {
        // A grouped field counts as user-given only when the caller gave its holder and the holder
        // has the field, so later steps that look at given field names also see grouped ones.
        for (Field field : entity.getFields()) {
            if (field.getGroupName() != null && bean.isUserGivenField(field.getGroupName()) && hasFieldValue(bean, field)) {
                bean.addUserGivenField(field.getName());
            }
        }
    }

    /** The mapping rows of the list fields given (all of them on add) replace those stored. */
    protected void writeMultiRefFields(Long id, EntityBeanObject bean, Map<String, FieldDiff> diff, boolean adding) throws Exception {
        // On add, every list field that has a value is written. On edit, only those the diff
        // names. Others keep their mapping rows as they are.
        for (Field field : entity.getFields()) {
            if (!field.isMultiRef() || !(adding ? hasFieldValue(bean, field) : diff.containsKey(field.getName()))) {
                continue;
            }
            // All stored mapping rows of the record for this field are deleted first, so the given
            // list replaces them.
            DataAccess.delete(new Criteria(Column.getColumn(field.getMappingTable(), field.getMappingColumn()), id, QueryConstants.EQUAL));
            Object value = getFieldValue(bean, field);
            // A value that is not an array, such as JSON null, leaves the field with no rows after
            // the delete.
            if (!(value instanceof JSONArray)) {
                continue;
            }
            JSONArray refs = (JSONArray) value;
            DataObject mapDO = DataAccess.constructDataObject();
            for (int i = 0; i < refs.length(); i++) {
                // Each element is turned into its stored id. One that cannot be resolved throws
                // error 4001 naming the field, and nothing is added for the field.
                Object refId = getTransformer().getValueToStore(field, refs.get(i));
                if (refId == null) {
                    throw new SDPAPIException(4001, field.getName());
                }
                Row row = new Row(field.getMappingTable());
                row.set(field.getMappingColumn(), id);
                row.set(field.getMappingRefColumn(), refId);
                mapDO.addRow(row);
            }
            // The field's rows are added together in one DataObject.
            DataAccess.add(mapDO);
        }
    }

    /**
     * Deletes every list field's mapping rows of the record. deleteEntity runs it before the
     * record's own rows go.
     */
    protected void deleteMultiRefRows(Long id) throws Exception {
        for (Field field : entity.getFields()) {
            if (field.isMultiRef()) {
                DataAccess.delete(new Criteria(Column.getColumn(field.getMappingTable(), field.getMappingColumn()), id, QueryConstants.EQUAL));
            }
        }
    }

    /** The JSON value of a stored value: a lookup's partial record, else the transformer's value. */
    protected Object toJSONValue(Field field, Object value, ListInfo listInfo) throws Exception {
        // A null stored value gives null, which the callers store as JSON null.
        if (value == null) {
            return null;
        }
        // Only fields of type ENTITY that name a referred entity are read as lookups. Other fields
        // with a referred entity name go to the transformer.
        if (field.getRefEntityName() != null && field.getFieldType() == FieldType.ENTITY) {
            Entity refEntity = field.getRefEntity();
            // A referred entity the framework does not know gives {"id": value} with the raw
            // stored value.
            if (refEntity == null) {
                return new JSONObject().put("id", value);
            }
            try {
                return APIFrameworkUtil.getRefEntityPartialData(refEntity, Long.valueOf(value.toString()));
            } catch (SDPAPIException e) {
                // a dangling reference shows as its id alone
                return new JSONObject().put("id", value.toString());
            }
        }
        // Every other field's JSON form is whatever the transformer makes of the stored value and
        // the list info.
        return getTransformer().getTransformedValue(field, value, listInfo);
    }

    // ------------------------------------------------------------------ partial data

    /** The partial record of the id: its partial fields only (id, name ...). */
    public EntityBeanObject getPartialData(Long id) throws Exception {
        // The identifier field is looked up only to name it in the error when the record does not
        // exist.
        Field identifierField = EntityFields.getIdentifierField(entity);
        SelectQuery query = getSelectQueryWithoutSelectColumns();
        for (String table : entity.getAllTables()) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.setCriteria(getIdCriteria(id));
        DataObject dobj = DataAccess.get(query);
        // A missing record throws error 4001 naming the identifier field, where get(id) throws
        // 4007. No scope is applied.
        if (dobj.isEmpty() || !dobj.containsTable(entity.getTableName())) {
            throw new SDPAPIException(4001, identifierField.getName());
        }
        // Only the entity's partial fields (id, name and the like) are copied into the bean.
        return buildPartialObject(dobj, getPartialFields(entity));
    }

    protected EntityBeanObject buildPartialObject(DataObject dobj, List<Field> fields) throws Exception {
        // Marked partial so later code can tell it from a full record.
        EntityBeanObject beanObj = EntityBeanObject.getNewBeanObject(entity);
        beanObj.setPartialObject(true);
        for (Field field : fields) {
            // A field with no column, or whose table has no row here, is left out rather than set
            // to null.
            if (field.getColumnName() == null || !dobj.containsTable(field.getTableName())) {
                continue;
            }
            putInPartialObject(beanObj, field.getName(), dobj.getFirstValue(field.getTableName(), field.getColumnName()));
        }
        return beanObj;
    }

    protected List<Field> getPartialFields(Entity entity) {
        return EntityFields.getPartialFields(entity);
    }

    protected void putInPartialObject(EntityBeanObject obj, String colName, Object value) throws Exception {
        // The field is looked up by the name passed as colName. Cases are checked in order: null,
        // lookup, id, date or date-time, then the raw value.
        Field field = entity.getFieldByName(colName);
        if (value == null) {
            obj.put(colName, JSONObject.NULL);
        } else if (field != null && field.getRefEntityName() != null) {
            // a lookup is given as its id
            obj.put(colName, new JSONObject().put("id", value.toString()));
        } else if (field != null && "id".equals(colName)) {
            // The id is given as text: a stored 42 becomes "42".
            obj.put(colName, value.toString());
        } else if (field != null && field.getRefEntityName() == null && (field.getFieldType() == FieldType.DATE || field.getFieldType() == FieldType.DATETIME)) {
            obj.put(colName, getTransformer().getTransformedValue(field, value, null));
        } else {
            obj.put(colName, value);
        }
    }

    /** The partial records whose field takes one of the values. */
    public JSONArray getPartialData(Object[] values, String fieldName) throws Exception {
        // The field must have a column to compare. An unknown field throws error 4001 naming it.
        Field field = entity.getFieldByName(fieldName);
        if (field == null || field.getColumnName() == null) {
            throw new SDPAPIException(4001, fieldName);
        }
        SelectQuery query = getSelectQueryWithoutSelectColumns();
        for (String table : entity.getAllTables()) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.setCriteria(new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), values, QueryConstants.IN));
        // Unlike the by-id read, this one applies the entity scope, so records outside it are not
        // returned.
        applyEntityScope(query);
        DataObject dobj = DataAccess.get(query);
        JSONArray result = new JSONArray();
        Iterator rows = dobj.getRows(entity.getTableName());
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Object id = row.get(entity.getIdColumn());
            // Each main-table row is cut out of the shared DataObject with its joined rows before
            // being built, so every record's partial fields read its own rows.
            result.put(buildPartialObject(getDataObjectOfId(dobj, id), getPartialFields(entity)));
        }
        return result;
    }

    /** The first partial record whose field has the value, or null. */
    public EntityBeanObject getPartialData(Object value, String fieldName) throws Exception {
        // The first record in query order whose field has the value, or null when none matches.
        JSONArray arr = getPartialData(new Object[] { value }, fieldName);
        return arr.length() == 0 ? null : (EntityBeanObject) arr.get(0);
    }

    /** The rows of one record out of a DataObject holding many. */
    protected DataObject getDataObjectOfId(DataObject dobj, Object id) throws Exception {
        // First the main table's rows of this id, then the rows of each joined table present.
        DataObject single = dobj.getDataObject(entity.getTableName(), new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), id, QueryConstants.EQUAL));
        for (Map.Entry<String, String> e : entity.getJoinTables().entrySet()) {
            if (dobj.containsTable(e.getKey())) {
                String joinColumn = entity.getJoinColumn(e.getKey());
                // A joined table keyed on the record id is matched on the id. Otherwise it is
                // matched on the main row's value of the join column.
                Object value = joinColumn.equals(entity.getIdColumn()) ? id : single.getFirstValue(entity.getTableName(), joinColumn);
                single.merge(dobj.getDataObject(e.getKey(), new Criteria(Column.getColumn(e.getKey(), e.getValue()), value, QueryConstants.EQUAL)));
            }
        }
        return single;
    }

    // ------------------------------------------------------------------ dynamic fields

    /** The user-defined fields held under the holder field; none by default. */
    public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
        // Dynamic fields are read only when the handler turns on the new UDF flow and the holder's
        // definition names a udf_table. Otherwise the map is empty, and convertToJSON and
        // convertToDO skip the holder.
        if (isNewUDFFlow() && udfHolder.getDefinition().has("udf_table")) {
            return getDynamicFieldsForTable(udfHolder, udfHolder.getDefinition().getString("udf_table"));
        }
        return new LinkedHashMap<String, Field>();
    }

    protected boolean isNewUDFFlow() {
        return false;
    }

    /** The user-defined fields kept in a table, from the column aliases defined for it. */
    protected LinkedHashMap<String, Field> getDynamicFieldsForTable(Field udfHolder, String udfTableName) throws Exception {
        // A fresh ColumnAliases read on each call. convertToJSON calls this per holder field, so
        // every record read costs one such query.
        LinkedHashMap<String, Field> fields = new LinkedHashMap<String, Field>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), udfTableName, QueryConstants.EQUAL));
        DataObject dobj = DataAccess.get(query);
        Iterator rows = dobj.getRows("ColumnAliases");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String column = (String) row.get("COLUMNNAME");
            JSONObject def = new JSONObject();
            // The API name is "udf_" plus the column in lower case: column "UDF_CHAR1" becomes
            // "udf_udf_char1".
            def.put("name", "udf_" + column.toLowerCase());
            // A column alias row with no FIELD_TYPE is taken as STRING.
            def.put("type", row.get("FIELD_TYPE") == null ? "STRING" : row.get("FIELD_TYPE").toString());
            def.put("display_name", row.get("ALIASNAME"));
            def.put("relational_mapping", udfTableName + "." + column);
            // The map keys match the "name" in each definition, so getDynamicFields(...).get(name)
            // finds the field the API names.
            fields.put(def.getString("name"), new DynamicField(udfHolder, def, (Long) row.get("COLUMNALIASESID")));
        }
        return fields;
    }

    // ------------------------------------------------------------------ list

    protected APIResult getListResult(APIRequest apiRequest) throws Exception {
        // Reading list_info here makes sure the request's cached ListInfo exists before
        // authorisation and the list read.
        ListInfo listInfo = getListInfo(apiRequest);
        AuthInfo info = getAuthInfo(apiRequest, EntityOperation.GET);
        // Set again because getListResult can be reached with an entity id on the request.
        info.isGetList = true;
        if (!isAuthorized(info, entity.getRoles("get"), null, apiRequest)) {
            throw new SDPAPIException(4002);
        }
        // the search as a rule before the list is built: an entity's checks of the list_info read its fields (a request's joins)
        if (listInfo.getSearchRule() == null && listInfo.getSearchCriteria() != null && !JSONObject.NULL.equals(listInfo.getSearchCriteria())) {
            // Parsed once here. getList checks the rule again and skips parsing when it is already
            // set.
            listInfo.setSearchRule(parseSearchCriteria(listInfo.getSearchCriteria()));
        }
        // The list response also becomes the request's er.
        ListResponse lr = getList(listInfo, apiRequest);
        apiRequest.er = lr;
        return new APIResult(lr);
    }

    /**
     * One page of the entity's records: the list query (relationship to the parent, scope, filter,
     * search, trash, sort), run over start_index/row_count, one more row read to tell
     * has_more_rows.
     */
    public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
        // getList can be called directly by server code, so it parses search_criteria itself when
        // no rule is set yet.
        EntityMessages em = new EntityMessages();
        if (input.getSearchRule() == null && input.getSearchCriteria() != null && !JSONObject.NULL.equals(input.getSearchCriteria())) {
            input.setSearchRule(parseSearchCriteria(input.getSearchCriteria()));
        }
        int rowCount = input.getRowCount();
        // Rows above the entity's maximum are capped, except for export. A row_count of 250 with a
        // maximum of 100 reads 100.
        if (rowCount > entity.getMaxRowCount() && !"export".equalsIgnoreCase(apiRequest.convenienceOperationName)) {
            rowCount = entity.getMaxRowCount();
        }
        // The full list query, criteria and sort included, built before any range.
        SelectQuery query = getSelectQueryForList(input, apiRequest);
        Long totalCount = null;
        // The count comes from the same query before the range is set, so it covers every page.
        if (input.isGetTotalCount()) {
            totalCount = getTotalCount(query);
            // the caller's own list_info gets the total too: the server's own list calls read it there
            input.getListInfo().put("total_count", totalCount);
        }
        if (!"export".equalsIgnoreCase(apiRequest.convenienceOperationName)) {
            // One row more than the page is read, to tell whether more rows follow. Export sets no
            // range and reads every record.
            query.setRange(new Range(input.getStartIndex(), rowCount + 1));
        }
        // A list_info with group_by gives count rows per group instead of records.
        JSONArray rows = input.getGroupByFields() != null ? getGroupedRows(query, input) : converToJSONArray(apiRequest, query, input);
        boolean hasMoreRows = false;
        // With rowCount 10 and 11 rows read, has_more_rows becomes true and the eleventh row is
        // dropped, so 10 go out.
        if (!"export".equalsIgnoreCase(apiRequest.convenienceOperationName) && rows.length() > rowCount) {
            hasMoreRows = true;
            rows.remove(rows.length() - 1);
        }
        em.addSuccessMessage();
        // The response's row count is that of the rows actually returned, after any extra row is
        // dropped.
        ListResponse lr = new ListResponse(entity.getName(), rows, input, em, rows.length(), hasMoreRows);
        lr.setTotalCount(totalCount);
        // The referring field of the URL's parent path, if any.
        Field refField = apiRequest.navigationInfo == null ? null : apiRequest.navigationInfo.getRefField();
        if (refField != null && refField.getDefinition().optBoolean("keyed_by_name")) {
            // rows under a field named apart from their entity (a request's resolution_attachments) go by the field's name
            lr.setDataKey(refField.getName());
        }
        return lr;
    }

    /** The list query before paging. */
    /** The list query, for the given navigation (e.g. a report's query built outside any URL). */
    public SelectQuery getSelectQueryForList(ListInfo input, APIRequest apiRequest, NavigationInfo navigationInfo) throws Exception {
        // The request's own navigation is swapped for the given one and put back in finally, even
        // when the build throws. The request object itself is changed meanwhile.
        NavigationInfo saved = apiRequest.navigationInfo;
        apiRequest.navigationInfo = navigationInfo;
        try {
            return getSelectQueryForList(input, apiRequest);
        } finally {
            apiRequest.navigationInfo = saved;
        }
    }

    public SelectQuery getSelectQueryForList(ListInfo input, APIRequest apiRequest) throws Exception {
        // Starts from the entity's table with its joins, then selects all columns of each of the
        // entity's tables.
        SelectQuery query = getSelectQueryWithoutSelectColumns();
        addSelectColumnsToSelectQuery(query, input);
        // Any criteria the base query already carries, possibly set by an overriding handler, are
        // kept and added to.
        Criteria crit = query.getCriteria();
        NavigationInfo navInfo = apiRequest.navigationInfo;
        // Under a parent (for example a record's notes), only rows linked to that parent id are
        // listed.
        if (navInfo != null && navInfo.getParentEntity() != null && navInfo.getParentId() != null) {
            crit = andCriteria(crit, getCriteriaForRelationship(query, navInfo.getParentEntity(), navInfo.getParentId(), navInfo.getRefField()));
        }
        // The parent link is set on the query before scoping, so scoping code reading
        // query.getCriteria() sees it.
        query.setCriteria(crit);
        // the scope next to the parent's link: some entities' scoping sets the link anew (a request's tasks),
        // so the list's own criteria are added after it
        applyEntityScope(query);
        // Per-caller scoping rules are skipped for requests that skip authorisation. The entity
        // scope above holds either way.
        if (!apiRequest.requestPolicy.skipAuthorization) {
            applyScopingRulesForSelectQuery(query, apiRequest);
        }
        // Read back from the query, because the scope hooks may have replaced its criteria.
        crit = andCriteria(query.getCriteria(), getFilterCriteria(query, input, navInfo));
        crit = andCriteria(crit, getSearchCriteria(input, query));
        crit = andCriteria(crit, getGlobalSearchCriteria(input, query));
        // For a trashable entity, a filter name equal to the trash filter name (ignoring case)
        // shows the trashed records through getCriteriaForTrashFilter. Any other view asks for the
        // records outside the trash, which is no criteria by default.
        if (isTrashable()) {
            boolean trashView = input.getFilterName() != null && input.getFilterName().equalsIgnoreCase(getTrashFilterName());
            crit = andCriteria(crit, getCriteriaForTrashEntities(!trashView));
        }
        query.setCriteria(crit);
        // Sort columns go on after all criteria.
        handleSortField(input, query);
        // The entity's own last change to the query; by default it is returned unchanged.
        return modifyListQuery(input, query, apiRequest);
    }

    protected static Criteria andCriteria(Criteria a, Criteria b) {
        // Either side may be null: the other is returned as it is, and two nulls give null.
        if (a == null) {
            return b;
        }
        return b == null ? a : a.and(b);
    }

    /** The entity's own table with the tables joined to it, no columns selected. */
    protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
        // The entity's main table, left-joined to each joined table from the entity's join column
        // to the table's key column.
        SelectQuery query = new SelectQueryImpl(Table.getTable(entity.getTableName()));
        for (Map.Entry<String, String> e : entity.getJoinTables().entrySet()) {
            query.addJoin(new Join(entity.getTableName(), e.getKey(), new String[] { entity.getJoinColumn(e.getKey()) }, new String[] { e.getValue() }, Join.LEFT_JOIN));
        }
        return query;
    }

    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        // Each of the entity's tables is made part of the query and selected whole.
        for (String table : entity.getAllTables()) {
            if (!isTableInQuery(query, table)) {
                // a table of the entity the query does not join yet (e.g. an entity's list query
                // built from its own table list) is joined by the record's id
                String fk = entity.getJoinTables().get(table);
                query.addJoin(new Join(entity.getTableName(), table, new String[] { entity.getJoinColumn(table) }, new String[] { fk == null ? entity.getIdColumn() : fk }, Join.LEFT_JOIN));
            }
            // Every column of each table is selected, so convertToJSON finds any field's column.
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
    }

    /**
     * A table counts as in the query when its name or its alias matches exactly.
     */
    protected static boolean isTableInQuery(SelectQuery query, String tableName) {
        for (Table table : query.getTableList()) {
            if (tableName.equals(table.getTableName()) || tableName.equals(table.getTableAlias())) {
                return true;
            }
        }
        return false;
    }

    /** A further change to the list query by an entity; none by default. */
    protected SelectQuery modifyListQuery(ListInfo input, SelectQuery origQuery, APIRequest apiRequest) throws Exception {
        return origQuery;
    }

    /** Checks of list_info an entity makes before the list is built; none by default. */
    protected void validateAndProcessGetListInfo(ListInfo input, APIRequest apiRequest) throws Exception {
    }

    /** The sub-entity's link to its parent: the column holding the parent's id. */
    protected Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException {
        // A referring field with a parent column names where the link is stored: a column of one
        // of the entity's tables, or a mapping table.
        if (referringField != null && referringField.getParentColumn() != null) {
            String parentTable = referringField.getParentTable();
            // A parent table that is not one of the entity's own is inner-joined on the child
            // column, so records with no mapping row to any parent drop out.
            if (!entity.getAllTables().contains(parentTable)) {
                // a mapping table of parent and child ids
                sq.addJoin(new Join(entity.getTableName(), parentTable, new String[] { entity.getIdColumn() }, new String[] { referringField.getChildColumn() }, Join.INNER_JOIN));
            }
            // The link is the parent column equal to the parent's id.
            return new Criteria(Column.getColumn(parentTable, referringField.getParentColumn()), referringEntityId, QueryConstants.EQUAL);
        }
        // Without a parent column, the first field (in field order) that refers to an entity the
        // parent descends from gives the link.
        for (Field f : entity.getFields()) {
            Entity ref = f.getRefEntity();
            if (ref != null && f.getColumnName() != null && referringEntity.isDescendantOf(ref)) {
                return new Criteria(Column.getColumn(f.getTableName(), f.getColumnName()), referringEntityId, QueryConstants.EQUAL);
            }
        }
        // A parent this entity cannot be linked to is refused with error 4007.
        throw new SDPAPIException(4007);
    }

    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        // No filter_by means no filter criteria.
        if (input.getFilterBy() == null) {
            return null;
        }
        // The filter is looked up under the entity's name as its module.
        Object crit = getCriteriaForFilter(new JSONObject(input.getFilterBy()), entity.getName());
        // A built Criteria, or null for no filtering, is used as it is. Anything else is taken as
        // search_criteria JSON.
        if (crit == null || crit instanceof Criteria) {
            return (Criteria) crit;
        }
        try {
            // a saved filter's criteria JSON, read as search_criteria is
            return getCriteria(parseSearchCriteria(crit), sq);
        } catch (Exception e) {
            // A saved filter that does not parse or convert is logged and refused with error 4001
            // and the invalid-criteria message key.
            logger.log(Level.SEVERE, "Cannot apply the filter " + input.getFilterBy(), e);
            throw new SDPAPIException("sdp.customfilter.invalid.criteria", 4001);
        }
    }

    /**
     * The criteria of a named filter (filter_by name, else id): the module's saved filter's criteria
     * JSON (CustomFilterDetails), else for requests the criteria the code builds for a pending or
     * default view of that name (none for a name it does not know).
     */
    protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
        // Every failure inside, including a non-numeric filter id, is logged and becomes error
        // 4001 with the invalid-criteria key.
        try {
            String name = filterBy.optString("name", null);
            // A name is resolved to a filter id through the custom filter utility. Without a name
            // the given id is used as it stands.
            String filterId = name != null ? CustomFilterUtil.getInstance().getFilterIDFromName(module, name) : filterBy.optString("id", null);
            // A name that resolves to no id is looked up again as a saved filter's display name.
            if (filterId == null && name != null) {
                // a filter saved over the API (list_view_filters) has a name but no internal name
                DataObject named = CustomFilterUtil.getInstance().getFilterDO(module, new Criteria(Column.getColumn("CustomFilterDetails", "FILTERNAME"), name, QueryConstants.EQUAL, false));
                filterId = named.isEmpty() ? null : named.getFirstValue("CustomFilterDetails", "FILTERID").toString();
            }
            // Only a filter id found above leads to reading the filter's row.
            DataObject filterDO = filterId == null ? null : CustomFilterUtil.getInstance().getFilterDO(module, new Criteria(Column.getColumn("CustomFilterDetails", "FILTERID"), Long.valueOf(filterId), QueryConstants.EQUAL));
            if (filterDO != null && !filterDO.isEmpty()) {
                Object criteriaJSON = filterDO.getFirstValue("CustomFilterDetails", "CRITERIAJSON");
                if (criteriaJSON != null) {
                    // The stored criteria JSON is parsed as either an object or an array,
                    // whichever the text holds.
                    return new JSONTokener(criteriaJSON.toString()).nextValue();
                }
                // A saved filter without criteria JSON falls back to its internal name for the
                // built-in views below.
                name = (String) filterDO.getFirstValue("CustomFilterDetails", "INTERNALNAME");
            }
            // Outside the request module, a name that no saved filter holds gives null, so the
            // list is not filtered.
            if (name == null || !"request".equals(module)) {
                return null;
            }
            Long userId = APIContext.getLoggedInUserId();
            // For requests, a dynamic view of that internal name for the logged-in user is tried
            // first.
            Object viewCriteria = new RequestFilterImpl(entity).getDynamicFilterCriteria(new JSONObject().put("internal_name", name), userId);
            // Then the default view criteria of that name. A name neither knows gives whatever
            // that call returns for it.
            return viewCriteria != null ? viewCriteria : WorkOrderAPIUtil.getInstance().getCriteriaForDefaultView(null, name, userId, false);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot read the filter " + filterBy, e);
            throw new SDPAPIException("sdp.customfilter.invalid.criteria", 4001);
        }
    }

    /** search_fields (each matched by its type) and search_criteria. */
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        // Every search_fields entry and the search criteria are combined with AND.
        Criteria crit = null;
        if (input.getSearchInput() != null) {
            for (ListInfo.SearchInput searchInput : input.getSearchInput()) {
                // "for" names the list's context (a timer's template picker), not a field
                if (!"for".equals(searchInput.getFieldName())) {
                    // Each search field is matched with the comparator its type takes: a contains
                    // match for text, equality otherwise.
                    crit = andCriteria(crit, getCriteriaForSearchField(searchInput.getFieldName(), searchInput.getValue()));
                }
            }
        }
        // A parsed rule takes precedence. Raw search_criteria are converted only when no rule was
        // set.
        if (input.getSearchRule() != null) {
            crit = andCriteria(crit, getCriteria(input.getSearchRule(), sq));
        } else if (input.getSearchCriteria() != null && !JSONObject.NULL.equals(input.getSearchCriteria())) {
            crit = andCriteria(crit, getCriteriaForSearchCriteria(input.getSearchCriteria()));
        }
        return crit;
    }

    protected Criteria getCriteriaForSearchField(String fieldName, Object value) throws Exception {
        // "owner.name" splits into the field "owner" and the sub-field "name". Only the first part
        // must be a field of this entity.
        String[] path = fieldName.split("\\.");
        Field field = entity.getFieldByName(path[0]);
        // A field with no column is searchable only as a holder of user-defined fields. Anything
        // else is refused with error 4001 naming search_fields.
        if (field == null || (field.getColumnName() == null && !field.isUDFFieldHolder())) {
            throw new SDPAPIException(4001, "search_fields");
        }
        // A holder searched with an object combines one criteria per key with AND. A key naming no
        // dynamic field is refused with error 4001.
        if (field.isUDFFieldHolder() && value instanceof JSONObject) {
            Map<String, Field> udfs = getDynamicFields(field);
            Criteria crit = null;
            JSONObject obj = (JSONObject) value;
            for (String key : obj.keySet()) {
                Field udf = udfs.get(key);
                if (udf == null) {
                    throw new SDPAPIException(4001, "search_fields");
                }
                crit = andCriteria(crit, getCriteriaForField(udf, obj.get(key), defaultComparator(udf)));
            }
            return crit;
        }
        // Lookups are searched on the referred entity. "owner.name": "x" becomes {"name": "x"} for
        // the referred entity's fields.
        if (field.getRefEntityName() != null) {
            Object refValue = value;
            if (path.length > 1) {
                refValue = new JSONObject().put(path[1], value);
            }
            return getCriteriaForRefSearch(field, refValue);
        }
        // A plain field is compared directly with its stored value.
        return getCriteriaForField(field, value, defaultComparator(field));
    }

    protected int defaultComparator(Field field) {
        // STRING, HTML and EMAIL fields match by containing the value. Every other type, numbers
        // and dates included, matches by equality.
        switch (field.getFieldType()) {
            case STRING:
            case HTML:
            case EMAIL:
                return QueryConstants.CONTAINS;
            default:
                return QueryConstants.EQUAL;
        }
    }

    /** A lookup searched by id, by name, or by other fields of the entity it refers to. */
    protected Criteria getCriteriaForRefSearch(Field field, Object value) throws Exception {
        // The lookup's own column holds the referred id, and every branch compares against it.
        Column fk = Column.getColumn(field.getTableName(), field.getColumnName());
        // A null search value matches records with no lookup set.
        if (value == null || JSONObject.NULL.equals(value)) {
            return new Criteria(fk, null, QueryConstants.EQUAL);
        }
        // A plain value searches the referred entity's name: "Open" becomes {"name": "Open"}.
        JSONObject refSearch = value instanceof JSONObject ? (JSONObject) value : new JSONObject().put("name", value);
        // An object holding only "id" compares the stored id directly, without reading the
        // referred entity.
        if (refSearch.has("id") && refSearch.length() == 1) {
            return new Criteria(fk, refSearch.isNull("id") ? null : Long.valueOf(refSearch.get("id").toString()), QueryConstants.EQUAL);
        }
        Entity refEntity = field.getRefEntity();
        // Searching by other fields needs the referred entity's handler to build its query.
        // Otherwise the search is refused with error 4001.
        if (refEntity == null || !(refEntity.getHandlerInstance() instanceof DefaultEntityHandler)) {
            throw new SDPAPIException(4001, "search_fields");
        }
        DefaultEntityHandler refHandler = (DefaultEntityHandler) refEntity.getHandlerInstance();
        // The referred entity's base query is used without its scope, and selects only its id.
        SelectQuery refQuery = refHandler.getSelectQueryWithoutSelectColumns();
        refQuery.addSelectColumn(Column.getColumn(refEntity.getTableName(), refEntity.getIdColumn()));
        Criteria refCrit = null;
        // Each key must be a stored field of the referred entity. The keys are combined with AND,
        // each with the referred handler's default comparator.
        for (String key : refSearch.keySet()) {
            Field refField = refEntity.getFieldByName(key);
            if (refField == null || refField.getColumnName() == null) {
                throw new SDPAPIException(4001, "search_fields");
            }
            refCrit = andCriteria(refCrit, refHandler.getCriteriaForField(refField, refSearch.get(key), refHandler.defaultComparator(refField)));
        }
        refQuery.setCriteria(refCrit);
        // The ids of the referred records that match. The fk column is then compared against this
        // list.
        List<Object> ids = RelationalAPI.getInstance().getFirstColumnValues(refQuery);
        // With no match the list gets -1, so the IN criteria always has a value.
        if (ids.isEmpty()) {
            ids.add(-1L);
        }
        // The lookup column must be one of the found ids.
        return new Criteria(fk, ids.toArray(), QueryConstants.IN);
    }

    /** The criteria of a field compared with a value as the client gives it. */
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        // The field's own table and column. Dynamic fields carry their table too.
        Column column = Column.getColumn(field.getTableName(), field.getColumnName());
        // Only real Java arrays are converted. A JSON array from the wire passes through.
        if (val != null && val.getClass().isArray()) {
            // Server code builds search values as Java arrays; the wire gives a JSON array.
            val = new JSONArray(val);
        }
        // Placeholders are resolved before values are converted, so one placeholder may stand for
        // a whole list of values.
        val = resolvePlaceHolders(field, val);
        // An array compares each element in its stored form. Any element that fails conversion
        // throws from the transformer.
        if (val instanceof JSONArray) {
            JSONArray arr = (JSONArray) val;
            List<Object> values = new ArrayList<Object>();
            for (int i = 0; i < arr.length(); i++) {
                values.add(getTransformer().getValueToStore(field, arr.get(i)));
            }
            // Equality over many values becomes IN, and inequality becomes NOT_IN. A two-value
            // equality search on a lookup gives one IN criteria.
            if (comparator == QueryConstants.EQUAL) {
                comparator = QueryConstants.IN;
            } else if (comparator == QueryConstants.NOT_EQUAL) {
                comparator = QueryConstants.NOT_IN;
            } else {
                // a text match (like, starts with ...) of any of the values
                Criteria any = null;
                // Any other comparator ORs one criteria per value. An empty array then gives null,
                // so no condition is added.
                for (Object value : values) {
                    any = any == null ? new Criteria(column, value, comparator, false) : any.or(new Criteria(column, value, comparator, false));
                }
                return any;
            }
            // IN or NOT_IN over the stored values, built as a Java array for the criteria.
            return new Criteria(column, values.toArray(), comparator, false);
        }
        // null or JSON null compares with null, so "is" null matches unset values.
        Object value = val == null || JSONObject.NULL.equals(val) ? null : getTransformer().getValueToStore(field, val);
        // A multi-select value whose stored form is text is compared with the value as the caller
        // gave it, as text.
        if (value instanceof String && field.getFieldType() == FieldType.MULTI_SELECT) {
            value = val.toString();
        }
        return new Criteria(column, value, comparator, false);
    }

    /** Placeholders of a criteria value (e.g. "$(pending_statuses)") replaced by what they stand for, lists flattened. */
    protected Object resolvePlaceHolders(Field field, Object val) {
        // A placeholder string is replaced by what the API interface implementation gives for this
        // field in a GET.
        if (PlaceHolderUtil.isPlaceHolder(val)) {
            return ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue((String) val, field, EntityOperation.GET);
        }
        // Values that are neither placeholders nor arrays pass unchanged.
        if (!(val instanceof JSONArray)) {
            return val;
        }
        JSONArray resolved = new JSONArray();
        // Each element is resolved on its own, and elements that resolve to arrays are flattened
        // into the result: [placeholder for [1, 2], 4] becomes [1, 2, 4].
        for (Object each : (JSONArray) val) {
            Object value = resolvePlaceHolders(field, each);
            // A null result is kept as JSON null, so the number of values is unchanged.
            if (value instanceof JSONArray) {
                resolved.putAll((JSONArray) value);
            } else {
                resolved.put(value == null ? JSONObject.NULL : value);
            }
        }
        return resolved;
    }

    /** search_criteria as the client gives it: {field, condition, value(s), logical_operator, children} or an array of them. */
    protected Criteria getCriteriaForSearchCriteria(Object searchCriteria) throws Exception {
        // An array of conditions is joined left to right, each by its own logical_operator.
        if (searchCriteria instanceof JSONArray) {
            JSONArray arr = (JSONArray) searchCriteria;
            Criteria crit = null;
            for (int i = 0; i < arr.length(); i++) {
                crit = joinSearchCriteria(crit, arr.getJSONObject(i));
            }
            return crit;
        }
        // Anything that is neither array nor object is refused with error 4001 naming
        // search_criteria.
        if (!(searchCriteria instanceof JSONObject)) {
            throw new SDPAPIException(4001, "search_criteria");
        }
        JSONObject obj = (JSONObject) searchCriteria;
        Criteria crit = null;
        // An object without "field" is only a group of its children.
        if (obj.has("field")) {
            // A missing condition means "is". A condition name the parser does not know is refused
            // with error 4001 naming condition.
            Operation.Conditions condition = Operation.Conditions.getCondition(obj.optString("condition", "is"));
            if (condition == null) {
                throw new SDPAPIException(4001, "condition");
            }
            // "values" takes precedence over "value" when both are given.
            Object value = obj.has("values") ? obj.get("values") : obj.opt("value");
            crit = getCriteriaForCondition(obj.getString("field"), condition, value);
        }
        // Children are joined after the object's own condition, each by its own operator.
        // {"field": "a", "value": 1, "children": [{"field": "b", "value": 2, "logical_operator":
        // "or"}]} gives (a = 1) OR (b = 2).
        JSONArray children = obj.optJSONArray("children");
        if (children != null) {
            for (int i = 0; i < children.length(); i++) {
                crit = joinSearchCriteria(crit, children.getJSONObject(i));
            }
        }
        return crit;
    }

    // The criteria so far joined with one more search_criteria object, by its logical_operator (and by default).
    private Criteria joinSearchCriteria(Criteria crit, JSONObject obj) throws Exception {
        // Nested objects are converted recursively, so children of children work the same way.
        Criteria c = getCriteriaForSearchCriteria(obj);
        if (crit == null) {
            return c;
        }
        // Any logical_operator except "or" (ignoring case) means AND. Joining is left to right
        // without precedence, so A, then B with or, then C with and gives (A OR B) AND C.
        return "or".equalsIgnoreCase(obj.optString("logical_operator", "and")) ? crit.or(c) : crit.and(c);
    }

    protected Criteria getCriteriaForCondition(String fieldName, Operation.Conditions condition, Object value) throws Exception {
        // The first part names a field of this entity. Later parts name a dynamic field or a field
        // of the referred entity.
        String[] path = fieldName.split("\\.");
        Field field = entity.getFieldByName(path[0]);
        // "udf_fields.udf_x" resolves to the dynamic field udf_x of the holder udf_fields.
        if (field != null && field.isUDFFieldHolder() && path.length > 1) {
            field = getDynamicFields(field).get(path[1]);
        }
        // Unknown fields, and fields with no column, are refused with error 4001 naming
        // search_criteria.
        if (field == null || field.getColumnName() == null) {
            throw new SDPAPIException(4001, "search_criteria");
        }
        // A lookup followed by a sub-field other than "id" sends the condition to the referred
        // entity. A path ending in ".id" compares the stored id itself.
        if (field.getRefEntityName() != null && (path.length > 1 && !"id".equals(path[1]))) {
            // the condition is the looked-up entity's: its rows that meet it, by id
            DefaultEntityHandler refHandler = (DefaultEntityHandler) field.getRefEntity().getHandlerInstance();
            SelectQuery refQuery = refHandler.getSelectQueryWithoutSelectColumns();
            refQuery.addSelectColumn(Column.getColumn(field.getRefEntity().getTableName(), field.getRefEntity().getIdColumn()));
            // The path after the first dot is passed on, so "a.b.c" resolves "b.c" in the referred
            // entity, recursively.
            refQuery.setCriteria(refHandler.getCriteriaForCondition(fieldName.substring(path[0].length() + 1), condition, value));
            // The ids of referred records that meet the condition, read without the referred
            // entity's scope.
            List<Object> ids = RelationalAPI.getInstance().getFirstColumnValues(refQuery);
            // -1 is always added, so the IN list is never empty.
            ids.add(-1L);
            return new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), ids.toArray(), QueryConstants.IN);
        }
        // A lookup compared with an object compares its "id". Other keys of the object are
        // ignored.
        if (field.getRefEntityName() != null && value instanceof JSONObject) {
            value = ((JSONObject) value).opt("id");
        }
        int comparator;
        // Conditions are mapped to query comparators. IS and IN both map to equality, which
        // getCriteriaForField turns into IN for an array.
        switch (condition) {
            case IS:
            case IN:
                comparator = QueryConstants.EQUAL;
                break;
            case IS_NOT:
            case NOTIN:
                comparator = QueryConstants.NOT_EQUAL;
                break;
            case LIKE:
                comparator = QueryConstants.CONTAINS;
                break;
            case NOTLIKE:
                // NOTLIKE is the negation of contains, applied to the whole criteria, which covers
                // an array of values too.
                return getCriteriaForField(field, value, QueryConstants.CONTAINS).negate();
            case SW:
                comparator = QueryConstants.STARTS_WITH;
                break;
            case EW:
                comparator = QueryConstants.ENDS_WITH;
                break;
            case GT:
                comparator = QueryConstants.GREATER_THAN;
                break;
            case GTE:
                comparator = QueryConstants.GREATER_EQUAL;
                break;
            case LT:
                comparator = QueryConstants.LESS_THAN;
                break;
            case LTE:
                comparator = QueryConstants.LESS_EQUAL;
                break;
            case BETWEEN:
            case NOT_BETWEEN:
                // BETWEEN takes exactly two values, both inclusive: [10, 20] gives >= 10 AND <=
                // 20. NOT_BETWEEN negates the pair. Any other shape is refused with error 4001.
                JSONArray range = value instanceof JSONArray ? (JSONArray) value : null;
                if (range == null || range.length() != 2) {
                    throw new SDPAPIException(4001, "search_criteria");
                }
                // Each bound goes through getCriteriaForField, so bounds are converted to stored
                // form (dates to milliseconds, for example).
                Criteria between = getCriteriaForField(field, range.get(0), QueryConstants.GREATER_EQUAL).and(getCriteriaForField(field, range.get(1), QueryConstants.LESS_EQUAL));
                return condition == Operation.Conditions.BETWEEN ? between : between.negate();
            default:
                throw new SDPAPIException(4001, "condition");
        }
        return getCriteriaForField(field, value, comparator);
    }

    /** The criteria of a parsed rule over this entity's fields. */
    /** The list's search_criteria (an object or an array of objects) as a rule over this entity's fields. */
    protected Rule parseSearchCriteria(Object searchCriteria) throws Exception {
        // The rule validator is bound to this entity, so the parsed rule may only name this
        // entity's fields.
        EntityRuleValidator validator = new EntityRuleValidator(entity, null);
        if (searchCriteria instanceof JSONArray) {
            return RuleParser.getRule((JSONArray) searchCriteria, validator);
        }
        if (searchCriteria instanceof JSONObject) {
            return RuleParser.getRule((JSONObject) searchCriteria, validator);
        }
        throw new SDPAPIException(4001, "search_criteria");
    }

    protected Criteria getCriteria(Rule rule, SelectQuery sq) throws Exception {
        // The rule's criteria JSON is converted with this handler's own search criteria methods.
        // The query passed in is not used for this.
        if (rule == null || rule.getCriteriaJSON() == null) {
            return null;
        }
        return getCriteriaForSearchCriteria(rule.getCriteriaJSON());
    }

    public Criteria getRuleAsCriteria(Rule rule, SelectQuery sq) throws Exception {
        // A null query gives null criteria, without reading the rule.
        return sq == null ? null : getCriteria(rule, sq);
    }

    public Criteria getRuleAsCriteria(Rule rule, String requiredFor) throws Exception {
        // A fresh base query is built for the conversion.
        return getCriteria(rule, getSelectQueryWithoutSelectColumns());
    }

    /** A criteria as the client's search_criteria JSON, the reverse of getCriteriaForSearchCriteria. */
    public JSONObject getCriteriaAsRuleObject(Criteria criteria, boolean useFieldNames) throws Exception {
        // The inverse of getCriteriaForSearchCriteria for the criteria trees this class builds:
        // leaves become {field, condition, values} objects.
        if (criteria == null) {
            return null;
        }
        // A compound criteria keeps its left side as the root and appends its right side as a
        // child. ((A and B) or C) gives A with children [B with AND, C with OR].
        if (criteria.getLeftCriteria() != null) {
            JSONObject left = getCriteriaAsRuleObject(criteria.getLeftCriteria(), useFieldNames);
            JSONObject right = getCriteriaAsRuleObject(criteria.getRightCriteria(), useFieldNames);
            // The operator is stored in upper case. With no operator, AND is assumed.
            right.put("logical_operator", criteria.getOperator() == null ? "AND" : criteria.getOperator().trim().toUpperCase());
            JSONArray children = left.optJSONArray("children");
            if (children == null) {
                children = new JSONArray();
                left.put("children", children);
            }
            children.put(right);
            return left;
        }
        // A leaf is one column compared with a value.
        Column col = criteria.getColumn();
        // With useFieldNames the column is named by the field stored in it. Otherwise, or when no
        // field matches, it is named "alias.column".
        Field field = useFieldNames ? getFieldForColumn(col, criteria.getValue()) : null;
        // A column no field claims keeps its table alias in the name.
        String name = field != null ? field.getName() : col.getTableAlias() + "." + col.getColumnName();
        // The rule parser builds the condition object from the name, value and comparator.
        JSONObject rule = com.calvodex.sdpod.v3api.rule.RuleParser.getCriteriaObject(name, criteria.getValue(), criteria.getComparator());
        // As the filter migration reads it: the values under "values", a text match as "contains" / "not contains".
        rule.put("condition", rule.getString("condition").replace("like", "contains"));
        // A single "value" is moved into a one-element "values" array, so every leaf has the same
        // shape.
        if (rule.has("value")) {
            rule.put("values", new JSONArray().put(rule.remove("value")));
        }
        return rule;
    }

    /** The field stored in a column of the entity's tables. */
    protected Field getFieldForColumn(Column leftcol, Object rightVal) {
        // Columns and table aliases are matched ignoring case. The first field in field order wins
        // when two share a column.
        for (Field f : entity.getFields()) {
            if (f.getColumnName() != null && f.getColumnName().equalsIgnoreCase(leftcol.getColumnName()) && f.getTableName() != null && f.getTableName().equalsIgnoreCase(leftcol.getTableAlias())) {
                return f;
            }
        }
        return null;
    }

    /** Whether two columns hold the same field (joined tables keyed alike); not by default. */
    protected boolean isMergedField(Column leftCol, Column rightCol) {
        return false;
    }

    /** Criteria of an older search format an entity still accepts; unchanged by default. */
    protected Criteria handleOldFormat(Criteria c) throws Exception {
        return c;
    }

    /** Search over the entity's text fields for the list_info's global_search. */
    protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery query) throws Exception {
        // An empty or missing global_search string adds no criteria.
        String search = input.getGlobalSearchString();
        if (search == null || search.isEmpty()) {
            return null;
        }
        Criteria crit = null;
        for (Field f : entity.getFields()) {
            // Only text fields with their own column are searched. Lookups, dates, numbers and
            // fields with no column are not.
            if (f.getColumnName() != null && f.getRefEntityName() == null && (f.getFieldType() == FieldType.STRING || f.getFieldType() == FieldType.HTML)) {
                Criteria c = new Criteria(Column.getColumn(f.getTableName(), f.getColumnName()), search, QueryConstants.CONTAINS, false);
                // The matches are ORed, so a record matches when any of its text fields contains
                // the string. An entity without text fields gives null.
                crit = crit == null ? c : crit.or(c);
            }
        }
        return crit;
    }

    /** The column of a field in the query, for sorting and criteria. */
    protected Column getColumn(String fieldName, SelectQuery query) throws Exception {
        // Unknown fields, and fields with no column, are refused with error 4001 naming the field.
        Field field = entity.getFieldByName(fieldName);
        if (field == null || field.getColumnName() == null) {
            throw new SDPAPIException(4001, fieldName);
        }
        return Column.getColumn(field.getTableName(), field.getColumnName());
    }

    /** sort_field / sort_order or sort_fields, else the entity's default sort. */
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        // sort_fields, when given, take over from sort_field and from the default sort entirely.
        if (input.getSortFields() != null) {
            JSONArray sortFields = input.getSortFields();
            for (int i = 0; i < sortFields.length(); i++) {
                Object item = sortFields.get(i);
                // An entry is either a field name (ascending) or an object with "field" and
                // "order".
                String name = item instanceof JSONObject ? ((JSONObject) item).getString("field") : item.toString();
                // Only "desc" (ignoring case) sorts descending: [{"field": "due", "order":
                // "DESC"}, "name"] sorts by due descending, then name ascending.
                boolean asc = !(item instanceof JSONObject) || !"desc".equalsIgnoreCase(((JSONObject) item).optString("order", "asc"));
                query.addSortColumn(new SortColumn(getSortColumn(name), asc));
            }
            return;
        }
        String sortField = input.getSortField();
        boolean ascending = input.isAscending();
        // Without sort_field, the entity definition's default_sort_field is used when it has one.
        if (sortField == null) {
            // The definition's default field may be absent, in which case no sort column is added.
            sortField = entity.getDefinition().optString("default_sort_field", null);
            // The definition's default order applies only when the caller gave no sort_order.
            if (sortField != null && !input.isSortOrderGiven()) {
                ascending = !"desc".equalsIgnoreCase(entity.getDefinition().optString("default_sort_order", "asc"));
            }
        }
        if (sortField != null) {
            query.addSortColumn(new SortColumn(getSortColumn(sortField), ascending));
        }
    }

    protected Column getSortColumn(String fieldName) throws Exception {
        // Only the part before a dot is used: "owner.name" sorts by the owner column itself, the
        // stored referred id. Unknown fields are refused with error 4001 naming sort_field.
        Field field = entity.getFieldByName(fieldName.split("\\.")[0]);
        if (field == null || field.getColumnName() == null) {
            throw new SDPAPIException(4001, "sort_field");
        }
        return Column.getColumn(field.getTableName(), field.getColumnName());
    }

    /** Sorts the rows of the entity's table in a DataObject already read. */
    protected void handleSortField(ListInfo input, DataObject dobj) throws Exception {
        // Sorts rows already read in memory, by sort_field only, and only when the entity's table
        // is in the DataObject.
        if (input.getSortField() != null && dobj.containsTable(entity.getTableName())) {
            Column col = getSortColumn(input.getSortField());
            dobj.sortRows(col.getTableAlias(), new SortColumn[] { new SortColumn(col, input.isAscending()) });
        }
    }

    /** How many records the list query selects, all pages together. */
    public long getTotalCount(SelectQuery sq) throws SDPAPIException {
        // Any failure while counting is logged and reported as error 4004.
        try {
            // A clone, so the caller's query keeps its columns and range for the page read after
            // the count.
            SelectQuery countQuery = (SelectQuery) sq.clone();
            // The select list is copied before removing columns from it, so the loop does not run
            // over a list it is changing.
            for (Column c : new ArrayList<Column>(countQuery.getSelectColumns())) {
                countQuery.removeSelectColumn(c);
            }
            countQuery.addSelectColumn(Column.getColumn(entity.getTableName(), entity.getIdColumn()));
            countQuery.setRange(null);
            // Every id is read and counted as a set, so rows repeated by joins count once.
            return new HashSet<Object>(RelationalAPI.getInstance().getFirstColumnValues(countQuery)).size();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot count " + entity.getName(), e);
            throw new SDPAPIException(4004);
        }
    }

    /** Runs the list query and gives one bean per record, in the query's order. */
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        // One read of the whole page, joined tables included.
        DataObject dobj = DataAccess.get(query);
        JSONArray result = new JSONArray();
        // No rows of the entity's table means an empty list.
        if (!dobj.containsTable(entity.getTableName())) {
            return result;
        }
        // Keyed by numeric id for the transformer's list rendering. A record with a non-numeric id
        // still gets a bean but is left out of this map.
        Map<Long, Object[]> resultObj = new LinkedHashMap<Long, Object[]>();
        List<EntityBeanObject> beans = new ArrayList<EntityBeanObject>();
        // Rows come in query order, so the beans keep the sort.
        Iterator rows = dobj.getRows(entity.getTableName());
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Object id = row.get(entity.getIdColumn());
            // a relation's id column is one of its lookups (a task dependency's parent task): each of its rows is a record
            EntityBeanObject bean = convertToJSON(apiRequest, entity.isRelationEntity() ? dobj.getDataObject(entity.getTableName(), row) : getDataObjectOfId(dobj, id));
            beans.add(bean);
            // Only Number ids are mapped, as longs.
            if (id instanceof Number) {
                resultObj.put(((Number) id).longValue(), new Object[] { bean });
            }
        }
        // The transformer sees the whole page before transforming any bean, so it can prepare
        // values for all records at once.
        EntityTransformer transformer = getTransformer();
        transformer.initListRendering(apiRequest, resultObj);
        // fields_required narrows each bean. Without it every field is kept.
        List<String> required = listInfo == null ? null : listInfo.getRequiredFields();
        for (EntityBeanObject bean : beans) {
            // Each record gets its own empty map of extra information for the transformer.
            transformer.transformEntityJSON(bean, listInfo, new HashMap(), apiRequest.navigationInfo);
            // Example: with fields_required ["subject", "udf_fields.udf_a"], only id, subject and
            // udf_fields stay on each bean.
            if (required != null && !required.isEmpty()) {
                for (String key : new ArrayList<String>(bean.keySet())) {
                    // a key asked for whole or by one of its sub-fields ("udf_fields.udf_sline_1") stays
                    if (!"id".equals(key) && !required.contains(key) && required.stream().noneMatch(name -> name.startsWith(key + "."))) {
                        bean.remove(key);
                    }
                }
            }
            // Per-caller scoping runs last on each record, after transforming and narrowing.
            scopeEntityData(apiRequest, bean);
            result.put(bean);
        }
        return result;
    }

    /**
     * The list grouped by list_info's group_by: one row per group, holding each group_by name with
     * the field's value as the list gives it ("group.name": the name of the record the lookup
     * refers to; "created_time:day": the day of the month of the time, in the server's time zone,
     * as text) and the group's count of records as text under "id:count".
     */
    protected JSONArray getGroupedRows(SelectQuery query, ListInfo input) throws Exception {
        // the list query's tables and criteria, without its columns and sort
        SelectQuery grouped = new SelectQueryImpl(query.getTableList().get(0));
        // Every join of the list query is kept, so its criteria can still refer to the joined
        // tables.
        for (Join join : query.getJoins()) {
            grouped.addJoin(join);
        }
        // The same criteria and range as the list, so groups are counted over the records the list
        // would show.
        grouped.setCriteria(query.getCriteria());
        // The list's range applies to the grouped rows, one per group, so it pages through groups.
        grouped.setRange(query.getRange());
        List<String> groupBy = input.getGroupByFields();
        List<Field> fields = new ArrayList<Field>();
        for (int i = 0; i < groupBy.size(); i++) {
            String name = groupBy.get(i);
            // The text before ":" is the field path and the text after it is a part of a time:
            // "created_time:day" gives field created_time and part day.
            String[] path = name.split(":")[0].split("\\.");
            Field field = entity.getFieldByName(path[0]);
            if (field == null || field.getColumnName() == null) {
                throw new SDPAPIException(4001, "group_by");
            }
            Column column = Column.getColumn(field.getTableName(), field.getColumnName());
            // "group.name" groups by a column of the referred entity, joined under its own alias
            // as addPartialDataColumnsForRefEntity does. An unknown sub-field is refused with
            // error 4001.
            if (path.length > 1) {
                Entity refEntity = field.getRefEntity();
                Field refField = refEntity == null ? null : refEntity.getFieldByName(path[1]);
                if (refField == null || refField.getColumnName() == null) {
                    throw new SDPAPIException(4001, "group_by");
                }
                String alias = field.getName() + "_" + refEntity.getTableName();
                grouped.addJoin(new Join(field.getTableName(), refEntity.getTableName(), new String[] { field.getColumnName() }, new String[] { refEntity.getIdColumn() }, field.getTableName(), alias, Join.LEFT_JOIN));
                column = Column.getColumn(alias, refField.getColumnName());
                // A null field means the group's value is sent as plain text rather than converted
                // as the field.
                field = null;
            } else if (name.contains(":")) {
                // the stored milliseconds as a time of the server's time zone, then the part named
                Column epoch = Column.createFunction("DUMMY_COL", new Object[] { "1970-01-01 00:00:00+00" });
                // The epoch is typed as a time with zone, so adding the stored milliseconds gives
                // a point in time that the database puts in its own zone.
                epoch.setDataType("TIMESTAMP WITH TIME ZONE");
                Column time = Column.createFunction("DATEADD", new Object[] { Column.getColumn(null, "MILLISECOND"), column, epoch });
                time.setDataType("TIMESTAMP");
                // The part's name becomes the function: "day" becomes DAY_OF_MONTH, and any other
                // part is upper-cased, so "month" becomes MONTH.
                String part = name.substring(name.indexOf(':') + 1);
                column = Column.createFunction("day".equalsIgnoreCase(part) ? "DAY_OF_MONTH" : part.toUpperCase(), new Object[] { time });
                field = null;
            }
            // grouped by the column's alias: a part of a time is an expression with a parameter
            column.setColumnAlias("GROUP_BY_" + i);
            // Group columns are selected in group_by order, so they are read back by position.
            grouped.addSelectColumn(column);
            // Grouped by the select alias rather than the column itself.
            grouped.addGroupByColumn(Column.getColumn(null, "GROUP_BY_" + i));
            fields.add(field);
        }
        // The last selected column counts the records of each group.
        grouped.addSelectColumn(Column.getColumn(entity.getTableName(), entity.getIdColumn()).count());
        JSONArray result = new JSONArray();
        // The DataSet is closed when the loop ends or throws.
        try (DataSet ds = RelationalAPI.getInstance().executeQuery(grouped)) {
            while (ds.next()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < groupBy.size(); i++) {
                    // Positions are 1-based: group columns are 1 to n and the count is column n +
                    // 1.
                    Object value = ds.getValue(i + 1);
                    // A plain field's value goes through toJSONValue, so a lookup group shows its
                    // partial record. Sub-fields and time parts show as text.
                    Object json = fields.get(i) == null ? (value == null ? null : value.toString()) : toJSONValue(fields.get(i), value, input);
                    row.put(groupBy.get(i), json == null ? JSONObject.NULL : json);
                }
                // The count is sent as text: group_by ["status"] gives rows like {"status": {...},
                // "id:count": "7"}.
                row.put("id:count", String.valueOf(ds.getValue(groupBy.size() + 1)));
                result.put(row);
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ add / edit / delete

    protected void fireBeforeDBEvent(EntityEvent event) throws Exception {
        // Listeners run in the entity's order. An exception from one stops the rest and propagates
        // to the caller, inside the transaction when there is one.
        for (EntityListener listener : entity.getListeners()) {
            listener.beforeDBEvent(event);
        }
    }

    protected void fireAfterDBEvent(EntityEvent event) throws Exception {
        // After-write listeners run inside the same transaction as the write, so a failure there
        // can still undo the write when this handler opened the transaction.
        for (EntityListener listener : entity.getListeners()) {
            listener.afterDBEvent(event);
        }
    }

    /** Runs the writes of one record in a transaction of its own unless one is already open. */
    protected interface TxWork {
        /**
         * A unit of work that may throw, given as a lambda by add, edit, delete and relation
         * delete.
         */
        void run() throws Exception;
    }

    /**
     * The same transaction is used for the work and the commit or rollback.
     */
    protected void runInTransaction(APIRequest apiRequest, TxWork work) throws Exception {
        javax.transaction.UserTransaction tx = DataAccess.getUserTransaction();
        // A transaction is opened only when the request asks for a new one and none is active.
        // Otherwise the work joins the caller's transaction, which stays the caller's to commit or
        // undo.
        boolean own = apiRequest.beginNewTxn && tx.getStatus() == javax.transaction.Status.STATUS_NO_TRANSACTION;
        if (own) {
            tx.begin();
        }
        try {
            work.run();
            if (own) {
                tx.commit();
            }
        } catch (Exception e) {
            // Only a transaction this method opened is rolled back. The exception is rethrown
            // either way.
            if (own) {
                tx.rollback();
            }
            throw e;
        }
    }

    public void add(APIRequest apiRequest) {
        // the call's own response (EntityHandler.handleAPICall), where the handlers' warnings go (e.g. TaskUtil.addWarningMessage)
        EntityOrRelationshipResponse er = apiRequest.er != null ? apiRequest.er : new EntityOrRelationshipResponse(entity.getName());
        // An input holding an array of beans is a bulk add.
        JSONArray bulk = apiRequest.inputData == null ? null : apiRequest.inputData.getBeanArrayInInput();
        // In a bulk add each bean is added on its own. A failing bean adds a failure message and
        // the rest go on.
        if (bulk != null) {
            List<JSONObject> added = new ArrayList<JSONObject>();
            for (int i = 0; i < bulk.length(); i++) {
                EntityMessages em = new EntityMessages();
                try {
                    // Each bean gets its own InputData with the bulk call's parameters.
                    InputData single = new InputData(bulk.getJSONObject(i), entity, (Long) null, false);
                    single.setParams(apiRequest.inputData.getParams());
                    // The bulk input's current bean is cleared before the swap, so the bulk input
                    // is not left holding a previous item's bean.
                    apiRequest.inputData.setCurrentBeanObject(null);
                    InputData bulkInput = apiRequest.inputData;
                    // The request's input is swapped for the single bean while it is added, and
                    // put back in finally, even on failure.
                    apiRequest.inputData = single;
                    try {
                        added.add(addEntity(apiRequest, em));
                    } finally {
                        apiRequest.inputData = bulkInput;
                    }
                } catch (Exception e) {
                    // The failure is logged, and the message records it for this bean alone.
                    logFailure(apiRequest, e);
                    em.addFailure(e);
                }
                er.addMessages(em);
            }
            // Only beans that were added appear in the data: 3 beans with the second failing give
            // 2 records and 3 messages.
            er.setData(added.toArray(new JSONObject[0]));
        } else {
            EntityMessages em = new EntityMessages();
            try {
                // A single bean's record is the response data. A failure leaves the data unset and
                // records the error.
                er.setData(addEntity(apiRequest, em));
            } catch (Exception e) {
                logFailure(apiRequest, e);
                em.addFailure(e);
            }
            er.addMessages(em);
        }
        // The same response object the handlers may have added warnings to becomes the request's
        // er.
        apiRequest.er = er;
    }

    /**
     * Adds one record: validation, authorisation, the listeners before the write, the rows
     * (convertToDO) written, sub-requests, history, the listeners after, then the record read back.
     */
    protected EntityBeanObject addEntity(APIRequest apiRequest, EntityMessages em) throws Exception {
        // a parent's one record of a child (a problem's root cause) is edited by a second add
        Field refField = apiRequest.navigationInfo == null ? null : apiRequest.navigationInfo.getRefField();
        // Applies only to a child held by a parent column that is a single record, not a
        // collection.
        if (refField != null && refField.isChildEntity() && !refField.isCollection() && refField.getParentColumn() != null) {
            // The entity's table is read for a row whose parent column equals the parent id from
            // the URL. getFirstValue gives null when there is none.
            Object existing = DataAccess.get(entity.getTableName(), new Criteria(Column.getColumn(entity.getTableName(), refField.getParentColumn()), apiRequest.navigationInfo.getParentId(), QueryConstants.EQUAL)).getFirstValue(entity.getTableName(), entity.getIdColumn());
            if (existing != null) {
                return editEntity(((Number) existing).longValue(), apiRequest, em);
            }
        }
        // An add with no input bean is refused with error 4012 naming the entity.
        EntityBeanObject newBean = apiRequest.inputData.getCurrentBeanObject();
        if (newBean == null) {
            throw new SDPAPIException(4012, entity.getName());
        }
        // Unknown and read-only keys are refused before anything is changed or filled.
        validateInputFields(newBean, EntityOperation.ADD, apiRequest);
        // Grouped fields the caller gave count as given before the system fields are filled and
        // the diff is taken.
        markGivenGroupFields(newBean);
        // Created and updated times and users are filled before the diff, so they appear in the
        // diff and in the listeners' event.
        fillSystemFields(newBean, apiRequest);
        DefaultEntityValidator validator = getValidator();
        // pre-processing first (it may create or default lookups), then the lookups' ids
        validator.validateAndPreProcess(null, newBean);
        // Lookups given by name or other fields get their ids here, so authorisation and
        // validation see resolved lookups.
        validator.checkAndFillRefEntityIDs(null, newBean, apiRequest);
        // Add is authorised after pre-processing, with the add roles and the new bean.
        AuthInfo info = getAuthInfo(apiRequest, EntityOperation.ADD);
        if (!apiRequest.requestPolicy.skipAuthorization && !isAuthorized(info, entity.getRoles("add"), newBean, apiRequest)) {
            throw new SDPAPIException(4002);
        }
        // Against no old bean, every field of the new bean counts as changed.
        Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(null, newBean);
        // Skipping basic validation also skips the validator's checks of the diff.
        if (!apiRequest.requestPolicy.skipBasicValidation && !validator.validate(diff, newBean, apiRequest)) {
            throw new SDPAPIException(4001);
        }
        // The event is built before the transaction, with the diff in stored form. Its new bean is
        // replaced after the write.
        final EntityEvent event = new EntityEvent(EventType.ADD, apiRequest, null, newBean, getStoredValueDiff(diff), em);
        // A one-element array carries the new id out of the lambda, which cannot assign a local
        // variable.
        final Long[] idHolder = new Long[1];
        runInTransaction(apiRequest, () -> {
            fireBeforeDBEvent(event);
            // convertToDO reads the current bean from the input data, which pre-processing may
            // have changed.
            DataObject dobj = convertToDO(apiRequest);
            handleHTMLContent(apiRequest.inputData.getCurrentBeanObject(), dobj, apiRequest);
            // the new record's id is taken before the write, so its history rows go with it
            DataAccess.fillGeneratedValues(dobj);
            // The generated id from the main table's row.
            Object idValue = dobj.getFirstValue(entity.getTableName(), entity.getIdColumn());
            // The generated value may come as a number or as text, and either becomes a Long.
            Long id = idValue instanceof Number ? ((Number) idValue).longValue() : Long.valueOf(idValue.toString());
            idHolder[0] = id;
            // The id is set on the input before history, sub-requests and listeners run, so they
            // all see the new record's id.
            apiRequest.inputData.setCurrentEntityID(id);
            EntityBeanObject current = apiRequest.inputData.getCurrentBeanObject();
            current.setId(id);
            if (entity.isHistoryNeeded()) {
                // History rows go into the record's DataObject (newdo), so the add below writes
                // them together with the record.
                addHistoryForOperation(id, "add", null, dobj, null, apiRequest.navigationInfo, null, current);
            }
            // The DataObject after the add, as written, is what the parent's history reads.
            dobj = DataAccess.add(dobj);
            // List fields are written after the record's rows, from the current bean. On add every
            // list field with a value counts.
            writeMultiRefFields(id, current, diff, true);
            // Sub-requests run in this transaction. A failed one throws and undoes the whole add
            // when this call opened the transaction.
            runSubRequests(apiRequest, id);
            if (apiRequest.navigationInfo != null) {
                // The parent records the child's add in its own history, with the ids along the
                // path.
                propagateHistoryToParent(id, "add", null, dobj, apiRequest.navigationInfo, null, current, getEntityIDMap(apiRequest.navigationInfo), null);
                // Adding an attachment under a request keeps the request's attachment flag
                // current.
                updateAttachmentFlagOfParent(apiRequest.navigationInfo);
            }
            // After-write listeners get the input bean filled with the record as stored.
            event.new_beanobj = withStoredValues(current, id);
            fireAfterDBEvent(event);
        });
        Long id = idHolder[0];
        em.setEntityId(id);
        // The saved record is read after the transaction has ended.
        return savedRecord(apiRequest, id, EntityOperation.ADD, diff, em);
    }

    /** The record as stored after an add or edit, transformed for the response and logged. */
    private EntityBeanObject savedRecord(APIRequest apiRequest, Long id, EntityOperation operation, Map<String, FieldDiff> diff, EntityMessages em) throws Exception {
        // a relation's id column is one of its lookups (a task dependency's is its parent task), so an added one is read back by them all
        EntityBeanObject saved = entity.isRelationEntity() && operation == EntityOperation.ADD ? convertToJSON(apiRequest, getRelationDO(getRelationCriteria(apiRequest.inputData.getCurrentBeanObject(), apiRequest.navigationInfo))) : get(id);
        // The saved record is transformed like a single get, without list info.
        getTransformer().transformEntityJSON(saved, null, new HashMap(), apiRequest.navigationInfo);
        // The system log is written from the transformed record and the JSON diff.
        populateSystemLog(saved, operation, diff);
        em.addSuccessMessage();
        return saved;
    }

    /** The sub-requests an add gathered (e.g. members with a project), each added under the new record. */
    protected void runSubRequests(APIRequest apiRequest, Long id) throws Exception {
        // Sub-requests run in the order they were gathered.
        for (APIRequest.SubApiRequest sub : apiRequest.getSubRequests()) {
            // Each sub-request is placed under the new record, through its parent field, below the
            // current path.
            sub.navigationInfo = new NavigationInfo(entity, id, sub.getParentField(), apiRequest.navigationInfo);
            // A sub-request never opens its own transaction, so its writes join this one.
            sub.beginNewTxn = false;
            sub.entity.getHandlerInstance().handleAPICall(sub);
            // A sub-request that failed makes the whole add fail with error 4001 naming the parent
            // field.
            if (sub.er != null && sub.er.getFinalStatus() == com.calvodex.sdpod.v3api.message.MessageType.FAILED) {
                throw new SDPAPIException(4001, sub.getParentField() == null ? null : sub.getParentField().getName());
            }
        }
    }

    /** Keys of the input that are no field of the entity, or not editable, are refused (4001). */
    protected void validateInputFields(EntityBeanObject bean, EntityOperation operation, APIRequest apiRequest) throws SDPAPIException {
        // Server-side and skip-validation requests may set any field. Only client input is
        // checked.
        if (apiRequest.requestPolicy.skipBasicValidation || !apiRequest.requestPolicy.fromClient) {
            return;
        }
        // Every top-level key of the bean must name a field of the entity.
        for (String key : bean.keySet()) {
            Field field = entity.getFieldByName(key);
            if (field == null) {
                throw new SDPAPIException(4001, key);
            }
            // "id" is accepted whatever its field's editability.
            if ("id".equals(key)) {
                continue;
            }
            // Read-only fields are refused, except holders of user-defined fields, child entities
            // and group holders, whose contents are checked elsewhere.
            if (!field.isEditable() && !field.isUDFFieldHolder() && !field.isChildEntity() && !field.isGroupHolder()) {
                throw new SDPAPIException(4001, key);
            }
            // Keys inside a group holder must name editable fields of that same group:
            // {"associated_templates": {"name": ...}} is refused with error 4001 naming "name"
            // unless name belongs to that group.
            if (field.isGroupHolder() && bean.optJSONObject(key) != null) {
                // a group holder takes only its own fields
                for (String subKey : bean.getJSONObject(key).keySet()) {
                    Field sub = entity.getFieldByName(subKey);
                    if (sub == null || !key.equals(sub.getGroupName()) || !sub.isEditable()) {
                        throw new SDPAPIException(4001, subKey);
                    }
                }
            }
        }
    }

    /** The rows of a new record: each field given stored in its table and column, linked to the parent. */
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        // The rows are built from the current input bean.
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        DataObject dobj = DataAccess.constructDataObject();
        // The main row is kept first in the map, so it goes into the DataObject before the joined
        // tables' rows.
        Row mainRow = new Row(entity.getTableName());
        Map<String, Row> rows = new LinkedHashMap<String, Row>();
        rows.put(entity.getTableName(), mainRow);
        // Fields are written in the entity's field order.
        for (Field field : entity.getFields()) {
            // Identifier fields get generated values, and child entities have rows of their own,
            // so neither is written here.
            if (field.isIdentifier() || field.isChildEntity()) {
                continue;
            }
            // Each user-defined value goes into its own table's row. An unknown key is refused
            // with error 4001 naming "holder.key".
            if (field.isUDFFieldHolder()) {
                JSONObject udfValues = bean.optJSONObject(field.getName());
                if (udfValues != null) {
                    Map<String, Field> udfs = getDynamicFields(field);
                    for (String key : udfValues.keySet()) {
                        Field udf = udfs.get(key);
                        if (udf == null) {
                            throw new SDPAPIException(4001, field.getName() + "." + key);
                        }
                        setValueInRow(getRowForTable(dobj, rows, mainRow, udf.getTableName()), udf, udfValues.get(key));
                    }
                }
                continue;
            }
            // Fields with no column have nothing to store.
            if (field.getColumnName() == null) {
                continue;
            }
            Object value = null;
            // A JSON null counts as given and is stored as null.
            boolean given = hasFieldValue(bean, field);
            if (given) {
                value = getFieldValue(bean, field);
            } else if (field.getDefinition().has("default")) {
                value = field.getDefinition().get("default");
                given = true;
            }
            // A value is set only when given or defaulted.
            if (given) {
                setValueInRow(getRowForTable(dobj, rows, mainRow, field.getTableName()), field, value);
            }
        }
        // The parent path from the URL, if any, decides the link written below.
        NavigationInfo navInfo = apiRequest.navigationInfo;
        // The link is written only when the path gives a parent id and a referring field with a
        // parent column.
        if (navInfo != null && navInfo.getParentId() != null && navInfo.getRefField() != null && navInfo.getRefField().getParentColumn() != null) {
            Field refField = navInfo.getRefField();
            Row parentRow;
            // A parent column in one of the entity's own tables goes into that table's row.
            if (entity.getAllTables().contains(refField.getParentTable())) {
                parentRow = getRowForTable(dobj, rows, mainRow, refField.getParentTable());
            } else {
                // a mapping table of parent and child ids
                parentRow = new Row(refField.getParentTable());
                // A mapping row gets the child's id from the main row and the parent's id below.
                parentRow.set(refField.getChildColumn(), mainRow.get(entity.getIdColumn()));
                rows.put(refField.getParentTable(), parentRow);
            }
            // The parent's id goes into the parent column.
            parentRow.set(refField.getParentColumn(), navInfo.getParentId());
            NavigationInfo grandInfo = navInfo.getGrandParentInfo();
            // Only when the handler asks for grandparent mapping (not by default) and the path has
            // a grandparent with an id.
            if (isGrandparentMappingNeeded(navInfo) && grandInfo.getParentEntity() != null && grandInfo.getParentId() != null) {
                // the grandparent's own link to records of this entity (e.g. a project's tasks, for a task under one of its milestones)
                for (Field grandField : grandInfo.getParentEntity().getFields()) {
                    if (grandField.isChildEntity() && grandField.getRefEntity() == entity && grandField.getParentColumn() != null && refField.getParentTable().equals(grandField.getParentTable())) {
                        parentRow.set(grandField.getParentColumn(), grandInfo.getParentId());
                    }
                }
            }
        }
        // a link table's row ties the record to the new row of another joined table (a user to his contact info)
        for (Map.Entry<String, String> e : entity.getLinkedColumns().entrySet()) {
            // A linked column's value is "table.column", and the value is copied from that table's
            // new row.
            String[] linked = e.getValue().split("\\.");
            // A link is written only when the named table has a new row in this add.
            if (rows.containsKey(linked[0])) {
                getRowForTable(dobj, rows, mainRow, e.getKey()).set(linked[1], rows.get(linked[0]).get(linked[1]));
            }
        }
        // a new row of a table kept per portal (the record's own, or a joined one such as a user's
        // PortalUsers row) belongs to the portal it is added in
        for (Row row : rows.values()) {
            // The table definition is looked up per row. Rows of tables without HELPDESKID are
            // left as they are.
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(row.getTableName());
            // A HELPDESKID the input already set is kept. Otherwise the helpdesk of the current
            // thread is used.
            if (tableDef != null && tableDef.getColumnDefinitionByName("HELPDESKID") != null && row.get("HELPDESKID") == null) {
                row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
            }
            // Rows go into the DataObject in the map's insertion order, main row first.
            dobj.addRow(row);
        }
        // Mapping rows from the hook are added last and get the main row's id value.
        addMappingRowsForSubEntity(navInfo, entity, dobj, mainRow.get(entity.getIdColumn()), EntityOperation.ADD);
        return dobj;
    }

    /**
     * At most one row per table. A row made once is reused for later fields of the same table.
     */
    private Row getRowForTable(DataObject dobj, Map<String, Row> rows, Row mainRow, String table) {
        Row row = rows.get(table);
        if (row == null) {
            row = new Row(table);
            String fk = entity.getJoinTables().get(table);
            // Only when the table is keyed by a foreign key and the main row has no id yet does
            // the record take its id from the new row.
            if (fk != null && mainRow.get(entity.getIdColumn()) == null) {
                // a record keyed by the row of a joined table (a site by its organisation) takes that row's new key
                mainRow.set(entity.getIdColumn(), row.get(fk));
            } else {
                // Otherwise the new row's key column, or the id column when no key is named, gets
                // the main row's id.
                row.set(fk == null ? entity.getIdColumn() : fk, mainRow.get(entity.getIdColumn()));
            }
            rows.put(table, row);
        }
        return row;
    }

    /**
     * The value is converted to its stored form before the row is touched.
     */
    protected void setValueInRow(Row row, Field field, Object jsonValue) throws Exception {
        Object value;
        try {
            value = getTransformer().getValueToStore(field, jsonValue);
        } catch (SDPAPIException e) {
            throw e;
        } catch (Exception e) {
            throw new SDPAPIException(4001, field.getName());
        }
        // Text longer than the field's maximum is refused: with a maximum of 100, a 101-character
        // value throws error 4001 naming the field.
        if (value instanceof String && field.getMaxLength() != null && ((String) value).length() > field.getMaxLength()) {
            throw new SDPAPIException(4001, field.getName());
        }
        row.set(field.getColumnName(), value);
    }

    /** Rows that tie a new sub-entity to its parent through a mapping table; none by default. */
    public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception {
    }

    /** HTML fields kept apart from their record (e.g. as files); stored in place by default. */
    protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj, APIRequest apiRequest) throws Exception {
    }

    protected void deleteHTMLContent(Long id, APIRequest apiRequest) throws Exception {
    }

    /**
     * A call's data is one record, or an array for several ids. Errors go into messages and are
     * never thrown.
     */
    public void edit(APIRequest apiRequest) {
        // the call's own response, with the handlers' warnings, as add's
        EntityOrRelationshipResponse er = apiRequest.er != null ? apiRequest.er : new EntityOrRelationshipResponse(entity.getName());
        // Ids come from the input, then the URL, then the ids parameter.
        Long[] ids = getInputIds(apiRequest);
        // Without ids, a single failure message with error 4007 is the whole response.
        if (ids.length == 0) {
            EntityMessages em = new EntityMessages();
            em.addFailure(new SDPAPIException(4007));
            er.addMessages(em);
        } else if (ids.length == 1) {
            EntityMessages em = new EntityMessages(ids[0]);
            try {
                er.setData(editEntity(ids[0], apiRequest, em));
            } catch (Exception e) {
                logFailure(apiRequest, e);
                em.addFailure(e);
            }
            er.addMessages(em);
        } else {
            // Several ids share one input, and each id is edited and reported on its own.
            List<JSONObject> edited = new ArrayList<JSONObject>();
            EntityBeanObject input = apiRequest.inputData.getCurrentBeanObject();
            for (Long id : ids) {
                EntityMessages em = new EntityMessages(id);
                try {
                    // Each edit gets a clone of the caller's input, because editEntity replaces
                    // the current bean with its merged bean and the next id must start from the
                    // input again.
                    apiRequest.inputData.setCurrentBeanObject(input == null ? null : (EntityBeanObject) input.clone());
                    edited.add(editEntity(id, apiRequest, em));
                } catch (Exception e) {
                    logFailure(apiRequest, e);
                    em.addFailure(e);
                }
                er.addMessages(em);
            }
            // Only records that were edited go into the data array.
            er.setData(edited.toArray(new JSONObject[0]));
        }
        apiRequest.er = er;
    }

    /**
     * Edits one record: the stored record merged with the input, validated and authorised against
     * the old record, the listeners before, the changed rows written (updateDOForEdit), history,
     * the listeners after, then the record read back.
     */
    protected EntityBeanObject editEntity(Long id, APIRequest apiRequest, EntityMessages em) throws Exception {
        // An id outside the scope or under another parent is refused with error 4007 before any
        // read.
        if (!isValidEntity(new Long[] { id })) {
            throw new SDPAPIException(4007);
        }
        // The id is set on the input first, because updateDOForEdit and the hooks read it from
        // there.
        apiRequest.inputData.setCurrentEntityID(id);
        EntityBeanObject input = apiRequest.inputData.getCurrentBeanObject();
        if (input == null) {
            throw new SDPAPIException(4012, entity.getName());
        }
        // The raw input is checked before it is merged, so read-only keys are refused even when
        // their values are unchanged.
        validateInputFields(input, EntityOperation.UPDATE, apiRequest);
        // The stored rows are read once. They serve as the old state for the diff and history, and
        // as the base of the update.
        final DataObject oldDO = getEntityDO(id);
        // The old bean includes attachments, like the one get(id) gives.
        EntityBeanObject oldBean = withAttachments(convertToJSON(apiRequest, oldDO), id);
        // The input's fields are merged over the stored record, so fields not given keep their
        // stored values.
        EntityBeanObject newBean = EntityBeanUtil.mergeBean(oldBean, input);
        markGivenGroupFields(newBean);
        // From here on the merged bean is the current bean that validation, updateDOForEdit and
        // the listeners read.
        apiRequest.inputData.setCurrentBeanObject(newBean);
        AuthInfo info = getAuthInfo(apiRequest, EntityOperation.UPDATE);
        // The old bean rides on the AuthInfo, which getAuthInfo also put on the request, and
        // updateDOForEdit reads it there.
        info.oldBean = oldBean;
        DefaultEntityValidator validator = getValidator();
        // Pre-processing and lookup filling see both old and new beans, so they can tell what
        // changed.
        validator.validateAndPreProcess(oldBean, newBean);
        validator.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
        // Edit is authorised with the edit roles and the merged bean, after pre-processing.
        if (!isAuthorized(info, entity.getRoles("edit"), newBean, apiRequest)) {
            throw new SDPAPIException(4002);
        }
        // The diff between old and merged beans drives validation and the listeners.
        Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
        if (!apiRequest.requestPolicy.skipBasicValidation && !validator.validate(diff, newBean, apiRequest)) {
            throw new SDPAPIException(4001);
        }
        // Before-write listeners get both beans and the stored-form diff. The new bean is replaced
        // after the write.
        final EntityEvent event = new EntityEvent(EventType.UPDATE, apiRequest, oldBean, newBean, getStoredValueDiff(diff), em);
        runInTransaction(apiRequest, () -> {
            fireBeforeDBEvent(event);
            // The update works on a clone, so oldDO keeps the old values for history and the
            // parent's diff.
            DataObject dobj = (DataObject) oldDO.clone();
            // Changed fields are written into the clone's rows, and the last-updated fields are
            // stamped when anything changed.
            updateDOForEdit(apiRequest, dobj);
            handleHTMLContent(apiRequest.inputData.getCurrentBeanObject(), dobj, apiRequest);
            // an edit made by a convenience operation (assign, close ...) is recorded under its name
            String operation = apiRequest.convenienceOperationName != null ? apiRequest.convenienceOperationName : "edit";
            // History rows go into the clone and are written with the update. An edit that changes
            // no column and no HTML field adds no history.
            if (entity.isHistoryNeeded()) {
                addHistoryForOperation(id, operation, null, dobj, oldDO, apiRequest.navigationInfo, oldBean, apiRequest.inputData.getCurrentBeanObject());
            }
            // The history rows added above are written by this same update.
            DataAccess.update(dobj);
            // read back as written before the listeners after the write, as on add (a handler that
            // keeps the record's DataObject, e.g. the request's, then holds the written one)
            EntityBeanObject written = get(id);
            // The list-field diff is computed again from the current bean, which listeners before
            // the write may have changed.
            writeMultiRefFields(id, apiRequest.inputData.getCurrentBeanObject(), EntityBeanUtil.getDiff(oldBean, apiRequest.inputData.getCurrentBeanObject()), false);
            if (apiRequest.navigationInfo != null) {
                // The parent's history gets the column diff, with HTML field changes added.
                List<FieldDiff> changes = getDiff(oldDO, dobj);
                getDiffForHtmlField(oldBean, oldDO, apiRequest.inputData.getCurrentBeanObject(), dobj, changes);
                propagateHistoryToParent(id, operation, null, dobj, apiRequest.navigationInfo, changes, oldBean, getEntityIDMap(apiRequest.navigationInfo), null);
            }
            // The after-write listeners' new bean is filled from the record as just written.
            event.new_beanobj = withStoredValues(event.new_beanobj, written);
            fireAfterDBEvent(event);
        });
        // The record is read back after the transaction, for the response and the system log.
        return savedRecord(apiRequest, id, EntityOperation.UPDATE, diff, em);
    }

    /** Writes the changed fields of the merged bean into the record's rows. */
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        // The merged bean set by editEntity.
        EntityBeanObject newBean = apiRequest.inputData.getCurrentBeanObject();
        // The old bean comes from the request's AuthInfo. Without it, every field of the new bean
        // counts as changed.
        EntityBeanObject oldBean = apiRequest.authInfo != null ? apiRequest.authInfo.oldBean : null;
        Long id = apiRequest.inputData.getCurrentEntityID();
        // Only fields whose value changed are written.
        Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
        for (String name : diff.keySet()) {
            Field field = entity.getFieldByName(name);
            // Identifiers and child entities are never updated through the record's rows.
            if (field == null || field.isIdentifier() || field.isChildEntity()) {
                continue;
            }
            // Every key of a changed holder of user-defined fields is written, not only the keys
            // that changed. Unknown keys are refused with error 4001.
            if (field.isUDFFieldHolder()) {
                JSONObject udfValues = newBean.optJSONObject(name);
                if (udfValues != null) {
                    Map<String, Field> udfs = getDynamicFields(field);
                    for (String key : udfValues.keySet()) {
                        Field udf = udfs.get(key);
                        if (udf == null) {
                            throw new SDPAPIException(4001, name + "." + key);
                        }
                        // A joined table with no row for the record gets a new row keyed by the
                        // id.
                        Row row = getRowForEdit(dobj, udf.getTableName(), id);
                        setValueInRow(row, udf, udfValues.get(key));
                        dobj.updateRow(row);
                    }
                }
                continue;
            }
            if (field.getColumnName() == null) {
                continue;
            }
            // The field's table row, created when it does not exist yet.
            Row row = getRowForEdit(dobj, field.getTableName(), id);
            setValueInRow(row, field, getFieldValue(newBean, field));
            dobj.updateRow(row);
        }
        // Last-updated fields are stamped only when something changed, so an edit that changes
        // nothing leaves them as they were.
        if (!diff.isEmpty()) {
            stampLastUpdated(dobj, id, diff, apiRequest);
        }
    }

    /**
     * Possible names of each system field. Every name the entity has is filled, not just the first
     * found.
     */
    private static final String[] CREATED_TIME_FIELDS = { "created_time", "created_date", "added_time" };
    private static final String[] CREATED_BY_FIELDS = { "created_by", "added_by" };
    private static final String[] UPDATED_TIME_FIELDS = { "last_updated_time", "updated_time", "updated_on" };
    private static final String[] UPDATED_BY_FIELDS = { "last_updated_by", "updated_by" };

    /** A new record gets its created (and last updated) time and user when the input has none. */
    protected void fillSystemFields(EntityBeanObject bean, APIRequest apiRequest) {
        // One timestamp for every time field, so created and updated times of a new record are
        // equal.
        long now = System.currentTimeMillis();
        // The request's user, else the logged-in user.
        Long userId = apiRequest.userId != null ? apiRequest.userId : APIContext.getLoggedInUserId();
        // Time fields the input already has keep the given value.
        for (String[] names : new String[][] { CREATED_TIME_FIELDS, UPDATED_TIME_FIELDS }) {
            for (String name : names) {
                if (entity.getFieldByName(name) != null && !bean.has(name)) {
                    bean.setDateTimeValue(name, now);
                }
            }
        }
        // Without a user, only the time fields are filled.
        if (userId == null) {
            return;
        }
        for (String[] names : new String[][] { CREATED_BY_FIELDS, UPDATED_BY_FIELDS }) {
            for (String name : names) {
                Field field = entity.getFieldByName(name);
                // User fields are filled only when they are lookups. The bean gets a temporary
                // object for the user's id.
                if (field != null && field.getRefEntity() != null && !bean.has(name)) {
                    bean.put(name, EntityBeanUtil.getTempObject(field.getRefEntity(), userId));
                }
            }
        }
    }

    /** An edited record's last updated time and user, written with its changed rows. */
    private void stampLastUpdated(DataObject dobj, Long id, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
        // The same user as for adds: the request's, else the logged-in one.
        Long userId = apiRequest.userId != null ? apiRequest.userId : APIContext.getLoggedInUserId();
        for (String[] names : new String[][] { UPDATED_TIME_FIELDS, UPDATED_BY_FIELDS }) {
            // The user-field names are told from the time-field names by which array the loop is
            // on.
            boolean byUser = names == UPDATED_BY_FIELDS;
            for (String name : names) {
                Field field = entity.getFieldByName(name);
                // A field the caller changed in this edit keeps the caller's value. User fields
                // are skipped when no user is known.
                if (field == null || field.getColumnName() == null || diff.containsKey(name) || (byUser && userId == null)) {
                    continue;
                }
                Row row = getRowForEdit(dobj, field.getTableName(), id);
                // The time is stored as a Long of milliseconds, and the user as the user's id.
                row.set(field.getColumnName(), byUser ? userId : Long.valueOf(System.currentTimeMillis()));
                dobj.updateRow(row);
            }
        }
    }

    /**
     * The first row of the table in the record's DataObject.
     */
    private Row getRowForEdit(DataObject dobj, String table, Long id) throws Exception {
        Row row = dobj.getRow(table);
        // A table without a row gets a new one keyed by the record id and added to the DataObject.
        if (row == null) {
            row = new Row(table);
            String fk = entity.getJoinTables().get(table);
            row.set(fk == null ? entity.getIdColumn() : fk, id);
            dobj.addRow(row);
        }
        return row;
    }

    /**
     * Each id is deleted and reported on its own, and a failure does not stop the others.
     */
    public APIResult delete(APIRequest apiRequest) {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
        Long[] ids = getInputIds(apiRequest);
        // A relation entity without ids is named by the lookups of its input bean.
        if (ids.length == 0 && entity.isRelationEntity() && apiRequest.inputData != null && apiRequest.inputData.getCurrentBeanObject() != null) {
            // a relation (e.g. of a parent and a child task) is named by its lookups, not by an id
            EntityMessages em = new EntityMessages();
            try {
                deleteRelation(apiRequest, em);
                em.addSuccessMessage();
            } catch (Exception e) {
                logFailure(apiRequest, e);
                em.addFailure(e);
            }
            er.addMessages(em);
            apiRequest.er = er;
            return new APIResult(er);
        }
        // No ids gives one failure message with error 4007, and the loop below does nothing.
        if (ids.length == 0) {
            EntityMessages em = new EntityMessages();
            em.addFailure(new SDPAPIException(4007));
            er.addMessages(em);
        }
        for (Long id : ids) {
            EntityMessages em = new EntityMessages(id);
            try {
                deleteEntity(id, apiRequest, em);
                em.addSuccessMessage();
            } catch (Exception e) {
                logFailure(apiRequest, e);
                em.addFailure(e);
            }
            er.addMessages(em);
        }
        apiRequest.er = er;
        return new APIResult(er);
    }

    /**
     * An invalid id is refused with error 4007 before anything is read.
     */
    protected void deleteEntity(Long id, APIRequest apiRequest, EntityMessages em) throws Exception {
        if (!isValidEntity(new Long[] { id })) {
            throw new SDPAPIException(4007);
        }
        // The id is set on the input for handleDelete and the hooks.
        apiRequest.inputData.setCurrentEntityID(id);
        DataObject entityDO = getEntityDO(id);
        // The record as it was, for authorisation, listeners, history and the system log.
        EntityBeanObject oldBean = convertToJSON(apiRequest, entityDO);
        AuthInfo info = getAuthInfo(apiRequest, EntityOperation.DELETE);
        info.oldBean = oldBean;
        // Delete is authorised with the delete roles and the stored record.
        if (!isAuthorized(info, entity.getRoles("delete"), oldBean, apiRequest)) {
            throw new SDPAPIException(4002);
        }
        // a deleted record's new bean is the record as it was (listeners compare owners on it)
        EntityEvent event = new EntityEvent(EventType.DELETE, apiRequest, oldBean, oldBean, new HashMap<String, FieldDiff>(), em);
        // The rows are deleted and the listeners run inside one transaction when this call opens
        // it.
        runInTransaction(apiRequest, () -> {
            // Before-write listeners see the record while its rows still exist.
            fireBeforeDBEvent(event);
            // List-field mapping rows go first, before the record's own rows.
            deleteMultiRefRows(id);
            // Joined tables first, then the record's row.
            handleDelete(entityDO, apiRequest, oldBean);
            deleteHTMLContent(id, apiRequest);
            // Only a delete under a parent path writes parent history or updates the parent's
            // flags.
            if (apiRequest.navigationInfo != null) {
                // a child kept in its parent's history (a problem's root cause) records its delete there, as its add and edit
                Entity parent = apiRequest.navigationInfo.getParentEntity();
                // The child writes its own delete history only when it shares its history table
                // with the parent.
                if (entity.isHistoryNeeded() && parent != null && entity.getHistoryTable().equals(parent.getHistoryTable())) {
                    DataObject historyDO = DataAccess.constructDataObject();
                    // With no old DataObject, no diff is computed for this row.
                    addHistoryForOperation(id, "delete", null, historyDO, null, apiRequest.navigationInfo, oldBean, oldBean);
                    DataAccess.add(historyDO);
                }
                // The parent's history records the child's delete with the child's old bean.
                propagateHistoryToParent(id, "delete", null, entityDO, apiRequest.navigationInfo, null, oldBean, getEntityIDMap(apiRequest.navigationInfo), null);
                updateAttachmentFlagOfParent(apiRequest.navigationInfo);
            }
            // After-write listeners run once the rows are gone, still inside the transaction.
            fireAfterDBEvent(event);
        });
        // The system log is written after the transaction, from the old bean.
        populateSystemLog(oldBean, EntityOperation.DELETE, null);
    }

    /**
     * The criteria of the one row of a relation entity that the lookups of the input name; the lookup that
     * the URL's parent fills (a problem's under /problems/{id}/) takes the parent's id, as convertToDO writes it.
     */
    protected Criteria getRelationCriteria(EntityBeanObject input, NavigationInfo navInfo) throws Exception {
        // The referring field of the URL's parent path, used only when the path gives a parent id.
        Field refField = navInfo == null || navInfo.getParentId() == null ? null : navInfo.getRefField();
        Criteria criteria = null;
        // Only lookups stored in the entity's main table name a relation row.
        for (Field field : entity.getFields()) {
            if (field.getRefEntity() == null || field.getColumnName() == null || !entity.getTableName().equals(field.getTableName())) {
                continue;
            }
            JSONObject ref = input.optJSONObject(field.getName());
            // The lookup the URL's parent fills is the one stored in the referring field's parent
            // table and column.
            boolean fromParent = refField != null && field.getColumnName().equals(refField.getParentColumn()) && field.getTableName().equals(refField.getParentTable());
            // That lookup takes the parent id from the path. Every other lookup takes the "id" of
            // its input object.
            Object refId = fromParent ? navInfo.getParentId() : ref == null ? null : ref.opt("id");
            // A lookup without an id is refused with error 4012 naming the field.
            if (refId == null) {
                throw new SDPAPIException(4012, field.getName());
            }
            Criteria fieldCriteria = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), Long.valueOf(refId.toString()), QueryConstants.EQUAL);
            criteria = criteria == null ? fieldCriteria : criteria.and(fieldCriteria);
        }
        // An entity with no such lookups cannot name a row, and is refused with error 4007.
        if (criteria == null) {
            throw new SDPAPIException(4007);
        }
        return criteria;
    }

    /** The rows of a relation entity that the criteria name. */
    protected DataObject getRelationDO(Criteria criteria) throws Exception {
        // Every table of the relation is read whole, for the rows the criteria match.
        SelectQuery query = getSelectQueryWithoutSelectColumns();
        for (String table : entity.getAllTables()) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.setCriteria(criteria);
        return DataAccess.get(query);
    }

    /** Deletes the one row of a relation entity that the lookups of the input name. */
    protected void deleteRelation(APIRequest apiRequest, EntityMessages em) throws Exception {
        // The criteria come from the input's lookups and the path.
        Criteria criteria = getRelationCriteria(apiRequest.inputData.getCurrentBeanObject(), apiRequest.navigationInfo);
        // No matching row is refused with error 4007.
        final DataObject entityDO = getRelationDO(criteria);
        if (entityDO.isEmpty()) {
            throw new SDPAPIException(4007);
        }
        // The id of the first matching row, used for history and the messages.
        final Long id = (Long) entityDO.getFirstValue(entity.getTableName(), entity.getIdColumn());
        apiRequest.inputData.setCurrentEntityID(id);
        final EntityBeanObject oldBean = convertToJSON(apiRequest, entityDO);
        AuthInfo info = getAuthInfo(apiRequest, EntityOperation.DELETE);
        info.oldBean = oldBean;
        if (!isAuthorized(info, entity.getRoles("delete"), oldBean, apiRequest)) {
            throw new SDPAPIException(4002);
        }
        // The delete event carries the old bean and no new bean.
        EntityEvent event = new EntityEvent(EventType.DELETE, apiRequest, oldBean, null, new HashMap<String, FieldDiff>(), em);
        final Criteria rowCriteria = criteria;
        runInTransaction(apiRequest, () -> {
            fireBeforeDBEvent(event);
            // Every row matching the lookups is deleted at once.
            DataAccess.delete(rowCriteria);
            if (apiRequest.navigationInfo != null) {
                propagateHistoryToParent(id, "delete", null, entityDO, apiRequest.navigationInfo, null, oldBean, getEntityIDMap(apiRequest.navigationInfo), null);
            }
            fireAfterDBEvent(event);
        });
        // The system log is written after the transaction, from the old bean.
        populateSystemLog(oldBean, EntityOperation.DELETE, null);
    }

    /** Deletes the record's rows: joined tables first, then its own row. */
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        // The id was set on the input by deleteEntity.
        Long id = apiRequest.inputData.getCurrentEntityID();
        for (Map.Entry<String, String> e : entity.getJoinTables().entrySet()) {
            // Tables the entity marks read-only keep their rows.
            if (!entity.isReadOnlyTable(e.getKey())) {
                DataAccess.delete(new Criteria(Column.getColumn(e.getKey(), e.getValue()), id, QueryConstants.EQUAL));
            }
        }
        // The record's own row is deleted last.
        DataAccess.delete(getIdCriteria(id));
    }

    // ------------------------------------------------------------------ trash

    protected boolean isTrashable() {
        // Trash support is off by default: the trash operations refuse with error 4007, and the
        // list adds no trash criteria.
        return false;
    }

    protected boolean isTrashedInstance(EntityBeanObject ebo) {
        return false;
    }

    public String getTrashFilterName() {
        return "trash";
    }

    /** With excludeTrashCriteria the records not in trash, else those in trash. */
    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
        // The default trash filter criteria are null, so the trash view is not narrowed unless a
        // handler says how.
        return excludeTrashCriteria ? null : getCriteriaForTrashFilter();
    }

    protected Criteria getCriteriaForTrashFilter() {
        return null;
    }

    protected void moveToTrash(APIRequest request) {
        trashOrRestore(request, true);
    }

    protected void restoreFromTrash(APIRequest request) {
        trashOrRestore(request, false);
    }

    /**
     * Each id is checked on its own first, and the ids that pass are handed to handleTrash
     * together.
     */
    private void trashOrRestore(APIRequest request, boolean moveToTrash) {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
        Map<Long, Pair<EntityBeanObject, DataObject>> entityData = new LinkedHashMap<Long, Pair<EntityBeanObject, DataObject>>();
        Map<Long, EntityMessages> messages = new LinkedHashMap<Long, EntityMessages>();
        // Ids come in input order, and messages keep that order.
        for (Long id : getInputIds(request)) {
            EntityMessages em = new EntityMessages(id);
            messages.put(id, em);
            try {
                // An invalid id is refused with error 4007.
                if (!isValidEntity(new Long[] { id })) {
                    throw new SDPAPIException(4007);
                }
                DataObject dobj = getEntityDO(id);
                EntityBeanObject bean = convertToJSON(request, dobj);
                // Moving to or from the trash is authorised as a delete.
                AuthInfo info = getAuthInfo(request, EntityOperation.DELETE);
                info.oldBean = bean;
                if (!isAuthorized(info, entity.getRoles("delete"), bean, request)) {
                    throw new SDPAPIException(4002);
                }
                // A record already in the target state is refused with error 4001 naming id:
                // moving a trashed record to the trash fails.
                if (isTrashedInstance(bean) == moveToTrash) {
                    throw new SDPAPIException(4001, "id");
                }
                // The record's bean and DataObject are passed on, keyed by id.
                entityData.put(id, Pair.of(bean, dobj));
            } catch (Exception e) {
                logFailure(request, e);
                em.addFailure(e);
            }
        }
        // One failure of handleTrash is recorded on every id that reached it.
        try {
            if (!entityData.isEmpty()) {
                handleTrash(entityData, messages, request, moveToTrash);
            }
        } catch (Exception e) {
            logFailure(request, e);
            for (Long id : entityData.keySet()) {
                messages.get(id).addFailure(e);
            }
        }
        // An id with no message yet succeeded, so it gets a success message.
        for (EntityMessages em : messages.values()) {
            if (em.getMessages().isEmpty()) {
                em.addSuccessMessage();
            }
            er.addMessages(em);
        }
        request.er = er;
    }

    /** The trash move itself; entities that keep a trash mark in their rows do it here. */
    protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entitymesages, APIRequest apiRequest, boolean moveToTrash) throws Exception {
    }

    // ------------------------------------------------------------------ upload

    /**
     * upload: each file of the multipart call becomes an attachment, added under the record's
     * attachments field (/{plural}/{id}/upload) as the upload's own add; with no record the
     * attachments are added alone, for an add to name them.
     */
    protected APIResult upload(APIRequest apiRequest) throws Exception {
        // The record id from the URL. Without one the files are added on their own.
        Long id = apiRequest.entityId;
        Field field = entity.getFieldByName("attachments");
        // Only an entity with a child-entity field named "attachments" takes uploads. Others
        // refuse with error 4007.
        if (field == null || !field.isChildEntity()) {
            throw new SDPAPIException(4007);
        }
        // Uploading under a record is authorised as an edit of it, and uploading alone as an add.
        EntityOperation operation = id == null ? EntityOperation.ADD : EntityOperation.UPDATE;
        // The record is read in full for the check, so an unknown id fails there.
        if (!isAuthorized(getAuthInfo(apiRequest, operation), entity.getRoles(operation.getName()), id == null ? null : get(id), apiRequest)) {
            throw new SDPAPIException(4002);
        }
        JSONArray files = new JSONArray();
        // A request that is not multipart has no parts to read, and adds an empty list.
        String contentType = apiRequest.httpRequest == null ? null : apiRequest.httpRequest.getContentType();
        for (Part part : contentType != null && contentType.startsWith("multipart/") ? apiRequest.httpRequest.getParts() : new ArrayList<Part>()) {
            // Parts without a file name are form fields, not files.
            if (part.getSubmittedFileName() == null) {
                continue;
            }
            // Any path the client sent is dropped, keeping only the file's own name.
            String name = new File(part.getSubmittedFileName()).getName();
            // with no record yet the file waits in the user's upload folder, as the other uploads do
            File file = id == null ? new File(AttachmentUtil.getInstance().getTemporaryPath("upload", apiRequest.userId, name))
                    : new File(AttachmentUtil.getInstance().getEntityFolder(entity.getName(), id), System.currentTimeMillis() + "_" + name);
            // The folder is created when it is absent, before the part is written.
            file.getParentFile().mkdirs();
            part.write(file.getAbsolutePath());
            // Each file becomes one attachment bean: name, size, stored path and the uploading
            // user.
            files.put(new JSONObject().put("name", name).put("size", part.getSize()).put("file_path", AttachmentUtil.getInstance().getStoredPath(file))
                    .put("attached_by", new JSONObject().put("id", apiRequest.userId)));
        }
        // the add is made as the upload (its name kept, in the API context) for the parent's history
        Entity attachment = field.getRefEntity();
        // The attachments are added in bulk, under the record's attachments field when there is a
        // record.
        APIRequest addRequest = APIRequest.getInstance(new InputData(files, attachment, null), id == null ? null : new NavigationInfo(entity, id, field, apiRequest.navigationInfo), true, EntityOperation.ADD);
        // The add keeps the upload's convenience name, so the parent's history names it.
        addRequest.convenienceOperationName = apiRequest.convenienceOperationName;
        // The add's request is put in the API context, so get and isValidEntity inside the add
        // read its navigation.
        APIContext.setAPIrequest(addRequest);
        try {
            ((DefaultEntityHandler) attachment.getHandlerInstance()).add(addRequest);
        } finally {
            // The add's request is removed from the context even when the add fails.
            APIContext.removeAPIRequest();
        }
        // The add's response, one message per file, is the upload's response.
        apiRequest.er = addRequest.er;
        return new APIResult(addRequest.er);
    }

    /** A request's "has attachment" flag follows its attachments (its transformer shows them only while it is set), after one is added or deleted under it. */
    private void updateAttachmentFlagOfParent(NavigationInfo navInfo) throws Exception {
        // Only attachments added or deleted directly under a request trigger the flag update.
        if (navInfo.getParentId() != null && navInfo.getParentEntity() != null && "request".equals(navInfo.getParentEntity().getName()) && navInfo.getRefField() != null && "attachments".equals(navInfo.getRefField().getName())) {
            HdAttachmentUtil.getInstance().updateWOAttachments(navInfo.getParentId());
        }
    }

    // ------------------------------------------------------------------ metainfo

    /** The entity's fields as the client may use them: type, lookups, whether mandatory or read-only. */
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        // metainfo gives the entity's name, its plural and a map of its fields.
        JSONObject metaInfo = new JSONObject();
        metaInfo.put("name", entity.getName());
        metaInfo.put("plural_name", entity.getPluralName());
        JSONObject fields = new JSONObject();
        InputData inputData = apiRequest.inputData;
        for (Field field : entity.getFields()) {
            // Internal fields and grouped fields are left out at the top level. Grouped fields
            // appear under their holder.
            if (field.isInternal() || field.getGroupName() != null || !includeFieldInMetainfo(field, inputData, apiRequest.navigationInfo)) {
                continue;
            }
            JSONObject fieldInfo = getFieldMetaInfo(field, true, apiRequest);
            // A group holder lists its non-internal fields under "fields".
            if (field.isGroupHolder()) {
                JSONObject subFields = new JSONObject();
                for (Field sub : entity.getFields()) {
                    if (field.getName().equals(sub.getGroupName()) && !sub.isInternal()) {
                        subFields.put(sub.getName(), getFieldMetaInfo(sub, true, apiRequest));
                    }
                }
                fieldInfo.put("fields", subFields);
            }
            fields.put(field.getName(), fieldInfo);
            // The dynamic fields of a holder of user-defined fields follow it at the top level,
            // without sub-fields.
            if (field.isUDFFieldHolder()) {
                for (Field udf : getDynamicFields(field).values()) {
                    if (includeFieldInMetainfo(udf, inputData, apiRequest.navigationInfo)) {
                        fields.put(udf.getName(), getFieldMetaInfo(udf, false, apiRequest));
                    }
                }
            }
        }
        metaInfo.put("fields", fields);
        return metaInfo;
    }

    protected JSONObject getFieldMetaInfo(Field field, boolean includeSubFields, APIRequest apiRequest) throws Exception {
        JSONObject finfo = new JSONObject();
        finfo.put("name", field.getName());
        // The display key is translated. When the translation returns the key itself, the field's
        // display value is used.
        finfo.put("display_name", SDPAPIUtil.getI18NString(field.getDisplayKey()).equals(field.getDisplayKey()) ? field.getDisplayValue() : SDPAPIUtil.getI18NString(field.getDisplayKey()));
        // A lookup's type is the referred entity's name. Other types are the type name in lower
        // case: DATETIME gives "datetime".
        finfo.put("type", field.getRefEntityName() != null ? field.getRefEntityName() : field.getFieldType().name().toLowerCase());
        finfo.put("mandatory", field.isMandatory());
        finfo.put("read_only", !field.isEditable());
        // Fields with a column are searchable and sortable, except collections, which are not
        // sortable.
        finfo.put("searchable", field.getColumnName() != null);
        finfo.put("sortable", field.getColumnName() != null && !field.isCollection());
        if (field.isCollection()) {
            finfo.put("array", true);
        }
        Entity refEntity = field.getRefEntity();
        // A lookup lists the partial fields of the entity it refers to, unless it refers to this
        // same entity or is a child entity.
        if (includeSubFields && refEntity != null && refEntity != entity && !field.isChildEntity()) {
            JSONObject subFields = new JSONObject();
            for (Field child : refEntity.getFields()) {
                // Each sub-field shows only its type.
                if (child.isPartialField() && includeChildFields(field, child, apiRequest.inputData)) {
                    subFields.put(child.getName(), new JSONObject().put("type", child.getRefEntityName() != null ? child.getRefEntityName() : child.getFieldType().name().toLowerCase()));
                }
            }
            finfo.put("fields", subFields);
        }
        // Lookups that are not child entities get the URL of their allowed values.
        if (refEntity != null && !field.isChildEntity()) {
            // where the lookup's values are read: {path}/{field}/allowed_values
            NavigationInfo nav = apiRequest.navigationInfo;
            // Under a parent, the path is the parent path plus the referring field. Otherwise it
            // is the entity's own path: field "status" on path P gives
            // "/api/v3P/status/allowed_values".
            String path = nav == null || nav.getRefField() == null ? entity.getPath() : nav.getPath() + "/" + nav.getRefField().getName();
            finfo.put("href", "/api/v3" + path + "/" + field.getName() + "/allowed_values");
        }
        // Custom attributes are put last, so they override any key set above.
        JSONObject custom = getCustomAttibutesForField(field, includeSubFields, apiRequest);
        if (custom != null) {
            for (String key : custom.keySet()) {
                finfo.put(key, custom.get(key));
            }
        }
        return finfo;
    }

    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        return true;
    }

    protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
        return true;
    }

    /** Attributes an entity adds to a field's metainfo; none by default. */
    protected JSONObject getCustomAttibutesForField(Field f, boolean includeSubFields, APIRequest apiRequest) {
        return new JSONObject();
    }

    /** Tables whose change invalidates the cached metainfo of the module. */
    protected List<String> getTableListForMetaInfoCache(String module) {
        // A copy of the entity's tables, so the caller may change the list.
        return new ArrayList<String>(entity.getAllTables());
    }

    /** Fields of a record the caller may not edit; none by default. */
    protected JSONArray getNonEditableFields(Long eid, EntityBeanObject bean, String oper) {
        return new JSONArray();
    }

    /** The operations the caller may make on a record (_links); edit and delete by default. */
    protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
        // Path P with id 5 gives edit (PUT P/5) and delete (DELETE P/5). Without an id it gives
        // add (POST P).
        JSONArray links = new JSONArray();
        String href = entity.getPath() + (eid == null ? "" : "/" + eid);
        if (eid != null) {
            links.put(new JSONObject().put("name", "edit").put("href", href).put("method", "PUT"));
            links.put(new JSONObject().put("name", "delete").put("href", href).put("method", "DELETE"));
        } else {
            links.put(new JSONObject().put("name", "add").put("href", href).put("method", "POST"));
        }
        return links;
    }

    // ------------------------------------------------------------------ allowed values

    /**
     * allowed_values: the records of this entity a field of another entity may take, e.g.
     * GET /requests/status/allowed_values; allowed_values_for_fields: the allowed values of the
     * listed fields of this entity.
     */
    protected APIResult getAllowedValuesResult(DefaultOperations op, APIRequest apiRequest) throws Exception {
        // Paging and search for the values come from the request's list_info.
        ListInfo listInfo = getListInfo(apiRequest);
        AllowedValues av = new AllowedValues(entity.getName());
        EntityMessages em = new EntityMessages();
        // allowed_values is reached under a parent's field: /{parent}/{field}/allowed_values.
        if (op == DefaultOperations.ALLOWED_VALUES) {
            NavigationInfo navInfo = apiRequest.navigationInfo;
            // Without a parent field the call is refused with error 4007.
            if (navInfo == null || navInfo.getRefField() == null || navInfo.getParentEntity() == null) {
                throw new SDPAPIException(4007);
            }
            Field referringField = navInfo.getRefField();
            // The field must refer to this entity or to an entity related by descent, either way.
            // Otherwise error 4007.
            if (referringField.getRefEntity() == null || !entity.isDescendantOf(referringField.getRefEntity()) && !referringField.getRefEntity().isDescendantOf(entity)) {
                throw new SDPAPIException(4007);
            }
            AuthInfo info = getAuthInfo(apiRequest, EntityOperation.GET);
            // The AuthInfo names the allowed_values operation and the field, so an overriding
            // isAuthorized can answer per field.
            info.operationName = DefaultOperations.ALLOWED_VALUES.getURLName();
            info.referringField = referringField;
            // The referring entity is the one checked.
            info.originalEntity = navInfo.getParentEntity();
            // the referring record is authorised as under its own parent (e.g. a worklog's request)
            info.parentInfo = navInfo.getGrandParentInfo();
            // The parent's handler must be a DefaultEntityHandler.
            DefaultEntityHandler referringHandler = (DefaultEntityHandler) navInfo.getParentEntity().getHandlerInstance();
            // No roles are passed, so the check runs the parent chain and any override only.
            if (!apiRequest.requestPolicy.skipAuthorization && !referringHandler.isAuthorized(info, null, null, apiRequest)) {
                throw new SDPAPIException(4002);
            }
            // A draft of the referring record may be given in the input under its entity's name.
            // The criteria may read it.
            JSONObject referringJSON = apiRequest.inputData.getInputJSON().optJSONObject(navInfo.getParentEntity().getName());
            // Values are read with the referring record's id from the path, if any.
            Pair<JSONArray, Boolean> values = getAllowedValues(navInfo.getParentEntity(), referringField, navInfo.getParentId(), referringJSON, listInfo, apiRequest);
            // keyed by the field asked about, e.g. {"status": [...]} for /requests/status/allowed_values
            av.addAllowedValues(referringField.getName(), values.getLeft());
            // has_more_rows comes from the extra row read.
            av.setListInfo(listInfo, values.getRight());
        } else {
            // allowed_values_for_fields takes a "fields" list. Without one it offers every
            // editable lookup of the entity.
            JSONArray fieldNames = apiRequest.inputData.getInputJSON().optJSONArray("fields");
            if (fieldNames == null) {
                // no fields asked: those the entity offers (getFieldListToGenerateAllowedValues)
                fieldNames = new JSONArray();
                for (Field field : getFieldListToGenerateAllowedValues(apiRequest.inputData.getCurrentBeanObject(), apiRequest.entityId)) {
                    fieldNames.put(field.getName());
                }
            }
            EntityBeanObject thisEntityJSON = apiRequest.inputData.getCurrentBeanObject();
            // Each field's values are read from the entity it refers to.
            for (int i = 0; i < fieldNames.length(); i++) {
                String name = fieldNames.getString(i);
                Field field = entity.getFieldByName(name);
                // Unknown fields and fields that are not lookups are refused with error 4001
                // naming the field.
                if (field == null || field.getRefEntity() == null) {
                    throw new SDPAPIException(4001, name);
                }
                AllowedValues fieldValues = fillAllowedValueForField(apiRequest.inputData, apiRequest.entityId, entity, field, av, thisEntityJSON);
                // Each field's values are copied into the one response, keyed by field.
                av.addAllowedValues(name, fieldValues.getAllowedValuesAsJSON().optJSONArray(name));
            }
        }
        em.addSuccessMessage();
        av.addMessages(em);
        apiRequest.er = av;
        return new APIResult(av);
    }

    /** The allowed values of one lookup field of this entity. */
    protected AllowedValues fillAllowedValueForField(InputData inputData, Long id, Entity entity, Field field, EntityOrRelationshipResponse er, EntityBeanObject thisEntityJSON) throws SDPAPIException {
        // A response of its own for the one field.
        AllowedValues av = new AllowedValues(entity.getName());
        try {
            Entity refEntity = field.getRefEntity();
            DefaultEntityHandler refHandler = (DefaultEntityHandler) refEntity.getHandlerInstance();
            // Default paging through a new ListInfo, with the request in the API context.
            Pair<JSONArray, Boolean> values = refHandler.getAllowedValues(entity, field, id, thisEntityJSON, new ListInfo(), APIContext.getAPIRequest());
            av.addAllowedValues(field.getName(), values.getLeft());
        } catch (SDPAPIException e) {
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot read allowed values of " + field, e);
            throw new SDPAPIException(4004);
        }
        return av;
    }

    /** The records of this entity the field may take, with whether more rows follow. */
    protected Pair<JSONArray, Boolean> getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject referringJSON, ListInfo listInfo, APIRequest apiRequest) throws Exception {
        // The referring record's stored values, so the criteria can keep a current value that is
        // no longer offered.
        ArrayList<Long> currentValueInDB = getCurrentValuesInDB(referringEntity, referringField, referringEntityId);
        // A single draft of the referring record, wrapped as a one-element array for the criteria
        // hooks.
        JSONArray thisEntityData = referringJSON == null ? null : new JSONArray().put(referringJSON);
        // Building the criteria also fills this thread's list of joins, which must be taken just
        // below.
        Criteria crit = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, apiRequest);
        SelectQuery query = getSelectQueryWithoutSelectColumns();
        // The joins are added right after the criteria, and the thread's list is cleared at the
        // same time.
        addAllowedValuesJoins(query);
        // Every table of the entity is selected, so the partial fields can be read from the rows.
        addSelectColumnsToSelectQuery(query, listInfo);
        crit = andCriteria(crit, getSearchCriteria(listInfo, query));
        query.setCriteria(crit);
        // The entity scope applies to the values too.
        applyEntityScope(query);
        handleSortField(listInfo, query);
        // Without a sort from list_info, values are sorted by "name" ascending when the entity has
        // a stored name field.
        if (query.getSortColumns() == null || query.getSortColumns().isEmpty()) {
            Field nameField = entity.getFieldByName("name");
            if (nameField != null && nameField.getColumnName() != null) {
                query.addSortColumn(new SortColumn(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), true));
            }
        }
        // The page is capped by the entity's maximum, and one row more is read to tell has_more.
        int rowCount = Math.min(listInfo.getRowCount(), entity.getMaxRowCount());
        query.setRange(new Range(listInfo.getStartIndex(), rowCount + 1));
        DataObject dobj = DataAccess.get(query);
        JSONArray values = new JSONArray();
        // Only the named fields that exist on the entity are built into each value.
        String[] fieldNames = getFieldsForAllowedValues();
        List<Field> fields = new ArrayList<Field>();
        for (String name : fieldNames) {
            Field f = entity.getFieldByName(name);
            if (f != null) {
                fields.add(f);
            }
        }
        // a handler's own getPartialData(Long) (e.g. a subcategory's category with its name) gives the fields it shares with each value
        Class<?> partialDataClass = getClass().getMethod("getPartialData", Long.class).getDeclaringClass();
        // Handlers whose getPartialData(Long) is this class's or CachedEntityHandler's give
        // nothing more.
        boolean hasOwnPartialData = partialDataClass != DefaultEntityHandler.class && partialDataClass != CachedEntityHandler.class;
        if (dobj.containsTable(entity.getTableName())) {
            Iterator rows = dobj.getRows(entity.getTableName());
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // Each value is built from its own rows, cut out of the shared DataObject.
                EntityBeanObject value = buildPartialObject(getDataObjectOfId(dobj, row.get(entity.getIdColumn())), fields);
                // A handler with its own partial data costs one more read per value.
                JSONObject own = hasOwnPartialData ? getPartialData(value.getId()) : new JSONObject();
                // Only keys the value already has are replaced, so the handler's data can change
                // those fields but not add new ones.
                for (String key : own.keySet()) {
                    if (value.has(key)) {
                        value.put(key, own.get(key));
                    }
                }
                values.put(value);
            }
        }
        // With rowCount 10 and 11 values, has_more is true and the last value is dropped.
        boolean hasMore = values.length() > rowCount;
        if (hasMore) {
            values.remove(values.length() - 1);
        }
        return Pair.of(values, hasMore);
    }

    /**
     * Empty when there is no referring record or its field has no column.
     */
    private ArrayList<Long> getCurrentValuesInDB(Entity referringEntity, Field referringField, Long referringEntityId) {
        ArrayList<Long> current = new ArrayList<Long>();
        // A new record (no id) has no stored value.
        if (referringEntityId == null || referringField.getColumnName() == null) {
            return current;
        }
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(referringField.getTableName()));
            query.addSelectColumn(Column.getColumn(referringField.getTableName(), referringField.getColumnName()));
            // The referring record's key in the field's table: its id column for its main table,
            // else the key of that joined table.
            String idCol = referringField.getTableName().equals(referringEntity.getTableName()) ? referringEntity.getIdColumn() : referringEntity.getJoinTables().get(referringField.getTableName());
            query.setCriteria(new Criteria(Column.getColumn(referringField.getTableName(), idCol), referringEntityId, QueryConstants.EQUAL));
            for (Object v : RelationalAPI.getInstance().getFirstColumnValues(query)) {
                // Only numeric stored values are kept, as longs.
                if (v instanceof Number) {
                    current.add(((Number) v).longValue());
                }
            }
        } catch (Exception e) {
            // Failures are logged at FINE and ignored, and the list stays as read so far.
            logger.log(Level.FINE, "No current value of " + referringField, e);
        }
        return current;
    }

    /** The fields of each allowed value: the entity's partial fields by default. */
    protected String[] getFieldsForAllowedValues() {
        // By default each value carries the entity's partial fields.
        List<String> names = new ArrayList<String>();
        for (Field f : getPartialFields(entity)) {
            names.add(f.getName());
        }
        return names.toArray(new String[0]);
    }

    /**
     * Editable lookups that are not child entities, in field order.
     */
    protected List<Field> getFieldListToGenerateAllowedValues(EntityBeanObject entityJSON, Long entityID) {
        List<Field> fields = new ArrayList<Field>();
        for (Field f : entity.getFields()) {
            if (f.getRefEntity() != null && !f.isChildEntity() && f.isEditable()) {
                fields.add(f);
            }
        }
        return fields;
    }

    /** The criteria of the allowed values: this entity's base criteria, narrowed by the referring entity. */
    protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        // Only the first element of the array is used.
        JSONObject thisEntityJSON = thisEntityData == null || thisEntityData.length() == 0 ? null : thisEntityData.optJSONObject(0);
        ArrayList<Join> joins = new ArrayList<Join>();
        // A new list is set for this thread, replacing any list left over.
        allowedValuesJoins.set(joins);
        // This entity's base criteria, with the joins list the hooks may add to.
        Criteria crit = getBaseCriteriaForAllowedValues(null, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, joins, apiRequest);
        // The referring entity's handler then narrows the values for its own field.
        if (referringEntity.getHandlerInstance() instanceof DefaultEntityHandler) {
            crit = ((DefaultEntityHandler) referringEntity.getHandlerInstance()).modifyCriteriaForReferEntityAllowedValues(crit, entity, referringEntityId, referringField, thisEntityJSON, currentValueInDB, joins, apiRequest);
        }
        return crit;
    }

    /** Adds to the query reading the allowed values the joins their criteria need (e.g. a release manager's roles). */
    private static void addAllowedValuesJoins(SelectQuery query) throws Exception {
        // The list is taken and removed, so the next allowed-values query starts with none.
        ArrayList<Join> joins = allowedValuesJoins.get();
        allowedValuesJoins.remove();
        // Each join's base table is first reached through foreign keys, up to two tables away.
        for (int i = 0; joins != null && i < joins.size(); i++) {
            // a table a join starts from that the entity does not join (e.g. a user's AaaAccount) is reached by its keys
            joinByForeignKeys(query, joins.get(i).getBaseTableName(), 2);
            // Then the join itself is added.
            query.addJoin(joins.get(i));
        }
    }

    /** Joins the table to the query through the foreign keys it holds, over at most depth tables; whether it is in the query. */
    private static boolean joinByForeignKeys(SelectQuery query, String table, int depth) throws Exception {
        // A table already in the query, compared ignoring case, needs no join.
        for (Table joined : query.getTableList()) {
            if (joined.getTableName().equalsIgnoreCase(table)) {
                return true;
            }
        }
        // A table unknown to the metadata has no keys to follow.
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
        // With depth 0, only whether the table is present is checked.
        for (int i = 0; depth > 0 && td != null && i < td.getForeignKeyList().size(); i++) {
            ForeignKeyDefinition fk = td.getForeignKeyList().get(i);
            // The first foreign key whose master table is present, or can be joined within the
            // remaining depth, is used. Example with depth 2: T refers to U and U to the main
            // table, so U is joined, then T.
            if (joinByForeignKeys(query, fk.getMasterTableName(), depth - 1)) {
                // The join goes from the table to its master through that key.
                QueryConstructor.addJoin(query, table, fk, true);
                return true;
            }
        }
        return false;
    }

    /** The records this entity offers to any referring field; all by default. */
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        // Criteria a caller already built are returned unchanged.
        if (crit != null) {
            return crit;
        }
        // a criteria that every row matches, for callers that and() onto it
        return new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), null, QueryConstants.NOT_EQUAL);
    }

    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // Arguments of the wrong type become null. The joins list is not passed to the overload
        // this calls.
        return getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, referEntData instanceof JSONObject ? (JSONObject) referEntData : null, currentValueInDB instanceof ArrayList ? (ArrayList<Long>) currentValueInDB : null, apiRequest);
    }

    /** How the referring entity narrows the values of one of its fields; unchanged by default. */
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        // The referring entity returns this entity's base criteria unchanged unless it overrides
        // this.
        return baseCrit;
    }

    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // Like the base overload: wrong types become null, and the joins list is not passed on.
        return modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, referringEntityId, referringField, referEntData instanceof JSONObject ? (JSONObject) referEntData : null, currentValueInDB instanceof ArrayList ? (ArrayList<Long>) currentValueInDB : null, apiRequest);
    }

    /** Checks that a lookup value is among the allowed values and gives its id (4001 if not). */
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
        // The lookup's value is read under the field's name from the given JSON.
        Object value = thisEntityJSON == null ? null : thisEntityJSON.opt(referringField.getName());
        // JSON with an "id" and no value under the field's name is taken as the lookup's own
        // object.
        if (value == null && thisEntityJSON != null && thisEntityJSON.has("id")) {
            // the lookup's own object, as an entity's check hands it on
            value = thisEntityJSON;
        }
        // No value means nothing to check, and null is returned.
        if (value == null || JSONObject.NULL.equals(value)) {
            return null;
        }
        Long id;
        // An object with a non-null id gives that id directly.
        if (value instanceof JSONObject && ((JSONObject) value).has("id") && !((JSONObject) value).isNull("id")) {
            id = Long.valueOf(((JSONObject) value).get("id").toString());
        } else {
            // Any other value, such as a name, is resolved by the entity's unique value.
            id = APIFrameworkUtil.getIDForUniqueValue(entity, value);
        }
        if (id == null) {
            throw new SDPAPIException(4001, referringField.getName());
        }
        // The current stored value, when there is one, is passed to the criteria hooks.
        ArrayList<Long> current = new ArrayList<Long>();
        if (currentValueInDB != null) {
            current.add(currentValueInDB);
        }
        // The criteria also fill this thread's join list for the query below.
        Criteria crit = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, new JSONArray().put(thisEntityJSON), current, APIContext.getAPIRequest());
        // The query selects only ids from the entity's base query.
        SelectQuery query = getSelectQueryWithoutSelectColumns();
        // The joins are taken right after the criteria, as getAllowedValues takes them.
        addAllowedValuesJoins(query);
        query.addSelectColumn(Column.getColumn(entity.getTableName(), entity.getIdColumn()));
        query.setCriteria(andCriteria(crit, getIdCriteria(id)));
        // An id that is not allowed is refused with error 4001 unless it is the value already
        // stored: a stored 8 that is no longer offered is still accepted.
        if (RelationalAPI.getInstance().getFirstColumnValues(query).isEmpty() && !id.equals(currentValueInDB)) {
            throw new SDPAPIException(4001, referringField.getName());
        }
        return id;
    }

    /** The name shown for a lookup's stored id (history, mails). */
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
        // Null values, and fields with no referred entity, are returned unchanged.
        if (value == null || field.getRefEntity() == null) {
            return value;
        }
        try {
            // The name of the referred record, or the value itself when its partial data has no
            // name.
            EntityBeanObject partial = APIFrameworkUtil.getRefEntityPartialData(field.getRefEntity(), Long.valueOf(value.toString()));
            return partial.has("name") ? partial.get("name") : value;
        } catch (SDPAPIException e) {
            return value;
        }
    }

    // ------------------------------------------------------------------ placeholders

    /**
     * Replaces ${field} placeholders in a text with the record's values; a ${..._link} that is no
     * field is the record's link (generateLink).
     */
    public String replaceVariables(Long eid, String toReplace, EntityBeanObject entityObj, boolean encode) throws Exception {
        // A null text gives null.
        if (toReplace == null) {
            return null;
        }
        // Without a bean but with an id, the record is read in full.
        if (entityObj == null && eid != null) {
            entityObj = get(eid);
        }
        // Matches ${...} with anything up to the first closing brace.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$\\{([^}]+)\\}").matcher(toReplace);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            // A name ending in "_link" that is no field of the entity is replaced by the record's
            // link.
            String value = name.endsWith("_link") && entity.getFieldByName(name) == null ? generateLink(eid, name, entityObj) : getValueToReplace(name, entityObj, encode);
            // quoteReplacement keeps "$" and "\" in values as written. A null replacement keeps
            // the placeholder text.
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(value == null ? m.group(0) : value));
        }
        // The text after the last placeholder is appended.
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * With no bean, null is returned, so the placeholder stays as written.
     */
    protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception {
        if (entityObj == null) {
            return null;
        }
        // A dotted name walks into lookups: "owner.email" reads the owner object's email.
        String[] path = colName.split("\\.");
        Field field = entity.getFieldByName(path[0]);
        Object value = traverse(path, 0, field, entityObj);
        // A missing or null value is replaced by an empty string.
        if (value == null || JSONObject.NULL.equals(value)) {
            return "";
        }
        String str = value.toString();
        // Values are HTML-encoded when encode is set.
        return encode ? APIFrameworkUtil.encodeHTML(str) : str;
    }

    /** The value at a dotted path of the bean (a lookup's name when the path stops at it). */
    protected Object traverse(String[] path, int pos, Field field, JSONObject obj) {
        // A null object gives null, which the caller treats as empty.
        if (obj == null) {
            return null;
        }
        // The value at this level of the path.
        Object value = obj.opt(path[pos]);
        if (value instanceof JSONObject) {
            JSONObject nested = (JSONObject) value;
            // With more path left, the walk continues into the nested object. The field is used
            // only to name the next field.
            if (pos + 1 < path.length) {
                Entity ref = field == null ? null : field.getRefEntity();
                return traverse(path, pos + 1, ref == null ? null : ref.getFieldByName(path[pos + 1]), nested);
            }
            // A path ending at an object gives its display_value first, then its name, then its
            // value: {"name": "Open"} gives "Open".
            if (nested.has("display_value")) {
                return nested.opt("display_value");
            }
            return nested.has("name") ? nested.opt("name") : nested.opt("value");
        }
        // Plain values are returned as they are.
        return value;
    }

    protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj) {
        // The entity's path plus the id: P and 12 give "P/12".
        return entity.getPath() + "/" + id;
    }

    // ------------------------------------------------------------------ history

    protected String getHistoryTableName() {
        // Null when the entity keeps no history, which stops every history write here.
        return entity.getHistoryTable();
    }

    protected String getHistoryDiffTableName() {
        return entity.getHistoryDiffTable();
    }

    /**
     * Writes a history row of the operation on the record, with one diff row per field changed,
     * and gives the changes.
     */
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // The changes found, empty when the entity keeps no history.
        List<FieldDiff> diffs = new ArrayList<FieldDiff>();
        String historyTable = getHistoryTableName();
        if (historyTable == null) {
            return diffs;
        }
        // Changes are computed only when both DataObjects are given, which is the edit case.
        if (olddo != null && newdo != null) {
            diffs.addAll(getDiff(olddo, newdo));
            // HTML fields are compared on the beans, and only for entities that have any.
            if (oldBean != null && newBean != null && EntityFields.hasHtmlFields(entity)) {
                getDiffForHtmlField(oldBean, olddo, newBean, newdo, diffs);
            }
            // an edit that changes nothing is no entry; a move to or from the trash is one in itself
            if (diffs.isEmpty() && (operation == null || !operation.endsWith("_trash"))) {
                return diffs;
            }
        }
        // the history rows go into the record's DataObject and are written with it; without one
        // they are written here
        DataObject historyDO = newdo != null ? newdo : DataAccess.constructDataObject();
        // The operation is named for this entity: "add" is stored as CREATE.
        Row historyRow = fillHistoryRow(id, getOperationNameForHistory(entity, operation, getEntityIDMap(info)), desc);
        historyDO.addRow(historyRow);
        // Diff rows are written for edits, or for add and delete when the handler asks. On add the
        // list is empty, since changes are only computed with both DataObjects.
        if (olddo != null || isHistoryDiffRowNeededForAddDeleteOper()) {
            fillHistoryDiffRow(entity, diffs, getHistoryDiffTableName(), historyDO, olddo, historyRow);
        }
        // Without a record DataObject, the history rows are written here.
        if (newdo == null) {
            DataAccess.add(historyDO);
        }
        return diffs;
    }

    /** The stored name of an operation on the record itself: add CREATE, edit UPDATE, delete DELETE, others in capitals. */
    protected String getHistoryOperationName(String operation) {
        // "add" is stored as CREATE and "edit" as UPDATE.
        if ("add".equals(operation)) {
            return "CREATE";
        }
        if ("edit".equals(operation)) {
            return "UPDATE";
        }
        // Other names are upper-cased: "move_to_trash" becomes "MOVE_TO_TRASH".
        return operation == null ? null : operation.toUpperCase();
    }

    /** Fills a history row of the record for an operation (and the ids of the child it is about). */
    protected void fillHistoryRow(Row historyRow, String operationName, Long userId, String desc, DataObject newdo, DataObject olddo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // The row's entity column takes the id the path names for this entity, when the row has no
        // id yet.
        if (historyRow.get(historyColumns.get("entity")) == null && entityIDMap != null && entityIDMap.get(entity.getName()) != null) {
            // a child's history row goes on the record the path names
            historyRow.set(historyColumns.get("entity"), entityIDMap.get(entity.getName()));
        }
        // Otherwise the id comes from the main table of the new DataObject.
        if (historyRow.get(historyColumns.get("entity")) == null && newdo != null && newdo.containsTable(entity.getTableName())) {
            historyRow.set(historyColumns.get("entity"), newdo.getFirstValue(entity.getTableName(), entity.getIdColumn()));
        }
        historyRow.set(historyColumns.get("operation"), operationName);
        // The given user, else the logged-in user.
        historyRow.set(historyColumns.get("owner"), userId != null ? userId : APIContext.getLoggedInUserId());
        historyRow.set(historyColumns.get("time"), System.currentTimeMillis());
        // Empty descriptions are not stored.
        if (desc != null && !desc.isEmpty()) {
            historyRow.set(historyColumns.get("description"), desc);
        }
        // Extra values go to the columns their role names map to, and never overwrite a value
        // already set.
        if (additionalInfo != null) {
            for (String key : additionalInfo.keySet()) {
                String column = historyColumns.get(key);
                if (column != null && historyRow.get(column) == null) {
                    historyRow.set(column, additionalInfo.get(key));
                }
            }
        }
    }

    /**
     * The row gets the record's id, the operation, the logged-in user and the current time.
     */
    protected Row fillHistoryRow(Object id, String operation, String desc) {
        Row historyRow = new Row(getHistoryTableName());
        historyRow.set(historyColumns.get("entity"), id);
        historyRow.set(historyColumns.get("operation"), operation);
        historyRow.set(historyColumns.get("owner"), APIContext.getLoggedInUserId());
        historyRow.set(historyColumns.get("time"), System.currentTimeMillis());
        // Any non-null description is stored, an empty one included.
        if (desc != null) {
            historyRow.set(historyColumns.get("description"), desc);
        }
        return historyRow;
    }

    /**
     * By default adds and deletes have no diff rows.
     */
    protected boolean isHistoryDiffRowNeededForAddDeleteOper() {
        return false;
    }

    /** One diff row per change, under the history row. */
    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
        // No diff table or no change list means no rows.
        if (hisDiff == null || historyDiffValues == null) {
            return;
        }
        for (FieldDiff diff : historyDiffValues) {
            Row diffRow = new Row(hisDiff);
            // Each diff row takes the history row's id, so the history row's id column must be set
            // before this runs.
            diffRow.set(historyColumns.get("id"), historyRow.get(historyColumns.get("id")));
            diffRow.set(historyDiffColumns.get("field"), diff.getFieldOrColName());
            // Old and new values are stored as text. A null side is left unset.
            if (diff.getOldValue() != null) {
                diffRow.set(historyDiffColumns.get("old_value"), diff.getOldValue().toString());
            }
            if (diff.getNewValue() != null) {
                diffRow.set(historyDiffColumns.get("new_value"), diff.getNewValue().toString());
            }
            newDO.addRow(diffRow);
        }
    }

    /** The fields whose stored value differs between two DataObjects of the record, a lookup's value as the handler names it (getNameForReferEntity). */
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        // Compares the stored values of two DataObjects field by field.
        List<FieldDiff> diffs = new ArrayList<FieldDiff>();
        for (Field field : entity.getFields()) {
            // Columns with no field, identifiers, HTML fields and child entities are not compared
            // here.
            if (field.getColumnName() == null || field.isIdentifier() || field.isHtml() || field.isChildEntity()) {
                continue;
            }
            // an added record has no old DataObject, a deleted one no new
            Object oldVal = olddo != null && olddo.containsTable(field.getTableName()) ? olddo.getFirstValue(field.getTableName(), field.getColumnName()) : null;
            // A missing DataObject or table counts as null.
            Object newVal = newdo != null && newdo.containsTable(field.getTableName()) ? newdo.getFirstValue(field.getTableName(), field.getColumnName()) : null;
            // APIFrameworkUtil decides per field whether the two values differ.
            if (APIFrameworkUtil.valueDiffers(oldVal, newVal, field)) {
                // Lookup values are stored by name: an owner changed from id 3 to 9 stores the two
                // owners' names.
                diffs.add(new FieldDiff(getColumnNameForHistoryDiff(field), getNameForReferEntity(oldVal, field), getNameForReferEntity(newVal, field)));
            }
        }
        return diffs;
    }

    /** HTML fields are compared as text of the beans. */
    protected void getDiffForHtmlField(EntityBeanObject oldBean, DataObject olddo, EntityBeanObject newBean, DataObject newdo, List<FieldDiff> diffForHistory) throws Exception {
        // The values compared are the beans' values as the API gives them.
        for (Field field : EntityFields.getHtmlFields(entity)) {
            Object oldVal = oldBean.opt(field.getName());
            Object newVal = newBean.opt(field.getName());
            // Changes are added to the list the caller passed in.
            if (APIFrameworkUtil.valueDiffers(oldVal, newVal, field)) {
                diffForHistory.add(new FieldDiff(getColumnNameForHistoryDiff(field), oldVal, newVal));
            }
        }
    }

    public String getColumnNameForHistoryDiff(Field field) {
        // The entity decides whether history names a field or its column.
        return entity.isFieldNameInHistoryDiff() ? field.getName() : field.getColumnName();
    }

    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        // This entity's own operations use the plain names.
        if (entityObj == null || entityObj == entity) {
            return getHistoryOperationName(operation);
        }
        // a child's plain add/edit/delete, e.g. "REQUEST_NOTE_ADD"; names a child handler made are kept
        if ("add".equals(operation) || "edit".equals(operation) || "delete".equals(operation)) {
            // A child's plain add, edit or delete becomes "<CHILD>_ADD", "<CHILD>_UPDATE" or
            // "<CHILD>_DELETE". A name already joined with the child's name, as
            // propagateHistoryToParent passes it, is kept.
            return entityObj.getName().toUpperCase() + "_" + ("edit".equals(operation) ? "UPDATE" : operation.toUpperCase());
        }
        // Any other name is returned as given.
        return operation;
    }

    /** The record's own name for a history text: its name or title field. */
    protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        // The first of name, title and subject that the entity stores and the DataObject holds.
        for (String name : new String[] { "name", "title", "subject" }) {
            Field f = entityObj.getFieldByName(name);
            // Once a field qualifies, its value is returned, even when it is null. Later names are
            // not tried.
            if (f != null && f.getColumnName() != null && dataObject != null && dataObject.containsTable(f.getTableName())) {
                Object value = dataObject.getFirstValue(f.getTableName(), f.getColumnName());
                return value == null ? null : value.toString();
            }
        }
        return null;
    }

    /** The ids of the records the path names, by entity (e.g. the request and the request_task of a task's attachment), as the child histories read them. */
    private static Map<String, Long> getEntityIDMap(NavigationInfo info) {
        // The ids the path names, by entity.
        Map<String, Long> idMap = new HashMap<String, Long>();
        // Walks from the nearest parent up through each grandparent.
        for (; info != null; info = info.getGrandParentInfo()) {
            // The nearest occurrence of an entity wins: parent A with id 2 under grandparent B
            // with id 1 gives {A: 2, B: 1}.
            if (info.getParentEntity() != null && info.getParentId() != null && !idMap.containsKey(info.getParentEntity().getName())) {
                idMap.put(info.getParentEntity().getName(), info.getParentId());
            }
        }
        return idMap;
    }

    /** A sub-entity's operation recorded in its parent's history. */
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // Only a path with a parent entity and a parent id can propagate anything.
        if (info == null || info.getParentEntity() == null || info.getParentId() == null) {
            return;
        }
        Entity parent = info.getParentEntity();
        // The parent must keep history, including its children's, and have a DefaultEntityHandler.
        if (!parent.isHistoryNeeded() || !parent.isSubEntityHistoryNeeded() || !(parent.getHandlerInstance() instanceof DefaultEntityHandler)) {
            return;
        }
        DefaultEntityHandler parentHandler = (DefaultEntityHandler) parent.getHandlerInstance();
        // The caller's map gets this entity's id added, and is handed on to the parent.
        Map<String, Long> idMap = entityIDMap != null ? entityIDMap : new HashMap<String, Long>();
        // The child's own id is added under its entity name.
        if (id instanceof Number) {
            idMap.put(entity.getName(), ((Number) id).longValue());
        }
        // named as the child's operation (e.g. release_note_add, release_approval_level_edit), as the parents' history names read it
        if (!"add".equals(operation) && !"delete".equals(operation)) {
            // Edits, and convenience operations such as assign, go to the parent only when
            // something changed.
            if (historyDiffValues != null && !historyDiffValues.isEmpty()) {
                // the parent asks for the ids under the operation as it names it (e.g. UPDATE_milestone)
                parentHandler.addHistoryForChildUpdate(info.getParentId(), entity, entity.getName() + "_" + operation, desc, historyDiffValues, childDO, idMap, additionalInfo);
            }
        } else {
            // Adds and deletes go to the parent with the child's bean as their values.
            parentHandler.addHistoryForChildOperation(info.getParentId(), entity, entity.getName() + "_" + operation, desc, partialObj, childDO, idMap);
        }
    }

    protected boolean isGrandparentMappingNeeded(NavigationInfo navigationInfo) {
        return false;
    }

    protected boolean isHistoryNeededForMSPChilds(Entity childEntity) {
        return true;
    }

    /** The ids that tie a child's history row to the child (kept with the row). */
    protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName, Map<String, Long> entityIDMap) {
        // A copy of the path's ids, keyed by entity name.
        JSONObject mappings = new JSONObject();
        if (entityIDMap != null) {
            for (Map.Entry<String, Long> e : entityIDMap.entrySet()) {
                mappings.put(e.getKey(), e.getValue());
            }
        }
        return mappings;
    }

    /** A child's add or delete in this entity's history, with the child's partial values as diff. */
    protected void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        // Nothing is written when this entity keeps no history.
        if (getHistoryTableName() == null) {
            return;
        }
        // The history goes on the record of this entity the path names, when it names one.
        if (entityIDMap != null && entityIDMap.get(entity.getName()) != null) {
            // the caller names the record of this entity the history goes on (e.g. each task of a dependency)
            id = entityIDMap.get(entity.getName());
        }
        // A DataObject of its own, written at the end of this method.
        DataObject historyDO = DataAccess.constructDataObject();
        // The child's operation name for this entity.
        Row historyRow = fillHistoryRow(id, getOperationNameForHistory(childEntity, operation, entityIDMap), desc);
        // The child's ids go only into columns the history row has.
        fillHistoryMappingIds(historyRow, fillFKMappingsForChildHistory(historyRow.getString(historyColumns.get("operation")), childEntity.getName(), entityIDMap));
        historyDO.addRow(historyRow);
        // The values come from the child's bean.
        if (childObj != null) {
            // a child's time difference as stored (a worklog's time_spent in ms), as the handlers' child diffs read it
            for (Field field : childEntity.getFields()) {
                // A time difference given as an object is turned into its stored value.
                if (field.getFieldType() == FieldType.TIMEDIFF && childObj.opt(field.getName()) instanceof JSONObject) {
                    childObj.put(field.getName(), FieldTypes.valueOf(field, childObj.get(field.getName())));
                }
            }
        }
        // the values stay where the handler's hook puts them: a delete's as new values, as the readers
        // take a removed link's (ProjectHistoryUtils.iterateHistoryDiffRows), unless the hook makes them
        // old ones (e.g. ImpactDetailsEntityHandler's deleted attachment)
        List<FieldDiff> diffs = childObj == null ? new ArrayList<FieldDiff>() : getHistoryDiffValuesForChildOperation(childEntity, childObj, childDO);
        // Diff rows are added under the history row.
        fillHistoryDiffRow(childEntity, diffs, getHistoryDiffTableName(), historyDO, null, historyRow);
        // The history row and its diff rows are written together.
        DataAccess.add(historyDO);
    }

    /**
     * Each key of the child's bean becomes one diff with no old value.
     */
    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity childEntity, EntityBeanObject partialObj, DataObject childDO) throws JSONException, Exception {
        List<FieldDiff> diffs = new ArrayList<FieldDiff>();
        Set<String> named = new HashSet<String>();
        // Keys are taken in the bean's key order.
        for (String key : partialObj.keySet()) {
            Object value = partialObj.opt(key);
            // An object gives its name, else its value, else its display value.
            if (value instanceof JSONObject) {
                JSONObject obj = (JSONObject) value;
                // a date as stored (ms), as the history readers parse it (RequestHistoryUtils.createDiffObject, ProjectHistoryUtils)
                value = obj.has("name") ? obj.opt("name") : obj.has("value") ? obj.opt("value") : obj.opt("display_value");
            }
            // Null values are skipped.
            if (value != null && !JSONObject.NULL.equals(value)) {
                // a child's field under the name this handler gives its column (e.g. a worklog's Ts_starttime);
                // a column it names none for (a task's module, index, created time) has no place in its history
                // and a column two fields map to (an attachment's file_path and path) is named once
                Field field = childEntity.getFieldByName(key);
                // A field stored in a column takes the name history gives that column. Other keys
                // keep their own name.
                String name = field != null && field.getColumnName() != null ? getColumnNameForHistoryDiff(field) : key;
                // A name already used is skipped, so the first key of a shared column wins.
                if (name != null && named.add(name)) {
                    diffs.add(new FieldDiff(name, null, value));
                }
            }
        }
        return diffs;
    }

    /** A child's edit in this entity's history. */
    protected void addHistoryForChildUpdate(Long id, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // Nothing is written without a history table or without changes.
        if (getHistoryTableName() == null || differingValues == null || differingValues.isEmpty()) {
            return;
        }
        if (entityIDMap != null && entityIDMap.get(entity.getName()) != null) {
            // the record of this entity the path names, as on a child's add (a milestone task's edit goes on the project)
            id = entityIDMap.get(entity.getName());
        }
        DataObject historyDO = DataAccess.constructDataObject();
        Row historyRow = fillHistoryRow(id, getOperationNameForHistory(childEntity, operationName, entityIDMap), desc);
        // Given extra info is used as the ids. Otherwise the path's ids are used.
        fillHistoryMappingIds(historyRow, additionalInfo != null ? additionalInfo : fillFKMappingsForChildHistory(historyRow.getString(historyColumns.get("operation")), childEntity.getName(), entityIDMap));
        historyDO.addRow(historyRow);
        fillHistoryDiffRow(childEntity, differingValues, getHistoryDiffTableName(), historyDO, null, historyRow);
        DataAccess.add(historyDO);
    }

    /** The ids tying a child's history row to the child (e.g. a project's MILESTONEID and TASKID), on the columns the history table has. */
    private static void fillHistoryMappingIds(Row historyRow, JSONObject mappings) {
        // Only keys that name a column of the row are set, and only when that column is still
        // empty.
        for (String key : mappings.keySet()) {
            if (historyRow.hasColumn(key) && historyRow.get(key) == null) {
                historyRow.set(key, mappings.get(key));
            }
        }
    }

    /**
     * Empty by default: no extra history values.
     */
    protected JSONObject getAdditionalInfoForHistory(Long entityId) throws Exception {
        return new JSONObject();
    }

    /** The history tables under the navigation: history and diff; null for the entity's own. */
    protected Map<String, String> getHistoryTables(NavigationInfo navigationInfo) {
        // By default the entity's own history tables.
        return getOwnHistoryTables();
    }

    private Map<String, String> getOwnHistoryTables() {
        // Keys "historyTable" and "historyDiffTable", in that order. A missing name leaves its key
        // out.
        Map<String, String> tables = new LinkedHashMap<String, String>();
        if (getHistoryTableName() != null) {
            tables.put("historyTable", getHistoryTableName());
        }
        if (getHistoryDiffTableName() != null) {
            tables.put("historyDiffTable", getHistoryDiffTableName());
        }
        return tables;
    }

    protected SelectQuery buildHistorySelectQuery(List<String> tableList, NavigationInfo navigationInfo) throws Exception {
        // The first table is the history table. It must be given.
        String history = tableList.get(0);
        SelectQuery query = new SelectQueryImpl(Table.getTable(history));
        query.addSelectColumn(Column.getColumn(history, "*"));
        // A second table is left-joined as the diff table on the history id column.
        if (tableList.size() > 1) {
            String diff = tableList.get(1);
            query.addJoin(new Join(history, diff, new String[] { historyColumns.get("id") }, new String[] { historyColumns.get("id") }, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(diff, "*"));
        }
        // Newest entries first.
        query.addSortColumn(new SortColumn(Column.getColumn(history, historyColumns.get("time")), false));
        return query;
    }

    public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
        // History rows of this record only.
        return new Criteria(Column.getColumn(getHistoryTableName(), historyColumns.get("entity")), entityId, QueryConstants.EQUAL);
    }

    /**
     * No scope by default.
     */
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
        return null;
    }

    /** history of a record: GET /{plural}/{id}/history. */
    protected APIResult getHistory(APIRequest apiRequest) throws Exception {
        // Only GET with a record id on an entity that keeps history. Anything else is refused with
        // error 4007.
        if (apiRequest.entityId == null || getHistoryTableName() == null || apiRequest.operation != EntityOperation.GET) {
            throw new SDPAPIException(4007);
        }
        // An id outside the scope is refused with error 4007.
        if (!isValidEntity(new Long[] { apiRequest.entityId })) {
            throw new SDPAPIException(4007);
        }
        // History is authorised as a get, with the full record.
        AuthInfo info = getAuthInfo(apiRequest, EntityOperation.GET);
        // The record is read in full for the check.
        if (!isAuthorized(info, entity.getRoles("get"), get(apiRequest.entityId), apiRequest)) {
            throw new SDPAPIException(4002);
        }
        ListInfo listInfo = getListInfo(apiRequest);
        // A handler may read history from other tables for a navigation.
        Map<String, String> tables = getHistoryTables(apiRequest.navigationInfo);
        // A null map falls back to the entity's own tables.
        if (tables == null) {
            tables = getOwnHistoryTables();
        }
        // Table names are passed in map order: history first, then diff.
        SelectQuery query = buildHistorySelectQuery(new ArrayList<String>(tables.values()), apiRequest.navigationInfo);
        Criteria crit = andCriteria(query.getCriteria(), getHistoryFilterCriteria(listInfo, apiRequest.entityId, apiRequest.navigationInfo));
        crit = andCriteria(crit, getHistoryScopeCriteria(apiRequest.navigationInfo));
        query.setCriteria(crit);
        // Every history row of the record is read. Paging is done in memory below.
        DataObject dobj = DataAccess.get(query);
        JSONArray histories = new JSONArray();
        String historyTable = tables.get("historyTable");
        String diffTable = tables.get("historyDiffTable");
        // No history rows means an empty page.
        if (dobj.containsTable(historyTable)) {
            Iterator rows = dobj.getRows(historyTable);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                JSONObject historyJson = new JSONObject();
                // The history row's id, sent as text.
                Object historyId = row.get(historyColumns.get("id"));
                historyJson.put("id", historyId == null ? JSONObject.NULL : historyId.toString());
                // The diff rows of this history row only.
                DataObject diffDO = diffTable != null && dobj.containsTable(diffTable) ? dobj.getDataObject(diffTable, new Criteria(Column.getColumn(diffTable, historyColumns.get("id")), historyId, QueryConstants.EQUAL)) : DataAccess.constructDataObject();
                String operation = (String) row.get(historyColumns.get("operation"));
                // An operation name may be renamed from its diff rows.
                historyJson.put("operation", transformOperationName(operation, diffDO));
                Object desc = row.get(historyColumns.get("description"));
                // String.valueOf turns a missing description into the text "null".
                historyJson.put("description", String.valueOf(desc));
                Object time = row.get(historyColumns.get("time"));
                // Time is given as the date-time object the API uses.
                historyJson.put("time", time == null ? JSONObject.NULL : SDPAPIUtil.getDateTimeObject((Long) time));
                Object owner = row.get(historyColumns.get("owner"));
                // The user's partial record, or only the id when the user no longer exists.
                if (owner != null && Entity.getByName("user") != null) {
                    try {
                        // The owner id is read as a long.
                        historyJson.put("by", APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("user"), ((Number) owner).longValue()));
                    } catch (SDPAPIException e) {
                        historyJson.put("by", new JSONObject().put("id", owner.toString()));
                    }
                }
                JSONArray diffs = new JSONArray();
                // Diff rows are read only when the diff table is present.
                if (diffDO.containsTable(diffTable)) {
                    Iterator diffRows = diffDO.getRows(diffTable);
                    while (diffRows.hasNext()) {
                        Row diffRow = (Row) diffRows.next();
                        String field = (String) diffRow.get(historyDiffColumns.get("field"));
                        // Each diff row is turned into JSON by the handler's hook.
                        Object diff = transformHistoryDiffRow(diffRow, operation, field, diffRow.get(historyDiffColumns.get("old_value")), diffRow.get(historyDiffColumns.get("new_value")), false);
                        // A diff in JSON form gets its field named as the API names it.
                        if (diff instanceof JSONObject) {
                            diff = transformHistoryDiffJson((JSONObject) diff);
                        }
                        // A diff the hook turns into null is left out.
                        if (diff != null) {
                            diffs.put(diff);
                        }
                    }
                }
                historyJson.put("diff", diffs);
                // An entry the hook turns into null is left out.
                JSONObject transformed = transformHistoryJson(historyJson, row);
                if (transformed != null) {
                    histories.put(transformed);
                }
            }
        }
        // start_index is 1-based: start 21, row_count 10 over 25 entries gives entries 21 to 25.
        int start = listInfo.getStartIndex() - 1;
        // The page ends at the row count, capped by the entity's maximum, or at the last entry.
        int end = Math.min(histories.length(), start + Math.min(listInfo.getRowCount(), entity.getMaxRowCount()));
        JSONArray page = new JSONArray();
        for (int i = start; i < end; i++) {
            page.put(histories.get(i));
        }
        EntityMessages em = new EntityMessages();
        em.addSuccessMessage();
        // has_more_rows is true when entries remain after the page.
        ListResponse lr = new ListResponse("history", page, listInfo, em, page.length(), end < histories.length());
        apiRequest.er = lr;
        return new APIResult(lr);
    }

    /**
     * Entries are given unchanged by default.
     */
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRow) throws Exception {
        return historyJson;
    }

    /** One diff of a history entry: its field as {"name", "display_name"}, named as the API names it when the column is a field's. */
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        // A field already given as an object is left as it is.
        Object stored = histDiff.opt("field");
        if (stored == null || stored instanceof JSONObject) {
            return histDiff;
        }
        // The stored name or column.
        String name = stored.toString();
        JSONObject fieldObj = new JSONObject().put("name", name);
        // When a field matches, the API name and the translated display name are given.
        Field field = getHistoryField(name);
        if (field != null) {
            fieldObj.put("name", field.getName());
            fieldObj.put("display_name", SDResourceBundle.getI18nMsg(field.getDisplayValue()));
        }
        histDiff.put("field", fieldObj);
        return histDiff;
    }

    /** The field a history diff names: by its name, else by its column, a column of the entity's own tables before one of another's. */
    protected Field getHistoryField(String name) {
        // A field by that name wins first.
        Field field = entity.getFieldByName(name);
        if (field == null) {
            for (Field f : entity.getFields()) {
                // Otherwise columns are matched ignoring case. A match in the entity's own tables
                // replaces one found in another table, and among own-table matches the first is
                // kept.
                if (f.getColumnName() != null && f.getColumnName().equalsIgnoreCase(name) && (field == null || !entity.getAllTables().contains(field.getTableName()) && entity.getAllTables().contains(f.getTableName()))) {
                    field = f;
                }
            }
        }
        return field;
    }

    protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
        // The row is not needed by default, so the call goes to the overload without it.
        return transformHistoryDiffRow(operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
    }

    protected Object transformHistoryDiffRow(String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) {
        // Null values are given as JSON null.
        JSONObject diff = new JSONObject();
        diff.put("field", fieldOrColumnName);
        diff.put("previous_value", previousValue == null ? JSONObject.NULL : previousValue);
        diff.put("current_value", currentValue == null ? JSONObject.NULL : currentValue);
        return diff;
    }

    protected String transformOperationName(String operationName, DataObject historyDiffDO) {
        // Unchanged by default.
        return operationName;
    }

    // ------------------------------------------------------------------ system log

    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        // Nothing is logged when the entity has the system log off, or when there is no record.
        if (!entity.isSysLogEnabled() || resultJSON == null) {
            return;
        }
        // A failure is logged and not thrown, so the operation's result stands.
        try {
            HashMap<String, String> info = getSysLogInfo(resultJSON, operation, fieldDiff);
            Integer op = EntitySysLogger.OPERATION_MAP.get(operation);
            // The sub-module, when given, replaces the module. An operation without a code is
            // logged as 0.
            com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().populateSystemLog("Admin", info.get("sub_module") != null ? info.get("sub_module") : info.get("module"), info.get("message"), "", 2, op == null ? 0 : op);
        } catch (Exception e) {
            // A failed system log is only logged.
            logger.log(Level.SEVERE, "Cannot write the system log of " + entity.getName(), e);
        }
    }

    /** module and message of the system log entry of an operation. */
    protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        // The module comes from the entity's system log module.
        HashMap<String, String> info = new HashMap<String, String>();
        info.put("module", entity.getSysLogModule());
        StringBuilder message = new StringBuilder();
        // The record's name, else its title, else empty text.
        String name = resultJSON.optString("name", resultJSON.optString("title", ""));
        message.append(entity.getName()).append(" : ").append(name);
        // Updates list the changed fields: entity "site", record "HQ", changes to name and status
        // give "site : HQ, name, status".
        if (fieldDiff != null && operation == EntityOperation.UPDATE) {
            for (FieldDiff d : fieldDiff.values()) {
                message.append(", ").append(d.getFieldOrColName());
            }
        }
        info.put("message", message.toString());
        return info;
    }
}
