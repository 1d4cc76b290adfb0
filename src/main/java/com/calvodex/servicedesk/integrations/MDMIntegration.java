/*
 * Checks whether the DC server can be used and, when it can, forwards an MDM request through
 * MDMSDPUtil. execute reads mdmAction from the request's HTML data JSON and always runs
 * getDCConnectionStatus first. For checkDCConnection the status object alone is returned. For any
 * other action, handleMDMRequest runs only when dc_connection_status is true, and its reply is
 * nested under mdmResponseJSON in the same object. The status check tests the API key, then server
 * reachability, then build compatibility, and records the first failure in sdp_status.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.integrations.mdmp.MDMSDPUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MDMIntegration extends DefaultActionInterface {

	private static Logger logger = Logger.getLogger(MDMIntegration.class.getName());
	private static String zohoMapAPIKey = null;
	private static String googleMapAPIKey = null;
	
    /**
     * getString throws JSONException when mdmAction is absent, and that exception propagates out
     * of execute rather than producing a status object.
     */
    public JSONObject execute(ExecutorData data) throws Exception {
    	
    	JSONObject resultJson = new JSONObject();
    	
    	logger.log(Level.INFO, "Inside MDMIntegration");
	 	
    	JSONObject dataJson = data.getHtmlDataJson();
    	String mdmAction = dataJson.getString("mdmAction");
    	
    	if (mdmAction != null) {
    		
    		// The status is computed for every action, so a checkDCConnection request gets exactly
    		// this object back, with no MDM call made.
    		resultJson = getDCConnectionStatus();
        	if(!mdmAction.equalsIgnoreCase("checkDCConnection")){
        		// The dc_connection_status key is written before any other work in
        		// getDCConnectionStatus, so getBoolean finds it even when that method caught an
        		// exception.
        		if (resultJson != null && resultJson.getBoolean("dc_connection_status")) {
        			JSONObject mdmResponseJSON = handleMDMRequest(dataJson);
        			resultJson.put("mdmResponseJSON", mdmResponseJSON);
        		}
        	}
			
        }
    	return resultJson;
    }
    
   /**
    * 1. Check whether api key is expired.
    * 2. Check whether DC is up and running.
    * 3. Check DC is compatible with current version or not.
    * @return
    */
    private JSONObject getDCConnectionStatus(){
    	JSONObject resultJson = new JSONObject();
    	try{
    		// Defaulting the flag to false means an exception, or any failed check below, leaves
    		// the connection reported as unusable.
    		resultJson.put("dc_connection_status", false);
    		
    		boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
    		boolean isServerRunning = false;
			int compatibleBuildNo = 0;
    		String isValidAPIKey = null;
    		isServerRunning = DCBundlingUtil.getInstance().testDCConnection();
        	compatibleBuildNo = 100100;
    		isValidAPIKey = DCBundlingUtil.getInstance().requestValidateAPIKey();
        	
        	// The key check takes precedence over the others, and only the exact string "false"
        	// counts as a rejected key; a null answer falls through to the server-running check.
        	if(isValidAPIKey != null && isValidAPIKey.equals("false")){
        		// Users with the SDAdmin role get the admin_ variant of each sdp_status code;
        		// everyone else gets the plain code.
        		if (isAdmin ) {
                	resultJson.put("sdp_status", "admin_auth_failed");
                }
                else {
                	resultJson.put("sdp_status", "auth_failed");
                }
        	}else if(!isServerRunning){
        		if (isAdmin) {
                	resultJson.put("sdp_status", "admin_server_down");
                }
                else {
                	resultJson.put("sdp_status", "server_down");
                }
        	}else if (compatibleBuildNo < 100099) {
        		if (isAdmin) {
                	resultJson.put("sdp_status", "admin_incompatiable");
                }
                else {
                	resultJson.put("sdp_status", "incompatiable");
                }
        	}else {
        		// The flag becomes true only when all three checks pass; a failed check sets only
        		// sdp_status and leaves the flag false.
        		resultJson.put("dc_connection_status", true);
        	}
    	} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting UEM Product Connection Status{0}", e);
		}
    	
    	return resultJson;
    }
    
    /**
     * Call method based on mdmaction
     * 
     * @param dataJSON
     * @return JSONObject
     */
    private JSONObject handleMDMRequest(JSONObject dataJSON) {
    	
    	// The defaults are -1 for a missing mdmAPIType, an empty string for a missing
    	// mdmIdentifier, and null for a missing mdmAPIParams object.
    	int mapAPIType = dataJSON.optInt("mdmAPIType", -1);
    	String mdmIdentifier = dataJSON.optString("mdmIdentifier");
    	JSONObject mdmAPIParams = dataJSON.optJSONObject("mdmAPIParams");
    	MDMSDPUtil instance = MDMSDPUtil.getInstance();
    	
    	// The account is handled with the full request JSON before requestMDM is called, so any
    	// account setup it does comes before the MDM call.
    	instance.handleAccountForRequest(dataJSON);
    	
    	JSONObject mdmResponseJSON = instance.requestMDM(mdmIdentifier, mdmAPIParams, mapAPIType);
    	
    	return mdmResponseJSON;
    }
    
}
