package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.utils.JSONUtil;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {

	private static WorkOrderUtil woUtil = null;

	/**
	 * Only adds a warning to the response; the technician assignment itself is never rejected
	 * here.
	 */
	public void handleTechOnLeave(EntityEvent event, WorkOrder woNewBean, WorkOrder woOldBean, DataObject woDO) throws Exception {
		Boolean isAdd = event.getType().equals(EventType.ADD) ? true : false;
		// String.valueOf compares null technician IDs and due-by times without throwing, so two
		// nulls count as unchanged.
		if((isAdd && woNewBean.getTechnicianID() != null) || (!isAdd && (!String.valueOf(woOldBean.getTechnicianID()).equals(String.valueOf(woNewBean.getTechnicianID())) || !String.valueOf(woOldBean.getDueByTime()).equals(String.valueOf(woNewBean.getDueByTime()))))){ // Technician set on add, or technician / due-by time changed on update
			// The due-by time is read from the DataObject rather than from either bean.
			Long crittime = (Long) woDO.getFirstValue("WorkOrder", "DUEBYTIME");
			String backupTechBehav = woUtil.backupTechValue();
			if(backupTechBehav.equals("CurrentTime")) { // Leave is checked at the current time instead of the due-by time
				crittime = System.currentTimeMillis();
			}
			if(woUtil.isTechOnLeave(woNewBean.getTechnicianID(), crittime)) {
				SDResourceBundle resourceBundle = new SDResourceBundle(event.request.userId);
				String msg = resourceBundle.getString("sdp.request.leave.pickup.infomsg");
				if(backupTechBehav.equals("CurrentTime")) {
					msg = resourceBundle.getString("sdp.request.leave.pickup.infomsg.created");
				}
				addWarningMessageToResponse(msg);
			}
		}
	}

	/**
	 * Any differing resource key outside checkbox questions counts as a modification and returns
	 * at once; checkbox answers go through the checks below.
	 */
	public Boolean isResourceModified(JSONObject woOldObj, JSONObject woNewObj) throws Exception {

		JSONObject oldResources = woOldObj.optJSONObject("resources");
		JSONObject newResources = woNewObj.optJSONObject("resources");
		JSONObject diffJSON = JSONUtil.getInstance().findDiffJSONObject(oldResources, newResources);
		if(diffJSON != null && diffJSON.has("new") && diffJSON.getJSONObject("new") != JSONObject.NULL && diffJSON.getJSONObject("new").length() > 0) {
			JSONObject newJSON = diffJSON.getJSONObject("new");
			Iterator resItr = newJSON.keys();
			while(resItr.hasNext()) {
				String newKey = resItr.next().toString();
				Iterator qstnItr = newJSON.getJSONObject(newKey).keys();
				while(qstnItr.hasNext()) {
					String newQKey = qstnItr.next().toString();
					if(!newQKey.startsWith("qstn_check_")) {
						return true;
					} else { // If the question type is checkbox
						// Checkbox values come from the new resources, not the diff. An emptied
						// array, or entries carrying "id", count as modified.
						JSONArray chkBoxArr = newResources.getJSONObject(newKey).getJSONArray(newQKey);
						if(chkBoxArr.length() == 0) {
							return true;
						}
						if(chkBoxArr.getJSONObject(0).has("id")) {
							return true;
						}
					}
				}
			}
			// Checkbox entries without "id" count as modified only when the diff keyed on "name"
			// is non-empty.
			JSONObject diffJSONwithName = JSONUtil.getInstance().findDiffJSONObject(diffJSON.getJSONObject("old"), newJSON, "name");
			if(diffJSONwithName != null && diffJSONwithName.has("new") && diffJSONwithName.getJSONObject("new") != JSONObject.NULL && diffJSONwithName.getJSONObject("new").length() > 0) {
				return true;
			}
		}
		return false;
	}

	/*
	 * Converts null description, resolution and short description values in the DataObject into empty strings.
	 */
	protected void handleNullValuesInDO(APIRequest apiRequest, DataObject woDO) throws Exception {
		// Only the first row of each table is checked, and a missing table is skipped.
		if(woDO.containsTable("WorkOrderToDescription")) {
			String description = (String) woDO.getFirstValue("WorkOrderToDescription", "FULLDESCRIPTION");
			if(description == null) {
				woDO.set("WorkOrderToDescription", "FULLDESCRIPTION", "");
			}
		}
		if(woDO.containsTable("RequestResolution")) {
			String resolution = (String) woDO.getFirstValue("RequestResolution", "RESOLUTION");
			if(resolution == null) {
				woDO.set("RequestResolution", "RESOLUTION", "");
			}
		}
		if(woDO.containsTable("WorkOrder")) {
			String short_description = (String) woDO.getFirstValue("WorkOrder", "DESCRIPTION");
			if(short_description == null) {
				woDO.set("WorkOrder", "DESCRIPTION", "");
			}
		}
	}
}
