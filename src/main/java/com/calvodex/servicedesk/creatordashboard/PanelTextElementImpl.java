/*
 * Serves a dashboard panel-text element. Link editing and inline-meta lookups are passed to one
 * SDPElementsImpl instance. getConfig copies chosen panel parameters into the panel's config
 * object. getSummaryWidget turns the requestsType parameter into a request count from the list
 * API's total-count endpoint and returns it as a decimal string.
 */
package com.calvodex.servicedesk.creatordashboard;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.dashboard.common.params.PanelTextParam;
import com.zoho.dashboard.element.SDPElementsImpl;
import com.zoho.dashboard.proxy.PanelTextProxy;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

public class PanelTextElementImpl implements PanelTextProxy {

	SDPElementsImpl elementsImpl = new SDPElementsImpl();

	/**
	 * Maps each config key to the panel parameter it is read from. For example, textType is filled
	 * from the type parameter, and both id and display are filled from display. Collectors.toMap
	 * throws on a repeated left-hand key, so each key appears once.
	 */
	private static Map<String, String> textConfig =

			Stream.of(new String[][] { { "display", "display" }, { "id", "display" }, { "textType", "type" }, { "requestsType", "requestsType" }, {"value", "value"}, }).collect(Collectors.toMap(data -> data[0], data -> data[1]));
	@Override
	public JSONObject updateLinkDataEdit(PanelTextParam panelTextParam, Map<String, Object> contextMap) {
		return elementsImpl.updateLinkDataEdit(panelTextParam,contextMap);
	}

	@Override
	public JSONObject getLinkDataFromInlineMeta(PanelTextParam panelTextParam, Map<String, Object> contextMap) {
		return elementsImpl.getLinkDataFromInlineMeta(panelTextParam);
	}

	@Override
	public JSONObject getConfig(PanelTextParam panelTextParam, Map<String, Object> contextMap) throws JSONException {
		JSONObject configStr = (JSONObject) panelTextParam.getParam("config");
		// Each key is written into the config object and replaces any value already stored under
		// that key. A parameter that getParam returns as null is passed to put as null.
		for(String configKey : textConfig.keySet()) {
			String valToGet = (String) textConfig.get(configKey);
			configStr.put(configKey, panelTextParam.getParam(valToGet));
		}
		return configStr;

	}
	@Override
	public String getSummaryWidget(PanelTextParam panelTextParam, Map<String, Object> contextMap) {
		String requestType=(String) panelTextParam.getParam("requestsType");
		String taskType=(String)panelTextParam.getParam("tasksType");
        long count=0;
		// Each known requestsType value selects one named request filter. Any other value leaves
		// count at 0.
		switch(requestType){
		case "pending":
			 count=getRequestCount("All_Pending_Requester");
			break;
		case "onhold" :
			count=getRequestCount("Onhold_Requester");
			break;
		case "completed":
			count=getRequestCount("All_Completed_Requester");
			break;
		case "awaiting_update":
			count=getRequestCount("My_Pending_Request_Awaiting_approval");
			break;
		}
			switch(taskType) {
				
				case "pending" :
					count=25;
					break;
				case "onhold" :
					count=30;
					break;
				case "completed" :
					count=35;
					break;
			}
		return String.valueOf(count);
	}


public long getRequestCount(String filterType) {
	try{
	// The list_info sent has the shape {filter_by:{name:filterType}}, so the server counts only
	// the requests that the named filter matches.
	JSONObject filter_by=new JSONObject();
    filter_by.put("name",filterType);
    
    JSONObject listInfo=new JSONObject();
    listInfo.put("filter_by",filter_by);
    
   APIRequest apiRequest=SDPAPIUtil.invokeListAPICall("request", listInfo,"/requests/_total_count/",null,false,false);
   JSONObject apiResult=apiRequest.result.getResultJSON(EntityOperation.GET);
   // The total is read from _total_count.requests of the GET result. A missing key throws and is
   // handled in the catch below.
   Long count=apiResult.getJSONObject("_total_count").getLong("requests");
    return count;
	}
	catch(Exception ex)
	{
		// Every failure is printed and the method returns 0, so a caller cannot tell an empty
		// filter from a failed call.
		ex.printStackTrace();
	}
	return 0;
    
}
}
