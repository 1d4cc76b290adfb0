/*
 * Runs the Site24x7 menu actions of a request: execute reads the "action" field of the HTML data
 * and routes it to an asset lookup or to running an automation action. The asset lookup matches
 * the IP addresses of assets tied to the work order against Site24x7 server monitors and returns
 * the matches with the menu details. Running an action first checks the work order's MSP account
 * against the menu's account and records an INITIATED menu status. It then sends the automation
 * with only those selected monitors that are also linked to the request. Replies carry "message"
 * as success or failure plus a "result" text, and may carry an ADD_NOTE operation.
 */
package com.calvodex.servicedesk.integrations.site24x7;

import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.integrations.site24x7.Site24x7API.SDPMenuAPI;
import com.calvodex.servicedesk.integrations.site24x7.Site24x7API.SDPMenuActionStatus;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * {@link Site24x7Integration} class handles the Site24x7 menu actions of a request:
 * fetching the assets matching Site24x7 server monitors and executing Site24x7 automation actions.
 */
public class Site24x7Integration extends DefaultActionInterface {
	
	private static final Logger LOGGER = Logger.getLogger(Site24x7Integration.class.getName());

	/**
	 * This function is used to execute the Site24x7 automation action
	 * 
	 * @param data will hold the data necessary to execute the action
	 * @return resultJson containing the response status and message 
	 * 
	 * @throws Exception
	 *
	 */
	public JSONObject execute(ExecutorData data) throws Exception {
		// Starts empty so the unknown-action, missing-action and exception paths have an object to
		// mark as failure; the routed paths replace it with the helper's JSON.
		JSONObject resultJson = new JSONObject();
		String resultMessage = null;
		try {
			JSONObject htmlDataJson = data.getHtmlDataJson();
			HashMap additionalProps = data.getAdditionalProps();
			JSONObject requestDetailsJson = data.getDataJSON();
			LOGGER.log(Level.INFO, "SITE24X7_ACTION_INOVKED : Site24x7Integration : additionalProps : " + additionalProps);
			LOGGER.log(Level.INFO, "SITE24X7_ACTION_INOVKED : Site24x7Integration : diffJson : " + data.getDiffJSON());
			LOGGER.log(Level.INFO, "SITE24X7_ACTION_INOVKED : Site24x7Integration : requestDetailsJson : " + requestDetailsJson);
			LOGGER.log(Level.INFO, "SITE24X7_ACTION_INOVKED : Site24x7Integration :  htmlDataJson : " + htmlDataJson);
			String action = null;
			// A non-String "action" value fails the cast; the catch below turns that into a
			// failure reply.
			if(htmlDataJson.has("action")) {
				action = (String) htmlDataJson.get("action");
				if(action.equals("executeMenuAction")){
					resultJson = checkAndExecuteMenuAction(additionalProps, htmlDataJson, requestDetailsJson);
				}
				else if(action.equals("fetchAssets")){
					resultJson = fetchAssets(additionalProps, htmlDataJson, requestDetailsJson);
				}
				else{
					resultMessage = "Unknown action";
					resultJson.put("message", "failure");
				}
			}
			else{
				resultMessage = "Action is null";
				resultJson.put("message", "failure");
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "SITE24X7_ACTION_INOVKED : Site24x7Integration : Exception : " + e.getMessage());
			e.printStackTrace();
			resultMessage = "Exception while trying to invoke Site24x7 automation action";
			resultJson.put("message", "failure");
		}
		// resultMessage is set only on the unknown-action, missing-action and exception paths of
		// this method.
		resultJson.put("result", resultMessage);
		LOGGER.log(Level.INFO, "SITE24X7_ACTION_INOVKED : Site24x7Integration : Result json to return : " + resultJson);

		return resultJson;

	}
	
	private JSONObject fetchAssets(HashMap additionalProps, JSONObject htmlDataJson, JSONObject requestDetailsJson){
		
		JSONObject jsonToReturn = new JSONObject();
		JSONArray assetList = new JSONArray();
		try{
			// MENUID is parsed from its text form, so both Long and String values work; a missing
			// or non-numeric value throws and yields "failure".
			Long menuId = Long.parseLong(additionalProps.get("MENUID").toString());
			JSONObject menuDetailsJson = RequestActionExecutionUtil.getInstance().getMenuDetails(menuId);
			// The action id is the text after the "site24x7_action_" prefix; for example,
			// "site24x7_action_42" splits into "" and "42", giving "42". A name without the prefix
			// has no element at index 1 and throws.
			String actionId = menuDetailsJson.getString("INTERNAL_NAME").split("site24x7_action_")[1];
			Long workOrderId = (Long) htmlDataJson.getLong("WORKORDERID");
			ArrayList associatedAssetDetailsList = Site24x7API.Site24x7APIUtil.getAssociatedAssetDetails(workOrderId);
			// For non-server actions, the matching below is skipped and the reply is success with
			// an empty assetList.
			Boolean isServerAction = Site24x7API.isServerAction(actionId);
			LOGGER.log(Level.INFO, "SITE24X7_ACTION_INOVKED : fetchAssets : actionId for fetching assets : " + actionId + ", isServerAction : " + isServerAction);
			if(isServerAction){
				JSONArray serverListFromSite24x7 = Site24x7API.getServerMonitorList();
				LOGGER.log(Level.INFO, "SITE24X7_ACTION_INOVKED : fetchAssets : serverListFromSite24x7 : "+serverListFromSite24x7);
				// Each associated asset is compared with each monitor, so the work grows as assets
				// times monitors.
				for(int i=0; i<associatedAssetDetailsList.size(); i++){
					HashMap assetDetails = (HashMap) associatedAssetDetailsList.get(i);
					ArrayList ipList = (ArrayList) assetDetails.get("ipList");
					for(int j=0; j<serverListFromSite24x7.length(); j++){
						JSONObject monitorDetails = (JSONObject) serverListFromSite24x7.get(j);
						Object monitorId = monitorDetails.get("id");
		                // Monitors without an "ip" field can never match an asset and are ignored.
		                if(monitorDetails.has("ip")){
		                	String ipAddress = monitorDetails.getString("ip");
		                	// The match is an exact string comparison against the asset's IP list.
		                	// On a match, the monitor id is written into the asset's own map
		                	// before that map is appended.
		                	if(ipList.indexOf(ipAddress) != -1) {
		                		assetDetails.put("site24x7MonitorId", monitorId);
		                		assetList.put(assetDetails);
		                	}
		                }
					}
				}
			}
			// "message" is set before menuDetails and assetList are added, so the log line below
			// shows only the status.
			jsonToReturn.put("message", "success");
			LOGGER.log(Level.INFO, "SITE24X7_ACTION_INOVKED : fetchAssets : jsonToReturn : " + jsonToReturn);
			jsonToReturn.put("menuDetails", menuDetailsJson);
			jsonToReturn.put("assetList", assetList);
		}
		catch(Exception e){
			LOGGER.log(Level.INFO, "SITE24X7_ACTION_INOVKED : Exception : " + e.getMessage());
			e.printStackTrace();
			jsonToReturn.put("message", "failure");
		}
		return jsonToReturn;
	
	}
	
	/**
	 * Validates the account, records the menu status, runs the automation and maps the outcome to
	 * a reply message and an optional note.
	 */
	private JSONObject checkAndExecuteMenuAction(HashMap additionalProps, JSONObject htmlDataJson, JSONObject requestDetailsJson){
		JSONObject resultJson = null;
		String resultMessage = null;
		// Stays null outside MSP licensing, so the finally block changes the thread's account only
		// in MSP mode.
		Long accountIdInThread = null;
		try{
			Long workOrderId = (Long) htmlDataJson.getLong("WORKORDERID");
			Long userId = (Long) additionalProps.get("USERID");
			Long menuId = Long.parseLong(additionalProps.get("MENUID").toString());
			SDResourceBundle bnd = new SDResourceBundle(userId);
			JSONObject menuDetailsJson = RequestActionExecutionUtil.getInstance().getMenuDetails(menuId);
			LOGGER.log(Level.INFO, "SITE24X7_ACTION_INOVKED : menuDetailsJson : " + menuDetailsJson);
			/* MSP Auth Checks */
			if(ServiceDeskUtil.isMSPLicense()){
				// The current account id is saved before it is replaced below, so the finally
				// block can put it back.
				accountIdInThread = AccountThreadLocal.getAccountId();
				Long woAccId = MSPFactory.getMSPDeskUtil().getWOAccountId(workOrderId);
				// A menu bound to an account may run only on work orders of that same account;
				// menus without "accountid" pass. This return happens before the thread's account
				// is changed.
				if(menuDetailsJson.has("accountid") && (!(woAccId.equals(menuDetailsJson.getLong("accountid"))))){
					resultJson = new JSONObject();
					resultMessage = "This action is not allowed";
					resultJson.put("message", "failure");
					resultJson.put("result", resultMessage);
					return resultJson;
				}
				AccountThreadLocal.setAccountId(woAccId);
			}
			JSONObject addMenuStatusJson = new JSONObject();
			Boolean addNotes = true;
			// THIRDPARTY_APP_ID and NAME are needed to build both the status record and the
			// automation request.
			if(additionalProps != null && menuDetailsJson.has("THIRDPARTY_APP_ID") && menuDetailsJson.has("NAME")){
				String actionName = (String) menuDetailsJson.get("NAME");
				addMenuStatusJson.put("actionId", menuDetailsJson.get("THIRDPARTY_APP_ID"));
				addMenuStatusJson.put("actionName", actionName);
				addMenuStatusJson.put("workOrderId", workOrderId);
				addMenuStatusJson.put("userId", userId);
				// The status is recorded as INITIATED with the current time before Site24x7 is
				// called. The response supplies woToActionId, which identifies this run in
				// messages and in the third-party id.
				addMenuStatusJson.put("actionStatus", SDPMenuActionStatus.INITIATED.getStatus());
				addMenuStatusJson.put("actionStartTime", System.currentTimeMillis());
				JSONObject addMenuStatusResponse = SDPMenuAPI.ADD_MENU_STATUS.getResponse(addMenuStatusJson);
				LOGGER.log(Level.INFO, "SITE24X7_ACTION_INOVKED : addMenuStatusResponse : " + addMenuStatusResponse);
				/* Sending response based on the status of the request */
				JSONObject menuStatusDetails = (JSONObject) addMenuStatusResponse.get("menuStatusDetails");
				Long woToActionId = menuStatusDetails.getLong("woToActionId");
				// When the status service reports the action already in progress, the automation
				// is still sent, but its result is discarded. The reply says IN_PROGRESS, and
				// addNotes stays true, so a note is added.
				if(addMenuStatusResponse.has("inProgress")){
					resultJson = new JSONObject();
					resultMessage = SDPMenuActionStatus.IN_PROGRESS.getMessage(actionName, woToActionId.toString(), bnd);
					resultJson.put("message", "success");
					resultJson.put("reason", "IN_PROGRESS");
					LOGGER.log(Level.INFO, "SITE24X7_ACTION_INOVKED : Action already initiated");
					executeSite24x7Action(addMenuStatusResponse, additionalProps, requestDetailsJson, htmlDataJson, menuDetailsJson);
				}
				else if(addMenuStatusResponse.has("menuStatusDetails")){
					resultJson = executeSite24x7Action(addMenuStatusResponse, additionalProps, requestDetailsJson, htmlDataJson, menuDetailsJson);
					// A "test_action_time" field in the Site24x7 response is taken to mean the
					// action started. The reply says INITIATED, and no note is added.
					if(resultJson.has("test_action_time")) {
						resultMessage = SDPMenuActionStatus.INITIATED.getMessage(actionName, woToActionId.toString(), bnd);
						resultJson.put("message", "success");
						resultJson.put("reason", "INITIATED");
						addNotes = false;
					}
					else if(resultJson.has("message") && resultJson.get("message").toString().contains(SDPMenuActionStatus.IN_PROGRESS.getResponseMessage())) {
						resultMessage = SDPMenuActionStatus.IN_PROGRESS.getMessage(actionName, woToActionId.toString(), bnd);
						resultJson.put("message", "success");
						resultJson.put("reason", "IN_PROGRESS");
						addNotes = false;
					}
					else {
						resultMessage = SDPMenuActionStatus.FAILED.getMessage(actionName, woToActionId.toString(), bnd);
						resultJson.put("message", "failure");
					}
				}
				else {
					resultMessage = SDPMenuActionStatus.FAILED.getMessage(actionName, woToActionId.toString(), bnd);
					resultJson.put("message", "failure");
				}
			}
			else{
				resultJson = new JSONObject();
				resultMessage =  "Missing one of the following parameters needed for executing automation : action_id|action_name|destination_monitors";
				resultJson.put("message", "failure");
			}
			// Notes are added for failures, for missing parameters and for the already-in-progress
			// branch.
			if(addNotes){
				resultJson.put("operation", getOperationJsonArray(resultMessage));
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.INFO, "SITE24X7_ACTION_INOVKED : Exception : " + e.getMessage());
			e.printStackTrace();
			resultMessage = "Exception while trying to invoke Site24x7 automation action";
			// resultJson is still null if the exception came before any branch assigned it.
			if(resultJson == null){
				resultJson = new JSONObject();
			}
			resultJson.put("message", "failure");
		}
		finally{
			// Restores the thread's original account even after an early return or exception, so
			// later work on this thread runs under its own account.
			if(accountIdInThread != null){
				AccountThreadLocal.setAccountId(accountIdInThread);
			}
		}
		resultJson.put("result", resultMessage);
		LOGGER.log(Level.INFO, "SITE24X7_ACTION_INOVKED : Result json to return : " + resultJson);
		return resultJson;
	}
	
	/**
	 * Builds a single-operation array shaped as [{OPERATIONNAME: ADD_NOTE, INPUT_DATA: [{notes:
	 * {notestext: message}}]}].
	 */
	private JSONArray getOperationJsonArray(String message) {
		JSONObject operationJson = new JSONObject();
		JSONArray operationArr = new JSONArray();
		JSONArray inputArr = new JSONArray();
		JSONObject notesJson = new JSONObject();
		JSONObject notesDetails = new JSONObject();

		notesDetails.put("notestext", message);
		operationArr.put(operationJson);
		operationJson.put("INPUT_DATA", inputArr);
		operationJson.put("OPERATIONNAME", "ADD_NOTE");
		inputArr.put(notesJson);
		notesJson.put("notes", notesDetails);
		return operationArr;
	}
	
	/*
	 * To check if the assets(ip address) associated with the ticket are present in Site24x7 (Server monitors)
	 * If yes, we collect those monitorIds.
	 */
	private JSONArray getDestinationMonitors(JSONObject requestDetailsJson, JSONObject htmlDataJson){
		// Fetches the full server monitor list and the IP addresses linked to the work order. It
		// returns the ids of monitors whose "ip" appears in that list, in the monitor list's
		// order.
		Long workOrderId = (Long) htmlDataJson.getLong("WORKORDERID");
		JSONArray destinationMonitors = new JSONArray();
		JSONArray site24x7MonitorsList = Site24x7API.getServerMonitorList();
		ArrayList ipAddressList = Site24x7API.getIpAddressAssociated(workOrderId);
		LOGGER.log(Level.INFO, "SITE24X7_ACTION_INOVKED : site24x7MonitorsList : "+site24x7MonitorsList+", ipAddress associated to the workOrderId : "+workOrderId+" : "+ipAddressList);
		for(int i=0; i<site24x7MonitorsList.length(); i++){
			JSONObject monitorDetails = (JSONObject) site24x7MonitorsList.get(i);
			Object monitorId = monitorDetails.get("id");
            if(monitorDetails.has("ip")){
            	String ipAddress = monitorDetails.getString("ip");
            	if(ipAddressList.indexOf(ipAddress) != -1){
            		destinationMonitors.put(monitorId);
            	}
            }
		}
		return destinationMonitors;
	}
	
	private JSONObject executeSite24x7Action(JSONObject addMenuStatusResponse, HashMap additionalProps, JSONObject requestDetailsJson, JSONObject htmlDataJson, JSONObject menuDetailsJson){
		JSONObject resultJson = null;
		JSONObject executeAutomationJson = new JSONObject();
		JSONObject menuStatusDetails = (JSONObject) addMenuStatusResponse.get("menuStatusDetails");
		// assetSelectedID must be present and must be a JSON array; otherwise this throws back
		// into the caller's catch.
		JSONArray selectedMonitors = (JSONArray) htmlDataJson.get("assetSelectedID");
		JSONArray destinationMonitors = new JSONArray();
		// With nothing selected, the monitor list is never fetched, and the request goes out
		// without destination_monitors.
		if(selectedMonitors.length()>0){
			JSONArray associatedMonitors = getDestinationMonitors(requestDetailsJson, htmlDataJson);
			for(int i=0; i<selectedMonitors.length(); i++){
				Object selectedId = selectedMonitors.get(i);
				for(int j=0; j<associatedMonitors.length(); j++){
					// Ids are compared as strings, so a numeric 123 and the string "123" match;
					// selected ids not linked to the request are dropped.
					if(String.valueOf(associatedMonitors.get(j)).equals(String.valueOf(selectedId))){
						destinationMonitors.put(selectedId);
						break;
					}
				}
			}
			LOGGER.log(Level.INFO, "SITE24X7_ACTION_INOVKED : selected monitors : " + selectedMonitors + ", monitors associated to the request : " + associatedMonitors);
		}
		Long woToActionId = menuStatusDetails.getLong("woToActionId");
		Long actionStartTime = menuStatusDetails.getLong("actionStartTime");
		JSONObject thirdpartyDetails = new JSONObject();
		// Combines the status record id and start time; for example, woToActionId 5 and start time
		// 1000 give "5-1000".
		thirdpartyDetails.put("thirdparty_id", woToActionId+"-"+actionStartTime);
		thirdpartyDetails.put("thirdparty_name", "SDP");
		executeAutomationJson.put("thirdparty_details",thirdpartyDetails);
		executeAutomationJson.put("action_id", menuDetailsJson.get("THIRDPARTY_APP_ID"));
		executeAutomationJson.put("action_name", menuDetailsJson.get("NAME"));
		// destination_monitors is sent only when at least one selected monitor survived the filter
		// above.
		if(destinationMonitors.length()>0){
			executeAutomationJson.put("destination_monitors",destinationMonitors);
		}
		LOGGER.log(Level.INFO, "SITE24X7_ACTION_INOVKED : input for executing automation : executeAutomationJson : " + executeAutomationJson);
		resultJson = Site24x7API.executeITAutomation(executeAutomationJson);
		LOGGER.log(Level.INFO, "SITE24X7_ACTION_INOVKED : output after executing automation : resultJson : " + resultJson);
		return resultJson;
	}

}
