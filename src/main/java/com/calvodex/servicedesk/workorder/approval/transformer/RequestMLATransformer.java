/*
 * Adds derived fields to approval-level and approval JSON as each entity is written out, through
 * one shared instance built in the static block and returned by getInstance. For names containing
 * "approval_level" it fills in the type and associated entity, and flags a decided level as
 * current when it is the request's last level. For other names containing "approval" it builds an
 * approve link, but only for a pending approval whose approver is the logged-in user. The
 * last-level id is kept as a transient value on the current API request, so later levels in the
 * same request reuse it.
 */
package com.calvodex.servicedesk.workorder.approval.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.MLAModuleTransformer;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RequestMLATransformer extends MLAModuleTransformer {
    
	 private static RequestMLATransformer requestMLATransformer = null;
	    
	    private static Logger logger = Logger.getLogger(RequestMLATransformer.class.getName());
	    
	    static {
	        requestMLATransformer = new RequestMLATransformer();
	    }
	    
	    public static RequestMLATransformer getInstance() {
	        return requestMLATransformer;
	    }
	    
	    private RequestMLATransformer() {

		}
	    
		public void transformJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo, String entityName) throws Exception{
	    	// This check must stay ahead of the "approval" branch below, because "approval_level"
	    	// also contains "approval" and would otherwise get approval handling.
	    	if(entityName.contains("approval_level")) {
	    		List<String> fieldsRequired = null;
	    		if(listInfo != null) {
	    			fieldsRequired = listInfo.getRequiredFields();
	    		}
	    		// A null list means the caller asked for no field subset, so both derived fields
	    		// are added.
	    		if(fieldsRequired == null || fieldsRequired.contains("value")) {
	         		entityJSON.put(Entity.getByName("approval_level").getFieldByName("type"), "template_configurations");
	    		}
	     		if(fieldsRequired == null || fieldsRequired.contains("associated_entity")) {
	         		entityJSON.put("associated_entity", "request");
	    		}
	     		JSONObject approvalLevelStatusJson = entityJSON.optJSONObject("status");
	     		// Only levels whose status id equals the denied or approved id are checked for
	     		// being current; pending levels never get is_current.
	     		if(approvalLevelStatusJson != null && ((MultiLevelApprovalUtil.denied).equals(approvalLevelStatusJson.getLong("id")) || (MultiLevelApprovalUtil.approved).equals(approvalLevelStatusJson.getLong("id")))) {
	     			Long approvalLevelId = entityJSON.getLong("id");
	     			APIRequest apiReq = APIContext.getAPIRequest();
	     			// the last level id is cached on the request so it is looked up only once
	     			Long lastLevelId = (Long)apiReq.getTransientValue("lastLevelId");
	     			if(lastLevelId == null) {
	     				// The first decided level in a request computes the value from the nested
	     				// request id, and every later level reads the stored one.
	     				lastLevelId = RequestMLAUtil.getInstance().getLastApprovalLevelId(entityJSON.getJSONObject("request").getLong("id"));
	     				apiReq.setTransientValue("lastLevelId", lastLevelId);
	     			}
	     			if(lastLevelId.equals(approvalLevelId)) {
	     				entityJSON.put("is_current", Boolean.TRUE);
	     			}
	     		}
	    	} else if (entityName.contains("approval")) {
	    		
	    		Long loggedInUser = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
	    		
	    		JSONObject approverJSON = entityJSON.optJSONObject("approver");
				if(approverJSON != null) {
					
					Long approver = approverJSON.getLong("id");
		    		
		    		JSONObject approvalStatus = entityJSON.getJSONObject("status");
		    		Long statusId = approvalStatus.getLong("id");
		    		
		    		
		    		// The link is built only when both hold: the logged-in user is this approval's
		    		// approver and the status is of pending type.
		    		if(loggedInUser.equals(approver) && RequestMLAUtil.getInstance().isStatusTypePending(statusId)) {
		    			JSONObject approvalLevelJSON = entityJSON.getJSONObject("approval_level");
						JSONObject requestJSON = approvalLevelJSON.getJSONObject("request");
						Long requestId = requestJSON.getLong("id");
		    			String key = entityJSON.optString("key");
		    			// With request 7 and approver 3, this gives
		    			// "/approval/Approve.jsp?ITEMID=7&woID=7&MODULE=Request&KEY=<key>&USERID=3&PORTALID=<helpdesk>&approval_id=<id>".
		    			// The request id fills both ITEMID and woID.
		    			String val="/approval/Approve.jsp?ITEMID="+requestId+"&woID="+requestId+"&MODULE=Request&KEY="+key+"&USERID=" + approver + "&PORTALID="+MDHThreadLocal.getHelpdesk()+"&approval_id="+entityJSON.getLong("id");
						entityJSON.put("approval_link",val);
		    		}
				}
	    	}
	    }
}
