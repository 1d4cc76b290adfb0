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

/**
 * Builds request-count widgets for a dashboard. Each slice carries a label, a count and a criteria
 * string for opening the matching request list.
 */
public class WidgetConvenienceOpUtil {

    private static Logger logger = Logger.getLogger(WidgetConvenienceOpUtil.class.getName());


    // Builds a widget with the count of open requests grouped by the given parameter.
    private APIResult getOpenRequestsByParameter(APIRequest apiRequest, String paramvalue, String widgetName,boolean isTechnician) {
        JSONObject widget = new JSONObject();
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");

        JSONArray dataSet = new JSONArray();
        try {

            HashMap<String, String> requesterFilters = getRequesterFilterView();
            JSONObject openListInfo = getListInfoForRequestWidgets(apiRequest);
            JSONArray searchCriteria = openListInfo.optJSONArray("search_criteria");
            String siteCriteriaAsString = openListInfo.optString("site_criteria_as_str");
            // The site criteria string is taken out before list_info is sent, so it is not passed
            // to the list call. It is kept locally and becomes the first element of each slice's
            // criteria.
            openListInfo.remove("site_criteria_as_str");
            JSONArray group_by = new JSONArray();
            group_by.put(paramvalue);
            openListInfo.put("group_by",group_by);

            JSONObject openFilter = new JSONObject();
            // Technicians use the system filter name as it is. Requesters use the name mapped by
            // getRequesterFilterView, which is null if the map has no "Open_System" key.
            openFilter.put("name", isTechnician?"Open_System":requesterFilters.get("Open_System"));
            openListInfo.put("filter_by",openFilter);

            APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", openListInfo, null, apiRequest.userId, false, false);

            JSONObject apiResultJson = null;
            if (SDPAPIUtil.isAPICallSuccessfull(newapiRequest)) {
                apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
            }
            if (apiResultJson != null) {
                JSONArray jsonArray = apiResultJson.optJSONArray("requests");
                for(int i=0 ; i < jsonArray.length() ; i++){
                    JSONObject dataObj = new JSONObject();
                    String criteria = null;
                    JSONObject obj = jsonArray.getJSONObject(i);
                    // Each grouped row carries its count under "id:count". getString throws if the
                    // key is absent, and the catch below turns that into a failure message.
                    String count = obj.getString("id:count");
                    JSONObject param_obj = obj.optJSONObject(paramvalue);
                    String name = null;
                    // A row without the grouped object is the unassigned bucket. Its criteria
                    // matches a null field and uses the $(is_pending) placeholder instead of
                    // $(open_status).
                    if(param_obj != null) {
                        Long id = param_obj.getLong("id");
                        name = param_obj.getString("name");
                        dataObj.put("label",name);
                        if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")){
                            // Each criteria value is a JSON array held as text, and the site
                            // criteria is inserted unparsed. The id goes in as a string, so
                            // paramvalue "technician" with id 5 gives field "technician.id" and
                            // values ["5"].
                            criteria = "["+siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(open_status)\"]},{\"field\": \""+paramvalue+".id\",\"condition\": \"in\", \"values\": [\""+id+"\"],\"logical_operator\": \"and\"}]";
                        }
                        else{
                            criteria = "[{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(open_status)\"]},{\"field\": \""+paramvalue+".id\",\"condition\": \"in\", \"values\": [\""+id+"\"],\"logical_operator\": \"and\"}]";
                        }
                    }
                    else{
                        dataObj.put("label", SDResourceBundle.getI18nMsg("sdp.request.common.notassigned"));
                        if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")){
                            criteria = "["+siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \""+paramvalue+"\",\"condition\": \"is\", \"value\": null,\"logical_operator\": \"and\"}]";
                        }
                        else{
                            criteria = "[{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \""+paramvalue+"\",\"condition\": \"is\", \"value\": null,\"logical_operator\": \"and\"}]";
                        }

                    }

                    dataObj.put("value",count);
                    dataObj.put("criteria",criteria);
                    // Every slice repeats the same filter, so a drill-down opens the view that
                    // produced the count.
                    dataObj.put("filter_by", openFilter);
                    dataSet.put(dataObj);


                }
            }
            // The widget is built even when the list call fails. In that case data_set is empty
            // and the messages carry the outcome.
            widget.put("widget_name", widgetName);
            widget.put("entity_path", "requests");
            widget.put("is_single_series", true);
            widget.put("data_set", dataSet);
            response.setData(widget);

        }
        catch(Exception ex) {
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        finally {
            // Prefer the request's own messages when any of them is not a success
            if(apiRequest.er.getMessages() != null) {
                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();
                for(EntityMessages msg : msgs) {
                    if(MessageType.SUCCESS != msg.getFinalStatus()) {
                        hasFailure = true;
                    }
                }
                if(hasFailure) {
                    response.addMessages(apiRequest.er.getMessages());
                }
                else {
                    response.addMessages(em);
                }
            }
            else {
                response.addMessages(em);
            }
        }
        // A result is returned on success and on failure alike. Callers must read its messages to
        // tell them apart.
        return new APIResult(response);
    }

    // Builds a widget with the count of overdue requests grouped by the given parameter.
    private APIResult getSLAViolationRequestsByParameter(APIRequest apiRequest, String paramvalue, String widgetName,boolean isTechnician) {
        JSONObject widget = new JSONObject();
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");

        JSONArray dataSet = new JSONArray();
        try {
            HashMap<String, String> requesterFilters = getRequesterFilterView();
            JSONObject slaViolationByListInfo = getListInfoForRequestWidgets(apiRequest);
            JSONArray searchCriteria = slaViolationByListInfo.optJSONArray("search_criteria");
            String siteCriteriaAsString = slaViolationByListInfo.optString("site_criteria_as_str");
            slaViolationByListInfo.remove("site_criteria_as_str");
            JSONArray group_by = new JSONArray();
            // is_overdue is the first grouping key, so rows are split by the overdue flag as well
            // as by the parameter.
            group_by.put("is_overdue");
            // Groups are grouped by "group.name", not by the group object. Their rows carry the
            // name as a flat "group.name" string with no id.
            if(paramvalue.equals("group")) {
                group_by.put("group.name");
            }
            else {
                group_by.put(paramvalue);
            }
            slaViolationByListInfo.put("group_by",group_by);

            JSONObject overDueFilter = new JSONObject();
            // Technicians use "Overdue_System" directly. Requesters use the mapped view name,
            // which may be null.
            overDueFilter.put("name", isTechnician?"Overdue_System":requesterFilters.get("Overdue_System"));
            slaViolationByListInfo.put("filter_by",overDueFilter);

            APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", slaViolationByListInfo, null, apiRequest.userId, false, false);

            JSONObject apiResultJson = null;
            if (SDPAPIUtil.isAPICallSuccessfull(newapiRequest)) {
                apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
            }
            if (apiResultJson != null) {

                JSONArray jsonArray = apiResultJson.optJSONArray("requests");

                if(jsonArray != null && jsonArray != null) {
                    for(int i=0 ; i < jsonArray.length() ; i++){
                        JSONObject dataObj = new JSONObject();
                        String criteria = null;
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String count = obj.getString("id:count");
                        if(paramvalue.equals("group")) {
                            String groupName = obj.optString("group.name");
                            // A group name that reads as the text "null" is put in the unassigned
                            // bucket.
                            if(groupName != null && !groupName.equals("null")) {
                                dataObj.put("label",groupName);
                                if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")){
                                    // JSONObject.quote escapes quotes and backslashes in the group
                                    // name, so the criteria stays valid JSON whatever the name
                                    // holds.
                                    criteria = "["+siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \"group.name\",\"condition\": \"in\", \"values\": ["+JSONObject.quote(groupName)+"],\"logical_operator\": \"and\"}]";
                                }
                                else{
                                    criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \"group.name\",\"condition\": \"in\", \"values\": ["+JSONObject.quote(groupName)+"],\"logical_operator\": \"and\"}]";
                                }
                            }
                            else {
                                dataObj.put("label",SDResourceBundle.getI18nMsg("sdp.request.common.notassigned"));
                                if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")){
                                    // Unassigned groups are matched on the "group" field being
                                    // null, not on "group.name".
                                    criteria = "["+siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \"group\",\"condition\": \"is\", \"value\": null,\"logical_operator\": \"and\"}]";
                                }
                                else{
                                    criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \"group\",\"condition\": \"is\", \"value\": null,\"logical_operator\": \"and\"}]";
                                }
                            }
                        }
                        else {
                            // For any parameter other than group, rows hold a nested object with
                            // id and name, as in the open-requests widget.
                            JSONObject param_obj = obj.optJSONObject(paramvalue);
                            String name = null;
                            if(param_obj != null) {
                                Long id = param_obj.getLong("id");
                                name = param_obj.getString("name");
                                dataObj.put("label",name);
                                if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")){
                                    // The overdue criteria chain three conditions with "and":
                                    // overdue is true, status is pending, and the parameter id
                                    // matches. The site criteria leads when it is present.
                                    criteria = "["+siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \""+paramvalue+".id\",\"condition\": \"in\", \"values\": [\""+id+"\"],\"logical_operator\": \"and\"}]";
                                }
                                else{
                                    criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \""+paramvalue+".id\",\"condition\": \"in\", \"values\": [\""+id+"\"],\"logical_operator\": \"and\"}]";
                                }
                            }
                            else{
                                dataObj.put("label", SDResourceBundle.getI18nMsg("sdp.request.common.notassigned"));
                                if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")){
                                    criteria = "["+siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \""+paramvalue+"\",\"condition\": \"is\", \"value\": null,\"logical_operator\": \"and\"}]";
                                }
                                else{
                                    criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \""+paramvalue+"\",\"condition\": \"is\", \"value\": null,\"logical_operator\": \"and\"}]";
                                }
                            }
                        }
                        dataObj.put("value",count);
                        dataObj.put("criteria",criteria);
                        // Slices reuse the overdue filter so a drill-down stays within the overdue
                        // view.
                        dataObj.put("filter_by", overDueFilter);
                        dataSet.put(dataObj);
                    }
                }
            }
            widget.put("widget_name", widgetName);
            widget.put("entity_path", "requests");
            widget.put("is_single_series", true);
            widget.put("data_set", dataSet);
            response.setData(widget);

        }
        catch(Exception ex) {
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        finally {
            // Prefer the request's own messages when any of them is not a success
            if(apiRequest.er.getMessages() != null) {
                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();
                for(EntityMessages msg : msgs) {
                    if(MessageType.SUCCESS != msg.getFinalStatus()) {
                        hasFailure = true;
                    }
                }
                if(hasFailure) {
                    response.addMessages(apiRequest.er.getMessages());
                }
                else {
                    response.addMessages(em);
                }
            }
            else {
                response.addMessages(em);
            }
        }
        return new APIResult(response);
    }
}
