package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds data for OLA dashboard widgets by running request list calls for counts and pairing each
 * count with criteria for drilling down to the matching requests.
 */
public class WidgetConvenienceOpUtil {

    private static Logger logger = Logger.getLogger(WidgetConvenienceOpUtil.class.getName());

    /**
     * Returns the request count for each of three future periods starting now.
     *
     *  Range1, Range2 and Range3 of the widget properties give the periods in minutes.
     *  A value outside 1..360 falls back to 60, 120 and 180 minutes respectively.
     *
     * @param apiRequest is APIRequest object
     * @return APIResult for Convenience Operation
     */
    private APIResult getRequestsApproachingOLA(APIRequest apiRequest, String widgetName) {
        JSONObject widget = new JSONObject();
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
        JSONArray dataSet = new JSONArray();
        try {
            Long widgetID = apiRequest.entityId;
            JSONObject widgetPropertyObj = DashBoardUtil.getInstance().getWidgetPropertyValue(widgetID.toString());
            String range1 = (String) widgetPropertyObj.get("Range1");
            String range2 = (String) widgetPropertyObj.get("Range2");
            String range3 = (String) widgetPropertyObj.get("Range3");
            // A missing or non-numeric Range throws, and the whole widget reports a failure. Only
            // numeric values outside 1..360 fall back to the defaults.
            int R1 = Integer.parseInt(range1);
            int R2 = Integer.parseInt(range2);
            int R3 = Integer.parseInt(range3);
            if (R1 < 1 || R1 > 360) {
                R1 = 60;
            }
            if (R2 < 1 || R2 > 360) {
                R2 = 120;
            }
            if (R3 < 1 || R3 > 360) {
                R3 = 180;
            }
            JSONObject olaOverDueFilter = new JSONObject();
            olaOverDueFilter.put("name","OLA_Overdue_System_Today");
            HashMap rangeMap = new HashMap();
            rangeMap.put("Range1",R1);
            rangeMap.put("Range2",R2);
            rangeMap.put("Range3",R3);

            JSONObject olaApproachingViolationListInfo = getListInfoForRequestWidgets(apiRequest);
            JSONArray olaApproachingViolationSearchCriteria = olaApproachingViolationListInfo.optJSONArray("search_criteria");
            String siteCriteriaAsString = olaApproachingViolationListInfo.optString("site_criteria_as_str");
            // The site criteria string is taken out before the list info is sent as the list
            // request. It is kept only to be spliced into the drill-down criteria strings below.
            olaApproachingViolationListInfo.remove("site_criteria_as_str");

            // This is read once, before the loop, so every query and every criteria string in this
            // call shares one start instant.
            long start_time = System.currentTimeMillis();

            for (int i = 1; i <= 3; i++) {

                JSONObject olaListInfo = new JSONObject(olaApproachingViolationListInfo);
                // A fresh array is built for each period and the base criteria are copied into it.
                // This keeps the due-by bounds of an earlier period out of the next query.
                JSONArray olaSearchCriteria = new JSONArray();

                if (olaApproachingViolationSearchCriteria.length() > 0) {
                    for (int j=0; j < olaApproachingViolationSearchCriteria.length(); j++) {
                        olaSearchCriteria.put(olaApproachingViolationSearchCriteria.optJSONObject(j));
                    }
                }
                // The keys Range1..Range3 line up with the loop index i, so the periods come out
                // in that order.
                int range = (int) rangeMap.get("Range"+i);

                // All three windows start at the same instant, so the periods nest rather than
                // follow each other. For example, a request due in 30 minutes is counted in all
                // three. For range 90 this adds 90*60*1000 = 5,400,000 ms. The 1..360 clamp keeps
                // the int product at or below 21,600,000, so it cannot overflow.
                long end_time = start_time+((range*60)*1000);

                JSONObject start_duebytime_crit = new JSONObject();
                start_duebytime_crit.put("field", "ola_due_by_time");
                start_duebytime_crit.put("condition", "GTE");
                start_duebytime_crit.put("value", start_time);
                start_duebytime_crit.put("logical_operator", "and");
                olaSearchCriteria.put(start_duebytime_crit);

                JSONObject end_duebytime_crit = new JSONObject();
                end_duebytime_crit.put("field", "ola_due_by_time");
                end_duebytime_crit.put("condition", "LT");
                end_duebytime_crit.put("value", end_time);
                end_duebytime_crit.put("logical_operator", "and");
                olaSearchCriteria.put(end_duebytime_crit);

                olaListInfo.put("search_criteria",olaSearchCriteria);
                // Only the total is needed, so one row is requested along with the total count.
                olaListInfo.put("row_count","1");
                olaListInfo.put("get_total_count","true");
                olaListInfo.put("filter_by",olaOverDueFilter);

                APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", olaListInfo, null, apiRequest.userId, false, false);
                JSONObject apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
                apiResultJson.getJSONArray("requests");
                Long count = (Long) olaListInfo.get("total_count");

                String criteria = olaSearchCriteria.toString();
                JSONObject dataObj1 = new JSONObject();
                dataObj1.put("value", count);
                // Gives labels such as "90 " followed by the localized minutes text.
                dataObj1.put("label",range+" "+SDResourceBundle.getI18nMsg("common.mins"));

                // The drill-down criteria hold only the site criteria and the two due-by bounds,
                // not the other base search criteria. The site string is inserted verbatim between
                // "[" and ",", so it must already be one or more JSON objects joined by commas.
                if (siteCriteriaAsString != null && !siteCriteriaAsString.equals("")) {
                    criteria = "[" + siteCriteriaAsString + ","
                            + "{\"field\":\"ola_due_by_time\","
                            + "\"condition\":\"GTE\","
                            + "\"logical_operator\":\"and\","
                            + "\"value\":\""+start_time+"\"},"
                            + "{\"field\":\"ola_due_by_time\","
                            + "\"condition\":\"LT\","
                            + "\"logical_operator\":\"and\","
                            + "\"value\":\""+end_time+"\"}]";
                } else {
                    criteria = "[{\"field\":\"ola_due_by_time\","
                            + "\"condition\":\"GTE\","
                            + "\"logical_operator\":\"and\","
                            + "\"value\":\""+start_time+"\"},"
                            + "{\"field\":\"ola_due_by_time\","
                            + "\"condition\":\"LT\","
                            + "\"logical_operator\":\"and\","
                            + "\"value\":\""+end_time+"\"}]";
                }

                dataObj1.put("criteria",criteria);
                // The same filter goes with each data point as was used for the count, so a
                // drill-down lists the same kind of requests.
                dataObj1.put("filter_by",olaOverDueFilter);
                dataSet.put(dataObj1);
            }
            widget.put("widget_name", widgetName);
            widget.put("entity_path", "requests");
            widget.put("is_single_series", true);
            widget.put("data_set", dataSet);
            response.setData(widget);
        } catch (Exception ex) {
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            // When any message on the incoming request is not SUCCESS, those messages are reported
            // instead of em. Otherwise em is reported, and it carries the failure from the catch
            // if one occurred.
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
        // A result is always returned. After an exception the response has no widget data, only
        // messages.
        return new APIResult(response);
    }


    /**
     * Builds a two-series widget for open requests created within the last TIME_PERIOD months: the
     * count with OLA status Violated, and the count of all of them.
     */
    private APIResult getOLAViolatedRequests(APIRequest apiRequest, String widgetName) {
        JSONObject widget = new JSONObject();
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
        JSONArray dataSet = new JSONArray();

        try {
            JSONObject olaViolatedListInfo = getListInfoForRequestWidgets(apiRequest);
            JSONArray createdAndNonViolatedSearchCriteria = olaViolatedListInfo.optJSONArray("search_criteria");
            String siteCriteriaAsString = olaViolatedListInfo.optString("site_criteria_as_str");
            olaViolatedListInfo.remove("site_criteria_as_str");

            JSONArray group_by = new JSONArray();
            group_by.put("ola_status");
            // Grouping by OLA status makes each returned row one status with its count under
            // "id:count", rather than one request.
            olaViolatedListInfo.put("group_by", group_by);

            JSONObject openFilter = new JSONObject();
            openFilter.put("name","Open_System");
            olaViolatedListInfo.put("filter_by", openFilter);

            // The period is in months and defaults to 12. A non-numeric config value throws and
            // the widget reports a failure.
            Integer time_period = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("TIME_PERIOD", "OLA_VIOLATED_REQUESTS", "12"));
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, -time_period);

            JSONObject dateCriteria = new JSONObject();
            dateCriteria.put("field", "created_time");
            dateCriteria.put("condition", "gt");
            dateCriteria.put("value", calendar.getTimeInMillis());
            dateCriteria.put("logical_operator", "and");
            // This appends to the array held by the list info, so the base criteria and this date
            // bound go out together.
            createdAndNonViolatedSearchCriteria.put(dateCriteria);
            olaViolatedListInfo.put("search_criteria",createdAndNonViolatedSearchCriteria);

            APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", olaViolatedListInfo, null, apiRequest.userId, false, false);
            JSONObject apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
            JSONArray jsonArray = apiResultJson.getJSONArray("requests");
            JSONArray olaViolatedSeriesData = new JSONArray();
            JSONObject olaViolatedData = new JSONObject();
            Long olaViolatedStatusId = HdServiceDeskUtil.getInstance().getOLAStatusId("Violated");
            String violatedCriteria = null;
            String openCriteria = null;
            int total_count = 0;
            int olaViolatedCount = 0;

            // Open is the sum over all status rows, so it includes the violated requests. For
            // example, rows Violated=4 and another status=6 give Violated 4 and Open 10.
            if (jsonArray != null && !jsonArray.isEmpty()) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String count = obj.getString("id:count");
                    total_count = total_count + Integer.parseInt(count);
                    String ola_status = obj.optString("ola_status");
                    // A row whose status is not the Violated id adds only to the total.
                    if (ola_status != null && ola_status.equals(olaViolatedStatusId.toString())) {
                        olaViolatedCount = Integer.parseInt(count);
                    }
                }
            }

            // Criteria are attached only when the count is above zero, so a zero data point has no
            // criteria key.
            if(olaViolatedCount > 0) {
                if (siteCriteriaAsString != null && !siteCriteriaAsString.equals("")) {
                    // The created-time bound in these drill-down strings uses the $(OLA_TIMER)
                    // placeholder, not the cutoff computed above. Changing TIME_PERIOD does not
                    // change them.
                    violatedCriteria = "[" + siteCriteriaAsString + ","
                            + "{\"logical_operator\": \"and\","
                            + "\"field\": \"ola_status\","
                            + "\"condition\": \"is\","
                            + "\"value\": \""+olaViolatedStatusId+"\"},"
                            + "{\"logical_operator\": \"and\","
                            + "\"field\": \"created_time\","
                            + "\"condition\": \"gt\","
                            + "\"values\": [\"$(OLA_TIMER)\"]}]";
                } else {
                    violatedCriteria = "[{\"logical_operator\": \"and\","
                            + "\"field\": \"ola_status\","
                            + "\"condition\": \"is\","
                            + "\"value\": \""+olaViolatedStatusId+"\"},"
                            + "{\"logical_operator\": \"and\","
                            + "\"field\": \"created_time\","
                            + "\"condition\": \"gt\","
                            + "\"values\": [\"$(OLA_TIMER)\"]}]";
                }
                olaViolatedData.put("criteria", violatedCriteria);
            }

            olaViolatedData.put("label", SDResourceBundle.getI18nMsg("request.olaviolated"));
            olaViolatedData.put("value", olaViolatedCount);
            olaViolatedData.put("filter_by",openFilter);
            olaViolatedSeriesData.put(olaViolatedData);

            JSONObject data1 = new JSONObject();
            data1.put("series_name", "OLA violated");
            data1.put("data", olaViolatedSeriesData);
            dataSet.put(data1);

            JSONObject openData = new JSONObject();

            // Same rule as the violated series: criteria are attached only when there is at least
            // one open request.
            if(total_count > 0){
                if (siteCriteriaAsString != null && !siteCriteriaAsString.equals("")) {
                    openCriteria = "[" + siteCriteriaAsString + ","
                            + "{\"logical_operator\": \"and\","
                            + "\"field\": \"created_time\","
                            + "\"condition\": \"gt\","
                            + "\"values\": [\"$(OLA_TIMER)\"]}]";
                } else {
                    openCriteria = "[{\"logical_operator\": \"and\","
                            + "\"field\": \"created_time\","
                            + "\"condition\": \"gt\","
                            + "\"values\": [\"$(OLA_TIMER)\"]}]";
                }
                openData.put("criteria",openCriteria);
            }

            JSONArray openSeriesData = new JSONArray();
            openData.put("label","Open");
            openData.put("value",total_count);
            openData.put("filter_by",openFilter);
            openSeriesData.put(openData);
            JSONObject data2 = new JSONObject();
            data2.put("series_name", "Open");
            data2.put("data", openSeriesData);
            dataSet.put(data2);

            widget.put("widget_name", widgetName);
            widget.put("entity_path", "requests");
            widget.put("is_single_series", false);
            widget.put("data_set", dataSet);
            response.setData(widget);
        } catch (Exception ex) {
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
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

    /**
     * Builds a single-series widget with one data point per OLA group, counting requests under the
     * OLA_Overdue_System filter whose group violation flag is true.
     */
    private APIResult getOLAViolationByGroup(APIRequest apiRequest, String widgetName) {
        JSONObject widget = new JSONObject();
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
        JSONArray dataSet = new JSONArray();
        try {
            // Uses the overload that also takes the widget name.
            JSONObject olaViolatedListInfo = getListInfoForRequestWidgets(apiRequest, widgetName);

            JSONArray createdAndNonViolatedSearchCriteria = olaViolatedListInfo.optJSONArray("search_criteria");
            JSONObject violationCriteria = new JSONObject();
            violationCriteria.put("field", "ola_group_violation");
            violationCriteria.put("value", "true");
            violationCriteria.put("condition", "is");
            violationCriteria.put("logical_operator", "and");
            // This criterion narrows the grouped query to group violations. The same condition is
            // repeated in every drill-down string below.
            createdAndNonViolatedSearchCriteria.put(violationCriteria);

            String siteCriteriaAsString = olaViolatedListInfo.optString("site_criteria_as_str");
            olaViolatedListInfo.remove("site_criteria_as_str");

            JSONArray group_by = new JSONArray();
            // Grouping by group name returns one row per group, each with its count under
            // "id:count".
            group_by.put("ola_group.name");
            olaViolatedListInfo.put("group_by", group_by);

            JSONObject olaOverDueFilter = new JSONObject();
            olaOverDueFilter.put("name","OLA_Overdue_System");
            olaViolatedListInfo.put("filter_by",olaOverDueFilter);

            APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", olaViolatedListInfo, null, apiRequest.userId, false, false);
            JSONObject apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
            JSONArray jsonArray = apiResultJson.getJSONArray("requests");
            if (jsonArray != null && !jsonArray.isEmpty()) {
                for(int i = 0; i < jsonArray.length(); i++) {
                    JSONObject dataObj = new JSONObject(); String criteria = null;
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String count = obj.getString("id:count");
                    String groupName = obj.optString("ola_group.name");
                    if (groupName != null) {
                        dataObj.put("label", groupName);
                        // the group name is quoted as a JSON string so that quotes in it cannot break the criteria
                        if (siteCriteriaAsString != null && !siteCriteriaAsString.equals("")) {
                            criteria = "[" + siteCriteriaAsString + ","
                                    + "{\"field\": \"ola_group.name\","
                                    + "\"condition\": \"in\", "
                                    + "\"values\": ["+JSONObject.quote(groupName)+"],"
                                    + "\"logical_operator\": \"and\"},"
                                    + "{\"field\": \"ola_group_violation\","
                                    + "\"condition\": \"is\", "
                                    + "\"values\": [\"true\"],"
                                    + "\"logical_operator\": \"and\"}]";
                        } else {
                            criteria = "[{\"field\": \"ola_group.name\","
                                    + "\"condition\": \"in\", "
                                    + "\"values\": ["+JSONObject.quote(groupName)+"],"
                                    + "\"logical_operator\": \"and\"},"
                                    + "{\"field\": \"ola_group_violation\","
                                    + "\"condition\": \"is\", "
                                    + "\"values\": [\"true\"],"
                                    + "\"logical_operator\": \"and\"}]";
                        }
                    }
                    // Here the value is the count string as returned, whereas the other two
                    // widgets put numbers.
                    dataObj.put("value", count);
                    dataObj.put("criteria", criteria);
                    dataObj.put("filter_by",olaOverDueFilter);
                    // Data points follow the order in which the list call returned the groups. An
                    // empty result leaves data_set empty and still succeeds.
                    dataSet.put(dataObj);
                }
            }
            widget.put("widget_name", widgetName);
            widget.put("entity_path", "requests");
            widget.put("is_single_series", true);
            widget.put("data_set", dataSet);
            response.setData(widget);
        } catch (Exception ex) {
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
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
