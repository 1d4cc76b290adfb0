package com.calvodex.sdpod.v3api.utils;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetConvenienceOpUtil {
	
	private static Logger logger = Logger.getLogger(WidgetConvenienceOpUtil.class.getName());
	
	/**
	 * Builds a two-series widget of requests created per day over the last N days, one series for
	 * SLA-violated requests and one for non-violated. Each bar carries drill-down criteria for its
	 * day. A result is always returned; on any exception the widget data stays unset and only
	 * messages are sent.
	 */
	private APIResult getRequestsReceivedInLastXDays(APIRequest apiRequest, String widgetName, boolean isTechnician){
		JSONObject widget = new JSONObject();
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
		try{
			
			
			// Requesters get filter names through this mapping, while technicians use the system
			// filter names directly.
			HashMap<String, String> requesterFilters = getRequesterFilterView();
			Long userId = apiRequest.userId;
			Long widgetID = apiRequest.entityId;
			
			
			JSONObject widgetPropertyObj = DashBoardUtil.getInstance().getWidgetPropertyValue(widgetID.toString());
			
			// get throws if the key is absent and valueOf throws on non-numeric text; both end in
			// the catch block.
			String numberOfDays = (String)widgetPropertyObj.get("Request_Received_In_Last_X_Days");
			Integer xDays = 20;
			
			if(numberOfDays != null){
				xDays = Integer.valueOf(numberOfDays);
				// Out-of-range values are not clamped to the nearer bound: 0 and 55 both become
				// 40. The decrement is needed because the day loops run from 0 to xDays inclusive,
				// so "7" gives xDays 6 and 7 bars. The default of 20 skips the decrement and gives
				// 21 bars.
				if(xDays < 1 || xDays > 40){
					xDays = 40;
				}
				xDays = xDays-1;
			}
			
			GregorianCalendar calendar = new GregorianCalendar();
			// timeDiff is local midnight at the start of the oldest day and is the lower bound for
			// both queries.
			calendar.add(Calendar.DAY_OF_YEAR, -xDays);
			calendar.set(Calendar.HOUR_OF_DAY,0);
			calendar.set(Calendar.MINUTE,0);
			calendar.set(Calendar.SECOND,0);
			
			long timeDiff = calendar.getTimeInMillis();
			
			JSONArray dataSet = new JSONArray();
			
			
			//Created & violated requests
			String siteId = null;
			
			JSONArray group = null;
			JSONObject createdAndViolatedlistInfo = getListInfoForRequestWidgets(apiRequest);
			
			// getListInfoForRequestWidgets must return a search_criteria array; a null here fails
			// at the put below.
			JSONArray searchCriteria = createdAndViolatedlistInfo.optJSONArray("search_criteria");
			String siteCriteriaAsString = createdAndViolatedlistInfo.optString("site_criteria_as_str");
			// The site criteria string is kept only to prefix each bar's drill-down criteria and
			// is taken out of the list request.
			createdAndViolatedlistInfo.remove("site_criteria_as_str");
			
			JSONObject start_createdtime_crit = new JSONObject();
			start_createdtime_crit.put("field", "created_time");
			start_createdtime_crit.put("condition", "GTE");
			start_createdtime_crit.put("value", timeDiff);
			start_createdtime_crit.put("logical_operator", "and");
			searchCriteria.put(start_createdtime_crit);
			
			createdAndViolatedlistInfo.put("search_criteria", searchCriteria);
			// Grouping makes each returned row a per-day count in "id:count" rather than a single
			// request.
			createdAndViolatedlistInfo.put("group_by", new JSONArray().put("created_time:day").put("is_overdue"));
			
			
			JSONObject overDueFilter = new JSONObject();
			overDueFilter.put("name", 
								(isTechnician)? "Overdue_System" : requesterFilters.get("Overdue_System"));
			createdAndViolatedlistInfo.put("filter_by",overDueFilter);
	
			APIRequest createdAndViolatedRequest = SDPAPIUtil.invokeListAPICall("request",createdAndViolatedlistInfo,null,apiRequest.userId,false,false);
			JSONObject createdAndViolatedResultJson = createdAndViolatedRequest.result.getResultJSON(EntityOperation.GET);
			
			JSONArray jsonArray = createdAndViolatedResultJson.getJSONArray("requests");
			JSONArray violatedAndCreatedData =  new JSONArray();	
			
			// Counts are keyed by the parsed "created_time:day" label and matched against day of
			// month below, so the month plays no part in the key.
			HashMap<Integer, Integer> violatedAndCreatedMap = new HashMap<Integer, Integer>();
			
			for (int i = 0; i < jsonArray.length(); i++) {
				
				JSONObject data = new JSONObject();
				String criteria = null;
				JSONObject obj = jsonArray.getJSONObject(i);
				String count = obj.getString("id:count");
				String label = obj.getString("created_time:day");
				int t = Integer.parseInt(label);
				violatedAndCreatedMap.put(t, Integer.parseInt(count));
			}

			// One bar per day, oldest first. A day with no returned row shows 0.
			for (int i = 0; i <= xDays; i++) {
				
				GregorianCalendar dayStart = new GregorianCalendar();
				// 24L keeps the product in long. As an int, i = 25 gives 2,160,000,000, past
				// Integer.MAX_VALUE of 2,147,483,647.
				dayStart.setTimeInMillis((i >= 1)? timeDiff+(i*24L*60*60*1000) : timeDiff);
				// Start and end of the same local calendar day, used as GTE and LT bounds in that
				// bar's criteria.
				dayStart.set(Calendar.HOUR_OF_DAY, 0);
				dayStart.set(Calendar.MINUTE, 0);
				dayStart.set(Calendar.SECOND, 0);
				long startTime = dayStart.getTimeInMillis();
				GregorianCalendar dayEnd = new GregorianCalendar();
				dayEnd.setTimeInMillis((i >= 1)? timeDiff+(i*24L*60*60*1000) : timeDiff);
				dayEnd.set(Calendar.HOUR_OF_DAY, 23);
				dayEnd.set(Calendar.MINUTE, 59);
				dayEnd.set(Calendar.SECOND, 59);
				long endTime = dayEnd.getTimeInMillis();

				String criteria = null;
				int daynumber = dayStart.get(Calendar.DAY_OF_MONTH);
				int month =  dayStart.get(Calendar.MONTH);
				
				// The site criteria go first so that a drill-down covers the same sites as the
				// counts.
				if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")){
					criteria = "[" + siteCriteriaAsString
							+ ","
							+ "{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},"
							+ "{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},"
							+ "{\"field\":\"created_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\"" + startTime + "\"},"
							+ "{\"field\":\"created_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + endTime + "\"}"
							+ "]";
				}else{
					criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},"
							+ "{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},"
							+ "{\"field\":\"created_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\""
							+ startTime + "\"},"
							+ "{\"field\":\"created_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\""
							+ endTime + "\"}" 
							+ "]";
				}
				
				JSONObject data = new JSONObject();
				int count = 0;
				if(violatedAndCreatedMap.containsKey(daynumber)){
					count = violatedAndCreatedMap.get(daynumber);
				}
				
				data.put("label", String.valueOf(daynumber));
				data.put("value", String.valueOf(count));
				data.put("criteria", criteria);
				data.put("filter_by", overDueFilter);
				
				violatedAndCreatedData.put(data);
			}
	
			dataSet.put(new JSONObject()
					.put("series_name", SDResourceBundle.getI18nMsg("sdp.dashboard.slaviolated"))
					.put("data", violatedAndCreatedData));
			
			
			JSONObject createdAndNonViolatedListInfo = getListInfoForRequestWidgets(apiRequest);
			
			JSONArray createdAndNonViolatedSearchCriteria = createdAndNonViolatedListInfo.optJSONArray("search_criteria");
			
			siteCriteriaAsString = createdAndNonViolatedListInfo.optString("site_criteria_as_str");
			createdAndNonViolatedListInfo.remove("site_criteria_as_str");
			
			// At most 100 grouped rows are asked for.
			createdAndNonViolatedListInfo.put("start_index", 1);
			createdAndNonViolatedListInfo.put("end_index", 100);
			createdAndNonViolatedListInfo.put("row_count", 100);
			createdAndNonViolatedListInfo.put("get_total_count", true);
			createdAndNonViolatedListInfo.put("group_by", new JSONArray().put("created_time:day").put("is_overdue"));
			
			// The same created_time criterion object from the first query is appended here.
			createdAndNonViolatedSearchCriteria.put(start_createdtime_crit);
			
			JSONObject overdue_crit = new JSONObject();
			overdue_crit.put("field", "is_overdue");
			overdue_crit.put("condition", "is");
			overdue_crit.put("value", "false");
			overdue_crit.put("logical_operator", "and");
			
			createdAndNonViolatedSearchCriteria.put(overdue_crit);
			
			createdAndNonViolatedListInfo.put("search_criteria", createdAndNonViolatedSearchCriteria);
			
			JSONObject allRequestsFilter = new JSONObject();
			allRequestsFilter.put("name", (isTechnician)? "All_Requests" : requesterFilters.get("All_Requests"));
			createdAndNonViolatedListInfo.put("filter_by",allRequestsFilter);
	
			APIRequest newapiRequest1 = SDPAPIUtil.invokeListAPICall("request",createdAndNonViolatedListInfo,null,apiRequest.userId,false,false);
			JSONObject apiResultJson1 = newapiRequest1.result.getResultJSON(EntityOperation.GET);
			
			JSONArray jsonArray1 = apiResultJson1.getJSONArray("requests");
			JSONArray nonviolatedAndCreatedData =  new JSONArray();	
			
			HashMap<Integer, Integer> nonviolatedAndCreatedMap = new HashMap<Integer, Integer>();
			
			for (int i = 0; i < jsonArray1.length(); i++) {
				JSONObject data = new JSONObject();
				String criteria = null;
				JSONObject obj = jsonArray1.getJSONObject(i);
				String count = obj.getString("id:count");
				String label = obj.getString("created_time:day");
				nonviolatedAndCreatedMap.put(Integer.parseInt(label), Integer.parseInt(count));
			}
			
			for (int i = 0; i <= xDays; i++) {
				
				GregorianCalendar dayStart = new GregorianCalendar();
				dayStart.setTimeInMillis((i >= 1)? timeDiff+(i*24L*60*60*1000) : timeDiff);
				dayStart.set(Calendar.HOUR_OF_DAY, 0);
				dayStart.set(Calendar.MINUTE, 0);
				dayStart.set(Calendar.SECOND, 0);
				long startTime = dayStart.getTimeInMillis();
				GregorianCalendar dayEnd = new GregorianCalendar();
				dayEnd.setTimeInMillis((i >= 1)? timeDiff+(i*24L*60*60*1000) : timeDiff);
				dayEnd.set(Calendar.HOUR_OF_DAY, 23);
				dayEnd.set(Calendar.MINUTE, 59);
				dayEnd.set(Calendar.SECOND, 59);
				long endTime = dayEnd.getTimeInMillis();

				String criteria = null;
				int daynumber = dayStart.get(Calendar.DAY_OF_MONTH);
				int month =  dayStart.get(Calendar.MONTH);
				
				if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")){
					criteria = "[" + siteCriteriaAsString
							+ ","
							+ "{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"false\"]},"
							+ "{\"field\":\"created_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\"" + startTime + "\"},"
							+ "{\"field\":\"created_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + endTime + "\"}"
							+ "]";
				}else{
					criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"false\"]},"
							+ "{\"field\":\"created_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\""
							+ startTime + "\"},"
							+ "{\"field\":\"created_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\""
							+ endTime + "\"}" 
							+ "]";
				}
				
				JSONObject data = new JSONObject();
				int count = 0;
				if(nonviolatedAndCreatedMap.containsKey(daynumber)){
					count = nonviolatedAndCreatedMap.get(daynumber);
				}
				
				data.put("label", String.valueOf(daynumber));
				data.put("value", String.valueOf(count));
				data.put("criteria", criteria);
				data.put("filter_by", allRequestsFilter);
				
				nonviolatedAndCreatedData.put(data);
			}

			dataSet.put(new JSONObject()
					.put("series_name", SDResourceBundle.getI18nMsg("sdp.dashboard.nonviolated.requests"))
					.put("data", nonviolatedAndCreatedData));

			
			widget.put("widget_name", widgetName);
			widget.put("entity_path", "requests");
			widget.put("is_single_series", false);
			widget.put("data_set", dataSet);
			response.setData(widget);
		}
		catch(Exception ex){
			ex.printStackTrace();
			em.addFailure(ex);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		finally{
			// When any earlier message on apiRequest.er is not SUCCESS, those messages are
			// attached instead of em, so a local exception recorded in em is not included.
			if (apiRequest.er.getMessages() != null) {
				boolean hasFailure = false;
				List<EntityMessages> msgs = apiRequest.er.getMessages();
				for (EntityMessages msg : msgs) {
					if (MessageType.SUCCESS != msg.getFinalStatus()) {
						hasFailure = true;
					}
				}
				if (hasFailure) {
					response.addMessages(apiRequest.er.getMessages());
				} else {
					response.addMessages(em);
				}
			} else {
				response.addMessages(em);
			}
		}
		return new APIResult(response);
		}
	

}
