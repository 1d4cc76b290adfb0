/*
 * Serves the Telephony service through the v3 API. Plain get and list requests go to the default
 * handler, filtered to the Services row named Telephony. Named convenience operations pass call
 * events from the input JSON to the telephony listener, and succeed only when both the Telephony
 * integration and CTI are enabled.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.telephony.TelephonyListenerImpl;
import com.calvodex.servicedesk.telephony.util.TelephonyUtil;

import org.json.JSONObject;

public class TelephonyEntityHandler extends DefaultEntityHandler {

	public TelephonyEntityHandler(Entity entity) {
		super(entity);
	}

	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) {
		// Ignores the query, list info and navigation arguments, so every listing is narrowed to
		// this single service name.
		Criteria crit = new Criteria(Column.getColumn("Services", "SERVICENAME"), "Telephony", 0);
		return crit;
	}

	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String operationName = apiRequest.convenienceOperationName;
		if (operationName == null) {
			// the get and the list (of the Telephony service) are the generic ones
			return super.handleOperation(apiRequest);
		}
		JSONObject input = apiRequest.inputData.getInputJSON();
		// getString throws when caller or callee is missing, so both are required for every
		// call event, even before the enable check.
		String from = input.getString("caller");
		String to = input.getString("callee");
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);
		// Both flags must be on; if either is off, no listener is called and the request fails.
		if (IntegrationUtil.getInstance().isServiceEnabled("Telephony") && ServiceDeskUtil.getInstance().isCTIEnabled()) {		
			// Any other operation name calls no listener but still returns the success message
			// below.
			if ("make_call".equals(operationName)) {
				TelephonyListenerImpl.getInstance().incomingCall(from.toString(), to.toString());
			} else if ("drop_call".equals(operationName)) {
				TelephonyListenerImpl.getInstance().callHungUp(from, to);
			} else if ("pick_call".equals(operationName)) {
				// Only pick_call maps the callee's SIP address to an extension; the other two pass
				// the raw callee.
				TelephonyListenerImpl.getInstance().callPickedUp(from, TelephonyUtil.getInstance().getExtForSIP(to));
			}
			EntityMessages em = new EntityMessages();
			em.addLocalizedSuccessMessage("com.me.admin.telephony.api.success");
			er.addMessages(em);
			return new APIResult(er);
		}else {
			// Error code 4002 covers the Telephony integration being off as well as CTI being off.
			throw new SDPAPIException("sdp.api.authentication.notenabled",4002);
		}
	}
}
