package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetConvenienceOpUtil {

    private static Logger logger = Logger.getLogger(WidgetConvenienceOpUtil.class.getName());

    /**
     * Builds a two-series widget from two separate list calls, both grouped by status. The first
     * series covers open requests with no technician, and the second covers all open requests.
     */
    private APIResult getUnassignedOpenRequests(APIRequest apiRequest, String widgetName, boolean isTechnician) {
        JSONObject widget = new JSONObject();
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
        JSONArray dataSet = new JSONArray();
        try {
            HashMap<String, String> requesterFilters = this.getRequesterFilterView();
            JSONObject unassignedOpenListInfo = this.getListInfoForRequestWidgets(apiRequest);
            JSONArray unassignedOpenSearchCriteria = unassignedOpenListInfo.optJSONArray("search_criteria");
            String siteCriteriaAsString = unassignedOpenListInfo.optString("site_criteria_as_str");
            // The site criteria string is taken out before the list call, so it is not sent as a
            // query key. It is spliced in as the first element of each drill-down criteria string
            // below.
            unassignedOpenListInfo.remove("site_criteria_as_str");
            JSONArray group_by = new JSONArray();
            group_by.put("status");
            unassignedOpenListInfo.put("group_by", group_by);
            JSONObject status_crit = new JSONObject();
            status_crit.put("field", "status.internal_name");
            status_crit.put("condition", "is");
            status_crit.put("value", "open");
            status_crit.put("logical_operator", "and");
            // This appends to the same array object held in the list info, so the re-put on the
            // next line only keeps the key pointing at it.
            unassignedOpenSearchCriteria.put(status_crit);
            unassignedOpenListInfo.put("search_criteria",unassignedOpenSearchCriteria);
            JSONObject unAssignedFilter=new JSONObject();
            // Requesters get the filter name looked up from the requester filter view by its
            // system key, while technicians use the system name directly. In this branch
            // unAssignedFilter is only echoed into each data point and is not put into the list
            // query.
            if(!isTechnician) {
                JSONArray pending_arr=new JSONArray();
                pending_arr.put("$(is_pending)");

                JSONArray tech_arr=new JSONArray();
                tech_arr.put("$(none)");

                JSONObject crit1=new JSONObject();
                crit1.put("field", "status");
                crit1.put("condition", "in");
                crit1.put("values", pending_arr);
                crit1.put("logical_operator", "and");
                unassignedOpenSearchCriteria.put(crit1);

                JSONObject crit2=new JSONObject();
                crit2.put("field", "technician");
                crit2.put("condition", "is");
                crit2.put("values", tech_arr);
                crit2.put("logical_operator", "and");
                unassignedOpenSearchCriteria.put(crit2);
                unassignedOpenListInfo.put("search_criteria",unassignedOpenSearchCriteria);
                unAssignedFilter.put("name",requesterFilters.get("Unassigned_System"));
            }
            else{
                unAssignedFilter.put("name","Unassigned_System");
                unassignedOpenListInfo.put("filter_by",unAssignedFilter);
            }
            APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request",unassignedOpenListInfo,null,apiRequest.userId,false,false);
            JSONObject apiResultJson = null;
            if (SDPAPIUtil.isAPICallSuccessfull(newapiRequest))
                apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
            JSONArray jsonArray = apiResultJson.optJSONArray("requests");
            JSONArray dataSet1 = new JSONArray();
            if (null != jsonArray && !jsonArray.isEmpty()) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject dataObj = new JSONObject();
                    String criteria = null;
                    JSONObject obj = jsonArray.getJSONObject(i);
                    // Because the query is grouped by status, each row carries an aggregate count
                    // per status group under "id:count". Every group becomes its own point
                    // labelled Unassigned.
                    String count = obj.getString("id:count");
                    // The criteria is built as a JSON array literal, so siteCriteriaAsString must
                    // be one or more comma-separated JSON objects without enclosing brackets. For
                    // site criteria {"field":"site"...} the result is
                    // [{"field":"site"...},{status...},{technician...}].
                    if (siteCriteriaAsString != null && !siteCriteriaAsString.equals(""))
                        criteria = "[" + siteCriteriaAsString + ",{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(open_status)\"]},{\"logical_operator\": \"and\",\"field\": \"technician\",\"condition\": \"is\",\"values\": [\"$(none)\"]}]";
                    else{
                        criteria = "[{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(open_status)\"]},{\"logical_operator\": \"and\",\"field\": \"technician\",\"condition\": \"is\",\"values\": [\"$(none)\"]}]";
                    }
                    dataObj.put("label", SDResourceBundle.getI18nMsg("sdp.requests.common.unAssign"));
                    dataObj.put("value", count);
                    dataObj.put("criteria", criteria);
                    dataObj.put("filter_by", unAssignedFilter);
                    dataSet1.put(dataObj);
                }
            } else {
                // An empty or missing result still yields one point with value "0", so the series
                // is never empty. That point has no criteria or filter_by.
                JSONObject dataObj = new JSONObject();
                dataObj.put("label", SDResourceBundle.getI18nMsg("sdp.requests.common.unAssign"));
                dataObj.put("value", "0");
                dataSet1.put(dataObj);
            }
            JSONObject data1 = new JSONObject();
            data1.put("series_name", "UnAssigned");
            data1.put("data", dataSet1);
            dataSet.put(data1);

            JSONObject openListInfo = this.getListInfoForRequestWidgets(apiRequest);
            openListInfo.optJSONArray("search_criteria");
            // This is re-read from a fresh list info because the first one had the key removed.
            siteCriteriaAsString = openListInfo.optString("site_criteria_as_str");
            openListInfo.remove("site_criteria_as_str");
            openListInfo.put("group_by", new JSONArray().put("status"));
            JSONObject openFilter=new JSONObject();
            // The same filter-name rule as the unassigned query applies here: requesters use the
            // mapped name and technicians use the system name.
            openFilter.put("name", !isTechnician?requesterFilters.get("Open_System"):"Open_System");
            openListInfo.put("filter_by", openFilter);
            APIRequest newapiRequest1 = SDPAPIUtil.invokeListAPICall("request",openListInfo,null,apiRequest.userId,false,false);
            JSONObject apiResultJson1 = null;
            if (SDPAPIUtil.isAPICallSuccessfull(newapiRequest1))
                apiResultJson1 = newapiRequest1.result.getResultJSON(EntityOperation.GET);
            JSONArray jsonArray1 = apiResultJson1.optJSONArray("requests");
            JSONArray dataSet2 = new JSONArray();
            if (null != jsonArray1 && !jsonArray1.isEmpty()) {
                for (int i = 0; i < jsonArray1.length(); i++) {
                    JSONObject dataObj = new JSONObject();
                    String criteria = null;
                    JSONObject obj = jsonArray1.getJSONObject(i);
                    String count = obj.getString("id:count");
                    if (siteCriteriaAsString != null && !siteCriteriaAsString.equals(""))
                        criteria = "[" + siteCriteriaAsString + ",{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(open_status)\"]}]";
                    else
                        criteria = "[{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(open_status)\"]}]";
                    dataObj.put("label", "Open");
                    dataObj.put("value", count);
                    dataObj.put("criteria",criteria);
                    dataObj.put("filter_by",openFilter);
                    dataSet2.put(dataObj);
                }
            } else {
                JSONObject dataObj = new JSONObject();
                dataObj.put("label", "Open");
                dataObj.put("value", "0");
                dataSet2.put(dataObj);
            }
            JSONObject data2 = new JSONObject();
            data2.put("series_name","Open");
            data2.put("data",dataSet2);
            dataSet.put(data2);
            widget.put("widget_name",widgetName);
            widget.put("entity_path","requests");
            // Set to false because the data set always holds two series.
            widget.put("is_single_series",false);
            widget.put("data_set",dataSet);
            response.setData(widget);
        } catch (Exception ex) {
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            // If any message already on the incoming request is not a success, those messages are
            // returned in place of the local ones, so a caught exception recorded in em is only
            // reported when no earlier failure exists. The loop checks every message and does not
            // stop at the first failure.
            if (apiRequest.er.getMessages() != null) {
                /* Check whether already failure exists */
                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();
                for (EntityMessages msg: msgs) {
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
     * Builds the SLA widget from one list call grouped by is_overdue under the Open filter. It
     * produces an SLA violated series and an Open total series, each with a single point.
     */
    private APIResult getSLAViolatedRequests(APIRequest apiRequest,String widgetName,boolean isTechnician) {
        JSONObject widget = new JSONObject();
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
        JSONArray dataSet = new JSONArray();
        try {
            HashMap<String, String> requesterFilters = this.getRequesterFilterView();
            JSONObject slaViolatedListInfo = this.getListInfoForRequestWidgets(apiRequest);
            JSONArray slaViolatedSearchCriteria = slaViolatedListInfo.optJSONArray("search_criteria");
            String siteCriteriaAsString = slaViolatedListInfo.optString("site_criteria_as_str");
            slaViolatedListInfo.remove("site_criteria_as_str");
            JSONArray group_by = new JSONArray();
            group_by.put("is_overdue");
            slaViolatedListInfo.put("group_by", group_by);
            slaViolatedListInfo.put("search_criteria",slaViolatedSearchCriteria);
            JSONObject openFilter=new JSONObject();
            openFilter.put("name",!isTechnician?requesterFilters.get("Open_System"):"Open_System");
            slaViolatedListInfo.put("filter_by",openFilter);
            APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request",slaViolatedListInfo,null,
                    apiRequest.userId,false,false);
            JSONObject apiResultJson = null;
            if (SDPAPIUtil.isAPICallSuccessfull(newapiRequest))
                apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
            // When the list call did not succeed, the widget is left as an empty object and is
            // still set as the response data.
            if (null != apiResultJson) {
                JSONArray requestsArray = apiResultJson.optJSONArray("requests");
                JSONArray overdueDataSet = new JSONArray();
                JSONArray openDataSet = new JSONArray();
                String overdueCriteria = null;
                String openCriteria = null;
                JSONObject overdueData = new JSONObject();
                JSONObject openData = new JSONObject();
                int openCount = 0,overDueCount = 0;
                if (requestsArray != null && !requestsArray.isEmpty()) {
                    for (int i = 0; i < requestsArray.length(); i++) {
                        JSONObject obj = requestsArray.getJSONObject(i);
                        // optBoolean yields false when the key is absent, so a row without
                        // is_overdue is counted only toward Open.
                        Boolean isOverdue = obj.optBoolean("is_overdue");
                        String count = obj.getString("id:count");
                        // openCount sums every is_overdue group, so it is the total under the Open
                        // filter, while the overdue group is read on its own. For groups {false:
                        // 7} and {true: 3} this gives Open 10 and overdue 3.
                        openCount += Integer.parseInt(count);
                        if (isOverdue) {
                            // Integer.parseInt throws on a non-numeric count, and that lands in
                            // the catch below.
                            overDueCount = Integer.parseInt(count);
                        }
                    }
                }
                if (siteCriteriaAsString != null && !siteCriteriaAsString.equals(""))
                    overdueCriteria = "[" + siteCriteriaAsString + ",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]}]";
                else
                    overdueCriteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]}]";
                overdueData.put("label",SDResourceBundle.getI18nMsg("sdp.request.listview.slaoverdue"));
                overdueData.put("value",overDueCount);
                overdueData.put("criteria",overdueCriteria);
                overdueData.put("filter_by",openFilter);
                overdueDataSet.put(overdueData);
                JSONObject slaViolatedJsonData = new JSONObject();
                slaViolatedJsonData.put("series_name","SLA violated");
                slaViolatedJsonData.put("data",overdueDataSet);
                dataSet.put(slaViolatedJsonData);
                // openCriteria stays null without site criteria, and org.json drops a key put with
                // a null value, so the Open point then carries no criteria.
                if (siteCriteriaAsString != null && !siteCriteriaAsString.equals(""))
                    openCriteria = "[" + siteCriteriaAsString + "]";
                openData.put("label","Open");
                openData.put("value",openCount);
                openData.put("criteria",openCriteria);
                openData.put("filter_by",openFilter);
                openDataSet.put(openData);
                JSONObject openJsonData = new JSONObject();
                openJsonData.put("series_name","Open");
                openJsonData.put("data",openDataSet);
                dataSet.put(openJsonData);
                widget.put("widget_name",widgetName);
                widget.put("entity_path","requests");
                widget.put("is_single_series",false);
                widget.put("data_set",dataSet);
            }
            response.setData(widget);
        } catch (Exception ex) {
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            if (apiRequest.er.getMessages() != null) {
                /* Check whether already failure exists */
                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();
                for (EntityMessages msg: msgs) {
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
