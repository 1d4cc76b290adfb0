/*
 * Guards call-history records so that users without SDAdmin only see and update calls they took
 * part in. Both methods start from the inherited checks and only narrow what those allow.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

public class TelephonyHistoryHandler extends DefaultEntityHandler{
	
	public TelephonyHistoryHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles,EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		Long callerId = 0L;
        Long receiverId = 0L;
		if(super.isAuthorized(info, definedRoles, eob, apiRequest)){
			// Extra rules apply only to a non-empty UPDATE with a stored old record; any other
			// request that passed the inherited check is allowed.
			if("UPDATE".equals(apiRequest.operation.toString()) && !eob.isEmpty()) {
				EntityBeanObject callerObject= info.oldBean;
		        if(callerObject != null){
		            callerId = callerObject.optJSONObject("caller").optLong("id");
		            receiverId = callerObject.optJSONObject("receiver").optLong("id");
		            Long userId = apiRequest.userId;
		            // SDAdmin is allowed before the caller and receiver are compared.
		            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
		            	return true;
		            }
		            // Others must be the stored caller or receiver, and a nonzero entity_id in the
		            // input must also pass the work-order access check: user 5 on a call from 5 to
		            // 9 with no entity_id is allowed, user 7 is refused.
		            if(userId.equals(callerId) || userId.equals(receiverId)) {
		            	if(eob.optLong("entity_id") != 0) {
			            	Long entity_id = eob.getLong("entity_id");
			            	if(!WorkOrderUtil.getInstance().checkUserAccessPersmission(entity_id)) {
			            		return false;
			            	}
			            }
		            	return true;
		            }
		            else{
		            	return false;
		            }
				}
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		// Non-admins get a caller-or-receiver filter, and-ed onto any criteria already on the
		// query so earlier filters still hold.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			Long userId = apiRequest.userId;
			Criteria crit = new Criteria(Column.getColumn("Call_History","RECEIVERID"),userId,0);
			Criteria crit1 = new Criteria(Column.getColumn("Call_History","CALLERID"), userId, 0);
			if(query.getCriteria() != null) {
				query.setCriteria(query.getCriteria().and(crit.or(crit1)));
			}
			else {
				query.setCriteria(crit.or(crit1));
			}
		}
	}
}
