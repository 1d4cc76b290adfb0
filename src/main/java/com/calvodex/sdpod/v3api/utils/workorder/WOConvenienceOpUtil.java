/*
 * Carries out the convenience operations on one request, named by apiRequest.entityId. Status,
 * ownership, cancellation, transition and resolution operations build a JSON of request fields and
 * pass it to editRequest, which runs an UPDATE API call on the same request with the caller's
 * user, navigation and transient values. Tags, merges, trash and links are written as rows through
 * DataAccess, and the remaining operations read data and wrap it with response. Every path stores
 * its EntityOrRelationshipResponse in apiRequest.er before returning it in an APIResult.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The convenience operations of a request (/requests/{id}/{operation}). The changes to the request
 * itself are made as edits of the request, so its validation, workflows and history apply.
 */
public class WOConvenienceOpUtil {

    private static Logger logger = Logger.getLogger(WOConvenienceOpUtil.class.getName());

    private static WOConvenienceOpUtil instance = null;

    public static synchronized WOConvenienceOpUtil getInstance() throws Exception {
        if (instance == null) {
            instance = new WOConvenienceOpUtil();
        }
        return instance;
    }

    /**
     * Returns a copy of the input's "request" object, made by re-parsing its text, so callers can
     * add fields without changing the input; a missing object gives an empty one.
     */
    private JSONObject getRequestInput(APIRequest apiRequest) {
        JSONObject input = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON();
        JSONObject request = input == null ? null : input.optJSONObject("request");
        return request == null ? new JSONObject() : new JSONObject(request.toString());
    }

    /**
     * Edits the request with the fields as the caller and answers with the edited request and the
     * message of the operation.
     */
    private APIResult editRequest(APIRequest apiRequest, JSONObject fields, boolean skipAuthorization, String successKey) throws Exception {
        // Every edit-based operation ends here, so a request without an id fails with 4007 before
        // any fields are sent.
        Long woID = apiRequest.entityId;
        if (woID == null) {
            throw new SDPAPIException(4007);
        }
        // Authorization is skipped when either the caller or the request's policy asks for it, and
        // the transient values are passed on so objects set earlier in this request, such as the
        // convenience operation in addResolution, reach the edit.
        APIRequest edit = SDPAPIUtil.invokeAPICall("request", woID, EntityOperation.UPDATE, fields, apiRequest.navigationInfo, null, null,
                skipAuthorization || apiRequest.requestPolicy.skipAuthorization, Boolean.FALSE, Boolean.FALSE, apiRequest.userId, Boolean.TRUE, apiRequest.getTransientValues(), false);
        EntityOrRelationshipResponse er = edit.er;
        // The operation's message is added only to the first message of a successful edit; a
        // failed edit's response is returned with its own messages.
        if (SDPAPIUtil.isAPICallSuccessfull(edit) && successKey != null && er.getMessages() != null && !er.getMessages().isEmpty()) {
            er.getMessages().get(0).addLocalizedSuccessMessage(successKey);
        }
        apiRequest.er = er;
        return new APIResult(er);
    }

    /**
     * Data that is neither a JSONArray nor a JSONObject, null included, leaves the response
     * without data, with only the message.
     */
    private APIResult response(APIRequest apiRequest, String name, Object data, String successKey) {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(name);
        if (data instanceof JSONArray) {
            er.setData((JSONArray) data);
        } else if (data instanceof JSONObject) {
            er.setData((JSONObject) data);
        }
        EntityMessages em = new EntityMessages(apiRequest.entityId);
        if (successKey != null) {
            em.addLocalizedSuccessMessage(successKey);
        } else {
            em.addSuccessMessage();
        }
        er.addMessages(em);
        apiRequest.er = er;
        return new APIResult(er);
    }

    private Long getStatusId(String name) throws Exception {
        return HdServiceDeskUtil.getInstance().getStatusID(name);
    }

    // ------------------------------------------------------------------ status and ownership

    public APIResult closeRequest(APIRequest apiRequest) throws Exception {
        JSONObject fields = getRequestInput(apiRequest);
        // The fields sent by the caller are kept, but the status is always set to Closed,
        // replacing any status in the input.
        fields.put("status", new JSONObject().put("id", getStatusId("Closed")));
        return editRequest(apiRequest, fields, false, "sdp.api.request.close.success");
    }

    public APIResult pickUpRequest(APIRequest apiRequest) throws Exception {
        JSONObject fields = new JSONObject();
        // Input is ignored; the technician becomes the calling user.
        fields.put("technician", new JSONObject().put("id", apiRequest.userId));
        return editRequest(apiRequest, fields, false, "sdp.api.request.pickup.success");
    }

    public APIResult assignRequest(APIRequest apiRequest) throws Exception {
        JSONObject input = getRequestInput(apiRequest);
        JSONObject fields = new JSONObject();
        // Only these four keys are taken from the input; anything else the caller sends is
        // dropped.
        for (String key : new String[] { "group", "technician", "site", "assign_comments" }) {
            if (input.has(key)) {
                fields.put(key, input.get(key));
            }
        }
        // Input with none of the four keys fails with 4012, reported against technician.
        if (fields.length() == 0) {
            throw new SDPAPIException(4012, "technician");
        }
        return editRequest(apiRequest, fields, false, "sdp.api.request.assign.success");
    }

    public APIResult moveRequests(APIRequest apiRequest) throws Exception {
        JSONObject input = getRequestInput(apiRequest);
        if (!input.has("site")) {
            throw new SDPAPIException(4012, "site");
        }
        JSONObject fields = new JSONObject();
        for (String key : new String[] { "site", "group", "technician" }) {
            // Group and technician not given are sent as JSON null, so a move of {"site":…} alone
            // clears both on the request.
            fields.put(key, input.has(key) ? input.get(key) : JSONObject.NULL);
        }
        return editRequest(apiRequest, fields, false, "sdp.api.request.move.success");
    }

    public APIResult cancelRequest(APIRequest apiRequest) throws Exception {
        JSONObject fields = getRequestInput(apiRequest);
        fields.put("status", new JSONObject().put("id", getStatusId("Cancelled")));
        // a cancellation asked for is answered by the cancel
        if (Boolean.TRUE.equals(com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "IS_CANCEL_REQUESTED", apiRequest.entityId, "WORKORDERID"))) {
            fields.put("cancel_requested", false);
        }
        return editRequest(apiRequest, fields, false, "sdp.api.request.cancel.success");
    }

    public APIResult requestForCancellation(APIRequest apiRequest) throws Exception {
        JSONObject fields = getRequestInput(apiRequest);
        fields.put("cancel_requested", true);
        return editRequest(apiRequest, fields, false, "sdp.api.request.cancel.requested");
    }

    public APIResult revokeCancelRequested(APIRequest apiRequest) throws Exception {
        // Input is ignored; only the flag is cleared.
        JSONObject fields = new JSONObject().put("cancel_requested", false);
        return editRequest(apiRequest, fields, false, "sdp.api.request.cancel.revoked");
    }

    public APIResult reopenRequest(APIRequest apiRequest) throws Exception {
        JSONObject fields = getRequestInput(apiRequest);
        // Reopening sets both the Open status and is_reopened; other fields from the input go
        // through as well.
        fields.put("status", new JSONObject().put("id", getStatusId("Open")));
        fields.put("is_reopened", true);
        return editRequest(apiRequest, fields, false, "sdp.api.request.reopen.success");
    }

    /** Moves the request through a transition of its life cycle (the transition's target status). */
    public APIResult executeTransition(APIRequest apiRequest) throws Exception {
        JSONObject input = getRequestInput(apiRequest);
        // The transition must be given as an object; a missing one fails with 4012.
        JSONObject transition = input.optJSONObject("current_transition");
        if (transition == null) {
            throw new SDPAPIException(4012, "current_transition");
        }
        // the transition must leave the request's current status in its life cycle
        com.calvodex.sdpod.v3api.bean.WorkOrder woBean = (com.calvodex.sdpod.v3api.bean.WorkOrder) SDPAPIUtil.getEntityBeanObject("request", apiRequest.entityId);
        com.calvodex.sdpod.v3api.workflow.lifecycle.LifeCycleInstanceData lifeCycle = woBean == null ? null : com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil.getInstance().getLifeCycleInstanceData(woBean);
        // A missing life cycle or a null transition id leaves transitionBean null, and the
        // condition below then fails with 4001 before lifeCycle is used.
        com.calvodex.sdpod.v3api.bean.TransitionBean transitionBean = lifeCycle == null || transition.isNull("id") ? null : lifeCycle.getTransitionBeanFromMap(Long.valueOf(transition.get("id").toString()));
        if (transitionBean == null || !lifeCycle.getOutgoingTransitions(woBean.getStatusID()).contains(transitionBean)) {
            throw new SDPAPIException(4001, "current_transition");
        }
        // The whole input, current_transition included, is sent as the edit, with its status
        // replaced by the transition's target node.
        input.put("status", new JSONObject().put("id", transitionBean.getTargetNodeEntityID()));
        return editRequest(apiRequest, input, false, "sdp.api.request.transition.success");
    }

    public APIResult addRequestTag(APIRequest apiRequest) throws Exception {
        JSONObject input = getRequestInput(apiRequest);
        JSONArray tags = input.optJSONArray("tags");
        if (tags == null) {
            throw new SDPAPIException(4012, "tags");
        }
        Long woID = apiRequest.entityId;
        // every tag is resolved before the request's old tags go
        List<Long> tagIds = new ArrayList<Long>();
        // Each tag is resolved before anything is deleted, so an unknown tag fails with 4001 and
        // the request keeps its old tags.
        for (int i = 0; i < tags.length(); i++) {
            JSONObject tag = tags.getJSONObject(i);
            // A given id is used as it is; otherwise the tag is looked up by its unique name.
            Long tagId = tag.has("id") ? Long.valueOf(tag.get("id").toString()) : com.calvodex.sdpod.v3api.utils.APIFrameworkUtil.getIDForUniqueValue(Entity.getByName("tag"), tag.opt("name"));
            if (tagId == null) {
                throw new SDPAPIException(4001, "tags");
            }
            tagIds.add(tagId);
        }
        // The request's tags are replaced, not added to: all old rows go, so an empty tags array
        // leaves the request with no tags.
        DataAccess.delete(new Criteria(Column.getColumn("WorkOrder_Tags", "WORKORDERID"), woID, QueryConstants.EQUAL));
        DataObject dobj = DataAccess.constructDataObject();
        for (Long tagId : tagIds) {
            Row row = new Row("WorkOrder_Tags");
            row.set("WORKORDERID", woID);
            row.set("TAGID", tagId);
            dobj.addRow(row);
        }
        DataAccess.add(dobj);
        return response(apiRequest, "request", SDPAPIUtil.getEntityBeanObject("request", woID), "sdp.api.request.tag.success");
    }

    /** Merges the listed requests into this one: each is kept as a conversation of it, with its description and a history entry, and then removed. */
    public APIResult mergeRequests(APIRequest apiRequest) throws Exception {
        // The list is read from the top level of the input, not from under "request".
        JSONArray children = apiRequest.inputData.getInputJSON().optJSONArray("merge_requests");
        if (children == null || children.length() == 0) {
            throw new SDPAPIException(4012, "merge_requests");
        }
        Long parentId = apiRequest.entityId;
        // Children are merged one at a time, each with its own add and delete, so when a later
        // child fails the earlier ones stay merged.
        for (int i = 0; i < children.length(); i++) {
            Long childId = Long.valueOf(children.getJSONObject(i).get("id").toString());
            // Merging a request into itself fails with 4001.
            if (childId.equals(parentId)) {
                throw new SDPAPIException(4001, "merge_requests");
            }
            EntityBeanObject child = SDPAPIUtil.getEntityBeanObject("request", childId);
            if (child == null) {
                throw new SDPAPIException(4001, "merge_requests");
            }
            DataObject conv = DataAccess.constructDataObject();
            Row row = new Row("Conversation");
            row.set("WORKORDERID", parentId);
            row.set("CHILD_WOID", childId);
            row.set("TITLE", child.optString("subject"));
            row.set("CREATEDTIME", System.currentTimeMillis());
            EntityBeanObject requester = child.getEntityBeanObject("requester");
            row.set("REQUESTERID", requester == null ? null : requester.getId());
            conv.addRow(row);
            // its description, which a split of the conversation reads back
            Row description = new Row("ConversationDescription");
            // The description row takes its CONVERSATIONID from the conversation row in the same
            // DataObject, so both are added by one DataAccess.add.
            description.set("CONVERSATIONID", row.get("CONVERSATIONID"));
            description.set("DESCRIPTION", child.optString("description"));
            conv.addRow(description);
            // its own history goes with it, so both entries are the parent's: MERGE for all, MERGEWITH naming it for technicians
            conv.addRow(com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().createHistoryRow(parentId, apiRequest.userId, "MERGE"));
            conv.addRow(com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().createHistoryRow(parentId, apiRequest.userId, "MERGEWITH", "Request ID " + childId + " merged with this request"));
            DataAccess.add(conv);
            // The merged request goes without passing through trash, as a direct internal delete.
            HashMap transientValues = new HashMap();
            WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
            // The flag in the WorkOrderTransientObject marks the delete as a direct internal one
            // for the delete call below.
            woTransObj.setIsInternalScheduleDirectDelete(true);
            transientValues.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
            APIRequest delete = SDPAPIUtil.invokeDeleteAPI("request", childId, null, apiRequest.userId, true, true, false, transientValues);
            // A failed delete of a child ends the whole merge with 4004, after that child's
            // conversation and history rows are already stored.
            if (!SDPAPIUtil.isAPICallSuccessfull(delete)) {
                throw new SDPAPIException(4004);
            }
        }
        return response(apiRequest, "request", SDPAPIUtil.getEntityBeanObject("request", parentId), "sdp.api.request.merge.success");
    }

    // ------------------------------------------------------------------ trash

    public void moveToTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> messages) throws Exception {
        setTrashed(entityData, messages, true);
    }

    public void restoreFromTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> messages) throws Exception {
        setTrashed(entityData, messages, false);
    }

    /**
     * A request in trash is one no longer marked as parent (ISPARENT false), with a WORKORDERDELETEHISTORY row
     * of who moved it there and when, removed on restore. The move to trash is
     * a delete of the request as its listeners see it (the workflows' MOVED_TO_TRASH event).
     */
    private void setTrashed(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> messages, boolean trash) throws Exception {
        // Listener events are built only when the APIContext holds a request; without one the rows
        // are still changed but no listener runs.
        APIRequest apiRequest = com.calvodex.sdpod.v3api.APIContext.getAPIRequest();
        for (Map.Entry<Long, Pair<EntityBeanObject, DataObject>> e : entityData.entrySet()) {
            // Each request is handled on its own: a failure is logged and recorded as that
            // request's failure, and the rest go on, so messages needs an entry for every key of
            // entityData.
            try {
                EntityBeanObject bean = e.getValue().getLeft();
                // A move to trash is sent to the listeners as a DELETE with the current bean and
                // no new bean.
                EntityEvent event = trash && apiRequest != null ? new EntityEvent(EventType.DELETE, apiRequest, bean, null, new HashMap<String, FieldDiff>(), messages.get(e.getKey())) : null;
                if (!trash && apiRequest != null) {
                    // a restore is an update of the request out of the trash (RESTORE_FROM_TRASH of the workflow)
                    EntityBeanObject restored = EntityBeanObject.getNewBeanObject(Entity.getByName("request"), bean);
                    restored.put("is_trashed", false);
                    // The old bean is set on the request's WorkOrderTransientObject so listeners
                    // of the UPDATE can compare it with the copy that has is_trashed false.
                    WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).setOldWOBean((com.calvodex.sdpod.v3api.bean.WorkOrder) bean);
                    event = new EntityEvent(EventType.UPDATE, apiRequest, bean, restored, new HashMap<String, FieldDiff>(), messages.get(e.getKey()));
                }
                if (event != null) {
                    for (EntityListener listener : Entity.getByName("request").getListeners()) {
                        // Listeners run in order around the write: every beforeDBEvent, then the
                        // update, then every afterDBEvent.
                        listener.beforeDBEvent(event);
                    }
                }
                // The row change is made on a clone, so the DataObject held in entityData is not
                // modified.
                DataObject dobj = (DataObject) e.getValue().getRight().clone();
                Row row = dobj.getRow("WorkOrder");
                row.set("ISPARENT", !trash);
                dobj.updateRow(row);
                if (trash) {
                    // who moved it to trash and when (WORKORDERDELETEHISTORY, read back as deleted_by and deleted_on)
                    Row deleted = new Row("WORKORDERDELETEHISTORY");
                    deleted.set("WORKORDERID", e.getKey());
                    deleted.set("DELETEDBY", SDPAPIUtil.getCurrentUser());
                    deleted.set("DELETEDDATE", System.currentTimeMillis());
                    dobj.addRow(deleted);
                } else {
                    // A restore removes every delete-history row of the request.
                    DataAccess.delete(new Criteria(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"), e.getKey(), QueryConstants.EQUAL));
                }
                DataAccess.update(dobj);
                if (event != null) {
                    for (EntityListener listener : Entity.getByName("request").getListeners()) {
                        listener.afterDBEvent(event);
                    }
                }
                messages.get(e.getKey()).addLocalizedSuccessMessage(trash ? "sdp.api.request.trash.success" : "sdp.api.request.restore.success");
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Cannot change trash state of request " + e.getKey(), ex);
                messages.get(e.getKey()).addFailure(ex);
            }
        }
    }

    // ------------------------------------------------------------------ linked requests

    private DataObject getLinks(Long woID) throws Exception {
        // Finds the requests whose LINKEDWORKORDERID is woID, that is, the requests linked to it;
        // each WorkOrderStates row holds only one such id.
        Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), woID, QueryConstants.EQUAL);
        return DataAccess.get("WorkOrderStates", crit);
    }

    public APIResult linkRequests(APIRequest apiRequest) throws Exception {
        JSONArray links = apiRequest.inputData.getInputJSON().optJSONArray("link_requests");
        if (links == null || links.length() == 0) {
            throw new SDPAPIException(4012, "link_requests");
        }
        Long woID = apiRequest.entityId;
        for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.getJSONObject(i);
            JSONObject linked = link.optJSONObject("linked_request");
            // A linked request's id may be given under linked_request or directly on the entry.
            Long linkedId = Long.valueOf((linked != null ? linked.get("id") : link.get("id")).toString());
            // Linking a request to itself fails with 4001, and a request without a WorkOrderStates
            // row fails the same way.
            if (linkedId.equals(woID)) {
                throw new SDPAPIException(4001, "link_requests");
            }
            DataObject dobj = DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), linkedId, QueryConstants.EQUAL));
            Row row = dobj.getRow("WorkOrderStates");
            if (row == null) {
                throw new SDPAPIException(4001, "link_requests");
            }
            Long previous = (Long) row.get("LINKEDWORKORDERID");
            // Setting the link overwrites any earlier one, so a request linked elsewhere moves to
            // this request.
            row.set("LINKEDWORKORDERID", woID);
            row.set("LINKCOMMENTS", link.optString("comments", null));
            dobj.updateRow(row);
            // the linked request is linked to this one, this one is linked from it; the comments follow "COMMENTS :"
            String comments = link.has("comments") ? " COMMENTS :" + link.optString("comments") : "";
            dobj.addRow(com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().createHistoryRow(linkedId, apiRequest.userId, "LINKREQUESTTO", "Request ID " + woID + comments));
            dobj.addRow(com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().createHistoryRow(woID, apiRequest.userId, "LINKREQUESTFROM", "Request ID " + linkedId + comments));
            DataAccess.update(dobj);
            // the request it was linked to before may have no links left
            if (previous != null && !previous.equals(woID)) {
                setHasLinkedRequests(previous);
            }
        }
        // This request's flag is set once, after all links are written, and the answer is the full
        // list of links read back.
        setHasLinkedRequests(woID);
        return getAllLinkedRequests(apiRequest);
    }

    private void setHasLinkedRequests(Long woID) throws Exception {
        DataObject dobj = DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, QueryConstants.EQUAL));
        Row row = dobj.getRow("WorkOrderStates");
        if (row != null) {
            // The flag is true while at least one row links to this request.
            row.set("HASLINKEDREQUEST", getLinks(woID).containsTable("WorkOrderStates"));
            dobj.updateRow(row);
            DataAccess.update(dobj);
        }
    }

    public APIResult getAllLinkedRequests(APIRequest apiRequest) throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        DataObject links = getLinks(apiRequest.entityId);
        Iterator rows = links.getRows("WorkOrderStates");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Long linkedId = (Long) row.get("WORKORDERID");
            JSONObject link = new JSONObject();
            link.put("linked_request", com.calvodex.sdpod.v3api.utils.APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("request"), linkedId));
            // Missing comments are given as JSON null, not left out.
            link.put("comments", row.get("LINKCOMMENTS") == null ? JSONObject.NULL : row.get("LINKCOMMENTS"));
            result.add(link);
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("link_requests", false);
        // one object a link, as the callers of the operation read it (JSONObject[])
        er.setData(result.toArray(new JSONObject[0]));
        EntityMessages em = new EntityMessages(apiRequest.entityId);
        em.addSuccessMessage();
        er.addMessages(em);
        apiRequest.er = er;
        return new APIResult(er);
    }

    public APIResult unlinkRequests(APIRequest apiRequest) throws Exception {
        JSONArray links = apiRequest.inputData.getInputJSON().optJSONArray("link_requests");
        Long woID = apiRequest.entityId;
        DataObject dobj = getLinks(woID);
        Iterator rows = dobj.getRows("WorkOrderStates");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Without a link_requests array every link of this request is removed.
            boolean unlink = links == null;
            String comments = "";
            for (int i = 0; links != null && i < links.length(); i++) {
                JSONObject link = links.getJSONObject(i);
                JSONObject linked = link.optJSONObject("linked_request");
                Object id = linked != null ? linked.opt("id") : link.opt("id");
                // Ids are compared as text, so 7 and "7" both match row 7; with entries for 7
                // only, rows 7 and 9 leave only 9 linked.
                if (id != null && row.get("WORKORDERID").toString().equals(id.toString())) {
                    unlink = true;
                    // When several entries match the same row, the comments of the last one go
                    // into the history.
                    comments = link.has("comments") ? " COMMENTS :" + link.optString("comments") : "";
                }
            }
            if (unlink) {
                row.set("LINKEDWORKORDERID", null);
                row.set("LINKCOMMENTS", null);
                dobj.updateRow(row);
                Long linkedId = (Long) row.get("WORKORDERID");
                dobj.addRow(com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().createHistoryRow(linkedId, apiRequest.userId, "DELINKREQUESTTO", "Request ID " + woID + comments));
                dobj.addRow(com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().createHistoryRow(woID, apiRequest.userId, "DELINKREQUESTFROM", "Request ID " + linkedId + comments));
            }
        }
        // All unlinks and history rows are written in one update, and the flag is recomputed
        // afterwards.
        DataAccess.update(dobj);
        setHasLinkedRequests(woID);
        return response(apiRequest, "link_requests", null, "sdp.api.request.unlink.success");
    }

    // ------------------------------------------------------------------ resolution

    public APIResult getResolution(APIRequest apiRequest) throws Exception {
        DataObject dobj = DataAccess.get("RequestResolution", new Criteria(Column.getColumn("RequestResolution", "REQUESTID"), apiRequest.entityId, QueryConstants.EQUAL));
        JSONObject resolution = new JSONObject();
        // A request with no resolution row answers with content null.
        Object content = dobj.containsTable("RequestResolution") ? dobj.getFirstValue("RequestResolution", "RESOLUTION") : null;
        resolution.put("content", content == null ? JSONObject.NULL : content);
        return response(apiRequest, "resolution", resolution, null);
    }

    /** Adds (or replaces) the request's resolution; with add_to_linked_requests it is copied to the linked requests. */
    public APIResult addResolution(APIRequest apiRequest) throws Exception {
        JSONObject resolution = apiRequest.inputData.getInputJSON().optJSONObject("resolution");
        JSONObject wrapped = apiRequest.inputData.getInputJSON().optJSONObject("request");
        // The top-level resolution wins when both forms are sent.
        if (resolution == null && wrapped != null) {
            // an internal call (a problem's solution copied to its incidents) sends it held under the request
            resolution = wrapped.optJSONObject("resolution");
        }
        if (resolution == null || !resolution.has("content")) {
            throw new SDPAPIException(4012, "resolution");
        }
        Long woID = apiRequest.entityId;
        // an edit of the request, which names it in the history as the resolution's add or update
        WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).setCurrentConvenienceOperation(WOConvenienceOperations.RESOLUTIONS);
        // Only the content is sent in the edit; solutions, attachments and add_to_linked_requests
        // are used only by the copy below.
        APIResult edited = editRequest(apiRequest, new JSONObject().put("resolution", new JSONObject().put("content", resolution.getString("content"))), false, null);
        // editRequest stored the edit's response in apiRequest.er, so this checks the edit itself;
        // a failed edit's result is returned as it is.
        if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            return edited;
        }
        // The answer is the resolution read back after the edit, and getResolution also replaces
        // apiRequest.er with it.
        EntityOrRelationshipResponse er = getResolution(apiRequest).er;
        if (resolution.optBoolean("add_to_linked_requests")) {
            // the copy takes arrays, and leaves the linked requests the request's own solutions, as WorkOrderListener's copy does
            JSONArray solutionIds = resolution.has("solutions") ? resolution.getJSONArray("solutions") : new JSONArray();
            // The parent's associated solutions are added to solutionIds before the copy, so the
            // linked requests get them along with the ids given.
            WorkOrderAPIUtil.getInstance().addParentRequestSolutionsToList(WorkOrderAPIUtil.getInstance().getAssociatedSolutionsDO(woID), solutionIds);
            ArrayList skipped = WorkOrderAPIUtil.getInstance().copyResolutionToLinkedRequests(woID, resolution.getString("content"), apiRequest.userId, solutionIds, resolution.has("attachments") ? resolution.getJSONArray("attachments") : new JSONArray());
            if (skipped != null && !skipped.isEmpty()) {
                // Requests the copy could not handle do not fail the operation; they are listed in
                // a warning on the first message.
                er.getMessages().get(0).addLocalizedMesasge(MessageType.WARNING, "api.resolution.linked.notprocessed", new Object[] { skipped.toString() });
            }
        }
        return new APIResult(er);
    }

    // ------------------------------------------------------------------ form and lookups

    public APIResult getNewFormCombinedResponse(APIRequest apiRequest) throws Exception {
        JSONObject form = WorkOrderAPIUtil.getInstance().getRequestNewFormJSON(apiRequest);
        // A response_status inside the form marks a failure; its first message's status code
        // becomes the failure, reported against template.
        JSONObject failed = form.optJSONObject("response_status");
        if (failed == null) {
            return response(apiRequest, "newform", form, null);
        }
        // the template could not be read (e.g. it does not exist): its failure is the answer
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("newform");
        EntityMessages em = new EntityMessages(apiRequest.entityId);
        em.addFailure(new SDPAPIException(failed.getJSONArray("messages").getJSONObject(0).getInt("status_code"), "template"));
        er.addMessages(em);
        apiRequest.er = er;
        return new APIResult(er);
    }

    public APIResult getStatusMandatoryFieldsForRequest(APIRequest apiRequest) throws Exception {
        Long woID = apiRequest.entityId;
        Object templateId = SDPAPIUtil.getFieldValueFromDB("request", woID, "template");
        // The template id is read from the database as a Number and passed as a long, or null when
        // the request has none.
        JSONObject fields = WorkOrderAPIUtil.getInstance().getStatusMandatoryFieldsJSON(woID, templateId == null ? null : ((Number) templateId).longValue());
        String key = WOConvenienceOperations.STATUS_MANDATORY_FIELDS.getJSONKeyString();
        // Only the sub-object under the operation's key is answered, not the whole result.
        return response(apiRequest, key, fields.optJSONObject(key), null);
    }

    public APIResult getRequestDescription(APIRequest apiRequest) throws Exception {
        EntityBeanObject request = SDPAPIUtil.getEntityBeanObject("request", apiRequest.entityId);
        // The id is answered as a string, and the description is null when no request bean is
        // found.
        JSONObject data = new JSONObject().put("id", String.valueOf(apiRequest.entityId)).put("description", request == null ? JSONObject.NULL : request.opt("description"));
        return response(apiRequest, "request", data, null);
    }

    /**
     * The values a service question may take (the question named after the operation, by its id or
     * its key, e.g. qstn_select_12): its options, each with its id and text.
     */
    public APIResult getQuestionAllowedValues(APIRequest apiRequest) throws Exception {
        String question = apiRequest.convenienceOperationParam;
        if (question == null) {
            throw new SDPAPIException(4007);
        }
        // The id is the text after the last underscore: "qstn_select_12" gives 12, and a plain
        // "12" also gives 12 because lastIndexOf returns -1. A tail that is not a number ends in
        // NumberFormatException.
        Long questionId = Long.valueOf(question.substring(question.lastIndexOf('_') + 1));
        JSONArray values = com.calvodex.servicedesk.utils.ServiceCatalogUtil.getInstance().getQuestionOptions(questionId);
        return response(apiRequest, WOConvenienceOperations.QUESTION_ALLOWED_VALUES.getJSONKeyString(), new JSONObject().put(question, values), null);
    }

    /** The transitions that leave the request's status in its life cycle, with their ids. */
    public APIResult getTransitions(APIRequest apiRequest) throws Exception {
        com.calvodex.sdpod.v3api.bean.WorkOrder woBean = (com.calvodex.sdpod.v3api.bean.WorkOrder) SDPAPIUtil.getEntityBeanObject("request", apiRequest.entityId);
        if (woBean == null) {
            throw new SDPAPIException(4007);
        }
        com.calvodex.sdpod.v3api.workflow.lifecycle.LifeCycleInstanceData lifeCycle = com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil.getInstance().getLifeCycleInstanceData(woBean);
        // A request without a life cycle answers with an empty array.
        return response(apiRequest, WOConvenienceOperations.GET_TRANSITIONS.getJSONKeyString(), new JSONArray(lifeCycle == null ? new ArrayList() : lifeCycle.getOutgoingTransitions(woBean.getStatusID())), null);
    }

    public APIResult getConnectedStatuses(APIRequest apiRequest) throws Exception {
        return response(apiRequest, WOConvenienceOperations.GET_CONNECTED_STATUSES.getJSONKeyString(), new JSONObject().put("statuses", getNextStatuses(apiRequest.entityId)), null);
    }

    /** The statuses the request's life cycle lets it move to next. */
    private JSONArray getNextStatuses(Long woID) throws Exception {
        com.calvodex.sdpod.v3api.bean.WorkOrder woBean = (com.calvodex.sdpod.v3api.bean.WorkOrder) SDPAPIUtil.getEntityBeanObject("request", woID);
        JSONArray result = new JSONArray();
        if (woBean == null) {
            throw new SDPAPIException(4007);
        }
        // Next nodes come from the request's template and current status.
        List nodes = com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil.getInstance().getNextValidNodes(woBean.getTemplateID(), woBean.getStatusID(), woBean, false);
        if (nodes != null) {
            for (Object node : nodes) {
                // Numeric nodes are answered as the status's partial data; any other node is put
                // in the array as it is.
                result.put(node instanceof Number ? com.calvodex.sdpod.v3api.utils.APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("status"), ((Number) node).longValue()) : node);
            }
        }
        return result;
    }

    public APIResult getSLAEscalations(APIRequest apiRequest) throws Exception {
        return response(apiRequest, WOConvenienceOperations.GET_SLA_ESCALATIONS.getJSONKeyString(), new JSONObject().put("sla_escalations", WorkOrderAPIUtil.getInstance().getRequestSLAEscalations(apiRequest.entityId)), null);
    }

    /** The approval mail's content for the request (its subject and description). */
    public APIResult getApprovalNotificationContent(APIRequest apiRequest) throws Exception {
        // Both texts come from the Approval_Notification template, with the request's variables
        // replaced by the request handler.
        JSONObject template = com.calvodex.sdpod.v3api.utils.APIFrameworkUtil.getNotificaitonTemplateDetails("Approval_Notification");
        EntityBeanObject request = SDPAPIUtil.getEntityBeanObject("request", apiRequest.entityId);
        com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler handler = (com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler) Entity.getByName("request").getHandlerInstance();
        JSONObject content = new JSONObject();
        content.put("subject", handler.replaceVariables(apiRequest.entityId, template.optString("subject", ""), request, false));
        content.put("description", handler.replaceVariables(apiRequest.entityId, template.optString("content", ""), request, true));
        return response(apiRequest, WOConvenienceOperations.GET_APPROVAL_NOTIFICATION_CONTENT.getJSONKeyString(), content, null);
    }

    /** Submits the request for approval: an approval level with the approvers given. */
    public APIResult submitForApproval(APIRequest apiRequest) throws Exception {
        JSONObject input = apiRequest.inputData.getInputJSON();
        JSONArray approvals = input.optJSONArray("approvals");
        // An approval level with no approvers is refused with 4012 before any call is made.
        if (approvals == null || approvals.length() == 0) {
            throw new SDPAPIException(4012, "approvals");
        }
        String url = "/requests/" + apiRequest.entityId + "/approval_levels";
        // The level is added through the API under this request's approval_levels path, and that
        // call's response becomes this operation's answer.
        APIRequest level = SDPAPIUtil.invokeAddAPI("approval_level", url, new JSONObject().put("approval_level", new JSONObject().put("approvals", approvals)), apiRequest.userId, false, false, false, false, null, false, true);
        apiRequest.er = level.er;
        return new APIResult(level.er);
    }

    /** Copies the checklists given (or those of the template) to the request. */
    public APIResult associateChecklists(APIRequest apiRequest) throws Exception {
        JSONArray checklists = apiRequest.inputData.getInputJSON().optJSONArray("checklists");
        Object templateId = SDPAPIUtil.getFieldValueFromDB("request", apiRequest.entityId, "template");
        // The checklists array is passed as given, null included, together with the request's
        // template id.
        com.calvodex.sdpod.v3api.utils.ChecklistUtil.copyChecklistGroupDetails(apiRequest.entityId, templateId == null ? null : ((Number) templateId).longValue(), checklists, false);
        return response(apiRequest, WOConvenienceOperations.ASSOCIATE_CHECKLISTS.getJSONKeyString(), null, "sdp.api.request.checklist.associate.success");
    }
}
