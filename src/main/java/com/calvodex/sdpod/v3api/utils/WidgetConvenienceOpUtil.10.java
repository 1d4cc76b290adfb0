package com.calvodex.sdpod.v3api.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetConvenienceOpUtil {
	private static ArrayList olaWidgetNames = new ArrayList();

	/**
	 * Maps a chart bucket index to its label; the valid range of count depends on the type and
	 * there are no bounds checks for months.
	 */
	private String getColumnName(String type, int count) throws Exception {

		String[] monthNames = {SDResourceBundle.getI18nMsg("sdp.Jan"), SDResourceBundle.getI18nMsg("sdp.Feb"), SDResourceBundle.getI18nMsg("sdp.Mar"), SDResourceBundle.getI18nMsg("sdp.Apr"), SDResourceBundle.getI18nMsg("sdp.May"), SDResourceBundle.getI18nMsg("sdp.Jun"), SDResourceBundle.getI18nMsg("sdp.Jul"), SDResourceBundle.getI18nMsg("sdp.Aug"), SDResourceBundle.getI18nMsg("sdp.Sep"), SDResourceBundle.getI18nMsg("sdp.Oct"), SDResourceBundle.getI18nMsg("sdp.Nov"), SDResourceBundle.getI18nMsg("sdp.Dec")};
		if (type.equals("this_month") || type.equals("last_month")) {
			return SDResourceBundle.getI18nMsg("sdp.reports.customReport.week") + " " + count;
		} else if (type.endsWith("year")) {
			return monthNames[count - 1];
		} else if (type.endsWith("last_20_days")) {
			return monthNames[count];
		} else {
			String[] days = {SDResourceBundle.getI18nMsg("sdp.days.short.sun"), SDResourceBundle.getI18nMsg("sdp.days.short.mon"), SDResourceBundle.getI18nMsg("sdp.days.short.tue"), SDResourceBundle.getI18nMsg("sdp.days.short.wed"), SDResourceBundle.getI18nMsg("sdp.days.short.thu"), SDResourceBundle.getI18nMsg("sdp.days.short.fri"), SDResourceBundle.getI18nMsg("sdp.days.short.sat")};
			// Day buckets are 1-based starting on Sunday, so 1 is Sunday and 7 is Saturday. Any
			// other count falls through to a single space.
			if ((count > 0) && (count <= 7)) {
				return days[count - 1];
			}
		}
		return " ";
	}

	private JSONObject getListInfoForRequestWidgets(APIRequest apiRequest) throws Exception {
		return getListInfoForRequestWidgets(apiRequest, null);
	}

	/**
	 * Only the first entry of the "site" array is used; any further sites are ignored.
	 */
	private JSONObject getListInfoForRequestWidgets(APIRequest apiRequest, String widgetName) throws Exception {
		String siteStr = null;
		JSONArray group = null;
		JSONArray site = null;
		if (apiRequest.inputData.getInputJSON() != null) {
			JSONObject inputJson = apiRequest.inputData.getInputJSON();
			site = inputJson.optJSONArray("site");
			group = inputJson.optJSONArray("group");
		}
		if (site != null && !site.isEmpty() && site.length() > 0) {
			JSONObject siteObj = (JSONObject) site.get(0);
			Long site_id = siteObj.getLong("id");
			siteStr = site_id.toString();
		}

		// An absent site, or the literal text "null", falls back to "-2" when sites are enabled
		// and "-1" otherwise.
		if (siteStr == null || siteStr != null && siteStr.equals("null") || siteStr == "") {
			if (ServiceDeskUtil.getInstance().isSiteEnabled()) {
				siteStr = "-2";
			} else {
				siteStr = "-1";
			}
		}

		HashMap<Long, String> queueMap = new HashMap<Long, String>();
		if (group != null && !group.isEmpty() && group.length() > 0) {
			// Under "-2", groups are matched by name, so names are looked up from all queues. An
			// id that is not in that table maps to a null name.
			if (siteStr.equals("-2")) {
				Hashtable groupHash = QueueUtil.getInstance().getAllQueues();
				for (int i = 0; i < group.length(); i++) {
					JSONObject jObj = (JSONObject) group.get(i);
					Long id = jObj.getLong("id");
					String queuename = (String) groupHash.get(id);
					queueMap.put(id, queuename);
				}
			} else {
				for (int i = 0; i < group.length(); i++) {
					JSONObject jObj = (JSONObject) group.get(i);
					Long id = jObj.getLong("id");
					// Outside "-2", only the ids are used later, so the names stay blank.
					queueMap.put(id, "");

				}
			}
		}

		String site_criteria = getSiteGroupCriteriaAsString(siteStr, queueMap, widgetName);

		JSONObject listInfo = new JSONObject();
		// Always requests the first page of 100 rows, along with the total count.
		listInfo.put("start_index", 1);
		listInfo.put("end_index", 100);
		listInfo.put("row_count", 100);
		listInfo.put("get_total_count", true);

		JSONArray searchCriteria = new JSONArray();
		JSONObject site_crit = getSiteCriteriaAsJsonObject(siteStr);
		if (site_crit != null) {
			searchCriteria.put(site_crit);
		}
		if (queueMap != null && !queueMap.isEmpty() && queueMap.size() > 0) {
			JSONObject group_crit = getGroupJsonCriteria(siteStr, queueMap, widgetName);
			if (group_crit != null) {
				searchCriteria.put(group_crit);
			}

		}

		listInfo.put("search_criteria", searchCriteria);
		listInfo.put("site_criteria_as_str", site_criteria);
		return listInfo;
	}

	/**
	 * Builds the criteria as comma-joined JSON fragments, not a JSON array. For example, site 5
	 * with groups 3 and 7 gives the site.id fragment, a comma, then group.id in [3, 7].
	 */
	private String getSiteGroupCriteriaAsString(String siteStr, HashMap<Long, String> queueMap, String widgetName) throws Exception {
		String site_criteria = null;
		String groupParamKey = "group";
		// Widgets listed in olaWidgetNames filter on ola_group instead of group.
		if (widgetName != null && olaWidgetNames.contains(widgetName)) {
			groupParamKey = "ola_group";
		}
		// Site "0", "-2", or "-1" with sites disabled adds no site condition.
		if ((((siteStr != null && siteStr.trim().equals("0")) || siteStr.equals("-2")) || (siteStr.equals("-1") && !ServiceDeskUtil.getInstance().isSiteEnabled()))) {
			site_criteria = null;
		} else if (siteStr.equals("-1")) {
			site_criteria = "{\"field\": \"site\",\"condition\":\"is\",\"value\": null,\"logical_operator\": \"and\"}";
		} else {
			// An explicit site the user cannot access aborts with error 4002 before any criteria
			// is returned.
			if (!ServiceDeskUtil.getInstance().isUserCanAccessSite(Long.parseLong(siteStr))) {
				throw new SDPAPIException(4002);
			}
			site_criteria = "{\"field\": \"site.id\",\"condition\":\"is\",\"value\": " + siteStr + ",\"logical_operator\": \"and\"}";
		}

		// Fails with NumberFormatException when the site id is not numeric
		Long.valueOf(siteStr);
		String group_criteria = null;
		// With "0" or "-2", groups are matched by name; any other site matches them by id.
		if (((siteStr != null && siteStr.trim().equals("0")) || siteStr.equals("-2")) && (queueMap != null && !queueMap.isEmpty() && queueMap.size() > 0)) {
			ArrayList<String> groupNamesList = new ArrayList(queueMap.values());
			group_criteria = "{\"field\": \"" + groupParamKey + ".name\",\"condition\": \"in\",\"values\": " + groupNamesList + ",\"logical_operator\": \"and\"}";
		} else if (queueMap != null && !queueMap.isEmpty() && queueMap.size() > 0) {
			ArrayList<Long> groupIDList = new ArrayList(queueMap.keySet());
			group_criteria = "{\"field\": \"" + groupParamKey + ".id\",\"condition\": \"in\",\"values\": " + groupIDList + ",\"logical_operator\": \"and\"}";
		}
		if (site_criteria != null && group_criteria != null) {
			site_criteria = site_criteria + "," + group_criteria;
		} else if (group_criteria != null) {
			site_criteria = group_criteria;
		}
		return site_criteria;
	}


	private JSONObject getGroupJsonCriteria(String siteId, HashMap<Long, String> queueMap, String widgetName) throws Exception {
		JSONObject group_crit = new JSONObject();
		String groupParamKey = "group";
		if (widgetName != null && olaWidgetNames.contains(widgetName)) {
			groupParamKey = "ola_group";
		}
		group_crit.put("field", groupParamKey+".id");
		group_crit.put("condition", "in");
		group_crit.put("logical_operator", "and");
		// Only "-2" switches to name matching here, whereas the string form also treats "0" that
		// way.
		if (siteId.equals("-2")) {
			group_crit.put("field", groupParamKey+".name");
			ArrayList<String> groupNamesList = new ArrayList(queueMap.values());
			group_crit.put("values", groupNamesList);
		} else {
			ArrayList<Long> groupIDList = new ArrayList(queueMap.keySet());
			group_crit.put("values", groupIDList);
		}
		return group_crit;
	}

	/**
	 * Maps each system view key to the requester-side view that matches the current user's manager
	 * role in the current helpdesk.
	 */
	public HashMap getRequesterFilterView() throws Exception {
		Long userID = ServiceDeskUtil.getInstance().getUserId();

		HashMap<String, String> requester_filters = new HashMap<String, String>();
		requester_filters.put("Unassigned_System", "Open_Requester");
		requester_filters.put("Overdue_System_Today", "All_Pending_Requester");
		requester_filters.put("Open_System", "Open_Requester");
		requester_filters.put("Overdue_System", "Overdue_Requester");
		requester_filters.put("All_Requests", "All_Requester");
		requester_filters.put("All_Completed", "All_Completed_Requester");
		requester_filters.put("Onhold_System", "Onhold_Requester");

		Criteria crDept = new Criteria(Column.getColumn("UserManager", "USERID"), userID, 0);
		crDept = crDept.and(Column.getColumn("UserManager", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
		DataObject deptDO = DataAccessUtil.getInstance().get("UserManager", crDept);
		// With no UserManager row, or a role outside 1 to 4, the requester-level defaults are
		// kept.
		if (!deptDO.isEmpty()) {
			Integer managerRole = (Integer) deptDO.getFirstValue("UserManager", "MANAGERROLE");
			if (managerRole.intValue() == 1) {
				requester_filters.put("Unassigned_System", "Open_Department");
				requester_filters.put("Overdue_System_Today", "Pending_Department");
				requester_filters.put("Open_System", "Open_Department");
				requester_filters.put("Overdue_System", "Overdue_Department");
				requester_filters.put("All_Requests", "All_Department");
				requester_filters.put("All_Completed", "Completed_Department");
				requester_filters.put("Onhold_System", "Onhold_Department");
			} else {
				if (managerRole.intValue() == 2) {
					requester_filters.put("Unassigned_System", "Open_Site");
					requester_filters.put("Overdue_System_Today", "Pending_Site");
					requester_filters.put("Open_System", "Open_Site");
					requester_filters.put("Overdue_System", "Overdue_Site");
					requester_filters.put("All_Requests", "All_Site");
					requester_filters.put("All_Completed", "Completed_Site");
					requester_filters.put("Onhold_System", "Onhold_Site");
				} else {
					// Role 3 gives account-wide views only under an MSP license. Without one it
					// keeps the defaults.
					if (ServiceDeskUtil.getInstance().isMSPLicense() && managerRole.intValue() == 3) {
						requester_filters.put("Unassigned_System", "Open_Account");
						requester_filters.put("Overdue_System_Today", "Pending_Account");
						requester_filters.put("Open_System", "Open_Account");
						requester_filters.put("Overdue_System", "Overdue_Account");
						requester_filters.put("All_Requests", "All_Account");
						requester_filters.put("All_Completed", "Completed_Account");
						requester_filters.put("Onhold_System", "Onhold_Account");
					} else if (managerRole.intValue() == 4) {
						requester_filters.put("Unassigned_System", "Open_All");
						requester_filters.put("Overdue_System_Today", "Pending_All");
						requester_filters.put("Open_System", "Open_All");
						requester_filters.put("Overdue_System", "Overdue_All");
						requester_filters.put("All_Requests", "Requests_All");
						requester_filters.put("All_Completed", "Completed_All");
						requester_filters.put("Onhold_System", "Onhold_All");
					}
				}
			}
		}
		return requester_filters;
	}

}
