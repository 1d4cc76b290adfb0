package com.calvodex.sdpod.v3api.utils;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetConvenienceOpUtil {
    private static Logger logger = Logger.getLogger(WidgetConvenienceOpUtil.class.getName());

    private APIResult getRequestsClosedInLastXDays(APIRequest apiRequest,String widgetName, boolean isTechnician) {
        JSONObject widget = new JSONObject();
        Long userId = apiRequest.userId;
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
        try {
            HashMap<String, String> requesterFilters = getRequesterFilterView();
            Long widgetID = apiRequest.entityId;
            DashBoardUtil dbUtil = DashBoardUtil.getInstance();
            JSONObject widgetPropertyObj = dbUtil.getWidgetPropertyValue(widgetID.toString());
            String numberOfDays = (String) widgetPropertyObj.get("Request_Closed_In_Last_X_Days");
            Integer xDays = 20;
            if(numberOfDays!=null){
                xDays = Integer.valueOf(numberOfDays);
                // A value outside 1..40 becomes 40, and the decrement below then leaves 39, so "0"
                // or "55" both give 40 daily points.
                if(xDays<1 || xDays>40){
                    xDays = 40;
                }
                //Reducing by one day to track the end day date
                xDays = xDays-1;
            }
            GregorianCalendar calendar = new GregorianCalendar();
            // The window starts xDays before today at midnight, in the default time zone.
            // Milliseconds are not reset here.
            calendar.add(GregorianCalendar.DAY_OF_YEAR, -xDays);
            calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
            calendar.set(GregorianCalendar.MINUTE, 0);
            calendar.set(GregorianCalendar.SECOND, 0);
            long timeDiff = calendar.getTimeInMillis();
            JSONArray dataSet = new JSONArray();

            JSONObject completedAndViolatedlistInfo = getListInfoForRequestWidgets(apiRequest);
            JSONArray searchCriteria = completedAndViolatedlistInfo.optJSONArray("search_criteria");
            String siteCriteriaAsString = completedAndViolatedlistInfo.optString("site_criteria_as_str");
            // The site criteria string is kept locally for the per-day criteria text and taken out
            // of the list info before that is sent to the list API.
            completedAndViolatedlistInfo.remove("site_criteria_as_str");
            // Grouping by day and overdue flag returns one counted row per day instead of
            // individual requests.
            completedAndViolatedlistInfo.put("group_by", new JSONArray().put("completed_time:day").put("is_overdue"));

            JSONObject start_completedtime_crit = new JSONObject();
            start_completedtime_crit.put("field", "completed_time");
            start_completedtime_crit.put("condition", "GTE");
            start_completedtime_crit.put("value", timeDiff);
            start_completedtime_crit.put("logical_operator", "and");
            searchCriteria.put(start_completedtime_crit);

            JSONObject overdue_crit = new JSONObject();
            overdue_crit.put("field", "is_overdue");
            overdue_crit.put("condition","is");
            overdue_crit.put("value","true");
            overdue_crit.put("logical_operator", "and");
            searchCriteria.put(overdue_crit);


            completedAndViolatedlistInfo.put("search_criteria", searchCriteria);
            JSONObject allCompletedFilter = new JSONObject();
            // Technicians use the filter name directly, while requesters get the name mapped
            // through getRequesterFilterView.
            allCompletedFilter.put("name", isTechnician ? "All_Completed" : requesterFilters.get("All_Completed"));
            completedAndViolatedlistInfo.put("filter_by", allCompletedFilter);

            APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", completedAndViolatedlistInfo, null, apiRequest.userId, Boolean.valueOf(false), Boolean.valueOf(false));
            JSONObject apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
            JSONArray jsonArray = apiResultJson.getJSONArray("requests");
            JSONArray violatedAndCompletedData = new JSONArray();
            HashMap<Integer, Integer> violatedAndCompletedMap = new HashMap<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject valueJson = new JSONObject();
                    String criteria = null;
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String count = obj.getString("id:count");
                    String label = obj.getString("completed_time:day");
                    int t = Integer.parseInt(label);
                    // The key is only the day of month, to match the DAY_OF_MONTH lookup in the
                    // loop below. It is not a full date.
                    violatedAndCompletedMap.put(t, Integer.parseInt(count));
                }

            // One point per day, oldest first, starting at timeDiff and stepping 24 hours per
            // index. Days with no matching group row get a value of 0, not a gap.
            for (int i = 0; i <= xDays; i++) {
                GregorianCalendar dayStart = new GregorianCalendar();
                // The hour, minute and second are set again after stepping so each point starts at
                // 00:00:00 of its day.
                dayStart.setTimeInMillis((i >= 1) ? (timeDiff + i * 24L * 60 * 60 * 1000) : (timeDiff));
                dayStart.set(GregorianCalendar.HOUR_OF_DAY, 0);
                dayStart.set(GregorianCalendar.MINUTE, 0);
                dayStart.set(GregorianCalendar.SECOND, 0);
                long startTime = dayStart.getTimeInMillis();
                GregorianCalendar dayEnd = new GregorianCalendar();
                dayEnd.setTimeInMillis((i >= 1) ? (timeDiff + i * 24L * 60 * 60 * 1000) : (timeDiff));
                dayEnd.set(GregorianCalendar.HOUR_OF_DAY, 23);
                dayEnd.set(GregorianCalendar.MINUTE, 59);
                dayEnd.set(GregorianCalendar.SECOND, 59);
                long endTime = dayEnd.getTimeInMillis();
                String criteria = null;
                int daynumber = dayStart.get(GregorianCalendar.DAY_OF_MONTH);
                int monthNumber = dayStart.get(GregorianCalendar.MONTH) + 1;
                // optString returns "" for a missing key, so this check covers both an absent and
                // an empty site criteria.
                if(siteCriteriaAsString != null && !siteCriteriaAsString.equals(""))
                {
                    // The per-point criteria is built as text so that the site criteria string can
                    // be spliced in as it stands. It repeats the overdue and completed-status
                    // conditions and narrows completed_time to this one day.
                    criteria = "[" + siteCriteriaAsString +
                            ",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_completed)\"]},{\"field\":\"completed_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\""
                            + startTime + "\"},{\"field\":\"completed_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + endTime  + "\"}]";
                }
                else
                {
                    criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_completed)\"]},{\"field\":\"completed_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\""
                    + startTime + "\"},{\"field\":\"completed_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + endTime  +"\"}]";
                }
                JSONObject data = new JSONObject();
                int count = 0;
                if (violatedAndCompletedMap.containsKey(daynumber)) {
                    count =  violatedAndCompletedMap.get(daynumber);
                }
                data.put("label",String.valueOf(daynumber));
                data.put("value", String.valueOf(count));
                data.put("criteria",criteria);
                data.put("filter_by", allCompletedFilter);
                violatedAndCompletedData.put(data);
            }

            dataSet.put(new JSONObject().put("series_name", SDResourceBundle.getI18nMsg("sdp.dashboard.slaviolated")).put("data", violatedAndCompletedData));
            JSONObject completedAndNonViolatedListInfo = getListInfoForRequestWidgets(apiRequest);
            JSONArray createdAndNonViolatedSearchCriteria = completedAndNonViolatedListInfo.optJSONArray("search_criteria");
            siteCriteriaAsString = completedAndNonViolatedListInfo.optString("site_criteria_as_str" );
            completedAndNonViolatedListInfo.remove("site_criteria_as_str" );
            // With is_overdue fixed to false and grouping by day, there is at most one row per
            // day, so 100 rows cover the 40-day maximum.
            completedAndNonViolatedListInfo.put("start_index", 1);
            completedAndNonViolatedListInfo.put("end_index", 100);
            completedAndNonViolatedListInfo.put("row_count", 100);
            completedAndNonViolatedListInfo.put("get_total_count", true);
            completedAndNonViolatedListInfo.put("group_by",new JSONArray().put("completed_time:day").put("is_overdue"));

            // The same GTE start criterion object used by the first query is appended here, so
            // both series share one window start.
            createdAndNonViolatedSearchCriteria.put(start_completedtime_crit);
            JSONObject nonViolatedCriteria = new JSONObject();
            nonViolatedCriteria.put("field", "is_overdue");
            nonViolatedCriteria.put("condition","is");
            nonViolatedCriteria.put("value","false");
            nonViolatedCriteria.put("logical_operator", "and");
            createdAndNonViolatedSearchCriteria.put(nonViolatedCriteria);
            completedAndNonViolatedListInfo.put("search_criteria", createdAndNonViolatedSearchCriteria);
            JSONObject allCompletedFilter1 = new JSONObject();
            allCompletedFilter1.put("name", isTechnician ? "All_Completed" : requesterFilters.get("All_Completed"));
            completedAndNonViolatedListInfo.put("filter_by", allCompletedFilter1);
            APIRequest newapiRequest1 = SDPAPIUtil.invokeListAPICall("request", completedAndNonViolatedListInfo, null, apiRequest.userId, Boolean.valueOf(false), Boolean.valueOf(false));
            JSONObject apiResultJson1 = newapiRequest1.result.getResultJSON(EntityOperation.GET);
            JSONArray jsonArray1 = apiResultJson1.getJSONArray("requests");
            JSONArray completedCountData = new JSONArray();
            JSONArray nonviolatedAndCompletedData = new JSONArray();
            HashMap<Integer, Integer> nonviolatedAndCompletedMap = new HashMap<>();
            for (int i = 0; i < jsonArray1.length(); i++) {
                JSONObject obj = jsonArray1.getJSONObject(i);
                String count = obj.getString("id:count");
                String label = obj.getString("completed_time:day");
                int t = Integer.parseInt(label);
                nonviolatedAndCompletedMap.put(Integer.parseInt(label), Integer.parseInt(count));
            }
            for (int i = 0; i <= xDays; i++) {
                GregorianCalendar dayStart = new GregorianCalendar();
                dayStart.setTimeInMillis((i >= 1) ? (timeDiff + i * 24L * 60 * 60 * 1000) : (timeDiff));
                dayStart.set(GregorianCalendar.HOUR_OF_DAY, 0);
                dayStart.set(GregorianCalendar.MINUTE, 0);
                dayStart.set(GregorianCalendar.SECOND, 0);
                long startTime = dayStart.getTimeInMillis();
                GregorianCalendar dayEnd = new GregorianCalendar();
                dayEnd.setTimeInMillis((i >= 1) ? (timeDiff + i * 24L * 60 * 60 * 1000) : (timeDiff));
                dayEnd.set(GregorianCalendar.HOUR_OF_DAY, 23);
                dayEnd.set(GregorianCalendar.MINUTE, 59);
                dayEnd.set(GregorianCalendar.SECOND, 59);
                long endTime = dayEnd.getTimeInMillis();
                String criteria = null;
                int daynumber = dayStart.get(GregorianCalendar.DAY_OF_MONTH);
                int monthNumber = dayStart.get(GregorianCalendar.MONTH) + 1;
                if(siteCriteriaAsString != null && !siteCriteriaAsString.equals(""))
                {
                    criteria = "[" + siteCriteriaAsString +
                            ",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"false\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_completed)\"]},{\"field\":\"completed_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\""
                            + startTime + "\"},{\"field\":\"completed_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + endTime  +"\"}]";
                }
                else
                {
                    criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"false\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_completed)\"]},{\"field\":\"completed_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\""
                            + startTime + "\"},{\"field\":\"completed_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + endTime  +"\"}]";
                }
                JSONObject data = new JSONObject();
                int count = 0;
                if (nonviolatedAndCompletedMap.containsKey(daynumber)) {
                    count =  nonviolatedAndCompletedMap.get(daynumber);
                }
                data.put("label",String.valueOf(daynumber));
                data.put("value", String.valueOf(count));
                data.put("criteria",criteria);
                data.put("filter_by", allCompletedFilter1);
                nonviolatedAndCompletedData.put(data);
            }
            dataSet.put(new JSONObject().put("series_name",SDResourceBundle.getI18nMsg("sdp.dashboard.nonviolated.requests")).put("data", nonviolatedAndCompletedData));
            widget.put("widget_name",widgetName);
            widget.put("entity_path","requests");
            widget.put("is_single_series",false);
            widget.put("data_set",dataSet);
            response.setData(widget);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        finally {
            // When any message already on apiRequest.er is not SUCCESS, those messages are
            // returned and em, including an exception caught above, is not added.
            if(apiRequest.er.getMessages()!=null){
                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();
                    for(EntityMessages msg: msgs){
                        if(MessageType.SUCCESS!=msg.getFinalStatus()){
                            hasFailure=true;
                        }
                    }
                if(hasFailure){
                    response.addMessages(apiRequest.er.getMessages());
                }else{
                    response.addMessages(em);
                }
            }else{
                response.addMessages(em);
            }
        }

        return new APIResult(response);
    }

    private APIResult getRequestsApprochingSLA(APIRequest apiRequest,String widgetName, boolean isTechnician) {
        JSONObject widget = new JSONObject();
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
        JSONArray dataSet = new JSONArray();
        try {
            HashMap<String, String> requesterFilters = getRequesterFilterView();
            Long widgetID = apiRequest.entityId;
            DashBoardUtil dbUtil = DashBoardUtil.getInstance();
            JSONObject widgetPropertyObj = dbUtil.getWidgetPropertyValue(widgetID.toString());
            String range1 = (String)widgetPropertyObj.get("Range1");
            String range2 = (String)widgetPropertyObj.get("Range2");
            String range3 = (String)widgetPropertyObj.get("Range3");
            // parseInt throws NumberFormatException on a missing or non-numeric value, which ends
            // up in the catch below and leaves the widget without data.
            int R1 = Integer.parseInt(range1);
            int R2 = Integer.parseInt(range2);
            int R3 = Integer.parseInt(range3);
            // Each range is checked on its own. An out-of-range value falls back to its own
            // default of 60, 120 or 180 minutes, so the three need not stay in ascending order.
            if(R1<1 || R1>360){
                R1 = 60;
            }
            if(R2<1 || R2>360){
                R2 = 120;
            }
            if(R3<1 || R3>360){
                R3 = 180;
            }

            JSONObject overDueFilter = new JSONObject();
            overDueFilter.put("name", isTechnician ? "Overdue_System_Today" : requesterFilters.get("Overdue_System_Today"));
            HashMap rangeMap = new HashMap();
            rangeMap.put("Range1", R1);
            rangeMap.put("Range2", R2);
            rangeMap.put("Range3", R3);

            JSONObject approachingSLAListInfo = getListInfoForRequestWidgets(apiRequest);
            JSONArray approachingSLASearchCriteria = approachingSLAListInfo.optJSONArray("search_criteria");
            String siteCriteriaAsString = approachingSLAListInfo.optString("site_criteria_as_str");
            approachingSLAListInfo.remove("site_criteria_as_str");

            // Taken once, so all three ranges measure from the same instant.
            long start_time = System.currentTimeMillis();
            // Every bucket starts at start_time, so the buckets overlap rather than adjoin. The
            // Range2 count includes everything already counted in Range1.
            for(int i=1; i<=3; i++){
                JSONObject slaListInfo = new JSONObject(approachingSLAListInfo);
                // A fresh array each pass keeps the due_by_time criteria of one range from piling
                // onto the next, while the base entries are added again every time.
                JSONArray slaSearchCriteria = new JSONArray();
                if(approachingSLASearchCriteria.length()>0){
                    for(int j=0;j<approachingSLASearchCriteria.length();j++){
                        slaSearchCriteria.put(approachingSLASearchCriteria.optJSONObject(j));
                    }
                }
                int range = (Integer)rangeMap.get("Range"+i);
                // Minutes converted to milliseconds. For example, 60 gives end_time = start_time +
                // 3,600,000.
                long end_time = start_time + (long)(range) * 60 * 1000;
                JSONObject start_duebytime_crit = new JSONObject();
                start_duebytime_crit.put("field", "due_by_time");
                start_duebytime_crit.put("condition", "GTE");
                start_duebytime_crit.put("value", start_time);
                start_duebytime_crit.put("logical_operator", "and");
                slaSearchCriteria.put(start_duebytime_crit);

                JSONObject end_duebytime_crit = new JSONObject();
                end_duebytime_crit.put("field", "due_by_time");
                end_duebytime_crit.put("condition","LT");
                end_duebytime_crit.put("value",end_time);
                end_duebytime_crit.put("logical_operator", "and");
                slaSearchCriteria.put(end_duebytime_crit);
                slaListInfo.put("search_criteria", slaSearchCriteria);

                JSONObject crit1 = new JSONObject();
                // Only requests whose status is in progress and whose timer is not stopped are
                // counted as approaching SLA.
                crit1.put("field", "status.in_progress");
                crit1.put("condition", "in");
                crit1.put("value", "true");
                crit1.put("logical_operator", "and");
                slaSearchCriteria.put(crit1);

                JSONObject crit2 = new JSONObject();
                crit2.put("field", "status.stop_timer");
                crit2.put("condition", "is");
                crit2.put("value", "false");
                crit2.put("logical_operator", "and");
                slaSearchCriteria.put(crit2);
                slaListInfo.put("search_criteria",slaSearchCriteria);
                // Only the total is used for the value, so one row is enough and get_total_count
                // asks for the total.
                slaListInfo.put("row_count","1");
                slaListInfo.put("get_total_count","true");

                APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", slaListInfo, null, apiRequest.userId, Boolean.valueOf(false), Boolean.valueOf(false));
                JSONObject apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
                JSONArray jsonArray = apiResultJson.getJSONArray("requests");

                // The count is read from slaListInfo after the call, not from the returned
                // requests array.
                Long count = (Long)slaListInfo.get("total_count");
                String criteria = slaSearchCriteria.toString();
                JSONObject dataObj1 = new JSONObject();
                dataObj1.put("value",count);
                // For example, a range of 60 gives the label "60" followed by the localized
                // minutes text.
                dataObj1.put("label",range+" "+SDResourceBundle.getI18nMsg("common.mins"));
                dataObj1.put("criteria",criteria);
                dataObj1.put("filter_by", overDueFilter);
                dataSet.put(dataObj1);
            }

            widget.put("widget_name",widgetName);
            widget.put("entity_path","requests");
            widget.put("is_single_series",true);
            widget.put("data_set",dataSet);
            response.setData(widget);
        } catch(Exception ex){
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE,ex.getMessage(),ex);
        } finally {
            if(apiRequest.er.getMessages()!=null){
                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();
                for(EntityMessages msg: msgs){
                    if(MessageType.SUCCESS!=msg.getFinalStatus()){
                        hasFailure=true;
                    }
                }
                if(hasFailure){
                    response.addMessages(apiRequest.er.getMessages());
                }else{
                    response.addMessages(em);
                }
            }else{
                response.addMessages(em);
            }
        }
        return new APIResult(response);
    }

    
}
