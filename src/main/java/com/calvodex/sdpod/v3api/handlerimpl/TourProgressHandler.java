/*
 * Keeps tour progress per user: server-side reads are narrowed to the requesting user, updates are
 * allowed only to the record's owner, and history entries use the request's convenience operation
 * name.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;

public class TourProgressHandler extends DefaultEntityHandler {

	private static Logger logger = Logger.getLogger(TourProgressHandler.class.getName());

	public TourProgressHandler(Entity entity) {
		super(entity);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// Requests flagged fromClient get no user filter here, and the inherited scoping is not
		// called in either case.
		if (!apiRequest.requestPolicy.fromClient) {
			Criteria tourCrit = query.getCriteria();
			Criteria userCrit = new Criteria(Column.getColumn("TOUR_PROGRESS", "USERID"), apiRequest.userId,
					0);
			Criteria crit = null;
			if (tourCrit != null) {
				crit = tourCrit.and(userCrit);
			} else {
				crit = userCrit;
			}
			query.setCriteria(crit);
		}
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {
		// For UPDATE the inherited role check is skipped; the answer rests only on the stored
		// record's user id matching the requester's.
		if (apiRequest.operation == EntityOperation.UPDATE) {
			return info.oldBean.getEntityBeanObject(("user")).getLong("id") == apiRequest.userId;
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
		// The name comes from the current request's transient values, so it is null unless
		// convenienceOperationName was stored there.
		APIRequest apiRequest = APIContext.getAPIRequest();
		String convenienceOperationName = (String) apiRequest.getTransientValue("convenienceOperationName");
		return convenienceOperationName;
	}
}
