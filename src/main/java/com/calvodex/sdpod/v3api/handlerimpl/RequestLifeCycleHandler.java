/*
 * Serves the get_connected_nodes convenience call and hands every other operation to the admin
 * handler. The call checks get rights and loads the life cycle's instance data by the path id. It
 * then walks the outgoing transitions of the requested node and returns each distinct target
 * status once, as partial status data in a "statuses" response with a success message keyed by the
 * life cycle id.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.lifecycle.LifeCycleInstanceData;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Handles request life cycles, adding get_connected_nodes: the statuses the life cycle's
 * transitions lead to from a node (node_entity_id, a status id, or 0 for the life cycle's start),
 * as the new request form reads them, e.g. GET /request_lifecycles/{id}/get_connected_nodes.
 */
public class RequestLifeCycleHandler extends AdminEntityHandler {

	public RequestLifeCycleHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		if (!"get_connected_nodes".equals(apiRequest.convenienceOperationName)) {
			return super.handleOperation(apiRequest);
		}
		// The check uses the entity's "get" roles and no bean, so it depends only on the caller
		// and the entity; a refusal throws SDPAPIException 4002.
		if (!isAuthorized(getAuthInfo(apiRequest, EntityOperation.GET), entity.getRoles("get"), null, apiRequest)) {
			throw new SDPAPIException(4002);
		}
		LifeCycleInstanceData data = RequestLifeCycleUtil.getInstance().getLifeCycleInstanceDataForLifeCycle(apiRequest.entityId);
		if (data == null) {
			throw new SDPAPIException(4007);
		}
		// optLong gives 0 when node_entity_id is absent or not a number, and 0 is passed on as
		// null so the transitions out of the life cycle's start are read.
		long node = apiRequest.inputData.getInputJSON().optLong("node_entity_id");
		ArrayList<Long> targets = new ArrayList<Long>();
		JSONArray statuses = new JSONArray();
		for (TransitionBean transition : data.getOutgoingTransitions(node == 0 ? null : node)) {
			// Several transitions can lead to one status, and only the first is kept, in
			// transition order; targets 5, 7, 5 yield statuses 5 and 7.
			if (!targets.contains(transition.getTargetNodeEntityID())) {
				targets.add(transition.getTargetNodeEntityID());
				statuses.put(APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("status"), transition.getTargetNodeEntityID()));
			}
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("statuses");
		er.setData(statuses);
		EntityMessages em = new EntityMessages(apiRequest.entityId);
		em.addSuccessMessage();
		er.addMessages(em);
		apiRequest.er = er;
		return new APIResult(er);
	}
}
